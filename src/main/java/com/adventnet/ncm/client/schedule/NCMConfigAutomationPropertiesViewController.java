/*
 * Serves the property page of a config automation schedule and the form that reschedules it.
 * processPreRendering reads SCHEDULE_ID and loads the schedule's joined tables through
 * getConfigAutomationDO. It runs the stored device query named by QUERYID, narrowed to devices the
 * schedule's creator may see, and exposes the data object plus parallel device name and id lists
 * as request attributes. processEventInTxn reloads the same data object, turns the submitted date,
 * hour and minute into a time through getScheduledTime and rejects past times. It then rewrites
 * the Periodic row into a one-off run, stores the new comment and passes the data object to
 * NCMScheduleDownload.updateSchedule; failures are logged, reported by message key and roll the
 * transaction back.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.utils.NCMScheduleDownload;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMConfigAutomationPropertiesViewController extends TxnViewController {

    private static Logger logger = Logger.getLogger(NCMConfigAutomationPropertiesViewController.class.getName());

    @Override
    public String processPreRendering(ViewContext viewCtx,
            HttpServletRequest request,
            HttpServletResponse response,
            String viewUrl)
            throws Exception {
        logger.log(Level.FINEST, "processPreRendering called in NCMConfigAutomationPropertiesViewController");

        String paramValue = request.getParameter("SCHEDULE_ID");
        // Throws NumberFormatException when SCHEDULE_ID is missing or not numeric, before any
        // lookup is made.
        Long scheduleId = new Long(paramValue);

        logger.log(Level.FINE, "Schedule Id : " + scheduleId);

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

        DataObject dObj = getConfigAutomationDO(scheduleId);

        logger.log(Level.FINEST, "Data Object : " + dObj);

        // QUERYID names the stored device-selection query of this schedule; the inner join to
        // NCMConfigAutomationQuery in getConfigAutomationDO is what brings that row into dObj.
        Long selectQueryId = (Long) dObj.getFirstValue("NCMConfigAutomationQuery", "QUERYID");
        SelectQuery resourceListQuery = QueryUtil.getSelectQuery(selectQueryId);

        // The device list is limited to what the user stored as LOGIN_ID on the schedule's
        // NCMConfigAutomation row may see, not to what the user viewing the page may see.
        Long schCreatedLoginID = getScheduleCreatedLoginID(scheduleId);
        Criteria user_criteria = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(schCreatedLoginID);
        Criteria criteria = resourceListQuery.getCriteria();
        // The user restriction is ANDed onto the stored criteria, or used alone when the stored
        // query has none.
        criteria = criteria != null ? criteria.and(user_criteria) : user_criteria;
        resourceListQuery.setCriteria(criteria);

        DataObject resourceListDO = persistence.get(resourceListQuery);

        // Names and ids are appended in the same loop pass, so position i in both lists refers to
        // the same Resources row.
        ArrayList resourceNames = new ArrayList();
        ArrayList resourceIds = new ArrayList();
        Row resRow = null;
        Iterator it = resourceListDO.getRows("Resources");

        while (it.hasNext()) {
            resRow = (Row) it.next();
            resourceNames.add(resRow.get("RESOURCENAME"));
            resourceIds.add(resRow.get("RESOURCEID"));
        }

        // Set before delegating to the base class so the rendering that follows can read them.
        request.setAttribute("DataObject", dObj);
        request.setAttribute("RESOURCE_LIST", resourceNames);
        request.setAttribute("RESOURCEID_LIST", resourceIds);
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    /**
     * Loads in one query every table describing one config automation schedule, filtered by
     * SCHEDULE_ID on NCMConfigAutomation; both processPreRendering and processEventInTxn work on
     * the data object it returns.
     */
    private DataObject getConfigAutomationDO(Long scheduleId) throws Exception {

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
      
        SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMConfigAutomation"));
        queryImpl.addSelectColumn(new Column("NCMConfigAutomation", "*"));
        queryImpl.addSelectColumn(new Column("NCMConfigAutomationInput", "*"));
        queryImpl.addSelectColumn(new Column("NCMVersionDownloadInput", "*"));
        queryImpl.addSelectColumn(new Column("NCMDraftDownloadInput", "*"));
        queryImpl.addSelectColumn(new Column("NCMLabelDownloadInput", "*"));
        queryImpl.addSelectColumn(new Column("NCMConfigDownloadInput", "*"));
        queryImpl.addSelectColumn(new Column("Task_Input", "*"));
        queryImpl.addSelectColumn(new Column("Periodic", "*"));
        queryImpl.addSelectColumn(new Column("Schedule", "*"));
        queryImpl.addSelectColumn(new Column("NCMConfigAutomationQuery", "*"));

        // Inner joins: a schedule missing its Schedule, Task_Input, NCMConfigAutomationInput,
        // Periodic or NCMConfigAutomationQuery row drops out, and the data object comes back with
        // no NCMConfigAutomation row.
        Join join = new Join("NCMConfigAutomation", "Schedule", new String[] {
                    "SCHEDULE_ID"
                },
                new String[] {
                    "SCHEDULE_ID"
                },
                Join.INNER_JOIN);
        
        queryImpl.addJoin(join);

        join = new Join("Schedule", "Task_Input", new String[] {
                    "SCHEDULE_ID"
                },
                new String[] {
                    "SCHEDULE_ID"
                },
                Join.INNER_JOIN);
        
        queryImpl.addJoin(join);

        // Task_Input names its key INSTANCE_ID while NCMConfigAutomationInput uses INSTANCEID, so
        // the two column arrays differ here.
        join = new Join("Task_Input", "NCMConfigAutomationInput", new String[] {
                    "INSTANCE_ID"
                },
                new String[] {
                    "INSTANCEID"
                },
                Join.INNER_JOIN);
        
        queryImpl.addJoin(join);
        // The four download-input tables are left-joined, so the automation row is kept whether it
        // has a row in none, some or all of them.
        join = new Join("NCMConfigAutomationInput", "NCMVersionDownloadInput", new String[] {
                    "INSTANCEID"
                },
                new String[] {
                    "INSTANCEID"
                },
                Join.LEFT_JOIN);
        
        queryImpl.addJoin(join);
        join = new Join("NCMConfigAutomationInput", "NCMDraftDownloadInput", new String[] {
                    "INSTANCEID"
                },
                new String[] {
                    "INSTANCEID"
                },
                Join.LEFT_JOIN);
        
        queryImpl.addJoin(join);
        join = new Join("NCMConfigAutomationInput", "NCMLabelDownloadInput", new String[] {
                    "INSTANCEID"
                },
                new String[] {
                    "INSTANCEID"
                },
                Join.LEFT_JOIN);
        
        queryImpl.addJoin(join);
        join = new Join("NCMConfigAutomationInput", "NCMConfigDownloadInput", new String[] {
                    "INSTANCEID"
                },
                new String[] {
                    "INSTANCEID"
                },
                Join.LEFT_JOIN);
        
        queryImpl.addJoin(join);

        join = new Join("Schedule", "Periodic", new String[] {
                    "SCHEDULE_ID"
                },
                new String[] {
                    "SCHEDULE_ID"
                },
                Join.INNER_JOIN);
        
        queryImpl.addJoin(join);

        join = new Join("NCMConfigAutomation", "NCMConfigAutomationQuery", new String[] {
                    "SCHEDULE_ID"
                },
                new String[] {
                    "SCHEDULE_ID"
                },
                Join.INNER_JOIN);
        
        queryImpl.addJoin(join);

        Criteria cri = new Criteria(new Column("NCMConfigAutomation",
                "SCHEDULE_ID"),
                scheduleId,
                QueryConstants.EQUAL);
        queryImpl.setCriteria(cri);
        return persistence.get(queryImpl);
    }

    /**
     * Applies a new run time and comment to the schedule. Every failure, a past time included, is
     * caught, logged, turned into a message key and marks the transaction for rollback; the
     * browser returns to the root view either way.
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx,
            HttpServletRequest request,
            HttpServletResponse response,
            String eventType)
            throws Exception {
        logger.log(Level.FINEST, "processEvent called in NCMConfigAutomationPropertiesViewController");

        String scheduleIdStr = request.getParameter("SCHEDULE_ID");
        logger.log(Level.FINE, "Schedule Id : " + scheduleIdStr);

        String newComment = request.getParameter("COMMENT");

        NCMLookupUtil.getInstance().getPersistence();
        String msgKey = "ncm.ConfigAutomationUpdateSuccess";
        boolean isSuccessMsg = true;

        try {
            DataObject dataObject = getConfigAutomationDO(new Long(scheduleIdStr));
            long scheduleTime = getScheduledTime(request);
            long currentTime = System.currentTimeMillis();

            // Only a time strictly before now is rejected; a time equal to the current millisecond
            // passes. This NCMException is handled by the catch below like any other failure.
            if (currentTime > scheduleTime)

            {
                throw new NCMException("Invalid shedule time given",
                        10020);
            }

            Row perScheduleRow = dataObject.getRow("Periodic");
            Timestamp timeStamp = new Timestamp(scheduleTime);

            // Equal start and end dates with a zero period in seconds turn the schedule into a
            // single run at the chosen time, whatever its earlier recurrence was.
            perScheduleRow.set("START_DATE", timeStamp);
            perScheduleRow.set("END_DATE", timeStamp);
            perScheduleRow.set("TIME_PERIOD", new Long(0));
            perScheduleRow.set("UNIT_OF_TIME", "Seconds");
            dataObject.updateRow(perScheduleRow);
            dataObject.set("NCMConfigAutomation", "ANNOTATION", newComment);
            (NCMScheduleDownload.getInstance()).updateSchedule(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
            isSuccessMsg = false;

            // A specific key that NCMClientUtil returns for a known failure wins; otherwise the
            // key comes from removeSuccessWithFailure applied to the success key.
            String errorKey = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);

            if (errorKey != null) {
                msgKey = errorKey;
            } else {
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            }

            // The exception is swallowed here, so the transaction has to be marked for rollback
            // explicitly instead of being aborted by a thrown exception.
            NCMClientUtil.markTransactionForRollback();
        }

        // Added on both paths, with isSuccessMsg telling whether msgKey is a success or a failure
        // message.
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);

        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

    /**
     * Joins SCHEDULE_DATE, SCHEDULE_HOUR and SCHEDULE_MINUTE as "date hour:minute" and parses it
     * with MM/dd/yyyy HH:mm in the JVM's default time zone, returning epoch milliseconds. Numeric
     * fields parse regardless of digit count, so hour 9 and minute 5 give "9:5", read as 09:05. A
     * missing parameter becomes the text null and parse throws ParseException.
     */
    public long getScheduledTime(HttpServletRequest request)
            throws Exception {
        String scheduleDate = request.getParameter("SCHEDULE_DATE");
        String scheduleHour = request.getParameter("SCHEDULE_HOUR");
        String scheduleMinute = request.getParameter("SCHEDULE_MINUTE");
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        Date scheduleTime = sdf.parse(scheduleDate + " " + scheduleHour + ":" + scheduleMinute);

        return scheduleTime.getTime();
    }

    /**
     * Fetches the NCMConfigAutomation row by its SCHEDULE_ID key and returns its LOGIN_ID, which
     * processPreRendering uses to pick the device restriction.
     */
    private Long getScheduleCreatedLoginID(Long scheduleId) throws Exception {
        Row pkRow = new Row("NCMConfigAutomation");
        pkRow.set("SCHEDULE_ID", scheduleId);
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dataObject = persistence.get("NCMConfigAutomation", pkRow);
        return ((Long)dataObject.getFirstValue("NCMConfigAutomation", "LOGIN_ID"));
    }
}
