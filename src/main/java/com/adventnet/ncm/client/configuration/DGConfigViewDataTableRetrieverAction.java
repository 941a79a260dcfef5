/*
 * Narrows the table query behind the device-group configuration view to versions of the group's
 * resources taken inside a time window. setCriteria builds a resource-id IN filter and a timestamp
 * range, ANDs them onto the query, and then hands over to the parent class. The window comes from
 * the request, else from the view's saved state, else a seven-day default.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class  DGConfigViewDataTableRetrieverAction extends TableRetrieverAction{
    
    private static Logger logger = Logger.getLogger(DGConfigViewDataTableRetrieverAction.class.getName());
    
    /**
     * Only the view named NCMConfigView_DG_View gets the filter; for every other view the query
     * reaches super.setCriteria untouched.
     */
    public void setCriteria(SelectQuery query, ViewContext viewCtx){
        HttpServletRequest request = viewCtx.getRequest();
        Calendar calendar = Calendar.getInstance();
        String viewName = viewCtx.getModel().getViewName();
        logger.log(Level.FINEST,"ViewName"+viewName);
        try{
		    String dgID = request.getParameter("DEVICE_GROUP_ID");
            if(viewName.equals("NCMConfigView_DG_View")){
                List resourceIdList = null;
                String timeDuration = request.getParameter("TIME_DURATION");
                long startTime = 0;
                long endTime = 0;
                // A request value wins over the saved state parameter, and whichever one is used
                // is written back to state, so later requests without TIME_DURATION keep the same
                // window.
                if(timeDuration == null){
                    timeDuration = (String) viewCtx.getStateParameter("TIME_DURATION");
                }
                if(timeDuration != null){
                    // TIME_DURATION holds two epoch-millisecond values joined by a comma, start
                    // first: "1000,5000" gives startTime 1000 and endTime 5000; a value with no
                    // comma throws on values[1] and lands in the catch.
                    String[] values = timeDuration.split(",");
                    startTime = new Long(values[0]);
                    endTime = new Long(values[1]);
                    viewCtx.setStateParameter("TIME_DURATION",timeDuration);
                }
                else{
                    // default to the last seven days
                    endTime = calendar.getTimeInMillis();
                    // Seven days is 604,800,000 ms, which still fits in int arithmetic before it
                    // is subtracted from the long endTime.
                    startTime = endTime-(1000*60*60*24*7);
                }
                // A missing DEVICE_GROUP_ID makes new Long(null) throw NumberFormatException,
                // which is handled by the catch below.
                resourceIdList = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(new Long(dgID),request);
                Criteria resCriteria = new Criteria(new Column("NCMResourcesInfo","RESOURCEID"),resourceIdList.toArray(new Long[resourceIdList.size()]),QueryConstants.IN);
                // Both bounds are strict, so a version stamped exactly at startTime or endTime is
                // excluded.
                Criteria criteria = new Criteria(new Column("NCMVersion","TIMESTAMP"), new Timestamp(startTime), QueryConstants.GREATER_THAN);
                criteria = criteria.and(new Criteria(new Column("NCMVersion","TIMESTAMP"), new Timestamp(endTime), QueryConstants.LESS_THAN));
                query.setCriteria(resCriteria.and(criteria));
                }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception while setting criteria for query in DDSwitchDataTableRetrieverAction", e);
            // Any failure while building the filter replaces the query's criteria with a single
            // comparison of RESOURCEID against null, and the parent is still called afterwards.
            query.setCriteria(new Criteria(new Column("NCMResourcesInfo","RESOURCEID"), null, QueryConstants.EQUAL));
        }
        super.setCriteria(query,viewCtx);
        
    }
}
