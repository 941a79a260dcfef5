// Stand-in for the work engine's failure of a work flow run; the cause is the task's exception.
package com.adventnet.workengine;

public class WorkFlowExecutionException extends WorkEngineException {
    public WorkFlowExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
