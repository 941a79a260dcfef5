/*
 * Runs as a framework service that readies the server at boot and then reacts once to a startup
 * notification. create compares the build version stored in the database with the one in the
 * setup's support.xml and ends the JVM on a mismatch. When they match, it creates or refreshes an
 * API key, on a path chosen by whether the install runs standalone or as a plugin. start
 * subscribes this object to the startupNotification topic. onMessage then schedules background
 * data loads, sets logger levels, marks leftover INPROGRESS records as failed or interrupted,
 * rebuilds flagged protocol data, logs licence details, may discover Windows domains, reconciles
 * the TFTP server and can pull device credentials. The tracker that onMessage starts is kept in a
 * field so stop can shut it down.
 */
package com.adventnet.ncm.devicemgmt;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.ncm.api.APIKeyGenerator;
import com.adventnet.ncm.client.admin.NCMRebranding;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.client.inventory.NCMPullCredentialsUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.deviceconfig.util.DeviceConfigUtil;
import com.adventnet.ncm.deviceconfig.util.ResourceInfoPopulator;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.messageboard.MessageBoardAlertUtil;
import com.adventnet.ncm.util.EOLUtil;
import com.adventnet.ncm.util.NCMCleanupUtil;
import com.adventnet.ncm.util.NCMFirmVulnImportDataUtil;
import com.adventnet.ncm.util.NCMFirmVulnServerStartup;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.protocol.tftp.service.TftpService;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.tftp.TftpServer;
import com.adventnet.tools.prevalent.Wield;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This Class is used to notify the server started message when the server is
 * started.
 */

public class ServerStartupNotify implements Service, MessageListener {

    private static Logger logger = Logger.getLogger(ServerStartupNotify.class.getName());

    /**
     * Status written to discovery tasks and bulk execution rows that were INPROGRESS at shutdown;
     * discovery state holders, operations and switch-port summaries get FAILURE instead.
     */
    private static final String INTERRUPTED = "INTERRUPTED";
	/**
	 * Set only by startMETrack during onMessage and shut down in stop; it stays null if no startup
	 * message arrived or the tracker could not be built.
	 */
	private METrack me = null;

    /**
     * Framework entry point, run before start. A failed version check exits the JVM with status 1,
     * so the server never runs against a database from another build. Otherwise the
     * check.ncm.standalone system property picks the API key path; an unset or non-true value
     * parses to false, so the plugin path is the default.
     */
    @Override
    public void create(DataObject serviceDO) throws Exception {
        if (!checkDBProductVersion()) {
            System.exit(1);
        } else {
            logger.log(Level.INFO, "Continuing startup after checking the build numbers in DB and setup.. ");
            boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
            NCMAudit.getInstance().updateDatabaseWithRecordedFile();
            if(!isStandAlone){
                try {
                    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
                    // Looks up the fixed plugin key row with APIKEYID 1. An empty result means the
                    // plugin user has no key yet, so one is created; otherwise the key for
                    // NCM_PLUGIN_API_USER is regenerated, passing -1 as the create path does for
                    // EXPIRESON.
                    SelectQuery queryImpl = new SelectQueryImpl(new Table("APIKey"));
                    queryImpl.addSelectColumn(new Column("APIKey", "*"));
                    Criteria cri = new Criteria(new Column("APIKey", "APIKEYID"), new Long("1"), QueryConstants.EQUAL);
                    queryImpl.setCriteria(cri);
                    DataObject dObj = persistence.get(queryImpl);
                    if(!dObj.containsTable("APIKey")){
                        createAPIKeyforNCMPlugin();
                    }
                    else{
                        APIKeyGenerator apiGen = new APIKeyGenerator();
                        apiGen.regenerateAPIKey("NCM_PLUGIN_API_USER", new Long("-1"));
                    }
                } catch (Exception e) {
                    // Key failures are only logged at INFO, so a key problem never stops startup.
                    logger.log(Level.INFO, "Unabale to create / update APIKey " + e.getMessage());
                }
            } else {
                // On its own, the built-in admin gets its API key on the first start.
                try {
                    APIKeyGenerator apiGen = new APIKeyGenerator();
                    // The existence check keeps a restart from replacing the admin key;
                    // generateAPIKey runs only when no key exists for admin.
                    if (!apiGen.isAPIKeyExists("admin")) {
                        apiGen.generateAPIKey("admin", new Long("-1"));
                        logger.log(Level.INFO, "API key generated for admin");
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Unabale to create APIKey " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void destroy() throws Exception {
    }
    String port = null;

    @Override
    public void start() throws Exception {
        // onMessage holds all of the per-boot repair work and runs only when a startupNotification
        // message is published after this subscription.
        Messenger.subscribe("startupNotification", this, true, null);
    }

    @Override
    public void stop() throws Exception {
		// Only the tracker thread is shut down here; nothing in stop removes the subscription made
		// in start.
		if (me != null) {
			me.shutdown();
		}
    }

    //Create an entry in APIKey table for the user NCM_PLUGIN_API_USER
    public void createAPIKeyforNCMPlugin(){

        try{
            // Gives the plugin user a random password: 130 random bits from SecureRandom written
            // in base 32, at most 26 characters. Nothing in this class keeps the password. If
            // createUser throws, control goes straight to the catch and no key rows are written.
            UserManagementUtil.createUser("NCM_PLUGIN_API_USER", new BigInteger(130, new SecureRandom()).toString(32), "Administrator", false, null, null);
            DataObject dataObject = new WritableDataObject();
            Row apiKeyRow = new Row("APIKey");
            APIKeyGenerator apiGen = new APIKeyGenerator();
            // The key source is the user name, an underscore and the current millis, for example
            // NCM_PLUGIN_API_USER_ followed by the time; only the getEncryptedKey result is
            // stored.
            long currTime = System.currentTimeMillis();
            String key = "NCM_PLUGIN_API_USER" + "_" + currTime;
            String apiKey = apiGen.getEncryptedKey(key);
            apiKeyRow.set("APIKEY",apiKey);
            // APIKEYID 1 is the fixed id that create looks up, and the map row below reuses it to
            // tie this key to the user.
            apiKeyRow.set("APIKEYID",new Long("1"));
            apiKeyRow.set("CREATIONTIME",System.currentTimeMillis());
            // EXPIRESON -1 matches the value passed to regenerateAPIKey and generateAPIKey in
            // create.
            apiKeyRow.set("EXPIRESON",new Long("-1"));
            apiKeyRow.set("STATUS",new Integer("0"));
            dataObject.addRow(apiKeyRow);

            Row apiMapRow = new Row("APIKeytoUserMap");
            apiMapRow.set("APIKEYID",new Long("1"));
            apiMapRow.set("USERNAME","NCM_PLUGIN_API_USER");
            // The user id is read after createUser has run, so it resolves the user just made.
            apiMapRow.set("USER_ID",new Long(AuthUtil.getUserId("NCM_PLUGIN_API_USER")));
            dataObject.addRow(apiMapRow);

            // The key row and its user mapping are written from a single DataObject in a single
            // add call.
            DataAccess.add(dataObject);
        }catch(Exception e){
            // Errors are logged at FINEST and printed to stderr; the method never throws, so
            // create carries on.
            logger.finest("Exception in creating APIKey for NCMPlugin user");
            e.printStackTrace();
        }
    }

    /*
     * Method is used to check if the db and the product versions are the same.
     */
    public boolean checkDBProductVersion() {
        // Starts false, so any exception, including a missing database row, or no equal entry in
        // support.xml makes create exit.
        boolean returnvalue = false;
        try {
            System.out.println("Checking if the db and product are in same version.");
            SelectQuery versionSQ = new SelectQueryImpl(new Table("ACColumnConfiguration"));
            versionSQ.addSelectColumn(new Column("ACColumnConfiguration", "*"));
            // Takes STATIC_TEXT from the ACColumnConfiguration row whose COLUMNALIAS is
            // productversion; that text is the build version recorded in the database.
            Criteria ruleCriteria = new Criteria(new Column("ACColumnConfiguration", "COLUMNALIAS"), "productversion", QueryConstants.EQUAL);
            versionSQ.setCriteria(ruleCriteria);
            DataObject versionDO = DataAccess.get(versionSQ);
            Row versionRow = versionDO.getFirstRow("ACColumnConfiguration");
            String versionStr = (String) versionRow.get("STATIC_TEXT");

            String serverHome = System.getProperty("server.dir");
            // Resolves to server.dir/conf/ncm/ncmclient/support/support.xml. If server.dir is
            // unset, the prefix becomes the text null, parsing fails into the catch, and the
            // result is false.
            File supportFile = new File(serverHome + File.separator + "conf" + File.separator + "ncm" + File.separator + "ncmclient" + File.separator + "support" + File.separator + "support.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities while parsing
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(supportFile);
            Element root = doc.getDocumentElement();
            NodeList connList = root.getElementsByTagName("ACColumnConfiguration");
            int length = connList.getLength();
            // (length - i) > 0 is the same test as i < length. Each ACColumnConfiguration element
            // is visited until one returns true.
            for (int i = 0; (length - i) > 0; i++) {

                Element connectorEl = (Element) connList.item(i);
                String displayname = connectorEl.getAttribute("displayname");
                // Each element carrying this display name is compared. A differing static_text is
                // logged and the loop moves on; only an equal one returns true early.
                if (displayname.equals("ncm.acd.Product_Version")) {
                    String prodVersion = connectorEl.getAttribute("static_text");
                    if (!prodVersion.equals(versionStr)) {
                        logger.log(Level.INFO, "Build Number in DB( " + versionStr + ") and setup( " + prodVersion + ") are not same. Please check the mismatch. ");
                    }
                    if ((prodVersion != null) && (prodVersion.equals(versionStr))) {
                        returnvalue = true;
                        return returnvalue;
                    }
                }
            }
        } catch (Exception exp) {
            // Errors go to stdout and are swallowed; the false result then makes create stop the
            // server.
            System.out.println("Exception while trying to check the build version. The exception is " + exp);
        }
        return returnvalue;
    }

    /**
     * Runs once per boot when the startup notification arrives. The body is split into two try
     * blocks. An exception anywhere in the first skips every later step in it, TFTP handling
     * included, but the credential pull in the second block still runs.
     */
    @Override
    public void onMessage(Object msg) {

        try {
            // The EOL and message-board loads run on the shared scheduled executor, so a missing
            // internet connection does not hold up the listener thread.
            PopulateEolNotEolData executor = new PopulateEolNotEolData();
            ScheduledThreadPoolExecutor scheduledExecutor = NCMClientUtil.getInstance().getScheduledExecutor();
            scheduledExecutor.execute(executor);
            // Firmware vulnerability data: the start's cleanup and fix rules, and a dump left in conf/ncm is imported
            scheduledExecutor.execute(new NCMFirmVulnServerStartup());
            // Unlike the executor task above, this call runs on the listener thread and finishes
            // before log levels change.
            NCMFirmVulnImportDataUtil.getInstance().updateVulnDumpManually(true);
            // If the LogLevel lookup throws, the exception ends the first block and all of the
            // status repair below is skipped.
            updateLogLevel();
            // Called only to construct the singleton; the returned instance is discarded.
            NCMCleanupUtil.getInstance();
            logger.finest("NCMCleanupUtil instance created");

			/* to add metrack */
			startMETrack();
            logger.finest("NCMCleanupUtil instance created");

            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            String message = "Discovery operation is interrupted due to server restart.";
            String inProgress = "INPROGRESS";
            // Discovery state rows still INPROGRESS cannot finish after a restart, so they become
            // FAILURE with an explanatory description.
            UpdateQuery query = new UpdateQueryImpl("NCMDiscoveryStateHolder");
            Column column = new Column("NCMDiscoveryStateHolder", "DISCOVERYSTATUS");
            Criteria criteria = new Criteria(column, inProgress, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("DESCRIPTION", message);
            query.setUpdateColumn("DISCOVERYSTATUS", "FAILURE");
            persistence.update(query);

            // Discovery tasks get INTERRUPTED rather than FAILURE, with the same message text.
            query = new UpdateQueryImpl("NCMDiscoveryTask");
            column = new Column("NCMDiscoveryTask", "TASKSTATUS");
            criteria = new Criteria(column, inProgress, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("DESCRIPTION", message);
            query.setUpdateColumn("TASKSTATUS", INTERRUPTED);
            persistence.update(query);

            // Operation rows are read before they are updated, because each still-INPROGRESS
            // operation first gets a FAILURE audit record with its resource, type and invoking
            // user.
            column = new Column("NCMOperationStateHolder", "OPERATIONSTATUS");
            criteria = new Criteria(column, inProgress, QueryConstants.EQUAL);
            DataObject dobj = persistence.get("NCMOperationStateHolder", criteria);

            String invokedBy = null;
            String oprType = null;
            Object resourceId = null;
            Row row = null;
            Iterator itr = dobj.getRows("NCMOperationStateHolder");
            while (itr.hasNext()) {
                row = (Row) itr.next();
                invokedBy = (String) row.get("INVOKEDBY");
                resourceId = row.get("RESOURCEID");
                // A null OPERATIONTYPE makes the equals call below throw, which ends the first
                // block. An Upload row gives the message "Upload operation is interrupted due to
                // server restart."
                oprType = (String) row.get("OPERATIONTYPE");
                oprType = (oprType.equals("Upload")) ? "Upload" : oprType;
                message = oprType + " operation is interrupted due to server restart.";
                NCMAudit.getInstance().addOperationAuditRecord(resourceId, oprType, "FAILURE", invokedBy, message);
            }

            // The audit records are written before these rows are flipped to FAILURE; in the
            // reverse order, the select above would find no INPROGRESS rows to audit.
            query = new UpdateQueryImpl("NCMOperationStateHolder");
            column = new Column("NCMOperationStateHolder", "OPERATIONSTATUS");
            criteria = new Criteria(column, inProgress, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("OPERATIONSTATUS", "FAILURE");
            persistence.update(query);

            // Both the bulk execution jobs and their per-item status rows are marked INTERRUPTED.
            query = new UpdateQueryImpl("NCMBulkExecution");
            column = new Column("NCMBulkExecution", "STATUS");
            criteria = new Criteria(column, inProgress, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("STATUS", INTERRUPTED);
            persistence.update(query);

            query = new UpdateQueryImpl("NCMBulkExecutionStatus");
            column = new Column("NCMBulkExecutionStatus", "STATUS");
            criteria = new Criteria(column, inProgress, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("STATUS", INTERRUPTED);
            persistence.update(query);

             /*While restart server, If any inprogress status is on the switch port summary,update in inprogress to failure*/

                    UpdateQuery SPMquery = new UpdateQueryImpl("NCMSwitchPortSummary");
                    Column spmcolumn = new Column("NCMSwitchPortSummary", "STATUS");
                    Criteria spmcriteria = new Criteria(spmcolumn, inProgress, QueryConstants.EQUAL);
                    SPMquery.setCriteria(spmcriteria);
                    SPMquery.setUpdateColumn("STATUS", "FAILURE");
                    persistence.update(SPMquery);
                    logger.finest("SPM Inprogress Status");

            //Execute the NCMPPMHandling code
            handleForPPMHandling();

            //Delete the tmp nipper file
            handleNipperFileHandling();

            // Logs the user type, company name and remaining licence days to SYSOUT file
            final Wield wield = Wield.getInstance();
            // Licence details come from Wield. The Configuration properties must be present,
            // otherwise reading NumberOfDevices throws and ends the first block.
            final String userType = wield.getUserType();
            final Long remainingLicenseDays = wield.getEvaluationDays();
            final String companyName = wield.getCompanyName();
            final String productVersion = NCMMessageUtil.getInstance().getProductVersion();
            final Properties prop = wield.getModuleProperties("Configuration");
            final String allowedDevices = prop.getProperty("NumberOfDevices");
            boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
            // The two SYSOUT lines differ only in their prefix, standalone or plugin installation,
            // and carry the same five values.
            if (isStandAlone) {
                logger.getLogger("SYSOUT").info("StandAlone Installation :UserType : " + userType + ", Days : " + remainingLicenseDays + ", CompanyName : " + companyName + " ProductVersion : " + productVersion + ", Count :" + allowedDevices);
            } else {
                logger.getLogger("SYSOUT").info("NCM Plugin Installation :UserType : " + userType + ", Days : " + remainingLicenseDays + ", CompanyName : " + companyName + " ProductVersion : " + productVersion + ", Count :" + allowedDevices);
            }
            // The thread count is the first VALUE in the ServiceProperties table of the DataObject
            // from getParallelOperationCountDO, logged as text.
            DataObject tcDO = NCMServerUtil.getParallelOperationCountDO();
            String threadCount = (String) tcDO.getFirstValue("ServiceProperties", "VALUE");
            logger.log(Level.INFO, "Server started with Thread Count " + threadCount);

            // Domain discovery needs both Windows and a standalone property equal to the exact
            // lowercase text true; plugin installs skip it.
            if (ImportUsersUtil.isWindows() && "true".equals(System.getProperty("check.ncm.standalone"))) {
                // Every DiscoveredDomains row except the one with DID -1 is deleted before
                // discovery, so domains that have disappeared do not survive a restart.
                Criteria domainCri = new Criteria(new Column("DiscoveredDomains", "DID"), "-1", QueryConstants.NOT_EQUAL);
                persistence.delete(domainCri);
                logger.log(Level.INFO, "Starting Domain discovery..");
                WorkStationDiscoverUtil wsutil = WorkStationDiscoverUtil.getInstance();
                String[] domains = wsutil.getDomains();
                if (domains != null) {
                    int length = domains.length;
                    // The remaining rows are loaded once, and each found domain is matched against
                    // them in memory by NAME; names already present are not added again.
                    DataObject data = persistence.get("DiscoveredDomains", (Criteria) null);
                    for (int i = 0; i < length; i++) {
                        try {
                            domainCri = new Criteria(new Column("DiscoveredDomains", "NAME"), domains[i], QueryConstants.EQUAL);
                            Row matchedRow = data.getRow("DiscoveredDomains", domainCri);
                            // A new domain stores the name as both NAME and PATH with TYPE 1. A
                            // failure on one domain is printed, and the loop goes on to the next.
                            if (matchedRow == null) {
                                Row ddrow = new Row("DiscoveredDomains");
                                ddrow.set("NAME", domains[i]);
                                ddrow.set("PATH", domains[i]);
                                ddrow.set("TYPE", new Long(1));
                                data.addRow(ddrow);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // A single update writes the added rows, and it runs even when nothing new was
                    // found.
                    persistence.update(data);
                }
            }
            //To disable the support tab present in NCM
            if (NCMClientUtil.IS_OEM_BUILD) {
                NCMRebranding.disableSupportTab();
            }

            //To add the default TrapRule for NCM Plugin whenever the server is restarted.
            try {
                // The default trap rule is added on every restart of a plugin install, not only
                // the first.
                if (!Boolean.parseBoolean(System.getProperty("check.ncm.standalone"))) {
                    addDefaultTrapRule();
                }
            } catch (java.lang.Exception exx) {
                logger.log(Level.INFO, "Issue in adding default ChangeMgmt Rule for Plugin " + exx.getMessage());
            }
            // It is for the TFTP auto-start/Auto-stop/ restart when only server restarted.      
            //Begin this code -  
            //To get the TFTP setting information of the product under NCM monitoring 
            DataObject tempUserInputDobj = NCMServerUtil.getTempNCMUserInput();
            // TFTP handling is skipped when product_startup_type in the temporary input is
            // coldstart, in any case. If that row is missing, the lookup throws and ends the first
            // block.
            Criteria startUpTypeCri = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"), "product_startup_type", QueryConstants.EQUAL);
            Row startupRow = tempUserInputDobj.getRow("NCMTftpScpSyslogIpAddress", startUpTypeCri);
            String startUpType = (String) startupRow.get("PROPERTYVALUE");
            if (!"coldstart".equalsIgnoreCase(startUpType)) {
                Persistence persistenceNew = NCMLookupUtil.getInstance().getPersistence();
                // Both tftp_server_address and tftp_server_detail are fetched in one OR query,
                // then split in memory with the same criteria, so either row can be edited and
                // written back through dataObj.
                SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMUserInput"));
                queryImpl.addSelectColumn(new Column("NCMUserInput", "*"));
                Criteria tftpAddrCri = new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), "tftp_server_address", QueryConstants.EQUAL);
                Criteria tftpServerDetailOneOrAllIp = new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), "tftp_server_detail", QueryConstants.EQUAL);
                Criteria all_OR_Criteria = tftpAddrCri.or(tftpServerDetailOneOrAllIp);
                queryImpl.setCriteria(all_OR_Criteria);
                DataObject dataObj = persistenceNew.get(queryImpl);
                Row tftpAddrRow = dataObj.getRow("NCMUserInput", tftpAddrCri);
                Row tftpOneOrAllIpRow = dataObj.getRow("NCMUserInput", tftpServerDetailOneOrAllIp);
                String tftpDetailOneOrAllIp = (String) tftpOneOrAllIpRow.get("PROPERTYVALUE");

                DataObject ncmUserInputDobj = NCMServerUtil.getNCMUserInput();
                Criteria tftpStatusCri = new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), "tftp_server_status", QueryConstants.EQUAL);
                // tftp_server_status holds the user's choice. stoptftp stops a running server,
                // starttftp applies the pending settings, and any other value only reaches the
                // final status log.
                Row tftpRow = ncmUserInputDobj.getRow("NCMUserInput", tftpStatusCri);
                String tftpStartOrStop = (String) tftpRow.get("PROPERTYVALUE");
                // The temporary address and the one-or-all-IP detail are the pending values that a
                // start copies into the stored settings.
                String tempTftpAddress = NCMServerUtil.getTempTFTPAdd();
                Criteria tftpCri = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"), "tftp_server_detail", QueryConstants.EQUAL);
                Row tftpTempRow = tempUserInputDobj.getRow("NCMTftpScpSyslogIpAddress", tftpCri);
                String tempTftpServerDetailOneOrAllIp = (String) tftpTempRow.get("PROPERTYVALUE");

                // TftpService is looked up again before each later use, so every check acts on the
                // server the service currently holds.
                TftpServer tftpServer = (TftpServer) ((TftpService) ServiceUtil.lookup("TftpService")).getTftpServer();
                boolean tftpServerRunning = tftpServer.isRunning();

                // A stop is attempted only when the server is actually running.
                if ("stoptftp".equalsIgnoreCase(tftpStartOrStop) && tftpServerRunning) {
                    logger.finest("The USER order is to stop tftp server at startup, so going to stop");
                    tftpServer.stop();
                }
                if ("starttftp".equalsIgnoreCase(tftpStartOrStop)) {
                    tftpServer = (TftpServer) ((TftpService) ServiceUtil.lookup("TftpService")).getTftpServer();
                    tftpServerRunning = tftpServer.isRunning();
                    // The pending detail and address are saved into NCMUserInput before any
                    // restart, so the stored settings match what is started.
                    tftpOneOrAllIpRow.set("PROPERTYVALUE", tempTftpServerDetailOneOrAllIp);
                    tftpAddrRow.set("PROPERTYVALUE", tempTftpAddress);
                    dataObj.updateRow(tftpOneOrAllIpRow);
                    dataObj.updateRow(tftpAddrRow);
                    persistenceNew.update(dataObj);
                    String[] args = null;

                    // For allip, nothing more is done here. For any other detail, the server is
                    // stopped and started again on the single temporary address.
                    if (!"allip".equalsIgnoreCase(tempTftpServerDetailOneOrAllIp)) {
                        try {
                            logger.finest("The tftp server is running so going to stop tftp server and then start on single ip");
                            tftpServer.stop();
                        } catch (Exception ee) {
                            logger.finest("EXCEPTION WHILE STOPPING THE TFTP SERVER");
                        }
                        // Waits five seconds after the stop before starting. A failed start gets
                        // one more attempt after another five seconds, and a second failure is
                        // only logged.
                        Thread.sleep(5000);
                        try {
                            tftpServer = (TftpServer) ((TftpService) ServiceUtil.lookup("TftpService")).getTftpServer();
                            tftpServer.call(args, tempTftpAddress);
                        } catch (Exception ee) {
                            Thread.sleep(5000);
                            try {
                                tftpServer = (TftpServer) ((TftpService) ServiceUtil.lookup("TftpService")).getTftpServer();
                                tftpServer.call(args, tempTftpAddress);
                            } catch (Exception eeeee) {
                                logger.finest("Exception while starting the TFTP Service");
                            }
                        }
                        // One last five-second pause comes before the final running check below.
                        Thread.sleep(5000);
                    }
                }

                // The final state is reported only at FINEST, with port, retries and timeout when
                // the server is running.
                tftpServer = (TftpServer) ((TftpService) ServiceUtil.lookup("TftpService")).getTftpServer();
                tftpServerRunning = tftpServer.isRunning();
                if (tftpServerRunning) {
                    logger.finest("Finally, TFTP Server is running on port -" + tftpServer.getPort() + " retries is-" + tftpServer.getRetries() + " time out is- " + tftpServer.getTimeout());
                } else {
                    logger.finest("Finally, TFTP Server is not running");
                }
            }
        } //End this code 
        catch (Exception e) {
            // Any failure in the first block lands here and is logged at SEVERE and printed, so
            // the credential block below still runs.
            logger.log(Level.SEVERE, "Exception while updating the database.", e);
            e.printStackTrace();
        }
        try {
            //pull the devices' credentials from PMP
            boolean passwordSync = false;
            // ncm.syncPassword must read true, in any case, to pull credentials; an unset or
            // different value leaves the pull off.
            String strPasswordSync = System.getProperty("ncm.syncPassword");
            if (strPasswordSync != null) {
                passwordSync = Boolean.valueOf(strPasswordSync);
            }
            logger.log(Level.FINEST, "****ncm.syncPassword value=" + passwordSync + "***");
            if (passwordSync) {
                logger.log(Level.ALL, "GOING TO RETRIEVE PASSWORD FROM PMP");
                // Pulls credentials for all devices, with an empty map and System as the invoker;
                // a failure is logged and printed, and that ends onMessage.
                NCMPullCredentialsUtil.getInstance().pullCredentialsForAllDevices(new HashMap(), "System");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION IN RETRIEVING PASSWORD FROM PMP");
            e.printStackTrace();
        }
    }

    /**
     * Runs on the scheduled executor. Both loads are skipped when the connectivity test fails, and
     * any exception is logged as a warning instead of reaching the executor.
     */
    class PopulateEolNotEolData implements Runnable {

        @Override
        public void run() {
            try {
                if (HttpUtil.testInternetConnectivity()) {
                    EOLUtil.getJSONArrayFromCreator();
                    MessageBoardAlertUtil.getInstance().connenctAndFillMessageDetailsTable();
                }
            } catch (java.lang.Exception internetExp) {
                logger.warning("No internet connection availabe at server startup" + internetExp);
            }
        }
    }

    /**
     * Method used to add a Rule with action Trap.
     *
     *
     */
    private static void addDefaultTrapRule() {
        // Builds one rule with its action, its trap settings and a device-group mapping in a fresh
        // DataObject, then stores them all with a single persistence.add. Each child row copies
        // RULE_ID from ruleRow while the rule is still unsaved.
        try {

            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            DataObject dObj = persistence.constructDataObject();
            Row ruleRow = new Row("NCMChangeMgmtRule");
            ruleRow.set("RULE_NAME", "OPMSNMPTrap");
            ruleRow.set("DESCRIPTION", "Trap for OPM");
            ruleRow.set("CONDITION_ID", 3);
            ruleRow.set("CREATED_BY", "System");
            ruleRow.set("LAST_MODIFIED_BY", "System");
            // The child rows go into dObj before the rule row itself; all of them are written by
            // the same add.
            addTrapActionInfo(dObj, ruleRow);
            addDeviceGrp(dObj, ruleRow);
            ruleRow.set("ACTIONS_DISPLAY_NAME", "Trap");
            dObj.addRow(ruleRow);
            persistence.add(dObj);
        } catch (Exception e) {
            // Any failure while storing the rule is logged at FINEST and ignored, so onMessage
            // continues.
            logger.log(Level.FINEST, "Exception while adding default changeMgmt rule.{0}", e);
        }
    }

    /**
     * Method used to add Device Group to Default rule
     *
     * @param dObj - In memory DataObject
     * @param ruleRow - Row instance from NCMChangeMgmtRule table
     *
     */
    private static void addDeviceGrp(DataObject dObj, Row ruleRow) {
        try {

            // Maps the rule to device group 1. An error is printed to stdout and leaves dObj
            // without the mapping, while the rule is still added.
            Row ruleDGMapRow = new Row("NCMCMRuleDGMap");
            ruleDGMapRow.set("RULE_ID", ruleRow.get("RULE_ID"));
            ruleDGMapRow.set("DEVICE_GROUP_ID", 1);
            dObj.addRow(ruleDGMapRow);

        } catch (Exception e) {
            System.out.println("Exception while adding DG to default changeMgmt rule." + e);
        }
    }

    /**
     * Method used to add Trap Action Info to Rule
     *
     * @param dObj - In memory DataObject instance
     * @param ruleRow - Row instance of NCMChangeMgmtRule table
     *
     */
    private static void addTrapActionInfo(DataObject dObj, Row ruleRow) throws Exception {
        try {

            // The action row and the trap info row share ACTION_ID 2 and send traps to localhost
            // on port 162 with community public. Errors are printed to stdout and swallowed.
            Row cmActionRow = new Row("NCMCMActions");
            cmActionRow.set("RULE_ID", ruleRow.get("RULE_ID"));
            cmActionRow.set("ACTION_ID", 2);
            dObj.addRow(cmActionRow);
            Row trapActionRow = new Row("NCMCMTrapActionInfo");
            trapActionRow.set("RULE_ID", ruleRow.get("RULE_ID"));
            trapActionRow.set("ACTION_ID", 2);
            trapActionRow.set("HOST_IP", "localhost");
            trapActionRow.set("PORT", 162);
            trapActionRow.set("COMMUNITY", "public");
            dObj.addRow(trapActionRow);

        } catch (Exception e) {
            System.out.println("Exception while adding TrapActionInfo to default changeMgmt rule." + e);
        }
    }

    private void startMETrack() {
        try {
            // The tracker uses the conf directory under SERVER_HOME and runs on a new thread of
            // its own. Its reference is kept in me so stop can shut it down, and a failure only
            // logs a warning.
            String confDir = NCMServerUtil.SERVER_HOME + File.separator + "conf";
            me = new METrack(confDir, NCMServerUtil.SERVER_HOME, "mickeylite");
            Thread metrack = new Thread(me);
            metrack.start();
            logger.log(Level.FINEST, "Starting METracker .. ");
        } catch (java.lang.Exception metex) {
            logger.log(Level.WARNING, "Issue in starting me track ", metex);
        }
    }

    /*
     * NCMPPMHandling -> Handling to clear the NCMResourcesProtocolList & NCMCredentialInfo table list
     */
    private void handleForPPMHandling() {
        logger.finest("NCMPPMHandling code ...");
        try {
            DeviceConfigUtil deviceConfigUtil = DeviceConfigUtil.getInstance();
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            // Each NCMPPMHandling row flags a resource whose protocol data must be rebuilt. One
            // query joins in its protocol row, protocol combination and resource row; the inner
            // joins drop any flag lacking one of them.
            SelectQuery sq = new SelectQueryImpl(new Table("NCMPPMHandling"));

            // select fields
            sq.addSelectColumn(new Column("NCMPPMHandling", "*"));
            sq.addSelectColumn(new Column("NCMResourcesProtocol", "*"));
            sq.addSelectColumn(new Column("NCMProtocolCombination", "*"));
            sq.addSelectColumn(new Column("Resources", "*"));

            // table joins
            Join join = new Join("NCMPPMHandling", "NCMResourcesProtocol", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
            sq.addJoin(join);

            join = new Join("NCMResourcesProtocol", "NCMProtocolCombination", new String[]{"DEVICEPROTOCOLID"}, new String[]{"DEVICEPROTOCOLID"}, Join.INNER_JOIN);
            sq.addJoin(join);

            join = new Join("NCMResourcesProtocol", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
            sq.addJoin(join);

            DataObject resourcesDO = persistence.get(sq);
            logger.finest("DO for PPM Handling " + resourcesDO);
            // for updating the NCMCredentialInfo
            ArrayList tableList = new ArrayList();
            tableList.add("NCMPPMHandling");
            tableList.add("NCMResourcesProtocol");
            tableList.add("NCMProtocolCombination");
            tableList.add("Resources");

            //resource - Row
            Iterator itr = resourcesDO.getRows("NCMPPMHandling");
            DataObject subDO = null;

            Long resId = null;
            Long mgmtProtocolId = null;
            Long transferProtocolId = null;

            while (itr.hasNext()) {
                Row resStateRow = (Row) itr.next();
                resId = (Long) resStateRow.get("RESOURCEID");
                subDO = resourcesDO.getDataObject(tableList, resStateRow);
                // The management and transfer protocol ids come from the first combination row in
                // that subset.
                mgmtProtocolId = (Long) subDO.getFirstValue("NCMProtocolCombination", "MANAGEMENTPROTOCOLID");
                transferProtocolId = (Long) subDO.getFirstValue("NCMProtocolCombination", "TRANSFERPROTOCOLID");

                //Update the resourceOperationList table and resourcesSessionInfo
                deviceConfigUtil.populateResourceOperations(resId, mgmtProtocolId, transferProtocolId);
                //update credentialInfo & NCMResourcesProtocolList
                try {
                    // A failure here is logged per resource and the loop continues, while a
                    // failure in populateResourceOperations ends the whole method.
                    ResourceInfoPopulator.populate(subDO);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while populating NCMResourcesProtocolList & NCMCredentialInfo table list", ex);
                }
                // The flag row is removed through the iterator before the update below writes
                // resourcesDO back.
                itr.remove();
            }
            persistence.update(resourcesDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in NCMPPMHandling code ", e);
        }

    }

    /*
     * Method to delete the temp nipper file created..
     */
    private void handleNipperFileHandling() {
        try {
            boolean delSuccess = false;
            // The base path is SERVER_HOME/nipper/nipper.
            String toDelete = NCMServerUtil.SERVER_HOME + File.separator + "nipper" + File.separator + "nipper";
            //changing the executable permission for the nipper binary file
            if (!System.getProperty("os.name").toLowerCase().contains("window")) {
                String changePermissionFile = toDelete;
                toDelete = toDelete + ".exe";
                setExecutablePermission(changePermissionFile);
            }
            File deleteFile = new File(toDelete);
            // Deletion runs only when the file exists, and its boolean result is logged at INFO.
            if (deleteFile.exists()) {
                delSuccess = deleteFile.delete();
                logger.info("Nipper file: " + toDelete + " del status: " + delSuccess);
            }
        } catch (Exception nipperExp) {
            logger.log(Level.WARNING, "Failed to delete the nipper file ", nipperExp);
        }

    }

    /*
     * Sets the level of the product loggers to ALL or INFO based on the LogLevel user input.
     */
    private static void updateLogLevel() throws Exception {
        // Saves the caller's context class loader before switching to this class's loader for the
        // LoggerUtil calls; the finally block restores it even when the lookup or a setter throws.
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            Criteria cri = new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), "LogLevel", QueryConstants.EQUAL);
            DataObject levelobject = persistence.get("NCMUserInput", cri);
            // If the LogLevel value cannot be read, the exception propagates to onMessage and ends
            // its first block.
            String level = (String) levelobject.getFirstValue("NCMUserInput", "PROPERTYVALUE");
            currentLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(ServerStartupNotify.class.getClassLoader());

            // Only the exact text ALL turns on full logging for all five loggers. Any other value,
            // including lowercase all, sets them to INFO.
            if (level.equals("ALL")) {
                LoggerUtil.setLoggerLevel("com.adventnet.ncm", Level.ALL, true);
                LoggerUtil.setLoggerLevel("com.adventnet.la.util.pe", Level.ALL, true);
                LoggerUtil.setLoggerLevel("com.adventnet.fa.server.lc", Level.ALL, true);
                LoggerUtil.setLoggerLevel("com.adventnet.nms.topo", Level.ALL, true);
                LoggerUtil.setLoggerLevel("CLIOUT", Level.ALL, true);
            } else {
                LoggerUtil.setLoggerLevel("com.adventnet.ncm", Level.INFO, true);
                LoggerUtil.setLoggerLevel("com.adventnet.la.util.pe", Level.INFO, true);
                LoggerUtil.setLoggerLevel("com.adventnet.fa.server.lc", Level.INFO, true);
                LoggerUtil.setLoggerLevel("com.adventnet.nms.topo", Level.INFO, true);
                LoggerUtil.setLoggerLevel("CLIOUT", Level.INFO, true);
            }

        } finally {
            Thread.currentThread().setContextClassLoader(currentLoader);
        }
    }

    /**
     * Method to set execution permission to the given file.
     *
     * @param file
     */
    private static void setExecutablePermission(String file) throws Exception {
        Runtime runcmd = Runtime.getRuntime();
        // The chmod process is started but not waited on, so this method can return before the
        // mode change has finished.
        runcmd.exec(new String[]{"/bin/chmod", "755", file});
    }

}
