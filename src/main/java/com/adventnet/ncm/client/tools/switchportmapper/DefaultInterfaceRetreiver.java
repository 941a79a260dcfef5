/*
 * Fetches a switch's interface table and its extended interface table over SNMP once per
 * SNMPDCContext and caches both under IFINDEX_DATA and IF_X_INDEX_DATA. getInterfaceData exposes
 * one named column as an iterator. fillSwitchInterfacePortData copies both tables into a
 * DataObject and then records the index values of the resulting NCMSNMPInterface rows under
 * IFINDEX_LIST. Both public methods go through getSnmpInterfaceData, so whichever runs first
 * triggers the SNMP fetch.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

public class DefaultInterfaceRetreiver implements InterfaceRetreiver {
    Logger logger = Logger.getLogger(DefaultInterfaceRetreiver.class.getName());

    private Map getSnmpInterfaceData(SNMPDCContext snmpDC) throws Exception {
        logger.log(Level.ALL, (SPMUtil.getSwitchName()+":-############################## Inside getSnmpInterfaceData ##########################"));
        Map snmpData = (Map) snmpDC.getValue(SwitchPortMapper.IFINDEX_DATA);
        Map snmpXData = (Map) snmpDC.getValue(SwitchPortMapper.IF_X_INDEX_DATA);
        
        logger.log(Level.ALL,"Available ifIndexData-->"+snmpData);
        // Only IFINDEX_DATA is tested, so on a miss both tables are fetched together, and neither
        // is fetched again once the first is cached.
        if (snmpData == null) {
            int snmpVersion=snmpDC.getSnmpVersion();
            
            logger.log(Level.FINEST,"for switch {0} snmpVersion-->{1}",new Object[]{SPMUtil.getSwitchName(),snmpVersion});
            
            Hashtable v3Credentials=null;
            // Credentials are passed only for version 3; other versions get null.
            if(snmpVersion==3){
                v3Credentials=snmpDC.getSnmpV3Credentials();
            }
            
            // The system property ncm.SNMP_SCAN_TYPE picks the fetch method: the default
            // "snmptarget" uses the grouped fetch on the common thread pool, and any other value
            // uses the table fetch.
            String scanType=System.getProperty("ncm.SNMP_SCAN_TYPE","snmptarget");            
            if(scanType.equals("snmptarget"))
            snmpData=SnmpUtilities.getInstance().getGroupSnmpData(snmpDC.getIpOrHost(), snmpDC.getCommunity(),
                    snmpDC.getPort(), snmpDC.getRetries(), snmpDC.getTimeOut(), SwitchPortMapper.SWITCH_IF_OIDS, CommonUtil.getCommonThreadPool(),
                    "default", false, true,v3Credentials,snmpVersion);
            else
            snmpData = SnmpUtilities.getInstance().getSnmpTableData(snmpDC.getIpOrHost(),
                    snmpDC.getCommunity(), snmpDC.getPort(), snmpDC.getRetries(), snmpDC.getTimeOut(), SwitchPortMapper.SWITCH_IF_OIDS, false, true,v3Credentials,snmpVersion);

            snmpDC.addKeyValue(SwitchPortMapper.IFINDEX_DATA, snmpData);
             logger.log(Level.FINEST,"for Switch:{0} retrieved IFINDEXDATA--->",new Object[]{SPMUtil.getSwitchName(),snmpData}); 
            if(scanType.equals("snmptarget"))
            snmpXData=SnmpUtilities.getInstance().getGroupSnmpData(snmpDC.getIpOrHost(), snmpDC.getCommunity(),
                    snmpDC.getPort(), snmpDC.getRetries(), snmpDC.getTimeOut(), SwitchPortMapper.SWITCH_IFX_OIDS, CommonUtil.getCommonThreadPool(),
                    "default", false, true,v3Credentials,snmpVersion);
            else
            snmpXData = SnmpUtilities.getInstance().getSnmpTableData(snmpDC.getIpOrHost(),
                    snmpDC.getCommunity(), snmpDC.getPort(), snmpDC.getRetries(), snmpDC.getTimeOut(), SwitchPortMapper.SWITCH_IFX_OIDS, false, true,v3Credentials,snmpVersion);

            snmpDC.addKeyValue(SwitchPortMapper.IF_X_INDEX_DATA, snmpXData);
        }

        return snmpData;
    }

    public Iterator getInterfaceData(SNMPDCContext snmpDC, String column) throws Exception {

        Map snmpData = getSnmpInterfaceData(snmpDC);

        // The table model sits under the "INTERFACE" key. The iterator walks the column whose
        // index SPMUtil resolves from the given name, for example "ifIndex" as read by the VLAN
        // retriever.
        TableModel tm = (TableModel) snmpData.get("INTERFACE");
        int colIdx = SPMUtil.getIndex(tm, column);
        TableColumnIterator tabColIterator = new TableColumnIterator(tm, colIdx);

        return tabColIterator;
    }


    public void fillSwitchInterfacePortData(SNMPDCContext snmpDC, DataObject data, Map indexPortMap) throws Exception {
        Map snmpData = getSnmpInterfaceData(snmpDC);
        // Read after getSnmpInterfaceData, so on a first call the extended data has just been
        // stored.
        Map ifXtableData = (Map) snmpDC.getValue(SwitchPortMapper.IF_X_INDEX_DATA);;
        Long resId = snmpDC.getResourceId();
        logger.log(Level.FINEST,(SPMUtil.getSwitchName()+":-Going to fillSwitchInterfacePortData"));
        SPMUtil.fillSwitchInterfacePortData(data,snmpData,indexPortMap,snmpDC,resId);
        logger.log(Level.FINEST,(SPMUtil.getSwitchName()+":-Going to fillSwitchInterfaceifXPortData"));
        SPMUtil.fillSwitchInterfaceifXTableData(data,ifXtableData);
        logger.log(Level.FINEST,(SPMUtil.getSwitchName()+":-=================AFTER FILLING SNMPINTERFACEDATA=================\n{0}"),data);

        // Collects column 2 of every interface row as trimmed strings, skipping null values, and
        // publishes the list under IFINDEX_LIST.
        Iterator iterator = data.getRows("NCMSNMPInterface", (Row) null);
        List indexList = new ArrayList();
        while(iterator.hasNext()){
            Row row = (Row)iterator.next();
            Object index = row.get(2);
            if(index != null)
                indexList.add(index.toString().trim());
        }

        snmpDC.addKeyValue(SwitchPortMapper.IFINDEX_LIST, indexList);
    }
}
