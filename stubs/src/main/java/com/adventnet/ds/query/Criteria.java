// Stand-in for the framework's query criteria: a comparison of a column with a value (or another
// column), or two criteria joined by AND/OR. RelationalAPI turns it into a WHERE clause with the
// values as JDBC parameters; matches(Row) evaluates it in memory for DataObject look-ups.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Criteria implements QueryConstants, Cloneable, java.io.Serializable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other) { return other == null ? this : new Criteria(this, " AND ", other); }

    public Criteria or(Criteria other) { return other == null ? this : new Criteria(this, " OR ", other); }

    public Criteria and(Column column, Object value, int comparator) { return and(new Criteria(column, value, comparator)); }

    public Criteria or(Column column, Object value, int comparator) { return or(new Criteria(column, value, comparator)); }

    public Criteria negate() {
        Criteria c = (Criteria) clone();
        c.negated = !negated;
        return c;
    }

    public boolean isNegate() { return negated; }

    public Column getColumn() { return column; }

    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }

    public int getComparator() { return comparator; }

    public boolean isCaseSensitive() { return caseSensitive; }

    public Criteria getLeftCriteria() { return left; }

    public Criteria getRightCriteria() { return right; }

    /** " AND " or " OR " for a joined criteria, null for a single comparison. */
    public String getOperator() { return operator; }

    /** The values of an IN / NOT_IN criteria (array, collection or comma separated string) as a list. */
    public static List valuesOf(Object value) {
        if (value == null) return new ArrayList();
        if (value instanceof Collection) return new ArrayList((Collection) value);
        if (value instanceof Object[]) return new ArrayList(Arrays.asList((Object[]) value));
        if (value.getClass().isArray()) {
            List l = new ArrayList();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) l.add(java.lang.reflect.Array.get(value, i));
            return l;
        }
        if (value instanceof String && ((String) value).indexOf(',') >= 0) {
            List l = new ArrayList();
            for (String s : ((String) value).split(",")) l.add(s.trim());
            return l;
        }
        List l = new ArrayList();
        l.add(value);
        return l;
    }

    public Object clone() {
        try {
            Criteria c = (Criteria) super.clone();
            if (left != null) c.left = (Criteria) left.clone();
            if (right != null) c.right = (Criteria) right.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof Criteria)) return false;
        return describe().equals(((Criteria) o).describe());
    }

    public int hashCode() { return describe().hashCode(); }

    /** The criteria as SQL text for PostgreSQL, values written as escaped literals (the SQL views embed it). */
    public String toString() { return new com.adventnet.db.adapter.SQLGenerator(true).formWhereClause(this); }

    private String describe() {
        String s;
        if (operator != null) {
            s = "(" + left.describe() + operator + right.describe() + ")";
        } else {
            Object v = value;
            if (v != null && v.getClass().isArray()) v = valuesOf(v);
            s = "(" + column + " " + comparatorName(comparator) + " " + v + ")";
        }
        return negated ? "NOT " + s : s;
    }

    static String comparatorName(int c) {
        String[] names = {"=", "!=", "LIKE", "NOT LIKE", ">=", ">", "<=", "<", "IN", "NOT IN", "CONTAINS", "NOT CONTAINS", "STARTS WITH", "ENDS WITH"};
        return c >= 0 && c < names.length ? names[c] : String.valueOf(c);
    }
}
