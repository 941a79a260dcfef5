package com.adventnet.ncm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Topology look-ups: the resource of an address or host name, the device that holds an
 * interface, the names of the managed devices and the syslog forwarder addresses.
 */
public class NCMTopoUtil {

    private static NCMTopoUtil instance = null;

    public static synchronized NCMTopoUtil getInstance() {
        if (instance == null) {
            instance = new NCMTopoUtil();
        }
        return instance;
    }

    private Persistence persistence() {
        return NCMLookupUtil.getInstance().getPersistence();
    }

    private Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /** The resource whose address or name is the given one, or null. */
    public Long getResourceId(String ipAddressOrHost) throws Exception {
        DataObject dobj = persistence().get("IPResources", eq("IPResources", "IPADDRESS", ipAddressOrHost));
        if (!dobj.isEmpty()) {
            return (Long) dobj.getFirstValue("IPResources", "RESOURCEID");
        }
        dobj = persistence().get("Resources", eq("Resources", "RESOURCENAME", ipAddressOrHost).and(eq("Resources", "DISPLAYTYPE", "IPInterface").negate()));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("Resources", "RESOURCEID");
    }

    /** The device that holds the interface of the address, or null. */
    public Long getParentResourceId(String ipAddress) throws Exception {
        DataObject dobj = persistence().get("Resources", eq("Resources", "RESOURCENAME", "IF_" + ipAddress));
        if (dobj.isEmpty()) {
            return null;
        }
        Object interfaceId = dobj.getFirstValue("Resources", "RESOURCEID");
        dobj = persistence().get("NEComponent", eq("NEComponent", "RESOURCEID", interfaceId));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("NEComponent", "NETWORKELEMENTID");
    }

    /** The names of the managed devices. */
    public ArrayList getAvailableHostNames() throws Exception {
        DataObject dobj = persistence().get("Resources", eq("Resources", "DISPLAYTYPE", "IPInterface").negate());
        ArrayList list = new ArrayList();
        for (Iterator it = dobj.getRows("Resources"); it.hasNext(); ) {
            list.add(((Row) it.next()).get("RESOURCENAME"));
        }
        return list;
    }

    /** The addresses that syslog messages are forwarded from (NCMSyslogFrwdIP). */
    public ArrayList getDataFromSyslogForwarderIps() throws Exception {
        DataObject dobj = persistence().get("NCMSyslogFrwdIP", (Criteria) null);
        ArrayList list = new ArrayList();
        for (Iterator it = dobj.getRows("NCMSyslogFrwdIP"); it.hasNext(); ) {
            list.add(((Row) it.next()).get("IPADDRESS"));
        }
        return list;
    }
}
