// Stand-in for the host product's credential provider utility, which maps a host monitored object
// id to the configuration manager's id. Outside the host the ids are the same.
package com.adventnet.cp.util;

public class ITOMCPUtil {

    private static final ITOMCPUtil INSTANCE = new ITOMCPUtil();

    public static ITOMCPUtil getInstance() {
        return INSTANCE;
    }

    public Long getMOIDForNCM(Long moid) {
        return moid;
    }
}
