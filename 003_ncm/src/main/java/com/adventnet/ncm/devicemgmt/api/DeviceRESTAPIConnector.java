/*
 * Runs one REST session against a device. execute stores the parameter map in instance fields,
 * builds a pooled HTTP client with its own cookie store, fetches connection parameters and has the
 * subclass set up and open a login session. It then dispatches on the operation key to a backup,
 * an upload or one or more generic API calls, collects results into a response map, and calls
 * logout once login has succeeded. Generic calls merge auth headers, extra headers and login POST
 * fields, and processCommandResponse can reshape their bodies into a JSON table or indented text.
 * The fields hold per-execution state that each execute call overwrites.
 */
package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.ncm.api.NCMAPIUtil;
import com.adventnet.ncm.api.NCMConfigletDBUtil;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceRESTAPIConnector {

	private static final Logger LOGGER = Logger.getLogger(DeviceRESTAPIConnector.class.getName());

	// keys of the connection and execution parameter maps
	public static final String USERNAME = "username";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String PROTOCOL = "protocol";

	/**
	 * DOMAIN_URL is read from restParams by executeGenericOperation and used as the prefix of
	 * every generic API URL.
	 */
	public static final String DOMAIN = "domain";
	public static final String DOMAIN_URL = "domain_url";
	public static final String DOMAIN_URL_INTERNAL = "domain_internal";
	public static final String AUTH_PARAMS = "auth_params";

	public static final String OPERATION = "operation";

	public static final String RESOURCE_ID = "resourceId";
	public static final String FILE_TYPE = "fileType";
	public static final String FILE_CONTENTS = "fileContents";

	/**
	 * API_URL through DEVICE_PERSONALITY are keys of a single API call map: either the execution
	 * map itself or one entry of the APIS_LIST list.
	 */
	public static final String API_URL = "apiURL";
	public static final String BACKUP_ENABLED = "backupEnabled";
	public static final String APIS_LIST = "APIs";
	public static final String POST_JSON_DATA = "postJSONData";
	public static final String POST_DATA = "postData";
	public static final String DEVICE_PERSONALITY = "personality";

	public static final String REST_API_TEMPLATE = "restApiTemplate";
	public static final String REQUEST_TYPE = "requestType";

	/**
	 * Read by executeGenericOperation for DOMAIN_URL; this class never fills it, so its entries
	 * must come from elsewhere in the class hierarchy.
	 */
	Map<String, Object> restParams = new HashMap<String, Object>();
	/**
	 * Replaced with a new client and a new cookieStore on every execute call, so cookies never
	 * carry over from an earlier execution.
	 */
	CloseableHttpClient httpClient = null;
	BasicCookieStore cookieStore = null;
	/**
	 * Starts as the constructor value, or -1 by default, and is overwritten when the execution map
	 * contains RESOURCE_ID.
	 */
	Long resourceId = -1L;
	String operation;
	String fileType;
	String fileContents;
	Map<String, Object> executionParams;

	public DeviceRESTAPIConnector(Long resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Copies only the keys that are present, so any field whose key is absent keeps its value from
	 * an earlier call. It must run before getDeviceConnectionParams, which reads executionParams.
	 */
	private final void initiateExecParams(Map<String, Object> executionParameters) {
		if (executionParameters.containsKey(RESOURCE_ID)) {
			resourceId = (Long) executionParameters.get(RESOURCE_ID);
		}
		if (executionParameters.containsKey(OPERATION)) {
			operation = (String) executionParameters.get(OPERATION);
		}
		if (executionParameters.containsKey(FILE_TYPE)) {
			fileType = (String) executionParameters.get(FILE_TYPE);
		}
		if (executionParameters.containsKey(FILE_CONTENTS)) {
			// FILE_CONTENTS may arrive as a String or a byte array. Bytes are decoded with the
			// platform default charset, and a null array leaves fileContents unchanged.
			if (executionParameters.get(FILE_CONTENTS) instanceof String) {
				this.fileContents = (String) executionParameters.get(FILE_CONTENTS);
			} else {
				byte[] fileContents = (byte[]) executionParameters.get(FILE_CONTENTS);
				if (fileContents != null) {
					this.fileContents = new String(fileContents);
				}
			}
		}

		executionParams = executionParameters;
		// The client is built only after the parameters are stored, so each execution gets a fresh
		// client.
		setHttpClient();
	}

	private void setHttpClient() {
		HttpClientBuilder clientBuilder = HttpClients.custom();
		// With this store set as the default, cookies that any response sets are kept here and
		// sent on later requests through the same client. This is how state from the login call
		// reaches the later API calls.
		cookieStore = new BasicCookieStore();
		clientBuilder = clientBuilder.setDefaultCookieStore(cookieStore);
		SSLContext sslContext = null;
		try {
			SSLContextBuilder sslContextBuilder = new SSLContextBuilder()
					.loadTrustMaterial(null, new TrustStrategy() {
						@Override
						public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
							return true;
						}
					});
			sslContext = sslContextBuilder.build();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		clientBuilder.setSslcontext(sslContext);

		X509HostnameVerifier verifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;

		SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, verifier);

		// Plain sockets serve http URLs and the SSL factory serves https URLs. Any other scheme
		// has no factory registered in the pool.
		RegistryBuilder<ConnectionSocketFactory> registeryBuilder = RegistryBuilder.create();
		registeryBuilder = registeryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
		registeryBuilder = registeryBuilder.register("https", sslSocketFactory);

		PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(registeryBuilder.build());
		clientBuilder.setConnectionManager(connMgr);
		httpClient = clientBuilder.build();
	}

	/**
	 * method will return the connection parameters which will be
	 * username/password of the device in the case of REST APIs.
	 */
	public final Map<String, Object> getDeviceConnectionParams() throws Exception {
		Map<String, Object> cliconnectionParams = null;
		// Outside a test run, credentials come from the database for resourceId and are copied
		// into a new map. With the TestEnvironment key present, the caller's ConnectionParams map
		// is used as is, so the protocol put below also changes the caller's map.
		if (!executionParams.containsKey("TestEnvironment")) {

			cliconnectionParams = new HashMap(NCMConfigletDBUtil.getInstance().getRestCredentialsForDevice(resourceId));
		} else {
			cliconnectionParams = (Map<String, Object>) executionParams.get("ConnectionParams");
		}
		// The protocol resolves in order: an explicit PROTOCOL in the execution map, then one
		// stored with the credentials, then https.
		if (!cliconnectionParams.containsKey(PROTOCOL)) {
			cliconnectionParams.put(PROTOCOL, "https");
		}
		if (executionParams.containsKey(PROTOCOL)) {
			cliconnectionParams.put(PROTOCOL, executionParams.get(PROTOCOL));
		}
		return cliconnectionParams;
	}

	/**
	 * Called by execute with the map from getDeviceConnectionParams, before initLoginSession.
	 */
	abstract void initRestParams(Map<String, Object> connParams) throws DeviceRestAPIConnectionException;

	/**
	 * A false result makes execute throw code 3 before its try block, so logout is not called for
	 * a session that never opened.
	 */
	abstract boolean initLoginSession();

	abstract boolean logout();

	abstract String getBackupURL();

	abstract HashMap<String, String> getBackupParameters();

	/**
	 * Used by the no-argument backupConfig, which supplies the URL, the merged POST fields and the
	 * backup headers.
	 */
	abstract String backupConfig(String url, HashMap<String, String> postData, Properties headers);

	abstract String processPostBackup(String backupResponseData);

	/**
	 * Merged over getExtraHeaders in executeGenericOperation, so an auth header wins over an extra
	 * header with the same name.
	 */
	abstract Properties getAuthHeaders();

	public final Map<String, Object> execute(Map<String, Object> executionParameters) throws Exception {
		// Logs only the key set of the execution map, not its values.
		LOGGER.severe("############## executionParameters::::  " + executionParameters.keySet());

		initiateExecParams(executionParameters);
		Map<String, Object> responseMap = new HashMap<String, Object>();

		// get the cli login information and set & call them to make login
		// session.
		Map<String, Object> connParams = getDeviceConnectionParams();
		// Logs a copy with the password removed.
		LOGGER.severe("############## connParams::::  " + getParamsForLogging(connParams));
		initRestParams(connParams);
		// Login happens after initRestParams has received the connection parameters. Every
		// operation below runs inside this one session.
		if (!initLoginSession()) {
			throw new DeviceRestAPIConnectionException(3);
		}

		try {
		// A missing OPERATION key leaves operation null, and the string switch then throws
		// NullPointerException; the finally block still logs out. An unknown operation returns an
		// empty map.
		switch (operation) {
		case "Backup":
			String configData = backupConfig();
			responseMap.put("configData", configData);
			break;
		case "Upload":
			// Only DeviceRestAPIConnectionException becomes isSuccess false. Other exceptions from
			// uploadConfig propagate after logout.
			try {
				responseMap.put("isSuccess", uploadConfig());
			} catch (DeviceRestAPIConnectionException e) {
				responseMap.put("isSuccess", false);
				responseMap.put("statusMsg", e.getMessage());
			}
			break;
		case "General":
			List<Map> apisList = (List<Map>) executionParams.get(APIS_LIST);
			// With a non-empty APIS_LIST, each entry runs on its own, and one failure is caught so
			// the remaining calls still run. Each result map is stored under that entry's apiURL,
			// so two entries with the same URL keep only the later result.
			if (apisList != null && apisList.size() > 0) {
				for (int i = 0; i < apisList.size(); i++) {
					Map tempResultMap = new HashMap();
					Map singleExeParamMap = apisList.get(i);
					String apiURL = (String) singleExeParamMap.get(API_URL);
					try {
						HttpResponse response = executeGenericOperation(singleExeParamMap);
						// Only status 200 counts as success. Any other status becomes an exception
						// that carries the code and reason phrase, which is then recorded as
						// statusMsg.
						if (response != null && response.getStatusLine().getStatusCode() == 200) {
							String rsp = EntityUtils.toString(response.getEntity());
							tempResultMap.put("response", processCommandResponse(rsp, singleExeParamMap));
							tempResultMap.put("isSuccess", true);
						} else if (response != null && response.getStatusLine() != null) {
							throw new DeviceRestAPIConnectionException(response.getStatusLine().getStatusCode(),
									response.getStatusLine().getReasonPhrase());
						} else {
							throw new DeviceRestAPIConnectionException(9);
						}
					} catch (DeviceRestAPIConnectionException e) {
						tempResultMap.put("isSuccess", false);
						tempResultMap.put("statusMsg", e.getMessage());
					} catch (Exception e) {
						tempResultMap.put("isSuccess", false);
						tempResultMap.put("statusMsg", e.getMessage());
						LOGGER.log(Level.SEVERE, " Error while rest api execution ", e);
					}
					responseMap.put(apiURL, tempResultMap);
				}
			} else {
				// Without APIS_LIST, the execution map itself describes a single call, and its
				// results go directly into responseMap. On failure, the error message fills both
				// response and statusMsg.
				try {
					HttpResponse response = executeGenericOperation(executionParams);
					if (response != null && response.getStatusLine().getStatusCode() == 200) {
						String rsp = EntityUtils.toString(response.getEntity());
						responseMap.put("response", processCommandResponse(rsp, executionParams));
						responseMap.put("isSuccess", true);
					} else {

						if (response != null && response.getStatusLine() != null) {
							throw new DeviceRestAPIConnectionException(response.getStatusLine().getStatusCode(),
									response.getStatusLine().getReasonPhrase());
						} else {
							throw new DeviceRestAPIConnectionException(10);
						}
					}
				} catch (DeviceRestAPIConnectionException e) {
					responseMap.put("isSuccess", false);
					responseMap.put("response", e.getMessage());
					responseMap.put("statusMsg", e.getMessage());
					LOGGER.log(Level.SEVERE, "Exception in rest api execution :: ", e);
				} catch (Exception e) {
					responseMap.put("isSuccess", false);
					responseMap.put("response", e.getMessage());
					responseMap.put("statusMsg", e.getMessage());
					LOGGER.log(Level.SEVERE, "Exception in rest api execution :: ", e);
				}
			}
			break;
		default:
			break;
		}
		} finally {
			logout();
		}
		return responseMap;
	}

	private Map<String, Object> getParamsForLogging(Map<String, Object> connParams) {
		Map<String, Object> cloned = new HashMap(connParams);
		if (cloned.containsKey(PASSWORD)) {
			cloned.remove(PASSWORD);
		}
		return cloned;
	}

	/**
	 * Hook for subclasses to rewrite the JSON body before it is sent; by default it returns the
	 * body unchanged, including null.
	 */
	public String processJSONDataForGeneralOperation(String json, Map singleExeParamMap) {
		return json;
	}

	/**
	 * Returns the raw response unless RESPONSE_TYPE selects a conversion. JSON_TO_TABLE without a
	 * non-empty RESPONSE_PATH also returns it raw. Any parse or path error is logged and the raw
	 * response is returned.
	 */
	public String processCommandResponse(String response, Map singleExeParamMap) {
		try {
			String responseType = "";
			if (singleExeParamMap.containsKey("RESPONSE_TYPE")) {
				responseType = (String) singleExeParamMap.get("RESPONSE_TYPE");
			}
			switch (responseType) {
			case "JSON_TO_TABLE":

				JSONObject devREsponse = new JSONObject(response);

				if (singleExeParamMap.containsKey("RESPONSE_PATH")) {

					String responsePath = (String) singleExeParamMap.get("RESPONSE_PATH");
					if (responsePath != null && responsePath.length() > 0) {
						JSONArray jsonPathInfo = new JSONArray(responsePath);

						// this is an table array object
						JSONArray jsonTable = new JSONArray();
						// RESPONSE_PATH is a JSON array of step objects, and each step consumes
						// one level of the response. Example: the path
						// [{"key":"ifs"},{"type":"array"},{"values":["name","mtu"]}] on
						// {"ifs":[{"name":"a","mtu":1},{"name":"b","mtu":2}]} yields the rows
						// {"name":"a","mtu":1} and {"name":"b","mtu":2}.
						getJSONTable(jsonTable, devREsponse, null, jsonPathInfo, 0);
						return jsonTable.toString(2);
					}
				}
				break;
			case "JSON_TO_TEXT":
				StringBuilder builder = new StringBuilder();
				getIntendTextForJson(builder, new JSONObject(response), 1);
				return builder.toString();
			}
			return response;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in process Command Response :: ", e);
		}
		return response;
	}

	/**
	 * Walks jsonInput one path step per recursion level. Each call copies the inherited row, so
	 * columns added under one branch never leak into a sibling branch. A row is appended only by a
	 * call whose step is the last path step.
	 */
	public void getJSONTable(JSONArray jsonTable, Object jsonInput, JSONObject rowObject, JSONArray jsonPathInfoArr, int pathIndex) {
		JSONObject currentRowObject = new JSONObject();
		if (rowObject != null) {
			for (Object key : rowObject.keySet()) {
				Object nextObj = rowObject.get((String) key);
				currentRowObject.put((String) key, nextObj);
			}
		}

		// Past the last step the call does nothing. The last step's own call adds the row at the
		// end of the method instead.
		if (pathIndex >= jsonPathInfoArr.length()) {
			return;
		}

		JSONObject jsonPathInfo = jsonPathInfoArr.getJSONObject(pathIndex);

		if (jsonPathInfo.has("type") && "array".equalsIgnoreCase(jsonPathInfo.getString("type"))) {
			// this is an json array object
			JSONArray inputArrObj = (JSONArray) jsonInput;
			// An index picks a single element, and an out-of-range index throws, which is caught
			// by processCommandResponse. Without an index, every element produces its own branch,
			// and so its own rows.
			if (jsonPathInfo.has("index")) {
				int index = jsonPathInfo.getInt("index");
				Object nextObj = inputArrObj.get(index);
				getJSONTable(jsonTable, nextObj, currentRowObject, jsonPathInfoArr, pathIndex + 1);

			} else {
				for (int i = 0; i < inputArrObj.length(); i++) {
					Object nextObj = inputArrObj.get(i);
					getJSONTable(jsonTable, nextObj, currentRowObject, jsonPathInfoArr, pathIndex + 1);
				}
			}
		} else {
			// this is an json object
			JSONObject inputObj = (JSONObject) jsonInput;
			// keyColumn stays an empty string when absent, so the isDS branch then writes its keys
			// under the column name "".
			boolean addKeyColumn = jsonPathInfo.has("keyColumn");
			String keyColumn = "";
			if (addKeyColumn) {
				keyColumn = jsonPathInfo.getString("keyColumn");
			}

			if (jsonPathInfo.has("key")) {
				// A key absent from inputObj throws JSONException, which aborts the whole table,
				// and the raw response is returned instead.
				Object nextObj = inputObj.get(jsonPathInfo.getString("key"));

				if (addKeyColumn) {
					currentRowObject.put(keyColumn, jsonPathInfo.getString("key"));
				}

				if (jsonPathInfo.has("values")) {
					JSONArray valuesKeys = jsonPathInfo.getJSONArray("values");
					for (int i = 0; i < valuesKeys.length(); i++) {
						// A values entry that is an object renames columns: {"ifName":"name"}
						// copies inputObj.ifName into a column called name. A plain string entry
						// copies that field under its own name. Missing fields are skipped.
						if (valuesKeys.get(i) instanceof JSONObject) {
							JSONObject valueObj = (JSONObject) valuesKeys.get(i);
							for (Object key : valueObj.keySet()) {
								String nextStr = valueObj.getString((String) key);
								if (inputObj.has((String) key)) {
									currentRowObject.put(nextStr, inputObj.get((String) key));
								}
							}

						} else if (inputObj.has(valuesKeys.getString(i))) {
							currentRowObject.put(valuesKeys.getString(i), inputObj.get(valuesKeys.getString(i)));
						}
					}

				}

				getJSONTable(jsonTable, nextObj, currentRowObject, jsonPathInfoArr, pathIndex + 1);

			} else if (jsonPathInfo.has("values")) {

				if (jsonPathInfo.has("values")) {
					JSONArray valuesKeys = jsonPathInfo.getJSONArray("values");
					for (int i = 0; i < valuesKeys.length(); i++) {
						if (valuesKeys.get(i) instanceof JSONObject) {
							JSONObject valueObj = (JSONObject) valuesKeys.get(i);
							for (Object key : valueObj.keySet()) {
								String nextStr = valueObj.getString((String) key);
								if (inputObj.has((String) key)) {
									currentRowObject.put(nextStr, inputObj.get((String) key));
								}
							}
						} else if (inputObj.has(valuesKeys.getString(i))) {
							currentRowObject.put(valuesKeys.getString(i), inputObj.get(valuesKeys.getString(i)));
						}
					}
				}
			} else if (jsonPathInfo.has("valueobj")) {
				for (Object key : inputObj.keySet()) {
					Object nextObj = inputObj.get((String) key);
					currentRowObject.put((String) key, nextObj);
				}
			} else {
				// isDS emits one single-column row per key of the object and returns early, so it
				// skips the last-step append below.
				if (jsonPathInfo.has("isDS")) {
					for (Object key : inputObj.keySet()) {
						JSONObject temp = new JSONObject();

						temp.put(keyColumn, (String) key);

						jsonTable.put(temp);
					}
					return;
				}

				// With no key, values or valueobj, every field's value is descended with the next
				// step, and the field name is recorded under keyColumn when that is set.
				for (Object key : inputObj.keySet()) {
					Object nextObj = inputObj.get((String) key);
					if (addKeyColumn) {
						currentRowObject.put(keyColumn, (String) key);
					}
					getJSONTable(jsonTable, nextObj, currentRowObject, jsonPathInfoArr, pathIndex + 1);
				}
			}
		}
		// A row is appended only at the last step; calls at earlier steps only pass their columns
		// down.
		if (pathIndex == jsonPathInfoArr.length() - 1) {
			jsonTable.put(currentRowObject);
		}

	}

	/**
	 * Builds and sends one request. A null API_URL throws code 5. The missing-parameter check
	 * throws code 7 only when it returns names.
	 */
	private HttpResponse executeGenericOperation(Map apiExecParams) throws DeviceRestAPIConnectionException {
		String apiURL = (String) apiExecParams.get(API_URL);
		if (apiURL == null) {
			throw new DeviceRestAPIConnectionException(5);
		}
		ArrayList<String> missingParams = getMissingCallParameters(apiURL);
		if (missingParams != null && missingParams.size() > 0) {
			throw new DeviceRestAPIConnectionException(7,
					missingParams);
		}
		Properties authHeaders = getAuthHeaders();

		if (authHeaders == null) {
			authHeaders = new Properties();
		}

		// Extra headers are loaded first and auth headers are put over them.
		Properties headers = getExtraHeaders();
		if (headers == null) {
			headers = new Properties();
		}

		if (authHeaders != null) {
			headers.putAll(authHeaders);
		}

		String jsonData = (String) apiExecParams.get(POST_JSON_DATA);
		String postJSONData = processJSONDataForGeneralOperation(jsonData, apiExecParams);
		String domainURL = (String) restParams.get(DOMAIN_URL);
		String completeURL = domainURL + apiURL;
		Object reqTypeInput = apiExecParams.get(REQUEST_TYPE);
		int requestType = getRequestMethodType(reqTypeInput);

		@SuppressWarnings("unchecked")
		HashMap<String, String> postData = null;

		// A HashMap POST_DATA is used as is, so adding the login fields below also changes the
		// caller's map. A JSON string is converted to a string map. Any other type is ignored.
		if (apiExecParams.get(POST_DATA) != null) {
			if (apiExecParams.get(POST_DATA) instanceof HashMap) {
				postData = (HashMap) apiExecParams.get(POST_DATA);
			} else if (apiExecParams.get(POST_DATA) instanceof String) {
				JSONObject postJson = new JSONObject((String) apiExecParams.get(POST_DATA));
				postData = NCMAPIUtil.getInstance().toStringMap(postJson);
			}
		}

		HashMap<String, String> loginPostData = getLoginPostParameters();

		if (postData != null) {
			if (loginPostData != null) {
				// Login fields override POST fields with the same name. When no POST data is
				// given, the login fields alone are sent, or null if there are none.
				postData.putAll(loginPostData);
			}
		} else {
			postData = loginPostData;
		}
		HttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, completeURL, postData,
				postJSONData, headers, requestType);
		// The hook is told whether the status was 200, together with the numeric request type.
		postExecutionOpertaion((response != null && response.getStatusLine().getStatusCode() == 200), requestType);
		return response;
	}

	/**
	 * An Integer is used directly. Anything else is cast to String and resolved by the utility, so
	 * a value of another type fails with ClassCastException.
	 */
	private int getRequestMethodType(Object requestType) throws DeviceRestAPIConnectionException {
		if (requestType instanceof Integer) {
			return (int) requestType;
		}
		return DeviceRESTAPIConnectorUtil.getInstance().getRequestType((String) requestType);
	}

	private ArrayList<String> getMissingCallParameters(String apiURL) {
		ArrayList<String> missingParams = new ArrayList<String>();
		return missingParams;
	}

	/**
	 * Writes each object key on a new line, indented two spaces per level, and writes scalars as "
	 * : value" after their key. Arrays add no indentation of their own. Example: {"a":{"b":1}} at
	 * indentation 1 gives "\n  a\n    b : 1". Keys follow the JSONObject's own iteration order.
	 */
	public void getIntendTextForJson(StringBuilder builder, Object json, int indentation) {
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			for (int i = 0; i < array.length(); i++) {
				Object jsonObj = array.get(i);
				getIntendTextForJson(builder, jsonObj, indentation);
			}
		} else if (json instanceof JSONObject) {
			JSONObject jsonObj = (JSONObject) json;
			for (Object key : jsonObj.keySet()) {
				Object jsonO = jsonObj.get((String) key);
				builder.append("\n");
				for (int i = 0; i < indentation; i++) {
					builder.append("  ");
				}
				builder.append((String) key);
				getIntendTextForJson(builder, jsonO, indentation + 1);
			}
		} else {
			builder.append(" : " + json.toString());
		}
	}

	/**
	 * Hook called after every generic request; the default does nothing.
	 */
	public void postExecutionOpertaion(boolean isSuccess, int requestType) {

	}

	/**
	 * Returning null is allowed, and the caller then uses an empty set of headers.
	 */
	public Properties getExtraHeaders() {
		return null;
	}

	/**
	 * Merges the login fields over the backup fields, with login values winning on duplicate
	 * names. It sends them with getBackupHeaders rather than the auth headers, and passes the raw
	 * reply through processPostBackup.
	 */
	public String backupConfig() {
		String url = getBackupURL();

		HashMap<String, String> postData = getBackupParameters();

		HashMap<String, String> loginPostData = getLoginPostParameters();

		if (postData != null) {
			if (loginPostData != null) {
				postData.putAll(loginPostData);
			}
		} else {
			postData = loginPostData;
		}

		Properties headers = getBackupHeaders();

		String backupResponseData = backupConfig(url, postData, headers);

		return processPostBackup(backupResponseData);
	}

	abstract Properties getBackupHeaders();

	abstract boolean uploadConfig() throws DeviceRestAPIConnectionException;

	/**
	 * Unless a subclass overrides this, it always throws code 11.
	 */
	public Map getInterfaceDetails() throws Exception {
		throw new DeviceRestAPIConnectionException(11);
	}

	/**
	 * Supplies POST fields that are added to every generic call and to the backup call. Null means
	 * there are none.
	 */
	abstract HashMap<String, String> getLoginPostParameters();
}
