// Stand-in for the framework's foreign key definition: the referring (slave) table, the referred
// (master) table and the column pairs.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements java.io.Serializable {
    public static final int ON_DELETE_RESTRICT = 0;
    public static final int ON_DELETE_CASCADE = 1;
    public static final int ON_DELETE_SET_NULL = 2;

    private String name;
    private String slaveTableName;
    private String masterTableName;
    private int constraints = ON_DELETE_CASCADE;
    private final List foreignKeyColumns = new ArrayList();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getSlaveTableName() { return slaveTableName; }

    public void setSlaveTableName(String slaveTableName) { this.slaveTableName = slaveTableName; }

    public String getMasterTableName() { return masterTableName; }

    public void setMasterTableName(String masterTableName) { this.masterTableName = masterTableName; }

    public int getConstraints() { return constraints; }

    public void setConstraints(int constraints) { this.constraints = constraints; }

    public void addFKColumnDefinition(ForeignKeyColumnDefinition def) { foreignKeyColumns.add(def); }

    public List getForeignKeyColumns() { return foreignKeyColumns; }

    public List getFkColumns() {
        List l = new ArrayList();
        for (Object o : foreignKeyColumns) l.add(((ForeignKeyColumnDefinition) o).getLocalColumnDefinition().getColumnName());
        return l;
    }

    public List getFkRefColumns() {
        List l = new ArrayList();
        for (Object o : foreignKeyColumns) l.add(((ForeignKeyColumnDefinition) o).getReferencedColumnDefinition().getColumnName());
        return l;
    }
}
