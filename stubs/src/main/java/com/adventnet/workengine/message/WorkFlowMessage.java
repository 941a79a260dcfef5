// Stand-in for the work engine's message: the work flow to run, its template variables, its
// object store and the data objects handed to its tasks (user views).
package com.adventnet.workengine.message;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFlowMessage {
    private String workFlowName;
    private final Map templateVariables = new HashMap();
    private ObjectStore objectStore = new ObjectStore();
    private final List userViews = new ArrayList();

    public String getWorkFlowName() {
        return workFlowName;
    }

    public void setWorkFlowName(String workFlowName) {
        this.workFlowName = workFlowName;
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }

    public void setWorkFlowTemplateVariable(String name, Object value) {
        templateVariables.put(name, value);
    }

    public Object getWorkFlowTemplateVariable(String name) {
        return templateVariables.get(name);
    }

    public Object getTemplateData(String wfName, String name) {
        return wfName != null && wfName.equals(workFlowName) ? templateVariables.get(name) : null;
    }

    public void addUserView(DataObject view) {
        userViews.add(view);
    }

    public List getUserViews() {
        return userViews;
    }

    /** Forgets the object store, template variables and user views of an earlier run. */
    public void clear() {
        objectStore = new ObjectStore();
        templateVariables.clear();
        userViews.clear();
    }

    public String toString() {
        return workFlowName + " " + templateVariables + " " + objectStore;
    }
}
