package com.adventnet.ncm.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the maker's update service: the latest device templates and the EOL/EOS data reports.
 * This build reaches no update service, so there is nothing new to read: no templates and no
 * report.
 */
public class DTCreatorQuery {

    private static DTCreatorQuery instance = null;

    public static synchronized DTCreatorQuery getInstance() {
        if (instance == null) {
            instance = new DTCreatorQuery();
        }
        return instance;
    }

    public List getLatestDeviceTemplates() {
        return new ArrayList();
    }

    /** The report at the address, or null when it cannot be read. */
    public String getJSONStringFromCreator(String url) {
        return null;
    }
}
