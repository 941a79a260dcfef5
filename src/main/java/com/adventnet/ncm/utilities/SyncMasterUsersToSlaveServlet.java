/*
 * Mirrors the master server's user accounts onto this server. doGet fetches an XML user list from
 * the master over HTTPS and fills five parallel lists: name, role, password, email and salt. If
 * that fetch or parse fails it returns early, leaving local users untouched. Otherwise it loads
 * local logins joined with their account, roles, contact info and password rows. It deletes each
 * login the master does not list, then brings every master user into line by adjusting role and
 * email, or by creating the user and copying the master's password hash and salt. A failure on one
 * user is logged and the loop goes on, but any such failure ends with an HTTP 500.
 */
package com.adventnet.ncm.utilities;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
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

public class SyncMasterUsersToSlaveServlet extends HttpServlet {
    
    private static final Logger LOGGER = Logger.getLogger(SyncMasterUsersToSlaveServlet.class.getName());
  
	/**
	 * POST requests run the same sync as GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 	{	
		doGet(request,response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 	{	
		
     	String ipOfMaster=System.getProperty("ncm.masterip");
		// Looked up on each request.
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();		
		String protocol="https";
		String portStr="6060";
		InputStream ins=null;
		URL discoveryUrl  =null;

		// Parallel lists: index i of each holds one field of the same master user, in document
		// order.
		ArrayList masterUserList=new ArrayList();
		ArrayList masterRoleList=new ArrayList();
		ArrayList masterEmailList=new ArrayList();
		ArrayList masterSaltList=new ArrayList();
		ArrayList masterPasswordList=new ArrayList();

		try
		{
			// If building the URL fails, the error is only logged and discoveryUrl stays null; the
			// null check below then turns this into a failed fetch.
			discoveryUrl = new URL(protocol+"://"+ipOfMaster+":"+portStr+"/ReadUsersFromMasterServlet");

		}catch(Exception serverDown){

			LOGGER.finest("Seems Server is not Running, Please Start the Device Expert server first");
			serverDown.printStackTrace();
		}

   
    	
    	 HttpsURLConnection urlc = null;
    	 try{
			HttpsURLConnection httpsUrlConnection=urlc;
			// This setter is static, so it sets the verifier for HttpsURLConnections opened
			// afterwards anywhere in the JVM.
			HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());
			urlc = getHttpsURLConnection(discoveryUrl);
			// Turns a failed open into an exception, so control takes the early-return path
			// instead of proceeding with empty lists.
			if(urlc==null){
				throw new IOException("Unable to open connection to "+discoveryUrl);
			}

			urlc.setDoInput(true);
			urlc.setDoOutput(true);
			urlc.setRequestProperty("Content-type", "application/x-www-form-urlencoded");


			ins=urlc.getInputStream();

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder=null;
			Document doc=null;
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in the XML received from the master
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse (ins);
			doc.getDocumentElement ().normalize ();
			
			// Each discoverydata element is one user. For each field only the first matching tag's
			// first text node is read and trimmed; a missing or empty tag throws and aborts the
			// whole fetch.
			NodeList listOfIpData = doc.getElementsByTagName("discoverydata");
			int totalIp = listOfIpData.getLength();
			LOGGER.finest("The total user is is"+totalIp);
			
			for(int s=0; s<totalIp; s++)	{
		

				Node firstIpNode = listOfIpData.item(s);

				if (firstIpNode.getNodeType() == Node.ELEMENT_NODE)		{
					Element firstIpElement = (Element)firstIpNode;

					NodeList firstIpList = firstIpElement.getElementsByTagName("username");
					Element firstIpElementTemp = (Element)firstIpList.item(0);
					NodeList textFNList = firstIpElementTemp.getChildNodes();
					String loginName=textFNList.item(0).getNodeValue().trim();
					masterUserList.add(s,loginName);


					NodeList statusList = firstIpElement.getElementsByTagName("userrole");
					Element statusElement = (Element)statusList.item(0);
					NodeList textLNList = statusElement.getChildNodes();
					String roleName=(textLNList.item(0).getNodeValue().trim());
					masterRoleList.add(s,roleName);


					NodeList descriptionList = firstIpElement.getElementsByTagName("password");
					Element descriptionElement = (Element)descriptionList.item(0);
					NodeList textAgeList = descriptionElement.getChildNodes();
					String password=(textAgeList.item(0).getNodeValue().trim());
					masterPasswordList.add(s,password);	

					NodeList emailNodeList = firstIpElement.getElementsByTagName("emailid");
					Element emailidElement = (Element)emailNodeList.item(0);
					NodeList textemailList = emailidElement.getChildNodes();
				    String emailid=(textemailList.item(0).getNodeValue().trim());				
					// The literal "nullvalue" stands for a user without an email; it is stored as
					// null, which the email handling below treats as "no contact info".
					if("nullvalue".equals(emailid)){
						emailid=null;
					}
					masterEmailList.add(s,emailid);

					String nameRoleEmail = loginName+roleName+emailid;
					
					NodeList saltNodeList = firstIpElement.getElementsByTagName("saltvalue");
					Element saltElement = (Element)saltNodeList.item(0);
					NodeList txtSaltList = saltElement.getChildNodes();
				    String salt=(txtSaltList.item(0).getNodeValue().trim());
					masterSaltList.add(s, salt);
				
				}
				
				
			}
			LOGGER.finest("The Users in the list are are"+masterUserList);
		}catch(Exception exp){
			// A fetch or parse failure is only printed; no error status is sent to the caller.
			exp.printStackTrace();
			// Without the master's user list every local user would be deleted below
			return;
		}finally{
			if(ins!=null){
				try{
					ins.close();
				}catch(IOException closeExp){
					LOGGER.log(Level.FINEST, "Unable to close the stream from master", closeExp);
				}
			}
			if(urlc!=null){
				urlc.disconnect();
			}
		}
    
	
	
	//All the codings to copy on slave
	SelectQueryImpl selectQuery	= new SelectQueryImpl (new Table ("AaaLogin"));
	

	try
	{	

		// Inner joins mean only logins with an account, at least one authorized role and a
		// password row are loaded, so no other login is deleted or found below. Contact tables are
		// left-joined, so users without an email are still included.
		selectQuery.addSelectColumn(new Column("AaaLogin","*"));
	 	selectQuery.addSelectColumn(new Column("AaaUser","*"));
	 	selectQuery.addSelectColumn(new Column("AaaAccount","*"));
	 	selectQuery.addSelectColumn(new Column("AaaAuthorizedRole","*"));
	   	selectQuery.addSelectColumn(new Column("AaaRole","*"));
	 	selectQuery.addSelectColumn(new Column("AaaUserContactInfo","*"));
	 	selectQuery.addSelectColumn(new Column("AaaContactInfo","*"));
	 	selectQuery.addSelectColumn(new Column("AaaAccPassword","*"));
	 	selectQuery.addSelectColumn(new Column("AaaPassword","*"));	 		 	

     
		Join join = new Join("AaaLogin","AaaUser", new String[] {"USER_ID"},new String[] {"USER_ID"},Join.INNER_JOIN);
	 	selectQuery.addJoin(join);

	 	join = new Join("AaaLogin","AaaAccount", new String[] {"LOGIN_ID"},new String[] {"LOGIN_ID"},Join.INNER_JOIN);
	 	selectQuery.addJoin(join);

	 	join = new Join("AaaAccount","AaaAuthorizedRole", new String[] {"ACCOUNT_ID"},new String[] {"ACCOUNT_ID"},Join.INNER_JOIN);
	 	selectQuery.addJoin(join);

	 	join = new Join("AaaAuthorizedRole","AaaRole", new String[] {"ROLE_ID"},new String[] {"ROLE_ID"},Join.INNER_JOIN);
	 	selectQuery.addJoin(join);

	 	join = new Join("AaaUser","AaaUserContactInfo", new String[] {"USER_ID"},new String[] {"USER_ID"},Join.LEFT_JOIN);
	 	selectQuery.addJoin(join);

	 	join = new Join("AaaUserContactInfo","AaaContactInfo", new String[] {"CONTACTINFO_ID"},new String[] {"CONTACTINFO_ID"},Join.LEFT_JOIN);
	 	selectQuery.addJoin(join);
	 	
		join = new Join("AaaAccount","AaaAccPassword", new String[] {"ACCOUNT_ID"},new String[] {"ACCOUNT_ID"},Join.INNER_JOIN);
		selectQuery.addJoin(join);
		
		join = new Join("AaaAccPassword","AaaPassword", new String[] {"PASSWORD_ID"},new String[] {"PASSWORD_ID"},Join.INNER_JOIN);
		selectQuery.addJoin(join);

	}
	catch(Exception tt){

		// A failure while building the query is only logged; the second try still runs with
		// whatever query was built.
		LOGGER.finest("Exception while reading Users from Master slave");
		tt.printStackTrace();
	}
	

	try
	{	
		
		// One DataObject holds every table's rows; the lookups, deletions and updates below all
		// work on it.
		DataObject dataObject	= persistence.get (selectQuery); 
		ArrayList matchingloginListRow=new ArrayList();
		ArrayList matchingAccountListRow=new ArrayList();
		ArrayList matchingAuthListRow=new ArrayList();
		ArrayList matchingUseridListRow=new ArrayList();
		ArrayList matchingPasswordListRow=new ArrayList();
		LOGGER.finest("The size is "+dataObject.size("AaaLogin")+"-"+dataObject.size("AaaAccount")+"-"+dataObject.size("AaaPassword")+"-"+dataObject.size("AaaUser")+"-"+
		        dataObject.size("AaaContactInfo"));
		Iterator   innerItr = dataObject.getRows("AaaLogin");
				while(innerItr.hasNext()) 
				{
					Row loginRow=(Row)innerItr.next();
					String loginName=(String)loginRow.get("NAME");
					// For each login, its related rows are picked out of the loaded data: its
					// account, all of the account's authorized roles, its password link and
					// password, and its user row.
					Row accountidRow=dataObject.getRow("AaaAccount",new Criteria(new Column("AaaAccount","LOGIN_ID"),loginRow.get("LOGIN_ID"),QueryConstants.EQUAL));
					ArrayList authorizedRoleRow=new ArrayList();
					Iterator authItr=dataObject.getRows("AaaAuthorizedRole",new Criteria(new Column("AaaAuthorizedRole","ACCOUNT_ID"),accountidRow.get("ACCOUNT_ID"),QueryConstants.EQUAL));
					while(authItr.hasNext()){
						authorizedRoleRow.add(authItr.next());
					}
					Row accPasswordRow=dataObject.getRow("AaaAccPassword",new Criteria(new Column("AaaAccPassword","ACCOUNT_ID"),accountidRow.get("ACCOUNT_ID"),QueryConstants.EQUAL));
					Row passwordRow=dataObject.getRow("AaaPassword",new Criteria(new Column("AaaPassword","PASSWORD_ID"),accPasswordRow.get("PASSWORD_ID"),QueryConstants.EQUAL));
					Row useridRow=dataObject.getRow("AaaUser",new Criteria(new Column("AaaUser","USER_ID"),loginRow.get("USER_ID"),QueryConstants.EQUAL));
					// Only logins whose name the master does not list are queued; their related
					// rows are queued at the same index.
					if(!(masterUserList.contains(loginName))){
						matchingloginListRow.add(loginRow);
						matchingAccountListRow.add(accountidRow);
						matchingAuthListRow.add(authorizedRoleRow);
						matchingUseridListRow.add(useridRow);
						matchingPasswordListRow.add(passwordRow);
					}
						
				}
				
				 // For each queued login, deletes the login row, all its authorized-role rows,
				 // then the user, password and account rows, in that order.
				 for(int i=0;i<matchingloginListRow.size();i++){
				
				     dataObject.deleteRow((Row)matchingloginListRow.get(i));
					 Iterator authDelItr=((ArrayList)matchingAuthListRow.get(i)).iterator();
					 while(authDelItr.hasNext()){
						 dataObject.deleteRow((Row)authDelItr.next());
					 }
					 dataObject.deleteRow((Row)matchingUseridListRow.get(i));
					 dataObject.deleteRow((Row)matchingPasswordListRow.get(i));
					 dataObject.deleteRow((Row)matchingAccountListRow.get(i));
				 }
				 // All deletions are committed in one update before any master user is applied.
				 persistence.update(dataObject);         
 
				 boolean userSyncFailed=false;
				 for(int i=0;i<masterUserList.size();i++){
					try{
					
					String u_Name=(String)masterUserList.get(i);
					String e_Mail=(String)masterEmailList.get(i); 
					String role_Name=(String)masterRoleList.get(i); 
					
					// The role is resolved by name for each user; an exception here is handled by
					// the per-user catch.
					long role_id=AuthUtil.getRoleId(role_Name);
					String salt=(String)masterSaltList.get(i); 
					String password=(String)masterPasswordList.get(i); 
					// The login is matched by name with LIKE.
					Criteria cri=new Criteria(new Column("AaaLogin","NAME"),u_Name,QueryConstants.LIKE);
					Row ncmloginNameRow=dataObject.getRow("AaaLogin",cri);
			
					long user_id;
					if(ncmloginNameRow!=null){
						user_id= (Long) ncmloginNameRow.get("USER_ID");
					
					 long login_id =(Long)ncmloginNameRow.get("LOGIN_ID");

					 Criteria cri1=new Criteria(new Column("AaaAccount","LOGIN_ID"),login_id,QueryConstants.LIKE);
					 Row aaaAccountRow=dataObject.getRow("AaaAccount",cri1);

					 long account_id=(Long)aaaAccountRow.get("ACCOUNT_ID");

					 Criteria cri2=new Criteria(new Column("AaaAuthorizedRole","ACCOUNT_ID"),account_id,QueryConstants.LIKE);
					 // The role is changed only when the account lacks the master's role. In that
					 // case the first authorized-role row found for the account gets the new
					 // ROLE_ID. For example, an account holding only role A while the master says
					 // B has that row changed to B; an account that already holds B, even among
					 // other roles, is left alone.
					 if(dataObject.getRow("AaaAuthorizedRole",cri2.and(new Column("AaaAuthorizedRole","ROLE_ID"),role_id,QueryConstants.EQUAL))==null){
					 Row ncmAuthRoleRow=dataObject.getRow("AaaAuthorizedRole",cri2);
					 ncmAuthRoleRow.set("ROLE_ID", role_id);
					 dataObject.updateRow(ncmAuthRoleRow);
					 persistence.update(dataObject);
					 }
			
		 
					Criteria cri3=new Criteria(new Column("AaaUserContactInfo","USER_ID"),user_id,QueryConstants.LIKE);
						
					Row userContactInfoRow =dataObject.getRow("AaaUserContactInfo",cri3); 
			
					// Email cases: a linked contact plus a master email updates EMAILID; a linked
					// contact with no master email deletes the contact info row. With no link, a
					// master email adds both a contact info row and the user-to-contact link; with
					// neither, nothing changes.
					if(userContactInfoRow!=null){
				        	long contactinfo_id= (Long) userContactInfoRow.get("CONTACTINFO_ID");
				        	Criteria cri4=new Criteria(new Column("AaaContactInfo","CONTACTINFO_ID"),contactinfo_id,QueryConstants.LIKE);

					Row contactInfoRow=dataObject.getRow("AaaContactInfo",cri4); 
					if(e_Mail!=null){
						if(contactInfoRow!=null){
							 contactInfoRow.set("EMAILID",e_Mail);
						     dataObject.updateRow(contactInfoRow);				            
					          persistence.update(dataObject);}
					 }
					             
					  else{
						  dataObject.deleteRow(contactInfoRow);
						  persistence.update(dataObject);
					   }
					}
					else{
						 if(e_Mail!=null){
							 Row contactInfoRow=new Row("AaaContactInfo");
							 contactInfoRow.set("EMAILID",e_Mail);
							 dataObject.addRow(contactInfoRow);
						 
							 userContactInfoRow=new Row("AaaUserContactInfo");
							 userContactInfoRow.set("USER_ID",user_id);
							 userContactInfoRow.set("CONTACTINFO_ID",contactInfoRow.get("CONTACTINFO_ID"));
							 dataObject.addRow(userContactInfoRow);
						  persistence.update(dataObject);
					} 
					else{
					LOGGER.finest("And this user"+u_Name+"Doest not have email Accout on Master too so dont do anything");
				  	}
				
				}
			}
			else
			{		
					// A user missing locally is created with a fixed literal password and the
					// master's role and email.
					UserManagementUtil.createUser(u_Name, "initial-password", role_Name, false, e_Mail, null);
		    		
		    		// Reads back the new user's password row by exact name; the password and salt
		    		// are then overwritten with the master's values, so the stored hash and salt
		    		// match the master's.
		    		SelectQueryImpl sq = new SelectQueryImpl(new Table ("AaaLogin"));
		    		sq.addSelectColumn(new Column("AaaAccount","*"));
		    		sq.addSelectColumn(new Column("AaaAccPassword","*"));
		    		sq.addSelectColumn(new Column("AaaPassword","*"));
		    		Join join = new Join("AaaLogin","AaaAccount", new String[] {"LOGIN_ID"},new String[] {"LOGIN_ID"},Join.INNER_JOIN);
		    		sq.addJoin(join);
		    		
		    		join = new Join("AaaAccount","AaaAccPassword", new String[] {"ACCOUNT_ID"},new String[] {"ACCOUNT_ID"},Join.INNER_JOIN);
		    		sq.addJoin(join);
		    		
		    		join = new Join("AaaAccPassword","AaaPassword", new String[] {"PASSWORD_ID"},new String[] {"PASSWORD_ID"},Join.INNER_JOIN);
		    		sq.addJoin(join);
		    		
		    		Criteria cri1=new Criteria(new Column("AaaLogin","NAME"),u_Name,QueryConstants.EQUAL);
		    		
		    		sq.setCriteria(cri1);
		    		
		    		 DataObject doPassTable = persistence.get(sq);
		    		 
		    		 Row passRow = doPassTable.getFirstRow("AaaPassword");
		    		 
		    		 passRow.set("PASSWORD", password);
		    		 passRow.set("SALT", salt);
		    		 doPassTable.updateRow(passRow);
		    		 
		    		 persistence.update(doPassTable);
		    		 
			}
					}catch(Exception userExp){
						// Marks the failure and reloads the data from selectQuery, so later users
						// work from the committed database state rather than this user's partial
						// in-memory changes.
						userSyncFailed=true;
						LOGGER.log(Level.WARNING, "Exception while syncing user "+masterUserList.get(i), userExp);
						dataObject = persistence.get(selectQuery);
					}
			}
				 // Thrown only after every master user has been tried, so one bad user does not
				 // stop the rest; the catch below turns it into a 500 response.
				 if(userSyncFailed){
					 throw new Exception("One or more users could not be synced from master");
				 }
	}catch(Exception etp){

			etp.printStackTrace();
			LOGGER.log(Level.WARNING, "the reason is"+ etp.getCause(), etp);
			// The 500 status is sent for failures in the local sync phase, not for the earlier
			// fetch.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}	
 } 
     	 /**
     	  * Returns null instead of throwing when the connection cannot be opened or is not HTTPS,
     	  * logging the cause at WARNING.
     	  */
     	 public static HttpsURLConnection getHttpsURLConnection(URL url) { 
    	    HttpsURLConnection httpsConnection = null; 
    	    	try {
    	    	httpsConnection = (HttpsURLConnection) url.openConnection();
    	    	return httpsConnection;
    	    	}
    	    	catch(Exception exce) { 
    	    	LOGGER.log(Level.WARNING, "Unable to open connection to "+url, exce);
    	    	return null; 
        	
        		} 
     		} 

}
