// Stand-in for the TFTP service's API bean: whether the TFTP server of the running TftpService is up.
package com.adventnet.protocol.tftp;

import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.protocol.tftp.service.TftpService;
import com.adventnet.tftp.TftpServer;

public class TftpServiceAPI {

    /** False too when no TftpService runs. */
    public boolean isServerRunning() {
        try {
            return ((TftpServer) ((TftpService) ServiceUtil.lookup("TftpService")).getTftpServer()).isRunning();
        } catch (Exception e) {
            return false;
        }
    }
}
