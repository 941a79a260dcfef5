/*
 * Collects, for one switch reached over SNMP, which MAC addresses are seen on which interface and
 * which VLANs each interface is in, and writes them as NCMFDBTable and NCMSwitchPortVlan rows into
 * a DataObject. getIndexPortMap fetches interface data once and caches both the index-to-port and
 * port-to-index maps in the shared SNMPDCContext, so later calls and getPortIndexMap reuse them.
 * fillPortMacData drives the rest: it indexes the existing VLAN rows in CacheSPMVlanDO, adds rows
 * from the context's VLAN retriever, gathers port MACs from the bridge table and, for VLAN
 * switches, the Q-BRIDGE table, then flags interfaces with several VLAN rows. fillPortMacData
 * needs IFINDEX_LIST, SYSOID and ISVLAN already set in the context.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPortMACRetreiver implements PortMacRetreiver {

    Logger logger = Logger.getLogger(DefaultPortMACRetreiver.class.getName());

    /**
     * Returns the map cached in the context under INDEX_PORT when present; otherwise walks
     * SWITCH_PORT_IF_OIDS over SNMP and splits the result with SPMUtil.getIndexPortMaps, storing
     * element 0 as INDEX_PORT (and returning it) and element 1 as PORT_INDEX. The cache check
     * looks at INDEX_PORT alone, so if that key is set without PORT_INDEX, no fetch happens and
     * PORT_INDEX stays unset.
     */
    public Map getIndexPortMap(SNMPDCContext context) throws Exception {
        logger.log(Level.ALL, SPMUtil.getSwitchName() + ":-############################## Inside getIndexPortMap ##########################");
        Map indexMap = (Map) context.getValue(SwitchPortMapper.INDEX_PORT);
        logger.log(Level.ALL, SPMUtil.getSwitchName() + ":-Available indexPort------------->" + indexMap);
        Map snmpData = null;
        if (indexMap == null) {
            int snmpVersion = context.getSnmpVersion();
            Hashtable snmpV3Credentials = null;
            // Credentials are read only for version 3; any other version passes null credentials
            // to the fetch.
            if (snmpVersion == 3) {
                snmpV3Credentials = context.getSnmpV3Credentials();
            }
            logger.log(Level.FINEST, SPMUtil.getSwitchName() + ":-Flow trace snmpVersion--> {1} getIpOrHost-->{1} ",new Object[]{snmpVersion,context.getIpOrHost()});

            // The system property ncm.SNMP_SCAN_TYPE picks the fetch style: the default
            // "snmptarget" uses grouped requests on the common thread pool, and any other value
            // uses a plain table walk. getPortMacMap makes the same choice.
            String scanType = System.getProperty("ncm.SNMP_SCAN_TYPE", "snmptarget");
            if (scanType.equals("snmptarget")) {
                snmpData = SnmpUtilities.getInstance().getGroupSnmpData(context.getIpOrHost(), context.getCommunity(), context.getPort(), context.getRetries(), context.getTimeOut(), SwitchPortMapper.SWITCH_PORT_IF_OIDS, CommonUtil.getCommonThreadPool(), "default", false, true, snmpV3Credentials, snmpVersion);
            } else {
                snmpData = SnmpUtilities.getInstance().getSnmpTableData(context.getIpOrHost(), context.getCommunity(), context.getPort(), context.getRetries(), context.getTimeOut(), SwitchPortMapper.SWITCH_PORT_IF_OIDS, false, true, snmpV3Credentials, snmpVersion);
            }
            logger.log(Level.FINEST, "{0} fetched SwitchPortIfData  data :-->{1} snmpVersion -->{2}",new Object[]{SPMUtil.getSwitchName(),snmpData,snmpVersion});
            Map[] indexPortMaps = SPMUtil.getIndexPortMaps(snmpData);
            indexMap = indexPortMaps[0];
            logger.log(Level.FINEST, "{0} calling filling switchinterfacedata : indexMap {1} : portIndex {2}",new Object[]{SPMUtil.getSwitchName(),indexPortMaps[0],indexPortMaps[1]});
            // Both directions are stored so that getPortIndexMap can answer from PORT_INDEX
            // without a second SNMP walk.
            context.addKeyValue(SwitchPortMapper.INDEX_PORT, indexPortMaps[0]);
            context.addKeyValue(SwitchPortMapper.PORT_INDEX, indexPortMaps[1]);
        }
        return indexMap;
    }

    /**
     * On a miss this calls getIndexPortMap only for its side effect of filling PORT_INDEX, then
     * rereads the context, so the result can still be null when INDEX_PORT was cached without
     * PORT_INDEX.
     */
    public Map getPortIndexMap(SNMPDCContext context) throws Exception {
        Map portMap = (Map) context.getValue(SwitchPortMapper.PORT_INDEX);

        if (portMap == null) {
            getIndexPortMap(context);
            portMap = (Map) context.getValue(SwitchPortMapper.PORT_INDEX);
        }
        return portMap;
    }

    /**
     * In-memory index over the NCMSwitchPortVlan rows of a DataObject, keyed first by column 3
     * (the interface index) and then by the VLAN value, so lookups avoid scanning the DataObject.
     * Only rows added through addRow enter both the index and the wrapped DataObject; rows added
     * to the DataObject directly are not indexed.
     */
    class CacheSPMVlanDO {

        DataObject wdo;
        HashMap indexSPM = new HashMap();

        CacheSPMVlanDO(DataObject inDo) throws Exception {
            wdo = inDo;
            Iterator iter = inDo.getRows("NCMSwitchPortVlan");
            while (iter.hasNext()) {
                Row nxt = (Row) iter.next();
                indexSPMVlanRow(nxt);
            }
        }

        //indexSPMVlanRow() is used for initially adding the rows/ updation

        private void indexSPMVlanRow(Row nxt) {

            // findRow reads the VLAN by position 4 while this reads it by name, so position 4 and
            // "VLAN" must be the same column for lookups to match what was indexed.
            Object indexObj = nxt.get(3);
            Object vlan = nxt.get("VLAN");
            HashMap indexVlanMap = (HashMap) indexSPM.get(indexObj);
            if (indexVlanMap == null) {
                indexVlanMap = new HashMap();
                indexSPM.put(indexObj, indexVlanMap);
            }
            Row currRow = (Row) indexVlanMap.get(vlan);
            // A second row with the same index and VLAN throws; a null VLAN is a normal HashMap
            // key, so each index can hold at most one null-VLAN row. fillPortMacData avoids the
            // throw by calling findRow before addRow.
            if (currRow != null) {
                throw new RuntimeException(SPMUtil.getSwitchName() + ":-already indexed : " + nxt);
            }
            indexVlanMap.put(vlan, nxt);
        }

        /**
         * Indexing runs before wdo.addRow, so a duplicate throws before the DataObject is changed.
         */
        void addRow(Row nxt) throws DataAccessException {
            if (nxt.getTableName().equals("NCMSwitchPortVlan")) {
                indexSPMVlanRow(nxt);
            }
            wdo.addRow(nxt);
        }
        /*
         * findRow returns only NCMSwitchPortVlan row.If supplied row is not of
         * that type then null will be returned.
         */

        Row findRow(Row criRow) throws DataAccessException {
            // For a criteria row with index 103 and VLAN 5, this returns the indexed row stored
            // under indexSPM[103][5], or null if either level is missing.
            if (criRow.getTableName().equals("NCMSwitchPortVlan")) {
                Object indexObj = criRow.get(3);
                Object colObj = criRow.get(4);
                HashMap indexVlanMap = (HashMap) indexSPM.get(indexObj);
                if (indexVlanMap == null) {
                    return null;
                }
                Row row = (Row) indexVlanMap.get(colObj);
                return row;
            }
            return null;
        }

        /* Returns NCMSwitchPortVlan rows with the specified index field */
        Collection getByIFIndex(Integer index) throws DataAccessException {
            // The key must equal the column 3 values as stored (an Integer here); the result is
            // the inner map's values view, or null when no row has this index.
            HashMap indexVlanMap = (HashMap) indexSPM.get(index);
            if (indexVlanMap == null) {
                return null;
            }
            return indexVlanMap.values();
        }
    }

    /**
     * Writes VLAN rows through the cache and FDB rows straight into inDo, then updates MULTIVLAN
     * flags once all VLAN rows are in place.
     */
    public void fillPortMacData(SNMPDCContext context, DataObject inDo) throws Exception {

        Object resourceID = context.getResourceId();
        Map indexPortMap = getPortIndexMap(context);
        List indexList = (List) context.getValue(SwitchPortMapper.IFINDEX_LIST);
        CacheSPMVlanDO cacheDO = new CacheSPMVlanDO(inDo);
        String sysOID = (String) context.getValue(SwitchPortMapper.SYSOID);
        // For switches that SPMUtil's sysOID check marks as special, the port keys in the VLAN and
        // MAC maps are already interface indexes, so the PORT_INDEX lookup is skipped for them.
        boolean isSpecialCaseSwitch = SPMUtil.isAlcatelSwitch(sysOID);

        Map vMap = null;

        VLANRetreiver vlanRetreiver = context.getVlanRetreiver();
        logger.log(Level.ALL, SPMUtil.getSwitchName() + ":-vlanRetriever ({0})'s fillPortMacData() called at {1}", new Object[]{vlanRetreiver, System.currentTimeMillis()});
        vMap = vlanRetreiver.getVlanVsPortMap(context);
        logger.log(Level.FINE, SPMUtil.getSwitchName() + ":-after calling getVlanVsPortMap() vlanVsPortMap is : {0} ", vMap);
        logger.log(Level.ALL, SPMUtil.getSwitchName() + ":-vlanRetriever ({0})'s fillPortMacData() finished at{1}", new Object[]{vlanRetreiver, System.currentTimeMillis()});

        vMap = context.getVlanRetreiver().getVlanVsPortMap(context);
        logger.log(Level.FINE, SPMUtil.getSwitchName() + ":-Before Adding rows -CacheSPMVlanDO:- " + cacheDO);
        List vlanList = new ArrayList();
        if (vMap != null && vMap.size() > 0) {
            Iterator iter = vMap.keySet().iterator();
            while (iter.hasNext()) {
                Integer vlan = (Integer) iter.next();
                List list = (List) vMap.get(vlan);
                vlanList.add(vlan);
                Iterator iter1 = list.iterator();
                while (iter1.hasNext()) {
                    Object next = iter1.next();
                    Object indexObj = next;
                    if (!isSpecialCaseSwitch) {
                        // Example: port "3" mapped in PORT_INDEX to "103" becomes index 103; map
                        // values must be decimal Strings because they are cast and parsed below.
                        indexObj = indexPortMap.get(next);
                    }
                    // An unmapped port becomes "0", parsed as index 0; it then gets a row only if
                    // IFINDEX_LIST contains "0".
                    if (indexObj == null) {
                        indexObj = "0";
                    }
                    Integer index = new Integer((String) indexObj);

                    // contains compares the String form, so IFINDEX_LIST must hold index Strings
                    // for any row to be written here.
                    if (indexList.contains(indexObj)) {
                        Row spmv = new Row("NCMSwitchPortVlan");
                        spmv.set(2, resourceID);
                        spmv.set(3, index);
                        spmv.set("VLAN", vlan);
                        // The findRow check keeps a repeated (index, VLAN) pair out of
                        // indexSPMVlanRow, which would throw on it.
                        if (cacheDO.findRow(spmv) == null) {
                            cacheDO.addRow(spmv);
                        }
                    }
                }
            }
        }
        logger.log(Level.FINE, SPMUtil.getSwitchName() + ":-After Adding rows -CacheSPMVlanDO:- " + cacheDO);
        // getPortMacMap does its own SNMP walk; the result maps each port key to a map whose keys
        // are MAC strings.
        Map portMacMap = getPortMacMap(context, inDo);
        logger.log(Level.FINE, SPMUtil.getSwitchName()+":-portMacMap before QbridgeMib-->" + portMacMap);
        // ISVLAN is unboxed by the if below, so it must be set in the context; the Q-BRIDGE
        // results are merged into portMacMap in place.
        Boolean isVlan = (Boolean) context.getValue(SwitchPortMapper.ISVLAN);

	// for getting INFO fron Q-BRIDGE mib for Vlan Switch

        if (isVlan) {
            logger.log(Level.ALL, SPMUtil.getSwitchName()+":- getPortMacMapforQBridgeMib() called at {1}", new Object[]{System.currentTimeMillis()});
            getPortMacMapforQBridgeMib(context, inDo, portMacMap);
            logger.log(Level.FINEST, SPMUtil.getSwitchName()+":- portMacMap after getPortMacMapforQBridgeMib() is:- {0}", new Object[]{portMacMap});
            logger.log(Level.ALL, SPMUtil.getSwitchName()+":- getPortMacMapforQBridgeMib() finished at {1}", new Object[]{System.currentTimeMillis()});
        }

        Iterator iter = portMacMap.keySet().iterator();
        int mapSize = 0;

        while (iter.hasNext()) {
            Object obj = iter.next();
            Object indexObj = obj;
            boolean updateMacFlag = true;
            Map macEvidence = (Map) portMacMap.get(obj);
            mapSize = macEvidence.size();
            if (!isSpecialCaseSwitch) {
                indexObj = indexPortMap.get(obj);
            }
            // Ports with no index mapping are skipped entirely and get neither VLAN nor FDB rows.
            if (indexObj == null) {
                continue;
            }
            Integer index = new Integer((String) indexObj);
            Collection vlanRows = cacheDO.getByIFIndex(index);
            // An indexed port with no VLAN row gets one with a null VLAN, so every such port
            // appears in NCMSwitchPortVlan at least once.
            if (vlanRows == null || vlanRows.size() == 0) {
                Row vlanInsObj = new Row("NCMSwitchPortVlan");
                vlanInsObj.set(2, resourceID);
                vlanInsObj.set(3, index);
                vlanInsObj.set("VLAN", null);
                cacheDO.addRow(vlanInsObj);
            }
            // FDB rows are written only for indexes in IFINDEX_LIST, one NCMFDBTable row per MAC
            // key with the MAC in column 3; they bypass the cache, which indexes VLAN rows only.
            if (indexList.contains(indexObj)) {
                Map macMap = (Map) portMacMap.get(obj);
                Iterator iterator = macMap.keySet().iterator();
                while (iterator.hasNext() && updateMacFlag) {
                    String mac = (String) iterator.next();
                    Row row = new Row("NCMFDBTable");
                    Long resourceId = context.getResourceId();
                    row.set(3, mac);
                    row.set("RESOURCEID", resourceId);
                    row.set("IFINDEX", index);
                    inDo.addRow(row);
                }
            }
        }
        logger.log(Level.ALL, SPMUtil.getSwitchName() + ":-Update of SWITCHPORTVLAN nad NCMFDBTable Finished....");

        //Update the multiVlan status after all updations are completed on NCMSwitchPortVlan
        updateMultiVlanStatus(inDo, indexList, resourceID);
    }

    /**
     * For each index in indexList, reads this resource's NCMSwitchPortVlan rows for that index
     * from inDo, and when there are two or more, sets MULTIVLAN true on the NCMSNMPInterface row
     * and updates it. Only true is ever written, so interfaces with a single row keep their
     * existing value. Each index has its own try, so an exception for one index is logged and the
     * loop goes on.
     */
    private void updateMultiVlanStatus(DataObject inDo, List indexList, Object resourceID) {
        try {
            logger.log(Level.ALL, SPMUtil.getSwitchName() + ":-----------------------updateMultiVlanStatus------------------");
            Iterator itr = indexList.iterator();
            Criteria cri1 = new Criteria(new Column("NCMSwitchPortVlan", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
            while (itr.hasNext()) {
                try {
                boolean flag = false;
                // Parsing from toString lets the list hold either Strings or Integers here.
                Integer index = new Integer(itr.next().toString());
                Criteria cri2 = new Criteria(new Column("NCMSwitchPortVlan", "IFINDEX"), index, QueryConstants.EQUAL);
                Iterator multiItr = inDo.getRows("NCMSwitchPortVlan", cri1.and(cri2));
                while (multiItr.hasNext()) {
                    Row row = (Row) multiItr.next();
                    // Checking hasNext after taking the first row detects a second row without
                    // counting all of them: with rows for VLAN 2 and 5, the flag is set on the
                    // first pass.
                    if (multiItr.hasNext()) {
                        //multivlan found
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    logger.log(Level.FINEST, SPMUtil.getSwitchName() + ":-MultiVlan Found for index-->" + index);
                    // This lookup filters NCMSNMPInterface by IFINDEX alone, not by resource.
                    Row snmpRow = inDo.getRow("NCMSNMPInterface", cri2);
                    snmpRow.set("MULTIVLAN", flag);
                    flag = false;
                    inDo.updateRow(snmpRow);
                }
                } catch (Exception e) {
                    logger.log(Level.WARNING, SPMUtil.getSwitchName() + ":-...........................Exception while updateMultiVlanStatus ex==>{0}...............................", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, SPMUtil.getSwitchName() + ":-...........................Exception while updateMultiVlanStatus ex==>{0}...............................", e);
        }
    }

    /**
     * Walks the Q-BRIDGE forwarding column with GetNext, giving a map from full OID to port value,
     * decodes a MAC from each OID suffix and adds it to portMacMap under the port's decimal
     * string. The map passed in is changed and returned.
     */
    Map getPortMacMapforQBridgeMib(SNMPDCContext context, DataObject indo, Map portMacMap) {
        String oid = ".1.3.6.1.2.1.17.7.1.2.2.1.2";

        logger.log(Level.ALL, SPMUtil.getSwitchName()+":-!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!Going to retireve vlan from QBridgeMib!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        Map oidPortMacMap = SnmpUtil.getColumnByGetNextOIDandValue(oid, context.getIpOrHost(), context.getPort(), context.getCommunity(), context.getSnmpVersion(), context.getSnmpV3Credentials());

        logger.log(Level.INFO, "{0}:- OID MAP FROM QBRIDGEMIB IS===>  {1}" , new Object[]{SPMUtil.getSwitchName(),oidPortMacMap});

        Iterator iter = oidPortMacMap.keySet().iterator();
        while (iter.hasNext()) {
            String aVlanOid = (String) iter.next();
            String port = (String) oidPortMacMap.get(aVlanOid);
            // Example: a suffix of "5.0.26.43.60.77.94" after the column OID and its dot gives
            // vlan "5" and MAC part "0.26.43.60.77.94", which the loop below turns into
            // "00:1a:2b:3c:4d:5e".
            String mac = aVlanOid.substring((oid.length() + 1), aVlanOid.length());
            //getting the vlan number: not required
            String vlan = mac.substring(0, mac.indexOf("."));
            // getting the mac address
            mac = mac.substring((mac.indexOf(".") + 1), mac.length());
            //Formatting the mac address. ----tokenizing.
            StringTokenizer st = new StringTokenizer(mac, ".");
            StringBuffer macBuffer = new StringBuffer();
            while(st.hasMoreElements()){
                String s1=st.nextToken();
                // Each decimal octet becomes two hex digits, with a zero added for values below
                // 16; a non-numeric token throws NumberFormatException and ends the whole method.
                String temp = Integer.toHexString(Integer.parseInt(s1));
                if(temp.length()==1)
                    temp="0"+temp;
                macBuffer.append(temp);
                if(st.hasMoreElements())
                macBuffer.append(":");
            }
            String fMac=CommonUtil.formatMAC(macBuffer.toString());
            fMac=fMac.trim();
            // Entries that fail CommonUtil.isMAC after formatting are dropped silently.
            if (CommonUtil.isMAC(fMac)) {
                Integer portInt = new Integer(port);
                // The key is rebuilt from the parsed Integer, so a value such as "07" is looked up
                // as "7".
                Map macMap = (Map) portMacMap.get(portInt+"");
                if(macMap == null){
                    macMap = new HashMap();
                }
                // MACs already present from the bridge table are left as they are; only new MACs
                // are added, with an empty value, and a newly created map enters portMacMap only
                // then.
                boolean isKey = macMap.containsKey(fMac);
                if (!isKey){
                    logger.log(Level.FINEST, "{0}:- new mac found  from qbridgemib {1} for port : {2}", new Object[]{SPMUtil.getSwitchName(),fMac,portInt});
                    macMap.put(fMac, "");
                    portMacMap.put(portInt+"", macMap);
                }

            }
        }
        return portMacMap;
    }

    /*
     * 	  NCMSwitchPortVlan                                NCMFDBTable
     * ifIndex	VLAN 			HEXMACADDR 		ifIndex	RESOURCEID    MACADDR
     * 101 	   1 			   0000000000001           101     0001          0000000000001
     * 102                         2                         102     0001          0000000000002
     * 104                         3                         104     0001          0000000000003
     * 105                         2                         105     0001          0000000000004
     *
     *
     **/
    Map getPortMacMap(SNMPDCContext context, DataObject data) throws Exception {
        // Uses the same fetch choice as getIndexPortMap but for SWITCH_PORT_MAC_OIDS; the result
        // is not cached, so each call walks the switch again. SPMUtil.getPortMacMap builds the
        // port-to-MAC map from the raw data, the DataObject and the PORT_INDEX map.
        int snmpVersion = context.getSnmpVersion();
        logger.log(Level.FINEST,SPMUtil.getSwitchName()+":-############################## Inside  getPortMacMap ########################################################");
        Hashtable snmpV3Credentials = null;
        Map snmpData = null;
        if (snmpVersion == 3) {
            snmpV3Credentials = context.getSnmpV3Credentials();
        }
        String scanType = System.getProperty("ncm.SNMP_SCAN_TYPE", "snmptarget");
        if (scanType.equals("snmptarget")) {
            snmpData = SnmpUtilities.getInstance().getGroupSnmpData(context.getIpOrHost(), context.getCommunity(), context.getPort(), context.getRetries(), context.getTimeOut(), SwitchPortMapper.SWITCH_PORT_MAC_OIDS, CommonUtil.getCommonThreadPool(), "default", false, true, snmpV3Credentials, snmpVersion);
        } else {
            snmpData = SnmpUtilities.getInstance().getSnmpTableData(context.getIpOrHost(), context.getCommunity(), context.getPort(), context.getRetries(), context.getTimeOut(), SwitchPortMapper.SWITCH_PORT_MAC_OIDS, false, true, snmpV3Credentials, snmpVersion);
        }
        logger.log(Level.FINEST, "{0} fetched SwitchPortMacData  data :  {1} snmpVersion-->{2}",new Object[]{SPMUtil.getSwitchName(), snmpData,snmpVersion});
        Map indexPortMap = getPortIndexMap(context);
        return SPMUtil.getPortMacMap(data, snmpData, indexPortMap, context);
    }
}
