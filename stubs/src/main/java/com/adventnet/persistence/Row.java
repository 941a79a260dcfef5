// Stand-in for the framework's row: the values of one row of a table by column name (names are
// case-insensitive, as in PostgreSQL). A new row of a table with a generated id holds a
// UniqueValueHolder in that column until Persistence.add stores it and fills the real id.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row implements Cloneable, java.io.Serializable {
    private final String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    private LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
    private Set<String> changed = new HashSet<String>();
    private Map<String, Object> stored;
    private transient TableDefinition tableDef;

    public Row(String tableName) {
        this(tableName, true);
    }

    private Row(String tableName, boolean fresh) {
        this.tableName = tableName;
        tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        if (tableDef != null && fresh) {
            for (Object o : tableDef.getColumnList()) {
                ColumnDefinition cd = (ColumnDefinition) o;
                String key = cd.getColumnName().toUpperCase();
                names.put(key, cd.getColumnName().toUpperCase());
                values.put(key, cd.isGenerated() ? new UniqueValueHolder(tableName, cd.getColumnName()) : null);
            }
        }
    }

    public String getTableName() { return tableName; }

    public void set(String columnName, Object value) {
        String key = columnName.toUpperCase();
        if (!names.containsKey(key)) names.put(key, columnName);
        ColumnDefinition cd = tableDef == null ? null : tableDef.getColumnDefinitionByName(columnName);
        values.put(key, cd == null ? value : cd.convert(value));
        changed.add(key);
    }

    public void set(int columnIndex, Object value) { set(getColumns().get(columnIndex - 1).toString(), value); }

    /** A BLOB column's value comes as a new stream over its bytes on every call. */
    public Object get(String columnName) {
        Object v = values.get(columnName.toUpperCase());
        if (v == null && columnName.indexOf('.') > 0) v = values.get(columnName.substring(columnName.indexOf('.') + 1).toUpperCase());
        if (v instanceof byte[]) return new java.io.ByteArrayInputStream((byte[]) v);
        return v;
    }

    public void setAll(Map map) {
        for (Object o : map.entrySet()) set(String.valueOf(((Map.Entry) o).getKey()), ((Map.Entry) o).getValue());
    }

    /** The SQL type names of the table's columns, in table order. */
    public List<String> getColumnTypes() {
        List<String> l = new ArrayList<String>();
        if (tableDef != null) for (Object o : tableDef.getColumnList()) l.add(((ColumnDefinition) o).getDataType());
        return l;
    }

    public Object get(int columnIndex) { return get(getColumns().get(columnIndex - 1).toString()); }

    /** The column names of the row, in table order. */
    public List getColumns() { return new ArrayList(names.values()); }

    /** The primary key column names of the table, or all columns when the table has none. */
    public List getPKColumns() {
        List pk = tableDef == null ? null : tableDef.getPrimaryKey().getColumnList();
        return pk == null || pk.isEmpty() ? getColumns() : pk;
    }

    /** Columns set since the row was read or stored. */
    public List getChangedColumns() {
        List l = new ArrayList();
        for (String k : changed) l.add(names.get(k));
        return l;
    }

    public boolean hasColumn(String columnName) { return names.containsKey(columnName.toUpperCase()); }

    /** An empty row for values read from the database. */
    static Row forStoredValues(String tableName) { return new Row(tableName, false); }

    /** Marks the row as stored: no column counts as changed, and the values are its stored ones. */
    public void clearChanges() {
        changed.clear();
        stored = new LinkedHashMap<String, Object>(values);
    }

    /** Whether the row was read from or written to the database. */
    public boolean isStored() { return stored != null; }

    /** The value as last read or stored (the current value for a new row). */
    public Object getStoredValue(String columnName) {
        return stored == null ? get(columnName) : stored.get(columnName.toUpperCase());
    }

    TableDefinition getTableDefinition() { return tableDef; }

    /** Puts a value read from the database, without marking it changed. */
    void setStored(String columnName, Object value) {
        String key = columnName.toUpperCase();
        if (!names.containsKey(key)) names.put(key, columnName.toUpperCase());
        values.put(key, value);
    }

    /** Whether every column that the given row has set (non-null) holds an equal value here. */
    public boolean matches(Row other) {
        if (!other.tableName.equalsIgnoreCase(tableName)) return false;
        for (Map.Entry<String, Object> e : other.values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null && values.get(e.getKey()) != v) continue;
            if (v == null) continue;
            if (!sameValue(values.get(e.getKey()), v)) return false;
        }
        return true;
    }

    static boolean sameValue(Object a, Object b) {
        if (a == b) return true;
        if (a instanceof UniqueValueHolder && ((UniqueValueHolder) a).getValue() != null) a = ((UniqueValueHolder) a).getValue();
        if (b instanceof UniqueValueHolder && ((UniqueValueHolder) b).getValue() != null) b = ((UniqueValueHolder) b).getValue();
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a.equals(b)) return true;
        return !(a instanceof UniqueValueHolder) && !(b instanceof UniqueValueHolder) && a.toString().equals(b.toString());
    }

    /** Rows of the same table with equal primary key values are equal. */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Row)) return false;
        Row r = (Row) o;
        if (!r.tableName.equalsIgnoreCase(tableName) || tableDef == null || tableDef.getPrimaryKey().getColumnList().isEmpty()) return false;
        for (Object c : getPKColumns()) {
            Object a = get(c.toString());
            if (a == null || !sameValue(a, r.get(c.toString()))) return false;
        }
        return true;
    }

    public int hashCode() { return tableName.toLowerCase().hashCode(); }

    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = new LinkedHashMap<String, Object>(values);
            r.names = new LinkedHashMap<String, String>(names);
            r.changed = new HashSet<String>(changed);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(tableName);
        for (Map.Entry<String, Object> e : values.entrySet()) sb.append(' ').append(names.get(e.getKey())).append('=').append(e.getValue());
        return sb.append('>').toString();
    }
}
