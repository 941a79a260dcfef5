package com.adventnet.netutils.dhcp;

import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;

/**
 * A file copy session with a DHCP server. transfer("get", local, remote, binary) copies the
 * remote file to the local one; the record's status is 1 when it was copied.
 */
public interface OpUtilsFileTransferInterface {

	boolean isConnected();

	void connect() throws Exception;

	String getErrorMsg();

	ProtocolResponseRecord transfer(String operation, String localFile, String remoteFile, boolean binary) throws Exception;

	void close();
}
