/*
 * Narrows the table query of four compliance custom-report views, picked by the view's unique id,
 * before the base retriever runs it. Each branch reads request parameters, builds Criteria on
 * resource, policy, rule, rule group or status columns, and ANDs them onto any criteria the query
 * already has. The two device-level branches resolve resource ids the same way: from a saved
 * custom report, then an explicit id list, then a device group. Each branch then calls the base
 * setCriteria and clears the cache repository, and rethrows any failure as a RuntimeException
 * after logging it.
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

public class ComplianceCustomReportsPolicyTRA extends TableRetrieverAction {
    private static Logger logger = Logger.getLogger(ComplianceCustomReportsPolicyTRA.class.getName());

    /**
     * Adds filters to the query in place, and only when the view id matches one of the four names;
     * any other view gets no filter, and neither the base setCriteria nor the cache clearing runs
     * for it.
     */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {	
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        request.getParameter("RESOURCEID");
        if(viewName.equals("NCMComplianceCustomReportsDeviceView_Policy")){//No I18n 
            try{
                long[] resId = null;
                // Resource ids come from the first source present: CRID, then RESOURCEIDS, then
                // DGID. The literal text "null" counts as absent, so a page that sends CRID=null
                // falls through to the next source.
                if(request.getParameter("CRID")!=null && !request.getParameter("CRID").equals("null")){//No I18n
                    String crIdString=request.getParameter("CRID"); //No I18n
                    Long crId=new Long(crIdString);
                    resId = CustomReportUtil.getInstance().getResourceIdsOfSavedCR(crId);

                }
                else if(request.getParameter("RESOURCEIDS")!=null && !request.getParameter("RESOURCEIDS").equals("null")){//No I18n
                    String resIdString=request.getParameter("RESOURCEIDS");//No I18n
                    resId=NCMClientUtil.getInstance().getStringAsLongArray(resIdString);
                }
                else{
                    // The last fallback resolves the group's resources with the analyzed login id.
                    // If DGID is also missing, new Long throws, and the catch below logs and
                    // rethrows it.
                    String dgIdString=request.getParameter("DGID"); //No I18n
                    Long dgId=new Long(dgIdString);
                    Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
                    resId=ComplianceUtil.getInstance().getResourcesForDeviceGroup(dgId, loginId);
                }
                // A null id array adds no resource filter, so the view is limited only by the
                // criteria it already had.
                if(resId != null){
                    Criteria resCri = new Criteria(new Column("NetworkElement","RESOURCEID"),resId,QueryConstants.IN);//No I18n
                    Criteria existingCriteria=query.getCriteria();
                    // ANDing onto the existing criteria keeps the view's own filters rather than
                    // replacing them.
                    existingCriteria=(existingCriteria!=null)?existingCriteria.and(resCri):resCri;
                    query.setCriteria(existingCriteria);
                }
                // The base class runs after the query is narrowed, so it sees the combined
                // criteria. The cache is cleared only after that call.
                super.setCriteria(query, viewCtx);
                CacheManager.getCacheRepository().clearCachedData();
            }catch(Exception e){
                logger.log(Level.SEVERE, "Error in creating NCMComplianceCustomReportsDeviceView_Policy ",e);//No I18n
                throw new RuntimeException(e);
            }
        }
        else if(viewName.equals("NCMComplianceCustomReportPolicyView")){
            try{
                // POLICYIDS is a list of policy ids turned into a long array for an IN filter on
                // the policy table.
                String rgIdString = request.getParameter("POLICYIDS"); //No I18n
                long[] policyId=NCMClientUtil.getInstance().getStringAsLongArray(rgIdString);
                Criteria policyCri = new Criteria(new Column("NCMCompliancePolicy","COMPPOLICY_ID"),policyId,QueryConstants.IN);//No I18n
                Criteria existingCriteria=query.getCriteria();
                existingCriteria=(existingCriteria!=null)?existingCriteria.and(policyCri):policyCri;
                query.setCriteria(existingCriteria);
                super.setCriteria(query, viewCtx);
                CacheManager.getCacheRepository().clearCachedData();
            } catch(Exception ex){
                logger.log(Level.SEVERE, "Error in creating NCMComplianceCustomReportPolicyView ",ex);
                throw new RuntimeException(ex);
            }
        }
        else if(viewName.equals("NCMComplianceCustomReportPolicyDetailsView")){
            try{
                String showCriteria = " ";
                showCriteria = request.getParameter("SHOW");
                // SHOW maps to a stored status: VIOLATED_RULES_ONLY gives "Violation" and
                // COMPLIANT_RULES_ONLY gives "Compliant". An absent or unknown value keeps "NONE",
                // which means no status filter.
                String showCriteriaVal = "NONE";
                if("VIOLATED_RULES_ONLY".equals(showCriteria)){
                    showCriteriaVal = "Violation"; //No I18n
                }
                else if("COMPLIANT_RULES_ONLY".equals(showCriteria)){
                    showCriteriaVal = "Compliant" ; //No I18n
                }
                String policyIdString = request.getParameter("POLICYID"); //No I18n
                Long policyId = new Long(policyIdString);
                String resourceIdString=request.getParameter("RESOURCEID"); //No I18n
                // Rule groups come back from ComplianceUtil as a string and go through the same
                // string-to-long-array conversion used for id parameters.
                String ruleGroupIdString = ComplianceUtil.getInstance().getRuleGrpsForPolicy(policyId); //No I18n
                long[] ruleGroupIds=NCMClientUtil.getInstance().getStringAsLongArray(ruleGroupIdString);
                Long resourceId = new Long(resourceIdString);
                long[] ruleIds = ComplianceUtil.getInstance().getRulesForPolicy(policyId);
                Criteria policyCri = new Criteria(new Column("NCMCompliancePolicy","COMPPOLICY_ID"),policyId,QueryConstants.EQUAL);//No I18n
                Criteria ruleCri = new Criteria(new Column("NCMComplianceRule","COMPRULE_ID"),ruleIds,QueryConstants.IN);//No I18n
                Criteria ruleGroupCri = new Criteria(new Column("NCMRuleGroupToRuleMap","COMPRULEGROUP_ID"),ruleGroupIds,QueryConstants.IN);//No I18n
                Criteria resCri = new Criteria(new Column("NCMResourceRuleStatus","RESOURCEID"),resourceId,QueryConstants.EQUAL);//No I18n
                // The status filter is attached to the resource criterion, so it applies only to
                // this device's rule statuses.
                if(!showCriteriaVal.equals("NONE")){
                    Criteria showCri = new Criteria(new Column("NCMResourceRuleStatus","STATUS"),showCriteriaVal,QueryConstants.EQUAL);					
                    resCri = resCri.and(showCri);
                }
                Criteria existingCriteria=query.getCriteria();
                // The resulting filter is the resource (plus any status) AND the policy's rules
                // AND the policy's rule groups AND the policy id itself.
                Criteria cri = resCri.and(ruleCri).and(ruleGroupCri.and(policyCri));
                existingCriteria=(existingCriteria != null)?existingCriteria.and(cri):cri;
                query.setCriteria(existingCriteria);
                // Sorting on rule group id keeps the rules of each group together in the listing.
                SortColumn sc = new SortColumn("NCMRuleGroupToRuleMap","COMPRULEGROUP_ID",true); //No I18n 
                query.addSortColumn(sc);
                // The query asks for distinct rows, so duplicate rows across the joined tables
                // collapse into one.
                query.setDistinct(true);
                super.setCriteria(query, viewCtx);
                CacheManager.getCacheRepository().clearCachedData();

            }catch(Exception ex){
                logger.log(Level.SEVERE, "Error in creating NCMComplianceCustomReportPolicyDetailsView ",ex);
                throw new RuntimeException(ex);
            }
        }
        else if(viewName.equals("NCMComplianceCustomReportPolicyCSVReport")){
            try{
                String showCriteria = " ";
                showCriteria = request.getParameter("SHOW"); 
                String showCriteriaVal = "NONE";
                if("VIOLATED_RULES_ONLY".equals(showCriteria)){
                    showCriteriaVal = "Violation"; //No I18n
                }
                else if("COMPLIANT_RULES_ONLY".equals(showCriteria)){
                    showCriteriaVal = "Compliant" ; //No I18n
                }
                // Unlike the details view, the CSV branch takes several policies and several
                // devices, resolved with the same CRID, RESOURCEIDS, DGID order as the device
                // view.
                String policyIdString = request.getParameter("POLICYIDS"); //No I18n
                long[] policyIds = NCMClientUtil.getInstance().getStringAsLongArray(policyIdString);
                long[] resIds = null;
                if(request.getParameter("CRID")!=null && !request.getParameter("CRID").equals("null")){//No I18n
                    String crIdString=request.getParameter("CRID"); //No I18n
                    Long crId=new Long(crIdString);
                    resIds=CustomReportUtil.getInstance().getResourceIdsOfSavedCR(crId);
                }
                else if(request.getParameter("RESOURCEIDS")!=null && !request.getParameter("RESOURCEIDS").equals("null")){//No I18n
                    String resIdString=request.getParameter("RESOURCEIDS"); //No I18n
                    resIds=NCMClientUtil.getInstance().getStringAsLongArray(resIdString);
                }
                else{
                    String dgIdString=request.getParameter("DGID");//No I18n
                    Long dgId=new Long(dgIdString);
                    Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
                    resIds=ComplianceUtil.getInstance().getResourcesForDeviceGroup(dgId, loginId);
                }
                Criteria policyCri = new Criteria(new Column("NCMCompliancePolicy","COMPPOLICY_ID"),policyIds,QueryConstants.IN);//No I18n
                // The filter is built step by step because each part is optional. For example,
                // with no resource ids and SHOW=VIOLATED_RULES_ONLY, cri becomes just the
                // "Violation" status filter. It is then ANDed with the policy filter.
                Criteria cri = null;
                if(resIds != null){
                    Criteria resCri = new Criteria(new Column("NCMResourceRuleStatus","RESOURCEID"),resIds,QueryConstants.IN);//No I18n
                    cri=resCri;
                }
                if(!showCriteriaVal.equals("NONE")){
                	Criteria showCri = new Criteria( new Column("NCMResourceRuleStatus","STATUS"),showCriteriaVal,QueryConstants.EQUAL);//No I18n
                	cri = (cri!=null)?cri.and(showCri):showCri;
                }
                Criteria existingCriteria=query.getCriteria();
                // The policy filter is always present, so the CSV query is limited to the
                // requested policies even when no other filter applies.
                Criteria criteria = (cri!=null)?cri.and(policyCri):policyCri;
                existingCriteria=(existingCriteria!=null)?existingCriteria.and(criteria):criteria;
                query.setCriteria(existingCriteria);
                // The export rows are ordered by device name.
                SortColumn sc = new SortColumn ("NetworkElement","NETWORKELEMENTNAME",true);//No I18n 
                query.addSortColumn(sc);
                super.setCriteria(query, viewCtx);
                CacheManager.getCacheRepository().clearCachedData();
            }catch(Exception ex){
                logger.log(Level.SEVERE, "Error in creating NCMComplianceCustomReportPolicyCSVReport ",ex);
                throw new RuntimeException(ex);
            }
        }
    }
}
