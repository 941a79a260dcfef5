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
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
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

import org.json.JSONArray;

/**
 * Compliance REST handlers. Grid methods return "page" plus "rows", where each row maps "id" to
 * its key and "cell" to a positional value list.
 */
public class ComplianceRESTApiModule extends DefaultApiHandler {
    private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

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
                Criteria cri = new Criteria(new Column("NCMResourcePolicyMap", "RESOURCEID"), resourceId, 0);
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
                Criteria cri = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), complianceMapRow.get("COMPPOLICY_ID"), 0);
                compRow = dobj.getRow("NCMCompliancePolicy", cri);
                // The status row is matched on RESOURCEID alone, not on the policy, so every
                // policy row of one device shows that device's single COMPLIANCE_STATUS.
                Criteria cri1 = new Criteria(new Column("NCMResourceCompStatus", "RESOURCEID"), complianceMapRow.get("RESOURCEID"), 0);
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

        Criteria failureCri = new Criteria(new Column("NCMResourceRuleMap", "STATUS"), false, 0);
        Criteria successCri = new Criteria(new Column("NCMResourceRuleMap", "STATUS"), true, 0);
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
            Criteria criteria = new Criteria(new Column("NCMComplianceRule", "VIOLATION_SEVERITY"), severity, 0);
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
                sq.setCriteria(new Criteria(new Column("NCMPolicyToRuleGrpMap","COMPRULEGROUP_ID"),new Long(ruleId),0));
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
                sq.setCriteria(new Criteria(new Column("NCMRuleGroupToRuleMap","COMPRULE_ID"),new Long(ruleId),0));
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
            sq.setCriteria(new Criteria(new Column("NCMCompRuleGroup","MARKED_FOR_DELETE"), false , 0));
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
            Join join = new Join( "NCMComplianceRule", "NCMTemplate", new String[]{"REMEDIATION_TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 1);
            sq.addJoin(join);
            // Rules marked for deletion are left out of the listing and of the paging count.
            sq.setCriteria(new Criteria(new Column("NCMComplianceRule","MARKED_FOR_DELETE"), false , 0));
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

}
