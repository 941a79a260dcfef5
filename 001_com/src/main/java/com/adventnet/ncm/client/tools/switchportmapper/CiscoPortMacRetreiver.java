package com.adventnet.ncm.client.tools.switchportmapper;

/**
 * Port and MAC reader for Cisco switches: they answer the standard bridge MIB, so the default
 * reads apply; their VLANs come from CiscoVLANRetreiver.
 */
public class CiscoPortMacRetreiver extends DefaultPortMACRetreiver {
}
