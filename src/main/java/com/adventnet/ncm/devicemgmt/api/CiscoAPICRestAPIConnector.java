package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.ncm.util.NCMServerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CiscoAPICRestAPIConnector extends DeviceRESTAPIConnector {

	private static final Logger LOGGER = Logger.getLogger(CiscoAPICRestAPIConnector.class.getName());

	public CiscoAPICRestAPIConnector(Long resourceID) {
		super(resourceID);
	}

	@Override
	void initRestParams(Map<String, Object> connParams) throws DeviceRestAPIConnectionException {
		restParams.putAll(connParams);

		if (connParams.containsKey("RemoteHost")) {
			restParams.put("domain", connParams.get("RemoteHost"));
			restParams.put("domain_url", "https://" + connParams.get("RemoteHost"));
		}
	}

	@Override
	boolean initLoginSession() {

		String authGenPath = restParams.get("domain_url") + "/api/aaaLogin.json";

		JSONObject aaaUser = new JSONObject();

		JSONObject postattributes = new JSONObject();
		postattributes.put("name", restParams.get("username"));
		postattributes.put("pwd", restParams.get("password"));

		// The body has the shape {"aaaUser":{"attributes":{"name":user,"pwd":password}}}.
		aaaUser.put("attributes", postattributes);

		JSONObject postJSON = new JSONObject();
		postJSON.put("aaaUser", aaaUser);

		try {
			LOGGER.severe("######### authGenPath :: "+authGenPath);
			String data = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, authGenPath, null, postJSON.toString(), null, 2);

			String authToken = null;

			try {

				Properties authParam = new Properties();
				JSONObject authJSON = new JSONObject(data);

				// Each missing level of the reply returns false. An empty imdata array makes
				// getJSONObject(0) throw, which the inner catch turns into false.
				if (!authJSON.has("imdata")) {
					return false;
				}

				JSONArray imdata = authJSON.getJSONArray("imdata");
				JSONObject imdataJson = imdata.getJSONObject(0);

				if (!imdataJson.has("aaaLogin")) {
					return false;
				}

				JSONObject aaaLogin = imdataJson.getJSONObject("aaaLogin");

				if (!aaaLogin.has("attributes")) {
					return false;
				}

				JSONObject attributes = aaaLogin.getJSONObject("attributes");

				if (!attributes.has("token")) {
					return false;
				}

				authToken = attributes.getString("token");

				// The token is kept under "APIC-cookie" in a Properties object stored as
				// auth_params.
				authParam.put("APIC-cookie", authToken);
				restParams.put("auth_params", authParam);

				return true;

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	HashMap<String, String> getLoginPostParameters() {
		return null;

	}

	@Override
	void logout() {
	}

	@Override
	String getBackupURL() {
		// Backup and upload use the same fabric endpoint; only the XML body differs.
		return restParams.get("domain_url") + "/api/mo/uni/fabric.xml";
	}

	@Override
	HashMap<String, String> getBackupParameters() {

		return null;
	}

	@Override
	String processPostBackup(String backupResponseData) {
		// The backup reply is passed back unchanged.
		return backupResponseData;
	}

	@Override
	public String processCommandResponse(String response, NCMRestApiObject restApiObj) {
		return null;
	}
	
	@Override
	String backupConfig(String url, HashMap<String, String> postData, Properties headers) {

		try {

			// The export policy is named after this server's IP plus "_export", uses JSON format,
			// and is set to triggered. Its destination is a remote path named IP plus "_backup",
			// pointing at the SCP server on port 22 with an empty remotePath.
			String postBody = "<fabricInst dn=\"uni/fabric\">"
					+ "<configExportP name=\"" + NCMServerUtil.getServerIPAddress() + "_export\" format=\"json\" adminSt=\"triggered\">"
					+ "<configRsExportDestination tnFileRemotePathName=\"" + NCMServerUtil.getServerIPAddress() + "_backup\" /></configExportP>"
					+ "<fileRemotePath name=\"" + NCMServerUtil.getServerIPAddress() + "_backup\" host=\"" + NCMServerUtil.getSCPServerAdd()
					+ "\" protocol=\"scp\" remotePath=\"\" userName=\"" + NCMServerUtil.getSCPUserName() + "\" userPasswd=\"" + NCMServerUtil.getSCPPassword() + "\" remotePort=\"22\" /></fabricInst>";

			// The caller's url, postData and headers are used. The reply is only logged, and the
			// method returns null on every path.
			String configurationDetails = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, url, postData, postBody, headers, 2);

			LOGGER.severe("configuration upload details :::: " + configurationDetails);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	Properties getBackupHeaders() {
		return null;
	}

	@Override
	boolean uploadConfig() throws DeviceRestAPIConnectionException {

		String uploadUrl = restParams.get("domain_url") + "/api/mo/uni/fabric.xml";

		try {

			// The import reads the file named by executionParams "fileName" from the remote path
			// "remote_backup". It uses importType "replace" and importMode "best-effort".
			String postBody = "<fabricInst dn=\"uni/fabric\">"
					+ "<configImportP name=\"" + NCMServerUtil.getServerIPAddress() + "_import\" fileName=\"" + executionParams.get("fileName") + "\" adminSt=\"triggered\" importType=\"replace\" importMode=\"best-effort\">"
					+ "<configRsImportSource tnFileRemotePathName=\"" + NCMServerUtil.getServerIPAddress() + "_backup\" />"
					+ "</configImportP>"
					+ "<fileRemotePath name=\"" + NCMServerUtil.getServerIPAddress() + "_backup\" host=\"" + NCMServerUtil.getSCPServerAdd()
					+ "\" protocol=\"scp\" remotePath=\"remote_backup\" userName=\"" + NCMServerUtil.getSCPUserName() + "\" userPasswd=\"" + NCMServerUtil.getSCPPassword() + "\" /></fabricInst>";

			String configurationDetails = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, uploadUrl, null, postBody, null, 2);

			LOGGER.severe("configuration upload details :::: " + configurationDetails);

			// The method returns true whenever the request completes without an exception,
			// whatever the controller replied.
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	Properties getAuthHeaders() {
		// Returns null, so this method supplies no session header even though initLoginSession
		// stored the token.
		return null;
	}

}
