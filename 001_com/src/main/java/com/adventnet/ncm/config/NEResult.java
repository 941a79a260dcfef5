package com.adventnet.ncm.config;

/**
 * The outcome of one record of an execution on a device: its status and the device's response.
 */
public class NEResult {

    private final String status;

    private final Object responseRecord;

    public NEResult(String status, Object responseRecord) {
        this.status = status;
        this.responseRecord = responseRecord;
    }

    public String getStatus() {
        return status;
    }

    public Object getResponseRecord() {
        return responseRecord;
    }
}
