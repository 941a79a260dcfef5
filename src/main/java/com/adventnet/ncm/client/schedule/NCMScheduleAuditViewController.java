/*
 * Loads one schedule for the audit view. It reads SCHEDULE_ID from the request and queries
 * NCMSchedule inner-joined to Schedule and Scheduled_Task by that id, picking the task type,
 * schedule name, task id and admin status. It stores the result as the DataObject request
 * attribute before the default pre-rendering runs.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMScheduleAuditViewController extends DefaultViewController {

    private static Logger logger = Logger.getLogger(NCMScheduleAuditViewController.class.getName());

    @Override
    public String processPreRendering(ViewContext viewCtx,
            HttpServletRequest request,
            HttpServletResponse response,
            String viewUrl)
            throws Exception {
        logger.log(Level.FINEST, "processPreRendering called in NCMScheduleAuditViewController");

        String paramValue = request.getParameter("SCHEDULE_ID");
        // Throws NumberFormatException when SCHEDULE_ID is absent or not numeric, before the query
        // is built.
        Long scheduleId = new Long(paramValue);

        logger.log(Level.FINE, "Schedule Id : " + scheduleId);

        DataObject dobj = null;
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMSchedule"));
        // SCHEDULE_ID is selected from each of the three tables alongside the data columns, so
        // every joined table carries its key column in the result.
        Column column = new Column("NCMSchedule", "SCHEDULE_ID");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMSchedule", "TASK_TYPE");
        queryImpl.addSelectColumn(column);
        column = new Column("Schedule", "SCHEDULE_ID");
        queryImpl.addSelectColumn(column);
        column = new Column("Schedule", "SCHEDULE_NAME");
        queryImpl.addSelectColumn(column);
        column = new Column("Scheduled_Task", "SCHEDULE_ID");
        queryImpl.addSelectColumn(column);
        column = new Column("Scheduled_Task", "TASK_ID");
        queryImpl.addSelectColumn(column);
        column = new Column("Scheduled_Task", "ADMIN_STATUS");
        queryImpl.addSelectColumn(column);

        // Both joins are inner, so a schedule with no matching Schedule or Scheduled_Task row
        // yields a data object with no rows rather than a partial one.
        Join join = new Join("NCMSchedule", "Schedule", new String[] {
                    "SCHEDULE_ID"
                },
                new String[] {
                    "SCHEDULE_ID"
                },
                Join.INNER_JOIN);
        
        queryImpl.addJoin(join);
        join = new Join("Schedule", "Scheduled_Task", new String[] {
                    "SCHEDULE_ID"
                },
                new String[] {
                    "SCHEDULE_ID"
                },
                Join.INNER_JOIN);
        
        queryImpl.addJoin(join);

        Criteria criteria = new Criteria(new Column("NCMSchedule", "SCHEDULE_ID"),
                scheduleId,
                QueryConstants.EQUAL);

        queryImpl.setCriteria(criteria);

        dobj = persistence.get(queryImpl);

        logger.log(Level.FINEST, "Data Object : " + dobj);

        // Stored before calling the base class so the rendering that follows can read it.
        request.setAttribute("DataObject", dobj);

        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
}
