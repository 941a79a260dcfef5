package com.adventnet.ncm.devicemgmt.utils;

public class CLIInterfacesInfoPopulator {

    private static CLIInterfacesInfoPopulator instance;

    public static synchronized CLIInterfacesInfoPopulator getInstance() {
        if (instance == null) {
            instance = new CLIInterfacesInfoPopulator();
        }
        return instance;
    }
}
