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
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.client.util.NCMClientUtil;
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

/**
 * REST handler for compliance rule groups and policies. Every outcome goes back to the UI as a map
 * holding "isSuccess" and, where set, a localized "statusMsg".
 */
public class ComplianceRESTApiModule extends DefaultApiHandler {

    private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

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

        Join join = new Join("NCMComplianceRule", "NCMRuleGroupToRuleMap", new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"}, 2);
        queryImpl.addJoin(join);

        join = new Join("NCMRuleGroupToRuleMap", "NCMCompRuleGroup", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, 2);
        queryImpl.addJoin(join);

        // add Criteria to match NCMComplianceRule.COMPRULE_ID to compRuleId
        Criteria criteria = new Criteria(new Column("NCMComplianceRule", "COMPRULE_ID"), compRuleId, 0);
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

        Join join = new Join("NCMCompRuleGroup", "NCMPolicyToRuleGrpMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, 2);
        queryImpl.addJoin(join);

        join = new Join("NCMPolicyToRuleGrpMap", "NCMCompliancePolicy", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, 2);
        queryImpl.addJoin(join);

        // add Criteria to match NCMCompRuleGroup.COMPRULEGROUP_ID to compRuleGrpId
        Criteria criteria = new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), compRuleGrpId, 0);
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

        Join join = new Join("NCMCompRuleGroup", "NCMRuleGroupToRuleMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, 2);
        queryImpl.addJoin(join);

        // add Criteria to match NCMCompRuleGroup.COMPRULEGROUP_ID to compRuleGrpId
        Criteria criteria = new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), compRuleGrpId, 0);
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

        Join join = new Join("NCMCompRuleGroup", "NCMPolicyToRuleGrpMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, 1);
        queryImpl.addJoin(join);

        join = new Join("NCMCompRuleGroup", "NCMResourceRGroupMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, 1);
        queryImpl.addJoin(join);

        // add Criteria to match NCMCompRuleGroup.COMPRULEGROUP_ID to the given rule group ids
        Criteria cri = new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), ruleGrpIdArray, 8);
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
            cri = new Criteria(compRuleGrpIdCol, runtimeRGArr, 9);
            dObj.deleteRows("NCMCompRuleGroup", cri);

            // Mark for Delete the rule groups with runtime data
            cri = new Criteria(compRuleGrpIdCol, runtimeRGArr, 8);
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
            Criteria delCri = new Criteria(new Column("NCMRuleGroupToRuleMap", "COMPRULEGROUP_ID"), runtimeRGArr, 8);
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
                // A name is appended only if it does not already occur in the list text, so a
                // group mapped to several policies is named once.
                if (usedRuleGrpNames.indexOf(ruleGrpName) == -1) {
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

}
