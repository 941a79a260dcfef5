/*
 * Stand-in for the framework's column-value table model: the rows of a query, each an Object[]
 * in the order of its columns.
 */
package com.adventnet.model.table;

import java.util.List;

public class CVTableModel {
    private final String[] columnNames;
    private final List rows;

    public CVTableModel(String[] columnNames, List rows) {
        this.columnNames = columnNames;
        this.rows = rows;
    }

    public int getRowCount() { return rows.size(); }

    public Object getValueAt(int row, int column) { return ((Object[]) rows.get(row))[column]; }

    public String toString() { return java.util.Arrays.toString(columnNames) + " " + rows.size() + " rows"; }
}
