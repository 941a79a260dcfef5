// Stand-in for the SNMP library's table bean: setting the table OID (or a list of column OIDs)
// starts reading the table from the agent over SNMP4J in the background; the listeners are told
// when it is read, and the cells are SnmpVarBind objects.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

public class SnmpTable extends SnmpTarget {

    private final List<SnmpTableListener> listeners = new CopyOnWriteArrayList<SnmpTableListener>();

    private String tableOID;

    private volatile SnmpVarBind[][] rows = new SnmpVarBind[0][];

    private volatile int columnCount;

    public void addSnmpTableListener(SnmpTableListener listener) {
        listeners.add(listener);
    }

    public void removeSnmpTableListener(SnmpTableListener listener) {
        listeners.remove(listener);
    }

    // Cells are always SnmpVarBind objects, read in one pass.
    public void setDataType(int type) { }
    public void setRetrievalMode(boolean polling) { }

    public String getTableOID() {
        return tableOID;
    }

    /** Reads every column under the table's entry (table OID + .1), one row per instance index. */
    public void setTableOID(String oid) {
        tableOID = oid;
        retrieve(() -> readTable(new SnmpOID(oid).toOID()));
    }

    public void setObjectIDList(String[] oids) {
        super.setObjectIDList(oids);
        retrieve(() -> {
            SnmpVarBind[][] read = snmpGetAllVariableBindings();
            columnCount = oids.length;
            rows = read == null ? new SnmpVarBind[0][] : read;
        });
    }

    public int getRowCount() {
        return rows.length;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public Object getValueAt(int row, int column) {
        return rows[row][column];
    }

    private interface Reader {
        void read() throws IOException;
    }

    private void retrieve(Reader reader) {
        Thread thread = new Thread(() -> {
            try {
                reader.read();
            } catch (IOException e) {
                setError(-1, e.getMessage());
            }
            for (SnmpTableListener listener : listeners) {
                listener.tableChanged(new SnmpTableEvent(this, true));
            }
        }, "SnmpTable-" + getTargetHost());
        thread.setDaemon(true);
        thread.start();
    }

    private void readTable(OID table) throws IOException {
        OID entry = new OID(table).append(1);
        List<TreeEvent> events = new TreeUtils(snmp(), pduFactory()).getSubtree(target(), entry);
        TreeMap<Integer, Integer> columns = new TreeMap<Integer, Integer>();
        TreeMap<OID, TreeMap<Integer, VariableBinding>> byIndex = new TreeMap<OID, TreeMap<Integer, VariableBinding>>();
        for (TreeEvent event : events) {
            if (event.isError()) {
                setError(-1, event.getErrorMessage());
                break;
            }
            for (VariableBinding vb : event.getVariableBindings()) {
                OID oid = vb.getOid();
                if (oid.size() <= entry.size() + 1) {
                    continue;
                }
                int column = oid.get(entry.size());
                OID index = new OID(oid.getValue(), entry.size() + 1, oid.size() - entry.size() - 1);
                columns.put(column, 0);
                byIndex.computeIfAbsent(index, k -> new TreeMap<Integer, VariableBinding>()).put(column, vb);
            }
        }
        List<Integer> order = new ArrayList<Integer>(columns.keySet());
        List<SnmpVarBind[]> read = new ArrayList<SnmpVarBind[]>();
        for (TreeMap<Integer, VariableBinding> cells : byIndex.values()) {
            if (read.size() >= getMaxNumRows()) {
                break;
            }
            SnmpVarBind[] row = new SnmpVarBind[order.size()];
            for (int i = 0; i < row.length; i++) {
                VariableBinding vb = cells.get(order.get(i));
                row[i] = vb == null ? null : new SnmpVarBind(vb);
            }
            read.add(row);
        }
        columnCount = order.size();
        rows = read.toArray(new SnmpVarBind[0][]);
    }
}
