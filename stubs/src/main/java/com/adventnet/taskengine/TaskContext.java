// Stand-in for the task engine's context: the task's id and its Default_Task_Input rows.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

import java.util.Iterator;

public class TaskContext {
    private final Long taskID;
    private final DataObject inputs;

    public TaskContext(Long taskID, DataObject inputs) {
        this.taskID = taskID;
        this.inputs = inputs;
    }

    public Long getTaskID() {
        return taskID;
    }

    public Iterator getDefaultTaskInputs() throws Exception {
        return inputs.getRows("Default_Task_Input");
    }
}
