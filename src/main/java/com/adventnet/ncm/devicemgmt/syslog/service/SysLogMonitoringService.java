/*
 * Syslog service lifecycle entry point. On start it first syncs the pending syslog address and
 * one-or-all-IP setting into NCMUserInput, which only happens when the stored status is
 * startsyslog, and only then builds a helper with the parser rules file and boots it. Otherwise it
 * clears the static running flag shared with SysLogMonitoringServiceHelper. Stop shuts the helper
 * down only when that flag is set. Create and destroy do nothing.
 */
package com.adventnet.ncm.devicemgmt.syslog.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.Service;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class is the Entry point to the SysLogMonitoringService
 * 
 */
public class SysLogMonitoringService implements Service {

	private Logger logger = Logger.getLogger(SysLogMonitoringService.class
			.getName());

	/**
	 * Assigned only in the successful branch of start; stop reaches it only through the static
	 * running flag, which bootServer sets after the helper exists.
	 */
	SysLogMonitoringServiceHelper helper = null;

	@Override
	public void create(DataObject dobj) throws Exception {
	}

	/**
	 * Calls {@link SysLogMonitoringServiceHelper#bootServer()} method to boot
	 * Syslog server
	 * 
	 * @throws Exception
	 */
	@Override
	public void start() throws Exception {
		// Exceptions from the table update propagate out of start, so no server is built when the
		// update fails.
		if(updateNcmUserInputTable()) {
			logger.log(Level.FINER,
					"Start Service called in SysLogMonitoringService");
			// Relative path, resolved against the process working directory.
			String confFile = "../conf/ncm/devicemgmt/SysLogParserRules.xml";
			helper = new SysLogMonitoringServiceHelper(confFile);
			helper.bootServer();
		} else {
			SysLogMonitoringServiceHelper.syslogServerRunningStatus=false;
		}
		
	}

	/**
	 * Invokes the {@link SysLogMonitoringServiceHelper} method to stop the syslog
	 * server if it is running
	 * 
	 * @throws Exception
	 */
	@Override
	public void stop() throws Exception {
		logger.log(Level.FINER,
				"Stop Service called in SysLogMonitoringService");
		// The flag is static, so it reflects whichever helper last booted, not this instance
		// specifically.
		if (SysLogMonitoringServiceHelper.syslogServerRunningStatus)
			helper.shutdown();
	}

	@Override
	public void destroy() throws Exception {
	}
    
	/**
	 * Returns true only when the stored syslog status is startsyslog, after writing the pending
	 * address and one-or-all-IP detail from NCMServerUtil's temporary data into the persisted
	 * NCMUserInput rows. It returns false with nothing written otherwise.
	 */
	public boolean updateNcmUserInputTable() throws Exception {
		Persistence persistenceNew = NCMLookupUtil.getInstance().getPersistence();
		SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMUserInput"));
		queryImpl.addSelectColumn(new Column("NCMUserInput", "*"));
		Criteria syslogAddrCri = new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), "syslog_server_address", QueryConstants.EQUAL);
		Criteria syslogServerDetailOneOrAllIp = new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), "syslog_server_detail", QueryConstants.EQUAL);
		syslogAddrCri.or(syslogServerDetailOneOrAllIp);
		// The whole NCMUserInput table is fetched; the individual rows are then picked out in
		// memory by getRow with the criteria built above.
		DataObject dataObj = persistenceNew.get(queryImpl);
		
		String tempSyslogAddress = NCMServerUtil.getTempSyslogServerAdd();
		DataObject ncmUserInputDobj = NCMServerUtil.getTempNCMUserInput();
		
		Criteria syslogOneIpOrAllIPCri = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"), "syslog_server_detail", QueryConstants.EQUAL);
	    // The pending one-or-all-IP value sits in the NCMTftpScpSyslogIpAddress table of the
	    // temporary data object, under the same property name.
	    Row syslogRow = ncmUserInputDobj.getRow("NCMTftpScpSyslogIpAddress",syslogOneIpOrAllIPCri);
	    String tempSyslogServerDetailOneOrAllIp= (String)syslogRow.get("PROPERTYVALUE");
	    
	    Row syslogAddrRow = dataObj.getRow("NCMUserInput", syslogAddrCri);
	    Row syslogOneOrAllIpRow = dataObj.getRow("NCMUserInput",syslogServerDetailOneOrAllIp);
	    String syslogDetailOneOrAllIp = (String)syslogOneOrAllIpRow.get("PROPERTYVALUE");
	    
	    DataObject statusUserInputDobj = NCMServerUtil.getNCMUserInput();
	    Criteria syslogStatusCri= new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), "syslog_server_status", QueryConstants.EQUAL);
	    Row syslogStatusRow = statusUserInputDobj.getRow("NCMUserInput",syslogStatusCri);
	    // The start/stop decision comes from a separate data object returned by
	    // NCMServerUtil.getNCMUserInput, not from the rows fetched above.
	    String syslogStartOrStop = (String)syslogStatusRow.get("PROPERTYVALUE");
	    
	    // equalsIgnoreCase returns false for null, so a missing status value counts as not
	    // starting.
	    if("startsyslog".equalsIgnoreCase(syslogStartOrStop)) {
	    	syslogOneOrAllIpRow.set("PROPERTYVALUE", tempSyslogServerDetailOneOrAllIp);
	    	syslogAddrRow.set("PROPERTYVALUE", tempSyslogAddress);
	    	// Both rows are marked updated in dataObj before one persistence.update writes them
	    	// back together.
	    	dataObj.updateRow(syslogOneOrAllIpRow);
	    	dataObj.updateRow(syslogAddrRow);
	    	persistenceNew.update(dataObj);
	    	return true;
	    }
	    
	    return false;
	}

}
