package com.adventnet.ncm.config;

/**
 * The result of one record (one command) of an execution.
 */
public class ExecutableRecordResult {

    private final String recordID;

    private final NEResult neResult;

    public ExecutableRecordResult(String recordID, NEResult neResult) {
        this.recordID = recordID;
        this.neResult = neResult;
    }

    public String getRecordID() {
        return recordID;
    }

    public NEResult getNEResult() {
        return neResult;
    }
}
