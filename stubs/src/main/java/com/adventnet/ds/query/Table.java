// Stand-in for the framework's query table: a table name with an optional alias.
package com.adventnet.ds.query;

public class Table implements Cloneable, java.io.Serializable {
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) { this(tableName, tableName); }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) { return new Table(tableName); }

    public static Table getTable(String tableName, String tableAlias) { return new Table(tableName, tableAlias); }

    public String getTableName() { return tableName; }

    public String getTableAlias() { return tableAlias; }

    public boolean equals(Object o) {
        return o instanceof Table && ((Table) o).tableName.equalsIgnoreCase(tableName) && ((Table) o).tableAlias.equalsIgnoreCase(tableAlias);
    }

    public int hashCode() { return tableAlias.toLowerCase().hashCode(); }

    public Object clone() { return new Table(tableName, tableAlias); }

    public String toString() { return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias; }
}
