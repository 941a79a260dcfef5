// Stand-in for the framework's GROUP BY clause: grouping columns and an optional HAVING criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements java.io.Serializable {
    private final List groupByColumns;
    private final Criteria havingCriteria;

    public GroupByClause(List groupByColumns) { this(groupByColumns, null); }

    public GroupByClause(List groupByColumns, Criteria havingCriteria) {
        this.groupByColumns = new ArrayList(groupByColumns);
        this.havingCriteria = havingCriteria;
    }

    public List getGroupByColumns() { return groupByColumns; }

    public Criteria getCriteriaForHavingClause() { return havingCriteria; }
}
