package com.adventnet.ncm.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceRESTApiModule extends DefaultApiHandler {

  private static final Logger LOGGER = Logger
      .getLogger(ComplianceRESTApiModule.class.getName());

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
            "NCMComplianceRule", "COMPRULE_NAME", ruleName);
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
              "NCMCompRuleCriteria", "COMPRULE_ID"), longRuleId, 0);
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
              "TEMPLATE_ID"), remediationTemplateInt, 0);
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

}
