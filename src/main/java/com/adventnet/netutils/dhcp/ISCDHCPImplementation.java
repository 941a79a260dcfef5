/*
 * Adds a Linux DHCP server whose configuration is read over SFTP. LinuxDHCPUtils does the
 * connecting, the credential storage and the parsing, and this class sets the order: verify the
 * connection, store the Linux credentials, add the DHCPServers row in progress, store the scopes,
 * then mark the row finished. A rescan reads the credentials back from LinuxDHCPUtils rather than
 * from the DHCPServers row.
 */
package com.adventnet.netutils.dhcp;

import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * An ISC DHCP server on Linux: its dhcpd.conf and leases are copied over SFTP with the user name
 * and password given ("linuxusername", "linuxpassword", "portnumber", 22 by default) and its
 * subnets stored as scopes.
 */
public class ISCDHCPImplementation implements DHCPServerImplementation {

	private static final Logger LOGGER = Logger.getLogger(ISCDHCPImplementation.class.getName());
	/**
	 * Written as the ServerType column of the row that this class adds.
	 */
	static final int SERVER_TYPE = 3;

	private final LinuxDHCPUtils linuxUtils = new LinuxDHCPUtils();
	private final DHCPUtils dhcpUtils = new DHCPUtils();

	@Override
	public String scanAndAddDHCPServer(String ipAddress, HttpServletRequest request) {
		int port = getPort(request);
		String userName = request.getParameter("linuxusername");
		String password = request.getParameter("linuxpassword");
		// The returned string is an error message, and null means the connection succeeded;
		// nothing is stored until this check passes.
		String error = linuxUtils.verifyAndgetConnectLinuxServer(ipAddress, port, userName, password);
		if (error != null) {
			return error;
		}
		// Tracks whether this call has added the DHCPServers row, so that the failed state is
		// written only when that row exists.
		boolean serverAdded = false;
		try {
			// The credentials are stored through linuxUtils, not on the DHCPServers row;
			// scanDHCPServer reads them back with getLinuxServerCred.
			error = linuxUtils.addLinuxServer(ipAddress, port, userName, password);
			if (error != null) {
				return error;
			}
			dhcpUtils.addServer(ipAddress, SERVER_TYPE, DHCP_SCAN_IN_PROGRESS);
			serverAdded = true;
			dhcpUtils.storeScopes(ipAddress, linuxUtils.getISCdhcpScopeList(ipAddress));
			dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FINISHED);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not add the ISC DHCP server " + ipAddress, e);
			if (serverAdded) {
				try {
					dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FAILED);
				} catch (Exception ex) {
					LOGGER.log(Level.WARNING, "Could not set the scan status of " + ipAddress, ex);
				}
			}
			return e.getMessage();
		}
		return null;
	}

	/** Copies the files again with the stored credentials and stores the scopes anew. */
	@Override
	public String scanDHCPServer(Row serverRow) {
		String ipAddress = (String) serverRow.get("ServerAddress");
		Hashtable cred = linuxUtils.getLinuxServerCred(ipAddress);
		String error = linuxUtils.verifyAndgetConnectLinuxServer(ipAddress, (Integer) cred.get("portnumber"), (String) cred.get("username"), (String) cred.get("password"));
		try {
			// The error is checked inside the try, so that a failure of setScanStatus is caught as
			// well.
			if (error != null) {
				dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FAILED);
				return error;
			}
			dhcpUtils.storeScopes(ipAddress, linuxUtils.getISCdhcpScopeList(ipAddress));
			dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FINISHED);
		} catch (Exception e) {
			// An exception is logged and leaves the scan state unchanged.
			LOGGER.log(Level.WARNING, "Could not scan the ISC DHCP server " + ipAddress, e);
			return e.getMessage();
		}
		return null;
	}

	@Override
	public LinkedHashMap getDHCPCredentialDetails(Row serverRow) {
		return linuxUtils.getLinuxDHCPCredentials((String) serverRow.get("ServerAddress"));
	}

	@Override
	public String updateDHCPCredentialDetails(Row serverRow, HttpServletRequest request) {
		String ipAddress = (String) serverRow.get("ServerAddress");
		int port = getPort(request);
		String userName = request.getParameter("linuxusername");
		String password = request.getParameter("linuxpassword");
		String error = linuxUtils.verifyAndgetConnectLinuxServer(ipAddress, port, userName, password);
		// The credentials are replaced only after a connection with them has succeeded.
		if (error == null) {
			linuxUtils.updateLinuxServer(ipAddress, port, userName, password);
		}
		return error;
	}

	private int getPort(HttpServletRequest request) {
		String port = request.getParameter("portnumber");
		// An absent or blank port gives 22. Text that is not a number throws
		// NumberFormatException, which reaches callers outside their try blocks.
		return port == null || port.trim().isEmpty() ? 22 : Integer.parseInt(port.trim());
	}
}
