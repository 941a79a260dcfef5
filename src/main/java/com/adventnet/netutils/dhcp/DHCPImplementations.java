/*
 * Handles DHCP server requests built from HTTP parameters: adding a server after reachability
 * checks, reading and updating its stored credentials, and editing scope names and comments. The
 * server methods read dhcpServerAddress and dhcpServerType, then pass the work to a
 * DHCPServerImplementation chosen by type: 2 PaloAlto, 3 ISC, 4 Cisco, 5 Fortinet, while type 1
 * only logs. Adding a server first scans the address into a fresh DataObject and queues it for
 * persistence, and only then hands off. Exceptions are logged and swallowed, so callers get the
 * default result, null or an empty map.
 */
package com.adventnet.netutils.dhcp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.fw.util.CommonUtil;
import com.adventnet.netutils.fw.util.IPResourceUtil;
import com.adventnet.netutils.fw.util.InputValidator;
import com.adventnet.netutils.fw.util.NetUtilities;
import com.adventnet.netutils.fw.util.OthersPropertyUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DHCPImplementations
{
	public static Logger logger = Logger.getLogger(DHCPImplementations.class.getName());

	/**
	 * Returns a localized error message, the selected implementation's result, or null when the
	 * type is not 2 to 5 or an exception was caught.
	 */
	public String addDHCPServer(HttpServletRequest request)
	{
		String errorString = null;
		String dhcpServerIP=request.getParameter("dhcpServerAddress");
		String dhcpServerType=request.getParameter("dhcpServerType");
		DHCPUtils dhcpUtils = new DHCPUtils();
		try {
			logger.log(Level.INFO, "addDHCPServer() method called in DHCPImplementations.java || Non Microsoft :: dhcpServerIP :: {0}", dhcpServerIP);
			if(IPAMAPIUtil.isNull(dhcpServerIP))
			{
				return I18nUtil.getMsg("opu.ipam.DHCP_SERVER_IP_NOT_RESOLVED");
			}
			dhcpServerIP=dhcpServerIP.trim();
			// Input that is not a literal IP is treated as a host name, and the resolved value
			// must itself validate as an IP.
			if(!CommonUtil.validateIP(dhcpServerIP))
			                        {
                        			        dhcpServerIP = NetUtilities.getIP(dhcpServerIP);
                       			        	if(IPAMAPIUtil.isNull(dhcpServerIP)||!CommonUtil.validateIP(dhcpServerIP))
			                                {
			                                 	return I18nUtil.getMsg("opu.ipam.DHCP_SERVER_IP_NOT_RESOLVED");
			                                }
			                        }			

			DataObject dataObj = null;
			// The type is checked only after the address, so a bad address reports "not resolved"
			// even when the type is also missing.
			if(!IPAMAPIUtil.isNotNull(dhcpServerType))
			{
				return "Server Type required";
			}
			Criteria criteria = new Criteria(new Column("DHCPServers", "ServerAddress"), dhcpServerIP, QueryConstants.EQUAL);
			dataObj = DataAccess.get("DHCPServers",criteria);
			// Only addresses with no DHCPServers row go on; a known address gets the
			// already-exists message.
			if(dataObj == null || dataObj.size("DHCPServers") <= 0)
			{
				DataObject newIPresDataObject = DataAccess.constructDataObject();
				String fileName = "dhcpServer.xml";

				// The scan fills newIPresDataObject with IPResources rows, and later steps read
				// the scan verdict from those rows.
				dhcpUtils.scanIPListAndCreateDO(dhcpServerIP,newIPresDataObject,fileName);
			    	boolean serverDown = false;
			    	// The server counts as down when the scan produced no IPResources row, or when
			    	// the first row's STATUS is anything but 1.
			    	if(newIPresDataObject.size("IPResources") > 0)
			       	{
        	                        Row ipRow = newIPresDataObject.getRow("IPResources");
					if(ipRow!=null)
					{
                                		int status=(Integer) ipRow.get("STATUS");
                                		if(status != 1)
                                		{
	                        	        	serverDown = true;
        	                        	}
					}
                        	}
				else
				{
					serverDown = true;
				}
				// A down verdict from the scan is checked again with a native ping; a non-null
				// message aborts, otherwise rows marking the server UP are added by hand.
				if(serverDown)
				{
					logger.log(Level.WARNING, "Nmap says DHCP Server is down : However we are going to check Native Ping");
					String errorMsg = InputValidator.checkAlivenessNew(dhcpServerIP);
					if(errorMsg != null)
					{    
						logger.log(Level.WARNING, "Native Ping is also get fail while trying to add DHCP Server :: {0}", errorMsg);
                                       	 	return errorMsg;
					}
					else
					{
						addDHCPServerObj(newIPresDataObject,dhcpServerIP);
					}
				}    
				Row ipResRow=newIPresDataObject.getRow("IPResources",new Criteria(new Column("IPResources", "IPADDRESS"), dhcpServerIP, QueryConstants.EQUAL));
				// Rejects an address whose numeric form is missing or 0, or that equals the
				// configured default_route property; addDHCPServerObj fills ADDRINLONG so its rows
				// pass this check.
				if(ipResRow!=null && (((Long)ipResRow.get("ADDRINLONG"))==null || ((Long)ipResRow.get("ADDRINLONG")).longValue()==0||((String)ipResRow.get("IPADDRESS")).equalsIgnoreCase(OthersPropertyUtil.getInstance().getOthersProperty("default_route"))))
                                {
					return I18nUtil.getMsg("opu.ipam.DHCP_SERVER_IP_NOT_RESOLVED");
				}
				// The rows are queued before dispatch, so they are queued even when the type is
				// unmatched or a non-numeric type makes parseInt throw below.
				dhcpUtils.addDOToPersistQUE(newIPresDataObject);

				switch (Integer.parseInt(dhcpServerType)) 
				{
    					case 2:
        					DHCPServerImplementation dhcpImpl = new PaloAltoImplementation();
        					return dhcpImpl.scanAndAddDHCPServer(dhcpServerIP,request);
					case 3:
                                                dhcpImpl = new ISCDHCPImplementation();
                                                return dhcpImpl.scanAndAddDHCPServer(dhcpServerIP,request);
					case 4:
						dhcpImpl = new CiscoDHCPImplementation();
						return dhcpImpl.scanAndAddDHCPServer(dhcpServerIP,request);
					case 5:
						dhcpImpl = new FortinetDHCPImplementation();
						return dhcpImpl.scanAndAddDHCPServer(dhcpServerIP,request);
    					default:
        					break;
				}
			}
			else
			{
				return I18nUtil.getMsg("opu.errorcode.DHCP_SERVER_EXIST_ALREADY",dhcpServerIP);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Error in DHCPImplementations.java ==> {0}",ex);
		}
		return errorString;
	}

	/**
	 * Builds a linked OpUtilsResources and IPResources pair; the IPResources row copies RESOURCEID
	 * from the new resource row so both carry the same value. STATUS is UP and LASTUPDATETIME is
	 * now. DNSNAME is set only when the reverse lookup returns non-null.
	 */
	private void addDHCPServerObj(DataObject newIPresDataObject,String dhcpServerIP)throws Exception{
	        Row resRow = new Row("OpUtilsResources");
                Row ipRow = new Row("IPResources");
                ipRow.set("RESOURCEID",resRow.get("RESOURCEID"));
                ipRow.set("IPADDRESS",dhcpServerIP);
                ipRow.set("STATUS",IPResourceUtil.UP);
                IPResourceUtil.fillAddrInLong(ipRow);
                Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
                ipRow.set("LASTUPDATETIME",timeStamp);
                String dnsName=NetUtilities.getDNSName(dhcpServerIP);
                if(dnsName!=null){
                        ipRow.set("DNSNAME",dnsName);
                        logger.log(Level.WARNING, "{0} >>>>>>> DNS Name of DHCP Server  {1}", new Object[]{dhcpServerIP, dnsName});
                }
                newIPresDataObject.addRow(resRow);
                newIPresDataObject.addRow(ipRow);
        }


	/**
	 * Loads the stored DHCPServers row for the address and asks the matching implementation for
	 * its credential map. Type 1, an unmatched type, or any exception leaves the map empty.
	 */
	public LinkedHashMap getDHCPCredentialDetails(HttpServletRequest request)
	{
		LinkedHashMap dhcpPropertyMap = new LinkedHashMap();
		try
		{
			String dhcpServerIP = request.getParameter("dhcpServerAddress");
			String dhcpServerType = request.getParameter("dhcpServerType");
			DHCPUtils impl = new DHCPUtils();
			DataObject dobj = impl.getServerDataObject(dhcpServerIP);
			Row serverRow = dobj.getRow("DHCPServers");
			// Each branch parses the type again, so a non-numeric type throws here and the empty
			// map is returned.
			if(Integer.parseInt(dhcpServerType) == 1)
			{
				logger.log(Level.INFO,"Microsoft DHCP implementation done here");
			}
			else if(Integer.parseInt(dhcpServerType) == 2)
			{
				DHCPServerImplementation dhcpImpl = new PaloAltoImplementation();
				dhcpPropertyMap = dhcpImpl.getDHCPCredentialDetails(serverRow);
			}
			else if(Integer.parseInt(dhcpServerType) == 3)
			{
				DHCPServerImplementation dhcpImpl = new ISCDHCPImplementation();
                                dhcpPropertyMap = dhcpImpl.getDHCPCredentialDetails(serverRow);
			}
			else if(Integer.parseInt(dhcpServerType) == 4)
			{
				DHCPServerImplementation dhcpImpl = new CiscoDHCPImplementation();
                                dhcpPropertyMap = dhcpImpl.getDHCPCredentialDetails(serverRow);
			}
			else if(Integer.parseInt(dhcpServerType) == 5)
			{
				DHCPServerImplementation dhcpImpl = new FortinetDHCPImplementation();
                                dhcpPropertyMap = dhcpImpl.getDHCPCredentialDetails(serverRow);	
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "Exception occured in getDHCPCredentialDetails() in DHCPImplementations.java ==>{0} ", ex);
		}
		return dhcpPropertyMap;
	}


	/**
	 * Passes the request to the type's implementation to update the stored credentials and returns
	 * its message. It returns NO_DATA_AVAILABLE when the address has no DHCPServers row, and null
	 * for type 1, an unmatched type or an exception.
	 */
	public String updateDHCPCredentialDetails(HttpServletRequest request)
	{
		String errorMsg = null; 
		try
		{
			String dhcpServerIP = request.getParameter("dhcpServerAddress");
			String dhcpServerType = request.getParameter("dhcpServerType");
			DHCPUtils impl = new DHCPUtils();
			DataObject dobj = impl.getServerDataObject(dhcpServerIP);
			Row serverRow = dobj.getRow("DHCPServers");
			if(dobj != null && dobj.size("DHCPServers")>0)
			{
				if(Integer.parseInt(dhcpServerType) == 1)
				{
					logger.log(Level.INFO,"Microsoft DHCP implementation done here");
				}
				else if(Integer.parseInt(dhcpServerType) == 2)
				{
					DHCPServerImplementation dhcpImpl = new PaloAltoImplementation();
					errorMsg = dhcpImpl.updateDHCPCredentialDetails(serverRow,request);
				}
				else if(Integer.parseInt(dhcpServerType) == 3)
				{
					DHCPServerImplementation dhcpImpl = new ISCDHCPImplementation();
					errorMsg = dhcpImpl.updateDHCPCredentialDetails(serverRow,request);
				}
				else if(Integer.parseInt(dhcpServerType) == 4)
				{
					DHCPServerImplementation dhcpImpl = new CiscoDHCPImplementation();
					errorMsg = dhcpImpl.updateDHCPCredentialDetails(serverRow,request);
				}
				else if(Integer.parseInt(dhcpServerType) == 5)
				{
					DHCPServerImplementation dhcpImpl = new FortinetDHCPImplementation();
					 errorMsg = dhcpImpl.updateDHCPCredentialDetails(serverRow,request);
				}
			}
			else
			{
				errorMsg = I18nUtil.getMsg("opu.views.NO_DATA_AVAILABLE");
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "Exception occured in getDHCPCredentialDetails() in DHCPImplementations.java ==>{0} ", ex);
		}
		return errorMsg;
	}

	/**
	 * Sets ScopeName and ScopeComments on every DHCPScopes row whose DHCPScopeID equals
	 * dhcpScopeId, then writes them all back in one update. errorMsg is never assigned, so the
	 * result is always null, even after a failure.
	 */
	public String updateDHCPScope(HttpServletRequest request)
       	{
		String errorMsg = null;
	     	try
           	{
	    		String scopeId = request.getParameter("dhcpScopeId");
                	String scopeName = request.getParameter("scopeName");
                	String scopeComments = request.getParameter("comments");
                	SelectQuery selectQuery = new SelectQueryImpl(new Table("DHCPScopes"));
                	Criteria criteria = new Criteria(new Column("DHCPScopes", "DHCPScopeID"), scopeId, QueryConstants.EQUAL);
                	selectQuery.setCriteria(criteria);
                	selectQuery.addSelectColumn(new Column("DHCPScopes", "*"));
                	DataObject dObj = DataAccess.get(selectQuery);
			Iterator itr = dObj.getRows("DHCPScopes");

			while (itr.hasNext()) {
				Row dhcpScopeRow = (Row) itr.next();
				dhcpScopeRow.set("ScopeName", scopeName);
				dhcpScopeRow.set("ScopeComments", scopeComments);
				// Registers each changed row with dObj so that the single DataAccess.update call
				// below persists it; no match leaves nothing to write.
				dObj.updateRow(dhcpScopeRow);
			}
			DataAccess.update(dObj);
              	}
	    	catch(Exception ex)
	    	{
	        	logger.log(Level.WARNING, "Exception occured in updateDHCPScope() in DHCPImplementations.java ==>{0} ", ex);
	    	}
		return errorMsg;
	}
}
