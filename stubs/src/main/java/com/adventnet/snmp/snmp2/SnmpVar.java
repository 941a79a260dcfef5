// Stand-in for the SNMP library's value: wraps an SNMP4J variable; strings, OIDs and addresses
// come out as text, numbers as Integer or Long.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class SnmpVar {

    private final Variable variable;

    public SnmpVar(Variable variable) {
        this.variable = variable;
    }

    /** Null for an empty value or an exception (noSuchObject, noSuchInstance, endOfMibView). */
    public Object getVarObject() {
        if (variable == null || variable.isException() || variable.getSyntax() == org.snmp4j.smi.SMIConstants.SYNTAX_NULL) {
            return null;
        }
        if (variable instanceof Integer32) {
            return ((Integer32) variable).getValue();
        }
        if (variable instanceof UnsignedInteger32) {
            return ((UnsignedInteger32) variable).getValue();
        }
        if (variable instanceof OID) {
            return "." + variable;
        }
        if (variable instanceof OctetString || variable instanceof IpAddress) {
            return variable.toString();
        }
        return variable.toString();
    }

    public String getTypeString() {
        if (variable instanceof OctetString) {
            return "STRING";
        }
        if (variable instanceof Integer32) {
            return "INTEGER";
        }
        if (variable instanceof OID) {
            return "OBJID";
        }
        if (variable instanceof IpAddress) {
            return "IPADDRESS";
        }
        return variable == null ? "NULL" : variable.getSyntaxString().toUpperCase();
    }

    public String toString() {
        Object value = getVarObject();
        return value == null ? "" : value.toString();
    }
}
