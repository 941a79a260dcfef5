// Stand-in for the framework's SQL generator for PostgreSQL: select, update and delete queries and
// criteria become SQL. Values go into a parameter list ("?") or, for callers that want SQL text
// (getSelectSQL, formWhereClause), into escaped literals. Identifiers are written quoted in lower
// case, matching the unquoted names of the schema.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.UniqueValueHolder;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SQLGenerator {
    private final boolean inline;
    private final List<Object> params = new ArrayList<Object>();
    private final Map<String, String> aliases = new HashMap<String, String>();
    private final List<String> labels = new ArrayList<String>();
    private final List<Column> selected = new ArrayList<Column>();

    public SQLGenerator() {
        this(true);
    }

    /** inline: values as escaped literals; else as "?" with getParameters(). */
    public SQLGenerator(boolean inline) {
        this.inline = inline;
    }

    public List<Object> getParameters() { return params; }

    /** Labels of the selected columns, in order (alias, else column name). */
    public List<String> getColumnLabels() { return labels; }

    /** The selected plain columns in order, "*" expanded (null for expressions). */
    public List<Column> getSelectedColumns() { return selected; }

    public static String quote(String identifier) {
        return "\"" + identifier.toLowerCase().replace("\"", "\"\"") + "\"";
    }

    public String getSelectSQL(SelectQuery q) throws QueryConstructionException {
        List tables = q.getTableList();
        for (Object o : tables) {
            Table t = (Table) o;
            aliases.put(t.getTableAlias().toLowerCase(), t.getTableName());
        }
        StringBuilder sb = new StringBuilder("SELECT ");
        if (q.isDistinct()) sb.append("DISTINCT ");
        List cols = q.getSelectColumns();
        if (cols.isEmpty()) cols = java.util.Collections.singletonList(new Column(((Table) tables.get(0)).getTableAlias(), "*"));
        boolean first = true;
        for (Object o : cols) {
            Column c = (Column) o;
            if ("*".equals(c.getColumnName()) && c.getFunction() == null) {
                TableDefinition td = c.getTableAlias() == null ? null : MetaDataUtil.getTableDefinitionByName(tableOf(c.getTableAlias()));
                if (td == null) {
                    sb.append(first ? "" : ", ").append(c.getTableAlias() == null ? "*" : quote(c.getTableAlias()) + ".*");
                    first = false;
                    continue;
                }
                for (Object n : td.getColumnNames()) {
                    sb.append(first ? "" : ", ").append(quote(c.getTableAlias())).append('.').append(quote((String) n));
                    first = false;
                    labels.add((String) n);
                    selected.add(new Column(c.getTableAlias(), (String) n));
                }
                continue;
            }
            sb.append(first ? "" : ", ").append(column(c));
            first = false;
            String label = c.getColumnAlias();
            if (label != null) sb.append(" AS ").append(quote(label));
            labels.add(label != null ? label : c.toString());
            selected.add(c.getFunction() == null ? c : null);
        }
        sb.append(" FROM ").append(table((Table) tables.get(0)));
        Set<String> included = new HashSet<String>();
        included.add(((Table) tables.get(0)).getTableAlias().toLowerCase());
        List pending = new ArrayList(q.getJoins());
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (java.util.Iterator it = pending.iterator(); it.hasNext(); ) {
                Join j = (Join) it.next();
                boolean hasBase = included.contains(j.getBaseTableAlias().toLowerCase());
                boolean hasRef = included.contains(j.getReferencedTableAlias().toLowerCase());
                if (!hasBase && !hasRef) continue;
                it.remove();
                progress = true;
                Table add = hasBase ? j.getReferencedTable() : j.getBaseTable();
                if (hasBase && hasRef) {
                    sb.append(" INNER JOIN (SELECT 1) ").append(quote("j" + included.size())).append(" ON ").append(joinCondition(j));
                    continue;
                }
                sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ").append(table(add));
                sb.append(" ON ").append(joinCondition(j));
                included.add(add.getTableAlias().toLowerCase());
            }
            if (!progress) throw new QueryConstructionException("Joins do not connect to the query's tables: " + pending);
        }
        if (q.getCriteria() != null) sb.append(" WHERE ").append(formWhereClause(q.getCriteria()));
        GroupByClause g = q.getGroupByClause();
        if (g != null && !g.getGroupByColumns().isEmpty()) {
            sb.append(" GROUP BY ");
            first = true;
            for (Object o : g.getGroupByColumns()) {
                sb.append(first ? "" : ", ").append(column((Column) o));
                first = false;
            }
            if (g.getCriteriaForHavingClause() != null) sb.append(" HAVING ").append(formWhereClause(g.getCriteriaForHavingClause()));
        }
        if (!q.getSortColumns().isEmpty()) {
            sb.append(" ORDER BY ");
            first = true;
            for (Object o : q.getSortColumns()) {
                SortColumn s = (SortColumn) o;
                String col = sortColumn(s.getColumn(), cols);
                sb.append(first ? "" : ", ").append(s.isCaseSensitive() ? col : "LOWER(CAST(" + col + " AS TEXT))");
                sb.append(s.isAscending() ? " ASC" : " DESC");
                first = false;
            }
        }
        Range r = q.getRange();
        if (r != null) {
            if (r.getNumberOfObjects() > 0) sb.append(" LIMIT ").append(r.getNumberOfObjects());
            sb.append(" OFFSET ").append(Math.max(0, r.getStartIndex() - 1));
        }
        // a locked row stays one that other transactions' rows may refer to (their foreign key check)
        if (q.isLocked() && g == null) sb.append(" FOR NO KEY UPDATE");
        return sb.toString();
    }

    /** A sort column naming a select column's alias sorts by that alias. */
    private String sortColumn(Column c, List cols) {
        if (c.getTableAlias() == null) return quote(c.getColumnName());
        for (Object o : cols) {
            Column s = (Column) o;
            if (s.getColumnAlias() != null && s.getColumnAlias().equalsIgnoreCase(c.getColumnName()) && c.getTableAlias().equalsIgnoreCase(s.getTableAlias()) && s.getFunction() != null) {
                return quote(s.getColumnAlias());
            }
        }
        return column(c);
    }

    private String table(Table t) {
        return t.getTableName().equalsIgnoreCase(t.getTableAlias()) ? quote(t.getTableName()) : quote(t.getTableName()) + " " + quote(t.getTableAlias());
    }

    private String tableOf(String alias) {
        String t = alias == null ? null : aliases.get(alias.toLowerCase());
        return t == null ? alias : t;
    }

    private String joinCondition(Join j) {
        if (j.getCriteria() != null) return formWhereClause(j.getCriteria());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < j.getNumberOfColumns(); i++) {
            if (i > 0) sb.append(" AND ");
            sb.append(quote(j.getBaseTableAlias())).append('.').append(quote(j.getBaseTableColumn(i))).append(" = ")
              .append(quote(j.getReferencedTableAlias())).append('.').append(quote(j.getReferencedTableColumn(i)));
        }
        return sb.toString();
    }

    public String column(Column c) {
        String f = c.getFunction();
        if (f != null) {
            Column in = c.getColumn();
            String inner = "*".equals(in.getColumnName()) && in.getFunction() == null ? "*" : column(in);
            if (f.equals("COUNT")) return "CAST(COUNT(" + inner + ") AS INTEGER)";
            if (f.equals("DISTINCT")) return "DISTINCT " + inner;
            ColumnDefinition cd = definition(in);
            if (f.equals("SUM") && cd != null && ("BIGINT".equals(cd.getDataType()) || "INTEGER".equals(cd.getDataType()))) {
                return "CAST(SUM(" + inner + ") AS BIGINT)";
            }
            return f + "(" + inner + ")";
        }
        return c.getTableAlias() == null ? quote(c.getColumnName()) : quote(c.getTableAlias()) + "." + quote(c.getColumnName());
    }

    /** The criteria as the text of a WHERE clause. */
    public String formWhereClause(Criteria c) {
        if (c == null) return "1 = 1";
        String s;
        if (c.getOperator() != null) {
            s = "(" + formWhereClause(c.getLeftCriteria()) + ") " + c.getOperator().trim() + " (" + formWhereClause(c.getRightCriteria()) + ")";
        } else {
            s = comparison(c);
        }
        return c.isNegate() ? "NOT (" + s + ")" : s;
    }

    private String comparison(Criteria c) {
        Column col = c.getColumn();
        String lhs = column(col);
        Object v = c.getValue();
        int cmp = c.getComparator();
        if (v instanceof Column) {
            String rhs = column((Column) v);
            switch (cmp) {
                case QueryConstants.EQUAL: return lhs + " = " + rhs;
                case QueryConstants.NOT_EQUAL: return lhs + " <> " + rhs;
                case QueryConstants.GREATER_EQUAL: return lhs + " >= " + rhs;
                case QueryConstants.GREATER_THAN: return lhs + " > " + rhs;
                case QueryConstants.LESS_EQUAL: return lhs + " <= " + rhs;
                case QueryConstants.LESS_THAN: return lhs + " < " + rhs;
                default: throw new IllegalArgumentException("Comparator " + cmp + " between columns is not supported: " + c);
            }
        }
        if (v instanceof SelectQuery && (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN)) {
            SQLGenerator sub = new SQLGenerator(inline);
            String subSql;
            try {
                subSql = sub.getSelectSQL((SelectQuery) v);
            } catch (QueryConstructionException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            params.addAll(sub.params);
            return lhs + (cmp == QueryConstants.IN ? " IN (" : " NOT IN (") + subSql + ")";
        }
        ColumnDefinition cd = definition(col);
        boolean text = !c.isCaseSensitive();
        // a BYTEA column (stored file contents) is read as its UTF-8 text, not as its hex form
        String asText = cd != null && "BLOB".equals(cd.getDataType()) ? "convert_from(" + lhs + ", 'UTF8')" : "CAST(" + lhs + " AS TEXT)";
        if (text) lhs = "LOWER(" + asText + ")";
        boolean multi = v != null && (v.getClass().isArray() && !(v instanceof byte[]) || v instanceof java.util.Collection);
        if (multi && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL)) {
            cmp = cmp == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN;
        }
        switch (cmp) {
            case QueryConstants.EQUAL:
                return v == null ? lhs + " IS NULL" : lhs + " = " + value(v, cd, text);
            case QueryConstants.NOT_EQUAL:
                return v == null ? lhs + " IS NOT NULL" : "(" + lhs + " <> " + value(v, cd, text) + " OR " + lhs + " IS NULL)";
            case QueryConstants.GREATER_EQUAL: return lhs + " >= " + value(v, cd, text);
            case QueryConstants.GREATER_THAN: return lhs + " > " + value(v, cd, text);
            case QueryConstants.LESS_EQUAL: return lhs + " <= " + value(v, cd, text);
            case QueryConstants.LESS_THAN: return lhs + " < " + value(v, cd, text);
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                List values = Criteria.valuesOf(v);
                if (values.isEmpty()) return cmp == QueryConstants.IN ? "1 = 0" : "1 = 1";
                StringBuilder sb = new StringBuilder(lhs).append(cmp == QueryConstants.IN ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) sb.append(i > 0 ? ", " : "").append(value(values.get(i), cd, text));
                return sb.append(')').toString();
            }
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH: {
                boolean like = cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE;
                // a LIKE pattern takes * and % for any text and ? for one character; all else is literal
                String pattern = String.valueOf(v).replace("\\", "\\\\").replace("_", "\\_");
                pattern = like ? pattern.replace('*', '%').replace('?', '_') : pattern.replace("%", "\\%");
                if (cmp == QueryConstants.CONTAINS || cmp == QueryConstants.NOT_CONTAINS || cmp == QueryConstants.ENDS_WITH) pattern = "%" + pattern;
                if (cmp == QueryConstants.CONTAINS || cmp == QueryConstants.NOT_CONTAINS || cmp == QueryConstants.STARTS_WITH) pattern = pattern + "%";
                if (text) pattern = pattern.toLowerCase();
                boolean not = cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
                String textLhs = text ? lhs : asText;
                return textLhs + (not ? " NOT LIKE " : " LIKE ") + value(pattern, null, false);
            }
            default:
                throw new IllegalArgumentException("Unknown comparator " + cmp + " in " + c);
        }
    }

    private ColumnDefinition definition(Column col) {
        if (col.getFunction() != null || col.getTableAlias() == null) return null;
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableOf(col.getTableAlias()));
        return td == null ? null : td.getColumnDefinitionByName(col.getColumnName());
    }

    /** A value: "?" added to the parameters, or an escaped literal. */
    public String value(Object v, ColumnDefinition cd, boolean lower) {
        if (v instanceof UniqueValueHolder) v = ((UniqueValueHolder) v).getValue();
        if (cd != null && !lower) v = cd.convert(v);
        if (lower && v != null) v = v.toString().toLowerCase();
        if (!inline) {
            params.add(v);
            return "?";
        }
        return literal(v);
    }

    public static String literal(Object v) {
        if (v == null) return "NULL";
        if (v instanceof Number) return v.toString();
        if (v instanceof Boolean) return ((Boolean) v) ? "TRUE" : "FALSE";
        if (v instanceof java.util.Date) return "'" + new Timestamp(((java.util.Date) v).getTime()) + "'";
        if (v instanceof byte[]) {
            StringBuilder sb = new StringBuilder("'\\x");
            for (byte b : (byte[]) v) sb.append(String.format("%02x", b));
            return sb.append("'::bytea").toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** UPDATE for the query, values as parameters. */
    public String getUpdateSQL(UpdateQuery q) {
        aliases.put(q.getTableName().toLowerCase(), q.getTableName());
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(q.getTableName());
        StringBuilder sb = new StringBuilder("UPDATE ").append(quote(q.getTableName())).append(" SET ");
        boolean first = true;
        for (Object o : q.getUpdateColumns().entrySet()) {
            Map.Entry e = (Map.Entry) o;
            sb.append(first ? "" : ", ").append(quote((String) e.getKey())).append(" = ");
            first = false;
            if (e.getValue() instanceof Column) sb.append(column((Column) e.getValue()));
            else sb.append(value(e.getValue(), td == null ? null : td.getColumnDefinitionByName((String) e.getKey()), false));
        }
        StringBuilder where = new StringBuilder();
        if (!q.getJoins().isEmpty()) {
            sb.append(" FROM ");
            first = true;
            for (Object o : q.getJoins()) {
                Join j = (Join) o;
                Table other = j.getBaseTableName().equalsIgnoreCase(q.getTableName()) ? j.getReferencedTable() : j.getBaseTable();
                aliases.put(other.getTableAlias().toLowerCase(), other.getTableName());
                sb.append(first ? "" : ", ").append(table(other));
                where.append(first ? "" : " AND ").append(joinCondition(j));
                first = false;
            }
        }
        if (q.getCriteria() != null) where.append(where.length() > 0 ? " AND " : "").append(formWhereClause(q.getCriteria()));
        if (where.length() > 0) sb.append(" WHERE ").append(where);
        return sb.toString();
    }

    /** DELETE of the table's rows matching the criteria (all rows for null), values as parameters. */
    public String getDeleteSQL(String tableName, Criteria c) {
        aliases.put(tableName.toLowerCase(), tableName);
        return "DELETE FROM " + quote(tableName) + (c == null ? "" : " WHERE " + formWhereClause(c));
    }

    /** Registers a table alias for the criteria that follow. */
    public void addTable(String alias, String tableName) { aliases.put(alias.toLowerCase(), tableName); }

    public static void bind(PreparedStatement ps, List params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof UniqueValueHolder) v = ((UniqueValueHolder) v).getValue();
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
                v = new Timestamp(((java.util.Date) v).getTime());
            }
            if (v instanceof Character) v = v.toString();
            if (v == null) ps.setNull(i + 1, java.sql.Types.NULL);
            else ps.setObject(i + 1, v);
        }
    }
}
