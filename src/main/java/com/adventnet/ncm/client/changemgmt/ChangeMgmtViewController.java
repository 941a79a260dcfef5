/*
 * Backs the change-management rule form. Before rendering, it puts request attributes on the page:
 * the rule being edited or the list of rule names, the condition and change-type choices, the
 * action map, default trap settings, the trouble-ticket address and the address book. On submit,
 * processEventInTxn does one of two things. For a new rule it builds a fresh DataObject with the
 * rule row, action rows and any resource or device-group mapping rows. For an existing rule it
 * loads the stored rule through getCompleteDataForRule and lets editRule update, add or delete its
 * action rows. Each action helper looks up the action id by name, adds an NCMCMActions row, then
 * adds a detail row keyed by the same RULE_ID and ACTION_ID. Any failure during the save marks the
 * transaction for rollback and switches the user message to its failure form.
 */
package com.adventnet.ncm.client.changemgmt;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * Saving happens in processEventInTxn. On error it marks the current transaction for rollback
 * instead of undoing any written rows itself.
 */
public class ChangeMgmtViewController extends TxnViewController {

        private static Logger logger = Logger.getLogger(ChangeMgmtViewController.class.getName());
        /**
         * Set once per instance in the constructor. Every query and write below goes through it,
         * so they all depend on that lookup having worked.
         */
        private Persistence persistence = null;

        /**
         * A failed lookup is only logged and not rethrown, so the controller is still created in
         * that case.
         */
        public ChangeMgmtViewController() {
                try{
                        persistence = NCMLookupUtil.getInstance().getPersistence();
                }catch(Exception e)
                {
                        logger.log(Level.SEVERE, "Exception while initializing ChangeMgmtViewController", e);        
                }
        }

        /**
         * Fills the request attributes the form reads, then hands over to the base class and
         * returns its result unchanged.
         */
        public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
        {
                // CONTEXT tells whether the form was opened from a device's properties or from a
                // device group. Any other value, or none, sets neither name attribute.
                String context = request.getParameter("CONTEXT");
                if(context != null && context.equals("DEVICEPROP")){
                        String resId = request.getParameter("RESOURCEID");
                        // new Long throws NumberFormatException when RESOURCEID is absent or not
                        // numeric, so the DEVICEPROP context requires that parameter.
                        String resName = NCMClientUtil.getInstance().getResourceName(new Long(resId));
                        logger.finest("Resource : "+resName);
                        request.setAttribute("RESOURCEID", resId);
                        request.setAttribute("RESOURCENAME", resName);
                }
                else if(context != null && context.equals("DEVICEGROUP")){
                        String dgId = request.getParameter("DEVICE_GROUP_ID");
                        // As with the device case, DEVICE_GROUP_ID must be present and numeric
                        // here.
                        String dgName = NCMClientUtil.getInstance().getDeviceGroupName(new Long(dgId));
                        logger.finest("Device group : "+dgName);
                        request.setAttribute("DEVICE_GROUP_ID", dgId);
                        request.setAttribute("DEVICE_GROUP_NAME", dgName);
                }

                // A RULE_ID parameter means an existing rule is being edited, and its full joined
                // data goes under RULE_DATA_DO. Without it, only the id and name of every rule are
                // loaded, and RULE_NAMES holds an iterator over those rows.
                String ruleId = request.getParameter("RULE_ID");
                if(ruleId != null){
                        DataObject ruleData = getCompleteDataForRule(new Long(ruleId));
                        logger.finest("Rule Data in processPreRendering : "+ruleData);
                        request.setAttribute("RULE_DATA_DO", ruleData);
                }
                else{
                        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMChangeMgmtRule"));
                        queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "RULE_ID"));
                        queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "RULE_NAME"));
                        DataObject ruleNamesDO = persistence.get(queryImpl);
                        logger.finest("RuleNamesDO is : "+ruleNamesDO);
                        request.setAttribute("RULE_NAMES", ruleNamesDO.getRows("NCMChangeMgmtRule"));
                }

		// Condition choices are ordered by DISPLAY_ORDER, so the view lists them in the stored
		// order rather than in id order.
		SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMCMAvaConditions"));
		queryImpl.addSelectColumn(new Column("NCMCMAvaConditions", "CONDITION_ID"));
		queryImpl.addSelectColumn(new Column("NCMCMAvaConditions", "CONDITION_NAME"));
		SortColumn sortColumn = new SortColumn(new Column("NCMCMAvaConditions", "DISPLAY_ORDER"), true); 
		queryImpl.addSortColumn(sortColumn); 
		DataObject conditionsDO = persistence.get(queryImpl);
		request.setAttribute("ConditionsDO", conditionsDO);

		// Change-type choices are loaded the same way, also ordered by their own DISPLAY_ORDER
		// column.
		SelectQuery queryImpl1 = new SelectQueryImpl(new Table("NCMChangeTypeConditions"));
		queryImpl1.addSelectColumn(new Column("NCMChangeTypeConditions", "CHANGE_TYPE_ID"));
		queryImpl1.addSelectColumn(new Column("NCMChangeTypeConditions", "CONDITION_NAME"));

		SortColumn sortColumn1 = new SortColumn(new Column("NCMChangeTypeConditions", "DISPLAY_ORDER"), true); 
		queryImpl1.addSortColumn(sortColumn1); 
		DataObject changeTypeConditionDO = persistence.get(queryImpl1);
		request.setAttribute("ChangeTypeConditionDO", changeTypeConditionDO);


                // Maps action names to ids. It is the same lookup processEventInTxn uses when
                // saving, so the view and the save agree on the ids.
                HashMap avaActions = getAvailableActions();
                request.setAttribute("ActionsMap", avaActions);

                // Get the default trap settings and set it as request attributes.
                DataObject trapSettingsDO = NCMClientUtil.getSNMPTrapSettingsDO();
                // getDefaultTrapSettings turns the trap settings DataObject into the default
                // values the form shows.
                request.setAttribute("DefaultTrapSettings", NCMClientUtil.getDefaultTrapSettings(trapSettingsDO));

                // Get the default trouble ticket address
                request.setAttribute("DefaultTicketAddress", NCMClientUtil.getInstance().getClientProps("TT_EMAIL_ADDRESS"));

                // Get the address book DO
                DataObject dobj = persistence.get("NCMEmail", (Criteria)null);
                // The whole NCMEmail table is loaded with no criteria, so the view receives every
                // address-book entry.
                request.setAttribute("AddressBookDO", dobj);

                return super.processPreRendering(viewCtx, request, response, viewUrl);
        }

        /**
         * Saves the submitted rule in five steps: a demo-user check, reading the parameters, an
         * add or edit inside one try block, a result message, and finally a refresh of the device
         * or device-group content area followed by closing this view.
         */
        public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {

                logger.finest("processEventInTxn called in ChangeMgmtViewController");
                // Demo users get a restriction message and are sent to the root view before any
                // parameter is read or any row is written.
                if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
		            NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
                    return new ActionForward(WebViewAPI.getRootViewURL(request));
                }
                // Each branch overwrites this key. On failure, removeSuccessWithFailure derives
                // the failure key from whichever key was set last, so the message matches the step
                // that was under way.
                String msgKey = "ncm.addChangeMgmtRuleSuccess";
                boolean isSuccessMsg = true;
                String ruleName = request.getParameter("RULE_NAME");
                // The name is read and trimmed before the try block. A missing RULE_NAME therefore
                // throws here, outside the rollback and message handling below.
                ruleName = ruleName.trim();
                String dgId = request.getParameter("DEVICE_GROUP_ID");
                // The content area refreshed at the end depends only on whether DEVICE_GROUP_ID is
                // absent. This holds even when RESOURCEID is absent too.
                boolean isResourceSpecific = (dgId==null)?true:false;
                String resId = request.getParameter("RESOURCEID");

                try{
                        String descr = request.getParameter("RULE_DESCR");
                        descr = descr.trim();

                        String ruleId = request.getParameter("RULE_ID");

                        // A checkbox counts as chosen when its parameter is present at all,
                        // whatever its value.
                        boolean sendEmail = (request.getParameter("SEND_EMAIL") != null)?true:false;
                        boolean sendTrap = (request.getParameter("SEND_TRAP") != null)?true:false;
                        boolean generateTicket = (request.getParameter("GENERATE_TICKET") != null)?true:false;
                        boolean rollbackConfig = (request.getParameter("ROLLBACK_CONFIG") != null)?true:false;
                        boolean syslogTrap = (request.getParameter("SEND_SYSLOGMSG") != null)?true:false;
                        // The map is fetched again here because the attributes set during
                        // pre-rendering do not carry over to this request.
                        HashMap avaActions = getAvailableActions();
                        // Collects the chosen action labels into a comma-separated list, in the
                        // order of the ifs below. For example, with email and rollback chosen it
                        // becomes the email label, then ", ", then the rollback label. It stays
                        // null when no action is chosen.
                        String actionsDisplay = null;
                        String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
                        Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);

                        if(ruleId == null){                        // meaning add new rule
                                logger.finest("Adding new rule");
                                // All rows for the new rule go into this one DataObject and are
                                // written by a single persistence.add. The rule, its actions and
                                // its mappings are therefore stored together.
                                DataObject dObj = persistence.constructDataObject();
                                // No RULE_ID comes from the request. Every child row below copies
                                // ruleRow.get("RULE_ID"), so each one must be built from this same
                                // row object.
                                Row ruleRow = new Row("NCMChangeMgmtRule");
                                ruleRow.set("RULE_NAME", ruleName);
                                ruleRow.set("DESCRIPTION", descr);
				// CONDITION and CHANGETYPECONDITION must parse as integers. Otherwise
				// NumberFormatException reaches the catch block and the save is rolled back.
				ruleRow.set("CONDITION_ID", new Integer(request.getParameter("CONDITION")));
				ruleRow.set("CHANGE_TYPE_ID", new Integer(request.getParameter("CHANGETYPECONDITION")));
                                ruleRow.set("CREATED_BY", loginName);
                                ruleRow.set("LAST_MODIFIED_BY", loginName);

                                if(sendEmail){
                                        // Email and trouble ticket share addEmailActionInfo, and
                                        // the task type decides which set of form fields it reads.
                                        addEmailActionInfo(request, dObj, ruleRow, avaActions, "SEND_EMAIL");
                                        // Email is checked first, so it sets the list directly.
                                        // The later actions append through addToActionDisplay.
                                        actionsDisplay = I18N.getMsg("ncm.ChangeMgmtVC.Email");
                                }
                                if(sendTrap){
                                        addTrapActionInfo(request, dObj, ruleRow, avaActions);
                                        actionsDisplay = addToActionDisplay(actionsDisplay, I18N.getMsg("ncm.ChangeMgmtVC.Trap"));
                                }
                                if(generateTicket){
                                        addEmailActionInfo(request, dObj, ruleRow, avaActions, "GENERATE_TICKET");
                                        actionsDisplay = addToActionDisplay(actionsDisplay, I18N.getMsg("ncm.ChangeMgmtVC.TroubleTicket"));
                                }
                                if(rollbackConfig){
                                        addRollbackActionInfo(request, dObj, ruleRow, avaActions);
                                        actionsDisplay = addToActionDisplay(actionsDisplay, I18N.getMsg("ncm.ChangeMgmtVC.RollbackConfig"));
                                }
                                if(syslogTrap){
                                        addSendSyslogActionInfo(request, dObj, ruleRow, avaActions);
                                        actionsDisplay = addToActionDisplay(actionsDisplay, I18N.getMsg("ncm.ChangeMgmtVC.SyslogTrap"));
                                }
                                // Set only after every action has been handled, so it lists
                                // exactly the actions whose rows were added above.
                                ruleRow.set("ACTIONS_DISPLAY_NAME", actionsDisplay);
                                dObj.addRow(ruleRow);
                                logger.finest("New rule DO "+dObj);
                                // When both RESOURCEID and DEVICE_GROUP_ID are present, both
                                // mapping rows are added, and the device-group message key wins
                                // because it is set last.
                                if(resId != null){
                                        logger.finest("Associating with resource : "+resId);
                                        msgKey = "ncm.addRuleAndAssociateSuccess";
                                        Row ruleResMapRow = new Row("NCMCMRuleResourceMap");
                                        ruleResMapRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                                        ruleResMapRow.set("RESOURCEID", new Long(resId));
                                        dObj.addRow(ruleResMapRow);
                                }
                                if(dgId != null){
                                        logger.finest("Associating with device group : "+dgId);
                                        msgKey = "ncm.addRuleAndAssociateDGSuccess";
                                        Row ruleDGMapRow = new Row("NCMCMRuleDGMap");
                                        ruleDGMapRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                                        ruleDGMapRow.set("DEVICE_GROUP_ID", new Long(dgId));
                                        // The device-group mapping records the logged-in user's
                                        // id, read from the request earlier.
                                        ruleDGMapRow.set("ASSOCIATED_BY_ID", new Long(loginId.longValue()));
                                        dObj.addRow(ruleDGMapRow);
                                }
                                persistence.add(dObj);
                        }
                        else{                                        // meaning the rule is being edited
                                logger.finest("Editing existing rule");
                                msgKey = "ncm.editChangeMgmtRuleSuccess";
                                // The stored rule is reloaded with all its action rows. This lets
                                // editRule update actions that exist instead of adding duplicates.
                                // RULE_NAME is not changed on edit; it is used only in the
                                // message.
                                DataObject ruleData = getCompleteDataForRule(new Long(ruleId));
                                editRule(ruleData, descr, loginName, sendEmail, sendTrap, generateTicket, rollbackConfig, syslogTrap, avaActions, request);
                        }
                }catch(Exception e){
                        logger.log(Level.SEVERE, "Exception while adding/editing change management rule", e);
                        msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
                        isSuccessMsg = false;
                        // Rows written earlier in the same transaction, including any by
                        // persistence.add or update, are left for the rollback to discard.
                        NCMClientUtil.markTransactionForRollback();
                }
                // The trimmed rule name is the single argument of the message.
                NCMClientUtil.addMsg(msgKey, new String[]{ruleName}, isSuccessMsg, request);
                // The device-group view and area are the default. The device-properties pair is
                // used when no device group id was posted.
                String viewName = "NCMDeviceGroupCMView";
                String dacName = "DeviceGroupContentArea";
                if(isResourceSpecific){
                        viewName = "NCMDevicePropCMView";
                        dacName = "DevicePropertiesContentArea";
                }
                // Refreshes the list view behind the dialog so the saved rule shows up, then
                // closes this view and returns its forward.
                DynamicContentAreaAPI.updateDynamicContentArea(request, viewName, viewName, dacName, null, false, false);
                return DynamicContentAreaAPI.closeView(viewCtx, request);
        }

        /**
         * Appends one label with a ", " separator, or starts the list when it is still null.
         * Example: (null, "Trap") gives "Trap", and ("Email", "Trap") gives "Email, Trap".
         */
        private String addToActionDisplay(String actionsDisplay, String actionStr){
                if(actionsDisplay != null)
                        actionsDisplay = actionsDisplay+", "+actionStr;
                else
                        actionsDisplay = actionStr;
                return actionsDisplay;
        }

        /**
         * Adds a full email-style action for the rule. This means an NCMCMActions row, an
         * Email_Task_Input row with sender, subject and message, its To_Address rows, and an
         * NCMCMEmailActionInfo row that links the action to that input through INPUT_ID. Both the
         * add path and editRule call it.
         */
        private void addEmailActionInfo(HttpServletRequest request, DataObject dObj, Row ruleRow, HashMap avaActions, String taskType)throws Exception{
                // The id comes from the NCMCMAvaActions name map, and the name passed in is the
                // same string as the form parameter.
                Integer actionId = (Integer)avaActions.get(taskType);
                Row cmActionRow = new Row("NCMCMActions");
                cmActionRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                cmActionRow.set("ACTION_ID", actionId);
                dObj.addRow(cmActionRow);
                String subject = null;
                String message = null;
                String toAddress = null;
                String appendDiff = null;
                // Both recognised task types overwrite this default with the posted format, so
                // HTML is kept only for any other task type.
                String emailFormat = "HTML";
                if(taskType.equals("SEND_EMAIL")){
                        // The subject, message and address fields are trimmed, so each must be
                        // present when its action is chosen.
                        subject = request.getParameter("EMAIL_SUBJECT").trim();
                        message = request.getParameter("EMAIL_MESSAGE").trim();
                        toAddress = request.getParameter("TO_ADDRESS").trim();
                        appendDiff = request.getParameter("APPEND_DIFF");
                        emailFormat = request.getParameter("EMAIL_FORMAT");
                }
                else if(taskType.equals("GENERATE_TICKET")){
                        subject = request.getParameter("TICKET_SUBJECT").trim();
                        message = request.getParameter("TICKET_MESSAGE").trim();
                        toAddress = request.getParameter("TICKET_TO_ADDRESS").trim();
                        appendDiff = request.getParameter("TICKET_APPEND_DIFF");
                        emailFormat = request.getParameter("TICKET_EMAIL_FORMAT");
                }
                Row emailRow = new Row("Email_Task_Input");
                // The sender is always the client's default from-address; the form does not supply
                // it.
                emailRow.set("FROM_ADDRESS", NCMClientUtil.getInstance().getDefaultFromAddress());
                emailRow.set("SUBJECT", subject);
                emailRow.set("MESSAGE", message);
                dObj.addRow(emailRow);
                // The recipients are keyed by this email row's INPUT_ID, so it is passed in to
                // link them.
                addToAddress(toAddress, emailRow, dObj);

                Row emailActionRow = new Row("NCMCMEmailActionInfo");
                emailActionRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                emailActionRow.set("ACTION_ID", actionId);
                // This INPUT_ID is what the later joins in getCompleteDataForRule follow to find
                // the subject, message and recipients.
                emailActionRow.set("INPUT_ID", emailRow.get("INPUT_ID"));
                emailActionRow.set("EMAIL_FORMAT", emailFormat);
                if(appendDiff == null){
                        emailActionRow.set("APPEND_DIFF", new Boolean(false));
                }
                dObj.addRow(emailActionRow);
        }
        /**
         * Splits a comma-separated list into To_Address rows under the given email input, and
         * skips repeated entries. It also adds each new address to the NCMEmail address book,
         * unless it is already known or equals the trouble-ticket address. Example: "p, q ,p"
         * yields To_Address rows p and q.
         */
        private void addToAddress(String toAddress, Row emailRow, DataObject dObj)throws Exception{
                // The known addresses are read afresh from the database on each call.
                ArrayList existingEmails = getExistingEmails();
                logger.finest("Existing emails : "+existingEmails);
                String ttEmailAddr = NCMClientUtil.getInstance().getClientProps("TT_EMAIL_ADDRESS");
                logger.finest("Trouble ticket id : "+ttEmailAddr);
                Row toRow = null;
                String tempStr = null;

                Iterator itr = dObj.getRows("To_Address");        // to add previously added addresses, since this method is called for editing rule also.
                while(itr.hasNext()){
                        String addr = (String)((Row)itr.next()).get("TO_ADDRESS");
                        // Addresses already in dObj count as known. If email and ticket both list
                        // p in one new rule, the first call adds an NCMEmail row for p, and the
                        // second call finds p among the To_Address rows here and does not add it
                        // again.
                        if(!existingEmails.contains(addr) && !addr.equals(ttEmailAddr)){
                                existingEmails.add(addr);
                        }
                }

                // StringTokenizer drops empty pieces between adjacent commas, so ",," adds
                // nothing. An empty string yields no rows at all.
                StringTokenizer strTok = new StringTokenizer(toAddress, ",");
        ArrayList tempAddrList = new ArrayList();
        while(strTok.hasMoreTokens())
        {
            tempStr = strTok.nextToken().trim();
            // Tokens are trimmed before comparing, so "p" and " p" count as one recipient.
            if(tempAddrList.contains(tempStr))
            {
                continue;
            }
            tempAddrList.add(tempStr);
                        toRow = new Row("To_Address");
                        toRow.set("INPUT_ID", emailRow.get("INPUT_ID"));
                        toRow.set("TO_ADDRESS", tempStr);
                        dObj.addRow(toRow);

                        // A book entry is added only if the address passes both the exact-match
                        // check and DeviceMgmtUtils.checkEmailAddrExists against the same list.
                        if(!existingEmails.contains(tempStr) && !tempStr.equals(ttEmailAddr)){
                                if(!DeviceMgmtUtils.getInstance().checkEmailAddrExists(tempStr, existingEmails)){
                                        Row newEmailRow = new Row("NCMEmail");
                                        newEmailRow.set("ADDRESS", tempStr);
                                        dObj.addRow(newEmailRow);
                                        existingEmails.add(tempStr);
                                }
                        }
                }
        }

        /**
         * Collects the ADDRESS value of every NCMEmail row. The list is empty when the table is
         * empty.
         */
        private ArrayList getExistingEmails()throws Exception{
                ArrayList existingEmails = new ArrayList();
                DataObject dobj = persistence.get("NCMEmail", (Criteria)null);
                Iterator itr = dobj.getRows("NCMEmail");
                while(itr.hasNext()){
                        existingEmails.add(((Row)itr.next()).get("ADDRESS"));
                }
                return existingEmails;
        }

        /**
         * Adds the trap action link and its detail row. HOST, PORT and COMMUNITY are trimmed, so
         * all three are required, and PORT must parse as an integer or the save fails.
         */
        private void addTrapActionInfo(HttpServletRequest request, DataObject dObj, Row ruleRow, HashMap avaActions)throws Exception{
                Integer actionId = (Integer)avaActions.get("SEND_TRAP");
                Row cmActionRow = new Row("NCMCMActions");
                cmActionRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                cmActionRow.set("ACTION_ID", actionId);
                dObj.addRow(cmActionRow);

                Row trapActionRow = new Row("NCMCMTrapActionInfo");
                trapActionRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                trapActionRow.set("ACTION_ID", actionId);
                trapActionRow.set("HOST_IP", request.getParameter("HOST").trim());
                trapActionRow.set("PORT", new Integer( request.getParameter("PORT").trim() ));
                trapActionRow.set("COMMUNITY", request.getParameter("COMMUNITY").trim());
                dObj.addRow(trapActionRow);
        }

        /**
         * Adds the rollback action link and its detail row. ROLLBACK_CONFIG_TYPE is stored as
         * posted, without trimming.
         */
        private void addRollbackActionInfo(HttpServletRequest request, DataObject dObj, Row ruleRow, HashMap avaActions)throws Exception{
                Integer actionId = (Integer)avaActions.get("ROLLBACK_CONFIG");
                Row cmActionRow = new Row("NCMCMActions");
                cmActionRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                cmActionRow.set("ACTION_ID", actionId);
                dObj.addRow(cmActionRow);

                Row rollbackActionRow = new Row("NCMCMRollbackActionInfo");
                rollbackActionRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                rollbackActionRow.set("ACTION_ID", actionId);
                rollbackActionRow.set("ROLLBACK_TYPE", request.getParameter("ROLLBACK_CONFIG_TYPE"));
                dObj.addRow(rollbackActionRow);
        }

        /**
         * Follows the same pattern as the trap action, but reads SYSLOG_HOST and SYSLOG_PORT and
         * has no community. SYSLOG_PORT must parse as an integer.
         */
        private void addSendSyslogActionInfo(HttpServletRequest request, DataObject dObj, Row ruleRow, HashMap avaActions)throws Exception{
                Integer actionId = (Integer)avaActions.get("SEND_SYSLOGMSG");
                Row cmActionRow = new Row("NCMCMActions");
                cmActionRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                cmActionRow.set("ACTION_ID", actionId);
                dObj.addRow(cmActionRow);

                Row trapActionRow = new Row("NCMCMSendSyslogActionInfo");
                trapActionRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                trapActionRow.set("ACTION_ID", actionId);
                trapActionRow.set("HOST_IP", request.getParameter("SYSLOG_HOST").trim());
                trapActionRow.set("PORT", new Integer( request.getParameter("SYSLOG_PORT").trim() ));
                dObj.addRow(trapActionRow);
                logger.finest("Syslog server address added");
        }


        /**
         * Builds the ACTION_NAME to ACTION_ID map from NCMCMAvaActions. Callers look it up with
         * the same strings the form posts (SEND_EMAIL, SEND_TRAP, and so on). A name missing from
         * the table gives a null id.
         */
        private HashMap getAvailableActions()throws Exception{
                HashMap avaActions = new HashMap();
                DataObject actionsDO = persistence.get("NCMCMAvaActions", (Criteria)null);
                Iterator itr = actionsDO.getRows("NCMCMAvaActions");
                while(itr.hasNext()){
                        Row actionRow = (Row)itr.next();
                        avaActions.put(actionRow.get("ACTION_NAME"), actionRow.get("ACTION_ID"));
                }
                return avaActions;
        }

        /**
         * Loads one rule and all its action data in a single query. The chain runs from the rule
         * to its actions, then to the per-type detail tables, and from email detail to the task
         * input and its recipients. Left joins keep a rule with no actions, and keep an action
         * that has no matching detail row. Rows of all eight tables come back in one DataObject.
         */
        private DataObject getCompleteDataForRule(Long ruleId)throws Exception{
                SelectQuery sq = new SelectQueryImpl(new Table("NCMChangeMgmtRule"));
                sq.addSelectColumn(new Column("NCMChangeMgmtRule", "*"));
                sq.addSelectColumn(new Column("NCMCMActions", "*"));
                sq.addSelectColumn(new Column("NCMCMEmailActionInfo", "*"));
                sq.addSelectColumn(new Column("NCMCMTrapActionInfo", "*"));
                sq.addSelectColumn(new Column("NCMCMSendSyslogActionInfo", "*"));
                sq.addSelectColumn(new Column("NCMCMRollbackActionInfo", "*"));
                sq.addSelectColumn(new Column("Email_Task_Input", "*"));
                sq.addSelectColumn(new Column("To_Address", "*"));
                // The rule is joined to its actions with the same join type as the joins
                // below it, which all use 1.
                Join join = new Join("NCMChangeMgmtRule", "NCMCMActions", new String [] {"RULE_ID"}, new String[] {"RULE_ID"}, Join.LEFT_JOIN);
                sq.addJoin(join);
                // The detail joins match on both RULE_ID and ACTION_ID, because an action id
                // repeats across rules.
                join = new Join("NCMCMActions", "NCMCMEmailActionInfo", new String [] {"RULE_ID", "ACTION_ID"}, new String[] {"RULE_ID", "ACTION_ID"}, Join.LEFT_JOIN);
                sq.addJoin(join);
                join = new Join("NCMCMActions", "NCMCMTrapActionInfo", new String [] {"RULE_ID", "ACTION_ID"}, new String[] {"RULE_ID", "ACTION_ID"}, Join.LEFT_JOIN);
                sq.addJoin(join);
                join = new Join("NCMCMActions", "NCMCMSendSyslogActionInfo", new String [] {"RULE_ID", "ACTION_ID"}, new String[] {"RULE_ID", "ACTION_ID"}, Join.LEFT_JOIN);
                sq.addJoin(join);
                join = new Join("NCMCMActions", "NCMCMRollbackActionInfo", new String [] {"RULE_ID", "ACTION_ID"}, new String[] {"RULE_ID", "ACTION_ID"}, Join.LEFT_JOIN);
                sq.addJoin(join);
                // Recipients are reached only through INPUT_ID, from the email detail row to its
                // task input and then to the To_Address rows.
                join = new Join("NCMCMEmailActionInfo", "Email_Task_Input", new String [] {"INPUT_ID"}, new String[] {"INPUT_ID"}, Join.LEFT_JOIN);
                sq.addJoin(join);
                join = new Join("Email_Task_Input", "To_Address", new String [] {"INPUT_ID"}, new String[] {"INPUT_ID"}, Join.LEFT_JOIN);
                sq.addJoin(join);
                // Limits the result to the single rule being edited or shown.
                Criteria criteria  = new Criteria(new Column("NCMChangeMgmtRule", "RULE_ID"), ruleId, QueryConstants.EQUAL); 
                sq.setCriteria(criteria); 
                return (persistence.get(sq));
        }

        /**
         * Handles the five actions in turn: email, trap, syslog, ticket, rollback. A chosen action
         * updates its existing detail row if one is found, and otherwise is added through the same
         * helper the add path uses. For an action not chosen, the rule's NCMCMActions rows with
         * that id are deleted. Every change is made in ruleData and written by one
         * persistence.update at the end.
         */
        private void editRule(DataObject ruleData, String descr, String loginName, boolean sendEmail, boolean sendTrap, boolean generateTicket, boolean rollbackConfig,
                boolean sendSyslogMsg, HashMap avaActions, HttpServletRequest request)throws Exception{
                String actionsDisplay = null;
                Iterator trapRows;
                // ruleData was loaded for a single RULE_ID, so the first rule row is the rule
                // being edited.
                Row ruleRow = ruleData.getFirstRow("NCMChangeMgmtRule");
                ruleRow.set("DESCRIPTION", descr);
                ruleRow.set("LAST_MODIFIED_BY", loginName);
		ruleRow.set("CONDITION_ID", new Integer(request.getParameter("CONDITION")));
		ruleRow.set("CHANGE_TYPE_ID", new Integer(request.getParameter("CHANGETYPECONDITION")));
                Iterator itr;

                // actionId is reassigned before each section, so each lookup and delete uses the
                // current action's id.
                Integer actionId = (Integer)avaActions.get("SEND_EMAIL");
                if(sendEmail){
                        logger.finest("Edit rule, sendEmail chosen");
                        actionsDisplay = "Email";
                        Criteria criteria  = new Criteria(new Column("NCMCMEmailActionInfo", "ACTION_ID"), actionId, QueryConstants.EQUAL); 
                        // Email and trouble ticket both live in NCMCMEmailActionInfo, and
                        // filtering by ACTION_ID picks out the email one.
                        itr = ruleData.getRows("NCMCMEmailActionInfo", criteria);
                        if(itr.hasNext()){
                                logger.finest("Email action already exists");
                                Row emailActionRow = (Row)itr.next();
                                String appendDiff = request.getParameter("APPEND_DIFF");
                                if(appendDiff == null){
                                        emailActionRow.set("APPEND_DIFF", new Boolean(false));
                                }
                                else{
                                        emailActionRow.set("APPEND_DIFF", new Boolean(true));
                                }
                                emailActionRow.set("EMAIL_FORMAT", request.getParameter("EMAIL_FORMAT"));
                                ruleData.updateRow(emailActionRow);
                                // Finds the Email_Task_Input row linked to this action, whose
                                // subject and message are overwritten from the form.
                                Row emailTaskRow = ruleData.getRow("Email_Task_Input", emailActionRow);
                                emailTaskRow.set("SUBJECT", request.getParameter("EMAIL_SUBJECT").trim());
                                emailTaskRow.set("MESSAGE", request.getParameter("EMAIL_MESSAGE").trim());
                                ruleData.updateRow(emailTaskRow);
(ruleData).deleteRows("To_Address",  emailTaskRow);
                                addToAddress(request.getParameter("TO_ADDRESS").trim(), emailTaskRow, ruleData);
                        }
                        else{
                                logger.finest("Adding new email action");
                                addEmailActionInfo(request, ruleData, ruleRow, avaActions, "SEND_EMAIL");
                        }
                }
                else{
                        logger.finest("Email action not chosen");
                        Criteria criteria  = new Criteria(new Column("NCMCMActions", "ACTION_ID"), actionId, QueryConstants.EQUAL); 
                        // Only the NCMCMActions rows are targeted, matched by this action's id
                        // within the loaded rule.
                        ruleData.deleteRows("NCMCMActions",  criteria);
                }

                actionId = (Integer)avaActions.get("SEND_TRAP");
                if(sendTrap){
                        logger.finest("Edit rule, sendTrap chosen");
                        actionsDisplay = addToActionDisplay(actionsDisplay, "Trap");
                        // Trap rows are read without an ACTION_ID filter. In this code only the
                        // trap action writes NCMCMTrapActionInfo.
                        trapRows = ruleData.getRows("NCMCMTrapActionInfo");
                        if(trapRows.hasNext()){
                                logger.finest("sendTrap action already exists");
                                Row trapActionRow = (Row)trapRows.next();
                                trapActionRow.set("HOST_IP", request.getParameter("HOST").trim());
                                trapActionRow.set("PORT", new Integer( request.getParameter("PORT").trim()));
                                trapActionRow.set("COMMUNITY", request.getParameter("COMMUNITY").trim());
                                ruleData.updateRow(trapActionRow);
                        }
                        else{
                                logger.finest("Adding new sendTrap action");
                                addTrapActionInfo(request, ruleData, ruleRow, avaActions);
                        }
                }
                else{
                        logger.finest("Send Trap action not chosen");
                        Criteria criteria  = new Criteria(new Column("NCMCMActions", "ACTION_ID"), actionId, QueryConstants.EQUAL); 
                        ruleData.deleteRows("NCMCMActions",  criteria);
                }

                actionId = (Integer)avaActions.get("SEND_SYSLOGMSG");
                if(sendSyslogMsg){
                        logger.finest("Edit rule, sendSyslog msg chosen");
                        actionsDisplay = addToActionDisplay(actionsDisplay, I18N.getMsg("ncm.ChangeMgmtVC.SyslogTrap"));
                        trapRows = ruleData.getRows("NCMCMSendSyslogActionInfo");
                        if(trapRows.hasNext()){
                                logger.finest("sendSyslogMessage action already exists");
                                Row trapActionRow = (Row)trapRows.next();
                                trapActionRow.set("HOST_IP", request.getParameter("SYSLOG_HOST").trim());
                                trapActionRow.set("PORT", new Integer( request.getParameter("SYSLOG_PORT").trim()));
                                ruleData.updateRow(trapActionRow);
                        }
                        else{
                                logger.finest("Adding new sendSyslogMsg action");
                                addSendSyslogActionInfo(request, ruleData, ruleRow, avaActions);
                        }
                }
                else{
                        logger.finest("Send SyslogMsg action not chosen");
                        Criteria criteria  = new Criteria(new Column("NCMCMActions", "ACTION_ID"), actionId, QueryConstants.EQUAL); 
                        ruleData.deleteRows("NCMCMActions",  criteria);
                }

                actionId = (Integer)avaActions.get("GENERATE_TICKET");
                if(generateTicket){
                        logger.finest("Edit rule, generate ticket chosen");
                        actionsDisplay = addToActionDisplay(actionsDisplay, "Trouble Ticket");
                        Criteria criteria  = new Criteria(new Column("NCMCMEmailActionInfo", "ACTION_ID"), actionId, QueryConstants.EQUAL); 
                        // This filter uses the ticket's action id, so it never returns the email
                        // action's row from the same table.
                        itr = ruleData.getRows("NCMCMEmailActionInfo", criteria);
                        if(itr.hasNext()){
                                logger.finest("Generate ticket action already exists");
                                Row emailActionRow = (Row)itr.next();
                                String appendDiff = request.getParameter("TICKET_APPEND_DIFF");
                                if(appendDiff == null){
                                        emailActionRow.set("APPEND_DIFF", new Boolean(false));
                                }
                                else{
                                        emailActionRow.set("APPEND_DIFF", new Boolean(true));
                                }
                                emailActionRow.set("EMAIL_FORMAT", request.getParameter("TICKET_EMAIL_FORMAT"));
                                ruleData.updateRow(emailActionRow);
                                Row emailTaskRow = ruleData.getRow("Email_Task_Input", emailActionRow);
                                emailTaskRow.set("SUBJECT", request.getParameter("TICKET_SUBJECT").trim());
                                emailTaskRow.set("MESSAGE", request.getParameter("TICKET_MESSAGE").trim());
                                ruleData.updateRow(emailTaskRow);
(ruleData).deleteRows("To_Address",  emailTaskRow);
                                addToAddress(request.getParameter("TICKET_TO_ADDRESS").trim(), emailTaskRow, ruleData);
                        }
                        else{
                                logger.finest("Adding new generate ticket action");
                                addEmailActionInfo(request, ruleData, ruleRow, avaActions, "GENERATE_TICKET");
                        }
                }
                else{
                        logger.finest("Generate ticket action not chosen");
                        Criteria criteria  = new Criteria(new Column("NCMCMActions", "ACTION_ID"), actionId, QueryConstants.EQUAL); 
                        ruleData.deleteRows("NCMCMActions",  criteria);
                }

                actionId = (Integer)avaActions.get("ROLLBACK_CONFIG");
                if(rollbackConfig){
                        logger.finest("Edit rule, rollback chosen");
                        actionsDisplay = addToActionDisplay(actionsDisplay, "Rollback Config");
                        Criteria criteria  = new Criteria(new Column("NCMCMRollbackActionInfo", "ACTION_ID"), actionId, QueryConstants.EQUAL); 
                        // The rollback detail row is matched by action id and only its
                        // ROLLBACK_TYPE is updated.
                        itr = ruleData.getRows("NCMCMRollbackActionInfo", criteria);
                        if(itr.hasNext()){
                                logger.finest("Rollback action already exists");
                                Row rollbackActionRow = (Row)itr.next();
                                rollbackActionRow.set("ROLLBACK_TYPE", request.getParameter("ROLLBACK_CONFIG_TYPE"));
                                ruleData.updateRow(rollbackActionRow);
                        }
                        else{
                                logger.finest("Adding new rollback action");
                                addRollbackActionInfo(request, ruleData, ruleRow, avaActions);
                        }
                }
                else{
                        logger.finest("Rollback action not chosen");
                        Criteria criteria  = new Criteria(new Column("NCMCMActions", "ACTION_ID"), actionId, QueryConstants.EQUAL); 
                        ruleData.deleteRows("NCMCMActions",  criteria);
                }
                // The display list is rebuilt from this request's choices, so dropped actions
                // vanish from it. It becomes null when none remain.
                ruleRow.set("ACTIONS_DISPLAY_NAME", actionsDisplay);
                ruleData.updateRow(ruleRow);
                logger.finest("Updated Rule data DO : "+ruleData);
                // Writes the updated, added and deleted rows in one call.
                persistence.update(ruleData);
        }
}
