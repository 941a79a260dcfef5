/*
 * Narrows a report table's query to the devices saved with a custom report. The filter applies
 * only when the view name does not start with NCM_DEVICE_EXPERT_CUSTOMREPORTS and the request
 * carries CUSTOMREPORTID. The report's saved resource ids become an IN criteria on
 * Resources.RESOURCEID, which is ANDed onto whatever criteria the query already has. If any of the
 * three custom column values is selected, the custom column names are refreshed and the cache is
 * cleared. Failures are only logged, and the base setCriteria still runs.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.cache.CacheManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomReportsTRA extends com.adventnet.client.components.table.web.TableRetrieverAction{

	public static Logger logger = Logger.getLogger(CustomReportsTRA.class.getName());	
	
	public void setCriteria(SelectQuery query,ViewContext viewCtx)
 	{	
	
		try
		{
		
			NCMLookupUtil.getInstance().getPersistence();
		    HttpServletRequest request = viewCtx.getRequest();
		    String viewName = viewCtx.getModel().getViewName();
            request.getParameterMap();
            if(!viewName.startsWith("NCM_DEVICE_EXPERT_CUSTOMREPORTS") && request.getParameter("CUSTOMREPORTID")!=null){
		        // A non-numeric CUSTOMREPORTID throws NumberFormatException here, which the catch
		        // below logs, so the query goes on without the resource filter.
		        Long reportId=new Long(request.getParameter("CUSTOMREPORTID"));
            	long[] resArray = CustomReportUtil.getInstance().getResourceIdsOfSavedCR(reportId);
            	// When no saved resource ids come back, the query is left unrestricted.
            	if(resArray!=null){
            		Criteria cri=new Criteria(new Column("Resources","RESOURCEID"),resArray,QueryConstants.IN);
            		Criteria existingCriteria = query.getCriteria();
            		if(existingCriteria !=null){
            			existingCriteria=existingCriteria.and(cri);
            		}else{
            			existingCriteria=cri;
            		}
            		query.setCriteria(existingCriteria);
            		
            		//update the custom column names when any custom column is selected
            		List columnsList=query.getSelectColumns();
            		Column column1=new Column("NCMResourceCustomColumn","COLUMNVALUE1");
            		Column column2=new Column("NCMResourceCustomColumn","COLUMNVALUE2");
            		Column column3=new Column("NCMResourceCustomColumn","COLUMNVALUE3");
            		// The names and cache are refreshed only if one of the three custom value
            		// columns is among the selected columns.
            		if(columnsList.contains(column1) || columnsList.contains(column2) || columnsList.contains(column3)){
	            		CustomReportUtil.getInstance().updateCustomColumnNames(viewName);
	            		//Clear the cache
	            		CacheManager.getCacheRepository().clearCachedData();
            		}
                	
            	}
            }    
		}
		catch(Exception ex)
		{
			         logger.log(Level.FINE,"Exception in TableRetriever of CustomReports",ex.getMessage());
				 }
			        query.toString();
			        // This runs after the try/catch, so the base criteria handling happens even
			        // when the filtering above failed.
			        super.setCriteria(query,viewCtx);
	
	
	}

}
