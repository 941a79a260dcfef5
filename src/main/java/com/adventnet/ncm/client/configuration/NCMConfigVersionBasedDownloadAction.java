/*
 * Pushes one stored configuration version to its device at once when run as a Struts action, then
 * returns to the root view with a message. The version id comes from VERSION_ID. The user name
 * comes from the request's principal and is passed as both user arguments to the upload. On any
 * exception it picks a failure message key and marks the transaction for rollback.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class is used to handle the upload action from versionhistory view.
 * When the user clicks download version icon, this action will be performed
 */
public class NCMConfigVersionBasedDownloadAction extends TxnAction {

    // logger
    private static Logger logger = Logger.getLogger(NCMConfigVersionBasedDownloadAction.class.getName());
    private Persistence persistence = null;

    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The success key is kept only if the upload returns normally.
        String msgKey = "ncm.ConfigVersionBasedDownloadSuccess";
        boolean isSuccessMsg = true;
        try {
            persistence = NCMLookupUtil.getInstance().getPersistence();
            Long versionId = new Long(request.getParameter("VERSION_ID"));
            // The user name is taken from the authenticated principal, not from a request
            // parameter.
            String loginName = request.getUserPrincipal().getName();
            DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
            deviceMgmtUtils.uploadConfigByVersionId(versionId, loginName, loginName, false);
        } catch (Exception e) {
            logger.log(Level.FINEST, "Exception in Configuration upload ", e);
            isSuccessMsg = false;
               String str =  NCMClientUtil.getErrorKeyForConfigOperationFailure(e);//When action fails, get the corresponding error key
            // A key mapped from the exception takes precedence; otherwise the success key is
            // turned into its failure form.
            if(str != null){
                msgKey = str;
            }else{
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            }            
            NCMClientUtil.markTransactionForRollback();
        }
        // A message is added on both success and failure, whereas the view controllers add none
        // after an immediate successful upload.
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
