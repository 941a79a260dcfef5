/*
 * Records the outcome of device operations as audit rows and builds the stored device-response
 * transcript for each one. A lazily created singleton holds two persistence handles: persistenceNT
 * carries every insert and update, and persistence serves most lookups. The
 * addOperationAuditRecord overloads all end in the InputStream version, which inserts an
 * NCMOperationAudit row and, on FAILURE, posts an event over HTTP. Transcripts come from
 * getExecutionResponse, which walks saved login and execution info and tags each command and
 * response with the marker constants through handleTaskResult before getResponseBytes flattens
 * them. Session recording runs getSessionAuditId, then updateDBWithFileName, then
 * updateDatabaseWithRecordedFile, which copies the recorded file into the audit row.
 */
package com.adventnet.ncm.devicemgmt.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.credential.TestCredentialInfo;
import com.adventnet.ncm.client.credential.TestCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.config.ExecutableRecordResult;
import com.adventnet.ncm.config.ExecutableTargetResult;
import com.adventnet.ncm.config.NEResult;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.plugin.util.GenUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMPortChecker;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class NCMAudit {

    private static Logger logger = Logger.getLogger(NCMAudit.class.getName());
    /**
     * Obtained from getNewTxnPersistence; every add and update in this class goes through this
     * handle, as do the recorded-file reads.
     */
    private Persistence persistenceNT = null;
    /**
     * Used for read queries: resource name, rule data and management protocol.
     */
    private Persistence persistence = null;
    /**
     * Assigned only after initAPIs returns, so a failed initialisation leaves it null and the next
     * getInstance call tries again.
     */
    private static NCMAudit inst = null;
    /**
     * Stored in OPERATIONSTATUS; addOperationAuditRecord compares against FAILURE to decide
     * whether to send an event.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    /**
     * The four markers wrap each device response and command in the flattened transcript, so
     * readers can split it back into command/response pairs.
     */
    public static final String RESPONSE_START="[RESPONSE_START]";
    public static final String RESPONSE_END ="[RESPONSE_END]";
    public static final String COMMAND_START = "[COMMAND_START]";
    public static final String COMMAND_END = "[COMMAND_END]";

    private NCMAudit() {
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances or read a half-initialised
     * one.
     */
    public static synchronized NCMAudit getInstance() throws Exception {

        if (inst != null) {
            return inst;
        }

        NCMAudit audit = new NCMAudit();
        audit.initAPIs();
        inst = audit;

        return inst;
    }

    private void initAPIs() throws Exception {

        persistenceNT = NCMLookupUtil.getInstance().getNewTxnPersistence();
        persistence = NCMLookupUtil.getInstance().getPersistence();
    }

    /**
     * Copies the Long ids into a primitive array for the IN criteria, so every element must be a
     * non-null Long or the cast or unboxing throws.
     */
    private DataObject getRuleData(ArrayList associatedRulesList) throws Exception {

        // we should get data based on criteria. i.e for particlular rule

        int size = associatedRulesList.size();
        long ruleIdArray[] = new long[size];
        for (int i = 0; i < size; i++) {
            ruleIdArray[i] = (Long) associatedRulesList.get(i);
        }
        
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table( "NCMChangeMgmtRule"));
        queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "RULE_ID"));
        queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "RULE_NAME"));
        queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "CONDITION_ID"));
        queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "STATUS"));
        queryImpl.addSelectColumn(new Column("NCMCMAvaConditions", "CONDITION_ID"));
        queryImpl.addSelectColumn(new Column("NCMCMAvaConditions", "CONDITION_NAME"));
        queryImpl.addSelectColumn(new Column("NCMChangeTypeConditions", "CHANGE_TYPE_ID"));
        queryImpl.addSelectColumn(new Column("NCMChangeTypeConditions", "CONDITION_NAME"));
        queryImpl.addSelectColumn(new Column("NCMCMActions", "*"));
        queryImpl.addSelectColumn(new Column("NCMCMAvaActions", "*"));
        queryImpl.addSelectColumn(new Column("NCMCMEmailActionInfo", "*"));
        queryImpl.addSelectColumn(new Column("Email_Task_Input", "*"));
        queryImpl.addSelectColumn(new Column("To_Address", "*"));
        queryImpl.addSelectColumn(new Column("NCMCMTrapActionInfo", "*"));
        queryImpl.addSelectColumn(new Column("NCMCMRollbackActionInfo", "*"));

        // Just get me the rule row matching RuleId in NCMChangeMgmtRule file
        // and then join it with NCMCMAvaConditions
        Join join = new Join("NCMChangeMgmtRule", "NCMCMAvaConditions", new String[] { "CONDITION_ID" }, new String[] { "CONDITION_ID" }, Join.INNER_JOIN);
        // The three inner joins drop any rule that lacks a condition, a change type or at least
        // one action.
        queryImpl.addJoin(join);
        // and then join it with NCMChangeTypeConditions
        join = new Join("NCMChangeMgmtRule", "NCMChangeTypeConditions", new String[] { "CHANGE_TYPE_ID" }, new String[] { "CHANGE_TYPE_ID" }, Join.INNER_JOIN);
        queryImpl.addJoin(join);
        // and then join it with rule action
        join = new Join("NCMChangeMgmtRule", "NCMCMActions", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.INNER_JOIN);
        queryImpl.addJoin(join);
        // and also join it with NCMCMAvaActions on ACTION_ID
        join = new Join("NCMCMActions", "NCMCMAvaActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN);
        queryImpl.addJoin(join);
        // and also join it with NCMCMEmailActionInfo
        join = new Join("NCMCMActions", "NCMCMEmailActionInfo", new String[] { "RULE_ID", "ACTION_ID" }, new String[] { "RULE_ID", "ACTION_ID" }, Join.LEFT_JOIN);
        // Left joins keep actions that have no email, trap or rollback details; their columns come
        // back empty.
        queryImpl.addJoin(join);
        // Join it with traps
        join = new Join("NCMCMActions", "NCMCMTrapActionInfo", new String[] { "RULE_ID", "ACTION_ID" }, new String[] { "RULE_ID", "ACTION_ID" }, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
        // Join it with rollback
        join = new Join("NCMCMActions", "NCMCMRollbackActionInfo", new String[] { "RULE_ID", "ACTION_ID" }, new String[] { "RULE_ID", "ACTION_ID" }, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
        // and then join it with EmailTaskInput table
        join = new Join("NCMCMEmailActionInfo", "Email_Task_Input", new String[] { "INPUT_ID" }, new String[] { "INPUT_ID" }, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
        // and then join it with To_Address table
        join = new Join("Email_Task_Input", "To_Address", new String[] { "INPUT_ID" }, new String[] { "INPUT_ID" }, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
        Criteria criteria = new Criteria(new Column("NCMChangeMgmtRule", "RULE_ID"), ruleIdArray, QueryConstants.IN);
        queryImpl.setCriteria(criteria);
        DataObject dObj = persistence.get(queryImpl);
        
        return dObj;
    }

    /*
     * This is used to add operation audit record
     */
    public DataObject addOperationAuditRecord(Object resourceId, String operationName, String operationStatus, String invokedBy, String message, InputStream contentStream) throws Exception {
        // Every overload ends here; the stream passed in becomes the stored device response.
        logger.log(Level.FINEST, "Going to add operation audit record with the following values : RESOURCEID={0} :  OPERATIONNAME={1} : STATUS={2} : INVOKEDBY={3} : MESSAGE={4}", new Object[] {resourceId, operationName, operationStatus, invokedBy, message});

        Row pkRow = new Row("Resources");
        pkRow.set("RESOURCEID", resourceId);
        // Fetches the Resources row by primary key so the resource name is copied into the audit
        // row alongside the id.
        DataObject resNameDO = persistence.get("Resources", pkRow);

        String resourceName = (String) resNameDO.getFirstValue("Resources", "RESOURCENAME");

        Row oprAuditRow = new Row("NCMOperationAudit");
        oprAuditRow.set("RESOURCEID", resourceId);
        oprAuditRow.set("RESOURCENAME", resourceName);
        oprAuditRow.set("OPERATIONNAME", operationName);
        oprAuditRow.set("OPERATIONSTATUS", operationStatus);
        oprAuditRow.set("INVOKEDBY", invokedBy);
        oprAuditRow.set("MESSAGE", message);
        oprAuditRow.set("EXECUTEDON", new java.sql.Timestamp(new Date().getTime()));
        oprAuditRow.set("DEVICE_RESPONSE", contentStream);
        

        DataObject dobj = new WritableDataObject();
        dobj.addRow(oprAuditRow);
        // The returned DataObject is what callers such as getSessionAuditId read
        // OPERATION_AUDIT_ID from.
        dobj = persistenceNT.add(dobj);
        logger.log(Level.FINEST,"OperationAudit record is successfully added.");
        
        // Boolean.parseBoolean yields false for an unset property or any value other than "true"
        // in any case, so events are sent unless the property is explicitly true.
        boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
        // operationStatus must be non-null, since equals is called on it.
        if(operationStatus.equals(NCMAudit.FAILURE) && !isStandAlone){
            logger.log(Level.FINEST,"GOING TO SEND TRAP....");
            // Read after the add, because the generated audit id does not exist before the row is
            // stored.
            Object operAuditId = oprAuditRow.get("OPERATION_AUDIT_ID");
            // On this path resourceId must be a Long or the cast throws after the audit row is
            // already stored.
            sendSnmpTrapToOPM((Long)resourceId,operationName,message,operAuditId);
        }

        return dobj;
    }

    /*
     * This is used to add operation audit record
     */
    public DataObject addOperationAuditRecord(Object resourceId, String operationName, String operationStatus, String invokedBy, String message) throws Exception {
        logger.log(Level.FINEST,"Going to add operation audit record with the following values : RESOURCEID={0} :  OPERATIONNAME={1} : STATUS={2} : INVOKEDBY={3} : MESSAGE={4}", new Object[] {resourceId, operationName, operationStatus, invokedBy, message});

        // Called for every operation name, so the stored execution info is consumed and deleted
        // even when the transcript is replaced below.
        byte[] deviceResponse = getExecutionResponse((Long) resourceId);
        InputStream contentStream = new ByteArrayInputStream(deviceResponse);

        // For these three operation names the device transcript is discarded and the message alone
        // is stored, wrapped as a single command.
        if (operationName.equals("Retrieve Password") || (operationName.equals("Ipaddress Update Failed")) || operationName.equals("Retrieve Password Failed")) {
            String str = COMMAND_START + message + COMMAND_END;
            contentStream = new ByteArrayInputStream(str.getBytes());
        }

        return addOperationAuditRecord(resourceId, operationName, operationStatus, invokedBy, message, contentStream);
    }

    /*
     * This is used to add operation audit record with user provided device
     * response
     */
    public DataObject addOperationAuditRecord(Object resourceId, String operationName, String operationStatus, String invokedBy, String message, String response) throws Exception {
        logger.log(Level.FINEST,"Going to add operation audit record with the following values : RESOURCEID={0} :  OPERATIONNAME={1} : STATUS={2} : INVOKEDBY={3} : MESSAGE={4} : DEVICE_RESPONSE={5}", new Object[] { resourceId, operationName, operationStatus, invokedBy, message, response });        
        // response must be non-null; getBytes uses the platform default charset.
        InputStream contentStream = new ByteArrayInputStream(response.getBytes());
        return addOperationAuditRecord(resourceId, operationName, operationStatus, invokedBy, message, contentStream);
    }
    
    /**
     * Builds an event whose message links to the device-response view for the new audit id; any
     * exception is printed and swallowed, so the audit insert that called it still succeeds.
     */
    public void sendSnmpTrapToOPM(Long resourceId,String operationName,String message,Object operAuditId ){
        try{
            String resName = NCMClientUtil.getInstance().getResourceName(resourceId);
            Map ncmClientDetailsMap = NCMPortChecker.getClientDetailsMap();
            // The link uses the local host name with the protocol and port from the client details
            // map.
            String deUrl = ncmClientDetailsMap.get("CLIENT_PROTOCOL")+"://"+InetAddress.getLocalHost().getHostName()+":"+ncmClientDetailsMap.get("CLIENT_PORT");
            String eventMsg = "DeviceExpert Operation Failure event received from "+resName+". Failure occured during the preparation of "+operationName+" operation execution."+"<a href="+deUrl+"/ncm/DeviceExecutionResponseView.cc?OPERATION_AUDIT_ID="+operAuditId+" target=_blank >  <b> Click here to view the Device Response </b> </a>";
            // Severity 2 is passed through unchanged; the entity string is the resource name plus
            // a fixed suffix, so events for one device share an entity.
            sendEventToOPM(resName, eventMsg, 2,"Trap-DeviceExpert Operation Failure",resName+"_DeviceExpert Operation Failure_trap");
           
        }
        catch(Exception e){        
         e.printStackTrace();
        }
    }
    
     /**
      * Posts the event as form parameters to the events API with the admin API key; a status of
      * 300 or more and any exception are only logged at FINEST, never thrown.
      */
     public void sendEventToOPM(String deviceName, String message, int severity,String alarmCode,String entity) {
        try{
                logger.log(Level.FINEST,"SENDING EVENT TO OPM....");
                
                String url = GenUtil.getStringAsURL("/api/xml/events/addEvent", null).toString();
                HttpClient client = new HttpClient();
                PostMethod method = new PostMethod(url);
                
                method.addParameter("apiKey", GenUtil.getOpmAdminApiKey());
                method.addParameter("source",deviceName);
                method.addParameter("severity", severity+"");
                method.addParameter("message", message);
                method.addParameter("alarmCode", alarmCode);
                method.addParameter("entity",entity);
                method.addParameter("eventType", "DeviceExpert_PLUGIN");
                
                int statusCode;
                try {
                    statusCode = client.executeMethod(method);
                } finally {
                    // Released in finally so the connection is returned even when executeMethod
                    // throws.
                    method.releaseConnection();
                }
                if (statusCode >= 300) {
                   logger.finest("NCM Add Event to OpManager failed");
                }  
        }
         catch(Exception e){
              logger.finest("Exception in sending trap to OPM");
         }
    }

    /**
     * Builds the transcript as a list of marked strings, then flattens it to bytes; every path
     * except the no-protocol one deletes the stored execution info for the resource.
     */
    public byte[] getExecutionResponse(Long resourceId) throws Exception {
        DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
        byte[] response = null;

        ArrayList result = new ArrayList();

        // now check the protocol.. incase snmp, send prepared message and delete
        // the login info

        String givenProtocol = getMgmtProtocolName(resourceId);

        // No protocol row means no credentials are configured; this returns before
        // deleteExecutionInfo, so nothing stored is removed.
        if (givenProtocol == null) {
            result.add(COMMAND_START+new String("Device is 'Not Ready' (Credentials not provided)") + COMMAND_END);
            response = getResponseBytes(result);
            return response;
        }

        if (givenProtocol.equals("SNMP")) {
            result.add(COMMAND_START+new String("Device response for SNMP Protocol not supported.") + COMMAND_END);
            // and also delete the information stored after login
            deviceMgmtUtils.deleteExecutionInfo(resourceId);

            response = getResponseBytes(result);
            return response;
        }

        // Get the Executable Authentication
        ArrayList exeList = deviceMgmtUtils.getExecutionInfo(resourceId);
        if(exeList == null) {
            // An empty response pair comes before the command, matching the layout each execution
            // map produces below.
            result.add(RESPONSE_START+RESPONSE_END);
            result.add(COMMAND_START+new String("Device response not available.") + COMMAND_END);
            response = getResponseBytes(result);
            return response;
        }
        
        for(Iterator exeItr = exeList.iterator() ; exeItr.hasNext() ;){
            HashMap executionMap = (HashMap) exeItr.next() ;
            // Each execution starts with an empty response entry, so the login loop always has a
            // previous entry to inspect.
            result.add(RESPONSE_START+RESPONSE_END);
            if (executionMap == null) {
                result.add(COMMAND_START+new String("Device response not available.") + COMMAND_END);
                continue ;
            }
            // IS_ITERATIVE must be present; unboxing a missing value throws.
            boolean isIterative = (Boolean) executionMap.get("IS_ITERATIVE");

            boolean isEnableUsernamePresent = false;
            ArrayList loginSequence = (ArrayList) executionMap.get("LOGIN_SEQUENCE");
            if (loginSequence == null) {
                // Without a login sequence a fixed enable-mode command with a newline response
                // stands in for the login steps.
                result.add(COMMAND_START+"LOGGED_INTO_ENABLE_MODE"+COMMAND_END) ;
                result.add(RESPONSE_START+"\n"+RESPONSE_END) ;
            } else {
                TestCredentialInfo credentialInfo = null;
                
                Iterator itr = loginSequence.iterator();
                while (itr.hasNext()) {
                    credentialInfo = (TestCredentialInfo) itr.next();

                    if (!isEnableUsernamePresent) {
                        String propName = credentialInfo.getPropertyName();
                        isEnableUsernamePresent = (propName.equals("EnableUserName"));
                    }
                    String responseData = credentialInfo.getResponseData();
                    String previousResponseData = (String) result.get(result.size() - 1);
                    // Masks the command when the entry just before it contains "word": a device
                    // reply such as "Password:" causes the next command to be stored as asterisks
                    // instead of the typed secret.
                    String loginCommand = (previousResponseData.indexOf("word") > -1) ? "**********" : credentialInfo.getCommand();
                    result.add(COMMAND_START+loginCommand+COMMAND_END);
                    result.add(RESPONSE_START+responseData + RESPONSE_END);
                }
            }

            ExecutableTargetResult targetResult = null;
            HashMap userInputMap = null;
            // Iterative executions record the optional pre-execution result, then each main step
            // in the order of MAIN_EXECUTION_SEQUENCE_LIST, then the optional post-execution
            // result.
            if (isIterative) {
                targetResult = (ExecutableTargetResult) executionMap.get("PRE_EXECUTION_RESULT");
                if (targetResult != null) {
                    userInputMap = (HashMap) executionMap.get("PRE_EXECUTION_USERINPUT_MAP");
                    handleTaskResult(resourceId, targetResult, userInputMap, result);
                }

                // In iterative mode the sequence list and both maps must be present; each sequence
                // number keys into the result map and the user-input map.
                ArrayList mainExeSeqList = (ArrayList) executionMap.get("MAIN_EXECUTION_SEQUENCE_LIST");
                HashMap mainExeResultMap = (HashMap) executionMap.get("MAIN_EXECUTION_RESULT");
                HashMap mainExeUserDOMap = (HashMap) executionMap.get("MAIN_EXECUTION_USERINPUT_MAP");

                Object seqNo = null;
                Iterator itr = mainExeSeqList.iterator();
                while (itr.hasNext()) {
                    seqNo = itr.next();
                    targetResult = (ExecutableTargetResult) mainExeResultMap.get(seqNo);
                    userInputMap = (HashMap) mainExeUserDOMap.get(seqNo);
                    handleTaskResult(resourceId, targetResult, userInputMap, result);
                }

                targetResult = (ExecutableTargetResult) executionMap.get("POST_EXECUTION_RESULT");
                if (targetResult != null) {
                    userInputMap = (HashMap) executionMap.get("POST_EXECUTION_USERINPUT_MAP");
                    handleTaskResult(resourceId, targetResult, userInputMap, result);
                }
            } else {
                // Non-iterative executions have a single result and user-input map.
                targetResult = (ExecutableTargetResult) executionMap.get("EXECUTION_RESULT");
                userInputMap = (HashMap) executionMap.get("USERINPUT_MAP");
                handleTaskResult(resourceId, targetResult, userInputMap, result);
            }
        }
        
        // and also delete the information stored after login
        deviceMgmtUtils.deleteExecutionInfo(resourceId);

        response = getResponseBytes(result);
        return response;
    }

    /**
     * Appends a command entry and then a response entry for each record in order, stopping after a
     * record with no NEResult (its command is kept, no response) or after the response of a record
     * whose status is FAILURE.
     */
    public void handleTaskResult(Long resourceId, ExecutableTargetResult targetResult, HashMap userInputMap, ArrayList result) throws Exception {
        TestCredentialUtil tcUtil = TestCredentialUtil.getInstance();
        boolean isFailure = false;
        ExecutableRecordResult exeRecordResult = null;
        String prevDeviceResponse = null;

        List recordresultlist = targetResult.getExecutableRecordResults();
        targetResult.getOperationName();
        for (int j = 0; j < recordresultlist.size(); j++) {
            exeRecordResult = (ExecutableRecordResult) recordresultlist.get(j);
            String recordId = exeRecordResult.getRecordID();
            String command = NCMServerUtil.getCommandString(recordId);
            // Commands with user-input placeholders are filled from userInputMap before being
            // recorded.
            if(command.contains("UserInput:")){
            command = tcUtil.getUserInputReplacedCommand(command, userInputMap);
            }
            // Masks the command when the previous record's response contains "password" in any
            // case, or when the record id names the scp password record; for example a reply of
            // "Enter PASSWORD:" hides the next command.
            if ((prevDeviceResponse != null && (prevDeviceResponse.toLowerCase().contains("password"))) || recordId.contains("scp_password_rec")) {
                command = "**********";
            }
            result.add(COMMAND_START+command+COMMAND_END);
            NEResult neresult = exeRecordResult.getNEResult(); 
            if(neresult == null){
                isFailure =true;
                break;
            }
            String nestatus = neresult.getStatus();
            ProtocolResponseRecord presult = neresult.getResponseRecord();
            // String.valueOf turns a missing Response value into the text "null" rather than
            // throwing.
            String deviceResponse = String.valueOf(presult.get("Response"));
            result.add(RESPONSE_START+deviceResponse + RESPONSE_END);
            if (nestatus.equals("FAILURE")) {
                    isFailure =true;
                    break;
            }
            prevDeviceResponse = deviceResponse;
        }
    }

    /**
     * Takes two entries per pass and appends them in list order, so the output is every entry
     * joined without separators; for ["a","b","c"] the passes give "ab" and then "c" plus an empty
     * string, producing "abc". Entries must be Strings.
     */
    public byte[] getResponseBytes(ArrayList result) throws Exception {
        String devResponse = "";
        String command = "";
        String outputString = "";
        for (int i = 0; i < result.size(); i++) {
            devResponse = (i >= result.size())?"":(String)result.get(i);
            command = (++i >= result.size())?"":(String)result.get(i);
            outputString += (devResponse+command);
        }
        return outputString.getBytes();
    }

    /**
     * Follows NCMProtocol to NCMProtocolCombination through MANAGEMENTPROTOCOLID, then to the
     * resource's device protocol; returns null when the resource has no protocol row, or the first
     * name found otherwise.
     */
    public String getMgmtProtocolName(Long resourceId) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("NCMProtocol"));
        sq.addSelectColumn(new Column("NCMProtocol", "*"));

        Join join = new Join("NCMProtocol", "NCMProtocolCombination", new String[] { "PROTOCOLID" }, new String[] { "MANAGEMENTPROTOCOLID" }, Join.INNER_JOIN);
        sq.addJoin(join);
        join = new Join("NCMProtocolCombination", "NCMResourcesProtocol", new String[] { "DEVICEPROTOCOLID" }, new String[] { "DEVICEPROTOCOLID" }, Join.INNER_JOIN);
        sq.addJoin(join);

        Criteria cri = new Criteria(new Column("NCMResourcesProtocol", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject dobj = persistence.get(sq);
        if (dobj.isEmpty()) {
            return null;
        } else {
            return (String) dobj.getFirstValue("NCMProtocol", "PROTOCOLNAME");
        }
    }
    
    /**
     * Stores the audit row with a placeholder response, then adds an NCMRecordedFile row with no
     * file name so updateDatabaseWithRecordedFile can settle it later.
     */
    public Long getSessionAuditId(Object resourceId, String operationName, String operationStatus, String invokedBy, String message,String tempMessage) throws Exception {
        
        DataObject dobj = NCMAudit.getInstance().addOperationAuditRecord(resourceId, operationName, operationStatus, invokedBy, message, "Recorded session will be available once the session is ended.");
        Row r = dobj.getRow("NCMOperationAudit");
        Long auditId = (Long) r.get("OPERATION_AUDIT_ID");
        addAuditEntryOnsessionCreation(auditId,tempMessage);
        return auditId;
    }
    
    /**
     * A null FILENAME marks a session whose recording has not been saved yet; tempMessage is later
     * used to build the final audit message. Failures are logged, not thrown.
     */
    public void addAuditEntryOnsessionCreation(Long auditId,String tempMessage){
        try {
            Row auditRow = new Row("NCMRecordedFile");
            auditRow.set("OPERATION_AUDIT_ID",auditId);
            auditRow.set("FILENAME", null);
            auditRow.set("MESSAGE", tempMessage);
            DataObject dobj = new WritableDataObject();
            dobj.addRow(auditRow);
            persistenceNT.add(dobj);
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception occurred while adding a row in database with audit id "+auditId,e);
        }
    }
    
    public void updateDBWithFileName(Long auditId,String fileName){
        try {
            // Fetches the pending recorded-file row by audit id and fills in its file name; any
            // exception, including a missing row, is only logged.
            Criteria cri = new Criteria(new Column("NCMRecordedFile", "OPERATION_AUDIT_ID"), auditId, QueryConstants.EQUAL);
            DataObject dob = persistenceNT.get("NCMRecordedFile", cri);
            Row auditRow = dob.getRow("NCMRecordedFile");
            auditRow.set("FILENAME",fileName);
            dob.updateRow(auditRow);
            persistenceNT.update(dob);
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception occurred while adding a row in database with audit id "+auditId+" file name "+fileName,e);
        }
    }
    
    /**
     * A null auditId leaves the query without criteria, returning every recorded-file row together
     * with its audit row; the inner join drops recorded-file rows that have no audit row.
     */
    private DataObject getRecordedFileDataObject(Long auditId) throws Exception {
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMRecordedFile"));
        queryImpl.addSelectColumn(new Column("NCMRecordedFile", "*"));
        Join join = new Join("NCMRecordedFile", "NCMOperationAudit", new String[] { "OPERATION_AUDIT_ID" }, new String[] { "OPERATION_AUDIT_ID" }, Join.INNER_JOIN);
        queryImpl.addSelectColumn(new Column("NCMOperationAudit", "*"));
        queryImpl.addJoin(join);
        if(auditId != null){
            Criteria cri = new Criteria(new Column("NCMRecordedFile", "OPERATION_AUDIT_ID"), auditId, QueryConstants.EQUAL);
            queryImpl.setCriteria(cri);
        }
        DataObject dob = persistenceNT.get(queryImpl);
        logger.log(Level.FINE, "Recorded files dataobj retrived from database {0}", new Object[]{dob});
        return dob;
    }

    public void updateDatabaseWithRecordedFile() throws Exception{
        // Processes every pending recording, deleting files but keeping their folders.
        updateDatabaseWithRecordedFile(null);
    }
    
    public void updateDatabaseWithRecordedFile(Long auditId) throws Exception{
        updateDatabaseWithRecordedFile(auditId, true, false);
    }

    /**
     * As above; deleteFile removes each settled file from disk, and deleteFolder then removes the
     * folder that held it once it is empty.
     */
    public void updateDatabaseWithRecordedFile(Long auditId, boolean deleteFile, boolean deleteFolder) throws Exception{
        // Each audit row is settled from its recorded-file row, and the recorded-file row is then
        // removed so it is not processed again.
        DataObject dob = getRecordedFileDataObject(auditId);
        Iterator it = dob.getRows("NCMOperationAudit");
        while(it.hasNext()){
            Row row = (Row)it.next();
            // Picks the recorded-file row that the join matched to this audit row.
            Row recFileRow = dob.getRow("NCMRecordedFile",row);
            String fileName = (String) recFileRow.get("FILENAME");
            String message = (String) recFileRow.get("MESSAGE");
            InputStream failureStream = new ByteArrayInputStream("Server stopper during session recording, file not available".getBytes());
            FileInputStream fis = null;
            byte[] fileContent = null;
            File file = null;
            try{
                // No file name means the recording was never saved: the status becomes FAILURE and
                // the message becomes "Failed to establish " plus the stored message, e.g.
                // "Telnet" gives "Failed to establish Telnet".
                if ((fileName == null)){
                    row.set("OPERATIONSTATUS", NCMAudit.FAILURE);
                    row.set("MESSAGE", "Failed to establish "+message);
                }else{
                    file = new File(fileName);
                    if(file.exists()){
                        fis = new FileInputStream(file);
                        if(file.length()>-1 ){
                            // The whole file is read into an array sized to its length and stored
                            // as the device response, with status SUCCESS and the message plus "
                            // established successfully".
                            fileContent = new byte[(int)file.length()];
                            fis.read(fileContent);
                            row.set("DEVICE_RESPONSE", new ByteArrayInputStream(fileContent));
                            row.set("OPERATIONSTATUS", NCMAudit.SUCCESS);
                            row.set("MESSAGE", message+" established successfully");
                        }else{
                            row.set("OPERATIONSTATUS", NCMAudit.FAILURE);
                            row.set("MESSAGE", "Failed to establish "+message);
                        }
                    }else{
                        // A named file that no longer exists gets a fixed explanatory text as its
                        // response; status and message keep their earlier values.
                        row.set("DEVICE_RESPONSE", failureStream);
                    }
                }
                // The audit update and the recorded-file deletion are written in one persistence
                // update.
                dob.updateRow(row);
                dob.deleteRow(recFileRow);
                persistenceNT.update(dob);
                logger.log(Level.FINE,"recorded file {0} updated in database and updated row {1}",new Object[]{fileName,row});
                // deleteFile ignores a null name, so no check is needed here.
                if(deleteFile){
                    deleteFile(fileName);
                }
                if(deleteFolder && fileName != null){
                    // Deletes the parent folder of the recording; deleting a directory succeeds
                    // only when it is empty, otherwise it is scheduled for JVM exit.
                    deleteFile(new File(fileName).getParent());
                }
            }finally{
                // Streams are closed even when the update throws; the exception then propagates
                // and stops processing of the remaining rows.
                NCMServerUtil.closeStream(fis);
                NCMServerUtil.closeStream(failureStream);
            }
        }
    }
    
    /**
     * Tries to delete at once and, if that fails, schedules deletion when the JVM exits;
     * exceptions are logged and never thrown to the caller.
     */
    private void deleteFile(String f){
        try{
            if(f!=null){
                File file = new File(f);
                boolean isDeleted = file.delete();
                logger.log(Level.FINE,"Is the recorded file {0} deleted {1} ",new Object[]{f,isDeleted});
                if(!isDeleted){
                    file.deleteOnExit();
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurred while deleting the source file "+f, e);
        }
    }
}
