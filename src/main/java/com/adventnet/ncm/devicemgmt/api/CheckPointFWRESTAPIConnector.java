package com.adventnet.ncm.devicemgmt.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.JSONObject;

public class CheckPointFWRESTAPIConnector extends DeviceRESTAPIConnector {

	public CheckPointFWRESTAPIConnector(Long resourceID) {
		super(resourceID);
	}

	@Override
	void initRestParams(Map<String, Object> connParams) throws DeviceRestAPIConnectionException {
		restParams.putAll(connParams);

		if (connParams.containsKey("RemoteHost")) {
			restParams.put("domain", connParams.get("RemoteHost"));
			// HTTPS and the /web_api path are fixed; no protocol setting is read here.
			restParams.put("domain_url", "https://" + connParams.get("RemoteHost") + "/web_api");
		}
	}

	@Override
	boolean initLoginSession() {

		Properties headers = new Properties();
		headers.put("Content-Type", "application/json");

		String sessionId = null;

		JSONObject postJsonData = new JSONObject();

		postJsonData.put("user", restParams.get("username"));
		postJsonData.put("password", restParams.get("password"));

		try {

			String data = DownloadManagerForRESTAPI.getInstance()
					.getURLData(httpClient, (String) restParams.get("domain_url") + "/login", null, postJsonData.toString(), headers, 2);

			// A null reply leaves sessionId null. A reply without "sid" throws, is printed, and
			// also leads to false.
			if (data != null) {

				JSONObject retrievedData = new JSONObject(data);
				sessionId = retrievedData.get("sid").toString();
			}

			// The sid is stored even when it is null.
			restParams.put("auth_params", sessionId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return sessionId != null;
	}

	@Override
	HashMap<String, String> getLoginPostParameters() {
		return null;
	}

	@Override
	void logout() {

		Properties headers = getAuthHeaders();
		// getAuthHeaders builds a fresh Properties object on each call, so adding Content-Type
		// here does not change what other callers receive.
		headers.put("Content-Type", "application/json");

		try {

			CloseableHttpResponse response = DownloadManagerForRESTAPI.getInstance()
					.connectURL(httpClient, (String) restParams.get("domain_url") + "/logout", null, headers, 2);

			// The response is closed to release it; its status is not checked.
			if (response != null) {
				response.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	String getBackupURL() {
		return null;
	}

	@Override
	HashMap<String, String> getBackupParameters() {
		return null;
	}

	@Override
	String processPostBackup(String backupResponseData) {
		return null;
	}

	@Override
	String backupConfig(String url, HashMap<String, String> postData, Properties headers) {
		return null;
	}

	@Override
	Properties getBackupHeaders() {
		return null;
	}

	@Override
	boolean uploadConfig() throws DeviceRestAPIConnectionException {
		return false;
	}

	@Override
	Properties getAuthHeaders() {
		Properties headers = new Properties();
		// The session header is added only once a sid exists, so before login an empty header set
		// is returned.
		if (restParams.get("auth_params") != null) {
			headers.put("X-chkp-sid", restParams.get("auth_params"));
		}
		return headers;
	}
	
	@Override
	public String processCommandResponse(String response, NCMRestApiObject restApiObj)
	{
		return response;
	}

}
