/*
 * Backs the add/edit compliance rule form. Before rendering, it puts the rule named by COMPRULE_ID
 * (when given) and all custom templates into request attributes. On submit, processEventInTxn
 * reads the form fields and either rewrites an existing NCMComplianceRule row or builds a new one,
 * and hands the criteria rows to updateSimpleCriteria (one row, sequence 1) or
 * updateAdvancedCriteria (one row per ROWIDX value). Every write goes through the persistence
 * handle fetched in the constructor. A failure inside the transaction swaps in a failure message
 * and flags rollback, and both outcomes redirect to the root view.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class AddCompRuleViewController extends TxnViewController
{
    private static Logger logger = Logger.getLogger(AddCompRuleViewController.class.getName());

	/**
	 * Stays null if the lookup in the constructor throws; the persistence calls in
	 * processEventInTxn then fail inside its try block and take the rollback path.
	 */
	private Persistence persistence = null;

    public AddCompRuleViewController(){
    	try{
			persistence = NCMLookupUtil.getInstance().getPersistence();
		}
		catch(Exception e)
		{
		    logger.log(Level.SEVERE, "Exception while initializing AddCompRuleViewController",e);
		}
    }

    public String processPreRendering(ViewContext viewCtx,  HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
    {
		String compRuleId = request.getParameter("COMPRULE_ID");
		logger.finest("processPreRendering in AddCompRuleViewController called, ruleId : " + compRuleId);
		// A COMPRULE_ID parameter means edit mode; a non-numeric id makes new Long throw, and
		// nothing here catches it.
		if(compRuleId != null)
		{
		    DataObject compRuleDO = ComplianceUtil.getInstance().getCompRuleData( new Long(compRuleId));
            logger.finest("Compliance Rule Data DO : " + compRuleDO);
			request.setAttribute("COMP_RULE_DATA", compRuleDO );
		}
		// Loaded on every render, in both add and edit mode.
		DataObject customTemplateDO = CustomTemplateUtil.getInstance().getAllCustomTemplates();
		request.setAttribute("CUSTOM_TEMPLATE_DO", customTemplateDO );
        return super.processPreRendering(viewCtx,request,response,viewUrl);
    }

	public ActionForward processEventInTxn(ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception
	{
        logger.finest("processEventInTxn in AddCompRuleViewController called");
		String msgKey = "ncm.addComplianceRuleSuccess";
		boolean isSuccessMsg = true;

		String ruleName = request.getParameter("COMPRULE_NAME");
		// Read and trimmed before the try block, so a missing COMPRULE_NAME throws out of the
		// method without the rollback handling below.
		ruleName = ruleName.trim();
		// When DUPL_RULE_NAME is absent it takes ruleName's value. A differing value sends the
		// request to the insert branch under the new name, even with COMPRULE_ID set. For example,
		// id 5, name "A" and duplicate name "B" create a new rule "B" and leave rule 5 untouched.
		String dup_ruleName = request.getParameter("DUPL_RULE_NAME");
		if(dup_ruleName!=null){
			dup_ruleName = dup_ruleName.trim();
		}else{
			dup_ruleName = ruleName;
		}
		try
		{
			// Demo users return here with only the restriction message, before anything is read or
			// written.
			if (NCMClientUtil.isDemo(request.getUserPrincipal().getName()))
			{
				NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
				return new ActionForward (WebViewAPI.getRootViewURL(request));
			}

			String descr = request.getParameter("COMPRULE_DESCR");
			descr = descr.trim();
			String criteriaType = request.getParameter("CRITERIA_TYPE");
			String violationSeverity = request.getParameter("VIOLATION_SEVERITY");
			String remediationDescr = request.getParameter("REMEDIATION_DESCR");
			String remediationTemplate = request.getParameter("REMEDIATION_TEMPLATE");
			// Only AdvancedBlockCriteria reads the block fields. For every other type they stay
			// null and the condition stays "NONE", so saving a block rule as another type clears
			// its stored block settings.
			boolean isBlockConfig = criteriaType.equals("AdvancedBlockCriteria");
			String startBlockConfig = null;
			String endBlockConfig = null;
			String blockConditionVal = null;
			String blockCondition = "NONE";
			if(isBlockConfig)
			{
                startBlockConfig = request.getParameter("START_BLOCK_CONFIG");
                endBlockConfig = request.getParameter("END_BLOCK_CONFIG");
                blockCondition = request.getParameter("BLOCK_CONDITION");
                blockConditionVal = request.getParameter("BLOCK_CONDITION_VALUE");
			}
			String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
			String ruleId = request.getParameter("COMPRULE_ID");
			// Edit only when an id is present and the name was not changed into a duplicate name.
			if(ruleId != null && dup_ruleName.equals(ruleName))
			{
				msgKey = "ncm.editComplianceRuleSuccess";
                logger.finest("Editing existing compliance rule : " + ruleName);
				Long longRuleId = new Long(ruleId);
				DataObject compRuleDO = ComplianceUtil.getInstance().getCompRuleData(longRuleId);
				logger.finest("Existing Comp Rule Data : " + compRuleDO);
				Row compRuleRow = compRuleDO.getFirstRow("NCMComplianceRule");
				// Read before CRITERIA_TYPE is overwritten below, because the comparison that
				// picks in-place update or rebuild needs the old value.
				String orgCriteriaType = (String) compRuleRow.get("CRITERIA_TYPE");
				logger.finest("Original Criteria Type is : " + orgCriteriaType);

				compRuleRow.set("DESCRIPTION",descr);
				compRuleRow.set("CRITERIA_TYPE",criteriaType);
				compRuleRow.set("VIOLATION_SEVERITY" , violationSeverity);
				compRuleRow.set("REMEDIATION_DESCR" , remediationDescr);
				// A missing or non-numeric REMEDIATION_TEMPLATE throws NumberFormatException,
				// which lands in the catch block. The value 0 is what CompRuleTableTransformer
				// shows as "None".
				compRuleRow.set("REMEDIATION_TEMPLATE_ID" , Integer.parseInt(remediationTemplate));
				compRuleRow.set("LAST_MODIFIED_BY",loginName);
				compRuleRow.set("BLOCK_START",startBlockConfig);
				compRuleRow.set("BLOCK_END",endBlockConfig);
				compRuleRow.set("BLOCK_CONDITION",blockCondition);
				compRuleRow.set("BLOCK_COND_VALUE",blockConditionVal);
				compRuleDO.updateRow(compRuleRow);

				// Only a Simple rule that stays Simple edits its single criteria row in place.
				// Every other pair, including Advanced to Advanced, deletes all criteria rows and
				// rebuilds them from the form.
				if(orgCriteriaType.equals(criteriaType) && criteriaType.equals("Simple"))
				{
					logger.finest("simple criteria changed");
					Row compRuleCriteria = compRuleDO.getFirstRow("NCMCompRuleCriteria");
					updateSimpleCriteria(compRuleCriteria , compRuleRow, request);
					compRuleDO.updateRow(compRuleCriteria);
				}
				else
				{
					// 0 is the equal comparator
					Criteria criteria = new Criteria(new Column("NCMCompRuleCriteria" , "COMPRULE_ID") , longRuleId , QueryConstants.EQUAL);
					compRuleDO.deleteRows("NCMCompRuleCriteria", criteria);
					// The deletions are written before the replacement rows are added. Those rows
					// reuse the same COMPRULE_ID and SEQUENCE_NO values: 1 for simple, the ROWIDX
					// values for advanced.
					persistence.update(compRuleDO);

					// Both advanced types share one builder; the block fields were already set on
					// the rule row above.
					if(criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria"))
					{
						updateAdvancedCriteria(compRuleRow, compRuleDO, request);
					}else{
                        logger.finest("advanced to simple criteria change");
						Row compRuleCriteria = new Row("NCMCompRuleCriteria");
						updateSimpleCriteria(compRuleCriteria , compRuleRow,request);
						compRuleDO.addRow(compRuleCriteria);
					}
				}
				logger.finest("Compliance Rule DO to be updated : " + compRuleDO);
				// Writes the rule row changes together with the in-place or rebuilt criteria rows.
				persistence.update(compRuleDO);
			}
			else
			{
                logger.finest("Adding new compliance rule "+ruleName);
				DataObject dObj = persistence.constructDataObject();
				Row compRuleRow = new Row("NCMComplianceRule");
				// The stored name is the duplicate name whenever the two differ, which is how a
				// rule is copied under a new name.
				if(dup_ruleName.equals(ruleName)){
					compRuleRow.set("COMPRULE_NAME",ruleName);
				}else
					compRuleRow.set("COMPRULE_NAME",dup_ruleName);
				compRuleRow.set("DESCRIPTION",descr);
				compRuleRow.set("CRITERIA_TYPE",criteriaType);
				compRuleRow.set("VIOLATION_SEVERITY" , violationSeverity);
				compRuleRow.set("REMEDIATION_DESCR" , remediationDescr);
				compRuleRow.set("REMEDIATION_TEMPLATE_ID" , Integer.parseInt(remediationTemplate));
				compRuleRow.set("CREATED_BY",loginName);
				compRuleRow.set("LAST_MODIFIED_BY",loginName);
				compRuleRow.set("BLOCK_START",startBlockConfig);
				compRuleRow.set("BLOCK_END",endBlockConfig);
				compRuleRow.set("BLOCK_CONDITION",blockCondition);
				compRuleRow.set("BLOCK_COND_VALUE",blockConditionVal);
				dObj.addRow(compRuleRow);
				// Unlike the edit branch, any type other than "Simple" is built as advanced
				// criteria here.
				if(criteriaType.equals("Simple"))
				{
					Row compRuleCriteria = new Row("NCMCompRuleCriteria");
					updateSimpleCriteria(compRuleCriteria , compRuleRow, request);
					dObj.addRow(compRuleCriteria);
				}
				else
				{
					updateAdvancedCriteria(compRuleRow, dObj, request);
				}
				logger.finest("New Compliance Rule DO " + dObj );
				persistence.add(dObj);
			}
		}
		catch(Exception e)
		{
		    logger.log(Level.SEVERE, "Exception while adding/editing compliance rule",e);
			// The success key is converted to its failure form, and the message is flagged as an
			// error below.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            isSuccessMsg = false;
    		NCMClientUtil.markTransactionForRollback();
		}

        // The message shows whichever name was actually saved, but the key stays the add or edit
        // key chosen above.
        if(dup_ruleName.equals(ruleName))
            NCMClientUtil.addMsg(msgKey, new String[] {ruleName}, isSuccessMsg, request);
        else
            NCMClientUtil.addMsg(msgKey, new String[] {dup_ruleName}, isSuccessMsg, request);
            return new ActionForward (WebViewAPI.getRootViewURL(request));
    }


	/**
	 * Builds the one simple criteria row. SIMPLE_CONDITION must parse as an integer, and
	 * ALLOWED_COUNT is stored as the raw string, which is null if the parameter is absent, except
	 * for the two conditions forced to "0".
	 */
	private void updateSimpleCriteria(Row compRuleCriteria , Row compRuleRow, HttpServletRequest request) throws Exception
	{
		Integer condition = new Integer(request.getParameter("SIMPLE_CONDITION"));
		String pattern = request.getParameter("SIMPLE_PATTERN");
		String occrAllowed = request.getParameter("SIMPLE_ALLOWED_COUNT");
        // conditions 20 and 40 take no allowed occurrence count
        if(condition.intValue() == 20 || condition.intValue() == 40)
            occrAllowed = "0";

		// Copies whatever COMPRULE_ID the rule row holds, so the rule row must be populated first.
		compRuleCriteria.set("COMPRULE_ID",compRuleRow.get("COMPRULE_ID"));
		compRuleCriteria.set("SEQUENCE_NO",new Integer(1));
		compRuleCriteria.set("CONDITION",condition);
		compRuleCriteria.set("ALLOWED_COUNT",occrAllowed);
		compRuleCriteria.set("PATTERN",pattern);
	}


	/**
	 * Adds one criteria row to dObj for each ROWIDX value, and each value is used both as
	 * SEQUENCE_NO and as the suffix of that row's parameters. For example, ROWIDX = [1, 3, 4]
	 * reads CONDITION_1, CONDITION_3 and CONDITION_4 and stores sequences 1, 3 and 4. A missing
	 * ROWIDX throws at .length.
	 */
	private void updateAdvancedCriteria(Row compRuleRow, DataObject dObj , HttpServletRequest request) throws Exception
	{
		String[] rowIds = request.getParameterValues("ROWIDX") ;
		int count  = rowIds.length;
        logger.finest("Number of rows in adv criteria : " + count);

		Row compRuleCriteria = null;
		String operator = null;
		Integer condition = null;
		// Declared outside the loop and reset for every row, so a row with a condition other
		// than 80 stores "0".
		String allowedCount = "0";
        String pattern = null;
		Object ruleId = compRuleRow.get("COMPRULE_ID");

		String currentRowId = null;
        for(int i=0 ; i<count ; i++)
		{
			currentRowId = rowIds[i];
			compRuleCriteria = new Row("NCMCompRuleCriteria");
			compRuleCriteria.set("COMPRULE_ID" , ruleId);
			compRuleCriteria.set("SEQUENCE_NO" , new Integer(currentRowId));
			// The first row gets operator "NA"; each later row reads COMPARATOR_<id>, which joins
			// it to the row before.
			if(i!=0)
				operator = request.getParameter("COMPARATOR_" + currentRowId);
			else
				operator = "NA";
			condition = new Integer(request.getParameter("CONDITION_" + currentRowId));
			// the count condition (80) reads its allowed count
            if (condition.intValue() == 80)
	            allowedCount = request.getParameter("ADV_ALLOWED_COUNT_" + currentRowId);
            else
	            allowedCount = "0";

			pattern = request.getParameter("PATTERN_" + currentRowId);
			compRuleCriteria.set("OPERATOR" , operator);
			compRuleCriteria.set("CONDITION" , condition);
			compRuleCriteria.set("PATTERN" , pattern);
            compRuleCriteria.set("ALLOWED_COUNT", allowedCount);
			dObj.addRow(compRuleCriteria);
		}
	}
}
