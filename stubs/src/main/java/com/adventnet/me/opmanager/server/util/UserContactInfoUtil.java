// Stand-in for the host product's contact details of users, over this server's user tables.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Properties;

public class UserContactInfoUtil {

    private static final UserContactInfoUtil INSTANCE = new UserContactInfoUtil();

    public static UserContactInfoUtil getInstance() {
        return INSTANCE;
    }

    /** The user's mail address under "eId"; empty when the user has none. */
    public Properties getLoginContactDetails(Long userId) throws Exception {
        Properties details = new Properties();
        DataObject link = DataAccess.get("AaaUserContactInfo", new Criteria(new Column("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
        if (!link.isEmpty()) {
            Object contactId = link.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            DataObject contact = DataAccess.get("AaaContactInfo", new Criteria(new Column("AaaContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL));
            Object mail = contact.isEmpty() ? null : contact.getFirstValue("AaaContactInfo", "EMAILID");
            if (mail != null) {
                details.setProperty("eId", mail.toString());
            }
        }
        return details;
    }
}
