/*
 * Abstract base for talking to a network device over its REST API. execute and getInterfaceDetails
 * both call init first: it builds an HTTP client with its own cookie store and timeouts, loads the
 * device's stored REST credentials, passes them to the subclass through initRestParams, and opens
 * a session with initLoginSession. Subclasses supply device-specific URLs, parameters, headers,
 * login and logout through the abstract hooks. This class merges login post parameters and auth
 * headers into each request and sends it through DownloadManagerForRESTAPI. Each operation ends
 * with logout in a finally block, so the fields execute sets describe only the call in progress.
 */
package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.ncm.api.NCMConfigletDBUtil;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceRESTAPIConnector 
{
	private static final Logger LOGGER = Logger.getLogger(DeviceRESTAPIConnector.class.getName());
	
	public static final String USERNAME = "username";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String CLIENT_TOKEN = "client_token";
	public static final String API_TOKEN = "api_token";
	public static final String PROTOCOL = "protocol";
	public static final String DOMAIN = "domain";
	public static final String DOMAIN_URL = "domain_url";
	public static final String DOMAIN_URL_INTERNAL = "domain_internal";
	public static final String AUTH_PARAMS = "auth_params";
	public static final String OPERATION = "operation";
	public static final String RESOURCE_ID = "resourceId";
	public static final String FILE_TYPE = "fileType";
	public static final String FILE_CONTENTS = "fileContents";
	
	
	public static final String API_URL = "apiURL";
	public static final String BACKUP_ENABLED = "backupEnabled";
	
	public static final String POST_JSON_DATA = "postJSONData";
	public static final String POST_DATA = "postData";
	public static final String REQUEST_TYPE = "requestType";
	public static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String NCM_EXTRA_RESPONSE = "NCM_EXTRA_RESPONSE";
	
	/**
	 * Read once, when the class is initialised, and used in milliseconds for all three
	 * RequestConfig timeouts; the default is 10000 ms, or 10 s. A non-numeric property value makes
	 * Integer.parseInt throw during class initialisation.
	 */
	private static final int CONNECTION_TIMEOUT = System.getProperty("REST_API_CONNECTION_TIMEOUT") != null ? Integer.parseInt(System.getProperty("REST_API_CONNECTION_TIMEOUT")) : 10000;
		
	
	/**
	 * No method in this class adds entries. executeGenericOperation reads DOMAIN_URL from it and
	 * puts that value in front of every API path; if the key is absent, the concatenation starts
	 * with the text "null".
	 */
	Map<String, Object> restParams = new HashMap();
	
	/**
	 * Replaced on every init call, so each execute or getInterfaceDetails call works through a
	 * client and cookie store of its own.
	 */
	CloseableHttpClient httpClient = null;
        
	/**
	 * Given to the client as its default store, so cookies set by the login response are sent
	 * again on later requests in the same session.
	 */
	BasicCookieStore cookieStore = null;
	Long resourceId;
	String operation, fileType, fileContents;
	/**
	 * execute replaces this with the caller's map itself, so later changes to that map are visible
	 * here.
	 */
	Map<String, Object> executionParams = new HashMap<>();

    /**
     * resourceId is the key that getDeviceConnectionParams uses to look up the stored REST
     * credentials.
     */
    public DeviceRESTAPIConnector(Long resourceId) {
        this.resourceId = resourceId;
    }
    
    

    public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	
	
	public String getFileType() {
		return fileType;
	}



	public void setFileType(String fileType) {
		this.fileType = fileType;
	}



	public String getFileContents() {
		return fileContents;
	}



	public void setFileContents(String fileContents) {
		this.fileContents = fileContents;
	}



	/**
	 * The client applies CONNECTION_TIMEOUT to leasing a pooled connection, to connecting and to
	 * waiting for data. SSL setup has two stages: SSLContextBuilder first, then a hand-built "SSL"
	 * context only if the first stage threw. If both stages fail, sslContext stays null and the
	 * builder keeps its default TLS handling with no custom connection manager.
	 */
	private void setHttpClient()
    {
        HttpClientBuilder clientBuilder = HttpClients.custom();
		
        this.cookieStore = new BasicCookieStore();
        
        clientBuilder.setDefaultCookieStore(cookieStore);
        
		LOGGER.severe("Timeout for http Client :: "+ CONNECTION_TIMEOUT);

        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT)
				.setConnectTimeout(CONNECTION_TIMEOUT)
				.setSocketTimeout(CONNECTION_TIMEOUT)
				.build();
        
        clientBuilder.setDefaultRequestConfig(requestConfig);
		
		SSLContext sslContext = null;
		try
		{
			// Accepts any server certificate
			SSLContextBuilder sslContextBuilder = new SSLContextBuilder().loadTrustMaterial(null, (certificate, authType) -> true);

			sslContext = sslContextBuilder.build();	
		}
		catch(KeyManagementException | NoSuchAlgorithmException | KeyStoreException e1)
		{
			LOGGER.severe("Exception occurred while building SSLContext :: "+e1.getMessage());
		}
		
		// Reached only when the builder route threw, because a successful build leaves sslContext
		// non-null.
		if(sslContext == null)
		{
			try
			{
				sslContext = SSLContext.getInstance("SSL");

				// Fallback trust manager that accepts every certificate
				TrustManager[] trustAllCerts = new TrustManager[1];
				TrustManager tm = new X509ExtendedTrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {}

					@Override
					public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }

					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType, Socket sock) {}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType, Socket sock) {}

					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) {}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) {}

				};
				trustAllCerts[0] = tm;

				sslContext.init(null, trustAllCerts, new SecureRandom());	
			}
			catch(NoSuchAlgorithmException | KeyManagementException e)
			{
				LOGGER.severe("Exception occurred while initializing SSL Context :: "+e.getMessage());
			}
		}
		
		// Once a connection manager is set, HttpClientBuilder takes its socket factories from this
		// registry and not from setSslcontext. The registry therefore decides which scheme uses
		// which factory.
		if(sslContext != null)
		{
			clientBuilder.setSslcontext(sslContext);

			// With this verifier, the host name in the server certificate is not compared with the
			// host being requested.
			X509HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;

			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

			RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
			registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
			registryBuilder.register("https", sslSocketFactory);

			PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(registryBuilder.build());
			clientBuilder.setConnectionManager(connMgr);
		}
		
		httpClient = clientBuilder.build();
		
    }

	/**
	 * Fetches the REST credentials of the device; the protocol defaults to https.
	 * @return map
	 */
	public final  Map<String, Object> getDeviceConnectionParams() 
	{
		// Copied into a new HashMap so that adding PROTOCOL never changes the map the DB util
		// returned. A null return from the DB util makes the HashMap constructor throw a
		// NullPointerException.
		Map<String, Object> cliConnectionParams = new HashMap<>(NCMConfigletDBUtil.getInstance().getRestCredentialsForDevice(resourceId));
		
		if(!cliConnectionParams.containsKey(PROTOCOL))
		{
			cliConnectionParams.put(PROTOCOL, "https");
		}
                
		return cliConnectionParams;
	}
	
	/**
	 * Receives the copied credentials from getDeviceConnectionParams. Throwing here aborts init
	 * before any login is tried.
	 */
	abstract void initRestParams(Map<String, Object> deviceCredentials) throws DeviceRestAPIConnectionException;

	/**
	 * A false return makes init throw DeviceRestAPIConnectionException with code 3.
	 */
	abstract boolean initLoginSession() throws DeviceRestAPIConnectionException;
        
        /**
         * Called from finally blocks after each operation, even when the operation threw. It is
         * not called when init itself fails.
         */
        abstract void logout();
	
	
	abstract String getBackupURL();
	
	abstract HashMap<String, String> getBackupParameters();
	
	/**
	 * Sends the actual backup request; the no-argument backupConfig calls it with the merged post
	 * data.
	 */
	abstract String backupConfig(String url, HashMap<String, String> postData, Properties headers);
	
	/**
	 * Turns the raw backup response into the text that execute returns under configData.
	 */
	abstract String processPostBackup(String response);
        
        /**
         * Merged into the headers of every generic request after the extra headers, so an auth
         * header overrides an extra header with the same name.
         */
        abstract Properties getAuthHeaders();

	/**
	 * setHttpClient must run first so that httpClient and cookieStore exist before the subclass
	 * hooks run. The connection parameters are logged only after secret keys have been removed.
	 */
	public final void init() throws Exception
	{
		setHttpClient();
		Map<String, Object> connParams = getDeviceConnectionParams();
		LOGGER.severe("############## connParams::::  "+ getParamsForLogging(connParams));
		initRestParams(connParams);
		if( !initLoginSession() ) {
			throw new DeviceRestAPIConnectionException(3);
		}
		
	}
        
        /**
         * Removes only top-level keys. Values nested inside other entries, such as an auth_params
         * map, are logged unchanged.
         */
        private Map<String, Object> getParamsForLogging(Map<String, Object> connParams) 
        {
            Map<String, Object> cloned = new HashMap(connParams);
            cloned.remove("enablepassword");
            cloned.remove(PASSWORD);
            cloned.remove(CLIENT_TOKEN);
            cloned.remove(API_TOKEN);
            cloned.remove("access_token");
            return cloned;
        }
	
	/**
	 * Runs one operation as the REST configlets ask for it: "Backup" gives configData, "Upload"
	 * isSuccess, "General" the outcome of each API call (isSuccess, response, statusMsg), keyed by
	 * URL when an "APIs" list is given, else at the top level. The session is closed at the end.
	 */
	public final Map<String, Object> execute(Map<String, Object> executionParams) throws Exception
	{
		// execute keeps the caller's map and reads operation, file type and contents from it
		// before logging in.
		this.executionParams = executionParams;
		operation = (String) executionParams.get(OPERATION);
		fileType = (String) executionParams.get(FILE_TYPE);
		Object contents = executionParams.get(FILE_CONTENTS);
		// Byte-array contents are decoded with the platform default charset. A value that is
		// neither a String nor a byte[] causes a ClassCastException.
		fileContents = contents instanceof byte[] ? new String((byte[]) contents) : (String) contents;
		Map<String, Object> responseMap = new HashMap<>();
		// init runs outside the try block, so a failed login throws without calling logout. An
		// unknown operation logs in, logs out and returns an empty map.
		init();
		try
		{
			if ("Backup".equals(operation)) {
				responseMap.put("configData", backupConfig());
			} else if ("Upload".equals(operation)) {
				responseMap.put("isSuccess", uploadConfig());
			} else if ("General".equals(operation) && executionParams.get("APIs") != null) {
				// Each entry must be a Map. Results are keyed by apiURL; for apiURLs "/a" and "/b"
				// the map is {"/a": {...}, "/b": {...}}, and a repeated URL overwrites the earlier
				// result. A failing call is recorded inside executeGeneral, but an exception from
				// toRestApiObject ends the loop.
				for (Map api : (List<Map>) executionParams.get("APIs")) {
					responseMap.put((String) api.get(API_URL), executeGeneral(toRestApiObject(api)));
				}
			} else if ("General".equals(operation)) {
				responseMap.putAll(executeGeneral(toRestApiObject(executionParams)));
			}
		}
		finally
		{
			logout();
		}
		return responseMap;
	}

	/**
	 * A missing requestType defaults to 1; otherwise its string form is mapped by
	 * DeviceRESTAPIConnectorUtil. POST_DATA must hold a HashMap<String, String>, because the cast
	 * is unchecked.
	 */
	private NCMRestApiObject toRestApiObject(Map params) throws DeviceRestAPIConnectionException
	{
		Object type = params.get(REQUEST_TYPE);
		return new NCMRestApiObject((String) params.get(API_URL), type == null ? 1 : DeviceRESTAPIConnectorUtil.getInstance().getRequestType(type.toString()),
				(String) params.get(POST_JSON_DATA), (HashMap<String, String>) params.get(POST_DATA), (String) params.get("RESPONSE_TYPE"), (String) params.get("RESPONSE_PATH"));
	}

	/**
	 * executeGeneral never throws. Every failure, including an invalid response, becomes isSuccess
	 * false, with the exception message stored under both response and statusMsg.
	 */
	private Map<String, Object> executeGeneral(NCMRestApiObject restApiObj)
	{
		Map<String, Object> result = new HashMap<>();
		try
		{
			CloseableHttpResponse response = executeGenericOperation(restApiObj);
			if (!DownloadManagerForRESTAPI.isValidResponse(response)) {
				if (response != null) {
					// Consumes the body of a rejected response so its pooled connection can be
					// reused.
					EntityUtils.consumeQuietly(response.getEntity());
				}
				// A null response gives code 10; any other invalid response gives its HTTP status
				// code and reason phrase.
				throw response == null ? new DeviceRestAPIConnectionException(10) : new DeviceRestAPIConnectionException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			}
			result.put("response", processCommandResponse(EntityUtils.toString(response.getEntity()), restApiObj));
			result.put("isSuccess", true);
		}
		catch (Exception e)
		{
			result.put("isSuccess", false);
			result.put("response", e.getMessage());
			result.put("statusMsg", e.getMessage());
		}
		return result;
	}

	/**
	 * The device's interfaces (isSuccess, response: the connector's JSONArray of them); error 11
	 * when the connector does not list interfaces.
	 */
	public Map getInterfaceDetails() throws Exception
	{
		// The capability check comes before init, so a connector without an interface API never
		// logs in.
		NCMRestApiObject restApiObj = getInterfaceApiObject();
		if (restApiObj == null) {
			throw new DeviceRestAPIConnectionException(11);
		}
		init();
		try
		{
			Map<String, Object> result = executeGeneral(restApiObj);
			// The body is converted into a JSONArray only on success. On failure, response keeps
			// the error message string.
			if (Boolean.TRUE.equals(result.get("isSuccess"))) {
				result.put("response", processInterfaceResponse((String) result.get("response")));
			}
			return result;
		}
		finally
		{
			logout();
		}
	}

	/**
	 * By default the body is passed through unchanged. Whatever this returns is stored back on
	 * restApiObj and sent.
	 */
	public String processJSONDataForGeneralOperation(String postJSONData, NCMRestApiObject restApiObj) throws DeviceRestAPIConnectionException
	{
		return postJSONData;
	}
	
	/**
	 * A null response type becomes "", which matches no case, so the body is returned as it is.
	 * Both conversions parse the body as a JSON object; an array body or a parse error is logged
	 * and the original text is returned, because responseData is reassigned only after a
	 * conversion finishes.
	 */
	public String processCommandResponse(String responseData, NCMRestApiObject restApiObj)
	{
		try
		{
			String responseType = "";
			
			// The body is also unchanged for JSON_TO_TABLE without a response path.
			if(restApiObj.getResponseType() != null)
			{
				responseType = restApiObj.getResponseType();
			}
			
			switch(responseType)
			{
				case "JSON_TO_TABLE":
					JSONObject devResponse = new JSONObject(responseData);

					String responsePath = restApiObj.getResponsePath();

					if( responsePath != null && !responsePath.isEmpty() )
					{
						JSONArray jsonPathInfo = new JSONArray(responsePath);

						JSONArray jsonTable = new JSONArray();
						// The table is built by getJSONTable; a path of "[]" returns at once and
						// yields an empty table.
						getJSONTable(jsonTable, devResponse, null, jsonPathInfo, 0);

						responseData = jsonTable.toString(2);
					}
				break;	
				case "JSON_TO_TEXT":
					StringBuilder builder = new StringBuilder();
					getIntendTextForJson(builder, new JSONObject(responseData), 1);
					responseData = builder.toString();
				break;
			}
            
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in process Command Response :: ", e);
		}
		
		return responseData;
    }

    /**
     * Follows a list of path steps one level per call and appends a row at the last step. Example:
     * with steps [{"key":"items"},{"type":"array"},{"values":["name","ip"]}] and input
     * {"items":[{"name":"a","ip":"1"},{"name":"b","ip":"2"}]}, step 0 descends into items, step 1
     * iterates both elements, and step 2 copies name and ip. That gives the rows
     * {"name":"a","ip":"1"} and {"name":"b","ip":"2"}.
     */
    public void getJSONTable(JSONArray jsonTable, Object jsonInput, JSONObject rowObject, JSONArray jsonPathInfoArr, int pathIndex) 
	{
		// Each call starts from a shallow copy of the parent row, so columns added in one branch
		// do not leak into sibling branches.
		JSONObject currentRowObject = new JSONObject();
		
		if( rowObject != null )
		{
			for(String key : rowObject.keySet())
			{
				Object nextObj = rowObject.get(key);
				currentRowObject.put(key, nextObj);
			}
		}
		
		// Only the call whose pathIndex equals the last step appends a row; calls past the end add
		// nothing.
		if( pathIndex >= jsonPathInfoArr.length() )
		{
			return;
		}
		
		JSONObject jsonPathInfo = jsonPathInfoArr.getJSONObject(pathIndex);
		
		// An array step requires jsonInput to be a JSONArray, or the cast throws.
		if(jsonPathInfo.has("type") && "array".equalsIgnoreCase(jsonPathInfo.getString("type")))
		{
			JSONArray inputArrObj = (JSONArray) jsonInput;
			
			if(jsonPathInfo.has("index"))
			{
				// A fixed index selects a single element; an index out of range makes
				// JSONArray.get throw.
				int index = jsonPathInfo.getInt("index");
				Object nextObj = inputArrObj.get(index);

				getJSONTable(jsonTable, nextObj, currentRowObject, jsonPathInfoArr, pathIndex+1);
			}
			else
			{
				for(int i=0; i<inputArrObj.length(); i++)
				{
					Object nextObj = inputArrObj.get(i);
					
					getJSONTable(jsonTable, nextObj, currentRowObject, jsonPathInfoArr, pathIndex+1);
				}
			}
		}
		else
		{
			// Any step without type "array" treats its input as a JSONObject. keyColumn names the
			// column that records which key was followed.
			JSONObject inputObj = (JSONObject) jsonInput;
			
			boolean addKeyColumn = jsonPathInfo.has("keyColumn");
			
			String keyColumn = "";
			if(addKeyColumn)
			{
				keyColumn = jsonPathInfo.getString("keyColumn");
			}
			
			// inputObj.get throws when the key is absent. The values are taken from the current
			// object before descending into the key.
			if(jsonPathInfo.has("key"))
			{
				Object nextObj = inputObj.get(jsonPathInfo.getString("key"));
				
				if(addKeyColumn)
				{
					currentRowObject.put(keyColumn, jsonPathInfo.getString("key"));
				}

				if(jsonPathInfo.has("values"))
				{
					JSONArray   valuesKeys = jsonPathInfo.getJSONArray("values");
				
					for(int i=0; i<valuesKeys.length(); i++)
					{
						// An object entry maps source keys to new column names, such as
						// {"hostName":"Host"}; a string entry keeps its own name. Source keys that
						// are absent are skipped.
						if( valuesKeys.get(i) instanceof JSONObject )
						{
							JSONObject valueObj = (JSONObject) valuesKeys.get(i);
					
							for( String key : valueObj.keySet() )
							{
								String nextStr = valueObj.getString(key);
							
								if( inputObj.has(key) )
								{
									currentRowObject.put(nextStr, inputObj.get(key));
								}
							}
						}
						else
						{
							if( inputObj.has(valuesKeys.getString(i) ))
							{
								currentRowObject.put(valuesKeys.getString(i), inputObj.get(valuesKeys.getString(i)));
							}
						}
					}
				}		
				getJSONTable(jsonTable, nextObj, currentRowObject, jsonPathInfoArr, pathIndex+1);
			}
			else
			{
				if(jsonPathInfo.has("values"))
				{
					if(jsonPathInfo.has("values"))
					{
						JSONArray   valuesKeys = jsonPathInfo.getJSONArray("values");

						for(int i=0; i<valuesKeys.length(); i++)
						{
							if( valuesKeys.get(i) instanceof JSONObject )
							{
								JSONObject valueObj = (JSONObject) valuesKeys.get(i);

								for( String key : valueObj.keySet() )
								{
									String nextStr = valueObj.getString(key);

									if( inputObj.has(key) )
									{
										currentRowObject.put(nextStr, inputObj.get(key));
									}
								}
							}
							else
							{
								if( inputObj.has(valuesKeys.getString(i) ))
								{
									currentRowObject.put(valuesKeys.getString(i), inputObj.get(valuesKeys.getString(i)));
								}
							}
						}
					}
				}
				else if(jsonPathInfo.has("valueobj"))
				{
					// Copies every member of the current object into the row.
					for( String key : inputObj.keySet() )
					{
						Object nextObj = inputObj.get(key);
						currentRowObject.put(key, nextObj);
					}
				}
				else if( jsonPathInfo.has("isDS") )
				{
					// Each key becomes its own row containing only keyColumn. The return that
					// follows skips the final-step append, so the current row is not added.
					for( String key : inputObj.keySet() )
					{
						JSONObject temp = new JSONObject();
						temp.put(keyColumn, key);						
						
						jsonTable.put( temp );						
					}
					return;
				}
				else
				{
					// Each member's key is written to keyColumn before recursing. The shared row's
					// key column is overwritten on each pass, which is harmless because every
					// child call copies the row first.
					for( String key : inputObj.keySet() )
					{
						Object nextObj = inputObj.get(key);
						
						if(addKeyColumn)
						{
							currentRowObject.put(keyColumn, key);
						}
						
						getJSONTable(jsonTable, nextObj, currentRowObject, jsonPathInfoArr, pathIndex+1);
					}
				}
			}
		}
		
		// When the last step is an array step, the child calls return at once, so this appends one
		// row holding the columns gathered before the array.
		if(pathIndex == jsonPathInfoArr.length()-1)
		{
			jsonTable.put(currentRowObject);
		}
	}

    
	/**
	 * The request headers are the extra headers overlaid with the auth headers. The body may
	 * divert the call to processInConnector, and login post parameters are merged into the
	 * request's own post data. DownloadManagerForRESTAPI sends the request, and
	 * postExecutionOperation learns whether the response passed isValidResponse.
	 */
	public final CloseableHttpResponse executeGenericOperation(NCMRestApiObject restApiObj) throws DeviceRestAPIConnectionException
	{
		String apiURL = restApiObj.getUrl();
		
		if( apiURL == null )
		{
			throw new DeviceRestAPIConnectionException(5);
		}
		
		ArrayList<String> missingParams = getMissingCallParameters(apiURL);
		
		if( !missingParams.isEmpty() )
		{
			throw new DeviceRestAPIConnectionException(7, missingParams);
		}
		
		int requestType = restApiObj.getRequestType();
		
		Properties authHeaders = getAuthHeaders();
		
		if( authHeaders == null )
		{
			authHeaders = new Properties();
		}
		
		Properties headers = getExtraHeaders(requestType);
		
		if(headers == null)
		{
			headers = new Properties();
		}
		
		// putAll runs after the extra headers are loaded, so on a name clash the auth header wins.
		headers.putAll(authHeaders);
		
		String jsonData = restApiObj.getPostJsonData();

		
		if(jsonData != null)
		{
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // jsonData must parse as a JSON object, or JSONObject throws. A body
                    // containing PROCESS_IN_CONNECTOR skips the HTTP call and
                    // postExecutionOperation; the default result null is reported by
                    // executeGeneral as code 10.
                    if(jsonObject.has("PROCESS_IN_CONNECTOR"))
                    {
                        return processInConnector(restApiObj);
                    }
		}
		String postJSONData = processJSONDataForGeneralOperation(jsonData, restApiObj);
		
		restApiObj.setPostJsonData(postJSONData);
		
		String domainURL = (String) restParams.get(DOMAIN_URL);
                
		// Plain concatenation with no separator added, so DOMAIN_URL and the API path must agree
		// on the slash between them.
		String completeURL = domainURL + apiURL;
	
        HashMap<String, String> postData = null;
        if( (restApiObj.getPostData() != null) && (restApiObj.getPostData() != null) ) {
            postData = restApiObj.getPostData();
        }
        
        HashMap<String, String> loginPostData = getLoginPostParameters();
        loginPostData = processLoginPostParameters(loginPostData, requestType);
        
		if( postData != null) {
            if( loginPostData != null) {
                // Writes into the map held by restApiObj, and login values replace request values
                // that have the same key.
                postData.putAll(loginPostData);
            }
        }
        else {
            postData = loginPostData;
        }

        CloseableHttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient,
              completeURL, postData, postJSONData, headers, requestType);
		
		// Runs after every HTTP request made here, whether it succeeded or not.
		postExecutionOperation(DownloadManagerForRESTAPI.isValidResponse(response), requestType, restApiObj);
		
		return response;
	}

    /**
     * The default returns null; connectors that handle PROCESS_IN_CONNECTOR bodies override this.
     */
    public CloseableHttpResponse processInConnector(NCMRestApiObject restApiObj) throws DeviceRestAPIConnectionException {
        return null;
    }

    /**
     * Returns an empty list for every URL, so the code 7 check in executeGenericOperation passes.
     */
    private ArrayList<String> getMissingCallParameters(String apiURL)
	{
		ArrayList<String> missingParams = new ArrayList();
		
		return missingParams;
	}

	/**
	 * Writes each key on a new line, indented two spaces per level, and writes a scalar as " :
	 * value". For {"a":{"b":1}} at level 1 this yields "\n  a\n    b : 1". Array elements stay at
	 * the current level without indices, so an array of scalars is joined on one line.
	 */
	public void getIntendTextForJson(StringBuilder builder, Object json, int indentation)
	{
		if(json instanceof JSONArray)
		{
			JSONArray array = (JSONArray) json;
			
			for(int i=0; i<array.length(); i++)
			{
				Object jsonObj = array.get(i);
				
				getIntendTextForJson(builder, jsonObj, indentation );
			}
		}
		else if(json instanceof JSONObject)
		{
			JSONObject jsonObj = (JSONObject) json;
			
			for(String key : jsonObj.keySet())
			{
				Object jsonO = jsonObj.get(key);
				builder.append("\n");
				for(int i=0; i<indentation; i++)
				{
					builder.append("  ");
				}
				builder.append(key);
				getIntendTextForJson(builder, jsonO, indentation+1);
			}
		}
		else
		{
			builder.append(" : ").append(json.toString());
		}
	}
	
	/**
	 * The default does nothing; subclasses can react to each request's outcome here.
	 */
	public void postExecutionOperation(boolean isSuccess, int requestType, NCMRestApiObject restApiObj)
	{
	}
	
	public Properties getExtraHeaders()
	{
		return null;
	}
	
	
	/**
	 * Delegates to the no-argument form, so a subclass can override either one. A null result is
	 * replaced by empty Properties.
	 */
	public Properties getExtraHeaders(int requestType)
	{
		return getExtraHeaders();
	}
	
	/**
	 * backupConfig merges the login post parameters into the backup parameters and sends them with
	 * only getBackupHeaders. Unlike the generic path, it adds no auth headers and does not call
	 * processLoginPostParameters.
	 */
	public String backupConfig()
	{
		String url = getBackupURL();
		
		HashMap<String, String> postData = getBackupParameters();
		
		HashMap<String, String> loginPostData = getLoginPostParameters();
		
		if( postData != null)
		{
			if( loginPostData != null)
			{
				// Changes the map returned by getBackupParameters, and login values win on
				// duplicate keys. When the backup parameters are null, the login map is used alone
				// and may itself be null.
				postData.putAll(loginPostData);
			}
		}
		else
		{
			postData = loginPostData;
		}
		
		Properties headers = getBackupHeaders();
		
		String backupResponseData = backupConfig(url, postData, headers);
		
		String configuration = processPostBackup(backupResponseData);
		
		return configuration;
	}
	
        /**
         * Supplies the whole header set for the backup request.
         */
        abstract Properties getBackupHeaders();
        /**
         * The result is returned by execute as isSuccess. A thrown exception leaves execute after
         * logout has run.
         */
        abstract boolean uploadConfig() throws DeviceRestAPIConnectionException;

    /**
     * A null return means interfaces are not supported, and getInterfaceDetails then throws code
     * 11.
     */
    public NCMRestApiObject getInterfaceApiObject() {
        return null;
    }

    /**
     * Called only after a successful interface request; its result replaces the response string.
     */
    public JSONArray processInterfaceResponse(String responseStr) {
        return null;
    }

    /**
     * Called only on the generic request path, so the login parameters can be adjusted for each
     * request type; by default they are returned unchanged.
     */
    public HashMap<String, String> processLoginPostParameters(HashMap<String, String> loginPostParams, int requestType) {
            return loginPostParams;
    }

    /**
     * May return null; both merge sites then use the other map alone.
     */
    abstract HashMap<String, String> getLoginPostParameters();
	
	
	
}
