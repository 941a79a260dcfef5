// Stand-in for the framework's table definition: columns, primary key and foreign keys, read from
// the live schema by MetaDataUtil or built by the caller for DataAccess.createTable.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements java.io.Serializable {
    private String tableName;
    private final List columnList = new ArrayList();
    private PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
    private final List foreignKeyList = new ArrayList();

    public TableDefinition() {
    }

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() { return tableName; }

    public void setTableName(String tableName) { this.tableName = tableName; }

    public void addColumnDefinition(ColumnDefinition def) {
        if (def.getTableName() == null) def.setTableName(tableName);
        columnList.add(def);
    }

    public List getColumnList() { return columnList; }

    public List getColumnNames() {
        List l = new ArrayList();
        for (Object o : columnList) l.add(((ColumnDefinition) o).getColumnName());
        return l;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (Object o : columnList) if (((ColumnDefinition) o).getColumnName().equalsIgnoreCase(columnName)) return (ColumnDefinition) o;
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) { this.primaryKey = primaryKey; }

    public void addForeignKey(ForeignKeyDefinition fk) { foreignKeyList.add(fk); }

    public List getForeignKeyList() { return foreignKeyList; }
}
