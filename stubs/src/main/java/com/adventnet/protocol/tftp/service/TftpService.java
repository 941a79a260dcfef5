// Stand-in for the TFTP service of the protocol framework: starts the TFTP server with the
// framework and hands it to whoever looks the service up.
package com.adventnet.protocol.tftp.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.tftp.TftpServer;

public class TftpService implements Service {

    private final TftpServer server = new TftpServer();

    public Object getTftpServer() {
        return server;
    }

    public void create(DataObject serviceDO) {
    }

    public void start() throws Exception {
        server.call(null, null);
    }

    public void stop() {
        server.stop();
    }

    public void destroy() {
    }
}
