package com.adventnet.ncm.devicemgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.DeviceStandIn;

/**
 * The rollback action of a change management rule on a Cisco IOS device: a backup that finds a
 * changed running configuration stores it, and once that backup's transaction has committed the
 * rule puts the previous version back on the device.
 */
public class ChangeRollbackTest {

    private static final long ID = 953001L;

    private static final String RUNNING_VERSIONS = "SELECT count(*) FROM NCMResourceConfigFile r JOIN NCMConfigFile f ON f.file_id = r.file_id "
            + "JOIN NCMConfigFileVersion cv ON cv.file_id = f.file_id WHERE r.resourceid = ? AND f.file_type = 'Running'";

    private static DeviceStandIn device;

    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        device = new DeviceStandIn("hc-admin", "hc-secret", "hostname hc-r1\n!\ninterface GigabitEthernet0/1\n!\nend\n");
        port = device.startTelnet(0);
        DeviceJobs.device(ID, "hc-r1", "Cisco IOS", "TELNET", new String[] {"TELNET_LOGINNAME", "TELNET_PASSWORD", "TELNET_PROMPT", "TELNET_ENABLEPROMPT", "TELNET_PORT"},
                new String[] {"hc-admin", "hc-secret", "Router>", "Router#", String.valueOf(port)});
        DeviceJobs.connection(ID, "hc-r1");
        // the device's rule, as its change management form adds it: back to the previous version on any change of the running configuration
        DeviceJobs.signedIn("/ChangeMgmtViewController.ve?RULE_NAME=hc-rollback&RULE_DESCR=rollback&CONDITION=2&CHANGETYPECONDITION=1"
                + "&ROLLBACK_CONFIG=on&ROLLBACK_CONFIG_TYPE=PREVIOUS&RESOURCEID=" + ID);
    }

    @AfterClass
    public static void stop() throws Exception {
        device.stop();
    }

    private static boolean running(String line) {
        return device.getRunningConfig().replace("\r\n", "\n").contains("\n" + line + "\n");
    }

    private static long count(String sql) throws Exception {
        return (Long) DeviceJobs.value(sql, ID);
    }

    @Test
    public void changedDeviceGetsThePreviousConfigurationBack() throws Exception {
        assertEquals("Backup SUCCESS", DeviceJobs.backupNow(ID));
        // the device's administrator adds a line
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("hc-admin\r\nhc-secret\r\nconfigure terminal\r\nhostname hc-r1\r\n!\r\ninterface GigabitEthernet0/1\r\n!\r\nntp server 10.9.9.9\r\nend\r\nexit\r\n".getBytes("UTF-8"));
            socket.getInputStream().readAllBytes();
        }
        assertTrue(running("ntp server 10.9.9.9"));
        DeviceJobs.backupNow(ID);
        // then the rule's upload of the previous version, and the backup after it
        for (int i = 0; i < 150 && count(RUNNING_VERSIONS) < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals("Upload SUCCESS", DeviceJobs.lastAudit(ID));
        assertFalse(device.getRunningConfig(), running("ntp server 10.9.9.9"));
        assertTrue(device.getRunningConfig(), running("interface GigabitEthernet0/1"));
        // that backup is the system's own: it rolls nothing back again
        Thread.sleep(2000);
        assertEquals(0, count("SELECT count(*) FROM NCMOperationStateHolder WHERE operationstatus <> 'SUCCESS' AND resourceid = ?"));
        assertEquals(3, count(RUNNING_VERSIONS));
    }
}
