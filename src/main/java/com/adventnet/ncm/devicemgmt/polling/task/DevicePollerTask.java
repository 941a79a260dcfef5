/*
 * Runs one execution of a scheduled configuration backup over a set of devices and produces an
 * HTML report that is saved under the server home and then mailed. executeTask sends the devices
 * through a status check and starts one backup workflow for each device that passes. It then polls
 * once a minute until every device has reported back through DevicePollerBackupWFResultListener or
 * has run past the timeout. The polling loop and the listener share the per-run maps and lock on
 * the task instance. The maps are also registered in static tables under a per-run schedule key,
 * so setOperationInprogressStatusInMemory can move a device to INPROGRESS. After the report is
 * written, the maps are removed and nulled.
 */
package com.adventnet.ncm.devicemgmt.polling.task;

import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.WorkFlowEvent;
import com.adventnet.workengine.WorkFlowResultListener;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes when the Device Poller schedule gets called, based on the scheduled
 * poller time.
 *
 */
public class DevicePollerTask {

	private Logger logger = Logger.getLogger(DevicePollerTask.class.getName());
	/**
	 * Relative to NCMServerUtil.SERVER_HOME. The relative form goes into the schedule audit and
	 * the download link; the absolute form is used only for file access.
	 */
	private static final String BACKUP_DIR = "schedule_results/backup";
	/**
	 * Workflow started once per device that passes the status check. Each start registers a new
	 * DevicePollerBackupWFResultListener to collect its outcome.
	 */
	private static final String DEVICEPOLLER_BACKUP_WF_NAME =
		"DevicePollerBackup";

	//Constants signifying Backup status
	static final int BACKUP_SUCCESS = 0;
	/**
	 * Together with BACKUP_SUCCESS, this is compared against the Integer the workflow leaves under
	 * "STATUS". Any other value marks the device completed but puts it in no report list.
	 */
	static final int BACKUP_FAILURE = 1;

	//Operation is Inprogress
	static final int OPERATION_INPROGRESS = 20;

	//Operation completed
	static final int OPERATION_COMPLETED = 40;

	//Status of the operation
	static final int OPERATION_STARTED = 50;

	//Map to Operation status of all the devices that are part of individual Device Poller Schedules
	private static HashMap allScheduleOperationStatusMap = new HashMap();
	//Map to Operation start time of all the devices that are part of individual Device Poller Schedules
	private static HashMap allScheduleOperationStartTimeMap = new HashMap();
	//Map of FailedDevices and Cause of the failure of all the devices that are part of individual Device Poller Schedules
    private static HashMap allScheduleFailedDevicesMap = new HashMap();
    //Map of Disabled device info of all the devices that are part of individual Device Poller Schedules
    private static HashMap allScheduleDisabledDevicesMap = new HashMap();
    
    //scheduleKey
	String scheduleKey = null;

	//Map to Operation status of the devices
	HashMap resBackupOpStatus = new HashMap();

	//Map to Operation start time of the devices
	HashMap resBackupOpStartTime = new HashMap();

	//Map of failed device info
    HashMap backupFailedResources = new HashMap();
    
    //Map of Disabled device info
    HashMap backupDisabledResources = new HashMap();

	//List of devices whose backup operation was not completed within a specified pre-defined time period
    Vector backupNotCompletedResources = new Vector();
    
    //Vector to hold list of resource ids whose configuration was not changed
	Vector configNotChangedResources = new Vector();
	//Vector to hold list of resource ids whose configuration was changed
	Vector configChangedResources = new Vector();
	//Map to associate ResourceID with ResourceName
	HashMap resourceIdMap = new HashMap();

	//Map to hold Resource ids and its corresponding versions of config files backed up
	HashMap resConfigVersionMap = new HashMap();

	//Map to hold Resources/Devices and its corresponding personalities
	HashMap resPersonalityMap = new HashMap();


	/**
	 * Assigned at the start of executeTask and used for the status check and the in-progress
	 * marking.
	 */
	DeviceMgmtUtils deviceMgmtUtils = null;

	/**
	 * Polls all the devices, scheduled for backup and generates a consolidated
	 * HTML report, which gets mailed to the specified recipients.
	 */
	public void executeTask(TaskContext taskContext, DataObject dObj)
		throws TaskExecutionException {
		// The TaskInput DataObject holds the Task_Input row that supplies the schedule id and the
		// instance id.
		ObjectStore store = taskContext.getObjectStore();
		DataObject taskInputDO = (DataObject)store.getObject("TaskInput");
		Row taskInputRow = null;

		// Declared before the try so the finally block can close the stream. summaryBuffer is also
		// declared here because the email step after the finally block reuses it.
		FileOutputStream out = null;
		StringBuffer summaryBuffer = new StringBuffer();
		// Both flags stay false unless the report finds failed or changed devices. They are handed
		// to the email workflow at the end.
		boolean backupFailed = false;
		boolean configChanged = false;
		// Start of the run, used only for the total-time log line after the finally block.
		long tsTime = System.currentTimeMillis();
		int resourceCount = 0;
		String relativeFilePathName = null;
		String scheduleName = null;
		try {
			deviceMgmtUtils = DeviceMgmtUtils.getInstance();
			NCMWorkFlowUtil workFlowUtil = NCMWorkFlowUtil.getInstance();
			WorkEngine workEngine = workFlowUtil.getWorkEngine();
			taskInputRow = taskInputDO.getFirstRow("Task_Input");
			Object scheduleId = taskInputRow.get("SCHEDULE_ID");
			Object instanceId = taskInputRow.get("INSTANCE_ID");

			//Find out the creator of this Device Poller schedule
            String backedupBy = NCMServerUtil.getScheduleCreatedLoginName(scheduleId);
            scheduleName = NCMServerUtil.getScheduleName(scheduleId);
            // Joining the schedule id with the current milliseconds gives each run its own key,
            // for example "5_<millis>". Two overlapping runs of the same schedule therefore never
            // share maps.
            scheduleKey = scheduleId + "_" + System.currentTimeMillis();
            // The static tables hold this instance's own map objects rather than copies. An update
            // made through the key by setOperationInprogressStatusInMemory is therefore seen
            // directly in resBackupOpStatus and resBackupOpStartTime.
            allScheduleOperationStartTimeMap.put(scheduleKey, resBackupOpStartTime);
            allScheduleOperationStatusMap.put(scheduleKey, resBackupOpStatus);
            allScheduleFailedDevicesMap.put(scheduleKey, backupFailedResources);
            allScheduleDisabledDevicesMap.put(scheduleKey, backupDisabledResources);

            // Collects every RESOURCEID for the status check. toArray(new Long[...]) requires each
            // value to be a Long; any other type throws ArrayStoreException and ends the run
            // through the catch block.
            ArrayList totalRids = new ArrayList();
            Iterator it=dObj.get("Resources", "RESOURCEID");
            while(it.hasNext()){
            	totalRids.add(it.next());
            }


            //performing StatusCheck before initiating Backup
            Long[] returnedRidsInLongArray = deviceMgmtUtils.performStatusCheckForScheduleBackup(
            		(Long[]) totalRids.toArray(new Long[totalRids.size()]));
            	
            // List view of the ids that passed the check, so contains can test each row below.
            // Long equality is by value, so boxed ids from different sources still match.
            List returnedRidsInList = Arrays.asList(returnedRidsInLongArray);
            //setting the inprogress status for all devices
            deviceMgmtUtils.setInprogressStatusForOperation(returnedRidsInLongArray,backedupBy,"Backup");



			//Issue Backup workflow for every row (each row corresponds to a resource/device)
			Row resRow = null;
			// Second pass over the same rows. This time every device, passed or not, gets a status
			// entry and a name.
			Iterator itr = dObj.getRows("Resources");

			while (itr.hasNext()) {
				//Update resource count
				resRow = (Row) itr.next();
				// Counts every row, including devices that were filtered out. The "scheduled for
				// backup" total can therefore exceed the number of workflows started.
				resourceCount++;

				Long resId = (Long) resRow.get("RESOURCEID");
				String resourceName = (String) resRow.get("RESOURCENAME");
				// Every report section and log line looks up device names here. The map is filled
				// for all rows, so timed-out and filtered devices still get a name.
				resourceIdMap.put(resId, resourceName);
				
				// Only devices that passed the status check are backed up
                synchronized (this) {
                // The listener locks the same instance. A workflow that finishes at once therefore
                // waits here until its status and start time are both recorded.
                if (returnedRidsInList.contains(resId)) {
                    //create new instance of devicepollerworkflow
                    WorkFlowMessage wfMessage = workFlowUtil.initWorkFlow(DEVICEPOLLER_BACKUP_WF_NAME);
                    //set all the values in the object store
                    wfMessage.getObjectStore().addObject("RESOURCEID", resId);
                    wfMessage.getObjectStore().addObject("RESNAME", resourceName);
                    wfMessage.getObjectStore().addObject("BACKEDUP_BY", backedupBy);
                    // Carries this run's key into the workflow, the same key under which the maps
                    // were registered above. RESOURCEID and RESNAME are read back by the listener.
                    wfMessage.getObjectStore().addObject("SCHEDULE_KEY",scheduleKey);
                    //Mark the operation as started
				
                    resBackupOpStatus.put(resId, Integer.valueOf(OPERATION_STARTED));
                    //Execute the workflow in a separate thread and ask the work engine to notify the listener
                    workEngine.executeWorkFlowInNewTransaction(wfMessage,
                                                new DevicePollerBackupWFResultListener());
                    // The start time is recorded after launch but still inside the lock. The
                    // polling loop and the static in-progress update always find it when they
                    // look.
                    resBackupOpStartTime.put(resId, Long.valueOf(new Date().getTime()));
                }
                else {
                    // Filtered devices are completed at once. No workflow runs for them, so no
                    // listener will ever report on them, and the polling loop skips them.
                    resBackupOpStatus.put(resId, Integer.valueOf(OPERATION_COMPLETED));
                     //Add reason for failure
                     //get whether the resource is deleted or disabled
                     NCMClientUtil.getInstance();
                     // An unmanaged device is listed as disabled. A managed device that failed the
                     // status check is counted as a failure with a readiness reason.
                     if(!NCMClientUtil.isManaged(resId))
                    	 {
                    	   backupDisabledResources.put(resId, "Device is disabled");
                    	 }
                    else
                    	{
                        //Make an entry into the failed resources  map to include failure reasons
                        backupFailedResources.put(resId, "Either Device is not Ready or an Operation is already in progress");
                    	}
                 } 
                }
			}

			logger.log(Level.FINEST, "Total number of resources present in the scheduled backup operation : " + resourceCount);

			// The timeout is in milliseconds and defaults to 300000, which is five minutes. A
			// non-numeric property value is logged and falls back to the same default.
			long scheduleBackupTimeout = 300000L;
			String backupTimeoutProp = System.getProperty("ncm.schedule.backup.timeout", "300000");
			try {
			    scheduleBackupTimeout = new Long(backupTimeoutProp).longValue();
			}catch(Exception ee) {
			    logger.log(Level.SEVERE,"Exception while retrieving ncm.schedule.backup.timeout property", ee);
			    scheduleBackupTimeout = 300000L;
			}
			logger.finest("Schedule backup task timeout : " + scheduleBackupTimeout);


			//Calculate whether all outstanding Backup operations are completed or not.
			while (true) {
				// Reset on every pass. It becomes true if any device still needs waiting for,
				// which causes another sleep.
				boolean taskPending = false;
				// Holds the lock for the whole scan so no listener can change a status while the
				// map is being iterated.
				synchronized (this) {
				Iterator itr1 = resBackupOpStatus.keySet().iterator();

				//perform Status check of operation completion in a loop of resources
				while (itr1.hasNext()) {
					Long rId = (Long) itr1.next();
					String resName = (String) resourceIdMap.get(rId);
					// The status was set in the row loop above, so every key in this map has a
					// non-null Integer.
					int status = ((Integer) resBackupOpStatus.get(rId)).intValue();
					
					//Backup not yet commenced: keep waiting while the schedule is still registered
					if(status == OPERATION_STARTED) {
					    logger.finest("Backup operation is not yet commenced on the device : " + resName);
					    // While this run's key is still registered, a STARTED device keeps the
					    // loop waiting, and the scan stops early. STARTED devices are not subject
					    // to the timeout; only INPROGRESS devices are.
					    if(allScheduleOperationStatusMap.get(scheduleKey) != null) {
					        taskPending = true;
					        break;
					    }
					    else {
					        logger.finest("Global Schedule Map info not available for the scheduleKey : " + scheduleKey);
					        logger.finest("Hence making the operation status as INPROGRESS for the device : " + resName);
					        resBackupOpStatus.put(rId, Integer.valueOf(OPERATION_INPROGRESS));
					    }
					}
					
					// COMPLETED devices, and a device just moved to INPROGRESS on this pass, are
					// skipped here. The moved device is checked against the timeout on the next
					// pass.
					if (status != OPERATION_INPROGRESS) continue;

					logger.finest("Backup operation in progress for : " + resName);
					// This value comes from the row loop or from
					// setOperationInprogressStatusInMemory, which overwrites it when the device
					// enters INPROGRESS.
					long startTime = ((Long) resBackupOpStartTime.get(rId)).longValue();
					long currentTime = new Date().getTime();
					long diffTime = currentTime - startTime;

					// The comparison is strict and checks happen a minute apart. With a 300000 ms
					// timeout and a start at T, the passes at T+240000 and T+300000 still wait,
					// and the pass at T+360000 times the device out.
					if (diffTime > scheduleBackupTimeout) {
						String auditMsg = "Backup operation timed out during the scheduled backup execution.";
						// Marking the device COMPLETED makes a late listener callback for it
						// return without recording anything, so the timeout reason stands.
						resBackupOpStatus.put(rId, Integer.valueOf(OPERATION_COMPLETED));
						logger.finest("Backup operation timed out for resource : " + resName);
						// A device can only time out once because its status leaves INPROGRESS
						// here. The contains check still keeps the vector free of repeats.
						if(!backupNotCompletedResources.contains(rId)) {
						    backupNotCompletedResources.add(rId);
						}
						// Overwrites any earlier reason with the timeout message, so the report
						// and the audit record below show the timeout.
						backupFailedResources.put(rId, auditMsg);
					}
					else {
						taskPending = true;
					}
				}
				}
				//perform Status check complete

				logger.finest("Task Pending : " + taskPending);
				// One minute between passes. The lock is released during the sleep so listeners
				// can record results.
				if (taskPending) {
					Thread.sleep(60000L);
				}
				else {
				    // Runs once, after nothing is pending. Each timed-out device gets a FAILURE
				    // operation status and an audit record carrying the timeout message stored
				    // above.
				    if(backupNotCompletedResources.size() > 0) {
				   //Backup operation not completed for these devices, hence set the operation status as Failure for these list of devices.
                    logger.finest("Scheduled Backup operation not completed. Hence setting the operation status as FAILURE for the devices : " + backupNotCompletedResources);
                    String backupOprName = NCMServerUtil.getDisplayNameOfOperationType(
                            "Backup");
                    String backupOprStatus = "FAILURE";
                    for(Iterator itr2 = backupNotCompletedResources.iterator();itr2.hasNext();) {
                        Long ncResourceId = ((Long)itr2.next());
                        String auditMsg = (String) backupFailedResources.get(ncResourceId);
                        // The display name of the Backup operation is looked up once before the
                        // loop and reused for every device.
                        DeviceMgmtUtils.getInstance().setOperationStatus_WorkOnSameThread(ncResourceId, backupOprName, 
                        backupOprStatus, backedupBy, "MAIN_OPERATION");
                        NCMAudit.getInstance().addOperationAuditRecord(ncResourceId, backupOprName, backupOprStatus, 
                                backedupBy, auditMsg);
                    }
				    }

					logger.finest("---SCHEDULED BACKUP OPERATION COMPLETED---");
					// Leaves the wait loop. Report generation below reads the maps without the
					// lock, relying on every tracked device being COMPLETED by now.
					break;
				}
			}
			logger.finest("---STARTED SCHEDULED BACKUP REPORT GENERATION---");
			// Creates the result directory on first use. mkdirs also creates any missing parent
			// directories.
			File file = new File(NCMServerUtil.SERVER_HOME + "/" + BACKUP_DIR);
			if (!file.exists()) {
				file.mkdirs();
			}

			// The file name adds the instance id and a month-day-hour-minute-second stamp, so runs
			// of the same instance in different seconds get different files.
			SimpleDateFormat df = new SimpleDateFormat("MMM_d_H_mm_ss");
			relativeFilePathName = BACKUP_DIR + "/" + "Result_" + taskInputRow.get("INSTANCE_ID") + "_" +
				df.format(new Date()) + ".html";

			// Opens the report file. It is written in stages: summary and details first, then
			// diffs, then the disclaimer.
			out = new FileOutputStream(NCMServerUtil.SERVER_HOME +
				"/" + relativeFilePathName);
			summaryBuffer.append("<html><head>");
			summaryBuffer.append(
				"<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"/>");
			summaryBuffer.append("<style>");
			summaryBuffer.append("</style>");
			summaryBuffer.append("</head>");

			// Brand and product names fill the heading row of the report.
			String brandName = NCMMessageUtil.getInstance().getBrandName();
			String productName = NCMMessageUtil.getInstance().getProductName();
			summaryBuffer.append("<body leftmargin='0' topmargin='0' marginheight='0' marginwidth='0'><br>");

			/*Logo<Starts>*/
			summaryBuffer.append("<table width='95%' border='0' align='center' cellpadding='0' cellspacing='0' style='font: 13px arial, verdana, helvetica, sans-serif normal; color: #000000;'>");
			summaryBuffer.append("<tr><td style='font: 18px arial, verdana, helvetica, sans-serif bold; color: #0178BA;background: #ffffff; border-bottom: 1px solid #cccccc; padding:0px;' valign='top'> <span style='font: 11px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #4F5050;\tbackground: #ffffff;'>")
					  .append(brandName);
			summaryBuffer.append("</span><br><span style='font: 18px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000;\tbackground: #ffffff;'>")
					  .append(productName).append("</span></td></tr></table><br>");

			/*Logo<Ends>*/

			Date generateDate = new Date();
			long dateValue = generateDate.getTime();
			// The generation time shown in the summary, formatted by the client utility.
			String generatedOn = NCMClientUtil.getInstance().getFormatedDateString(dateValue);

			//***Prepare the Report***//
			//Get reference to Select Query util and version util
			Persistence persistence = NCMLookupUtil.getInstance().getNewTxnPersistence();
			SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);
			VersionUtils versionUtils = VersionUtils.getInstance();

			// Title row of the summary table; the message text comes from the I18N bundle.
			summaryBuffer.append(
				"<table align='center' border='0' cellpadding='0' cellspacing='1' width='95%'"
					+ ">"
					+ "<tbody>"
					+ "<tr><td style='font: 15px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #ffffff;\tbackground: #3E8CC2;height: 25px; padding-left: 3px;'>"
					+ I18N.getMsg("ncm.DevicePollerTask.ConfBackupScheduleNotification", new Object[0])
					+ "</td></tr>");

			summaryBuffer.append("<tr><td style='padding:2px;'>")
					  .append("<table width='100%' border='0' cellpadding='0' cellspacing='0' style='padding-top:3px; padding-bottom:5px; padding-left:2px; background: #f5f5f5; font:13px arial, verdana, helvetica, sans-serif;'>")
					  .append("<tr><td width='30%' nowrap>");

			// The schedule name is escaped before going into the HTML.
			summaryBuffer.append(
				"<span style=' font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; '>" + I18N.getMsg("ncm.DevicePollerTask.ScheduleName", new Object[0]) +
				" : </span>").append(escapeHtml(scheduleName)).append(" ")
					  .append("</td><td width='30%' nowrap>");

			summaryBuffer.append(
				"<span style=' font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; '>" + I18N.getMsg("ncm.DevicePollerTask.TaskType", new Object[0]) +
				" : </span>" + I18N.getMsg("ncm.DevicePollerTask.ConfigurationBackup", new Object[0]) +
				" ")
					  .append("</td>");

			// Shows the schedule creator, the same login the backups were run as.
			summaryBuffer.append(
				"<td width='20%' nowrap><span style=' font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; '>" +
				I18N.getMsg("ncm.DevicePollerTask.CreatedBy", new Object[0]) + " : </span>").append(escapeHtml(backedupBy)).
				append(" ")
					  .append("</td>");

			summaryBuffer.append(
				"<td width='20%' nowrap><span style=' font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; '>" +
				I18N.getMsg("ncm.DevicePollerTask.GeneratedOn", new Object[0]) + " : </span>").append(
				generatedOn)
					  .append(" ")
					  .append("</td>");
			// Opens the cell that holds the counts table built below.
			summaryBuffer.append("</tr></table></td></tr><tr><td>");

			//Parse HashMap for Failed Resources
			StringBuffer backupFailedBuffer = new StringBuffer();
			// The failure and disabled rows are built before the summary so their counts are known
			// when the summary is written. The rows are only placed in the report later.
			int backupFailureCount = 0;
			// Entries come from the status check, from timeouts, and from listener results with
			// BACKUP_FAILURE or an exception.
			for (Iterator itr2 = backupFailedResources.keySet().iterator(); itr2.hasNext();) {
				Long failedResId = (Long) itr2.next();
				String failedResourceName = (String) resourceIdMap.get(failedResId);
				String auditMsg = (String) backupFailedResources.get(failedResId);

				backupFailureCount++;
				backupFailedBuffer.append("<tr><td width='20%' nowrap>").append(escapeHtml(failedResourceName)).
					append("</td>");
				backupFailedBuffer.append("<td>").append(escapeHtml(auditMsg)).append("</td></tr>");
			}
			
			//Parse HashMap for Disabled Resources
			StringBuffer backupDisabledBuffer = new StringBuffer();
			// Entries here come only from unmanaged devices that failed the status check.
			int backupDisabledCount = 0;
			for (Iterator itr3 = backupDisabledResources.keySet().iterator(); itr3.hasNext();) {
				Long failedResId = (Long) itr3.next();
				String failedResourceName = (String) resourceIdMap.get(failedResId);
				String auditMsg = (String) backupDisabledResources.get(failedResId);

				backupDisabledCount++;
				backupDisabledBuffer.append("<tr><td width='20%' nowrap>").append(escapeHtml(failedResourceName)).
					append("</td>");
				backupDisabledBuffer.append("<td>").append(escapeHtml(auditMsg)).append("</td></tr>");
			}


			/**** Summary Building <Starts> *****/
			summaryBuffer.append("<table align='center' border='0' cellpadding='2' cellspacing='0' width='98%' style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px;' >")
					  .append("<tbody>");

			// Each summary row pairs a label with one count. The first is every row of the
			// Resources table.
			summaryBuffer
			 .append("<tr><td width='40%'>"+I18N.getMsg("ncm.DevicePollerTask.DevicesScheduledforBackup", new Object[0])+"</td><td>: <span style=' font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; '>")
			 .append(resourceCount)
					  .append("</span></td></tr>");

			summaryBuffer.append(
				"<tr><td>" + I18N.getMsg("ncm.DevicePollerTask.DevicesBackupFailure", new Object[0]) +
				"</td><td>: <span style=' font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; '>").append(backupFailureCount).append(
				"</span></td></tr>");

			summaryBuffer.append(
				"<tr><td>" + I18N.getMsg("ncm.DevicePollerTask.DevicesNoConfChanges", new Object[0]) +
				"</td><td>: <span style=' font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; '>").append(
				configNotChangedResources.size()).append("</span></td></tr>");

			// Counts successful backups that returned a version map. It is equal in size to
			// resConfigVersionMap, since the listener fills both together.
			summaryBuffer.append(
				"<tr><td>" + I18N.getMsg("ncm.DevicePollerTask.DevicesConfChanges", new Object[0]) +
				"</td><td>: <span style=' font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; '>").append(configChangedResources.size()).append(
				"</span></td></tr>");
			//Disabled Devices
			summaryBuffer.append(
					"<tr><td>" + I18N.getMsg("ncm.DevicePollerTask.DisabledDevices", new Object[0]) +
					"</td><td>: <span style=' font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; '>").append(backupDisabledCount).append("</span></td></tr>");

			summaryBuffer.append("</tbody></table>")
					  .append("</td></tr></tbody>")
					  .append("</table><br>");
			
			//Placeholder for the link to the full report, replaced when the report is too large to mail
			summaryBuffer.append("<LINK_GENERATION/>");

			/**** Summary Building <Ends> *****/


			//All details starting here
			StringBuffer detailsBuffer = new StringBuffer();
			//FAILURE info>
			if (backupFailureCount > 0) {
				// Sets the failure flag passed to the email workflow at the end.
				backupFailed = true;
				detailsBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='0' ")
						  .append("width='95%' style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; border: 1px solid #e1e1e1;padding-top:1px; padding-bottom:5px; padding-left:1px;'><tbody>");

				detailsBuffer.append(
					"<tr><td style=' font: 13px arial, verdana, helvetica, sans-serif; font-size: 13px; font-weight: bold; color: #000000; background: #DBEAF5;height: 25px; padding-left: 3px;' width='35%'>" +
					I18N.getMsg("ncm.DevicePollerTask.BackupFailed", new Object[0]) + "</td></tr>");

				detailsBuffer.append("<tr><td style='padding-left:7px; padding-top:3px;' valign='top'>");

				detailsBuffer.append("<table border='0' cellpadding='2' cellspacing='0' width='100%' ")
						  .append("style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; '><tbody>");

				// Adds the pre-built rows of device name and reason.
				detailsBuffer.append(backupFailedBuffer);

				detailsBuffer.append("</tbody></table>");
				detailsBuffer.append("</td></tr>").append("</tbody></table><br>");
				//FAILURE info ends
			}
			
			//Disabled info
			if(backupDisabledCount > 0){				
			         detailsBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='0' ")
				          .append("width='95%' style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; border: 1px solid #e1e1e1;padding-top:1px; padding-bottom:5px; padding-left:1px;'><tbody>");
                     detailsBuffer.append(
				       "<tr><td style=' font: 13px arial, verdana, helvetica, sans-serif; font-size: 13px; font-weight: bold; color: #000000; background: #DBEAF5;height: 25px; padding-left: 3px;' width='35%'>" +
					   I18N.getMsg("ncm.DevicePollerTask.DisabledDevice", new Object[0]) + "</td></tr>");

			                detailsBuffer.append("<tr><td style='padding-left:7px; padding-top:3px;' valign='top'>");
			        detailsBuffer.append("<table border='0' cellpadding='2' cellspacing='0' width='100%' ")
				                  .append("style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; '><tbody>");
			         detailsBuffer.append(backupDisabledBuffer);

                           detailsBuffer.append("</tbody></table>");
		         detailsBuffer.append("</td></tr>").append("</tbody></table><br>");
			}


			//CONFIG NOT CHANGED Info
			if (configNotChangedResources.size() > 0) {
				// Lists devices whose backup succeeded without a version map, by name only.
				detailsBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='0' ")
						  .append("width='95%' style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; border: 1px solid #e1e1e1;padding-top:1px; padding-bottom:5px; padding-left:1px;'><tbody>");

				detailsBuffer.append(
					"<tr><td style=' font: 13px arial, verdana, helvetica, sans-serif; font-size: 13px; font-weight: bold; color: #000000; background: #DBEAF5;height: 25px; padding-left: 3px;' width='35%'>" +
					I18N.getMsg("ncm.DevicePollerTask.ConfNotChanged", new Object[0]) + "</td></tr>");
				detailsBuffer.append("<tr><td style='padding-left:7px; padding-top:3px;' valign='top'>");
				detailsBuffer.append("<table border='0' cellpadding='2' cellspacing='0' width='50%' ")
						  .append("style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; '><tbody>");

				for (Iterator itr4 = configNotChangedResources.iterator();
					 itr4.hasNext();) {

					Object tempRidObj = itr4.next();
					// escapeHtml takes an Object, so a missing name is rendered as the text
					// "null".
					String resName = escapeHtml(resourceIdMap.get(tempRidObj));
					detailsBuffer.append("<tr><td>").append(resName).append("</td></tr>");
				}

				detailsBuffer.append("</tbody></table>");
				detailsBuffer.append("</td></tr>").append("</tbody></table><br>");
			}
			//CONFIG NOT CHANGED Info ends

			boolean excludeChanges = getIncludeConfigChange(instanceId);
			// The flag is read from the instance's email recipients row. When it is true and
			// devices changed, only their names are listed and the diff section below is skipped.
			// When it is false, full diffs are written instead.
			if(excludeChanges && (configChangedResources.size() > 0)) {
			  detailsBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='0' ")
                          .append("width='95%' style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; border: 1px solid #e1e1e1;padding-top:1px; padding-bottom:5px; padding-left:1px;'><tbody>");

                detailsBuffer.append(
                   "<tr><td style=' font: 13px arial, verdana, helvetica, sans-serif; font-size: 13px; font-weight: bold; color: #000000; background: #DBEAF5;height: 25px; padding-left: 3px;' width='35%'>Devices with configuration change</td></tr>");
                detailsBuffer.append("<tr><td style='padding-left:7px; padding-top:3px;' valign='top'>");
                detailsBuffer.append("<table border='0' cellpadding='2' cellspacing='0' width='50%' ")
						  .append("style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; '><tbody>");
			   // In both branches, configChanged becomes true once any device changed.
			   configChanged = true;
                   // Iterates resConfigVersionMap, whose keys are the same devices held in
                   // configChangedResources.
                   for (Iterator itr4 = resConfigVersionMap.keySet().iterator();
                    itr4.hasNext();) {
                        Long resId = (Long) itr4.next();
                      String resName = escapeHtml(resourceIdMap.get(resId));

                    detailsBuffer.append("<tr><td>").append(resName).append("</td></tr>");
            		}
				 detailsBuffer.append("</tbody></table>");
             detailsBuffer.append("</td></tr>").append("</tbody></table><br>");
			}


			// Summary and details reach the file before any diff is built, so their buffers are no
			// longer needed while diffs are built.
			out.write(summaryBuffer.toString().getBytes("UTF-8"));
			out.write(detailsBuffer.toString().getBytes("UTF-8"));

			//Diff Report Generation>
			if( configChangedResources.size() > 0 && !excludeChanges)
			{
			   	// Drops the report buffers that are no longer needed, so only the current diff
			   	// buffer is held while diffs are built.
			   	detailsBuffer = null;
				backupFailedBuffer = null;
				backupDisabledBuffer = null;

				// Sets the config-change flag for the email workflow.
				configChanged = true;
			for (Iterator itr4 = resConfigVersionMap.keySet().iterator(); itr4.hasNext();) {
				Long resId = (Long) itr4.next();
				String resName = (String) resourceIdMap.get(resId);
				// Maps each backed-up file type to the version id created by this backup.
				HashMap versionIDMap = (HashMap) resConfigVersionMap.get(resId);
				String personality = (String) resPersonalityMap.get(resId);

				// If the listener recorded no personality, it is looked up by resource id, so the
				// diff still gets a value.
				if (personality == null) {
					logger.log(Level.FINEST,
						"FIXME - Scheduled Backup Report Generation. Personality value cannot be null in the actual code flow.");
					//Personality was not recorded for this resource; look it up to use for the Diff.
					personality = NCMServerUtil.getPersonality(resId);

					logger.log(Level.FINEST, "FIXME - Retrieved personality " + personality);
				}

				// One buffer per device, written to the file after all of that device's file types
				// are processed.
				StringBuffer diffBuffer = new StringBuffer();
				//Diff each backed up file of this resource against its previous version.
				for (Iterator it1 = versionIDMap.keySet().iterator(); it1.hasNext();) {
					String fileType = (String) it1.next();

					// Version id of this backup for the current file type.
					Long versionID = (Long) versionIDMap.get(fileType);

					//Get previous version id
					Long prevVersionId = selectQueryUtils.getPreviousVersionId(versionID);
					// With no earlier version there is nothing to compare against, so that file
					// type is left out of the report.
					if (prevVersionId == null) {
						//No previous version found. Hence continue
						logger.log(Level.FINEST,
							"No prev version available for the versionid=" + versionID +
							". Hence continue...");
						continue;
					}

					//Get contents of both the files
					byte []curFileContent = versionUtils.getFileContentsForVersionId(versionID);
					// The previous content is the first argument to getDiff, so the "Existing"
					// column shows the old file and "Changed" shows the new one.
					byte []prevFileContent = versionUtils.getFileContentsForVersionId(prevVersionId);

					//Perform Diff between both the files
					HashMap diffMap = VersionUtils.getDiff(prevFileContent, curFileContent, personality, personality);

					//get context sensitive diff
					diffMap = VersionUtils.getContextSpecificDiff(diffMap, personality );

					// The five vectors are parallel. Index j refers to the same aligned line in
					// each one.
					Vector firstFile = (Vector) diffMap.get("firstFile");
					Vector secondFile = (Vector) diffMap.get("secondFile");
					Vector firstDiff = (Vector) diffMap.get("firstDiff");
					Vector secondDiff = (Vector) diffMap.get("secondDiff");
					Vector showStatus = (Vector) diffMap.get("showStatus");

					//Append the table start and heading once per file
					boolean appendTable = true;
					// Walks each aligned line and renders only those marked as differing.
					for (int j = 0; j < showStatus.size(); j++) {
						// Status entries longer than two characters count as differing lines. A
						// file with none of these gets no table at all.
						if (((String) showStatus.get(j)).length() > 2) {
							//At least one of the diff result has differences.
							if(appendTable)
							{
								// The device heading, file type and legend are written only before
								// the first differing line of each file.
								diffBuffer.append("<table width='95%' border='0' align='center' cellpadding='0' cellspacing='0' style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; border: 1px solid #e1e1e1;padding-top:1px; padding-bottom:5px; padding-left:1px;'>");
								diffBuffer.append(
										"<tr><td style=' font: 13px arial, verdana, helvetica, sans-serif; font-size: 13px; font-weight: bold; color: #000000; background: #DBEAF5;height: 25px; padding-left: 3px; '><strong>")
										  .append(escapeHtml(resName))
										  .append("</strong></td></tr>");

								diffBuffer.append("<tr><td><table align='center' border='0' cellpadding='3' cellspacing='0' width='98%' style='font: 12px arial, verdana, helvetica, sans-serif; font-size: 12px;\tfont-weight: normal; color: #333333; padding: 2px;padding-top: 5px; '><tbody>");
							  	diffBuffer.append("<tr><td width='12%'><span style='font: 12px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #333333;'>Result</span></td>");
								// Each file table is labelled as a successful backup, since only
								// successful backups reach this map.
								diffBuffer.append("<td>: " + I18N.getMsg("ncm.DevicePollerTask.SuccessfullyBackedUp", new Object[0]) + " </td></tr><tr><td>");
								diffBuffer.append("<span style='font: 12px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #333333;'>File Type</span></td>");
								diffBuffer.append("<td>: ").append(escapeHtml(fileType)).append("</td></tr></tbody></table>");

								//Legend>
								diffBuffer.append("<table width='98%' border='0' align='center' cellpadding='0' cellspacing='0'>");
								diffBuffer.append("<tr><td width='41%' valign='top'>&nbsp; </td>").append("<td width='59%' align='right' valign='top'>");

								diffBuffer.append("<table border='0' cellspacing='0' cellpadding='2' style=' font: 11px arial, verdana, helvetica, sans-serif; color: #333333;'><tr><td>&nbsp;</td>");
								diffBuffer.append("<td style='font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;background:#BAC1FF none repeat scroll 0%;border-bottom:1px solid #BAC1FF;border-top:1px solid #BAC1FF;vertical-align:top;'>" + I18N.getMsg("ncm.DevicePollerTask.Modified", new Object[0]))
								.append("</td><td>&nbsp;</td>");
								diffBuffer.append("<td style='font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;'>" + I18N.getMsg("ncm.DevicePollerTask.Added", new Object[0])).append("</td><td>&nbsp;</td>");
								diffBuffer.append("<td style='font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;background:#FAC1C1 none repeat scroll 0%;border-bottom:1px solid #FAC1C1;border-top:1px solid #FAC1C1;vertical-align:top;'>" + I18N.getMsg("ncm.DevicePollerTask.Deleted", new Object[0]))
								.append("</td></tr></table></td></tr></table>");
								diffBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='1' width='98%' style='font: 12px arial, verdana, helvetica, sans-serif; color: #333333; border: 1px solid #e1e1e1;padding-top:1px; padding-bottom:5px; padding-left:1px;'><tbody><tr>");

								diffBuffer.append("<td style='font: 12px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #555555; background-color: #E1E1E1;height: 20px; padding-left: 2px; '>" + I18N.getMsg("ncm.DevicePollerTask.Existing", new Object[0]) + "</td>");
								diffBuffer.append("<td style='font: 12px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #555555; background-color: #E1E1E1;height: 20px; padding-left: 2px; '>" + I18N.getMsg("ncm.DevicePollerTask.Changed", new Object[0]) + "</td></tr>");
								//Set the boolean to false. We dont want to append the heading each time, hence appending once.
								appendTable = false;
							}

							// Codes as per the comments here: "3" modified, "2" deleted, "1"
							// added. The colours match the legend: blue, red and green. Any other
							// code keeps the plain style.
							String val1 = (String) firstDiff.elementAt(j);
							String style1 = "normalTxt";
							// This is a modified line retain
							if (val1.equals("3")) {
								style1 = "font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;background:#BAC1FF none repeat scroll 0%;border-bottom:1px solid #BAC1FF;border-top:1px solid #BAC1FF;vertical-align:top;";
							}
							// This line is not present in the second file (delete)
							else if (val1.equals("2")) {
								style1 = "font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;background:#FAC1C1 none repeat scroll 0%;border-bottom:1px solid #FAC1C1;border-top:1px solid #FAC1C1;vertical-align:top;";
							}
							//Line addition
							else if (val1.equals("1")) {
								style1 = "font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;background:#C5EEAF none repeat scroll 0%;border-bottom:1px solid #C5EEAF;border-top:1px solid #C5EEAF;vertical-align:top;";
							}

							String val2 = (String) secondDiff.elementAt(j);
							String style2 = "normalTxt";
							if (val2.equals("3")) {
								style2 = "font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;background:#BAC1FF none repeat scroll 0%;border-bottom:1px solid #BAC1FF;border-top:1px solid #BAC1FF;vertical-align:top;";
							}
							else if (val2.equals("2")) {
								style2 = "font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;background:#FAC1C1 none repeat scroll 0%;border-bottom:1px solid #FAC1C1;border-top:1px solid #FAC1C1;vertical-align:top;";
							}

							else if (val2.equals("1")) {
								style2 = "font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;background:#C5EEAF none repeat scroll 0%;border-bottom:1px solid #C5EEAF;border-top:1px solid #C5EEAF;vertical-align:top;";
							}

							// Each differing line becomes one row, old text on the left and new
							// text on the right, both escaped.
							diffBuffer.append("<tr><td width='50%' style='" + style1 + "'>");
							diffBuffer.append(escapeHtml(firstFile.elementAt(j))).append("</td>");
							diffBuffer.append("<td width='50%' style='" + style2 + "'>");
							diffBuffer.append(escapeHtml(secondFile.elementAt(j))).append("</td></tr>");
						}
					}
					//Now append the ending for the diff table.
					if( !appendTable )
					{
					   // Closes the tables only if a heading was opened for this file.
					   diffBuffer.append("</tbody></table><br></td></tr></table><br>");
					}
					
				}
				//Now write the diff buffer to the file.
				out.write(diffBuffer.toString().getBytes("UTF-8"));
				// Frees this device's diff before the next device is processed.
				diffBuffer = null;
			}
			}
			//<Diff Report Generation

			//Append Disclaimer message
			StringBuffer disclaimerBuffer = new StringBuffer();
			// Closing block of the report, followed by the body and html end tags.
			disclaimerBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='0' width='95%'>");
			disclaimerBuffer.append("<tbody>");
			disclaimerBuffer.append("<tr>");
			disclaimerBuffer.append("<td valign='top'>");
			disclaimerBuffer.append("<strong><span style='font-size: 11px; font-family: arial, verdana, helvetica;color: #333333;'>" + I18N.getMsg("ncm.DevicePollerTask.Disclaimer", new Object[0]) + "</span></strong>");
			disclaimerBuffer.append("<br>");
			disclaimerBuffer.append("<span style='font-size: 11px;font-family: arial, verdana helvetica;color: #333333;'>");
			disclaimerBuffer.append(NCMMessageUtil.getInstance().getDisclaimerMessage());
			disclaimerBuffer.append("</span></td></tr></tbody></table><br>");
			//<Disclaimer message

			disclaimerBuffer.append("</body></html>");
			// Finishes the file on disk.
			out.write(disclaimerBuffer.toString().getBytes("UTF-8"));
			
			// The summary also gets the disclaimer and the end tags, so a mailed summary on its
			// own is a complete HTML document.
			summaryBuffer.append(disclaimerBuffer);
			
			disclaimerBuffer = null;

			logger.finest("---COMPLTED SCHEDULED BACKUP REPORT GENERATION---");

			//Add an entry into Schedule Audit
			SchedulingUtils.getInstance().addScheduleAudit(store, relativeFilePathName);
		}
		catch (Exception e) {
			// Any failure during dispatch, waiting or report writing ends up here.
			logger.log(Level.SEVERE, "Exception while executing DevicePollerTask", e);
			try {
				// The schedule audit still gets an entry, with "Not Available" in place of a file
				// path.
				SchedulingUtils.getInstance().addScheduleAudit(store, "Not Available");
			}
			catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while adding Schedule AuditTask",
					ex);
			}
			// The rethrow means the email step after the finally block runs only when the report
			// was written without an exception.
			throw new TaskExecutionException("Exception while executing DevicePollerTask",
				e);
		}
		finally {

			// Closes the report file whether or not writing succeeded.
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
					logger.log(Level.SEVERE, "IOException while closing output stream",
						e);
				}
			}
			
			// Runs on success and on failure. It unregisters this run's key and nulls the maps,
			// which makes any later listener callback return early.
			cleanupScheduleMaps();
		}
		// Logs the schedule name, device count and elapsed time for the run.
		logger.finest("SCHEDULE NAME : " + scheduleName + " , TOTAL DEVICES : " + resourceCount +
			" , TOTAL TIME TAKEN : " + (System.currentTimeMillis() - tsTime) + " ms");


	  try{
		// Rebuilds the absolute path of the report just written.
		String filePath = NCMServerUtil.SERVER_HOME +
				"/" + relativeFilePathName;
		File file = new File(filePath);
	         // File.length returns 0 for a missing file, which selects the whole-file branch.
	         long fileLength = file.length();
		logger.log(Level.INFO,  "File Length : " + fileLength);
		String emailMessage = null;
		
		// 1048576 bytes is 1 MiB. A report below that is mailed whole; a larger one is mailed as
		// the summary plus a download link.
		if(fileLength < 1048576L){
			//for small reports, mail the whole file content
			BufferedReader br = null;
			try {
				// Reads the file back as UTF-8, matching how it was written. The lines are joined
				// without separators.
				br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
			        String str = br.readLine();
			        summaryBuffer = new StringBuffer();
			        while (str != null) {
				  	summaryBuffer.append(str);
				  	str = br.readLine();
			        }
			 }finally {
				if (br != null) {
					br.close();
				 }
			 }
			 // In this branch the <LINK_GENERATION/> tag stays in the mailed HTML unchanged.
			 emailMessage = summaryBuffer.toString();
		} else {
			//for large reports, mail the summary with a link to the complete result
			emailMessage = summaryBuffer.toString();
			// Base client URL; the result page and the relative file path are appended to it.
			String clientURL = DownloadRequestUtil.getInstance().getClientURL();
			// The download link points at the same relative path that was recorded in the schedule
			// audit.
			clientURL = clientURL + "scheduleresult.de?FileName="+relativeFilePathName;
			String link= "<div style=\"background:rgb(255,255,153);width:93%;padding: 10px;margin-left:35px;\"><span style=' font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; '>"+I18N.getMsg("ncm.DevicePollerTask.Note", new Object[0])+" : </span>"+
					I18N.getMsg("ncm.DevicePollerTask.ThisEmailContains", new Object[0])+I18N.getMsg("ncm.DevicePollerTask.PleaseClickOn", new Object[0])+
					"<ul style='margin-top:10px;'><li><a href=\""+clientURL+"\">"+I18N.getMsg("ncm.DevicePollerTask.CompScheduleBackupResult", new Object[0])+"</a></li></ul></div><br>";
			// Swaps the placeholder in the summary for a note that contains the link to the full
			// result.
			emailMessage = emailMessage.replace("<LINK_GENERATION/>",link);
		}

	  	// Hands the message and the two flags to the email workflow for this instance.
	  	SchedulingUtils.getInstance().executeEmailWorkFlow(taskInputRow.get("INSTANCE_ID"), emailMessage,backupFailed, configChanged);
		summaryBuffer = null;
	  }catch(Exception e){
		// Email failures are logged only; the task itself has already finished.
		logger.log(Level.SEVERE, "Exception while sending email after successful execution of Configuration Backup task", e);
	  }
	}

	/**
	 * Called by the work engine when a device's backup workflow ends, on a thread other than the
	 * one running executeTask. It records the outcome into the enclosing task's maps.
	 */
	class DevicePollerBackupWFResultListener implements WorkFlowResultListener {
		public void notifyListener(WorkFlowEvent we) {
			logger.finest("DevicePollerBackupWFResultListener is notified with WorkFlowEvent: " +
				we);
			// The workflow carries the values set before launch plus its own results, such as
			// STATUS, VERSION_ID_MAP and AUDIT_MSG.
			WorkFlowMessage wfMessage = we.getWorkFlowMessage();
			ObjectStore objectStore = wfMessage.getObjectStore();

			//get resource id and resource name
			Long resId = (Long) objectStore.getObject("RESOURCEID");
			// The device name is used only for logging here.
			String resourceName = (String) objectStore.getObject("RESNAME");
			
			// Shares the task instance's lock with the row loop and the polling loop, so each
			// result is recorded while neither of them is mid-update.
			synchronized (DevicePollerTask.this) {
			//Check if operation is completed due to timeout, if yes return
			//from here.
			if (resBackupOpStatus == null) {
				logger.finest("In DPBackupWFResultListener : schedule run already finished for " + resId);
				return;
			}
			// The entry was set before the workflow started, so it is present for any device that
			// has a running workflow.
			int opStatus = ( (Integer) resBackupOpStatus.get(resId)).intValue();
			logger.finest("In DPBackupWFResultListener : " + resId + " " + resourceName +" "+ opStatus);
			
			// Already marked completed by a timeout. The timeout reason recorded by the polling
			// loop is kept.
			if (opStatus == OPERATION_COMPLETED) {
				logger.finest("In DPBackupWFResultListener : " +
					"Operation has been marked failed due to timeout");
				return;
			}
			// Marked completed before the result is read, so even an exception below still lets
			// the polling loop finish.
			resBackupOpStatus.put(resId, Integer.valueOf(OPERATION_COMPLETED));

			//Record the backup result for the consolidated HTML report
			try {

				// A missing STATUS unboxes with a NullPointerException, which the catch below
				// records as a failure.
				Integer resStatus = (Integer) objectStore.getObject("STATUS");
				//If resStatus is of BACKUP_SUCCESS, then check whether the config changed or not
				String auditMsg = null;
				int status = resStatus.intValue();
				logger.finest("In DPBackupWFResultListener : " + "backup status : " + status);
				if (status == BACKUP_SUCCESS) {
					// A null version map means the backup succeeded without producing new
					// versions, so the device counts as unchanged.
					HashMap versionIDMap = (HashMap) objectStore.getObject("VERSION_ID_MAP");
					if (versionIDMap == null) {
						configNotChangedResources.add(resId);
					}
					else {
						configChangedResources.add(resId);

						//Put resource id and versionIDMap into another Hash map
						resConfigVersionMap.put(resId, versionIDMap);

						//Storing personality value of this particular resource. This information
						//would be required in generating the difference between the backed up configuration files.
						resPersonalityMap.put(resId,
							objectStore.getObject("PERSONALITY"));
					}
				}
				else if (status == BACKUP_FAILURE) {

					// The workflow's own reason goes into the failure list. A null message is
					// rendered as "null" by escapeHtml.
					auditMsg = (String) objectStore.getObject("AUDIT_MSG");
					backupFailedResources.put(resId, auditMsg);
				}
			}
			catch (Exception e) {
				// Any error while reading the result still leaves the device counted as failed,
				// with a fixed message.
				logger.log(Level.SEVERE,
					"Exception in DevicePollerBackupWFResultListener for resource : " + resId +
					" " + resourceName, e);
				//Record the failure for this resource
				backupFailedResources.put(resId,
					"Backup Operation performed during backup schedule execution failed***");
			}
			}
		}
	}


	/**
	 * Appends style to the resultant HTML table
	 */
	private void appendStyles(StringBuffer buffer) {

		buffer.append(".brand_Line {font: 18px arial, verdana, helvetica, sans-serif bold; color: #0178BA;background: #ffffff; border-bottom: 1px solid #cccccc; padding:0px;}")
				  .append(".me_Txt {font: 11px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #4F5050;\tbackground: #ffffff;}")
				  .append(".dx_Txt { font: 18px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000;\tbackground: #ffffff;}")
				  .append(".plainTable {font: 13px arial, verdana, helvetica, sans-serif normal; color: #000000;}")
				  .append(".rptHdr { font: 15px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #ffffff;\tbackground: #3E8CC2;height: 25px; padding-left: 3px; }")
				  .append(".plainTxt {\tfont: 14px arial, verdana, helvetica, sans-serif; color: #000000;}")
				  .append(".plainTxtBold { font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; }")
				  .append(".greyTable { padding-top:3px; padding-bottom:5px; padding-left:2px; background: #f5f5f5; font:13px arial, verdana, helvetica, sans-serif;}")
				  .append(".smallTxt {font-size: 11px;font-family: arial, verdana helvetica;color: #333333;}")
				  .append(".grayTxt {font-size: 11px; font-family: arial, verdana, helvetica;color: #333333;}")
				  .append(".rptTable {\tfont: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; }")
				  .append(".rptMainHdr{ font: 13px arial, verdana, helvetica, sans-serif; font-size: 13px; font-weight: bold; color: #000000; background: #DBEAF5;height: 25px; padding-left: 3px; }")
				  .append(".rptDataTable { font: 12px arial, verdana, helvetica, sans-serif; font-size: 12px;\tfont-weight: normal; color: #333333; padding: 2px;padding-top: 5px; }")
				  .append(".rptTxtBold { font: 12px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #333333;}")
				  .append(".rptTableHdrGrey { font: 12px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #555555; background-color: #E1E1E1;height: 20px; padding-left: 2px; }")
				  .append(".rptTableGrey {font: 12px arial, verdana, helvetica, sans-serif; color: #333333; border: 1px solid #e1e1e1;padding-top:1px; padding-bottom:5px; padding-left:1px;}")
				  .append(".rptLegendTxt { font: 11px arial, verdana, helvetica, sans-serif; color: #333333;}")
				  .append(".diffAddedTxt, .diffModifiedTxt, .diffDeletedTxt, .normalTxt  { font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;}")
				  .append(".diffAddedTxt {background:#C5EEAF none repeat scroll 0%;border-bottom:1px solid #C5EEAF;border-top:1px solid #C5EEAF;vertical-align:top;}")
				  .append(".diffModifiedTxt {background:#BAC1FF none repeat scroll 0%;border-bottom:1px solid #BAC1FF;border-top:1px solid #BAC1FF;vertical-align:top;}")
				  .append(".diffDeletedTxt{background:#FAC1C1 none repeat scroll 0%;border-bottom:1px solid #FAC1C1;border-top:1px solid #FAC1C1;vertical-align:top;}");
	}
	
	
	/**
	 * Moves one device of a registered run to INPROGRESS and restarts its start time, which is
	 * when its timeout clock starts. An unknown key returns without doing anything.
	 */
	public static void setOperationInprogressStatusInMemory(String scheduleKey, Long resId) throws Exception{
	    
	    long currentTime = new Date().getTime();
	    HashMap statusMap = (HashMap) allScheduleOperationStatusMap.get(scheduleKey);
	    HashMap oprTimeMap = (HashMap) allScheduleOperationStartTimeMap.get(scheduleKey);
	    
	    // Both maps are registered together in executeTask and removed together in
	    // cleanupScheduleMaps, so normally both are present or both are absent.
	    if((statusMap == null) || (oprTimeMap == null)) {
	        //Not possible, but still
	        return;
	    }
	   
	    // The map is the one held by the task instance, so the next polling pass sees the device
	    // as INPROGRESS.
	    statusMap.put(resId, Integer.valueOf(OPERATION_INPROGRESS));
	    oprTimeMap.put(resId, Long.valueOf(currentTime));
	    
	}
	
	/**
	 * Synchronized on the task instance, so it cannot run while a listener is recording a result.
	 */
	private synchronized void cleanupScheduleMaps() {
	    
	    try {
	        // Removing the key from all four static tables stops them from growing with each run.
	        Object obj = allScheduleOperationStatusMap.remove((Object) scheduleKey);     
	        obj = null;
	        obj =  allScheduleOperationStartTimeMap.remove((Object)scheduleKey);
	        obj = null;
	        obj = allScheduleFailedDevicesMap.remove((Object)scheduleKey);
	        obj = null;
	        obj = allScheduleDisabledDevicesMap.remove((Object)scheduleKey);
	        obj = null;
	        // Nulling resBackupOpStatus is the signal the listener checks before recording a late
	        // result.
	        resBackupOpStatus = null;
                resBackupOpStartTime = null;
                backupFailedResources = null;
                backupDisabledResources = null;
                backupNotCompletedResources = null;
                configNotChangedResources = null;
                configChangedResources = null;
                resourceIdMap = null;
                resConfigVersionMap = null;
                resPersonalityMap = null;
	    }
	    catch(Exception ex) {
	        logger.log(Level.SEVERE, "Exception while cleaning the Global Device Poller Schedule Map", ex);
	        
	    }
	    
	    
	    
	}
	
	/**
	 * Reads EXCLUDE_CONFIG_CHANGE_INMAIL from the email recipients row of the given instance.
	 */
	private boolean getIncludeConfigChange(Object taskInputInstance)
	{
		try {
                	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			Row emailRecipientsRow = new Row("NCMEmailRecipients");
			emailRecipientsRow.set("INSTANCE_ID",taskInputInstance);
			DataObject dObj = persistence.get("NCMEmailRecipients",emailRecipientsRow);
			// A null value unboxes with a NullPointerException. That exception and any persistence
			// error are caught, so the method then returns false.
			return (Boolean)dObj.getFirstValue("NCMEmailRecipients","EXCLUDE_CONFIG_CHANGE_INMAIL");
		}catch (Exception ex){ 
			logger.log(Level.SEVERE,"Exception while getting value for include change",ex);
			return false;
		}
	}

	/**
	 * Encodes a plain text value for inclusion in the HTML report.
	 */
	private static String escapeHtml(Object value) {
		// String.valueOf turns null into "null". Example: a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;. Quotes are encoded too, so the result can sit in element text or in a
		// quoted attribute.
		String text = String.valueOf(value);
		// Sized to the input length. The buffer grows when entities make the output longer.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each of the five characters is replaced by its entity; every other character is
			// copied unchanged.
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
}
