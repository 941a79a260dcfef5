// Stand-in for the protocol library's configuration API: stores an SNMP connection spec in the
// database (a ConnectionSpec row with its SnmpConnectionSpec and IPParameters rows, for v3 also
// SnmpV3ConnectionSpec, SnmpSecurityModelParams and USMParams), keyed by the spec's connection ID;
// deleting the ConnectionSpec row deletes the others.
package com.adventnet.protocol.config;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.protocol.snmp.connector.cci.IPParameters;
import com.adventnet.protocol.snmp.connector.cci.SnmpConnectionSpec;
import com.adventnet.protocol.snmp.connector.cci.SnmpUSMParams;
import com.adventnet.protocol.snmp.connector.cci.SnmpV3ConnectionSpec;

public class RAConfigurationAPI {

    public void addConnectionSpec(SnmpConnectionSpec spec) throws Exception {
        String id = spec.getConnectionID();
        DataObject dobj = new WritableDataObject();
        Row baseRow = new Row("ConnectionSpec");
        baseRow.set("ConnectionID", id);
        dobj.addRow(baseRow);
        Row specRow = new Row("SnmpConnectionSpec");
        specRow.set("ConnectionID", id);
        specRow.set("SnmpVersion", spec.getSnmpVersion());
        specRow.set("Community", spec.getCommunity());
        specRow.set("WriteCommunity", spec.getWriteCommunity());
        dobj.addRow(specRow);
        IPParameters ip = spec.getTransportParams();
        if (ip != null) {
            Row ipRow = new Row("IPParameters");
            ipRow.set("TransportParamsID", id);
            ipRow.set("RemoteHost", ip.getRemoteHost());
            ipRow.set("RemotePort", ip.getRemotePort());
            ipRow.set("SubNetMask", ip.getSubNetMask());
            dobj.addRow(ipRow);
        }
        if (spec instanceof SnmpV3ConnectionSpec) {
            SnmpV3ConnectionSpec v3 = (SnmpV3ConnectionSpec) spec;
            Row v3Row = new Row("SnmpV3ConnectionSpec");
            v3Row.set("ConnectionID", id);
            v3Row.set("ContextName", v3.getContextName());
            v3Row.set("SecurityLevel", String.valueOf(v3.getSecurityLevel()));
            v3Row.set("SSParamsID", id);
            dobj.addRow(v3Row);
            SnmpUSMParams usm = v3.getSnmpSecurityModelParams();
            if (usm != null) {
                Row ssRow = new Row("SnmpSecurityModelParams");
                ssRow.set("SSParamsID", id);
                dobj.addRow(ssRow);
                Row usmRow = new Row("USMParams");
                usmRow.set("SSParamsID", id);
                usmRow.set("UserName", usm.getUserName());
                usmRow.set("AuthProtocol", usm.getAuthProtocol());
                usmRow.set("AuthPassword", usm.getAuthPassword());
                usmRow.set("PrivProtocol", usm.getPrivProtocol());
                usmRow.set("PrivPassword", usm.getPrivPassword());
                usmRow.set("SecurityModel", usm.getSecurityModel());
                dobj.addRow(usmRow);
            }
        }
        DataAccess.add(dobj);
    }
}
