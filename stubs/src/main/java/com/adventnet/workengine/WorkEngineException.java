// Stand-in for the work engine's failure (unknown work flow, failed run).
package com.adventnet.workengine;

public class WorkEngineException extends Exception {
    public WorkEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
