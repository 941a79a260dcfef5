// Stand-in for the framework's stored-query helper: a SelectQuery kept in the tables SelectQuery,
// SelectTable, SelectColumn, JoinTable, JoinColumns, SortColumn, Criteria and RelationalCriteria
// (QUERYID links them; Criteria.LOGICALREPRESENTATION combines the numbered RelationalCriteria, for
// example "(1 AND 2) OR 3"; IN values are joined with "::"), and read back into a SelectQuery.
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class QueryUtil {
    private static final String[] QUERY_TABLES = {"SelectQuery", "SelectTable", "SelectColumn", "JoinTable", "JoinColumns", "SortColumn", "Criteria", "RelationalCriteria"};

    private QueryUtil() {
    }

    /** Adds the rows that store the query to the data object; returns its SelectQuery row (QUERYID generated on add). */
    public static Row addSelectQueryIntoDO(SelectQuery sq, DataObject dobj) throws DataAccessException {
        Row q = new Row("SelectQuery");
        Range r = sq.getRange();
        if (r != null) {
            q.set("STARTINDEX", r.getStartIndex());
            q.set("NUMOFOBJECTS", r.getNumberOfObjects());
        }
        dobj.addRow(q);
        addQueryRows(sq, dobj, q.get("QUERYID"));
        return q;
    }

    private static void addQueryRows(SelectQuery sq, DataObject dobj, Object queryId) throws DataAccessException {
        int i = 0;
        for (Object o : sq.getTableList()) {
            Table t = (Table) o;
            Row st = new Row("SelectTable");
            st.set("QUERYID", queryId);
            st.set("TABLEALIAS", t.getTableAlias());
            st.set("TABLENAME", t.getTableName());
            st.set("TABLEINDEX", i++);
            dobj.addRow(st);
        }
        i = 0;
        for (Object o : sq.getSelectColumns()) {
            Column c = (Column) o;
            Row sc = new Row("SelectColumn");
            sc.set("QUERYID", queryId);
            sc.set("COLUMNINDEX", i++);
            sc.set("TABLEALIAS", c.getFunction() == null ? c.getTableAlias() : c.getColumn().getTableAlias());
            sc.set("COLUMNNAME", c.getColumnName());
            sc.set("COLUMNALIAS", c.getColumnAlias());
            sc.set("FUNCTION", c.getFunction());
            dobj.addRow(sc);
        }
        for (Object o : sq.getJoins()) {
            Join j = (Join) o;
            if (j.getCriteria() != null) throw new DataAccessException("A join on a criteria cannot be stored: " + j);
            Row jt = new Row("JoinTable");
            jt.set("QUERYID", queryId);
            jt.set("TABLEALIAS", j.getReferencedTableAlias());
            jt.set("REFERENCEDTABLE", j.getBaseTableAlias());
            jt.set("JOINTYPE", j.getJoinType());
            dobj.addRow(jt);
            for (int k = 0; k < j.getNumberOfColumns(); k++) {
                Row jc = new Row("JoinColumns");
                jc.set("QUERYID", queryId);
                jc.set("TABLEALIAS", j.getReferencedTableAlias());
                jc.set("BASETABLECOLUMN", j.getBaseTableColumn(k));
                jc.set("REFERENCEDTABLECOLUMN", j.getReferencedTableColumn(k));
                dobj.addRow(jc);
            }
        }
        i = 0;
        for (Object o : sq.getSortColumns()) {
            SortColumn s = (SortColumn) o;
            Row sr = new Row("SortColumn");
            sr.set("QUERYID", queryId);
            sr.set("SORTINDEX", i++);
            sr.set("TABLEALIAS", s.getColumn().getTableAlias());
            sr.set("COLUMNNAME", s.getColumn().getColumnName());
            sr.set("COLUMNALIAS", s.getColumn().getColumnAlias());
            sr.set("ASCENDING_ORDER", s.isAscending());
            sr.set("CASESENSITIVE", s.isCaseSensitive());
            dobj.addRow(sr);
        }
        if (sq.getCriteria() != null) {
            Row cr = new Row("Criteria");
            cr.set("QUERYID", queryId);
            List<Row> rel = new ArrayList<Row>();
            cr.set("LOGICALREPRESENTATION", logical(sq.getCriteria(), rel, queryId));
            dobj.addRow(cr);
            for (Row r : rel) {
                r.set("CRITERIAID", cr.get("CRITERIAID"));
                dobj.addRow(r);
            }
        }
    }

    private static String logical(Criteria c, List<Row> rel, Object queryId) {
        String s;
        if (c.getOperator() != null) {
            s = "(" + logical(c.getLeftCriteria(), rel, queryId) + " " + c.getOperator().trim() + " " + logical(c.getRightCriteria(), rel, queryId) + ")";
        } else {
            Row r = new Row("RelationalCriteria");
            r.set("QUERYID", queryId);
            r.set("RELATIONALCRITERIAID", (long) (rel.size() + 1));
            r.set("TABLEALIAS", c.getColumn().getTableAlias());
            r.set("COLUMNNAME", c.getColumn().getColumnName());
            r.set("COMPARATOR", c.getComparator());
            r.set("CASESENSITIVE", c.isCaseSensitive());
            Object v = c.getValue();
            String type = "CHAR";
            String text = null;
            if (v instanceof Column) {
                type = "COLUMN";
                text = ((Column) v).getTableAlias() + "." + ((Column) v).getColumnName();
            } else if (v != null) {
                List values = Criteria.valuesOf(v.getClass().isArray() || v instanceof java.util.Collection ? v : new Object[] {v});
                StringBuilder sb = new StringBuilder();
                for (Object o : values) {
                    if (sb.length() > 0) sb.append("::");
                    if (o instanceof java.util.Date) o = ((java.util.Date) o).getTime();
                    sb.append(o);
                    if (o instanceof Long) type = "BIGINT";
                    else if (o instanceof Integer) type = "INTEGER";
                    else if (o instanceof Boolean) type = "BOOLEAN";
                    else if (o instanceof Double || o instanceof Float) type = "DOUBLE";
                }
                if (v instanceof java.util.Date || values.size() > 0 && values.get(0) instanceof java.util.Date) type = "TIMESTAMP";
                // numbers given as text (ids from a form) are kept as the numbers of their column
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(c.getColumn().getTableAlias());
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(c.getColumn().getColumnName());
                if ("CHAR".equals(type) && cd != null && ("BIGINT".equals(cd.getDataType()) || "INTEGER".equals(cd.getDataType()))) type = cd.getDataType();
                text = sb.toString();
            }
            r.set("VALUE", text);
            r.set("VALUE_DATATYPE", type);
            rel.add(r);
            s = String.valueOf(rel.size());
        }
        return c.isNegate() ? "NOT " + s : s;
    }

    /** The rows that store the query with this id. */
    public static DataObject getSelectQueryDO(Long queryId) throws DataAccessException {
        WritableDataObject all = new WritableDataObject();
        for (String t : QUERY_TABLES) {
            all.merge(DataAccess.get(t, new Criteria(new Column(t, "QUERYID"), queryId, QueryConstants.EQUAL)));
        }
        all.clearOperations();
        return all;
    }

    /** Replaces the stored parts of the query in the data object by those of the given query. */
    public static void updateDOWithSelectQuery(DataObject dobj, SelectQuery sq, Long queryId) throws DataAccessException {
        for (int i = QUERY_TABLES.length - 1; i > 0; i--) dobj.deleteRows(QUERY_TABLES[i], (Criteria) null);
        Row q = dobj.getRow("SelectQuery");
        if (q != null && sq.getRange() != null) {
            q.set("STARTINDEX", sq.getRange().getStartIndex());
            q.set("NUMOFOBJECTS", sq.getRange().getNumberOfObjects());
            dobj.updateRow(q);
        }
        addQueryRows(sq, dobj, queryId);
    }

    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
        return getSelectQuery(getSelectQueryDO(queryId));
    }

    /** The query stored in the rows of the data object. */
    public static SelectQuery getSelectQuery(DataObject dobj) throws DataAccessException {
        List<Row> tables = sorted(dobj.getRows("SelectTable"), "TABLEINDEX");
        if (tables.isEmpty()) throw new DataAccessException("No stored query in " + dobj);
        Map<String, String> names = new HashMap<String, String>();
        for (Row t : tables) names.put(((String) t.get("TABLEALIAS")).toLowerCase(), (String) t.get("TABLENAME"));
        Row base = tables.get(0);
        for (Iterator it = dobj.getRows("JoinTable"); it.hasNext(); ) {
            String alias = (String) ((Row) it.next()).get("TABLEALIAS");
            if (alias.equalsIgnoreCase((String) base.get("TABLEALIAS"))) {
                for (Row t : tables) if (dobj.getRow("JoinTable", new Criteria(new Column("JoinTable", "TABLEALIAS"), t.get("TABLEALIAS"), QueryConstants.EQUAL)) == null) base = t;
            }
        }
        SelectQuery sq = new SelectQueryImpl(new Table((String) base.get("TABLENAME"), (String) base.get("TABLEALIAS")));
        for (Row c : sorted(dobj.getRows("SelectColumn"), "COLUMNINDEX")) {
            Column col = new Column((String) c.get("TABLEALIAS"), (String) c.get("COLUMNNAME"));
            String f = (String) c.get("FUNCTION");
            if ("COUNT".equals(f)) col = col.count();
            else if ("MIN".equals(f)) col = col.minimum();
            else if ("MAX".equals(f)) col = col.maximum();
            else if ("SUM".equals(f)) col = col.summation();
            else if ("DISTINCT".equals(f)) col = col.distinct();
            if (c.get("COLUMNALIAS") != null) col.setColumnAlias((String) c.get("COLUMNALIAS"));
            sq.addSelectColumn(col);
        }
        for (Iterator it = dobj.getRows("JoinTable"); it.hasNext(); ) {
            Row jt = (Row) it.next();
            String alias = (String) jt.get("TABLEALIAS");
            String ref = (String) jt.get("REFERENCEDTABLE");
            List<String> baseCols = new ArrayList<String>();
            List<String> refCols = new ArrayList<String>();
            for (Iterator ci = dobj.getRows("JoinColumns", new Criteria(new Column("JoinColumns", "TABLEALIAS"), alias, QueryConstants.EQUAL)); ci.hasNext(); ) {
                Row jc = (Row) ci.next();
                baseCols.add((String) jc.get("BASETABLECOLUMN"));
                refCols.add((String) jc.get("REFERENCEDTABLECOLUMN"));
            }
            String refName = names.containsKey(ref.toLowerCase()) ? names.get(ref.toLowerCase()) : ref;
            String aliasName = names.containsKey(alias.toLowerCase()) ? names.get(alias.toLowerCase()) : alias;
            Object type = jt.get("JOINTYPE");
            sq.addJoin(new Join(refName, aliasName, baseCols.toArray(new String[0]), refCols.toArray(new String[0]), ref, alias,
                type == null ? Join.INNER_JOIN : ((Number) type).intValue()));
        }
        for (Row s : sorted(dobj.getRows("SortColumn"), "SORTINDEX")) {
            Object asc = s.get("ASCENDING_ORDER");
            Object cs = s.get("CASESENSITIVE");
            sq.addSortColumn(new SortColumn(new Column((String) s.get("TABLEALIAS"), (String) s.get("COLUMNNAME")),
                asc == null || Boolean.TRUE.equals(asc), cs == null || Boolean.TRUE.equals(cs)));
        }
        Row c = dobj.getRow("Criteria");
        if (c != null && c.get("LOGICALREPRESENTATION") != null) {
            Map<String, Criteria> rel = new HashMap<String, Criteria>();
            for (Iterator it = dobj.getRows("RelationalCriteria"); it.hasNext(); ) {
                Row r = (Row) it.next();
                rel.put(String.valueOf(r.get("RELATIONALCRITERIAID")), relational(r, names));
            }
            sq.setCriteria(new Parser(c.get("LOGICALREPRESENTATION").toString(), rel).expr());
        }
        // STARTINDEX / NUMOFOBJECTS of the SelectQuery row are the paging of a view, not a limit of the query.
        return sq;
    }

    private static List<Row> sorted(Iterator it, final String col) {
        List<Row> l = new ArrayList<Row>();
        while (it.hasNext()) l.add((Row) it.next());
        l.sort((a, b) -> Long.compare(num(a.get(col)), num(b.get(col))));
        return l;
    }

    private static long num(Object o) { return o == null ? 0 : ((Number) o).longValue(); }

    private static Criteria relational(Row r, Map<String, String> names) {
        String alias = (String) r.get("TABLEALIAS");
        String colName = (String) r.get("COLUMNNAME");
        int cmp = ((Number) r.get("COMPARATOR")).intValue();
        Object cs = r.get("CASESENSITIVE");
        String type = r.get("VALUE_DATATYPE") == null ? "CHAR" : r.get("VALUE_DATATYPE").toString().toUpperCase();
        String text = (String) r.get("VALUE");
        Object value;
        if (text == null) {
            value = null;
        } else if ("COLUMN".equals(type)) {
            value = new Column(text.substring(0, text.indexOf('.')), text.substring(text.indexOf('.') + 1));
        } else {
            ColumnDefinition cd = new ColumnDefinition();
            cd.setDataType("DATE".equals(type) ? "TIMESTAMP" : type);
            String[] parts = text.isEmpty() ? new String[0] : text.split("::", -1);
            // IN values come back as an array of their type: long[], int[], String[]
            Object values = java.lang.reflect.Array.newInstance("BIGINT".equals(type) ? long.class : "INTEGER".equals(type) ? int.class
                    : "CHAR".equals(type) ? String.class : Object.class, parts.length);
            for (int i = 0; i < parts.length; i++) java.lang.reflect.Array.set(values, i, cd.convert(parts[i]));
            value = cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN ? values : cd.convert(text);
        }
        return new Criteria(new Column(alias, colName), value, cmp, cs == null || Boolean.TRUE.equals(cs));
    }

    /** Reads a logical representation such as "(1 AND 2) OR NOT 3". */
    private static final class Parser {
        private final String s;
        private final Map<String, Criteria> rel;
        private int pos;

        Parser(String s, Map<String, Criteria> rel) {
            this.s = s;
            this.rel = rel;
        }

        Criteria expr() {
            Criteria c = term();
            while (true) {
                skip();
                if (peek("AND")) { pos += 3; c = c.and(term()); }
                else if (peek("OR")) { pos += 2; c = c.or(term()); }
                else return c;
            }
        }

        private Criteria term() {
            skip();
            if (peek("NOT")) { pos += 3; return term().negate(); }
            if (s.charAt(pos) == '(') {
                pos++;
                Criteria c = expr();
                skip();
                pos++;
                return c;
            }
            int start = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            Criteria c = rel.get(s.substring(start, pos));
            if (c == null) throw new IllegalArgumentException("No relational criteria " + s.substring(start, pos) + " in " + s);
            return c;
        }

        private boolean peek(String w) { return s.regionMatches(true, pos, w, 0, w.length()); }

        private void skip() { while (pos < s.length() && s.charAt(pos) == ' ') pos++; }
    }

    /** Gives the criteria's columns the SQL types of the tables' columns. */
    public static void setTypeForCriteria(Criteria c, List tableList) {
        if (c == null) return;
        if (c.getOperator() != null) {
            setTypeForCriteria(c.getLeftCriteria(), tableList);
            setTypeForCriteria(c.getRightCriteria(), tableList);
            return;
        }
        for (Object o : tableList) {
            Table t = (Table) o;
            if (!t.getTableAlias().equalsIgnoreCase(c.getColumn().getTableAlias())) continue;
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(c.getColumn().getColumnName());
            if (cd != null) c.getColumn().setType(sqlType(cd.getDataType()));
        }
    }

    private static int sqlType(String t) {
        switch (t) {
            case "BIGINT": return java.sql.Types.BIGINT;
            case "INTEGER": return java.sql.Types.INTEGER;
            case "BOOLEAN": return java.sql.Types.BOOLEAN;
            case "TIMESTAMP": return java.sql.Types.TIMESTAMP;
            case "DOUBLE": return java.sql.Types.DOUBLE;
            default: return java.sql.Types.VARCHAR;
        }
    }
}
