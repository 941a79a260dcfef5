/*
 * Adds a firewall as a DHCP server, with an API token as its only credential. readScopes makes a
 * single GET to the REST API and builds a scope from each DHCP server entry; a null list stands
 * for a token that was refused. Adding and updating call readScopes first as the credential check,
 * and only then store the token in the Password column. scanDHCPServer repeats the read with the
 * stored token and replaces the stored scopes.
 */
package com.adventnet.netutils.dhcp;

import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.fw.util.NetUtilities;
import com.adventnet.persistence.Row;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A FortiGate serving DHCP: its DHCP servers are read from the FortiOS REST API
 * (/api/v2/cmdb/system.dhcp/server) with the API token given ("apitoken", kept on the
 * DHCPServers row); each becomes a scope named by its network, the interface as the comment.
 */
public class FortinetDHCPImplementation implements DHCPServerImplementation {

	private static final Logger LOGGER = Logger.getLogger(FortinetDHCPImplementation.class.getName());
	/**
	 * Written as the ServerType column of the row that this class adds.
	 */
	static final int SERVER_TYPE = 5;

	private final DHCPUtils dhcpUtils = new DHCPUtils();

	@Override
	public String scanAndAddDHCPServer(String ipAddress, HttpServletRequest request) {
		String token = request.getParameter("apitoken");
		try {
			// The read comes first, so a device that refuses the token or cannot be reached leaves
			// no DHCPServers row behind.
			List scopes = readScopes(ipAddress, token);
			if (scopes == null) {
				return I18nUtil.getMsg("opu.login.INVALID_CRED");
			}
			dhcpUtils.addServer(ipAddress, SERVER_TYPE, DHCP_SCAN_IN_PROGRESS);
			dhcpUtils.updateServer(ipAddress, Collections.<String, Object>singletonMap("Password", token));
			dhcpUtils.storeScopes(ipAddress, scopes);
			dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FINISHED);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not add the Fortinet DHCP server " + ipAddress, e);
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
	public String scanDHCPServer(Row serverRow) {
		String ipAddress = (String) serverRow.get("ServerAddress");
		try {
			List scopes = readScopes(ipAddress, (String) serverRow.get("Password"));
			if (scopes == null) {
				// Only a refused token marks the row failed here; an exception is logged and
				// leaves the scan state as it was.
				dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FAILED);
				return I18nUtil.getMsg("opu.login.INVALID_CRED");
			}
			dhcpUtils.storeScopes(ipAddress, scopes);
			dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FINISHED);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not scan the Fortinet DHCP server " + ipAddress, e);
			return e.getMessage();
		}
		return null;
	}

	/** Null when the API refuses the token. */
	private List readScopes(String ipAddress, String token) throws Exception {
		// Any non-2xx answer gives a null body. A null token becomes the text "null", and the
		// token is URL-encoded so its characters cannot break the query string.
		String body = dhcpUtils.getURLData("https://" + ipAddress + "/api/v2/cmdb/system.dhcp/server?access_token=" + URLEncoder.encode(String.valueOf(token), "UTF-8"));
		if (body == null) {
			return null;
		}
		List<Properties> scopes = new ArrayList<Properties>();
		// optJSONArray gives null when "results" is absent or not an array. The loop then adds
		// nothing, so a device that answers but lists no servers still counts as accepting the
		// token, and zero scopes are stored.
		JSONArray servers = new JSONObject(body).optJSONArray("results");
		for (int i = 0; servers != null && i < servers.length(); i++) {
			JSONObject server = servers.getJSONObject(i);
			// optString gives "" when a key is absent.
			String netmask = server.optString("netmask");
			String gateway = server.optString("default-gateway");
			Properties scope = new Properties();
			// The scope name is computed from the gateway and the netmask, in the
			// address-with-prefix form that storeScopes uses as the name.
			scope.put("Scope_Address", NetUtilities.getSubnetAddresscidr(gateway, netmask));
			scope.put("Subnet_Mask", netmask);
			scope.put("Subnet_Comment", server.optString("interface"));
			scopes.add(scope);
		}
		return scopes;
	}

	@Override
	public LinkedHashMap getDHCPCredentialDetails(Row serverRow) {
		LinkedHashMap details = new LinkedHashMap();
		// The token itself is never returned: a fixed mask when one is stored, an empty string
		// when none is.
		details.put("apitoken", serverRow.get("Password") == null ? "" : "******");
		return details;
	}

	@Override
	public String updateDHCPCredentialDetails(Row serverRow, HttpServletRequest request) {
		String ipAddress = (String) serverRow.get("ServerAddress");
		String token = request.getParameter("apitoken");
		try {
			// The new token is checked with a full read; the scopes read are discarded and the
			// stored ones are not refreshed.
			if (readScopes(ipAddress, token) == null) {
				return I18nUtil.getMsg("opu.login.INVALID_CRED");
			}
			dhcpUtils.updateServer(ipAddress, Collections.<String, Object>singletonMap("Password", token));
		} catch (Exception e) {
			return e.getMessage();
		}
		return null;
	}
}
