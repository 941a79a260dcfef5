/*
 * Runs a scheduled configuration backup of a single device as a work-engine task, talking to its
 * caller only through the task's object store. It reads the resource id, name, backed-up-by value
 * and schedule key, and marks the operation in progress through DevicePollerTask. It then polls
 * the device and runs the hardware workflow. On success it writes STATUS 0 plus the version map
 * and personality. On any polling failure it writes STATUS 1 and an AUDIT_MSG.
 */
package com.adventnet.ncm.devicemgmt.polling.task;

import com.adventnet.ncm.deviceconfig.util.HardwareWorkflowsExecutor;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DevicePollerBackupTask implements Task {
    private Logger logger = Logger.getLogger(DevicePollerBackupTask.class.getName());
    
    public void executeTask(TaskContext taskContext)throws TaskExecutionException {
	ObjectStore store = taskContext.getObjectStore();
	Long resId = (Long)store.getObject("RESOURCEID");
	String resourceName = (String)store.getObject("RESNAME");
	String backedupBy = (String)store.getObject("BACKEDUP_BY");
	String scheduleKey = (String) store.getObject("SCHEDULE_KEY");
	logger.finest("Resource is : "+resId+" "+resourceName );
	try
	{
		// The in-progress mark is keyed by schedule key and resource id. It is set before polling
		// starts.
		DevicePollerTask.setOperationInprogressStatusInMemory(scheduleKey,resId);
		long startTime = System.currentTimeMillis();
		HashMap map = DeviceMgmtUtils.getInstance().pollDevice(resId, backedupBy);
	    long endTime = System.currentTimeMillis();		
	    logger.log(Level.FINEST,"**** Scheduled backup completed for the resourceid={0} in {1} ms",new Object[]{resId,""+(endTime-startTime)});
	    // This inner try keeps a hardware-workflow failure to a log entry. STATUS stays 0 and no
	    // audit message is written.
	    try{
	        long hardStartTime = System.currentTimeMillis();
            HardwareWorkflowsExecutor.getInstance().executeWF(resId);
            endTime = System.currentTimeMillis();	
            logger.log(Level.FINEST,"**** Scheduled hardware population completed for the resourceid={0} in {1} ms",new Object[]{resId,""+(endTime-hardStartTime)});    
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Scheduled hardware population failed for the resourceid=" + resId, ex);
        }
	    // This line is reached only when pollDevice returned without throwing. A null map still
	    // counts as success and simply adds no version data.
	    store.addObject("STATUS", 0);
	    if(map != null)
	    {
	    	store.addObject("VERSION_ID_MAP", map.get("VERSION_ID_MAP"));
			store.addObject("PERSONALITY", map.get("PERSONALITY"));
			// The two values are copied into the store first, and only then is the map emptied.
			map.clear();
			map = null;
		}
	    // Measured from startTime, so this total includes the hardware step.
	    endTime = System.currentTimeMillis();
	    logger.log(Level.FINEST,"SCHEDULED BACKUP COMPLETED for ResourceID {0} in {1} ms",new Object[]{resId,""+(endTime-startTime)});
	}
	catch(Exception e)
	{
	    logger.log(Level.SEVERE,"Exception in DevicePollerBackupTask while backing up device  "+resourceName,e);
	    store.addObject("STATUS", 1);
	    String auditMsg = e.getMessage();
        // The checks run on the lower-cased message, with the first match winning. For example,
        // "OutOfMemoryError in pool" gives the restart text. "NullPointerException at x" gives the
        // generic backup-failure text. Any other non-null message is kept as it is.
        if (auditMsg != null && (auditMsg.toLowerCase().contains("outofmemory") || auditMsg.toLowerCase().contains("managedconnections"))) {
            auditMsg = "System unstable. Restart the " + NCMMessageUtil.getInstance().getProductName() + " application.";
        } else if (auditMsg != null && auditMsg.toLowerCase().contains("exception")) {
            auditMsg = "Backup Operation performed during backup schedule execution failed*****";
        }

        if (auditMsg == null) {
            auditMsg = "Error in Performing operation. Reason unknown";
        }
        store.addObject("AUDIT_MSG", auditMsg);
	}
    }
    
    /**
     * Does nothing; a running backup cannot be stopped through this task.
     */
    public void stopTask()throws TaskExecutionException {
 
    }
}
