/*
 * Runs a scheduled configuration sync over a set of managed devices, waits for each device's
 * asynchronous sync to finish or time out, then writes an HTML report to disk and may email it.
 * executeTask reads the schedule details from the task's object store and collects the managed
 * resource ids. It then suspends the current transaction while the inner SyncConfigFiles class
 * does the work, and finally calls sendCompReportEmail. SyncConfigFiles sorts devices into the
 * instance result lists and the failure map, which the report then counts and lists. Per-device
 * status and start-time maps are polled every two seconds against
 * DeviceMgmtUtils.configSyncResultMap, and CleanUp empties all of this shared state after every
 * run.
 */
package com.adventnet.ncm.devicemgmt.schedule.task;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.EmailReportUtil;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Only one instance is handed out, through getInstance, so the result lists, the failure map and
 * the schedule fields below hold the state of one run at a time until CleanUp empties them.
 */
public class SyncConfigFilesTask {

    private Logger logger = Logger.getLogger(SyncConfigFilesTask.class.getName());

    /**
     * Created lazily on the first call to getInstance and reused by every call after it.
     */
    private static SyncConfigFilesTask synchConfigFilesTask = null;
    private static final String FS = System.getProperty("file.separator");
    /**
     * Folder relative to NCMServerUtil.SERVER_HOME where report files are written; the same
     * relative path plus the file name is stored in the schedule audit.
     */
    private static final String BACKUP_DIR = "schedule_results/syncconfig";
    /**
     * Set from the schedule id at the start of executeTask; shown as the schedule name in the
     * report header.
     */
    private String scheduleName = "";
    /**
     * Shown as "Created By" in the report and passed to configSyncActionSchedule for each device
     * whose sync is started.
     */
    private String operationStartedBy = "";

    /**
     * Ids of devices whose supported operations lack CopyRunningToStartup; these are counted and
     * listed in the report as not supported.
     */
    private List notSupportedDevicesList = new ArrayList();
    private List failedDevicesList = new ArrayList();
    /**
     * Ids of supported devices with no conflict flag and at least one stored config file, reported
     * as already in sync.
     */
    private List skippedDevicesList = new ArrayList();
    /**
     * Ids of devices on which a sync was started; a device is removed again if its result is
     * FAILURE or it times out, so what remains is reported as successful.
     */
    private List conflictDevicesList = new ArrayList();
    /**
     * Resource id to failure message, either AUDITMSG_NOTREADY or AUDITMSG_FAIL; a later put for
     * the same id replaces the earlier message, so each device appears once in the failure table.
     */
    private HashMap failedDevicesMap = new HashMap();

    /**
     * Status values kept in resSyncOpStatus: STARTED when a sync is requested, INPROGRESS while
     * awaiting a result, COMPLETED once a result or a timeout is seen.
     */
    public static final int OPERATION_STARTED = 50;
    public static final int OPERATION_INPROGRESS = 20;
    public static final int OPERATION_COMPLETED = 40;
    /**
     * Milliseconds, so 200000 is 200 seconds, measured from the start time recorded when the
     * device's sync was requested.
     */
    long scheduleSyncTimeout = 200000L;

    /**
     * Message stored for devices whose sync threw, returned FAILURE or timed out; it appears
     * beside the device name in the report.
     */
    private static final String AUDITMSG_FAIL = "Sync Configuration Operation failed during the scheduled operation";
    /**
     * Stored for devices that performStatusCheck does not return as ready.
     */
    private static final String AUDITMSG_NOTREADY = "Device is not ready for an operation. Provide proper credentials to the device";

    /**
     * Maps each run's scheduleKey to its status map; the poll loop only checks whether this run's
     * key is present. CleanUp clears the whole map, so every key is removed, not only this run's.
     */
    private static HashMap allScheduleOperationStatusMap = new HashMap();
    private static HashMap allScheduleOperationStartTimeMap = new HashMap();

    /**
     * Schedule id joined to the current epoch milliseconds, so schedule 7 gives "7_" followed by
     * the millisecond count, which separates runs of the same schedule.
     */
    String scheduleKey = null;

    /**
     * Resource id to Integer status. Being static and public, it is one map shared by every run
     * and readable by other classes.
     */
    public static HashMap resSyncOpStatus = new HashMap();
    /**
     * Resource id to the epoch milliseconds at which its sync was requested; read by the timeout
     * check.
     */
    HashMap resSyncOpStartTime = new HashMap();

    private SyncConfigFilesTask() { }

    public static SyncConfigFilesTask getInstance()
    {
        if (synchConfigFilesTask == null) {
            synchConfigFilesTask = new SyncConfigFilesTask();
        }

        return  synchConfigFilesTask;
    }

    /**
     * dObj must hold "Resources" rows with RESOURCEID and RESOURCENAME; dgId may be null. Any
     * exception before the report step is logged, a schedule audit with path "Not Available" is
     * added, and the method returns without throwing. CleanUp runs in every case.
     */
    public void executeTask(TaskContext taskContext, DataObject dObj, Long dgId) throws TaskExecutionException {

        logger.log(Level.FINEST, "executeTask in SyncConfigFilesTask called "+taskContext);

        Row taskInputRow = null;
        FileOutputStream out = null;
        ObjectStore store = taskContext.getObjectStore();

        try {
            // The object store must hold a "TaskInput" DataObject whose first Task_Input row
            // carries SCHEDULE_ID and INSTANCE_ID; SCHEDULE_ID is cast to Long below.
            DataObject taskInputDO = (DataObject)store.getObject("TaskInput");
            taskInputRow = taskInputDO.getFirstRow("Task_Input");
            Object scheduleId = taskInputRow.get("SCHEDULE_ID");
            String checkRunBy = NCMServerUtil.getScheduleCreatedLoginName(scheduleId);
            Long loginId = NCMServerUtil.getScheduleCreatedLoginID((Long)scheduleId);
            scheduleName = NCMServerUtil.getScheduleName(scheduleId);
            operationStartedBy = NCMServerUtil.getScheduleCreatedLoginName(scheduleId);
            
            // A fresh key per run, registered next against this run's maps so the poll loop can
            // tell the run is still active.
            scheduleKey = scheduleId + "_" + System.currentTimeMillis();

            allScheduleOperationStartTimeMap.put(scheduleKey, resSyncOpStartTime);
            allScheduleOperationStatusMap.put(scheduleKey, resSyncOpStatus);

            String resNameList = null;

            ArrayList resIdList = new ArrayList();

            // Only devices that NCMClientUtil reports as managed are kept; unmanaged rows are
            // dropped from both the id list and the logged names.
            Iterator itrTemp = dObj.getRows("Resources");
            int resourceCount = 0;
            Row resRow = null;
            while(itrTemp.hasNext()){
                resRow = (Row)itrTemp.next();
                Long resId= (Long) resRow.get("RESOURCEID");
                if(NCMClientUtil.getInstance().isManaged(resId)){
                    resIdList.add(resRow.get("RESOURCEID"));
                    // Builds a comma-separated name list for the log, such as "r1, r2"; it stays
                    // null when no device is managed.
                    if(resNameList != null){
                        resNameList = resNameList +", "+ (String)resRow.get("RESOURCENAME");}
                    else{
                        resNameList = (String)resRow.get("RESOURCENAME");}
                    resourceCount = resourceCount + 1;                    
                }
            }

            logger.finest("Going to Sync the configuration files of the following devices:\n "+resNameList);

            // resourceCount equals resIdList.size(), so every kept id is copied into the array;
            // each is rebuilt as a Long from its string form.
            Long[] resIdArr = new Long[resourceCount];

            for(int i = 0; i < resourceCount; i++) {
                resIdArr[i] = new Long(resIdList.get(i).toString());
            }

            TransactionManager txnManager = DataAccess.getTransactionManager();
            // The calling thread's transaction is taken off for the sync run and put back in the
            // finally block, so it is resumed even when runSyncConfigFiles throws.
            Transaction suspendedTxn = txnManager.getTransaction();
            txnManager.suspend();
            try {

                // The inner class shares this instance's fields, so the lists and map it fills are
                // the ones the report reads next.
                SyncConfigFiles syncFiles = new SyncConfigFiles();
                syncFiles.runSyncConfigFiles(resIdArr, checkRunBy);
            } finally {
                txnManager.resume(suspendedTxn);
            }
       
            // Failures here are logged only; they do not reach the outer catch, so its "Not
            // Available" audit is not added for them.
            try{
                sendCompReportEmail(taskInputRow.get("INSTANCE_ID"), store, loginId, dgId, resIdList, resIdArr);
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception while sending email after execution of  Sync Config Task",e);
            }
        } catch (Exception en) {
            logger.log(Level.SEVERE, "Exception in SyncConfigFilesTask",en);
            try{
                String relativeFilePathName = "Not Available";
                SchedulingUtils.getInstance().addScheduleAudit(store, relativeFilePathName);
            }
            catch(Exception ex){
                logger.log(Level.SEVERE, "Exception in SyncConfigFilesTask while adding Schedule AuditTask", ex);
            }
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "IOException while closing output stream in SyncConfigFilesTask",e);
                }
            }
            // Runs after success and after failure, emptying the result lists, the status maps and
            // the shared result map so the next run starts from empty state.
            CleanUp();
        }
    }


    /**
     * Appends the CSS class rules used by the report markup; the caller places them inside the
     * style element of the HTML head.
     */
    private void appendStyles(StringBuffer buffer)
    {
         buffer.append(".brand_Line {font: 18px arial, verdana, helvetica, sans-serif bold; color: #0178BA;background: #ffffff; border-bottom: 1px solid #cccccc; padding:0px;}");
         buffer.append(".me_Txt {font: 11px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #4F5050;    background: #ffffff;}");
         buffer.append(".dx_Txt { font: 18px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000;    background: #ffffff;}");
         buffer.append(".plainTable {font: 13px arial, verdana, helvetica, sans-serif normal; color: #000000;}");
         buffer.append(".rptHdr { font: 15px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #ffffff;    background: #3E8CC2;height: 25px; padding-left: 3px; }");
         buffer.append(".plainTxt {    font: 14px arial, verdana, helvetica, sans-serif; color: #000000;}");
         buffer.append(".plainTxtBold { font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; }");
         buffer.append(".greyTable { padding-top:3px; padding-bottom:5px; padding-left:2px; background: #f5f5f5; font:13px arial, verdana, helvetica, sans-serif;}");
         buffer.append(".smallTxt {font-size: 11px;font-family: arial, verdana helvetica;color: #333333;}");
         buffer.append(".grayTxt {font-size: 11px; font-family: arial, verdana, helvetica;color: #333333;}");
         buffer.append(".rptTable {    font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; }");
         buffer.append(".rptMainHdr{ font: 13px arial, verdana, helvetica, sans-serif; font-size: 13px; font-weight: bold; color: #000000; background: #DBEAF5;height: 25px; padding-left: 3px; }");
         buffer.append(".rptDataTable { font: 12px arial, verdana, helvetica, sans-serif; font-size: 12px;    font-weight: normal; color: #333333; padding: 2px;padding-top: 5px; }");
         buffer.append(".rptTxtBold { font: 12px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #333333;}");
         buffer.append(".rptTableHdrGrey { font: 12px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #555555; background-color: #E1E1E1;height: 20px; padding-left: 2px; }");
         buffer.append(".rptTableGrey {font: 12px arial, verdana, helvetica, sans-serif; color: #333333; border: 1px solid #e1e1e1;padding-top:1px; padding-bottom:5px; padding-left:1px;}");
         buffer.append(".rptLegendTxt { font: 11px arial, verdana, helvetica, sans-serif; color: #333333;}");
         buffer.append(".diffAddedTxt, .diffModifiedTxt, .diffDeletedTxt, .normalTxt  { font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;}");
         buffer.append(".diffAddedTxt {background:#C5EEAF none repeat scroll 0%;border-bottom:1px solid #C5EEAF;border-top:1px solid #C5EEAF;vertical-align:top;}");
         buffer.append(".diffModifiedTxt {background:#BAC1FF none repeat scroll 0%;border-bottom:1px solid #BAC1FF;border-top:1px solid #BAC1FF;vertical-align:top;}");
         buffer.append(".diffDeletedTxt{background:#FAC1C1 none repeat scroll 0%;border-bottom:1px solid #FAC1C1;border-top:1px solid #FAC1C1;vertical-align:top;}");
    }


    /**
     * Looks up recipients through NCMEmailRecipients by instance id, then Email_Task_Input by
     * INPUT_ID for subject and sender, then every To_Address row for that INPUT_ID. Builds the
     * HTML report from the result lists, writes it under BACKUP_DIR, sends it if the rules allow,
     * and always adds the schedule audit with the report path.
     */
    private void sendCompReportEmail (Object taskInputInstance, ObjectStore store, Long createdLoginID, Long dgId, ArrayList resIdList, Long[] resIdArr) throws Exception{

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        Row emailRecipientsRow = new Row("NCMEmailRecipients");
        emailRecipientsRow.set("INSTANCE_ID", taskInputInstance);
        DataObject dObj = persistence.get("NCMEmailRecipients", emailRecipientsRow);
        // The Boolean read is unboxed, so a null NOTIFY_ON_ERROR value throws NullPointerException
        // before any report is written.
        boolean notifyOnError = (Boolean)dObj.getFirstValue("NCMEmailRecipients", "NOTIFY_ON_ERROR");
        logger.finest("Notify on Error : "+notifyOnError);
        Long inputId = (Long)dObj.getFirstValue("NCMEmailRecipients", "INPUT_ID");
        logger.log(Level.FINEST, "Email Task Input Id : {0}", inputId);

        Row emailRow = new Row("Email_Task_Input");
        emailRow.set("INPUT_ID", inputId);
        dObj = persistence.get("Email_Task_Input", emailRow);

        // Only the first matching Email_Task_Input row is used for subject and sender.
        emailRow = dObj.getFirstRow("Email_Task_Input");

        String subject = (String)emailRow.get("SUBJECT");
        String fromAddress = (String)emailRow.get("FROM_ADDRESS");

        ArrayList toAddress = new ArrayList();

        Criteria criteria = new Criteria(new Column("To_Address", "INPUT_ID"), inputId, QueryConstants.EQUAL);
        dObj = persistence.get("To_Address", criteria);
        Iterator iterator = dObj.getRows("To_Address");

        int toAddrCount = 0;

        Row toRow = null;
        // Every To_Address row for the input id becomes a recipient; toAddrCount stays 0 when
        // there are none, and then no email is sent.
        while(iterator.hasNext()){
            toRow = (Row)iterator.next();
            toAddress.add(toRow.get("TO_ADDRESS"));
            toAddrCount = toAddrCount + 1;
        }
        StringBuffer msgBuffer = new StringBuffer();

        // The body text is fixed and reads as success whatever the counts are; the details are in
        // the attached report.
        String message = "Hello,<br><br>\nSync Configuration operation executed successfully. Sync Configuration Report is attached.<br><br>\nRegards\n"+ NCMMessageUtil.getInstance().getProductName()+" Support";
        msgBuffer.append("<html><head><style>");
        appendStyles(msgBuffer);
        msgBuffer.append("</style></head>");

        String brandName = NCMMessageUtil.getInstance().getBrandName();
        String productName = NCMMessageUtil.getInstance().getProductName();
        // Used to turn resource ids into display names for each device row of the report.
        NCMClientUtil resName = new NCMClientUtil();

        msgBuffer.append("<body leftmargin='0' topmargin='0' marginheight='0' marginwidth='0'><br>");
        msgBuffer.append("<table width='95%' border='0' align='center' cellpadding='0' cellspacing='0' class='plainTable'>");
        msgBuffer.append("<tr><td class='brand_Line' valign='top'> <span class='me_Txt'>").append(brandName);
        msgBuffer.append("</span><br><span class='dx_Txt'>").append(productName).append("</span></td></tr></table><br>");
        
        Date generateDate = new Date();
        long dateValue = generateDate.getTime();
        String generatedOn = NCMClientUtil.getInstance().getFormatedDateString(dateValue);
	
        msgBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='1' width='95%'><tbody><tr><td class='rptHdr'>Sync Configuration Schedule Notification</td></tr>");
        msgBuffer.append("<tr><td style='padding:2px;'><table width='100%' border='0' cellpadding='0' cellspacing='0' class='greyTable'><tr><td width='30%' nowrap>");
        msgBuffer.append("<span class='plainTxtBold'>Schedule Name : </span>").append(scheduleName).append(" </td><td width='30%' nowrap>");
        msgBuffer.append("<span class='plainTxtBold'>Task Type : </span>Sync Configuration</td>");
        msgBuffer.append("<td width='20%' nowrap><span class='plainTxtBold'>Created By : </span>").append(operationStartedBy).append(" </td>");
        msgBuffer.append("<td width='20%' nowrap><span class='plainTxtBold'>Generated On : </span>").append(generatedOn).append(" </td>");        
        msgBuffer.append("</tr></table><br>");
        msgBuffer.append("<table align='center' border='0' cellpadding='2' cellspacing='0' width='98%' class='rptTable'><tbody>");
        // Example: 5 managed devices, 1 not ready, 1 not supported, 1 already in sync, 2 started
        // with 1 timing out gives success 1, in sync 1, failed 2 and not supported 1.
        msgBuffer.append("<tr><td width='40%'>Devices scheduled for Sync Configuration</td><td>: <span class='plainTxtBold'>").append(resIdList.size()).append("</span></td></tr>");
        msgBuffer.append("<tr><td>Devices where Sync Configuration was performed successfully</td><td>: <span class='plainTxtBold'>").append(conflictDevicesList.size()).append("</span></td></tr>");
        msgBuffer.append("<tr><td>Devices where configuration files were already in sync</td><td>: <span class='plainTxtBold'>").append(skippedDevicesList.size()).append("</span></td></tr>");
        msgBuffer.append("<tr><td>Devices where Sync Configuration has failed</td><td>: <span class='plainTxtBold'>").append(failedDevicesMap.size()).append("</span></td></tr>");
        msgBuffer.append("<tr><td>Devices where Sync Configuration was not supported</td><td>: <span class='plainTxtBold'>").append(notSupportedDevicesList.size()).append("</span></td></tr>");
        msgBuffer.append("</tr></table><br>");

        StringBuffer opfailedDevicesBuffer = new StringBuffer();
        Long failedResId = null;
        // One row per failed device: its name and the message stored for it in failedDevicesMap.
        for(Iterator itr=failedDevicesMap.keySet().iterator();itr.hasNext();){
            failedResId = (Long)itr.next();
            opfailedDevicesBuffer.append("<tr><td width='20%' nowrap>").append(resName.getResourceName(failedResId)).append("</td>");
            opfailedDevicesBuffer.append("<td>").append(failedDevicesMap.get(failedResId)).append("</td></tr>");
        }
        StringBuffer opfailedBuffer = new StringBuffer();
        // A section's table is only emitted when its collection is non-empty; otherwise its buffer
        // stays empty and appends nothing.
        if(failedDevicesMap.size() > 0){
            opfailedBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='0' width='100%' class='rptTableGrey'><tbody>");
            opfailedBuffer.append("<tr><td class='rptMainHdr' width='35%'>Sync Configuration operation failed for the following device(s)</td></tr>");
            opfailedBuffer.append("<tr><td style='padding-left:7px; padding-top:3px;' valign='top'>");
            opfailedBuffer.append("<table border='0' cellpadding='2' cellspacing='0' width='100%' class='rptTable'><tbody>");
            opfailedBuffer.append(opfailedDevicesBuffer);
            opfailedBuffer.append("</tbody></table></td></tr></tbody></table><br><br>");
        }

        StringBuffer opNotSuppDevicesBuffer = new StringBuffer();
        for(Iterator itr=notSupportedDevicesList.iterator();itr.hasNext();){
            Long notSupportedResId = (Long)itr.next();
            opNotSuppDevicesBuffer.append("<tr><td width='20%' nowrap>").append(resName.getResourceName(notSupportedResId)).append("</td></tr>");
        }

        StringBuffer opNotSuppBuffer = new StringBuffer();
        if(notSupportedDevicesList.size() > 0){
            opNotSuppBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='1' width='100%' class='rptTableGrey'><tbody>");
            opNotSuppBuffer.append("<tr><td class='rptMainHdr'>Sync Configuration operation is not supported for the following device(s)</td></tr>");
            opNotSuppBuffer.append("<tr><td style='padding-left:7px; padding-top:3px;' valign='top'>");
            opNotSuppBuffer.append("<table border='0' cellpadding='2' cellspacing='0' width='100%' class='rptTable'><tbody>");
            opNotSuppBuffer.append(opNotSuppDevicesBuffer);
            opNotSuppBuffer.append("</tbody></table></td></tr></tbody></table><br>");
        }


        StringBuffer opSkipDevicesBuffer = new StringBuffer();
        for(Iterator itr=skippedDevicesList.iterator();itr.hasNext();){
            Long opskipResId = (Long)itr.next();
            opSkipDevicesBuffer.append("<tr><td width='20%' nowrap>").append(resName.getResourceName(opskipResId)).append("</td></tr>");
        }


        StringBuffer opSkipBuffer = new StringBuffer();
        if(skippedDevicesList.size() > 0){
            opSkipBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='0' width='100%' class='rptTableGrey'><tbody>");
            opSkipBuffer.append("<tr><td class='rptMainHdr' width='35%'> Configuration files were already in sync for the following device(s)</td></tr>");
            opSkipBuffer.append("<tr><td style='padding-left:7px; padding-top:3px;' valign='top'>");
            opSkipBuffer.append("<table border='0' cellpadding='2' cellspacing='0' width='100%' class='rptTable'><tbody>");
            opSkipBuffer.append(opSkipDevicesBuffer);
            opSkipBuffer.append("</tbody></table></td></tr></tbody></table><br><br>");
        }

        StringBuffer opSuccessDevicesBuffer = new StringBuffer();
        for(Iterator itr=conflictDevicesList.iterator();itr.hasNext();){
            Long opsuccessResId = (Long)itr.next();
            opSuccessDevicesBuffer.append("<tr><td width='20%' nowrap>").append(resName.getResourceName(opsuccessResId)).append("</td></tr>");
        }

        StringBuffer opSuccessBuffer = new StringBuffer();
        if(conflictDevicesList.size() > 0){
            opSuccessBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='0' width='100%' class='rptTableGrey'><tbody>");
            opSuccessBuffer.append("<tr><td class='rptMainHdr' width='35%'>Sync Configuration operation has been successfully completed for the following device(s)</td></tr>");
            opSuccessBuffer.append("<tr><td style='padding-left:7px; padding-top:3px;' valign='top'>");
            opSuccessBuffer.append("<table border='0' cellpadding='2' cellspacing='0' width='100%' class='rptTable'><tbody>");
            opSuccessBuffer.append(opSuccessDevicesBuffer);
            opSuccessBuffer.append("</tbody></table></td></tr></tbody></table><br><br>");
        }
        StringBuffer disclaimerBuffer = new StringBuffer();
        disclaimerBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='0' width='100%'>");
        disclaimerBuffer.append("<tbody>");
        disclaimerBuffer.append("<tr>");
        disclaimerBuffer.append("<td valign='top'>");
        disclaimerBuffer.append("<strong><span class='grayTxt'>Disclaimer</span></strong>");
        disclaimerBuffer.append("<br>");
        disclaimerBuffer.append("<span class='smallTxt'>");
        disclaimerBuffer.append(NCMMessageUtil.getInstance().getDisclaimerMessage());
        disclaimerBuffer.append("</span></td></tr></tbody></table><br>");
        disclaimerBuffer.append("</body></html>");

        // The name uses the month abbreviation, day, 24-hour hour, minutes and seconds with no
        // year. A second report named in the same second replaces the first, since
        // FileOutputStream truncates an existing file.
        SimpleDateFormat df = new SimpleDateFormat("MMM_d_H_mm_ss");
        String fname = "SyncConfigReport_" + df.format(new Date()) + ".html";

        File file = new File(NCMServerUtil.SERVER_HOME+FS+BACKUP_DIR);
        // Creates the report folder and any missing parents on first use.
        if(!file.exists()){
            file.mkdirs();
        }
        String fileName = file.getAbsolutePath() + FS + fname;

        FileOutputStream out = new FileOutputStream(fileName);

        // Sections go in this order: failed, not supported, already in sync, successful, then the
        // disclaimer, which also closes body and html.
        msgBuffer.append(opfailedBuffer).append(opNotSuppBuffer).append(opSkipBuffer).append(opSuccessBuffer).append(disclaimerBuffer);

        try {
            // getBytes with no argument encodes with the platform default charset.
            out.write(msgBuffer.toString().getBytes());
        } finally {
            out.close();
        }

        FileOutputStream fos = null;
        try{

            HashMap parameterMap = new HashMap();
            parameterMap.put("CUSTOMIZE_DATA_VIEWNAME", "NCMCompCheckSchReportView");
            if(dgId != null){
                parameterMap.put("DEVICE_GROUP_ID", dgId);}
            HttpReqWrapper requestWrapper = new HttpReqWrapper("/", parameterMap, new HashMap());
            requestWrapper.setAttribute("CREATED_LOGIN_ID", createdLoginID);
            requestWrapper.setAttribute("RESOURCEID_LIST", resIdList);
            requestWrapper.setAttribute("RESOURCES_FOR_DG", resIdArr);

            /*  sending email  */

            if(toAddrCount != 0){
                // With notify-on-error off, the report is sent after every run. With it on, it is
                // sent only when some device failed or was not supported, so a run where 2 devices
                // were merely in sync sends nothing.
                if(notifyOnError == false){
                    logger.log(Level.FINEST, "Going to call EMail util : ");
                    EmailReportUtil.getInstance().sendEmail(fromAddress, toAddress, new ArrayList(), subject, message, fileName);
                }
                else if(notifyOnError == true){
                    if(failedDevicesMap.size() > 0 || notSupportedDevicesList.size() > 0){
                        logger.log(Level.FINEST, "Going to call EMail util : ");
                        EmailReportUtil.getInstance().sendEmail(fromAddress, toAddress, new ArrayList(), subject, message, fileName);
                    }
                }
            }
            
            // The audit entry is added in finally, so an exception while sending still leaves it.
            // The exception is logged and passed on to the caller.

        }
        catch(Exception e){
            // Logged at INFO and rethrown to executeTask, whose own catch logs it again.
            logger.log(Level.INFO,"Exception while sending email after successful generation of report",e);
            throw e;
        }
        finally{
            // Runs whether or not sending succeeded, so the audit always points at the written
            // report's relative path.
            SchedulingUtils.getInstance().addScheduleAudit(store, BACKUP_DIR+"/"+fname);
            if(fos != null){
                fos.close();
            }
            // The stream was already closed after writing; closing a FileOutputStream a second
            // time has no effect.
            out.close(); 
        }

    }


    /**
     * Non-static inner class, so it reads and fills the enclosing task's result lists, status maps
     * and scheduleKey.
     */
    class SyncConfigFiles {

        /**
         * Filters the ids through a status check, then for each ready device either starts a sync,
         * skips it or marks it not supported. It then polls until every started sync completes or
         * times out, recording failures in failedDevicesMap.
         */
        public void runSyncConfigFiles(Long resIdArr[], String loginName) throws Exception {


            // Create a input resource list 
            // for performing status check
            List resourceIds = getAsList(resIdArr); 

            // The shared result map is emptied first so results left from an earlier run are not
            // read as this run's outcomes.
            DeviceMgmtUtils.configSyncResultMap.clear(); 

            DeviceMgmtUtils deviceMgmtUtils = null;
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

            // One query, run once before the loop, loads the RESOURCEID of every row flagged
            // ISCONFLICT = 1; each device is then looked up in this result instead of querying per
            // device.
            SelectQuery sq = new SelectQueryImpl(new Table("NCMResourcesConfConflict"));
            sq.addSelectColumn(new Column("NCMResourcesConfConflict", "RESOURCEID"));
            Criteria cri1 = new Criteria(new Column("NCMResourcesConfConflict", "ISCONFLICT"), 1, QueryConstants.EQUAL);
            sq.setCriteria(cri1);
            DataObject confConflict_dobj = persistence.get(sq);
            // Reused for every device as the search pattern passed to findRow.
            Row temp_row = new Row("NCMResourcesConfConflict");
            Map tempMap=new HashMap();

            NCMClientUtil resName = new NCMClientUtil();

            try {
                // If getInstance throws, deviceMgmtUtils stays null; the status check then fails
                // into its catch, and each device's later call throws into the per-device catch,
                // marking it failed.
                deviceMgmtUtils = DeviceMgmtUtils.getInstance();
            } catch (java.lang.Exception ex) {
                Logger.getLogger(com.adventnet.ncm.devicemgmt.schedule.task.SyncConfigFilesTask.SyncConfigFiles.class.getName()).log(Level.SEVERE, null, ex);
            }

            try {

                          // ### Perform status check operation and filter out
                          // ### the states on which operation can be performed .
              List resIds = resourceIds;
                          // Only the ids returned are processed further; for example, input
                          // [1,2,3] returning [1,3] marks 2 as not ready. If the call throws,
                          // resourceIds keeps the full list and no device is marked not ready.
                          resourceIds = deviceMgmtUtils.performStatusCheck(resourceIds);
                          for(Iterator it1 = resIds.iterator(); it1.hasNext();){
                              // Each id is rebuilt as a Long before contains, so the comparison
                              // works on Long values whatever type the list held.
                              Long elem2 = Long.parseLong(it1.next().toString());
                              if(!resourceIds.contains(elem2)){
                                  failedDevicesMap.put(elem2, AUDITMSG_NOTREADY);
                              }
                          }
                }
                catch (Exception ex) {
                          Logger.getLogger(com.adventnet.ncm.devicemgmt.schedule.task.SyncConfigFilesTask.SyncConfigFiles.class.getName()).log(Level.SEVERE, null, ex);
                          logger.log(Level.FINEST,"\n Sync Configuration failure. Some other operation was in progress try again later"+ex);

                }

            // Each ready device ends in one of four places: not supported, skipped, started, or
            // failed through the catch below.
            for (int i = 0; i < resourceIds.size(); i++) {

                Long resourceId = Long.parseLong(resourceIds.get(i).toString());

                try {
                    List supportedOperations = deviceMgmtUtils.getSupportedOperations(resourceId);

                    if(supportedOperations.contains("CopyRunningToStartup")){

                        logger.log(Level.FINEST,"\n Sync Configuration operation is supported for the resource:\t"+resName.getResourceName(resourceId).toString());

                                // check whether the ConfFile is conflicting or not, if yes then backup
                        tempMap.put("RESOURCEID", resourceId);
                        tempMap.put("ISCONFLICT", new Long(1));
                        // findRow matches the values set here against rows of confConflict_dobj,
                        // which holds only conflicting rows, so a hit means this device has a
                        // config conflict.
                        temp_row.setAll(tempMap);

                        logger.log(Level.FINEST,"\n Sync Configuration operation: Going to find if there is config file conflict for the resource:\t"+resName.getResourceName(resourceId).toString());

                        Row resRow = confConflict_dobj.findRow(temp_row);
                        if (resRow != null) {

                                // mark the device as OPERATION_STARTED

                                resSyncOpStatus.put(resourceId, OPERATION_STARTED);
                                // The start time is taken before the sync is requested and is the
                                // base for the 200-second timeout in the poll loop.
                                resSyncOpStartTime.put(resourceId, new Date().getTime());
                                // The outcome arrives later in DeviceMgmtUtils.configSyncResultMap
                                // under this resource id, where the poll loop looks for it.
                                deviceMgmtUtils.configSyncActionSchedule(resourceId, loginName, operationStartedBy);

                                conflictDevicesList.add(resourceId);

                                logger.log(Level.FINEST,"\n Sync Configuration operation has been performed for the resource:\t"+resName.getResourceName(resourceId).toString());

                        } else {

                            // No conflict row was found, so the device's stored config files are
                            // queried by RESOURCEID to tell a never-backed-up device from one
                            // already in sync.
                            sq = new SelectQueryImpl(new Table("NCMResourceConfigFile"));
                            sq.addSelectColumn(new Column("NCMResourceConfigFile", "FILE_ID"));
                            cri1=new Criteria(new Column("NCMResourceConfigFile", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
                            sq.setCriteria(cri1);
                            DataObject fileId_dobj = persistence.get(sq);

                            // A device with no stored config file is synced the same way as a
                            // conflicting one.
                            if(fileId_dobj.isEmpty()) {

                                logger.log(Level.FINEST,"\n Sync Configuration operation : device not backed up before : "+resName.getResourceName(resourceId).toString());

                                resSyncOpStatus.put(resourceId, OPERATION_STARTED);
                                resSyncOpStartTime.put(resourceId, new Date().getTime());
                                deviceMgmtUtils.configSyncActionSchedule(resourceId, loginName, operationStartedBy);
                                conflictDevicesList.add(resourceId);

                            } else {
                                skippedDevicesList.add(resourceId);
                                logger.log(Level.FINEST,"\n Sync Configuration operation has been skipped for the resource "+resName.getResourceName(resourceId).toString());
                            }
                        }
                        resRow = null;
                        // Emptied so the next device's pattern carries only its own values.
                        tempMap.clear();
                    }else{
                        notSupportedDevicesList.add(resourceId);
                        logger.log(Level.FINEST,"Sync Configuration is not supported for the Resource "+resName.getResourceName(resourceId).toString());
                    }
                }
                catch(Exception e){
                    // Any exception for this device records it as failed and moves on, so one
                    // device's error does not stop the others.
                    failedDevicesMap.put(resourceId, AUDITMSG_FAIL);
                    logger.log(Level.FINEST, "Exception while copying running to startup config for the Resource "+resName.getResourceName(resourceId).toString(), e);
                }
            }

            // Each pass scans the status map, stops at the first entry still pending and sleeps
            // two seconds; the loop ends on the first pass that finds nothing pending.
            while(true)
            {
                boolean taskPending = false;
                Long resId = null;
                int status;
                
                // The puts inside this loop only replace values of existing keys, which is not a
                // structural change, so the iteration continues without
                // ConcurrentModificationException.
                for(Iterator itr = resSyncOpStatus.keySet().iterator();itr.hasNext();){

                    resId = (Long) itr.next();
                    status = ((Integer)resSyncOpStatus.get(resId)).intValue();

                    if(status == OPERATION_STARTED ){

                        logger.finest("Sync operation is not yet commenced on the device : " +  resId);
                        // While this run's key is registered a STARTED entry counts as pending.
                        // Without it the entry becomes INPROGRESS, but the local status still
                        // holds STARTED, so the INPROGRESS check applies on a later pass.
                        if(allScheduleOperationStatusMap.get(scheduleKey) != null){
                            taskPending = true;
                            break;
                        }
                        else
                        {
                            logger.finest("Global Schedule Map info not available for the scheduleKey : " + scheduleKey);
                            logger.finest("Hence making the operation status as INPROGRESS for the device : " + resId);
                            resSyncOpStatus.put(resId, OPERATION_INPROGRESS);
                        }
                    }

                    if(status == OPERATION_INPROGRESS){
                        
                        // A device completes only when a result exists and it is still in the
                        // started list; a FAILURE result moves it to failedDevicesMap, and any
                        // other result leaves it counted as successful.
                        if(DeviceMgmtUtils.configSyncResultMap.containsKey(resId) && conflictDevicesList.contains(resId)){
                            resSyncOpStatus.put(resId, OPERATION_COMPLETED);
                            if(DeviceMgmtUtils.configSyncResultMap.get(resId).toString().equals("FAILURE")){
                               failedDevicesMap.put(resId, AUDITMSG_FAIL);
                               conflictDevicesList.remove(resId);
                            }
                        }
                        else
                        {
                            logger.finest("Sync operation in progress for : " +  resId);
                            
                            // Example: started at time t and checked at t + 201000 gives 201000 >
                            // 200000, so it is marked completed and failed; at t + 150000 it stays
                            // pending.
                            long startTime = (Long) resSyncOpStartTime.get(resId);
                            long currentTime = new Date().getTime();
                            long diffTime = currentTime - startTime;

                            if(diffTime > scheduleSyncTimeout)
                            {
                                resSyncOpStatus.put(resId, OPERATION_COMPLETED);
                                logger.finest("Sync operation timed out for resource : "+resId);
                                if(conflictDevicesList.contains(resId)){
                                    // resId is a Long, so remove(Object) removes by value rather
                                    // than treating it as an index.
                                    conflictDevicesList.remove(resId);
                                }
                                failedDevicesMap.put(resId, AUDITMSG_FAIL);
                            }
                            else
                            {
                                taskPending = true;
                                break;
                            }
                        }
                    }
                }
                logger.finest("Task Pending : " + taskPending);
                if(taskPending){
                    // An interrupt during this sleep propagates out of runSyncConfigFiles and is
                    // caught by executeTask's outer catch.
                    Thread.sleep(2000);
                }
                else
                    break;
            }
        }

        /**
         * Copies each array element into a new Long in a new list; a null element throws
         * NullPointerException.
         */
        private List getAsList(Long values[]) {
            List list = new ArrayList();
            for (int i = 0; i < values.length; i++) {
                list.add(new Long(values[i].longValue()));
            }
            return list;
        }
    }

    /**
     * Empties every per-run collection, including static maps that other runs and classes can see,
     * so after this no status or result from the finished run remains.
     */
    public void CleanUp() {
          try {
            // Clear the global variables
            notSupportedDevicesList.clear();
            failedDevicesList.clear();
            skippedDevicesList.clear();
            conflictDevicesList.clear();
            allScheduleOperationStatusMap.clear();
            allScheduleOperationStartTimeMap.clear();
            resSyncOpStatus.clear();
            resSyncOpStartTime.clear();
            failedDevicesMap.clear();
            DeviceMgmtUtils.configSyncResultMap.clear();
            } catch (Exception e) {
             logger.log(Level.SEVERE, "Exception while cleaning the Global variables",e);
         }

    }


}
