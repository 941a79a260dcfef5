/*
 * Reads and writes settings as name/value rows of NCMClientProps through the persistence found via
 * NCMLookupUtil, with one shared instance created lazily. Reads log failures and answer null or a
 * partial map; writes read the row first, then add or update it, and pass failures on to the
 * caller. User preferences are ordinary settings whose name is prefixed by the user id and a dot.
 */
package com.adventnet.ncm.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server and client settings kept as name/value rows of NCMClientProps. A user's own
 * preference is kept under the name "userId.NAME".
 */
public class NCMClientPropsUtil {

    private static final Logger LOGGER = Logger.getLogger(NCMClientPropsUtil.class.getName());
    private static NCMClientPropsUtil instance = null;

    public static synchronized NCMClientPropsUtil getInstance() {
        if (instance == null) {
            instance = new NCMClientPropsUtil();
        }
        return instance;
    }

    /**
     * Takes one name with EQUAL or an array of names with IN.
     */
    private Criteria nameIs(Object names, int comparator) {
        return new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), names, comparator);
    }

    /** The value of the setting, or null when it is not set. */
    public String getClientPropertyValue(String propertyName) {
        try {
            DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get("NCMClientProps", nameIs(propertyName, QueryConstants.EQUAL));
            return dobj.isEmpty() ? null : (String) dobj.getFirstValue("NCMClientProps", "PROPERTYVALUE");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the property " + propertyName, e);
            // A read failure answers null, the same as a setting that is not set, so callers
            // cannot tell the two apart.
            return null;
        }
    }

    /** The values of the settings that are set, by name. */
    public HashMap<String, String> getClientServerProperties(String[] propertyNames) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            // Names that are not set are absent from the map; on failure the map holds whatever
            // was put in before the failure, often nothing.
            DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get("NCMClientProps", nameIs(propertyNames, QueryConstants.IN));
            for (Iterator it = dobj.getRows("NCMClientProps"); it.hasNext(); ) {
                Row row = (Row) it.next();
                map.put((String) row.get("PROPERTYNAME"), (String) row.get("PROPERTYVALUE"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the properties", e);
        }
        return map;
    }

    /** Sets the value, adding the setting when it is new. */
    public boolean updateClientProperty(String propertyName, String propertyValue) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        // Reads the row first to choose between adding a new row and updating the existing value.
        DataObject dobj = persistence.get("NCMClientProps", nameIs(propertyName, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            Row row = new Row("NCMClientProps");
            row.set("PROPERTYNAME", propertyName);
            row.set("PROPERTYVALUE", propertyValue);
            dobj.addRow(row);
            persistence.add(dobj);
        } else {
            Row row = dobj.getFirstRow("NCMClientProps");
            row.set("PROPERTYVALUE", propertyValue);
            dobj.updateRow(row);
            persistence.update(dobj);
        }
        // Always true when it returns; failures are thrown instead.
        return true;
    }

    public boolean updateClientServerProperties(Map<String, String> properties) throws Exception {
        // Each setting is saved on its own, so a failure partway through leaves the earlier ones
        // saved and the rest unsaved.
        for (Map.Entry<String, String> e : properties.entrySet()) {
            updateClientProperty(e.getKey(), e.getValue());
        }
        return true;
    }

    public String getUserPreferenceValue(Long userId, String preferenceName) {
        // Example: user 42 and the preference theme read the setting "42.theme".
        return getClientPropertyValue(userId + "." + preferenceName);
    }
}
