// Stand-in for the framework's persistence helpers: tables ordered parents first by their foreign
// keys, and a child row added to a DataObject with its foreign key taken from the parent row there.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public final class PersistenceUtil {
    private PersistenceUtil() {
    }

    public static List sortTables(List tableNames) {
        List pending = new ArrayList(tableNames);
        List sorted = new ArrayList();
        while (!pending.isEmpty()) {
            Object pick = null;
            for (Object t : pending) {
                boolean ready = true;
                TableDefinition td = MetaDataUtil.getTableDefinitionByName((String) t);
                if (td != null) {
                    for (Object o : td.getForeignKeyList()) {
                        String m = ((ForeignKeyDefinition) o).getMasterTableName();
                        if (!m.equalsIgnoreCase((String) t) && containsIgnoreCase(pending, m)) ready = false;
                    }
                }
                if (ready) { pick = t; break; }
            }
            if (pick == null) pick = pending.get(0);
            pending.remove(pick);
            sorted.add(pick);
        }
        return sorted;
    }

    private static boolean containsIgnoreCase(List l, String s) {
        for (Object o : l) if (((String) o).equalsIgnoreCase(s)) return true;
        return false;
    }

    public static void addChildRowIntoDO(DataObject dobj, Row child) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(child.getTableName());
        if (td != null) {
            for (Object o : td.getForeignKeyList()) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
                if (!dobj.containsTable(fk.getMasterTableName())) continue;
                Row parent = dobj.getFirstRow(fk.getMasterTableName());
                for (Object c : fk.getForeignKeyColumns()) {
                    ForeignKeyColumnDefinition fc = (ForeignKeyColumnDefinition) c;
                    child.set(fc.getLocalColumnDefinition().getColumnName(), parent.get(fc.getReferencedColumnDefinition().getColumnName()));
                }
            }
        }
        dobj.addRow(child);
    }
}
