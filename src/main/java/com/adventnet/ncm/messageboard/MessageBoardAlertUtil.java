package com.adventnet.ncm.messageboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The message board of the web client: messages (NCMMessageBoard: MESSAGETABLEID, MESSAGE,
 * MESSAGESENDER GLOBAL or ADMIN, MSG_UPDATED_TIME, USER_ROLE, null for every role) and which user
 * has read which (NCMMessageReadStatus: MESSAGETABLEID, USER_ID).
 */
public class MessageBoardAlertUtil {

    private static final Logger LOGGER = Logger.getLogger(MessageBoardAlertUtil.class.getName());
    private static MessageBoardAlertUtil instance = null;

    public static synchronized MessageBoardAlertUtil getInstance() {
        if (instance == null) {
            instance = new MessageBoardAlertUtil();
        }
        return instance;
    }

    private static Persistence persistence() {
        return NCMLookupUtil.getInstance().getPersistence();
    }

    /**
     * Fills the board with the maker's global messages. This build reaches no message server, so
     * the board holds the messages that were added to it only.
     */
    public void connenctAndFillMessageDetailsTable() {
        LOGGER.log(Level.FINE, "No message server is reachable from this build; no global messages are fetched");
    }

    /** The messages for the role, newest first: all of them, or with "UnreadMessages" those the user has not read. */
    public List getMessageList(String msgType, Long userId, String userRole) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMMessageBoard"));
        sq.addSelectColumn(new Column("NCMMessageBoard", "*"));
        sq.setCriteria(new Criteria(new Column("NCMMessageBoard", "USER_ROLE"), null, QueryConstants.EQUAL)
                .or(new Criteria(new Column("NCMMessageBoard", "USER_ROLE"), userRole, QueryConstants.EQUAL)));
        sq.addSortColumn(new SortColumn(new Column("NCMMessageBoard", "MSG_UPDATED_TIME"), false));
        DataObject dobj = persistence().get(sq);
        Set read = "UnreadMessages".equals(msgType) ? getReadMessageIds(userId) : new HashSet();
        List list = new ArrayList();
        for (Iterator it = dobj.getRows("NCMMessageBoard"); it.hasNext(); ) {
            Row row = (Row) it.next();
            if (read.contains(row.get("MESSAGETABLEID"))) {
                continue;
            }
            HashMap map = new HashMap();
            map.put("MESSAGETABLEID", row.get("MESSAGETABLEID"));
            map.put("MESSAGE", row.get("MESSAGE"));
            map.put("MESSAGESENDER", row.get("MESSAGESENDER"));
            map.put("MSG_UPDATED_TIME", row.get("MSG_UPDATED_TIME"));
            list.add(map);
        }
        return list;
    }

    private Set getReadMessageIds(Long userId) throws Exception {
        DataObject dobj = persistence().get("NCMMessageReadStatus", new Criteria(new Column("NCMMessageReadStatus", "USER_ID"), userId, QueryConstants.EQUAL));
        Set ids = new HashSet();
        for (Iterator it = dobj.getRows("NCMMessageReadStatus"); it.hasNext(); ) {
            ids.add(((Row) it.next()).get("MESSAGETABLEID"));
        }
        return ids;
    }

    public static Integer getUnreadMsgCount(Long userId, String userRole) throws Exception {
        return getInstance().getMessageList("UnreadMessages", userId, userRole).size();
    }

    /** Records the messages as read by the user. */
    public void markMessageIsReadForUser(Long userId, List messageTableIds, String userRole) throws Exception {
        Set read = getReadMessageIds(userId);
        DataObject dobj = persistence().constructDataObject();
        for (Object id : messageTableIds) {
            if (!read.contains(id)) {
                Row row = new Row("NCMMessageReadStatus");
                row.set("MESSAGETABLEID", id);
                row.set("USER_ID", userId);
                dobj.addRow(row);
            }
        }
        if (!dobj.isEmpty()) {
            persistence().add(dobj);
        }
    }
}
