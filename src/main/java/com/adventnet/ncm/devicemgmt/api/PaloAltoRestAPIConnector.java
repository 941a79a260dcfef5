/*
 * Connects to Palo Alto firewalls over their XML/REST API through the DeviceRESTAPIConnector
 * hooks. initRestParams derives domain_url from protocol and RemoteHost, which initLoginSession
 * then uses to request an API key stored in restParams as auth_params. getLoginPostParameters and
 * commitChanges send that key, so they need a prior successful login. Backup posts a show-config
 * op command to /api/ and pretty-prints the XML reply only when its status is success. Command
 * replies are unwrapped from their JSON "result" or "msg". Successful requests other than type 1
 * are followed by a commit, and logout closes the shared HTTP client.
 */
package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.fa.server.rules.PaloaltoRuleMgmtUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaloAltoRestAPIConnector extends DeviceRESTAPIConnector {

	public PaloAltoRestAPIConnector(Long resourceId) {
		super(resourceId);
	}
	private static final Logger LOGGER = Logger.getLogger(PaloAltoRestAPIConnector.class.getName());
	private static final String LOCATION = "location";
	private static final String VSYS = "vsys";

	@Override
	void initRestParams(Map<String, Object> connParams) throws DeviceRestAPIConnectionException {
		restParams.putAll(connParams);
		if(connParams.containsKey("RemoteHost")) {
			restParams.put("domain", connParams.get("RemoteHost"));
			restParams.put("domain_url", connParams.get("protocol") + "://" + connParams.get("RemoteHost"));
		}
	}

	@Override
	boolean initLoginSession() {
		String authToken = null;
		try {
			String authGenPath = restParams.get("domain_url")+"/api/?type=keygen&user="+URLEncoder.encode(String.valueOf(restParams.get("user")), "UTF-8")+"&password="+URLEncoder.encode(String.valueOf(restParams.get("password")), "UTF-8");
			String data = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, authGenPath, null, null, 1);
			Element nodeElement = getResponseNode(data);
			if (nodeElement != null && "success".equalsIgnoreCase((nodeElement.getAttribute("status")))) {
				authToken = nodeElement.getElementsByTagName("key").item(0).getTextContent();
			}
			restParams.put("auth_params", authToken);
			return authToken != null;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception while initLoginSession :: ", ex);
		}
		return false;
	}

	@Override
	void logout() {
		try {
			httpClient.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while closing httpclient :: ", e);
		}
	}

	@Override
	String getBackupURL() {
		String apiPath = restParams.get("domain_url") + "/api/";
		return apiPath;
	}
	
	@Override
	HashMap<String, String> getBackupParameters() {
		HashMap<String, String> backupParamters =  new HashMap<String, String>();
		backupParamters.put("type","op");
		backupParamters.put("cmd", "<show><config><running></running></config></show>");
		if(isManagedByPanorama()) {
			backupParamters.put("cmd", "<show><config><merged></merged></config></show>");
		}
		return backupParamters;
	}

	@Override
	String backupConfig(String url, HashMap<String, String> postData,
			Properties headers) {
		String configurationDetails = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, url, postData, headers, 1);
		return configurationDetails;
	}

	/**
	 * Returns the pretty-printed XML only when the reply's response element has status success,
	 * and null otherwise or on error.
	 */
	@Override
	String processPostBackup(String backupResponseData) {
		try {
			Element nodeElement = getResponseNode(backupResponseData);
			if(nodeElement != null && "success".equalsIgnoreCase((nodeElement.getAttribute("status")))) {
				return PaloaltoRuleMgmtUtil.prettyXMLData(backupResponseData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	private boolean isManagedByPanorama() {
		return false;
	}
	
	/**
	 * Parses the XML and returns the first <response> element found anywhere in the document, or
	 * null when there is none or parsing fails.
	 */
	private  Element getResponseNode(String data) {
		try {
			DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(data)));
			NodeList rootNodeList = doc.getElementsByTagName("response");
			return (Element)rootNodeList.item(0); 
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	Properties getBackupHeaders() {
		return null; // do nothing
	}

	@Override
	boolean uploadConfig() throws DeviceRestAPIConnectionException {
		return false; // do nothing
	}
	
	@Override
	Properties getAuthHeaders() {
		return new Properties();
	}
	
	/**
	 * If "result" is an object, it returns the text of its "entry" when present, otherwise the
	 * whole result. An array result is returned as text. Without "result", a "msg" string is
	 * returned. Anything else, including text that is not JSON, returns the response unchanged.
	 */
	@Override
	public String processCommandResponse(String response, NCMRestApiObject restApiObj) {
		// {"result":{"@status":"success","@code":"19","entry":{"client-type":"TerraCottaConnection_inprocess","@tcp-server-address":"0.0.0.0","@tcp-server-port":"0"}}}
		try {
			JSONObject jsonObject = new JSONObject(response);
			if( jsonObject.has("result")) {
				if( jsonObject.get("result") instanceof JSONObject) {
					JSONObject result = jsonObject.getJSONObject("result");
					if( result.has("entry")) {
						return result.get("entry").toString();
					}
					return result.toString();
				} else if (jsonObject.get("result") instanceof JSONArray)  {
					JSONArray result = jsonObject.getJSONArray("result");
					return result.toString();
				} else {
					return response;
				}
			} else {
				if( jsonObject.has("msg")) {
					String result = jsonObject.getString("msg");
					return result.toString();
				}
			}
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Location defaults to "vsys" when none is configured, and vsys is sent only when it is set.
	 */
	@Override
	HashMap<String, String> getLoginPostParameters() {
		HashMap<String, String> p = new HashMap<String, String> ();
		p.put("key",(String)restParams.get("auth_params"));
		if(restParams.get(LOCATION) != null) {
			p.put(LOCATION,(String)restParams.get(LOCATION));
		} else {
			p.put("location","vsys");
		}
		if(restParams.containsKey(VSYS) && restParams.get(VSYS) != null) {
			p.put(VSYS,(String)restParams.get(VSYS));
		}
		return p;
	}
	
	@Override
	public String processJSONDataForGeneralOperation(String json, NCMRestApiObject restApiObj) {
		if(json == null) {
			return json;
		}
		JSONObject jsonObj = new JSONObject();
		JSONObject temp = new JSONObject(json);
		jsonObj.put("entry", temp);
		return jsonObj.toString();
	}

	@Override
	public void postExecutionOperation(boolean isSuccess, int requestType, NCMRestApiObject restApiObj) {
		// Only successful changes are committed, so a failed request never triggers a commit.
		if(isSuccess && requestType != 1) { // Requested Type will be 1 for GET and for all other request type we need to commit
			commitChanges();
		}
	}
	
	/**
	 * Sends a <commit></commit> op command with the stored key through connectURL with request
	 * type 2. The reply is not checked, and an encoding error is only printed.
	 */
	private void commitChanges() {
		try {
			String commitAPI = restParams.get("domain_url")+"/api/?type=commit&cmd="+URLEncoder.encode("<commit></commit>", "UTF-8")+"&key="+URLEncoder.encode(restParams.get("auth_params").toString(), "UTF-8");
			DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, commitAPI, null, null, 2);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
}
