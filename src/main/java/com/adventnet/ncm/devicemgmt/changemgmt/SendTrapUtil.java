package com.adventnet.ncm.devicemgmt.changemgmt;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends the SNMPv2c trap of a trap action of a change management rule. The trap and its values
 * are numbered under the experimental subtree (1.3.6.1.3): CONFIG_CHANGE_TRAP, then one value
 * each for the device name, its address, the file type, who changed it, the kind of change, the
 * new version id and the file id, in that order (.1 to .7).
 */
public class SendTrapUtil {

    public static final String CONFIG_CHANGE_TRAP = "1.3.6.1.3.1.1";

    private static final String VALUES = "1.3.6.1.3.1.2.";

    private static SendTrapUtil instance;

    public static synchronized SendTrapUtil getInstance() {
        if (instance == null) {
            instance = new SendTrapUtil();
        }
        return instance;
    }

    public void sendConfigChangeTrap(String host, Integer port, String community, String resourceName, String resourceIp, String fileType, String changedBy, String changeType, Long versionId, Long fileId) throws Exception {
        PDU pdu = new PDU();
        pdu.setType(PDU.TRAP);
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(CONFIG_CHANGE_TRAP)));
        Object[] values = {resourceName, resourceIp, fileType, changedBy, changeType, versionId, fileId};
        for (int i = 0; i < values.length; i++) {
            pdu.add(new VariableBinding(new OID(VALUES + (i + 1)), new OctetString(String.valueOf(values[i]))));
        }
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress(InetAddress.getByName(host), port == null ? 162 : port.intValue()), new OctetString(community == null ? "public" : community));
        target.setVersion(SnmpConstants.version2c);
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            snmp.send(pdu, target);
        } finally {
            snmp.close();
        }
    }
}
