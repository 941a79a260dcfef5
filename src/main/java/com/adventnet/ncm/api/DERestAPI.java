/*
 * Serves a JSON-over-POST API: it reads the whole request body, parses it as one JSON object, and
 * returns one JSON object whose "response" value is either a numeric status code from the
 * constants below or an object of per-action results. A request whose ACTION is
 * NCM_API_KEY_REQUEST hands out the stored plug-in key. Any other request must carry API_KEY and
 * ACTION, has its IPADDRESS (if any) resolved to a resource id, and is then dispatched on ACTION
 * in one long chain inside doPost. Branches put their results into a shared deviceDetails object
 * or set flags that a closing block turns into a single error code, while DISCOVER_DEVICE,
 * GET_DIFF and failed EXECUTE_TEMPLATE checks write their own reply and return early. The private
 * helpers render template output and diff rows as HTML, replace the rebranding settings, and
 * switch a device between managed and unmanaged.
 */
package com.adventnet.ncm.api;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.client.compliance.ComplianceClientUtil;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.deviceprop.RecentConfigChangesData;
import com.adventnet.ncm.client.inventory.EditHostNamesAction;
import com.adventnet.ncm.client.inventory.NCMConfigUploadAction;
import com.adventnet.ncm.client.inventory.NCMResourceAction;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.ShowCommandUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One servlet instance serves all requests. Per-request state is kept in doPost's local variables,
 * while the static fields hold the logger and the status codes the replies carry.
 */
@SuppressWarnings("serial")
public class DERestAPI extends HttpServlet {

    /**
     * Codes 3301 to 3322 are request-level results, mostly placed directly as the value of
     * "response" when a required field is missing, the key is wrong or the action name is unknown.
     * DEVICE_NA, CONFIGURATION_NA, STARTUP_NA, RUNNING_NA and INTERNAL_ERROR also appear as values
     * inside the per-device result object.
     */
    static final int DE_DOWN = 3301;
    static final int AUTHENTICATION_FAILURE = 3302;
    static final int INTERNAL_ERROR = 3303;
    static final int DEVICE_NA = 3304;
    static final int MISSING_ACTION = 3305;
    static final int MISSING_COMMAND = 3306;
    static final int MISSING_APIKEY = 3307;
    static final int MISSING_IPADDRESS = 3308;
    static final int MISSING_TEMPLATE_VARIABLES = 3309;
    static final int WRONG_TEMPLATE_NAME = 3310;
    static final int MISSING_TEMPLATE_NAME = 3311;
    static final int MISSING_SNMP_VERSION = 3312;
    static final int MISSING_SNMP_PORT = 3313;
    static final int MISSING_SNMP_READ_COMMUNITY = 3314;
    static final int MISSING_SNMP_WRITE_COMMUNITY = 3315;
    static final int MISSING_IP_HOST_RANGE = 3316;
    static final int DISCOVERY_ERROR = 3317;
    static final int CONFIGURATION_NA_FOR_DIFF = 3318;
    static final int CONFIGURATION_NA = 3319;
    static final int STARTUP_NA = 3320;
    static final int RUNNING_NA = 3321;
    static final int WRONG_ACTION = 3322;
    /**
     * Codes from 3350 up describe the outcome for one device or user and are stored in the
     * per-device result object, or are returned by updateRebranding. They are not final, yet
     * nothing in this class assigns them after initialisation.
     */
    static int BACKUP_INPROGRESS  = 3350;
    static int BACKUP_FAILURE  = 3351;
    static int BACKUP_SUCCESS  = 3352;
    static int BACKUP_INTERRUPTED = 3353;
    static int DEVICE_BUSY = 3354;
    static int DEVICE_UNMANAGED = 3355;
    static int DEVICE_NO_CREDENTIAL = 3356;
    static int CREDENTIAL_UPDATE_FAILURE = 3357;
    static int CREDENTIAL_UPDATE_SUCCESS = 3358;
    static int CREDENTIAL_PROTOCOL_MISMATCH = 3359;
    static int DEVICE_TYPE_NOT_AVAILABLE =  3360;
    static int USER_ADDITION_FAILED  =  3361;
    static int USER_ALREADY_EXIST  =  3362;
    static int REBRANDING_SUCCESS  =  3363;
    static int REBRANDING_FAILURE = 3364;

    /**
     * Most branch failures are logged at SEVERE together with their exception; the managed-state
     * helper logs at FINEST and the backup-status check at INFO.
     */
    private static Logger logger = Logger.getLogger(DERestAPI.class.getName());

    /**
     * Handles every API call. The body must be one JSON object; an unreadable or non-object body
     * makes the JSONObject constructor throw, and the outer catch answers {"response":3303}. Each
     * request gets one reply, written either by an early return inside a branch or by the closing
     * block after the action chain.
     */
    @Override
    @SuppressWarnings("unused")
    public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        // The reply envelope. By the end its "response" key holds either a status code or
        // deviceDetails, except for NCM_API_KEY_REQUEST, whose key is put at the top level under
        // API_KEY.
        JSONObject jsonResponse = new JSONObject();
        // Per-request result map filled by the action branches, keyed by the IP address, the login
        // name, or fixed names such as "response", "status", "EXECUTION_RESULT" or "RUNNING". A
        // branch that adds nothing leaves it empty, and the reply is then {"response":{}}.
        JSONObject deviceDetails = new JSONObject();
        InputStream ins = httpRequest.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(ins));
        // Looked up once per request and reused by every branch that queries or writes tables
        // directly.
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        String ss = null;
        String fullStr = "";
        // status is scratch space for backup states and exception messages. In the credential,
        // backup-trigger, configuration and template branches, the value set in their catch blocks
        // is not itself put into the reply.
        String status="", userName = "", result = "", reqIP = "";
        String ipAddress=null;
        // Each flag records why a request could not be served. The closing block checks them in
        // the order IP address, command, template name, action, so only the first flag that is set
        // becomes the reply code.
        boolean noIPGiven = false, noShowCommand = false, noTempName = false;
        boolean wrongActionName = false;

        // Stays null when IPADDRESS is absent or isIPAvailable finds no device for it. That null
        // is what routes device-bound actions to DEVICE_NA or MISSING_IPADDRESS.
        Long resId=null;
        // One-slot array for the calls that take several resource ids (removal and backup); it is
        // filled only when resId is known.
        Long resIDs[] = new Long[1];

        // Obtained before parsing so that the outer catch can still write the error reply.
        PrintWriter out = httpResponse.getWriter();
        // Set from the optional boolean IS_FROM_OPM field. When true, command and template output
        // is wrapped in HTML before it is returned.
        boolean isFromOPM = false;

        // readLine drops line terminators, so a body split over several lines is joined without
        // them. JSON allows but does not need whitespace between tokens, so a body of "{" and
        // "\"ACTION\":1}" on two lines still parses as {"ACTION":1}.
        while((ss = br.readLine()) != null){
            fullStr = fullStr + ss;
        }

        try{
            // An empty body leaves fullStr as the empty string, which the parser rejects, so an
            // empty POST gets INTERNAL_ERROR through the outer catch.
            JSONObject jobj = new JSONObject(fullStr);
            // optString yields an empty string, not null, for a missing ACTION, so the equals
            // calls below cannot throw. The missing case is reported later as MISSING_ACTION.
            String action = jobj.optString("ACTION");
            // the plug-in user's key goes only to a signed-in administrator
            if(action.equals("NCM_API_KEY_REQUEST") && !httpRequest.isUserInRole("Administrator")) {
                jsonResponse.put("response", AUTHENTICATION_FAILURE);
            } else if(action.equals("NCM_API_KEY_REQUEST")) {
                // Finds the key id mapped to the fixed plug-in user name. The key text itself
                // lives in the APIKey table and is fetched by a second query on that id.
                SelectQuery queryImpl = new SelectQueryImpl(new Table("APIKeytoUserMap"));
                queryImpl.addSelectColumn(new Column("APIKeytoUserMap", "*"));
                Criteria cri = new Criteria(new Column("APIKeytoUserMap", "USERNAME"), "NCM_PLUGIN_API_USER", QueryConstants.EQUAL);
                queryImpl.setCriteria(cri);
                DataObject dObj = persistence.get(queryImpl);
                Row r = dObj.getRow("APIKeytoUserMap");
                // the plug-in user and its key are made at start in plug-in mode only (check.ncm.standalone false)
                if (r == null) {
                    jsonResponse.put("response", MISSING_APIKEY);
                } else {
                // If APIKey has no row for this id, r is null and the read of APIKEY throws, which
                // the outer catch answers with INTERNAL_ERROR.
                Long apikeyID = (Long) r.get("APIKEYID");
                queryImpl = new SelectQueryImpl(new Table("APIKey"));
                queryImpl.addSelectColumn(new Column("APIKey", "*"));
                cri = new Criteria(new Column("APIKey", "APIKEYID"), apikeyID, QueryConstants.EQUAL);
                queryImpl.setCriteria(cri);
                dObj = persistence.get(queryImpl);
                r = dObj.getRow("APIKey");
                String apikey = (String) r.get("APIKEY");
                // This reply carries the key under API_KEY instead of under "response".
                jsonResponse.put("API_KEY", apikey);
                }
            } else {
                // Both fields are required for every other action. When either is missing the
                // request is rejected before any key check, and when both are missing API_KEY is
                // the one reported.
                if (jobj.has("API_KEY") && jobj.has("ACTION")) {
                    if (jobj.has("IPADDRESS")) {
                        // The address is resolved before the key is validated. An address that
                        // matches no device leaves resId null.
                        ipAddress = jobj.getString("IPADDRESS");
                        resId = APIUtil.getInstance().isIPAvailable(ipAddress);
                    }
                    // The key is checked by APIKeyGenerator; an invalid key gives
                    // AUTHENTICATION_FAILURE whatever the action.
                    String apiKey = jobj.getString("API_KEY");
                    if(apiKey != null && new APIKeyGenerator().isAPIKeyValid(apiKey)) {
                        // Only the listed actions may run without a known device; any other
                        // action, including an unrecognised name, needs resId. For example,
                        // GET_DEVICE with an IP that matches no device falls to the else branch
                        // below and returns {"response":{"<ip>":"3304"}}, and GET_DEVICE with no
                        // IPADDRESS returns MISSING_IPADDRESS.
                        if ((resId != null) || (action.equals("DISCOVER_DEVICE"))||(action.equals("UPDATE_IPADDRESS"))||(action.equals("GET_DEVICE_COUNT")) ||(action.equals("GET_BACKUP_SUCCESS_COUNT")) ||(action.equals("GET_BACKUP_FAILED_COUNT")) ||(action.equals("MANAGE"))||(action.equals("UNMANAGE"))||(action.equals("REBRANDING")) || (action.equals("ADD_USER")) || (action.equals("ADD_DEVICE")) || (action.equals("GET_ALL_DEVICES")) || (action.equals("GET_TEMPLATE_NAMES")) || (action.equals("GET_ALL_DEVICE_TYPES"))) {
                            // Maps the key back to its user. That name is passed as the acting
                            // user to removal, backup and template execution.
                            userName = APIUtil.getInstance().getUsernameForKey(apiKey);
                            // Client address, passed to resource removal together with the user
                            // name.
                            reqIP  = httpRequest.getRemoteAddr();
                            if(resId != null) {
                                resIDs[0] = resId.longValue();
                            }
                            // DELETE_DEVICE is not in the no-device list, so this branch runs only
                            // when resId is set, which in turn needs IPADDRESS to be present.
                            if(action.equals("DELETE_DEVICE")) {
                                if(jobj.has("IPADDRESS")) {
                                    try{
                                        NCMResourceAction ncmRA = new NCMResourceAction();
                                        // removeResources returns a message key, which I18N.getMsg
                                        // turns into the text stored under the IP address; any
                                        // exception stores the localized removal-failure text
                                        // instead.
                                        result = ncmRA.removeResources(resIDs,userName,reqIP);
                                        deviceDetails.put(ipAddress, I18N.getMsg(result)); 
                                    }catch(Exception exp){
                                        logger.log(Level.SEVERE, "Exception in DERestAPI Delete device call." , exp);
                                        deviceDetails.put(ipAddress, I18N.getMsg("ncm.ResourceRemoveFailure"));
                                    }
								}else{
                                    noIPGiven = true;
                                }
                            } else if(action.equals("ADD_DEVICE")) {
                                // ADD_DEVICE is in the no-device list, so it runs for a new
                                // address. The whole request object goes to manualAddition, and
                                // its result string is stored under the IP. Without IPADDRESS
                                // nothing is added and the reply is {"response":{}}.
                                if(jobj.has("IPADDRESS")) {
                                    result = APIUtil.getInstance().manualAddition(jobj);
                                    deviceDetails.put(ipAddress, result);
                                }
                            } else if(action.equals("ADD_USER")) {
                                // Email is optional, and the account is always created with the
                                // role "Operator". Without both LOGINNAME and PASSWORD nothing is
                                // added and the reply is {"response":{}}.
                                String email = null;
                                if(jobj.has("LOGINNAME") && jobj.has("PASSWORD")) {
                                    if(jobj.has("EMAILADDRESS")){
                                        email = jobj.getString("EMAILADDRESS");
                                    }
                                    // A non-zero id means the login already exists; that is
                                    // reported as USER_ALREADY_EXIST without an attempt to create
                                    // it.
                                    Long userId = UserManagementUtil.getUserId(jobj.getString("LOGINNAME"));
                                    if(userId != 0) {
                                        deviceDetails.put(jobj.getString("LOGINNAME"), USER_ALREADY_EXIST);
                                    } else {
                                        try {
                                            UserManagementUtil.createUser(jobj.getString("LOGINNAME") , jobj.getString("PASSWORD") , "Operator" , false, email,null);
                                            deviceDetails.put(jobj.getString("LOGINNAME"), " Added Successfully");
                                        }catch(Exception e) {
                                            e.printStackTrace();
                                            // A creation failure whose message contains the
                                            // database duplicate-key text is also reported as
                                            // USER_ALREADY_EXIST, and every other failure becomes
                                            // USER_ADDITION_FAILED. A failure with a null message
                                            // makes this check throw, which reaches the outer
                                            // catch.
                                            if(e.getMessage().contains("Cannot insert duplicate key in object")) {
                                                deviceDetails.put(jobj.getString("LOGINNAME"), USER_ALREADY_EXIST);
                                            } else {
                                                deviceDetails.put(jobj.getString("LOGINNAME"), USER_ADDITION_FAILED);
                                            }
                                        }
                                    }
                                }
                            } else if (action.equals("GET_ALL_DEVICE_TYPES")) {
                                // Lists the DISPLAYNAME of each NCMDeviceTemplate row. Because the
                                // array goes under deviceDetails' own "response" key, the reply
                                // nests as {"response":{"response":[...]}}.
                                JSONArray jsonArray = new JSONArray();
                                SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMDeviceTemplate"));
                                queryImpl.addSelectColumn(new Column("NCMDeviceTemplate", "*"));
                                DataObject dobj = persistence.get(queryImpl);
                                Iterator it = dobj.get("NCMDeviceTemplate" , "DISPLAYNAME");
                                while(it.hasNext()) {
                                    jsonArray.put(it.next());
                                }
                                deviceDetails.put("response" , jsonArray);
                            }else if(action.equals("REBRANDING")){
                                // updateRebranding returns REBRANDING_SUCCESS or
                                // REBRANDING_FAILURE, which is stored under "status".
                                deviceDetails.put("status", updateRebranding(jobj));
                            }
                            else if(action.equals("GET_DEVICE_COUNT")) {
                                // The count is nested the same way as the device types, under an
                                // inner "response" key.
                                long longCount = DeviceMgmtUtils.getInstance().getTotalNumberOfDevices();
                                deviceDetails.put("response", longCount);
                            }  
                            else if(action.equals("MANAGE")){ 
                                // MANAGE is in the no-device list, so resId may be null here;
                                // updateMRStatus resolves the address again. That helper catches
                                // its own failures and returns false, so the reply maps the IP to
                                // true or false.
                                if(jobj.has("IPADDRESS")) {
                                    boolean updateResult = false;
                                    try{
                                        updateResult = updateMRStatus(ipAddress,action);
                                        deviceDetails.put(ipAddress, updateResult);
                                    }catch(Exception exp){
                                        logger.log(Level.SEVERE, "Exception in updating MANAGE IPADDRESS."+ipAddress , exp);
                                    }
                                }else{
                                    noIPGiven = true;
                                } 
                            }
                            else if(action.equals("UPDATE_IPADDRESS")){
                                if(jobj.has("IPADDRESS")){
                                    try {
                                        // resId may be null here because this action is in the
                                        // no-device list, so the id is resolved again through
                                        // NCMTopoUtil and handed over as a string with the fixed
                                        // user "apiuser". Success stores true under the IP, and
                                        // any exception stores false.
                                        long localResId = NCMTopoUtil.getInstance().getResourceId(ipAddress);
                                        EditHostNamesAction.getIpAddress(Long.toString(localResId), "apiuser");
                                        deviceDetails.put(ipAddress, true);
                                    } catch (Exception exp) {
                                        logger.log(Level.SEVERE, "Exception in updating MANAGE IPADDRESS."+ipAddress , exp);
                                        deviceDetails.put(ipAddress, false);
                                    }
                                }
                                else {
                                    noIPGiven = true;
                                }
                            }
                            else if(action.equals("UNMANAGE")) {
                                // Same path as MANAGE; updateMRStatus treats any action other than
                                // "MANAGE" as a request to unmanage.
                                if(jobj.has("IPADDRESS")) {
                                    boolean updateResult = false;
                                    try{
                                        updateResult = updateMRStatus(ipAddress,action);
                                        deviceDetails.put(ipAddress, updateResult);
                                    }catch(Exception exp){
                                        logger.log(Level.SEVERE, "Exception in updating UNMANAGE IPADDRESS."+ipAddress , exp);
                                    }
                                }else{
                                    noIPGiven = true;
                                }
                            }
                            else if(action.equals("GET_BACKUP_SUCCESS_COUNT")) {
                                long longCount=0;
                                // Counts backups by status string. The result is nested under an
                                // inner "response" key like the device count, and the failure
                                // count below works the same way.
                                longCount = NCMServerUtil.getBackupCount("SUCCESS");
                                deviceDetails.put("response", longCount);
                            }
                            else if(action.equals("GET_BACKUP_FAILED_COUNT")) {
                                long longCount=0;
                                longCount = NCMServerUtil.getBackupCount("FAILURE");
                                deviceDetails.put("response", longCount);
                            }
                            else if(action.equals("GET_DEVICE")) {
                                if(jobj.has("IPADDRESS")) {
                                    try{
                                        // Details come from APIUtil for the resolved resource. If
                                        // that call throws, nothing is stored and the reply is an
                                        // empty object.
                                        JSONObject container = APIUtil.getInstance().getDeviceDetails(resId);
                                        deviceDetails.put(ipAddress, container);
                                    } catch(Exception exp) {
                                        logger.log(Level.SEVERE, "Exception in DERestAPI get device detail call." , exp);
                                    }
                                } else {
                                    noIPGiven = true;
                                }
                            } else if(action.equals("GET_ALL_DEVICES")) {
                                // Returns a map from IP address to resource name for the resources
                                // selected by NCMUserMgmtUtil's query. The Resources and
                                // IPv4Address row iterators advance together, so the nth address
                                // is paired with the nth resource. This needs both tables to yield
                                // the same number of rows in matching order, and a shorter address
                                // list makes ipItr.next() throw into the outer catch. Two
                                // resources with the same address leave only the later name.
                                SelectQuery sq  = NCMUserMgmtUtil.getInstance().getResourceSelectQuery(); 
                                DataObject dobj = persistence.get(sq);
                                Row resRow = null;
                                Row ipRow = null;
                                String ip = "";
                                String resName = "";
                                Iterator itr = dobj.getRows("Resources");
                                Iterator ipItr = dobj.getRows("IPv4Address");
                                while(itr.hasNext()) {
                                    ipRow = (Row)ipItr.next();
                                    resRow = (Row) itr.next();
                                    ip = (String)ipRow.get("ADDRESS");
                                    resName = (String) resRow.get("RESOURCENAME");
                                    deviceDetails.put(ip, resName);
                                }
                            } else if(action.equals("DISCOVER_DEVICE")) {
                                // A target is given by IPADDRESS, by START_IP together with
                                // END_IP, or by HOSTNAMES, and all four SNMP fields must be
                                // present. When some SNMP fields are missing, only the first in
                                // the order version, port, read community, write community is
                                // reported.
                                if(jobj.has("IPADDRESS") || (jobj.has("START_IP") && jobj.has("END_IP")) || jobj.has("HOSTNAMES")) {
                                    if(jobj.has("SNMP_VERSION") && jobj.has("SNMP_PORT") && jobj.has("SNMP_READ_COMMUNITY") && jobj.has("SNMP_WRITE_COMMUNITY")) {
                                        try {
                                            // The array returned by addDevices is sent as
                                            // "response" directly, not inside deviceDetails. If
                                            // addDevices throws, the reply is an empty object.
                                            JSONArray jsonArray = APIUtil.getInstance().addDevices(jobj);
                                            jsonResponse.put("response", jsonArray);
                                        } catch (Exception exp) {
                                            logger.log(Level.SEVERE, "Exception in DERestAPI Add device call." , exp);
                                        }
                                    } else if(!jobj.has("SNMP_VERSION")) {
                                        jsonResponse.put("response",MISSING_SNMP_VERSION);
                                    } else if(!jobj.has("SNMP_PORT")) {
                                        jsonResponse.put("response",MISSING_SNMP_PORT);
                                    } else if(!jobj.has("SNMP_READ_COMMUNITY")) {
                                        jsonResponse.put("response",MISSING_SNMP_READ_COMMUNITY);
                                    } else if(!jobj.has("SNMP_WRITE_COMMUNITY")) {
                                        jsonResponse.put("response",MISSING_SNMP_WRITE_COMMUNITY);
                                    }
                                } else {
                                    jsonResponse.put("response",MISSING_IP_HOST_RANGE);
                                }
                                // This action writes and closes the reply itself and returns,
                                // skipping the closing block and its flag checks.
                                result = jsonResponse.toString();
                                out.println(result);
                                out.flush();
                                out.close();
                                return;
                            } else if(action.equals("GET_COMPLIANCE_STATUS")) {
                                if(jobj.has("IPADDRESS")) {
                                    try {
                                        // Stores the compliance status string for the device. A
                                        // failure is only logged, which leaves the reply empty.
                                        String compStatus = ComplianceClientUtil.getInstance().getComplianceStatus(resId);
                                        deviceDetails.put(ipAddress, compStatus);
                                    } catch(Exception exp) {
                                        logger.log(Level.SEVERE, "Exception in DERestAPI get Compliance status call." , exp);
                                    }
                                } else {
                                    noIPGiven = true;
                                }
                            } else if(action.equals("UPDATE_CREDENTIALS")) {
                                try {
                                    // updateCredentials reads everything it needs from the
                                    // request. Its three known results map to the credential
                                    // codes; any other string adds nothing, and an exception is
                                    // only logged.
                                    String reslt = APIUtil.updateCredentials(jobj);
                                    if(reslt.equals("SUCCESS"))
                                        deviceDetails.put(ipAddress, CREDENTIAL_UPDATE_SUCCESS);
                                    else if(reslt.equals("PROTOCOL_MISMATCH"))
                                        deviceDetails.put(ipAddress, CREDENTIAL_PROTOCOL_MISMATCH);
                                    else if(reslt.equals("FAILURE"))
                                        deviceDetails.put(ipAddress, CREDENTIAL_UPDATE_FAILURE);
                                } catch(Exception ex) {
                                    logger.log(Level.SEVERE, "Exception in DERestAPI Credential update call.", ex);
                                    status = ex.getMessage()+ " Credential update failure.";
                                }
                            }
                            else if(action.equals("BACKUP_DEVICE")) 
                            {
                                if(jobj.has("IPADDRESS")) {
                                    try {
                                        // performStatusCheck must pass before the backup is
                                        // started. It throws NCMException for a device that cannot
                                        // be backed up now, and the message text picks the code: a
                                        // backup already running gives DEVICE_BUSY, a disabled
                                        // device gives DEVICE_UNMANAGED, and anything else gives
                                        // INTERNAL_ERROR.
                                        DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
                                        try  {
                                            deviceMgmtUtils.performStatusCheck(resId);
                                            NCMConfigUploadAction ncmConfigUpload = new NCMConfigUploadAction();
                                            ncmConfigUpload.splitAndExecuteBackup(resIDs,userName,"Servlet Call through API");
                                            // Reads the state right after the backup is started.
                                            // Only INPROGRESS is reported; any other state adds no
                                            // entry for the IP.
                                            status = APIUtil.getInstance().getBackupStatus(resId);
                                            if(status.equals("INPROGRESS"))
                                                deviceDetails.put(ipAddress, BACKUP_INPROGRESS);
                                        } catch(NCMException ncmEx) {
                                            logger.log(Level.SEVERE, "Exception in DERestAPI Backup Config call.", ncmEx);
                                            status = ncmEx.getMessage()+ " Backup cannot be triggered.";
                                            // These substring tests depend on the exact wording of
                                            // the NCMException messages, so changing either side
                                            // breaks the mapping to DEVICE_BUSY and
                                            // DEVICE_UNMANAGED.
                                            if (status.contains("Already operaton Backup is in progress"))
                                                deviceDetails.put(ipAddress, DEVICE_BUSY);
                                            else if(status.contains("Enable device before doing Configuration Operation"))
                                                deviceDetails.put(ipAddress, DEVICE_UNMANAGED);
                                            else 
                                                deviceDetails.put(ipAddress, INTERNAL_ERROR);
                                        }
                                    } catch (Exception exp) {
                                        logger.log(Level.SEVERE, "Exception in DERestAPI Backup device call.", exp);
                                    }
                                } else {
                                    noIPGiven = true;
                                }
                            }
                            else if(action.equals("GET_DEVICE_BACKUP_STATUS")) {
                                // Starts true so that a passing status check still reads the
                                // stored backup state. A failed check whose message starts with
                                // "Already operation" or "Previous operation" also reads it, while
                                // any other failure message is sent back as the status text
                                // itself.
                                boolean otherOPINProgress = true;
                                if(jobj.has("IPADDRESS")) {
                                    try {
                                        DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
                                        try {
                                            deviceMgmtUtils.performStatusCheck(resId);
                                        } catch(NCMException ncmEx) {
                                            logger.log(Level.INFO, "Exception in DERestAPI Backup Config call.", ncmEx);
                                            status = ncmEx.getMessage();
                                            if(status.startsWith("Already operation") || status.startsWith("Previous operation"))
                                                otherOPINProgress = true;
                                            else
                                                otherOPINProgress = false;
                                        }
                                        if(otherOPINProgress) {
                                            // Known states become their code as a decimal string,
                                            // so "SUCCESS" becomes "3352". An unknown state string
                                            // is passed through unchanged.
                                            status = APIUtil.getInstance().getBackupStatus(resId);
                                            if(status.equals("INPROGRESS"))
                                                status = Integer.toString(BACKUP_INPROGRESS);
                                            else if(status.equals("FAILURE"))
                                                status = Integer.toString(BACKUP_FAILURE);
                                            else if(status.equals("SUCCESS"))
                                                status = Integer.toString(BACKUP_SUCCESS);
                                            else if(status.equals("INTERRUPTED"))
                                                status = Integer.toString(BACKUP_INTERRUPTED);
                                        }
                                        deviceDetails.put(ipAddress, status);
                                    } catch (Exception exp) {
                                        logger.log(Level.SEVERE, "Exception in DERestAPI Backup status call.", exp);
                                    }
                                } else {
                                    noIPGiven = true;
                                }
                            }
                            else if(action.equals("EXECUTE_COMMAND")) {
                                // Both IPADDRESS and COMMAND are needed, and a missing IP is
                                // reported ahead of a missing command.
                                if(jobj.has("IPADDRESS") && jobj.has("COMMAND")) {
                                    try {
                                        String command = jobj.getString("COMMAND");
                                        // Runs the command on the resolved device and returns its
                                        // output under EXECUTION_RESULT. An exception, including a
                                        // non-boolean IS_FROM_OPM value failing the cast below,
                                        // leaves the result empty.
                                        String executionResult =  ShowCommandUtil.getInstance().executeShowCommand(resId , command);
                                        if(jobj.has("IS_FROM_OPM")){
                                            isFromOPM = (Boolean)jobj.get("IS_FROM_OPM");
                                        }
                                        if(isFromOPM){
                                            // Wrapping in a pre element keeps the output's line
                                            // breaks and spacing when it is shown as HTML.
                                            deviceDetails.put("EXECUTION_RESULT","<pre>" + executionResult + "</pre>");
                                        }else{
                                            deviceDetails.put("EXECUTION_RESULT",executionResult);
                                        }
                                    } catch (Exception exp) {
                                        logger.log(Level.SEVERE, "Exception in DERestAPI execute command call.", exp);
                                    }
                                } else if(!jobj.has("IPADDRESS")) {
                                    noIPGiven = true;
                                } else if (!jobj.has("COMMAND")) {
                                    noShowCommand = true;
                                }
                            }  
                            else if(action.equals("GET_CONFIGURATION")) {
                                // Returns the latest running and startup configurations, each with
                                // its version metadata, under RUNNING_* and STARTUP_* keys.
                                if(jobj.has("IPADDRESS")) {
                                    String annotation = "";
                                    String approvedBy = "";
                                    String backedupBy = "";
                                    String changedBy = "";
                                    String changeType = "";
                                    String comments = "";
                                    int versionNumber = 0;
                                    Timestamp time = null;

                                    Long runningMaxVid; 
                                    Long startupMaxVid;
                                    try {
                                        SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);
                                        // One-slot id array, used for the running lookup and then
                                        // reused for the startup lookup.
                                        Long[] vids =  new Long[1];
                                        // Checked before any version lookup. An NCMException here
                                        // skips both lookups and is reported as
                                        // DEVICE_NO_CREDENTIAL, whatever its message.
                                        DeviceMgmtUtils.getInstance().performStatusCheck(resId);
                                        boolean runningConfNA = false, startupConfNA = false;
                                        try {
                                            // Any DataAccessException in this block, such as a
                                            // missing NCMConfigFileMaxVersion row, marks the
                                            // running configuration as not available. Other
                                            // exceptions are only logged, so the RUNNING keys can
                                            // be absent without RUNNING_NA being set.
                                            runningMaxVid = VersionUtils.getInstance().getMaxVersionId(resId, "Running");
                                            vids[0] = runningMaxVid.longValue();
                                            SelectQuery sq = new SelectQueryImpl(new Table("NCMVersion"));
                                            sq.addSelectColumn(new Column("NCMVersion", "*"));
                                            sq.setCriteria(new Criteria(new Column("NCMVersion","VERSION_ID"),vids[0] , QueryConstants.EQUAL));
                                            DataObject dO = persistence.get(sq);
                                            Row vRow = dO.getRow("NCMVersion");
                                            annotation = (String) vRow.get("ANNOTATION");
                                            approvedBy = (String) vRow.get("APPROVED_BY");
                                            backedupBy = (String) vRow.get("BACKEDUP_BY");
                                            changedBy = (String) vRow.get("CHANGED_BY");
                                            // CHANGE_TYPE 0 is reported as AUTHORIZED, and any
                                            // other value as UNAUTHORIZED.
                                            changeType = Integer.parseInt(vRow.get("CHANGE_TYPE").toString())==0?"AUTHORIZED":"UNAUTHORIZED";
                                            time = (Timestamp)vRow.get("TIMESTAMP");
                                            comments = (String) vRow.get("COMMENTS");
                                            versionNumber = Integer.parseInt(vRow.get("VERSION_NO").toString());
                                            DataObject dobj = selectQueryUtils.getConfigFileDetails(vids);
                                            Row runningVersionRow = dobj.getFirstRow("NCMVersion");
                                            Row configFileRow = dobj.getFirstRow("NCMConfigFile");
                                            String fileFormat = (String)configFileRow.get("FILE_FORMAT");
                                            String runningFileContents ="";
                                            // Only Text-format files are decoded, using the
                                            // platform default charset. Other formats return
                                            // VersionUtils' default binary-content text instead of
                                            // the file bytes.
                                            if("Text".equals(fileFormat)) {
                                                runningFileContents = new String(VersionUtils.getByteArrayFromStream((InputStream) runningVersionRow.get("FILE_CONTENTS")));
                                            } else {
                                                runningFileContents =  VersionUtils.getDefaultBinaryConfigContent();
                                            }
                                            deviceDetails.put("RUNNING", runningFileContents);
                                            deviceDetails.put("RUNNING_ANNOTATION", annotation);
                                            deviceDetails.put("RUNNING_APPROVED_BY", approvedBy);
                                            deviceDetails.put("RUNNING_BACKED_UP_BY", backedupBy);
                                            deviceDetails.put("RUNNING_CHANGED_BY", changedBy);
                                            deviceDetails.put("RUNNING_CHANGE_TYPE", changeType);
                                            deviceDetails.put("RUNNING_COMMENTS", comments);
                                            deviceDetails.put("RUNNING_BACKUP_TIME", time);
                                            deviceDetails.put("RUNNING_VERSION_NUMBER", versionNumber);
                                        } catch(DataAccessException daEx) {
                                            runningConfNA = true;
                                            logger.log(Level.SEVERE, "Exception when checking for get running configuration. ", daEx);
                                            if(daEx.getMessage().startsWith("No rows found for the table NCMConfigFileMaxVersion"))
                                                runningConfNA = true;
                                        } catch (Exception exp) {
                                            logger.log(Level.SEVERE, "Exception in DERestAPI get config call.", exp);
                                        }
                                        try {
                                            // Same lookup for the startup file. The metadata
                                            // variables above are overwritten here, so the
                                            // RUNNING_* values must already be in deviceDetails
                                            // before this runs.
                                            startupMaxVid = VersionUtils.getInstance().getMaxVersionId(resId, "Startup");
                                            vids[0] = startupMaxVid.longValue();
                                            DataObject dobj = selectQueryUtils.getConfigFileDetails(vids);
                                            Row startupVersionRow = dobj.getFirstRow("NCMVersion");
                                            Row startupconfigFileRow = dobj.getFirstRow("NCMConfigFile");
                                            String fileFormat = (String) startupconfigFileRow.get("FILE_FORMAT");
                                            String startupFileContents = "";
                                            SelectQuery sq = new SelectQueryImpl(new Table("NCMVersion"));
                                            sq.addSelectColumn(new Column("NCMVersion", "*"));
                                            sq.setCriteria(new Criteria(new Column("NCMVersion","VERSION_ID"),vids[0] , QueryConstants.EQUAL));
                                            DataObject dO = persistence.get(sq);
                                            Row vRow = dO.getRow("NCMVersion");
                                            annotation = (String) vRow.get("ANNOTATION");
                                            approvedBy = (String) vRow.get("APPROVED_BY");
                                            backedupBy = (String) vRow.get("BACKEDUP_BY");
                                            changedBy = (String) vRow.get("CHANGED_BY");
                                            changeType = Integer.parseInt(vRow.get("CHANGE_TYPE").toString())==0?"AUTHORIZED":"UNAUTHORIZED";
                                            comments = (String) vRow.get("COMMENTS");
                                            time = (Timestamp)vRow.get("TIMESTAMP");
                                            versionNumber = Integer.parseInt(vRow.get("VERSION_NO").toString());
                                            if("Text".equals(fileFormat)) {
                                                startupFileContents = new String(VersionUtils.getByteArrayFromStream((InputStream) startupVersionRow.get("FILE_CONTENTS")));
                                            } else {
                                                startupFileContents =  VersionUtils.getDefaultBinaryConfigContent();
                                            }
                                            deviceDetails.put("STARTUP", startupFileContents);
                                            deviceDetails.put("STARTUP_ANNOTATION", annotation);
                                            deviceDetails.put("STARTUP_APPROVED_BY", approvedBy);
                                            deviceDetails.put("STARTUP_BACKED_UP_BY", backedupBy);
                                            deviceDetails.put("STARTUP_CHANGED_BY", changedBy);
                                            deviceDetails.put("STARTUP_CHANGE_TYPE", changeType);
                                            deviceDetails.put("STARTUP_COMMENTS", comments);
                                            deviceDetails.put("STARTUP_BACKUP_TIME", time);
                                            deviceDetails.put("STARTUP_VERSION_NUMBER", versionNumber);
                                        } catch(DataAccessException daEx) {
                                            startupConfNA = true;
                                            logger.log(Level.SEVERE, "Exception when checking for get startup configuration. ", daEx);
                                            if(daEx.getMessage().startsWith("No rows found for the table NCMConfigFileMaxVersion"))
                                                startupConfNA = true;
                                        } catch (Exception exp) {
                                            logger.log(Level.SEVERE, "Exception in DERestAPI get config call.", exp);
                                        }
                                        // When both sides are missing, CONFIGURATION_NA goes under
                                        // the IP key. When only one is missing, that side's
                                        // content key is replaced with STARTUP_NA or RUNNING_NA,
                                        // and the other side's fields stay.
                                        if (startupConfNA && runningConfNA) {
                                            deviceDetails.put(ipAddress, CONFIGURATION_NA);
                                        } else if (startupConfNA) {
                                            deviceDetails.put("STARTUP", STARTUP_NA);
                                        } else if (runningConfNA) {
                                            deviceDetails.put("RUNNING" , RUNNING_NA);
                                        }
                                    } catch(NCMException ncmEx) {
                                        logger.log(Level.SEVERE, "Exception in DERestAPI Backup Config call.", ncmEx);
                                        status = ncmEx.getMessage();
                                        deviceDetails.put(ipAddress, DEVICE_NO_CREDENTIAL);
                                    } catch (Exception exp) {
                                        logger.log(Level.SEVERE, "Exception in DERestAPI get config call.", exp);
                                    }
                                } else {
                                    noIPGiven = true;
                                }
                            }
                            else if((action.equals("EXECUTE_TEMPLATE") || (action.equals("GET_TEMPLATE_NAMES")))) {
                                // Both actions first load every custom template.
                                // GET_TEMPLATE_NAMES returns each name mapped to its variables,
                                // and EXECUTE_TEMPLATE reuses the collected name list to check the
                                // requested template.
                                Row templRow = null;
                                String contents = null;
                                ArrayList templateVariableList = new ArrayList();
                                ArrayList templateNameList = new ArrayList();
                                DataObject customDO = null;
                                try {
                                    customDO = CustomTemplateUtil.getInstance().getAllCustomTemplates();
                                    int startIndex;
                                    int endIndex;
                                    String tempName = null;
                                    Iterator itr = customDO.getRows("NCMTemplate");
                                    while(itr.hasNext()) {
                                        templRow = (Row) itr.next();
                                        tempName = (String) templRow.get("TEMPLATE_NAME");
                                        contents = new String(VersionUtils.getByteArrayFromStream((InputStream) templRow.get("TEMPLATE_CONTENTS"))); 
                                        templateNameList.add(tempName);
                                        // A fresh list is made for each template, so each
                                        // template's variable names are collected separately.
                                        templateVariableList = new ArrayList();
                                        // Variables are the text between a pair of % signs,
                                        // without the delimiters and without repeats. For "set %A%
                                        // to %B% and %A%", the first pair is at 4 and 6 and gives
                                        // A; the search resumes at 7 and finds B between 11 and
                                        // 13; the last A is skipped, giving [A, B]. An unmatched
                                        // final % ends the scan.
                                        startIndex = contents.indexOf("%");
                                        while(startIndex != -1) {
                                            endIndex = contents.indexOf("%", startIndex+1);
                                            if(endIndex == -1) break;
                                            String var = contents.substring(startIndex+1, endIndex);
                                            if(!templateVariableList.contains(var)){
                                                templateVariableList.add(var);
                                            }
                                            startIndex = contents.indexOf("%", endIndex+1);
                                        }
                                        if(action.equals("GET_TEMPLATE_NAMES")) {
                                            if(!templateVariableList.isEmpty()) {
                                                deviceDetails.put(tempName,templateVariableList);
                                            } else {
                                                // A template without variables is mapped to a fixed
                                                // message string instead of an empty list.
                                                deviceDetails.put(tempName,"No variables for this template");
                                            }
                                        }
                                    }
                                } catch (Exception exp) {
                                    // Any failure while loading templates records ERROR.
                                    // GET_TEMPLATE_NAMES returns it inside deviceDetails along
                                    // with whatever names were added before the failure, and
                                    // EXECUTE_TEMPLATE reports INTERNAL_ERROR for it when the
                                    // requested template was among those loaded.
                                    deviceDetails.put("ERROR",INTERNAL_ERROR);
                                }
                                if(action.equals("EXECUTE_TEMPLATE")) {
                                    if(jobj.has("IPADDRESS") && jobj.has("TEMPLATE_NAME")) {
                                        String tempNA="";
                                        boolean noTemp_variables = false;
                                        try{
                                            DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
                                            // The device must pass the status check before the
                                            // template is looked up. An NCMException here becomes
                                            // DEVICE_NO_CREDENTIAL under the IP.
                                            deviceMgmtUtils.performStatusCheck(resId);
                                            String templateName = jobj.getString("TEMPLATE_NAME");
                                            templateVariableList  = new ArrayList();
                                            // A name not among the loaded custom templates gives
                                            // WRONG_TEMPLATE_NAME, and the check at the end of
                                            // this try sends that reply at once.
                                            if(templateNameList.contains(templateName)) {
                                                String templateVariables = "";
                                                SelectQueryImpl sq = new SelectQueryImpl(new Table("NCMTemplate"));
                                                sq.addSelectColumn(new Column("NCMTemplate","*"));
                                                sq.setCriteria(new Criteria(new Column("NCMTemplate","TEMPLATE_NAME") , templateName , QueryConstants.EQUAL));
                                                DataObject dobj = persistence.get(sq);
                                                // The chosen template's contents are read again from
                                                // NCMTemplate by name for the variable check below.
                                                contents = new String(VersionUtils.getByteArrayFromStream((InputStream) dobj.getFirstValue("NCMTemplate","TEMPLATE_CONTENTS")));
                                                int startIndex = contents.indexOf("%");
                                                // Parses the template contents and collects the template variables, keeping the % delimiters.
                                                while(startIndex != -1) {
                                                    int endIndex = contents.indexOf("%", startIndex+1);
                                                    if(endIndex == -1) break;
                                                    String var = contents.substring(startIndex, endIndex+1);
                                                    if(!templateVariableList.contains(var)) {
                                                        templateVariableList.add(var);
                                                    }
                                                    startIndex = contents.indexOf("%", endIndex+1);
                                                }
                                                // A template with variables needs a
                                                // TEMPLATE_VARIABLES field, which may be empty.
                                                // Without that field the reply is
                                                // MISSING_TEMPLATE_VARIABLES.
                                                if(!templateVariableList.isEmpty() && !jobj.has("TEMPLATE_VARIABLES")) {
                                                    noTemp_variables = true;
                                                    jsonResponse.put("response",MISSING_TEMPLATE_VARIABLES);
                                                } else {
                                                    if(jobj.has("TEMPLATE_VARIABLES")) {
                                                        templateVariables = jobj.getString("TEMPLATE_VARIABLES");
                                                        // An empty TEMPLATE_VARIABLES skips the name check,
                                                        // so execution goes ahead with an empty variable
                                                        // string.
                                                        if(!templateVariables.equals("")) {
                                                            // Entries are name=value pairs separated by commas.
                                                            // Each entry is cut down to its name, and an entry
                                                            // without "=" becomes an empty name; for
                                                            // "HOST=r1,PORT=22" the names are HOST and PORT.
                                                            String[] variables = templateVariables.split(",");
                                                            for(int i=0; i < variables.length; i++) {
                                                                variables[i] = variables[i].indexOf("=") == -1 ? "" : variables[i].substring(0, variables[i].indexOf("="));
                                                            }
                                                            // Matching the received params from the API request against the template's variables;
                                                            // if more params are needed then it alerts the user
                                                            ArrayList variableList = new ArrayList(Arrays.asList(variables));
                                                            String[] origVariableList = (String[])templateVariableList.toArray(new String[templateVariableList.size()]);
                                                            for(String s : origVariableList) {
                                                                // Strips the % delimiters before comparing. With
                                                                // template variables %HOST%, %PORT% and %VLAN% and
                                                                // supplied names HOST and PORT, tempNA becomes
                                                                // "VLAN, ". The message then drops the trailing
                                                                // comma and space, so it ends in "completion VLAN".
                                                                s = s.substring(1, s.length()-1);
                                                                if(!variableList.contains(s))
                                                                    tempNA = tempNA+s+", ";
                                                            }
                                                        }
                                                    }
                                                    if(tempNA.length() > 0) {
                                                        jsonResponse.put("response","The template execution needs these arguments for completion "+ tempNA.substring(0,tempNA.length()-2));  
                                                    }
                                                    else {
                                                        List resourceIds = new ArrayList();
                                                        // resId is set here because EXECUTE_TEMPLATE is not
                                                        // in the no-device list.
                                                        resourceIds.add(new Long(resId));
                                                        // executeTemplate runs the template on this one
                                                        // device for the acting user. Its reply object must
                                                        // hold DEVICE_RESPONSE and OPERATION_STATUS as
                                                        // strings; otherwise the reads below fail into the
                                                        // general catch, which gives INTERNAL_ERROR under
                                                        // the IP.
                                                        JSONObject apiReturnObj = APIUtil.getInstance().executeTemplate(templateName, templateVariables, userName, resourceIds);
                                                        String deviceResponseString = (String)apiReturnObj.get("DEVICE_RESPONSE");
                                                        String operationStatus = (String)apiReturnObj.get("OPERATION_STATUS");
                                                        if(jobj.has("IS_FROM_OPM")){
                                                            isFromOPM = (Boolean)jobj.get("IS_FROM_OPM");
                                                        }
                                                        if(isFromOPM){
                                                            // Turns the marker-delimited device output into an
                                                            // HTML table; see getHtmlFormattedResult.
                                                            deviceResponseString = getHtmlFormattedResult(deviceResponseString);
                                                        }
                                                        deviceDetails.put("DEVICE_RESPONSE",deviceResponseString);
                                                        deviceDetails.put("OPERATION_STATUS",operationStatus);
                                                    }
                                                    // An ERROR recorded while loading templates takes
                                                    // precedence: the reply becomes INTERNAL_ERROR even
                                                    // though the template has run.
                                                    if(deviceDetails.has("ERROR")) {
                                                        jsonResponse.put("response",INTERNAL_ERROR);
                                                    }
                                                }
                                            } else {
                                                jsonResponse.put("response",WRONG_TEMPLATE_NAME);
                                            }
                                            // Each failure case is answered here with jsonResponse
                                            // alone, dropping deviceDetails. On success the method
                                            // falls through to the closing block, which sends
                                            // deviceDetails.
                                            if(deviceDetails.has("ERROR") || tempNA.length() > 0 || noTemp_variables || !templateNameList.contains(templateName)) {
                                                result = jsonResponse.toString();
                                                out.println(result);
                                                out.flush();
                                                out.close();
                                                return;
                                            }
                                        } catch(NCMException ncmEx) {
                                            logger.log(Level.SEVERE, "Exception in DERestAPI Template Execution call.", ncmEx);
                                            status = ncmEx.getMessage();
                                            deviceDetails.put(ipAddress, DEVICE_NO_CREDENTIAL);
                                        } catch (Exception exp) {
                                            logger.log(Level.SEVERE, "Exception in DERestAPI execute template call.", exp);
                                            deviceDetails.put(ipAddress, INTERNAL_ERROR);
                                        }
                                    } else if(!jobj.has("IPADDRESS")) {
                                        noIPGiven = true;
                                    } else if(!jobj.has("TEMPLATE_NAME")) {
                                        noTempName = true;
                                    }
                                }
                            }
                            else if(action.equals("GET_DIFF")) {
                              // Returns up to RANGE recent changes of the device, each rendered as
                              // an HTML table that compares the change with the version before it.
                              boolean runningConfigNA = false, startupConfigNA = false;
                              if(jobj.has("IPADDRESS")) {
                                      try {
                                              // Only probes whether a version exists. A
                                              // DataAccessException with the
                                              // NCMConfigFileMaxVersion message marks that side
                                              // missing, a DataAccessException with another
                                              // message is ignored, and other exception types go
                                              // to the outer catch.
                                              VersionUtils.getInstance().getMaxVersionId(resId, "Running");
                                      } catch(DataAccessException daEx) {
                                              if(daEx.getMessage().startsWith("No rows found for the table NCMConfigFileMaxVersion"))
                                                      runningConfigNA = true;
                                      }
                                      try {
                                              VersionUtils.getInstance().getMaxVersionId(resId, "Startup");
                                      } catch(DataAccessException daEx) {
                                              if(daEx.getMessage().startsWith("No rows found for the table NCMConfigFileMaxVersion"))
                                                      startupConfigNA = true;
                                      }
                                      // Only when both sides are missing is the diff refused; with
                                      // one side present the diff is still built from the recent
                                      // changes.
                                      if(runningConfigNA && startupConfigNA) {
                                              jsonResponse.put("response",CONFIGURATION_NA_FOR_DIFF);
                                      }
                                      else {
                                              try {                                           
                                                      SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);
                                                      // Defaults to 5 when the request has no RANGE.
                                                      // getInt throws for a non-numeric value, which is
                                                      // caught below and leaves the reply empty.
                                                      int range = 5;
                                                      if(jobj.has("RANGE"))
                                                              range = jobj.getInt("RANGE");
                                                      DataObject recentChangesDO = APIUtil.getInstance().getRecentChanges(resId, range);
                                                      ArrayList mainVersionOrder = new ArrayList();
                                                      ArrayList previousVersionOrder = new ArrayList();
                                                      Long currentVersionId = null;
                                                      Long previousVersionId=null;
                                                      Iterator it=null;
                                                      it = recentChangesDO.get("NCMVersion", "VERSION_ID");
                                                      // Each recent version is paired with its
                                                      // predecessor. Versions without one are dropped, so
                                                      // the two lists stay aligned by index.
                                                      while(it.hasNext()) {
                                                              currentVersionId = (Long) it.next();
                                                              previousVersionId = selectQueryUtils.getPreviousVersionId(currentVersionId);
                                                              if (previousVersionId != null) {
                                                              mainVersionOrder.add(currentVersionId);
                                                              previousVersionOrder.add(previousVersionId);
                                                              }
                                                      }                      
                                                      JSONObject jsonOb = null;
                                                      JSONArray jesonarray = new JSONArray();
                                                      int diffNumber;
                                                      RecentConfigChangesData previousVersionData,displayVersionData;
                                                      String fileType, changedBy1, changedBy2, createdOn1, createdOn2, annotation1, annotation2;
                                                      int versionNo1, versionNo2;
                                                      Vector firstDiff, secondDiff, file1Contents, file2Contents;
                                                      Vector<String> showStatus;
                                                      Long displayVersionId;
                                                      String val;
                                                      String rowData;
                                                      String val1;
                                                      String rowData1;
                                                      String styleClass;
                                                      String styleClass1;
                                                      int jjToShow, jj ,kkToShow;
                                                      // Current ids and then previous ids go into one
                                                      // array, so all version details come back from a
                                                      // single call; for the pairs (12, 11) and (9, 8) the
                                                      // array is [12, 9, 11, 8].
                                                      ArrayList tmpArrayList =  new ArrayList();
                                                      tmpArrayList.addAll(mainVersionOrder);
                                                      tmpArrayList.addAll(previousVersionOrder);
                                                      Long[] versionIds = new Long[mainVersionOrder.size()+previousVersionOrder.size()];
                                                      versionIds = (Long[]) tmpArrayList.toArray(versionIds);
                                                      HashMap versionDetails = APIUtil.getInstance().getVersionDetails(versionIds);
                                                      StringBuffer configDiffBuffer = new StringBuffer();
                                                      // When there are no usable pairs, the reply holds a
                                                      // single localized no-configuration table instead of
                                                      // diffs.
                                                      if((mainVersionOrder.size() <= 0)) {
                                                              configDiffBuffer.append("<table width='98%'  border='0' cellspacing='0' cellpadding='0'  align='center'><tr align='left' height='50' valign='middle'><td colspan='2' class=\"grey_Code\" align='center'><strong>"+I18N.getMsg("jsp.commonstr.NoConfig")+"</strong></td></tr></table>");
                                                      }
                                                      StringBuffer toReturn = new StringBuffer();
                                                      for(int i=0; i<mainVersionOrder.size(); i++) {
                                                              previousVersionId = (Long)previousVersionOrder.get(i);
                                                              displayVersionId =  (Long)mainVersionOrder.get(i);
                                                              previousVersionData = (RecentConfigChangesData)versionDetails.get(previousVersionId);
                                                              displayVersionData = (RecentConfigChangesData)versionDetails.get(displayVersionId);

                                                              byte[] previousVersionContents   =  previousVersionData.fileContents;
                                                              byte[] versionDisplayContents    =  displayVersionData.fileContents;
                                                              // Both files are compared using the device's
                                                              // personality, which is looked up for each pair.
                                                              String personality               =  NCMServerUtil.getPersonality(resId);
                                                              Row rpk = new Row("Resources");
                                                              rpk.set("RESOURCEID", resId);
                                                              String resourceName = (String) persistence.get("Resources", rpk).getFirstValue("Resources", "RESOURCENAME");                                        
                                                              // getDiff compares the previous file with the
                                                              // current one, and the context-specific pass then
                                                              // reworks its result. The map's vectors give the
                                                              // lines of each file, a marker per line for each
                                                              // side, and a show entry per row.
                                                              HashMap diffMap = VersionUtils.getDiff(previousVersionContents, versionDisplayContents, personality, personality);
                                                              diffMap  = VersionUtils.getContextSpecificDiff(diffMap,  personality);
                                                              diffMap  = VersionUtils.getContextSpecificDiff(diffMap,  personality);
                                                              file1Contents =   (Vector) diffMap.get("firstFile");
                                                              file2Contents =   (Vector) diffMap.get("secondFile");
                                                              firstDiff =  (Vector) diffMap.get("firstDiff");
                                                              secondDiff =  (Vector) diffMap.get("secondDiff");
                                                              showStatus =  (Vector) diffMap.get("showStatus");              
                                                              // Changes are numbered from 1 in each table heading.
                                                              diffNumber = i + 1;
                                                              fileType = previousVersionData.fileType;
                                                              changedBy1 = previousVersionData.changedBy;
                                                              changedBy2 = displayVersionData.changedBy;
                                                              createdOn1 = previousVersionData.timeStamp+"";
                                                              createdOn2 = displayVersionData.timeStamp+"";
                                                              annotation1 = previousVersionData.annotation;
                                                              annotation2 = displayVersionData.annotation;
                                                              versionNo1 = previousVersionData.versionNo;
                                                              versionNo2 = displayVersionData.versionNo;
                                                              // Annotations are escaped and user names
                                                              // HTML-encoded before they go into the markup; the
                                                              // file type, timestamps and version numbers are
                                                              // inserted as they are.
                                                              annotation1 = WebClientUtil.getEscapedString(annotation1) ; 
                                                              annotation2 = WebClientUtil.getEscapedString(annotation2) ;
                                                              changedBy1 = IAMEncoder.encodeHTML(changedBy1) ;
                                                              changedBy2 = IAMEncoder.encodeHTML(changedBy2) ;

                                                              toReturn.append("<table width=\"430px\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"diff_table_border\" align=\"center\"><tr><td colspan=\"2\" class=\"tableHeader\">"+I18N.getMsg("jsp.commonstr.Change")+diffNumber+":"+fileType+"</td>\n"+
                                                                      "</tr><tr>");
                                                              toReturn.append(" <tr><td colspan=\"2\"><table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\" class=\"ver_back\"> <tr><td width=\"10%\" nowrap><strong>"+I18N.getMsg("jsp.commonstr.ChangedBy")+"</strong></td>\n"+     
                                                                      " <td width=\"2%\">:</td> <td width=\"38%\" class=\"diff_left\">"+changedBy1+"</td>\n"+
                                                                      "  <td width=\"10%\" nowrap><strong>"+I18N.getMsg("jsp.commonstr.ChangedBy")+"</strong></td>"+
                                                                      " <td width=\"2%\">:</td> <td width=\"38%\">"+changedBy2+"</td>\n</tr>");
                                                              toReturn.append(" <tr><td><strong>"+I18N.getMsg("jsp.commonstr.CreatedOn")+"</strong></td>\n <td>:</td>\n"+
                                                                      " <td class=\"diff_left\">"+createdOn1+" </td>"+
                                                                      " <td><strong> "+I18N.getMsg("jsp.commonstr.CreatedOn")+"</strong></td>"+
                                                                      " <td>:</td> <td> "+createdOn2+"</td></tr>"+
                                                                      " <tr><td align=\"left\"  valign=\"top\"><strong>"+I18N.getMsg("jsp.commonstr.VersionNo")+"</strong></td>"+
                                                                      " <td>:</td>  <td class=\"diff_left\" >"+versionNo1+"</td>\n"+
                                                                      "     <td align=\"left\" valign=\"top\"><strong>"+I18N.getMsg("jsp.commonstr.VersionNo")+"</strong></td>\n"+
                                                                      " <td>:</td> <td>"+versionNo2+"</td>\n </tr>" +
                                                                      "<tr><td><strong>"+I18N.getMsg("jsp.commonstr.Annotation")+"</strong></td>\n <td>:</td>\n"+
                                                                      " <td class=\"diff_left\">"+annotation1+" </td>"+
                                                                      " <td><strong> "+I18N.getMsg("jsp.commonstr.Annotation")+"</strong></td>"+
                                                                      " <td>:</td> <td>"+annotation2+"</td></tr>");
                                                              toReturn.append("</table><tr>"); 
                                                              // Placing the diff result within the inner table tag
                                                              toReturn.append("<td valign=\"top\" >  <table width=\"100%\" border=\"0\" cellspacing=\"0px\"  cellpadding=\"6\" class=\"ver_diff_back\" >");
                                                              // jj counts every row, shown or not, so the line
                                                              // number printed on both sides is the row's index
                                                              // plus one in the aligned diff. Only rows whose show
                                                              // entry is longer than two characters are rendered.
                                                              jj=0;
                                                              for (Iterator it1 = showStatus.iterator(); it1.hasNext();) {
                                                                      String showData = (String) it1.next();
                                                                      if(showData.length()>2) {
                                                                              val = (String)firstDiff.elementAt(jj);
                                                                              rowData = IAMEncoder.encodeHTML((String)file1Contents.get(jj));
                                                                              // getStyleClass turns the row's diff marker into an
                                                                              // inline background style.
                                                                              styleClass = getStyleClass(val);
                                                                              jjToShow = jj+1;
                                                                              toReturn.append("<tr> <td width=\"6%\" style=\""+styleClass+"\">"+jjToShow+"</td>"+
                                                                                      "<td width=\"44%\" style=\""+styleClass+"\">"+rowData+"</td>\n");
                                                                              val1 = (String)secondDiff.elementAt(jj);
                                                                              rowData1 = IAMEncoder.encodeHTML((String)file2Contents.get(jj));
                                                                              styleClass1 = getStyleClass(val1);
                                                                              kkToShow = jj+1;
                                                                              toReturn.append(" <td width=\"6%\" style=\""+styleClass1+" border-left:1px solid #4891C6\">"+kkToShow+"</td>"+
                                                                                      "<td width=\"44%\" style=\""+styleClass1+"\">"+rowData1+"</td>\n</tr>\n");                                                      
                                                                      }
                                                                      jj++;
                                                              }
                                                              toReturn.append("</table>");
                                                              toReturn.append("</table>");
                                                              toReturn.append("<br><br>");
                                                      }

                                                      // The reply is
                                                      // {"response":{"CONFIG_DIFF":"<html>"}}. If anything
                                                      // in this block throws, it is logged and the reply
                                                      // is an empty object.
                                                      configDiffBuffer.append(toReturn.toString());                    
                                                      jsonOb = new JSONObject();
                                                      jsonOb.put("CONFIG_DIFF" , configDiffBuffer.toString());
                                                      jsonResponse.put("response",jsonOb);
                                              } catch (Exception exp) {
                                                 exp.printStackTrace();
                                                logger.log(Level.SEVERE, "Exception in DERestAPI config diff call.", exp);
                                              }
                                      }
                                      // Writes the reply and returns without going through the
                                      // closing block.
                                      result = jsonResponse.toString();
                                      out.println(result);
                                      out.flush();
                                      out.close();
                                      return;
                              } else {
                                      noIPGiven = true;
                              }
                            } else {
                                // Reached only with a known device. An unknown action name with an
                                // IP that matches no device is answered by the else branch below
                                // as DEVICE_NA instead.
                                wrongActionName = true;
                            }
                        } else {
                            // A device-bound action without a known device. No IPADDRESS gives
                            // MISSING_IPADDRESS, and an unmatched address maps to DEVICE_NA as the
                            // string "3304" under that address.
                            if(!jobj.has("IPADDRESS")) {
                                noIPGiven = true;
                            } else {
                                status = Integer.toString(DEVICE_NA);
                                deviceDetails.put(ipAddress, status);
                            }
                        }
                        // Only the first flag in this order is reported. With no flag set, the
                        // collected deviceDetails becomes the response, even when it is empty.
                        if(noIPGiven) {
                            jsonResponse.put("response",MISSING_IPADDRESS);
                        } else if(noShowCommand) {
                            jsonResponse.put("response",MISSING_COMMAND);
                        } else if(noTempName) {
                            jsonResponse.put("response",MISSING_TEMPLATE_NAME);
                        }  else if(wrongActionName) {
                            jsonResponse.put("response", WRONG_ACTION);
                        } else {
                            jsonResponse.put("response", deviceDetails);
                        }
                    } else {
                        // An invalid key is rejected here, after the IP lookup has already run.
                        jsonResponse.put("response",AUTHENTICATION_FAILURE);
                    }
                } else if(!jobj.has("API_KEY")) {
                    jsonResponse.put("response", MISSING_APIKEY);
                } else if(!jobj.has("ACTION")) {
                    jsonResponse.put("response", MISSING_ACTION);
                }
            }
            // Common write path: the reply is written as one JSON line, and the writer is then
            // closed.
            result = jsonResponse.toString();
            out.println(result);
            out.flush();
            out.close();
            return;
        }
        catch(Exception e){
            // Any exception not caught inside a branch, including a malformed body, is logged and
            // answered with a hand-built INTERNAL_ERROR object.
            logger.log(Level.SEVERE, "Exception in DERestAPI call." , e);
            e.printStackTrace();
            out.println("{\"response\":" + INTERNAL_ERROR + "}");
            out.flush();
        }
    }

    /**
     * This method is used to return the HTML tagged result for RESTAPI requests
     * coming from OPM.
     *
     * @param deviceResponseString Device Response String
     * @return HTML tagged string that contains device response.
     */
    private String getHtmlFormattedResult(String deviceResponseString) throws Exception {
        // Working copy consumed from the front: each pass cuts off the response block and then the
        // command block it has just read.
        String newContent = deviceResponseString;
        String resultString = " <table>";
        int responseStartIndex;
        int responseEndIndex;
        int nextResponseStartIndex;
        int commandStartIndex;
        int commandEndIndex;

        // Each pass renders one response block and the command that follows it. The loop ends when
        // neither a response start marker nor a command start marker is left.
        while(true){

            // All four positions are taken on the text as it is before this pass cuts anything
            // from it.
            responseStartIndex = newContent.indexOf("[RESPONSE_START]");
            responseEndIndex = newContent.indexOf("[RESPONSE_END]");
            commandStartIndex = newContent.indexOf("[COMMAND_START]");
            commandEndIndex = newContent.indexOf("[COMMAND_END]");

            String deviceResponse = "";
            String command = "";
            String commandCSS = "green_Code";

            if(responseStartIndex <=-1 && commandStartIndex <=-1){
                break;
            }

            // Where the following response starts, searched from the current response's end
            // marker; it is compared with the command position below to choose the layout.
            nextResponseStartIndex = newContent.indexOf("[RESPONSE_START]",responseEndIndex);

            if(responseStartIndex > -1){
                // The offsets 16 and 14 are the lengths of "[RESPONSE_START]" and
                // "[RESPONSE_END]". A start marker without a matching end marker makes substring
                // throw, which the template branch reports as INTERNAL_ERROR.
                deviceResponse = newContent.substring(responseStartIndex+16,responseEndIndex);
                newContent = newContent.substring(responseEndIndex+14,newContent.length());
            }

            // The response text is split into rows by CustomTemplateUtil, and each element becomes
            // one table row.
            ArrayList list = CustomTemplateUtil.getInstance().getDeviceResponseAsList(deviceResponse);

            if(commandStartIndex > -1){
                commandCSS = "green_Code";
                // The command markers are searched again because newContent was shortened above.
                // The offsets 15 and 13 are the lengths of "[COMMAND_START]" and "[COMMAND_END]".
                int newCommandStartIndex = newContent.indexOf("[COMMAND_START]");
                int newCommandEndIndex = newContent.indexOf("[COMMAND_END]");
                command = newContent.substring(newCommandStartIndex+15,newCommandEndIndex);
                newContent = newContent.substring(newCommandEndIndex+13,newContent.length());

                // The enable-mode marker is shown as a localized message with its own style class
                // instead of as a command.
                if(command.equals("LOGGED_INTO_ENABLE_MODE")){
                    command = I18N.getMsg("jsp.commonstr.EnteredInto");
                    commandCSS = "enableMode_Code";
                }
            }

            String printableResponse = "";

            for(int i = 0; i< list.size();i++){
                printableResponse = (String) list.get(i);
                // Only the last response row carries the command. If the command starts after the
                // next response, it gets its own row after a blank row; otherwise it is appended
                // to the last row. For "[RESPONSE_START]ok[RESPONSE_END][COMMAND_START]show
                // ver[COMMAND_END]" there is no next response, so that index is -1; the command at
                // 32 is greater, so "ok", a blank row and the bold "show ver" each get a row.
                if(i == (list.size() - 1)){

                    if(commandStartIndex > nextResponseStartIndex){
                        resultString = resultString +
                                " <tr><td><span class=\"grey_Code\">"+printableResponse + "</span></td></tr>"+
                                "<tr><td>&nbsp;</td></tr>"+
                                "<tr><td><span class=\"" + commandCSS +"\" ><B>" +command+"</B></span></td></tr>";
                    }
                    else{
                        resultString = resultString +
                                " <tr><td> <span class=\"grey_Code\">"+printableResponse + "</span><span class=\"" + commandCSS +"\"><B>" +command+"</B></span></td></tr>";

                    }
                }
                else{
                    // Rows before the last are plain response rows without a command.
                    resultString = resultString +
                            " <tr><td> <span class=\"grey_Code\" >"+printableResponse +"</span></td></tr>";
                }
            }

        }

        // An empty input replaces the whole result with one localized header row before the
        // closing tag is added.
        if(deviceResponseString.equals("")){
            resultString = "<tr>\n" +
                    "             <td> <span class=\"grey_Code\"><b>" + I18N.getMsg("jsp.configtemplates.custom.ExecutionResult.DeviceResponse") + "</b></span></td>\n" +
                    "          </tr>";
        }

        resultString = resultString + "</table>";

        return resultString;
    }

    /**
     * Utility method for getting background color based on the row color
     * @param   val diff marker of the row
     * @return  String containing background color
     */
    private String getStyleClass(String val) {
        // Default background for unmarked rows. The markers "3", "2" and "1" each get their own
        // background, and val must not be null because equals is called on it.
        String styleClass = "background-color: #F7F7F7;";
        if(val.equals("3")) {
            styleClass =  "background-color: #BAC1FF;";
        } else if(val.equals("2")) {
            styleClass =  "background-color: #FAC1C1;";
        } else if (val.equals("1")){
            styleClass =  "background-color: #C5EEAF;";
        }
        return styleClass;
    }

    /**
     * Replaces the rebranding record with one built from the request and, when PRODUCTNAME is
     * given, sets that name as the NCMContainer view title. Returns REBRANDING_SUCCESS, or
     * REBRANDING_FAILURE when COMPANYNAME is missing or any step throws.
     */
    private static int updateRebranding(JSONObject jobj)
    {
        try{
            if(!jobj.has("COMPANYNAME"))
                return REBRANDING_FAILURE;
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            // Existing NCMRebranding rows matching the "*" LIKE pattern on COMPANYNAME are deleted
            // first, before the new row is added. Only the fields present in the request are set
            // on the new row.
            Criteria delCriteria = new Criteria(new Column("NCMRebranding" , "COMPANYNAME"), "*" , QueryConstants.LIKE);
            persistence.delete(delCriteria);
            // The view configuration row is fetched whether or not the title changes, and it is
            // written back below in either case.
            Criteria titleCriteria = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), "NCMContainer" , QueryConstants.EQUAL);
            DataObject viewConfigDO = persistence.get("ViewConfiguration" , titleCriteria);
            Row viewConfigRow =  viewConfigDO.getFirstRow("ViewConfiguration");
            DataObject rebrandDO = new WritableDataObject();
            Row rebrandRow = new Row("NCMRebranding");
            rebrandRow.set("COMPANYNAME" , jobj.getString("COMPANYNAME"));
            if(jobj.has("BRANDNAME"))
                rebrandRow.set("BRANDNAME" , jobj.getString("BRANDNAME"));
            if(jobj.has("PRODUCTNAME")){
                rebrandRow.set("PRODUCTNAME", jobj.getString("PRODUCTNAME"));
                viewConfigRow.set("TITLE", jobj.getString("PRODUCTNAME"));
            }
            if(jobj.has("EMAILID"))
                rebrandRow.set("EMAILID", jobj.getString("EMAILID"));
            // The request field PHNUMBER is stored in the PHONENUMBER column.
            if(jobj.has("PHNUMBER"))
                rebrandRow.set("PHONENUMBER", jobj.getString("PHNUMBER"));
            if(jobj.has("WEBSITE"))
                rebrandRow.set("WEBSITE", jobj.getString("WEBSITE"));
            // The delete and the title update are issued before the new rebranding row is added.
            viewConfigDO.updateRow(viewConfigRow);
            persistence.update(viewConfigDO);
            rebrandDO.addRow(rebrandRow);
            persistence.add(rebrandDO);
            // The message helper is refreshed and the cache cleared after the tables change, so
            // later reads see the new branding.
            NCMMessageUtil.getInstance().updateRebrandingObject();
            CacheManager.getCacheRepository().clearCachedData();
        } catch(Exception ee){
            ee.printStackTrace();
            return REBRANDING_FAILURE;
        }
        return REBRANDING_SUCCESS;
    }

    /**
     * Resolves a host name or IP to its resource id and sets its managed flag: "MANAGE" sets it,
     * and any other value clears it. Returns true on success and false on any exception, which is
     * logged only at FINEST.
     */
    public boolean updateMRStatus(String hostName, String newStatus)
    {
        Criteria cri;
        boolean status;

        try {
            long resourceId = NCMTopoUtil.getInstance().getResourceId(hostName);
            cri = new Criteria(new Column("Resources", "RESOURCEID"), Long.valueOf(resourceId), QueryConstants.EQUAL);
            if(newStatus.equals("MANAGE"))
            {
                updateMRStatus(cri, true);    
            }
            else
            updateMRStatus(cri, false);
            status = true;
        }catch(Exception e) {
            logger.log(Level.FINEST,"Exception while updating Resource"+ hostName,e);
            status = false;

        }
        return status;
    }
    
    /**
     * Loads the Resources and ManagedStateHolder rows matching the criteria, sets MANAGED on every
     * ManagedStateHolder row, and saves them. Only after the save is each updated row passed to
     * DeviceMgmtUtils.updateResourceState.
     */
    private void updateMRStatus(Criteria cri, boolean newStatus) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        Persistence persistenceLite = (Persistence) BeanUtil.lookup("PersistenceLite");
        ArrayList tableList = new ArrayList();
        tableList.add("Resources");
        tableList.add("ManagedStateHolder");
        DataObject dataObject = persistence.get(tableList, cri);
        // The new value is set on all ManagedStateHolder rows in the data object at once, so a
        // criteria matching several resources changes them all.
        dataObject.set("ManagedStateHolder", "MANAGED", newStatus);
        persistence.update(dataObject);
        for (Iterator it = dataObject.getRows("ManagedStateHolder"); it.hasNext();) {
            DeviceMgmtUtils.getInstance().updateResourceState((Row) it.next());
        }
        logger.finest("Managed Property of Resources with the Criter : "+ cri+" were set to :"+newStatus);     
    }
}
