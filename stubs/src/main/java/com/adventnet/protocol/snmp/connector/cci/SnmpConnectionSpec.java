// Stand-in for the protocol library's SNMP v1/v2c connection spec: version, communities and the
// IP parameters, stored by RAConfigurationAPI.
package com.adventnet.protocol.snmp.connector.cci;

public class SnmpConnectionSpec {

    String connectionID;
    String transportParamsID;
    int snmpVersion;
    int interPacketDelay;
    boolean dedicatedConnection;
    IPParameters transportParams;
    String community;
    String writeCommunity;

    public void setConnectionID(String id) { connectionID = id; }
    public String getConnectionID() { return connectionID; }
    public void setTransportParamsID(String id) { transportParamsID = id; }
    public void setSnmpVersion(int version) { snmpVersion = version; }
    public int getSnmpVersion() { return snmpVersion; }
    public void setInterPacketDelay(int delay) { interPacketDelay = delay; }
    public void setDedicatedConnection(boolean dedicated) { dedicatedConnection = dedicated; }
    public void setTransportParams(IPParameters params) { transportParams = params; }
    public IPParameters getTransportParams() { return transportParams; }
    public void setCommunity(String community) { this.community = community; }
    public String getCommunity() { return community; }
    public void setWriteCommunity(String community) { writeCommunity = community; }
    public String getWriteCommunity() { return writeCommunity; }
}
