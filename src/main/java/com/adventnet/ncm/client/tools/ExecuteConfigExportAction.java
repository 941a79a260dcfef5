/*
 * Runs a configuration export immediately, recorded as a MANUAL run under the logged-in user's
 * name. It then refreshes the export audit view in the dynamic content area and redirects to the
 * root view.
 */
package com.adventnet.ncm.client.tools;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.action.TxnAction;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExecuteConfigExportAction extends TxnAction implements WebConstants {

    private static Logger logger = Logger.getLogger(ExecuteConfigExportAction.class.getName());

    @Override
    public ActionForward executeInTxn(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse httpServletResponse) throws Exception {
        String userName = request.getUserPrincipal().getName();
        // Nothing here catches exceptions, so a failed export propagates out of executeInTxn and
        // the audit view is not refreshed.
        DisasterRecoveryUtil.getInstance().exportConfigurationsNow("MANUAL", userName);
        DynamicContentAreaAPI.updateDynamicContentArea(request, "NCMConfigExportExecutionAuditView", null, null, null, true, true);
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
