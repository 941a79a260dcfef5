/*
 * Reads one SNMP column of a switch by walking its subtree with GETNEXT over SNMP4J, and returns
 * the instances in walk order. getColumnByGetNextOIDandValue wraps walk with fixed retry and
 * timeout values and turns any I/O failure into an empty map. walk itself throws, so callers such
 * as the table reader can fail the scan.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * Walks SNMP columns of a switch (SNMP v1 and v2c, over SNMP4J).
 */
public class SnmpUtil {

    /**
     * Walks one column with GETNEXT; the map holds each instance OID (dotted, with a leading dot)
     * and its value as text. An unreachable switch gives an empty map.
     */
    public static Map getColumnByGetNextOIDandValue(String oid, String host, int port, String community, int snmpVersion, Hashtable v3Credentials) {
        try {
            // One retry and a five-second timeout are fixed here.
            return walk(host, port, community, snmpVersion, 1, 5, oid);
        } catch (IOException e) {
            // An unresolvable host throws UnknownHostException, which is an IOException, so it
            // also ends up as an empty map.
            return new LinkedHashMap();
        }
    }

    static Map<String, String> walk(String host, int port, String community, int snmpVersion, int retries, int timeoutSeconds, String column) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        // Each call opens its own UDP session and closes it in finally, so concurrent walks share
        // no session.
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            snmp.listen();
            // A null community falls back to "public".
            CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress(InetAddress.getByName(host), port), new OctetString(community == null ? "public" : community));
            // Version 0 selects SNMPv1; any other value selects v2c.
            target.setVersion(snmpVersion == 0 ? SnmpConstants.version1 : SnmpConstants.version2c);
            target.setRetries(retries);
            // Seconds become milliseconds, so 5 gives 5000.
            target.setTimeout(timeoutSeconds * 1000L);
            TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory(PDU.GETNEXT));
            // The OID parser takes no leading dot, so ".1.3.6.1.2.1.1.2" is walked as
            // "1.3.6.1.2.1.1.2".
            List<TreeEvent> events = treeUtils.getSubtree(target, new OID(column.startsWith(".") ? column.substring(1) : column));
            for (TreeEvent event : events) {
                // A timeout at any point throws and discards the instances already read.
                if (event != null && event.getStatus() == TreeEvent.STATUS_TIMEOUT) {
                    throw new IOException("No SNMP response from " + host + ":" + port);
                }
                if (event == null || event.getVariableBindings() == null) {
                    continue;
                }
                for (VariableBinding vb : event.getVariableBindings()) {
                    // Keys get the leading dot back, as in ".1.3.6.1.2.1.1.2.0", the form the
                    // callers look up.
                    result.put("." + vb.getOid(), vb.getVariable().toString());
                }
            }
        } finally {
            snmp.close();
        }
        return result;
    }
}
