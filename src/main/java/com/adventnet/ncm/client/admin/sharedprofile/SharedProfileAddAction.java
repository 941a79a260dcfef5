/*
 * Creates a shared credential profile from the submitted form inside a transaction. executeInTxn
 * gathers SNMP, Telnet and SSH fields from the request into one property map. getDO turns that map
 * into an NCMSharedProfile row plus one NCMProfileProps row per entry, and the result is added
 * through persistence. For an SNMP profile it also creates an SNMP connection spec and updates
 * discovery settings under the name "$" plus the profile name. Whether or not this succeeds, a
 * message is queued and the map is hex-escaped by processContent before it is sent back with the
 * response.
 */
package com.adventnet.ncm.client.admin.sharedprofile;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SharedProfileAddAction extends TxnAction implements WebConstants
{
	private static Logger logger = Logger.getLogger(SharedProfileAddAction.class.getName());
	/**
	 * Static and shared by every instance, but reassigned from the lookup on each call.
	 */
	private static Persistence persistence = null;

	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {

		String msgKey = "ncm.SharedProfileAddSuccess";
		boolean isSuccessMsg = true;
		HashMap map = null;
		String profileName = null;
		
		try {
			persistence = NCMLookupUtil.getInstance().getPersistence();
			map = new HashMap();	
			
			// The Boolean string constructor gives true only for "true" in any case, so a missing
			// parameter means a non-SNMP profile.
			boolean isSnmpProfile = new Boolean(request.getParameter("IS_SNMP_PROFILE")).booleanValue();
			profileName = request.getParameter("PROFILENAME");
			// A form name of "core" is stored as "Snmp_core" for SNMP profiles.
			profileName = (isSnmpProfile) ? "Snmp_"+profileName : profileName;
			map.put("PROFILENAME",profileName);
			
			HashMap snmpProfileMap = new HashMap();
			String snmpPort = request.getParameter("snmp_port");
			// A blank or missing port falls back to 161, the standard SNMP agent port, but only
			// for SNMP profiles.
			if(isSnmpProfile && (snmpPort == null || snmpPort.trim().length() == 0))
			{
				snmpPort = "161";
			}
			map.put("SnmpPort",snmpPort);
			
			String snmpVersion = request.getParameter("snmp_version");
			map.put("SnmpVersion",snmpVersion);
			
			// A missing or non-numeric snmp_version throws NumberFormatException here, which the
			// catch turns into the failure message and a rollback.
			if(new Integer(snmpVersion).intValue() == 3)
			{
				String userName = request.getParameter("snmp_username");
				map.put("UserName",userName);
				
				String contextName = request.getParameter("snmp_contextname");
				// An all-blank context name becomes null; a missing one is already null.
				contextName = (contextName != null && contextName.trim().length() == 0) ? null : contextName;
				map.put("ContextName",contextName);
				
				String authProtocol = request.getParameter("snmp_authprotocol");
				String privProtocol = request.getParameter("snmp_privprotocol");
				String authPassword = request.getParameter("snmp_authpassword");
				String privPassword = request.getParameter("snmp_privpassword");
				// The order of these three lines matters. With authProtocol "20", authPassword
				// becomes null and privProtocol is forced to "51", so the next line also nulls
				// privPassword. With any other authProtocol, privPassword is nulled only when the
				// submitted privProtocol is "51".
				authPassword = (new Integer(authProtocol).intValue() == 20) ? null : authPassword ;
				privProtocol = (new Integer(authProtocol).intValue() == 20) ? "51" : privProtocol;
				privPassword = (new Integer(privProtocol).intValue() == 51) ? null : privPassword;
				
				map.put("AuthProtocol",authProtocol);
				map.put("AuthPassword",authPassword);
				map.put("PrivProtocol",privProtocol);
				map.put("PrivPassword",privPassword);
				
				// snmpProfileMap carries the same values under the column-style keys that
				// createSnmpConnectionSpec receives.
				snmpProfileMap.put("USER_NAME",userName);
				snmpProfileMap.put("CONTEXT_NAME",contextName);
				snmpProfileMap.put("AUTH_PROTOCOL",authProtocol);
				snmpProfileMap.put("AUTH_PASSWORD",authPassword);
				snmpProfileMap.put("PRIV_PROTOCOL",privProtocol);
				snmpProfileMap.put("PRIV_PASSWORD",privPassword);
				
			}
			else
			{
				// Versions other than 3 use community strings instead of user-based security
				// fields.
				map.put("ReadCommunity",request.getParameter("snmp_readcommunity"));
				map.put("WriteCommunity",request.getParameter("snmp_writecommunity"));
				
				snmpProfileMap.put("READ_COMMUNITY",request.getParameter("snmp_readcommunity"));
				snmpProfileMap.put("WRITE_COMMUNITY",request.getParameter("snmp_writecommunity"));
			}
			
			
			String telnet_loginname = request.getParameter("telnet_loginname");
			String telnet_password = request.getParameter("telnet_password");
			String telnet_prompt = request.getParameter("telnet_prompt");
			String telnet_enableUserName = request.getParameter("telnet_enableUserName");
			String telnet_enablepassword = request.getParameter("telnet_enablepassword");
			String telnet_enableprompt = request.getParameter("telnet_enableprompt");
			
			map.put("TELNET_LoginName",telnet_loginname);
			map.put("TELNET_Password",telnet_password);
			map.put("TELNET_Prompt",telnet_prompt);
			map.put("TELNET_EnableUserName",telnet_enableUserName);
			map.put("TELNET_EnablePassword",telnet_enablepassword);
			map.put("TELNET_EnablePrompt",telnet_enableprompt);
			
			String ssh_loginname = request.getParameter("ssh_loginname");
			String ssh_password = request.getParameter("ssh_password");
			String ssh_prompt = request.getParameter("ssh_prompt");
			String ssh_enableUserName = request.getParameter("ssh_enableUserName");
			String ssh_enablepassword = request.getParameter("ssh_enablepassword");
			String ssh_enableprompt = request.getParameter("ssh_enableprompt");
			
			map.put("SSH_LoginName",ssh_loginname);
			map.put("SSH_Password",ssh_password);
			map.put("SSH_Prompt",ssh_prompt);
			map.put("SSH_EnableUserName",ssh_enableUserName);
			map.put("SSH_EnablePassword",ssh_enablepassword);
			map.put("SSH_EnablePrompt",ssh_enableprompt);			

			// Every map entry, including PROFILENAME, becomes a property row of the new profile.
			DataObject dobj = this.getDO(request,profileName,map);
			dobj = persistence.add(dobj);
			
			if(isSnmpProfile)
			{
				profileName = "$"+profileName;
				snmpProfileMap.put("CONNECITON_SPEC_NAME",profileName);
				snmpProfileMap.put("REMOTEHOST","$REMOTE_HOST");
				// Integer parsing fails here if a non-SNMP-style port string was submitted; the
				// catch then rolls back the profile added above.
				snmpProfileMap.put("REMOTEPORT",new Integer(snmpPort));
				snmpProfileMap.put("SNMP_VERSION",new Integer(snmpVersion));
				snmpProfileMap.put("SUBNET_MASK",new String("255.255.255.0"));
				// create new Snmp Connection spec row..
				AddResource.getInstance().createSnmpConnectionSpec(snmpProfileMap);
				DiscoveryUtil.getInstance().updateDiscoverySettings(profileName);
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception in shared profile addition",e);
			isSuccessMsg = false;
			msgKey = "ncm.SharedProfileAddFailure";
			NCMClientUtil.markTransactionForRollback();
		}
		NCMClientUtil.addMsg(msgKey,new String[] {profileName},isSuccessMsg,request);
		String uniqueId = request.getParameter("ACTION_SOURCE");
		ViewContext.getViewContext(uniqueId,uniqueId,request);
		// The map is escaped in place, so the response receives the encoded values, not the raw
		// ones.
		processContent(map);
		return WebViewAPI.sendResponse(request,response,isSuccessMsg,null,map);
 	}

 	//Concatenates the map entries as "&key=value" pairs
 	private String getConcatenatedString(HashMap map) throws Exception
 	{
 		// Each entry adds a leading "&", e.g. {a=1} gives "&a=1". Entry order follows HashMap
 		// iteration, and a null value prints as "null".
 		String returnString = new String();
 		Iterator it = map.keySet().iterator();
 		while(it.hasNext())
 		{
 			String key = (String)it.next();
 			String value = (String)map.get(key);
 			returnString += "&"+key+"="+value;
 		}
 		return returnString;
 	}

 	/**
 	 * Builds all rows in memory; nothing is stored until the caller passes the result to
 	 * persistence.add.
 	 */
 	private DataObject getDO(HttpServletRequest request ,String profileName, HashMap map) throws Exception
 	{
 		String description = request.getParameter("PROFILEDESCRIPTION");
 		DataObject dobj = new WritableDataObject();
 		Row nsp = new Row("NCMSharedProfile");
 		nsp.set("PROFILENAME",profileName);
 		nsp.set("DESCRIPTION",description);
 		// Uses the same true-only-for-"true" parsing as executeInTxn, so the flag matches the
 		// "Snmp_" prefix decision.
 		nsp.set("ISSNMPPROFILE",new Boolean(request.getParameter("IS_SNMP_PROFILE")));
 		dobj.addRow(nsp);
 		Iterator itr = map.keySet().iterator();
 		while(itr.hasNext())
 		{
 			Object key = itr.next();
 			String value = (String)map.get(key);
 			// Values are trimmed only in the stored rows; the map itself keeps the untrimmed
 			// strings.
 			value = (value != null) ? (value.trim()) : value ;
 			Row npp = new Row("NCMProfileProps");
 			// Each property row copies the PROFILEID held by the new profile row, which ties it to
 			// that profile inside the same DataObject.
 			npp.set("PROFILEID",nsp.get("PROFILEID"));
 			npp.set("PROPERTYNAME",key);
 			npp.set("PROPERTYVALUE",value);
 			dobj.addRow(npp);
 		}
 		return dobj;
}
 	/**
 	 * Rewrites each value as "\x" plus the unpadded hex code of each char, e.g. "ab" becomes
 	 * "\x61\x62" and a tab becomes "\x9". A null value becomes an empty string.
 	 */
 	private void processContent(HashMap map) throws Exception
 	{
 		String key = null;
 		String content = null;
 		Iterator itr = map.keySet().iterator();
 		while(itr.hasNext())
 		{
 			key = (String)itr.next();
 			content = (String)map.get(key);
 			content = (content == null) ? "" : content; 
 			char [] charArr = content.toCharArray();
 			content="";
 			for(int i = 0; i<charArr.length;i++)
 			{
 				content = content +"\\x"+Integer.toHexString(charArr[i]);
 			}
 			map.put(key,content);
 		}
 	}
}
