/*
 * Connects to a FortiOS device over its REST API to log in, back up and restore configuration,
 * unwrap command output and list interfaces. initRestParams must run first because it builds
 * domain_url, which backup, restore and logout URLs are built from and which initLoginSession may
 * switch from https to http. initLoginSession stores either a bearer token or a CSRF cookie value
 * as auth_params in restParams. getBackupHeaders, getAuthHeaders, logout and uploadConfig all read
 * that same Properties object. logout closes the shared httpClient, so it has to be the last call
 * that uses the connection.
 */
package com.adventnet.ncm.devicemgmt.api;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance keeps its session state in the inherited restParams map, under plain string keys
 * such as domain_url, auth_params, vdom and scope.
 */
public class FortiOSRESTAPIConnector extends DeviceRESTAPIConnector {


        private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(FortiOSRESTAPIConnector.class.getName());

        /**
         * initLoginSession compares the first character of the /logincheck response body with
         * these login codes.
         */
        private static final int LOGIN_CODE_WRONG_CREDENTIALS = 0;
        private static final int LOGIN_CODE_SUCCESSFUL_LOGIN = 1;
        private static final int LOGIN_CODE_ADMIN_LOCKED_OUT = 2;
        private static final int LOGIN_CODE_TWO_WAY_AUTHENTICATION = 3;

        /**
         * Key under which restParams holds the token used when authtype is Token.
         */
        public static final String ACCESS_TOKEN="access_token";
        /**
         * Path prefixes placed after domain_url: CMDB_URL starts the interface query and
         * MONITOR_URL starts the backup path.
         */
        public static final String CMDB_URL = "/api/v2/cmdb/";
        public static final String MONITOR_URL = "/api/v2/monitor/";
        public static final String VDOM = "vdom";

        public FortiOSRESTAPIConnector(Long resourceId){
                super(resourceId);
        }



        @Override
        void initRestParams(Map<String,Object> connParams) {
                restParams.putAll(connParams);
                if(connParams.containsKey("RemoteHost")) {
                        restParams.put("domain", connParams.get("RemoteHost"));
                        restParams.put("domain_url", connParams.get("protocol") + "://" + connParams.get("RemoteHost"));
                }
        }

        @Override
        boolean initLoginSession() {
                try {

                        Properties authParam=new Properties();
                        String domainUrl = (String) restParams.get("domain_url");
                        String url=domainUrl+"/logincheck";

                        LOGGER.severe("############## initLoginSession url ::::  "+url);

                        HashMap<String, String> postData = new HashMap<String, String>();
                        // Token authentication skips the device round-trip: the stored token
                        // becomes an Authorization Bearer header, and a missing token gives false.
                        if("Token".equals(restParams.get("authtype"))) {
                                if(restParams.containsKey(ACCESS_TOKEN)){
                                        authParam.put("Authorization", "Bearer "+restParams.get(ACCESS_TOKEN));
                                        restParams.put("auth_params", authParam);
                                        return true;
                                }
                                return false;
                        }

                        // String.valueOf turns a missing username or password into the text null
                        // rather than failing.
                        postData.put("username",String.valueOf(restParams.get("username")));
                        postData.put("secretkey",String.valueOf(restParams.get("password")));
                        postData.put("ajax","1");



                        HttpResponse httpresponse=DownloadManagerForRESTAPI.getInstance().connectURL(httpClient,url,postData,null,2);
                        String rsp = "";
                        // A non-null response with a status other than 200 leaves rsp empty, which
                        // matches none of the login codes and so ends in the final else branch.
                        if (httpresponse != null && httpresponse.getStatusLine().getStatusCode() == 200) {
                                rsp = EntityUtils.toString(httpresponse.getEntity());
                        }
                        else if(httpresponse == null && domainUrl.startsWith("https")) {
                                domainUrl = domainUrl.replaceFirst("https", "http");
                                url = domainUrl + "/logincheck";

                                httpresponse = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url, postData, null, 2);
                                if (httpresponse != null) {
                                        rsp = EntityUtils.toString(httpresponse.getEntity());
                                }

                                if (httpresponse != null && httpresponse.getStatusLine().getStatusCode() == 200) {
                                        restParams.put("domain_url", domainUrl);
                                } else {
                                        throw new DeviceRestAPIConnectionException(2);
                                }
                        }
                        LOGGER.severe("############## initLoginSession rsp ::::  "+rsp);
                        LOGGER.severe("############## rsp.startsWith(\"1\") checking ::::  ");
                        // A body starting with 1 means success, and the session's CSRF value is
                        // then read from the cookie store that this login filled.
                        if(rsp.startsWith(String.valueOf(LOGIN_CODE_SUCCESSFUL_LOGIN))){
                                String name;
                                List<Cookie> cookies = cookieStore.getCookies();
                                LOGGER.severe("############## cookies length ::::  "+cookies.size());
                                // The first qualifying cookie wins and ends the method. If none
                                // qualifies, control falls through to the final return false.
                                for (Cookie cookie : cookies) {
                                        name = cookie.getName();
                                        LOGGER.severe("############## name ::::  "+name);
                                        // Cookies whose names start with ccsrftoken_ are skipped
                                        // unless the store holds exactly two cookies; otherwise
                                        // the first other name containing ccsrf supplies the
                                        // token.
                                        if(name.startsWith("ccsrftoken_") && cookies.size() != 2){
                                                continue;
                                        }
                                        if(name.contains("ccsrf")) {

                                                LOGGER.severe("############## name inside ::::  "+name);
                                                name = "X-CSRFTOKEN";

                                                // Surrounding double quotes are stripped, so a
                                                // cookie value of "abc" including its quotes is sent
                                                // as abc in the X-CSRFTOKEN header.
                                                authParam.put(name, cookie.getValue().replace("\"", ""));

                                                restParams.put("auth_params",authParam);
                                                return true;
                                        }
                                }

                        }else if(rsp.startsWith(String.valueOf(LOGIN_CODE_TWO_WAY_AUTHENTICATION))){
                                LOGGER.severe("Two way authentication is not supported yet. :: "+restParams.get("domain") + " :: " + "api = /logincheck :: response = " + rsp);
                                return false;
                        }
                        else if(rsp.startsWith(String.valueOf(LOGIN_CODE_WRONG_CREDENTIALS))){
                                LOGGER.severe("Wrong Credentials. Login Failed. :: "+restParams.get("domain") + " :: " + "api = /logincheck :: response = " + rsp);
                                return false;
                        }
                        else if(rsp.startsWith(String.valueOf(LOGIN_CODE_ADMIN_LOCKED_OUT))){
                                LOGGER.severe("Admin user is locked out. Login Failed. :: "+restParams.get("domain") + " :: " + "api = /logincheck :: response = " + rsp);
                                return false;
                        }
                        else {
                                LOGGER.severe("Device did not responded properly :: "+restParams.get("domain") + " :: " + "api = /logincheck :: response = " + rsp);
                                return false;
                        }

                } catch (Exception e) {
                        e.printStackTrace();
                        LOGGER.log(Level.SEVERE, "Exception while init login session :: ", e);

                }
                return false;
        }

        /**
         * Asks the device for gzip-compressed responses, building a new Properties on each call.
         */
        public Properties getExtraHeaders() {
                Properties properties = new Properties();
                properties.put("Accept-Encoding", "gzip");
                return  properties;
        }

        /**
         * Returns the VDOM from restParams, or root when none was configured. Uploads, login post
         * data and the interface query all use it.
         */
        private String getVDOM(){
                String vdom = (String)restParams.get(VDOM);
                if(vdom == null){
                        vdom = "root";
                }
                return vdom;
        }
        /**
         * Backup is fetched from system/config/backup under the current domain_url, so it follows
         * any http switch made at login.
         */
        String getBackupURL() {
                return restParams.get("domain_url") + MONITOR_URL + "system/config/backup";
        }

        /**
         * Sends the scope from restParams when one is set, otherwise global.
         */
        HashMap<String, String> getBackupParameters() {
                HashMap<String, String> postData = new HashMap<String, String>();
                if(restParams.containsKey("scope")){
                        postData.put("scope",(String)restParams.get("scope"));
                }
                else{
                        postData.put("scope","global");
                }
                return postData;
        }

        /**
         * Backup reuses the login headers, so this returns null until initLoginSession has stored
         * auth_params.
         */
        Properties getBackupHeaders() {
                return (Properties)restParams.get("auth_params");
        }

        /**
         * Returns the body from getURLData as is; processPostBackup then passes it through
         * unchanged.
         */
        String backupConfig(String url, HashMap<String, String> postData, Properties headers) {

                String configurationDetails = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, url, postData, headers);

                return configurationDetails;
        }

        /**
         * Calls /logout only when auth_params carries a CSRF token or an Authorization header.
         * Otherwise it returns false without touching httpClient.
         */
        boolean logout() {
                Properties headers= (Properties)restParams.get("auth_params");
                if(headers!=null && (headers.containsKey("X-CSRFTOKEN") || headers.containsKey("Authorization")) ) {
                        try {
                                String url = restParams.get("domain_url") + "/logout";
                                HttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url, null, headers, 2);
                                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                                        return true;  //### Properly logged out
                                }
                        } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "Exception while init logout session :: ", e);
                        } finally {
                                // Close the http client once you are done
                                try{
                                        httpClient.close();
                                        try {
                                                // Upload operations wait 5000 ms after the close
                                                // before returning. A null operation throws here and
                                                // the empty catch swallows it.
                                                if(operation.equalsIgnoreCase("Upload")) {
                                                        Thread.sleep(5000);
                                                }

                                        } catch (Exception ignored) {
                                        }
                                }
                                catch (Exception inner){
                                        LOGGER.log(Level.SEVERE, "Exception while closing httpclient :: ", inner);
                                }

                        }
                }
                return false;
        }


        String processPostBackup(String backupResponseData) {
                return backupResponseData;
        }

        /**
         * Restores fileContents through the monitor restore endpoint. Both file contents and a
         * CSRF or bearer header are required; without them it returns false and sends no request.
         */
        boolean uploadConfig() throws DeviceRestAPIConnectionException {
                Properties headers= (Properties)restParams.get("auth_params");
                if(fileContents!=null && headers!=null && (headers.containsKey("X-CSRFTOKEN") || headers.containsKey("Authorization")) ){
                        boolean success = false;
                        try {
                                HashMap<String, String> postData = new HashMap<String, String>();
                                // The VDOM goes in the request parameters, while the JSON body
                                // always asks for global scope.
                                postData.put("vdom", getVDOM());

                                String url = restParams.get("domain_url") + "/api/v2/monitor/system/config/restore";
                                JSONObject json = new JSONObject();
                                json.put("source", "upload");
                                json.put("scope","global");
                                // The string is turned into bytes in the platform default charset,
                                // Base64-encoded, and sent as file_content.
                                json.put("file_content", new String(Base64.getEncoder().encode(fileContents.getBytes())));

                                HttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient,url,postData,json.toString(),headers,2);

                                if(response!=null && response.getStatusLine().getStatusCode() == 200){
                                        String responseString = EntityUtils.toString(response.getEntity());
                                        LOGGER.severe("#### upload response String "+responseString);
                                        JSONObject jsonObject  = new JSONObject(responseString);
                                        // success becomes true only when results.config_restored
                                        // is true. A 200 reply without those keys, or any non-200
                                        // reply, returns false.
                                        if(jsonObject.has("results")) {
                                                JSONObject results = jsonObject.getJSONObject("results");
                                                if(results.has("config_restored")) {
                                                        success = results.getBoolean("config_restored");
                                                        // When config_restored is false, the error field is
                                                        // read and DeviceRestAPIConnectionException with
                                                        // code 4 is thrown.
                                                        if (!success) {
                                                                String errorCode = results.getString("error");
                                                                if ("config_invalid_file".equals(errorCode)) {
                                                                        throw new DeviceRestAPIConnectionException(4);
                                                                }
                                                                throw new DeviceRestAPIConnectionException(4);
                                                        }
                                                }
                                        }

                                }


                        } catch (ParseException | IOException e) {
                                LOGGER.log(Level.SEVERE, "Exception while uploadConfig :: ", e);
                        }
                        return success;
                }
                return false;
        }

        @Override
        Properties getAuthHeaders() {
                return (Properties)restParams.get("auth_params");
        }

        @Override
        public String processCommandResponse(String response, NCMRestApiObject restApiobj) {
                String returnStr = response;
                try{
                        JSONObject obj = new JSONObject(response);
                        if(obj.has("results")) {
                                if (obj.get("results") instanceof JSONObject) {
                                        returnStr = obj.getJSONObject("results").toString(2);
                                }else if(obj.get("results") instanceof JSONArray){
                                        returnStr = obj.getJSONArray("results").toString(2);
                                }
                        }
                    
                }catch(Exception e){
                        LOGGER.log(Level.SEVERE, "### Error while parsing the response :: ", e);
                    
                }
                return returnStr;
        }

        private String getInterfaceAPIURL(){
                // Builds a relative path without domain_url, with %7C (an encoded |) separating
                // the requested fields. For the default VDOM it starts
                // /api/v2/cmdb/system/interface?vdom=root&format=name%7Cdescription.
                String apiUrl = CMDB_URL+"system/interface?vdom="+getVDOM()+"&format=name"+"%7C"+"description"+"%7C"+"ip"+"%7C"+"devindex"+"%7C"+"type"+"%7C"+"status"+"%7C"+"macaddr"+"%7C"+"allowaccess";
                return apiUrl;
        }

        public NCMRestApiObject getInterfaceApiObject(){
                NCMRestApiObject restApiobj = new NCMRestApiObject(getInterfaceAPIURL(), 1, null, (String)null);
                return restApiobj;
        }

        @Override
        public JSONArray processInterfaceResponse(String responseStr) {
                if( responseStr != null){
                        JSONArray interfaceList = new JSONArray(responseStr);
                        return interfaceList;
                }
                return null;
        }

        /**
         * Login post data carries only the VDOM, which is root by default.
         */
        HashMap<String, String> getLoginPostParameters() {
                HashMap<String, String> p = new HashMap<>();
                 p.put("vdom",getVDOM());
                return  p;
        }
}
