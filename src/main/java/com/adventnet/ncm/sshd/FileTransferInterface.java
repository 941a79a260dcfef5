package com.adventnet.ncm.sshd;

/** A file transfer session with a device: connect, copy files up or down, close. */
public interface FileTransferInterface {

    boolean isConnected();

    void connect() throws Exception;

    /**
     * Copies a file: direction "upload" (local to remote) or "download", protocol "scp" or "sftp".
     * Folders are not copied: recursive must be false.
     */
    void transfer(String direction, String protocol, String localPath, String remotePath, boolean recursive) throws Exception;

    void close();
}
