package com.adventnet.ncm.devicemgmt.utils;

public class NCMSyntaxChecker {

    private static NCMSyntaxChecker instance;

    public static synchronized NCMSyntaxChecker getInstance() {
        if (instance == null) {
            instance = new NCMSyntaxChecker();
        }
        return instance;
    }
}
