/*
 * Limits a table query to one resource's configuration versions inside a time window. The window
 * comes from the request's TIME_DURATION, else from the value saved in view state, else it ends
 * now. A window that was given is written back to view state so later requests without the
 * parameter reuse it.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 *<b>ConfigViewTableRetrieverAction:</b>
 *
 * setCriteria method of this class changes the Query according to the duration selected.
 * The resourceid and duration are obtained from the request and then the criteria is set;
 * without a duration the last seven days are used.
 */
public class ConfigViewTableRetrieverAction extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(ConfigViewTableRetrieverAction.class.getName());

    @Override
    public void setCriteria(SelectQuery query,ViewContext viewCtx) 
    {
		Calendar calendar = Calendar.getInstance();
	
		HttpServletRequest request = viewCtx.getRequest();
		String resId = request.getParameter("RESOURCEID");
		String timeDuration = request.getParameter("TIME_DURATION");
		
		long startTime = 0, endTime = 0;
		
		if(timeDuration == null){
			timeDuration = (String)viewCtx.getStateParameter("TIME_DURATION");}
		if(timeDuration != null){
			// The value is "start,end" in epoch milliseconds, e.g. "1000,5000" gives startTime
			// 1000 and endTime 5000; this parsing is outside the try, so a value without a comma
			// or with a non-numeric part throws out of setCriteria.
			String[] values = timeDuration.split(",");
			startTime = new Long(values[0]);
			endTime = new Long(values[1]);
			viewCtx.setStateParameter("TIME_DURATION",timeDuration);
		}
		else{
			endTime = calendar.getTimeInMillis();
			// one week in milliseconds
			startTime = endTime - 604800000L;
		}
		
		// Without RESOURCEID the method returns before super.setCriteria, so no criteria are added
		// at all.
		if(resId == null)
		{
			return;
		}
        String viewName = viewCtx.getModel().getViewName();
		logger.finest("viewname : "+viewName);
        try
        {
			Criteria c =null;
			
            // Only these two view names get the resource and time filter; any other view goes on
            // to super unchanged.
            if(viewName.equals("NCMConfigview") || viewName.equals("NCMConfigurationView")){
				
				c = new Criteria(new Column("NCMResource","RESOURCEID"),resId,QueryConstants.EQUAL);
				// Both bounds are strict, so versions stamped exactly at the start or end time are
				// excluded.
				Criteria criteria = new Criteria(new Column("NCMVersion","TIMESTAMP"),new Timestamp(startTime),QueryConstants.GREATER_THAN);
				criteria = criteria.and(new Criteria(new Column("NCMVersion","TIMESTAMP"),new Timestamp(endTime),QueryConstants.LESS_THAN));
				query.setCriteria(c.and(criteria));
			}
           
        }
		catch(Exception e)
		{
			// Failures are only logged, and the base criteria are still applied below.
			logger.log( Level.SEVERE, "Exception while setting criteria for query in ChangeMgmtTableRetrieverAction",e );
        }
		super.setCriteria( query,viewCtx );
    }
}//end of ConfigViewTableRetrieverAction
