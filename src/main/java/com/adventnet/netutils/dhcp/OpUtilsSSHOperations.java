/*
 * Holds one SFTP session for each instance. connect opens a JSch session and then an sftp channel
 * on it, transfer copies files through that channel, and close disconnects both. Only an
 * authentication failure is thrown by connect; the caller has to check isConnected and getErrorMsg
 * for other failures.
 */
package com.adventnet.netutils.dhcp;

import com.adventnet.cli.transport.LoginException;
import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies files from a Linux DHCP server over SFTP (JSch), logging in with a user name and
 * password.
 */
public class OpUtilsSSHOperations implements OpUtilsFileTransferInterface {

	private static final Logger LOGGER = Logger.getLogger(OpUtilsSSHOperations.class.getName());

	private final String host;
	private final int port;
	private final String userName;
	private final String password;
	private Session session;
	private ChannelSftp sftp;
	private String errorMsg;

	public OpUtilsSSHOperations(String host, int port, String userName, String password) {
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public boolean isConnected() {
		// True only once both the session and the channel have opened.
		return sftp != null && sftp.isConnected();
	}

	/** A refused login throws LoginException; any other failure is kept as the error message. */
	@Override
	public void connect() throws Exception {
		try {
			session = new JSch().getSession(userName, host, port);
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			// The session and the channel each get a 15000 ms connect timeout.
			session.connect(15000);
			sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(15000);
		} catch (JSchException e) {
			// Closes first, so that a partly opened session is not left connected before the
			// method throws or returns.
			close();
			// A login failure is recognised only by "auth" appearing in the message, in any case;
			// String.valueOf guards against a null message.
			if (String.valueOf(e.getMessage()).toLowerCase().contains("auth")) {
				throw new LoginException(e.getMessage());
			}
			// Not thrown, so connect returns normally and isConnected stays false.
			errorMsg = e.getMessage();
		}
	}

	@Override
	public String getErrorMsg() {
		return errorMsg;
	}

	@Override
	public ProtocolResponseRecord transfer(String operation, String localFile, String remoteFile, boolean binary) throws Exception {
		ProtocolResponseRecord record = new ProtocolResponseRecord();
		try {
			if ("get".equalsIgnoreCase(operation)) {
				sftp.get(remoteFile, localFile);
			} else {
				sftp.put(localFile, remoteFile);
			}
			record.setStatus(1);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Could not copy {0}: {1}", new Object[]{remoteFile, e.getMessage()});
			record.setStatus(0);
		}
		return record;
	}

	@Override
	public void close() {
		// The null checks let close run after a connect that failed part way or never ran.
		if (sftp != null) {
			sftp.disconnect();
		}
		if (session != null) {
			session.disconnect();
		}
	}
}
