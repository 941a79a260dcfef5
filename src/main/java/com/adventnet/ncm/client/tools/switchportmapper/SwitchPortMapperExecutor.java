/*
 * Runs one switch port mapper scan as a pool task and records its outcome. run calls scan, which
 * builds an SNMP data collection context from the device's connection spec and preloads the
 * switch's existing interface, FDB and VLAN rows. The default collector then fills them and the
 * result is persisted. Afterwards run writes the status, and on success the port counts, to the
 * summary row and to the device's operation status. The class also serves as the context's switch
 * and VLAN retriever. fillSwitchData reads the sysObjectID and calls getVlanVsPortMap, which
 * caches the decoded egress ports in the context so later callers reuse them.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scans one switch: reads it over SNMP with the device's SNMP profile through the default data
 * collector, stores its interfaces, VLANs and learnt MACs, and records SUCCESS or FAILURE in
 * NCMSwitchPortSummary and in the device's operation status. It also reads the system data and
 * the IEEE 802.1Q VLANs of the switch, for switches that have no vendor reader.
 */
public class SwitchPortMapperExecutor implements TaskRunnable, SwitchRetreiver, VLANRetreiver {

    private static final Logger LOGGER = Logger.getLogger(SwitchPortMapperExecutor.class.getName());

    /**
     * The scalar instance of sysObjectID, in the form walk returns it, with its leading dot.
     */
    private static final String SYS_OBJECT_ID = ".1.3.6.1.2.1.1.2.0";

    /** dot1qVlanCurrentEgressPorts, indexed by time mark and VLAN id, a bit per bridge port. */
    private static final String VLAN_EGRESS_PORTS = ".1.3.6.1.2.1.17.7.1.4.2.1.4";

    private final Long resourceId;

    private final String loginName;

    /**
     * stopRunnable writes this from another thread, hence volatile. It is checked only before the
     * scan starts, so a scan already running goes on.
     */
    private volatile boolean stopped;

    public SwitchPortMapperExecutor(Long resourceId, String loginName) {
        this.resourceId = resourceId;
        this.loginName = loginName;
    }

    public void run() {
        // FAILURE is the default, so a task stopped before it began, or a scan that throws, is
        // recorded as failed.
        String status = "FAILURE";
        try {
            if (!stopped) {
                scan();
                status = "SUCCESS";
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Switch port mapper scan of " + resourceId + " failed", e);
        }
        try {
            // Recording runs even after a failed scan. Its own errors are logged and not rethrown,
            // so the worker thread goes on.
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject summary = persistence.get("NCMSwitchPortSummary", new Criteria(new Column("NCMSwitchPortSummary", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
            // This expects a summary row for the resource to exist already.
            Row row = summary.getFirstRow("NCMSwitchPortSummary");
            row.set("STATUS", status);
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // LASTSCANTIME moves on every run; LASTSUCCESSSCAN and the counts change only when the
            // scan succeeded.
            row.set("LASTSCANTIME", now);
            if ("SUCCESS".equals(status)) {
                countPorts(persistence, row);
                row.set("LASTSUCCESSSCAN", now);
            }
            summary.updateRow(row);
            persistence.update(summary);
            // The operation status is set after the summary is stored, so a failure while storing
            // leaves it unchanged.
            DeviceMgmtUtils.getInstance().setOperationStatus(resourceId, DeviceMgmtUtils.SWITCH_PORT_MAPPER_OPERATION_NAME, status, loginName, DeviceMgmtUtils.MAIN_OPERATION);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not record the switch port mapper status of " + resourceId, e);
        }
    }

    /**
     * The switch's ports: used when operationally up with a MAC learnt on them, transient when up
     * with none learnt, available when not up.
     */
    private void countPorts(Persistence persistence, Row summaryRow) throws Exception {
        // The rows are read back from the database, so the counts reflect what scan just
        // persisted.
        DataObject data = persistence.get("NCMSNMPInterface", new Criteria(new Column("NCMSNMPInterface", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        data.merge(persistence.get("NCMFDBTable", new Criteria(new Column("NCMFDBTable", "RESOURCEID"), resourceId, QueryConstants.EQUAL)));
        int total = 0;
        int used = 0;
        int transientPorts = 0;
        // The loop header advances total, once per interface row.
        for (Iterator it = data.getRows("NCMSNMPInterface"); it.hasNext(); total++) {
            Row port = (Row) it.next();
            // Operational status is kept as text, so only "1" counts as up. Any other value, or
            // null, leaves the port available.
            if ("1".equals(port.get("OPERATIONALSTATUS"))) {
                // A port counts as used when any FDB row of this resource has its ifIndex. For
                // example, 10 interfaces with 4 up and MACs learnt and 2 up without any give used
                // 4, transient 2 and available 4.
                if (data.getRows("NCMFDBTable", new Criteria(new Column("NCMFDBTable", "IFINDEX"), port.get("IFINDEX"), QueryConstants.EQUAL)).hasNext()) {
                    used++;
                } else {
                    transientPorts++;
                }
            }
        }
        summaryRow.set("TOTALPORTCOUNT", Integer.valueOf(total));
        summaryRow.set("USEDPORT", Integer.valueOf(used));
        summaryRow.set("TRANSIENTPORT", Integer.valueOf(transientPorts));
        summaryRow.set("AVAILABLEPORT", Integer.valueOf(total - used - transientPorts));
    }

    public void stopRunnable() {
        stopped = true;
    }

    private void scan() throws Exception {
        // The name is stored per thread, so the log lines of this scan carry this switch.
        SPMUtil.setSwitchName(NCMClientUtil.getInstance().getResourceName(resourceId));
        DataObject spec = NCMCredentialUtil.getInstance().getSnmpConnectionSpec(resourceId);
        Row specRow = spec.getFirstRow("SnmpConnectionSpec");
        Row ipRow = spec.getFirstRow("IPParameters");
        DataCollector collector = new DefaultSNMPDataCollector();
        SNMPDCContext context = collector.generateDCContext();
        context.setResourceId(resourceId);
        context.setIpOrHost((String) ipRow.get("RemoteHost"));
        // Port and version override the context's defaults only when the spec sets them.
        if (ipRow.get("RemotePort") != null) {
            context.setPort(((Integer) ipRow.get("RemotePort")).intValue());
        }
        context.setCommunity((String) specRow.get("Community"));
        if (specRow.get("SnmpVersion") != null) {
            context.setSnmpVersion(((Integer) specRow.get("SnmpVersion")).intValue());
        }
        // The v3 table carries only the host.
        Hashtable v3 = new Hashtable();
        v3.put("HOST", context.getIpOrHost());
        context.setSnmpV3Credentials(v3);
        // This executor supplies the sysObjectID and VLAN data; the default retrievers supply the
        // interfaces and the MAC table.
        context.setSwitchRetreiver(this);
        context.setVlanRetreiver(this);
        context.setInterfaceRetreiver(new DefaultInterfaceRetreiver());
        context.setPortMacRetreiver(new DefaultPortMACRetreiver());

        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        // The existing rows of all three tables are loaded into one DataObject, so the collector
        // can update or remove them instead of adding duplicates.
        DataObject data = persistence.get("NCMSNMPInterface", new Criteria(new Column("NCMSNMPInterface", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        data.merge(persistence.get("NCMFDBTable", new Criteria(new Column("NCMFDBTable", "RESOURCEID"), resourceId, QueryConstants.EQUAL)));
        data.merge(persistence.get("NCMSwitchPortVlan", new Criteria(new Column("NCMSwitchPortVlan", "RESOURCEID"), resourceId, QueryConstants.EQUAL)));
        context.setSPMData(data);
        collector.fillSPMData(context, data);
        // The base data holds the interface rows and the deletes, the SPM data the port rows added after.
        persistence.update(context.getSPMBaseData());
        persistence.update(context.getSPMData());
    }

    /** Reads the sysObjectID and whether the switch has 802.1Q VLANs. */
    public void fillSwitchData(SNMPDCContext context) throws Exception {
        // Walking the subtree rooted at sysObjectID returns its .0 instance among the results.
        Map sys = SnmpUtil.walk(context.getIpOrHost(), context.getPort(), context.getCommunity(), context.getSnmpVersion(), context.getRetries(), context.getTimeOut(), ".1.3.6.1.2.1.1.2");
        Object sysOid = sys.get(SYS_OBJECT_ID);
        // The value is stored with exactly one leading dot whether or not the text had one, so
        // "1.3.6" becomes ".1.3.6".
        context.addKeyValue(SwitchPortMapper.SYSOID, sysOid == null ? null : "." + sysOid.toString().replaceFirst("^\\.", ""));
        // ISVLAN is true when at least one VLAN has an egress entry. This call also fills the VLAN
        // cache.
        context.addKeyValue(SwitchPortMapper.ISVLAN, Boolean.valueOf(!getVlanVsPortMap(context).isEmpty()));
    }

    /** Each VLAN id with the bridge ports (as text) of its egress port list. */
    public Map getVlanVsPortMap(SNMPDCContext context) throws Exception {
        Map cached = (Map) context.getValue(SwitchPortMapper.VLAN_PORT);
        // A cached map, even an empty one, is returned as is, so the egress table is walked at
        // most once per context.
        if (cached != null) {
            return cached;
        }
        Map<String, String> egress = SnmpUtil.walk(context.getIpOrHost(), context.getPort(), context.getCommunity(), context.getSnmpVersion(), context.getRetries(), context.getTimeOut(), VLAN_EGRESS_PORTS);
        Map vlanPorts = new HashMap();
        for (Map.Entry<String, String> e : egress.entrySet()) {
            String oid = e.getKey();
            // The VLAN id is the last arc of the instance. The same VLAN under another time mark
            // replaces the earlier entry.
            Integer vlan = Integer.valueOf(oid.substring(oid.lastIndexOf('.') + 1));
            List ports = new ArrayList();
            // The value is read as colon-separated hex octets, and an empty octet counts as zero.
            String[] octets = e.getValue().split(":");
            for (int i = 0; i < octets.length; i++) {
                int bits = octets[i].length() == 0 ? 0 : Integer.parseInt(octets[i], 16);
                for (int b = 0; b < 8; b++) {
                    // The top bit of each octet is its first port. So "C0:01" gives ports 1 and 2
                    // from the first octet and port 16 from the second.
                    if ((bits & (0x80 >> b)) != 0) {
                        ports.add(String.valueOf(i * 8 + b + 1));
                    }
                }
            }
            vlanPorts.put(vlan, ports);
        }
        context.addKeyValue(SwitchPortMapper.VLAN_PORT, vlanPorts);
        return vlanPorts;
    }
}
