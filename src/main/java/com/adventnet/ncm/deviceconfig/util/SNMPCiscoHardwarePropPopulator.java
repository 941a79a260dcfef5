package com.adventnet.ncm.deviceconfig.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the hardware properties of a Cisco router over SNMP (the chassis values of the Cisco
 * chassis MIB and the flash size of the Cisco flash MIB) with the device's SNMP connection spec,
 * and stores them in the personality's table (named as the personality) for the resource. The
 * other Cisco populators of this package run the same steps with their own property lists.
 */
public class SNMPCiscoHardwarePropPopulator {

    private static Logger logger = Logger.getLogger(SNMPCiscoHardwarePropPopulator.class.getName());

    static final String CHASSIS_VERSION = ".1.3.6.1.4.1.9.3.6.2.0";
    static final String PROCESSOR_RAM = ".1.3.6.1.4.1.9.3.6.6.0";
    static final String NVRAM_SIZE = ".1.3.6.1.4.1.9.3.6.7.0";
    static final String CONFIG_REGISTER = ".1.3.6.1.4.1.9.3.6.9.0";
    static final String FLASH_SIZE = ".1.3.6.1.4.1.9.9.10.1.1.2.1.2.1";

    /** Column and OID of each property read for routers. */
    static final String[][] ROUTER_PROPERTIES = {
        {"CPUREVISION", CHASSIS_VERSION},
        {"DRAMSIZE", PROCESSOR_RAM},
        {"NVRAMSIZE", NVRAM_SIZE},
        {"FLASHSIZE", FLASH_SIZE},
        {"CONFIGREGISTER", CONFIG_REGISTER},
    };

    public static boolean populate(DataObject resourcesDO, String personality, String protocol) throws Exception {
        return populate(resourcesDO, personality, ROUTER_PROPERTIES);
    }

    /**
     * Returns true when at least one property answered and was stored. A device without an SNMP
     * connection spec gets nothing.
     */
    static boolean populate(DataObject resourcesDO, String personality, String[][] properties) throws Exception {
        Long resourceId = (Long) resourcesDO.getFirstValue("Resources", "RESOURCEID");
        SnmpTarget target = createTarget(resourceId);
        if (target == null) {
            return false;
        }

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject hwDO = persistence.get(personality, new Criteria(new Column(personality, "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        Row hwRow = hwDO.getFirstRow(personality);
        boolean isNew = hwRow == null;
        if (isNew) {
            hwRow = new Row(personality);
            hwRow.set("RESOURCEID", resourceId);
        }
        boolean anyValue = false;
        for (int i = 0; i < properties.length; i++) {
            target.setObjectID(properties[i][1]);
            String value = target.snmpGet();
            logger.log(Level.FINEST, "{0} of resource {1}: {2}", new Object[]{properties[i][0], resourceId, value});
            if (value != null) {
                hwRow.set(properties[i][0], value);
                anyValue = true;
            }
        }
        if (!anyValue) {
            return false;
        }
        if (isNew) {
            hwDO.addRow(hwRow);
            persistence.add(hwDO);
        } else {
            hwDO.updateRow(hwRow);
            persistence.update(hwDO);
        }
        return true;
    }

    /** A target for the device's SNMP connection spec; null when the device has none. */
    static SnmpTarget createTarget(Long resourceId) throws Exception {
        DataObject specDO = NCMCredentialUtil.getInstance().getSnmpConnectionSpec(resourceId);
        if (!specDO.containsTable("SnmpConnectionSpec") || !specDO.containsTable("IPParameters")) {
            logger.log(Level.WARNING, "No SNMP connection spec for the resource {0}", resourceId);
            return null;
        }
        Row ipRow = specDO.getFirstRow("IPParameters");
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost((String) ipRow.get("REMOTEHOST"));
        if (ipRow.get("REMOTEPORT") != null) {
            target.setTargetPort(((Integer) ipRow.get("REMOTEPORT")).intValue());
        }
        Object version = specDO.getFirstValue("SnmpConnectionSpec", "SNMPVERSION");
        if (version != null) {
            target.setSnmpVersion(((Integer) version).intValue());
        }
        target.setCommunity((String) specDO.getFirstValue("SnmpConnectionSpec", "COMMUNITY"));
        return target;
    }
}
