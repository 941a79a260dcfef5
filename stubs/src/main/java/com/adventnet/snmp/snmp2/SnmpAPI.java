// Stand-in for the SNMP library's API object that sessions are made from; the work is done by
// SnmpSession over SNMP4J.
package com.adventnet.snmp.snmp2;

public class SnmpAPI {

    private boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void close() {
    }
}
