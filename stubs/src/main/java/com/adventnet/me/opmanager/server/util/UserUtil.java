// Stand-in for the host product's user utility, over the user tables of this server's database.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserUtil {

    private static final UserUtil INSTANCE = new UserUtil();

    public static UserUtil getInstance() {
        return INSTANCE;
    }

    /** Only AUTH_METHOD is known: "ldap" for a user imported from a directory, else "local". */
    public String getPropertyForUser(Long userId, String property) throws Exception {
        if (!"AUTH_METHOD".equals(property)) {
            return null;
        }
        DataObject ldapUser = DataAccess.get("NCM_LDAPUsers", new Criteria(new Column("NCM_LDAPUsers", "USERID"), userId, QueryConstants.EQUAL));
        return ldapUser.isEmpty() ? "local" : "ldap";
    }

    /** Users added from a central server exist only on a probe; a standalone server has none. */
    public boolean isCentralUser(Long userId) {
        return false;
    }

    /** The host's work after a password change; this server has nothing more to update. */
    public void changePasswordPostHandle(HttpServletRequest request, Long userId, String userName, String newPassword, String oldPassword) {
        Logger.getLogger(UserUtil.class.getName()).info("Password changed for user " + userName);
    }

    /** The names of the roles given to the accounts of a login. */
    public List<String> getRoleListForLoginId(Long loginId) throws Exception {
        List<String> roles = new ArrayList<>();
        DataObject accounts = DataAccess.get("AaaAccount", new Criteria(new Column("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        for (Iterator it = accounts.getRows("AaaAccount"); it.hasNext(); ) {
            Object accountId = ((Row) it.next()).get("ACCOUNT_ID");
            DataObject authorized = DataAccess.get("AaaAuthorizedRole", new Criteria(new Column("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            for (Iterator roleIt = authorized.getRows("AaaAuthorizedRole"); roleIt.hasNext(); ) {
                Object roleId = ((Row) roleIt.next()).get("ROLE_ID");
                DataObject role = DataAccess.get("AaaRole", new Criteria(new Column("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
                if (!role.isEmpty()) {
                    roles.add((String) role.getFirstValue("AaaRole", "NAME"));
                }
            }
        }
        return roles;
    }
}
