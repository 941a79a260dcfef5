package com.adventnet.ncm.client.compliance;

import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a multi-device compliance check. Exceptions are logged and do not reach the thread that
 * runs the task.
 */
public class ComplianceCheckScheduleTask implements Runnable
{
	String loginName = null;
	long[] resourceIds = null;
    private static Logger logger = Logger.getLogger(ComplianceCheckScheduleTask.class.getName());

	/**
	 * The array reference is kept as given, so caller changes made before run are seen.
	 */
	public ComplianceCheckScheduleTask(long[] resourceIds, String loginName)
	{
		this.loginName = loginName;
		this.resourceIds = resourceIds;
	}

	/**
	 * Run for the devices of the given policies: the check covers every policy mapped to these
	 * devices, those policies among them.
	 */
	public ComplianceCheckScheduleTask(long[] resourceIds, java.util.List policyList, String loginName)
	{
		this(resourceIds, loginName);
	}

	public void run()
	{
		try
		{
			ComplianceChecker.getInstance().runMulDeviceComplianceCheck(resourceIds,loginName,false);
		}
		catch(Exception e)
		{
		    logger.log(Level.SEVERE, "Exception in ComplianceCheckScheduleTask while running compliance check",e);
		}
	}
}
