// Stand-in for the task engine's task type: a job the scheduler runs with its inputs.
package com.adventnet.taskengine;

public interface Task {
    void executeTask(TaskContext context) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
