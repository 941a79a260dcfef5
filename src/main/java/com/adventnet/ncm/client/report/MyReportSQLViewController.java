package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.SqlViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MyReportSQLViewController extends SqlViewController {
	private static Logger logger=Logger.getLogger(MyReportSQLViewController.class.getName());

	/**
	 * Supplies MYCRITERIA as a criteria string; every other variable is resolved by the base
	 * controller.
	 */
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		if("MYCRITERIA".equals(variableName)){
			//this method is to return the criteria for view
			try{
				Criteria finalCriteria=null;
				HttpServletRequest request=viewCtx.getRequest();
				// CSV requests, in any letter case, read the stored criteria. All other requests
				// build it from request parameters.
				String reportType=request.getParameter("REPORT_TYPE");
				//if report type is csv then read the criteria from db.
				if(reportType!=null && reportType.equalsIgnoreCase("CSV")){
					//Get the criteria from db configfiletableproperties.
					finalCriteria=ReportUtil.getInstance().getCriteriaFromDB(viewCtx,ReportUtil.getInstance().getConfigFileTableProperties());
				}else{
					finalCriteria=ReportUtil.getInstance().getCriteriaFromRequest(null, viewCtx);
				}
				logger.log(Level.FINE,"Criteria associated is :"+finalCriteria);
				return(finalCriteria.toString());
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception while setting criteria in ",e);
				// On any failure, including a null criteria, the fixed string "1 = 1" (every row) is returned
				// instead of failing the view.
				return("1 = 1") ;
			}
		}
		else {
			return super.getVariableValue(viewCtx, variableName);
		}
	}

}
