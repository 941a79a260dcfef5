// Stand-in for the SNMP library's UDP options of a request: the agent's host and port.
package com.adventnet.snmp.snmp2;

public class UDPProtocolOptions {

    private String remoteHost;

    private int remotePort = 161;

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }
}
