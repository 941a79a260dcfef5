/*
 * Pushes a stored configuration version to one or more devices and prepares the view that offers
 * it. processEventInTxn reads VERSION_ID and checks the cases in order: it refuses users without
 * download permission, files an approval request when downloads need approval, creates a schedule
 * when the request is scheduled, and otherwise pushes the version at once. Target devices come
 * from DEVICE_GROUP_ID when it is present and not the text "null", and otherwise from the
 * RESOURCE_ID values. Each path that reaches the end closes the current view in
 * DEFAULTCONTENTAREA, and processPreRendering stores the unsupported download operations for the
 * device in the request before the superclass renders it.
 */
package com.adventnet.ncm.client.download;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.devicemgmt.utils.NCMScheduleDownload;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DownloadVersionViewController extends TxnViewController {
	static private Logger logger = Logger.getLogger(DownloadVersionViewController.class.getName());

	@Override
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request , HttpServletResponse response , String eventType) throws Exception {
		logger.log(Level.FINEST,"processEvent called in DownloadVersionViewController");
		// This parse runs outside the try, so a missing or non-numeric VERSION_ID throws
		// NumberFormatException out of the method without a message or rollback.
		Long versionId = new Long(request.getParameter("VERSION_ID"));
		DeviceMgmtUtils utils = DeviceMgmtUtils.getInstance();
		DeviceChooserUtil deviceChooserUtil = DeviceChooserUtil.getInstance();
			
		// The upload-as option is looked up once from the version and used by the approval,
		// schedule and immediate paths alike.
		String downloadOption=utils.getUploadAsOptionForVersion(versionId);	
		ScheduleDownloadClientUtil scheduleDownloadClientUtil =ScheduleDownloadClientUtil.getInstance();
		NCMUserMgmtUtil ncmUserMgmtUtil=NCMUserMgmtUtil.getInstance();		
	
		DownloadRequestUtil downloadRequestUtil = DownloadRequestUtil.getInstance();

		String loginName =  ncmUserMgmtUtil.getLoginName(request);
		try {
			String resourceIds[] = request.getParameterValues("RESOURCE_ID");
			String dg_id_str = request.getParameter("DEVICE_GROUP_ID");
			Long loginID = NCMUserMgmtUtil.getInstance().getLoginID(request);
			// Users without download permission get a failure message and the view closes at once,
			// so no request, schedule or upload is created.
			if(!ncmUserMgmtUtil.isDownloadAllowed(request)) {
				String msgKey = "ncm.DownloadNotAllowed";
				boolean isSuccessMsg = true;
				NCMClientUtil.addMsg(msgKey, false, request);
				logger.log(Level.FINEST, "User({0}) doesnot have download permission. UserID={1}", new Object[]{loginName,loginID});
				ViewContext contentViewCtx = DynamicContentAreaAPI.getViewCtxForCurrentContent(request,"DEFAULTCONTENTAREA");
				return com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI.closeView(contentViewCtx,request);
			}
			// Approval takes precedence over scheduling, so a scheduled request from a user who
			// needs approval becomes an approval request instead.
			if(ncmUserMgmtUtil.isDownloadNeedsApproval(request)) {
				String msgKey = "ncm.VersionDownloadRequestSuccess";
				boolean isSuccessMsg = true;
				NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
				Long queryID = null;
				// A group id sent as the literal string "null" counts as no group, so the explicit
				// RESOURCE_ID list is used instead.
				if(dg_id_str!=null && !dg_id_str.equals("null")){													
					queryID = deviceChooserUtil.getDeviceGroupSelectQueryID(new Long(dg_id_str));
				}
				else {
					long[] resourceIdArr = NCMClientUtil.getAsArr(resourceIds);
					queryID = downloadRequestUtil.addSelectQueryForResourceIds(resourceIdArr);
				}
				// The device selection is stored as a select query id, either the group's query or
				// one built from the resource ids.
				DataObject dobj = downloadRequestUtil.createVersionBasedDownloadRequest(versionId,downloadOption,queryID,loginID,request);
				logger.log(Level.FINEST,"Request has been placed for download. {0}",dobj);
			} 
			else if(scheduleDownloadClientUtil.isScheduledDownload(request)) {
				String msgKey = "ncm.ScheduledVersionDownloadOperationSuccess";
				boolean isSuccessMsg = true;
				NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
				NCMScheduleDownload inst = NCMScheduleDownload.getInstance();			
				DataObject taskInput = inst.getTaskInputForVersionBasedDownload(versionId,downloadOption);
				long timeValue = scheduleDownloadClientUtil.getScheduledTime(request);
				// The current time keeps names distinct when two schedules share a run time; a
				// time value of 1000 at clock 5000 gives "1000_5000".
				String schName = timeValue + "_" + System.currentTimeMillis();
				String comment = request.getParameter("COMMENT");
				if(dg_id_str!=null && !dg_id_str.equals("null")){
					Long dg_id = new Long(dg_id_str);
					inst.createDownloadSchedule(schName, comment, taskInput, dg_id, timeValue, loginID);
				}
				else {
					long[] resourceIdArr = NCMClientUtil.getAsArr(resourceIds);
					inst.createDownloadSchedule(schName, comment, taskInput, resourceIdArr, timeValue, loginID);
				}			
			}
			else {
			// The immediate path takes the chosen group's devices, else RESOURCE_ID. Devices are
			// handled in order, so a failure on one skips the rest and the catch below marks the
			// transaction for rollback.
			List resIds = (dg_id_str!=null && !dg_id_str.equals("null")) ? deviceChooserUtil.getAssociatedResourceIdsForUser(new Long(dg_id_str),request) : NCMServerUtil.getAsList(resourceIds);
			for(int k=0;k<resIds.size();k++) {
				Long resourceId = (Long) resIds.get(k);
				utils.uploadConfigByVersionId(resourceId,loginName,versionId,downloadOption,loginName,false);
			}            
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception encountered while downloading configuration",e);                  
			String msgKey = "ncm.ConfigFileVersionDownloadSuccess";                  
			boolean isSuccessMsg = false;         
			// A known error key for the failure replaces the default message; otherwise
			// removeSuccessWithFailure derives the failure message from the success key.
			String str=NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
			if(str!=null) {
                   msgKey =str;
			}		
             else {
				msgKey =NCMClientUtil.removeSuccessWithFailure(msgKey);
			}
			NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
			// Rollback undoes all database work done in this transaction, including uploads
			// already completed for earlier devices.
			NCMClientUtil.markTransactionForRollback();         
		}
		// Successful and failed requests both end here, closing the content view instead of
		// forwarding elsewhere.
		ViewContext contentViewCtx = DynamicContentAreaAPI.getViewCtxForCurrentContent(request,"DEFAULTCONTENTAREA");
		return com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI.closeView(contentViewCtx,request);
	}

	/**
	  * puts the download operations not supported by the resource into the HttpServletRequest object
	  * and calls the pre rendering of superclass
	*/
	@Override
	public String processPreRendering(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String viewUrl) throws Exception{
		// This reads RESOURCEID, a single device, unlike the RESOURCE_ID list read when an event
		// is processed.
		Long resourceId = new Long(request.getParameter("RESOURCEID"));
		List notallowed_dwd_opr=DeviceMgmtUtils.getInstance().getNotSupportedBasicUploadOperations(resourceId);
		request.setAttribute("NOT_SUPPORTED_DOWNLOAD_OPERATIONS",notallowed_dwd_opr);
		return super.processPreRendering(viewCtx,request,response,viewUrl);
	}
}
