package com.adventnet.ncm.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an operation executed on one device: its status and the results of its records,
 * in the order they ran.
 */
public class ExecutableTargetResult {

    private final String operationName;

    private final String executionStatus;

    private final List<ExecutableRecordResult> recordResults;

    public ExecutableTargetResult(String operationName, String executionStatus, List<ExecutableRecordResult> recordResults) {
        this.operationName = operationName;
        this.executionStatus = executionStatus;
        this.recordResults = new ArrayList<ExecutableRecordResult>(recordResults);
    }

    public String getOperationName() {
        return operationName;
    }

    public String getExecutionStatus() {
        return executionStatus;
    }

    public List getExecutableRecordResults() {
        return recordResults;
    }

    /** The result of the record with the id, or null. */
    public ExecutableRecordResult getExecutableRecordResult(String recordID) {
        for (ExecutableRecordResult result : recordResults) {
            if (result.getRecordID().equals(recordID)) {
                return result;
            }
        }
        return null;
    }
}
