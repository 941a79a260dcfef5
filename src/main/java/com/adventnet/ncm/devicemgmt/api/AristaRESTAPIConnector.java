/*
 * Talks to a network switch through its JSON-RPC command endpoint over an Apache HttpClient, with
 * org.json building and parsing the payloads, and fills in the shared REST connector's login,
 * command, backup and parsing steps. initRestParams copies connection properties into restParams
 * and derives domain_url. initLoginSession posts credentials to /login and stores the session
 * cookie as auth_params, which getAuthHeaders supplies to later requests. Command and backup
 * requests wrap their commands in a runCmds envelope that starts with enable. Replies are
 * unwrapped by processCommandResponse, processPostBackup and processInterfaceResponse, and logout
 * closes httpClient, so it must be the last call.
 */
package com.adventnet.ncm.devicemgmt.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * restParams, httpClient and cookieStore are not declared here and come from the parent class;
 * restParams is the state every method below reads.
 */
public class AristaRESTAPIConnector extends DeviceRESTAPIConnector {
    private static final Logger LOGGER = Logger.getLogger(AristaRESTAPIConnector.class.getName());
	
    /**
     * Used both as the substring looked for in cookie names at login and as the key of the single
     * entry stored in auth_params.
     */
    public static final String SESSION = "Session";
	
    public AristaRESTAPIConnector(Long resourceID) {
        super(resourceID);
    }
    
    @Override
    void initRestParams(Map<String, Object> connectionProperties) {
        // Every incoming property is copied as is, so keys read later such as username, password,
        // enablepassword and fileType come straight from this map.
        restParams.putAll(connectionProperties);
        
        if(connectionProperties.containsKey("RemoteHost")){
            restParams.put("domain",connectionProperties.get("RemoteHost"));
            restParams.put("domain_url",connectionProperties.get("protocol")+"://"+connectionProperties.get("RemoteHost"));
        }
    }

    @Override
    boolean initLoginSession()  {
    	try {
	        Properties authParam = new Properties();
	        // Relies on domain_url having been set by initRestParams before login is attempted.
	        String domain_url = (String)restParams.get("domain_url");
	        String url = domain_url+"/login";
	        LOGGER.severe("############## initLoginSession url ::::  "+url);
	
	        JSONObject jsonData = new JSONObject();
	        jsonData.put("username",String.valueOf(restParams.get("username")));
	        jsonData.put("password",String.valueOf(restParams.get("password")));
	
	        String rsp = "";
	        // Only a 200 reply fills rsp; a null response or any other status leaves it empty, and
	        // the empty string then fails JSON parsing below.
	        try (CloseableHttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(this.httpClient, url, null,  jsonData.toString(), null, 2)) {
	            if(response!=null && response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
	        		rsp =  EntityUtils.toString(response.getEntity());
	            }
	        }catch (IOException e) {
    			LOGGER.severe("Exception while closing httpResponse");
    		}
	        
	        JSONObject responseJSON = null;
	        try{
	            responseJSON = new JSONObject(rsp);
	        }
	        catch(Exception e) {
	        	// This exception is thrown inside the outer try, so the outer catch logs it and
	        	// the method returns false instead of passing it on.
	        	throw new DeviceRestAPIConnectionException(2);
	        }
	        
	        // Success needs both Login true in the body and a cookie whose name contains Session;
	        // the first such cookie's value, with double quotes removed, becomes the Session entry
	        // of auth_params.
	        if(responseJSON.has("Login") && responseJSON.getBoolean("Login")) {
        		List<Cookie> cookies = cookieStore.getCookies();
        		for (Cookie cookie : cookies) {
        			String cookieName = cookie.getName();
        			if(cookieName.contains(SESSION)) {
	        		authParam.put(SESSION,cookie.getValue().replace("\"" , ""));
	            		restParams.put("auth_params", authParam);
	            		return true;
        			}
        		}
	        }
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while init login session :: ", e);
    	}
       // Reached on every failure path, including a Login true reply that brought no matching
       // cookie.
       return false;
    }

    @Override    
    public Properties getExtraHeaders() {
    	// A new, empty Properties on each call, so no headers are added beyond the auth headers.
    	return new Properties();
    }
    
    @Override
    String getBackupURL() {
    	//For Arista backupConfig() is used instead of getBackupURL
    	return null;
    }
    
    @Override
    HashMap<String, String> getBackupParameters() {
    	// A new, empty map on each call; login here sends its own JSON body built in
    	// initLoginSession.
    	return new HashMap<>();
    }
    
    @Override
    HashMap<String, String> getLoginPostParameters() {
    	return new HashMap<>();
    }

    @Override
    Properties getBackupHeaders() {
    	return null;
    }
    
    @Override
    String backupConfig(String url, HashMap<String, String> getParameters, Properties connectParams) {
    	return null;
    }
    
    @Override
    void logout() {
    	// auth_params exists only after a successful initLoginSession; before that, headers is
    	// null and is passed as null.
    	Properties headers = (Properties)restParams.get("auth_params");
    	try {
        	String url = restParams.get("domain_url")+"/logout";
        	DownloadManagerForRESTAPI.getInstance().getURLData(this.httpClient, url, null, headers, 2);
        }
        catch(Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception while init logout session :: ", e);
        }
    	finally {
			// The client is closed in finally whether or not the logout request worked, so this
			// connector cannot send more requests afterwards.
			try {
				this.httpClient.close();
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while closing httpclient :: ", e);
			}
		}
    }
    
    @Override
    Properties getAuthHeaders() {
    	// Returns the Properties stored at login that hold the Session value, or null if no login
    	// has succeeded.
    	return (Properties)restParams.get("auth_params");
    }
    
    /**
     * Inserts str at the given index unless that position already holds it (ignoring case).
     */
    private void insertAtIndex(JSONArray cmdArray, String str, int index) {
    	// index must lie inside the array, because JSONArray.get throws JSONException past the
    	// end, so an empty cmds array fails here.
    	Object alreadyInsertedObj = cmdArray.get(index);
    	if(alreadyInsertedObj instanceof String) {
	    	String alreadyInserted = (String)alreadyInsertedObj;
	    	if(str.equalsIgnoreCase(alreadyInserted)) return;
    	}
    	
    	// Moves elements one step right, from the end down to index, which grows the array by one;
    	// for example ["show version"] with index 0 becomes ["enable", "show version"].
    	for(int i=cmdArray.length();i>index;i--) {
    		cmdArray.put(i, cmdArray.get(i-1));
    	}
    	cmdArray.put(index, str);
    }
    
    @Override
    public String processJSONDataForGeneralOperation(String jsonData, NCMRestApiObject restApiObj) {
    	if(jsonData == null) return null;
    	JSONObject cmdArrayJSON = new JSONObject(jsonData);
    	
    	JSONObject post_data = new JSONObject(); 
    	post_data.put("jsonrpc", "2.0");
    	post_data.put("method", "runCmds");
    	// The id is bkup_ followed by the current time in milliseconds, so it changes from call to
    	// call.
    	post_data.put("id", "bkup_"+System.currentTimeMillis());
    	
    	JSONObject params = new JSONObject();
    	
    	String format = "json";
    	
    	//check if response type is TEXT or json, and set format accordingly
    	if(restApiObj.getResponseType()!=null && "TEXT".equalsIgnoreCase(restApiObj.getResponseType())) {
    		// Only a response type of TEXT, in any case, switches the device to text output; null
    		// or any other value keeps json, and processCommandResponse makes the same choice when
    		// it pairs the results.
    		format = "text";
    	}
    	
    	params.put("format", format); 
    	params.put("timestamps", false);
    	params.put("autoComplete", false);
    	params.put("expandAliases", false);
    	params.put("includeErrorDetail", true);
    	params.put("version", 1);

    	// The payload must have a top-level cmds array; getJSONArray throws JSONException
    	// otherwise.
    	JSONArray cmdArray = cmdArrayJSON.getJSONArray("cmds");
    	JSONArray cmdArrayProcessed = new JSONArray();
    	
		/*
		 * Ensure that enable command is added at index-0 
		 */
    	insertAtIndex(cmdArray, "enable", 0);
    	
    	for(int i=0;i<cmdArray.length();i++) {
    		
    		if(cmdArray.get(i) instanceof String) {
    			String cmd = cmdArray.get(i).toString();
    			
    			// Both enable and en, trimmed and in any case, become an object with cmd enable
    			// and the enable password as input when a nonblank password is set; otherwise the
    			// original string is kept, so en stays en.
    			if(cmd.trim().equalsIgnoreCase("enable") || cmd.trim().equalsIgnoreCase("en")) {
    				String enablePassword = restParams.get("enablepassword") != null ? String.valueOf(restParams.get("enablepassword")) : null;
    				if(enablePassword != null && !enablePassword.trim().isEmpty()) {
    		    		JSONObject cmdEnableObj = new JSONObject();
    		    		cmdEnableObj.put("cmd", "enable"); //If enable, it pass as separate command
    		    		cmdEnableObj.put("input", enablePassword);//Enable password
    		    		cmdArrayProcessed.put(cmdEnableObj);
    				}else {
    	    			cmdArrayProcessed.put(cmd);
    				}
    			}else {
        			cmdArrayProcessed.put(cmd);
    			}
    		}else {
    			//This case will be mostly JSONObject, and we can safely add this command as is
    			cmdArrayProcessed.put(cmdArray.get(i));
    		}
    	}
    	params.put("cmds", cmdArrayProcessed);
        
        post_data.put("params", params);
        // The result looks like {jsonrpc, method runCmds, id, params:{format, flags, version 1,
        // cmds}}, with the processed commands nested under params.
        return post_data.toString();
    }
    
    @Override
	public String processCommandResponse(String response, NCMRestApiObject restApiObj) {
		//handle generic error
		String returnStr = super.processCommandResponse(response, restApiObj);
		
		// A non-null value from super that differs from the input means super already produced the
		// answer, which is returned unchanged; null or the unchanged response falls through to the
		// parsing below.
		if(returnStr != null && !returnStr.equals(response)) {
			return returnStr; //we have processed response, so we can return it
		}
		
	 	/*--Error code
	 	{
		    "jsonrpc": "2.0",
		    "error": {
		        "code": -32601,
		        "message": "Method not found",
		        "data": {
		            "errors": [
		                "Method 'runCmd' not supported by EAPI. Did you mean 'runCmds'?"
		            ],
		            "messages": [
		                "Error(s) occurred while running command(s)"
		            ]
		        }
		    },
		    "id": "formatter-request-id"
		}
		--Success JSON
		{
		    "jsonrpc": "2.0",
		    "result": [
		        {
		        },
		        {
		            "output": "No ephemeral config locks exist on the system\n"
		        },
		        {
		        },
		        {
		        }
		    ],
		    "id": "formatter-request-id"
		}
	 	*/
		try {
			//convert response into JSONObject and check keys : error 
			JSONObject devResponse = new JSONObject(response);
			// A JSON-RPC error object takes priority over any result and is returned
			// pretty-printed with an indent of 3.
			if(devResponse.has("error")) {
				JSONObject errorResponse = devResponse.getJSONObject("error");
				return errorResponse.toString(3);
			} else {
				if(devResponse.has("result") && devResponse.get("result") instanceof JSONArray){
					JSONArray result = devResponse.getJSONArray("result");
					
					//get cmds from NCMRestApiObject to pair each command with its result
					String post_jsonData = restApiObj.getPostJsonData();
					
					// Without the sent payload the results cannot be paired with commands, so the
					// bare result array is returned in compact form.
					if(post_jsonData == null || post_jsonData.trim().isEmpty()) {
						return result.toString();
					}
					
					try {
						//--process post_jsonData
				    	JSONObject cmdArrayJSON = new JSONObject(post_jsonData);
				    	
				    	boolean isTextResponse = false;
				    	if(restApiObj.getResponseType()!=null) {
				    		// TEXT, in any case, chooses the text branch, where each result
				    		// carries an output string; any other type uses the json branch, which
				    		// keeps whole result objects.
				    		if("TEXT".equalsIgnoreCase(restApiObj.getResponseType())) {
				    			isTextResponse = true;
					    	}
				    	}
				    	
				    	//check if response is TEXT or json as both are structured differently
				    	if(!isTextResponse) {
				        	JSONArray cmdArray = null;
				        	
				        	//cmds may be at top level or inside params
				        	if(cmdArrayJSON.has("cmds")) {
				        		cmdArray = cmdArrayJSON.getJSONArray("cmds");
				        	}else {
				        		JSONObject newParams = cmdArrayJSON.getJSONObject("params");
				        		cmdArray = newParams.getJSONArray("cmds");
				        	}
				        	JSONArray cmdArrayProcessed = new JSONArray();
				        	
				        	// Results are paired only when the command and result counts match;
				        	// otherwise the loop is skipped and this branch returns the empty
				        	// array string [].
				        	if(cmdArray.length() == result.length()) {
				        		for (int i = 0; i < cmdArray.length(); i++) {
					        		// Non-string commands, such as an enable object, are keyed by
					        		// their cmd text.
					        		String cmd = cmdArray.get(i) instanceof JSONObject ? cmdArray.getJSONObject(i).optString("cmd", cmdArray.get(i).toString()) : cmdArray.get(i).toString();
					        		JSONObject responseObj = result.getJSONObject(i);
					        		
					        		JSONObject cmdResponse = new JSONObject();
					        		// For example commands [enable, show version] with two results
					        		// give [{"enable":{}},{"show version":{...}}], printed with an
					        		// indent of 2.
					        		cmdResponse.put(cmd, responseObj);
					        		cmdArrayProcessed.put(cmdResponse);
				        		}
				        	}
				        	
				        	return cmdArrayProcessed.toString(2);
				    	}
				    	else {
				        	JSONArray cmdArray = null;

				        	//cmds may be at top level or inside params
				        	if(cmdArrayJSON.has("cmds")) {
				        		cmdArray = cmdArrayJSON.getJSONArray("cmds");
				        	}else {
				        		JSONObject newParams = cmdArrayJSON.getJSONObject("params");
				        		cmdArray = newParams.getJSONArray("cmds");
				        	}
				        	
				        	JSONArray cmdArrayProcessed = new JSONArray();
				        	
				        	if(cmdArray.length() == result.length()) {
				        		for (int i = 0; i < cmdArray.length(); i++) {
					        		String cmd = cmdArray.get(i) instanceof JSONObject ? cmdArray.getJSONObject(i).optString("cmd", cmdArray.get(i).toString()) : cmdArray.get(i).toString();
					        		JSONObject responseObj = result.getJSONObject(i);
					        		
					        		// getJSONObject(i) and get("output") throw when a result is
					        		// not an object or has no output; the inner catch then logs
					        		// the error and the method returns returnStr.
					        		JSONObject cmdResponse = new JSONObject();
					        		
					        		//use the raw output of each result
					        		cmdResponse.put(cmd, responseObj.get("output"));
					        		cmdArrayProcessed.put(cmdResponse);
				        		}
				        	}
				        	
				        	//get JSON string with proper intend and send
				        	StringBuilder builder = new StringBuilder();
				        	// Hands the paired array to the inherited getIntendTextForJson at
				        	// level 1, and whatever it appends to builder is what the method
				        	// returns.
				        	getIntendTextForJson(builder, cmdArrayProcessed, 1);
				        	return builder.toString();
				    	}
					}
					catch(Exception ex) {
						LOGGER.log(Level.SEVERE, "### Error while parsing the response :: ", ex);
					}
				}
			}
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "### Error while parsing the response :: ", ex);
		}
		// Reached when parsing fails or the reply holds neither error nor a result array; the
		// caller then gets whatever super returned, which may be null or the raw response.
		return returnStr;// can't process response
	}
    
    @Override
    String processPostBackup(String backupResponseData) {
    	try {
         	JSONObject backup = new JSONObject(backupResponseData);
         	if(backup.has("result") && backup.get("result") instanceof JSONArray){
         		JSONArray result = backup.getJSONArray("result");
         		// Needs at least two results, because index 0 answers enable and index 1 answers
         		// the show config command that backupConfig sends second.
         		if(result.length() > 1) {
         			JSONObject backupJson = result.getJSONObject(1);
         			if(backupJson.has("output")) {
         				String returnStr = backupJson.getString("output");
         				
         				// The regex \\\\n matches a literal backslash followed by n and turns each
         				// such pair into a real newline; real newlines already in the text are
         				// left unchanged.
         				returnStr = returnStr.replaceAll("\\\\n", "\n");
         				return returnStr;
         			}
         		}
         	}
         }catch(Exception ex) {
        	 LOGGER.log(Level.SEVERE, "### Error while parsing the response :: ", ex);
         }
         // null means no usable config: unparseable data, fewer than two results, or no output in
         // the second one.
         return null;
    }

    @Override
    public String backupConfig() {
    	JSONObject post_data = new JSONObject(); 
    	post_data.put("jsonrpc", "2.0");
    	post_data.put("method", "runCmds");
    	post_data.put("id", "bkup_"+System.currentTimeMillis());
    	
    	JSONObject params = new JSONObject();
    	// Text format makes the device return the config as one output string, which
    	// processPostBackup reads.
    	params.put("format", "text"); 
    	params.put("timestamps", false); 
    	params.put("autoComplete", false);
    	params.put("expandAliases", false);
    	params.put("includeErrorDetail", true);
    	params.put("version", 1);
    	
    	JSONArray array = new JSONArray();
    	
    	// A nonblank enablepassword makes the first command an enable object carrying it as input;
    	// an absent key or a blank value gives the plain string enable, so the config command sits
    	// at index 1 either way, as processPostBackup expects.
    	if(restParams.containsKey("enablepassword")) {
    		String enablePassword = String.valueOf(restParams.get("enablepassword"));
    		if(enablePassword != null && !enablePassword.trim().isEmpty()) {
        		JSONObject cmdEnableObj = new JSONObject();
	    		cmdEnableObj.put("cmd", "enable"); //If enable, it pass as separate command
	    		cmdEnableObj.put("input", enablePassword);//Enable password
	    		array.put(cmdEnableObj);
    		}else {
    			array.put("enable");
    		}
    	}else {
    		array.put("enable");
    	}
    	
    	// fileType Startup, in any case, selects the startup config; any other value or a missing
    	// key backs up the running config, and a non-String fileType makes the cast throw
    	// ClassCastException.
    	if(restParams.containsKey("fileType") && "Startup".equalsIgnoreCase((String)restParams.get("fileType"))) {
    		array.put("show startup-config");
    	}else {
        	array.put("show running-config");
    	}
    	
    	params.put("cmds", array);
        
        post_data.put("params", params);
 
    	String url = "/command-api";
    	
    	// These are the Session headers from login, so initLoginSession must have succeeded first.
    	Properties headers = getAuthHeaders();
    	String postJSONData = post_data.toString();
    	
    	String domain_url = (String)restParams.get("domain_url");
    	
    	url = domain_url+url;
    	
    	String backupResponseData = DownloadManagerForRESTAPI.getInstance().getURLData(this.httpClient, url, null, postJSONData, headers, 2);
    	
    	//strip the JSON-RPC envelope and return just the config text held in result[1].output
    	return processPostBackup(backupResponseData);
    }

	/**
	 * Upload config is not supported for Arista.
	 */
	@Override
	boolean uploadConfig() throws DeviceRestAPIConnectionException {
		throw new DeviceRestAPIConnectionException(12);
	}
	
    @Override
    public NCMRestApiObject getInterfaceApiObject() {
    	JSONObject params = new JSONObject();
    	
    	JSONArray array = new JSONArray();
    	array.put("show interfaces");
    	
    	params.put("cmds", array);
        // This payload has only cmds and format at its top level, with no envelope;
        // processCommandResponse checks for top-level cmds first, so it can pair the reply with
        // this one command.
        params.put("format", "json");  //format can be json or text
        
        NCMRestApiObject restApiObj = new NCMRestApiObject("/command-api", 2, params.toString(), (String)null);
        return restApiObj;
    }
    
    /**
     * <pre>
     * {
     *  "jsonrpc": "2.0",
     *  "result": [
     *      {
     *          "interfaces": {
     *               "Management1": {
     *               "interfaceCounters": {
     *                  "linkStatusChanges": 5,
     *				}
     *			 }
     *		}
     *	   }
     *	]
     *	"id": "formatter-request-id"
     *}
     * </pre>
     */
    @Override
    public JSONArray processInterfaceResponse(String responseStr) {
    	// Expects the paired array built by processCommandResponse, not the raw JSON-RPC reply;
    	// the last element must hold the "show interfaces" entry.
    	JSONArray devResponse = new JSONArray(responseStr);
    	JSONArray interfaces = new JSONArray();
    	
    	// Reads the last element and its show interfaces entry, so the pairing must have used that
    	// exact command text; a missing key makes getJSONObject throw JSONException, which this
    	// method does not catch.
    	JSONObject interfaceResult = devResponse.getJSONObject(devResponse.length() - 1);
    	JSONObject showInterfaceResult = interfaceResult.getJSONObject("show interfaces");
    	
    	// Each key of interfaces names one interface, and its object is updated in place and then
    	// added to the output in keySet order.
    	JSONObject responseJSON1 = showInterfaceResult.getJSONObject("interfaces");
    	Set<String> keyMap = responseJSON1.keySet();
    	
    	//Prepare collection of interface object with below properties
    	/*
    	 * {"eth0":{
	        "inOctets":2149423,
	        "ip":"10.102.92.64",
	        "type":"ethernet",
	        "inUtil":0.046637952990493866,
	        "inErrors":0,
	        "name":"eth0",
	        "outErrors":0,
	        "outUtil":0.19200710423535563,
	        "description":"EthAct",
	        "inUcastPkts":5415,
	        "inPkts":5514,
	        "outOctets":9136532,
	        "status":"up"}}
    	  }
    	 */
    	for (String obj : keyMap) {
    		JSONObject interfaceJSON = responseJSON1.getJSONObject(obj);
    		/*
    		{"<ifIndex>":[
    			{"primaryIp":
    				{"maskLen":24,
    				"netAddress":"10.0.10.1",
    				"subnetMask":"255.255.255.0",
					"address":"10.0.10.1"}}]}
			 */
    		String ip = "";
    		// Only the first entry of interfaceAddress is read: ip becomes its primaryIp.address,
    		// and stays empty when any level is missing.
    		if(interfaceJSON.has("interfaceAddress")) {
    			JSONArray arr = interfaceJSON.getJSONArray("interfaceAddress");
    			if(!arr.isEmpty()) {
    				JSONObject obj1 = arr.getJSONObject(0);
    				if(obj1.has("primaryIp")) {
    					obj1 = obj1.getJSONObject("primaryIp");
    					if(obj1.has("address")) {
    						ip = obj1.getString("address");
    					}
    				}
    			}
    		}
    		// name, description, ip, type, status and macaddr are always written, with empty
    		// strings where the source is missing; type copies hardware, status copies
    		// interfaceStatus, macaddr copies physicalAddress, and name comes from the object's
    		// own name field, not from its key.
    		interfaceJSON.put("name",  (interfaceJSON.has("name")  ? interfaceJSON.get("name").toString() : ""));
    		interfaceJSON.put("description",  (interfaceJSON.has("description")  ? interfaceJSON.get("description").toString() : ""));
    		interfaceJSON.put("ip",  ip);
    		interfaceJSON.put("type",  (interfaceJSON.has("hardware")  ? interfaceJSON.get("hardware").toString() : ""));
    		interfaceJSON.put("status",  (interfaceJSON.has("interfaceStatus")  ? interfaceJSON.get("interfaceStatus").toString() : ""));
    		interfaceJSON.put("macaddr",  (interfaceJSON.has("physicalAddress")  ? interfaceJSON.get("physicalAddress").toString() : ""));
    		interfaces.put(interfaceJSON);
    	}
    	return interfaces;
    }
    
}
