// Stand-in for the framework's placeholder of a generated id: a new row holds it in its generated
// column until Persistence.add stores the row; every row of the same DataObject that was given the
// holder (for example a mapping row) then gets the generated value.
package com.adventnet.persistence;

public class UniqueValueHolder implements java.io.Serializable {
    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() { return tableName; }

    public String getColumnName() { return columnName; }

    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }

    public String toString() { return value != null ? value.toString() : "UVH@" + tableName + "." + columnName + "@" + Integer.toHexString(System.identityHashCode(this)); }
}
