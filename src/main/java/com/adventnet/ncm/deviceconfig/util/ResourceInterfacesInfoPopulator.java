/*
 * Reads a device's interface descriptions, aliases and interface addresses over SNMP and stores
 * them as the resource's NCMResourceInterfaceInfo rows. populate gets an SnmpTarget from
 * SNMPCiscoHardwarePropPopulator.createTarget and walks the interface columns. It collects one
 * {name, description, ip address} array per ifIndex in a map, then walks the address table and
 * attaches each address to the array of its ifIndex. If anything was read, it hands the arrays to
 * storeInterfaces, which deletes the resource's old rows before adding the new ones. lastSubId
 * turns a returned OID into the instance part that follows its column OID.
 */
package com.adventnet.ncm.deviceconfig.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a device's interfaces over SNMP (interface table: description and alias; IP address
 * table: the address of each interface) and stores them as the resource's
 * NCMResourceInterfaceInfo rows, replacing the earlier ones.
 */
public class ResourceInterfacesInfoPopulator {

    private static Logger logger = Logger.getLogger(ResourceInterfacesInfoPopulator.class.getName());

    /**
     * Column bases for the SNMP walks; lastSubId also strips them from the returned OIDs to get
     * the row instance.
     */
    private static final String IF_DESCR = ".1.3.6.1.2.1.2.2.1.2";
    private static final String IF_ALIAS = ".1.3.6.1.2.1.31.1.1.1.18";
    private static final String IP_AD_ENT_IF_INDEX = ".1.3.6.1.2.1.4.20.1.2";

    /** Returns false when the device has no SNMP connection spec or answered no interface. */
    public static boolean populate(Long resourceId, String personality, String protocol) throws Exception {
        // A null target means the device has no SNMP connection spec, so nothing is read and the
        // stored rows stay as they were.
        SnmpTarget target = SNMPCiscoHardwarePropPopulator.createTarget(resourceId);
        if (target == null) {
            return false;
        }
        // ifIndex -> {name, description, ip address}
        Map interfaces = new LinkedHashMap();
        // Both columns are walked together, and the loop below takes binding [0] as the
        // description column and binding [1] as the alias.
        target.setObjectIDList(new String[]{IF_DESCR, IF_ALIAS});
        SnmpVarBind[][] ifRows = target.snmpGetAllVariableBindings();
        if (ifRows != null) {
            for (int i = 0; i < ifRows.length; i++) {
                // The key is the instance after the description column, for example
                // ".1.3.6.1.2.1.2.2.1.2.3" gives "3", and the address walk later matches this
                // text.
                String ifIndex = lastSubId(ifRows[i][0].getObjectID().toString(), IF_DESCR);
                // The alias stays null when a row came back with only one binding or a null second
                // binding.
                String alias = ifRows[i].length > 1 && ifRows[i][1] != null ? ifRows[i][1].getVariable().getVarObject().toString() : null;
                interfaces.put(ifIndex, new String[]{ifRows[i][0].getVariable().getVarObject().toString(), alias, null});
            }
        }
        target.setObjectIDList(new String[]{IP_AD_ENT_IF_INDEX});
        SnmpVarBind[][] ipRows = target.snmpGetAllVariableBindings();
        if (ipRows != null) {
            for (int i = 0; i < ipRows.length; i++) {
                // Each address row's value is an ifIndex, so its text is looked up among the keys
                // built above; rows for interfaces not read in the first walk are skipped.
                String[] entry = (String[]) interfaces.get(ipRows[i][0].getVariable().getVarObject().toString());
                if (entry != null) {
                    entry[2] = lastSubId(ipRows[i][0].getObjectID().toString(), IP_AD_ENT_IF_INDEX);
                }
            }
        }
        logger.log(Level.FINEST, "{0} interfaces read over SNMP for the resource {1}", new Object[]{interfaces.size(), resourceId});
        // Returning before storeInterfaces keeps the old stored rows when the device answered no
        // interface row.
        if (interfaces.isEmpty()) {
            return false;
        }
        // The list follows the LinkedHashMap's insertion order, which is the order the interface
        // walk returned.
        storeInterfaces(resourceId, new ArrayList(interfaces.values()));
        return true;
    }

    /**
     * Replaces the resource's NCMResourceInterfaceInfo rows with the given {name, description,
     * ip address} entries.
     */
    public static void storeInterfaces(Long resourceId, List interfaces) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        // All old rows of the resource are deleted first, so an empty list leaves the resource
        // with no interface rows.
        persistence.delete(new Criteria(new Column("NCMResourceInterfaceInfo", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        DataObject addDO = new WritableDataObject();
        for (Iterator it = interfaces.iterator(); it.hasNext(); ) {
            String[] entry = (String[]) it.next();
            Row row = new Row("NCMResourceInterfaceInfo");
            row.set("RESOURCEID", resourceId);
            row.set("INTERFACENAME", entry[0]);
            row.set("DESCRIPTION", entry[1]);
            row.set("IPADDRESS", entry[2]);
            addDO.addRow(row);
        }
        // Skips the add call when there was nothing to insert.
        if (!addDO.isEmpty()) {
            persistence.add(addDO);
        }
    }

    /** The instance part of a column OID: ".1.3.6.1.2.1.4.20.1.2.10.0.0.1" gives "10.0.0.1". */
    private static String lastSubId(String oid, String column) {
        // Both strings lose a leading dot, so "1.3..." and ".1.3..." forms compare equal.
        String col = column.startsWith(".") ? column.substring(1) : column;
        String o = oid.startsWith(".") ? oid.substring(1) : oid;
        // When the OID does not start with the column plus ".", only the text after the last dot
        // is returned, e.g. "9.9.7" gives "7".
        return o.startsWith(col + ".") ? o.substring(col.length() + 1) : o.substring(o.lastIndexOf('.') + 1);
    }
}
