// Stand-in for the host product's query result table: the rows of a query, read by index.
package com.adventnet.mickeyclient.oputils;

import java.util.List;

public class TableDatasetModel {

    private final List<Object[]> rows;

    TableDatasetModel(List<Object[]> rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }
}
