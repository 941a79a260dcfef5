package com.adventnet.ncm.api.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.NCMAPIUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.api.XMLUtil;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports compliance rules, rule groups and policies as nested XML files, and reports per-rule
 * compliance counts for a policy. A policy export nests POLICY > RULEGROUPS > RULEGROUP > RULES >
 * RULE.
 */
public class ComplianceRESTApiModule  extends DefaultApiHandler {


	private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

	public Element ruleXML(Document doc, Long[] compRuleId) throws Exception {
		LOGGER.finest("Rule XML in ComplianceRestAPIModule");
		XMLUtil xmlUtil = XMLUtil.getInstance();
		DataObject customTemplateDO = null;
		Element rules = xmlUtil.createElement(doc, "RULES");
		for (int i = 0; i < compRuleId.length; i++) { // Looping through the list of compRuleIds
			long remediation_templateID = 0;
			String advOccurence = "0";
			String criteriaType = "Simple";
			boolean isBlockConfig = false;
			DataObject ruleDataDO = null;
			customTemplateDO = CustomTemplateUtil.getInstance().getAllCustomTemplates();

			if(compRuleId != null && !compRuleId.equals("new")) {
				ruleDataDO = ComplianceUtil.getInstance().getCompRuleData(compRuleId[i]); // Getting the DO with data of the rule
				LOGGER.finest("Compliance Rule Data DO : "+ruleDataDO);
			}
			// Ids with no rule data are skipped, so RULES can hold fewer RULE elements than ids
			// passed in.
			if(ruleDataDO != null) { // Execute only when there is data for following ruleid.	
				Element rule = xmlUtil.createElement(doc, "RULE");
				Row compRow = ruleDataDO.getFirstRow("NCMComplianceRule");
				rule.appendChild(xmlUtil.createNodewithText(doc, "RULE_NAME", (String)compRow.get("COMPRULE_NAME")));
				rule.appendChild(xmlUtil.createNodewithText(doc, "RULE_DESCRIPTION", (String)compRow.get("DESCRIPTION")));
				rule.appendChild(xmlUtil.createNodewithText(doc, "REMEDIATION_DESCRIPTION", (String)compRow.get("REMEDIATION_DESCR")));
				rule.appendChild(xmlUtil.createNodewithText(doc, "VIOLATION_SEVERITY", (String)compRow.get("VIOLATION_SEVERITY")));
				
				// A null REMEDIATION_TEMPLATE_ID fails on unboxing and becomes 0. That matches the
				// "0" key holding the localized "none" label.
				try{
					remediation_templateID = (Long)compRow.get("REMEDIATION_TEMPLATE_ID");
				}catch(NullPointerException npe){
					remediation_templateID = 0;
					LOGGER.log(Level.SEVERE, "TEMPLATE EXCEPTION CHECK", npe);
				}	

				String tempName = "None";
				LinkedHashMap customTemplateMap = new LinkedHashMap();
				Row ctRow = null;
				if(customTemplateDO != null && customTemplateDO.containsTable("NCMTemplate")) {
					customTemplateMap.put("0", I18N.getMsg("webclient.compliance.configlet.none", new Object[0]));
					ArrayList templateIDs = CustomTemplateUtil.getInstance().getAllCustomTemplateIds();
					String templID = null;
					Iterator itr = templateIDs.iterator();
					while (itr.hasNext()) {
						templID = (String)itr.next();
						Criteria cri = new Criteria(new Column("NCMTemplate", "TEMPLATE_ID"), templID, 0);
						ctRow = customTemplateDO.getRow("NCMTemplate", cri);
						// Keys are the text form of TEMPLATE_ID, so the lookup below with
						// Long.toString matches. For example, id 12 maps to key "12".
						customTemplateMap.put(ctRow.get("TEMPLATE_ID").toString(), ctRow.get("TEMPLATE_NAME"));
					}
				}

				try{
					remediation_templateID = (Long)compRow.get("REMEDIATION_TEMPLATE_ID");
				}catch(NullPointerException npe){
					remediation_templateID = 0;
				}
				if(remediation_templateID >= 0) {
					rule.appendChild(xmlUtil.createNodewithText(doc, "REMEDIATION_TEMPLATE_NAME", (String)customTemplateMap.get(Long.toString(remediation_templateID))));
				}
				criteriaType = (String)compRow.get("CRITERIA_TYPE");
				Map<String,String> tempMap = new HashMap<>();
				Element criteria = xmlUtil.createElement(doc, "CRITERIA");

				// Block rules get the block elements here and also the criteria list from the
				// advanced branch below.
				isBlockConfig = criteriaType.equals("AdvancedBlockCriteria"); // If rule type is Advancedblock

				if (isBlockConfig) {
					criteria.appendChild(xmlUtil.createNodewithText(doc, "START_BLOCK_CONFIG", (String)compRow.get("BLOCK_START")));
					criteria.appendChild(xmlUtil.createNodewithText(doc, "END_BLOCK_CONFIG", (String)compRow.get("BLOCK_END")));
					criteria.appendChild(xmlUtil.createNodewithText(doc, "BLOCK_CONDITION", (String)compRow.get("BLOCK_CONDITION")));
					criteria.appendChild(xmlUtil.createNodewithText(doc, "BLOCK_CONDITION_VALUE", (String)compRow.get("BLOCK_COND_VALUE")));
				}

				if(criteriaType.equals("Simple")) {	//If Ruletype is Simple
					// Simple rules export only the first criteria row.
					Row compCriteriaRow = ruleDataDO.getFirstRow("NCMCompRuleCriteria");
					String conditionDisp = null;
					int condition = (Integer)compCriteriaRow.get("CONDITION");
					
					criteria.appendChild(xmlUtil.createNodewithText(doc, "SIMPLE_CONDITION", RESTApiQueryUtil.getInstance().compRuleCodetoCondition(condition)));
					criteria.appendChild(xmlUtil.createNodewithText(doc, "SIMPLE_PATTERN", (String)compCriteriaRow.get("PATTERN")));
					criteria.appendChild(xmlUtil.createNodewithText(doc, "SIMPLE_ALLOWED_COUNT", (String)compCriteriaRow.get("ALLOWED_COUNT")));
				}
				if(criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria") ) {//If Ruletype is advanced/Advblock
					Iterator itr = ruleDataDO.getRows("NCMCompRuleCriteria");
					Row criteriaRow = null;
					String op = null;
					int condition = 80;
					String conditionDisp = null;
					String pattern = null;
					List list = new ArrayList();
					while (itr.hasNext()) {
						Element criterialist = xmlUtil.createElement(doc, "CRITERIA_LIST");

						criteriaRow = (Row)itr.next();
						Map<String, Object> map = new HashMap<>();
						
						op = (String)criteriaRow.get("OPERATOR");
						advOccurence = (String)criteriaRow.get("ALLOWED_COUNT");

						// "NA" is exported as "or", so every CRITERIA_LIST carries a concrete
						// operator.
						if (op.equals("NA")) {
							op = "or";
						}
						criterialist.appendChild(xmlUtil.createNodewithText(doc, "OPERATOR", op));
						criterialist.appendChild(xmlUtil.createNodewithText(doc, "ALLOWED_COUNT", advOccurence));

						condition = (Integer)criteriaRow.get("CONDITION");
						LOGGER.log(Level.SEVERE, "condition:" + condition);
						criterialist.appendChild(xmlUtil.createNodewithText(doc, "CONDITION", RESTApiQueryUtil.getInstance().compRuleCodetoCondition(condition)));
						
						pattern = (String)criteriaRow.get("PATTERN");
						criterialist.appendChild(xmlUtil.createNodewithText(doc, "PATTERN", pattern));
						xmlUtil.appendChildtoParent(criteria, criterialist);
					}
				}
				// TYPE is appended after the block and criteria children.
				criteria.appendChild(xmlUtil.createNodewithText(doc, "TYPE", criteriaType)); // Appending RulType
				xmlUtil.appendChildtoParent(rule, criteria);
				xmlUtil.appendChildtoParent(rules, rule);
			}
		}
		return rules;
	}

	public void ruleGroupXML(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception{
		Long[] compRuleGrpId = RESTApiQueryUtil.getInstance().getAsLongArray(params.request.getParameter("COMPRULEGROUP_ID"));
		XMLUtil xmlUtil = XMLUtil.getInstance();
		Document doc = xmlUtil.getDocumentforXML();
		doc.appendChild(ruleGroupXML(doc, compRuleGrpId));
		String xmlString = xmlUtil.normalizeXML(doc);
		xmlUtil.exportXMLFile(params.response, "RuleGroups.xml", xmlString);
		
	}
	
		public Element ruleGroupXML(Document doc, Long[] compRuleGrpId) throws Exception {
			XMLUtil xmlUtil = XMLUtil.getInstance();	
			LOGGER.finest("RuleGroup XML in ComplianceRestAPIModule");
			Element ruleGroups = xmlUtil.createElement(doc, "RULEGROUPS");
			for (int i = 0; i < compRuleGrpId.length; i++) {
				// Each group has its own try. A failing group is logged and left out, and the
				// remaining groups are still exported.
				try {
					
				Element ruleGroup = xmlUtil.createElement(doc, "RULEGROUP");
				// A null id still produces an empty RULEGROUP element, appended below.
				if(compRuleGrpId[i] != null) {
					DataObject compRuleGrpDO =  getRuleGroupData(compRuleGrpId[i]);
					LOGGER.finest("Compliance Rule Group Data DO : "+compRuleGrpDO);
					Row ruleGrp = compRuleGrpDO.getFirstRow("NCMCompRuleGroup");
					ruleGroup.appendChild(xmlUtil.createNodewithText(doc, "RULEGROUP_NAME", (String)ruleGrp.get("COMPRULEGROUP_NAME")));
					ruleGroup.appendChild(xmlUtil.createNodewithText(doc, "RULEGROUP_DESCRIPTION", (String)ruleGrp.get("DESCRIPTION")));
					
					Iterator itr = compRuleGrpDO.getRows("NCMRuleGroupToRuleMap");
					Row ruleGrpToRule = null;
					List rules = new ArrayList();
					while(itr.hasNext()) {
						ruleGrpToRule = (Row)itr.next();
						rules.add(ruleGrpToRule.get("COMPRULE_ID"));
					}
				    // The rule ids are passed as their List.toString() text, for example "[3, 7]",
				    // through the same conversion used for request parameters.
				    Long[] ruleIds = RESTApiQueryUtil.getInstance().getAsLongArray(rules.toString());
					
					xmlUtil.appendChildtoParent(ruleGroup, ruleXML(doc, ruleIds));
				}
				 xmlUtil.appendChildtoParent(ruleGroups, ruleGroup);
				}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception is:", e);
				}
			}
			return ruleGroups;
		}

		public void policyXML(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
			Long[] compPolicyId = RESTApiQueryUtil.getInstance().getAsLongArray(params.request.getParameter("COMPPOLICY_ID"));
			XMLUtil xmlUtil = XMLUtil.getInstance();
			Document doc = xmlUtil.getDocumentforXML();
			doc.appendChild(policyXML(doc, compPolicyId));
			String xmlString = xmlUtil.normalizeXML(doc);
			xmlUtil.exportXMLFile(params.response, "Policies.xml", xmlString);
			
		}
		
		public Element policyXML(Document doc, Long[] compPolicyId) throws Exception {
			XMLUtil xmlUtil = XMLUtil.getInstance();
			Element policys = xmlUtil.createElement(doc, "POLICIES");
			// Unlike rule groups, a null policy id adds no element. An exception in one policy
			// aborts the whole export.
			for (int i = 0; i < compPolicyId.length; i++) {
			Map<String, Object> map = new HashMap<>();
				LOGGER.finest("Policy XML in ComplianceRestAPIModule");
				if(compPolicyId[i] != null) {
					DataObject compPolicyDO =  getPolicyData(compPolicyId[i]);
					LOGGER.finest("Compliance Policy Data DO : "+compPolicyDO);
				
					Iterator itr = compPolicyDO.getRows("NCMPolicyToRuleGrpMap");
					Row policytoRuleGrp = null;
					List rulesGroups = new ArrayList();
					while(itr.hasNext()) {
						policytoRuleGrp = (Row)itr.next();
						rulesGroups.add(policytoRuleGrp.get("COMPRULEGROUP_ID"));
					}
				    // The rule group ids go through the same List.toString() conversion as the
				    // rule ids in ruleGroupXML.
				    Long[] ruleGrpIds = RESTApiQueryUtil.getInstance().getAsLongArray(rulesGroups.toString());
					Element policy = xmlUtil.createElement(doc, "POLICY");
					Row policyRow = compPolicyDO.getFirstRow("NCMCompliancePolicy");
					policy.appendChild(xmlUtil.createNodewithText(doc, "POLICY_NAME", (String)policyRow.get("COMPPOLICY_NAME")));
					policy.appendChild(xmlUtil.createNodewithText(doc, "POLICY_DESCRIPTION", (String)policyRow.get("DESCRIPTION")));
					policy.appendChild(xmlUtil.createNodewithText(doc, "POLICY_CONFIG_TYPE", (String)policyRow.get("CONFIG_TYPE")));
					policy.appendChild(xmlUtil.createNodewithText(doc, "POLICY_CRITERIA", (String)policyRow.get("COMPLIANCE_CRITERIA")));
					
					xmlUtil.appendChildtoParent(policy, ruleGroupXML(doc, ruleGrpIds));
					xmlUtil.appendChildtoParent(policys, policy);
				}
			}
			return policys;
		}

	public void exeRulesInPolicy(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception{
		params.resp.sendMapResponse(params, rulesInPolicy(params));
	}
	  
	/**
	 * Returns {"rows": [{"id": ruleId, "cell": [...]}]} for each rule of the policy given by
	 * COMPPOLICY_ID.
	 */
	public HashMap rulesInPolicy(ApiRequestParams params) {
        HashMap map = new HashMap();
        String policyIdStr=params.request.getParameter("COMPPOLICY_ID");
        ArrayList list= new ArrayList();
        boolean addCompliant = true;
        boolean addViolation = true;
        boolean addNA = true;
		
		// An unknown complianceType leaves all three flags set, so every count is reported.
		if(params.request.getParameter("complianceType")!=null){
			String option = params.request.getParameter("complianceType");
			Criteria statusCri = null;
			if(option.equals("VIOLATED_RULES_ONLY")){
				addCompliant = false;
			  	addNA = false;
			} else if(option.equals("COMPLIANT_RULES_ONLY")){ 
			 	addViolation = false;
			 	addNA = false;
			} else if(option.equals("DATA_NOT_AVAIL")){
			 	addViolation = false;
			 	addCompliant = false;
			}
		}
		
		
		// Resources of the policy, used for the counts.
				long[] resIds = null;
				String resIdCriteria = "";
				int totalCount = 0;
				// Numeric policy id used in the queries below
				Long policyIdNum = null;
                // A missing or non-numeric COMPPOLICY_ID is swallowed here. policyIdNum stays
                // null, resIdCriteria stays empty and totalCount stays 0.
                try{
                    policyIdNum = new Long(policyIdStr);
                    resIds = ComplianceUtil.getInstance().getResourcesForPolicy(policyIdNum, params.csUId);
                    resIdCriteria = NCMAPIUtil.getInstance().getCommaSeparatedString(resIds);
                    totalCount = resIds.length;
                }catch(Exception e){}
		
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		Map ruleCompMap = new HashMap();
		Map ruleViolationMap = new HashMap();
		DataSet ds1 = null;		

		try{
			String queryRuleDist = "select COMPRULE_ID, STATUS, count(distinct RESOURCENAME) from "+
				  "NCMDevices inner join NCMResourcePolicyMap on NCMDevices.RESOURCEID = NCMResourcePolicyMap.RESOURCEID "+
				  "inner join NCMResourceRGroupMap on NCMResourcePolicyMap.RESOURCE_POLICY_ID=NCMResourceRGroupMap.RESOURCE_POLICY_ID "+
				  "inner join NCMResourceRuleMap on NCMResourceRGroupMap.RESOURCE_RULEGROUP_ID=NCMResourceRuleMap.RESOURCE_RULEGROUP_ID "+
				  "where NCMDevices.RESOURCEID in ( "+resIdCriteria+" ) "+
				  "and NCMResourcePolicyMap.COMPPOLICY_ID="+policyIdNum+" "+
				  "group by STATUS,COMPRULE_ID order by COMPRULE_ID";

		conn = relapi.getConnection();
		ds =relapi.executeQuery(queryRuleDist,conn);
		      while (ds.next()) {
                List innerRuleList = new ArrayList();
                Map innerRuleMap = new HashMap();
                // Values are read by position in the SELECT: 1 is COMPRULE_ID, 2 is STATUS, 3 is
                // the distinct device count.
                Long ruleId =(Long)ds.getValue(1);
                Boolean status = (Boolean)ds.getValue(2);
                        // A true status adds the count to the compliant map. False adds it to the
                        // violation map.
                        if (status) {
                              ruleCompMap.put(ruleId,ds.getValue(3));
                        } else {
                              ruleViolationMap.put(ruleId,ds.getValue(3));
                    }
            }
    } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception is:", e);
    } finally {
            // Only the data set is closed here. The connection is reused by the second query and
            // closed in the last finally block.
            NCMServerUtil.closeDataSet(ds);
    }
		
		
        // The grouping gives one row per rule even when the rule sits in several rule groups of
        // the policy. The left join keeps rules that have no remediation template, with null
        // template columns.
        String query = "select COMPPOLICY_ID,NCMComplianceRule.COMPRULE_ID,NCMComplianceRule.COMPRULE_NAME,NCMTemplate.TEMPLATE_ID,NCMTemplate.TEMPLATE_NAME,NCMComplianceRule.DESCRIPTION,NCMComplianceRule.REMEDIATION_DESCR from NCMComplianceRule"+
                " join NCMRuleGroupToRuleMap on NCMRuleGroupToRuleMap.COMPRULE_ID=NCMComplianceRule.COMPRULE_ID join NCMPolicyToRuleGrpMap on NCMPolicyToRuleGrpMap.COMPRULEGROUP_ID=NCMRuleGroupToRuleMap.COMPRULEGROUP_ID left join NCMTemplate on NCMComplianceRule.REMEDIATION_TEMPLATE_ID=NCMTemplate.TEMPLATE_ID where COMPPOLICY_ID="+policyIdNum+"  group by COMPPOLICY_ID,"
                +"NCMComplianceRule.COMPRULE_ID,COMPRULE_NAME,TEMPLATE_NAME,TEMPLATE_ID,NCMComplianceRule.REMEDIATION_DESCR,NCMComplianceRule.DESCRIPTION";

    try {
    ds =relapi.executeQuery(query,conn);
        while (ds.next()) {

              ArrayList innerRuleList = new ArrayList();
              HashMap innerRuleMap = new HashMap();
              // The cell list is positional: rule id, policy id, rule name, description, violated,
              // compliant, not available, template id, remediation description, template name.
              // Keep this order when adding values.
              Long policyId =(Long)ds.getValue(1);
              Long ruleId =(Long)ds.getValue(2);
              innerRuleMap.put("id", ruleId);
              innerRuleList.add(ruleId);
              innerRuleList.add(policyId);
              innerRuleList.add(ds.getValue(3)); 
              innerRuleList.add(ds.getValue(6));
              
              Object violCountO= ruleViolationMap.get(ruleId);
              Object compCountO= ruleCompMap.get(ruleId);

              int violCount = 0;
              // The count column may arrive as Long or Integer. Any other type, or no row for the
              // rule, counts as 0.
              if (violCountO!=null && violCountO instanceof Long) {
                    violCount = ((Long)violCountO).intValue();
              } else if (violCountO!=null && violCountO instanceof Integer) {
                    violCount = (Integer)violCountO;
              }

             int compCount = 0;
              if (compCountO!=null && compCountO instanceof Long) {
                    compCount = ((Long)compCountO).intValue();
              } else if (compCountO!=null && compCountO instanceof Integer) {
                    compCount = (Integer)compCountO;        
              } 
            	  if(!addCompliant && !addViolation && !addNA){
             		innerRuleList.add(0);
             		innerRuleList.add(0);
             		innerRuleList.add(0);
             	}else{
             		innerRuleList.add(addViolation ? violCount : 0 );
             		innerRuleList.add(addCompliant ? compCount : 0 );
             		// The not-available count is whatever is left of the policy's resources. For
             		// example, 10 resources with 6 compliant and 3 violated gives 1. totalCount
             		// stays 0 when the resource lookup failed.
             		innerRuleList.add(addNA ? totalCount - (compCount + violCount) : 0 ); 
             	} 
               innerRuleList.add(ds.getValue(4));
               innerRuleList.add(ds.getValue(7));
               String tempName = (String)ds.getValue(5);  
                innerRuleList.add(naCheckValue(tempName)); 
              innerRuleMap.put("cell", innerRuleList);
              list.add(innerRuleMap);
        }
        map.put("rows", list);
        // On an exception the method returns the map without a "rows" entry.
        return map;
    }catch (Exception e) {
           LOGGER.log(Level.SEVERE, "Exception is:", e);
    } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
           	// Runs in finally, so the request is counted even when the query fails.
           	UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rule_compliance");
    }
    return map;

  }
		
		
	
	
/**
 * Devices list in a Compliance Rule.
 */
	    public void exeDevAssocwithRules(ApiRequestParams params, HttpServletRequest req,
		          HttpServletResponse res)  throws Exception{
	      	UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("rule_compliance_details");
		params.resp.sendMapResponse(params, RESTApiQueryUtil.getInstance().devicesAssociatedwithRules(params));
	  }
}
