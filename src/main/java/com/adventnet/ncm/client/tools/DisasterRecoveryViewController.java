/*
 * Controls the disaster recovery view used for both configuration export and database backup
 * schedules, chosen by OPERATION_TYPE. Before rendering it puts on the request the recipient
 * display text, the stored schedule values for the chosen kind and the names of all device groups.
 * On submit it passes the request to DisasterRecoveryUtil.updateSchedule and reports a success or
 * failure message.
 */
package com.adventnet.ncm.client.tools;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DisasterRecoveryViewController extends TxnViewController {

    private static Logger logger = Logger.getLogger(DisasterRecoveryViewController.class.getName());

    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request,
            HttpServletResponse response, String viewUrl) throws Exception
    {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DisasterRecoveryUtil disasterUtil = DisasterRecoveryUtil.getInstance();
        // The view model's OPERATION_TYPE feature must be set. Only DB_BACKUP selects backup
        // values, and any other value is treated as configuration export.
        String oprType=viewCtx.getModel().getFeatureValue("OPERATION_TYPE");
        String toAddressStr=disasterUtil.getToAddressDisplayString(oprType);
        request.setAttribute("TO_ADDRESS_DISPLAY", toAddressStr);

        boolean isDatabaseBackup=oprType.equals("DB_BACKUP");
        HashMap clientProps=disasterUtil.getValuesToDisplay(isDatabaseBackup);
        request.setAttribute("CLIENT_PROPS", clientProps);

        // A null criteria fetches every device group row, and the names are listed in the data
        // object's row order.
        DataObject dobj=persistence.get("NCMDeviceGroup", (Criteria)null);
        ArrayList dg_List = new ArrayList();
		Iterator it = dobj.getRows("NCMDeviceGroup");
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			String dg_name = (String)row.get("DEVICE_GROUP_NAME");
            
			dg_List.add(dg_name);
		}
        request.setAttribute("DG_NAME_LIST", dg_List);
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
    {
        String msgKey = "";
        boolean isSuccessMsg = true;
        // Here the type comes from the submitted form. If it is missing, the NullPointerException
        // from equals is caught by the general handler while msgKey is still empty.
        String operationType = request.getParameter("OPERATION_TYPE");
        request.getUserPrincipal().getName();
        try {
            boolean isDatabaseBackup=operationType.equals("DB_BACKUP");
            msgKey=isDatabaseBackup?"ncm.dbBackupScheduleSuccess":"ncm.exportConfigScheduleSuccess";
            DisasterRecoveryUtil.getInstance().updateSchedule(request,isDatabaseBackup);
        }
        catch (NCMException nex)
        {
            isSuccessMsg = false;
            msgKey = "ncm.StorageLocationFailure";
        }
        catch (Exception e)
        {
            isSuccessMsg = false;
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            logger.log(Level.SEVERE,"Exception while scheduling disaster recovery ",e);
        }
        NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
        // The message was already queued by addMsg, so an empty key is passed here.
        return WebViewAPI.sendResponse(request, response, isSuccessMsg, "", null);
    }
}
