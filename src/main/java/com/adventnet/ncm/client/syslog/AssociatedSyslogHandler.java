/*
 * Handles a syslog view for one device. processPreRendering parses the RESOURCE_ID parameter and
 * stores the list from getAssociatedSyslogIps as ASSOC_SYSLOG_IPS. processEventInTxn answers every
 * event with a success response and an empty message.
 */
package com.adventnet.ncm.client.syslog;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class AssociatedSyslogHandler extends TxnViewController{


	private static Logger logger = Logger.getLogger( AssociatedSyslogHandler.class.getName() );  
	
	
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String viewUrl) throws Exception{
                
        logger.finest("In processPreRendering of AssociatedSyslogHandler" );
		NCMLookupUtil.getInstance().getPersistence();
		// Long.parseLong throws on a missing or non-numeric RESOURCE_ID, and with no catch the
		// error leaves processPreRendering.
		Long resId = Long.parseLong(request.getParameter("RESOURCE_ID"));
		request.setAttribute("ASSOC_SYSLOG_IPS",getAssociatedSyslogIps(resId));
		return super.processPreRendering(viewCtx,request,response,viewUrl);
	}
	
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception{
		
		boolean isSuccessMsg = true ;
		return WebViewAPI.sendResponse(request,response,isSuccessMsg,"",null);
	}
	
	/**
	 * Returns a new empty list whatever the resource id, so ASSOC_SYSLOG_IPS is always empty.
	 */
	private ArrayList getAssociatedSyslogIps(Long resourceId){
		DataObject dataObject = null;
		ArrayList list = new ArrayList();
		String natIp = "";
		return list;
		
	}
}
