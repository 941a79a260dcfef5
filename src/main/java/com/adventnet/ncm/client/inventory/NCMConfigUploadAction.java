/*
 * Starts a manual configuration backup for devices chosen by resource id or IP address and
 * redirects the browser to a view. execute resolves the ids, and performConfigBackup runs a device
 * status check and loads the localized backup message. splitAndExecuteBackup then marks the
 * devices in progress and hands a BackupScheduleTask to a shared scheduled executor, so the
 * backups run after the request has returned. The task pulls each device's configuration one after
 * another. Errors raised while the request is handled become request messages; errors inside the
 * task are only logged.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMServerUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMConfigUploadAction extends Action
{
	private static Logger logger = Logger.getLogger(NCMConfigUploadAction.class.getName());
	/**
	 * Shared by all requests; performConfigBackup overwrites it with the localized manual-backup
	 * text before each backup is scheduled.
	 */
	private static String backupmsg = "Configuration stored as a result of manual backup operation.";

	public ActionForward execute(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String status = "FAILURE";
		try
		{
			Long[] resourceIds = null;

			if(request.getParameterValues("RESOURCEID") != null )
			{
				//if resource id is sent, alone backup has to be taken
				resourceIds = getAsArray(request.getParameterValues("RESOURCEID"));
			}
			else if(request.getParameterValues("IPADDRESS") != null )
			{
				logger.fine("Backup Option called...IPADDRESS is--->"+request.getParameterValues("IPADDRESS"));
				// The addresses are translated to resource ids by the credential utility, and the
				// resulting list is converted to a Long array.
				String[] ipAddresses = request.getParameterValues("IPADDRESS");

				ArrayList resIdsList = (ArrayList) NCMCredentialUtil.getInstance().getResourceIdsForIpAddresses(ipAddresses);
				resourceIds =  NCMServerUtil.convertToLongArray(resIdsList);
			}	

			performConfigBackup(request,resourceIds);
			status = "SUCCESS";
		}
		catch (Exception exp)
		{
			String msgKey = "ncm.ConfigurationBackupFailure";
			boolean isSuccessMsg = false;
			NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		}

		// The redirect depends only on which parameter was sent, not on the outcome: id requests
		// go to the root view, IP requests go to the lazy backup view with the first IPADDRESS
		// value.
		if( request.getParameterValues("RESOURCEID") != null )
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		else
			return new ActionForward("/NCMBackupLazyUpdateView.cc?IPADDRESS="+request.getParameter("IPADDRESS"));	
	}
	private void performConfigBackup(HttpServletRequest request, Long[] resourceIds) throws Exception
	{
		String loginName = request.getUserPrincipal().getName();
		DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
		try
		{
			// A single id is checked but kept whatever the check finds; for several ids the
			// returned array replaces the input, so only the ids it returns are backed up.
			if(resourceIds.length==1)
			{
				deviceMgmtUtils.performStatusCheck(resourceIds[0]);
			}
			else
			{
				resourceIds = deviceMgmtUtils.performStatusCheck(resourceIds);
			}

			backupmsg = I18N.getMsg( "ncm.staticmanualbackup.msg", new Object[] {});

			splitAndExecuteBackup(resourceIds,loginName,backupmsg);
		}
		catch(Exception exp)
		{
			logger.warning("Exception in backup configuration"+exp);
			logger.log(Level.FINEST,"Exception while backingup configuration - ", exp);
			// Exceptions end here as a request message, preferring an operation-specific key over
			// the generic backup failure key, so execute's own catch never sees them.
			String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(exp);
			String msgKey = (str != null) ? str : "ncm.ConfigurationBackupFailure";
			boolean isSuccessMsg = false;
			NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);

		}
	}

	public void splitAndExecuteBackup(Long[] resourceIds, String loginName, String msg) throws Exception
	{
		DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
		// Devices are marked in progress before scheduling, so the status is already set while the
		// pull waits about 100 ms to start on the executor's thread.
		deviceMgmtUtils.setInprogressStatusForOperation(resourceIds,loginName,"Backup");

		BackupScheduleTask timerTask  = new BackupScheduleTask(resourceIds, loginName, msg);
		NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask,100, TimeUnit.MILLISECONDS);
	}

	private void executeConfigBackupForResourceIds(Long[] resourceIdArr, String loginName, String msg) throws Exception
	{
		DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
		// Pulls run in sequence; an exception for one id leaves the loop, so later ids are not
		// pulled, and run logs the exception.
		for(int i=0; i < resourceIdArr.length; i++)
		{
			Long resourceId = resourceIdArr[i];
			logger.finest("Going to backup configuration for the resource with ResourceId:"+resourceId);
			deviceMgmtUtils.pullConfigCalledFromClient(resourceId, loginName, msg, loginName, false);
		}
	}


	class BackupScheduleTask implements Runnable
	{
		String loginName = null;
		Long[] resourceId = null;
		String msg = null;
		public BackupScheduleTask(Long[] arr, String clientLoginName, String backupMsg)
		{
			this.loginName = clientLoginName;
			this.resourceId = arr;
			this.msg = backupMsg;
		}
		public void run()
		{
			try
			{
				executeConfigBackupForResourceIds(this.resourceId, this.loginName, this.msg);

			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Exception in configuration backup",e);
			}

		}
	}


	/**
	 * Parses each id into a Long at the same index; a non-numeric id throws NumberFormatException,
	 * which execute turns into a backup failure message.
	 */
	private Long[] getAsArray(String[] res_ids)
	{
		Long[] arr = new Long[res_ids.length];
		for(int i=0;i<res_ids.length;i++)
		{
			arr[i] = new Long(res_ids[i]);
		}
		return arr;
	}
}
