// Stand-in for the host product's failover utility, which loads the host's server role classes.
// The host's roles are not rebuilt: a standalone server has none to load.
package com.calvodex.opmanager.server.util;

public class OpManagerFailoverUtil {

    public static void initializeServerRoleClasses() {
    }
}
