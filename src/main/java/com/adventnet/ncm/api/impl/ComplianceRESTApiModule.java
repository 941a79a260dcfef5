package com.adventnet.ncm.api.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.compliance.PCIReviewUtil;
import com.adventnet.ncm.client.compliance.ComplianceCheckScheduleTask;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import org.json.JSONObject;
import org.apache.commons.lang.ArrayUtils;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.devicemgmt.compliance.AdhocTestRuleInfo;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import java.util.StringTokenizer;
import com.adventnet.ncm.devicemgmt.compliance.BlockConfiguration;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ncm.api.XMLUtil;
import java.io.InputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.adventnet.ncm.api.NCMAPIUtil;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ncm.api.NCMFVDBSyncHandler;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.util.NCMFirmwareVulnerabilityUtil;
import com.adventnet.persistence.PersistenceInitializer;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.ncm.ncmee.NCMEEDataCollector;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.nms.util.NmsUtil;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import javax.servlet.http.HttpSession;
import com.adventnet.ncm.api.search.NCMCveSearchUtil;


/**
 * Handles compliance REST API requests.
 */
public class ComplianceRESTApiModule extends DefaultApiHandler
{

  private static final Logger LOGGER = Logger
      .getLogger(ComplianceRESTApiModule.class.getName());
    
    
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
				Criteria cri1 = new Criteria(new Column("NCMDevices", "RESOURCEID"), map.keySet().toArray(), QueryConstants.IN);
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
			Criteria cri1 = new Criteria(new Column("NCMResourcePolicyMap", "RESOURCE_POLICY_ID"), resourcePolicyId, QueryConstants.EQUAL);
			if(params != null) {
				Map userResMap = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.userId);
				cri1 = cri1.and(new Criteria(new Column("NCMDevices", "RESOURCEID"), userResMap.keySet().toArray(), QueryConstants.IN));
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
				cri = new Criteria(new Column("NCMResource", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			}
			else {
				map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.userId);
				cri = new Criteria(new Column("NCMResource", "RESOURCEID"), map.keySet().toArray(), QueryConstants.IN);
			}
			
			if(compolicyId > 0l) {
				Criteria cri1 = new Criteria(new Column("NCMResourcePolicyMap", "COMPPOLICY_ID"), compolicyId, QueryConstants.EQUAL).or(new Column("NCMResourcePolicyMap", "COMPPOLICY_ID"), null, QueryConstants.EQUAL);
				long[] resIds = ComplianceUtil.getInstance().getResourcesForPolicy(compolicyId, params.csUId);
				Criteria cri2 = new Criteria(new Column("NCMResource", "RESOURCEID"), resIds, QueryConstants.IN);
				if(cri != null) {
					cri = cri.and(cri1).and(cri2);
				}
				else {
					cri = cri1.and(cri2);
				}
			}
			else {
				if(cri != null) {
					cri = cri.and(new Criteria(new Column("NCMCompliancePolicy", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL));
				}
				else {
					cri = new Criteria(new Column("NCMCompliancePolicy", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);
				}
			}
			
			try {
				String status = params.request.getParameter("status");
				if(status != null) {
					Criteria criN = new Criteria(new Column("NCMResourcePolicyMap", "COMPLIANCE_STATUS"), null, QueryConstants.EQUAL);
					if("Compliant".equalsIgnoreCase(status)) {
						criN = new Criteria(new Column("NCMResourcePolicyMap", "COMPLIANCE_STATUS"), true, QueryConstants.EQUAL);
					}
					else if("Violation".equalsIgnoreCase(status)) {
						criN = new Criteria(new Column("NCMResourcePolicyMap", "COMPLIANCE_STATUS"), false, QueryConstants.EQUAL);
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

	public Map getMyReviewDetailsList(ApiRequestParams params, Long reviewId) throws Exception {
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JQGridRequestParams jqParams = (JQGridRequestParams) params;
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("page", jqParams.ctx.pageNumber);
		ArrayList resultList = new ArrayList<HashMap<String, Object>>();
		try {
			conn = relapi.getConnection();
			SelectQuery sq = new SelectQueryImpl(new Table("NCMBulkPCIReviewStatus"));
			Join join2 = new Join("NCMBulkPCIReviewStatus", "NCMBulkPCIReview", new String[] { "REVIEW_ID" }, new String[] { "REVIEW_ID" }, Join.INNER_JOIN);
			sq.addJoin(join2);
			Join join1 = new Join("NCMBulkPCIReview", "AaaLogin", new String[] { "REVIEWER_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
			sq.addJoin(join1);

			if (reviewId != null && reviewId > 0) {
				Criteria cri2 = new Criteria(new Column("NCMBulkPCIReview", "REVIEW_ID"), reviewId, QueryConstants.EQUAL);
				sq.setCriteria(cri2);
			}
			RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, new Column("NCMBulkPCIReviewStatus", "RESOURCEID"), conn, jqParams, resultMap, new Column("NCMBulkPCIReview", "REVIEW_REQUESTED_TIME"), false);
			sq.addSelectColumn(new Column("NCMBulkPCIReviewStatus", "RESOURCEID"));
			sq.addSelectColumn(new Column("NCMBulkPCIReviewStatus", "RESOURCENAME"));
			sq.addSelectColumn(new Column("NCMBulkPCIReviewStatus", "STATUS"));
			sq.addSelectColumn(new Column("NCMBulkPCIReviewStatus", "REVIEWED_TIME"));
			sq.addSelectColumn(new Column("NCMBulkPCIReviewStatus", "REVIEW_COMMENTS"));
			sq.addSelectColumn(new Column("NCMBulkPCIReview", "DESCRIPTION"));
			sq.addSelectColumn(new Column("NCMBulkPCIReview", "LOGIN_NAME"));
			sq.addSelectColumn(new Column("NCMBulkPCIReview", "REVIEW_ID"));
			sq.addSelectColumn(new Column("NCMBulkPCIReview", "REVIEW_REQUESTED_TIME"));
			sq.addSelectColumn(new Column("NCMBulkPCIReview", "REVIEWER_ID"));
			sq.addSelectColumn(new Column("AaaLogin", "NAME"));

			ds = relapi.executeQuery(sq, conn);

			while (ds.next()) {
				ArrayList tResList = new ArrayList();
				HashMap tResultMap = new HashMap();
				long resID = (long) ds.getValue("RESOURCEID");
				tResultMap.put("id", resID);
				tResList.add(resID);
				tResList.add(ds.getValue("RESOURCENAME"));
				tResList.add(ds.getValue("REVIEW_REQUESTED_TIME"));
				tResList.add(ds.getValue("NAME"));
				tResList.add(ds.getValue("STATUS"));
				tResList.add(ds.getValue("REVIEWED_TIME"));
				tResList.add(ds.getValue("REVIEW_COMMENTS"));
				tResList.add("");
				tResultMap.put("cell", tResList);
				resultList.add(tResultMap);
			}
			resultMap.put("rows", resultList);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception is:", e);
		} finally {
			NCMServerUtil.closeDataSet(ds);

			NCMServerUtil.closeConnection(conn);
		}
		return resultMap;
	}

	public Map getAllReviewsList(ApiRequestParams params, Long reviewerId, String status) throws Exception {
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JQGridRequestParams jqParams = (JQGridRequestParams) params;
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("page", jqParams.ctx.pageNumber);
		ArrayList resultList = new ArrayList<HashMap<String, Object>>();
		try {
			conn = relapi.getConnection();
			SelectQuery sq = RESTApiQueryUtil.getInstance().getAllReviewSelecteQuery(reviewerId, status);
			RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, "NCMBulkPCIReview", jqParams, resultMap, new Column("NCMBulkPCIReview", "REVIEW_REQUESTED_TIME"), false);
			ds = relapi.executeQuery(sq, conn);

			while (ds.next()) {
				ArrayList tResList = new ArrayList();
				HashMap tResultMap = new HashMap();
				long policyid = (long) ds.getValue("REVIEW_ID");
				tResultMap.put("id", policyid);
				tResList.add(policyid);
				tResList.add(ds.getValue("REVIEW_REQUESTED_TIME"));
				tResList.add(ds.getValue("LOGIN_NAME"));
				tResList.add(ds.getValue("NAME"));
				tResList.add(ds.getValue("STATUS"));
				tResList.add(ds.getValue("DESCRIPTION"));
				tResList.add("");
				tResultMap.put("cell", tResList);
				resultList.add(tResultMap);
			}
			resultMap.put("rows", resultList);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception is:", e);
		} finally {
			NCMServerUtil.closeDataSet(ds);

			NCMServerUtil.closeConnection(conn);
		}
		return resultMap;
	}

	public void getComplianceTabData(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		Map<String, Object> policyMap = new HashMap<String, Object>();
		try {
			conn = relapi.getConnection();
			try {
				SelectQuery sq = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
				sq.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_NAME", "COUNT").count());
				sq.setCriteria(new Criteria(new Column("NCMCompliancePolicy", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL));
				ds = relapi.executeQuery(sq, conn);
				if (ds.next()) {
					policyMap.put("policiesCount", ds.getValue(1));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception policiesCount :", e);
			} finally {
				NCMServerUtil.closeDataSet(ds);
			}

			try {
				SelectQuery sq = new SelectQueryImpl(new Table("NCMComplianceRule"));
				sq.addSelectColumn(new Column("NCMComplianceRule", "COMPRULE_NAME", "COUNT").count());
				sq.setCriteria(new Criteria(new Column("NCMComplianceRule", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL));
				ds = relapi.executeQuery(sq, conn);
				if (ds.next()) {
					policyMap.put("rulesCount", ds.getValue(1));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception policiesCount :", e);
			} finally {
				NCMServerUtil.closeDataSet(ds);
			}

			try {
				SelectQuery sq = new SelectQueryImpl(new Table("NCMCompRuleGroup"));
				sq.addSelectColumn(new Column("NCMCompRuleGroup", "COMPRULEGROUP_NAME", "COUNT").count());
				sq.setCriteria(new Criteria(new Column("NCMCompRuleGroup", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL));
				ds = relapi.executeQuery(sq, conn);
				if (ds.next()) {
					policyMap.put("ruleGroupsCount", ds.getValue(1));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception policiesCount :", e);
			} finally {
				NCMServerUtil.closeDataSet(ds);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception is:", e);
		} finally {

			NCMServerUtil.closeConnection(conn);
		}
		params.resp.sendMapResponse(params, policyMap);
	}

	public Map getCompliancePolicyList(ApiRequestParams params) throws Exception {
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JQGridRequestParams jqParams = (JQGridRequestParams) params;
		Map<String, Object> policyMap = new HashMap<String, Object>();
		policyMap.put("page", jqParams.ctx.pageNumber);
		ArrayList policyList = new ArrayList<String>();
		try {
			conn = relapi.getConnection();
			SelectQuery sq = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
			sq.setCriteria(new Criteria(new Column("NCMCompliancePolicy", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL));
			if (params.request.getParameter("ASSOCIATION") != null) {
				SelectQuery query = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
				query.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"));

				if (params.request.getParameter("RESOURCEID") != null) {
					Join join = new Join("NCMCompliancePolicy", "NCMPolicyResourceMap", new String[] { "COMPPOLICY_ID" }, new String[] { "COMPPOLICY_ID" }, Join.INNER_JOIN);
					query.addJoin(join);
					Long resourceID = new Long(params.request.getParameter("RESOURCEID"));
					Column policyIdCol = new Column("NCMPolicyResourceMap", "RESOURCEID");
					Criteria criteria = new Criteria(policyIdCol, resourceID, QueryConstants.EQUAL);
					query.setCriteria(criteria);
				} else if (params.request.getParameter("DG_ID") != null) {
					Join join = new Join("NCMCompliancePolicy", "NCMPolicyDGMap", new String[] { "COMPPOLICY_ID" }, new String[] { "COMPPOLICY_ID" }, Join.INNER_JOIN);
					query.addJoin(join);

					Long dgID = new Long(params.request.getParameter("DG_ID"));
					Column policyIdCol = new Column("NCMPolicyDGMap", "DEVICE_GROUP_ID");
					Criteria criteria = new Criteria(policyIdCol, dgID, QueryConstants.EQUAL);
					query.setCriteria(criteria);
				}
				Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
				DataObject dobj = persistence.get(query);
				if (dobj.containsTable("NCMCompliancePolicy")) {
					Object[] policies = new Long[dobj.size("NCMCompliancePolicy")];
					Row PolicyRow = null;
					int index = 0;
					Iterator itr = dobj.getRows("NCMCompliancePolicy");
					while (itr.hasNext()) {
						PolicyRow = (Row) itr.next();
						policies[index++] = PolicyRow.get("COMPPOLICY_ID");
					}
					sq.setCriteria(sq.getCriteria().and(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), policies, QueryConstants.NOT_IN));
				}
			}
			RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), conn, jqParams, policyMap, new Column("NCMCompliancePolicy", "COMPPOLICY_NAME"), true);
			sq.addSelectColumn(new Column("NCMCompliancePolicy", "*"));

			ds = relapi.executeQuery(sq, conn);

			while (ds.next()) {
				ArrayList tpolicyList = new ArrayList();
				HashMap tpolicyMap = new HashMap();
				long policyid = (long) ds.getValue("COMPPOLICY_ID");
				tpolicyMap.put("id", policyid);
				tpolicyList.add(policyid);
				tpolicyList.add(ds.getValue("COMPPOLICY_NAME"));
				tpolicyList.add(ds.getValue("DESCRIPTION"));
				tpolicyList.add(ds.getValue("CONFIG_TYPE"));
				tpolicyList.add(ds.getValue("CREATED_BY"));
				tpolicyList.add(ds.getValue("LAST_MODIFIED_BY"));
				tpolicyList.add("");
				tpolicyList.add("");
				tpolicyMap.put("cell", tpolicyList);
				policyList.add(tpolicyMap);
			}
			policyMap.put("rows", policyList);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception is:", e);
		} finally {
			NCMServerUtil.closeDataSet(ds);

			NCMServerUtil.closeConnection(conn);
		}
		return policyMap;
	}

	public void getComplianceList(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
		params.resp.sendMapResponse(params, getCompliancePolicyList(params));
	}

	public void getAllReviews(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String reviewerId = params.request.getParameter("REVIEWER_ID");
		Long revId = null;
		if (reviewerId != null) {
			revId = new Long(reviewerId);
		}
		String status = params.request.getParameter("STATUS");
		boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(params.csUId);
		Map map = isAdminServer ? getAllReviewsList(params, revId, status) : new HashMap();
		params.resp.sendMapResponse(params, map);
	}

	public void getMyReviews(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
		Long revId = params.csUId;
		String status = params.request.getParameter("STATUS");
		boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(params.csUId);
		Map map = isAdminServer ? getAllReviewsList(params, revId, status) : new HashMap();
		params.resp.sendMapResponse(params, map);
	}

	public void getReviewDetails(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String reviewId = params.request.getParameter("REVIEW_ID");
		Long revId = new Long(reviewId);
		params.resp.sendMapResponse(params, getMyReviewDetailsList(params, revId));
	}

	public void reviewPCI(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
		Map<String, Object> reviewMap = new HashMap<String, Object>();
		String reviewId = params.request.getParameter("REVIEW_ID");
		Long revId = new Long(reviewId);
		boolean finalReviewFlag = true;
		String reviewComments = params.request.getParameter("REVIEW_COMMENTS");
		boolean isMultiplePCIReview = false;
		if (params.request.getParameter("ISMULTIPLE") != null)
			isMultiplePCIReview = Boolean.valueOf(params.request.getParameter("ISMULTIPLE"));
		if (isMultiplePCIReview) {
			HashMap devMap = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.csUId);
			long[] ids = RESTApiQueryUtil.getInstance().getAslongArray(params.request.getParameter("RESOURCEID"));
			for (int i = 0; i < ids.length; i++) {
				boolean isDeviceDeleted = !devMap.containsKey(ids[i]);
				boolean flagReviewed = reviewDevice(revId, Long.valueOf(params.csUId), Long.valueOf(ids[i]), reviewComments, isDeviceDeleted);
				if (!flagReviewed) {
					finalReviewFlag = false;
					break;
				}
			}

		} else {
			String deviceId = params.request.getParameter("RESOURCEID");
			Long devId = new Long(deviceId);
			finalReviewFlag = reviewDevice(revId, Long.valueOf(params.csUId), devId, reviewComments);
		}
		String msgStr = "";
		if (finalReviewFlag) {
			reviewMap.put("isSuccess", finalReviewFlag);
			msgStr = (isMultiplePCIReview) ? I18N.getMsg("jsp.commonstr.multiplePCIReviewSuccess") : I18N.getMsg("jsp.commonstr.ReviewerAlert5");
			reviewMap.put("statusMsg", msgStr);
		} else {
			reviewMap.put("isSuccess", finalReviewFlag);
			msgStr = (isMultiplePCIReview) ? I18N.getMsg("jsp.commonstr.multiplePCIReviewFailure") : I18N.getMsg("jsp.commonstr.PCIComplianceViewAlert");
			reviewMap.put("statusMsg", msgStr);
		}
		params.resp.sendMapResponse(params, reviewMap);
	}

	public boolean reviewDevice(Long revId, Long userId, Long devId, String reviewComments) {
		return reviewDevice(revId, userId, devId, reviewComments, false);
	}

	public boolean reviewDevice(Long revId, Long userId, Long devId, String reviewComments, boolean deviceDeleted) {
		boolean flag = false;
		Map paramMap = new HashMap();
		paramMap.put("REVIEW_ID", revId);
		paramMap.put("RESOURCEID", devId);
		paramMap.put("REVIEW_COMMENTS", reviewComments);
		paramMap.put("deviceDeleted", deviceDeleted);
		paramMap.put("USER_ID", userId);
		try {
			PCIReviewUtil.getInstance().reviewPCI(paramMap);
			flag = true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while updating PCI review comments due to, ", e);
			LOGGER.finest("Error in PCI Review: " + e.getMessage());
			flag = false;
		}
		return flag;
	}

	public void getReviewPrerender(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String reviewId = params.request.getParameter("REVIEW_ID");
		Long revId = new Long(reviewId);
		String deviceId = params.request.getParameter("DEVICE_ID");
		Long devId = new Long(deviceId);

		params.resp.sendMapResponse(params, getMyReviewPrerender(params, revId, devId));
	}

	public void getDevComplianceList(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
		long deviceId = Long.valueOf(params.request.getParameter("deviceId"));
		params.resp.sendMapResponse(params, getDeviceComplianceList(deviceId, params));

	}

	public void getPolicyDistribution(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
		long id = params.userId;
		long policyId = Long.valueOf(params.request.getParameter("policyId"));
		Map resultMap = getDistributionPolicy(id, policyId);
		params.resp.sendMapResponse(params, resultMap);
	}

	public void getRuleCompliances(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
		long resPolicyId = Long.valueOf(params.request.getParameter("resPolicyId"));
		String severity = params.request.getParameter("severity");
		boolean compliant = Boolean.valueOf(params.request.getParameter("compliant"));
		params.resp.sendMapResponse(params, getDevicePolicyCompDetails(params, resPolicyId, severity, compliant));
	}

    public Map getDeviceComplianceList(Long resourceId, ApiRequestParams params) throws Exception {
        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("page", jqParams.ctx.pageNumber);
        ArrayList cmpList = new ArrayList<>();
        try {
            SelectQuery sq = RESTApiQueryUtil.getInstance().getComplianceSelectQuery();
            // Zero or a negative id leaves the query unfiltered and lists every device's policies.
            // A null id fails on unboxing inside the try and ends in the logged-failure path.
            if (resourceId > 0) {
                Criteria cri = new Criteria(new Column("NCMResourcePolicyMap", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
                sq.setCriteria(cri);
            }
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            // Paging, with COMPLIANCE_STATUS as the sort column, is applied to the query and to
            // resultMap before persistence.get runs it.
            RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, "NCMResourcePolicyMap", jqParams, resultMap, new Column("NCMResourceCompStatus", "COMPLIANCE_STATUS"), true);
            DataObject dobj = persistence.get(sq);
            Row compRow = null;
            Row compstatRow = null;
            Row complianceMapRow = null;
            Iterator itr = dobj.getRows("NCMResourcePolicyMap");
            while (itr.hasNext()) {
                complianceMapRow = (Row) itr.next();
                Criteria cri = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), complianceMapRow.get("COMPPOLICY_ID"), QueryConstants.EQUAL);
                compRow = dobj.getRow("NCMCompliancePolicy", cri);
                // The status row is matched on RESOURCEID alone, not on the policy, so every
                // policy row of one device shows that device's single COMPLIANCE_STATUS.
                Criteria cri1 = new Criteria(new Column("NCMResourceCompStatus", "RESOURCEID"), complianceMapRow.get("RESOURCEID"), QueryConstants.EQUAL);
                compstatRow = dobj.getRow("NCMResourceCompStatus", cri1);
                // Cell order is id, policy name, compliance status, then the critical, major,
                // warning and success counts; the grid reads cells by position.
                List compl = new ArrayList<>();
                Map<String, Object> rowMap = new HashMap<>();
                long ruleId = (Long) compRow.get("COMPPOLICY_ID");
                compl.add(ruleId);
                rowMap.put("id", ruleId);
                compl.add(compRow.get("COMPPOLICY_NAME"));
                compl.add(compstatRow.get("COMPLIANCE_STATUS"));
                compl.add(complianceMapRow.get("CRITICAL_COUNT"));
                compl.add(complianceMapRow.get("MAJOR_COUNT"));
                compl.add(complianceMapRow.get("WARNING_COUNT"));
                compl.add(complianceMapRow.get("SUCCESS_COUNT"));
                rowMap.put("cell", compl);
                cmpList.add(rowMap);
            }
            resultMap.put("rows", cmpList);
            return resultMap;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception is:", e);
        }
        return resultMap;
    }

    /**
     * Builds a device-count summary for one policy over the resources returned for this user, plus
     * export links and chart data.
     */
    public Map getDistributionPolicy(Long userId, Long policyId) throws Exception {
        HashMap policySummary = new HashMap<>();
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        long[] resourceArr = ComplianceUtil.getInstance().getResourcesForPolicy(policyId, userId);
        int totalDeviceCount = 0;
        int complianceCount = 0;
        int nonCompliantCount = 0;
        int dataNotAvailable = 0;
        SelectQuery sq = RESTApiQueryUtil.getInstance().getDistributionPolicyQuery(resourceArr, policyId);
        DataObject dObj = persistence.get(sq);
        Iterator itr = dObj.getRows("NCMResourcesInfo");
        Row resInfoRow = null;
        Row resPolicyMapRow = null;
        boolean compStatus = true;
        while (itr.hasNext()) {
            resInfoRow = (Row) itr.next();
            totalDeviceCount++;
            resPolicyMapRow = dObj.getRow("NCMResourcePolicyMap", resInfoRow);
            if (resPolicyMapRow != null) {
                // A policy-map row with a null COMPLIANCE_STATUS fails on unboxing, and this
                // method does not catch it.
                compStatus = (Boolean) resPolicyMapRow.get("COMPLIANCE_STATUS");
                if (compStatus) {
                    complianceCount++;
                } else {
                    nonCompliantCount++;
                }
            } else {
                dataNotAvailable++;
            }
        }
        // Every device row lands in exactly one bucket, so TOTAL equals COMPLIANT + VIOLATION +
        // DATANOTAVA. For example, 5 devices with 3 true, 1 false and 1 without a policy-map row
        // give 5, 3, 1 and 1.
        policySummary.put("TOTAL_DEVICE_COUNT", totalDeviceCount);
        policySummary.put("COMPLIANT_DEVICE_COUNT", complianceCount);
        policySummary.put("VIOLATION_DEVICE_COUNT", nonCompliantCount);
        policySummary.put("DATANOTAVA_DEVICE_COUNT", dataNotAvailable);

        // Both export links are relative paths that carry the policy id as COMPPOLICY_ID.
        String exportCSV = new StringBuilder().append("/NCMPolicyCompCSVReport.csv?COMPPOLICY_ID=").append(policyId).append("&REPORT_TYPE=CSV&fileName=PolicyComplianceReport").toString();
        String exportPDF = new StringBuilder().append("/viewpdf/NCMCompPolicyReportView.pdf?COMPPOLICY_ID=").append(policyId).append("&CUSTOMIZE_DATA_VIEWNAME=NCMCompPolicyReportView&SELECTED_TAB=DEVICES_TAB").toString();

        policySummary.put("EXPORT_PDF_URL", exportPDF);
        policySummary.put("EXPORT_CSV_URL", exportCSV);

        // Each chart entry is a three-element array of label, count and color.
        JSONArray widgetJson = new JSONArray();
        JSONArray resultJSON = new JSONArray();
        resultJSON.put(I18N.getMsg("jsp.commonstr.Compliant"));
        resultJSON.put(complianceCount);
        resultJSON.put("#46BB7D");
        widgetJson.put(resultJSON);

        // Violation
        resultJSON = new JSONArray();
        resultJSON.put(I18N.getMsg("jsp.commonstr.Violation"));
        resultJSON.put(nonCompliantCount);
        resultJSON.put("#FA5B5A");
        widgetJson.put(resultJSON);

        // Data Not Available
        resultJSON = new JSONArray();
        resultJSON.put(I18N.getMsg("jsp.commonstr.Data_Not_Available"));
        resultJSON.put(dataNotAvailable);
        resultJSON.put("#FA7100");
        widgetJson.put(resultJSON);

        policySummary.put("Data", widgetJson);
        // "Percentage" is sent as the string "false", not as a boolean.
        policySummary.put("Percentage", "false");
        policySummary.put("Label", "Number of Devices");
        // These colors must stay in the same order as the Compliant, Violation and Data Not
        // Available entries in "Data".
        JSONArray colorJson = new JSONArray();
        colorJson.put("#46BB7D");
        colorJson.put("#FA5B5A");
        colorJson.put("#FA7100");
        policySummary.put("Color", colorJson);
        return policySummary;
    }

    /**
     * Lists the rules of one device-policy mapping, filtered by pass or fail status and by
     * severity, paged for the grid.
     */
    public Map getDevicePolicyCompDetails(ApiRequestParams params, Long resourcePolicyId, String severity, boolean compliant) throws Exception {
        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("page", jqParams.ctx.pageNumber);
        ArrayList cmpRuleList = new ArrayList<>();
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        List colNameList = new ArrayList();
        List sortByList = new ArrayList();
        SelectQuery sq = RESTApiQueryUtil.getInstance().getDevicePolicyCompDetailQuery(resourcePolicyId);

        Criteria failureCri = new Criteria(new Column("NCMResourceRuleMap", "STATUS"), false, QueryConstants.EQUAL);
        Criteria successCri = new Criteria(new Column("NCMResourceRuleMap", "STATUS"), true, QueryConstants.EQUAL);
        // Without a "details" parameter only rules whose STATUS matches the compliant flag are
        // listed; with it, passed and failed rules are both returned.
        if (params.request.getParameter("details") == null) {
            if (compliant) {
                sq.setCriteria(sq.getCriteria().and(successCri));
            } else {
                sq.setCriteria(sq.getCriteria().and(failureCri));
            }
        }
        // A null severity or any case of "All" skips the severity filter.
        if (severity != null && !"All".equalsIgnoreCase(severity)) {
            Criteria criteria = new Criteria(new Column("NCMComplianceRule", "VIOLATION_SEVERITY"), severity, QueryConstants.EQUAL);
            sq.setCriteria(sq.getCriteria().and(criteria));
        }

        RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, "NCMComplianceRule", jqParams, resultMap, new Column("NCMComplianceRule", "VIOLATION_SEVERITY"), true);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            while (ds.next()) {
                // Cell order is id, name, placeholder, description, severity, remediation text,
                // template name or NA, template id, resource id, status.
                List compl = new ArrayList<>();
                Map<String, Object> rowMap = new HashMap<>();
                Long ruleId = (Long) ds.getValue("COMPRULE_ID");
                rowMap.put("id", ruleId);
                compl.add(ruleId);
                String ruleName = (String) ds.getValue("COMPRULE_NAME");
                compl.add(ruleName);
                // This empty string holds a grid column, so every later cell keeps its position;
                // removing it shifts description, severity and the rest one column left.
                compl.add("");
                String descr = (String) ds.getValue("DESCRIPTION");
                compl.add(descr);
                String severity1 = (String) ds.getValue("VIOLATION_SEVERITY");
                compl.add(severity1);
                String remediation = (String) ds.getValue("REMEDIATION_DESCR");
                compl.add(remediation);
                String configletName = I18N.getMsg("jsp.commonstr.NA");
                if (ds.getValue("TEMPLATE_NAME") != null) {
                    configletName = String.valueOf(ds.getValue("TEMPLATE_NAME"));
                }
                compl.add(configletName);
                compl.add(ds.getValue("REMEDIATION_TEMPLATE_ID"));
                compl.add(ds.getValue("RESOURCEID"));
                compl.add(ds.getValue("STATUS"));
                rowMap.put("cell", compl);
                cmpRuleList.add(rowMap);
            }
            resultMap.put("rows", cmpRuleList);
            return resultMap;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception is:", e);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);

            UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("device_compliance_details");
        }
        return resultMap;
    }

    /**
     * Servlet entry point: builds the map and writes it as the response.
     */
    public void getAssocaitedPolicy(final ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        params.resp.sendMapResponse(params, getAssocaitedPolicy(params));
    }

    /**
     * Returns the policy ids linked to a rule group, plus all policies and rule groups. The
     * connection is opened even when no id is given.
     */
    public Map getAssocaitedPolicy(final ApiRequestParams params) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn=null;
        DataSet ds=null;
        Map<String, Object> ruleGroupMap = new HashMap<>();
        ArrayList ruleGroupList = new ArrayList<>();
        try{
            String ruleId = params.request.getParameter("RULEGROUP_ID");
            conn=relapi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMPolicyToRuleGrpMap"));
            if(ruleId != null){
                // A non-numeric RULEGROUP_ID throws here. The map is then returned without
                // "policies", "allpolicies" or "allruleGroups".
                sq.setCriteria(new Criteria(new Column("NCMPolicyToRuleGrpMap","COMPRULEGROUP_ID"),new Long(ruleId),QueryConstants.EQUAL));
                sq.addSelectColumn(new Column("NCMPolicyToRuleGrpMap","*"));
                ds=relapi.executeQuery(sq, conn);
                while( ds.next()) {
                    ruleGroupList.add(ds.getValue("COMPPOLICY_ID"));
                }
                // "policies" is present only when RULEGROUP_ID was given; the two full lists are
                // added either way.
                ruleGroupMap.put("policies", ruleGroupList);
            }
            ruleGroupMap.put("allpolicies", policyList(params));
            ruleGroupMap.put("allruleGroups", ruleGroupList(params));
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception is:", e);
        }finally{
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return ruleGroupMap;
    }

    /**
     * Servlet entry point: builds the map and writes it as the response.
     */
    public void getAssocaitedRuleGroup(final ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        params.resp.sendMapResponse(params, getAssocaitedRuleGroup(params));
    }

    /**
     * Returns the rule-group ids linked to a rule, plus all groups and rules.
     */
    public Map getAssocaitedRuleGroup(final ApiRequestParams params) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn=null;
        DataSet ds=null;
        Map<String, Object> ruleGroupMap = new HashMap<>();
        ArrayList ruleGroupList = new ArrayList<>();
        try{
            String ruleId = params.request.getParameter("RULE_ID");
            conn=relapi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMRuleGroupToRuleMap"));
            if(ruleId != null){
                // A non-numeric RULE_ID throws here, leaving "ruleGroups", "allGroups" and
                // "allRules" out of the returned map.
                sq.setCriteria(new Criteria(new Column("NCMRuleGroupToRuleMap","COMPRULE_ID"),new Long(ruleId),QueryConstants.EQUAL));
                sq.addSelectColumn(new Column("NCMRuleGroupToRuleMap","*"));
                ds=relapi.executeQuery(sq, conn);
                while( ds.next()) {
                    ruleGroupList.add(ds.getValue("COMPRULEGROUP_ID"));
                }
                ruleGroupMap.put("ruleGroups", ruleGroupList);
            }
            ruleGroupMap.put("allGroups", ruleGroupList(params));
            ruleGroupMap.put("allRules", ruleList(params));
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception is:", e);
        }finally{
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return ruleGroupMap;
    }

    /**
     * Pages the rule groups that are not marked for deletion, sorted by name.
     */
    public Map getRuleGroup(final ApiRequestParams params) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn=null;
        DataSet ds=null;

        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        Map<String, Object> ruleGroupMap = new HashMap<>();
        ruleGroupMap.put("page", jqParams.ctx.pageNumber);
        ArrayList ruleGroupList = new ArrayList<>();
        try{
            conn=relapi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMCompRuleGroup"));
            // Rule groups marked for deletion are left out of the page.
            sq.setCriteria(new Criteria(new Column("NCMCompRuleGroup","MARKED_FOR_DELETE"), false , QueryConstants.EQUAL));
            // This paging overload takes the open connection, so it must run after getConnection
            // and before executeQuery.
            RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, new Column("NCMCompRuleGroup","COMPRULEGROUP_ID"), conn, jqParams, ruleGroupMap, new Column("NCMCompRuleGroup","COMPRULEGROUP_NAME"), true);
            sq.addSelectColumn(new Column("NCMCompRuleGroup","*"));
            ds=relapi.executeQuery(sq, conn);
            while( ds.next()){
                ArrayList tempRuleGroupList = new ArrayList<>();
                HashMap tempRuleGroupMap = new HashMap<>();
                long resid = (Long) ds.getValue("COMPRULEGROUP_ID");
                tempRuleGroupMap.put("id", resid);
                tempRuleGroupList.add(resid);
                tempRuleGroupList.add(ds.getValue("COMPRULEGROUP_NAME"));
                // Stored text is passed through I18N.getMsg as a message key. A null DESCRIPTION,
                // CREATED_BY or LAST_MODIFIED_BY fails on toString, and the whole page comes back
                // without "rows".
                tempRuleGroupList.add(I18N.getMsg(ds.getValue("DESCRIPTION").toString()));
                tempRuleGroupList.add(I18N.getMsg(ds.getValue("CREATED_BY").toString()));
                tempRuleGroupList.add(I18N.getMsg(ds.getValue("LAST_MODIFIED_BY").toString()));
                tempRuleGroupMap.put("cell", tempRuleGroupList);
                ruleGroupList.add(tempRuleGroupMap);
            }
            ruleGroupMap.put("rows", ruleGroupList);
            return ruleGroupMap;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception is:", e);
        }finally{
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
            UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rulegroups");
        }
        return ruleGroupMap;
    }

    /**
     * Pages the compliance rules with their remediation template names, sorted by rule name.
     */
    public Map getRule(final ApiRequestParams params) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn=null;
        DataSet ds=null;
        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        Map<String, Object> ruleMap = new HashMap<>();
        ruleMap.put("page", jqParams.ctx.pageNumber);
        ArrayList ruleList = new ArrayList<>();
        try{
            conn=relapi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMComplianceRule"));
            Join join = new Join( "NCMComplianceRule", "NCMTemplate", new String[]{"REMEDIATION_TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN);
            sq.addJoin(join);
            // Rules marked for deletion are left out of the listing and of the paging count.
            sq.setCriteria(new Criteria(new Column("NCMComplianceRule","MARKED_FOR_DELETE"), false , QueryConstants.EQUAL));
            RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, new Column("NCMComplianceRule","COMPRULE_ID"), conn, jqParams, ruleMap, new Column("NCMComplianceRule","COMPRULE_NAME"), true);
            sq.addSelectColumn(new Column("NCMComplianceRule","*"));
            sq.addSelectColumn(new Column("NCMTemplate","TEMPLATE_NAME"));
            ds=relapi.executeQuery(sq, conn);
            while( ds.next()) {
                ArrayList tempRuleList = new ArrayList<>();
                HashMap tempRuleMap = new HashMap<>();
                long resid = (Long) ds.getValue("COMPRULE_ID");
                tempRuleMap.put("id", resid);
                tempRuleList.add(resid);
                tempRuleList.add(ds.getValue("COMPRULE_NAME"));
                tempRuleList.add(I18N.getMsg(ds.getValue("DESCRIPTION").toString()));
                tempRuleList.add(I18N.getMsg(ds.getValue("VIOLATION_SEVERITY").toString()));
                tempRuleList.add(I18N.getMsg(ds.getValue("REMEDIATION_DESCR").toString()));
                tempRuleList.add(ds.getValue("CREATED_BY"));
                tempRuleList.add(ds.getValue("LAST_MODIFIED_BY"));
                tempRuleList.add(ds.getValue("CRITERIA_TYPE"));
                tempRuleList.add(ds.getValue("REMEDIATION_TEMPLATE_ID"));
                long tempId = (Long)ds.getValue("REMEDIATION_TEMPLATE_ID");
                // A REMEDIATION_TEMPLATE_ID of 0 is shown as the NA label instead of the joined
                // TEMPLATE_NAME.
                if (tempId == 0) {
                    tempRuleList.add(I18N.getMsg("jsp.compliance.DeviceDetailsPolicyData.NA"));
                } else {
                    tempRuleList.add(ds.getValue("TEMPLATE_NAME"));
                }
                // The rule name is sent twice, as the second cell and again as the last.
                tempRuleList.add(ds.getValue("COMPRULE_NAME"));
                tempRuleMap.put("cell", tempRuleList);
                ruleList.add(tempRuleMap);
            }
            ruleMap.put("rows", ruleList);
            return ruleMap;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception is:", e);
        }finally{
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
            UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rules");
        }
        return ruleMap;
    }

  public void addRule(ApiRequestParams params, HttpServletRequest req,
      HttpServletResponse res) throws Exception {

    params.request.getParameterMap();
    HashMap tmap = new HashMap<>();

    // Authorization check
    List<String> role = UserUtil.getInstance().getRoleListForLoginId(
        params.userId);
    if ((role != null) && (!role.contains("FullAccessAdmin"))) {
      tmap.put("statusMsg",
          I18N.getMsg("ncm.AuthorizationRestriction", new Object[0]));
      tmap.put("isSuccess", false);
      params.resp.sendMapResponse(params, tmap);
      return;
    }

    Map paramMap = params.request.getParameterMap();
    Iterator iter = paramMap.entrySet().iterator();

    while (iter.hasNext()) {
      Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) iter
          .next();
      String key = entry.getKey();
      String value = entry.getValue()[0];
      tmap.put(key, value);
    }

    tmap.put("UserName", params.csUName);
    params.resp.sendMapResponse(params, this.addRule(tmap));
  }

  public Map addRule(HashMap map) throws Exception {

    HashMap result = new HashMap<>();
    HashMap XSSdetails = new HashMap<>();
    String msgKey = "ncm.addComplianceRuleSuccess";
    boolean isSuccessMsg = true;

    String ruleName = (String) map.get("COMPRULE_NAME");
    String descr = (String) map.get("COMPRULE_DESCR");
    String remediationDescr = (String) map.get("REMEDIATION_DESCR");
    String[] validateFields = { ruleName, descr, remediationDescr };
    XSSdetails = RESTApiQueryUtil.getInstance().detectXSSVulnerability(
        validateFields, "XSS Attempted in addRule");
    if (XSSdetails.get("isSuccess").equals(false)) {
      return XSSdetails;
    }
    ruleName = ruleName.trim();
    String dup_ruleName = (String) map.get("DUPL_RULE_NAME");;
    if(dup_ruleName !=null){
      dup_ruleName = dup_ruleName.trim();
    }
    else{
      dup_ruleName = ruleName;
    }
    try {
      if (NCMClientUtil.isDemo((String) map.get("UserName"))) {
        result.put("statusMsg",
            I18N.getMsg("js.commonstr.SettingsModelAlert9", new Object[0]));
        result.put("isSuccess", false);
        return result;
      }
      descr = descr.trim();
      String criteriaType = (String) map.get("CRITERIA_TYPE");

      String violationSeverity = (String) map.get("VIOLATION_SEVERITY");
      String remediationTemplate = (String) map.get("REMEDIATION_TEMPLATE");

      boolean isBlockConfig = criteriaType.equals("AdvancedBlockCriteria");
      String startBlockConfig = null;
      String endBlockConfig = null;
      String blockConditionVal = null;
      String blockCondition = "NONE";
      Long remediationTemplateInt = 0L;
      if (remediationTemplate != null && !"".equals(remediationTemplate)) {
        remediationTemplateInt = Long.parseLong(remediationTemplate);
      }
      if (isBlockConfig) {
        startBlockConfig = (String) map.get("START_BLOCK_CONFIG");
        endBlockConfig = (String) map.get("END_BLOCK_CONFIG");
        blockCondition = (String) map.get("BLOCK_CONDITION");
        blockConditionVal = (String) map.get("BLOCK_CONDITION_VALUE");

        String[] validateFields1 = { startBlockConfig, endBlockConfig,
            blockConditionVal };
        XSSdetails = RESTApiQueryUtil.getInstance().detectXSSVulnerability(
            validateFields1, "XSS Attempted in addRule");
        if (XSSdetails.get("isSuccess").equals(false)) {
          return XSSdetails;
        }
      }
      String loginName = (String) map.get("UserName");
      String ruleId = (String) map.get("COMPRULE_ID");
      if (ruleId == null || !dup_ruleName.equals(ruleName)) { // new
        // rule
        boolean uniqueFlag = RESTApiQueryUtil.getInstance().isUniqueColumn(
            "NCMComplianceRule", "COMPRULE_NAME", dup_ruleName);
        if (uniqueFlag) {
          LOGGER.finest("Adding new compliance rule " + ruleName);
          DataObject dObj = NCMLookupUtil.getInstance().getPersistence()
              .constructDataObject();
          Row compRuleRow = new Row("NCMComplianceRule");
          if(dup_ruleName.equals(ruleName)){
          compRuleRow.set("COMPRULE_NAME", ruleName);
          }
          else {
          compRuleRow.set("COMPRULE_NAME", dup_ruleName);  
         }
          compRuleRow.set("DESCRIPTION", descr);
          compRuleRow.set("CRITERIA_TYPE", criteriaType);
          compRuleRow.set("VIOLATION_SEVERITY", violationSeverity);
          compRuleRow.set("REMEDIATION_DESCR", remediationDescr);
          compRuleRow.set("REMEDIATION_TEMPLATE_ID", remediationTemplateInt);
          compRuleRow.set("CREATED_BY", loginName);
          compRuleRow.set("LAST_MODIFIED_BY", loginName);
          compRuleRow.set("BLOCK_START", startBlockConfig);
          compRuleRow.set("BLOCK_END", endBlockConfig);
          compRuleRow.set("BLOCK_CONDITION", blockCondition);
          compRuleRow.set("BLOCK_COND_VALUE", blockConditionVal);
          dObj.addRow(compRuleRow);

          if (criteriaType.equals("Simple")) { // applicable for simple
            // criteria
            Row compRuleCriteria = new Row("NCMCompRuleCriteria");
            updateSimpleCriteria(compRuleCriteria, compRuleRow, map);
            dObj.addRow(compRuleCriteria);
          } else { // adding criteria list for advanced criteria
            // type
            updateAdvancedCriteria(compRuleRow, dObj, map);
          }
          if (map.get("isSuccess").equals(false)) {
            result.put("isSuccess", false);
            result.put("statusMsg", map.get("statusMsg"));
            return result;
          }
          LOGGER.finest("New Compliance Rule DO " + dObj);
          NCMLookupUtil.getInstance().getPersistence().add(dObj);
          NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid(
              "ADD", "NCMComplianceRule");
        } else {
          msgKey = "webclient.ncm.changemgmt.validateRuleSettings.DulplicateNamealert";
          isSuccessMsg = false;
        }
      } else { // editing exisiting compliance rule
        msgKey = "ncm.editComplianceRuleSuccess";
        LOGGER.finest("Editing existing compliance rule : " + ruleName);
        Long longRuleId = new Long(ruleId);
        DataObject compRuleDO = ComplianceUtil.getInstance().getCompRuleData(
            longRuleId);
        LOGGER.finest("Existing Comp Rule Data : " + compRuleDO);
        Row compRuleRow = compRuleDO.getFirstRow("NCMComplianceRule");

        // setting the updated values
        String orgCriteriaType = (String) compRuleRow.get("CRITERIA_TYPE");
        LOGGER.finest("Original Criteria Type is : " + orgCriteriaType);
        compRuleRow.set("DESCRIPTION", descr);
        compRuleRow.set("CRITERIA_TYPE", criteriaType);
        compRuleRow.set("VIOLATION_SEVERITY", violationSeverity);
        compRuleRow.set("REMEDIATION_DESCR", remediationDescr);
        compRuleRow.set("REMEDIATION_TEMPLATE_ID", remediationTemplateInt);
        compRuleRow.set("LAST_MODIFIED_BY", loginName);
        compRuleRow.set("BLOCK_START", startBlockConfig);
        compRuleRow.set("BLOCK_END", endBlockConfig);
        compRuleRow.set("BLOCK_CONDITION", blockCondition);
        compRuleRow.set("BLOCK_COND_VALUE", blockConditionVal);

        compRuleDO.updateRow(compRuleRow);

        // updating/adding criteria list
        if (orgCriteriaType.equals(criteriaType)
            && criteriaType.equals("Simple")) {
          // Update Simple Criteria
          LOGGER.finest("simple criteria changed");
          Row compRuleCriteria = compRuleDO
              .getFirstRow("NCMCompRuleCriteria");
          updateSimpleCriteria(compRuleCriteria, compRuleRow, map);
          compRuleDO.updateRow(compRuleCriteria);
        } else { // changed from Simple to Advaced from Advanced to
          // Simple Add or Delete Criteria List
          Criteria criteria = new Criteria(new Column(
              "NCMCompRuleCriteria", "COMPRULE_ID"), longRuleId, QueryConstants.EQUAL);
          compRuleDO.deleteRows("NCMCompRuleCriteria", criteria);
          NCMLookupUtil.getInstance().getPersistence()
              .update(compRuleDO);
          if (criteriaType.equals("Advanced")
              || criteriaType.equals("AdvancedBlockCriteria")) {
            updateAdvancedCriteria(compRuleRow, compRuleDO, map);
          } else {
            // Add Simple Criteria
            LOGGER.finest("advanced to simple criteria change");
            Row compRuleCriteria = new Row("NCMCompRuleCriteria");
            updateSimpleCriteria(compRuleCriteria, compRuleRow, map);
            compRuleDO.addRow(compRuleCriteria);
          }
        }
        if (map.get("isSuccess").equals(false)) {
          result.put("isSuccess", false);
          result.put("statusMsg", map.get("statusMsg"));
          return result;
        }
        LOGGER.finest("Compliance Rule DO to be updated : "
            + compRuleDO);
        NCMLookupUtil.getInstance().getPersistence().update(compRuleDO);

        // Gridcolumn refresh
        List gridRows = new ArrayList();
        Map gridRow = new HashMap();
        gridRow.put("id", longRuleId);
        Map columns = new HashMap();
        columns.put("NCMComplianceRule__DESCRIPTION", descr);
        columns.put("NCMComplianceRule__VIOLATION_SEVERITY",
            violationSeverity);
        columns.put("NCMComplianceRule__REMEDIATION_DESCR",
            remediationDescr);
        columns.put("NCMComplianceRule__LAST_MODIFIED_BY", loginName);
        columns.put("NCMComplianceRule__CRITERIA_TYPE", criteriaType);
        if (remediationTemplateInt > 0) {
          Criteria criteria = new Criteria(new Column("NCMTemplate",
              "TEMPLATE_ID"), remediationTemplateInt, QueryConstants.EQUAL);
          Persistence persistence = NCMLookupUtil.getInstance()
              .getPersistence();
          DataObject dObj = persistence.get("NCMTemplate", criteria);
          String value = (String) dObj.getFirstValue("NCMTemplate",
              "TEMPLATE_NAME");
          columns.put("NCMTemplate__TEMPLATE_NAME", value);
        }

        gridRow.put("columns", columns);
        gridRows.add(gridRow);
        Map obj = new HashMap();
        obj.put("data", gridRows);
        NCMPushNotificationUtil.getInstance().alertInstantlyNCMGrid(obj,
            "NCMComplianceRule");

      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE,
          "Exception while adding/editing compliance rule", e);
      msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
      isSuccessMsg = false;
      NCMClientUtil.markTransactionForRollback();
    }
    UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics(
        "rule_save");
    result.put("isSuccess", isSuccessMsg);
    result.put("statusMsg", I18N.getMsg(msgKey, new Object[] { ruleName }));

    return result;
  }

  private void updateSimpleCriteria(Row compRuleCriteria, Row compRuleRow,
      HashMap map) throws Exception {
    Integer condition = Integer.parseInt((String) map.get("SIMPLE_CONDITION"));
    String pattern = (String) map.get("SIMPLE_PATTERN");
    map.put("isSuccess", true);

    HashMap XSSdetails = RESTApiQueryUtil.getInstance()
        .detectXSSVulnerability(pattern,
            "XSS Attempted while updating simple criteria");
    if (XSSdetails.get("isSuccess").equals(false)) {
      map.put("isSuccess", false);
      map.put("statusMsg", XSSdetails.get("statusMsg"));
      return;
    }
    String occrAllowed = (String) map.get("SIMPLE_ALLOWED_COUNT");
    if ((condition == 20) || (condition == 40)) {
      occrAllowed = "0";
    }
    compRuleCriteria.set("COMPRULE_ID", compRuleRow.get("COMPRULE_ID"));
    compRuleCriteria.set("SEQUENCE_NO", (new Integer(1)));
    compRuleCriteria.set("CONDITION", condition);
    compRuleCriteria.set("ALLOWED_COUNT", occrAllowed);
    compRuleCriteria.set("PATTERN", pattern);

  }

  private void updateAdvancedCriteria(Row compRuleRow, DataObject dObj,
      HashMap map) throws Exception {
    Row compRuleCriteria = null;
    Object ruleId = compRuleRow.get("COMPRULE_ID");
    String criteriaJSON = String.valueOf((map.get("CRITERIA_LIST")));
    List criteriaList = getCriteriaList(criteriaJSON);
    map.put("isSuccess", true);
    for (int i = 0; i < criteriaList.size(); i++) {
      Map cri = (Map) criteriaList.get(i);
      String allowedCount = "0";
      String operator = null;
      String condition = null;
      String pattern = null;
      int currentRowId = i + 1;

      condition = (String) cri.get("condition");
      operator = (String) cri.get("operator");
      pattern = (String) cri.get("pattern");

      HashMap XSSdetails = RESTApiQueryUtil.getInstance()
          .detectXSSVulnerability(pattern,
              "XSS Attempted while updating Advanced criteria");
      if (XSSdetails.get("isSuccess").equals(false)) {
        map.put("isSuccess", XSSdetails.get("isSuccess"));
        map.put("statusMsg", XSSdetails.get("statusMsg"));
        return;
      }

      compRuleCriteria = new Row("NCMCompRuleCriteria");
      compRuleCriteria.set("COMPRULE_ID", ruleId);
      compRuleCriteria.set("SEQUENCE_NO", (new Integer(currentRowId)));
      if (i == 0) {
        operator = "NA";
      }

      if (condition.equals("80")) {
        allowedCount = (String) cri.get("allowedCount");
      }
      compRuleCriteria.set("OPERATOR", operator);
      compRuleCriteria.set("CONDITION", Integer.parseInt(condition));
      compRuleCriteria.set("PATTERN", pattern);
      compRuleCriteria.set("ALLOWED_COUNT", allowedCount);
      dObj.addRow(compRuleCriteria);

    }// end of for loop

  }

  public List getCriteriaList(String criteriaJSON) throws Exception {
    List criteriaList = new ArrayList();
    JSONArray arr = new JSONArray(criteriaJSON);
    for (int i = 0; i < arr.length(); i++) {
      JSONObject obj = (JSONObject) arr.get(i);
      String allowedCount = obj.get("allowedCount").toString();
      String operator = obj.get("operator").toString();
      String condition = obj.get("condition").toString();
      String pattern = obj.get("pattern").toString();
      Map cri = new HashMap();
      cri.put("allowedCount", allowedCount);
      cri.put("operator", operator);
      cri.put("condition", condition);
      cri.put("pattern", pattern);
      criteriaList.add(cri);
    }

    return criteriaList;
  }

  public void copyRule(ApiRequestParams params, HttpServletRequest req,
      HttpServletResponse res) throws Exception {
    HashMap tmap = new HashMap();

    // Authorization check
    List<String> role = UserUtil.getInstance().getRoleListForLoginId(
        params.userId);
    if ((role != null) && (!role.contains("FullAccessAdmin"))) {
      tmap.put("statusMsg",
          I18N.getMsg("ncm.AuthorizationRestriction", new Object[0]));
      tmap.put("isSuccess", false);
      params.resp.sendMapResponse(params, tmap);
      return;
    }
    tmap.put("UserName", params.csUName);
    Map paramMap = params.request.getParameterMap();
    Iterator iter = paramMap.entrySet().iterator();

    while (iter.hasNext()) {
      Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) iter
          .next();
      String key = entry.getKey();
      String value = entry.getValue()[0];
      tmap.put(key, value);
    }

    params.resp.sendMapResponse(params, copyRule(tmap));
  }

    /**
     * Clones each rule listed in COMP_CLONE_RULES. Each entry carries the source "id" and the
     * clone's "newName". Returns isSuccess and a localized statusMsg.
     */
    public Map copyRule(HashMap map) throws Exception
    {
        HashMap result = new HashMap();
        String msgKey = "ncm.addComplianceRuleSuccess";
        String newRuleName = "";
        boolean isSuccessMsg = true;
        try
        {
            java.util.List cloneList = RESTApiQueryUtil.getInstance().getCloneList(String.valueOf(map.get("COMP_CLONE_RULES")));
            for (int index = 0; index < cloneList.size(); index++)
            {
                Map cloneRule = (Map) cloneList.get(index);
                DataObject compRuleDO = ComplianceUtil.getInstance().getCompRuleData(Long.valueOf(String.valueOf(cloneRule.get("id"))));
                Row compRow = compRuleDO.getRow("NCMComplianceRule");
                String ruleName = (String) compRow.get("COMPRULE_NAME");
                newRuleName = (String) cloneRule.get("newName");
                String descr = (String) compRow.get("DESCRIPTION");
                String criteriaType = (String) compRow.get("CRITERIA_TYPE");
                String violationSeverity = (String) compRow.get("VIOLATION_SEVERITY");
                String remediationDescr = (String) compRow.get("REMEDIATION_DESCR");
                long remediationTemplate = ((Long) compRow.get("REMEDIATION_TEMPLATE_ID"));
                String loginName = (String) map.get("UserName");
                boolean isBlockConfig = criteriaType.equals("AdvancedBlockCriteria");
                String startBlockConfig = null;
                String endBlockConfig = null;
                String blockConditionVal = null;
                String blockCondition = "NONE";
                // Block fields are copied only for AdvancedBlockCriteria. Every other type stores
                // null block values and BLOCK_CONDITION "NONE".
                if (isBlockConfig)
                {
                    startBlockConfig = (String) compRow.get("BLOCK_START");
                    endBlockConfig = (String) compRow.get("BLOCK_END");
                    blockCondition = (String) compRow.get("BLOCK_CONDITION");
                    blockConditionVal = (String) compRow.get("BLOCK_COND_VALUE");
                }
                DataObject dObj = NCMLookupUtil.getInstance().getPersistence().constructDataObject();
                Row compRuleRow = new Row("NCMComplianceRule");
                compRuleRow.set("COMPRULE_NAME", newRuleName);
                compRuleRow.set("DESCRIPTION", descr);
                compRuleRow.set("CRITERIA_TYPE", criteriaType);
                compRuleRow.set("VIOLATION_SEVERITY", violationSeverity);
                compRuleRow.set("REMEDIATION_DESCR", remediationDescr);
                compRuleRow.set("REMEDIATION_TEMPLATE_ID", Long.valueOf(remediationTemplate));
                // Both creator and last modifier come from the "UserName" entry of the input map,
                // not from the source rule.
                compRuleRow.set("CREATED_BY", loginName);
                compRuleRow.set("LAST_MODIFIED_BY", loginName);
                compRuleRow.set("BLOCK_START", startBlockConfig);
                compRuleRow.set("BLOCK_END", endBlockConfig);
                compRuleRow.set("BLOCK_CONDITION", blockCondition);
                compRuleRow.set("BLOCK_COND_VALUE", blockConditionVal);
                dObj.addRow(compRuleRow);
                if (!criteriaType.equals("Simple"))
                {
                    Iterator rowItr = compRuleDO.getRows("NCMCompRuleCriteria");
                    while (rowItr.hasNext())
                    {
                        Row compRuleCri = (Row) rowItr.next();
                        String operator = (String) compRuleCri.get("OPERATOR");
                        Integer condition = (Integer) compRuleCri.get("CONDITION");
                        Integer seqNo = (Integer) compRuleCri.get("SEQUENCE_NO");
                        String allowedCount = (String) compRuleCri.get("ALLOWED_COUNT");
                        String pattern = (String) compRuleCri.get("PATTERN");
                        // The criteria row takes the id value carried by the new rule row in this
                        // DataObject, not the source rule's id. This links it to the copy added in
                        // the same add call.
                        Object ruleId = compRuleRow.get("COMPRULE_ID");
                        Row compRuleCriteria = new Row("NCMCompRuleCriteria");
                        compRuleCriteria = new Row("NCMCompRuleCriteria");
                        compRuleCriteria.set("COMPRULE_ID", ruleId);
                        compRuleCriteria.set("SEQUENCE_NO", seqNo);
                        compRuleCriteria.set("OPERATOR", operator);
                        compRuleCriteria.set("CONDITION", condition);
                        compRuleCriteria.set("PATTERN", pattern);
                        compRuleCriteria.set("ALLOWED_COUNT", allowedCount);
                        dObj.addRow(compRuleCriteria);
                    }
                }
                else
                {
                    // A Simple rule copies just one criteria row, with SEQUENCE_NO fixed at 1 and
                    // no OPERATOR. Other criteria types copy every criteria row with its own
                    // sequence and operator.
                    Row compCriRow = compRuleDO.getRow("NCMCompRuleCriteria");
                    Row compRuleCriteria = new Row("NCMCompRuleCriteria");
                    Integer condition = (Integer) compCriRow.get("CONDITION");
                    String pattern = (String) compCriRow.get("PATTERN");
                    String occrAllowed = (String) compCriRow.get("ALLOWED_COUNT");
                    compRuleCriteria.set("COMPRULE_ID", compRuleRow.get("COMPRULE_ID"));
                    compRuleCriteria.set("SEQUENCE_NO", new Integer(1));
                    compRuleCriteria.set("CONDITION", condition);
                    compRuleCriteria.set("ALLOWED_COUNT", occrAllowed);
                    compRuleCriteria.set("PATTERN", pattern);
                    dObj.addRow(compRuleCriteria);
                }
                LOGGER.finest(new StringBuilder("New Compliance Rule DO ").append(dObj).toString());
                // Each clone is added and announced on its own. If a later clone fails, the
                // earlier ones stay stored and the rest of the list is not tried.
                NCMLookupUtil.getInstance().getPersistence().add(dObj);
                NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMComplianceRule");
            }
        }
        catch (Exception e)
        {
            // The failure message is built from the key with its success part swapped. It names
            // the rule that was being cloned when the exception hit.
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            e.printStackTrace();
            isSuccessMsg = false;
            LOGGER.log(Level.SEVERE, "Exception while duplicating compliance rule", e);
        }
        result.put("isSuccess", isSuccessMsg);
        // newRuleName holds the name of the last clone reached, so a multi-rule copy reports only
        // that one name.
        result.put("statusMsg", I18N.getMsg(msgKey, new Object[]
        {
            newRuleName
        }));
        return result;
    }

    public void deleteRule(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception
    {
        java.util.List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
        // A caller whose role list lacks FullAccessAdmin gets the authorization message as a
        // normal map response, and no rule is touched.
        if (role != null && !role.contains("FullAccessAdmin"))
        {
            HashMap result = new HashMap();
            result.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction", new Object[]{}));
            result.put("isSuccess", false);
            params.resp.sendMapResponse(params, result);
            return;
        }
        Long[] ruleIds = RESTApiQueryUtil.getInstance().getAsLongArray(params.request.getParameter("COMPRULE_ID"));
        params.resp.sendMapResponse(params, delRule(params.csUName, ruleIds));
    }

    /**
     * A demo user gets a refusal before any lookup or deletion.
     */
    public Map delRule(String userName, Long[] ruleIds) throws Exception
    {
        HashMap result = new HashMap();
        String msgKey = "";
        boolean isSuccessMsg = true;
        String msg = null;
        try
        {
            if (NCMClientUtil.isDemo(userName))
            {
                result.put("statusMsg", I18N.getMsg("js.commonstr.SettingsModelAlert9", new Object[0]));
                result.put("isSuccess", false);
                return result;
            }
            msgKey = "ncm.deleteCompRuleSuccess";
            // A non-null return is the comma-separated list of rules still held by rule groups. In
            // that case nothing was deleted, and the names fill the failure message.
            msg = deleteRules(ruleIds);
            if (msg != null)
            {
                msgKey = "ncm.deleteUsedCompRulesFailure";
                isSuccessMsg = false;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in PolicyMenuAction", e);
            isSuccessMsg = false;
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            // The rollback mark covers changes deleteRules may already have made in this
            // transaction before the exception.
            NCMClientUtil.markTransactionForRollback();
        }
        // Only the in-use failure passes an argument to the message. The success and exception
        // paths format the key without one.
        if (msg == null)
        {
            result.put("statusMsg", I18N.getMsg(msgKey, new Object[0]));
        }
        else
        {
            result.put("statusMsg", I18N.getMsg(msgKey, new Object[]
            {
                msg
            }));
        }
        result.put("isSuccess", isSuccessMsg);
        return result;
    }

    private String deleteRules(Long[] ruleIdArray) throws Exception
    {
        // Both joins are on COMPRULE_ID. The selected columns let the checks below see a rule's
        // group mappings and its resource mappings in one fetch.
        SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMComplianceRule"));
        queryImpl.addSelectColumn(new Column("NCMComplianceRule", "COMPRULE_ID"));
        queryImpl.addSelectColumn(new Column("NCMComplianceRule", "COMPRULE_NAME"));
        queryImpl.addSelectColumn(new Column("NCMComplianceRule", "MARKED_FOR_DELETE"));
        queryImpl.addSelectColumn(new Column("NCMRuleGroupToRuleMap", "*"));
        queryImpl.addSelectColumn(new Column("NCMResourceRuleMap", "RESOURCE_RULE_ID"));
        queryImpl.addSelectColumn(new Column("NCMResourceRuleMap", "COMPRULE_ID"));
        Join join = new Join("NCMComplianceRule", "NCMRuleGroupToRuleMap", new String[]
        {
            "COMPRULE_ID"
        }, new String[]
        {
            "COMPRULE_ID"
        }, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
        join = new Join("NCMComplianceRule", "NCMResourceRuleMap", new String[]
        {
            "COMPRULE_ID"
        }, new String[]
        {
            "COMPRULE_ID"
        }, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
        // Any requested rule that sits in a rule group blocks the whole batch. When
        // NCMRuleGroupToRuleMap comes back with rows, nothing is deleted or flagged, and only the
        // in-use rule names are returned.
        Criteria cri = new Criteria(new Column("NCMComplianceRule", "COMPRULE_ID"), ruleIdArray, QueryConstants.IN);
        queryImpl.setCriteria(cri);
        DataObject dObj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
        LOGGER.finest(new StringBuilder("Rule DO : ").append(dObj).toString());
        if (!dObj.containsTable("NCMRuleGroupToRuleMap"))
        {
            Iterator resRuleMapItr = dObj.getRows("NCMResourceRuleMap");
            java.util.List<Long> runtimeRulesList = new ArrayList<>();
            Long ruleId = null;
            while (resRuleMapItr.hasNext())
            {
                ruleId = (Long) ((Row) resRuleMapItr.next()).get("COMPRULE_ID");
                if (!runtimeRulesList.contains(ruleId))
                {
                    runtimeRulesList.add(ruleId);
                }
            }
            LOGGER.finest(new StringBuilder("Rules with runtime data : ").append(runtimeRulesList).toString());
            int size = runtimeRulesList.size();
            long[] runtimeRulesArr = new long[size];
            for (int i = 0; i < size; i++)
            {
                runtimeRulesArr[i] = runtimeRulesList.get(i);
            }
            Column compRuleIdCol = new Column("NCMComplianceRule", "COMPRULE_ID");
            // Both criteria use runtimeRulesArr, the distinct rule ids found in
            // NCMResourceRuleMap, but with different comparison codes. Each fetched rule is
            // therefore either removed or flagged MARKED_FOR_DELETE, depending on whether its id
            // is in that array. All of it is saved by the single update call below.
            cri = new Criteria(compRuleIdCol, runtimeRulesArr, QueryConstants.NOT_IN);
            dObj.deleteRows("NCMComplianceRule", cri);
            cri = new Criteria(compRuleIdCol, runtimeRulesArr, QueryConstants.IN);
            Iterator compRuleItr = dObj.getRows("NCMComplianceRule", cri);
            Boolean mfdStatus = Boolean.TRUE;
            Row compRuleRow = null;
            while (compRuleItr.hasNext())
            {
                compRuleRow = (Row) compRuleItr.next();
                compRuleRow.set("MARKED_FOR_DELETE", mfdStatus);
                dObj.updateRow(compRuleRow);
            }
            LOGGER.finest(new StringBuilder("DO to be updated : ").append(dObj).toString());
            NCMLookupUtil.getInstance().getPersistence().update(dObj);
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE", "NCMComplianceRule");
            return null;
        }
        String usedRuleNames = getCompRuleNames(dObj);
        return usedRuleNames;
    }

    /**
     * Builds a comma-separated list of rule names in mapping row order. A rule mapped to several
     * groups is added once, the first time its name is met.
     */
    private String getCompRuleNames(DataObject dObj) throws Exception
    {
        java.util.Iterator itr = dObj.getRows("NCMRuleGroupToRuleMap");
        String compRuleName = null;
        Row ruleGrpRuleMapRow = null;
        Row compRuleRow = null;
        String usedRuleNames = null;
        String ruleName = null;
        while (itr.hasNext())
        {
            ruleGrpRuleMapRow = (Row) itr.next();
            compRuleRow = dObj.getRow("NCMComplianceRule", ruleGrpRuleMapRow);
            ruleName = (String) compRuleRow.get("COMPRULE_NAME");
            if (usedRuleNames != null)
            {
                if (("," + usedRuleNames + ",").indexOf("," + ruleName + ",") == -1)
                {
                    usedRuleNames = new StringBuilder(String.valueOf(usedRuleNames)).append(",").append(ruleName).toString();
                }
            }
            else
            {
                usedRuleNames = ruleName;
            }
        }
        return usedRuleNames;
    }

    public void associateRuleGroup(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception
    {
        Map result = new HashMap();
        String msgKey = "ncm.addComplianceRuleGroupAssocaitedSuccess";
        boolean isSuccessMsg = true;
        HashMap tmap = new HashMap();
        tmap.put("UserName", params.csUName);
        try
        {
            java.util.List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
            if (role != null && !role.contains("FullAccessAdmin"))
            {
                result.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction", new Object[]{}));
                result.put("isSuccess", false);
                params.resp.sendMapResponse(params, result);
                return;
            }
            String ruleIdStr = params.request.getParameter("COMPRULE_ID");
            java.util.List<Long> ruleIds = null;
            if (ruleIdStr != null && !ruleIdStr.equalsIgnoreCase(""))
            {
                ruleIds = RESTApiQueryUtil.getInstance().getAsLongList(ruleIdStr);
                tmap.put("COMPRULE_ID", ruleIds);
            }
            Boolean createNew = Boolean.valueOf(params.request.getParameter("CREATE_NEW"));
            String ruleGroupName = params.request.getParameter("RULEGROUP_NAME");
            String ruleGroupDesc = params.request.getParameter("RULEGROUP_DESCR");
            // With CREATE_NEW set, a group named RULEGROUP_NAME is created with the given rule ids
            // first. If that fails, its result is sent and nothing else runs.
            if (createNew)
            {
                HashMap map = new HashMap();
                map.putAll(tmap);
                map.put("RULEGROUP_NAME", ruleGroupName);
                map.put("RULEGROUP_DESCR", ruleGroupDesc);
                Map resultMap = addRuleGroup(map, false);
                if (!(Boolean) resultMap.get("isSuccess"))
                {
                    params.resp.sendMapResponse(params, resultMap);
                    return;
                }
            }
            boolean association = true;
            if (params.request.getParameter("forceUpdate") != null)
            {
                // forceUpdate is inverted here: any value parsing to true turns on the removal of
                // other group mappings below.
                association = !Boolean.valueOf(params.request.getParameter("forceUpdate"));
            }
            String rulegrpIdStr = params.request.getParameter("COMPRULEGROUP_IDS");
            java.util.List<Long> ruleGroupIds = null;
            if (rulegrpIdStr != null && !rulegrpIdStr.equalsIgnoreCase(""))
            {
                ruleGroupIds = RESTApiQueryUtil.getInstance().getAsLongList(rulegrpIdStr);
                for (int i = 0; i < ruleGroupIds.size(); i++)
                {
                    HashMap map = new HashMap();
                    map.putAll(tmap);
                    // Each group call gets its own copy of the rule id list rather than the list
                    // held in tmap.
                    java.util.List ruleList = new ArrayList();
                    ruleList.addAll(ruleIds);
                    map.put("COMPRULE_ID", ruleList);
                    map.put("COMPRULEGROUP_ID", new StringBuilder().append(ruleGroupIds.get(i)).toString());
                    Map resultMap = addRuleGroup(map, true);
                    // The first group that fails ends the request with that group's result. Groups
                    // handled before it stay associated, and the forceUpdate step is skipped.
                    if (!(Boolean) resultMap.get("isSuccess"))
                    {
                        params.resp.sendMapResponse(params, resultMap);
                        return;
                    }
                }
            }
            // When forceUpdate is true, this drops every rule group mapping of the first id in
            // COMPRULE_ID whose group is not in COMPRULEGROUP_IDS. Each group it leaves gets
            // LAST_MODIFIED_BY set to the caller. Only the first rule id is looked at.
            if (!association)
            {
                DataObject ruleDO = getRuleData(Long.valueOf(ruleIds.get(0).longValue()));
                java.util.Iterator ruleGrpRulMapItr = ruleDO.getRows("NCMRuleGroupToRuleMap");
                Row ruleGrpRuleMapRow = null;
                while (ruleGrpRulMapItr.hasNext())
                {
                    ruleGrpRuleMapRow = (Row) ruleGrpRulMapItr.next();
                    Long ruleGId = (Long) ruleGrpRuleMapRow.get("COMPRULEGROUP_ID");
                    if (ruleGroupIds != null && ruleGroupIds.contains(ruleGId))
                    {
                        continue;
                    }
                    Row compRuleGrpRow = ruleDO.getRow("NCMCompRuleGroup", new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), ruleGId, QueryConstants.EQUAL));
                    compRuleGrpRow.set("LAST_MODIFIED_BY", params.csUName);
                    ruleDO.updateRow(compRuleGrpRow);
                    // Removing through the iterator drops the mapping row from ruleDO, so the
                    // update below takes it out while keeping the touched group rows.
                    ruleGrpRulMapItr.remove();
                }
                NCMLookupUtil.getInstance().getPersistence().update(ruleDO);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while associating rules to existing rule groups", e);
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            isSuccessMsg = false;
        }
        result.put("isSuccess", isSuccessMsg);
        result.put("statusMsg", I18N.getMsg(msgKey, new Object[0]));
        params.resp.sendMapResponse(params, result);
    }

    /**
     * Every request parameter is copied with its first value only. UserName then overrides any
     * sent value, and COMPRULE_ID is replaced by the parsed id list.
     */
    public void addRuleGroup(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception
    {
        HashMap tmap = new HashMap();
        java.util.List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
        if (role != null && !role.contains("FullAccessAdmin"))
        {
            tmap.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction", new Object[]{}));
            tmap.put("isSuccess", false);
            params.resp.sendMapResponse(params, tmap);
            return;
        }
        Map paramMap = params.request.getParameterMap();
        java.util.Iterator iter = paramMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, String[]> entry = (Map.Entry) iter.next();
            String key = entry.getKey();
            String value = entry.getValue()[0];
            tmap.put(key, value);
        }
        tmap.put("UserName", params.csUName);
        String ruleIdStr = params.request.getParameter("COMPRULE_ID");
        // When COMPRULE_ID is missing or empty, no group is added and this method writes no
        // response.
        if (ruleIdStr != null && !ruleIdStr.equalsIgnoreCase(""))
        {
            try
            {
                java.util.List<Long> ruleIds = RESTApiQueryUtil.getInstance().getAsLongList(ruleIdStr);
                tmap.put("COMPRULE_ID", ruleIds);
                params.resp.sendMapResponse(params, addRuleGroup(tmap, false));
            }
            catch (Exception e)
            {
                // A parse or add failure is only logged, and no response is written here.
                LOGGER.log(Level.SEVERE, "Advanced filter is not well formatted", e);
            }
        }
    }

    /**
     * Saves a rule group. If COMPRULEGROUP_ID is present the group is edited, otherwise it is
     * created. When assocaite is true an edit keeps the stored description and existing rule
     * mappings, and only adds the rule ids that are not yet mapped.
     */
    public Map addRuleGroup(HashMap map, boolean assocaite) throws Exception {

        HashMap result = new HashMap();

        // returning back to UI
        String msgKey = "ncm.addComplianceRuleGroupSuccess";
        boolean isSuccessMsg = true;

        String ruleGrpName = (String) map.get("RULEGROUP_NAME");
        String loginName = (String) map.get("UserName");
        try {

            if (NCMClientUtil.isDemo(loginName)) {
                // alert message to not allow rule operations in Demo.
                result.put("statusMsg", I18N.getMsg("js.commonstr.SettingsModelAlert9", new Object[0]));
                result.put("isSuccess", false);
                return result;
            }
            String descr = (String) map.get("RULEGROUP_DESCR");
            String[] validateFields = {ruleGrpName, descr};
            HashMap details = RESTApiQueryUtil.getInstance().detectXSSVulnerability(validateFields, "XSS Attempted in addRuleGroup");
            // The XSS check's own result map is returned unchanged, so the caller gets its message
            // and no statistics are counted.
            if (details.get("isSuccess").equals(false)) {
                return details;
            }

            // This list is changed in place below: ids that are already mapped are removed from
            // it, so the caller's list no longer matches what it sent.
            List<Long> ruleIds = (List<Long>) map.get("COMPRULE_ID");

            String ruleGroupId = (String) map.get("COMPRULEGROUP_ID");
            // Only the add path trims the name and description. An edit stores the description
            // exactly as received.
            if (ruleGroupId != null) {
                // Edit Compliance Rule Group

                msgKey = "ncm.editComplianceRuleGroupSuccess";
                LOGGER.finest("Editing existing Rule Group : " + ruleGrpName);

                /*
                 *  Logic for Editing Rule Group
                 *  Get the existing rule group information
                 *  Set the new description
                 *  Remove/Add rule mappings based on the selected rule ids for the rule grp.
                 */
                // get existing rule group data
                DataObject ruleGrpDO = getRuleGroupData(new Long(ruleGroupId));
                LOGGER.finest("Existing Rule Group Data : " + ruleGrpDO);
                Row compRuleGrpRow = ruleGrpDO.getFirstRow("NCMCompRuleGroup");
                // When associating, the description sent with the request is ignored.
                if (!assocaite) {
                    compRuleGrpRow.set("DESCRIPTION", descr);
                }
                compRuleGrpRow.set("LAST_MODIFIED_BY", loginName);
                ruleGrpDO.updateRow(compRuleGrpRow);

                Row ruleGrpRuleMapRow;
                Iterator ruleGrpRulMapItr = ruleGrpDO.getRows("NCMRuleGroupToRuleMap");
                Long ruleId;
                while (ruleGrpRulMapItr.hasNext()) {
                    ruleGrpRuleMapRow = (Row) ruleGrpRulMapItr.next();
                    ruleId = (Long) ruleGrpRuleMapRow.get("COMPRULE_ID");
                    if (ruleIds.contains(ruleId)) {
                        // ruleId is a Long, so this calls remove(Object) and drops the value. With
                        // a primitive index it would remove by position instead. After this loop
                        // the list holds only ids that have no mapping yet.
                        ruleIds.remove(ruleId);
                    } else {
                        //Remove the rule row from RuleToRuleGroupMap
                        if (!assocaite) {
                            // Removing through the iterator takes the mapping out of ruleGrpDO
                            // before it is updated. This happens only when not associating, so
                            // association can add rules but never removes them.
                            ruleGrpRulMapItr.remove();
                        }

                    }
                }

                // Add new Map entries for rowIds that have no map to the Rule Group
                for (Long ruleId1 : ruleIds) {
                    // Each id left in ruleIds gets a new mapping row. For example, mapped {1,2}
                    // and requested {2,3} leave {3} to add, and 1 is removed unless associating.
                    ruleGrpRuleMapRow = new Row("NCMRuleGroupToRuleMap");
                    //Set the rule group id
                    ruleGrpRuleMapRow.set("COMPRULEGROUP_ID", compRuleGrpRow.get("COMPRULEGROUP_ID"));
                    //Set the rule id
                    ruleGrpRuleMapRow.set("COMPRULE_ID", ruleId1);

                    ruleGrpDO.addRow(ruleGrpRuleMapRow);
                }

                LOGGER.finest("RuleGroup DO to be updated : " + ruleGrpDO);
                // update the rule group
                NCMLookupUtil.getInstance().getPersistence().update(ruleGrpDO);

                // The grid push has its own try block, so a notification error is only logged and
                // does not undo the update or turn the result into a failure.
                try {
                    List array = new ArrayList();
                    Map gridRow = new HashMap();
                    gridRow.put("id", ruleGroupId);
                    Map columns = new HashMap();
                    columns.put("NCMRuleGroupToRuleMap__DESCRIPTION", descr);
                    columns.put("NCMRuleGroupToRuleMap__LAST_MODIFIED_BY", loginName);
                    gridRow.put("columns", columns);
                    array.add(gridRow);
                    Map obj = new HashMap();
                    obj.put("data", array);
                    NCMPushNotificationUtil.getInstance().alertInstantlyNCMGrid(obj,"NCMRuleGroupToRuleMap");
                } catch(Exception e){
                    LOGGER.log(Level.SEVERE,"Error due to , ",e);
                }

            } else {
                ruleGrpName = ruleGrpName.trim();
                descr = descr.trim();
                // Uniqueness is checked on the trimmed name, so " Core " and "Core" count as the
                // same name.
                boolean uniqueFlag = RESTApiQueryUtil.getInstance().isUniqueColumn("NCMCompRuleGroup", "COMPRULEGROUP_NAME", ruleGrpName);

                //Uniqueness based only on name for Rule Groups
                if (uniqueFlag) {
                    LOGGER.finest("Adding new Rule Group " + ruleGrpName);

                    DataObject dObj = NCMLookupUtil.getInstance().getPersistence().constructDataObject();
                    Row compRuleGrpRow = new Row("NCMCompRuleGroup");

                    compRuleGrpRow.set("COMPRULEGROUP_NAME", ruleGrpName);
                    compRuleGrpRow.set("DESCRIPTION", descr);
                    compRuleGrpRow.set("CREATED_BY", loginName);
                    //Initially last modified by is createdBy
                    compRuleGrpRow.set("LAST_MODIFIED_BY", loginName);
                    dObj.addRow(compRuleGrpRow);

                    Row ruleGrpRuleMapRow1 = null;
                    for (Long ruleId1 : ruleIds) {
                        ruleGrpRuleMapRow1 = new Row("NCMRuleGroupToRuleMap");
                        //Set the rule group id
                        ruleGrpRuleMapRow1.set("COMPRULEGROUP_ID", compRuleGrpRow.get("COMPRULEGROUP_ID"));
                        //Set the rule id
                        ruleGrpRuleMapRow1.set("COMPRULE_ID", ruleId1);

                        dObj.addRow(ruleGrpRuleMapRow1);
                    }
                    LOGGER.finest("New Compliance Rule Group DO " + dObj);
                    NCMLookupUtil.getInstance().getPersistence().add(dObj);
                    NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD","NCMRuleGroupToRuleMap");
                } else {
                    // Dulplicate Name alert
                    msgKey = "webclient.ncm.compliance.validateRG.DulplicateNamealert";
                    isSuccessMsg = false;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding/editing compliance rule group", e);
            // On any exception the message key is switched by removeSuccessWithFailure and the
            // transaction is marked for rollback.
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            isSuccessMsg = false;
            NCMClientUtil.markTransactionForRollback();
        }
        // This is counted on every path that reaches here, including duplicates and exceptions. It
        // is not counted for demo or XSS early returns.
        UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rulegroup_save");
        result.put("isSuccess", isSuccessMsg);
        // The group name fills the message argument. On the add path it is the trimmed name.
        String status = I18N.getMsg(msgKey, new Object[]{ruleGrpName});
        result.put("statusMsg", status);
        return result;
    }

    /**
     * Loads a rule together with its group mappings and groups.
     */
    private DataObject getRuleData(Long compRuleId) throws Exception {
        SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMComplianceRule"));
        queryImpl.addSelectColumn(new Column("NCMComplianceRule", "*"));
        queryImpl.addSelectColumn(new Column("NCMRuleGroupToRuleMap", "*"));
        queryImpl.addSelectColumn(new Column("NCMCompRuleGroup", "*"));

        Join join = new Join("NCMComplianceRule", "NCMRuleGroupToRuleMap", new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join);

        join = new Join("NCMRuleGroupToRuleMap", "NCMCompRuleGroup", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join);

        // add Criteria to match NCMComplianceRule.COMPRULE_ID to compRuleId
        Criteria criteria = new Criteria(new Column("NCMComplianceRule", "COMPRULE_ID"), compRuleId, QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);

        DataObject dObj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
        return dObj;
    }

    /**
     * Loads a rule group together with its policy mappings and policies.
     */
    private DataObject getRuleGroupPolicyData(Long compRuleGrpId) throws Exception {
        SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMCompRuleGroup"));
        queryImpl.addSelectColumn(new Column("NCMCompRuleGroup", "*"));
        queryImpl.addSelectColumn(new Column("NCMPolicyToRuleGrpMap", "*"));
        queryImpl.addSelectColumn(new Column("NCMCompliancePolicy", "*"));

        Join join = new Join("NCMCompRuleGroup", "NCMPolicyToRuleGrpMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join);

        join = new Join("NCMPolicyToRuleGrpMap", "NCMCompliancePolicy", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join);

        // add Criteria to match NCMCompRuleGroup.COMPRULEGROUP_ID to compRuleGrpId
        Criteria criteria = new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), compRuleGrpId, QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);

        DataObject dObj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
        return dObj;
    }

    /**
     * Loads a rule group and its rule mappings. The edit path changes this DataObject and writes
     * it back.
     */
    private DataObject getRuleGroupData(Long compRuleGrpId) throws Exception {
        SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMCompRuleGroup"));
        queryImpl.addSelectColumn(new Column("NCMCompRuleGroup", "*"));
        queryImpl.addSelectColumn(new Column("NCMRuleGroupToRuleMap", "*"));

        Join join = new Join("NCMCompRuleGroup", "NCMRuleGroupToRuleMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join);

        // add Criteria to match NCMCompRuleGroup.COMPRULEGROUP_ID to compRuleGrpId
        Criteria criteria = new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), compRuleGrpId, QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);

        DataObject dObj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
        return dObj;
    }


    public void deleteRuleGroup(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        params.resp.sendMapResponse(params, deleteRuleGroup(params));
    }

    /**
     * Deletes the rule groups listed in COMP_POLICYIDS, or in COMP_RGIDS when the first is empty.
     */
    public Map deleteRuleGroup(ApiRequestParams params) throws Exception {
        HashMap result = new HashMap();
        // only full access admins may delete rule groups
        List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
        // Only a non-null role list that lacks FullAccessAdmin is refused here.
        if (role != null && !role.contains("FullAccessAdmin")) {
            result.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction", new Object[0]));
            result.put("isSuccess", false);
            return result;
        }
        String policyIdsStr = params.request.getParameter("COMP_POLICYIDS");
        if (policyIdsStr == null || "".equals(policyIdsStr)) {
            policyIdsStr = params.request.getParameter("COMP_RGIDS");
        }
        //returning back to UI
        String msgKey = "ncm.deleteRuleGroupSuccess";
        String status;
        boolean isSuccessMsg = true;
        String msg = null; //For deleting used names
        // If neither parameter has a value, the result is an empty map with no status or message.
        if (policyIdsStr != null && !policyIdsStr.equalsIgnoreCase("")) {

            try {
                if (NCMClientUtil.isDemo(params.csUName)) {
                    // return alert message to not allow operations in Demo.
                    result.put("statusMsg", I18N.getMsg("js.commonstr.SettingsModelAlert9", new Object[0]));
                    result.put("isSuccess", false);
                    return result;
                }
                Long[] ruleGrpIds = RESTApiQueryUtil.getInstance().getAsLongArray(policyIdsStr);
                msg = this.deleteRuleGroups(ruleGrpIds);
                // A non-null msg lists the names of groups still used by policies. In that case
                // nothing was deleted.
                if (msg != null) {
                    // rule groups still used by policies
                    msgKey = "ncm.deleteUsedRuleGroupsFailure";
                    isSuccessMsg = false;
                }
			} catch (Exception e) {
                isSuccessMsg = false;
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
                NCMClientUtil.markTransactionForRollback();
                LOGGER.log(Level.SEVERE, "Advanced filter is not well formatted", e);
            }
		// After an exception msg is still null, so the failure message is built without arguments.
		if (msg == null) {
                status = I18N.getMsg(msgKey, new Object[0]);
            } else {
                status = I18N.getMsg(msgKey, new Object[]{msg});
            }
            result.put("statusMsg", status);
            result.put("isSuccess", isSuccessMsg);
        }
        return result;

    }

    /**
     * Returns null after deleting, or the comma-joined names of policy-mapped groups when the
     * request is refused. Groups with resource mappings are flagged MARKED_FOR_DELETE and the rest
     * are deleted.
     */
    private String deleteRuleGroups(Long[] ruleGrpIdArray) throws Exception {

        SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMCompRuleGroup"));
        queryImpl.addSelectColumn(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"));
        queryImpl.addSelectColumn(new Column("NCMCompRuleGroup", "COMPRULEGROUP_NAME"));
        queryImpl.addSelectColumn(new Column("NCMCompRuleGroup", "MARKED_FOR_DELETE"));

        queryImpl.addSelectColumn(new Column("NCMPolicyToRuleGrpMap", "*"));
        queryImpl.addSelectColumn(new Column("NCMResourceRGroupMap", "RESOURCE_RULEGROUP_ID"));
        queryImpl.addSelectColumn(new Column("NCMResourceRGroupMap", "COMPRULEGROUP_ID"));

        Join join = new Join("NCMCompRuleGroup", "NCMPolicyToRuleGrpMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, Join.LEFT_JOIN);
        queryImpl.addJoin(join);

        join = new Join("NCMCompRuleGroup", "NCMResourceRGroupMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, Join.LEFT_JOIN);
        queryImpl.addJoin(join);

        // add Criteria to match NCMCompRuleGroup.COMPRULEGROUP_ID to the given rule group ids
        Criteria cri = new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), ruleGrpIdArray, QueryConstants.IN);
        queryImpl.setCriteria(cri);

        DataObject dObj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
        LOGGER.finest("Rule Group DO : " + dObj);
        // If any one of the selected groups is mapped to a policy, the whole request fails and no
        // group is touched.
        if (!dObj.containsTable("NCMPolicyToRuleGrpMap")) { // Policy Mapping not available
            // Bulk delete from the CompRuleGrp and mark for delete for the assoc of NCMResRGrpMap
            Iterator resRGrpMapItr = dObj.getRows("NCMResourceRGroupMap");
            ArrayList runtimeRGList = new ArrayList();
            Long ruleGrpId = null;
            while (resRGrpMapItr.hasNext()) {
                ruleGrpId = (Long) ((Row) resRGrpMapItr.next()).get("COMPRULEGROUP_ID");
                if (!runtimeRGList.contains(ruleGrpId)) {
                    runtimeRGList.add(ruleGrpId);
                }
            }
            LOGGER.finest("Rule Groups with runtime data : " + runtimeRGList);
            int size = runtimeRGList.size();
            // Copied into a primitive array for use as criteria values. Each Long is unboxed here.
            long[] runtimeRGArr = new long[size];
            for (int i = 0; i < size; i++) {
                runtimeRGArr[i] = (Long) runtimeRGList.get(i);
            }
            // Delete the rule groups without runtime data
            Column compRuleGrpIdCol = new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID");
            cri = new Criteria(compRuleGrpIdCol, runtimeRGArr, QueryConstants.NOT_IN);
            dObj.deleteRows("NCMCompRuleGroup", cri);

            // Mark for Delete the rule groups with runtime data
            cri = new Criteria(compRuleGrpIdCol, runtimeRGArr, QueryConstants.IN);
            Iterator itr = dObj.getRows("NCMCompRuleGroup", cri);

            Boolean mfdStatus = Boolean.TRUE;
            Row compRuleGrpRow = null;
            while (itr.hasNext()) {
                compRuleGrpRow = (Row) itr.next();
                compRuleGrpRow.set("MARKED_FOR_DELETE", mfdStatus);
                dObj.updateRow(compRuleGrpRow);
            }
            // The flagged groups stay in place, but their rule mappings are deleted directly
            // through persistence, before dObj is written.
            Criteria delCri = new Criteria(new Column("NCMRuleGroupToRuleMap", "COMPRULEGROUP_ID"), runtimeRGArr, QueryConstants.IN);
            NCMLookupUtil.getInstance().getPersistence().delete(delCri);
            LOGGER.finest("DO to be updated : " + dObj);
            // One update writes both the row deletions and the MARKED_FOR_DELETE flags held in
            // dObj.
            NCMLookupUtil.getInstance().getPersistence().update(dObj);
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE","NCMRuleGroupToRuleMap");
            return null;
        } else // Policy Mapping is available, fail the delete
        {
            String usedRuleGrpNames = this.getCompRuleGroupNames(dObj);
            return usedRuleGrpNames;
        }
    }

    /**
     * Builds a comma-joined list of group names from the policy-mapping rows, or returns null when
     * there are none.
     */
    private String getCompRuleGroupNames(DataObject dObj) throws Exception {
        Iterator itr = dObj.getRows("NCMPolicyToRuleGrpMap");
        String compRuleGrpName = null;
        Row policyRuleGrpMapRow = null;
        Row compRGRow = null;

        String usedRuleGrpNames = null;
        String ruleGrpName = null;
        while (itr.hasNext()) {
            policyRuleGrpMapRow = (Row) itr.next();
            // Looks up the group row that matches this mapping row within the same DataObject.
            compRGRow = dObj.getRow("NCMCompRuleGroup", policyRuleGrpMapRow);
            ruleGrpName = (String) compRGRow.get("COMPRULEGROUP_NAME");
            if (usedRuleGrpNames != null) {
                // A name is appended unless the list already holds it, so a group mapped to
                // several policies is named once.
                if (("," + usedRuleGrpNames + ",").indexOf("," + ruleGrpName + ",") == -1) {
                    usedRuleGrpNames += ("," + ruleGrpName);
                }
            } else {
                usedRuleGrpNames = ruleGrpName;
            }
        }
        return usedRuleGrpNames;

    }

    /**
     * Creates a policy from the request parameters. With ASSOCIATE=true it also runs the device
     * association for the new policy.
     */
    public void addCompPolicy(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap tmap = new HashMap();
        tmap.put("UserName", params.csUName);

        List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);

        // Same role rule as deleteRuleGroup: a null role list is not refused.
        if (role != null && !role.contains("FullAccessAdmin")) {
            tmap.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction", new Object[0]));
            tmap.put("isSuccess", false);

            params.resp.sendMapResponse(params, tmap);
            return;
        }

        Map paramMap = params.request.getParameterMap();
        Iterator iter = paramMap.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, String[]> entry = (Map.Entry) iter.next();
            String key = entry.getKey();
            // Only the first value of each parameter is copied into tmap.
            String value = entry.getValue()[0];
            tmap.put(key, value);
            LOGGER.log(Level.SEVERE, new StringBuilder().append("Key :").append(key).append(" Value :").append(value).toString());
        }
        String policyName = params.request.getParameter("COMPPOLICY_NAME");
        String descr = params.request.getParameter("COMPPOLICY_DESCR");
        String[] validateFields = {policyName, descr};
        HashMap result = RESTApiQueryUtil.getInstance().detectXSSVulnerability(validateFields, "XSS Attempted in addCompPolicy");
        if (result.get("isSuccess").equals(false)) {
            params.resp.sendMapResponse(params, result);
            return;
        }

        String ruleGrpIdStr = params.request.getParameter("COMPRULEGROUP_ID");

        // When COMPRULEGROUP_ID is empty, no response is sent at all.
        if (ruleGrpIdStr != null && !ruleGrpIdStr.equalsIgnoreCase("")) {
            try {
                List ruleGrpIds = RESTApiQueryUtil.getInstance().getAsLongList(ruleGrpIdStr);
                // This replaces the raw parameter string in tmap with the parsed list of ids.
                tmap.put("COMPRULEGROUP_ID", ruleGrpIds);
                Map resMap = this.addCompPolicy(tmap);
                if (params.request.getParameter("ASSOCIATE") != null && "true".equalsIgnoreCase(params.request.getParameter("ASSOCIATE"))) {
                    Map assoMap = this.assocCompDev(params, (Long) resMap.get("NEW_POLICY_ID"));
                    // Only a failed association changes the response. Its keys overwrite the
                    // policy result, so the association failure is what gets reported.
                    if (!((Boolean) assoMap.get("isSuccess"))) {
                        resMap.putAll(assoMap);
                    }
                }
                UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("savePolicy");
                params.resp.sendMapResponse(params, resMap);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Advanced filter is not well formatted", e);
            }
        }

    }

public void associateToPolicy(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
	String msgKey = "ncm.addCompliancePolicyAssocaitedSuccess";
	
	boolean isSuccessMsg = true;
	String successString ="";
	Map result = new HashMap();
        try {
        	List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
    		// The request is refused only when a role list exists and lacks FullAccessAdmin. A
    		// null role list passes.
    		if(role !=null && !role.contains("FullAccessAdmin")) {
            	result.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction"));
            	result.put("isSuccess", false);
                params.resp.sendMapResponse(params, result);
                return;
    		}
        	String ruleGrpIdStr = params.request.getParameter("COMPRULEGROUP_IDS");
		    List<Long> ruleGrpIds = null;
		    if(ruleGrpIdStr != null && !ruleGrpIdStr.equalsIgnoreCase("")){
		    	ruleGrpIds = RESTApiQueryUtil.getInstance().getAsLongList(ruleGrpIdStr);
		    }

		    String policyIds = params.request.getParameter("COMPPOLICY_IDS");
		    List<Long> policyIdsList = null;
		    if(policyIds != null && !policyIds.equalsIgnoreCase("")){
		    	policyIdsList = RESTApiQueryUtil.getInstance().getAsLongList(policyIds);
		    }

		    Boolean createNew = Boolean.valueOf(params.request.getParameter("CREATE_NEW"));

		    if(createNew){
		    	HashMap tmap = new HashMap();
		    	tmap.put("UserName", params.csUName);

		    	Map paramMap = params.request.getParameterMap();
		    	Iterator iter = paramMap.entrySet().iterator();

		    	while(iter.hasNext()){

		    		// Only the first value of each parameter is kept. COMPRULEGROUP_ID is then
		    		// replaced with the parsed list, and a COMPPOLICY_ID parameter makes
		    		// addCompPolicy edit rather than add.
		    		Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) iter.next();
		    		String key = entry.getKey();
		    		String value = entry.getValue()[0];
		    		tmap.put(key, value);
		    		LOGGER.log(Level.SEVERE,"Key :" +key + " Value :" + value);
		    	}

		    	tmap.put("COMPRULEGROUP_ID",ruleGrpIds);
		    	Map resultMap = addCompPolicy(tmap);
		    	// isSuccess is always set by addCompPolicy. Its own response is sent when it
		    	// failed or when there are no policies to associate. Otherwise its message is kept
		    	// as a prefix for the final one.
		    	if(!(Boolean) resultMap.get("isSuccess") || policyIdsList == null || policyIdsList.size() == 0){
		    		params.resp.sendMapResponse(params, resultMap);
		    		return;
		    	}
		    	successString = (String)resultMap.get( "statusMsg")+ ". ";
		    }
		    if(policyIdsList != null && policyIdsList.size() > 0){
		    	for (int i = 0; i < policyIdsList.size(); i++) {
		    		DataObject compPolicyDO = getPolicyData(new Long(policyIdsList.get(i)));
		    		LOGGER.finest("Existing Policy DO : "+compPolicyDO);
		    		Row compPolicyRow = compPolicyDO.getFirstRow("NCMCompliancePolicy");
		    		List<Long> newRGList = new ArrayList<Long>();
		    		// COMPRULEGROUP_IDS must be given whenever COMPPOLICY_IDS is. A null list
		    		// throws here, which lands in the catch and marks the transaction for
		    		// rollback.
		    		newRGList.addAll(ruleGrpIds);

		        	Iterator policyRGMapItr = compPolicyDO.getRows("NCMPolicyToRuleGrpMap");
	        		Row policyRGMapRow = null;
	        		Long rgId = null;

	        		while(policyRGMapItr.hasNext()) {
	        			policyRGMapRow = (Row) policyRGMapItr.next();
	        			rgId = (Long) policyRGMapRow.get("COMPRULEGROUP_ID");
	        			if(newRGList.contains(rgId)){
		    				// rgId is a Long, so remove(Object) runs and drops the matching value,
		    				// not an index. Example: existing 7, requested [5, 7, 9]: only 5 and 9
		    				// get new rows. Existing mappings are never removed on this path.
		    				newRGList.remove(rgId);
		    			}
	        		}

		    		for (Long nrGroup : newRGList) {
		    			policyRGMapRow = new Row("NCMPolicyToRuleGrpMap");
		    			policyRGMapRow.set("COMPPOLICY_ID",compPolicyRow.get("COMPPOLICY_ID"));
		    			policyRGMapRow.set("COMPRULEGROUP_ID", nrGroup);
		    			compPolicyDO.addRow(policyRGMapRow);
		    		}
		    		LOGGER.finest("Policy DO to be updated "+compPolicyDO);
		    		NCMLookupUtil.getInstance().getPersistence().update(compPolicyDO);
				}
		    }

		    boolean association=true;

		    // A missing forceUpdate keeps association true. Boolean.valueOf yields true only for
		    // "true" in any case, so any other value also keeps it.
		    if(params.request.getParameter("forceUpdate") != null)
		    {
		    	association=!Boolean.valueOf(params.request.getParameter("forceUpdate"));
		    }

		    if(!association)
		    {
		    	// Only the first rule group is detached. Every policy mapped to it but not listed
		    	// in COMPPOLICY_IDS loses that mapping and is stamped with the current user.
		    	// COMPRULEGROUP_IDS must hold at least one ID when forceUpdate is "true".
		    	DataObject ruleGDO = getRuleGroupPolicyData(new Long(ruleGrpIds.get(0)));
		    	Iterator ruleGrpRulMapItr = ruleGDO.getRows("NCMPolicyToRuleGrpMap");
		    	Row rulepolicyRuleGMapRow = null;
		    	while(ruleGrpRulMapItr.hasNext())
		    	{
		    		rulepolicyRuleGMapRow = (Row)ruleGrpRulMapItr.next();
		    		Long policyId = (Long) rulepolicyRuleGMapRow.get("COMPPOLICY_ID");
		    		if(policyIdsList == null || !policyIdsList.contains(policyId))
		    		{
		    			Row comppolicyRow = ruleGDO.getRow("NCMCompliancePolicy",new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"),policyId,QueryConstants.EQUAL)); 
		    			comppolicyRow.set("LAST_MODIFIED_BY", params.csUName);
		    			ruleGDO.updateRow(comppolicyRow);
		    			ruleGrpRulMapItr.remove();
		    		}
		    	}
		    	NCMLookupUtil.getInstance().getPersistence().update(ruleGDO);
		    }

		 }   catch(Exception e){
      	LOGGER.log(Level.SEVERE, "Exception while adding/editing compliance policy", e);
      	msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
      	isSuccessMsg = false;
      	NCMClientUtil.markTransactionForRollback();
      }
		
		// After a failure the status can still begin with the add message from addCompPolicy.
		result.put("statusMsg", successString+I18N.getMsg(msgKey));
    	result.put("isSuccess", isSuccessMsg);
        params.resp.sendMapResponse(params, result);
      return;
}



public Map addCompPolicy(HashMap map) throws Exception{
	HashMap result = new HashMap();
  	String msgKey = "ncm.addCompliancePolicySuccess";
  	boolean isSuccessMsg = true;
  	String policyName = (String)map.get("COMPPOLICY_NAME");
	// The name is trimmed outside the try, so a missing COMPPOLICY_NAME throws to the caller
	// without a rollback mark or a status map.
	policyName  = policyName.trim();
	String loginName = (String)map.get("UserName");
	try
	{	
		// Demo users get an early failure message, formatted without the policy name.
		if(NCMClientUtil.isDemo(loginName)){
			result.put("statusMsg", I18N.getMsg("js.commonstr.SettingsModelAlert9"));
	    	result.put("isSuccess", false);
	        return result;
		}
		String descr = (String)map.get("COMPPOLICY_DESCR");
		descr  = descr.trim();
		String configType = (String)map.get("CONFIG_TYPE");
		String complianceCriteria = (String)map.get("COMP_CRITERIA");
		String policyId = (String) map.get("COMPPOLICY_ID");

		// A COMPPOLICY_ID in the map selects edit. Editing never changes the name and skips the
		// uniqueness check.
		if(policyId!=null)
		{
			msgKey = "ncm.editCompliancePolicySuccess";
			LOGGER.finest("Editing existing policy "+policyName);
			DataObject compPolicyDO = getPolicyData(new Long(policyId));
			LOGGER.finest("Existing Policy DO : "+compPolicyDO);
			Row compPolicyRow = compPolicyDO.getFirstRow("NCMCompliancePolicy");
			compPolicyRow.set("DESCRIPTION", descr);
			compPolicyRow.set("CONFIG_TYPE", configType);
			compPolicyRow.set("COMPLIANCE_CRITERIA", complianceCriteria);
			compPolicyRow.set("LAST_MODIFIED_BY",loginName);
			compPolicyDO.updateRow(compPolicyRow);
			List<Long> newRGList = new ArrayList<Long>((List<Long>) map.get("COMPRULEGROUP_ID"));

			Iterator policyRGMapItr = compPolicyDO.getRows("NCMPolicyToRuleGrpMap");
			Row policyRGMapRow = null;
			Long rgId = null;

			while(policyRGMapItr.hasNext()) {
				policyRGMapRow = (Row) policyRGMapItr.next();
				rgId = (Long) policyRGMapRow.get("COMPRULEGROUP_ID");
				if(newRGList.contains(rgId)) {
					// newRGList is a copy of the caller's list and is shrunk in place. Each
					// entry already mapped is dropped from the list, and each existing mapping not
					// in it is removed through the iterator. Example: existing 7 and 11, requested
					// [5, 7, 9]: 11 is removed, 7 is kept, 5 and 9 are added below.
					newRGList.remove(rgId);
				}
				else{
					policyRGMapItr.remove();
				}
			}

			for (Long nrGroup : newRGList) {
				policyRGMapRow = new Row("NCMPolicyToRuleGrpMap");
				policyRGMapRow.set("COMPPOLICY_ID",compPolicyRow.get("COMPPOLICY_ID"));
				policyRGMapRow.set("COMPRULEGROUP_ID", nrGroup);
				compPolicyDO.addRow(policyRGMapRow);
			}
			LOGGER.finest("Policy DO to be updated "+compPolicyDO);
			NCMLookupUtil.getInstance().getPersistence().update(compPolicyDO);
			// A failed grid notification is only logged. It does not fail the edit or mark a
			// rollback.
			try{
				List array = new ArrayList();
				Map gridRow = new HashMap();
				gridRow.put("id",policyId);
				Map columns = new HashMap();
				columns.put("NCMCompliancePolicy__DESCRIPTION", descr);
				columns.put("NCMCompliancePolicy__CONFIG_TYPE", configType);
				columns.put("NCMCompliancePolicy__LAST_MODIFIED_BY",loginName);
				gridRow.put("columns", columns);
				array.add(gridRow);
				Map obj = new HashMap();
				obj.put("data", array);
				NCMPushNotificationUtil.getInstance().alertInstantlyNCMGrid(obj,"NCMCompliancePolicy");
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Error due to , ", e);
			}
		}
		else
		{
			// Names are unique only on add. A duplicate writes nothing and returns the
			// duplicate-name message.
			boolean uniqueFlag = RESTApiQueryUtil.getInstance().isUniqueColumn("NCMCompliancePolicy", "COMPPOLICY_NAME", policyName);
			if(uniqueFlag) {
				LOGGER.finest("Adding new Policy " + policyName);
				DataObject dObj = NCMLookupUtil.getInstance().getPersistence().constructDataObject();
				Row compPolicyRow = new Row("NCMCompliancePolicy");
				compPolicyRow.set("COMPPOLICY_NAME", policyName);
				compPolicyRow.set("DESCRIPTION", descr);
				compPolicyRow.set("CONFIG_TYPE", configType);
				compPolicyRow.set("COMPLIANCE_CRITERIA", complianceCriteria);
				compPolicyRow.set("CREATED_BY", loginName);
				compPolicyRow.set("LAST_MODIFIED_BY", loginName);
				dObj.addRow(compPolicyRow);

				List<Long> ruleGrpIds = (List<Long>) map.get("COMPRULEGROUP_ID");
				Row policyRuleGrpMapRow = null;

				for (Long grpId : ruleGrpIds) {
					policyRuleGrpMapRow = new Row("NCMPolicyToRuleGrpMap");
					policyRuleGrpMapRow.set("COMPPOLICY_ID", compPolicyRow.get("COMPPOLICY_ID"));
					policyRuleGrpMapRow.set("COMPRULEGROUP_ID", grpId);
					dObj.addRow(policyRuleGrpMapRow);
				}

				LOGGER.finest("New Compliance Policy DO " + dObj);
				NCMLookupUtil.getInstance().getPersistence().add(dObj);
				result.put("NEW_POLICY_ID",dObj.getFirstValue("NCMCompliancePolicy", "COMPPOLICY_ID"));

				NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMCompliancePolicy", true);
			}
			else {
				msgKey = "webclient.ncm.compliane.validatePolicy.DulplicateNamealert";
				isSuccessMsg = false;
			}
		}
	}
	catch(Exception e)
	{
		LOGGER.log(Level.SEVERE, "Exception while adding/editing compliance policy", e);
		msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
		isSuccessMsg = false;
		NCMClientUtil.markTransactionForRollback();
	}

  	result.put("statusMsg", I18N.getMsg(msgKey, new Object[]{policyName}));
  	result.put("isSuccess", isSuccessMsg);
    return result;
}

/**
 * Loads the policy together with its rule-group mapping rows, so the mappings can be edited and
 * updated as one DataObject.
 */
private DataObject getPolicyData(Long compPolicyId) throws Exception {
	SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
	queryImpl.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
	queryImpl.addSelectColumn(new Column("NCMPolicyToRuleGrpMap", "*"));

	Join join = new Join("NCMCompliancePolicy", "NCMPolicyToRuleGrpMap",new String[] { "COMPPOLICY_ID" }, 
			new String[] { "COMPPOLICY_ID" }, Join.LEFT_JOIN);
	queryImpl.addJoin(join);

	Criteria criteria = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"),compPolicyId,QueryConstants.EQUAL);
	queryImpl.setCriteria(criteria);
	return NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
}


public void deleteCompPolicy(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
	HashMap tMap = new HashMap();
	HashMap result = new HashMap();
	String msgKey = "ncm.deletePolicySuccess";
	String msgData = null;
	boolean isSuccessMsg = true;
	List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
	if(role !=null && !role.contains("FullAccessAdmin")) {
		result.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction"));
		result.put("isSuccess", false);
		params.resp.sendMapResponse(params, result);
		return;
	}
	String policyIdsStr = params.request.getParameter("COMP_POLICYIDS");
	// When COMP_POLICYIDS is absent or empty, nothing is written to the response.
	if (policyIdsStr != null && !policyIdsStr.equalsIgnoreCase("")) {
		try {
			if(NCMClientUtil.isDemo(params.csUName)){
				msgKey = "js.commonstr.SettingsModelAlert9";
				isSuccessMsg = false;
			}
			else{
				Long ruleGrpIds[] = RESTApiQueryUtil.getInstance().getAsLongArray(policyIdsStr);
				// Holds the policy IDs parsed from COMP_POLICYIDS. A non-null msgData means some
				// policies are in use, and their names fill the message.
				msgData = deletePolicies(ruleGrpIds);
				if(msgData != null){
					msgKey = "ncm.deleteUsedPoliciesFailure";
					isSuccessMsg = false;
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Advanced filter is not well formatted", e);
			isSuccessMsg = false;
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			NCMClientUtil.markTransactionForRollback();
		}
		if (msgData == null) {
			result.put("statusMsg", I18N.getMsg(msgKey));
		} else {
			result.put("statusMsg",
					I18N.getMsg(msgKey, new Object[] { msgData }));
		}
		result.put("isSuccess", isSuccessMsg);
		params.resp.sendMapResponse(params, result);

		return;
	}

}


/** method to delete compliance policies
 * @param policyIds
 * @return names of the policies still in use, or null when the deletion was done
 * @throws Exception
 */
private String deletePolicies(Long[] policyIds) throws Exception{

	int len = policyIds.length;
	long[] policyIdArray = new long[len];

	for(int i = 0; i < len; i++){
		// A null element in policyIds throws when unboxed.
		policyIdArray[i] = new Long( policyIds[i]);
	}

	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
	SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
	queryImpl.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"));
	queryImpl.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_NAME"));
	queryImpl.addSelectColumn(new Column("NCMPolicyResourceMap", "*"));
	queryImpl.addSelectColumn(new Column("NCMPolicyDGMap", "*"));
	queryImpl.addSelectColumn(new Column("NCMResourcePolicyMap", "RESOURCE_POLICY_ID"));
	queryImpl.addSelectColumn(new Column("NCMResourcePolicyMap", "COMPPOLICY_ID"));

	Join join = new Join("NCMCompliancePolicy", "NCMPolicyResourceMap",new String[] { "COMPPOLICY_ID" }, 
			new String[] { "COMPPOLICY_ID" }, Join.LEFT_JOIN);
	queryImpl.addJoin(join);

	join = new Join("NCMCompliancePolicy", "NCMPolicyDGMap",new String[] { "COMPPOLICY_ID" }, 
			new String[] { "COMPPOLICY_ID" }, Join.LEFT_JOIN);
	queryImpl.addJoin(join);

	join = new Join("NCMCompliancePolicy", "NCMResourcePolicyMap",new String[] { "COMPPOLICY_ID" }, 
			new String[] { "COMPPOLICY_ID" }, Join.LEFT_JOIN);
	queryImpl.addJoin(join);

	Criteria cri = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"),policyIdArray, QueryConstants.IN);
	queryImpl.setCriteria(cri);
	DataObject dObj = persistence.get(queryImpl);
	LOGGER.finest("Policies mapped DO : "+dObj);

	// If any selected policy has a resource or device group mapping, nothing is deleted for any of
	// them. The names built from dObj are returned instead.
	boolean isPolicyUsed = 
			dObj.containsTable("NCMPolicyResourceMap") ||
			dObj.containsTable("NCMPolicyDGMap");
	LOGGER.finest("isPolicyUsed : "+isPolicyUsed);

	if(isPolicyUsed){

		String usedPolicyNames = getCompPolicyNames(dObj);

		return usedPolicyNames;
	}

	Iterator resPolicyMapItr = dObj.getRows("NCMResourcePolicyMap");

	ArrayList runtimePolicyList = new ArrayList();
	Long policyId = null;
	// Collects each policy ID with runtime resource rows once, however many such rows it has.
	while(resPolicyMapItr.hasNext()){
		policyId = (Long) ((Row) resPolicyMapItr.next()).get("COMPPOLICY_ID");
		if(!runtimePolicyList.contains(policyId)){
			runtimePolicyList.add(policyId);
		}
	}
	LOGGER.finest("Policies with runtime data : "+runtimePolicyList);

	/** Step 1 : delete policies with no data in runtime **/

	int size = runtimePolicyList.size();
	long[] runtimePolicyArr = new long[size];
	for(int i = 0; i < size; i++){
		runtimePolicyArr[i] = (Long) runtimePolicyList.get(i);
	}

	Column compPolicyIdCol = new Column("NCMCompliancePolicy", "COMPPOLICY_ID");

	// Example: IDs 3, 4, 5 with runtime rows only for 4: rows 3 and 5 are deleted, and 4 is marked
	// below with its rule-group mappings removed.
	cri = new Criteria(compPolicyIdCol, runtimePolicyArr, QueryConstants.NOT_IN);
	dObj.deleteRows("NCMCompliancePolicy", cri);

	/** Step 2 : Mark policies for deletion **/

	cri = new Criteria(compPolicyIdCol, runtimePolicyArr, QueryConstants.IN);

	Iterator compPolicyItr = dObj.getRows("NCMCompliancePolicy", cri);
	Boolean mfdStatus = Boolean.TRUE;
	Row compPolicyRow = null;

	while(compPolicyItr.hasNext()){
		compPolicyRow = (Row) compPolicyItr.next();
		compPolicyRow.set("MARKED_FOR_DELETE", mfdStatus);
		dObj.updateRow(compPolicyRow);
	}

	/** Step 3 : Delete mappings of policies **/

	Criteria delCri = new Criteria(new Column("NCMPolicyToRuleGrpMap",
			"COMPPOLICY_ID"), runtimePolicyArr, QueryConstants.IN);

	// This delete runs at once, before dObj is written by the update below. It removes only the
	// rule-group mappings of the policies being marked.
	persistence.delete(delCri);

	LOGGER.finest("DO to be updated : "+dObj);
	persistence.update(dObj);

	NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE", "NCMCompliancePolicy", true);
	// null tells deleteCompPolicy that deletion went through.
	return null;
}

	/**
	 * Collects the names of compliance policies mapped in this DataObject, first from
	 * NCMPolicyResourceMap rows and then from NCMPolicyDGMap rows, as one comma-separated string.
	 * Returns null when neither table has rows.
	 */
	private String getCompPolicyNames(DataObject dObj) throws Exception
	{
		Iterator itr = dObj.getRows("NCMPolicyResourceMap");
		String compPolicyName = null;
		Row policyResMapRow = null;
		Row compPolicyRow = null;
		String usedPolicyNames = null;
		String policyName = null;
		while (itr.hasNext()) {
			policyResMapRow = (Row)itr.next();
			compPolicyRow = dObj.getRow("NCMCompliancePolicy", policyResMapRow);
			policyName = (String)compPolicyRow.get("COMPPOLICY_NAME");
			if(usedPolicyNames != null){
				// A name is appended unless the accumulated list already holds it.
				if(("," + usedPolicyNames + ",").indexOf("," + policyName + ",") == -1 ){
					usedPolicyNames = usedPolicyNames + "," + policyName ;
				}
			}else {
				usedPolicyNames = policyName;
			}
		}
		itr = dObj.getRows("NCMPolicyDGMap");
		Row policyDGMapRow = null;
		while (itr.hasNext() == true) {
			policyDGMapRow = (Row)itr.next();
			compPolicyRow = dObj.getRow("NCMCompliancePolicy", policyDGMapRow);
			policyName = (String)compPolicyRow.get("COMPPOLICY_NAME");
			if(usedPolicyNames != null){
				if(("," + usedPolicyNames + ",").indexOf("," + policyName + ",") == -1 ){
					usedPolicyNames = usedPolicyNames + "," + policyName ;
				}
			}else {
				usedPolicyNames = policyName;
			}
		}
		return usedPolicyNames;
	}
	public void exeComplianceCheck (ApiRequestParams params, HttpServletRequest req,HttpServletResponse res) throws Exception {
		params.resp.sendMapResponse(params, complianceCheck(params));
	}
	/**
	 * Only one source is used, chosen in this order: COMPPOLICY_IDS, then RESOURCEID, then
	 * DEVICE_GROUP_ID. If none is given, nothing is scheduled and the success message is still
	 * returned.
	 */
	public Map complianceCheck (ApiRequestParams params) throws Exception {
		HashMap result = new HashMap();
		String msgKey = "ncm.runComplianceCheckSuccess";
		boolean isSuccessMsg = true;
		try {
			NCMLookupUtil.getInstance().getPersistence();
			ComplianceUtil complianceUtil = ComplianceUtil.getInstance();
			ComplianceChecker.getInstance();
			DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
			Long loginId = params.userId;
			LOGGER.finest("LoginId : "+loginId);
			String loginName = params.csUName;
			String policyIds = params.request.getParameter("COMPPOLICY_IDS");
			String resourceId = params.request.getParameter("RESOURCEID");
			String deviceGroupId = params.request.getParameter("DEVICE_GROUP_ID");
			if (policyIds != null) {
				LOGGER.finest("Called from Policy Page, policyId : "+policyIds);
				Long[] complainceIds = RESTApiQueryUtil.getInstance().getAsLongArray(policyIds);
				// The policy path starts as a failure and only turns into success once some policy
				// has a device for this user. A later policy with no devices does not turn it back
				// into a failure.
				msgKey = "ncm.noDeviceAvaForPolicyFailure";
				isSuccessMsg = false;
				for(int i =0; i< complainceIds.length; i++){
					long[] resourceIds = complianceUtil.getResourcesForPolicy(complainceIds[i], loginId);
					if(resourceIds.length == 0){
						LOGGER.log(Level.INFO,"Cannot run compliance check for policy : "+ complainceIds[i] +
							", no device associated with this policy for this user");
					}else{
						msgKey = "ncm.runComplianceCheckSuccess";
						isSuccessMsg = true;
						Long[] resIdArr = NCMClientUtil.getInstance().getAsLongArray(resourceIds);
						ArrayList policyList = (ArrayList)RESTApiQueryUtil.getInstance().getAsList(complainceIds);
						resIdArr = deviceMgmtUtils.performStatusCheck(resIdArr);
						deviceMgmtUtils.setInprogressStatusForOperation(resIdArr, loginName, "ComplianceCheck");
						ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(ArrayUtils.toPrimitive(resIdArr), policyList, loginName);
						// The check is handed to the scheduled executor to run about 50 ms later,
						// so this request returns before any compliance check has run.
						NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask,50,TimeUnit.MILLISECONDS);
					}
				}
			} else if (resourceId != null) {
				LOGGER.finest("Called from Device Page, resourceId : "+ resourceId);
				Long resIdLong = new Long(resourceId);
				long[] resourceIds = {resIdLong};
				Long[] resIdArr = {resIdLong};
				deviceMgmtUtils.performStatusCheck(resIdLong);
				// A single device is checked only if it has a backup. Otherwise nothing is marked
				// in progress and a not-backed-up failure is reported.
				if(NCMClientUtil.getInstance().isResourceBackedup(resIdLong)) {
					deviceMgmtUtils.setInprogressStatusForOperation(resIdArr, loginName, "ComplianceCheck");
					ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(resourceIds, loginName);
					NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask,50,TimeUnit.MILLISECONDS);
				} else {
					LOGGER.finest("Cannot run compliance check. Device not backed up");
					msgKey = "ncm.deviceNotBackedupFailure";
					isSuccessMsg = false;
				}
			} else if (deviceGroupId != null) {
				LOGGER.finest("Called from Device Group Page, dgId : "+deviceGroupId);
				// Only the group's devices visible to this login are included. An empty result is
				// reported as an empty group.
				long[] resourceIds = complianceUtil.getResourcesForDeviceGroup(Long.valueOf(deviceGroupId), loginId);
				if(resourceIds.length == 0){
					LOGGER.log(Level.INFO,"Device group is empty. Cannot run compliance check");
					msgKey = "ncm.noDeviceInDGFailure";
					isSuccessMsg = false;
				}else{
					Long[] resIdArr = NCMClientUtil.getInstance().getAsLongArray(resourceIds);
					resIdArr = deviceMgmtUtils.performStatusCheck(resIdArr);
					deviceMgmtUtils.setInprogressStatusForOperation(resIdArr, loginName, "ComplianceCheck");
					ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(ArrayUtils.toPrimitive(resIdArr), loginName);
					NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask,50,TimeUnit.MILLISECONDS);
				}
			}
			LOGGER.finest("Compliance Check successfully done");
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in PolicyCompCheckAction while running compliance check",e);
			String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
			// An error key derived from the exception takes precedence. Without one, the current
			// message key is converted to its failure form.
			msgKey = (str != null) ? str : NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
		}
		result.put("statusMsg", I18N.getMsg(msgKey,new Object[]{}));
		result.put("isSuccess", isSuccessMsg);
		return result;
	}

	public void exeAssociatePolicies (ApiRequestParams params, HttpServletRequest req,HttpServletResponse res) throws Exception {
		params.resp.sendMapResponse(params, associatePolicies(params));
	}
	/**
	 * Only adds policy mappings that do not exist yet. Mappings absent from ASSIGNED_POLICIES are
	 * left in place, so calling this twice with the same list adds nothing the second time.
	 * RESOURCEID takes precedence over DG_ID.
	 */
	public Map associatePolicies (ApiRequestParams params) throws Exception {
		HashMap result = new HashMap();
		LOGGER.finest("processEventInTxn in DDManagePolicyAssociation called");
		String msgKey = "ncm.devicePolicyAssociationSuccess";
		boolean isSuccessMsg = true;
		Map denied = checkFullAccessAdmin(params);
		if (denied != null) {
			return denied;
		}
		try {
			// Demo users get an alert message, and neither the mappings nor the compliance status
			// are changed.
			if(NCMClientUtil.isDemo(params.userName)){
				result.put("statusMsg", I18N.getMsg("js.commonstr.SettingsModelAlert9",new Object[]{}));
				result.put("isSuccess", false);
				return result;
			}
			List<Long> newPolicyList = RESTApiQueryUtil.getInstance().getAsLongList(params.request.getParameter("ASSIGNED_POLICIES"));
			Persistence per = NCMLookupUtil.getInstance().getPersistence();
			List<Long> resourceIds = new ArrayList<Long>();
			if (params.request.getParameter("RESOURCEID") != null) {
				msgKey = "ncm.devicePolicyAssociationRunSuccess";
				String resId = params.request.getParameter("RESOURCEID");
				Long resourceId = new Long(resId);
				Criteria criteria = new Criteria(new Column("NCMPolicyResourceMap", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
				DataObject policyResMapDO = per.get("NCMPolicyResourceMap", criteria);
				int size = newPolicyList.size();
				Column policyIdCol = new Column("NCMPolicyResourceMap", "COMPPOLICY_ID");
				Long policyId = null;
				Row policyResMapRow = null;
				for(int i=0; i< size; i++){
					policyId = newPolicyList.get(i);
					criteria = new Criteria(policyIdCol, policyId, QueryConstants.EQUAL);
					policyResMapRow = policyResMapDO.getRow("NCMPolicyResourceMap", criteria);
					// Rows are added only for policies not already mapped to this device, which
					// avoids duplicate pairs in the update.
					if(policyResMapRow == null){
						policyResMapRow = new Row("NCMPolicyResourceMap");
						policyResMapRow.set("COMPPOLICY_ID",policyId);
						policyResMapRow.set("RESOURCEID",resourceId);
						policyResMapDO.addRow(policyResMapRow);
					}
				}
				resourceIds.add(resourceId);
				per.update(policyResMapDO);
			} else if (params.request.getParameter("DG_ID") != null) {
				msgKey = "ncm.dgPolicyAssociationRunSuccess";
				Long resourceId = new Long(params.request.getParameter("DG_ID"));
				Criteria criteria = new Criteria(new Column("NCMPolicyDGMap", "DEVICE_GROUP_ID"), resourceId, QueryConstants.EQUAL);
				DataObject policyResMapDO = per.get("NCMPolicyDGMap", criteria);
				int size = newPolicyList.size();
				Column policyIdCol = new Column("NCMPolicyDGMap", "COMPPOLICY_ID");
				Long policyId = null;
				Row policyResMapRow = null;
				for(int i=0; i< size; i++){
					policyId = newPolicyList.get(i);
					criteria = new Criteria(policyIdCol, policyId, QueryConstants.EQUAL);
					policyResMapRow = policyResMapDO.getRow("NCMPolicyDGMap", criteria);
					if(policyResMapRow == null){
						policyResMapRow = new Row("NCMPolicyDGMap");
						policyResMapRow.set("COMPPOLICY_ID",policyId);
						policyResMapRow.set("DEVICE_GROUP_ID",resourceId);
						policyResMapDO.addRow(policyResMapRow);
					}
				}
				// The check targets the group's devices visible to this user, not the group id
				// itself.
				resourceIds = RESTApiQueryUtil.getInstance().resourceIdforDG(Long.valueOf(resourceId.longValue()),Long.valueOf(params.userId));
				per.update(policyResMapDO);
			}
			String runCompCheckStatus = params.request.getParameter("RUNCOMPCHECK_STATUS");
			// The compliance run is optional and is triggered only by the literal value "true",
			// compared without regard to case.
			if (runCompCheckStatus != null && runCompCheckStatus.equalsIgnoreCase("true")) {
				String loginName = params.userName;
				try {
					DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
					deviceMgmtUtils.performStatusCheck(resourceIds);
					// The backup check applies only when exactly one resource is targeted. Group
					// runs with several devices are scheduled without it.
					if (resourceIds.size()==1 && !(NCMClientUtil.getInstance().isResourceBackedup(resourceIds.get(0)))) {
						LOGGER.finest("Cannot run compliance check. Device not backed up");
						msgKey = "ncm.devicePolicyAssociationRunFailure";
						isSuccessMsg = false;
					} else {
						int index = 0;
						long[] resIdArr1 = new long[resourceIds.size()];
						Long[] resIdLongarr = new Long[resourceIds.size()];
						for (Long long1 : resourceIds) {
							resIdArr1 [index] = long1;
							resIdLongarr[index++] = long1;
						}
						deviceMgmtUtils.setInprogressStatusForOperation(resIdLongarr, loginName, "ComplianceCheck");
						ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(resIdArr1, loginName);
						NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask,50,TimeUnit.MILLISECONDS);
					}
				} catch(NCMException ncme) {
					// The mappings saved above stay committed; the message tells why the check did
					// not run.
					String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(ncme);
					msgKey = str;
					isSuccessMsg = false;
					LOGGER.log(Level.FINEST,"Cannot run compliance check for resource : "+ resourceIds + " reason : " + str);
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while managing policy association for resource",e);
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
			// Any other failure marks the surrounding transaction for rollback, so the mapping
			// update above is undone as well.
			NCMClientUtil.markTransactionForRollback();
		}
		result.put("statusMsg", I18N.getMsg(msgKey,new Object[]{}));
		result.put("isSuccess", isSuccessMsg);
		return result;
	}

	public void getRulePreRenders (ApiRequestParams params, HttpServletRequest req,HttpServletResponse res) throws Exception {
		params.resp.sendMapResponse(params, rulePreRenders(params));
	}
	/**
	 * Builds the data for the add/edit rule form. For a missing COMPRULE_ID or "new", only the
	 * configlet list is returned.
	 */
	public Map rulePreRenders(ApiRequestParams params) throws Exception {
		HashMap details = new HashMap();
		long remediation_templateID = 0L;
		String advOccurence = "0";
		String criteriaType = "Simple";

		boolean isBlockConfig = false;
		String compRuleId = params.request.getParameter("COMPRULE_ID");
		LOGGER.finest("processPreRendering in AddCompRuleViewController called, ruleId : "+ compRuleId);
		DataObject ruleDataDO = null;
		DataObject customTemplateDO = com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil.getInstance().getAllCustomTemplates();
		LinkedHashMap customTemplateMap = new LinkedHashMap();
		Row ctRow = null;
		if(customTemplateDO != null && customTemplateDO.containsTable("NCMTemplate")){
			// The "0" entry is put first so the insertion-ordered map lists "none" ahead of the
			// real templates. It also serves as the name looked up when a rule has no remediation
			// template.
			customTemplateMap.put("0", I18N.getMsg("webclient.compliance.configlet.none",new Object[]{}));
			ArrayList templateIDs = com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil.getInstance().getAllCustomTemplateIds();
			Criteria cri = null;
			String templID = null;
			Iterator itr = templateIDs.iterator();
			while(itr.hasNext()){
				templID = (String) itr.next();
				cri = new Criteria(new Column("NCMTemplate", "TEMPLATE_ID"), templID, QueryConstants.EQUAL);
				ctRow = customTemplateDO.getRow("NCMTemplate", cri);
				// Keys are template ids as strings, so later lookups must use Long.toString of the
				// id.
				customTemplateMap.put(ctRow.get("TEMPLATE_ID").toString(), ctRow.get("TEMPLATE_NAME"));
			}
		}
		details.put("Configlets", customTemplateMap);
		if(compRuleId != null && !compRuleId.equalsIgnoreCase("new")){
			//Viewing/Editing an existing Rule
			Long compId = new Long(compRuleId);
			ruleDataDO = ComplianceUtil.getInstance().getCompRuleData(compId);
			LOGGER.finest("Compliance Rule Data DO : "+ ruleDataDO);
		}
		if (ruleDataDO != null) {
			// Data is received from DB for the specified complianceId
			Row compRow = ruleDataDO.getFirstRow("NCMComplianceRule");
			//Setting global attributes for both simple and advanced criteria
			details.put("RuleName", ((String)compRow.get("COMPRULE_NAME")));
			details.put("Description",((String)compRow.get("DESCRIPTION")));
			details.put("RemediationDesc",(String)compRow.get("REMEDIATION_DESCR"));
			details.put("ViolationSeverity",(String)compRow.get("VIOLATION_SEVERITY"));

			//if the value is null set it to zero
			try{
				// When the column is null, unboxing throws NullPointerException. The id then stays
				// 0 and RemediationTemplateID is left out of the map.
				remediation_templateID = (Long)compRow.get("REMEDIATION_TEMPLATE_ID");
				details.put("RemediationTemplateID", remediation_templateID);

			}catch(NullPointerException npe){
				remediation_templateID = 0;
			}

			// For a rule with no template this finds the "none" entry under key "0". For an id
			// missing from the map, the name is null.
			if(remediation_templateID >= 0) {
				details.put("RemediationTemplateName", (String)customTemplateMap.get(Long.toString(remediation_templateID)));
			}

			criteriaType = (String)compRow.get("CRITERIA_TYPE");
			details.put("CriteriaType", criteriaType);
			// Block fields are sent only for AdvancedBlockCriteria, which is also rendered through
			// the advanced criteria list below.
			isBlockConfig = (criteriaType.equals("AdvancedBlockCriteria"));
			if(isBlockConfig){
				details.put("BlockStart",  ((String)compRow.get("BLOCK_START")));
				details.put("BlockEnd",  ((String)compRow.get("BLOCK_END")));
				details.put("BlockCondition",  ((String)compRow.get("BLOCK_CONDITION")));
				details.put("BlockConditionValue",  ((String)compRow.get("BLOCK_COND_VALUE")));
			}

			if (criteriaType.equals("Simple")){
				//set the pattern and the select index if it is simple criteria
				Row compCriteriaRow = ruleDataDO.getFirstRow("NCMCompRuleCriteria");
				// Simple rules read only the first NCMCompRuleCriteria row. Here CONDITION is sent
				// as an int, whereas the advanced list sends it as a string.
				details.put("SimpleCondition",  ((Integer)compCriteriaRow.get("CONDITION")).intValue());
				details.put("Simplepattern",  (String)compCriteriaRow.get("PATTERN"));
				details.put("SimpleOccurence",  (String)compCriteriaRow.get("ALLOWED_COUNT"));
			}

			if (criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria")){
				//add all the criterias to the list
				Iterator itr = ruleDataDO.getRows("NCMCompRuleCriteria");
				Row criteriaRow = null;
				String op = null;
				int condition = 80;
				String conditionDisp = null;
				String pattern = null;
				List conditionList = new ArrayList();
				while(itr.hasNext()){
					criteriaRow = (Row)itr.next();
					Map map = new HashMap();
					op  = (String)criteriaRow.get("OPERATOR");
					// After the loop, advOccurence holds the count of the last criteria row only.
					advOccurence  = (String)criteriaRow.get("ALLOWED_COUNT");
					//Operator NA is treated as or
					if (op.equals("NA"))
						op = "or";
					map.put("Operator", op);
					map.put("AllowedCount", advOccurence);
					condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
					conditionDisp = condition+"";
					map.put("Condition",conditionDisp);
					pattern = (String)criteriaRow.get("PATTERN");
					map.put("Pattern", pattern);
					conditionList.add(map);
				}
				details.put("criteriaList", conditionList);
			}
		} 
		// Counted on every form render, including for new rules and for ids that return no data.
		UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rule_addedit");
		return details;
	}

	public void getRuleGroupPreRenders (ApiRequestParams params, HttpServletRequest req,HttpServletResponse res) throws Exception {
		params.resp.sendMapResponse(params, ruleGroupPreRenders(params));
	}

	/**
	 * Without COMPRULEGROUP_ID the map holds only AllRules, the add case. With an id, the group's
	 * rule ids, name and description are added for editing. A non-numeric id throws
	 * NumberFormatException. The statistics counter is bumped on every call.
	 */
	public Map ruleGroupPreRenders(ApiRequestParams params) throws Exception {
		HashMap details = new HashMap<>();
		String compRuleGrpId = params.request.getParameter("COMPRULEGROUP_ID");
		LOGGER.finest(
				"processPreRendering in AddCompRuleGrpViewController called, rulegrpid : " + compRuleGrpId);
		if (compRuleGrpId != null) {
			DataObject compRuleGrpDO = getRuleGroupData(new Long(compRuleGrpId));
			LOGGER.finest("Compliance Rule Group Data DO : " + compRuleGrpDO);
			// One Rules entry per mapping row, in the order the data object returns them.
			Iterator itr = compRuleGrpDO.getRows("NCMRuleGroupToRuleMap");
			Row ruleGrpToRule = null;
			List rules = new ArrayList<>();
			while (itr.hasNext()) {
				ruleGrpToRule = (Row) itr.next();
				rules.add(ruleGrpToRule.get("COMPRULE_ID"));

			}
			details.put("Rules", rules);
			Row ruleGrp = compRuleGrpDO.getFirstRow("NCMCompRuleGroup");
			details.put("CompRuleGroupId", ruleGrp.get("COMPRULEGROUP_ID"));
			details.put("CompRuleGroupName", (String) ruleGrp.get("COMPRULEGROUP_NAME"));
			details.put("CompRuleGroupDesc", (String) ruleGrp.get("DESCRIPTION"));
		}
		UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rulegroup_addedit");
		details.put("AllRules", ruleList(params));
		return details;
	}

	public void getPolicyPreRenders(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		String snapshotName = null;
		Map policyDetails = new HashMap<>();
		policyDetails = policyPreRenders(params);
		// Snapshot details are added only when the request carries snapType.
		if (params.request.getParameter("snapType") != null) {
			snapshotName = params.request.getParameter("snapType");
			policyDetails.put("snapDetails", SnapshotDetails.getSnapDetailsList(snapshotName));
		}
		policyDetails.put("associationDetails", assocCompDevPreRender(params));
		UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("policy_addedit");
		params.resp.sendMapResponse(params, policyDetails);
	}

	/**
	 * Returns an empty map when COMPPOLICY_ID is absent. Otherwise it returns the policy's fields
	 * and the ids of its rule groups.
	 */
	public Map policyPreRenders(ApiRequestParams params) throws Exception {
		HashMap details = new HashMap<>();
		String compPolicyId = params.request.getParameter("COMPPOLICY_ID");
		LOGGER.finest(
				"processPreRendering in AddCompPolicyViewController called, policyId : " + compPolicyId);
		if (compPolicyId != null) {
			DataObject compPolicyDO = getPolicyData(new Long(compPolicyId));
			LOGGER.finest("Compliance Policy Data DO : " + compPolicyDO);
			Iterator itr = compPolicyDO.getRows("NCMPolicyToRuleGrpMap");
			Row policytoRuleGrp = null;
			List rulesGroups = new ArrayList<>();
			while (itr.hasNext()) {
				policytoRuleGrp = (Row) itr.next();
				rulesGroups.add(policytoRuleGrp.get("COMPRULEGROUP_ID"));
			}
			details.put("RuleGroups", rulesGroups);
			Row policyRow = compPolicyDO.getFirstRow("NCMCompliancePolicy");
			details.put("PolicyId", policyRow.get("COMPPOLICY_ID"));
			details.put("PolicyName", (String) policyRow.get("COMPPOLICY_NAME"));
			details.put("PolicyDesc", (String) policyRow.get("DESCRIPTION"));
			details.put("ConfigType", (String) policyRow.get("CONFIG_TYPE"));
			details.put("ViolationCriteria", (String) policyRow.get("COMPLIANCE_CRITERIA"));
			return details;
		}
		return details;
	}

	public List policyList(ApiRequestParams params) throws Exception {
		List detailsList = new ArrayList<>();
		SelectQuery sq = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
		// Only rows whose MARKED_FOR_DELETE matches false are listed, so policies flagged for
		// deletion are left out. The rule and group lists below apply the same filter.
		sq.setCriteria(new Criteria(new Column("NCMCompliancePolicy", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL));
		sq.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
		RelationalAPI relapi = RelationalAPI.getInstance();
		LOGGER.log(Level.SEVERE, "Select Query is:" + sq);
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sq, conn);
			while (ds.next()) {
				Map details = new HashMap<>();
				details.put("PolicyId", ds.getValue("COMPPOLICY_ID"));
				details.put("PolicyName", (String) ds.getValue("COMPPOLICY_NAME"));
				details.put("PolicyDesc", (String) ds.getValue("DESCRIPTION"));
				details.put("ConfigType", (String) ds.getValue("CONFIG_TYPE"));
				details.put("ViolationCriteria", (String) ds.getValue("COMPLIANCE_CRITERIA"));
				detailsList.add(details);
			}
			return detailsList;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception is:", e);
		} finally {
			// The data set is closed before its connection, on success and on failure alike.
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		return detailsList;
	}

	public List ruleList(ApiRequestParams params) throws Exception {
		List detailsList = new ArrayList<>();
		SelectQuery sq = new SelectQueryImpl(new Table("NCMComplianceRule"));
		sq.setCriteria(new Criteria(new Column("NCMComplianceRule", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL));
		sq.addSelectColumn(new Column("NCMComplianceRule", "*"));
		RelationalAPI relapi = RelationalAPI.getInstance();
		LOGGER.log(Level.SEVERE, "Select Query is:" + sq);
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sq, conn);
			while (ds.next()) {
				Map details = new HashMap<>();
				details.put("COMPRULE_ID", ds.getValue("COMPRULE_ID"));
				details.put("COMPRULE_NAME", ds.getValue("COMPRULE_NAME"));
				details.put("DESCRIPTION", ds.getValue("DESCRIPTION"));
				details.put("REMEDIATION_DESCR", ds.getValue("REMEDIATION_DESCR"));
				details.put("REMEDIATION_TEMPLATE_ID", ds.getValue("REMEDIATION_TEMPLATE_ID"));
				detailsList.add(details);
			}
			return detailsList;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception is:", e);
		} finally {
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		return detailsList;
	}

	public List ruleGroupList(ApiRequestParams params) throws Exception {
		List detailsList = new ArrayList<>();
		SelectQuery sq = new SelectQueryImpl(new Table("NCMCompRuleGroup"));
		sq.setCriteria(new Criteria(new Column("NCMCompRuleGroup", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL));
		sq.addSelectColumn(new Column("NCMCompRuleGroup", "*"));
		RelationalAPI relapi = RelationalAPI.getInstance();
		LOGGER.log(Level.SEVERE, "Select Query is:" + sq);
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sq, conn);
			while (ds.next()) {
				Map details = new HashMap<>();
				details.put("COMPRULEGROUP_ID", ds.getValue("COMPRULEGROUP_ID"));
				details.put("COMPRULEGROUP_NAME", ds.getValue("COMPRULEGROUP_NAME"));
				details.put("DESCRIPTION", ds.getValue("DESCRIPTION"));
				detailsList.add(details);
			}
			return detailsList;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception is:", e);
		} finally {
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		return detailsList;
	}

	public void getAdhocTestPreRenders(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		params.resp.sendMapResponse(params, adhocTestPreRenders(params));
	}

	/**
	 * Each of the three lists opens its own connection and runs its own query.
	 */
	public Map adhocTestPreRenders(ApiRequestParams params) throws Exception {
		HashMap details = new HashMap<>();
		details.put("LoginId", params.userId);
		details.put("CSLoginId", params.csUId);
		details.put("IsDeviceGroupSelected", false);
		RESTApiQueryUtil.getInstance().fillDeviceGroupChooserInfo(details);
		details.put("policies", policyList(params));
		details.put("ruleGroups", ruleGroupList(params));
		details.put("rules", ruleList(params));
		return details;
	}

	public void getRuleAdhocTestResult(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		params.resp.sendMapResponse(params, ruleAdhocTestResult(params));
	}

	public Map ruleAdhocTestResult(ApiRequestParams params) throws Exception {
		HashMap details = new HashMap<>();
		LOGGER.finest("processPreRendering in RuleAdhocTestResultVC called");

		List<Long> resourceIds = null;

		boolean dg_selected = DeviceChooserUtil.getInstance().isDeviceGroupSelected(params.request);
		dg_selected = DeviceChooserUtil.getInstance().isDeviceGroupSelected(params.request);
		if (dg_selected) {
			LOGGER.log(Level.FINEST, "Device Group Selected for Custom Template Upload");
			Long dg_id = DeviceChooserUtil.getInstance().getDeviceGroupId(params.request);
			resourceIds = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(dg_id, params.request, params.userId);
			LOGGER.log(Level.FINEST, "Resources present in the DeviceGroup({0}) : {1}", new Object[] { dg_id, resourceIds });
		}
		else {
			LOGGER.log(Level.FINEST, "Specific devices are selected for Custom Template Upload");
			SelectQuery deviceQuery = RESTApiQueryUtil.getInstance().getSelectQueryForSpecificDevices(params.request);
			// Resource ids are read from the right-hand value of the specific-device query's
			// criteria, which this code expects to be a String array.
			String[] resourceIdStr = (String[]) deviceQuery.getCriteria().getRightCriteria().getValue();
			resourceIds = NCMServerUtil.getAsList(resourceIdStr);
			LOGGER.log(Level.FINEST, "Selected devices are " + resourceIds);

		}
		// The checker takes a primitive array, so the ids are copied in list order, e.g. [12, 40]
		// becomes {12, 40}.
		long[] resIds = new long[resourceIds.size()];
		int j = 0;
		for (Long res : resourceIds) {
			resIds[(j++)] = res.longValue();
		}
		String configType = params.request.getParameter("CONFIG_TYPE");
		LOGGER.finest("Config Type to test : " + configType);
		HashMap resultMap = null;
		long[] ruleIds = null;
		String compRuleIds = params.request.getParameter("COMPRULE_ID");
		String compRGIds = params.request.getParameter("COMPRULEGROUP_ID");
		// A rule-id list takes precedence over a rule-group list, and the last argument tells the
		// checker which kind of id it got (true for rules, false for groups). When neither
		// parameter is sent, no test runs and resultMap stays null.
		if (compRuleIds != null) {
			ruleIds = RESTApiQueryUtil.getInstance().getAslongArray(compRuleIds);
			resultMap = ComplianceChecker.getInstance().runRuleRGAdhocTest(ruleIds, resIds, configType, true);
			UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rule_adhoctest_result");
		} else if (compRGIds != null) {
			ruleIds = RESTApiQueryUtil.getInstance().getAslongArray(compRGIds);
			resultMap = ComplianceChecker.getInstance().runRuleRGAdhocTest(ruleIds, resIds, configType, false);
			UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rulegroup_adhoctest_result");
		}

		// Reached when neither COMPRULE_ID nor COMPRULEGROUP_ID was sent, or the checker returned
		// no map. The client then gets only the Error flag.
		if (resultMap == null) {
			details.put("Error", true);
			return details;
		}

		LOGGER.severe("Result Map : " + resultMap);

		// The checker's map mixes shared entries (RULE_DATA_DO, RESID_LIST, NOT_TESTED_LIST) with
		// one entry per tested device, keyed by its Long resource id.
		DataObject ruleDataDO = (DataObject) resultMap.get("RULE_DATA_DO");
		ArrayList resIdList = (ArrayList) resultMap.get("RESID_LIST");

		Iterator resItr = resIdList.iterator();

		// Built once and reused to find each rule and group row in the checker's data object.
		Column ruleCol = new Column("NCMComplianceRule", "COMPRULE_ID");
		Column ruleGrpCol = new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID");

		ArrayList resultList = new ArrayList<>();
		while (resItr.hasNext()) {
			HashMap tempMap = new HashMap<>();
			Long resId = (Long) resItr.next();

			// The key must be the Long taken from RESID_LIST; a key of another numeric type would
			// not match.
			HashMap resResultMap = (HashMap) resultMap.get(resId);
			String resName = (String) resResultMap.get("RESOURCENAME");
			ArrayList successList = (ArrayList) resResultMap.get("SUCCESS_LIST");
			ArrayList failureList = (ArrayList) resResultMap.get("FAILED_LIST");

			failureList.size();
			int vioCriCount = ((Integer) resResultMap.get("VIO_CRITICAL_COUNT")).intValue();
			int vioMajCount = ((Integer) resResultMap.get("VIO_MAJOR_COUNT")).intValue();
			int vioWarnCount = ((Integer) resResultMap.get("VIO_WARNING_COUNT")).intValue();

			tempMap.put("resName", resName);
			tempMap.put("Violations", I18N.getMsg(
					"jsp.commonstr.Violations", new Object[0]));
			tempMap.put("vioCriCount", Integer.valueOf(vioCriCount));
			tempMap.put("vioMajCount", Integer.valueOf(vioMajCount));
			tempMap.put("vioWarnCount", Integer.valueOf(vioWarnCount));
			// Builds a per-device table id from the resource id. The separator and the suffix's
			// own underscore both appear, so resource 305 gives "305__compliance" here and
			// "305__violant" on the next line.
			tempMap.put("compliantTable", new StringBuilder().append(resId).append("_").append("_compliance").toString());
			tempMap.put("violationTable", new StringBuilder().append(resId).append("_").append("_violant").toString());

			HashMap result = new HashMap();

			int failureSize = failureList.size();
			int successSize = successList.size();

			// "Failure" and "Success" are put into Status only when that list is non-empty, so a
			// device's Status can lack either key or be empty.
			if (failureSize > 0) {
				tempMap.put("ViolatedRules", I18N.getMsg("jsp.commonstr.ViolatedRules", new Object[0]));
				ArrayList failList = new ArrayList();

				for (int i = 0; i < failureSize; i++) {
					HashMap failMap = new HashMap();
					AdhocTestRuleInfo ruleInfo = (AdhocTestRuleInfo) failureList.get(i);
					Long ruleId = ruleInfo.getRuleId();
					Criteria ruleCri = new Criteria(ruleCol, ruleId, QueryConstants.EQUAL);
					Row compRuleRow = ruleDataDO.getRow("NCMComplianceRule", ruleCri);
					// Critical is the default icon. Any severity other than "Major" or "Warning"
					// keeps it.
					String severityImgName = "critical_ico.gif";
					String ruleName = (String) compRuleRow.get("COMPRULE_NAME");
					String severity = (String) compRuleRow.get("VIOLATION_SEVERITY");
					// The severity text is used as the tail of a message key, e.g. "Major" looks
					// up "jsp.commonstr.Major".
					String severity_disp = I18N.getMsg(new StringBuilder().append("jsp.commonstr.").append(severity).toString(), new Object[0]);

					if (severity.equals("Major")) {
						severityImgName = "major_ico.gif";
					} else if (severity.equals("Warning")) {
						severityImgName = "warning_ico.gif";
					}

					String descr = (String) compRuleRow.get("DESCRIPTION");
					Long rgId = ruleInfo.getRuleGrpId();
					String rgName = null;
					// The group name is resolved only when the rule was tested through a group.
					// Otherwise rgName stays null and the "rgName" key is left out of the map.
					if (rgId != null) {
						Criteria ruleGrpCri = new Criteria(ruleGrpCol, rgId, QueryConstants.EQUAL);
						Row compRGRow = ruleDataDO.getRow("NCMCompRuleGroup", ruleGrpCri);
						rgName = (String) compRGRow.get("COMPRULEGROUP_NAME");
					}

					failMap.put("severityImgName", severityImgName);
					failMap.put("severity", severity_disp);
					failMap.put("COMPRULE_ID", ruleId);
					failMap.put("RESOURCEID", resId);
					failMap.put("CONFIG_TYPE", configType);

					// Rule name, group name and description are passed to I18N.getMsg as message
					// keys, so stored text can itself be a resource key.
					failMap.put("ruleName", I18N.getMsg(ruleName, new Object[0]));

					if (rgName != null) {
						failMap.put("rgName", I18N.getMsg(rgName, new Object[0]));
					}

					failMap.put("descr", I18N.getMsg(descr, new Object[0]));

					failList.add(failMap);
				}

				result.put("Failure", failList);
			}

			if (successSize > 0) {
				tempMap.put("CompliantRules", I18N.getMsg(
						"jsp.commonstr.CompliantRules", new Object[0]));
				ArrayList succList = new ArrayList();

				for (int i = 0; i < successSize; i++) {
					HashMap succMap = new HashMap();
					AdhocTestRuleInfo ruleInfo = (AdhocTestRuleInfo) successList.get(i);
					Long ruleId = ruleInfo.getRuleId();
					Criteria ruleCri = new Criteria(ruleCol, ruleId, QueryConstants.EQUAL);

					Row compRuleRow = ruleDataDO.getRow("NCMComplianceRule", ruleCri);
					String severityImgName = "critical_ico.gif";
					String ruleName = (String) compRuleRow.get("COMPRULE_NAME");
					String severity = (String) compRuleRow.get("VIOLATION_SEVERITY");

					if (severity.equals("Major")) {
						severityImgName = "major_ico.gif";
					} else if (severity.equals("Warning")) {
						severityImgName = "warning_ico.gif";
					}

					String descr = (String) compRuleRow.get("DESCRIPTION");
					Long rgId = ruleInfo.getRuleGrpId();
					String rgName = null;
					if (rgId != null) {
						Criteria ruleGrpCri = new Criteria(ruleGrpCol, rgId, QueryConstants.EQUAL);
						Row compRGRow = ruleDataDO.getRow("NCMCompRuleGroup", ruleGrpCri);
						rgName = (String) compRGRow.get("COMPRULEGROUP_NAME");
					}

					succMap.put("severityImgName", severityImgName);
					succMap.put("severity", I18N.getMsg(new StringBuilder().append("jsp.commonstr.").append(severity).toString(), new Object[0]));
					succMap.put("COMPRULE_ID", ruleId);
					succMap.put("RESOURCEID", resId);
					succMap.put("CONFIG_TYPE", configType);

					succMap.put("ruleName", I18N.getMsg(ruleName, new Object[0]));

					if (rgName != null) {
						succMap.put("rgName", I18N.getMsg(rgName, new Object[0]));
					}

					succMap.put("descr", I18N.getMsg(descr, new Object[0]));

					succList.add(succMap);
				}

				result.put("Success", succList);
			}

			tempMap.put("Status", result);
			resultList.add(tempMap);
		}
		details.put("CouldNotTest", I18N.getMsg(
				"jsp.compliance.RuleAdhocTestResultView.CouldNotTest", new Object[0]));
		// Passed through as the checker returned it, without conversion.
		details.put("NOT_TESTED_LIST", resultMap.get("NOT_TESTED_LIST"));
		details.put("Devices", resultList);
		return details;
	}

	/**
	 * Turns each NCMDevices row into a map of its id and name. A data object with no such rows
	 * yields an empty list.
	 */
	public List notTestedDOfun(DataObject notTestedDO) throws Exception {
		Row row = null;
		List notTesteList = new ArrayList();
		Iterator itr = notTestedDO.getRows("NCMDevices");
		while (itr.hasNext()) {
			row = (Row) itr.next();
			Map map = new HashMap();
			map.put("RESOURCEID", row.get("RESOURCEID"));
			map.put("RESOURCENAME", row.get("RESOURCENAME"));
			notTesteList.add(map);
		}
		return notTesteList;
	}

    public void getPolicyAdhocResult(final ApiRequestParams params, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
        params.resp.sendMapResponse(params, policyAdhocResult(params));
    }

    public Map policyAdhocResult(final ApiRequestParams params) throws Exception {
        final HashMap details = new HashMap();
        List<Long> resourceIds = null;
        boolean dg_selected = DeviceChooserUtil.getInstance().isDeviceGroupSelected(params.request);
        dg_selected             = DeviceChooserUtil.getInstance().isDeviceGroupSelected(params.request);
        if(dg_selected) {
            LOGGER.log(Level.FINEST, "Device Group Selected for Custom Template Upload");
            Long dg_id = DeviceChooserUtil.getInstance().getDeviceGroupId(params.request);
            resourceIds = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(dg_id, params.request, params.userId);
            LOGGER.log(Level.FINEST, "Resources present in the DeviceGroup({0}) : {1}", new Object[] {dg_id, resourceIds});
        } else {
           LOGGER.log(Level.FINEST, "Specific devices are selected for Custom Template Upload");
           SelectQuery deviceQuery = RESTApiQueryUtil.getInstance().getSelectQueryForSpecificDevices(params.request);
           String[] resourceIdStr = (String[])deviceQuery.getCriteria().getRightCriteria().getValue();
           resourceIds = NCMServerUtil.getAsList(resourceIdStr);
           LOGGER.log(Level.FINEST, new StringBuilder().append("Selected devices are ").append(resourceIds).toString());
        }
        final long[] resIds = new long[resourceIds.size()];
            int j = 0;
            for (final Long res : resourceIds) {
                resIds[j++] = res;
            }
        final String configType = params.request.getParameter("CONFIG_TYPE");
        LOGGER.finest(new StringBuilder().append("Config Type to test : ").append(configType).toString());
        HashMap resultMap = null;
        DataObject policyDO = null;
        final String[] compPolicyIds = RESTApiQueryUtil.getInstance().getAsStringArray(params.request.getParameter("COMPPOLICY_ID"));
        if (compPolicyIds != null) {
            final int size = compPolicyIds.length;
            final long[] newPolicyArr = new long[size];
            for (int i = 0; i < size; ++i) {
                newPolicyArr[i] = new Long(compPolicyIds[i]);
            }
            policyDO = ComplianceUtil.getInstance().getCompletePolicyData(newPolicyArr);
            LOGGER.finest(new StringBuilder().append("Policy Data DO for adhoc policy check : ").append(policyDO).toString());
            resultMap = ComplianceChecker.getInstance().runPolicyAdhocTest(resIds, policyDO, configType);
            details.put("CouldNotTest", I18N.getMsg("jsp.compliance.RuleAdhocTestResultView.CouldNotTest", new Object[] { configType }));
            details.put("NOT_TESTED_LIST", resultMap.get("NOT_TESTED_LIST"));
        }
        details.putAll(RESTApiQueryUtil.getInstance().compCheckResultRender(null, null, null, null, configType, policyDO, resultMap));
        UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("policy_adhoctest_result");
        LOGGER.severe(new StringBuilder().append("details map : ").append(details).toString());
        return details;
    }

    public void exeValidateRule(final ApiRequestParams params, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
        params.resp.sendMapResponse(params, validateCriteriaRule(params));
    }

    public Map validateCriteriaRule(final ApiRequestParams params) throws Exception {
        final HashMap details = new HashMap();
        boolean isSuccess = Boolean.TRUE;
        try {
            DataObject ruleData = null;
            final Boolean validateCriteria = Boolean.valueOf(params.request.getParameter("VALIDATECRITERIA"));
            if (validateCriteria) {
                final String criteriaType = params.request.getParameter("CRITERIATYPE");
                final String startBlockConfig = params.request.getParameter("STARTBLOCKCONFIG");
                final String endBlockConfig = params.request.getParameter("ENDBLOCKCONFIG");
                String blockCondition = params.request.getParameter("BLOCK_CONDITION");
                final String blockConditionValue = params.request.getParameter("BLOCK_CONDITION_VALUE");
                blockCondition = (blockCondition == null) ? "NONE" : blockCondition;
                ruleData = NCMLookupUtil.getInstance().getPersistence().constructDataObject();
                final Row compRuleRow = new Row("NCMComplianceRule");
                compRuleRow.set("COMPRULE_ID", new Long(700L));
                compRuleRow.set("COMPRULE_NAME", "temp");
                compRuleRow.set("DESCRIPTION", "NA");
                compRuleRow.set("CRITERIA_TYPE", criteriaType);
                compRuleRow.set("VIOLATION_SEVERITY", "NA");
                compRuleRow.set("REMEDIATION_DESCR", "NA");
                compRuleRow.set("CREATED_BY", "NONE");
                compRuleRow.set("LAST_MODIFIED_BY", "NONE");
                compRuleRow.set("MARKED_FOR_DELETE", "0");
                compRuleRow.set("BLOCK_START", startBlockConfig);
                compRuleRow.set("BLOCK_END", endBlockConfig);
                compRuleRow.set("BLOCK_CONDITION", blockCondition);
                compRuleRow.set("BLOCK_COND_VALUE", blockConditionValue);
                ruleData.addRow(compRuleRow);
                final String criteriaJSON = params.request.getParameter("CRITERIA_LIST");
                final List criteriaList = this.getCriteriaList(criteriaJSON);
                for (int i = 0; i < criteriaList.size(); ++i) {
                    final Map cri = (Map) criteriaList.get(i);
                    String allowedCount = "0";
                    String operator = null;
                    String condition = null;
                    String pattern = null;
                    final int currentRowId = i + 1;
                    condition = (String) cri.get("condition");
                    operator = (String) cri.get("operator");
                    pattern = (String) cri.get("pattern");
                    if (i == 0) {
                        operator = "NA";
                    }
                    if (condition.equals("80")) {
                        allowedCount = (String) cri.get("allowedCount");
                    }
                    final Row compRuleCriteriaRow = new Row("NCMCompRuleCriteria");
                    compRuleCriteriaRow.set("COMPRULE_ID", new Long(700L));
                    compRuleCriteriaRow.set("SEQUENCE_NO", new Integer(currentRowId));
                    compRuleCriteriaRow.set("OPERATOR", operator);
                    compRuleCriteriaRow.set("CONDITION", Integer.parseInt(condition));
                    compRuleCriteriaRow.set("PATTERN", pattern);
                    compRuleCriteriaRow.set("ALLOWED_COUNT", allowedCount);
                    ruleData.addRow(compRuleCriteriaRow);
                }
                final Row ruleRow = ruleData.getFirstRow("NCMComplianceRule");
                final Iterator criteriaRows = ruleData.getRows("NCMCompRuleCriteria", compRuleRow);
                final String configContents = params.request.getParameter("CONTENT");
                final ArrayList individualResult = new ArrayList();
                final boolean compCheckResult = ComplianceChecker.getInstance().validateAdvancedCriteria(ruleRow, criteriaRows, "Running", configContents, null, individualResult);
                details.put("RULE_RESULT", compCheckResult);
                details.put("INDIVIDUAL_RESULT", individualResult);
                details.put("isValidateCriteria", Boolean.TRUE);
                details.put("isSimpleCriteria", Boolean.FALSE);
                details.putAll(this.compCheckResult(criteriaType, ruleData, compCheckResult, individualResult));
            } else {
                NCMLookupUtil.getInstance().getPersistence();
                final Long ruleId = new Long(params.request.getParameter("COMPRULE_ID"));
                ruleData = ComplianceUtil.getInstance().getCompRuleData(ruleId);
                final String resourceId = params.request.getParameter("RESOURCEID");
                if (resourceId != null) {
                    final ComplianceChecker checkerInst = ComplianceChecker.getInstance();
                    final String configType = params.request.getParameter("CONFIG_TYPE");
                    String configContents = null;
                    if (!configType.equals("DRAFT")) {
                        final String versionId = params.request.getParameter("VERSION_ID");
                        byte[] contents = null;
                        if (versionId == null) {
                            final DataObject configDO = checkerInst.getConfigContentsForResources(new long[] { new Long(resourceId) }, configType, false);
                            contents = checkerInst.getFileContentFromDO(configDO, configType);
                        } else {
                            contents = VersionUtils.getInstance().getFileContentsForVersionId(new Long(versionId));
                        }
                        configContents = new String(contents);
                    } else {
                        final Integer draftId = new Integer(params.request.getParameter("DRAFT_ID"));
                        final byte[] contents = DraftUtils.getInstance().getDraftContents(draftId);
                        configContents = new String(contents);
                    }
                    final Row ruleRow = ruleData.getFirstRow("NCMComplianceRule");
                    final String criteriaType = (String) ruleRow.get("CRITERIA_TYPE");
                    final Iterator criteriaRows = ruleData.getRows("NCMCompRuleCriteria", ruleRow);
                    if (criteriaType.equals("Simple")) {
                        final ArrayList failureLineNos = new ArrayList();
                        final boolean compCheckResult = checkerInst.validateSimpleCriteria((Row) criteriaRows.next(), "Running", configContents, null, failureLineNos);
                        details.put("FAILURE_LINES", failureLineNos);
                        details.put("RULE_RESULT", compCheckResult);
                        details.put("isSimpleCriteria", Boolean.TRUE);
                        final Row compCriteriaRow = ruleData.getFirstRow("NCMCompRuleCriteria");
                        final int simpleCon = (int) compCriteriaRow.get("CONDITION");
                        final String simplePatt = (String) compCriteriaRow.get("PATTERN");
                        final String allowedCountStr = (String) compCriteriaRow.get("ALLOWED_COUNT");
                        final int allowedCount2 = Integer.parseInt(allowedCountStr);
                        String conditionStr = null;
                        String countSuffix = (allowedCount2 > 1) ? I18N.getMsg("jsp.commonstr.NumOfTimes", new Object[] { allowedCount2 }) : I18N.getMsg("jsp.commonstr.Once", new Object[0]);
                        if (allowedCount2 == 0) {
                            countSuffix = ".";
                        }
                    switch (simpleCon) {
                            case 10: {
                                conditionStr = I18N.getMsg("jsp.commonstr.ShouldContainAll", new Object[0]) + countSuffix;
                                break;
                            }
                            case 20: {
                                conditionStr = I18N.getMsg("jsp.commonstr.ShouldNotContainAny", new Object[0]);
                                break;
                            }
                            case 30: {
                                conditionStr = I18N.getMsg("jsp.commonstr.ShouldContainExact", new Object[0]) + countSuffix;
                                break;
                            }
                            case 40: {
                                conditionStr = I18N.getMsg("jsp.commonstr.ShouldNotContainExact", new Object[0]);
                                break;
                            }
                        }
                        details.put("conditionStr", conditionStr);
                        final StringTokenizer strTok = new StringTokenizer(simplePatt, "\n");
                        final ArrayList configLinesList = new ArrayList();
                        while (strTok.hasMoreTokens()) {
                            configLinesList.add(strTok.nextToken());
                        }
                        details.put("configLines", configLinesList);
                    } else if (criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria")) {
                        final ArrayList individualResult2 = new ArrayList();
                        final boolean compCheckResult2 = checkerInst.validateAdvancedCriteria(ruleRow, criteriaRows, "Running", configContents, null, individualResult2);
                        details.put("INDIVIDUAL_RESULT", individualResult2);
                        details.put("RULE_RESULT", compCheckResult2);
                        details.put("isValidateCriteria", Boolean.FALSE);
                        details.put("isSimpleCriteria", Boolean.FALSE);
                        details.putAll(this.compCheckResult(criteriaType, ruleData, compCheckResult2, individualResult2));
                    }
                }
            }
            final Row compRow = ruleData.getFirstRow("NCMComplianceRule");
            final String blockStart = (String) compRow.get("BLOCK_START");
            final String blockEnd = (String) compRow.get("BLOCK_END");
            final String blockCondition2 = (String) compRow.get("BLOCK_CONDITION");
            final String blockConditionValue2 = (String) compRow.get("BLOCK_COND_VALUE");
            details.put("blockStart", this.getStringorNa(blockStart));
            details.put("blockEnd", this.getStringorNa(blockEnd));
            details.put("blockCondition", this.getStringorNa(blockCondition2));
            details.put("blockConditionValue", this.getStringorNa(blockConditionValue2));
            String blockConditionStr2 = blockCondition2.equals("CONTAINS") ? I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain", new Object[0]) : I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain", new Object[0]);
            blockConditionStr2 = this.getStringorNa(blockConditionStr2);
            details.put("blockConditionStr", blockConditionStr2);
            final String remediationDesc = (String) compRow.get("REMEDIATION_DESCR");
            details.put("remediationDesc", this.getStringorNa(remediationDesc));
            final String vioSever = (String) compRow.get("VIOLATION_SEVERITY");
            details.put("vioSever", this.getStringorNa(vioSever));
            final String vioSeverStr = I18N.getMsg("jsp.commonstr." + vioSever, new Object[0]);
            details.put("vioSeverStr", vioSeverStr);
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            e.printStackTrace();
        }
        UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("compliance_validate_result");
        details.put("isSuccess", isSuccess);
        return details;
    }

    public String getStringorNa(final String str) throws Exception {
        if (str == null || str.equals("")) {
            return I18N.getMsg("jsp.commonstr.NA", new Object[0]);
        }
        return str;
    }

    /**
     * Builds the rule summary details from the rule result and the per-criteria results.
     * */
    public Map compCheckResult(String criteriaType, DataObject ruleData,
                                                boolean compCheckResult,  ArrayList individualResult) throws Exception
    {
        HashMap details                 = new HashMap();
        Boolean isMatched                  = Boolean.TRUE;
        if (!compCheckResult)
        {
            isMatched                      = Boolean.FALSE;
        }
        details.put("isMatched",isMatched);
        Iterator itr                    = null;
        Row criteriaRow                 = null;
        String op                       = null;
        int condition                   = 80;
        String allowedCountStr          = null;
        String conditionDisp            = null;
        String pattern                  = null;
        boolean individualResultVal     = false;
        String criteriaPattern          = null;
        int failureBlockCount           = 0;
        HashMap ruleResultMap           = null;
        ArrayList ruleResultList        = new ArrayList();
        if (!criteriaType.equals("AdvancedBlockCriteria"))
        {
            details.put("isBlockCriteria",Boolean.FALSE);
            itr    = ruleData.getRows("NCMCompRuleCriteria");
            int criCount    = 0;
            while (itr.hasNext())
            {
                criteriaRow = (Row)itr.next();
                ruleResultMap = new HashMap();
                op = (String)criteriaRow.get("OPERATOR");
                // "NA" marks a criterion with no operator, which is the first one. It is shown as
                // an empty string.
                if (op.equals("NA"))
                {
                    op =  "";
                }
                condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
                allowedCountStr = (String)criteriaRow.get("ALLOWED_COUNT");
                // An allowed count of "0" is displayed as "Any".
                if (allowedCountStr.equals("0"))
                {
                    allowedCountStr = "Any";
                }
                // Condition 80 is shown with the should-contain label. Every other value is shown
                // with the should-not-contain label.
                if (condition == 80)
                {
                    conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                }
                else
                {
                    conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                }
                pattern = (String)criteriaRow.get("PATTERN");
                ruleResultMap.put("id",criCount+1);
                ruleResultMap.put("operator",op);
                ruleResultMap.put("condition",conditionDisp);
                ruleResultMap.put("allowedCount",allowedCountStr);
                ruleResultMap.put("pattern",pattern);
                // For non-block rules, individualResult holds one Boolean per criterion, in the
                // same order as the NCMCompRuleCriteria rows. It must have at least as many
                // entries as there are rows.
                individualResultVal = (boolean)individualResult.get(criCount);
                ruleResultMap.put("criteriaStatus",individualResultVal);
                if (criCount !=0)
                {
                    // Builds the nested grouping text from criterion numbers and their operators.
                    // For operators AND then OR across three criteria, the pattern goes "1", then
                    // "( 1 AND 2 )", then "( ( 1 AND 2 ) OR 3 )". Each map stores the pattern as
                    // it stood up to that criterion.
                    criteriaPattern = "( "+criteriaPattern+" "+op+" "+(criCount+1)+" )";
                }
                else
                {
                    criteriaPattern =  "1";
                }
                ruleResultMap.put("criteriaPattern",criteriaPattern);
                criCount++;
                ruleResultList.add(ruleResultMap);
            }
            details.put("ruleResultList",ruleResultList);
            return details;
        }
        else
        {
            details.put("isBlockCriteria",Boolean.TRUE);
            Boolean isNoConfigBlock  = Boolean.FALSE;
            // In the block branch, individualResult holds BlockConfiguration objects, one per
            // configuration block found, rather than Booleans.
            if (individualResult != null && individualResult.size() != 0 )
            {
                failureBlockCount = 0;
                ArrayList blockList = new ArrayList();
                for(int i=0;i<individualResult.size();i++)
                {
                    ArrayList blockRuleResultList   = new ArrayList();
                    BlockConfiguration blockConfig  = null;
                    blockConfig                     = (BlockConfiguration)individualResult.get(i);
                    boolean blockResult = blockConfig.getStatus();
                    if (!blockResult)
                    {
                        failureBlockCount++;
                    }
                    HashMap blockDetailsMap  = new HashMap();
                    blockDetailsMap.put("blockResult",blockResult);
                    String blockContent = blockConfig.getBlockContent();
                    StringBuilder strBuilder = new StringBuilder();
                    // Each line of the block gets a "<br>" appended, so "a\nb" becomes
                    // "a<br>b<br>" for HTML display.
                    String[] blockArr = blockContent != null ? blockContent.split("\n") : new String[] {blockContent};
                    for(int bcc=0; bcc < blockArr.length; bcc++){
                        strBuilder.append(blockArr[bcc]+"<br>");
                    }
                    blockDetailsMap.put("blockContent",strBuilder.toString());
                    int criCount    = 0;
                    Iterator criItr = blockConfig.getCriteriaList().iterator();
                    while (criItr.hasNext())
                    {
                        ruleResultMap   = new HashMap();
                        criteriaRow = (Row)criItr.next();
                        op = (String)criteriaRow.get("OPERATOR");
                        int seqNo = ((Integer)criteriaRow.get("SEQUENCE_NO")).intValue();
                        if (op.equals("NA"))
                        {
                            op =  "";
                        }
                        condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
                        if (condition == 80)
                        {
                            conditionDisp   = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                        }
                        else
                        {
                            conditionDisp   = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                        }
                        allowedCountStr = (String)criteriaRow.get("ALLOWED_COUNT");
                        if (allowedCountStr.equals("0"))
                        {
                            allowedCountStr = "Any";
                        }
                        if (condition == 80)
                        {
                            conditionDisp   = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                        }
                        else
                        {
                            conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                        }
                        pattern = (String)criteriaRow.get("PATTERN");
                        ruleResultMap.put("id",criCount+1);
                        ruleResultMap.put("operator",op);
                        ruleResultMap.put("condition",conditionDisp);
                        ruleResultMap.put("allowedCount",allowedCountStr);
                        ruleResultMap.put("pattern",pattern);
                        // Per-criterion status is looked up by SEQUENCE_NO, not by position in the
                        // criteria list.
                        boolean criStatus   = blockConfig.getCriteriaStatus(seqNo);
                        ruleResultMap.put("criteriaStatus",criStatus);
                        if (criCount !=0)
                        {
                            criteriaPattern = "( "+criteriaPattern+" "+op+" "+(criCount+1)+" )";
                        }
                        else
                        {
                            criteriaPattern =  "1";
                        }
                        ruleResultMap.put("criteriaPattern",criteriaPattern);
                        criCount++;
                        blockRuleResultList.add(ruleResultMap);
                    }
                    blockDetailsMap.put("blockRuleResultList",blockRuleResultList);
                    blockList.add(blockDetailsMap);
                }
                details.put("failureBlockCount",failureBlockCount);
                details.put("blockList",blockList);
            }
            else
            {
                isNoConfigBlock = Boolean.TRUE;
                details.put("isNoConfigBlock",Boolean.TRUE);
            }
            // This final put decides the stored value: true only when individualResult was null or
            // empty. In that case neither failureBlockCount nor blockList is added.
            details.put("isNoConfigBlock",isNoConfigBlock);
        }
        return details;
    }
    /**
     * Rebuilds the submitted criteria as a temporary in-memory rule, checks it against the CONTENT
     * parameter, and fills the display map. Any exception is logged and swallowed, so the caller
     * receives whatever had been put into details before the failure.
     */
    public Map validateRule(ApiRequestParams params) throws Exception
    {
        HashMap details         = new HashMap();
        try
        {
            Boolean validateCriteria    = Boolean.TRUE;
            DataObject ruleDataDO       = null;
            Boolean ruleResultObj       = null;
            ArrayList individualResultList  = null;
            if (validateCriteria)
            {
                String criteriaType                 = params.request.getParameter("CRITERIA_TYPE");
                String startBlockConfig             = params.request.getParameter("START_BLOCK_CONFIG");
                String endBlockConfig               = params.request.getParameter("END_BLOCK_CONFIG");
                String blockCondition               = params.request.getParameter("BLOCK_CONDITION");
                String blockConditionValue          = params.request.getParameter("BLOCK_CONDITION_VALUE");
                blockCondition                      = blockCondition == null ?  "NONE":blockCondition;
                String singleRowFlag                = params.request.getParameter("SINGLECOUNTFLAG");
                ComplianceChecker checkerInst       = ComplianceChecker.getInstance();
                ArrayList operatorList              = new ArrayList();
                ArrayList conditionList             = new ArrayList();
                ArrayList patternList               = new ArrayList();
                ArrayList occrList                  = new ArrayList();
                int conditionint                    = 0;
                int i                               = 0;
                // String.valueOf turns a missing parameter into the text "null" instead of a null
                // reference before parsing.
                String criteriaJSON                 = String.valueOf(params.request.getParameter("CRITERIA_LIST"));
                List criteriaList                   = getCriteriaList(criteriaJSON);
                for(i=0;i<criteriaList.size();i++)
                {
                    Map cri             = (Map)criteriaList.get(i);
                    String allowedCount = "0";
                    String operator     = null;
                    String condition    = null;
                    String pattern      = null;
                    int currentRowId    = i+1 ;
                    condition           = (String)cri.get("condition");
                    operator            = (String)cri.get("operator");
                    pattern             = (String)cri.get("pattern");
                    // The first criterion never takes an operator. It is stored as "NA", which the
                    // summary code later shows as an empty string.
                    if (i == 0)
                    {
                        operator = "NA";
                    }
                    if (condition != null)
                    {
                        conditionint  = Integer.parseInt(condition);
                    }
                    // Only condition "80" carries an allowed count. Every other condition keeps
                    // "0", which the summary shows as "Any". The condition must be a numeric
                    // string, because it is parsed with Integer.parseInt.
                    if (condition.equals("80"))
                    {
                        allowedCount        = (String)cri.get("allowedCount");
                    }

                    operatorList.add(operator);
                    conditionList.add(new Integer(conditionint));
                    patternList.add(pattern);
                    occrList.add(allowedCount);

                }

                // Temporary rule holding the submitted criteria, checked against the given content
                Persistence persistence         = NCMLookupUtil.getInstance().getPersistence();
                DataObject ruleData             = persistence.constructDataObject();
                Row complianceRuleRow           = new Row("NCMComplianceRule");
                // The rule row and every criteria row share the fixed id 700. That shared id is
                // what lets getRows("NCMCompRuleCriteria", ruleRow) pick up the criteria for this
                // temporary rule. The rule is only built in memory here and is not added to
                // persistence.
                complianceRuleRow.set("COMPRULE_ID",new Long(700L));
                complianceRuleRow.set("COMPRULE_NAME","temp");
                complianceRuleRow.set("DESCRIPTION","NA");
                complianceRuleRow.set("CRITERIA_TYPE", criteriaType);
                complianceRuleRow.set("VIOLATION_SEVERITY", "NA");
                complianceRuleRow.set("REMEDIATION_DESCR", "NA");
                complianceRuleRow.set("CREATED_BY", "NONE");
                complianceRuleRow.set("LAST_MODIFIED_BY", "NONE");
                complianceRuleRow.set("MARKED_FOR_DELETE", "0");
                complianceRuleRow.set("BLOCK_START", startBlockConfig);
                complianceRuleRow.set("BLOCK_END", endBlockConfig);
                complianceRuleRow.set("BLOCK_CONDITION", blockCondition);
                complianceRuleRow.set("BLOCK_COND_VALUE", blockConditionValue);
                ruleData.addRow(complianceRuleRow);

                // After the loop i equals the number of submitted criteria, and limit is the
                // exclusive upper bound for SEQUENCE_NO. For 3 criteria, limit becomes 4 and rows
                // 1, 2 and 3 are built. For exactly 1 criterion, the flag is forced to "1", so
                // limit becomes 2 and one row is built.
                int limit   = i;
                if(i==1)
                {
                    singleRowFlag = "1";
                }
                else
                {
                    limit = limit+1;
                }
                Row criteriaRowData             = null;
                // SINGLECOUNTFLAG "1" keeps only the first submitted criterion, however many were
                // sent. Sequence numbers start at 1 while the lists are 0-based, hence the k-1
                // lookups below.
                if(singleRowFlag != null && singleRowFlag.equals("1"))
                {
                    limit = 2;
                }

                for(int k=1;k<limit;k++)
                {
                    criteriaRowData = new Row("NCMCompRuleCriteria");
                    criteriaRowData.set("COMPRULE_ID",new Long(700L));
                    criteriaRowData.set("SEQUENCE_NO",Integer.valueOf(k));
                    criteriaRowData.set("OPERATOR",operatorList.get(k-1));
                    criteriaRowData.set("CONDITION",conditionList.get(k-1));
                    criteriaRowData.set("PATTERN",patternList.get(k-1));
                    criteriaRowData.set("ALLOWED_COUNT",
                                        occrList.get(k-1));
                    ruleData.addRow(criteriaRowData);
                }
                Row ruleRow         = ruleData.getFirstRow("NCMComplianceRule");
                // The criteria type is read back from the built row, so it always equals the
                // CRITERIA_TYPE request parameter.
                criteriaType        = (String)ruleRow.get("CRITERIA_TYPE");
                Iterator criteriaRows           = ruleData.getRows("NCMCompRuleCriteria",ruleRow);
                String configContents           = params.request.getParameter("CONTENT");
                ArrayList individualResult      = new ArrayList();
                ruleDataDO                      = ruleData;
                // individualResult is filled by the checker. The returned flag is the overall rule
                // result.
                boolean isSuccess               = checkerInst.validateAdvancedCriteria(ruleRow, criteriaRows, "Running", configContents, null, individualResult);
                individualResultList            = individualResult;
                ruleResultObj                   = isSuccess;
            }
            Row compRow         = ruleDataDO.getFirstRow("NCMComplianceRule");

            String blockCondition               = null;
            String blockStart                   = null;
            String blockEnd                     = null;
            String blockConditionValue          = null;
            String blockConditionStr            = null;
            blockStart                          = (String)compRow.get("BLOCK_START");
            blockEnd                            = (String)compRow.get("BLOCK_END");
            blockCondition                      = (String)compRow.get("BLOCK_CONDITION");
            blockConditionValue                 = (String)compRow.get("BLOCK_COND_VALUE");
            // The block condition value is escaped before being joined into the display string
            // below.
            blockConditionValue                 = RESTApiQueryUtil.getEscapedString(blockConditionValue);
            blockConditionStr                   = I18N.getMsg("jsp.commonstr.None");
            String criteriaType                 = "Simple";
            String vioSever                     = "";
            String severityImgName              = "critical_ico.gif";
            // "NONE" is also the default set earlier when BLOCK_CONDITION is absent. In that case
            // the none label is shown.
            if (!blockCondition.equals("NONE"))
            {
                blockConditionStr = I18N.getMsg("jsp.compliance.RuleSummaryView.Block")
                                    + (blockCondition.equals("CONTAINS") ? I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain") : I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain"))
                                    + blockConditionValue;
            }
            criteriaType            = (String)compRow.get("CRITERIA_TYPE");
            boolean isBlockCriteria = criteriaType.equals("AdvancedBlockCriteria");
            if (vioSever.equals("Major"))
            {
                severityImgName = "major_ico.gif";
            }
            else if (vioSever.equals("Warning"))
            {
                severityImgName = "warning_ico.gif";
            }

            String displayCriType   = I18N.getMsg("jsp.commonstr.SimpleCriteria");
            displayCriType          = criteriaType.equals("Advanced") ? I18N.getMsg("jsp.commonstr.AdvancedCriteria") : displayCriType;
            displayCriType          = criteriaType.equals("AdvancedBlockCriteria") ? I18N.getMsg("jsp.commonstr.AdvancedCustomCriteria") : displayCriType;
            String criResultDisplay = I18N.getMsg("jsp.compliance.RuleSummaryView.Compliant");
            String resultColor      = "#509902";
            String resultImg        = "compliant_ico.gif";
            boolean ruleResult      = ruleResultObj == null  ? false:ruleResultObj.booleanValue();
            if (!ruleResult)
            {
                criResultDisplay    = I18N.getMsg("jsp.commonstr.Violations");
                resultColor         = "#ce0b0b";
                resultImg           = "violation_ico.gif";
            }

            boolean showResult      = ruleResultObj==null? false : true ;
            String noConfigBlockMsg = I18N.getMsg("jsp.compliance.RuleSummaryView.NoConfiguration");
            if (validateCriteria)
            {
                criResultDisplay    = I18N.getMsg("jsp.compliance.RuleSummaryView.RuleCriteriaMatches");
                resultImg           = "success.gif";
                if (!ruleResult)
                {
                    criResultDisplay = I18N.getMsg("jsp.compliance.RuleSummaryView.RuleCriteriaDoes");
                    resultImg = "failed.gif";
                }
                // A block rule whose check returned no blocks at all is reported with the
                // no-configuration message and the failed image, whatever the rule result was.
                if (criteriaType.equals("AdvancedBlockCriteria") && (individualResultList != null) && (individualResultList.size() == 0))
                {
                    criResultDisplay= noConfigBlockMsg;
                    resultColor = "#ce0b0b";
                    resultImg   = "failed.gif";
                }
                details.put("Result", resultImg);
                details.put("criResultDisplay",criResultDisplay);
            }

            details.put("showResult",showResult);
            if (showResult)
            {
                if (criteriaType.equals("AdvancedBlockCriteria"))
                {
                    displayCriType += I18N.getMsg("jsp.compliance.RuleSummaryView.CheckItemizedResults");
                }
            }

            // showResult has already been written to details from the rule result alone. From here
            // on, a non-null per-criteria list forces it to true, and the branches below use this
            // updated value.
            if (individualResultList!=null)
            {
                showResult = true;
            }
            details.put("displayCriType",displayCriType);
            // Block rules with a result get the itemized per-block view. Advanced rules, and block
            // rules without a result, get the criteria view together with the stored rule data.
            if (isBlockCriteria && showResult)
            {
                details.put("individualResultList",individualResultList);
                blockCriteriaValidate(details);
            }
            if (criteriaType.equals("Advanced") || (isBlockCriteria && !showResult))
            {
                // Without a result, a block rule shows its configured start, end and extra block
                // condition instead.
                if (isBlockCriteria && !showResult)
                {
                    details.put("ConfigBlockStart",blockStart);
                    details.put("ConfigBlockEnd",blockEnd);
                    details.put("AdditionalBlockCriteria",blockConditionStr);
                }
                details.put("ruleDataDO",ruleDataDO);
                details.put("individualResultList",individualResultList);
                advBlockValidate(details);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception is", e);
        }
        return details;
    }

     /**
      * Turns the per-block results already stored under "individualResultList" into display
      * entries. It removes that key and "ruleDataDO" from details so neither raw object is
      * returned. The list must not be null, since its size is read straight away.
      */
     public void blockCriteriaValidate(HashMap details)throws Exception
    {
        String criteriaPattern              = "";
        details.remove("ruleDataDO");
        ArrayList individualResultList      = (ArrayList)details.get("individualResultList");
        details.remove("individualResultList");
        if(individualResultList.size() != 0)
        {
            int failureBlockCount               = 0;
            for(int i=0;i<individualResultList.size();i++)
            {
                BlockConfiguration blockConfig  = null;
                blockConfig                     = (BlockConfiguration)individualResultList.get(i);
                boolean blockResult             = blockConfig.getStatus();
                String blockResultStr           = blockResult ? I18N.getMsg("jsp.compliance.RuleSummaryView.Compliant"):I18N.getMsg("jsp.commonstr.Violations");
                String blockResultImg           = blockResult ? "compliant_ico.gif":"violation_ico.gif";
                // The failure count accumulates across all blocks. The per-block keys written
                // below are written again on each pass.
                if (!blockResult)
                {
                    failureBlockCount++;
                }
                details.put("Block", (i+1));
                details.put("blockResultStr",blockResultStr);
                String blockContent = blockConfig.getBlockContent();
                String[] blockArr = blockContent != null ? blockContent.split("\n") : new String[] {blockContent};
                details.put("BlockContent",blockConfig.getBlockContent());
                details.put("BlockCheckResult",I18N.getMsg("jsp.compliance.RuleSummaryView.BlockCheckResult"));
                ArrayList resultList = new ArrayList();
                Row criteriaRow=null;
                String op=null;
                int condition=80;
                String allowedCountStr=null;
                String conditionDisp=null;
                String pattern=null;
                int criCount    = 0;
                Iterator criItr = blockConfig.getCriteriaList().iterator();
                while (criItr.hasNext())
                {
                    HashMap resultDataMap = new HashMap();
                    criteriaRow = (Row)criItr.next();
                    op = (String)criteriaRow.get("OPERATOR");
                    int seqNo = ((Integer)criteriaRow.get("SEQUENCE_NO")).intValue();
                    if (op.equals("NA"))
                    {
                        op =  "";
                    }
                    condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
                    if (condition == 80)
                    {
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                    }
                    else
                    {
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                    }
                    allowedCountStr = (String)criteriaRow.get("ALLOWED_COUNT");
                    // As in the summary builder, an allowed count of "0" is shown as "Any" and an
                    // empty string replaces "NA".
                    if (allowedCountStr.equals("0"))
                    {
                        allowedCountStr = "Any";
                    }
                    if (condition == 80)
                    {
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                    }
                    else
                    {
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                    }
                    pattern = (String)criteriaRow.get("PATTERN");
                    resultDataMap.put("op", op);
                    resultDataMap.put("Condition",conditionDisp);
                    resultDataMap.put("NumberOfTimes",allowedCountStr);
                    resultDataMap.put("Pattern",pattern);
                    boolean criStatus = blockConfig.getCriteriaStatus(seqNo);
                    String criResultStr = criStatus ? I18N.getMsg("jsp.compliance.RuleSummaryView.Matches"):I18N.getMsg("jsp.compliance.RuleSummaryView.DoesNotMatch");
                    String criResultImg = criStatus ? "success.gif":"failed.gif";
                    resultDataMap.put("criResultImg", criResultImg);
                    resultDataMap.put("Result", criResultStr);
                    if (criCount !=0)
                    {
                        criteriaPattern = "( "+criteriaPattern+" "+op+" "+(criCount+1)+" )";
                    }
                    else
                    {
                        criteriaPattern =  "1";
                    }
                    criCount++;
                    resultList.add(resultDataMap);
                }
                details.put("criCount",criCount);
                details.put("Result",resultList);
            }
            details.put("failureblockcounter",failureBlockCount);
            details.put("OutOf",individualResultList.size());
            // "Has" is used only when exactly one block failed. For 0 or 2 or more failures,
            // "Have" is used. For example, 1 failing block out of 3 gives failureblockcounter 1,
            // OutOf 3, and "Has".
            details.put("RuleSummaryView.Has_or_have",(failureBlockCount==1)? I18N.getMsg("jsp.compliance.RuleSummaryView.Has"): I18N.getMsg("jsp.compliance.RuleSummaryView.Have"));
        }
        else
        {
            // With no blocks, only the no-configuration message is added, and the count keys are
            // left out.
            criteriaPattern =  "";
            details.put("noConfigBlockMsg",I18N.getMsg("jsp.compliance.RuleSummaryView.NoConfiguration"));
        }
    }

	/**
	 * Consumes "individualResultList", "ruleDataDO" and "showResult" from details and removes
	 * them, so details ends up holding only display data. A missing "showResult" fails the
	 * unboxing below.
	 */
	public void advBlockValidate(HashMap details) throws Exception {
		int criCount = 0;
		String criteriaPattern = "";
		ArrayList resultList = new ArrayList();
		ArrayList individualResultList = (ArrayList) details.get("individualResultList");
		details.remove("individualResultList");
		Row criteriaRow = null;
		DataObject ruleDataDO = (DataObject) details.get("ruleDataDO");
		details.remove("ruleDataDO");
		Iterator itr = ruleDataDO.getRows("NCMCompRuleCriteria");
		String op = null;
		int condition = 80;
		String allowedCountStr = null;
		String conditionDisp = null;
		String pattern = null;
		boolean showResult = ((Boolean) details.get("showResult")).booleanValue();
		details.remove("showResult");
		// Builds one display row per NCMCompRuleCriteria row. When showResult is set,
		// individualResultList must hold a Boolean for each criterion in the same order, indexed
		// by position.
		while (itr.hasNext()) {
			HashMap resultDataMap = new HashMap();
			criteriaRow = (Row) itr.next();
			op = (String) criteriaRow.get("OPERATOR");
			// "NA" marks a criterion with no joining operator and is shown as blank.
			if (op.equals("NA")) {
				op = "";
			}
			condition = ((Integer) criteriaRow.get("CONDITION")).intValue();
			allowedCountStr = (String) criteriaRow.get("ALLOWED_COUNT");
			// An allowed count of "0" is shown as "Any".
			if (allowedCountStr.equals("0")) {
				allowedCountStr = "Any";
			}
			// Only condition 80 is shown as "should contain". Every other value is shown as
			// "should not contain".
			if (condition == 80) {
				conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain", new Object[0]);
			} else {
				conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain", new Object[0]);
			}
			pattern = (String) criteriaRow.get("PATTERN");
			if (showResult) {
				// This per-row value is overwritten after the loop by the total count.
				details.put("criCount", criCount + 1);
			}
			resultDataMap.put("op", op);
			resultDataMap.put("Condition", conditionDisp);
			resultDataMap.put("NumberOfTimes", allowedCountStr);
			resultDataMap.put("Pattern", pattern);
			if (showResult) {
				boolean individualResult = ((Boolean) individualResultList.get(criCount)).booleanValue();
				String resultDisplayStr = individualResult
						? I18N.getMsg("jsp.compliance.RuleSummaryView.Matches", new Object[0])
						: I18N.getMsg("jsp.compliance.RuleSummaryView.DoesNotMatch", new Object[0]);
				String indResultImg = individualResult ? "success.gif" : "failed.gif";
				resultDataMap.put("indResultImg", indResultImg);
				resultDataMap.put("Result", resultDisplayStr);
			}
			// Nests the criteria left to right, using each row's own operator to join it to
			// everything before it. The first row's operator never appears. For example, rows with
			// operators NA, AND, OR give "1", then "( 1 AND 2 )", then "( ( 1 AND 2 ) OR 3 )".
			if (criCount != 0) {
				criteriaPattern = new StringBuilder("( ").append(criteriaPattern).append(" ").append(op).append(" ")
						.append(criCount + 1).append(" )").toString();
			} else {
				criteriaPattern = "1";
			}
			criCount++;
			resultList.add(resultDataMap);
		}
		// With no criteria rows, Result is an empty list, criCount is 0 and RuleCriteria stays "".
		details.put("Result", resultList);
		details.put("criCount", Integer.valueOf(criCount));
		if (showResult) {
			details.put("RuleCriteria", criteriaPattern);
		}
	}

	public void exeAssocCompDevPreRender(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		params.resp.sendMapResponse(params, assocCompDevPreRender(params));
	}

	public Map assocCompDevPreRender(ApiRequestParams params) throws Exception {
		HashMap details = new HashMap();
		// A missing or unparsable COMPPOLICY_ID leaves -1. No policy row or mapping then matches,
		// so every device and group is listed as available.
		String compPolicyIdStr = params.request.getParameter("COMPPOLICY_ID");
		Long compPolicyId = Long.valueOf(-1L);
		if ((compPolicyIdStr != null)) {
			try {
				compPolicyId = new Long(compPolicyIdStr);
			} catch (Exception e) {
			}
		}
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
		queryImpl.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
		Criteria criteria = new Criteria(
				new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), compPolicyId, QueryConstants.EQUAL);
		queryImpl.setCriteria(criteria);
		DataObject compPolicyDO = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);

		LOGGER.finest(new StringBuilder("Compliance Policy Data DO : ").append(compPolicyDO).toString());
		if ((compPolicyDO != null) && (compPolicyDO.containsTable("NCMCompliancePolicy"))) {
			Row compRow = compPolicyDO.getFirstRow("NCMCompliancePolicy");
			String policyName = (String) compRow.get("COMPPOLICY_NAME");
			String descr = (String) compRow.get("DESCRIPTION");
			String configType = (String) compRow.get("CONFIG_TYPE");
			String compCriteria = (String) compRow.get("COMPLIANCE_CRITERIA");
			if (compCriteria.equals("ANY_FAILURE")) {
				compCriteria = I18N.getMsg("jsp.commonstr.AnyRule", new Object[0]);
			} else {
				compCriteria = I18N.getMsg("jsp.commonstr.OnlyifCritical", new Object[0]);
			}
			details.put("policyName", policyName);
			details.put("descr", descr);
			details.put("configType", configType);
			details.put("compCriteria", compCriteria);
		}
		// The device list is limited to the devices this user may see.
		Criteria userDeviceCr = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(params.userId);
		queryImpl = (SelectQueryImpl) NCMUserMgmtUtil.getInstance().getResourceSelectQuery();
		queryImpl.setCriteria(userDeviceCr);
		SortColumn sortColumn = new SortColumn(new Column("NCMDevices", "RESOURCENAME"), true);
		DataObject resourcesDO = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);

		criteria = new Criteria(
				new Column("NCMPolicyResourceMap", "COMPPOLICY_ID"), compPolicyId, QueryConstants.EQUAL);
		DataObject policyResMapDO = NCMLookupUtil.getInstance().getPersistence().get("NCMPolicyResourceMap",
				criteria);
		ArrayList availableResMap = new ArrayList();
		ArrayList availableGrpMap = new ArrayList();
		ArrayList assignedResMap = new ArrayList();
		ArrayList assignedGrpMap = new ArrayList();
		Iterator itr = resourcesDO.getRows("NCMDevices");
		Row resRow = null;
		Long resId = null;
		String resName = null;
		Row policyResRow = null;
		while (itr.hasNext()) {
			resRow = (Row) itr.next();
			resId = (Long) resRow.get("RESOURCEID");
			resName = (String) resRow.get("RESOURCENAME");
			// Builds a template row with both key columns so that findRow matches an existing
			// policy-device mapping.
			policyResRow = new Row("NCMPolicyResourceMap");
			policyResRow.set("COMPPOLICY_ID", compPolicyId);
			policyResRow.set("RESOURCEID", resId);
			policyResRow = policyResMapDO.findRow(policyResRow);
			if (policyResRow != null) {
				Map map = new HashMap();
				map.put("id", resId);
				map.put("Name", resName);
				assignedResMap.add(map);
			} else {
				Map map = new HashMap();
				map.put("id", resId);
				map.put("Name", resName);
				availableResMap.add(map);
			}
		}
		details.put("AVAILABLE_RESOURCE_LIST", availableResMap);
		details.put("SELECTED_RESOURCE_LIST", assignedResMap);

		queryImpl = new SelectQueryImpl(new Table("NCMDeviceGroup"));
		queryImpl.addSelectColumn(new Column("NCMDeviceGroup", "DEVICE_GROUP_ID"));
		queryImpl.addSelectColumn(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"));
		// Only global device groups are offered.
		Criteria dgGlobalCri = new Criteria(
				new Column("NCMDeviceGroup", "GLOBAL_GROUP"), Boolean.valueOf(true), QueryConstants.EQUAL);

		queryImpl.setCriteria(dgGlobalCri);
		sortColumn = new SortColumn(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"), true);
		queryImpl.addSortColumn(sortColumn);
		DataObject dgDO = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);

		criteria = new Criteria(new Column("NCMPolicyDGMap", "COMPPOLICY_ID"), compPolicyId, QueryConstants.EQUAL);
		DataObject policyDGMapDO = NCMLookupUtil.getInstance().getPersistence().get("NCMPolicyDGMap", criteria);
		itr = dgDO.getRows("NCMDeviceGroup");
		Row dgRow = null;
		Long dgId = null;
		String dgName = null;
		Row policyDGRow = null;
		while (itr.hasNext()) {
			dgRow = (Row) itr.next();
			dgId = (Long) dgRow.get("DEVICE_GROUP_ID");
			dgName = (String) dgRow.get("DEVICE_GROUP_NAME");
			policyDGRow = new Row("NCMPolicyDGMap");
			policyDGRow.set("COMPPOLICY_ID", compPolicyId);
			policyDGRow.set("DEVICE_GROUP_ID", dgId);
			policyDGRow = policyDGMapDO.findRow(policyDGRow);
			if (policyDGRow != null) {
				Map map = new HashMap();
				map.put("id", dgId);
				map.put("Name", dgName);
				assignedGrpMap.add(map);
			} else {
				Map map = new HashMap();
				map.put("id", dgId);
				map.put("Name", dgName);
				availableGrpMap.add(map);
			}
		}

		queryImpl = new SelectQueryImpl(new Table("NCMCompRuleGroup"));
		queryImpl.addSelectColumn(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"));
		queryImpl.addSelectColumn(new Column("NCMCompRuleGroup", "COMPRULEGROUP_NAME"));
		// Rule groups marked for delete are left out.
		queryImpl.setCriteria(new Criteria(
				new Column("NCMCompRuleGroup", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL));
		sortColumn = new SortColumn(new Column("NCMCompRuleGroup", "COMPRULEGROUP_NAME"), true);
		queryImpl.addSortColumn(sortColumn);
		DataObject rgDO = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);

		itr = rgDO.getRows("NCMCompRuleGroup");
		List allRGs = new ArrayList();
		while (itr.hasNext()) {
			// These variables are reused here for rule group ids and names, not device groups.
			dgRow = (Row) itr.next();
			dgId = (Long) dgRow.get("COMPRULEGROUP_ID");
			dgName = (String) dgRow.get("COMPRULEGROUP_NAME");
			Map hashmap = new HashMap();
			hashmap.put("rgID", dgId);
			hashmap.put("rgName", dgName);
			allRGs.add(hashmap);
		}
		details.put("AVAILABLE_RULEGROUP_LIST", allRGs);
		details.put("AVAILABLE_GROUP_LIST", availableGrpMap);
		details.put("SELECTED_GROUP_LIST", assignedGrpMap);
		return details;
	}

	public void exeAssocCompDev(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		params.resp.sendMapResponse(params, assocCompDev(params, null));
	}

	public Map assocCompDev(ApiRequestParams params, Long compPolicyId) throws Exception {
		HashMap details = new HashMap();
		LOGGER.finest("processEventInTxn in PolicyDeviceAssociationVC called");
		String msgKey = "ncm.policyDeviceAssociationSuccess";
		boolean isSuccessMsg = true;
		String policyName = "";

		// Rejects a listed role set without FullAccessAdmin before any change is made.
		List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
		if ((role != null) && (!role.contains("FullAccessAdmin"))) {
			details.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction", new Object[0]));
			details.put("isSuccess", Boolean.valueOf(false));
			return details;
		}
		try {
			// Demo users get a refusal message and nothing is changed.
			if (NCMClientUtil.isDemo(params.csUName)) {
				details.put("statusMsg", I18N.getMsg("js.commonstr.SettingsModelAlert9", new Object[0]));
				details.put("isSuccess", Boolean.valueOf(false));
				return details;
			}
			if (compPolicyId == null) {
				// A missing or non-numeric COMPPOLICY_ID throws here and is reported through the
				// failure path below.
				compPolicyId = new Long(params.request.getParameter("COMPPOLICY_ID"));
			}
			LOGGER.finest(new StringBuilder("Policy Id : ").append(compPolicyId).toString());
			Criteria criteria = new Criteria(
					new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), compPolicyId, QueryConstants.EQUAL);
			DataObject compPolicyDO = NCMLookupUtil.getInstance().getPersistence().get("NCMCompliancePolicy",
					criteria);
			policyName = (String) compPolicyDO.getFirstValue("NCMCompliancePolicy", "COMPPOLICY_NAME");

			SelectQueryImpl queryImpl = RESTApiQueryUtil.getInstance().associateCompQuery();
			Criteria userDeviceCr = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(params.userId);
			// Only mappings for devices this user can see are loaded. Mappings to other devices
			// are therefore neither kept nor dropped by this request.
			queryImpl.setCriteria(criteria.and(userDeviceCr));
			DataObject policyResMapDO = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);

			LOGGER.finest(new StringBuilder("Existing Policy-Resource Mapping : ").append(policyResMapDO).toString());
			List<Long> newResList = RESTApiQueryUtil.getInstance()
					.getAsLongList(params.request.getParameter("ASSIGNED_RESOURCES"));

			LOGGER.finest(new StringBuilder("Newly assigned resource list : ").append(newResList).toString());
			Iterator policyResMapItr = policyResMapDO.getRows("NCMPolicyResourceMap");
			Row policyResourceMapRow = null;
			Long resId = null;
			// Diffs existing mappings against the requested list. A device in both is kept and
			// removed from newResList. A device not requested is dropped. Whatever remains in
			// newResList is new.
			while (policyResMapItr.hasNext()) {
				policyResourceMapRow = (Row) policyResMapItr.next();
				resId = (Long) policyResourceMapRow.get("RESOURCEID");
				if (newResList.contains(resId)) {
					// resId is a Long, so this is remove(Object), which removes by value rather
					// than by index.
					newResList.remove(resId);
				} else {
					policyResMapItr.remove();
				}
			}
			int k = 0;
			for (int len = newResList.size(); k < len; k++) {
				policyResourceMapRow = new Row("NCMPolicyResourceMap");
				policyResourceMapRow.set("COMPPOLICY_ID", compPolicyId);
				policyResourceMapRow.set("RESOURCEID", newResList.get(k));
				policyResMapDO.addRow(policyResourceMapRow);
			}

			LOGGER.finest(new StringBuilder("Policy Resource Map DO to be updated : ").append(policyResMapDO).toString());
			NCMLookupUtil.getInstance().getPersistence().update(policyResMapDO);

			criteria = new Criteria(
					new Column("NCMPolicyDGMap", "COMPPOLICY_ID"), compPolicyId, QueryConstants.EQUAL);
			DataObject policyDGMapDO = NCMLookupUtil.getInstance().getPersistence().get("NCMPolicyDGMap", criteria);
			LOGGER.finest(new StringBuilder("Existing Policy-DG Mapping : ").append(policyDGMapDO).toString());
			HashMap prevAssociatedDGMap = new HashMap();
			Iterator itr = policyDGMapDO.getRows("NCMPolicyDGMap");
			while (itr.hasNext()) {
				Row policyDGMapRow = (Row) itr.next();
				// Keys are the Long.toString text of the group id, so a requested id matches only
				// in that exact decimal form.
				prevAssociatedDGMap.put(policyDGMapRow.get("DEVICE_GROUP_ID").toString(), policyDGMapRow);
			}
			String dgIds = params.request.getParameter("ASSIGNED_DEVICEGROUP");
			// When ASSIGNED_DEVICEGROUP is absent, every previous group mapping stays in the map
			// and is deleted below.
			if (dgIds != null) {
				String[] dgIdList = RESTApiQueryUtil.getInstance().getAsStringArray(dgIds);
				LOGGER.finest(new StringBuilder("Newly assigned devicegroup list : ").append(dgIdList).toString());
				for (String dgID : dgIdList) {
					if (prevAssociatedDGMap.containsKey(dgID)) {
						prevAssociatedDGMap.remove(dgID);
					} else {
						Row policyDGMapRow = new Row("NCMPolicyDGMap");
						policyDGMapRow.set("COMPPOLICY_ID", compPolicyId);
						// A non-numeric group id throws here and takes the failure path below.
						policyDGMapRow.set("DEVICE_GROUP_ID", Long.valueOf(Long.parseLong(dgID)));
						policyDGMapDO.addRow(policyDGMapRow);
					}
				}
			} else {
				LOGGER.finest(new StringBuilder("No DeviceGroup selected for association of the policyid=")
						.append(compPolicyId).toString());
			}
			// Entries still in the map were not requested again, so their mappings are deleted.
			Iterator itr1 = prevAssociatedDGMap.keySet().iterator();
			while (itr1.hasNext()) {
				policyDGMapDO.deleteRow((Row) prevAssociatedDGMap.get(itr1.next()));
			}
			NCMLookupUtil.getInstance().getPersistence().update(policyDGMapDO);

			String runCompCheckStatus = params.request.getParameter("RUNCOMPCHECK_STATUS");
			// The check runs only for a case-insensitive "true". The association itself is already
			// saved by this point.
			if ((runCompCheckStatus != null) && (runCompCheckStatus.equalsIgnoreCase("true"))) {
				long[] policyResIds = ComplianceUtil.getInstance().getResourcesForPolicy(compPolicyId.longValue(),
						params.userId);
				// With no devices visible to this user, only a log line is written and the plain
				// association message is kept.
				if (policyResIds.length == 0) {
					LOGGER.log(Level.FINEST,
							new StringBuilder().append("Cannot run compliance check for policy : ").append(compPolicyId)
									.append(", no device associated with this policy for this user").toString());
				} else {
					try {
						Long[] resIdArr = NCMClientUtil.getInstance().getAsLongArray(policyResIds);
						DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
						// The status check's result replaces the array before those devices are
						// marked in progress.
						resIdArr = deviceMgmtUtils.performStatusCheck(resIdArr);
						deviceMgmtUtils.setInprogressStatusForOperation(resIdArr, params.csUName, "ComplianceCheck");
						ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(ArrayUtils.toPrimitive(resIdArr),
								params.csUName);
						// Runs the check asynchronously after 50 ms, so the response does not wait
						// for it.
						NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 50L,
								TimeUnit.MILLISECONDS);
						msgKey = "ncm.policyDeviceAssociationRunSuccess";
					} catch (NCMException ncme) {
						String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(ncme);
						msgKey = str;
						isSuccessMsg = false;
						LOGGER.log(Level.FINEST, new StringBuilder().append("Cannot run compliance check for policy : ")
								.append(compPolicyId).append(" reason : ").append(str).toString());
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while associating device & device group to policy", e);
			// policyName stays "" if the failure happened before the policy was looked up. The
			// rollback mark covers both map updates made above.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
			NCMClientUtil.markTransactionForRollback();
		}
		details.put("statusMsg", I18N.getMsg(msgKey, new Object[] { policyName }));
		details.put("isSuccess", Boolean.valueOf(isSuccessMsg));
		return details;
	}

	public void getCompliancePopupTable(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		String status = params.request.getParameter("Status");
		String dgId = params.request.getParameter("DG_ID");
		params.resp.sendMapResponse(params,
				RESTApiQueryUtil.getInstance().compliancePopupTable(params.userId, dgId, status));
	}

	public void getCentralComplianceList(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		String status = params.request.getParameter("Status");
		String dgId = params.request.getParameter("DG_ID");
		// Throws ClassCastException unless the request came in as a grid request.
		JQGridRequestParams jqParams = (JQGridRequestParams) params;
		params.resp.sendMapResponse(params, RESTApiQueryUtil.getInstance().centralComplianceList(
				Long.valueOf(params.userId), dgId, status, jqParams));
	}

	public void getPCIReviewDetails(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		params.resp.sendMapResponse(params, pciReviewDetails(params));
	}

    /**
     * Builds one page of grid rows for the review list. Each row's "cell" list is positional, so
     * the order of the adds below is the column order.
     */
    public Map pciReviewDetails(final ApiRequestParams params) throws Exception
    {
		ArrayList backeduplist=new ArrayList();	
		String rStatus=params.request.getParameter("Status");
	
		Map<String,Object> backedupmap= new HashMap<String, Object>();

		JQGridRequestParams  jqParams=(JQGridRequestParams)params;

		// The page number is stored before the query, so it is in the result even when the query
		// fails.
		backedupmap.put("page",jqParams.ctx.pageNumber);

		HashMap map=NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.userId);
		// Rows are limited to the resources this user can access. The keys of the returned map are
		// the resource IDs.
		Criteria cri=new Criteria(new Column("NCMResource","RESOURCEID"),map.keySet().toArray(),QueryConstants.IN);

		SelectQuery sq=RESTApiQueryUtil.getInstance().getBackupDetailsQuery();

		
		sq.addSelectColumn(new Column("NCMPCIReviewStateHolder","REVIEW_STATE"));

		sq.addJoin(new Join("NCMDevices","NCMPCIReviewStateHolder",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));

		Criteria cri2=null;
		// The Status parameter is optional. Without it, devices in every review state are
		// returned.
		if(rStatus!=null){
			cri2=new Criteria(new Column("NCMPCIReviewStateHolder","REVIEW_STATE"),rStatus,QueryConstants.EQUAL);
		}

		// Only rows whose operation type is one of these two values are kept.
		String[] tdata={"Backup","None"};
		Criteria cri3=new Criteria(new Column("NCMClientOperationStatus","OPERATIONTYPE"),tdata,QueryConstants.IN);
		
		Criteria cri4=cri;
		if(cri2!=null){
			cri4=cri.and(cri2);
		}

		sq.setCriteria(cri4.and(cri3));
		RelationalAPI relapi=RelationalAPI.getInstance();

		LOGGER.log(Level.SEVERE,"Select Query is:"+sq);
		Connection conn=null;
		DataSet ds=null;
		try{

			conn=relapi.getConnection();
			// This gets the query and the result map before the query runs, so it must stay ahead
			// of executeQuery.
			RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, "NCMDevices", jqParams, backedupmap, new Column("NCMPCIReviewStateHolder","REVIEW_STATE"),true);
			ds=relapi.executeQuery(sq,conn);


			while(ds.next()){
				ArrayList tbackeduplist=new ArrayList();
				HashMap tbackedupmap= new HashMap();

				tbackeduplist.add(ds.getValue("RESOURCEID"));
				tbackedupmap.put("id",ds.getValue("RESOURCEID"));

				//Credential Column
				Boolean cred=Boolean.valueOf(String.valueOf(ds.getValue("VALIDITY")));
				// A null VALIDITY becomes the string "null" and so counts as false. Only a value
				// equal to "true", ignoring case, marks the credential as valid.
				if(cred){
					// Each branch adds exactly two cells, a flag and a protocol label, so that
					// every later cell keeps its position in the row.
					tbackeduplist.add(true);
					Object prot=ds.getValue("ProtocolDisplayName");
					if(prot!=null){
						tbackeduplist.add(prot);
					}else{
						tbackeduplist.add(I18N.getMsg("jsp.commonstr.NA",new Object[0]));
					}
				}else{
					tbackeduplist.add(Boolean.valueOf(false));
					tbackeduplist.add(I18N.getMsg("jsp.commonstr.NA",new Object[0]));
				}

				//Display Name Column
				tbackeduplist.add(ds.getValue("RESOURCENAME"));

				tbackeduplist.add(I18N.getMsg((String)ds.getValue("REVIEW_STATE"),new Object[0]));
				tbackeduplist.add(ds.getValue("NCMPERSONALITY_DISPLAYNAME"));
				tbackeduplist.add(ds.getValue("MODEL"));

				tbackeduplist.add(ds.getValue("TIMESTAMP"));
				Object status=ds.getValue("DISPLAYNAME");

				if(status!=null){
					tbackeduplist.add(status);
				}else{
					// String.valueOf never returns null, so a missing STATUS shows up as the text
					// "null". Only NOTREADY picks the no-credential message.
					String resStatus=String.valueOf(ds.getValue("STATUS"));
					if(resStatus!=null && !"null".equals(resStatus) && "NOTREADY".equals(resStatus)){
						tbackeduplist.add(I18N.getMsg("ncm.InventoryImageTr.No_Credential",new Object[0])); 
					}else{
						tbackeduplist.add(I18N.getMsg("ncm.InventoryImageTr.No_Backup_Performed",new Object[0])); 
					}
				}

				// Only the third path segment is kept. For example, "a/b/c.png" splits into three
				// parts and gives "/apiclient/fluidicv2/img/ncm/c.png". A null icon or one with
				// fewer than three segments throws here, and the catch then leaves "rows" unset.
				String imgIcon=(String)ds.getValue("IMAGEICON");
				String[] img=imgIcon.split("/");

				tbackeduplist.add("/apiclient/fluidicv2/img/ncm/"+img[2]);
				tbackeduplist.add(ds.getValue("OPERATIONSTATUS"));
				tbackeduplist.add(ds.getValue("STATUS"));
				tbackeduplist.add(ds.getValue("ADDRESS"));

				tbackedupmap.put("cell",tbackeduplist);
				backeduplist.add(tbackedupmap);
			}

			backedupmap.put("rows",backeduplist);

		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception is:",e);
		}finally{
			// The data set and connection are closed on every path, including after a caught
			// exception.
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		return backedupmap;  
	}

	public void importRuleXML(ApiRequestParams params,HttpServletRequest req, HttpServletResponse res) throws Exception
	{		
		params.resp.sendMapResponse(params, importRuleXML(params));

	}

	/** The authorization message for a caller whose role list lacks FullAccessAdmin, else null. */
	private Map checkFullAccessAdmin(ApiRequestParams params) throws Exception {
		List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
		if (role == null || role.contains("FullAccessAdmin")) {
			return null;
		}
		HashMap denied = new HashMap();
		denied.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction", new Object[0]));
		denied.put("isSuccess", false);
		return denied;
	}

	/**
	 * Failures are not thrown. They turn isSuccess false and change the status message through
	 * removeSuccessWithFailure.
	 */
	public Map importRuleXML(ApiRequestParams params) throws Exception {
		Map denied = checkFullAccessAdmin(params);
		if (denied != null) {
			return denied;
		}
		
		XMLUtil xmlUtil= XMLUtil.getInstance();
		boolean isSuccess=true;
		String statusMsg=I18N.getMsg("jsp.commonstr.compRuleSuccess",new Object[0]);	
		HashMap details = new HashMap();
		
		try{
		
			InputStream is = RESTApiQueryUtil.getInstance().getFileInputStream(params);
			Document doc =xmlUtil.getDocforParsingXMLfromIs(is);
			NodeList nList = doc.getElementsByTagName("RULE");  
			// The response carries this key spelled exactly as written here.
			details.put("Reuslt",addRulefromXML(nList,params.csUName));			
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while importing Rule Via XML",e);	
			statusMsg = NCMClientUtil.removeSuccessWithFailure(statusMsg);
			isSuccess=false;
		}
	
		details.put("statusMsg", statusMsg);
		details.put("isSuccess", isSuccess);
		
		return details;		
		
	}


	/**
	 * isSuccess is overwritten on each pass, so it reflects only the last rule added. An empty
	 * list gives a map with no isSuccess entry.
	 */
	public  Map addRulefromXML( NodeList nList, String userName) throws Exception {
		
		HashMap details = new HashMap();
		ArrayList ruleList = (ArrayList) importRule( nList, userName);
		for(int i=0;i< ruleList.size(); i++){
			HashMap rule =(HashMap) addRule( (HashMap)ruleList.get(i) );
			details.put("isSuccess",rule.get("isSuccess"));
		}//for
		return details;
		
	}//method

	
	/**
	 * Any exception stops parsing and returns the rules collected up to that point. It never
	 * returns null.
	 */
	public List importRule( NodeList nList,String userName) {
		
		XMLUtil xmlUtil=XMLUtil.getInstance();

		ArrayList ruleList= new ArrayList();
		try{
				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);
		
				LOGGER.log(Level.FINEST,"Current Element :" + nNode.getNodeName());

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					HashMap details = new HashMap();
					Element eElement = (Element) nNode;

					details.put("UserName",userName);
					boolean isBlockConfig=false;
					details.put("COMPRULE_NAME",xmlUtil.getTextFromNode(eElement,"RULE_NAME"));
					details.put("COMPRULE_DESCR",xmlUtil.getTextFromNode(eElement,"RULE_DESCRIPTION"));
					details.put("REMEDIATION_DESCR",xmlUtil.getTextFromNode(eElement,"REMEDIATION_DESCRIPTION"));
					details.put("VIOLATION_SEVERITY",xmlUtil.getTextFromNode(eElement,"VIOLATION_SEVERITY"));

		String tempName = xmlUtil.getTextFromNode(eElement,"REMEDIATION_TEMPLATE_NAME");
		long tempId  = 0;		
		// The name "None" maps to template ID 0. A missing REMEDIATION_TEMPLATE_NAME that comes
		// back null throws here and ends parsing early.
		if(!tempName.equals("None"))
			tempId = RESTApiQueryUtil.getInstance().getTemplateID(tempName);
		details.put("REMEDIATION_TEMPLATE", String.valueOf(tempId));

				NodeList criList = eElement.getElementsByTagName("CRITERIA");
	  			LOGGER.log(Level.SEVERE,"criList :" + criList.getLength() );
				for (int critemp = 0; critemp < nList.getLength(); critemp++) {
					Node criNode = nList.item(temp);
					if (criNode.getNodeType() == Node.ELEMENT_NODE) {
						HashMap criMap =new HashMap();
						Element criElement = (Element) criNode;

						String criteriaType=xmlUtil.getTextFromNode(criElement,"TYPE");
						// All criteria fields are written into the rule's own map, so a later
						// CRITERIA overwrites an earlier one.
						details.put("CRITERIA_TYPE",criteriaType);
						isBlockConfig=criteriaType.equals("AdvancedBlockCriteria");

						if(isBlockConfig){
							LOGGER.log(Level.SEVERE,"START_BLOCK_CONFIG :" +  xmlUtil.getTextFromNode(criElement,"START_BLOCK_CONFIG"));
							details.put("START_BLOCK_CONFIG",xmlUtil.getTextFromNode(criElement,"START_BLOCK_CONFIG"));
							details.put("END_BLOCK_CONFIG",xmlUtil.getTextFromNode(criElement,"END_BLOCK_CONFIG"));
							details.put("BLOCK_CONDITION",xmlUtil.getTextFromNode(criElement,"BLOCK_CONDITION"));
							details.put("BLOCK_CONDITION_VALUE",xmlUtil.getTextFromNode(criElement,"BLOCK_CONDITION_VALUE"));
						}//if

						if(criteriaType.equals("Simple")) {
							details.put("SIMPLE_CONDITION",String.valueOf(RESTApiQueryUtil.getInstance().compRuleConditiontoCode( xmlUtil.getTextFromNode(criElement,"SIMPLE_CONDITION") ) ));
							details.put("SIMPLE_PATTERN",xmlUtil.getTextFromNode(criElement,"SIMPLE_PATTERN"));
							details.put("SIMPLE_ALLOWED_COUNT",xmlUtil.getTextFromNode(criElement,"SIMPLE_ALLOWED_COUNT"));
						}//if

						// Both Advanced types store their conditions as a JSON array string, while
						// block criteria also carry the block fields set above.
						if(criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria")) {
							details.put("CRITERIA_LIST",advCriteriaMap(criElement, "CRITERIA_LIST"));
						}//if
					}//if
				}//for
				LOGGER.log(Level.SEVERE,"Rule in temp is:"+temp);
				ruleList.add(details);

			}//if
		}//for


		}//try
		catch(Exception e){
				LOGGER.log(Level.SEVERE,"Exception is:",e);
		}
		return ruleList;
		
	}

	/**
	 * Searches every CRITERIA_LIST descendant, not only direct children. With none found, the
	 * result is "[]".
	 */
	public String advCriteriaMap(Element eElement ,String name){
		
		XMLUtil xmlUtil=XMLUtil.getInstance();
		ArrayList list=new ArrayList();

		NodeList criteriaNodeList = eElement.getElementsByTagName("CRITERIA_LIST");
		for (int temp = 0; temp < criteriaNodeList.getLength(); temp++) {
			Node cNode = criteriaNodeList.item(temp);
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {
				Element cElement = (Element) cNode;
				HashMap details= new HashMap();
				LOGGER.log(Level.FINEST,"operator :" + xmlUtil.getTextFromNode(cElement,"OPERATOR"));
				details.put("operator",xmlUtil.getTextFromNode(cElement,"OPERATOR"));
				details.put("allowedCount",xmlUtil.getTextFromNode(cElement,"ALLOWED_COUNT"));
				// Conditions are stored as the code from compRuleConditiontoCode, not as the text
				// given in the XML.
				details.put("condition",RESTApiQueryUtil.getInstance().compRuleConditiontoCode(xmlUtil.getTextFromNode(cElement,"CONDITION")));
				details.put("pattern",xmlUtil.getTextFromNode(cElement,"PATTERN"));
				list.add(details);

			}//if
		}//for
		JSONArray jsonObj= new JSONArray(list);
		return jsonObj.toString();
		
	}

	public void importRGXML(ApiRequestParams params,HttpServletRequest req, HttpServletResponse res) throws Exception
	{		
		params.resp.sendMapResponse(params, importRGXML(params));
	}

	public Map importRGXML(ApiRequestParams params) throws Exception {		
		Map denied = checkFullAccessAdmin(params);
		if (denied != null) {
			return denied;
		}
		
		XMLUtil xmlUtil=XMLUtil.getInstance();
		boolean isSuccess=true;
		String statusMsg=I18N.getMsg("jsp.commonstr.compRGSuccess",new Object[0]);	
		HashMap details = new HashMap();
		
		try{	
			InputStream is = RESTApiQueryUtil.getInstance().getFileInputStream(params);
			Document doc =xmlUtil.getDocforParsingXMLfromIs(is);
			NodeList nList = doc.getElementsByTagName("RULEGROUP");  
			details.put("Reuslt",addRGfromXML(nList,params.csUName));
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while importing RuleGroup Via XML",e);	
			statusMsg = NCMClientUtil.removeSuccessWithFailure(statusMsg);
			isSuccess=false;
		}
	
		details.put("statusMsg", statusMsg);
		details.put("isSuccess", isSuccess);
		return details;		
		
	}


	public  Map addRGfromXML( NodeList nList, String userName) throws Exception {

		HashMap details = new HashMap();
		ArrayList rgList = (ArrayList) importRG( nList, userName);
		for(int i=0;i< rgList.size(); i++){
			HashMap ruleGroup =(HashMap) addRuleGroup( (HashMap)rgList.get(i),false);
			details.put("isSuccess",ruleGroup.get("isSuccess"));
		}//for	
		return details;
	}//method
	


	/**
	 * Like importRule, an exception ends parsing and returns the groups collected so far.
	 */
	public List importRG( NodeList nList,String userName) {		
		XMLUtil xmlUtil=XMLUtil.getInstance();

		ArrayList rgList= new ArrayList();
		try{
			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);
				LOGGER.log(Level.FINEST,"Current Element :" + nNode.getNodeName());

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					HashMap details = new HashMap();
					Element eElement = (Element) nNode;
					
					details.put("UserName",userName);					
					details.put("RULEGROUP_NAME",xmlUtil.getTextFromNode(eElement,"RULEGROUP_NAME"));
					details.put("RULEGROUP_DESCR",xmlUtil.getTextFromNode(eElement,"RULEGROUP_DESCRIPTION"));

					NodeList ruleNodeList = eElement.getElementsByTagName("RULE");  
					// The group's rules are added before their IDs are looked up by name on the
					// next line. Reversing these two steps would look up rules that do not exist
					// yet.
					addRulefromXML(ruleNodeList,userName);

					List idList= getIdsFromNodeList( ruleNodeList,"RULE_NAME",false);
					details.put("COMPRULE_ID", idList);

					LOGGER.log(Level.SEVERE,"RuleGroup in temp is:"+temp);
					rgList.add(details);
				}
			}
			
		}
		catch(Exception e){
				LOGGER.log(Level.SEVERE,"Exception is:",e);
		}
		return  rgList;
		
	}

	


	/**
	 * IDs come back in document order. isRg selects rule group lookup over rule lookup.
	 */
	public List getIdsFromNodeList(NodeList nList, String nodeName,boolean isRg) throws Exception{

		XMLUtil xmlUtil=XMLUtil.getInstance();
		ArrayList idList= new ArrayList();

		for (int i = 0; i < nList.getLength(); i++) {
			Node nNode = nList.item(i);
			LOGGER.log(Level.FINEST,"Current Element :" + nNode.getNodeName());
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;

				if(isRg){
					idList.add(RESTApiQueryUtil.getInstance().getRGID(xmlUtil.getTextFromNode(eElement,nodeName)));
				}
				else{
					idList.add(RESTApiQueryUtil.getInstance().getRuleID(xmlUtil.getTextFromNode(eElement,nodeName)));
				}
			}//if
		}//for
			return idList;
	}

	public void importPolicyXML(ApiRequestParams params,HttpServletRequest req, HttpServletResponse res) throws Exception
	{		
		params.resp.sendMapResponse(params, importPolicyXML(params));

	}//method

	public Map importPolicyXML(ApiRequestParams params) throws Exception {		
		Map denied = checkFullAccessAdmin(params);
		if (denied != null) {
			return denied;
		}
		
		XMLUtil xmlUtil=XMLUtil.getInstance();
		boolean isSuccess=true;
		String statusMsg=I18N.getMsg("jsp.commonstr.compPolicySuccess",new Object[0]);	
		HashMap details = new HashMap();
		
		try{
			InputStream is = RESTApiQueryUtil.getInstance().getFileInputStream(params);
			Document doc =xmlUtil.getDocforParsingXMLfromIs(is);
			NodeList nList = doc.getElementsByTagName("POLICY");  
			details.put("Reuslt",addPolicyfromXML(nList,params.csUName));			
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while importing Policy Via XML",e);	
			statusMsg = NCMClientUtil.removeSuccessWithFailure(statusMsg);
			isSuccess=false;
		}	
	
		details.put("statusMsg", statusMsg);
		details.put("isSuccess", isSuccess);
		
		return details;		
		
	}


	/**
	 * As with rules, only the last policy's isSuccess remains in the result.
	 */
	public  Map addPolicyfromXML( NodeList nList, String userName) throws Exception {

		HashMap details = new HashMap();
		ArrayList policyList = (ArrayList) importPolicy( nList, userName);
		for(int i=0;i< policyList.size(); i++){
			HashMap policy =(HashMap) addCompPolicy( (HashMap)policyList.get(i) );
			details.put("isSuccess",policy.get("isSuccess"));
		}//for
	
		return details;
	}//method

	
	public List importPolicy( NodeList nList,String userName) {
		
		XMLUtil xmlUtil=XMLUtil.getInstance();

		ArrayList rgList= new ArrayList();
		try{
			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);
				LOGGER.log(Level.FINEST,"Current Element :" + nNode.getNodeName());

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					HashMap details = new HashMap();
					Element eElement = (Element) nNode;

					details.put("UserName",userName);
					details.put("COMPPOLICY_NAME",xmlUtil.getTextFromNode(eElement,"POLICY_NAME"));
					details.put("COMPPOLICY_DESCR",xmlUtil.getTextFromNode(eElement,"POLICY_DESCRIPTION"));
					details.put("CONFIG_TYPE",xmlUtil.getTextFromNode(eElement,"POLICY_CONFIG_TYPE"));
					details.put("COMP_CRITERIA",xmlUtil.getTextFromNode(eElement,"POLICY_CRITERIA"));

					NodeList ruleNodeList = eElement.getElementsByTagName("RULEGROUP");  
					// Nested rule groups are created first, so the ID lookup below can find them
					// by RULEGROUP_NAME.
					addRGfromXML(ruleNodeList,userName);

					List idList= getIdsFromNodeList( ruleNodeList,"RULEGROUP_NAME",true);
					details.put("COMPRULEGROUP_ID", idList);

					rgList.add(details);
				}//if
			}//for

		}//try
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception is:",e);
		}

		return rgList;
	}

	/**
	 * COMPRULE_ID is converted to a Long array. The built document is normalized and sent as the
	 * download "Rules.xml".
	 */
	public void ruleXML(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception{
		 
		Long[] compRuleId = RESTApiQueryUtil.getInstance().getAsLongArray(params.request.getParameter("COMPRULE_ID"));
		XMLUtil xmlUtil= XMLUtil.getInstance();
		Document doc= xmlUtil.getDocumentforXML();	
		doc.appendChild(ruleXML(doc,compRuleId));
		String xmlString =xmlUtil.normalizeXML(doc);
		xmlUtil.exportXMLFile(params.response, "Rules.xml", xmlString);
	
	}

	public Element ruleXML(Document doc, Long[] compRuleId) throws Exception {
		LOGGER.finest("Rule XML in ComplianceRestAPIModule");
		XMLUtil xmlUtil = XMLUtil.getInstance();
		DataObject customTemplateDO = null;
		Element rules = xmlUtil.createElement(doc, "RULES");
		for (int i = 0; i < compRuleId.length; i++) { // Looping through the list of compRuleIds
			long remediation_templateID = 0;
			String advOccurence = "0";
			String criteriaType = "Simple";
			boolean isBlockConfig = false;
			DataObject ruleDataDO = null;
			customTemplateDO = CustomTemplateUtil.getInstance().getAllCustomTemplates();

			if(compRuleId != null && !compRuleId.equals("new")) {
				ruleDataDO = ComplianceUtil.getInstance().getCompRuleData(compRuleId[i]); // Getting the DO with data of the rule
				LOGGER.finest("Compliance Rule Data DO : "+ruleDataDO);
			}
			// Ids with no rule data are skipped, so RULES can hold fewer RULE elements than ids
			// passed in.
			if(ruleDataDO != null) { // Execute only when there is data for following ruleid.	
				Element rule = xmlUtil.createElement(doc, "RULE");
				Row compRow = ruleDataDO.getFirstRow("NCMComplianceRule");
				rule.appendChild(xmlUtil.createNodewithText(doc, "RULE_NAME", (String)compRow.get("COMPRULE_NAME")));
				rule.appendChild(xmlUtil.createNodewithText(doc, "RULE_DESCRIPTION", (String)compRow.get("DESCRIPTION")));
				rule.appendChild(xmlUtil.createNodewithText(doc, "REMEDIATION_DESCRIPTION", (String)compRow.get("REMEDIATION_DESCR")));
				rule.appendChild(xmlUtil.createNodewithText(doc, "VIOLATION_SEVERITY", (String)compRow.get("VIOLATION_SEVERITY")));
				
				// A null REMEDIATION_TEMPLATE_ID fails on unboxing and becomes 0. That matches the
				// "0" key holding the localized "none" label.
				try{
					remediation_templateID = (Long)compRow.get("REMEDIATION_TEMPLATE_ID");
				}catch(NullPointerException npe){
					remediation_templateID = 0;
					LOGGER.log(Level.SEVERE, "TEMPLATE EXCEPTION CHECK", npe);
				}	

				String tempName = "None";
				LinkedHashMap customTemplateMap = new LinkedHashMap();
				Row ctRow = null;
				if(customTemplateDO != null && customTemplateDO.containsTable("NCMTemplate")) {
					customTemplateMap.put("0", I18N.getMsg("webclient.compliance.configlet.none", new Object[0]));
					ArrayList templateIDs = CustomTemplateUtil.getInstance().getAllCustomTemplateIds();
					String templID = null;
					Iterator itr = templateIDs.iterator();
					while (itr.hasNext()) {
						templID = (String)itr.next();
						Criteria cri = new Criteria(new Column("NCMTemplate", "TEMPLATE_ID"), templID, QueryConstants.EQUAL);
						ctRow = customTemplateDO.getRow("NCMTemplate", cri);
						// Keys are the text form of TEMPLATE_ID, so the lookup below with
						// Long.toString matches. For example, id 12 maps to key "12".
						customTemplateMap.put(ctRow.get("TEMPLATE_ID").toString(), ctRow.get("TEMPLATE_NAME"));
					}
				}

				try{
					remediation_templateID = (Long)compRow.get("REMEDIATION_TEMPLATE_ID");
				}catch(NullPointerException npe){
					remediation_templateID = 0;
				}
				if(remediation_templateID >= 0) {
					rule.appendChild(xmlUtil.createNodewithText(doc, "REMEDIATION_TEMPLATE_NAME", (String)customTemplateMap.get(Long.toString(remediation_templateID))));
				}
				criteriaType = (String)compRow.get("CRITERIA_TYPE");
				Map<String,String> tempMap = new HashMap<>();
				Element criteria = xmlUtil.createElement(doc, "CRITERIA");

				// Block rules get the block elements here and also the criteria list from the
				// advanced branch below.
				isBlockConfig = criteriaType.equals("AdvancedBlockCriteria"); // If rule type is Advancedblock

				if (isBlockConfig) {
					criteria.appendChild(xmlUtil.createNodewithText(doc, "START_BLOCK_CONFIG", (String)compRow.get("BLOCK_START")));
					criteria.appendChild(xmlUtil.createNodewithText(doc, "END_BLOCK_CONFIG", (String)compRow.get("BLOCK_END")));
					criteria.appendChild(xmlUtil.createNodewithText(doc, "BLOCK_CONDITION", (String)compRow.get("BLOCK_CONDITION")));
					criteria.appendChild(xmlUtil.createNodewithText(doc, "BLOCK_CONDITION_VALUE", (String)compRow.get("BLOCK_COND_VALUE")));
				}

				if(criteriaType.equals("Simple")) {	//If Ruletype is Simple
					// Simple rules export only the first criteria row.
					Row compCriteriaRow = ruleDataDO.getFirstRow("NCMCompRuleCriteria");
					String conditionDisp = null;
					int condition = (Integer)compCriteriaRow.get("CONDITION");
					
					criteria.appendChild(xmlUtil.createNodewithText(doc, "SIMPLE_CONDITION", RESTApiQueryUtil.getInstance().compRuleCodetoCondition(condition)));
					criteria.appendChild(xmlUtil.createNodewithText(doc, "SIMPLE_PATTERN", (String)compCriteriaRow.get("PATTERN")));
					criteria.appendChild(xmlUtil.createNodewithText(doc, "SIMPLE_ALLOWED_COUNT", (String)compCriteriaRow.get("ALLOWED_COUNT")));
				}
				if(criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria") ) {//If Ruletype is advanced/Advblock
					Iterator itr = ruleDataDO.getRows("NCMCompRuleCriteria");
					Row criteriaRow = null;
					String op = null;
					int condition = 80;
					String conditionDisp = null;
					String pattern = null;
					List list = new ArrayList();
					while (itr.hasNext()) {
						Element criterialist = xmlUtil.createElement(doc, "CRITERIA_LIST");

						criteriaRow = (Row)itr.next();
						Map<String, Object> map = new HashMap<>();
						
						op = (String)criteriaRow.get("OPERATOR");
						advOccurence = (String)criteriaRow.get("ALLOWED_COUNT");

						// "NA" is exported as "or", so every CRITERIA_LIST carries a concrete
						// operator.
						if (op.equals("NA")) {
							op = "or";
						}
						criterialist.appendChild(xmlUtil.createNodewithText(doc, "OPERATOR", op));
						criterialist.appendChild(xmlUtil.createNodewithText(doc, "ALLOWED_COUNT", advOccurence));

						condition = (Integer)criteriaRow.get("CONDITION");
						LOGGER.log(Level.SEVERE, "condition:" + condition);
						criterialist.appendChild(xmlUtil.createNodewithText(doc, "CONDITION", RESTApiQueryUtil.getInstance().compRuleCodetoCondition(condition)));
						
						pattern = (String)criteriaRow.get("PATTERN");
						criterialist.appendChild(xmlUtil.createNodewithText(doc, "PATTERN", pattern));
						xmlUtil.appendChildtoParent(criteria, criterialist);
					}
				}
				// TYPE is appended after the block and criteria children.
				criteria.appendChild(xmlUtil.createNodewithText(doc, "TYPE", criteriaType)); // Appending RulType
				xmlUtil.appendChildtoParent(rule, criteria);
				xmlUtil.appendChildtoParent(rules, rule);
			}
		}
		return rules;
	}

	public void ruleGroupXML(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception{
		Long[] compRuleGrpId = RESTApiQueryUtil.getInstance().getAsLongArray(params.request.getParameter("COMPRULEGROUP_ID"));
		XMLUtil xmlUtil = XMLUtil.getInstance();
		Document doc = xmlUtil.getDocumentforXML();
		doc.appendChild(ruleGroupXML(doc, compRuleGrpId));
		String xmlString = xmlUtil.normalizeXML(doc);
		xmlUtil.exportXMLFile(params.response, "RuleGroups.xml", xmlString);
		
	}
	
		public Element ruleGroupXML(Document doc, Long[] compRuleGrpId) throws Exception {
			XMLUtil xmlUtil = XMLUtil.getInstance();	
			LOGGER.finest("RuleGroup XML in ComplianceRestAPIModule");
			Element ruleGroups = xmlUtil.createElement(doc, "RULEGROUPS");
			for (int i = 0; i < compRuleGrpId.length; i++) {
				// Each group has its own try. A failing group is logged and left out, and the
				// remaining groups are still exported.
				try {
					
				Element ruleGroup = xmlUtil.createElement(doc, "RULEGROUP");
				// A null id still produces an empty RULEGROUP element, appended below.
				if(compRuleGrpId[i] != null) {
					DataObject compRuleGrpDO =  getRuleGroupData(compRuleGrpId[i]);
					LOGGER.finest("Compliance Rule Group Data DO : "+compRuleGrpDO);
					Row ruleGrp = compRuleGrpDO.getFirstRow("NCMCompRuleGroup");
					ruleGroup.appendChild(xmlUtil.createNodewithText(doc, "RULEGROUP_NAME", (String)ruleGrp.get("COMPRULEGROUP_NAME")));
					ruleGroup.appendChild(xmlUtil.createNodewithText(doc, "RULEGROUP_DESCRIPTION", (String)ruleGrp.get("DESCRIPTION")));
					
					Iterator itr = compRuleGrpDO.getRows("NCMRuleGroupToRuleMap");
					Row ruleGrpToRule = null;
					List rules = new ArrayList();
					while(itr.hasNext()) {
						ruleGrpToRule = (Row)itr.next();
						rules.add(ruleGrpToRule.get("COMPRULE_ID"));
					}
				    // The rule ids are passed as their List.toString() text, for example "[3, 7]",
				    // through the same conversion used for request parameters.
				    Long[] ruleIds = RESTApiQueryUtil.getInstance().getAsLongArray(rules.toString());
					
					xmlUtil.appendChildtoParent(ruleGroup, ruleXML(doc, ruleIds));
				}
				 xmlUtil.appendChildtoParent(ruleGroups, ruleGroup);
				}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception is:", e);
				}
			}
			return ruleGroups;
		}

		public void policyXML(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
			Long[] compPolicyId = RESTApiQueryUtil.getInstance().getAsLongArray(params.request.getParameter("COMPPOLICY_ID"));
			XMLUtil xmlUtil = XMLUtil.getInstance();
			Document doc = xmlUtil.getDocumentforXML();
			doc.appendChild(policyXML(doc, compPolicyId));
			String xmlString = xmlUtil.normalizeXML(doc);
			xmlUtil.exportXMLFile(params.response, "Policies.xml", xmlString);
			
		}
		
		public Element policyXML(Document doc, Long[] compPolicyId) throws Exception {
			XMLUtil xmlUtil = XMLUtil.getInstance();
			Element policys = xmlUtil.createElement(doc, "POLICIES");
			// Unlike rule groups, a null policy id adds no element. An exception in one policy
			// aborts the whole export.
			for (int i = 0; i < compPolicyId.length; i++) {
			Map<String, Object> map = new HashMap<>();
				LOGGER.finest("Policy XML in ComplianceRestAPIModule");
				if(compPolicyId[i] != null) {
					DataObject compPolicyDO =  getPolicyData(compPolicyId[i]);
					LOGGER.finest("Compliance Policy Data DO : "+compPolicyDO);
				
					Iterator itr = compPolicyDO.getRows("NCMPolicyToRuleGrpMap");
					Row policytoRuleGrp = null;
					List rulesGroups = new ArrayList();
					while(itr.hasNext()) {
						policytoRuleGrp = (Row)itr.next();
						rulesGroups.add(policytoRuleGrp.get("COMPRULEGROUP_ID"));
					}
				    // The rule group ids go through the same List.toString() conversion as the
				    // rule ids in ruleGroupXML.
				    Long[] ruleGrpIds = RESTApiQueryUtil.getInstance().getAsLongArray(rulesGroups.toString());
					Element policy = xmlUtil.createElement(doc, "POLICY");
					Row policyRow = compPolicyDO.getFirstRow("NCMCompliancePolicy");
					policy.appendChild(xmlUtil.createNodewithText(doc, "POLICY_NAME", (String)policyRow.get("COMPPOLICY_NAME")));
					policy.appendChild(xmlUtil.createNodewithText(doc, "POLICY_DESCRIPTION", (String)policyRow.get("DESCRIPTION")));
					policy.appendChild(xmlUtil.createNodewithText(doc, "POLICY_CONFIG_TYPE", (String)policyRow.get("CONFIG_TYPE")));
					policy.appendChild(xmlUtil.createNodewithText(doc, "POLICY_CRITERIA", (String)policyRow.get("COMPLIANCE_CRITERIA")));
					
					xmlUtil.appendChildtoParent(policy, ruleGroupXML(doc, ruleGrpIds));
					xmlUtil.appendChildtoParent(policys, policy);
				}
			}
			return policys;
		}

	public void exeRulesInPolicy(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception{
		params.resp.sendMapResponse(params, rulesInPolicy(params));
	}
	  
	/**
	 * Returns {"rows": [{"id": ruleId, "cell": [...]}]} for each rule of the policy given by
	 * COMPPOLICY_ID.
	 */
	public HashMap rulesInPolicy(ApiRequestParams params) {
        HashMap map = new HashMap();
        String policyIdStr=params.request.getParameter("COMPPOLICY_ID");
        ArrayList list= new ArrayList();
        boolean addCompliant = true;
        boolean addViolation = true;
        boolean addNA = true;
		
		// An unknown complianceType leaves all three flags set, so every count is reported.
		if(params.request.getParameter("complianceType")!=null){
			String option = params.request.getParameter("complianceType");
			Criteria statusCri = null;
			if(option.equals("VIOLATED_RULES_ONLY")){
				addCompliant = false;
			  	addNA = false;
			} else if(option.equals("COMPLIANT_RULES_ONLY")){ 
			 	addViolation = false;
			 	addNA = false;
			} else if(option.equals("DATA_NOT_AVAIL")){
			 	addViolation = false;
			 	addCompliant = false;
			}
		}
		
		
		// Resources of the policy, used for the counts.
				long[] resIds = null;
				String resIdCriteria = "";
				int totalCount = 0;
				// Numeric policy id used in the queries below
				Long policyIdNum = null;
                // A missing or non-numeric COMPPOLICY_ID is swallowed here. policyIdNum stays
                // null, resIdCriteria stays empty and totalCount stays 0.
                try{
                    policyIdNum = new Long(policyIdStr);
                    resIds = ComplianceUtil.getInstance().getResourcesForPolicy(policyIdNum, params.csUId);
                    resIdCriteria = NCMAPIUtil.getInstance().getCommaSeparatedString(resIds);
                    totalCount = resIds.length;
                }catch(Exception e){}
		
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		Map ruleCompMap = new HashMap();
		Map ruleViolationMap = new HashMap();
		DataSet ds1 = null;		

		try{
			String queryRuleDist = "select COMPRULE_ID, STATUS, count(distinct RESOURCENAME) from "+
				  "NCMDevices inner join NCMResourcePolicyMap on NCMDevices.RESOURCEID = NCMResourcePolicyMap.RESOURCEID "+
				  "inner join NCMResourceRGroupMap on NCMResourcePolicyMap.RESOURCE_POLICY_ID=NCMResourceRGroupMap.RESOURCE_POLICY_ID "+
				  "inner join NCMResourceRuleMap on NCMResourceRGroupMap.RESOURCE_RULEGROUP_ID=NCMResourceRuleMap.RESOURCE_RULEGROUP_ID "+
				  "where NCMDevices.RESOURCEID in ( "+resIdCriteria+" ) "+
				  "and NCMResourcePolicyMap.COMPPOLICY_ID="+policyIdNum+" "+
				  "group by STATUS,COMPRULE_ID order by COMPRULE_ID";

		conn = relapi.getConnection();
		ds =relapi.executeQuery(queryRuleDist,conn);
		      while (ds.next()) {
                List innerRuleList = new ArrayList();
                Map innerRuleMap = new HashMap();
                // Values are read by position in the SELECT: 1 is COMPRULE_ID, 2 is STATUS, 3 is
                // the distinct device count.
                Long ruleId =(Long)ds.getValue(1);
                Boolean status = (Boolean)ds.getValue(2);
                        // A true status adds the count to the compliant map. False adds it to the
                        // violation map.
                        if (status) {
                              ruleCompMap.put(ruleId,ds.getValue(3));
                        } else {
                              ruleViolationMap.put(ruleId,ds.getValue(3));
                    }
            }
    } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception is:", e);
    } finally {
            // Only the data set is closed here. The connection is reused by the second query and
            // closed in the last finally block.
            NCMServerUtil.closeDataSet(ds);
    }
		
		
        // The grouping gives one row per rule even when the rule sits in several rule groups of
        // the policy. The left join keeps rules that have no remediation template, with null
        // template columns.
        String query = "select COMPPOLICY_ID,NCMComplianceRule.COMPRULE_ID,NCMComplianceRule.COMPRULE_NAME,NCMTemplate.TEMPLATE_ID,NCMTemplate.TEMPLATE_NAME,NCMComplianceRule.DESCRIPTION,NCMComplianceRule.REMEDIATION_DESCR from NCMComplianceRule"+
                " join NCMRuleGroupToRuleMap on NCMRuleGroupToRuleMap.COMPRULE_ID=NCMComplianceRule.COMPRULE_ID join NCMPolicyToRuleGrpMap on NCMPolicyToRuleGrpMap.COMPRULEGROUP_ID=NCMRuleGroupToRuleMap.COMPRULEGROUP_ID left join NCMTemplate on NCMComplianceRule.REMEDIATION_TEMPLATE_ID=NCMTemplate.TEMPLATE_ID where COMPPOLICY_ID="+policyIdNum+"  group by COMPPOLICY_ID,"
                +"NCMComplianceRule.COMPRULE_ID,COMPRULE_NAME,TEMPLATE_NAME,TEMPLATE_ID,NCMComplianceRule.REMEDIATION_DESCR,NCMComplianceRule.DESCRIPTION";

    try {
    ds =relapi.executeQuery(query,conn);
        while (ds.next()) {

              ArrayList innerRuleList = new ArrayList();
              HashMap innerRuleMap = new HashMap();
              // The cell list is positional: rule id, policy id, rule name, description, violated,
              // compliant, not available, template id, remediation description, template name.
              // Keep this order when adding values.
              Long policyId =(Long)ds.getValue(1);
              Long ruleId =(Long)ds.getValue(2);
              innerRuleMap.put("id", ruleId);
              innerRuleList.add(ruleId);
              innerRuleList.add(policyId);
              innerRuleList.add(ds.getValue(3)); 
              innerRuleList.add(ds.getValue(6));
              
              Object violCountO= ruleViolationMap.get(ruleId);
              Object compCountO= ruleCompMap.get(ruleId);

              int violCount = 0;
              // The count column may arrive as Long or Integer. Any other type, or no row for the
              // rule, counts as 0.
              if (violCountO!=null && violCountO instanceof Long) {
                    violCount = ((Long)violCountO).intValue();
              } else if (violCountO!=null && violCountO instanceof Integer) {
                    violCount = (Integer)violCountO;
              }

             int compCount = 0;
              if (compCountO!=null && compCountO instanceof Long) {
                    compCount = ((Long)compCountO).intValue();
              } else if (compCountO!=null && compCountO instanceof Integer) {
                    compCount = (Integer)compCountO;        
              } 
            	  if(!addCompliant && !addViolation && !addNA){
             		innerRuleList.add(0);
             		innerRuleList.add(0);
             		innerRuleList.add(0);
             	}else{
             		innerRuleList.add(addViolation ? violCount : 0 );
             		innerRuleList.add(addCompliant ? compCount : 0 );
             		// The not-available count is whatever is left of the policy's resources. For
             		// example, 10 resources with 6 compliant and 3 violated gives 1. totalCount
             		// stays 0 when the resource lookup failed.
             		innerRuleList.add(addNA ? totalCount - (compCount + violCount) : 0 ); 
             	} 
               innerRuleList.add(ds.getValue(4));
               innerRuleList.add(ds.getValue(7));
               String tempName = (String)ds.getValue(5);  
                innerRuleList.add(naCheckValue(tempName)); 
              innerRuleMap.put("cell", innerRuleList);
              list.add(innerRuleMap);
        }
        map.put("rows", list);
        // On an exception the method returns the map without a "rows" entry.
        return map;
    }catch (Exception e) {
           LOGGER.log(Level.SEVERE, "Exception is:", e);
    } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
           	// Runs in finally, so the request is counted even when the query fails.
           	UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rule_compliance");
    }
    return map;

  }
		
		
	
	
/**
 * Devices list in a Compliance Rule.
 */
	    public void exeDevAssocwithRules(ApiRequestParams params, HttpServletRequest req,
		          HttpServletResponse res)  throws Exception{
	      	UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rule_compliance_details");
		params.resp.sendMapResponse(params, RESTApiQueryUtil.getInstance().devicesAssociatedwithRules(params));
	  }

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
            LOGGER.log(Level.SEVERE, "Exception is:", ex);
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
        Join join1 = new Join("NCMFVVULNERABILITYDETAILS","VULNERABLEDEVICES",new String[]{"VULID"},new String[]{"VULID"},Join.INNER_JOIN);
        sqQuery.addJoin(join1);
        List list = new ArrayList();
        list.add(cveIdCol);
        list.add(severityIdCol);
        sqQuery.setGroupByClause(new GroupByClause(list));
        sqQuery.addSelectColumn(severityIdCol);
        sqQuery.addSelectColumn(severityIdCol.count());
        HashMap<Long,Integer> tempMap=new HashMap<Long,Integer>();
        Map map =  NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
        Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES","RESOURCEID"), map.keySet().toArray(), QueryConstants.IN);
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

    //Firmware Vulnerability Methods

    /**
     * jqGrid data for the firmware vulnerability affected list.
     */
    public void getFirmwareVulnerabilityAffectedListTable(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // CVEs are kept in the order the query returns them, so the grid rows follow the paged,
        // sorted query order. One entry is kept per CVE ID, and its reference URLs are gathered
        // into a single list.
        LinkedHashMap<String, HashMap> cveDetails = new LinkedHashMap<String, HashMap>();
        Long loginId = params.csUId;

        HashMap finalRowsMap = new HashMap();
        HashMap eachRowMap = new HashMap();

        LinkedList ListOfHashMaps = new LinkedList();
        List currRowList = new ArrayList();
        String activeGrid = null;
        boolean isSevGrid = false;

        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        try {
            activeGrid = params.request.getParameter("ACTIVEGRID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        finalRowsMap.put("page", jqParams.ctx.pageNumber);

        try {
            Column cveIdCol = new Column("NCMFVVULNERABILITYDETAILS", "CVEID");
            Column baseScoreCol = new Column("NCMFVVULNERABILITYDETAILS", "BASESCORE2");
            Column severityNameCol = new Column("NCMFVSeverityDetails", "SEVERITYNAME");
            Column urlCol = new Column("NCMFVREFERENCELINKS", "URL");
            Column vulIdCol = new Column("NCMFVVULNERABILITYDETAILS", "VULID");

            SelectQuery sq = new SelectQueryImpl(new Table("VULNERABLEDEVICES"));
            sq.addSelectColumn(cveIdCol);
            sq.addSelectColumn(baseScoreCol);
            sq.addSelectColumn(severityNameCol);
            sq.addSelectColumn(vulIdCol);
            sq.addSelectColumn(urlCol);

            Join join1 = new Join("VULNERABLEDEVICES", "NCMFVVULNERABILITYDETAILS", new String[]{"VULID"}, new String[]{"VULID"}, Join.INNER_JOIN);
            sq.addJoin(join1);

            Join join2 = new Join("NCMFVVULNERABILITYDETAILS", "NCMFVSeverityDetails", new String[]{"SEVERITYID"}, new String[]{"SEVERITYID"}, Join.INNER_JOIN);
            sq.addJoin(join2);

            Join join3 = new Join("NCMFVVULNERABILITYDETAILS", "NCMFVCVETOREFLINKS", new String[]{"VULID"}, new String[]{"VULID"}, Join.LEFT_JOIN);
            sq.addJoin(join3);

            Join join4 = new Join("NCMFVCVETOREFLINKS", "NCMFVREFERENCELINKS", new String[]{"URLID"}, new String[]{"URLID"}, Join.LEFT_JOIN);
            sq.addJoin(join4);

            List list = new ArrayList();
            list.add(cveIdCol);
            list.add(baseScoreCol);
            list.add(severityNameCol);
            list.add(urlCol);
            list.add(vulIdCol);

            Criteria severityCriteria = null; //This criteria is added to sq to fetch details regarding the cve ids falling under a severity(ie low,high etc) whose grid is opened
            if (activeGrid != null) { //if activeGrid is not null then that specific grid is opened and its record data's has to be shown
                severityCriteria = new Criteria(new Column("NCMFVSeverityDetails", "SEVERITYNAME"), activeGrid, QueryConstants.EQUAL, false);
                sq.setCriteria(severityCriteria);
                isSevGrid = true;
            }

            //adding count for total number of devices affected
            Column countColumn = new Column("VULNERABLEDEVICES", "RESOURCEID").count();
            countColumn.setColumnAlias("TOTAL_DEVICES");
            sq.addSelectColumn(countColumn);
            // The grouping covers every selected column except the count, URL included, so
            // TOTAL_DEVICES is counted per CVE and URL pair. For example, a CVE with 2 reference
            // links on 3 visible devices gives 2 rows, each with TOTAL_DEVICES 3. The map below
            // then holds one entry with COUNT 3 and a list of 2 URLs.
            sq.setGroupByClause(new GroupByClause(list));

            //user permission
            Map map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
            // Only rows whose RESOURCEID is among the resources this login may see are counted. An
            // empty map leaves an empty array here.
            Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), map.keySet().toArray(), QueryConstants.IN);

            // setCriteria replaces any earlier criteria, so the severity filter set above is read
            // back and ANDed in. Without this, the grid for a single severity would list CVEs of
            // every severity.
            Criteria prevCri = sq.getCriteria();
            if(prevCri != null){
                resourceIdCri = resourceIdCri.and(prevCri);
            }
            sq.setCriteria(resourceIdCri);

            RESTApiQueryUtil.getInstance().addPagingForFirmwareVulTable(sq, jqParams, finalRowsMap, new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), true);
            try {
                conn = relapi.getConnection();
                ds = relapi.executeQuery(sq, conn);
                while (ds.next()) {
                    String cveId = ds.getAsString("CVEID");
                    String url = ds.getAsString("URL");
                    // Later rows for a CVE already seen only add their URL. BASESCORE, SEVERITY,
                    // VULID and COUNT are taken from the first row for that CVE.
                    if (cveDetails.containsKey(cveId)) {
                        if (url != null) {
                            HashMap detMap = cveDetails.get(cveId);
                            ArrayList prevUrl = (ArrayList) detMap.get("URL");
                            prevUrl.add(url);
                            detMap.put("URL", prevUrl);
                            cveDetails.put(cveId, detMap);
                        }
                    } else {
                        HashMap detMap = new HashMap();
                        if (!isSevGrid) { //if activeGrid is null then the severity is shown as a separate column
                            detMap.put("SEVERITY", ds.getAsString("SEVERITYNAME"));
                        }
                        detMap.put("BASESCORE", ds.getValue("BASESCORE2"));
                        detMap.put("COUNT", (int) ds.getValue("TOTAL_DEVICES"));
                        ArrayList urlList = new ArrayList();
                        // A CVE with no reference link still gets a row, with a null URL, and
                        // keeps an empty list instead of a null entry.
                        if (url != null) {
                            urlList.add(url);
                        }
                        detMap.put("URL", urlList);
                        detMap.put("VULID", ds.getValue("VULID"));
                        cveDetails.put(cveId, detMap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                NCMServerUtil.closeDataSet(ds);
                NCMServerUtil.closeConnection(conn);
            }

            for (String cve : cveDetails.keySet()) {
                HashMap detMap = cveDetails.get(cve);
                eachRowMap = new HashMap();
                currRowList = new ArrayList();
                // The cell order must match the grid's column order. When a single severity grid
                // is open, the severity cell is left out, so COUNT and URL move one place left.
                currRowList.add(detMap.get("VULID"));
                currRowList.add(cve);
                currRowList.add(detMap.get("BASESCORE"));
                if (!isSevGrid) {
                    currRowList.add(detMap.get("SEVERITY"));
                }
                currRowList.add(detMap.get("COUNT"));
                currRowList.add(detMap.get("URL"));
                eachRowMap.put("cell", currRowList);
                ListOfHashMaps.add(eachRowMap);
            }
            finalRowsMap.put("rows", ListOfHashMaps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, new StringBuilder("Error in getting getFirmwareVulnerabilityAffectedListTable ==> ").append(e).toString());
            e.printStackTrace();
        }
        // A response is always sent. If a failure happens before "rows" is set, the map carries
        // only "page" and whatever the paging helper added.
        params.resp.sendMapResponse(params, finalRowsMap);
    }

    /**
     * Data for the subgrid for the affected devices grid in firmware vulnerability.
     * @param params Request params.
     * @param req Request.
     * @param res Response.
     * @throws Exception
     */
    public void getNCMFirmwareVulListAllSubGrid(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // A missing or non-numeric vulId throws here, before the try, so no response map is sent.
        Long vulId = new Long(params.request.getParameter("vulId"));
        Long loginId = params.csUId;
        HashMap details = new HashMap();
        RelationalAPI relapi = RelationalAPI.getInstance();

        Connection conn = null;
        DataSet ds = null;
        SelectQuery sq = new SelectQueryImpl(new Table("NCMFVVULNERABILITYDETAILS"));
        sq.addSelectColumn(new Column("VULNERABLEDEVICES", "RESOURCEID"));
        sq.addSelectColumn(new Column("NCMDevices", "RESOURCENAME"));
        sq.addSelectColumn(new Column("VULNERABLEDEVICES", "STATE"));
        sq.addSelectColumn(new Column("NCMResource", "SERIES"));
        sq.addSelectColumn(new Column("NCMResource", "MODEL"));

        Join join1 = new Join("NCMFVVULNERABILITYDETAILS", "VULNERABLEDEVICES", new String[]{"VULID"}, new String[]{"VULID"}, Join.INNER_JOIN);
        sq.addJoin(join1);

        Join join2 = new Join("VULNERABLEDEVICES", "NCMDevices", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join2);

        Join join3 = new Join("NCMDevices", "NCMResource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join3);

        Criteria criteria = new Criteria(new Column("NCMFVVULNERABILITYDETAILS", "VULID"), vulId, QueryConstants.EQUAL);

        //user permission
        Map map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
        Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), map.keySet().toArray(), QueryConstants.IN);

        // Devices are limited to the given vulnerability and to the resources the user may see. A
        // device outside those resources is simply absent from the sub grid.
        sq.setCriteria(criteria.and(resourceIdCri));
        ArrayList toRetList = new ArrayList();
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            while (ds.next()) {
                HashMap map1 = new HashMap();
                String deviceId = ds.getAsString("RESOURCEID");
                map1.put("HostName", ds.getAsString("RESOURCENAME"));
                map1.put("STATE", ds.getAsString("STATE"));
                map1.put("Series", ds.getAsString("SERIES"));
                map1.put("Model", ds.getAsString("MODEL"));
                map1.put("resourceID", deviceId);
                toRetList.add(map1);
            }
            // "Result" is set only when the query completes. After a failure the response is an
            // empty map.
            details.put("Result", toRetList);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, new StringBuilder("CANNOT GET getNCMFirmwareVulnerabilitySubGrid ").append(e).toString());
            e.printStackTrace();
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        params.resp.sendMapResponse(params, details);
    }

    /**
     * Last update details for firmware vulnerability. 
     * @param params Request params.
     * @param req Request.
     * @param res Response.
     * @throws Exception
     */
    public void getFVLastUpdatedDetails(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap();

        SelectQuery sq = new SelectQueryImpl(new Table("NCMFirmwareVulnerabilitiesDetails"));
        sq.addSelectColumn(new Column("NCMFirmwareVulnerabilitiesDetails", "*"));

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        try {
            DataObject dObj = persistence.get(sq);
            // Only the first row of the table is used. If the table is empty, the response has no
            // lastUpdate keys.
            if (dObj.containsTable("NCMFirmwareVulnerabilitiesDetails")) {
                Row row = dObj.getFirstRow("NCMFirmwareVulnerabilitiesDetails");
                details.put("lastUpdateStatus", row.get("STATUS"));
                Long lastUpdateTime = (Long) row.get("LastUpdatedTime");
                details.put("lastUpdateTime", RESTApiQueryUtil.getInstance().getDateFromEpoch(lastUpdateTime));
            }

            sq = new SelectQueryImpl(new Table("Task_Input"));
            sq.addSelectColumn(new Column("Task_Input", "*"));
            sq.addSelectColumn(new Column("Schedule", "*"));
            sq.addJoin(new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "NCMFirmwareVulnerabilitydetails", QueryConstants.EQUAL);
            sq.setCriteria(criteria);

            dObj = persistence.get(sq);
            // The next run time comes from the scheduler entry named for this task. If the
            // schedule does not exist, both nextUpdateTime keys are left out.
            if (dObj.containsTable("Task_Input")) {
                Row row = dObj.getFirstRow("Task_Input");
                Timestamp nextRunTime = (Timestamp) row.get("SCHEDULE_TIME");
                HashMap dateTimeDetails = RESTApiQueryUtil.getInstance().getDateFromEpochForUpdateDetailsFV(nextRunTime.getTime());
                details.put("nextUpdateTime_monthDay", dateTimeDetails.get("dateYr"));
                details.put("nextUpdateTime_time", dateTimeDetails.get("time"));
            }
            
            final String skipFirmwareSync = SystemProperties.getInstance().get("ncm.creator.skipFirmwareSync");
            // An expired license takes precedence over the sync flag. Only when the license is
            // valid is the flag checked.
            if(LicenseUtil.getInstance().isModuleExpired("AMS")) {
                LOGGER.info("### Skipping Firmware sync with creator. License check failed ###");
                details.put("isSuccess", false);
                details.put("statusMsg",I18N.getMsg("ncm.fw.licenseCheck.fail"));
            } else if(skipFirmwareSync != null && skipFirmwareSync.equals("true")) {
                LOGGER.info("### Skipping Firmware sync with creator. Firmware Sync is disabled ###");
                final List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
                details.put("isSuccess", false);
                // Only FullAccessAdmin users get the message meant for someone who can re-enable
                // sync. Everyone else gets the unauthorized variant.
                if (role != null && role.contains("FullAccessAdmin")) {
                    details.put("statusMsg",I18N.getMsg("ncm.fw.sync.disable"));
                } else {
                    details.put("statusMsg",I18N.getMsg("ncm.fw.sync.disable.unAuthorized"));
                }
            } else {
                details.put("isSuccess", true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, new StringBuilder("Error in getting NCMFirmwareVulnerabilitiesDetails ==> ").append(e).toString());
            e.printStackTrace();
        }
        params.resp.sendMapResponse(params, details);
    }

    /**
     * Sets the firmware vulnerability periodic update time. 
     * @param params Request params.
     * @param req Request.
     * @param res Response.
     * @throws Exception
     */
    public void setFirmwareVulnerabilityPeriodicUpdateTime(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("fv_update_db_time");
        HashMap details = new HashMap();
        boolean isSuccess = true;
        String newTime = params.request.getParameter("newTime");
        String newFormedDateTime = null;
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            String currTimeDate = dateFormatter.format(new Date(System.currentTimeMillis()));
            String[] currTimeDateArr = currTimeDate.split(" ");
            String[] currTime = currTimeDateArr[1].split(":");
            int currHr = Integer.parseInt(currTime[0]);
            int currMin = Integer.parseInt(currTime[1]);
            // Times are compared as minutes since local midnight. newTime is expected as "HH:mm"
            // on a 24 hour clock.
            int currTimeInMins = currHr * 60 + currMin;

            String[] uiTime = newTime.split(":");
            int uiHr = Integer.parseInt(uiTime[0]);
            int uiMin = Integer.parseInt(uiTime[1]);
            int uiTimeInMins = uiHr * 60 + uiMin;
            // For example, at 14:30 (870 minutes), "16:00" (960) is scheduled for today, while
            // "09:15" (555) rolls over to tomorrow. A time equal to the current minute also rolls
            // over to tomorrow.
            if (currTimeInMins < uiTimeInMins) {//new time is greater than current time. So it's same day
                newFormedDateTime = currTimeDateArr[0] + " " + uiHr + ":" + uiMin + ":00";
            } else {//elapsed one day so add 1 and then update the date
                Date dt = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dt);
                calendar.add(Calendar.DATE, 1);
                dt = calendar.getTime();
                newFormedDateTime = dateFormatter.format(dt).split(" ")[0] + " " + uiHr + ":" + uiMin + ":00";
            }
            // The local schedule is updated first. Distribution to other servers happens only
            // after it succeeds.
            RESTApiQueryUtil.getInstance().updateFirmwareVulnerabilityScheduleTime(newFormedDateTime, uiTimeInMins);

            // A distribution failure is logged but does not change isSuccess, because the local
            // schedule has already been saved.
            if (NCMEEUtil.getInstance().isEnterpriseEdition() && NmsUtil.getServerRole() == 1) {
                try {
                    NCMEEDataCollector.getInstance().distributeFirmwareVulnerablityScheduleTime(newFormedDateTime, uiTimeInMins);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (ParseException e) {
            isSuccess = false;
            e.printStackTrace();
        }
        Date date = dateFormatter.parse(newFormedDateTime);
        details.put("nextScheduleTime", new SimpleDateFormat("MMM dd, yyyy HH:mm:ss").format(date));
        details.put("isSuccess", isSuccess);
        params.resp.sendMapResponse(params, details);
    }

    /**
     * Update the cves state from ui. 
     * @param params Request params.
     * @param req Request.
     * @param res Response.
     * @throws Exception
     */
    public void saveFirmwareVulnerabilityCveStateValues(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap();
        boolean isSuccess = true;
        String stateDet = params.request.getParameter("STATEDETAILS");
        // STATEDETAILS must be a JSON array of objects with "vulid" and "state". Malformed input
        // throws before the try, so no response is sent.
        JSONArray arr = new JSONArray(stateDet);

        HashMap<Long, String> vulStateMap = new HashMap<Long, String>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            Long vulid = Long.valueOf(String.valueOf(obj.get("vulid")));
            String stateVal = String.valueOf(obj.get("state"));
            // If the same vulid appears more than once, the last state in the array wins.
            vulStateMap.put(vulid, stateVal);
        }
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

            // The vulid values are matched against Vulnerable_devices_ID, not VULID, so each entry
            // updates one device row.
            Criteria cri = new Criteria(new Column("VULNERABLEDEVICES", "Vulnerable_devices_ID"), vulStateMap.keySet().toArray(), QueryConstants.IN);

            //user permission
            Map map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.csUId);
            Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), map.keySet().toArray(), QueryConstants.IN);
            // IDs for devices outside the user's resources match no row and are left unchanged
            // without any error.
            cri = cri.and(resourceIdCri);

            DataObject dObj = persistence.get("VULNERABLEDEVICES", cri);
            Iterator iterator = dObj.getRows("VULNERABLEDEVICES");
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                Long vulid = (Long) row.get("Vulnerable_devices_ID");
                row.set("STATE", vulStateMap.get(vulid));
                dObj.updateRow(row);
            }
            // The copy is taken after the rows are modified and before persistence.update, so the
            // object sent on carries the new STATE values.
            DataObject clonedObject = (DataObject) dObj.clone();
            persistence.update(dObj);
            try {
                // Only server role 2 forwards the change. A forwarding failure does not make the
                // save report failure.
                if (NCMEEUtil.getInstance().isEnterpriseEdition() && NmsUtil.getServerRole() == 2) {
                    NCMEEDataCollector.getInstance().sendFirwareVulnerableDeviceUpdateToCentral(clonedObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            isSuccess = false;
            e1.printStackTrace();
            LOGGER.log(Level.SEVERE, new StringBuilder("Error in updating credentialupdate table ==>  ").append(e1).toString());
        }
        details.put("isSuccess", isSuccess);
        params.resp.sendMapResponse(params, details);
    }

    /**
     * Stops the CVE search by clearing its session attributes.
     * @param params Request params.
     * @param req Request.
     * @param res Response.
     * @throws Exception
     */
    public void stopCveSearchTool(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap();
        boolean isSuccess = true;
        String msg = I18N.getMsg("ncm.firmwarevulnerability.SearchStop");
        try {
            // Both search attributes are removed together. Success is reported even when they were
            // never set.
            HttpSession session = req.getSession();
            if (session != null) {
                session.removeAttribute("VULNERABILITY_DATA_SEARCH");
                session.removeAttribute("VULNERABILITY_DATA_SEARCH_WEBCONEXT");
            } else {
                LOGGER.log(Level.SEVERE, "session is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
            msg = I18N.getMsg("ncm.firmwarevulnerability.SearchCannotStop");
        }
        details.put("isSuccess", isSuccess);
        details.put("msg", msg);
        params.resp.sendMapResponse(params, details);
    }

    public void getCveGridDetailsForSearchTool(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap<>();
        boolean isProcessCompleted = false;
        LinkedList list = new LinkedList();
        String msg= "";
        try{
            String searchStr = params.request.getParameter("searchStr");
            list = NCMCveSearchUtil.getInstance().startSearch(req.getSession(), searchStr);
            if(list==null){
                if(searchStr.length()>1){
                    msg ="started";
                }else{
                    isProcessCompleted = true;
                }
            }else{
                details.put("list", list);
                details.put("count", RESTApiQueryUtil.getInstance().getTotalCveProductCount());
                isProcessCompleted = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        details.put("isProcessCompleted", isProcessCompleted);
        params.resp.sendMapResponse(params, details);
    }

    public void getSnapshotFirmwareVulnerabilityDetails(ApiRequestParams params,
            HttpServletRequest req, HttpServletResponse res) throws Exception{
        LinkedHashMap<String, HashMap> cveDetails = new LinkedHashMap<>();
        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        HashMap details = new HashMap();
        Long resourceId = new Long(params.request.getParameter("resourceId"));
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        SelectQuery sq = new SelectQueryImpl(new Table("VULNERABLEDEVICES"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "BASESCORE2"));
        sq.addSelectColumn(new Column("NCMFVSeverityDetails", "SEVERITYNAME"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "VULID"));
        sq.addSelectColumn(new Column("NCMFVREFERENCELINKS", "URL"));
        sq.addSelectColumn(new Column("VULNERABLEDEVICES", "RESOURCEID"));

        Join join1 = new Join("VULNERABLEDEVICES", "NCMFVVULNERABILITYDETAILS", new String[] {"VULID"}, new String[] {"VULID"}, Join.INNER_JOIN);
        sq.addJoin(join1);

        Join join2 = new Join("NCMFVVULNERABILITYDETAILS", "NCMFVSeverityDetails", new String[] {"SEVERITYID"}, new String[] {"SEVERITYID"}, Join.INNER_JOIN);
        sq.addJoin(join2);

        Join join3 = new Join("NCMFVVULNERABILITYDETAILS", "NCMFVCVETOREFLINKS", new String[] {"VULID"}, new String[] {"VULID"}, Join.LEFT_JOIN);
        sq.addJoin(join3);

        Join join4 = new Join("NCMFVCVETOREFLINKS", "NCMFVREFERENCELINKS", new String[] {"URLID"}, new String[] {"URLID"}, Join.LEFT_JOIN);
        sq.addJoin(join4);

        Criteria cri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        sq.setCriteria(cri);

        ArrayList rowsList = new ArrayList();
        RESTApiQueryUtil.getInstance().addPagingForFirmwareVulTable(sq, jqParams, details, new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), true);
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            while (ds.next()) {
                String cveId = ds.getAsString("CVEID");
                String url = ds.getAsString("URL");
                if (cveDetails.containsKey(cveId)) {
                    if (url != null) {
                        HashMap detMap = cveDetails.get(cveId);
                        ArrayList prevUrl = (ArrayList) detMap.get("URL");
                        prevUrl.add(url);
                        detMap.put("URL", prevUrl);
                        cveDetails.put(cveId, detMap);
                    }
                } else {
                    HashMap detMap = new HashMap();
                    detMap.put("RESOURCEID", ds.getValue("RESOURCEID"));
                    detMap.put("SEVERITY", ds.getAsString("SEVERITYNAME"));
                    detMap.put("BASESCORE", ds.getValue("BASESCORE2"));
                    ArrayList urlList = new ArrayList();
                    if (url != null) {
                        urlList.add(url);
                    }
                    detMap.put("URL", urlList);
                    detMap.put("VULID", ds.getValue("VULID"));
                    cveDetails.put(cveId, detMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        Iterator<String> cveIds = cveDetails.keySet().iterator();
        while (cveIds.hasNext()) {
            String cve = cveIds.next();
            HashMap detMap = cveDetails.get(cve);
            HashMap currRowMap = new HashMap();
            ArrayList currRowList = new ArrayList();
            currRowList.add(detMap.get("RESOURCEID"));
            currRowList.add(cve);
            currRowList.add(cve);
            currRowList.add(detMap.get("BASESCORE"));
            currRowList.add(detMap.get("SEVERITY"));
            currRowList.add(detMap.get("URL"));
            currRowMap.put("cell", currRowList);
            rowsList.add(currRowMap);
        }
        details.put("rows", rowsList);
        details.put("page", jqParams.ctx.pageNumber);
        params.resp.sendMapResponse(params, details);
    }


    public void getFirmwareVulnerabilityDashBoardTable(ApiRequestParams params, HttpServletRequest req,
			HttpServletResponse res) throws Exception
	{
		HashMap finalRowsMap = new HashMap();
		HashMap eachRowMap = new HashMap();
		List ListOfHashMaps = new ArrayList();
		List currRowList = new ArrayList();
		JQGridRequestParams jqParams = (JQGridRequestParams) params;

		finalRowsMap.put("page", jqParams.ctx.pageNumber);

		Long loginId = params.csUId;
		try
		{
			Column cveCol = new Column("NCMFVVULNERABILITYDETAILS", "CVEID");
			Column baseScoreCol = new Column("NCMFVVULNERABILITYDETAILS", "BASESCORE2");
			Column severityNameCol = new Column("NCMFVSeverityDetails", "SEVERITYNAME");
			Column vulIdCol = new Column("NCMFVVULNERABILITYDETAILS", "VULID");

			SelectQuery sq = new SelectQueryImpl(new Table("VULNERABLEDEVICES"));
			sq.addSelectColumn( vulIdCol);
			sq.addSelectColumn( cveCol);
			sq.addSelectColumn( baseScoreCol);
			sq.addSelectColumn( severityNameCol);

	        Join join1 = new Join("VULNERABLEDEVICES", "NCMFVVULNERABILITYDETAILS",
	                new String[]{"VULID"}, new String[]{"VULID"}, Join.INNER_JOIN);
	        sq.addJoin(join1);

	        Join join2 = new Join("NCMFVVULNERABILITYDETAILS", "NCMFVSeverityDetails", new String[] {"SEVERITYID"}, new String[] {"SEVERITYID"}, Join.INNER_JOIN);
	        sq.addJoin(join2);

	        Map resourceMap = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
	        Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), resourceMap.keySet().toArray(), QueryConstants.IN);
	        sq.setCriteria(resourceIdCri);

	        RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, "NCMFVVULNERABILITYDETAILS", jqParams, finalRowsMap, new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), true);

	        List list = new ArrayList();
            list.add(vulIdCol);
            list.add(cveCol);
            list.add(baseScoreCol);
            list.add(severityNameCol);
            sq.setGroupByClause(new GroupByClause(list));
	        Column countColumn = new Column("VULNERABLEDEVICES", "VULID").count();
			countColumn.setColumnAlias("COUNT");
			sq.addSelectColumn(countColumn);

			Connection conn = null;
			DataSet ds = null;
			RelationalAPI relapi = RelationalAPI.getInstance();
			try
			{
				conn = relapi.getConnection();
				ds = relapi.executeQuery(sq, conn);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				while (ds.next())
				{
					eachRowMap = new HashMap();
					currRowList = new ArrayList();
					String cveID = (String)ds.getValue("CVEID");

					currRowList.add(ds.getValue("VULID"));
					currRowList.add(cveID);
					currRowList.add(ds.getValue("BASESCORE2"));
					currRowList.add(ds.getValue("SEVERITYNAME"));
					currRowList.add((Integer)ds.getValue("COUNT"));
					eachRowMap.put("cell", currRowList);
					ListOfHashMaps.add(eachRowMap);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				NCMServerUtil.closeDataSet(ds);
				NCMServerUtil.closeConnection(conn);
			}
			finalRowsMap.put("rows", ListOfHashMaps);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getFirmwareVulnerabilityDashBoardTable==> " + e);
			e.printStackTrace();
		}

		params.resp.sendMapResponse(params, finalRowsMap);
	}


    public void getCveDetailsForFirmwareVulnerability(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap();
        String cveId = params.request.getParameter("CVEID");
        details = RESTApiQueryUtil.getInstance().getCveDetailsForId(new Long("-1"), cveId, true);
        params.resp.sendMapResponse(params, details);
    }

    public void getCveAffectedDeviceDetails(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception{
    	Long loginId = params.csUId;
        HashMap details = new HashMap();
       String cveId = params.request.getParameter("CVEID");
       ArrayList list = new ArrayList();
       JQGridRequestParams jqParams = (JQGridRequestParams) params;

       details.put("page",jqParams.ctx.pageNumber);


       RelationalAPI relapi = RelationalAPI.getInstance();
  		Connection conn = null;
  		DataSet ds = null;
  		SelectQuery sq = new SelectQueryImpl(new Table("VULNERABLEDEVICES"));
  		sq.addSelectColumn( new Column("VULNERABLEDEVICES","Vulnerable_devices_ID"));
  		sq.addSelectColumn( new Column("VULNERABLEDEVICES","STATE") );
  		sq.addSelectColumn( new Column("NCMDevices","RESOURCENAME") );

  		Join join1 = new Join("VULNERABLEDEVICES", "NCMDevices", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
  		sq.addJoin(join1);

  		Join join2 = new Join("VULNERABLEDEVICES", "NCMFVVULNERABILITYDETAILS", new String[] {"VULID"}, new String[] {"VULID"}, Join.INNER_JOIN);
  		sq.addJoin(join2);

        Criteria criteria = new Criteria(new Column("NCMFVVULNERABILITYDETAILS","CVEID"),cveId,QueryConstants.EQUAL);
        Map resourceMap = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
        Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES","RESOURCEID"),resourceMap.keySet().toArray() ,QueryConstants.IN);
  		sq.setCriteria(criteria.and(resourceIdCri));


  		RESTApiQueryUtil.getInstance().addPagingContextDetails(sq,"VULNERABLEDEVICES",jqParams,details,new Column("VULNERABLEDEVICES","VULID"),true);


  		try
  		{
  			conn = relapi.getConnection();
  			ds = relapi.executeQuery(sq, conn);


  			while (ds.next())
  			{
  				HashMap map = new HashMap();
  				ArrayList currRowList = new ArrayList();

  				currRowList.add(ds.getValue("Vulnerable_devices_ID"));
  				currRowList.add(ds.getValue("RESOURCENAME"));
  				currRowList.add(ds.getValue("STATE"));
  				currRowList.add(ds.getValue("STATE"));

  				map.put("cell", currRowList);
  				list.add(map);
  			}
  		}
  		catch (Exception e)
  		{
  			e.printStackTrace();
  		}
  		finally
  		{
  			NCMServerUtil.closeDataSet(ds);
  			NCMServerUtil.closeConnection(conn);
  		}
  		details.put("rows", list);
        params.resp.sendMapResponse(params,details);
    }

    public void getCveDetailsForSnapshotSlide(ApiRequestParams params,
            HttpServletRequest req, HttpServletResponse res) throws Exception {
        String cveId = params.request.getParameter("CVEID");
        Long resourceId = Long.valueOf(params.request.getParameter("resourceId"));
        boolean isUrlNeed = false;
        HashMap details = RESTApiQueryUtil.getInstance().getCveDetailsForId(resourceId,cveId, isUrlNeed);
        params.resp.sendMapResponse(params, details);
    }

    public void saveSnapshotFVCveSlideDetails(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception{
        HashMap details = new HashMap();
        boolean isSuccess = true;
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        String cveId = params.request.getParameter("cveId");
        Long resourceId = Long.valueOf(params.request.getParameter("resourceId"));
        String state = params.request.getParameter("state");

        SelectQuery sQuery = new SelectQueryImpl(new Table("VULNERABLEDEVICES"));
        sQuery.addSelectColumn(new Column("VULNERABLEDEVICES", "*"));
        sQuery.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "*"));

        Join join1 = new Join("VULNERABLEDEVICES", "NCMFVVULNERABILITYDETAILS",
                new String[]{"VULID"},new String[]{"VULID"}, Join.INNER_JOIN);

        sQuery.addJoin(join1);

        Criteria cveIdCriteria = new Criteria(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), cveId, QueryConstants.EQUAL, false);

        Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        Map userResMap = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.csUId);
        Criteria userResCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), userResMap.keySet().toArray(), QueryConstants.IN);
        sQuery.setCriteria(resourceIdCri.and(cveIdCriteria).and(userResCri));

        try {
            DataObject dataObject = persistence.get(sQuery);
            Iterator iterator = dataObject.getRows("VULNERABLEDEVICES");
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("STATE", state);
                dataObject.updateRow(row);
            }
            DataObject clonedObject = dataObject;
            persistence.update(dataObject);
            try{
                if(NCMEEUtil.getInstance().isEnterpriseEdition() && NmsUtil.getServerRole() == 2){
                    NCMEEDataCollector.getInstance().sendFirwareVulnerableDeviceUpdateToCentral(clonedObject);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        details.put("isSuccess", isSuccess);
        params.resp.sendMapResponse(params, details);
    }

    public void saveCommentValCveDetails(ApiRequestParams params,
           HttpServletRequest req, HttpServletResponse res) throws Exception {

       HashMap details = new HashMap();
       boolean isSuccess = true;
       String comment = params.request.getParameter("comment");
       String cveId = params.request.getParameter("cveId");
       Long vulId = null;
       Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
       try {
           SelectQuery sq = new SelectQueryImpl(new Table("NCMFVVULNERABILITYDETAILS"));
           sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "*"));
           sq.addSelectColumn(new Column("FIRMWAREVULNERABILITYCVECOMMENTVALUES", "*"));

           Join join1 = new Join("NCMFVVULNERABILITYDETAILS", "FIRMWAREVULNERABILITYCVECOMMENTVALUES",new String[] {"VULID"}, new String[] {"VULID"},Join.LEFT_JOIN);
           sq.addJoin(join1);

           Criteria criteria = new Criteria(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"),cveId,QueryConstants.EQUAL,false);
           sq.setCriteria(criteria);
           DataObject dObj = persistence.get(sq);
           if (dObj.containsTable("NCMFVVULNERABILITYDETAILS")) {
               Row row = dObj.getFirstRow("NCMFVVULNERABILITYDETAILS");
               vulId = (Long) row.get("VULID");
           }
           Row row = null;
           boolean isAdd = false;
           if (dObj.containsTable("FIRMWAREVULNERABILITYCVECOMMENTVALUES")) {
               row = dObj.getFirstRow("FIRMWAREVULNERABILITYCVECOMMENTVALUES");
           }
           if (row == null) {
               isAdd = true;
               row = new Row("FIRMWAREVULNERABILITYCVECOMMENTVALUES");
           }

           row.set("VULID",vulId);
           row.set("COMMENT",comment);
           DataObject clonedObject = null;

           if(!isAdd){
               dObj.updateRow(row);
           }
           else {
               dObj.addRow(row);
           }
           // An update sends a copy taken before persisting; a new row sends the persisted object itself.
           clonedObject = (DataObject) dObj.clone();
           if(isAdd){
                 clonedObject = dObj;
           }
           persistence.update(dObj);
           try{
                if(NCMEEUtil.getInstance().isEnterpriseEdition() && NmsUtil.getServerRole() == 2){
                    NCMEEDataCollector.getInstance().sendFirwareVulnerableDeviceUpdateToCentral(clonedObject,null,isAdd);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
       } catch (Exception e) {
           isSuccess = false;
           e.printStackTrace();
       }
       details.put("isSuccess", isSuccess);
       params.resp.sendMapResponse(params, details);
   }

    public void getCveDetailsForFirmwareVulnerabilityCveSearchTool(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap();
        String cveId = params.request.getParameter("CVE_ID");
        details = RESTApiQueryUtil.getInstance().getCveDetailsForIdWithoutDeviceSpecific(cveId);
        params.resp.sendMapResponse(params, details);
    }
}
