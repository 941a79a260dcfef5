package com.adventnet.ncm.importusers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.ncm.util.NCMLookupUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens to the notifications of deleted users (the user id as the message) and removes their
 * domain (LDAP) user mapping, so that a later import of the domain adds them again.
 */
public class DMNotificationListener implements MessageListener {

    private static Logger logger = Logger.getLogger(DMNotificationListener.class.getName());

    static final String TOPIC = "DMNotification";

    public void initialize() {
        Messenger.subscribe(TOPIC, this, true, null);
    }

    public void onMessage(Object message) {
        try {
            Long userId = Long.valueOf(String.valueOf(message));
            NCMLookupUtil.getInstance().getPersistence().delete(new Criteria(new Column("NCM_LDAPUsers", "USERID"), userId, QueryConstants.EQUAL));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removing the LDAP user mapping of " + message, e);
        }
    }
}
