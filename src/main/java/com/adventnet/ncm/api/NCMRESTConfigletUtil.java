/*
 * Handles two ways of running a REST API configlet against a set of devices.
 * sendRESSTConfigletApproval stores an approval request holding the configlet parameters and a
 * device query, then starts ticket processing, email and push notifications. executeRESTConfiglets
 * stores a bulk-execution record with an in-progress status row per device, then schedules
 * ConfigExecAPITask, which runs the REST task on each device in turn. Both read the same
 * execParams keys: apiURL, backupEnabled, NAME, postData, postJSONData and requestType.
 */
package com.adventnet.ncm.api;

import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMRESTConfigletUtil {

	private static final Logger LOGGER =
		Logger.getLogger(NCMRESTConfigletUtil.class.getName());

	private static NCMRESTConfigletUtil instance = null;
	/**
	 * Static but assigned in the private constructor, so it is set once getInstance has first been
	 * called.
	 */
	private static Persistence persistence = null;

	public static final String REST_CONFIGLET = "REST_CONFIGLET";
	public static final String EXECUTION_TYPE = "RESTAPIConfiglet";

	private NCMRESTConfigletUtil() {
		persistence = NCMLookupUtil.getInstance().getPersistence();
	}

	public static NCMRESTConfigletUtil getInstance() {

		if (instance == null) {
			instance = new NCMRESTConfigletUtil();
		}
		return instance;
	}

	// REST API configlet approval request
	public Long sendRESSTConfigletApproval(Long userId, List resourceIds,
			Long operationId, String action, Map execParams) {
		LOGGER.log(Level.FINEST, "REST Configlet based upload request creation.");
		DataObject dobj = new WritableDataObject();
		Long approvalReqId = null;
		try {
			// dobj is passed in so that, after persistence.add, the NCMApprovalRequest row can be
			// read from the returned object for its generated REQUEST_ID.
			Object requestID = DownloadRequestUtil.getInstance()
					.addApprovalRequestRow(
							NCMRESTConfigletUtil.REST_CONFIGLET, userId, dobj);
			Row configRQ = new Row("NCMRESTConfigletRQ");
			configRQ.set("REQUEST_ID", requestID);
			configRQ.set("ACTION", action);
			configRQ.set("API_URL",
					execParams.get("apiURL"));
			configRQ.set("BACKUP_ENABLED",
					(Boolean) execParams.get("backupEnabled"));
			configRQ.set("OPERATION_ID", operationId);
			configRQ.set("OPERATION_NAME",
					execParams.get("NAME"));
			configRQ.set("POST_DATA",
					execParams.get("postData"));
			configRQ.set("POST_JSON_DATA",
					execParams.get("postJSONData"));
			configRQ.set("REQUEST_TYPE",
					execParams.get("requestType"));
			dobj.addRow(configRQ);
			Row devicesRQ = new Row("NCMApprovalDevicesRQ");
			devicesRQ.set("REQUEST_ID", requestID);
			// The device list is stored as a select query, and its QUERY_ID links the devices to
			// this request.
			long resIdsArray[] = RESTApiQueryUtil.getInstance().tolongArray(resourceIds);
			Long queryID = DownloadRequestUtil.getInstance()
					.addSelectQueryForResourceIds(resIdsArray);
			devicesRQ.set("QUERY_ID", queryID);
			dobj.addRow(devicesRQ);
			dobj = persistence.add(dobj);
			Row appRqRow = dobj.getRow("NCMApprovalRequest");
			approvalReqId = (Long) appRqRow.get("REQUEST_ID");
			LOGGER.log(Level.FINEST, "REST Configlet based upload request created successfully.");

			// Ticket processing has its own catch, so a failure there does not stop the email and
			// push notifications that follow.
			try {
				Map map = new HashMap();
				map.put("requestType", NCMRESTConfigletUtil.REST_CONFIGLET);
				map.put("requestID",dobj.getFirstValue("NCMApprovalRequest", "REQUEST_ID"));
				NCMSDPUtil.getInstance().processTicket(userId, map, queryID);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception in Ticket Processing",e);
			}

			HashMap map = new HashMap();
			map.put("REQUEST_ID", dobj.getFirstValue("NCMApprovalRequest","REQUEST_ID"));
			map.put("REQUEST_TYPE",NCMRESTConfigletUtil.REST_CONFIGLET);
			map.put("LOGIN_ID", userId);
			map.put("NAME", execParams.get("NAME"));
			map.put("ACTION", action);
			map.put("QUERY_ID", queryID);
			DownloadRequestUtil.getInstance().sendEmailNotifications(map);
			
			RESTApiQueryUtil
					.getInstance()
					.notifyConfigDownloadRequest(
							(Long) dobj.getFirstValue("NCMApprovalRequest",
									"REQUEST_ID"), false,
							NCMRESTConfigletUtil.REST_CONFIGLET, userId,
							System.currentTimeMillis());
			LOGGER.log(Level.FINEST, "REST Configlet based upload request email notifications sent successfully.");

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Error while adding aaproval request for REST API configlets due to, ",
					e);
		}
		return approvalReqId;
	}

	// Execute REST API Configlets
	public Long executeRESTConfiglets(Long userId, List resourceIds,
			Long operationId, String action, Map execParams) {
		Long bulkExecutionId = null;
		try {
			DataObject dobj = getRESTConfigletsBulkExecutionDO(resourceIds,
					(String) (execParams.get("INVOKED_BY")),
					action, execParams);
			LOGGER.log(Level.FINEST, "Going to add Bulk Execution Info");	
			// The returned object carries the EXECUTION_ID assigned on add, which is read below.
			dobj = persistence.add(dobj);
			LOGGER.log(Level.FINEST, "Successfully added Bulk Execution Info");	
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid(
					"ADD", "NCMBulkExecution");

			LOGGER.log(Level.FINEST, "Going to schedule the Bulk Execution");	
			bulkExecutionId = (Long) dobj.getFirstValue(
					"NCMBulkExecution",
					"EXECUTION_ID");
			// These entries are written into the caller's map, which the scheduled task then
			// reads; the task casts it to HashMap, so execParams must be one.
			execParams.put("BULKEXECUTIONID", bulkExecutionId);
			execParams.put("userId", userId);
			execParams.put("operationId", operationId);
			execParams.put("action", action);
			
			ConfigExecAPITask timerTask = new ConfigExecAPITask(resourceIds,execParams);
			// Runs about 100 ms later on the shared executor, so this method returns the execution
			// ID without waiting for any device.
			NCMClientUtil.getInstance().getScheduledExecutor()
					.schedule(timerTask, 100, TimeUnit.MILLISECONDS);

			LOGGER.log(Level.FINEST, "Successfully scheduled the Bulk Execution");		
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Error while adding execution details for REST API configlets due to, ",
					e);
		}
		// Null if anything failed before the execution ID was read.
		return bulkExecutionId;
	}
	
	public DataObject getRESTConfigletsBulkExecutionDO(List resourceIdList,
			String loginName, String action, Map execParams) throws Exception {
		DataObject dobj = new WritableDataObject();
		Row beRow = new Row("NCMBulkExecution");
		beRow.set("TYPE", NCMRESTConfigletUtil.EXECUTION_TYPE);
		// Example: NAME "Backup" and action "Run" give "REST API Configlet : Backup. Action :
		// Run".
		beRow.set("DESCRIPTION","REST API Configlet : "
						+ execParams.get("NAME")
						+ ". Action : " + action);
		beRow.set("LOGIN_NAME", loginName);
		beRow.set("STATUS", "INPROGRESS");
		beRow.set("START_TIME", new Timestamp(new Date().getTime()));
		// End time starts equal to the start time.
		beRow.set("END_TIME", new Timestamp(new Date().getTime()));
		dobj.addRow(beRow);
		// The ID read from the not-yet-stored parent row is copied into the configlet row and each
		// status row to tie them to this bulk execution.
		Object exeID = beRow.get("EXECUTION_ID");
		Row seRow = new Row("NCMRESTConfigletsExecution");
		seRow.set("EXECUTION_ID", exeID);
		seRow.set("ACTION", action);
		seRow.set("API_URL",
				execParams.get("apiURL"));
		seRow.set("BACKUP_ENABLED",
				execParams.get("backupEnabled"));
		seRow.set("OPERATION_NAME",
				execParams.get("NAME"));
		seRow.set("POST_DATA",
				execParams.get("postData"));
		seRow.set("POST_JSON_DATA",
				execParams.get("postJSONData"));
		seRow.set("REQUEST_TYPE",
				execParams.get("requestType"));
		dobj.addRow(seRow);
		Row besRow = null;
		// Names for all resources are fetched in one call; an ID missing from the map gets a null
		// RESOURCENAME.
		HashMap resNameMap = CustomTemplateUtil
				.getInstance()
				.getResourceNameMap(resourceIdList);
		Iterator itr = resourceIdList.iterator();
		while (itr.hasNext()) {
			Object resourceID = itr.next();
			besRow = new Row("NCMBulkExecutionStatus");
			besRow.set("EXECUTION_ID", exeID);
			besRow.set("RESOURCEID", resourceID);
			besRow.set("RESOURCENAME",
					resNameMap.get(resourceID));
			besRow.set("STATUS",
					"INPROGRESS");
			dobj.addRow(besRow);
		}
		return dobj;
	}


	public class ConfigExecAPITask implements Runnable {
		List<Long> resourceIdList = null;
		DeviceMgmtUtils deviceMgmtUtils =  null;
		Map execParams = null;

		/**
		 * Keeps references to the given list and map, not copies.
		 */
		public ConfigExecAPITask(List resourceIds, Map execParams) throws Exception{
			resourceIdList = resourceIds;
			this.execParams = execParams;
			deviceMgmtUtils = DeviceMgmtUtils.getInstance();
		}

		public void run() {
			try {
				
				LOGGER.finest("Going to push custom template configuration to resource : "+resourceIdList);
				// Each device has its own catch, so an exception on one device does not skip the
				// devices after it.
				for(int i = 0; i < resourceIdList.size(); i++) {
					try {
						// Devices run one after another on this thread, in list order.
						deviceMgmtUtils.execRESTAPITask(resourceIdList.get(i),"RESTAPIConfigletExecution",(HashMap)execParams,false);
					} catch (Exception e) {
						LOGGER.log(
								Level.SEVERE,
								"Exception in pushing configuration to resource : " + resourceIdList.get(i),
								e);
					}
				}
				
			} catch (Exception e) {
				LOGGER.log(
						Level.SEVERE,
						"Exception in pushing configuration through CustomTemplates",
						e);
			}
		}
	}
}
