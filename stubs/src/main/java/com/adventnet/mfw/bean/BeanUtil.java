// Stand-in for the framework's bean lookup: the scheduler, the persistence (one for both the
// "Persistence" and "PersistenceLite" names) and the TFTP service's API.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.protocol.tftp.TftpServiceAPI;
import com.adventnet.taskengine.Scheduler;

public class BeanUtil {

    public static Object lookup(String name) throws Exception {
        if ("Scheduler".equals(name)) {
            return Scheduler.getInstance();
        }
        if ("Persistence".equals(name) || "PersistenceLite".equals(name)) {
            return PersistenceImpl.getInstance();
        }
        if ("TftpServiceAPI".equals(name)) {
            return new TftpServiceAPI();
        }
        throw new Exception("No bean named " + name);
    }
}
