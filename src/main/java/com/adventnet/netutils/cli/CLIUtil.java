/*
 * Opens and caches one CLI session per host and runs commands on it. The session is built from a
 * credential table. A static map holds the sessions, keyed by host name, and every instance shares
 * it. getCLISession also writes the detected exact prompt back into the caller's credential table,
 * and the Hashtable overload of getCLIResult reads that value afterwards. checkValidCliDevice
 * turns a failed connection attempt into a message key, and closeSession drops a cached session
 * and closes it.
 */
package com.adventnet.netutils.cli;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.ssh.SshException;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.me.opmanager.server.hostresource.CLITelnetHandler;
import com.adventnet.netutils.fw.logging.NetUtilsLogManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CLIUtil {

    /**
     * Maps each agentName (the credential "HostName") to its open session; all access synchronizes
     * on the map itself.
     */
    private static HashMap cliSessionMap = new HashMap();
    private static Logger logger = null;

    /**
     * Builds the connection properties the handler reads. A cliOption of 1 or 2 selects Telnet on
     * port 23; any other value, or none, keeps SSH on port 22. For example, cliOption=2 gives
     * protocol Telnet and port 23.
     */
    private Properties getCredentialProp(Hashtable cliCredential) throws Exception {
        Integer cliOption = (Integer) cliCredential.get("cliOption");
        String protocol = "SSH";
        String port = "22";
        if (cliOption != null && (cliOption.equals(new Integer(1)) || cliOption.equals(new Integer(2)))) {
            protocol = "Telnet";
            port = "23";
        }
        String timeout = "10";
        Properties hostProp = new Properties();
        // Properties is a Hashtable, so a missing HostName, username, password or prompt makes
        // setProperty throw NullPointerException.
        hostProp.setProperty("agentName", (String) cliCredential.get("HostName"));
        hostProp.setProperty("protocol", protocol);
        hostProp.setProperty("port", port);
        hostProp.setProperty("userName", (String) cliCredential.get("username"));
        hostProp.setProperty("passWord", (String) cliCredential.get("password"));
        hostProp.setProperty("prompt", (String) cliCredential.get("prompt"));
        hostProp.setProperty("cliTimeout", timeout);
        // The login prompt and the password prompt are both matched by a single colon.
        hostProp.setProperty("loginPrompt", ":");
        hostProp.setProperty("passwordPrompt", ":");
        hostProp.put("isSimulated", Boolean.FALSE);
        hostProp.put("isWINSimulated", Boolean.FALSE);

        return hostProp;
    }

    public CLISession getCLISession(Hashtable cliCredential) throws Exception {
        Properties deviceDetails = getCredentialProp(cliCredential);        
        String deviceKey = deviceDetails.getProperty("agentName");
        getLogger().log(Level.WARNING, " : getCLISession method called for device- " + deviceKey);
        CLISession cliSession = null;
        // Lookup and creation happen under one lock, so concurrent callers wait while a connection
        // is being opened.
        synchronized (cliSessionMap) {
        // A cache hit returns before the exact prompt is worked out again, so cliCredential keeps
        // whatever "exactPrompt" it already held.
        if (cliSessionMap.containsKey(deviceKey)) {
            try {
                cliSession = (CLISession) cliSessionMap.get(deviceKey);
                return cliSession;
            } catch (Exception ex) {
            	ex.printStackTrace();
            	getLogger().log(Level.WARNING, " : getCLISession  Exception in existing session  " + ex);                
            }
        }
        getLogger().log(Level.WARNING, " : getCLISession  Existing session not available.  going to new connection for "+deviceKey);        
        CLITelnetHandler cliHandler = CLITelnetHandler.getInstance();
        cliSession = cliHandler.getSession(deviceDetails);
     
	String loginMsg = cliSession.getInitialMessage();
	// The exact prompt is taken from the session's initial login message.
	String exactPrmt =  cliHandler.getExactPrompt(loginMsg);
	// Writes into the caller's table; getCLIResult(Hashtable, String) reads "exactPrompt" from
	// here.
	cliCredential.put("exactPrompt",exactPrmt);   
  // Prompt-action table pairing pager markers and confirmation questions with short replies, such
  // as a space or a yes.
  Properties prop = new Properties();
  prop.setProperty("--More--", " ");
prop.setProperty("---- More ----", " ");
prop.setProperty(" --More-- ", " ");
prop.setProperty("<--- More --->", " ");
prop.setProperty(" ", " ");
prop.setProperty("-- MORE --", " ");
prop.setProperty("--- more ---", " ");
prop.setProperty("---(more)---", " ");
prop.setProperty("----More", " ");
prop.setProperty("---MORE---", " ");
prop.setProperty("y/n", "y\r\n");
prop.setProperty("yes/no", "yes\n");
prop.setProperty("yes,no", "yes\n");

prop.setProperty("All", "a");
prop.setProperty("enter key", "\n");
prop.setProperty("Y/N", "Y\n");
prop.setProperty("ontinue", "\n");
prop.setProperty("one", "\n");

prop.setProperty("Number of failed attempts since last successful login: 0", " ");
    prop.setProperty("lines ", " ");
     prop.setProperty("\n", " ");
  
        cliSession.setCLIPromptAction(prop);		

        // The session is cached only after setup finishes; if getSession throws, nothing is stored
        // and the exception propagates.
        cliSessionMap.put(deviceKey, cliSession);        
        return cliSession;
        }
    }

    /**
     * Runs a command on a session the caller already holds, passing the exact prompt, both false
     * flags and 10000 unchanged to the handler.
     */
    public CLIMessage getCLIResult(CLISession cliSession, String command,String exactPrmt) throws Exception {
        CLITelnetHandler cliHandler = CLITelnetHandler.getInstance();
        CLIMessage clidata = cliHandler.executeCmd(cliSession, command, false, false,exactPrmt, 10000);
        return clidata;
    }

    /**
     * Gets or opens the session first, and only then reads "exactPrompt", because opening a new
     * session is what sets that value.
     */
    public CLIMessage getCLIResult(Hashtable cliCredential, String command) throws Exception {
        CLISession cliSession = getCLISession(cliCredential);
        CLITelnetHandler cliHandler = CLITelnetHandler.getInstance();
        CLIMessage clidata = cliHandler.executeCmd(cliSession, command, false, false,(String)cliCredential.get("exactPrompt"), 10000);
        return clidata;
    }

    /**
     * Overwrites "HostName" with remoteHost before any session is built. It returns null when a
     * session is obtained; otherwise it returns a key chosen by exception type, checked in the
     * order Login, Connect, Ssh, then any other. For example, a ConnectException yields
     * "opu.router.UNABLE_TO_CONNECT". A session that succeeds stays cached and open.
     */
    public synchronized String checkValidCliDevice(String remoteHost, Hashtable cliCredential) {
        String errorMsg = null;
        
        cliCredential.put("HostName", remoteHost);
        String deviceType = (String) cliCredential.get("deviceType");
        CLISession cliSession = null;
        try {
            getLogger().log(Level.WARNING, deviceType + " : CLIUtil.checkValidCliDevice() method called. remoteHost - " + remoteHost);            
            cliSession = getCLISession(cliCredential);            
        } catch (Exception e) {            
            getLogger().log(Level.WARNING, deviceType + " : checking valid device checkValidCliDevice", e);            
            if (e instanceof LoginException) {
                errorMsg = "opu.router.LOGIN_FAILED_PASSWORD_INCORRECT";
                getLogger().log(Level.WARNING, deviceType + " : LoginException occured while processLoginInfo($$$$$$$$$$$$$$$) ", e);
            } else if (e instanceof ConnectException) {
                errorMsg = "opu.router.UNABLE_TO_CONNECT";
                getLogger().log(Level.WARNING, deviceType + " : ConnectException occured while processLoginInfo($$$$$$$$$$$$$$$) ", e);
            } else if (e instanceof SshException) {
                errorMsg = "opu.router.ENSURE_SSH_ENABLED";
                getLogger().log(Level.WARNING, deviceType + " : SshException occured while processLoginInfo($$$$$$$$$$$$$$$) ", e);
            } else {
            	e.printStackTrace();
                errorMsg = "opu.router.UNABLE_TO_HANDLE";                    
                getLogger().log(Level.WARNING, deviceType + " : Exception occured while processLoginInfo($$$$$$$$$$$$$$$) ", e);
            }
        }
        return errorMsg;
    }

    /**
     * Creates the logger on first use; the log manager's getInstance is called before the named
     * logger is fetched.
     */
    private static Logger getLogger() {
        if (logger == null) {
            NetUtilsLogManager.getInstance();
            logger = NetUtilsLogManager.getNetUtilsLogger("framework_util");
        }
        return logger;
    }
    /**
     * The key must equal the host name the session was cached under; an unknown key does nothing.
     * The entry is removed before close, so a failing close still leaves it out of the map.
     * Exceptions are logged and not rethrown.
     */
    public void closeSession(String key){
      try{
          synchronized (cliSessionMap) {
          if(cliSessionMap.containsKey(key)){
              CLISession cliSession = (CLISession) cliSessionMap.get(key);
              cliSessionMap.remove(key);
              if(cliSession != null ){
                  	 getLogger().log(Level.WARNING," Existing session is closed for device "+key);
                    cliSession.close();
              
              }
        }
          }
      } catch (Exception ex) {
            	ex.printStackTrace();
            	getLogger().log(Level.WARNING, " : Exception occured  in closeSession  ",ex);                
            }
      
    }
}
