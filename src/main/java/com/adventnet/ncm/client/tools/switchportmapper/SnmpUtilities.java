/*
 * Reads several SNMP columns of a switch and joins them into one table model keyed by instance
 * index. Both readers walk each OID of the map with SnmpUtil.walk: the first in parallel on a
 * caller's executor, the second one after another. Both keep the results in the key order of the
 * map, so column i of the data matches column i of the names. toTable then gathers every index
 * seen in any column, sorts them numerically arc by arc and fills one row per index, leaving null
 * where a column has no value.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import javax.swing.table.DefaultTableModel;

/**
 * Reads a group of SNMP table columns of a switch into one table: the result map holds it under
 * "INTERFACE", one column per OID named as in the given OID map, one row per instance index,
 * values as text.
 */
public class SnmpUtilities {

    private static SnmpUtilities instance;

    /**
     * The single instance is created lazily under the class lock, so concurrent first calls get
     * the same object.
     */
    public static synchronized SnmpUtilities getInstance() {
        if (instance == null) {
            instance = new SnmpUtilities();
        }
        return instance;
    }

    /** Walks the columns side by side on the given pool. */
    public Map getGroupSnmpData(String host, String community, int port, int retries, int timeout, Map<String, String> oids, ExecutorService pool, String groupName, boolean unused, boolean fillEmpty, Hashtable v3Credentials, int snmpVersion) throws Exception {
        List<String> columns = new ArrayList<String>(oids.keySet());
        List<Future<Map<String, String>>> walks = new ArrayList<Future<Map<String, String>>>();
        for (String column : columns) {
            // Each walk is its own task, and all are submitted before any result is awaited, so
            // they overlap on the pool.
            walks.add(pool.submit(() -> SnmpUtil.walk(host, port, community, snmpVersion, retries, timeout, column)));
        }
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (Future<Map<String, String>> walk : walks) {
            // Results are collected in submission order. A failed walk makes get throw, which ends
            // the whole read.
            data.add(walk.get());
        }
        return toTable(columns, data, oids);
    }

    /** Walks the columns one after the other. */
    public Map getSnmpTableData(String host, String community, int port, int retries, int timeout, Map<String, String> oids, boolean unused, boolean fillEmpty, Hashtable v3Credentials, int snmpVersion) throws Exception {
        List<String> columns = new ArrayList<String>(oids.keySet());
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (String column : columns) {
            data.add(SnmpUtil.walk(host, port, community, snmpVersion, retries, timeout, column));
        }
        return toTable(columns, data, oids);
    }

    private Map toTable(List<String> columns, List<Map<String, String>> data, Map<String, String> oids) {
        TreeSet<String> indexes = new TreeSet<String>((a, b) -> compareOids(a, b));
        for (int i = 0; i < columns.size(); i++) {
            for (String oid : data.get(i).keySet()) {
                // The index is the part after the column OID and its dot, so column
                // ".1.3.6.1.2.1.2.2.1.2" with key ".1.3.6.1.2.1.2.2.1.2.5" gives "5". Column keys
                // need the same leading dot that walk results carry.
                indexes.add(oid.substring(columns.get(i).length() + 1));
            }
        }
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = oids.get(columns.get(i));
        }
        DefaultTableModel model = new DefaultTableModel(names, 0);
        for (String index : indexes) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                // A column with no value at this index leaves a null cell.
                row[i] = data.get(i).get(columns.get(i) + "." + index);
            }
            model.addRow(row);
        }
        Map result = new LinkedHashMap();
        result.put("INTERFACE", model);
        return result;
    }

    private static int compareOids(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            // Arcs compare as numbers, so "2" sorts before "10". A non-numeric arc throws
            // NumberFormatException.
            int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0) {
                return c;
            }
        }
        // When one index is a prefix of the other, the shorter sorts first, so "1.2" precedes
        // "1.2.1".
        return x.length - y.length;
    }
}
