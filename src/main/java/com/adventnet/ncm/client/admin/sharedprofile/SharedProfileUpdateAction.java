/*
 * Handles the form post that edits a shared credential profile, inside a transaction. executeInTxn
 * first loads the profile and its property rows, then builds a map of SNMP, Telnet and SSH
 * settings from request parameters. It drops masked placeholders from that map, writes the rest
 * back as property rows and saves them. For SNMP profiles it then copies the SNMP settings into
 * the profile's SnmpConnectionSpec, and for each resource whose credentials use this profile it
 * refreshes the connection spec properties. Any exception marks the transaction for rollback and
 * turns the message into a failure, but the audit entry and the response are sent either way.
 */
package com.adventnet.ncm.client.admin.sharedprofile;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * executeInTxn is the entry point; failure is signalled by marking the transaction for rollback
 * rather than by throwing.
 */
public class SharedProfileUpdateAction extends TxnAction implements WebConstants
{
	private static Logger logger = Logger.getLogger(SharedProfileUpdateAction.class.getName());
	/**
	 * Set at the start of each executeInTxn call and reused by
	 * updateProfileSnmpConnectionSpecProperties, so that public method relies on executeInTxn
	 * having run first on this instance.
	 */
	private Persistence persistence =null;

	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		// Starts as the success key; the catch block rewrites it to its failure form, and it is
		// reported with the profile name either way.
		String msgKey = "ncm.SharedProfileUpdateSuccess";
		boolean isSuccessMsg = true;
		// Stays as initialised if the update fails before the profile row is read; the audit entry
		// and message still use it.
		String profile_name = "";
		try
		{
			persistence = NCMLookupUtil.getInstance().getPersistence();
			// A missing or non-numeric PROFILEID throws here and is handled by the catch as a
			// failed update.
			Long profile_id = new Long(request.getParameter("PROFILEID"));
			DataObject dobj = getDO(profile_id);
			// Read before any changes; decides after the save whether the SnmpConnectionSpec copy
			// must be updated too.
			boolean isSnmpProfile = ((Boolean)dobj.getFirstValue("NCMSharedProfile","ISSNMPPROFILE")).booleanValue();
			String profile_desc = request.getParameter("PROFILEDESCRIPTION");
			HashMap map = new HashMap();
			Row snmpVersionRow = new Row("NCMProfileProps");
			snmpVersionRow.set("PROFILEID",profile_id);
			snmpVersionRow.set("PROPERTYNAME","SnmpVersion");
			// findRow matches on PROFILEID and PROPERTYNAME; the SnmpVersion property must exist,
			// otherwise the null row makes the next line throw into the catch.
			snmpVersionRow = dobj.findRow(snmpVersionRow);
			int oldSnmpVersion = new Integer((String)snmpVersionRow.get("PROPERTYVALUE")).intValue();
			String snmpPort = request.getParameter("snmp_port");
			// A blank or absent port is stored as "161", so
			// updateProfileSnmpConnectionSpecProperties can always parse it.
			if ( snmpPort == null || snmpPort.trim().length() == 0 ) {
                   			 snmpPort = "161";
               		}
			map.put("SnmpPort",snmpPort);
			String snmpVersion = request.getParameter("snmp_version");
			map.put("SnmpVersion",snmpVersion);
			// The new version picks which properties are written: version 3 writes user-based
			// settings, any other version writes community strings. This also throws into the
			// catch if snmp_version is absent or not numeric.
			if( new Integer(snmpVersion).intValue() == 3 )
			{
				map.put("UserName",request.getParameter("snmp_username"));
				String contextName = request.getParameter("snmp_contextname");
				// A blank context name is stored as null; an absent one is already null.
				contextName = ((contextName != null && contextName.trim().length() == 0)?null:contextName);
				map.put("ContextName",contextName);
				String authProtocol = request.getParameter("snmp_authprotocol");
				String privProtocol = request.getParameter("snmp_privprotocol");
				String authPassword = request.getParameter("snmp_authpassword");
				String privPassword = request.getParameter("snmp_privpassword");
				// These three steps must stay in this order because the second rewrites
				// privProtocol before the third tests it. Example: authProtocol "20" nulls
				// authPassword, forces privProtocol to "51", and so privPassword becomes null too;
				// with any other authProtocol and privProtocol "51", only privPassword is nulled.
				authPassword = (new Integer(authProtocol).intValue() == 20)?null:authPassword;  
                                privProtocol = (new Integer(authProtocol).intValue() == 20)?"51":privProtocol;  
                                privPassword = (new Integer(privProtocol).intValue() == 51)?null:privPassword;  
				map.put("AuthProtocol",authProtocol);
				map.put("AuthPassword",authPassword);
				map.put("PrivProtocol",privProtocol);
				map.put("PrivPassword",privPassword);
				// Switching from version 0 or 1 to 3 removes the stored community rows from dobj,
				// so the later persistence.update deletes them; the criteria only meets this
				// profile's rows because dobj was loaded for one profile.
				if ( oldSnmpVersion == 0 || oldSnmpVersion == 1 ) {
					Criteria cri = new Criteria(new Column("NCMProfileProps","PROPERTYNAME"),new String[]{"WriteCommunity", "ReadCommunity"},QueryConstants.IN);
        	                        dobj.deleteRows("NCMProfileProps",cri);  
				}
			}
			else
			{
				map.put("ReadCommunity",request.getParameter("snmp_readcommunity"));
				map.put("WriteCommunity",request.getParameter("snmp_writecommunity"));
				// Switching from version 3 to another version removes all six version 3 rows in
				// the same way.
				if ( oldSnmpVersion == 3 ) {
					Criteria cri = new Criteria(new Column("NCMProfileProps","PROPERTYNAME"),new String[]{"UserName","ContextName","AuthProtocol","AuthPassword","PrivProtocol","PrivPassword"},QueryConstants.IN);
	                                dobj.deleteRows("NCMProfileProps",cri);  
				}
			}
			map.put("TELNET_LoginName",request.getParameter("telnet_loginname"));
			map.put("TELNET_Password",request.getParameter("telnet_password"));
			map.put("TELNET_Prompt",request.getParameter("telnet_prompt"));
			map.put("TELNET_EnableUserName",request.getParameter("telnet_enableUserName"));
			map.put("TELNET_EnablePassword",request.getParameter("telnet_enablepassword"));
			map.put("TELNET_EnablePrompt",request.getParameter("telnet_enableprompt"));
			map.put("SSH_LoginName",request.getParameter("ssh_loginname"));
			map.put("SSH_Password",request.getParameter("ssh_password"));
			map.put("SSH_Prompt",request.getParameter("ssh_prompt"));
			map.put("SSH_EnableUserName",request.getParameter("ssh_enableUserName"));
			map.put("SSH_EnablePassword",request.getParameter("ssh_enablepassword"));
			map.put("SSH_EnablePrompt",request.getParameter("ssh_enableprompt"));	
			// Must run before updateDO: a masked field still holding the placeholder the view sent
			// out is dropped, so its stored value is left as it is instead of being overwritten
			// with the placeholder.
			checkAndRemoveMaskedValues(map);		
			updateDO(profile_id, dobj, map);
			Row row = dobj.getFirstRow("NCMSharedProfile");
			profile_name = (String)row.get("PROFILENAME");
			// The description is written as received, untrimmed, unlike the property values.
			row.set("DESCRIPTION",profile_desc);
			dobj.updateRow(row);			
			// Saves the property inserts, updates and deletes and the description in one call; the
			// two refresh steps below run only after this succeeds.
			persistence.update(dobj);		
			// Uses the map after masked fields were removed, so an unchanged masked password reads
			// as null there and is not overwritten.
			if (isSnmpProfile) {
				updateProfileSnmpConnectionSpecProperties(profile_name, map);
			}
			// Runs for SNMP and non-SNMP profiles alike.
			updateReferredResourcesCredential(profile_id);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in SharedProfile update",e);
			isSuccessMsg = false;
			// On failure the key becomes its failure form and the transaction is rolled back, but
			// the exception is not rethrown, so the audit entry and the response below still run.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			NCMClientUtil.markTransactionForRollback();
		}
		
		// The audit entry is written whether the update succeeded or failed; getUserPrincipal
		// needs an authenticated request to return a name.
		String userName = request.getUserPrincipal().getName();
		 String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
		 ImportUsersUtil.userAudit(userName,"N/A",ipAddress,"", I18N.getMsg("ncm.credential.profile.update", new Object[] {profile_name}));
		 
    		NCMClientUtil.addMsg(msgKey, new String[] {profile_name}, isSuccessMsg, request);
		return WebViewAPI.sendResponse(request,response, isSuccessMsg, null, null);
	}
	
	/**
	 * Finds each resource and protocol whose credential rows point at this profile and asks
	 * NCMCredentialUtil to refresh that pair's connection spec.
	 */
	private void updateReferredResourcesCredential(Long profileId) throws Exception {
		SelectQuery sq=new SelectQueryImpl(new Table("NCMCredentialValue")); 
		sq.addSelectColumn(new Column("NCMCredentialProfileValue","PROFILEID"));
		sq.addSelectColumn(new Column("NCMCredentialValue","RESOURCEID"));
		sq.addSelectColumn(new Column("NCMCredentialValue","PROTOCOLID"));
		sq.addJoin(new Join("NCMCredentialValue", "NCMCredentialProfileValue", 
                        new String[]{"CREDENTIALID"},
                        new String[]{"CREDENTIALID"}, Join.INNER_JOIN));			
		// Grouping on all three selected columns yields each resource and protocol pair once, even
		// when several credential rows link it to the profile.
		sq.addGroupByColumn(new Column("NCMCredentialProfileValue","PROFILEID"));
		sq.addGroupByColumn(new Column("NCMCredentialValue","RESOURCEID"));
		sq.addGroupByColumn(new Column("NCMCredentialValue","PROTOCOLID"));
		Criteria cri = new Criteria(new Column("NCMCredentialProfileValue", "PROFILEID"),profileId, QueryConstants.EQUAL);
		sq.setCriteria(cri);	
		Connection conn = null;
		DataSet ds = null;	
		try {					
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();	
			ds = relapi.executeQuery(sq,conn); 
			while(ds.next()) {
				// Column indexes follow the select order: 1 is PROFILEID, 2 RESOURCEID, 3
				// PROTOCOLID.
				Long resourceId = (Long)ds.getLong(2);
				Long protocolId = (Long)ds.getLong(3);
				logger.finest("Going to update Credential properties for ResourceId:"+resourceId+" and for the Protocol with Id:"+protocolId);
				NCMCredentialUtil.getInstance().updateConnectionSpecProperties(resourceId,profileId,protocolId);
			}
		}
		finally {
			// Closed in finally so the data set and connection are released even when a refresh
			// throws.
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);	
		}												
	}

	/**
	 * Copies the SNMP part of the map into the SnmpConnectionSpec named "$" plus the profile name,
	 * then saves it through the persistence field set by executeInTxn.
	 */
	public void updateProfileSnmpConnectionSpecProperties(String profileName, HashMap map) throws Exception
	{
    		DataObject snmpConnectionSpecDO = NCMCredentialUtil.getInstance().getSnmpConnectionSpec("$" + profileName);
				if(snmpConnectionSpecDO.isEmpty()) {
			 		logger.log(Level.SEVERE,"Unable to fetch SnmpConnectionSpec info for the given SnmpSharedProfile="+profileName);	
				}	
			String snmpVersion = (String)map.get("SnmpVersion"); 	
			String snmpPort = (String)map.get("SnmpPort");	
			String readCommunity = (String)map.get("ReadCommunity");
			String writeCommunity = (String)map.get("WriteCommunity");
                	String userName = (String)map.get("UserName");
                	String contextName = (String)map.get("ContextName");
                	String authProtocol = (String)map.get("AuthProtocol");
			String authPassword =  (String)map.get("AuthPassword");
			String privProtocol =  (String)map.get("PrivProtocol");
			String privPassword =  (String)map.get("PrivPassword");
	                // Port and version are set for every version; both strings come from
	                // executeInTxn, where the port has a default.
	                snmpConnectionSpecDO.set("IPParameters","RemotePort", new Integer(snmpPort));
                	snmpConnectionSpecDO.set("SnmpConnectionSpec","SnmpVersion", new Integer(snmpVersion));
                	if(snmpVersion != null && new Integer(snmpVersion).intValue() == 3)	{	
					// Adds the version 3 tables to the spec when they are absent, so the sets
					// below have rows to write into.
					if(!snmpConnectionSpecDO.containsTable("SnmpV3ConnectionSpec")) {
                        			NCMCredentialUtil.getInstance().addSnmpV3ConnectionSpecInfoInDO(snmpConnectionSpecDO);
                			}
				        // The security level comes from the two protocols: authProtocol "20"
				        // leaves 0, any other authProtocol with privProtocol "51" gives 1, and any
				        // other pair gives 3. With authProtocol "20" both password flags stay
				        // true, so both passwords are written, as null from executeInTxn.
				        byte securityLevel = 0;
               					boolean setAuthPassword = true;
               					boolean setPrivPassword = true;
               					if ( new Integer(authProtocol).intValue() != 20 && new Integer(privProtocol).intValue() == 51 ) {
                       					securityLevel = 1;
                       					setAuthPassword = (authPassword != null); 
               					}
               					else if ( new Integer(authProtocol).intValue() != 20 &&  new Integer(privProtocol).intValue() != 51 ) {
                       					securityLevel = 3;
                       					setAuthPassword = (authPassword != null);
                       					setPrivPassword = (privPassword != null); 
							
               					}
                        			snmpConnectionSpecDO.set("SnmpV3ConnectionSpec","ContextName", contextName);
                        			snmpConnectionSpecDO.set("SnmpV3ConnectionSpec","SecurityLevel", new Integer(securityLevel));
                        			snmpConnectionSpecDO.set("USMParams","UserName", userName); 
                        			snmpConnectionSpecDO.set("USMParams","AuthProtocol", Integer.parseInt(authProtocol));
                        			// A null password, as when the masked placeholder was removed
                        			// from the map, leaves the stored one untouched.
                        			if(setAuthPassword) {	
                                			snmpConnectionSpecDO.set("USMParams","AuthPassword", authPassword);
                        			}
                        			snmpConnectionSpecDO.set("USMParams","PrivProtocol", Integer.parseInt(privProtocol));
                        			if(setPrivPassword) {
                                			snmpConnectionSpecDO.set("USMParams","PrivPassword", privPassword);
                        			}
                		}
                	else {
                        	// For versions other than 3 only the two community strings change.
                        	snmpConnectionSpecDO.set("SnmpConnectionSpec","Community",readCommunity);
                        	snmpConnectionSpecDO.set("SnmpConnectionSpec","WriteCommunity",writeCommunity);
                	}
                	persistence.update(snmpConnectionSpecDO);
        }

	/**
	 * Loads the profile row with all its property rows; the left join keeps the profile row even
	 * when it has no properties.
	 */
	private DataObject getDO(Long profile_id) throws Exception
	{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		SelectQuery sq = new SelectQueryImpl(new Table("NCMSharedProfile"));
		sq.addSelectColumn(new Column("NCMSharedProfile","*"));
		sq.addSelectColumn(new Column("NCMProfileProps","*"));
		Join join1 = new Join("NCMSharedProfile", "NCMProfileProps",new String[] { "PROFILEID" }, new String[] { "PROFILEID" }, Join.LEFT_JOIN);
		sq.addJoin(join1);
		Criteria cri = new Criteria(new Column("NCMSharedProfile", "PROFILEID"),profile_id, QueryConstants.EQUAL);
		sq.setCriteria(cri);
		DataObject dobj = persistence.get(sq);
		return dobj;
	}


	/**
	 * Writes each map entry as an NCMProfileProps row for the profile, updating the existing row
	 * for that property name or adding a new one, so dobj ends with one row per key. Values are
	 * trimmed, and null values are stored as null.
	 */
	private void updateDO(Long profile_id, DataObject dobj, HashMap map) throws Exception
	{
		Iterator itr = map.keySet().iterator();
		while(itr.hasNext())
		{
			Object key = itr.next();
			Object value = (String)map.get(key);
                        value = (value != null)?((String)value).trim():value;
			Row row = new Row("NCMProfileProps");
			row.set("PROFILEID",profile_id);
			row.set("PROPERTYNAME",key);
			Row propRow = dobj.findRow(row);
			if(propRow == null)
			{
				row.set("PROPERTYVALUE",value);
				dobj.addRow(row);
			}
			else
			{
				propRow.set("PROPERTYVALUE",value);
				dobj.updateRow(propRow);
			}
		}
	}

	/**
	 * Removes masked keys whose value is exactly the placeholder that SharedProfileViewController
	 * puts in place of stored non-empty values.
	 */
	private void checkAndRemoveMaskedValues(HashMap map) throws Exception	
	{
		List toBeRemoved = new ArrayList();
		Object key = null;
		String value = null;
		Iterator itr = map.keySet().iterator();
		while(itr.hasNext())
		{
			key = itr.next();
			if(NCMClientUtil.getMaskedFields().contains(key))
			{
				value = (String)map.get(key);
				if(value != null && value.equals("not_to_display"))
				{
					toBeRemoved.add(key);
				}
			}
		}
		// Keys are collected first and removed in a second pass, because removing from a HashMap
		// while iterating its keySet would throw ConcurrentModificationException.
		Iterator itr1 = toBeRemoved.iterator();
		while(itr1.hasNext())
		{
			map.remove(itr1.next());
		}
	}
}
