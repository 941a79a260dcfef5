/*
 * Static helpers that import users from directory sources into the server and read or change
 * authentication settings, all through one shared Persistence handle. Most settings are
 * NCM_Configuration rows keyed by CONFKEY (LDAP, ADSTATUS, AUTHENTICATOR, ISLOCAL, ISNTLM,
 * NTLMVERSION, EMAILNOTIFICATION); getters read CONFVALUE and fall back to a default when it is
 * absent, and most setters run update queries that change only rows already present. User creation
 * builds a user DataObject with UserManagementUtil.constructUserDO, adds LDAP mapping or
 * password-rule rows, commits it through AuthUtil.createUserAccount and reports "SUCCESS" or the
 * exception message. The static initializer sets the persistence handle when the class loads, so
 * the static methods work without calling getInstance.
 */
package com.adventnet.ncm.importusers;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is class is used for importing users form windows/AD domain
 *
 */
public class ImportUsersUtil{
    
    public static final String CREATED_LOGIN_ID ="CREATED_LOGIN_ID";
    
    /**
     * Messages from this class are logged under the NCMUserMgmtUtil logger name, not under this
     * class's own name.
     */
    private static Logger logger =Logger.getLogger(NCMUserMgmtUtil.class.getName());

    /**
     * Shared handle used by every query in this class; it is assigned by the static initializer
     * and again by the constructor, and static methods rely on it being non-null.
     */
    private static Persistence persistence = null;
    
    private static ImportUsersUtil importUsersUtil = null;
    
    /**
     * These names are what setAuthType stores as the AUTHENTICATOR CONFVALUE and what
     * isAuthEnabled compares against.
     */
    public static final String LDAP_AUTHENTICATOR="LDAPAuthenticator";
    public static final String RADIUS_AUTHENTICATOR="RadiusAuthenticator";
    public static final String AD_AUTHENTICATOR="ADAuthenticator";
    public static final String NTLM_AUTHENTICATOR="NTLMAuthenticator";
    public static final String AUTHENTICATOR="Authenticator";
    
    
    /**
     * Re-fetches the persistence handle, so a successful getInstance call also replaces a handle
     * the static initializer failed to obtain.
     */
    private ImportUsersUtil() throws Exception {
        persistence = NCMLookupUtil.getInstance().getPersistence();
    }
    
    /**
     * Creates the single instance on the first call and returns it afterwards; an instance is
     * needed only for addNewUser, the one non-static method.
     */
    public static ImportUsersUtil getInstance() throws Exception{
        if(importUsersUtil == null){
            importUsersUtil =  new ImportUsersUtil();
        }
        return importUsersUtil;
    }
    
    static{
        // Runs once at class load; a failure is only logged, which leaves persistence null and the
        // notification listener uninitialized.
        try{
            persistence = NCMLookupUtil.getInstance().getPersistence();
            DMNotificationListener ntfy = new DMNotificationListener();
            ntfy.initialize();
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while initializing persistence & DMlistener", e);
        }
    }
    
    /**
     * This is method returns the import user status i.e. whether import is started/done or not
     * @return key
     */
    public static String getImportUserStatus() throws Exception{
        String key = null;
        Column column = new Column("NCM_Configuration", "CONFKEY");
        Criteria crit = new Criteria(column, "LDAP", QueryConstants.EQUAL);
        
        com.adventnet.persistence.DataObject dataObj = persistence.get("NCM_Configuration", crit);
        // Reads the first CONFVALUE of the row keyed LDAP; an absent value is reported as
        // NOTSTARTED rather than null.
        key = (String)dataObj.getFirstValue("NCM_Configuration", "CONFVALUE");
        if(key == null){
            key = "NOTSTARTED";
        }
        return key;
    }
    
    /**
     * This method resets the import user status
     */
    public static void resetImportUserStatus(String status){
        // Only an existing LDAP row is updated, nothing is inserted, and failures are logged
        // instead of thrown.
        try{
            UpdateQueryImpl query = new UpdateQueryImpl("NCM_Configuration");
            Column column = new Column("NCM_Configuration", "CONFKEY");
            Criteria crit = new Criteria(column, "LDAP", QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.setUpdateColumn("CONFVALUE", status);
            persistence.update(query);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while reseting the import user status", e);
        }
    }
    
    /**
     * This method returns the import user status i.e. whether import is started/done or not
     * @return key
     */
    public static String getADImportUserStatus(String userName) throws Exception{
        String key = null;
        // getUserId gives 0 for an unknown login and null on a query error, so the status lookup
        // then filters on USERID 0 or null.
        Long userId = getUserId(userName);
        
        Column col = new Column("NCM_Configuration", "USERID");
        Column col1 = new Column("NCM_Configuration", "CONFKEY");
        Criteria crit = new Criteria(col, userId, QueryConstants.EQUAL);
        
        Criteria  crit1 = new Criteria(col1, "ADSTATUS", QueryConstants.EQUAL);
        crit = crit.and(crit1);
        
        com.adventnet.persistence.DataObject dataObj = persistence.get("NCM_Configuration", crit);
        // The table check guards getFirstRow when no ADSTATUS row exists for this user; that case
        // falls through to NOTSTARTED.
        if(dataObj.containsTable("NCM_Configuration")){
            Row row = dataObj.getFirstRow("NCM_Configuration");
            key = (String)row.get("CONFVALUE");
        }
        if(key == null){
            key = "NOTSTARTED";
        }
        return key;
    }
    
    /**
     * Check whether any user other than the default users (admin, guest) exists
     * returns true if such a user exists otherwise returns false
     */
    public static boolean isUserExists() throws Exception {
        // Both names are excluded with AND, so the result is true as soon as any AaaLogin row has
        // a name other than admin or guest.
        Criteria cr = new Criteria(new Column("AaaLogin","NAME"), "admin", QueryConstants.NOT_EQUAL);
        cr = cr.and(new Criteria(new Column("AaaLogin","NAME"), "guest", QueryConstants.NOT_EQUAL));
        
        boolean isExists = false;
        com.adventnet.persistence.DataObject dataObj = persistence.get("AaaLogin", cr);
        if(dataObj.containsTable("AaaLogin")){
            isExists = true;
        }
        return isExists;
    }
    
    /**
     * This method used to get the hostname from ip address
     * @param ipAddress
     */
    public static String getRemoteHost(String ipAddress){
        // A null address yields the empty string, and a failed reverse lookup yields the address
        // itself.
        String hostName = "";
        if(ipAddress != null){
            try{
                hostName = NCMServerUtil.reverseDns(ipAddress);
            }catch(Exception uhe){
                logger.log(Level.INFO,"unknown Hostname for : "+ ipAddress);
                return ipAddress;
            }
        }
        return hostName;
    }
    
    /**
     * Check whether user exists or not
     * returns true if user exists otherwise returns false
     */
    public static boolean isUserExists(String userName) throws Exception {
        boolean val = false;
        Criteria criteria = new Criteria(new Column("AaaLogin","NAME"),userName,QueryConstants.EQUAL);
        com.adventnet.persistence.DataObject dobj = persistence.get("AaaLogin", criteria);
        if(dobj.containsTable("AaaLogin")){
            val = true;
        }
        return val;
    }
    
    /**
     * This method to add the AD/LDAP user
     */
    public static String addLDAPUser(String samAccountName, String emailAddress, int serverPort, String providerUrl, String dn, String isSSL)  throws Exception{
        // The imported account gets a freshly generated password and the fixed Operator role; that
        // password is what the notification mail sends.
        String password = PasswordGenerator.generatePassword();
        String roleName = "Operator";

        // constructUserDO takes a request, so a wrapper for path "/" flagged with
        // ImportUserInvocation=true is built here and passed in.
        HttpReqWrapper request = new HttpReqWrapper("/");
        request.setAttribute("ImportUserInvocation", new Boolean(true));
        com.adventnet.persistence.DataObject dobj = UserManagementUtil.constructUserDO(samAccountName, password, roleName, emailAddress, request);
        // Looks up an existing adapter by exact provider URL; null means none is registered yet.
        Long providerId = getProviderID(providerUrl);
        Object userID = dobj.getFirstValue("AaaUser","USER_ID");

        // With no adapter, a new AaaLDAPAdapter row goes into the same DataObject and its LDAP_ID
        // is copied into the mapping row, so adapter, user and mapping are committed together by
        // createUserAccount.
        if(providerId ==  null){
            com.adventnet.persistence.Row ldapRow=new com.adventnet.persistence.Row("AaaLDAPAdapter");
            ldapRow.set("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory");
            ldapRow.set("PROVIDER_URL", providerUrl);
            ldapRow.set("SECURITY_AUTHENTICATION", isSSL);
            dobj.addRow(ldapRow);

            Row ldapMap = new Row("NCM_LDAPUsers");
            ldapMap.set("LDAP_ID",ldapRow.get("LDAP_ID"));
            ldapMap.set("USERID",userID);
            ldapMap.set("DN",dn);
            dobj.addRow(ldapMap);
        }
        else{
            // An existing adapter is reused by linking the user's USER_ID and DN to its LDAP_ID.
            Row ldapMap = new Row("NCM_LDAPUsers");
            ldapMap.set("LDAP_ID",providerId);
            ldapMap.set("USERID",userID);
            ldapMap.set("DN",dn);
            dobj.addRow(ldapMap);
        }
        try{
            AuthUtil.createUserAccount(dobj);
            // A mail is sent only when an address is given, it is not the "Not Available" marker,
            // and the EMAILNOTIFICATION setting is not "false".
            if(emailAddress != null && !emailAddress.equals("Not Available")){
                boolean isEmailNotification = isSettingEnabled("EMAILNOTIFICATION");
                if(isEmailNotification){
                    UserManagementUtil.sendAccountInfoToUser(samAccountName, password, emailAddress);
                }
            }
            // Callers get "SUCCESS" on commit; on failure the exception message is returned in its
            // place, so results must be compared against "SUCCESS".
            return "SUCCESS";
        }
        catch(Exception ep){
            logger.log(Level.SEVERE,"Exception while adding AD User - ",ep);
            ep.printStackTrace();
            return ep.getMessage();
        }
    }

    /**
     * This method returns the provider URL ID for the given provider
     * @param providerURL
     * @return id
     */
    public static Long getProviderID(String providerURL) throws Exception{
        Long id = null;
        com.adventnet.persistence.DataObject dataObj = getObjects("AaaLDAPAdapter", "PROVIDER_URL", providerURL);

        // Returns null when no adapter has this URL; with several matches the row given by getRow
        // is used.
        if(dataObj.containsTable("AaaLDAPAdapter")){
            com.adventnet.persistence.Row rw = dataObj.getRow("AaaLDAPAdapter");
            id = (Long)rw.get("LDAP_ID");
        }
        return id;
    }
    
        
    
    /**
     * This method is used to add the user to NCM server
     * @param userName
     * @param loginId
     * @param emailAddress
     * @param password
     * @param role
     * @param dept
     * @param location
     * @param serverPort
     * @param fname
     * @param lname
     */
    public String addNewUser(String userName, String loginId, String emailAddress, String password, String role, String dept, String location, int serverPort,String fname,String lname) throws Exception{
        
        // An existing login name returns a message instead of throwing, and nothing is created.
        if(isUserExists(userName)){
            return "User already exists";
        }
        String roleName = role;

        HttpReqWrapper request = new HttpReqWrapper("/");
        request.setAttribute("ImportUserInvocation", new Boolean(true));

        com.adventnet.persistence.DataObject dobj = UserManagementUtil.constructUserDO(userName, password, roleName, emailAddress, request);
        // When the password equals the user name, the password row is moved to the "Severe"
        // AaaPasswordRule; that rule row must exist, since a null PASSWDRULE_ID would throw on
        // unboxing before any account is created.
        if(userName.equals(password)){
            String policy = "Severe";
            com.adventnet.persistence.DataObject ruleDO = getObjects("AaaPasswordRule", "NAME", policy);
            long ruleID = ((Long)ruleDO.getFirstValue("AaaPasswordRule","PASSWDRULE_ID")).longValue();
            com.adventnet.persistence.Row passwordRow = dobj.getRow("AaaPassword");
            passwordRow.set("PASSWDRULE_ID",new Long(ruleID));
            dobj.updateRow(passwordRow);
        }
            
        String[] toAddress = new String[1];
        try{
            // The user DataObject is committed first; mail goes out only after a successful commit
            // and only for a non-null address that is not "Not Applicable" with notification
            // enabled.
            AuthUtil.createUserAccount(dobj);
            if(emailAddress !=null && !emailAddress.equals("Not Applicable")){
                boolean isEmailNotification = isSettingEnabled("EMAILNOTIFICATION");
                if(isEmailNotification){
                    UserManagementUtil.sendAccountInfoToUser(userName, password, emailAddress);
                }
            }
            return "SUCCESS";
        }
        catch(Exception ep){
            logger.log(Level.SEVERE,"Exception while adding AD User - ",ep);
            ep.printStackTrace();
            return ep.getMessage();
        }
    }
    
    /**
     * This method sets the AD import user status, creating the status entry if it does not exist
     * @param userName
     * @param status
     */
    public static void resetADImportUserStatus(String userName, String status){
        try{
            Criteria crit = null;
            Long userId = null;
            // With a user name, a missing status row is created for that user's ID; with a null user
            // name the criteria match the ADSTATUS key alone, so every such row is updated and
            // none is created.
            if(userName !=null){
                userId = getUserId(userName);
                
                Column col = new Column("NCM_Configuration", "USERID");
                crit = new Criteria(col, userId, QueryConstants.EQUAL);
            }
            // The ADSTATUS key is always part of the filter; the per-user condition is ANDed on
            // only when a user name was given.
            Column col1 = new Column("NCM_Configuration", "CONFKEY");
            Criteria crit1 = new Criteria(col1, "ADSTATUS", QueryConstants.EQUAL);
            if(crit != null){
                crit1 = crit1.and(crit);
            }
            
            // The same filter is first used to select, and whether any row comes back decides
            // between inserting a new status row and updating the matching ones.
            SelectQuery sql = new SelectQueryImpl(new Table("NCM_Configuration"));
            sql.setCriteria(crit1);
            sql.addSelectColumn(new Column("NCM_Configuration", "*"));
            DataObject data = persistence.get(sql);
            if(!data.containsTable("NCM_Configuration") && userName != null){
                // No status entry yet, so add one
                Row row = new Row("NCM_Configuration");
                row.set("USERID",userId);
                row.set("CONFKEY","ADSTATUS");
                row.set("CONFVALUE",status);
                data.addRow(row);
                persistence.update(data);
            }else{
                // Also reached when userName is null, in which case every ADSTATUS row is
                // overwritten with the given status.
                UpdateQueryImpl query = new UpdateQueryImpl("NCM_Configuration");
                query.setCriteria(crit1);
                query.setUpdateColumn("CONFVALUE", status);
                persistence.update(query);
            }
        }catch(Exception e){
            // Failures are printed, not rethrown, so callers cannot tell whether the status was
            // stored.
            e.printStackTrace();
        }
    }
    
    /**
     * This method returns the userID for the given loginName
     * @param userName
     * @return
     */
    public static Long getUserId(String userName){
        // Starts at 0, so an unknown login returns 0, while a query error returns null; if several
        // rows matched, the last one iterated wins.
        Long userId = new Long(0);
        try{
            Criteria criteria = new Criteria(new Column("AaaLogin","NAME"),userName,QueryConstants.EQUAL);
            com.adventnet.persistence.DataObject obj = persistence.get("AaaLogin", criteria);
            Iterator it = obj.getRows("AaaLogin");
            com.adventnet.persistence.Row rw;
            while(it.hasNext()) {
                rw =(com.adventnet.persistence.Row)it.next();
                userId = (Long)rw.get("USER_ID");
            }
        }catch(Exception e){
            e.printStackTrace();
            userId = null;
        }
        return userId;
    }
    
    /**
     * This method used to fetch the data from DB table for the given condition
     * @param tableName
     * @param columnName
     * @param value
     * @return
     * @throws Exception
     */
    public static com.adventnet.persistence.DataObject getObjects(String tableName, String columnName, Object value)
    throws Exception {
        // Single-column equality filter; callers must check containsTable or null values because
        // the result may hold no rows.
        Criteria criteria = new Criteria(new Column(tableName,columnName),value,QueryConstants.EQUAL);
        com.adventnet.persistence.DataObject dobj = persistence.get(tableName, criteria);
        return dobj;
    }
    
    /**
     * This method returns whether the given setting is enabled;
     * a setting is enabled unless its value is "false"
     * @param settingType
     */
    public static boolean isSettingEnabled(String settingType) throws Exception {
        // Defaults to enabled: only a stored value exactly "false" disables, so a missing row, a
        // null value or "FALSE" all count as enabled.
        boolean isSettingEnabled = true;
        com.adventnet.persistence.DataObject dataObj = getObjects("NCM_Configuration", "CONFKEY",settingType );
        String key = (String)dataObj.getFirstValue("NCM_Configuration", "CONFVALUE");
        if(key != null){
            if(key.equals("false")){
                isSettingEnabled = false;
            }
        }
        return isSettingEnabled;
    }
    
    /**
     * This method returns list of domain names which contains imported users
     * @return arrayList
     */
    public static ArrayList getLoginDomains() throws Exception{
        ArrayList arrayList = new ArrayList();
        // Reads every ActiveDirectoryInfo row and collects the non-null DEFAULTDOMAIN values.
        com.adventnet.persistence.DataObject dataObj = persistence.get("ActiveDirectoryInfo", (Criteria)null);
        if(dataObj.containsTable("ActiveDirectoryInfo")){
                Iterator it = dataObj.getRows("ActiveDirectoryInfo");
                Row row = null;
                String domainName = null;
                String usedDB = null;
                // The DBName configuration value selects the check: for mssql every domain is
                // listed unchecked, for other databases a domain is listed only if some login name
                // matches it.
                usedDB = PersistenceInitializer.getConfigurationValue("DBName");
                while(it.hasNext()){
                    row = (Row)it.next();
                    domainName = (String)row.get("DEFAULTDOMAIN");
                    if(domainName != null){
                        if(usedDB.equals("mssql")){
                            arrayList.add(domainName);
                        }else{
                            if(isUserExistInDomain(domainName)){
                                arrayList.add(domainName);
                            }
                        }
                    }
                }
        }
        return arrayList;
    }
    
    /**
     * This method returns 'true' if user exists in given domain name
     * @param String domainName
     */
    public static boolean isUserExistInDomain(String domainName) throws Exception{
        SelectQuery query = new SelectQueryImpl(new Table("AaaLogin"));
        Column col = new Column("AaaLogin", "*");
        query.addSelectColumn(col);
        col = new Column("AaaLogin", "NAME");
        // The LIKE pattern is the domain name followed by a backslash and the % wildcard, e.g.
        // "CORP" gives CORP\%.
        Criteria crit = new Criteria(col, domainName+"\\%", QueryConstants.LIKE);
        query.setCriteria(crit);
        com.adventnet.persistence.DataObject dataObj = persistence.get(query);
        if(dataObj.containsTable("AaaLogin")){
            return true;
        }
        return false;
    }
    
    /**
     * This method returns list of discovered domains
     * @return arrayList
     */
    public static ArrayList getDiscoveredDomains() throws Exception{
        ArrayList arrayList = new ArrayList();
        SelectQuery query = new SelectQueryImpl(new Table("DiscoveredDomains"));
        // Discovered domains are read sorted on NAME and come first in the result.
        SortColumn column = new SortColumn(new Column("DiscoveredDomains", "NAME"), true);
        query.addSelectColumn(new Column("DiscoveredDomains", "*"));
        query.addSortColumn(column);
        com.adventnet.persistence.DataObject dataObj = persistence.get(query);
        if(dataObj.containsTable("DiscoveredDomains")){
                Iterator it = dataObj.getRows("DiscoveredDomains");
                Row row = null;
                String domainName = null;
                while(it.hasNext()){
                    row = (Row)it.next();
                    domainName = (String)row.get("NAME");
                    if(domainName != null){
                        arrayList.add(domainName);
                    }
                }
        }
        // Login domains are appended afterwards, skipping any already listed; e.g. discovered [A,
        // C] plus login [C, B] gives [A, C, B].
        ArrayList list = getLoginDomains();
        String name = null;
        for(int i=0; i<list.size(); i++){
            name = (String)list.get(i);
            if(!arrayList.contains(name)){
                arrayList.add(name);
            }
        }
        return arrayList;
    }
    
    /**
     * This method sets the authentication type
     * @param authType
     */
    public static void setAuthType(String authType)  throws Exception{
        String authenticator = null;
        try{
            // Exact, case-sensitive matching: "LDAP", "AD", "NTLM" and "RADIUS" pick their
            // authenticator, any other value picks the generic Authenticator, and a null authType
            // throws inside the try and is only logged.
            if (authType.equals("LDAP")) {
                authenticator = LDAP_AUTHENTICATOR;
            }else if(authType.equals("AD")){
                authenticator = AD_AUTHENTICATOR;
            }else if(authType.equals("NTLM")){
                authenticator = NTLM_AUTHENTICATOR;
            }else if(authType.equals("RADIUS")){
                authenticator = RADIUS_AUTHENTICATOR;
            }else{
                authenticator = AUTHENTICATOR;
            }

            // Changes only an existing AUTHENTICATOR row; if that row is missing nothing is
            // written and no error is raised.
            UpdateQueryImpl query = new UpdateQueryImpl("NCM_Configuration");
            Column column = new Column("NCM_Configuration", "CONFKEY");
            Criteria crit = new Criteria(column, "AUTHENTICATOR", QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.setUpdateColumn("CONFVALUE", authenticator);
            persistence.update(query);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while updating the Authentication for authType="+authType+" and Authenticator="+authenticator, e);
        }
    }
    
    /**
     * This method sets the ntlm as true/false 
     * @param status
     */
    public static void setNTLMAuth(String status){
        // The string is stored as given; isNTLMEnabled later treats only the exact value "true" as
        // on.
        try{
            UpdateQueryImpl query = new UpdateQueryImpl("NCM_Configuration");
            Column column = new Column("NCM_Configuration", "CONFKEY");
            Criteria crit = new Criteria(column, "ISNTLM", QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.setUpdateColumn("CONFVALUE", status);
            persistence.update(query);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * This method sets the local authentication as true/false 
     * @param status
     */
    public static void setLocalAuth(String status){
        // The string is stored as given; isLocalEnabled later treats only the exact value "true"
        // as on.
        try{
            UpdateQueryImpl query = new UpdateQueryImpl("NCM_Configuration");
            Column column = new Column("NCM_Configuration", "CONFKEY");
            Criteria crit = new Criteria(column, "ISLOCAL", QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.setUpdateColumn("CONFVALUE", status);
            persistence.update(query);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * This method returns the os type i.e., whether server is running on windows or not
     */
    public static boolean isWindows(){
        String osname = System.getProperty("os.name");
        osname = osname.toLowerCase();
        // The name is lowercased first, so the substring check matches any os.name containing
        // "Windows" in any case.
        if(osname.contains("indows")){
            return true;
        }
        return false;
    }
    
    
    
    /**
     * Returns the USERGROUPID of the first group with this exact name, or whatever getFirstValue
     * yields when none matches.
     */
    public static java.lang.Long getUserGroupId(String groupName) throws Exception{
        Long key = null;
        com.adventnet.persistence.DataObject dataObj = getObjects("NCM_UserGroup", "GROUPNAME",groupName);
        key = (Long)dataObj.getFirstValue("NCM_UserGroup", "USERGROUPID");
        return key;
    }
    
    /**
     * This method returns true if the given authenticator is the configured one
     * @param authenticator
     */
    public static boolean isAuthEnabled(String authenticator) throws Exception {
        boolean isEnabled = false;
        String key = null;
        Column column = new Column("NCM_Configuration", "CONFKEY");
        Criteria crit = new Criteria(column, "AUTHENTICATOR", QueryConstants.EQUAL);
        com.adventnet.persistence.DataObject dataObj = persistence.get("NCM_Configuration", crit);
        key = (String)dataObj.getFirstValue("NCM_Configuration", "CONFVALUE");
        // Case-sensitive comparison against the stored name, so it must match one of the constants
        // stored by setAuthType exactly; a missing value means not enabled.
        if(key != null && key.equals(authenticator)){
            isEnabled = true;
        }
        return isEnabled;
    }
    
    /**
     * This method returns true if local authentication is enabled
     */
    public static boolean isLocalEnabled() throws Exception {
        boolean isEnabled = false;
        String key = null;
        Column column = new Column("NCM_Configuration", "CONFKEY");
        Criteria crit = new Criteria(column, "ISLOCAL", QueryConstants.EQUAL);
        com.adventnet.persistence.DataObject dataObj = persistence.get("NCM_Configuration", crit);
        key = (String)dataObj.getFirstValue("NCM_Configuration", "CONFVALUE");
        // Only the exact lowercase "true" enables; "TRUE" or a missing row count as disabled.
        if(key != null && key.equals("true")){
            isEnabled = true;
        }
        return isEnabled;
    }
    
    /**
     * This method updates the class name of the given PAM module
     * @param criteria - name of the PAM module
     * @param className
     */
    public static void updateAuthConfig(String criteria, String className) throws Exception{
        try{
            // The parameter named criteria is the PAM module NAME to match, and CLASSNAME is
            // replaced on every matching row; errors are printed, not rethrown.
            UpdateQueryImpl query = new UpdateQueryImpl("AaaPamModule");
            Column col = new Column("AaaPamModule", "NAME");
            Criteria crit = new Criteria(col, criteria, QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.setUpdateColumn("CLASSNAME", className);
            persistence.update(query);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * This method return username for the given account ID
     */
    public static String getUserName(Long accountId)  throws Exception{
        String userName = null;
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AaaLogin"));
        Column column = new Column("AaaLogin","USER_ID");
        queryImpl.addSelectColumn(column);

        column = new Column("AaaLogin","LOGIN_ID");
        queryImpl.addSelectColumn(column);

        column = new Column("AaaLogin","NAME");
        queryImpl.addSelectColumn(column);

        column = new Column("AaaAccount","ACCOUNT_ID");
        queryImpl.addSelectColumn(column);

        column = new Column("AaaAccount","LOGIN_ID");
        queryImpl.addSelectColumn(column);

        // Joins logins to accounts on LOGIN_ID so an ACCOUNT_ID can be resolved to a login NAME;
        // null is returned when no account matches.
        Join join =new Join("AaaLogin","AaaAccount",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);
        Column column1 =new Column("AaaAccount","ACCOUNT_ID");
        Criteria crit=new Criteria(column1, accountId , QueryConstants.EQUAL);
        queryImpl.setCriteria(crit);
        com.adventnet.persistence.DataObject dataObj = persistence.get(queryImpl);
        if(dataObj.containsTable("AaaLogin")){
            Row row = dataObj.getFirstRow("AaaLogin");
            userName = (String)row.get("NAME");
        }
        return userName;
    }
    
    public static String getScheduleName(Long instanceId) throws Exception{
        String schName = "";
        try{
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Schedule"));
            Column column = new Column("Schedule","*");
            queryImpl.addSelectColumn(column);
            
            Join join = null;
            // The schedule is found through Task_Input rows sharing its SCHEDULE_ID; the last
            // matching row's name wins, and "" is returned when none match or the query fails.
            join =new Join("Schedule","Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN);
            queryImpl.addJoin(join);
            
            Criteria criteria = null;
            criteria = new Criteria(new Column("Task_Input","INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
            queryImpl.setCriteria(criteria);
            
            DataObject obj = persistence.get(queryImpl);
            Iterator it = obj.getRows("Schedule");
            Row rw;
            while(it.hasNext()) {
                rw =(Row)it.next();
                schName = (String)rw.get("SCHEDULE_NAME");
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while fetching schedule name for instanceid="+instanceId, e);
        }
        return schName;
    }
    
    /**
     * This method returns true if NTLM authentication is enabled
     *
     */
    public static boolean isNTLMEnabled() throws Exception {
        boolean enabled = false;
        String key = null;
        Column column = new Column("NCM_Configuration", "CONFKEY");
        Criteria crit = new Criteria(column, "ISNTLM", QueryConstants.EQUAL);
        com.adventnet.persistence.DataObject dataObj = persistence.get("NCM_Configuration", crit);
        key = (String)dataObj.getFirstValue("NCM_Configuration", "CONFVALUE");
        if(key != null && key.equals("true")){
            enabled = true;
        }
        return enabled;
    }
    
    /**
     * This method returns true if NTLM is V2
     *
     */
    public static boolean isNTLMV2() throws Exception {
        boolean isNTLMV2 = false;
        Column column = new Column("NCM_Configuration", "CONFKEY");
        Criteria v2Criteria = new Criteria(column, "NTLMVERSION", QueryConstants.EQUAL);
        // Both settings come back in one query by ORing the two CONFKEY values.
        Criteria ntlmCriteria = v2Criteria.or(new Criteria(column, "ISNTLM", QueryConstants.EQUAL));
        com.adventnet.persistence.DataObject dataObj = persistence.get("NCM_Configuration", ntlmCriteria);
        Iterator itr=dataObj.getRows("NCM_Configuration");
        String version="";
        String isntlm="";
        String key=""; 
        while(itr.hasNext()){
            Row rw =(Row)itr.next();
            key = (String)rw.get("CONFKEY");
            // The key is compared case-insensitively, and any row that is not NTLMVERSION must be
            // the ISNTLM row because of the query filter.
            if(key.equalsIgnoreCase("ntlmversion")){
                version =(String)rw.get("CONFVALUE");
            }else{
                isntlm =(String)rw.get("CONFVALUE");
            }
        }
        // Both start as "", so a missing row fails the comparison; the null check covers rows
        // whose CONFVALUE is null.
        if(isntlm != null && version != null){
            // Unlike isNTLMEnabled, both comparisons ignore case: NTLMVERSION "V2" with ISNTLM
            // "TRUE" yields true.
            if (version.equalsIgnoreCase("v2") && isntlm.equalsIgnoreCase("true")){
                isNTLMV2 = true;
            }
        }
        return isNTLMV2;
    }
    
    /**
     * This method adds a user audit entry
     * @param userName
     * @param loginUser
     * @param executedFrom - ip address from which server executed
     * @param type
     * @param reason
     * @throws Exception
     */
    public static void userAudit(String userName, String loginUser, String executedFrom,String type,String reason)
    throws Exception{
        try{
            Long currentTime = (Long) System.currentTimeMillis();
            // NAME and OPERATEDBY hold display names from getUserAuditName, while USERNAME keeps
            // the raw login name of the user acted on.
            String name = getUserAuditName(userName);
            DataObject audit = persistence.constructDataObject();
            Row auditRow = new Row("NCM_UserAudit");
            auditRow.set("NAME",name);
            auditRow.set("OPERATEDBY",getUserAuditName(loginUser));
            auditRow.set("USERNAME",userName);
            auditRow.set("LASTACCESSEDTIME",new Timestamp(currentTime));
            // Addresses beginning 0:0:0:0, such as the IPv6 loopback, are replaced by the server's
            // own IP; a null executedFrom throws here and is only logged.
            if(executedFrom.startsWith("0:0:0:0")){
                executedFrom = NCMServerUtil.getServerIPAddress();
            }
            auditRow.set("IPADDRESS",executedFrom);
            auditRow.set("OPERATIONTYPE",type);
            auditRow.set("REASON", reason);
            audit.addRow(auditRow);
            // Inserts exactly one audit row; any failure is logged and not passed to the caller.
            persistence.update(audit);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while adding user audit info", e);
        }
    }
    
    /**
     * This method returns the user Full name when userName is given;
     * if the name field does not contain any value then userName itself is returned;
     * if last name does not contain any value then only the name field is returned;
     * if user does not exists then 'userName' will be returned;
     * @return String USERNAME
     */
    public static String getUserAuditName(String loginName) throws Exception{
        String fname = "";
        String lname = "";
        String usrName = null;
        SelectQuery query = new SelectQueryImpl(new Table("AaaUser"));
        query.addSelectColumn(new Column("AaaUser","*"));
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] { "USER_ID" }, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("AaaLogin", "NAME"),loginName,QueryConstants.EQUAL));
        com.adventnet.persistence.DataObject dobj = persistence.get(query);
        if(dobj.containsTable("AaaUser")){
                Row row = dobj.getFirstRow("AaaUser");
                // The first part of the display name is read from the MIDDLE_NAME column; e.g.
                // MIDDLE_NAME "Ana" with LAST_NAME " " gives "Ana", because only the last name is
                // trimmed before the emptiness check.
                fname = (String)row.get("MIDDLE_NAME");
                lname = (String)row.get("LAST_NAME");
                if(fname != null && !fname.equals("")){
                    if(lname != null && !(lname.trim()).equals("")){
                        usrName = fname.concat(" ").concat(lname);
                    }else{
                        usrName = fname;
                    }
                }else{
                    usrName = loginName;
                }
            }else{
                usrName = loginName;
            }
        return usrName;
    }
    
    
}
