/*
 * Builds SNMPv3 targets from a credentials table and logs failed v3 set-ups.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.snmp.beans.SnmpTarget;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Prepares SNMPv3 targets. The credentials table holds "HOST", "USERNAME", "AUTHPASSWORD",
 * "PRIVPASSWORD" and "CONTEXTNAME".
 */
public class SnmpPing {

    private static final Logger LOGGER = Logger.getLogger(SnmpPing.class.getName());

    /**
     * Version 3 is fixed and the rest comes from the arguments. A key absent from the table leaves
     * that target field null, and each value present must be a String or the cast fails.
     */
    public SnmpTarget getSnmpV3Taraget(int port, int retries, int timeout, Hashtable v3Credentials) {
        NetUtilsSnmpTarget target = NetUtilsSnmpTargetFactory.getInstance().getSnmpTarget();
        target.setSnmpVersion(3);
        target.setTargetHost((String) v3Credentials.get("HOST"));
        target.setTargetPort(port);
        target.setRetries(retries);
        target.setTimeout(timeout);
        target.setPrincipal((String) v3Credentials.get("USERNAME"));
        target.setAuthPassword((String) v3Credentials.get("AUTHPASSWORD"));
        target.setPrivPassword((String) v3Credentials.get("PRIVPASSWORD"));
        target.setContextName((String) v3Credentials.get("CONTEXTNAME"));
        return target;
    }

    /** Logs a failed v3 set-up: a non-zero result with its error text. */
    public void checkSnmpResponse(int result, String from, String error) {
        // Zero counts as success and logs nothing. The three values fill the placeholders in
        // order.
        if (result != 0) {
            LOGGER.log(Level.WARNING, "{0}: SNMPv3 set-up failed ({1}): {2}", new Object[]{from, result, error});
        }
    }
}
