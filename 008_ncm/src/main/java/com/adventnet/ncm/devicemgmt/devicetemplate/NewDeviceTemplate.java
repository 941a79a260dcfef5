package com.adventnet.ncm.devicemgmt.devicetemplate;

public class NewDeviceTemplate {

    private static NewDeviceTemplate instance;

    public static synchronized NewDeviceTemplate getInstance() {
        if (instance == null) {
            instance = new NewDeviceTemplate();
        }
        return instance;
    }
}
