/*
 * Loads the data for a policy's page into request attributes before the default view model update.
 * POLICY_ROW holds the NCMCompliancePolicy row for the COMPPOLICY_ID parameter.
 * RESOURCES_FOR_POLICY holds that policy's resource ids for the analyzed login, and
 * PolicyDataTableRetrieverAction reuses them when filtering its table. The policy count summary is
 * also placed in the request.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View Controller for the data page for a policy
 * 
 */
public class PolicyDataPageViewController extends DefaultViewController
{

    private static Logger logger = Logger.getLogger(PolicyDataPageViewController.class.getName());
    
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        
        HttpServletRequest request = viewCtx.getRequest();
				Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
        // A missing or non-numeric COMPPOLICY_ID throws here and stops the update before anything
        // is set.
        Long policyId = new Long(request.getParameter("COMPPOLICY_ID"));
                
        logger.finest("updateViewModel in PolicyDataPageViewController called, policyId : "+policyId + " loginId : "+loginId);
        
        Row compRow = new Row("NCMCompliancePolicy");
        compRow.set("COMPPOLICY_ID",policyId);
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dObj = persistence.get("NCMCompliancePolicy",compRow);
        compRow = dObj.findRow(compRow);
        request.setAttribute("POLICY_ROW",compRow);
        long[] resourceArr = ComplianceUtil.getInstance().getResourcesForPolicy(policyId, loginId);
        request.setAttribute("RESOURCES_FOR_POLICY",resourceArr);
        ComplianceClientUtil.getInstance().setPolicyCountSummaryInReq(request);
        // The parent update runs last, so the view sees every attribute set above.
        super.updateViewModel(viewCtx);
        
    }
}
