/*
 * Deletes one draft by its DRAFT_ID within a transaction and reports the result as a request
 * message naming the draft.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMDeleteDraftAction extends TxnAction {

	private static Logger logger = Logger.getLogger(NCMDeleteDraftAction.class.getName());

	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String msgKey = "ncm.DraftDeleteSuccess";
		boolean isSuccessMsg = true;
		// DRAFT_NAME is read only for the message text and is never matched against the deleted
		// row.
		String draftName = request.getParameter("DRAFT_NAME");
		try {
			logger.log(Level.FINEST, "execute called in NCMDeleteDraftAction");
			String draftId = request.getParameter("DRAFT_ID");
			logger.log(Level.FINE, "Draft Id : " + draftId);
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			// Removes every NCMDraft row whose DRAFT_ID equals the given id; a missing or
			// non-numeric id throws in new Long and is caught as a failure.
			persistence.delete(new Criteria(new Column("NCMDraft", "DRAFT_ID"), new Long(draftId), QueryConstants.EQUAL));
		} catch (Exception e) {
			logger.log(Level.FINEST, "Exception in Draft Delete", e);
			isSuccessMsg = false;
			// On failure the key becomes its failure form and the transaction is marked for
			// rollback, so a partial delete is not committed.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			NCMClientUtil.markTransactionForRollback();
		}
		NCMClientUtil.addMsg(msgKey, new String[] { draftName }, isSuccessMsg, request);
		return WebViewAPI.sendResponse(request, response, isSuccessMsg, "", null);
	}
}
