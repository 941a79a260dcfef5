package com.adventnet.ncm.deviceconfig.util;

import com.adventnet.persistence.DataObject;

/**
 * Reads the hardware properties of a Cisco switch over SNMP and stores them in the personality's table,
 * through the steps of SNMPCiscoHardwarePropPopulator.
 */
public class SNMPCiscoSwitchHardwarePropPopulator {

    static final String[][] PROPERTIES = {
        {"DRAMSIZE", SNMPCiscoHardwarePropPopulator.PROCESSOR_RAM},
        {"NVRAMSIZE", SNMPCiscoHardwarePropPopulator.NVRAM_SIZE},
        {"FLASHSIZE", SNMPCiscoHardwarePropPopulator.FLASH_SIZE},
        {"CONFIGREGISTER", SNMPCiscoHardwarePropPopulator.CONFIG_REGISTER},
    };

    public static boolean populate(DataObject resourcesDO, String personality, String protocol) throws Exception {
        return SNMPCiscoHardwarePropPopulator.populate(resourcesDO, personality, PROPERTIES);
    }
}
