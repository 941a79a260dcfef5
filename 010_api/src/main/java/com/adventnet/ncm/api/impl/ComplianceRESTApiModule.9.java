package com.adventnet.ncm.api.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.widgets.SnapshotDetails;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.devicemgmt.compliance.AdhocTestRuleInfo;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComplianceRESTApiModule extends DefaultApiHandler {
	private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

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
		sq.setCriteria(new Criteria(new Column("NCMCompliancePolicy", "MARKED_FOR_DELETE"), false, 0));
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
		sq.setCriteria(new Criteria(new Column("NCMComplianceRule", "MARKED_FOR_DELETE"), false, 0));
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
		sq.setCriteria(new Criteria(new Column("NCMCompRuleGroup", "MARKED_FOR_DELETE"), false, 0));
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
					Criteria ruleCri = new Criteria(ruleCol, ruleId, 0);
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
						Criteria ruleGrpCri = new Criteria(ruleGrpCol, rgId, 0);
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
					Criteria ruleCri = new Criteria(ruleCol, ruleId, 0);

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
						Criteria ruleGrpCri = new Criteria(ruleGrpCol, rgId, 0);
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
}
