// Stand-in for the SNMP library's table event: sent by an SnmpTable once its retrieval ended.
package com.adventnet.snmp.beans;

import java.util.EventObject;

public class SnmpTableEvent extends EventObject {

    /** The type of the event that ends a retrieval. */
    public static final int TABLE_CHANGED = 2;

    private final boolean endOfTable;

    public SnmpTableEvent(SnmpTable source, boolean endOfTable) {
        super(source);
        this.endOfTable = endOfTable;
    }

    public boolean isEndOfTable() {
        return endOfTable;
    }

    public int getType() {
        return TABLE_CHANGED;
    }
}
