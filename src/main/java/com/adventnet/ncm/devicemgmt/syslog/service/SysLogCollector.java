/*
 * Looks up one row of the SyslogCollectors table, picked by server name according to the
 * check.ncm.standalone system property, and builds a SyslogServer from that row's collector id and
 * port. The server is registered as a log fetcher under the id string, and then the inherited
 * fetchers are started. Any exception along the way is logged at INFO and start returns normally,
 * with no fetcher added if the failure came before registration.
 */
package com.adventnet.ncm.devicemgmt.syslog.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.fa.server.lc.LogCollector;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * SysLogCollector is a subclass of {@link LogCollector} responsible for starting
 * the {@link SyslogServer} in a particular port
 * 
 */
public class SysLogCollector extends LogCollector {
	private Logger logger = Logger.getLogger(SysLogCollector.class.getName());

	/**
	 * Starts the {@link SyslogServer} and adds it to the log fetchers
	 */
	@Override
	public void start() {
		logger.log(Level.FINE, "Inside start of SysLogCollector");
		try {
			Persistence persistence = NCMLookupUtil
					.getInstance().getPersistence();
			DataObject dObj = null;
			// Both branches overwrite this with the row's PORT value, so 514 is only the value
			// held until the lookup succeeds.
			int port = 514;
			logger.log(Level.FINE, "SyslogCollectors Dataobject : " + dObj);
			// Boolean.parseBoolean yields true only for "true" in any case, so an unset or other
			// value selects the SysLogServer-2 row.
			boolean isStandAlone = Boolean.parseBoolean(System
					.getProperty("check.ncm.standalone"));
			String syslogServerId = null;
			Criteria serverCri = null;
			SyslogServer ss = null;
			if (isStandAlone) {
				serverCri = new Criteria(new Column("SyslogCollectors",
						"SYSLOGSERVERNAME"), "SysLogServer-1", QueryConstants.EQUAL);
				dObj = persistence.get("SyslogCollectors", serverCri);
				// A null or non-Long PORT value makes this line throw, which jumps to the catch
				// before any server is built.
				port = ((Long) dObj.getFirstValue("SyslogCollectors", "PORT"))
						.intValue();
				syslogServerId = ((Long) dObj.getFirstValue("SyslogCollectors",
						"SYSLOGCOLLECTOR_ID")).toString();
				ss = new SyslogServer(syslogServerId, port);
				logger.finest("Yes this is stand alone , going to start syslog on port --"
						+ port);
			} else {
				serverCri = new Criteria(new Column("SyslogCollectors",
						"SYSLOGSERVERNAME"), "SysLogServer-2", QueryConstants.EQUAL);
				dObj = persistence.get("SyslogCollectors", serverCri);
				port = ((Long) dObj.getFirstValue("SyslogCollectors", "PORT"))
						.intValue();
				syslogServerId = ((Long) dObj.getFirstValue("SyslogCollectors",
						"SYSLOGCOLLECTOR_ID")).toString();
				ss = new SyslogServer(syslogServerId, port);
				logger.finest("Yes this is plugin alone , going to start syslog on port --"
						+ port);
			}

			// The collector id becomes the fetcher key, e.g. id 3 is registered as "3"; it must be
			// added before startLogFetchers so the new server is among those started.
			super.addLogFetcher(syslogServerId, ss);
			logger.log(Level.FINE,"Successfully created SyslogServer and added to LogCollector");
			super.startLogFetchers();
		} catch (Exception e) {
			// The failure is swallowed here, so SysLogMonitoringServiceHelper.bootServer still
			// marks the server as running.
			logger.log(Level.INFO, "Exception while starting Syslog Server", e);
		}
	}
}
