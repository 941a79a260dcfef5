// Stand-in for the work engine's task context: the running message's object store and template
// variables, and the task's constants (its Task_Conf row with its Default_Task_Conf rows).
package com.adventnet.workengine.task.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;

public class TaskContext {
    private final WorkFlowMessage message;
    private final DataObject taskConstants;

    public TaskContext(WorkFlowMessage message, DataObject taskConstants) {
        this.message = message;
        this.taskConstants = taskConstants;
    }

    public ObjectStore getObjectStore() {
        return message.getObjectStore();
    }

    public DataObject getTaskConstants() {
        return taskConstants;
    }

    public Object getWorkFlowTemplateVariable(String name) {
        return message.getWorkFlowTemplateVariable(name);
    }

    public WorkFlowMessage getWorkFlowMessage() {
        return message;
    }

    public String toString() {
        return "TaskContext[" + message + "]";
    }
}
