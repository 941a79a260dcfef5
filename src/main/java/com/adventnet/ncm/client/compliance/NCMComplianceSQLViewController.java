/*
 * Supplies the values that the compliance report SQL views substitute for their placeholder
 * variables, building each from request parameters, the session and ComplianceUtil. The presence
 * of DEVICE_GROUP_ID switches between the device group report and the policy report. RESCRITERIA
 * and SEARCH_CRI record the current search text in the session under report-specific keys, and
 * POLICY_REPORT_SEARCH_CRI and DG_REPORT_SEARCH_CRI read those keys back through
 * ComplianceUtil.getReportSearch. Criteria that cannot be built yield 1=0 so the view shows no
 * rows, absent filters yield 1=1 as a no-op, and unknown names fall through to the default
 * handling.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.SqlViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMComplianceSQLViewController extends SqlViewController {    
    private static Logger logger = Logger.getLogger(NCMComplianceSQLViewController.class.getName());
    
    @Override
    public String getVariableValue(ViewContext viewCtx,String variableName) {
        HttpServletRequest request = viewCtx.getRequest();
        String policyId = request.getParameter("COMPPOLICY_ID");
        String dgId = request.getParameter("DEVICE_GROUP_ID");
        ComplianceUtil compUtil = ComplianceUtil.getInstance();
        // Any DEVICE_GROUP_ID value, even an empty one, marks a device group report, and
        // COMPPOLICY_ID is then not used for the resource lookup.
        boolean isDGReport = dgId!=null ? true : false;
        
        if ("COMPPOLICY_ID".equals(variableName)) {
            return policyId;
        }
        else if("COMPRULE_ID".equals(variableName)){
            return request.getParameter("COMPRULE_ID");
        } else if("DEVICE_GROUP_ID".equals(variableName)){
            return request.getParameter("DEVICE_GROUP_ID");
        }
        else if("RESCRITERIA".equals(variableName)){
            try {
                // Resource ids are looked up for the current login, from the policy or from the
                // device group depending on the report type; a missing or non-numeric id throws
                // and ends in the 1=0 return.
                Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);
                long[] resArray = null;
                if(!isDGReport)
                    resArray = compUtil.getResourcesForPolicy(new Long(policyId), loginId);
                else {
                    resArray = compUtil.getResourcesForDeviceGroup(new Long(dgId),loginId);
                }
                Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resArray, QueryConstants.IN);
                // CSV export views skip the session bookkeeping and the status filter, so an
                // export carries only the resource restriction and the search criteria.
                if(!viewCtx.getModel().getViewName().contains("CSV")) {    
                    String searchValues = (String)viewCtx.getURLStateParameter("SEARCH_VALUE");
                    // The URL state value takes precedence, and the view's stored state value is
                    // used only when the URL has none.
                    searchValues = searchValues==null ? (String)viewCtx.getStateParameter("SEARCH_VALUE") : searchValues;
                    if(isDGReport)
                        request.getSession().setAttribute(ComplianceUtil.dgReportResourceSearch, searchValues);
                    else
                        request.getSession().setAttribute(ComplianceUtil.policyReportResourceSearch, searchValues);
                    // Status 0 selects violated rules, 1 compliant rules and null results with no
                    // data; any other option adds no filter. For example, VIOLATED_RULES_ONLY with
                    // resources 5 and 7 gives RESOURCEID IN (5,7) AND STATUS = 0.
                    if(request.getParameter("SHOW_RESULT_CONTENT") != null) {
                        String option = request.getParameter("SHOW_RESULT_CONTENT");
                        if (option.equals("VIOLATED_RULES_ONLY")) {
                            Criteria statusCri = new Criteria(new Column("NCMResourceRuleMap","STATUS"), 0, QueryConstants.EQUAL);
                            criteria = criteria.and(statusCri);
                        } else if (option.equals("COMPLIANT_RULES_ONLY")) {
                            Criteria statusCri = new Criteria(new Column("NCMResourceRuleMap","STATUS"), 1, QueryConstants.EQUAL);
                            criteria = criteria.and(statusCri);
                        } else if (option.equals("DATA_NOT_AVAIL")) {
                            Criteria statusCri = new Criteria(new Column("NCMResourceRuleMap","STATUS"), null, QueryConstants.EQUAL);
                            criteria = criteria.and(statusCri);
                        }
                    }
                }
                String resourcesCriString = criteria.toString();
                // The framework's search criteria are appended with AND, so the resource
                // restriction and the user's search both apply.
                return resourcesCriString + " AND  " + super.getSearchCriteria(viewCtx);
            } catch(Exception e){
                logger.log(Level.SEVERE,"EXCEPTION in getVariableValue for variable RESCRITERIA",e);
                // 1=0 makes the substituted condition false, so a failure shows an empty table
                // instead of an unrestricted one.
                return "1=0";
            }
         } else if("SEARCH_CRI".equals(variableName)) {            
            String searchValues = (String)viewCtx.getURLStateParameter("SEARCH_VALUE");
            searchValues = searchValues==null ? (String)viewCtx.getStateParameter("SEARCH_VALUE") : searchValues;
            if(isDGReport)
               request.getSession().setAttribute(ComplianceUtil.dgReportRuleSearch, searchValues);
            else
               request.getSession().setAttribute(ComplianceUtil.policyReportRuleSearch, searchValues);
            // Records the rule search for the report search criteria, then returns the framework's
            // own search criteria unchanged.
            return super.getSearchCriteria(viewCtx);            
        } else if("POLICYCRI".equals(variableName)) {
            HashMap map = new HashMap();
            try{
            // The map's keys are policy ids held as strings, parsed here into a long array for an
            // IN criteria; a null or non-numeric dgId throws and returns 1=0.
            map = ComplianceUtil.getInstance().getPolicyNamesAssociatedToDG(new Long(dgId));
            long[] policyIds = new long[map.size()];
            
            int i=0;
            
            for(Iterator it = map.keySet().iterator();it.hasNext();){
                
                long policy_id = Long.valueOf((String)it.next());
                policyIds[i] = policy_id;
                i++;
                
            }
            Criteria cri = new Criteria(new Column("NCMResourcePolicyMap","COMPPOLICY_ID"),policyIds,QueryConstants.IN);
            return cri.toString();
            }catch(Exception ex){
                logger.log(Level.SEVERE,"Excpetion in getVariblaeValue for POLICYCRI for dgId "+dgId,ex);
                return "1=0";
            }

        } else if("POLICY_REPORT_SEARCH_CRI".equals(variableName)) {
            Criteria cri =null;
            String resourceSearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.policyReportResourceSearch);
            String ruleSearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.policyReportRuleSearch);
            if(resourceSearch!=null)    
               cri = new Criteria(new Column("Resources","RESOURCENAME"),"%"+resourceSearch+"%",QueryConstants.LIKE);
            if(ruleSearch!=null){
               Criteria ruleCri =new Criteria(new Column("NCMComplianceRule","COMPRULE_NAME"),"%"+ruleSearch+"%",QueryConstants.LIKE);
               // The OR on a null rule name keeps rows with no rule, so a rule search does not
               // drop resources lacking rule results. With resource text r and rule text x the
               // result is RESOURCENAME LIKE %r% AND (COMPRULE_NAME LIKE %x% OR COMPRULE_NAME IS
               // NULL).
               ruleCri= ruleCri.or(new Criteria(new Column("NCMComplianceRule","COMPRULE_NAME"),null,QueryConstants.EQUAL)); 
               cri = (cri!=null) ? cri.and(ruleCri) : ruleCri ;
            }
            // With neither search stored, 1=1 leaves the placeholder as a no-op.
            String toReturn = (cri!=null) ? cri.toString() : "1=1";
            return toReturn;
        } else if("DG_REPORT_SEARCH_CRI".equals(variableName)) {
            Criteria cri = null;
            String policySearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.dgReportPolicySearch);
            String resourceSearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.dgReportResourceSearch);
            String ruleSearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.dgReportRuleSearch);
            if(policySearch!=null){
               Criteria policyCri = new Criteria(new Column("NCMCompliancePolicy","COMPPOLICY_NAME"),"%"+policySearch+"%",QueryConstants.LIKE);
               // As with rules, rows with a null policy name still match a policy search.
               policyCri= policyCri.or(new Criteria(new Column("NCMCompliancePolicy","COMPPOLICY_NAME"),null,QueryConstants.EQUAL));               
               cri = policyCri;
            }
            if(resourceSearch!=null){    
               Criteria resCri = new Criteria(new Column("Resources","RESOURCENAME"),"%"+resourceSearch+"%",QueryConstants.LIKE);
               // Each further search is ANDed onto whatever was built before, in the order policy,
               // resource, rule.
               cri = (cri!=null) ? cri.and(resCri) : resCri;
            }
            if(ruleSearch!=null){
               Criteria ruleCri =new Criteria(new Column("NCMComplianceRule","COMPRULE_NAME"),"%"+ruleSearch+"%",QueryConstants.LIKE);
               ruleCri= ruleCri.or(new Criteria(new Column("NCMComplianceRule","COMPRULE_NAME"),null,QueryConstants.EQUAL)); 
               cri = (cri!=null) ? cri.and(ruleCri) : ruleCri ;
            }
            String toReturn = (cri!=null) ? cri.toString() : "1=1";
            return toReturn;
        }  else if("REPORT_CRI".equals(variableName)) {
            Criteria cri = null;
            // Uses the same status mapping as RESCRITERIA, but on its own and for every view
            // including CSV ones; a missing or unknown option gives 1=1.
            if(request.getParameter("SHOW_RESULT_CONTENT") != null) {
                    String option = request.getParameter("SHOW_RESULT_CONTENT");
                    if (option.equals("VIOLATED_RULES_ONLY")) {
                        cri = new Criteria(new Column("NCMResourceRuleMap","STATUS"), 0, QueryConstants.EQUAL);                            
                    } else if (option.equals("COMPLIANT_RULES_ONLY")) {
                        cri = new Criteria(new Column("NCMResourceRuleMap","STATUS"), 1, QueryConstants.EQUAL);                            
                    } else if (option.equals("DATA_NOT_AVAIL")) {
                        cri = new Criteria(new Column("NCMResourceRuleMap","STATUS"), null, QueryConstants.EQUAL);                            
                    }
            }
            String toReturn = (cri!=null) ? cri.toString() : "1=1";
            return toReturn;
        }    
        return super.getVariableValue(viewCtx,variableName);
    }
    
}
