package com.adventnet.netutils.cli;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.ssh.SshException;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.netutils.fw.logging.NetUtilsLogManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance keeps one target host and its credential table. processLoginInfo and
 * parsingArpInfo read that state, so after the no-argument constructor they run with a null host
 * and table until checkValidCliDevice has been called.
 */
public class FoundryDevices implements CLIRouter {

    private String remoteHost = null;
    private String errorMsg = null;
    private Hashtable cliCredential = null;
    private static Logger logger;

    /** Creates a new instance of FoundryDevices */
    public FoundryDevices() {
    }

    public FoundryDevices(String remoteHost,Hashtable routerCredential){
      setLoninCredential(remoteHost,routerCredential);
    }


    /**
     * Writes "HostName" into the caller's own table, so the caller sees that entry afterwards.
     * Hashtable rejects null keys and values, so a null table or a null remoteHost throws
     * NullPointerException here.
     */
    private void setLoninCredential(String remoteHost,Hashtable routerCredential){
        this.remoteHost = remoteHost;
        this.cliCredential = routerCredential;
        cliCredential.put("HostName",remoteHost);
    }



       /**
     * telnet session to router and get login info
     * @param remoteHost IP address of Router
     * @param credTable login credentials of the router
     * returns
     * 1. valid cliDevice string
     * 2. invalid cliDevice string
     * 3. connection exception string
     */
    public String checkValidCliDevice(String remoteHost,Hashtable credTable){
       // Re-targets this instance: later processLoginInfo calls use this host and table.
       setLoninCredential(remoteHost,credTable);
         CLIUtil cliutl = new CLIUtil();
             // The result is also kept in errorMsg, which processLoginInfo overwrites when a
             // command fails.
             this.errorMsg = cliutl.checkValidCliDevice(remoteHost,cliCredential);
        getLogger().log(Level.WARNING, "CiscoDevices : checkValidCliDevice() errorMsg " + errorMsg);
        return errorMsg;
    }

    /*
     *telnet session to router and get login info
     * @param command should be some command available on router,whose result contain the arp information
     * returns result to corresponding telnet session
     * exceptions to CLIRouter
     */
    public String processLoginInfo(String command) throws Exception {
     String arpData=null;
           CLIUtil cliutl = new CLIUtil();
       // Failures are not rethrown. The catch stores a message key in errorMsg and returns
       // arpData, which is still null unless getData had already succeeded. The first matching
       // instanceof branch wins.
       try{
           getLogger().log(Level.WARNING, "FoundryDevices : processLoginInfo() method called " + remoteHost);
                CLIMessage outMsg = cliutl.getCLIResult(cliCredential,command);
                 arpData = outMsg.getData();
                  getLogger().log(Level.WARNING, "FoundryDevices :processLoginInfo($$$$$$$$$$$$$$$)<<<<<<<<remoteHost>>>>>>>----{0} |||||||| ShowArpData----->{1}", new Object[]{remoteHost , arpData});
       } catch(Exception e){
         if(e instanceof LoginException){
           errorMsg= "opu.router.LOGIN_FAILED_PASSWORD_INCORRECT";
        getLogger().log(Level.WARNING, "FoundryDevices : LoginException occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       }   else if(e instanceof ConnectException){
           errorMsg="opu.router.UNABLE_TO_CONNECT";
     getLogger().log(Level.WARNING, "FoundryDevices : ConnectException occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       }else if(e instanceof SshException ){
           errorMsg ="opu.router.ENSURE_SSH_ENABLED";
            getLogger().log(Level.WARNING, "FoundryDevices : SshException occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       }else{
           errorMsg ="opu.router.UNABLE_TO_HANDLE";
        getLogger().log(Level.WARNING, "FoundryDevices : Exception occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       }
       return arpData;
       }finally{
           // Runs on success and on every failure, so the session for remoteHost is closed after
           // each command.
           cliutl.closeSession(remoteHost);
       }
       return arpData;
    }

    /*
     * get the login info and update to hashSnmp
     * @param hashSnmp is hashtable input data from SNMP
     * @param showArp is string result which contains arp info
     *
     */
    public void parsingArpInfo(Hashtable hashSnmp, String showArp){
        Hashtable newArpTable = new Hashtable();
        CommonRouterDevices cmRouter = new CommonRouterDevices();
        try{
            getLogger().log(Level.WARNING, "FoundryDevices :parsingArpInfo() in telnet session enter hashSnmp size----->{0} |||||||| rmoteHost--->{1} |||||||aprdata################--> {2}", new Object[]{hashSnmp.size() , remoteHost , showArp});
            // A null result gives no lines, so an empty table is passed to updateArpInfo.
            String [] getString = showArp!=null?showArp.split("\n"):new String[0];
            boolean level1 = true;
            int level2=0;
            String getIP=" ",getMac=" ";
            for(int i=0; i<getString.length;i++){
            String [] getLine = getString[i].split(" ");

            for(int j=0; j<getLine.length; j++){
                if(getLine[j].contains(".") && level1 == true){
                 level1=false;
                 level2 = 2;
                  getIP = getLine[j].trim();
                }else if(getLine[j].contains(".") && level2==2){
                  getMac =getLine[j].trim();
            }
            }
                // These flags are reset for every line, so an IP and a MAC are paired only when
                // both sit on the same line.
                level1 = true;
                level2=0;
                // The " " placeholder has no ".", so a line with an IP but no MAC adds nothing,
                // and the next line's IP replaces getIP.
                if(getMac.contains(".") && getIP.contains(".")){
                getMac = cmRouter.getMacAddress(getMac);
             // The key is the converted MAC, so when a MAC repeats, the IP from the later line is
             // kept.
             newArpTable.put(getMac,getIP);
            getIP = " ";
             getMac = " ";
                }

            }
            cmRouter.updateArpInfo(newArpTable,hashSnmp);
            getLogger().log(Level.INFO, "FoundryDevices :In parsingArpInfo() hashtable data-->{0} ",hashSnmp);
            getLogger().log(Level.WARNING, "FoundryDevices :hashtable size {0} " , hashSnmp.size());
     }catch(Exception e){
           // Any failure, including a null hashSnmp, is only logged. If it happens before
           // updateArpInfo, hashSnmp is left unchanged.
           getLogger().log(Level.WARNING, "FoundryDevices :parsingArpInfo() get login info in telnet session exception {0}" , e);
       }
    }


    /** DHCP scopes are not read from Foundry devices.
     * @param dhcpScope of the scope address(Ex:10.10.10.0)
     * @return an empty List
     *
     */
    public java.util.List getdhcpScopeList(String dhcpScope) {
        // Each call returns a new, empty list.
        java.util.List<Properties> dhcpScopeList = new ArrayList();

       try {
           dhcpScopeList = new ArrayList();
        } catch (Exception ex) {
            ex.printStackTrace();
            getLogger().log(Level.WARNING, "FoundryDevices :getdhcpScopeList() get login info in telnet session excepiton {0}" , ex);
        }
        return dhcpScopeList;
    }


     /** DHCP scope information is not read from Foundry devices.
     * @param dhcpScope of the scope address(Ex:10.10.10.0)
     * @return an empty List
     *
     */

    public List getdhcpScopeInformation(String dhcpScope) {
         List<Properties> dhcpScopeList = new ArrayList();
        try{
            dhcpScopeList = new ArrayList();

        } catch (Exception ex) {
            ex.printStackTrace();
            getLogger().log(Level.WARNING, "FoundryDevices :getdhcpScopeInformation() get login info in telnet session excepiton {0}" , ex);
        }
        return dhcpScopeList;
    }

    /**
     * to log the string
     * @param msg string to be logged
     */
    private static void log(String msg) {
        getLogger().log(Level.WARNING,msg);
    }

    /**
     * The logger is cached in a static field shared by all instances and fetched on first use.
     */
    private static Logger getLogger() {
        if (logger == null) {
            NetUtilsLogManager logManager = NetUtilsLogManager.getInstance();
            logger = logManager.getNetUtilsLogger("framework_util");            
        }
        return logger;
    }

    /**
     * This returns null, while getDHCPDetails throws, so callers must handle both outcomes.
     */
    public String getdhcpScope() throws Exception {
        return null;
    }

    public String getdhcpScopeLease() throws Exception {
        return null;
    }

    @Override
    public java.util.List getDHCPDetails() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


   
}
