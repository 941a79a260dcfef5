/*
 * Restricts the configuration change table to NCMVersion rows inside a time window, excluding
 * version 1 and limited to devices the logged-in user may see. The window comes from the
 * TIME_DURATION request attribute, otherwise from the view's stored state, otherwise the last
 * seven days. A supplied window is saved back into view state so later requests reuse it. Any
 * error building the criteria is rethrown as a RuntimeException, so the base setCriteria is then
 * skipped.
 */
package com.adventnet.ncm.client.change;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMChangeTRAction extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(NCMChangeTRAction.class.getName());

    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        Calendar calendar = Calendar.getInstance();
        HttpServletRequest request = viewCtx.getRequest();
        String timeDuration = (String) request.getAttribute("TIME_DURATION");
        long startTime = 0, endTime = 0;

        if (timeDuration == null) {
            timeDuration = (String) viewCtx.getStateParameter("TIME_DURATION");
        }

        if (timeDuration != null) {
            // TIME_DURATION holds start and end epoch milliseconds separated by a comma; for
            // example "1000,5000" gives startTime 1000 and endTime 5000.
            String[] values = timeDuration.split(",");
            startTime = new Long(values[0]).longValue();
            endTime = new Long(values[1]).longValue();
            viewCtx.setStateParameter("TIME_DURATION", timeDuration);
        } else {
            endTime = calendar.getTimeInMillis();
            // The long literal gives 604,800,000 ms, which puts the start seven days before now.
            startTime = endTime - 7 * 24 * 60 * 60 * 1000l;
        }

        String viewName = viewCtx.getModel().getViewName();
        logger.finest("Table Reteriver Action -->viewname : " + viewName);

        try {
            // Both bounds are strict, so a change stamped exactly at the start or end time is left
            // out.
            Criteria criteria = new Criteria(new Column("NCMVersion", "TIMESTAMP"), new Timestamp(startTime), QueryConstants.GREATER_THAN);
            criteria = criteria.and(new Criteria(new Column("NCMVersion", "TIMESTAMP"), new Timestamp(endTime), QueryConstants.LESS_THAN));
            criteria = criteria.and(new Criteria(new Column("NCMVersion", "VERSION_NO"), new Integer(1), QueryConstants.NOT_EQUAL));

            final Long loginID = NCMUserMgmtUtil.getInstance().getLoginID(viewCtx.getRequest());
            final Criteria resCriteria = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(loginID);
            criteria = criteria.and(resCriteria);

            // This replaces any criteria already on the query rather than adding to it.
            query.setCriteria(criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting criteria for query in ChangeMgmtTableRetrieverAction", e);
            throw new RuntimeException(e);
        }
        super.setCriteria(query, viewCtx);
    }
}
