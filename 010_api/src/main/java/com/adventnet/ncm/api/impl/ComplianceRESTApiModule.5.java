package com.adventnet.ncm.api.impl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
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

public class ComplianceRESTApiModule extends DefaultApiHandler
{


    private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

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
        }, 1);
        queryImpl.addJoin(join);
        join = new Join("NCMComplianceRule", "NCMResourceRuleMap", new String[]
        {
            "COMPRULE_ID"
        }, new String[]
        {
            "COMPRULE_ID"
        }, 1);
        queryImpl.addJoin(join);
        // Any requested rule that sits in a rule group blocks the whole batch. When
        // NCMRuleGroupToRuleMap comes back with rows, nothing is deleted or flagged, and only the
        // in-use rule names are returned.
        Criteria cri = new Criteria(new Column("NCMComplianceRule", "COMPRULE_ID"), ruleIdArray, 8);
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
                runtimeRulesArr[i] = (Long) runtimeRulesList.get(i);
            }
            Column compRuleIdCol = new Column("NCMComplianceRule", "COMPRULE_ID");
            // Both criteria use runtimeRulesArr, the distinct rule ids found in
            // NCMResourceRuleMap, but with different comparison codes. Each fetched rule is
            // therefore either removed or flagged MARKED_FOR_DELETE, depending on whether its id
            // is in that array. All of it is saved by the single update call below.
            cri = new Criteria(compRuleIdCol, runtimeRulesArr, 9);
            dObj.deleteRows("NCMComplianceRule", cri);
            cri = new Criteria(compRuleIdCol, runtimeRulesArr, 8);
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
                if (usedRuleNames.indexOf(ruleName) == -1)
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
                    Row compRuleGrpRow = ruleDO.getRow("NCMCompRuleGroup", new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), ruleGId, 0));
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

}
