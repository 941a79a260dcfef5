/*
 * Connects to a Huawei device through a CLIUtil session, runs a command whose output holds ARP
 * entries, and merges the parsed MAC-to-IP pairs into an SNMP-derived table through
 * CommonRouterDevices. The host and credential table are stored by setLoninCredential, reached
 * from the two-argument constructor or from checkValidCliDevice, and processLoginInfo reads them,
 * so one of those must run first. parsingArpInfo turns command output text into pairs. Every DHCP
 * method throws UnsupportedOperationException.
 */
package com.adventnet.netutils.cli;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.ssh.SshException;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.netutils.fw.logging.NetUtilsLogManager;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HuaweiDevice implements CLIRouter {

    private String remoteHost = null;
    /**
     * Set by checkValidCliDevice and by each failure branch of processLoginInfo; a successful
     * processLoginInfo leaves the earlier value in place.
     */
    private String errorMsg = null;
    /**
     * Holds the caller's own table rather than a copy, so the HostName entry added below is also
     * seen by the caller.
     */
    private Hashtable cliCredential = null;    
    private static Logger logger;

    /** Creates a new instance of HuaweiDevice */
    public HuaweiDevice() {
    }

    private void setLoninCredential(String remoteHost,Hashtable routerCredential){
        this.remoteHost = remoteHost;
        this.cliCredential = routerCredential;
        // A null routerCredential, or a null remoteHost as the value, makes this put throw
        // NullPointerException.
        cliCredential.put("HostName",remoteHost);
       getLogger().log(Level.WARNING, "HuaweiDevice :setLoninCredential() remoteHost-->{0} ", new Object[]{remoteHost});
    }

    public HuaweiDevice(String remoteHost,Hashtable routerCredential){
      setLoninCredential(remoteHost,routerCredential);
    }

    /**
     * telnet session to router and get login info
     * @param remoteHost IP address of Router
     * @param credTable login credentials of the router
     * returns
     * 1. router login info string
     * 2. connection exception string
     */
     public String checkValidCliDevice(String remoteHost,Hashtable credTable){
       setLoninCredential(remoteHost,credTable);
         CLIUtil cliutl = new CLIUtil();
            // The check result is both stored in errorMsg and returned unchanged.
            this.errorMsg = cliutl.checkValidCliDevice(remoteHost,cliCredential);
            getLogger().log(Level.WARNING, "HuaweiDevice : checkValidCliDevice() errorMsg "+errorMsg);
            return errorMsg;
    }

    /*
     *telnet session to router and get login info
     * @param arpCommand should be some command available on router,whose result contain the arp information
     * returns result to corresponding telnet session
     * exceptions to CLIRouter.
     */
    public String processLoginInfo(String arpCommand) throws Exception{
        String arpData=null;
         CLIUtil cliutl = new CLIUtil();
       // Exceptions are not rethrown despite the throws clause: the catch records a message key by
       // exception type and returns arpData, which stays null when getCLIResult or getData failed.
       try{
           getLogger().log(Level.WARNING, "HuaweiDevice : processLoginInfo method called"+remoteHost);
                   CLIMessage outMsg = cliutl.getCLIResult(cliCredential,arpCommand);
                  arpData = outMsg.getData();
                  getLogger().log(Level.WARNING, "HuaweiDevice :processLoginInfo($$$$$$$$$$$$$$$) <<<<<<<<remoteHost>>>>>>>----{0} ||||||||| ShowArpData----->{1}", new Object[]{remoteHost , arpData});
       } catch(Exception e){
           if(e instanceof LoginException){
           errorMsg= "opu.router.LOGIN_FAILED_PASSWORD_INCORRECT";
           getLogger().log(Level.WARNING, "HuaweiDevice : LoginException occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       } else if(e instanceof ConnectException){
           errorMsg="opu.router.UNABLE_TO_CONNECT";
           getLogger().log(Level.WARNING, "HuaweiDevice : ConnectException occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       }else if(e instanceof SshException){
           errorMsg ="opu.router.ENSURE_SSH_ENABLED";
            getLogger().log(Level.WARNING, "HuaweiDevice : SshException occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       }else{
           e.printStackTrace();
           errorMsg ="opu.router.UNABLE_TO_HANDLE";
            getLogger().log(Level.WARNING, "HuaweiDevice : Exception occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       }
       return arpData;
       }finally{
           // Closes the session for this host after success and failure alike.
           cliutl.closeSession(remoteHost);
       }
       return arpData;
    }
    /*
     * get the login info and update to hashSnmp
     * @param hashSnmp is hashtable input data from SNMP
     * @param showArp is string li contains arp info
     *
     */
     public void parsingArpInfo(Hashtable hashSnmp, String showArp) {
      Hashtable newArpTable = new Hashtable();
       CommonRouterDevices cmRouter = new CommonRouterDevices();
       try{
        getLogger().log(Level.WARNING, "HuaweiDevice :parsingArpInfo() in telnet session enter hashSnmp size----->{0} |||||||| remoteHost--->{1} ||||||| aprdata################--> {2}", new Object[]{hashSnmp.size() , remoteHost , showArp});
    // Null output gives zero lines, so an empty table reaches updateArpInfo.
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
                getIP= getLine[j].trim();
                 }else if(getLine[j].contains("-")&& level2==2&& (getLine[j].trim()).length()==14){
                   getMac = getLine[j].trim();
            }
        }
                // The flags are reset so that the next line looks for a fresh IP first.
                level1 = true;
                level2=0;
              if(getMac.contains("-")&& getIP.contains(".")){
              getMac= cmRouter.getMacAddress(getMac);
              if(getIP.contains("--More--")){
                  getIP = getIP.replaceAll("--More--", "");
              }
              // The entry is keyed by the normalized MAC, so when a MAC repeats, the later line's
              // IP replaces the earlier one.
              newArpTable.put(getMac,getIP);
              getIP =" ";getMac=" ";
                }
                }
            cmRouter.updateArpInfo(newArpTable,hashSnmp);

           getLogger().log(Level.WARNING, "HuaweiDevice :hashtable size {0} "  ,  hashSnmp.size());
              }catch(Exception e){
                    // A failure before updateArpInfo, such as the NullPointerException a null
                    // hashSnmp causes in the first log call, is logged here and leaves hashSnmp
                    // untouched.
                    getLogger().log(Level.WARNING, "HuaweiDevice :parsingArpInfo() get login info in telnet session excepiton {0}" , e);
       }
       }

    /**
     * to log the string
     * @param msg string to be logged
     */
    private static void log(String msg) {
         getLogger().log(Level.INFO,msg);
    }

    /**
     * Created on first use and kept in a static field that all instances share.
     */
    private static Logger getLogger() {
        if (logger == null) {
            NetUtilsLogManager logManager = NetUtilsLogManager.getInstance();
            logger = logManager.getNetUtilsLogger("framework_util");             
        }
        return logger;
    }

    /**
     * DHCP data is not read from Huawei devices, so this method and the four that follow throw
     * instead of returning.
     */
    @Override
    public java.util.List getDHCPDetails() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getdhcpScope() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public java.util.List getdhcpScopeList(String dhcpScope) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public java.util.List getdhcpScopeInformation(String dhcpScope) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }    

    public String getdhcpScopeLease() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
