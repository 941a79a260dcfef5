/*
 * Stand-in for the view framework's table model: the rows a table view retrieved, each a map of
 * column alias to value, with the view's columns and their display names.
 */
package com.adventnet.client.components.table.web;

import java.util.List;
import java.util.Map;

public class TableViewModel {
    private final Object[] viewColumns;
    private final String[] displayNames;
    private final List rows;
    private final TableIterator iterator = new TableIterator();
    private int totalRecords = -1;

    public TableViewModel(Object[] viewColumns, String[] displayNames, List rows) {
        this.viewColumns = viewColumns;
        this.displayNames = displayNames;
        this.rows = rows;
    }

    public Object[] getViewColumns() { return viewColumns; }

    public String[] getDisplayNames() { return displayNames; }

    public List getRows() { return rows; }

    public void setTotalRecords(int totalRecords) { this.totalRecords = totalRecords; }

    /** The count of all rows of the view, set by the renderer when it shows only some. */
    public int getTotalRecords() { return totalRecords < 0 ? rows.size() : totalRecords; }

    public TableIterator getTableIterator() { return iterator; }

    public class TableIterator {
        private int index = -1;

        public void reset() { index = -1; }

        public boolean next() { return ++index < rows.size(); }

        public int getIndex() { return index; }

        public Map getRow() { return (Map) rows.get(index); }
    }
}
