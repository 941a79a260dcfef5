/*
 * Runs as a scheduled task that re-imports Active Directory users or groups for one domain.
 * executeTask finds the schedule from the task input and takes the domain name from the schedule
 * name. It then loads that domain's connection details and sync settings, calls
 * syncUserGroupsFromAD, and records a success row in NCM_TaskAudit. syncUserGroupsFromAD picks a
 * domain controller using the secondary servers from getSecondaryDomain and the SSL flag from
 * isSSLAuthentication. It then imports either the groups or the organizational-unit users stored
 * for the domain and passes the result to disableUser.
 */
package com.adventnet.ncm.importusers;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMPortChecker;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is to detect new AD Groups in the Domain and
 * Sync to NCM
 */

public class ADGroupsSyncTask implements Task {

	private Logger logger = Logger.getLogger(ADGroupsSyncTask.class.getName());
	private static final String GROUPS = "GROUPS";
    private static final String OU = "OU";

	/**
	 * Any exception is printed and swallowed, so the task never reports failure and no audit row
	 * is written for a failed run. A missing table at any step ends the run silently.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO, "Calling ADGroupsSync Task .....");

		Long currentTime = System.currentTimeMillis();
		Timestamp startTime = new Timestamp(currentTime.longValue());
		try {
			ObjectStore store = taskContext.getObjectStore();
			DataObject dataObj = (DataObject) store.getObject("TaskInput");

			if (dataObj.containsTable("Task_Input")) {
				Row row = dataObj.getFirstRow("Task_Input");
				Long schedule_id = (Long) row.get("SCHEDULE_ID");
				Long instanceId = (Long) row.get("INSTANCE_ID");

				dataObj = ImportUsersUtil.getObjects("Schedule", "SCHEDULE_ID", schedule_id);
				String schName = (String) dataObj.getFirstValue("Schedule", "SCHEDULE_NAME");

				if (schName != null) {
					// The domain is the part of the schedule name before the first "__NCM__"
					// marker; for example, "corp.local__NCM__x" gives "corp.local". A name without
					// the marker is used whole.
					String[] values = schName.split("__NCM__");
					String domainName = values[0];
					dataObj = ImportUsersUtil.getObjects("ActiveDirectoryInfo", "DEFAULTDOMAIN", domainName);
					if (dataObj.containsTable("ActiveDirectoryInfo")) {
						row = dataObj.getFirstRow("ActiveDirectoryInfo");
						Long domainId = (Long)row.get("AD_ID");
						String dcName = (String)row.get("SERVERNAME");
						String loginName = (String)row.get("USERNAME");
						String password = (String)row.get("PASSWORD");
						// The stored password is decrypted here because the directory calls below
						// need it in plain form.
						password = AuthUtil.decryptString(password);

						DataObject syncDetails = ImportUsersUtil.getObjects("NCM_ADSyncDetails", "DOMAIN_ID", domainId);
						if(syncDetails.containsTable("NCM_ADSyncDetails")){
							// USERID names the user tied to the sync settings; it supplies the
							// audit creator name and is passed to disableUser.
							Long userId = (Long)syncDetails.getFirstValue("NCM_ADSyncDetails", "USERID");
							String userImportType = (String)syncDetails.getFirstValue("NCM_ADSyncDetails", "USERIMPORTTYPE");
							syncUserGroupsFromAD(domainId, domainName, dcName, loginName, password, userImportType, userId);

							currentTime = System.currentTimeMillis();
							Timestamp endTime = new Timestamp(currentTime.longValue());

							String scheduleName = ImportUsersUtil.getScheduleName(instanceId);
							DataObject loginDO = ImportUsersUtil.getObjects("AaaLogin", "USER_ID", userId);

							// The audit falls back to "Not Available" when no login row exists for
							// that user.
							String createdBy = "Not Available";
							if(loginDO.containsTable("AaaLogin")){
								createdBy = (String)loginDO.getFirstValue("AaaLogin", "NAME");
							}
							String[] names = scheduleName.split("_");
							String type = "AD Group Sync Schedule";
							taskAudit(scheduleName, startTime, endTime, createdBy, "Success", type);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Errors are logged rather than thrown, so a failed audit write does not affect the caller.
	 */
	public void taskAudit(String schName, Timestamp startTime, Timestamp endTime, String createdBy, String status, String type) throws Exception {
		try {
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			DataObject audit = persistence.constructDataObject();
			Row auditRow = new Row("NCM_TaskAudit");
			auditRow.set("SCHEDULENAME", schName);
			auditRow.set("CREATEDBY", createdBy);
			auditRow.set("SCHEDULE_START_TIME", startTime);
			auditRow.set("SCHEDULE_FINISH_TIME", endTime);
			auditRow.set("STATUS", status);
			audit.addRow(auditRow);
			persistence.update(audit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding AD Synchronization task audit", e);
		}
	}
	/**
	 * Returns the domain's ISSSL flag, or false when no ActiveDirectoryInfo row has that AD_ID.
	 */
	public static boolean isSSLAuthentication(Long domainID) throws Exception{
		boolean isSSL = false;
		ArrayList<String> sList = new ArrayList<String>();
		DataObject dataObj = ImportUsersUtil.getObjects("ActiveDirectoryInfo", "AD_ID", domainID);
		if(dataObj.containsTable("ActiveDirectoryInfo")){
			return (Boolean)dataObj.getFirstValue("ActiveDirectoryInfo", "ISSSL");
		}
		return isSSL;
	}
	/**
	 * Splits SECONDARYSERVERNAME on commas and trims each entry; for example, "dc2, dc3" gives
	 * [dc2, dc3]. No row, or a null value, gives an empty list.
	 */
	public ArrayList getSecondaryDomain(Long domainId) throws Exception{
		ArrayList sList = new ArrayList();
		DataObject dataObj = ImportUsersUtil.getObjects("ActiveDirectoryInfo", "AD_ID", domainId);
		if (dataObj.containsTable("ActiveDirectoryInfo") ){
			String secDomain = (String)dataObj.getFirstValue("ActiveDirectoryInfo", "SECONDARYSERVERNAME");
			if (secDomain != null){
				String[] sDomains = secDomain.split(",");
				for(int i=0; i< sDomains.length; i++){
					sList.add(sDomains[i].trim());
				}
			}
		}
		return sList;
	}

	/**
	 * Does nothing when userImportType is null. Imports are directed to localhost on the client
	 * port read through NCMPortChecker, which must be an integer string or the parse throws.
	 */
	public void syncUserGroupsFromAD(Long domainId, String domainName, String dcName, String loginName, String password, String userImportType, Long userId)throws Exception{
		if(userImportType != null){
			NCMPortChecker.getInstance();
			HashMap clientDetails = NCMPortChecker.parseAndGetClientPortDetails();
			int connectPort = new Integer((String)clientDetails.get("CLIENT_PORT"));
			String ipAddress = "localhost";
			ArrayList sList = getSecondaryDomain(domainId);
			boolean isSSL = isSSLAuthentication(domainId);
			WorkStationDiscoverUtil util = WorkStationDiscoverUtil.getInstance();

			logger.log(Level.INFO, "DCNAMe :" + dcName);
			logger.log(Level.INFO, "SList : " + sList);

			// The returned controller name is the one every later directory call in this method
			// connects to.
			String domainController = ActiveDirectoryUtil.isDomainAvailable(dcName, sList, domainName, loginName, password, util, isSSL);

			ArrayList selectedOUs = new ArrayList();
			ADErrorDetails errDetails = new ADErrorDetails(domainName, "SYSTEM");

			String userName = ImportUsersUtil.getUserName(userId);
			DataObject dataObj = ImportUsersUtil.getObjects("NCM_ADGroupSyncDetails", "DOMAIN_ID", domainId);
			// The directory paths to sync come from NCM_ADGroupSyncDetails; without that table
			// nothing is imported or disabled.
			if(dataObj.containsTable("NCM_ADGroupSyncDetails")){
				Iterator rowIterator = dataObj.getRows("NCM_ADGroupSyncDetails");
				while(rowIterator.hasNext()){
					Row row = (Row)rowIterator.next();
					String adsPath = (String)row.get("ADSPATH");
					selectedOUs.add(adsPath);
				}
				// GROUPS must be tested first because "GROUPS" itself contains "OU", so a groups
				// import type would otherwise fall into the OU branch.
				if(userImportType.indexOf(GROUPS) != -1){
					DomainUserGroupDetails dugDetails  = ADUserGroupsSync.createUserGroupFromDomain(domainName, domainController, loginName, password, selectedOUs, isSSL);
					dugDetails.setSSLAuthentication(isSSL);

					ActiveDirectoryUtil.importADUserGroups(true, "SYSTEM", "", errDetails, ipAddress, connectPort, userName, domainName, domainController, loginName, password, dugDetails);
					ActiveDirectoryUtil.disableUser(true, userId, domainName, dugDetails);
				}
				else if(userImportType.indexOf(OU) != -1){
					String prefix = "";
					String errorMsg = "";
					boolean isDomainUpdate =false;
					// groupHash maps each ADS path to its node name. Paths without a node name are
					// left out, and later yield no users.
					Hashtable groupHash = new Hashtable();
					ArrayList selectedOUList = new ArrayList() ;

					if ( selectedOUs != null )	{
						int len = selectedOUs.size();
						for ( int i = 0 ; i < len ; i++ )	{
							String adsPath = (String) selectedOUs.get(i);
							String nodeName = ActiveDirectoryUtil.getNodeName(domainName,adsPath,true);
							selectedOUList.add(adsPath);
							if ( nodeName != null && adsPath != null )	{
								groupHash.put(adsPath ,nodeName);
							}
						}
					}
					Hashtable userHash = new Hashtable();
					Hashtable user_GroupHash = new Hashtable();

					if ( selectedOUs != null )	{
						int iCount = selectedOUList.size();
						for ( int i = 0 ; i < iCount ; i++ )	{
							String groupName = (String)groupHash.get(selectedOUList.get(i));

							String[] users = null;
							ArrayList userList = new ArrayList();
							try	{
								// A failure for one OU is appended to errorMsg and stored in
								// errDetails, and the loop moves on to the next OU.
								users = util.getADUsers(domainName,(String)selectedOUList.get(i),loginName,password, "19700101000000", isSSL);
							}catch(Exception ex)	{
								ex.printStackTrace();
								errorMsg = errorMsg+"<br>Error occurred while getting the user for the Organizational Unit : "+groupName;
								errDetails.setErrorMessage(errorMsg);
							}
							// userHash maps each lowercased user name to its group, so a user
							// found in several OUs keeps the last OU's group. user_GroupHash keeps
							// each group's full user list for disableUser.
							if ( users != null && users.length > 0 && groupName != null )	{
								for(int j = 0 ; j < users.length ; j++)	{
									userHash.put(users[j].toLowerCase(),groupName);
									userList.add(users[j].toLowerCase());
								}
								user_GroupHash.put(groupName ,userList);
							}
						}
					}

					ActiveDirectoryUtil.importADUsersFromOU(true, prefix, ipAddress, isDomainUpdate, userName, "success", connectPort, errDetails, userName, userHash, new ArrayList(), domainName, domainController, loginName, password, isSSL);
					ActiveDirectoryUtil.disableUser(true, userId, domainName, user_GroupHash);
				}
			}
		}
	}

	/**
	 * Only logs; nothing already running is interrupted.
	 */
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.INFO, "stopTask called");
		logger.log(Level.INFO, "StopTask Called");
	}
}
