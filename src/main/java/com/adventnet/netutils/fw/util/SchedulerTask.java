/*
 * Base for scheduled task-engine jobs that run one piece of subclass work. executeTask first
 * checks product flags, license, collector role and demo mode. It then looks up the tool ID mapped
 * to the task ID, stores it and the task ID in instance fields, and calls the subclass's doTask.
 * Because both fields are set before doTask runs, a subclass can read them inside doTask. Any
 * exception from the checks, the lookup or doTask is logged and rethrown as a
 * TaskExecutionException.
 */
package com.adventnet.netutils.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SchedulerTask implements Task{

	private Logger 	logger = Logger.getLogger(SchedulerTask.class.getName());
	public String 	toolName = null;
	public long taskID;

	public abstract void doTask() throws Exception;

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		try
		{
			// The work runs only in these product modes, including server role 2 when NCM is not
			// the enterprise edition. Any other mode returns quietly without calling doTask.
			if((NmsUtil.isOpUtils)
					|| (NmsUtil.getServerRole() == 2 && !NCMEEUtil.getInstance().isEnterpriseEdition())
					|| NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
			{
				// A NetFlow DE install runs the task only on a collector server, and a free
				// license skips it for both NetFlow modes.
				if(NmsUtil.isNetFlowDE && !NFAEEUtil.getInstance().isCollectorServer()){
					return;
				}
				boolean isFreeVersion = OpUtilsLicenseManager.isFreeVersion();
				if((NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) && isFreeVersion){
					return;
				}
				if(OnLineDemoXMLParser.getInstance().isOnLineDemo()){
					return;
				}
				toolName = getToolNameFromTask(taskContext);
				settaskID(taskContext.getTaskID());
				// A task with no row in OpUtilsToolToTask gets a null tool name and returns
				// without running doTask.
				if(toolName == null)
				{
					return;
				}
				this.setToolName(toolName);
				// For ROUTER, "All" is put at the head of RouterTask.routerIDList. The contains
				// check keeps it from being added again on later runs.
				if(toolName.equals("ROUTER") ){
					if(!RouterTask.routerIDList.contains("All")){
						RouterTask.routerIDList.addFirst("All");
					}
				}
				doTask();
			}
		}
		catch (Exception exp)
		{
			logger.log(Level.WARNING, "executeTask :: Exception while executing scheduled task in {0}", exp);
			throw new TaskExecutionException(exp);
		}
	}

	public void setToolName(String toolName) {
		this.toolName = toolName;
	}
	public String getToolName() {
		return this.toolName;
	}

	public void settaskID(long taskID) {
		this.taskID = taskID;
	}
	public long gettaskID() {
		return this.taskID;
	}


	/**
	 * Builds the select through the query API, then runs the generated SQL over a plain JDBC
	 * connection. With several matching rows the last one read wins, and with none the result is
	 * null. This method also sets taskID as a side effect.
	 */
	public String getToolNameFromTask (TaskContext taskContext) throws Exception
	{
		Long workFlowTempID = taskContext.getTaskID();
		settaskID(workFlowTempID);
		SelectQuery selquery = new SelectQueryImpl(new Table("OpUtilsToolToTask"));
		selquery.addSelectColumn(new Column("OpUtilsToolToTask", "WFTOOL_ID"));
		selquery.setCriteria(new Criteria(new Column("OpUtilsToolToTask", "TASK_ID"),workFlowTempID,QueryConstants.EQUAL));
		String query = RelationalAPI.getInstance().getSelectSQL(selquery);

		String toolID = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				toolID = rs.getString(1);
			}
			return toolID;
		}
		catch (SQLException sqle)
		{
			throw sqle;
		}
		finally
		{
			// The statement and connection are closed in finally whether or not the query
			// succeeded. The original SQLException is rethrown unchanged.
			if( stmt != null )
				stmt.close();
			if( conn != null )
				conn.close();
			if( rs != null )
				rs.close();
		}
	}

	public void stopTask() throws TaskExecutionException
	{
		// Only the logger is reassigned here; nothing in this method touches a doTask that is
		// already running.
		logger = Logger.getLogger(SchedulerTask.class.getName());
		
	}

}
