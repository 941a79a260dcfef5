/*
 * Runs a daily maintenance pass that trims stored configuration versions, operation audits,
 * optional user audits, schedule audit records and old server log files. getInstance builds the
 * single instance, and initialize takes the persistence handle and the client utility's scheduled
 * executor, then queues an NCMCleanupTask for the next 2 AM. Each run queues the next one from its
 * finally block, so the chain continues after a failed run. The VERSION_HISTORY_SIZE,
 * VERSION_HISTORY_SIZE_DAYS and AUDIT_HISTORY_SIZE client properties switch the version and audit
 * passes on. getOlderVersions picks versions per file and deleteVersions deletes them in batches,
 * while audits are deleted by splitting time ranges until each slice holds at most 10000 rows.
 */
package com.adventnet.ncm.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.Shutdown;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.messageboard.MessageBoardAlertUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for cleaning up older configuration versions and older audits.
 */
public class NCMCleanupUtil
{
	private static Logger logger = Logger.getLogger (NCMCleanupUtil.class.getName ());
	private static NCMCleanupUtil instance = null;
	/**
	 * These three handles stay null until initialize runs, and the cleanup methods use them
	 * without checking.
	 */
	private NCMClientUtil clientUtil = null;
	private Persistence persistence = null;
	private ScheduledThreadPoolExecutor threadPoolExecutor = null;
	/**
	 * Keys of client properties read on every run; a missing or empty value turns the matching
	 * pass off, and a set value must parse as a number.
	 */
	public final static String VERSION_HISTORY_SIZE = "VERSION_HISTORY_SIZE";
 	public final static String AUDIT_HISTORY_SIZE = "AUDIT_HISTORY_SIZE";
 	public final static String VERSION_HISTORY_SIZE_DAYS = "VERSION_HISTORY_SIZE_DAYS";

	//User audits are deleted only when the cleanupUserAudit system property is set to true
	private boolean cleanupUserAudit = Boolean.valueOf(System.getProperty("cleanupUserAudit","false"));

	/**
	 * Private constructor for the singleton
	 */
	private NCMCleanupUtil ()
	{
	}

	/**
	 * Gets the static instance
	 */
	public static NCMCleanupUtil getInstance ()
	{
		// The instance is created and initialized lazily on the first call, and initialize
		// schedules the first task, so this first call is what starts the daily cleanup chain.
		if (instance == null)
		{
			instance = new NCMCleanupUtil ();
			instance.initialize ();
		}

		return instance;
	}

	/**
	 * Initializes the handles to persistence and NCMClientUtil and schedules the cleanup task
	 */
	private void initialize ()
	{
		persistence = NCMLookupUtil.getInstance ().getPersistence ();
		clientUtil = NCMClientUtil.getInstance ();
		// The executor must be assigned before rescheduleTask, which schedules on it.
		threadPoolExecutor = clientUtil.getScheduledExecutor ();

		rescheduleTask ();
	}

	/**
	 * Allows a timetask to be run once a day every day cleaning up older versions and older audits
	 */
	private void rescheduleTask ()
	{
        // Builds today's 02:00:00.000 in the default time zone and moves it one day ahead if that
        // moment has passed. Example: at 14:30 the target becomes tomorrow 02:00 and the delay is
        // 11.5 hours; at 01:00 the delay is one hour.
        Calendar toSchedule = Calendar.getInstance ();
        toSchedule.set (Calendar.HOUR_OF_DAY,2);
        toSchedule.set (Calendar.MINUTE,0);
        toSchedule.set (Calendar.SECOND,00);
        toSchedule.set (Calendar.MILLISECOND,00);
        long scheduleTimeInLong=toSchedule.getTimeInMillis ();
        if(scheduleTimeInLong<System.currentTimeMillis ())
        {
        	scheduleTimeInLong+=24L*60L*60L*1000L;
        }
        long delayForRunningTask = scheduleTimeInLong-System.currentTimeMillis();
		
		NCMCleanupTask timerTask = new NCMCleanupTask ();
		// A one-shot schedule; repetition comes only from run calling rescheduleTask in its
		// finally block.
		threadPoolExecutor.schedule (timerTask, delayForRunningTask, TimeUnit.MILLISECONDS);
		logger.finest ("Cleanup activity scheduled for "+new Date(scheduleTimeInLong));
	}

	/**
	 * Runnable for implementing scheduling of cleanup of configuration versions and audits
	 */
	public class NCMCleanupTask implements Runnable
	{
		/**
		 * Runs the license checks first, then each cleanup pass in a fixed order: count-based
		 * versions, day-based versions, audits, schedule audits, compliance items marked for
		 * delete, old log files, and finally the online message refresh.
		 */
		public void run ()
		{
			try 
			{
				//Additional code for checking if crack has been applied
				NCMClientUtil.doLVCheck();
				DeviceMgmtUtils.getInstance().updateLCDetails();
				if(NCMClientUtil.isCrackUser())
				{
					logger.info("########### abnormal termination.. Trying to start again #############");
					System.out.println("########### abnormal termination.. Trying to start again #############");
				}
				// When the remaining license days reach zero or fewer and the user type is null or
				// anything other than "F", a server shutdown is requested through Shutdown.main
				// before the cleanup steps.
				if(NCMClientUtil.getRemainingLicenseDays() <=0)
				{
					String userType=NCMClientUtil.getUserType();
					if(userType == null || !userType.equals("F"))
					{
						logger.severe("License expired.. going to shutdown server");
						System.out.println("License expired.. going to shutdown server");
						Shutdown.main(new String[]{"localhost","2"});
						Shutdown.main(new String[]{"localhost","2"});
					}
				}
				
				// The property value is only checked for presence here; deleteOlderVersions parses
				// it, so a non-numeric value throws NumberFormatException, which the catch below
				// logs, skipping every later step of this run.
				String versionHistorySizeStr = clientUtil.getClientProps (VERSION_HISTORY_SIZE);
				if (versionHistorySizeStr != null && versionHistorySizeStr.length () > 0)
				{
					logger.finest ("Cleanup activity called. Going to delete older versions");
					deleteOlderVersions ();
				}
				else
				{
					logger.finest ("Version Cleanup activity wrt count not enabled");
				}

				// The same local variable is reused for the day-based property, which
				// deleteOlderVersionsDays parses for itself.
				versionHistorySizeStr = clientUtil.getClientProps (VERSION_HISTORY_SIZE_DAYS);
				if (versionHistorySizeStr != null && versionHistorySizeStr.length () > 0)
				{
					logger.finest ("Cleanup activity called. Going to delete older versions with respect to timestamp");
					deleteOlderVersionsDays ();
				}
				else
				{
					logger.finest ("Version Cleanup activity wrt days not enabled");
				}


				String auditHistorySizeStr = clientUtil.getClientProps (AUDIT_HISTORY_SIZE);
				if (auditHistorySizeStr != null && auditHistorySizeStr.length () > 0)
				{
					logger.finest ("Going to delete older audits");
					deleteOlderAudits ();
					// User audits are only cleaned when AUDIT_HISTORY_SIZE is set and the system
					// property is true, and they use the same day count as operation audits.
					if(cleanupUserAudit)
					{
						deleteOlderUserAudits();
					}
				}
				else
				{
					logger.finest ("Audit Cleanup activity wrt days not enabled");
				}


				logger.finest ("Going to delete older schedule audit records");
				// From here on, the steps run on every pass regardless of the history properties.
				deleteOlderScheduleAuditRecords ();

				logger.finest ("Going to delete rules, rulegrps and policies that have been marked");
				ComplianceUtil.getInstance ().markedForDeleteCleanup ();
				
				//delete logs which have not been modified for more than 10 days
				deleteOldAccessAndLocalhostLogs ();

				// The message board and end-of-life data are only refreshed when the connectivity
				// test returns true.
				if (HttpUtil.testInternetConnectivity()){
					MessageBoardAlertUtil.getInstance().connenctAndFillMessageDetailsTable();
                    EOLUtil.getJSONArrayFromCreator();
				}
				
				
				logger.finest ("End of cleanup activity");
			} 
			catch (Exception e) 
			{
				// Any exception ends the remaining steps of this run but not the schedule.
				logger.log (Level.SEVERE,"Exception in running cleanup task", e);
			}
			finally
			{
				// Rescheduling in finally keeps the daily chain alive whether the run succeeded or
				// threw.
				rescheduleTask ();
			}
		}
	}

	/**
	 * Finds the Resources row whose primary interface carries the given IPv4 address by joining
	 * Resources, NEComponent, NEInterface and IPv4Address, and returns the first matching
	 * Resources row.
	 */
	public Row getResourceDetails (String primaryIP) throws Exception
	{
		SelectQuery queryImpl = new SelectQueryImpl (new Table ("Resources"));
		queryImpl.addSelectColumn (new Column ("Resources", "*"));

		Join join = new Join ("Resources", "NEComponent", new String[]{"RESOURCEID"}, new String[]{"NETWORKELEMENTID"}, Join.INNER_JOIN);
		queryImpl.addJoin (join);

		join = new Join ("NEComponent", "NEInterface", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
		queryImpl.addJoin (join);

		join = new Join ("NEInterface", "IPv4Address", new String[]{"NEINTERFACEADDRESSID"}, new String[]{"ADDRESSID"}, Join.INNER_JOIN);
		queryImpl.addJoin (join);

		Criteria neInterfaceCriteria = new Criteria (new Column ("NEInterface", "ISPRIMARY"), new Boolean (true), QueryConstants.EQUAL);
		Criteria ipAddressCriteria = new Criteria (new Column ("IPv4Address", "ADDRESS"), primaryIP, QueryConstants.EQUAL);
		queryImpl.setCriteria (ipAddressCriteria.and (neInterfaceCriteria));

		Persistence persistence = NCMLookupUtil.getInstance ().getPersistence ();
		DataObject dataObject = persistence.get (queryImpl);
		return dataObject.getFirstRow ("Resources");
	}

	/**
	 * Deletes older versions marked for deletion because they exceed the maximum version history count allowed
	 */
	public void deleteOlderVersions () throws Exception
	{
		// parseInt throws NumberFormatException on a non-numeric value; the exception propagates
		// to the caller.
		String versionHistorySizeStr = clientUtil.getClientProps (VERSION_HISTORY_SIZE);
		int keepVersionCount = Integer.parseInt (versionHistorySizeStr);

		// Groups version rows by FILE_ID and, through the HAVING criteria, returns only files with
		// more than keepVersionCount versions. Example: with a limit of 5, a file with 7 versions
		// is returned and one with 5 is not.
		SelectQuery sq = new SelectQueryImpl (new Table ("NCMResourceConfigFile"));
		sq.addSelectColumn (new Column ("NCMResourceConfigFile", "FILE_ID"));

		Column countColumn = new Column ("NCMResourceConfigFile", "FILE_ID");
		countColumn = countColumn.count ();
		countColumn.setColumnAlias ("COUNTCOLUMN");
		sq.addSelectColumn (countColumn);

		Join join1 = new Join ("NCMResourceConfigFile", "NCMConfigFileVersion", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.INNER_JOIN);
		sq.addJoin (join1);
		
		Column groupByColumn =new Column("NCMResourceConfigFile", "FILE_ID");
		ArrayList groupByColumnList= new ArrayList();
		groupByColumnList.add(groupByColumn);
		Criteria havingCriteria= new Criteria(countColumn, new Integer(keepVersionCount), QueryConstants.GREATER_THAN);
		GroupByClause gbc= new GroupByClause(groupByColumnList,havingCriteria);
		sq.setGroupByClause(gbc);

		DataObject dataObject = persistence.get (sq);

		ArrayList toDeleteVersions = new ArrayList ();
		ArrayList olderVersions;
		Iterator it = dataObject.get ("NCMResourceConfigFile","FILE_ID");

		while (it.hasNext ())
		{
			Long fileId = (Long)it.next ();
			// Per qualifying file, getOlderVersions decides which version ids are dropped; all ids
			// are gathered before a single deleteVersions call.
			olderVersions = getOlderVersions (fileId, keepVersionCount); //FILE_ID
			toDeleteVersions.addAll (olderVersions);
		}
		
		deleteVersions (toDeleteVersions);
	}
	
	/**
	 * Loads every version of the file, joined with its baseline row and sorted by VERSION_ID
	 * descending, and returns the ids after the first keepVersionCount that are also below the
	 * baseline id. Example: versions 10 to 1, keep 3, baseline 6: 10, 9 and 8 are kept by
	 * position, 7 and 6 are not below 6, so 5 to 1 are returned.
	 */
	private ArrayList getOlderVersions (Long fileId, int keepVersionCount) throws Exception
	{
		ArrayList olderVersions = new ArrayList ();
		SelectQuery sq = new SelectQueryImpl (new Table ("NCMConfigFileVersion"));
		sq.addSelectColumn (new Column ("NCMConfigFileVersion", "*"));
		sq.addSelectColumn (new Column ("NCMConfigFileBaselineVersion", "*"));

		Join join1 = new Join ("NCMConfigFileVersion", "NCMConfigFileBaselineVersion", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.INNER_JOIN);
		sq.addJoin (join1);

		sq.addSortColumn (new SortColumn (new Column ("NCMConfigFileVersion", "VERSION_ID"), false));
		Criteria fileIdCriteria = new Criteria (new Column ("NCMConfigFileVersion", "FILE_ID"), fileId, QueryConstants.EQUAL);
		sq.setCriteria (fileIdCriteria);
		DataObject dataObject = persistence.get (sq);

		// Unboxes the baseline VERSION_ID; a baseline at or below a candidate id protects that
		// version even when it is past the count.
		long baseLineVersionId = (Long)dataObject.getFirstValue ("NCMConfigFileBaselineVersion","VERSION_ID");
		int i = 0;
		Iterator it = dataObject.get ("NCMConfigFileVersion","VERSION_ID");

		while (it.hasNext ())
		{
			Long versionId = (Long)it.next ();

			// The counter is incremented for every row, so i is the row's position in descending
			// id order.
			if (++i > keepVersionCount && versionId < baseLineVersionId)
			{
				olderVersions.add (versionId);
			}
		}

		return olderVersions;
	}

	/**
	 * Deletes older audit records exceeding the maximum audit history count allowed
	 */
	public void deleteOlderAudits () throws Exception
	{
		String auditHistorySizeStr = clientUtil.getClientProps (AUDIT_HISTORY_SIZE);
		// The audit property is a number of days: a value of 30 gives a retainTime of now minus
		// 2,592,000,000 ms.
		long keepAuditCount = Long.parseLong (auditHistorySizeStr);
		long retainTime = System.currentTimeMillis()-keepAuditCount*24L*60L*60L*1000L;
		// -1 means either no audit rows or a failed query, since getMinAuditTime logs errors
		// instead of throwing.
		long minAuditTime = getMinAuditTime ();
		if (minAuditTime !=-1)
		{
			deleteAuditPartByPart (retainTime, minAuditTime);
		}
		else
		{
			logger.info ("No older Audits present");
		}
	}

	/**
	 * Mirrors deleteOlderAudits for NCM_UserAudit, using LASTACCESSEDTIME and the same day count.
	 */
	public void deleteOlderUserAudits () throws Exception
	{
		logger.info ("cleanupUserAudit VALUE IS SET TO TRUE.. GOING TO DELETE USERAUDTI");
		String auditHistorySizeStr = clientUtil.getClientProps (AUDIT_HISTORY_SIZE);
		long keepAuditCount = Long.parseLong (auditHistorySizeStr);
		long retainTime = System.currentTimeMillis()-keepAuditCount*24L*60L*60L*1000L;
		long minAuditTime = getMinUserAuditTime ();
		if (minAuditTime !=-1)
		{
			deleteUserAuditPartByPart (retainTime, minAuditTime);
		}
		else
		{
			logger.info ("No older UserAudit Presents");
		}
	}
	
	/**
	 * Upper bound on the number of audit rows removed by one delete statement.
	 */
	private static final int SAFE_AUDIT_DELETE_COUNT = 10000;

	/**
	 * Deletes rows older than retainTime by bisection over the window from minTime to retainTime:
	 * if at most 10000 rows qualify they are deleted in one statement and retainTime is returned;
	 * otherwise the older half is cleared first, then the newer half is recounted. Example: min 0,
	 * retain 1000, 25000 rows: midpoint 500; if 9000 rows precede 500 they are deleted and 500 is
	 * returned, then the call with min 500 recounts 16000 rows and splits again at 750.
	 */
	private long deleteAuditPartByPart (long retainTime, long minTime) throws Exception
	{
		logger.finest ("Method called with retainTime" +retainTime+" min time " +minTime);
		long count = getOlderAuditsCountWithTimestamp (retainTime);
		// A failed count also returns -1, so a query error is treated as nothing to delete.
		if (count <= 0)
		{
			return -1;
		}
		if (count<=SAFE_AUDIT_DELETE_COUNT)
		{
			Criteria toDeleteCriteria = new Criteria (new Column ("NCMOperationAudit", "EXECUTEDON"), new Timestamp (retainTime), QueryConstants.LESS_THAN);
			logger.info ("Going to delete audit in a block. Criteria used to delete older audits are "+toDeleteCriteria);
			DeleteUtil.executeDelete ("NCMOperationAudit", toDeleteCriteria);
			return retainTime;
		}
		else
		{
			// Midpoint of the current window in epoch milliseconds.
			long newRetainTime = (retainTime+minTime)/2;
			long newMinTime = deleteAuditPartByPart (newRetainTime, minTime);
			// The newer half is handled when the older half returned a positive time, or when the
			// midpoint still lies above the lower bound, so an empty older half does not end the pass.
			if (newMinTime>0 || newRetainTime>minTime)
			{
				return deleteAuditPartByPart (retainTime, newRetainTime);
			}
			else
			{
				return -1;
			}
		}
	}

	/**
	 * Same bisection as deleteAuditPartByPart, applied to NCM_UserAudit rows by LASTACCESSEDTIME.
	 */
	private long deleteUserAuditPartByPart (long retainTime, long minTime) throws Exception
	{
		logger.finest ("USERAUDIT DELETE Method called with retainTime" +retainTime+" min time " +minTime);
		long count = getOlderUserAuditsCountWithTimestamp (retainTime);
		if (count <= 0)
		{
			return -1;
		}
		if (count<=SAFE_AUDIT_DELETE_COUNT)
		{
			Criteria toDeleteCriteria = new Criteria (new Column ("NCM_UserAudit", "LASTACCESSEDTIME"), new Timestamp (retainTime), QueryConstants.LESS_THAN);
			logger.info ("Going to delete USERAUDIT in a block. Criteria used to delete older audits are "+toDeleteCriteria);
			DeleteUtil.executeDelete ("NCM_UserAudit", toDeleteCriteria);
			return retainTime;
		}
		else
		{
			long newRetainTime = (retainTime+minTime)/2;
			long newMinTime = deleteUserAuditPartByPart (newRetainTime, minTime);
			// Same test as in deleteAuditPartByPart for continuing into the newer half.
			if (newMinTime>0 || newRetainTime>minTime)
			{
				return deleteUserAuditPartByPart (retainTime, newRetainTime);
			}
			else
			{
				return -1;
			}
		}
	}
	
	/**
	 * Reads MIN(EXECUTEDON) over rows with a positive OPERATION_AUDIT_ID on a connection of its
	 * own, closed in finally, and returns epoch milliseconds, or -1 when the minimum is null or
	 * the query fails.
	 */
	private long getMinAuditTime ()
	{
		SelectQuery sq = new SelectQueryImpl (new Table ("NCMOperationAudit"));
		Column countColumn = new Column ("NCMOperationAudit", "EXECUTEDON");
		countColumn = countColumn.minimum ();
		sq.addSelectColumn (countColumn);
		Criteria timeCriteria = new Criteria (new Column ("NCMOperationAudit", "OPERATION_AUDIT_ID"), new Long (0),QueryConstants.GREATER_THAN);
		sq.setCriteria (timeCriteria);
		
		DataSet ds = null;
		Connection conn = null;
		Timestamp minTimestamp = null;
		
		try
		{
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery (sq, conn);
			logger.finest (relapi.getSelectSQL (sq));
			if(ds.next())
			{
				minTimestamp = (Timestamp)ds.getValue(1);
			}
		}
		catch(Exception e)
		{
			logger.log (Level.SEVERE,"Exception in querying for min audit time ",e);
		}
		finally
		{
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		if(minTimestamp !=null)
			return minTimestamp.getTime ();
		else
			return -1;
	}

	/**
	 * Same as getMinAuditTime for NCM_UserAudit, taking the minimum LASTACCESSEDTIME over rows
	 * with a positive AUDITID.
	 */
	private long getMinUserAuditTime ()
	{
		SelectQuery sq = new SelectQueryImpl (new Table ("NCM_UserAudit"));
		Column countColumn = new Column ("NCM_UserAudit", "LASTACCESSEDTIME");
		countColumn = countColumn.minimum ();
		sq.addSelectColumn (countColumn);
		Criteria timeCriteria = new Criteria (new Column ("NCM_UserAudit", "AUDITID"), new Long (0),QueryConstants.GREATER_THAN);
		sq.setCriteria (timeCriteria);
		
		DataSet ds = null;
		Connection conn = null;
		Timestamp minTimestamp = null;
		
		try
		{
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery (sq, conn);
			logger.finest (relapi.getSelectSQL (sq));
			if(ds.next())
			{
				minTimestamp = (Timestamp)ds.getValue(1);
			}
		}
		catch(Exception e)
		{
			logger.log (Level.SEVERE,"Exception in querying for min audit time ",e);
		}
		finally
		{
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		if(minTimestamp !=null)
			return minTimestamp.getTime ();
		else
			return -1;
	}

	/**
	 * Counts user audit rows whose LASTACCESSEDTIME is strictly before countTime; returns -1 when
	 * the query fails, which the caller treats as nothing to delete.
	 */
	private long getOlderUserAuditsCountWithTimestamp (long countTime)
	{
		SelectQuery sq = new SelectQueryImpl (new Table ("NCM_UserAudit"));
		Column countColumn = new Column ("NCM_UserAudit", "AUDITID");
		countColumn = countColumn.count ();
		sq.addSelectColumn (countColumn);
		Criteria timeCriteria = new Criteria (new Column ("NCM_UserAudit", "LASTACCESSEDTIME"), new Timestamp (countTime),QueryConstants.LESS_THAN);
		sq.setCriteria (timeCriteria);
		DataSet ds = null;
		Connection conn = null;
		long countValue = -1;
		try
		{
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery (sq, conn);
			logger.finest (relapi.getSelectSQL (sq));
			if(ds.next())
			{
				// The count is read as an Integer, so a count of a different numeric type would
				// throw ClassCastException, be logged, and leave -1.
				countValue = ((Integer)ds.getValue(1)).intValue();
			}
		}
		catch(Exception e)
		{
			logger.log (Level.SEVERE,"Exception in querying for count of audit with timestamp ",e);
		}
		finally
		{
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		return countValue;
	}
	
	/**
	 * Counts operation audit rows with EXECUTEDON strictly before countTime, returning -1 when the
	 * query fails.
	 */
	private long getOlderAuditsCountWithTimestamp (long countTime)
	{
		SelectQuery sq = new SelectQueryImpl (new Table ("NCMOperationAudit"));
		Column countColumn = new Column ("NCMOperationAudit", "OPERATION_AUDIT_ID");
		countColumn = countColumn.count ();
		sq.addSelectColumn (countColumn);
		Criteria timeCriteria = new Criteria (new Column ("NCMOperationAudit", "EXECUTEDON"), new Timestamp (countTime),QueryConstants.LESS_THAN);
		sq.setCriteria (timeCriteria);
		DataSet ds = null;
		Connection conn = null;
		long countValue = -1;
		try
		{
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery (sq, conn);
			logger.finest (relapi.getSelectSQL (sq));
			if(ds.next())
			{
				countValue = ((Integer)ds.getValue(1)).intValue();
			}
		}
		catch(Exception e)
		{
			logger.log (Level.SEVERE,"Exception in querying for count of audit with timestamp ",e);
		}
		finally
		{
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		return countValue;
	}
	
	/**
	 * Deletes older versions marked for deletion based on the days criteria
	 */
	public void deleteOlderVersionsDays () throws Exception
	{
		String versionHistorySizeDaysStr = clientUtil.getClientProps (VERSION_HISTORY_SIZE_DAYS);
		// The value is a number of days, converted below into a cutoff in milliseconds before now.
		long keepVersionDaysCount = Long.parseLong (versionHistorySizeDaysStr);
		long retainTime = System.currentTimeMillis ()-keepVersionDaysCount*24L*60L*60L*1000L;

		// Counts, per file, the versions whose NCMVersion TIMESTAMP is after the cutoff; that
		// count becomes keepVersionCount for getOlderVersions. Example: 4 versions in the last 7
		// days means the 4 highest version ids are kept, plus any not below the baseline. Files
		// with no recent versions produce no row, so this pass leaves them untouched.
		SelectQuery sq = new SelectQueryImpl (new Table ("NCMConfigFileVersion"));
		Column file_Id = new Column ("NCMConfigFileVersion", "FILE_ID");
		Column versionCount = new Column ("NCMConfigFileVersion", "VERSION_ID").count ();
		sq.addSelectColumn (file_Id);
		sq.addSelectColumn (versionCount);
		// The aliases let the DataSet columns be read back by the names FILE_ID and VERSION_COUNT.
		file_Id.setColumnAlias ("FILE_ID");
		versionCount.setColumnAlias ("VERSION_COUNT");

		Join join1 = new Join ("NCMConfigFileVersion", "NCMVersion", new String[] {"VERSION_ID"}, new String[] {"VERSION_ID"}, Join.INNER_JOIN);
		sq.addJoin (join1);

		Criteria toDeleteCriteria=new Criteria(new Column("NCMVersion","TIMESTAMP"), new Timestamp (retainTime),QueryConstants.GREATER_THAN);
		sq.setCriteria (toDeleteCriteria);

		List groupList = new ArrayList();
		groupList.add (file_Id);
		sq.setGroupByClause (new GroupByClause(groupList));
		
		
		ArrayList toDeleteVersions = new ArrayList ();
		ArrayList olderVersions = null;
		
		DataSet ds = null;
		Connection conn = null;

		RelationalAPI relapi = RelationalAPI.getInstance();
		// The connection is opened before the try and stays open while getOlderVersions runs its
		// own persistence queries inside the loop.
		conn = relapi.getConnection();

		try
		{
			ds = relapi.executeQuery (sq, conn);
			logger.finest (relapi.getSelectSQL (sq));

			while (ds.next())
			{
				long fileID = ds.getLong ("FILE_ID");
				int keepVersionCount = ds.getInt ("VERSION_COUNT");

				olderVersions = getOlderVersions (fileID, keepVersionCount);
				toDeleteVersions.addAll (olderVersions);
			}
			
			// Delete statements are issued only when at least one version id was collected.
			if (toDeleteVersions.size () > 0 )
			{
				deleteVersions (toDeleteVersions);
			}
			else
			{
				logger.log (Level.INFO,"No old configurations to delete.");
			}
		}
		catch(Exception e)
		{
			// Unlike deleteOlderVersions, errors here, including those from deleteVersions, are
			// logged and not rethrown, so run goes on to the audit passes.
			logger.log (Level.SEVERE,"Exception in querying for version counts to clean up", e);
		}
		finally
		{
			NCMServerUtil.closeDataSet (ds);
			NCMServerUtil.closeConnection (conn);
		}
		
	}
	
	/**
	 * This handles the actual deletion of old versions, with the sql query criteria setting a 
	 * maximum number of versions supported in a delete query to the database.
	 */
	public void deleteVersions (ArrayList toDeleteVersions) throws Exception
	{		
		// Deletes NCMVersion rows by VERSION_ID with IN criteria, at most 50 ids per statement.
		// Example: 120 ids give three statements of 50, 50 and 20.
		Criteria versionCleanupCriteria = null;
		int maxDeleteCount = 50;

    	logger.log (Level.INFO,"Deleting " + toDeleteVersions.size () + " old history configurations.");
		
		if(toDeleteVersions.size () > maxDeleteCount )
		{
			logger.log (Level.INFO,"Spliting up the deletion of history configuration logic");
			ArrayList tempList = new ArrayList ();
			Iterator itr=toDeleteVersions.iterator ();
			
			while (itr.hasNext ())
			{
				tempList.add (itr.next ());
				
				// A batch is flushed when it reaches 50 ids or when the last id has been added, so
				// the final partial batch is not lost.
				if ( (tempList.size () == maxDeleteCount) || (itr.hasNext()==false) )
				{
					// toArray into Long[] throws ArrayStoreException if the list holds anything
					// other than Long ids.
					Long[] versionIdsToBeDeleted = (Long[]) tempList.toArray (new Long[tempList.size ()]);
					versionCleanupCriteria=new Criteria (new Column ("NCMVersion", "VERSION_ID"), versionIdsToBeDeleted, QueryConstants.IN);
					logger.info ("More versions => Criteria used in version cleanup is "+versionCleanupCriteria);
					DeleteUtil.executeDelete ("NCMVersion", versionCleanupCriteria);

					tempList=new ArrayList ();
				}
			}
		}
		else
		{
			// Lists of 50 or fewer ids are deleted in a single statement.
			Long[] versionIdsToBeDeleted = (Long[]) toDeleteVersions.toArray (new Long[toDeleteVersions.size ()]);
			versionCleanupCriteria=new Criteria (new Column ("NCMVersion", "VERSION_ID"), versionIdsToBeDeleted, QueryConstants.IN);
			logger.log (Level.INFO,"Lesser versions => Criteria used in version cleanup is "+versionCleanupCriteria);
			DeleteUtil.executeDelete ("NCMVersion", versionCleanupCriteria);
		}
	}

	/**
	 * This deletes the access and localhost logs if the last modified date 
	 * is more than 10 days old
	 */
	private void deleteOldAccessAndLocalhostLogs() throws Exception
	{
		// The logs folder under SERVER_HOME, with backslashes turned into forward slashes so the
		// path has one separator style.
		String logsFolderName = NCMServerUtil.SERVER_HOME+"/logs";
		logsFolderName = logsFolderName.replace ('\\','/');
		File logDir = new File (logsFolderName);
		File[] fileArr = logDir.listFiles ();

		// Cutoff ten days before now; files last modified before it are eligible.
		long tenDaysOldTimeForRef = System.currentTimeMillis ()-10L*24L*60L*60L*1000L;
		for (int i = 0; i < fileArr.length; i++) {
			String logFileName  = fileArr[i].getName ();
			long lastModifiedTime = fileArr[i].lastModified ();
			// Only files whose names contain localhost_log or access_log are considered; a failed
			// delete is logged as a warning and the loop goes on.
			if ((logFileName.indexOf ("localhost_log") >= 0 || logFileName.indexOf ("access_log") >= 0) && lastModifiedTime < tenDaysOldTimeForRef)
			{
				boolean isDeleted = fileArr[i].delete ();
				if(!isDeleted)
					logger.warning ("Could not delete log FIleName "+logFileName+ " with last mod time "+lastModifiedTime);
			}
		}		
	}
	
	/**
	* All schedule_audit records for schedules which finished more than about ten days ago will be deleted.
	* It deletes
	* 1. ScheduleAuditRecords from Schedule_Audit and NCMScheduleResultAudit tables
	* 2. File ScheduleAuditFiles of the records.
	*/
	private void deleteOlderScheduleAuditRecords () throws Exception
	{
		// Selects schedule audits that finished before the cutoff, joined with their result rows
		// to obtain the stored file paths.
		SelectQuery sq = new SelectQueryImpl (new Table ("Schedule_Audit"));
		sq.addSelectColumn (new Column ("Schedule_Audit","AUDIT_ID"));
		sq.addSelectColumn (new Column ("NCMScheduleResultAudit","AUDIT_ID"));
		sq.addSelectColumn (new Column ("NCMScheduleResultAudit","FILEPATH"));

		Join join = new Join ("Schedule_Audit", "NCMScheduleResultAudit", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN);
		sq.addJoin (join);

		Timestamp olderAuditTS= new Timestamp (System.currentTimeMillis()-889032704L);//about 10 days old
		
		Criteria cri=new Criteria(new Column("Schedule_Audit", "SCHEDULE_FINISH_TIME"),olderAuditTS, QueryConstants.LESS_THAN);

		sq.setCriteria (cri);
		
		DataObject dObj=persistence.get (sq);

		logger.finest ("Schedule Audit DO : "+ dObj);

		// Only result rows are walked, since they hold the file paths.
		Iterator itr = dObj.getRows ("NCMScheduleResultAudit");
			
		Row auditResultRow = null;
		String filePath = null;
		File fileToDelete = null;
		String FS = System.getProperty ("file.separator");
		
		while (itr.hasNext ())
		{
			auditResultRow = (Row)itr.next ();
			
			filePath = (String)auditResultRow.get ("FILEPATH");
				
			// Rows marked "Not Available" have no result file; other paths are resolved relative
			// to SERVER_HOME.
			if (filePath.equals ("Not Available")) continue;
			
			fileToDelete = new File (NCMServerUtil.SERVER_HOME+FS+filePath);
			// The delete's boolean result is ignored, so a missing or locked file does not stop
			// the loop.
			fileToDelete.delete ();
		}
		
		// Records are removed with the same criteria only after the file loop, because the paths
		// are read from the rows being removed.
		persistence.delete (cri);
	}
}
