/*
 * Serves the credential-provider (PAM) REST calls: each public handler reads its request
 * parameters, drives the shared CredentialProvider instance or queries the PAM tables, and sends
 * one map back through params.resp.sendMapResponse. The handlers that change settings (configure,
 * generateAppToken, updatePAMStatus, delete, sync) record a user audit entry in a finally block,
 * but only when NmsUtil.isNCM is true, so the entry is written on success and failure alike.
 * Nearly every handler catches its own exceptions and turns them into isSuccess false, so the
 * client normally gets a map rather than an error status. The four grid handlers at the end page
 * through database rows and send a page number plus a rows list.
 */
package com.adventnet.ncm.api.impl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.cp.util.ITOMCPUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.JQGridRequestParams;
import com.adventnet.ncm.api.NCMClientPropsUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.cp.CredentialProvider;
import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.CPSchedule;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.GenTokenResponse;
import com.me.cp.pojo.PAMTestConnectionResult;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PAMRESTApiModule extends DefaultApiHandler  {

    private static final Logger LOGGER = Logger.getLogger(PAMRESTApiModule.class.getName());

    /**
     * Builds a CPSettings from the form, saves it, then at once tests the connection so the
     * response reports both the save result and the connection result. statusMsg holds a message
     * key, not text; it is resolved and formatted with pam_name only at the audit and response
     * steps.
     */
    public void configure(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = true;
        String pam_name = null;
        String statusMsg = "ncm.pam.configure.success";
        try {
            CredentialProvider cp = CredentialProvider.getInstance();

            // A missing service_name makes the switch below throw NullPointerException, which the
            // outer catch reports as a configure failure.
            String protocol = request.getParameter("protocol");
            String service_name = request.getParameter("service_name");
            pam_name = RESTApiQueryUtil.getInstance().getPAMName(service_name);
            String server_name = request.getParameter("server_name");
            // Stays -1 when server_port is missing or not a number, because the parse error is
            // swallowed and the settings are saved anyway.
            Integer server_port = -1;
            try{
                server_port = Integer.parseInt(request.getParameter("server_port"));
            }catch(Exception e){
            }
            Boolean enabled = Boolean.valueOf(request.getParameter("enabled"));
            // The id -1L is passed for every save from this handler.
            CPSettings cp_settings = new CPSettings(-1L, protocol ,server_name, server_port, service_name,enabled);
            // Each extra field goes in as its own key/value/is_secured map; is_secured decides
            // whether getSettings later hides the value. Service names other than the three cases
            // add no extra details.
            switch (service_name) {
                case "PAM360":
                case "PMP":
                    // The cached entry is read here but not used again in this method.
                    OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", AuthUtil.getUserCredential().getUserId());
                    String auth_token = request.getParameter("auth_token");
                    HashMap additional_details = new HashMap();
                    additional_details.put("key","auth_token");
                    additional_details.put("value",auth_token);
                    // Marked secured so getSettings strips the token value before returning it.
                    additional_details.put("is_secured",true);
                    cp_settings.addAdditionalDetails(additional_details);
                    String app_server_name = request.getParameter("app_server_name");  // NO I18N
                    additional_details = new HashMap();
                    additional_details.put("key","app_server_name");  // NO I18N
                    additional_details.put("value",app_server_name); // NO I18N
                    additional_details.put("is_secured",false);  // NO I18N
                    cp_settings.addAdditionalDetails(additional_details);
                    break;
                case "CYBERARK":
                    String safe_name = request.getParameter("safe_name");
                    String username = request.getParameter("username");    // NO I18N
                    String password = request.getParameter("password");    // NO I18N
                    HashMap ca_additional_details = new HashMap();
                    ca_additional_details.put("key","safe_name");  // NO I18N
                    ca_additional_details.put("value",safe_name);  // NO I18N
                    ca_additional_details.put("is_secured",false);  // NO I18N

                    cp_settings.addAdditionalDetails(ca_additional_details);

                    ca_additional_details = new HashMap();
                    ca_additional_details.put("key","username");  // NO I18N
                    ca_additional_details.put("value",username);  // NO I18N
                    ca_additional_details.put("is_secured",false);  // NO I18N

                    cp_settings.addAdditionalDetails(ca_additional_details);

                    ca_additional_details = new HashMap();
                    ca_additional_details.put("key","password");    // NO I18N
                    ca_additional_details.put("value",password);    // NO I18N
                    ca_additional_details.put("is_secured",true);   // NO I18N
                    cp_settings.addAdditionalDetails(ca_additional_details);
                    break;
            }
            // Settings must be saved before testPAMConnection, which tests the stored settings
            // rather than taking parameters.
            cp.configurePAMSettings(cp_settings);
            PAMTestConnectionResult connResult = cp.testPAMConnection();
            // A failed connection still leaves isSuccess true, since only an exception marks the
            // configure step as failed.
            String testConnectionMsg = connResult.isConnected() ? NmsUtil.GetString("ncm.pam.test.connection.success") : NmsUtil.GetString("ncm.pam.lastConnection.status.failure");
            returnMap.put("test_connection", connResult.isConnected());
            returnMap.put("connection_msg",testConnectionMsg);
        } catch (Exception e) {
            PAMRESTApiModule.LOGGER.log(Level.SEVERE, "Exception in configurePAM API: ", e);
            status = false;
            statusMsg = "ncm.pam.configure.failure";
        }finally {
            if(NmsUtil.isNCM){
                // pam_name is null if the failure came before getPAMName ran; MessageFormat then
                // prints the text null in its place.
                ImportUsersUtil.userAudit(params.userName, "N/A", params.request.getRemoteAddr(), "PAM_SETTINGS_CONFIGURE", MessageFormat.format(NmsUtil.GetString(statusMsg),pam_name));
            }
        }
        returnMap.put("isSuccess", status);
        returnMap.put("statusMsg",MessageFormat.format(NmsUtil.GetString(statusMsg),pam_name));
        params.resp.sendMapResponse(params, returnMap);
    }

    /**
     * Asks the credential provider to regenerate the application token and returns the token and
     * the provider's update status.
     */
    public void generateAppToken(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = true;
        String statusMsg = NmsUtil.GetString("ncm.pam.generate.token.success");
        try {
            CredentialProvider cp = CredentialProvider.getInstance();
            GenTokenResponse responseToken = cp.regenerateToken();
            returnMap.put("appToken",responseToken.getAppToken());
            returnMap.put("updatePAMStatus",responseToken.getUpdatePAMStatus());
            // This provider message is replaced below, because the later put on the same key wins;
            // only the localized success or failure text reaches the client.
            returnMap.put("statusMsg",responseToken.getStatusMsg());
        } catch (Exception e) {
            PAMRESTApiModule.LOGGER.log(Level.SEVERE, "Exception in configurePAM API: ", e);
            status = false;
            statusMsg = NmsUtil.GetString("ncm.pam.generate.token.failure");
        }finally {
            if(NmsUtil.isNCM){
                ImportUsersUtil.userAudit(params.userName, "N/A", params.request.getRemoteAddr(), "PAM_GENERATE_TOKEN", statusMsg);
            }
        }
        returnMap.put("isSuccess",status);
        returnMap.put("statusMsg",statusMsg);
        params.resp.sendMapResponse(params, returnMap);
    }

    /**
     * Reports the saved PAM settings, with secured extra details masked, the last connection
     * result, and this server's host and port. Unconfigured installs get pamConfigured false plus
     * the host and port only.
     */
    public void getSettings(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = true;
        try {
            CredentialProvider cp = CredentialProvider.getInstance();
            if(cp.isPAMConfigured()){
                returnMap.put("pamConfigured",true);
                returnMap.put("pamTokenGenerated",cp.isTokenGenerated());
                CPSettings cp_settings = cp.getPAMSettings();
                String service_name = cp_settings.getServiceName();
                String server_name = cp_settings.getServerName();
                Integer server_port = cp_settings.getServerPort();
                Boolean enabled = cp_settings.isEnabled();
                returnMap.put("protocol",cp_settings.getProtocol());
                returnMap.put("service_name",service_name);
                returnMap.put("server_name",server_name);
                returnMap.put("server_port",server_port);
                returnMap.put("enabled",enabled);
                List<HashMap> additional_details = cp_settings.getAdditionalDetailsList();
                // When the list is null or empty it is returned unchanged, so additional_details
                // may be null in the response.
                List<HashMap> returned_details = additional_details;
                if(additional_details != null && additional_details.size() > 0 ) {
                    returned_details = new ArrayList<HashMap>();
                    for (HashMap additional_detail : additional_details) {
                        if (isSecuredDetail(additional_detail)) {
                            // Copies the map before removing value, so the stored settings object
                            // keeps its secret; for example an auth_token entry is returned with
                            // key and is_secured but no value.
                            HashMap masked_detail = new HashMap(additional_detail);
                            masked_detail.remove("value");
                            returned_details.add(masked_detail);
                        } else {
                            // Unsecured details are also flattened to top-level keys, so a
                            // CyberArk setup returns safe_name and username both inside the list
                            // and at the top of the map.
                            returnMap.put(additional_detail.get("key"), additional_detail.get("value"));
                            returned_details.add(additional_detail);
                        }
                    }
                }
                returnMap.put("additional_details", returned_details);
                // Failures while reading the last connection status are logged and skipped so the
                // settings themselves are still returned.
                try {
                   PAMTestConnectionResult testResult = null;
                   testResult = cp.getLastConnectionStatus();
                   if(testResult != null) {
                       String lastConnectionStatusMsg = testResult.isConnected() ? NmsUtil.GetString("ncm.pam.test.connection.success") : NmsUtil.GetString("ncm.pam.lastConnection.status.failure");
                       returnMap.put("last_connection_status", testResult.isConnected());
                       returnMap.put("last_connection_message", lastConnectionStatusMsg);

                       String pam_name = RESTApiQueryUtil.getInstance().getPAMName(service_name);
                       // The message always uses the invalid-app-server text, whatever the app
                       // connection status is; the client is left to decide from
                       // app_connection_status whether to show it.
                       String appConnectionMessage = MessageFormat.format(NmsUtil.GetString("ncm.pam.connection.failure.invalid.appServer"), pam_name);
                       returnMap.put("app_connection_status",testResult.getAppConnectionStatus());
                       returnMap.put("app_connection_message",appConnectionMessage);
                   }
               }catch(Exception e){
                   LOGGER.log(Level.SEVERE, "Exception while fetching last connection status : ",e);
               }
            }
            else{
                returnMap.put("isSuccess",status);
                returnMap.put("pamConfigured",false);
            }
            // Host and port are fetched in their own try so a lookup failure does not mark the
            // whole call as failed.
            try {
                returnMap.put("itom_host",NCMServerUtil.getServerIPAddress());
                returnMap.put("itom_port",DownloadRequestUtil.getInstance().getClientPort());

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while fetching host and port details : ",e);
            }
        } catch (Exception e) {
            PAMRESTApiModule.LOGGER.log(Level.SEVERE, "Exception in configurePAM API: ", e);
            status = false;
        }
        // Written after both branches, so it overrides the isSuccess put in the unconfigured
        // branch.
        returnMap.put("isSuccess",status);
        params.resp.sendMapResponse(params, returnMap);
    }

    /**
     * True only when is_secured is the Boolean true or a string that parseBoolean accepts, which
     * is "true" in any case; null, false and "yes" all count as unsecured and are returned
     * unmasked.
     */
    private static boolean isSecuredDetail(HashMap detail) {
        Object secured = detail.get("is_secured");
        return secured != null && Boolean.parseBoolean(String.valueOf(secured));
    }

    /**
     * Light check used to learn whether PAM is set up, which service it is, whether it is enabled
     * and where it lives, without the extra details.
     */
    public void isPAMConfigured(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = true;
        try {
            CredentialProvider cp = CredentialProvider.getInstance();
            // Reported even when PAM is not configured.
            returnMap.put("pamTokenGenerated", cp.isTokenGenerated());
            if(cp.isPAMConfigured()){
                returnMap.put("pamConfigured", true);
                CPSettings cp_settings = cp.getPAMSettings();
                String service_name = cp_settings.getServiceName();
                returnMap.put("service_name", service_name);
                returnMap.put("enabled",cp_settings.isEnabled());
                // Joined as protocol, "://", server name, ":" and port; a port saved as -1 by
                // configure appears as ":-1".
                String server_url = cp_settings.getProtocol()+"://"+cp_settings.getServerName()+":"+cp_settings.getServerPort();
                returnMap.put("server_url",server_url);
            }
            else{
                returnMap.put("pamConfigured",false);
            }
        } catch (Exception e) {
            PAMRESTApiModule.LOGGER.log(Level.SEVERE, "Exception in configurePAM API: ", e);
            status = false;
        }
        returnMap.put("isSuccess",status);
        params.resp.sendMapResponse(params, returnMap);
    }
    /**
     * Enables or disables the configured PAM and reports which, using the service's display name
     * in the message.
     */
    public void updatePAMStatus(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = true;
        String statusMsg ="";
        try {
            CredentialProvider cp = CredentialProvider.getInstance();
            if(cp.isPAMConfigured()){
                // Boolean.valueOf yields true only for "true" in any case, so a missing or
                // misspelled parameter disables PAM.
                Boolean enabled = Boolean.valueOf(request.getParameter("enabled"));
                cp.updatePAMStatus(enabled);
                CPSettings cp_settings = cp.getPAMSettings();
                String service_name = cp_settings.getServiceName();
                String pam_name = RESTApiQueryUtil.getInstance().getPAMName(service_name);
                String msgKey = enabled ? "ncm.pam.update.status.enable": "ncm.pam.update.status.disable";
                statusMsg = MessageFormat.format(NmsUtil.GetString(msgKey),pam_name);
            }else{
                statusMsg = NmsUtil.GetString("ncm.pam.update.status.noConfig");
            }
        } catch (Exception e) {
            PAMRESTApiModule.LOGGER.log(Level.SEVERE, "Exception in updatePAMStatus API: ", e);
            status = false;
            statusMsg = NmsUtil.GetString("ncm.pam.update.status.failure");
        }finally{
            if(NmsUtil.isNCM){
                ImportUsersUtil.userAudit(params.userName, "N/A", params.request.getRemoteAddr(), "PAM_ENABLE", statusMsg);
            }
        }
        returnMap.put("isSuccess",status);
        returnMap.put("statusMsg",statusMsg);
        params.resp.sendMapResponse(params, returnMap);
    }

    /**
     * Deletes the saved PAM settings. Three outcomes are told apart: success, no configuration
     * (isSuccess false) and a PAMAPIException from the provider, which keeps isSuccess true with a
     * no-connection message naming the PAM and this product.
     */
    public void delete(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = true;
        String statusMsg = "";
        String pam_name = null;
        try {
            CredentialProvider cp = CredentialProvider.getInstance();
            if(cp.isPAMConfigured()){
                // Service name is read before deletion because the settings are gone afterwards
                // and pam_name is needed for the message.
                CPSettings cp_settings = cp.getPAMSettings();
                String service_name = cp_settings.getServiceName();
                pam_name = RESTApiQueryUtil.getInstance().getPAMName(service_name);
                cp.deletePAMSettings(true);
                statusMsg = MessageFormat.format(NmsUtil.GetString("ncm.pam.delete.success"),pam_name);
            }else{
                status = false;
                statusMsg = NmsUtil.GetString("ncm.pam.delete.failure.noConfig");
            }
        }
        catch(PAMAPIException e){
            LOGGER.log(Level.SEVERE, e.getMessage());
            String productName = NCMMessageUtil.getInstance().getProductName();
            // The product name is HTML-encoded before going into the message text, while pam_name
            // is inserted as it is.
            statusMsg = MessageFormat.format(NmsUtil.GetString("ncm.pam.delete.failure.noConnection"),pam_name,IAMEncoder.encodeHTML(productName));
            status = true;
        }
        catch (Exception e) {
            PAMRESTApiModule.LOGGER.log(Level.SEVERE, "Exception in configurePAM API: ", e);
            statusMsg = NmsUtil.GetString("ncm.pam.delete.failure");
            status = false;
        }finally{
            if(NmsUtil.isNCM){
                ImportUsersUtil.userAudit(params.userName, "N/A", params.request.getRemoteAddr(), "PAM_DELETE", statusMsg);
            }
        }
        returnMap.put("isSuccess",status);
        returnMap.put("statusMsg",statusMsg);
        params.resp.sendMapResponse(params, returnMap);
    }
    /**
     * Starts a sync of all resources from the configured PAM, tagged with the calling user and a
     * fixed trigger type and description.
     */
    public void sync(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = true;
        String statusMsg = "ncm.pam.sync.resources.success";
        String pam_name = null;
        try {
            CredentialProvider cp = CredentialProvider.getInstance();
            // When PAM is not configured no sync runs, yet the success key is still reported,
            // formatted with a null pam_name.
            if(cp.isPAMConfigured()){
                CPSettings cp_settings = cp.getPAMSettings();
                String service_name = cp_settings.getServiceName();
                pam_name = RESTApiQueryUtil.getInstance().getPAMName(service_name);
                cp.syncAllResources(params.userName, "SYNC_NOW_UI", "Sync operation initiated from application settings.");

            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in sync API: ", e);
            statusMsg = "ncm.pam.sync.resources.failure";
            status = false;
        }finally{
            if(NmsUtil.isNCM) {
                ImportUsersUtil.userAudit(params.userName, "N/A", params.request.getRemoteAddr(), "PAM_SYNC_RESOURCES", MessageFormat.format(NmsUtil.GetString(statusMsg),pam_name));
            }
        }
        returnMap.put("isSuccess",status);
        // The key is resolved and formatted twice, once for the audit and once here, giving the
        // same text in both.
        returnMap.put("statusMsg",MessageFormat.format(NmsUtil.GetString(statusMsg),pam_name));
        params.resp.sendMapResponse(params, returnMap);
    }

    /**
     * Saves or disables the recurring sync schedule. Any admin_status other than enabled,
     * including a missing one, disables the schedule.
     */
    public void schedule(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = true;
        try {
            CredentialProvider cp = CredentialProvider.getInstance();

            String adminStatus = request.getParameter("admin_status");
            if("enabled".equalsIgnoreCase(adminStatus)) {
                CPSchedule cpSchedule = new CPSchedule("CPSyncSchedule");
                cpSchedule.setEnabled(true);
                cpSchedule.setRepeatFrequency(request.getParameter("repeat_frequency"));
                String dayOfWeek = request.getParameter("day_of_week");
                String dayOfMonth = request.getParameter("day_of_month");
                // Only weekly schedules parse day_of_week and only monthly ones parse
                // day_of_month, so the unused field may be absent without error.
                if(cpSchedule.getRepeatFrequency().equalsIgnoreCase("weekly")){
                    cpSchedule.setDayOfWeek(Integer.parseInt(dayOfWeek));
                }
                if(cpSchedule.getRepeatFrequency().equalsIgnoreCase("monthly")){
                    cpSchedule.setDayOfMonth(Integer.parseInt(dayOfMonth));
                }
                // Long.valueOf throws NumberFormatException for a missing or non-numeric hour or
                // minute, which the catch reports as isSuccess false before anything is saved.
                cpSchedule.setTimeInHrs(Long.valueOf(request.getParameter("time_hrs")));
                cpSchedule.setTimeInMins(Long.valueOf(request.getParameter("time_mins")));
                cp.updateSchedule(cpSchedule);
                String connectionFailureMailID = request.getParameter("connection_mail_address");
                // The notification address is stored only on the enable path, after the schedule
                // is saved; disabling leaves the last address in place.
                NCMClientPropsUtil.getInstance().updateClientProperty("PAM_CONNECTION_NOTIF_MAIL", connectionFailureMailID);//NO I18N
            }else{
                cp.disableSchedule();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in schedule API: ", e);
            status = false;
        }
        returnMap.put("isSuccess",status);
        params.resp.sendMapResponse(params, returnMap);
    }

    /**
     * Tests either the saved connection (test_existing set to true) or one described by the
     * request parameters, without saving anything. status starts false, so any exception or null
     * result reports failure.
     */
    public void test(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = false;
        String statusMsg = NmsUtil.GetString("ncm.pam.test.connection.failure");
        String pam_name = null;
        try {
            HashMap paramMap = new HashMap();
            String testExisting = request.getParameter("test_existing");
            PAMTestConnectionResult testResult = null;
            CredentialProvider cp = CredentialProvider.getInstance();
            // Only the text true, after trimming and in any case, selects the saved settings;
            // anything else, including null, tests the supplied parameters.
            if(testExisting != null && testExisting.trim().equalsIgnoreCase("true")){
                CPSettings cp_settings = cp.getPAMSettings();
                pam_name = RESTApiQueryUtil.getInstance().getPAMName(cp_settings.getServiceName());
                testResult = cp.testPAMConnection();
            }else{
                String service_name = request.getParameter("service_name");
                pam_name = RESTApiQueryUtil.getInstance().getPAMName(service_name);
                paramMap.put("serverName",request.getParameter("server_name"));
                // Parsed to an Integer here; a missing or bad port throws and the call reports
                // failure.
                paramMap.put("serverPort",Integer.parseInt(request.getParameter("server_port")));
                // Every service name other than CYBERARK is tested with an auth token; a null
                // service_name throws and is reported as failure.
                if(service_name.equalsIgnoreCase("CYBERARK")){    // No I18N
                    paramMap.put("username",request.getParameter("username"));	 // No I18N
                    paramMap.put("password",request.getParameter("password"));   // NO I18N
                }else{
                    paramMap.put("auth_token",request.getParameter("auth_token"));    // NO I18N
                }
                testResult = cp.testConnection(service_name, paramMap);
            }
            if(testResult != null){
                status = testResult.isConnected();
                // On a failed connection the initial failure text is kept.
                statusMsg = status ? NmsUtil.GetString("ncm.pam.test.connection.success") : statusMsg;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in testConnection API: ", e);
        }finally {
            if(NmsUtil.isNCM){
               // The audit uses its own message keys, distinct from the response text, both filled
               // with the PAM display name.
               String auditMsg = status ? MessageFormat.format(NmsUtil.GetString("ncm.pam.audit.test.connection.success"),pam_name) : MessageFormat.format(NmsUtil.GetString("ncm.pam.audit.test.connection.failure"),pam_name);
               ImportUsersUtil.userAudit(params.userName, "N/A", params.request.getRemoteAddr(), "PAM_TEST_CONNECTION",auditMsg);
            }
        }
        returnMap.put("isSuccess",status);
        returnMap.put("statusMsg",statusMsg);
        params.resp.sendMapResponse(params, returnMap);
    }

    /**
     * Lists the CyberArk safe names reachable at the given server; only server name and port are
     * sent, and the port stays the raw request string rather than a parsed number.
     */
    public void fetchSafes(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = false;
        String statusMsg="ncm.pam.cyberark.fetch.safes.failure";
        try {
            HashMap paramMap = new HashMap();
            paramMap.put("serverName",request.getParameter("server_name"));
            paramMap.put("serverPort",request.getParameter("server_port"));
            CredentialProvider cp = CredentialProvider.getInstance();
            ArrayList safes = (ArrayList) cp.fetchSafeNames(paramMap);
            // A null or empty list counts as failure, so isSuccess true always comes with at least
            // one safe name.
            if (safes != null && ! safes.isEmpty()){
                status=true;
                statusMsg="ncm.pam.cyberark.fetch.safes.success";
                returnMap.put("safeNames", safes);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching safe names : ", e);
        }

        returnMap.put("isSuccess",status);
        // The key is resolved to text only here, after the outcome is known.
        returnMap.put("statusMsg",NmsUtil.GetString(statusMsg));
        params.resp.sendMapResponse(params, returnMap);
    }

    /**
     * Returns the saved sync schedule as a flat map plus the failure notification address when one
     * is stored.
     */
    public void getSchedule(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = true;
        try {
            CredentialProvider cp = CredentialProvider.getInstance();
            CPSchedule schedule = cp.getSchedule();
            // A null schedule throws NullPointerException here and the call reports isSuccess
            // false.
            returnMap.putAll(schedule.toHashMap());
            String connectionFailureMailID = NCMClientPropsUtil.getInstance().getClientPropertyValue("PAM_CONNECTION_NOTIF_MAIL");
            if (connectionFailureMailID != null) {
                returnMap.put("connectionFailureMailAddress", connectionFailureMailID);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getSchedule API: ", e);
            status = false;
        }
        returnMap.put("isSuccess",status);
        params.resp.sendMapResponse(params, returnMap);
    }

    /**
     * Lists PAM user names for one device, found by moid when given and otherwise by dns_name.
     */
    public void getUsers(final ApiRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        HashMap returnMap = new HashMap();
        boolean status = true;
        try {
            CredentialProvider cp = CredentialProvider.getInstance();
            String moid = request.getParameter("moid");
            List<String> user_names = new ArrayList<String>();
            if(moid != null) {
                Long moidL = Long.parseLong(moid);
                // Outside NCM the incoming moid is mapped to the NCM moid before the lookup, since
                // the provider is queried with that id.
                if(!NmsUtil.isNCM) {
                    moidL = ITOMCPUtil.getInstance().getMOIDForNCM(moidL);
                }
                user_names = cp.getUserNames(moidL);
            }
            else{
                String dnsName = request.getParameter("dns_name");
                user_names = cp.getUserNames(dnsName);
            }
            returnMap.put("user_names",user_names);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getUsers API: ", e);
            status = false;
        }
        returnMap.put("isSuccess",status);
        params.resp.sendMapResponse(params, returnMap);
    }

    /**
     * Pages through the PAMSyncTask rows for the grid. params must be a JQGridRequestParams; the
     * cast sits outside the try, so a wrong type is thrown to the caller rather than caught.
     */
    public void getSyncTasks(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception {
        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        HashMap drtMap = new HashMap();
        // The page number goes in first so the response carries it even when the query fails and
        // no rows key is added.
        drtMap.put("page", jqParams.ctx.pageNumber);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("PAMSyncTask"));
            // Paging and ordering are added through the shared helper, with TASK_ID as the id
            // column and START_TIME as the sort column; it may also add fields to drtMap.
            RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, new Column("PAMSyncTask", "TASK_ID"), conn, jqParams, drtMap, new Column("PAMSyncTask", "START_TIME"), false);
            sq.addSelectColumn(new Column("PAMSyncTask", "*"));
            ds = relapi.executeQuery(sq, conn);
            ArrayList drtList = new ArrayList();
            // Each row becomes one map with the grid's field names, so column names are mapped
            // here, for example USER_NAME to triggered_by.
            while (ds.next()){
                Long task_id = ds.getAsLong("TASK_ID");
                HashMap drt = new HashMap();
                drt.put("id", task_id);
                drt.put("description",ds.getValue("DESCRIPTION"));
                drt.put("triggered_by",ds.getValue("USER_NAME"));
                drt.put("status",ds.getValue("STATUS"));
                drt.put("start_time",ds.getValue("START_TIME"));
                drt.put("end_time",ds.getValue("END_TIME"));
                drtList.add(drt);
            }
            drtMap.put("rows", drtList);
        } catch (Exception e) {
            // Errors are logged only; the client still gets the map with page and without rows.
            PAMRESTApiModule.LOGGER.log(Level.SEVERE, "Exception is:", e);
        } finally {
            // The data set is closed before the connection it was read from, and both are closed
            // whether or not the query succeeded.
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        params.resp.sendMapResponse(params, drtMap);
    }
    /**
     * Pages through the accounts changed by one sync task, given by task_id. Accounts carry no
     * task id themselves, so the task is matched through their sync resource.
     */
    public void getSyncAccounts(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception {
        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        HashMap drtMap = new HashMap();
        drtMap.put("page", jqParams.ctx.pageNumber);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            // A missing or bad task_id throws before the query is built, giving a response with
            // page but no rows.
            Long taskId = Long.parseLong(request.getParameter("task_id"));
            SelectQuery sq = new SelectQueryImpl(new Table("PAMSyncAccounts"));
            // Inner join, so accounts without a matching PAMSyncResources row are left out.
            Join join2 = new Join("PAMSyncAccounts", "PAMSyncResources", new String[]{"SYNC_RES_ID"}, new String[]{"SYNC_RES_ID"}, Join.INNER_JOIN);
            sq.addJoin(join2);
            sq.setCriteria(new Criteria(new Column("PAMSyncResources", "TASK_ID"),taskId, QueryConstants.EQUAL));
            // Sorted by UPDATED_TIME, with SYNC_ACC_ID as the id column for paging.
            RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, new Column("PAMSyncAccounts", "SYNC_ACC_ID"), conn, jqParams, drtMap, new Column("PAMSyncAccounts", "UPDATED_TIME"), false);
            sq.addSelectColumn(new Column("PAMSyncAccounts", "SYNC_ACC_ID"));
            sq.addSelectColumn(new Column("PAMSyncAccounts", "ACCOUNT_NAME"));
            sq.addSelectColumn(new Column("PAMSyncAccounts", "OP_TYPE"));
            sq.addSelectColumn(new Column("PAMSyncAccounts", "UPDATED_TIME"));
            // RESOURCE_NAME comes from the joined table, which is why columns are listed one by
            // one instead of with *.
            sq.addSelectColumn(new Column("PAMSyncResources", "RESOURCE_NAME"));
            ds = relapi.executeQuery(sq, conn);
            ArrayList drtList = new ArrayList();
            while (ds.next()){
                Long id = ds.getAsLong("SYNC_ACC_ID");
                HashMap drt = new HashMap();
                drt.put("id", id);
                // task_id is copied from the request into every row rather than read from the
                // result.
                drt.put("task_id", taskId);
                drt.put("resource_name",ds.getValue("RESOURCE_NAME"));
                drt.put("account_name",ds.getValue("ACCOUNT_NAME"));
                drt.put("op_type",ds.getValue("OP_TYPE"));
                drt.put("updated_time",ds.getValue("UPDATED_TIME"));
                drtList.add(drt);
            }
            drtMap.put("rows", drtList);
        } catch (Exception e) {
            PAMRESTApiModule.LOGGER.log(Level.SEVERE, "Exception is:", e);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        params.resp.sendMapResponse(params, drtMap);
    }
    /**
     * Pages through every PAMResources row for the grid, with no filter.
     */
    public void getSharedResources(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception {
        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        HashMap drtMap = new HashMap();
        drtMap.put("page", jqParams.ctx.pageNumber);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("PAMResources"));
            // Unlike the other grid handlers this one passes true as the last paging argument and
            // sorts by RESOURCE_NAME.
            RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, new Column("PAMResources", "RESOURCE_ID"), conn, jqParams, drtMap, new Column("PAMResources", "RESOURCE_NAME"), true);
            sq.addSelectColumn(new Column("PAMResources", "*"));
            ds = relapi.executeQuery(sq, conn);
            ArrayList drtList = new ArrayList();
            while (ds.next()){
                Long resource_id = ds.getAsLong("RESOURCE_ID");
                HashMap drt = new HashMap();
                drt.put("id", resource_id);
                drt.put("resource_name",ds.getValue("RESOURCE_NAME"));
                drt.put("resource_type",ds.getValue("RESOURCE_TYPE"));
                // NO_OF_ACCOUNTS is sent as number_of_accounts exactly as stored.
                drt.put("number_of_accounts",ds.getValue("NO_OF_ACCOUNTS"));
                drt.put("last_updated_time",ds.getValue("LAST_UPDATED_TIME"));
                drtList.add(drt);
            }
            drtMap.put("rows", drtList);
        } catch (Exception e) {
            PAMRESTApiModule.LOGGER.log(Level.SEVERE, "Exception is:", e);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        params.resp.sendMapResponse(params, drtMap);
    }

    /**
     * Pages through the accounts mapped to one resource, given by resource_id, with account
     * details taken from PAMAccounts.
     */
    public void getSharedAccounts(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception {
        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        HashMap drtMap = new HashMap();
        drtMap.put("page", jqParams.ctx.pageNumber);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            // A missing or non-numeric resource_id throws here and yields an empty page.
            Long resource_id = Long.parseLong(request.getParameter("resource_id"));
            SelectQuery sq = new SelectQueryImpl(new Table("PAMAccountsMapping"));
            // Inner join on ACCOUNT_ID, so mappings whose account row is gone are not listed.
            Join join2 = new Join("PAMAccountsMapping", "PAMAccounts", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
            sq.addJoin(join2);
            sq.setCriteria(new Criteria(new Column("PAMAccountsMapping", "RESOURCE_ID"),resource_id, QueryConstants.EQUAL));
            // Paged by the mapping ID and sorted by LAST_ACCESSED_TIME.
            RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, new Column("PAMAccountsMapping", "ID"), conn, jqParams, drtMap, new Column("PAMAccountsMapping", "LAST_ACCESSED_TIME"), false);
            sq.addSelectColumn(new Column("PAMAccountsMapping", "ID"));
            sq.addSelectColumn(new Column("PAMAccountsMapping", "ACCOUNT_ID"));
            sq.addSelectColumn(new Column("PAMAccounts", "ACCOUNT_NAME"));
            sq.addSelectColumn(new Column("PAMAccounts", "IS_FAVOURITE"));
            sq.addSelectColumn(new Column("PAMAccountsMapping", "MODULE_NAME"));
            sq.addSelectColumn(new Column("PAMAccountsMapping", "LAST_ACCESSED_TIME"));
            ds = relapi.executeQuery(sq, conn);
            ArrayList drtList = new ArrayList();
            while (ds.next()){
                Long id = ds.getAsLong("ID");
                HashMap drt = new HashMap();
                drt.put("id", id);
                drt.put("resource_id", resource_id);
                drt.put("account_id",ds.getValue("ACCOUNT_ID"));
                drt.put("account_name",ds.getValue("ACCOUNT_NAME"));
                drt.put("favourite",ds.getValue("IS_FAVOURITE"));
                drt.put("module",ds.getValue("MODULE_NAME"));
                // LAST_ACCESSED_TIME is sent under the updated_time name.
                drt.put("updated_time",ds.getValue("LAST_ACCESSED_TIME"));
                drtList.add(drt);
            }
            drtMap.put("rows", drtList);
        } catch (Exception e) {
            PAMRESTApiModule.LOGGER.log(Level.SEVERE, "Exception is:", e);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        params.resp.sendMapResponse(params, drtMap);
    }
}
