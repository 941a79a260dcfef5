/*
 * Talks to a device REST API rooted at /rest, using cookie sessions. initRestParams sets
 * domain_url, and initLoginSession first appends the version the device reports, then logs in and
 * keeps the session cookies as a Cookie header in auth_params. Backup, logout and interface
 * lookups build their URLs from that versioned domain_url and send that header, so login must
 * finish before them.
 */
package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.ncm.devicemgmt.utils.NCMDeviceRESTUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class HPEArubaOSCXRESTAPIConnector extends DeviceRESTAPIConnector {
	private static final Logger LOGGER = Logger.getLogger(HPEArubaOSCXRESTAPIConnector.class.getName());

	public HPEArubaOSCXRESTAPIConnector(Long resourceId) {
		super(resourceId);
	}

	@Override
	void initRestParams(Map<String, Object> connParams) {
		restParams.putAll(connParams);
		if (connParams.containsKey("RemoteHost")) {
			restParams.put("domain", connParams.get("RemoteHost"));
			restParams.put("domain_url",
					connParams.get("protocol") + "://" + connParams.get("RemoteHost") + "/rest");
		}
	}

	/**
	 * The version lookup runs first, so /login and every later path sit under the versioned URL. A
	 * 200 reply saves the cookies and returns true; 268, 400 and 401 throw with their own codes,
	 * which the catch logs, so false is returned. A null response over https is retried once over
	 * http, accepting 200 or 201 and keeping http in domain_url; other statuses return false.
	 */
	@Override
	boolean initLoginSession() {
		try {
			if (!appendCurrentVersion()) {
				return false;
			}
			String domainUrl = (String) restParams.get("domain_url");
			String url = domainUrl + "/login";

			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put("username", String.valueOf(restParams.get("username")));
			postData.put("password", String.valueOf(restParams.get("password")));
			try (CloseableHttpResponse httpResponse = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url,
					postData, null, null, 2)) {
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 268) {
					throw new DeviceRestAPIConnectionException(15);
				} else if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 400) {
					throw new DeviceRestAPIConnectionException(17);
				} else if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 401) {
					throw new DeviceRestAPIConnectionException(16);
				} else if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
					saveAuthHeader();
					return true;
				} else if (httpResponse == null && domainUrl.startsWith("https")) {
					domainUrl = domainUrl.replaceFirst("https", "http");
					url = domainUrl + "/login";
					try (CloseableHttpResponse httpsResponse = DownloadManagerForRESTAPI.getInstance().connectURL(
							httpClient, url, postData, null, null, 2)) {
						if (httpsResponse != null && (httpsResponse.getStatusLine().getStatusCode() == 200
								|| httpsResponse.getStatusLine().getStatusCode() == 201)) {
							restParams.put("domain_url", domainUrl);
							saveAuthHeader();
							return true;
						}
						throw new DeviceRestAPIConnectionException(2);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while init login session :: ", e);
		}
		return false;
	}

	/**
	 * Joins cookies as name=value pairs and drops the trailing "; ", so a=1 and b=2 give "a=1;
	 * b=2". With no cookies the builder stays empty and auth_params is left unchanged.
	 */
	private void saveAuthHeader() {
		List<Cookie> cookies = cookieStore.getCookies();
		StringBuilder header = new StringBuilder();
		for (Cookie cookie : cookies) {
			String name = cookie.getName();
			String value = cookie.getValue();
			header.append(name).append("=").append(value).append("; ");
		}
		if (header.length() > 3) {
			Properties authParams = new Properties();
			String headerStr = header.toString();
			authParams.put("Cookie", headerStr.substring(0, headerStr.length() - 2));
			// Store the generated auth header to the rest param before returning
			// the login status
			restParams.put("auth_params", authParams);
		}
	}

	public static final String SESSION = "Session";

	private boolean appendCurrentVersion() {
		try {
			String responseStr = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient,
					(String) restParams.get("domain_url"), null, null,
					1);
			if (responseStr == null) {
				return false;
			}
			JSONObject json = new JSONObject(responseStr);
			String version = json.getJSONObject("latest").getString("version");
			if (version.isEmpty()) {
				version = "v1";
			}
			restParams.put("domain_url", restParams.get("domain_url") + "/" + version);
			return true;
		} catch (Exception e) {
			LOGGER.severe("Exception occurred while getting rest api version details from Device :: " + e.getMessage());
		}
		return false;
	}

	/**
	 * The reply is ignored, and httpClient is left open here.
	 */
	@Override
	void logout() {
		String domainUrl = (String) restParams.get("domain_url");
		String url = domainUrl + "/logout";
		DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, url, null, null, getAuthHeaders(),
				2);
	}

	@Override
	String getBackupURL() {
		return restParams.get("domain_url") + "/fullconfigs/running-config";
	}

	@Override
	HashMap<String, String> getBackupParameters() {
		return null;
	}

	/**
	 * Reformats the running configuration with four-space indentation; a reply that is not a JSON
	 * object makes the constructor throw, and that is not caught here.
	 */
	@Override
	String backupConfig(String url, HashMap<String, String> postData, Properties headers) {
		String config = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, url, postData, headers,
				1);
		JSONObject backupData = new JSONObject(config);
		return backupData.toString(4);
	}

	@Override
	String processPostBackup(String backupResponseData) {
		return backupResponseData;
	}

	@Override
	Properties getAuthHeaders() {
		return (Properties) restParams.get("auth_params");
	}

	@Override
	Properties getBackupHeaders() {
		return getAuthHeaders();
	}

	/**
	 * Sends fileContents as the config field to the URL the backup reads, with no auth headers,
	 * and success is whatever isValidResponse reports; null fileContents returns false.
	 */
	@Override
	boolean uploadConfig() throws DeviceRestAPIConnectionException {
		if (fileContents == null) {
			return false;
		}
		String url = restParams.get("domain_url") + "/fullconfigs/running-config";
		JSONObject json = new JSONObject();
		json.put("name", "running-config");
		json.put("config", fileContents);

		CloseableHttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url, null,
				json.toString(), null, 3);
		return DownloadManagerForRESTAPI.isValidResponse(response);
	}

	@Override
	HashMap<String, String> getLoginPostParameters() {
		return null;
	}

	private String getInterfaceAPIURL() {
		return "/system/interfaces";
	}

	@Override
	public NCMRestApiObject getInterfaceApiObject() {
		return new NCMRestApiObject(getInterfaceAPIURL(), 1, null, (String)null);
	}

	/**
	 * Recovers interface names from the collection reply by splitting text: each comma-separated
	 * piece is cut at its first colon and stripped of quotes, braces and spaces, so {"1/1/1":"..."
	 * yields 1/1/1. The HashSet removes duplicates but gives no fixed order. Each name is fetched
	 * on its own, and a failure is logged and skipped.
	 */
	@Override
	public JSONArray processInterfaceResponse(String responseStr) {
		JSONArray interfacesArr = new JSONArray();
		try {
			if (responseStr != null) {
				String[] interfacesArray = responseStr.split(",");
				HashSet<String> interfaces = new HashSet<>();
				Arrays.stream(interfacesArray).forEach(interfaceData -> interfaces.add(interfaceData.split(":")[0].replaceAll("\"", "").replaceAll("\\{", "").replaceAll("\\}", "").trim()));
				for (String interfaceURL : interfaces) {
					// Slashes are encoded so the name stays one path segment, so 1/1/1 becomes
					// 1%2F1%2F1.
					interfaceURL = interfaceURL.replaceAll("/", "%2F");
					interfaceURL = restParams.get("domain_url") + "/system/interfaces/" + interfaceURL;
					try {
						String rspStr = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, interfaceURL, null, getAuthHeaders(), 1);
						if (rspStr != null) {
							JSONObject interfaceObj = new JSONObject(rspStr);
							JSONObject returnInterface = new JSONObject();
							// Fields are renamed: ifindex becomes devindex, ip4_address ip,
							// mac_addr macaddr, with "[NA]" for a missing ip, operational state or
							// speed.
							returnInterface.put("name", NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "name"));
							returnInterface.put("devindex", NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "ifindex"));
							Object ip = NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "ip4_address");
							returnInterface.put("ip", (ip == null || ip.equals(JSONObject.NULL)) ? "[NA]" : ip);
							returnInterface.put("type", NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "type"));
							Object status = NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "admin");
							// Status is "Up" only when admin equals "up" ignoring case; a null
							// gives "Down", and a non-string value throws and drops this
							// interface.
							returnInterface.put("status", (JSONObject.NULL.equals(status) || !"up".equalsIgnoreCase((String) status) ? "Down" : "Up"));
							JSONObject forwardingState = interfaceObj.has("forwarding_state") ? interfaceObj.getJSONObject("forwarding_state") : null;
							Boolean operational = forwardingState == null ? null : (Boolean) NCMDeviceRESTUtil.getInstance().getCellValue(forwardingState, "operational");
							returnInterface.put("operstatus", operational == null ? "[NA]" : (Object) operational);
							returnInterface.put("macaddr", NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "mac_addr"));
							JSONObject hwInfo = interfaceObj.has("hw_intf_info") ? interfaceObj.getJSONObject("hw_intf_info") : null;
							returnInterface.put("speed", hwInfo == null ? "[NA]" : NCMDeviceRESTUtil.getInstance().getCellValue(hwInfo, "speeds"));
							interfacesArr.put(returnInterface);
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception while fetching interface details :: ", e);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching interface details :: ", e);
		}
		return interfacesArr;
	}
}
