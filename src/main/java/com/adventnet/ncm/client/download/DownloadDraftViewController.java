/*
 * Backs the view that pushes a saved draft configuration to devices. Before rendering,
 * processPreRendering records on the request whether one or several devices are selected. For a
 * single device it also records which basic upload operations that device does not support. On the
 * Download event, processEventInTxn checks the user's download permission and then takes exactly
 * one path: an approval request, a scheduled task timed by getScheduledTime, or an immediate
 * upload to each device. Targets come from DEVICE_GROUP_ID when it is set, else from the
 * RESOURCE_ID values, and any exception becomes a failure message plus a rollback mark.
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
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DownloadDraftViewController  extends TxnViewController {

  private static Logger logger = Logger.getLogger(DownloadDraftViewController.class.getName());  

  public String processPreRendering (ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
    setAttributesIntheContext (viewCtx, request);
    return super.processPreRendering(viewCtx, request, response, viewUrl);
  }

  // This function gets called before rendering of download draft view. It marks whether one or more devices are selected.
  public void setAttributesIntheContext (ViewContext viewCtx, HttpServletRequest request)
    throws Exception {
      // DOWNLOADDISPLAYTAB is only read for logging here and changes none of the attributes set
      // below.
      String displayTab = (String) request.getAttribute("DOWNLOADDISPLAYTAB");
      logger.log(Level.FINEST,"Download display view  is  {0}." ,displayTab);

      // Information about the resource is obtained.
      List resourceids = getAsList (request.getParameterValues("RESOURCEID"));
      logger.log(Level.FINEST,"Size of the input : {0}." ,new Integer(resourceids.size()));
      // With exactly one id, ISMULTIPLE is the string "false" and that device's unsupported
      // operations are listed. An empty selection matches neither branch, so none of these
      // attributes are set.
      if (resourceids.size() == 1) {
        request.setAttribute ("ISMULTIPLE", "false");
        // The cast holds because getAsList stores every id as a Long.
        List notallowed_dwd_opr = DeviceMgmtUtils.getInstance().getNotSupportedBasicUploadOperations((Long)resourceids.get(0));
        request.setAttribute ("NOT_SUPPORTED_DOWNLOAD_OPERATIONS", notallowed_dwd_opr);
        request.setAttribute("IS_DOWNLOAD_ALLOWED", new Boolean(true));
        logger.log(Level.FINEST,"Single ResourceID Selected.");
       } 
       else if (resourceids.size() > 1) {
         // With several ids only ISMULTIPLE is set, so NOT_SUPPORTED_DOWNLOAD_OPERATIONS and
         // IS_DOWNLOAD_ALLOWED stay unset in the multi-device case.
         request.setAttribute ("ISMULTIPLE", "true");
         logger.log(Level.FINEST,"Multiple ResourceIDs Selected.");
       }
  }

  /**
   * Converts each request value to a Long, keeping the order. The array must not be null
   * (getParameterValues returns null when the parameter is absent), and a non-numeric value throws
   * NumberFormatException.
   */
  private List getAsList (String[] values)  throws Exception {
    List list = new ArrayList();
    for (int i=0;i<values.length;i++){
      list.add(new Long(values[i]));
    }
    return list;
  } 

  // This function gets called when user choose the option Download, after selecting the draft.
  public ActionForward processEventInTxn (ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
    logger.log(Level.FINEST,"processEvent called in DownloadDraftViewController");
    // DRAFT_ID must be a numeric string. Otherwise NumberFormatException is thrown here, before
    // the try, so no failure message is queued and no rollback is marked.
    Integer draftId = new Integer(request.getParameter("DRAFT_ID"));
    DownloadRequestUtil downloadRequestUtil = DownloadRequestUtil.getInstance();
    NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
    String loginName = ncmUserMgmtUtil.getLoginName(request);
    Long loginID = ncmUserMgmtUtil.getLoginID(request);
    String downloadOption = request.getParameter("downloadoptions");
    logger.finest("Going to Download Draft "+draftId+"as "+downloadOption);
    DeviceChooserUtil deviceChooserUtil= DeviceChooserUtil.getInstance();
    DeviceMgmtUtils utils = DeviceMgmtUtils.getInstance();
    // In each branch below a device group takes precedence over RESOURCE_ID. Both a missing
    // parameter and the literal string "null" count as no group.
    String dg_id_str=request.getParameter("DEVICE_GROUP_ID");
    logger.finest("Chosen DeviceGroup Id for download operation is "+dg_id_str);
    String[] resourceIds=request.getParameterValues("RESOURCE_ID");
    try{
      String msgKey=null;
      boolean isSuccessMsg=false;
      Long queryID=null;
      
      // Check whether the user has permission to download config
      if(!ncmUserMgmtUtil.isDownloadAllowed(request)){
        msgKey="ncm.DownloadNotAllowed";
        isSuccessMsg=true;
        NCMClientUtil.addMsg(msgKey,false,request);
        logger.log(Level.FINEST,"User({0}) doesnot have download permission. UserID={1}",new Object[]{loginName,loginID});
        ViewContext contentViewCtx = DynamicContentAreaAPI.getViewCtxForCurrentContent(request,"DEFAULTCONTENTAREA");
        // Returns at once, so a user without permission reaches none of the three branches and no
        // rollback is marked.
        return DynamicContentAreaAPI.closeView (contentViewCtx, request);
      }      
      
      // If user has download permission, then check whether approval is required.
      if (ncmUserMgmtUtil.isDownloadNeedsApproval(request)) {
                msgKey="ncm.DraftDownloadRequestSuccess";
                isSuccessMsg=true;
                // The success message is queued before the request is created; if creation throws,
                // the catch queues its failure message after it and marks rollback.
                NCMClientUtil.addMsg( msgKey,isSuccessMsg,request);

                if((dg_id_str!=null) && (!dg_id_str.equals("null"))){
                        // A group is passed as the id of its select query. Without a group, a new
                        // select query is added over the given resource ids, so the request is
                        // built from a query id either way.
                        queryID=deviceChooserUtil.getDeviceGroupSelectQueryID(new Long(dg_id_str));
                }
                else {
                        long[] resourceIdArr = NCMClientUtil.getAsArr(resourceIds);
                        queryID=downloadRequestUtil.addSelectQueryForResourceIds(resourceIdArr);
                }
                DataObject dobj = downloadRequestUtil.createDraftBasedDownloadRequest(draftId,downloadOption,queryID,loginID,request);
                logger.log(Level.FINEST,"Request has been placed for download. {0}",dobj);
      } // If no approval is required, then check for schedule download
      else if (isScheduledDownload(request)) {
              // for Schedule Download
              msgKey="ncm.ScheduledDraftDownloadOperationSuccess";
              isSuccessMsg=true;
              NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
              // The time is parsed before any schedule is created, so a malformed date throws
              // ParseException and the catch marks rollback.
              long timeValue=getScheduledTime(request);
              String comment=request.getParameter("COMMENT");
              NCMScheduleDownload inst = NCMScheduleDownload.getInstance();
              DataObject taskInput = inst.getTaskInputForDraftBasedDownload(draftId,downloadOption);
              if((dg_id_str!=null) && (!dg_id_str.equals("null"))){
                      Long dg_id = new Long(dg_id_str);
                      // The schedule name joins the chosen time and the creation time; for
                      // example, 1000 and 2500 give "1000_2500". Two schedules for the same time
                      // therefore differ unless they are created in the same millisecond.
                      inst.createDownloadSchedule(timeValue+"_"+System.currentTimeMillis(), comment, taskInput, dg_id,timeValue,loginID);
              }
              else {
                      long[] resourceIdArr = NCMClientUtil.getAsArr(resourceIds);
                      // Creates the same schedule, but for the explicit resource id array instead
                      // of the group.
                      inst.createDownloadSchedule(timeValue+"_"+System.currentTimeMillis(), comment, taskInput, resourceIdArr,timeValue,loginID);
              }
      }
      else {
              // Devices (the chosen group's, else RESOURCE_ID's) are uploaded one at a time. The first exception stops
              // the remaining devices, and the catch marks the transaction for rollback.
              List resIds = ((dg_id_str!=null) && (!dg_id_str.equals("null"))) ? deviceChooserUtil.getAssociatedResourceIdsForUser(new Long(dg_id_str),request) : getAsList(resourceIds);
              for(int k=0;k<resIds.size();k++)
              {
                      Long resourceId = (Long) resIds.get(k);
                      logger.log(Level.FINEST,"Downloading Draft to : "+resourceId);
                      // loginName fills both user arguments, and the downloadoptions value is
                      // passed unchanged to every device.
                      utils.uploadConfigByDraftId( new Long(resourceId.longValue()), loginName, draftId, downloadOption, loginName, false);
              }
      }
    }
    catch(Exception e){
      logger.log(Level.SEVERE,"Exception encountered while downloading draft",e);
      // This fallback key is used only when getErrorKeyForConfigOperationFailure finds no specific
      // key for the exception; removeSuccessWithFailure then derives the key to show from it.
      String  msgKey="ncm.DraftBasedConfigDownloadSuccess";
      boolean isSuccessMsg=false;
      // Obtains the error key based on the exception
      String errorKey = NCMClientUtil.getErrorKeyForConfigOperationFailure (e);
      if(errorKey!=null){
      msgKey= errorKey; 
      }                       
      else {
      msgKey=NCMClientUtil.removeSuccessWithFailure(msgKey);
      }
      NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
      // Marked after the failure message is queued; the view is still closed normally below.
      NCMClientUtil.markTransactionForRollback();
      
    }
    // Common exit for success and for handled failure: the current content of DEFAULTCONTENTAREA
    // is closed and its forward returned.
    ViewContext contentViewCtx = DynamicContentAreaAPI.getViewCtxForCurrentContent(request,"DEFAULTCONTENTAREA");
    return DynamicContentAreaAPI.closeView (contentViewCtx, request);
  }

  /*
         Checks whether the selected operation as scheduled or not
  */
  public boolean isScheduledDownload(HttpServletRequest request)
  {
         // DOWNLOAD_OPTION must be present, because equals is called on its value, and only
         // "DOWNLOAD_LATER" counts as scheduled. It is a separate parameter from the
         // downloadoptions value given to the upload calls.
         if(request.getParameter("DOWNLOAD_OPTION").equals("DOWNLOAD_LATER"))
         {
                 return true;
         }

         return false;
  }

  /*
          Returns the time, chosen by the user to schedule the operation
  */
  public long getScheduledTime(HttpServletRequest request) throws Exception
  {
    String scheduleDate=request.getParameter("SCHEDULE_DATE");
    String scheduleHour=request.getParameter("SCHEDULE_HOUR");
    String scheduleMinute=request.getParameter("SCHEDULE_MINUTE");

    // The date, hour and minute fields are joined and parsed as "MM/dd/yyyy HH:mm" in the JVM's
    // default time zone, and epoch milliseconds are returned. Text that does not match the pattern
    // throws ParseException.
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    Date scheduleTime = sdf.parse(scheduleDate+" "+scheduleHour+":"+scheduleMinute);

    return scheduleTime.getTime();

  }

}
