/*
 * Stand-in for the view framework's table retriever: builds the select query of a table view
 * from the view list (NAME.table, NAME.columns as TABLE.COLUMN:Display name, NAME.joins as
 * TABLE.COL=TABLE.COL, NAME.sort as TABLE.COLUMN) or has the view's NAME.renderer compute them; lets the subclass narrow it in setCriteria,
 * runs it and keeps the rows as the view's TableViewModel.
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
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
            String[] tableAndCol = c.trim().split(":", 2)[0].split("\\.");
            if (column.equals(tableAndCol[1]) || column.equals(tableAndCol[0] + "." + tableAndCol[1])) {
                Criteria search = new Criteria(new Column(tableAndCol[0], tableAndCol[1]), value, QueryConstants.CONTAINS);
                query.setCriteria(query.getCriteria() == null ? search : query.getCriteria().and(search));
                return;
            }
        }
    }

    public void updateViewModel(ViewContext viewCtx) throws Exception {
        ViewModel model = viewCtx.getModel();
        if (model.getProperty("renderer") != null) {
            CustomTableModelRenderer renderer = (CustomTableModelRenderer) Class.forName(model.getProperty("renderer")).getDeclaredConstructor().newInstance();
            viewCtx.setViewModel(renderer.renderModel(new HashMap(), viewCtx));
            return;
        }
        if (model.getProperty("table") == null) {
            throw new IllegalStateException("View " + model.getViewName() + " has no table in the view list");
        }
        SelectQuery query = new SelectQueryImpl(new Table(model.getProperty("table")));
        String[] columns = model.getProperty("columns").split(",");
        Object[] aliases = new Object[columns.length];
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String[] colAndName = columns[i].trim().split(":", 2);
            String[] tableAndCol = colAndName[0].split("\\.");
            aliases[i] = tableAndCol[1];
            names[i] = colAndName.length > 1 ? colAndName[1] : tableAndCol[1];
            query.addSelectColumn(new Column(tableAndCol[0], tableAndCol[1]));
        }
        String joins = model.getProperty("joins");
        if (joins != null) {
            for (String join : joins.split(",")) {
                String[] ends = join.trim().split("=");
                String[] from = ends[0].split("\\.");
                String[] to = ends[1].split("\\.");
                query.addJoin(new Join(from[0], to[0], new String[] {from[1]}, new String[] {to[1]}, Join.LEFT_JOIN));
            }
        }
        String sort = model.getProperty("sort");
        if (sort != null) {
            String[] tableAndCol = sort.split("\\.");
            query.addSortColumn(new SortColumn(new Column(tableAndCol[0], tableAndCol[1]), true));
        }
        setCriteria(query, viewCtx);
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
        viewCtx.setViewModel(new TableViewModel(aliases, names, rows));
    }
}
