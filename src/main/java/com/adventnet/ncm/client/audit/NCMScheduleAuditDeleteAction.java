/*
 * Deletes selected schedule audit entries together with the result files they point to, and turns
 * demo users away before anything is touched. Otherwise it parses the AUDIT_ID values from the
 * request and reads the NCMScheduleResultAudit rows for those ids to find each stored file path.
 * It removes each file under the server home, then deletes the Schedule_Audit rows with those ids.
 * On error it picks a specific or a generic failure message and marks the transaction for
 * rollback.
 */
package com.adventnet.ncm.client.audit;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMScheduleAuditDeleteAction extends TxnAction {

    private static Logger logger = Logger.getLogger(NCMScheduleAuditDeleteAction.class.getName());

    /**
     * Platform path separator, used to join SERVER_HOME with the relative path stored in each
     * audit row.
     */
    private static final String FS = System.getProperty("file.separator");

    public ActionForward executeInTxn(ActionMapping mapping, final ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String msgKey = "ncm.deleteScheduleAuditSuccess";
        boolean isSuccessMsg = true;
        try {
            // A demo login gets the restriction message and returns early, so the success message
            // is never added for it.
            if (NCMClientUtil.isDemo(request.getUserPrincipal().getName())) {
                NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
                return new ActionForward(WebViewAPI.getRootViewURL(request));
            }
            String[] auditIdsStr = request.getParameterValues("AUDIT_ID");

            // When no AUDIT_ID values are submitted nothing is deleted, yet the success message is
            // still queued.
            if (auditIdsStr != null) {
                int len = auditIdsStr.length;
                final long[] auditIds = new long[len];
                for (int i = 0; i < len; i++) {
                    // A non-numeric id throws here and lands in the catch block before any file is
                    // removed or any row is deleted.
                    auditIds[i] = new Long(auditIdsStr[i]);
                }
                Criteria criteria = new Criteria(new Column("NCMScheduleResultAudit", "AUDIT_ID"), auditIds, QueryConstants.IN);
                final Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
                DataObject filePathDO = persistence.get("NCMScheduleResultAudit", criteria);
                logger.finest("File Path DO : " + filePathDO);
                Iterator rows = filePathDO.getRows("NCMScheduleResultAudit");
                Row filePathRow = null;
                String filePath = null;
                File fileToDelete = null;
                while (rows.hasNext()) {
                    filePathRow = (Row) rows.next();
                    filePath = (String) filePathRow.get("FILEPATH");
                    // Rows marked "Not Available" have no result file, so only their database row
                    // is removed.
                    if (filePath.equals("Not Available")) {
                        continue;
                    }
                    // For example, a stored path reports/run1.txt resolves to SERVER_HOME, then
                    // the separator, then reports/run1.txt.
                    fileToDelete = new File(NCMServerUtil.SERVER_HOME + FS + filePath);
                    fileToDelete.delete();
                }
                criteria = new Criteria(new Column("Schedule_Audit", "AUDIT_ID"), auditIds, QueryConstants.IN);
                persistence.delete(criteria);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting the selected Schedule Audit records", e);
            // A specific error key from NCMClientUtil wins; otherwise the success key is converted
            // to its failure counterpart.
            String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
            if (str != null) {
                msgKey = str;
            } else {
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            }
            isSuccessMsg = false;
            NCMClientUtil.markTransactionForRollback();
        }
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
