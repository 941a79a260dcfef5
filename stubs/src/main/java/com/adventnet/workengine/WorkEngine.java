// Stand-in for the work engine: runs a work flow's tasks in TASK_ORDER, as the WorkFlow and
// Task_Conf tables define them (schema/50-scheduler.sql), each with its constants and the
// message's object store. A work flow bound to template variables (WorkFlow_Variable) runs only
// for a message that has those values. Runs in the background, each in a transaction of its own,
// tell the result listener (error code -1 on success, 1 on failure).
package com.adventnet.workengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class WorkEngine {
    private static final Logger LOGGER = Logger.getLogger(WorkEngine.class.getName());
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "WorkEngine");
        t.setDaemon(true);
        return t;
    });

    public List getWorkFlowNamesByType(String type) throws WorkEngineException {
        try {
            DataObject flows = DataAccess.get("WorkFlow", new Criteria(new Column("WorkFlow", "WORKFLOW_TYPE"), type, QueryConstants.EQUAL));
            List names = new ArrayList();
            for (Iterator it = flows.getRows("WorkFlow"); it.hasNext();) {
                names.add(((Row) it.next()).get("WORKFLOW_NAME"));
            }
            return names;
        } catch (Exception e) {
            throw new WorkEngineException("Cannot read the work flows of type " + type, e);
        }
    }

    public void initWorkFlowMessage(String wfName, WorkFlowMessage message) throws WorkEngineException {
        try {
            DataObject flow = DataAccess.get("WorkFlow", new Criteria(new Column("WorkFlow", "WORKFLOW_NAME"), wfName, QueryConstants.EQUAL));
            if (!flow.containsTable("WorkFlow")) {
                throw new IllegalArgumentException("No work flow named " + wfName);
            }
        } catch (Exception e) {
            throw new WorkEngineException("Cannot initialise work flow " + wfName, e);
        }
        message.setWorkFlowName(wfName);
    }

    public WorkFlowMessage executeWorkFlow(WorkFlowMessage message) throws WorkFlowExecutionException {
        run(message);
        return message;
    }

    public WorkFlowMessage executeWorkFlowWithoutTransaction(WorkFlowMessage message) throws WorkFlowExecutionException {
        run(message);
        return message;
    }

    /**
     * Runs the work flow on a work engine thread in a new transaction bound to that thread, and
     * tells the listener how it ended inside the same transaction; the transaction then commits,
     * or rolls back when the flow or the listener marked it for rollback.
     */
    public void executeWorkFlowInNewTransaction(WorkFlowMessage message, WorkFlowResultListener listener) {
        pool.execute(() -> {
            TransactionManager txn = DataAccess.getTransactionManager();
            try {
                txn.begin();
                long errorCode = -1;
                try {
                    run(message);
                } catch (WorkFlowExecutionException e) {
                    LOGGER.log(Level.WARNING, "Work flow " + message.getWorkFlowName() + " failed", e);
                    errorCode = 1;
                }
                if (listener != null) {
                    listener.notifyListener(new WorkFlowEvent(message, errorCode));
                }
                txn.commit();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "The transaction of work flow " + message.getWorkFlowName() + " did not commit", e);
                try {
                    if (txn.getStatus() != Status.STATUS_NO_TRANSACTION) {
                        txn.rollback();
                    }
                } catch (Exception rollback) {
                    LOGGER.log(Level.WARNING, "Rolling back work flow " + message.getWorkFlowName(), rollback);
                }
            }
        });
    }

    private void run(WorkFlowMessage message) throws WorkFlowExecutionException {
        String wfName = message.getWorkFlowName();
        try {
            if (!matchesTemplate(wfName, message)) {
                LOGGER.log(Level.FINE, "Work flow {0} is not for {1}", new Object[]{wfName, message});
                return;
            }
            DataObject confs = DataAccess.get("Task_Conf", new Criteria(new Column("Task_Conf", "WORKFLOW_NAME"), wfName, QueryConstants.EQUAL));
            List<Row> tasks = new ArrayList<>();
            for (Iterator it = confs.getRows("Task_Conf"); it.hasNext();) {
                tasks.add((Row) it.next());
            }
            tasks.sort(Comparator.comparing(r -> ((Number) r.get("TASK_ORDER")).intValue()));
            for (Row conf : tasks) {
                Task task = (Task) Class.forName((String) conf.get("CLASS_NAME")).getDeclaredConstructor().newInstance();
                LOGGER.log(Level.FINE, "Work flow {0}: task {1}", new Object[]{wfName, conf.get("CLASS_NAME")});
                task.executeTask(new TaskContext(message, taskConstants(conf)));
            }
        } catch (Exception e) {
            throw new WorkFlowExecutionException("Work flow " + wfName + " failed", e);
        }
    }

    /** Whether each template variable the work flow is bound to (WorkFlow_Variable) has its value in the message. */
    private static boolean matchesTemplate(String wfName, WorkFlowMessage message) throws Exception {
        DataObject vars = DataAccess.get("WorkFlow_Variable", new Criteria(new Column("WorkFlow_Variable", "WORKFLOW_NAME"), wfName, QueryConstants.EQUAL));
        for (Iterator it = vars.getRows("WorkFlow_Variable"); it.hasNext();) {
            Row var = (Row) it.next();
            if (!String.valueOf(var.get("VARIABLE_VALUE")).equals(String.valueOf(message.getWorkFlowTemplateVariable((String) var.get("VARIABLE_NAME"))))) {
                return false;
            }
        }
        return true;
    }

    /** The task's Task_Conf row with the rows kept for its template: Default_Task_Conf and NCMCommandMapping. */
    private static DataObject taskConstants(Row conf) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("Task_Conf"));
        query.addSelectColumn(new Column("Task_Conf", "*"));
        query.addSelectColumn(new Column("Default_Task_Conf", "*"));
        query.addSelectColumn(new Column("NCMCommandMapping", "*"));
        query.addJoin(new Join("Task_Conf", "Default_Task_Conf", new String[]{"TASK_TEMPLATE_ID"}, new String[]{"TASK_TEMPLATE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Task_Conf", "NCMCommandMapping", new String[]{"TASK_TEMPLATE_ID"}, new String[]{"TASK_TEMPLATE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(new Column("Task_Conf", "TASK_TEMPLATE_ID"), conf.get("TASK_TEMPLATE_ID"), QueryConstants.EQUAL));
        return DataAccess.get(query);
    }
}
