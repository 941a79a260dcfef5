/*
 * Restricts the config change devices table using the criteria stored for the view, split into a
 * resource part (left) and a time part (right). When SELECTED_DATE is given, the time part is
 * rebuilt from the stored window and that date. The result is then applied through
 * updateConfigChangesReportCriteria with the CHANGE_TYPE parameter. Errors are logged, and the
 * base setCriteria is always called.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMConfigChangedDevicesTRAction extends TableRetrieverAction {
	
	private static Logger logger = Logger.getLogger(NCMConfigChangedDevicesTRAction.class.getName());
	
	public void setCriteria(SelectQuery query,ViewContext viewCtx){
		try{
			HttpServletRequest request = viewCtx.getRequest();
			String changeType = request.getParameter("CHANGE_TYPE"); 
			String selectedDate = request.getParameter("SELECTED_DATE");
			logger.log(Level.FINEST, "Request Change Type : {0}, Selected Date : {1}", new Object[]{changeType,selectedDate});
	
			
			ReportUtil reportUtil = ReportUtil.getInstance();
			
			Criteria tempCriteria = reportUtil.getCriteriaFromDB(viewCtx,reportUtil.getConfigFileTableProperties());
			Criteria resCriteria = tempCriteria.getLeftCriteria();
			
			Criteria timeCriteria = tempCriteria.getRightCriteria();
			
			if(selectedDate != null){
				//Get the constructed timeCriteria for regeneration of config change devices table.
				Criteria startTimeCri = timeCriteria.getLeftCriteria();
				Criteria endTimeCri = timeCriteria.getRightCriteria();
				long startTime = ((Timestamp)startTimeCri.getValue()).getTime();
				long endTime = ((Timestamp)endTimeCri.getValue()).getTime();
				// The window is passed as "start,end" in epoch milliseconds, for example
				// "1000,2000".
				String timeDuration = String.valueOf(startTime)+","+String.valueOf(endTime);
				timeCriteria = reportUtil.constructTimeCriteria(timeDuration,selectedDate);
			}
			
			reportUtil.updateConfigChangesReportCriteria(query,resCriteria,timeCriteria,changeType,request);
			
			logger.log(Level.FINEST, "Criteria : {0}", query.getCriteria());
		} catch(Exception e){
			logger.log(Level.SEVERE,"Exception while setting criteria in the ConfigurationChange Table view ",e);
		}
		super.setCriteria(query, viewCtx);
	}

}
