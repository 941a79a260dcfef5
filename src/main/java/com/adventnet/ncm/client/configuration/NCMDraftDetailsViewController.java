/*
 * Drives the draft details page of one device and the event that pushes a draft to it. Before
 * rendering, processPreRendering chooses a draft for RESOURCEID. It uses DRAFT_ID when that id
 * returns data and otherwise falls back to the first available draft. It then puts the draft data
 * and device-specific download options on the request. processEventInTxn checks the user's
 * download permission, then either files an approval request, creates a download schedule, or
 * uploads the draft at once. On failure it stores an error message and marks the transaction for
 * rollback.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.download.ScheduleDownloadClientUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.devicemgmt.utils.NCMScheduleDownload;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMDraftDetailsViewController extends TxnViewController
{
  private static Logger logger = Logger.getLogger(NCMDraftDetailsViewController.class.getName());

  public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
    Persistence per = NCMLookupUtil.getInstance().getPersistence();
    SelectQueryUtils seqUtils = SelectQueryUtils.getInstance(per);

    logger.log(Level.FINEST, "processPreRendering called in NCMDraftDetailsViewController");

    // RESOURCEID is required; new Long throws NumberFormatException when it is absent or not
    // numeric.
    Long reId = new Long(request.getParameter("RESOURCEID"));
    String draftIdStr = request.getParameter("DRAFT_ID");

    Integer draftId = null;
    DataObject dobj = null;
    // The drafts map is stored on the request before any early return, so the page can still list
    // drafts. Its LinkedHashMap order makes "the first draft" the first key that
    // getAvailableDrafts inserted.
    LinkedHashMap draftMap = VersionUtils.getInstance().getAvailableDrafts( reId );
    request.setAttribute("AVAILABLE_DRAFTS", draftMap);
    if(draftIdStr==null){	    
    	/*	    
    	 * If the drafts are present, get the first draft and get the details about the draft. If there are no drafts created for that 	 
    	 * device, loading the page is no use. So do not show the  draft details page.		    
    	 */    		 
    	if(draftMap.isEmpty()){	
    		logger.info("No draft created for the resourceid="+reId+". Hence return....");	      		
    		// Returning here skips every other attribute, including DataObject, so the page
    		// renders without draft details.
    		return(super.processPreRendering(viewCtx, request, response, viewUrl));	    	
    	}
    	else{		    
    		// Draft ids are the map's keys and are cast to Integer.
    		draftId = (Integer)(draftMap.keySet().iterator()).next();		    
    	}  	    
    	dobj = seqUtils.getDraftandBaseVersionDetails(draftId);	      
    	
    } else { 	    
    	// Got the draft id 	    
    	draftId = new Integer(draftIdStr);	    
    	// An explicit DRAFT_ID is tried first. If its lookup comes back empty, for example because
    	// the id no longer exists, the code falls back to the device's first draft.
    	dobj = seqUtils.getDraftandBaseVersionDetails(draftId);		    
    	// If the drafts are present, get the first draft and get the details about the draft. If there are no drafts created for that 		    
    	// device, loading the page is no use. So do not show the  draft details page.	    	    	
    	if(dobj.isEmpty()){				
    		if(draftMap.isEmpty()){		    		
    			logger.info("No draft created for the resourceid="+reId+". Hence return....");			      		
    			return(super.processPreRendering(viewCtx, request, response, viewUrl));				    	
    		} else {			
    			draftId = (Integer)(draftMap.keySet().iterator()).next();			   	   		 
    		}			    	    
			// This is the lookup for the fallback draft. It is reached only when the requested
			// draft returned no data and the device still has drafts.
			dobj = seqUtils.getDraftandBaseVersionDetails(draftId);
		}		
    }
    
    logger.log(Level.FINE, "Draft Id : " + draftId);
    logger.log(Level.FINEST, "Data Object : " + dobj);

    request.setAttribute("DataObject", dobj);

    DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();

    // The resource id is read from the draft's data object rather than from the request parameter,
    // so the personality matches the device that owns the draft.
    String personality = NCMServerUtil.getPersonality((Long) dobj.getFirstValue("Resources", "RESOURCEID"));
    HashMap draftAlerts = deviceMgmtUtils.getDraftAlerts();

    // A note is shown only when getDraftAlerts has an entry for this personality; otherwise
    // NOTE_INFO is an empty string rather than null.
    boolean showNote = draftAlerts.containsKey(personality);

    String noteInfo = showNote ? (String)draftAlerts.get(personality) : "";
    request.setAttribute("SHOW_NOTE", new Boolean(showNote));
    request.setAttribute("NOTE_INFO", noteInfo);
    List notallowed_dwd_opr = deviceMgmtUtils.getNotSupportedBasicUploadOperations((Long) dobj.getFirstValue("Resources", "RESOURCEID"));
    request.setAttribute("NOT_SUPPORTED_DOWNLOAD_OPERATIONS", notallowed_dwd_opr);
    // In this controller IS_DOWNLOAD_ALLOWED is always true; the permission check happens when the
    // event is processed.
    request.setAttribute("IS_DOWNLOAD_ALLOWED", new Boolean(true));
    request.setAttribute("DOWNLOAD_AS", deviceMgmtUtils.getUploadAsOptionForDraft(draftId));
    return super.processPreRendering(viewCtx, request, response, viewUrl);
  }

  public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
  {
    logger.log(Level.FINEST, "processEvent called in NCMDraftDetailsViewController");
    // This default key is overwritten by whichever branch runs. It is also the key that the error
    // path turns into a failure message when the exception carries no key of its own.
    String msgKey = "ncm.draftScheduledForDownloadSuccess";
    boolean isSuccessMsg = false;
    String draftIdStr = request.getParameter("DRAFT_ID");
    // Without DRAFT_ID no work is done, and the user is sent back to the root view with no
    // message.
    if (draftIdStr != null) {
      ScheduleDownloadClientUtil scheduleDownloadClientUtil = ScheduleDownloadClientUtil.getInstance();
      DeviceMgmtUtils utils = DeviceMgmtUtils.getInstance();
      NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
      DownloadRequestUtil downloadRequestUtil = DownloadRequestUtil.getInstance();
      try {
        Integer draftId = new Integer(draftIdStr);
        logger.log(Level.FINE, "Draft Id : " + draftId);
        String resourceId = request.getParameter("RESOURCEID");
        logger.log(Level.FINE, "Resource Id : " + resourceId);
        String loginName = ncmUserMgmtUtil.getLoginName(request);
        Long loginID = ncmUserMgmtUtil.getLoginID(request);
        // Permission is checked before anything touches the device. A refusal adds a failure
        // message and returns at once.
        if (!ncmUserMgmtUtil.isDownloadAllowed(request)) {
          msgKey = "ncm.DownloadNotAllowed";
          NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
          logger.log(Level.FINEST, "User({0}) doesnot have download permission. UserID={1}", new Object[] { loginName, loginID });
          return new ActionForward(WebViewAPI.getRootViewURL(request));
        }
        String downloadOption = request.getParameter("downloadoptions");
        // The checks run in a fixed order. Approval takes precedence over scheduling, and
        // scheduling over an immediate upload, so a user who needs approval always creates a
        // request even if a schedule time was posted.
        if (ncmUserMgmtUtil.isDownloadNeedsApproval(request)) {
          msgKey = "ncm.DraftDownloadRequestSuccess";
          isSuccessMsg = true;
          NCMClientUtil.addMessagesForPopupWindowScenario(msgKey, isSuccessMsg, request);

          // The single resource id is wrapped in an array. The returned query id refers to the
          // stored select query that the download request then uses.
          long[] resourceIdArr = NCMClientUtil.getAsArr(new String[] { resourceId });
          Long queryID = downloadRequestUtil.addSelectQueryForResourceIds(resourceIdArr);
          DataObject dobj = downloadRequestUtil.createDraftBasedDownloadRequest(draftId, downloadOption, queryID, loginID, request);
          logger.log(Level.FINEST, "Request has been placed for download. {0}", dobj);
        } else if (scheduleDownloadClientUtil.isScheduledDownload(request)) {
          msgKey = "ncm.ScheduledDraftDownloadOperationSuccess";
          isSuccessMsg = true;
          NCMClientUtil.addMessagesForPopupWindowScenario(msgKey, isSuccessMsg, request);

          // The success message is added before the schedule is created; if creation throws, the
          // catch block adds the failure message as well.
          long timeValue = scheduleDownloadClientUtil.getScheduledTime(request);
          String comment = request.getParameter("COMMENT");
          NCMScheduleDownload ncmScheduleDownload = NCMScheduleDownload.getInstance();
          DataObject taskInput = ncmScheduleDownload.getTaskInputForDraftBasedDownload(draftId, downloadOption);
          long[] resourceIdArr = NCMClientUtil.getAsArr(new String[] { resourceId });
          // The schedule name joins the scheduled time and the current milliseconds, for example
          // 5000_123456, so two schedules with the same time get different names.
          ncmScheduleDownload.createDownloadSchedule(timeValue + "_" + System.currentTimeMillis(), comment, taskInput, resourceIdArr, timeValue, loginID);
        } else {
          logger.log(Level.FINEST, "Downloading Draft : " + draftId);
          // The immediate path adds no message of its own. Unlike the other branches, it parses
          // resourceId here, so a bad value fails inside the try.
          utils.uploadConfigByDraftId(new Long(resourceId), loginName, draftId, downloadOption, loginName, false);
        }
        // Every successful branch reloads the parent window instead of the root view.
        return new ActionForward("/mcReloadParentWindow.do");
      } catch (Exception e) {
        isSuccessMsg = false;
        logger.log(Level.SEVERE, "Exception in Download draft to the device", e);
        // A key derived from the exception wins. Otherwise the last key set before the failure is
        // converted by removeSuccessWithFailure, so a failed schedule reports the failure form of
        // the schedule key.
        String errorKey = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
        if (errorKey != null)
          msgKey = errorKey;
        else {
          msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
        }
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        // The rollback mark undoes database changes made earlier in this event, such as a download
        // request row that was already created.
        NCMClientUtil.markTransactionForRollback();
      }
    }
    return new ActionForward(WebViewAPI.getRootViewURL(request));
  }
}
