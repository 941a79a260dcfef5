package com.adventnet.ncm.devicemgmt.utils;

public class NCMPersonalityConfigurationUtil {
}
