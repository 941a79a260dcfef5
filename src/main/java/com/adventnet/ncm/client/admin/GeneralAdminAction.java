/*
 * Handles admin requests, choosing what to do from the OPERATION_TYPE parameter. TT_SETTING stores
 * the trimmed trouble ticket email in client properties and writes a user audit entry. PING_CHECK
 * reports whether the given host is alive through the result flag. GENERAL_SETTINGS writes two
 * true/false flags into NCM_Configuration and answers with its own message. Any other value falls
 * through and reports success with no message; an exception outside the GENERAL_SETTINGS block is
 * logged, returned as a failure and flags the transaction for rollback.
 */
package com.adventnet.ncm.client.admin;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GeneralAdminAction extends TxnAction implements WebConstants{

    private static Logger logger = Logger.getLogger(GeneralAdminAction.class.getName());


    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean operationResult = true;
        // User name and address are read before the try, so a failure here leaves the method
        // instead of becoming a failure response.
        String userName = request.getUserPrincipal().getName();
        String ipAddress  = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            String operationType = request.getParameter("OPERATION_TYPE");


            logger.finest("Operation Type is " + operationType);

            // A missing OPERATION_TYPE parameter is null, so equals throws and the outer catch
            // returns a failure.
            if(operationType.equals("TT_SETTING"))
            {
                String helpDeskEmail = request.getParameter("TT_MAIL_ADDRESS");
                NCMClientUtil.getInstance().updateClientProps("TT_EMAIL_ADDRESS", helpDeskEmail.trim());
                ImportUsersUtil.getInstance();
                ImportUsersUtil.userAudit(userName, userName, ipAddress, " ", I18N.getMsg("ncm.useraudit.trouble_ticket", new Object[0]));
            }
            else if(operationType.equals("PING_CHECK"))
            {
            	String ipaddress = request.getParameter("IPADDRESS");
            	// For a ping the result flag carries the answer, so an unreachable host is
            	// reported as false, the same as an error.
            	operationResult = NCMServerUtil.isHostAlive(ipaddress);
            }
            else if(operationType.equals("GENERAL_SETTINGS"))
            {
            	String result = null;
            	try
            	{
	            	String localAuth = request.getParameter("ENABLE_LOCAL_AUTH");
	            	String emailNotification = request.getParameter("ENABLE_EMAIL_NOTIFICATION");

	            	// Only the exact string "true" enables a flag; null, "TRUE" or "on" all store
	            	// "false".
	            	String isLocalEnabled = ((localAuth != null ) && localAuth.equals("true")) ? "true" : "false";
	            	String isEmailEnabled = ((emailNotification != null) && (emailNotification.equals("true"))) ? "true" : "false";

	            	// The update only changes existing rows whose CONFKEY is ISLOCAL; if no such
	            	// row exists, nothing is written and no error is raised.
	            	UpdateQueryImpl query = new UpdateQueryImpl("NCM_Configuration");
		            Column column = new Column("NCM_Configuration", "CONFKEY");
		            Criteria crit = new Criteria(column, "ISLOCAL", QueryConstants.EQUAL);

		            query.setCriteria(crit);
		    		query.setUpdateColumn("CONFVALUE", isLocalEnabled);

		    		persistence.update(query);

		    		query = new UpdateQueryImpl("NCM_Configuration");
		            column = new Column("NCM_Configuration", "CONFKEY");
		            crit = new Criteria(column, "EMAILNOTIFICATION", QueryConstants.EQUAL);

		            query.setCriteria(crit);
		    		query.setUpdateColumn("CONFVALUE", isEmailEnabled);

		    		persistence.update(query);

		    		logger.log(Level.FINEST,"General settings are updated successfully.");

	            	result = I18N.getMsg("ncm.admin.GeneralAdminAction.SettingsUpdated",new Object[0]);
            	}
            	catch(Exception ex)
            	{
            		operationResult = false;
	            	result = "Error in updating settings";

	            	logger.log(Level.SEVERE,"Exception while updating admin general settings",ex);
            	}
            	// This branch returns early so that its message goes into the response; the other
            	// branches reach the final return with no message.
            	return WebViewAPI.sendResponse(request, response, operationResult, result, null);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while updating admin settings",e);
            operationResult = false;
            NCMClientUtil.markTransactionForRollback();
        }

        return WebViewAPI.sendResponse(request, response, operationResult, null, null);
    }


}
