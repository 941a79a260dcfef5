/*
 * Serves the REST-configlet screens: it lists REST templates, REST operations and past executions
 * as paged grid data, and runs a stored operation against managed resources. Most public handlers
 * read their inputs from params.request, check access, fill a result map and send it through
 * params.resp.sendMapResponse. The execution handlers (execAPI, execAPIAndGetResult,
 * getMKeyObjectList, getMKeyObjectDetails) follow the same path: load the operation by id and
 * action, let the action details replace the URL and request type, and fill URL placeholders or a
 * CLI template from client values. Then they either queue or run the call through the configlet
 * utilities, or call the device connector directly and return its response. getMKeyObjectList
 * hands the device's JSON array to processGroupingFormatter, which rewrites the rows for the
 * client grid named by the action's sub-action.
 */
package com.adventnet.ncm.api.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.ApiClientGrid;
import com.adventnet.ncm.api.ApiClientGridManager;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.CLIConfigletUtil;
import com.adventnet.ncm.api.JQGridRequestParams;
import com.adventnet.ncm.api.NCMConfigletDBUtil;
import com.adventnet.ncm.api.NCMRESTConfigletUtil;
import com.adventnet.ncm.api.NCMSelectQueryUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.api.DeviceRESTAPIConnectorUtil;
import com.adventnet.ncm.devicemgmt.api.FortiOSSchemaUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.nms.util.NmsUtil;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API handler whose public methods share the (ApiRequestParams, HttpServletRequest,
 * HttpServletResponse) signature; they read parameters from params.request rather than from the
 * request argument and answer through params.resp or the shared error helpers.
 */
public class ConfigletsRESTAPIModule extends DefaultApiHandler {

    private static final Logger LOGGER = Logger.getLogger(ConfigletsRESTAPIModule.class.getName());

    
    /**
     * Returns one page of REST templates with, per template, the number of device templates
     * counted into DT_COUNT. Only admin-server users get data: anyone else gets isSuccess false
     * with the authorization message, and the method returns before it opens a database
     * connection.
     */
    public void getAllRESTTemplates(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        long userid = params.userId;
        JQGridRequestParams jqParams = (JQGridRequestParams)params;
        HashMap drtMap = new HashMap();
        boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(params.csUId);
        if(!isAdminServer)
        {
           // The restriction message is localized through I18N so the client can show it as is.
           drtMap.put("statusMsg",I18N.getMsg("ncm.AuthorizationRestriction"));
           drtMap.put("isSuccess",false);
           params.resp.sendMapResponse(params,drtMap);
           return;
        } 
        // The requested page number is echoed back so the jqGrid client can keep its pager in step
        // with the rows it receives.
        drtMap.put("page",jqParams.ctx.pageNumber);
        RelationalAPI relapi = RelationalAPI.getInstance();
	Connection conn = null;
	DataSet ds = null;
	try {
            conn = relapi.getConnection();
            SelectQuery sq = NCMSelectQueryUtil.getRESTTemplatesSQ();
            // The count column gets the alias DT_COUNT because the row loop below reads the value
            // back by that alias; renaming one side without the other leaves DT_COUNT empty in
            // every row.
            Column countCol =  new Column("NCMDeviceTemplate", "DEVICETEMPLATEID").count();
            countCol.setColumnAlias("DT_COUNT");
            // Paging and sorting from the grid request are added to the base query before
            // updateRESTTemplatesSQ adjusts it further; drtMap is passed in so paging figures can
            // be placed into the same response that carries the rows.
            RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, "DeviceRESTTemplate", jqParams, drtMap, countCol, false);
            NCMSelectQueryUtil.updateRESTTemplatesSQ(sq);
	    ds = relapi.executeQuery(sq, conn);
            ArrayList drtList = new ArrayList();
	    // Each result row becomes a map keyed by column name, with TEMPLATEID exposed as "id" so
	    // the grid can use it as the row key.
	    while (ds.next()) {
                HashMap drt = new HashMap();
                Long templateid = (Long) ds.getValue("TEMPLATEID");
                drt.put("id",templateid);
                drt.put("NAME",ds.getValue("NAME"));
                drt.put("DESCRIPTION",ds.getValue("DESCRIPTION"));
                drt.put("DISPLAYNAME",ds.getValue("DISPLAYNAME"));
                drt.put("BASE_OS_VERSION", ds.getValue("BASE_OS_VERSION"));
                drt.put("BASE_URL_FORMAT", ds.getValue("BASE_URL_FORMAT"));
                drt.put("VENDOR", ds.getValue("VENDOR"));
                drt.put("DT_COUNT", ds.getValue("DT_COUNT"));
                drtList.add(drt);
            }
            drtMap.put("rows",drtList);
        }catch(Exception e) {
            drtMap.put("isSuccess", false);
            drtMap.put("statusMsg", e.getMessage());
	    LOGGER.log(Level.SEVERE, "Exception is:", e);
	}finally{
            // The data set is closed before the connection, on success and on failure alike.
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
	}
	params.resp.sendMapResponse(params,drtMap);
    }
    
    /**
     * Returns one page of REST operations, optionally narrowed to one template through the
     * "restTemplate" parameter. Each row carries its actions as a JSON string taken from a map
     * built once for the whole request.
     */
    public void getAllRESTOperations(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        long userid = params.userId;
        JQGridRequestParams jqParams = (JQGridRequestParams)params;
        ArrayList operationList = new ArrayList();
        HashMap operationMap = new HashMap();
        operationMap.put("page",jqParams.ctx.pageNumber);
        RelationalAPI relapi = RelationalAPI.getInstance();
	Connection conn = null;
	DataSet ds = null;
	try {
            conn = relapi.getConnection();
            Long templateId = null;
            // The template is given by name; it is turned into a TEMPLATEID below, and an unknown
            // name (lookup returns null) leaves the query unfiltered, so the grid then shows
            // operations of all templates.
            String deviceType = params.request.getParameter("restTemplate");
            Criteria cri1 = null;
            if(deviceType != null && deviceType.length() > 0) {
                templateId = NCMConfigletDBUtil.getInstance().getRESTTemplateId(deviceType);
                if(templateId != null) { 
                    // The filter compares DeviceRESTTemplate.TEMPLATEID, so the base query from
                    // getRESTOperationsSQ has to join that table for the criteria to apply.
                    cri1 = new Criteria(new Column("DeviceRESTTemplate", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
                }
            }
            
            SelectQuery sq = NCMSelectQueryUtil.getRESTOperationsSQ();
            if(cri1 != null) {
                sq.setCriteria(cri1);
            }
            
            // The operation-to-actions map is loaded once before the query runs and then looked up
            // per row by OPERATIONID, instead of one lookup per operation.
            Map<Long, List > actionsMAp = NCMConfigletDBUtil.getInstance().getOperationActionsMap();
            // This paging overload receives the OPERATIONID column, the open connection and the
            // NAME column in addition to the grid parameters; operationMap is passed so paging
            // figures end up in the response.
            RESTApiQueryUtil.getInstance().addPagingContextDetails(sq,new Column("DeviceRESTOperation", "OPERATIONID"),conn, jqParams, operationMap, new Column("DeviceRESTOperation", "NAME"), true);
            NCMSelectQueryUtil.updateRESTOperationsSQ(sq);
	    ds = relapi.executeQuery(sq, conn);
	    while (ds.next()) {
                HashMap operation = new HashMap();
                Long resid = (Long) ds.getValue("OPERATIONID");
                operation.put("id",resid);
                // The stored name is passed through NmsUtil.GetString before it reaches the
                // client.
                operation.put("NAME",NmsUtil.GetString((String)ds.getValue("NAME")));
                operation.put("API_URL",ds.getValue("API_URL"));
                operation.put("REQUEST_TYPE",ds.getValue("REQUEST_TYPE"));
                operation.put("FAVOURITE",ds.getValue("FAVOURITE"));
                operation.put("CREATEDBY",ds.getValue("CREATEDBY"));
                operation.put("LAST_MODIFIED_TIME",ds.getValue("LAST_MODIFIED_TIME"));
                operation.put("TEMPLATE_NAME",ds.getValue("TEMPLATE_NAME"));
                operation.put("BASE_OS_VERSION", ds.getValue("BASE_OS_VERSION"));
                operation.put("VENDOR", ds.getValue("VENDOR"));
                // The action list is wrapped as {"json": actions} and stored as a string, so the
                // client receives one string per row and has to parse it; an operation missing
                // from the map is looked up as null.
                org.json.JSONObject obj = new org.json.JSONObject();
                obj.put("json", actionsMAp.get(resid));
                operation.put("actions", obj.toString());
                operationList.add(operation);
            }
            operationMap.put("rows",operationList);
        }catch(Exception e) {
            operationMap.put("isSuccess", false);
            operationMap.put("statusMsg", e.getMessage());
	    LOGGER.log(Level.SEVERE, "Exception is:", e);
	}finally{
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
	}
	params.resp.sendMapResponse(params,operationMap);
    }
    
    /**
     * Queues or runs a stored REST operation on one or more resources. Inputs are resourceId or
     * resourceIds, operationId, action, URL placeholder values (apiURLParams JSON or mKey), and
     * request bodies (postData, postJSONData, initialData). Operators get an approval request id;
     * other users get an execution id. NEED_APPROVAL tells the client which one it received.
     */
    public void execAPI(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String resourceIdStr = params.request.getParameter("resourceId");
        String operationIdStr = params.request.getParameter("operationId");
        String action = params.request.getParameter("action");
        Long resourceId = null;
        List<Long> resourceIds = new ArrayList<Long>();
        Map result = new HashMap();
        // A single non-empty resourceId takes precedence; the resourceIds list is only read when
        // resourceId is absent or empty.
        if(resourceIdStr != null && !"".equalsIgnoreCase(resourceIdStr)) {
            // Parsing happens before the try block, so a non-numeric id throws out of the method
            // instead of producing an isSuccess false map.
            resourceId = Long.valueOf(resourceIdStr);
            resourceIds.add(resourceId);
        }else {
            
            String resourceIdsStr = params.request.getParameter("resourceIds");
            if(resourceIdsStr == null || "".equalsIgnoreCase(resourceIdsStr)) {
                RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.resourceId"), false);
                return;
            }
            
            // getAsLongList turns the resourceIds parameter into the list that is used both for
            // the access check and for execution.
            resourceIds = RESTApiQueryUtil.getInstance().getAsLongList(resourceIdsStr);
        }
         /*
         * Check for Accessibility.
         */
        boolean isRestricted = RESTApiQueryUtil.getInstance().isResourceAccessRestricted(resourceIds, params.csUId);
        // The access check runs over the whole id list, and a reported restriction refuses the
        // entire request; no resource is executed partially.
        if(isRestricted) {
            NCMUserMgmtUtil.getInstance().sendUnauthorizedError(params);
            return;
        }
        // The operation id is validated only after access is confirmed, so an unauthorized caller
        // gets the unauthorized error even when operationId is missing.
        if(operationIdStr == null || "".equalsIgnoreCase(operationIdStr)) {
            RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.operationId"), false);
            return;
        }
        Long operationId = Long.valueOf(operationIdStr);
        // The action name is passed along so the details can include an "actionDetails" entry for
        // that action of the operation.
        Map operationDetails = NCMConfigletDBUtil.getInstance().getOperationDetails(operationId, action);
        Integer requestType = 1;
        String requestTypeStr = (String)operationDetails.get("requestType");
        String apiURLDB = (String)operationDetails.get("apiURL");
        String apiURL = null;
        // TEXT and an empty response path are the defaults used when the operation has no action
        // details.
        String responseType = "TEXT";
        String responsePath = "";
        // When action details exist, URL, request type, response type and response path all come
        // from the action map; a key missing there yields null and replaces the operation's own
        // value rather than falling back to it.
        if(operationDetails.containsKey("actionDetails")) {
            Map actionMap = (Map)operationDetails.get("actionDetails");
            if(actionMap != null) {
                apiURLDB = (String)actionMap.get("URL");
                requestTypeStr = (String)actionMap.get("REQUEST_TYPE");
                responseType = (String)actionMap.get("RESPONSE_TYPE");
                responsePath = (String)actionMap.get("RESPONSE_PATH");
            }
        }
        apiURL = apiURLDB;
        // getParameter returns the placeholder names found in the URL template; an empty or null
        // list means the URL is used exactly as stored.
        List<String> parameters = CLIConfigletUtil.getInstance().getParameter(apiURLDB);
        if(parameters != null && parameters.size() > 0) {
            Map urlParamMap = new HashMap();
            String apiURLParams = params.request.getParameter("apiURLParams");
            JSONObject urlParamJSON = new JSONObject();
            // An explicit apiURLParams JSON object wins. Without it, mKey can fill the URL only
            // when there is exactly one placeholder; with two or more placeholders and no
            // apiURLParams the request is rejected and the whole placeholder list is named in the
            // message.
            if(apiURLParams != null && !"".equalsIgnoreCase(apiURLParams)) {
                urlParamJSON = new JSONObject(apiURLParams);
            }else {
                // build JSON objec from request params
                if(parameters.size() == 1) {
                    String mKey = params.request.getParameter("mKey");
                    if(mKey != null && mKey.length() > 0) {
                        urlParamJSON.put(parameters.get(0), mKey);
                    }else {
                        RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.param", parameters), false);
                        return;
                    }
                }else {
                    RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.param", parameters), false);
                    return;
                }
            }
            // Every placeholder absent from the JSON is collected first so one error names them
            // all; for placeholders [vdom, name] and JSON {"vdom":"root"} the message lists
            // [name].
            List missingURLParams = new ArrayList();
            for(int i=0;i<parameters.size();i++) {
                String urlParam = parameters.get(i);
                if(!urlParamJSON.has(urlParam)) {
                    missingURLParams.add(urlParam);
                }
            }
            if(missingURLParams.size() > 0) {
                RESTApiQueryUtil.getInstance().sendMapResponse(params,I18N.getMsg("ncm.rest.api.execution.missing.param", missingURLParams), false);
                return;
            }
            for(int i=0;i<parameters.size();i++) {
                String urlParam = parameters.get(i);
                // URLEncoder form-encodes spaces as '+', which is then turned into %20 so the
                // value is valid inside a URL path: "port 1" becomes "port+1" and then "port%201".
                // A literal '+' in the input was already encoded as %2B and is not affected.
                urlParamMap.put(urlParam, URLEncoder.encode(urlParamJSON.getString(urlParam),"UTF-8").replaceAll("\\+", "%20"));
            }
            // parseTemplate substitutes the encoded values into the stored URL, and the result is
            // what gets executed and recorded as apiURL.
            apiURL = CLIConfigletUtil.getInstance().parseTemplate(apiURLDB, urlParamMap);
        }
        
        // Failures from here on, including the rethrown CLI template error, are turned into
        // isSuccess false with statusMsg NO_DATA.
        try{
            
            HashMap execParams = new HashMap();
            // postData is forwarded only when it is non-empty, so an empty form value does not
            // reach the execution as an empty body.
            String postData=params.request.getParameter("postData");
            if(postData != null && !"".equals(postData)){
                execParams.put("postData",postData);
            }
            
            String postJSONData=params.request.getParameter("postJSONData");
            
            // For CLI operations the body sent to the device is not the client JSON but the stored
            // template expanded and split into lines as {"cmds": [...]}; the client JSON is kept
            // separately under ACTUAL_POST_JSON_DATA. A template "config system\nend" becomes
            // {"cmds":["config system","end"]}.
            if(operationDetails.containsKey("OPERATION_TYPE") && "CLI".equalsIgnoreCase((String)operationDetails.get("OPERATION_TYPE"))) {
                Map clicontent = (Map)operationDetails.get("clicontents");
                Map urlParamMap = new HashMap();
                String templateContent = (String)(clicontent.get("TEMPLATE_CONTENTS"));
                // The client's JSON keys fill the CLI template placeholders. Any failure here,
                // including unparsable JSON, is logged and the request is reported as failed.
                if(postJSONData != null && postJSONData.trim().length() > 0) {
                    try {
                        JSONObject postjsonobj = new JSONObject(postJSONData);
                        Iterator it = postjsonobj.keySet().iterator();
                        while (it.hasNext()) {
                            String key= (String)it.next();
                            // Each JSON value is read with getString, so the placeholder values
                            // used in the template are the string forms taken from the client
                            // object.
                            Object value = postjsonobj.getString(key);
                            urlParamMap.put(key, value);
                        }
                        templateContent = CLIConfigletUtil.getInstance().parseTemplate(templateContent, urlParamMap);
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception is:", ex);
                        // Rethrowing after logging sends control to the outer catch, so a bad
                        // template input fails the whole request rather than running the raw
                        // template.
                        throw ex;
                    }
                }
                JSONObject post_json_data = new JSONObject();
                // The split is on "\n" only: a template saved with CRLF endings keeps a trailing
                // '\r' on each command, and String.split drops trailing empty lines.
                String[] configlines = templateContent.split("\n");
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < configlines.length; i++) {
                    jsonArray.put(configlines[i]);
                }
                post_json_data.put("cmds", jsonArray);
                execParams.put("postJSONData",post_json_data.toString());
                execParams.put("ACTUAL_POST_JSON_DATA",postJSONData);
            }else {
                // For non-CLI operations a non-empty client JSON body is forwarded unchanged.
                if(postJSONData != null && !"".equals(postJSONData)){
                    execParams.put("postJSONData",postJSONData);
                }
            }
            
            // These entries describe the run for the execution layer: the operation name, the
            // effective request type, response handling, the final URL with placeholders filled,
            // the invoking user's name, the fixed operation label "General" and backupEnabled
            // true.
            execParams.put("NAME",operationDetails.get("NAME"));
            execParams.put("requestType",requestTypeStr);
            execParams.put("RESPONSE_TYPE", responseType);
            execParams.put("RESPONSE_PATH", responsePath);
            execParams.put("operation","General");
            execParams.put("apiURL", apiURL);
            execParams.put("INVOKED_BY", params.csUName);
            execParams.put("backupEnabled", true);
            // initialData is passed through untouched as INITIAL_JSON_DATA whenever the parameter
            // is present, even if it is empty.
            if(params.request.getParameter("initialData") != null) {
                execParams.put("INITIAL_JSON_DATA", params.request.getParameter("initialData"));
            }
            // Operators do not run operations directly: the same resources, operation, action and
            // execParams are stored in an approval request and its id is returned. Any other user
            // runs them immediately and gets an execution id.
            if(NCMUserMgmtUtil.getInstance().isOperator(params.csUId)) {
                Long approvalRequestId = NCMRESTConfigletUtil.getInstance().sendRESSTConfigletApproval(params.csUId, resourceIds, operationId, action, execParams);
                result.put("approvalRequestId", approvalRequestId);
                result.put("NEED_APPROVAL", true);
            }else {
                Long executionId = NCMRESTConfigletUtil.getInstance().executeRESTConfiglets(params.csUId,resourceIds,operationId,action,execParams);
                result.put("executionId", executionId);
                result.put("NEED_APPROVAL", false);
            }
            result.put("isSuccess", true);
        }
        catch(Exception ex){
            // Every failure in this block is reported with the same NO_DATA status; the actual
            // cause is only in the log.
            result.put("isSuccess", false);
            result.put("statusMsg", "NO_DATA");
            LOGGER.log(Level.SEVERE, "Exception is:", ex);
        }
        params.resp.sendMapResponse(params, result);
    }
    
    /**
     * Runs one operation action against a single resource synchronously and returns the device's
     * reply under "devResponse". Unlike execAPI there is no approval step and no URL placeholder
     * substitution; the action's URL is used as stored.
     */
    public void execAPIAndGetResult(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String resourceIdStr = params.request.getParameter("resourceId");
        String operationIdStr = params.request.getParameter("operationId");
        String action = params.request.getParameter("action");
        Long resourceId = null;
        Map result = new HashMap();
        // Only a single resourceId is accepted here; an absent or empty value is rejected before
        // any access check.
        if(resourceIdStr != null && !"".equalsIgnoreCase(resourceIdStr)) {
            resourceId = Long.valueOf(resourceIdStr);
        }else {
            RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.resourceId"), false);
            return;
        }
         /*
         * Check for Accessibility.
         */
        boolean isRestricted = RESTApiQueryUtil.getInstance().isResourceAccessRestricted(resourceId, params.csUId);
        if(isRestricted) {
            NCMUserMgmtUtil.getInstance().sendUnauthorizedError(params);
            return;
        }
        if(operationIdStr == null || "".equalsIgnoreCase(operationIdStr)) {
            RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.operationId"), false);
            return;
        }
        Long operationId = Long.valueOf(operationIdStr);
        Map operationDetails = NCMConfigletDBUtil.getInstance().getOperationDetails(operationId, action);
        String requestTypeStr = (String)operationDetails.get("requestType");
        String apiURLDB = (String)operationDetails.get("apiURL");
        String apiURL = null;
        // The action details replace the stored URL and request type, and apiURL is fixed from
        // them just below.
        if(operationDetails.containsKey("actionDetails")) {
            Map actionMap = (Map)operationDetails.get("actionDetails");
            if(actionMap != null) {
                apiURLDB = (String)actionMap.get("URL");
                requestTypeStr = (String)actionMap.get("REQUEST_TYPE");
            }
        }
        apiURL = apiURLDB;
        String responseType = "TEXT";
        String responsePath = "";
        // The same action map is read again to pick up the response type and path; apiURL was
        // already taken from it above, so reassigning apiURLDB here does not change the URL that
        // is called.
        if(operationDetails.containsKey("actionDetails")) {
            Map actionMap = (Map)operationDetails.get("actionDetails");
            if(actionMap != null) {
                apiURLDB = (String)actionMap.get("URL");
                requestTypeStr = (String)actionMap.get("REQUEST_TYPE");
                responseType = (String)actionMap.get("RESPONSE_TYPE");
                responsePath = (String)actionMap.get("RESPONSE_PATH");
            }
        }
        try {
            HashMap execParams = new HashMap();
            
            String postJSONData=params.request.getParameter("postJSONData");
            
            if(operationDetails.containsKey("OPERATION_TYPE") && "CLI".equalsIgnoreCase((String)operationDetails.get("OPERATION_TYPE"))) {
                Map clicontent = (Map)operationDetails.get("clicontents");
                Map urlParamMap = new HashMap();
                String templateContent = (String)(clicontent.get("TEMPLATE_CONTENTS"));
                // The client JSON keys fill the CLI template placeholders; a parse or template
                // failure is logged and rethrown to the outer catch, which reports NO_DATA.
                if(postJSONData != null && postJSONData.trim().length() > 0) {
                    try {
                        JSONObject postjsonobj = new JSONObject(postJSONData);
                        Iterator it = postjsonobj.keySet().iterator();
                        while (it.hasNext()) {
                            String key= (String)it.next();
                            Object value = postjsonobj.getString(key);
                            urlParamMap.put(key, value);
                        }
                        templateContent = CLIConfigletUtil.getInstance().parseTemplate(templateContent, urlParamMap);
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception is:", ex);
                        throw ex;
                    }
                }
                JSONObject post_json_data = new JSONObject();
                String[] configlines = templateContent.split("\n");
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < configlines.length; i++) {
                    jsonArray.put(configlines[i]);
                }
                post_json_data.put("cmds", jsonArray);
                // For CLI operations the client JSON is replaced by the generated {"cmds": [...]}
                // body; for other operations postJSONData is sent as received, possibly null.
                postJSONData = post_json_data.toString();
            }
            execParams.put("RESPONSE_TYPE", responseType);
            execParams.put("RESPONSE_PATH", responsePath);
            // The request type string is converted by the connector's getRequestType, and no
            // form-data map is passed (null), so only the JSON body travels with the call.
            Map devResponse = DeviceRESTAPIConnectorUtil.getInstance().execAPIURL(resourceId, apiURL, null, postJSONData, execParams, DeviceRESTAPIConnectorUtil.getInstance().getRequestType(requestTypeStr));
            // A null device response counts as failure with NO_DATA; otherwise the whole response
            // map is nested under "devResponse" rather than merged into the result.
            if(devResponse != null) {
                result.put("devResponse", devResponse);
                result.put("isSuccess", true);
            }else {
                result.put("isSuccess", false);
                result.put("statusMsg", "NO_DATA");
            }
        }
        catch(Exception ex){
            result.put("isSuccess", false);
            result.put("statusMsg", "NO_DATA");
            LOGGER.log(Level.SEVERE, "Exception is:", ex);
        }
        params.resp.sendMapResponse(params, result);
    }
    
    /**
     * Rewrites a device's JSON rows for the client grid named by gridId, usually by adding a
     * "GroupingColumn" label, and stores the rows as "gridData" in result. Rows are the same
     * JSONObject instances as in responseArr, so the changes also show up in that array. A row
     * that fails its formatting is logged and left out. A failure outside the row loops ends the
     * method without writing gridData, leaving whatever the caller stored there.
     */
    private void processGroupingFormatter(ApiClientGrid grid,JSONArray responseArr,Map result, Long resourceId) {
        String gridId = grid.getGridId();
        String groupField = null;
        // The first entry of the grid's groupingView "groupField" array, when it is a non-empty
        // JSONArray, becomes both the sort column reported to the client as "sortname" and the
        // field used by the default formatter and the final sort.
        if(grid.getGroupingView() != null && grid.getGroupingView().size() > 0) {
            Map groupingView = grid.getGroupingView();
            if(groupingView.containsKey("groupField") && groupingView.get("groupField") instanceof JSONArray) {
                JSONArray groupFields = (JSONArray)(groupingView.get("groupField"));
                if(groupFields.length() > 0) {
                    result.put("sortname", groupFields.get(0));
                    groupField = (String)groupFields.get(0);
                }
            }
        }
        try {
            List<JSONObject> rows = new ArrayList<>();
            // The grid id picks a formatter; ids without their own case use the generic groupField
            // handling in the default branch.
            switch(gridId){
                // The group label is "source -> destination", each taken from the first entry of
                // the row's srcintf and dstintf arrays: name is preferred, q_origin_key is the
                // fallback, and virtual-wan-link is shown as SD-WAN. srcintf [{name:"port1"}] with
                // dstintf [{q_origin_key:"virtual-wan-link"}] gives "port1 -> SD-WAN"; two empty
                // names give " -> ", trimmed to "->".
                case "fortios_policy":
                    for(int i=0;i<responseArr.length();i++) {
                        try {
                            JSONObject row = responseArr.getJSONObject(i);
                            // A row without a srcintf or dstintf array, or with an empty one,
                            // throws here and is left out of the grid.
                            JSONObject data = row.getJSONArray("srcintf").getJSONObject(0);
                            String srcIntfName = "";
                            if(data.has("name") && data.getString("name").length() > 0) {
                                srcIntfName = data.getString("name");
                            }else if(data.has("q_origin_key") && data.getString("q_origin_key").length() > 0) {
                                srcIntfName = data.getString("q_origin_key");
                            }
                            data = row.getJSONArray("dstintf").getJSONObject(0);
                            String dstintfName = "";
                            if(data.has("name") && data.getString("name").length() > 0) {
                                dstintfName = data.getString("name");
                            }else if(data.has("q_origin_key") && data.getString("q_origin_key").length() > 0) {
                                dstintfName = data.getString("q_origin_key");
                            }
                            if("virtual-wan-link".equalsIgnoreCase(srcIntfName)) {
                                srcIntfName = "SD-WAN";
                            }
                            if("virtual-wan-link".equalsIgnoreCase(dstintfName)) {
                                dstintfName = "SD-WAN";
                            }
                            String groupingColumn = srcIntfName + " -> "+ dstintfName;
                            row.put("GroupingColumn",groupingColumn.trim());
                            rows.add(row);
                        }catch(Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while fortios_policy grouping formatter :", e);
                        }
                    }
                    break;
                // Services with a blank category are grouped under "Uncategorized", and the row's
                // own category is rewritten too so the cell matches the group header. A row
                // without a category key throws in get and is left out.
                case "fortios_service_custom":
                    for(int i=0;i<responseArr.length();i++) {
                        try {
                            JSONObject row = responseArr.getJSONObject(i);
                            String category = String.valueOf(row.get("category"));
                            if(category.trim().equals("")) {
                                category = "Uncategorized";
                                row.put("category",category);
                            }
                            row.put("GroupingColumn",category);
                            rows.add(row);
                        }catch(Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while fortios_service_custom grouping formatter :", e);
                        }
                    }
                    break;
                // VIP rows get no grouping label; each row's "id" is set to its position in the
                // response (0, 1, 2, ...) to give the grid a row key.
                case "fortios_vip":
                    for(int i=0;i<responseArr.length();i++) {
                        try {
                            JSONObject row = responseArr.getJSONObject(i);
                            row.put("id", i);
                            rows.add(row);
                        }catch(Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while fortios_service_custom grouping formatter :", e);
                        }
                    }
                    break;
                // BGP summary rows are grouped by a localized "VRF: x, Router ID: y, Local AS: z"
                // label. A row missing any of the three keys throws in get and is left out.
                case "arista_bgp_summary":
                    for(int i=0;i<responseArr.length();i++) {
                        try {
                            JSONObject row = responseArr.getJSONObject(i);
                            String vrf = String.valueOf(row.get("vrf"));
                            String routerId = String.valueOf(row.get("routerId"));
                            String localasn = String.valueOf(row.get("localasn"));
                            row.put("GroupingColumn", I18N.getMsg("VRF") + ": " +vrf+ ", " + I18N.getMsg("ncm.client.routerID") + ": "+routerId + ", " + I18N.getMsg("ncm.client.local.as.number")+": "+localasn);
                            rows.add(row);
                        }catch(Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while fortios_service_custom grouping formatter :", e);
                        }
                    }
                    break;
                // BGP advertised-route rows use the same three-part label as the summary grid, so
                // both grids group the same way.
                case "arista_bgp_ad_routes":
                    for(int i=0;i<responseArr.length();i++) {
                        try {
                            JSONObject row = responseArr.getJSONObject(i);
                            String vrf = String.valueOf(row.get("vrf"));
                            String routerId = String.valueOf(row.get("routerId"));
                            String localasn = String.valueOf(row.get("localasn"));
                            row.put("GroupingColumn", I18N.getMsg("VRF") + ": " +vrf+ ", " + I18N.getMsg("ncm.client.routerID") + ": "+routerId + ", " + I18N.getMsg("ncm.client.local.as.number")+": "+localasn);
                            rows.add(row);
                        }catch(Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while fortios_service_custom grouping formatter :", e);
                        }
                    }
                    break;
                // Static routes keep their order and get no grouping label; instead
                // internet-service ids are replaced by names looked up once from the resource's
                // schema data source. The same key string is used to request the data source and
                // to read its array back.
                case "fortios_router_static":
                    String ds = "firewall.internet-service.id%7Cname";
                    Set<String> datasourceSet = new HashSet<>();
                    datasourceSet.add(ds);
                    JSONObject dataSources = FortiOSSchemaUtil.getInstance().getDataSources(resourceId, datasourceSet, null);
                    // getJSONArray throws when the key is absent from the returned object, which
                    // ends the formatter through the outer catch, so no route row is rewritten.
                    JSONArray array = dataSources.getJSONArray(ds);
                    Map<String, String> isMap = new HashMap<String, String>();
                    if(array != null) {
                        for(int i = 0; i < array.length(); i ++) {
                            JSONObject object = array.getJSONObject(i);
                            // Builds an id-to-name lookup with the id as a string, because the row
                            // values are converted to strings before lookup; {"id":5,"name":"X"}
                            // maps "5" to "X".
                            isMap.put(String.valueOf(object.get("id")), object.getString("name"));
                        }
                    }
                    for(int i=0;i<responseArr.length();i++) {
                        try {
                            JSONObject row = responseArr.getJSONObject(i);
                            // A value of "0" is left as it is. Other ids are replaced by their
                            // name when known, so 5 becomes "X", while unknown ids are written
                            // back as their string form.
                            String internetService = String.valueOf(row.get("internet-service"));
                            if(internetService != null && !"0".equals(internetService)) {
                                if(isMap.containsKey(internetService)) {
                                    internetService = isMap.get(internetService);
                                }
                                row.put("internet-service", internetService);
                            }
                            // An empty outgoing device is given a display value: SD-WAN when
                            // virtual-wan-link is enabled, otherwise Blackhole when blackhole is
                            // enabled. The SD-WAN check comes first, so a row with both enabled
                            // shows SD-WAN.
                            if(row.has("device") && "".equalsIgnoreCase(row.getString("device").trim())) {
                                if(row.has("virtual-wan-link") && "enable".equalsIgnoreCase(row.getString("virtual-wan-link").trim())) {
                                    row.put("device", "SD-WAN");
                                } else if(row.has("blackhole") && "enable".equalsIgnoreCase(row.getString("blackhole").trim())) {
                                    row.put("device", "Blackhole");
                                }
                            }
                            rows.add(row);
                        }catch(Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while general grouping formatter :", e);
                        }
                    }
                    break;
                default:
                    // With a group field, its value is copied as a string into GroupingColumn;
                    // rows lacking the field are kept without a label and end up after the
                    // labelled rows when sorted below.
                    if(groupField != null) {
                        for(int i=0;i<responseArr.length();i++) {
                            try {
                                JSONObject row = responseArr.getJSONObject(i);
                                if(row.has(groupField)) {
                                    row.put("GroupingColumn",String.valueOf(row.get(groupField)));
                                }
                                rows.add(row);
                            }catch(Exception e) {
                                LOGGER.log(Level.SEVERE, "Exception while general grouping formatter :", e);
                            }
                        }
                    }else {
                        // Without a group field, rows pass through unchanged and no sort follows.
                        for(int i=0;i<responseArr.length();i++) {
                            try {
                                JSONObject row = responseArr.getJSONObject(i);
                                rows.add(row);
                            }catch(Exception e) {
                                LOGGER.log(Level.SEVERE, "Exception while general grouping formatter :", e);
                            }
                        }
                    }
                    break;
            }
            if(groupField != null) {
               // Collections.sort is stable, so rows with the same GroupingColumn keep their
               // response order. Rows without GroupingColumn sort after all rows that have one.
               Collections.sort(rows, new Comparator<JSONObject>() {
                   @Override
                   public int compare(final JSONObject o1, JSONObject o2) {
                       try {
                           if(!o1.has("GroupingColumn") || !o2.has("GroupingColumn")) {
                               return Boolean.compare(!o1.has("GroupingColumn"), !o2.has("GroupingColumn"));
                           }
                           // String.compareTo orders by character code, so the order is
                           // case-sensitive: "Zone" sorts before "lan" because 'Z' (90) is less
                           // than 'l' (108).
                           return o1.getString("GroupingColumn").compareTo(o2.getString("GroupingColumn"));
                       }catch(Exception e) {
                           LOGGER.log(Level.SEVERE, "Exception while sorting grouping formatter :", e);
                       }
                       // A comparison that throws is treated as equal, which keeps those two rows
                       // in their existing order instead of aborting the sort.
                       return 0;
                   }
                });
            }
            // gridData is replaced by the formatted list, which differs from responseArr only by
            // the rows left out after a failure.
            result.put("gridData", rows);
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while grouping formatter :", e);
        }
    }
    
    /**
     * Runs an operation's action on one resource and returns the reply as grid data, together with
     * the column names, column models, groups and grouping settings of the grid named in the
     * action's subActions.grid_id. The device reply has to be a JSON array string.
     */
    public void getMKeyObjectList(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String resourceIdStr = params.request.getParameter("resourceId");
        String operationIdStr = params.request.getParameter("operationId");
        String actionStr = params.request.getParameter("action");
        // resourceId is parsed without an empty check and outside any try block, so a missing or
        // non-numeric value throws out of the method.
        Long resourceId = Long.valueOf(resourceIdStr);
         /*
         * Check for Accessibility.
         */
        boolean isRestricted = RESTApiQueryUtil.getInstance().isResourceAccessRestricted(resourceId, params.csUId);
        
        if(isRestricted) {
            NCMUserMgmtUtil.getInstance().sendUnauthorizedError(params);
            return;
        }
        Long operationId = Long.valueOf(operationIdStr);
        Map operation = NCMConfigletDBUtil.getInstance().getOperationDetails(operationId, actionStr);
        // Without action details there is no URL to call, and the response is isSuccess false with
        // NO_DATA.
        Map action = (Map)operation.get("actionDetails");
        Map result = new HashMap();
        // isSuccess starts false and becomes true only once a grid definition is found for the
        // reply.
        result.put("isSuccess", false);
        if(action != null) {
            String apiURLDB = (String)action.get("URL");
            String responseType = (String)action.get("RESPONSE_TYPE");
            String responsePath = (String)action.get("RESPONSE_PATH");
            String requestTypeStr = (String)action.get("REQUEST_TYPE");
            try {
                // Non-CLI operations are sent an empty JSON object "{}" as the body; CLI
                // operations get the expanded template as {"cmds": [...]}.
                JSONObject post_json_data = new JSONObject();
                if(operation.containsKey("OPERATION_TYPE") && "CLI".equalsIgnoreCase((String)operation.get("OPERATION_TYPE"))) {
                    Map clicontent = (Map)operation.get("clicontents");
                    Map urlParamMap = new HashMap();
                    String templateContent = (String)(clicontent.get("TEMPLATE_CONTENTS"));
                    String postJSONData=params.request.getParameter("postJSONData");
                    if(postJSONData != null && postJSONData.trim().length() > 0) {
                        try {
                            JSONObject postjsonobj = new JSONObject(postJSONData);
                            Iterator it = postjsonobj.keySet().iterator();
                            while (it.hasNext()) {
                                String key= (String)it.next();
                                Object value = postjsonobj.getString(key);
                                urlParamMap.put(key, value);
                            }
                            templateContent = CLIConfigletUtil.getInstance().parseTemplate(templateContent, urlParamMap);
                        }catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Exception is:", ex);
                            throw ex;
                        }
                    }
                    String[] configlines = templateContent.split("\n");
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < configlines.length; i++) {
                        jsonArray.put(configlines[i]);
                    }
                    post_json_data.put("cmds", jsonArray);
                }
                HashMap execParams = new HashMap();
                execParams.put("RESPONSE_TYPE", responseType);
                execParams.put("RESPONSE_PATH", responsePath);
                // The action URL is used as stored, without placeholder substitution, and the
                // request type comes from the action's REQUEST_TYPE.
                Map devResponse = DeviceRESTAPIConnectorUtil.getInstance().execAPIURL(resourceId, apiURLDB, null, post_json_data.toString(), execParams, DeviceRESTAPIConnectorUtil.getInstance().getRequestType(requestTypeStr));
                if(devResponse != null) {
                    String responseStr = (String)devResponse.get("response");
                    // A reply that is not a JSON array string fails here and is reported as
                    // NO_DATA by the catch below.
                    JSONArray responseArr = new JSONArray(responseStr);
                    // subActions must be a JSONObject carrying grid_id; grid_id is added to the
                    // result even when no grid is found for it.
                    JSONObject subAction = (JSONObject)action.get("subActions");
                    String gridId = subAction.getString("grid_id");
                    result.put("grid_id", gridId);
                    ApiClientGrid grid = ApiClientGridManager.getInstance().getApiClientGrid(gridId);
                    if(grid != null) {
                        List colNameList = grid.getColNamesLists();
                        // Column models are fetched per user (csUId), while the column names come
                        // from the grid alone.
                        List colModelList = grid.getColModelList(params.csUId);
                        result.put("isSuccess", true);
                        result.put("colNameList", colNameList);
                        result.put("colModelList",colModelList );
                        result.put("groupsList",grid.getGroupList() );
                        // The raw array is stored first, and processGroupingFormatter replaces it
                        // with the formatted rows; if formatting fails early, the raw array is
                        // what the client receives.
                        result.put("gridData", responseArr);
                        result.put("grid_id", gridId);
                        result.put("isv2Grid", grid.isV2Grid());
                        processGroupingFormatter(grid,responseArr,result,resourceId);
                        result.put("grouping", grid.getGrouping());
                        result.put("groupingView", grid.getGroupingView());
                    }else {
                        result.put("isSuccess", false);
                    }
                }else {
                    result.put("isSuccess", false);
                    result.put("statusMsg", "NO_DATA");
                }
            }
            catch(Exception ex){
                LOGGER.log(Level.SEVERE, "Exception is:", ex);  
                result.put("isSuccess", false);
                result.put("statusMsg", "NO_DATA");
            }
        }else {
            result.put("isSuccess", false);
            result.put("statusMsg", "NO_DATA");
        }
        params.resp.sendMapResponse(params, result);
    }
    
    /**
     * Fetches a single object's details from one resource through a fixed request type. The URL is
     * the operation's API_URL unless an action is named. Then the action's mKeyData.url, or
     * failing that the action URL, is used. Placeholders are filled from request parameters of the
     * same name. A URL without placeholders gets the object key sent as form data under mKeyName.
     */
    public void getMKeyObjectDetails(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String resourceIdStr = params.request.getParameter("resourceId");
        Long resourceId = null;
        Map result = new HashMap();
        if(resourceIdStr != null && !"".equalsIgnoreCase(resourceIdStr)) {
            resourceId = Long.valueOf(resourceIdStr);
        }else {
            RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.resourceId"), false);
            return;
        }
         /*
         * Check for Accessibility.
         */
        boolean isRestricted = RESTApiQueryUtil.getInstance().isResourceAccessRestricted(resourceId, params.csUId);
        
        if(isRestricted) {
            NCMUserMgmtUtil.getInstance().sendUnauthorizedError(params);
            return;
        }
        String apiURLDB = null;
        String apiURL = null;
        String operationIdStr = params.request.getParameter("operationId");
        HashMap<String, String> postData = new HashMap<>();
        // Without operationId no URL is chosen, so the request ends at the missing-URL check
        // below.
        if(operationIdStr != null && !"".equalsIgnoreCase(operationIdStr)) {
            Long operationId = Long.valueOf(operationIdStr);
            // This handler reads the action name from "actionStr", unlike the "action" parameter
            // used by the other execution handlers.
            String actionStr = params.request.getParameter("actionStr");
            Map operation = NCMConfigletDBUtil.getInstance().getOperationDetails(operationId, actionStr);
            apiURLDB = (String)operation.get("API_URL");
            String mKeyName = "mKey";
            // Action details are only considered when an action name was given, and then mKeyName
            // is taken from the action even if that yields null instead of "mKey".
            if(actionStr != null && operation.containsKey("actionDetails")) {
                Map action = (Map)operation.get("actionDetails");
                if(action != null) {
                    mKeyName = (String)action.get("mKeyName");
                    if(action.containsKey("mKeyData")) {
                        JSONObject mKeyData = (JSONObject)action.get("mKeyData");
                        if(mKeyData.has("url")) {
                            apiURLDB = mKeyData.getString("url");
                        }
                        else {
                            apiURLDB = (String)action.get("URL");
                        }
                    }else {
                        apiURLDB = (String)action.get("URL");
                    }
                }
            }
            
            List<String> parameters = CLIConfigletUtil.getInstance().getParameter(apiURLDB);
            if(parameters != null && parameters.size() > 0) {
                Map urlParamMap = new HashMap();
                for(int i=0;i<parameters.size();i++) {
                    String urlParam = parameters.get(i);
                    String urlParamVal = params.request.getParameter(urlParam);
                    // A placeholder missing from the request can be filled from mKey only when it
                    // is the URL's single placeholder. URL ".../{name}" with mKey "a b" gives
                    // "a%20b" for name; with two placeholders each must be given by its own name.
                    if(urlParamVal == null) { 
                        if(parameters.size() == 1) {
                            String mKey = params.request.getParameter("mKey");
                            if(mKey != null && mKey.trim().length() > 0) {
                                urlParamMap.put(urlParam, URLEncoder.encode(mKey,"UTF-8").replaceAll("\\+", "%20"));
                                continue;
                            }
                        }
                        // Validation stops at the first missing placeholder and names only that
                        // one, unlike execAPI, which lists them all.
                        RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.param", urlParam), false);
                        return;
                    }
                    urlParamMap.put(urlParam, URLEncoder.encode(urlParamVal,"UTF-8").replaceAll("\\+", "%20"));
                }
                apiURL = CLIConfigletUtil.getInstance().parseTemplate(apiURLDB, urlParamMap);
            }else {
                apiURL = apiURLDB;
                // The parameter named by mKeyName is tried first, then "mKey"; the value is put
                // into postData as is, without URL encoding.
                String mKeyValue = params.request.getParameter(mKeyName);
                if(mKeyValue == null) {
                   mKeyValue = params.request.getParameter("mKey");
                }
                if(mKeyValue == null) {
                    RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.param", mKeyName), false);
                    return;
                }
                postData.put(mKeyName, mKeyValue);
            }
        }
        // Catches both a missing operationId and a stored URL that is empty after selection.
        if(apiURL == null || "".equalsIgnoreCase(apiURL)) {
            RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.url"), false);
            return;
        }
        try{
            // The call always uses the integer request type 1 here, whatever request type the
            // operation stores, and sends postData as the only payload.
            Map devResponse = DeviceRESTAPIConnectorUtil.getInstance().execAPIURL(resourceId, apiURL, postData, Integer.valueOf(1));
            if(devResponse != null) {
                // The device reply is merged into the top level of the result, unlike
                // execAPIAndGetResult, which nests it under "devResponse".
                result.putAll(devResponse);
            }else {
                result.put("isSuccess", false);
                result.put("statusMsg", "NO_DATA");
            }
        }
        catch(Exception ex){
            result.put("isSuccess", false);
            result.put("statusMsg", "NO_DATA");
            LOGGER.log(Level.SEVERE, "Exception is:", ex);                
        }
        params.resp.sendMapResponse(params, result);
    }
    
    /**
     * Returns the REST actions available for one resource as "operations", after the access check.
     */
    public void getRESTListActions(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Map result = new HashMap();
        try {
            String resourceIdStr = params.request.getParameter("resourceId");
            if(resourceIdStr == null || "".equalsIgnoreCase(resourceIdStr)) {
                RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.resourceId"), false);
                return;
            }
            // The id is parsed inside the try block, so a non-numeric value becomes isSuccess
            // false with the parse error as statusMsg.
            Long resourceId = new Long(resourceIdStr);
             /*
             * Check for Accessibility.
             */
            boolean isRestricted = RESTApiQueryUtil.getInstance().isResourceAccessRestricted(resourceId, params.csUId);
            if(isRestricted) {
                NCMUserMgmtUtil.getInstance().sendUnauthorizedError(params);
                return;
            }
            List<HashMap> operations = NCMConfigletDBUtil.getInstance().getRESTActionsList(resourceId);
            result.put("operations", operations);
            result.put("isSuccess", true);
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception is:", e);
            result.put("statusMsg", e.getMessage());
            result.put("isSuccess", false);
        }
        params.resp.sendMapResponse(params,result);
    }
    
    /**
     * Gathers what the client needs to show the execution form for an operation. With a positive
     * resourceId only that resource is access-checked and used. Otherwise the resources linked to
     * the operation are filtered down to those the user may access and returned as "devices".
     * NO_RESOURCE is set when no resource remains.
     */
    public void renderExecuteRESTAPI(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String operationIdStr = params.request.getParameter("operationId");
        Map result = new HashMap();
        
        /** check if operationIdStr null **/
        if (operationIdStr == null || "".equalsIgnoreCase(operationIdStr)) {
            RESTApiQueryUtil.getInstance().sendMapResponse(params, I18N.getMsg("ncm.rest.api.execution.missing.operationId"), false);
            return;
        }
        
        try {
            Long operationId = Long.valueOf(operationIdStr);

            String resourceIdStr = params.request.getParameter("resourceId");
            Long resourceId = null;
            boolean hasDevices = false;
            // hasDevices is set as soon as an id is given, but an id of zero or less falls into
            // the else branch below, where it is recomputed. Given "0", hasDevices becomes true
            // here, then depends on the filtered list, and 0 is still passed to
            // getAPIExecutionDetails.
            if (resourceIdStr != null && resourceIdStr.length() > 0) {
                resourceId = Long.valueOf(resourceIdStr);
                hasDevices = true;
            }
            if (resourceId != null && resourceId > 0L) {
                if (RESTApiQueryUtil.getInstance().isResourceAccessRestricted(resourceId, params.csUId)) {
                    NCMUserMgmtUtil.getInstance().sendUnauthorizedError(params);
                    return;
                }
            } else {

                List resourcesList = NCMConfigletDBUtil.getInstance().getResourceList(operationId);

                List finalResource = new ArrayList();

                HashMap map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.csUId);
                // Only linked resources whose "id" appears as a key in the user's
                // available-resources map are kept, so the order of the operation's resource list
                // is preserved.
                for (int i = 0; i < resourcesList.size(); i++) {
                    HashMap resourceMap = (HashMap) resourcesList.get(i);
                    if (map.containsKey(resourceMap.get("id"))) {
                        finalResource.add(resourcesList.get(i));
                    }
                }

                // hasDevices is true only when at least one accessible resource remains.
                hasDevices = (finalResource == null || finalResource.size() <= 0) ? false : true;
                result.put("devices", finalResource);
            }

            if (hasDevices) {
                String action = params.request.getParameter("action");

                // The execution details for the operation and action, with resourceId possibly
                // null or non-positive, are merged into the top level of the result.
                Map executionDetails = NCMConfigletDBUtil.getInstance().getAPIExecutionDetails(operationId, action, resourceId);
                result.putAll(executionDetails);
            } else {
                result.put("NO_RESOURCE", true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception is:", e);
            result.put("statusMsg", e.getMessage());
            result.put("isSuccess", false);
        }
        params.resp.sendMapResponse(params, result);
    }
    
    /**
     * Reports REST connector parameters and stored REST credentials for a resource. Content is
     * produced only when exactly one id is given; any other count after the access check returns
     * an empty map.
     */
    public void getRestAPICredentials(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        Map finalResultMap = new HashMap();
        String resourceIdStr = params.request.getParameter("resourceIds");
        List<Long> resourceIds = RESTApiQueryUtil.getInstance().getAsLongList(resourceIdStr);
        if(RESTApiQueryUtil.getInstance().isResourceAccessRestricted(resourceIds, params.csUId)){
           NCMUserMgmtUtil.getInstance().sendUnauthorizedError(params);
           return;
        }
        
        if (resourceIds.size() == 1) {
            // The connector lookup runs outside the try block, so its failures leave the method,
            // while failures inside the block are only logged and the partly filled map is still
            // sent.
            Map connector = NCMConfigletDBUtil.getInstance().getRestConnectorDetails(resourceIds.get(0), true);
            try {
                // A connector without TEMPLATEID means the resource has no REST template, reported
                // as REST_API_SUPPORTED false.
                if (connector != null && connector.containsKey("TEMPLATEID")) {
                    if (connector.containsKey("params")) {
                        finalResultMap.put("PARAMS", connector.get("params"));
                    }
                    // With a template, support is decided by whether the connector has a NAME;
                    // PARAMS are included whenever present, independent of that decision.
                    if ((String) connector.get("NAME") != null) {
                        finalResultMap.put("REST_API_SUPPORTED", true);
                    } else {
                        finalResultMap.put("REST_API_SUPPORTED", false);
                    }
                    HashMap<String, String> restParamValues = NCMConfigletDBUtil.getInstance().getRestCredentialsForDevice(resourceIds.get(0), true);
                    // CHECK_REST_API and the stored values are added only when at least one
                    // credential value exists for the resource.
                    if (restParamValues.size() > 0) {
                        finalResultMap.put("REST_PARAM_VALUES", restParamValues);
                        finalResultMap.put("CHECK_REST_API", true);
                    }
                } else {
                    finalResultMap.put("REST_API_SUPPORTED", false);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while getRestAPICredentials due to", e);
            }
        }
        params.resp.sendMapResponse(params, finalResultMap);
    }
    
    /**
     * Returns one page of REST configlet execution history. NCMBulkExecution is inner-joined with
     * NCMRESTConfigletsExecution on EXECUTION_ID, so bulk executions without a REST configlet row
     * are not listed.
     */
    public void getRESTConfigletHistory(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        Map<String, Object> resultMap = new HashMap<>();
        List<Long> resourceIds = new ArrayList<>();
        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        resultMap.put("page", jqParams.ctx.pageNumber);

        SelectQuery sq = new SelectQueryImpl(new Table("NCMBulkExecution"));
        sq.addSelectColumn(new Column("NCMBulkExecution", "EXECUTION_ID"));
        sq.addSelectColumn(new Column("NCMBulkExecution", "STATUS"));
        sq.addSelectColumn(new Column("NCMBulkExecution", "START_TIME"));
        sq.addSelectColumn(new Column("NCMBulkExecution", "LOGIN_NAME"));
        sq.addSelectColumn(new Column("NCMRESTConfigletsExecution", "OPERATION_NAME"));
        sq.addSelectColumn(new Column("NCMRESTConfigletsExecution", "ACTION"));
        sq.addSelectColumn(new Column("NCMRESTConfigletsExecution", "API_URL"));
        sq.addSelectColumn(new Column("NCMRESTConfigletsExecution", "REQUEST_TYPE"));
        Join join1 = new Join("NCMBulkExecution", "NCMRESTConfigletsExecution", new String[]{"EXECUTION_ID"}, new String[]{"EXECUTION_ID"}, Join.INNER_JOIN);
        sq.addJoin(join1);
        // Admin-server users see every execution; everyone else is limited to rows whose
        // LOGIN_NAME equals their own user name.
        boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(params.csUId);
        if (!isAdminServer) {
            String loginName = params.userName;
            Criteria cri = new Criteria(new Column("NCMBulkExecution", "LOGIN_NAME"), loginName, QueryConstants.EQUAL);
            sq.setCriteria(cri);
        }

        RelationalAPI relapi = RelationalAPI.getInstance();
        // The full query text is written to the log at SEVERE level on every call.
        LOGGER.log(Level.SEVERE, "Select Query is:" + sq);
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            // Paging is added with the START_TIME column after the login-name criteria, and
            // resultMap is passed so paging figures go into the same response as the rows.
            RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, "NCMBulkExecution", jqParams, resultMap, new Column("NCMBulkExecution", "START_TIME"), false);
            ds = relapi.executeQuery(sq, conn);
            ArrayList drtList = new ArrayList();
            while (ds.next()) {
                HashMap drt = new HashMap();
                Long id = (Long) ds.getValue("EXECUTION_ID");
                // EXECUTION_ID is exposed as "id" so the grid can key rows and link them to
                // execution details.
                drt.put("id", id);
                drt.put("STATUS", ds.getValue("STATUS"));
                drt.put("START_TIME", ds.getValue("START_TIME"));
                drt.put("LOGIN_NAME", ds.getValue("LOGIN_NAME"));
                drt.put("ACTION", ds.getValue("ACTION"));
                drt.put("OPERATION_NAME", ds.getValue("OPERATION_NAME"));
                drt.put("API_URL", ds.getValue("API_URL"));
                drt.put("REQUEST_TYPE", ds.getValue("REQUEST_TYPE"));
                drtList.add(drt);
            }
            resultMap.put("rows", drtList);
        } catch (Exception e) {
            // Same failure contract as the other grid handlers: isSuccess false with the exception
            // message and no rows, while the data set and connection are still closed in the
            // finally block.
            resultMap.put("isSuccess", false);
            resultMap.put("statusMsg", e.getMessage());
            LOGGER.log(Level.SEVERE, "Exception is:", e);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        params.resp.sendMapResponse(params, resultMap);
    }
}
