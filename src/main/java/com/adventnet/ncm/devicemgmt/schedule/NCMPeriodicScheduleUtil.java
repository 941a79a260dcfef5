package com.adventnet.ncm.devicemgmt.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that builds a Task_Input DataObject for each kind of schedule and passes it to
 * SchedulingUtils.createSchedule. It also reads stored schedule details back by instance or
 * schedule id.
 */
public class NCMPeriodicScheduleUtil {
	
	static private NCMPeriodicScheduleUtil NCMPeriodicScheduleUtil = null;
	private Logger logger = Logger.getLogger(NCMPeriodicScheduleUtil.class.getName());
	
	/**
	 * Synchronized so that concurrent first callers share one instance and the persistence lookup
	 * happens once. The getter methods below depend on the field that this lookup sets.
	 */
	public static synchronized NCMPeriodicScheduleUtil getInstance()  throws Exception {
		if(inst!=null) {
			return inst;
		}
		inst = new NCMPeriodicScheduleUtil();
		inst.initAPIs();
		return inst;
	}	
	
	private void initAPIs() throws Exception {
		persistence = NCMLookupUtil.getInstance().getPersistence();
	}
	
	private static NCMPeriodicScheduleUtil inst = null;
	private Persistence persistence = null;

	private NCMPeriodicScheduleUtil() {
	}	
	
	/**
	 * This method is used for creating a schedule for template configuration
	 * 
	 * @param scheduleName
	 *            Schedule Name
	 * @param fromAddress
	 *            From Address
	 * @param toAddress
	 *            To Address
	 * @param templateID
	 *            Template ID
	 * @param deviceGroupMap 
	 * @return DataObject returned on creating the schedule
	 */
	public DataObject createCustomTemplateSchedule(String scheduleName, String fromAddress,
			String[] toAddress, Long templateID, HashMap variablesMap, HashMap deviceGroupMap, HashMap prop,
			boolean backupEnabled, Long loginID) throws Exception
	{
		logger.log(Level.FINEST,"Create Scheduler in ReportSchedulingUtils called, Schedule Name : {0}",scheduleName);
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		logger.log(Level.FINEST,"Creating TaskInput");
		DataObject taskInput = persistence.constructDataObject();
		// The Task_Input row is added first. Its INSTANCE_ID is copied into every child row, which
		// ties all rows of this schedule to one key.
		Row newRow = new Row("Task_Input");
		taskInput.addRow(newRow);		
		
		//creating row for template property
		Row schTemplateRow = new Row("NCMScheduleTemplate");
		schTemplateRow.set("INSTANCE_ID", newRow.get("INSTANCE_ID"));
		schTemplateRow.set("TEMPLATE_ID", templateID);
		schTemplateRow.set("BACKUP_ENABLED", new Boolean(backupEnabled));
		taskInput.addRow(schTemplateRow);
		
		//setting custom variables
		Iterator itr = variablesMap.keySet().iterator();
		while(itr.hasNext()){
			String key = (String)itr.next();
			String value = (String)variablesMap.get(key);
			Row varRow = new Row("SchTemplateVariables");
			varRow.set("INSTANCE_ID", newRow.get("INSTANCE_ID"));
			varRow.set("CONFKEY", key);
			varRow.set("CONFVALUE", value);
			taskInput.addRow(varRow);
		}
		
		//Setting device group info into Task_Input
		SchedulingUtils scheduleUtils=SchedulingUtils.getInstance();
		// Device group rows are added to taskInput here, before createSchedule, so that the
		// schedule is stored with them.
		scheduleUtils.fillDGInfoInDataObject(deviceGroupMap,taskInput);
					
		//-----------Creating the new schedule---------------------------------------------------------
		String productName =  NCMMessageUtil.getInstance().getProductName();
		// Example subject: product name, then " Custom Template Schedule Notification : Nightly"
		// for a schedule named "Nightly".
		return SchedulingUtils.getInstance().createSchedule(scheduleName, "ScheduleCustomTemplateWF",
				fromAddress,toAddress, 
				productName + " Custom Template Schedule Notification : "+scheduleName, taskInput, prop, "Custom Template",loginID);
	}
	
	/**
	 * This method is used for creating a Device Discovery Schedule
	 * 
	 * @param scheduleName
	 *            Schedule Name
	 * @param fromAddress
	 *            From Address
	 * @param emailRecipients
	 *            To Address
	 * @param startingAddress
	 *            Starting Address
	 * @param endingAddress
	 *            Ending Address
	 */
	public void createDeviceDiscoverySchedule(String scheduleName, String fromAddress, String[] emailRecipients,
			String startingAddress, String endingAddress, HashMap prop, long loginID) throws Exception{
		// Looks up its own Persistence instead of using the field, so it does not rely on
		// initAPIs.
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		logger.log(Level.FINEST,"Creating TaskInput creating the new schedule Device Discovery");
		DataObject taskInput = persistence.constructDataObject();
		Row newRow = new Row("Task_Input");
		taskInput.addRow(newRow);
	  //creating row for startingAddress and endingAddress
		Row schTemplateRow = new Row("NCMScheduleDiscovery");
		schTemplateRow.set("INSTANCE_ID", newRow.get("INSTANCE_ID"));
		schTemplateRow.set("STARTINGADDRESS", startingAddress);
		schTemplateRow.set("ENDINGADDRESS", endingAddress);
		taskInput.addRow(schTemplateRow);
		//-----------Creating the new schedule---------------------------------------------------------
		String productName = NCMMessageUtil.getInstance().getProductName();
		// The created schedule's DataObject is not returned to the caller. loginID is boxed
		// because createSchedule takes a Long.
		SchedulingUtils.getInstance().createSchedule(scheduleName, "DeviceDiscoveryWF", fromAddress,
				emailRecipients, productName + " Device Discovery Schedule Notification : "+scheduleName, taskInput, prop, "Device Discovery", Long.valueOf(loginID));	
	}

	/** 
	 * Method to get scheduled custom template information given the Schedule Instance Id.
	 * 
	 * @param instanceId schedule instance id
	 * 
	 * @return  DataObject the Scheduled custom template information
	 * 
	 * @throws Exception
	 */
	public DataObject getScheduledCustomTemplateDO(Long instanceId) throws Exception
	{
		// Task_Input, NCMScheduleTemplate and NCMTemplate are required joins. SchTemplateVariables
		// is optional, so a template schedule without variables is still returned.
		ArrayList tableList = new ArrayList();
		tableList.add("Task_Input");
		tableList.add("NCMScheduleTemplate");
		tableList.add("NCMTemplate");
		tableList.add("SchTemplateVariables");
		
		ArrayList optionalList = new ArrayList();
		optionalList.add("SchTemplateVariables");
		
		Criteria criteria=new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
		// Uses the field set by getInstance, not a fresh lookup.
		DataObject dobj = persistence.get(tableList,optionalList,criteria);
		return dobj;
	}	
	
	/**
	 * This method is used for creating a schedule for a configuration download
	 * 
	 * @param scheduleName
	 *            Schedule Name
	 * @param fromAddress
	 *            From Address
	 * @param toAddress
	 *            To Address
	 * @param configContent
	 *            Configuration content
	 * @param downloadAs
	 *            Download As
	 * @return DataObject returned on creating the schedule
	 */
	public DataObject createSchedule(String scheduleName, String fromAddress,
			String[] toAddress,HashMap devicegroupMap, HashMap prop,
			String configContent, String downloadAs, Long loginID) throws Exception 
	{
		logger.log(Level.FINE,"Create Scheduler called, Schedule Name : {0}",scheduleName);
		// -------------Creating TaskInput---------------------------------------------------------------
		logger.log(Level.FINER,"Creating TaskInput");
		DataObject taskInput = new WritableDataObject();
		Row newRow = new Row("Task_Input");
		taskInput.addRow(newRow);
		Object instanceId = newRow.get("INSTANCE_ID");
		// IsDeviceGroupSelected must be present and a Boolean, or this line throws. Each schedule
		// gets exactly one of two rows: a device group row or a query criteria row.
		boolean dg_selected = ((Boolean) devicegroupMap.get("IsDeviceGroupSelected")).booleanValue();
		if(dg_selected)
		{
			Object dg_id = devicegroupMap.get("DEVICE_GROUP_ID");
			Row backup_dg_row = new Row("NCMSchDownloadDeviceGroup");
			backup_dg_row.set("INSTANCE_ID",instanceId);
			backup_dg_row.set("DEVICE_GROUP_ID",dg_id);
			taskInput.addRow(backup_dg_row);
		}
		else
		{
			// The SelectQuery is saved into taskInput first. The QUERYID of the returned row is
			// what links NCMSchDownloadCriteria to that query.
			SelectQuery sq = (SelectQuery) devicegroupMap.get("SELECTQUERY");
			Row sq_row = QueryUtil.addSelectQueryIntoDO(sq,taskInput);
			Row polling_criteria = new Row("NCMSchDownloadCriteria");
			polling_criteria.set("INSTANCE_ID",instanceId);
			polling_criteria.set("QUERYID",sq_row.get("QUERYID"));
			taskInput.addRow(polling_criteria);
		}
		Row schDownloadRow = new Row("NCMSchDownloadTaskInput");
		schDownloadRow.set("INSTANCE_ID", instanceId);
		schDownloadRow.set("DOWNLOADAS", downloadAs);
		// getBytes() uses the platform default charset. A null configContent throws
		// NullPointerException here.
		InputStream contentsStream = new ByteArrayInputStream(configContent.getBytes());
		schDownloadRow.set("FILE_CONTENTS", contentsStream);
		taskInput.addRow(schDownloadRow);
		// -----------Creating the new schedule---------------------------------------------------------------
		return SchedulingUtils.getInstance().createSchedule(scheduleName, "ScheduleDownloadWF", fromAddress,
				toAddress, NCMMessageUtil.getInstance().getProductName() + " Configuration Upload Schedule Notification : "+ scheduleName,
				taskInput, prop, "Configuration Download",loginID);
	}
	/**
	 * This method is used for getting the data object of the schedule which contains Task_Input, NCMSchDownloadCriteria and NCMSchDownloadDeviceGroup given the scheduleinstanceId.
	 * 
	 * @param instanceId scheduleinstanceId
	 * 
	 * @return DataObject dobj Task_Input, NCMSchDownloadCriteria and NCMSchDownloadDeviceGroup information.
	 * 
	 * @throws Exception
	 */
	public DataObject getScheduleDetailsByInstanceId(Object instanceId)
			throws Exception 
	{
		// Both the criteria and device group tables are optional, because createSchedule writes
		// only one of the two for a given instance.
		DataObject dobj = null;
		List tableList = new ArrayList();
		tableList.add("Task_Input");
		tableList.add("NCMSchDownloadCriteria");
		tableList.add("NCMSchDownloadDeviceGroup");

		List optionalList = new ArrayList();
		optionalList.add("NCMSchDownloadCriteria");
		optionalList.add("NCMSchDownloadDeviceGroup");
		Criteria cri = new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
		dobj = persistence.get(tableList, optionalList, cri);
		return dobj;
	}	
	
	/**
	 * This method is used for getting the data object of the schedule which contains Task_Input, NCMSchDownloadCriteria and NCMSchDownloadDeviceGroup given the scheduleId.
	 * 
	 * @param scheduleId schedule Id
	 * 
	 * @return DataObject Task_Input, NCMSchDownloadCriteria and NCMSchDownloadDeviceGroup information.
	 * 
	 * @throws Exception
	 */
	public DataObject getScheduleDetailsByScheduleId(Object scheduleId) throws Exception 
	{
		List tableList = new ArrayList();
		tableList.add("Task_Input");
		tableList.add("NCMSchDownloadCriteria");
		tableList.add("NCMSchDownloadDeviceGroup");
		
		List optionalList = new ArrayList();
		optionalList.add("NCMSchDownloadCriteria");
		optionalList.add("NCMSchDownloadDeviceGroup");
		
		// Filters on SCHEDULE_ID rather than INSTANCE_ID. The table layout matches
		// getScheduleDetailsByInstanceId.
		Criteria cri = new Criteria(new Column("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
		
		return persistence.get(tableList, optionalList, cri);
}
}
