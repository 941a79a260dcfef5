/*
 * Stand-in for the view framework's table retriever: builds the select query of a table view
 * from the view list or has the view's NAME.renderer compute the rows; lets the subclass narrow
 * the query in setCriteria, runs it and keeps the rows as the view's TableViewModel. A table is
 * written TABLE or TABLE:ALIAS, a column ALIAS.COLUMN[@COLUMN_ALIAS][:Display name] (an empty
 * display name keeps the column in the rows but off the page). Keys: NAME.table, NAME.columns,
 * NAME.joins (TABLE.COL=TABLE.COL, left joins), NAME.criteria (ALIAS.COL=value or
 * ALIAS.COL=${PARAM} for the retriever's getCustomCriteria value, else the view's state or request
 * parameter, left out while it has none; ANDed),
 * NAME.sort (ALIAS.COLUMN). A view that the list lacks runs the select query of its stored
 * CustomViewConfiguration row (a saved custom report), with the display names of its
 * ACColumnConfiguration rows.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.ViewModel;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;

public class TableRetrieverAction extends DefaultViewController {

    /**
     * Narrows the query to the table's search: rows whose SEARCH_COLUMN (a column of the view,
     * COLUMN or TABLE.COLUMN) contains SEARCH_VALUE.
     */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        Object column = viewCtx.getStateParameter("SEARCH_COLUMN");
        Object value = viewCtx.getStateParameter("SEARCH_VALUE");
        String columns = viewCtx.getModel().getProperty("columns");
        if (column == null || value == null || String.valueOf(value).length() == 0 || columns == null) {
            return;
        }
        for (String c : columns.split(",")) {
            String[] tableAndCol = c.trim().split(":", 2)[0].split("@")[0].split("\\.");
            if (column.equals(tableAndCol[1]) || column.equals(tableAndCol[0] + "." + tableAndCol[1])) {
                Criteria search = new Criteria(new Column(tableAndCol[0], tableAndCol[1]), value, QueryConstants.CONTAINS);
                query.setCriteria(query.getCriteria() == null ? search : query.getCriteria().and(search));
                return;
            }
        }
    }

    /** Values of the view's ${PARAM} criteria that the retriever sets itself; none by default. */
    protected HashMap getCustomCriteria(DataObject tableViewDO, HttpServletRequest request) throws Exception {
        return new HashMap();
    }

    public void updateViewModel(ViewContext viewCtx) throws Exception {
        ViewModel model = viewCtx.getModel();
        if (model.getProperty("renderer") != null) {
            CustomTableModelRenderer renderer = (CustomTableModelRenderer) Class.forName(model.getProperty("renderer")).getDeclaredConstructor().newInstance();
            viewCtx.setViewModel(renderer.renderModel(new HashMap(), viewCtx));
            return;
        }
        if (model.getProperty("table") == null) {
            DataObject stored = DataAccess.get("CustomViewConfiguration", new Criteria(new Column("CustomViewConfiguration", "CVNAME"), model.getViewName(), QueryConstants.EQUAL));
            if (stored.isEmpty()) {
                throw new IllegalStateException("View " + model.getViewName() + " has no table in the view list");
            }
            SelectQuery query = QueryUtil.getSelectQuery((Long) stored.getFirstValue("CustomViewConfiguration", "QUERYID"));
            SelectQuery names = new SelectQueryImpl(new Table("ACColumnConfiguration"));
            names.addSelectColumn(new Column("ACColumnConfiguration", "*"));
            names.addJoin(new Join("ACColumnConfiguration", "ACColumnConfigurationList", new String[] {"CONFIGNAME"}, new String[] {"NAME_NO"}, Join.INNER_JOIN));
            names.setCriteria(new Criteria(new Column("ACColumnConfigurationList", "NAME"), model.getViewName(), QueryConstants.EQUAL));
            names.addSortColumn(new SortColumn(new Column("ACColumnConfiguration", "COLUMNINDEX"), true));
            List aliases = new ArrayList();
            List shown = new ArrayList();
            List displayNames = new ArrayList();
            for (Object c : query.getSelectColumns()) {
                aliases.add(((Column) c).getColumnAlias());
            }
            for (Iterator it = DataAccess.get(names).getRows("ACColumnConfiguration"); it.hasNext();) {
                Row column = (Row) it.next();
                shown.add(column.get("COLUMNALIAS"));
                displayNames.add(column.get("DISPLAYNAME"));
            }
            setCriteria(query, viewCtx);
            viewCtx.setViewModel(rows(query, aliases, shown, displayNames));
            return;
        }
        SelectQuery query = new SelectQueryImpl(table(model.getProperty("table")));
        String[] columns = model.getProperty("columns").split(",");
        List aliases = new ArrayList();
        List shown = new ArrayList();
        List names = new ArrayList();
        for (String c : columns) {
            String[] colAndName = c.trim().split(":", 2);
            String[] colAndAlias = colAndName[0].split("@");
            String[] tableAndCol = colAndAlias[0].split("\\.");
            String alias = colAndAlias.length > 1 ? colAndAlias[1] : tableAndCol[1];
            aliases.add(alias);
            query.addSelectColumn(new Column(tableAndCol[0], tableAndCol[1], alias));
            if (colAndName.length == 1 || colAndName[1].length() > 0) {
                shown.add(alias);
                names.add(colAndName.length > 1 ? colAndName[1] : alias);
            }
        }
        String joins = model.getProperty("joins");
        if (joins != null) {
            for (String join : joins.split(",")) {
                String[] ends = join.trim().split("=");
                int f = ends[0].lastIndexOf('.');
                int t = ends[1].lastIndexOf('.');
                query.addJoin(new Join(table(ends[0].substring(0, f)), table(ends[1].substring(0, t)),
                        new String[] {ends[0].substring(f + 1)}, new String[] {ends[1].substring(t + 1)}, Join.LEFT_JOIN));
            }
        }
        String criteria = model.getProperty("criteria");
        if (criteria != null) {
            HashMap custom = getCustomCriteria(null, viewCtx.getRequest());
            for (String c : criteria.split(",")) {
                String[] colAndValue = c.trim().split("=", 2);
                String[] tableAndCol = colAndValue[0].split("\\.");
                Object value = colAndValue[1];
                if (colAndValue[1].startsWith("${")) {
                    String param = colAndValue[1].substring(2, colAndValue[1].length() - 1);
                    value = custom.containsKey(param) ? custom.get(param) : viewCtx.getStateParameter(param);
                    if (value == null) {
                        continue;
                    }
                }
                Criteria cr = new Criteria(new Column(tableAndCol[0], tableAndCol[1]), value, QueryConstants.EQUAL);
                query.setCriteria(query.getCriteria() == null ? cr : query.getCriteria().and(cr));
            }
        }
        String sort = model.getProperty("sort");
        if (sort != null) {
            String[] tableAndCol = sort.split("\\.");
            query.addSortColumn(new SortColumn(new Column(tableAndCol[0], tableAndCol[1]), true));
        }
        setCriteria(query, viewCtx);
        viewCtx.setViewModel(rows(query, aliases, shown, names));
    }

    /** Runs the query: the rows of the column aliases, of which the shown ones go on the page under the names. */
    private static TableViewModel rows(SelectQuery query, List aliases, List shown, List names) throws Exception {
        List rows = new ArrayList();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
            while (ds.next()) {
                HashMap row = new HashMap();
                for (Object alias : aliases) {
                    row.put(alias, ds.getValue((String) alias));
                }
                rows.add(row);
            }
        }
        return new TableViewModel(shown.toArray(), (String[]) names.toArray(new String[0]), rows);
    }

    /** A table of the view list: TABLE or TABLE:ALIAS. */
    static Table table(String spec) {
        String[] nameAndAlias = spec.split(":");
        return new Table(nameAndAlias[0], nameAndAlias.length > 1 ? nameAndAlias[1] : nameAndAlias[0]);
    }
}
