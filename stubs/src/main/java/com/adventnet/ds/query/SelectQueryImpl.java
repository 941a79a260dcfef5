// Stand-in for the framework's select query implementation (see SelectQuery).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private List tables = new ArrayList();
    private List joins = new ArrayList();
    private List selectColumns = new ArrayList();
    private List sortColumns = new ArrayList();
    private Criteria criteria;
    private GroupByClause groupBy;
    private Range range;
    private boolean distinct;
    private boolean lock;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    public void addSelectColumn(Column column) {
        if (!selectColumns.contains(column) || column.getColumnAlias() != null && !hasAlias(column.getColumnAlias())) {
            selectColumns.add(column);
        }
    }

    private boolean hasAlias(String alias) {
        for (Object o : selectColumns) if (alias.equals(((Column) o).getColumnAlias())) return true;
        return false;
    }

    public void addSelectColumns(List columns) {
        for (Object c : columns) addSelectColumn((Column) c);
    }

    public List getSelectColumns() { return selectColumns; }

    public void removeSelectColumn(Column column) { selectColumns.remove(column); }

    public void addJoin(Join join) {
        if (joins.contains(join)) return;
        joins.add(join);
        if (!tables.contains(join.getBaseTable())) tables.add(join.getBaseTable());
        if (!tables.contains(join.getReferencedTable())) tables.add(join.getReferencedTable());
    }

    public List getJoins() { return joins; }

    public List getTableList() { return tables; }

    public Criteria getCriteria() { return criteria; }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }

    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }

    public void addSortColumns(List list) { sortColumns.addAll(list); }

    public List getSortColumns() { return sortColumns; }

    public void removeSortColumn(SortColumn sortColumn) { sortColumns.remove(sortColumn); }

    public void setGroupByClause(GroupByClause groupBy) { this.groupBy = groupBy; }

    public GroupByClause getGroupByClause() { return groupBy; }

    public void addGroupByColumn(Column column) {
        List cols = groupBy == null ? new ArrayList() : new ArrayList(groupBy.getGroupByColumns());
        cols.add(column);
        groupBy = new GroupByClause(cols, groupBy == null ? null : groupBy.getCriteriaForHavingClause());
    }

    public void setRange(Range range) { this.range = range; }

    public Range getRange() { return range; }

    public void setDistinct(boolean distinct) { this.distinct = distinct; }

    public boolean isDistinct() { return distinct; }

    public void setLock(boolean lock) { this.lock = lock; }

    public boolean isLocked() { return lock; }

    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.tables = new ArrayList(tables);
            q.joins = new ArrayList(joins);
            q.selectColumns = new ArrayList(selectColumns);
            q.sortColumns = new ArrayList(sortColumns);
            if (criteria != null) q.criteria = (Criteria) criteria.clone();
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return "SELECT " + selectColumns + " FROM " + tables + " JOINS " + joins + " WHERE " + criteria
            + " ORDER BY " + sortColumns + (range == null ? "" : " RANGE " + range.getStartIndex() + "," + range.getNumberOfObjects());
    }
}
