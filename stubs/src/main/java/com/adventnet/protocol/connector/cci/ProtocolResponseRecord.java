// Stand-in for the protocol connectors' response record: the named values a device answered
// (such as "Response"), a status (1 when the operation succeeded) and, for table reads, the rows.
package com.adventnet.protocol.connector.cci;

import java.util.HashMap;

public class ProtocolResponseRecord extends HashMap<String, Object> {

    private int status;

    private ProtocolTableRecord tabularData;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ProtocolTableRecord getTabularData() {
        return tabularData;
    }

    public void setTabularData(ProtocolTableRecord tabularData) {
        this.tabularData = tabularData;
    }
}
