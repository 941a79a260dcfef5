/*
 * Starts and finishes configuration operations on managed devices: backup pulls, uploads of
 * versions, drafts or raw content, running-to-startup sync, syslog tracking, scripts and REST
 * calls. Most entry points first check the device's state rows and the license flag. They then
 * write an INPROGRESS mark with an end time to NCMOperationStateHolder and hand a WorkFlowMessage
 * carrying an NCM_DATA map to the work engine, which either runs it while the caller waits or runs
 * it in a new transaction with ConfigExecutionWFResultListener. Both paths end in
 * postExecutionRoutine, which writes the final status, an audit record, bulk-execution progress
 * and the startup/running conflict flag. Status and audit writes run as tasks on the client
 * scheduled executor while the caller blocks on the future, and one lazily built instance from
 * getInstance holds the persistence handles, helper singletons, license flag and per-resource
 * execution info.
 */
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.api.DeviceRESTAPIConnectorUtil;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.devicemgmt.executor.NCMConfigurationExecutor;
import com.adventnet.ncm.devicemgmt.schedule.task.SyncConfigFilesTask;
import com.adventnet.ncm.devicemgmt.syslog.service.SyslogMessageHandler;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.WorkFlowEvent;
import com.adventnet.workengine.WorkFlowResultListener;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a utility for configuration related 
 * actions on a Device.
 *
 */



public  class DeviceMgmtUtils  {
    
    /**
     * Platform path separator, used only to build the upload file path under the server home in
     * getUserInputProperties.
     */
    private static final String FS=System.getProperty("file.separator");

    /**
     * Values of the FILE_TYPE and FILETYPE columns; updateConfigConflictEntry compares only these
     * two file types, and getUploadAsOptionForDraft falls back to Running when the draft row is
     * missing.
     */
    public static final String FILETYPE_STARTUP="Startup";
    public static final String FILETYPE_RUNNING="Running";
     
    /**
     * Matched against NCMOperation.OPERATIONTYPE and placed in the workflow template variable
     * OPERATIONTYPE, which postExecutionRoutine branches on to choose the audit names and
     * messages.
     */
    public static final String UPLOAD_OPERATION_TYPE = "Upload";
    public static final String BACKUP_OPERATION_TYPE = "Backup";   
   
    /**
     * COPY_RUNNING_TO_STARTUP is sent as the workflow OPERATIONTYPE by the sync actions and also
     * counts as a backup-like type in setOperationStatus_WorkOnSameThread; UPLOAD_STARTUP_CONFIG
     * holds the same text as UPLOAD_STARTUP_OPERATION_NAME and is what checkUploadSupported looks
     * up for Startup files.
     */
    public static final String COPY_RUNNING_TO_STARTUP = "CopyRunningToStartup";
    public static final String UPLOAD_STARTUP_CONFIG   = "UploadStartupConfig";
  
    /**
     * Operation names that executeConfigExecutionWF passes as the workflow OPERATIONTYPE;
     * postExecutionRoutine resolves each back to its NCMOperation type for the status row and to a
     * display name for the audit.
     */
    public static final String SYSLOG_TRACKING_ENABLE_OPERATION_NAME  = "EnableConfigChangeTrackingThruSyslog"; 
    public static final String SYSLOG_TRACKING_DISABLE_OPERATION_NAME = "DisableConfigChangeTrackingThruSyslog"; 
    public static final String SNMP_CONFIGURATION_OPERATION_NAME  = "SNMPConfiguration";
    public static final String SYSLOG_CONFIGURATION_OPERATION_NAME = "SyslogConfiguration";
    public static final String SCRIPT_EXECUTION_OPERATION_NAME = "ScriptExecution"; 
    public static final String HARDWARE_FETCH_OPERATION_NAME = "FetchHardwareProperties"; 
    public static final String COMPLIANCE_CHECK_OPERATION_NAME = "ComplianceCheck";
    public static final String SWITCH_PORT_MAPPER_OPERATION_NAME = "SwitchPortMapperExecution";
    
    /**
     * Values written to OPERATIONSTATUS. INPROGRESS with an unexpired ENDTIME blocks new
     * operations in performStatusCheck, and a row already set to INTERRUPTED makes
     * setOperationStatus_WorkOnSameThread refuse any further write with code 20020.
     */
    public static final String INPROGRESS="INPROGRESS";
    public static final String UPLOAD_STARTUP_OPERATION_NAME = "UploadStartupConfig";
    public static final String UPLOAD_RUNNING_OPERATION_NAME = "UploadRunningConfig";
    public static final String FAILURE = "FAILURE";
    public static final String SUCCESS = "SUCCESS";
    public static final String INTERRUPTED = "INTERRUPTED";
    
    public static final String BACKUP_OPERATION_NAME = "Backup";
    private static final String UPLOAD_OPERATION_NAME = "Upload";
   
    
    /**
     * Values of NCMResourceStateHolder.STATUS. Only READY lets an operation start;
     * performStatusCheck maps NOTREADY to code 10001 and DISABLED to 10002.
     */
    private static final String RESOURCESTATEHOLDER_READY="READY";
    private static final String RESOURCESTATEHOLDER_NOTREADY="NOTREADY";
    private static final String RESOURCESTATEHOLDER_DISABLED="DISABLED";
    
    /**
     * Key under which getOperationTypeToFileTypeMap returns its operation-name to file-type map;
     * the other key of that result is TotalTimeout, which callers remove before using the map.
     */
    private static final String OPERATIONDETAILS_KEY="OperationDetails";
    /**
     * Values of OPERATIONNATURE. setInprogressStatus writes PRE_OPERATION, and on failure
     * postExecutionRoutine picks the audit message from the nature the workflow left in the object
     * store.
     */
    public static final String MAIN_OPERATION = "MAIN_OPERATION";
    public static final String PRE_OPERATION = "PRE_OPERATION";
    public static final String POST_OPERATION = "POST_OPERATION";
    
    /**
     * The audit paths look up I18N keys named after these constants, for example
     * ncm.DeviceMgmtUtils.BACKUP_SUCCESS_MESSAGE, rather than reading the English text held here.
     */
    private static final String BACKUP_SUCCESS_MESSAGE="Backup operation executed successfully";
    private static final String UPLOAD_SUCCESS_MESSAGE="Upload operation executed successfully";
    private static final String PARTIAL_CONFIG_FAILURE_MESSAGE=
    	"Failure occured due to the partial or no configuration retrieval";
    private static final String MAIN_OPERATION_FAILURE_MESSAGE=
    	"Failure occured during the operation execution.";
    private static final String POST_OPERATION_FAILURE_MESSAGE=
    	"Failure occured during the post operation execution.";
    private static final String PRE_OPERATION_FAILURE_MESSAGE=
    	"Failure occured during the preparation of operation execution.";

    private static final String COPY_RUNNING_TO_STARTUP_AUDIT_SUCCESS_MSG="Running Configuration successfully copied as Startup Configuration";

    private static final String SYSLOG_TRACKING_ENABLE_AUDIT_SUCCESS_MSG="Config Changes Tracking through Syslog successfully enabled";
    private static final String SYSLOG_TRACKING_ENABLE_AUDIT_FAILURE_MSG="Error in enabling Config Changes Tracking through Syslog";
    private static final String SYSLOG_TRACKING_DISABLE_AUDIT_SUCCESS_MSG="Config Changes Tracking through Syslog successfully disabled";
    private static final String SYSLOG_TRACKING_DISABLE_AUDIT_FAILURE_MSG="Error in disabling Config Changes Tracking through Syslog";

    private static final String SNMP_CONFIGURATION_AUDIT_SUCCESS_MSG="SNMP configured successfully";
    private static final String SNMP_CONFIGURATION_AUDIT_FAILURE_MSG="Error in configuring SNMP";
    private static final String SYSLOG_CONFIGURATION_AUDIT_SUCCESS_MSG="Syslog configured successfully";
    private static final String SYSLOG_CONFIGURATION_AUDIT_FAILURE_MSG="Error in configuring Syslog";
    private static final String SCRIPT_EXECUTION_AUDIT_SUCCESS_MSG="Script executed successfully";
    private static final String SCRIPT_EXECUTION_AUDIT_FAILURE_MSG="Error in executing script";
    private static final String HWFETCH_EXECUTION_AUDIT_SUCCESS_MSG="Hardware Properties fetched successfully";
    private static final String HWFETCH_EXECUTION_AUDIT_FAILURE_MSG="Error in fetching Hardware Properties";

    public static final String PRE_UPLOAD_ANNOTATION = "Configuration backup "+ "before upload operation";
    
    public static final String POST_UPLOAD_ANNOTATION = "Configuration backup "+ "after successful upload operation";
    
    /**
     * Workflow names given to initWorkFlow: the first drives every device operation started in
     * this class, the second runs only from updateResourceState.
     */
    private static final String CONFIG_EXECUTION_WF_NAME = "NCMOperationExecution";
    private static final String RESOURCE_STATE_WF_NAME = "NCMResourceStateHandler";
    
    public static final String PASSWORD_UPDATE_FROM_PMP_SUCCESS  = "Retrieve Password";
    public static final String PASSWORD_UPDATE_FROM_PMP_FAILURE = "Retrieve Password Failed";
    public static final String PASSWORD_UPDATE_FROM_PMP_NAME = "PasswordRetrieveFromPMP";
    public static final String UPDATE_IPADDRESS_FAILURE = "Ipaddress Update Failed";
    public static final String UPDATE_SYSLOCATION_FAILURE = "System location & Description Update";

    
    /**
     * Set once by getInstance; all callers share this instance, its license flag and its
     * executionResultMap.
     */
    private static DeviceMgmtUtils deviceMgmtUtils=null;
    
    /**
     * persistence serves reads and most updates; persistenceNT, obtained from
     * getNewTxnPersistence, is used for the operation-state, backup-state and bulk-execution
     * writes made on executor threads.
     */
    private Persistence persistence=null;
    private ReadOnlyPersistence cachedPersistence = null;
    private Persistence persistenceNT=null;
    private Logger logger=Logger.getLogger(DeviceMgmtUtils.class.getName());
    private VersionUtils versionUtils=null;
    private NCMConfigurationExecutor configurationExecutor=null;
    private NCMAudit audit=null;
    private NCMWorkFlowUtil workFlowUtil=null;
    private WorkEngine workEngine=null;
    
    /**
     * Per-resource lists of execution result maps: updateExecutionInfo appends, getExecutionInfo
     * returns the list or null, deleteExecutionInfo drops it. It is a plain HashMap shared by
     * every caller of the singleton.
     */
    private HashMap executionResultMap = new HashMap();
    /**
     * Key -> ResourceId
     * Value -> Status (FAILURE/SUCCESS)
     */
    public static Map configSyncResultMap = Collections.synchronizedMap(new HashMap());
    
    /**
     * Private so instances come only from getInstance, which also calls init; an instance without
     * init has null persistence and helper fields.
     */
    private DeviceMgmtUtils() { }
    
    /**
     * Order matters: workEngine is taken from workFlowUtil, and updateLCDetails runs a device
     * count query, so the license flag reflects the managed-device count at startup. A missing
     * ncm.cache_soft_reference property parses as false.
     */
    private void init()throws Exception{
        logger.log(Level.FINEST,"Creating Instance for DeviceMgmtUtils");
        this.persistence=NCMLookupUtil.getInstance().getPersistence();
        this.persistenceNT=NCMLookupUtil.getInstance().getNewTxnPersistence();
        this.cachedPersistence = NCMLookupUtil.getInstance().getCachedPersistence();
        this.versionUtils=VersionUtils.getInstance();
        this.configurationExecutor = NCMConfigurationExecutor.getInstance();
        this.audit =NCMAudit.getInstance();
        this.workFlowUtil=NCMWorkFlowUtil.getInstance();
        this.workEngine=workFlowUtil.getWorkEngine();
        updateLCDetails();
        boolean ncm_cache_soft_ref = new Boolean(System.getProperty("ncm.cache_soft_reference")).booleanValue();
        CacheManager.getCacheRepository().setUseSoftReference(ncm_cache_soft_ref);
        logger.log(Level.INFO,"Caching SoftReference status set to "+ncm_cache_soft_ref);
    }
    
    /**
     * For given ResourceId performs the Backup Operations configured with the resource 
     * and checks in a new version for every file whose configuration changed.
     * @param resourceId
     * @param backedupBy
     * @return map containing the new version ids (VERSION_ID_MAP) and the PERSONALITY if any
     * configuration changed, otherwise null
     * @throws Exception
     */
    public HashMap pollDevice(Long resourceId,String backedupBy)throws Exception{
        logger.log(Level.FINEST,"PollDevice Called : {0}", resourceId);
        HashMap returnMap = null;
        // The backup operations linked to the resource, each with its file type; an empty map
        // returns null before any status or audit is written.
        HashMap tempMap = getOperationTypeToFileTypeMap(DeviceMgmtUtils.BACKUP_OPERATION_TYPE,resourceId);
        HashMap operationInfoMap=(HashMap)tempMap.get(OPERATIONDETAILS_KEY);
        
        logger.log(Level.FINEST,"Operation Map : "+operationInfoMap);
        if(operationInfoMap.size()<=0){
            //No Operation is configured appropriately so return without
            //performing any operation.
            return null;
        }
        NCMConfigurationExecutor ce=NCMConfigurationExecutor.getInstance();
        long timeout = ((Long)tempMap.remove("TotalTimeout")).longValue();
       
        String operationResult = SUCCESS;
        String auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.BACKUP_SUCCESS_MESSAGE", new Object[0]);
        
        try{
            // File format and personality are read once and shared by every file of the resource;
            // the personality also feeds the conflict check further down.
            DataObject ffDO = getFileFormatDO(resourceId);
            String fileFormat = (String)ffDO.getFirstValue("NCMConfigFileFormat", "FILEFORMAT");
            String personality = (String)ffDO.getFirstValue("NCMPersonality", "PERSONALITYNAME");
            boolean isDeviceConfigModified = false;
            for(Iterator it = operationInfoMap.keySet().iterator();it.hasNext();){
                
                String operationName = (String)it.next();
                String fileType = (String)operationInfoMap.get(operationName);
                logger.finest("Operation Name is : " + operationName + " File Type is : " + fileType); 
               // Each backup operation pulls synchronously on this thread; any exception from the
               // pull or the checks that follow jumps to the catch and skips the remaining
               // operations.
               byte[] newFileContents= ce.pullConfig(resourceId,operationName);
               
               versionUtils.checkForPartialConfigurationFile(newFileContents);
               // checkIfFileDiffers returns true when the pulled bytes differ from the stored
               // file, so isEqual is false exactly when a new version must be checked in.
               boolean isEqual = !versionUtils.checkIfFileDiffers(resourceId,fileType,fileFormat,newFileContents);
               logger.log(Level.FINEST,"Configuration Changed : "+isEqual);
               if(!isEqual){                   
                  isDeviceConfigModified = true;
                  Long fileId = versionUtils.getFileId(resourceId,fileType);
                  logger.log(Level.FINEST,"Checking in new version for file : "+fileId);
                  // The new version is checked in with no changed-by value, the current time and
                  // the fixed scheduled-backup annotation.
                  DataObject versionDO = versionUtils.checkInNewVersion(fileId,fileFormat,
                          backedupBy,null,new Timestamp(new Date().getTime()),
                          "New configuration obtained from device after scheduled backup execution",
                          newFileContents,fileType);
                  // returnMap is built lazily, so a poll in which every file matches its stored
                  // copy returns null.
                  if(returnMap == null){
                      returnMap = new HashMap();
                  }
                  //First add it to VersionIDMap.This can have NULL values
                  HashMap versionIDMap = (HashMap)returnMap.get("VERSION_ID_MAP");
                  if(versionIDMap == null){
                      versionIDMap = new HashMap();
                  }
                  // Example: backup operations for Running and Startup where only Running changed
                  // give VERSION_ID_MAP {Running=<new version id>} with no Startup key.
                  versionIDMap.put(fileType,versionDO.getFirstValue("NCMVersion", "VERSION_ID"));
                  returnMap.put("VERSION_ID_MAP",versionIDMap);                  
                  
               }
            }
            // Conflict and syslog-state updates run only when at least one file changed; a
            // syslog-state failure is logged and does not fail the backup.
            if(isDeviceConfigModified){
                //Reached here means some config file modified
                returnMap.put("PERSONALITY",personality);
                updateConfigConflictEntry(resourceId,personality);
                try{
                  SyslogChangeTrackingStateChecker.getInstance().checkSyslogState(resourceId);
                }catch(Exception e){
                  logger.log(Level.WARNING,"Exception in updating syslog change tracking entry. Ignoring...",e);
                }
            }
        }catch(Exception e){
            // Any failure becomes FAILURE with the schedule-failure message, and NCMException code
            // 20070 swaps in the partial-configuration message. The original exception is kept as
            // the cause of a new Exception whose message is that audit text.
            operationResult = FAILURE;
            auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.BackupFailed_BackupSchedule", new Object[0]);
            if (e instanceof NCMException) {
            	if (((NCMException) e).getErrorCode() == 20070) {
            		auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.PARTIAL_CONFIG_FAILURE_MESSAGE", new Object[0]) +
            			" "+I18N.getMsg("ncm.DeviceMgmtUtils.DuringScheduledBackup", new Object[0]) + " .";
            	} 
            }
            	
			throw new Exception(auditMsg, e);
		}finally{            
            // The finally block runs on success and failure alike, so each poll that reaches the
            // try writes a MAIN_OPERATION status and an audit entry, even when no file changed.
            String operationName = NCMServerUtil.getDisplayNameOfOperationType(DeviceMgmtUtils.BACKUP_OPERATION_TYPE);
            logger.finest("In poll device, Going to set status of operation "+operationName+" as "+operationResult);
            setOperationStatus(resourceId, operationName, operationResult, backedupBy, DeviceMgmtUtils.MAIN_OPERATION);
            addOperationAuditAndSetBulkExecutionStatusIfAny(resourceId,operationName,operationResult,backedupBy,auditMsg,null);

        }
        return returnMap;
    }
    
    /**
     * Returns a placeholder diff map that is shown when a file contains
     * binary content.
     * @return
     */
    private HashMap getDefaultBinaryDiffMap() {
    	// Builds a fixed diff result in the shape that VersionUtils.getDiff returns and
    	// updateConfigConflictEntry reads: firstFile and secondFile each hold a banner line, a
    	// notice line and the banner again, and firstDiff and secondDiff each hold three "3"
    	// entries, one per line.
    	String commentLine = "#######################################";
    	String contentLine = "File Contains Binary Content";
    	HashMap defaultBinaryDiffMap = new HashMap();
    	Vector firstFile = new Vector();
    	firstFile.add(commentLine);
    	firstFile.add(contentLine);
    	firstFile.add(commentLine);
    	Vector secondFile = new Vector();
    	secondFile.add(commentLine);
    	secondFile.add(contentLine);
    	secondFile.add(commentLine);
    	Vector firstDiff = new Vector();
    	firstDiff.add("3");
    	firstDiff.add("3");
    	firstDiff.add("3");
    	Vector secondDiff = new Vector();
    	secondDiff.add("3");
    	secondDiff.add("3");
    	secondDiff.add("3");
    	defaultBinaryDiffMap.put("firstFile",firstFile);
    	defaultBinaryDiffMap.put("secondFile",secondFile);
    	defaultBinaryDiffMap.put("firstDiff",firstDiff);
    	defaultBinaryDiffMap.put("secondDiff",secondDiff);
    	
    	return defaultBinaryDiffMap;
    }
    
    /**
     * For the given ResourceId Performs only Backup Operations configured with that resource 
     * @param resourceId
     * @param userName
     * @param changedBy
     * @param annotation
     * @throws Exception : in case either some input argument is null or
     * the persisted info couldn't be retrieved or the operation specified is not configured
     * with the resource
     */
    public void pullConfig(Long resourceId,String userName,String changedBy,String annotation,
            String invokedBy,boolean isSyncExecution)throws Exception{
        
      // The state and license check comes first, so a busy or disabled device throws before
      // anything is written; the backup operations are read next, an empty set throws, and only
      // then is the INPROGRESS mark written.
      performStatusCheck(resourceId);
        HashMap tempMap = getOperationTypeToFileTypeMap(DeviceMgmtUtils.BACKUP_OPERATION_TYPE,resourceId);
        HashMap operationInfoMap=(HashMap)tempMap.get(OPERATIONDETAILS_KEY);
        if(operationInfoMap.size()<=0){
            throw new NCMException("No Operation Configured for the Upload Operation");
        }
        // The timeout is the sum of all backup operation timeouts. Example: operations of 60000
        // and 120000 ms give 180000, so ENDTIME is now plus three minutes and a second request
        // inside that window gets code 10003.
        long timeout = ((Long)tempMap.remove("TotalTimeout")).longValue();
        setInprogressStatus(resourceId,DeviceMgmtUtils.BACKUP_OPERATION_TYPE,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
        performPullConfigOperation(resourceId,operationInfoMap,userName,changedBy,annotation,invokedBy,isSyncExecution);
    }
    
    /**
     * Performs configuration Retrieval for the specified operation name from remote 
     * device. Creates version for the corresponding file type if the configuration is
     * different from the existing latest configuration
     * @param resourceId
     * @param operationName
     * @param fileType
     * @param userName
     * @param annotation
     * @param invokedBy
     * @throws Exception
     */
    public void pullConfig(Long resourceId,String operationName,String fileType,String userName,String annotation,
    		String invokedBy, boolean isSyncExecution)throws Exception{
        
      // Unlike the resource-wide overload, this runs one named operation with the caller's file
      // type, uses that operation's timeout alone and sends no changedBy value.
      performStatusCheck(resourceId);
        long timeout = getTimeoutForOperation(operationName);
        setInprogressStatus(resourceId,DeviceMgmtUtils.BACKUP_OPERATION_TYPE,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
        HashMap operationMap = new HashMap();
        operationMap.put(operationName,fileType);
        performPullConfigOperation(resourceId,operationMap,userName,null,annotation,invokedBy,isSyncExecution);
        
    }
    
   
    
	/**
     * This method does not perform the Status(resource/operation) check and does not set
     * the in progress status. Its for client use.
     * @param resourceId
     * @param userName
     * @param annotation
     * @throws Exception
     */
    public void pullConfigCalledFromClient(Long resourceId,String userName,String annotation,
            String invokedBy,boolean isSyncExecution)throws Exception{
        
        // No state check and no INPROGRESS mark are made here, so this can run while another
        // operation holds the device.
        HashMap tempMap = getOperationTypeToFileTypeMap(DeviceMgmtUtils.BACKUP_OPERATION_TYPE,resourceId);
        //timeout is ignored since no status check is done
        long timeout = ((Long)tempMap.remove("TotalTimeout")).longValue();
        HashMap operationInfoMap=(HashMap)tempMap.get(OPERATIONDETAILS_KEY); 
        if(operationInfoMap.size()<=0){
            throw new NCMException("No Operation Configured for the Upload Operation");
        }
        performPullConfigOperation(resourceId,operationInfoMap,userName,null,annotation,invokedBy,isSyncExecution);
    }
    
    /**
     * Method performs configuration pull from the device using the supplied operation to fileType Map
     * @param resourceId
     * @param operationMap hashMap containing operation name as key and its correspoding file type as value
     * @param userName
     * @param changedBy
     * @param annotation
     * @throws Exception
     */
    private void performPullConfigOperation(Long resourceId,HashMap operationMap,String userName,String changedBy,String annotation,
    		String invokedBy, boolean isSyncExecution)throws Exception{
        
        // The NCM_DATA map is read by the workflow and again by postExecutionRoutine, which needs
        // RESOURCEID and INVOKED_BY; BULKEXECUTIONID is never set on the backup path, so no bulk
        // update follows.
        HashMap map=new HashMap();
        map.put("RESOURCEID",resourceId);
        map.put("OPERATIONMAP",operationMap);
        map.put("USERNAME",userName);
        map.put("CHANGEDBY",changedBy);
        map.put("ANNOTATION",annotation);
        map.put("INVOKED_BY",invokedBy);
        
        WorkFlowMessage wfMessage=workFlowUtil.initWorkFlow(CONFIG_EXECUTION_WF_NAME);
        wfMessage.setWorkFlowTemplateVariable("OPERATIONTYPE", DeviceMgmtUtils.BACKUP_OPERATION_TYPE);
        wfMessage.getObjectStore().addObject("NCM_DATA",map);
        if(isSyncExecution){
            // errorCode -1 is the success marker postExecutionRoutine tests for; an exception from
            // the engine sets it to 1 and is rethrown after the finally block has recorded
            // FAILURE.
            long errorCode = -1;
            try{
                // The returned message replaces the local one, so postExecutionRoutine reads the
                // object store as the workflow left it, including OPERATION_NATURE and
                // PARTIAL_CONFIGURATION.
                wfMessage=workEngine.executeWorkFlow(wfMessage);
            }catch(Exception e){
                errorCode = 1;
                throw e;
            }finally{
                postExecutionRoutine(wfMessage,errorCode);
            }
        }else{
            // In the asynchronous case this returns at once; the listener runs
            // postExecutionRoutine with the engine's error code when the workflow ends.
            workEngine.executeWorkFlowInNewTransaction(wfMessage, new ConfigExecutionWFResultListener());
        }
    }
    
    /**
     * For the given resource Id checks in the configurations if
     * any uploadConfig operations are available for the resource with label as the supplied argument
     * labelName
     * @param resourceId
     * @param userName
     * @param labelName
     * @param invokedBy
     * @throws Exception In case the persitence is not available to perform the operation 
     * also any Exceptions while uploading the file will be propagated to the caller of this method
     */
    public void uploadConfigByLabel(Long resourceId,String userName,String labelName,String invokedBy,
            boolean isSyncExecution)throws Exception{
        
         // Unlike pullConfig, an empty set of upload operations returns quietly here, with no
         // error, status mark or workflow.
         performStatusCheck(resourceId);
         HashMap tempMap = getOperationTypeToFileTypeMap(DeviceMgmtUtils.UPLOAD_OPERATION_TYPE,resourceId);
         HashMap operationInfoMap=(HashMap)tempMap.get(OPERATIONDETAILS_KEY); 
         if(operationInfoMap.size()>0){
             long timeout = ((Long)tempMap.remove("TotalTimeout")).longValue();
             setInprogressStatus(resourceId,DeviceMgmtUtils.UPLOAD_OPERATION_TYPE,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
             HashMap operationToContentMap = new HashMap();
             for(Iterator it = operationInfoMap.keySet().iterator();it.hasNext();){
                 
                 String operationName = (String)it.next();
                 String fileType = (String)operationInfoMap.get(operationName);
                 // A file type with no version under the label is logged and left out, so the
                 // upload goes ahead with the remaining operations; if none match, the workflow
                 // still runs with an empty map.
                 try{
                 byte[] fileContents = versionUtils.getFileContents(resourceId,fileType,labelName);
                 operationToContentMap.put(operationName,fileContents);
                 }catch(Exception e){
                     logger.log(Level.SEVERE,"No version is assigned with the label={0} for the fileType={1} of the Resource={2}",
                             new Object[]{labelName,fileType,resourceId});
                 }
             }
             // Label uploads count as rollbacks, keep backup enabled and pass bulk id -1, which
             // updateBulkExecutionStatus ignores because it is not positive.
             performUploadConfigOperation(resourceId,userName,invokedBy,operationToContentMap,true,isSyncExecution,true,new Long(-1));
         }
    }
    
    /**
     * Uploads the stored content of one file type through the Upload operation mapped to another,
     * directly on this thread, with no state check, INPROGRESS mark, workflow, status write or
     * audit. Example: from_fileType Running and to_fileType Startup sends the stored Running
     * content through the operation mapped to Startup.
     */
    public void uploadCurrentConfigAndCheckResult(long resourceId, String from_fileType, String to_fileType  ) throws Exception{

        String operationName = getOperationNameForFileType(to_fileType);
        byte[] fileContents = versionUtils.getFileContents(new Long(resourceId),from_fileType);
         configurationExecutor.uploadConfig(new Long(resourceId),operationName,fileContents);
    
    }
    /**
     * Uploads the contents of the given draft to the device using the upload operation
     * of the draft's base version.
     * @param draftId
     * @param userName
     * @param invokedBy
     * @throws Exception In case the persitence is not available to perform the operation 
     * also any Exceptions while uploading the file will be propagated to the caller of this method
     */
    public void uploadConfigByDraftId(Integer draftId, String userName, String invokedBy,
            boolean isSyncExecution)throws Exception{
        // The draft's base version leads, through getVersionDetails, to the resource and to the
        // Upload operation of the base version's file type.
        Row draftVersionPK = new Row("NCMDraftVersion");
        draftVersionPK.set("DRAFT_ID", draftId);
        DataObject data = persistence.get("NCMDraftVersion", draftVersionPK);
        Long versionId = (Long) data.getFirstValue("NCMDraftVersion", "BASE_VERSION");
        DataObject dataObject = getVersionDetails(versionId);
        logger.finest("DataObject containing version details for the draft id :"+draftId+" is "+dataObject);
        Long resourceId =(Long)dataObject.getFirstValue("NCMResourceConfigFile", "RESOURCEID");
        String operationName = (String)dataObject.getFirstValue("NCMOperation", "OPERATIONNAME");
        long timeout = getTimeoutForOperation(operationName);
        performStatusCheck(resourceId);
        setInprogressStatus(resourceId,DeviceMgmtUtils.UPLOAD_OPERATION_TYPE,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
        DraftUtils draftUtils = DraftUtils.getInstance();
        // The uploaded bytes are the draft's own content; the base version only decides the device
        // and the operation.
        byte[] fileContents = draftUtils.getDraftContents(draftId);
        HashMap operationToContentMap = new HashMap();
        operationToContentMap.put(operationName,fileContents);
        // Draft uploads are not rollbacks, keep backup enabled and carry bulk id -1.
        performUploadConfigOperation(resourceId,userName,invokedBy,operationToContentMap,false,isSyncExecution,true,new Long(-1));
    }
    /**
     * Uploads the contents of the given draft to the device as the given file type.
     * @param draftId
     * @param userName
     * @param invokedBy
     * @throws Exception
     */
    public void uploadConfigByDraftId(Integer draftId, String userName, String fileType, String invokedBy, 
            boolean isSyncExecution)throws Exception{
        // Resolves the resource from the draft's base version, then lets the overload with an
        // explicit file type choose the Upload operation.
        Row draftVersionPK = new Row("NCMDraftVersion");
        draftVersionPK.set("DRAFT_ID", draftId);
        DataObject data = persistence.get("NCMDraftVersion", draftVersionPK);
        Long versionId = (Long) data.getFirstValue("NCMDraftVersion", "BASE_VERSION");
        DataObject dataObject = getVersionDetails(versionId);
        logger.finest("DataObject containing version details for the draft id :"+draftId+" is "+dataObject);
        Long resourceId =(Long)dataObject.getFirstValue("NCMResourceConfigFile", "RESOURCEID");
        uploadConfigByDraftId(resourceId, userName, draftId, fileType, invokedBy,isSyncExecution);    
    }
    
    public void uploadConfigByDraftId(Long resourceId,String userName,Integer draftId,String fileType,
            String invokedBy,boolean isSyncExecution)throws Exception{
        
        // The operation follows the requested file type rather than the draft's base version, so a
        // draft can be pushed as Startup or Running whatever file it was based on.
        String operationName = getOperationNameForFileType(fileType);
        performStatusCheck(resourceId);
        long timeout = getTimeoutForOperation(operationName);
        setInprogressStatus(resourceId,DeviceMgmtUtils.UPLOAD_OPERATION_TYPE,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
        DraftUtils draftUtils = DraftUtils.getInstance();
        byte[] fileContents = draftUtils.getDraftContents(draftId);
        HashMap operationToContentMap = new HashMap();
        operationToContentMap.put(operationName,fileContents);
        performUploadConfigOperation(resourceId,userName,invokedBy,operationToContentMap,false,isSyncExecution,true,new Long(-1));
    }
    
    /**
     * Uploads the given version to the device using the upload operation of its file type.
     * @param versionId
     * @param userName
     * @param invokedBy
     * @throws Exception
     */
     public void uploadConfigByVersionId(Long versionId,String userName, String invokedBy, 
             boolean isSyncExecution)throws Exception{
         // Same flow as the draft upload, but the version's stored content is sent and the run is
         // flagged as a rollback.
         DataObject dataObject = getVersionDetails(versionId);
         logger.finest("DataObject containing version details for the VersionId:"+versionId+" is "+dataObject);
         Long resourceId =(Long)dataObject.getFirstValue("NCMResourceConfigFile", "RESOURCEID");
         String operationName = (String)dataObject.getFirstValue("NCMOperation", "OPERATIONNAME");    
         long timeout = getTimeoutForOperation(operationName);
         performStatusCheck(resourceId);
         setInprogressStatus(resourceId,DeviceMgmtUtils.UPLOAD_OPERATION_TYPE,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
         byte[] fileContents = versionUtils.getFileContentsForVersionId(versionId);
         HashMap operationToContentMap = new HashMap();
         operationToContentMap.put(operationName,fileContents);
         performUploadConfigOperation(resourceId,userName,invokedBy,operationToContentMap,true,isSyncExecution,true,new Long(-1));
     }
     /**
      * Uploads the given version to the device as the specified file type.
      * @param versionId
      * @param userName
      * @param fileType
      * @param invokedBy
      * @throws Exception
      */
     public void uploadConfigByVersionId(Long versionId,String userName,String fileType, String invokedBy,
             boolean isSyncExecution)throws Exception{
         // Only the resource is taken from the version here; the operation follows the caller's
         // file type in the overload below.
         DataObject dataObject = getVersionDetails(versionId);
         logger.finest("DataObject containing version details for the VersionId:"+versionId+" is "+dataObject);
         Long resourceId =(Long)dataObject.getFirstValue("NCMResourceConfigFile", "RESOURCEID");
         uploadConfigByVersionId(resourceId, userName, versionId, fileType, invokedBy,isSyncExecution);
     }
     
     
     public void uploadConfigByVersionId(Long resourceId,String userName,Long versionId,String fileType,String invokedBy,
    		 boolean isSyncExecution) throws Exception {
    	 
    	 // The timeout lookup and state check both run before the INPROGRESS mark, and the
    	 // version's stored content is uploaded as a rollback.
    	 String operationName = getOperationNameForFileType(fileType);   
         long timeout = getTimeoutForOperation(operationName);
        performStatusCheck(resourceId);
        setInprogressStatus(resourceId,DeviceMgmtUtils.UPLOAD_OPERATION_TYPE,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
        byte[] fileContents = versionUtils.getFileContentsForVersionId(versionId);
        HashMap operationToContentMap = new HashMap();
        operationToContentMap.put(operationName,fileContents);
        performUploadConfigOperation(resourceId,userName,invokedBy,operationToContentMap,true,isSyncExecution,true,new Long(-1));
     }
     
     /** Uploads the given content to the device as the specified file type.
      * @param resourceId
      * @param fileType
      * @param userName
      * @param invokedBy
      * @param fileContents
      * @param isSyncExecution
      * @throws Exception
      */
     public void uploadConfigContentToDevice(Long resourceId,String fileType,String userName,String invokedBy,
    		 byte[] fileContents, boolean isSyncExecution,boolean backupEnabled, Long bulkExecutionId) throws Exception {
    	 
    	 // Content supplied by the caller is sent with isRollback false, while backupEnabled and
    	 // bulkExecutionId pass straight into the workflow data.
    	 String operationName = getOperationNameForFileType(fileType);
    	 long timeout = getTimeoutForOperation(operationName);
    	 performStatusCheck(resourceId);
    	 setInprogressStatus(resourceId,DeviceMgmtUtils.UPLOAD_OPERATION_TYPE,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
    	 HashMap operationToContentMap = new HashMap();
    	 operationToContentMap.put(operationName,fileContents);
                    
         performUploadConfigOperation(resourceId,userName,invokedBy,operationToContentMap,false,isSyncExecution,backupEnabled,bulkExecutionId);
     }
     
     /**
     * 
     * @param resourceId
     * @param userName
     * @param invokedBy
     * @param operationToContentMap hash map between operation name and the corresponding content that
     * must be uploaded to the device
     * @param isRollback   
     * @param isSyncExecution
     * @throws Exception
     */
    private void performUploadConfigOperation(Long resourceId,String userName,String invokedBy,
                HashMap operationToContentMap,boolean isRollback,boolean isSyncExecution,
                boolean backupEnabled, Long bulkExecutionId)throws Exception{
                
        // For uploads IS_ROLLBACK is stored as the text "true" or "false" while BACKUP_ENABLED is
        // a Boolean; BULKEXECUTIONID is present only when non-null, so postExecutionRoutine
        // otherwise reads null and skips the bulk update.
        HashMap map=new HashMap();
        map.put("RESOURCEID",resourceId);
        map.put("INVOKED_BY",invokedBy);
        map.put("OPERATIONTOCONTENTMAP",operationToContentMap);
        map.put("USERNAME",userName);
        map.put("IS_ROLLBACK",""+isRollback);
        map.put("BACKUP_ENABLED",new Boolean(backupEnabled));
        if(bulkExecutionId != null){
            map.put("BULKEXECUTIONID",bulkExecutionId);
        }
        WorkFlowMessage wfMessage=workFlowUtil.initWorkFlow(CONFIG_EXECUTION_WF_NAME);
        wfMessage.setWorkFlowTemplateVariable("OPERATIONTYPE", DeviceMgmtUtils.UPLOAD_OPERATION_TYPE);
        wfMessage.getObjectStore().addObject("NCM_DATA",map);
        if(isSyncExecution){
            // Same markers as the backup path: -1 when the engine returns, 1 when it throws, and
            // the finally block records the outcome before the exception leaves.
            long errorCode = -1;
            try{
                workEngine.executeWorkFlow(wfMessage);
            }catch(Exception e){
                errorCode = 1;
                throw e;
            }finally{
                postExecutionRoutine(wfMessage,errorCode);
            }
        }else{
            workEngine.executeWorkFlowInNewTransaction(wfMessage, new ConfigExecutionWFResultListener());
        }
    }

    /**
     * Reads the device's Resources row with setLock(true), so the read itself takes the row lock;
     * the fetched data is not used.
     */
    public void lockResources(Long resourceId) throws Exception{
        SelectQuery query = new SelectQueryImpl(new Table("Resources"));
        query.addSelectColumn(new Column("Resources","*"));
        query.setCriteria(new Criteria(new Column("Resources","RESOURCEID"),resourceId,QueryConstants.EQUAL));
        query.setLock(true);
        //The get acquires the lock on the resource row
        persistence.get(query);
        logger.finest("Resource "+resourceId+" Locked from Thread:"+Thread.currentThread().getName());
    }
    /**
     * Pulls and checks in every backup operation of the resource on the calling thread, with no
     * state check, INPROGRESS mark, status write or audit.
     */
    public void backupConfiguration(Long resourceId,String backedupBy,String changedBy,String annotation)throws Exception{
        HashMap tempMap = getOperationTypeToFileTypeMap(DeviceMgmtUtils.BACKUP_OPERATION_TYPE,resourceId);
        HashMap uploadOperationInfo=(HashMap)tempMap.get(OPERATIONDETAILS_KEY);
        backupConfiguration(resourceId,backedupBy,changedBy,annotation,uploadOperationInfo);
    }
    public void backupConfiguration(Long resourceId,String backedupBy,String changedBy,String annotation,
            HashMap uploadOperationInfo)throws Exception{
	    // For each operation the file format is queried again, and a version is checked in only if
	    // the pulled bytes differ from the stored file.
	    for(Iterator it = uploadOperationInfo.keySet().iterator();it.hasNext();){
	        
	        String operationName = (String)it.next();
	        String fileType = (String)uploadOperationInfo.get(operationName);  
		    byte[] fileContents = configurationExecutor.pullConfig(resourceId,operationName);
		    String fileFormat = (String)getFileFormatDO(resourceId).getFirstValue("NCMConfigFileFormat", "FILEFORMAT");
		    // CHANGEDBYHASH is a shared table keyed by resource id whose values map a Timestamp to
		    // a list of user names; names recorded before now are appended to changedBy.
		    Hashtable changedByHash = SyslogMessageHandler.CHANGEDBYHASH;
		    if(changedByHash.get(resourceId)!=null)
		    {
			   HashMap changedByMap = (HashMap)changedByHash.get(resourceId);
			   for(Iterator itt=changedByMap.keySet().iterator();itt.hasNext();)
			   {
			     Timestamp changedByTimestamp=(Timestamp)itt.next();
			     ArrayList chlist=(ArrayList)changedByMap.get(changedByTimestamp);
			     // Each entry is removed before the time test, so every recorded timestamp is
			     // consumed by this call whether or not its names were used.
			     itt.remove();
			     Timestamp currentTime=new Timestamp(new Date().getTime());
			     if((currentTime.compareTo(changedByTimestamp))>0)
			     {
			       for(int i=0;i<chlist.size();i++)
			       {
				 // The test checks the list against the whole accumulated changedBy string.
				 // Example: changedBy "admin" with list [u1, u2] becomes "admin,u1" and then
				 // "admin,u1,u2"; with list [admin, u2] nothing is appended, since "admin" stays
				 // in the list on both passes.
				 if(!(chlist.contains(changedBy)))
				 {
				   changedBy+=","+(String)chlist.get(i);
				 }
			       }
			      
			     }
			     logger.log(Level.FINEST,"Changed By before checkIn : "+changedBy);
			   }
		    }
		  versionUtils.checkInNewVersionIfFileDiffers(resourceId,fileType,fileFormat,backedupBy,changedBy,
			      annotation,fileContents);
		    // The resource's entry is removed after the first operation, so only the first file
		    // checked in receives the recorded user names.
		    changedByHash.remove(resourceId);
	    }
    }
    /**
     * Uploads each operation's content synchronously in the map's iteration order, with no status,
     * audit or workflow; the first exception stops the rest.
     */
    public void uploadConfiguration(Long resourceId,HashMap operationToContentMap,boolean isRollback)throws Exception{
        for(Iterator it = operationToContentMap.keySet().iterator();it.hasNext();){
            
            String operationName = (String)it.next();
            byte[] fileContents = (byte[])operationToContentMap.get(operationName);
            configurationExecutor.uploadConfig(resourceId,operationName,fileContents,isRollback);
        }
    }
    
    /**
     * Finds the Upload-type operation mapped to the file type; if several match, the first row of
     * the result is used.
     */
    private String getOperationNameForFileType(String fileType)throws Exception{
        
        SelectQuery sq = new SelectQueryImpl(new Table("NCMOperation"));
        sq.addSelectColumn(new Column("NCMOperation","*"));
        Join join1 = new Join("NCMOperation","NCMOperationToFileMap",new String[]{"OPERATIONID"},new String[]{"OPERATIONID"},Join.INNER_JOIN);
        sq.addJoin(join1);
        Criteria cri1 = new Criteria(new Column("NCMOperation","OPERATIONTYPE"),"Upload",QueryConstants.EQUAL);
        Criteria cri2 = new Criteria(new Column("NCMOperationToFileMap","FILETYPE"),fileType,QueryConstants.EQUAL);
        sq.setCriteria(cri1.and(cri2));
        DataObject dataObject=persistence.get(sq);
        return (String)dataObject.getFirstValue("NCMOperation", "OPERATIONNAME");
    }
    /**
     * Joins version to file, file type to operation and file to resource, limited to Upload
     * operations, so a version whose file type has no Upload operation yields no rows.
     */
    private DataObject getVersionDetails(Long versionId)throws Exception{
        SelectQuery sq=new SelectQueryImpl(new Table("NCMVersion"));
        sq.addSelectColumn(new Column("NCMVersion", "VERSION_ID"));
        sq.addSelectColumn(new Column("NCMConfigFileVersion","*"));
        sq.addSelectColumn(new Column("NCMConfigFile","*"));
        sq.addSelectColumn(new Column("NCMOperationToFileMap","*"));
        sq.addSelectColumn(new Column("NCMOperation","*"));
        sq.addSelectColumn(new Column("NCMResourceConfigFile","*"));
        Join join1=new Join("NCMVersion","NCMConfigFileVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN);
        sq.addJoin(join1);
        Join join2=new Join("NCMConfigFileVersion","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
        sq.addJoin(join2);
        Join join3=new Join("NCMConfigFile","NCMOperationToFileMap",new String[]{"FILE_TYPE"},new String[]{"FILETYPE"},Join.INNER_JOIN);
        sq.addJoin(join3);
        Join join4=new Join("NCMOperationToFileMap","NCMOperation",new String[]{"OPERATIONID"},new String[]{"OPERATIONID"},Join.INNER_JOIN);
        sq.addJoin(join4);
        Join join5=new Join("NCMConfigFile","NCMResourceConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
        sq.addJoin(join5);
        Criteria cri1=new Criteria(new Column("NCMVersion", "VERSION_ID"),versionId,QueryConstants.EQUAL);
        Criteria cri2 = new Criteria(new Column("NCMOperation","OPERATIONTYPE"),DeviceMgmtUtils.UPLOAD_OPERATION_TYPE,QueryConstants.EQUAL);
        sq.setCriteria(cri1.and(cri2));
        return persistence.get(sq);
    }
    /**
     * This method gives back HashMap containing, under OperationDetails, a map with key as operation name
     * and value as the corresponding file type, and under TotalTimeout the sum of the operation timeouts.
     * This method does not check the status of the resource and operation assuming that this check has been done
     * by the caller of this method.
     * @param operationType Backup or Upload
     * @param resourceId
     * @throws Exception Can throw Exception if the persisted information is not available
     * @return
     */
    private HashMap getOperationTypeToFileTypeMap(String operationType,Long resourceId)throws Exception{ 
        // Inner joins drop any operation of this type that lacks a file-type mapping, a link to
        // the resource or a timeout row, so such an operation neither runs nor adds to the total.
        HashMap map = new HashMap();
        SelectQuery sq = new SelectQueryImpl(new Table("NCMOperation"));
        sq.addSelectColumn(new Column("NCMOperation","*"));
        sq.addSelectColumn(new Column("NCMOperationToFileMap","*"));
        sq.addSelectColumn(new Column("NCMOperationTimeout","*"));
        Join join1 = new Join("NCMOperation","NCMOperationToFileMap",new String[]{"OPERATIONID"},new String[]{"OPERATIONID"},Join.INNER_JOIN);
        sq.addJoin(join1);
        Join join2 = new Join("NCMOperation","NCMResourcesOperation",new String[]{"OPERATIONID"},new String[]{"OPERATIONID"},Join.INNER_JOIN);
        sq.addJoin(join2);
        Join join3 = new Join("NCMOperation","NCMOperationTimeout",new String[]{"OPERATIONID"},new String[]{"OPERATIONID"},Join.INNER_JOIN);
        sq.addJoin(join3);
        Criteria cri1 = new Criteria(new Column("NCMOperation","OPERATIONTYPE"),operationType,QueryConstants.EQUAL);
        Criteria cri2 = new Criteria(new Column("NCMResourcesOperation","RESOURCEID"),resourceId,QueryConstants.EQUAL);
        Criteria cri = cri1.and(cri2);
        sq.setCriteria(cri);
        DataObject operationInfoDO = persistence.get(sq);
        logger.finest("DataObject containing file type & operation name info for the operation type "+operationType+" is :"+operationInfoDO);
        long totalTimeout=0;
        for(Iterator it=operationInfoDO.getRows("NCMOperation");it.hasNext();){
            Row operationRow = (Row)it.next();
            Row pkRow = new Row("NCMOperationToFileMap");
            Object operationId=operationRow.get("OPERATIONID");
            pkRow.set("OPERATIONID",operationId);
            // Only the first file-type row of an operation is used, so an operation mapped to two
            // file types runs for one of them only.
            Row fileTypeRow=operationInfoDO.getFirstRow("NCMOperationToFileMap",pkRow);
            String operationName = (String)operationRow.get("OPERATIONNAME");
            String fileType = (String)fileTypeRow.get("FILETYPE");
            // Operation names are the map keys, so a repeated name keeps the file type of the last
            // row seen.
            map.put(operationName,fileType);
            
            Row timeoutRowPK = new Row("NCMOperationTimeout");
            timeoutRowPK.set("OPERATIONID",operationId);
            Row timeoutRow = operationInfoDO.getFirstRow("NCMOperationTimeout",timeoutRowPK);
            // Example: operations with timeouts 60000 and 90000 give TotalTimeout 150000; with no
            // operations it stays 0, which setInprogressStatus turns into ENDTIME 0.
            totalTimeout+=((Long)timeoutRow.get("TIMEOUT")).longValue();
            
        }
        HashMap returnMap = new HashMap();
        returnMap.put(OPERATIONDETAILS_KEY,map);
        returnMap.put("TotalTimeout",new Long(totalTimeout));
        logger.finest("HashMap containing operationName to fileType mapping is "+returnMap);
        return returnMap;
    }
  
    
  
    /**
     * Updates the validity of the Credential Entry in NCMCredentialValidity.
     * @param resourceId
     * @param newValue
     * @throws Exception
     */
    public void updateCredentialValidity(Long resourceId,boolean newValue)throws Exception{
        // Loads the resource's NCMCredentialValidity row, sets VALIDITY and writes it back through
        // the shared persistence; no state workflow runs here.
        Row row = new Row("NCMCredentialValidity");
        row.set("RESOURCEID",resourceId);
        DataObject dataObject = persistence.get("NCMCredentialValidity", row);
        dataObject.set("NCMCredentialValidity", "VALIDITY", new Boolean(newValue));
        persistence.update(dataObject);
    }
    /**
     * Caller of this method must handle the Runtime and non runtime Exceptions
     * This method begins the transaction but caller of this method must commit/rollback
     * the transaction depending on whether any exception is thrown or not. 
     * @throws Exception likely if propagated from begin call
     */
    public void beginTransaction()throws Exception{
        // Opens a transaction on the DataAccess transaction manager; the caller must pair it with
        // commitTransaction or rollbackTransaction.
        DataAccess.getTransactionManager().begin();
    }
    /**
     * Caller of this method must handle the Runtime and non runtime Exceptions
     * This method will commit the transaction.This method must be called only for the
     * transaction started by this class.
     * @throws Exception
     */
    public void commitTransaction()throws Exception{
        DataAccess.getTransactionManager().commit();
    }
    /**
     * This method will roll back the transaction by catching all the
     * exceptions that may be thrown from rollback() call of the relational
     * persistence. So as to relieve the caller of this method from
     * catching & handling all the runtime/non runtime exceptions this 
     * method is provided.
     */
    public void rollbackTransaction(){
        try{
            // Exceptions from rollback are logged at WARNING and swallowed, so this can be called
            // from a catch or finally block without hiding the first error.
            DataAccess.getTransactionManager().rollback();
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception in Rollingback transaction.. ",e);
        }
    }
    /**
     * This method checks whether a new operation can be started with the status of resource & operation
     * If check fails, NCMException is thrown.
     * @param resourceId
     * @throws Exception
     */
    public void performStatusCheck(Long resourceId)throws Exception{
        // The license flag is tested first, so a violation throws code 10004 before the database
        // is read.
        checkLC();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("NCMResourceStateHolder"));
        selectQuery.addSelectColumn(new Column("NCMResourceStateHolder","*"));
        selectQuery.addSelectColumn(new Column("NCMOperationStateHolder", "*"));
        Join join1 = new Join("NCMResourceStateHolder","NCMOperationStateHolder",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
        selectQuery.addJoin(join1);
        Criteria cri1 = new Criteria(new Column("NCMResourceStateHolder","RESOURCEID"),resourceId,QueryConstants.EQUAL);
        selectQuery.setCriteria(cri1);
        // A resource with no state rows gives an empty result and passes the check without error.
        DataObject dataObject = persistence.get(selectQuery);
        for(Iterator itr=dataObject.getRows("NCMResourceStateHolder");itr.hasNext();){
            Row rsh = (Row)itr.next();
            String statusValue = (String)rsh.get("STATUS");
            // For a READY device the paired operation row decides: INPROGRESS with ENDTIME still
            // ahead throws 10003, INPROGRESS past ENDTIME is logged and allowed, any other status
            // passes. Example: ENDTIME set to now+60000 ten seconds ago throws, while ENDTIME 0,
            // as written after completion or for a zero timeout, counts as elapsed.
            if(statusValue.equals(RESOURCESTATEHOLDER_READY)){
                
                Row osh = dataObject.getRow("NCMOperationStateHolder",rsh);
                String operationStatus = (String)osh.get("OPERATIONSTATUS");
                String operationType = (String)osh.get("OPERATIONTYPE");
                long endTime = ((Long)osh.get("ENDTIME")).longValue();        
                boolean timeElapsed = System.currentTimeMillis()>endTime;
                if(operationStatus.equals(INPROGRESS)){
                    
                    if(timeElapsed){
                        logger.severe("Previous operation "+operationType+" is taking more time to execute than it's" +
                        " alloted time. Starting new Operation by ignoring previous operation");
                    }else{
                        throw new NCMException("Already operaton "+operationType+" is in progress. Try this operation later",10003);
                    }
                }
            }else if(statusValue.equals(RESOURCESTATEHOLDER_NOTREADY)){
                throw new NCMException("Credential Values not given for the resource.",10001);
            }else if(statusValue.equals(RESOURCESTATEHOLDER_DISABLED)){
                throw new NCMException("Enable device before doing Configuration Operation",10002);
            }
        }
        
    }
    
    public List performStatusCheck(List resourceIdList) throws Exception {
        // Converts to an array, filters it through the array overload and returns a fixed-size
        // list backed by the resulting array.
        Long resourceIdArray[] = (Long[])resourceIdList.toArray(new Long[resourceIdList.size()]);
        resourceIdArray = performStatusCheck(resourceIdArray); 
        return Arrays.asList(resourceIdArray);
    }
    /**
     * Resources that are not READY are dropped from the result without an error. One resource with
     * an unexpired in-progress operation fails the whole batch. An expired in-progress resource is
     * logged and returned, as the single-resource check lets it start.
     */
    public Long[] performStatusCheck(Long[]  resourceIds)throws Exception{
        
        checkLC();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("NCMResourceStateHolder"));
        selectQuery.addSelectColumn(new Column("NCMResourceStateHolder","*"));
        selectQuery.addSelectColumn(new Column("NCMOperationStateHolder", "*"));
        Join join1 = new Join("NCMResourceStateHolder","NCMOperationStateHolder",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
        selectQuery.addJoin(join1);
        Criteria cri1 = new Criteria(new Column("NCMResourceStateHolder","RESOURCEID"),resourceIds,QueryConstants.IN);
        // Only READY devices are fetched, which is how non-READY ones drop out of the result
        // silently.
        Criteria cri2 = new Criteria(new Column("NCMResourceStateHolder","STATUS"),RESOURCESTATEHOLDER_READY,QueryConstants.EQUAL);
        selectQuery.setCriteria(cri1.and(cri2));
        DataObject dataObject = persistence.get(selectQuery);
        ArrayList toReturn = new ArrayList();
        for(Iterator itr=dataObject.getRows("NCMResourceStateHolder");itr.hasNext();){
            Row rsh = (Row)itr.next();
            Row osh = dataObject.getRow("NCMOperationStateHolder",rsh);
            String operationStatus = (String)osh.get("OPERATIONSTATUS");
            String operationType = (String)osh.get("OPERATIONTYPE");
            long endTime = ((Long)osh.get("ENDTIME")).longValue();        
            boolean timeElapsed = System.currentTimeMillis()>endTime;
            // One unexpired in-progress device throws for the whole batch, so none of the others
            // are returned.
            if(operationStatus.equals(INPROGRESS)){
                
                if(timeElapsed){
                    logger.severe("Previous operation "+operationType+" is taking more time to execute than it's" +
                    " alloted time. Starting new Operation by ignoring previous operation");
                    toReturn.add(rsh.get("RESOURCEID"));
                }else{
                    throw new NCMException("Already operaton "+operationType+" is in progress. Try this operation later",10003);
                }
            }else{
                toReturn.add(rsh.get("RESOURCEID"));
            }
            
        }
        return (Long[])toReturn.toArray(new Long[toReturn.size()]);
    }
    /**
     * Checks if the given resource is ready for Backup now
     *  
     * @param resourceIds
     * @return The subset of the resourceIds, passed, for which Device is ready for backup.
     * @throws Exception
     */
    public Long[] performStatusCheckForScheduleBackup(Long[]  resourceIds)throws Exception{
    	
    	// Unlike performStatusCheck, a device with an unexpired in-progress operation is skipped
    	// with a warning instead of failing the batch. Example: for ids 1, 2 and 3 where 2 is
    	// DISABLED and 3 is running with a future ENDTIME, only 1 is returned.
    	checkLC();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("NCMResourceStateHolder"));
        selectQuery.addSelectColumn(new Column("NCMResourceStateHolder","*"));
        selectQuery.addSelectColumn(new Column("NCMOperationStateHolder", "*"));
        Join join1 = new Join("NCMResourceStateHolder","NCMOperationStateHolder",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
        selectQuery.addJoin(join1);
        Criteria cri1 = new Criteria(new Column("NCMResourceStateHolder","RESOURCEID"),resourceIds,QueryConstants.IN);
        Criteria cri2 = new Criteria(new Column("NCMResourceStateHolder","STATUS"),RESOURCESTATEHOLDER_READY,QueryConstants.EQUAL);
        selectQuery.setCriteria(cri1.and(cri2));
        DataObject dataObject = persistence.get(selectQuery);
        ArrayList toReturn = new ArrayList();
        for(Iterator itr=dataObject.getRows("NCMResourceStateHolder");itr.hasNext();){
            Row rsh = (Row)itr.next();
            Row osh = dataObject.getRow("NCMOperationStateHolder",rsh);
            String operationStatus = (String)osh.get("OPERATIONSTATUS");
            String operationType = (String)osh.get("OPERATIONTYPE");
            long endTime = ((Long)osh.get("ENDTIME")).longValue();        
            boolean timeElapsed = System.currentTimeMillis()>endTime;
            Long rid = (Long)rsh.get("RESOURCEID");
            if(operationStatus.equals(INPROGRESS) && (!timeElapsed)){
                    
                    logger.warning("It seems Previous operation "+operationType+" is in progress for Resource "+rid+" so " +
                    		" skipping the current operation");
                
            }else{
                toReturn.add(rid);
            }
            
        }
        return (Long[])toReturn.toArray(new Long[toReturn.size()]);    	
    }
  
    /**
     * Marks the devices with a fixed 60000 ms window; the operation name is written as the
     * OPERATIONTYPE value without looking up its type.
     */
    public void setInprogressStatusForOperation(Long[] resourceIds,String invokedBy,String operationName)throws Exception{
      long timeout = 60000;
      String newStatus = DeviceMgmtUtils.INPROGRESS;
      setInprogressStatus(resourceIds,operationName,newStatus,invokedBy,timeout);
    }
    private  void setInprogressStatus(Long resourceId,String operationName,String newStatus,String invokedBy,long timeout)throws Exception{
        setInprogressStatus(new Long[]{resourceId},operationName,newStatus,invokedBy,timeout);
    }
    
    /**
     * Loads the state rows of all given resources in one query and sets type, status, invoker,
     * PRE_OPERATION nature and end time on them; no row is created for a resource that has none.
     */
    public void setInprogressStatus(Long[] resourceIds,String operationType,String newStatus,String invokedBy,long timeout)throws Exception{
    
        SelectQuery sq = new SelectQueryImpl(new Table("NCMOperationStateHolder"));
        sq.addSelectColumn(new Column("NCMOperationStateHolder", "*"));
        Criteria cri = new Criteria(new Column("NCMOperationStateHolder", "RESOURCEID"),resourceIds,QueryConstants.IN);
        sq.setCriteria(cri);
        DataObject dataObject = persistence.get(sq);
        dataObject.set("NCMOperationStateHolder", "OPERATIONTYPE", operationType);
        dataObject.set("NCMOperationStateHolder", "OPERATIONSTATUS", newStatus);
        dataObject.set("NCMOperationStateHolder", "INVOKEDBY", invokedBy);
        dataObject.set("NCMOperationStateHolder", "OPERATIONNATURE", DeviceMgmtUtils.PRE_OPERATION);
        // A zero timeout gives ENDTIME 0, which the state checks treat as already elapsed;
        // otherwise ENDTIME is now plus timeout, so 300000 gives a five-minute window.
        Long timeoutObj = timeout==0?new Long(0):new Long(System.currentTimeMillis()+timeout);
        dataObject.set("NCMOperationStateHolder", "ENDTIME", timeoutObj);
        
        // The update runs on an executor thread through persistenceNT, and this thread blocks on
        // get until it finishes.
        NCMAsyncDOUpdateTaskInNewTxn timerTask=new NCMAsyncDOUpdateTaskInNewTxn(dataObject);
        ScheduledFuture scheduledFuture=
            (ScheduledFuture)NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 0,TimeUnit.MILLISECONDS);
        // A failed update is rethrown to this caller by isThereAnyException; unlike
        // setOperationStatus, no rollback mark is set here.
        try{
            Future future=(Future)scheduledFuture.get();
            //Done so that exceptions if thrown
            //from thread is handled here itself.
            //The parent transaction is not marked for rollback here.
            if(timerTask.isThereAnyException());
            
        }catch(Exception e){
            throw e;
        }
      
    }
    //Updates the operation state in a new transaction
    class NCMAsyncDOUpdateTaskInNewTxn implements Runnable{
        
        /**
         * The data to write, the outcome flag and the captured exception, read through
         * isThereAnyException after the executor has run the task.
         */
        private DataObject dataObject=null;
        private boolean isSuccess=false;
        private Exception ex=null;
        public NCMAsyncDOUpdateTaskInNewTxn(DataObject passedDO){
            this.dataObject=passedDO;
        }
        public void run(){        
                try{
                persistenceNT.update(dataObject);
                isSuccess=true;
                }catch(Exception e){
                    isSuccess=false;
                    ex=e;
                    logger.log(Level.SEVERE,"Exception in NCMOperationStatusSetTask class",e);
                }
             
        }
        /**
         * After run it throws the captured exception on failure and returns false on success;
         * before run it returns true.
         */
        public boolean isThereAnyException()throws Exception{
            if(!isSuccess && ex!=null)
                throw ex;
            return !isSuccess;
        }
    }
    /**
     * Runs the status write on an executor thread and waits for it. An NCMException such as 20020
     * is rethrown here; any other failure is swallowed by the task and only marks the caller's
     * transaction rollback-only.
     */
    public void setOperationStatus(Long resourceId,String operationType,String newStatus,String invokedBy,
            String operationNature)throws Exception{
        NCMOperationStatusSetTask timerTask=new NCMOperationStatusSetTask(resourceId,operationType,newStatus,invokedBy,operationNature);
        ScheduledFuture scheduledFuture=
            (ScheduledFuture)NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 0,TimeUnit.MILLISECONDS);
        Future future=(Future)scheduledFuture.get();
         //Done so that exceptions if thrown
        //from thread is handled here itself.
        if(timerTask.isThereAnyException())
            //The status update failed, so the parent transaction is marked for rollback
            DataAccess.getTransactionManager().setRollbackOnly();
    }
    
    /**
     * Carries the arguments of setOperationStatus to the executor thread; run records every
     * failure in isSuccess but keeps only an NCMException for rethrow.
     */
    class NCMOperationStatusSetTask implements Runnable{
        
        Long resourceId=null;
        String operationType=null;
        String newStatus=null;
        String invokedBy=null;
        String operationNature=null;
        boolean isSuccess=false;
        Exception ex=null;
        public NCMOperationStatusSetTask(Long resourceId,String operationType,String newStatus,String invokedBy,String operationNature){
            this.resourceId=resourceId;
            this.operationType=operationType;
            this.newStatus=newStatus;
            this.invokedBy=invokedBy;
            this.operationNature=operationNature;
        }
        public void run(){
            try{
                setOperationStatus_WorkOnSameThread(resourceId,operationType,newStatus,invokedBy,operationNature);
                isSuccess=true;
            }catch(Exception e){
                isSuccess=false;
                if (e instanceof NCMException) {
                	ex=e;
                }
                logger.log(Level.SEVERE,"Exception in NCMOperationStatusSetTask class",e);
            }
        }
        /**
         * Throws the kept NCMException, returns true for any other failure and false on success.
         */
        public boolean isThereAnyException()throws NCMException{
            if(!isSuccess && ex!=null)
                throw (NCMException)ex;
            return !isSuccess;
        }
    }
    /**
     * Final-status write for one resource: a row already INTERRUPTED throws 20020 with nothing
     * written, otherwise ENDTIME is reset to 0 so the device no longer counts as busy.
     */
    public void setOperationStatus_WorkOnSameThread(Long resourceId,String operationType,String newStatus,String invokedBy,
            String operationNature)throws Exception{
        Row row = new Row("NCMOperationStateHolder");
        row.set("RESOURCEID",resourceId);
        DataObject dataObject = persistence.get("NCMOperationStateHolder", row);
        String prevOperationState = (String) dataObject.getFirstValue("NCMOperationStateHolder", 
        		"OPERATIONSTATUS");
        if (prevOperationState.equals(DeviceMgmtUtils.INTERRUPTED)) {
        	throw new NCMException("Operation already interrupted. Returning..", 20020);
        }
        dataObject.set("NCMOperationStateHolder", "OPERATIONTYPE", operationType);
        dataObject.set("NCMOperationStateHolder", "OPERATIONSTATUS", newStatus);
        dataObject.set("NCMOperationStateHolder", "INVOKEDBY", invokedBy);
        dataObject.set("NCMOperationStateHolder", "OPERATIONNATURE", operationNature);
        dataObject.set("NCMOperationStateHolder", "ENDTIME",new Long(0));
        // Every success stamps LASTOPERATIONTIME; the backup, change-tracking, copy-to-startup and
        // upload types, compared without case, also stamp LASTBACKUPOPERATIONTIME.
        if (newStatus.equals(SUCCESS)) {
        	dataObject.set("NCMOperationStateHolder", "LASTOPERATIONTIME",
        			new Long(System.currentTimeMillis()));
        	if (operationType.equalsIgnoreCase(DeviceMgmtUtils.BACKUP_OPERATION_TYPE) || 
        			operationType.equalsIgnoreCase("EnableChangeTracking") ||
        			operationType.equalsIgnoreCase("DisableChangeTracking") ||
        			operationType.equalsIgnoreCase(DeviceMgmtUtils.COPY_RUNNING_TO_STARTUP) ||
        			operationType.equalsIgnoreCase(DeviceMgmtUtils.UPLOAD_OPERATION_TYPE)) {
        		dataObject.set("NCMOperationStateHolder", "LASTBACKUPOPERATIONTIME",
            			new Long(System.currentTimeMillis()));

        	}
        }

        persistenceNT.update(dataObject);
        //Record the backup status of the resource
        if (operationType.equals(BACKUP_OPERATION_TYPE)) {
        	SelectQuery sq = new SelectQueryImpl(new Table("NCMBackupStateHolder"));
        	sq.addSelectColumn(new Column("NCMBackupStateHolder","*"));
        	Criteria cri = new Criteria(new Column("NCMBackupStateHolder","RESOURCEID"),resourceId,QueryConstants.EQUAL);
        	sq.setCriteria(cri);
        	DataObject bshDO=persistence.get(sq);
        	if (bshDO.isEmpty()) {
            	Row bshRow = new Row("NCMBackupStateHolder");
            	bshRow.set("RESOURCEID",resourceId);
            	bshRow.set("BACKUP_STATUS",newStatus);
            	bshRow.set("TIMESTAMP",new Timestamp(System.currentTimeMillis()));
            	bshDO.addRow(bshRow);
            }else {
            	Row bshRow=bshDO.getFirstRow("NCMBackupStateHolder");
            	bshRow.set("BACKUP_STATUS",newStatus);
            	bshRow.set("TIMESTAMP",new Timestamp(System.currentTimeMillis()));
            	bshDO.updateRow(bshRow);
            }
            persistenceNT.update(bshDO);
        }
    }
    
    /**
     * Errors anywhere in this method are logged and swallowed, so writing the audit never fails
     * because of bulk tracking.
     */
    private void updateBulkExecutionStatus(Long bulkExecutionId,Long resourceId,DataObject auditDO){
        try{
            // Null, zero and negative ids are ignored; the upload entry points pass -1 when no
            // bulk execution applies.
            if(bulkExecutionId==null || bulkExecutionId <=0) {
            	return;
            }
            
            logger.finest("Updating BulkExecution status for "+bulkExecutionId+" for Resource "+resourceId);
            
            Object auditId = auditDO.getFirstValue("NCMOperationAudit", "OPERATION_AUDIT_ID");
    
            Row pk = new Row("NCMBulkExecutionStatus");
            pk.set("EXECUTION_ID", bulkExecutionId);
            pk.set("RESOURCEID", resourceId);
            DataObject bulkDO = persistence.get("NCMBulkExecutionStatus", pk);
            // The device's own entry is marked COMPLETED and linked to the new audit row before
            // the remaining entries are counted.
            bulkDO.set("NCMBulkExecutionStatus", "STATUS", "COMPLETED");
            bulkDO.set("NCMBulkExecutionStatus", "AUDIT_ID", auditId);
            persistenceNT.update(bulkDO);
           
            // Counts this execution's entries not yet COMPLETED through a direct RelationalAPI
            // query whose dataset and connection are closed in finally.
            SelectQuery sq = new SelectQueryImpl(new Table("NCMBulkExecutionStatus"));
            Column col = new Column("NCMBulkExecutionStatus","EXECUTION_ID");
            col = col.count();
            sq.addSelectColumn(col);
            Criteria cri1 = new Criteria(new Column("NCMBulkExecutionStatus", "STATUS"), "COMPLETED", QueryConstants.NOT_EQUAL);
            Criteria cri2 = new Criteria(new Column("NCMBulkExecutionStatus", "EXECUTION_ID"),bulkExecutionId, QueryConstants.EQUAL);
            sq.setCriteria(cri1.and(cri2));
            long countValue = -1;
            DataSet ds = null;
            Connection conn = null;
            try{
                RelationalAPI relapi = RelationalAPI.getInstance();
                conn = relapi.getConnection();
                ds = relapi.executeQuery(sq,conn);
                logger.finest(relapi.getSelectSQL(sq));
                if(ds.next()){
                    countValue = ((Integer)ds.getValue(1)).intValue();
                }
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception in querying for count of NCMBULKEXECUTIONSTATUS",e);
            }finally{
                NCMServerUtil.closeDataSet(ds);
                NCMServerUtil.closeConnection(conn);
            }
            // Only a count of exactly 0 closes the whole execution; a failed count leaves -1 and
            // the execution stays open. Example: with three devices, the third completion sees 0
            // and sets STATUS COMPLETED and END_TIME.
            if(countValue==0){
                //All resources of the bulk execution are completed
                Row pkRow = new Row("NCMBulkExecution");
                pkRow.set("EXECUTION_ID",bulkExecutionId);
                DataObject dataObj = persistence.get("NCMBulkExecution",pkRow);
                dataObj.set("NCMBulkExecution","STATUS","COMPLETED");
                dataObj.set("NCMBulkExecution","END_TIME",new Timestamp(System.currentTimeMillis()));
                persistenceNT.update(dataObj);
                logger.finest("status of NCMBULKEXECUTION updated as "+dataObj);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception in updating BulkExecution status ",e);
        }
    }
    /**
     * Timeout in milliseconds of the named operation, taken from the first NCMOperationTimeout row
     * joined to it.
     */
    public long getTimeoutForOperation(String operationName)throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table("NCMOperationTimeout"));
        sq.addSelectColumn(new Column("NCMOperationTimeout", "*"));
        Join join1 = new Join("NCMOperationTimeout","NCMOperation",new String[]{"OPERATIONID"},new String[]{"OPERATIONID"},Join.INNER_JOIN);
        sq.addJoin(join1);
        Criteria cri = new Criteria(new Column("NCMOperation", "OPERATIONNAME"), operationName, QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject dataObject = persistence.get(sq);
        return ((Long)dataObject.getFirstValue("NCMOperationTimeout","TIMEOUT")).longValue();
    }
    /**
     * This method should be called for any insertion/modification of NCMConfigFileVersion
     * @param resourceId
     * @throws Exception
     */
    public void updateConfigConflictEntry(Long resourceId,String personality)throws Exception{
        
        // Ensures the resource has a conflict row, created with ISCONFLICT false, before the flag
        // is computed.
        Criteria conflictCriteria = new Criteria(new Column("NCMResourcesConfConflict","RESOURCEID"),resourceId,QueryConstants.EQUAL);
        DataObject confConflictDO=persistence.get("NCMResourcesConfConflict", conflictCriteria);
        if(confConflictDO.isEmpty()){
            //The conflict entry may be missing, so create it
            Row row=new Row("NCMResourcesConfConflict");
            row.set("RESOURCEID",resourceId);
            row.set("ISCONFLICT",new Boolean(false));
            confConflictDO.addRow(row);
            confConflictDO=persistence.update(confConflictDO);
        }
        //Get FileIds corresponding to the Running & Startup && its Corresponding max version
        SelectQuery sq = new SelectQueryImpl(new Table("NCMConfigFileMaxVersion"));
        sq.addSelectColumn(new Column("NCMConfigFileMaxVersion","*"));
        Join join1 = new Join("NCMConfigFileMaxVersion","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
        sq.addJoin(join1);
        Join join2 = new Join("NCMConfigFile","NCMResourceConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
        sq.addJoin(join2);
        Join join3= new Join("NCMResourceConfigFile","NCMResourcesConfConflict",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
        sq.addJoin(join3);
        Criteria cri1 = new Criteria(new Column("NCMResourceConfigFile","RESOURCEID"),resourceId,QueryConstants.EQUAL);
        Criteria cri2 = new Criteria(new Column("NCMConfigFile","FILE_TYPE"),new String[]{FILETYPE_RUNNING,FILETYPE_STARTUP},QueryConstants.IN);
        sq.setCriteria(cri1.and(cri2));
        DataObject dataObject=persistence.get(sq);
        logger.finest("DataObject containing maxversion and fileid for the resourceId "+resourceId+" is "+dataObject);
        // With no files, or only one of the two, the method returns and leaves the flag as it was.
        if(dataObject.isEmpty()){
         	return;
        }
        Iterator it = dataObject.getRows("NCMConfigFileMaxVersion");
        //There can be atmost two files
        Row firstRow =(Row) it.next();
        Row secondRow = null;
        if(it.hasNext()){
             secondRow = (Row)it.next();
        }else{
        	return;
        }
        byte[] firstFileContent =versionUtils.getFileContentsForVersionId((Long)firstRow.get("MAX_VERSION_ID"));
        byte[] secondFileContent = versionUtils.getFileContentsForVersionId((Long)secondRow.get("MAX_VERSION_ID"));
        // Both files are diffed under the same personality; a conflict is reported when the two
        // marker vectors differ in any position or in length.
        HashMap diffMap = VersionUtils.getDiff(firstFileContent,secondFileContent,personality,personality);
        Vector firstDiff = (Vector)diffMap.get("firstDiff");
        Vector secondDiff = (Vector)diffMap.get("secondDiff");
        boolean isConflict = !Arrays.equals(firstDiff.toArray(),secondDiff.toArray());
        //If the diff markers are equal, a conflict is still reported when
        //either file has a "3" marker
        if(!isConflict){
            if(firstDiff.contains("3") ||
                    secondDiff.contains("3")){
                isConflict = true;
            }
        }        
        confConflictDO.set("NCMResourcesConfConflict", "ISCONFLICT",new Boolean(isConflict));
        logger.finest("DO containing NCMResourcesConfConflict information to be updated in DB is "+confConflictDO);
        persistence.update(confConflictDO);
    }
    /**
     * Names of every operation linked to the resource, of any type, in result order.
     */
    public List getSupportedOperations(Long resourceId)throws Exception{
        
        SelectQuery sq = new SelectQueryImpl(new Table("NCMOperation"));
        sq.addSelectColumn(new Column("NCMOperation", "*"));
        Join join1 = new Join("NCMOperation","NCMResourcesOperation",new String[]{"OPERATIONID"},new String[]{"OPERATIONID"},Join.INNER_JOIN);
        sq.addJoin(join1);
        Criteria cri = new Criteria(new Column("NCMResourcesOperation", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject dobj = persistence.get(sq);
        
        List list = new ArrayList();
        for(Iterator itr=dobj.getRows("NCMOperation");itr.hasNext();){
            list.add(((Row)itr.next()).get("OPERATIONNAME"));
        }
        return list;
    }
 
    //Returns the lazily created singleton instance of this class.
    public static synchronized DeviceMgmtUtils getInstance()throws Exception{
        // Synchronized so concurrent first calls build one instance; init then loads the
        // persistence handles, helpers and the license flag.
        if(deviceMgmtUtils==null){
            deviceMgmtUtils = new DeviceMgmtUtils();
            deviceMgmtUtils.init();
        }
        return deviceMgmtUtils;
    }
    /**
     * Shared end step for every workflow started here, called by the synchronous paths with -1 or
     * 1 and by ConfigExecutionWFResultListener with the engine's error code. Failures inside its
     * main block are logged rather than thrown, and the audit in finally is still written.
     */
    private void postExecutionRoutine(WorkFlowMessage wfMessage,long errorCode)throws Exception{
      
        ObjectStore objectStore = wfMessage.getObjectStore();
        String wfName = wfMessage.getWorkFlowName();
        HashMap ncmDataMap = ( HashMap ) objectStore.getObject( "NCM_DATA" );
        String operationType = (String)wfMessage.getTemplateData(wfName, "OPERATIONTYPE");
        String operationResult="";
        String operationName = "";
        String auditOperationName = "";
        String auditMsg = "";
        String personality;
        Long resourceId = null;
        String invokedBy = null;
        Long bulkExecutionId = null;
        try{ 
            resourceId = (Long) ncmDataMap.get( "RESOURCEID" );
            invokedBy =( String ) ncmDataMap.get( "INVOKED_BY" );
            bulkExecutionId = (Long)ncmDataMap.get("BULKEXECUTIONID");
            
            // Personality is read first because the conflict update at the end needs it.
            personality = NCMServerUtil.getPersonality(resourceId);
            String operationNature=(String)objectStore.getObject("OPERATION_NATURE");
            
            // Backup and Upload use the display name of the type for both the status row and the
            // audit; the named operations below resolve their NCMOperation type for the status row
            // and use the operation's display name for the audit.
            if(operationType.equals(BACKUP_OPERATION_TYPE)){
                operationName=NCMServerUtil.getDisplayNameOfOperationType(operationType);
                auditOperationName = operationName;
            }else if(operationType.equals(UPLOAD_OPERATION_TYPE)){
                operationName = NCMServerUtil.getDisplayNameOfOperationType(operationType);
                auditOperationName = operationName;
            }else if (operationType.equals(DeviceMgmtUtils.COPY_RUNNING_TO_STARTUP)){
                operationName = getOperationTypeForOperationName(operationType);
                auditOperationName = NCMServerUtil.getDisplayNameOfOperationName(operationType);
            }else if (operationType.equals(DeviceMgmtUtils.SYSLOG_TRACKING_ENABLE_OPERATION_NAME) || 
            		operationType.equals(DeviceMgmtUtils.SYSLOG_TRACKING_DISABLE_OPERATION_NAME) ){
                
                operationName = getOperationTypeForOperationName(operationType);
                auditOperationName = NCMServerUtil.getDisplayNameOfOperationName(operationType);
            }else if (operationType.equals(DeviceMgmtUtils.SNMP_CONFIGURATION_OPERATION_NAME) ||
            		operationType.equals(DeviceMgmtUtils.SYSLOG_CONFIGURATION_OPERATION_NAME) ){
            	operationName = getOperationTypeForOperationName(operationType);
                auditOperationName = NCMServerUtil.getDisplayNameOfOperationName(operationType);
            }else if (operationType.equals(DeviceMgmtUtils.HARDWARE_FETCH_OPERATION_NAME)) {
            	operationName = getOperationTypeForOperationName(operationType);
                auditOperationName = NCMServerUtil.getDisplayNameOfOperationName(operationType);	
            }else if (operationType.equals(DeviceMgmtUtils.SCRIPT_EXECUTION_OPERATION_NAME)) {
            	operationName = getOperationTypeForOperationName(operationType);
                auditOperationName = NCMServerUtil.getDisplayNameOfOperationName(operationType);            
            }else{
                logger.severe("Unknown OperationType received :"+operationType);
            }
            // -1 is the success marker; anything else, 1 from a synchronous path or an error code
            // from the engine, counts as failure.
            if(errorCode==-1){
                operationResult = SUCCESS;
            	if(operationType.equals(BACKUP_OPERATION_TYPE)){
                    auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.BACKUP_SUCCESS_MESSAGE", new Object[0]);
                }else if(operationType.equals(UPLOAD_OPERATION_TYPE)){
                    auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.UPLOAD_SUCCESS_MESSAGE", new Object[0]);
                }else if (operationType.equals(DeviceMgmtUtils.COPY_RUNNING_TO_STARTUP)){
                    auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.COPY_RUNNING_TO_STARTUP_AUDIT_SUCCESS_MSG", new Object[0]);
                }else if (operationType.equals(DeviceMgmtUtils.SYSLOG_TRACKING_ENABLE_OPERATION_NAME)){
                    auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.SYSLOG_TRACKING_ENABLE_AUDIT_SUCCESS_MSG", new Object[0]);
                }else if (operationType.equals(DeviceMgmtUtils.SYSLOG_TRACKING_DISABLE_OPERATION_NAME)){
                    auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.SYSLOG_TRACKING_DISABLE_AUDIT_SUCCESS_MSG", new Object[0]);
                }else if (operationType.equals(DeviceMgmtUtils.SNMP_CONFIGURATION_OPERATION_NAME)) {
                	auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.SNMP_CONFIGURATION_AUDIT_SUCCESS_MSG", new Object[0]);
                }else if (operationType.equals(DeviceMgmtUtils.SYSLOG_CONFIGURATION_OPERATION_NAME)) {
                	auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.SYSLOG_CONFIGURATION_AUDIT_SUCCESS_MSG", new Object[0]);
                }else if (operationType.equals(DeviceMgmtUtils.SCRIPT_EXECUTION_OPERATION_NAME)) {
                	auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.SCRIPT_EXECUTION_AUDIT_SUCCESS_MSG", new Object[0]);
                }else if (operationType.equals(DeviceMgmtUtils.HARDWARE_FETCH_OPERATION_NAME)) {
                	auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.HWFETCH_EXECUTION_AUDIT_SUCCESS_MSG", new Object[0]);
                }else{
                    logger.severe("Unknwon Operation type in PostExecution Routine");
                }
            }else{ 
                
                //errorCode may be 1 or some other error number from NCMException
                operationResult = FAILURE;
                
                //depending on the operationNature change the failure message
                if(operationNature.equals(DeviceMgmtUtils.MAIN_OPERATION)){
                    auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.MAIN_OPERATION_FAILURE_MESSAGE", new Object[0]);
                }else if(operationNature.equals(DeviceMgmtUtils.PRE_OPERATION)){
                    auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.PRE_OPERATION_FAILURE_MESSAGE", new Object[0]);
                }else if(operationNature.equals(DeviceMgmtUtils.POST_OPERATION)){
                    auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.POST_OPERATION_FAILURE_MESSAGE", new Object[0]);
                }
                // A PARTIAL_CONFIGURATION flag left by the workflow overrides the nature-based
                // message.
                Object partialConfigObj = objectStore.getObject("PARTIAL_CONFIGURATION");
                boolean isPartialConfigBackupError = (partialConfigObj==null)?false:
                	((Boolean)partialConfigObj).booleanValue();
                if (isPartialConfigBackupError) {
                	auditMsg =
                		I18N.getMsg("ncm.DeviceMgmtUtils.PARTIAL_CONFIG_FAILURE_MESSAGE", new Object[0]) + ".";
                } 

            }
            logger.finest("Going to set status of operation "+operationName+" as "+operationResult);
            // The copy-to-startup outcome is also kept in configSyncResultMap by resource id for
            // readers outside this routine.
            if (operationType.equals(DeviceMgmtUtils.COPY_RUNNING_TO_STARTUP)){
            	configSyncResultMap.put(resourceId, operationResult);
            }
            
            // Code 20020 means the row was already INTERRUPTED; the transaction is marked
            // rollback-only and the exception rethrown, and the outer catch turns it into a
            // FAILURE audit.
            try {
            	setOperationStatus(resourceId,operationName,operationResult,invokedBy,operationNature);
            }catch (NCMException ncme) {
            	if (ncme.getErrorCode() == 20020) {
            		DataAccess.getTransactionManager().setRollbackOnly();
            	}
            	throw ncme;
            }
            // The conflict flag and syslog state are refreshed for every operation except hardware
            // fetch, on failure as well as success.
            if(!operationType.equals(HARDWARE_FETCH_OPERATION_NAME)){
            	logger.finest("Startup Running conflict entry will be updated for the Rsource with RESOURCEID : "+
                              resourceId );
            	updateConfigConflictEntry(resourceId,personality);
            	SyslogChangeTrackingStateChecker.getInstance().checkSyslogState(resourceId);
            }
        }catch(Exception e){
            // The routine does not rethrow, so a synchronous caller sees only the workflow's own
            // exception; the audit is switched to FAILURE with the post-operation message.
            logger.log(Level.SEVERE,"Exception in post execution routine",e);
            operationResult = FAILURE;
            auditMsg = I18N.getMsg("ncm.DeviceMgmtUtils.POST_OPERATION_FAILURE_MESSAGE", new Object[0]);
            return;
        }finally{
            // The audit is added on every exit from the try with whatever names and message were
            // reached; auditOperationName stays empty if the failure came before it was set.
            addOperationAuditAndSetBulkExecutionStatusIfAny(resourceId,auditOperationName,operationResult,invokedBy,auditMsg,
                    bulkExecutionId);
        }
    }
    /**
     * Runs the audit task on the executor and waits; the task logs its own errors and a failed
     * wait is logged here, so this method does not throw.
     */
    public void addOperationAuditAndSetBulkExecutionStatusIfAny(Long resourceId, String auditOperationName, String operationResult,
    		String invokedBy,String auditMsg,Long bulkExecutionId) {
        NCMOperationAuditAddTask timerTask=new NCMOperationAuditAddTask(resourceId,auditOperationName,
                operationResult,invokedBy,auditMsg,bulkExecutionId);
        ScheduledFuture scheduledFuture =
        (ScheduledFuture) NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 0, TimeUnit.MILLISECONDS);
    
        Future future;
        try {
            future = (Future) scheduledFuture.get();
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in adding Audit Records ",e);
        }

    }
    /**
     * Carries the audit arguments to the executor thread; the bulk update uses the id of the audit
     * row just added.
     */
    class NCMOperationAuditAddTask implements Runnable{
        
        Long resourceId=null;
        String auditOperationName=null;
        String operationResult=null;
        String invokedBy=null;
        String auditMsg=null;
        Long bulkExecutionId = null;
        public NCMOperationAuditAddTask(Long resourceId,String auditOperationName,String operationResult,String invokedBy,String auditMsg,
                Long bulkExecutionId){
            this.resourceId=resourceId;
            this.auditOperationName=auditOperationName;
            this.operationResult=operationResult;
            this.invokedBy=invokedBy;
            this.auditMsg=auditMsg;
            this.bulkExecutionId = bulkExecutionId;
            
        }
        public void run(){
            try{
               // addOperationAuditRecord returns the new audit DataObject, whose
               // OPERATION_AUDIT_ID updateBulkExecutionStatus stores on the device's bulk entry.
               DataObject auditDO =audit.addOperationAuditRecord(resourceId,auditOperationName,operationResult,invokedBy,auditMsg);
               if(bulkExecutionId!=null){
                   updateBulkExecutionStatus(bulkExecutionId,resourceId,auditDO);
               }
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception in NCMOperationAuditAddTask class",e);
            }
        }
    }
    
    /**
     * Passed to executeWorkFlowInNewTransaction on every asynchronous path of this class.
     */
    class ConfigExecutionWFResultListener implements WorkFlowResultListener{
        /**
         * This method will get called when the workflow execution is completed
         * either successfully or unsuccessfully. It runs the post execution routine,
         * which updates the operation status and the audit.
         */
        public void notifyListener(WorkFlowEvent we){
            logger.finest("ConfigExecutionWFResultListener is notified with WorkFlowEvent: "+we); 
            try{
                WorkFlowMessage wfMsg =we.getWorkFlowMessage();
                // Exceptions from the post step are logged only and do not propagate out of
                // notifyListener.
                postExecutionRoutine(wfMsg,we.getErrorCode());
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception in Handling WFResultListner",e);
            }
        }
    }
    
    /**
     * Runs the work flow that sets the device's state (READY, NOTREADY or DISABLED) from the
     * row just written: its NCMCredentialValidity or ManagedStateHolder row.
     */
    public void updateResourceState(Row row) throws Exception {
        // The row is wrapped in a new WritableDataObject under INPUTDO; the workflow runs
        // synchronously and no postExecutionRoutine, status or audit follows.
        DataObject inputDO = new WritableDataObject();
        inputDO.addRow(row);
        WorkFlowMessage wfMessage = workFlowUtil.initWorkFlow(RESOURCE_STATE_WF_NAME);
        wfMessage.getObjectStore().addObject("INPUTDO", inputDO);
        workEngine.executeWorkFlow(wfMessage);
    }

    /**
     * License flag, set by updateLCDetails at init and after each passing doLC, and read by
     * checkLC.
     */
    boolean lcViolation=false;
    /**
     * Throws code 10004 while the flag is set; it does not recount devices.
     */
    public void checkLC() throws NCMException {
        if (lcViolation) {
            throw new NCMException("Operation Not possible due to License Restriction",10004);
        }
    }
    
    /**
     * If supported number of Devices (license limit) is less than present 
     * number of devices, it is treated as License Violation, and certain actions
     * such as periodic Config Backup, Syslog Backup etc will not be allowed.
     */
    public void updateLCDetails(){
    	// Example: 25 allowed and 26 managed sets the flag, while 25 and 25 clears it. A failed
    	// count returns -1, which never exceeds the limit.
    	int noOfAllowedDevices = getLCount();
    	long countValue = getTotalNumberOfDevices();     
        
        if (countValue > noOfAllowedDevices) {
            this.lcViolation = true;
        }else{
            this.lcViolation = false;
        }
    }
    
    /**
     * Reads NumberOfDevices from the Configuration module properties: "unlimited" in any case maps
     * to Integer.MAX_VALUE, anything else goes through Integer.parseInt and throws
     * NumberFormatException if it is not a number.
     */
    public int getLCount () {
    	Properties prop=Wield.getInstance().getModuleProperties("Configuration");
        String numberOfDevicesStr=prop.getProperty("NumberOfDevices");
        int noOfAllowedDevices=0;
        if(numberOfDevicesStr.equalsIgnoreCase("unlimited")){
            noOfAllowedDevices=Integer.MAX_VALUE;
        }else{
            noOfAllowedDevices=Integer.parseInt(numberOfDevicesStr);    
        }
        return noOfAllowedDevices;
    }
    /**
     * Should be called before attempting discovery, or import of devices.
     * This is how its intended to work -, say 25 is the limit, and 10 (countValue variable) devices are
     * currently present and Discovery is attempted for 20 devices, so it will
     * be known that discovering those 20-devices would violate the License Limit.
     * @param involvedDevices is the countof devices, which we know are going to be imported, or discovered.
     * @throws Exception
     */
  public void doLC(int involvedDevices)throws Exception{
	  
	  // Example: limit 25, 20 managed and 5 incoming gives 25, which passes, while 6 incoming
	  // gives 26 and throws 10004. After passing, the flag is recomputed from the current count,
	  // without the incoming devices.
	  int noOfAllowedDevices = getLCount();
      long countValue = getTotalNumberOfDevices();     
      
	  if(countValue+involvedDevices > noOfAllowedDevices){
	      throw new NCMException("Operation Not possible due to License Restriction",10004);
	  }
      updateLCDetails();
  }
  
  public long getTotalNumberOfDevices(){
	  // Counts NCMResourcesInfo rows joined to a ManagedStateHolder row with MANAGED true, through
	  // a direct query closed in finally; returns -1 if the query fails.
	  SelectQuery sq = new SelectQueryImpl(new Table("NCMResourcesInfo"));
      Column col = new Column("NCMResourcesInfo","RESOURCEID");
      Join join = new Join("NCMResourcesInfo","ManagedStateHolder",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
      sq.addJoin(join);
      Criteria cri = new Criteria(new Column("ManagedStateHolder","MANAGED"),true,QueryConstants.EQUAL);
      sq.setCriteria(cri);
      col = col.count();
      sq.addSelectColumn(col);
      long countValue = -1;
      DataSet ds = null;
      Connection conn = null;
      try{
          RelationalAPI relapi = RelationalAPI.getInstance();
          conn = relapi.getConnection();
          ds = relapi.executeQuery(sq,conn);
          if(ds.next()){
              countValue = ((Integer)ds.getValue(1)).longValue();
          }
      }catch(Exception e){
          logger.log(Level.SEVERE,"Exception in getting device count for license details.",e);
      }finally{
          NCMServerUtil.closeDataSet(ds);
          NCMServerUtil.closeConnection(conn);
      }
      return countValue;
  }   
 
  public void setInprogressStatusForSyslogChangeTraking(Long[] resourceIds,String invokedBy, String operationName) 
  throws Exception {
	  
	  // Marks several devices for a syslog-tracking operation with that operation's own timeout
	  // and NCMOperation type; no state check is made here.
	  long timeout = getOperationTimeout(operationName);
	  String opType = getOperationTypeForOperationName(operationName);
	  setInprogressStatus(resourceIds,opType,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
  }
  
  public void configureForSyslogChangeTraking(Long resourceId,String userName,String invokedBy,
		  String operationName, HashMap userInput) throws Exception {
	  // Starts the tracking workflow asynchronously and writes no INPROGRESS mark;
	  // setInprogressStatusForSyslogChangeTraking is the method here that writes one.
	  HashMap map=new HashMap();
      map.put("RESOURCEID",resourceId);
      map.put("INVOKED_BY",invokedBy);
      map.put("USERNAME",userName);
      executeConfigExecutionWF(operationName,userInput,map,false);
  }

  public void uploadContentForConfigTemplateOperation(String operationName, Long resourceId,
		  String userName, String invokedBy, String downloadContent) throws Exception {

	  // The text to send travels in the user input map under CONTENT_TO_DOWNLOAD.
	  HashMap map=new HashMap();
      map.put("RESOURCEID",resourceId);
      map.put("INVOKED_BY",invokedBy);
      map.put("USERNAME",userName);
      long timeout = getOperationTimeout(operationName);
      HashMap userInput=new HashMap();
      userInput.put("CONTENT_TO_DOWNLOAD",downloadContent);
      // The in-progress mark is written before the workflow is started, and no status check comes
      // first.
      String opType = getOperationTypeForOperationName(operationName);
      setInprogressStatus(resourceId,opType,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
      executeConfigExecutionWF(operationName,userInput,map,false);
  }
  
  
  public void configSyncAction(Long resourceId,String userName,String invokedBy) throws Exception {
      // The workflow runs asynchronously, and its SUCCESS or FAILURE lands in configSyncResultMap
      // through postExecutionRoutine.
      String operationName = "CopyRunningToStartup";
	  HashMap map=new HashMap();
      map.put("RESOURCEID",resourceId);
      map.put("INVOKED_BY",invokedBy);
      map.put("USERNAME",userName);
      long timeout = getOperationTimeout(operationName);
      String opType = getOperationTypeForOperationName(operationName);
      setInprogressStatus(resourceId,opType,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
      executeConfigExecutionWF(operationName,null,map,false);
  }
  
  public void configSyncActionSchedule(Long resourceId,String userName,String invokedBy) throws Exception {
      String operationName = "CopyRunningToStartup";
	  HashMap map=new HashMap();
      map.put("RESOURCEID",resourceId);
      map.put("INVOKED_BY",invokedBy);
      map.put("USERNAME",userName);
      long timeout = getOperationTimeout(operationName);
      // Records the value 20 for the resource in SyncConfigFilesTask.resSyncOpStatus before the
      // mark and the workflow.
      SyncConfigFilesTask.resSyncOpStatus.put(resourceId,20);
      String opType = getOperationTypeForOperationName(operationName);
      setInprogressStatus(resourceId,opType,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
      executeConfigExecutionWF(operationName,null,map,false);
  }
  
  public void scriptExecuteAction(Long resourceId, String userName, String invokedBy, HashMap userInput,
		  boolean backupEnabled, Long bulkExecutionId) throws Exception {
      // The status row is marked with the operation name as its type, not with a type looked up
      // from NCMOperation.
      String operationName = DeviceMgmtUtils.SCRIPT_EXECUTION_OPERATION_NAME;	  
      HashMap map=new HashMap();
      map.put("RESOURCEID",resourceId);
      map.put("INVOKED_BY",invokedBy);
      map.put("USERNAME",userName);
      map.put("BACKUP_ENABLED",new Boolean(backupEnabled));
      if (bulkExecutionId != null) {
    	  map.put("BULKEXECUTIONID",bulkExecutionId);
      }
      NCMAudit audit = NCMAudit.getInstance();
      long timeout = getOperationTimeout(operationName);
      setInprogressStatus(new Long[] {resourceId},operationName,DeviceMgmtUtils.INPROGRESS,invokedBy,timeout);
      String protocolName = audit.getMgmtProtocolName(resourceId);      
      //Scripts cannot be executed over SNMP
      if ((protocolName == null) || (protocolName.equals("SNMP"))){
    	  // This failure is recorded directly as MAIN_OPERATION with the script failure message,
    	  // and the bulk entry is settled through the audit path.
    	  setOperationStatus(resourceId,operationName, DeviceMgmtUtils.FAILURE,invokedBy,DeviceMgmtUtils.MAIN_OPERATION);
          addOperationAuditAndSetBulkExecutionStatusIfAny(resourceId,operationName,DeviceMgmtUtils.FAILURE,invokedBy,
                  I18N.getMsg("ncm.DeviceMgmtUtils.SCRIPT_EXECUTION_AUDIT_FAILURE_MSG", new Object[0]),bulkExecutionId);  
      }else{
          executeConfigExecutionWF(operationName,userInput,map,false);
      }
      
  }
  
  /**
   * Runs a REST API configlet on one device through its REST connector; execParams holds the
   * connector's parameters (operation, apiURL, requestType, post data). The device response is
   * stored with the operation audit, which also settles the device's entry of the bulk execution
   * BULKEXECUTIONID. With backupEnabled, a successful run is followed by a backup, run
   * synchronously or not as isSyncExecution says.
   */
  public void execRESTAPITask(Long resourceId, String operationName, HashMap execParams,
		  boolean isSyncExecution) throws Exception {
      String invokedBy = (String) execParams.get("INVOKED_BY");
      Map response;
      try {
          // A shallow copy of execParams is passed, so the connector cannot add or remove keys in
          // the map read below.
          response = DeviceRESTAPIConnectorUtil.getInstance().execAPI(resourceId, new HashMap(execParams));
      } catch (Exception e) {
          // A device that refuses the login or does not answer fails with the exception's message.
          logger.log(Level.WARNING, "REST API execution failed for resource " + resourceId, e);
          response = new HashMap();
          response.put("statusMsg", e.getMessage());
      }
      // Success needs isSuccess to be exactly Boolean.TRUE, and a null response is reported as
      // unsupported. Example: {isSuccess=false, statusMsg=timeout} audits FAILURE with message
      // timeout.
      boolean success = response != null && Boolean.TRUE.equals(response.get("isSuccess"));
      String message = success ? (String) execParams.get("NAME")
              : (response == null ? "REST API not supported" : (String) response.get("statusMsg"));
      // The device response is stored as the default-charset bytes of its string form, or as empty
      // bytes when missing.
      Object deviceResponse = response == null || response.get("response") == null ? "" : response.get("response");
      // The audit is written on this thread, not through the executor, and no operation status row
      // is touched.
      DataObject auditDO = audit.addOperationAuditRecord(resourceId, operationName, success ? SUCCESS : FAILURE, invokedBy,
              message, new ByteArrayInputStream(String.valueOf(deviceResponse).getBytes()));
      updateBulkExecutionStatus((Long) execParams.get("BULKEXECUTIONID"), resourceId, auditDO);
      // A follow-up backup runs only after success when execParams holds backupEnabled as
      // Boolean.TRUE; invokedBy serves as user, changedBy and invoker, and the backup's own state
      // check throws 10003 if the device is busy.
      if (success && Boolean.TRUE.equals(execParams.get("backupEnabled"))) {
          pullConfig(resourceId, invokedBy, invokedBy, null, invokedBy, isSyncExecution);
      }
  }

  /**
   * <code>executeConfigExecutionWF</code> executes the workflow for
   * the operation passed.
   * 
   * @param operationType   The OperationType of the workflow.
   * @param userInput       userInput for the workflow execution
   * @param wfData          The data required for postExecution routine
   * @param isSyncExecution It's either Synchronous ( wait until this execution completes )
   * or Asynchronous.
   * @throws Exception
   */
  private void executeConfigExecutionWF(String operationType, HashMap userInput, 
		  HashMap wfData, boolean isSyncExecution) throws Exception {
	  // Every caller in this class passes false, so these workflows run in a new transaction with
	  // ConfigExecutionWFResultListener doing the post step.
	  WorkFlowMessage wfMessage=workFlowUtil.initWorkFlow(CONFIG_EXECUTION_WF_NAME);
      wfMessage.setWorkFlowTemplateVariable("OPERATIONTYPE", operationType);
      wfMessage.getObjectStore().addObject("NCM_DATA",wfData);
      // CONFIG_USER_INPUT is added only when there is input; the copy-to-startup actions pass
      // none.
      if (userInput != null) {
    	  wfMessage.getObjectStore().addObject("CONFIG_USER_INPUT",userInput);
      }
      if(isSyncExecution){
          long errorCode = -1;
          try{
              workEngine.executeWorkFlow(wfMessage);
          }catch(Exception e){
              errorCode = 1;
              throw e;
          }finally{
              postExecutionRoutine(wfMessage,errorCode);
          }
      }else{
          workEngine.executeWorkFlowInNewTransaction(wfMessage, new ConfigExecutionWFResultListener());
      }	  
  }
  
/** Checks that every given resource has a Baseline.
   * @param resourceIdList  The List of resourceId are to be checked
   * whether that resources has Baseline or not.
   * throws Exception if the resource is not having any baseline entries.
   */
  public void performBaselineAvailabilityCheck(List resourceIdList) throws Exception{
      // One query loads the baselined config files of all resources, then each id is checked
      // against it; the first id with none throws 10005.
      SelectQuery sq=new SelectQueryImpl(new Table("NCMResourceConfigFile"));
      sq.addSelectColumn(new Column("NCMResourceConfigFile","*"));
      Join join=new Join("NCMResourceConfigFile","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
      sq.addJoin(join);
      join=new Join("NCMConfigFile","NCMConfigFileBaselineVersion",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
      sq.addJoin(join);
      Criteria resconfigfile_cri=new Criteria(new Column("NCMResourceConfigFile","RESOURCEID"),
                                                     (Long[])resourceIdList.toArray(new Long[resourceIdList.size()]),QueryConstants.IN);
      sq.setCriteria(resconfigfile_cri);
      DataObject configDO=persistence.get(sq);
      Iterator itr=resourceIdList.iterator();
      while(itr.hasNext()){
          resconfigfile_cri=new Criteria(new Column("NCMResourceConfigFile","RESOURCEID"),itr.next(),QueryConstants.EQUAL);
          if(configDO.getRow("NCMResourceConfigFile",resconfigfile_cri)==null){
              throw new NCMException("Device not backedup.", 10005);
          }
      }
     
  }
    
  public HashMap getDraftAlerts() throws Exception{
	  // Maps personality names to alert texts shown for drafts of that personality; personalities
	  // without an entry get no alert.
	  HashMap map=new HashMap();
	  
	  map.put("CiscoFirewall", "Please upload full configuration contents to the device. The current configuration information in the device will be replaced by this configuration content. Partial content upload will make the device unstable.");

	  /* Add your device personalities for which you want to show the alert */
	  /* You should also add I18N entries for the values assigned */
	  
	  return map;
  }
  
  public boolean checkUploadSupported(Long versionId) throws Exception{
	  
     /* To check whether upload operation exists for the selected file  	*/
	 SelectQuery sq=new SelectQueryImpl(new Table("Resources"));
     sq.addSelectColumn(new Column("Resources","*"));
     sq.addSelectColumn(new Column("NCMResourcesOperation","*"));
     sq.addSelectColumn(new Column("NCMOperation","*"));
     sq.addSelectColumn(new Column("NCMConfigFile","*"));
     Join join=new Join("Resources","NCMResourceConfigFile",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
     sq.addJoin(join);
     join=new Join("NCMResourceConfigFile","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
     sq.addJoin(join);
     join=new Join("NCMResourceConfigFile","NCMConfigFileVersion",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
     sq.addJoin(join);
     join=new Join("NCMConfigFileVersion","NCMVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN);
     sq.addJoin(join);
     join=new Join("Resources","NCMResourcesOperation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
     sq.addJoin(join);
     join=new Join("NCMResourcesOperation","NCMOperation",new String[]{"OPERATIONID"},new String[]{"OPERATIONID"},Join.INNER_JOIN);
     sq.addJoin(join);
     
     Criteria cri=new Criteria(new Column("NCMVersion","VERSION_ID"),versionId,QueryConstants.EQUAL);
     sq.setCriteria(cri);
     DataObject dobj=persistence.get(sq);
     
     // The version's file type decides which upload operation must be linked to its resource:
     // Startup needs UploadStartupConfig, Running needs UploadRunningConfig, and any other type
     // gives an empty name that matches nothing, so the result is false.
     String configFileType=(String)dobj.getFirstValue("NCMConfigFile","FILE_TYPE");
     
     String dwdOprName="";
     if(configFileType.equals("Startup")){
         dwdOprName=UPLOAD_STARTUP_CONFIG;
     } else if(configFileType.equals("Running")){
    	 dwdOprName=UPLOAD_RUNNING_OPERATION_NAME;
	 }
     cri=new Criteria(new Column("NCMOperation","OPERATIONNAME"),dwdOprName,QueryConstants.EQUAL);
     boolean dwdOprAllowed = (dobj.getRow("NCMOperation",cri) != null ) ? true:false;
	  
	   return dwdOprAllowed;
  }
  
  public List getNotSupportedBasicUploadOperations(Long resourceId) throws Exception{
	  
     /* To check which basic upload operations are not configured for the resource  	*/
	 SelectQuery sq=new SelectQueryImpl(new Table("Resources"));
     sq.addSelectColumn(new Column("Resources","*"));
     sq.addSelectColumn(new Column("NCMResourcesOperation","*"));
     sq.addSelectColumn(new Column("NCMOperation","*"));
     
     Join join=new Join("Resources","NCMResourcesOperation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
     sq.addJoin(join);
     join=new Join("NCMResourcesOperation","NCMOperation",new String[]{"OPERATIONID"},new String[]{"OPERATIONID"},Join.INNER_JOIN);
     sq.addJoin(join);
     
     Criteria cri=new Criteria(new Column("Resources","RESOURCEID"),resourceId,QueryConstants.EQUAL);
     sq.setCriteria(cri);
     DataObject dobj=persistence.get(sq);
     
     // Returns the file types, not the operation names, of the basic upload operations the
     // resource lacks. Example: a resource linked only to UploadRunningConfig gives [Startup].
     List notSupOprn=new ArrayList();
     Object key=null;
     HashMap basicDwdOprn=getBasicUploadOperations();
     for(Iterator itr=basicDwdOprn.keySet().iterator();itr.hasNext();){
         key=itr.next();
         cri=new Criteria(new Column("NCMOperation","OPERATIONNAME"),key,QueryConstants.EQUAL);
         if(dobj.getRow("NCMOperation",cri)==null){
        	 notSupOprn.add(basicDwdOprn.get(key));
         }
     }    
     return notSupOprn;
  }
  
  /**
   * The two upload operations checked for every resource, each mapped to its file type.
   */
  private HashMap getBasicUploadOperations() throws Exception{
	  HashMap map=new HashMap();
	  map.put(UPLOAD_STARTUP_OPERATION_NAME, FILETYPE_STARTUP);
	  map.put(UPLOAD_RUNNING_OPERATION_NAME, FILETYPE_RUNNING);
	  return map;
  }
	  
  /**
   * File type of the version's config file, by the same query as getUploadAsOptionForVersion.
   */
  public String getUploadAsOption(Long versionId) throws Exception{
     SelectQuery sq=new SelectQueryImpl(new Table("NCMVersion"));
     sq.addSelectColumn(new Column("NCMVersion","VERSION_ID"));
     sq.addSelectColumn(new Column("NCMConfigFile","*"));
     Join join=new Join("NCMVersion","NCMConfigFileVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN);
     sq.addJoin(join);
     join=new Join("NCMConfigFileVersion","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
     sq.addJoin(join);
     Criteria cri=new Criteria(new Column("NCMVersion","VERSION_ID"),versionId,QueryConstants.EQUAL);
     sq.setCriteria(cri);
     DataObject dobj=persistence.get(sq);
     return (String)dobj.getFirstValue("NCMConfigFile","FILE_TYPE");		  	  
  }
  
 public String getUploadAsOptionForVersion(Long versionId) throws Exception{
	 SelectQuery sq=new SelectQueryImpl(new Table("NCMVersion"));
     sq.addSelectColumn(new Column("NCMVersion","VERSION_ID"));
     sq.addSelectColumn(new Column("NCMConfigFile","*"));
     Join join=new Join("NCMVersion","NCMConfigFileVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN);
     sq.addJoin(join);
     join=new Join("NCMConfigFileVersion","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
     sq.addJoin(join);
     Criteria cri=new Criteria(new Column("NCMVersion","VERSION_ID"),versionId,QueryConstants.EQUAL);
     sq.setCriteria(cri);
     DataObject dobj=persistence.get(sq);
	 return (String)dobj.getFirstValue("NCMConfigFile","FILE_TYPE");		 
 }

 public String getUploadAsOptionForDraft(Integer draftId) throws Exception{
 	// Running is returned when the draft row does not exist; otherwise the base version's file
 	// type.
 	String fileType=FILETYPE_RUNNING;
 	Row pk=new Row("NCMDraftVersion");
 	pk.set("DRAFT_ID",draftId);
 	DataObject dataObject=persistence.get("NCMDraftVersion",pk);
 	if(dataObject.isEmpty()){
 		return fileType;
 	}
 	Long versionId=(Long)dataObject.getFirstValue("NCMDraftVersion","BASE_VERSION");
 	fileType=getUploadAsOptionForVersion(versionId);
 	return fileType;
 }
  /**
   * Type of the first NCMOperation row with this name, read through a freshly looked-up
   * persistence.
   */
  private String getOperationTypeForOperationName (String operationName) throws Exception{
	Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
	Criteria cri=new Criteria(new Column("NCMOperation","OPERATIONNAME"),operationName,QueryConstants.EQUAL);
	DataObject opDO=persistence.get("NCMOperation",cri);
	return (String)opDO.getFirstValue("NCMOperation","OPERATIONTYPE");
	  
  }
  
  private long getOperationTimeout(String operationName)throws Exception{
	  // Loads the NCMOperation and NCMOperationTimeout rows for the operation name and returns the
	  // first timeout.
	  Criteria cri=new Criteria(new Column("NCMOperation","OPERATIONNAME"),operationName,QueryConstants.EQUAL);
      ArrayList tableList =new ArrayList();
      tableList.add("NCMOperation");
      tableList.add("NCMOperationTimeout");
      DataObject dataObject=persistence.get(tableList,cri);
      return ((Long)dataObject.getFirstValue("NCMOperationTimeout","TIMEOUT")).longValue();
  }
  
  /**
   * Polls the file length once a second for up to 60 polls. An empty file gives up after 16 polls
   * with both flags false; once data arrives, 5 polls in a row with an unchanged length set both
   * flags, and reaching the last poll sets only FILE_UPLOADED.
   */
  public HashMap checkFileUpload(RandomAccessFile raf) throws Exception {
	  long previousLength = 0;
	  boolean result = false;
	  boolean fullContentReceived = false;
	  int fullContentCheckSize = 5;
	  int fullContentCheckCount = 0;
	  int waitTime = 60;
	  long loopWaitPeriod = 1000; //time must be in milliseconds
	  int fileUploadWaitTime = 15;
	  
	  for (int i=0;i<waitTime;i++) {
		  Thread.sleep(loopWaitPeriod);
		  if (raf.length() <= 0) {
			  if (i==fileUploadWaitTime) break;
		  }else {
			  // Example: the length first reads 2000 at poll 2, polls 3 to 7 see 2000 again, the
			  // count reaches 5 and the content is taken as complete; any growth resets the count.
			  long currentLength = raf.length();
			  if (previousLength == currentLength) {
				  fullContentCheckCount++;
				  if (fullContentReceived) {
					  result = true;
					  break;
				  }
				  if (fullContentCheckCount == fullContentCheckSize) {
					  fullContentReceived = true;
					  result = true;
					  break;
				  }
				  if (i == waitTime-1) {
					  result = true;
					  break;
				  }
			  }else {
				  previousLength = currentLength;
				  fullContentCheckCount = 0;
				  if (i == waitTime-1) {
				        result = true;
						break;
				      }
			  }
		  }
	  }
	  HashMap map = new HashMap();
	  map.put("FILE_UPLOADED", new Boolean(result));
	  map.put("FULL_CONTENT_UPLOADED",new Boolean(fullContentReceived));
	  return map;
  }
  
  public HashMap getUserInputProperties(Long resourceId) throws Exception {
	        HashMap userInputProperties = new HashMap();
		    //PREPARE CONFIG FILE FOR UPLOAD
	        String fileName = null;
	        // The file name depends on the device personality: one personality gets a .cfg suffix,
	        // all others .txt, both prefixed by the resource id.
	        String persName = NCMServerUtil.getPersonality(resourceId);
	        if (persName.equals("AlliedTelesisEthernetSwitch")) {
	        	fileName = String.valueOf(resourceId)+"_ConfigFile.cfg";
	        }else {
		        fileName = String.valueOf(resourceId)+"_ConfigFile.txt";
	        }
	        String tftpHome = "tftp_files";
	        File configFile = new File(NCMServerUtil.SERVER_HOME+FS+tftpHome+FS+fileName);
	        // Backslashes become forward slashes so the path handed on has one separator style on
	        // every platform.
	        String absoluteFileName = configFile.getAbsolutePath().replace('\\','/');
	        logger.finest("Actual Config File is:" + configFile.getAbsolutePath()+" with \\ replaced by / "+configFile.getAbsolutePath().replace('\\','/'));
	      		 	        
	        // mkdir creates only the last directory, so the server home must already exist; a
	        // leftover file is deleted and an empty one created for the device to write into.
	        configFile.getParentFile().mkdir();

	        if(configFile.exists()){
                boolean deleteResult = configFile.delete();
                logger.finest("Delete File Result : " + deleteResult);
            }

	        configFile.createNewFile();
		    logger.log(Level.FINER, "Config file for upload is created successfully.");

        userInputProperties.put("file_name",fileName);
        Random randomNumber = new Random();
		// nextInt(999999998) plus 1 gives a value from 1 to 999999998, stored as text under RndNo.
		userInputProperties.put("RndNo", String.valueOf(randomNumber.nextInt(999999999 - 1) + 1));

		logger.log(Level.FINER, "UserInputProperties are created successfully.");
		userInputProperties.put("ABSOLUTE_FILE_NAME",absoluteFileName);
		return userInputProperties;
	}
  
  private DataObject getFileFormatDO(Long resourceId)throws Exception{
      // Links the resource's device template to its personality, which carries both the config
      // file format and the personality name read by pollDevice and backupConfiguration.
      SelectQuery sq=new SelectQueryImpl(new Table("NCMConfigFileFormat"));
      sq.addSelectColumn(new Column("NCMConfigFileFormat","*"));
      sq.addSelectColumn(new Column("NCMPersonality","*"));
      sq.addJoin(new Join("NCMConfigFileFormat","NCMDevicePersonality",new String[]{"PERSONALITYID"},new String[]{"PERSONALITYID"},Join.INNER_JOIN));
      sq.addJoin(new Join("NCMConfigFileFormat","NCMPersonality",new String[]{"PERSONALITYID"},new String[]{"PERSONALITYID"},Join.INNER_JOIN));
      sq.addJoin(new Join("NCMDevicePersonality","NCMResourcesInfo",new String[]{"DEVICETEMPLATEID"},new String[]{"DEVICETEMPLATEID"},Join.INNER_JOIN));
      Criteria cri=new Criteria(new Column("NCMResourcesInfo","RESOURCEID"),resourceId,QueryConstants.EQUAL);
      sq.setCriteria(cri);
      DataObject dataObject=persistence.get(sq);
      return dataObject;
  }
  
  /**
   * Returns null for a resource with no recorded executions.
   */
  public ArrayList getExecutionInfo(Long resourceId) throws Exception{
	  return (ArrayList)executionResultMap.get(resourceId);
  }
  public void updateExecutionInfo(Long resourceId,HashMap executionMap) throws Exception{
	  
	  // A new list is started on first use, and each call appends one more map.
	  ArrayList exeList=(ArrayList)executionResultMap.get(resourceId);
	  
	  if (exeList == null) {
		  exeList=new ArrayList();
	  }
	  exeList.add(executionMap);
	  executionResultMap.put(resourceId,exeList);
  }
  public void deleteExecutionInfo(Long resourceId) throws Exception{
	  executionResultMap.remove(resourceId);
  }
	  /**
	   * Case-insensitive match against the string form of each entry; an empty list gives false.
	   */
	  public static boolean checkEmailAddrExists(String emailAdd,ArrayList existingEmails){
	  		   for(int i=0;i<existingEmails.size();i++){
	  		 	   String existEmailAddr=existingEmails.get(i).toString();
	  			   if(emailAdd.equalsIgnoreCase(existEmailAddr)){
	  		 		   return true;
	  			   }
	  		   }
	  		   return false;
	  	   }
}
