/*
 * Rewrites the configuration text held under "FileContents" in the workflow's object store by
 * applying each NCMFileContentCorrection rule that matches the device personality, the
 * OPERATION_TYPE and the FILE_TYPE. executeTask reads both constants for the task's template,
 * loads the matching rules from cached persistence, then looks up the resource's management and
 * transfer protocol IDs. When those two IDs differ, the rules run only if the device protocol has
 * an operation named "Backup" or "Upload" + FILE_TYPE + "Config" with task handling enabled. Each
 * rule passes the current text through performAction in row order, so later rules see earlier
 * edits, and the result is stored back as bytes.
 */
package com.adventnet.ncm.devicemgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Corrects the contents of a transferred configuration file using the NCMFileContentCorrection rules.
 * 
 * This Task is given "OPERATION_TYPE"(Backup | Upload) and "FILE_TYPE" as configuration parameters.
 */
public class FileContentCorrectorTask implements Task {
	private static Logger logger = Logger.getLogger(FileContentCorrectorTask.class.getName());
	/**
	 * ACTION values compared by performAction; a rule whose action matches no branch there returns
	 * the text unchanged.
	 */
	private static String DELETE_LINE="DELETE_LINE", // delete the matching String's line.
						DELETE_FROM_MATCH="DELETE_FROM_MATCH", // delete from the matching string's index onwards in the file
						DELETE_LAST_LINE="DELETE_LAST_LINE", // delete the last line in the file
						DELETE_PROMPT_LINE="DELETE_PROMPT_LINE"; // delete the last line if it contains the corresponding enabled mode prompt.
	
	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException {
		// Runtime exceptions are rethrown as they are, while checked exceptions are wrapped in a
		// TaskExecutionException.
		try {
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			ObjectStore objectStore = context.getObjectStore();
			// Decodes with the platform default charset; the write-back encodes with the same
			// default, so untouched text round-trips.
			String contents = new String((byte[]) objectStore.getObject("FileContents"));
			
			DataObject taskConfiguration = context.getTaskConstants();
			
			//get FILE_TYPE
			Object templateID = taskConfiguration.getFirstValue("Templates","TEMPLATE_ID");
			// A probe row keyed by template ID and constant name; findRow returns null when no
			// such constant exists, which becomes a TaskExecutionException.
			Row fileTypeRow = new Row("Default_Task_Conf");
			fileTypeRow.set("TASK_TEMPLATE_ID", templateID);
			fileTypeRow.set("CONSTANT_NAME","FILE_TYPE");
			fileTypeRow = taskConfiguration.findRow(fileTypeRow);
			if(fileTypeRow == null){
				throw new TaskExecutionException("FILE_TYPE value not defined for this workflow.");
			}
			String fileType = (String)fileTypeRow.get("CONSTANT_VALUE");
			
			//get OPERATION_TYPE (Backup|Upload)
			Row opTypeRow = new Row("Default_Task_Conf");
			opTypeRow.set("TASK_TEMPLATE_ID", templateID);
			opTypeRow.set("CONSTANT_NAME","OPERATION_TYPE");
			opTypeRow = taskConfiguration.findRow(opTypeRow);
			if(opTypeRow == null){
				throw new TaskExecutionException("OPERATION_TYPE value not defined for this workflow.");
			}
			String operationType = (String)opTypeRow.get("CONSTANT_VALUE");
			
			//get current personality
			String personality = (String)context.getWorkFlowTemplateVariable("Personality");
			
			//get corresponding configuration for the provided personality
			DataObject dobj = getFileContentCorrectionDOFromCache(personality,operationType,fileType);
			// With no matching rules the original text is stored back unchanged.
			if(!dobj.isEmpty()){//correction configuration available so need to perform the required action
				DataObject resourcesDO = (DataObject)objectStore.getObject("Resources");
				Long resourceId = (Long)resourcesDO.getFirstValue("Resources","RESOURCEID");
				
				// Joins each protocol combination to the resource's protocol entry to get its
				// management and transfer protocol IDs; getFirstValue takes the first row found.
				SelectQuery sq = new SelectQueryImpl(new Table("NCMProtocolCombination"));
				sq.addSelectColumn(new Column("NCMProtocolCombination", "*"));
				
				sq.addJoin(new Join("NCMProtocolCombination", "NCMResourcesProtocol",
						new String[] {"DEVICEPROTOCOLID"}, new String[] {"DEVICEPROTOCOLID"}, Join.INNER_JOIN));
				
				Criteria sqcri = new Criteria(new Column("NCMResourcesProtocol","RESOURCEID"), resourceId, QueryConstants.EQUAL);
				sq.setCriteria(sqcri);
				
				
				DataObject protocolDO = persistence.get(sq);
				// Unboxing into long means a missing value throws a NullPointerException, which
				// leaves through the runtime-exception path.
				long mgmtProtocolId=(Long)protocolDO.getFirstValue("NCMProtocolCombination","MANAGEMENTPROTOCOLID");
				long transferProtocolId=(Long)protocolDO.getFirstValue("NCMProtocolCombination","TRANSFERPROTOCOLID");
				
				boolean proceedAction = true;
				//when management and transfer protocols differ, proceed only if the operation is task handled
				if(mgmtProtocolId!=transferProtocolId){
					// Any operation type other than "Backup" is named as an upload.
					String operationName = operationType.equals("Backup") ? "Backup" : "Upload";
					operationName += fileType + "Config";
					
					Object deviceProtoId = protocolDO.getFirstValue("NCMProtocolCombination","DEVICEPROTOCOLID");
					sq = new SelectQueryImpl(new Table("NCMDeviceCriteria"));
					sq.addSelectColumn(new Column("NCMDeviceCriteria", "*"));
					// Matches device criteria to operations via both DEVICEPROTOCOLID and
					// COMMANDMAPID, then keeps only the named operation with TASKHANDLING true; an
					// empty result skips every rule.
					sq.addJoin(new Join("NCMDeviceCriteria", "NCMDeviceOperation",
							new String[] {"DEVICEPROTOCOLID","COMMANDMAPID"}, new String[] {"DEVICEPROTOCOLID","COMMANDMAPID"}, Join.INNER_JOIN));
					sq.addJoin(new Join("NCMDeviceOperation", "NCMOperation",
							new String[] {"OPERATIONID"}, new String[] {"OPERATIONID"}, Join.INNER_JOIN));
					
					Criteria cr1 = new Criteria(new Column("NCMDeviceCriteria","DEVICEPROTOCOLID"), deviceProtoId, QueryConstants.EQUAL);
					Criteria cr2 = new Criteria(new Column("NCMOperation","OPERATIONNAME"), operationName, QueryConstants.EQUAL);
					Criteria cr3 = new Criteria(new Column("NCMDeviceOperation","TASKHANDLING"), new Boolean(true), QueryConstants.EQUAL);
					sq.setCriteria(cr1.and(cr2).and(cr3));
					
					DataObject devDO = persistence.get(sq);
					if(devDO.isEmpty())
						proceedAction = false;
				}

				if(proceedAction){
					Row temprow = null;
					String action = null, regex = null;

					// Rules apply in the DataObject's row order, each taking the previous rule's
					// output as input.
					Iterator itr = dobj.getRows("NCMFileContentCorrection");
					while (itr.hasNext()) {
						temprow = (Row) itr.next();
						action = (String) temprow.get("ACTION");
						regex = (String) temprow.get("REGEX");
						contents = performAction(resourceId, contents, action, regex, mgmtProtocolId);
					}
				}
			}
			objectStore.addObject("FileContents", contents.getBytes());
		}
		catch(RuntimeException rune){
			throw rune;
		}
		catch (Exception exec) {
			throw new TaskExecutionException("Exception in FileContentCorrector Task", exec);
		}
	}

	@Override
	public void stopTask() {
	}
	
	/**
	 * The regex is compiled with MULTILINE so ^ and $ match at every line boundary; if it finds no
	 * match anywhere the text is returned unchanged, whatever the action. For DELETE_LINE every
	 * match is replaced by an empty string, so a line's newline goes only if the regex itself
	 * covers it.
	 */
	private String performAction(long resourceId, String contents, String action, String regex, long protocolId) throws Exception {
		logger.log(Level.FINE, "Going to perform action={0} regex={1}", new Object[]{action,regex});
		Pattern pattern = Pattern.compile(regex,Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(contents);
		boolean isMatches = matcher.find();
		if(isMatches){
			if(action.equals(DELETE_LINE)){
				contents = matcher.replaceAll("");
			}else if(action.equals(DELETE_FROM_MATCH)){
				// Keeps only the text before the first match; a match starting at index 120 keeps
				// characters 0 to 119.
				int startIndex = matcher.start();
				contents = contents.substring(0, startIndex);
			}else if(action.equals(DELETE_PROMPT_LINE)){
				// For this action the regex match only gates the step; what is removed depends on
				// the stored prompt.
				NCMCredentialUtil credUtil = NCMCredentialUtil.getInstance();
				String protocolName = NCMServerUtil.getProtocolName(protocolId);
				
				// Only TELNET and SSH management protocols have prompts checked; others leave the
				// text as it is.
				if((protocolName.equals("TELNET")) || (protocolName.equals("SSH"))){
					String prompt = "", device_prompt = "", enableprompt = "";
					CVTableModel cvTableModel = credUtil.getCVTableModel(new Long(resourceId), protocolId);
					// Columns 2 and 5 are read as credential name and value; if a name repeats,
					// the later row wins.
					for (int i = 0; i < cvTableModel.getRowCount(); i++) {
						String credName = String.valueOf(cvTableModel.getValueAt(i, 2));
						String credValue = String.valueOf(cvTableModel.getValueAt(i, 5));
						if (credName.equals("TELNET_EnablePrompt") || credName.equals("SSH_EnablePrompt")) {
							enableprompt = credValue;
						} else if (credName.equals("TELNET_Prompt") || credName.equals("SSH_Prompt")) {
							device_prompt = credValue;
						}
					}
					// The enable prompt is preferred; without one the plain prompt is used, which
					// stays empty if neither credential was found.
					if(enableprompt == null || enableprompt.length()==0)
						prompt = device_prompt;
					else
						prompt = enableprompt;
					
					// With no newline lastIndex is -1, so the whole text is the last line and
					// Math.max cuts at 0, leaving an empty string. For "a\nhost#" with prompt "#":
					// lastIndex 1, lastLine "host#", position 4, 5-4=1 is under 50, so the result
					// is "a".
					int lastIndex = contents.lastIndexOf("\n");
					String lastLine = contents.substring(lastIndex+1,contents.length());
					int promptPosition = lastLine.lastIndexOf(prompt);
					// if prompt is present - and near the end of the last line (within 50 characters)
					if(promptPosition != -1 && ((lastLine.length()-promptPosition) < 50)){
						contents = contents.substring(0, Math.max(lastIndex, 0));
					}
				}
			}
		}
		return contents;
	}
	
	/**
	 * Returns rules whose personality, file type and operation type all equal the given values,
	 * read through the cached read-only persistence; an empty DataObject means no rules apply.
	 */
	private DataObject getFileContentCorrectionDOFromCache(String personalityName, String operationType, String fileType) throws Exception{
		ReadOnlyPersistence cachedPersistence = NCMLookupUtil.getInstance().getCachedPersistence();
		Criteria cri = new Criteria(new Column("NCMFileContentCorrection","PERSONALITY_NAME"),personalityName,QueryConstants.EQUAL);
		cri = cri.and(new Criteria(new Column("NCMFileContentCorrection","FILE_TYPE"),fileType,QueryConstants.EQUAL));
		cri = cri.and(new Criteria(new Column("NCMFileContentCorrection","OPERATION_TYPE"),operationType,QueryConstants.EQUAL));
		DataObject dobj = cachedPersistence.get("NCMFileContentCorrection",cri);
		return dobj;
	}
}
