/*
 * Runs a scheduled switch port mapping job and emails its report. executeTask collects the managed
 * resources from the supplied data object and starts mapping for them through
 * populateSwitchPortMapperData. It then polls NCMSwitchPortSummary every 40 seconds until no
 * tracked resource is INPROGRESS; the loop has no time limit, so the task thread stays blocked
 * until then. sendSPMReportEmail then renders a PDF under schedule_results/switchport in the
 * server home, mails it to the task's configured addresses, and records the report path in the
 * schedule audit.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.EmailReportUtil;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwitchPortMapperTask{

  private Logger logger = Logger.getLogger(SwitchPortMapperTask.class.getName());
  private static final String FS = System.getProperty("file.separator");
  /**
   * Relative to NCMServerUtil.SERVER_HOME; the same relative form, with / separators, is what the
   * audit records.
   */
  private static final String SPM_BACKUP_DIR = "schedule_results/switchport";
  
  public void executeTask (TaskContext taskContext, Long scheduleID, DataObject dObj, Long dg_id) throws TaskExecutionException,Exception
  {
    logger.log(Level.FINEST,"Switch Port Mapper Called");    
    ObjectStore store = taskContext.getObjectStore();
    // This task input is used only for its INSTANCE_ID, which selects the email recipients; the
    // resources come from the dObj parameter instead.
    DataObject dobj = (DataObject) store.getObject("TaskInput");
    Row taskInputRow = dobj.getFirstRow("Task_Input");    
    Long createdLoginID = NCMServerUtil.getScheduleCreatedLoginID(scheduleID);    
    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    
    HashMap resSPMOpStatus = new HashMap();
    String loginName = NCMServerUtil.getScheduleCreatedLoginName(scheduleID);
    String resourceNameList = null;
    List resIdList = new ArrayList();
    Iterator itrTemp = dObj.getRows("Resources");
    int resourceCount = 0;
    Row resRow = null;
    Long resId = null;    
    // Only managed resources are submitted and named. Every resource, managed or not, is entered
    // in resSPMOpStatus, so unmanaged ones are polled too and settle on whatever summary row
    // exists for them, or on FAILURE if none does.
    while(itrTemp.hasNext()) {
      resRow = (Row)itrTemp.next();
      resId = (Long)resRow.get("RESOURCEID");
      if(NCMClientUtil.getInstance().isManaged(resId)) {
        resIdList.add(resId);
        
        // Builds a comma-separated name string for the report, for example "A, B" for resources A
        // and B. It stays null when no resource is managed.
        if(resourceNameList != null) {
          resourceNameList += ", "+(String)resRow.get("RESOURCENAME");
        } else {
          resourceNameList = (String)resRow.get("RESOURCENAME");
        }
        resourceCount++;
      }
      resSPMOpStatus.put(resId,"INPROGRESS");         
    }    
    populateSwitchPortMapperData(resIdList, loginName);             
    // Each pass re-reads only the resources whose cached status is still INPROGRESS; a missing
    // summary row counts as FAILURE. The scan stops at the first resource that is still in
    // progress, and finished statuses are cached, so they are never queried again.
    while (true){
      boolean taskPending = false;
      Iterator itr = resSPMOpStatus.keySet().iterator();
      while (itr.hasNext()) {
        Long resourceID = (Long) itr.next();
        String status = (String)resSPMOpStatus.get(resourceID);
        if (status.equals("INPROGRESS")) {
          Row row = new Row("NCMSwitchPortSummary");
          row.set("RESOURCEID",new Long(resourceID.longValue()));
          DataObject dataObject = persistence.get("NCMSwitchPortSummary", row);
          row = dataObject.findRow(row);
          if (row == null) {
            status = "FAILURE";
          } else {
            status = (String)row.get("STATUS");
          }
        }
        if (status.equals("INPROGRESS")) {
          taskPending = true;
          break;
        }
        // Replacing the value of a key that already exists is not a structural change, so calling
        // put while iterating keySet does not break the iterator.
        resSPMOpStatus.put(resourceID,status);
      }
      logger.finest("Task Pending : "+taskPending);      
      if(taskPending == false) {
        try {
          // A failure while sending is logged and the task still returns normally.
          sendSPMReportEmail(taskInputRow.get("INSTANCE_ID"), store, createdLoginID, dg_id, resIdList, resourceNameList);
        } catch (Exception e) {
          logger.log(Level.SEVERE, "Exception while sending email after execution of Switch Port  task", e); 
        }
        return;
      } else {
        // Waits 40 seconds (40000 ms) between polls. An InterruptedException propagates to the
        // caller, since the method declares Exception.
        Thread.sleep(40000);
      }
    }
  }         
	
	/**
	 * A failed PDF is logged at SEVERE and mail is still attempted. The body reports success
	 * whatever the per-device statuses were.
	 */
	private void sendSPMReportEmail(Object taskInputInstance, ObjectStore store, Long createdLoginID, 
                                  Long dgId, List resIdList, String resourceNameList) throws Exception {
    
    StringBuffer msgBuffer = new StringBuffer();
    msgBuffer.append("Hello<br><br>");
    msgBuffer.append("Switch Port Mapper operation executed successfully. Switch Port Mapper Report is attached.<br><br>");
    msgBuffer.append(NCMMessageUtil.getInstance().getProductName()+" Support");
    
    String message = msgBuffer.toString();
    
    String filePath = null;
    String relativeFilePathName = null;
    
    // The name carries the abbreviated month (in the default locale), the day, hour, minutes and
    // seconds, but no year.
    SimpleDateFormat df = new SimpleDateFormat("MMM_d_H_mm_ss");        
    String fname = "SwitchPort_"+df.format(new Date())+".pdf";

    // generate PDF 
    try{
      File pdfFileHome = new java.io.File(NCMServerUtil.SERVER_HOME + FS + SPM_BACKUP_DIR);
      if (!pdfFileHome.exists()) {
        pdfFileHome.mkdirs();
      }        
      String pdfFileName = pdfFileHome.getAbsolutePath() + FS + fname;
      // The path is joined with / rather than FS because it is the form stored in the schedule
      // audit.
      relativeFilePathName = SPM_BACKUP_DIR+"/"+fname;
      File f = new File(pdfFileName);
      filePath = f.toString();
      FileOutputStream fos = null;
      try {
        HashMap parameterMap  = new HashMap();
        parameterMap.put("CUSTOMIZE_DATA_VIEWNAME", "SwitchPortSchReportView");
        
        boolean isGroup = false;
        // DEVICE_GROUP_ID goes into the view parameters, and DG_USED is set to true, only when a
        // device group was given.
        if (dgId != null) {
          parameterMap.put( "DEVICE_GROUP_ID", dgId );
          isGroup = true;
        }
        
        String dgName = NCMClientUtil.getInstance().getDeviceGroupName(dgId); 
        
        HttpReqWrapper requestWrapper = new HttpReqWrapper("/", parameterMap, new HashMap());
        requestWrapper.setAttribute("CREATED_LOGIN_ID", createdLoginID);

        requestWrapper.setAttribute("RESOURCEID_LIST",resIdList);  
        requestWrapper.setAttribute("RESOURCENAME_STRING",resourceNameList);  
        requestWrapper.setAttribute("DG_NAME", dgName);
        requestWrapper.setAttribute("DG_USED", isGroup);
        // The file is opened only after the request is prepared, and the finally block closes it
        // even when generatePDF throws.
        fos = new FileOutputStream(f);
        PDFUtil.generatePDF("SwitchPortSchReportView", requestWrapper, fos);
        
      } finally {
        if (fos != null) {
          fos.close();
        }
      }
      logger.log(Level.FINEST,"PDF generated successfully at location : "+filePath);
    } catch(Exception e) {
      logger.log(Level.SEVERE, "Exception while generating PDF of switch port mapper report", e);
      // After a PDF failure, the mail is still attempted with a null file path, and the audit
      // records Not Available.
      filePath = null;
      relativeFilePathName = "Not Available";
    }   
    
    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		// Send E-mail
    try{
      Row emailRecipientsRow = new Row("NCMEmailRecipients");
      emailRecipientsRow.set("INSTANCE_ID", taskInputInstance);
      DataObject dObj = persistence.get("NCMEmailRecipients",emailRecipientsRow);
      // Recipients are resolved in a chain: instance to INPUT_ID in NCMEmailRecipients, INPUT_ID
      // to subject and sender in Email_Task_Input, and INPUT_ID to every To_Address row.
      Long inputId = (Long) dObj.getFirstValue("NCMEmailRecipients","INPUT_ID");
      logger.log(Level.FINEST,"Email Task Input Id : {0}",inputId);

      Row emailRow = new Row("Email_Task_Input");
      emailRow.set("INPUT_ID",inputId);
      dObj = persistence.get("Email_Task_Input",emailRow);
      emailRow = dObj.getFirstRow("Email_Task_Input");
      String subject = (String) emailRow.get("SUBJECT");
      String fromAddress = (String) emailRow.get("FROM_ADDRESS");
      ArrayList toAddress = new ArrayList();
      Criteria criteria = new Criteria(new Column("To_Address","INPUT_ID"),inputId,QueryConstants.EQUAL);
      dObj = persistence.get("To_Address",criteria);
      Iterator iterator = dObj.getRows("To_Address");
      int toAddrCount = 0;
      Row toRow = null;
      while(iterator.hasNext()){
        toRow = (Row) iterator.next();
        toAddress.add(toRow.get("TO_ADDRESS"));
        toAddrCount++;
      }
      // Mail is sent only when at least one To address exists, and the CC list is always empty.
      if(toAddrCount > 0) {
    	  
        EmailReportUtil.getInstance().sendEmail(fromAddress,toAddress,new ArrayList(),subject,message,filePath);
      }
    } catch(Exception e) { 
    	
      // Mail failures are logged only at FINEST, while PDF failures above are logged at SEVERE.
      logger.log(Level.FINEST, "Exception while sending email after successful generation of switch port mapper report" , e);
    }
    // The audit entry is written even when the PDF or the email failed; a failed PDF is
    // recorded as "Not Available".
    SchedulingUtils.getInstance().addScheduleAudit(store, relativeFilePathName);
	}
  
  
  /**
   * Repeats SwitchPortMapper.populateSwitchPortMapperData. Calling getInstance here also loads the
   * MIB modules if no instance exists yet, and resources that are not switches are dropped before
   * submission.
   */
  public void populateSwitchPortMapperData(List resourceIdList, String loginName) throws Exception {
    boolean spmExecutionStatus = false;
    
    resourceIdList = SwitchPortMapper.getInstance().setInprogressStatusForSPM(resourceIdList);
    DeviceMgmtUtils.getInstance().setInprogressStatusForOperation((Long[]) resourceIdList.toArray(new Long[resourceIdList.size()]), loginName, "SwitchPortMapperExecution");
    Long resourceId = null;
    Iterator itr = resourceIdList.iterator();
    while (itr.hasNext()) {
      resourceId = (Long) itr.next();
      SwitchPortMapperExecutor executor = new SwitchPortMapperExecutor(resourceId, loginName);
      ScheduledThreadPoolExecutor scheduledExecutor = NCMClientUtil.getInstance().getScheduledExecutor();
      scheduledExecutor.execute(executor);      
      // This is logged once per resource as soon as the task is queued; execute returns before the
      // executor has run.
      logger.info("SPM Completed");      
      logger.log(Level.FINEST, "Successfully scheduled switch port mapper population for the resourceid="+resourceId);
    }    
  }
  
}
