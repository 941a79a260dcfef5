/*
 * Tests the configured mail server by running MailServerUtil.testMailServer on the FROM_ADDRESS
 * and TO_ADDRESS request parameters. During rendering it turns the boolean outcome into a status
 * icon, message and CSS class stored as request attributes. When an event arrives it runs the same
 * test and returns the outcome through WebViewAPI.sendResponse.
 */
package com.adventnet.ncm.client.admin.mail;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.MailServerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class MailServerTestViewController extends DefaultViewController 
{
	private static Logger logger = Logger.getLogger(MailServerTestViewController.class.getName());
	
	public void updateViewModel(ViewContext viewCtx)throws Exception
    {
		super.updateViewModel(viewCtx);
        HttpServletRequest request = viewCtx.getRequest();
        /* Getting the path of the image showing the status of testing the Mail server */
    	StringBuilder image=new  StringBuilder(request.getContextPath());
		String statusMessage="Check Mail Server settings.";
        String toAddress=request.getParameter("TO_ADDRESS");
        String from_address=request.getParameter("FROM_ADDRESS");
		boolean result=MailServerUtil.testMailServer(from_address,toAddress);
		statusMessage = result?"Settings are proper.":statusMessage;
		// The icon path is rooted at the context path, so context "/ncm" with a failed test gives
		// "/ncm/images/icon_mail_failure.gif". The message and CSS class switch on the same
		// result.
		image.append(result?"/images/icon_mail_success.gif":"/images/icon_mail_failure.gif");
		String textcss = result?"greentext":"errorredtxt";
		request.setAttribute("RESULT_IMAGE",image.toString());
		request.setAttribute("STATUS_MESSAGE", statusMessage);
		request.setAttribute("RESULT_CSS",textcss);
    }
	
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception 
	{
		String toAddress=request.getParameter("TO_ADDRESS");
		String from_address=request.getParameter("FROM_ADDRESS");
		// Runs the test again on this request, separately from any earlier render, and passes
		// PARENT_VIEW along with the boolean result to sendResponse.
		boolean result=MailServerUtil.testMailServer(from_address,toAddress);
	    String parentView=request.getParameter("PARENT_VIEW");
	    Map map=new HashMap();
	    map.put("PARENT_VIEW",parentView);
		return WebViewAPI.sendResponse(request, response, result, null, map);
	}
}
