/*
 * Prepares and handles a refine-search view for config search. Before rendering, it fills device
 * chooser data into the request, then defers to the parent controller. When an event is handled in
 * a transaction, it points the results view's dynamic content area at a refine-search query and
 * forwards to the root view URL.
 */
package com.adventnet.ncm.client.search;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.view.TxnViewController;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ConfigSearchRefineVC extends TxnViewController {

	@Override
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		HashMap devicechooserMap = new HashMap();
		// The chooser fill call receives the flag IsDeviceGroupSelected set to false.
		devicechooserMap.put("IsDeviceGroupSelected", new Boolean(false));
		DeviceChooserUtil.getInstance().fillDeviceGroupChooserInfo(request, devicechooserMap);
		return super.processPreRendering(viewCtx, request , response, viewUrl);
	}

	@Override
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
		// Loads NCMConfigSearchResultsView into the dynamic content area with the query
		// REFINE_SEARCH=true.
		DynamicContentAreaAPI.updateDynamicContentArea(request, 
				                                         "NCMConfigSearchResultsView", 
				                                         null, null, "REFINE_SEARCH=true", true, true);
        // Forwards to the root view URL instead of returning this view directly.
        return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
