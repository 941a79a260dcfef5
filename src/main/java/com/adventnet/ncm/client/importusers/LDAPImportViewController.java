/*
 * Imports users from an LDAP directory into the local user store from a web form, and reads SSL
 * keystore settings from the server configuration. processEvent binds to the directory with the
 * submitted settings and searches the subtree under the base DN. From each entry it pulls a login
 * name, mail and DN, adds the entry if no local user has that name yet, and writes an audit record
 * for each outcome. The shared import status is RUNNING during the scan and NOTSTARTED afterwards.
 * Once at least one user is added, login switches to LDAP; getServerXmlHash supplies the keystore
 * path and password when SSL is chosen.
 */
package com.adventnet.ncm.client.importusers;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class LDAPImportViewController extends com.adventnet.client.view.web.DefaultViewController implements com.adventnet.client.util.web.WebConstants
{
	private static Logger logger = Logger.getLogger(LDAPImportViewController.class.getName());

	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception
	{	
		String providerUrl = request.getParameter("PROVIDER_URL");
		String authType = request.getParameter("SECURITY_AUTHENTICATION");
		String principal = request.getParameter("SECURITY_PRINCIPAL");
		String credentials = request.getParameter("SECURITY_CREDENTIAL");
		String baseDN = request.getParameter("SEARCH_SUB_CONTEXT");
		String searchFilter = request.getParameter("SEARCH_FILTER");
		String factoryName = request.getParameter("INITIAL_CONTEXT_FACTORY");
		String samAccountName = request.getParameter("LOGIN_ATTRIBUTE");
		String mail = request.getParameter("MAIL_ATTRIBUTE");
		String distinguishedname = request.getParameter("DN_ATTRIBUTE");
		
		String ldapType = request.getParameter("ldapType");
		String connectionmode = request.getParameter("connection_mode");
		String prefix = request.getParameter("PREFIX");
		
		logger.log(Level.INFO,"Ldap Type : "+ldapType);
		// Counts only users actually added, and decides both the final response and whether login
		// is switched to LDAP.
		int count = 0;
		if(factoryName==null)
		{
		factoryName = "com.sun.jndi.ldap.LdapCtxFactory";
		}
		Hashtable<String,String> env = new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,factoryName);
		env.put(Context.PROVIDER_URL,providerUrl);
		env.put(Context.SECURITY_AUTHENTICATION,authType);
		env.put(Context.SECURITY_PRINCIPAL,principal);
		env.put(Context.SECURITY_CREDENTIALS,credentials);
		// These two puts replace the factory and authentication type set above, so the context is
		// created with the JNDI LDAP factory and simple binding whatever the request sent.
		env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		
		if(connectionmode != null &&  "SSL".equals(connectionmode) )
		{
			// The keystore named by the server's Connector settings serves as both key store and
			// trust store. These are JVM-wide system properties, so they stay in effect for later
			// SSL connections in the same process.
			Hashtable hash = getServerXmlHash();
			env.put(Context.SECURITY_PROTOCOL,"ssl");
			env.put(Context.REFERRAL,"ignore");
		
	    	// The path is relative to the working directory, e.g. a keystoreFile of
	    	// conf/server.keystore gives ../conf/server.keystore on Unix.
	    	String keystore = ".."  + File.separator + hash.get("keystoreFile");
	    	String keyPass = (String) hash.get("keystorePass");
		
		
			System.setProperty("javax.net.ssl.keyStore", keystore);
			System.setProperty("javax.net.ssl.keyStorePassword",keyPass);
			System.setProperty("javax.net.ssl.trustStore", keystore);
			System.setProperty("javax.net.ssl.trustStorePassword", keyPass);
		}	
		
		
		LdapContext context = null;
		NamingEnumeration answer = null;
		// Records that the status was set to RUNNING, so the finally block resets it only in that
		// case.
		boolean running = false;
		try{
			context = new InitialLdapContext(env,null);
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			answer = context.search(baseDN,searchFilter,controls);
			

			ImportUsersUtil.getInstance();
			ImportUsersUtil.resetImportUserStatus("RUNNING");
			running = true;

			while(answer.hasMoreElements())
			{
				String User = null;
				String email = null;
				String dn = null;
				String cn = null;
				SearchResult sr = (SearchResult) answer.next();
				
				Attributes attribs = sr.getAttributes();
				NamingEnumeration en = attribs.getIDs();
				
				// Types 1 and 4 take the entry's DN straight from the configured DN attribute, and
				// types 2 and 3 build it below. Any other or missing type leaves the DN null, so
				// the entry is not imported.
				if(ldapType != null && (ldapType.equals("1") || ldapType.equals("4")))
				{
				
					while(en.hasMore())
					{
						Attribute attrib = attribs.get((String) en.next());
						NamingEnumeration values = attrib.getAll();
						while(values.hasMore())
						{
							// Attribute names are compared case-insensitively with the configured
							// names. For a multi-valued attribute each value overwrites the
							// previous one, so the last value wins.
							if(attrib.getID().toUpperCase().equals(samAccountName.toUpperCase()))
							{
								User = (String) values.next();
								continue;
							}
							else if(attrib.getID().toUpperCase().equals(mail.toUpperCase()))
							{
								email = (String) values.next();
								continue;
							}
							else if(attrib.getID().toUpperCase().equals(distinguishedname.toUpperCase()))
							{
								dn = (String) values.next();
								continue;
							}
							// Values of unwanted attributes must still be consumed, or hasMore
							// would stay true and the loop would never end.
							values.next();
						}	
					}			
				}
				else if(ldapType != null && (ldapType.equals("2") || ldapType.equals("3")))
				{
					while(en.hasMore())
					{
						Attribute attrib = attribs.get((String) en.next());
						NamingEnumeration values = attrib.getAll();
						while(values.hasMore())
						{
							if(attrib.getID().toUpperCase().equals(samAccountName.toUpperCase()))
							{
								User = (String) values.next();
								continue;
							}
							else if(attrib.getID().toUpperCase().equals(mail.toUpperCase()))
							{
								email = (String) values.next();
								continue;
							}
							else if(attrib.getID().toUpperCase().equals(distinguishedname.toUpperCase()))
							{
								cn = (String) values.next();
								continue;
							}
							values.next();
						}	
					}
					
					// The principal's first attribute name is the default RDN name, e.g.
					// cn=admin,dc=ex,dc=com splits to give cn.
					String[] mes = principal.split("=");
					if(mes != null)
					{
						logger.log(Level.INFO,"prefix : "+mes[0]);
						if(cn==null)
						{
							cn = User;
						}
						
						// Build the DN from the given prefix, or from the principal's attribute name
						if(prefix!=null&&!prefix.trim().equals(""))
						{
							// With prefix uid, cn jdoe and base DN ou=Users,dc=ex,dc=com this
							// gives uid=jdoe,ou=Users,dc=ex,dc=com. Without a prefix the same
							// entry would get cn=jdoe,ou=Users,dc=ex,dc=com.
							dn = prefix+"="+cn+","+baseDN;
						}
						else
						{
							dn = mes[0]+"="+cn+","+baseDN;
						} 
					}					
				}		

				int serverPort = request.getServerPort();
				boolean isUserExists = ImportUsersUtil.isUserExists(User);
				
				String loginUser = request.getUserPrincipal().getName();			
				String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
				// An entry with no DN is skipped without an audit record, while a DN without a
				// login name is audited as a failure under Not Available.
				if(!isUserExists)
				{
					if(dn!=null)
					{
						if(User!=null)
						{
							
							String isSuccess = ImportUsersUtil.addLDAPUser(User, email, serverPort, providerUrl,dn,connectionmode);				
							// Only the exact string SUCCESS counts as added; any other returned
							// value is written into the failure audit as the reason.
							if(isSuccess!=null && isSuccess.equals("SUCCESS"))
							{									
								ImportUsersUtil.userAudit(User,loginUser,ipAddress,"User Imported from LDAP","");
								count++;
							}
							else
							{
								ImportUsersUtil.userAudit(User,loginUser,ipAddress,"User import from LDAP Failed",isSuccess);
							}
						}
						else
						{
							ImportUsersUtil.userAudit("Not Available",loginUser,ipAddress,"User import from LDAP Failed","sAMAccountName is not present in the LDAP entry");
						}	
					}
				}				
				else
				{
					ImportUsersUtil.userAudit(User,loginUser,ipAddress,"User import from LDAP Failed","User "+User+" already exists.");
				}					
			}
			ImportUsersUtil.resetImportUserStatus("NOTSTARTED");
			// With no user added, the auth configuration is left unchanged and a failure response
			// is sent.
			if(count == 0)
			{
				return com.adventnet.client.view.web.WebViewAPI.sendResponse(request,response,false,"No users added. Check your search filter. ",null);
			}
			else
			{
				// The imported users sign in against the directory from now on; the local domain keeps the database check
				ImportUsersUtil.updateAuthConfig("System", com.adventnet.ncm.importusers.LDAPLoginModule.class.getName());
				ImportUsersUtil.setAuthType("LDAP");
				return com.adventnet.client.view.web.WebViewAPI.sendResponse(request,response,true,"User import operation completed.",null);
			}	
		}
		catch(NamingException e) 
		{
			// Only naming failures from the bind, search or iteration are reported as a connection
			// failure. Other exceptions propagate, and the finally block still resets the status
			// and closes resources.
			logger.log(Level.SEVERE,"Exception while adding LDAP Server info ",e);
			String resultMsg = com.adventnet.i18n.I18N.getMsg("ncm.importusers.LDAPImportViewController.ConnectionFailed",new Object[]{});
			return com.adventnet.client.view.web.WebViewAPI.sendResponse(request,response,false,resultMsg,null);
		}		
		finally
		{
			if(running)
			{
				ImportUsersUtil.resetImportUserStatus("NOTSTARTED");
			}
			try
			{
				// Results are closed before the context, and each close has its own try so that a
				// failure closing one does not skip the other.
				if(answer != null)
				{
					answer.close();
				}
			}
			catch(NamingException e)
			{
				logger.log(Level.FINE,"Exception while closing LDAP search results ",e);
			}
			try
			{
				if(context != null)
				{
					context.close();
				}
			}
			catch(NamingException e)
			{
				logger.log(Level.FINE,"Exception while closing LDAP context ",e);
			}
		}
	}
	   /**
	    * Reads ../conf/server.xml relative to the working directory. It returns the attribute list
	    * of the first Connector with clientAuth set to false inside the first Service element
	    * among the root's children. If no such element exists, or reading fails, the failure is
	    * only printed and an empty Hashtable is returned.
	    */
	   public static Hashtable getServerXmlHash() throws Exception
	    {
	    	FileInputStream fis = null;
			Hashtable attribs = new Hashtable();
			try
   	    	{ 			
    	    	String filename = ".."  + File.separator + "conf" + File.separator + "server.xml" ; 
    	    	File file = new File(filename);
    	    	fis = new FileInputStream(file);
    	    	XMLDataReader reader = new XMLDataReader(fis);	    	
    	    	Vector childNodes = reader.getRootChildNodes();    	
    	    	Vector cNodes  = new Vector();
    	    	Iterator it = childNodes.iterator(); 
    	    	while(it.hasNext())
    	    	{
    	    		XMLNode node = (XMLNode)it.next(); 
    	    		if(node != null && node.getNodeName() !=  null && node.getNodeName().equalsIgnoreCase("Service"))
    	    		{    	    		
	    	    		cNodes = node.getChildNodes();    	    		
		    	    		break;
		    	    	} 	    	    	
	    	    }  	    	     	    	    
	    	    Iterator itr = cNodes.iterator();    	    
	    	    while(itr.hasNext())
	    	    {
	    	    	XMLNode conNode = (XMLNode)itr.next();		    	    	
		    	    	    	   	    	if (conNode!=null && conNode.getNodeName() != null && conNode.getNodeName().equalsIgnoreCase("Connector")&& "false".equals(conNode.getAttribute("clientAuth")))
	    	    		    			    	    	
		    	    	{    	    		
		    	    		attribs = conNode.getAttributeList();    	    		
		    	    		break;
		    	    	}    	    	
	    	    }
	    	    
    	    }	
    	    catch(Exception ex)
    	    {    	
    	    	ex.printStackTrace(); 	    		
    	    }
    	    finally
    	    {
    	    	// The stream is closed even after a failure; an IOException from close propagates
    	    	// to the caller.
    	    	if (fis != null)
    	    	{
    	    		fis.close();
				}

		}	    			
    	    return attribs;
	    }

}
