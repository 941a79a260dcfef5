/*
 * Reads and writes the discovery settings as prefixed system properties, lists the global SNMP
 * profiles as a DataObject of connection ids, and probes a device with each SNMP v1 or v2c profile
 * in turn. The probe does an SNMP GET of sysObjectID, and the first profile that gets an
 * error-free answer wins. Only the settings and the persistence and credential lookups are shared
 * between calls; the class keeps no other state.
 */
package com.adventnet.ncm.deviceconfig.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The discovery settings (kept as system properties "discovery.&lt;NAME&gt;": COMMUNITY, TIMEOUT,
 * RETRIES, PORT, PROFILE and SPM_COMMUNITY) and the global SNMP profiles: the SNMP connection
 * specs made for any host (remote host "$REMOTE_HOST"), not for one device.
 */
public class DiscoveryUtil {

    private static final String PREFIX = "discovery.";

    /**
     * Only these names are read back by getDiscoverySettings, so a setting stored under any other
     * name is never returned by it.
     */
    private static final String[] SETTINGS = {"COMMUNITY", "TIMEOUT", "RETRIES", "PORT", "PROFILE", "SPM_COMMUNITY"};

    private static DiscoveryUtil instance;

    /**
     * Created lazily; the synchronized modifier makes concurrent first calls get a single
     * instance.
     */
    public static synchronized DiscoveryUtil getInstance() {
        if (instance == null) {
            instance = new DiscoveryUtil();
        }
        return instance;
    }

    /** The address of the host name or address. */
    public static String getIpAddress(String nameOrIp) throws UnknownHostException {
        // Trimming lets entries such as " host" taken from a comma list resolve. A name is
        // resolved through DNS, and an unresolvable one throws UnknownHostException.
        return InetAddress.getByName(nameOrIp.trim()).getHostAddress();
    }

    /** The addresses of the comma separated host names or addresses. */
    public List getIPAddresses(String hosts) throws UnknownHostException {
        List list = new ArrayList();
        // For "a, ,b," the blank and trailing pieces are skipped, giving two addresses. Duplicates
        // are kept, and one unresolvable host aborts the whole list.
        for (String host : hosts.split(",")) {
            if (host.trim().length() > 0) {
                list.add(getIpAddress(host));
            }
        }
        return list;
    }

    /** The discovery settings by name; unset ones are left out. */
    public HashMap getDiscoverySettings() {
        HashMap settings = new HashMap();
        for (String name : SETTINGS) {
            String value = SystemProperties.getInstance().get(PREFIX + name);
            if (value != null) {
                settings.put(name, value);
            }
        }
        return settings;
    }

    /**
     * Null values are skipped, so callers can pass only the settings they change and the rest keep
     * their stored values; an empty string is still stored.
     */
    private void put(String name, String value) {
        if (value != null) {
            SystemProperties.getInstance().put(PREFIX + name, value);
        }
    }

    /** Makes the shared SNMP profile the one discovery uses. */
    public void updateDiscoverySettings(String profileName) {
        put("PROFILE", profileName);
    }

    public void updateDiscoverySnmpInteractionSettings(String timeout, String retries) {
        put("TIMEOUT", timeout);
        put("RETRIES", retries);
    }

    public void updateSysOIDPageSettings(String community, String timeout, String retries, String port) {
        put("COMMUNITY", community);
        // TIMEOUT and RETRIES go through the shared method, so both update paths write them the
        // same way.
        updateDiscoverySnmpInteractionSettings(timeout, retries);
        put("PORT", port);
    }

    /** The community the switch port mapper uses. */
    public void spmDiscoverySettings(String community) {
        put("SPM_COMMUNITY", community);
    }

    /** The global SNMP profiles, one DataRetrievalConnectionSpec row (CONNECTIONID) each. */
    public DataObject getDataRetrievalConnectionSpecDO() throws Exception {
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        SelectQuery query = new SelectQueryImpl(new Table("SnmpConnectionSpec"));
        query.addSelectColumn(new Column("SnmpConnectionSpec", "*"));
        // A profile's transport parameters share its ConnectionID as TransportParamsID; the inner
        // join drops specs that have no IPParameters row.
        query.addJoin(new Join("SnmpConnectionSpec", "IPParameters", new String[]{"ConnectionID"}, new String[]{"TransportParamsID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("IPParameters", "RemoteHost"), "$REMOTE_HOST", QueryConstants.EQUAL));
        DataObject specs = persistence.get(query);
        DataObject profiles = new WritableDataObject();
        for (Iterator it = specs.getRows("SnmpConnectionSpec"); it.hasNext(); ) {
            // Each row carries only the connection id and lives in an in-memory
            // WritableDataObject; nothing is written to the database.
            Row row = new Row("DataRetrievalConnectionSpec");
            row.set("CONNECTIONID", ((Row) it.next()).get("ConnectionID"));
            profiles.addRow(row);
        }
        return profiles;
    }

    /**
     * The connection spec of the first global SNMP profile (SNMP v1 or v2c) that the device at the
     * address answers, with TIMEOUT (milliseconds) and RETRIES of the map; null when none does.
     */
    public DataObject getSupportedGlobalSnmpCSpecDO(String ipAddress, HashMap snmpValues) throws Exception {
        // Both keys must be in the map: a missing one becomes the text "null" and the parse throws
        // NumberFormatException.
        long timeout = Long.parseLong(String.valueOf(snmpValues.get("TIMEOUT")));
        int retries = Integer.parseInt(String.valueOf(snmpValues.get("RETRIES")));
        for (Iterator it = getDataRetrievalConnectionSpecDO().getRows("DataRetrievalConnectionSpec"); it.hasNext(); ) {
            DataObject spec = NCMCredentialUtil.getInstance().getSnmpConnectionSpec((String) ((Row) it.next()).get("CONNECTIONID"));
            Row specRow = spec.getFirstRow("SnmpConnectionSpec");
            Integer version = (Integer) specRow.get("SnmpVersion");
            // Version 3 profiles are skipped because the probe builds only community-based
            // targets.
            if (version != null && version.intValue() == 3) {
                continue;
            }
            Integer port = spec.containsTable("IPParameters") ? (Integer) spec.getFirstValue("IPParameters", "RemotePort") : null;
            // A missing port defaults to 161, and a null version is passed as 0, which the probe
            // sends as SNMP v1.
            if (answers(ipAddress, port == null ? 161 : port.intValue(), (String) specRow.get("Community"), version == null ? 0 : version.intValue(), timeout, retries)) {
                return spec;
            }
        }
        return null;
    }

    private static boolean answers(String host, int port, String community, int version, long timeout, int retries) throws Exception {
        // Each probe opens its own UDP transport, and the finally block closes it even when
        // resolving the host or sending throws.
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            snmp.listen();
            CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress(InetAddress.getByName(host), port), new OctetString(community == null ? "" : community));
            // Any version other than 0, for example 1, is sent as v2c.
            target.setVersion(version == 0 ? SnmpConstants.version1 : SnmpConstants.version2c);
            target.setTimeout(timeout);
            target.setRetries(retries);
            PDU pdu = new PDU();
            pdu.add(new VariableBinding(SnmpConstants.sysObjectID));
            ResponseEvent event = snmp.get(pdu, target);
            // A timeout after all retries leaves the response null and gives false, as does an
            // answer with a nonzero error status, such as the v1 error for an unknown object.
            return event.getResponse() != null && event.getResponse().getErrorStatus() == 0;
        } finally {
            snmp.close();
        }
    }
}
