// Stand-in for the framework's sort column: a column and its order, turned into ORDER BY.
package com.adventnet.ds.query;

public class SortColumn implements java.io.Serializable {
    private final Column column;
    private final boolean ascending;
    private boolean caseSensitive = true;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive) {
        this(column, ascending);
        this.caseSensitive = caseSensitive;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending);
    }

    public Column getColumn() { return column; }

    public boolean isAscending() { return ascending; }

    public boolean isCaseSensitive() { return caseSensitive; }

    public String toString() { return column + (ascending ? " ASC" : " DESC"); }
}
