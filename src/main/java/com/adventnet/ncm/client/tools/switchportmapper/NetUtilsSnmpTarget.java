package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.snmp.beans.SnmpTarget;

/**
 * An SNMP target of the target pool, marked "In Use" or "Not in Use".
 */
public class NetUtilsSnmpTarget extends SnmpTarget {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
