/*
 * Runs an ad hoc compliance test on a set of devices and hands the outcome to the view through
 * request attributes. The device ids come from the device chooser: either the members of a chosen
 * device group, or the values in the chooser query's criteria. The request then supplies rule ids,
 * rule group ids or policy ids, checked in that order. The matching ComplianceChecker call fills
 * RESULT_MAP, and the policy case also sets POLICY_DATA, NOT_TESTED_DO and TEST_TYPE. Any event
 * sent to this view forwards back to the root view URL.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class RuleAdhocTestResultVC extends TxnViewController{
	
	private static Logger logger = Logger.getLogger(RuleAdhocTestResultVC.class.getName());
	
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception{
		logger.finest("processPreRendering in RuleAdhocTestResultVC called");
		long[] resourceIds = null;
		// A selected device group takes precedence; only when none is selected are the individual
		// resources read from the chooser's select query.
		boolean dg_selected = DeviceChooserUtil.getInstance().isDeviceGroupSelected(request);
		if(dg_selected)
		{
			DeviceChooserUtil deviceChooserUtil = DeviceChooserUtil.getInstance();
			Long dg_id = deviceChooserUtil.getDeviceGroupId(request);
			List resources = deviceChooserUtil.getAssociatedResourceIdsForUser(dg_id,request);
			logger.log(Level.FINEST,"Resources present in the DeviceGroup({0}) : {1}", new Object[]{dg_id,resources});
			int size = resources.size();
			resourceIds = new long[size];
			for (int i = 0;i<size ;i++ ) {
				// Each list element is cast to Long and unboxed, so an element of any other type
				// raises ClassCastException.
				resourceIds[i] = (Long)resources.get(i);
			}
		}
		else
		{
			SelectQuery sq = DeviceChooserUtil.getInstance().getSelectQuery(request);
			// The ids sit on the right-hand side of the query's top criteria, cast here to
			// String[]. Each is parsed below, so {"101","205"} becomes {101, 205}, and a
			// non-numeric string throws NumberFormatException.
			String[] resources = (String[])sq.getCriteria().getRightCriteria().getValue();
			int size = resources.length;
			resourceIds = new long[size];
			for (int i = 0;i<size ;i++ ) {
				resourceIds[i] = new Long(resources[i]);
			}
		}
		String configType = request.getParameter("CONFIG_TYPE");
		logger.finest("Config Type to test : "+ configType);
		HashMap resultMap = null;
		long[] ruleIds = null;
		// Only the first non-null array of these three is used, so rule group or policy ids sent
		// alongside rule ids are ignored.
		String[] compRuleIds = request.getParameterValues("COMPRULE_ID");     
		String[] compRGIds = request.getParameterValues("COMPRULEGROUP_ID");
		String[] compPolicyIds = request.getParameterValues("COMPPOLICY_ID");
		if(compRuleIds != null){
			int ruleCount = compRuleIds.length;
			ruleIds = new long[ruleCount];
			for(int i=0 ;i< ruleCount; i++){
				ruleIds[i] = new Long(compRuleIds[i]);
			}
			// Both this call and the rule group call pass the ids in the same long array, and the
			// last argument is the only difference between them: true here, false for rule groups.
			resultMap = ComplianceChecker.getInstance().runRuleRGAdhocTest(ruleIds, resourceIds, configType, true);
		}else if(compRGIds != null){
			int rgCount = compRGIds.length;
			ruleIds = new long[rgCount];
			for(int i=0 ;i< rgCount; i++){
				ruleIds[i] = new Long(compRGIds[i]);
			}
			resultMap = ComplianceChecker.getInstance().runRuleRGAdhocTest(ruleIds, resourceIds, configType, false);
		}else if(compPolicyIds != null){
			int size = compPolicyIds.length;
			long[] newPolicyArr = new long[size];
			for ( int i =0 ; i< size;i++){
				newPolicyArr[i] = new Long (compPolicyIds[i]);
			}
			// The complete policy data is handed to the checker and also stored as POLICY_DATA for
			// the view.
			DataObject policyDO = ComplianceUtil.getInstance().getCompletePolicyData(newPolicyArr);
			logger.finest("Policy Data DO for adhoc policy check : " + policyDO);
			request.setAttribute("POLICY_DATA", policyDO);
			resultMap = ComplianceChecker.getInstance().runPolicyAdhocTest(resourceIds, policyDO, configType);
			DataObject notTestedDO= (DataObject)resultMap.get("NOT_TESTED_DO");
			if(notTestedDO != null){//The not-tested data is passed on separately
				request.setAttribute("NOT_TESTED_DO", notTestedDO);//and removed from the result map
				resultMap.remove("NOT_TESTED_DO");
			}
			// TEST_TYPE is set only for policy tests, so its absence marks a rule or rule group
			// test.
			request.setAttribute("TEST_TYPE","POLICY_ADHOC");
		}
		logger.finest("Result Map : " + resultMap);
		// When none of the three id parameters was sent, resultMap is still null, and null is what
		// gets stored.
		request.setAttribute("RESULT_MAP", resultMap);
		request.setAttribute("CONFIG_TYPE", configType);
		return super.processPreRendering(viewCtx,request,response,viewUrl);
	}
	/**
	 * No transactional work is done for any event; the request is forwarded to its root view URL.
	 */
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception {
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
	
}
