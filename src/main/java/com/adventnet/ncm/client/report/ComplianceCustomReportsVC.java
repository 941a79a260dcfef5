/*
 * Fills the resource-rule-status table for compliance custom-report views before the page renders,
 * then lets the transactional controller continue. With CUSTOMREPORTID, it reads the saved
 * report's devices and compliance selection; without it, devices and the rule, rule-group or
 * policy choice come from the request. A policy choice is expanded into its rule groups, and each
 * group list is passed to the rule-group fill method. Every event in the transaction is answered
 * with a response naming NCMCustomReportsView.cc.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ComplianceCustomReportsVC extends TxnViewController {
    
    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception{
        
    try {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        // A saved report id takes priority. The request's own selection is used only when
        // CUSTOMREPORTID is absent.
        String crIdString = request.getParameter("CUSTOMREPORTID");
        if (crIdString !=null){
                Long cr_id = new Long (crIdString);
                Criteria cri = new Criteria(new Column("NCMComplianceCustomReports","COMP_CUSTOMREPORTID"),cr_id,QueryConstants.EQUAL);
                // All NCMComplianceCustomReports rows are loaded, and this report's COMP_CRITERIA
                // value is then picked out in memory with cri.
                DataObject dobj = persistence.get("NCMComplianceCustomReports",(Criteria)null);
                Join join = new Join("NCMComplianceCustomReports","NCMCustomReports",new String[] { "COMP_CUSTOMREPORTID" }, new String[] { "CUSTOMREPORTID" }, Join.LEFT_JOIN);
                dobj.addJoin(join);
                Long queryId = (Long) dobj.getValue("NCMComplianceCustomReports", "COMP_CRITERIA", cri);
                QueryUtil.getSelectQuery(queryId);
                long[] resIdArr = CustomReportUtil.getInstance().getResourceIdsOfSavedCR(cr_id);
                HashMap complianceDetailsMap = CustomReportUtil.getInstance().complianceDetailsOfSavedCR(cr_id);
                String complianceOption = (String) complianceDetailsMap.get("COMP_OPTION");
                long[] complianceSelectionDetails = (long[]) complianceDetailsMap.get("VALUE");
				//handling cases if devices are not available as criteria saved is a list of devices.
                if (resIdArr !=null){
                // The saved option says which kind of id VALUE holds: policies, rule groups or
                // rules. When the saved report resolves to no devices, nothing is filled.
                if (complianceOption.equals("POLICYIDS")) {
                         long[] policyIdArr = complianceSelectionDetails;
                         // Each policy is expanded to its rule-group id string, which is parsed
                         // and filled on its own, so the fill runs once per policy.
                         for(int i=0; i< policyIdArr.length;i++) {
                             String ruleGrpString = ComplianceUtil.getInstance().getRuleGrpsForPolicy(policyIdArr[i]);
                             long[] rgIdArr = NCMClientUtil.getInstance().getStringAsLongArray(ruleGrpString);
                             CustomReportUtil.getInstance().fillResRuleStatusTable_RG(resIdArr,rgIdArr);
                         }
                    }
                else if (complianceOption.equals("RGIDS"))  {
                         long[] rgIdArr = complianceSelectionDetails;
                         CustomReportUtil.getInstance().fillResRuleStatusTable_RG(resIdArr,rgIdArr);
                    
                    }
                else if (complianceOption.equals("RULEIDS"))  {
                      long[] ruleIdArr = complianceSelectionDetails;
                      CustomReportUtil.getInstance().fillResRuleStatusTable(resIdArr,ruleIdArr);
                    }
            }
            }
        else {
            long[] resIdArr;
            String ruleIds;
        // Devices come from RESOURCEIDS unless it is absent or the text "null". In that case DGID
        // is required and is resolved for the analyzed login.
        if (request.getParameter("RESOURCEIDS") != null && !request.getParameter("RESOURCEIDS").equals("null"))
        {
                String resIdString = request.getParameter("RESOURCEIDS");
                resIdArr = NCMClientUtil.getInstance().getStringAsLongArray(resIdString);
        }
        else /* device groups saved or current object (Compliance  --> Device Groups--> Show Devices) */
        {
                String dgIdString = request.getParameter("DGID");
                Long dgId = new Long(dgIdString);
                Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
                resIdArr = ComplianceUtil.getInstance().getResourcesForDeviceGroup(dgId,loginId);
        }
         String ruleGroupIds, policyIds;
                ruleIds = request.getParameter("RULEIDS");
                ruleGroupIds = request.getParameter("RGIDS");
                policyIds = request.getParameter("POLICYIDS");
                // Only the first supplied selection is used, in the order RULEIDS, RGIDS,
                // POLICYIDS. For example, a request with both RULEIDS and POLICYIDS fills by rules
                // alone.
                if (ruleIds != null) {
                    long[] ruleIdArr = NCMClientUtil.getInstance().getStringAsLongArray(ruleIds);
					
                    CustomReportUtil.getInstance().fillResRuleStatusTable(resIdArr,ruleIdArr);
                }
                else if ( ruleGroupIds!=null) {
                    long[] rgIdArr = NCMClientUtil.getInstance().getStringAsLongArray(ruleGroupIds);
                    CustomReportUtil.getInstance().fillResRuleStatusTable_RG(resIdArr,rgIdArr);
                }
                else if (policyIds != null) {
                    long[] policyIdArr = NCMClientUtil.getInstance().getStringAsLongArray(policyIds);
                    for(int i=0; i< policyIdArr.length;i++) {
                         String ruleGrpString = ComplianceUtil.getInstance().getRuleGrpsForPolicy(policyIdArr[i]);
                         long[] rgIdArr = NCMClientUtil.getInstance().getStringAsLongArray(ruleGrpString);
                         CustomReportUtil.getInstance().fillResRuleStatusTable_RG(resIdArr,rgIdArr);
                    }
                    
                }
            }
    }
    catch (Exception e)
    {
            // Errors are logged at SEVERE, and rendering still continues through the parent below.
            Logger.getLogger(ComplianceCustomReportsVC.class.getName()).log(Level.SEVERE,"Exception in ComplianceCustomreportsViewController",e);
    }
    // Reached on both the success and the failure path, so the parent's pre-rendering always runs.
    return super.processPreRendering(viewCtx, request, response, viewUrl);		
    }
    
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception
    {
       // Every event type gets the same response: success true, the MSG key and
       // NCMCustomReportsView.cc. eventType is not examined.
       return WebViewAPI.sendResponse(request,response,true,"MSG",null,"NCMCustomReportsView.cc");
       
    }
}
