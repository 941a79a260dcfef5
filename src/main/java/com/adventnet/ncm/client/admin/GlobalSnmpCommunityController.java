/*
 * Backs the global SNMP community settings view. processPreRendering loads the current discovery
 * settings map and puts it on the request as DISCOVERY_SETTINGS before the base class renders the
 * page. processEventInTxn passes the posted COMMUNITY value to the discovery utility, queues a
 * success or failure message and sends the user back to the root view, where the new settings are
 * loaded again.
 */
package com.adventnet.ncm.client.admin;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class GlobalSnmpCommunityController extends TxnViewController {

    private static Logger logger = Logger.getLogger(GlobalSnmpCommunityController.class.getName());

    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        logger.log(Level.FINEST,"processPreRendering called in GlobalSnmpCommunityController");
        HashMap settings = DiscoveryUtil.getInstance().getDiscoverySettings();
        logger.finest("Current SNMP Discovery Settings is : " + settings);
        request.setAttribute("DISCOVERY_SETTINGS", settings);
        // The attribute is set before calling the base class so the rendered page can read it.
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }


    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        logger.finest(" SNMP Community Settings called");
        String msgKey = "ncm.SNMPCommunitySettingsSuccess";
        boolean isSuccessMsg = true;

        try {
            String community = request.getParameter("COMMUNITY");
            logger.finest("Global SNMP Community received");
            // The raw parameter is passed on as received; if it is missing, null is what gets
            // passed.
            DiscoveryUtil.getInstance().spmDiscoverySettings(community);

        }

        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting SNMP Community", e);
            isSuccessMsg = false;
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
        }

        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
