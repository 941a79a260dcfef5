// Stand-in for the framework's update query: one table, the columns to set and a criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map getUpdateColumns();

    void addJoin(Join join);
}
