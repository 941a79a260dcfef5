/*
 * Narrows the table query of the compliance rule-group report views before the framework runs it,
 * choosing the filter by the view's unique ID. Each handled view ANDs its own criteria onto
 * whatever criteria the query already carries, then calls the inherited setCriteria, then clears
 * the cache repository. The device set comes from a saved custom report (CRID), else an explicit
 * RESOURCEIDS list, else a device group (DGID) resolved for the logged-in user. Any exception is
 * logged as a warning and ends processing, so the inherited setCriteria and the cache clear are
 * skipped on that path.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.cache.CacheManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ComplianceCustomReportsRuleGroupTRA extends TableRetrieverAction {
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {

            HttpServletRequest request = viewCtx.getRequest();
            String resourceIdString = request.getParameter("RESOURCEID");
            String viewName = viewCtx.getUniqueId();

            if (viewName.equals("NCMComplianceCustomReportsDeviceView_RuleGroup")) {
                long[] resId = null;
                // The literal string null counts as an absent parameter, so a CRID or RESOURCEIDS
                // sent as null falls through to the next source.
                if ((request.getParameter("CRID") != null) && (!(request.getParameter("CRID").equals("null")))) {
                    String crIdString = request.getParameter("CRID");
                    Long crId = new Long(crIdString);

                    resId = CustomReportUtil.getInstance().getResourceIdsOfSavedCR(crId);
                }

                else if ((request.getParameter("RESOURCEIDS") != null) && (!(request.getParameter("RESOURCEIDS").equals("null")))) {
                    String resIdString = request.getParameter("RESOURCEIDS");
                    resId = NCMClientUtil.getInstance().getStringAsLongArray(resIdString);
                }

                else {
                    String dgIdString = request.getParameter("DGID");
                    // Reached when neither CRID nor RESOURCEIDS is usable; if DGID is missing or
                    // not numeric, the Long constructor throws and the outer catch only logs it.
                    Long dgId = new Long(dgIdString);
                    Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
                    resId = ComplianceUtil.getInstance().getResourcesForDeviceGroup(dgId, loginId);
                }

                // A null device list adds no device filter, leaving the query's existing criteria
                // unchanged.
                if (resId != null) {
                    Criteria resCri = new Criteria(new Column("NetworkElement", "RESOURCEID"), resId, QueryConstants.IN);
                    Criteria existingCriteria = query.getCriteria();
                    // ANDing onto existing criteria keeps any filter already set on the view
                    // instead of replacing it.
                    existingCriteria = (existingCriteria != null) ? existingCriteria.and(resCri) : resCri;
                    query.setCriteria(existingCriteria);
                }

                super.setCriteria(query, viewCtx);
                // The cache repository is cleared after every handled view, once its query
                // criteria are in place.
                CacheManager.getCacheRepository().clearCachedData();
            } else if (viewName.equals("NCMComplianceCustomReportRuleGroupView")) {
                String rgIdString = request.getParameter("RGIDS");
                long[] rgId = NCMClientUtil.getInstance().getStringAsLongArray(rgIdString);
                // The rule-group view is filtered only by the group IDs listed in RGIDS.
                Criteria rgCri = new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), rgId, QueryConstants.IN);
                Criteria existingCriteria = query.getCriteria();
                existingCriteria = (existingCriteria != null) ? existingCriteria.and(rgCri) : rgCri;
                query.setCriteria(existingCriteria);
                super.setCriteria(query, viewCtx);
                CacheManager.getCacheRepository().clearCachedData();
            } else if (viewName.equals("NCMComplianceCustomReportRuleGroupDetailsView")) {
                String showCriteria = " ";
                showCriteria = request.getParameter("SHOW");
                String showCriteriaVal = "NONE";

                // Comparing from the constant side handles a missing SHOW parameter:
                // VIOLATED_RULES_ONLY maps to Violation, COMPLIANT_RULES_ONLY to Compliant, and
                // anything else, null included, maps to NONE and adds no status filter.
                if ("VIOLATED_RULES_ONLY".equals(showCriteria)) {
                    showCriteriaVal = "Violation";
                } else if ("COMPLIANT_RULES_ONLY".equals(showCriteria)) {
                    showCriteriaVal = "Compliant";
                }

                String resourceIdString1 = request.getParameter("RESOURCEID");
                Long resourceId = new Long(resourceIdString1);
                Criteria resCri = new Criteria(new Column("NCMResourceRuleStatus", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
                String rgIdString = request.getParameter("RGID");
                Long rgId = new Long(rgIdString);
                // The group's rules come back as a string and are parsed into IDs the same way as
                // the other ID lists, then combined with this single device.
                String rulesString = ComplianceUtil.getInstance().getRulesForRuleGroup(rgId);
                long[] ruleIds = NCMClientUtil.getInstance().getStringAsLongArray(rulesString);
                Criteria ruleCri = new Criteria(new Column("NCMResourceRuleStatus", "COMPRULE_ID"), ruleIds, QueryConstants.IN);
                ruleCri = ruleCri.and(resCri);

                if (!showCriteriaVal.equals("NONE")) {
                    Criteria showCri = new Criteria(new Column("NCMResourceRuleStatus", "STATUS"), showCriteriaVal, QueryConstants.EQUAL);
                    ruleCri = ruleCri.and(showCri);
                }

                Criteria existingCriteria = query.getCriteria();
                existingCriteria = (existingCriteria != null) ? existingCriteria.and(ruleCri) : ruleCri;
                query.setCriteria(existingCriteria);
                super.setCriteria(query, viewCtx);
                CacheManager.getCacheRepository().clearCachedData();
            }

            // This check is a separate if rather than another else-if; view IDs differ, so at most
            // one branch runs.
            if (viewName.equals("NCMComplianceCustomReportRuleGroupCSVReport")) {
                String showCriteria = " ";
                showCriteria = request.getParameter("SHOW");
                String showCriteriaVal = "NONE";

                if ("VIOLATED_RULES_ONLY".equals(showCriteria)) {
                    showCriteriaVal = "Violation";
                } else if ("COMPLIANT_RULES_ONLY".equals(showCriteria)) {
                    showCriteriaVal = "Compliant";
                }

                long[] resId = null;
                if ((request.getParameter("CRID") != null) && (!(request.getParameter("CRID").equals("null")))) {
                    String crIdString = request.getParameter("CRID");
                    Long crId = new Long(crIdString);
                    resId = CustomReportUtil.getInstance().getResourceIdsOfSavedCR(crId);
                }

                else if ((request.getParameter("RESOURCEIDS") != null) && (!(request.getParameter("RESOURCEIDS").equals("null")))) {
                    String resIdString = request.getParameter("RESOURCEIDS");
                    resId = NCMClientUtil.getInstance().getStringAsLongArray(resIdString);
                }

                else {
                    String dgIdString = request.getParameter("DGID");
                    Long dgId = new Long(dgIdString);
                    Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
                    resId = ComplianceUtil.getInstance().getResourcesForDeviceGroup(dgId, loginId);
                }

                // The CSV filter is built step by step, and each part is added only when present;
                // status, devices and groups combine with AND in that order.
                Criteria cri = null;

                if (!showCriteriaVal.equals("NONE")) {
                    Criteria showCri = new Criteria(new Column("NCMResourceRuleStatus", "STATUS"), showCriteriaVal, QueryConstants.EQUAL);
                    cri = showCri;
                }

                if (resId != null) {
                    Criteria resCri = new Criteria(new Column("NetworkElement", "RESOURCEID"), resId, QueryConstants.IN);
                    cri = (cri != null) ? resCri.and(cri) : resCri;
                }

                String rgIdString = request.getParameter("RGIDS");
                long[] rgIds = NCMClientUtil.getInstance().getStringAsLongArray(rgIdString);

                // A null group array skips the group filter instead of adding an IN over nothing.
                if (rgIds != null) {
                    Criteria rgCri = new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), rgIds, QueryConstants.IN);
                    cri = (cri != null) ? rgCri.and(cri) : rgCri;
                }

                Criteria existingCriteria = query.getCriteria();

                // When no part was built, the query's existing criteria are left exactly as they
                // were.
                if (cri != null) {
                    existingCriteria = (existingCriteria != null) ? existingCriteria.and(cri) : cri;
                }

                // CSV rows are sorted by device name in ascending order.
                SortColumn sc = new SortColumn("NetworkElement", "NETWORKELEMENTNAME", true);
                query.addSortColumn(sc);
                query.setCriteria(existingCriteria);
                super.setCriteria(query, viewCtx);
                CacheManager.getCacheRepository().clearCachedData();
            }
        }

        catch (Exception ex) {
            // The query is left as modified up to the failure point, and the inherited setCriteria
            // is not called.
            Logger.getLogger(ComplianceCustomReportsRuleGroupTRA.class.getName()).log(Level.WARNING, "Exception in Retreiving-", ex);
        }
    }
}
