// Stand-in for the framework's join builder: joins between tables found from the foreign keys of
// the schema (each table after the first joins one that comes before it).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueryConstructor {
    private QueryConstructor() {
    }

    public static List getJoins(List tableNames) throws DataAccessException {
        return getJoins(tableNames, Collections.emptyList());
    }

    /** Joins for the tables; those in optionalTables are joined with LEFT JOIN. */
    public static List getJoins(List tableNames, List optionalTables) throws DataAccessException {
        List joins = new ArrayList();
        for (int i = 1; i < tableNames.size(); i++) {
            String t = (String) tableNames.get(i);
            int type = optionalTables.contains(t) ? Join.LEFT_JOIN : Join.INNER_JOIN;
            Join j = null;
            for (int k = 0; k < i && j == null; k++) j = join((String) tableNames.get(k), t, type);
            if (j == null) throw new DataAccessException("No foreign key joins " + t + " to " + tableNames.subList(0, i));
            joins.add(j);
        }
        return joins;
    }

    /** A join from the table in the query to the new one, by a foreign key of either. */
    private static Join join(String inQuery, String added, int type) {
        ForeignKeyDefinition fk = fk(added, inQuery);
        if (fk != null) return new Join(inQuery, added, toArray(fk.getFkRefColumns()), toArray(fk.getFkColumns()), type);
        fk = fk(inQuery, added);
        if (fk != null) return new Join(inQuery, added, toArray(fk.getFkColumns()), toArray(fk.getFkRefColumns()), type);
        String[] cols = sharedKey(inQuery, added);
        if (cols == null) cols = sharedKey(added, inQuery);
        return cols == null ? null : new Join(inQuery, added, cols, cols, type);
    }

    /** The primary key columns of the first table when the second has columns of the same names. */
    private static String[] sharedKey(String keyTable, String other) {
        TableDefinition kt = MetaDataUtil.getTableDefinitionByName(keyTable);
        TableDefinition ot = MetaDataUtil.getTableDefinitionByName(other);
        if (kt == null || ot == null) return null;
        List pk = kt.getPrimaryKey().getColumnList();
        if (pk.isEmpty()) return null;
        for (Object c : pk) if (ot.getColumnDefinitionByName((String) c) == null) return null;
        return toArray(pk);
    }

    private static ForeignKeyDefinition fk(String slave, String master) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(slave);
        if (td == null) return null;
        for (Object o : td.getForeignKeyList()) {
            if (((ForeignKeyDefinition) o).getMasterTableName().equalsIgnoreCase(master)) return (ForeignKeyDefinition) o;
        }
        return null;
    }

    private static String[] toArray(List l) { return (String[]) l.toArray(new String[0]); }
}
