/*
 * Saves the database cleanup settings as three NCMClientProps properties: VERSION_HISTORY_SIZE,
 * VERSION_HISTORY_SIZE_DAYS and AUDIT_HISTORY_SIZE. Each value is taken from its request parameter
 * only when the matching enable flag is true, and is otherwise saved as an empty string. When none
 * of the properties exists, all three rows are created; otherwise the fetched rows are updated by
 * exact name. A successful save is followed by a user audit entry, and any exception becomes a
 * failure message in the response.
 */
package com.adventnet.ncm.client.admin;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DatabaseCleanupViewController extends TxnViewController{
private static Logger logger = Logger.getLogger(DatabaseCleanupViewController.class.getName());
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception{
        String msgKey = "ncm.databaseCleanupSettingsSuccess";
        boolean isSuccessMsg = true;
        try {
            // new Boolean(String) is true only for "true" in any case; null, "on" or "1" all give
            // false, which leaves the size empty.
            boolean deleteVersions = (new Boolean(request.getParameter("DELETE_VERSION_HISTORY"))).booleanValue();
            // The empty default is stored when the feature is off, so turning an option off clears
            // its saved size.
            String versionHistorySize = "";
            boolean deleteAudits = (new Boolean(request.getParameter("DELETE_AUDIT_HISTORY"))).booleanValue();
            String auditHistorySize = "";
            boolean deleteVersionsdays= Boolean.valueOf((request.getParameter("DELETE_VERSION_HISTORY_DAYS"))).booleanValue();
            String versionHistoryDaysSize = "";
            
            if (deleteVersions) {
                versionHistorySize = request.getParameter("VERSION_HISTORY_SIZE");
               
            }

            if (deleteAudits) {
                auditHistorySize = request.getParameter("AUDIT_HISTORY_SIZE");
            }
             if (deleteVersionsdays) {
                versionHistoryDaysSize = request.getParameter("VERSION_HISTORY_SIZE_DAYS");
            }
            // comparator 10 lets the VERSION_HISTORY_SIZE_DAYS row match as well
            Criteria cri1 = new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), "VERSION_HISTORY_SIZE", QueryConstants.CONTAINS);
            // The audit property is matched exactly, while the version filter above also matches
            // any name that contains VERSION_HISTORY_SIZE.
            Criteria cri2 = new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), "AUDIT_HISTORY_SIZE", QueryConstants.EQUAL);
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            Criteria cri = cri1.or(cri2);
            DataObject dataObject = persistence.get("NCMClientProps", cri);
            Row versionSizeRow = null;
            Row versionSizeDaysRow = null;
            Row auditSizeRow = null;
            // The three rows are created only when the query found none; if just some of them
            // exist, the else branch updates those and adds no missing ones.
            if (dataObject.isEmpty()) {
                versionSizeRow = new Row("NCMClientProps");
                versionSizeRow.set("PROPERTYNAME","VERSION_HISTORY_SIZE");
                versionSizeRow.set("PROPERTYVALUE",versionHistorySize);
                dataObject.addRow(versionSizeRow);
                
                versionSizeDaysRow = new Row("NCMClientProps");
                versionSizeDaysRow.set("PROPERTYNAME","VERSION_HISTORY_SIZE_DAYS");
                versionSizeDaysRow.set("PROPERTYVALUE",versionHistoryDaysSize);
                dataObject.addRow(versionSizeDaysRow);
                
                auditSizeRow = new Row("NCMClientProps");
                auditSizeRow.set("PROPERTYNAME","AUDIT_HISTORY_SIZE");
                auditSizeRow.set("PROPERTYVALUE",auditHistorySize);
                dataObject.addRow(auditSizeRow);
            } else {
                // Exact equals checks pick out the three known names, so any other row that the
                // contains filter also fetched is left unchanged.
                Iterator it = dataObject.getRows("NCMClientProps");
                while (it.hasNext()) {
                    Row tempRow = (Row)it.next();
                    String propName = (String)tempRow.get("PROPERTYNAME");
                    // The three ifs are independent, so a name matching one of them does not skip
                    // the others; each name matches at most one.
                    if(propName.equals("VERSION_HISTORY_SIZE")){
                        tempRow.set("PROPERTYVALUE",versionHistorySize);
                        dataObject.updateRow(tempRow);
                    }
                    if(propName.equals("VERSION_HISTORY_SIZE_DAYS")){
                        tempRow.set("PROPERTYVALUE",versionHistoryDaysSize);
                        dataObject.updateRow(tempRow);
                    }
                    if(propName.equals("AUDIT_HISTORY_SIZE")){
                        tempRow.set("PROPERTYVALUE",auditHistorySize);
                        dataObject.updateRow(tempRow);
                    }
                }
            }
            // A single update writes both the newly added rows and the changed ones.
            persistence.update(dataObject);
            // The audit entry is written only after the update call returns; a request with no
            // authenticated principal makes getUserPrincipal return null, and the exception lands
            // in the catch.
            String userName = request.getUserPrincipal().getName();
            String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
            ImportUsersUtil.getInstance();
            ImportUsersUtil.userAudit(userName, userName, ipAddress, " ", I18N.getMsg("ncm.useraudit.dbcleanup_settings", new Object[0]));
        } catch (Exception e) {
            isSuccessMsg = false;
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            logger.log(Level.INFO, "Exception while updating Database Cleanup settings ", e);
        }
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        // The success flag is sent back to the caller along with the message queued on the
        // request.
        return WebViewAPI.sendResponse(request, response, isSuccessMsg, "", null);
    }
}
