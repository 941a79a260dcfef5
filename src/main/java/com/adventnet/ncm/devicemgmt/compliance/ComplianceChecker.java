/*
 * Checks stored device configuration text against compliance policies and records the results.
 * runMulDeviceComplianceCheck splits resources into batches of 30 for
 * runOptimizedMultipleDeviceComplianceCheck. That method loads all policy data and existing
 * compliance rows once, then for each resource calls checkComplianceForResource, which calls
 * checkPolicyForResource and the simple and advanced criteria validators, and writes the changed
 * rows. The adhoc entry points (draft, version, policy test, rule or rule-group test) run the same
 * validators on a config string and return result maps without writing anything. One lazily
 * created instance holds the persistence handles and the database name, which decides which handle
 * does the write.
 */
package com.adventnet.ncm.devicemgmt.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComplianceChecker
{
	private static Logger logger = Logger.getLogger(ComplianceChecker.class.getName());
	/**
	 * Shared instance, created by the first getInstance call and reused after that.
	 */
	private static ComplianceChecker complianceChecker = null;
	private Persistence persistence    = null;
	/**
	 * Used only to write compliance data when the configured database name is "mssql"; every read
	 * and every other write goes through persistence.
	 */
	private Persistence persistenceNT  = null; //New transaction persistence
	private ComplianceUtil compUtil    = null;
	private VersionUtils versionUtils  = null;
	/**
	 * Keeps this default if the constructor's lookup throws before reaching DBName. It is only
	 * ever compared with "mssql" when choosing the write handle.
	 */
	private String usedDB = "mysql";

	/**
	 * Status codes stored as the value under a resource id in the maps returned by the
	 * multi-device checks; NO_CONFIG_AVAILABLE is also what turns a run into an audited failure.
	 */
	public static final int NO_CONFIG_AVAILABLE = 3;
	public static final int NO_POLICY_ASSOCIATED = 9;

	/**
	 * Fields are assigned in order, so an exception part way through is only logged and leaves the
	 * later fields at their defaults.
	 */
	private ComplianceChecker()
	{
		try
		{
			persistence   = NCMLookupUtil.getInstance().getPersistence();
			persistenceNT = NCMLookupUtil.getInstance().getNewTxnPersistence();
			compUtil      = ComplianceUtil.getInstance();
			versionUtils  = VersionUtils.getInstance();
			usedDB        = PersistenceInitializer.getConfigurationValue("DBName");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while initializing ComplianceChecker",e);
		}
	}

	public static ComplianceChecker getInstance()
	{
		if(complianceChecker == null)
		{
			complianceChecker = new ComplianceChecker();
		}
		return complianceChecker;
	}

	/**
	 * Wraps the single resource in an array and passes the backed-up file type and version id.
	 * checkComplianceForResource then reads that exact version instead of the latest stored files.
	 * Because calledFromBackup is true, this path begins no transaction, takes no lock and writes
	 * no audit or operation status.
	 */
	public HashMap runComplianceCheckAfterBackup(Long resourceId, Long versionId, String fileType, String loginName) throws Exception
	{
		long[] resourceIds = {resourceId};
		HashMap backupProp = new HashMap();
		backupProp.put("FILE_TYPE",fileType);
		backupProp.put("VERSION_ID",versionId);
		return runMulDeviceComplianceCheck(resourceIds,loginName,true,backupProp);
	}

	/**
	 * A null backupProp makes checkComplianceForResource read the latest stored version of each
	 * text config file.
	 */
	public HashMap runMulDeviceComplianceCheck(long[] resourceIds, String loginName, boolean calledFromBackup) throws Exception
	{
		return runMulDeviceComplianceCheck(resourceIds,loginName,calledFromBackup,null);
	}

	public HashMap runMulDeviceComplianceCheck(long[] resourceIds, String loginName, boolean calledFromBackup, HashMap backupProp) throws Exception
	{
		// Batch size. Fewer than 30 resources go straight through in one call. Exactly 30 still
		// take the loop and form a single batch.
		int deviceIterationCount = 30;
		logger.log(Level.FINEST,"No of devices passed for ComplianceCheck : "+resourceIds.length);
		if(resourceIds.length < deviceIterationCount)
		{
			return runOptimizedMultipleDeviceComplianceCheck(resourceIds,loginName,calledFromBackup,backupProp);
		}

		HashMap resultMap = new HashMap();
		ArrayList resourceList = new ArrayList();
		int batchExeCount = 0;
		boolean violationPresent = false;
		for(int i=0;i<resourceIds.length;i++)
		{
			resourceList.add(resourceIds[i]);
			// A batch is flushed when it is full or at the last id. For 65 ids this runs three
			// batches of 30, 30 and 5.
			if(resourceList.size() == deviceIterationCount || i == (resourceIds.length -1))
			{
				batchExeCount +=1;

				logger.log(Level.FINEST,"Doing "+(batchExeCount)+" batch ComplianceCheck for the resources("+resourceList.size()+") : "+resourceList);

				long[] newResourceIds = new  long[resourceList.size()];
				for(int count=0;count<resourceList.size();count++)
				{
					newResourceIds[count] = ((Long)(resourceList.get(count))).longValue();
				}
				HashMap map = runOptimizedMultipleDeviceComplianceCheck(newResourceIds,loginName,calledFromBackup,backupProp);
				// Each batch result always carries VIOLATIONS_PRESENT, set at the end of
				// runOptimizedMultipleDeviceComplianceCheck, so this unboxing has a value to read.
				boolean violationsPresentInTheBatch = ((Boolean)map.get("VIOLATIONS_PRESENT")).booleanValue();
				if(violationsPresentInTheBatch)
				{
					violationPresent = true;
				}
				// Merges each resource's status code. It also overwrites VIOLATIONS_PRESENT with
				// the latest batch's flag, which is why the combined flag is put back after the
				// loop.
				resultMap.putAll(map);

				// A new list for the next batch; the previous one has already been copied into
				// newResourceIds.
				resourceList = new ArrayList();
			}
		}

		logger.log(Level.FINEST,"Total no of batch ComplianceCheck execution done : "+batchExeCount);

		resultMap.put("VIOLATIONS_PRESENT",new Boolean(violationPresent));
		return resultMap;
	}

	/**
	* Returns a HashMap with the resource id as the key and an Integer status as the value
	* for resources that could not be checked, plus "VIOLATIONS_PRESENT".
	* 	3-> no configuration available for the resource
	*   9-> no policy is associated to the resource
	*/
	public HashMap runOptimizedMultipleDeviceComplianceCheck(long[] resourceIds, String loginName, boolean calledFromBackup, HashMap backupProp) throws Exception
	{
		logger.finest("runOptimizedMultipleDeviceComplianceCheck called "+calledFromBackup);

		HashMap returnMap = new HashMap();
		HashMap resPolicyListMap = new HashMap();
		ArrayList overallPolicyList = new ArrayList();
		// Fills resPolicyListMap with a list of Long policy ids for each resource id, and
		// overallPolicyList with the policy ids across all of them; both are read below.
		compUtil.getMappedPolicies(resourceIds,resPolicyListMap,overallPolicyList);

		int size  = overallPolicyList.size();
		long[] policyIdArr  = new long[size];
		for(int i=0;i<size;i++)
		{
			policyIdArr[i] = ((Long)overallPolicyList.get(i)).longValue();
		}
		// One load covers every needed policy with its rule groups, rules and criteria. Each
		// resource's check later takes its slice with getDataObject instead of querying again.
		DataObject policyDO = compUtil.getCompletePolicyData(policyIdArr);

		// Existing compliance rows for all resources, read in one call and split per resource
		// inside the loop.
		DataObject compDataDO = compUtil.getExistingComplianceData(resourceIds);
		resPolicyListMap.keySet().iterator();

		// Tables getDataObject follows from one NCMCompliancePolicy row, giving that policy's rule
		// groups, rules and criteria.
		ArrayList tableList = new ArrayList();
		tableList.add("NCMCompliancePolicy");
		tableList.add("NCMPolicyToRuleGrpMap");
		tableList.add("NCMCompRuleGroup");
		tableList.add("NCMRuleGroupToRuleMap");
		tableList.add("NCMComplianceRule");
		tableList.add("NCMCompRuleCriteria");

		// Tables pulled from a resource's NCMResourcesInfo row, giving its policy, rule group and
		// rule result rows and its overall status row.
		ArrayList compDataTableList = new ArrayList();
		compDataTableList.add("NCMResourcesInfo");
		compDataTableList.add("NCMResourcePolicyMap");
		compDataTableList.add("NCMResourceRGroupMap");
		compDataTableList.add("NCMResourceRuleMap");
		compDataTableList.add("NCMResourceCompStatus");

		DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
		boolean violationsPresent = false;
		ArrayList resPolicyList = null;
		int length = resourceIds.length;
		// Each resource runs in its own transaction when not called from backup. An exception
		// rolls back only that resource, and the loop moves on to the next one.
		for(int i=0;i<length;i++)
		{
			Long resId = new Long(resourceIds[i]);
			// On the backup path no transaction is begun and no lock is taken here, and the catch
			// block only logs.
			if(!calledFromBackup)
			{
				deviceMgmtUtils.beginTransaction();
			}
			boolean markAsFailure = false;
			String errMsg = "";
			try
			{
				if(!calledFromBackup)
				{
					deviceMgmtUtils.lockResources(resId);
				}
				// A resource with no mapped policy still goes through checkComplianceForResource
				// with an empty list, so its old policy and status rows are removed. If it also
				// has no stored config, the code is overwritten with NO_CONFIG_AVAILABLE and the
				// error message is replaced below.
				resPolicyList = (ArrayList)resPolicyListMap.get(resId);
				if(resPolicyList == null)
				{
					resPolicyList = new ArrayList();
					returnMap.put(resId,new Integer(NO_POLICY_ASSOCIATED));
					logger.finest("Cannot run compliance check. No policy associated with this device");
					markAsFailure = true;
					errMsg = I18N.getMsg("ncm.devicemgmt.compliance.error_NoPolicy", new Object[0]);
				}

				Row resInfoRow = new Row("NCMResourcesInfo");
				resInfoRow.set("RESOURCEID",resId);

				DataObject compDataSubDO = null;
				// Looks up the resource's info row in the bulk data object. Without one, an empty
				// writable data object is used, so every row the check creates is a new row for
				// the update to insert.
				resInfoRow = compDataDO.findRow(resInfoRow);
				if(resInfoRow != null)
				{
					compDataSubDO = compDataDO.getDataObject(compDataTableList,resInfoRow);
				}
				else
				{
					compDataSubDO = new WritableDataObject();
				}

				// The check adds, changes and deletes rows in compDataSubDO in memory only;
				// nothing reaches the database until the update below.
				boolean isResCompliant = checkComplianceForResource(resId,resPolicyList,policyDO,tableList,compDataSubDO,returnMap,backupProp);
				if(!isResCompliant)
				{
					violationsPresent = true;
				}

				// checkComplianceForResource puts NO_CONFIG_AVAILABLE in returnMap and returns
				// true when it found no config. This turns that case into an audited failure even
				// though no violation is counted.
				Integer retValue = (Integer)returnMap.get(resId);
				if(retValue != null && retValue.intValue() == NO_CONFIG_AVAILABLE)
				{
					logger.finest("Cannot run compliance check. Device not backed up");
					markAsFailure = true;
					errMsg = I18N.getMsg("ncm.devicemgmt.compliance.error_NoBackup", new Object[0]);
				}

				// The database name picks the handle for the write. A failure here is caught below
				// and, outside the backup path, rolls back this resource's transaction.
				if(usedDB.equals("mssql"))
				{
					persistenceNT.update(compDataSubDO);
				}
				else
				{
					persistence.update(compDataSubDO);
				}
				// Committed only after the write succeeds. On the backup path nothing is committed
				// here.
				if(!calledFromBackup)
				{
					deviceMgmtUtils.commitTransaction();
				}

				// Success is audited only when no policy was missing and the config was found.
				// Either failure sets markAsFailure and a localized message, which is audited as
				// FAILURE here.
				if(!markAsFailure && !calledFromBackup)
				{
					String auditMsg = I18N.getMsg("ncm.devicemgmt.compliance.successMsg", new Object[0]);
					NCMAudit.getInstance().addOperationAuditRecord(resId,"Compliance Check","SUCCESS",loginName,auditMsg);
					deviceMgmtUtils.setOperationStatus_WorkOnSameThread(resId,"ComplianceCheck","SUCCESS",loginName,"MAIN_OPERATION");
				}
				else if(!calledFromBackup)
				{
					NCMAudit.getInstance().addOperationAuditRecord(resId,"Compliance Check","FAILURE",loginName,errMsg);
					deviceMgmtUtils.setOperationStatus_WorkOnSameThread(resId,"ComplianceCheck","FAILURE",loginName,"MAIN_OPERATION");
				}
			}
			catch(Exception e)
			{
				// Exceptions from any step above land here, including the lookup, the check and
				// the write. The loop then moves on to the next resource.
				logger.log(Level.SEVERE,"Exception while running compliance check for resource : "+resId, e);
				if(!calledFromBackup)
				{
					deviceMgmtUtils.rollbackTransaction();
					String auditErrorMsg = "Error while running Compliance check";
					NCMAudit.getInstance().addOperationAuditRecord(resId,"Compliance Check","FAILURE",loginName,auditErrorMsg);
					deviceMgmtUtils.setOperationStatus_WorkOnSameThread(resId,"ComplianceCheck","FAILURE",loginName,"MAIN_OPERATION");
				}
			}
		}
		returnMap.put("VIOLATIONS_PRESENT",violationsPresent);

		ComplianceUtil.getInstance().getAllCompRuleId();

		return returnMap;
	}

	/**
	 * Returns false only when at least one evaluated policy is violated. Returns true when no
	 * config is found, so that case never counts as a violation. Rows in compDataDO are updated in
	 * place and persisted by the caller.
	 */
	private boolean checkComplianceForResource(Long resourceId, ArrayList resPolicyList, DataObject policyDO, ArrayList tableList, DataObject compDataDO, HashMap returnMap, HashMap backupProp) throws Exception
	{
		logger.finest("Checking compliance for resource : "+resourceId);
		String runningConfig = null;
		String startupConfig = null;
		// Without backup properties, the latest version of every text config file of the resource
		// is loaded. An empty result means the resource has no such files.
		if(backupProp == null)
		{
			DataObject configContentDO  = getConfigContentsForResource(resourceId);
			if(configContentDO.isEmpty())
			{
				returnMap.put(resourceId,new Integer(NO_CONFIG_AVAILABLE));
				return true;
			}

			// Bytes become a String with the platform default charset. A file type that is absent
			// leaves that config null.
			byte[] running = getFileContentFromDO(configContentDO,"Running");
			if(running != null)
			{
				runningConfig = new String(running);
			}
			byte[] startup = getFileContentFromDO(configContentDO,"Startup");
			if(startup != null)
			{
				startupConfig = new String(startup);
			}
		}
		else
		{
			// On the backup path it loads the version just backed up plus the latest version of
			// the other type. For example, FILE_TYPE "Startup" fetches the max Running version.
			String existingFileType = (String)backupProp.get("FILE_TYPE");
			Long existingVersionId  = (Long)backupProp.get("VERSION_ID");
			String fileTypeToGet = "Running";
			if(existingFileType.equals("Running"))
			{
				fileTypeToGet = "Startup";
			}

			Long newVersionId = null;
			long[] verArr = null;
			try
			 {
				// If the lookup throws, or returns null so that longValue throws, only the
				// existing version is queried and newVersionId stays null, so the second block
				// below is skipped.
				newVersionId = VersionUtils.getInstance().getMaxVersionId(resourceId,fileTypeToGet);
				verArr = new long[] {existingVersionId.longValue(),newVersionId.longValue()};
			 }
			 catch (Exception e)
			 {
				verArr = new long[] {existingVersionId.longValue()};
			 }

			Column verCol = new Column("NCMVersion","VERSION_ID");
			Criteria verCri = new Criteria(verCol,verArr,QueryConstants.IN);

			// One query fetches both versions. Each is then picked out of the result by its own
			// VERSION_ID.
			DataObject versionDO = persistence.get("NCMVersion",verCri);
			verCri = new Criteria(verCol,existingVersionId,QueryConstants.EQUAL);
			Row versionRow  = versionDO.getRow("NCMVersion",verCri);
			byte[] contents = VersionUtils.getByteArrayFromStream((InputStream)versionRow.get("FILE_CONTENTS"));
			if(existingFileType.equals("Running"))
			{
				runningConfig = new String(contents);
			}
			else
			{
				startupConfig = new String (contents);
			}

			if(newVersionId != null)
			{
				verCri = new Criteria(verCol,newVersionId,QueryConstants.EQUAL);
				versionRow  = versionDO.getRow("NCMVersion",verCri);
				contents = VersionUtils.getByteArrayFromStream((InputStream)versionRow.get("FILE_CONTENTS"));
				if(fileTypeToGet.equals("Running"))
				{
					runningConfig = new String(contents);
				}
				else
				{
					startupConfig = new String (contents);
				}
			}
		}

		// Reached in practice when the resource has text files but none typed Running or Startup.
		// This is treated like a missing backup.
		if((runningConfig == null) && (startupConfig == null))
		{
			returnMap.put(resourceId,new Integer(NO_CONFIG_AVAILABLE));
			return true;
		}

		int policyListSize = resPolicyList.size();

		boolean isResourceCompliant = true;
		Long policyId = null;
		Row policyRow = null;
		DataObject policyData = null;
		Row compPolicyRow = null;
		String compCri = null;
		String configToCheck = "Running";
		Row tempRow = null;
		ArrayList currentlyAssociatedPolicy = new ArrayList();
		// Each mapped policy is evaluated against the config type named in its CONFIG_TYPE column.
		for(int k=0;k<policyListSize;k++)
		{
			policyId = (Long)resPolicyList.get(k);

			policyRow  =  new Row("NCMCompliancePolicy");
			policyRow.set("COMPPOLICY_ID",policyId);

			policyData = policyDO.getDataObject(tableList,policyRow);

			compPolicyRow = policyData.getFirstRow("NCMCompliancePolicy");
			configToCheck = (String)compPolicyRow.get("CONFIG_TYPE");
			// A policy whose config type is missing on this resource is skipped. Because it is not
			// added to currentlyAssociatedPolicy, deleteOldPolicies removes any result row left
			// from an earlier run.
			if((configToCheck.equals("Running") && runningConfig == null) || (configToCheck.equals("Startup") && startupConfig == null))
			{
				continue;
			}
			compCri = (String)compPolicyRow.get("COMPLIANCE_CRITERIA");

			currentlyAssociatedPolicy.add(policyId);
			Row resourcePolicyMap = null;
			// Reuses the resource-policy row if one exists, otherwise adds a new one.
			// checkPolicyForResource keys its rule-group rows on this row's RESOURCE_POLICY_ID
			// value.
			Criteria resPolicyCri = new Criteria(new Column("NCMResourcePolicyMap","RESOURCEID"),resourceId,QueryConstants.EQUAL);
			resPolicyCri = resPolicyCri.and(new Criteria(new Column("NCMResourcePolicyMap","COMPPOLICY_ID"),policyId,QueryConstants.EQUAL));
			tempRow = compDataDO.getRow("NCMResourcePolicyMap",resPolicyCri);
			if(tempRow != null)
			{
				resourcePolicyMap = tempRow;
			}
			else
			{
				resourcePolicyMap = new Row("NCMResourcePolicyMap");
				resourcePolicyMap.set("RESOURCEID",resourceId);
				resourcePolicyMap.set("COMPPOLICY_ID",policyId);

				compDataDO.addRow(resourcePolicyMap);
			}

			boolean policyResult = checkPolicyForResource(resourcePolicyMap,policyData,compDataDO,compCri,configToCheck,runningConfig,startupConfig);
			logger.finest("Result for policy is : "+policyResult);

			// Once false, the flag stays false. The remaining policies are still evaluated so that
			// all their rows are refreshed.
			if(isResourceCompliant)
			{
				isResourceCompliant = policyResult;
			}

			// Marks the row changed after checkPolicyForResource has set its status and counts on
			// it.
			compDataDO.updateRow(resourcePolicyMap);
		}

		// Drops result rows for policies that are no longer mapped or were skipped above.
		deleteOldPolicies(resourceId,currentlyAssociatedPolicy,compDataDO);

		Row resourceCompStatus = new Row("NCMResourceCompStatus");
		resourceCompStatus.set("RESOURCEID",resourceId);

		// The overall status row is kept only if at least one policy was evaluated. Otherwise it
		// is deleted, for example when the resource has no mapped policy.
		if(currentlyAssociatedPolicy.size() > 0)
		{
			tempRow = compDataDO.findRow(resourceCompStatus);
			if(tempRow !=null)
			{
				resourceCompStatus = tempRow;
			}
			else
			{
				compDataDO.addRow(resourceCompStatus);
			}

			if(isResourceCompliant)
			{
				resourceCompStatus.set("COMPLIANCE_STATUS","Compliant");
			}
			else
			{
				resourceCompStatus.set("COMPLIANCE_STATUS","Violation");
			}

			// LAST_CHECKED_TIME is stamped on both Compliant and Violation results.
			Timestamp timestamp = new  Timestamp(new Date().getTime());
			resourceCompStatus.set("LAST_CHECKED_TIME",timestamp);
			compDataDO.updateRow(resourceCompStatus);
		}
		else
		{
			logger.finest("No policies associated, removing existing data");
			compDataDO.deleteRows("NCMResourceCompStatus",resourceCompStatus);
		}

		return isResourceCompliant;
	}

	//Returns true if the resource satisfies the policy's compliance criteria
	private boolean checkPolicyForResource(Row resourcePolicyMap ,DataObject policyData, DataObject compDataDO, String compCri, String configToCheck, String runningConfig, String startupConfig) throws Exception
	{
		// Failure counts by severity across every rule group of the policy. A rule mapped in two
		// groups is counted once per group.
		boolean isResourceCompliant = true;
		int critical_failure_count = 0;
		int major_failure_count = 0;
		int warning_failure_count = 0;
		int success_count = 0;

		// Key for the rule-group result rows. It is read from the resource-policy row before any
		// child row is created.
		Object resourcePolicyId = resourcePolicyMap.get("RESOURCE_POLICY_ID");

		Iterator rgItr = policyData.getRows("NCMCompRuleGroup");
		Row rgRow = null;
		Long ruleGrpId = null;
		Row compRuleRow = null;
		Row resRGroupMap = null;
		Row resRuleMap = null;
		Long currentRuleId = null;
		Row tempRow = null;
		ArrayList currentlyAssociatedRGs = new ArrayList();
		while(rgItr.hasNext())
		{
			rgRow  = (Row)rgItr.next();
			ruleGrpId = (Long)rgRow.get("COMPRULEGROUP_ID");

			currentlyAssociatedRGs.add(ruleGrpId);

			// Rule-group result rows are matched on the pair (RESOURCE_POLICY_ID,
			// COMPRULEGROUP_ID). A new row is added when none exists.
			Criteria resRGroupCri = new Criteria(new Column("NCMResourceRGroupMap","RESOURCE_POLICY_ID"),resourcePolicyId,QueryConstants.EQUAL);
			resRGroupCri = resRGroupCri.and(new Criteria(new Column("NCMResourceRGroupMap","COMPRULEGROUP_ID"),ruleGrpId,QueryConstants.EQUAL));

			tempRow = compDataDO.getRow("NCMResourceRGroupMap",resRGroupCri);
			if(tempRow !=null)
			{
				resRGroupMap = tempRow;
			}
			else
			{
				resRGroupMap = new Row("NCMResourceRGroupMap");
				resRGroupMap.set("RESOURCE_POLICY_ID",resourcePolicyId);
				resRGroupMap.set("COMPRULEGROUP_ID",ruleGrpId);
				compDataDO.addRow(resRGroupMap);
			}

			Object resourceRGroupId = resRGroupMap.get("RESOURCE_RULEGROUP_ID");

			Iterator criteriaRows = null;
			compRuleRow = null;
			ArrayList currentlyAssociatedRule = new ArrayList();
			currentRuleId = null;
			String criteriaType = "Simple";
			String ruleSeverity  = "Critical";
			boolean isSuccess = true;
			boolean ruleStatus = true;
			// Rule-group-to-rule map rows for this group. Each one is resolved to its
			// NCMComplianceRule row in the loop.
			Iterator ruleItr = policyData.getRows("NCMRuleGroupToRuleMap",rgRow);
			while(ruleItr.hasNext())  //rule
			{
				compRuleRow = policyData.getRow("NCMComplianceRule",(Row)ruleItr.next());
				currentRuleId = (Long)compRuleRow.get("COMPRULE_ID");

				currentlyAssociatedRule.add(currentRuleId);

				criteriaType = (String)compRuleRow.get("CRITERIA_TYPE");
				ruleSeverity = (String)compRuleRow.get("VIOLATION_SEVERITY");

				criteriaRows = policyData.getRows("NCMCompRuleCriteria",compRuleRow);

				// Reset for each rule. A CRITERIA_TYPE other than the three handled values leaves
				// isSuccess true, so the rule counts as a success.
				isSuccess = true;
				if(criteriaType.equals("Simple"))
				{
					// Only the first criteria row of a Simple rule is evaluated.
					isSuccess = validateSimpleCriteria((Row)criteriaRows.next(),configToCheck,runningConfig,startupConfig);   //Expecting simple rule to have only one criteria
				}
				else if(criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria"))
				{
					isSuccess = validateAdvancedCriteria(compRuleRow,criteriaRows,configToCheck,runningConfig,startupConfig);
				}

				if(isSuccess)
				{
					ruleStatus = true;
					success_count += 1;
				}
				else
				{
					ruleStatus = false;
					// A failed rule with a severity other than Critical, Major or Warning gets a
					// false STATUS but is added to no count, so it cannot make the policy violate.
					if(ruleSeverity.equals("Critical"))
					{
						critical_failure_count +=1;
					}
					else if(ruleSeverity.equals("Major"))
					{
						major_failure_count +=1;
					}
					else if(ruleSeverity.equals("Warning"))
					{
						warning_failure_count +=1;
					}
				}

				// Rule result rows are matched on (RESOURCE_RULEGROUP_ID, COMPRULE_ID), and each
				// one stores that rule's pass or fail for this run.
				Criteria resRuleCri = new Criteria(new Column("NCMResourceRuleMap","RESOURCE_RULEGROUP_ID"),resourceRGroupId,QueryConstants.EQUAL);
				resRuleCri = resRuleCri.and(new Criteria(new Column("NCMResourceRuleMap","COMPRULE_ID"),currentRuleId,QueryConstants.EQUAL));
				tempRow = compDataDO.getRow("NCMResourceRuleMap",resRuleCri);
				if(tempRow != null)
				{
					resRuleMap = tempRow;
				}
				else
				{
					resRuleMap = new Row("NCMResourceRuleMap");
					resRuleMap.set("RESOURCE_RULEGROUP_ID",resourceRGroupId);
					resRuleMap.set("COMPRULE_ID",currentRuleId);

					compDataDO.addRow(resRuleMap);
				}
				resRuleMap.set("STATUS",new Boolean(ruleStatus));
				compDataDO.updateRow(resRuleMap);
			}

			// Removes result rows for rules no longer in this group.
			deleteOldRules(resourceRGroupId,currentlyAssociatedRule,compDataDO);
		}

		// ANY_FAILURE needs zero failures of all three severities, while CRITICAL_MAJOR_FAILURE
		// ignores warnings. With 0 critical, 0 major and 3 warnings, the first is a violation and
		// the second is compliant. Any other criteria value always counts as a violation.
		if(compCri.equals("ANY_FAILURE") && critical_failure_count == 0 && major_failure_count == 0 && warning_failure_count == 0)
		{
			//Success
			resourcePolicyMap.set("COMPLIANCE_STATUS",new Boolean(true));
		}
		else if(compCri.equals("CRITICAL_MAJOR_FAILURE") && critical_failure_count == 0 && major_failure_count == 0)
		{
			//Success
			resourcePolicyMap.set("COMPLIANCE_STATUS",new Boolean(true));
		}
		else
		{
			//Violation
			resourcePolicyMap.set("COMPLIANCE_STATUS",new Boolean(false));
			isResourceCompliant = false;
		}

		resourcePolicyMap.set("CRITICAL_COUNT",new Integer(critical_failure_count));
		resourcePolicyMap.set("MAJOR_COUNT",new Integer(major_failure_count));
		resourcePolicyMap.set("WARNING_COUNT",new Integer(warning_failure_count));
		resourcePolicyMap.set("SUCCESS_COUNT",new Integer(success_count));

		// Removes result rows for rule groups no longer in the policy.
		deleteOldRuleGroups(resourcePolicyId,currentlyAssociatedRGs,compDataDO);

		return isResourceCompliant;
	}

	/**
	 * With no list to fill, the line-by-line conditions stop at the first failing pattern line.
	 */
	public boolean validateSimpleCriteria(Row criteriaRow, String configToCheck, String runningConfig, String startupConfig) throws Exception
	{
		return validateSimpleCriteria(criteriaRow,configToCheck,runningConfig,startupConfig,null);
	}

	/**
	 * Returns true when the criteria row is satisfied. When failureLinesNos is given, the 1-based
	 * numbers of failing pattern lines are added to it, counting non-blank lines only. CONDITION
	 * values other than the four handled below always succeed.
	 */
	public boolean validateSimpleCriteria(Row criteriaRow, String configToCheck, String runningConfig, String startupConfig, ArrayList failureLinesNos) throws Exception
	{
		int condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
		String pattern = (String)criteriaRow.get("PATTERN");
		boolean isRuleStatusSuccess = true;

		logger.finest("validateSimpleCriteria called : "+configToCheck+" "+condition);

		// A configToCheck other than Running or Startup leaves the contents empty.
		String configContents = "";
		if(configToCheck.equals("Running"))
		{
			configContents = runningConfig;
		}
		else if(configToCheck.equals("Startup"))
		{
			configContents = startupConfig;
		}

		Pattern p = null;
		Matcher m = null;
		boolean result = true;
		String line = null;

		switch(condition)
		{
			// Each non-blank pattern line is used as a raw regex that must match one whole config
			// line, with surrounding spaces allowed. If ALLOWED_COUNT is positive it must match
			// exactly that many lines; otherwise it must match at least once.
			case 	10:
					BufferedReader buffReader = new BufferedReader(new StringReader(pattern));
					line = null;
					int allowedCount = 0;
					// Blank pattern lines skip the increment, so for the pattern "a", "", "b" the
					// line "b" is reported as number 2.
					int lineNumber = 1;
					String allowedCountStr = (String)criteriaRow.get("ALLOWED_COUNT");
					// parseInt throws NumberFormatException when ALLOWED_COUNT is null or not
					// numeric.
					allowedCount = Integer.parseInt(allowedCountStr);

					while((line = buffReader.readLine()) != null)
					{
						line = line.trim();
						if(line.length() == 0)
						{
							continue;
						}

						p = Pattern.compile("^\\s*"+line+"\\s*$",Pattern.MULTILINE);
						m = p.matcher(configContents);
						result = true;

						if(allowedCount > 0)
						{
							int count = 0;
							while(m.find())
							{
								// Counting stops once it goes past the limit. With ALLOWED_COUNT 2
								// and three matching config lines, count reaches 3 and the line
								// fails; with one match, the equality test below fails it.
								if(allowedCount < ++count)
								{
									result = false;
									break;
								}
							}
							if(count != allowedCount)
							{
								result = false;
							}
						}
						else
						{
							if(!m.find())
							{
								result = false;
							}
						}

						if(!result)
						{
							isRuleStatusSuccess = false;
							// With a list, every failing line is recorded. Without one, the loop
							// stops at the first failure since the result is already false.
							if(failureLinesNos != null)
							{
								failureLinesNos.add(new Integer(lineNumber));
							}
							else
							{
								break;
							}
						}
						lineNumber +=1;
					}
					break;
			// The reverse of the previous case: the rule fails if any non-blank pattern line
			// matches a whole config line.
			case 	20:
					buffReader = new BufferedReader(new StringReader(pattern));
					line = null;
					lineNumber = 1;

					while((line = buffReader.readLine()) != null)
					{
						line = line.trim();
						if(line.length() == 0)
						{
							continue;
						}
						p = Pattern.compile("^\\s*"+line+"\\s*$",Pattern.MULTILINE);
						m = p.matcher(configContents);
						result = m.find();
						if(result)
						{
							isRuleStatusSuccess = false;
							if(failureLinesNos != null)
							{
								failureLinesNos.add(new Integer(lineNumber));
							}
							else
							{
								break;
							}
						}
						lineNumber +=1;
					}
					break;
			// The whole pattern must appear as a run of consecutive config lines, built by
			// convertToRegExPattern. The same exact-count or at-least-once rule applies, and this
			// loop counts every occurrence.
			case 	30:
					String patternTemp = convertToRegExPattern(pattern.trim());

					p = Pattern.compile(patternTemp,Pattern.MULTILINE);
					m = p.matcher(configContents);
					allowedCountStr = (String)criteriaRow.get("ALLOWED_COUNT");
					allowedCount = Integer.parseInt(allowedCountStr);
					result = true;
					if(allowedCount > 0)
					{
						int count = 0;
						while(m.find())
						{
							if(allowedCount < ++count)
							{
								result = false;
							}
						}
						if(count != allowedCount)
						{
							result = false;
						}
					}
					else
					{
						if(!m.find())
						{
							result = false;
						}
					}

					if(!result)
					{
						isRuleStatusSuccess = false;
						if(failureLinesNos != null)
						{
							// Finds the first pattern line at which the block stops matching and
							// records it and all lines after it.
							getDetailsForContainExactSet(pattern.trim(),configContents,failureLinesNos,allowedCount);
						}
					}

					break;
			// Fails if the whole multi-line block occurs anywhere in the config. No failing line
			// numbers are recorded for this case.
			case 	40:
					pattern = convertToRegExPattern(pattern.trim());
					p = Pattern.compile(pattern,Pattern.MULTILINE);
					m = p.matcher(configContents);
					result = m.find();
					if(result)
					{
						isRuleStatusSuccess = false;
					}
					break;
			default:
					break;
		}

		return isRuleStatusSuccess;
	}

	/**
	 * Joins the trimmed lines into one regex for consecutive config lines. "interface x" and "
	 * shutdown" give ^\s*interface x$\s*\r?\n\s*shutdown$. The \s* around the line break also lets
	 * blank lines appear between the matched lines.
	 */
	private String convertToRegExPattern(String pattern) throws Exception
	{
		StringBuffer buffer = null;
		BufferedReader buffReader = new BufferedReader (new StringReader(pattern));
		String line = null;
		while((line = buffReader.readLine()) != null)
		{
			if(buffer == null)
			{
				buffer = new StringBuffer();
				buffer.append("^\\s*"+line.trim()+"$");
			}
			else
			{
				buffer.append("\\s*\r?\n\\s*"+line.trim()+"$");
			}
		}
		// A pattern with no lines leaves buffer null, so toString throws NullPointerException.
		return buffer.toString();
	}

	/**
	 * Tests longer and longer prefixes of the block (first line, first two lines, and so on) with
	 * the same count rule. At the first prefix that fails, that 1-based line number and every
	 * later one are added. For a 3-line block failing at the second prefix, 2 and 3 are added.
	 */
	private void getDetailsForContainExactSet(String pattern,String configContents, ArrayList failureLinesNos, int allowedCount) throws Exception
	{
		ArrayList linesInPattern = null;
		BufferedReader buffReader = new BufferedReader(new StringReader(pattern));
		String line = null;
		while((line = buffReader.readLine())!=null)
		{
			if(linesInPattern == null)
			{
				linesInPattern = new ArrayList();
				// Unlike convertToRegExPattern, these pieces have no trailing $, so a prefix also
				// matches config lines that only start with the pattern text.
				linesInPattern.add("^\\s*"+line.trim());
			}
			else
			{
				linesInPattern.add("\\s*\r?\n\\s*"+line.trim());
			}
		}

		boolean result = true;
		StringBuffer buff = null;
		Pattern p  = null;
		Matcher m = null;
		int size  = linesInPattern.size();
		int i = 0;
		int j = 0;
		for(i=0;i<size;i++)
		{
			buff = new StringBuffer();
			for(j=0;j<=i;j++)
			{
				buff.append(linesInPattern.get(j));
			}

			p = Pattern.compile(buff.toString(),Pattern.MULTILINE);
			m = p.matcher(configContents);
			result = true;

			if(allowedCount > 0)
			{
				int count = 0;
				while(m.find())
				{
					if(allowedCount < ++count)
					{
						result = false;
						break;
					}
				}
				if(count != allowedCount)
				{
					result = false;
				}
			}
			else
			{
				if(!m.find())
				{
					result = false;
				}
			}

			// If every prefix passes, nothing is added.
			if(!result)
			{
				for(int k = i;k<size;k++)
				{
					failureLinesNos.add(new Integer(k+1));
				}
				break;
			}
		}

	}

	//conResultList receives BlockConfiguration objects for block criteria, Boolean results otherwise
	public boolean validateAdvancedCriteria(Row compRuleRow ,Iterator criteriaRows, String configToCheck, String runningConfig, String startupConfig)
		throws Exception
	{
		// Passing null makes the other overload use a fresh result list that the caller never
		// sees.
		return validateAdvancedCriteria(compRuleRow ,criteriaRows, configToCheck, runningConfig, startupConfig, null);
	}

	//conResultList receives BlockConfiguration objects for block criteria, Boolean results otherwise
	public boolean validateAdvancedCriteria(Row compRuleRow ,Iterator criteriaRows, String configToCheck, String runningConfig, String startupConfig,ArrayList conResultList)
		throws Exception
	{
		Row criteriaRow = null;
		int condition = -1;
		int advOccurence = 1;
		String operator = "NA";
		String pattern = null;

		// AdvancedBlockCriteria applies every criterion to each matched block. The other advanced
		// types apply them to the whole config and combine the results with their operators.
		String criteriaType = (String)compRuleRow.get("CRITERIA_TYPE");
		boolean isBlockConfig = criteriaType.equals("AdvancedBlockCriteria");
		ArrayList operatorList = new ArrayList();
		if(conResultList == null)
		{
			conResultList = new ArrayList();
		}

		// Any configToCheck other than Running selects the startup config.
		String configContents = (configToCheck.equals("Running"))?runningConfig:startupConfig;

		if(isBlockConfig)
		{
			// Cuts the config into blocks using the rule's BLOCK_START, BLOCK_END and block
			// condition, and attaches all criteria rows to each block.
			List blockConfigList = getBlockConfigurationList(compRuleRow, criteriaRows, configContents);
			Iterator itr = blockConfigList.iterator();
			BlockConfiguration blockConfiguration = null;

			while(itr.hasNext())
			{
				blockConfiguration = (BlockConfiguration) itr.next();

				String blockContent = blockConfiguration.getBlockContent();
				logger.log(Level.FINEST,"Block Config Content : "+blockContent);

				Iterator criItr = blockConfiguration.getCriteriaList().iterator();
				while(criItr.hasNext())
				{
					criteriaRow = (Row)criItr.next();
					operator = (String)criteriaRow.get("OPERATOR");
					condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
					pattern = (String)criteriaRow.get("PATTERN");
					advOccurence = Integer.parseInt((String)criteriaRow.get("ALLOWED_COUNT"));

					logger.finest("Block Config - operator : "
							+operator
							+" condition "+condition
							+" pattern "+pattern);

					boolean result = true;

					// The pattern is a raw regex with MULTILINE and DOTALL, so . can span lines.
					// Condition 90 fails on any match. Condition 80 needs exactly ALLOWED_COUNT
					// matches when positive, or at least one otherwise. Other conditions leave the
					// criterion true.
					Pattern p = Pattern.compile(pattern.trim(),Pattern.MULTILINE|Pattern.DOTALL);
					Matcher m = p.matcher(blockContent);

					if(condition == 90)
					{
						if(m.find())
						{
							result = false;
						}
					}
					else if(condition == 80)
					{
						if(advOccurence > 0)
						{
							int count = 0;
							while(m.find())
							{
								if(advOccurence < ++count)
								{
									result = false;
									break;
								}
							}
							if(count != advOccurence)
							{
								result =false;
							}
						}
						else
						{
							if(!m.find())
							{
								result = false;
							}
						}
					}
					// Records this criterion's result on the block for
					// processBlockConfigurationResult to combine.
					blockConfiguration.setCriteriaStatus(criteriaRow, result);
				}
				processBlockConfigurationResult(blockConfiguration);
			}
			// Callers that pass a list get the evaluated blocks, with their per-criterion and
			// overall statuses, for display.
			conResultList.addAll(blockConfigList);
		}
		else
		{
			// Criteria are evaluated in iterator order. operatorList and conResultList grow
			// together, so index i in both refers to the same criterion.
			while(criteriaRows.hasNext()) //advanced
			{
				criteriaRow = (Row)criteriaRows.next();
				operator = (String)criteriaRow.get("OPERATOR");
				condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
				pattern = (String)criteriaRow.get("PATTERN");
				advOccurence = Integer.parseInt((String)criteriaRow.get("ALLOWED_COUNT"));
				boolean result = true;

				Pattern p = Pattern.compile(pattern.trim(),Pattern.MULTILINE|Pattern.DOTALL);
				Matcher m = p.matcher(configContents);

				if(condition == 90)
				{
					if(m.find())
					{
						result = false;
					}
				}
				else if(condition == 80)
				{
					if(advOccurence > 0)
					{
						int count = 0;
						while(m.find())
						{
							if(advOccurence < ++count)
							{
								result = false;
								break;
							}
						}
						if(count != advOccurence)
						{
							result =false;
						}
					}
					else
					{
						if(!m.find())
						{
							result = false;
						}
					}
				}
				operatorList.add(operator);
				conResultList.add(new Boolean(result));
			}
		}

		if(isBlockConfig)
		{
			// Every block must pass. If no block was found, the rule passes.
			return evaluateAdvCriteriaForBlockConfig(conResultList);
		}
		else
		{
			return evaluateAdvCriteriaOp(operatorList,conResultList);
		}
	}

	/**
	 * Folds the block's criteria left to right with their operators and no precedence, starting
	 * from false. For NA true, and false, or true the steps give true, false, true. A first
	 * operator of "and" always yields false at that step, and unknown operators leave the result
	 * unchanged.
	 */
	private void processBlockConfigurationResult(BlockConfiguration blockConfiguration)
		throws Exception
	{
		boolean result = false;
		String currOp = null;
		boolean currResult = false;
		int seqNo = 0;

		Iterator criItr = blockConfiguration.getCriteriaList().iterator();
		while(criItr.hasNext())
		{
			Row criteriaRow = (Row) criItr.next();
			currOp = (String)criteriaRow.get("OPERATOR");
			seqNo = ((Integer)criteriaRow.get("SEQUENCE_NO")).intValue();
			// The criterion result is looked up by the row's SEQUENCE_NO.
			currResult = blockConfiguration.getCriteriaStatus(seqNo);
			logger.log(Level.FINEST,"BlockConfiguration Sequence No : {0}, Criteria Sequence No : {1}, Operator : {2}, Result : {3}",new Object [] {new Integer(blockConfiguration.getBlockSequence()), new Integer(seqNo), currOp, new Boolean(currResult)});

			if(currOp.equals("and"))
			{
				result = result&&currResult;
			}
			else if(currOp.equals("or"))
			{
				result = result||currResult;
			}
			else if(currOp.equals("NA"))
			{
				result = currResult;
			}
		}

		blockConfiguration.setStatus(result);
	}

	/**
	 * Left-to-right fold over parallel lists, starting from false. For operators [NA, or, and] and
	 * results [false, true, false] the steps give false, true, false. An empty list returns false,
	 * so an Advanced rule with no criteria fails.
	 */
	public boolean evaluateAdvCriteriaOp(ArrayList operatorList, ArrayList conResultList)
			throws Exception
	{
		logger.finest("Operator List : "+operatorList+ " Result List : "+conResultList);
		int conCount = conResultList.size();
		String currOp = null;
		boolean currResult = false;
		boolean resultSoFar = false;
		for(int i=0;i<conCount;i++)
		{
			currOp = (String)operatorList.get(i);
			currResult = ((Boolean)conResultList.get(i)).booleanValue();
			if(currOp.equals("and"))
			{
				resultSoFar = (resultSoFar && currResult);
			}
			else if(currOp.equals("or"))
			{
				resultSoFar = (resultSoFar || currResult);
			}
			else if(currOp.equals("NA"))
			{
				resultSoFar = currResult;
			}
		}
		return resultSoFar;
	}

	/**
	 * Logical AND of all block statuses. It returns true for an empty list. Every element must be
	 * a BlockConfiguration.
	 */
	public boolean evaluateAdvCriteriaForBlockConfig(ArrayList conResultList)
			throws Exception
	{
		boolean resultSoFar = true;
		boolean currResult = false;
		Iterator itr = conResultList.iterator();
		BlockConfiguration blockConfiguration = null;

		while(itr.hasNext())
		{
			blockConfiguration = (BlockConfiguration)itr.next();
			currResult = blockConfiguration.getStatus();
			resultSoFar = (resultSoFar && currResult);
		}

		return resultSoFar;
	}

	/**
	 * Deletes, in memory only, this resource's policy result rows whose policy id is not in the
	 * current list. The caller's update persists the deletion.
	 */
	private void  deleteOldPolicies(Long resourceId, ArrayList currentlyAssociatedPolicy, DataObject compDataDO)
		throws Exception
	{
		int currentPolicyCount = currentlyAssociatedPolicy.size();
		long[] currentPolicyIds =  new long[currentPolicyCount];
		for(int l=0;l<currentPolicyCount;l++)
		{
			currentPolicyIds[l] =  ((Long)currentlyAssociatedPolicy.get(l)).longValue();
		}

		Criteria resPolicyDelCri = new Criteria(new Column("NCMResourcePolicyMap","RESOURCEID"),resourceId,QueryConstants.EQUAL);
		resPolicyDelCri = resPolicyDelCri.and((new Criteria(new Column("NCMResourcePolicyMap","COMPPOLICY_ID"),currentPolicyIds,QueryConstants.NOT_IN)));
		compDataDO.deleteRows("NCMResourcePolicyMap",resPolicyDelCri);
	}

	/**
	 * Same pruning for rule-group result rows under one resource-policy row.
	 */
	private void deleteOldRuleGroups(Object resourcePolicyId, ArrayList currentlyAssociatedRGs, DataObject compDataDO) throws Exception
	{
		int currentRGCount = currentlyAssociatedRGs.size();
		long[] currentRGroupIds =  new long[currentRGCount];
		for(int l=0;l<currentRGCount;l++)
		{
			currentRGroupIds[l] =  ((Long)currentlyAssociatedRGs.get(l)).longValue();
		}

		Criteria resRGroupDelCri = new Criteria(new Column("NCMResourceRGroupMap","RESOURCE_POLICY_ID"),resourcePolicyId,QueryConstants.EQUAL);
		resRGroupDelCri = resRGroupDelCri.and((new Criteria(new Column("NCMResourceRGroupMap","COMPRULEGROUP_ID"),currentRGroupIds,QueryConstants.NOT_IN)));
		compDataDO.deleteRows("NCMResourceRGroupMap",resRGroupDelCri);
	}

	/**
	 * Same pruning for rule result rows under one resource-rule-group row.
	 */
	private void deleteOldRules(Object resourceRGroupId, ArrayList currentlyAssociatedRule, DataObject compDataDO) throws Exception
	{
		int currentRuleCount = currentlyAssociatedRule.size();
		long[] currentRuleIds =  new long[currentRuleCount];
		for(int l=0;l<currentRuleCount;l++)
		{
			currentRuleIds[l] =  ((Long)currentlyAssociatedRule.get(l)).longValue();
		}

		Criteria resRuleDelCri = new Criteria(new Column("NCMResourceRuleMap","RESOURCE_RULEGROUP_ID"),resourceRGroupId,QueryConstants.EQUAL);
		resRuleDelCri = resRuleDelCri.and(new Criteria(new Column("NCMResourceRuleMap","COMPRULE_ID"),currentRuleIds,QueryConstants.NOT_IN));
		compDataDO.deleteRows("NCMResourceRuleMap",resRuleDelCri);
	}

	/**
	 * Evaluates the draft's contents as a running config against every policy in policyDO. Nothing
	 * is persisted. The result map is wrapped under the resource id with RESOURCENAME added.
	 */
	public HashMap runComplianceCheckOnDraft (Long resourceId, String resName, Integer draftId, DataObject policyDO) throws Exception
	{
		byte[] config = DraftUtils.getInstance().getDraftContents(draftId);
		String configContents = new String(config);

		HashMap completeResultMap = new HashMap();

		HashMap returnMap = runComplianceCheck(policyDO,configContents);
		returnMap.put("RESOURCENAME",resName);
		completeResultMap.put(resourceId,returnMap);

		return completeResultMap;
	}

	/**
	 * Same as the draft check, but the config text comes from a stored version.
	 */
	public HashMap runComplianceCheckOnVersion(Long resourceId, String resName, Long versionId, DataObject policyDO) throws Exception
	{
		byte[] config = VersionUtils.getInstance().getFileContentsForVersionId(versionId);
		String configContents = new String(config);

		HashMap completeResultMap = new HashMap();

		HashMap returnMap = runComplianceCheck(policyDO,configContents);
		returnMap.put("RESOURCENAME",resName);
		completeResultMap.put(resourceId,returnMap);
		return completeResultMap;
	}

	/**
	 * Uses the same policy mapping and full policy load as the multi-device check. The
	 * resource-to-policy map is thrown away because only one resource is involved.
	 */
	public DataObject getPolicyDataForResource(Long resourceId) throws Exception
	{
		long[] resourceIds = {resourceId.longValue()};
		ArrayList overallPolicyList = new ArrayList();
		ComplianceUtil.getInstance().getMappedPolicies(resourceIds,new HashMap(),overallPolicyList);

		int size  = overallPolicyList.size();
		long[] policyIdArr  = new long[size];
		for(int i=0;i<size;i++)
		{
			policyIdArr[i] = ((Long)overallPolicyList.get(i)).longValue();
		}
		DataObject policyDO = compUtil.getCompletePolicyData(policyIdArr);
		logger.finest("Policy Data DO for adhoc compliance check : "+policyDO);
		return policyDO;
	}

	/**
	 * Evaluates every policy in policyDO against one config string and returns, for each policy,
	 * counts and rule lists ordered critical, major, warning, plus totals and an overall flag. It
	 * ignores each policy's CONFIG_TYPE, treats the text as running config and writes nothing.
	 */
	private HashMap runComplianceCheck(DataObject policyDO, String configContents) throws Exception
	{
		ArrayList tableList = new ArrayList();
		tableList.add("NCMCompliancePolicy");
		tableList.add("NCMPolicyToRuleGrpMap");
		tableList.add("NCMCompRuleGroup");
		tableList.add("NCMRuleGroupToRuleMap");
		tableList.add("NCMComplianceRule");
		tableList.add("NCMCompRuleCriteria");

		boolean isCompliant = true;
		int totalVioCriCount = 0;
		int totalVioMajCount = 0;
		int totalVioWarnCount = 0;

		HashMap policyList = new HashMap();
		Iterator policyItr = policyDO.getRows("NCMCompliancePolicy");
		Row policyRow = null;
		while(policyItr.hasNext())
		{
			policyRow  = (Row)policyItr.next();
			boolean isCurrentPolicyCompliant = true;
			Long policyId  = (Long)policyRow.get("COMPPOLICY_ID");
			String complianceCriteria = (String)policyRow.get("COMPLIANCE_CRITERIA");

			// Slices this policy's rule groups, rules and criteria out of policyDO, as the
			// persisted check does.
			DataObject policyData = policyDO.getDataObject(tableList,policyRow);

			Iterator rgItr = policyData.getRows("NCMCompRuleGroup");
			Row rgRow = null;
			Long ruleGrpId = null;
			Iterator criteriaRows = null;
			Row compRuleRow = null;
			Row resRGroupMap = null;
			Long currentRuleId = null;
			String criteriaType = "Simple";
			String ruleSeverity  = "Critical";
			boolean isSuccess = true;

			HashMap policyInfoMap = new HashMap();
			policyList.put(policyId,policyInfoMap);
			ArrayList failedCriticalList = new ArrayList();
			ArrayList failedMajorList = new ArrayList();
			ArrayList failedWarningList = new ArrayList();
			ArrayList successCriticalList = new ArrayList();
			ArrayList successMajorList = new ArrayList();
			ArrayList successWarningList = new ArrayList();

			while(rgItr.hasNext()) //rule group
			{
				rgRow  = (Row)rgItr.next();
				ruleGrpId = (Long)rgRow.get("COMPRULEGROUP_ID");

				Iterator ruleItr = policyData.getRows("NCMRuleGroupToRuleMap",rgRow);
				while(ruleItr.hasNext())  //rule
				{
					compRuleRow = policyData.getRow("NCMComplianceRule",(Row)ruleItr.next());
					currentRuleId = (Long)compRuleRow.get("COMPRULE_ID");

					criteriaType = (String)compRuleRow.get("CRITERIA_TYPE");
					ruleSeverity = (String)compRuleRow.get("VIOLATION_SEVERITY");

					criteriaRows = policyData.getRows("NCMCompRuleCriteria",compRuleRow);

					isSuccess = true;
					if(criteriaType.equals("Simple"))
					{
						// The config is passed as the running one with "Running" selected, so the
						// null startup argument is never read.
						isSuccess = validateSimpleCriteria((Row)criteriaRows.next(),"Running",configContents,null);   //Expecting simple rule to have only one criteria
					}
					else if(criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria"))
					{
						isSuccess = validateAdvancedCriteria(compRuleRow,criteriaRows, "Running", configContents, null);
					}

					// A failed rule makes the policy non-compliant unless the policy uses
					// CRITICAL_MAJOR_FAILURE and the rule's severity is Warning. A failure with
					// any other severity under that criteria still counts.
					if(!isSuccess && !(complianceCriteria.equals("CRITICAL_MAJOR_FAILURE") && ruleSeverity.equals("Warning")))
					{
						isCompliant = false;
						isCurrentPolicyCompliant = false;
					}

					// Records the rule with the group it was reached through, so a rule in two
					// groups appears twice.
					AdhocTestRuleInfo ruleInfo = new AdhocTestRuleInfo(currentRuleId,ruleGrpId);
					if(ruleSeverity.equals("Critical"))
					{
						if(isSuccess)
						{
							successCriticalList.add(ruleInfo);
						}
						else
						{
							failedCriticalList.add(ruleInfo);
						}
					}
					else if(ruleSeverity.equals("Major"))
					{
						if(isSuccess)
						{
							successMajorList.add(ruleInfo);
						}
						else
						{
							failedMajorList.add(ruleInfo);
						}
					}
					else
					{
						if(isSuccess)
						{
							successWarningList.add(ruleInfo);
						}
						else
						{
							failedWarningList.add(ruleInfo);
						}
					}
				}
			}

			totalVioCriCount = totalVioCriCount + failedCriticalList.size();
			policyInfoMap.put("VIO_CRITICAL_COUNT",failedCriticalList.size());
			totalVioMajCount = totalVioMajCount + failedMajorList.size();
			policyInfoMap.put("VIO_MAJOR_COUNT",failedMajorList.size());
			totalVioWarnCount = totalVioWarnCount + failedWarningList.size();
			policyInfoMap.put("VIO_WARNING_COUNT",failedWarningList.size());

			// Failed rules are ordered critical first, then major, then warning. The success list
			// below uses the same order.
			ArrayList failedList = new ArrayList();
			failedList.addAll(0,failedCriticalList);
			failedList.addAll(failedList.size(),failedMajorList);
			failedList.addAll(failedList.size(),failedWarningList);
			policyInfoMap.put("FAILED_LIST",failedList);

			ArrayList successList = new ArrayList();
			successList.addAll(0,successCriticalList);
			successList.addAll(successList.size(),successMajorList);
			successList.addAll(successList.size(),successWarningList);
			policyInfoMap.put("SUCCESS_LIST",successList);
			policyInfoMap.put("POLICY_COMPLIANCE_STATUS",new Boolean(isCurrentPolicyCompliant));
		}
		HashMap resultMap = new HashMap();
		resultMap.put("POLICY_LIST",policyList);
		resultMap.put("COMPLIANCE_STATUS",isCompliant);
		resultMap.put("TOTAL_VIO_CRITICAL",totalVioCriCount);
		resultMap.put("TOTAL_VIO_MAJOR",totalVioMajCount);
		resultMap.put("TOTAL_VIO_WARNING",totalVioWarnCount);
		logger.finest("Result Map for Adhoc Compliance Check : "+resultMap);
		return resultMap;
	}

	public HashMap runPolicyAdhocTest(long[] resourceIds, DataObject policyDO, String configType) throws Exception
	{
		HashMap completeReturnMap = new HashMap();
		// Latest text config of the requested type for every resource, joined with resource names.
		// A null configType takes all types.
		DataObject configContentDO = getConfigContentsForResources(resourceIds,configType,true);

		Criteria criteria = null;
		ArrayList notTestedResources = new ArrayList();
		String resName = null;

		ArrayList tableList = new ArrayList();
		tableList.add("NCMResourceConfigFile");
		tableList.add("Resources");
		tableList.add("NCMConfigFile");
		tableList.add("NCMConfigFileMaxVersion");
		tableList.add("NCMVersion");

		int noOfResources = resourceIds.length;
		for(int i=0;i<noOfResources;i++)
		{
			logger.finest("Testing for : "+resourceIds[i]);
			criteria = new Criteria(new Column("NCMResourceConfigFile","RESOURCEID"),new Long(resourceIds[i]),QueryConstants.EQUAL);
			Row resConfigRow  = configContentDO.getRow("NCMResourceConfigFile",criteria);

			// A resource with no matching config row is not tested. Its id and name are returned
			// under NOT_TESTED_DO.
			if(resConfigRow == null )
			{
				logger.finest("Config file not available");
				notTestedResources.add(new Long(resourceIds[i]));
			}
			else
			{
				// Slices the resource's file, version and name rows out of the bulk result and
				// reads the version's contents.
				DataObject subDO = configContentDO.getDataObject(tableList,resConfigRow);
				resName = (String)subDO.getFirstValue("Resources","RESOURCENAME");
				Row versionRow = subDO.getFirstRow("NCMVersion");
				byte[] config = VersionUtils.getByteArrayFromStream((InputStream)versionRow.get("FILE_CONTENTS"));

				String configContents = new String(config);

				HashMap returnMap = runComplianceCheck(policyDO,configContents);
				returnMap.put("RESOURCENAME",resName);
				// The long key is autoboxed to Long, so the map mixes resource-id keys with the
				// NOT_TESTED_DO string key.
				completeReturnMap.put(resourceIds[i],returnMap);
			}
		}

		if(notTestedResources.size() > 0)
		{
			// Queries only id and name, for display of the resources that were not tested.
			Long[] notTestedIds = (Long[])notTestedResources.toArray(new Long[notTestedResources.size()]);
			SelectQuery queryImpl = new SelectQueryImpl(new Table("Resources"));
			queryImpl.addSelectColumn(new Column("Resources","RESOURCEID"));
			queryImpl.addSelectColumn(new Column("Resources","RESOURCENAME"));

			criteria = new Criteria(new Column("Resources","RESOURCEID"),notTestedIds,QueryConstants.IN);
			queryImpl.setCriteria(criteria);

			DataObject notTestedDO = persistence.get(queryImpl);

			completeReturnMap.put("NOT_TESTED_DO",notTestedDO);
		}

		return completeReturnMap;
	}

	/**
	 * ruleIds holds rule ids when isRuleTest is true and rule group ids otherwise. Each tested
	 * resource gets counts, failed and success lists and its name. NOT_TESTED_DO, RULE_DATA_DO and
	 * RESID_LIST are added to the same map.
	 */
	public HashMap runRuleRGAdhocTest(long[] ruleIds, long[] resourceIds, String configType, boolean isRuleTest) throws Exception
	{
		DataObject ruleDataDO = null;
		HashMap resultMap = new HashMap();
		if(isRuleTest)
		{
			ruleDataDO  = compUtil.getCompRuleData(ruleIds);
			logger.finest("Rule Data for Adhoc Test : "+ruleDataDO);
		}
		else
		{
			ruleDataDO  = compUtil.getRuleDataForRGs(ruleIds);
			logger.finest("Rule Group Adhoc Test Data : "+ruleDataDO);
		}

		DataObject configContentDO = getConfigContentsForResources(resourceIds,configType,true);

		ArrayList tableList = new ArrayList();
		tableList.add("NCMResourceConfigFile");
		tableList.add("Resources");
		tableList.add("NCMConfigFile");
		tableList.add("NCMConfigFileMaxVersion");
		tableList.add("NCMVersion");

		ArrayList resIdList = new ArrayList();
		ArrayList notTestedResources = new ArrayList();
		Criteria criteria = null;
		String resName = null;

		int noOfResources = resourceIds.length;
		for(int i=0;i<noOfResources;i++)
		{
			logger.finest("Testing for : "+resourceIds[i]);

			criteria = new Criteria(new Column("NCMResourceConfigFile","RESOURCEID"),new Long(resourceIds[i]),QueryConstants.EQUAL);
			Row resConfigRow  = configContentDO.getRow("NCMResourceConfigFile",criteria);

			if(resConfigRow == null )
			{
				logger.finest("Config file not available");
				notTestedResources.add(new Long(resourceIds[i]));
			}
			else
			{
				DataObject subDO = configContentDO.getDataObject(tableList,resConfigRow);
				resName = (String)subDO.getFirstValue("Resources","RESOURCENAME");
				Row versionRow = subDO.getFirstRow("NCMVersion");
				byte[] config = VersionUtils.getByteArrayFromStream((InputStream)versionRow.get("FILE_CONTENTS"));
				String configContents = new String(config);
				HashMap resResultMap = new HashMap();

				ArrayList failedCriticalList = new ArrayList();
				ArrayList failedMajorList = new ArrayList();
				ArrayList failedWarningList = new ArrayList();
				ArrayList successCriticalList = new ArrayList();
				ArrayList successMajorList = new ArrayList();
				ArrayList successWarningList = new ArrayList();

				// The six lists are handed to the rule testers through this map, which is how they
				// receive results.
				resResultMap.put("FAILED_CRITICAL",failedCriticalList);
				resResultMap.put("FAILED_MAJOR",failedMajorList);
				resResultMap.put("FAILED_WARNING",failedWarningList);
				resResultMap.put("SUCCESS_CRITICAL",successCriticalList);
				resResultMap.put("SUCCESS_MAJOR",successMajorList);
				resResultMap.put("SUCCESS_WARNING",successWarningList);
				if(isRuleTest)
				{
					testAllRulesForResource(ruleDataDO,configContents,resourceIds[i],resResultMap,null);
				}
				else
				{
					testAllRulesInRGForResource(ruleDataDO,configContents,resourceIds[i],resResultMap);
				}
				// Clearing the map after the tests keeps the lists, since they are still held by
				// the local variables. The map is then refilled with counts and combined lists.
				resResultMap.clear();
				resResultMap.put("VIO_CRITICAL_COUNT",failedCriticalList.size());
				resResultMap.put("VIO_MAJOR_COUNT",failedMajorList.size());
				resResultMap.put("VIO_WARNING_COUNT",failedWarningList.size());
				ArrayList failedList = new ArrayList();
				failedList.addAll(0,failedCriticalList);
				failedList.addAll(failedList.size(),failedMajorList);
				failedList.addAll(failedList.size(),failedWarningList);
				resResultMap.put("FAILED_LIST",failedList);
				ArrayList successList = new ArrayList();
				successList.addAll(0,successCriticalList);
				successList.addAll(successList.size(),successMajorList);
				successList.addAll(successList.size(),successWarningList);
				resResultMap.put("SUCCESS_LIST",successList);
				resResultMap.put("RESOURCENAME",resName);
				// Ids of resources actually tested, in input order.
				resIdList.add(new Long(resourceIds[i]));
				resultMap.put(resourceIds[i],resResultMap);
			}
		}

		if(notTestedResources.size() > 0)
		{
			Long[] notTestedIds = (Long[])notTestedResources.toArray(new Long[notTestedResources.size()]);
			SelectQuery queryImpl = new SelectQueryImpl(new Table("Resources"));
			queryImpl.addSelectColumn(new Column("Resources","RESOURCEID"));
			queryImpl.addSelectColumn(new Column("Resources","RESOURCENAME"));

			criteria = new Criteria(new Column("Resources","RESOURCEID"),notTestedIds,QueryConstants.IN);
			queryImpl.setCriteria(criteria);

			DataObject notTestedDO = persistence.get(queryImpl);
			resultMap.put("NOT_TESTED_DO",notTestedDO);
		}
		logger.finest("Result Map : "+resultMap);
		resultMap.put("RULE_DATA_DO",ruleDataDO);
		resultMap.put("RESID_LIST",resIdList);
		return resultMap;
	}

	/**
	 * Tests each rule group's rules on its own slice of the data, so every result carries its
	 * group id.
	 */
	private void testAllRulesInRGForResource(DataObject rgRuleDataDO,String configContents,long resId,HashMap resResultMap) throws Exception
	{
		ArrayList tableList = new ArrayList();
		tableList.add("NCMCompRuleGroup");
		tableList.add("NCMRuleGroupToRuleMap");
		tableList.add("NCMComplianceRule");
		tableList.add("NCMCompRuleCriteria");

		Iterator rgItr = rgRuleDataDO.getRows("NCMCompRuleGroup");
		Row compRGRow = null;
		Long rgId = null;
		while(rgItr.hasNext())
		{
			compRGRow = (Row)rgItr.next();
			rgId = (Long)compRGRow.get("COMPRULEGROUP_ID");
			DataObject subDO = rgRuleDataDO.getDataObject(tableList,compRGRow);
			testAllRulesForResource(subDO,configContents,resId,resResultMap,rgId);
		}
	}

	/**
	 * Evaluates every rule in ruleDataDO as running config and adds each result to the matching
	 * severity list in resResultMap. ruleGroupId is null for direct rule tests. Severities other
	 * than Critical and Major go to the warning lists.
	 */
	private void testAllRulesForResource(DataObject ruleDataDO,String configContents,long resId, HashMap resResultMap, Long ruleGroupId) throws Exception
	{
		ArrayList failedCriticalList = (ArrayList)resResultMap.get("FAILED_CRITICAL");
		ArrayList failedMajorList = (ArrayList)resResultMap.get("FAILED_MAJOR");
		ArrayList failedWarningList = (ArrayList)resResultMap.get("FAILED_WARNING");
		ArrayList successCriticalList = (ArrayList)resResultMap.get("SUCCESS_CRITICAL");
		ArrayList successMajorList = (ArrayList)resResultMap.get("SUCCESS_MAJOR");
		ArrayList successWarningList = (ArrayList)resResultMap.get("SUCCESS_WARNING");

		Iterator ruleItr = ruleDataDO.getRows("NCMComplianceRule");
		Row compRuleRow = null;
		String ruleName = null;
		String criteriaType = "Simple";
		String ruleSeverity  = "Critical";
		Long ruleId = null;
		while(ruleItr.hasNext())
		{
			compRuleRow = (Row)ruleItr.next();
			ruleId = (Long)compRuleRow.get("COMPRULE_ID");
			criteriaType = (String)compRuleRow.get("CRITERIA_TYPE");
			ruleSeverity = (String)compRuleRow.get("VIOLATION_SEVERITY");
			boolean  isSuccess = true;
			Iterator criteriaRows = ruleDataDO.getRows("NCMCompRuleCriteria",compRuleRow);

			if(criteriaType.equals("Simple"))
			{
				// Only the first criteria row of a Simple rule is used, the same as in the
				// persisted check.
				isSuccess = validateSimpleCriteria((Row)criteriaRows.next(),"Running",configContents,null);   //Expecting simple rule to have only one criteria
			}
			else if(criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria"))
			{
				isSuccess = validateAdvancedCriteria(compRuleRow,criteriaRows, "Running", configContents, null);
			}

			AdhocTestRuleInfo ruleInfo = new AdhocTestRuleInfo(ruleId,ruleGroupId);
			if(ruleSeverity.equals("Critical"))
			{
				if(isSuccess)
				{
					successCriticalList.add(ruleInfo);
				}
				else
				{
					failedCriticalList.add(ruleInfo);
				}
			}
			else if(ruleSeverity.equals("Major"))
			{
				if(isSuccess)
				{
					successMajorList.add(ruleInfo);
				}
				else
				{
					failedMajorList.add(ruleInfo);
				}
			}
			else
			{
				if(isSuccess)
				{
					successWarningList.add(ruleInfo);
				}
				else
				{
					failedWarningList.add(ruleInfo);
				}
			}
		}
	}

	//Fetches the latest version of the text config files; configType restricts the file type, pass NULL for all types
	public DataObject getConfigContentsForResources(long[] resourceIds, String configType, boolean  fetchResName) throws  Exception
	{
		SelectQueryImpl  queryImpl = new SelectQueryImpl(new Table("NCMResourceConfigFile"));
		queryImpl.addSelectColumn(new Column("NCMResourceConfigFile","*"));
		queryImpl.addSelectColumn(new Column("NCMConfigFile","FILE_ID"));
		queryImpl.addSelectColumn(new Column("NCMConfigFile","FILE_TYPE"));
		queryImpl.addSelectColumn(new Column("NCMConfigFileMaxVersion","*"));
		queryImpl.addSelectColumn(new Column("NCMVersion","VERSION_ID"));
		queryImpl.addSelectColumn(new Column("NCMVersion","FILE_CONTENTS"));

		Join join = new Join("NCMResourceConfigFile","NCMConfigFile",new String[] {"FILE_ID"},new String[] {"FILE_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMConfigFile","NCMConfigFileMaxVersion",new String[] {"FILE_ID"},new String[] {"FILE_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMConfigFileMaxVersion","NCMVersion",new String[] {"MAX_VERSION_ID"},new String[] {"VERSION_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);

		if(fetchResName)
		{
			queryImpl.addSelectColumn(new Column("Resources","RESOURCEID"));
			queryImpl.addSelectColumn(new Column("Resources","RESOURCENAME"));
			join = new Join("NCMResourceConfigFile","Resources",new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.INNER_JOIN);
			queryImpl.addJoin(join);
		}

		Criteria criteria = new Criteria(new Column("NCMResourceConfigFile","RESOURCEID"),resourceIds,QueryConstants.IN);
		criteria = criteria.and(new Criteria(new Column("NCMConfigFile","FILE_FORMAT"),"Text",QueryConstants.EQUAL));
		if(configType != null)
		{
			criteria = criteria.and(new Criteria(new Column("NCMConfigFile","FILE_TYPE"),configType,QueryConstants.EQUAL));
		}
		queryImpl.setCriteria(criteria);

		DataObject dobj = persistence.get(queryImpl);

		return dobj;
	}

	//Returns files with its latest versions
	public DataObject getConfigContentsForResource(Long resourceId) throws Exception
	{
		return getConfigContentsForResources(new long[] {resourceId}, null, false);
	}

	/**
	 * Returns the latest contents of the first config file of the given type, or null when the
	 * resource has no file of that type.
	 */
	public byte[] getFileContentFromDO(DataObject configContentDO, String fileType) throws Exception
	{
		Criteria configCri = new Criteria(new Column("NCMConfigFile","FILE_TYPE"),fileType,QueryConstants.EQUAL);
		Row configFileRow = configContentDO.getRow("NCMConfigFile",configCri);
		byte[] contents = null;
		if(configFileRow != null)
		{
			// getRow with a row follows the related row: from the file to its max-version row,
			// then to the version row that holds the contents.
			Row maxVerRow = configContentDO.getRow("NCMConfigFileMaxVersion",configFileRow);
			Row versionRow = configContentDO.getRow("NCMVersion",maxVerRow);
			contents = VersionUtils.getByteArrayFromStream((InputStream)versionRow.get("FILE_CONTENTS"));
		}
		return contents;
	}

	private List getBlockConfigurationList(Row compRuleRow, Iterator criteriaRows, String configContent) throws Exception
	{
		List list = new ArrayList();

		// BLOCK_START and BLOCK_END are raw regex fragments anchored at the start of a config
		// line. The condition value can match anywhere in the block.
		String startBlock = "^\\s*" + (String)compRuleRow.get("BLOCK_START") + ".*";
		String endBlock = "^\\s*" + (String)compRuleRow.get("BLOCK_END") + ".*";
		String blockCondition = (String)compRuleRow.get("BLOCK_CONDITION");
		String blockConditionValue = ".*" + (String)compRuleRow.get("BLOCK_COND_VALUE") + ".*";

		// The iterator is drained once because every block shares this same criteria list.
		List criteriaList = new ArrayList();
		while (criteriaRows.hasNext())
		{
			criteriaList.add(criteriaRows.next());
		}

		// A null or blank config gives no blocks, which evaluateAdvCriteriaForBlockConfig treats
		// as a pass.
		if (configContent != null && configContent.trim().length() > 0)
		{
			boolean isStartIdentified = false;
			boolean isEndIdentified = false;
			String blockContent = null;
			// Splitting on "\n" leaves any "\r" at the end of each line.
			String [] configArray = configContent.split("\n");

			int blockCount = 0;

			for(int index=0; index < configArray.length; index++)
			{
				String content = configArray[index];

				if (isStartIdentified)
				{
					// The end pattern is checked only on lines after the start line, and the end
					// line is kept in the block. For "interface a", " ip x", "!", "interface b",
					// "!" with start "interface" and end "!", two blocks result.
					blockContent += "\n"+content;

					Pattern p = Pattern.compile(endBlock.trim(),Pattern.MULTILINE|Pattern.DOTALL);
					Matcher m = p.matcher(content);

					isEndIdentified = m.find();
					if (isEndIdentified)
					{
						isStartIdentified = false;
						isEndIdentified = false;

						boolean includeBlock = true;
						if (!blockCondition.equals("NONE"))
						{
							p = Pattern.compile(blockConditionValue.trim(),Pattern.MULTILINE|Pattern.DOTALL);
							m = p.matcher(blockContent);

							boolean containsCondition = m.find();
							// CONTAINS keeps blocks where the value matches, NOT_CONTAINS keeps
							// those where it does not, and NONE keeps every block. Any other value
							// drops every block.
							includeBlock = (containsCondition && blockCondition.equals("CONTAINS")) || (!containsCondition && blockCondition.equals("NOT_CONTAINS"));
						}

						if (includeBlock)
						{
							// Block numbers count only kept blocks, starting at 0.
							BlockConfiguration blockConfiguration = new BlockConfiguration(blockCount++, blockContent, criteriaList);
							list.add(blockConfiguration);
						}
					}
				}
				else
				{
					blockContent = null;

					Pattern p = Pattern.compile(startBlock.trim(), Pattern.MULTILINE|Pattern.DOTALL);
					Matcher m = p.matcher(content);

					// A block that is still open when the config ends is never added. A start line
					// seen while a block is open is treated as ordinary block content.
					isStartIdentified = m.find();
					if (isStartIdentified)
					{
						blockContent = content;
					}
				}
			}
		}

		logger.log(Level.FINEST, "Total no of BlockConfiguration obtained is " + list.size());

		return list;
	}
}
