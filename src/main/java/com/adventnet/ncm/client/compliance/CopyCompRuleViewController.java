/*
 * Copies each compliance rule selected in the request into a new rule, including its criteria
 * rows, under a name read from the request. The constructor looks up the persistence service, and
 * processEventInTxn uses it for each copy. For each rule id, the source rule's DataObject is
 * loaded, and a new DataObject is built from its rule row and criteria rows, then added. An
 * exception ends the loop and switches the message to its failure form. One message is then
 * recorded, and the response forwards to the root view URL.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class CopyCompRuleViewController extends TxnViewController {

	private static Logger logger = Logger
			.getLogger(com.adventnet.ncm.client.compliance.CopyCompRuleViewController.class.getName());
	/**
	 * Stays null if the lookup in the constructor fails; the first copy then throws and is
	 * reported as a failure.
	 */
	private Persistence persistence = null;

	public CopyCompRuleViewController() {
		try {
			persistence = NCMLookupUtil.getInstance().getPersistence();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while initializing CopyCompRuleViewController", e);
		}
	}

	@Override
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
			String viewUrl) throws Exception {
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}

	@Override
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request,
			HttpServletResponse response, String eventType) throws Exception {
		String msgKey = "ncm.addComplianceRuleSuccess";
		logger.finest("processEventInTxn in CopyCompRuleViewController called");
		// Holds the name of the last rule attempted, and only that name is passed to the message,
		// so copying several rules names just the last one.
		String newRuleName = "";
		boolean isSuccessMsg = true;
		try {
			String[] ruleIds = request.getParameterValues("COMP_RULE_IDS");
			// A missing COMP_RULE_IDS parameter makes this loop throw, which the catch reports as
			// a failure. Rules earlier in the loop have already been passed to persistence.add
			// when a later one fails.
			for (String s : ruleIds) {
				DataObject compRuleDO = ComplianceUtil.getInstance().getCompRuleData(new Long(s));
				Row compRow = compRuleDO.getRow("NCMComplianceRule");
				String ruleName = (String) compRow.get("COMPRULE_NAME");
				// The new name comes from a parameter keyed by the source name; copying rule ntp
				// reads NEW_ntp.
				newRuleName = request.getParameter("NEW_" +ruleName);
				String descr = (String) compRow.get("DESCRIPTION");
				String criteriaType = (String) compRow.get("CRITERIA_TYPE");
				String violationSeverity = (String) compRow.get("VIOLATION_SEVERITY");
				String remediationDescr = (String) compRow.get("REMEDIATION_DESCR");
				// The current login name is written as both the creator and the last modifier of
				// the copy.
				String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
				boolean isBlockConfig = criteriaType.equals("AdvancedBlockCriteria");
				// block criteria configuration is copied only for block rules
				String startBlockConfig = null;
				String endBlockConfig = null;
				String blockConditionVal = null;
				// Non-block rules get null start, end and value, and the condition NONE, whatever
				// the source row holds.
				String blockCondition = "NONE";

				if (isBlockConfig) {
					startBlockConfig = (String) compRow.get("BLOCK_START");
					endBlockConfig = (String) compRow.get("BLOCK_END");
					blockCondition = (String) compRow.get("BLOCK_CONDITION");
					blockConditionVal = (String) compRow.get("BLOCK_COND_VALUE");
				}
				DataObject dObj = persistence.constructDataObject();
				Row compRuleRow = new Row("NCMComplianceRule");
				compRuleRow.set("COMPRULE_NAME", newRuleName);
				compRuleRow.set("DESCRIPTION", descr);
				compRuleRow.set("CRITERIA_TYPE", criteriaType);
				compRuleRow.set("VIOLATION_SEVERITY", violationSeverity);
				compRuleRow.set("REMEDIATION_DESCR", remediationDescr);
				compRuleRow.set("CREATED_BY", loginName);
				compRuleRow.set("LAST_MODIFIED_BY", loginName);
				compRuleRow.set("BLOCK_START", startBlockConfig);
				compRuleRow.set("BLOCK_END", endBlockConfig);
				compRuleRow.set("BLOCK_CONDITION", blockCondition);
				compRuleRow.set("BLOCK_COND_VALUE", blockConditionVal);
				dObj.addRow(compRuleRow);
				// A Simple rule copies a single criteria row with sequence number 1 and no
				// operator. Any other type copies every criteria row with its own sequence number
				// and operator.
				if (criteriaType.equals("Simple")) {
					Row compCriRow = compRuleDO.getRow("NCMCompRuleCriteria");
					Row compRuleCriteria = new Row("NCMCompRuleCriteria");
					Integer condition = (Integer) compCriRow.get("CONDITION");
					String pattern = (String) compCriRow.get("PATTERN");
					String occrAllowed = (String) compCriRow.get("ALLOWED_COUNT");
					
					// The criteria rows take COMPRULE_ID from the new rule row, not the source, so
					// they attach to the copy.
					compRuleCriteria.set("COMPRULE_ID", compRuleRow.get("COMPRULE_ID"));
					compRuleCriteria.set("SEQUENCE_NO",new Integer(1));
					compRuleCriteria.set("CONDITION", condition);
					compRuleCriteria.set("ALLOWED_COUNT", occrAllowed);
					compRuleCriteria.set("PATTERN", pattern);
					dObj.addRow(compRuleCriteria);
				} else {
					Iterator rowItr = compRuleDO.getRows("NCMCompRuleCriteria");
					while (rowItr.hasNext()) {
						Row compRuleCri = (Row) rowItr.next();
						String operator = (String) compRuleCri.get("OPERATOR");
						Integer condition = (Integer) compRuleCri.get("CONDITION");
						Integer seqNo = (Integer) compRuleCri.get("SEQUENCE_NO");
						String allowedCount = (String) compRuleCri.get("ALLOWED_COUNT");
						String pattern = (String) compRuleCri.get("PATTERN");
						Object ruleId = compRuleRow.get("COMPRULE_ID");
						Row compRuleCriteria = new Row("NCMCompRuleCriteria");
						compRuleCriteria = new Row("NCMCompRuleCriteria");
						compRuleCriteria.set("COMPRULE_ID", ruleId);
						compRuleCriteria.set("SEQUENCE_NO", seqNo);
						compRuleCriteria.set("OPERATOR", operator);
						compRuleCriteria.set("CONDITION", condition);
						compRuleCriteria.set("PATTERN", pattern);
						compRuleCriteria.set("ALLOWED_COUNT", allowedCount);
						dObj.addRow(compRuleCriteria);
					}
				}
				logger.finest("New Compliance Rule DO " + dObj);
				// Each rule is added as its own DataObject, one call per loop pass.
				persistence.add(dObj);
			}
		} catch (Exception e) {
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			e.printStackTrace();
			isSuccessMsg = false;
			logger.log(Level.SEVERE, "Exception while duplicating compliance rule", e);
		}
		NCMClientUtil.addMsg(msgKey, new String[] { newRuleName }, isSuccessMsg, request);
		// Forwards to the root view whether or not the copy succeeded; the outcome is conveyed
		// only by the message.
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
