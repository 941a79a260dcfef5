/*
 * Adds a router as a DHCP server and reads its DHCP pools over the CLI. scanAndAddDHCPServer
 * checks the CLI login, adds the DHCPServers row marked in progress, stores the credentials on it
 * and then runs scan. scanDHCPServer rebuilds the same credential table from the stored columns.
 * scan fetches the pool configuration, turns it into scopes, replaces the stored scopes and sets
 * the scan state to finished or failed. Every public method returns an error message, or null when
 * it succeeded.
 */
package com.adventnet.netutils.dhcp;

import com.adventnet.netutils.cli.CiscoDevices;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * A Cisco router serving DHCP: its "ip dhcp pool" sections are read over the CLI (SSH, or telnet
 * for cliOption 1 and 2) with the credentials given ("cliusername", "clipassword", "cliprompt",
 * "clioption"), which are kept on the DHCPServers row for later scans.
 */
public class CiscoDHCPImplementation implements DHCPServerImplementation {

	private static final Logger LOGGER = Logger.getLogger(CiscoDHCPImplementation.class.getName());
	/**
	 * Written as the ServerType column of the row that scanAndAddDHCPServer adds.
	 */
	static final int SERVER_TYPE = 4;

	private final DHCPUtils dhcpUtils = new DHCPUtils();

	@Override
	public String scanAndAddDHCPServer(String ipAddress, HttpServletRequest request) {
		Hashtable cred = getCredentials(request);
		// The login is checked before anything is stored, so refused credentials leave no
		// DHCPServers row; the returned message key is turned into text.
		String error = new CiscoDevices().checkValidCliDevice(ipAddress, cred);
		if (error != null) {
			return I18nUtil.getMsg(error);
		}
		try {
			// The row must exist first, because updateServer only changes an existing row and does
			// nothing when there is none.
			dhcpUtils.addServer(ipAddress, SERVER_TYPE, DHCP_SCAN_IN_PROGRESS);
			dhcpUtils.updateServer(ipAddress, toColumns(cred));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not add the Cisco DHCP server " + ipAddress, e);
			return e.getMessage();
		}
		return scan(ipAddress, cred);
	}

	@Override
	public String scanDHCPServer(Row serverRow) {
		Hashtable cred = new Hashtable();
		// String.valueOf turns an empty column into the text "null", so the table never holds a
		// null value.
		cred.put("username", String.valueOf(serverRow.get("Username")));
		cred.put("password", String.valueOf(serverRow.get("Password")));
		cred.put("prompt", String.valueOf(serverRow.get("Prompt")));
		// CliOption may be null on the row, and then it becomes 0, the same default that
		// getCredentials uses.
		cred.put("cliOption", serverRow.get("CliOption") == null ? 0 : ((Number) serverRow.get("CliOption")).intValue());
		return scan((String) serverRow.get("ServerAddress"), cred);
	}

	private String scan(String ipAddress, Hashtable cred) {
		try {
			CiscoDevices router = new CiscoDevices(ipAddress, cred);
			String dhcpConfig = router.getdhcpScope();
			// A null configuration means the router's output could not be read; the state is set
			// to failed so the row does not stay in progress.
			if (dhcpConfig == null) {
				dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FAILED);
				return I18nUtil.getMsg("opu.router.UNABLE_TO_HANDLE");
			}
			List scopes = router.getdhcpScopeList(dhcpConfig);
			// storeScopes first deletes the server's earlier scopes, so a rescan replaces them
			// rather than adding to them.
			dhcpUtils.storeScopes(ipAddress, scopes);
			dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FINISHED);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not scan the Cisco DHCP server " + ipAddress, e);
			// A nested try, so that failing to record the state is only logged and the original
			// message is still returned.
			try {
				dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FAILED);
			} catch (Exception statusError) {
				LOGGER.log(Level.WARNING, "Could not set the scan status of " + ipAddress, statusError);
			}
			return e.getMessage();
		}
		return null;
	}

	@Override
	public LinkedHashMap getDHCPCredentialDetails(Row serverRow) {
		LinkedHashMap details = new LinkedHashMap();
		// The password is not part of the details; each value becomes text, "null" when the column
		// is empty.
		details.put("cliusername", "" + serverRow.get("Username"));
		details.put("cliprompt", "" + serverRow.get("Prompt"));
		details.put("clioption", "" + serverRow.get("CliOption"));
		return details;
	}

	@Override
	public String updateDHCPCredentialDetails(Row serverRow, HttpServletRequest request) {
		String ipAddress = (String) serverRow.get("ServerAddress");
		Hashtable cred = getCredentials(request);
		// The same login check as on add; when it fails, the stored credentials stay unchanged.
		String error = new CiscoDevices().checkValidCliDevice(ipAddress, cred);
		if (error != null) {
			return I18nUtil.getMsg(error);
		}
		try {
			dhcpUtils.updateServer(ipAddress, toColumns(cred));
		} catch (Exception e) {
			return e.getMessage();
		}
		return null;
	}

	private Hashtable getCredentials(HttpServletRequest request) {
		Hashtable cred = new Hashtable();
		cred.put("username", String.valueOf(request.getParameter("cliusername")));
		cred.put("password", String.valueOf(request.getParameter("clipassword")));
		cred.put("prompt", String.valueOf(request.getParameter("cliprompt")));
		String option = request.getParameter("clioption");
		// An absent or blank option gives 0. Text that is not a number throws
		// NumberFormatException, which both callers hit outside their try blocks.
		cred.put("cliOption", option == null || option.trim().isEmpty() ? 0 : Integer.parseInt(option.trim()));
		// deviceType goes only to checkValidCliDevice; toColumns does not store it.
		cred.put("deviceType", "Cisco");
		return cred;
	}

	/**
	 * Maps the credential table's keys to the columns that scanDHCPServer reads back, so the two
	 * must stay in step.
	 */
	private Map<String, Object> toColumns(Hashtable cred) {
		Map<String, Object> columns = new HashMap<String, Object>();
		columns.put("Username", cred.get("username"));
		columns.put("Password", cred.get("password"));
		columns.put("Prompt", cred.get("prompt"));
		columns.put("CliOption", cred.get("cliOption"));
		return columns;
	}
}
