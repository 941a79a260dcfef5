// Stand-in for the work engine's end-of-run event: the message and -1 on success, else 1.
package com.adventnet.workengine;

import com.adventnet.workengine.message.WorkFlowMessage;

public class WorkFlowEvent {
    private final WorkFlowMessage message;
    private final long errorCode;

    public WorkFlowEvent(WorkFlowMessage message, long errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public WorkFlowMessage getWorkFlowMessage() {
        return message;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public String toString() {
        return message.getWorkFlowName() + " errorCode=" + errorCode;
    }
}
