/*
 * Authenticates a login either through the inherited local check or by binding to an LDAP server
 * as the user. authenticate picks the path from the domainName request parameter and records the
 * choice in the session as DOMAINNAME. For the LDAP path it requires an existing account before
 * calling authenticateUser, which treats a bind that opens without a NamingException as a valid
 * password. The bind settings come from getLDAPDO, which joins the login name to the user's stored
 * DN and to the adapter holding the server URL, context factory and SSL flag.
 */
package com.adventnet.ncm.importusers;

import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.importusers.LDAPImportViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.LoginException;

public class LDAPLoginModule extends Authenticator{

	static Logger logger = Logger.getLogger(LDAPLoginModule.class.getName());
	
	@Override
	public boolean authenticate() throws LoginException {

		boolean isSuccess = false;
		String domain = request.getParameter("domainName"); 
		// Only the literal "local", in any case, goes to the inherited check; a missing parameter
		// or any other value takes the LDAP path.
		if (domain != null && domain.equalsIgnoreCase("local")) {
			request.getSession().setAttribute("DOMAINNAME", "LOCAL");
			return super.authenticate();
		}else{
			try {
				// loginName, password, serviceName, request and accountDO are inherited from
				// Authenticator. The account lookup only decides whether an LDAP bind is tried;
				// the password is never compared locally.
				accountDO = AuthDBUtil.getAccountDO(loginName, serviceName);
				if (accountDO.containsTable("AaaAccount")) {
					isSuccess = authenticateUser(loginName, password, serviceName);
					// DOMAINNAME is set to LDAP whether or not the bind succeeded; a failed bind
					// still throws below.
					request.getSession().setAttribute("DOMAINNAME", "LDAP");
				}else{
					isSuccess = false;
				}
				
				if (!isSuccess){
			    	throw new LoginException("Invalid loginName/password" );
	            }
				return isSuccess;
			} catch (Exception e) {
				logger.log(Level.FINE, "", e);
				throw new LoginException("Invalid loginName/password" );
			}
			
		}
		
	}
	
	/**
	 * Create Initial LDAP context
	 * 
	 * @param username
	 * @param credential
	 * @throws NamingException
	 */
	private void createLdapInitContext(String username, Object credential) 
			 	throws NamingException {
		
			Hashtable<String, Object> env = new Hashtable<String,Object>();
			String factoryName = null; 
			String providerURL = null; 
			String userDN = null;
			String isSSL = null;
			DataObject dataObj=null;
			Row resRow=null,rw1=null;
			// Missing adapter or user rows, or any exception here, are printed and leave these
			// settings null; only the factory gets a default below.
			try {
				dataObj = getLDAPDO(username);
				if(dataObj.containsTable("AaaLDAPAdapter")){
					resRow = dataObj.getFirstRow("AaaLDAPAdapter");
					// The DN comes from the NCM_LDAPUsers row related to the first adapter row, so
					// the bind principal is the stored DN, not the typed login name.
					rw1 = dataObj.getRow("NCM_LDAPUsers", resRow);
					factoryName = (String) resRow.get("INITIAL_CONTEXT_FACTORY");
					providerURL = (String) resRow.get("PROVIDER_URL");
					isSSL = (String) resRow.get("SECURITY_AUTHENTICATION");
					userDN = (String) rw1.get("DN");
				} 
			}catch(Exception e) {
				e.printStackTrace();
			}
			if(factoryName==null) {
				factoryName = "com.sun.jndi.ldap.LdapCtxFactory";
			}			
			env.put(Context.INITIAL_CONTEXT_FACTORY, factoryName);
			// The bind is always simple; the stored SECURITY_AUTHENTICATION column is read only to
			// decide whether to switch to SSL.
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.PROVIDER_URL, providerURL);
			env.put(Context.SECURITY_PRINCIPAL, userDN);
			env.put(Context.SECURITY_CREDENTIALS, credential);
			if (isSSL != null && "SSL".equals(isSSL)) {
				env.put(Context.SECURITY_PROTOCOL, "ssl");
				env.put(Context.REFERRAL, "ignore");
				try {
					Hashtable hash = LDAPImportViewController.getServerXmlHash();
					// The keystore path is relative to the working directory: a keystoreFile of
					// conf/server.keystore becomes ../conf/server.keystore on Unix. The same file
					// and password serve as both key store and trust store, and they are set as
					// JVM-wide system properties that every later SSL connection in the process
					// sees.
					String keystore = ".." + File.separator + hash.get("keystoreFile");
					String keyPass = (String)hash.get("keystorePass");
					System.setProperty("javax.net.ssl.keyStore", keystore);
					System.setProperty("javax.net.ssl.keyStorePassword", keyPass);
					System.setProperty("javax.net.ssl.trustStore", keystore);
					System.setProperty("javax.net.ssl.trustStorePassword", keyPass);
				} catch(Exception ex) {
					logger.log(Level.SEVERE, "Exception while fetching ServerXML Hash info", ex);
				}
			}	
			// Opening the context performs the bind. It is closed at once because authenticateUser
			// only needs to know whether the bind succeeded or threw a NamingException.
			LdapContext ctx = new InitialLdapContext(env, null);
			ctx.close();			
			
			
		}
	
	/**
	 * Authenticate the user 
	 * 
	 * @param username - User Name
	 * @param inputPassword - Password
	 * @param service - Service name
	 */
	public boolean authenticateUser(String username, String inputPassword, String service) {
		// An empty password would make a simple bind anonymous and succeed
		if (inputPassword == null || inputPassword.isEmpty()) {
			return false;
		}
		// Any NamingException, such as a rejected credential or an unreachable server, counts as a
		// wrong password. Other runtime exceptions propagate to authenticate, which also turns
		// them into a LoginException.
		try{ 
			createLdapInitContext(username, inputPassword);
		}
		catch(javax.naming.NamingException e){ 
			logger.log(Level.FINE,"Failed to validate password ",e);
			return false;
		}
		return true;
	}
	
	/**
	 * Get DataObject along with the AaaLDAPAdapter and NCM_LDAPUsers tables
	 * @param username
	 * @return
	 */
	
	public DataObject getLDAPDO(String username){
		try{
			SelectQueryImpl queryImpl =  new SelectQueryImpl(new Table("AaaLogin"));
			Column column = new Column("AaaLogin","USER_ID");
			queryImpl.addSelectColumn(column);
			column = new Column("AaaLogin","*");
			queryImpl.addSelectColumn(column);
			column = new Column("AaaLDAPAdapter","*");
			queryImpl.addSelectColumn(column);
			column = new Column("NCM_LDAPUsers","*");
			queryImpl.addSelectColumn(column);
			// Both joins are inner joins. A login with no NCM_LDAPUsers row, or one whose LDAP_ID
			// matches no adapter, yields a DataObject without AaaLDAPAdapter rows, and the bind
			// gets no stored settings.
			Join join = new Join("AaaLogin", "NCM_LDAPUsers", new String[] {"USER_ID"}, new String[] {"USERID"},Join.INNER_JOIN);
			queryImpl.addJoin(join);
			join = new Join("NCM_LDAPUsers", "AaaLDAPAdapter", new String[] {"LDAP_ID"}, new String[] {"LDAP_ID"},Join.INNER_JOIN);
			queryImpl.addJoin(join);
			// Rows are matched on the exact login name. If several LDAP user rows match,
			// createLdapInitContext uses only the first adapter row.
			Criteria criteria = new Criteria(new Column("AaaLogin","NAME"), username, QueryConstants.EQUAL);
			queryImpl.setCriteria(criteria);
			DataObject dataObj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
			return dataObj;
		}catch(Exception e){
			e.printStackTrace();		
			return null;
		}
		
	}
}
