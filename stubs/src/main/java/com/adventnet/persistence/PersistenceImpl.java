// Stand-in for the framework's persistence service over JDBC and PostgreSQL: select queries fill
// DataObjects; add/update store a DataObject's added, changed and deleted rows in one transaction
// (the thread's, when one is active), generated ids read back with RETURNING. Values always go as
// parameters. PersistenceImpl.getInstance() is the instance the project's lookup hands out.
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceImpl implements Persistence {
    private static final Logger LOGGER = Logger.getLogger(PersistenceImpl.class.getName());
    private static final PersistenceImpl INSTANCE = new PersistenceImpl();

    public static PersistenceImpl getInstance() { return INSTANCE; }

    private interface Work<T> {
        T run(Connection con) throws SQLException, DataAccessException;
    }

    /** Runs the work in the thread's transaction, or in one of its own. */
    private <T> T inTransaction(Work<T> work) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            boolean own = con.getAutoCommit();
            if (own) con.setAutoCommit(false);
            try {
                T t = work.run(con);
                if (own) con.commit();
                return t;
            } catch (SQLException | DataAccessException | RuntimeException e) {
                if (own) con.rollback();
                throw e;
            } finally {
                if (own) con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public DataObject constructDataObject() { return new WritableDataObject(); }

    // ------------------------------------------------------------------ reads

    public DataObject get(SelectQuery query) throws DataAccessException {
        SQLGenerator gen = new SQLGenerator(false);
        String sql;
        try {
            sql = gen.getSelectSQL(query);
        } catch (QueryConstructionException | IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        Map<String, String> aliasToTable = new HashMap<String, String>();
        for (Object o : query.getTableList()) aliasToTable.put(((Table) o).getTableAlias().toLowerCase(), ((Table) o).getTableName());
        List<Column> cols = gen.getSelectedColumns();
        WritableDataObject dobj = new WritableDataObject();
        for (Object j : query.getJoins()) dobj.addJoin((com.adventnet.ds.query.Join) j);
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            SQLGenerator.bind(ps, gen.getParameters());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                boolean plain = cols.size() == md.getColumnCount();
                String baseAlias = ((Table) query.getTableList().get(0)).getTableAlias();
                Map<String, Set<List<Object>>> seen = new HashMap<String, Set<List<Object>>>();
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<String, Row>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Column c = plain ? cols.get(i - 1) : new Column(baseAlias, md.getColumnLabel(i));
                        if (c == null || c.getTableAlias() == null) continue;
                        String table = aliasToTable.get(c.getTableAlias().toLowerCase());
                        if (table == null) continue;
                        Row r = rows.get(c.getTableAlias().toLowerCase());
                        if (r == null) rows.put(c.getTableAlias().toLowerCase(), r = Row.forStoredValues(table));
                        r.setStored(c.getColumnName(), read(rs, i));
                    }
                    for (Row r : rows.values()) {
                        List<Object> key = new ArrayList<Object>();
                        boolean allNull = true;
                        List keyCols = new ArrayList();
                        for (Object pc : r.getPKColumns()) if (r.hasColumn(pc.toString())) keyCols.add(pc);
                        if (keyCols.isEmpty()) keyCols = r.getColumns();
                        for (Object pc : keyCols) {
                            Object v = r.get(pc.toString());
                            if (v instanceof InputStream) continue;
                            key.add(v);
                            allNull &= v == null;
                        }
                        if (allNull) continue;
                        Set<List<Object>> s = seen.get(r.getTableName().toLowerCase());
                        if (s == null) seen.put(r.getTableName().toLowerCase(), s = new HashSet<List<Object>>());
                        if (!s.add(key)) continue;
                        r.clearChanges();
                        dobj.addStoredRowFast(r);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
        return dobj;
    }

    static Object read(ResultSet rs, int i) throws SQLException {
        Object v = rs.getObject(i);
        if (v instanceof java.sql.Date) v = new java.sql.Timestamp(((java.sql.Date) v).getTime());
        if (v instanceof Short) v = ((Short) v).intValue();
        return v;
    }

    private static SelectQuery allColumns(String tableName) {
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        return sq;
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery sq = allColumns(tableName);
        sq.setCriteria(criteria);
        return get(sq);
    }

    public DataObject get(String tableName, Row condition) throws DataAccessException {
        return get(tableName, condition == null ? null : criteriaOf(tableName, condition, false));
    }

    /** Equality criteria over the set (non-null) columns of the row. */
    static Criteria criteriaOf(String alias, Row row, boolean stored) {
        Criteria c = null;
        for (Object col : row.getColumns()) {
            Object v = stored ? row.getStoredValue(col.toString()) : row.get(col.toString());
            if (v == null || v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) continue;
            if (v instanceof InputStream || v instanceof byte[]) continue;
            Criteria one = new Criteria(new Column(alias, col.toString()), v, QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        return get(tableNames, new ArrayList(), criteria);
    }

    public DataObject get(List tableNames, Row condition) throws DataAccessException {
        List l = new ArrayList(tableNames);
        if (!l.contains(condition.getTableName())) l.add(0, condition.getTableName());
        return get(l, criteriaOf(condition.getTableName(), condition, false));
    }

    public DataObject get(String tableName, List optionalTableNames, Criteria criteria) throws DataAccessException {
        List l = new ArrayList();
        l.add(tableName);
        return get(l, optionalTableNames, criteria);
    }

    public DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException {
        List all = new ArrayList(tableNames);
        for (Object o : optionalTableNames) if (!all.contains(o)) all.add(o);
        SelectQuery sq = allColumns((String) all.get(0));
        for (Object j : QueryConstructor.getJoins(all, optionalTableNames)) sq.addJoin((com.adventnet.ds.query.Join) j);
        for (int i = 1; i < all.size(); i++) sq.addSelectColumn(new Column((String) all.get(i), "*"));
        sq.setCriteria(criteria);
        return get(sq);
    }

    public DataObject getForPersonality(String personalityName, Row condition) throws DataAccessException {
        List tables = PersonalityConfigurationUtil.getConstituentTables(personalityName);
        String dominant = PersonalityConfigurationUtil.getDominantTableForPersonality(personalityName);
        List ordered = new ArrayList();
        ordered.add(dominant);
        for (Object t : tables) if (!((String) t).equalsIgnoreCase(dominant)) ordered.add(t);
        Criteria c = criteriaOf(condition.getTableName(), condition, false);
        if (!condition.getTableName().equalsIgnoreCase(dominant)) c = keyCriteria(dominant, condition);
        return get(ordered.subList(0, 1), ordered.subList(1, ordered.size()), c);
    }

    /** Equality on the dominant table's key columns, valued from the row. */
    private static Criteria keyCriteria(String table, Row row) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        Criteria c = null;
        List keys = td == null ? row.getPKColumns() : td.getPrimaryKey().getColumnList();
        for (Object k : keys) {
            Object v = row.get((String) k);
            if (v == null) continue;
            Criteria one = new Criteria(new Column(table, (String) k), v, QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    public boolean isInstanceOf(Row row, String personalityName) throws DataAccessException {
        String dominant = PersonalityConfigurationUtil.getDominantTableForPersonality(personalityName);
        if (MetaDataUtil.getTableDefinitionByName(dominant) == null) return false;
        Criteria c = keyCriteria(dominant, row);
        return c != null && !get(dominant, c).isEmpty();
    }

    public List getPersonalities(Row row) throws DataAccessException {
        List out = new ArrayList();
        for (Iterator it = get("PersonalityConfiguration", (Criteria) null).getRows("PersonalityConfiguration"); it.hasNext(); ) {
            String name = (String) ((Row) it.next()).get("PERSONALITYNAME");
            if (isInstanceOf(row, name)) out.add(name);
        }
        return out;
    }

    // ------------------------------------------------------------------ writes

    public DataObject add(DataObject dataObject) throws DataAccessException { return store(dataObject); }

    public DataObject update(DataObject dataObject) throws DataAccessException { return store(dataObject); }

    private DataObject store(final DataObject dobj) throws DataAccessException {
        final List<Object[]> ops = orderInserts(new ArrayList<Object[]>(dobj.getOperations()));
        inTransaction(new Work<Object>() {
            public Object run(Connection con) throws SQLException, DataAccessException {
                for (Object[] op : ops) {
                    Row r = (Row) op[1];
                    if ("INSERT".equals(op[0])) insert(con, r);
                    else if ("UPDATE".equals(op[0])) updateRow(con, r);
                    else deleteRow(con, r);
                }
                return null;
            }
        });
        resolveHolders(dobj);
        for (Object[] op : ops) CacheManager.getCacheRepository().tableChanged(((Row) op[1]).getTableName());
        dobj.clearOperations();
        return dobj;
    }

    /** Parent rows before the rows that refer to them (by foreign key or generated-id holder). */
    private static List<Object[]> orderInserts(List<Object[]> ops) {
        List<Object[]> out = new ArrayList<Object[]>();
        List<Object[]> pending = new ArrayList<Object[]>();
        for (Object[] op : ops) if ("INSERT".equals(op[0])) pending.add(op);
        Set<UniqueValueHolder> done = java.util.Collections.newSetFromMap(new IdentityHashMap<UniqueValueHolder, Boolean>());
        List<Object[]> inserts = new ArrayList<Object[]>();
        while (!pending.isEmpty()) {
            Object[] pick = null;
            for (Object[] op : pending) {
                if (ready((Row) op[1], done, pending)) { pick = op; break; }
            }
            if (pick == null) pick = pending.get(0);
            pending.remove(pick);
            inserts.add(pick);
            for (Object c : ((Row) pick[1]).getColumns()) {
                Object v = ((Row) pick[1]).get(c.toString());
                if (v instanceof UniqueValueHolder) done.add((UniqueValueHolder) v);
            }
        }
        Iterator<Object[]> ins = inserts.iterator();
        for (Object[] op : ops) out.add("INSERT".equals(op[0]) ? ins.next() : op);
        return out;
    }

    private static boolean ready(Row r, Set<UniqueValueHolder> done, List<Object[]> pending) {
        for (Object c : r.getColumns()) {
            Object v = r.get(c.toString());
            if (v instanceof UniqueValueHolder && v != null && !done.contains(v) && ((UniqueValueHolder) v).getValue() == null
                && !((UniqueValueHolder) v).getTableName().equalsIgnoreCase(r.getTableName())) return false;
        }
        TableDefinition td = r.getTableDefinition();
        if (td == null) return true;
        for (Object o : td.getForeignKeyList()) {
            String master = ((ForeignKeyDefinition) o).getMasterTableName();
            if (master.equalsIgnoreCase(r.getTableName())) continue;
            for (Object[] op : pending) if (((Row) op[1]).getTableName().equalsIgnoreCase(master)) return false;
        }
        return true;
    }

    private void insert(Connection con, Row r) throws SQLException {
        StringBuilder cols = new StringBuilder();
        StringBuilder vals = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        TableDefinition td = r.getTableDefinition();
        for (Object c : r.getColumns()) {
            String col = c.toString();
            Object v = r.get(col);
            if (v instanceof UniqueValueHolder) {
                UniqueValueHolder h = (UniqueValueHolder) v;
                if (h.getValue() == null && h.getTableName().equalsIgnoreCase(r.getTableName()) && h.getColumnName().equalsIgnoreCase(col)) continue;
                v = h.getValue();
            }
            if (v == null) continue;
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(col);
            cols.append(cols.length() > 0 ? ", " : "").append(SQLGenerator.quote(col));
            vals.append(vals.length() > 0 ? ", " : "").append('?');
            params.add(value(cd, v));
        }
        String sql = "INSERT INTO " + SQLGenerator.quote(r.getTableName())
            + (cols.length() == 0 ? " DEFAULT VALUES" : " (" + cols + ") VALUES (" + vals + ")") + " RETURNING *";
        LOGGER.log(Level.FINEST, "{0} {1}", new Object[] {sql, params});
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            SQLGenerator.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String col = md.getColumnLabel(i);
                    Object old = r.get(col);
                    Object v = read(rs, i);
                    if (old instanceof UniqueValueHolder && ((UniqueValueHolder) old).getValue() == null) ((UniqueValueHolder) old).setValue(v);
                    r.setStored(col, v);
                }
            }
        }
        r.clearChanges();
    }

    /** A value for a parameter: streams read to bytes, converted to the column's type. */
    private static Object value(ColumnDefinition cd, Object v) throws SQLException {
        if (v instanceof UniqueValueHolder) v = ((UniqueValueHolder) v).getValue();
        if (v instanceof InputStream) {
            try {
                v = ((InputStream) v).readAllBytes();
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        if (v instanceof byte[] && cd != null && "CHAR".equals(cd.getDataType())) v = new String((byte[]) v);
        return cd == null ? v : cd.convert(v);
    }

    private void updateRow(Connection con, Row r) throws SQLException, DataAccessException {
        List changed = r.getChangedColumns();
        if (changed.isEmpty()) return;
        TableDefinition td = r.getTableDefinition();
        StringBuilder sb = new StringBuilder("UPDATE ").append(SQLGenerator.quote(r.getTableName())).append(" SET ");
        List<Object> params = new ArrayList<Object>();
        for (int i = 0; i < changed.size(); i++) {
            String col = changed.get(i).toString();
            sb.append(i > 0 ? ", " : "").append(SQLGenerator.quote(col)).append(" = ?");
            params.add(value(td == null ? null : td.getColumnDefinitionByName(col), r.get(col)));
        }
        int n = runWhere(con, sb, params, r);
        if (n == 0) LOGGER.log(Level.FINE, "No stored row to update for {0}", r);
        r.clearChanges();
    }

    private void deleteRow(Connection con, Row r) throws SQLException, DataAccessException {
        runWhere(con, new StringBuilder("DELETE FROM ").append(SQLGenerator.quote(r.getTableName())), new ArrayList<Object>(), r);
    }

    /** Adds "WHERE" on the row's stored primary key (or all stored values) and runs the statement. */
    private int runWhere(Connection con, StringBuilder sb, List<Object> params, Row r) throws SQLException, DataAccessException {
        TableDefinition td = r.getTableDefinition();
        List keys = td != null && !td.getPrimaryKey().getColumnList().isEmpty() ? td.getPrimaryKey().getColumnList() : r.getColumns();
        String and = " WHERE ";
        for (Object k : keys) {
            Object v = r.getStoredValue(k.toString());
            if (v instanceof UniqueValueHolder) v = ((UniqueValueHolder) v).getValue();
            if (v instanceof InputStream || v instanceof byte[]) continue;
            sb.append(and).append(SQLGenerator.quote(k.toString()));
            and = " AND ";
            if (v == null) {
                sb.append(" IS NULL");
            } else {
                sb.append(" = ?");
                params.add(value(td == null ? null : td.getColumnDefinitionByName(k.toString()), v));
            }
        }
        if (and.equals(" WHERE ")) throw new DataAccessException("No key to find the row " + r);
        LOGGER.log(Level.FINEST, "{0} {1}", new Object[] {sb, params});
        try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
            SQLGenerator.bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /** Puts the generated values in place of the holders that other rows were given. */
    private static void resolveHolders(DataObject dobj) throws DataAccessException {
        for (Object t : dobj.getTableNames()) {
            for (Iterator it = dobj.getRows(t.toString()); it.hasNext(); ) {
                Row r = (Row) it.next();
                for (Object c : r.getColumns()) {
                    Object v = r.get(c.toString());
                    if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) r.setStored(c.toString(), ((UniqueValueHolder) v).getValue());
                }
            }
        }
    }

    public int update(final UpdateQuery query) throws DataAccessException {
        final SQLGenerator gen = new SQLGenerator(false);
        final String sql;
        try {
            sql = gen.getUpdateSQL(query);
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        int n = execute(sql, gen.getParameters());
        CacheManager.getCacheRepository().tableChanged(query.getTableName());
        return n;
    }

    private int execute(final String sql, final List params) throws DataAccessException {
        LOGGER.log(Level.FINEST, "{0} {1}", new Object[] {sql, params});
        return inTransaction(new Work<Integer>() {
            public Integer run(Connection con) throws SQLException {
                return RelationalAPI.getInstance().executeUpdate(sql, params, con);
            }
        });
    }

    public int delete(Criteria criteria) throws DataAccessException {
        Criteria c = criteria;
        while (c.getColumn() == null) c = c.getLeftCriteria();
        return delete(c.getColumn().getTableAlias(), criteria);
    }

    public int delete(Row row) throws DataAccessException {
        return delete(row.getTableName(), row);
    }

    public int delete(String tableName, Criteria criteria) throws DataAccessException {
        SQLGenerator gen = new SQLGenerator(false);
        String sql;
        try {
            sql = gen.getDeleteSQL(tableName, criteria);
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        int n = execute(sql, gen.getParameters());
        CacheManager.getCacheRepository().tableChanged(tableName);
        return n;
    }

    public int delete(String tableName, Row condition) throws DataAccessException {
        Criteria c = criteriaOf(tableName, condition, condition.isStored());
        if (c == null) throw new DataAccessException("The row names no value to delete by: " + condition);
        return delete(tableName, c);
    }

    /** Stores the added rows so that their generated values are filled in. */
    public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        return add(dataObject);
    }

    /** CREATE TABLE from the definition (with its primary and foreign keys). */
    public void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(SQLGenerator.quote(td.getTableName())).append(" (");
        boolean first = true;
        for (Object o : td.getColumnList()) {
            ColumnDefinition cd = (ColumnDefinition) o;
            sb.append(first ? "" : ", ").append(SQLGenerator.quote(cd.getColumnName())).append(' ').append(sqlType(cd));
            if (!cd.isNullable()) sb.append(" NOT NULL");
            first = false;
        }
        List pk = td.getPrimaryKey() == null ? new ArrayList() : td.getPrimaryKey().getColumnList();
        if (!pk.isEmpty()) {
            sb.append(", PRIMARY KEY (");
            for (int i = 0; i < pk.size(); i++) sb.append(i > 0 ? ", " : "").append(SQLGenerator.quote(pk.get(i).toString()));
            sb.append(')');
        }
        for (Object o : td.getForeignKeyList()) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
            StringBuilder local = new StringBuilder();
            StringBuilder ref = new StringBuilder();
            for (Object f : fk.getForeignKeyColumns()) {
                ForeignKeyColumnDefinition fc = (ForeignKeyColumnDefinition) f;
                local.append(local.length() > 0 ? ", " : "").append(SQLGenerator.quote(fc.getLocalColumnDefinition().getColumnName()));
                ref.append(ref.length() > 0 ? ", " : "").append(SQLGenerator.quote(fc.getReferencedColumnDefinition().getColumnName()));
            }
            sb.append(", FOREIGN KEY (").append(local).append(") REFERENCES ").append(SQLGenerator.quote(fk.getMasterTableName()))
              .append(" (").append(ref).append(')');
            if (fk.getConstraints() == ForeignKeyDefinition.ON_DELETE_CASCADE) sb.append(" ON DELETE CASCADE");
            if (fk.getConstraints() == ForeignKeyDefinition.ON_DELETE_SET_NULL) sb.append(" ON DELETE SET NULL");
        }
        sb.append(')');
        execute(sb.toString(), new ArrayList());
        MetaDataUtil.clearCache();
    }

    private static String sqlType(ColumnDefinition cd) {
        switch (cd.getDataType()) {
            case "BIGINT": return "BIGINT";
            case "INTEGER": case "TINYINT": case "SMALLINT": return "INTEGER";
            case "BOOLEAN": return "BOOLEAN";
            case "TIMESTAMP": case "DATE": case "DATETIME": return "TIMESTAMP";
            case "DOUBLE": case "FLOAT": return "DOUBLE PRECISION";
            case "DECIMAL": return "NUMERIC";
            case "BLOB": case "SBLOB": return "BYTEA";
            default: return "TEXT";
        }
    }
}
