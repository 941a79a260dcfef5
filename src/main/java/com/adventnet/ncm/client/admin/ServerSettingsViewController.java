/*
 * Backs the server settings page. On render it gathers the parallel operation count, the TFTP, SCP
 * and syslog bind addresses, their running flags, their saved start/stop choices and the syslog
 * collector port, and sets them as request attributes for the view. On submit it writes the
 * submitted addresses, start/stop choices, thread count, TFTP client limit and syslog port back
 * through the persistence layer, rewrites the maxsize line of a database parameters file, and
 * records a user audit entry. Both paths choose the syslog collector row from the
 * check.ncm.standalone system property, so render and submit address the same row while that
 * property is unchanged.
 */
package com.adventnet.ncm.client.admin;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.syslog.service.SyslogServer;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.sshd.NCMSSHD;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.protocol.tftp.TftpServiceAPI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * View controller whose render and submit halves share table and property names: the status values
 * saved from the *_OPERATIONS parameters are the ones read back as *_SERVER_STATUS attributes.
 */
public class ServerSettingsViewController extends TxnViewController {

	private static Logger logger = Logger.getLogger(ServerSettingsViewController.class.getName());

	/**
	 * Fills request attributes for the view and then delegates to the superclass. Any lookup or
	 * cast failure propagates, because nothing here catches it except around the server IP lookup.
	 */
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,	String viewUrl) throws Exception {
		logger.finest("In processPreRendering of ServerSettingsViewController");
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		// Boolean.parseBoolean gives false for a missing property or any value other than "true"
		// in any case, so an unset property selects the plugin branch below.
		boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
		DataObject threadCountDO = getThreadCountDO();
		// The thread count is kept as a String in the VALUE column of the ServiceProperties data,
		// and the same value is written back as a String on submit.
		String thCount = (String) threadCountDO.getFirstValue("ServiceProperties", "VALUE");
		request.setAttribute("THREAD_COUNT", thCount);
		logger.finest("Thread Count : " + thCount);
		String tftpAddr = NCMServerUtil.getTempTFTPAdd();
		String scpServerAdd=NCMServerUtil.getTempSCPServerAdd();
		String syslogServerAddr=NCMServerUtil.getTempSyslogServerAdd();
		request.setAttribute("TFTP_ADDRESS", tftpAddr);
		request.setAttribute("SYSLOG_ADDRESS", syslogServerAddr);
		request.setAttribute("SCP_ADDRESS", scpServerAdd);  		
		ArrayList serverAddrList = NCMServerUtil.getAllServerIPAddress();
		request.setAttribute("SERVER_ADDR", serverAddrList);
		logger.finest("Server Address List : " + serverAddrList);
		TftpServiceAPI api = (TftpServiceAPI)BeanUtil.lookup("TftpServiceAPI");
		// Reads the static running flag directly from NCMSSHD instead of going through a looked-up
		// service, as the TFTP check does.
		boolean scpRunning=NCMSSHD.scpServerRunningStatus;
		request.setAttribute("TFTP_RUNNING", api.isServerRunning());
		request.setAttribute("SYSLOG_RUNNING", SyslogServer.isSyslogServerStarted());
		request.setAttribute("SCP_RUNNING", scpRunning);
		String localAddrIp = "";
		try
		{
			// If the configured server IP cannot be resolved, the JVM's local host address is used
			// instead. getLocalHost can itself throw, and that exception leaves the method.
			localAddrIp = NCMServerUtil.getServerIPAddress();
		}
		catch(Exception e)
		{
			logger.finest("In Server Settings prerendering, no proper ip address returned");
			localAddrIp = InetAddress.getLocalHost().getHostAddress();
		}

		logger.finest("LocalHost IP : " + localAddrIp);
		serverAddrList.remove(localAddrIp);
		request.setAttribute("LOCALHOST", "localhost (" + (localAddrIp) + ")");
		Criteria serverCri = null;
		String syslogPort = "514";
		DataObject dObj = null;

		// Standalone mode reads the collector named "SysLogServer-1" and plugin mode reads
		// "SysLogServer-2". The PORT column is read as a Long and shown as its decimal string.
		if(isStandAlone) {
			serverCri = new Criteria(new Column("SyslogCollectors", "SYSLOGSERVERNAME"), "SysLogServer-1", QueryConstants.EQUAL);
			dObj = persistence.get("SyslogCollectors", serverCri);
			syslogPort = ((Long)dObj.getFirstValue("SyslogCollectors", "PORT")).toString();
			logger.finest("This is stand alone and Syslog Port : "+syslogPort);
		} else {
			serverCri = new Criteria(new Column("SyslogCollectors", "SYSLOGSERVERNAME"), "SysLogServer-2", QueryConstants.EQUAL);
			dObj = persistence.get("SyslogCollectors", serverCri);
			syslogPort = ((Long)dObj.getFirstValue("SyslogCollectors", "PORT")).toString();
			logger.finest("This is plugin and Syslog Port : "+syslogPort);
		}

		request.setAttribute("SYSLOG_PORT", (syslogPort));

		// Current start/stop status of each server
		DataObject ncmUserInputDobj = NCMServerUtil.getNCMUserInput();         
		// Each status row is picked out of the one NCMUserInput DataObject by its PROPERTYNAME, so
		// the three lookups need no further queries.
		Criteria tftpStatusCri = new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"tftp_server_status",QueryConstants.EQUAL);
		Row tftpRow = ncmUserInputDobj.getRow("NCMUserInput",tftpStatusCri);
		String tftpServerStatus = (String) tftpRow.get("PROPERTYVALUE");
		request.setAttribute("TFTP_SERVER_STATUS",tftpServerStatus);

		Criteria scpStatusCri = new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"scp_server_status",QueryConstants.EQUAL);
		Row scpRow = ncmUserInputDobj.getRow("NCMUserInput",scpStatusCri);
		String scpServerStatus = (String) scpRow.get("PROPERTYVALUE");
		request.setAttribute("SCP_SERVER_STATUS",scpServerStatus);

		Criteria syslogStatusCri = new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"syslog_server_status",QueryConstants.EQUAL);
		Row syslogRow = ncmUserInputDobj.getRow("NCMUserInput",syslogStatusCri);
		String syslogServerStatus = (String) syslogRow.get("PROPERTYVALUE");
		request.setAttribute("SYSLOG_SERVER_STATUS",syslogServerStatus);

		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}

	/**
	 * Applies a submitted settings form. Every step runs inside one try block, so any exception
	 * turns the page message into a failure message instead of propagating. Only a close in the
	 * finally block can still throw out of the method.
	 */
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {

		String msgKey = "ncm.serverSettingsUpdateSuccess";
		boolean isSuccessMsg = true;
		boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
		BufferedReader br = null;
		BufferedWriter bw =  null;

		try {
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			String tftpAddr = request.getParameter("TFTP_COMBO_IP");
			String tftpAddrToWrite = request.getParameter("TFTP_BOX_VISIBLE");
			String tftpStatusJsp = request.getParameter("TFTP_OPERATIONS");     		
			String scpAddr = request.getParameter("SCP_COMBO_IP");
			String scpAddrToWrite = request.getParameter("SCP_BOX_VISIBLE");
			String scpStatusJsp = request.getParameter("SCP_OPERATIONS");
			String syslogAddr = request.getParameter("SYSLOG_COMBO_IP");
			String syslogAddrToWrite = request.getParameter("SYSLOG_BOX_VISIBLE");
			String syslogStatusJsp = request.getParameter("SYSLOG_OPERATIONS");
			String syslogPort = request.getParameter("SYSLOG_PORT");
			String thCount = request.getParameter("THREAD_COUNT");
			// Both numbers are parsed before anything is written, so a non-numeric thread count
			// also aborts the whole update. The derived limit is the thread count plus 20; for
			// example, THREAD_COUNT "10" gives 30, which is used both as the TFTP MAX_CLIENTS and
			// as the maxsize in the database parameters file.
			int dbConn = Integer.parseInt(thCount) + 20;
			int syslogPortNum = Integer.parseInt(syslogPort);
			// Two queries are built. One fetches the three start/stop rows from NCMUserInput. The
			// other fetches seven rows from NCMTftpScpSyslogIpAddress: an address row and a detail
			// row for each server, plus the startup type.
			SelectQuery queryImpl = new	SelectQueryImpl(new Table("NCMUserInput"));
			queryImpl.addSelectColumn(new Column("NCMUserInput", "*"));
			SelectQuery tempQueryImpl = new SelectQueryImpl(new Table("NCMTftpScpSyslogIpAddress"));
			tempQueryImpl.addSelectColumn(new Column("NCMTftpScpSyslogIpAddress", "*"));
			Criteria tempTftpAddrCri = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"),"tftp_server_address",QueryConstants.EQUAL);
			Criteria tempTftpOneIPAllIpCri = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"),"tftp_server_detail",QueryConstants.EQUAL);
			Criteria tftpStartStopCri = new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"tftp_server_status",QueryConstants.EQUAL);		   
			Criteria tempScpAddrCri = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"),"scp_server_address",QueryConstants.EQUAL);
			Criteria tempScpOneIPAllIpCri = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"),"scp_server_detail",QueryConstants.EQUAL);
			Criteria scpStartStopCri = new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"scp_server_status",QueryConstants.EQUAL);		
			Criteria tempSyslogAddrCri = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"),"syslog_server_address",QueryConstants.EQUAL);
			Criteria tempSyslogOneIPAllIpCri = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"),"syslog_server_detail",QueryConstants.EQUAL);
			Criteria syslogStartStopCri = new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"syslog_server_status",QueryConstants.EQUAL);	
			Criteria tempStartUpType = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"),"product_startup_type",QueryConstants.EQUAL);		   
			Criteria criStartStop = tftpStartStopCri.or(scpStartStopCri).or(syslogStartStopCri);
			Criteria tempCriteria = tempTftpAddrCri.or(tempTftpOneIPAllIpCri).or(tempScpAddrCri).or(tempScpOneIPAllIpCri).or(tempSyslogAddrCri).or(tempSyslogOneIPAllIpCri).or(tempStartUpType);

			queryImpl.setCriteria(criStartStop);
			tempQueryImpl.setCriteria(tempCriteria);
			DataObject dObj = persistence.get(queryImpl);
			DataObject tempDobj = persistence.get(tempQueryImpl);
			// Individual rows are pulled from the fetched DataObjects with the same criteria that
			// built the OR queries, so each criterion must match the row it names.
			Row tftpStartStopRow = dObj.getRow("NCMUserInput",tftpStartStopCri);
			Row scpStartStopRow = dObj.getRow("NCMUserInput",scpStartStopCri);
			Row syslogStartStopRow = dObj.getRow("NCMUserInput",syslogStartStopCri);
			Row tempTftpAddrRow = tempDobj.getRow("NCMTftpScpSyslogIpAddress",tempTftpAddrCri);
			Row tempScpAddrRow = tempDobj.getRow("NCMTftpScpSyslogIpAddress",tempScpAddrCri);
			Row tempSyslogAddrRow = tempDobj.getRow("NCMTftpScpSyslogIpAddress",tempSyslogAddrCri);
			Row tempstartUpTypeRow = tempDobj.getRow("NCMTftpScpSyslogIpAddress",tempStartUpType);
			Row tempTftpOneIPAllIpRow = tempDobj.getRow("NCMTftpScpSyslogIpAddress",tempTftpOneIPAllIpCri);
			Row tempScpOneIPAllIpRow = tempDobj.getRow("NCMTftpScpSyslogIpAddress",tempScpOneIPAllIpCri);
			Row tempSyslogOneIPAllIpRow = tempDobj.getRow("NCMTftpScpSyslogIpAddress",tempSyslogOneIPAllIpCri);
			// Every submit sets the startup type to "hotstart", whatever else changed.
			tempstartUpTypeRow.set("PROPERTYVALUE","hotstart");

			if("allip".equalsIgnoreCase(tftpAddr))
			{		   
				tempTftpAddrRow.set("PROPERTYVALUE",tftpAddrToWrite);
				tempTftpOneIPAllIpRow.set("PROPERTYVALUE","allip");		   
			}
			else if("localhost".equalsIgnoreCase(tftpAddr))
			{
				tempTftpAddrRow.set("PROPERTYVALUE","localhost");
				tempTftpOneIPAllIpRow.set("PROPERTYVALUE","localhostoneip");		   
			}
			else
			{
				tempTftpAddrRow.set("PROPERTYVALUE",tftpAddr);
				tempTftpOneIPAllIpRow.set("PROPERTYVALUE","generaloneip");	
			}

			// The start/stop choice is stored exactly as submitted. updateRow only marks the row
			// changed inside the DataObject; nothing reaches the database until persistence.update
			// is called on that DataObject further down.
			tftpStartStopRow.set("PROPERTYVALUE",tftpStatusJsp);
			dObj.updateRow(tftpStartStopRow);
			tempDobj.updateRow(tempTftpAddrRow);
			tempDobj.updateRow(tempTftpOneIPAllIpRow);
			tempDobj.updateRow(tempstartUpTypeRow);


			// SCP uses the same three-way address mapping as TFTP, with its own rows.
			if("allip".equalsIgnoreCase(scpAddr))
			{		   
				tempScpAddrRow.set("PROPERTYVALUE",scpAddrToWrite);
				tempScpOneIPAllIpRow.set("PROPERTYVALUE","allip");		   
			}
			else if("localhost".equalsIgnoreCase(scpAddr))
			{
				tempScpAddrRow.set("PROPERTYVALUE","localhost");
				tempScpOneIPAllIpRow.set("PROPERTYVALUE","localhostoneip");		   
			}
			else
			{
				tempScpAddrRow.set("PROPERTYVALUE",scpAddr);
				tempScpOneIPAllIpRow.set("PROPERTYVALUE","generaloneip");	
			}    	 
			scpStartStopRow.set("PROPERTYVALUE",scpStatusJsp);
			dObj.updateRow(scpStartStopRow);
			tempDobj.updateRow(tempScpAddrRow);
			tempDobj.updateRow(tempScpOneIPAllIpRow);

			// Syslog uses the same three-way address mapping, with its own rows.
			if("allip".equalsIgnoreCase(syslogAddr))
			{		   
				tempSyslogAddrRow.set("PROPERTYVALUE",syslogAddrToWrite);
				tempSyslogOneIPAllIpRow.set("PROPERTYVALUE","allip");		   
			}
			else if("localhost".equalsIgnoreCase(syslogAddr))
			{
				tempSyslogAddrRow.set("PROPERTYVALUE","localhost");
				tempSyslogOneIPAllIpRow.set("PROPERTYVALUE","localhostoneip");		   
			}
			else
			{
				tempSyslogAddrRow.set("PROPERTYVALUE",syslogAddr);
				tempSyslogOneIPAllIpRow.set("PROPERTYVALUE","generaloneip");	
			}

			syslogStartStopRow.set("PROPERTYVALUE",syslogStatusJsp);
			dObj.updateRow(syslogStartStopRow);
			tempDobj.updateRow(tempSyslogAddrRow);
			tempDobj.updateRow(tempSyslogOneIPAllIpRow);

			// The start/stop rows and the address rows are in different tables and DataObjects, so
			// each is saved with its own update call.
			persistence.update(dObj);
			persistence.update(tempDobj);
			DataObject threadCountDO = getThreadCountDO();
			// Only the first ServiceProperties row of the DataObject returned by getThreadCountDO
			// receives the new count, which is the row that render reads with getFirstValue.
			Row thRow = threadCountDO.getFirstRow("ServiceProperties");
			thRow.set("VALUE", thCount);
			threadCountDO.updateRow(thRow);
			persistence.update(threadCountDO);
			// A null criteria fetches the TftpServerParams data, and only its first row gets the
			// derived client limit.
			DataObject tftpParamsDO = persistence.get("TftpServerParams", (Criteria) null);
			Row tftpParamRow = tftpParamsDO.getFirstRow("TftpServerParams");
			tftpParamRow.set("MAX_CLIENTS", Integer.valueOf(dbConn));
			tftpParamsDO.updateRow(tftpParamRow);
			persistence.update(tftpParamsDO);
			Criteria serverCri = null;
			DataObject SyslogParamsDO = null;
			Row syslogParamRow = null;

			// Uses the same standalone and plugin collector names as render, so the port edited
			// here is the one the page showed.
			if (isStandAlone) {
				serverCri = new Criteria(new Column("SyslogCollectors", "SYSLOGSERVERNAME"), "SysLogServer-1", QueryConstants.EQUAL);
				SyslogParamsDO = persistence.get("SyslogCollectors", serverCri);
				syslogParamRow = SyslogParamsDO.getFirstRow("SyslogCollectors");
				// The port was parsed before any write, so a non-numeric port changes nothing.
				syslogParamRow.set("PORT", Integer.valueOf(syslogPortNum));
				logger.finest("updated the syslog port for standalone and port is--"+syslogPort );
			} else {
				serverCri = new Criteria(new Column("SyslogCollectors", "SYSLOGSERVERNAME"), "SysLogServer-2", QueryConstants.EQUAL);
				SyslogParamsDO = persistence.get("SyslogCollectors", serverCri);
				syslogParamRow = SyslogParamsDO.getFirstRow("SyslogCollectors");
				syslogParamRow.set("PORT", Integer.valueOf(syslogPortNum));
				logger.finest("updated the syslog port for plugin and port is--"+syslogPort );
			}

			SyslogParamsDO.updateRow(syslogParamRow);
			persistence.update(SyslogParamsDO);
			/* For Replication */
			File f = new File("../conf/database_params.conf");
			// Reads the relative path ../conf/database_params.conf whole into memory, replaces
			// each line starting with "maxsize=" with the derived limit, and keeps the other
			// lines. For example, "maxsize=40" with thread count 10 becomes "maxsize=30". Every
			// line is rewritten with a "\n" ending. If no maxsize line exists, the content is
			// written back with only its line endings normalized.
			br = new BufferedReader(new FileReader(f));
			StringBuffer buffer = new StringBuffer();
			String line = null;

			// Rewrite the connection pool size to match the new thread count
			while((line = br.readLine()) != null) {
				if(!line.startsWith("maxsize=")) {
					buffer.append(line + "\n");
				} else {
					buffer.append("maxsize=" + dbConn + "\n");
				}
			}

			// The reader is closed before the FileWriter opens, because opening a FileWriter on
			// the same file truncates it.
			br.close();
			bw = new BufferedWriter(new FileWriter(f));
			String fileContents = buffer.toString();
			bw.write(fileContents, 0, fileContents.length());
			bw.flush();
			bw.close();
			String systemProperty = System.getProperty("ncm.FOSService");
			if(systemProperty != null) {
			}

			// The audit entry is written only after every database and file update above has
			// completed. The user name is passed as both user arguments, and the remote host is
			// resolved from the request's remote address.
			String userName = request.getUserPrincipal().getName();			
			String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
			ImportUsersUtil.getInstance();
			ImportUsersUtil.userAudit(userName,userName,ipAddress," ",I18N.getMsg("ncm.useraudit.ServerSettings", new Object[0]));
			logger.finest("database_params.conf file added for replication");
			logger.finest("Successfully updated Server Settings");
		} catch (Exception e) {
			// On any failure the success key is turned into its failure counterpart, and the error
			// is logged at SEVERE with its stack trace.
			isSuccessMsg = false;
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			logger.log(Level.SEVERE, "Exception while updating Server settings", e);
			e.printStackTrace();
		} finally {
			// Closes whichever stream is still open, whether the file step failed or not.
			if(br != null) {
				br.close();
			}

			if(bw != null) {
				bw.close();
			}
		}

		// The message is attached to the request, and the success flag drives the response built
		// by WebViewAPI.sendResponse.
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		return WebViewAPI.sendResponse(request, response, isSuccessMsg,"", null);
	}

	/**
	 * A single accessor, so that render and submit read and write the same parallel operation
	 * count DataObject.
	 */
	private DataObject getThreadCountDO() throws Exception
	{
		return NCMServerUtil.getParallelOperationCountDO();
	}

}
