/*
 * Keeps a Linux DHCP server's login details in the LinuxDHCPServer table, downloads its
 * configuration and lease files into a local directory per server, and parses those local copies
 * into lists of Properties. verifyAndgetConnectLinuxServer must run before the parsing methods,
 * because getISCdhcpScopeList and scanDHCPScopeInfoFromLinux only read the local copies through
 * getFilesContents and never connect to the server. The per-server directory is DHCP_FILE_PATH
 * plus NetUtilities.getAddrLong of the server address, and deleteDHCPFiles removes it again.
 * Parsing is text based: getSubConfig cuts out a brace-delimited block and getValueTrimmed reads a
 * "key value;" statement from it.
 */
package com.adventnet.netutils.dhcp;

import com.adventnet.cli.transport.LoginException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.netutils.api.ipam.IPAMAPIConstants;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.fw.util.NetUtilities;
import com.adventnet.netutils.networkmgmt.IPAMUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class LinuxDHCPUtils {

    /**
     * Prefix of every per-server directory. The numeric server address is appended directly after
     * "dhcpLinux_", and each map value from IPAMAPIConstants names a file below that directory.
     */
    private static final String DHCP_FILE_PATH = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "OpUtils" + File.separator + "dhcp" + File.separator + "dhcpLinux_";
    public static Logger logger = Logger.getLogger(LinuxDHCPUtils.class.getName());
    String errorMsg = null;

    /**
     * This method will return the error message if there is some problem in
     * logging into server, and also files cannot be downloaded
     */
    public String verifyAndgetConnectLinuxServer(String dhcpServerIP, int portNum, String userName, String password) {

        // Declared outside the try so the finally block can close whatever connection was opened,
        // on every return path.
        OpUtilsFileTransferInterface fileTransfer = null;
        try {

            fileTransfer = new OpUtilsSSHOperations(dhcpServerIP, portNum, userName, password);

            // The second isConnected check covers a connect() that fails without throwing; the
            // transfer object's own error message is then returned to the caller.
            if (!fileTransfer.isConnected()) {
                fileTransfer.connect();
            }
            if (!fileTransfer.isConnected()) {
                return fileTransfer.getErrorMsg();
            }

            // The numeric address names the local directory, so the download path here and the
            // read path in getFilesContents resolve to the same files.
            long addrnLong = NetUtilities.getAddrLong(dhcpServerIP);
            
            ProtocolResponseRecord resRecord = null;
            int noOfFilesTransfered = 0;
            
            //ISC DHCP Config Files
            for (Map.Entry<String, String> entry : IPAMAPIConstants.ISC_DHCP_CONF_REMOTE_LOCAL_PATH.entrySet()) {
		// Each map key is a remote path and its value is a path relative to the server's local
		// directory.
		String remoteFile = entry.getKey();
		String localFile = DHCP_FILE_PATH + addrnLong + File.separator + entry.getValue();
		File f = new File(localFile);
                // mkdirs creates the per-server directory on first use. createNewFile leaves an
                // empty placeholder, so a file that fails to download still exists locally and is
                // later read as empty.
                f.getParentFile().mkdirs(); 
                f.createNewFile();

		// A status of 1 counts as a received file; any other status is logged as not found and the
		// loop moves on to the next file.
		resRecord = fileTransfer.transfer("get", localFile, remoteFile, false);
 
                if (resRecord.getStatus() == 1) {
                    logger.log(Level.INFO, "LinuxDHCPUtils.java File {0} received and stored at {1}", new Object[]{remoteFile,  localFile});
                    noOfFilesTransfered++;
                } else {
                    logger.log(Level.INFO, "LinuxDHCPUtils.java File {0} Not Found", remoteFile);
                }
            }
            
            //ISC DHCP Lease Files
            for (Map.Entry<String, String> entry : IPAMAPIConstants.ISC_DHCP_LEASE_REMOTE_LOCAL_PATH.entrySet()) {
		// Lease files are fetched the same way and share the same counter, so one file received
		// from either map is enough to pass verification.
		String remoteFile = entry.getKey();
		String localFile = DHCP_FILE_PATH + addrnLong + File.separator + entry.getValue();
		File f = new File(localFile);
                f.getParentFile().mkdirs(); 
                f.createNewFile();

		resRecord = fileTransfer.transfer("get", localFile, remoteFile, false);
 
                if (resRecord.getStatus() == 1) {
                    logger.log(Level.INFO, "LinuxDHCPUtils.java File {0} received and stored at {1}", new Object[]{remoteFile,  localFile});
                    noOfFilesTransfered++;
                } else {
                    logger.log(Level.INFO, "LinuxDHCPUtils.java File {0} Not Found", remoteFile);
                }
            }
            
            logger.log(Level.INFO, "LinuxDHCPUtils.java Number of Files transfered is {0}", noOfFilesTransfered);
            // Zero files received from both maps is reported as an error even though the login
            // itself succeeded.
            if (noOfFilesTransfered == 0) {
                return "Configuration Files Not Found.";
            }
            logger.log(Level.INFO, "Files Transfered From Server");
        } catch (LoginException e) {
            // A login failure is turned into the localized invalid-credentials message rather than
            // the exception text.
            logger.log(Level.WARNING, "Login Exception occured while Verification : {1}", e);
            return I18nUtil.getMsg("opu.login.INVALID_CRED");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured while Verification : {1}", e);
            // Any other failure, such as a local file that cannot be created, returns the
            // exception's message.
            return e.getMessage();
        } finally {
            if (fileTransfer != null) {
                fileTransfer.close();
            }
        }
        // A null return means the connection worked and at least one file was received.
        return null;
    }

    /**
     * This method will add entry in LINUXDHCPSERVER table for the DHCP Server
     */
    public String addLinuxServer(String dhcpServerIP, int portNum, String userName, String password) {

        // Inserts one new row with the credentials, the address in both text and numeric form, and
        // the current time. No check is made for an existing row with the same address.
        try {
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("LinuxDHCPServer");
            row.set("Username", userName);
            row.set("Password", password);
            row.set("ServerAddress", dhcpServerIP);
            row.set("AddrInLong", NetUtilities.getAddrLong(dhcpServerIP));
            row.set("Port_Number", portNum);
            row.set("LAST_UPDATED_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
            dataObj.addRow(row);
            DataAccess.add(dataObj);
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception occured in addLinuxServer() while adding entry in LINUXDHCPSERVER Table ==>{0} ", ex);
            // Falls back to toString because a DataAccessException may carry no message, and a
            // null return would read as success.
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
        return null;
    }

    /**
     * Returns a Hashtable whose "username" and "password" are strings and whose "portnumber" is an
     * Integer. When no row matches, getRow yields null and the resulting exception is only logged,
     * so the caller gets an empty table. Hashtable rejects null values, so a null Port_Number
     * stops the method after username and password have been stored. The "" + concatenation turns
     * a null column into the text "null".
     */
    public Hashtable getLinuxServerCred(String dhcpServerIP) {
        Hashtable severCredentials = new Hashtable();
        try {
            Criteria criteria = new Criteria(new Column("LinuxDHCPServer", "ServerAddress"), dhcpServerIP, QueryConstants.EQUAL);
            DataObject dataObj = DataAccess.get("LinuxDHCPServer", criteria);
            Row row = dataObj.getRow("LinuxDHCPServer", criteria);
            severCredentials.put("username", "" + row.get("Username"));
            severCredentials.put("password", "" + row.get("Password"));
            severCredentials.put("portnumber", (Integer) row.get("Port_Number"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in getLinuxServerCred() ==>{0} ", ex);
        }
        return severCredentials;
    }

    /**
     * This method will update username and password in Table for the DHCP
     * Server
     */
    public void updateLinuxServer(String dhcpServerIP, int portNum, String userName, String password) {
        // Only an existing row for this address is changed. When none exists, the row is null and
        // nothing is written, so addLinuxServer must have been called first.
        try {
            Criteria criteria = new Criteria(new Column("LinuxDHCPServer", "ServerAddress"), dhcpServerIP, QueryConstants.EQUAL);
            DataObject dataObj = DataAccess.get("LinuxDHCPServer", criteria);
            Row row = dataObj.getRow("LinuxDHCPServer", criteria);
            if (row != null) {
                row.set("Username", userName);
                row.set("Password", password);
                row.set("ServerAddress", dhcpServerIP);
                row.set("Port_Number", portNum);
                row.set("LAST_UPDATED_TIME",new java.sql.Timestamp(System.currentTimeMillis()));
                dataObj.updateRow(row);
                DataAccess.update(dataObj);
                logger.log(Level.INFO, "User Name and Password Updated");
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception occured while updateLinuxServer() : {1}", ex);
        }
    }

    /**
     * getRow without criteria takes the first row of the fetched object. 0 is returned only when a
     * DataAccessException is caught.
     */
    public long getIDForLinuxDHCP(String dhcpServerIP) {
        try {
            Criteria criteria = new Criteria(new Column("LinuxDHCPServer", "ServerAddress"), dhcpServerIP, QueryConstants.EQUAL);
            DataObject dataObj = DataAccess.get("LinuxDHCPServer", criteria);
            Row row = dataObj.getRow("LinuxDHCPServer");
            long id = (Long) row.get("LinuxDHCPServer_ID");
            return id;
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception occured in getIDForLinuxDHCP() in LinuxDHCPUtils.java ==>{0} ", ex);
        }
        return 0;
    }

    /*
     * This method will return the contents in braces {} as a String
     */
    private String getSubConfig(String dhcpScope, String content) throws Exception {
        // Assumes content is a full line that ends with an opening brace, so the depth starts at
        // 1. It scans forward until the matching closing brace and returns the text between them,
        // without either brace. For example, "subnet A netmask M {", then "host h { x; }", then
        // "}" gives depth 2 at the host brace, 1 after it, and 0 at the last brace, so the host
        // block is kept inside the result. indexOf finds the first occurrence, so identical lines
        // always resolve to the first block. The result is null when content is absent or the
        // braces never balance.
        int startIndex = dhcpScope.indexOf(content);
        int endIndex = -1;

        if (startIndex != -1) {
            startIndex += content.length();
            int checkpoint = 1;
            for (int i = startIndex; i < dhcpScope.length(); i++) {
                if (dhcpScope.charAt(i) == '{') {
                    checkpoint++;
                } else if (dhcpScope.charAt(i) == '}') {
                    if (--checkpoint == 0) {
                        endIndex = i - 1;
                        return dhcpScope.substring(startIndex, endIndex + 1);
                    }
                    endIndex = i;
                }
            }
        }
        return null;
    }

    /**
     * Returns the text between the first occurrence of key and the next ';', trimmed;
     * "default-lease-time 600;" gives "600". A key with no ';' after it makes indexOf return -1
     * and substring throw.
     */
    private String getValueTrimmed(String dhcpScope, String key) {
        if (dhcpScope.contains(key)) {
            int startIndex = dhcpScope.indexOf(key);
            if (startIndex != -1) {
                int endIndex = dhcpScope.indexOf(";", startIndex);
                return dhcpScope.substring(startIndex + key.length(), endIndex).trim();
            }
        }
        return null;
    }

    /**
     * This will return the List of Properties of all DHCP Sopes Configured in ISC DHCP Linux File 
     * All details will be returned in Properties form with details.
     * If error occu rs, then list will return EMPTY.
     */
    public List getISCdhcpScopeList(String dhcpServerIP) {
        // Every scope is parsed from the concatenated local configuration files. A missing or
        // empty file simply adds no lines.
        List<Properties> dhcpScopeList = new ArrayList<>();
        IPAMUtil ipUtil = new IPAMUtil();
        try {
            String content = getFilesContents(dhcpServerIP,IPAMAPIConstants.ISC_DHCP_CONF_REMOTE_LOCAL_PATH);
            String[] getString = content != null ? content.split("\n") : new String[0];
            for (String getLine : getString) {
                if (getLine.contains("subnet ")) {
                    Properties properties = new Properties();
                    String subnetInfo = getSubConfig(content, getLine);

                    // Getting subnet specific Details
                    String[] subLine = getLine.trim().split("\\s+");
                    String subnetAddress = subLine[1];
                    String subnetMask = subLine[3].replace("{", "").trim();

                    // When the mask is found in the CIDR map, the scope address becomes
                    // "<address>/<mapped value>". Otherwise the plain address is kept, and
                    // getAllRanges receives that same string.
                    HashMap cidrMap = ipUtil.getCIDRNotation();
                    Object obj = cidrMap.get(subnetMask);
                    if (obj != null) {
                        subnetAddress = subnetAddress + "/" + cidrMap.get(subnetMask);
                    }

                    properties.put("Scope_Address", subnetAddress);
                    properties.put("Subnet_Mask", subnetMask);
                    properties.put("Subnet_Comment", "");
                    // The guard is needed because Properties, being a Hashtable, throws on a null
                    // value.
                    String leaseTime = getValueTrimmed(subnetInfo, "default-lease-time");
                    if (leaseTime != null) {
                        properties.put("Lease_Duration", leaseTime);
                    }
                    
                    // The search covers the whole subnet block, including nested host blocks, so
                    // the first match anywhere inside it is used. For "option domain-name-servers
                    // a, b, c;" the primary is "a", the secondary is "b", and later entries are
                    // ignored.
                    String primary = getValueTrimmed(subnetInfo, "option domain-name-servers");
                    if (primary != null) {
                        Properties dnsProperties = new Properties();
                        String[] dnsServers = primary.split(",");
                        dnsProperties.put("primary_DNS", dnsServers[0].trim());
                        if(dnsServers.length > 1) {
                            dnsProperties.put("secondary_DNS", dnsServers[1].trim());
                        }
                        properties.put("DNS_Info", dnsProperties);
                    }
                    properties.put("Range_List", getAllRanges(subnetInfo, subnetAddress));
                    dhcpScopeList.add(properties);
                }
            }
            logger.log(Level.INFO, "DDD--> {0}", dhcpScopeList.toString());
        } catch (Exception ex) {
            // Any parse error ends the whole scan, so only the scopes built before it are
            // returned.
            logger.log(Level.WARNING, "Exception occured in getISCdhcpScopeList() in LinuxDHCPUtils.java ==>{0} ", ex);
            ex.printStackTrace();
        }
        return dhcpScopeList;
    }

    /**
     * This method will return the list of properties for all the DHCP
     * configured Ranges within the subnetInfo
     */
    private List<Properties> getAllRanges(String subnetInfo, String subnetAddress) {
        List<Properties> rangeList = new ArrayList();
        String[] subnetLines = subnetInfo.split("\n");
        for (String lines : subnetLines) {
            if (lines.contains("range")) {
                String[] rangeWords = lines.split(" ");
                Properties rangeProperties = new Properties();
                rangeProperties.put("Range_Start_Address", rangeWords[rangeWords.length - 2]);
                rangeProperties.put("Range_End_Address", rangeWords[rangeWords.length - 1].replace(";", ""));
                rangeList.add(rangeProperties);
            }
        }
        // When a subnet declares no range, a single range covering the whole subnet is derived
        // from the scope address.
        if (rangeList.size() <= 0) {
            String addressList[] = NetUtilities.getStartandEndIP(subnetAddress);
            Properties rangeProperties = new Properties();
            rangeProperties.put("Range_Start_Address", addressList[0]);
            rangeProperties.put("Range_End_Address", addressList[1]);
            rangeList.add(rangeProperties);
        }
        return rangeList;
    }

    /**
     * This method will return the contents of the locally stored copies of
     * the given files, skipping lines that start with '#'
     */
    private String getFilesContents(String dhcpServerIP, HashMap<String,String> fileMap) {
        // Joins every existing local copy named in fileMap, in the map's iteration order, with a
        // "\n" after each kept line. Only lines whose first character is '#' are dropped, so
        // indented comments stay. Files that do not exist are skipped, so an empty string means
        // nothing was found; null is returned only after an IOException.
        String content = null;
        try {
            long addrnLong = NetUtilities.getAddrLong(dhcpServerIP);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : fileMap.entrySet()) {
                String localFile = DHCP_FILE_PATH + addrnLong + File.separator + entry.getValue();
                logger.log(Level.INFO, "Reading File {0}", localFile);
                File file = new File(localFile);

                if (file.exists()) {
                    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                        String st;
                        while ((st = br.readLine()) != null) {
                            if (!st.startsWith("#")) {
                                sb.append(st);
                                sb.append("\n");
                            }
                        }
                    }
                }
            }
            content = sb.toString();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Exception occured while getFilesContents() : {1}", ex);
        }
        return content;
    }

    /**
     * Empties and then removes the per-server directory filled by verifyAndgetConnectLinuxServer.
     * An IOException is only logged.
     */
    static void deleteDHCPFiles(String dhcpServerIP) {
        try {
            long addrnLong = NetUtilities.getAddrLong(dhcpServerIP);
            String localFile = DHCP_FILE_PATH + addrnLong;
            FileUtils.cleanDirectory(new File(localFile));
            FileUtils.deleteDirectory(new File(localFile));
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Exception occured while deleteDHCPFiles() : {1}", ex);
        }
    }

    /**
     * The returned list holds one Properties per subnet, with "interface_Name" and
     * "Rerservation_List", followed by one final Properties whose "Leased_List" holds every lease.
     * Callers must use the key spellings exactly as written here.
     */
    public List scanDHCPScopeInfoFromLinux(String dhcpServerIP) {
        List<Properties> dhcpClientList = new ArrayList<>();
        IPAMUtil ipUtil = new IPAMUtil();
        try {
            String content = getFilesContents(dhcpServerIP,IPAMAPIConstants.ISC_DHCP_CONF_REMOTE_LOCAL_PATH);
            String[] getString = content != null ? content.split("\n") : new String[0];
            for (String getLine : getString) {
                if (getLine.contains("subnet ")) {
                    Properties properties = new Properties();
                    String subnetInfo = getSubConfig(content, getLine);

                    // Getting subnet specific Details
                    String[] subLine = getLine.trim().split("\\s+");
                    String subnetAddress = subLine[1];
                    String subnetMask = subLine[3].replace("{", "").trim();

                    HashMap cidrMap = ipUtil.getCIDRNotation();
                    Object obj = cidrMap.get(subnetMask);
                    if (obj != null) {
                        subnetAddress = subnetAddress + "/" + cidrMap.get(subnetMask);
                    }
                    properties.put("interface_Name", subnetAddress);

                    //Getting Reservation List for a particular scope
                    String[] subnetLines = subnetInfo.split("\n");
                    List dhcpreservedList = new ArrayList();
                    for (String line : subnetLines) {
                        // Each line containing "host " inside the subnet block starts a
                        // reservation, and its own block is found by a second getSubConfig call on
                        // the subnet text.
                        if (line.contains("host ")) {
                            Properties reserved = new Properties();
                            String hostInfo = getSubConfig(subnetInfo, line);
                            String mac = getValueTrimmed(hostInfo, "hardware ethernet");
                            String ip = getValueTrimmed(hostInfo, "fixed-address");
                            // A host without fixed-address leaves ip null, and putting null into
                            // Properties throws; the outer catch then ends the whole scan. The MAC
                            // is optional and therefore guarded.
                            reserved.put("Reserved_ip_Address", ip);
                            reserved.put("Reserved_AddrInLong", NetUtilities.getAddrLong(ip));
                            if (mac != null) {
                                reserved.put("Reserved_Mac_Address", mac);
                            }
                            dhcpreservedList.add(reserved);
                        }
                    }
                    properties.put("Rerservation_List", dhcpreservedList);
                    dhcpClientList.add(properties);
                }
            }

            //Getting all the leases from the leases file
            content = getFilesContents(dhcpServerIP,IPAMAPIConstants.ISC_DHCP_LEASE_REMOTE_LOCAL_PATH);
            getString = content != null ? content.split("\n") : new String[0];
            List dhcpLeaseList = new ArrayList();
            Properties leasedProps = new Properties();
            int lineStart = 0;
            for (String getLine : getString) {
                int lineOffset = lineStart;
                lineStart += getLine.length() + 1;
                if (getLine.contains("lease ")) {

                    String leaseInfo = getSubConfig(content.substring(lineOffset), getLine);
                    String leaseIP = getLine.substring(getLine.indexOf("lease ")+6, getLine.indexOf("{")).trim();
                    String mac = getValueTrimmed(leaseInfo, "hardware ethernet");
                    String hostName = getValueTrimmed(leaseInfo, "client-hostname");

                    // The value after "ends " is cut at the next ';' and trimmed, and the first
                    // space-separated token is dropped. The date and time that remain must match
                    // yyyy/MM/dd HH:mm:ss, which is read in the JVM's default time zone. Any other
                    // value throws a ParseException, and the outer catch then returns the subnets
                    // without the lease entry.
                    String leaseExpiry = leaseInfo.substring(leaseInfo.indexOf("ends ") + 4, leaseInfo.indexOf(";", leaseInfo.indexOf("ends ") + 4));
                    leaseExpiry = leaseExpiry.trim();
                    leaseExpiry = leaseExpiry.substring(leaseExpiry.indexOf(" ") + 1);
                    DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
                    Date date = format.parse(leaseExpiry);
                    long lease = date.getTime();

                    Properties leased = new Properties();
                    // A lease without a hardware ethernet or client-hostname statement gives null
                    // here, which Properties rejects, so the rest of the scan is abandoned.
                    leased.put("Client_Mac", mac);
                    leased.put("Client_IP", leaseIP);
                    leased.put("Client_Name", hostName);
                    leased.put("Client_Comment", "");
                    leased.put("Client_Owner", "");
                    // Expiry is stored as epoch milliseconds in text form.
                    leased.put("Lease_Expires", lease + ""); //Lease expiry time in milliseconds
                    dhcpLeaseList.add(leased);
                }
            }
            leasedProps.put("Leased_List", dhcpLeaseList);
            // The lease block is always added after all subnet entries, so it is the last element
            // when parsing succeeds.
            dhcpClientList.add(leasedProps);
            logger.log(Level.INFO, "dhcpClientList Info {0}", dhcpClientList.toString());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in getISCdhcpScopeList() in LinuxDHCPUtils.java ==>{0} ", ex);
        }
        return dhcpClientList;
    }

    /**
     * Returns the username and port number as strings, in that insertion order, and never the
     * password. An empty map means no row was found or the lookup failed.
     */
    LinkedHashMap getLinuxDHCPCredentials(String dhcpServerIP) {
        LinkedHashMap linuxCred = new LinkedHashMap();
        try {
            Criteria criteria = new Criteria(new Column("LinuxDHCPServer", "ServerAddress"), dhcpServerIP, QueryConstants.EQUAL);
            DataObject dataObj = DataAccess.get("LinuxDHCPServer", criteria);
            if (dataObj != null && dataObj.size("LinuxDHCPServer") > 0) {
                Row row = dataObj.getRow("LinuxDHCPServer");
                linuxCred.put("linuxusername", "" + row.get("Username"));
                linuxCred.put("portnumber", "" + row.get("Port_Number"));
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception occured while updateLinuxServer() : {1}", ex);
        }
        return linuxCred;
    }

    String getErrorMsg() {
        return errorMsg;
    }
}
