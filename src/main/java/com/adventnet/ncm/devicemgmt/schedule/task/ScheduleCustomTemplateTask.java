/*
 * Runs one scheduled custom-template job from start to finish. It loads the schedule's template,
 * fills in its variables, works out the target devices, starts a bulk execution and polls it until
 * it leaves the INPROGRESS state. The first phase writes a schedule audit entry; on any failure it
 * audits "Not Available" and throws, so the mail phase runs only after polling has ended. The mail
 * phase builds an HTML body with inline styles from the per-device status lists. It renders a
 * result PDF only for script execution runs, hands both to the schedule's e-mail workflow, and
 * then tries to delete the PDF path.
 */
package com.adventnet.ncm.devicemgmt.schedule.task;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.schedule.NCMPeriodicScheduleUtil;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task that executes a custom template on the scheduled devices,
 * waits for the bulk execution to finish, and sends a notification e-mail
 * (with a result PDF attached in script execution mode).
 */

public class ScheduleCustomTemplateTask {
    private Logger logger = Logger.getLogger(ScheduleCustomTemplateTask.class.getName());
    private static final String FS = System.getProperty("file.separator");
    private static final String DOWNLOAD_DIR = "schedule_results/customtemplate";

    /**
     * taskContext supplies the object store that holds the TaskInput DataObject. dobj decides how
     * devices are chosen: when it has a Resources table those rows are the targets, and otherwise
     * the values for each device come from the schedule's polled file.
     */
    public void executeTask(TaskContext taskContext, DataObject dobj) throws
        TaskExecutionException {
    	
    	 logger.log(Level.FINEST, "Execute ScheduleCustomTemplateTask called"+ taskContext);
         ObjectStore store = taskContext.getObjectStore();
         DataObject taskInputDO = (DataObject) store.getObject("TaskInput");
         logger.finest("TaskInput DO is " + taskInputDO);
         Row taskInputRow = null;
         // Holds the HTML mail body. Appending starts only after the first try block has completed
         // without throwing.
         StringBuffer buffer=new StringBuffer();
         String executionInfo = null;
         String userName = null;
         String scheduleName = null;
         // Used as the denominator of the Execution Status line. It stays 0 when neither device
         // source gives any entries.
         int noOfDevices=0;
         String templateName = null;
         Long bulkExecutionId = null;
         Long instanceId=null;
         boolean isScriptExecution = false;
         File file = null;
         // Stays empty in Resources mode and is filled from the polled file otherwise. It is
         // passed to executeTemplate in both cases.
         HashMap template_resMap=new HashMap<>();
         Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
         try {
             // SCHEDULE_ID is used for the creator and name lookups and for the polled-file query.
             // INSTANCE_ID selects the template DataObject.
             taskInputRow = taskInputDO.getFirstRow("Task_Input");
             Object scheduleId = taskInputRow.get("SCHEDULE_ID");
             instanceId = (Long)taskInputRow.get("INSTANCE_ID");
        
             /** To get the Schedule Creator userName and ScheduleName **/
             
             userName= NCMServerUtil.getScheduleCreatedLoginName(scheduleId);
             scheduleName= NCMServerUtil.getScheduleName(scheduleId);
             
             /** To get template details **/
             
             DataObject templateDO = NCMPeriodicScheduleUtil.getInstance().getScheduledCustomTemplateDO(instanceId);
             Row templateRow = templateDO.getFirstRow("NCMTemplate");
             templateName = (String)templateRow.get("TEMPLATE_NAME");
             String templateId = String.valueOf(templateRow.get("TEMPLATE_ID"));
             String contents = new String(VersionUtils.getByteArrayFromStream((InputStream)templateRow.get("TEMPLATE_CONTENTS")));
             String templateType = (String)templateRow.get("TEMPLATE_TYPE"); 
             // Unboxing means a null BACKUP_ENABLED throws a NullPointerException, which the outer
             // catch turns into a TaskExecutionException.
             boolean backupEnabled=(Boolean) templateDO.getFirstValue("NCMScheduleTemplate", "BACKUP_ENABLED");
             String value = null;
             Row row = null;
             // Substitute the scheduled variable values into the template contents
             Iterator itr = templateDO.getRows("SchTemplateVariables");
             // Rows are applied in iteration order, so a value that itself contains a later row's
             // key is rewritten again. For example, contents "hostname H1" with key H1 and value
             // R1 become "hostname R1". A null key or value makes replace throw, which ends the
             // task through the outer catch.
             while(itr.hasNext()) {
                 row = (Row) itr.next();
                 String key = (String) row.get("CONFKEY");
                 value = (String) row.get("CONFVALUE");
                 logger.finest("For Template="+templateName+",  Variable Name : "+key+" Value : "+value);
                 // CONFKEY and CONFVALUE are copied literally. Every occurrence of the key is
                 // replaced, not just the first.
                 contents = contents.replace(key, value);
             }
          
             byte[] fileContents=contents.getBytes();
             
             // Stays empty in polled-file mode, so executeTemplate then gets its per-device data
             // only from template_resMap.
             List resourceIdList = new ArrayList();
             
                 if(dobj.containsTable("Resources")) {
                	 Iterator itr1 = dobj.getRows("Resources");
                     while(itr1.hasNext()) {
                         row = (Row) itr1.next();
                         Long resId = ((Long) row.get("RESOURCEID"));
                         // Unmanaged resources are dropped before counting. For example, 5
                         // Resources rows of which 2 are unmanaged give noOfDevices 3.
                         if(NCMClientUtil.getInstance().isManaged(resId))
                             resourceIdList.add(row.get("RESOURCEID"));
                     }
                     noOfDevices=resourceIdList.size();
                 }
                 else { 
                	 String fileLocation = CustomTemplateUtil.getInstance().getTemplateFileLocation();
                     // get the polled file name for the schedule and read it from the template file location
                     Criteria cri = new Criteria(new Column("NCMPollingFile", "INSTANCE_ID"), scheduleId, QueryConstants.EQUAL);
                     // Only the first FILENAME value is used, so a single polled-file row is
                     // expected for this schedule.
                     DataObject dobj1 = persistence.get("NCMPollingFile",cri);
                     String fileName = (String)dobj1.getFirstValue("NCMPollingFile","FILENAME");
                    
                     File templateFile = new File(fileLocation+File.separator+ fileName);
                     // When the file is missing no device values are loaded: noOfDevices stays 0
                     // and the map stays empty, but the execution below is still started.
                     if(templateFile.exists()) {
                    	 InputStream inputStream = new FileInputStream(templateFile); 
                    	 byte[] fileBytes = VersionUtils.getByteArrayFromStream(inputStream);
                    	 CustomTemplateUtil customTemplateUtil = CustomTemplateUtil.getInstance();
                    	 Integer templateIdInt=Integer.parseInt(templateId);
                    	 // The template text is fetched again by id through CustomTemplateUtil. It
                    	 // does not depend on the substituted contents built above.
                    	 String templateContents=customTemplateUtil.getTemplateContent(templateIdInt);
                    	 String varNames[] = customTemplateUtil.getTemplateVariableNames(templateContents);
                    	 HashMap allMap = CustomTemplateUtil.getInstance().getHashMapFromTemplateFile(fileBytes,templateName,varNames,templateContents);
                    	 // The size of this map becomes the device count. For example, 4 entries
                    	 // give noOfDevices 4. If the key is missing, the cast yields null and
                    	 // size() throws.
                    	 template_resMap = (HashMap) allMap.get("VAR_VALUES_RES_MAP");
                    	 noOfDevices=template_resMap.size();
                     }
                 }
           
             
             logger.log(Level.FINEST,"Going to execute custom template on the resources "+resourceIdList);
             // The returned id is used both to poll below and to fetch the per-device statuses for
             // the mail.
             bulkExecutionId = CustomTemplateUtil.getInstance().executeTemplate(templateId, templateName, templateType, resourceIdList, userName, fileContents,backupEnabled,template_resMap);
             executionInfo = "BULK_EXECUTION_ID="+bulkExecutionId;
             // 20000 ms means 20 seconds between polls. There is no overall limit: the loop ends
             // only when the status leaves INPROGRESS or the bulk row is absent, and the thread
             // stays blocked until then.
             long waittime = 20000;
             while(true) {
                 DataObject exeDO = CustomTemplateUtil.getInstance().getCustomTemplateResultDO(bulkExecutionId);
                 // This is recomputed on every poll. The value from the last poll decides the mode
                 // label and whether a PDF is made.
                 isScriptExecution = exeDO.containsTable("NCMScriptExecution");
                 if(exeDO.containsTable("NCMBulkExecution")) {
                     String status = (String) exeDO.getFirstValue("NCMBulkExecution","STATUS");
                     if(status.equals("INPROGRESS")) {
                         // An InterruptedException here goes to the outer catch, which audits "Not
                         // Available" and throws.
                         Thread.sleep(waittime);
                     }
                     else {
                         logger.finest("Scheduled Custom Template execution is completed for the ExecutionID="+bulkExecutionId);
                         break;
                     }
                 }
                 else {
                     // A missing bulk row still ends the loop normally, so the audit with the
                     // execution id and the mail phase both go ahead.
                     logger.severe("Unable to find the NCMBulkExecution info for the ExecutionID="+bulkExecutionId);
                     break;
                 }
             }
             // The audit is written only once polling has ended.
             SchedulingUtils.getInstance().addScheduleAudit(store, executionInfo);
         } catch (Exception e) {
             try {
                 executionInfo = "Not Available";
                 SchedulingUtils.getInstance().addScheduleAudit(store, executionInfo);
             }
             catch(Exception ex) {
                 logger.log(Level.INFO,"Exception while adding ScheduleAudit", ex);
             }
             logger.log(Level.INFO,"Exception while executing ScheduleCustomTemplateTask",e);
             // Throwing here skips the whole mail phase below, including its finally block.
             throw new TaskExecutionException("Exception while executing ScheduleCustomTemplateTask",e);
      
         }
         // Failures in this phase are logged and not thrown, so the task still ends normally when
         // the mail or the PDF fails.
         try {
        	
         //For the notification mail 
        	 	buffer.append("<html><head><style>");
        		appendStyles(buffer);
        		buffer.append("</style></head>");
             
          String brandName = NCMMessageUtil.getInstance().getBrandName();
    	  String productName = NCMMessageUtil.getInstance().getProductName();
         	 

            // Each list comes from the map under a fixed key and is cast to ArrayList. Each
            // non-empty list gets its own table below.
            HashMap resultMap = CustomTemplateUtil.getInstance().getDevicesExecutionStatus(bulkExecutionId, isScriptExecution);
            String executionMode = isScriptExecution ? "Script Execution Mode" : "File Transfer Mode";
            ArrayList inProgressList = (ArrayList) resultMap.get("INPROGRESS_LIST");
    		ArrayList failureList = (ArrayList) resultMap.get("FAILURE_LIST");
    		ArrayList successList = (ArrayList) resultMap.get("SUCCESS_LIST");
    		ArrayList interruptedList = (ArrayList) resultMap.get("INTERRUPTED_LIST");
          
            // The Generated On time is the moment the mail is built, not the moment the execution
            // finished.
            String generatedOn = NCMClientUtil.getInstance().getFormatedDateString((new Date()).getTime());
        	 
    		//Form the body
    	    buffer.append("<body>");
    	    buffer.append(
    	      "<table width='100%' border='0' cellspacing='0' cellpadding='0' " +
    	      "class='plainTable'>").append(
    	      "<tr><td class='brand_Line' valign='top'><span class='me_Txt'>" +
    	      brandName + "</span>" + "<br><span class='dx_Txt'>" + productName +
    	      "</span></td></tr></table><br>");
    	    
    	    buffer.append(
    	      "<table align='center' border='0' cellpadding='0' cellspacing='1' width='95%' class='rptTable'>"+
    			 "<tbody><tr><td class='rptHdr' colspan='2'>Custom Template Schedule Notification</td></tr>").append(
    	      "<tr><td colspan='2' style='padding:2px;'><table width='100%' border='0' cellpadding='0' cellspacing='0' class='greyTable'>").append(
    	      "<tr><td width='50%' nowrap><span class='plainTxtBold'>Schedule Name : </span>" +
    	      escapeHtml(scheduleName) + " </td>").append(
    	      "<td width='25%' nowrap><span class='plainTxtBold'>Created By : </span>" +
    	      escapeHtml(userName) + " </td>").append(
    	      "<td width='25%' nowrap><span class='plainTxtBold'>Generated On : </span>" +
    	      generatedOn + " </td>").append(
    	      "</tr></table></td></tr>").append(
              "<tr><td valign='top' width='25%' style='padding-left:5px;'>Custom Template Name</td><td>:  ").append(
              escapeHtml(templateName)).append("</td></tr>");

            
    	    buffer.append(
              "<tr><td valign='top' width='25%' style='padding-left:5px;'>Execution Mode</td><td>:  ").append(
              executionMode).append("</td></tr>");  
            
    	    // The message receives the success count and noOfDevices, for example 3 and 5.
    	    // noOfDevices was fixed before the execution started, while the success count comes
    	    // from the results.
    	    buffer.append(
              "<tr><td valign='top' width='25%' style='padding-left:5px;'>Execution Status</td><td>:  ").append(
              I18N.getMsg("ncm.ReportPdfUtil.OutOf", new Object[]{successList.size(), noOfDevices})).append(
              "</td></tr>").append("</tbody></table>");
    	    // Sections appear in a fixed order: succeeded, failed, running, interrupted. An empty
    	    // list adds no table.
    	    if(successList.size()>0){
    	        buffer.append(
    	          "<br><table align='center' border='0' cellpadding='0' cellspacing='0' width='95%' class='rptTableGrey'><tbody>").append(
    	          "<tr><td class='rptMainHdr' width='35%'>Operation succeeded on the following device(s)</td></tr>");
    	        for (int i = 0; i < successList.size(); i++) {
    	          buffer.append("<tr><td style='padding-left:5px;'>").append(
    	            escapeHtml(successList.get(i))).append("</td></tr>");
    	        }
    	        buffer.append("</tbody></table>");
    	      }
    	      if(failureList.size()>0){
    	        buffer.append(
    	          "<br><table align='center' border='0' cellpadding='0' cellspacing='0' width='95%' class='rptTableGrey'><tbody>").append(
    	          "<tr><td class='rptMainHdr'>Operation failed on the following device(s)</td></tr>");
    	        for (int i = 0; i < failureList.size(); i++) {
    	          buffer.append("<tr><td style='padding-left:5px;'>").append(
    	            escapeHtml(failureList.get(i))).append("</td></tr>");
    	        }
    	        buffer.append("</tbody></table>");
    	      }
    	      if(inProgressList.size()>0){
    	        buffer.append(
    	          "<br><table align='center' border='0' cellpadding='0' cellspacing='0' width='95%' class='rptTableGrey'><tbody>").append(
    	          "<tr><td class='rptMainHdr'>Operation is running on the following device(s)</td></tr>");
    	        for (int i = 0; i < inProgressList.size(); i++) {
    	          buffer.append("<tr><td style='padding-left:5px;'>").append(
    	            escapeHtml(inProgressList.get(i))).append("</td></tr>");
    	        }
    	        buffer.append("</tbody></table>");
    	      }
    	      if(interruptedList.size()>0){
                buffer.append(
                  "<br><table align='center' border='0' cellpadding='0' cellspacing='0' width='95%' class='rptTableGrey'><tbody>").append(
                  "<tr><td class='rptMainHdr'>Operation is interrupted on the following device(s)</td></tr>");
                for (int i = 0; i < interruptedList.size(); i++) {
                  buffer.append("<tr><td style='padding-left:5px;'>").append(
                    escapeHtml(interruptedList.get(i))).append("</td></tr>");
                }
                buffer.append("</tbody></table>");
              }
    	      // The disclaimer closes the body after all the status sections, and then the
    	      // document is ended.
    	      buffer.append("<br><table align='center' border='0' cellpadding='0' cellspacing='0' width='100%'>");
            buffer.append("<tbody>");
            buffer.append("<tr>");
            buffer.append("<td valign='top'>");
            buffer.append("<strong><span class='grayTxt'>Disclaimer</span></strong>");
            buffer.append("<br>");
            buffer.append("<span class='smallTxt'>");
            buffer.append(NCMMessageUtil.getInstance().getDisclaimerMessage());
            buffer.append("</span></td></tr></tbody></table><br>");
            buffer.append("</body></html>");
            
            String attachmentPath=null;
            
            //Preparing the pdf and filePath
            SimpleDateFormat df = new SimpleDateFormat("MMM_d_H_mm_ss");
            String fname="CustomTemplate_"+df.format(new Date())+".pdf";
            // The directory under SERVER_HOME is created, with any missing parents, when it does
            // not exist.
            File pdfFileHome=new File(NCMServerUtil.SERVER_HOME + FS + "schedule_results/report");
            if(!pdfFileHome.exists()){
                pdfFileHome.mkdirs();
            }
            String pdfFileName = pdfFileHome.getAbsolutePath()+FS+fname;
            // file is set in both modes so the finally block has a path. In file transfer mode
            // nothing is written, and delete simply returns false.
            file=new File(pdfFileName);
            String filePath=file.toString();
            
            //generate pdf only in ScriptExecution mode
            if(isScriptExecution){
            String viewName = "CustomTemplateResultView";
            // The creator's login id and the execution id reach the view as request parameters
            // through HttpReqWrapper.
            Long loginID=NCMUserMgmtUtil.getInstance().getLoginID(userName);
            FileOutputStream fos = null;
            try{
            HashMap parameterMap = new HashMap();
            parameterMap.put("EXECUTION_ID",bulkExecutionId);
            parameterMap.put("CREATED_LOGIN_ID",loginID);
            HttpReqWrapper requestWrapper = new HttpReqWrapper("/", parameterMap, new HashMap());
            fos=new FileOutputStream(file);
            PDFUtil.generatePDF(viewName, requestWrapper,fos);
            logger.log(Level.FINEST,"PDF generated successfully at location : "+filePath);
            attachmentPath=filePath;
            }catch(Exception pdfex){
                logger.log(Level.SEVERE,"Exception while generating scheduled CustomTemplate execution result PDF",pdfex);
            }finally{
                // The stream is closed even after a failed render. If close throws, control goes
                // to the outer catch and the mail is not sent.
                if(fos != null){
                    fos.close();
                }
            }
            }

            SchedulingUtils.getInstance().executeEmailWorkFlow(taskInputRow.get("INSTANCE_ID"), buffer.toString(), attachmentPath, false,false);
         
         } catch(Exception e) {
             logger.log(Level.INFO,"Exception while sending email after successful execution of Configuration upload task",e);
         }
         finally {
             try {
                 file.delete();
             }
             catch(Exception fex) {
                 logger.log(Level.SEVERE,"Exception while deleting the PDF after sending the scheduled CustomTemplate execution notification",fex);
             }
         }
        
    }
    
    /**
     * The CSS classes emitted here go into the head's style block. They must match the class names
     * used in the body markup.
     */
    private void appendStyles(StringBuffer buffer) {
        buffer.append(
                ".brand_Line {font-family: arial, verdana, helvetica, sans-serif;font-size: 18px; font-weight: bold;color: #0178BA;background: #ffffff;border-bottom: 1px solid #cccccc; padding:0px;}").append(
                ".me_Txt {font-family: arial, verdana, helvetica, sans-serif;font-size: 11px; font-weight: bold;\tcolor: #4F5050;background: #ffffff;}").append(
                ".dx_Txt {font-family: arial, verdana, helvetica, sans-serif;font-size: 18px; font-weight: bold;\tcolor: #000000;background: #ffffff;}").append(
                ".plainTable {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: normal;color: #000000;}").append(
                ".rptHdr {font-family: arial, verdana, helvetica, sans-serif;font-size: 15px; font-weight: bold;color: #ffffff;background: #3E8CC2;height: 25px; padding-left: 3px;border-bottom: 0px solid #cccccc;}").append(
                ".rptMainHdr{ font: 13px arial, verdana, helvetica, sans-serif; font-size: 13px; font-weight: bold; color: #000000; background: #DBEAF5;height: 25px; padding-left: 3px; }").append(
                ".rptSubHdr {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: bold;color: #333333; background: #DBEAF5; border-bottom: 0px solid #f1f1f1;}").append(
                ".rptTable { font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; }").append(
                ".rptSubTabHeader {border: 1px solid #e1e1e1;}").append(
                ".greyTable { padding-top:3px; padding-bottom:5px; padding-left:2px; background: #f5f5f5; font:13px arial, verdana, helvetica, sans-serif;}").append(
                ".smallTxt {font-size: 11px;font-family: arial, verdana helvetica;color: #333333;}").append(
                ".grayTxt {font-size: 11px;font-family: arial, verdana, helvetica;color: #333333;}").append(
                ".rptTableGrey {font: 12px arial, verdana, helvetica, sans-serif; color: #333333; border: 1px solid #e1e1e1;padding-top:1px; padding-bottom:5px; padding-left:1px;}").append(
                ".plainTxtBold { font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; }");
      
       
    }

    /**
     * HTML-escapes the five characters &, <, >, " and ', so names render as text in the mail body.
     * A null value becomes the text "null". For example, a<b becomes a&lt;b.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Does nothing, so the polling loop in executeTask has no flag that this method could set.
     */
    public void stopTask() throws TaskExecutionException {
    }
    
    /**
     * Returns the stored select query for the schedule's device scope, narrowed to the devices
     * allowed for the schedule's creator.
     */
    private SelectQuery getSelectQuery(Object instanceId, Persistence persistence) throws Exception{
        /* To retrieve the SELECTQUERYID from the schedule's download criteria, or else from its device group */
        Long selectqueryId = null;
        DataObject dobj = NCMPeriodicScheduleUtil.getInstance().getScheduledCustomTemplateDO((Long) instanceId);
        // Download criteria take precedence. The device group path is used only when the
        // NCMSchDownloadCriteria table is absent.
        if(dobj.containsTable("NCMSchDownloadCriteria")) {
            selectqueryId = (Long)dobj.getFirstValue("NCMSchDownloadCriteria","QUERYID");
        }
        else {
            Object dg_id = (Long) dobj.getFirstValue("NCMSchDownloadDeviceGroup","DEVICE_GROUP_ID");
            // A Row with only DEVICE_GROUP_ID set is passed to persistence.get to fetch that group
            // and its SELECTQUERYID.
            Row dg_row = new Row("NCMDeviceGroup");
            dg_row.set("DEVICE_GROUP_ID", dg_id);
            DataObject dgDO = persistence.get("NCMDeviceGroup", dg_row);
            selectqueryId = (Long)dgDO.getFirstValue("NCMDeviceGroup", "SELECTQUERYID");
        }
        SelectQuery selectQuery = QueryUtil.getSelectQuery(selectqueryId);
        Criteria criteria = selectQuery.getCriteria();
        /* To obtain the device criteria for the user who created the schedule. */
        Long scheduleID = (Long)dobj.getFirstValue("Task_Input", "SCHEDULE_ID");
        Long createdLoginID = NCMServerUtil.getScheduleCreatedLoginID(scheduleID);
        Criteria user_criteria = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(createdLoginID);
    
        // When the stored query has no criteria, the user criteria are used alone. Otherwise both
        // must hold, so the user criteria narrow the stored query.
        criteria = (criteria == null) ? user_criteria : criteria.and(user_criteria);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
}
