package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.ncm.api.XMLUtil;
import com.adventnet.ncm.devicemgmt.utils.NCMDeviceRESTUtil;
import com.adventnet.ncm.sshd.FileTransferInterface;
import com.adventnet.ncm.sshd.SSHFileTransfer;
import com.adventnet.ncm.util.NCMServerUtil;
import com.maverick.util.Arrays;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * REST API connector for pfSense devices: login, backup, command responses
 * and NAT port forward / firewall rule association handling.
 */
public class PFSenseRESTAPIConnector extends DeviceRESTAPIConnector {

	/**
	 * The resourceId passed here is reused by the nested NCMGenericRestApi calls (command_prompt
	 * and firewall/apply), so they reach the same device.
	 */
	public PFSenseRESTAPIConnector(Long resourceId) {
		super(resourceId);
	}

	private static final Logger LOGGER = Logger.getLogger(PFSenseRESTAPIConnector.class.getName());
	private static final String CLIENT_ID = "client_id";
	private static final String CLIENT_ID_PARAM = "client-id";
	private static final String CLIENT_TOKEN_PARAM = "client-token";
	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String API_CLIENT_ID = "api_client_id";
	private static final String AUTH_TYPE = "authtype";
	private static final String XML = "XML";
	private static final String BACKUP_FORMAT = "backup_format";
	/**
	 * Holds a comma-separated list of tracker values; reorderNewlyAddedRule moves the first filter
	 * rule matching one of them to the end of filter.
	 */
	public static final String RULE_ID_SYS_PROP_NAME = "ncm.rest.pfsense.reorder.rule.ids";
	
	@Override
	void initRestParams(Map<String, Object> connParams) {
		// All connection parameters are copied first, so authtype, client_id, client_token,
		// backup_format and the rest can be read from restParams later.
		restParams.putAll(connParams);
		
		
		if (connParams.containsKey("RemoteHost")) {
			
			restParams.put("domain", connParams.get("RemoteHost"));
			restParams.put("domain_internal", connParams.get("protocol")+"://"+connParams.get("RemoteHost"));
			restParams.put("domain_url", connParams.get("protocol")+"://"+connParams.get("RemoteHost")+"/api/v1/");
			
		}
	}
	@Override
	boolean initLoginSession() {
		boolean logged = false;
		// A null authtype makes this String switch throw NullPointerException; an unrecognised
		// value matches no case and leaves logged false.
		switch (((String) restParams.get(AUTH_TYPE))) 
		{
			// JWT posts client-id and client-token to access_token/ and keeps the returned token
			// as a Bearer header.
			case "JWT":	
				
				String url = restParams.get("domain_url")+"access_token/";
				JSONObject postData = new JSONObject();
				postData.put(CLIENT_ID_PARAM, restParams.get(CLIENT_ID));
				postData.put(CLIENT_TOKEN_PARAM, restParams.get("client_token"));
				
				Properties headers = new Properties();
				headers.put("Accept", "application/json");
				headers.put("Content-type", "application/json");
				
				CloseableHttpResponse httpresponse = null;								
				httpresponse =DownloadManagerForRESTAPI.getInstance().connectURL(this.httpClient, url,  null, postData.toString(),  headers, 2);				
				
				try {
					
					// On a failed response the body is only logged and logged stays false, so the
					// caller sees a failed login.
					if(!DownloadManagerForRESTAPI.isValidResponse(httpresponse))
					{
						LOGGER.log(Level.SEVERE,"Login API failed due to  ::: "
									   +EntityUtils.toString(httpresponse.getEntity()));
					}
					else
					{
						String rsp = EntityUtils.toString(httpresponse.getEntity());
						JSONObject resp = new JSONObject(rsp);
						
						Properties authParam = new Properties();
						JSONObject data = resp.getJSONObject("data");
						// For example a body {"data":{"token":"abc"}} gives "Bearer abc"; a
						// missing data object throws JSONException, which the catch below does not
						// cover.
						authParam.put(AUTHORIZATION_HEADER,"Bearer "+data.get("token"));
						
						restParams.put("auth_params", authParam);
						
						logged = true;
	
					}
				} catch (ParseException | IOException e) {
					LOGGER.log(Level.SEVERE,"Exception while removing API details , ",e);
				}
			
			break;
			
			case "Local":

				// Both values must be present; otherwise no auth_params are stored and the method
				// returns false.
				if (restParams.get(CLIENT_ID) != null && restParams.get("client_token") != null) {

					Properties authParam = new Properties();
					// Encodes "client_id:client_token" with the platform default charset; for
					// example "admin" and "pw" give "Basic YWRtaW46cHc=".
					authParam.put(AUTHORIZATION_HEADER, "Basic " + new String(
								  Base64.getEncoder().encode((restParams.get(CLIENT_ID) + ":" + restParams.get("client_token")).getBytes())));
																															   
					restParams.put("auth_params", authParam);
	
					logged = true;
				}
	
			break;
			
			case "API":	
				
				Properties authParam = new Properties();
				// The header is api_client_id and api_token joined by one space, with no check; a
				// missing value is concatenated as the text "null", and this case always reports
				// success.
				authParam.put(AUTHORIZATION_HEADER,restParams.get(API_CLIENT_ID) +" "+restParams.get("api_token"));
				
				restParams.put("auth_params", authParam);
				
				logged = true;			

			
			break;
		}
		return logged;
	}

	@Override
	void logout() {
	 	// Any error while closing the shared HTTP client is only logged.
	 	try 
	 	{
	 		httpClient.close(); 
		} 
	 	catch (Exception e2) 
		{
	 		LOGGER.log(Level.SEVERE,"Exception while closing httpclient :: ",e2); 
	 	}
	}

	@Override
	String getBackupURL() {
		// Only the JSON backup path uses this URL; backupConfig ignores it when backup_format is
		// XML.
		return restParams.get("domain_url")+"system/config";
	}

	@Override
	HashMap<String, String> getBackupParameters() {
		// A fresh empty map, so the backup request carries no extra parameters.
		return new HashMap<String, String>();
	}

	@Override
	String backupConfig(String url, HashMap<String, String> postData, Properties headers) {
		
		// The comparison ignores case, and a null backup_format falls to the HTTP branch. XML
		// backups instead run cat through command_prompt and return that call's JSON wrapper,
		// which processPostBackup unwraps.
		if(XML.equalsIgnoreCase((String)restParams.get(BACKUP_FORMAT)))
		{
			return getXMLConfigString();
		}
		else
		{
			// Request type 1 is passed to getURLData, with the headers built by getBackupHeaders.
			return DownloadManagerForRESTAPI.getInstance().getURLData(this.httpClient, url, postData, headers,1);	
		}
	}

	@Override
	String processPostBackup(String backupResponseData) 
	{
		// This branch must match backupConfig's choice: in XML mode the data is a JSON wrapper
		// whose cmd_output holds the file text.
		if(XML.equalsIgnoreCase((String)restParams.get(BACKUP_FORMAT)))
		{
			if(backupResponseData!=null)
			{
				try 
				{
					// A missing cmd_output or unparsable text yields null, after the stack trace
					// is printed.
					JSONObject configurationResponse = new JSONObject(backupResponseData);
					return configurationResponse.getString("cmd_output");	
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					return null;
				}
			}
			return null;
		}
		else
		{
			try 
			{
				JSONObject backupObj = new JSONObject(backupResponseData);
				// A JSON body without a data object is returned exactly as received.
				if (backupObj.has("data")) 
				{

					JSONObject dataObj = backupObj.getJSONObject("data");
					try {
						if (dataObj.has("installedpackages")) {
							JSONObject installedpackages = dataObj.getJSONObject("installedpackages");
							if (installedpackages.has("package")) {
								JSONArray packageArr = installedpackages.getJSONArray("package");

								// Only the first package whose name equals API, in any case, is
								// removed; the break ends the loop at once, so removing inside it
								// does not skip entries.
								for (int i = 0; i < packageArr.length(); i++) {
									JSONObject packageobj = packageArr.getJSONObject(i);
									if (packageobj.has("name")) {
										String pkgName = packageobj.getString("name");
										if ("API".equalsIgnoreCase(pkgName)) 
										{
											packageArr.remove(i);
											break;
										}
									}
								}
							}
						}

						// The cert section is dropped from the saved backup. Errors while pruning
						// are logged, and the partly pruned data is still returned.
						if (dataObj.has("cert")) {
							dataObj.remove("cert");
						}
						
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "############# Exception while removing API details , ", e);
					}

					// Only the contents of data are kept, pretty-printed with an indent of 3.
					return dataObj.toString(3);

				} 
				else 
				{
					return backupResponseData;
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "############# Exception while parsing backup json, ", e);
				// Unparsable input is saved exactly as received instead of failing the backup.
				return backupResponseData;
			}
		}
	}

	@Override
	Properties getBackupHeaders() {
		// getAuthHeaders returns the Properties object stored under auth_params, so putAll adds
		// Accept and Content-type to that stored object itself; the result is null-dependent on a
		// prior login.
		Properties headers = getAuthHeaders();
		headers.putAll(getExtraHeaders(1));
		return headers;
	}

	@Override
	boolean uploadConfig() throws DeviceRestAPIConnectionException {
		// Always returns false; the XML config is written only by commitChanges over SCP.
		return false;
	}

	@Override
	public Properties getExtraHeaders(int requestType) {
		// The same JSON headers are returned for every requestType.
		Properties headers = new Properties();
		headers.put("Accept", "application/json");
		headers.put("Content-type", "application/json");

		return headers;
	}

	@Override
	Properties getAuthHeaders() {
		// Null until initLoginSession has stored auth_params.
		return (Properties) restParams.get("auth_params");
	}

	@Override
	public String processCommandResponse(String response,NCMRestApiObject restApiobj) {
		try {
			JSONObject backupObj = new JSONObject(response);
			// data is unwrapped only when code is 200. For example {"code":200,"data":[...]}
			// returns the array with indent 3, while a code of 401, or data that is a string,
			// returns the response unchanged; a missing code throws and is caught below.
			if (backupObj.getInt("code") == 200 && backupObj.has("data")) 
			{
				if(backupObj.get("data") instanceof JSONArray)
				{
					JSONArray dataObj = backupObj.getJSONArray("data");
					return dataObj.toString(3);
				}
				else if(backupObj.get("data") instanceof JSONObject)
				{
					JSONObject dataObj = backupObj.getJSONObject("data");
					return dataObj.toString(3);
				}
			}
			return response;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "############# Exception while parsing command response json, ", e);
			return response;
		}
	}

	@Override
	HashMap<String, String> getLoginPostParameters() {
		HashMap<String, String> p = new HashMap<String, String>();
		// Only the Local auth type sends credentials as login parameters; the comparison ignores
		// case, and every other type gets an empty map.
		if ("Local".equalsIgnoreCase((String) restParams.get(AUTH_TYPE))) {
			p.put(CLIENT_ID_PARAM, (String) restParams.get(CLIENT_ID));
			p.put(CLIENT_TOKEN_PARAM, (String) restParams.get("client_token"));
		}
		return p;
	}
	@Override
	public HashMap<String, String> processLoginPostParameters(HashMap<String, String> loginPostParams,
			int requestType) {
		// For any request type other than 1 the method returns null instead of the parameters.
		if (requestType != 1) {
			return null;
		}
		return loginPostParams;
	}
	
	@Override
	public String processJSONDataForGeneralOperation(String json,NCMRestApiObject restApiObj)
	{
		String url = restApiObj.getUrl();
		// Each helper reparses json and returns a new string. Request types 3 and 4 on
		// port_forward add existingAssoc from the NAT rule at position id+1, type 4 on
		// firewall/rule adds it from the rule with the posted tracker, and type 3 on firewall/rule
		// strips fields from rules linked to NAT. A port_forward URL never contains firewall/rule,
		// so at most one of these branches applies.
		if((restApiObj.getRequestType()==3 || restApiObj.getRequestType()==4 )
			&& url.contains("firewall/nat/port_forward") && json!=null)
		{
			json = addExistingRuleId(json);
		}
		if(restApiObj.getRequestType()==4 && url.contains("firewall/rule") && json!=null)
		{
			json = addExistingRuleId(json, true);
		}
		if(restApiObj.getRequestType()==3 && url.contains("firewall/rule") && json!=null)
		{
			json = removeRestrictedParamsForAssociateRule(json);
		}
		
		// This check compares case-sensitively, unlike getLoginPostParameters, so "local" returns
		// json here without credentials.
		if(!"Local".equals(restParams.get(AUTH_TYPE)))
		{
			//return values as input means no client-id and client-token added
			return json;
		}
		int requestType = restApiObj.getRequestType();
		// For every request type except 1, client-id and client-token are merged into the body,
		// overwriting keys of the same name; a null or empty json becomes a new object holding
		// just these two keys.
		if (requestType != 1) {

			JSONObject postJSONData;

			// Check if we have any post data(in json) already present or not
			if (json != null && json.length() > 0) {
				postJSONData = new JSONObject(json);
			} else {
				postJSONData = new JSONObject();
			}

			postJSONData.put(CLIENT_ID_PARAM, restParams.get(CLIENT_ID));
			postJSONData.put(CLIENT_TOKEN_PARAM, restParams.get("client_token"));
			return postJSONData.toString();
		}
		return json;
	}
	
	private String removeRestrictedParamsForAssociateRule(String json)
	{
		// A body without an integer tracker throws JSONException to the caller; only XPath errors
		// are caught here.
		JSONObject postJSONData = new JSONObject(json);
		try
		{
			Document doc = getXMLConfig();
			XPathFactory xpf = XPathFactory.newInstance();
			XPath xpath = xpf.newXPath();
			int tracker = postJSONData.getInt("tracker");
			// //tracker searches the whole document, so the first tracker with this text in
			// document order is used, whichever section holds it.
			XPathExpression expression=xpath.compile("//tracker[text()='"+tracker+"']");
			Node trackerNode = (Node)expression.evaluate(doc, XPathConstants.NODE);
			if(trackerNode==null)
			{
				return json;
			}
			Node rule = trackerNode.getParentNode();
			if(rule==null)
			{
				return json;
			}
			expression=xpath.compile("descendant::associated-rule-id");
			Node ruleId = (Node)expression.evaluate(rule, XPathConstants.NODE);
			// Only a rule whose associated-rule-id starts with NAT loses interface, protocol, src,
			// srcport, dst and dstport, so the edit sends none of those fields; other rules keep
			// the body unchanged.
			if(ruleId==null || !ruleId.getTextContent().startsWith("NAT"))
			{
				return json;
			}
			postJSONData.remove("interface");
			postJSONData.remove("protocol");
			postJSONData.remove("src");
			postJSONData.remove("srcport");
			postJSONData.remove("dst");
			postJSONData.remove("dstport");
			
			return postJSONData.toString();
		}
		catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	private String addExistingRuleId(String json)
	{
		return addExistingRuleId(json, false);
	}
	
	/**
	 * For a port forward the posted id is zero-based, so id 0 selects XPath position 1 of
	 * //nat/rule; for a firewall rule the rule is found through the posted tracker. The handlers
	 * in postExecutionOperation look for the added existingAssoc key in the request's post JSON.
	 */
	private String addExistingRuleId(String json, boolean isRule)
	{
		JSONObject postJSONData = new JSONObject(json);
		try
		{
			Document doc = getXMLConfig();
			Node policy = null;
			XPathFactory xpf = XPathFactory.newInstance();
			XPath xpath = xpf.newXPath();
			if(!isRule)
			{
				int id = postJSONData.getInt("id");
				policy = getNthPolicy(doc,id+1);
			}
			else
			{
				int tracker = postJSONData.getInt("tracker");
				XPathExpression expression=xpath.compile("//tracker[text()='"+tracker+"']");
				Node trackerNode = (Node)expression.evaluate(doc, XPathConstants.NODE);
				if(trackerNode!=null)
				{
					policy = trackerNode.getParentNode();
				}
			}
			// For example an id past the last NAT rule, or a tracker that matches nothing, leaves
			// the body unchanged.
			if(policy==null)
			{
				//For new rule dont set existing assoc rule id
				return json;
			}
			XPathExpression expression = xpath.compile("descendant::associated-rule-id");
			Node ruleId = (Node)expression.evaluate(policy, XPathConstants.NODE);
			// Ids that do not start with NAT, such as "pass" or an empty value, are not carried
			// over.
			if(ruleId==null || !ruleId.getTextContent().startsWith("NAT"))
			{
				return json;
			}
			postJSONData.put("existingAssoc",ruleId.getTextContent());
			return postJSONData.toString();
		}
		catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	@Override
	public void postExecutionOperation(boolean isSuccess,int requestType,NCMRestApiObject restApiobj)
	{
		String url = restApiobj.getUrl();
		// Nothing runs after a failed request. Type 2 on firewall/rule reorders the new rule, type
		// 2 on port_forward creates the linked filter rule, type 3 on port_forward rebuilds it,
		// type 4 on port_forward deletes it, and type 4 on firewall/rule clears the NAT side of
		// the link.
		if(isSuccess)
		{
			if(requestType==2)
			{
				if(url.contains("firewall/rule"))
				{
					reorderNewlyAddedRule();
				}
				else if(url.contains("firewall/nat/port_forward"))
				{
					handleAssociatedRuleAdd(restApiobj);
				}
			}
			else if(requestType==3)
			{
				if(url.contains("firewall/nat/port_forward"))
				{
					handleAssociatedRuleEdit(restApiobj);
				}
			}
			else if(requestType==4)
			{
				if(url.contains("firewall/nat/port_forward"))
				{
					handleAssociatedRuleDelete(restApiobj);
				}
				else if(url.contains("firewall/rule"))
				{
					removeAssociation(restApiobj);
				}
			}
			//Apply changes only if its not a GET request
			
			if(requestType!=1 && 
				!url.contains("apply") && 
				!url.contains("command_prompt"))
			{
				applyChanges();	
			}
		}
	}
	
	private void removeAssociation(NCMRestApiObject restApiobj)
	{
		String postJSON = restApiobj.getPostJsonData();
		if(postJSON == null)
		{
			return;
		}
		JSONObject json = new JSONObject(postJSON);
		// existingAssoc is present only when addExistingRuleId found a NAT link for the deleted
		// firewall rule.
		if(json.has("existingAssoc"))
		{
			//Firewall rule deleted
			Document doc = getXMLConfig();
			if(doc!=null)
			{
				try
				{
					String ruleId = json.getString("existingAssoc");
					// The id is bound as the XPath variable $ruleId instead of being concatenated,
					// so its text is matched only as a string value.
					XPath xpath = newXPathWithRuleId(ruleId);
					XPathExpression expression=xpath.compile("//associated-rule-id[contains(text(), $ruleId)]");
					Node rule = (Node)expression.evaluate(doc, XPathConstants.NODE);
					if(rule!=null)
					{
						// The first associated-rule-id in document order whose text contains the
						// id has its text cleared.
						rule.setTextContent("");
					}
					// The config is committed even when no node matched, which uploads the config
					// unchanged.
					commitChanges(doc);
				}
				catch(Exception e)
				{
					//Nothing to do here, didnt find same
				}
			}
		}
	}
	
	private void handleAssociatedRuleDelete(NCMRestApiObject restApiobj)
	{
		Document doc = getXMLConfig();
		if(doc!=null)
		{
			String postJSON = restApiobj.getPostJsonData();
			if(postJSON == null)
			{
				return;
			}
			JSONObject json = new JSONObject(postJSON);
			// An empty ruleOption makes deleteExistingRule clear the NAT rule's associated-rule-id
			// instead of setting it to "pass".
			deleteExistingRule(doc, json, "");
		}
	}
	
	
	
	private void handleAssociatedRuleEdit(NCMRestApiObject restApiobj)
	{
		Document doc = getXMLConfig();
		if(doc!=null)
		{
			String postJSON = restApiobj.getPostJsonData();
			if(postJSON == null)
			{
				return;
			}
			JSONObject json = new JSONObject(postJSON);
			// A missing associated-rule or id throws JSONException to the caller, since nothing
			// here catches it.
			String ruleOption = json.getString("associated-rule");
			int id = json.getInt("id");
			if(ruleOption!=null)
			{
				// Add, AddOther and NAT replace any linked filter rule with a new copy of the NAT
				// rule at position id+1, under a new link id. Other options only remove the old
				// linked rule; if none was removed, the NAT rule's associated-rule-id becomes
				// "pass" for option pass and empty for anything else.
				if("Add".equals(ruleOption) || "AddOther".equals(ruleOption) || "NAT".equals(ruleOption))
				{	
					// deleteExistingRule and createNewRule each commit on their own, so this path
					// can upload the config twice.
					deleteExistingRule(doc, json, ruleOption);
					createNewRule(doc, json,id+1);
				}
				else
				{
					boolean changesDone = deleteExistingRule(doc, json, ruleOption);	
					if(!changesDone)
					{
						String option = "pass".equals(ruleOption) ? "pass" : "";
						try
						{
							Node policy = getNthPolicy(doc, id+1);
							if(policy!=null)
							{
								XPathFactory xpf = XPathFactory.newInstance();
								XPath xpath = xpf.newXPath(); 
								XPathExpression expression = xpath.compile("descendant::associated-rule-id");
								Node assoc = (Node)expression.evaluate(policy,XPathConstants.NODE);
								if(assoc!=null)
								{
									assoc.setTextContent(option);
									commitChanges(doc);	
								}
							}
						}
						catch(XPathExpressionException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	private boolean deleteExistingRule(Document doc,JSONObject json,String ruleOption)
	{
		try
		{
			if(!json.has("existingAssoc"))
			{
				return false;
			}
			String ruleId = json.getString("existingAssoc");
			XPath xpath = newXPathWithRuleId(ruleId);
			
			// Picks the first rule under filter that has an associated-rule-id child containing
			// the id.
			XPathExpression expression = xpath.compile("//filter/rule[associated-rule-id[contains(text(), $ruleId)]]");
			Node rule = (Node)expression.evaluate(doc, XPathConstants.NODE);
			
			rule.getParentNode().removeChild(rule);
		
			int id = json.getInt("id");
			Node policy = getNthPolicy(doc,id+1);
			if(policy!=null)
			{
				expression = xpath.compile("descendant::associated-rule-id");
				Node assoc = (Node)expression.evaluate(policy,XPathConstants.NODE);
				assoc.setTextContent("pass".equals(ruleOption) ? "pass" : "");
			}
			commitChanges(doc);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Resolves the XPath variable $ruleId to the given string; any other variable name resolves to
	 * null.
	 */
	private static XPath newXPathWithRuleId(final String ruleId)
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setXPathVariableResolver(name -> "ruleId".equals(name.getLocalPart()) ? ruleId : null);
		return xpath;
	}
	
	private void handleAssociatedRuleAdd(NCMRestApiObject restApiobj)
	{
		Document doc = getXMLConfig();
		if(doc!=null)
		{
			String postJSON = restApiobj.getPostJsonData();
			if(postJSON == null)
			{
				return;
			}
			JSONObject json = new JSONObject(postJSON);
			String ruleOption = json.getString("associated-rule");
			// Add and Nadd create a filter rule from the NAT rule just added, and None clears that
			// NAT rule's link; any other option does nothing. The first NAT rule is used only when
			// top is the string "true", since a JSON boolean true fails equals; otherwise the last
			// one is used.
			if("Add".equals(ruleOption) || "Nadd".equals(ruleOption))
			{
				createNewRule(doc, json);
			}
			else if("None".equals(ruleOption))
			{
				try
				{
					Node policy = getNthPolicy(doc, "true".equals(json.opt("top")) ? 1 : -1);
					if(policy!=null)
					{
						XPathFactory xpf = XPathFactory.newInstance();
						XPath xpath = xpf.newXPath(); 
						XPathExpression expression = xpath.compile("descendant::associated-rule-id");
						Node ruleIDNode = (Node)expression.evaluate(policy,XPathConstants.NODE);
						if(ruleIDNode!=null)
						{
							ruleIDNode.setTextContent("");
							commitChanges(doc);
						}
						
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * n is a one-based XPath position, or -1 for the last NAT rule. getRuleForPolicy appends the
	 * copied filter rule to the DOM before the option is checked, and only Add, AddOther, NAT and
	 * Nadd commit it.
	 */
	private void createNewRule(Document doc,JSONObject json,int n)
	{
		try
		{
			Node policy = getNthPolicy(doc,n);
			if(policy!=null)
			{
				Node rule = getRuleForPolicy(doc, policy);
				String ruleOption = json.getString("associated-rule");
				if("Add".equals(ruleOption) || "AddOther".equals(ruleOption) || "NAT".equals(ruleOption))
				{
					XPathFactory xpf = XPathFactory.newInstance();
					XPath xpath = xpf.newXPath();
					XPathExpression expression = xpath.compile("descendant::tracker");
					// The link id comes from the copied rule's tracker, which was taken from the
					// NAT rule's created/time; for example time 12345 gives NAT_12345_NCM.
					Node tracker = (Node)expression.evaluate(rule,XPathConstants.NODE);
					
					String time = tracker.getTextContent();
					
					Node associatedRuleID = doc.createElement("associated-rule-id");
					associatedRuleID.setTextContent("NAT_"+time+"_NCM");
					rule.appendChild(associatedRuleID);
					
					expression = xpath.compile("descendant::associated-rule-id");
					Node assoc = (Node)expression.evaluate(policy,XPathConstants.NODE);
					// The NAT rule gets the same link text, overwriting its existing node or
					// getting a clone, so both rules can be found from either side.
					if(assoc!=null)
					{
						assoc.setTextContent(associatedRuleID.getTextContent());
					}
					else
					{
						policy.appendChild(associatedRuleID.cloneNode(true));
					}
					
					// reorderNewlyAddedRule commits only when it moves a rule, so the config is
					// committed here only when it did not.
					boolean commitDone = reorderNewlyAddedRule(doc);
					
					if(!commitDone)
					{
						commitChanges(doc);		
					}
				}
				else if("Nadd".equals(ruleOption))
				{
					boolean commitDone = reorderNewlyAddedRule(doc);
					
					if(!commitDone)
					{
						commitChanges(doc);							
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void createNewRule(Document doc,JSONObject json)
	{
		createNewRule(doc, json,"true".equals(json.opt("top")) ? 1 : -1);
	}
	
	/**
	 * Builds a filter rule from copies of the NAT rule's source, destination, ipprotocol,
	 * protocol, interface, descr and created children, appends it to the first filter element and
	 * returns it. descr gets a "NAT " prefix, created/username becomes CDATA "NAT Port Forward",
	 * and the tracker is taken from created/time.
	 */
	private Node getRuleForPolicy(Document doc,Node policy) throws XPathExpressionException
	{
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		XPathExpression expression=xpath.compile("//filter");
		Node filter = (Node)expression.evaluate(doc, XPathConstants.NODE);
		
		Node newRule = doc.createElement("rule");
		NodeList policyEle = policy.getChildNodes();
		List<String> nodes = Arrays.asList(new String[] {"source","destination","ipprotocol","protocol","interface","descr","created"});
		
		String time = null;
		for(int i=0;i<policyEle.getLength();i++)
		{
			// Each child is cloned, so the edits below change only the new rule, not the NAT rule.
			Node ele = policyEle.item(i).cloneNode(true);
			if(nodes.contains(ele.getNodeName()))
			{
				if("created".equals(ele.getNodeName()))
				{
					NodeList props = ele.getChildNodes();
					for(int j=0;j<props.getLength();j++)
					{
						Node property = props.item(j);
						if("time".equals(property.getNodeName()))
						{
							time = property.getTextContent();
						}
						else if("username".equals(property.getNodeName()))
						{
							property.replaceChild(doc.createCDATASection("NAT Port Forward"), property.getFirstChild());
						}
					}
					
				}
				
				if("descr".equals(ele.getNodeName()))
				{
					ele.setTextContent("NAT "+ele.getTextContent());
				}
				
				newRule.appendChild(ele);
			}
		}
		
		Node tracker = doc.createElement("tracker");
		tracker.setTextContent(time);
		newRule.appendChild(tracker);
		
		filter.appendChild(newRule);
		
		return newRule;
	}
	
	private Node getNthPolicy(Document doc,int n) throws XPathExpressionException
	{
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		// For example n 3 gives //nat/rule[position()=3] and -1 gives //nat/rule[last()]; null is
		// returned when no rule sits at that position.
		String pathFilter = n==-1 ? "[last()]" : "[position()="+n+"]";
		XPathExpression expression=xpath.compile("//nat/rule"+pathFilter);
		return (Node)expression.evaluate(doc, XPathConstants.NODE);	
	}
	
	private void reorderNewlyAddedRule()
	{
		
		Document doc = getXMLConfig();
		reorderNewlyAddedRule(doc);
	}
	
	/**
	 * The ids are tried in listed order, and the first one whose tracker sits directly in a filter
	 * rule moves that rule to the end and stops the loop. The first filter separator is
	 * re-appended after it, so filter children [r1, sep, r2] with r1 matching become [r2, r1,
	 * sep]. Returns true only when it committed.
	 */
	private boolean reorderNewlyAddedRule(Document doc)
	{
		try 
		{
			String ruleIdString = System.getProperty(RULE_ID_SYS_PROP_NAME);
			if(ruleIdString!=null && ruleIdString.trim().length()>0)
			{
				// The ids are not trimmed, so a property value "1, 2" searches for the tracker
				// text " 2".
				List<String> ruleIds = Arrays.asList(ruleIdString.split(","));
				if(doc!=null)
				{
					XPathFactory xpf = XPathFactory.newInstance();
					XPath xpath = xpf.newXPath();
					for(String ruleId : ruleIds)
					{
						XPathExpression expression = xpath.compile("//tracker[text()='"+ruleId+"']");
						Node trackerNode = (Node)expression.evaluate(doc, XPathConstants.NODE);
						
						expression = xpath.compile("//filter/separator");
						Node separatorNode = (Node)expression.evaluate(doc, XPathConstants.NODE);
						
						if(trackerNode!=null)
						{
							Node rule = trackerNode.getParentNode();
							if("rule".equals(rule.getNodeName()))
							{
								Node filter = rule.getParentNode();
								if("filter".equals(filter.getNodeName()))
								{
									if(separatorNode!=null)
									{
										filter.removeChild(separatorNode);
									}
									
									filter.removeChild(rule);
									filter.appendChild(rule);
									
									if(separatorNode!=null)
									{
										filter.appendChild(separatorNode);
									}
									commitChanges(doc);
									return true;
								}
							}
						}
					}		
				}
			}
			return false;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		} 
	}
	
	
	/**
	 * Writes the DOM to a timestamp-named file under SERVER_HOME/tftp_files, uploads it by SCP
	 * over port 22 to /conf/config.xml using client_id and client_token as the SSH login, then
	 * deletes the local file. The relative path ../tftp_files is tried first and the absolute path
	 * second. Transfer errors are only logged, and removeconfigcache runs afterwards in either
	 * case.
	 */
	private void commitChanges(Document doc)
	
	{
		try 
		{
			String fileName = "PFSense_Commit_"+System.currentTimeMillis()+".xml";
			String filePath = NCMServerUtil.SERVER_HOME+File.separator+"tftp_files"+File.separator+fileName;
			XMLUtil.getInstance().tranformDomTofile(doc, filePath);
			FileTransferInterface fileTransfer = null;
			try
			{
				fileTransfer = new SSHFileTransfer((String)restParams.get("domain"), 22, (String)restParams.get(CLIENT_ID), (String)restParams.get("client_token"));
				if(!fileTransfer.isConnected())
				{
					fileTransfer.connect();	
				}
				try
				{
					fileTransfer.transfer("upload", "scp", ".."+File.separator+"tftp_files"+File.separator+fileName, "/conf/config.xml",false);
				}
				catch(Exception e)
				{
					try
					{
						fileTransfer.transfer("upload", "scp", filePath, "/conf/config.xml",false);	
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception while transferring file through SSH", e);
			}
			finally
			{
				if(fileTransfer!=null)
				{
					fileTransfer.close();
				}
				try
				{
					File file = new File(filePath);
					file.delete();	
				}
				catch(Exception e)
				{
					//No action needed
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		removeconfigcache();
	}
	
	/**
	 * Deletes /tmp/config.cache on the device through a separate command_prompt request; any error
	 * is only printed.
	 */
	private void removeconfigcache()
	{
		try 
		{
			JSONObject postData =  new JSONObject();
			postData.put("shell_cmd", "rm /tmp/config.cache");
			NCMRestApiObject restApiObj = new NCMRestApiObject("diagnostics/command_prompt", 2, postData.toString(), (HashMap) null);
			NCMGenericRestApi restApi = new NCMGenericRestApi(resourceId);
			restApi.addRestApiObject(restApiObj);
			restApi.execute();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts firewall/apply with no body through a separate NCMGenericRestApi for the same
	 * resource.
	 */
	private void applyChanges()
	{
		try 
		{
			NCMRestApiObject restApiObj = new NCMRestApiObject("firewall/apply", 2, null, (HashMap) null);
			NCMGenericRestApi restApi = new NCMGenericRestApi(resourceId);
			restApi.addRestApiObject(restApiObj);
			restApi.execute();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the raw JSON text of the command_prompt response, whose cmd_output holds the file,
	 * or null when the call fails or throws.
	 */
	private String getXMLConfigString()
	{
		
		try 
		{
			JSONObject postData =  new JSONObject();
			postData.put("shell_cmd", "cat /conf/config.xml");
			NCMRestApiObject restApiObj = new NCMRestApiObject("diagnostics/command_prompt", 2, postData.toString(), (HashMap) null);
			NCMGenericRestApi restApi = new NCMGenericRestApi(resourceId);
			restApi.addRestApiObject(restApiObj);
			NCMGenericRestApiResponse response = (NCMGenericRestApiResponse)restApi.execute();
			return response.isSuccess() ? response.getSingleResponse().getResponse() : null;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Every call fetches and parses the config afresh, so each handler edits its own DOM. A parse
	 * error returns null, while a response without cmd_output throws JSONException to the caller.
	 */
	private Document getXMLConfig()
	{
		String confString =  getXMLConfigString();
		if(confString!=null)
		{
			JSONObject configurationResponse = new JSONObject(confString);
			confString = configurationResponse.getString("cmd_output");
			DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();
			try 
			{
				return db.parse(new InputSource(new StringReader(confString)));
				
			}
			catch (Exception e) 
			{
				return null;
			}
		}
		return null;
	}
	
	private String getInterfaceAPIURL()
	{
		return "status/interface/";
		
	}
	@Override
	public NCMRestApiObject getInterfaceApiObject()
	{
		// Request type 1 with no body, sent to status/interface/.
		return new NCMRestApiObject(getInterfaceAPIURL(), 1, null, (String)null);
	}
	
	@Override
	public JSONArray processInterfaceResponse(String responseStr)
	{
		// responseStr must be JSON array text; a JSON object would throw JSONException. Each entry
		// keeps name, descr, ipaddr, if, status and macaddr read through getCellValue, while type,
		// speed and allowaccess are always empty strings; a null input returns null.
		if(responseStr != null)
		{
			JSONArray interfaces = new JSONArray(responseStr);
			JSONArray interfacesArr = new JSONArray();
			for(int index = 0; index< interfaces.length(); index++)
			{
				JSONObject interfaceObj  = interfaces.getJSONObject(index);
				JSONObject returnInterface = new JSONObject();
				returnInterface.put("name", NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "name"));
				returnInterface.put("description",NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "descr"));
				Object ip = NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "ipaddr");
				// A null ip, or one whose text is "null" in any case, is stored as an empty
				// string.
				returnInterface.put("ip", ip==null || "null".equalsIgnoreCase(String.valueOf(ip)) ? "" : ip);
				returnInterface.put("devindex", NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "if"));
				returnInterface.put("type", "");
				returnInterface.put("speed", "");
				returnInterface.put("status", NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "status"));
				returnInterface.put("macaddr", NCMDeviceRESTUtil.getInstance().getCellValue(interfaceObj, "macaddr"));
				returnInterface.put("allowaccess", "");
				interfacesArr.put(returnInterface);
			}
			return interfacesArr;
		}
		return null;
		
	}
	
	
}
