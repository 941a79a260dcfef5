// Stand-in for the framework's writable data object (see DataObject): rows per table in order,
// with the added, changed and deleted rows recorded for Persistence.add / update.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private List<Object[]> operations = new ArrayList<Object[]>();
    private List<Join> joins = new ArrayList<Join>();

    public WritableDataObject() {
    }

    private List<Row> rows(String tableName) {
        List<Row> l = tables.get(tableName.toLowerCase());
        return l == null ? new ArrayList<Row>() : l;
    }

    public void addRow(Row row) throws DataAccessException {
        String key = row.getTableName().toLowerCase();
        List<Row> l = tables.get(key);
        if (l == null) tables.put(key, l = new ArrayList<Row>());
        l.add(row);
        operations.add(new Object[] {"INSERT", row});
    }

    /** Adds a row read from the database (no operation recorded). */
    void addStoredRow(Row row) {
        String key = row.getTableName().toLowerCase();
        List<Row> l = tables.get(key);
        if (l == null) tables.put(key, l = new ArrayList<Row>());
        if (!l.contains(row)) l.add(row);
    }

    /** Adds a row read from the database that is known to be new in this object. */
    void addStoredRowFast(Row row) {
        String key = row.getTableName().toLowerCase();
        List<Row> l = tables.get(key);
        if (l == null) tables.put(key, l = new ArrayList<Row>());
        l.add(row);
    }

    /** Makes sure the table shows in the object even with no rows. */
    void addTable(String tableName) {
        if (!tables.containsKey(tableName.toLowerCase())) tables.put(tableName.toLowerCase(), new ArrayList<Row>());
    }

    public void updateRow(Row row) throws DataAccessException {
        List<Row> l = rows(row.getTableName());
        int i = indexOf(l, row);
        if (i < 0) {
            // a row built by the caller with the key of a stored row: updated by that key
            addStoredRowFast(row);
            operations.add(new Object[] {"UPDATE", row});
            return;
        }
        if (l.get(i) != row) l.set(i, row);
        for (Object[] op : operations) if (op[1] == row || op[1].equals(row) && "INSERT".equals(op[0])) { op[1] = row; return; }
        operations.add(new Object[] {"UPDATE", row});
    }

    private static int indexOf(List<Row> l, Row row) {
        for (int i = 0; i < l.size(); i++) if (l.get(i) == row) return i;
        return l.indexOf(row);
    }

    public void deleteRow(Row row) throws DataAccessException {
        List<Row> l = rows(row.getTableName());
        int i = indexOf(l, row);
        if (i < 0) {
            // a row built by the caller with the key of a stored row: deleted by that key
            operations.add(new Object[] {"DELETE", row});
            return;
        }
        Row r = l.remove(i);
        for (Iterator<Object[]> it = operations.iterator(); it.hasNext(); ) {
            Object[] op = it.next();
            if (op[1] == r && "INSERT".equals(op[0])) { it.remove(); return; }
            if (op[1] == r) it.remove();
        }
        operations.add(new Object[] {"DELETE", r});
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : select(tableName, criteria)) deleteRow(r);
    }

    public void deleteRows(String tableName, Row condition) throws DataAccessException {
        for (Row r : select(tableName, condition)) deleteRow(r);
    }

    private List<Row> select(String tableName, Criteria criteria) {
        List<Row> out = new ArrayList<Row>();
        for (Row r : rows(tableName)) if (criteria == null || CriteriaMatcher.matches(criteria, r)) out.add(r);
        return out;
    }

    private List<Row> select(String tableName, Row condition) {
        List<Row> out = new ArrayList<Row>();
        for (Row r : rows(tableName)) if (condition == null || r.matches(condition)) out.add(r);
        return out;
    }

    public Iterator getRows(String tableName) { return iterator(new ArrayList<Row>(rows(tableName))); }

    public Iterator getRows(String tableName, Criteria criteria) { return iterator(select(tableName, criteria)); }

    /** A condition row of another table gives the rows of tableName that relate to it. */
    public Iterator getRows(String tableName, Row condition) {
        if (condition != null && !tableName.equalsIgnoreCase(condition.getTableName())) {
            Row start = findRow(condition);
            List<Row> out = new ArrayList<Row>();
            for (Row r : rows(tableName)) if (start != null && related(start, r)) out.add(r);
            return iterator(out);
        }
        return iterator(select(tableName, condition));
    }

    /** Over a copy of the rows; remove() deletes the row last returned from this object. */
    private Iterator iterator(List<Row> l) {
        final Iterator<Row> it = l.iterator();
        return new Iterator() {
            private Row last;

            public boolean hasNext() { return it.hasNext(); }

            public Object next() { return last = it.next(); }

            public void remove() {
                try {
                    deleteRow(last);
                } catch (DataAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public Row getRow(String tableName) { return getFirstRow0(rows(tableName)); }

    public Row getRow(String tableName, Criteria criteria) { return getFirstRow0(select(tableName, criteria)); }

    /** A condition row of another table gives the first row of tableName that relates to it. */
    public Row getRow(String tableName, Row condition) {
        if (!tableName.equalsIgnoreCase(condition.getTableName())) {
            try {
                return getDataObject(Arrays.asList(condition.getTableName(), tableName), condition).getRow(tableName);
            } catch (DataAccessException e) {
                return null;
            }
        }
        return getFirstRow0(select(tableName, condition));
    }

    private static Row getFirstRow0(List<Row> l) { return l.isEmpty() ? null : l.get(0); }

    public Row getFirstRow(String tableName) throws DataAccessException {
        Row r = getRow(tableName);
        if (r == null) throw new DataAccessException("No rows of table " + tableName + " in the data object");
        return r;
    }

    public Row getFirstRow(String tableName, Row condition) throws DataAccessException {
        Row r = getRow(tableName, condition);
        if (r == null) throw new DataAccessException("No matching row of table " + tableName + " in the data object");
        return r;
    }

    public Row getRow(String tableName, Criteria criteria, Join join) {
        for (Row b : rows(tableName)) {
            if (criteria != null && !CriteriaMatcher.matches(criteria, b)) continue;
            for (Row r : rows(join.getReferencedTableName())) {
                if (joined(join, b, r) && (criteria == null || CriteriaMatcher.matches(criteria, r))) return b;
            }
        }
        return null;
    }

    public Iterator get(String tableName, String columnName) {
        List l = new ArrayList();
        for (Row r : rows(tableName)) l.add(r.get(columnName));
        return l.iterator();
    }

    public void addJoin(Join join) { joins.add(join); }

    /**
     * Walks out from the row table by table: a listed table joins with its rows that relate to the
     * rows taken so far, once, so rows of a table already taken (siblings of the row) stay out.
     */
    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException {
        WritableDataObject sub = new WritableDataObject();
        sub.joins.addAll(joins);
        List<Row> in = new ArrayList<Row>();
        Row start = findRow(row);
        if (start == null) return sub;
        in.add(start);
        List<String> visited = new ArrayList<String>();
        visited.add(start.getTableName().toLowerCase());
        boolean grew = true;
        while (grew) {
            grew = false;
            for (Object t : tableNames) {
                if (visited.contains(((String) t).toLowerCase())) continue;
                List<Row> add = new ArrayList<Row>();
                for (Row r : rows((String) t)) {
                    for (Row i : in) {
                        if (related(i, r)) { add.add(r); break; }
                    }
                }
                if (add.isEmpty()) continue;
                in.addAll(add);
                visited.add(((String) t).toLowerCase());
                grew = true;
            }
        }
        for (Row r : in) sub.addStoredRowFast(r);
        return sub;
    }

    /** Rows relate by a join of this object, a foreign key between their tables, or else equal key columns. */
    private boolean related(Row a, Row b) {
        for (Join j : joins) {
            if (joined(j, a, b) || joined(j, b, a)) return true;
        }
        boolean fkFound = false;
        for (Row[] p : new Row[][] {{a, b}, {b, a}}) {
            TableDefinition td = p[0].getTableDefinition();
            if (td == null) continue;
            for (Object o : td.getForeignKeyList()) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
                if (!fk.getMasterTableName().equalsIgnoreCase(p[1].getTableName())) continue;
                fkFound = true;
                boolean all = true;
                for (int k = 0; k < fk.getFkColumns().size(); k++) {
                    Object v = p[0].get((String) fk.getFkColumns().get(k));
                    all &= v != null && Row.sameValue(v, p[1].get((String) fk.getFkRefColumns().get(k)));
                }
                if (all) return true;
            }
        }
        if (fkFound) return false;
        for (Row[] p : new Row[][] {{a, b}, {b, a}}) {
            TableDefinition td = p[0].getTableDefinition();
            if (td == null) continue;
            List pk = td.getPrimaryKey().getColumnList();
            if (pk.isEmpty()) continue;
            boolean all = true;
            for (Object c : pk) {
                Object v = p[0].get((String) c);
                all &= v != null && p[1].hasColumn((String) c) && Row.sameValue(v, p[1].get((String) c));
            }
            if (all) return true;
        }
        return false;
    }

    private static boolean joined(Join j, Row base, Row ref) {
        if (!j.getBaseTableName().equalsIgnoreCase(base.getTableName()) || !j.getReferencedTableName().equalsIgnoreCase(ref.getTableName())) return false;
        if (j.getNumberOfColumns() == 0) return false;
        for (int k = 0; k < j.getNumberOfColumns(); k++) {
            Object v = base.get(j.getBaseTableColumn(k));
            if (v == null || !Row.sameValue(v, ref.get(j.getReferencedTableColumn(k)))) return false;
        }
        return true;
    }

    public Row findRow(Row row) {
        for (Row r : rows(row.getTableName())) if (r == row || r.equals(row)) return r;
        return getRow(row.getTableName(), row);
    }

    /** Null when the table has no rows, as the callers expect. */
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Row condition) {
        Row r = getRow(tableName, condition);
        return r == null ? null : r.get(columnName);
    }

    /** Sets the column in every row of the table (none when it has no rows). */
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        for (Row r : new ArrayList<>(rows(tableName))) {
            r.set(columnName, value);
            updateRow(r);
        }
    }

    public boolean containsTable(String tableName) { return !rows(tableName).isEmpty(); }

    public boolean isEmpty() {
        for (List<Row> l : tables.values()) if (!l.isEmpty()) return false;
        return true;
    }

    public int size(String tableName) {
        return tables.containsKey(tableName.toLowerCase()) ? rows(tableName).size() : -1;
    }

    public List getTableNames() {
        List l = new ArrayList();
        for (List<Row> rows : tables.values()) if (!rows.isEmpty()) l.add(rows.get(0).getTableName());
        return l;
    }

    /** Adds the other object's rows (replacing equal rows) and its pending operations. */
    public void merge(DataObject other) throws DataAccessException {
        if (other == null) return;
        for (Object t : other.getTableNames()) {
            for (Iterator it = other.getRows(t.toString()); it.hasNext(); ) {
                Row r = (Row) it.next();
                List<Row> l = rows(r.getTableName());
                int i = indexOf(l, r);
                if (i >= 0) l.set(i, r); else addStoredRow(r);
            }
        }
        operations.addAll(other.getOperations());
        if (other instanceof WritableDataObject) joins.addAll(((WritableDataObject) other).joins);
    }

    public void append(DataObject other) throws DataAccessException {
        if (other == null) return;
        for (Object t : other.getTableNames()) {
            for (Iterator it = other.getRows(t.toString()); it.hasNext(); ) addRow((Row) it.next());
        }
    }

    public List getOperations() { return operations; }

    public void clearOperations() {
        operations.clear();
        for (List<Row> l : tables.values()) for (Row r : l) r.clearChanges();
    }

    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> l = new ArrayList<Row>();
            for (Row r : e.getValue()) l.add((Row) r.clone());
            d.tables.put(e.getKey(), l);
        }
        d.joins.addAll(joins);
        return d;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<DataObject>");
        for (List<Row> l : tables.values()) for (Row r : l) sb.append("\n  ").append(r);
        return sb.append("\n</DataObject>").toString();
    }
}
