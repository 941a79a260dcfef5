/*
 * Stand-in for the view framework's SQL table view: the view list gives NAME.sql with ${NAME}
 * variables, each filled by getVariableValue (plain values, and the request's own parameter of
 * the same name that a controller hands on, go in as parameters of the query; no value is NULL);
 * the rows become the view's TableViewModel with the query's column labels as columns.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlViewController extends TableRetrieverAction {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");
    /** The values of the query's parameters, in the order the variables put them in. */
    private final List params = new ArrayList();

    /** A ${NAME} variable: the view's state parameter or request parameter, as a parameter of the query. */
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        params.add(viewCtx.getStateParameter(variableName));
        return "?";
    }

    /**
     * The search of the table (SEARCH_COLUMN, SEARCH_VALUE) as a condition whose value is a
     * parameter of the query, or 1=1 when there is none.
     */
    public String getSearchCriteria(ViewContext viewCtx) {
        Object column = viewCtx.getStateParameter("SEARCH_COLUMN");
        Object value = viewCtx.getStateParameter("SEARCH_VALUE");
        if (column == null || value == null || String.valueOf(value).length() == 0 || !String.valueOf(column).matches("[A-Za-z0-9_.]+")) {
            return "1=1";
        }
        params.add("%" + String.valueOf(value).toLowerCase() + "%");
        return "LOWER(CAST(" + column + " AS TEXT)) LIKE ?";
    }

    public String getCountSQL(ViewContext viewCtx, String sql) throws Exception {
        return "SELECT COUNT(*) FROM (" + sql + ") counted";
    }

    public String getSQL(ViewContext viewCtx) {
        Matcher m = VARIABLE.matcher(viewCtx.getModel().getProperty("sql"));
        StringBuffer sql = new StringBuffer();
        while (m.find()) {
            String value = getVariableValue(viewCtx, m.group(1));
            if (value == null) {
                value = "NULL";
            } else if (!"?".equals(value) && value.equals(viewCtx.getRequest().getParameter(m.group(1)))) {
                params.add(value);
                value = "?";
            }
            m.appendReplacement(sql, Matcher.quoteReplacement(value));
        }
        m.appendTail(sql);
        return sql.toString();
    }

    public void updateViewModel(ViewContext viewCtx) throws Exception {
        List rows = new ArrayList();
        Object[] aliases;
        String[] names;
        params.clear();
        String sql = getSQL(viewCtx);
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                st.setObject(i + 1, params.get(i));
            }
            ResultSet rs = st.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            aliases = new Object[md.getColumnCount()];
            names = new String[aliases.length];
            for (int i = 0; i < aliases.length; i++) {
                aliases[i] = md.getColumnLabel(i + 1).toUpperCase();
                names[i] = (String) aliases[i];
            }
            while (rs.next()) {
                HashMap row = new HashMap();
                for (int i = 0; i < aliases.length; i++) {
                    row.put(aliases[i], rs.getObject(i + 1));
                }
                rows.add(row);
            }
            rs.close();
        }
        viewCtx.setViewModel(new TableViewModel(aliases, names, rows));
    }
}
