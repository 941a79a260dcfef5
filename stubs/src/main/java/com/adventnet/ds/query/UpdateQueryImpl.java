// Stand-in for the framework's update query implementation (see UpdateQuery); run by
// Persistence.update(UpdateQuery) as an UPDATE with the values as parameters.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map updateColumns = new LinkedHashMap();
    private final List joins = new ArrayList();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() { return tableName; }

    public void setUpdateColumn(String columnName, Object value) { updateColumns.put(columnName, value); }

    public Map getUpdateColumns() { return updateColumns; }

    public void addJoin(Join join) { joins.add(join); }

    public List getJoins() { return joins; }

    public List getTableList() {
        List l = new ArrayList();
        l.add(new Table(tableName));
        for (Object j : joins) l.add(((Join) j).getReferencedTable());
        return l;
    }

    public Criteria getCriteria() { return criteria; }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }

    public Object clone() {
        UpdateQueryImpl q = new UpdateQueryImpl(tableName);
        q.updateColumns.putAll(updateColumns);
        q.joins.addAll(joins);
        q.criteria = criteria;
        return q;
    }

    public String toString() { return "UPDATE " + tableName + " SET " + updateColumns + " WHERE " + criteria; }
}
