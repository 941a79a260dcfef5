/*
 * Builds rows for a dashboard table listing recent configuration changes. It first chooses the
 * resource ids to report on: either one report resource, or the resources of a saved selection
 * query resolved for the analysed login. That choice is written back to view state. It then runs
 * raw SQL in the configured database's dialect to fetch up to five latest changes, excluding
 * version 1, for those ids. Each result row becomes a "||"-joined string whose four values line up
 * with the header. An empty id list skips the query and yields a model with no rows.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.CustomTableModel;
import com.adventnet.client.components.table.web.CustomTableModelRenderer;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ConfigDashBoardTableRenderer implements CustomTableModelRenderer {
	
	public CustomTableModel renderModel(HashMap tableParams, ViewContext viewCtx) throws Exception  {
		// Column names separated by "||"; each row string built below must give its values in this
		// same order.
		String header="RESOURCEID||RESOURCENAME||TIMESTAMP||CHANGED_BY" ; 
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		HttpServletRequest request = viewCtx.getRequest();
		// The DBName setting picks the SQL dialect below: "mssql" uses TOP 5, and "mysql" and any
		// other value use LIMIT 5.
		String usedDB = PersistenceInitializer.getConfigurationValue("DBName");
		ReportUtil reportutil = ReportUtil.getInstance();
		Long resourceId = reportutil.getResourceIdForReport(viewCtx);
		List resIdList = new ArrayList();
		// A report resource takes precedence over any selection query. It is kept in view state
		// under the key REPORT_RESOURCEIID as spelled here.
		if(resourceId!=null){
		    resIdList.add(resourceId); 
		    viewCtx.setStateParameter("REPORT_RESOURCEIID",resourceId.toString());
		}
		else{
        // The selection query id is looked up in order: request attribute (which must already be a
        // Long), then request parameter, then view state. If all three are absent, new Long(null)
        // throws NumberFormatException, which propagates out of renderModel.
        Long queryId=(Long)request.getAttribute("SELECTQUERYID_STR");
        if(queryId==null){
        	String queryIdObj=request.getParameter("SELECTQUERYID_STR");
        	if(queryIdObj!=null){
        		queryId=new Long(queryIdObj);
        	}
        	else{
                queryId=new Long((String)viewCtx.getStateParameter("SELECTQUERYID_STR"));       		
        	}
        }	
        // Saving the id lets a later render with neither attribute nor parameter still resolve it
        // from view state.
        viewCtx.setStateParameter("SELECTQUERYID_STR",queryId.toString());
        Long loginID=NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
        resIdList = DeviceChooserUtil.getInstance().getAssociatedResourceIdsUsingSQForUser(queryId,loginID);
        }

	    // ridIn stays empty and rowData stays empty when no ids were found, since the query is
	    // built only inside the check below.
	    String ridIn = "";
	    String ridList = resIdList.toString();
	     ArrayList rowData = new ArrayList();

	    if(!resIdList.isEmpty()){

	    // strip the surrounding brackets of the list's string form to get a comma separated id list
	    int end = ridList.indexOf("]");
	    // For example the list [101, 205] prints as "[101, 205]" and yields "101, 205", which is
	    // spliced into the IN (...) clause.
	    ridIn = ridList.substring(1, end);
	    String queryStr="";
	    // All three variants filter out VERSION_NO 1 and sort newest first, but they group
	    // differently. The mssql form groups by resource, name and author, taking the maximum
	    // version id and timestamp per group.
	    if(usedDB.equals("mssql")){
	      queryStr = "select top 5 RESOURCENAME,NCMResourceConfigFile.RESOURCEID as RESOURCEID,max(NCMVersion.VERSION_ID) as VERSION_ID, max(NCMVersion.TIMESTAMP) as TIMESTAMP, CHANGED_BY "+
	                                 "from NCMVersion inner join NCMConfigFileVersion on NCMConfigFileVersion.VERSION_ID=NCMVersion.VERSION_ID "+
	                                 "inner join NCMConfigFile on NCMConfigFile.FILE_ID=NCMConfigFileVersion.FILE_ID "+
	                                 "inner join NCMResourceConfigFile on NCMResourceConfigFile.FILE_ID=NCMConfigFileVersion.FILE_ID "+
	                                 "inner join Resources on Resources.RESOURCEID=NCMResourceConfigFile.RESOURCEID "+
	                                 "where NCMVersion.VERSION_NO!=1 and NCMResourceConfigFile.RESOURCEID in ("+ridIn+" ) "
	                                 +"group by RESOURCENAME,NCMResourceConfigFile.RESOURCEID,CHANGED_BY order by TIMESTAMP DESC" ;
	    }
	    else if(usedDB.equals("mysql")){
	    	queryStr="select RESOURCENAME,NCMVersion.VERSION_ID,NCMResourceConfigFile.RESOURCEID as RESOURCEID, max(NCMVersion.TIMESTAMP) as TIMESTAMP, CHANGED_BY "+
              		  "from NCMVersion inner join NCMConfigFileVersion on NCMConfigFileVersion.VERSION_ID=NCMVersion.VERSION_ID "+
              		  "inner join NCMConfigFile on NCMConfigFile.FILE_ID=NCMConfigFileVersion.FILE_ID "+
                   "inner join NCMResourceConfigFile on NCMResourceConfigFile.FILE_ID=NCMConfigFileVersion.FILE_ID "+
              		  "inner join Resources on Resources.RESOURCEID=NCMResourceConfigFile.RESOURCEID "+
              		  "where NCMVersion.VERSION_NO!=1  and NCMResourceConfigFile.RESOURCEID in ("+ridIn+" ) "+    
                   "group by NCMVersion.TIMESTAMP desc limit 5" ;
	    }
	    else{
	    queryStr = "select RESOURCENAME,NCMVersion.VERSION_ID,NCMResourceConfigFile.RESOURCEID as RESOURCEID, max(NCMVersion.TIMESTAMP) as TIMESTAMP, CHANGED_BY "+
               		  "from NCMVersion inner join NCMConfigFileVersion on NCMConfigFileVersion.VERSION_ID=NCMVersion.VERSION_ID "+
               		  "inner join NCMConfigFile on NCMConfigFile.FILE_ID=NCMConfigFileVersion.FILE_ID "+
                    "inner join NCMResourceConfigFile on NCMResourceConfigFile.FILE_ID=NCMConfigFileVersion.FILE_ID "+
               		  "inner join Resources on Resources.RESOURCEID=NCMResourceConfigFile.RESOURCEID "+
               		  "where NCMVersion.VERSION_NO!=1 and NCMResourceConfigFile.RESOURCEID in ("+ridIn+" ) "+    
                    "group by NCMResourceConfigFile.RESOURCEID,Resources.RESOURCENAME,NCMVersion.VERSION_ID,NCMVersion.CHANGED_BY "+
                    			"order by TIMESTAMP  desc limit 5" ;
	    }
	    ResultSet confRS=null;
	    ResultSet changedByRS=null;
	    
        Statement changedBySt = null;
        Statement confSt = null;

        String version_id="";
	    ArrayList verIdList = new ArrayList();
	    try{
	    conn = relapi.getConnection();
	    changedBySt = conn.createStatement();
	    confSt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
	    confRS = confSt.executeQuery(queryStr);
		// Rows are read forward once; the number of rows is bounded by the TOP or LIMIT in the
		// query.
		while(confRS.next()){
                   version_id = confRS.getString("VERSION_ID");
		   String resource_id = confRS.getString("RESOURCEID");
		   String resource_name = confRS.getString("RESOURCENAME");
		   String timestamp = confRS.getString("TIMESTAMP");
		   String changed_by = confRS.getString("CHANGED_BY");
		   
		   // A null column value shows up as the text "null" in the row string.
		   String rowDataStr=resource_id+"||"+resource_name+"||"+timestamp+"||"+changed_by;
		   rowData.add(rowDataStr);
		   }
	    }
	    finally
	    {
	    	// Runs whether or not the query fails, closing both result sets, both statements and
	    	// the connection; any exception still propagates to the caller.
	    	NCMServerUtil.closeResultSet(confRS);
	    	NCMServerUtil.closeResultSet(changedByRS);
	    	NCMServerUtil.closeStatement(confSt);
	    	NCMServerUtil.closeStatement(changedBySt);
	    	NCMServerUtil.closeConnection(conn);
		    
	    }
	    }
	    
	 // The model pairs the collected rows with the header; rowData is empty when there were no
	 // resource ids.
	 CustomTableModel model = new CustomTableModel(rowData,header, viewCtx);
	    return model;
		
	}

}
