// Stand-in for the framework's data set: a live JDBC result of a select, read row by row with
// next() and values by position (1-based) or by column alias / name (case-insensitive).
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final ResultSet rs;
    private final Statement stmt;
    private final List<String> labels;

    public DataSet(ResultSet rs, Statement stmt, List<String> labels) {
        this.rs = rs;
        this.stmt = stmt;
        this.labels = labels;
    }

    public boolean next() throws SQLException { return rs.next(); }

    public int getColumnCount() throws SQLException { return rs.getMetaData().getColumnCount(); }

    public String getColumnName(int index) throws SQLException {
        if (labels != null && index <= labels.size() && labels.size() == getColumnCount()) return labels.get(index - 1);
        return rs.getMetaData().getColumnLabel(index).toUpperCase();
    }

    public int findColumn(String name) throws SQLException {
        if (labels != null && labels.size() == getColumnCount()) {
            for (int i = 0; i < labels.size(); i++) if (labels.get(i).equalsIgnoreCase(name)) return i + 1;
            for (int i = 0; i < labels.size(); i++) {
                String l = labels.get(i);
                if (l.indexOf('.') > 0 && l.substring(l.lastIndexOf('.') + 1).equalsIgnoreCase(name)) return i + 1;
            }
        }
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) if (md.getColumnLabel(i).equalsIgnoreCase(name)) return i;
        throw new SQLException("No column " + name + " in the data set");
    }

    public Object getValue(int index) throws SQLException {
        Object v = rs.getObject(index);
        if (v instanceof java.sql.Date) v = new java.sql.Timestamp(((java.sql.Date) v).getTime());
        if (v instanceof Short) v = ((Short) v).intValue();
        if (v instanceof byte[]) v = new java.io.ByteArrayInputStream((byte[]) v);
        return v;
    }

    public Object getValue(String name) throws SQLException { return getValue(findColumn(name)); }

    public String getAsString(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public String getAsString(String name) throws SQLException { return getAsString(findColumn(name)); }

    public Long getAsLong(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public Long getAsLong(String name) throws SQLException { return getAsLong(findColumn(name)); }

    public Integer getAsInteger(String name) throws SQLException {
        Long l = getAsLong(name);
        return l == null ? null : l.intValue();
    }

    public Boolean getAsBoolean(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString().trim());
    }

    public Boolean getAsBoolean(String name) throws SQLException { return getAsBoolean(findColumn(name)); }

    public int getInt(int index) throws SQLException { return rs.getInt(index); }

    public int getInt(String name) throws SQLException { return rs.getInt(findColumn(name)); }

    public long getLong(int index) throws SQLException { return rs.getLong(index); }

    public long getLong(String name) throws SQLException { return rs.getLong(findColumn(name)); }

    public String getString(int index) throws SQLException { return rs.getString(index); }

    public String getString(String name) throws SQLException { return rs.getString(findColumn(name)); }

    public void close() throws SQLException {
        try {
            rs.close();
        } finally {
            if (stmt != null) stmt.close();
        }
    }
}
