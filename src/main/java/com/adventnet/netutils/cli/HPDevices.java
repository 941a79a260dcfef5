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
public class HPDevices implements CLIRouter{

    private String remoteHost = null;
    private String errorMsg = null;
    private Hashtable cliCredential = null;
    private static Logger logger;

    /** Creates a new instance of HPDevices */
    public HPDevices() {
    }

      public HPDevices(String remoteHost,Hashtable routerCredential){
      setLoninCredential(remoteHost,routerCredential);
    }

 /**
  * Puts "HostName" into the caller's table, so the entry stays there after this call. A null table
  * or a null remoteHost throws NullPointerException, because Hashtable rejects null values.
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
     * 1. router login info string
     * 2. connection exception string
     */

     public String checkValidCliDevice(String remoteHost,Hashtable credTable){
       // Re-targets this instance: later processLoginInfo calls use this host and table.
       setLoninCredential(remoteHost,credTable);
         CLIUtil cliutl = new CLIUtil();
            // The result is also kept in errorMsg until a failing processLoginInfo replaces it.
            this.errorMsg = cliutl.checkValidCliDevice(remoteHost,cliCredential);
        getLogger().log(Level.WARNING, "CiscoDevices : checkValidCliDevice() errorMsg " + errorMsg);
        return errorMsg;
    }

    /*
     *telnet session to router and get login info
     * @param arpCommand should be some command available on router,whose result contain the arp information
     * returns result to corresponding telnet session
     * exceptions to CLIRouter.
     */

    public String processLoginInfo(String arpCommand) throws Exception {
      String arpData = null;
          CLIUtil cliutl = new CLIUtil();
       // Exceptions are not rethrown. The catch maps them to a message key in errorMsg and returns
       // arpData, which is normally still null at that point.
       try{
                   CLIMessage outMsg = cliutl.getCLIResult(cliCredential,arpCommand);
                  arpData = outMsg.getData();
                  getLogger().log(Level.WARNING, "HPDevices :processLoginInfo($$$$$$$$$$$$$$$) <<<<<<<<remoteHost>>>>>>>----{0} |||||||||| ShowArpData----->{1}", new Object[]{remoteHost , arpData});
       } catch(Exception e){
           if(e instanceof LoginException){
           errorMsg= "opu.router.LOGIN_FAILED_PASSWORD_INCORRECT";
           getLogger().log(Level.WARNING, "HPDevices : LoginException occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       } else if(e instanceof ConnectException){
           errorMsg="opu.router.UNABLE_TO_CONNECT";
            getLogger().log(Level.WARNING, "HPDevices : ConnectException occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       }else if(e instanceof SshException  ){
           errorMsg ="opu.router.ENSURE_SSH_ENABLED";
            getLogger().log(Level.WARNING, "HPDevices : SshException occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       }else{
           errorMsg ="opu.router.UNABLE_TO_HANDLE";
           getLogger().log(Level.WARNING, "HPDevices : Exception occured while processLoginInfo($$$$$$$$$$$$$$$) ",e);
       }
       return arpData;
       }finally{
           // Always runs, so the session is closed whether or not the command succeeded.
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
    public void parsingArpInfo(Hashtable hashSnmp, String showArp){
         Hashtable newArpTable = new Hashtable();
         CommonRouterDevices cmRouter = new CommonRouterDevices();
        try{
         getLogger().log(Level.WARNING, "HPDevices :parsingArpInfo() in telnet session enter hashSnmp size----->{0} |||||||| remoteHost--->{1} ||||||||| aprdata################--> {2}", new Object[]{hashSnmp.size() , remoteHost , showArp});
         // A null result gives no lines, and updateArpInfo receives an empty table.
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
                 }else if(getLine[j].contains("-") && level2==2){
                   getMac = getLine[j].trim();
            }
        }
                // Resetting the flags for every line means a MAC is taken only after an IP on the
                // same line.
                level1 = true;
                level2=0;
              // The " " placeholders fail these checks, so a line with only an IP adds nothing.
              if(getMac.contains("-")&& getIP.contains(".")){
              getMac = cmRouter.getMacAddress(getMac);
              // The table is keyed by the converted MAC, so a MAC seen twice keeps the later IP.
              newArpTable.put(getMac,getIP);
              getIP =" ";getMac=" ";
              }
                }
        cmRouter.updateArpInfo(newArpTable,hashSnmp);

            getLogger().log(Level.INFO, "HPDevices :In parsingArpInfo() hashtable data-->{0} ",hashSnmp);
            getLogger().log(Level.WARNING, "HPDevices :hashtable size {0} " , hashSnmp.size());
                 }catch(Exception e){
                  // Errors, including a null hashSnmp, are logged and swallowed. hashSnmp is
                  // updated only if updateArpInfo was reached.
                  getLogger().log(Level.WARNING, "HPDevices :parsingArpInfo() get login info in telnet session exception {0}" , e);
     }
    }



     /** DHCP scopes are not read from HP devices.
     * @param dhcpScope of the scope address(Ex:10.10.10.0)
     * @return an empty List
     *
     */
    public java.util.List getdhcpScopeList(String dhcpScope) {
        // A new, empty list is returned on every call.
        java.util.List<Properties> dhcpScopeList = new ArrayList();
       try {
           dhcpScopeList = new ArrayList();
          
        } catch (Exception ex) {
            ex.printStackTrace();
            getLogger().log(Level.WARNING, "HPDevices :getdhcpScopeList() get login info in telnet session excepiton {0}" , ex);
        }
           return dhcpScopeList;

    }


     /** DHCP scope information is not read from HP devices.
     * @param dhcpScope of the scope address(Ex:10.10.10.0)
     * @return an empty List
     *
     */

    public List getdhcpScopeInformation(String dhcpScope) {

        java.util.List<Properties> dhcpScopeList = new ArrayList();
       try {
           dhcpScopeList = new ArrayList();
          
        } catch (Exception ex) {
            ex.printStackTrace();
            getLogger().log(Level.WARNING, "HPDevices :getdhcpScopeInformation() get login info in telnet session excepiton {0}" , ex);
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
      * Loaded lazily into a static field that all instances share.
      */
     private static Logger getLogger() {
        if (logger == null) {
            NetUtilsLogManager  logManager=NetUtilsLogManager.getInstance();
            logger = logManager.getNetUtilsLogger("framework_util");
        }
        return logger;
    }

    /**
     * This returns null, whereas getDHCPDetails throws UnsupportedOperationException.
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
