// Stand-in for the framework's select query: tables, joins, selected columns, criteria, sort,
// range and group by; run by Persistence.get / RelationalAPI.executeQuery.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    List getSelectColumns();

    void removeSelectColumn(Column column);

    void addJoin(Join join);

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List sortColumns);

    List getSortColumns();

    void removeSortColumn(SortColumn sortColumn);

    void setGroupByClause(GroupByClause groupBy);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    void setRange(Range range);

    Range getRange();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    void setLock(boolean lock);

    boolean isLocked();

    Object clone();
}
