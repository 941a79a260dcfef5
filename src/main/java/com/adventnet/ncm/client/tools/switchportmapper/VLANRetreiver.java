package com.adventnet.ncm.client.tools.switchportmapper;

import java.util.Map;

/**
 * Reads the VLANs of a switch: each VLAN (Integer) with the list of its ports.
 */
public interface VLANRetreiver {

    Map getVlanVsPortMap(SNMPDCContext snmpDC) throws Exception;
}
