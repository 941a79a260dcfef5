/*
 * Narrows the config-change trend table by reading the view's stored criteria and splitting it
 * into a resource part (left) and a time-range part (right). Either part can then be replaced from
 * request parameters. Both are handed to ReportUtil, which updates the query for "CHANGED"
 * entries. When the stored criteria has no time part, the base retrieval runs unchanged.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ConfigChangeTrendTRAction extends TableRetrieverAction{
	private static Logger logger =Logger.getLogger(ConfigChangeTrendTRAction.class.getName());
	
	public ConfigChangeTrendTRAction(){
	}
	
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx)
	{
		try {
			HttpServletRequest request = viewCtx.getRequest();
			ReportUtil reportUtil = ReportUtil.getInstance();
			String selectedDate = request.getParameter("SELECTED_DATE");
			Criteria viewCriteria=reportUtil.getCriteriaFromDB(viewCtx,reportUtil.getConfigFileTableProperties());
			Criteria resCriteria = viewCriteria.getLeftCriteria();
			Criteria timeCriteria = viewCriteria.getRightCriteria();
			if(timeCriteria==null){
				// shown without a report of changes over time (CUSTOMIZE_DATA_VIEWNAME), the view has no time range and lists every change
				super.setCriteria(query,viewCtx);
				return;
			}
			String reportResourceId = request.getParameter("REPORT_RESOURCEID");
			// REPORT_RESOURCEID replaces the stored resource criteria with a single-resource
			// match. A non-numeric value throws NumberFormatException, which the catch below turns
			// into a RuntimeException.
			if(reportResourceId!=null){
				// 0 = equal
				resCriteria = new Criteria(new Column("Resources","RESOURCEID"),new Long(reportResourceId),QueryConstants.EQUAL); 
			}
			Criteria startTimeCri = timeCriteria.getLeftCriteria();
			Criteria endTimeCri = timeCriteria.getRightCriteria();
			// The time criteria must itself be a left/right pair holding Timestamp values. Start
			// and end become epoch milliseconds joined as "start,end", e.g. 1000 and 2000 give
			// "1000,2000", which is the form constructTimeCriteria receives.
			long startTime = ((Timestamp)startTimeCri.getValue()).getTime();
			long endTime = ((Timestamp)endTimeCri.getValue()).getTime();
			String timeDuration=String.valueOf(startTime)+","+String.valueOf(endTime);
			logger.log(Level.FINEST,"Given values SelectedDate="+selectedDate+", TimeDuration="+timeDuration);
			// With SELECTED_DATE present, the time range is rebuilt from that date and the stored
			// duration; otherwise the stored range is used as is.
			if(selectedDate!=null){
				timeCriteria=reportUtil.constructTimeCriteria(timeDuration,selectedDate);
			}
			ReportUtil.getInstance().updateConfigChangesReportCriteria(query,resCriteria,timeCriteria, "CHANGED", request);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while setting criteria in the Config Change Trend Home view ",e);
			throw new RuntimeException("Unable to set criteria for the Config Change Trend Home view", e);
		}
		super.setCriteria(query,viewCtx);
	}
 		
}
