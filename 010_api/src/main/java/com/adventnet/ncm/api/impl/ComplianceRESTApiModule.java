package com.adventnet.ncm.api.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.widgets.SnapshotDetails;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.JQGridRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles compliance REST API requests.
 */
public class ComplianceRESTApiModule extends DefaultApiHandler
{
    private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());
    
    
    //compliance API
    public void getResPolicyInfo(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception 
    {    	
    	Long resPolicyId = Long.valueOf(params.request.getParameter("resPolicyId"));
    	String snapshotName = null;
		Map resourceMap = this.getResourcesPolicyDetails(resPolicyId, params);

		if(params.request.getParameter("snapType") != null){
			snapshotName = params.request.getParameter("snapType");
			resourceMap.put("snapDetails", SnapshotDetails.getSnapDetailsList(snapshotName));
		}

		params.resp.sendMapResponse(params, resourceMap);
    }
    
    public void getCmpRules(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
    	params.resp.sendMapResponse(params, this.getRule(params));
    }
    
    public void getComplianceGroups(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception 
    {
    	params.resp.sendMapResponse(params, this.getRuleGroup(params));
    }
    
    public void listTabs(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception
    {
    	params.resp.sendMapResponse(params, this.getTabDetails(params));
    }
    
    public Map getTabDetails(ApiRequestParams params)
	{
		Map resultMap = new HashMap();
		try
		{
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			try
			{
				conn = relapi.getConnection();
				SelectQuery sq = RESTApiQueryUtil.getInstance().getComplianceDevicesFilterQuery();
				Map map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.userId);
				Criteria cri1 = new Criteria(new Column("NCMDevices", "RESOURCEID"), map.keySet().toArray(), 8);
				sq.setCriteria(cri1);
				SelectQuery tmpSQ = (SelectQuery) sq.clone();
				Map tmpResultMap = RESTApiQueryUtil.getInstance().addNextGroupMap(tmpSQ, "NCMDevices", "DISPLAYTYPE", "Sort By Type",conn, null);
				resultMap.put("DeviceType", tmpResultMap);
				tmpSQ = (SelectQuery) sq.clone();
				tmpResultMap = RESTApiQueryUtil.getInstance().addNextGroupMap(tmpSQ, "NCMVendor", "VENDORNAME", "Sort By Vendor",conn, null);
				resultMap.put("Vendor", tmpResultMap);

				tmpSQ = (SelectQuery) sq.clone();
				tmpResultMap = RESTApiQueryUtil.getInstance().addNextGroupMap(tmpSQ, "NCMResource", "OSTYPE", "Sort By OS",conn, null);
				resultMap.put("OSType", tmpResultMap);
				
				tmpSQ = (SelectQuery) sq.clone();
				tmpResultMap = RESTApiQueryUtil.getInstance().addNextGroupMap(tmpSQ, "NCMResource", "SERIES", "Sort By Series",conn, null);
				resultMap.put("DeviceSeries", tmpResultMap);
				
				tmpSQ = (SelectQuery) sq.clone();
				tmpResultMap = RESTApiQueryUtil.getInstance().addNextGroupMap(tmpSQ, "NCMResource", "MODEL", "Sort By Model",conn, null);
				resultMap.put("DeviceModel", tmpResultMap);
				
				
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Exception while getting custom template execution info", ex);
			}
			finally
			{
				NCMServerUtil.closeConnection(conn);
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception while fetching config details due to, ", ex);
		}
		return resultMap;
	}

	public void getComplianceDetails(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception 
	  {
		String cmpId = params.request.getParameter("compolicyId");
		String resId = params.request.getParameter("resourceId");
			
		long compolicyId = -1l;
		if(cmpId != null && !"".equals(cmpId)){
			try{
				compolicyId = Long.valueOf(cmpId);
			}catch(Exception ex){
				
			}
		}
		 
		long resourceId = -1l;
		if(resId != null && !"".equals(resId)){
			try{
				resourceId = Long.valueOf(resId);
			}catch(Exception ex){
				
			}
		}
		params.resp.sendMapResponse(params, this.getResourcesbasedonPolicyList(params, compolicyId, resourceId));
		
	  }	

	public Map getResourcesPolicyDetails(Long resourcePolicyId) throws Exception {
		return getResourcesPolicyDetails(resourcePolicyId, null);
	}

	private Map getResourcesPolicyDetails(Long resourcePolicyId, ApiRequestParams params) throws Exception {
		RelationalAPI relapi = RelationalAPI.getInstance();           
		Connection conn = null;
		DataSet ds=null;
		Map<String,Object> resourceMap = new HashMap<String,Object>();
		
		try
		{
			conn = relapi.getConnection();
			SelectQuery sq = RESTApiQueryUtil.getInstance().getComplianceDevicesFilterQuery();
			Criteria cri1 = new Criteria(new Column("NCMResourcePolicyMap", "RESOURCE_POLICY_ID"), resourcePolicyId, 0);
			if(params != null) {
				Map userResMap = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.userId);
				cri1 = cri1.and(new Criteria(new Column("NCMDevices", "RESOURCEID"), userResMap.keySet().toArray(), 8));
			}
			sq.setCriteria(cri1);
			sq.addSelectColumn(new Column("NCMResource", "*"));
			sq.addSelectColumn(new Column("NCMDevices", "*"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "CRITICAL_COUNT"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "MAJOR_COUNT"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "WARNING_COUNT"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "SUCCESS_COUNT"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "RESOURCE_POLICY_ID"));
			sq.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_NAME"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "COMPLIANCE_STATUS"));
			sq.addSelectColumn(new Column("NCMResourceCompStatus", "LAST_CHECKED_TIME"));
			
			ds = relapi.executeQuery(sq, conn);
			if(ds.next()) {
				long resid = (long) ds.getValue("RESOURCE_POLICY_ID");
				resourceMap.put("id", resid);
				resourceMap.put("ResourceName", ds.getValue("RESOURCENAME"));
				resourceMap.put("PolicyName", ds.getValue("COMPPOLICY_NAME"));
				resourceMap.put("ComplianceStatus", ds.getValue("COMPLIANCE_STATUS"));
				resourceMap.put("Critical", ds.getValue("CRITICAL_COUNT"));
				resourceMap.put("Major", ds.getValue("MAJOR_COUNT"));
				resourceMap.put("Warning", ds.getValue("WARNING_COUNT"));
				resourceMap.put("Success", ds.getValue("SUCCESS_COUNT"));
				resourceMap.put("LastCheckedAt", ds.getValue("LAST_CHECKED_TIME"));
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception is:", e);
		}
		finally 
		{
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		
		return resourceMap;
	}

	public Map getResourcesbasedonPolicyList(ApiRequestParams params, Long compolicyId, Long resourceId) throws Exception {
		RelationalAPI relapi = RelationalAPI.getInstance();           
		Connection conn = null;
		DataSet ds=null;
		JQGridRequestParams jqParams = (JQGridRequestParams) params;
		Map<String,Object> resourceMap = new HashMap<String,Object>();
		
		resourceMap.put("page", jqParams.ctx.pageNumber);
		ArrayList resourceList = new ArrayList();
		ArrayList tempresourceList;
		HashMap map = new HashMap();
		try
		{
			conn = relapi.getConnection();
			SelectQuery sq = RESTApiQueryUtil.getInstance().getDevicesComplianceFilterQuery();
			
			Criteria cri = null;
			if(resourceId > 0l) {
				cri = new Criteria(new Column("NCMResource", "RESOURCEID"), resourceId, 0);
			}
			else {
				map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.userId);
				cri = new Criteria(new Column("NCMResource", "RESOURCEID"), map.keySet().toArray(), 8);
			}
			
			if(compolicyId > 0l) {
				Criteria cri1 = new Criteria(new Column("NCMResourcePolicyMap", "COMPPOLICY_ID"), compolicyId, 0).or(new Column("NCMResourcePolicyMap", "COMPPOLICY_ID"), null, 0);
				long[] resIds = ComplianceUtil.getInstance().getResourcesForPolicy(compolicyId, params.csUId);
				Criteria cri2 = new Criteria(new Column("NCMResource", "RESOURCEID"), resIds, 8);
				if(cri != null) {
					cri = cri.and(cri1).and(cri2);
				}
				else {
					cri = cri1.and(cri2);
				}
			}
			else {
				if(cri != null) {
					cri = cri.and(new Criteria(new Column("NCMCompliancePolicy", "MARKED_FOR_DELETE"), false, 0));
				}
				else {
					cri = new Criteria(new Column("NCMCompliancePolicy", "MARKED_FOR_DELETE"), false, 0);
				}
			}
			
			try {
				String status = params.request.getParameter("status");
				if(status != null) {
					Criteria criN = new Criteria(new Column("NCMResourcePolicyMap", "COMPLIANCE_STATUS"), null, 0);
					if("Compliant".equalsIgnoreCase(status)) {
						criN = new Criteria(new Column("NCMResourcePolicyMap", "COMPLIANCE_STATUS"), true, 0);
					}
					else if("Violation".equalsIgnoreCase(status)) {
						criN = new Criteria(new Column("NCMResourcePolicyMap", "COMPLIANCE_STATUS"), false, 0);
					}
					cri = cri.and(criN);
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while getting sort filter query,", e);
			}
			
			try {
				String type = params.request.getParameter("type");
				String value = params.request.getParameter("value");
				if(type != null && value != null) {
					Criteria criN = RESTApiQueryUtil.getInstance().getDeviceSortCriteria(type, value);
					if(criN != null) {
						cri = cri.and(criN);
					}
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while getting sort filter query,", e);
			}
			
			sq.setCriteria(cri);
			RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, new Column("NCMDevices", "RESOURCEID"), conn, jqParams, resourceMap, new Column("NCMResourcePolicyMap", "COMPLIANCE_STATUS"),true);
			
			sq.addSelectColumn(new Column("NCMDevices", "RESOURCENAME"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "CRITICAL_COUNT"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "MAJOR_COUNT"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "WARNING_COUNT"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "SUCCESS_COUNT"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "RESOURCE_POLICY_ID"));
			sq.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_NAME"));
			sq.addSelectColumn(new Column("NCMResourcePolicyMap", "COMPLIANCE_STATUS"));
			sq.addSelectColumn(new Column("NCMResourceCompStatus", "LAST_CHECKED_TIME"));
			sq.addSelectColumn(new Column("NCMDevices", "RESOURCEID"));
			
			ds = relapi.executeQuery(sq, conn);
			int temp = 0; 
			while(ds.next()) {
				temp++;
				tempresourceList = new ArrayList();
				HashMap tempresourceMap = new HashMap();
				Object resid =  ds.getValue("RESOURCE_POLICY_ID");
				if(resid == null) {
					resid = new StringBuilder("index_").append(temp).toString();
				}
				tempresourceMap.put("id", resid);
				tempresourceList.add(resid);
				tempresourceList.add(ds.getValue("RESOURCENAME"));
				tempresourceList.add(ds.getValue("COMPPOLICY_NAME"));
				tempresourceList.add(ds.getValue("COMPLIANCE_STATUS"));
				tempresourceList.add(ds.getValue("CRITICAL_COUNT"));
				tempresourceList.add(ds.getValue("MAJOR_COUNT"));
				tempresourceList.add(ds.getValue("WARNING_COUNT"));
				tempresourceList.add(ds.getValue("SUCCESS_COUNT"));
				tempresourceList.add(ds.getValue("LAST_CHECKED_TIME"));
				tempresourceList.add(ds.getValue("COMPLIANCE_STATUS"));
				tempresourceList.add(ds.getValue("RESOURCEID"));
				
				tempresourceMap.put("cell", tempresourceList);
				resourceList.add(tempresourceMap);
				LOGGER.log(Level.SEVERE, new StringBuilder("Exception is:").append(resourceList).toString());
			} 
			resourceMap.put("rows", resourceList);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception is:", e);
		}
		finally 
		{
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
			UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("device_compliance");

		}
		return resourceMap;
	}

	public Map getMyReviewPrerender(ApiRequestParams params, Long reviewId, Long deviceId) throws Exception {
		RelationalAPI relapi = RelationalAPI.getInstance();           
		Connection conn = null;
		DataSet ds=null;
		Map<String,Object> resultMap = new HashMap<String,Object>();
		
		try {
			conn = relapi.getConnection();
			SelectQuery sq = RESTApiQueryUtil.getInstance().getReviewStatusSelecteQuery(reviewId, deviceId);
			ds = relapi.executeQuery(sq, conn);
			if(ds.next()) {
				long resID = (long) ds.getValue("RESOURCEID");
				resultMap.put("RESOURCEID", resID);
				resultMap.put("RESOURCENAME", ds.getValue("RESOURCENAME"));
				resultMap.put("REVIEW_REQUESTED_TIME", ds.getValue("REVIEW_REQUESTED_TIME"));
				resultMap.put("LOGIN_NAME", ds.getValue("LOGIN_NAME"));
				resultMap.put("NAME", ds.getValue("NAME"));
				resultMap.put("STATUS", ds.getValue("STATUS"));
				resultMap.put("REVIEWED_TIME", ds.getValue("REVIEWED_TIME"));
				resultMap.put("REVIEW_COMMENTS", ds.getValue("REVIEW_COMMENTS"));
				long reviewerId = (long)ds.getValue("REVIEWER_ID");
				resultMap.put("REVIEWER_ID", reviewerId);
				if(params.csUId == reviewerId && ds.getValue("STATUS").equals("PENDING")) {
					resultMap.put("AuthorizedReviewer", true);
				}
				else {
					resultMap.put("AuthorizedReviewer", false);
				}
			}
			else {
				resultMap.put("Error", true);
				resultMap.put("ErrorMessage", I18N.getMsg("jsp.commonstr.ReviewerAlert4"));
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception is:", e);
		}
		finally 
		{
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		
		return resultMap;
	}
}
