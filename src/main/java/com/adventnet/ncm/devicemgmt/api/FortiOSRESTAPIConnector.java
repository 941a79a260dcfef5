/*
 * Logs in to a device's REST API, then downloads and restores its configuration, reformats command
 * replies and builds the interface request. initRestParams must run first: it copies the
 * connection settings into restParams and derives domain_url, the base of every later URL.
 * initLoginSession then stores auth_params, either a bearer token or an X-CSRFTOKEN taken from the
 * login cookies, and the backup, upload and logout methods all read that entry. restParams,
 * httpClient and cookieStore come from the superclass, and logout closes httpClient once a logout
 * request is attempted.
 */
package com.adventnet.ncm.devicemgmt.api;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FortiOSRESTAPIConnector extends DeviceRESTAPIConnector {
	private static final Logger LOGGER = Logger.getLogger(FortiOSRESTAPIConnector.class.getName());

	/**
	 * initLoginSession compares the first character of the /logincheck reply text with these
	 * digits, so a reply starting with "1" is the only one treated as a login.
	 */
	private static final int LOGIN_CODE_WRONG_CREDENTIALS = 0;
	private static final int LOGIN_CODE_SUCCESSFUL_LOGIN = 1;
	private static final int LOGIN_CODE_ADMIN_LOCKED_OUT = 2;
	private static final int LOGIN_CODE_TWO_WAY_AUTHENTICATION = 3;

	public static final String ACCESS_TOKEN = "access_token";
	public static final String CMDB_URL = "/api/v2/cmdb/";
	public static final String MONITOR_URL = "/api/v2/monitor/";
	public static final String VDOM = "vdom";

	public FortiOSRESTAPIConnector(Long resourceId) {
		super(resourceId);
	}

	@Override
	void initRestParams(Map<String, Object> connParams) {
		restParams.putAll(connParams);
		if (connParams.containsKey("RemoteHost")) {
			restParams.put("domain", connParams.get("RemoteHost"));
			restParams.put("domain_url",
					connParams.get("protocol") + "://" + connParams.get("RemoteHost"));
		}
	}

	/**
	 * With authtype "Token" no request is made: a stored access token becomes an Authorization
	 * Bearer header, and false is returned when none is stored. Otherwise the credentials are
	 * posted to /logincheck, and the reply text decides the outcome. Exceptions, including the
	 * ones thrown here, are caught below, logged, and become false.
	 */
	@Override
	boolean initLoginSession() {
		try {
			Properties authParam = new Properties();
			String domainUrl = (String) restParams.get("domain_url");
			String url = domainUrl + "/logincheck";
			LOGGER.severe("############## initLoginSession url ::::  " + url);

			HashMap<String, String> postData = new HashMap<String, String>();

			if ("Token".equals(restParams.get("authtype"))) {
				if (restParams.containsKey(ACCESS_TOKEN)) {
					authParam.put("Authorization",
							"Bearer " + restParams.get(ACCESS_TOKEN));
					restParams.put("auth_params", authParam);
					return true;
				}
				return false;
			}

			// String.valueOf turns a missing username or password into the text "null" instead of
			// failing.
			postData.put("username", String.valueOf(restParams.get("username")));
			postData.put("secretkey", String.valueOf(restParams.get("password")));
			postData.put("ajax", "1");
			String rsp = "";
			try (CloseableHttpResponse httpResponse = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url,
					postData, null, 2)) {
				// Only a 200 reply's body is read, so a reply with another status leaves rsp
				// empty, matches no login code, and ends in the final else, returning false.
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
					rsp = EntityUtils.toString(httpResponse.getEntity());
				} else if (httpResponse == null && domainUrl.startsWith("https")) {
					domainUrl = domainUrl.replaceFirst("https", "http");
					url = domainUrl + "/logincheck";
					try (CloseableHttpResponse httpsResponse = DownloadManagerForRESTAPI.getInstance().connectURL(
							httpClient, url, postData, null, 2)) {
						if (httpsResponse != null) {
							rsp = EntityUtils.toString(httpsResponse.getEntity());
						}
						if (httpsResponse == null || httpsResponse.getStatusLine().getStatusCode() != 200) {
							throw new DeviceRestAPIConnectionException(2);
						}
					}
					restParams.put("domain_url", domainUrl);
				}
			}

			LOGGER.severe("############## initLoginSession rsp ::::  " + rsp);
			LOGGER.severe("############## rsp.startsWith(\"1\") checking ::::  ");
			// Success still depends on finding a matching cookie in cookieStore; if none matches,
			// the loop ends and the method returns false.
			if (rsp.startsWith(String.valueOf(LOGIN_CODE_SUCCESSFUL_LOGIN))) {
				List<Cookie> cookies = cookieStore.getCookies();
				LOGGER.severe("############## cookies length ::::  " + cookies.size());
				for (Cookie cookie : cookies) {
					String name = cookie.getName();

					LOGGER.severe("############## name ::::  " + name);
					// Only the CSRF token cookie is sent back as the X-CSRFTOKEN header
					if ((name.startsWith("ccsrftoken_") && cookies.size() != 2) || (!name.contains("ccsrf"))) {
						continue;
					}
					LOGGER.severe("############## name inside ::::  " + name);
					name = "X-CSRFTOKEN";
					// Double quotes are stripped from the cookie value before it becomes the
					// header value.
					authParam.put(name, cookie.getValue().replace("\"", ""));
					restParams.put("auth_params", authParam);
					return true;
				}
			} else if (rsp.startsWith(String.valueOf(LOGIN_CODE_TWO_WAY_AUTHENTICATION))) {
				LOGGER.severe("Two way authentication is not supported yet. :: " + restParams.get("domain") + " :: api = /logincheck"
						+ " :: response = " + rsp);
				return false;
			} else if (rsp.startsWith(String.valueOf(LOGIN_CODE_WRONG_CREDENTIALS))) {
				LOGGER.severe("Wrong Credentials. Login Failed. :: " + restParams.get("domain") + " :: api = /logincheck" + " :: response = "
						+ rsp);
				return false;
			} else if (rsp.startsWith(String.valueOf(LOGIN_CODE_ADMIN_LOCKED_OUT))) {
				LOGGER.severe("Admin user is locked out. Login Failed. :: " + restParams.get("domain") + " :: api = /logincheck" + " :: response = "
						+ rsp);
				return false;
			} else {
				LOGGER.severe("Device did not responded properly :: " + restParams.get("domain") + " :: api = /logincheck" + " :: response = "
						+ rsp);
				return false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while init login session :: ", e);
		}
		return false;
	}

	@Override
	public Properties getExtraHeaders() {
		Properties properties = new Properties();
		properties.put("Accept-Encoding", "gzip");
		return properties;
	}

	/**
	 * Returns the vdom entry, or "root" when restParams has none.
	 */
	private String getVDOM() {
		String vdom = (String) restParams.get(VDOM);
		if (vdom == null) {
			vdom = "root";
		}
		return vdom;
	}

	/**
	 * Built from domain_url, so it follows any http fallback made during login.
	 */
	@Override
	String getBackupURL() {
		return restParams.get("domain_url") + MONITOR_URL + "system/config/backup";
	}

	/**
	 * An explicit scope entry is passed through, and "global" is used otherwise.
	 */
	@Override
	HashMap<String, String> getBackupParameters() {
		HashMap<String, String> postData = new HashMap<String, String>();
		if (restParams.containsKey("scope")) {
			postData.put("scope", (String) restParams.get("scope"));
		} else {
			postData.put("scope", "global");
		}
		return postData;
	}

	/**
	 * This is the same Properties object initLoginSession stored, or null if login never stored
	 * one.
	 */
	@Override
	Properties getBackupHeaders() {
		return (Properties) restParams.get("auth_params");
	}

	@Override
	String backupConfig(String url, HashMap<String, String> postData, Properties headers) {
		return DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, url, postData, headers);
	}

	/**
	 * Returns early without closing httpClient when no CSRF or Authorization header was stored.
	 * Once a request is attempted, the finally block closes httpClient even if the request threw,
	 * and for an Upload operation (compared ignoring case) it then waits five seconds.
	 */
	@Override
	void logout() {
		Properties headers = (Properties) restParams.get("auth_params");
		if (headers == null || !(headers.containsKey("X-CSRFTOKEN") || headers.containsKey("Authorization"))) {
			return;
		}
		try {
			String url = restParams.get("domain_url") + "/logout";
			try (CloseableHttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url,
					null, headers, 2)) {
				if(response!=null) {
					response.getStatusLine().getStatusCode();
				}	
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while init logout session :: ", e);
		}finally {
			try {
				httpClient.close();
				try {
					if (operation.equalsIgnoreCase("Upload")) {
						Thread.sleep(5000);
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while closing httpclient :: ", e);
			}

		}
	}

	@Override
	String processPostBackup(String backupResponseData) {
		return backupResponseData;
	}

	/**
	 * Returns false without a request unless fileContents and an auth header exist. fileContents
	 * is base64-encoded after getBytes, which uses the platform default charset. True needs a 200
	 * reply whose results.config_restored is true; a false flag throws with code 4 for
	 * config_invalid_file and 9 otherwise. A missing flag, a non-200 reply, or an HTTP
	 * ParseException or IOException leaves false.
	 */
	@Override
	boolean uploadConfig() throws DeviceRestAPIConnectionException {
		Properties headers = (Properties) restParams.get("auth_params");
		if (fileContents == null || headers == null
				|| !(headers.containsKey("X-CSRFTOKEN") || headers.containsKey("Authorization"))) {
			return false;
		}
		boolean success = false;
		try {
			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put(VDOM, getVDOM());
			String url = restParams.get("domain_url")
					+ MONITOR_URL + "system/config/restore";
			JSONObject json = new JSONObject();
			json.put("source", "upload");
			json.put("scope", "global");
			json.put("file_content", new String(Base64.getEncoder().encode(fileContents.getBytes())));

			CloseableHttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url,
					postData, json.toString(), headers, 2);
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				String responseString = DownloadManagerForRESTAPI.getInstance().getStringFromResponse(response);
				LOGGER.severe("#### upload response String " + responseString);
				JSONObject jsonObject = new JSONObject(responseString);
				if (jsonObject.has("results")) {
					JSONObject results = jsonObject.getJSONObject("results");
					if (results.has("config_restored")) {
						success = results.getBoolean("config_restored");
						if (!success) {
							String errorCode = results.getString("error");
							if ("config_invalid_file".equals(errorCode)) {
								throw new DeviceRestAPIConnectionException(4);
							} else {
								throw new DeviceRestAPIConnectionException(9);
							}
						}
					}
				}
			} else if (response != null) {
				response.close();
			}
		} catch (ParseException | IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while uploadConfig :: ", e);
		}
		return success;
	}

	@Override
	Properties getAuthHeaders() {
		return (Properties) restParams.get("auth_params");
	}

	/**
	 * An object or array under results is pretty-printed with two-space indentation; a reply
	 * without results comes back unchanged, as does one that fails to parse, after logging.
	 */
	@Override
	public String processCommandResponse(String response, NCMRestApiObject restApiObj) {
		String returnStr = response;
		try {
			JSONObject obj = new JSONObject(response);
			if (obj.has("results")) {
				if (obj.get("results") instanceof JSONObject) {
					returnStr = obj.getJSONObject("results").toString(2);
				} else if (obj.get("results") instanceof JSONArray) {
					returnStr = obj.getJSONArray("results").toString(2);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "### Error while parsing the response :: ", e);
		}
		return returnStr;
	}

	/**
	 * This builds a path relative to the device root, not a full URL: with no vdom it reads
	 * /api/v2/cmdb/system/interface?vdom=root&format=name%7Cdescription%7C...%7Callowaccess, where
	 * %7C is a URL-encoded "|" between requested fields.
	 */
	private String getInterfaceAPIURL() {
		StringBuilder apiUrl = new StringBuilder();
		apiUrl.append(CMDB_URL).append("system/interface?vdom=").append(getVDOM()).append("&format=").append("name")
				.append("%7C").append("description").append("%7C").append("ip").append("%7C").append("devindex")
				.append("%7C").append("type").append("%7C").append("status").append("%7C").append("macaddr")
				.append("%7C").append("allowaccess");
		return apiUrl.toString();
	}

	@Override
	public NCMRestApiObject getInterfaceApiObject() {
		return new NCMRestApiObject(getInterfaceAPIURL(), 1, null, (String)null);
	}

	/**
	 * A null reply gives null; text that is not a JSON array makes the constructor throw to the
	 * caller.
	 */
	@Override
	public JSONArray processInterfaceResponse(String responseStr) {
		if (responseStr != null) {
			return new JSONArray(responseStr);
		}
		return null;
	}

	/**
	 * The vdom is the only login post parameter.
	 */
	@Override
	HashMap<String, String> getLoginPostParameters() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put(VDOM, getVDOM());
		return p;
	}

}
