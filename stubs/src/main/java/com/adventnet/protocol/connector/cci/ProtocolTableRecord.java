// Stand-in for the protocol connectors' table record: rows of named values read with a cursor
// (next() moves onto the following row).
package com.adventnet.protocol.connector.cci;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProtocolTableRecord {

    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

    private int cursor = -1;

    public void addRow(Map<String, Object> row) {
        rows.add(row);
    }

    public boolean next() {
        if (cursor + 1 >= rows.size()) {
            return false;
        }
        cursor++;
        return true;
    }

    /** The value of the column in the row under the cursor. */
    public Object get(String column) {
        return cursor < 0 || cursor >= rows.size() ? null : rows.get(cursor).get(column);
    }
}
