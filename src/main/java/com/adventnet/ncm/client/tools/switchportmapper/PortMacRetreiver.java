package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.persistence.DataObject;
import java.util.Map;

/**
 * Reads the bridge port to ifIndex map and the MAC addresses learnt on each port.
 */
public interface PortMacRetreiver {

    Map getIndexPortMap(SNMPDCContext context) throws Exception;

    void fillPortMacData(SNMPDCContext context, DataObject inDo) throws Exception;
}
