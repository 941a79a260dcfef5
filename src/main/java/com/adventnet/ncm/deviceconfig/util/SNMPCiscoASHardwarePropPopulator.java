package com.adventnet.ncm.deviceconfig.util;

import com.adventnet.persistence.DataObject;

/**
 * Reads the hardware properties of a Cisco access server over SNMP and stores them in the personality's table,
 * through the steps of SNMPCiscoHardwarePropPopulator.
 */
public class SNMPCiscoASHardwarePropPopulator {

    static final String[][] PROPERTIES = {
        {"CPUREVISION", SNMPCiscoHardwarePropPopulator.CHASSIS_VERSION},
        {"DRAMSIZE", SNMPCiscoHardwarePropPopulator.PROCESSOR_RAM},
        {"NVRAMSIZE", SNMPCiscoHardwarePropPopulator.NVRAM_SIZE},
        {"FLASHSIZE", SNMPCiscoHardwarePropPopulator.FLASH_SIZE},
        {"CONFIGREGISTER", SNMPCiscoHardwarePropPopulator.CONFIG_REGISTER},
    };

    public static boolean populate(DataObject resourcesDO, String personality, String protocol) throws Exception {
        return SNMPCiscoHardwarePropPopulator.populate(resourcesDO, personality, PROPERTIES);
    }
}
