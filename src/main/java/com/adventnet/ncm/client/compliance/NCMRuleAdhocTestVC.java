/*
 * Prepares the rule ad hoc test view and handles its events inside a transaction. Before
 * rendering, it fills device group chooser data into the request with group selection switched
 * off. On an event, it loads the view named by the LOAD_VIEW request parameter into the dynamic
 * content area and forwards to the root view URL.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.view.TxnViewController;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 *
 * View Controller for Rule adhoctest action
 * 
 */

public class NCMRuleAdhocTestVC extends TxnViewController
{
	private static Logger logger=Logger.getLogger(NCMRuleAdhocTestVC.class.getName());
	
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
	{
		HashMap devicechooserMap = new HashMap();
		// The chooser fill call gets a map with IsDeviceGroupSelected set to false. The parent
		// pre-rendering runs after that call, and its result is returned unchanged.
		devicechooserMap.put("IsDeviceGroupSelected", new Boolean(false));
		DeviceChooserUtil.getInstance().fillDeviceGroupChooserInfo(request,devicechooserMap);
		return super.processPreRendering(viewCtx, request, response,viewUrl);
	}
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{ 
		logger.finest("processEventInTxn in NCMRuleAdhocTestVC called");
		String viewToLoad = request.getParameter("LOAD_VIEW");
		// The same LOAD_VIEW value is passed as both view arguments, so a missing parameter gives
		// null for both.
		DynamicContentAreaAPI.updateDynamicContentArea(request, viewToLoad,viewToLoad, null, null, true, false);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
