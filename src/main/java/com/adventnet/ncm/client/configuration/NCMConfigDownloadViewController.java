/*
 * Prepares and handles the popup that pushes a stored configuration version or a draft to one
 * device. processPreRendering reads RESOURCEID and either DRAFT_ID or VERSION_ID, runs a status
 * check, and stores request attributes such as DOWNLOAD_TYPE, CONFIG_ID and DOWNLOAD_AS, which the
 * form posts back. processEventInTxn reads those values again and, for each type, takes one of
 * three paths: it files an approval request, creates a schedule whose time comes from
 * getScheduledTime, or uploads at once. On failure it picks a message key and marks the running
 * transaction for rollback.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.devicemgmt.utils.NCMScheduleDownload;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * This class is used to handle the UI updates for downloading configuration
 * version and draft to device
 */
public class NCMConfigDownloadViewController extends TxnViewController {

    // logger
    private static Logger logger = Logger
            .getLogger(NCMConfigDownloadViewController.class.getName());

    /**
     * This is the overridden method. It is invoked prior to the model view
     * handling. This is used to prepare the page to be rendered.
     *
     * @param viewCtx
     * @param request
     * @param response
     * @param viewUrl
     * @return
     * @throws java.lang.Exception
     */
    @Override
    public String processPreRendering(ViewContext viewCtx,
            HttpServletRequest request, HttpServletResponse response,
            String viewUrl) throws Exception {
        logger.log(Level.FINEST,
                "processPreRendering called in NCMConfigDownloadViewController");
        NCMLookupUtil.getInstance().getPersistence();
        DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
        // Only RESOURCEID is parsed on every path; whether DRAFT_ID is present decides which of
        // the other two ids is used below.
        String resourceIdStr = request.getParameter("RESOURCEID");
        String draftIdStr = request.getParameter("DRAFT_ID");
        String versionIdStr = request.getParameter("VERSION_ID");

        // perform a status check to get the latest credential status
        try{
            // A failed parse or a failed status check does not stop rendering, because the
            // exception is caught below and turned into a message for the page.
            Long resourceId_entityId = Long.parseLong(resourceIdStr);
            deviceMgmtUtils.performStatusCheck(resourceId_entityId);
            }catch(Exception e){
                String str =  com.adventnet.ncm.client.util.NCMClientUtil.getErrorKeyForConfigOperationFailure(e);//When the check fails, get the corresponding error key
                // CREDEN_VALUE is set only in this catch block, so the page sees it only when the
                // check failed.
                request.setAttribute("CREDEN_VALUE",str); 
            }
        
        // Lists the upload operations this device does not support so the page can leave them out.
        // RESOURCEID is parsed again here outside the try block, so a value that cannot be parsed
        // propagates out of this method.
        List notallowed_dwd_opr = deviceMgmtUtils.getNotSupportedBasicUploadOperations(new Long(resourceIdStr));
        request.setAttribute("NOT_SUPPORTED_DOWNLOAD_OPERATIONS",notallowed_dwd_opr);
        // A missing DRAFT_ID means a version download. CONFIG_ID then carries the version id, and
        // processEventInTxn uses DOWNLOAD_TYPE to parse it back as a Long rather than an Integer.
        if (draftIdStr == null) {
            request.setAttribute("DOWNLOAD_TYPE", "VERSION_BASED");
            request.setAttribute("CONFIG_ID", versionIdStr);
            String downloadAs = deviceMgmtUtils
                    .getUploadAsOptionForVersion(new Long(versionIdStr));
            request.setAttribute("DOWNLOAD_AS", downloadAs);
            // Only the version path asks whether upload is supported; the draft path below sets
            // IS_DOWNLOAD_ALLOWED to true without asking.
            boolean dwdAllowed = deviceMgmtUtils
                    .checkUploadSupported(new Long(versionIdStr));
            request.setAttribute("IS_DOWNLOAD_ALLOWED", new Boolean(dwdAllowed));
        } else {
            request.setAttribute("DOWNLOAD_TYPE", "DRAFT_BASED");
            request.setAttribute("CONFIG_ID", draftIdStr);
            // Draft ids are parsed as Integer while version ids are Long, matching the types
            // parsed again in processEventInTxn.
            String downloadAs = deviceMgmtUtils.getUploadAsOptionForDraft(new Integer(
                    draftIdStr));
            request.setAttribute("DOWNLOAD_AS", downloadAs);
            request.setAttribute("IS_DOWNLOAD_ALLOWED", new Boolean(true));
        }
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    /**
     * This method is invoked to process the button events happened for this view.
     *
     * @param viewCtx
     * @param request
     * @param response
     * @param eventType
     * @return
     * @throws java.lang.Exception
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx,
            HttpServletRequest request, HttpServletResponse response,
            String eventType) throws Exception {
        DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
        NCMScheduleDownload scheduleDownload = NCMScheduleDownload.getInstance();
        NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
        DownloadRequestUtil downloadRequestUtil = DownloadRequestUtil.getInstance();

        // The login name and id are used in the permission log, as the requester of an approval
        // request or schedule, and as both user arguments to the immediate upload calls.
        String loginName = ncmUserMgmtUtil.getLoginName(request);
        Long loginID = ncmUserMgmtUtil.getLoginID(request);

        // isSuccessMsg stays true unless the catch block runs. msgKey stays null on the
        // immediate-upload paths because they set no key.
        boolean isSuccessMsg = true;
        String msgKey = null;
        logger.log(Level.FINEST,
                "processEvent called in NCMConfigDownloadViewController");
        // Approval is read before the try block because it decides both the branch taken and
        // whether a message is added after the try.
        boolean isUploadNeedsApproval=ncmUserMgmtUtil.isDownloadNeedsApproval(request);

        try {
            // A user without download permission gets a failure message and the parent window is
            // reloaded, so nothing below runs.
            if(!ncmUserMgmtUtil.isDownloadAllowed(request)) {
                msgKey="ncm.DownloadNotAllowed";
                NCMClientUtil.addMessagesForPopupWindowScenario(msgKey, false, request);
                logger.log(Level.FINEST, "User({0}) doesnot have download permission. UserID={1}", new Object[]{loginName, loginID});
                return new ActionForward("/mcReloadParentWindow.do");
            }

            //Parameters
            String configIdStr = request.getParameter("CONFIG_ID");
            // These are the values processPreRendering placed on the page. A DOWNLOAD_TYPE other
            // than the two known strings matches neither branch, so nothing is done.
            String downloadType = request.getParameter("DOWNLOAD_TYPE");
            String downloadAs = request.getParameter("DOWNLOAD_AS");
            String comment = request.getParameter("COMMENT");
            Long resourceId = new Long(request.getParameter("RESOURCEID"));
            // The single device is wrapped in an array because the request and schedule helpers
            // take a list of resources.
            long[] resourceIds = {resourceId};
            //Download operation
            if (downloadType.equals("VERSION_BASED")) {
                Long versionId = new Long(configIdStr);
                // Approval is checked first, then scheduling, then the immediate upload. A user
                // who needs approval therefore gets a request even when a later time was chosen.
                if(isUploadNeedsApproval) {
                    msgKey="ncm.VersionDownloadRequestSuccess";
                    // The success message is added before the request is created. If creating it
                    // throws, the catch block derives the failure key from this msgKey.
                    NCMClientUtil.addMessagesForPopupWindowScenario(msgKey, isSuccessMsg, request);
                    // The list of resource ids is stored as a query, and the download request
                    // refers to that query by its id.
                    Long queryID=downloadRequestUtil.addSelectQueryForResourceIds(resourceIds);
                    DataObject dobj=downloadRequestUtil.createVersionBasedDownloadRequest(versionId, downloadAs, queryID, loginID, request);
                    logger.log(Level.FINEST, "Request has been placed for download. {0}", dobj);
                } else if(isScheduledDownload(request)) {
                    msgKey="ncm.ScheduledVersionDownloadOperationSuccess";
                    NCMClientUtil.addMessagesForPopupWindowScenario(msgKey, isSuccessMsg, request);
                    DataObject taskInput = scheduleDownload.
                            getTaskInputForVersionBasedDownload(versionId, downloadAs);
                    // Milliseconds since the epoch, built from the date, hour and minute fields of
                    // the form.
                    long scheduleTimeValue = getScheduledTime(request);
                    // The schedule name joins the target time and the current time. For example, a
                    // target of 1700000000000 created at 1700000000500 gives the name
                    // 1700000000000_1700000000500, so schedules for the same target time usually
                    // get different names.
                    scheduleDownload.
                            createDownloadSchedule(scheduleTimeValue + "_" + System.currentTimeMillis(),
                            comment, taskInput, resourceIds, scheduleTimeValue,loginID);
                } else {
                   // No message is added on this path. isSuccessMsg stays true and approval is
                   // off, so the addMsg call after the try is skipped too.
                   deviceMgmtUtils.uploadConfigByVersionId(versionId, loginName, loginName, false);
                }
            } else if (downloadType.equals("DRAFT_BASED")) {
                Integer draftId = new Integer(configIdStr);
                if(isUploadNeedsApproval) {
                    msgKey="ncm.DraftDownloadRequestSuccess";
                    NCMClientUtil.addMessagesForPopupWindowScenario(msgKey, isSuccessMsg, request);
                    Long queryID=downloadRequestUtil.addSelectQueryForResourceIds(resourceIds);
                    DataObject dobj=downloadRequestUtil.createDraftBasedDownloadRequest(draftId, downloadAs, queryID, loginID, request);
                    logger.log(Level.FINEST, "Request has been placed for download. {0}", dobj);
                } else if(isScheduledDownload(request)) {
                    msgKey="ncm.ScheduledDraftDownloadOperationSuccess";
                    NCMClientUtil.addMessagesForPopupWindowScenario(msgKey, isSuccessMsg, request);
                    DataObject taskInput = scheduleDownload.
                            getTaskInputForDraftBasedDownload(draftId, downloadAs);
                    long scheduleTimeValue = getScheduledTime(request);
                    scheduleDownload.
                            createDownloadSchedule(scheduleTimeValue + "_" + System.currentTimeMillis(),
                                                   comment, taskInput, resourceIds, scheduleTimeValue,
                                                   loginID);
                } else {
                    // Unlike the version upload, the draft upload also takes the device id and the
                    // DOWNLOAD_AS value from the form.
                    deviceMgmtUtils.uploadConfigByDraftId(resourceId, loginName, draftId, downloadAs, loginName, false);
                }
            }

        } catch (Exception e) {
            isSuccessMsg = false;
            logger.log(Level.SEVERE, "Exception in Download draft to the device", e);
            //When action fails, get the corresponding error key
            String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);

            // A key mapped from the exception takes precedence. Otherwise removeSuccessWithFailure
            // turns msgKey into its failure form; on the immediate paths msgKey is still null at
            // this point.
            if (str != null) {
                msgKey = str;
            } else {
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            }
            // Marks the surrounding transaction so that work done in it, such as a stored query or
            // request, is rolled back rather than committed.
            NCMClientUtil.markTransactionForRollback();
        }
        // A message is added here only on failure or when approval was needed. On the approval
        // path the success key has already been added by addMessagesForPopupWindowScenario and is
        // added again here.
        if(!isSuccessMsg  || isUploadNeedsApproval) {
            NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        }
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

    /**
     * This method used to get the time for which the download operation has
     * been scheduled
     *
     * @param request
     * @return
     * @throws Exception
     */
    public long getScheduledTime(HttpServletRequest request)
            throws Exception {
        // The three fields are joined into one string. For example, hour 9 and minute 5 give the
        // date followed by " 9:5", which the pattern below reads as 09:05.
        String scheduleDate = request.getParameter("SCHEDULE_DATE");
        String scheduleHour = request.getParameter("SCHEDULE_HOUR");
        String scheduleMinute = request.getParameter("SCHEDULE_MINUTE");

        // No time zone is set, so the text is read in the JVM default zone, and getTime returns
        // epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        Date scheduleTime = sdf.parse(scheduleDate + " " + scheduleHour + ":"
                + scheduleMinute);
        return scheduleTime.getTime();
    }

    /**
     * This method used check whether the download operation is a immediate
     * operation or schedule one
     *
     * @param request
     * @return
     */
    public boolean isScheduledDownload(HttpServletRequest request) {
        // Only the exact value DOWNLOAD_LATER counts as scheduled; any other value means an
        // immediate download.
        if (request.getParameter("DOWNLOAD_OPTION").equals("DOWNLOAD_LATER")) {
            return true;
        }
        return false;
    }
}
