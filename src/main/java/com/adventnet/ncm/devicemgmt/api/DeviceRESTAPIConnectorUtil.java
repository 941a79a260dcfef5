/*
 * Acts as a lazily created shared helper that routes REST work to the connector
 * DeviceRESTAPIConnectionMgr returns for a resource id. It also shapes the results for configlet
 * parameters. The execAPI and execAPIURL methods build or forward an execution map to that
 * connector's execute, returning null when no connector exists. getDataSources fetches several
 * URLs as GETs and collects the JSON-array replies by URL, which mergeParamDataSource then
 * attaches to a parameter tree under datasource. For CLI-driven lists, getCLIDataSource sends
 * template lines as a cmds array and addCLIDataSourceToParam attaches the reply the same way.
 */
package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.api.NCMAPIUtil;
import com.adventnet.ncm.api.NCMConfigletDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceRESTAPIConnectorUtil {

    private static final Logger LOGGER = Logger.getLogger(DeviceRESTAPIConnectorUtil.class.getName());

    private static DeviceRESTAPIConnectorUtil instance = null;

    /**
     * Operation names placed under the operation key of execution maps. Every call in this class
     * uses OPERATION_GENERAL, and the FortiOS connector checks OPERATION_UPLOAD during logout.
     */
    public static final String OPERATION_BACKUP = "Backup";
    public static final String OPERATION_UPLOAD = "Upload";
    public static final String OPERATION_GENERAL = "General";
    public static final String OPERATION_SCRIPT_EXECUTION = "ScriptExecution";
    public static final String OPERATION_GET_HARDWARE = "GetHardwareProp";
    public static final String OPERATION_SYNC_CONFIG = "CopyRunningToStartup";
    public static final String OPERATION_ENABLE_CHANGE_DETECTION = "EnableChangeTracking";
    public static final String OPERATION_DISABLE_CHANGE_DETECTION = "DisableChangeTracking";
    /**
     * URL-encoded pipe, used to join the field names of a format query.
     */
    public static final String ENCODED_PIPELINE = "%7C";
    public static final String REST_TEMPLATE_FORTIOSV6 = "FortiOS";
    /**
     * Key in connection parameters naming the chosen authentication mode; the FortiOS connector
     * compares its value with AUTHORIZATION_TYPE_TOKEN_BASED.
     */
    public static final String AUTHORIZATION_SELECTED_AUTH_TYPE = "authtype";
    public static final String AUTHORIZATION_TYPE_SESSION_BASED = "Session";
    public static final String AUTHORIZATION_TYPE_TOKEN_BASED = "Token";
    public static final String MASKED_PASSWORD_VALUE = "PASSWORD_CANT_BE_SHOWN_FOR_SECURITY_PURPOSE";

    /**
     * This Constructor is used to initialize the DeviceRESTAPIConnectorUtil
     */
    private DeviceRESTAPIConnectorUtil() {
    }

    /**
     * This is a singleton class, instance is used to get the object of this class
     *
     * @return DeviceRESTAPIConnectorUtil Object.
     */
    public static DeviceRESTAPIConnectorUtil getInstance() {
        // Created on first use and reused by every later call.
        if (instance == null) {
            instance = new DeviceRESTAPIConnectorUtil();
        }
        return instance;
    }

    /**
     * Accepts a number string or an HTTP method name and returns a code from 1 to 4, matching GET,
     * POST, PUT and DELETE. A number is parsed first, so "3" gives 3; text that fails to parse
     * goes through the name mapping, so "PUT" also gives 3. A parsed number outside 1 to 4, such
     * as "7", throws DeviceRestAPIConnectionException with the invalid-request-type code and that
     * number.
     */
    public int getRequestType(String requestTypeStr) throws DeviceRestAPIConnectionException {
        int requestType = 1;
        try {
            requestType = Integer.parseInt(requestTypeStr);
        } catch (Exception e) {
            requestType = getRequestType(requestTypeStr, true);
        }
        if (!(requestType >= 1 && requestType <= 4)) {
            throw new DeviceRestAPIConnectionException(DeviceRestAPIConnectionException.ERROR_CODE_INVALID_REQUEST_TYPE, requestType);
        }
        return requestType;
    }

    /**
     * Matches method names case-sensitively. Any other text, including lowercase put, falls to the
     * default 1, so this mapping never throws and never leaves the 1 to 4 range.
     */
    public int getRequestType(String requestTypeStr, boolean stringValue) throws DeviceRestAPIConnectionException {
        switch (requestTypeStr) {
            case "GET":
                return 1;

            case "POST":
                return 2;

            case "PUT":
                return 3;

            case "DELETE":
                return 4;

            default:
                return 1;
        }
    }

    /**
     * Wraps one request in an execution map for the resource's connector under the general
     * operation. exeParamMap is copied in last, so any apiURL, requestType, postData, postJSONData
     * or operation keys it holds replace the values set here. Returns null when the manager has no
     * connector for the id.
     */
    public Map execAPIURL(Long resourceId, String apiURL, HashMap<String, String> postData, String post_Json_data, HashMap exeParamMap, Integer requestType) throws Exception {
        DeviceRESTAPIConnector connector = DeviceRESTAPIConnectionMgr.getRESTAPIConnector(resourceId);
        Map executionParams = new HashMap<>();
        executionParams.put("apiURL", apiURL);
        executionParams.put("requestType", requestType);
        executionParams.put("postData", postData);
        executionParams.put("postJSONData", post_Json_data);
        executionParams.put("operation", OPERATION_GENERAL);
        if (exeParamMap != null) {
            executionParams.putAll(exeParamMap);
        }
        Map response = null;
        if (connector != null) {
            response = connector.execute(executionParams);
        }
        return response;
    }

    /**
     * Shortcut with no JSON body and no extra parameters.
     */
    public Map execAPIURL(Long resourceId, String apiURL, HashMap<String, String> postData, Integer requestType) throws Exception {
        return execAPIURL(resourceId, apiURL, postData, null, null, requestType);
    }

    /**
     * Passes a caller-built execution map to the resource's connector unchanged, returning null
     * when there is no connector.
     */
    public Map execAPI(Long resourceId, Map executionParams) throws Exception {
        DeviceRESTAPIConnector connector = DeviceRESTAPIConnectionMgr.getRESTAPIConnector(resourceId);
        Map response = null;
        if (connector != null) {
            response = connector.execute(executionParams);
        }
        return response;
    }

    /**
     * Delegates to the connector's own interface query, such as the FortiOS cmdb interface
     * request, returning null when there is no connector.
     */
    public Map getInterfaceDetails(Long resourceId) throws Exception {
        DeviceRESTAPIConnector connector = DeviceRESTAPIConnectionMgr.getRESTAPIConnector(resourceId);
        Map response = null;
        if (connector != null) {
            response = connector.getInterfaceDetails();
        }
        return response;
    }

    /**
     * Throws NCMException when the resource has no REST credentials. Every URL in datasourceSet
     * becomes a GET (type 1) entry in one APIs list, so all of them go in a single execute call.
     * The reply is read as a map from URL to a map holding isSuccess and response. Only
     * successful, non-empty responses that parse as JSON arrays are kept under their URL, and a
     * null reply yields an empty object.
     */
    public JSONObject getDataSources(Long resourceId, Set<String> datasourceSet) throws Exception {
        if (!NCMConfigletDBUtil.getInstance().hasRESTCredentials(resourceId)) {
            throw new NCMException("REST Credentials not provided");
        }
        JSONObject returnJSON = new JSONObject();
        Map executionParams = new HashMap();
        List<Map> apis = new ArrayList<>();
        Iterator<String> datasourceItr = datasourceSet.iterator();
        while (datasourceItr.hasNext()) {
            String apiURL = datasourceItr.next();
            Map exeParam = new HashMap();
            exeParam.put("apiURL", apiURL);
            exeParam.put("requestType", 1);
            apis.add(exeParam);
        }
        executionParams.put("APIs", apis);
        executionParams.put("operation", OPERATION_GENERAL);
        Map response = getInstance().execAPI(resourceId, executionParams);

        if (response != null) {
            for (Object key : response.keySet()) {
                String urlStr = (String) key;
                Map map = (Map) response.get(key);
                Boolean status = (Boolean) map.get("isSuccess");
                if (status) {
                    String responseStr = (String) map.get("response");
                    if ((responseStr != null) && (responseStr.length() > 0)) {
                        try {
                            returnJSON.put(urlStr, new JSONArray(responseStr));
                        } catch (Exception e) {
                            // A reply that is a JSON object or plain text ends here, and its URL
                            // is left out of the result.
                            LOGGER.log(Level.INFO, "Device response must be in a JSONArray format");
                        }
                    }
                }
            }
        }
        return returnJSON;
    }

    /**
     * Walks a parameter map and its children recursively. Each dsArray entry whose url was fetched
     * into dataSources adds a dsName and dsList pair, with dsList being the fetched array passed
     * through filterJSONArray with the entry's q_origin_key and name. Entries whose url is absent
     * are dropped. The datasource key is replaced by the new array even when it ends up empty, and
     * a null map is ignored.
     */
    public void mergeParamDataSource(Map dbParam, JSONObject dataSources) {
        if (dbParam != null) {
            if (dbParam.containsKey("dsArray")) {
                try {
                    JSONArray paramDataSourceJSON = new JSONArray();
                    JSONArray dsArray = (JSONArray) dbParam.get("dsArray");
                    for (int i = 0; i < dsArray.length(); i++) {
                        JSONObject jsonObject = dsArray.getJSONObject(i);
                        String dsurl = jsonObject.getString("url");
                        if (dataSources.has(dsurl)) {
                            JSONObject json = new JSONObject();
                            json.put("dsName", jsonObject.get("displayName"));
                            JSONArray dsREsultArray = dataSources.getJSONArray(dsurl);
                            HashMap<String, String> fields = new HashMap<String, String>();
                            fields.put("q_origin_key", jsonObject.getString("q_origin_key"));
                            fields.put("name", jsonObject.getString("name"));
                            dsREsultArray = NCMAPIUtil.getInstance().filterJSONArray(dsREsultArray, fields);
                            json.put("dsList", dsREsultArray);
                            paramDataSourceJSON.put(json);
                        }
                    }
                    dbParam.put("datasource", paramDataSourceJSON);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Children are handled after this level, and each nested parameter gets its own
            // datasource from the same dataSources object. A cast failure while walking the
            // children is logged and stops the remaining siblings.
            if (dbParam.containsKey("children")) {
                try {
                    List children = (List) dbParam.get("children");
                    for (int index = 0; index < children.size(); index++) {
                        Map paramObj = (Map) children.get(index);
                        mergeParamDataSource(paramObj, dataSources);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception is:", e);
                }
            }
        }
    }

    /**
     * Runs a CLI-driven lookup for one parameter, using only the first dsArray entry's url. The
     * request type stays the raw cliDSRT string, and RESPONSE_TYPE and RESPONSE_PATH default to
     * TEXT and empty. A missing dsArray entry or url throws to the caller, since those lookups
     * precede the try. The response string is returned only when isSuccess is true; no connector,
     * failure or exception gives null.
     */
    public String getCLIDataSource(Long resourceId, Map param) {
        String responseType = "TEXT";
        String responsePath = "";
        if (param.containsKey("RESPONSE_TYPE")) {
            responseType = (String) param.get("RESPONSE_TYPE");
        }
        if (param.containsKey("RESPONSE_PATH")) {
            responsePath = (String) param.get("RESPONSE_PATH");
        }
        String requestTypeStr = (String) param.get("cliDSRT");
        JSONArray dsArray = (JSONArray) param.get("dsArray");
        JSONObject ds = dsArray.getJSONObject(0);
        String apiURL = ds.getString("url");
        try {
            Map execParams = new HashMap();
            String templateContent = (String) param.get("CLITEMPLATE");
            JSONObject post_json_data = new JSONObject();
            // For example, a two-line template of show a and show b yields cmds ["show a","show
            // b"].
            String[] configlines = templateContent.split("\n");
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < configlines.length; i++) {
                jsonArray.put(configlines[i]);
            }
            post_json_data.put("cmds", jsonArray);

            execParams.put("postJSONData", post_json_data.toString());
            execParams.put("requestType", requestTypeStr);
            execParams.put("RESPONSE_TYPE", responseType);
            execParams.put("RESPONSE_PATH", responsePath);

            execParams.put("operation", OPERATION_GENERAL);
            execParams.put("apiURL", apiURL);
            Map response = getInstance().execAPI(resourceId, execParams);

            if (response != null) {
                boolean success = (boolean) response.get("isSuccess");
                if (success) {
                    return (String) response.get("response");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Attaches a CLI lookup result to dbParam as mergeParamDataSource does for one entry.
     * dataSource is parsed as a JSON array, filtered with the first dsArray entry's q_origin_key
     * and name, and stored as the only datasource element. Because the put is the last step, any
     * failure leaves dbParam unchanged.
     */
    public void addCLIDataSourceToParam(Map dbParam, String dataSource) {
        try {
            JSONArray paramDataSourceJSON = new JSONArray();
            JSONArray dsArray = (JSONArray) dbParam.get("dsArray");
            JSONObject jsonObject = dsArray.getJSONObject(0);

            JSONObject json = new JSONObject();
            json.put("dsName", jsonObject.get("displayName"));
            JSONArray dsREsultArray = new JSONArray(dataSource);
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("q_origin_key", jsonObject.getString("q_origin_key"));
            fields.put("name", jsonObject.getString("name"));
            dsREsultArray = NCMAPIUtil.getInstance().filterJSONArray(dsREsultArray, fields);
            json.put("dsList", dsREsultArray);
            paramDataSourceJSON.put(json);
            dbParam.put("datasource", paramDataSourceJSON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
