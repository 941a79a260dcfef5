/*
 * Answers the device API's requests against the product database through one lazily created shared
 * instance; updateCredentials is the only static entry point. Each read builds a SelectQuery,
 * joining tables on their id columns and filtering with eq, and runs it on the persistence found
 * through NCMLookupUtil. The rows are then turned into strings, JSON or maps. Device addition and
 * discovery first pass the licence check doLC(1) and then hand the work to AddResource or
 * MessageBoard. Template execution hands off to CustomTemplateUtil and polls the bulk-execution
 * tables until the run ends. Failures propagate as exceptions, except in manualAddition, which
 * turns them into a message.
 */
package com.adventnet.ncm.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.deviceprop.RecentConfigChangesData;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The work behind the device API servlet (DERestAPI) and its API keys: key look-ups, device
 * addition and discovery, credentials, backup status, device details, template execution and
 * the versions of recent configuration changes.
 */
public class APIUtil {

    private static final Logger LOGGER = Logger.getLogger(APIUtil.class.getName());
    private static APIUtil instance = null;

    /**
     * Created on the first call; the method is synchronized so concurrent first calls share one
     * instance.
     */
    public static synchronized APIUtil getInstance() {
        if (instance == null) {
            instance = new APIUtil();
        }
        return instance;
    }

    /**
     * Looked up on each call, so every query uses whatever persistence NCMLookupUtil returns at
     * that moment.
     */
    private static Persistence persistence() {
        return NCMLookupUtil.getInstance().getPersistence();
    }

    /**
     * Equality criterion on table.column, the filter of nearly every query here; getVersionDetails
     * also uses it to pick rows out of an already fetched DataObject.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /** The user's API key: the APIKey row with its APIKeytoUserMap row (empty when the user has none). */
    public DataObject getAPIKeyDO(String userName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("APIKey"));
        sq.addSelectColumn(new Column("APIKey", "*"));
        sq.addSelectColumn(new Column("APIKeytoUserMap", "*"));
        // Inner join: a key with no user mapping is left out, so the result is empty unless a row
        // maps the key to this user.
        sq.addJoin(new Join("APIKey", "APIKeytoUserMap", new String[]{"APIKEYID"}, new String[]{"APIKEYID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("APIKeytoUserMap", "USERNAME", userName));
        return persistence().get(sq);
    }

    /** The name of the user who holds the key, or null. */
    public String getUsernameForKey(String apiKey) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("APIKey"));
        sq.addSelectColumn(new Column("APIKeytoUserMap", "*"));
        sq.addJoin(new Join("APIKey", "APIKeytoUserMap", new String[]{"APIKEYID"}, new String[]{"APIKEYID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("APIKey", "APIKEY", apiKey));
        DataObject dobj = persistence().get(sq);
        // If the key maps to several users, getFirstValue gives only the first user's name.
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("APIKeytoUserMap", "USERNAME");
    }

    /** The managed device of the address (or host name), or null. */
    public Long isIPAvailable(String ipAddress) throws Exception {
        return NCMTopoUtil.getInstance().getResourceId(ipAddress);
    }

    /**
     * Adds the device of IPADDRESS as the device type DEVICE_TYPE (a device template's display
     * name), with SERIES and MODEL when given, behind the licence check. Returns the outcome.
     */
    public String manualAddition(JSONObject jobj) {
        try {
            // Licence check for one device; its NCMException carries the code handled below, where
            // 10004 becomes the licence message.
            DeviceMgmtUtils.getInstance().doLC(1);
            String nameOrIP = jobj.getString("IPADDRESS").trim();
            String ipAddress = DiscoveryUtil.getIpAddress(nameOrIP);
            AddResource addResource = AddResource.getInstance();
            HashMap map = new HashMap();
            map.put("ipaddress", ipAddress);
            map.put("resourcename", ipAddress.equals(nameOrIP) ? NCMServerUtil.reverseDns(ipAddress) : nameOrIP);
            map.put("devicebehaviour", jobj.optString("DEVICE_TYPE", null));
            // Takes the first SNMP connection spec name listed for the address; an empty list
            // throws and ends in the generic failure message below.
            map.put("connectionspecname", addResource.getSnmpCSpecNames(ipAddress).get(0));
            map.put("series", jobj.optString("SERIES", null));
            map.put("model", jobj.optString("MODEL", null));
            addResource.addResource(map);
            return "Device added successfully";
        } catch (NCMException ncme) {
            LOGGER.log(Level.SEVERE, "Device addition through the API failed", ncme);
            if (ncme.getErrorCode() == 10004) {
                return "Operation cannot be performed due to license restriction.";
            } else if (ncme.getErrorCode() == 20050) {
                return "Device with the same IPAddress is already added to the inventory.";
            }
            return "Device addition failed: " + ncme.getMessage();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Device addition through the API failed", e);
            return "Device addition failed: " + e.getMessage();
        }
    }

    /**
     * Starts the discovery of the addresses of IPADDRESS, START_IP to END_IP or HOSTNAMES (comma
     * separated) with the SNMP settings of the request, behind the licence check. Answers one
     * object per address with its state.
     */
    public JSONArray addDevices(JSONObject jobj) throws Exception {
        JSONArray result = new JSONArray();
        // Unlike manualAddition, a failed licence check here is thrown to the caller.
        DeviceMgmtUtils.getInstance().doLC(1);
        List addresses = new ArrayList();
        // Only one input form is used: IPADDRESS wins over a START_IP/END_IP pair, which wins over
        // HOSTNAMES; with none of them, getString throws for the missing key.
        if (jobj.has("IPADDRESS")) {
            addresses.add(DiscoveryUtil.getIpAddress(jobj.getString("IPADDRESS").trim()));
        } else if (jobj.has("START_IP") && jobj.has("END_IP")) {
            long start = toLong(jobj.getString("START_IP"));
            long end = toLong(jobj.getString("END_IP"));
            for (long ip = start; ip <= end; ip++) {
                addresses.add(((ip >> 24) & 255) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255));
            }
        } else {
            // Blank entries between commas are skipped; a name that does not resolve is reported
            // as Unknown host while the other names still go on.
            for (String host : jobj.getString("HOSTNAMES").split(",")) {
                if (host.trim().length() > 0) {
                    try {
                        addresses.add(DiscoveryUtil.getIpAddress(host.trim()));
                    } catch (Exception e) {
                        result.put(new JSONObject().put(host.trim(), "Unknown host"));
                    }
                }
            }
        }
        // Nothing to discover: answers only the Unknown host entries, if any, and creates no task.
        if (addresses.isEmpty()) {
            return result;
        }
        HashMap snmpValues = new HashMap();
        // TIMEOUT and RETRIES default to 5000 and 1. The four SNMP keys must be present, since get
        // throws for a missing key, and their values are kept as text whatever their JSON type.
        snmpValues.put("TIMEOUT", jobj.optString("TIMEOUT", "5000"));
        snmpValues.put("RETRIES", jobj.optString("RETRIES", "1"));
        for (String key : new String[]{"SNMP_VERSION", "SNMP_PORT", "SNMP_READ_COMMUNITY", "SNMP_WRITE_COMMUNITY"}) {
            snmpValues.put(key, jobj.get(key).toString());
        }
        MessageBoard board = MessageBoard.getInstance();
        // Creates the discovery task in state INPROGRESS, named by the comma-joined addresses. The
        // SNMP settings are then stored in memory under the new TASKID before handleStateInfo acts
        // on the task.
        DataObject task = board.addDiscoveryTaskInfo(String.join(",", addresses), addresses, "INPROGRESS");
        board.setSnmpPropertiesInMemory((Long) task.getFirstValue("NCMDiscoveryTask", "TASKID"), snmpValues);
        board.handleStateInfo(task);
        // Reports Discovery started for each address as soon as the task is handed over; the
        // outcome of discovery is not awaited.
        for (Object address : addresses) {
            result.put(new JSONObject().put(address.toString(), "Discovery started"));
        }
        return result;
    }

    private static long toLong(String ip) throws Exception {
        long value = 0;
        for (byte b : InetAddress.getByName(ip.trim()).getAddress()) {
            value = (value << 8) | (b & 255);
        }
        return value;
    }

    /**
     * Stores the credentials of the request (credential names such as LOGINNAME and PASSWORD as
     * keys) for the protocol PROTOCOL of the device of IPADDRESS. SUCCESS, PROTOCOL_MISMATCH when
     * the device's template has no credentials of that protocol, FAILURE otherwise.
     */
    public static String updateCredentials(JSONObject jobj) throws Exception {
        // Static, so it reaches the instance members through getInstance.
        Long resourceId = getInstance().isIPAvailable(jobj.getString("IPADDRESS"));
        String protocol = jobj.optString("PROTOCOL", null);
        Long protocolId = protocol == null ? null : NCMServerUtil.getProtocolId(protocol);
        // A missing protocol, or one NCMServerUtil gives no id for, answers PROTOCOL_MISMATCH even
        // when the device is also unknown; an unknown device with a known protocol answers
        // FAILURE.
        if (resourceId == null || protocolId == null) {
            return protocolId == null ? "PROTOCOL_MISMATCH" : "FAILURE";
        }
        // The device's template decides which credential names exist for the protocol.
        Object templateId = persistence().get("NCMResourcesInfo", eq("NCMResourcesInfo", "RESOURCEID", resourceId)).getFirstValue("NCMResourcesInfo", "DEVICETEMPLATEID");
        DataObject defs = NCMCredentialUtil.getInstance().getCredentialDefDO((Long) templateId, protocolId);
        if (defs.isEmpty()) {
            return "PROTOCOL_MISMATCH";
        }
        List names = new ArrayList();
        List values = new ArrayList();
        // Takes from the request only the credential names the template defines for the protocol
        // and ignores other keys; if none match, the method answers FAILURE and stores nothing.
        for (Iterator it = defs.getRows("NCMCredentialValueDef"); it.hasNext(); ) {
            String name = (String) ((Row) it.next()).get("CREDENTIALNAME");
            if (jobj.has(name)) {
                names.add(name);
                values.add(jobj.get(name).toString());
            }
        }
        if (names.isEmpty()) {
            return "FAILURE";
        }
        NCMCredentialUtil util = NCMCredentialUtil.getInstance();
        util.updateUserInputDO(resourceId, protocolId, (String[]) names.toArray(new String[0]), (String[]) values.toArray(new String[0]));
        // After the values are stored, the connection spec is refreshed: the SNMP form for the
        // protocol SNMP in any letter case, and for any other protocol the CLI form, which is
        // given the protocol name.
        if ("SNMP".equalsIgnoreCase(protocol)) {
            util.updateSnmpConnectionSpecProperties(resourceId, protocolId);
        } else {
            util.updateCLIConnectionSpecProperties(resourceId, protocolId, protocol);
        }
        return "SUCCESS";
    }

    /** The state of the device's last backup (INPROGRESS, SUCCESS, FAILURE, INTERRUPTED or NOTSTARTED). */
    public String getBackupStatus(Long resourceId) throws Exception {
        DataObject dobj = persistence().get("NCMBackupStateHolder", eq("NCMBackupStateHolder", "RESOURCEID", resourceId));
        // No state row means no backup has run for the device.
        return dobj.isEmpty() ? "NOTSTARTED" : (String) dobj.getFirstValue("NCMBackupStateHolder", "BACKUP_STATUS");
    }

    /** The device's name, address, type, series, model, OS, serial number and backup state. */
    public JSONObject getDeviceDetails(Long resourceId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources", "*"));
        sq.addSelectColumn(new Column("NCMResource", "*"));
        sq.addSelectColumn(new Column("NCMResourcesInfo", "*"));
        sq.addSelectColumn(new Column("NCMDeviceTemplate", "*"));
        // Left joins, so a device without NCMResource or template rows still answers its name; the
        // containsTable checks below then leave those fields out.
        sq.addJoin(new Join("Resources", "NCMResource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResourcesInfo", "NCMDeviceTemplate", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.LEFT_JOIN));
        sq.setCriteria(eq("Resources", "RESOURCEID", resourceId));
        DataObject dobj = persistence().get(sq);
        JSONObject details = new JSONObject();
        details.put("RESOURCEID", resourceId);
        details.put("RESOURCENAME", dobj.getFirstValue("Resources", "RESOURCENAME"));
        DataObject ip = persistence().get("IPResources", eq("IPResources", "RESOURCEID", resourceId));
        // The address is read by a separate query and is empty text when the device has none.
        details.put("IPADDRESS", ip.isEmpty() ? "" : ip.getFirstValue("IPResources", "IPADDRESS"));
        if (dobj.containsTable("NCMDeviceTemplate")) {
            details.put("DEVICE_TYPE", dobj.getFirstValue("NCMDeviceTemplate", "DISPLAYNAME"));
        }
        if (dobj.containsTable("NCMResource")) {
            for (String column : new String[]{"SERIES", "MODEL", "OSTYPE", "OSVERSION", "SERIALNUMBER"}) {
                Object value = dobj.getFirstValue("NCMResource", column);
                // Missing NCMResource values become empty text, so all five keys are present
                // whenever the table is.
                details.put(column, value == null ? "" : value);
            }
        }
        details.put("BACKUP_STATUS", getBackupStatus(resourceId));
        return details;
    }

    /**
     * Runs the custom template on the devices with the variables ("name=value,..." filling
     * %name%), waits for it to end and answers DEVICE_RESPONSE and OPERATION_STATUS of the
     * devices (one line each when several).
     */
    public JSONObject executeTemplate(String templateName, String templateVariables, String userName, List resourceIds) throws Exception {
        DataObject template = persistence().get("NCMTemplate", eq("NCMTemplate", "TEMPLATE_NAME", templateName));
        Row row = template.getFirstRow("NCMTemplate");
        // The template contents are read from the stored stream and decoded with the platform's
        // default charset.
        String contents = new String(VersionUtils.getByteArrayFromStream((InputStream) row.get("TEMPLATE_CONTENTS")));
        if (templateVariables != null && templateVariables.length() > 0) {
            // Splits only at a comma followed by a name and an equals sign, so values may hold
            // commas: "a=1,2,b=3" gives "a=1,2" and "b=3". A piece with no '=' is skipped, and
            // each %name% is replaced wherever it occurs in the text.
            for (String pair : templateVariables.split(",(?=[^,=]*=)")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                contents = contents.replace("%" + pair.substring(0, eq) + "%", pair.substring(eq + 1));
            }
        }
        HashMap varValueMap = new HashMap();
        // Each device gets the same filled-in text.
        for (Object id : resourceIds) {
            varValueMap.put(id, contents);
        }
        // A null BACKUP_ENABLED counts as false.
        Boolean backup = (Boolean) row.get("BACKUP_ENABLED");
        Long executionId = CustomTemplateUtil.getInstance().executeTemplate(String.valueOf(row.get("TEMPLATE_ID")), templateName,
                (String) row.get("TEMPLATE_TYPE"), new ArrayList(resourceIds), userName, contents.getBytes(), backup != null && backup, varValueMap);
        Criteria byExecution = eq("NCMBulkExecution", "EXECUTION_ID", executionId);
        // Rereads the execution's STATUS every 500 ms, blocking the calling thread until the
        // status is no longer INPROGRESS.
        while ("INPROGRESS".equalsIgnoreCase((String) persistence().get("NCMBulkExecution", byExecution).getFirstValue("NCMBulkExecution", "STATUS"))) {
            Thread.sleep(500);
        }
        StringBuilder response = new StringBuilder();
        StringBuilder status = new StringBuilder();
        DataObject statuses = persistence().get("NCMBulkExecutionStatus", eq("NCMBulkExecutionStatus", "EXECUTION_ID", executionId));
        for (Iterator it = statuses.getRows("NCMBulkExecutionStatus"); it.hasNext(); ) {
            Row statusRow = (Row) it.next();
            // When the audit row is found, its status replaces that of the bulk row and it
            // supplies the device's response; without it the response stays empty.
            DataObject audit = persistence().get("NCMOperationAudit", eq("NCMOperationAudit", "OPERATION_AUDIT_ID", statusRow.get("AUDIT_ID")));
            String deviceStatus = (String) statusRow.get("STATUS");
            String deviceResponse = "";
            if (!audit.isEmpty()) {
                deviceStatus = (String) audit.getFirstValue("NCMOperationAudit", "OPERATIONSTATUS");
                Object stream = audit.getFirstValue("NCMOperationAudit", "DEVICE_RESPONSE");
                deviceResponse = stream == null ? "" : new String(VersionUtils.getByteArrayFromStream((InputStream) stream));
            }
            // With several devices each line is prefixed by the device name, for example "r1:
            // ok\nr2: failed"; a single device gets its text alone.
            String prefix = statuses.size("NCMBulkExecutionStatus") > 1 ? statusRow.get("RESOURCENAME") + ": " : "";
            response.append(response.length() > 0 ? "\n" : "").append(prefix).append(deviceResponse);
            status.append(status.length() > 0 ? "\n" : "").append(prefix).append(deviceStatus);
        }
        JSONObject result = new JSONObject();
        result.put("DEVICE_RESPONSE", response.toString());
        result.put("OPERATION_STATUS", status.toString());
        return result;
    }

    /** The ids (NCMVersion rows) of the device's latest changed versions, newest first, at most range. */
    public DataObject getRecentChanges(Long resourceId, int range) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMVersion"));
        // Range(1, range) keeps the first range rows after sorting by TIMESTAMP descending; the
        // criteria below leave out version number 1.
        sq.setRange(new Range(1, range));
        sq.addSelectColumn(new Column("NCMVersion", "VERSION_ID"));
        sq.addSortColumn(new SortColumn("NCMVersion", "TIMESTAMP", false));
        sq.addJoin(new Join("NCMVersion", "NCMConfigFileVersion", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMConfigFileVersion", "NCMResourceConfigFile", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("NCMResourceConfigFile", "RESOURCEID", resourceId).and(new Criteria(new Column("NCMVersion", "VERSION_NO"), 1, QueryConstants.NOT_EQUAL)));
        return persistence().get(sq);
    }

    /** File type, number, author, time, annotation and contents of each version, by version id. */
    public HashMap getVersionDetails(Long[] versionIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMConfigFile"));
        sq.addSelectColumn(new Column("NCMConfigFile", "*"));
        sq.addSelectColumn(new Column("NCMConfigFileVersion", "*"));
        sq.addSelectColumn(new Column("NCMVersion", "*"));
        sq.addJoin(new Join("NCMConfigFile", "NCMConfigFileVersion", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMConfigFileVersion", "NCMVersion", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.INNER_JOIN));
        // One IN query for all ids. Ids with no version row are absent from the map, and no rows
        // at all give an empty map.
        sq.setCriteria(new Criteria(new Column("NCMVersion", "VERSION_ID"), versionIds, QueryConstants.IN));
        DataObject dobj = persistence().get(sq);
        HashMap details = new HashMap();
        if (dobj.isEmpty()) {
            return details;
        }
        for (Iterator it = dobj.getRows("NCMVersion"); it.hasNext(); ) {
            Row version = (Row) it.next();
            Long versionId = (Long) version.get("VERSION_ID");
            // Finds each version's file among the rows already fetched, matching the criterion in
            // memory instead of running another query.
            Row link = dobj.getRow("NCMConfigFileVersion", eq("NCMConfigFileVersion", "VERSION_ID", versionId));
            Row file = dobj.getRow("NCMConfigFile", eq("NCMConfigFile", "FILE_ID", link.get("FILE_ID")));
            RecentConfigChangesData data = new RecentConfigChangesData(versionId);
            data.fileType = (String) file.get("FILE_TYPE");
            data.versionNo = (Integer) version.get("VERSION_NO");
            data.annotation = (String) version.get("ANNOTATION");
            data.changedBy = (String) version.get("CHANGED_BY");
            data.timeStamp = (Timestamp) version.get("TIMESTAMP");
            // The contents of each version are read fully into a byte array.
            data.fileContents = VersionUtils.getByteArrayFromStream((InputStream) version.get("FILE_CONTENTS"));
            details.put(versionId, data);
        }
        return details;
    }
}
