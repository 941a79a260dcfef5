/*
 * Starts the test server, waits for the SSH file receiver to report that it is running, then
 * copies a fixed configuration to it over SFTP as the server's SCP account. One test checks that
 * the bytes land unchanged under tftp_files in the server home. The other checks that a wrong
 * password fails authentication and leaves no file behind.
 */
package com.adventnet.ncm.devicemgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.ncm.sshd.NCMSSHD;
import com.adventnet.ncm.util.NCMServerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import com.adventnet.ncm.start.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

/** A device copies its configuration to the server's SSH file receiver (SFTP) with the server's SCP account. */
public class SshReceiverUploadTest {

    private static final byte[] CONFIG = "hostname receiver-router\ninterface Loopback0\n ip address 10.9.9.9 255.255.255.255\nend\n"
            .getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // NCMSSHDService starts the receiver on its executor
        for (int i = 0; i < 100 && !NCMSSHD.scpServerRunningStatus; i++) {
            // Polls at most 100 times, 100 ms apart, so about ten seconds. The loop ends without
            // failing, so a receiver that never starts only shows up when the tests connect.
            Thread.sleep(100);
        }
    }

    private static void copy(String password, String name) throws Exception {
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        // The port comes from the ncm.sshd.port system property, which must be set before this
        // runs.
        try (ClientSession session = client.connect(NCMServerUtil.getSCPUserName(), "127.0.0.1",
                Integer.getInteger("ncm.sshd.port")).verify(10, TimeUnit.SECONDS).getSession()) {
            session.addPasswordIdentity(password);
            // A refused password makes this verify throw SshException before any file is opened,
            // which the wrong-password test relies on.
            session.auth().verify(10, TimeUnit.SECONDS);
            try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session);
                 java.io.OutputStream out = sftp.write(name)) {
                out.write(CONFIG);
            }
        } finally {
            // Done in finally so that a failed connect or login still shuts the client down.
            client.stop();
        }
    }

    @Test
    public void deviceUploadLandsInTheReceiverFolder() throws Exception {
        copy(NCMServerUtil.getSCPPassword(), "receiver-router.cfg");
        File stored = new File(NCMServerUtil.SERVER_HOME, "tftp_files/receiver-router.cfg");
        assertEquals(new String(CONFIG, StandardCharsets.US_ASCII), new String(Files.readAllBytes(stored.toPath()), StandardCharsets.US_ASCII));
        // Removed so that a later run starts without this file.
        stored.delete();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            copy(NCMServerUtil.getSCPPassword() + "x", "receiver-refused.cfg");
            fail("a wrong SCP password was accepted");
        } catch (org.apache.sshd.common.SshException expected) {
        }
        assertEquals(false, new File(NCMServerUtil.SERVER_HOME, "tftp_files/receiver-refused.cfg").exists());
    }
}
