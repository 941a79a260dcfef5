/*
 * Prepares the credential-test page for one device. processPreRendering first waits for any
 * pending credential update. It then sets request attributes saying whether the update finished,
 * which management protocol is used, whether testing is supported for it and whether a backup
 * operation exists. After that it runs the test, calls checkAndDoBackup, or only reports status,
 * and every path ends in the superclass rendering. processEventInTxn does no work and only
 * forwards to the root view URL.
 */
package com.adventnet.ncm.client.credential;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.view.TxnViewController;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class TestCredentialViewController extends TxnViewController 
{
    private static Logger logger = Logger.getLogger(
       		TestCredentialViewController.class.getName());

    public TestCredentialViewController() 
    {
	super();
    }

    public String processPreRendering(ViewContext ctx,
	           HttpServletRequest request, HttpServletResponse response,
	             String eventType ) throws Exception 
    {
       	// RESOURCEID is required; a missing or non-numeric value makes the Long constructor throw
       	// NumberFormatException.
       	Long resourceId = new Long(request.getParameter("RESOURCEID"));
       	TestCredentialUtil util = TestCredentialUtil.getInstance();
       	String resourceName = util.getResourceName(resourceId);
       	request.setAttribute("RESOURCENAME", resourceName);
       	logger.log(Level.FINEST, "Credential to be tested for the device is "+
       			resourceName+"("+resourceId+")");

       	NCMCredentialUtil credentialUtil = NCMCredentialUtil.getInstance();

       	// Poll up to 10 times to know whether the credential
       	// update was over or not.
       	boolean isCredentialUpdated = credentialUtil.waitForCredentialUpdate(
       			resourceId, 10);
       	logger.log(Level.FINEST, "Credential update status="+
       			isCredentialUpdated);

       	// In case, Credential is successfully updated, then allow the test
       	// credential
       	if (isCredentialUpdated)
       	{
       		request.setAttribute("CREDENTIAL_UPDATED", new Boolean(true));

		String operationName = null;
       		String mgmtProtocol = util.getDeviceManagementProtocol(resourceId);
       		request.setAttribute("PROTOCOL_USED", mgmtProtocol);
		// Once the update has finished, ping is always reported as available, whatever the
		// protocol.
		request.setAttribute("PING_AVAILABILITY", new Boolean(true));

       		if (util.getTestCredentialsSupportedProtocols().
       				contains(mgmtProtocol))
       		{
			request.setAttribute("TESTING_SUPPORTED", new Boolean(true));
       			logger.log(Level.FINEST, "TestCredential is supported for "+
       				"the selected protocol="+mgmtProtocol);
			
			try
			{
				// An exception from getOperationName is the only signal that no backup operation
				// exists; it is swallowed, and the page renders without OPERATION_STATUS and
				// without a test.
				operationName = util.getOperationName(resourceId);
				request.setAttribute("BACKUP_OPERATION_AVAILABLE", 
					new Boolean(true));
				logger.log(Level.FINEST, "Operation to be executed over the "+
       					"device : "+operationName);
			}
			catch (Exception e) {
				logger.log(Level.FINEST, "Backup Operation not defined for "+
       					"this device = "+resourceId);
				request.setAttribute("BACKUP_OPERATION_AVAILABLE", 
					new Boolean(false));
				return super.processPreRendering(ctx, request,
       				response, eventType );
			}

       			// check for whether any operation is already running on
       			// the device or not
			List testingDevices = TestCredentialUtil.getTestingDevices();
       			if (!util.isOperationInprogress( resourceId ) && 
				!testingDevices.contains( resourceId )) 
			{
				logger.log(Level.FINEST, "No operation is running on the device"+
				" = "+resourceId);
				request.setAttribute("OPERATION_STATUS", new Boolean(true));
				// Test Credential
				util.testCredentials(mgmtProtocol, operationName, request);
				return super.processPreRendering(ctx, request,
				response, eventType );
       			}
       			else
       			{
       				logger.log(Level.FINEST, "Some operation is running on "+
					"the device = "+resourceId);
       				request.setAttribute("OPERATION_STATUS", 
					new Boolean(false));
				return super.processPreRendering(ctx, request,
				response, eventType );
       			}
       		}
		else	
       		{
			request.setAttribute("TESTING_SUPPORTED", new Boolean(false));
			request.setAttribute("BACKUP_OPERATION_AVAILABLE", 
				new Boolean(false));
       			logger.log(Level.FINEST, "TestCredential is not supported "+
       					"for the selected protocol="+mgmtProtocol);
       			
			// Unsupported protocols skip the operation-status check and the operation lookup, and
			// go straight to checkAndDoBackup.
			util.checkAndDoBackup(mgmtProtocol, request);
       			
			return super.processPreRendering(ctx, 
					request, response, eventType );
       		}
       	}
       	else
       	{
       		logger.log(Level.FINEST, "Credential update is in progress"+
       		" for the device="+resourceId+". Hence return.");
       		// While the update is unfinished, CREDENTIAL_UPDATED is the only attribute set besides
       		// RESOURCENAME.
       		request.setAttribute("CREDENTIAL_UPDATED", new Boolean(false));
       		return super.processPreRendering(ctx, 
       				request, response, eventType );
       	}
    }


    public ActionForward processEventInTxn(ViewContext ctx,
                       HttpServletRequest request, HttpServletResponse response,
                       String eventType) throws Exception 
    {
	return new ActionForward(WebViewAPI.getRootViewURL(request));
   }

}
