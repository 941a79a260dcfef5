// Stand-in for the framework's primary key definition: the key's name, table and columns.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements java.io.Serializable {
    private String name;
    private String tableName;
    private final List columnList = new ArrayList();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getTableName() { return tableName; }

    public void setTableName(String tableName) { this.tableName = tableName; }

    public void addColumnName(String columnName) { columnList.add(columnName); }

    public List getColumnList() { return columnList; }
}
