package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Port and MAC reader for Cisco switches: they answer the standard bridge MIB, so the default
 * reads apply; their VLANs come from CiscoVLANRetreiver, whose members are ifIndexes (not bridge
 * ports), so their VLAN rows are made here before the default fill adds the MACs.
 */
public class CiscoPortMacRetreiver extends DefaultPortMACRetreiver {

    public void fillPortMacData(SNMPDCContext context, DataObject inDo) throws Exception {
        CiscoVLANRetreiver vlanRetreiver = (CiscoVLANRetreiver) context.getVlanRetreiver();
        List indexList = (List) context.getValue(SwitchPortMapper.IFINDEX_LIST);
        Map vlanIndexes = vlanRetreiver.getVlanVsIndexMap(context);
        for (Iterator it = vlanIndexes.keySet().iterator(); it.hasNext();) {
            Integer vlan = (Integer) it.next();
            for (Iterator indexes = ((List) vlanIndexes.get(vlan)).iterator(); indexes.hasNext();) {
                String index = (String) indexes.next();
                if (indexList.contains(index)) {
                    Row row = new Row("NCMSwitchPortVlan");
                    row.set("RESOURCEID", context.getResourceId());
                    row.set("IFINDEX", new Integer(index));
                    row.set("VLAN", vlan);
                    inDo.addRow(row);
                }
            }
        }
        // the default fill finds these rows in inDo and has no VLAN members of its own to add
        context.setVlanRetreiver(new VLANRetreiver() {
            public Map getVlanVsPortMap(SNMPDCContext snmpDC) {
                return new HashMap();
            }
        });
        try {
            super.fillPortMacData(context, inDo);
        } finally {
            context.setVlanRetreiver(vlanRetreiver);
        }
    }
}
