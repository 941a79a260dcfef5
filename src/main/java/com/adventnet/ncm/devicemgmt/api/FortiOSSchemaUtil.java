/*
 * Builds FortiOS parameter descriptions from JSON schema files and fills them with value lists
 * fetched from the device over REST. getSchema reads a schema file and can trim its "children" to
 * chosen names. mergeParamSchema copies schema keys into a database parameter map and turns each
 * "children" object into an array of parameter objects, recursing through createParamChildren and
 * deriving dataType from type and options. mergeParamDataSource needs that array form, so it runs
 * afterwards and swaps each parameter's data-source names for name/list pairs from getDataSources.
 * getDataSources builds URLs with getDataSourceAPIUrl and parses replies with
 * getDSAsJSONObjectList.
 */
package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.api.FileUtil;
import com.adventnet.ncm.api.NCMConfigletDBUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own apart from the shared instance, so all results depend only on the
 * arguments, schema files and device responses.
 */
public class FortiOSSchemaUtil 
{
    private static final Logger LOGGER = Logger.getLogger(FortiOSSchemaUtil.class.getName());
    
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static FortiOSSchemaUtil instance = null;
    
    private FortiOSSchemaUtil() {
        
    }
    
    public static FortiOSSchemaUtil getInstance() {
        if (instance == null) {
            instance = new FortiOSSchemaUtil();
        }
        return instance;
    }

    /**
     * Builds the path as FORTI_OS_SCHEMA_DIR plus the separator plus schemaFile, and returns an
     * empty object when the file content is null or empty. Top-level keys are copied as they are.
     * The "children" key, matched in any case, is rebuilt to hold only the listed parameter names.
     * For example, children {a,b,c} with paramters [b] gives children {b}. Listed names the schema
     * lacks are ignored.
     */
    public JSONObject getSchema(String schemaFile, List<String> paramters)
    {
        String schemaFileName = FileConstants.FORTI_OS_SCHEMA_DIR + File.separator + schemaFile;
        String schema = FileUtil.getInstance().readFile(schemaFileName);
        JSONObject resultJSON = new JSONObject();
        if(schema != null && schema.length() > 0)
        {
            JSONObject schemaObj = new JSONObject(schema);
            for(String key : schemaObj.keySet())
            {
                if("children".equalsIgnoreCase(key))
                {
                    JSONObject children = schemaObj.getJSONObject(key);
                    JSONObject filterChildren = new JSONObject();
                    for(String param : children.keySet())
                    {
                        // A null or empty list means no filtering, so every child is kept.
                        if(paramters == null || paramters.size() == 0 || paramters.contains(param))
                        {
                            filterChildren.put(param, children.getJSONObject(param));
                        }
                    }
                    resultJSON.put(key, filterChildren);                
                }
                else
                {
                    resultJSON.put(key, schemaObj.get(key));
                }
            }
        }
        return resultJSON;
    }
    
    /**
     * Returns a shallow copy of the schema's top-level keys without "children", matched in any
     * case. A null schema gives an empty object. If an exception occurs it is logged and the keys
     * copied so far are returned.
     */
    public JSONObject getChildrenRemoved(JSONObject schema)
    {
        JSONObject obj = new JSONObject();
        try
        {
            if(schema != null)
            {
                for(String key : schema.keySet())
                {
                    
                    if(!"children".equalsIgnoreCase(key))
                    {
                       obj.put(key, schema.get(key)); 
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception is:", e);
        }
        return obj;
    }
    
    /**
     * A parameter with a "datasource" entry must hold a JSONArray of data-source names. That entry
     * is replaced by an array of {dsName, dsList} objects for the names found in dataSources, and
     * names not found are dropped. For example, ["system.interface","firewall.address"] with only
     * system.interface available becomes [{dsName:"system.interface", dsList:…}]. Only when
     * "datasource" is absent are "children" walked, through the JSONObject overload. A null or
     * empty list leaves the entry as it was.
     */
    public void mergeParamDataSource(Map dbParam, JSONObject dataSources)
    {
        if(dbParam != null)
        {
            if(dbParam.containsKey("datasource"))
            {
                try
                {
                    JSONArray paramDataSourceJSON = new JSONArray();
                    JSONArray paramDataSources = (JSONArray)dbParam.get("datasource");
                    if(paramDataSources != null && paramDataSources.length() > 0)
                    {
                        for(int i =0; i< paramDataSources.length(); i++)
                        {
                            String datasourceName = (String)paramDataSources.get(i);
                            if(dataSources.has(datasourceName))
                            {
                                JSONObject json = new JSONObject();
                                
                                json.put("dsName", datasourceName);
                                json.put("dsList", dataSources.get(datasourceName));
                                paramDataSourceJSON.put(json);
                            }
                        }
                        // Overwrites the entry only after the loop, so the name list is read in
                        // full before it is replaced.
                        dbParam.put("datasource", paramDataSourceJSON);
                    }
                }
                catch(Exception e)
                {
                    // A wrong element type, such as a non-String name, lands here, and the map
                    // keeps its original list.
                    e.printStackTrace();
                }
            }
            else if(dbParam.containsKey("children"))
            {
                try
                {
                    // Expects "children" to be a JSONArray already, which holds after
                    // mergeParamSchema has run. A JSONObject here fails the cast and is only
                    // logged.
                    JSONArray children = (JSONArray)dbParam.get("children");
                    for(int index = 0; index < children.length(); index++)
                    {
                        JSONObject paramObj = children.getJSONObject(index);
                        mergeParamDataSource(paramObj, dataSources);
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception is:", e);
                }
            }
        }
    }
    
    /**
     * Follows the same rules as the Map overload and recurses down nested "children" arrays. Cast
     * failures in the "datasource" branch are not caught here, so they reach the caller. Called
     * from the Map overload, they are logged there.
     */
    public void mergeParamDataSource(JSONObject paramObj, JSONObject dataSources)
    {
        if(paramObj.has("datasource"))
        {
            JSONArray paramDataSourceJSON = new JSONArray();
            JSONArray paramDataSources = (JSONArray)paramObj.get("datasource");
            if(paramDataSources != null && paramDataSources.length() > 0)
            {
                for(int i =0; i< paramDataSources.length(); i++)
                {
                    String datasourceName = (String)paramDataSources.get(i);
                    if(dataSources.has(datasourceName))
                    {
                        JSONObject json = new JSONObject();
                        
                        json.put("dsName", datasourceName);
                        json.put("dsList", dataSources.get(datasourceName));
                        paramDataSourceJSON.put(json);
                    }
                }
                // The old name list is removed before the pair array is stored under the same key.
                paramObj.remove("datasource");
                paramObj.put("datasource", paramDataSourceJSON);
            }
        }
        else if(paramObj.has("children"))
        {
            try
            {
                JSONArray children = (JSONArray)paramObj.get("children");
                for(int index = 0; index < children.length(); index++)
                {
                    JSONObject paramChildObj = children.getJSONObject(index);
                    mergeParamDataSource(paramChildObj, dataSources);
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception is:", e);
            }
        }
    }
    
    /**
     * Copies each schema key into dbParam unless dbParam already has it, so stored values win,
     * except "required", which the schema always overwrites. When CustomDSCheck is "false",
     * customDataSource is not copied and CustomValuesAllowed is dropped. "options" and "children"
     * are converted as described below before storing. All keys share one try block, so an
     * exception, including a null dbParam, is logged and the remaining keys are skipped.
     */
    public void mergeParamSchema(JSONObject schema, Map dbParam)
    {
        try
        {
            if(schema != null)
            {
                for(String key : schema.keySet())
                {
                    if(!"required".equalsIgnoreCase(key) && dbParam.containsKey(key))
                    {
                        continue;
                    }
                    // CustomDSCheck is compared through toString(), so a Boolean false and the
                    // string "false" act the same.
                    if(dbParam.containsKey("CustomDSCheck") && dbParam.get("CustomDSCheck").toString().equals("false") && "customDataSource".equals(key)) {
                        dbParam.remove("CustomValuesAllowed");
                    }
                    else {
                        if("options".equals(key) && schema.get(key) instanceof JSONArray)
                        {
                            JSONArray options = (JSONArray)schema.get(key);
                            // Two options named enable and disable, in any case, give STATUS. Two
                            // options where either has another name give SWITCH, for example
                            // enable and auto. Three options give SWITCH. Any other count leaves
                            // dataType unchanged.
                            if(options.length() == 2)
                            {
                                //Both names should be enable and disable in options. If that is the case we update the dataType as STATUS and if one of the options is not enable or disable then we consider it as "SWITCH" field
                                boolean isStatusField = true;
                                for(int index = 0; index < options.length(); index++)
                                {
                                    JSONObject option = (JSONObject)options.get(index); 
                                    String name = option.getString("name");
                                    option.put("displayName", StringUtils.capitalize(name));
                                    if(!"enable".equalsIgnoreCase(name) && !"disable".equalsIgnoreCase(name))
                                    {
                                        isStatusField = false; 
                                        break;
                                    }
                                }
                                if(isStatusField)
                                {
                                    dbParam.put("dataType", "STATUS");
                                }
                                else
                                {
                                    dbParam.put("dataType", "SWITCH"); 
                                }
                            }
                            else if(options.length() == 3) // for get REST API, we get 3 options
                            {
                                dbParam.put("dataType", "SWITCH"); 
                            }
                            // This second pass gives every option its capitalized displayName,
                            // including any the check loop skipped after its early break.
                            for(int index = 0; index < options.length(); index++)
                            {
                                JSONObject option = (JSONObject)options.get(index); 
                                String name = option.getString("name");
                                option.put("displayName", StringUtils.capitalize(name));
                            }
                        }
                        // Turns the children object into an array of parameter objects, each
                        // carrying its schema key as paramName and paramDisplayName, marked as
                        // user input of type JSON_PARAM.
                        if("children".equalsIgnoreCase(key))
                        {
                            JSONObject childrenJSON = (JSONObject)schema.get(key);
                            JSONArray params = new JSONArray();
                            for(String paramName : childrenJSON.keySet())
                            {
                                JSONObject param = childrenJSON.getJSONObject(paramName);
                                param.put("paramName", paramName);
                                param.put("paramDisplayName", paramName);
                                param.put("isUserInput", true);
                                param.put("paramType", "JSON_PARAM");
                                if(param.has("category"))
                                {
                                    param.put("category", getCategory(param.getString("category")));
                                }
                                // The raw type is upper-cased into dataType, for example "string"
                                // becomes "STRING". The options rule below runs later, so it can
                                // replace this value with STATUS or SWITCH.
                                if(param.has("type"))
                                {
                                    param.put("dataType", param.getString("type").toUpperCase());
                                }

                                // Nested children are converted before the parameter is added, so
                                // the whole tree ends up in array form.
                                if(param.has("children"))
                                {
                                    createParamChildren(param);
                                }

                                if(param.has("options") && param.get("options") instanceof JSONArray)
                                {
                                    JSONArray options = (JSONArray)param.get("options");
                                    if(options.length() == 2)
                                    {
                                        //Both names should be enable and disable in options. If that is the case we update the dataType as STATUS and if one of the options is not enable or disable then we consider it as "SWITCH" field
                                        boolean isStatusField = true;
                                        for(int index = 0; index < options.length(); index++)
                                        {
                                            JSONObject option = (JSONObject)options.get(index); 
                                            String name = option.getString("name");
                                            option.put("displayName", StringUtils.capitalize(name));
                                            if(!"enable".equalsIgnoreCase(name) && !"disable".equalsIgnoreCase(name))
                                            {
                                                isStatusField = false; 
                                                break;
                                            }
                                        }
                                        if(isStatusField)
                                        {
                                            param.put("dataType", "STATUS");
                                        }
                                        else
                                        {
                                            param.put("dataType", "SWITCH"); 
                                        }
                                    }
                                    else if(options.length() == 3) // in case of get REST API, its 3 options are given
                                    {
                                        param.put("dataType", "SWITCH"); 
                                    }
                                    for(int index = 0; index < options.length(); index++)
                                    {
                                        JSONObject option = (JSONObject)options.get(index); 
                                        String name = option.getString("name");
                                        option.put("displayName", StringUtils.capitalize(name));
                                    }
                                }
                                // With CustomDSCheck "false", each child loses customDataSource
                                // and CustomValuesAllowed.
                                if(dbParam.containsKey("CustomDSCheck") && dbParam.get("CustomDSCheck").toString().equals("false") && param.has("customDataSource")) {
                                    param.remove("customDataSource");
                                    param.remove("CustomValuesAllowed");
                                }
                                params.put(param);
                            }
                            // Stored as a JSONArray, which is the form the mergeParamDataSource
                            // overloads expect.
                            dbParam.put(key, params);
                        }
                        else
                        {
                            dbParam.put(key, schema.get(key));
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception is:", e);
        }
    }
    
    /**
     * Replaces the parameter's "children" JSONObject with a JSONArray of converted child
     * parameters. It uses the same field, category, type and options rules as mergeParamSchema but
     * does not strip custom data sources. It must run once per parameter, because a second call
     * finds an array and fails the cast.
     */
    public void createParamChildren(JSONObject schemaParam)
    {
        JSONObject childrenJSON = (JSONObject)schemaParam.get("children"); 
        JSONArray params = new JSONArray();
        for(String paramName : childrenJSON.keySet())
        {
            JSONObject param = childrenJSON.getJSONObject(paramName);
            param.put("paramName", paramName);
            param.put("paramDisplayName", paramName);
            param.put("isUserInput", true);
            param.put("paramType", "JSON_PARAM");
            if(param.has("category"))
            {
                param.put("category", getCategory(param.getString("category")));
            }
            if(param.has("type"))
            {
                param.put("dataType", param.getString("type").toUpperCase());
            }
            
            if(param.has("children"))
            {
                createParamChildren(param);
            }
            
            if(param.has("options") && param.get("options") instanceof JSONArray)
            {
                JSONArray options = (JSONArray)param.get("options");
                if(options.length() == 2)
                {
                    //Both names should be enable and disable in options. If that is the case we update the dataType as STATUS and if one of the options is not enable or disable then we consider it as "SWITCH" field
                    boolean isStatusField = true;
                    for(int index = 0; index < options.length(); index++)
                    {
                        JSONObject option = (JSONObject)options.get(index); 
                        String name = option.getString("name");
                        if(!"enable".equalsIgnoreCase(name) && !"disable".equalsIgnoreCase(name))
                        {
                            isStatusField = false; 
                            break;
                        }
                    }
                    if(isStatusField)
                    {
                        param.put("dataType", "STATUS");
                    }
                    else
                    {
                        param.put("dataType", "SWITCH"); 
                    }
                }
                else if(options.length() == 3) // in case of get REST API, its 3 options are given
                {
                    param.put("dataType", "SWITCH"); 
                }
                for(int index = 0; index < options.length(); index++)
                {
                    JSONObject option = (JSONObject)options.get(index); 
                    String name = option.getString("name");
                    option.put("displayName", StringUtils.capitalize(name));
                }
            }
            params.put(param);
        }
        schemaParam.put("children", params); 
    }
    
    /**
     * Maps "table" to LIST and "complex" to JSON, and every other value to VALUE. A null argument
     * throws, since a switch on a null String throws NullPointerException. Callers only pass
     * values read from a present "category" key.
     */
    public String getCategory(String schemaCategory)
    {
        switch(schemaCategory)
        {
            case "table":
                return "LIST";
            case "complex":
                return "JSON";
            default:
                return "VALUE";
        }
    } 

    /**
     * Splits the data-source name on dots. A leading "monitor" switches the base to
     * /api/v2/monitor/ and is dropped before the length is counted. For example,
     * "system.interface" becomes "/api/v2/cmdb/system/interface?". "firewall.address.name" becomes
     * "…/firewall/address?format=name". "system.interface.ip" becomes
     * "…/system/interface?format=ip%7Cname", where %7C is an encoded '|'. Four parts a.b.c.k
     * become "a.b/c?format=k%7Cname". One part, or five or more, returns null.
     */
    public String getDataSourceAPIUrl(String dataSource)
    {
        String[] datasourceSplit = dataSource.split("\\.");
        String baseURL = "/api/v2/cmdb/";
        if(datasourceSplit != null && datasourceSplit.length > 0 && "monitor".equalsIgnoreCase(datasourceSplit[0]))
        {
            //if its monitor data source then we make the below change
            baseURL = "/api/v2/monitor/";
            datasourceSplit = Arrays.copyOfRange(datasourceSplit, 1, datasourceSplit.length);
        }
        String vdomURL = "?";
        String objectPath = null;
        String mkey = "";
        String format = "";
        if(datasourceSplit != null && datasourceSplit.length > 1)
        {
            switch(datasourceSplit.length)
            {
                case 2:
                    objectPath = baseURL + datasourceSplit[0]+ "/" + datasourceSplit[1] + vdomURL;
                    break;
                case 3:
                    mkey = datasourceSplit[2];
                    format = mkey;
                    // The format always requests name, and adds the key field in front when it is
                    // a different field.
                    if(!"name".equals(mkey))
                    {
                        format=mkey+"%7C"+"name";
                    }
                    objectPath = baseURL + datasourceSplit[0]+ "/" + datasourceSplit[1] + vdomURL+"format="+format;
                    break;
                case 4:
                    mkey = datasourceSplit[3];
                    format = mkey;
                    if(!"name".equals(mkey))
                    {
                        format=mkey+"%7C"+"name";
                    }
                    objectPath = baseURL + datasourceSplit[0]+ "." + datasourceSplit[1]+ "/" + datasourceSplit[2] + vdomURL+"format="+format;
                break;
            }
        }
        return objectPath;
    }
    
    /**
     * First tries to parse the text as a JSONArray of objects, copying q_origin_key into name for
     * any element without a name. If that fails, including when an element is not an object, it
     * tries a single JSONObject instead. It returns null when neither parse succeeds.
     */
    public Object getDSAsJSONObjectList(String json)
    {
        Object returnObj = null;
        try
        {
            JSONArray obj = new JSONArray(json);
            
            for(int i =0; i < obj.length(); i++)
            {
                JSONObject dsObj = obj.getJSONObject(i);
                if(!dsObj.has("name") && dsObj.has("q_origin_key"))
                {
                    dsObj.put("name", dsObj.get("q_origin_key"));
                }
            }
            returnObj = obj;
        }
        catch(Exception e)
        {
            //do nothing
        }
        if(returnObj == null)
        {
            try
            {
                returnObj = new JSONObject(json);
            }
            catch(Exception e)
            {
                //do nothing
            }
        }
        return returnObj;
    }
    /**
     * Needs stored REST credentials for the resource and throws NCMException without them. It
     * sends one request of type 1 per data source, plus one for mKeyUrl when it is given, all in a
     * single "General" execAPI call. The result holds one entry per successful reply, keyed by
     * data-source name, and mKeyUrl's reply goes under "mkey_object_list". Failed replies are left
     * out.
     */
    public JSONObject getDataSources(Long resourceId, Set<String> datasourceSet, String mKeyUrl) throws Exception
    {
        if(!NCMConfigletDBUtil.getInstance().hasRESTCredentials(resourceId)) {
            throw new NCMException("REST Credentials not provided");
        }
        JSONObject returnJSON = new JSONObject();
        Map<String, String> urlDSMap = new HashMap<>();
        
        Map executionParams = new HashMap<>();
        List<Map> apis = new ArrayList<>();
        Iterator<String> datasourceItr = datasourceSet.iterator();
        while(datasourceItr.hasNext())
        {
            String datasource = datasourceItr.next();
            Map exeParam = new HashMap<>();
            String apiURL = getDataSourceAPIUrl(datasource);
            // Responses come back keyed by URL, so this map turns each URL back into its
            // data-source name. Names that build the same URL share one entry.
            urlDSMap.put(apiURL, datasource);
            exeParam.put("apiURL", apiURL);
            exeParam.put("requestType", 1);
            apis.add(exeParam);
        }
        if(mKeyUrl != null && mKeyUrl.length() > 0)
        {
            Map exeParam = new HashMap<>();
            String apiURL = mKeyUrl;
            urlDSMap.put(apiURL, apiURL);
            exeParam.put("apiURL", apiURL);
            exeParam.put("requestType", 1);
            apis.add(exeParam);
        }
        if(apis.size() > 0)
        {
            executionParams.put("APIs", apis);
            executionParams.put("operation", "General");
            Map response = DeviceRESTAPIConnectorUtil.getInstance().execAPI(resourceId, executionParams);
            if (response != null) {
                for(Object key : response.keySet()) {
                    String urlStr = (String) key;
                    Map map = (Map) response.get(key);
                    Boolean status = (Boolean)map.get("isSuccess");
                    if(status)
                    {
                        if (urlStr.equalsIgnoreCase(mKeyUrl)){
                            returnJSON.put("mkey_object_list", getDSAsJSONObjectList((String)map.get("response")));
                        }
                        else
                        {
                            Object ds = getDSAsJSONObjectList((String)map.get("response"));
                            String dsName = urlDSMap.get(key);
                            // This source returns an object keyed by member name, so it is turned
                            // into a list. For example, {"port1":{…},"port2":{…}} becomes
                            // [{q_origin_key:"port1",name:"port1"},{q_origin_key:"port2",name:"port2"}].
                            if("monitor.virtual-wan.members".equalsIgnoreCase(dsName) && ds instanceof JSONObject)
                            {
                                JSONArray temp = new JSONArray();
                                JSONObject sources = (JSONObject)ds;
                                Iterator<String> keyItr = sources.keys();
                                while(keyItr.hasNext())
                                {
                                    String sourceName = keyItr.next();
                                    JSONObject source = new JSONObject();
                                    source.put("q_origin_key", sourceName);
                                    source.put("name", sourceName);
                                    temp.put(source);
                                }
                                ds = temp;
                                dsName.replace("monitor.", "");
                            }
                            returnJSON.put(dsName, ds);
                        } 
                    }
                }
            }
        }
        return returnJSON;
    }
    
    /**
     * Acts only when the schema already has customSDWANStatusCheck. It sets the key to true when
     * the stored configuration contains "config system virtual-wan-link" followed, on the next
     * line, by "set status enable". The version is the number read from the getAllConfigs list.
     * Having no configurations, no content, no match or an exception all store false.
     */
    public void setCustomParamCheck(JSONObject schema, Long resourceId) {
        if(schema.has("customSDWANStatusCheck")) {
            boolean check = false;
            RESTApiQueryUtil restUtil = RESTApiQueryUtil.getInstance();
            try {
                List rList = restUtil.getAllConfigs(resourceId, true, false);
                if(rList.size() > 0) {
                    int runVerNo = (Integer) (restUtil.getObjDatafromList(rList, "versionNo"));
                    
                    Map map = restUtil.getConfigforVersion((long) runVerNo);
                    if (map != null) {
                        String fileContent = (String) map.get("Content"); 
                        if (fileContent != null) {
                            Pattern mypattern = Pattern.compile("config system virtual-wan-link\\n\\s*set status enable", Pattern.MULTILINE);
                            Matcher mymatcher = mypattern.matcher(fileContent);
                            if (mymatcher.find()) {
                                check = true;
                            }
                        }
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            schema.put("customSDWANStatusCheck", check);
        }
    }
}
