/*
 * A Struts action that checks whether syslog change tracking can be configured for the selected
 * devices and, if so, switches the dynamic content area to the NCMSyslogChangeTrackingConfigView
 * view. It first requires the syslog server to be running, then parses the RESOURCEID values and
 * runs the device status check through DeviceMgmtUtils. Any exception adds an error message and
 * marks the transaction for rollback. Every path redirects to the root view.
 */
package com.adventnet.ncm.client.syslog;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.syslog.service.SyslogServer;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This Class is responsible for enabling the Config Change Tracking through Syslog.
 */
public class SyslogConfigTrackAction extends TxnAction
{

	private static Logger logger = Logger.getLogger(SyslogConfigTrackAction.class.getName());

	/**
	 * This method is TXN Method which is responsible for Enabling the Config Change Tracking through Syslog for
	 * Supported devices
	 * 
	 * @param mapping - Struts ActionMapping
	 * @param form - Struts ActionForm
	 * @param request - HttpServletRequest
	 * @param response - HttpServletResponse
	 * @return ActionForward
	 */
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		try
		{
		    // When the syslog server is down the method returns here with an error message, before
		    // any id is parsed and without marking a rollback.
		    if(!SyslogServer.isSyslogServerStarted())
            {
                logger.log(Level.SEVERE,"DeviceExpert Syslog server not started. This feature will not work without the DEx Syslog server");
                NCMClientUtil.addMsg("ncm.syslogServerNotStarted",false,request);
                return new ActionForward(WebViewAPI.getRootViewURL(request));
            }
			// A missing RESOURCEID or a non-numeric value throws here and goes to the catch below,
			// which rolls the transaction back.
			String[] resourceIdsString = request.getParameterValues("RESOURCEID");
			Long[] resourceIdsLong = new Long[resourceIdsString.length];
			for(int i = 0; i < resourceIdsString.length; i++)
            {
                resourceIdsLong[i] = Long.parseLong(resourceIdsString[i]);
            }
            DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
            // A single id goes through the single-id form of performStatusCheck and several ids
            // through the array form; any exception from either lands in the catch below.
            if(resourceIdsLong.length == 1)
            {
                deviceMgmtUtils.performStatusCheck(resourceIdsLong[0]);
            }
            else
            {
                resourceIdsLong = deviceMgmtUtils.performStatusCheck(resourceIdsLong);
            }
			DynamicContentAreaAPI.updateDynamicContentArea(request,"NCMSyslogChangeTrackingConfigView", null, null, null, true,true );
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in execute of SyslogConfigTrackAction",e);
			// The message key comes from the exception when NCMClientUtil maps one, and otherwise
			// falls back to ncm.operationError.
			String errorKey = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
			String msgKey = ((errorKey != null) ? errorKey :"ncm.operationError");
			NCMClientUtil.addMsg(msgKey,false,request);
			NCMClientUtil.markTransactionForRollback();
		}

		return new ActionForward(WebViewAPI.getRootViewURL(request));

	}
	/**
	 * Converts each string to a Long in order; a non-numeric value makes new Long throw
	 * NumberFormatException.
	 */
	private List getAsList(String[] values)
	{
		List list = new ArrayList();
		for(int i=0; i<values.length ; i++)
		{
			list.add(new Long(values[i]));
		}
		return list;
	}
}
