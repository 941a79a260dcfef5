package com.adventnet.ncm.api.impl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComplianceRESTApiModule extends DefaultApiHandler {

	// Logger
	private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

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
				// A name is appended only when indexOf does not already find it in the accumulated
				// string.
				if(usedPolicyNames.indexOf(policyName) == -1 ){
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
				if(usedPolicyNames.indexOf(policyName) == -1 ){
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
						ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(resourceIds, policyList, loginName);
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
					ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(resourceIds, loginName);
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
				Criteria criteria = new Criteria(new Column("NCMPolicyResourceMap", "RESOURCEID"), resourceId, 0);
				DataObject policyResMapDO = per.get("NCMPolicyResourceMap", criteria);
				int size = newPolicyList.size();
				Column policyIdCol = new Column("NCMPolicyResourceMap", "COMPPOLICY_ID");
				Long policyId = null;
				Row policyResMapRow = null;
				for(int i=0; i< size; i++){
					policyId = newPolicyList.get(i);
					criteria = new Criteria(policyIdCol, policyId, 0);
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
				Criteria criteria = new Criteria(new Column("NCMPolicyDGMap", "DEVICE_GROUP_ID"), resourceId, 0);
				DataObject policyResMapDO = per.get("NCMPolicyDGMap", criteria);
				int size = newPolicyList.size();
				Column policyIdCol = new Column("NCMPolicyDGMap", "COMPPOLICY_ID");
				Long policyId = null;
				Row policyResMapRow = null;
				for(int i=0; i< size; i++){
					policyId = newPolicyList.get(i);
					criteria = new Criteria(policyIdCol, policyId, 0);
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
					// A failure to start the check is only logged. The mappings saved above stay
					// committed and the success message is kept.
					String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(ncme);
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
				cri = new Criteria(new Column("NCMTemplate", "TEMPLATE_ID"), templID, 0);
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
	
}
