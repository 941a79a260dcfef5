/*
 * Collects the ids of the change management rules that apply to one device, from its direct rule
 * mappings and from the device-group mappings whose groups contain it. Group membership is worked
 * out by running each mapped group's select query for the user stored on the mapping row.
 */
package com.adventnet.ncm.devicemgmt.changemgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The change management rules that apply to a device: those mapped to it (NCMCMRuleResourceMap)
 * and those mapped to a device group it is in (NCMCMRuleDGMap).
 */
public class ChangeManagementUtil {

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static ChangeManagementUtil instance;

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized ChangeManagementUtil getInstance() {
        if (instance == null) {
            instance = new ChangeManagementUtil();
        }
        return instance;
    }

    /** The ids of the rules that apply to the device, each once. */
    public ArrayList getRulesForResource(Long resourceId) throws Exception {
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        ArrayList rules = new ArrayList();
        // Direct mappings come first, so their rule ids lead the returned list.
        DataObject direct = persistence.get("NCMCMRuleResourceMap", new Criteria(new Column("NCMCMRuleResourceMap", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        if (direct.containsTable("NCMCMRuleResourceMap")) {
            for (Iterator it = direct.getRows("NCMCMRuleResourceMap"); it.hasNext(); ) {
                Object ruleId = ((Row) it.next()).get("RULE_ID");
                // The contains check keeps each rule id once even when it is mapped several times.
                if (!rules.contains(ruleId)) {
                    rules.add(ruleId);
                }
            }
        }
        // Every group mapping is read, with no criteria, and filtered below by membership.
        DataObject groups = persistence.get("NCMCMRuleDGMap", (Criteria) null);
        if (groups.containsTable("NCMCMRuleDGMap")) {
            DeviceChooserUtil chooser = DeviceChooserUtil.getInstance();
            for (Iterator it = groups.getRows("NCMCMRuleDGMap"); it.hasNext(); ) {
                Row row = (Row) it.next();
                Long dgId = (Long) row.get("DEVICE_GROUP_ID");
                Long queryId = Long.valueOf(chooser.getDeviceGroupSelectQueryID(dgId));
                // Membership is computed from the group's query as seen by the user in
                // ASSOCIATED_BY_ID, so a device that user cannot see does not get that group's
                // rule; the query runs again for every mapping row.
                if (chooser.getAssociatedResourceIdsUsingSQForUser(queryId, (Long) row.get("ASSOCIATED_BY_ID")).contains(resourceId)
                        && !rules.contains(row.get("RULE_ID"))) {
                    rules.add(row.get("RULE_ID"));
                }
            }
        }
        // Empty when no mapping matches the device.
        return rules;
    }
}
