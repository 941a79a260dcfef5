/*
 * Exposes Windows domain, workstation, program and directory queries as JNI native methods on one
 * shared object. A static block loads the native library only when the system property
 * check.ncm.standalone equals "true" and os.name contains "Windows"; a link failure there is
 * rethrown, so the class fails to initialize. Callers get the object from getInstance, which
 * refuses non-Windows hosts, and then call the native methods on it, while agentLog forwards text
 * into java.util.logging.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.ServiceDeskException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkStationDiscoverUtil
{
    /**
     * Per-instance logger whose only user is agentLog.
     */
    private Logger logger = Logger.getLogger(WorkStationDiscoverUtil.class.getName());
    
    static
    {
    	try
    	{
    		if("true".equals(System.getProperty("check.ncm.standalone")) && System.getProperty("os.name").indexOf("Windows") != -1)
			{
				System.loadLibrary("SDeskWmi");
			}
    	}
    	catch(UnsatisfiedLinkError ule)
    	{
    		throw ule;
    	}

    }
    /**
     * Shared instance created lazily by getInstance; because that static method is synchronized,
     * concurrent first calls cannot create two.
     */
    private static WorkStationDiscoverUtil workStationObject = null;

    /**
     * The constructor is public, so objects built directly skip the OS check that getInstance
     * performs.
     */
    public WorkStationDiscoverUtil()
    {
    }


/////////////////Native methods for discovery of remote Windows machines////////////////////////////////////

	public native String[] getDomains();
	/**
	 * Each native method needs the library from the static block, but getInstance checks only the
	 * OS name, so on Windows without the property set a call throws UnsatisfiedLinkError.
	 */
	public native String[] getDomainUsers(String domainName,String sUser, String sPass);
	public native String[] getComputersInDomain(String domainName, String sUser, String sPassword,String sLocator);
	public native Hashtable discoverWorkStation(String sHostName, String sUserName,
			String sPassword, String sDomainName) throws Exception;
    public native Hashtable getProgramsInformation(String sHostName, String sUserName,
			String sPassword, String sDomainName) throws Exception;

///////////////////////Native methods for Active Discovery////////////////////////////////////////////
    public native String[] getADUsers(String sHostname, String sUserName, String sPassword,
				String sDomain, String sSearchBase, boolean bTrackValues) throws Exception;
	public native String[] getComputersInOU(String sHostname, String sUserName, String sPassword,
				String sDomain, String sADSearchRoot, boolean bTrackValues) throws Exception;
	public native String[] getADComputers(String sHostname, String sUserName, String sPassword,
				String sDomain) throws Exception;
	public native String getRootDNC(String sHostname, String sUserName, String sPassword,
				String sDomain) throws Exception;
    public native boolean authenticateUser(String sHostname, String sUserName, String sPassword,
			String sDomainName,boolean bEncryptPassword) throws Exception;
	public native ArrayList getOUsInDomain(String sHostname, String sUserName, String sPassword,
				String sDomain, boolean bTrackValues);
	public native Properties getSysInfoFromADServer(String sHostname, String sUserName, String sPassword,
				String sDomain) throws Exception;
	public native int installStartDiscoveryAgent(String sHostname, String sUserName, String sPassword,
				String sDomain) throws Exception;
	public native ArrayList getOUFromDomain(String sHostname, String sUserName, String sPassword, String sDomain,
				String sSearchBase, boolean bTrackValues);
	public native Properties getADUserInfo(String sHostname, String sUserName, String sPassword, String sDomain,
			String sUser, java.util.ArrayList alAttrNameList,boolean bADGroupAsTag, boolean bADAttrValsAsTag) throws Exception;
	public native ArrayList getUserGroupsInDomain(String sHostname, String sUserName, String sPassword, String sDomain,
				boolean bTrackValues);
	public native ArrayList getUserGroupFromDomain(String sHostname, String sUserName, String sPassword, String sDomain,
				String sSearchBase, boolean bTrackValues);
	public native ArrayList getUsersFromGroup(String sHostname, String sUserName, String sPassword,
				String sDomain,String sGroupName, boolean bTrackValues, boolean bADAttrValsAsTag);

/////////////////Method used to instantiate the w-k-s-u object only if server is running in windows/////////////

	public static synchronized WorkStationDiscoverUtil getInstance() throws Exception
	{
   
		// os.name is matched as a case-sensitive substring, so any name containing "Windows"
		// passes.
		if(System.getProperty("os.name").indexOf("Windows")==-1)
		{
		ServiceDeskException se= new ServiceDeskException("WorkStationDiscoverUtil can be instantiated only when server is running in Windows OS.");
           throw se;
		}
        
        // Built on the first successful call and returned unchanged by every later one.
        if(workStationObject == null)
        {
        workStationObject = new WorkStationDiscoverUtil();
        }
       
       return workStationObject;
	}

///////////////Write trace in server log///////////////////////////////////////////////////////////////////////////

    public void agentLog(String sLog)
    {
     // The {0} placeholder is filled with sLog by the logger's message formatting, so a null sLog
     // is printed as null.
     logger.log(Level.INFO,"Log message from Agent : {0}",sLog);
    }
	
	public int getAdventNetErrorCode(String sHexaCode) throws Exception
	{
		int iReturn	= 0;
		return iReturn;
	}

}
