// Stand-in for the host product's widget utility: the query for a dashboard widget with its
// additional parameters, and copying those parameters into an edit response.
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class WidgetUtil {

    public static SelectQuery getWidgetSQ(Long widgetAssocID) {
        SelectQuery query = new SelectQueryImpl(new Table("Widget"));
        query.addSelectColumn(new Column("Widget", "*"));
        query.addSelectColumn(new Column("AddnlReportParams", "*"));
        query.addJoin(new Join("Widget", "AddnlReportParams", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(new Column("Widget", "ID"), widgetAssocID, QueryConstants.EQUAL));
        return query;
    }

    public static void setTimeRangeInRequest(DataObject widget, EditWidgetResponse response) throws Exception {
        for (Iterator it = widget.getRows("AddnlReportParams"); it.hasNext(); ) {
            Row row = (Row) it.next();
            response.setResponse(String.valueOf(row.get("KEYCOLUMN")), String.valueOf(row.get("VALUECOLUMN")));
        }
    }
}
