/*
 * Prepares a credential view for one device group. Before rendering, it reads the DEVICE_GROUP_ID
 * request parameter and asks DeviceChooserUtil for the resource ids associated with that group for
 * the current request. It hands those ids to the inherited setAttributesInContext and returns the
 * view URL unchanged.
 */
package com.adventnet.ncm.client.devicegroup;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.credential.NCMCredentialViewController;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DGCredentialViewController extends NCMCredentialViewController {
	private static Logger logger = Logger.getLogger(DGCredentialViewController.class.getName());
	
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		// A missing or non-numeric DEVICE_GROUP_ID makes this constructor throw
		// NumberFormatException, which propagates out of the method before any attributes are set.
		Long dg_id = new Long(request.getParameter("DEVICE_GROUP_ID"));
		List resourceIds = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(dg_id, request);
		logger.log(Level.FINEST, "Resources present in the DeviceGroup({0}) : {1}", new Object[]{dg_id, resourceIds});
		super.setAttributesInContext(request, resourceIds);
		return viewUrl;
	}
}
