package com.adventnet.ncm.api.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.JQGridRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.compliance.PCIReviewUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// REST handlers for compliance policies, PCI reviews and device compliance, and the helpers that run their queries.
public class ComplianceRESTApiModule extends DefaultApiHandler {
	private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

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
			Join join2 = new Join("NCMBulkPCIReviewStatus", "NCMBulkPCIReview", new String[] { "REVIEW_ID" }, new String[] { "REVIEW_ID" }, 2);
			sq.addJoin(join2);
			Join join1 = new Join("NCMBulkPCIReview", "AaaLogin", new String[] { "REVIEWER_ID" }, new String[] { "LOGIN_ID" }, 2);
			sq.addJoin(join1);

			if (reviewId != null && reviewId > 0) {
				Criteria cri2 = new Criteria(new Column("NCMBulkPCIReview", "REVIEW_ID"), reviewId, 0);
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
				sq.setCriteria(new Criteria(new Column("NCMCompliancePolicy", "MARKED_FOR_DELETE"), false, 0));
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
				sq.setCriteria(new Criteria(new Column("NCMComplianceRule", "MARKED_FOR_DELETE"), false, 0));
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
				sq.setCriteria(new Criteria(new Column("NCMCompRuleGroup", "MARKED_FOR_DELETE"), false, 0));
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
			sq.setCriteria(new Criteria(new Column("NCMCompliancePolicy", "MARKED_FOR_DELETE"), false, 0));
			if (params.request.getParameter("ASSOCIATION") != null) {
				SelectQuery query = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
				query.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"));

				if (params.request.getParameter("RESOURCEID") != null) {
					Join join = new Join("NCMCompliancePolicy", "NCMPolicyResourceMap", new String[] { "COMPPOLICY_ID" }, new String[] { "COMPPOLICY_ID" }, 2);
					query.addJoin(join);
					Long resourceID = new Long(params.request.getParameter("RESOURCEID"));
					Column policyIdCol = new Column("NCMPolicyResourceMap", "RESOURCEID");
					Criteria criteria = new Criteria(policyIdCol, resourceID, 0);
					query.setCriteria(criteria);
				} else if (params.request.getParameter("DG_ID") != null) {
					Join join = new Join("NCMCompliancePolicy", "NCMPolicyDGMap", new String[] { "COMPPOLICY_ID" }, new String[] { "COMPPOLICY_ID" }, 2);
					query.addJoin(join);

					Long dgID = new Long(params.request.getParameter("DG_ID"));
					Column policyIdCol = new Column("NCMPolicyDGMap", "DEVICE_GROUP_ID");
					Criteria criteria = new Criteria(policyIdCol, dgID, 0);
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
					sq.setCriteria(sq.getCriteria().and(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), policies, 9));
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

}
