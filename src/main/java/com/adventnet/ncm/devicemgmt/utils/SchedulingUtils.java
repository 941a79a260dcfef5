/*
 * Builds schedule definitions and email notification data for the scheduling work engine, and runs
 * the email workflow once a scheduled task has finished. createSchedule picks a builder by
 * SCHEDULE_TYPE, and the builder adds Schedule rows plus Periodic, Calendar or Composite rows to
 * one DataObject. It then registers that DataObject, adds email rows to the task input and
 * schedules the named workflow with that input. It finally adjusts the stored Scheduled_Task row
 * and turns on audit for the workflow. Later, executeEmailWorkFlow reads the NCMEmailRecipients
 * row saved here by instance id and decides whether to send mail.
 */
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.service.WorkEngineService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulingUtils
{
    /**
     * Each instance gets its own logger; getInstance normally hands out one shared instance.
     */
    private Logger logger =Logger.getLogger(SchedulingUtils.class.getName());
	private static SchedulingUtils schedulingUtils = null;

	public SchedulingUtils()
	{
	}	

	/**
	 * The map must hold both IsDeviceGroupSelected and IsFileOptionSelected as Booleans, because a
	 * missing key fails on unboxing. The Task_Input row must already be in taskInput so its
	 * INSTANCE_ID can link the added rows.
	 */
	public void fillDGInfoInDataObject(HashMap deviceGroupMap, DataObject taskInput) throws Exception
	{
		Object instanceId = taskInput.getFirstValue("Task_Input","INSTANCE_ID");
		boolean dg_selected  = ((Boolean)deviceGroupMap.get("IsDeviceGroupSelected")).booleanValue();
		boolean isFileSelected= ((Boolean) deviceGroupMap.get("IsFileOptionSelected")).booleanValue();
		// When the file option is chosen, no device group or query rows are added at all.
		if(isFileSelected)
			return;
		if(dg_selected)
		{
			Object dg_id = deviceGroupMap.get("DEVICE_GROUP_ID");
			Row backup_dg_row = new Row("NCMPollingDeviceGroup");

			backup_dg_row.set("INSTANCE_ID",instanceId);
			backup_dg_row.set("DEVICE_GROUP_ID",dg_id);
			taskInput.addRow(backup_dg_row);
		}
		else
		{
			// A custom device selection arrives as a SelectQuery. It is stored in the same
			// DataObject, and NCMPollingCriteria points to it through the QUERYID of the stored
			// query row.
			SelectQuery sq = (SelectQuery)deviceGroupMap.get("SELECTQUERY");
			Row sq_row = QueryUtil.addSelectQueryIntoDO(sq,taskInput);
			Row polling_criteria= new Row("NCMPollingCriteria");		 
			polling_criteria.set("INSTANCE_ID",instanceId);
			polling_criteria.set("QUERYID",sq_row.get("QUERYID"));
			taskInput.addRow(polling_criteria);
		}
	}
			
	/**
	 * Delegates with no notification conditions, so no notify flag is set on the recipients row.
	 */
	public DataObject createSchedule(String scheduleName, String workFlowName, String fromAddress, String[] toAddress, String subject,
		DataObject taskInput, HashMap prop, String taskType, Long loginID) throws Exception
	{
        return createSchedule(scheduleName, workFlowName, fromAddress, toAddress, subject, taskInput, prop, taskType, loginID, null, null, null);
    }
        
    /**
     * The order of steps matters. Email rows are added to taskInput before scheduleWorkFlow so
     * they go in with the task input. The Scheduled_Task row can be fetched only after
     * scheduleWorkFlow returns its SCHEDULE_ID.
     */
    public DataObject createSchedule(String scheduleName, String workFlowName, String fromAddress, String[] toAddress, String subject,
            DataObject taskInput, HashMap prop, String taskType, Long loginID, String notifCondition, String config_Change_Condition, String includeConfigChangesInMail) throws Exception
        {
		logger.log(Level.FINER,"Create Scheduler in SchedulingUtils called, Schedule Name :" +scheduleName);
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

		WorkEngineService weService = (WorkEngineService)ServiceUtil.lookup("WorkEngineService");
		String adminStatus = "Enabled";

		DataObject schedule = persistence.constructDataObject();

		// SCHEDULE_TYPE must be one of the five values tested below. For any other value
		// scheduleRow stays null, and reading its SCHEDULE_ID throws before anything is
		// registered.
		String scheduleType = (String) prop.get("SCHEDULE_TYPE");
		Row scheduleRow = null;

		if ("Hourly".equals(scheduleType))
		{
			scheduleRow =  createHourlySchedule(scheduleName, adminStatus, prop, schedule);
		}
		else if ("Daily".equals(scheduleType))
		{
			scheduleRow =  createDailySchedule(scheduleName, adminStatus, prop, schedule);
		}
		else if ("Weekly".equals(scheduleType))
		{
			// A null original schedule row makes the weekly and monthly builders create their own
			// Schedule rows.
			scheduleRow = createWeeklySchedule(scheduleName, adminStatus, prop, schedule,null);
		}
		else if ("Monthly".equals(scheduleType))
		{
			scheduleRow =  createMonthlySchedule(scheduleName, adminStatus, prop, schedule,null);
		}
		else if ("Once Only".equals(scheduleType))
		{
			scheduleRow =  scheduleOnce(scheduleName, adminStatus, prop, schedule);
		}

		// For multi-day or multi-month schedules, scheduleRow is the top composite schedule, so
		// NCMSchedule records the schedule that the workflow runs on.
		Row ncmScheduleRow = new Row("NCMSchedule");
		ncmScheduleRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		ncmScheduleRow.set("LOGIN_ID",loginID);
		ncmScheduleRow.set("TASK_TYPE",taskType);
		ncmScheduleRow.set("RECURRENCE_TYPE",scheduleType);
		ncmScheduleRow.set("RECURRENCE_DETAILS",(String) prop.get("RECURRENCE_DETAILS"));
		schedule.addRow(ncmScheduleRow);

		logger.log(Level.FINER,"Creating Schedule for " +  scheduleName + " Schedule DO is "+ schedule);
		logger.log(Level.FINER,"Creating Schedule for " +  scheduleName + " Task Input DO is "+ taskInput);

		weService.createSchedule(schedule);

		logger.log(Level.FINER,"Saving Email Info");
		saveEmailInfo(scheduleName,fromAddress,toAddress,subject,taskInput,notifCondition,config_Change_Condition,includeConfigChangesInMail);

		logger.log(Level.FINE,"Scheduling Workflow " + workFlowName + " for schedule " + scheduleName);

                DataObject retDO = weService.scheduleWorkFlow(scheduleName,workFlowName,taskInput);
                // The SCHEDULE_ID read back from the returned task input is used to find the
                // Scheduled_Task row that the work engine created.
                Long scheduleID = (Long)retDO.getFirstValue("Task_Input","SCHEDULE_ID");
		logger.finest("Schedule ID for updating transaction time is ... "+scheduleID);

		Criteria criteria = new Criteria(new Column("Scheduled_Task","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		DataObject scheduledWFDO = persistence.get("Scheduled_Task",criteria);
		logger.finest("scheduledWFDO is ... "+scheduledWFDO);
		Row scheduledWorkflowRow = scheduledWFDO.getFirstRow("Scheduled_Task");
                // These fixed settings are written over whatever scheduleWorkFlow stored, then
                // saved with persistence.update.
                scheduledWorkflowRow.set("TRANSACTION_TIME",new Integer(18000));
		scheduledWorkflowRow.set("SKIP_MISSED_SCHEDULE",new Boolean(true));
		scheduledWorkflowRow.set("SCHEDULE_MODE",new Integer(0));
		scheduledWFDO.updateRow(scheduledWorkflowRow);
		logger.finest("After updating scheduledWFDO is ... "+scheduledWFDO);
		persistence.update(scheduledWFDO);

		weService.setScheduledWorkFlowAuditStatus(scheduleName,workFlowName,true);
		return schedule;
	}

	/**
	 * Follows the same register, schedule and adjust sequence as createSchedule, but it runs a
	 * fixed workflow on a minutes-based periodic schedule. It adds no NCMSchedule or email rows.
	 */
	public DataObject createPeriodicScheduleForADSync(String scheduleName, long startDate, long timePeriod) throws Exception
	{
		logger.log(Level.FINER,"Create Scheduler in SchedulingUtils called, Schedule Name :" +scheduleName);
		String workFlowName = "ADSyncWorkFlow";
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		WorkEngineService weService = (WorkEngineService)ServiceUtil.lookup("WorkEngineService");
		String adminStatus = "Enabled";

		DataObject scheduleDO = createADSyncScheduleDO(scheduleName, startDate, timePeriod);
		DataObject taskInputDO = persistence.constructDataObject();
		// The workflow receives a task input that holds only one empty Task_Input row.
		Row taskRow=new Row("Task_Input");
		taskInputDO.addRow(taskRow);

		logger.log(Level.FINEST,"Creating Schedule for " +  scheduleName + " Schedule DO is "+ scheduleDO);

		weService.createSchedule(scheduleDO);

		DataObject retDO = weService.scheduleWorkFlow(scheduleName,workFlowName,taskInputDO);
        Long scheduleID = (Long)retDO.getFirstValue("Task_Input","SCHEDULE_ID");
		logger.finest("Schedule ID for updating transaction time is ... "+scheduleID);
		Criteria criteria = new Criteria(new Column("Scheduled_Task","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		DataObject scheduledWFDO = persistence.get("Scheduled_Task",criteria);
		logger.finest("scheduledWFDO is ... "+scheduledWFDO);
		Row scheduledWorkflowRow = scheduledWFDO.getFirstRow("Scheduled_Task");
                scheduledWorkflowRow.set("TRANSACTION_TIME",new Integer(18000));
		scheduledWorkflowRow.set("SKIP_MISSED_SCHEDULE",new Boolean(true));
		scheduledWorkflowRow.set("SCHEDULE_MODE",new Integer(0));
		scheduledWFDO.updateRow(scheduledWorkflowRow);
		logger.finest("After updating scheduledWFDO is ... "+scheduledWFDO);
		persistence.update(scheduledWFDO);
		weService.setScheduledWorkFlowAuditStatus(scheduleName,workFlowName,true);
		return scheduleDO;
	}

	/**
	 * Returns an unsaved DataObject holding one Schedule row and one Periodic row that repeats
	 * every timePeriod minutes from startDate, given in epoch milliseconds.
	 */
	public DataObject createADSyncScheduleDO(String scheduleName, long startDate, long timePeriod) throws Exception
	{
		DataObject dobj = NCMLookupUtil.getInstance().getPersistence().constructDataObject();
		Row scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME",scheduleName);
		dobj.addRow(scheduleRow);

		Row perScheduleRow = new Row("Periodic");
		perScheduleRow.set("START_DATE",new Timestamp(startDate));
		perScheduleRow.set("TIME_PERIOD",new Long(timePeriod));
		perScheduleRow.set("UNIT_OF_TIME","minutes");
		// The Periodic row is tied to its Schedule by copying SCHEDULE_ID from the Schedule row
		// before either is saved.
		perScheduleRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		dobj.addRow(perScheduleRow);

		return dobj;
	}


	 

	/**
	 * Maps "Disabled" to 4 and every other status to 3. A null status throws, because equals is
	 * called on it.
	 */
	private Integer getAdminStatusIntValue( String adminStatus )
	{
		int value = 3;
		if ( adminStatus.equals("Disabled") )
		{
			value = 4;
		}
		return new Integer(value);
	}

	/**
	 * Hourly schedules are one Schedule row plus a Periodic row; the adminStatus argument is not
	 * read here.
	 */
	private Row createHourlySchedule(String scheduleName, String adminStatus, HashMap prop, DataObject scheduleDO) throws Exception
	{
		
		Row scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME",scheduleName);
		scheduleDO.addRow(scheduleRow);

		createHourlyPeriodicRow(scheduleRow, prop, scheduleDO);

		return scheduleRow;
	}

	/**
	 * START_DATE must be a Long in epoch milliseconds and TIME_PERIOD a Long count of hours. For
	 * example, TIME_PERIOD 6 repeats every six hours from the start instant.
	 */
	public void createHourlyPeriodicRow(Row scheduleRow, HashMap prop, DataObject scheduleDO)  throws Exception
	{
		Row perScheduleRow = new Row("Periodic");
		perScheduleRow.set("START_DATE",new Timestamp(((Long) prop.get("START_DATE")).longValue()));
		perScheduleRow.set("TIME_PERIOD",(Long) prop.get("TIME_PERIOD"));
		perScheduleRow.set("UNIT_OF_TIME","Hours");
		perScheduleRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		scheduleDO.addRow(perScheduleRow);
	}

	private Row createDailySchedule(String scheduleName, String adminStatus, HashMap prop, DataObject scheduleDO) throws Exception
	{
		Row scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME",scheduleName);
		scheduleDO.addRow(scheduleRow);

		createDailyCalendarRow(scheduleRow, prop, scheduleDO);

		return scheduleRow;
	}

	/**
	 * DATE_OF_MONTH and MONTH_OF_YEAR are copied as they are, so either may be null when the map
	 * lacks them.
	 */
	public void createDailyCalendarRow(Row scheduleRow, HashMap prop, DataObject scheduleDO) throws Exception
	{
		Row calScheduleRow = new Row("Calendar");
		calScheduleRow.set("REPEAT_FREQUENCY","Daily");
		setTimeOfDay(prop, calScheduleRow);
		calScheduleRow.set("DATE_OF_MONTH",(Integer) prop.get("DATE_OF_MONTH") );
		calScheduleRow.set("MONTH_OF_YEAR",(Integer) prop.get("MONTH_OF_YEAR") );
		calScheduleRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		scheduleDO.addRow(calScheduleRow);
	}

	/**
	 * Creates one Calendar schedule per day in DAYS_OF_WEEK. With more than one day, it chains
	 * them pairwise with union Composite rows and returns the top Schedule. When orgScheduleRow is
	 * given, that row is reused, either as the single day's schedule or as the top composite, and
	 * it keeps its own name. An empty day list adds nothing and returns null.
	 */
	public Row createWeeklySchedule(String scheduleName, String adminStatus, HashMap prop, DataObject scheduleDO,Row orgScheduleRow) throws Exception
	{
		ArrayList listOfDays = (ArrayList) prop.get("DAYS_OF_WEEK");
		int size = listOfDays.size();

		for ( int i=0; i<size; i++ )
		{
			Row scheduleRow = null;
                        // A new Schedule row is needed unless there is exactly one day and a
                        // caller-supplied row to attach it to. Multiple days get numbered names
                        // such as name_0 and name_1.
                        if (size > 1 || (size == 1 && orgScheduleRow == null)) {
                            scheduleRow = new Row("Schedule");
                            if(size > 1)
			        scheduleRow.set("SCHEDULE_NAME",scheduleName+"_"+i);
			    else
				scheduleRow.set("SCHEDULE_NAME",scheduleName);
			    scheduleDO.addRow(scheduleRow);
                        }else {
                            scheduleRow = orgScheduleRow;
                        }

			Row calScheduleRow = new Row("Calendar");
			calScheduleRow.set("REPEAT_FREQUENCY","Weekly");
			setTimeOfDay(prop, calScheduleRow);
			calScheduleRow.set("DAY_OF_WEEK",(Integer) listOfDays.get(i));
			calScheduleRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID") );
			scheduleDO.addRow(calScheduleRow);

			// A single day needs no composite, so the method returns right after adding its
			// Calendar row.
			if (size == 1)
			{
				return scheduleRow;
			}
		}
		if (size > 1)
		{
			// Chain the per-day calendar schedules together with union composites
			Iterator iter = scheduleDO.getRows("Calendar");
			Iterator iterSchedule = scheduleDO.getRows("Schedule");
			// The first Calendar row seeds the chain. Each later row is unioned with the composite
			// built so far, so n days give n-1 composites.
			Row previousRow = (Row) iter.next();
			int j = 0;
                        Row scheduleRow = null;

			while (iter.hasNext())
			{
				// Trace for days [2,4,6] with no original row: composite A joins the schedules of
				// days 2 and 4 under a schedule named name_0_0. Composite B then joins A with day
				// 6 under name_1_1, and B is renamed to name below and returned.
				Row currentRow = (Row) iter.next();
				Row schRow = (Row) iterSchedule.next();
                                // On the last pair the caller's row becomes the top composite, so
                                // existing references to that schedule now cover the whole union.
                                if (orgScheduleRow != null && !iter.hasNext())
                                    scheduleRow = orgScheduleRow;
                                else {
				    scheduleRow = new Row("Schedule");
				    scheduleRow.set("SCHEDULE_NAME",schRow.get("SCHEDULE_NAME") + "_" + j++);
				    scheduleDO.addRow(scheduleRow);
                                }

				Row compositeRow = new Row("Composite");
				compositeRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
				compositeRow.set("SUB_SCHEDULE_ID1",previousRow.get("SCHEDULE_ID"));
				compositeRow.set("OPERATOR","union");
				compositeRow.set("SUB_SCHEDULE_ID2",currentRow.get("SCHEDULE_ID"));
				scheduleDO.addRow(compositeRow);

				// Composite rows carry their own SCHEDULE_ID, so the next union can refer to the
				// chain built so far.
				previousRow = compositeRow;
			}
                        // Without an original row, the top composite takes the plain schedule name
                        // so it can be found by scheduleName.
                        if (orgScheduleRow == null)
                            scheduleRow.set("SCHEDULE_NAME",scheduleName);

			return scheduleRow;
		}
		return null;
	}

	/**
	 * Builds one Calendar schedule per month in MONTHS_LIST and unions them with the same chaining
	 * and orgScheduleRow reuse rules as createWeeklySchedule. An empty month list returns null.
	 */
	public Row createMonthlySchedule(String scheduleName, String adminStatus, HashMap prop, DataObject scheduleDO, Row orgScheduleRow) throws Exception
	{
		Integer dayOfWeek = (Integer) prop.get("DAY_OF_WEEK");
		Integer dateOfMonth = (Integer) prop.get("DATE_OF_MONTH");

		ArrayList monthsList = (ArrayList) prop.get("MONTHS_LIST");
		int monthsSize = monthsList.size();

		for ( int i=0; i<monthsSize; i++ )
		{
			Row scheduleRow = null;
                        if ( monthsSize > 1 || (monthsSize == 1 && orgScheduleRow == null)) {
			    scheduleRow = new Row("Schedule");
			    if(monthsSize >1)
				scheduleRow.set("SCHEDULE_NAME",scheduleName+"_"+i);
			    else
				scheduleRow.set("SCHEDULE_NAME",scheduleName);
			    scheduleDO.addRow(scheduleRow);
                        }else {
                            scheduleRow = orgScheduleRow;
                        }

			Row calScheduleRow = new Row("Calendar");


			setTimeOfDay(prop, calScheduleRow);
			// When DAY_OF_WEEK is set it takes priority: the entry repeats weekly on that weekday,
			// limited to the month. Otherwise it repeats yearly on DATE_OF_MONTH of that month.
			if ( dayOfWeek != null  )
			{
				calScheduleRow.set("REPEAT_FREQUENCY","Weekly");
				calScheduleRow.set("DAY_OF_WEEK",dayOfWeek);
				calScheduleRow.set("MONTH_OF_YEAR",(Integer) monthsList.get(i));
			}
			else
			{
				calScheduleRow.set("REPEAT_FREQUENCY","Yearly");
				calScheduleRow.set("DATE_OF_MONTH",dateOfMonth);
				calScheduleRow.set("MONTH_OF_YEAR",(Integer) monthsList.get(i));
			}
			calScheduleRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
			scheduleDO.addRow(calScheduleRow);

			// With one month, the Calendar row alone defines the schedule and no composite is
			// built.
			if (monthsSize == 1)
			{
				return scheduleRow;
			}
		}
		if (monthsSize > 1)
		{
			// Chain the per-month calendar schedules together with union composites
			Iterator iter = scheduleDO.getRows("Calendar");
			Iterator iterSchedule = scheduleDO.getRows("Schedule");
			Row previousRow = (Row) iter.next();
			int j = 0;
                        Row scheduleRow = null;
			while (iter.hasNext())
			{
				// For months [1,7] with no original row, a single composite named name_0_0 unions
				// the two monthly schedules. It is then renamed to name.
				Row currentRow = (Row) iter.next();
				Row schRow = (Row) iterSchedule.next();
                                if (orgScheduleRow != null && !iter.hasNext())
                                   scheduleRow = orgScheduleRow;
                                else {
				    scheduleRow = new Row("Schedule");
				    scheduleRow.set("SCHEDULE_NAME",schRow.get("SCHEDULE_NAME") + "_" + j++);
				    scheduleDO.addRow(scheduleRow);
                                }

				Row compositeRow = new Row("Composite");
				compositeRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
				compositeRow.set("SUB_SCHEDULE_ID1",previousRow.get("SCHEDULE_ID"));
				compositeRow.set("OPERATOR","union");
				compositeRow.set("SUB_SCHEDULE_ID2",currentRow.get("SCHEDULE_ID"));
				scheduleDO.addRow(compositeRow);

				previousRow = compositeRow;
			}
                        if (orgScheduleRow == null)
                            scheduleRow.set("SCHEDULE_NAME",scheduleName);

			return scheduleRow;
		}
		return null;
	}

	/**
	 * A one-time run is a Schedule row plus a Periodic row whose start and end are equal.
	 */
	private Row scheduleOnce(String scheduleName, String adminStatus, HashMap prop, DataObject scheduleDO) throws Exception
	{
		Row scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME",scheduleName);
		scheduleDO.addRow(scheduleRow);

		createOnceOnlyPeriodicRow(scheduleRow, prop, scheduleDO);
		return scheduleRow;
	}

	/**
	 * With START_DATE equal to END_DATE and a zero-second period, the periodic schedule fires only
	 * at that one instant.
	 */
	public void createOnceOnlyPeriodicRow(Row scheduleRow, HashMap prop, DataObject scheduleDO) throws Exception
	{
		Row perScheduleRow = new Row("Periodic");
		Timestamp timeStamp = new Timestamp(((Long) prop.get("START_DATE")).longValue());
		perScheduleRow.set("START_DATE",timeStamp);
		perScheduleRow.set("END_DATE",timeStamp);
		perScheduleRow.set("TIME_PERIOD",new Long(0));
		perScheduleRow.set("UNIT_OF_TIME","Seconds");
		perScheduleRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		scheduleDO.addRow(perScheduleRow);
	}

	/**
	 * TIME_OF_DAY must be a Float. It is multiplied by 60 and truncated to whole minutes, so 13.5
	 * becomes 810 and 9.999 becomes 599. A missing value throws on unboxing.
	 */
	private void setTimeOfDay(HashMap prop, Row calScheduleRow)
	{
		Float timeOfDay = (Float) prop.get("TIME_OF_DAY");
		float minutesConvertToFloat = (timeOfDay.floatValue())*60;
		long timeInMinutes = (long) minutesConvertToFloat;
		calScheduleRow.set("TIME_OF_DAY",new Long(timeInMinutes));
		calScheduleRow.set("UNIT_OF_TIME","Minutes");
	}

	/**
	 * Adds the email rows to the task input DataObject, which is passed here as emailInfo, so they
	 * are saved along with it by scheduleWorkFlow. INSTANCE_ID is read from the existing
	 * Task_Input row.
	 */
	private void saveEmailInfo(String scheduleName, String fromAddress, String[] toAddress, String subject, DataObject emailInfo, String notifCondition, String config_Change_Condition, String includeConfigChangeInMail) throws Exception
	{
		logger.log(Level.FINEST,"saveEmailInfo called, Schedule Name :", scheduleName);
		Object taskInputInstanceId = emailInfo.getFirstValue("Task_Input","INSTANCE_ID");

		Row emailRow = new Row("Email_Task_Input");
		emailRow.set("FROM_ADDRESS",fromAddress);
		emailRow.set("SUBJECT",subject);
		emailInfo.addRow(emailRow);

		if(toAddress != null)
		{
			Row toRow = null;
			int len = toAddress.length;
			for(int i=0;i<len;i++)
			{
				toRow = new Row("To_Address");
				// Each recipient row is tied to the email row through INPUT_ID. findRow skips a
				// repeated address, so a duplicate in toAddress adds only one row.
				toRow.set("INPUT_ID",emailRow.get("INPUT_ID"));
				toRow.set("TO_ADDRESS",toAddress[i]);
				if(emailInfo.findRow(toRow) == null)
					emailInfo.addRow(toRow);
			}
		}
		// This row links the task instance to its email input. executeEmailWorkFlow later reads it
		// by INSTANCE_ID.
		Row emailRecipientsRow = new Row("NCMEmailRecipients");
		emailRecipientsRow.set("INSTANCE_ID",taskInputInstanceId);
		emailRecipientsRow.set("INPUT_ID",emailRow.get("INPUT_ID"));

		if (includeConfigChangeInMail !=null)
			emailRecipientsRow.set("EXCLUDE_CONFIG_CHANGE_INMAIL",Boolean.valueOf(includeConfigChangeInMail));

		// The notify flags are set only for the exact string "true"; anything else leaves the
		// column unset.
		if(notifCondition !=null && notifCondition.equals("true"))
		{
			emailRecipientsRow.set("NOTIFY_ON_ERROR",new Boolean(true) );
		}
           
		if(config_Change_Condition !=null && config_Change_Condition.equals("true"))
		{	
			emailRecipientsRow.set("NOTIFY_ON_CONFIG_CHANGE",Boolean.TRUE);
		}
	
		logger.log(Level.FINEST,"Adding entry in NCMEmailRecipients table",emailRecipientsRow);
		emailInfo.addRow(emailRecipientsRow);
	}

	/**
	 * Sends the message with no attachment and no error or config-change event. It therefore mails
	 * only when the recipients row has both notify flags off.
	 */
	public void executeEmailWorkFlow(Object taskInputInstance, String emailMessage) throws Exception
	{
		executeEmailWorkFlow(taskInputInstance, emailMessage, null, false, false);
	}


	public void executeEmailWorkFlow(Object taskInputInstance, String emailMessage,  boolean errorOccured,boolean configChanged) throws Exception
	{
		executeEmailWorkFlow(taskInputInstance, emailMessage,  null, errorOccured,  configChanged );
        }
	/**
	 * Reads the recipients row saved by saveEmailInfo for this instance. Both notify flags must be
	 * stored as non-null Booleans, or unboxing them throws.
	 */
	public void executeEmailWorkFlow(Object taskInputInstance, String emailMessage, String attachmentPath, boolean errorOccured, boolean configChanged) throws Exception
	{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		Row emailRecipientsRow = new Row("NCMEmailRecipients");
		emailRecipientsRow.set("INSTANCE_ID",taskInputInstance);
		DataObject dObj = persistence.get("NCMEmailRecipients",emailRecipientsRow);

		boolean notifyOnError = ((Boolean) dObj.getFirstValue("NCMEmailRecipients","NOTIFY_ON_ERROR")).booleanValue();
		boolean notifyOnConfigChange = ((Boolean) dObj.getFirstValue("NCMEmailRecipients","NOTIFY_ON_CONFIG_CHANGE")).booleanValue();

		logger.finest("Notify on Error : "+notifyOnError+"the backup error is is--"+errorOccured);
		logger.finest("Notify on config change : "+notifyOnConfigChange+"--the config changed error is--"+configChanged);

	        boolean send_mail_on_backup_failure = false;
		boolean send_mail_on_config_change = false;
		
		if ( notifyOnError && errorOccured )
		{
			send_mail_on_backup_failure = true;
		}
		
		if ( notifyOnConfigChange && configChanged )
		{
			send_mail_on_config_change = true;
		}
		
		// If neither notify flag is set, mail is always sent. If either flag is set, mail goes out
		// only when an event it covers happened. For example, error notification on with
		// configChanged true and errorOccured false means no mail.
		if(!notifyOnError && !notifyOnConfigChange )
		{
		}
		else if ( send_mail_on_backup_failure || send_mail_on_config_change )
		{
		}
		else
		{
			logger.finest("Not going to send mail...");
			return;
		}
		Long inputId = (Long)dObj.getFirstValue("NCMEmailRecipients","INPUT_ID");
		logger.log(Level.FINEST, "Email Task Input Id :", inputId);

		Criteria criteria = new Criteria(new Column("To_Address","INPUT_ID"),inputId,QueryConstants.EQUAL);
		DataObject toAddrDO=persistence.get("To_Address",criteria);
		Iterator toAddrCountItr = toAddrDO.getRows("To_Address");
		int toAddrCount = 0;
		while ( toAddrCountItr.hasNext()){
			toAddrCountItr.next();
			toAddrCount++;
		}
		// With no stored recipients, the workflow is skipped.
		if(toAddrCount == 0){
			return;
		}
		Row emailRow = new Row("Email_Task_Input");
		emailRow.set("INPUT_ID",inputId);
		dObj = persistence.get("Email_Task_Input",emailRow);
		emailRow =dObj.getFirstRow("Email_Task_Input");
		// The message text is set only on the row copied into the outgoing DataObject; this method
		// never saves it back.
		emailRow.set("MESSAGE",emailMessage);

		DataObject emailInfo=persistence.constructDataObject();
		emailInfo.addRow(emailRow);

		Iterator iterator=toAddrDO.getRows("To_Address");
		Row toRow = null;
		while(iterator.hasNext())
		{
			toRow =(Row) iterator.next();
			emailInfo.addRow(toRow);
		}
		// An attachment row is added only when a path is given, tied to the same INPUT_ID.
		if ( attachmentPath != null )
		{
			Row attachRow = new Row("Attachment_Input");
			attachRow.set("INPUT_ID",emailRow.get("INPUT_ID"));
			attachRow.set("FILE_PATH",attachmentPath);
			emailInfo.addRow(attachRow);
		}
                
                WorkFlowMessage message = new WorkFlowMessage();
                message.addUserView(emailInfo);

                logger.log(Level.FINEST,"Initializing Email WF");
                WorkEngine we = NCMWorkFlowUtil.getInstance().getWorkEngine();
		// The message must be initialized for the email workflow before it is executed.
		we.initWorkFlowMessage("PollingEMailTask",message);

                logger.log(Level.FINEST,"Executing Email WF", message);
                we.executeWorkFlow(message);
	}

	/**
	 * Creates the shared instance on first call and then returns it; the public constructor still
	 * allows separate instances.
	 */
	public static SchedulingUtils getInstance()
	{
		if ( schedulingUtils == null )
		{
			schedulingUtils = new SchedulingUtils();
		}
		return schedulingUtils;
	}

    /**
     * The store must hold a TaskInput DataObject with a Task_Input row. The login name of the user
     * who created that schedule is recorded with the result file path as the audit info for the
     * run.
     */
    public void addScheduleAudit(ObjectStore store, String relativeFilePathName) throws Exception{
            DataObject dObj = (DataObject)store.getObject("TaskInput");
            Row taskInputRow = dObj.getFirstRow("Task_Input");
            Object scheduleId = taskInputRow.get("SCHEDULE_ID");
            String loginName = NCMServerUtil.getScheduleCreatedLoginName(scheduleId);
            
            Row scheduleResultAuditRow = new Row("NCMScheduleResultAudit");
            scheduleResultAuditRow.set("FILEPATH", relativeFilePathName);
            scheduleResultAuditRow.set("LOGIN_NAME",loginName);
            DataObject scheduleResultAuditDO = new WritableDataObject();
            scheduleResultAuditDO.addRow(scheduleResultAuditRow);
            store.setAuditInfo(scheduleResultAuditDO);
    }
}
