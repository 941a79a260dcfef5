/*
 * Lets a user link a compliance policy to devices (Resources rows) and to global device groups,
 * backed by the NCMPolicyResourceMap and NCMPolicyDGMap tables. Before rendering,
 * processPreRendering loads the policy and splits the devices the user may see, and the global
 * groups, into parallel id and name lists of assigned and available entries, which it sets on the
 * request. On submit, processEventInTxn makes both mapping tables match the posted selections,
 * dropping ids outside the user's devices or the global groups. It can then schedule a compliance
 * check on the policy's devices. Both methods use the persistence handle fetched in the
 * constructor.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.struts.action.ActionForward;

public class PolicyDeviceAssociationVC extends TxnViewController {

	private static Logger logger = Logger.getLogger(PolicyDeviceAssociationVC.class.getName());
	/**
	 * Set once by the constructor; it stays null if the lookup throws, because that exception is
	 * only logged.
	 */
	private Persistence persistence = null;

	public PolicyDeviceAssociationVC() {
		try {
			persistence  = NCMLookupUtil.getInstance().getPersistence();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while initializing PolicyDeviceAssociationVC",e);
		}
	}

	@Override
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		String compPolicyIdStr = request.getParameter("COMPPOLICY_ID");
		// A missing or non-numeric COMPPOLICY_ID makes this throw NumberFormatException, which
		// propagates out of this method.
		Long compPolicyId = new Long(compPolicyIdStr);
		logger.finest("processPreRendering in PolicyDeviceAssociationVC called, policyId : "+compPolicyId);

		// Loads the full policy row so the page can show its details under COMP_POLICY_DATA.
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
		queryImpl.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
		Criteria criteria = new Criteria(new Column("NCMCompliancePolicy","COMPPOLICY_ID"), compPolicyId, QueryConstants.EQUAL);
		queryImpl.setCriteria(criteria);
		DataObject compPolicyDO =  persistence.get(queryImpl);
		logger.finest("Compliance Policy Data DO : "+compPolicyDO);
		request.setAttribute("COMP_POLICY_DATA", compPolicyDO);

		Long loginId   = NCMUserMgmtUtil.getInstance().getLoginID(request);
		// Limits the resource query to the devices this login may manage, so the page never lists
		// other devices as assigned or available.
		Criteria userDeviceCr = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(loginId);
		queryImpl = (SelectQueryImpl) NCMUserMgmtUtil.getInstance().getResourceSelectQuery();
		queryImpl.setCriteria(userDeviceCr);
		SortColumn sortColumn = new SortColumn(new Column("Resources","RESOURCENAME"),true);

		DataObject resourcesDO =  persistence.get(queryImpl);

		// All mapping rows of this policy are read once; the loop below then looks them up in
		// memory instead of querying per device.
		criteria = new Criteria(new Column("NCMPolicyResourceMap","COMPPOLICY_ID"), compPolicyId, QueryConstants.EQUAL);
		DataObject policyResMapDO =  persistence.get("NCMPolicyResourceMap",criteria);

		ArrayList assignedResNameList  = new ArrayList();
		ArrayList assignedResIdList    = new ArrayList();
		ArrayList availableResNameList = new ArrayList();
		ArrayList availableResIdList   = new ArrayList();

		Iterator itr = resourcesDO.getRows("Resources");
		Row resRow  = null;
		Long resId   = null;
		String resName = null;
		Row policyResRow = null;

		while(itr.hasNext()) {
			resRow = (Row)itr.next();
			resId  = (Long)resRow.get("RESOURCEID");
			resName = (String)resRow.get("RESOURCENAME");
			// A template row carrying both key columns is passed to findRow, which returns null
			// when this policy has no mapping for the device, so each device goes to exactly one
			// side.
			policyResRow = new Row("NCMPolicyResourceMap");
			policyResRow.set("COMPPOLICY_ID", compPolicyId);
			policyResRow.set("RESOURCEID",resId);
			policyResRow = policyResMapDO.findRow(policyResRow);

			// The id and name lists are filled together, so index i in an id list matches index i
			// in its name list. Example: devices 5 and 7 with mapping (policy, 7) give assigned
			// ids [7] and available ids [5].
			if (policyResRow != null) {
				assignedResIdList.add(resId); 
				assignedResNameList.add(resName);
			}
			else {
				availableResIdList.add(resId);
				availableResNameList.add(resName);
			}
		}

		logger.finest("Assigned ResourceId List : "+assignedResIdList);
		request.setAttribute("ASSIGNED_RESID_LIST",assignedResIdList);
		request.setAttribute("ASSIGNED_RESNAME_LIST",assignedResNameList);
		request.setAttribute("AVAILABLE_RESID_LIST",availableResIdList);
		request.setAttribute("AVAILABLE_RESNAME_LIST",availableResNameList);

		//Get all devicegroup as available and assigned list
		queryImpl = new SelectQueryImpl(new Table("NCMDeviceGroup"));
		queryImpl.addSelectColumn(new Column("NCMDeviceGroup", "DEVICE_GROUP_ID"));
		queryImpl.addSelectColumn(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"));
		// Only global groups are offered, ordered by group name; the submit handler accepts new
		// group links only for these.
		Criteria dgGlobalCri = new Criteria(new Column("NCMDeviceGroup", "GLOBAL_GROUP"), new Boolean(true), QueryConstants.EQUAL);
		queryImpl.setCriteria(dgGlobalCri);
		sortColumn = new SortColumn(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"),true);
		queryImpl.addSortColumn(sortColumn);
		DataObject dgDO =  persistence.get(queryImpl);

		criteria = new Criteria(new Column("NCMPolicyDGMap","COMPPOLICY_ID"), compPolicyId, QueryConstants.EQUAL);
		DataObject policyDGMapDO =  persistence.get("NCMPolicyDGMap",criteria);

		ArrayList assignedDGNameList  = new ArrayList();
		ArrayList assignedDGIdList    = new ArrayList();
		ArrayList availableDGNameList = new ArrayList();
		ArrayList availableDGIdList   = new ArrayList();

		itr = dgDO.getRows("NCMDeviceGroup");
		Row dgRow  = null;
		Long dgId   = null;
		String dgName = null;
		Row policyDGRow = null;

		// Same split as for devices: a group is assigned when NCMPolicyDGMap holds (policy,
		// group), otherwise available, with id and name lists kept parallel.
		while(itr.hasNext()) {
			dgRow = (Row)itr.next();
			dgId  = (Long)dgRow.get("DEVICE_GROUP_ID");
			dgName = (String)dgRow.get("DEVICE_GROUP_NAME");
			policyDGRow = new Row("NCMPolicyDGMap");
			policyDGRow.set("COMPPOLICY_ID", compPolicyId);
			policyDGRow.set("DEVICE_GROUP_ID",dgId);
			policyDGRow = policyDGMapDO.findRow(policyDGRow);


			if (policyDGRow != null) {
				assignedDGIdList.add(dgId); 
				assignedDGNameList.add(dgName);
			}

			else {
				availableDGIdList.add(dgId);
				availableDGNameList.add(dgName);
			}
		}

		logger.finest("Assigned DeviceGroupId List : "+assignedDGIdList);
		request.setAttribute("ASSIGNED_DGID_LIST",assignedDGIdList);
		request.setAttribute("ASSIGNED_DGNAME_LIST",assignedDGNameList);
		request.setAttribute("AVAILABLE_DGID_LIST",availableDGIdList);
		request.setAttribute("AVAILABLE_DGNAME_LIST",availableDGNameList);

		// The base controller continues the normal rendering once the request attributes are set.
		return super.processPreRendering(viewCtx, request, response, viewUrl);		
	}


	@Override
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
		logger.finest("processEventInTxn in PolicyDeviceAssociationVC called");
		String msgKey = "ncm.policyDeviceAssociationSuccess";
		boolean isSuccessMsg = true;
		String policyName = "";
		try {
			// Demo logins return before any read or write, with only the restriction message.
			if (NCMClientUtil.isDemo(request.getUserPrincipal().getName())) {
				NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
				return new ActionForward(WebViewAPI.getRootViewURL(request)); 
			}
			// A bad id here lands in the catch block below, which marks rollback and reports
			// failure with an empty policy name.
			Long compPolicyId = new Long(request.getParameter("COMPPOLICY_ID"));

			logger.finest("Policy Id : "+compPolicyId);
			Long loginId = NCMUserMgmtUtil.getInstance().getLoginID( request );

			//Get policy name to add the success message in case of success
			Criteria criteria = new Criteria(new Column("NCMCompliancePolicy","COMPPOLICY_ID"), compPolicyId, QueryConstants.EQUAL);
			DataObject compPolicyDO = persistence.get("NCMCompliancePolicy", criteria);
			// The name is used only in the final message.
			policyName =  (String)compPolicyDO.getFirstValue("NCMCompliancePolicy", "COMPPOLICY_NAME");

			//Check for existing policy-resource mapping
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
			queryImpl.addSelectColumn(new Column("NCMPolicyResourceMap", "*"));

			Join join = new Join("NCMCompliancePolicy", "NCMPolicyResourceMap", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("NCMPolicyResourceMap", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("Resources", "NEComponent", new String[]{"RESOURCEID"}, new String[]{"NETWORKELEMENTID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("NEComponent", "NEInterface", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("NEInterface", "IPv4Address", new String[]{"NEINTERFACEADDRESSID"}, new String[]{"ADDRESSID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("NCMResourcesInfo", "NCMDeviceTemplate", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("NCMDeviceTemplate", "NCMVendorDevice", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("NCMVendorDevice", "NCMVendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("NCMResourcesInfo", "NCMResourceStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("Resources", "NCMResource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			Criteria userDeviceCr = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(loginId);
			// Combines the policy-id criteria with the user's device criteria, so only mappings to
			// devices this user manages are loaded and can be deleted.
			queryImpl.setCriteria(criteria.and(userDeviceCr));

			DataObject policyResMapDO =  persistence.get(queryImpl);
			logger.finest("Existing Policy-Resource Mapping : "+policyResMapDO);

			//Get the resources the user is allowed to manage
			ArrayList userResIdList = new ArrayList();
			SelectQueryImpl userResQuery = (SelectQueryImpl) NCMUserMgmtUtil.getInstance().getResourceSelectQuery();
			userResQuery.setCriteria(userDeviceCr);
			DataObject userResDO = persistence.get(userResQuery);
			Iterator userResItr = userResDO.getRows("Resources");
			while (userResItr.hasNext()) {
				userResIdList.add(((Row) userResItr.next()).get("RESOURCEID"));
			}

			//Get the resource assigned to the policy
			ArrayList newResList = new ArrayList();
			String[] resourceIds = request.getParameterValues("ASSIGNED_RESOURCES");

			if (resourceIds != null){
				int len = resourceIds.length;

				// Posted ids outside the user's devices are dropped silently, with only a log
				// line.
				for (int i = 0; i < len; i++) {
					Long newResId = new Long(resourceIds[i]);
					if (userResIdList.contains(newResId)) {
						newResList.add(newResId);
					}
					else {
						logger.log(Level.FINEST,"Resource "+newResId+" is not accessible for the user, skipping association");
					}
				}
			}

			logger.finest("Newly assigned resource list : "+newResList);

			//Get the already existing mapping for the policy
			Iterator policyResMapItr = policyResMapDO.getRows("NCMPolicyResourceMap");
			Row policyResourceMapRow = null;
			Long resId = null;

			// Each existing mapping either stays, and is taken out of newResList so it is not
			// inserted again, or is removed from the data object so the update writes its
			// deletion. Example: existing {3,4} and posted {4,9} keep 4, delete 3 and insert 9.
			while (policyResMapItr.hasNext()) {
				policyResourceMapRow = (Row) policyResMapItr.next();
				resId = (Long) policyResourceMapRow.get("RESOURCEID");

				// resId is a Long, so this picks remove(Object) and removes one occurrence by
				// value, not by index.
				if (newResList.contains(resId))
					newResList.remove(resId);

				else	//previously assigned resource is not there in the newly assigned resource list, so delete it
					policyResMapItr.remove();
			}

			//Add new resources to the policy resource mapping
			int len = newResList.size();

			// Only ids that had no existing mapping are still in newResList at this point.
			for (int i = 0; i < len; i++) {
				policyResourceMapRow = new Row("NCMPolicyResourceMap");
				policyResourceMapRow.set("COMPPOLICY_ID", compPolicyId);
				policyResourceMapRow.set("RESOURCEID", newResList.get(i));
				policyResMapDO.addRow(policyResourceMapRow);
			}

			//Update the resource to the db
			logger.finest("Policy Resource Map DO to be updated : "+policyResMapDO);
			// One update writes both the deletions and the insertions for the device mappings.
			persistence.update(policyResMapDO);


			//Get existing device group mapping
			criteria  = new Criteria(new Column("NCMPolicyDGMap","COMPPOLICY_ID"), compPolicyId,QueryConstants.EQUAL);
			// Group mappings are loaded for the policy alone, without the user's device filter.
			DataObject policyDGMapDO =  persistence.get("NCMPolicyDGMap",criteria);
			logger.finest("Existing Policy-DG Mapping : "+policyDGMapDO);

			// Storing devicegroupids as keys and the dataobject rows as value
			HashMap prevAssociatedDGMap = new HashMap();
			Iterator itr = policyDGMapDO.getRows("NCMPolicyDGMap");
			while(itr.hasNext()) {
				Row policyDGMapRow = (Row)itr.next();
				// Keys are the id's string form so they can be compared directly with the posted
				// string values.
				prevAssociatedDGMap.put(policyDGMapRow.get("DEVICE_GROUP_ID").toString(),policyDGMapRow);
			}

			// Collect the global device groups that can be associated with a policy
			ArrayList globalDGIdList = new ArrayList();
			SelectQueryImpl dgQuery = new SelectQueryImpl(new Table("NCMDeviceGroup"));
			dgQuery.addSelectColumn(new Column("NCMDeviceGroup", "DEVICE_GROUP_ID"));
			dgQuery.setCriteria(new Criteria(new Column("NCMDeviceGroup", "GLOBAL_GROUP"), new Boolean(true), QueryConstants.EQUAL));
			DataObject globalDGDO = persistence.get(dgQuery);
			Iterator globalDGItr = globalDGDO.getRows("NCMDeviceGroup");
			while (globalDGItr.hasNext()) {
				// Stored as strings for the same comparison with the posted values.
				globalDGIdList.add(((Row) globalDGItr.next()).get("DEVICE_GROUP_ID").toString());
			}

			String[] dgIds = request.getParameterValues("ASSIGNED_DEVICEGROUP");
			// When no group is posted, nothing is added and every existing group mapping is
			// deleted below.
			if(dgIds != null) {
				List dgIdList = Arrays.asList(dgIds);
				logger.finest("Newly assigned devicegroup list : "+dgIdList);

				Iterator itr1 = dgIdList.iterator();
				while(itr1.hasNext()) {
					String dgID = (String)itr1.next();
					// The existing-mapping test runs before the global test, so a mapped group
					// that is no longer global is kept when it is posted again.
					if(prevAssociatedDGMap.containsKey(dgID)) { // Device group exists so remove it from the hashmap
						prevAssociatedDGMap.remove(dgID);
					}
					else if (!globalDGIdList.contains(dgID)) {
						logger.log(Level.FINEST,"DeviceGroup "+dgID+" is not available for association, skipping");
					}
					else { // Newly assigned device group, add it to the dataobject
						Row policyDGMapRow = new Row("NCMPolicyDGMap");
						policyDGMapRow.set("COMPPOLICY_ID", compPolicyId);
						// The string has just matched a global id built from a Long, so parsing it
						// back succeeds.
						policyDGMapRow.set("DEVICE_GROUP_ID",Long.valueOf(Long.parseLong(dgID)));
						policyDGMapDO.addRow(policyDGMapRow);	
					}
				}
			}
			else {
				logger.finest("No DeviceGroup selected for association of the policyid="+compPolicyId);
			}

			// Delete all the unused rows
			Iterator itr1 = prevAssociatedDGMap.keySet().iterator();
			// Groups left in the map were not posted again. Example: existing {"2","6"}, posted
			// {"6","8"}, global {"6","8"}: 6 stays, 8 is added, 2 is deleted here.
			while(itr1.hasNext()) {
				policyDGMapDO.deleteRow((Row)prevAssociatedDGMap.get(itr1.next()));
			}

			//Update the device group mapping to the db
			persistence.update(policyDGMapDO);

			String runCompCheckStatus = request.getParameter("RUNCOMPCHECK_STATUS");

			// The check runs only when the flag equals "true", ignoring case.
			if ((runCompCheckStatus != null) && (runCompCheckStatus.equalsIgnoreCase("true"))) {
				String loginName = request.getUserPrincipal().getName(); 
				//policyResMapDO has been updated only now

				long[] policyResIds = ComplianceUtil.getInstance().getResourcesForPolicy(compPolicyId, loginId); 

				if(policyResIds.length != 0) {
					//Mark the devices in progress and schedule the compliance check
					try {
						Long[] resIdArr = NCMClientUtil.getInstance().getAsLongArray(policyResIds);
						DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
						// The array returned by the status check is the one marked in progress and
						// handed to the task.
						resIdArr = deviceMgmtUtils.performStatusCheck(resIdArr);
						deviceMgmtUtils.setInprogressStatusForOperation(resIdArr, loginName, "ComplianceCheck");
						ComplianceCheckScheduleTask timerTask = new ComplianceCheckScheduleTask(ArrayUtils.toPrimitive(resIdArr), loginName);
						// Runs after a 50 ms delay on the shared executor, so the request returns
						// without waiting for the check.
						NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 50, TimeUnit.MILLISECONDS);			

						msgKey = "ncm.policyDeviceAssociationRunSuccess";					
					} catch (NCMException ncme) {
						String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(ncme);
						msgKey = str;
						isSuccessMsg = false;

						logger.log(Level.FINEST,"Cannot run compliance check for policy : "+compPolicyId+" reason : "+str);
					}
				}

				else //No device for this user, just log and move ahead
					logger.log(Level.FINEST,"Cannot run compliance check for policy : "+compPolicyId+", no device associated with this policy for this user");
			}	
		}

		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while associating device & device group to policy",e);
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
			// Rolls back both mapping updates made earlier in this method.
			NCMClientUtil.markTransactionForRollback();
		}

		// The message is added on every path that reaches here; policyName is empty if the failure
		// came before it was read.
		NCMClientUtil.addMsg(msgKey,new String[]{policyName},isSuccessMsg,request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));   
	}
}
