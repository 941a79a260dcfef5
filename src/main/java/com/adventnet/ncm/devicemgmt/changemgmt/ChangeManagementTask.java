/*
 * Reacts to a newly backed-up configuration version of a device by running the change rules
 * attached to that device and then a compliance check. executeTask reads the version row from the
 * workflow's INPUTDO. It uses getResourceDetails to find the device, its primary IPv4 address, its
 * personality and the config file, and asks ChangeManagementUtil for the device's rule ids.
 * executeRules loads every rule with its conditions and actions through getRuleData, and for each
 * enabled, matching rule sends email through the PollingEMailTask workflow, traps through
 * SendTrapUtil, or a syslog datagram. Rollback requests are gathered across all rules and acted on
 * once at the end, by registering a RollbackSyncInterface on the current transaction.
 */
package com.adventnet.ncm.devicemgmt.changemgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.transaction.TransactionManager;

public class ChangeManagementTask implements Task
{
	private static Logger logger = Logger.getLogger(ChangeManagementTask.class.getName());	
	
	/**
	 * Helpers set only in the constructor and only read afterwards; selectQueryUtils is built from
	 * persistence, so it depends on that lookup succeeding first.
	 */
	private Persistence persistence = null;	
	private ChangeManagementUtil changeMgmtUtil = null;
	private SendTrapUtil trapUtil = null;
	private SelectQueryUtils selectQueryUtils=null;
	/**
	 * Compared against ROLLBACK_TYPE in NCMCMRollbackActionInfo and passed to
	 * VersionUtils.getVersionDO to pick the device's baseline version.
	 */
	private final String ROLLBACK_BASELINE  = "BASELINE";
	private final String ROLLBACK_PREVIOUS  = "PREVIOUS";
	
	/**
	 * A failing lookup is only logged, and the fields after it stay null. Any later use of a null
	 * helper throws inside executeTask or its callees, where the outer catch logs it.
	 */
	public ChangeManagementTask() {
		try
		{
			persistence = NCMLookupUtil.getInstance().getPersistence();
			changeMgmtUtil = ChangeManagementUtil.getInstance();
			trapUtil = SendTrapUtil.getInstance();
			selectQueryUtils=SelectQueryUtils.getInstance(persistence);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while initializing ChangeManagementTask", e);
		}		
	}
	
	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException 
	{
		try
		{
			ObjectStore store = context.getObjectStore();			
			// The workflow must supply a DataObject under INPUTDO holding the NCMVersion row of
			// the version that was just stored.
			DataObject inputDO = (DataObject)store.getObject("INPUTDO");
			
			// An empty input stops the task only when the check.ncm.standalone system property
			// parses as true; otherwise execution continues with the reads below.
			if(inputDO.isEmpty() && Boolean.parseBoolean(System.getProperty("check.ncm.standalone"))){
				logger.log(Level.INFO, "INPUTDO given to this workflow is empty. Cannot proceed further with the ChangeManagementTask execution");
				return;
			}
 			logger.log(Level.FINEST, "ChangeManagementTask input DO is :  {0}", inputDO);
 			Long versionId = (Long)inputDO.getFirstValue("NCMVersion","VERSION_ID");
			Integer versionNo=(Integer)inputDO.getFirstValue("NCMVersion","VERSION_NO");
			String changedBy = (String)inputDO.getFirstValue("NCMVersion", "CHANGED_BY");
			String backedupBy = (String)inputDO.getFirstValue("NCMVersion", "BACKEDUP_BY");
			String annotation = (String)inputDO.getFirstValue("NCMVersion", "ANNOTATION");
			Integer changeType = (Integer)inputDO.getFirstValue("NCMVersion", "CHANGE_TYPE");
			// All device details come from one joined query keyed by the version id, so each read
			// below takes the first value of its table.
			DataObject dObj = getResourceDetails(versionId);
			logger.finest("Resource details DO : "+dObj);
			Long resourceId = (Long)dObj.getFirstValue("Resources","RESOURCEID");
			String personality=(String)dObj.getFirstValue("NCMPersonality","PERSONALITYNAME");
			Long fileId=(Long)dObj.getFirstValue("NCMConfigFile","FILE_ID");
			String fileType = (String)dObj.getFirstValue("NCMConfigFile","FILE_TYPE");						
			logger.finest("File type is : "+fileType);
			if(versionNo.intValue() == 1 )
			{
				logger.finest("Initial version hence returning without executing any rules");
				// the initial version has no rules to run, but compliance is still checked
				runComplianceCheck(resourceId,versionId,fileType);
				return;
			}
			String resourceName = (String)dObj.getFirstValue("Resources","RESOURCENAME");
			String resourceIpAddr = (String)dObj.getFirstValue("IPv4Address", "ADDRESS");
			// The returned list holds rule ids as Long values; getRuleData depends on that when it
			// builds its IN criteria.
			ArrayList associatedRulesList = changeMgmtUtil.getRulesForResource(resourceId);
			logger.finest("Rules associated with this resource : "+associatedRulesList);
			if(associatedRulesList.size() == 0)
			{
				logger.finest("There are no change rules associated with this resource");
				runComplianceCheck(resourceId,versionId,fileType);
				return;
			}
			// Compliance runs after the rules only if executeRules returns normally; an exception
			// from any rule action skips it and lands in the catch below.
			executeRules(associatedRulesList,inputDO,resourceId,personality,resourceName,resourceIpAddr,fileId,fileType,changedBy,changeType,annotation,versionId,backedupBy);
			runComplianceCheck(resourceId,versionId,fileType);
		}
		catch(Exception exec)
		{
			// Errors are logged and not rethrown, so no TaskExecutionException leaves this method
			// for these failures.
			logger.log(Level.SEVERE, "Exception while executing ChangeManagement Task", exec);
		}
	}
	
	/**
	 * Runs the compliance check with "system" as the user and lets its exceptions reach
	 * executeTask's catch.
	 */
	private void runComplianceCheck(Long resourceId,Long versionId,String fileType) throws Exception{ // compliance rules run as part of the config change task
		logger.finest("In ChangeManagement Task, going to run compliance check for resource : "+resourceId);
		ComplianceChecker.getInstance().runComplianceCheckAfterBackup(resourceId, versionId, fileType, "system");
	}
	
	/**
	 * Walks from the version row out to the device: version to config file, to the device's file
	 * mapping, to the resource, through NEComponent and its interfaces to IPv4 addresses, and
	 * through NCMResourcesInfo and the device template to the personality. Every join is inner, so
	 * a version whose device has no primary IPv4 interface or no personality yields an empty
	 * DataObject.
	 */
	private DataObject getResourceDetails(Long versionId) throws Exception
	{	
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMConfigFileVersion"));
		queryImpl.addSelectColumn(new Column("NCMConfigFile","FILE_ID"));
		queryImpl.addSelectColumn(new Column("NCMConfigFile","FILE_TYPE"));
		queryImpl.addSelectColumn(new Column("Resources","RESOURCEID"));
		queryImpl.addSelectColumn(new Column("Resources","RESOURCENAME"));		
		queryImpl.addSelectColumn(new Column("IPv4Address","*"));
		queryImpl.addSelectColumn(new Column("NCMPersonality","*"));//NCMPersonality,NCMDevicePersonality added to get Personality details
		Join join = new Join("NCMConfigFileVersion","NCMConfigFile",new String[] {"FILE_ID"},new String[] { "FILE_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMConfigFile","NCMResourceConfigFile",new String[] {"FILE_ID"},new String[] { "FILE_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMResourceConfigFile","Resources",new String[] {"RESOURCEID"},new String[] { "RESOURCEID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		// Resources joins NEComponent on NETWORKELEMENTID, while the next join links NEComponent
		// to NEInterface by RESOURCEID.
		join = new Join("Resources","NEComponent",new String[] {"RESOURCEID"},new String[] { "NETWORKELEMENTID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NEComponent","NEInterface",new String[] {"RESOURCEID"},new String[] { "RESOURCEID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NEInterface","IPv4Address",new String[] {"NEINTERFACEADDRESSID"},new String[] { "ADDRESSID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		queryImpl.addJoin(new Join("Resources","NCMResourcesInfo",new String[] {"RESOURCEID"},new String[] { "RESOURCEID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("NCMResourcesInfo","NCMDevicePersonality",new String[] { "DEVICETEMPLATEID" },new String[] { "DEVICETEMPLATEID" },Join.INNER_JOIN));
		queryImpl.addJoin(new Join("NCMDevicePersonality","NCMPersonality",new String[] { "PERSONALITYID" },new String[] { "PERSONALITYID" },Join.INNER_JOIN));
		// only the primary interface supplies the resource IP
		Criteria neInterfaceCriteria = new Criteria(new Column("NEInterface","ISPRIMARY"),new Boolean(true),QueryConstants.EQUAL);
		// Both conditions must hold: the given version and a primary interface. executeTask then
		// reads only the first value of each table.
		Criteria cri = new Criteria(new Column("NCMConfigFileVersion","VERSION_ID"), versionId, QueryConstants.EQUAL);
		queryImpl.setCriteria(cri.and(neInterfaceCriteria));
		DataObject dObj = persistence.get(queryImpl);
	
		
		return dObj;	
	}
	
	/**
	 * Runs the actions of each enabled, matching rule right away, in the order the rows come back.
	 * Rollback actions are only noted, and a single rollback is carried out after the loop.
	 * changeType 0 and 1 map to the strings that are matched against change-type conditions.
	 */
	private void executeRules(ArrayList associatedRulesList,DataObject inputDO,Long resourceId,String personality,String resName,String resIp,Long fileId,String fileType,String changedBy,int changeType,String annotation,Long currVersionId,String backedupBy) throws Exception
	{
		DataObject dObj = getRuleData(associatedRulesList);
		logger.finest("Rule Data DO : "+dObj);
		
		// dObj holds every rule together with all of its action and detail rows; the rule rows
		// drive the loop.
		Iterator changeRuleRows = dObj.getRows("NCMChangeMgmtRule");
		Row ruleRow = null;
		DataObject subDO = null;
		
		// Tables pulled into each rule's subset by getDataObject. A table left out here would be
		// missing from subDO, and the action methods could not reach its rows.
		ArrayList tableList = new ArrayList();
		tableList.add("NCMChangeMgmtRule");
		tableList.add("NCMCMAvaConditions");
		tableList.add("NCMCMActions");
		tableList.add("NCMCMAvaActions");
		tableList.add("NCMCMEmailActionInfo");
		tableList.add("Email_Task_Input");
		tableList.add("To_Address");
		tableList.add("NCMCMTrapActionInfo");
		tableList.add("NCMCMSendSyslogActionInfo");
		tableList.add("NCMCMRollbackActionInfo");
		tableList.add("NCMChangeTypeConditions"); //change type condition rule
		
		// Rollback state spans all rules: once any rule asks for a baseline rollback it stays
		// baseline, otherwise the rollback goes to the previous version. Only isRollbackBaseline
		// decides this; the starting value of rollbackType plays no part.
		boolean isRollbackActionSelected = false;
		boolean isRollbackBaseline = false;
		String rollbackType = ROLLBACK_BASELINE;
		
		while(changeRuleRows.hasNext())
		{
			ruleRow = (Row) changeRuleRows.next();
			String ruleName=(String)ruleRow.get("RULE_NAME");
			logger.finest("Checking for rule : " + ruleName);
			// STATUS 0 marks a disabled rule; any other value counts as enabled.
			int status = ((Integer)ruleRow.get("STATUS")).intValue();
			if(status == 0)
			{
				logger.finest("Rule "+ruleName+" is disabled");
				continue;
			}
			// Narrows dObj to the rows tied to this rule, so the getFirstValue and getRows calls
			// below see only its condition, change type and actions.
			subDO = dObj.getDataObject(tableList, ruleRow);
			logger.finest("The subset of DOBJ is--"+subDO);
			String conditionName = (String)subDO.getFirstValue("NCMCMAvaConditions", "DISPLAY_NAME");
			String changeTypeConditionName = (String)subDO.getFirstValue("NCMChangeTypeConditions", "DISPLAY_NAME");
			// Only change types 0 and 1 get a string; the same string is used in emails, traps and
			// syslog messages.
			String changeTypeString=null;
			if(changeType==0){
				changeTypeString="Authorized";
			} else if(changeType==1){
				changeTypeString="Unauthorized";
			}
			
			// Matching is a case-sensitive substring test on the display names.
			// "Unauthorized".contains("Authorized") is false, so an unauthorized change does not
			// match a condition naming only Authorized.
			if(conditionName.contains(fileType) && changeTypeConditionName.contains(changeTypeString)) //if config change and change type matches rules.
			{
				logger.finest("Condition matched:"+conditionName);
				// Actions run in the order getRows returns them for this rule.
				Iterator actionRows = subDO.getRows("NCMCMActions");
				Row actionRow = null;
				Row avaActionRow = null;
				String actionName = null;
				while(actionRows.hasNext())
				{
					actionRow = (Row) actionRows.next();
					// Each action row points to its entry in NCMCMAvaActions, whose ACTION_NAME
					// picks the handler; names not listed in this chain are skipped.
					avaActionRow = subDO.getRow("NCMCMAvaActions",actionRow);
					actionName = (String)avaActionRow.get("ACTION_NAME");
					// Email and ticket actions share one handler, which sends both as an email
					// message.
					if(actionName.equals("SEND_EMAIL") || actionName.equals("GENERATE_TICKET"))
					{
						executeEmailAction(subDO,actionRow,ruleName,resName,personality,resIp,fileId,fileType,changedBy,changeTypeString,annotation,inputDO,resourceId,backedupBy);
					}
					else if(actionName.equals("SEND_TRAP"))
					{
						executeTrapAction(subDO,actionRow,resName,resIp,fileType,changedBy,changeTypeString,currVersionId,fileId);
					}
					else if(actionName.equals("ROLLBACK_CONFIG")){
						isRollbackActionSelected = true;
						// The rollback type comes from the first NCMCMRollbackActionInfo row in
						// this rule's subset. Once BASELINE has been seen, later rules are not
						// consulted.
						if(!isRollbackBaseline) {
							rollbackType = (String)subDO.getFirstValue("NCMCMRollbackActionInfo","ROLLBACK_TYPE");
							if(rollbackType.equals(ROLLBACK_BASELINE)) {
								isRollbackBaseline = true;
							}
						}
					}
					//syslog message
					else if(actionName.equals("SEND_SYSLOGMSG"))
					{
						sendSyslogMessage(subDO,actionRow,resName,resIp,fileType,changedBy,changeTypeString,currVersionId,fileId);
					}
				}
			}
		}//end while
		
		// Placed after the loop, so emails, traps and syslog messages still go out for a change by
		// "DE User: system"; only the rollback is skipped for it.
		if(changedBy.equals("DE User: system")){
			logger.finest("Changed by is system and hence returning");
			return;
		}
		
		logger.finest("isRollbackActionSelected : "+isRollbackActionSelected);
		
		// Runs at most once per task, however many rules asked for a rollback.
		if(isRollbackActionSelected){
			executeRollbackActionRules(resourceId,fileId,fileType,changedBy,inputDO,isRollbackBaseline);
		}		
	}
	
	/**
	 * Performs no rollback itself. It picks the target version and registers a
	 * RollbackSyncInterface as a Synchronization on the current JTA transaction, which ties the
	 * rollback work to that transaction's completion. This needs an active transaction on the
	 * calling thread.
	 */
	private void executeRollbackActionRules(Long resourceId, Long fileId, String fileType, String changedBy, DataObject inputDO, boolean isRollbackBaseline) throws Exception {
		
		logger.finest("executeRollbackActionRules called "+resourceId+" "+isRollbackBaseline);
		Long versionId = (Long)inputDO.getFirstValue("NCMVersion","VERSION_ID");
		Integer  versionNo = (Integer)inputDO.getFirstValue("NCMVersion","VERSION_NO");
		logger.finest("InputDO versionId is : "+versionId+" versionNo : "+versionNo);
		
		TransactionManager txnManager = DataAccess.getTransactionManager();
		if(isRollbackBaseline) {
			logger.finest("Rolling back to baseline");
			// The baseline version is looked up for this device and file type.
			DataObject versionDO = VersionUtils.getInstance().getVersionDO(resourceId, fileType, ROLLBACK_BASELINE);
			Long baselineVersionId = (Long)versionDO.getFirstValue("NCMVersion","VERSION_ID");
			logger.finest("Baseline versionId is : "+baselineVersionId);
			RollbackSyncInterface rollbackRoutine=new RollbackSyncInterface(resourceId,baselineVersionId, fileType);
			txnManager.getTransaction().registerSynchronization(rollbackRoutine);
		}
		else {
			logger.finest("Rolling back to previous version");
			// The previous version is found from the file id and the current version number; when
			// none exists, nothing is registered.
			Long prevVersionId=selectQueryUtils.getPreviousVersionId(fileId, versionNo);
			logger.finest("Previous versionId is : "+prevVersionId);
			if(prevVersionId==null) {
				logger.finest("Since previous version is null returning");
				return;
			}
			RollbackSyncInterface rollbackRoutine=new RollbackSyncInterface(resourceId,prevVersionId, fileType);
			txnManager.getTransaction().registerSynchronization(rollbackRoutine);
		}
	}
	
	/**
	 * Fills placeholders such as $DEVICENAME in the stored subject and message, wraps the message
	 * as HTML or as text, and can append a diff of this version against the previous one. The
	 * result goes to the PollingEMailTask workflow. The rows it edits belong to subDO, which is
	 * built fresh for each executeRules call.
	 */
	private void executeEmailAction(DataObject subDO, Row actionRow, String ruleName, String resName,String personality,String resIp, Long fileId, String fileType, String changedBy,String changeTypeString,String annotation,DataObject inputDO,Long resourceId,String backedupBy) throws Exception
	{
		// The email detail row is reached from the action row, and the template row from the email
		// detail row by INPUT_ID.
		Row emailRow = subDO.getRow("NCMCMEmailActionInfo",actionRow);
		Row emailTIRow = subDO.getRow("Email_Task_Input",emailRow);
		//fetch custom column info for the resource
		SelectQuery sq=new SelectQueryImpl(new Table("NCMResourceCustomColumn"));
		sq.addSelectColumn(new Column("NCMResourceCustomColumn","*"));
		Criteria criteria=new Criteria(new Column("NCMResourceCustomColumn", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		// Only the first custom-column row is used. When there is none, the $COLUMN placeholders
		// are removed.
		DataObject dobj =persistence.get(sq);
		String subject=(String)emailTIRow.get("SUBJECT");
		String emailMessage=(String)emailTIRow.get("MESSAGE");
		// A missing backup user reads NA in the email; other null values become empty text through
		// quoteValue.
		if(backedupBy == null)
		{
			backedupBy = "NA";
		}
		// The pattern escapes $ so that it matches literally. The value is quoted because $ and a
		// backslash in replacement text would otherwise be read as group references and escapes;
		// for example, an unquoted device name r$1 would make replaceAll look for group 1 and
		// throw. Subject values are not HTML-escaped in either format.
		subject=subject.replaceAll("\\$RULENAME",quoteValue(ruleName));
		subject=subject.replaceAll("\\$DEVICENAME",quoteValue(resName));
		subject=subject.replaceAll("\\$DEVICEIP",quoteValue(resIp));
		subject=subject.replaceAll("\\$CONFIGTYPE",quoteValue(fileType));
		subject=subject.replaceAll("\\$CHANGEDBY",quoteValue(changedBy));
		subject=subject.replaceAll("\\$BACKEDUPBY",quoteValue(backedupBy));
		subject=subject.replaceAll("\\$CHANGETYPE",quoteValue(changeTypeString));
		subject=subject.replaceAll("\\$ANNOTATION",quoteValue(annotation));
		
		if(dobj.isEmpty()){
			subject=subject.replaceAll("\\$COLUMN1","");
			subject=subject.replaceAll("\\$COLUMN2","");
			subject=subject.replaceAll("\\$COLUMN3","");
		}else{
			// A column without a value becomes empty text.
			subject=subject.replaceAll("\\$COLUMN1",quoteValue((String)dobj.getFirstValue("NCMResourceCustomColumn","COLUMNVALUE1")));
			subject=subject.replaceAll("\\$COLUMN2",quoteValue((String)dobj.getFirstValue("NCMResourceCustomColumn","COLUMNVALUE2")));
			subject=subject.replaceAll("\\$COLUMN3",quoteValue((String)dobj.getFirstValue("NCMResourceCustomColumn","COLUMNVALUE3")));
		}
		
		boolean isFormatHtml = true;
		String emailFormat = (String)emailRow.get("EMAIL_FORMAT");
		// Only the exact value TEXT selects plain text; any other EMAIL_FORMAT gives HTML.
		if(emailFormat.equals("TEXT")){
			isFormatHtml = false;
		}
		
		// In HTML mode each value is escaped before it is quoted, so markup in a device name or
		// annotation shows as text. escapeHtml keeps null, which quoteValue then turns into empty
		// text.
		emailMessage=emailMessage.replaceAll("\\$RULENAME",quoteValue(formatValue(ruleName,isFormatHtml)));
		emailMessage=emailMessage.replaceAll("\\$DEVICENAME",quoteValue(formatValue(resName,isFormatHtml)));
		emailMessage=emailMessage.replaceAll("\\$DEVICEIP",quoteValue(formatValue(resIp,isFormatHtml)));
		emailMessage=emailMessage.replaceAll("\\$CONFIGTYPE",quoteValue(formatValue(fileType,isFormatHtml)));
		emailMessage=emailMessage.replaceAll("\\$CHANGEDBY",quoteValue(formatValue(changedBy,isFormatHtml)));
		emailMessage=emailMessage.replaceAll("\\$BACKEDUPBY",quoteValue(formatValue(backedupBy,isFormatHtml)));
		emailMessage=emailMessage.replaceAll("\\$CHANGETYPE",quoteValue(formatValue(changeTypeString,isFormatHtml)));
		emailMessage=emailMessage.replaceAll("\\$ANNOTATION",quoteValue(formatValue(annotation,isFormatHtml)));
		
		
		if(dobj.isEmpty()){
			emailMessage=emailMessage.replaceAll("\\$COLUMN1","");
			emailMessage=emailMessage.replaceAll("\\$COLUMN2","");
			emailMessage=emailMessage.replaceAll("\\$COLUMN3","");
		}else{
			emailMessage=emailMessage.replaceAll("\\$COLUMN1",quoteValue(formatValue((String)dobj.getFirstValue("NCMResourceCustomColumn","COLUMNVALUE1"),isFormatHtml)));
			emailMessage=emailMessage.replaceAll("\\$COLUMN2",quoteValue(formatValue((String)dobj.getFirstValue("NCMResourceCustomColumn","COLUMNVALUE2"),isFormatHtml)));
			emailMessage=emailMessage.replaceAll("\\$COLUMN3",quoteValue(formatValue((String)dobj.getFirstValue("NCMResourceCustomColumn","COLUMNVALUE3"),isFormatHtml)));
		}
		StringBuffer configDiffBuffer = new StringBuffer();
		
		// Each line of the filled message is written with a trailing <br>, keeping the template's
		// line breaks in HTML.
		if(isFormatHtml){
			configDiffBuffer.append("<html>");				
			appendStyles(configDiffBuffer);
			configDiffBuffer.append("<body><table width='100%' border='0' cellspacing='0' cellpadding='0' class='rptPlainTable'><tr><td>");
			BufferedReader buffReader = new BufferedReader(new StringReader(emailMessage));
			String line = null;
			while((line=buffReader.readLine())!=null)
			{
				configDiffBuffer.append(line+"<br>");
			}
			configDiffBuffer.append("</td></tr>");
			// MSGTYPE is set on the template row to match the body built in this branch.
			emailTIRow.set("MSGTYPE", "HTML");
		}
		else{
			configDiffBuffer.append(emailMessage+"\r\n\r\n");
			emailTIRow.set("MSGTYPE", "TEXT");					
		}
		// The diff compares the previous stored version with the current one. For example, with
		// current version 5 and previous version 4, versionNos becomes {4, 5}.
		boolean appendDiff =  (Boolean)emailRow.get("APPEND_DIFF");
		if(appendDiff){
			Integer versionNo=(Integer)inputDO.getFirstValue("NCMVersion","VERSION_NO");//needed to find the previous version no
			// getPreviousVersionNo takes the version number first and the file id second.
			int prevVersionNo=selectQueryUtils.getPreviousVersionNo(versionNo,fileId);
			
			int versionNos[] = new int[2];
			versionNos[0] = prevVersionNo;
			versionNos[1] = versionNo;
			// Both versions are fetched in one call, and each row is then picked out by
			// VERSION_NO.
			DataObject verDO = VersionUtils.getInstance().getFileContents(fileId,versionNos);
			logger.finest("Version DO for displaying diff : "+verDO);
			
			Criteria cri1 = new Criteria(new Column("NCMVersion", "VERSION_NO"), versionNo, QueryConstants.EQUAL);
			Row newVersionRow = verDO.getRow("NCMVersion",cri1);
			byte[] newContents = VersionUtils.getByteArrayFromStream((InputStream)newVersionRow.get("FILE_CONTENTS"));
			
			cri1 = new Criteria(new Column("NCMVersion", "VERSION_NO"), new Integer(prevVersionNo), QueryConstants.EQUAL);
			Row oldVersionRow = verDO.getRow("NCMVersion",cri1);			
			byte[] prevContents = VersionUtils.getByteArrayFromStream((InputStream)oldVersionRow.get("FILE_CONTENTS"));
			// The same personality is passed for both sides because both versions belong to one
			// device; the result then goes through getContextSpecificDiff for that personality.
			HashMap diffMap = VersionUtils.getDiff(prevContents, newContents,personality,personality);
			diffMap = VersionUtils.getContextSpecificDiff(diffMap,personality);
			if(isFormatHtml) appendDiffContents(diffMap,configDiffBuffer,resName,resIp,fileType,changedBy,changeTypeString,annotation,newVersionRow,oldVersionRow);
			else appendDiffContentsInTextFormat(diffMap,configDiffBuffer,resName,resIp,fileType,changedBy,changeTypeString,annotation,newVersionRow,oldVersionRow);
		}
		// Closes the wrapper opened for HTML; the text body has nothing to close.
		if(isFormatHtml)
			configDiffBuffer.append("</table></body></html>");
		
		emailMessage = configDiffBuffer.toString();
		emailTIRow.set("SUBJECT", subject);
		emailTIRow.set("MESSAGE", emailMessage);
		
		// Each email action starts its own workflow run, so a rule with two email actions sends
		// two messages.
		WorkFlowMessage message = new WorkFlowMessage();
		WorkEngine we = NCMWorkFlowUtil.getInstance().getWorkEngine();
		
		// The workflow gets a fresh DataObject holding the filled template row and every
		// To_Address row linked to it by INPUT_ID.
		DataObject emailInfo = persistence.constructDataObject();
		emailInfo.addRow(emailTIRow);		
		Iterator toAddrRows = subDO.getRows("To_Address",emailTIRow);
		while(toAddrRows.hasNext())
		{
			emailInfo.addRow((Row) toAddrRows.next());
		}
		message.addUserView(emailInfo);
		we.initWorkFlowMessage("PollingEMailTask", message);
		logger.finest("Executing WF to send email");
		we.executeWorkFlow(message);			
	}

	/**
	 * Appends the HTML diff section: a header with device, file type, user, change type and
	 * annotation, then a colour legend, then a two-column table of old and new lines. Values from
	 * the data go through escapeHtml, and labels come from I18N.
	 */
	private void appendDiffContents(HashMap diffMap,StringBuffer configDiffBuffer,String resName,String resIp,String fileType,String changedBy,String changeTypeString,String annotation,Row newVerRow,Row oldVerRow) throws Exception{
		configDiffBuffer.append("<tr><td><br>");
		
		configDiffBuffer.append("<table width='100%' border='0' cellpadding='0' cellspacing='0'>");				
		configDiffBuffer.append("<tr><td class='rptCaption'>"+I18N.getMsg("ncm.vct.Configuration_Changes")+"</td></tr>");
		configDiffBuffer.append("<tr><td><table width='100%' border='0' cellspacing='0' cellpadding='0' class='rptPlainTable'>");
		configDiffBuffer.append("<tr><td align='center' >&nbsp;</td></tr>");				
		configDiffBuffer.append("<tr><td valign='top'> <table width='98%' border='0' align='center' cellpadding='0' cellspacing='0' class='rptTable'>");				
					
		configDiffBuffer.append("<tr><td class='rptMainHdr'>"+escapeHtml(resName)+" ("+escapeHtml(resIp)+")"+"</td></tr>");
		configDiffBuffer.append("<tr><td><table align='center' border='0' cellpadding='3' cellspacing='0' width='98%' class='rptDataTable'><tbody>");
		configDiffBuffer.append("<tr><td width='12%' class='rptTxtBold'>"+I18N.getMsg("jsp.admin.label.LabelChangeVersion.FileType")+"</td><td width='1%'>:</td><td>"+escapeHtml(fileType)+"</td></tr>");
		configDiffBuffer.append("<tr><td class='rptTxtBold'>"+I18N.getMsg("jsp.commonstr.ChangedBy")+"</td><td>: </td><td>"+escapeHtml(changedBy)+"</td></tr>");
		configDiffBuffer.append("<tr><td class='rptTxtBold'>"+I18N.getMsg("ncm.acd.Change_Type")+"</td><td>: </td><td>"+escapeHtml(changeTypeString)+"</td></tr>");		
		configDiffBuffer.append("<tr><td class='rptTxtBold'>"+I18N.getMsg("jsp.configuration.ViewConfigFileDetails.Annotation")+"</td><td>: </td><td>"+escapeHtml(annotation)+"</td></tr>");
		configDiffBuffer.append("</tbody></table></td></tr>");					
		
		configDiffBuffer.append("<tr><td><table width='98%' border='0' align='center' cellpadding='0' cellspacing='0'>");
		configDiffBuffer.append("<tr><td width='41%' valign='top'>&nbsp; </td>");
		configDiffBuffer.append("<td width='59%' align='right' valign='top'> <table border='0' cellspacing='0' cellpadding='2' class='rptLegendTxt'>");
		configDiffBuffer.append("<tr><td>&nbsp;</td><td class='diffAddedTxt'>"+I18N.getMsg("jsp.reports.ViewChangesDiff.Added")+"</td><td>&nbsp;</td>");		
		configDiffBuffer.append("<td class='diffModifiedTxt'>"+I18N.getMsg("jsp.commonstr.Modified")+"</td><td>&nbsp;</td>");	
		configDiffBuffer.append("<td class='diffDeletedTxt'>"+I18N.getMsg("jsp.reports.ViewChangesDiff.Deleted")+"</td>");				
		configDiffBuffer.append("</tr></table></td></tr></table></td></tr>");
			
		Integer newVerNo = (Integer)newVerRow.get("VERSION_NO");
		Timestamp newVerTime = (Timestamp)newVerRow.get("TIMESTAMP");
		String newVerTimeStr = NCMClientUtil.getInstance().getFormatedDateString(newVerTime.getTime());
		
		Integer oldVerNo = (Integer)oldVerRow.get("VERSION_NO");
		Timestamp oldVerTime = (Timestamp)oldVerRow.get("TIMESTAMP");
		String oldVerTimeStr = NCMClientUtil.getInstance().getFormatedDateString(oldVerTime.getTime());
					
		configDiffBuffer.append("<tr><td>");
		configDiffBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='1' width='98%' class='rptTableGrey'>");
		configDiffBuffer.append("<tbody><tr>");					
		configDiffBuffer.append("<td class='rptTableHdrGrey'>"+I18N.getMsg("ncm.ChangeManagementTask.ExistingVersion")+oldVerNo+" (Backed up on "+oldVerTimeStr+")"+"</td>");
		configDiffBuffer.append("<td class='rptTableHdrGrey'>"+I18N.getMsg("ncm.ChangeManagementTask.NewVersion")+newVerNo+" (Backed up on "+newVerTimeStr+")"+"</td>");
		configDiffBuffer.append("</tr>");				
						
		// The five vectors are parallel: index j gives the old line, the new line, the change code
		// for each side and a status entry.
		Vector firstFile = (Vector) diffMap.get("firstFile");
		Vector secondFile = (Vector) diffMap.get("secondFile");
		Vector firstDiff = (Vector) diffMap.get("firstDiff");
		Vector secondDiff = (Vector) diffMap.get("secondDiff");
		Vector showStatus = (Vector) diffMap.get("showStatus");
		for(int j=0; j<showStatus.size(); j++)
		{
			// Only rows whose status entry is longer than two characters are written; all others
			// are left out of the email.
			if(((String)showStatus.get(j)).length()>2)
			{
				String val1 = (String)firstDiff.elementAt(j);
				String style1 = "normalTxt";
				// Codes map to styles: 3 modified, 2 deleted, 1 added, anything else normal. The
				// same mapping is applied to the new side below.
				if(val1.equals("3"))
				{
					style1 = "diffModifiedTxt";
				}
				else if(val1.equals("2"))
				{
					style1 = "diffDeletedTxt";
				}
				else if(val1.equals("1"))
				{
					style1 = "diffAddedTxt";
				}
									
				String val2 = (String)secondDiff.elementAt(j);
				String style2 = "normalTxt";
				if(val2.equals("3"))
				{
					style2 = "diffModifiedTxt";
				}
				else if(val2.equals("2"))
				{
					style2 = "diffDeletedTxt";
				}
				else if(val2.equals("1"))
				{
					style2 = "diffAddedTxt";
				}
				configDiffBuffer.append("<tr><td class='"+style1+"'>");
				configDiffBuffer.append(escapeHtml(String.valueOf(firstFile.elementAt(j)))+"</td>");
				configDiffBuffer.append("<td class='"+style2+"'>");
				configDiffBuffer.append(escapeHtml(String.valueOf(secondFile.elementAt(j)))+"</td></tr>");
			}
		}
		
		configDiffBuffer.append("</tbody></table><br></td></tr></table></td></tr></table></td></tr></table></td><tr>");		
	}
	
	/**
	 * Writes the same header fields as the HTML version, unescaped and ending in CRLF, then the
	 * diff text produced by VersionUtils.getDiffInTextFormat.
	 */
	private void appendDiffContentsInTextFormat(HashMap diffMap,StringBuffer configDiffBuffer,String resName,String resIp,String fileType,String changedBy,String changeTypeString,String annotation,Row newVerRow,Row oldVerRow){		
		configDiffBuffer.append("Configuration Changes - "+resName+" ("+resIp+")"+"\r\n\r\n");
		configDiffBuffer.append("File Type : "+fileType+"\r\n");
		configDiffBuffer.append("Changed by : "+changedBy+"\r\n");		
		configDiffBuffer.append("Annotation : "+annotation+"\r\n");
		configDiffBuffer.append("Change Type : "+changeTypeString+"\r\n");		
			
		Integer newVerNo = (Integer)newVerRow.get("VERSION_NO");
		Timestamp newVerTime = (Timestamp)newVerRow.get("TIMESTAMP");
		String newVerTimeStr = NCMClientUtil.getInstance().getFormatedDateString(newVerTime.getTime());
		
		Integer oldVerNo = (Integer)oldVerRow.get("VERSION_NO");
		Timestamp oldVerTime = (Timestamp)oldVerRow.get("TIMESTAMP");
		String oldVerTimeStr = NCMClientUtil.getInstance().getFormatedDateString(oldVerTime.getTime());
		
		configDiffBuffer.append("Existing Version : "+oldVerNo+"  (Backed up on "+oldVerTimeStr+")"+"\r\n");
		configDiffBuffer.append("New Version : "+newVerNo+"  (Backed up on "+newVerTimeStr+")"+"\r\n\r\n");	
		
		StringBuffer tempBuffer = VersionUtils.getDiffInTextFormat(diffMap);
		configDiffBuffer.append(tempBuffer.toString());
	}
	
	/**
	 * Null passes through as null in both modes.
	 */
	private static String formatValue(String value, boolean isFormatHtml){
		return isFormatHtml ? escapeHtml(value) : value;
	}
	
	/**
	 * Makes a value usable as literal replacement text. A null value becomes empty text.
	 */
	private static String quoteValue(String value){
		return value == null ? "" : Matcher.quoteReplacement(value);
	}
	
	/**
	 * Returns null for null input. Each character is replaced once, so an '&' is never escaped
	 * twice. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String value){
		if(value == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i=0;i<value.length();i++){
			char c = value.charAt(i);
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Writes the CSS classes used by the wrapper table and by appendDiffContents; it is called
	 * only for HTML email, right after the opening html tag.
	 */
	private void appendStyles(StringBuffer configDiffBuffer){
		configDiffBuffer.append("<head><style>");
		configDiffBuffer.append(".rptPlainTable {font-family: arial, verdana, helvetica, sans-serif;font-size: 12px;"+
								"\t\t\t\t\tfont-weight: normal;color: #000000;padding: 0px;}");
		
		configDiffBuffer.append(".rptTable {font-family: arial, verdana, helvetica, sans-serif;font-size: 12px;"+
								"\t\t\t\t\t\tfont-weight: normal;color: #333333;padding: 0px;border: 1px solid #3e8cc2;}");
		
		configDiffBuffer.append(".rptCaption {font-family: arial, verdana, helvetica, sans-serif;font-size: 12px; "+
						"font-weight: bold; color: #000000; height: 25px; padding-left: 3px;border-bottom: 0px solid #cccccc;}");
		
		configDiffBuffer.append(".rptMainHdr{font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;"+
									"font-weight: bold;"+
									"\t\t\t\t\t\t\tcolor: #000000;background: #DBEAF5;height: 25px;padding-left: 3px;}");
	
	
		configDiffBuffer.append(".rptDataTable {font-family: arial, verdana, helvetica, sans-serif;font-size: 12px;"+
							"\t\t\t\t\t\t\tfont-weight: normal;color: #333333;padding: 2px;border: 0px solid #3e8cc2;padding-top: 5px;}");
	
		configDiffBuffer.append(".rptTxtBold {font-family: arial, verdana, helvetica, sans-serif;font-size: 12px;font-weight: bold;color: #333333;}");
	
		configDiffBuffer.append(".rptTableHdrGrey {font-family: arial, verdana, helvetica, sans-serif;font-size: 12px;font-weight: bold;"+
								"color: #555555;background-color: #E1E1E1;height: 20px;padding-left: 2px;}");
	
		configDiffBuffer.append(".rptTableGrey {font-family: arial, verdana, helvetica, sans-serif;font-size: 12px;font-weight: normal;"+
								"color: #333333;border: 1px solid #cccccc;}");
	
		configDiffBuffer.append(".rptLegendTxt {font-family: arial, verdana, helvetica, sans-serif;font-size: 11px;font-weight: normal;color: #333333;}");
	
		configDiffBuffer.append(".diffAddedTxt, .diffModifiedTxt, .diffDeletedTxt, .normalTxt  {font-family: arial, verdana, helvetica, sans-serif;font-size: 11px;"+
								"font-weight: normal;background-color: #EEEEEE;padding: 2px;}");
	
		configDiffBuffer.append(".diffAddedTxt {color: #33CC00;}");
	
		configDiffBuffer.append(".diffModifiedTxt {color: #3366FF;}");
	
		configDiffBuffer.append(".diffDeletedTxt{color: #FF6666;}");
	
		configDiffBuffer.append("</head></style>");
	}
	
	
	/**
	 * Reads the target host, port and community from this action's trap detail row and passes
	 * them, with the change details, to SendTrapUtil; its exceptions propagate to executeTask.
	 */
	private void executeTrapAction(DataObject subDO, Row actionRow, String resName,String resIp,String fileType, String changedBy, String changeType,Long currVersionId,Long fileId) throws Exception{
		Row trapRow = subDO.getRow("NCMCMTrapActionInfo",actionRow);
		String host = (String)trapRow.get("HOST_IP");
		Integer port = (Integer)trapRow.get("PORT");
		String comm = (String)trapRow.get("COMMUNITY");
		logger.finest("Calling sendTrapUtil with : "+host+" "+port+" "+comm+" "+resName+" "+resIp+" "+fileType+" "+changedBy +" "+currVersionId+" "+fileId);
		trapUtil.sendConfigChangeTrap(host, port, comm, resName, resIp, fileType, changedBy, changeType,currVersionId,fileId);
		
	}
	
	//syslog message
	private void sendSyslogMessage(DataObject subDO, Row actionRow, String resName,String resIp,String fileType, String changedBy, String changeType,Long currVersionId,Long fileId) throws Exception{
		// Sends one UDP datagram per call to the host and port taken from this action's syslog
		// detail row.
		logger.finest("Syslog message sent.....code here for syslog message");
		Row trapRow = subDO.getRow("NCMCMSendSyslogActionInfo",actionRow);
		String host = (String)trapRow.get("HOST_IP");
		Integer hostPort = (Integer)trapRow.get("PORT");
		DatagramSocket clientSocket=null;
		DatagramPacket packet=null;
		InetAddress ipAddress=null;
		int outPort=1514;
		int repeatCount=0;
		int sleepTime=500;
		try {
			// If the name lookup or the bind fails, the exception is printed and ipAddress may
			// stay null; a socket on a system-chosen port is then created below.
			ipAddress = InetAddress.getByName(host);
			// The local source port is 1514 when it is free; otherwise the system chooses one.
			clientSocket = new DatagramSocket(outPort);
		} catch (Exception x) {
			x.printStackTrace();
		}
		if(clientSocket == null) {
			clientSocket = new DatagramSocket();
		}
		boolean proceed = true;
		int count=0;
		int lineCount=0;
		long startTime=System.currentTimeMillis();
	
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy hh:mm aaa");
		Date date=new Date(startTime);
		sdf.format(date);
		
		// the syslog server adds the time in the header part
		String line = new String("<190>CONFIG_TYPE:"+fileType.toUpperCase()+
					" CHANGE_TYPE:"+changeType+" IP_ADDRESS:"+resIp+
					" CHANGEDBY:"+changedBy);
		
		logger.finest("The syslog message to be sent is--"+line);
		try {
			if(line == null || line.length() == 0){
				logger.finest("returning because syslog message is empty");
				return;
			}
			// getBytes uses the platform default charset, so non-ASCII values are encoded by the
			// server's setting.
			byte[] lineBytes = line.getBytes();
			packet = new DatagramPacket(lineBytes, lineBytes.length,ipAddress, hostPort);
			clientSocket.send(packet);
		} catch (IOException x) {
			x.printStackTrace();
		} finally {
			// The socket is closed on every path, including the early return above.
			try {
				clientSocket.close();		
			} catch (Exception x) {
				logger.finest("Exception while sending syslog message on config change" + x.getMessage());
			}
		}
	}
	

	
	/**
	 * Loads all given rules in one query. Conditions, change-type conditions and actions are inner
	 * joins, so a rule lacking any of them returns no rows and is never checked. The per-action
	 * detail tables are left joins, so an action appears whether or not it has email, trap, syslog
	 * or rollback details.
	 */
	private DataObject getRuleData(ArrayList associatedRulesList) throws Exception
	{		
		int size = associatedRulesList.size();
		long[] ruleIdArray = new long[size];
		// Each list entry must be a Long; the array feeds the IN criteria below.
		for(int i=0;i<size;i++){
			ruleIdArray[i] = ((Long)associatedRulesList.get(i)).longValue();
		}
		
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMChangeMgmtRule"));
		queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule","RULE_ID"));
		queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule","RULE_NAME"));
		queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule","CONDITION_ID"));
		queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule","CHANGE_TYPE_ID"));
		queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "STATUS"));
		queryImpl.addSelectColumn(new Column("NCMCMAvaConditions","CONDITION_ID"));
		queryImpl.addSelectColumn(new Column("NCMCMAvaConditions","CONDITION_NAME"));
		queryImpl.addSelectColumn(new Column("NCMCMAvaConditions","DISPLAY_NAME"));
		queryImpl.addSelectColumn(new Column("NCMChangeTypeConditions","CHANGE_TYPE_ID"));
		queryImpl.addSelectColumn(new Column("NCMChangeTypeConditions","CONDITION_NAME"));
		queryImpl.addSelectColumn(new Column("NCMChangeTypeConditions","DISPLAY_NAME"));
		queryImpl.addSelectColumn(new Column("NCMCMActions","*"));
		queryImpl.addSelectColumn(new Column("NCMCMAvaActions","*"));
		queryImpl.addSelectColumn(new Column("NCMCMEmailActionInfo","*"));
		queryImpl.addSelectColumn(new Column("Email_Task_Input","*"));
		queryImpl.addSelectColumn(new Column("To_Address","*"));
		queryImpl.addSelectColumn(new Column("NCMCMTrapActionInfo","*"));
		queryImpl.addSelectColumn(new Column("NCMCMSendSyslogActionInfo","*"));//sendsyslog message
		queryImpl.addSelectColumn(new Column("NCMCMRollbackActionInfo","*"));
		Join join = new Join("NCMChangeMgmtRule","NCMCMAvaConditions",new String[] {"CONDITION_ID"},new String[] { "CONDITION_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMChangeMgmtRule","NCMChangeTypeConditions",new String[] {"CHANGE_TYPE_ID"},new String[] { "CHANGE_TYPE_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMChangeMgmtRule","NCMCMActions",new String[] {"RULE_ID"},new String[] { "RULE_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMCMActions","NCMCMAvaActions",new String[] {"ACTION_ID"},new String[] { "ACTION_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMCMActions","NCMCMEmailActionInfo",new String[] {"RULE_ID","ACTION_ID"},new String[] { "RULE_ID","ACTION_ID"},Join.LEFT_JOIN);
		queryImpl.addJoin(join);

		join = new Join("NCMCMActions","NCMCMTrapActionInfo",new String[] {"RULE_ID","ACTION_ID"},new String[] { "RULE_ID","ACTION_ID"},Join.LEFT_JOIN);
		queryImpl.addJoin(join);
		//sendsyslog message
		join = new Join("NCMCMActions","NCMCMSendSyslogActionInfo",new String[] {"RULE_ID","ACTION_ID"},new String[] { "RULE_ID","ACTION_ID"},Join.LEFT_JOIN);
		queryImpl.addJoin(join);
		
		join = new Join("NCMCMActions","NCMCMRollbackActionInfo",new String[] {"RULE_ID","ACTION_ID"},new String[] { "RULE_ID","ACTION_ID"},Join.LEFT_JOIN);
		queryImpl.addJoin(join);
		
		// Email_Task_Input and To_Address hang off the email detail row, which lets
		// executeEmailAction reach the template and its recipients by INPUT_ID.
		join = new Join("NCMCMEmailActionInfo","Email_Task_Input",new String[] {"INPUT_ID"},new String[] { "INPUT_ID"},Join.LEFT_JOIN);
		queryImpl.addJoin(join);
		join = new Join("Email_Task_Input","To_Address",new String[] {"INPUT_ID"},new String[] { "INPUT_ID"},Join.LEFT_JOIN);
		queryImpl.addJoin(join);
		Criteria criteria = new Criteria(new Column("NCMChangeMgmtRule","RULE_ID"),ruleIdArray,QueryConstants.IN);
		queryImpl.setCriteria(criteria);
		DataObject dObj = persistence.get(queryImpl);
		
		return dObj;
	}
		
	
	/**
	 * executeTask keeps no running state between calls, so there is nothing to stop.
	 */
	public void stopTask()
	{
	}
}
