/*
 * Talks to a network switch's JSON-RPC command API over HTTP using the inherited httpClient,
 * cookieStore and restParams map. initRestParams must run first, because it builds the domain_url
 * that login, logout and every request append their paths to. initLoginSession stores the session
 * cookie in restParams under auth_params, and getAuthHeaders hands that back for later calls.
 * backupConfig and processJSONDataForGeneralOperation both wrap commands in the same runCmds
 * envelope; processPostBackup and processCommandResponse then turn the reply's result array into
 * config text or command-labelled output. getInterfaceDetails runs "show interfaces" through the
 * inherited execute. logout closes the client, so it must be the last call.
 */
package com.adventnet.ncm.devicemgmt.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AristaRESTAPIConnector extends DeviceRESTAPIConnector {

	private static final Logger LOGGER = Logger.getLogger(AristaRESTAPIConnector.class.getName());
	public static final String SESSION = "Session";

	public AristaRESTAPIConnector(Long resourceID) {
		super(resourceID);
	}

	@Override
	void initRestParams(Map<String, Object> connParams) throws DeviceRestAPIConnectionException {
		// All connection values are copied first, so username, password, enablepassword, fileType
		// and protocol stay readable by the later steps.
		restParams.putAll(connParams);
		
		if (connParams.containsKey("RemoteHost")) {
			restParams.put("domain", connParams.get("RemoteHost"));
			restParams.put("domain_url", connParams.get("protocol") + "://" + connParams.get("RemoteHost"));
		}
	}

	@Override
	boolean initLoginSession() {
		try {

			Properties authParam = new Properties();

			String domainUrl = (String) restParams.get("domain_url");
			String url = domainUrl + "/login";
			LOGGER.severe("############## initLoginSession url ::::  "+url);
			JSONObject jsondata = new JSONObject();
			// The credentials go in a JSON body. String.valueOf turns a missing value into the
			// text "null" instead of failing.
			jsondata.put("username", String.valueOf(restParams.get("username")));
			jsondata.put("password", String.valueOf(restParams.get("password")));

			HttpResponse httpresponse = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url, null, jsondata.toString(), null, 2);
			String rsp = "";
			// A null reply or any status other than 200 throws here; the catch below logs it and
			// the method returns false.
			if (httpresponse != null && httpresponse.getStatusLine().getStatusCode() == 200) {
				rsp = EntityUtils.toString(httpresponse.getEntity());
			} else {
				throw new DeviceRestAPIConnectionException(2);
			}

			JSONObject responseJSON = new JSONObject(rsp);
			// The body alone does not carry the session: after a reply with Login true, the
			// session comes from the cookies held in the inherited cookieStore.
			if (responseJSON.has("Login") && responseJSON.getBoolean("Login")) {
				List<Cookie> cookies = cookieStore.getCookies();

				for (Cookie cookie : cookies) {
					String name = cookie.getName();
					// The first cookie whose name contains "Session" is used, and its value is
					// stored under the fixed key "Session" with quotes stripped. For example, a
					// value of "abc" in quotes is stored as Session=abc.
					if (name.contains(SESSION)) {
						name = SESSION;
						authParam.put(name, cookie.getValue().replace("\"", ""));
						restParams.put("auth_params", authParam);
						return true;
					}
				}
			}

		} catch (Exception e) {

			LOGGER.log(Level.SEVERE, "Exception while init login session :: ", e);
		}

		// This is reached when Login is absent or false, when no cookie name contains "Session",
		// or when any exception was caught.
		return false;
	}

	@Override
	HashMap<String, String> getLoginPostParameters() {
		// This returns an empty map, because the credentials are sent as a JSON body in
		// initLoginSession rather than as form parameters.
		HashMap<String, String> p = new HashMap<String, String>();

		return p;
	}

	@Override
	boolean logout() {
		// These headers are null if login never succeeded.
		Properties headers = (Properties) restParams.get("auth_params");

		try {
			String url = restParams.get("domain_url") + "/logout";
			HttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url, null, headers, 2);

			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				return true;
			}

			return false;

		} catch (Exception e) {

			LOGGER.log(Level.SEVERE, "Exception while init logout session :: ", e);
		}

		finally {

			// The finally block closes the shared httpClient on every path, whether the logout
			// request succeeded, failed or threw.
			try {

				httpClient.close();

			} catch (Exception e2) {
				LOGGER.log(Level.SEVERE, "Exception while closing httpclient :: ", e2);
			}

		}

		return false;
	}

	@Override
	String getBackupURL() {
		// This returns null. The no-argument backupConfig below builds its own URL, body and
		// headers instead of using this hook.
		return null;
	}

	@Override
	HashMap<String, String> getBackupParameters() {
		HashMap<String, String> postData = new HashMap<String, String>();

		return postData;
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
	String processPostBackup(String backupResponseData) {
		String response = backupResponseData, returnStr = null;

		try {

			JSONObject backup = new JSONObject(response);

			// The reply needs a result array with at least two entries. Index 1 is read because
			// index 0 answers the leading enable command that backupConfig sends.
			if (backup.has("result") && backup.get("result") instanceof JSONArray) {
				JSONArray result = backup.getJSONArray("result");

				if (result.length() > 1) {
					JSONObject backupJson = result.getJSONObject(1);
					if (backupJson.has("output")) {
						returnStr = backupJson.getString("output");
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}

			// The regex matches a literal backslash followed by n and swaps it for a real newline.
			// For example, the text a\nb becomes "a", a line break, then "b".
			return returnStr.replaceAll("\\\\n", "\n");

		} catch (Exception e) {

			// Non-JSON or null input ends up here and yields null.
			LOGGER.log(Level.SEVERE, "### Error while parsing the response :: ", e);

			return null;
		}
	}


	@Override
	public String backupConfig()
	{
		JSONObject post_data = new JSONObject();
		post_data.put("jsonrpc", "2.0");
		post_data.put("method", "runCmds");
		// The id is "bkup_" plus the current epoch milliseconds, so requests sent in different
		// milliseconds get different ids.
		post_data.put("id", "bkup_"+System.currentTimeMillis());
		
		JSONObject params = new JSONObject();
		// Text format makes each result carry an "output" string, which processPostBackup reads.
		params.put("format", "text");
		params.put("timestamps", false);
		params.put("autoComplete", false);
		params.put("expandAliases", false);
		params.put("includeErrorDetail",true);
		params.put("version", 1);
		
		JSONArray array = new JSONArray();
		// A non-blank enable password turns the first command into
		// {"cmd":"enable","input":password}. A blank, whitespace-only or absent password sends the
		// plain string "enable".
		if(restParams.containsKey("enablepassword"))
		{
			String enablePwd = String.valueOf(restParams.get("enablepassword"));
			if(enablePwd!=null && !"".equals(enablePwd.trim()))
			{
				JSONObject enablepwdjson = new JSONObject();
				enablepwdjson.put("cmd", "enable");
				enablepwdjson.put("input", enablePwd);
				array.put(enablepwdjson);
			}
			else
			{
				array.put("enable");
			}
		}
		else
		{
			array.put("enable");
		}
		// A fileType of "Startup" (any case) selects the startup config; any other value, or no
		// fileType at all, selects the running config.
		if(restParams.containsKey("fileType") && "Startup".equalsIgnoreCase((String)restParams.get("fileType")))
		{
			array.put("show startup-config");
		}
		else
		{
			array.put("show running-config");
		}
		params.put("cmds", array);
		
		post_data.put("params", params);
		
		String apiURL = "/command-api";
		// The auth headers are null unless initLoginSession has already succeeded.
		Properties authHeaders = getAuthHeaders();
		String postJSONData = post_data.toString();
		String domainURL = (String)restParams.get("domain_url");
		String completeURL = domainURL+apiURL;
		HttpResponse response = DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, completeURL, null, postJSONData, authHeaders, 2);
		String backupResponse = DownloadManagerForRESTAPI.getInstance().getStringFromResponse(response);
		return processPostBackup(backupResponse);
	}
	
	@Override
	boolean uploadConfig() throws DeviceRestAPIConnectionException {
		// Upload always fails with code 12, so configuration can only be read through this
		// connector.
		throw new DeviceRestAPIConnectionException(12);
	}

	@Override
	Properties getAuthHeaders() {
		// This is the same Properties object that initLoginSession built, holding the Session
		// cookie value.
		return (Properties) restParams.get("auth_params");
	}

	@Override
	public Properties getExtraHeaders() {
		
		Properties properties = new Properties();
		
		return properties;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public String processJSONDataForGeneralOperation(String json, Map singleExeParamMap) {
		// A null request is passed back unchanged, before any parsing.
		if (json == null) {
            return json;
        }
		// The input must be a JSON object holding a "cmds" array. Otherwise org.json throws a
		// JSONException out of this method.
		JSONObject cmdarrayJSON = new JSONObject(json);
		
		JSONObject post_data = new JSONObject();
		post_data.put("jsonrpc", "2.0");
		post_data.put("method", "runCmds");
		post_data.put("id", "bkup_"+System.currentTimeMillis());
		
		JSONObject params = new JSONObject();
		// The format is "text" only when RESPONSE_TYPE is exactly "TEXT"; any other value, or
		// none, gives "json".
		params.put("format", singleExeParamMap.containsKey("RESPONSE_TYPE") && "TEXT".equals((String) singleExeParamMap.get("RESPONSE_TYPE"))?"text":"json");
		params.put("timestamps", false);
		params.put("autoComplete", false);
		params.put("expandAliases", false);
		params.put("includeErrorDetail",true);
		params.put("version", 1);
		
		JSONArray cmdarray = cmdarrayJSON.getJSONArray("cmds");
		JSONArray cmdarrayProcessed = new JSONArray();
		for(int i=0;i<cmdarray.length();i++)
		{
			String cmd = "";
			if(cmdarray.get(i) instanceof String)
			{
				cmd = cmdarray.get(i).toString();
				// An "enable" command carries the enable password as its input
				if(cmd.trim().equalsIgnoreCase("enable") || cmd.trim().equalsIgnoreCase("en"))
				{
					// The null check comes before String.valueOf so that a missing password is not
					// turned into the text "null" and sent as input.
					String enablePwd = restParams.get("enablepassword") == null ? null : String.valueOf(restParams.get("enablepassword"));
					if(enablePwd!=null && !"".equals(enablePwd.trim()))
					{
						JSONObject enablepwdjson = new JSONObject();
						enablepwdjson.put("cmd", "enable");
						enablepwdjson.put("input", enablePwd);
						cmdarrayProcessed.put(enablepwdjson);
					}
					else
					{
						// With no usable password, the caller's original text is kept as it is, so
						// "en" stays "en".
						cmdarrayProcessed.put(cmd);
					}
				}
				else
				{
					cmdarrayProcessed.put(cmd);
				}
				
			}
			else
			{
				// Entries that are not strings, such as ready-made command objects, are copied
				// unchanged.
				cmdarrayProcessed.put(cmdarray.get(i));
			}
		}
		params.put("cmds", cmdarrayProcessed);
		
		post_data.put("params", params);
		
		
		return post_data.toString();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public String processCommandResponse(String response, Map singleExeParamMap)
	{
		// The base class gets the first try. If it returns anything other than the raw response,
		// that result is used and no further parsing happens.
		String returnStr = super.processCommandResponse(response, singleExeParamMap);
		if(returnStr!=null && !returnStr.equals(response))
		{
			return returnStr;
		}
		
		try {
			JSONObject devREsponse = new JSONObject(response);
			
			
			if (devREsponse.has("error"))
			{
				JSONObject errorResponse = devREsponse.getJSONObject("error");
				// A device error is returned as its error object, pretty-printed with an indent of
				// 3.
				return errorResponse.toString(3);
			}
			if (devREsponse.has("result") && devREsponse.get("result") instanceof JSONArray)
			{
				JSONArray result = devREsponse.getJSONArray("result");
				String post_jsonData = (String)singleExeParamMap.get("postJSONData");
				// Labelling needs the request's commands. Without postJSONData, the raw result
				// array text is returned at the end of this branch.
				if(post_jsonData!=null && post_jsonData.trim().length()>0)
				{
					try
					{
						JSONObject cmdarrayJSON = new JSONObject(post_jsonData);
						boolean textResponse = singleExeParamMap.containsKey("RESPONSE_TYPE") && "TEXT".equals((String) singleExeParamMap.get("RESPONSE_TYPE"));
						if(!textResponse)
						{
							JSONArray cmdarray = cmdarrayJSON.getJSONArray("cmds");
							JSONArray cmdarrayProcessed = new JSONArray();
							// Results are paired with commands by position only when the counts
							// match. On a mismatch the output is an empty array, giving "[]" in
							// JSON mode.
							if(cmdarray.length()==result.length())
							{
								for(int i=0;i<cmdarray.length();i++)
								{
									// Each command's toString becomes its label, so an object
									// entry is labelled with its JSON text. For example, ["show
									// version","show clock"] gives [{"show version":{...}},{"show
									// clock":{...}}].
									String cmd = cmdarray.get(i).toString();
									JSONObject responseObj = result.getJSONObject(i);
									JSONObject cmdresponse = new JSONObject();
									cmdresponse.put(cmd, responseObj);
									cmdarrayProcessed.put(cmdresponse);
								}
							}
							return cmdarrayProcessed.toString(2);
						}
						else
						{
							JSONArray cmdarray = cmdarrayJSON.getJSONArray("cmds");
							JSONArray cmdarrayProcessed = new JSONArray();
							if(cmdarray.length()==result.length())
							{
								for(int i=0;i<cmdarray.length();i++)
								{
									String cmd = cmdarray.get(i).toString();
									JSONObject responseObj = result.getJSONObject(i);
									JSONObject cmdresponse = new JSONObject();
									// Text mode keeps only each result's "output" field, not the
									// whole result object.
									cmdresponse.put(cmd, responseObj.get("output"));
									cmdarrayProcessed.put(cmdresponse);
								}
							}
							StringBuilder builder = new StringBuilder();
							// The pairs are passed to getIntendTextForJson starting at level 1,
							// and whatever it appends to the builder is returned.
							getIntendTextForJson(builder, cmdarrayProcessed, 1);
							return builder.toString();
						}
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE, "### Error while parsing the response :: ", e);
						// If the stored request cannot be parsed, the method falls back to the
						// base class result.
						return returnStr;
					}
				}
				return result.toString();
			}
			
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "### Error while parsing the response :: ", e);
		}
		// Replies with neither error nor a result array, and outer parse failures, also fall back
		// to the base result.
		return returnStr;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map getInterfaceDetails() throws Exception
	{
		Map responseMap = new HashMap();
		try
		{
			JSONObject params = new JSONObject();
			JSONArray array = new JSONArray();
			array.put("show interfaces");
			params.put("cmds", array);
			params.put("format", "json");
			Map executionParams = new HashMap();
			
			// The command goes through the inherited execute as a General operation sent to
			// /command-api.
			executionParams.put("postJSONData", params.toString());
			executionParams.put("apiURL", "/command-api");
			executionParams.put("requestType", 2);
			executionParams.put("operation", "General");
			
			Map response = execute(executionParams);
			
			String backupResponse = (String) response.get("response");
			
			// The reply is parsed as the command-labelled array that processCommandResponse builds
			// in JSON mode, and only its first element is read. Any missing key throws, which
			// leaves responseMap empty and without isSuccess.
			JSONArray devREsponse = new JSONArray(backupResponse);
			
			JSONArray interfaces = new JSONArray();
			
			JSONObject interfaceResult = devREsponse.getJSONObject(0);
			JSONObject showInterfaceResult = interfaceResult.getJSONObject("show interfaces");
			JSONObject responseJSON = showInterfaceResult.getJSONObject("interfaces");
			
			for(Object obj : responseJSON.keySet())
			{
				JSONObject interfaceJSON = responseJSON.getJSONObject((String)obj);
				// The ip stays empty unless the first interfaceAddress entry has
				// primaryIp.address.
				String ip = "";
				if(interfaceJSON.has("interfaceAddress"))
				{
					JSONArray arr = interfaceJSON.getJSONArray("interfaceAddress");
					if(arr.length()>0)
					{
						JSONObject obj1 = arr.getJSONObject(0);
						if(obj1.has("primaryIp"))
						{
							obj1 = obj1.getJSONObject("primaryIp");
							if(obj1.has("address"))
							{
								ip = obj1.getString("address");
							}
						}
					}
				}
				
				// The normalised keys are added to the device's own object, so its original fields
				// stay alongside them; missing values become empty strings.
				interfaceJSON.put("name", interfaceJSON.has("name")?interfaceJSON.get("name").toString():"");
				interfaceJSON.put("description", interfaceJSON.has("description")?interfaceJSON.get("description").toString():"");
				interfaceJSON.put("ip", ip);
				interfaceJSON.put("type", interfaceJSON.has("hardware")?interfaceJSON.get("hardware").toString():"");
				interfaceJSON.put("status", interfaceJSON.has("interfaceStatus")?interfaceJSON.get("interfaceStatus").toString():"");
				interfaceJSON.put("macaddr", interfaceJSON.has("physicalAddress")?interfaceJSON.get("physicalAddress").toString():"");
				
				interfaces.put(interfaceJSON);
			}
			// isSuccess is only set when every interface has been processed.
			responseMap.put("isSuccess", true);
			responseMap.put("response", interfaces.toString());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "### Error while getting interface details :: ", e);
		}
		return responseMap;
	}
	
}
