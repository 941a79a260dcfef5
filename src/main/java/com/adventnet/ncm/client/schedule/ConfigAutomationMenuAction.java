/*
 * Removes the config automation schedules selected in a request and then sends the user back to
 * the root view with a status message. It runs inside a transaction. When ACTION_TYPE is REMOVE,
 * each SCHEDULE_ID value is parsed as a Long and passed to the shared NCMScheduleDownload
 * instance. Any exception switches the message to its failure form and marks the enclosing
 * transaction for rollback.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.NCMScheduleDownload;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ConfigAutomationMenuAction extends TxnAction {

    private static Logger logger = Logger.getLogger(ConfigAutomationMenuAction.class.getName());

    public ConfigAutomationMenuAction(){
		  super();
    }
    /**
     * Builds msgKey and isSuccessMsg inside the try block and adds the message to the request
     * after it, so a message is posted whether removal succeeds or fails.
     */
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{

        logger.log(Level.FINEST,"execute called in ConfigAutomationMenuAction");

        String msgKey = "";
        boolean isSuccessMsg = true;

        try {

            Map mp = request.getParameterMap();
            // Each value in the parameter map is a String array. If SCHEDULE_ID is absent, reading
            // its length throws, and the catch block handles it.
            String [] tempArray = (String[])mp.get("SCHEDULE_ID");
            int len = tempArray.length;
            String actionType = request.getParameter("ACTION_TYPE");
            logger.log(Level.FINEST,"Action Type : " + actionType);
            NCMLookupUtil.getInstance().getPersistence();
            NCMScheduleDownload scheduleDownload = NCMScheduleDownload.getInstance();

            // Any ACTION_TYPE other than REMOVE removes nothing and leaves msgKey as it was
            // initialised.
            if(actionType.equals("REMOVE")){
                msgKey = "ncm.ConfigAutomationRemoveSuccess";
                Criteria criteria = null;
                DataObject dObj = null;
                Long scheduleId = null;
                for(int i = 0;i < len;i++){
                    // A non-numeric id throws here, after the earlier ids in the loop have already
                    // been passed to removal, so rollback is relied on for those.
                    scheduleId = new Long(tempArray[i]);
                    logger.log(Level.FINEST,"Schedule Id : " + scheduleId);
                    scheduleDownload.removeConfigAutomationSchedule(scheduleId);
                }
            }
          
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in Schedule Menu action",e);
            isSuccessMsg = false;
            // The failure key is derived from whatever msgKey held when the exception was thrown.
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            NCMClientUtil.markTransactionForRollback();
        }

        NCMClientUtil.addMsg(msgKey,isSuccessMsg, request);

        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

}
