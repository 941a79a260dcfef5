/*
 * Evaluates a compliance rule against configuration text in one of two modes, chosen by
 * VALIDATECRITERIA. In the first mode it builds a temporary rule from numbered request parameters
 * as in-memory rows, with fixed id 700, name temp and one criteria row per entry. It then
 * validates that rule against the CONTENT parameter as advanced criteria. In the other mode it
 * loads the saved rule named by COMPRULE_ID. When RESOURCEID is given, it reads configuration text
 * from a draft, a stored version or the resource's current config, then runs simple or advanced
 * validation according to the rule's CRITERIA_TYPE. Results reach the view as request attributes.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RuleSummaryViewController extends DefaultViewController {
	private static Logger logger = Logger.getLogger(RuleSummaryViewController.class.getName());
	public RuleSummaryViewController() {
	}
	
	public String processPreRendering(ViewContext viewCtx,
                                    HttpServletRequest request,HttpServletResponse response, String viewUrl) throws Exception
    {	
		// new Boolean(String) is true only for "true" in any letter case, so a missing or other
		// value selects the saved-rule branch.
		Boolean validateCriteria = new Boolean(request.getParameter("VALIDATECRITERIA"));
		if(validateCriteria)
		{
			//Validate the submitted criteria against the given content using a temporary rule
			String criteriaType = request.getParameter("CRITERIATYPE");
			String startBlockConfig = request.getParameter("STARTBLOCKCONFIG");
			String endBlockConfig = request.getParameter("ENDBLOCKCONFIG");
			String blockCondition = request.getParameter("BLOCK_CONDITION");
			String blockConditionValue = request.getParameter("BLOCK_CONDITION_VALUE");
			// A missing block condition is stored as the literal "NONE" instead of null.
			blockCondition = blockCondition == null ? "NONE" : blockCondition;
			String rowCount = request.getParameter("ROWCOUNT");//Number of Criterias
			// ROWCOUNT must be numeric or NumberFormatException is thrown. Adding one makes the
			// loops run from 1 up to ROWCOUNT inclusive: "3" gives count 4 and reads suffixes 1, 2
			// and 3.
			int count = new Integer(rowCount).intValue();
			count = count + 1;
			String singleRowFlag = request.getParameter("SINGLECOUNTFLAG");
			ComplianceChecker checkerInst = ComplianceChecker.getInstance();
			ArrayList operatorList = new ArrayList();
			ArrayList conditionList = new ArrayList();
			ArrayList patternList = new ArrayList();
			ArrayList occrList = new ArrayList();
			int condition = 0;
			String pattern = null;
			String operator = null;
			String occr ="0";
			// SINGLECOUNTFLAG must be present. A value of "1" reads only the last numbered row;
			// any other value reads every row.
			if(!singleRowFlag.equals("1"))
			{
				for(int i = 1;i<count;i++)
				{
					condition = new Integer(request.getParameter("CONDITION_"+i)).intValue();
					pattern = request.getParameter("PATTERN_"+i);
					occr = request.getParameter("ADV_ALLOWED_COUNT_"+i);
					// Only rows numbered 2 and up read COMPARATOR_i; the first criterion always
					// gets "NA".
					if(i != 1)
					{
						operator = request.getParameter("COMPARATOR_"+i);
					}
					else
					{
						operator = "NA";
					}
					operatorList.add(operator);
					conditionList.add(condition);
					patternList.add(pattern);
					occrList.add(occr);
				}
			}
			else
			{
				// In single-row mode only the row numbered ROWCOUNT is read. For example, ROWCOUNT
				// 3 reads CONDITION_3, PATTERN_3 and ADV_ALLOWED_COUNT_3, with operator "NA".
				int val = count -1;
				String s = "CONDITION_" + val;
				condition = new Integer(request.getParameter(s)).intValue();
				pattern = request.getParameter("PATTERN_" + val);
				occr = request.getParameter("ADV_ALLOWED_COUNT_" + val);
				operator = "NA";
				operatorList.add(operator);
				conditionList.add(condition);
				patternList.add(pattern);
				occrList.add(occr);
			}
			
			// The four lists are index-aligned, one entry per criterion, and the same entries feed
			// the criteria rows built below.
			request.setAttribute("OPERATOR_LIST",operatorList);
			request.setAttribute("CONDITION_LIST",conditionList);
			request.setAttribute("PATTERN_LIST",patternList);			
			request.setAttribute("OCCR_LIST",occrList);
			
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			DataObject ruleData = persistence.constructDataObject();
			Row r = new Row("NCMComplianceRule");
			// The id 700 is reused on every criteria row so those rows share the rule's
			// COMPRULE_ID. The rows are only added to a DataObject built by constructDataObject;
			// nothing here writes them to persistence.
			r.set("COMPRULE_ID",new Long(700));
			r.set("COMPRULE_NAME","temp");
			r.set("DESCRIPTION","NA");
			r.set("CRITERIA_TYPE",criteriaType);
			r.set("VIOLATION_SEVERITY","NA");
			r.set("REMEDIATION_DESCR","NA");
			r.set("CREATED_BY","NONE");
			r.set("LAST_MODIFIED_BY","NONE");
			r.set("MARKED_FOR_DELETE","0");
			r.set("BLOCK_START",startBlockConfig);
			r.set("BLOCK_END",endBlockConfig);
			r.set("BLOCK_CONDITION",blockCondition);
			r.set("BLOCK_COND_VALUE",blockConditionValue);
			
			ruleData.addRow(r);
			
			int limit = count;
			// In single-row mode limit 2 makes the loop run once with k=1, reading index 0, the
			// only list entry. Otherwise one row per entry is built, with SEQUENCE_NO 1 to
			// ROWCOUNT.
			if(singleRowFlag.equals("1"))
			{
				limit = 2;
			}
			
			for(int k=1;k<limit;k++)
			{
				Row r1 = new Row("NCMCompRuleCriteria");
				r1.set("COMPRULE_ID",new Long(700));
				r1.set("SEQUENCE_NO",new Integer(k));
				r1.set("OPERATOR",operatorList.get(k-1));
				r1.set("CONDITION",conditionList.get(k-1));
				r1.set("PATTERN",patternList.get(k-1));
				r1.set("ALLOWED_COUNT",occrList.get(k-1));		
				ruleData.addRow(r1);
			}
			
			Row ruleRow = ruleData.getFirstRow("NCMComplianceRule");
			criteriaType = (String)ruleRow.get("CRITERIA_TYPE");
			Iterator criteriaRows = ruleData.getRows("NCMCompRuleCriteria",ruleRow);
			String configContents = request.getParameter("CONTENT");
			request.setAttribute("RULE_DATA",ruleData);
			ArrayList individualResult = new ArrayList();
			// individualResult starts empty and is stored afterwards as INDIVIDUAL_RESULT, so
			// whatever the checker adds reaches the view. The config type passed is always
			// "Running".
			boolean isSuccess = checkerInst.validateAdvancedCriteria(ruleRow,criteriaRows,"Running",configContents,null,individualResult);
			request.setAttribute("INDIVIDUAL_RESULT",individualResult);
			request.setAttribute("RULE_RESULT",isSuccess);
		}
		else
		{
			//Load the saved rule
			NCMLookupUtil.getInstance().getPersistence();
			// COMPRULE_ID must be present and numeric; it is also echoed back as a Long attribute.
			Long ruleId = new Long(request.getParameter("COMPRULE_ID"));
			DataObject ruleData = ComplianceUtil.getInstance().getCompRuleData(ruleId);
			request.setAttribute("RULE_DATA",ruleData);
			request.setAttribute("COMPRULE_ID",ruleId);
			String resourceId = request.getParameter("RESOURCEID");
			request.setAttribute("RESOURCEID",resourceId);
			// Without RESOURCEID only the rule data is exposed, and no check is run.
			if(resourceId != null)
			{
				//Check the rule against the resource's configuration
				ComplianceChecker checkerInst = ComplianceChecker.getInstance();
				String configType = request.getParameter("CONFIG_TYPE");
				//Report views always check the running configuration
				String actionSrc = request.getParameter("ACTION_SOURCE");
				// A missing or different ACTION_SOURCE keeps the CONFIG_TYPE parameter, which must
				// then be non-null for the equals test below.
				if(actionSrc !=null && (actionSrc.equals("NCMComplianceCustomReportRuleView") || actionSrc.equals("NCMComplianceCustomReportRuleGroupDetailsView") || actionSrc.equals("NCMComplianceCustomReportPolicyDetailsView")))
				{
				    configType = "Running";
				}
				logger.finest("Getting violation details for resource : "+resourceId+" for config : "+configType);
				String configContents = null;
				// A DRAFT config type reads DRAFT_ID. For other types a VERSION_ID picks that
				// stored version; without it, the resource's current contents of that config type
				// are fetched.
				if(!configType.equals("DRAFT"))
				{
					String versionId = request.getParameter("VERSION_ID");
					byte[] contents = null;
					if(versionId == null)
					{
						DataObject configDO = checkerInst.getConfigContentsForResources(new long[]{new Long(resourceId)},configType,false);
						contents = checkerInst.getFileContentFromDO(configDO,configType);
					}
					else
					{
						contents = VersionUtils.getInstance().getFileContentsForVersionId(new Long(versionId));
					}
					// The bytes are decoded with the platform default charset.
					configContents = new String(contents);
				}
				else
				{
					Integer draftId = new Integer(request.getParameter("DRAFT_ID"));
					byte[] contents = DraftUtils.getInstance().getDraftContents(draftId);
					configContents = new String(contents);
				}
				Row ruleRow = ruleData.getFirstRow("NCMComplianceRule");
				String criteriaType = (String)ruleRow.get("CRITERIA_TYPE");
				logger.finest("Criteria Type : "+criteriaType);
				Iterator criteriaRows = ruleData.getRows("NCMCompRuleCriteria",ruleRow);
				// Simple rules are checked against the first criteria row only and report failing
				// line numbers. Criteria types other than Simple, Advanced and
				// AdvancedBlockCriteria set no RULE_RESULT.
				if(criteriaType.equals("Simple")) // NO I18N
				{
					ArrayList failureLineNos = new ArrayList();
					// The contents are always passed as "Running", whichever config type supplied
					// them.
					boolean isSuccess = checkerInst.validateSimpleCriteria((Row)criteriaRows.next(),"Running",configContents,null,failureLineNos);
					request.setAttribute("FAILURE_LINES",failureLineNos);
					request.setAttribute("RULE_RESULT",isSuccess);
				}
				else
				if(criteriaType.equals("Advanced")||criteriaType.equals("AdvancedBlockCriteria"))
				{
					ArrayList individualResult = new ArrayList();
					boolean isSuccess = checkerInst.validateAdvancedCriteria(ruleRow,criteriaRows,"Running",configContents,null,individualResult);
					request.setAttribute("INDIVIDUAL_RESULT",individualResult);
					request.setAttribute("RULE_RESULT",isSuccess);
				}
			}
		}
		return super.processPreRendering(viewCtx,request,response,viewUrl);
    }
	
}
