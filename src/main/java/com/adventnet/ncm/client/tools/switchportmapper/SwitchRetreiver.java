package com.adventnet.ncm.client.tools.switchportmapper;

/**
 * Reads the system data of a switch into the context.
 */
public interface SwitchRetreiver {

    void fillSwitchData(SNMPDCContext context) throws Exception;
}
