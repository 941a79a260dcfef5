package com.adventnet.ncm.config;

import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;

/**
 * The outcome of one record of an execution on a device: its status and the device's response.
 */
public class NEResult {

    private final String status;

    private final ProtocolResponseRecord responseRecord;

    public NEResult(String status, ProtocolResponseRecord responseRecord) {
        this.status = status;
        this.responseRecord = responseRecord;
    }

    public String getStatus() {
        return status;
    }

    public ProtocolResponseRecord getResponseRecord() {
        return responseRecord;
    }
}
