package com.adventnet.ncm.devicemgmt.utils;

import org.json.JSONObject;

/**
 * Helpers for the JSON answers of device REST APIs.
 */
public class NCMDeviceRESTUtil {

    private static NCMDeviceRESTUtil instance;

    public static synchronized NCMDeviceRESTUtil getInstance() {
        if (instance == null) {
            instance = new NCMDeviceRESTUtil();
        }
        return instance;
    }

    /** The value of the key, or null when the object lacks it or holds JSON null. */
    public Object getCellValue(JSONObject object, String key) {
        Object value = object.opt(key);
        return value == JSONObject.NULL ? null : value;
    }
}
