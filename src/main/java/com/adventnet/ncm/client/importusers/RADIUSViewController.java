/*
 * Shows and saves the RADIUS server configuration kept in the AAARadiusConfig table.
 * processPreRendering copies the first row's values into request attributes for the page,
 * replacing the shared secret with a placeholder. processEvent writes the submitted form back,
 * either updating that row or adding a new one. It keeps the stored secret when the placeholder
 * comes back unchanged.
 */
package com.adventnet.ncm.client.importusers;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class RADIUSViewController extends com.adventnet.client.view.web.DefaultViewController implements com.adventnet.client.util.web.WebConstants
{
	
	private static Logger logger = Logger.getLogger(RADIUSViewController.class.getName());

	@Override
	public String processPreRendering(ViewContext viewCtx , HttpServletRequest request , HttpServletResponse response , String viewURL)throws Exception
	{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();	
		DataObject dobj = persistence.get("AAARadiusConfig",(Criteria)null);	
		String serverName = "";
		String serverPort = "";
		String serverProtocol = "";
		String serverSecret = "";
		String retries = "";
		// With no stored row every attribute is an empty string, so the form renders blank.
		if(dobj.containsTable("AAARadiusConfig"))
		{
			Row radiusRow = dobj.getFirstRow("AAARadiusConfig");
			serverName = (String)radiusRow.get("SERVER_NAME");
			serverPort = radiusRow.get("SERVER_PORT").toString();
			serverProtocol = (String)radiusRow.get("SERVER_PROTOCOL");
			// The real secret is never put in the request; the placeholder lets processEvent tell
			// an untouched secret field apart from a newly typed one.
			serverSecret = "not_to_display";
			retries = radiusRow.get("RETRIES").toString();
		}	
		request.setAttribute("SERVER_NAME",serverName);	
		request.setAttribute("SERVER_PORT",serverPort);
		request.setAttribute("SERVER_PROTOCOL",serverProtocol);
		request.setAttribute("SERVER_SECRET",serverSecret);
		request.setAttribute("RETRIES",retries);
		return viewURL;
	}
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception
	{
		String msgKey = "ncm.RADIUSConfigurationSuccess";
		boolean isSuccessMsg = true;
		// Code to Add RADIUS Server info to AAARadiusConfig
		try
		{
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();	

			DataObject dobj = persistence.get("AAARadiusConfig",(Criteria)null);
			boolean isExists = dobj.containsTable("AAARadiusConfig");
			Row radiusRow = isExists ? dobj.getFirstRow("AAARadiusConfig") : new Row("AAARadiusConfig");
			
			radiusRow.set("SERVER_NAME",request.getParameter("SERVER_NAME"));
			// A missing or non-numeric port throws here. Like any other failure in this block, it
			// is logged and turned into a failure message rather than propagated.
			radiusRow.set("SERVER_PORT",new Integer(request.getParameter("SERVER_PORT")));
			radiusRow.set("SERVER_PROTOCOL",request.getParameter("SERVER_PROTOCOL"));
			
			String secret = request.getParameter("SERVER_SECRET");
			// A missing SERVER_SECRET parameter throws here and also ends as a failure message.
			if(!secret.equals("not_to_display"))
			{
				radiusRow.set("SERVER_SECRET",secret);
			}
			radiusRow.set("RETRIES",request.getParameter("RETRIES"));
			
			// An existing row is updated in place; otherwise a fresh DataObject carries the new
			// row into persistence.
			if(isExists)
			{
				dobj.updateRow(radiusRow);
				persistence.update(dobj);
			}
			else
			{
				dobj = persistence.constructDataObject();
				dobj.addRow(radiusRow);
				persistence.add(dobj);
			}
		}
		catch(Exception e) 
		{
			logger.log(Level.SEVERE,"Exception while updating RADIUS server info ",e);
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
		}		
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		return new ActionForward(com.adventnet.client.view.web.WebViewAPI.getRootViewURL(request) );
	}	
}
