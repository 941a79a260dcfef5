/*
 * A priority-2 scheduled task that runs the firmware vulnerability check for its single resource.
 * It reads the push_to_central flag and the delay from its properties. Any failure, including a
 * missing property, removes the resource from the priority-2 scheduler and is logged.
 */
package com.adventnet.ncm.api;

import com.adventnet.ncm.util.NCMFirmwareVulnerabilityUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMFVBackupSchedulerTask extends NCMPrioritizedTask {
	
	private static Logger logger = Logger.getLogger(NCMFVBackupSchedulerTask.class.getName());

	public NCMFVBackupSchedulerTask(Properties properties) {
		super(2, properties);
	}

	@Override
	public void run() {
		
		try {
			Boolean push_to_central = (Boolean) taskProperties.get("push_to_central");
			Long delay = (Long) taskProperties.get("delay");
			final Long[] resourceIdArr = new Long [1];
			// The inherited resource must be a Long, because the check takes an array of resource
			// IDs.
			resourceIdArr [0] = (Long) resource;
			NCMFirmwareVulnerabilityUtil.getInstance().checkVulnerabilityWithFirmware(resourceIdArr, push_to_central.booleanValue(), delay);
		}catch(final Exception e){
			NCMPrioritizedScheduler.getInstance(2).removeResource(resource);
			logger.log(Level.SEVERE,"@@@ Exception while executing configlet for resource "+resource+" in NCMComplianceRemediationTask @@@",e);
		}
		
	}

}
