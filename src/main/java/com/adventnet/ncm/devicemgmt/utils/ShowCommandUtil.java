/*
 * Runs a command on a device through the script-execution operation of NCMConfigurationUtil and
 * joins the "Response" text of the executed records into one string. One lazily created instance
 * serves all callers and keeps no state between calls.
 */
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.config.ExecutableRecordResult;
import com.adventnet.ncm.config.ExecutableTargetResult;
import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Runs a show command on a device, as a script execution (the command as CommandToExecute), and
 * returns the device's response.
 */
public class ShowCommandUtil {

    private static ShowCommandUtil instance = null;

    /**
     * Synchronized so that two first calls at the same moment still create only one instance.
     */
    public static synchronized ShowCommandUtil getInstance() {
        if (instance == null) {
            instance = new ShowCommandUtil();
        }
        return instance;
    }

    /** The responses of the executed records, in order; fails when the execution failed. */
    public String executeShowCommand(Long resourceId, String command) throws Exception {
        HashMap userInput = new HashMap();
        userInput.put("CommandToExecute", command);
        String operationName = DeviceMgmtUtils.SCRIPT_EXECUTION_OPERATION_NAME;
        HashMap executionMap = NCMConfigurationUtil.getInstance().executeCommandAndGetResult(operationName, resourceId, userInput);
        // This check runs before EXECUTION_RESULT is read and cast, so the records are walked only
        // for an execution that passed it.
        NCMConfigurationUtil.getInstance().checkResult(operationName, resourceId, executionMap);
        ExecutableTargetResult result = (ExecutableTargetResult) executionMap.get("EXECUTION_RESULT");
        StringBuilder output = new StringBuilder();
        // Responses are joined in record order with no separator between them. A record without an
        // NE result or without a "Response" value adds nothing.
        for (Iterator it = result.getExecutableRecordResults().iterator(); it.hasNext(); ) {
            ExecutableRecordResult recordResult = (ExecutableRecordResult) it.next();
            if (recordResult.getNEResult() == null) {
                continue;
            }
            ProtocolResponseRecord response = recordResult.getNEResult().getResponseRecord();
            if (response != null && response.get("Response") != null) {
                output.append(response.get("Response"));
            }
        }
        // Empty output is reported as an error rather than returned. This covers both no record
        // answering and every answer being empty text.
        if (output.length() == 0) {
            throw new NCMException("No response to the command " + command + " from the device " + resourceId);
        }
        return output.toString();
    }
}
