// Stand-in for the framework's join of a select: base table, referenced table, the column pairs
// (or a criteria) that join them and the join type; RelationalAPI turns it into SQL.
package com.adventnet.ds.query;

public class Join implements Cloneable, java.io.Serializable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private String[] baseColumns;
    private String[] referencedColumns;
    private Criteria criteria;
    private final int joinType;

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    public Table getBaseTable() { return baseTable; }

    public Table getReferencedTable() { return referencedTable; }

    public String getBaseTableName() { return baseTable.getTableName(); }

    public String getBaseTableAlias() { return baseTable.getTableAlias(); }

    public String getReferencedTableName() { return referencedTable.getTableName(); }

    public String getReferencedTableAlias() { return referencedTable.getTableAlias(); }

    public int getNumberOfColumns() { return baseColumns == null ? 0 : baseColumns.length; }

    public String getBaseTableColumn(int i) { return baseColumns[i]; }

    public String getReferencedTableColumn(int i) { return referencedColumns[i]; }

    public Criteria getCriteria() { return criteria; }

    public int getJoinType() { return joinType; }

    public Object clone() {
        try { return super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }

    public boolean equals(Object o) { return o instanceof Join && o.toString().equals(toString()); }

    public int hashCode() { return toString().hashCode(); }

    public String toString() {
        StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ");
        sb.append(baseTable).append(" -> ").append(referencedTable).append(" ON ");
        if (criteria != null) sb.append(criteria);
        else for (int i = 0; i < baseColumns.length; i++) sb.append(baseColumns[i]).append('=').append(referencedColumns[i]).append(' ');
        return sb.toString();
    }
}
