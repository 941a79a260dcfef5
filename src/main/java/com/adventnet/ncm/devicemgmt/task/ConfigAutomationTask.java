/*
 * Runs one scheduled configuration push. It reads this task instance's input through a single
 * joined query to get the download type, schedule, annotation and owner, and stores an audit row
 * in the task's object store. It then resolves the target devices from the schedule's saved query,
 * limited to what the owner may see. Finally it applies a version, label, draft or raw
 * content/script to each device. The persistence field is set at the start of executeTask and then
 * read by getResourceIds, so getResourceIds only works after that assignment.
 */
package com.adventnet.ncm.devicemgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigAutomationTask implements Task {
   private static Logger logger=Logger.getLogger(ConfigAutomationTask.class.getName()); 
   /**
    * Stays null until executeTask assigns it; getResourceIds reads it, so calling that helper
    * first would fail.
    */
   private Persistence persistence = null;	
	
/**
 * Runs the scheduled configuration download on the devices selected by the schedule's query.
 */
public void executeTask(TaskContext taskContext) throws TaskExecutionException {
	try {
	persistence = NCMLookupUtil.getInstance().getPersistence();
	DeviceMgmtUtils deviceMgmtUtils=DeviceMgmtUtils.getInstance();
	logger.log(Level.FINEST,"Execute ConfigAutomationTask called"+taskContext);
	ObjectStore store=taskContext.getObjectStore();

    // download related objects
    DataObject taskInputDO=(DataObject)store.getObject("TaskInput");
    logger.finest("TaskInput DO is "+taskInputDO);
    // Selects every column of the seven tables so that one fetch returns the schedule header
    // together with whichever type-specific input row exists.
    SelectQuery sq = new SelectQueryImpl(new Table(TABLE_NAME_TASK_INPUT)); 
    sq.addSelectColumn( new Column( TABLE_NAME_TASK_INPUT , "*")  ) ;
    sq.addSelectColumn( new Column( NCM_CONFIG_AUTOMATION_INPUT , "*")  ) ;
    sq.addSelectColumn( new Column( NCM_CONFIG_AUTOMATION_TABLE , "*")  ) ;
    sq.addSelectColumn( new Column( NCM_VERSION_DOWNLOAD_INPUT, "*")  ) ;
    sq.addSelectColumn( new Column( NCM_LABEL_DOWNLOAD_INPUT, "*")  ) ;
    sq.addSelectColumn( new Column( NCM_CONFIG_DOWNLOAD_INPUT, "*")  ) ;
    sq.addSelectColumn( new Column( NCM_DRAFT_DOWNLOAD_INPUT, "*")  ) ;
    // Inner joins: a task instance with no automation input row, or no schedule row, yields an
    // empty result.
    Join join = new Join( TABLE_NAME_TASK_INPUT , NCM_CONFIG_AUTOMATION_INPUT , new String[]{"INSTANCE_ID"} , new String[]{"INSTANCEID"} , Join.INNER_JOIN );
    sq.addJoin(join);
    join = new Join( TABLE_NAME_TASK_INPUT , NCM_CONFIG_AUTOMATION_TABLE , new String[]{"SCHEDULE_ID"} , new String[]{"SCHEDULE_ID"} , Join.INNER_JOIN );
    sq.addJoin(join);    
    // Left joins, because only the input table that matches DOWNLOADTYPE is expected to hold a row
    // for this instance; the other tables contribute nothing and are not read for that type.
    join = new Join( NCM_CONFIG_AUTOMATION_INPUT , NCM_VERSION_DOWNLOAD_INPUT , new String[]{"INSTANCEID"} , new String[]{"INSTANCEID"} , Join.LEFT_JOIN );
    sq.addJoin(join);    
    join = new Join( NCM_CONFIG_AUTOMATION_INPUT , NCM_LABEL_DOWNLOAD_INPUT , new String[]{"INSTANCEID"} , new String[]{"INSTANCEID"} , Join.LEFT_JOIN );
    sq.addJoin(join);    
    join = new Join( NCM_CONFIG_AUTOMATION_INPUT , NCM_CONFIG_DOWNLOAD_INPUT  , new String[]{"INSTANCEID"} , new String[]{"INSTANCEID"} , Join.LEFT_JOIN );
    sq.addJoin(join);
    join = new Join( NCM_CONFIG_AUTOMATION_INPUT , NCM_DRAFT_DOWNLOAD_INPUT  , new String[]{"INSTANCEID"} , new String[]{"INSTANCEID"} , Join.LEFT_JOIN );
    sq.addJoin(join);

    // Restricts the query to the INSTANCE_ID found in the task input, so every value read below
    // belongs to this run only.
    Criteria cri = new Criteria ( 
        new Column( TABLE_NAME_TASK_INPUT , "INSTANCE_ID"),
        (taskInputDO.getFirstValue( TABLE_NAME_TASK_INPUT , "INSTANCE_ID"))  , QueryConstants.EQUAL ) ;
    sq.setCriteria( cri );
    DataObject ncmConfigAutomationDO= persistence.get( sq );
    // getFirstValue takes the first matching row; a null DOWNLOADTYPE makes the equals call below
    // throw, and that is rethrown as a TaskExecutionException.
    String downloadType=(String)ncmConfigAutomationDO.getFirstValue(NCM_CONFIG_AUTOMATION_INPUT,"DOWNLOADTYPE");
    Object scheduleId=ncmConfigAutomationDO.getFirstValue(TABLE_NAME_TASK_INPUT,"SCHEDULE_ID");
    String comment=(String)ncmConfigAutomationDO.getFirstValue(NCM_CONFIG_AUTOMATION_TABLE,"ANNOTATION");
    Long loginID=(Long)ncmConfigAutomationDO.getFirstValue(NCM_CONFIG_AUTOMATION_TABLE,"LOGIN_ID");
    // The resolved login name is passed as both owner and user argument to every upload call
    // below.
    String ownerName=NCMUserMgmtUtil.getInstance().getLoginName(loginID);

    // create the annotation audit info for  download
    Row configAutomationAuditRow=new Row("NCMConfigAutomationAudit");
 // we take the same values from Download types
    configAutomationAuditRow.set("ANNOTATION",comment);
    // The audit row carries the annotation and download type and is set on the store before any
    // device work starts.
    configAutomationAuditRow.set("DOWNLOADTYPE",downloadType);
    DataObject configAutomationAuditDO=new WritableDataObject();
    configAutomationAuditDO.addRow(configAutomationAuditRow);
    // audit info is set
    store.setAuditInfo(configAutomationAuditDO);
    
    // we populate these resourcelist from scheduleId
	ArrayList resourceIdList=getResourceIds(scheduleId, loginID);
    // Exact, case-sensitive match on the type string; an unrecognised value is only logged in the
    // final else, and no device is touched.
    if(downloadType.equals("VERSION_BASED"))
    {
		Long versionId=(Long)ncmConfigAutomationDO.getFirstValue(NCM_VERSION_DOWNLOAD_INPUT,"VERSION_ID");
		String fileType=(String)ncmConfigAutomationDO.getFirstValue(NCM_VERSION_DOWNLOAD_INPUT,"DOWNLOADAS");
		for (int i = 0; i < resourceIdList.size(); i++) {
			Long resourceId=(Long)resourceIdList.get(i);
				// "Both" pushes the same version twice per device, Startup first and then Running;
				// any other value is passed through unchanged as the configuration type.
				if(fileType.equals("Both"))
				{
					deviceMgmtUtils.uploadConfigByVersionId(resourceId, ownerName, versionId,"Startup", ownerName, true);
					deviceMgmtUtils.uploadConfigByVersionId(resourceId, ownerName, versionId, "Running", ownerName, true);
				}
				else
				{
					deviceMgmtUtils.uploadConfigByVersionId(resourceId, ownerName, versionId,fileType, ownerName, true);
				}
		}
    }else if(downloadType.equals("LABEL_BASED"))
    {
    	String labelName=(String)ncmConfigAutomationDO.getFirstValue(NCM_LABEL_DOWNLOAD_INPUT,"LABELNAME");
		for (int i = 0; i < resourceIdList.size(); i++) {
			Long resourceId=(Long)resourceIdList.get(i);
			deviceMgmtUtils.uploadConfigByLabel(resourceId, ownerName, labelName, ownerName, true);
		}
    }else if(downloadType.equals("DRAFT_BASED"))
    {
    	// The draft id is read as an Integer, whereas the version id above is a Long.
    	Integer draftId=(Integer)ncmConfigAutomationDO.getFirstValue(NCM_DRAFT_DOWNLOAD_INPUT,"DRAFT_ID");
		String fileType=(String)ncmConfigAutomationDO.getFirstValue(NCM_DRAFT_DOWNLOAD_INPUT,"DOWNLOADAS");
		for (int i = 0; i < resourceIdList.size(); i++) {
			Long resourceId=(Long)resourceIdList.get(i);
				if(fileType.equals("Both"))
				{
					deviceMgmtUtils.uploadConfigByDraftId(resourceId, ownerName, draftId,"Startup", ownerName, true);
					deviceMgmtUtils.uploadConfigByDraftId(resourceId, ownerName, draftId, "Running", ownerName, true);
				}
				else
				{
					deviceMgmtUtils.uploadConfigByDraftId(resourceId, ownerName, draftId,fileType, ownerName, true);
				}
		}
    }else if(downloadType.equals("CONFIG_BASED"))
    {
		InputStream configContentStream=(InputStream)ncmConfigAutomationDO.getFirstValue(NCM_CONFIG_DOWNLOAD_INPUT,"CONFIG_CONTENTS");
		// The stream is read fully into bytes once, and the same array is reused for every device
		// in the loop.
		byte[] configContent=VersionUtils.getByteArrayFromStream(configContentStream);
		String fileType=(String)ncmConfigAutomationDO.getFirstValue(NCM_CONFIG_DOWNLOAD_INPUT,"DOWNLOADAS");
		String templateName=(String)ncmConfigAutomationDO.getFirstValue(NCM_CONFIG_DOWNLOAD_INPUT,"TEMPLATE_NAME");
		Long bulkExecutionId= null;  
		
		CustomTemplateUtil templateUtil = CustomTemplateUtil.getInstance();
		boolean isScript=false;
		boolean isAdvanced=false;
		// Any type containing "Script" is a script; only the exact value "AdvancedScript" also
		// sets isAdvanced. For example, "Script" gives isScript true and isAdvanced false.
		if(fileType.contains("Script"))
		{
			isScript = true;
			if(fileType.equals("AdvancedScript")){
				isAdvanced = true;
			}
		}
		// The bulk execution record is built for the whole device list before the loop, so every
		// per-device action can refer to it.
		DataObject dobj = templateUtil.getBulkExecutionDO(templateName, resourceIdList, ownerName, "CustomTemplates" ,isScript,isAdvanced);
		logger.log(Level.FINEST, "Going to add Bulk Execution Info");
		// The record is added through a new-transaction persistence, and the returned data object
		// holds the generated EXECUTION_ID that is read next.
		dobj = NCMLookupUtil.getInstance().getNewTxnPersistence().add(dobj);
		logger.log(Level.FINEST, "Successfully added Bulk Execution Info");
		bulkExecutionId = (Long)dobj.getFirstValue("NCMBulkExecution","EXECUTION_ID");
		for (int i = 0; i < resourceIdList.size(); i++) {
			Long resourceId=(Long)resourceIdList.get(i);
			// "Both" takes precedence, so even with a script template a "Both" value uploads the
			// content to Startup and then Running.
			if(fileType.equals("Both"))
			{
				deviceMgmtUtils.uploadConfigContentToDevice(resourceId, "Startup", ownerName, ownerName, configContent,true,true,bulkExecutionId);
				deviceMgmtUtils.uploadConfigContentToDevice(resourceId, "Running", ownerName, ownerName, configContent,true,true,bulkExecutionId);
			}
			else
			{
				// Script types send the content as the command text to run instead of uploading
				// it; new String decodes the bytes with the platform default charset.
				if(fileType.contains("Script")) 
				{
					HashMap userInputProperties = new HashMap();
					userInputProperties.put("CommandToExecute",new String(configContent)); 
					deviceMgmtUtils.scriptExecuteAction(resourceId, ownerName, ownerName, userInputProperties,true,bulkExecutionId);
				} else 
				{
					deviceMgmtUtils.uploadConfigContentToDevice(resourceId, fileType, ownerName, ownerName, configContent,true,true,bulkExecutionId);
				}
			}
		}
    }else
    {
    	logger.severe("Unknown download type "+downloadType+" in download. Skipping download operation");
    }
	}catch(Exception e)
	{
		// Any exception, including one from a single device, stops the loop, so the remaining
		// devices are not processed.
		throw new TaskExecutionException("Exception in config task automation",e);
	}
	
}

/**
 * Returns the resource ids selected by the saved query of the schedule, limited to the devices
 * visible to the user who created the schedule.
 */

private ArrayList getResourceIds(Object scheduleId, Long schCreatedLoginID) throws Exception{
	
	// A row holding only SCHEDULE_ID acts as a match template to fetch the schedule's saved-query
	// link.
	Row row = new Row("NCMConfigAutomationQuery");
	row.set("SCHEDULE_ID",scheduleId);
	DataObject dataObject = persistence.get("NCMConfigAutomationQuery",row);

	//obtain the primary key of saved query
	Long queryId =  (Long) dataObject.getFirstValue("NCMConfigAutomationQuery","QUERYID");

	//obtain select query object associated with the given primary key
	SelectQuery sq = QueryUtil.getSelectQuery(queryId); 
	// The creator's device visibility criteria are combined below with the saved query's own
	// criteria.
	Criteria user_criteria = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(schCreatedLoginID);
	
	Criteria criteria  = sq.getCriteria();
	// With existing criteria both conditions must hold; without any, the user criteria alone
	// filter the query, so the result never exceeds what the creator can see.
	criteria = criteria!= null? criteria.and(user_criteria) : user_criteria;
	sq.setCriteria(criteria);
	//obtain the required device info associated with the select query
	DataObject resourceDO  = persistence.get(sq);
	
	//resource ids are stored in this array list
	ArrayList resourceIdList  = new ArrayList();
	// Ids are collected in the order the data object yields RESOURCEID values from Resources; an
	// empty result gives an empty list, and each branch loop then runs zero times.
	Iterator it =  resourceDO.get("Resources","RESOURCEID");

	while ( it.hasNext() )
	{
		resourceIdList.add(it.next());
	}
	
	return resourceIdList;
}
/**
 * Does nothing, so a download loop that has already started runs to completion or to its first
 * exception.
 */
public void stopTask() throws TaskExecutionException {
	
}

// Table Constants
private static final String TABLE_NAME_TASK_INPUT = "Task_Input";
/**
 * Table names used by the joined query and the getFirstValue lookups in executeTask.
 */
private static final String NCM_CONFIG_DOWNLOAD_INPUT = "NCMConfigDownloadInput";
private static final String NCM_DRAFT_DOWNLOAD_INPUT = "NCMDraftDownloadInput";
private static final String NCM_CONFIG_AUTOMATION_INPUT = "NCMConfigAutomationInput";
private static final String NCM_CONFIG_AUTOMATION_TABLE = "NCMConfigAutomation";
private static final String NCM_VERSION_DOWNLOAD_INPUT = "NCMVersionDownloadInput";
private static final String NCM_LABEL_DOWNLOAD_INPUT = "NCMLabelDownloadInput";


}
