/*
 * Sets up, runs and reports two disaster-recovery jobs: a database backup and an export of device
 * configurations. updateSchedule takes the settings from an HTTP request, writes them into the
 * job's Default_Task_Input variables and its Calendar row, and passes the result to the Scheduler.
 * It then calls updateEmailInfo to store who is told about each run. getValuesToDisplay reads the
 * same rows back for a page. backupDatabase and exportConfigurations use shared static running
 * flags so that only one run of each job goes at a time, and write an audit row when they finish.
 * executeEmailWorkFlow sends the HTML mail built by getEmailMessage through the work engine.
 */
package com.adventnet.ncm.client.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.schedule.ScheduleUtils;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.ncm.utilities.BackupConfigUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.WorkFlowMessage;

import java.io.File;
import java.io.FileFilter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DisasterRecoveryUtil
{
	private static Logger logger =  Logger.getLogger(DisasterRecoveryUtil.class.getName());
	/**
	 * Job type codes. They are written to NCMDisasterExecAudit.TYPE and NCMEmailRecipientsDR.TYPE,
	 * and getEmailMessage compares against them; any value other than CONFIG_EXPORT is handled
	 * there as a database backup.
	 */
	public static final String CONFIG_EXPORT = "CONFIG_EXPORT";
	public static final String DB_BACKUP = "DB_BACKUP";
	public static final String DELETE_CR = "DELETE_CR";
	public static final String RETRIEVE_PASSWORD_PMP = "RETRIEVE_PASSWORD_PMP";
	/**
	 * Values for the audit EXECUTION_TYPE column. backupDatabase always records
	 * SCHEDULED_EXECUTION, while exportConfigurations records whatever its caller passes.
	 */
	public static final String MANUAL_EXECUTION = "MANUAL";
	public static final String SCHEDULED_EXECUTION = "SCHEDULED";
	public static final String FAILURE = "FAILURE";
	public static final String SUCCESS = "SUCCESS";
	/**
	 * Audit ANNOTATION texts that go with the SUCCESS and FAILURE statuses.
	 */
	public static final String SUCCESS_COMMENTS = "Operation is executed successfully.";
	public static final String FAILURE_COMMENTS = "Error occurred while executing this operation."; 
	
	/**
	 * Values of the SCHEDULE_TYPE request parameter. updateSchedule also accepts "NEVER", which
	 * has no constant here.
	 */
	public static final String SCHEDULE_DAILY = "DAILY";
	public static final String SCHEDULE_WEEKLY = "WEEKLY";
	public static final String SCHEDULE_MONTHLY = "MONTHLY";
	/**
	 * Each of these names is used both as a request parameter and as a Default_Task_Input
	 * VARIABLE_NAME, so the form field and the stored variable share one spelling.
	 */
	public static final String MAINTAIN_BACKUP_ENABLED = "MAINTAIN_BACKUP_ENABLED";
	public static final String MAINTAIN_BACKUP_SIZE = "MAINTAIN_BACKUP_SIZE";
	public static final String EMAIL_ONLY_ON_FAILURE = "EMAIL_ONLY_ON_FAILURE";
	/**
	 * The value of this parameter is also the prefix of the timer parameter names; for example,
	 * WEEKLY gives WEEKLY_TIMER_HOURS and WEEKLY_TIMER_MINUTES.
	 */
	public static final String SCHEDULE_TYPE = "SCHEDULE_TYPE";
	public static final String WEEKLY_SCHEDULE = "WEEKLY_SCHEDULE";
	public static final String MONTHLY_SCHEDULE = "MONTHLY_SCHEDULE";
	public static final String TIMER_HOURS = "TIMER_HOURS";
	public static final String TIMER_MINUTES = "TIMER_MINUTES";
	public static final String NEXT_SCHEDULE_TIME = "NEXT_SCHEDULE_TIME";
	/**
	 * Schedule-name prefixes, matched with CONTAINS in getScheduleDO. The workflow names are
	 * matched exactly against TaskEngine_Task.TASK_NAME in getStorageLocation.
	 */
	public static final String CONFIG_EXPORT_SCH_NAME = "ExportConfiguration_";
	public static final String CONFIG_EXPORT_WORKFLOW_NAME = "ExportConfigurationWF";
	public static final String DB_BACKUP_SCH_NAME = "DatabaseBackup_";
	public static final String DB_BACKUP_WORKFLOW_NAME = "DatabaseBackupWF";
	/**
	 * Set only by the private constructor, so it stays null until getInstance has been called at
	 * least once.
	 */
	public static String DB_BACKUP_LOCATION = null;
	
	/**
	 * Set to true under the class lock in backupDatabase and cleared there after the backup call
	 * and again in its finally block.
	 */
	public static volatile boolean IS_DB_BACKUP_RUNNING = false;
	
	/**
	 * Created lazily by getInstance and then reused for every later call.
	 */
	private static DisasterRecoveryUtil disasterRecoveryUtil = null;
	private Persistence persistence = null;
	/**
	 * CSS placed in the head of every notification mail built by getEmailMessage.
	 */
	private String styleTag = null;
	
	/**
	 * The single instance of DisasterRecoveryUtil 
	 * @return DisasterRecoveryUtil
	 */
	public static DisasterRecoveryUtil getInstance()
	{
		// The first call builds the instance. That constructor is also what fills the static
		// DB_BACKUP_LOCATION.
		if(disasterRecoveryUtil == null)
		{
			disasterRecoveryUtil = new DisasterRecoveryUtil();
		}
		return disasterRecoveryUtil;
	}
	
	/**
	 * Initializes persistence, the email styles and the database backup location
	 */
	private DisasterRecoveryUtil() 
	{
		try
		{
			// Every exception in this block is logged and swallowed, so the instance is always
			// created, even when the lookup or the path resolution fails.
			persistence = NCMLookupUtil.getInstance().getPersistence();
			// Styles used for the notification email
			styleTag = "<style>"+
					   ".brand_Line {font: 18px arial, verdana, helvetica, sans-serif bold; color: #0178BA;"+
					   "background: #ffffff; border-bottom: 1px solid #cccccc; padding:0px;}"+
					   ".me_Txt {font: 11px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #4F5050;"+
					   "\tbackground: #ffffff;}"+
					   ".dx_Txt { font: 18px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000;"+
					   "\tbackground: #ffffff;}"+
					   ".rptHdr { font: 15px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #ffffff;"+
					   "\tbackground: #3E8CC2;height: 25px; padding-left: 3px; }"+
					   ".rptTable {font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; }"+
					   ".tablemessageopc{ font-family: verdana, Arial, Helvetica, sans-serif; font-size: 12px; font-weight: normal;}"+
					   ".grayTxt {font-size: 11px;font-family: verdana, arial, helvetica;color: #333333;}"+
					   ".smallTxt {font-size: 11px;font-family: verdana, arial, helvetica;color: #333333;}"+
					   "</style>";
			//defining DB_BACKUP_LOCATION
			String FS = System.getProperty("file.separator");
			// When server.home is not set, ".." is resolved against the working directory.
			// getCanonicalPath then removes the dots; for example, server.home "/opt/app/bin/.."
			// gives "/opt/app/Backup".
			String serverHome = System.getProperty("server.home", "..");
			DB_BACKUP_LOCATION = new File(serverHome).getCanonicalPath()+ FS + "Backup";
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while initializing DisasterRecoveryUtil.",e);
		}
	}
	
	/**
	 * Inserts the audit information for disaster tasks 
	 * @param type -- its either DB Backup or Export Configuration
	 * @param exeType -- It is manual or scheduled
	 * @param startTime
	 * @param endTime
	 * @param status
	 * @param userName
	 * @param comments
	 */
	public void addDisasterConfigExportAudit(String type, String exeType, Long startTime, Long endTime, String status, String userName, String comments)
	{
		try {
			// Builds and inserts one NCMDisasterExecAudit row. startTime and endTime must not be
			// null because longValue is called on them. Any failure is only logged, so a failed
			// audit never breaks the job that called this method.
			DataObject dobj = new WritableDataObject();
			Row auditRow = new Row("NCMDisasterExecAudit");
			auditRow.set("START_TIME",new Timestamp(startTime.longValue()));
			auditRow.set("END_TIME",new Timestamp(endTime.longValue()));
			auditRow.set("STATUS",status);
			auditRow.set("LOGIN_NAME",userName);
			auditRow.set("ANNOTATION",comments);
			auditRow.set("TYPE",type);
			auditRow.set("EXECUTION_TYPE",exeType);
			dobj.addRow(auditRow);
			NCMLookupUtil.getInstance().getPersistence().add(dobj);
		} catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception while adding Disaster ConfigExport audit info.",e);
		}
	}
	
	/**
	 * To update the Email & address details
	 * @param fromAddress
	 * @param toAddress
	 * @param subject
	 * @param taskInputInstanceId
	 * @throws Exception
	 */
	public void updateEmailInfo(String fromAddress, String[] toAddress, String subject, Long taskInputInstanceId, boolean isDatabaseBackup) throws Exception 
	{
		// Finds the existing recipient setup by NCMEmailRecipientsDR.INSTANCE_ID. Because
		// getEmailInfoSQ uses inner joins, a setup with no To_Address rows is not returned and is
		// treated as absent.
		SelectQuery sq = getEmailInfoSQ("NCMEmailRecipientsDR", "INSTANCE_ID", String.valueOf(taskInputInstanceId));
		DataObject emailDO = persistence.get(sq);
		// A null array is handled the same as an empty one, which means "no recipients".
		toAddress = toAddress == null? new String[0] : toAddress;
		boolean isAlreadyAdded = emailDO.containsTable("Email_Task_Input");
		if(isAlreadyAdded)
		{
			Row emailRow = emailDO.getFirstRow("Email_Task_Input");
			// TO_ADDRESS Table
			Object inputID = emailRow.get("INPUT_ID");
			Criteria criteria = new Criteria(new Column("To_Address", "INPUT_ID"),inputID, QueryConstants.EQUAL);
			// All old To_Address rows are removed first, so the new array replaces the old list
			// instead of merging with it. A repeated address becomes a repeated row.
			emailDO.deleteRows("To_Address", criteria);
			if (toAddress.length == 0) {
				// An empty recipient list also deletes the Email_Task_Input row itself, which
				// leaves no mail setup for this job.
				emailDO.deleteRow(emailRow);
			} else {
	        	emailRow.set("FROM_ADDRESS", fromAddress);
    			emailRow.set("SUBJECT",subject);
				emailDO.updateRow(emailRow);
			    Row toRow = null;
			    int len = toAddress.length;
			    for(int i = 0; i < len; i++) {
				   toRow = new Row("To_Address");
				   toRow.set("INPUT_ID", inputID);
				   toRow.set("TO_ADDRESS", toAddress[i]);
				   emailDO.addRow(toRow);
			    }
			}
			// One update call stores the deletions, the changed Email_Task_Input row and the new
			// To_Address rows together.
			persistence.update(emailDO);
		} 
		else 
		{
			// When no setup exists and no recipients are given, nothing is written.
			if (toAddress.length > 0) {
				DataObject newEmailDO = new WritableDataObject();
				//Email_Task_Input table
				Row emailRow = new Row("Email_Task_Input");
				emailRow.set("FROM_ADDRESS", fromAddress);
				emailRow.set("SUBJECT",subject);
				newEmailDO.addRow(emailRow);
			    
				// TO_ADDRESS Table
			    Row toRow = null;
			    int len = toAddress.length;
			    for(int i = 0; i < len; i++) {
					toRow = new Row("To_Address");
					// The INPUT_ID value of the new, unsaved Email_Task_Input row links the
					// To_Address and NCMEmailRecipientsDR rows inside the same data object.
					toRow.set("INPUT_ID", emailRow.get("INPUT_ID"));
					toRow.set("TO_ADDRESS", toAddress[i]);
					newEmailDO.addRow(toRow);
			    }
				// NCMEmailRecipientsDR Table
			    String type = (isDatabaseBackup) ? DB_BACKUP : CONFIG_EXPORT;
				Row drEmailRow = new Row("NCMEmailRecipientsDR");
				drEmailRow.set("INPUT_ID",emailRow.get("INPUT_ID"));
				drEmailRow.set("INSTANCE_ID",taskInputInstanceId);
				drEmailRow.set("TYPE",type);
				newEmailDO.addRow(drEmailRow);
				persistence.add(newEmailDO);
			}
		}
	}
	
	/**
	 * Builds the mail subject from the product name plus the job, for example "<product> -
	 * Database Backup Notification".
	 */
	public String getEmailSubject(boolean isDatabaseBackup) throws Exception
	{
		String productName = NCMMessageUtil.getInstance().getProductName();
		String exportConfig = productName+ " - Export Configuration Notification";
		String dbBackup = productName+ " - Database Backup Notification";
		String message = (isDatabaseBackup) ? dbBackup : exportConfig;
		return message;
	}
	
	/**
	 * To get the task input instance id
	 * @param scheduleID
	 * @return
	 * @throws Exception
	 */
	private Long getTaskInputInstanceId(Long scheduleID) throws Exception 
	{
		// The left join from Schedule is keyed by SCHEDULE_ID, and only the first Task_Input
		// INSTANCE_ID is returned. That ID is the key updateEmailInfo uses for the recipient
		// setup.
		SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
		sq.addSelectColumn(new Column("Task_Input", "*"));
		//Join to get task input in details
		sq.addJoin(new Join("Schedule","Task_Input", new String[] {"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN));
		//Criteria to pass the variable 
		Criteria cri  =  new Criteria(new Column("Schedule","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		sq.setCriteria(cri);
		DataObject dobj = persistence.get(sq);
		return (Long) dobj.getFirstValue("Task_Input","INSTANCE_ID");
	}
	
	/**
	 * Loads one job's Schedule row together with its Calendar, Scheduled_Task, Task_Input and
	 * Default_Task_Input rows. The inner joins drop any schedule that lacks one of these. The name
	 * is matched with CONTAINS, so any schedule whose name includes the prefix qualifies, and
	 * callers read single rows, assuming there is only one match.
	 */
	private DataObject getScheduleDO(String scheduleStartName) throws Exception 
	{
		//Query Framework 
		SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
		//Select columns to get them in dataobject
		sq.addSelectColumn(new Column("Schedule", "*"));
		sq.addSelectColumn(new Column("Calendar", "*"));
		sq.addSelectColumn(new Column("Scheduled_Task", "*"));
		sq.addSelectColumn(new Column("Task_Input", "*"));
		sq.addSelectColumn(new Column("Default_Task_Input", "*"));
		//Joins to get Calendar,Scheduled_Task from Schedule
		sq.addJoin(new Join("Schedule","Calendar", new String[] {"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("Schedule","Scheduled_Task", new String[] {"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
		//Task input in details
		sq.addJoin(new Join("Schedule","Task_Input", new String[] {"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
		//Input parameters to the workflows run from scheduler
		sq.addJoin(new Join("Task_Input","Default_Task_Input", new String[] {"INSTANCE_ID"},new String[]{"INSTANCE_ID"},Join.INNER_JOIN));
		//Criteria to pass the variable 
		Criteria cri  =  new Criteria(new Column("Schedule", "SCHEDULE_NAME"),scheduleStartName,QueryConstants.CONTAINS);
		sq.setCriteria(cri);
		return persistence.get(sq);
	}
	
	
	/**
	 * Saves the schedule form for either job. It updates the storage and option variables,
	 * disables the schedule, rebuilds its Calendar row from the type and time fields, hands the
	 * data to the Scheduler and re-enables it. Last, it replaces the mail recipients. If the type
	 * is NEVER, it stops after saving the variables and leaves the schedule disabled.
	 */
	public void updateSchedule(HttpServletRequest request, boolean isDatabaseBackup) throws Exception
	{
		String schStartName = (isDatabaseBackup) ? DB_BACKUP_SCH_NAME : CONFIG_EXPORT_SCH_NAME;
		String workFlowName = (isDatabaseBackup) ? DB_BACKUP_WORKFLOW_NAME : CONFIG_EXPORT_WORKFLOW_NAME;
		DataObject scheduleDO = new WritableDataObject();
		Scheduler sch = NCMWorkFlowUtil.getInstance().getScheduler();
		// SCHEDULE_TYPE must be present, because equals is called on it later. Its value chooses
		// which pair of timer parameters is read.
		String schedulerType = request.getParameter(SCHEDULE_TYPE);		
		String timerHours = request.getParameter(schedulerType + "_" +TIMER_HOURS);
		String timerMinutes = request.getParameter(schedulerType + "_" +TIMER_MINUTES);
		scheduleDO = getScheduleDO(schStartName);
		String storage = request.getParameter("STORAGE");
		// The storage folder must already exist or be creatable. Otherwise this throws before
		// anything is saved.
		if(isDatabaseBackup)
		{	
			if(!checkAndCreateDirectory(storage, false))
			{
				throw new NCMException("Unable to create database backup directory");
			}
			// findRow uses INSTANCE_ID plus VARIABLE_NAME to find the existing variable. If that
			// variable is missing, nothing is set, because the code never creates it here.
			Row dtcRow = new Row("Default_Task_Input");
			dtcRow.set("INSTANCE_ID", scheduleDO.getFirstValue("Default_Task_Input", "INSTANCE_ID"));
			dtcRow.set("VARIABLE_NAME", "DATABASE_STORAGE");
			dtcRow=scheduleDO.findRow(dtcRow);
			if(dtcRow != null)
			{
				dtcRow.set("VARIABLE_VALUE", storage);
				scheduleDO.updateRow(dtcRow);
			}
	    }
		else
		{
			// Saved as ASSOCIATED_DG, which exportConfigurations later reads to choose the device
			// group to export.
			String DeviceGroupName  = request.getParameter("DG_GROUP_EXPORT");
			Row dtcRow1 = new Row("Default_Task_Input");
			dtcRow1.set("INSTANCE_ID", scheduleDO.getFirstValue("Default_Task_Input", "INSTANCE_ID"));
			dtcRow1.set("VARIABLE_NAME", "ASSOCIATED_DG");
			dtcRow1=scheduleDO.findRow(dtcRow1);
			if(dtcRow1!= null)
			{
				dtcRow1.set("VARIABLE_VALUE", DeviceGroupName);
				scheduleDO.updateRow(dtcRow1);
			}
			// Passing true means that, when KeepAllCurrentConfigs is "true", a dated subfolder is
			// created, while the base path is what gets stored as CONFIG_STORAGE.
			if(!checkAndCreateDirectory(storage, true))
			{
				throw new NCMException("Unable to create configuration storage directory");
			}
			Row dtcRow = new Row("Default_Task_Input");
			dtcRow.set("INSTANCE_ID", scheduleDO.getFirstValue("Default_Task_Input", "INSTANCE_ID"));
			dtcRow.set("VARIABLE_NAME", "CONFIG_STORAGE");
			dtcRow=scheduleDO.findRow(dtcRow);
			if(dtcRow != null)
			{
				dtcRow.set("VARIABLE_VALUE", storage);
				scheduleDO.updateRow(dtcRow);
			}
			Row eRow = new Row("Default_Task_Input");
			eRow.set("INSTANCE_ID", scheduleDO.getFirstValue("Default_Task_Input", "INSTANCE_ID"));
			eRow.set("VARIABLE_NAME", "EMAIL_ONLY_ON_FAILURE");
			eRow=scheduleDO.findRow(eRow);
			if(eRow != null)
			{	
				String email = request.getParameter("EMAIL_ONLY_ON_FAILURE");
				eRow.get("VARIABLE_VALUE").toString();
				// In the export branch, "true" stores true and an absent parameter stores false.
				// Any other value leaves the stored value as it was.
				if(email != null && email.equals("true"))
				{
					eRow.set("VARIABLE_VALUE", "true");
				}
				else if(email == null)
				{
					eRow.set("VARIABLE_VALUE", "false");
				}
				scheduleDO.updateRow(eRow);
			}
	  }
	  Row scheduleRow  = scheduleDO.getRow("Schedule");
	  Long scheduleID = (Long)scheduleRow.get("SCHEDULE_ID");
	  Row oldCalendarRow = scheduleDO.getRow("Calendar");
	  Row calendarRow = new Row("Calendar");
	  Row scheduledWorkflowRow = scheduleDO.getRow("Scheduled_Task");
	  calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
	  String scheduleName  = (String) scheduleRow.get("SCHEDULE_NAME");
	  // The schedule is disabled before it is changed and is enabled again only at the end of the
	  // non-NEVER path.
	  ScheduleUtils.updateScheduleStatus(new long[]{scheduleID},"DISABLE");
	  if(schedulerType.equals("NEVER"))
	  {
		  logger.log(Level.FINEST,"Option 'never' is choosen. Hence schedule status disabled");
		  persistence.update(scheduleDO);
		  return;
	  }
	  String repeatFrequency = "";
	  // Both timer parameters must be numeric, or Long.valueOf throws. For example, 2 hours and 30
	  // minutes is stored as 150.
	  Long timeInMins = getTimeInMinutes(Long.valueOf(timerHours), Long.valueOf(timerMinutes));
	  Integer dayOfWeek = null;
	  Integer dateOfMonth = null;
	  // An unrecognised type leaves repeatFrequency empty and sets neither a day of the week nor a
	  // date of the month.
	  if(schedulerType.equals(SCHEDULE_DAILY))
	  {
		  repeatFrequency = "daily";
	  }
	  else if(schedulerType.equals(SCHEDULE_WEEKLY))
	  {
		  repeatFrequency = "weekly";
		  String weekSchedule = request.getParameter(WEEKLY_SCHEDULE) ;
		  // WEEKLY_SCHEDULE and MONTHLY_SCHEDULE must parse as integers. They become DAY_OF_WEEK
		  // and DATE_OF_MONTH.
		  dayOfWeek = Integer.valueOf(weekSchedule);
	  }
	  else if(schedulerType.equals(SCHEDULE_MONTHLY))
	  {
		  repeatFrequency = "monthly";
		  String monthSchedule = request.getParameter(MONTHLY_SCHEDULE) ;
		  dateOfMonth = Integer.valueOf(monthSchedule);
	  }
	  calendarRow.set("TIME_OF_DAY", timeInMins);
	  calendarRow.set("UNIT_OF_TIME", "minutes");
	  calendarRow.set("REPEAT_FREQUENCY", repeatFrequency);
	  if(dayOfWeek != null)
	  {
		  calendarRow.set("DAY_OF_WEEK", dayOfWeek);
	  }
	  if(dateOfMonth != null)
	  {
		  calendarRow.set("DATE_OF_MONTH", dateOfMonth);
	  }
	  // The old Calendar row is deleted and this update is stored first. The new Calendar row is
	  // added only to the returned data object afterwards, so it reaches the Scheduler through
	  // sch.updateSchedule rather than through this persistence call.
	  scheduleDO.deleteRow(oldCalendarRow);
	  scheduledWorkflowRow.set("SCHEDULE_MODE", new Integer(0));
	  scheduleDO.updateRow(scheduledWorkflowRow);
	  scheduleDO=persistence.update(scheduleDO);
	  scheduleDO.addRow(calendarRow);
	  if(isDatabaseBackup)
	  {
		  	// Boolean parsing of the string gives true only for "true" in any letter case; a
		  	// missing parameter gives false.
		  	boolean isMBEnabledNow = (new Boolean(request.getParameter(MAINTAIN_BACKUP_ENABLED))).booleanValue();
		  	String backupSize = request.getParameter(MAINTAIN_BACKUP_SIZE);
		  	Iterator it = scheduleDO.getRows("Default_Task_Input");
		  	while(it.hasNext())
		  	{
			  	Row defaultTaskConf = (Row) it.next();
			  	String constName = (String) defaultTaskConf.get("VARIABLE_NAME");
			  	if(MAINTAIN_BACKUP_ENABLED.equals(constName))
			  	{
				  	defaultTaskConf.set("VARIABLE_VALUE",""+isMBEnabledNow);
			  	}
			  	else if(MAINTAIN_BACKUP_SIZE.equals(constName))
			  	{
				  	// The backup count is overwritten only while retention is enabled, so turning
				  	// retention off keeps the last size.
				  	if(isMBEnabledNow)
					{
					  defaultTaskConf.set("VARIABLE_VALUE",""+backupSize);
				    }
			  	}
		  		else if(EMAIL_ONLY_ON_FAILURE.equals(constName))
		  		{
		  			// In the backup branch, any value at all for this parameter counts as true,
		  			// unlike the export branch above, which requires "true".
		  			String email = request.getParameter("EMAIL_ONLY_ON_FAILURE");
		  			if(email != null)
		  			{
		  				defaultTaskConf.set("VARIABLE_VALUE","true");
		  			} else
		  			{
		  				defaultTaskConf.set("VARIABLE_VALUE","false");
		  			}
		  		}
				scheduleDO.updateRow(defaultTaskConf);
		  	}
	  }
	  sch.updateSchedule(scheduleDO);
	  ScheduleUtils.updateScheduleStatus(new long[]{scheduleID},"ENABLE");
	  String fromAddress = NCMClientUtil.getInstance().getDefaultFromAddress();
	  // TO_ADDRESS must be present. StringTokenizer skips empty pieces but keeps spaces inside
	  // them; for example, "ops, dba,,audit" gives "ops", " dba" and "audit".
	  String toAddrStr = request.getParameter("TO_ADDRESS").trim();
	  ArrayList toAddresses = new ArrayList();
	  StringTokenizer strTok = new StringTokenizer(toAddrStr,",");
	  while (strTok.hasMoreTokens())
	  {
		  toAddresses.add(strTok.nextToken());
	  }
	  String[] toAddress = (String [])toAddresses.toArray(new String[toAddresses.size()]);
	  String subject = getEmailSubject(isDatabaseBackup);
	  // An empty TO_ADDRESS string leads updateEmailInfo to remove this job's whole mail setup.
	  Long taskInputInstanceId = getTaskInputInstanceId(scheduleID);
	  updateEmailInfo(fromAddress,toAddress,subject,taskInputInstanceId,isDatabaseBackup);
	}
	
	/**
	 * Returns the TO_ADDRESS strings for displaying in GUI
	 * @param type -- DRECOVERY Type either CONFIG_EXPORT or DB_BACKUP
	 * @return
	 * @throws Exception
	 */
	public String getToAddressDisplayString(String type) throws Exception
	{
		// Looks up the recipients by job TYPE. Because the query uses inner joins, a job without
		// To_Address rows gives an empty string.
		SelectQuery sq = getEmailInfoSQ("NCMEmailRecipientsDR", "TYPE", type);
		DataObject toAddressDO = persistence.get(sq);
		String toAddressStr = "";
		Iterator itr = toAddressDO.getRows("To_Address");
		Row row = null;
		String comma = null;
		while(itr.hasNext())
		{
		   row = (Row)itr.next();
		   // A comma goes only between entries; for example, rows a and b give "a,b".
		   comma = (toAddressStr.length() == 0)?"":",";
		   toAddressStr +=comma+(String)row.get("TO_ADDRESS");
		}
		return toAddressStr;
	}
	
	/**
	 * Returns the hour and minute mixed value to be stored in TIME_OF_DAY column in Calendar table
	 * @param hours --  value of hour
	 * @param minutes -- value of minute
	 * @return
	 */
	public Long getTimeInMinutes(Long hours,Long minutes) 
	{
		Long timeInMins = null;
		// Counts minutes since midnight; for example, 2 and 30 give 150. No range is checked, so
		// 25 hours gives 1500, and a null argument fails on unboxing.
		timeInMins = (hours*60) + minutes;
		return timeInMins;
	}
	
	/**
	 * Gets the details to display in jsp
	 * @return
	 * @throws Exception
	 */
	public HashMap getValuesToDisplay(boolean isDatabaseBackup) throws Exception 
	{
		String schStartName = (isDatabaseBackup) ? DB_BACKUP_SCH_NAME : CONFIG_EXPORT_SCH_NAME;
		HashMap clientProps = new HashMap();
		// Builds the map that the page reads to fill in the schedule form.
		DataObject scheduleDO = getScheduleDO(schStartName);
		logger.finest("Scheduled DO is "+scheduleDO);
		Row scheduleRow = scheduleDO.getRow("Schedule");
		Row calendarRow = scheduleDO.getRow("Calendar");
		Row taskInputRow = scheduleDO.getRow("Task_Input");
		String schedulerName = (String) scheduleRow.get("SCHEDULE_NAME");
		scheduleRow.get("SCHEDULE_ID");
		Row schWFRow = scheduleDO.getFirstRow("Scheduled_Task");
		int adminStatus = ((Integer)(schWFRow.get("ADMIN_STATUS"))).intValue();
		// The Scheduled_Task ADMIN_STATUS is compared with 4 to set DISABLE_SCHEDULE.
		final boolean disableSchedule = adminStatus == 4;
		clientProps.put("DISABLE_SCHEDULE", new Boolean(disableSchedule));
		
		// Every Default_Task_Input variable is copied in under its own name, such as
		// DATABASE_STORAGE or MAINTAIN_BACKUP_SIZE. If a name repeats, the last value read wins.
		Iterator it = scheduleDO.getRows("Default_Task_Input");
		while(it.hasNext())
		{
			Row defaultTaskConfRow = (Row) it.next();
			String constName = (String) defaultTaskConfRow.get("VARIABLE_NAME");
			String constValue = (String)defaultTaskConfRow.get("VARIABLE_VALUE");
			clientProps.put(constName,constValue);
	    }
		String repeatFrequency = (String) calendarRow.get("REPEAT_FREQUENCY");
		String scheduleType = "";
		Timestamp scheduleTime = (Timestamp) taskInputRow.get("SCHEDULE_TIME");
		// Maps the Calendar frequency back to a form type. Any other value gives an empty
		// SCHEDULE_TYPE.
		if("daily".equals(repeatFrequency))
		{
		  scheduleType=SCHEDULE_DAILY;
		}
		else if("weekly".equals(repeatFrequency))
		{
		  scheduleType=SCHEDULE_WEEKLY;
		  clientProps.put(WEEKLY_SCHEDULE, calendarRow.get("DAY_OF_WEEK"));
		}
		else if("monthly".equals(repeatFrequency))
		{
		  scheduleType=SCHEDULE_MONTHLY;
		  clientProps.put(MONTHLY_SCHEDULE, calendarRow.get("DATE_OF_MONTH"));
		}
		// The next run time is shown only while the schedule is not disabled.
		if(!disableSchedule)     
		{
			clientProps.put(NEXT_SCHEDULE_TIME, scheduleTime);
		}
		clientProps.put(SCHEDULE_TYPE, scheduleType);
		String[] timerVals = getTimeInHrsAndMin(calendarRow.get("TIME_OF_DAY"));
		clientProps.put(TIMER_HOURS, timerVals[0]);
		clientProps.put(TIMER_MINUTES, timerVals[1]);
		logger.log(Level.FINE,"Client Props {0} ", new Object[]{clientProps});
		return clientProps;
	}
	
	/**
	 * Returns the String array with hours in first index and minutes in second index 
	 * @param timeInMins
	 * @return  --- String[] ['hours','minutes']
	 */
	public static String[] getTimeInHrsAndMin(Object timeInMins)
	{
		String[] timeToReturn = new String[2];
		Long time = (Long) timeInMins;
		Long timeInHrs = Long.valueOf("0");
		Long timeInMin = Long.valueOf("0");
		if (time.longValue() != 0)
		{
			timeInHrs = time / 60;
			timeInMin = time % 60;
		}
		timeToReturn[0] = timeInHrs.toString();
		timeToReturn[1] = timeInMin.toString();
		logger.log(Level.FINEST,"Time To Return : ",timeToReturn);
		return timeToReturn;
	}
	
	/**
	 * Takes the database backup
	 * @return
	 */
	public boolean backupDatabase(String userName) throws Exception
	{
		boolean isSuccess = true;
		Long startTime = System.currentTimeMillis();
		String status = SUCCESS;
		String comments = SUCCESS_COMMENTS;
		// Resolved before the lock is taken, and this call also creates the folder when it is
		// missing.
		String storageLocation = getStorageLocation(false);
		// Check-and-set under the class lock, so only one caller starts a backup. A second caller
		// returns true at once, without a backup or an audit row.
		synchronized(DisasterRecoveryUtil.class)
		{
			if(IS_DB_BACKUP_RUNNING)
			{
				logger.log(Level.INFO, "Another Database backup operation is in progress. Hence return...");
				return isSuccess;
			}
			IS_DB_BACKUP_RUNNING = true;
		}
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			// The file name ends in the current time in milliseconds, so each run gets a new name.
			int result = relAPI.getDBAdapter().backupDB(storageLocation, "backup_"+ System.currentTimeMillis());
			IS_DB_BACKUP_RUNNING = false;
			// 2 is the failure result of the backup operation
			if(result == 2)
			{
				isSuccess = false;
				status = FAILURE;
				comments = FAILURE_COMMENTS;
				logger.log(Level.INFO," Database Backup FAILED setting result to FAILED.");
			}
			// One query reads both retention variables through an OR of the two criteria, and the
			// rows are then picked out by the same criteria.
			Column sizeCol= new Column("Default_Task_Input", "VARIABLE_NAME");
			Criteria bckupSizecri = new Criteria(sizeCol, MAINTAIN_BACKUP_SIZE, QueryConstants.EQUAL);
			Criteria bckupEncri = new Criteria(sizeCol, MAINTAIN_BACKUP_ENABLED, QueryConstants.EQUAL);
			Criteria cri = bckupSizecri.or(bckupEncri);
			DataObject dobj = persistence.get("Default_Task_Input", cri);
			if(dobj.containsTable("Default_Task_Input"))
			{
				Row dtcRowsize = dobj.getRow("Default_Task_Input", bckupSizecri);
				Row dtcRowenabled = dobj.getRow("Default_Task_Input", bckupEncri);
				// MAINTAIN_BACKUP_SIZE must parse as an integer. If it does not, the catch below
				// marks the run as failed even though the backup itself finished.
				int bckSize = new Integer((String)dtcRowsize.get("VARIABLE_VALUE")).intValue();
				String bckenabled =(String) dtcRowenabled.get("VARIABLE_VALUE");
				boolean isenabled=(new Boolean(bckenabled)).booleanValue();
				if(isenabled)
				{
					// Keeps the bckSize newest zip files in the storage folder.
					deleteOldFiles(storageLocation, bckSize);
				}
			}
		}
		catch (Exception ex) 
		{
			isSuccess = false;
			status = FAILURE;
			comments = FAILURE_COMMENTS;
			logger.log(Level.SEVERE,"Exception while disaster recovery - Database Backup.",ex);
		}
		finally
		{
			IS_DB_BACKUP_RUNNING = false;
			Long endTime = System.currentTimeMillis();
			// Runs on every path after the lock, so each backup that actually started gets exactly
			// one audit row.
			addDisasterConfigExportAudit(DB_BACKUP, SCHEDULED_EXECUTION, startTime, endTime, status, userName, comments);
		}
		return isSuccess;
	}
	
	/**
	 * Exports the current configurations of the associated device group.
	 * @param exeType
	 * @param userName
	 * @return
	 */
	public boolean exportConfigurations(String exeType,String userName,boolean checkStatus)
	{
		boolean isSuccess = true;
		Long startTime = System.currentTimeMillis();
		String status = SUCCESS;
		String comments = SUCCESS_COMMENTS;
		// A checkStatus of false skips the busy check. The async task relies on this because
		// exportConfigurationsNow has already set the flag.
		if(checkStatus && BackupConfigUtil.IS_CONFIG_EXPORT_RUNNING)
		{
			logger.log(Level.INFO, "Another Config Export operation is in progress. Hence return...");
			return isSuccess;
		}
		try {
			BackupConfigUtil.IS_CONFIG_EXPORT_RUNNING = true;
			// Every export waits two seconds before it reads its settings.
			Thread.sleep(2000);
			Criteria serverCri =null; 
			DataObject dObj =null;
			// ASSOCIATED_DG is read by variable name across all Default_Task_Input rows, and the
			// first value found is used.
			serverCri = new Criteria(new Column("Default_Task_Input", "VARIABLE_NAME"), "ASSOCIATED_DG", QueryConstants.EQUAL);
			dObj = persistence.get("Default_Task_Input", serverCri);
			String dg_name = ((String)dObj.getFirstValue("Default_Task_Input", "VARIABLE_VALUE")).toString();
			boolean isRunningStandAlone = false;
			new BackupConfigUtil().runBackupOperation(isRunningStandAlone,dg_name);
		} catch (Exception ex) 
		{
			isSuccess = false;
			status = FAILURE;
			comments = FAILURE_COMMENTS;
			logger.log(Level.SEVERE,"Exception while disaster recovery - Configuration Export.",ex);
		}
		finally
		{
			// Clears the flag and writes the audit row with the caller's execution type, on both
			// success and failure.
			BackupConfigUtil.IS_CONFIG_EXPORT_RUNNING = false;
			Long endTime = System.currentTimeMillis();
			addDisasterConfigExportAudit(CONFIG_EXPORT, exeType, startTime, endTime, status, userName, comments);
		}
		return isSuccess;
	}
	
	/**
	 * Executes Config Export operation asynchronously.
	 */
	public void exportConfigurationsNow(String exeType,String userName) throws Exception
	{
		// When an export is already running, the call only logs a message; no audit row is
		// written.
		if(BackupConfigUtil.IS_CONFIG_EXPORT_RUNNING)
		{
			logger.log(Level.INFO, "Another Config Export operation is in progress. Hence return...");
		} else
		{
			logger.log(Level.INFO, "Executing Config Export operation.");
			// The flag is set before the task is queued, so a second call during the 50 ms delay
			// is turned away. The task then calls exportConfigurations with checkStatus false so
			// that it does not turn itself away.
			BackupConfigUtil.IS_CONFIG_EXPORT_RUNNING = true;
			NCMClientUtil.getInstance().getScheduledExecutor()
					.schedule(new DisasterConfigExportAsynTask(exeType, userName), 50, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Execute the Export Configuration Task asynchronously
	 */
	class DisasterConfigExportAsynTask implements Runnable  
    {
    	private String userName = null;
		private String exeType = null;
    	
    	public DisasterConfigExportAsynTask(String exeType,String userName)
    	{
    		this.exeType = exeType;
    		this.userName = userName;
    	}
    	
        public void run() 
        {
        	// The boolean result is dropped, so the outcome shows only in the audit table and the
        	// log.
        	DisasterRecoveryUtil.this.exportConfigurations(exeType,userName,false);
        }
    }
	
	/**
	 * Returns only the Default_Task_Input rows of schedules whose names contain the same text as
	 * DB_BACKUP_SCH_NAME.
	 */
	public DataObject getMaintainBackupTaskDO() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
		sq.addSelectColumn(new Column("Default_Task_Input","*"));
		Join join = new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},Join.INNER_JOIN);
		sq.addJoin(join);
		join = new Join("Task_Input", "Default_Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"},Join.INNER_JOIN);
		sq.addJoin(join);
		Criteria criteria = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),"DatabaseBackup_",QueryConstants.CONTAINS);
		sq.setCriteria(criteria);
		DataObject dobj = persistence.get(sq);
		return dobj;
	}
	
	/**
	 * To execute and send email information for task execution
	 * @param type -- DRECOVERY Type either CONFIG_EXPORT or DB_BACKUP
	 * @param isExecSuccess
	 */
	public void executeEmailWorkFlow(String type,boolean isExecSuccess)
	{
		try
		{
			// The message is built before the recipients are checked, so it is built even when no
			// mail is sent.
			String emailMessage = getEmailMessage(type,isExecSuccess);
			SelectQuery sq = getEmailInfoSQ("NCMEmailRecipientsDR", "TYPE", type);
			DataObject dobj = persistence.get(sq);
			// When the job has no recipients, nothing is sent and the method returns quietly.
			if(!dobj.containsTable("To_Address"))
			{
				logger.log(Level.INFO, "To_Address not configured in the disaster recovery type="+type+". Hence return....");
				return;
			}
			
			Long inputId = (Long)dobj.getFirstValue("NCMEmailRecipientsDR", "INPUT_ID");
			logger.log(Level.FINEST,"Email Task Input Id :",inputId);
			//Email_Task_Input details
			Row emailRow = dobj.getFirstRow("Email_Task_Input");
			// MESSAGE is set only on the fetched row in memory. The new data object carries that
			// row and the To_Address rows to the mail workflow.
			emailRow.set("MESSAGE",emailMessage);
			DataObject emailInfo = persistence.constructDataObject();
			emailInfo.addRow(emailRow);
			
			Iterator iterator = dobj.getRows("To_Address");
			Row toRow = null;
			while(iterator.hasNext())
			{
				toRow =(Row) iterator.next();
				emailInfo.addRow(toRow);
			}
			WorkFlowMessage message = new WorkFlowMessage();
			message.addUserView(emailInfo);
			logger.log(Level.FINEST,"Initializing Email WF");
			WorkEngine we = NCMWorkFlowUtil.getInstance().getWorkEngine();
			// The message is prepared for the "PollingEMailTask" workflow and then run. Any
			// exception is logged, so a failure to send mail never reaches the caller.
			we.initWorkFlowMessage("PollingEMailTask",message);
			logger.log(Level.FINEST,"Executing Email WF",message);
			we.executeWorkFlow(message);
	} catch (Exception e)
    {
		logger.log(Level.SEVERE,"Exception while sending email ",e);
	}
	}
	
	/**
	 * Returns SelectQuery for getting email information related to disaster recovery setup
	 * @param tableName
	 * @param columnName
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public SelectQuery getEmailInfoSQ(String tableName,String columnName,String value) throws Exception
	{
		// The query always starts from NCMEmailRecipientsDR and inner-joins Email_Task_Input and
		// To_Address on INPUT_ID, so rows come back only when all three exist. tableName and
		// columnName choose the filter column, and the value is compared as a String, which is why
		// updateEmailInfo passes String.valueOf of the instance ID.
		SelectQuery sq = new SelectQueryImpl(new Table("NCMEmailRecipientsDR"));
		sq.addSelectColumn(new Column("NCMEmailRecipientsDR", "*"));
		sq.addSelectColumn(new Column("Email_Task_Input", "*"));
		sq.addSelectColumn(new Column("To_Address", "*"));
		
		Join join = new Join("NCMEmailRecipientsDR", "Email_Task_Input", new String[]{"INPUT_ID"}, new String[]{"INPUT_ID"},Join.INNER_JOIN);
		sq.addJoin(join);
		join = new Join("Email_Task_Input", "To_Address", new String[]{"INPUT_ID"}, new String[]{"INPUT_ID"},Join.INNER_JOIN);
		sq.addJoin(join);
			
		Criteria criteria = new Criteria(new Column(tableName, columnName),value,QueryConstants.EQUAL);
		sq.setCriteria(criteria);	
		return sq;
	}
	
	/**
	 * Returns the email message string
	 * @param type
	 * @param isExecSuccess
	 * @return
	 * @throws Exception
	 */
	public String getEmailMessage(String type,boolean isExecSuccess) throws Exception
	{
		String newType = null;
		String detailedMessage = null;
		// A null type throws here. Any value other than CONFIG_EXPORT is handled as a database
		// backup.
		if(type.equals(CONFIG_EXPORT))
		{
			newType = "Export Configuration";
			if(isExecSuccess)
			{
				// Four I18N keys pick the body text: keys 1 and 2 cover export success and
				// failure, and keys 3 and 4 cover backup success and failure.
				detailedMessage = I18N.getMsg("ncm.client.tools.DRU.dMessage.1", new Object[0]);
			}
			else
			{
				detailedMessage = I18N.getMsg("ncm.client.tools.DRU.dMessage.2", new Object[0]);
			}
		} else
		{
			newType = "Database Backup";
			if(isExecSuccess)
			{
				detailedMessage = I18N.getMsg("ncm.client.tools.DRU.dMessage.3", new Object[0]);
			}
			else
			{
				detailedMessage = I18N.getMsg("ncm.client.tools.DRU.dMessage.4", new Object[0]);
			}
		}
		StringBuffer message= new StringBuffer();
		String brandName  = NCMMessageUtil.getInstance().getBrandName();
		String productName = NCMMessageUtil.getInstance().getProductName();
		// The page has three tables in order: the brand and product heading, the report with the
		// I18N title built from newType plus the detailed message, and the disclaimer.
		message.append("<html><head>").append(styleTag).append("</head>")
				.append("<body leftmargin='0' topmargin='0' marginheight='0' marginwidth='0'><br>")
				.append("<table width='95%' border='0' align='center' cellpadding='0' cellspacing='0' class='plainTable'>")
				.append("<tr>")
                .append("<td class='brand_Line' valign='top'> <span class='me_Txt'>"+brandName+"</span><br>")
                .append("<span class='dx_Txt'>"+productName+"</span></td>")
                .append("</tr>")
                .append("</table>")
                .append("<br>")
                
                //main table
                .append("<table align=\"center\" cellspacing=\"2\" cellpadding=\"2\" border=\"0\" width=\"95%\" class=\"rptTable\">")
                .append("<tbody>")
                .append("<tr valign=\"top\" align=\"left\" class=\"rptHdr\">")
                .append("<td valign=\"middle\">"+I18N.getMsg("ncm.client.tools.DRU.title",new Object[]{newType})+"</td>")
                .append("</tr>")
                .append("<tr class=\"tablemessageopc\">")
                .append("<td>&nbsp;</td>")
                .append("</tr>")
                .append("<tr class=\"tablemessageopc\">")
                .append("<td>"+detailedMessage+"</td>")
                .append("</tr>")
                .append("</tbody>")
                .append("</table>")

                .append("<br>")
                
                .append("<br>")
                .append("<table align='center' border='0' cellpadding='0' cellspacing='0' width='95%'>")
                .append("<tbody>")
                .append("<tr>")
                .append("<td valign='top'>")
                .append("<strong><span class='grayTxt'>Disclaimer</span></strong>")
                .append("<br>")
                .append("<span class='smallTxt'>").append(NCMMessageUtil.getInstance().getDisclaimerMessage()).append("</span></td>")
                .append("</tr>")
                .append("</tbody>")
                .append("</table>")
				.append("</body></html>");
            return message.toString();
	}

	/**
	 * According to the maintain backup files count, deletes the oldest file until the files count limit is reached.
	 * @param backupDir
	 * @param totalFiles
	 * @return boolean -- true if deletion of older file is success else false
	 */
	public boolean deleteOldFiles(String backupDir,int totalFiles)
	{
	    File directory=new File(backupDir);
	    try
	    {
	      // Only names ending in ".zip", in any letter case, count. If the folder is missing,
	      // listFiles returns null, the sort then throws, and the method returns false.
	      File[] fileArray=directory.listFiles(new FileFilter()
		  {
		            public boolean accept(File innerFile)
		        	{
		        		if(innerFile.getName().toLowerCase().endsWith(".zip"))
		        		{
		        			return true;
		        		}
		        		else
		        		{
		        			return false;
		        		}
		        		
		        	}
		      }
	      );
	      // Sorts by last-modified time, oldest first. Each difference is turned into -1, 0 or 1,
	      // so no long value is cast to int.
	      Arrays.sort(fileArray, new Comparator()
	      {
	          public int compare(Object a, Object b)
	          {
	            long timeDiff = ((File)a).lastModified() - ((File)b).lastModified();
	            if (timeDiff > 0L) {
	              return 1;
	            }if (timeDiff < 0L) {
	              return -1;
	            }
	            return 0;
	          }
	      }
	      );
	      int size = fileArray.length;
	      logger.log(Level.INFO,"Database backup : Maintain Files upto "+totalFiles);
	      // Deletes the oldest size - totalFiles files. For example, with 7 files and a limit of
	      // 5, it deletes indices 0 and 1. A limit of at least size deletes nothing, and 0 deletes
	      // all.
	      for(int i=0; ((totalFiles < size) && (i<(size - totalFiles))); i++)
	      {
	        if(fileArray[i].exists())
	        {
	          // The result of delete is only logged, so a failed delete does not change the return
	          // value.
	          logger.log(Level.INFO,"Deleting a Database backup file {0}  : Status : {1}", new Object[]{fileArray[i].toString(),Boolean.valueOf(fileArray[i].delete())});
	        }
	      }
	      return true;
	    }
	    catch(Exception e)
	    {
	      logger.log(Level.SEVERE,"Exception occured while deleting older database backup files",e);
	     
	    }
	    return false;
	}
	
	/**
	 * Returns true when the folder exists as a directory or mkdirs creates it, and false for a
	 * null or empty path. For a config backup with KeepAllCurrentConfigs set to "true", a
	 * subfolder named MMM-dd-yyyy for today is used. If that property is unset, the exception is
	 * caught and the method returns false.
	 */
	public static boolean checkAndCreateDirectory(String storageLocation, boolean isConfigBackup) 
	{
		boolean result = false;
		try {
			if(storageLocation != null && storageLocation.length() > 0) {
		    if(isConfigBackup && (System.getProperty("KeepAllCurrentConfigs")).trim().equals("true"))
			{	
				Date today = Calendar.getInstance().getTime();
				SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy");
				String datenewformat = formatter.format(today);
				storageLocation = storageLocation+java.io.File.separator + datenewformat;
			}
				File dir = new File(storageLocation);
				if (dir.exists() && dir.isDirectory()) {
					result = true;
				} else {
					result =  dir.mkdirs();
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while checking & creating storage folder="+storageLocation, ex);
		}
		return result;
	}
	
	/**
	 * getting storage location from DB. Otherwise it returns default storage value.
	 * @param isConfigStorage -- true operation in Config Export else false
	 * @return
	 */
	public String getStorageLocation(boolean isConfigStorage)
	{
		// The fallback folders are BackupConfigUtil.CONFIG_EXPORT_LOCATION for exports and
		// DB_BACKUP_LOCATION for backups.
		String storageLocation = (isConfigStorage) ? BackupConfigUtil.CONFIG_EXPORT_LOCATION : DB_BACKUP_LOCATION;
		String taskName = (isConfigStorage) ? CONFIG_EXPORT_WORKFLOW_NAME : DB_BACKUP_WORKFLOW_NAME;
		String varName = (isConfigStorage) ? "CONFIG_STORAGE" : "DATABASE_STORAGE";
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("Default_Task_Input"));
			sq.addSelectColumn(new Column("Default_Task_Input", "*"));
			// Finds the job's variables by joining through Task_Input to the TaskEngine_Task whose
			// name matches the job's workflow.
			sq.addJoin(new Join("Default_Task_Input", "Task_Input",new String[] { "INSTANCE_ID" }, new String[] { "INSTANCE_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("Task_Input", "TaskEngine_Task",new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), taskName,QueryConstants.EQUAL));
			DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(sq);
			Row dtcRow = new Row("Default_Task_Input");
			dtcRow.set("INSTANCE_ID", dobj.getFirstValue("Default_Task_Input", "INSTANCE_ID"));
			dtcRow.set("VARIABLE_NAME", varName);
			dtcRow=dobj.findRow(dtcRow);
			if(dtcRow != null)
			{
				String storedCS = (String)dtcRow.get("VARIABLE_VALUE");
				// The stored value "default" means the built-in folder is used.
				if(storedCS.equals("default"))
				{
					logger.log(Level.FINEST,"Default "+varName+" value. Hence return...");
					// return storageLocation by default
					return storageLocation;
				}
				storageLocation =storedCS;
			} else
			{
				logger.log(Level.FINEST,"Unable to fetch "+varName+" data from DB. Hence returning the default value ...");
			}
		}catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception while fetching "+varName+" value",ex);
			// return storageLocation by default
			return storageLocation;
		}
		finally
		{
			// The finally block runs on every path, including the early returns, so the folder is
			// always checked or created. A failure is only logged, and the path is returned
			// anyway.
			if(!checkAndCreateDirectory(storageLocation,isConfigStorage)){
				logger.log(Level.FINEST,"Unable to create/check the "+varName+" directory="+storageLocation);
			}
		}
		return storageLocation;
	}
}
