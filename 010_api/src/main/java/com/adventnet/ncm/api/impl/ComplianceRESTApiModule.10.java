package com.adventnet.ncm.api.impl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComplianceRESTApiModule extends DefaultApiHandler {

    private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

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
                        final Long draftId = new Long(params.request.getParameter("DRAFT_ID"));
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

}
