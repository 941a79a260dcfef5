// Stand-in for the host product's topology database API: manages or unmanages a device by its
// name through its ManagedStateHolder row.
package com.adventnet.nms.topodb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class TopoAPI {

    public void setManaged(String deviceName, boolean managed) throws Exception {
        DataObject resource = DataAccess.get("Resources", new Criteria(new Column("Resources", "RESOURCENAME"), deviceName, QueryConstants.EQUAL));
        if (resource.isEmpty()) {
            throw new IllegalArgumentException("No device named " + deviceName);
        }
        Object resourceId = resource.getFirstValue("Resources", "RESOURCEID");
        DataObject state = DataAccess.get("ManagedStateHolder", new Criteria(new Column("ManagedStateHolder", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        Row row = state.getFirstRow("ManagedStateHolder");
        row.set("MANAGED", managed);
        state.updateRow(row);
        DataAccess.update(state);
    }
}
