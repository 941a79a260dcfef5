// Stand-in for the SNMP library's object identifier: a dotted OID, where one not starting with a
// dot is taken under mib-2 (.1.3.6.1.2.1), so "1.1.0" is sysDescr.0. Held as an SNMP4J OID.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

public class SnmpOID {

    private final OID oid;

    public SnmpOID(String oid) {
        this(new OID(oid.startsWith(".") ? oid.substring(1) : "1.3.6.1.2.1." + oid));
    }

    public SnmpOID(OID oid) {
        this.oid = oid;
    }

    public OID toOID() {
        return oid;
    }

    public String toString() {
        return "." + oid;
    }

    public boolean equals(Object o) {
        return o instanceof SnmpOID && ((SnmpOID) o).oid.equals(oid);
    }

    public int hashCode() {
        return oid.hashCode();
    }
}
