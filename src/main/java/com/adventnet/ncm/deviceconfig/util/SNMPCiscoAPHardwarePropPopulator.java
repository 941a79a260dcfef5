package com.adventnet.ncm.deviceconfig.util;

import com.adventnet.persistence.DataObject;

/**
 * Reads the hardware properties of a Cisco access point over SNMP and stores them in the personality's table,
 * through the steps of SNMPCiscoHardwarePropPopulator.
 */
public class SNMPCiscoAPHardwarePropPopulator {

    static final String[][] PROPERTIES = {
        {"DRAMSIZE", SNMPCiscoHardwarePropPopulator.PROCESSOR_RAM},
        {"FLASHSIZE", SNMPCiscoHardwarePropPopulator.FLASH_SIZE},
    };

    public static boolean populate(DataObject resourcesDO, String personality, String protocol) throws Exception {
        return SNMPCiscoHardwarePropPopulator.populate(resourcesDO, personality, PROPERTIES);
    }
}
