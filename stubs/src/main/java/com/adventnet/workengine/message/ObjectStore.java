// Stand-in for the work engine's object store: the named values a work flow's tasks share.
package com.adventnet.workengine.message;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore {
    private final Map objects = new HashMap();
    private DataObject auditInfo;

    public void addObject(String key, Object value) {
        objects.put(key, value);
    }

    public Object getObject(String key) {
        return objects.get(key);
    }

    public void setAuditInfo(DataObject auditInfo) {
        this.auditInfo = auditInfo;
    }

    public DataObject getAuditInfo() {
        return auditInfo;
    }

    public String toString() {
        return objects.toString();
    }
}
