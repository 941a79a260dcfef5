package com.adventnet.ncm.deviceconfig.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The progress of the discovery tasks: a task (NCMDiscoveryTask) holds one state row per address
 * (NCMDiscoveryStateHolder, joined by NCMDiscoveryTaskMapper) that the discovery steps update as
 * they learn about the address; a task is done once none of its addresses is in progress.
 */
public class MessageBoard {

    public static final String INPROGRESS = "INPROGRESS";

    private static MessageBoard instance;

    /** The address of each address being discovered, with the task it belongs to. */
    private final Map<String, Long> taskOfAddress = new HashMap<String, Long>();

    /** The SNMP settings each running task was started with. */
    private final Map<Long, HashMap> snmpProperties = new HashMap<Long, HashMap>();

    public static synchronized MessageBoard getInstance() {
        if (instance == null) {
            instance = new MessageBoard();
        }
        return instance;
    }

    private Persistence persistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    /** Stores a new task for the addresses, each address in the given status. */
    public DataObject addDiscoveryTaskInfo(String taskName, List ipAddresses, String status) throws Exception {
        DataObject dobj = persistence().constructDataObject();
        Row task = new Row("NCMDiscoveryTask");
        task.set("DESCRIPTION", taskName);
        task.set("TASKSTATUS", status);
        task.set("CREATEDTIME", new Timestamp(System.currentTimeMillis()));
        dobj.addRow(task);
        for (Object ip : ipAddresses) {
            Row state = new Row("NCMDiscoveryStateHolder");
            state.set("IPADDRESS", ip.toString());
            state.set("HOSTNAME", ip.toString());
            state.set("DISCOVERYSTATUS", status);
            state.set("DESCRIPTION", "");
            dobj.addRow(state);
            Row map = new Row("NCMDiscoveryTaskMapper");
            map.set("TASKID", task.get("TASKID"));
            map.set("DISCOVERYID", state.get("DISCOVERYID"));
            dobj.addRow(map);
        }
        return persistence().add(dobj);
    }

    public DataObject addDiscoveryTaskInfo(String taskName, ArrayList ipAddresses, String status) throws Exception {
        return addDiscoveryTaskInfo(taskName, (List) ipAddresses, status);
    }

    /** Takes the stored task's addresses as the ones now being discovered. */
    public synchronized void handleStateInfo(DataObject taskDO) throws Exception {
        Long taskId = (Long) taskDO.getFirstValue("NCMDiscoveryTask", "TASKID");
        for (Iterator it = taskDO.getRows("NCMDiscoveryStateHolder"); it.hasNext(); ) {
            taskOfAddress.put((String) ((Row) it.next()).get("IPADDRESS"), taskId);
        }
    }

    public synchronized void setSnmpPropertiesInMemory(Long taskId, HashMap snmpValues) {
        snmpProperties.put(taskId, snmpValues);
    }

    /** Copies the properties (DISCOVERYSTATUS, DESCRIPTION, …) to the state row of the address being discovered. */
    public synchronized void updateInprogressValues(String ipAddress, Properties values) throws Exception {
        Long taskId = taskOfAddress.get(ipAddress);
        if (taskId == null) {
            return;
        }
        DataObject dobj = stateRows(taskId);
        for (Iterator it = dobj.getRows("NCMDiscoveryStateHolder"); it.hasNext(); ) {
            Row row = (Row) it.next();
            if (ipAddress.equals(row.get("IPADDRESS"))) {
                for (String name : values.stringPropertyNames()) {
                    row.set(name, values.getProperty(name));
                }
                dobj.updateRow(row);
            }
        }
        persistence().update(dobj);
        if (!INPROGRESS.equals(values.getProperty("DISCOVERYSTATUS", INPROGRESS))) {
            taskOfAddress.remove(ipAddress);
        }
    }

    /** Marks each running task whose addresses are all done as COMPLETED. */
    public synchronized void setTaskStatus() throws Exception {
        for (Long taskId : new ArrayList<Long>(snmpOrAddressTasks())) {
            HashMap progress = getTaskProgress(taskId.toString());
            if (!progress.containsKey(INPROGRESS)) {
                DataObject task = persistence().get("NCMDiscoveryTask", new Criteria(new Column("NCMDiscoveryTask", "TASKID"), taskId, QueryConstants.EQUAL));
                Row row = task.getFirstRow("NCMDiscoveryTask");
                if (INPROGRESS.equals(row.get("TASKSTATUS"))) {
                    row.set("TASKSTATUS", "COMPLETED");
                    task.updateRow(row);
                    persistence().update(task);
                }
                snmpProperties.remove(taskId);
                taskOfAddress.values().removeAll(Collections.singleton(taskId));
            }
        }
    }

    private List<Long> snmpOrAddressTasks() {
        List<Long> tasks = new ArrayList<Long>(snmpProperties.keySet());
        for (Long id : taskOfAddress.values()) {
            if (!tasks.contains(id)) {
                tasks.add(id);
            }
        }
        return tasks;
    }

    private DataObject stateRows(Long taskId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMDiscoveryTaskMapper"));
        query.addSelectColumn(new Column("NCMDiscoveryTaskMapper", "*"));
        query.addSelectColumn(new Column("NCMDiscoveryStateHolder", "*"));
        query.addJoin(new Join("NCMDiscoveryTaskMapper", "NCMDiscoveryStateHolder", new String[]{"DISCOVERYID"}, new String[]{"DISCOVERYID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("NCMDiscoveryTaskMapper", "TASKID"), taskId, QueryConstants.EQUAL));
        return persistence().get(query);
    }

    /** How many addresses of the task are in each discovery status (only statuses that occur). */
    public HashMap getTaskProgress(String taskId) throws Exception {
        HashMap counts = new HashMap();
        DataObject dobj = stateRows(Long.valueOf(taskId));
        if (dobj.containsTable("NCMDiscoveryStateHolder")) {
            for (Iterator it = dobj.getRows("NCMDiscoveryStateHolder"); it.hasNext(); ) {
                Object status = ((Row) it.next()).get("DISCOVERYSTATUS");
                Integer n = (Integer) counts.get(status);
                counts.put(status, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
            }
        }
        return counts;
    }

    /** The IPv4 addresses from the start to the end address, both included. */
    public List getDiscoverDeviceRange(String startAddress, String endAddress) {
        long start = toLong(startAddress);
        long end = toLong(endAddress);
        List list = new ArrayList();
        for (long a = start; a <= end; a++) {
            list.add(((a >> 24) & 255) + "." + ((a >> 16) & 255) + "." + ((a >> 8) & 255) + "." + (a & 255));
        }
        return list;
    }

    private static long toLong(String address) {
        String[] parts = address.trim().split("\\.");
        long value = 0;
        for (String p : parts) {
            value = (value << 8) | Integer.parseInt(p);
        }
        return value;
    }

    /**
     * Whether discovery can't manage the discovered device: discovery knows a device by its system
     * object id, which ties it to a device template (NCMResourcesInfo); one without it is not supported.
     */
    public boolean isDiscoveryNotSupportedPersonality(DataObject resourceDO) throws Exception {
        return !resourceDO.containsTable("NCMResourcesInfo") || resourceDO.getFirstValue("NCMResourcesInfo", "DEVICETEMPLATEID") == null;
    }

    /** Whether a device with the address is in the inventory. */
    public boolean isAvailableResource(String ipAddress) throws Exception {
        return !NCMCredentialUtil.getInstance().getResourceIdsForIpAddresses(new String[]{ipAddress}).isEmpty();
    }

    /**
     * The address the device is managed at: the remote host of its SNMP connection, else the
     * address of its primary interface; null when it has neither.
     */
    public String getIpAddress(Long resourceId) throws Exception {
        DataObject spec = NCMCredentialUtil.getInstance().getSnmpConnectionSpec(resourceId);
        if (spec.containsTable("IPParameters")) {
            return (String) spec.getFirstValue("IPParameters", "RemoteHost");
        }
        SelectQuery query = new SelectQueryImpl(new Table("NEComponent"));
        query.addSelectColumn(new Column("IPv4Address", "*"));
        query.addJoin(new Join("NEComponent", "NEInterface", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("NEInterface", "IPv4Address", new String[]{"NEINTERFACEADDRESSID"}, new String[]{"ADDRESSID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("NEComponent", "NETWORKELEMENTID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("NEInterface", "ISPRIMARY"), Boolean.TRUE, QueryConstants.EQUAL)));
        DataObject address = persistence().get(query);
        return address.containsTable("IPv4Address") ? (String) address.getFirstValue("IPv4Address", "ADDRESS") : null;
    }

    public String getIpAddress(long resourceId) throws Exception {
        return getIpAddress(Long.valueOf(resourceId));
    }
}
