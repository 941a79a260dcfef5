/*
 * Runs a scheduled compliance check on the resources in a given DataObject, writes the compliance
 * report to a PDF, emails it when the notification settings allow, and records a schedule audit
 * entry with the report's location. executeTask reads the schedule's Task_Input row from the
 * workengine ObjectStore and gathers the resource ids. It suspends the current transaction while
 * ComplianceChecker runs, then resumes it and hands the ids and violation flag to
 * sendCompReportEmail. sendCompReportEmail loads the recipients and email settings by instance id,
 * generates the PDF under the server home, sends the mail and writes the audit. If the main path
 * fails, an audit with "Not Available" is written and a TaskExecutionException is thrown.
 */
package com.adventnet.ncm.devicemgmt.schedule.task;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.devicemgmt.utils.EmailReportUtil;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Task for Compliance Check.
 *
 */
public class ComplianceCheckTask {
       
    private Logger logger = Logger.getLogger(ComplianceCheckTask.class.getName());
    private static final String FS = System.getProperty("file.separator");
    /**
     * Relative directory under the server home; with a "/" separator it also forms the path stored
     * in the schedule audit.
     */
    private static final String BACKUP_DIR = "schedule_results/compliancecheck";
    
    /**
     * Shared instance, created on the first getInstance call; the private constructor leaves
     * getInstance as the only way to obtain one.
     */
    private static ComplianceCheckTask compCheckTask = null;

    private ComplianceCheckTask(){
        
    }
    public static ComplianceCheckTask getInstance(){
        if(compCheckTask == null)
            compCheckTask = new ComplianceCheckTask();
        return compCheckTask;
    }
    /**
     * The method invoked by the Workengine and runs Compliance Check on all the 
     * Resources present in the DataObject passed to it . The results are then
     * stored in the a PDF format and an audit report is created to store its
     * location.On failure an audit message would be created with the location 
     * value as 'Not Available'
     * @param taskContext Task Context
     * @param dGroupDO DataObject containing resources on which compliance check
     *  would be performed
     * @param dgId deviceGroup Id
     * @throws TaskExecutionException if unable to run task
     */
    public void executeTask(TaskContext taskContext,
            DataObject dGroupDO, Long dgId) throws TaskExecutionException {
        
            
        logger.log(Level.FINEST,"executeTask in ComplianceCheckTask called "+taskContext);
        Row taskInputRow = null;
        FileOutputStream out = null;
        ObjectStore store = taskContext.getObjectStore();
        try
        {
            // The "TaskInput" entry holds the schedule's DataObject; its first Task_Input row
            // supplies SCHEDULE_ID here and INSTANCE_ID later for the recipient lookup.
            DataObject taskInputDO = (DataObject)store.getObject("TaskInput");
            taskInputRow = taskInputDO.getFirstRow("Task_Input");
            Object scheduleId = taskInputRow.get("SCHEDULE_ID");
            String checkRunBy = NCMServerUtil.getScheduleCreatedLoginName(scheduleId);
            // scheduleId is cast to Long here and again when passed to sendCompReportEmail, so a
            // non-Long id fails into the outer catch.
            Long loginId = NCMServerUtil.getScheduleCreatedLoginID((Long)scheduleId);
            
            String resNameList = null;
            ArrayList resIdList = new ArrayList();
            
           Iterator itrTemp = dGroupDO.getRows("Resources");
            int resourceCount = 0;
            Row resRow = null;
            
            // Builds a comma-joined name list used only for logging, e.g. rows "r1" and "r2" give
            // "r1, r2"; with no rows it stays null and the check still runs on an empty array.
            while(itrTemp.hasNext()){
                resRow = (Row)itrTemp.next();
                resIdList.add(resRow.get("RESOURCEID"));
                if (resNameList != null){
                    resNameList += ", "+(String)resRow.get("RESOURCENAME");
                    }
                else{
                    resNameList = (String)resRow.get("RESOURCENAME");
                    }
                    
                resourceCount++;
            }            
            
            logger.finest("Going to check compliance for the following resources : "+resNameList);
            // resourceCount equals resIdList.size(), and the unboxing below requires every
            // RESOURCEID value to be a Long.
            long[] resIdArr = new long[resourceCount]; 
            for (int i =0 ; i<resourceCount;i++){
                resIdArr[i] = ((Long)resIdList.get(i)).longValue();	  
            }            
            boolean violationsPresent = false;
            
            // While executing the CC, the schedule entry (for which CC is being run) 
            // is still in the txn. So, when scheduling report is run in ComplianceChecker 
            // below, it cannot see the schedule entry. So, here we suspend the existing
            // txn and run the scheduling report in a non-txn context.
            TransactionManager txnManager = DataAccess.getTransactionManager();
            // The transaction is captured before suspend so resume can restore exactly that one;
            // the finally block restores it even when the check throws.
            Transaction suspendedTxn = txnManager.getTransaction();
            txnManager.suspend();
            try {
            //Running the Compliance Check for the collection of resources passing the resource ids as parameter
            ComplianceChecker compChecker = ComplianceChecker.getInstance();
            HashMap returnMap = compChecker.runMulDeviceComplianceCheck(resIdArr, checkRunBy, false); 
            // The checker's result map must hold a Boolean under VIOLATIONS_PRESENT; otherwise the
            // unboxing throws and the task fails through the outer catch.
            violationsPresent = ((Boolean)returnMap.get("VIOLATIONS_PRESENT")).booleanValue();
            } finally {
            txnManager.resume(suspendedTxn);
            }
            
            // Report and email failures are logged and swallowed so a completed check does not
            // fail the task, but the audit entry is then skipped because it is written at the end
            // of sendCompReportEmail.
            try {
                sendCompReportEmail(taskInputRow.get("INSTANCE_ID"), 
                            store, loginId, dgId, resIdList, resIdArr,violationsPresent,(Long)scheduleId );
            }
            catch (Exception e) {
                logger.log(Level.SEVERE,"Exception while sending email after execution of Compliance check task",e);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in ComplianceCheckTask",e);
            try {
                // Failure path: records an audit with a placeholder location, then rethrows as
                // TaskExecutionException so the workengine sees the failure.
                String relativeFilePathName = "Not Available";
                SchedulingUtils.getInstance().addScheduleAudit(store, relativeFilePathName);
            }
            catch(Exception ex) {
                logger.log(Level.SEVERE,"Exception in ComplianceCheckTask while adding Schedule AuditTask",ex);
            }
            throw new TaskExecutionException("Exception while executing ComplianceCheckTask",e);
        }
        finally
        {
            if(out != null) {
                try {
                    out.close();
                }
                catch(IOException e)
                {
                    logger.log(Level.SEVERE,"IOException while closing output stream in ComplianceCheckTask",e);
                }
            }
        }
    }
    /**
     * Sends the email notification to the email recipients based on conditions.
     * @param taskInputInstance parameter of the Compliance Check Task
     * @param store ObjectStore Object
     * @param createdLoginID
     * @param dgId
     * @param resIdList
     * @param resIdArr
     * @param violationsPresent
     * @throws Exception
     */
    private void sendCompReportEmail(Object taskInputInstance, ObjectStore store,
            Long createdLoginID, Long dgId,ArrayList resIdList, 
            long[] resIdArr, boolean violationsPresent,Long scheduleID) throws Exception {

        // Looks up NCMEmailRecipients by matching a template row on INSTANCE_ID, which is the
        // Task_Input instance of this schedule.
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        
        Row emailRecipientsRow = new Row ("NCMEmailRecipients");
        emailRecipientsRow.set("INSTANCE_ID",taskInputInstance);
        DataObject dObj = persistence.get("NCMEmailRecipients", emailRecipientsRow);
        
        // NOTIFY_ON_ERROR controls sending: when false, mail always goes out; when true, it goes
        // out only if violations were found.
        boolean notifyOnError = ((Boolean)(dObj.getFirstValue("NCMEmailRecipients",
                            "NOTIFY_ON_ERROR"))).booleanValue();
        logger.finest("Notify on Error : "+notifyOnError);
        logger.finest("Compliance Violations Present : "+violationsPresent);
            
        // INPUT_ID links the recipient row to Email_Task_Input, which gives the subject and
        // sender, and to the To_Address rows, which give the recipients.
        Long inputId = (Long)dObj.getFirstValue("NCMEmailRecipients",
                            "INPUT_ID");

        logger.log(Level.FINEST,"Email Task Input Id : {0}",inputId);

        Row emailRow = new Row("Email_Task_Input");
        emailRow.set("INPUT_ID",inputId);

        dObj = persistence.get("Email_Task_Input", emailRow);

        emailRow = dObj.getFirstRow("Email_Task_Input");
        String subject = (String)emailRow.get("SUBJECT");
        String fromAddress = (String)emailRow.get("FROM_ADDRESS");

        ArrayList toAddress =  new ArrayList();
        Criteria criteria = new Criteria(new Column("To_Address",
                            "INPUT_ID"),inputId, QueryConstants.EQUAL);
        dObj = persistence.get("To_Address", criteria);	
        Iterator iterator = dObj.getRows("To_Address");
        // toAddrCount counts recipients; at zero no mail is sent, but the PDF and the audit are
        // still produced.
        int toAddrCount = 0;
        Row toRow = null;
        while(iterator.hasNext()){
            toRow = (Row)iterator.next();
            toAddress.add(toRow.get("TO_ADDRESS"));
            toAddrCount++;
        }

        StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append("Hello<br><br>");
        msgBuffer.append("Compliance Check operation executed successfully. Compliance Report is attached.<br><br>");
        msgBuffer.append( NCMMessageUtil.getInstance().getProductName()+" Support");
        String message = msgBuffer.toString();

        // The file name uses month, day and time without a year, e.g. a run on 4 March at 9:05:07
        // gives ComplianceReport_Mar_4_9_05_07.pdf; the month abbreviation follows the default
        // locale.
        SimpleDateFormat df = new SimpleDateFormat("MMM_d_H_mm_ss");
        String fname = "ComplianceReport_" + df.format(new Date()) + ".pdf";
        File pdfFileHome = new File(NCMServerUtil.SERVER_HOME + FS + BACKUP_DIR);
        // mkdirs also creates any missing parent directories under the server home.
        if (!pdfFileHome.exists()){
            pdfFileHome.mkdirs();
        }
        String pdfFileName = pdfFileHome.getAbsolutePath()+FS+fname;
        String relativeFilePathName = BACKUP_DIR+"/"+fname;
        File f = new File(pdfFileName);
        String filePath = f.toString();
        FileOutputStream fos= null;
        try
        {
            HashMap parameterMap = new HashMap();
            parameterMap.put("CUSTOMIZE_DATA_VIEWNAME", "NCMCompCheckSchReportView");
            // DEVICE_GROUP_ID is passed to the view only when a device group id was given.
            if(dgId != null)
            parameterMap.put("DEVICE_GROUP_ID", dgId);

            // The request object carries the view name, the creator's login id, the resource ids
            // and the schedule id, and is passed to PDFUtil to render the report.
            HttpReqWrapper requestWrapper = new HttpReqWrapper("/", parameterMap, new HashMap());
            requestWrapper.setAttribute("CREATED_LOGIN_ID", createdLoginID);
            requestWrapper.setAttribute("RESOURCEID_LIST", resIdList); 
            requestWrapper.setAttribute("RESOURCES_FOR_DG",resIdArr);
            requestWrapper.setAttribute("SCHEDULE_ID",scheduleID);

            fos = new FileOutputStream(f);
            PDFUtil.generatePDF("NCMCompCheckSchReportView", requestWrapper, fos);
        } finally {
            if(fos != null) {
                fos.close();
            }
        }	
        logger.log(Level.FINEST,"PDF generated successfully at location : "+filePath);
        // Email errors are logged at INFO and do not stop the audit below, since the report
        // already exists on disk.
        try {
            if(toAddrCount != 0 )
            {
                if(!notifyOnError)
                    EmailReportUtil.getInstance().sendEmail(fromAddress, toAddress, new ArrayList(), subject, message, filePath);
                else if(notifyOnError && violationsPresent){
                    EmailReportUtil.getInstance().sendEmail(fromAddress, toAddress, new ArrayList(), subject, message, filePath);
                }
            }
        } catch (Exception e){
            logger.log(Level.INFO,"Exception while sending email after successful generation of report", e);
        }
        // The audit stores the path relative to the server home, not the absolute file path used
        // for the attachment.
        SchedulingUtils.getInstance().addScheduleAudit(store, relativeFilePathName);
    }
    
}
