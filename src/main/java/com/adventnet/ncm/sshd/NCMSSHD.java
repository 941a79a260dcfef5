/*
 * Runs one shared SSH server, built on Apache SSHD, that receives file copies. getInstance creates
 * the single instance lazily, main starts it through the private start, and shutdownNow stops it
 * and drops the server so a later start builds a fresh one. start and shutdownNow are both
 * synchronized on that instance, so they never overlap, and the public scpServerRunningStatus flag
 * tells other code whether the server is up.
 */
package com.adventnet.ncm.sshd;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.util.NCMServerUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The SSH file receiver that devices copy their configurations to (over SFTP), into the server's
 * tftp_files folder. Its port is the setting ncm.sshd.port; it listens on every address when
 * scp_server_detail (NCMUserInput) is "allip", else on scp_server_address. Devices sign in with the
 * account of NCMServerUtil.getSCPUserName/getSCPPassword. The host key is kept in
 * conf/ncm/sshd_host.key.
 */
public class NCMSSHD {

    private static final Logger LOGGER = Logger.getLogger(NCMSSHD.class.getName());
    /**
     * Set true only after sshd.start returns; shutdownNow sets it false on every call, even when
     * no server exists.
     */
    public static boolean scpServerRunningStatus = false;
    private static NCMSSHD instance = null;
    /**
     * Null before the first start and after shutdownNow; a server left unstarted by a failed start
     * is replaced on the next call.
     */
    private SshServer sshd = null;

    public static synchronized NCMSSHD getInstance() {
        if (instance == null) {
            instance = new NCMSSHD();
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        getInstance().start();
    }

    private synchronized void start() throws Exception {
        // A running server is left alone, so a second start does not try to bind the port again.
        if (sshd != null && sshd.isStarted()) {
            return;
        }
        File root = new File(NCMServerUtil.SERVER_HOME, "tftp_files");
        root.mkdirs();
        File keyFile = new File(NCMServerUtil.SERVER_HOME, "conf" + File.separator + "ncm" + File.separator + "sshd_host.key");
        // The folder must exist so the key provider can save a generated host key on first start
        // and load the same key later.
        keyFile.getParentFile().mkdirs();

        sshd = SshServer.setUpDefaultServer();
        // Port 22 unless the property is set; a non-numeric value makes start throw before
        // anything listens.
        sshd.setPort(Integer.parseInt(System.getProperty("ncm.sshd.port", "22")));
        String bindAddress = getBindAddress();
        if (bindAddress != null) {
            sshd.setHost(bindAddress);
        }
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(keyFile.toPath()));
        // The account is read on every login attempt, so a changed SCP user name or password
        // applies without a restart.
        sshd.setPasswordAuthenticator((user, password, session) ->
                user != null && user.equals(NCMServerUtil.getSCPUserName()) && password != null && password.equals(NCMServerUtil.getSCPPassword()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setCommandFactory(new ScpCommandFactory());
        // Each user's view of the file system is rooted at tftp_files, so an upload to /r1.cfg
        // lands in tftp_files/r1.cfg.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(Paths.get(root.getAbsolutePath()).normalize()));
        sshd.start();
        scpServerRunningStatus = true;
        LOGGER.log(Level.INFO, "SSH file receiver started on port {0}", String.valueOf(sshd.getPort()));
    }

    /** The address to listen on, or null for all of them. */
    private String getBindAddress() {
        try {
            com.adventnet.persistence.DataObject dobj = NCMServerUtil.getNCMUserInput();
            com.adventnet.ds.query.Criteria cri = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("NCMUserInput", "PROPERTYNAME"), "scp_server_detail", QueryConstants.EQUAL);
            com.adventnet.persistence.Row row = dobj.getRow("NCMUserInput", cri);
            // A missing row, or the value allip in any case, means all addresses; any other value
            // uses the stored SCP server address, not the property value itself.
            if (row == null || "allip".equalsIgnoreCase((String) row.get("PROPERTYVALUE"))) {
                return null;
            }
            return NCMServerUtil.getSCPServerAdd();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the SCP server address; listening on all addresses", e);
            return null;
        }
    }

    /** Stops the receiver; with immediately FALSE, the open transfers may end first (up to waitSeconds). */
    public synchronized void shutdownNow(Boolean immediately, int waitSeconds) throws Exception {
        if (sshd != null) {
            // Null or TRUE skips the wait; FALSE first asks for a graceful close and waits up to
            // waitSeconds, and stop(true) follows in every case, whether or not that close
            // finished in time.
            if (immediately != null && !immediately.booleanValue()) {
                sshd.close(false).await(TimeUnit.SECONDS.toMillis(waitSeconds));
            }
            sshd.stop(true);
            sshd = null;
        }
        scpServerRunningStatus = false;
    }
}
