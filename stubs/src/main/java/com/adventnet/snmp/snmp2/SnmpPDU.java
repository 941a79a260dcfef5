// Stand-in for the SNMP library's PDU (v1/v2c): command, community, agent, timeout (ms), retries
// and the OIDs asked for; a response PDU holds the agent's values and error status.
package com.adventnet.snmp.snmp2;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.smi.Null;
import org.snmp4j.smi.VariableBinding;

public class SnmpPDU {

    private UDPProtocolOptions protocolOptions;

    private byte command = (byte) 0xA0;

    private int version;

    private String community = "public";

    private int timeout = 5000;

    private int retries;

    private int errstat;

    private final List<VariableBinding> bindings = new ArrayList<VariableBinding>();

    public void setProtocolOptions(UDPProtocolOptions options) { this.protocolOptions = options; }
    public UDPProtocolOptions getProtocolOptions() { return protocolOptions; }
    /** The BER tag of the request: -96 (0xA0) GET, -95 GETNEXT, -93 SET. */
    public void setCommand(byte command) { this.command = command; }
    public byte getCommand() { return command; }
    /** 0 is v1, 1 is v2c. */
    public void setVersion(int version) { this.version = version; }
    public int getVersion() { return version; }
    public void setCommunity(String community) { this.community = community; }
    public String getCommunity() { return community; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public int getTimeout() { return timeout; }
    public void setRetries(int retries) { this.retries = retries; }
    public int getRetries() { return retries; }
    public int getErrstat() { return errstat; }
    void setErrstat(int errstat) { this.errstat = errstat; }
    List<VariableBinding> getBindings() { return bindings; }

    public void addNull(SnmpOID oid) {
        bindings.add(new VariableBinding(oid.toOID(), Null.instance));
    }

    /** The value the response holds for the OID, or null if it holds none. */
    public SnmpVar getVariable(SnmpOID oid) {
        for (VariableBinding vb : bindings) {
            if (vb.getOid().equals(oid.toOID())) {
                return new SnmpVar(vb.getVariable());
            }
        }
        return null;
    }
}
