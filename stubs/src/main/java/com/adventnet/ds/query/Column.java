// Stand-in for the framework's query column: table alias, column name, optional alias and
// aggregate function (count, min, max, sum, distinct), turned into SQL by RelationalAPI.
package com.adventnet.ds.query;

public class Column implements Cloneable, java.io.Serializable {
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String function;
    private Column inner;
    private int type = java.sql.Types.OTHER;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) { return new Column(tableAlias, columnName); }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    private Column function(String name) {
        Column c = new Column(tableAlias, columnName, null);
        c.function = name;
        c.inner = this;
        return c;
    }

    public Column count() { return function("COUNT"); }

    public Column minimum() { return function("MIN"); }

    public Column maximum() { return function("MAX"); }

    public Column summation() { return function("SUM"); }

    public Column distinct() { return function("DISTINCT"); }

    /** The aggregate function name (COUNT, MIN, MAX, SUM, DISTINCT), or null for a plain column. */
    public String getFunction() { return function; }

    /** The column the function applies to. */
    public Column getColumn() { return inner; }

    public String getTableAlias() { return tableAlias; }

    public String getColumnName() { return columnName; }

    public String getColumnAlias() { return columnAlias != null ? columnAlias : (function == null ? columnName : null); }

    public void setColumnAlias(String columnAlias) { this.columnAlias = columnAlias; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public boolean equals(Object o) {
        if (!(o instanceof Column)) return false;
        Column c = (Column) o;
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && eq(function, c.function);
    }

    private static boolean eq(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

    public int hashCode() { return (columnName == null ? 0 : columnName.toLowerCase().hashCode()); }

    public Object clone() {
        try { return super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }

    public String toString() {
        String s = (tableAlias == null ? "" : tableAlias + ".") + columnName;
        return function == null ? s : function + "(" + s + ")";
    }
}
