// Stand-in for the framework's service type: created, started, stopped and destroyed by the start.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {
    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
