// Stand-in for the SNMP library's session: sends a PDU to its agent over SNMP4J (UDP) and waits
// for the answer.
package com.adventnet.snmp.snmp2;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpSession {

    private Snmp snmp;

    public SnmpSession(SnmpAPI api) {
    }

    public void open() throws SnmpException {
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
        } catch (IOException e) {
            throw new SnmpException("Cannot open the SNMP session: " + e.getMessage());
        }
    }

    /** The response PDU, or null when the agent did not answer in time. */
    public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException {
        if (snmp == null) {
            throw new SnmpException("The session is not open");
        }
        try {
            UDPProtocolOptions opt = pdu.getProtocolOptions();
            // Every request goes out with a community target, so this stub serves only v1 and v2c
            // PDUs, while the library's session also sends SNMPv3 requests.
            CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                    new UdpAddress(InetAddress.getByName(opt.getRemoteHost()), opt.getRemotePort()), new OctetString(pdu.getCommunity()));
            target.setVersion(pdu.getVersion());
            target.setTimeout(pdu.getTimeout());
            target.setRetries(pdu.getRetries());
            PDU request = new PDU();
            request.setType(pdu.getCommand() & 0xFF);
            request.addAll(pdu.getBindings());
            ResponseEvent<UdpAddress> event = snmp.send(request, target);
            PDU response = event.getResponse();
            if (response == null) {
                return null;
            }
            SnmpPDU result = new SnmpPDU();
            result.setProtocolOptions(opt);
            result.setVersion(pdu.getVersion());
            result.setCommunity(pdu.getCommunity());
            result.setCommand((byte) response.getType());
            result.setErrstat(response.getErrorStatus());
            result.getBindings().addAll(response.getVariableBindings());
            return result;
        } catch (IOException e) {
            throw new SnmpException("Sending the request failed: " + e.getMessage());
        }
    }

    public void close() {
        try {
            if (snmp != null) {
                snmp.close();
            }
        } catch (IOException e) {
            // closed anyway
        }
        snmp = null;
    }
}
