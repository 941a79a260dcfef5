/*
 * Builds the row criteria for report tables from the request. For CSV export, the criteria stored
 * with the config file table properties are applied, and the method returns early. Otherwise, the
 * combined criteria from the request is split into a resource part (left) and a time part (right).
 * CUSTOMIZE_DATA_VIEWNAME then decides how they are used: config change views, conflict views, the
 * two home page customization views, and all other views each get different handling. Exceptions
 * are logged, and the base setCriteria still runs.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MyReportTableRetrieverAction extends TableRetrieverAction {
		
	private static Logger logger=Logger.getLogger(MyReportTableRetrieverAction.class.getName());
	
	public void setCriteria(SelectQuery query,ViewContext viewCtx){
		try{
			HttpServletRequest request = viewCtx.getRequest();
			ReportUtil reportUtil = ReportUtil.getInstance();
			//Get the associated view name
			String viewName=viewCtx.getModel().getViewName();
			String customizeDataViewName=request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
			
			//if generating reports as csv then get criteria from db
			String reportType=request.getParameter("REPORT_TYPE");
			if(reportType!=null && reportType.equalsIgnoreCase("CSV")){
				reportUtil.updateCriteria(query,reportUtil.getCriteriaFromDB(viewCtx,reportUtil.getConfigFileTableProperties()));
				logger.log(java.util.logging.Level.FINEST,"Criteria associated is :"+query.getCriteria());
				super.setCriteria(query,viewCtx);
				// Returning here keeps the base setCriteria at the end of the method from running
				// a second time.
				return;
			}
			
			//Get exploded criteria.... Resource ids and time value as a criteria item.
			Criteria totalCriteria=reportUtil.getCriteriaFromRequest(query, viewCtx);
			// This relies on getCriteriaFromRequest building the criteria as resource AND time,
			// with the resource part on the left.
			Criteria resCriteria=totalCriteria.getLeftCriteria();
			Criteria timeCriteria=totalCriteria.getRightCriteria();
			
			// A missing CUSTOMIZE_DATA_VIEWNAME throws NullPointerException here, which is caught,
			// so none of the branches apply any criteria.
			if(customizeDataViewName.equals("ConfigChangesReport_RTab") || customizeDataViewName.equals("ConfigChangesReport_DG") || customizeDataViewName.equals("ConfigChangesReport_Device") || customizeDataViewName.equals("ConfigChangeTrendReport_RTab") || customizeDataViewName.equals("ConfigChangeTrendReport_DG") || customizeDataViewName.equals("ConfigChangeTrendReport_Device")){
				String changeType="UNCHANGED";
				// Only the ConfigChangesReportTab_Changed view asks for CHANGED; every other view
				// name under these report views gets UNCHANGED.
				if(viewName.equals("ConfigChangesReportTab_Changed")){
					changeType="CHANGED";
				}
				reportUtil.updateConfigChangesReportCriteria(query,resCriteria,timeCriteria,changeType,request);
			}else if(customizeDataViewName.equals("ConflictReport_RTab") || customizeDataViewName.equals("ConflictReport_DG")){
				String conflictType=request.getParameter("CONFLICT_TYPE");
				DataObject dobj=reportUtil.getConflictDevicesDO(totalCriteria,conflictType);
				List list=reportUtil.constructResourceList(dobj);
				// The conflicting devices found for CONFLICT_TYPE are turned into a Long array for
				// the IN criteria, so the list elements must be Long.
				Criteria newCriteria=new Criteria(new Column("Resources","RESOURCEID"),list.toArray(new Long[list.size()]),QueryConstants.IN);
				reportUtil.updateCriteria(query,newCriteria);
			}else if(!customizeDataViewName.equals("HomePageDataCustomizationView") && !customizeDataViewName.equals("OPMHomeWidgetCustomizationView")){
				// Views other than the two home page customization views get the full resource and
				// time criteria.
				reportUtil.updateCriteria(query,reportUtil.getCriteriaFromRequest(query,viewCtx));
			}else{
				//only the resource criteria applies to the home page customization views
				reportUtil.updateCriteria(query,resCriteria);
			}
			
			logger.log(java.util.logging.Level.FINEST,"Criteria associated is :"+query.getCriteria());
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while setting criteria in reports.",e);
		}
		super.setCriteria(query, viewCtx);
	}

}
