package com.adventnet.ncm.devicemgmt.devicetemplate;

public class DeviceTemplateMgr {

    private static DeviceTemplateMgr instance;

    public static synchronized DeviceTemplateMgr getInstance() {
        if (instance == null) {
            instance = new DeviceTemplateMgr();
        }
        return instance;
    }
}
