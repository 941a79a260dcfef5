// Stand-in for the host product's topology session: an object of the topology is a device of this
// server (its Resources row, by name); deleting it deletes that row.
package com.adventnet.nms.fe.topo;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import java.rmi.RemoteException;

public class TopoSessionBean {

    public void deleteObjectAndSubElements(String userName, String objectName) throws RemoteException {
        try {
            if (DataAccess.delete(new Criteria(new Column("Resources", "RESOURCENAME"), objectName, QueryConstants.EQUAL)) == 0) {
                throw new RemoteException("No object " + objectName + " in the topology");
            }
        } catch (com.adventnet.persistence.DataAccessException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }
}
