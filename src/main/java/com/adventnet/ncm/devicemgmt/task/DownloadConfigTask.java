/*
 * Carries out a device configuration backup or upload for one resource and moves the configuration
 * bytes through the FileContents entry of the task's object store. The operation row, matched by
 * resource and workflow operation name, decides the path. REST-managed devices are backed up
 * through their REST connector. Operations without task handling exchange the content through a
 * temporary file named by the user input ABSOLUTE_FILE_NAME. Task-handled operations pass content
 * as a user input value and read backups from a named response record. The helper lookups use the
 * persistence fields that executeTask sets first, so they must not run before it.
 */
package com.adventnet.ncm.devicemgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.config.ExecutableRecordResult;
import com.adventnet.ncm.config.ExecutableTargetResult;
import com.adventnet.ncm.devicemgmt.api.DeviceRESTAPIConnector;
import com.adventnet.ncm.devicemgmt.api.DeviceRESTAPIConnectorUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.NCMConfigurationUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadConfigTask implements Task {

    private static Logger logger = Logger.getLogger(DownloadConfigTask.class.getName());
    private static final String FS = System.getProperty("file.separator");

    private Persistence persistence = null;
    private ReadOnlyPersistence cachedPersistence = null;
    private NCMConfigurationUtil ncmConfigurationUtil = null;

    private static Random randomNumber = new Random();

    @Override
    public void executeTask(final TaskContext context) throws TaskExecutionException  {
        try{
            persistence = NCMLookupUtil.getInstance().getPersistence();
            cachedPersistence = NCMLookupUtil.getInstance().getCachedPersistence();
            ncmConfigurationUtil = NCMConfigurationUtil.getInstance();
            DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
            ObjectStore objectStore= context.getObjectStore();
            DataObject resourcesDO = (DataObject) objectStore.getObject("Resources");
            // The resource id comes from the first Resources row that the workflow placed in the
            // object store.
            Long resourceId = (Long) resourcesDO.getFirstValue("Resources", "RESOURCEID");
            deviceMgmtUtils.lockResources(resourceId);
            String operationName= (String) context.getWorkFlowTemplateVariable("OperationName");
            // Columns of the operation and of its per-resource settings come back together in one
            // DataObject, so both rows below are read from the same query result.
            DataObject oprDO = getResourceOperationDO(resourceId, operationName);

            Row operationRow = oprDO.getFirstRow("NCMOperation");
            String operationType = (String)operationRow.get("OPERATIONTYPE");

            Row resourceOperationRow = oprDO.getFirstRow("NCMResourcesOperation");
            // TASKHANDLING is unboxed, so a null value throws a NullPointerException, which leaves
            // the method unwrapped as a runtime exception.
            boolean isTaskHandling = (Boolean)resourceOperationRow.get("TASKHANDLING");

            logger.finest("Resource : "+resourceId+", Operation Name : "+operationName+" and TaskHandling value :"+isTaskHandling);

            // A device managed over its REST API is backed up through its REST connector.
            String protocol = (String)NCMServerUtil.getProtocolDetailsForResource(new long[]{resourceId}).getFirstValue("NCMProtocol", "PROTOCOLNAME");
            // The REST path returns early, so TASKHANDLING has no effect on REST backups. A null
            // result or a missing configData entry becomes an NCMException, which is wrapped
            // below.
            if("REST".equals(protocol) && operationType.equals("Backup")){
                HashMap params = new HashMap();
                params.put(DeviceRESTAPIConnector.OPERATION, DeviceRESTAPIConnectorUtil.OPERATION_BACKUP);
                Map restResult = DeviceRESTAPIConnectorUtil.getInstance().execAPI(resourceId, params);
                Object configData = restResult == null ? null : restResult.get("configData");
                if(configData == null){
                    throw new NCMException("No configuration from the REST API of the device "+resourceId);
                }
                objectStore.addObject("FileContents", configData.toString().getBytes());
                return;
            }

            // Without task handling, the device command reads from or writes to the temporary file
            // at ABSOLUTE_FILE_NAME.
            if(!isTaskHandling){
                HashMap userInputProperties = deviceMgmtUtils.getUserInputProperties(resourceId);
                String absoluteFileName = (String)userInputProperties.get("ABSOLUTE_FILE_NAME");

                /* Writing output to the file required for Upload operation */
                if(operationType.equals("Upload")){
                    byte[] fileContents = (byte[])objectStore.getObject("FileContents");
                    FileOutputStream fos=new FileOutputStream(absoluteFileName);
                    try{
                        fos.write(fileContents);
                    }catch(Exception e){
                        throw new NCMException("Failure while writing filecontens into the file during download.");
                    }finally{
                        fos.close();
                    }
                }

                HashMap executionMap = ncmConfigurationUtil.executeCommandAndGetResult(operationName, resourceId, userInputProperties);
                ExecutableTargetResult targetResult = (ExecutableTargetResult)executionMap.get("EXECUTION_RESULT");
                deviceMgmtUtils.updateExecutionInfo(resourceId, executionMap);

                String execution_status = targetResult.getExecutionStatus();
                // On failure the temporary file is removed before throwing, so no partial file is
                // left behind.
                if(execution_status.equals("FAILURE")){			
                    deleteFile(absoluteFileName);
                    throw new NCMException("Failure in ConfigurationExecution. Returned ExecutableTargetResult is "+targetResult); 		
                }

                /* Taking file contents from the file generated for Backup operation */
                if(operationType.equals("Backup")){

                    RandomAccessFile raf = new RandomAccessFile(absoluteFileName, "r");

                    // checkFileUpload reports whether a file arrived and whether its content is
                    // complete. If either is false, the file is closed and deleted and the task
                    // fails.
                    HashMap resultMap = deviceMgmtUtils.checkFileUpload(raf);			 		
                    boolean result = (Boolean) resultMap.get("FILE_UPLOADED");		
                    boolean fullContentReceived = (Boolean) resultMap.get("FULL_CONTENT_UPLOADED");

                    if(!result){
                        raf.close();
                        deleteFile(absoluteFileName);
                        throw new TaskExecutionException("File not uploaded from the device");		
                    }
                    if(result && !fullContentReceived){
                        raf.close();
                        deleteFile(absoluteFileName);
                        throw new TaskExecutionException("Partial content is uploaded from the device");						
                    }

                    // The whole file is read into memory and published as FileContents for the
                    // next workflow step.
                    byte[] fileContents = new byte[(int)raf.length()];
                    raf.readFully(fileContents);
                    objectStore.addObject("FileContents", fileContents);

                    raf.close();
                }

                // On success the temporary file is deleted for both uploads and backups.
                logger.finest("Going to delete config file from the location "+absoluteFileName);
                //Delete the temporary file	
                deleteFile(absoluteFileName);
            }
            else{
                HashMap userInputProperties = new HashMap();
                /* Passing file contents as user input for Upload operation */
                if(operationType.equals("Upload")){
                    // With task handling, upload content is decoded with the platform default
                    // charset and passed under the user input key configured for this device
                    // protocol and operation.
                    String userInputKey = getWriteUserInputKey(resourceOperationRow);
                    String contents = new String((byte[])objectStore.getObject("FileContents"));
                    userInputProperties.put(userInputKey, contents);
                }

                HashMap executionMap = ncmConfigurationUtil.executeCommandAndGetResult(operationName, resourceId, userInputProperties);
                ExecutableTargetResult targetResult = (ExecutableTargetResult)executionMap.get("EXECUTION_RESULT");
                deviceMgmtUtils.updateExecutionInfo(resourceId, executionMap);

                String execution_status = targetResult.getExecutionStatus();
                if(execution_status.equals("FAILURE")){			
                    throw new NCMException("Failure in ConfigurationExecution. Returned ExecutableTargetResult is "+targetResult); 		
                }

                /* Taking file contents from the read record response for Backup operation */
                if(operationType.equals("Backup")){

                    // The backup text is the Response field of the read record configured for this
                    // operation. String.valueOf turns a null field into the text "null" rather
                    // than failing.
                    String readRecordName = getReadRecordId(resourceOperationRow);
                    String configOprName = targetResult.getOperationName();
                    ProtocolResponseRecord presult = null;
                    try{
                        ExecutableRecordResult exeRecordResult = targetResult.getExecutableRecordResult(readRecordName);
                        presult = exeRecordResult.getNEResult().getResponseRecord();
                        byte[] fileContents = String.valueOf(presult.get("Response")).getBytes();
                        objectStore.addObject("FileContents", fileContents);
                    }catch(Exception e){
                        // A missing record is only logged here. The null check below turns it into
                        // a failure, and the doubled quote appears as one apostrophe once the
                        // message is formatted.
                        logger.log(Level.FINEST, "This ConfigurationOperation({0}) doesn''t contain the record({1}).", new Object[] {configOprName, readRecordName});
                    }
                    if(presult == null){
                        throw new NCMException("ReadRecord response is not available in the result."+targetResult);
                    }
                }
            }
        }
        catch(java.lang.RuntimeException rune)
        {
            // Runtime exceptions pass through unchanged, while checked ones, including the
            // TaskExecutionExceptions thrown above, are wrapped with a fixed message.
            throw rune;
        }
        catch(Exception exec)
        {
            throw new TaskExecutionException("Exception in DownloadConfig Task",exec);
        }
    }

    private String getReadRecordId(Row resourceOperationRow) throws Exception{
        // Builds a key row from the operation's DEVICEPROTOCOLID and OPERATIONID and looks up the
        // matching read record through the cached persistence.
        Row row = new Row("NCMReadFromResponse");
        row.set("DEVICEPROTOCOLID", resourceOperationRow.get("DEVICEPROTOCOLID"));
        row.set("OPERATIONID", resourceOperationRow.get("OPERATIONID"));
        DataObject dobj = cachedPersistence.get("NCMReadFromResponse", row);
        row = dobj.getRow("NCMReadFromResponse");
        return (String)row.get("RECORDID");
    }		

    private String getWriteUserInputKey(Row resourceOperationRow) throws Exception{
        // Uses the same two-column key as getReadRecordId, but reads NCMUserInputKey through the
        // uncached persistence.
        Row row = new Row("NCMUserInputKey");
        row.set("DEVICEPROTOCOLID", resourceOperationRow.get("DEVICEPROTOCOLID"));
        row.set("OPERATIONID", resourceOperationRow.get("OPERATIONID")); 		
        DataObject dobj = persistence.get("NCMUserInputKey", row);
        row = dobj.getRow("NCMUserInputKey");
        return (String)row.get("USERINPUTKEY");
    }

    private DataObject getResourceOperationDO(Object resourceId, String operationName) throws Exception {

        // Inner-joins each resource's operation settings to its operation on OPERATIONID, then
        // filters by resource id and operation name, so an unknown name yields no rows.
        SelectQuery sq = new SelectQueryImpl(new Table ("NCMResourcesOperation"));
        sq.addSelectColumn(new Column("NCMResourcesOperation", "*"));
        sq.addSelectColumn(new Column("NCMOperation", "*"));
        sq.addJoin (new Join("NCMResourcesOperation", "NCMOperation", new String[]{"OPERATIONID"}, new String[]{"OPERATIONID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("NCMResourcesOperation","RESOURCEID"),resourceId,QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("NCMOperation", "OPERATIONNAME"),operationName,QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        DataObject dobj = persistence.get(sq);
        return dobj;
    }

    private void deleteFile(String absoluteFileName) throws Exception{

        // File.delete returns false rather than throwing when the file is absent or cannot be
        // removed, so a failed delete is only logged.
        File f = new File (absoluteFileName);
        boolean deleteFileResult = f.delete();
        logger.finest("delete file result in deleteFile method : "+deleteFileResult);
    }

    @Override
    public void stopTask(){
    }
}
