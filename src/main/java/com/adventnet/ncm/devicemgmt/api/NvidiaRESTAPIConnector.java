package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.ncm.devicemgmt.utils.NCMDeviceRESTUtil;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connector class for Nvidia device
 */
public class NvidiaRESTAPIConnector extends DeviceRESTAPIConnector {


    /**
     * Represents Access to Access operation
     */
    private static final String ACCESS_TO_ACCESS = "ATA";

    /**
     * Represents Tag to Access operation
     */
    private static final String TAG_TO_ACCESS = "TTA";

    /**
     * Represents Access to Tag operation
     */
    private static final String ACCESS_TO_TAG = "ATT";

    /**
     * Represents Tag to Tag operation
     */
    private static final String TAG_TO_TAG = "TTT";

    /**
     * Represemts Access String
     */
    private static final String ACCESS = "access";

    /**
     * Represents VLAN String
     */
    private static final String VLAN = "vlan";

    /**
     * Represents UnTagged String
     */
    private static final String UNTAGGED = "untagged";

    /**
     * Constructor
     *
     * @param resourceId resourceId
     */
    public NvidiaRESTAPIConnector(Long resourceId) {
        super(resourceId);
    }

    private static final Logger LOGGER = Logger.getLogger(NvidiaRESTAPIConnector.class.getName());

    @Override
    void initRestParams(Map<String, Object> connParams) {
        restParams.putAll(connParams);
        // Without RemoteHost no domain keys are set, and URLs built from domain_url would begin
        // with "null".
        if (connParams.containsKey("RemoteHost")) {
            restParams.put("domain", connParams.get("RemoteHost"));
            restParams.put("domain_internal", connParams.get("protocol") + "://" + connParams.get("RemoteHost"));
            restParams.put("domain_url", connParams.get("protocol") + "://" + connParams.get("RemoteHost") + "/nvue_v1/");
        }
    }

    @Override
    boolean initLoginSession() throws DeviceRestAPIConnectionException {
        try {
            String username = (String) restParams.get("username");
            String password = (String) restParams.get("password");
            // A blank username is rejected, but an empty password is accepted.
            if (username == null || password == null || username.trim().isEmpty()) {
                return false;
            }
            Properties authParam = new Properties();
            // Basic auth header from "username:password" in the platform default charset;
            // "user:pass" becomes "Basic dXNlcjpwYXNz". It is sent with each request, and no login
            // post is made.
            authParam.put("Authorization", "Basic " + new String(Base64.getEncoder().encode((username + ":" + password).getBytes())));
            restParams.put("auth_params", authParam);
            return true;
        } catch (Exception e) {
            // Only the cause of the exception is passed on, and it may be null.
            throw new DeviceRestAPIConnectionException(9, e.getCause());
        }
    }

    @Override
    void logout() {
        try {
            // A failure while closing is only logged.
            this.httpClient.close();
        } catch (Exception e2) {
            LOGGER.log(Level.SEVERE, "Exception while closing httpclient :: ", e2);
        }
    }


    @Override
    String getBackupURL() {
        return (String) restParams.get("domain_url");
    }

    @Override
    HashMap<String, String> getBackupParameters() {
        HashMap<String, String> backupParameters = new HashMap<>();
        // Query parameters appended to domain_url to read the applied configuration with filled
        // set to false.
        backupParameters.put("rev", "applied");
        backupParameters.put("filled", "false");
        return backupParameters;
    }

    @Override
    String backupConfig(String url, HashMap<String, String> postData, Properties headers) {
        /**
         * There is no specific URL to backup
         * Just need to append params to /nvue_v1 URL
         */
        return DownloadManagerForRESTAPI.getInstance().getURLData(this.httpClient, url, postData, headers, 1);
    }

    @Override
    String processPostBackup(String backupResponseData) {
        return backupResponseData;
    }


    @Override
    Properties getBackupHeaders() {
        return getAuthHeaders();
    }

    @Override
    boolean uploadConfig() throws DeviceRestAPIConnectionException {
        // Configuration upload is not done for this device and always reports false.
        return false;
    }

    @Override
    public Properties getExtraHeaders(int requestType) {
        Properties headers = new Properties();
        headers.put("Accept", "application/json");
        headers.put("Content-type", "application/json");
        return headers;
    }

    @Override
    Properties getAuthHeaders() {
        return (Properties) restParams.get("auth_params");
    }

    @Override
    HashMap<String, String> getLoginPostParameters() {
        return null;
    }

    private String getInterfaceAPIURL() {
        return "interface";
    }

    /**
     * Gets the Interface API Object for Nvidia
     *
     * @return the interface API object
     */
    @Override
    public NCMRestApiObject getInterfaceApiObject() {
        return new NCMRestApiObject(this.getInterfaceAPIURL(), 1, null, (String) null);
    }

    /**
     * Nvidia Specific method to return interface response in expected NCM constructor
     *
     * @param responseStr responseStr
     * @return JSONArray containing interface content
     */
    @Override
    public JSONArray processInterfaceResponse(String responseStr) {
        if (responseStr != null) {
            JSONObject interfaces;
            try {
                // Unparsable text returns null, the same as a null input.
                interfaces = new JSONObject(responseStr);
            } catch (Exception e) {
                return null;
            }
            JSONArray interfacesArr = new JSONArray();
            interfaces.keySet().forEach(key -> {
                // Each top-level key is taken as an interface name. A value that is not an object
                // throws out of this method.
                JSONObject interfaceObj = interfaces.getJSONObject(key);
                JSONObject returnInterface = new JSONObject();
                JSONObject link = (JSONObject) NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "link");
                JSONObject state = link != null ? (JSONObject) NCMDeviceRESTUtil.getInstance().getCellValue(link, "state") : null;
                JSONObject ip = (JSONObject) NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "ipaddr");
                JSONObject address = ip != null ? (JSONObject) NCMDeviceRESTUtil.getInstance().getCellValue(ip, "address") : null;
                returnInterface.put("name", key);
                returnInterface.put("description", "");
                returnInterface.put("ip", address != null ? address.toString() : "");
                returnInterface.put("devindex", NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "ifindex"));
                returnInterface.put("type", NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "type"));
                returnInterface.put("speed", link != null ? NCMDeviceRESTUtil.getInstance().getCellValue(link, "speed") : "");
                // Status is "up" only when link.state has an "up" key. A missing link or state
                // reports "down".
                returnInterface.put("status", state != null ? (state.has("up") ? "up" : "down") : "down");
                returnInterface.put("macaddr", link != null ? NCMDeviceRESTUtil.getInstance().getCellValue(link, "mac") : "");
                returnInterface.put("allowaccess", "");
                interfacesArr.put(returnInterface);
            });
            return interfacesArr;
        }
        return null;
    }


    /**
     * Handles the incoming connector V2 Request
     * Below are the specific actions performed by CM
     * <p>
     * <br /><br />
     * [] CREATE_VLAN → creates the interface, VNI, EVPN, VRF and DHCP relay configuration in one revision
     * [] TAG_CHANGE → changes the VLAN tagging of an interface in a bridge domain
     *
     * @param restApiObj restApiObj
     * @return closeable response
     * @throws DeviceRestAPIConnectionException connection exception
     */
    @Override
    public CloseableHttpResponse processInConnector(NCMRestApiObject restApiObj) throws DeviceRestAPIConnectionException {
        CloseableHttpResponse httpResponse = null;
        int requestType = restApiObj.getRequestType();

        Properties authHeaders = getAuthHeaders();
        if (authHeaders == null) {
            authHeaders = new Properties();
        }

        Properties headers = getExtraHeaders(requestType);
        if (headers == null) {
            headers = new Properties();
        }

        // Auth headers are copied last, so they win over an extra header with the same name.
        headers.putAll(authHeaders);

        String jsonData = restApiObj.getPostJsonData();
        if (jsonData == null) {
            LOGGER.severe("JSON Data is missing for custom operation");
            throw new DeviceRestAPIConnectionException(17, "JSON Data is missing for custom operation");
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonData);
        } catch (Exception e) {
            LOGGER.severe("Error while parsing json data");
            throw new DeviceRestAPIConnectionException(17, "Error while parsing json data");
        }
        if (!jsonObject.has("action")) {
            LOGGER.severe("Action is missing");
            // Code 7 carries the missing key name. Absent or unparsable JSON data raises code 17.
            throw new DeviceRestAPIConnectionException(7, "action");
        }
        String action = jsonObject.getString("action");
        // An action other than CREATE_VLAN or TAG_CHANGE falls through and returns null.
        switch (action) {
            case "CREATE_VLAN": {
                return handleCreateVlan(jsonObject, headers);
            }
            case "TAG_CHANGE": {
                return handleVLANChange(jsonObject, headers);
            }
        }
        return httpResponse;
    }

    /**
     * Handles the VLAN Tag change
     *
     * @param jsonObject json data from CM
     * @param headers    headers
     * @return response from device
     * @throws DeviceRestAPIConnectionException if any unexpected error occurrs
     */
    private CloseableHttpResponse handleVLANChange(JSONObject jsonObject, Properties headers) throws DeviceRestAPIConnectionException {
        try {
            // Missing keys raise a JSONException, which is reported as code 9. A
            // DeviceRestAPIConnectionException is rethrown with its own code.
            String action = jsonObject.getString("changeAction");
            String interfaceName = jsonObject.getString("interface");
            String domainName = jsonObject.getString("domain");
            String vlanId = jsonObject.getString("vlanId");
            // A revision is fetched before the action is validated, so an unknown action still
            // costs one device request.
            int revision = getNewRevision(headers);
            CloseableHttpResponse response;
            switch (action) {
                case ACCESS_TO_ACCESS: {
                    response = handleChange(interfaceName, domainName, vlanId, ACCESS, revision, headers);
                    break;
                }
                case TAG_TO_TAG: {
                    response = handleChange(interfaceName, domainName, vlanId, VLAN, revision, headers);
                    break;
                }
                case ACCESS_TO_TAG: {
                    String unTagged = jsonObject.getString("untagged");
                    response = handleAccessChange(interfaceName, domainName, vlanId, unTagged, revision, headers);
                    break;
                }
                case TAG_TO_ACCESS: {
                    response = handleTagChange(interfaceName, domainName, vlanId, revision, headers);
                    break;
                }
                default: {
                    throw new DeviceRestAPIConnectionException(17, "Invalid Action");
                }
            }
            return response;
        } catch (DeviceRestAPIConnectionException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.severe("Error occured while processing data :: " + e.getMessage());
            throw new DeviceRestAPIConnectionException(9);
        }
    }

    /**
     * Handles the Tag to ACCESS Change
     *
     * @param interfaceName interface Name
     * @param domainName    domain Name
     * @param vlanId        vlan id
     * @param revision      revision number
     * @param headers       headers
     * @return response from the device
     * @throws DeviceRestAPIConnectionException exception
     */
    private CloseableHttpResponse handleTagChange(String interfaceName, String domainName, String vlanId, int revision, Properties headers) throws DeviceRestAPIConnectionException {
        JSONObject response = getDomain(interfaceName, domainName, headers);
        try {
            // The access VLAN must parse as an integer, or code 17 is thrown before anything is
            // written.
            response.put(ACCESS, Integer.valueOf(vlanId));
        } catch (Exception e) {
            LOGGER.severe("Invalid vlan id :: " + vlanId);
            throw new DeviceRestAPIConnectionException(17, "Invalid Vlan ID");
        }
        // Tagged settings are removed so the domain holds only the access VLAN.
        response.remove(VLAN);
        response.remove(UNTAGGED);
        String url = this.restParams.get("domain_url") + "interface/" + interfaceName + "/bridge/domain/" + domainName + "?rev=" + revision;

        return applyRevision(url, response, revision, headers);
    }

    /**
     * Handles the ACCESS to Tag Change
     *
     * @param interfaceName interface name
     * @param domainName    domain name
     * @param vlanId        vlan id
     * @param unTagged      untagged value
     * @param revision      revision number
     * @param headers       headers
     * @return response json from NCM
     * @throws DeviceRestAPIConnectionException DeviceRestAPIConnectionException
     */
    private CloseableHttpResponse handleAccessChange(String interfaceName, String domainName, String vlanId, String unTagged, int revision, Properties headers) throws DeviceRestAPIConnectionException {
        JSONObject response = getDomain(interfaceName, domainName, headers);
        // The access VLAN is removed and replaced by the tagged set. The untagged id must be an
        // integer, or code 17 is thrown before any write.
        response.remove(ACCESS);
        response.put(VLAN, getVLANObject(vlanId));
        try {
            response.put(UNTAGGED, Integer.valueOf(unTagged));
        } catch (Exception e) {
            LOGGER.severe("Invalid vlan id :: " + unTagged);
            throw new DeviceRestAPIConnectionException(17, "Invalid Vlan ID :: " + unTagged);
        }
        String url = this.restParams.get("domain_url") + "interface/" + interfaceName + "/bridge/domain/" + domainName + "?rev=" + revision;
        return applyRevision(url, response, revision, headers);
    }

    /**
     * Gets the VLAN JSONObject from String
     *
     * @param vlanId vlanId
     * @return json object
     */
    private JSONObject getVLANObject(String vlanId) {
        // Splits on commas and skips blank pieces, so "10, 20,,30" gives
        // {"10":{},"20":{},"30":{}}. Empty input gives {}. The ids are not checked to be numbers.
        String[] vlanIds = vlanId.split(",");
        JSONObject vlan = new JSONObject();
        for (String id : vlanIds) {
            if (id.trim().isEmpty()) {
                continue;
            }
            vlan.put(id.trim(), new JSONObject());
        }
        return vlan;
    }

    /**
     * Gets the domain from interface in device
     *
     * @param interfaceName interface name
     * @param domainName    domain name
     * @param headers       HTTP headers
     * @return JSONObject from device if any error occurred throw exception
     * @throws DeviceRestAPIConnectionException exception
     */
    private JSONObject getDomain(String interfaceName, String domainName, Properties headers) throws DeviceRestAPIConnectionException {
        // Reads the domain without a revision parameter. Null or unparsable text gives code 9.
        String url = this.restParams.get("domain_url") + "interface/" + interfaceName + "/bridge/domain/" + domainName;
        String responseStr = DownloadManagerForRESTAPI.getInstance().getURLData(this.httpClient, url, null, headers);
        if (responseStr == null) {
            throw new DeviceRestAPIConnectionException(9);
        }
        try {
            return new JSONObject(responseStr);
        } catch (Exception e) {
            LOGGER.severe("Error occurred while parsing data :: " + responseStr);
            throw new DeviceRestAPIConnectionException(9);
        }
    }

    /**
     * Handles the Vlan Change
     *
     * @param interfaceName interface name
     * @param domainName    domain name
     * @param vlanId        vlanId
     * @param type          type
     * @param revision      revision
     * @param headers       headers
     * @throws DeviceRestAPIConnectionException DeviceRestAPIConnectionException
     */
    private CloseableHttpResponse handleChange(String interfaceName, String domainName, String vlanId, String type, int revision, Properties headers) throws DeviceRestAPIConnectionException {
        JSONObject response = getDomain(interfaceName, domainName, headers);
        // Access changes replace the single access VLAN. Any other type replaces the whole tagged
        // VLAN set with the given list.
        if (ACCESS.equalsIgnoreCase(type)) {
            try {
                response.put(ACCESS, Integer.valueOf(vlanId));
            } catch (Exception e) {
                LOGGER.severe("Invalid vlan id :: " + vlanId);
                throw new DeviceRestAPIConnectionException(17, "Invalid Vlan ID");
            }
        } else {
            response.put(VLAN, getVLANObject(vlanId));
        }
        String url = this.restParams.get("domain_url") + "interface/" + interfaceName + "/bridge/domain/" + domainName + "?rev=" + revision;
        // Apply is on and override is off, so the edited domain is written and applied without the
        // type 4 request first.
        return applyRevision(url, response, revision, headers, true, false);
    }

    /**
     * Applies revision to URL
     *
     * @param url      url of the revision
     * @param body     body oF the JSON
     * @param revision revision
     * @param headers  headers
     * @param apply    true if you want to apply the revision
     * @return response from the device
     * @throws DeviceRestAPIConnectionException exception
     */
    private CloseableHttpResponse applyRevision(String url, JSONObject body, int revision, Properties headers, boolean apply) throws DeviceRestAPIConnectionException {
        // This overload keeps overrideExisting on. handleChange and handleVNIData call the
        // six-argument form with it off, so they write without the type 4 request first.
        return applyRevision(url, body, revision, headers, apply, true);
    }

    /**
     * Applies revision to URL
     *
     * @param url              - url of the revision
     * @param body             - body oF the JSON
     * @param revision         - revision
     * @param headers          - headers
     * @param apply            - true if you want to apply the revision
     * @param overrideExisting - true if the existing revision data has to be deleted
     * @return response from the device
     * @throws DeviceRestAPIConnectionException exception
     */
    private CloseableHttpResponse applyRevision(String url, JSONObject body, int revision, Properties headers, boolean apply, boolean overrideExisting) throws DeviceRestAPIConnectionException {

        // With overrideExisting set, a request of type 4 is sent to the same URL first; the log
        // text calls this deleting existing config. A failure is only logged, and the write below
        // still runs.
        if (overrideExisting) {
            try (final CloseableHttpResponse closeableHttpResponse = DownloadManagerForRESTAPI.getInstance().connectURL(this.httpClient, url, null, null, headers, 4)) {
                if (!DownloadManagerForRESTAPI.isValidResponse(closeableHttpResponse)) {
                    LOGGER.severe("Either there is no exsting data for this URL or error occurred while deleting existing config :: " + DownloadManagerForRESTAPI.getInstance().getStringFromResponse(closeableHttpResponse));
                } else {
                    LOGGER.severe("Existing config deleted successfully :: " + DownloadManagerForRESTAPI.getInstance().getStringFromResponse(closeableHttpResponse));
                }
            } catch (IOException e) {
                LOGGER.severe("Exception occured while closing the response.");
            }
        }

        // Writes the body with request type 5. An invalid response throws code 17 carrying the
        // device's response text, or null if it cannot be read. An IOException raised while
        // closing is only logged.
        try (final CloseableHttpResponse closeableHttpResponse = DownloadManagerForRESTAPI.getInstance().connectURL(this.httpClient, url, null, body.toString(), headers, 5)) {
            if (!DownloadManagerForRESTAPI.isValidResponse(closeableHttpResponse)) {
                LOGGER.severe("Error occured while updating revision");
                String rsp;
                try {
                    rsp = EntityUtils.toString(closeableHttpResponse.getEntity());
                } catch (Exception e) {
                    rsp = null;
                }
                LOGGER.severe("Response from device :: " + rsp);
                throw new DeviceRestAPIConnectionException(17, rsp);
            }
        } catch (IOException e) {
            LOGGER.severe("Exception occured while closing the response.");
        }
        CloseableHttpResponse httpResponse = null;
        // Only when apply is set is the whole revision applied. The staging-only callers get null
        // back.
        if (apply) {
            httpResponse = applyRevision(revision, headers);
        }

        /*
         * Header carries the revision number that was used
         */
        if (httpResponse != null) {
            httpResponse.addHeader("NCM_EXTRA_RESPONSE", "Revision :: " + revision);
        }

        return httpResponse;
    }

    /**
     * Applies the revision
     *
     * @param url      url
     * @param body     body
     * @param revision revision
     * @param headers  headers
     * @return response from the device
     * @throws DeviceRestAPIConnectionException DeviceRestAPIConnectionException
     */
    private CloseableHttpResponse applyRevision(String url, JSONObject body, int revision, Properties headers) throws DeviceRestAPIConnectionException {
        // This overload stages, overrides existing data and applies in one call. The tag and
        // access changes use it.
        return applyRevision(url, body, revision, headers, true);
    }

    private CloseableHttpResponse applyRevision(int revision, Properties headers) {
        // The apply body sets the state to apply and carries the auto-prompt answer. It is posted
        // to revision/<n> under domain_url.
        JSONObject body = new JSONObject("{\"state\": \"apply\", \"auto-prompt\": {\"ays\": \"ays_yes\"}}");
        return DownloadManagerForRESTAPI.getInstance().connectURL(this.httpClient, this.restParams.get("domain_url") + "revision/" + revision, null, body.toString(), headers, 5);
    }

    /**
     * Gets the current revision of the device and return the next revision number to be executing the revisions
     *
     * @param headers headers
     * @return new revision number to be used
     * @throws DeviceRestAPIConnectionException DeviceRestAPIConnectionException
     */
    private int getNewRevision(Properties headers) throws DeviceRestAPIConnectionException {
        // Reads the revision list with request type 2 and parses whichever key the key set yields
        // first. That number is used as is for every staged write and for the final apply. An
        // empty object, a non-numeric key or a null response all end in exception code 9.
        String responseStr = DownloadManagerForRESTAPI.getInstance().getURLData(this.httpClient, this.restParams.get("domain_url") + "revision", null, headers, 2);
        if (responseStr != null) {
            try {
                JSONObject response = new JSONObject(responseStr);
                return Integer.parseInt(response.keySet().iterator().next());
            } catch (Exception e) {
                LOGGER.severe("Error occured while parsing the revision :: " + responseStr);
                throw new DeviceRestAPIConnectionException(9);
            }
        } else {
            LOGGER.severe("Error occured while getting the revision");
            throw new DeviceRestAPIConnectionException(9);
        }
    }

    /**
     * Nvidia-specific POST request to create VLAN
     *
     * @param jsonObject json data
     * @param headers    headers
     * @return response from the device
     * @throws DeviceRestAPIConnectionException exception
     */
    private CloseableHttpResponse handleCreateVlan(JSONObject jsonObject, Properties headers) throws DeviceRestAPIConnectionException {
        // The steps stage into one revision with apply off, and the revision is applied only once
        // at the end. Any failure in a step, including a DeviceRestAPIConnectionException with
        // code 17 such as an invalid MTU, leaves this method as code 9.
        try {
            String interfaceName = jsonObject.getString("interface");
            int rev = getNewRevision(headers);
            // The order is interface, VNI, EVPN, VRF, then the DHCP relay service entry, so all
            // parts are present in the revision before it is applied.
            handleInterfaceData(interfaceName, jsonObject, headers, rev);
            handleVNIData(jsonObject, headers, rev);
            handleEVPNData(jsonObject, headers, rev);
            handleVRFData(jsonObject, headers, rev);
            addInterfaceToService(interfaceName, headers, rev);
            // Posts the apply state for the revision. The returned response is handed to the
            // caller unclosed, and the caller owns it.
            CloseableHttpResponse httpResponse = applyRevision(rev, headers);//To add the header
            if (httpResponse != null) {
                httpResponse.setHeader("NCM_EXTRA_RESPONSE", "Revision :: " + rev);
            }
            return httpResponse;
        } catch (Exception e) {
            LOGGER.severe("Unexpected error occurred :: " + e.getMessage());
            throw new DeviceRestAPIConnectionException(9);
        }
    }

    /**
     * Adds the interface to service section
     *
     * @param interfaceName interface name
     * @param headers       headers
     * @param rev           revision
     * @throws DeviceRestAPIConnectionException DeviceRestAPIConnectionException
     */
    private void addInterfaceToService(String interfaceName, Properties headers, int rev) throws DeviceRestAPIConnectionException {
        // Fetches the whole applied configuration again and rewrites the full service section.
        // Existing relay interfaces are kept, and this one is added as a key.
        String config = this.backupConfig(getBackupURL(), getBackupParameters(), getBackupHeaders());
        JSONObject serviceBody = null;
        if (config == null) {
            throw new DeviceRestAPIConnectionException(9);
        }
        try {
            JSONObject configJSON = new JSONObject(config);
            if (configJSON.has("service")) {
                serviceBody = configJSON.getJSONObject("service");
            }
        } catch (Exception e) {
            LOGGER.severe("Error occurred while parsing data :: " + config + " :: " + e.getMessage());
            throw new DeviceRestAPIConnectionException(9);
        }

        if (serviceBody == null) {
            serviceBody = new JSONObject();
        }

        JSONObject relayObject = getObject(serviceBody, "dhcp-relay");
        JSONObject defaultObject = getObject(relayObject, "default");
        JSONObject interfaceObject = getObject(defaultObject, "interface");
        // Only presence matters: the interface becomes an empty object under
        // service.dhcp-relay.default.interface.
        getObject(interfaceObject, interfaceName);

        String url = this.restParams.get("domain_url") + "service" + "?rev=" + rev;
        // Staged with override on and apply off; the caller applies the revision afterwards.
        applyRevision(url, serviceBody, rev, headers, false);
    }

    /**
     * Handles the VRF data for the domain
     *
     * @param jsonObject json data
     * @param headers    headers
     * @param rev        revision
     * @throws DeviceRestAPIConnectionException DeviceRestAPIConnectionException
     */
    private void handleVRFData(JSONObject jsonObject, Properties headers, int rev) throws DeviceRestAPIConnectionException {
        // All three keys are required. If any is missing, the VRF step does nothing.
        if (jsonObject.has("vrf") && jsonObject.has("network") && jsonObject.has("addressFamily")) {
            String url = this.restParams.get("domain_url") + "vrf" + "/" + jsonObject.getString("vrf");
            // A null response starts from an empty VRF, and unparsable text skips the VRF step
            // without an error.
            String vrfStr = DownloadManagerForRESTAPI.getInstance().getURLData(this.httpClient, url, null, headers);
            JSONObject vrf = null;
            if (vrfStr == null) {
                vrf = new JSONObject();
            } else {
                try {
                    vrf = new JSONObject(vrfStr);
                } catch (Exception e) {
                    LOGGER.severe("Exception occurred while parsing vrf object :: " + e.getMessage());
                }
            }
            if (vrf == null) {
                return;
            }
            JSONObject router = getObject(vrf, "router");
            JSONObject bgp = getObject(router, "bgp");
            JSONObject addressFamilyObj = getObject(bgp, "address-family");
            String addressFamily = jsonObject.getString("addressFamily");
            JSONObject familyObject = getObject(addressFamilyObj, addressFamily);
            JSONObject network = getObject(familyObject, "network");
            // The network prefix is added as a key under
            // router.bgp.address-family.<family>.network. Any prefixes already there are kept.
            network.put(jsonObject.getString("network"), new JSONObject());
            if (!vrf.isEmpty()) {
                url = url + "?rev=" + rev;
                applyRevision(url, vrf, rev, headers, false);
            }
        }
    }

    /**
     * Handles EVPN data of the device if it is available in JSON
     *
     * @param jsonObject json data
     * @param headers    headers
     * @param rev        revision
     * @throws DeviceRestAPIConnectionException DeviceRestAPIConnectionException
     */
    private void handleEVPNData(JSONObject jsonObject, Properties headers, int rev) throws DeviceRestAPIConnectionException {
        if (jsonObject.has("vlanIdVNI")) {
            String vlanId = jsonObject.getString("vlanIdVNI");
            // The EVI number is the VLAN id written twice, so "100" gives "100100".
            String eviNum = vlanId + vlanId;
            String url = this.restParams.get("domain_url") + "evpn";
            // A null response starts from an empty EVPN object, but unparsable text skips the
            // whole EVPN step without an error.
            String evpnStr = DownloadManagerForRESTAPI.getInstance().getURLData(this.httpClient, url, null, headers);
            JSONObject evpn = null;
            if (evpnStr == null) {
                evpn = new JSONObject();
            } else {
                try {
                    evpn = new JSONObject(evpnStr);
                } catch (Exception e) {
                    LOGGER.severe("Exception occurred while parsing evpn object :: " + e.getMessage());
                }
            }
            if (evpn == null) {
                return;
            }
            // The "evi" key acts only as a flag here; its value is never read.
            if (jsonObject.has("evi")) {
                JSONObject evi = getObject(evpn, "evi");
                JSONObject eviObject = getObject(evi, eviNum);
                if (jsonObject.has("rd")) {
                    eviObject.put("rd", jsonObject.getString("rd"));
                }
                if (jsonObject.has("routeTarget")) {
                    JSONObject obj = getObject(eviObject, "route-target");
                    // Every route target already present is reset to an empty object before the
                    // requested one is added. Existing children under them are dropped.
                    for (String key : obj.keySet()) {
                        obj.put(key, new JSONObject());
                    }
                    JSONObject target = getObject(obj, jsonObject.getString("routeTarget"));
                    // The child key is the VLAN id, a colon and the EVI number, for example
                    // "100:100100".
                    getObject(target, vlanId + ":" + eviNum);
                }
            }
            if (!evpn.isEmpty()) {
                url = url + "?rev=" + rev;
                applyRevision(url, evpn, rev, headers, false);
            }
        }
    }

    /**
     * Handles the VNI data for the device if it is available int he given JSON data
     *
     * @param jsonObject json data
     * @param headers    headers
     * @param rev        revision number
     * @throws DeviceRestAPIConnectionException DeviceRestAPIConnectionException
     */
    private void handleVNIData(JSONObject jsonObject, Properties headers, int rev) throws DeviceRestAPIConnectionException {
        // The VNI step runs only when domainVNI, vlanIdVNI and vni are all present. It builds a
        // fresh object rather than reading the device.
        if (jsonObject.has("domainVNI") && jsonObject.has("vlanIdVNI") && jsonObject.has("vni")) {
            String domainName = jsonObject.getString("domainVNI");
            String url = this.restParams.get("domain_url") + "bridge/domain/" + domainName + "/vlan";
            JSONObject vlan = new JSONObject();
            String vlanId = jsonObject.getString("vlanIdVNI");
            // For vlanIdVNI "100" and vni "10100" this builds {"100":{"vni":{"10100":{}}}} under
            // bridge/domain/<domain>/vlan.
            JSONObject vlanObject = getObject(vlan, vlanId);
            JSONObject vniObject = getObject(vlanObject, "vni");
            getObject(vniObject, jsonObject.getString("vni"));
            if (!vlan.isEmpty()) {
                url = url + "?rev=" + rev;
                applyRevision(url, vlan, rev, headers, false, false);
            }
        }
    }

    /**
     * Handles the interface data in the device if it is available in JSON
     *
     * @param interfaceName interface name
     * @param jsonObject    json object
     * @param headers       headers
     * @param rev           revision number
     * @throws DeviceRestAPIConnectionException DeviceRestAPIConnectionException
     */
    private void handleInterfaceData(String interfaceName, JSONObject jsonObject, Properties headers, int rev) throws DeviceRestAPIConnectionException {
        // Starts from the applied configuration of this interface, so the staged write carries
        // existing settings plus the requested changes.
        String config = this.backupConfig(getBackupURL(), getBackupParameters(), getBackupHeaders());
        JSONObject interfaceBody = null;
        if (config == null) {
            throw new DeviceRestAPIConnectionException(9);
        }
        try {
            JSONObject configJSON = new JSONObject(config);
            if (configJSON.has("interface")) {
                JSONObject interfaceObject = configJSON.getJSONObject("interface");
                if (interfaceObject.has(interfaceName)) {
                    interfaceBody = interfaceObject.getJSONObject(interfaceName);
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Error occurred while parsing data :: " + config + " :: " + e.getMessage());
            throw new DeviceRestAPIConnectionException(9);
        }
        if (interfaceBody == null) {
            interfaceBody = new JSONObject();
        }
        if (jsonObject.has("desc")) {
            interfaceBody.put("description", jsonObject.getString("desc"));
        }
        if (jsonObject.has("mtu")) {
            JSONObject link = getObject(interfaceBody, "link");
            try {
                // The MTU must be an integer after trimming, or code 17 is thrown.
                link.put("mtu", Integer.parseInt(jsonObject.getString("mtu").trim()));
            } catch (Exception e) {
                throw new DeviceRestAPIConnectionException(17, "Invalid MTU value");
            }
        }
        // "ip" is created up front so the address and VRR entries can be nested. It is removed
        // again below if nothing was put into it.
        JSONObject ip = getObject(interfaceBody, "ip");
        if (jsonObject.has("address")) {
            JSONObject address = getObject(ip, "address");
            address.put(jsonObject.getString("address"), new JSONObject());
        }
        if (jsonObject.has("vrr")) {
            JSONObject vrrObject = jsonObject.getJSONObject("vrr");
            JSONObject vrr = getObject(ip, "vrr");
            if (vrrObject.has("mac")) {
                vrr.put("mac-address", vrrObject.getString("mac"));
            }
            if (vrrObject.has("vrrAddress")) {
                JSONObject address = getObject(vrr, "address");
                address.put(vrrObject.getString("vrrAddress"), new JSONObject());
            }
            if (vrrObject.has("enable")) {
                vrr.put("enable", vrrObject.getString("enable"));
            }
            if (vrrObject.has("state")) {
                JSONObject state = getObject(vrr, "state");
                // "up" and "down" are removed first so only the requested state key remains.
                state.remove("up");
                state.remove("down");
                state.put(vrrObject.getString("state"), new JSONObject());
            }
            // An empty "vrr" is dropped so no empty section is written.
            if (vrr.isEmpty()) {
                ip.remove("vrr");
            }
        }
        if (ip.isEmpty()) {
            interfaceBody.remove("ip");
        }
        if (jsonObject.has("type")) {
            interfaceBody.put("type", jsonObject.getString("type"));
        }
        if (!interfaceBody.isEmpty()) {
            String url = this.restParams.get("domain_url") + "interface/" + interfaceName + "?rev=" + rev;
            applyRevision(url, interfaceBody, rev, headers, false);
        }
    }

    /**
     * Gets the object from the given collection
     *
     * @param object collection to be searched
     * @param key    key to be searched
     * @return JSONObject of the key
     */
    private JSONObject getObject(JSONObject object, String key) {
        // Creates an empty child when the key is absent and returns the live child, so edits land
        // in the parent. A key holding a non-object value makes getJSONObject throw.
        if (!object.has(key)) {
            object.put(key, new JSONObject());
        }
        return object.getJSONObject(key);
    }
}
