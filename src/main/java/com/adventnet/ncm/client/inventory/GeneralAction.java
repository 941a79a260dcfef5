/*
 * Runs checks on a set of devices before a bulk operation and then returns the user to a view. The
 * devices come either from a device group, filtered to those associated with the current user, or
 * from repeated RESOURCEID request parameters. The FUNCTIONALITY parameter decides which checks
 * run and how the result is returned. LABEL_ASSOCIATION answers through WebViewAPI.sendResponse.
 * Other values refresh a dynamic content area named by LOAD_VIEW, passing the device ids as
 * parameters, and then forward to the root view.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.download.DownloadViewController;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GeneralAction extends Action {

    public GeneralAction() {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Long dg_id = null;
        String dg_id_str = request.getParameter("DEVICE_GROUP_ID");
        List resourceIds = null;
        String reqParams = "";
        // DEVICE_GROUP_ID takes precedence; RESOURCEID values are read only when no group id is
        // sent.
        if (dg_id_str != null) {
            dg_id = new Long(dg_id_str);
            resourceIds = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(dg_id, request);
            logger.log(Level.FINEST, "Resources present in the DeviceGroup({0}) : {1}", new Object[] { dg_id, resourceIds });
            // An empty group stops here with a failure message, but an empty RESOURCEID list still
            // goes on to the checks.
            if (resourceIds.size() == 0) {
                logger.finest("DeviceGroup is Empty");
                NCMClientUtil.addMsg("ncm.deviceGroupBulkOperationFailure", false, request);
                return new ActionForward(WebViewAPI.getRootViewURL(request));
            }
            // For example, group 7 starts the parameter string as DEVICE_GROUP_ID=7&, and the
            // resource ids are appended to it later.
            reqParams = (new StringBuilder("DEVICE_GROUP_ID=")).append(dg_id.toString()).append("&").toString();
        } else {
            resourceIds = getAsList(request.getParameterValues("RESOURCEID"));
        }
        boolean isSuccessMsg = true;
        String functionality = request.getParameter("FUNCTIONALITY");
        try {
            DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
            // Every functionality except CREDENTIAL_ASSOCIATION gets a status check first; an
            // exception from any check jumps to the catch block.
            if (!functionality.equals("CREDENTIAL_ASSOCIATION")) {
                deviceMgmtUtils.performStatusCheck(resourceIds);
            }
            if (functionality.equals("LABEL_ASSOCIATION")) {
                deviceMgmtUtils.performBaselineAvailabilityCheck(resourceIds);
            } else if (functionality.equals("UPLOAD")) {
                // Upload runs the baseline check only when the list is non-empty, but it always
                // stores the tab info in the request.
                if (resourceIds.size() > 0) {
                    deviceMgmtUtils.performBaselineAvailabilityCheck(resourceIds);
                }
                DownloadViewController util = new DownloadViewController();
                util.setTabInfoInRequest(request, resourceIds);
            }
        } catch (Exception exp) {
            // A specific error key derived from the exception is preferred, with
            // ncm.operationError as the fallback.
            String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(exp);
            String msgKey = str != null ? str : "ncm.operationError";
            isSuccessMsg = false;
            NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
            if (functionality.equals("LABEL_ASSOCIATION")) {
                // The contains tests run in order on the running message, so a later match
                // replaces an earlier one; a key that matches none is sent back unchanged as the
                // message.
                String msg = msgKey.contains("DeviceNotBackedUp") ? I18N.getMsg("ncm.inventory.GeneralAction.DeviceNotBackedup", new Object[0]) : msgKey;
                msg = msg.contains("CredentialNotGivenFailure") ? I18N.getMsg("ncm.inventory.GeneralAction.GiveCredential", new Object[0]) : msg;
                msg = msg.contains("Associate") ? I18N.getMsg("ncm.inventory.GeneralAction.AssociateLabelError", new Object[0]) : msg;
                msg = msg.contains("ConfigurationInProgressTryLater") ? I18N.getMsg("ncm.inventory.GeneralAction.TryLater", new Object[0])
                        : msg;
                return WebViewAPI.sendResponse(request, response, false, msg, null);
            }
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }
        // For ids 3 and 4 with no group, the loop below leaves reqParams as
        // RESOURCEID=3&RESOURCEID=4&, keeping the trailing ampersand; each id must be a Long.
        String loadView = request.getParameter("LOAD_VIEW");
        // Append each resource id to the request parameters
        for (Iterator itr = resourceIds.iterator(); itr.hasNext(); reqParams = (new StringBuilder(String.valueOf(reqParams))).append(
                "RESOURCEID=").append(((Long) itr.next()).toString()).append("&").toString()) {
        }
        // This point is reached only when every check passed, so the label response always reports
        // success with an empty message.
        if (functionality.equals("LABEL_ASSOCIATION")) {
            return WebViewAPI.sendResponse(request, response, isSuccessMsg, "", null);
        } else {
            // LOAD_VIEW is passed as both view identifiers, and the parameter string built above
            // goes to that view.
            DynamicContentAreaAPI.updateDynamicContentArea(request, loadView, loadView, null, reqParams, false, true);
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }
    }
    /**
     * A null array, meaning no RESOURCEID parameters were sent, gives an empty list; each value
     * must parse as a long, otherwise NumberFormatException propagates out of execute.
     */
    private List getAsList(String values[]) {
        List list = new ArrayList();
        if (values == null) {
            return list;
        }
        for (int i = 0; i < values.length; i++) {
            list.add(new Long(values[i]));
        }
        return list;
    }

    private static Logger logger;

    static {
        logger = Logger.getLogger(com.adventnet.ncm.client.inventory.GeneralAction.class.getName());
    }
}
