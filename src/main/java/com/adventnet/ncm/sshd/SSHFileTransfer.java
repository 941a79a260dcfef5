/*
 * Copies single files to and from a device over one JSch SSH session. connect must run before
 * transfer, since transfer opens its channels on that session. Each transfer opens its own channel
 * and disconnects it in a finally block, while the session stays open until close. SFTP goes
 * through JSch's sftp channel; SCP is spoken directly over an exec channel that runs scp in sink
 * mode (-t) for uploads or source mode (-f) for downloads, with a status byte checked after each
 * step.
 */
package com.adventnet.ncm.sshd;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File transfer with a device over SSH (SCP or SFTP), signing in with a user name and password. */
public class SSHFileTransfer implements FileTransferInterface {

    private final String host;
    private final int port;
    private final String userName;
    private final String password;
    /**
     * Null until connect and again after close; isConnected needs both a session and a live
     * connection.
     */
    private Session session = null;

    public SSHFileTransfer(String host, int port, String userName, String password) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    public void connect() throws Exception {
        session = new JSch().getSession(userName, host, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(30000);
    }

    public void transfer(String direction, String protocol, String localPath, String remotePath, boolean recursive) throws Exception {
        if (recursive) {
            throw new IOException("Folders are not copied");
        }
        // Any direction other than upload, ignoring case, downloads; any protocol other than sftp
        // takes the SCP path.
        boolean upload = "upload".equalsIgnoreCase(direction);
        if ("sftp".equalsIgnoreCase(protocol)) {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
            try {
                if (upload) {
                    sftp.put(localPath, remotePath);
                } else {
                    sftp.get(remotePath, localPath);
                }
            } finally {
                // Only the channel is closed, so further transfers can reuse the session.
                sftp.disconnect();
            }
        } else if (upload) {
            scpUpload(localPath, remotePath);
        } else {
            scpDownload(remotePath, localPath);
        }
    }

    private void scpUpload(String localPath, String remotePath) throws Exception {
        File file = new File(localPath);
        if (!file.isFile()) {
            throw new IOException("No file " + localPath);
        }
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand("scp -t " + shellQuote(remotePath));
        OutputStream out = channel.getOutputStream();
        InputStream in = channel.getInputStream();
        channel.connect();
        try {
            checkAck(in);
            // SCP file header with mode, byte count and name: a 1200-byte router.cfg sends C0644
            // 1200 router.cfg.
            out.write(("C0644 " + file.length() + " " + file.getName() + "\n").getBytes("UTF-8"));
            out.flush();
            checkAck(in);
            try (FileInputStream fis = new FileInputStream(file)) {
                copy(fis, out, file.length());
            }
            // A zero byte ends the data, and the last status byte confirms the remote side
            // accepted the file.
            out.write(0);
            out.flush();
            checkAck(in);
        } finally {
            channel.disconnect();
        }
    }

    private void scpDownload(String remotePath, String localPath) throws Exception {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand("scp -f " + shellQuote(remotePath));
        OutputStream out = channel.getOutputStream();
        InputStream in = channel.getInputStream();
        channel.connect();
        try {
            out.write(0);
            out.flush();
            // A file begins with C; any other byte, such as an error code, is followed by a
            // message line that goes into the exception.
            int c = in.read();
            if (c != 'C') {
                throw new IOException("SCP error: " + readLine(in));
            }
            // The limit 3 keeps spaces in the file name out of the split: 0644 1200 my file.cfg
            // gives the size 1200 in header[1].
            String[] header = readLine(in).split(" ", 3);
            long size = Long.parseLong(header[1]);
            out.write(0);
            out.flush();
            try (FileOutputStream fos = new FileOutputStream(localPath)) {
                // The local file is created before copying, so a stream that ends early leaves it
                // partly written and throws EOFException.
                copy(in, fos, size);
            }
            checkAck(in);
            out.write(0);
            out.flush();
        } finally {
            channel.disconnect();
        }
    }

    private static String shellQuote(String s) {
        // Single quotes stop the remote shell from expanding the path; each quote inside becomes
        // '\'' so it's turns into 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buf = new byte[8192];
        while (size > 0) {
            // Never reads past size, so the status byte that follows the data stays in the stream
            // for checkAck.
            int n = in.read(buf, 0, (int) Math.min(buf.length, size));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            size -= n;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n' && c >= 0) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    private static void checkAck(InputStream in) throws IOException {
        int b = in.read();
        // Zero is success; end of stream is reported as a closed connection, and any other byte is
        // followed by the remote message line.
        if (b != 0) {
            throw new IOException("SCP error: " + (b < 0 ? "connection closed" : readLine(in)));
        }
    }

    public void close() {
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }
}
