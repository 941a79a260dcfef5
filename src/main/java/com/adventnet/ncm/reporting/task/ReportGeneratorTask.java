package com.adventnet.ncm.reporting.task;

import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.reporting.utils.ReportSchedulingUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
* <p>
* ReportGeneratorTask runs the email work flow for scheduled reports.
* The work flow will be as follows,
* <ul>
* <li> Get the instance identifier from the task input in the task context.
* <li> Run the email work flow for the scheduled report of that instance.
* <li> On failure, add a schedule audit entry and rethrow.
* </ul>
* </p>
*/
public class ReportGeneratorTask implements Task {
  private  Logger logger = Logger.getLogger(ReportGeneratorTask.class.getName() );

  public ReportGeneratorTask() {
  }
     
  /**
   * Does nothing, so a task that is already running cannot be interrupted.
   */
  public void stopTask() throws TaskExecutionException {
    
  }

  /**
  * Runs the email work flow for the scheduled report instance given in the task input.
  */
  public void executeTask(TaskContext taskContext) throws TaskExecutionException {
    logger.log(Level.FINEST, "Execute ReportGeneratorTask called", taskContext);
    ObjectStore store=null;
    try {
        // store stays null if getObjectStore throws, and the audit entry below is then written
        // with a null store.
        store=taskContext.getObjectStore();
        DataObject dObj = (DataObject) store.getObject("TaskInput");
        Row taskInputRow = dObj.getFirstRow("Task_Input");
        // Expects the first Task_Input row of the task input to hold the scheduled report instance
        // in INSTANCE_ID.
        Long instanceId = (Long) taskInputRow.get("INSTANCE_ID");
        ReportSchedulingUtils.getInstance().executeEmailWorkFlowForScheduledReports(instanceId, store);
      }
      catch(Exception e){
            // No report file exists on failure, so the audit gets a placeholder path. A failure to
            // write the audit is only logged, so the original exception is still the one rethrown.
            try {
                String relativeFilePathName="Not Available";
                SchedulingUtils.getInstance().addScheduleAudit(store, relativeFilePathName);
          }
          catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding schedule Audit", ex);
          }
        logger.log(Level.SEVERE, "Exception while executing ReportGeneratorTask", e);
        throw new TaskExecutionException("Exception while executing ReportGeneratorTask",e);
      }
  }
}
