package com.adventnet.ncm.importusers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user groups read from an Active Directory domain: each group's name with its members
 * (sAMAccountName, distinguished name and mail address of each).
 */
public class DomainUserGroupDetails {

    private final String domainName;
    private boolean sslAuthentication;
    /** group name -> list of {sAMAccountName, dn, mail} */
    private final Map<String, List<String[]>> groups = new LinkedHashMap<String, List<String[]>>();

    public DomainUserGroupDetails(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }

    public boolean isSSLAuthentication() {
        return sslAuthentication;
    }

    public void setSSLAuthentication(boolean sslAuthentication) {
        this.sslAuthentication = sslAuthentication;
    }

    public void addUser(String groupName, String samAccountName, String dn, String mail) {
        List<String[]> users = groups.get(groupName);
        if (users == null) {
            users = new ArrayList<String[]>();
            groups.put(groupName, users);
        }
        users.add(new String[]{samAccountName, dn, mail});
    }

    public Map<String, List<String[]>> getGroups() {
        return groups;
    }
}
