/*
 * Lets a user choose which compliance policies apply to one device. updateViewModel puts every
 * available policy into request attributes for the page, along with the policies mapped straight
 * to the device and those it gets through device groups. processEventInTxn reads the checked
 * boxes, adds missing NCMPolicyResourceMap rows, deletes unchecked ones and saves them in one
 * update, then may schedule a compliance check. On any error it marks the transaction for
 * rollback, and except on the demo return it adds a message and forwards to the root view.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DDManagePolicyAssociation extends TxnViewController{
	
	private static Logger logger = Logger.getLogger(DDManagePolicyAssociation.class.getName());
	
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		// RESOURCEID must parse as a long below, else updateViewModel throws before any mapping
		// attribute is set.
		String resourceId = request.getParameter("RESOURCEID");
		logger.finest("updateViewModel in DDManagePolicyAssociation, resourceId : " + resourceId);
		
		ComplianceUtil compUtil = ComplianceUtil.getInstance();
		
		DataObject allPoliciesDO = compUtil.getAllAvailablePolicies();
		request.setAttribute("ALL_POLICIES_DATA", allPoliciesDO);
		
		// A one-element array, because the ComplianceUtil lookups take several resources at once.
		long[] resourceIds = {new Long(resourceId)};
		DataObject dObj = compUtil.getPoliciesMappedToResources(resourceIds);
		
		ArrayList mappedToResList = new ArrayList();
		// Only COMPPOLICY_ID values are kept, so the page can check the boxes of directly mapped
		// policies.
		Iterator itr = dObj.getRows("NCMPolicyResourceMap");
		while(itr.hasNext()){
			mappedToResList.add(((Row)itr.next()).get("COMPPOLICY_ID"));
		}
		
		ArrayList mappedToDGList = new ArrayList();
		HashMap dummyMap = new HashMap();
		// The group-mapped policy ids come back through mappedToDGList; the map is passed as an
		// argument and not read afterwards.
		compUtil.getPoliciesMappedToDG(resourceIds, dummyMap, mappedToDGList);
		
		logger.finest("Policies mapped to resource : " + mappedToResList);
		logger.finest("Policies mapped to DG : " + mappedToDGList);
		
		request.setAttribute("MAPPED_TO_RESOURCE", mappedToResList);
		request.setAttribute("MAPPED_TO_DG", mappedToDGList);
		
		// Called last so the attributes are already in place when the base controller builds the
		// view.
		super.updateViewModel(viewCtx);
	}

	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception{
		logger.finest("processEventInTxn in DDManagePolicyAssociation called");
		String resId = request.getParameter("RESOURCEID");
		logger.finest("ResourceId is : " + resId);
		String msgKey = "ncm.devicePolicyAssociationSuccess";
		boolean isSuccessMsg = true;
		try{
			// Demo users get a restriction message and an early forward; nothing is read or saved,
			// and the message step at the end is skipped.
			if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
				NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
				return new ActionForward(WebViewAPI.getRootViewURL(request));
			}
			
			Long resourceId = new Long(resId);
			
			String countStr = request.getParameter("POLICY_COUNT");
			ArrayList newPolicyList = new ArrayList();
			// One is added because the loop bound is exclusive: POLICY_COUNT "3" gives 4 and reads
			// POLICY_COUNT_1 to POLICY_COUNT_3. Unchecked boxes are not sent, return null and are
			// skipped. A missing or non-numeric count throws into the outer catch.
			int policyCount = new Integer(countStr).intValue() + 1;
			for(int i = 1; i < policyCount; i++){
				String cbValue = request.getParameter("POLICY_COUNT_"+i);
				if(cbValue != null){
					newPolicyList.add(new Long(cbValue));
				}
			}
			logger.finest("Policy Association to be updated : " + newPolicyList);
			
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			
			Criteria criteria = new Criteria(new Column("NCMPolicyResourceMap", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			// Loads every current mapping row of the device; the loop then edits this object in
			// memory.
			DataObject policyResMapDO = persistence.get("NCMPolicyResourceMap", criteria);
			logger.finest("Currently mapped policies : " + policyResMapDO);
			
			int size = newPolicyList.size();
			long [] newPolicyArr = new long[size];
			Column policyIdCol = new Column("NCMPolicyResourceMap", "COMPPOLICY_ID");
			Long policyId = null;
			Row policyResMapRow = null;
			for(int i = 0; i < size; i++){
				policyId = (Long)newPolicyList.get(i);
				criteria = new Criteria(policyIdCol, policyId, QueryConstants.EQUAL);
				// An existing row for the policy is left untouched, so re-checking a mapped policy
				// adds no duplicate.
				policyResMapRow = policyResMapDO.getRow("NCMPolicyResourceMap", criteria);
				if(policyResMapRow == null){
					policyResMapRow = new Row("NCMPolicyResourceMap");
					policyResMapRow.set("COMPPOLICY_ID", policyId);
					policyResMapRow.set("RESOURCEID", resourceId);
					
					policyResMapDO.addRow(policyResMapRow);
				}
				// Every selected id, new or old, goes into the array so the NOT_IN delete keeps
				// its row.
				newPolicyArr[i] = policyId.longValue();
			}
			// remove mappings for policies no longer selected
			criteria = new Criteria(policyIdCol, newPolicyArr, QueryConstants.NOT_IN);
			policyResMapDO.deleteRows("NCMPolicyResourceMap", criteria);
			logger.finest("PolicyResourceMap DO to be updated : " + policyResMapDO);
			// One update writes both the added rows and the deletions.
			persistence.update(policyResMapDO);
			
			String runCompCheckStatus = request.getParameter("RUNCOMPCHECK_STATUS");
			// Only "true", in any letter case, asks for a check after saving.
			if((runCompCheckStatus != null) && (runCompCheckStatus.equalsIgnoreCase("true"))){
					long[] resourceIds = {resourceId.longValue()};
					Long [] resIdArr = {resourceId};
					String loginName = request.getUserPrincipal().getName();
					try
					{
						DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
						
						// Its result is not used; an NCMException thrown here lands in the inner
						// catch, which logs the reason and leaves the plain success message for
						// the saved association.
						deviceMgmtUtils.performStatusCheck(resourceId);
						boolean resourceBackedUp = NCMClientUtil.getInstance().isResourceBackedup(resourceId);
						
						// Without a backup no check runs and a failure message is shown, but the
						// new mapping stays saved.
						if(resourceBackedUp){
							deviceMgmtUtils.setInprogressStatusForOperation(resIdArr, loginName, "ComplianceCheck");
							
							ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(resourceIds, loginName);
							// The status is set to in progress first, then the task runs on the
							// shared executor 50 ms later, so the response does not wait for the
							// check.
							NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 50, TimeUnit.MILLISECONDS);
							msgKey = "ncm.devicePolicyAssociationRunSuccess";
						}
						else{
							logger.finest("Cannot run compliance check. Device not backed up");
							msgKey = "ncm.devicePolicyAssociationRunFailure";
							isSuccessMsg = false;
						}
					}
					catch (NCMException ncme)
				    {
						String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(ncme);
				    	
				        logger.log(Level.FINEST, "Cannot run compliance check for resource : " + resourceId + " reason : " + str);
				    }
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while managing policy association for resource", e);
			// msgKey holds whichever key was set last, plain or run success, and is turned into
			// its failure form.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
			NCMClientUtil.markTransactionForRollback();
		}
		
		// Reached on every path except the demo return.
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		
		ActionForward forward = new ActionForward(WebViewAPI.getRootViewURL(request));
		return forward;
	}
	
}
