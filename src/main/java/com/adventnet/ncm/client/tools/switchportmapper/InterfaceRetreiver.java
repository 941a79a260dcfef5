/*
 * Reads a switch's interface table: the values of one column, and the interface and port rows
 * filled into a DataObject from an index-to-port map.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.persistence.DataObject;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the interface table of a switch.
 */
public interface InterfaceRetreiver {

    Iterator getInterfaceData(SNMPDCContext snmpDC, String column) throws Exception;

    void fillSwitchInterfacePortData(SNMPDCContext snmpDC, DataObject data, Map indexPortMap) throws Exception;
}
