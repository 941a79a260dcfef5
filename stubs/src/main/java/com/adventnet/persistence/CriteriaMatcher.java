// Part of the persistence stand-in: evaluates a Criteria against a Row in memory, for the
// look-ups of a DataObject (getRows / getRow / deleteRows with a criteria).
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.List;
import java.util.regex.Pattern;

public final class CriteriaMatcher {
    private CriteriaMatcher() {
    }

    public static boolean matches(Criteria c, Row row) {
        boolean m;
        if (c.getOperator() != null) {
            boolean l = matches(c.getLeftCriteria(), row);
            m = c.getOperator().trim().equalsIgnoreCase("AND") ? l && matches(c.getRightCriteria(), row) : l || matches(c.getRightCriteria(), row);
        } else {
            m = compare(c, row);
        }
        return c.isNegate() != m;
    }

    private static Object valueOf(Column col, Row row) {
        if (col.getTableAlias() != null && !col.getTableAlias().equalsIgnoreCase(row.getTableName())) return null;
        return row.get(col.getColumnName());
    }

    private static boolean compare(Criteria c, Row row) {
        Column col = c.getColumn();
        // a column of another table is compared with the row's column of that name (a key the tables share), else left out
        if (col.getTableAlias() != null && !col.getTableAlias().equalsIgnoreCase(row.getTableName()) && !row.hasColumn(col.getColumnName())) return true;
        Object a = row.get(col.getColumnName());
        Object v = c.getValue();
        if (v instanceof Column) v = valueOf((Column) v, row);
        // a generated id not yet stored equals only its own holder
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) v = ((UniqueValueHolder) v).getValue();
        if (a instanceof UniqueValueHolder && ((UniqueValueHolder) a).getValue() != null) a = ((UniqueValueHolder) a).getValue();
        boolean ci = !c.isCaseSensitive();
        int cmp = c.getComparator();
        boolean multi = v != null && (v.getClass().isArray() && !(v instanceof byte[]) || v instanceof java.util.Collection);
        if (multi && cmp == QueryConstants.EQUAL) cmp = QueryConstants.IN;
        if (multi && cmp == QueryConstants.NOT_EQUAL) cmp = QueryConstants.NOT_IN;
        switch (cmp) {
            case QueryConstants.EQUAL: return eq(a, v, ci);
            case QueryConstants.NOT_EQUAL: return !eq(a, v, ci);
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                boolean found = false;
                for (Object o : (List<?>) Criteria.valuesOf(v)) found |= eq(a, o, ci);
                return cmp == QueryConstants.IN ? found : !found;
            }
            case QueryConstants.GREATER_EQUAL: return a != null && order(a, v) >= 0;
            case QueryConstants.GREATER_THAN: return a != null && order(a, v) > 0;
            case QueryConstants.LESS_EQUAL: return a != null && order(a, v) <= 0;
            case QueryConstants.LESS_THAN: return a != null && order(a, v) < 0;
            default: {
                if (a == null || v == null) return false;
                String s = ci ? a.toString().toLowerCase() : a.toString();
                String p = ci ? v.toString().toLowerCase() : v.toString();
                switch (cmp) {
                    case QueryConstants.LIKE: return like(s, p);
                    case QueryConstants.NOT_LIKE: return !like(s, p);
                    case QueryConstants.CONTAINS: return s.contains(p);
                    case QueryConstants.NOT_CONTAINS: return !s.contains(p);
                    case QueryConstants.STARTS_WITH: return s.startsWith(p);
                    case QueryConstants.ENDS_WITH: return s.endsWith(p);
                    default: throw new IllegalArgumentException("Unknown comparator " + cmp);
                }
            }
        }
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '*' || ch == '%') re.append(".*");
            else if (ch == '?') re.append('.');
            else re.append(Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    private static boolean eq(Object a, Object b, boolean ci) {
        if (a == null || b == null) return a == b;
        if (ci) return a.toString().equalsIgnoreCase(b.toString());
        return Row.sameValue(a, b);
    }

    @SuppressWarnings("unchecked")
    private static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof java.util.Date && b instanceof Number) return Long.compare(((java.util.Date) a).getTime(), ((Number) b).longValue());
        if (a instanceof Comparable && a.getClass().isInstance(b)) return ((Comparable<Object>) a).compareTo(b);
        return a.toString().compareTo(String.valueOf(b));
    }
}
