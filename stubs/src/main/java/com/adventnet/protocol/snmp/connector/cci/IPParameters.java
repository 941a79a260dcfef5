// Stand-in for the protocol library's IP transport parameters of a connection spec.
package com.adventnet.protocol.snmp.connector.cci;

public class IPParameters {

    String transportParamsID;
    String transportProtocol;
    int localPort;
    String remoteHost;
    int remotePort;
    String subNetMask;

    public void setTransportParamsID(String id) { transportParamsID = id; }
    public void setTransportProtocol(String protocol) { transportProtocol = protocol; }
    public void setLocalPort(int port) { localPort = port; }
    public void setRemoteHost(String host) { remoteHost = host; }
    public void setRemotePort(int port) { remotePort = port; }
    public void setSubNetMask(String mask) { subNetMask = mask; }
    public String getRemoteHost() { return remoteHost; }
    public int getRemotePort() { return remotePort; }
    public String getSubNetMask() { return subNetMask; }
}
