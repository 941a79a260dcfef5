package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.config.ExecutableTargetResult;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import java.util.HashMap;
import java.util.List;

/**
 * Runs configuration operations (command sets such as CopyRunningToStartup or a script) on a
 * device through the ConfigurationExecution workflow, and reads drafts.
 *
 * The workflow gets the device's Resources rows, the template variables Personality and
 * OperationName, and the user input as "UserInput"; it leaves its results in the object store
 * under PRE_EXECUTION_RESULT, EXECUTION_RESULT and POST_EXECUTION_RESULT (ExecutableTargetResult
 * each), which come back in the returned map under the same names.
 */
public class NCMConfigurationUtil {

    private static final String[] RESULTS = {"PRE_EXECUTION_RESULT", "EXECUTION_RESULT", "POST_EXECUTION_RESULT"};

    private static NCMConfigurationUtil instance;

    public static synchronized NCMConfigurationUtil getInstance() {
        if (instance == null) {
            instance = new NCMConfigurationUtil();
        }
        return instance;
    }

    public DataObject getDraftDetails(Persistence persistence, Integer[] draftIds) throws Exception {
        return persistence.get("NCMDraft", new Criteria(new Column("NCMDraft", "DRAFT_ID"), draftIds, QueryConstants.IN));
    }

    public HashMap executeCommandAndGetResult(String operationName, Long resourceId, HashMap userInput) throws Exception {
        return execute(operationName, resourceId, userInput, new HashMap());
    }

    /**
     * Runs the given records (command specs, records, delays after each and whether the
     * connection closes after each) as the operation.
     */
    public HashMap executeCommand(String operationName, Long resourceId, List commandSpecs, List records, List delays, List closeConnections, HashMap userInput) throws Exception {
        HashMap extra = new HashMap();
        extra.put("CommandSpecs", commandSpecs);
        extra.put("Records", records);
        extra.put("Delays", delays);
        extra.put("CloseConnections", closeConnections);
        return execute(operationName, resourceId, userInput, extra);
    }

    private HashMap execute(String operationName, Long resourceId, HashMap userInput, HashMap extra) throws Exception {
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        SelectQuery sq = new SelectQueryImpl(new Table("NCMPersonality"));
        sq.addSelectColumn(new Column("NCMPersonality", "*"));
        sq.addSelectColumn(new Column("Resources", "*"));
        sq.addJoin(new Join("NCMPersonality", "NCMDevicePersonality", new String[]{"PERSONALITYID"}, new String[]{"PERSONALITYID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMDevicePersonality", "NCMResourcesInfo", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResourcesInfo", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        DataObject resourcesDO = persistence.get(sq);
        String personality = (String) resourcesDO.getFirstValue("NCMPersonality", "PERSONALITYNAME");
        NCMWorkFlowUtil workFlowUtil = NCMWorkFlowUtil.getInstance();
        WorkEngine workEngine = workFlowUtil.getWorkEngine();
        List instances = workFlowUtil.getWorkFlowInstances("ConfigurationExecution");
        HashMap results = new HashMap();
        for (int i = 0; i < instances.size() && !results.containsKey("EXECUTION_RESULT"); i++) {
            WorkFlowMessage message = (WorkFlowMessage) instances.get(i);
            message.clear();
            ObjectStore store = message.getObjectStore();
            store.addObject("Resources", resourcesDO);
            store.addObject("UserInput", userInput == null ? new HashMap() : userInput);
            for (Object key : extra.keySet()) {
                store.addObject((String) key, extra.get(key));
            }
            message.setWorkFlowTemplateVariable("Personality", personality);
            message.setWorkFlowTemplateVariable("OperationName", operationName);
            store = workEngine.executeWorkFlow(message).getObjectStore();
            for (String name : RESULTS) {
                if (store.getObject(name) != null) {
                    results.put(name, store.getObject(name));
                }
            }
        }
        return results;
    }

    /** Fails when the operation gave no result or its result is FAILURE. */
    public void checkResult(String operationName, Long resourceId, HashMap executionMap) throws NCMException {
        ExecutableTargetResult result = (ExecutableTargetResult) executionMap.get("EXECUTION_RESULT");
        if (result == null || "FAILURE".equals(result.getExecutionStatus())) {
            throw new NCMException("Operation " + operationName + " failed on the device " + resourceId);
        }
    }
}
