package com.adventnet.ncm.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.admin.UpdateSyslocationAndDescriptionViewController;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings calls of the REST API that update device details from the devices themselves:
 * the sysOID mapping (series, model and device template of the device's sysObjectID in
 * NCMDeviceSysOID) and the system location and description.
 */
public class SettingsRESTApiModule extends DefaultApiHandler {

    private static final Logger LOGGER = Logger.getLogger(SettingsRESTApiModule.class.getName());
    private static final String SYS_OBJECT_ID = ".1.3.6.1.2.1.1.2.0";

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /** The API call /api/settings/startSysOIDUpdation?resourceIds=1,2: the sysOID mapping of those devices. */
    public Map startSysOIDUpdation(ApiRequestParams params) {
        startSysOIDUpdation(RESTApiQueryUtil.getInstance().getAsLongList(params.request.getParameter("resourceIds")), params.userName, new String[0]);
        return Collections.singletonMap("isSuccess", Boolean.TRUE);
    }

    /** The API call /api/settings/updateSysLocationAndDescription?resourceIds=1,2: the location and description of those devices. */
    public Map updateSysLocationAndDescription(ApiRequestParams params) {
        List<Long> ids = RESTApiQueryUtil.getInstance().getAsLongList(params.request.getParameter("resourceIds"));
        updateSysLocationAndDescription(ids.stream().mapToLong(Long::longValue).toArray(), params.userName, new String[0]);
        Map result = new HashMap();
        result.put("isSuccess", Boolean.TRUE);
        result.put("statusMsg", I18N.getMsg("ncm.mid.UpdateSysLocationDescriptionSuccessfully"));
        return result;
    }

    /**
     * Reads each device's sysObjectID over SNMP (its SNMP v1/v2c connection spec) and, where
     * NCMDeviceSysOID or CustDeviceSysOID maps it, sets the device's series, model and device
     * template. The database
     * parameters (driver, URL, user, password) serve SNMP v3 targets; none are needed here.
     */
    public void startSysOIDUpdation(List<Long> resourceIds, String userName, String[] dbParams) {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        for (Long resourceId : resourceIds) {
            try {
                String sysOID = getSysObjectID(resourceId);
                DataObject mapping = sysOID == null ? null : persistence.get("NCMDeviceSysOID", eq("NCMDeviceSysOID", "SYSOID", sysOID));
                // as discovery does, the shipped mapping first, else the one the user added
                if (mapping != null && mapping.isEmpty()) {
                    mapping = persistence.get("CustDeviceSysOID", eq("CustDeviceSysOID", "SYSOID", sysOID));
                }
                if (mapping == null || mapping.isEmpty()) {
                    continue;
                }
                Row map = mapping.getFirstRow(mapping.containsTable("NCMDeviceSysOID") ? "NCMDeviceSysOID" : "CustDeviceSysOID");
                DataObject resource = persistence.get("NCMResource", eq("NCMResource", "RESOURCEID", resourceId));
                if (!resource.isEmpty()) {
                    Row row = resource.getFirstRow("NCMResource");
                    row.set("SERIES", map.get("SERIES"));
                    row.set("MODEL", map.get("MODEL"));
                    resource.updateRow(row);
                    persistence.update(resource);
                }
                DataObject info = persistence.get("NCMResourcesInfo", eq("NCMResourcesInfo", "RESOURCEID", resourceId));
                if (map.get("DEVICETEMPLATEID") != null && !info.isEmpty()) {
                    Row row = info.getFirstRow("NCMResourcesInfo");
                    row.set("DEVICETEMPLATEID", map.get("DEVICETEMPLATEID"));
                    info.updateRow(row);
                    persistence.update(info);
                }
                LOGGER.log(Level.FINEST, "SysOID mapping of {0} updated by {1}", new Object[]{resourceId, userName});
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not update the sysOID mapping of " + resourceId, e);
            }
        }
    }

    /** The device's sysObjectID, or null when it has no SNMP v1/v2c connection spec or does not answer. */
    private String getSysObjectID(Long resourceId) throws Exception {
        DataObject spec = NCMCredentialUtil.getInstance().getSnmpConnectionSpec(resourceId);
        if (!spec.containsTable("SnmpConnectionSpec")) {
            return null;
        }
        Integer version = (Integer) spec.getFirstValue("SnmpConnectionSpec", "SnmpVersion");
        if (version != null && version == 3) {
            return null;
        }
        Integer port = spec.containsTable("IPParameters") ? (Integer) spec.getFirstValue("IPParameters", "RemotePort") : null;
        SnmpPDU pdu = new SnmpPDU();
        UDPProtocolOptions options = new UDPProtocolOptions();
        options.setRemoteHost(MessageBoard.getInstance().getIpAddress(resourceId));
        options.setRemotePort(port == null ? 161 : port);
        pdu.setProtocolOptions(options);
        pdu.setCommand((byte) -96);
        pdu.setVersion(version == null ? 0 : version);
        pdu.setCommunity((String) spec.getFirstValue("SnmpConnectionSpec", "Community"));
        pdu.setTimeout(5000);
        pdu.setRetries(1);
        SnmpOID oid = new SnmpOID(SYS_OBJECT_ID);
        pdu.addNull(oid);
        SnmpAPI api = new SnmpAPI();
        SnmpSession session = new SnmpSession(api);
        try {
            session.open();
            SnmpPDU response = session.syncSend(pdu);
            if (response == null || response.getErrstat() != 0 || response.getVariable(oid) == null) {
                return null;
            }
            return (String) response.getVariable(oid).getVarObject();
        } finally {
            session.close();
            api.close();
        }
    }

    /**
     * Reads each device's system location and description over SNMP into its details, as the
     * settings screen does; dbParams are the database driver, URL, user and password for SNMP v3.
     */
    public void updateSysLocationAndDescription(long[] resourceIds, String userName, String[] dbParams) {
        String[] db = new String[4];
        System.arraycopy(dbParams, 0, db, 0, Math.min(4, dbParams.length));
        new UpdateSyslocationAndDescriptionViewController().startUpdation(resourceIds, userName, db[0], db[1], db[2], db[3] == null ? "" : db[3]);
    }
}
