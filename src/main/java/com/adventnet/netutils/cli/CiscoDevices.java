/*
 * Drives Cisco routers over CLI sessions obtained from CLIUtil and turns their text output into
 * tables and Properties lists. ARP output from the caller's command plus "show ip arp vrf all" is
 * parsed into a MAC-to-IP table and merged into an SNMP table through CommonRouterDevices. The
 * DHCP configuration section and "show ip dhcp binding" output are fetched and parsed into pools,
 * exclusions, leases and reservations. All instance methods share remoteHost, cliCredential and
 * errorMsg, so credentials must be set by the two-argument constructor or checkValidCliDevice
 * before any fetch. Fetch failures are logged and stored as message keys in errorMsg rather than
 * thrown.
 */
package com.adventnet.netutils.cli;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.ssh.SshException;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.netutils.fw.logging.NetUtilsLogManager;
import com.adventnet.netutils.fw.util.NetUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CiscoDevices implements CLIRouter {

    /**
     * Shared by every instance and created lazily by getLogger on first use.
     */
    private static Logger logger = null;
    private String remoteHost = null;
    /**
     * Holds the message key of the latest failure; it is set by checkValidCliDevice and
     * overwritten by the catch blocks of each fetch method.
     */
    private String errorMsg = null;
    private String checkAndAdd = "checkRouter";
    /**
     * This is the caller's own table, not a copy, so keys added here, such as HostName, show up in
     * the caller's table too.
     */
    private Hashtable cliCredential = null;

    /**
     * Leaves cliCredential null, so checkValidCliDevice has to run before processLoginInfo or the
     * DHCP fetches, which read the table.
     */
    public CiscoDevices() {

    }

    /**
     * Binds this instance to a host and writes the host into the credential table under HostName.
     * A null table throws NullPointerException at the put.
     */
    private void setLoninCredential(String remoteHost, Hashtable routerCredential) {
        this.remoteHost = remoteHost;
        this.cliCredential = routerCredential;
        cliCredential.put("HostName", remoteHost);
        getLogger().log(Level.WARNING, "CiscoDevices :setLoninCredential() remoteHost-->{0} ", new Object[]{remoteHost});
    }

    public CiscoDevices(String remoteHost, Hashtable routerCredential) {
        setLoninCredential(remoteHost, routerCredential);
    }

    @Override
    public String checkValidCliDevice(String remoteHost, Hashtable credTable) {
        // Rebinding here means every later fetch on this instance uses this host and table,
        // replacing any set by the constructor.
        setLoninCredential(remoteHost, credTable);
        CLIUtil cliutl = new CLIUtil();
        this.errorMsg = cliutl.checkValidCliDevice(remoteHost, this.cliCredential);
        getLogger().log(Level.WARNING, "CiscoDevices : checkValidCliDevice() errorMsg " + this.errorMsg);
        return this.errorMsg;
    }

    @Override
    public String processLoginInfo(String arpCommand) throws Exception {
        String arpData = null;
        CLISession cliSession = null;
        CLIUtil cliutl = new CLIUtil();
        try {
            cliSession = cliutl.getCLISession(this.cliCredential);
            // The prompt string stored under exactPrompt in the credential table is passed with
            // every command sent on this session.
            CLIMessage outMsg = cliutl.getCLIResult(cliSession, arpCommand, (String) this.cliCredential.get("exactPrompt"));
            arpData = outMsg.getData();
            getLogger().log(Level.WARNING, "CiscoDevices :processLoginInfo($$$$$$$$$$$$$$$) "
                    + "<<<<<<<<remoteHost>>>>>>>----{0} ||||||||| ShowArpData----->{1}", new Object[]{this.remoteHost, arpData});
            try {
                getLogger().log(Level.WARNING, "CiscoDevices :processLoginInfo showarpvrf before calling show ip "
                        + "arp vrf all <<<<<<<<remoteHost>>>>>>>----{0} ", new Object[]{this.remoteHost});
                arpCommand = "show ip arp vrf all";
                CLIMessage msg1 = cliutl.getCLIResult(cliSession, arpCommand, (String) this.cliCredential.get("exactPrompt"));
                String arpData1 = msg1.getData();
                getLogger().log(Level.WARNING, "CiscoDevices :processLoginInfo($$$$$$$$$$$$$$$) <<<<<<<<remoteHost>>>>>>>----{0} ||||||||| ShowArpData----->{1}", new Object[]{this.remoteHost, arpData1});
                // Empty or null vrf output is ignored. Otherwise the two outputs are joined
                // directly, with no separator between them.
                if (arpData1 != null && arpData1.length() > 0) {
                    arpData = arpData + arpData1;
                }
                getLogger().log(Level.WARNING, "CiscoDevices :processLoginInfo($$$$$$$$$$$$$$$) <<<<<<<<remoteHost>>>>>>>----{0} ||||||||| ShowArpData----->{1}", new Object[]{this.remoteHost, arpData});
            } catch (Exception ex) {
                ex.printStackTrace();
                getLogger().log(Level.WARNING, "CiscoDevices :processLoginInfo showarpvrf Exception show ip arp vrf all <<<<<<<<remoteHost>>>>>>>----{0} ||||||||| ShowArpData----->{1}", new Object[]{this.remoteHost, ex});
            } finally {
                cliutl.closeSession(this.remoteHost);
            }
        } catch (Exception e) {
            // The exception type picks the message key. Anything other than login, connect or SSH
            // failures falls through to UNABLE_TO_HANDLE.
            if (e instanceof LoginException) {
                this.errorMsg = "opu.router.LOGIN_FAILED_PASSWORD_INCORRECT";
                getLogger().log(Level.WARNING, "CiscoDevices : LoginException occured while processLoginInfo($$$$$$$$$$$$$$$) ", e);
                return arpData;
            } else if (e instanceof ConnectException) {
                this.errorMsg = "opu.router.UNABLE_TO_CONNECT";
                getLogger().log(Level.WARNING, "CiscoDevices : ConnectException occured while processLoginInfo($$$$$$$$$$$$$$$) ", e);
                return arpData;
            } else if (e instanceof SshException) {
                this.errorMsg = "opu.router.ENSURE_SSH_ENABLED";
                getLogger().log(Level.WARNING, "CiscoDevices : SshException occured while processLoginInfo($$$$$$$$$$$$$$$) ", e);
                return arpData;
            } else {
                e.printStackTrace();
                this.errorMsg = "opu.router.UNABLE_TO_HANDLE";
                getLogger().log(Level.WARNING, "CiscoDevices : Exception occured while processLoginInfo($$$$$$$$$$$$$$$) ", e);
                return arpData;
            }
        } finally {
            if (cliSession != null) {
                cliutl.closeSession(this.remoteHost);
            }
        }
        return arpData;
    }

    @Override
    public void parsingArpInfo(Hashtable hashSnmp, String showArp) {
        Hashtable newArpTable = new Hashtable();
        CommonRouterDevices cmRouter = new CommonRouterDevices();
        try {
            // A null hashSnmp makes size() throw here, and the catch below swallows it, so nothing
            // is merged.
            getLogger().log(Level.WARNING, "CiscoDevices :parsingArpInfo() in "
                    + "telnet session enter hashSnmp size----->{0} |||||||| remoteHost--->{1} ||||||| aprdata################--> {2}"
                    , new Object[]{hashSnmp.size(), this.remoteHost, showArp});
            // A null showArp leaves zero lines, and an empty table is still passed to
            // updateArpInfo.
            String[] getString = new String[0];
            if (showArp != null) {
                getString = showArp.split("\n");
            }

            int level1 = 1;
            int level2 = 0;
            String getIP = " ";
            String getMac = " ";
            for (int i = 0; i < getString.length; i++) {
                // Runs of spaces produce empty tokens, which never contain a dot and so are
                // skipped. The header line has no dotted token and yields nothing.
                String[] getLine = getString[i].split(" ");
                for (int j = 0; j < getLine.length; j++) {
                    if (getLine[j].contains(".") && level1 == 1) {
                        level1 = 0;
                        level2 = 2;
                        getIP = getLine[j].trim();
                    } else if (getLine[j].contains(".") && level2 == 2 && getLine[j].trim().length() == 14) {
                        getMac = getLine[j].trim();
                    }
                }
                // The flags reset per line so that each line's first dotted token is read as its
                // IP. A line with an IP but no MAC stores nothing, and its IP is overwritten by
                // the next line.
                level1 = 1;
                level2 = 0;
                if (getMac.contains(".") && getIP.contains(".")) {
                    getMac = CommonRouterDevices.getMacAddress(getMac);
                    // A pager prompt left glued to the address token is stripped before storing.
                    if (getIP.contains("--More--")) {
                        getIP = getIP.replaceAll("--More--", "");
                    }
                    // Keyed by MAC, so a repeated MAC keeps only the IP from its last line.
                    newArpTable.put(getMac, getIP);
                    getIP = " ";
                    getMac = " ";
                }
            }

            cmRouter.updateArpInfo(newArpTable, hashSnmp);
            getLogger().log(Level.WARNING, "CiscoDevices :hashtable size {0} ", new Object[]{hashSnmp.size()});
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "CiscoDevices :parsingArpInfo() get login info in telnet session excepiton {0}", e);
        }
    }

    private List<Properties> getdhcpExcludedAddress(String dhcpScope) {
        List<Properties> excludedAddresses = new ArrayList<>();
        String[] lines = dhcpScope.split("\n");
        String part = "ip dhcp excluded-address ";
        String part1 = "ip dhcp excluded-address vrf ";
        for (String line : lines) {
            if (line.contains(part1)) {
                String exclude = line.substring(line.indexOf(part1) + part1.length());
                exclude = exclude.substring(exclude.indexOf(' ') + 1);
                String[] excludes = exclude.split(" ");
                Properties excludeJSON = new Properties();
                excludeJSON.put("Exclusion_Start_address", excludes[0]);
                if (excludes.length > 1) {
                    excludeJSON.put("Exclusion_End_address", excludes[1]);
                } else {
                    excludeJSON.put("Exclusion_End_address", "");
                }
                excludeJSON.put("Read", true);
                excludedAddresses.add(excludeJSON);
            } else if (line.contains(part)) {
                String exclude = line.substring(line.indexOf(part) + part.length());
                String[] excludes = exclude.split(" ");
                Properties excludeJSON = new Properties();
                excludeJSON.put("Exclusion_Start_address", excludes[0]);
                if (excludes.length > 1) {
                    excludeJSON.put("Exclusion_End_address", excludes[1]);
                } else {
                    excludeJSON.put("Exclusion_End_address", "");
                }
                excludeJSON.put("Read", true);
                excludedAddresses.add(excludeJSON);
            }
        }
        return excludedAddresses;
    }

    /**
     * Only a CIDR string is expanded, via getStartandEndIP. For any other input, the returned
     * array holds two nulls.
     */
    private String[] getStartandEndAddress(String member) {
        String[] addressList = new String[2];
        if (member.contains("/")) {
            addressList = NetUtilities.getStartandEndIP(member.trim());
        }
        return addressList;
    }

    @Override
    public String getdhcpScope() throws Exception {
        CLISession cliSession = null;
        String dhcpScope = null;
        try {
            CLIUtil cliutl = new CLIUtil();
            cliSession = cliutl.getCLISession(cliCredential);
            if (cliSession == null) {
                getLogger().log(Level.WARNING, "CiscoDevices : getdhcpScope() Connection Failed ");
                return null;
            }
            String cliPrompt = (String) cliCredential.get("exactPrompt");
            String verCommand = "show version";
            String scopeCommand = "show conf | section dhcp";
            CLIMessage msgVersion = new CLIMessage(verCommand);
            CLIMessage msg1 = new CLIMessage(scopeCommand);
            msgVersion.setCLIPrompt(cliPrompt);
            msg1.setCLIPrompt(cliPrompt);
            CLIMessage response = cliutl.getCLIResult(cliSession, verCommand, (String) cliCredential.get("exactPrompt"));
            // The banner decides between reading the section from the running configuration and
            // from "show conf".
            boolean isSDWAN = checkCiscoDeviceVersion(response.getData());
            if (isSDWAN) {
                // IOS XE devices read the DHCP section from the running configuration
                scopeCommand = "show run | section dhcp";
                msg1 = new CLIMessage(scopeCommand);
                msg1.setCLIPrompt(cliPrompt);
            }
            response = cliutl.getCLIResult(cliSession, scopeCommand, (String) cliCredential.get("exactPrompt"));
            dhcpScope = response.getData();
            getLogger().log(Level.WARNING, "CiscoDevices : getdhcpScope() show conf output {0}", dhcpScope);
        } catch (Exception e) {
            if (e instanceof LoginException) {
                this.errorMsg = "opu.router.LOGIN_FAILED_PASSWORD_INCORRECT";
                getLogger().log(Level.WARNING, "CiscoDevices : LoginException occured while getdhcpScope($$$$$$$$$$$$$$$) {0}", e);
                return dhcpScope;
            } else if (e instanceof ConnectException) {
                this.errorMsg = "opu.router.UNABLE_TO_CONNECT";
                getLogger().log(Level.WARNING, "CiscoDevices : ConnectException occured while getdhcpScope($$$$$$$$$$$$$$$) {0}", e);
                return dhcpScope;
            } else if (e instanceof SshException) {
                this.errorMsg = "opu.router.ENSURE_SSH_ENABLED";
                getLogger().log(Level.WARNING, "CiscoDevices : SshException occured while getdhcpScope($$$$$$$$$$$$$$$) {0}", e);
                return dhcpScope;
            } else {
                e.printStackTrace();
                this.errorMsg = "opu.router.UNABLE_TO_HANDLE";
                getLogger().log(Level.WARNING, "CiscoDevices : Exception occured while getdhcpScope($$$$$$$$$$$$$$$) {0}", e);
                return dhcpScope;
            }
        } finally {
            if (cliSession != null) {
                cliSession.close();
            }
        }
        return dhcpScope;
    }

    /**
     * Returns true only when the banner contains "Cisco IOS XE Software". Null or any other text
     * gives false.
     */
    private boolean checkCiscoDeviceVersion(String versionInfo) {
        getLogger().log(Level.WARNING, "CiscoDevices : checkCiscoDeviceVersion() versionInfo output {0}", versionInfo);
        if (versionInfo != null) {
            if (versionInfo.contains("Cisco IOS XE Software")) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public List getdhcpScopeList(String dhcpScope) {
        List<Properties> dhcpScopeList = new ArrayList<>();
        try {
            List<Properties> excludedAddresses = this.getdhcpExcludedAddress(dhcpScope);
            Properties scopeproperties = new Properties();
            scopeproperties.put("Exclusion_List", excludedAddresses);
            String[] lines = dhcpScope.split("\n");
            String part = "ip dhcp pool ";
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.contains(part)) {
                    Properties properties = new Properties();
                    String poolName = line.substring(line.indexOf(part) + part.length());
                    properties.put("Subnet_Name", poolName);
                    for (int j = i + 1; j < lines.length; j++) {
                        line = lines[j];
                        // Setting i to j-1 lets the outer loop's increment land on this terminator
                        // line, so a following pool header is not skipped.
                        if (line.contains(part) || line.contains("!")) {
                            i = j - 1;
                            break;
                        }
                        if (line.contains("network ")) {
                            String network = line.substring(line.indexOf("network ") + 8).trim();
                            List<Properties> rangeList = new ArrayList<>();
                            Properties rangeProperties = new Properties();
                            if (!network.contains("/")) {
                                String[] net = network.split(" ");
                                network = NetUtilities.getSubnetAddresscidr(net[0], net[1]);
                                properties.put("Subnet_Mask", net[1]);
                                properties.put("Scope_Address", net[0]);
                                properties.put("Subnet_State", "Enabled");
                            }
                            String[] addresses = this.getStartandEndAddress(network.trim());
                            rangeProperties.put("Range_Start_Address", addresses[0]);
                            rangeProperties.put("Range_End_Address", addresses[1]);
                            rangeList.add(rangeProperties);
                            properties.put("Range_List", rangeList);
                        }

                        if (line.contains("default-router ")) {
                            // Only the first listed router is kept as the gateway.
                            String defRouter = line.substring(line.indexOf("default-router ") + 15);
                            String[] def = defRouter.split(" ");
                            properties.put("Gateway_Address", def[0]);
                        }
                        if (line.contains("dns-server ")) {
                            // At most two servers are kept. Any further addresses on the line are
                            // ignored.
                            Properties dnsProperties = new Properties();
                            String dnsServer = line.substring(line.indexOf("dns-server ") + 11);
                            String[] dns = dnsServer.split(" ");
                            dnsProperties.put("primary_DNS", dns[0]);
                            if (dns.length > 1) {
                                dnsProperties.put("secondary_DNS", dns[1]);
                            }
                            properties.put("DNS_Info", dnsProperties);
                        }
                        if (line.contains("lease ")) {
                            String lease = line.substring(line.indexOf("lease ") + 6).trim();

                            // "lease infinite" maps to "unlimited". Otherwise only the first
                            // number is kept, so "lease 7 0 0" stores "7".
                            if (lease.equalsIgnoreCase("infinite")) {
                                properties.put("Lease_Duration", "unlimited");
                            } else {
                                String[] leasesTime = lease.split(" ");
                                properties.put("Lease_Duration", leasesTime[0]);
                            }
                        }
                    }
                    dhcpScopeList.add(properties);
                }
            }

            scopeproperties.put("Scope_List", dhcpScopeList);
            dhcpScopeList = new ArrayList<>();
            dhcpScopeList.add(scopeproperties);
            getLogger().log(Level.WARNING, "CiscoDevices :getdhcpScopeList() dhcpScopeList {0}", dhcpScopeList);
        } catch (Exception ex) {
            ex.printStackTrace();
            getLogger().log(Level.WARNING, "CiscoDevices :getdhcpScopeList() Exception while parsing data {0}", ex);
        }
        return dhcpScopeList;
    }

    @Override
    public String getdhcpScopeLease() throws Exception {
        String dhcpScope = null;
        String leaseScopeCommand = "show ip dhcp binding";
        try {
            CLIUtil cliutl = new CLIUtil();
            CLIMessage response = cliutl.getCLIResult(cliCredential, leaseScopeCommand);
            if (response == null) {
                getLogger().log(Level.WARNING, "CiscoDevices : getdhcpScope() response is empty");
                return null;
            }
            dhcpScope = response.getData();
        } catch (Exception e) {
            if (e instanceof LoginException) {
                this.errorMsg = "opu.router.LOGIN_FAILED_PASSWORD_INCORRECT";
                getLogger().log(Level.WARNING, "CiscoDevices : LoginException occured while getdhcpScope($$$$$$$$$$$$$$$) {0}", e);
            } else if (e instanceof ConnectException) {
                this.errorMsg = "opu.router.UNABLE_TO_CONNECT";
                getLogger().log(Level.WARNING, "CiscoDevices : ConnectException occured while getdhcpScope($$$$$$$$$$$$$$$) {0}", e);
            } else if (e instanceof SshException) {
                this.errorMsg = "opu.router.ENSURE_SSH_ENABLED";
                getLogger().log(Level.WARNING, "CiscoDevices : SshException occured while getdhcpScope($$$$$$$$$$$$$$$) {0}", e);
            } else {
                e.printStackTrace();
                this.errorMsg = "opu.router.UNABLE_TO_HANDLE";
                getLogger().log(Level.WARNING, "CiscoDevices : Exception occured while getdhcpScope($$$$$$$$$$$$$$$) {0}", e);
            }
        }

        return dhcpScope;
    }

    @Override
    public List getdhcpScopeInformation(String dhcpScope) {

        List<Properties> dhcpClientList = new ArrayList<>();
        try {
            String[] getString = dhcpScope.split("\n");
            List dhcpreservedList = new ArrayList();
            List leasedList = new ArrayList();
            Properties interfaceInformation = new Properties();
            for (int i = 0; i < getString.length; i++) {
                String ipPatern = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
                String getLine = getString[i];
                // Lines of 22 characters or fewer are skipped. Longer lines still need a
                // whole-field IPv4 match, which drops the header lines.
                if (getLine.length() > 22) {
                    String ip = getLine.substring(0, 16).trim();
                    Pattern pattern = Pattern.compile(ipPatern);
                    Matcher matcher = pattern.matcher(ip);
                    Boolean isMatched = matcher.find();
                    if (isMatched) {
                        // A line that matches the IP pattern but is shorter than 64 characters
                        // makes one of these substrings throw, which aborts the whole parse.
                        String mac = getLine.substring(16, 40).trim();
                        // The hardware field is normalised by getHardwareToMacAddress, and any
                        // remaining spaces become dots.
                        mac = CommonRouterDevices.getHardwareToMacAddress(mac).replace(" ", ".");
                        String duration = getLine.substring(40, 64).trim();
                        String state = getLine.substring(64).split(" ")[0].trim();

                        if (state.contains("Automatic")) {
                            getLine = getString[i];
                            Properties leased = new Properties();
                            leased.put("Client_Mac", mac);
                            leased.put("Client_IP", ip);
                            leased.put("Client_AddrInLong", NetUtilities.getAddrLong(ip));
                            leased.put("Client_Comment", state);
                            // An "Infinite" lease gets no Lease_Expires key. The remove only
                            // ensures the key is absent.
                            if (duration.equals("Infinite")) {
                                leased.remove("Lease_Expires");
                            } else {
                                // The expiry text is parsed with an English month pattern in the
                                // default time zone and stored as epoch milliseconds in string
                                // form. Text that does not fit the pattern throws ParseException
                                // and aborts the parse.
                                DateFormat format = new SimpleDateFormat("MMM d yyyy hh:mm aaa", Locale.ENGLISH);
                                Date date = format.parse(duration);
                                long lease = date.getTime();
                                leased.put("Lease_Expires", (lease + ""));
                            }
                            leasedList.add(leased);
                        } else {
                            Properties reserved = new Properties();
                            reserved.put("Reserved_ip_Address", ip);
                            reserved.put("Reserved_Mac_Address", mac);
                            reserved.put("Reserved_AddrInLong", NetUtilities.getAddrLong(ip));
                            dhcpreservedList.add(reserved);
                        }
                    }
                }
            }

            interfaceInformation.put("Leased_List", leasedList);
            // Readers of this map must use the key exactly as spelled here.
            interfaceInformation.put("Rerservation_List", dhcpreservedList);
            dhcpClientList.add(interfaceInformation);
            getLogger().log(Level.WARNING, "CiscoDevices :getdhcpScopeInformation() interfaceInformation {0}", interfaceInformation);
        } catch (Exception ex) {
            ex.printStackTrace();
            getLogger().log(Level.WARNING, "CiscoDevices :getdhcpScopeInformation() get login info in telnet session excepiton {0}", ex);
        }

        return dhcpClientList;
    }

    private static void log(String msg) {
        getLogger().log(Level.INFO, msg);
    }

    /**
     * Creates the logger on first call. The manager instance is obtained first and its result
     * discarded, and then the logger named framework_util is fetched.
     */
    private static Logger getLogger() {
        if (logger == null) {
            NetUtilsLogManager.getInstance();
            logger = NetUtilsLogManager.getNetUtilsLogger("framework_util");
        }
        return logger;
    }

    @Override
    public List getDHCPDetails() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
