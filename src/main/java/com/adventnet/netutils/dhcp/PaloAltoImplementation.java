/*
 * Adds a firewall as a DHCP server through its XML API. readScopes makes two calls: a keygen call
 * with the user name and password, then an operational command that lists the DHCP leases of all
 * interfaces, using the key. Each named interface element in that answer becomes a scope. Adding
 * and updating run readScopes first as the credential check, and only then store Username and
 * Password; scanDHCPServer repeats the read with the stored values.
 */
package com.adventnet.netutils.dhcp;

import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Palo Alto firewall serving DHCP: a key is asked from its XML API (type=keygen) with the user
 * name and password given ("username", "password", kept on the DHCPServers row), then the DHCP
 * leases of all interfaces are read; each interface serving DHCP becomes a scope.
 */
public class PaloAltoImplementation implements DHCPServerImplementation {

	private static final Logger LOGGER = Logger.getLogger(PaloAltoImplementation.class.getName());
	/**
	 * Written as the ServerType column of the row that this class adds.
	 */
	static final int SERVER_TYPE = 2;
	/**
	 * The operational command in XML form; encode URL-encodes it before it is sent as the cmd
	 * parameter.
	 */
	private static final String LEASE_CMD = "<show><dhcp><server><lease><interface>all</interface></lease></server></dhcp></show>";

	private final DHCPUtils dhcpUtils = new DHCPUtils();

	@Override
	public String scanAndAddDHCPServer(String ipAddress, HttpServletRequest request) {
		String userName = request.getParameter("username");
		String password = request.getParameter("password");
		try {
			// The read comes first, so refused credentials leave no DHCPServers row.
			List scopes = readScopes(ipAddress, userName, password);
			if (scopes == null) {
				return I18nUtil.getMsg("opu.login.INVALID_CRED");
			}
			dhcpUtils.addServer(ipAddress, SERVER_TYPE, DHCP_SCAN_IN_PROGRESS);
			// The values go into the Username and Password columns, which scanDHCPServer reads
			// back.
			dhcpUtils.updateServer(ipAddress, toColumns(userName, password));
			dhcpUtils.storeScopes(ipAddress, scopes);
			dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FINISHED);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not add the Palo Alto DHCP server " + ipAddress, e);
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
			List scopes = readScopes(ipAddress, (String) serverRow.get("Username"), (String) serverRow.get("Password"));
			if (scopes == null) {
				// Only refused credentials mark the row failed here; an exception is logged and
				// leaves the state unchanged.
				dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FAILED);
				return I18nUtil.getMsg("opu.login.INVALID_CRED");
			}
			dhcpUtils.storeScopes(ipAddress, scopes);
			dhcpUtils.setScanStatus(ipAddress, DHCP_SCAN_FINISHED);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not scan the Palo Alto DHCP server " + ipAddress, e);
			return e.getMessage();
		}
		return null;
	}

	/** Null when the firewall gives no key for the credentials. */
	private List readScopes(String ipAddress, String userName, String password) throws Exception {
		String base = "https://" + ipAddress + "/api/?";
		// getURLData gives null for a non-2xx answer and parse maps null to null, so a refused
		// request and an answer without a key element both end in a null list.
		Document keyDoc = parse(dhcpUtils.getURLData(base + "type=keygen&user=" + encode(userName) + "&password=" + encode(password)));
		NodeList keys = keyDoc == null ? null : keyDoc.getElementsByTagName("key");
		if (keys == null || keys.getLength() == 0) {
			return null;
		}
		// Only the first key element is used, trimmed of the whitespace around its text.
		String key = keys.item(0).getTextContent().trim();
		// When this second request fails, the result is an empty list rather than null, so
		// accepted credentials with an unreadable lease list store zero scopes.
		Document leases = parse(dhcpUtils.getURLData(base + "type=op&cmd=" + encode(LEASE_CMD) + "&key=" + encode(key)));
		List<Properties> scopes = new ArrayList<Properties>();
		// getElementsByTagName finds "interface" elements at any depth in the document.
		NodeList interfaces = leases == null ? null : leases.getElementsByTagName("interface");
		for (int i = 0; interfaces != null && i < interfaces.getLength(); i++) {
			Element iface = (Element) interfaces.item(i);
			// getAttribute returns "" for an absent attribute, so interface elements without a
			// name are skipped.
			if (iface.getAttribute("name").isEmpty()) {
				continue;
			}
			Properties scope = new Properties();
			// No Subnet_Mask is put, so storeScopes receives null for the mask.
			scope.put("Scope_Address", iface.getAttribute("name"));
			scope.put("Subnet_Comment", iface.getAttribute("serverip"));
			scopes.add(scope);
		}
		return scopes;
	}

	private Document parse(String xml) throws Exception {
		if (xml == null) {
			return null;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A document that has a DOCTYPE makes the parse throw, so entity declarations are never
		// read; external entities are not loaded either.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private String encode(String value) throws Exception {
		// A null value becomes the text "null" before encoding, and the whole value is encoded, so
		// an & or = in a password cannot split the query.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	@Override
	public LinkedHashMap getDHCPCredentialDetails(Row serverRow) {
		LinkedHashMap details = new LinkedHashMap();
		// Only the user name is returned; the password never is.
		details.put("username", "" + serverRow.get("Username"));
		return details;
	}

	@Override
	public String updateDHCPCredentialDetails(Row serverRow, HttpServletRequest request) {
		String ipAddress = (String) serverRow.get("ServerAddress");
		String userName = request.getParameter("username");
		String password = request.getParameter("password");
		try {
			// The new credentials are checked with a full read; the scopes read are discarded.
			if (readScopes(ipAddress, userName, password) == null) {
				return I18nUtil.getMsg("opu.login.INVALID_CRED");
			}
			dhcpUtils.updateServer(ipAddress, toColumns(userName, password));
		} catch (Exception e) {
			return e.getMessage();
		}
		return null;
	}

	/**
	 * The column names must match those that scanDHCPServer reads.
	 */
	private Map<String, Object> toColumns(String userName, String password) {
		Map<String, Object> columns = new HashMap<String, Object>();
		columns.put("Username", userName);
		columns.put("Password", password);
		return columns;
	}
}
