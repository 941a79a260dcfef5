// Stand-in for the SNMP library's table listener: told when a table's rows have come in.
package com.adventnet.snmp.beans;

public interface SnmpTableListener extends java.util.EventListener {
    void tableChanged(SnmpTableEvent event);
}
