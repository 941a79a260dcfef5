/*
 * Deletes the Active Directory sync schedules for the domains named in the request, then queues a
 * status message and forwards back to the root view. Any exception from the delete is logged and
 * switches the message to a failure one instead of propagating, so the user always returns to the
 * root view.
 */
package com.adventnet.ncm.client.importusers;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.importusers.ActiveDirectoryUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ADSyncScheduleMenuAction extends Action
{
	private static Logger logger = Logger.getLogger(ADSyncScheduleMenuAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// May hold several domain names, since every DOMAINNAME value is read.
		String[] domainNames = request.getParameterValues("DOMAINNAME");
		String msgKey = "ncm.ADSyncSchedulesDeleteSuccess";
		boolean isSuccessMsg = true;
		try
		{
			ActiveDirectoryUtil.deleteSyncSchedule(domainNames, true);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while deleting AD Sync Schedules", ex);
			isSuccessMsg = false;
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
		}

		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);

		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
