/*
 * Holds the shared settings for switch port mapping and starts the mapping work for a set of
 * resources. The settings are integer keys, column and alias name arrays, status strings, SNMP OID
 * constants, and maps from OIDs to MIB object names. The first getInstance call creates the single
 * instance and loads a fixed list of MIB modules into the static mibOperations.
 * populateSwitchPortMapperData uses setInprogressStatusForSPM to write an INPROGRESS row in
 * NCMSwitchPortSummary for each resource that isSwitch accepts. It then submits one
 * SwitchPortMapperExecutor per accepted resource to the shared scheduled executor and returns
 * without waiting for them.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.mibs.MibOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwitchPortMapper {
    private static SwitchPortMapper switchPortMapper = null;
    public static Persistence persistence = null;
    /**
     * Each of these keys is created with new Integer, so it is a distinct object; compare them
     * with equals, because == against another Integer of the same value can be false.
     */
    public static final Integer PORT_IFINDEX = new Integer(1);
    public static final Integer RESOURCEID = new Integer(101);
    public static final Integer SYSDATA = new Integer(2);
    public static final Integer SYSOID = new Integer(3);
    public static final Integer IPADDRESS = new Integer(4);
    public static final Integer MACADDRESS = new Integer(401);
    public static final Integer CONFIG_DATA = new Integer(5);
    public static final Integer INDEX_PORT = new Integer(6);
    public static final Integer PORT_INDEX = new Integer(7);
    public static final Integer VLANLIST = new Integer(8);
    public static final Integer VLAN_PORT = new Integer(9);
    public static final Integer VLAN_INDEX = new Integer(10);
    public static final Integer IFINDEX_DATA = new Integer(11);
    public static final Integer IF_X_INDEX_DATA = new Integer(12);
    public static final Integer IFINDEX_LIST = new Integer(110);
    public static final Integer IFINDEX_LIST_VLAN = new Integer(111);
    public static final Integer ISVLAN = new Integer(102);
    public static final Integer SYSUPTIME = new Integer(13);
    public static final Integer SYSUPTIME_ORIGINAL = new Integer(131);
    public static final Integer LISTENER_LIST = new Integer(14);
    public static final Integer VLAN_NAME = new Integer(15);
    public static final Integer DUPLEX = new Integer(16);

    public static final String[] COLUMNALIASNAMES = {
        "IfIndex",
        "IfName",
        "IfDescr",
        "ifAlias",
        "IfType",
        "IfSpeed",
        "Status",
        "Admin status",
        "Availability",
        "Location",
        "MAC Address",
        "IP Address",
        "DNS Name",
        "VLan",
        "VLanName"
    };

    public static final String[] COLUMNALIASNAMES_MC = {
        "IfIndex",
        "MAC Address",
        "IP Address",
        "DNS Name",
        "VLan"
    };
    /**
     * Index-aligned with SEARCHCOLUMNALIASNAMES; both hold 13 entries, so entry i here is shown
     * under alias i (for example, PORTNO is shown as Port). The seventh entry is a quoted
     * table-qualified column, unlike the plain column names around it.
     */
    public static final String[] SEARCHCOLUMNNAMES = new String[]{
        "IFINDEX",
        "IFSPEED",
        "IFDESCR",
        "IFTYPE",
        "PORTNO",
        "OPERATIONALSTATUS",
        "\"IntegerCategorySet\".\"DESCRIPTION\"",
        "LOCATION",
        "MACADDRESS",
        "IPADDRESS",
        "DNSNAME",
        "VLAN",
        "SWITCHNAME"
    };
    
    public static final String[] SEARCHCOLUMNALIASNAMES = new String[]{
        "IfIndex",
        "IfSpeed",
        "IfDescr",
        "IfType",
        "Port",
        "Status",
        "Availability",
        "Location",
        "MAC Address",
        "IP Address",
        "DNS Name",
        "VLAN",
        "Switch Name"
    };

    /**
     * These strings are built with new String, so they are distinct objects and must be compared
     * with equals.
     */
    public static final String SP_USED = new String("Used");
    public static final String SP_AVAILABLE = new String("Available");
    public static final String SP_TRANSIENT = new String("Transient");
    public static final String SP_NA = new String("[NA]");

    //Admin status
    public static final Integer SP_UP = new Integer(1);
    public static final Integer SP_DOWN = new Integer(2);
    public static final Integer SP_TESTING = new Integer(3);

    public static final String SAVEADDNEWGROUP = "saveAddNewGroup";
    public static final String SAVEMODIFYGROUP = "saveModifyGroup";
    public static final String SAVEADDGROUP = "saveAddGroup";
    //SwitchPortMapper Debug Flag
    public static Boolean spmdebug = null;
    /**
     * Stays null unless the spm.old system property is set, so readers must handle null as well as
     * true and false.
     */
    public static Boolean spmOld = null;
    private static Logger logger = Logger.getLogger(SwitchPortMapper.class.getName());

    /**
     * Double-brace initialisation makes each map an anonymous HashMap subclass; final only fixes
     * the reference, so entries can still be changed at runtime. Keys are dotted OIDs with a
     * leading dot, and values are the MIB object names.
     */
    public static final Map<String, String> SWITCH_SYSTEM_DATA_OIDS = new HashMap<String, String>() {
        {
            put(".1.3.6.1.2.1.1.3.0", "SysUpTime");
        }
    };

    public static final Map<String, String> SWITCH_PORT_IF_OIDS = new HashMap<String, String>() {
        {
            put(".1.3.6.1.2.1.17.1.4.1.1", "dot1dBasePort");
            put(".1.3.6.1.2.1.17.1.4.1.2", "dot1dBasePortIfIndex");
        }
    };

    
    /**
     * Columns of the BRIDGE-MIB forwarding table, which link learned MAC addresses to bridge port
     * numbers.
     */
    public static final Map<String, String> SWITCH_PORT_MAC_OIDS = new HashMap<String, String>() {
        {
            put(".1.3.6.1.2.1.17.4.3.1.1", "dot1dTpFdbAddress");
            put(".1.3.6.1.2.1.17.4.3.1.2", "dot1dTpFdbPort");
            put(".1.3.6.1.2.1.17.4.3.1.3", "dot1dTpFdbStatus");
        }
    };
    
    
    public static final Map<String, String> SWITCH_IF_OIDS = new HashMap<String, String>() {
        {
            put(".1.3.6.1.2.1.2.2.1.1", "ifIndex");
            put(".1.3.6.1.2.1.2.2.1.2", "ifDescr");
            put(".1.3.6.1.2.1.2.2.1.3", "ifType");
            put(".1.3.6.1.2.1.2.2.1.5", "ifSpeed");
            put(".1.3.6.1.2.1.2.2.1.6", "ifPhysAddress");
            put(".1.3.6.1.2.1.2.2.1.7", "ifAdminStatus");
            put(".1.3.6.1.2.1.2.2.1.8", "OperationalStatus");
            put(".1.3.6.1.2.1.2.2.1.9", "ifLastChange");
        }
    };


    /**
     * Pairs ifIndex from ifTable with the ifName and ifAlias columns of ifXTable, so interface
     * names can be matched to interface rows by index.
     */
    public static final Map<String, String> SWITCH_IFX_OIDS = new HashMap<String, String>() {
        {
            put(".1.3.6.1.2.1.2.2.1.1", "ifIndex");
            put(".1.3.6.1.2.1.31.1.1.1.1", "ifName");
            put(".1.3.6.1.2.1.31.1.1.1.18", "ifAlias");
        }
    };

    /**
     * Table roots for walks; IF_LASTCHANGE ends with a dot so that an ifIndex can be appended to
     * address one instance, for example the constant followed by 5 for interface 5.
     */
    public static final String IF_TABLE = ".1.3.6.1.2.1.2.2";
    public static final String IF_LASTCHANGE = ".1.3.6.1.2.1.2.2.1.9.";
    public static final String PORT_TABLE = ".1.3.6.1.2.1.17.1.4";
    public static final String IF_X_TABLE = ".1.3.6.1.2.1.31.1.1";
    public static final String VLAN_TABLE = ".1.3.6.1.2.1.17.7.1.4.5";
    public static final String VLAN_ID = ".1.3.6.1.2.1.17.7.1.4.5.1.1";
    public static final String PORT_MACADDRESS_TABLE = ".1.3.6.1.2.1.17.4.3";
    public static final String NET_TO_MEDIA_TABLE = ".1.3.6.1.2.1.4.22";
    public static final String SYS_UPTIME = ".1.3.6.1.2.1.1.3.0";
    /**
     * A VLAN membership table under the Cisco enterprise subtree (.1.3.6.1.4.1.9), unlike the
     * standard Q-BRIDGE VLAN_TABLE above.
     */
    public static final String VLAN_MEMBERSHIP_TABLE=".1.3.6.1.4.1.9.9.68.1.2.2";

    /**
     * There is a single instance, so every caller of getInstance shares this list.
     */
    public ArrayList vlanList = new ArrayList();

    /**
     * Reassigns the static persistence field, which isSwitch depends on. Boolean.valueOf of an
     * absent property yields false, so spmdebug is never left null after construction.
     */
    private SwitchPortMapper() throws Exception {
        persistence = NCMLookupUtil.getInstance().getPersistence();
        if (spmdebug == null) {
            spmdebug = Boolean.valueOf(System.getProperty("spm.debug"));
        }
        if (spmOld == null && System.getProperty("spm.old") != null) {
            spmOld = Boolean.valueOf(System.getProperty("spm.old").toString());
        }
    }

    public static MibOperations mibOperations = null;

    /**
     * The first call builds the instance and then loads the MIB modules in list order. A loading
     * exception is only logged, so the instance is still returned; any modules after the failing
     * one in the list stay unloaded.
     */
    public static SwitchPortMapper getInstance() throws Exception {
        if (switchPortMapper == null) {
            switchPortMapper = new SwitchPortMapper();
            mibOperations = new MibOperations();
            try {
                List<String> mibsList = new ArrayList<String>();
                mibsList.add("RFC1213-MIB");
                mibsList.add("BRIDGE-MIB");
                mibsList.add("IANAifType-MIB");
                mibsList.add("SNMPv2-MIB");
                mibsList.add("IF-MIB");
                mibsList.add("P-BRIDGE-MIB");
                mibsList.add("Q-BRIDGE-MIB");
                mibsList.add("RMON2-MIB");
                mibsList.add("RMON-MIB");
                mibsList.add("TOKEN-RING-RMON-MIB");
                mibsList.add("SNMP-FRAMEWORK-MIB");
                mibsList.add("CISCO-VLAN-MEMBERSHIP-MIB");
                mibsList.add("CISCO-VTP-MIB");
                mibsList.add("CISCO-TC");
                mibsList.add("CISCO-SMI");
                Iterator<String> itr = mibsList.iterator();
                while (itr.hasNext()) {
                    String FS = System.getProperty("file.separator");
                    // Each module is loaded by a quoted absolute path built as
                    // SERVER_HOME/protocol/mibs/<module name>, for example
                    // SERVER_HOME/protocol/mibs/BRIDGE-MIB on a system whose separator is /.
                    mibOperations.loadMibModules("\"" + NCMServerUtil.SERVER_HOME + FS
                            + "protocol" + FS + "mibs" + FS
                            + itr.next() + "\"");
                }
                logger.finest("MIBS Loaded successfully");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error loading MIBs : ", ex);
            }
        }
        return switchPortMapper;
    }

    /**
     * The filtered list from setInprogressStatusForSPM replaces the argument, so non-switch
     * resources are neither marked in progress nor submitted. execute only queues each task, so
     * this method returns before any mapping runs.
     */
    public void populateSwitchPortMapperData(List resourceIdList, String loginName) throws Exception {
        resourceIdList = setInprogressStatusForSPM(resourceIdList);
        DeviceMgmtUtils.getInstance().setInprogressStatusForOperation((Long[]) resourceIdList.toArray(new Long[resourceIdList.size()]), loginName, "SwitchPortMapperExecution");
        Long resourceId = null;
        Iterator itr = resourceIdList.iterator();
        while (itr.hasNext()) {
            resourceId = (Long) itr.next();
            logger.log(Level.FINEST, "Going to execute switch port mapper population for the resourceid=" + resourceId);
            SwitchPortMapperExecutor executor = new SwitchPortMapperExecutor(resourceId, loginName);
            ScheduledThreadPoolExecutor scheduledExecutor = NCMClientUtil.getInstance().getScheduledExecutor();
            scheduledExecutor.execute(executor);
            logger.log(Level.FINEST, "Successfully started switch port mapper population for the resourceid=" + resourceId);
        }
    }


    /**
     * Fetches the summary rows for all requested ids in one IN query on a new-transaction
     * persistence. It sets STATUS to INPROGRESS on each switch's existing row, or adds a row if
     * there is none, and commits every change in the single update at the end. Example: for input
     * [10, 11] where 11 is not a switch, only resource 10's row is written and [10] is returned,
     * keeping the input order.
     */
    public List setInprogressStatusForSPM(List resourceIdList) throws Exception {
        Criteria rescri = new Criteria(new Column("NCMSwitchPortSummary", "RESOURCEID"), ((Long[])resourceIdList.toArray(new Long[resourceIdList.size()])), QueryConstants.IN);
        Persistence persistenceNT = NCMLookupUtil.getInstance().getNewTxnPersistence();
        DataObject dobj = persistenceNT.get("NCMSwitchPortSummary", rescri);
        Row summaryRow = null;
        Long resourceId = null;
        boolean isRowAvailable = false;
        String stat = "INPROGRESS";
        List newResourceIdList = new ArrayList();
        Iterator itr = resourceIdList.iterator();
        while (itr.hasNext()) {
            resourceId = (Long) itr.next();
            boolean isSwitch = isSwitch(resourceId);
            if (!isSwitch) {
                continue;
            }
            summaryRow = new Row("NCMSwitchPortSummary");
            summaryRow.set("RESOURCEID", new Long(resourceId.longValue()));
            // findRow looks only in the rows fetched above; a null result means the switch has no
            // summary row yet, so a new one is built and later added instead of updated.
            summaryRow = dobj.findRow(summaryRow);
            if (summaryRow == null) {
                isRowAvailable = false;
                summaryRow = new Row("NCMSwitchPortSummary");
                summaryRow.set("RESOURCEID", new Long(resourceId.longValue()));
            } else {
                isRowAvailable = true;
            }
            summaryRow.set("STATUS", stat);
            if (isRowAvailable) {
                dobj.updateRow(summaryRow);
            } else {
                dobj.addRow(summaryRow);
            }
            newResourceIdList.add(resourceId);
        }
        dobj = persistenceNT.update(dobj);
        logger.log(Level.FINEST, "SwitchPortSummary Inprogress status updated successfully.");
        return newResourceIdList;
    }


    /**
     * To check if the resource is switch or not
     */
    public boolean isSwitch(Long resourceId) throws Exception {
        Row resRow = new Row("Resources");
        resRow.set("RESOURCEID", resourceId);
        boolean isSwitch = false;
        // Reads the resource's personality names through the static persistence set by the
        // constructor. An empty list leaves the result false.
        List resList = persistence.getPersonalities(resRow);
        for (int i = 0; i < resList.size(); i++) {
            // Accepts a personality whose name contains Switch anywhere (so a name such as
            // CoreSwitch matches) or is exactly SlimLine; the first match ends the scan.
            if ((((String) resList.get(i)).contains("Switch")) || (((String) resList.get(i)).equals("SlimLine"))) {
                isSwitch = true;
                break;
            }
        }
        return isSwitch;
    }
}
