package com.adventnet.ncm.api.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.JQGridRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.XMLUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComplianceRESTApiModule extends DefaultApiHandler {

	private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

    /**
     * Builds one page of grid rows for the review list. Each row's "cell" list is positional, so
     * the order of the adds below is the column order.
     */
    public Map pciReviewDetails(final ApiRequestParams params) throws Exception
    {
		ArrayList backeduplist=new ArrayList();	
		String rStatus=params.request.getParameter("Status");
	
		Map<String,Object> backedupmap= new HashMap<String, Object>();

		JQGridRequestParams  jqParams=(JQGridRequestParams)params;

		// The page number is stored before the query, so it is in the result even when the query
		// fails.
		backedupmap.put("page",jqParams.ctx.pageNumber);

		HashMap map=NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.userId);
		// Rows are limited to the resources this user can access. The keys of the returned map are
		// the resource IDs.
		Criteria cri=new Criteria(new Column("NCMResource","RESOURCEID"),map.keySet().toArray(),8);

		SelectQuery sq=RESTApiQueryUtil.getInstance().getBackupDetailsQuery();

		
		sq.addSelectColumn(new Column("NCMPCIReviewStateHolder","REVIEW_STATE"));

		sq.addJoin(new Join("NCMDevices","NCMPCIReviewStateHolder",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},2));

		Criteria cri2=null;
		// The Status parameter is optional. Without it, devices in every review state are
		// returned.
		if(rStatus!=null){
			cri2=new Criteria(new Column("NCMPCIReviewStateHolder","REVIEW_STATE"),rStatus,0);
		}

		// Only rows whose operation type is one of these two values are kept.
		String[] tdata={"Backup","None"};
		Criteria cri3=new Criteria(new Column("NCMClientOperationStatus","OPERATIONTYPE"),tdata,8);
		
		Criteria cri4=cri;
		if(cri2!=null){
			cri4=cri.and(cri2);
		}

		sq.setCriteria(cri4.and(cri3));
		RelationalAPI relapi=RelationalAPI.getInstance();

		LOGGER.log(Level.SEVERE,"Select Query is:"+sq);
		Connection conn=null;
		DataSet ds=null;
		try{

			conn=relapi.getConnection();
			// This gets the query and the result map before the query runs, so it must stay ahead
			// of executeQuery.
			RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, "NCMDevices", jqParams, backedupmap, new Column("NCMPCIReviewStateHolder","REVIEW_STATE"),true);
			ds=relapi.executeQuery(sq,conn);


			while(ds.next()){
				ArrayList tbackeduplist=new ArrayList();
				HashMap tbackedupmap= new HashMap();

				tbackeduplist.add(ds.getValue("RESOURCEID"));
				tbackedupmap.put("id",ds.getValue("RESOURCEID"));

				//Credential Column
				Boolean cred=Boolean.valueOf(String.valueOf(ds.getValue("VALIDITY")));
				// A null VALIDITY becomes the string "null" and so counts as false. Only a value
				// equal to "true", ignoring case, marks the credential as valid.
				if(cred){
					// Each branch adds exactly two cells, a flag and a protocol label, so that
					// every later cell keeps its position in the row.
					tbackeduplist.add(true);
					Object prot=ds.getValue("ProtocolDisplayName");
					if(prot!=null){
						tbackeduplist.add(prot);
					}else{
						tbackeduplist.add(I18N.getMsg("jsp.commonstr.NA",new Object[0]));
					}
				}else{
					tbackeduplist.add(Boolean.valueOf(false));
					tbackeduplist.add(I18N.getMsg("jsp.commonstr.NA",new Object[0]));
				}

				//Display Name Column
				tbackeduplist.add(ds.getValue("RESOURCENAME"));

				tbackeduplist.add(I18N.getMsg((String)ds.getValue("REVIEW_STATE"),new Object[0]));
				tbackeduplist.add(ds.getValue("NCMPERSONALITY_DISPLAYNAME"));
				tbackeduplist.add(ds.getValue("MODEL"));

				tbackeduplist.add(ds.getValue("TIMESTAMP"));
				Object status=ds.getValue("DISPLAYNAME");

				if(status!=null){
					tbackeduplist.add(status);
				}else{
					// String.valueOf never returns null, so a missing STATUS shows up as the text
					// "null". Only NOTREADY picks the no-credential message.
					String resStatus=String.valueOf(ds.getValue("STATUS"));
					if(resStatus!=null && !"null".equals(resStatus) && "NOTREADY".equals(resStatus)){
						tbackeduplist.add(I18N.getMsg("ncm.InventoryImageTr.No_Credential",new Object[0])); 
					}else{
						tbackeduplist.add(I18N.getMsg("ncm.InventoryImageTr.No_Backup_Performed",new Object[0])); 
					}
				}

				// Only the third path segment is kept. For example, "a/b/c.png" splits into three
				// parts and gives "/apiclient/fluidicv2/img/ncm/c.png". A null icon or one with
				// fewer than three segments throws here, and the catch then leaves "rows" unset.
				String imgIcon=(String)ds.getValue("IMAGEICON");
				String[] img=imgIcon.split("/");

				tbackeduplist.add("/apiclient/fluidicv2/img/ncm/"+img[2]);
				tbackeduplist.add(ds.getValue("OPERATIONSTATUS"));
				tbackeduplist.add(ds.getValue("STATUS"));
				tbackeduplist.add(ds.getValue("ADDRESS"));

				tbackedupmap.put("cell",tbackeduplist);
				backeduplist.add(tbackedupmap);
			}

			backedupmap.put("rows",backeduplist);

		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception is:",e);
		}finally{
			// The data set and connection are closed on every path, including after a caught
			// exception.
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		return backedupmap;  
	}

	public void importRuleXML(ApiRequestParams params,HttpServletRequest req, HttpServletResponse res) throws Exception
	{		
		params.resp.sendMapResponse(params, importRuleXML(params));

	}

	/**
	 * Failures are not thrown. They turn isSuccess false and change the status message through
	 * removeSuccessWithFailure.
	 */
	public Map importRuleXML(ApiRequestParams params) throws Exception {
		
		XMLUtil xmlUtil= XMLUtil.getInstance();
		boolean isSuccess=true;
		String statusMsg=I18N.getMsg("jsp.commonstr.compRuleSuccess",new Object[0]);	
		HashMap details = new HashMap();
		
		try{
		
			InputStream is = RESTApiQueryUtil.getInstance().getFileInputStream(params);
			Document doc =xmlUtil.getDocforParsingXMLfromIs(is);
			NodeList nList = doc.getElementsByTagName("RULE");  
			// The response carries this key spelled exactly as written here.
			details.put("Reuslt",addRulefromXML(nList,params.csUName));			
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while importing Rule Via XML",e);	
			statusMsg = NCMClientUtil.removeSuccessWithFailure(statusMsg);
			isSuccess=false;
		}
	
		details.put("statusMsg", statusMsg);
		details.put("isSuccess", isSuccess);
		
		return details;		
		
	}


	/**
	 * isSuccess is overwritten on each pass, so it reflects only the last rule added. An empty
	 * list gives a map with no isSuccess entry.
	 */
	public  Map addRulefromXML( NodeList nList, String userName) throws Exception {
		
		HashMap details = new HashMap();
		ArrayList ruleList = (ArrayList) importRule( nList, userName);
		for(int i=0;i< ruleList.size(); i++){
			HashMap rule =(HashMap) addRule( (HashMap)ruleList.get(i) );
			details.put("isSuccess",rule.get("isSuccess"));
		}//for
		return details;
		
	}//method

	
	/**
	 * Any exception stops parsing and returns the rules collected up to that point. It never
	 * returns null.
	 */
	public List importRule( NodeList nList,String userName) {
		
		XMLUtil xmlUtil=XMLUtil.getInstance();

		ArrayList ruleList= new ArrayList();
		try{
				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);
		
				LOGGER.log(Level.FINEST,"Current Element :" + nNode.getNodeName());

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					HashMap details = new HashMap();
					Element eElement = (Element) nNode;

					details.put("UserName",userName);
					boolean isBlockConfig=false;
					details.put("COMPRULE_NAME",xmlUtil.getTextFromNode(eElement,"RULE_NAME"));
					details.put("COMPRULE_DESCR",xmlUtil.getTextFromNode(eElement,"RULE_DESCRIPTION"));
					details.put("REMEDIATION_DESCR",xmlUtil.getTextFromNode(eElement,"REMEDIATION_DESCRIPTION"));
					details.put("VIOLATION_SEVERITY",xmlUtil.getTextFromNode(eElement,"VIOLATION_SEVERITY"));

		String tempName = xmlUtil.getTextFromNode(eElement,"REMEDIATION_TEMPLATE_NAME");
		long tempId  = 0;		
		// The name "None" maps to template ID 0. A missing REMEDIATION_TEMPLATE_NAME that comes
		// back null throws here and ends parsing early.
		if(!tempName.equals("None"))
			tempId = RESTApiQueryUtil.getInstance().getTemplateID(tempName);
		details.put("REMEDIATION_TEMPLATE", String.valueOf(tempId));

				NodeList criList = eElement.getElementsByTagName("CRITERIA");
	  			LOGGER.log(Level.SEVERE,"criList :" + criList.getLength() );
				for (int critemp = 0; critemp < nList.getLength(); critemp++) {
					Node criNode = nList.item(temp);
					if (criNode.getNodeType() == Node.ELEMENT_NODE) {
						HashMap criMap =new HashMap();
						Element criElement = (Element) criNode;

						String criteriaType=xmlUtil.getTextFromNode(criElement,"TYPE");
						// All criteria fields are written into the rule's own map, so a later
						// CRITERIA overwrites an earlier one.
						details.put("CRITERIA_TYPE",criteriaType);
						isBlockConfig=criteriaType.equals("AdvancedBlockCriteria");

						if(isBlockConfig){
							LOGGER.log(Level.SEVERE,"START_BLOCK_CONFIG :" +  xmlUtil.getTextFromNode(criElement,"START_BLOCK_CONFIG"));
							details.put("START_BLOCK_CONFIG",xmlUtil.getTextFromNode(criElement,"START_BLOCK_CONFIG"));
							details.put("END_BLOCK_CONFIG",xmlUtil.getTextFromNode(criElement,"END_BLOCK_CONFIG"));
							details.put("BLOCK_CONDITION",xmlUtil.getTextFromNode(criElement,"BLOCK_CONDITION"));
							details.put("BLOCK_CONDITION_VALUE",xmlUtil.getTextFromNode(criElement,"BLOCK_CONDITION_VALUE"));
						}//if

						if(criteriaType.equals("Simple")) {
							details.put("SIMPLE_CONDITION",String.valueOf(RESTApiQueryUtil.getInstance().compRuleConditiontoCode( xmlUtil.getTextFromNode(criElement,"SIMPLE_CONDITION") ) ));
							details.put("SIMPLE_PATTERN",xmlUtil.getTextFromNode(criElement,"SIMPLE_PATTERN"));
							details.put("SIMPLE_ALLOWED_COUNT",xmlUtil.getTextFromNode(criElement,"SIMPLE_ALLOWED_COUNT"));
						}//if

						// Both Advanced types store their conditions as a JSON array string, while
						// block criteria also carry the block fields set above.
						if(criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria")) {
							details.put("CRITERIA_LIST",advCriteriaMap(criElement, "CRITERIA_LIST"));
						}//if
					}//if
				}//for
				LOGGER.log(Level.SEVERE,"Rule in temp is:"+temp);
				ruleList.add(details);

			}//if
		}//for


		}//try
		catch(Exception e){
				LOGGER.log(Level.SEVERE,"Exception is:",e);
		}
		return ruleList;
		
	}

	/**
	 * Searches every CRITERIA_LIST descendant, not only direct children. With none found, the
	 * result is "[]".
	 */
	public String advCriteriaMap(Element eElement ,String name){
		
		XMLUtil xmlUtil=XMLUtil.getInstance();
		ArrayList list=new ArrayList();

		NodeList criteriaNodeList = eElement.getElementsByTagName("CRITERIA_LIST");
		for (int temp = 0; temp < criteriaNodeList.getLength(); temp++) {
			Node cNode = criteriaNodeList.item(temp);
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {
				Element cElement = (Element) cNode;
				HashMap details= new HashMap();
				LOGGER.log(Level.FINEST,"operator :" + xmlUtil.getTextFromNode(cElement,"OPERATOR"));
				details.put("operator",xmlUtil.getTextFromNode(cElement,"OPERATOR"));
				details.put("allowedCount",xmlUtil.getTextFromNode(cElement,"ALLOWED_COUNT"));
				// Conditions are stored as the code from compRuleConditiontoCode, not as the text
				// given in the XML.
				details.put("condition",RESTApiQueryUtil.getInstance().compRuleConditiontoCode(xmlUtil.getTextFromNode(cElement,"CONDITION")));
				details.put("pattern",xmlUtil.getTextFromNode(cElement,"PATTERN"));
				list.add(details);

			}//if
		}//for
		JSONArray jsonObj= new JSONArray(list);
		return jsonObj.toString();
		
	}

	public void importRGXML(ApiRequestParams params,HttpServletRequest req, HttpServletResponse res) throws Exception
	{		
		params.resp.sendMapResponse(params, importRGXML(params));
	}

	public Map importRGXML(ApiRequestParams params) throws Exception {		
		
		XMLUtil xmlUtil=XMLUtil.getInstance();
		boolean isSuccess=true;
		String statusMsg=I18N.getMsg("jsp.commonstr.compRGSuccess",new Object[0]);	
		HashMap details = new HashMap();
		
		try{	
			InputStream is = RESTApiQueryUtil.getInstance().getFileInputStream(params);
			Document doc =xmlUtil.getDocforParsingXMLfromIs(is);
			NodeList nList = doc.getElementsByTagName("RULEGROUP");  
			details.put("Reuslt",addRGfromXML(nList,params.csUName));
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while importing RuleGroup Via XML",e);	
			statusMsg = NCMClientUtil.removeSuccessWithFailure(statusMsg);
			isSuccess=false;
		}
	
		details.put("statusMsg", statusMsg);
		details.put("isSuccess", isSuccess);
		return details;		
		
	}


	public  Map addRGfromXML( NodeList nList, String userName) throws Exception {

		HashMap details = new HashMap();
		ArrayList rgList = (ArrayList) importRG( nList, userName);
		for(int i=0;i< rgList.size(); i++){
			HashMap ruleGroup =(HashMap) addRuleGroup( (HashMap)rgList.get(i),false);
			details.put("isSuccess",ruleGroup.get("isSuccess"));
		}//for	
		return details;
	}//method
	


	/**
	 * Like importRule, an exception ends parsing and returns the groups collected so far.
	 */
	public List importRG( NodeList nList,String userName) {		
		XMLUtil xmlUtil=XMLUtil.getInstance();

		ArrayList rgList= new ArrayList();
		try{
			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);
				LOGGER.log(Level.FINEST,"Current Element :" + nNode.getNodeName());

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					HashMap details = new HashMap();
					Element eElement = (Element) nNode;
					
					details.put("UserName",userName);					
					details.put("RULEGROUP_NAME",xmlUtil.getTextFromNode(eElement,"RULEGROUP_NAME"));
					details.put("RULEGROUP_DESCR",xmlUtil.getTextFromNode(eElement,"RULEGROUP_DESCRIPTION"));

					NodeList ruleNodeList = eElement.getElementsByTagName("RULE");  
					// The group's rules are added before their IDs are looked up by name on the
					// next line. Reversing these two steps would look up rules that do not exist
					// yet.
					addRulefromXML(ruleNodeList,userName);

					List idList= getIdsFromNodeList( ruleNodeList,"RULE_NAME",false);
					details.put("COMPRULE_ID", idList);

					LOGGER.log(Level.SEVERE,"RuleGroup in temp is:"+temp);
					rgList.add(details);
				}
			}
			
		}
		catch(Exception e){
				LOGGER.log(Level.SEVERE,"Exception is:",e);
		}
		return  rgList;
		
	}

	


	/**
	 * IDs come back in document order. isRg selects rule group lookup over rule lookup.
	 */
	public List getIdsFromNodeList(NodeList nList, String nodeName,boolean isRg) throws Exception{

		XMLUtil xmlUtil=XMLUtil.getInstance();
		ArrayList idList= new ArrayList();

		for (int i = 0; i < nList.getLength(); i++) {
			Node nNode = nList.item(i);
			LOGGER.log(Level.FINEST,"Current Element :" + nNode.getNodeName());
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;

				if(isRg){
					idList.add(RESTApiQueryUtil.getInstance().getRGID(xmlUtil.getTextFromNode(eElement,nodeName)));
				}
				else{
					idList.add(RESTApiQueryUtil.getInstance().getRuleID(xmlUtil.getTextFromNode(eElement,nodeName)));
				}
			}//if
		}//for
			return idList;
	}

	public void importPolicyXML(ApiRequestParams params,HttpServletRequest req, HttpServletResponse res) throws Exception
	{		
		params.resp.sendMapResponse(params, importPolicyXML(params));

	}//method

	public Map importPolicyXML(ApiRequestParams params) throws Exception {		
		
		XMLUtil xmlUtil=XMLUtil.getInstance();
		boolean isSuccess=true;
		String statusMsg=I18N.getMsg("jsp.commonstr.compPolicySuccess",new Object[0]);	
		HashMap details = new HashMap();
		
		try{
			InputStream is = RESTApiQueryUtil.getInstance().getFileInputStream(params);
			Document doc =xmlUtil.getDocforParsingXMLfromIs(is);
			NodeList nList = doc.getElementsByTagName("POLICY");  
			details.put("Reuslt",addPolicyfromXML(nList,params.csUName));			
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while importing Policy Via XML",e);	
			statusMsg = NCMClientUtil.removeSuccessWithFailure(statusMsg);
			isSuccess=false;
		}	
	
		details.put("statusMsg", statusMsg);
		details.put("isSuccess", isSuccess);
		
		return details;		
		
	}


	/**
	 * As with rules, only the last policy's isSuccess remains in the result.
	 */
	public  Map addPolicyfromXML( NodeList nList, String userName) throws Exception {

		HashMap details = new HashMap();
		ArrayList policyList = (ArrayList) importPolicy( nList, userName);
		for(int i=0;i< policyList.size(); i++){
			HashMap policy =(HashMap) addCompPolicy( (HashMap)policyList.get(i) );
			details.put("isSuccess",policy.get("isSuccess"));
		}//for
	
		return details;
	}//method

	
	public List importPolicy( NodeList nList,String userName) {
		
		XMLUtil xmlUtil=XMLUtil.getInstance();

		ArrayList rgList= new ArrayList();
		try{
			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);
				LOGGER.log(Level.FINEST,"Current Element :" + nNode.getNodeName());

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					HashMap details = new HashMap();
					Element eElement = (Element) nNode;

					details.put("UserName",userName);
					details.put("COMPPOLICY_NAME",xmlUtil.getTextFromNode(eElement,"POLICY_NAME"));
					details.put("COMPPOLICY_DESCR",xmlUtil.getTextFromNode(eElement,"POLICY_DESCRIPTION"));
					details.put("CONFIG_TYPE",xmlUtil.getTextFromNode(eElement,"POLICY_CONFIG_TYPE"));
					details.put("COMP_CRITERIA",xmlUtil.getTextFromNode(eElement,"POLICY_CRITERIA"));

					NodeList ruleNodeList = eElement.getElementsByTagName("RULEGROUP");  
					// Nested rule groups are created first, so the ID lookup below can find them
					// by RULEGROUP_NAME.
					addRGfromXML(ruleNodeList,userName);

					List idList= getIdsFromNodeList( ruleNodeList,"RULEGROUP_NAME",true);
					details.put("COMPRULEGROUP_ID", idList);

					rgList.add(details);
				}//if
			}//for

		}//try
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception is:",e);
		}

		return rgList;
	}

	/**
	 * COMPRULE_ID is converted to a Long array. The built document is normalized and sent as the
	 * download "Rules.xml".
	 */
	public void ruleXML(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception{
		 
		Long[] compRuleId = RESTApiQueryUtil.getInstance().getAsLongArray(params.request.getParameter("COMPRULE_ID"));
		XMLUtil xmlUtil= XMLUtil.getInstance();
		Document doc= xmlUtil.getDocumentforXML();	
		doc.appendChild(ruleXML(doc,compRuleId));
		String xmlString =xmlUtil.normalizeXML(doc);
		xmlUtil.exportXMLFile(params.response, "Rules.xml", xmlString);
	
	}
}
