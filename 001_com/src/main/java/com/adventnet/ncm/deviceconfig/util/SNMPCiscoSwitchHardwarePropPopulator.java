package com.adventnet.ncm.deviceconfig.util;

public class SNMPCiscoSwitchHardwarePropPopulator {
}
