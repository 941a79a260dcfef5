package com.adventnet.ncm.api.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.JQGridRequestParams;
import com.adventnet.ncm.api.NCMFVDBSyncHandler;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.util.NCMFirmwareVulnerabilityUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.PersistenceInitializer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComplianceRESTApiModule extends DefaultApiHandler {
    private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

    public String naCheckValue(String value) throws Exception {
        if(value == null) {
            return I18N.getMsg("jsp.commonstr.NA", new Object[0]);
        }
        return value;
    }

    public void getComplianceDetailsReport(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        params.resp.sendMapResponse(params,complianceDetailsReport(params));
    }

        public Map complianceDetailsReport(ApiRequestParams params) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Criteria resCriteria = RESTApiQueryUtil.getInstance().criteriaReportRes(params);
        String query = "select NCMResourcePolicyMap.COMPPOLICY_ID,NCMResourcePolicyMap.RESOURCE_POLICY_ID,NCMDevices.RESOURCENAME,NCMDevices.RESOURCEID,NCMCOMPLIANCEPOLICY.COMPPOLICY_NAME,sum(NCMResourcePolicyMap.CRITICAL_COUNT) CRITICAL_COUNT,sum(NCMResourcePolicyMap.MAJOR_COUNT) MAJOR_COUNT,sum(NCMResourcePolicyMap.WARNING_COUNT) WARNING_COUNT,sum(NCMResourcePolicyMap.SUCCESS_COUNT) SUCCESS_COUNT,NCMResourceCompStatus.COMPLIANCE_STATUS,NCMRESOURCECOMPSTATUS.LAST_CHECKED_TIME from NCMDevices left join NCMResourcePolicyMap on NCMDevices.RESOURCEID=NCMResourcePolicyMap.RESOURCEID left join NCMResourceCompStatus on NCMResourcePolicyMap.RESOURCEID=NCMResourceCompStatus.RESOURCEID left join NCMCOMPLIANCEPOLICY on NCMCOMPLIANCEPOLICY.COMPPOLICY_ID=NCMResourcePolicyMap.COMPPOLICY_ID where "+resCriteria.toString()+" group by NCMDevices.RESOURCEID,NCMResourceCompStatus.COMPLIANCE_STATUS," +
        "NCMResourcePolicyMap.COMPPOLICY_ID,NCMCOMPLIANCEPOLICY.COMPPOLICY_NAME,NCMResourcePolicyMap.RESOURCE_POLICY_ID,NCMRESOURCECOMPSTATUS.LAST_CHECKED_TIME";
        JQGridRequestParams jqParams = (JQGridRequestParams)params;
        Map<String,Object> resourceMap = new HashMap<String,Object>();
        resourceMap.put("page", jqParams.ctx.pageNumber);
        ArrayList resourceList = new ArrayList();
        Map tempMap = new HashMap();
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query,conn);
            while(ds.next()) {
                ArrayList tempresourceList = new ArrayList();
                HashMap tempresourceMap = new HashMap(); 
                long resid = 0;
                if(ds.getValue("RESOURCE_POLICY_ID") != null){
                    resid = (long)ds.getValue("RESOURCE_POLICY_ID");
                }
                tempresourceMap.put("id",resid);
                tempresourceList.add(resid);
                tempresourceList.add(ds.getValue("RESOURCENAME"));
                tempresourceList.add((ds.getValue("COMPPOLICY_NAME") != null) ? ds.getValue("COMPPOLICY_NAME") : "NA");
                tempresourceList.add((ds.getValue("COMPLIANCE_STATUS") != null) ? ds.getValue("COMPLIANCE_STATUS") : "NA");
                tempresourceList.add((ds.getValue("CRITICAL_COUNT") != null) ? ds.getValue("CRITICAL_COUNT") : 0);
                tempresourceList.add((ds.getValue("MAJOR_COUNT") != null) ? ds.getValue("MAJOR_COUNT") : 0);
                tempresourceList.add((ds.getValue("WARNING_COUNT") != null) ? ds.getValue("WARNING_COUNT") : 0);
                tempresourceList.add((ds.getValue("SUCCESS_COUNT") != null) ? ds.getValue("SUCCESS_COUNT") : 0);
                tempresourceList.add((ds.getValue("LAST_CHECKED_TIME") != null) ? ds.getValue("LAST_CHECKED_TIME") : "NA");
                tempresourceMap.put("cell",tempresourceList);
                resourceList.add(tempresourceMap);
                LOGGER.log(Level.SEVERE, "Exception is:"+resourceList);
            }
                resourceMap.put("rows", resourceList);
                return resourceMap;
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception is:", ex);
            return resourceMap;
        }finally {
                NCMServerUtil.closeDataSet(ds);
                NCMServerUtil.closeConnection(conn);
            }
    }

    public void getCompliancePolicyViolations(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        params.resp.sendMapResponse(params,compliancePolicyViolations(params));
    }

        public Map compliancePolicyViolations(ApiRequestParams params) throws Exception {

        String usedDB = PersistenceInitializer.getConfigurationValue("DBName");
        String queryStr = "";
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;

        List resIdLIst = new ArrayList();

        String resIdStr = params.request.getParameter("ResourceId");
            if(resIdStr != null) {
                // only a numeric id is put into the query
                if(resIdStr.trim().matches("-?\\d+")) {
                    resIdLIst.add(resIdStr.trim());
                }
            } else {
                HashMap map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.userId);
                resIdLIst.addAll(Arrays.asList(map.keySet().toArray()));
            }

        String ridIn = "";
        String ridList = resIdLIst.toString();
                int end = ridList.indexOf("]");
                ridIn = ridList.substring(1,end);

        if(usedDB.equals("mysql")) {
            queryStr = "select NCMCompliancePolicy.COMPPOLICY_ID as COMP_ID,COMPPOLICY_NAME,sum(CRITICAL_COUNT) as CRITICAL_COUNT,sum(MAJOR_COUNT) as MAJOR_COUNT,sum(WARNING_COUNT) as WARNING_COUNT,sum(SUCCESS_COUNT) as SUCCESS_COUNT,case NCMCompliancePolicy.COMPPOLICY_ID  when 1 then  10002 when 2 then  10001 when 3 then  10000 else sum(CRITICAL_COUNT) end as dummy_col from NCMCompliancePolicy inner join NCMResourcePolicyMap on NCMCompliancePolicy.COMPPOLICY_ID=NCMResourcePolicyMap.COMPPOLICY_ID where NCMResourcePolicyMap.RESOURCEID in (" + ridIn + ") and " +
                    "NCMCompliancePolicy.COMPPOLICY_ID in (select COMPPOLICY_ID from NCMPolicyDGMap union select COMPPOLICY_ID from NCMPolicyResourceMap) " +
                    "group by NCMCompliancePolicy.COMPPOLICY_ID order by dummy_col desc limit 5";
        }
        else if(usedDB.equals("mssql")) {
            queryStr = "select top 5 NCMCompliancePolicy.COMPPOLICY_ID as COMP_ID,COMPPOLICY_NAME,sum(CRITICAL_COUNT) as CRITICAL_COUNT,sum(MAJOR_COUNT) as MAJOR_COUNT,sum(WARNING_COUNT) as WARNING_COUNT,sum(SUCCESS_COUNT) as SUCCESS_COUNT,DUMMY_COUNT = CASE NCMCompliancePolicy.COMPPOLICY_ID WHEN 1 then 10002 WHEN 2 then 10001 WHEN 3 then 10000 ELSE sum(CRITICAL_COUNT) END from NCMCompliancePolicy inner join NCMResourcePolicyMap on NCMCompliancePolicy.COMPPOLICY_ID=NCMResourcePolicyMap.COMPPOLICY_ID where NCMResourcePolicyMap.RESOURCEID in (" + ridIn + ") and " +
                    "NCMCompliancePolicy.COMPPOLICY_ID in (select COMPPOLICY_ID from NCMPolicyDGMap union select COMPPOLICY_ID from NCMPolicyResourceMap) " +
                    " group by NCMCompliancePolicy.COMPPOLICY_ID,COMPPOLICY_NAME order by DUMMY_COUNT desc";
        }
        else if(usedDB.equals("postgres")) {
            queryStr = "select NCMCompliancePolicy.COMPPOLICY_ID as COMP_ID,COMPPOLICY_NAME,sum(CRITICAL_COUNT) as CRITICAL_COUNT,sum(MAJOR_COUNT) as MAJOR_COUNT,sum(WARNING_COUNT) as WARNING_COUNT,sum(SUCCESS_COUNT) as SUCCESS_COUNT,case NCMCompliancePolicy.COMPPOLICY_ID  when 1 then  10002 when 2 then  10001 when 3 then  10000 else sum(CRITICAL_COUNT) end as dummy_col from NCMCompliancePolicy inner join NCMResourcePolicyMap on NCMCompliancePolicy.COMPPOLICY_ID=NCMResourcePolicyMap.COMPPOLICY_ID where NCMResourcePolicyMap.RESOURCEID in (" + ridIn + ") and " +
                    "NCMCompliancePolicy.COMPPOLICY_ID in (select COMPPOLICY_ID from NCMPolicyDGMap union select COMPPOLICY_ID from NCMPolicyResourceMap) " +
                    "group by NCMCompliancePolicy.COMPPOLICY_NAME,NCMCompliancePolicy.COMPPOLICY_ID order by NCMCompliancePolicy.COMPPOLICY_NAME desc limit 5";
        }

        JQGridRequestParams jqParams = (JQGridRequestParams)params;
        Map<String,Object> policyMap = new HashMap<String,Object>();
        policyMap.put("page", jqParams.ctx.pageNumber);
        ArrayList policyList = new ArrayList();
        ResultSet compRS = null;
        Statement st = null;
        try {
            conn = relapi.getConnection();
            st = conn.createStatement();
            compRS = st.executeQuery(queryStr);
            while(compRS.next()){
                ArrayList tempPolicyList = new ArrayList();
                HashMap tempPolicyMap = new HashMap(); 
                tempPolicyMap.put("id",compRS.getString("COMP_ID"));
                    tempPolicyList.add(compRS.getString("COMP_ID"));
                    tempPolicyList.add(compRS.getString("COMPPOLICY_NAME"));
                    tempPolicyList.add(compRS.getString("CRITICAL_COUNT"));
                    tempPolicyList.add(compRS.getString("MAJOR_COUNT"));
                    tempPolicyList.add(compRS.getString("WARNING_COUNT"));
                    tempPolicyList.add(compRS.getString("SUCCESS_COUNT"));
                tempPolicyMap.put("cell",tempPolicyList);
                policyList.add(tempPolicyMap);
                }
            policyMap.put("rows", policyList);
        }
        catch (Exception ex) {
            // on failure the map is returned without rows
        }finally {
            NCMServerUtil.closeResultSet(compRS);
            NCMServerUtil.closeStatement(st);
            NCMServerUtil.closeConnection(conn);
        }
        return policyMap;
    }

    /**
     * Starts the firmware vulnerability data sync through
     * NCMFirmwareVulnerabilityUtil when the internet is reachable; otherwise
     * records the NOINTERNET status. The response holds isSuccess, status and showMsg.
     * @param params details of the current REST request
     * @param req request
     * @param res response
     */
    public void startFirmwareVulDataSyncProcess(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception
    {
        UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("fv_start_sync_process");
        boolean isSucess = true;
        String status = "";
        HashMap map = new HashMap();
        try
        {
            if(HttpUtil.testInternetConnectivity()){
                NCMFirmwareVulnerabilityUtil.getInstance().startSyncProcess();
            }
            else{
                isSucess = false;
                status = "NOINTERNET";
                NCMFVDBSyncHandler.getInstance().updateLastOperationDet(-1.0, status);
            }
        }
        catch(Exception e){
            isSucess = false;
            status = "FAILURE";
            e.printStackTrace();
        }
        map.put("isSuccess",isSucess);
        map.put("status",status);
        map.put("showMsg", true);
        params.resp.sendMapResponse(params, map);
    }

    public void getFirmwareVulnerabilityGridSeverityCount(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception
    {
        HashMap details = new HashMap();
        Long loginId = params.csUId;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        SelectQuery sqQuery = new SelectQueryImpl(new Table("NCMFVVULNERABILITYDETAILS"));
        Column severityIdCol = new Column("NCMFVVULNERABILITYDETAILS", "SEVERITYID");
        Column cveIdCol = new Column("NCMFVVULNERABILITYDETAILS","CVEID");
        Join join1 = new Join("NCMFVVULNERABILITYDETAILS","VULNERABLEDEVICES",new String[]{"VULID"},new String[]{"VULID"},2);
        sqQuery.addJoin(join1);
        List list = new ArrayList();
        list.add(cveIdCol);
        list.add(severityIdCol);
        sqQuery.setGroupByClause(new GroupByClause(list));
        sqQuery.addSelectColumn(severityIdCol);
        sqQuery.addSelectColumn(severityIdCol.count());
        HashMap<Long,Integer> tempMap=new HashMap<Long,Integer>();
        Map map =  NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
        Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES","RESOURCEID"), map.keySet().toArray(), 8);
        sqQuery.setCriteria(resourceIdCri);
        int totalCount=0;
        for(Long ctr=0l; ctr<5l; ctr++)
            tempMap.put(ctr, 0);
        
        try
        {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sqQuery,conn);
            while(ds.next())
            {
                Long severityId = (Long) ds.getValue("SEVERITYID");
                tempMap.put(severityId, tempMap.get(severityId)+1);
                totalCount++;
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "cannot get count for FirmwareVulnerability grid==>" + e);
            e.printStackTrace();
        }
        finally{
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        details.put("allCveCount",totalCount);
        details.put("criticalCveCount",tempMap.get(new Long("4")));
        details.put("importantCveCount",tempMap.get(new Long("3")));
        details.put("moderateCveCount",tempMap.get(new Long("2")));
        details.put("lowCveCount",tempMap.get(new Long("1")));
        details.put("unratedCveCount",tempMap.get(new Long("0")));
        params.resp.sendMapResponse(params, details);
    }
}
