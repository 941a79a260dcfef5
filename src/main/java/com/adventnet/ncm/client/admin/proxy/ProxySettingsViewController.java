/*
 * Serves the proxy settings page: before rendering it copies the stored connection settings into
 * request attributes for the view, and on submit it saves the posted settings into the client
 * properties, schedules a background connectivity check and writes an audit entry. Saving runs
 * inside the view's transaction, which is marked for rollback if any step throws. The background
 * check goes through HttpUtil, so its result updates the connectivity flag that HttpUtil reports.
 */
package com.adventnet.ncm.client.admin.proxy;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.messageboard.MessageBoardAlertUtil;
import com.adventnet.ncm.util.EOLUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.Persistence;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ProxySettingsViewController extends TxnViewController 
{
	private static Logger logger = Logger.getLogger( ProxySettingsViewController.class.getName());
	private Persistence persistence = null;

    public String processPreRendering(ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
    {
    	persistence = NCMLookupUtil.getInstance().getPersistence();
		NCMClientUtil clientUtil = NCMClientUtil.getInstance();
    	String isDirectConnection = clientUtil.getClientProps("DIRECT_CONNECTION_TO_INTERNET");
    	// The attribute names match the parameter names that processEventInTxn reads back when the
    	// form is submitted.
    	request.setAttribute("DIRECT_CONNECTION_TO_INTERNET", isDirectConnection);
    	request.setAttribute("PROXY_HOST", clientUtil.getClientProps("PROXY_HOST")); 
    	request.setAttribute("PROXY_PORT", clientUtil.getClientProps("PROXY_PORT"));
    	request.setAttribute("PROXY_USERNAME", clientUtil.getClientProps("PROXY_USERNAME"));
    	request.setAttribute("PROXY_PASSWORD", clientUtil.getClientProps("PROXY_PASSWORD"));
    	return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
    
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception 
    {
    	String msgKey = "ncm.updateProxySettingsSuccess";
    	boolean isSuccessMsg = true;
    	boolean popUpType  = new Boolean(request.getParameter("IS_POPUP")).booleanValue(); 
    	try
    	{
    		NCMClientUtil clientUtil = NCMClientUtil.getInstance();
			String isDirectConnectionToInternet = request.getParameter("DIRECT_CONNECTION_TO_INTERNET");
    		// The direct-connection flag is saved in every case, even when the proxy fields are
    		// then left alone.
    		clientUtil.updateClientProps("DIRECT_CONNECTION_TO_INTERNET", isDirectConnectionToInternet);
    		
			// Boolean.valueOf treats anything except a case-insensitive "true", including a
			// missing parameter, as false, so the proxy fields are saved; on a direct connection
			// the old proxy values stay stored.
			if(!Boolean.valueOf(isDirectConnectionToInternet))
			{
				String host = request.getParameter("PROXY_HOST");		
				String port = request.getParameter("PROXY_PORT"); 
				String proxyUserName = request.getParameter("PROXY_USERNAME");
				String password =  request.getParameter("PROXY_PASSWORD");
				clientUtil.updateClientProps("PROXY_HOST", host);
				clientUtil.updateClientProps("PROXY_PORT", port); 
				clientUtil.updateClientProps("PROXY_USERNAME", proxyUserName); 
				// The form sends the marker not_to_display when the password was not changed, so
				// the stored one is kept; the parameter must be present, or this line throws and
				// the save is rolled back.
				if(!password.equals("not_to_display"))
				{
					clientUtil.updateClientProps("PROXY_PASSWORD", password);
				}
			}
			// The check starts about three seconds later on the timer's own thread, so the
			// response does not wait on the network.
			Date timeToRun = new Date(System.currentTimeMillis() + 3000);
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
			    public void run()
			    {
			        try 
			        {
			        	// This updates the flag HttpUtil keeps; the follow-up fetches run only
			        	// when the check URL answered.
			        	boolean isInternet = HttpUtil.testInternetConnectivity();
                        if(isInternet)
                        {
                           EOLUtil.getJSONArrayFromCreator();
			               MessageBoardAlertUtil.getInstance().connenctAndFillMessageDetailsTable();
                        }
			        }
			        catch(Exception internetExp)
			        {
			            // Failures here are only logged and cannot change the message returned for
			            // the save.
			            logger.warning("No internet connection availabe at ProxySettings"+internetExp);
			        }
			        finally
			        {
			            // Cancelling in finally ends the timer thread after its single run,
			            // whatever the outcome.
			            timer.cancel();
			        }
			    }
			}, timeToRun);
			
			String userName = request.getUserPrincipal().getName();
        	String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
        	ImportUsersUtil.getInstance();
        	// The acting user's name fills both user arguments of the audit entry.
        	ImportUsersUtil.userAudit(userName,userName,ipAddress," ",I18N.getMsg("ncm.useraudit.proxy_settings"));
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "Exception ",e);
    		isSuccessMsg = false;
    		// Turns the success key into its failure form and marks the transaction so that its
    		// changes are rolled back.
    		msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
    		NCMClientUtil.markTransactionForRollback();
        }
    	NCMClientUtil.addMsg(msgKey,isSuccessMsg, request);
        // The response's success flag follows isSuccessMsg, so a failed save is reported as a
        // failure.
        return WebViewAPI.sendResponse(request, response, (isSuccessMsg) ? true : false, (String)null, null);
    }
}
