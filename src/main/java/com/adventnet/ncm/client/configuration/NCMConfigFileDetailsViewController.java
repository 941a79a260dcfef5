/*
 * Shows the details of one stored configuration version and handles pushing that version to the
 * selected devices. processPreRendering loads the file details, the device's draft names, whether
 * upload is supported, and the other versions of the same file type, and stores all of them as
 * request attributes; the VERSION_ID value NOT_AVAILABLE skips all of this loading.
 * processEventInTxn checks download permission, then files an approval request, creates a schedule
 * using ScheduleDownloadClientUtil and NCMScheduleDownload, or uploads at once. On failure it
 * picks a message key and marks the transaction for rollback.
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
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * This class is used to get the configuration details and the draft name details
 * and set it to the request object.
 */
public class NCMConfigFileDetailsViewController extends TxnViewController {

    // logger
    private static Logger logger = Logger.getLogger(NCMConfigFileDetailsViewController.class.getName());

    /**
     * This is the overridden method. It is invoked prior to the model view handling. This is used to
     * prepare the page to be rendered.
     * @param viewCtx
     * @param request
     * @param response
     * @param viewUrl
     * @return
     * @throws java.lang.Exception
     */
    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        logger.log(Level.FINEST, "processPreRendering called in NCMConfigFileDetailsViewController");
        String versionIdStr = request.getParameter("VERSION_ID");

        // NOT_AVAILABLE returns before any parsing, so in that case the page receives only
        // VERSION_AVAILABILITY set to false.
        if(versionIdStr != null && versionIdStr.equals("NOT_AVAILABLE")){
                logger.log(Level.INFO,"Version Information not available");
                request.setAttribute("VERSION_AVAILABILITY", new Boolean(false));
                return super.processPreRendering(viewCtx, request, response, viewUrl);
        }

        // Any other value must parse as a numeric version id.
        Long versionId=new Long(versionIdStr);

        logger.log(Level.FINE,"Version Id : "+versionId);

        Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
        SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);
        // The query takes a one-element array, so the result holds the rows joined to this single
        // version.
        DataObject dobj = selectQueryUtils.getConfigFileDetails(new Long[]{versionId});
        logger.log(Level.FINEST,"Data Object : "+dobj);

        request.setAttribute("VERSION_AVAILABILITY", new Boolean(true));
        // The first Resources row supplies the device id used for both the draft names and the
        // version list.
        Row resourcesRow = dobj.getFirstRow("Resources");
        Long resourceId = (Long) resourcesRow.get("RESOURCEID");
        DataObject draftNameObject = NCMClientUtil.getInstance().getDraftNameDetails(resourceId);
        request.setAttribute("DRAFTNAME", draftNameObject);
        request.setAttribute("DataObject",dobj);
        
        // Tells the page whether this version can be pushed to a device.
        boolean dwdAllowed = DeviceMgmtUtils.getInstance().checkUploadSupported(new Long(versionId.longValue()));
        request.setAttribute("IS_DOWNLOAD_ALLOWED",new Boolean(dwdAllowed));
        
        // FILE_TYPE limits the version list to files of the same type on the same device.
        String fileType = (String) dobj.getFirstValue("NCMConfigFile", "FILE_TYPE");
        HashMap availableVersions = VersionUtils.getInstance().getAvailableVersions(resourceId, fileType);
        request.setAttribute("AVAILABLE_VERSIONS",availableVersions);

        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    /**
     * This method is invoked to process the button events happened for this view.
     * @param viewCtx
     * @param request
     * @param response
     * @param eventType
     * @return
     * @throws java.lang.Exception
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        logger.log(Level.FINEST, "processEvent called in NCMConfigFileDetailsViewController");
        // The scheduled-success key is the starting value. The approval path replaces it, and in
        // the catch block it is the base for the failure key.
        String msgKey = "ncm.configScheduledForDownloadSuccess";
        ScheduleDownloadClientUtil scheduleDownloadClientUtil = ScheduleDownloadClientUtil.getInstance();
        DeviceMgmtUtils utils = DeviceMgmtUtils.getInstance();
        NCMUserMgmtUtil ncmUserMgmtUtil=NCMUserMgmtUtil.getInstance();
        DownloadRequestUtil downloadRequestUtil = DownloadRequestUtil.getInstance();
        try {
            Long loginID = ncmUserMgmtUtil.getLoginID(request);
            String loginName = ncmUserMgmtUtil.getLoginName(request);
            // Unlike the other early exits, a missing permission returns to the root view instead
            // of reloading a parent window.
            if(!ncmUserMgmtUtil.isDownloadAllowed(request)) {
                msgKey="ncm.DownloadNotAllowed";
                NCMClientUtil.addMsg(msgKey, false, request);
                logger.log(Level.FINEST, "User({0}) doesnot have download permission. UserID={1}", new Object[]{loginName, loginID});
                return new ActionForward(WebViewAPI.getRootViewURL(request));
            }

            Long versionId=new Long(request.getParameter("VERSION_ID"));
            logger.log(Level.FINE,"Version Id : "+versionId);
            // RESOURCEID may hold several values. getAsArr turns them into the long array that the
            // request and schedule helpers take, while the immediate upload uses only the version
            // id.
            String resourceIds[] = request.getParameterValues("RESOURCEID");
            // Approval is checked before scheduling, so a user who needs approval gets a request
            // even when a later time was chosen.
            if(ncmUserMgmtUtil.isDownloadNeedsApproval(request)) {
                msgKey="ncm.VersionDownloadRequestSuccess";
                // The upload option is looked up from the stored version, not read from the
                // request.
                String downloadOption = utils.getUploadAsOptionForVersion(versionId);
                long[] resourceIdArr=NCMClientUtil.getAsArr(resourceIds);
                Long queryID=downloadRequestUtil.addSelectQueryForResourceIds(resourceIdArr);
                DataObject dobj=downloadRequestUtil.createVersionBasedDownloadRequest(versionId, downloadOption, queryID, loginID, request);
                logger.log(Level.FINEST, "Request has been placed for download. {0}", dobj);
                NCMClientUtil.addMessagesForPopupWindowScenario(msgKey, true, request);
            } else  if (scheduleDownloadClientUtil.isScheduledDownload(request)) {
                // Here the DOWNLOAD_LATER check and the schedule time come from
                // ScheduleDownloadClientUtil, not from methods of this class.
                long timeValue = scheduleDownloadClientUtil.getScheduledTime(request);
                String downloadOption = utils.getUploadAsOptionForVersion(versionId);
                String comment = request.getParameter("COMMENT");
                NCMScheduleDownload inst = NCMScheduleDownload.getInstance();
                DataObject taskInput = inst.getTaskInputForVersionBasedDownload(versionId,downloadOption);
                long[] resourceIdArr=NCMClientUtil.getAsArr(resourceIds);
                // The schedule name joins the target time with the current time in milliseconds,
                // as in the download popup controller.
                inst.createDownloadSchedule(timeValue + "_" + System.currentTimeMillis(), comment, taskInput, resourceIdArr, timeValue, loginID);
                // msgKey still holds the scheduled-success key it started with.
                NCMClientUtil.addMessagesForPopupWindowScenario(msgKey, true, request);
            } else {
                utils.uploadConfigByVersionId(versionId, loginName, loginName, false);
            }
            // Every path that returns normally reloads the parent window; the immediate upload
            // adds no message of its own.
            return new ActionForward("/mcReloadParentWindow.do");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in version based configuration upload ", e);
                boolean isSuccessMsg = false;
                String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);//When action fails, get the corresponding error key
                // A key mapped from the exception takes precedence; otherwise the current msgKey
                // is turned into its failure form.
                if (str != null) {
                    msgKey = str;
                } else {
                    msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
                }
            NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
            // Work done in this transaction, such as a stored query or request, is rolled back
            // rather than committed.
            NCMClientUtil.markTransactionForRollback();
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }
    }
}
