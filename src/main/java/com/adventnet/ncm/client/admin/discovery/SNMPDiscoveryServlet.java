/*
 * Runs an SNMP device discovery for one HTTP request whose body is an XML document. The body names
 * either an IP range or a comma-separated list of host names, along with login and SNMP settings.
 * The code logs the caller in and requires an Administrator role. It then reuses a stored SNMP
 * profile whose community strings, port and version match, or else creates the profile and a
 * connection spec. It starts a discovery task and blocks until the task and each device entry
 * leave the INPROGRESS state. Outcomes go back as an errorcode inside a discoveryresult element:
 * 101 for unreadable input, 701 when neither parameter element is present, 201 for missing range
 * values, 301 for a bad range, 401 for a failed login, 501 for a non-admin, 601 for a later
 * failure and 1000 for success.
 */
package com.adventnet.ncm.client.admin.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.protocol.ip.internal.IpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SNMPDiscoveryServlet extends HttpServlet
{
	/**
	 * POST is handled exactly like GET, because the parameters arrive in the request body either
	 * way and doGet reads the input stream rather than query parameters.
	 */
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		doGet( request, response );
	}
	
	/**
	 * Does all the work synchronously on the request thread: parse, validate, log in, check the
	 * role, find or create the profile, run discovery, wait, then print one XML document. Each
	 * early exit appends its errorcode, closes discoveryresult, then prints and closes the writer
	 * and returns, so no later step runs after a reported failure.
	 */
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
        // The writer is obtained up front so every error path can use it; each path closes it
        // before returning.
        PrintWriter out = response.getWriter();
		InputStream ins = request.getInputStream();
		
		// These stay null when their element is not read; only the IP range path later checks them
		// for null.
		String uName = null;
        String uPass = null; 
        String usnmpVersion = null;
        String usnmpPort = null; 
        String ureadCommunity = null; 
        String uwriteCommunity= null;
        
		String startIP = null;
        String endIP = null;
        String hostNames = null;
        // Element counts pick which parameter block is parsed and, later, which device list is
        // built; only the first element of each kind is ever read.
        int iprangelength = 0;
        int hostnameslength = 0;

        // The XML header and the opening root tag go in first, so each exit only needs to append
        // an errorcode and the closing tag.
        StringBuffer xmlContent = new StringBuffer();
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlContent.append("<discoveryresult>");
		
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		Document doc = null;
        try
        {
            // Reject DOCTYPE declarations so request bodies cannot pull in external entities.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            // Malformed XML, or a body rejected by the DOCTYPE feature above, throws here and is
            // reported as 101.
            doc = docBuilder.parse(ins);
        }
		catch(Exception ee)
        {
			xmlContent.append("<errorcode>");//No I18N
			xmlContent.append("101");//No I18N
			xmlContent.append("</errorcode>");//No I18N
			xmlContent.append("</discoveryresult>");//No I18N
			String params = xmlContent.toString();
			out.println(params);
			out.flush();
			out.close();
			ee.printStackTrace();
			return;
        }
        try
        {
            // Normalizing merges adjacent text nodes, so item(0) of each element's children holds
            // the whole text that the reads below take.
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("iprangediscoveryparameters");  //No I18N
            iprangelength = nodeList.getLength();
            NodeList nodeList1 = doc.getElementsByTagName("hostnamesdiscoveryparameters"); //No I18N
            hostnameslength = nodeList1.getLength();

            // When an iprangediscoveryparameters element exists, its values are read and any
            // hostnamesdiscoveryparameters element is not parsed here.
            if(iprangelength > 0)
            {
                Node firstNode = nodeList.item(0);
                if(firstNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element firstElement = (Element)firstNode;
                    
                    NodeList firstElementNodeList = null;
                    Element firstNodeElement = null;
                    NodeList firstElementValue = null;
                    
                    // Each value is the first child text of the first matching descendant. A
                    // missing element or an empty one (no child node) causes a null dereference.
                    // The outer catch reports that as 101, not the 201 missing-parameter code.
                    firstElementNodeList = firstElement.getElementsByTagName("username"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    uName = firstElementValue.item(0).getNodeValue().toString();

                    firstElementNodeList = firstElement.getElementsByTagName("password"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    uPass = firstElementValue.item(0).getNodeValue().toString();
                    
                    firstElementNodeList = firstElement.getElementsByTagName("startip"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    startIP = firstElementValue.item(0).getNodeValue().toString();

                    firstElementNodeList = firstElement.getElementsByTagName("endip"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    endIP = firstElementValue.item(0).getNodeValue().toString();

                    firstElementNodeList = firstElement.getElementsByTagName("snmpversion"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    usnmpVersion = firstElementValue.item(0).getNodeValue().toString();

                    firstElementNodeList = firstElement.getElementsByTagName("snmpport"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    usnmpPort = firstElementValue.item(0).getNodeValue().toString();

                    firstElementNodeList = firstElement.getElementsByTagName("readcommunity"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    ureadCommunity = firstElementValue.item(0).getNodeValue().toString();

                    // writecommunity is read the same way, so its absence also ends in 101, even
                    // though the null check further down does not list it.
                    firstElementNodeList = firstElement.getElementsByTagName("writecommunity"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    uwriteCommunity = firstElementValue.item(0).getNodeValue().toString();

                }//end of firstNode type if
            }//end of iprange
            else if(hostnameslength>0)
            {
                // In the host-name form, startip and endip are replaced by a single hostnames
                // text, which is later split on commas; the other fields are read identically.
                Node firstNode = nodeList1.item(0);
                if(firstNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element firstElement = (Element)firstNode;
                    
                    NodeList firstElementNodeList = null;
                    Element firstNodeElement = null;
                    NodeList firstElementValue = null;
                    
                    firstElementNodeList = firstElement.getElementsByTagName("username"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    uName = firstElementValue.item(0).getNodeValue().toString();

                    firstElementNodeList = firstElement.getElementsByTagName("password"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    uPass = firstElementValue.item(0).getNodeValue().toString();
                    
                    firstElementNodeList = firstElement.getElementsByTagName("hostnames"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    hostNames = firstElementValue.item(0).getNodeValue().toString();

                    firstElementNodeList = firstElement.getElementsByTagName("snmpversion"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    usnmpVersion = firstElementValue.item(0).getNodeValue().toString();

                    firstElementNodeList = firstElement.getElementsByTagName("snmpport"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    usnmpPort = firstElementValue.item(0).getNodeValue().toString();

                    firstElementNodeList = firstElement.getElementsByTagName("readcommunity"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    ureadCommunity = firstElementValue.item(0).getNodeValue().toString();

                    firstElementNodeList = firstElement.getElementsByTagName("writecommunity"); //No I18N
                    firstNodeElement = (Element)firstElementNodeList.item(0);
                    firstElementValue = firstNodeElement.getChildNodes();
                    uwriteCommunity = firstElementValue.item(0).getNodeValue().toString();

                }//end of firstNode type if

            }//end of hostnames check
            else{
					// Neither parameter element exists, so the result is 701.
					xmlContent.append("<errorcode>");//No I18N
					xmlContent.append("701");//No I18N
					xmlContent.append("</errorcode>");//No I18N
					xmlContent.append("</discoveryresult>");//No I18N
					String params = xmlContent.toString();
					out.println(params);
					out.flush();
					out.close();
					return;

            }
        }
        catch(Exception xmlRead)
        {
            
                // Any failure while extracting values, such as an absent or empty element, ends
                // here with 101.
                xmlContent.append("<errorcode>");//No I18N
			xmlContent.append("101");//No I18N
			xmlContent.append("</errorcode>");//No I18N
			xmlContent.append("</discoveryresult>");//No I18N
			String params = xmlContent.toString();
			out.println(params);
			out.flush();
			out.close();
			xmlRead.printStackTrace();
            
			return;
        }
        
        // Validation below applies only to IP range requests; host-name requests go straight on to
        // the version mapping and login.
        if( iprangelength>0 ){
            // Validate parameters.
            if(uName== null || uPass == null || startIP == null || endIP == null || usnmpVersion == null || usnmpPort == null || ureadCommunity == null  )
            {
			
					// Missing range or SNMP values give 201; the write community is not part of
					// this check.
					xmlContent.append("<errorcode>");//No I18N
					xmlContent.append("201");//No I18N
					xmlContent.append("</errorcode>");//No I18N
					xmlContent.append("</discoveryresult>");//No I18N
					String params = xmlContent.toString();
					out.println(params);
					out.flush();
					out.close();
					return ;
            }
			/** Validating for StartIP and EndIP **/
			Long longStartIP = IpUtil.getAddrLong(startIP);
			// Both addresses are converted with IpUtil.getAddrLong, and the order and zero checks
			// below use those long values.
			Long longEndIP = IpUtil.getAddrLong(endIP);

			// A start address that converts to a larger value than the end address is rejected
			// with 301.
			if ( longStartIP > longEndIP )
			{
					xmlContent.append("<errorcode>");//No I18N
					xmlContent.append("301");//No I18N
					xmlContent.append("</errorcode>");//No I18N
					xmlContent.append("</discoveryresult>");//No I18N
					String params = xmlContent.toString();
					out.println(params);
					out.flush();
					out.close();
					return;
			}
			// A zero value for either address gets the same 301 code as a reversed range.
			if ( longStartIP == 0L || longEndIP == 0L )
			{
					xmlContent.append("<errorcode>");//No I18N
					xmlContent.append("301");//No I18N
					xmlContent.append("</errorcode>");//No I18N
					xmlContent.append("</discoveryresult>");//No I18N
					String params = xmlContent.toString();
					out.println(params);
					out.flush();
					out.close();
					return;
			}
        }
		// Maps the version text to the numeric string that is stored in new profiles and later
		// parsed as an Integer. "V1" becomes "0", "V2C" or "V2" in any case becomes "1", and
		// anything else, for example "V3", falls back to "0". This must happen before the profile
		// lookup, because stored SnmpVersion values written here hold the mapped form.
		if ( usnmpVersion.equalsIgnoreCase("V1") ){//No I18N
			usnmpVersion="0";//No I18N
		}
		else if( usnmpVersion.equalsIgnoreCase("V2C")||usnmpVersion.equalsIgnoreCase("V2") ){//No I18N
			usnmpVersion="1";//No I18N
		}
		else
		{
			usnmpVersion="0";//No I18N
		}
		Subject ss = null;
		try {
			// Logs in with the request's username and password under "System"; any exception is
			// reported as 401 and nothing is created or discovered.
			ss = PAM.login(uName, uPass,"System",request);//No I18N
		} catch (Exception newException) {
				xmlContent.append("<errorcode>");//No I18N
					xmlContent.append("401");//No I18N
					xmlContent.append("</errorcode>");//No I18N
					xmlContent.append("</discoveryresult>");//No I18N
					String params = xmlContent.toString();
					out.println(params);
					out.flush();
					out.close();
					return ;
		}
		// Login alone is not enough: the subject must carry an Administrator role, otherwise the
		// result is 501.
		if ( !isAdmin(ss) )
		{
				xmlContent.append("<errorcode>");//No I18N
					xmlContent.append("501");//No I18N
					xmlContent.append("</errorcode>");//No I18N
					xmlContent.append("</discoveryresult>");//No I18N
					String params = xmlContent.toString();
					out.println(params);
					out.flush();
					out.close();
					return ;
		}
        
		   // Start region for creating profile.
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

            /* Reuse an existing profile when read community, write community, SNMP port
               and SNMP version all match; otherwise create a new profile. */
		    
		    SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("NCMProfileProps"));
			// A single query loads the NCMProfileProps rows for all four SNMP properties across
			// every profile; matching is then done on this DataObject with the same Criteria
			// objects.
			selectQuery.addSelectColumn(new Column("NCMProfileProps","*"));
		    Criteria readCommunityCri = new Criteria( new Column("NCMProfileProps","PROPERTYNAME"), "ReadCommunity",QueryConstants.EQUAL );
		   Criteria writeCommunityCri = new Criteria( new Column("NCMProfileProps","PROPERTYNAME"), "WriteCommunity",QueryConstants.EQUAL );
		    Criteria snmpPortCri = new Criteria( new Column("NCMProfileProps","PROPERTYNAME"), "SnmpPort",QueryConstants.EQUAL );
		    Criteria snmpVersionCri = new Criteria( new Column("NCMProfileProps","PROPERTYNAME"), "SnmpVersion",QueryConstants.EQUAL );	
		    Criteria finalCriteria = (readCommunityCri.or(writeCommunityCri).or(snmpPortCri).or(snmpVersionCri));
		    selectQuery.setCriteria(finalCriteria);
		    
		    try
		    {	
		    	DataObject dataObject = persistence.get(selectQuery);
			
			    String propertyName = null;
			    String propertyValue = null;
	 		
			    ArrayList readCommunityList = new ArrayList();
			    ArrayList writeCommunityList = new ArrayList();
			    ArrayList snmpPortList = new ArrayList();
			    ArrayList snmpVersionList = new ArrayList();
			
			    // Each of these passes filters the fetched rows by one property name and gathers
			    // its values into the matching list.
			    Iterator ncmProfilePropsIterator = dataObject.getRows("NCMProfileProps", readCommunityCri);
			
			    while(ncmProfilePropsIterator.hasNext())
			    {
					    Row ncmProfilePropsRow = (Row)ncmProfilePropsIterator.next();
					    propertyName = (String)ncmProfilePropsRow.get("PROPERTYNAME");
					    propertyValue = (String)ncmProfilePropsRow.get("PROPERTYVALUE");
					    readCommunityList.add(propertyValue);
			    }
				
			    Iterator ncmProfilePropsIterator1 = dataObject.getRows("NCMProfileProps", writeCommunityCri);					
			    while(ncmProfilePropsIterator1.hasNext())
		    	{
					   Row ncmProfilePropsRow = (Row)ncmProfilePropsIterator1.next();
					   propertyName = (String)ncmProfilePropsRow.get("PROPERTYNAME");
					   propertyValue = (String)ncmProfilePropsRow.get("PROPERTYVALUE");
					   writeCommunityList.add(propertyValue);
			    }
				
			    Iterator ncmProfilePropsIterator2 = dataObject.getRows("NCMProfileProps", snmpPortCri);
				
			    while(ncmProfilePropsIterator2.hasNext())
				{
					  Row ncmProfilePropsRow = (Row)ncmProfilePropsIterator2.next();
					  propertyName = (String)ncmProfilePropsRow.get("PROPERTYNAME");
					  propertyValue = (String)ncmProfilePropsRow.get("PROPERTYVALUE");
					  snmpPortList.add(propertyValue);
			    }
				
			    Iterator ncmProfilePropsIterator3 = dataObject.getRows("NCMProfileProps", snmpVersionCri);
			
			    while(ncmProfilePropsIterator3.hasNext())
				{
					  Row ncmProfilePropsRow = (Row)ncmProfilePropsIterator3.next();
					  propertyName = (String)ncmProfilePropsRow.get("PROPERTYNAME");
					  propertyValue = (String)ncmProfilePropsRow.get("PROPERTYVALUE");
					  snmpVersionList.add(propertyValue);
			    }
			    String readDB = null;
			    String writeDB = null;
			    String snmpPortDB = null;
			    String snmpVersionDB = null;
				boolean snmpCredentialExists = false;
				
			    // For each stored ReadCommunity row, this fetches the same profile's write
			    // community, port and version from the loaded rows and compares all four values.
			    // The first full match sets the flag and stops the loop. A stored null write
			    // community matches only a null request value. Example: read "public", write
			    // "private", port "161" and version "1" match a profile holding exactly those
			    // strings, while one with port "162" is skipped. Request values are compared as
			    // sent, without trimming.
			    Iterator readRowItr = dataObject.getRows("NCMProfileProps", readCommunityCri);
			    while(readRowItr.hasNext()){
					Row readRow = (Row)readRowItr.next();
					Object profileId = readRow.get("PROFILEID");
					readDB = (String)readRow.get("PROPERTYVALUE");
					writeDB = getProfileProp(dataObject, profileId, writeCommunityCri);
					snmpPortDB = getProfileProp(dataObject, profileId, snmpPortCri);
					snmpVersionDB = getProfileProp(dataObject, profileId, snmpVersionCri);
					if((ureadCommunity.equals(readDB)) && (writeDB == null ? uwriteCommunity == null : writeDB.equals(uwriteCommunity)) && (usnmpPort.equals(snmpPortDB)) && (usnmpVersion.equals(snmpVersionDB)))
					{
						snmpCredentialExists = true;
						break;
					}
			    }
					
			    // With no matching profile, creates the shared profile row, its property rows, the
			    // SNMP connection spec and the discovery settings, in that order.
			    if(!snmpCredentialExists)
			    {
			    String description = "Profile Created using API";
				
			    DataObject dobj = new WritableDataObject();
			    String profileName = "Snmp_";
			    // The PROFILEID value held by this new, not yet added row is used twice: its
			    // hashCode forms the profile name suffix, and the same value is set on every
			    // property row below, tying them to this profile within one add call.
			    Row nsp = new Row("NCMSharedProfile");
			    profileName = profileName + nsp.get("PROFILEID").hashCode();
			    nsp.set("PROFILENAME", profileName);
			    nsp.set("DESCRIPTION", description);
			    nsp.set("ISSNMPPROFILE", Boolean.valueOf(true));
			    dobj.addRow(nsp);
				
			    //Adding profiledata				
			    Map snmpMapForTable = new HashMap();
			    // The map holds the profile name, the four SNMP values and Telnet and SSH entries
			    // set to null, so the profile gets one property row per key, with only the SNMP
			    // ones filled. HashMap order does not matter because each key becomes its own row.
			    snmpMapForTable.put("PROFILENAME", profileName);
			    snmpMapForTable.put("SnmpPort", usnmpPort.trim());
			    snmpMapForTable.put("SnmpVersion", usnmpVersion.trim());
			    snmpMapForTable.put("ReadCommunity", ureadCommunity.trim());
			    snmpMapForTable.put("WriteCommunity",uwriteCommunity.trim());
				
			    snmpMapForTable.put("TELNET_LoginName", null);
			    snmpMapForTable.put("TELNET_Password", null);
			    snmpMapForTable.put("TELNET_Prompt", null);
			    snmpMapForTable.put("TELNET_EnableUserName", null);
			    snmpMapForTable.put("TELNET_EnablePassword", null);
			    snmpMapForTable.put("TELNET_EnablePrompt", null);
			    
			    snmpMapForTable.put("SSH_LoginName", null);
			    snmpMapForTable.put("SSH_Password", null);
			    snmpMapForTable.put("SSH_Prompt", null);
			    snmpMapForTable.put("SSH_EnableUserName", null);
			    snmpMapForTable.put("SSH_EnablePassword", null);
			    snmpMapForTable.put("SSH_EnablePrompt", null);
			    
			    Iterator itr = snmpMapForTable.keySet().iterator();
			    while(itr.hasNext())
			    {
					   Object key = itr.next();
					   String value = (String) (snmpMapForTable.get(key));
					   // Null values stay null; non-null values are trimmed again before being
					   // stored.
					   value = (value != null ? value.trim() : value);
					   Row npp = new Row("NCMProfileProps");
					   npp.set("PROFILEID", nsp.get("PROFILEID"));
					   npp.set("PROPERTYNAME", key);
					   npp.set("PROPERTYVALUE", value);
					   dobj.addRow(npp);
			    }
				
 				// The shared profile row and all of its property rows are written in a single add.
 				persistence.add(dobj);
				// Only the connection spec and the discovery settings receive the "$"-prefixed
				// name; the stored PROFILENAME keeps the plain form.
				profileName = "$" + profileName;
				
			   	// Registering the properties for adding the connection spec.
					HashMap snmpConnectionSpecMap = new HashMap();
				    // REMOTEPORT and SNMP_VERSION are built with new Integer, so a non-numeric
				    // port throws NumberFormatException and the request ends with 601. The version
				    // is already "0" or "1" at this point. REMOTEHOST is the literal
				    // "$REMOTE_HOST" and the subnet mask is fixed at 255.255.255.0.
				    snmpConnectionSpecMap.put("READ_COMMUNITY",ureadCommunity);
				    snmpConnectionSpecMap.put("WRITE_COMMUNITY", uwriteCommunity);
				    snmpConnectionSpecMap.put("CONNECITON_SPEC_NAME", profileName);
				    snmpConnectionSpecMap.put("REMOTEHOST", "$REMOTE_HOST");
				    snmpConnectionSpecMap.put("REMOTEPORT", new Integer(usnmpPort));
				    snmpConnectionSpecMap.put("SNMP_VERSION", new Integer(usnmpVersion));
				    snmpConnectionSpecMap.put("SUBNET_MASK", new String("255.255.255.0"));

					// Adding the connection spec.
					AddResource.getInstance().createSnmpConnectionSpec(snmpConnectionSpecMap);
					DiscoveryUtil.getInstance().updateDiscoverySettings(profileName);
			    }
            
            //performing the discovery
			MessageBoard messageBoardObj = MessageBoard.getInstance();
			// Timeout "2000" and retries "2" are fixed. They are applied to the discovery SNMP
			// settings only for a range, and are attached to the task in memory for both request
			// forms.
			String discoverTaskName = null;
            Long taskId = null;
            List discoverDevicesList = new ArrayList();
            String timeout = "2000";//No I18N
            String retries = "2";//No I18N
            HashMap snmpValueMap = new HashMap();
            snmpValueMap.put("TIMEOUT",timeout);//No I18N
            snmpValueMap.put("RETRIES",retries);//No I18N
          	String [] hostNamesArray = null;
            DataObject dobj = null;
		DeviceMgmtUtils.getInstance().doLC(1);
            if( iprangelength > 0){
                DiscoveryUtil.getInstance().updateDiscoverySnmpInteractionSettings(timeout, retries);
                discoverDevicesList = messageBoardObj.getDiscoverDeviceRange(startIP,endIP);
                discoverTaskName = startIP+" To "+endIP;//No I18N
            }


            // Names are split on commas, trimmed and resolved one by one. A name that throws
            // UnknownHostException is skipped, so it enters neither the device list nor the task
            // name. Example: "r1, r2,bad" with "bad" unresolvable gives two addresses and the task
            // name "r1,r2". If no name resolves, the list is empty and the name stays null.
            if(hostnameslength>0){
                hostNamesArray = (hostNames.trim()).split(",");
                String ipAddress = null;
                for(int i = 0; i < hostNamesArray.length; i++ ){
                    String hostName = hostNamesArray[i].trim();
					try
            		{
						ipAddress = DiscoveryUtil.getInstance().getIpAddress(hostName);
					}
					catch(UnknownHostException uhe)
					{
						uhe.printStackTrace();
						continue;
					}
					discoverDevicesList.add(ipAddress);
					if( discoverTaskName != null){
						discoverTaskName = discoverTaskName+","+hostName;//No I18N
					}
					else{
						discoverTaskName = hostName;
					}
                }
            }
            // The task is recorded as INPROGRESS first; its TASKID then keys the in-memory SNMP
            // timing map, which is set before the task's DataObject is passed to handleStateInfo.
            dobj = messageBoardObj.addDiscoveryTaskInfo(discoverTaskName, discoverDevicesList, "INPROGRESS");
            taskId = (Long) dobj.getFirstValue("NCMDiscoveryTask", "TASKID");  //No I18N
            messageBoardObj.setSnmpPropertiesInMemory(taskId, snmpValueMap);
            messageBoardObj.handleStateInfo(dobj);
            Row taskRow = dobj.getFirstRow("NCMDiscoveryTask");
            String taskStatus = (String)taskRow.get("TASKSTATUS");
            // taskId is read again from the task row, and the polling loop below overwrites
            // taskStatus.
            taskId = (Long) taskRow.get("TASKID");

            // Poll until the discovery task is no longer in progress.
            Criteria cri = new Criteria(new Column("NCMDiscoveryTask", "TASKID"), taskId, QueryConstants.EQUAL);
            // Re-reads the task row with no pause until its status is no longer INPROGRESS
            // (ignoring case), keeping the request thread busy for the whole discovery; a
            // persistence error here ends in 601.
            do{
                dobj = persistence.get("NCMDiscoveryTask", cri);
                taskStatus = (String) dobj.getFirstValue("NCMDiscoveryTask", "TASKSTATUS");
            }while("INPROGRESS".equalsIgnoreCase(taskStatus));
            // Once the task is finished, this joins task, task mapper and state holder on TASKID
            // and DISCOVERYID to get this task's per-device state rows. Because these are inner
            // joins, a task with no mapper rows yields no discoverydata.
            SelectQuery sq = new SelectQueryImpl(new Table("NCMDiscoveryTask"));
            sq.addSelectColumn(new Column("NCMDiscoveryTask", "*"));
            sq.addSelectColumn(new Column("NCMDiscoveryTaskMapper", "*"));
            sq.addSelectColumn(new Column("NCMDiscoveryStateHolder", "*"));
            Join join = new Join("NCMDiscoveryTask", "NCMDiscoveryTaskMapper", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.INNER_JOIN);
            sq.addJoin(join);
            join = new Join("NCMDiscoveryTaskMapper", "NCMDiscoveryStateHolder", new String[] { "DISCOVERYID" }, new String[] { "DISCOVERYID" }, Join.INNER_JOIN);
            sq.addJoin(join);
            cri = new Criteria(new Column("NCMDiscoveryTask", "TASKID"), taskId, QueryConstants.EQUAL);
            sq.setCriteria(cri);
            dobj = persistence.get(sq);                

            // Displaying the discovery results.
                xmlContent.append("<errorcode>");//No I18N
				// The success code is appended before the results are gathered. If a later step
				// throws, the catch appends 601 after it in the same document.
				xmlContent.append("1000");//No I18N
				xmlContent.append("</errorcode>");//No I18N

            StringBuffer parameterBuffer = new StringBuffer();

            // Each state row is fetched again by DISCOVERYID until its own status leaves
            // INPROGRESS. Its address, status and description then go into one discoverydata
            // element, and a null column is written as the text null.
            Iterator innerItr = dobj.getRows("NCMDiscoveryStateHolder");
            while(innerItr.hasNext()) {
                Row mapperRow = (Row) innerItr.next();
                do
                {
                        taskStatus = (String) mapperRow.get("DISCOVERYSTATUS");
                        if("INPROGRESS".equalsIgnoreCase(taskStatus)){
                            mapperRow = persistence.get("NCMDiscoveryStateHolder", new Criteria(new Column("NCMDiscoveryStateHolder", "DISCOVERYID"), mapperRow.get("DISCOVERYID"), QueryConstants.EQUAL)).getFirstRow("NCMDiscoveryStateHolder");
                        }
                }while("INPROGRESS".equalsIgnoreCase(taskStatus));

                Long id = (Long) mapperRow.get("DISCOVERYID");
                String ipAddressTemp = (String) mapperRow.get("IPADDRESS");
                String description  = (String) mapperRow.get("DESCRIPTION");
                String discoveryStatus = (String) mapperRow.get("DISCOVERYSTATUS");
                parameterBuffer.append( "<discoverydata>" );
                parameterBuffer.append( "<ipaddress>" ).append( ipAddressTemp ).append( "</ipaddress>" );
                parameterBuffer.append( "<discoverystatus>" ).append( discoveryStatus ).append( "</discoverystatus>" );
                parameterBuffer.append( "<description>" ).append( description ).append( "</description>" );
                parameterBuffer.append( "</discoverydata>" );
			}
				// The entries reach the response only after every row is final, so a failure
				// partway through the loop drops all partial entries.
				xmlContent.append(parameterBuffer);
        }
		catch(Exception ee)
		{
			xmlContent.append("<errorcode>");//No I18N
			xmlContent.append("601");//No I18N
			xmlContent.append("</errorcode>");//No I18N
			xmlContent.append("</discoveryresult>");//No I18N
			String params = xmlContent.toString();
			out.println(params);
			out.flush();
			out.close();
			ee.printStackTrace();
			return;
		}
		// On the success path, the root is closed and the whole document is written in one
		// println.
		xmlContent.append("</discoveryresult>");//No I18N
		String params = xmlContent.toString();
		out.println(params);
		out.flush();
		out.close();
	}	
	/**
	 * Returns the PROPERTYVALUE of the first loaded row that has the given PROFILEID and also
	 * matches propCri, or null when that profile has no such property.
	 */
	private String getProfileProp(DataObject dataObject, Object profileId, Criteria propCri) throws Exception
	{
		Criteria cri = new Criteria(new Column("NCMProfileProps","PROFILEID"), profileId, QueryConstants.EQUAL).and(propCri);
		Iterator it = dataObject.getRows("NCMProfileProps", cri);
		return it.hasNext() ? (String)((Row)it.next()).get("PROPERTYVALUE") : null;
	}
	/**
	 * Returns true as soon as any public Credential of the subject lists "Administrator" among its
	 * roles, and false when none does or the set is empty.
	 */
	private boolean isAdmin(Subject subject)
	{
		Set set = subject.getPublicCredentials(Credential.class);
		Iterator<Object> itr = set.iterator();
		while ( itr.hasNext() )
		{
			if ( ((Credential)itr.next()).getRoles().contains("Administrator") )
			{
				return	true;
			}
		}
		return false;
	}
}
