// Stand-in for the SNMP library's MIB handling: keeps the names of the modules asked for (no MIB
// file is parsed) and writes values as their plain text (MAC addresses and other binary strings
// as colon-separated hex).
package com.adventnet.snmp.mibs;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MibOperations {

    private final List<String> modules = new ArrayList<String>();

    /** Takes one module path or name, in quotes or not. */
    public void loadMibModules(String module) {
        modules.add(new File(module.replace("\"", "")).getName());
    }

    public String toString(SnmpVar value, SnmpOID oid) {
        return value == null ? null : value.toString();
    }
}
