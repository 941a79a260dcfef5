/*
 * Prepares and handles the admin page for one approval request. processPreRendering loads the
 * request by REQUEST_ID. If its details still exist, it finds the devices the request targets,
 * either through a stored device query or through the query behind a download schedule. It narrows
 * them to devices the request's creator may reach, then checks whether a viewing power user can
 * reach all of them. If the details are gone, it shows the audit record instead. processEventInTxn
 * approves or rejects the request, may first create a one-time custom template schedule, records
 * the decision and refreshes the admin content areas, with results passed to the page as request
 * attributes.
 */
package com.adventnet.ncm.client.approval;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.schedule.ScheduleUtils;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.schedule.NCMPeriodicScheduleUtil;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ApprovalRequestPropertiesViewController extends TxnViewController{

  private static Logger logger = Logger.getLogger(ApprovalRequestPropertiesViewController.class.getName());

  @Override
  public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String viewUrl) throws Exception {
    logger.log(Level.FINEST,"processPreRendering called in ApprovalRequestPropertiesViewController");

    // new Long throws NumberFormatException when REQUEST_ID is missing or not a number, so
    // rendering fails before any lookup.
    Long requestID = new Long(request.getParameter("REQUEST_ID"));
    logger.log(Level.FINE,"Request Id : "+requestID);

    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    DataObject dObj = DownloadRequestUtil.getInstance().getCompleteRequestDO(requestID);
    logger.log(Level.FINEST,"Data Object : "+dObj);
    // An NCMApprovalRequest row decides the whole page: present means a live request whose devices
    // are listed, absent means only its audit record can be shown.
    boolean detailsAvailable = dObj.containsTable("NCMApprovalRequest");

    request.setAttribute("DETAILS_AVAILABLE",new Boolean(detailsAvailable));

    // Only users in PowerUser but not in Administrator get the per-device access check; everyone
    // else keeps allowUserToViewRequest true and an empty deviceWithNoAccess.
    boolean isPowerUser = request.isUserInRole("PowerUser") && !request.isUserInRole("Administrator");
    boolean allowUserToViewRequest = true;
    String deviceWithNoAccess="";

    NCMUserMgmtUtil userMgmtUtil = NCMUserMgmtUtil.getInstance();

    if(detailsAvailable)
    {
      request.setAttribute("DataObject",dObj);

      ArrayList resourceIds = new ArrayList();
      ArrayList resourceNames = new ArrayList();


      if(dObj.containsTable("NCMApprovalDevicesRQ"))
      {

        // Device-based requests keep their target devices as a saved select query, reloaded here
        // and ANDed with the device criteria of the login that created the request; if the saved
        // query has no criteria, the user criteria is used alone.
        Long selectQueryId = (Long)dObj.getFirstValue("NCMApprovalDevicesRQ","QUERY_ID");
        SelectQuery resourceListQuery = QueryUtil.getSelectQuery(selectQueryId);

        Long requestCreatedLoginID = getRequestCreatedLoginID(requestID);

        Criteria user_criteria = userMgmtUtil.getDeviceCriteriaForUser(requestCreatedLoginID);
        Criteria criteria = resourceListQuery.getCriteria();
        
        criteria = (criteria != null)?criteria.and(user_criteria):user_criteria;
        resourceListQuery.setCriteria(criteria);
        DataObject resourceListDO = persistence.get(resourceListQuery);

        Row resRow = null;
        // Names and ids are added from the same row, so index i in one list matches index i in the
        // other; the power-user check relies on this to report the name of the first unreachable
        // device.
        Iterator it = resourceListDO.getRows("Resources");
        while(it.hasNext()){
          resRow = (Row)it.next();
          resourceNames.add(resRow.get("RESOURCENAME"));
          resourceIds.add(resRow.get("RESOURCEID"));
        } 

        request.setAttribute("RESOURCE_LIST",resourceNames);
        request.setAttribute("RESOURCEID_LIST",resourceIds);
      }
      else if(dObj.containsTable("NCMDownloadScheduleRQ"))
      {
        // Schedule-based requests keep only a schedule id, so the device query is found through
        // the schedule's task input: a polling criteria row gives the query id directly, otherwise
        // the schedule's device group row supplies its SELECTQUERYID. Both are left joins, so the
        // schedule row is found with either kind of device selection.
        Object scheduleID = dObj.getFirstValue("NCMDownloadScheduleRQ","SCHEDULE_ID");
        SelectQuery sq = new SelectQueryImpl(new Table("Task_Input")) ;
        sq.addSelectColumn(new Column("Task_Input","*"));
        sq.addSelectColumn(new Column("NCMSchedule","*"));
        sq.addSelectColumn(new Column("NCMPollingCriteria","*"));
        sq.addSelectColumn(new Column("NCMPollingDeviceGroup","*"));
        sq.addJoin(new Join("Task_Input","NCMSchedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
        sq.addJoin(new Join("Task_Input","NCMPollingCriteria",new String[]{"INSTANCE_ID"},new String[]{"INSTANCE_ID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("Task_Input","NCMPollingDeviceGroup",new String[]{"INSTANCE_ID"},new String[]{"INSTANCE_ID"},Join.LEFT_JOIN));
        Criteria cri = new Criteria(new Column("NCMSchedule","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject schDO = persistence.get(sq);
        Long queryID = null;
        if(schDO.containsTable("NCMPollingCriteria")){
          queryID = (Long)schDO.getFirstValue("NCMPollingCriteria","QUERYID");
        }else{
          // Reached when no NCMPollingCriteria row came back for the schedule.
          Long dg_id = (Long)schDO.getFirstValue("NCMPollingDeviceGroup","DEVICE_GROUP_ID");
          Row dg_row = new Row("NCMDeviceGroup");
          dg_row.set("DEVICE_GROUP_ID",dg_id);
          DataObject dgDobj = persistence.get("NCMDeviceGroup",dg_row);
          queryID = (Long)dgDobj.getFirstValue("NCMDeviceGroup","SELECTQUERYID");
        }
        SelectQuery selectQuery = QueryUtil.getSelectQuery(queryID);

        Criteria criteria = selectQuery.getCriteria();
        // Here the device restriction comes from the login that owns the schedule, not from the
        // approval request row.
        Long createdLoginID = (Long)schDO.getFirstValue("NCMSchedule","LOGIN_ID");
        Criteria user_criteria = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(createdLoginID);
        criteria = (criteria != null)?criteria.and(user_criteria):user_criteria;
        selectQuery.setCriteria(criteria);

        DataObject resourceListDO = persistence.get(selectQuery);

        Row resRow = null;
        Iterator it = resourceListDO.getRows("Resources");
        while(it.hasNext()){
          resRow = (Row)it.next();
          resourceNames.add(resRow.get("RESOURCENAME"));
          resourceIds.add(resRow.get("RESOURCEID"));
        } 

        request.setAttribute("RESOURCE_LIST",resourceNames);
        request.setAttribute("RESOURCEID_LIST",resourceIds);

      }

      // If neither device table was present the lists are empty, the loop below finds nothing and
      // the request stays viewable.
      if(isPowerUser)
      {
        String userName = request.getUserPrincipal().getName();
        HashMap powerUserDevicesMap = userMgmtUtil.getAvailableResourcesInfoForUser(userMgmtUtil.getLoginID(userName));
        ArrayList powerUserDevicesList = new ArrayList();

        // Only the map's keys are used, as the resource ids the viewing power user can reach;
        // ArrayList.contains compares with equals, so Long ids match by value.
        for(Iterator itr = powerUserDevicesMap.keySet().iterator();itr.hasNext();){
          powerUserDevicesList.add(itr.next());
        }

        // Stops at the first device outside the user's set; for example, with ids 10, 20, 30 and
        // reachable 10 and 30, the loop flags 20 and stores its name.
        for(int i=0;i<resourceIds.size();i++){
          Long resourceId = (Long)resourceIds.get(i);
          if(!powerUserDevicesList.contains(resourceId)){
            allowUserToViewRequest = false;
            deviceWithNoAccess = (String)resourceNames.get(i);
            break;
          }
        }
      }
    }

    else
    {
      // With no live request row, the audit DataObject is exposed only when it holds an
      // NCMApprovalRequestAudit row, while AUDIT_INFO_AVAILABLE is set either way.
      DataObject auditDO = DownloadRequestUtil.getInstance().getAuditDO(requestID);
      boolean auditInfoAvailable = false;

      if(auditDO.containsTable("NCMApprovalRequestAudit"))
      {
        auditInfoAvailable = true;
        request.setAttribute("AUDIT_DO",auditDO);
      }

      request.setAttribute("AUDIT_INFO_AVAILABLE",new Boolean(auditInfoAvailable));
    }

    // Set on every path, so the page can always read both attributes.
    request.setAttribute("ALLOW_USER_TO_VIEW_REQUEST",new Boolean(allowUserToViewRequest));
    request.setAttribute("DEVICE_WITH_NO_ACCESS",deviceWithNoAccess);

    return super.processPreRendering(viewCtx, request, response, viewUrl);
  }

  /**
   * Reads the request's LOGIN_ID by primary key; that login's device permissions limit the devices
   * listed for a device-based request.
   */
  private Long getRequestCreatedLoginID(Long requestID)throws Exception
  {
    Row pkRow = new Row("NCMApprovalRequest");
    pkRow.set("REQUEST_ID" , requestID);

    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    DataObject dataObject = persistence.get("NCMApprovalRequest",pkRow);
    return (Long)dataObject.getFirstValue("NCMApprovalRequest","LOGIN_ID");
  }

  /**
   * Message key, status and the list shown next all follow REQUEST_APPROVED: approved goes to the
   * approved audit list, anything else, including a missing value that Boolean reads as false,
   * goes to the rejected list.
   */
  public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception {

    String msgKey = "ncm.RequestRejectionSuccess";
    boolean isSuccessMsg = true;
    boolean isApproved = false;
    String loadView = null;
    String approvalComment = request.getParameter("ADMIN_COMMENTS");
    try{
      NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
      Long requestID = new Long(request.getParameter("REQUEST_ID"));
      isApproved = new Boolean(request.getParameter("REQUEST_APPROVED")).booleanValue();
      loadView = isApproved?"ApprovedRequestAuditListView" : "RejectedRequestAuditListView";

      Long adminLoginID = ncmUserMgmtUtil.getLoginID(request);
      if(isApproved) { msgKey = "ncm.RequestApprovalSuccess"; }
      // Only an approved request with SCHEDULE_TYPE "Once Only" creates a schedule. The run time
      // text is appended to the admin comment so the audit record shows when it runs. The schedule
      // is created under the approving admin's login with isDownloadNeedsApproval false, so it
      // does not ask for approval again.
      if(request.getParameter("SCHEDULE_TYPE") !=null && (request.getParameter("SCHEDULE_TYPE")).equals("Once Only") && isApproved){
        msgKey = "ncm.RequestScheduledSuccess";
        HashMap prop = getRecurrenceProperties(request);
        approvalComment = approvalComment + " "+ I18N.getMsg("ncm.client.approval.Run_at", new Object[0]) +" "+(String)prop.get("RECURRENCE_DETAILS");
        getDetailsAndCreateSchedule(request,false,adminLoginID,prop);
      }   
      String status = isApproved?"APPROVED":"REJECTED";
      logger.log(Level.INFO,"Adding request audit info");
      // The decision is recorded after any schedule creation, so a failed schedule means no record
      // is written.
      DataObject dobj = DownloadRequestUtil.getInstance() .performActionForApprovalRequest(requestID, adminLoginID,status, approvalComment,request);
      logger.log(Level.INFO,"Added request audit info");
      logger.log(Level.FINEST, "Added request audit info"+dobj);

    }catch(Exception ex){
      // On any failure the user goes back to the pending list, the message key is turned into its
      // failure form and the transaction is marked for rollback, together with any schedule
      // created earlier in this call.
      logger.log(Level.SEVERE, "Exception while approve/reject request",ex);
      isSuccessMsg = false;
      loadView = "PendingRequestListView";
      msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
      NCMClientUtil.markTransactionForRollback();
    }
    // The message is added on both paths before the content areas are refreshed.
    NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
    String adminView = "NCMAdminView";

    // Three content areas are refreshed: the admin view in MainDAC, the request view with
    // IS_ADMIN_PAGE=true, and the chosen list inside ConfigurationUploadRequestContentArea; the
    // response then forwards to the root view URL.
    DynamicContentAreaAPI.updateDynamicContentArea(request,adminView , adminView , "MainDAC", null, false, false);
    String viewName = "ConfigurationUploadRequestView";
    String reqParams = "IS_ADMIN_PAGE=true";
    DynamicContentAreaAPI.updateDynamicContentArea(request,viewName , viewName , null, reqParams, true, false);
    DynamicContentAreaAPI.updateDynamicContentArea(request,loadView , loadView , "ConfigurationUploadRequestContentArea", reqParams, true, false);
    return new ActionForward(WebViewAPI.getRootViewURL(request));
  }

  /**
   * Builds a custom template schedule from the submitted form: device selection from
   * DeviceChooserUtil, template id from CUSTOM_TEMPLATE_NAME and one value per variable named in
   * VAR_NAME, with prop supplying SCHEDULE_TYPE, START_DATE and RECURRENCE_DETAILS from
   * getRecurrenceProperties.
   */
  private void getDetailsAndCreateSchedule(HttpServletRequest request,boolean isDownloadNeedsApproval,Long loginID,HashMap prop)throws Exception
  {
    logger.log(Level.FINEST, "Recurrence Details : "+prop);
    boolean dg_selected = false;
    boolean fileUpload_selected = false ;
    HashMap backup_map = new HashMap();
    backup_map.put("IsDeviceGroupSelected",dg_selected);
    backup_map.put("IsFileOptionSelected",fileUpload_selected);

    String scheduleName = createScheduleName(request);

    if (!fileUpload_selected) {

      if (dg_selected) {

        backup_map.put("DEVICE_GROUP_ID" , DeviceChooserUtil.getInstance().getDeviceGroupId(request));
      }
      else {

        backup_map.put("SELECTQUERY" , DeviceChooserUtil.getInstance().getSelectQuery(request));
      }
    }
    // CUSTOM_TEMPLATE_NAME must hold a numeric template id; a missing or non-numeric value throws
    // NumberFormatException.
    Long templateID = new Long(request.getParameter("CUSTOM_TEMPLATE_NAME"));
    String[] varNames = request.getParameterValues("VAR_NAME");
    boolean backupEnabled = (Boolean.valueOf(request.getParameter("BACKUP_ENABLED"))).booleanValue();
    HashMap variablesMap = new HashMap();
    // Each VAR_NAME entry names another request parameter that holds its value; a name with no
    // such parameter maps to null.
    if(varNames!=null){
      int len = varNames.length;
      for(int i=0;i<len;i++){
        String value = request.getParameter(varNames[i]);
        logger.finest("Variable Name : "+varNames[i]+" Value : "+value );
        variablesMap.put(varNames[i] , value);
      }
    }else{
      logger.finest("No Template Variables defined");
    }
    NCMPeriodicScheduleUtil periodicScheduleUtil=NCMPeriodicScheduleUtil.getInstance();
    DataObject schDO = periodicScheduleUtil.createCustomTemplateSchedule(scheduleName,null,null,templateID,variablesMap,backup_map,prop,backupEnabled,loginID);

    if(fileUpload_selected){
      SelectQuery sq = new SelectQueryImpl(new Table("NCMPollingFile"));
      sq.addSelectColumn(new Column("NCMPollingFile","*"));
      Long schID = (Long)schDO.getFirstValue("NCMSchedule","SCHEDULE_ID");
      DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(sq);
      Row row = new Row("NCMPollingFile");
      row.set("INSTANCE_ID",schID);
      String fileName = request.getParameter("FILENAME");
      row.set("FILENAME",fileName);
      dobj.addRow(row);
      NCMLookupUtil.getInstance().getPersistence().update(dobj);
    }

    // When set, the new schedule gets its own approval request and is disabled until approved; the
    // only call in this class passes false.
    if(isDownloadNeedsApproval)
    {
      Long schID = (Long)schDO.getFirstValue("NCMSchedule","SCHEDULE_ID");
      DownloadRequestUtil.getInstance().createDownloadScheduleRequest(schID, loginID,"ADDED",request);
      ScheduleUtils.updateScheduleStatus(new long[]{schID},"DISABLE");
    }
  }

  /**
   * Returns TEMPLATE_NAME-USER_NAME, or the first free variant with a number added. For example,
   * if "Backup-admin" exists, "Backup-admin-1" is tried, then "Backup-admin-2"; tempName is
   * rebuilt from the base each time, so suffixes never stack.
   */
  private String createScheduleName(HttpServletRequest request)throws Exception{

    String scheduleName = request.getParameter("TEMPLATE_NAME")
                + "-" + request.getParameter("USER_NAME");
    String tempName = scheduleName;

    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    for(int randomInt = 1;randomInt!=0;randomInt++){
      Column col = new Column("Schedule" , "SCHEDULE_NAME");
      Criteria crit = new Criteria(col , tempName , QueryConstants.EQUAL);
      DataObject dobj = persistence.get("Schedule" , crit );
      // An empty result means no Schedule row has this name yet.
      if(dobj.isEmpty()){
        scheduleName = tempName;
        break;
      }
      tempName = scheduleName;
      tempName = tempName + "-" + randomInt;
    }
    return scheduleName;
  }

  /**
   * Turns the once-only form fields into the properties map that schedule creation reads.
   */
  public HashMap getRecurrenceProperties(HttpServletRequest request){
    HashMap prop = new HashMap();
    String scheduleType = request.getParameter("SCHEDULE_TYPE");
    prop.put("SCHEDULE_TYPE",scheduleType);
    int onceHour=new Integer(request.getParameter("ONCEONLY_START_TIME_HOUR")).intValue();
    // Single-digit hours and minutes get a leading zero, so 7 becomes "07"; the padded text is
    // used both for display and, parsed back, for the calendar.
    String startTimeHour=onceHour<10?("0"+String.valueOf(onceHour)):(String.valueOf(onceHour));
    int min=new Integer(request.getParameter("ONCEONLY_START_TIME_MIN")).intValue();
    String startTimeMin=min<10?("0"+String.valueOf(min)):(String.valueOf(min));
    String startDate=request.getParameter("ONCEONLY_START_DATE");
    Calendar calendar = Calendar.getInstance();
    // The date is read by position: characters 0-1 are the month, 3-4 the day and 6 onward the
    // year, so it must be shaped like MM/DD/YYYY with any separators; Calendar months start at
    // zero, so "07" becomes 6.
    int month = new Integer(startDate.substring(0,2)).intValue()-1;
    int date = new Integer(startDate.substring(3,5)).intValue();
    int year = new Integer(startDate.substring(6,startDate.length())).intValue();
    int hour = new Integer(startTimeHour).intValue();
    int minutes = new Integer(startTimeMin).intValue();
    // This set call leaves seconds and milliseconds at the current time's values, and START_DATE
    // carries them.
    calendar.set(year,month,date,hour,minutes);
    long startDateInLong = calendar.getTimeInMillis();
    prop.put("START_DATE",new Long(startDateInLong));
    // The same text is appended to the approval comment after the "Run at" message.
    String recurrenceDetails="At " + startDate+", "+startTimeHour+" : "+startTimeMin;
    prop.put("RECURRENCE_DETAILS",recurrenceDetails);
    return prop;
  }

}
