/*
 * Converts the SNMP tables that the retrievers read into persistence rows and lookup maps for a
 * switch scan. Each table arrives as a TableModel stored under "INTERFACE" in a map. Columns are
 * found by case-insensitive name, so in the row helpers a missing column reads as null. The
 * bridge-port maps from getIndexPortMaps feed fillSwitchInterfacePortData, which creates or
 * updates one NCMSNMPInterface row per ifIndex. fillSwitchInterfaceifXTableData only adds names to
 * rows already in the same DataObject, so it has to run after that. getPortMacMap groups learnt
 * MACs by bridge port.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import java.util.Map;
import javax.swing.table.TableModel;

/**
 * Turns the SNMP tables read by the retrievers into NCMSNMPInterface rows and port maps.
 */
public class SPMUtil {

    /**
     * Each thread keeps its own switch name, so scans running on different pool threads log their
     * own switch. A value stays on the thread until it is set again.
     */
    private static final ThreadLocal<String> SWITCH_NAME = new ThreadLocal<String>();

    /** The switch scanned on this thread, as a prefix for the log lines. */
    public static String getSwitchName() {
        String name = SWITCH_NAME.get();
        // A thread with no name set gets an empty prefix rather than null.
        return name == null ? "" : name;
    }

    public static void setSwitchName(String name) {
        SWITCH_NAME.set(name);
    }

    /** The index of the named column, or -1. */
    public static int getIndex(TableModel tm, String column) {
        for (int i = 0; i < tm.getColumnCount(); i++) {
            // Matching ignores case, and when names repeat the first matching column wins.
            if (tm.getColumnName(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    /** From the dot1dBasePort table: [0] ifIndex to port, [1] port to ifIndex, all as text. */
    public static Map[] getIndexPortMaps(Map snmpData) {
        Map indexPort = new HashMap();
        Map portIndex = new HashMap();
        TableModel tm = (TableModel) snmpData.get("INTERFACE");
        int portCol = getIndex(tm, "dot1dBasePort");
        int indexCol = getIndex(tm, "dot1dBasePortIfIndex");
        for (int r = 0; r < tm.getRowCount(); r++) {
            Object port = tm.getValueAt(r, portCol);
            Object index = tm.getValueAt(r, indexCol);
            // Rows missing either value are left out of both maps. Keys and values are trimmed
            // text, so a later row with the same key replaces an earlier one.
            if (port != null && index != null) {
                indexPort.put(index.toString().trim(), port.toString().trim());
                portIndex.put(port.toString().trim(), index.toString().trim());
            }
        }
        return new Map[]{indexPort, portIndex};
    }

    /**
     * One NCMSNMPInterface row per interface of the ifTable: an existing row of the same ifIndex
     * is updated, a new one added.
     */
    public static void fillSwitchInterfacePortData(DataObject data, Map snmpData, Map indexPortMap, SNMPDCContext context, Long resId) throws Exception {
        TableModel tm = (TableModel) snmpData.get("INTERFACE");
        for (int r = 0; r < tm.getRowCount(); r++) {
            Integer ifIndex = toInteger(value(tm, r, "ifIndex"));
            // Rows whose ifIndex is missing or not a number are skipped, and no row is written for
            // them.
            if (ifIndex == null) {
                continue;
            }
            // The lookup matches both the resource and the ifIndex, so rows of other switches in
            // the same DataObject are never reused.
            Row row = interfaceRow(data, resId, ifIndex);
            boolean isNew = row == null;
            // MULTIMACPORT and MULTIVLAN are set to false only when the row is created; an update
            // leaves their stored values alone.
            if (isNew) {
                row = new Row("NCMSNMPInterface");
                row.set("RESOURCEID", resId);
                row.set("IFINDEX", ifIndex);
                row.set("MULTIMACPORT", Boolean.FALSE);
                row.set("MULTIVLAN", Boolean.FALSE);
            }
            // Type, speed and the statuses are kept as the text the switch gives ("1" is up).
            row.set("IFDESCR", text(value(tm, r, "ifDescr")));
            row.set("IFTYPE", text(value(tm, r, "ifType")));
            row.set("IFSPEED", text(value(tm, r, "ifSpeed")));
            row.set("ADMINSTATUS", text(value(tm, r, "ifAdminStatus")));
            row.set("OPERATIONALSTATUS", text(value(tm, r, "OperationalStatus")));
            // The port map is keyed by ifIndex text, so ifIndex 12 looks up "12". With no map, no
            // entry or a non-numeric port, PORTNO becomes null.
            Object port = indexPortMap == null ? null : indexPortMap.get(ifIndex.toString());
            row.set("PORTNO", toInteger(port));
            // Whether the row was found decides between addRow and updateRow, so an existing
            // interface is updated rather than added twice.
            if (isNew) {
                data.addRow(row);
            } else {
                data.updateRow(row);
            }
        }
    }

    /** Adds the ifName and ifAlias of the ifXTable to the interface rows. */
    public static void fillSwitchInterfaceifXTableData(DataObject data, Map ifXtableData) throws Exception {
        if (ifXtableData == null) {
            return;
        }
        TableModel tm = (TableModel) ifXtableData.get("INTERFACE");
        for (int r = 0; r < tm.getRowCount(); r++) {
            Integer ifIndex = toInteger(value(tm, r, "ifIndex"));
            if (ifIndex == null) {
                continue;
            }
            // Unlike interfaceRow, this lookup matches by IFINDEX alone. An ifIndex with no
            // interface row gets no names.
            Row row = data.getRow("NCMSNMPInterface", new Criteria(new Column("NCMSNMPInterface", "IFINDEX"), ifIndex, QueryConstants.EQUAL));
            if (row != null) {
                row.set("IFNAME", text(value(tm, r, "ifName")));
                row.set("IFALIAS", text(value(tm, r, "ifAlias")));
                data.updateRow(row);
            }
        }
    }

    /** Alcatel switches report ifIndexes where others report bridge ports. */
    public static boolean isAlcatelSwitch(String sysOID) {
        // The test is a prefix match on the dotted sysObjectID including the trailing dot, so only
        // the two enterprise subtrees match. A null sysOID gives false.
        return sysOID != null && (sysOID.startsWith(".1.3.6.1.4.1.6486.") || sysOID.startsWith(".1.3.6.1.4.1.800."));
    }

    /**
     * From the dot1dTpFdbTable: each bridge port (text) with the MACs learnt on it (status 3,
     * learned), as a map of MAC to "".
     */
    public static Map getPortMacMap(DataObject data, Map snmpData, Map portIndexMap, SNMPDCContext context) {
        Map portMacMap = new HashMap();
        TableModel tm = (TableModel) snmpData.get("INTERFACE");
        for (int r = 0; r < tm.getRowCount(); r++) {
            Object mac = value(tm, r, "dot1dTpFdbAddress");
            Object port = value(tm, r, "dot1dTpFdbPort");
            Object status = value(tm, r, "dot1dTpFdbStatus");
            // String.valueOf turns a null status into "null", so rows without a status are dropped
            // along with the other non-learnt entries.
            if (mac == null || port == null || !"3".equals(String.valueOf(status).trim())) {
                continue;
            }
            // Addresses are kept in CommonUtil's format, and any value it does not accept as a MAC
            // is dropped.
            String fMac = CommonUtil.formatMAC(mac.toString());
            if (!CommonUtil.isMAC(fMac)) {
                continue;
            }
            Map macMap = (Map) portMacMap.get(port.toString().trim());
            if (macMap == null) {
                macMap = new HashMap();
                portMacMap.put(port.toString().trim(), macMap);
            }
            // Using the MAC as a key collapses duplicates learnt on the same port. A MAC reported
            // on two ports appears under both.
            macMap.put(fMac, "");
        }
        return portMacMap;
    }

    private static Row interfaceRow(DataObject data, Long resId, Integer ifIndex) throws Exception {
        Criteria cri = new Criteria(new Column("NCMSNMPInterface", "RESOURCEID"), resId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("NCMSNMPInterface", "IFINDEX"), ifIndex, QueryConstants.EQUAL));
        return data.getRow("NCMSNMPInterface", cri);
    }

    private static Object value(TableModel tm, int row, String column) {
        int col = getIndex(tm, column);
        // An absent column yields null for every row instead of an index error.
        return col < 0 ? null : tm.getValueAt(row, col);
    }

    private static Integer toInteger(Object value) {
        try {
            // The text is trimmed first, so " 7 " gives 7. Non-numeric text such as "Gi0/1" gives
            // null instead of an exception.
            return value == null ? null : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object value) {
        return value == null ? null : value.toString().trim();
    }
}
