/*
 * Builds the dashboard table of the top five compliance policies by summed violation counts for a
 * set of devices. The set is either the report's single resource or the resources a saved query
 * resolves to for the analyzed login, and the chosen id is written back into view state for later
 * renders. A vendor-specific SQL string for mysql, mssql or postgres runs over a raw JDBC
 * connection. Each result row becomes a "||"-joined string in header order, wrapped in a
 * CustomTableModel.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.CustomTableModel;
import com.adventnet.client.components.table.web.CustomTableModelRenderer;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.report.ReportUtil;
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

public class CompDashBoardTableRenderer implements CustomTableModelRenderer
{
    public CustomTableModel renderModel(HashMap tableParams,ViewContext viewCtx) throws Exception
    {

        // header for custom table
        String header = "COMPPOLICY_ID||COMPPOLICY_NAME||CRITICAL_COUNT||MAJOR_COUNT||WARNING_COUNT||SUCCESS_COUNT";
        RelationalAPI relapi = RelationalAPI.getInstance();
        // Only "mysql", "mssql" and "postgres" get a query; any other name leaves queryStr empty.
        String usedDB = PersistenceInitializer.getConfigurationValue("DBName");
        String queryStr="";
        HttpServletRequest request = viewCtx.getRequest();
        ReportUtil reportutil = ReportUtil.getInstance();
        Long resourceId = reportutil.getResourceIdForReport(viewCtx);
        List resIdList  = new ArrayList();
		if(resourceId!=null)
		{
			resIdList.add(resourceId);
			viewCtx.setStateParameter("REPORT_RESOURCEIID",resourceId.toString());
		}
		else{

			// The query id is looked up first in the request attribute, then the request
			// parameter, then view state. If all three are missing, new Long(null) throws
			// NumberFormatException.
			Long queryId = (Long) request.getAttribute("SELECTQUERYID_STR");
			if(queryId==null){
				String queryIdObj   = request.getParameter("SELECTQUERYID_STR");
				if(queryIdObj!=null){
					queryId = new Long(queryIdObj);
				}
				else{
					queryId 			= new Long((String)viewCtx.getStateParameter("SELECTQUERYID_STR"));
				}
			}

			// Saved so that a later render of this view without the parameter still finds the
			// query.
			viewCtx.setStateParameter("SELECTQUERYID_STR",queryId.toString());

			Long loginID = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);

			resIdList = DeviceChooserUtil.getInstance().getAssociatedResourceIdsUsingSQForUser(queryId,loginID);
		}

        String ridIn="";
        // Relies on the bracketed List.toString format. For example, "[101, 102]" is cut to "101,
        // 102" and dropped straight into the IN clause.
        String ridList = resIdList.toString();

        ArrayList rowData = new ArrayList();

        // With no resources no query runs, and the model has the header but no rows.
        if(!resIdList.isEmpty() )
        {
         int end = ridList.indexOf("]");
         ridIn = ridList.substring(1,end);

        if(usedDB.equals("mysql")){
    	queryStr="select NCMCompliancePolicy.COMPPOLICY_ID as COMP_ID,";
    	queryStr+="COMPPOLICY_NAME,";
    	queryStr+="sum(CRITICAL_COUNT) as CRITICAL_COUNT,";
    	queryStr+="sum(MAJOR_COUNT) as MAJOR_COUNT,";
    	queryStr+="sum(WARNING_COUNT) as WARNING_COUNT,";
    	queryStr+="sum(SUCCESS_COUNT) as SUCCESS_COUNT,";
    	// Policies 1, 2 and 3 get sort keys 10002, 10001 and 10000, so they rank first, in that
    	// order. The rest sort by their critical sum; a policy with 12000 criticals would still
    	// outrank all three.
    	queryStr+="case NCMCompliancePolicy.COMPPOLICY_ID ";
    	queryStr+=" when 1 then  10002";
    	queryStr+=" when 2 then  10001";
    	queryStr+=" when 3 then  10000";
    	queryStr+=" else sum(CRITICAL_COUNT) end as dummy_col";
    	queryStr+=" from NCMCompliancePolicy";
    	queryStr+=" inner join NCMResourcePolicyMap";
    	queryStr+=" on NCMCompliancePolicy.COMPPOLICY_ID=NCMResourcePolicyMap.COMPPOLICY_ID";
    	queryStr+=" where NCMResourcePolicyMap.RESOURCEID in ("+ridIn +")";
    	queryStr+=" and ";
    	// Keeps only policies present in NCMPolicyDGMap or NCMPolicyResourceMap.
    	queryStr+="NCMCompliancePolicy.COMPPOLICY_ID in (select COMPPOLICY_ID from NCMPolicyDGMap union select COMPPOLICY_ID from NCMPolicyResourceMap)";
    	queryStr+=" group by NCMCompliancePolicy.COMPPOLICY_ID order by dummy_col desc limit 5";
            }
            else if(usedDB.equals("mssql")){
        	// Same ranking as the mysql query, with TOP 5 in place of LIMIT.
        	queryStr="select top 5 NCMCompliancePolicy.COMPPOLICY_ID as COMP_ID,";
        	queryStr+="COMPPOLICY_NAME,";
        	queryStr+="sum(CRITICAL_COUNT) as CRITICAL_COUNT,";
        	queryStr+="sum(MAJOR_COUNT) as MAJOR_COUNT,";
        	queryStr+="sum(WARNING_COUNT) as WARNING_COUNT,";
        	queryStr+="sum(SUCCESS_COUNT) as SUCCESS_COUNT,";
        	queryStr+="DUMMY_COUNT =";
        	queryStr+=" CASE NCMCompliancePolicy.COMPPOLICY_ID WHEN 1 then 10002";
        	queryStr+=" WHEN 2 then 10001";
        	queryStr+=" WHEN 3 then 10000";
        	queryStr+=" ELSE sum(CRITICAL_COUNT) END";

        	queryStr+=" from NCMCompliancePolicy";
        	queryStr+=" inner join NCMResourcePolicyMap";
        	queryStr+=" on NCMCompliancePolicy.COMPPOLICY_ID=NCMResourcePolicyMap.COMPPOLICY_ID";
        	queryStr+=" where NCMResourcePolicyMap.RESOURCEID in ("+ridIn +")";
        	queryStr+=" and ";
        	queryStr+="NCMCompliancePolicy.COMPPOLICY_ID in (select COMPPOLICY_ID from NCMPolicyDGMap union select COMPPOLICY_ID from NCMPolicyResourceMap) ";
        	// COMPPOLICY_NAME is added to GROUP BY because SQL Server rejects selected
        	// non-aggregated columns that are missing from it.
        	queryStr+=" group by NCMCompliancePolicy.COMPPOLICY_ID,COMPPOLICY_NAME order by DUMMY_COUNT desc";

            }
            else if(usedDB.equals("postgres")){
    	queryStr="select NCMCompliancePolicy.COMPPOLICY_ID as COMP_ID,";
    	queryStr+="COMPPOLICY_NAME,";
    	queryStr+="sum(CRITICAL_COUNT) as CRITICAL_COUNT,";
    	queryStr+="sum(MAJOR_COUNT) as MAJOR_COUNT,";
    	queryStr+="sum(WARNING_COUNT) as WARNING_COUNT,";
    	queryStr+="sum(SUCCESS_COUNT) as SUCCESS_COUNT,";
    	queryStr+="case NCMCompliancePolicy.COMPPOLICY_ID ";
    	queryStr+=" when 1 then  10002";
    	queryStr+=" when 2 then  10001";
    	queryStr+=" when 3 then  10000";
    	queryStr+=" else sum(CRITICAL_COUNT) end as dummy_col";
    	queryStr+=" from NCMCompliancePolicy";
    	queryStr+=" inner join NCMResourcePolicyMap";
    	queryStr+=" on NCMCompliancePolicy.COMPPOLICY_ID=NCMResourcePolicyMap.COMPPOLICY_ID";
    	queryStr+=" where NCMResourcePolicyMap.RESOURCEID in ("+ridIn +")";
    	queryStr+=" and ";
    	queryStr+="NCMCompliancePolicy.COMPPOLICY_ID in (select COMPPOLICY_ID from NCMPolicyDGMap union select COMPPOLICY_ID from NCMPolicyResourceMap)";
		// Postgres also groups by name, since COMPPOLICY_NAME is selected without an aggregate.
		queryStr+=" group by NCMCompliancePolicy.COMPPOLICY_NAME,NCMCompliancePolicy.COMPPOLICY_ID order by dummy_col desc limit 5";
    }

	ResultSet compRS = null;

    Connection conn = relapi.getConnection();
    Statement st = conn.createStatement();

    String comppolicy_id;
    String comppolicy_name ;
    String critical_count;
    String major_count;
    String warning_count;
    String success_count="";
    try
    {
        compRS= st.executeQuery(queryStr);

        while(compRS.next())
        {
            comppolicy_id = compRS.getString("COMP_ID");
            comppolicy_name = compRS.getString("COMPPOLICY_NAME");
            critical_count = compRS.getString("CRITICAL_COUNT");
            major_count = compRS.getString("MAJOR_COUNT");
            warning_count = compRS.getString("WARNING_COUNT");
            success_count = compRS.getString("SUCCESS_COUNT");
            // Columns are joined in the same order as the header, so both must change together.
            rowData.add(comppolicy_id+"||"+comppolicy_name+"||"+critical_count+"||"+major_count+"||"+warning_count+"||"+success_count);
        }

    }
    finally
    {
        // The result set, statement and connection are closed in that order, whether or not the
        // query throws.
        NCMServerUtil.closeResultSet(compRS);
        NCMServerUtil.closeStatement(st);
        NCMServerUtil.closeConnection(conn);
    }
		}
        // Built outside the resource check, so an empty device set still yields a table with
        // headers.
        CustomTableModel model = new CustomTableModel(rowData,header,viewCtx);

        return model;
    }

}
