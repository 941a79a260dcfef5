/*
 * Uploads the draft named by DRAFT_ID to its device at once and returns to the root view. The
 * request principal's name is passed as both login arguments. On success it adds the
 * draft-download success message. On any exception it uses the error key taken from the exception
 * or, failing that, the failure form of the success key, and marks the transaction for rollback.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMDraftDownloadAction extends TxnAction {
	private static Logger logger = Logger.getLogger(NCMConfigVersionBasedDownloadAction.class.getName());
	private Persistence persistence = null;

	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String msgKey = "ncm.draftScheduledForDownloadSuccess";
		// The principal is read outside the try. getUserPrincipal returns null for an
		// unauthenticated request, and the resulting NullPointerException is not turned into a
		// message.
		String loginName=request.getUserPrincipal().getName();
		boolean isSuccessMsg;
		try {
			persistence = NCMLookupUtil.getInstance().getPersistence();
			// Parsing DRAFT_ID inside the try means a missing or non-numeric id is reported
			// through the error message path.
			Integer draftId = new Integer(request.getParameter("DRAFT_ID"));
			DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
			deviceMgmtUtils.uploadConfigByDraftId(draftId,loginName,loginName, false);
			NCMClientUtil.addMsg(msgKey, true, request);
		} catch (Exception e) {
			isSuccessMsg = false;
			logger.log(Level.SEVERE, "Exception in Download draft to the device", e);
			String errorKey = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
			if (errorKey != null) {
					msgKey = errorKey;
			}else {
					msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			}
			NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
			// The transaction is marked so that changes made before the failure are rolled back.
			NCMClientUtil.markTransactionForRollback();
		}
		// Success and failure both forward to the root view; only the stored message differs.
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}

}
