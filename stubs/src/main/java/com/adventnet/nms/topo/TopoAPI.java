// Stand-in for the host product's topology API over this server's Resources tables: adds a
// resource's rows and reads a resource by its key.
package com.adventnet.nms.topo;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class TopoAPI {

    public DataObject addResource(DataObject resource) throws Exception {
        return DataAccess.add(resource);
    }

    public DataObject getResource(Row resourceKey) throws Exception {
        return DataAccess.get("Resources", new Criteria(new Column("Resources", "RESOURCEID"), resourceKey.get("RESOURCEID"), QueryConstants.EQUAL));
    }
}
