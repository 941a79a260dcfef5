/*
 * Reads the password-server settings (host, port, auth token, sync switch) from a map supplied by
 * NCMPullCredentialsUtil, then calls that server's JSON REST API to list the resources shared with
 * the token's user and to fetch account passwords. The connection flag, the sync flag, the status
 * message and the settings map are static, so every instance and every caller sees the same
 * values. The constructor runs the first connection check only while the static map is empty.
 * retrievePassword refuses to make any request until a resource listing has set the connection
 * flag to true. Every HTTP call goes through getJSONObjFromPMPRestAPI, which returns the
 * response's "operation" object, or a built "result" object whose status is "Failed".
 */
package com.adventnet.ncm.pmpinteg;

import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.inventory.NCMPullCredentialsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PMPIntegration {

	/**
	 * Single shared instance, created lazily by getInstance; the constructor is still public.
	 */
	private static PMPIntegration instance = null;
	/**
	 * Connection flag shared by all callers: getResourceListFromPMP sets it to true on a
	 * successful listing, and any failed check sets it to false.
	 */
	public static boolean isCONNECCTION_SUCCESS = false;
	public static boolean isPASSWORD_SYNC_ENABLED = false;
	/**
	 * Text shown to users for the latest connection outcome, either a server message, an exception
	 * message or a localized count of shared devices.
	 */
	public static String pmp_CONNECTION_STATUSMSG = "Connections Not Configured";

	/**
	 * Raw settings map keyed by NCMPullCredentialsUtil.pmpConfig_* constants;
	 * isValidConnectionParameters replaces it with a fresh copy on every check.
	 */
	public static HashMap connectionMap = new HashMap();
	private String serverName = null;
	/**
	 * Defaults for port, token and protocol stay in use only until isValidConnectionParameters
	 * overwrites them from the settings map.
	 */
	private String serverPort = "80";

	public boolean enableSyncPassword = false;
	public String  authToken = "";
	public String serverProtocol = "https";
	private static Logger logger = Logger.getLogger(PMPIntegration.class
			.getName());

	public static synchronized PMPIntegration getInstance() {
		if (instance == null) {
			instance = new PMPIntegration();
		}
		return instance;
	}

	/**
	 * Refreshes the static sync flag from the map when the key is present, treating only the exact
	 * string "on" as enabled; without the key, the last stored flag is returned unchanged.
	 */
	public static boolean getPasswordSyncStatus() {
		if (connectionMap.containsKey(NCMPullCredentialsUtil.pmpConfig_ENABLESYNC)) {

			String enableSyncStr = (String) connectionMap
					.get(NCMPullCredentialsUtil.pmpConfig_ENABLESYNC);
			isPASSWORD_SYNC_ENABLED = enableSyncStr.equals("on");

		}
		return isPASSWORD_SYNC_ENABLED;
	}

	/**
	 * Keeps the flag and the map entry in step, so a later getPasswordSyncStatus reads back the
	 * same value.
	 */
	public static void setPasswordSyncStatus(boolean status) {
		isPASSWORD_SYNC_ENABLED = status;
		String on_off = (status == true) ? "on" : "off";
		connectionMap.put(NCMPullCredentialsUtil.pmpConfig_ENABLESYNC, on_off);

	}

	public static boolean getConnectionStatus() {
		return isCONNECCTION_SUCCESS;
	}

	public static void setConnectionStatus(boolean status) {
		isCONNECCTION_SUCCESS = status;
	}

	public static String getConnectionStatusMsg() {
		return pmp_CONNECTION_STATUSMSG;
	}

	public static void setConnectionStatusMsg(String statusMsg) {
		pmp_CONNECTION_STATUSMSG = statusMsg;
	}

	public PMPIntegration() {
		// Only the first construction while the map is empty loads settings and contacts the
		// server; later instances reuse the static state as it stands.
		if (connectionMap.size() == 0) {
			connectionMap = NCMPullCredentialsUtil.getInstance()
					.getPMPConnMap();
			// Syncs the flag with the freshly loaded map entry, because
			// isValidConnectionParameters rejects the connection when the flag is false.
			setPasswordSyncStatus(getPasswordSyncStatus());
			try {
				// Failures are recorded in the static status instead of being thrown, so
				// construction never fails because the server is unreachable.
				checkConnectionAndGetResources();
			} catch (Exception e) {
				setConnectionStatus(false);
				setConnectionStatusMsg(e.getMessage());
			}
		}
	}

	/**
	 * A value passes only if it is a String longer than one character, so a one-digit port such as
	 * "8" is rejected while "80" is accepted; a value that is not a String causes a
	 * ClassCastException, which leaves the result false.
	 */
	private boolean isValidValue(HashMap connectionMap, String propertyName) {
		boolean toReturn = false;
		Object obj = connectionMap.get(propertyName);
		try {
			toReturn = (obj != null && ((String) obj).length() > 1);
			if (toReturn == true) {
				if (propertyName.equals(NCMPullCredentialsUtil.pmpConfig_SERVERNAME)) {
					try {
						HashMap map = RESTApiQueryUtil.getInstance()
								.isValidIpOrHost((String) obj, true);
						boolean validIpOrHost = (Boolean) map
								.get("isSuccess");
						if (validIpOrHost) {
							toReturn = true;
						} else {
							toReturn = false;
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE,
								"### Exception while validating server name : ");
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.ALL, "Exception in checking PMP Connection property ");
		}
		return toReturn;
	}

	/**
	 * The auth token travels as a query parameter. The returned map holds AvailableResources (maps
	 * of resName and resId for names that have a local id) and UnvailableResources (names with no
	 * local id), but only when totalRows is above zero; otherwise the map is empty.
	 */
	private HashMap getResourceListFromPMP(String serverName, String serverPort,
			String authToken){
		String resourcesListURL = serverProtocol+"://" + serverName + ":"
				+ serverPort + "/restapi/json/v1/resources?AUTHTOKEN="
				+ authToken;
		HashMap toReturnMap = new HashMap();
		try {
			JSONObject resourcesObj = getJSONObjFromPMPRestAPI(new URL(
					resourcesListURL));
			JSONObject resultObj = (JSONObject) resourcesObj.get("result");
			String status = resultObj.getString("status");
			String message = resultObj.getString("message");
			if ("Success".equalsIgnoreCase(status)) {
				logger.log(Level.ALL, "PMP API response success");
						setConnectionStatus(true);
						int noOfResorurces = resourcesObj.getInt("totalRows");
						logger.log(Level.ALL, "TOTAL NUMBER OF DEVICES ASSIGNED TO THE USER IS "
								+ noOfResorurces);
						ArrayList nameIdMapList = null;
						ArrayList unavailableList = null;
						
						if (noOfResorurces > 0) {
							JSONArray detailsObjArr = resourcesObj
									.getJSONArray("Details");
							int length = detailsObjArr.length();
							nameIdMapList = new ArrayList();
							unavailableList = new ArrayList();
    						for (int i = 0; i < length; i++) {
								String resourceName = detailsObjArr.getJSONObject(
										i).getString("RESOURCE NAME");								
								Long resId = NCMPullCredentialsUtil.getInstance()
										.getResourceId(resourceName);
								logger.log(Level.FINEST, "RESOURCE NAME=>" + resourceName + " and resId=" + resId);
								HashMap resDetailsMap = new HashMap();
								// For example, if three devices are listed and only two are found
								// locally, two entries go to the available list and one name goes
								// to the unavailable list.
								if (resId != null) {
									resDetailsMap.put("resName", resourceName);
									resDetailsMap.put("resId", resId);
									nameIdMapList.add(resDetailsMap);
								}else
								{
									unavailableList.add(resourceName);
								}
			
							}
							toReturnMap.put("AvailableResources", nameIdMapList);
							toReturnMap.put("UnvailableResources",unavailableList);
						}
						// The status message reports the server's total row count, not the number
						// of resources matched locally.
						setConnectionStatusMsg(I18N.getMsg("ncm.pmpIntegration.noOfsharedDevicesinDE",
								new Object[] { noOfResorurces }));

			} else {
				setConnectionStatus(false);
				logger.log(Level.ALL, "Error in getting associated devices from PMP ");
				setConnectionStatusMsg(message);
			}

		} catch (Exception ex) {
			setConnectionStatus(false);
			setConnectionStatusMsg("PMP Password Sync Failed");
			logger.log(Level.SEVERE, "Exception in getResourceListFromPMP");
		}

		return toReturnMap;
	}

	/**
	 * Returns an empty map without contacting the server when the settings map is null or empty;
	 * validation failures are rethrown after the status has been marked failed.
	 */
	public HashMap checkConnectionAndGetResources() throws Exception {

		HashMap resourcesMap = new HashMap();
		try {
			logger.log(Level.ALL, "Going to check connection");

			if (isValidConnectionParameters()) {
				logger.log(Level.ALL, "Connection parameters are not Empty.. Going to connect URL");
				resourcesMap = getResourceListFromPMP(serverName,
						serverPort, authToken);
			}

		} catch (Exception e) {
			setConnectionStatus(false);
			setConnectionStatusMsg("PMP Password Sync Failed");
			throw e;
		}

		return resourcesMap;
	}

	/**
	 * Checks run in a fixed order (sync flag, then host, then port, then token), and the first
	 * failure sets the status and throws. The method returns false only when the reloaded map is
	 * null or empty.
	 */
	private boolean isValidConnectionParameters() throws Exception {
		boolean returnValue = false;
		try {

			// Password sync must be switched on first, otherwise no connection is attempted.
			if (!isPASSWORD_SYNC_ENABLED) {
				throw new Exception(
						I18N.getMsg("ncm.pmp.NoEnableSync", new Object[0]));
			}
			connectionMap = NCMPullCredentialsUtil.getInstance()
					.getPMPConnMap();
			String message = " ";
			if (connectionMap != null && connectionMap.size() > 0) {
				if (isValidValue(connectionMap,
						NCMPullCredentialsUtil.pmpConfig_SERVERNAME)) {
					serverName = (String) connectionMap
							.get(NCMPullCredentialsUtil.pmpConfig_SERVERNAME);
				} else {
					message = I18N.getMsg("jsp.commonstr.wrongpmpserver", new Object[0])
					+ ":"
					+ connectionMap
					.get(NCMPullCredentialsUtil.pmpConfig_SERVERNAME);
					setConnectionStatus(false);
					setConnectionStatusMsg(message);
					throw new Exception(message);
				}
				if (isValidValue(connectionMap,
						NCMPullCredentialsUtil.pmpConfig_SERVERPORT)) {
					serverPort = (String) connectionMap
							.get(NCMPullCredentialsUtil.pmpConfig_SERVERPORT);
				} else {
					message = "WRONG SERVER PORT:"
							+ connectionMap
							.get(NCMPullCredentialsUtil.pmpConfig_SERVERPORT);

					setConnectionStatus(false);
					setConnectionStatusMsg(message);
					throw new Exception(message);
				}
				if (isValidValue(connectionMap,
						NCMPullCredentialsUtil.pmpConfig_AUTHTOKEN)) {
					authToken = (String) connectionMap
							.get(NCMPullCredentialsUtil.pmpConfig_AUTHTOKEN);
				} else {
					// The rejected token value is left out of the message, unlike the host and
					// port cases.
					message = "WRONG AUTHTOKEN:";

					setConnectionStatus(false);
					setConnectionStatusMsg(message);
					throw new Exception(message);
				}

				returnValue = true;

			}

		} catch (Exception e) {
			// Rethrown failures overwrite the status message with the exception's text, so the
			// most specific message wins.
			logger.log(Level.ALL, "Exception in Configuring PMP REST API Connections");
			setConnectionStatus(false);
			setConnectionStatusMsg(e.getMessage());
			throw e;
		}
		return returnValue;
	}
	
	/**
	 * Two requests are made: the first turns the host and account names into server-side ids, and
	 * the second fetches the password. The result holds resultCode 0 with the password in
	 * "message" on success, or -1 with a reason.
	 */
	public HashMap retrievePassword(String hostName, String accountName) 
	 throws IOException, JSONException, Exception {
			HashMap returnMap = new HashMap();
			HashMap resIdAcntIdMap = null;
			// No request is made until a resource listing has succeeded; the caller gets the
			// stored status message instead.
			if(getConnectionStatus() == false){
				returnMap.put("resultCode", -1);
				returnMap.put("message", getConnectionStatusMsg());
				return returnMap;
			}
			// Host and account names are URL-encoded because they are user data, while the token
			// is appended as it is.
			String accountIdURL = serverProtocol + "://"+serverName + ":" + serverPort+ "/restapi/json/v1/resources/getResourceIdAccountId?AUTHTOKEN="
					+authToken+"&RESOURCENAME="+URLEncoder.encode(hostName, "UTF-8")+"&ACCOUNTNAME="+URLEncoder.encode(accountName, "UTF-8");
			
			 resIdAcntIdMap = getResIdAndAccountId(new URL(accountIdURL));			
			
			String status = (String)resIdAcntIdMap.get("STATUS") ;
			if(status != null && status.equalsIgnoreCase("Success"))
				{			
					String resId = (String)resIdAcntIdMap.get("RESOURCEID");
					String acntId = (String)resIdAcntIdMap.get("ACCOUNTID");			
					String passwordUrl = serverProtocol + "://"+serverName + ":" + serverPort+
					 "/restapi/json/v1/resources/"+resId + "/accounts/" + acntId + "/password?AUTHTOKEN="+ authToken;
				
					// The true flag makes an HTTPS request carry a reason payload along with the
					// password request.
					JSONObject passwordObj = getJSONObjFromPMPRestAPI(new URL(
							passwordUrl), true);
					// If the password call failed, the built error object has no "Details" key, so
					// a JSONException reaches the caller.
					JSONObject detailsObj = passwordObj
					.getJSONObject("Details");
					String password = detailsObj.getString("PASSWORD");
					returnMap.put("resultCode", 0);
					returnMap.put("message", password);
				}
				else
				{
					returnMap.put("resultCode", -1);
					returnMap.put("message", "Retrieve PMP Password Failed");
				}			
		return returnMap;
		}
	/**
	 * This method will return a HashMap of (STATUS, MESSAGE,RESOURCEID AND ACCOUNTID)
	 */
	HashMap getResIdAndAccountId(URL url) throws IOException, JSONException, Exception{
		// STATUS and MESSAGE are always set, but RESOURCEID and ACCOUNTID are set only when the
		// status equals "success", ignoring case; a failed request from getJSONObjFromPMPRestAPI
		// yields status "Failed" and no ids.
		Map errorMap = new HashMap();
		errorMap.put("resultCode", -1);
		HashMap idMap = new HashMap();
		JSONObject acntDetailsObj = getJSONObjFromPMPRestAPI(url);
		JSONObject resultObj = acntDetailsObj.getJSONObject("result");
		String status = resultObj.getString("status");
		String message = resultObj.getString("message");
		
		if (status.equalsIgnoreCase("success")) {
			JSONObject idObj = acntDetailsObj.getJSONObject("Details");
			String resId = idObj.getString("RESOURCEID");
			String acntId = idObj.getString("ACCOUNTID");
			idMap.put("RESOURCEID", resId);
			idMap.put("ACCOUNTID", acntId);		
		}
		idMap.put("STATUS", status);
		idMap.put("MESSAGE", message);
		return idMap;
	}
	
	
	private JSONObject getJSONObjFromPMPRestAPI(URL url) throws IOException, JSONException,
	Exception {	
		return getJSONObjFromPMPRestAPI(url, false);	
	}
	/**
	 * Connection and read problems are turned into a "result" object with status "Failed" instead
	 * of being thrown; only errors while closing the streams escape.
	 */
	private JSONObject getJSONObjFromPMPRestAPI(URL url, boolean isReasonRequired) throws IOException, JSONException,
	Exception {
		InputStream ins = null;
		HttpURLConnection con = null;
		String fullStr = " ";
		JSONObject returnObj = new JSONObject();
				try {
					// Only the exact protocol "http" uses a plain connection; any other value
					// takes the HTTPS path, where the cast fails for a non-HTTPS URL and is
					// reported as a connection failure.
					if(serverProtocol.equals("http")){
						con = getHttpURLConnection(url);
						con.setDoInput(true);
						con.setDoOutput(true);
						con.setRequestMethod("GET");
						con.setRequestProperty("Content-type",
								"application/json");		
						ins = con.getInputStream();
					}
					else{
						HttpsURLConnection connection = null;
						// The reason is sent as a URL-encoded INPUT_DATA query parameter holding
						// operation.Details.REASON, and it is added only on the HTTPS path.
						if(isReasonRequired)
						{
							JSONObject inputJobj = new JSONObject();
							JSONObject detailsJobj = new JSONObject();
							JSONObject reasonObject = new JSONObject();
							reasonObject.put("REASON", "NCMPasswordSync" );
							detailsJobj.put("Details",reasonObject);
							inputJobj.put("operation",detailsJobj);
							String urlParameters = "&INPUT_DATA="
									+ URLEncoder.encode(inputJobj.toString(),
											"UTF-8");
							String urlStr = url.toString();	
							url = new URL(urlStr+urlParameters);	
						}
						
						// The HTTPS connection bypasses any configured proxy and does not follow
						// redirects, so a redirect reply gives no usable JSON.
						connection = (HttpsURLConnection) url
								.openConnection(Proxy.NO_PROXY);
						
						connection.setDoOutput(true);
						connection.setDoInput(true);
						connection.setInstanceFollowRedirects(false);
						connection.setRequestMethod("GET");
						connection
								.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.setRequestProperty("charset", "utf-8");
						connection.setUseCaches(false);
						
						ins = connection.getInputStream();
					}

				} catch (UnknownHostException he) {
			    logger.log(Level.ALL, "Exception in connecting with RESTAPI of PMP");
			    JSONObject jobj = new JSONObject();
				jobj.put("status", "Failed");					
				jobj.put("message", I18N.getMsg("jsp.commonstr.pmpserverunavailable", new Object[0]));				
				returnObj.put("result", jobj);
				
				return returnObj;
			 }
				catch (Exception e) {
					logger.log(Level.ALL, "Exception in connecting with RESTAPI of PMP");
					JSONObject jobj = new JSONObject();
					jobj.put("status", "Failed");
					jobj.put("message", "PMP Connection Failed");
					returnObj.put("result", jobj);
					return returnObj;
				}
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(ins, "UTF-8"));

					String str = null;
					// Lines are joined without separators onto the initial single space, which
					// marks that nothing has been read yet.
					while ((str = br.readLine()) != null) {
						fullStr += str;
					}
				} catch (Exception e) {
					JSONObject jobj = new JSONObject();
					jobj.put("status", "Failed");
					jobj.put("message", "Error while reading  the REST API output");
					returnObj.put("result", jobj);
				} finally {
					if (br != null) {
						br.close();
					}
					if (ins != null) {
						ins.close();
					}
				}
				try {
					// An empty body leaves fullStr as the single space, so the empty object or the
					// read-error result is returned as it is.
					if (!fullStr.equals(" ")) {
						JSONObject jObj = new JSONObject(fullStr);
						// Only the top-level "operation" object is returned, so callers read
						// "result", "Details" and "totalRows" directly from it.
						returnObj = jObj.getJSONObject("operation");
					}
				} catch (Exception e) {
					JSONObject jobj = new JSONObject();
					jobj.put("status", "Failed");
					jobj.put("message", "Error while parsing  the REST API output");
					returnObj.put("result", jobj);
				}
				

		return returnObj;
	}

	/**
	 * Logs and returns null when the connection cannot be opened, and the caller's generic catch
	 * then reports a connection failure.
	 */
	public static HttpURLConnection getHttpURLConnection(URL url) {
		HttpURLConnection httpConnection = null;
		try {
			httpConnection = (HttpURLConnection) url.openConnection();
		} catch (Exception exce) {
			logger.log(Level.ALL, "Exception in getHttpURLConnection");
		}
		return httpConnection;
	}

}
