/*
 * Starts a compliance check for devices chosen by one of three request parameters, then reports
 * the outcome as a message on the root view. COMPPOLICY_ID takes precedence over RESOURCEID, which
 * takes precedence over DEVICE_GROUP_ID. Each branch gathers resource ids and marks them with an
 * in-progress ComplianceCheck status under the user's principal name. It then schedules a
 * ComplianceCheckScheduleTask 50 milliseconds later on the shared scheduled executor, so the check
 * runs after this request returns. If none of the three parameters is present, nothing is
 * scheduled and the success message is still added.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to handle Compliance Check for a policy
 * 
 */
public class PolicyCompCheckAction extends TxnAction implements WebConstants {

	private static Logger logger = Logger.getLogger(PolicyCompCheckAction.class.getName());

	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.finest("executeInTxn in PolicyCompCheckAction called");

		// The message key and flag default to success. Each failure path below overwrites both,
		// and the single addMsg call at the end reports whichever pair is left.
		String msgKey = "ncm.runComplianceCheckSuccess";
		boolean isSuccessMsg = true;


		try {
			NCMLookupUtil.getInstance().getPersistence();
			ComplianceUtil complianceUtil = ComplianceUtil.getInstance();
			ComplianceChecker.getInstance();
			DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
			// The login id is passed when resources are looked up for a policy or group, so the
			// lookup is made for this user.
			Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);
			logger.finest("LoginId : "+loginId);

			// The principal name is recorded with the in-progress status and handed to the
			// scheduled task.
			String loginName = request.getUserPrincipal().getName();

			String policyId = request.getParameter("COMPPOLICY_ID");

			String resourceId = request.getParameter("RESOURCEID");

			String deviceGroupId = request.getParameter("DEVICE_GROUP_ID");

			ComplianceCheckScheduleTask timerTask;

			if(policyId != null) {

				logger.finest("Called from Policy Page, policyId : "+policyId);
				// A non-numeric policy id makes new Long throw NumberFormatException, which is
				// handled by the catch block below.
				long resourceArr[] = complianceUtil.getResourcesForPolicy(new Long(policyId), loginId);

				if(resourceArr.length == 0) {
					logger.log(Level.INFO,"Cannot run compliance check for policy : "+policyId+", no device associated with this policy for this user");
					msgKey = "ncm.noDeviceAvaForPolicyFailure";
					isSuccessMsg = false;
				}
				else {

					Long[] resIdArr = NCMClientUtil.getInstance().getAsLongArray(resourceArr);
					// The ids are boxed for performStatusCheck, and its returned array replaces
					// the input. Only the ids it returns get the in-progress status and are
					// passed, unboxed again, to the task.
					resIdArr = deviceMgmtUtils.performStatusCheck(resIdArr);
					deviceMgmtUtils.setInprogressStatusForOperation(resIdArr, loginName, "ComplianceCheck");

					timerTask = new ComplianceCheckScheduleTask(ArrayUtils.toPrimitive(resIdArr),loginName);
					// The in-progress status is set before scheduling, and the 50 ms delay hands
					// the check to the executor so this request can finish first.
					NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 50, TimeUnit.MILLISECONDS);
				}
			}

			else if(resourceId != null) {

				logger.finest("Called from Device Page, resourceId : "+resourceId);
				Long resIdLong = new Long(resourceId);
				long resourceArr[] = {resIdLong};
				// The single id is kept in both a primitive and a boxed array because the status
				// call takes Long[] and the task takes long[].
				Long resIdArr[] = {resIdLong};
				
				deviceMgmtUtils.performStatusCheck(resIdLong);
				// Unlike the policy and group branches, a single device must already be backed up
				// before a check is scheduled.
				boolean isBackedup = NCMClientUtil.getInstance().isResourceBackedup(resIdLong);

				if(isBackedup) {
					
					deviceMgmtUtils.setInprogressStatusForOperation(resIdArr, loginName, "ComplianceCheck");
					
					timerTask = new ComplianceCheckScheduleTask(resourceArr,loginName);
					NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 50, TimeUnit.MILLISECONDS);
				}
				else {
					logger.finest("Cannot run compliance check. Device not backed up");
					msgKey = "ncm.deviceNotBackedupFailure";
					isSuccessMsg = false;
				}
			}

			else if(deviceGroupId != null) {

				logger.finest("Called from Device Group Page, dgId : "+deviceGroupId);
				// Mirrors the policy branch, but resources come from the device group, filtered by
				// the same login id.
				long resourceArr[] = complianceUtil.getResourcesForDeviceGroup(new Long(deviceGroupId), loginId);

				if(resourceArr.length == 0) {
					logger.log(Level.INFO,"Device group is empty. Cannot run compliance check");
					msgKey = "ncm.noDeviceInDGFailure";
					isSuccessMsg = false;
				}
				else {

					Long[] resIdArr = NCMClientUtil.getInstance().getAsLongArray(resourceArr);					
					resIdArr = deviceMgmtUtils.performStatusCheck(resIdArr);
					deviceMgmtUtils.setInprogressStatusForOperation(resIdArr, loginName, "ComplianceCheck");
					
					timerTask = new ComplianceCheckScheduleTask(ArrayUtils.toPrimitive(resIdArr),loginName);
					NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 50, TimeUnit.MILLISECONDS);
				}
			}
			logger.finest("Compliance Check successfully done");
		}

		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception in PolicyCompCheckAction while running compliance check",e);
			// On any exception the message becomes a failure. It uses the error key derived from
			// the exception, or otherwise the success key passed through removeSuccessWithFailure,
			// and the surrounding transaction is marked for rollback.
			isSuccessMsg = false;
			String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
			msgKey = (str != null) ? str: NCMClientUtil.removeSuccessWithFailure(msgKey);
			NCMClientUtil.markTransactionForRollback();
		}

		// Exactly one message is added per request, whatever branch ran, before forwarding to the
		// root view URL.
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
