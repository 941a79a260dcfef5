// Stand-in for the host product's user store access, over this server's user tables and the
// authentication utility.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class MickeyLiteUtil {

    /** The user id of a login name, or null when there is no such login. */
    public static Long getUserId(String loginName, String domainName) throws Exception {
        DataObject login = DataAccess.get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
        return login.isEmpty() ? null : (Long) login.getFirstValue("AaaLogin", "USER_ID");
    }

    /** Sets a new password for a local login of the System service. */
    public static boolean changePassword(String loginName, String domainName, String newPassword) throws Exception {
        AuthUtil.changePassword(loginName, "System", newPassword);
        return true;
    }
}
