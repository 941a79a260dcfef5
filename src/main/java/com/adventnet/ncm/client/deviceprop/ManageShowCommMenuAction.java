/*
 * Deletes the show commands whose IDs arrive as COMMAND_ID request parameters, inside the
 * transaction provided by TxnAction, then posts a success or failure message and returns to the
 * root view. Demo users are refused before any parameter is read.
 */
package com.adventnet.ncm.client.deviceprop;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ManageShowCommMenuAction extends TxnAction {

    private static Logger logger = Logger.getLogger( ManageShowCommMenuAction.class.getName() );

    /**
     * This method deletes show commands.
     * @param mapping - ActionMapping Object.
     * @param form - ActionForm Object.
     * @param request - HttpServletRequest object.
     * @param response - HttpServletResponse object.
     * @return ActionForward
     */
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{

        if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
            NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }
        logger.finest("executeInTxn in ManageShowCommMenuAction called");
        String msgKey = "ncm.deleteShowCommSuccess";
        boolean isSuccessMsg = true;

        try {
            // With no COMMAND_ID parameter, getParameterValues returns null, and a non-numeric ID
            // makes the Long constructor throw. Both cases land in the catch block and produce the
            // failure message.
            String commandIds[] = request.getParameterValues("COMMAND_ID");
            int len = commandIds.length;
            long[] commandIdArray = new long[len];

            for (int i = 0; i < len; i++){
                commandIdArray[i] = (new Long(commandIds[i])).longValue();
            }

            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

            // 8: IN comparison
            Criteria cri = new Criteria( new Column("NCMShowCommands","COMMAND_ID"),commandIdArray,QueryConstants.IN);

            logger.finest("Criteria for deleting show commands is : "+cri);

            persistence.delete(cri);

        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting show commands", e);
            isSuccessMsg = false;
            // The failure message key is derived from the success key rather than being held as a
            // separate constant.
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            NCMClientUtil.markTransactionForRollback();
        }
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
