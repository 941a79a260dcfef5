// Stand-in for the host product's user utility: the built-in super administrator "admin" and its
// user id in this server's user table.
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class ITOMAAAUtil {

    public static String getSuperAdminUserName() {
        return "admin";
    }

    public static Long getSuperAdminUserId() throws Exception {
        DataObject login = DataAccess.get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), getSuperAdminUserName(), QueryConstants.EQUAL));
        return login.isEmpty() ? null : (Long) login.getFirstValue("AaaLogin", "USER_ID");
    }
}
