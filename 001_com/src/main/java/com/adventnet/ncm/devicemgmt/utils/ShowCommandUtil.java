package com.adventnet.ncm.devicemgmt.utils;

public class ShowCommandUtil {

    private static ShowCommandUtil instance;

    public static synchronized ShowCommandUtil getInstance() {
        if (instance == null) {
            instance = new ShowCommandUtil();
        }
        return instance;
    }
}
