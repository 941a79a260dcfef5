/*
 * Runs an ad hoc compliance check for one resource against either a stored config version or a
 * draft. The policies used are either those already assigned to the resource or those picked in
 * the request. The policy data and the checker's result map are stored as POLICY_DATA and
 * RESULT_MAP for rendering.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionDraftCompCheckResultVC extends DefaultViewController {
	private static Logger logger = Logger.getLogger(VersionDraftCompCheckResultVC.class.getName());
	public VersionDraftCompCheckResultVC() {
	}

	public String processPreRendering(ViewContext viewCtx,
                                    HttpServletRequest request,HttpServletResponse response, String viewUrl) throws Exception 
    {	
    	Long resourceId = new Long(request.getParameter("RESOURCEID"));
    	logger.finest("processPreRendering in VersionDraftCompCheckResultVC, resourceId : "+resourceId);
    	// The resource name is not looked up here; the RESOURCENAME parameter is passed to the
    	// checker as sent.
    	String resName = request.getParameter("RESOURCENAME");
    	ComplianceUtil compUtil = ComplianceUtil.getInstance();
    	ComplianceChecker compChecker = ComplianceChecker.getInstance();
    	DataObject policyDO = null;
    	String selectionType = request.getParameter("SELECTION_TYPE");
    	// SELECTION_TYPE must be present. Any value other than ASSIGNED or SELECTED leaves
    	// policyDO null, and null is passed to the checker.
    	if(selectionType.equals("ASSIGNED")){//original assigned policies
    		policyDO = compChecker.getPolicyDataForResource(resourceId);
    	}else if(selectionType.equals("SELECTED")){
    		String[] policyIds = request.getParameterValues("POLICY_ID");
    		// A missing POLICY_ID parameter yields an empty id array, not an exception.
    		int size = (policyIds == null) ? 0 : policyIds.length;
    		long[] newPolicyArr = new long[size];
    		for(int i =0;i<size;i++){
    			newPolicyArr[i] = new Long(policyIds[i]);
    		}
    		policyDO = compUtil.getCompletePolicyData(newPolicyArr);
    	}
    	logger.finest("Policy Data DO for adhoc compliance check : " + policyDO);
    	
    	HashMap returnMap = null;
    	String versionId = request.getParameter("VERSION_ID");
    	String draftId = request.getParameter("DRAFT_ID");
        // VERSION_ID wins when both ids are sent. When neither is sent, no check runs and
        // RESULT_MAP is stored as null.
        if(versionId != null){
        	returnMap = compChecker.runComplianceCheckOnVersion(resourceId,resName,new Long(versionId),policyDO);
        }else if(draftId != null){
        	returnMap = compChecker.runComplianceCheckOnDraft(resourceId,resName,new Integer(draftId),policyDO);
        }
        request.setAttribute("RESULT_MAP",returnMap);
        request.setAttribute("POLICY_DATA", policyDO);
        return super.processPreRendering(viewCtx,request,response,viewUrl);
    }

}
