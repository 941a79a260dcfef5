/*
 * Carries out the Active Directory side of the user import over JNDI LDAP. connect builds each
 * bind, and providerUrl, getBaseDN and toDN supply addresses and names. isDomainAvailable probes
 * controllers through connect, and the two import methods add missing users through addUser. The
 * disableUser overloads gather the current account names and hand them to disableUsers, which
 * removes stale LDAP mappings. deleteSyncSchedule works only on stored rows. Every method that
 * connects opens and closes its own context, and import errors are collected per user into the
 * given ADErrorDetails.
 */
package com.adventnet.ncm.importusers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Active Directory work of the user import: finding a reachable domain controller, importing the
 * users of groups or organizational units as LDAP users, taking away the LDAP login of domain
 * users that are no longer there, and deleting the sync schedules of domains. The directory is
 * reached over LDAP (JNDI); without a server the connection fails.
 */
public class ActiveDirectoryUtil {

    private static Logger logger = Logger.getLogger(ActiveDirectoryUtil.class.getName());

    /** The first of the domain controller and the secondary ones that accepts the login. */
    public static String isDomainAvailable(String dcName, ArrayList secondaryDCs, String domainName, String loginName, String password, WorkStationDiscoverUtil util, boolean isSSL) throws Exception {
        // The given controller is tried first, then the secondary ones in list order; a null list
        // means only the given one is tried.
        List candidates = new ArrayList();
        candidates.add(dcName);
        if (secondaryDCs != null) {
            candidates.addAll(secondaryDCs);
        }
        Exception last = null;
        for (Object dc : candidates) {
            try {
                // A successful bind is the whole test: the context is closed at once and that
                // controller's name is returned. For example, with dc1 down and secondaries [dc2],
                // dc2 is returned.
                connect((String) dc, domainName, loginName, password, isSSL).close();
                return (String) dc;
            } catch (Exception e) {
                logger.log(Level.WARNING, "Domain controller " + dc + " of " + domainName + " not reachable", e);
                last = e;
            }
        }
        // Reached only when every candidate failed. The last failure becomes the cause, and the
        // earlier ones are only logged.
        throw new Exception("No domain controller of " + domainName + " is reachable", last);
    }

    /** Adds the group members that are not users yet as LDAP users. */
    public static void importADUserGroups(boolean isSchedule, String invokedBy, String prefix, ADErrorDetails errDetails, String ipAddress, int connectPort, String userName, String domainName, String domainController, String loginName, String password, DomainUserGroupDetails dugDetails) throws Exception {
        String errors = "";
        for (List<String[]> users : dugDetails.getGroups().values()) {
            for (String[] user : users) {
                try {
                    // Each member is added under prefix plus its sAMAccountName, with user[2] as
                    // mail and user[1] as DN. A member listed in two groups goes through addUser
                    // twice, and the second call skips names that ImportUsersUtil reports as
                    // existing.
                    addUser(prefix + user[0], user[2], connectPort, domainController, user[1], dugDetails.isSSLAuthentication());
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "User " + user[0] + " of " + domainName + " not imported", e);
                    // A failing user is logged and noted, and the loop goes on with the rest, so
                    // one bad entry does not stop the import.
                    errors = errors + "<br>Error occurred while importing the user : " + user[0];
                }
            }
        }
        // The error message is set only when some user failed; otherwise errDetails keeps whatever
        // it already held.
        if (errors.length() > 0) {
            errDetails.setErrorMessage(errors);
        }
    }

    /** Adds the users found in the organizational units (keys of userHash) that are not users yet. */
    public static void importADUsersFromOU(boolean isSchedule, String prefix, String ipAddress, boolean isDomainUpdate, String invokedBy, String status, int connectPort, ADErrorDetails errDetails, String userName, Hashtable userHash, ArrayList importedUsers, String domainName, String domainController, String loginName, String password, boolean isSSL) throws Exception {
        // An empty userHash returns before any connection is opened, so no domain controller is
        // contacted.
        if (userHash.isEmpty()) {
            return;
        }
        // A connect failure is not caught here and leaves the method with the exception. Failures
        // of single searches or adds below are caught per user.
        DirContext ctx = connect(domainController, domainName, loginName, password, isSSL);
        String errors = "";
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{"distinguishedName", "mail"});
            for (Object key : userHash.keySet()) {
                String user = (String) key;
                try {
                    NamingEnumeration results = ctx.search(getBaseDN(domainName), "(&(objectClass=user)(sAMAccountName={0}))", new Object[]{user}, controls);
                    try {
                        // Only the first match is used, and a name with no match is skipped
                        // without an error. importedUsers gets the name only when addUser really
                        // added it, not when the user already existed.
                        if (results.hasMore()) {
                            Attributes attrs = ((SearchResult) results.next()).getAttributes();
                            if (addUser(prefix + user, ADUserGroupsSync.value(attrs, "mail"), connectPort, domainController, ADUserGroupsSync.value(attrs, "distinguishedName"), isSSL)) {
                                importedUsers.add(user);
                            }
                        }
                    } finally {
                        // Closing the enumeration here, and the context below, in finally blocks
                        // frees both even when a search or add throws.
                        results.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "User " + user + " of " + domainName + " not imported", e);
                    errors = errors + "<br>Error occurred while importing the user : " + user;
                }
            }
        } finally {
            ctx.close();
        }
        if (errors.length() > 0) {
            errDetails.setErrorMessage(errors);
        }
    }

    /** Takes the LDAP login from the domain's users that are in none of the groups any more. */
    public static void disableUser(boolean isSchedule, Long userId, String domainName, DomainUserGroupDetails dugDetails) throws Exception {
        Set current = new HashSet();
        for (List<String[]> users : dugDetails.getGroups().values()) {
            for (String[] user : users) {
                // Names are lower-cased here and in disableUsers, so the check ignores case: Ann
                // and ann count as the same user.
                current.add(user[0].toLowerCase());
            }
        }
        disableUsers(domainName, current);
    }

    /** Takes the LDAP login from the domain's users that are in none of the units any more. */
    public static void disableUser(boolean isSchedule, Long userId, String domainName, Hashtable userGroupHash) throws Exception {
        Set current = new HashSet();
        for (Object users : userGroupHash.values()) {
            // Each value must be a List of String names; any other type raises a
            // ClassCastException that leaves the method.
            for (Object user : (List) users) {
                current.add(((String) user).toLowerCase());
            }
        }
        disableUsers(domainName, current);
    }

    /** The name of the node an ADsPath or DN points at: "OU=Sales,DC=corp,DC=local" gives "Sales". */
    public static String getNodeName(String domainName, String adsPath, boolean isOU) {
        if (adsPath == null) {
            return null;
        }
        String first = toDN(adsPath).split(",")[0];
        int eq = first.indexOf('=');
        return eq < 0 ? null : first.substring(eq + 1).trim();
    }

    /** Deletes the sync schedules of the domains (named "domain__NCM__...") and their sync details. */
    public static void deleteSyncSchedule(String[] domainNames, boolean deleteDetails) throws Exception {
        if (domainNames == null) {
            return;
        }
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        for (String domainName : domainNames) {
            // Every schedule whose name starts with domain__NCM__ is removed, whatever follows the
            // marker, even when deleteDetails is false.
            persistence.delete(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), domainName + "__NCM__", QueryConstants.STARTS_WITH));
            if (deleteDetails) {
                DataObject adInfo = ImportUsersUtil.getObjects("ActiveDirectoryInfo", "DEFAULTDOMAIN", domainName);
                Object domainId = adInfo.getFirstValue("ActiveDirectoryInfo", "AD_ID");
                // When no AD_ID is found, the sync-detail rows of the domain are left alone.
                if (domainId != null) {
                    persistence.delete(new Criteria(new Column("NCM_ADSyncDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                    persistence.delete(new Criteria(new Column("NCM_ADGroupSyncDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                }
            }
        }
    }

    /**
     * Returns an open context that the caller must close; every caller shown does so at once or in
     * a finally block.
     */
    static DirContext connect(String domainController, String domainName, String loginName, String password, boolean isSSL) throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, providerUrl(domainController, isSSL));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, loginName.contains("@") || loginName.contains("\\") ? loginName : loginName + "@" + domainName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        // The connect timeout is in milliseconds, so an unreachable controller fails after about
        // ten seconds.
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        return new InitialDirContext(env);
    }

    /** "corp.local" gives "DC=corp,DC=local". */
    static String getBaseDN(String domainName) {
        StringBuilder dn = new StringBuilder();
        for (String part : domainName.split("\\.")) {
            // The first part gets no leading comma, so a one-label domain "corp" gives "DC=corp".
            dn.append(dn.length() == 0 ? "" : ",").append("DC=").append(part);
        }
        return dn.toString();
    }

    /** The DN of an ADsPath: "LDAP://dc1/OU=Sales,DC=corp" gives "OU=Sales,DC=corp". */
    static String toDN(String adsPath) {
        String path = adsPath;
        if (path.regionMatches(true, 0, "LDAP://", 0, 7)) {
            path = path.substring(7);
            int slash = path.indexOf('/');
            path = slash < 0 ? path : path.substring(slash + 1);
        }
        return path;
    }

    private static String providerUrl(String domainController, boolean isSSL) {
        // Uses port 636 with ldaps when isSSL is set and port 389 with ldap otherwise, so the
        // controller name must carry no port of its own.
        return (isSSL ? "ldaps://" : "ldap://") + domainController + (isSSL ? ":636" : ":389");
    }

    private static boolean addUser(String name, String mail, int connectPort, String domainController, String dn, boolean isSSL) throws Exception {
        // Existing names are left untouched and reported as false, which importADUsersFromOU
        // relies on to list only new users.
        if (ImportUsersUtil.isUserExists(name)) {
            return false;
        }
        // The new user is given the provider URL of this controller and the SSL flag as the text
        // "true" or "false".
        ImportUsersUtil.addLDAPUser(name, mail, connectPort, providerUrl(domainController, isSSL), dn, String.valueOf(isSSL));
        return true;
    }

    /** Removes the NCM_LDAPUsers rows of the domain's users whose login is not in current. */
    private static void disableUsers(String domainName, Set current) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        String baseDN = getBaseDN(domainName).toLowerCase();
        // A null criteria reads every NCM_LDAPUsers row, across all domains; the rows of this
        // domain are picked out below by DN.
        DataObject ldapUsers = persistence.get("NCM_LDAPUsers", (Criteria) null);
        if (!ldapUsers.containsTable("NCM_LDAPUsers")) {
            return;
        }
        for (Iterator it = ldapUsers.getRows("NCM_LDAPUsers"); it.hasNext(); ) {
            Row row = (Row) it.next();
            String dn = (String) row.get("DN");
            // Membership of the domain is decided by DN suffix in lower case: for corp.local,
            // "CN=Ann,OU=Sales,DC=corp,DC=local" ends with "dc=corp,dc=local". Rows without a DN
            // are skipped.
            if (dn == null || !dn.toLowerCase().endsWith(baseDN)) {
                continue;
            }
            // The login name is looked up per row in AaaLogin by USER_ID; a row whose user has no
            // login name is kept.
            Object name = ImportUsersUtil.getObjects("AaaLogin", "USER_ID", row.get("USERID")).getFirstValue("AaaLogin", "NAME");
            if (name != null && !current.contains(((String) name).toLowerCase())) {
                logger.log(Level.INFO, "User {0} is no longer in the domain {1}; its LDAP login is removed", new Object[]{name, domainName});
                // Only the LDAP mapping row is deleted, by USERID; the AaaLogin record itself is
                // not touched here.
                persistence.delete(new Criteria(new Column("NCM_LDAPUsers", "USERID"), row.get("USERID"), QueryConstants.EQUAL));
            }
        }
    }
}
