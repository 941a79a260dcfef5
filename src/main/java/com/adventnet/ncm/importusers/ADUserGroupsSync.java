/*
 * Reads the members of Active Directory groups. For each selected group it turns the path into a
 * DN and searches the whole domain for user objects whose memberOf holds that DN. It then stores
 * each member's account name, DN and mail under the group's display name in a
 * DomainUserGroupDetails. One LDAP connection serves all groups and is closed afterwards; the
 * value helper is shared with ActiveDirectoryUtil.
 */
package com.adventnet.ncm.importusers;

import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Reads the members of the selected Active Directory groups over LDAP (JNDI).
 */
public class ADUserGroupsSync {

    /**
     * The users of each selected group (a group's distinguished name or ADsPath), searched in the
     * domain with the given login. Fails when the domain controller cannot be reached.
     */
    public static DomainUserGroupDetails createUserGroupFromDomain(String domainName, String domainController, String loginName, String password, List selectedGroups, boolean isSSL) throws Exception {
        DomainUserGroupDetails details = new DomainUserGroupDetails(domainName);
        details.setSSLAuthentication(isSSL);
        DirContext ctx = ActiveDirectoryUtil.connect(domainController, domainName, loginName, password, isSSL);
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{"sAMAccountName", "distinguishedName", "mail"});
            for (Object selected : selectedGroups) {
                String groupDN = ActiveDirectoryUtil.toDN((String) selected);
                // Two groups with the same first RDN value, such as CN=Admins in two OUs, get the
                // same name and so share one member list.
                String groupName = ActiveDirectoryUtil.getNodeName(domainName, (String) selected, true);
                // The DN is passed as filter argument {0}, so JNDI escapes its special characters
                // instead of splicing it into the filter text.
                NamingEnumeration results = ctx.search(ActiveDirectoryUtil.getBaseDN(domainName), "(&(objectClass=user)(memberOf={0}))", new Object[]{groupDN}, controls);
                while (results.hasMore()) {
                    Attributes attrs = ((SearchResult) results.next()).getAttributes();
                    details.addUser(groupName, value(attrs, "sAMAccountName"), value(attrs, "distinguishedName"), value(attrs, "mail"));
                }
            }
        } finally {
            ctx.close();
        }
        return details;
    }

    /**
     * Returns null when the entry lacks the attribute; for a multi-valued attribute only the first
     * value is returned.
     */
    static String value(Attributes attrs, String name) throws Exception {
        Attribute attr = attrs.get(name);
        return attr == null ? null : String.valueOf(attr.get());
    }
}
