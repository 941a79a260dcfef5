package com.adventnet.ncm.devicemgmt.syslog.service;

import com.adventnet.fa.server.lc.CollectorParserAdopter;
import com.adventnet.fa.server.lc.LogCollector;
import com.adventnet.la.util.pe.ParserEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <pre>
 * SysLogMonitoringServiceHelper is a helper class which boots the syslog server
 * </pre>
 * 
 */
public class SysLogMonitoringServiceHelper {
	private Logger logger = Logger.getLogger(SysLogMonitoringServiceHelper.class.getName());

	/*
	 * This is the time interval to dump the memory storage to DB.
	 */
	public static final int DB_DUMP_INTERVAL = 199000;
	
	/**
	 * This flag is static so the service can read it without holding a helper. It becomes true
	 * only after all three boot steps have returned, and the service resets it to false when it
	 * skips booting.
	 */
	public static  boolean syslogServerRunningStatus = false;
	
	/*
	 * The SyslogEngine doing the parsing
	 */
	private ParserEngine parserEngine = null;

	private LogCollector logCollector = null;

	/*
	 * The parser rules file used by the parser engine
	 */
	private String parserRuleFile = "SysLogParserRules.xml";

	/**
	 * Constructor
	 */
	public SysLogMonitoringServiceHelper(String parserRuleFile) {
		this.parserRuleFile = parserRuleFile;
	}

	/**
	 * Constructor
	 */
	public SysLogMonitoringServiceHelper() {

	}

	public void setParserRule(String parserRuleFile) {
		this.parserRuleFile = parserRuleFile;

	}

	/**
	 * Boots the SyslogServer
	 */
	public void bootServer() {
		logger.log(Level.FINEST,"In bootServer of SysLogMonitoringServiceHelper");
		// The order is required. Both modules must exist before they are linked, and the parser
		// listener must be attached before the collector starts, or early messages would have no
		// listener.
		this.initializeModules();
		this.interlinkModules();
		this.startModules();
		logger.log(Level.FINEST,"Successfully completed bootServer of SysLogMonitoringServiceHelper");
		SysLogMonitoringServiceHelper.syslogServerRunningStatus = true;
	}

	/**
	 * <pre>
	 * Initializes the syslog collector and the parser engine
	 * </pre>
	 */
	private void initializeModules() {
		logger.log(Level.FINER,"Initializing Syslog Collector & ParserEngine");
		logCollector = new SysLogCollector();
		parserEngine = new ParserEngine(parserRuleFile);
	}

	/**
	 * <pre>
	 * Links the various modules defined.
	 * </pre>
	 * The parser is added as a listener to the log collector.
	 */
	private void interlinkModules() {

		CollectorParserAdopter adopter = new CollectorParserAdopter(parserEngine);
		logCollector.addListener(adopter);
		

	}

	/**
	 * Starts the log collector
	 */
	private void startModules() {
		logCollector.start();

	}

	/**
	 * Shuts down the log collector and the parser engine.
	 */
	public void shutdown() {
		logger.log(Level.FINER,"Shutdown called in SysLogMonitoringServiceHelper");
		// Shutdown runs in reverse of start-up order: the collector that feeds messages stops
		// first, then the parser engine.
		logCollector.shutdown();
		parserEngine.shutdown();
		logger.log(Level.FINER,"Successfully shutdown SysLogMonitoringService");
	}

}
