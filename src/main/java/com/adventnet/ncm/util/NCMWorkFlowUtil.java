/*
 * Looks up the application's WorkEngine named ncm once, through the WorkEngineService, and uses it
 * to build WorkFlowMessage objects, either for named workflows or for every workflow of a given
 * type. A lazily created single instance holds the engine. If the service lookup or engine
 * retrieval throws, construction fails with NCMException and the instance stays unset, so a later
 * getInstance tries again. The Scheduler bean is looked up anew on each call rather than held.
 */
package com.adventnet.ncm.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.ncm.NCMException;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.WorkEngineException;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.service.WorkEngineService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMWorkFlowUtil {

    private WorkEngine workEngine = null;
    private static NCMWorkFlowUtil ncmWorkFlowUtil = null;
    private static Logger logger = Logger.getLogger(NCMWorkFlowUtil.class.getName());

    private NCMWorkFlowUtil() throws NCMException {
        initWorkEngine();
    }

    /**
     * Returns the existing instance or builds one, which runs the engine lookup.
     */
    public static NCMWorkFlowUtil getInstance() throws NCMException {
        if (ncmWorkFlowUtil != null) {
            return ncmWorkFlowUtil;
        }
        ncmWorkFlowUtil = new NCMWorkFlowUtil();
        return ncmWorkFlowUtil;
    }

    /**
     *
     * Gets a List of WorkFlowMessages for the given WorkFlowType
     *
     */
    public List getWorkFlowInstances(String workFlowTypeStr) throws NCMException {
        // Fetches the type's workflow names and passes them to the array overload, so a type with
        // no workflows yields an empty list.
        try {
            List wfList = workEngine.getWorkFlowNamesByType(workFlowTypeStr);
            String wfNames[] = new String[wfList.size()];
            wfList.toArray(wfNames);

            return getWorkFlowInstances(wfNames);
        } catch (WorkEngineException wee) {
            throw new NCMException("Exception while getting workflow names for a given type", wee);
        }
    }

    public Scheduler getScheduler() throws NCMException {
        try {
            return (Scheduler) BeanUtil.lookup("Scheduler");
        } catch (Exception e) {
            throw new NCMException("Exception while getting scheduler instance", e);
        }
    }

    public WorkFlowMessage initWorkFlow(String wfName) throws Exception {
        // Each call returns a fresh message that the engine has set up for one workflow; engine
        // errors pass through as they are, not wrapped in NCMException.
        WorkFlowMessage wfMessage = new WorkFlowMessage();

        workEngine.initWorkFlowMessage(wfName, wfMessage);
        return wfMessage;
    }

    /**
     *
     * Gets a List of WorkFlowMessages for the given WorkFlowNames
     *
     */
    public List getWorkFlowInstances(String[] wfNames) throws NCMException {
        // One new message per name, in the order given; an empty array gives an empty list, and
        // any engine failure aborts the whole list, wrapped in NCMException.
        try {
            List messages = new ArrayList();
            WorkFlowMessage msg = null;
            logger.log(Level.FINEST, "Work flow size {0}", new Object[]{new Long(wfNames.length)});

            for (int i = 0; i < wfNames.length; i++) {
                msg = new WorkFlowMessage();
                workEngine.initWorkFlowMessage(wfNames[i], msg);
                messages.add(msg);
            }
            return messages;
        } catch (WorkEngineException wee) {
            throw new NCMException("Exception while creating WorkFlow sessions", wee);
        }
    }

    private void initWorkEngine() throws NCMException {
        try {
            logger.log(Level.FINEST, "Work engine is going to be initialized.");
            WorkEngineService weService = (WorkEngineService) ServiceUtil.lookup("WorkEngineService");
            logger.log(Level.FINEST, "WorkEngine Service obtained successfully.");
            // The name ncm selects this application's engine from the service.
            workEngine = weService.getWorkEngine("ncm");
            logger.log(Level.FINEST, "WorkEngine obtained successfully ");
        } catch (Exception e) {
            throw new NCMException("Exception occurred while initializing WorkEngine.", e);
        }
    }

    /**
     *
     * Returns the WorkEngine instance used by the application
     */
    public WorkEngine getWorkEngine() {
        return workEngine;
    }
}
