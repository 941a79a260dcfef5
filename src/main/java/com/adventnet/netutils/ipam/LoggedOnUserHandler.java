/*
 * Collects logged-on user records from each configured domain controller by running a script under
 * cscript, then turns its output into IP resource updates and alert rows. processLoggedOnScript
 * walks the ADDomain rows. For each row, invokeLoggedOnUserScript resolves the controller and
 * credentials and runs executeLoggedOnUserScript on a worker thread, waiting up to 600 seconds.
 * That method starts the script and two StreamReader threads; the OUTPUT reader parses event
 * blocks and fills the shared loggedOnUserBuffer and a batch of alert rows. Afterwards
 * processLoggedOnUserScriptOutput drains the buffer into IPResources rows queued through
 * IPResPersistQue, and the script runs only while its MD5 matches a stored key and its
 * modification time is unchanged.
 */
package com.adventnet.netutils.ipam;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.fw.util.CommonUtil;
import com.adventnet.netutils.fw.util.IPResPersistQue;
import com.adventnet.netutils.fw.util.IPResourceUtil;
import com.adventnet.netutils.fw.util.NetUtilities;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Used as a process-wide singleton; scan state lives in instance fields written by the scan thread
 * and read or replaced by the reader threads.
 */
public class LoggedOnUserHandler {
    
    private static Logger logger = Logger.getLogger(com.adventnet.netutils.ipam.LoggedOnUserHandler.class.getName());
    
    /**
     * Script argument handed to cscript, wrapped in literal double quotes and built from
     * NmsUtil.AIM_ROOT; the checksum check reads the file through getLoggedOnUserVBSFile, which
     * builds its path from FileConstants.CONF_APPLICATION_DIR instead.
     */
    private final String scriptPath = "\"" + NmsUtil.AIM_ROOT + File.separator + "conf"+ File.separator + "OpManager"+File.separator + "application"+File.separator + "scripts"+File.separator + "loggedonuser.vbs\"";
    
    List ipAddressList = new ArrayList();
    /**
     * Created by the OUTPUT StreamReader thread only when a non-zero TotalCount line arrives, so
     * it stays null when the script reports no events; processLoggedOnScript resets it before each
     * domain and checks it afterwards.
     */
    LoggedOnUserBuffer loggedOnUserBuffer = null;
    StringBuffer strBuf = null;
    
    /**
     * Address of the controller being scanned, read by the OUTPUT reader to replace a "::1" client
     * address; cleared when the scan ends.
     */
    String domainIPInProgress = null;
    
    /**
     * Modification time of the script recorded when its checksum last matched; compared on each
     * later check so an edit after verification blocks execution.
     */
    private static long lastModified;

    /**
     * Tri-state: null means the checksum has not been computed yet, true means it mismatched or
     * could not be read, false means it matched. Nothing in this class sets it back to null, so a
     * mismatch keeps blocking execution for the life of the class.
     */
    private static Boolean checkSumModified = null;

    private static LoggedOnUserHandler loggedOnUserHandler = null;

    /**
     * Static guard set while domains are being scanned; a request that sees it true returns at
     * once without auditing.
     */
    private static boolean isLoggedOnUserScanInProgress = false;
    
    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public synchronized static LoggedOnUserHandler getInstance() {
        if (loggedOnUserHandler == null) {
            loggedOnUserHandler = new LoggedOnUserHandler();
        }
        return loggedOnUserHandler;
    }

    private LoggedOnUserHandler() {
        
    }        
    
    /*
     * THIS IS SYNCHRONIZED!!
     */
    public synchronized void processLoggedOnScript(String userName) {
    	
    	// Scans are skipped on a NetFlow DE install that is not a collector and on server role 1,
    	// which the warning calls the central server.
    	if( (NmsUtil.isNetFlowDE && !NFAEEUtil.getInstance().isCollectorServer()) || NmsUtil.getServerRole() == 1 ){
    		logger.log(Level.WARNING,"Logged on User script will not be executed in Central server....");
    		return;
    	}
        
        if (isLoggedOnUserScanInProgress) {
            logger.log(Level.WARNING, "<<<<<<<<<<<<<<<< Logged On User fetching Task Already is in Progress >>>>>>>>>>>>");
            return;
        }
        
        // The audit entry is written before any domain is scanned, so it is recorded even when no
        // domain rows exist or the scan fails.
        Map auditOperations = OpManagerServerUtil.auditOperations;
        String desc = "opu.audit.reports.loggedonuser"; // NO I18N
        desc = NmsUtil.GetString(desc);
        AuditUtil.getInstance().doAudit((Long) auditOperations.get("opu.audit.reports.loggedonuser"), desc, 3, "-1", userName); // No I18N
        
        try {

            ADUtil adutil = new ADUtil();
            DataObject adDomainDO = adutil.getADDomainDO();
            // Domains are handled one after another; the buffer is reset to null before each so
            // output from one controller is never processed for the next.
            if (adDomainDO != null && !adDomainDO.isEmpty()) {
                Iterator domainIter = adDomainDO.getRows("ADDomain");
                while (domainIter.hasNext()) {
                    isLoggedOnUserScanInProgress = true;
                    Row domainRow = (Row) domainIter.next();
                    loggedOnUserBuffer = null;
                    invokeLoggedOnUserScript(domainRow);                                            
                    // A null buffer here means the script printed no non-zero TotalCount line,
                    // timed out before one, or was not run at all.
                    if(loggedOnUserBuffer != null){
                        processLoggedOnUserScriptOutput();
                    }                
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in processLoggedOnScript() in LoggedOnUserHandler.java || Exception : {0}", ex);
            ex.printStackTrace();
        } finally{
            loggedOnUserBuffer = null;        
            domainIPInProgress = null;
            isLoggedOnUserScanInProgress = false;
        }
    }

    /**
     * Reads the account name from column 2, the domain name from column 4 and the controller from
     * column 5, resolves the controller to an IP, and runs the script for it on a separate thread
     * with a bounded wait; every failure is logged and swallowed.
     */
    private synchronized void invokeLoggedOnUserScript(Row domainRow) {        
        try {
            if (domainRow == null) {
                return;
            }
            String userName = (String) domainRow.get(2);
            String password = null;
            // Password stays null when the column is null; a local controller may still be scanned
            // without credentials.
            if (domainRow.get("PASSWORD") != null) {
                password = "" + (String) domainRow.get("PASSWORD");
            }
            String adDomainName = (String) domainRow.get(4);

            String tempDomainController = (String) domainRow.get(5);
            // A host name is swapped for its resolved address; a name that does not resolve to a
            // valid IP skips this domain silently.
            if (!CommonUtil.validateIP(tempDomainController)) {
                String tempDomainIP = NetUtilities.getIP(tempDomainController);
                if (tempDomainIP != null && CommonUtil.validateIP(tempDomainIP)) {
                    tempDomainController = tempDomainIP;
                } else {
                    return;
                }
            }
            // A final copy is needed because the anonymous Callable below captures it.
            final String domainNameorIP = tempDomainController;
            domainIPInProgress = "" + domainNameorIP; // NO I18N
            // Remote controllers need both user name and password; local ones are queried without
            // them.
            if (!NmsUtil.isResourceLocalHost(domainNameorIP)) {
                if (IPAMAPIUtil.isNull(userName) || IPAMAPIUtil.isNull(password)) {
                    logger.log(Level.WARNING, "Logged On User task cannot be executed in NON-LOCAL Domain Controller  : {0} and domain {1} without UserName && Password !!!! LoggedOnUserHandler.java: {0}", new Object[]{domainNameorIP, adDomainName});
                    return; // No I18N                    
                }
            }

            final String adUserName = APIUtil.getInstance().getEncodedString(adDomainName+"\\"+userName);
            final String adPassword = APIUtil.getInstance().getEncodedString(password);

            // The task passes 1800 as the script's last argument, while this thread waits only 600
            // seconds for it.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Callable<Object> task = new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        executeLoggedOnUserScript(domainNameorIP,adUserName,adPassword,1800);
                    } catch (Exception ex) {
                        logger.log(Level.WARNING, "Exception occurred while executing LoggedOnUser Script in LoggedOnUserHandler.java || Ex: {0}", ex);
                    }
                    return null;
                }
            };
            Future<Object> future = executor.submit(task);

            try {
                // A timeout is swallowed without logging; the finally block then cancels with
                // interruption, so a worker blocked in waitFor or join throws
                // InterruptedException, which executeLoggedOnUserScript logs before destroying the
                // process.
                future.get(600, TimeUnit.SECONDS); 
            } catch (TimeoutException ex) {                
            } catch (InterruptedException ex) {
                logger.log(Level.WARNING, "InterruptedException ::  invokeLoggedOnUserScript() in LoggedOnUserHandler.java: {0}", ex);
            } catch (ExecutionException ex) {
                logger.log(Level.WARNING, "ExecutionException ::  invokeLoggedOnUserScript() in LoggedOnUserHandler.java : {0}", ex);
            } finally {
                // Cancelling after a normal completion has no effect; shutdown lets the executor's
                // single thread end once the task stops.
                future.cancel(true);
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdown();
                }
            }            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in invokeLoggedOnUserScript() in LoggedOnUserHandler.java || Exception :{0}", ex);
        }
    }

    private File getLoggedOnUserVBSFile() {
        return new File(FileConstants.CONF_APPLICATION_DIR + "scripts" + File.separator + "loggedonuser.vbs"); // No I18N
    }

    /**
     * Returns true when the script must not run: the first call computes the checksum, a recorded
     * mismatch answers true at once, and otherwise the current modification time must equal the
     * one saved at the match. Example: matched with lastModified 1000, file later touched to 2000,
     * so 1000 != 2000 and the result is true.
     */
    public boolean isLoggedOnUserVBSFileModified() throws IOException {
        if (checkSumModified == null) {
            if (hasCheckSumChanged()) {
                return true;
            }
        } else if(checkSumModified) {
            return true;
        }
        File loggedOnUserFile = getLoggedOnUserVBSFile();
        return (lastModified != loggedOnUserFile.lastModified());
    }
    
    public boolean hasCheckSumChanged() throws IOException {
        // Set to true first, so an IOException while reading the file leaves the state as
        // mismatched and later checks keep refusing to run the script.
        checkSumModified  = true;
        File loggedOnUserFile = getLoggedOnUserVBSFile();
        String md5Val = getFileChecksum(loggedOnUserFile);
        String loggedOnUserKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("oputils", "loggedonUser");
          // Compares the lowercase hex MD5 of the file with the stored key; only an exact match
          // records the modification time and clears the flag.
          if (loggedOnUserKey.equals(md5Val)) {
             lastModified = loggedOnUserFile.lastModified();
             checkSumModified = false;
        }  
        return checkSumModified;
    }
    
    /**
     * Streams the whole file through DigestUtils.md5Hex and closes it in finally; a read failure
     * propagates to the caller, so the empty default is not returned on failure.
     */
    private String getFileChecksum(File file) throws IOException {
        InputStream is = null;
        String md5Str = "";
        try {
            is = new FileInputStream(file);
            md5Str = DigestUtils.md5Hex(is);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return md5Str;
    }
    
    /**
     * Runs the script and blocks until both output readers finish; returns without starting
     * anything when the script fails its integrity check or the address is not a valid IP.
     */
    private void executeLoggedOnUserScript(String domainNameorIP, String userName, String password, int timeInterval) throws Exception {
        InputStream inputStreamFromNmap = null;
        InputStream errorStreamFromNmap = null;
        Process process = null;
        
        if (isLoggedOnUserVBSFileModified()) {
            logger.log(Level.WARNING, "Logged On User VB Script has been modified. Skipping Logged On User Execution");
            return;
        }
        
        if (!CommonUtil.validateIP(domainNameorIP)) {
            logger.log(Level.WARNING, "Logged On User : Not a valid domain controller IP : {0}", domainNameorIP);
            return;
        }
        try {
            String os = System.getProperty("os.name");
            // Any OS name without "windows" returns before the process starts, and a missing
            // os.name property is treated the same.
            if ((os == null) || (os.trim().toLowerCase().indexOf("windows") == -1)) {
                return;
            }
            List commandList = new ArrayList();
            commandList.add("cscript"); // No I18N
            commandList.add(scriptPath);
            commandList.add(domainNameorIP);
            // For a remote controller the user name goes on the command line in quotes, but the
            // password argument is only a fixed mask; the encoded value from the caller is placed
            // in the child's environment under a variable named after the controller address.
            if (!NmsUtil.isResourceLocalHost(domainNameorIP)) {
                commandList.add("\"" + userName + "\"");
                commandList.add("\"*****\"");
            }
            commandList.add(String.valueOf(timeInterval));            
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            Map<String, String> envs = processBuilder.environment();
            envs.put(domainNameorIP, password);
            process = processBuilder.start();
            errorStreamFromNmap = process.getErrorStream();
            inputStreamFromNmap = process.getInputStream();

            // Both streams are drained on their own threads so the child cannot stall on a full
            // pipe while waitFor blocks.
            StreamReader errorStreamReader = new StreamReader(errorStreamFromNmap, "ERROR"); // No I18N
            errorStreamReader.start();
            StreamReader inputStreamReader = new StreamReader(inputStreamFromNmap, "OUTPUT"); // No I18N
            inputStreamReader.start();
            
            process.waitFor();            
            // Joining after waitFor makes sure the OUTPUT reader has finished filling
            // loggedOnUserBuffer and its alert batch before the caller reads the buffer.
            inputStreamReader.join();
            errorStreamReader.join();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in executeLoggedOnUserScript() in LoggedOnUserHandler.java || Exception :{0}", ex);
        } finally {
            // destroy runs on every path, including after a wait interrupted by the caller's
            // cancellation.
            if(process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Reads one stream of the script. ERROR lines are only logged; OUTPUT lines are parsed as
     * event blocks, each giving one account name, client address and time and ending at an
     * EndOfEvent line. Alert rows gathered while parsing are persisted in a single DataAccess.add
     * after the stream ends.
     */
    private class StreamReader extends Thread {

        InputStream inputStream;
        String streamType;

        private StreamReader(InputStream inputStream, String streamType) {
            this.inputStream = inputStream;
            this.streamType = streamType;
        }

        @Override
        public void run() {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            try {
                // totalCnt stays 0 until a TotalCount line, and events are stored only while it is
                // non-zero, which also guarantees loggedOnUserBuffer exists when
                // storeEventLogRulesInBuffer uses it.
                int totalCnt = 0;
                int i = 0;
                // Logged On Event Variables
                String userId = null;
                String loggedOnUserName = null;
                String ipAddress = null;
                DataObject dataObj = DataAccess.constructDataObject();
                String timeGenerated = null;
                Long timeInLong = null;
                LoggedOnUserHandler.this.ipAddressList = new ArrayList();

                loggedOnEvent:
                while ((line = bufferedReader.readLine()) != null) {
                    if (streamType.equalsIgnoreCase("ERROR")) {
                        logger.log(Level.WARNING,"{0} > {1}", new Object[]{"LOGGEDONUSER " + streamType, line});
                    } else {
                        if (line.trim().equals("")) {
                            continue;
                        }
                        // Only non-empty lines are counted, and the first two are discarded before
                        // any parsing.
                        ++i;
                        if (i <= 2) {
                            continue;
                        }
                        // An error line ends the whole read; alerts gathered before it are still
                        // persisted below.
                        if (line.indexOf("Error #") != -1) {   // No I18N
                            logger.log(Level.WARNING, "<<<===== UNABLE TO EXECUTE & PROCESS LOGGED ON USER EVENT SCRIPT in LoggedOnUserHandler.java || Error :: {0} =====>>>",line);
                            break loggedOnEvent;
                        } else if (line.startsWith("WMI_QUERY:")) {  // No I18N            
                            logger.log(Level.WARNING, "Logged On User Script WMI Query :: {0}", line);
                            continue;
                        } else if (line.startsWith("SCRIPT_EXECUTION_TIME:")) {    // No I18N
                            logger.log(Level.WARNING, "Logged On User Script Execution Time :: {0}", line);
                            continue;
                        } else if (line.startsWith("TotalCount:")) { // No I18N
                            // The count follows the 11-character label, e.g. "TotalCount:12" gives
                            // 12; a remainder that does not parse as an int, such as one with a
                            // leading space, throws and ends the read without persisting any
                            // alert.
                            totalCnt = Integer.parseInt(line.substring(11));
                            if (totalCnt != 0) {
                                logger.log(Level.WARNING, "Logged on User :: Found Event Records in AD Event Logs || Total Records :: {0}", totalCnt);
                                LoggedOnUserHandler.this.loggedOnUserBuffer = new LoggedOnUserBuffer();
                            } else {
                                logger.log(Level.WARNING, "No Logged on User Event Records in AD Event Logs || Total Records :: {0}", totalCnt);
                                break loggedOnEvent;
                            }
                        } else if(loggedOnUserName == null && line.contains("Account Name:")) {  // No I18N
                            loggedOnUserName = line.trim().substring(13);
                            if(loggedOnUserName != null && loggedOnUserName.trim().endsWith("$")) {  // No I18N
                                loggedOnUserName = null;
                            }
                        } else if (userId == null && loggedOnUserName != null && line.contains("User ID:")) { // No I18N
                            userId = line.trim().substring(8);
                        } else if (ipAddress == null && loggedOnUserName != null && line.contains("Client Address:")) { // No I18N
                            ipAddress = line.trim().substring(15);
                            if (ipAddress != null) {
                                if(ipAddress.trim().equalsIgnoreCase("::1")) { // No I18N
                                    ipAddress = domainIPInProgress;
                                    if (!CommonUtil.validateIP(domainIPInProgress)) {
                                        ipAddress = NetUtilities.getIP(domainIPInProgress);
                                    }
                                }else if (ipAddress.contains(":")) { // No I18N
                                    ipAddress = ipAddress.substring(ipAddress.lastIndexOf(":") + 1); // No I18N
                                }
                            }
                        } else if (loggedOnUserName != null && line.trim().contains("Time Generated:")) { // No I18N
                            // The label test uses the trimmed line, but the value is cut at index
                            // 15 of the raw line, so it is only correct when "Time Generated:"
                            // starts the line.
                            timeGenerated = line.substring(15);
                            timeInLong = getUTCTime(timeGenerated);
                        } else if (line.startsWith("EndOfEvent")) {    // No I18N
                            // A block is stored only when address, name and time are all present;
                            // the fields are cleared only after a store, so an incomplete block
                            // leaves its values in place for the next block.
                            if (totalCnt != 0 && (ipAddress != null) && (loggedOnUserName != null) && (timeInLong != null) ) {
                                storeEventLogRulesInBuffer(ipAddress.trim(), loggedOnUserName.trim(), timeInLong, dataObj);
                                userId = null;
                                loggedOnUserName = null;
                                ipAddress = null;
                                timeInLong = null;
                                timeGenerated = null;
                            }
                        }
                    }
                }
                try {
                    // For the ERROR stream this batch is empty, since no rows are ever added to it
                    // there.
                    DataAccess.add(dataObj);
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception Occured while persisting IP Address Manager Alerts LoggedOnUserHandler.StreamReader.java ==>{0}", ex);
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception Occured while reading stream from Logged on Event in LoggedOnUserHandler.StreamReader.java ==>{0}", ex);
                ex.printStackTrace();
            } finally {
                try {
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception occured while closing Stream in LoggedOnUserHandler.StreamReader.java ==>{0} ", ex);
                    ex.printStackTrace();
                }
            }
        }        
    }
        
        
/**
 * Builds an epoch time from a fixed-position string: year, month, day, hour, minute and second
 * come from the first 14 characters, read in the server's default time zone. A shift then depends
 * on the numbers at characters 22-24 and 26-28 and the sign at 25: equal numbers mean no shift,
 * otherwise the second is taken as minutes, e.g. 000 and 330 with "+" add 330*60*1000 = 19800000
 * ms. Any parse failure returns the current time.
 */
private long getUTCTime(String format) {
	try {
		int year = Integer.parseInt(format.substring(0,4));
		int month = Integer.parseInt(format.substring(4,6));
		int date = Integer.parseInt(format.substring(6,8));
		int hr = Integer.parseInt(format.substring(8,10));
		int min = Integer.parseInt(format.substring(10,12));
		int sec = Integer.parseInt(format.substring(12,14));
		long offset = Long.parseLong(format.substring(22,25));
		String sign = format.substring(25,26);
		long tzoffset = Long.parseLong(format.substring(26,29));
		
			if(offset!=tzoffset){
				offset = tzoffset*60*1000;
			}else{
				offset = 0;
			}
		
		// set() leaves the millisecond field from the current time in place, so the result carries
		// an arbitrary sub-second part; storeEventLogRulesInBuffer zeroes seconds and milliseconds
		// before building the alert time.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(year,month-1,date,hr,min,sec);
		long toRet = calendar.getTimeInMillis();
		if(sign.equals("+")){
			toRet += offset;
		}else{
			toRet -= offset;
		}
		
		return toRet;
	} catch (Exception ex) {
		logger.log(Level.WARNING, "Exception occured while getting UTC time in Logged On User Event parser - format :{0} in LoggedOnUserHandler.java || Exception :{1}", new Object[]{format,ex.toString()});
		ex.printStackTrace();
	}
	return System.currentTimeMillis();
}        
    
    /**
     * Adds one [address, "user [time]"] entry to loggedOnUserBuffer, the time formatted with
     * pattern dd MMM yy, hh:mm a in the OS locale. When neither the database nor the pending batch
     * already holds a matching alert, it also appends a new alert row to dataObj.
     */
    private void storeEventLogRulesInBuffer(String ipAddress, String userName, Long timeInLong, DataObject dataObj) {
        try {
             if ((ipAddress == null) || (userName == null) || (timeInLong == null) ) {
                logger.log(Level.WARNING, "Empty logged on user values found for IP Address {0} | User Name : {1} | Time Generated : {2}", new Object[]{ipAddress, userName, timeInLong});
                return;
            }
            Date currentDate = new Date(timeInLong);
            DateFormat destFormatter = new SimpleDateFormat("dd MMM yy, hh:mm a",I18nUtil.getOSLocale()); // NO I18N
            String timeGenerated = destFormatter.format(currentDate).trim(); 
            
            ArrayList loggedOnData = new ArrayList();
            loggedOnData.add(ipAddress);
            loggedOnData.add(userName+ " "+"["+timeGenerated+"]"); // NO I18N
            loggedOnUserBuffer.storeEvent(loggedOnData);            

            Row ipAddressAlert = new Row("IPAddressManagerAlerts");
            ipAddressAlert.set("ADDRINLONG", NetUtilities.getAddrLong(ipAddress));
            Date date = new Date(timeInLong);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Seconds and milliseconds are zeroed so events within the same minute build identical
            // rows; this row is then used for both the database lookup and the pending-batch
            // lookup.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            timeInLong = calendar.getTimeInMillis();
            Timestamp timeStamp = new Timestamp(timeInLong);
            ipAddressAlert.set("LASTCHANGETIME", timeStamp);
            ipAddressAlert.set("DESCRIPTION_I18NARGS", "[" + userName +"]");

            DataObject data = DataAccess.get("IPAddressManagerAlerts", ipAddressAlert);               
            Row tempRow = dataObj.getRow("IPAddressManagerAlerts", ipAddressAlert);
            
            // A new alert is added only when neither lookup finds a row; its DNS name is filled
            // only if the SNMP details lookup returns a table.
            if( tempRow == null && (data == null || data.size("IPAddressManagerAlerts") <= 0)) {
                ipAddressAlert.set("STATUS", new Integer(6));                                                                
                Hashtable ipDetailsTable = new CommonUtil().getSNMPSystemDetails(ipAddress);

                if(ipDetailsTable != null){
                    String dnsName = ipDetailsTable.get("dns") + "";    // No I18N
                    ipAddressAlert.set("DNSNAME", dnsName);
                }
                ipAddressAlert.set("TYPE", new Integer(1));
                ipAddressAlert.set("DESCRIPTION_I18NKEY", "opu.ipam.userlogondetected");
                dataObj.addRow(ipAddressAlert);
            }
        }  catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while storeEventLogRulesInBuffer in LoggedOnUserHandler.java | Ex : {0}", ex);
        }
    }
     
    /**
     * Holds one domain's parsed events as two-element lists of address and labelled user.
     * initiateReading must be called before hasMoreEvents or nextEvent, and after cleanup the
     * vector is null, so the instance cannot be reused.
     */
    private class LoggedOnUserBuffer{

        private Vector<ArrayList> loggedOnUserVector;
        private Iterator<ArrayList> loggedOnEvent = null;

        public LoggedOnUserBuffer() {
            loggedOnUserVector = new Vector<ArrayList>();
        }

        public void storeEvent(ArrayList loggedOnUserList) {
            loggedOnUserVector.add(loggedOnUserList);
        }

        public void initiateReading() {
            loggedOnEvent = loggedOnUserVector.iterator();
        }

        public boolean hasMoreEvents() {
            return loggedOnEvent.hasNext();
        }
        public ArrayList nextEvent() {
            return loggedOnEvent.next();
        }
        
        public void cleanup() {
            loggedOnUserVector.clear();
            loggedOnUserVector = null;
        }
    }
    
    /**
     * Walks every buffered event and queues one DataObject per event with an
     * OpUtilsResources/IPResources pair through IPResPersistQue. An address that is not a valid IP
     * is resolved once more and dropped if that also fails. The buffer is cleared in finally, so
     * an exception on one event also abandons the remaining ones.
     */
    private void processLoggedOnUserScriptOutput() {
        if(loggedOnUserBuffer == null) {
            return;
        }

        try {
            loggedOnUserBuffer.initiateReading();
            while(loggedOnUserBuffer.hasMoreEvents()) {

                ArrayList loggedOnData = loggedOnUserBuffer.nextEvent();
                String ipAddress = (String) loggedOnData.get(0);
                String loggedOnUser = (String) loggedOnData.get(1);

                if (CommonUtil.validateIP(ipAddress)) {  
                    DataObject ipResDataObj = DataAccess.constructDataObject();                                      
                    addResourceRow(ipResDataObj, ipAddress, loggedOnUser);
                    IPResPersistQue.getInstance().addDataCheckQueSize(ipResDataObj);                 
                } else {
                    ipAddress = NetUtilities.getIP(ipAddress);
                    if (CommonUtil.validateIP(ipAddress)) {
                        DataObject ipResDataObj = DataAccess.constructDataObject();                      
                        addResourceRow(ipResDataObj, ipAddress, loggedOnUser);
                        IPResPersistQue.getInstance().addDataCheckQueSize(ipResDataObj);
                    }
                    // Logged for every address that failed the first check, including ones that
                    // resolved and were queued.
                    logger.log(Level.INFO, "Logged On User data Invalid IP Address found {0} in LoggedOnUserHandler.java", ipAddress);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while parsing/saving currently logged on user in LoggedOnUserHandler.java ==>{0} ", ex);
            ex.printStackTrace();
        } finally {
            if(loggedOnUserBuffer != null) {
                loggedOnUserBuffer.cleanup();
            }
        }
    }
    
    /**
     * Builds a linked pair of rows: the IPResources row takes the RESOURCEID of the new
     * OpUtilsResources row, the resolved DNS name in column 7 and the current time in column 8,
     * and is marked used with the logged-on user text. Exceptions are printed and swallowed; one
     * thrown before the addRow calls returns dataObj without these rows.
     */
    private DataObject addResourceRow(DataObject dataObj, String ipAddress, String loggedOnUser) throws Exception {
        try {

            Row resRow = new Row("OpUtilsResources");
            Row ipResRow = new Row("IPResources");

            ipResRow.set("RESOURCEID", resRow.get("RESOURCEID"));
            ipResRow.set("IPADDRESS", ipAddress);

            String dnsName = NetUtilities.getDNSName(ipAddress);
            ipResRow.set(7, dnsName);

            ipResRow.set("STATUS", IPResourceUtil.USED);

            ipResRow.set("LOGGED_ON_USER", loggedOnUser);
            IPResourceUtil.fillAddrInLong(ipResRow);

            Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
	    ipResRow.set(8, timeStamp);

            dataObj.addRow(resRow);
            dataObj.addRow(ipResRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }   
}
