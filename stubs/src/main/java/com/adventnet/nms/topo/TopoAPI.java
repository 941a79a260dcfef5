// Stand-in for the host product's topology API over this server's Resources tables: adds a
// resource's rows and reads a resource by its key. An addition runs the work flows that the
// product registers for it: those of type ResourceAddition get the rows before they are stored
// (object "Object", which they may change), those of type ResourceAdded the stored rows
// (object "INPUTDO").
package com.adventnet.nms.topo;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.service.WorkEngineService;

public class TopoAPI {

    public DataObject addResource(DataObject resource) throws Exception {
        DataObject added = DataAccess.add(runWorkFlows("ResourceAddition", "Object", resource));
        return runWorkFlows("ResourceAdded", "INPUTDO", added);
    }

    private static DataObject runWorkFlows(String type, String key, DataObject resource) throws Exception {
        WorkEngine engine = WorkEngineService.getInstance().getWorkEngine("ncm");
        for (Object name : engine.getWorkFlowNamesByType(type)) {
            WorkFlowMessage message = new WorkFlowMessage();
            engine.initWorkFlowMessage((String) name, message);
            message.getObjectStore().addObject(key, resource);
            resource = (DataObject) engine.executeWorkFlow(message).getObjectStore().getObject(key);
        }
        return resource;
    }

    public DataObject getResource(Row resourceKey) throws Exception {
        return DataAccess.get("Resources", new Criteria(new Column("Resources", "RESOURCEID"), resourceKey.get("RESOURCEID"), QueryConstants.EQUAL));
    }
}
