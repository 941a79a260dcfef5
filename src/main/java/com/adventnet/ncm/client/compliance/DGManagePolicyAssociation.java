/*
 * Lets a user choose which compliance policies apply to a device group, using the NCMPolicyDGMap
 * table. updateViewModel puts all policies and the group's mapped policy ids into the request.
 * processEventInTxn syncs the group's mapping rows with the checked boxes, saves them, and may
 * schedule one compliance check over the devices returned for the group and the login id. On error
 * it marks the transaction for rollback, and it ends with a message and a forward to the root
 * view.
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
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.struts.action.ActionForward;

public class DGManagePolicyAssociation extends TxnViewController{

	private static Logger logger = Logger.getLogger(DGManagePolicyAssociation.class.getName());

	public void updateViewModel(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		// DEVICE_GROUP_ID must parse as a long, else the method throws before the attributes are
		// set.
		String dgId = request.getParameter("DEVICE_GROUP_ID");
		logger.finest("updateViewModel in DGManagePolicyAssociation, deviceGroupId : " + dgId);

		ComplianceUtil compUtil = ComplianceUtil.getInstance();

		DataObject allPoliciesDO = compUtil.getAllAvailablePolicies();
		request.setAttribute("ALL_POLICIES_DATA", allPoliciesDO);

		DataObject dObj = compUtil.getPoliciesMappedToDG(new Long(dgId));

		ArrayList mappedToDGList = new ArrayList();
		// Only policy ids are kept, for checking the boxes of policies already mapped to the
		// group.
		Iterator itr = dObj.getRows("NCMPolicyDGMap");
		while(itr.hasNext()){
			mappedToDGList.add(((Row)itr.next()).get("COMPPOLICY_ID"));
		}
		logger.finest("Policies mapped to DG : " + mappedToDGList);
		request.setAttribute("MAPPED_TO_DG", mappedToDGList);

		super.updateViewModel(viewCtx);
	}

	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception{
		logger.finest("processEventInTxn in DGManagePolicyAssociation called");
		String dgIdStr = request.getParameter("DEVICE_GROUP_ID");
		String msgKey = "ncm.dgPolicyAssociationSuccess";
		boolean isSuccessMsg = true;
		try{
			// Demo users get a restriction message and return at once; nothing is changed.
			if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
				NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
				return new ActionForward(WebViewAPI.getRootViewURL(request));
			}
			Long dgId = new Long(dgIdStr);
			logger.finest("DeviceGroup Id : " + dgId);
			String countStr = request.getParameter("POLICY_COUNT");
			ArrayList newPolicyList = new ArrayList();
			// The boxes are counted as for devices: POLICY_COUNT "2" gives a bound of 3 and reads
			// POLICY_COUNT_1 and POLICY_COUNT_2, skipping absent (unchecked) ones. A bad count
			// throws into the outer catch.
			int policyCount = new Integer(countStr).intValue() + 1;
			for(int i = 1; i < policyCount; i++){
				String cbValue = request.getParameter("POLICY_COUNT_"+i);
				if(cbValue != null){
					newPolicyList.add(new Long(cbValue));
				}
			}
			logger.finest("Policy List to be updated : " + newPolicyList);

			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			// The group's current mapping rows come from ComplianceUtil, and the loop edits them
			// in memory.
			DataObject policyDGMapDO = ComplianceUtil.getInstance().getPoliciesMappedToDG(dgId);

			logger.finest("Currently mapped policy DO : " + policyDGMapDO);

			int size = newPolicyList.size();
			long [] newPolicyArr = new long[size];
			Column policyIdCol = new Column("NCMPolicyDGMap", "COMPPOLICY_ID");
			Long policyId = null;
			Row policyDGMapRow = null;
			Criteria criteria = null;
			for(int i = 0; i < size; i++){
				policyId = (Long)newPolicyList.get(i);
				criteria = new Criteria(policyIdCol, policyId, QueryConstants.EQUAL);
				// A row already present is kept as it is, so no duplicate mapping is added.
				policyDGMapRow = policyDGMapDO.getRow("NCMPolicyDGMap", criteria);
				if(policyDGMapRow == null){
					policyDGMapRow = new Row("NCMPolicyDGMap");
					policyDGMapRow.set("COMPPOLICY_ID", policyId);
					policyDGMapRow.set("DEVICE_GROUP_ID", dgId);

					policyDGMapDO.addRow(policyDGMapRow);
				}
				// All selected ids feed the NOT_IN delete, so none of them is removed.
				newPolicyArr[i] = policyId.longValue();
			}

			// remove mappings for policies no longer selected
			criteria = new Criteria(policyIdCol, newPolicyArr, QueryConstants.NOT_IN);
			policyDGMapDO.deleteRows("NCMPolicyDGMap", criteria);
			logger.finest("PolicyDGMap DO to be updated : " + policyDGMapDO);
			// Saves additions and deletions together.
			persistence.update(policyDGMapDO);

			String runCompCheckStatus = request.getParameter("RUNCOMPCHECK_STATUS");
			if((runCompCheckStatus != null) && (runCompCheckStatus.equalsIgnoreCase("true"))){
				String loginName = request.getUserPrincipal().getName();
				Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);
				// Device ids are fetched for the group with the login id; an empty result skips
				// the check but keeps the saved association and its success message.
				long[] resourceIds = ComplianceUtil.getInstance().getResourcesForDeviceGroup(dgId, loginId);

				if(resourceIds.length == 0){
					logger.log(Level.FINEST, "Device group is empty. Cannot run compliance check");
				}
				else{

					try
					{
						// Converted to Long objects because the status check and the in-progress
						// call take Long arrays.
						Long [] resIdArr = NCMClientUtil.getInstance().getAsLongArray(resourceIds);
						DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
						// In-progress status is set only on the ids returned by the status check,
						// and the task receives only those ids.
						resIdArr = deviceMgmtUtils.performStatusCheck(resIdArr);
						deviceMgmtUtils.setInprogressStatusForOperation(resIdArr, loginName, "ComplianceCheck");
						// ArrayUtils.toPrimitive turns the checked ids back into long values for
						// the task.
						ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(ArrayUtils.toPrimitive(resIdArr), loginName);
						// Scheduled 50 ms out on the shared executor, so the request returns
						// before the check runs.
						NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 50, TimeUnit.MILLISECONDS);
						msgKey = "ncm.dgPolicyAssociationRunSuccess";
					}
					catch (NCMException ncme)
					{
						// The association stays saved; the message tells why the check did not run.
						String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(ncme);
						msgKey = str;
						isSuccessMsg = false;

						logger.log(Level.FINEST, "Cannot run compliance check for devicegroup : " + dgId + " reason : " + str);
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while managing DG policy association", e);
			// The key set last, plain or run success, is turned into its failure form before the
			// transaction is marked for rollback.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
			NCMClientUtil.markTransactionForRollback();
		}

		// Every path except the demo return ends here with one message and a forward to the root
		// view.
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		ActionForward forward = new ActionForward(WebViewAPI.getRootViewURL(request));
		return forward;
	}

}
