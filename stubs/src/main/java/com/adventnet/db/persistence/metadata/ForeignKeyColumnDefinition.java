// Stand-in for the framework's foreign key column pair: the local column and the column it refers to.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition implements java.io.Serializable {
    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ColumnDefinition getLocalColumnDefinition() { return localColumnDefinition; }

    public void setLocalColumnDefinition(ColumnDefinition c) { localColumnDefinition = c; }

    public ColumnDefinition getReferencedColumnDefinition() { return referencedColumnDefinition; }

    public void setReferencedColumnDefinition(ColumnDefinition c) { referencedColumnDefinition = c; }
}
