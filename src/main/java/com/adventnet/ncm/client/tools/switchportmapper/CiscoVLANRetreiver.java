/*
 * Builds a map from Cisco VLAN number to the interface indexes that belong to it by polling a
 * switch over SNMP, and caches the map in the shared SNMPDCContext. getVlanVsIndexMap walks each
 * ifIndex supplied by the context's interface retriever and reads that index's VLAN type and VLAN
 * id. It then calls updateVlanList to merge in a second table walk, and finally gathers every
 * member index into one set. Each SNMP target comes from a pooled factory through setUpTarget and
 * is handed back after use, and addVlanIndex is the one place entries enter the map.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CiscoVLANRetreiver implements VLANRetreiver {

    Logger logger = Logger.getLogger(CiscoVLANRetreiver.class.getName());

    @Override
    public Map getVlanVsPortMap(SNMPDCContext snmpDC) throws Exception {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Returns the key set of the cached map, so the VLAN numbers are Integer objects and the first
     * call triggers the full SNMP poll.
     */
    public Collection getVlans(SNMPDCContext snmpDC) throws Exception {
        logger.log(Level.FINEST, SPMUtil.getSwitchName() + ":-==============CiscoVLANRetreiver getVlans() Flow Trace=====================");
        Map vlanVsIndex = getVlanVsIndexMap(snmpDC);
        return vlanVsIndex.keySet();
    }

    /**
     * Only the first call for a context polls the switch; later calls find the map under
     * VLAN_INDEX and return it unchanged.
     */
    public Map getVlanVsIndexMap(SNMPDCContext snmpDC) throws Exception {
        Map vlanData = (Map) snmpDC.getValue(SwitchPortMapper.VLAN_INDEX);
        String host = snmpDC.getIpOrHost();

        if (vlanData == null) {
            int port = snmpDC.getPort();
            String community = snmpDC.getCommunity();
            int snmpRetries = snmpDC.getRetries();
            int snmpTimeout = snmpDC.getTimeOut();

            vlanData = new HashMap();

            SnmpTarget target = setUpTarget(host, port, community, snmpRetries,
                    snmpTimeout, snmpDC.getSnmpVersion(), snmpDC.getSnmpV3Credentials());

            // The ifIndex values arrive as strings and are appended to the per-index OIDs below.
            Iterator indexIterator = snmpDC.getInterfaceRetreiver().getInterfaceData(snmpDC, "ifIndex");
            while (indexIterator.hasNext()) {
                String index = (String) indexIterator.next();
                String oid = ".1.3.6.1.4.1.9.9.68.1.2.2.1.1." + index;

                logger.log(Level.FINE, (SPMUtil.getSwitchName() + ":-going to retrieve vlan for index : {0}"), index);
                target.setObjectID(oid);

                try {
                    logger.log(Level.WARNING, (SPMUtil.getSwitchName() + ":-set oid=" + oid + " in target on host{0}"), new Object[]{target.getTargetHost()});
                } catch (Exception ex) {
                    logger.log(Level.WARNING, (SPMUtil.getSwitchName() + ":-...............Exception in target on setting oid=" + oid + "  exception--{0}............"), ex);
                }

                String vlanType = target.snmpGet();

                logger.log(Level.INFO, (SPMUtil.getSwitchName() + "vlantype : {0}"), vlanType);

                // Types 1 and 2 count as membership in either their numeric or their labelled
                // form; a null reply or any other type skips the index without a second get.
                if (vlanType != null && (vlanType.equals("1") || vlanType.equals("2") || vlanType.equals("static(1)") || vlanType.equals("dynamic(2)"))) {
                    target.setObjectID(".1.3.6.1.4.1.9.9.68.1.2.2.1.2." + index);
                    String vlanID = target.snmpGet();
                    logger.log(Level.FINE, (SPMUtil.getSwitchName() + "vlanID for type 1: {0}"), vlanID);
                    // A non-numeric VLAN id makes addVlanIndex throw, which ends the whole poll
                    // before the map is cached.
                    addVlanIndex(vlanData, vlanID, index);

                }

            }

            NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);
            // The map must be stored before updateVlanList runs, because that method reads it back
            // from the context and adds into the same object.
            snmpDC.addKeyValue(SwitchPortMapper.VLAN_INDEX, vlanData);

            logger.log(Level.FINEST, (SPMUtil.getSwitchName() + "VLAN Vs Index  after CISCO VLAN MEMBERSHIP MIB : {0}"), vlanData);
            updateVlanList(snmpDC);
            logger.log(Level.FINEST, (SPMUtil.getSwitchName() + ":- VLAN Vs Index after CISCO VLAN VTP MIB : {0}"), vlanData);

            //set all possible ifindexes in vlan 
            Collection values = vlanData.values();
            // Builds the union of all member indexes, so an index listed under both VLAN 1 and
            // VLAN 10 appears once; when no VLAN was found, IFINDEX_LIST_VLAN is not set.
            if (values != null && values.size() > 0) {
                HashSet vlanIndexes = new HashSet();
                Iterator ifIterator = values.iterator();
                while (ifIterator.hasNext()) {
                    Collection ifList = (Collection) ifIterator.next();
                    vlanIndexes.addAll(ifList);
                }
                logger.log(Level.FINEST, (SPMUtil.getSwitchName() + ":- IFINDEXES in VLAN : {0}"), vlanIndexes);
                snmpDC.addKeyValue(SwitchPortMapper.IFINDEX_LIST_VLAN, vlanIndexes);
            }

        }


        logger.log(Level.FINEST, (SPMUtil.getSwitchName() + ":- ------------------- getVlanVsIndexMap() in host-->{0} vlanData-->{1}----------"),
                new Object[]{host, vlanData});

        return vlanData;
    }

    /**
     * Takes a pooled target. For version 3 that target is returned at once and replaced by a new
     * v3 target from SnmpPing, whose table-creation result is checked. For other versions only 0
     * and 1 set the version explicitly, and host, port, community, retries and timeout are
     * applied. Callers must give the target back to the factory.
     */
    private SnmpTarget setUpTarget(String host, int port, String community, int snmpRetries, int snmpTimeout, int snmpVersion, Hashtable v3Credentials) {
        logger.log(Level.WARNING, (SPMUtil.getSwitchName() + ":- setUpTarget() in host-->{0} snmpVersion-->{1}"), new Object[]{host, snmpVersion});
        SnmpTarget target = NetUtilsSnmpTargetFactory.getInstance().getSnmpTarget();

        if (snmpVersion == 3) {
            SnmpPing snmpPing = new SnmpPing();
            NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);
            target = snmpPing.getSnmpV3Taraget(port, snmpRetries, snmpTimeout, v3Credentials);
            int ret = target.create_v3_tables();
            snmpPing.checkSnmpResponse(ret, "From spm$ setUpTarget()", target.getErrorString());
        } else {
            if (snmpVersion == 0) {
                target.setSnmpVersion(0);
            } else if (snmpVersion == 1) {
                target.setSnmpVersion(1);
            }
            target.setTargetHost(host);
            target.setTargetPort(port);
            target.setCommunity(community);
            target.setRetries(snmpRetries);
            target.setTimeout(snmpTimeout);

        }
        return target;
    }

    private void updateVlanList(SNMPDCContext snmpDC) throws Exception {
        Map vlanData = (Map) snmpDC.getValue(SwitchPortMapper.VLAN_INDEX);
        String host = snmpDC.getIpOrHost();

        int port = snmpDC.getPort();
        String community = snmpDC.getCommunity();
        int snmpRetries = snmpDC.getRetries();
        int snmpTimeout = snmpDC.getTimeOut();

        SnmpTarget target = setUpTarget(host, port, community, snmpRetries,
                snmpTimeout, snmpDC.getSnmpVersion(), snmpDC.getSnmpV3Credentials());

        try {
            String[] oids = {".1.3.6.1.4.1.9.9.46.1.3.1.1.2", ".1.3.6.1.4.1.9.9.46.1.3.1.1.18"};
            target.setObjectIDList(oids);

            logger.log(Level.ALL, (SPMUtil.getSwitchName() + ":-----------------In updateVlanList()-----------------------"));
            SnmpVarBind[][] snmpVarBind = target.snmpGetAllVariableBindings();
            if (snmpVarBind != null) {
                for (int i = 0; i < snmpVarBind.length; i++) {
                    String oidStr = snmpVarBind[i][0].getObjectID().toString();
                    // The VLAN number is the last arc of the first column's OID, so an OID ending
                    // in .1.10 gives 10; the second column's value in the same row is taken as the
                    // ifIndex.
                    String vlanID = oidStr.substring((oidStr.lastIndexOf(".") + 1), (oidStr.length()));
                    logger.log(Level.FINEST, (SPMUtil.getSwitchName() + ":- updateVlanList() : vlanID : " + vlanID));
                    SnmpVar snmpVar = snmpVarBind[i][1].getVariable();
                    String index = snmpVar.getVarObject().toString();
                    logger.log(Level.FINEST, (SPMUtil.getSwitchName() + ":- updateVlanList() : index : " + index));
                    addVlanIndex(vlanData, vlanID, index);
                }
            }
        } catch (Exception e) {
            // A failed walk is logged and ignored, which leaves the map holding only the entries
            // from the membership poll.
            logger.log(Level.ALL, (SPMUtil.getSwitchName() + ":-.......................Exception in target.snmpGetAllVariableBindings() on   CISCO VLAN VTP MIB.................. "));
            e.printStackTrace();
        }

        NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);
    }

    /**
     * Files the index under the VLAN parsed as an Integer, so "10" and "010" share a key. Null or
     * empty inputs are ignored, repeated indexes are kept once per list, and a non-numeric VLAN
     * string throws NumberFormatException.
     */
    private void addVlanIndex(Map map, String vlanStr, String index) {
        if (index != null && !index.equals("") && vlanStr != null && !vlanStr.equals("")) {

            Integer vlan = new Integer(vlanStr);
            List indexList = (List) map.get(vlan);
            if (indexList == null) {
                indexList = new ArrayList();
                map.put(vlan, indexList);
            }
            if (!indexList.contains(index)) {
                indexList.add(index);
            }
        }
    }
}
