// Stand-in for the work engine's task type: one step of a work flow.
package com.adventnet.workengine.task;

import com.adventnet.workengine.task.internal.TaskContext;

public interface Task {
    void executeTask(TaskContext context) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
