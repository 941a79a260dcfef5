package com.adventnet.ncm.devicemgmt.syslog.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.fa.server.lc.AbstractLogFetcher;
import com.adventnet.la.util.pe.Record;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyslogServer extends AbstractLogFetcher
{

	private static final Logger LOGGER = Logger.getLogger( SyslogServer.class.getName() );

	private static final int IN_BUF_SZ = 8192;  // input bufsize from device. (bytes per packet)

	private int port=514;

	private boolean socketOpen;  // true if the socket has been opened
	private DatagramSocket inSock;
	private DatagramPacket inGram;

	private byte inBuffer[];

	private String name="";

	//Variable for displaying the alert messages from UI
	public static Boolean isAlert = false;

	//Variable to save <hostname,count> Properties for all the hosts
	public static Properties hostAndMsgCount = new Properties();
	//Variable to store the details of all the hosts that have overflowed the per host messages count limit  
	public static Properties overflowingHostProp = new Properties();
	//Default Per Host message count, and it will accumulate the message count for each every host
	private Long perHostMsgCount = new Long(0L);
	//Intialise Total message count and accumulate and increment TotalMsgCount for each and every syslog server message
	private long totalMsgCount = 0L;
	//initialising the syslog server id  
	private Long id = null;
	//To get the starttime of the syslog server
	private long startTime = System.currentTimeMillis();

	private static boolean syslogServerStarted = false;

	//initialising ArrayList for frwdIPs
	private ArrayList frwdIpList = null;
	//Get Per Host message count limit from the system properties
	private String perHostMsgCountString = System.getProperty("syslog.PER_HOST_MSG_COUNT");
	private String totalMsgCountString = System.getProperty("syslog.TOT_MSG_COUNT");
	private String showSyslogWarningString = System.getProperty("syslog.SHOW_WARNING");
	private Long perHostMsgCountLimit = (perHostMsgCountString != null) ? Long.valueOf(System.getProperty("syslog.PER_HOST_MSG_COUNT").toString()).longValue() : 200L; //DEFAULT_PERHOST_MSG_COUNT = 200
	private long totalMsgCountLimit = (totalMsgCountString != null) ? Long.valueOf(System.getProperty("syslog.TOT_MSG_COUNT").toString()).longValue() : 1500L; //DEFAULT_TOTAL_MSG_COUNT = 1500
	private boolean showSyslogWarning = (showSyslogWarningString != null) ? Boolean.valueOf(showSyslogWarningString).booleanValue() : true; //DEFAULT_SHOWSYSLOGWARNING = true

	public SyslogServer(String name , int port)
	{
		this.name=name;
		this.port=port;
		try
		{
			this.id = Long.valueOf(name);
		} 
		catch (NumberFormatException nfe)
		{
			LOGGER.log(Level.FINER," Unable to parse ID :: {0}",name);
			nfe.printStackTrace();
		}

	}

	public SyslogServer(){}

	public void setSylogPort(int port)
	{
		this.port = port;
	}

	@Override
	public boolean startLogFetcher()
	{
		try
		{
			// Bind to all addresses or only to the configured syslog server address
			DataObject ncmUserInputDobj = NCMServerUtil.getTempNCMUserInput();
			Criteria syslogOneIpOrAllIPCri = new Criteria(new Column("NCMTftpScpSyslogIpAddress", "PROPERTYNAME"), "syslog_server_detail", QueryConstants.EQUAL);
			Row syslogRow = ncmUserInputDobj.getRow("NCMTftpScpSyslogIpAddress",syslogOneIpOrAllIPCri);
			String start_One_All = (String) syslogRow.get("PROPERTYVALUE");
			if ("allip".equalsIgnoreCase(start_One_All))
			{
				inSock = new DatagramSocket(port);
			}
			else
			{
				String addrToBind = NCMServerUtil.getSyslogServerAdd();
				InetAddress bindAddr = InetAddress.getByName(addrToBind);
				inSock = new DatagramSocket(port,bindAddr);
			}
			inBuffer=new byte[IN_BUF_SZ];
			socketOpen= true;
			syslogServerStarted = true;
		}
		catch(SocketException se)
		{
			updateStatus(id,"FAILED");
			LOGGER.log(Level.SEVERE," SyslogServer : FATAL ERROR !!! could not create input socket on port '{0}'\n",new Integer(port));
			se.printStackTrace();
			return false;
		}
		catch(Exception ex)
		{
			updateStatus(id,"DOWN");
			LOGGER.log(Level.SEVERE," SyslogServer : ERROR !!! could not start syslog server on port '{0}'\n",new Integer(port));
			ex.printStackTrace();
			return false;
		}

		updateStatus(id,"UP");
		return super.startLogFetcher();

	}

	@Override
	public boolean shutdownLogFetcher()
	{
		super.shutdownLogFetcher();
		if (inSock != null)
		{
			inSock.close();
			socketOpen = false;
		}
		updateStatus(id,"STOPPED");
		return true;
	}

	public Record fetchLogRecord() throws Exception
	{

		try
		{
			inGram = new DatagramPacket(inBuffer,inBuffer.length);
			inSock.receive(inGram);
		}
		catch(IOException ex)
		{
			LOGGER.log(Level.FINER," SyslogServer : ERROR reading input socket: {0}  ", new Object [] {new Integer(port)} );
			throw ex;
		}

		String msgBuf=new String(inGram.getData(),0,inGram.getLength());

		String hostName=inGram.getAddress().getHostAddress();

		if((showSyslogWarning) && ((getAllIpAddressFromCache().contains(hostName))))
		{
			totalMsgCount = totalMsgCount + 1L;
			String perHostCnt = hostAndMsgCount.getProperty(hostName);
			if(perHostCnt != null)
			{
				Long count = Long.parseLong(perHostCnt)+1L;
				hostAndMsgCount.setProperty(hostName,count.toString());
				perHostMsgCount=count;
			}
			else
			{
				perHostMsgCount = new Long(0L);
				hostAndMsgCount.setProperty(hostName,"1");
			}

			//To clear out/reset the varibles everytime if the time difference between currentTime and the time when syslog server started reaches 120000ms 
			long currentTime = startTime + (2 * 60 * 1000);
			if(System.currentTimeMillis() > currentTime)
			{
				//cleaning/resetting all the variables
				totalMsgCount = 0L;
				overflowingHostProp = new Properties();
				hostAndMsgCount = new Properties();
				startTime = System.currentTimeMillis();
				perHostMsgCount = new Long(0L);
			}

			//To prepare a list with overflowed message count when the total message count exceeds the threshold count 
			if(totalMsgCount > totalMsgCountLimit)
			{
				isAlert=true ;
				//Traversing through the hash properties to filter out the hosts overflowing more than the per host message count limit (perHostMsgCountLimit).

				for (Enumeration<?> keys = hostAndMsgCount.propertyNames() ; keys.hasMoreElements() ;)
				{
					//Getting hostnames
					String pName =  keys.nextElement().toString();
					//Getting count limit from props for the corresponding hostname
					Long totCount = Long.parseLong(hostAndMsgCount.getProperty(pName));
					//Comparing with default per host message count limit
					if(totCount > perHostMsgCountLimit)
					{
						//Adding the host details to the list  
						overflowingHostProp.setProperty(pName,totCount.toString());
					}
				}           
			}
		}

		msgBuf=msgBuf.trim();
		if("".equals(msgBuf))
		{
			return null;
		}

		// This is to strip of the syslog header message and get the sender hostname . First "hostName" will be updated with ip address. If there is an 
		// sender host name in the syslog message body then it will be resolved and the corresponding ip address will be set to "hostName".
		try
		{
			String regex = "\\s*(--More--)*\\s*(\\S+\\s\\d\\d\\s\\d\\d:\\d\\d:\\d\\d)\\s*(\\S+).*";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(msgBuf.toString());
			if (matcher.matches()) // if not a valid syslog msg then don't want to resolve host name
			{
				String msgHostName = matcher.group(3);
				if (msgHostName != null && !msgHostName.equals(""))
				{
					try
					{
						hostName = new String(InetAddress.getByName(msgHostName).getHostAddress());
					} 
					catch (Exception hostex)
					{
						LOGGER.log(Level.FINEST, "Unable to resolve the hostname fetched from the syslog message '"+msgHostName+"'.",hostex);
					}
				}
			}
		} catch (Exception msgex)
		{
			LOGGER.log(Level.SEVERE,"Exception while fetching the syslog header message");
			LOGGER.log(Level.FINEST,"Exception while fetching the syslog header message",msgex);
		}
		Record rec=new Record(hostName, name, msgBuf);
		return rec;
	}

	public void updateStatus(Long id,String status)
	{ 
		UpdateQuery query = new UpdateQueryImpl("SyslogCollectors");
		Column col = new Column("SyslogCollectors","SYSLOGCOLLECTOR_ID");
		Criteria ct = new Criteria(col,id,QueryConstants.EQUAL);
		query.setCriteria(ct);
		query.setUpdateColumn("STATUS",status);

		try
		{
			NCMLookupUtil.getInstance().getPersistence().update(query);
		}
		catch(Exception exc)
		{
			LOGGER.log(Level.SEVERE," Error occured while updating the syslog server status: {0}",exc);
		}
	}

	public static boolean isSyslogServerStarted()
	{
		return syslogServerStarted;
	}

	public static List getAllIpAddress() 
	{
		List list = new ArrayList();
		try
		{
			NCMLookupUtil.getInstance().getPersistence();

			NCMUserMgmtUtil util =  NCMUserMgmtUtil.getInstance();
			LinkedHashMap map = util.getAvailableResourcesInfoForUser(new Long(1));
			Iterator it = map.keySet().iterator();
			while(it.hasNext())
			{
				list.add(MessageBoard.getInstance().getIpAddress((Long)it.next()));
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.FINER," SyslogServer : ERROR collecting all ipaddress"+ex);
		}
		return list;
	}

	public static List getAllIpAddressFromCache() throws Exception 
	{
		Object cacheObj = CacheManager.getCacheRepository().getFromCache("GET_ALL_IPADDRESS");
		if(cacheObj == null)
		{
			getAllIpAddress();
			CacheManager.getCacheRepository().addToCache("GET_ALL_IPADDRESS", new ArrayList(getAllIpAddress()));
			cacheObj = CacheManager.getCacheRepository().getFromCache("GET_ALL_IPADDRESS");
		}

		return (ArrayList) cacheObj;

	}

}
