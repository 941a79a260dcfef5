package com.adventnet.ncm.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.JQGridRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComplianceRESTApiModule extends DefaultApiHandler {
	private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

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
				new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), compPolicyId, 0);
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
				new Column("NCMPolicyResourceMap", "COMPPOLICY_ID"), compPolicyId, 0);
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
				new Column("NCMDeviceGroup", "GLOBAL_GROUP"), Boolean.valueOf(true), 0);

		queryImpl.setCriteria(dgGlobalCri);
		sortColumn = new SortColumn(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"), true);
		queryImpl.addSortColumn(sortColumn);
		DataObject dgDO = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);

		criteria = new Criteria(new Column("NCMPolicyDGMap", "COMPPOLICY_ID"), compPolicyId, 0);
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
				new Column("NCMCompRuleGroup", "MARKED_FOR_DELETE"), Boolean.FALSE, 0));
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
					new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), compPolicyId, 0);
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
					new Column("NCMPolicyDGMap", "COMPPOLICY_ID"), compPolicyId, 0);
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
						ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(policyResIds,
								params.csUName);
						// Runs the check asynchronously after 50 ms, so the response does not wait
						// for it.
						NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 50L,
								TimeUnit.MILLISECONDS);
						msgKey = "ncm.policyDeviceAssociationRunSuccess";
					} catch (NCMException ncme) {
						String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(ncme);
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
}
