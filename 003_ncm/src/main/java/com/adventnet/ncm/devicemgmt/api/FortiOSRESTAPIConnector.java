/*
 * Connects to a FortiOS device over its REST API for the shared connector workflow. initRestParams
 * derives the base URL, and initLoginSession stores authentication headers in restParams under
 * auth_params. Later calls for backup, restore, commands and interface lookup read those headers
 * back. Token mode only builds a Bearer header, while session mode posts credentials to
 * /logincheck and turns the CSRF cookie into an X-CSRFTOKEN header. uploadConfig and logout do
 * nothing unless one of those two headers is present, so login must succeed first, and logout
 * closes the HTTP client, so it belongs last in the sequence.
 */
package com.adventnet.ncm.devicemgmt.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.util.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FortiOSRESTAPIConnector extends DeviceRESTAPIConnector {

    private static final Logger LOGGER = Logger.getLogger(FortiOSRESTAPIConnector.class.getName());

    /**
     * Login results are the leading digit of the /logincheck body. initLoginSession compares the
     * body's first characters with these values as strings, so a body starting with "1" counts as
     * success and one starting with "2" as a locked-out admin.
     */
    private static final int LOGIN_CODE_WRONG_CREDENTIALS = 0;
    private static final int LOGIN_CODE_SUCCESSFUL_LOGIN = 1;
    private static final int LOGIN_CODE_ADMIN_LOCKED_OUT = 2;
    private static final int LOGIN_CODE_TWO_WAY_AUTHENTICATION = 3;
    /**
     * Key in restParams for the token sent as a Bearer Authorization header in token mode.
     */
    public static final String ACCESS_TOKEN = "access_token";

    /**
     * Base paths for configuration-database and monitor endpoints; the interface query builds on
     * CMDB_URL.
     */
    public static final String CMDB_URL = "/api/v2/cmdb/";
    public static final String MONITOR_URL = "/api/v2/monitor/";
    /**
     * Serves both as the key for the virtual-domain name in restParams and as the query parameter
     * name sent to the device; getVDOM falls back to root when the key is unset.
     */
    public static final String VDOM = "vdom";

    public FortiOSRESTAPIConnector(Long resourceId) {
        super(resourceId);
    }

    @Override
    void initRestParams(Map<String, Object> connParams) throws DeviceRestAPIConnectionException {

        restParams.putAll(connParams);
        if (connParams.containsKey("RemoteHost")) {
            restParams.put("domain", connParams.get("RemoteHost"));
            restParams.put("domain_url", connParams.get("protocol") + "://" + connParams.get("RemoteHost"));
        }
    }
    
    /**
     * Returns true only after auth_params has been stored in restParams. Token mode needs
     * access_token and makes no network call. Session mode posts username, secretkey and ajax=1 to
     * /logincheck and reads the leading code of the reply. Any exception is logged and yields
     * false.
     */
    @Override
    boolean initLoginSession() {
        try {
            Properties authParam = new Properties();
            String domainUrl = (String) restParams.get("domain_url");
            String url = domainUrl + "/logincheck";
            LOGGER.severe("############## initLoginSession url :::: " + " " +url);
            
            HashMap<String, String> postData = new HashMap();
            
            // The selected auth type decides the path; any value other than the token type,
            // including none, takes the session login branch.
            if (DeviceRESTAPIConnectorUtil.AUTHORIZATION_TYPE_TOKEN_BASED.equals(restParams.get(DeviceRESTAPIConnectorUtil.AUTHORIZATION_SELECTED_AUTH_TYPE))){
                if(restParams.containsKey(ACCESS_TOKEN)){
                    authParam.put("Authorization", "Bearer "+restParams.get(ACCESS_TOKEN));
                    restParams.put("auth_params", authParam);
                    return true;
                }
                // Token mode without a stored token fails without contacting the device.
                return false;
            }
            else{
            postData.put("username", String.valueOf(restParams.get("username")));
            postData.put("secretkey", String.valueOf(restParams.get("password")));
            postData.put("ajax", "1");
            // The CSRF cookie for the session is read back from cookieStore after this call.
            HttpResponse httpresponse = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url, postData, null, 2);
            
                    String rsp = "";
                    // A missing response or any status other than 200 leaves rsp empty. An empty
                    // rsp matches none of the codes below, so it ends in the final else branch
                    // with false.
                    if (httpresponse != null && httpresponse.getStatusLine().getStatusCode() == 200) {
                        rsp = EntityUtils.toString(httpresponse.getEntity());
                    }

                    LOGGER.severe("############## rsp.startsWith(\"1\") checking :::: " + " ");
                    if (rsp.startsWith(String.valueOf(FortiOSRESTAPIConnector.LOGIN_CODE_SUCCESSFUL_LOGIN))) {
                        // Session success still depends on finding a CSRF cookie; if none
                        // qualifies, the loop ends and the method falls through to return false.
                        List<Cookie> cookies = cookieStore.getCookies();
                        for (Cookie cookie : cookies) {
                            String name = cookie.getName();
                            // Cookies whose names start with ccsrftoken_ are passed over. The
                            // first other cookie whose name contains ccsrf is used with its quotes
                            // stripped, so a value of "abc" is sent as X-CSRFTOKEN abc.
                            if (name.startsWith("ccsrftoken_")) {
                                // to skip the second cookie sent by the device
                            } else if (name.contains("ccsrf")) {
                                name = "X-CSRFTOKEN";
                                authParam.put(name, cookie.getValue().replace("\"", ""));

                                // There should be only one CSRF token. hence return
                                restParams.put("auth_params", authParam);
                                return true;
                            }
                        }
                    } else if (rsp.startsWith(String.valueOf(FortiOSRESTAPIConnector.LOGIN_CODE_TWO_WAY_AUTHENTICATION))) {
                        LOGGER.severe("Two way authentication is not supported yet. :: " + restParams.get("domain") + " :: api = /logincheck :: response = " + rsp);
                        return false;
                    } else if (rsp.startsWith(String.valueOf(FortiOSRESTAPIConnector.LOGIN_CODE_WRONG_CREDENTIALS))) {
                        LOGGER.severe("Wrong Credentials. Login Failed. :: " + restParams.get("domain") + " :: api = /logincheck :: response = " + rsp);
                        return false;
                    } else if (rsp.startsWith(String.valueOf(FortiOSRESTAPIConnector.LOGIN_CODE_ADMIN_LOCKED_OUT))) {
                        LOGGER.severe("Admin user is locked out. Login Failed. :: " + restParams.get("domain") + " :: api = /logincheck :: response = " + rsp);
                        return false;
                    } else {
                        LOGGER.severe("Device did not responded properly :: " + restParams.get("domain") + " :: api = /logincheck :: response = " + rsp);
                        return false;
                    }
                } 
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while init login session :: ", e);
        }
        // Reached when an exception was caught, or when a success code arrived without a usable
        // CSRF cookie.
        return false;
    }

    /**
     * Returns a new Properties on each call, holding only Accept-Encoding set to gzip.
     */
    @Override
    public Properties getExtraHeaders() {
        Properties properties = new Properties();
        properties.put("Accept-Encoding", "gzip");
        return properties;
    }

    private String getVDOM() {
        String vdom = (String) restParams.get(VDOM);
        if (vdom == null) {
            vdom = "root";
        }
        return vdom;
    }

    @Override
    String getBackupURL() {
        return restParams.get("domain_url") + "/api/v2/monitor/system/config/backup";
    }

    /**
     * Sends the scope from restParams when present and global otherwise; scope is the only
     * parameter sent.
     */
    @Override
    HashMap<String, String> getBackupParameters() {
        HashMap<String, String> postData = new HashMap<>();
        if (restParams.containsKey("scope")) {
            postData.put("scope", (String) restParams.get("scope"));
        } else {
            postData.put("scope", "global");
        }
        return postData;
    }

    /**
     * No backup-specific headers are supplied; backupConfig passes whatever it receives straight
     * to getURLData.
     */
    @Override
    Properties getBackupHeaders() {
        return null;
    }

    /**
     * Returns the body text from getURLData unchanged, and processPostBackup passes it through as
     * well.
     */
    @Override
    String backupConfig(String url, HashMap<String, String> postData, Properties h) {
        String configurationDetails = DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, url, postData, h);
        return configurationDetails;
    }

    /**
     * Attempts a logout only when a session or token header exists, and returns true only for a
     * 200 reply. Without those headers it returns false and does not close the client.
     */
    @Override
    boolean logout() {
        Properties h = (Properties) restParams.get("auth_params");
        if (h != null && (h.containsKey("X-CSRFTOKEN") || h.containsKey("Authorization"))) {
            try {
                String url = restParams.get("domain_url") + "/logout";
                HttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url, null, h, 2);
                return (response != null && response.getStatusLine().getStatusCode() == 200);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while init logout session :: ", e);
            } finally {
                // Closes httpClient whether the logout request succeeded, failed or threw.
                try {
                    httpClient.close();
                    try {
                        // Give the device time to settle after an upload before the next connection
                        if (operation.equalsIgnoreCase(DeviceRESTAPIConnectorUtil.OPERATION_UPLOAD)) {
                            Thread.sleep(5000);
                        }
                    } catch (Exception ignore) {
                    }
                } catch (Exception e2) {
                    LOGGER.log(Level.SEVERE, "Exception while closing httpclient :: ", e2);
                }
            }
        }
        return false;
    }

    @Override
    String processPostBackup(String backupResponseData) {
        return backupResponseData;
    }

    /**
     * Restores a configuration from fileContents through the monitor restore endpoint, and needs
     * fileContents plus a session or token header, else returns false. true comes only from a 200
     * reply whose results.config_restored is true. A false flag throws
     * DeviceRestAPIConnectionException with the invalid-file code. Parse or I/O failures are
     * logged and give false.
     */
    @Override
    boolean uploadConfig() throws DeviceRestAPIConnectionException {

        Properties h = (Properties) restParams.get("auth_params");
        if (fileContents != null && h != null && (h.containsKey("X-CSRFTOKEN") || h.containsKey("Authorization"))) {
            boolean success = false;
            try {
                HashMap<String, String> postData = new HashMap();
                // The VDOM goes as a request parameter, while the restore options travel in the
                // JSON body.
                postData.put("vdom", getVDOM());

                String url = restParams.get("domain_url") + "/api/v2/monitor/system/config/restore";

                JSONObject json = new JSONObject();
                json.put("source", "upload"); // set this to "upload"
                json.put("scope", "global"); // set this to "global"
                //Encoding the content before sending in the payload
                json.put("file_content", new String(Base64.encodeBase64(fileContents.getBytes())));
                HttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url, postData, json.toString(), h, 2);
                // A reply other than 200, or a body without results.config_restored, leaves
                // success false.
                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                    String responseString = EntityUtils.toString(response.getEntity());
                    LOGGER.severe("#### upload response String " + responseString);
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.has("results")) {
                        JSONObject results = jsonObject.getJSONObject("results");
                        if (results.has("config_restored")) {
                            success = results.getBoolean("config_restored");
                            if (!success) {
                                String errorCode = results.getString("error");
                                if ("config_invalid_file".equals(errorCode)) {
                                    throw new DeviceRestAPIConnectionException(DeviceRestAPIConnectionException.ERROR_CODE_UPLOAD_INVALID_FILE);
                                } else {
                                    throw new DeviceRestAPIConnectionException(DeviceRestAPIConnectionException.ERROR_CODE_UPLOAD_INVALID_FILE);
                                }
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
        return (Properties) restParams.get("auth_params");
    }

    /**
     * Pretty-prints the results member with a two-space indent, whether it is an object or an
     * array, and returns only that member's text. A body that is not JSON, has no results, or
     * holds a scalar there is returned exactly as received.
     */
    @Override
    public String processCommandResponse(String response,Map singleExeParamMap) {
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
     * Builds a query for interface records in the current VDOM. The format parameter limits the
     * reply to the listed fields, joined by the encoded pipe. With the root VDOM the query starts
     * /api/v2/cmdb/system/interface?vdom=root&format=name%7Cdescription and ends %7Callowaccess.
     * The path is relative, without domain_url.
     */
    private String getInterfaceAPIURL() {
        String apiUrl = CMDB_URL + "system/interface?" + FortiOSRESTAPIConnector.VDOM + "=" + getVDOM() + "&format=name" + DeviceRESTAPIConnectorUtil.ENCODED_PIPELINE + "description" + DeviceRESTAPIConnectorUtil.ENCODED_PIPELINE + "ip" + DeviceRESTAPIConnectorUtil.ENCODED_PIPELINE + "devindex" + DeviceRESTAPIConnectorUtil.ENCODED_PIPELINE + "type" + DeviceRESTAPIConnectorUtil.ENCODED_PIPELINE + "status" + DeviceRESTAPIConnectorUtil.ENCODED_PIPELINE + "macaddr" + DeviceRESTAPIConnectorUtil.ENCODED_PIPELINE + "allowaccess";
        return apiUrl;
    }
    
    /**
     * Runs the interface query through execute as a single type 1 request under the general
     * operation, and returns its result map as is.
     */
    @Override
    public Map getInterfaceDetails() throws Exception {
        Map executionParams = new HashMap<>();
        executionParams.put("apiURL", getInterfaceAPIURL());
        executionParams.put("requestType", 1);
        executionParams.put("operation", DeviceRESTAPIConnectorUtil.OPERATION_GENERAL);
        Map response = execute(executionParams);
        return response;
    }

    /**
     * Returns a fresh map on each call whose only entry is vdom.
     */
    @Override
    HashMap<String, String> getLoginPostParameters() {
        HashMap<String, String> p = new HashMap<>();
        // Login carries the VDOM, which defaults to root
        p.put("vdom", getVDOM());
        return p;
    }
}
