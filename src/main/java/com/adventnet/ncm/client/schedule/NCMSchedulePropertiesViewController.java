/*
 * Shows and saves the settings of one existing NCM schedule, chosen by the SCHEDULE_ID request
 * parameter. Before rendering, processPreRendering loads the schedule with its task input,
 * scheduled task and email recipients. It then adds request attributes for the task type: report
 * template, custom template, device selection or compliance report criteria. On submit,
 * processEventInTxn calls handleScheduleUpdate inside the transaction. That method rewrites the
 * type-specific rows, the device selection, the email recipients and the recurrence, and then sets
 * the schedule status again. getInstanceId, isCustomReports and updateReportFileType are helpers
 * used only on the update path.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.report.CustomReportUtil;
import com.adventnet.ncm.client.report.ReportTemplateUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.devicemgmt.polling.DevicePollingUtils;
import com.adventnet.ncm.devicemgmt.schedule.NCMPeriodicScheduleUtil;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.reporting.utils.ReportSchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * Overrides two hooks of TxnViewController: the pre-render hook fills request attributes for the
 * properties view, and the in-transaction event hook saves the edited schedule.
 */
public class NCMSchedulePropertiesViewController extends TxnViewController{
        
    /**
     * Class-wide logger. FINEST and FINE trace ids and DataObjects, and SEVERE records a failed
     * update.
     */
    private static Logger logger = Logger.getLogger(NCMSchedulePropertiesViewController.class.getName());

    /**
     * Loads everything the properties view needs as request attributes, then returns whatever the
     * superclass pre-render returns. The task type read from NCMSchedule decides which extra
     * blocks run, and several blocks can run for one type.
     */
    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        ReportSchedulingUtils reportSchedlingUtil = ReportSchedulingUtils.getInstance();
        ReportTemplateUtil reportTemplateUtil = ReportTemplateUtil.getInstance();
        logger.log(Level.FINEST,"processPreRendering called in NCMSchedulePropertiesViewController");
        
        // SCHEDULE_ID must be a numeric string. A missing or non-numeric value makes the Long
        // constructor throw NumberFormatException before anything is loaded.
        String paramValue = request.getParameter("SCHEDULE_ID");
        Long scheduleId = new Long(paramValue);
        logger.log(Level.FINE, "Schedule Id : "+scheduleId);
        //Get Discovery settings.
        HashMap settings = DiscoveryUtil.getInstance().getDiscoverySettings();
        // Discovery settings and the SNMP shared profiles are set for every task type, whatever
        // the schedule does.
        request.setAttribute("DISCOVERY_SETTINGS", settings);
        // Keeps only the shared profiles whose ISSNMPPROFILE column is true.
        Criteria criteria1 = new Criteria(new Column("NCMSharedProfile", "ISSNMPPROFILE"), true,QueryConstants.EQUAL);
        DataObject snmpProfileDO = NCMLookupUtil.getInstance().getPersistence().get("NCMSharedProfile", criteria1);
        request.setAttribute("SNMP_PROFILES_DO", snmpProfileDO);
        
        
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        // The query starts at NCMSchedule and inner-joins Schedule, Task_Input and Scheduled_Task
        // on SCHEDULE_ID, then NCMEmailRecipients on INSTANCE_ID. The schedule needs a row in each
        // of those tables for taskType below to be non-null.
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMSchedule"));
        
        Column column = null;
        
        queryImpl.addSelectColumn(new Column("NCMSchedule","*"));
        queryImpl.addSelectColumn(new Column("Schedule","SCHEDULE_ID"));
        queryImpl.addSelectColumn(new Column("Schedule","SCHEDULE_NAME"));
        queryImpl.addSelectColumn(new Column("Task_Input","INSTANCE_ID"));
        queryImpl.addSelectColumn(new Column("Task_Input","SCHEDULE_TIME"));
        
        queryImpl.addSelectColumn(new Column("Scheduled_Task","SCHEDULE_ID"));   
        queryImpl.addSelectColumn(new Column("Scheduled_Task","TASK_ID"));   
        queryImpl.addSelectColumn(new Column("Scheduled_Task","ADMIN_STATUS"));
        
        queryImpl.addSelectColumn(new Column("NCMEmailRecipients","*"));
        queryImpl.addSelectColumn(new Column("To_Address","INPUT_ID"));
        queryImpl.addSelectColumn(new Column("To_Address","TO_ADDRESS"));
        
        queryImpl.addJoin(new Join("NCMSchedule","Schedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
        queryImpl.addJoin(new Join("Schedule","Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));        
        queryImpl.addJoin(new Join("Schedule","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));          
        
        queryImpl.addJoin(new Join("Task_Input","NCMEmailRecipients",new String[]{"INSTANCE_ID"},new String[]{"INSTANCE_ID"},Join.INNER_JOIN));        
        // To_Address is a left join, so a schedule whose recipient entry has no addresses still
        // returns its rows, just without any To_Address rows.
        queryImpl.addJoin(new Join("NCMEmailRecipients","To_Address",new String[]{"INPUT_ID"},new String[]{"INPUT_ID"},Join.LEFT_JOIN));
        
        
        Criteria criteria = new Criteria(new Column("NCMSchedule","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);
        DataObject dobj = persistence.get(queryImpl);
        logger.log(Level.FINEST, "Data Object : "+dobj);
        // The whole joined result is exposed as "DataObject" so the view can read schedule, task
        // and email columns directly.
        request.setAttribute("DataObject", dobj);
        String taskType = (String) dobj.getFirstValue("NCMSchedule","TASK_TYPE");
        // Only the first Task_Input row is read. Its INSTANCE_ID keys the report and
        // custom-template lookups that follow.
        Long taskInputInstanceId = (Long) dobj.getFirstValue("Task_Input","INSTANCE_ID");
        logger.log(Level.FINE, "Task Type : "+taskType);
        // For report schedules, loads the stored template name and duration through the
        // scheduled-report query. It also exposes every custom report and every schedulable
        // template type so the view can offer choices.
        if (taskType.equals("Report Generation"))
        {
            logger.log(Level.FINEST, "TaskInput Instance Id : "+taskInputInstanceId);
            DataObject dobj1 = persistence.get(reportSchedlingUtil.getScheduledReportInfoSQ(taskInputInstanceId));
            
            //Set CustomReports view to jsp
            DataObject customReportsDO = CustomReportUtil.getAllCustomReports();
            request.setAttribute("CUSTOM_REPORT_DO",customReportsDO);           
                       
            request.setAttribute("REPORT_TEMPLATE_NAME", dobj1.getFirstValue("NCMScheduleRT","REPORT_NAME"));
            request.setAttribute("REPORT_DURATION", dobj1.getFirstValue("NCMScheduleRTTime", "REPORT_DURATION"));
           
            DataObject reportTemplatesDO = reportTemplateUtil.getAvailableSchReportTypes();
            request.setAttribute("REPORT_TEMPLATE_DO",reportTemplatesDO);
            
            //Set FileType for CustomReports
            String reportFileType = ReportSchedulingUtils.getInstance().getReportFileType(taskInputInstanceId);
            request.setAttribute("REPORT_FILE_TYPE",reportFileType);
            
        } 
        
       // For custom-template schedules, loads the chosen template and its backup flag by instance
       // id, together with the full template list for the selector.
       if(taskType.equals("Custom Template"))
        {
        logger.log(Level.FINEST, "TaskInput Instance Id : "+taskInputInstanceId);
        DataObject dobj1 =  NCMPeriodicScheduleUtil.getInstance().getScheduledCustomTemplateDO(taskInputInstanceId);
        // String.valueOf turns the template id into text, so a missing id shows up as the text
        // "null" instead of a null attribute.
        request.setAttribute("CUSTOM_TEMPLATE_ID", String.valueOf(dobj1.getFirstValue("NCMTemplate", "TEMPLATE_ID")));
        request.setAttribute("CUSTOM_TEMPLATE_NAME", dobj1.getFirstValue("NCMTemplate", "TEMPLATE_NAME"));
        request.setAttribute("BACKUP_ENABLED", dobj1.getFirstValue("NCMScheduleTemplate","BACKUP_ENABLED"));
       
        // The schedule DataObject is exposed only when it holds template variable rows, so the
        // view can tell when there are variables to prefill.
        if(dobj1.containsTable("SchTemplateVariables"))
        {
             request.setAttribute("CUSTOM_TEMPLATE_SCHEDULE_DO", dobj1);
        }
        
        DataObject customTemplateDO = CustomTemplateUtil.getInstance().getAllCustomTemplates();
        request.setAttribute("CUSTOM_TEMPLATE_DO",customTemplateDO);
        
         } 
        
        
        // Six task types store a device selection; Device Discovery does not. The selection lives
        // in exactly one of three tables: an uploaded file, a saved query (criteria) or a device
        // group.
        if (taskType.equals("Configuration Backup") || taskType.equals("Compliance Check")|| taskType.equals("Report Generation")|| taskType.equals("Custom Template") || taskType.equals("Switch Port Mapper")  || taskType.equals("Sync Configuration"))
        {
            DataObject dd = DevicePollingUtils.getInstance().getScheduleDetailsByScheduleId(scheduleId);
            logger.finest("In ScheduleProperties view DataObject containing SelectQueryId information is "+dd);
            Row ncmPollingCriteriaRow = dd.getRow("NCMPollingCriteria");
            Row ncmPollingDG = dd.getRow("NCMPollingDeviceGroup");
            Row ncmPollingFile = dd.getRow("NCMPollingFile");
            // Skipped when none of the three selection rows exists, which is the state the update
            // path leaves when a report schedule switches to a custom report.
            if(ncmPollingCriteriaRow != null || ncmPollingDG != null || ncmPollingFile != null){//No I18N
                HashMap devicechooserMap = new HashMap();
                boolean isDeviceGroupSelected = false;
                // The order of checks sets precedence: file first, then saved query, then device
                // group. Only the last case marks IsDeviceGroupSelected true, so a file plus a
                // group row is shown as a file.
                if(dd.getRows("NCMPollingFile").hasNext()){//No I18N
                    String fileName = (String)dd.getFirstValue("NCMPollingFile", "FILENAME");//No I18N
                    devicechooserMap.put("TEMPLATE_FILE",fileName);
                }else if(dd.getRows("NCMPollingCriteria").hasNext()){//If SqId present No I18N
                    Object query_id = dd.getFirstValue("NCMPollingCriteria", "QUERYID");//No I18N
                    devicechooserMap.put("QueryId",query_id);
                }else{//No I18N
                    isDeviceGroupSelected = true;
                    Object dg_id = dd.getFirstValue("NCMPollingDeviceGroup", "DEVICE_GROUP_ID");//No I18N
                    devicechooserMap.put("SelectedDeviceGroup",dg_id);
                }
                devicechooserMap.put("IsDeviceGroupSelected",new Boolean(isDeviceGroupSelected));//No I18N
                // The chooser helper turns this map into the request attributes that preselect the
                // device chooser.
                DeviceChooserUtil.getInstance().fillDeviceGroupChooserInfo(request, devicechooserMap);
            }
        }
        
        // Recipient addresses are gathered for all seven types, Device Discovery included. With no
        // To_Address rows the view gets an empty list.
        if (taskType.equals("Configuration Backup") || taskType.equals("Compliance Check")|| taskType.equals("Report Generation")|| taskType.equals("Custom Template") || taskType.equals("Switch Port Mapper")  || taskType.equals("Sync Configuration") || taskType.equals("Device Discovery"))
        {
            Iterator emailRows = dobj.getRows("To_Address");
            ArrayList tempList = new ArrayList();
            while(emailRows.hasNext())
            {
                tempList.add(((Row)emailRows.next()).get("TO_ADDRESS"));
            }
            request.setAttribute("ToAddressList",tempList);
            // The compliance result filter defaults to "ALL_RULES" and is replaced by the stored
            // REPORT_CRITERIA when a criteria row exists for the schedule.
            if(taskType.equals("Compliance Check")){
                String  repCrit = "ALL_RULES";//No I18N 
                DataObject dataObject = ComplianceUtil.getInstance().getReportCriteria(scheduleId);
                if(!dataObject.isEmpty()){
                    repCrit = dataObject.getFirstValue("NCMComplianceReportCri", "REPORT_CRITERIA").toString();//No I18N 
                }
                if(repCrit == null){
                    repCrit = "ALL_RULES";//No I18N 
                }
                request.setAttribute("rep_criteria", repCrit);//No I18N 
            }
        }
        
        // The superclass does the actual view rendering once all attributes are in place.
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
    
    
    
     /**
      * Runs the update and always closes the view afterwards. On success the message names the
      * schedule and switches to the approval wording when a custom-template upload needs approval.
      * On any exception the key is turned into its failure form, the error is logged, the
      * transaction is marked for rollback, and the message uses an empty schedule name.
      */
     @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        String msgKey = "ncm.ScheduleUpdateSuccess"; //NO I18N
        boolean isSuccessMsg = true;
        String scheduleName = "";
        try {
            HashMap resultMap = handleScheduleUpdate(viewCtx, request, response, eventType);
            scheduleName = (String)resultMap.get("SCHEDULE_NAME"); //NO I18N
            // Unboxing is safe because handleScheduleUpdate always puts a Boolean under this key.
            boolean ctUploadApprovalNeeded = (Boolean) resultMap.get("CT_UPLOAD_NEEDS_APPROVAL");//NO I18N
            
            msgKey = ctUploadApprovalNeeded ? "ncm.UpdateScheduleWithApprovalSuccess" : msgKey;//NO I18N
        } catch (Exception e) {
            isSuccessMsg = false;
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey); //NO I18N
            logger.log(Level.SEVERE, "Exception in schedule update", e);
            NCMClientUtil.markTransactionForRollback();
        }
        NCMClientUtil.addMsg(msgKey, new String[] {scheduleName}, isSuccessMsg, request);
        
        return DynamicContentAreaAPI.closeView(viewCtx, request);
    }     

    
    /**
     * Applies the submitted form in a fixed order: type-specific data, then device selection,
     * email settings, recurrence, and finally the status. It returns the schedule name and whether
     * a custom-template upload now waits for approval. Any failure propagates so processEventInTxn
     * can roll back.
     */
    private HashMap handleScheduleUpdate(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        boolean isCustomReportSelected = false;
        logger.log(Level.FINEST,"processEvent called in NCMSchedulePropertiesViewController");
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        ReportSchedulingUtils reportSchedlingUtil = ReportSchedulingUtils.getInstance();
        ReportTemplateUtil reportTemplateUtil = ReportTemplateUtil.getInstance();
        
        // First guess at approval: anyone outside the Administrator role needs it. For Custom
        // Template this is recomputed later from the creator's and the editor's login ids.
        boolean isDownloadNeedsApproval = !request.isUserInRole("Administrator");
        String paramValue = request.getParameter("SCHEDULE_ID");
        Long scheduleId = new Long(paramValue);
        logger.log(Level.FINE, "Schedule Id : "+scheduleId);
        String taskType = request.getParameter("TASK_TYPE");
        // The task type comes from the request, not from storage, and is mapped to the internal
        // working name that the comparisons below use.
        taskType=ScheduleUtils.getScheduleTaskTypeWorkingName(taskType);
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_ID", scheduleId);
        // Reads the Schedule row by primary key. scheduleRow is reused to build the new recurrence
        // rows, and scheduleDO is later merged and handed to the scheduler.
        DataObject scheduleDO = persistence.get("Schedule",scheduleRow);
        scheduleRow = scheduleDO.findRow(scheduleRow);
        String scheduleName = (String) scheduleRow.get("SCHEDULE_NAME");
        // The task input instance id keys the report, discovery, template, polling and email rows
        // changed below.
        Long instanceId = getInstanceId(scheduleId,persistence);
        
        ArrayList availableViews = null;
        
        // Report schedules: writes the template name on the NCMScheduleRT row linked to the first
        // NCMScheduleReport row, and the trimmed duration on the first NCMScheduleRTTime row.
        if (taskType.equals("Report Generation"))
        {
            String reportTemplateName = request.getParameter("REPORT_TEMPLATE_NAME");
            
            String reportDuration = request.getParameter("REPORT_DURATION");
            
            DataObject srDO = persistence.get(reportSchedlingUtil.getScheduledReportInfoSQ(instanceId));
            Row srRow = srDO.getFirstRow("NCMScheduleReport");
            Row rtRow = srDO.getRow("NCMScheduleRT",srRow);
            rtRow.set("REPORT_NAME", reportTemplateName);
            srDO.updateRow(rtRow);
            
            Row rtTimeRow = srDO.getFirstRow("NCMScheduleRTTime");            
            rtTimeRow.set("REPORT_DURATION", reportDuration.trim());
            srDO.updateRow(rtTimeRow);
            
            // This flag also controls the device-selection block below. Choosing a custom report
            // there removes the criteria and device-group rows.
            isCustomReportSelected = isCustomReports(reportTemplateName);
            
            if (isCustomReportSelected)
            {               
           //UpdateReports file type for CustomReports
            String existingReportFileType = ReportSchedulingUtils.getInstance().getReportFileType(instanceId);
            String selectedReportFileType = request.getParameter("REPORT_FILE_TYPE");
            // The file type is written through its own persistence update on Default_Task_Input.
            // It is not part of srDO, which is saved on the next step.
            updateReportFileType(existingReportFileType,selectedReportFileType,instanceId);
            }
            
            persistence.update(srDO);
            
            isCustomReportSelected = isCustomReports(reportTemplateName);
        }   
        
        // Discovery schedules: only the start and end addresses of the NCMScheduleDiscovery row
        // for this instance are rewritten.
        if (taskType.equals("Device Discovery")){
            String startingAddress = request.getParameter("START_ADDR");
            String endingAddress = request.getParameter("END_ADDR");
            logger.log(Level.INFO, "Updating the schedule device Discovery");
            logger.log(Level.FINEST,"Creating TaskInput");
            // Select the NCMScheduleDiscovery row directly by the instance id derived from getInstanceId
                                SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMScheduleDiscovery"));     //No I18N  
                                queryImpl.addSelectColumn(new Column("NCMScheduleDiscovery", "*"));                    //No I18N  
                                Criteria criteria1 = new Criteria(new Column("NCMScheduleDiscovery","INSTANCE_ID"),(Object)instanceId, QueryConstants.EQUAL);
                                queryImpl.setCriteria(criteria1);
                                DataObject dob1 = persistence.get(queryImpl);                                                      //No i18N
                                // Only the first matching discovery row is changed.
                                Row firstRow=dob1.getFirstRow("NCMScheduleDiscovery");
                                firstRow.set("STARTINGADDRESS",startingAddress); 
                                firstRow.set("ENDINGADDRESS",endingAddress);
                                dob1.updateRow(firstRow);
                                persistence.update(dob1);
                                logger.log(Level.INFO, "The controller java file for Scheduleproperties.jsp file for Updation of Schedule");
        } 
        
        // Reconciles the stored device selection with the form. The old state is one of device
        // group, file, saved query, or none (a custom report). The new state is one of device
        // group, file or query. Every change is staged in backup_dobj and saved by the single
        // update after the branches.
        if (taskType.equals("Configuration Backup") || taskType.equals("Report Generation") || taskType.equals("Compliance Check")|| taskType.equals("Custom Template") || taskType.equals("Switch Port Mapper") || taskType.equals("Sync Configuration"))
        {
            logger.finest("Going to update ScheduleCriteria for configuration backupscreen");
            DataObject backup_dobj = DevicePollingUtils.getInstance().getScheduleDetailsByScheduleId(scheduleId);
            boolean dg_selected = DeviceChooserUtil.getInstance().isDeviceGroupSelected(request);
            boolean isFileSelected = DeviceChooserUtil.getInstance().isFileUploadSelected(request);
            // A file upload wins over the group choice, so later branches see dg_selected false
            // whenever a file was chosen.
            if(isFileSelected){ // If file selected, override dg_selected.
                dg_selected = false;
            }
            
            boolean isCustomReportsUsed = false;
            Row ncmPollingCriteriaRow = backup_dobj.getRow("NCMPollingCriteria");
            Row ncmPollingDGRow = backup_dobj.getRow("NCMPollingDeviceGroup");
            Row ncmPollingFileRow = backup_dobj.getRow("NCMPollingFile");
            
            // A custom report needs no device list, so the criteria and group rows are removed.
            // Any file row stays.
            if (isCustomReportSelected){
                //Delete only criteria and dgroup rows.
                if (ncmPollingCriteriaRow != null) {
                    backup_dobj.deleteRow(ncmPollingCriteriaRow);
                }
                
                if (ncmPollingDGRow != null) {
                    backup_dobj.deleteRow(ncmPollingDGRow);
                }
            }else{
                // No selection row at all means the schedule was on a custom report before, and
                // the else branch below adds a fresh selection.
                if (ncmPollingCriteriaRow == null && ncmPollingDGRow == null && ncmPollingFileRow == null) {
                    isCustomReportsUsed = true;
                }
                boolean dg_used = backup_dobj.getRows("NCMPollingDeviceGroup").hasNext();
                boolean fileUsed = backup_dobj.getRows("NCMPollingFile").hasNext();
                if(!isCustomReportsUsed){ //used Criteria selection or Device Group selection, not customReport
                    // Old group row. Another group updates it in place, a file replaces it with a
                    // file row, and anything else replaces it with a saved query.
                    if(dg_used){
                        Row backup_dg_row = backup_dobj.getFirstRow("NCMPollingDeviceGroup");
                        if(dg_selected){
                            Object dg_id = DeviceChooserUtil.getInstance().getDeviceGroupId(request);
                            backup_dg_row.set("DEVICE_GROUP_ID", dg_id);
                            backup_dobj.updateRow(backup_dg_row);
                        }else if(isFileSelected){ //Remove dg and Add File Row
                            backup_dobj.deleteRow(backup_dg_row);
                            String fileName = request.getParameter("FILENAME");
                            Row pollingFileRow = new Row("NCMPollingFile");
                            pollingFileRow.set("INSTANCE_ID", scheduleId);
                            pollingFileRow.set("FILENAME", fileName);
                            backup_dobj.addRow(pollingFileRow);
                        }
                        else{ //Changed criteria Selection
                            backup_dobj.deleteRow(backup_dg_row);
                            SelectQuery sq = DeviceChooserUtil.getInstance().getSelectQuery(request);
                            // addSelectQueryIntoDO stages the query rows in the same DataObject
                            // and returns the row whose QUERYID the new criteria row points to, so
                            // the query and its link are saved together.
                            Row sq_row = QueryUtil.addSelectQueryIntoDO(sq, backup_dobj);
                            Row polling_criteria = new Row("NCMPollingCriteria"); // NO I18N
                            polling_criteria.set("INSTANCE_ID", instanceId); // NO I18N
                            polling_criteria.set("QUERYID", sq_row.get("QUERYID")); // NO I18N
                            backup_dobj.addRow(polling_criteria);
                        }
                    }else if(fileUsed){ // Either Udate File or change to Criteria Selection or Changed to Device Group Selection
                        if(dg_selected){ //Delete File and Add DG Row
                            backup_dobj.deleteRow(ncmPollingFileRow);
                            Object dg_id = DeviceChooserUtil.getInstance().getDeviceGroupId(request);
                            Row backup_dg_row = new Row("NCMPollingDeviceGroup");
                            backup_dg_row.set("INSTANCE_ID", instanceId); // NO I18N
                            backup_dg_row.set("DEVICE_GROUP_ID", dg_id); // NO I18N
                            backup_dobj.addRow(backup_dg_row);
                        }else if(isFileSelected){ //modify file
                            String fileName = request.getParameter("FILENAME");
                            ncmPollingFileRow.set("FILENAME", fileName);
                            backup_dobj.updateRow(ncmPollingFileRow);
                        }
                        else{ //Delete File and Add polling criteria row
                            backup_dobj.deleteRow(ncmPollingFileRow);
                            SelectQuery sq = DeviceChooserUtil.getInstance().getSelectQuery(request);
                            Row sq_row = QueryUtil.addSelectQueryIntoDO(sq, backup_dobj);
                            Row polling_criteria = new Row("NCMPollingCriteria"); // NO I18N
                            polling_criteria.set("INSTANCE_ID", instanceId); // NO I18N
                            polling_criteria.set("QUERYID", sq_row.get("QUERYID")); // NO I18N
                            backup_dobj.addRow(polling_criteria);
                        }
                    }
                    else{ //Criteria selection was used
                        Row polling_criteria = backup_dobj.getFirstRow("NCMPollingCriteria"); // There is only one polling criteria.
                        if(dg_selected){
                            //Delete Criteria, Add newly selected DG row.
                            backup_dobj.deleteRow(polling_criteria);
                            Object dg_id = DeviceChooserUtil.getInstance().getDeviceGroupId(request);
                            Row backup_dg_row = new Row("NCMPollingDeviceGroup");
                            backup_dg_row.set("INSTANCE_ID", instanceId); // NO I18N
                            backup_dg_row.set("DEVICE_GROUP_ID", dg_id); // NO I18N
                            backup_dobj.addRow(backup_dg_row);
                        }else if(isFileSelected){ //Delete Criteria, Add File Row
                            backup_dobj.deleteRow(polling_criteria);
                            String fileName = request.getParameter("FILENAME");
                            Row pollingFileRow = new Row("NCMPollingFile");
                            pollingFileRow.set("INSTANCE_ID", scheduleId);
                            pollingFileRow.set("FILENAME", fileName);
                            backup_dobj.addRow(pollingFileRow);
                        }
                        else{ //Update Only Query
                            DeviceChooserUtil.getInstance().updateSelectQueryInDB(request);
                        }
                    }
                }else{ //Using CustomReports, reset Criteria to DG selection or Criteria selection
                    if(dg_selected){
                        Object dg_id = DeviceChooserUtil.getInstance().getDeviceGroupId(request);
                        Row backup_dg_row = new Row("NCMPollingDeviceGroup");
                        backup_dg_row.set("INSTANCE_ID", instanceId); // NO I18N
                        backup_dg_row.set("DEVICE_GROUP_ID", dg_id); // NO I18N
                        backup_dobj.addRow(backup_dg_row);
                    }else{
                        SelectQuery sq = DeviceChooserUtil.getInstance().getSelectQuery(request);
                        Row sq_row = QueryUtil.addSelectQueryIntoDO(sq, backup_dobj);
                        Row polling_criteria = new Row("NCMPollingCriteria"); // NO I18N
                        polling_criteria.set("INSTANCE_ID", instanceId); // NO I18N
                        polling_criteria.set("QUERYID", sq_row.get("QUERYID")); // NO I18N
                        backup_dobj.addRow(polling_criteria);
                    }
                }
            }            
            
            // One update applies every delete, add and change staged above. Compliance schedules
            // then also store the result filter from COMPLIANCE_SHOW_RESULT.
            persistence.update(backup_dobj);
            if(taskType.equals("Compliance Check")){
                ComplianceUtil.getInstance().updateReportCriteria(scheduleId, request.getParameter("COMPLIANCE_SHOW_RESULT"));
            }
        }
        
        // Custom-template schedules: the old variable rows are deleted and that deletion is saved
        // first. Then the template id, the backup flag and the submitted variables are set and
        // saved in a second update.
        if (taskType.equals("Custom Template"))
        {
            logger.finest("Going to update CustomTemplate schedule data");
            DataObject dobj = NCMPeriodicScheduleUtil.getInstance().getScheduledCustomTemplateDO(instanceId);
            // The CUSTOM_TEMPLATE_NAME parameter carries the numeric template id, so a non-numeric
            // value throws NumberFormatException.
            Long templateID = new Long(request.getParameter("CUSTOM_TEMPLATE_NAME"));
            // new Boolean(String) gives true only for "true", ignoring case. A missing parameter
            // gives false.
            Boolean backupEnabled = new Boolean(request.getParameter("BACKUP_ENABLED"));
            Row schTemplateRow = dobj.getFirstRow("NCMScheduleTemplate");
            Long instanceID = (Long) schTemplateRow.get("INSTANCE_ID");
             if(dobj.containsTable("SchTemplateVariables"))
             {
                 dobj.deleteRows("SchTemplateVariables", (Criteria) null);
             }
            // dobj is replaced by the DataObject that update returns, and the later row changes
            // are staged on that one.
            dobj= persistence.update(dobj);
            schTemplateRow.set("TEMPLATE_ID",templateID);
            schTemplateRow.set("BACKUP_ENABLED",backupEnabled);
            dobj.updateRow(schTemplateRow);
            // VAR_NAME lists the variable names. Each value is read from the request parameter of
            // the same name and stored as one CONFKEY and CONFVALUE row. With no names, no
            // variable rows are left after the update.
            String[] varNames = request.getParameterValues("VAR_NAME");
            HashMap confMap = new HashMap();
            if (varNames != null)
            {
            int len = varNames.length;
            for(int i=0; i< len; i++)
            {
                String value = request.getParameter(varNames[i]);
                logger.finest("Variable Name : "+varNames[i]+" Value : "+value);
                Row varRow = new Row("SchTemplateVariables");
                varRow.set("INSTANCE_ID",instanceID);
                varRow.set("CONFKEY", varNames[i]);
                varRow.set("CONFVALUE", value);
                dobj.addRow(varRow);
            }
            }
            else
            {
                logger.finest("No Template Variables defined");
            }
            dobj= persistence.update(dobj);
        }           
   
        
        // Email settings for all seven types. The flags on NCMEmailRecipients are updated, then
        // every To_Address row for its INPUT_ID is deleted and rebuilt from the form.
        if (taskType.equals("Configuration Backup") || taskType.equals("Compliance Check")|| taskType.equals("Report Generation")|| taskType.equals("Custom Template") || taskType.equals("Switch Port Mapper")  || taskType.equals("Sync Configuration") || taskType.equals("Device Discovery"))
        {
            String emailStr =  request.getParameter("EMAIL_RECIPIENTS").trim();
            String[] emailRecipients = null;
            // A blank field leaves emailRecipients null. The existing addresses are still deleted
            // below, so the schedule ends up with none.
            if(emailStr.length()>0){
                 emailRecipients = emailStr.split("\\s*,\\s*");
                 ScheduleUtils.addNewEmailRecipients(emailRecipients); 
            }
           
            logger.log(Level.FINEST, "Modifying Email Settings");  
            Row emailRecipientsRow = new Row("NCMEmailRecipients");
            emailRecipientsRow.set("INSTANCE_ID", instanceId);
            // The recipient row is found by INSTANCE_ID. Its INPUT_ID keys the To_Address rows.
            DataObject emailSettingsDO = persistence.get("NCMEmailRecipients", emailRecipientsRow);
            emailRecipientsRow = emailSettingsDO.findRow(emailRecipientsRow);
            
            Long inputId = (Long) emailRecipientsRow.get("INPUT_ID");
            logger.log(Level.FINEST, "Input Id : "+inputId);
            
            boolean notifyOnError = false;
            String includeConfigChangeInMail = "false";         //No I18N
            boolean notify_Config_Change = false;
            String notifCon = null;
            String config_Change_Notification = null;
            // Only Configuration Backup reads the config-change flags. Compliance Check and Sync
            // Configuration read only the error condition from their own parameters. All other
            // types save all three flags as false.
            if(taskType.equals("Configuration Backup")){    //No I18N
            	notifCon = request.getParameter("BKPNOTIF_CONDITION");  //No I18N
            	config_Change_Notification = request.getParameter("BKPNOTIF_CONDITION_CONFIG_CHANGE");//No I18N
            	includeConfigChangeInMail = request.getParameter("EXCLUDE_CONFIG_CHANGE_IN_MAIL"); //No I18N
            }else if(taskType.equals("Compliance Check")){  //NO I18N
            	notifCon = request.getParameter("COMPNOTIF_CONDITION"); //NO I18N
            } else if(taskType.equals("Sync Configuration")) {  //NO I18N
                notifCon = request.getParameter("SYNCNOTIF_CONDITION");  //NO I18N
            }
            if((notifCon != null) && (notifCon.equals("true"))){   //NO I18N
            	notifyOnError = true;
            }
            if((config_Change_Notification != null) && (config_Change_Notification.equals("true"))) { //NO I18N
            	notify_Config_Change = true;
            }
            emailRecipientsRow.set("NOTIFY_ON_ERROR", new Boolean(notifyOnError));
            emailRecipientsRow.set("NOTIFY_ON_CONFIG_CHANGE", Boolean.valueOf(notify_Config_Change));
            // Boolean.valueOf gives true only for "true", ignoring case, so a missing parameter
            // gives false.
            emailRecipientsRow.set("EXCLUDE_CONFIG_CHANGE_INMAIL",Boolean.valueOf(includeConfigChangeInMail));
            emailSettingsDO.updateRow(emailRecipientsRow);
            persistence.update(emailSettingsDO);
            
            Criteria criteria = new Criteria(new Column("To_Address","INPUT_ID"),inputId,QueryConstants.EQUAL);
            // The old addresses are deleted directly with a criteria. No DataObject is loaded for
            // them.
            persistence.delete(criteria);
            
            if(emailRecipients != null){
                emailSettingsDO = persistence.constructDataObject();
                Row toRow = null;
                int len = emailRecipients.length;
                for(int i=0; i<len; i++)
                {
                    toRow = new Row("To_Address");
                    toRow.set("INPUT_ID", inputId);
                    toRow.set("TO_ADDRESS", emailRecipients[i]);
                    if(emailSettingsDO.findRow(toRow) == null){
                        emailSettingsDO.addRow(toRow);
                    }

                }
                logger.log(Level.FINEST, "Email Settings DO : "+emailSettingsDO);
                persistence.add(emailSettingsDO);
            }
            
        
        }
        
       
        
        
        
        NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
        SchedulingUtils schedulingUtils = SchedulingUtils.getInstance();
        
        // The current user's login id is used for the approval check and for the download request
        // below.
        Long loginIDCurrentUser = ncmUserMgmtUtil.getLoginID(request);

       // Recurrence: the schedule is disabled first. The rows of the old recurrence, read from
       // storage, are removed. New rows for the submitted SCHEDULE_TYPE are then built and passed
       // to the scheduler together with the Schedule and NCMSchedule rows.
       if (taskType.equals("Configuration Backup") || taskType.equals("Compliance Check")|| taskType.equals("Report Generation")|| taskType.equals("Custom Template") || taskType.equals("Switch Port Mapper")  || taskType.equals("Sync Configuration") || taskType.equals("Device Discovery"))
        {
            String scheduleType = request.getParameter("SCHEDULE_TYPE");
            logger.log(Level.FINEST, "Modifying Schedule Recurrence Type "+scheduleType);
            ScheduleUtils.updateScheduleStatus(new long[]{scheduleId}, "DISABLE");
            Scheduler sch = NCMWorkFlowUtil.getInstance().getScheduler();
            Criteria criteria = new Criteria(new Column("NCMSchedule","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            DataObject dobj = persistence.get("NCMSchedule",criteria);
            String orgRecurrenceType = (String) dobj.getFirstValue("NCMSchedule","RECURRENCE_TYPE");
            logger.log(Level.FINEST, "Original Recurrence Type "+orgRecurrenceType);
            // The old type picks the table to clear: Periodic for Hourly and Once Only, Calendar
            // for Daily, and for Weekly or Monthly either the Composite sub-schedules or, when
            // there are none, Calendar.
            if(orgRecurrenceType.equals("Hourly") || orgRecurrenceType.equals("Once Only"))
            {
                criteria = new Criteria(new Column("Periodic","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
                persistence.delete(criteria);
            }
            else if (orgRecurrenceType.equals("Daily"))
            {
                criteria = new Criteria(new Column("Calendar","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
                persistence.delete(criteria);
            }
            else if(orgRecurrenceType.equals("Weekly") || orgRecurrenceType.equals("Monthly"))
            {
                criteria = new Criteria(new Column("Composite","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
                DataObject dObj1 = persistence.get("Composite",criteria);
                if(dObj1.isEmpty())
                {
                    criteria = new Criteria(new Column("Calendar","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
                    persistence.delete(criteria);
                }
                else
                {
                    ScheduleUtils.deleteSubSchedules(dObj1, persistence, false, sch);
                }
            }
                // The recurrence properties come from the request. Their SCHEDULE_TYPE and
                // RECURRENCE_DETAILS are also copied onto the NCMSchedule row below.
                HashMap prop = ScheduleUtils.getRecurrenceProperties(request);
                logger.log(Level.FINEST, "Recurrence Details : "+prop);
                DataObject recurrenceDO = persistence.constructDataObject();
                
                // An unrecognised SCHEDULE_TYPE builds no recurrence rows, so recurrenceDO stays
                // empty.
                if(scheduleType.equals("Hourly"))
                {
                    schedulingUtils.createHourlyPeriodicRow(scheduleRow,prop,recurrenceDO);
                }
                else if (scheduleType.equals("Daily"))
                {
                    schedulingUtils.createDailyCalendarRow(scheduleRow, prop, recurrenceDO);
                }
                else if (scheduleType.equals("Weekly"))
                {
                    schedulingUtils.createWeeklySchedule((String) scheduleRow.get("SCHEDULE_NAME"), "Enabled", prop, recurrenceDO, scheduleRow);
                }
                else if (scheduleType.equals("Monthly"))
                {
                    schedulingUtils.createMonthlySchedule((String) scheduleRow.get("SCHEDULE_NAME"), "Enabled", prop, recurrenceDO, scheduleRow);
                }
                else if (scheduleType.equals("Once Only"))
                {
                    schedulingUtils.createOnceOnlyPeriodicRow(scheduleRow, prop,  recurrenceDO);
                }
                logger.log(Level.FINEST, "Recurrence DO : "+recurrenceDO);
               
                String loginName = ncmUserMgmtUtil.getLoginName(request);
                
                Row ncmScheduleRow = new Row("NCMSchedule");
                ncmScheduleRow.set("SCHEDULE_ID",scheduleId);
                DataObject tempObj = persistence.get("NCMSchedule",ncmScheduleRow);
                ncmScheduleRow = tempObj.findRow(ncmScheduleRow);
                // RECURRENCE_TYPE is taken from prop, not from the scheduleType local.
                ncmScheduleRow.set("RECURRENCE_TYPE", (String) prop.get("SCHEDULE_TYPE"));
                ncmScheduleRow.set("RECURRENCE_DETAILS",(String) prop.get("RECURRENCE_DETAILS"));
                ncmScheduleRow.set("LAST_MODIFIED_BY",loginName);
                tempObj.updateRow(ncmScheduleRow);
                
                logger.log(Level.FINEST, "NCMSchedule Row : "+ncmScheduleRow);
                  
                // For custom templates, approval is needed when either the schedule's creator or
                // the current editor needs it. This replaces the role-based value. For example, a
                // creator who needs approval edited by one who does not still gives true.
                if(taskType.equals("Custom Template")) {
                    Long loginIDCreatedUser = (Long) ncmScheduleRow.get("LOGIN_ID");                 
                    boolean apprNeeded_Current = ncmUserMgmtUtil.isDownloadNeedsApproval(loginIDCurrentUser);
                    boolean apprNeeded_Created = ncmUserMgmtUtil.isDownloadNeedsApproval(loginIDCreatedUser);
                    isDownloadNeedsApproval = apprNeeded_Created || apprNeeded_Current;                    
                } 

                // tempObj is not saved by persistence here, so the NCMSchedule changes travel
                // inside scheduleDO together with the Schedule row and the new recurrence rows to
                // Scheduler.updateSchedule.
                scheduleDO.merge(recurrenceDO);
                scheduleDO.merge(tempObj);
                sch.updateSchedule(scheduleDO); 
        }
        
        boolean ctUploadApprovalNeeded = false; //NO I18N
        // A custom-template change that needs approval files a download request marked "MODIFIED"
        // for this schedule and user.
        if(taskType.equals("Custom Template") && isDownloadNeedsApproval) {//NO I18N
            ctUploadApprovalNeeded = true;
            DownloadRequestUtil.getInstance().createDownloadScheduleRequest(scheduleId, loginIDCurrentUser, "MODIFIED", request);
        } 
        
        String scheduleStatus = request.getParameter("SCHEDULE_STATUS");
        logger.log(Level.FINEST, "Modifying Schedule Status  : "+scheduleStatus);
        logger.log(Level.FINEST, "Is download needs approval : "+isDownloadNeedsApproval);   
        logger.log(Level.FINEST, "Is Custom Template Upload  : "+ctUploadApprovalNeeded);
        // Pending approval forces DISABLE whatever SCHEDULE_STATUS says. Otherwise the submitted
        // status is applied, which can re-enable a schedule disabled during the recurrence step.
        scheduleStatus = ctUploadApprovalNeeded ? "DISABLE" : scheduleStatus;   //NO I18N
        ScheduleUtils.updateScheduleStatus(new long[] {scheduleId}, scheduleStatus);
        
        HashMap resultMap = new HashMap();
        // The name goes into the user message. The flag picks the approval wording in
        // processEventInTxn.
        resultMap.put("SCHEDULE_NAME",scheduleName); //NO I18N
        resultMap.put("CT_UPLOAD_NEEDS_APPROVAL", new Boolean(ctUploadApprovalNeeded)); //NO I18N
        return resultMap;
    }
    
    /**
     * Returns the INSTANCE_ID of the first Task_Input row joined to the NCMSchedule row with this
     * id, or null when there is no such row.
     */
    private Long getInstanceId(Long scheduleId, Persistence persistence) throws Exception
    {
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMSchedule"));
        Column column = new Column("Task_Input","INSTANCE_ID");
        queryImpl.addSelectColumn(column);
        Join join = new Join("NCMSchedule","Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);
        Criteria criteria = new Criteria(new Column("NCMSchedule","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);
        DataObject dobj = persistence.get(queryImpl);
        
        Long instanceId = (Long) dobj.getFirstValue("Task_Input", "INSTANCE_ID");
        return instanceId;
    }
    
    /**
     * Tells whether the scheduled report name is one of the custom report views. Any name starting
     * with "NCMComplianceCustomReportsView" is first cut down to that prefix, so
     * "NCMComplianceCustomReportsView7" matches the entry "NCMComplianceCustomReportsView".
     */
    private boolean isCustomReports(String schReportName)throws Exception{
                DataObject customReportsDO = CustomReportUtil.getAllCustomReports();
                Iterator it = customReportsDO.get("ViewConfiguration","VIEWNAME");   //No I18N
                if(schReportName.startsWith("NCMComplianceCustomReportsView")){   //No I18N
                    schReportName = "NCMComplianceCustomReportsView";   //No I18N
                }
                ArrayList crNames = new ArrayList();
                
                // Every VIEWNAME is copied into a list so that contains can test membership.
                while(it.hasNext()){
                    crNames.add(it.next());
                }
                
                if(crNames.contains(schReportName)){
                    return true;
                }
                
                return false;
    }

    /**
     * Writes the selected file type into VARIABLE_VALUE of the first Default_Task_Input row for
     * the instance. It does nothing when that row is missing, and the existing type is only
     * logged. A DataAccessException is wrapped in a RuntimeException, which reaches
     * processEventInTxn and rolls the transaction back.
     */
    private void updateReportFileType(String existingReportFileType, String selectedReportFileType, Long instanceId) {
        
        try{
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            String reportFileType = null;
            Criteria cri = new Criteria(new Column("Default_Task_Input","INSTANCE_ID"),instanceId, QueryConstants.EQUAL);
            DataObject dobj = persistence.get("Default_Task_Input", cri);    //No I18N
            Row defTaskInputRow = dobj.getRow("Default_Task_Input");//No I18N
                if(defTaskInputRow != null) {
                    defTaskInputRow.set("VARIABLE_VALUE", selectedReportFileType);
                    dobj.updateRow(defTaskInputRow);
                    persistence.update(dobj);                    
                }
                
            logger.log(Level.FINEST, "Modifying Scheddule ReportFileType  ExistingType: "+existingReportFileType+", SelectedReportFileType:"+selectedReportFileType);
        }catch (DataAccessException ex) {
            logger.log(Level.SEVERE,"Error in Modifying Schedule ReportFielType for instanceId : "+instanceId, ex);
            throw new RuntimeException(ex);
        }
         
    }

}
