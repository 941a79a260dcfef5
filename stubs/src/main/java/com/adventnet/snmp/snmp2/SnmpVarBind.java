// Stand-in for the SNMP library's variable binding: an OID with its value.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.VariableBinding;

public class SnmpVarBind {

    private final SnmpOID objectID;

    private final SnmpVar variable;

    public SnmpVarBind(VariableBinding binding) {
        this.objectID = new SnmpOID(binding.getOid());
        this.variable = new SnmpVar(binding.getVariable());
    }

    public SnmpOID getObjectID() {
        return objectID;
    }

    public SnmpVar getVariable() {
        return variable;
    }

    public String toString() {
        return objectID + ": " + variable;
    }
}
