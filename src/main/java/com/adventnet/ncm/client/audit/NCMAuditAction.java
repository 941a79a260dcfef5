/*
 * Handles a purge request for operation audit history. When the request asks for OPERATION_AUDIT
 * with PURGE, it deletes the NCMOperationAudit rows through the persistence layer inside the
 * transaction that TxnAction supplies, then queues a status message and returns to the root view.
 * Any failure turns the message into its failure form and marks the transaction for rollback, so
 * no partial delete is committed.
 */
package com.adventnet.ncm.client.audit;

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

public class NCMAuditAction extends TxnAction {

    private static Logger logger = Logger.getLogger(NCMAuditAction.class.getName());

    public ActionForward executeInTxn(ActionMapping mapping, final ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // For any other audit or operation type no delete runs, and the key queued below stays as
        // it is initialised here.
        String msgKey = "";
        boolean isSuccessMsg = true;
        try {
            String auditType = request.getParameter("AUDIT_TYPE");
            String operationType = request.getParameter("OPERATION_TYPE");

            if (auditType.equals("OPERATION_AUDIT") && operationType.equals("PURGE")) {
                msgKey = "ncm.purgeOperationAuditSuccess";
                deleteAllOperationAuditRecords();
            }

        } catch (Exception e) {
            logger.log(Level.FINEST, "Exception while deleting the OperationAudit records", e);
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            isSuccessMsg = false;
            NCMClientUtil.markTransactionForRollback();
        }

        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);

        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

    private void deleteAllOperationAuditRecords() throws Exception {
        // The delete is driven by a not-equal test against the literal DUMMY on OPERATIONSTATUS,
        // so it reaches every row holding any other status without listing ids.
        Criteria criteria = new Criteria(new Column("NCMOperationAudit", "OPERATIONSTATUS"), "DUMMY", QueryConstants.NOT_EQUAL);
        final Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        persistence.delete(criteria);
    }
}
