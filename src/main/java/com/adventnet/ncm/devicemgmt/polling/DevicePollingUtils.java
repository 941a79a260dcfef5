/*
 * Creates device-polling schedules and reads back their stored details. One lazily created
 * instance holds a persistence handle, which is fetched once in initAPIs while getInstance builds
 * that instance. createSchedule puts the device-group selection into a new Task_Input data object
 * and passes it to SchedulingUtils, with a workflow name and a notification subject picked by task
 * type. Both getters fetch a schedule's Task_Input, Scheduled_Task and Schedule rows together with
 * its polling criteria, device group and file rows. One getter filters by instance id and the
 * other by schedule id.
 */
package com.adventnet.ncm.devicemgmt.polling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DevicePollingUtils {
    	
	private static DevicePollingUtils devicePollingUtils = null;
	 private Logger logger = Logger.getLogger(DevicePollingUtils.class.getName());
	
	private static DevicePollingUtils inst = null;
 private Persistence remote = null;

    private DevicePollingUtils() {
    	
    }
    
    /**
     * The constructor is private, so this is the only way to get an instance. Because the method
     * is synchronized, concurrent first calls build one instance, and every later call returns the
     * cached one.
     */
    public static synchronized DevicePollingUtils getInstance() throws Exception
    {
        if (inst != null) {
            return inst;
        }
        inst = new DevicePollingUtils();
        inst.initAPIs();
        return inst;
    }
    private void initAPIs() throws Exception {
        // Every query and insert in this class goes through this handle. It stays null until
        // getInstance has run this method.
        remote = NCMLookupUtil.getInstance().getPersistence();
    }

    /**
     * taskType must equal one of four exact strings, and any other value throws. Only
     * Configuration Backup passes on the config-change condition and the include-changes flag; the
     * other types pass null for both. Switch Port Mapper runs the "SwitchPortWF" workflow, and the
     * rest run "DevicePoller". The mail subject is the product name plus a type-specific text plus
     * " : " plus scheduleName.
     */
    public DataObject createSchedule(String scheduleName, String fromAddress, String[] toAddress,HashMap deviceGroupMap, HashMap prop, Long loginID, String taskType, String notifCondition, String config_Change_Condition, String includeConfigChangesInMail) throws Exception {

	logger.log(Level.FINE, "Create Scheduler called, Schedule Name :",scheduleName);
	SchedulingUtils schedulingUtils = SchedulingUtils.getInstance();
	    logger.log(Level.FINER,"Creating TaskInput");
	    DataObject taskInput = remote.constructDataObject();
	    // The Task_Input row is added with no values of its own. Then the whole data object,
	    // holding that row, is handed to fillDGInfoInDataObject along with the device-group map.
	    Row newRow = new Row("Task_Input");
	    taskInput.addRow(newRow);
		schedulingUtils.fillDGInfoInDataObject(deviceGroupMap, taskInput);
		// taskType is dereferenced with equals, so a null taskType raises NullPointerException
		// before any schedule is created.
		if(taskType.equals("Configuration Backup")){
			// Only this branch takes its subject text from an I18N message key; the other branches
			// use fixed English text.
			return SchedulingUtils.getInstance().createSchedule(scheduleName, "DevicePoller", 
				fromAddress, toAddress, NCMMessageUtil.getInstance().getProductName()+I18N.getMsg("ncm.DevicePollerTask.ConfBackupScheduleNotification", new Object[0])
			             + " : " + scheduleName, taskInput, prop, taskType,loginID, notifCondition, config_Change_Condition, includeConfigChangesInMail);
		}
		else if(taskType.equals("Compliance Check")){
			return SchedulingUtils.getInstance().createSchedule(scheduleName, "DevicePoller", 
				fromAddress, toAddress, NCMMessageUtil.getInstance().getProductName()+" Compliance Check Schedule Notification : " + scheduleName, taskInput, prop, taskType,loginID, notifCondition,null,null);
		}
		else if (taskType.equals("Switch Port Mapper")) {
			return SchedulingUtils.getInstance().createSchedule(scheduleName, "SwitchPortWF", 
					fromAddress, toAddress, NCMMessageUtil.getInstance().getProductName()+" Switch Port Mapper Schedule Notification : " + scheduleName, taskInput, prop, taskType,loginID, notifCondition,null,null);
		}
		else if (taskType.equals("Sync Configuration")) {
                        return SchedulingUtils.getInstance().createSchedule(scheduleName, "DevicePoller",
                                fromAddress, toAddress, NCMMessageUtil.getInstance().getProductName()+" Sync Config Files Schedule Notification : " + scheduleName, taskInput,prop,taskType,loginID, notifCondition, null,null);
                }
		else 
		{
		    throw new Exception("Unhanlded case "+taskType);
		}
    }
    
    /**
     * The three polling tables are listed in both lists. GenericScheduleTask checks each one with
     * containsTable and treats it as possibly absent from the result.
     */
    public DataObject getScheduleDetailsByInstanceId(Object instanceId) throws Exception{
    	List tableList = new ArrayList();
        tableList.add("Task_Input");
        tableList.add("Scheduled_Task");
        tableList.add("Schedule");
        tableList.add("NCMPollingCriteria");
        tableList.add("NCMPollingDeviceGroup");
        tableList.add("NCMPollingFile");        

        List optionalList = new ArrayList();
        optionalList.add("NCMPollingCriteria");
        optionalList.add("NCMPollingDeviceGroup");
        optionalList.add("NCMPollingFile");

        // Filters on Task_Input.INSTANCE_ID equal to the given value. GenericScheduleTask uses
        // this to find the run's device criteria.
        Criteria cri = new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);

        return remote.get(tableList, optionalList, cri);
    }
    
    
    /**
     * Loads the same table set as getScheduleDetailsByInstanceId, but filtered on
     * Task_Input.SCHEDULE_ID.
     */
    public DataObject getScheduleDetailsByScheduleId(Object scheduleId)
    	    throws Exception
    	  {
    	    List tableList = new ArrayList();
    	    tableList.add("Task_Input");
    	    tableList.add("Scheduled_Task");
    	    tableList.add("Schedule");
    	    tableList.add("NCMPollingCriteria");
    	    tableList.add("NCMPollingDeviceGroup");
    	    tableList.add("NCMPollingFile");

    	    List optionalList = new ArrayList();
    	    optionalList.add("NCMPollingCriteria");
    	    optionalList.add("NCMPollingDeviceGroup");
    	    optionalList.add("NCMPollingFile");

    	    Criteria cri = new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, 
    	      QueryConstants.EQUAL);

    	    return this.remote.get(tableList, optionalList, cri);
    	  }

	
    }
