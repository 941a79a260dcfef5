/*
 * Connects to a switch's REST API and serves config backup, generic command output and interface
 * lists from it. Connection parameters go into the inherited restParams map, and initRestParams
 * must run before initLoginSession because the login reads domain_url from that map. The login
 * posts credentials to /rest/v1/login-sessions and stores the returned cookie as a Cookie header
 * under auth_params. getAuthHeaders and logout read that header for later calls. backupConfig
 * sends a CLI command to /rest/v3/cli and decodes the Base64 result. logout closes the inherited
 * httpClient, so no request with that client can follow it.
 */
package com.adventnet.ncm.devicemgmt.api;

import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HPEArubaRESTAPIConnector extends DeviceRESTAPIConnector {	
	private static final Logger LOGGER = Logger.getLogger(HPEArubaRESTAPIConnector.class.getName());
    public static final String SESSION = "Session";
    
    public HPEArubaRESTAPIConnector(Long resourceId) {
		super(resourceId);
	}
	
    void initRestParams(Map<String, Object> connParams) {
    	restParams.putAll(connParams);
    	
    	if (connParams.containsKey("RemoteHost")) {
    		restParams.put("domain", connParams.get("RemoteHost"));   	
    		restParams.put("domain_url", connParams.get("protocol")+"://"+connParams.get("RemoteHost"));
    	}
    }
 
    /**
     * Returns true only when a login response body parses as JSON and has a "cookie" key. Every
     * exception is caught and turned into false, including the exception thrown when the http
     * retry fails and the parse error on an empty body.
     */
    boolean initLoginSession()
    {
    	
        try {
            Properties authParam = new Properties();
            String rsp = "";
            String domainUrl = (String)restParams.get("domain_url");
            String url = domainUrl+"/rest/v1/login-sessions";
            JSONObject jsonData = new JSONObject();
            jsonData.put("userName", String.valueOf(restParams.get("username")));
            jsonData.put("password", String.valueOf(restParams.get("password")));
            // POST the credentials; when https gives no answer, retry once over http
            try(CloseableHttpResponse httpResponse = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient,url, null, jsonData.toString(), null, 2);){
            // Both 200 and 201 count as a successful login; only then is the body read.
            if (httpResponse != null && (httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse.getStatusLine().getStatusCode() == 201)) {
          	  rsp = EntityUtils.toString(httpResponse.getEntity());
            }else if(httpResponse == null && domainUrl.startsWith("https")){
          	    domainUrl = domainUrl.replaceFirst("https", "http");
          	    url = domainUrl+"/rest/v1/login-sessions";
          	    try(CloseableHttpResponse httpsResponse = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient,url, null, jsonData.toString(), null, 2);){
          	           if (httpsResponse != null) {
          	           rsp = EntityUtils.toString(httpsResponse.getEntity());
                       }
          	           if(httpsResponse == null || (httpsResponse.getStatusLine().getStatusCode() != 200 && httpsResponse.getStatusLine().getStatusCode() != 201)){
          	           throw new DeviceRestAPIConnectionException(2);
          	       }
          	       // Saved only after the http retry succeeds, so backupConfig and logout then use
          	       // the http URL that worked.
          	       restParams.put("domain_url", domainUrl);
          	    }
            }	
            }
           
            JSONObject responseJSON = new JSONObject(rsp);
            // A 2xx body without a cookie is a failed login and no auth_params are stored.
            if(!responseJSON.has("cookie")) {
            	return false;
            }
            String cookie = responseJSON.getString("cookie");
            // The cookie value is sent unchanged as the Cookie header; getAuthHeaders returns this
            // same Properties object.
            authParam.put("Cookie", cookie);
            restParams.put("auth_params", authParam);
              
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while init login session :: ", e);
            return false;
        }
        
        return true;

    }
	
	@Override
	public Properties getExtraHeaders() {
		Properties headers = new Properties();
		return headers;
	}

	@Override
	String getBackupURL() {
		return null;
	}

	@Override
	HashMap<String, String> getBackupParameters() {
		HashMap<String, String> backupParameters = new HashMap<String, String>();
		return backupParameters;
	}

	@Override
	Properties getBackupHeaders() {
		return null;
	}

	@Override
	String backupConfig(String url, HashMap<String, String> postData, Properties headers) {
		return null;
	}

	@Override
	void logout() {
		Properties headers = (Properties) restParams.get("auth_params");
	    try {
	    	String url = restParams.get("domain_url") + "/rest/v1/login-sessions";
	    	DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, url, null, headers, 4);
	    } catch (Exception e) {
	          LOGGER.log(Level.SEVERE, "Exception while init logout session :: ", e);
	    }
	    finally {
	    	try {
	    		httpClient.close();
	    	} catch(Exception e) {
	    		LOGGER.log(Level.SEVERE, "Exception while closing httpclient :: ", e);
	    	}
	    	
	    }
	}

	@Override
	String processPostBackup(String backupResponseData) {
		return backupResponseData;
	}

	@Override
    public String backupConfig() {
		try {
			String cliCommand = "show config";
			if (fileType != null && fileType.contains("Running"))
				cliCommand = "show running-config";
			JSONObject post_data = new JSONObject();
			post_data.put("cmd", cliCommand);
			String apiURL = "/rest/v3/cli";
			Properties authHeaders = getAuthHeaders();
			String postJSONData = post_data.toString();
		    String domainURL = (String) restParams.get("domain_url");
	       	String completeURL = domainURL + apiURL;
			String backupResponse = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, completeURL, null, postJSONData, authHeaders, 2);
			JSONObject backupResponseJson = new JSONObject(backupResponse);
			if (backupResponseJson.has("status") && backupResponseJson.getString("status").equals("CCS_SUCCESS")) {
				String encodedString = backupResponseJson.getString("result_base64_encoded");
				// Decodes result_base64_encoded into bytes and builds the text with the platform
				// default charset; processPostBackup then returns it unchanged.
				String response = new String(Base64.getDecoder().decode(encodedString));
				String processedResponse = processPostBackup(response);
				return processedResponse;
			}
		} catch (Exception e) {
			 LOGGER.severe("### Error while getting interface details :: "+e.getMessage());
		}
		return null;       
	}

	@Override
	boolean uploadConfig() throws DeviceRestAPIConnectionException {
		// Config upload is never performed here; every call throws connection exception code 12.
		throw new DeviceRestAPIConnectionException(12);
	}

	@Override
	Properties getAuthHeaders() {
		return (Properties) restParams.get("auth_params");
	}
	
	@Override
    public String processJSONDataForGeneralOperation(String json, NCMRestApiObject restApiObj) {
		if(json==null){
            return null;
        }
		try {
			JSONObject object = new JSONObject(json);
			processJSON(object);
			return object.toString();
		}
		catch(Exception e) {}
		return null;
    }

    // Converts "true"/"false" string values into booleans, recursively
    private void processJSON(Object object) {
        if(object instanceof JSONObject){
            // Only existing keys are overwritten inside the loop, so the key set being iterated
            // keeps its size while values change.
            Set<String> keys = ((JSONObject) object).keySet();
            Iterator<String> iterator = keys.iterator();
            while(iterator.hasNext()){
                String key = iterator.next();
                Object value = ((JSONObject) object).get(key);
                if(value instanceof JSONObject || value instanceof JSONArray){
                    processJSON(value);
                }
                else {
                    // The match ignores case, so "TRUE" and "False" become true and false. Values
                    // that are already booleans match too and are stored again unchanged. JSON
                    // null prints as "null" and is left alone.
                    if("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())){
                        ((JSONObject) object).put(key, Boolean.parseBoolean(value.toString()));
                    }
                }

            }
        }
        else if(object instanceof JSONArray){
            for(int i=0;i< ((JSONArray) object).length(); i++){
                Object value = ((JSONArray) object).get(i);
                if(value instanceof JSONObject || value instanceof JSONArray){
                    processJSON(value);
                }
                else {
                    if("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())){
                        ((JSONArray) object).put(i, Boolean.parseBoolean(value.toString()));
                    }
                }
            }
        }
    }
	
	@Override
    public String processCommandResponse(String response,NCMRestApiObject restApiObj) {
         String returnStr = super.processCommandResponse(response, restApiObj);
         try {
        	JSONObject jsonObj = new JSONObject(returnStr);
        	if(jsonObj.has("collection_result")) {
        		Set<String> keys = jsonObj.keySet();
        		Iterator<String> iterator = keys.iterator();
        		while(iterator.hasNext()) {
        			String key = iterator.next();
        			if("collection_result".equalsIgnoreCase(key)) {
        				continue;
        			}
        			
        			if(jsonObj.get(key) instanceof JSONArray) {
        				JSONArray result = jsonObj.getJSONArray(key);
        				return result.toString(2);
        			}
        		}
        		return jsonObj.toString(2);
        	}
        	else {
        		return jsonObj.toString(2);
        	}
         } 
         catch(Exception e) {
        	 LOGGER.log(Level.SEVERE, "### Error while processing response :: ",e);
         }
         return returnStr;
    }
	
	 public NCMRestApiObject getInterfaceApiObject() {
         // Builds the interface request for /rest/v2/system/status/switch; NCMInterfaceRestApi
         // runs it and feeds the result to processInterfaceResponse.
         return new NCMRestApiObject("/rest/v2/system/status/switch",1, null, (String)null);
    }
	
	/**
	 * Walks every blade's data_ports array and adds the normalised keys to each port object in
	 * place, collecting the ports into one array. A blade without data_ports, or with an empty
	 * array, adds nothing. A response without a "blades" array throws, is logged and gives null.
	 */
	public JSONArray processInterfaceResponse(String response) {
        try {
        	JSONObject responseObj = new JSONObject(response);
            JSONArray blades = responseObj.getJSONArray("blades");
            JSONArray interfaces = new JSONArray();
            for(int index=0;index<blades.length();index++){
                 JSONObject slot = blades.getJSONObject(index);
                 if(slot.has("data_ports") && !slot.getJSONArray("data_ports").isEmpty()) {
                	 JSONArray portsArray = slot.getJSONArray("data_ports");
                     for(int index1=0;index1<portsArray.length();index1++){
                    	 JSONObject interfaceJSON = portsArray.getJSONObject(index1);
                    	 String ip="";
                    	 // port_id becomes devindex and port_name becomes name; either one is ""
                    	 // when absent.
                    	 String id = interfaceJSON.has("port_id")?interfaceJSON.get("port_id").toString():"";
                    	 String name = interfaceJSON.has("port_name")?interfaceJSON.get("port_name").toString():"";
                    	 
                    	 interfaceJSON.put("name", name);
                         interfaceJSON.put("devindex", id);
                         interfaceJSON.put("description", interfaceJSON.has("description")?interfaceJSON.get("description").toString():"");
                         interfaceJSON.put("ip", ip);
                         // Removes every "PT_" substring, so "PT_GIGABITETHERNET" becomes
                         // "GIGABITETHERNET"; a missing type gives "".
                         interfaceJSON.put("type",interfaceJSON.has("type")?interfaceJSON.get("type").toString().replace("PT_", ""):"");
                         
                         String adminStatus = interfaceJSON.has("adminStatus")?interfaceJSON.get("adminStatus").toString():"";
                         // Status is "Up" only when "UP" is found at index 1 or later of
                         // adminStatus; an absent adminStatus gives "" and therefore "Down".
                         // operstatus on the next lines follows the same rule using operStatus.
                         interfaceJSON.put("status", adminStatus.indexOf("UP")>0?"Up":"Down");
                         
                         String operationStatus = interfaceJSON.has("operStatus")?interfaceJSON.get("operStatus").toString():"";
                         interfaceJSON.put("operstatus", operationStatus.indexOf("UP")>0?"Up":"Down");
                         
                         interfaceJSON.put("macaddr", interfaceJSON.has("physicalAddress")?interfaceJSON.get("physicalAddress").toString():"");
                         interfaces.put(interfaceJSON);
                    }
                 }
            }
            return interfaces;
        } 
        catch(Exception e) {
       	 LOGGER.log(Level.SEVERE, "### Error while getting interface details :: ",e);
        } 
		return null;
    }
	
	@Override
	HashMap<String, String> getLoginPostParameters() {
		HashMap<String, String> loginPostParameters = new HashMap<String, String>();
		return loginPostParameters;
	}

}
