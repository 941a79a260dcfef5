// Stand-in for the TFTP server library: a TFTP server (over commons-net's TFTP packets) that lets
// devices read files from and write files to one folder, server.home/tftp_files by default. Its port
// is the setting tftp.port (69 when unset).
package com.adventnet.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

public class TftpServer {

    private static final Logger LOGGER = Logger.getLogger(TftpServer.class.getName());

    private final File root;

    private final int port;

    private final int timeout = 5;

    private final int retries = 3;

    private volatile TFTP listener;

    public TftpServer(File root, int port) {
        this.root = root;
        this.port = port;
    }

    public TftpServer() {
        this(new File(System.getProperty("server.home", "."), "tftp_files"), Integer.getInteger("tftp.port", 69));
    }

    public int getPort() {
        return port;
    }

    public int getRetries() {
        return retries;
    }

    /** In seconds. */
    public int getTimeout() {
        return timeout;
    }

    public boolean isRunning() {
        return listener != null;
    }

    /** Starts listening on the address given, or on every address when it is null or "allip". */
    public synchronized void call(String[] args, String address) throws IOException {
        if (listener != null) {
            return;
        }
        root.mkdirs();
        TFTP tftp = new TFTP();
        if (address == null || "allip".equalsIgnoreCase(address)) {
            tftp.open(port);
        } else {
            tftp.open(port, InetAddress.getByName(address));
        }
        listener = tftp;
        Thread thread = new Thread(() -> serve(tftp), "TftpServer-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (listener != null) {
            listener.close();
            listener = null;
        }
    }

    private void serve(TFTP tftp) {
        while (tftp.isOpen()) {
            try {
                TFTPPacket packet = tftp.receive();
                if (packet instanceof TFTPRequestPacket) {
                    TFTPRequestPacket request = (TFTPRequestPacket) packet;
                    Thread transfer = new Thread(() -> transfer(request), "TftpTransfer");
                    transfer.setDaemon(true);
                    transfer.start();
                }
            } catch (SocketTimeoutException e) {
                // keep listening
            } catch (SocketException e) {
                break;
            } catch (IOException | TFTPPacketException e) {
                LOGGER.log(Level.FINE, "Bad TFTP packet", e);
            }
        }
    }

    private void transfer(TFTPRequestPacket request) {
        TFTP tftp = new TFTP();
        try {
            tftp.open();
            tftp.setSoTimeout(timeout * 1000);
            File file = new File(root, new File(request.getFilename()).getName());
            if (request instanceof TFTPReadRequestPacket) {
                if (!file.isFile()) {
                    tftp.send(new TFTPErrorPacket(request.getAddress(), request.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, "File not found"));
                    return;
                }
                try (InputStream in = new FileInputStream(file)) {
                    sendFile(tftp, request, in);
                }
            } else if (request instanceof TFTPWriteRequestPacket) {
                try (OutputStream out = new FileOutputStream(file)) {
                    receiveFile(tftp, request, out);
                }
            }
        } catch (IOException | TFTPPacketException e) {
            LOGGER.log(Level.WARNING, "TFTP transfer of " + request.getFilename() + " failed", e);
        } finally {
            tftp.close();
        }
    }

    private void sendFile(TFTP tftp, TFTPRequestPacket request, InputStream in) throws IOException, TFTPPacketException {
        byte[] block = new byte[TFTPDataPacket.MAX_DATA_LENGTH];
        int number = 1;
        int length;
        tftp.beginBufferedOps();
        try {
            do {
                length = Math.max(0, in.readNBytes(block, 0, block.length));
                TFTPDataPacket data = new TFTPDataPacket(request.getAddress(), request.getPort(), number, block, 0, length);
                if (!sendAndAwait(tftp, data, number)) {
                    throw new IOException("No acknowledgement of block " + number);
                }
                number = (number + 1) & 0xFFFF;
            } while (length == block.length);
        } finally {
            tftp.endBufferedOps();
        }
    }

    private boolean sendAndAwait(TFTP tftp, TFTPPacket packet, int block) throws IOException, TFTPPacketException {
        for (int attempt = 0; attempt <= retries; attempt++) {
            tftp.bufferedSend(packet);
            try {
                TFTPPacket answer = tftp.bufferedReceive();
                if (answer instanceof TFTPAckPacket && ((TFTPAckPacket) answer).getBlockNumber() == block) {
                    return true;
                }
                if (answer instanceof TFTPErrorPacket) {
                    return false;
                }
            } catch (SocketTimeoutException e) {
                // send the block again
            }
        }
        return false;
    }

    private void receiveFile(TFTP tftp, TFTPRequestPacket request, OutputStream out) throws IOException, TFTPPacketException {
        int expected = 1;
        TFTPAckPacket ack = new TFTPAckPacket(request.getAddress(), request.getPort(), 0);
        tftp.beginBufferedOps();
        try {
            for (int attempt = 0; attempt <= retries; ) {
                tftp.bufferedSend(ack);
                TFTPPacket packet;
                try {
                    packet = tftp.bufferedReceive();
                } catch (SocketTimeoutException e) {
                    attempt++;
                    continue;
                }
                if (!(packet instanceof TFTPDataPacket)) {
                    return;
                }
                TFTPDataPacket data = (TFTPDataPacket) packet;
                if (data.getBlockNumber() == expected) {
                    out.write(data.getData(), data.getDataOffset(), data.getDataLength());
                    ack = new TFTPAckPacket(request.getAddress(), request.getPort(), expected);
                    expected = (expected + 1) & 0xFFFF;
                    attempt = 0;
                    if (data.getDataLength() < TFTPDataPacket.MAX_DATA_LENGTH) {
                        tftp.bufferedSend(ack);
                        return;
                    }
                }
            }
            throw new IOException("The sender stopped");
        } finally {
            tftp.endBufferedOps();
        }
    }
}
