// Stand-in for the host product's topology session. The host's topology holds no objects of this
// server, so deleting one fails.
package com.adventnet.nms.fe.topo;

import java.rmi.RemoteException;

public class TopoSessionBean {

    public void deleteObjectAndSubElements(String userName, String objectName) throws RemoteException {
        throw new RemoteException("No object " + objectName + " in the host topology");
    }
}
