/*
 * Builds the data for one device's compliance page. It puts into request attributes the device
 * name, its per-policy compliance status rows and its operation status rows. When there are no
 * status rows, it records instead whether any policy is mapped to the device, directly or through
 * a group. An exception is logged and leaves the later attributes unset, and the base
 * updateViewModel still runs.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeviceDetailsPolicyDataVC extends DefaultViewController{
	
	private static Logger logger = Logger.getLogger(DeviceDetailsPolicyDataVC.class.getName());
	
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		logger.finest("updateViewModel in DeviceDetailsPolicyDataVC called");
		try{
			String resId = request.getParameter("RESOURCEID");
			logger.finest("ResourceId : " + resId);
			// RESOURCEID must parse as a long; otherwise nothing is set and only the log and the
			// base call follow.
			Long resourceId = new Long(resId);
			String resName = NCMClientUtil.getInstance().getResourceName(resourceId);
			request.setAttribute("RESOURCE_NAME", resName);
			
			SelectQuery sq = new SelectQueryImpl(new Table("NCMResourceCompStatus"));
			sq.addSelectColumn(new Column("NCMResourceCompStatus", "*"));
			sq.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"));
			sq.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_NAME"));
			
			// Inner joins keep only status rows of the device that have a policy mapping pointing
			// to an existing policy.
			Join join = new Join("NCMResourceCompStatus", "NCMResourcePolicyMap", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			
			join = new Join("NCMResourcePolicyMap", "NCMCompliancePolicy", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			
			Criteria criteria = new Criteria(new Column("NCMResourceCompStatus", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			sq.setCriteria(criteria);
			
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			DataObject dObj = persistence.get(sq);
			logger.finest("Device Compliance Data : " + dObj);
			request.setAttribute("DEVICE_COMP_DATA", dObj);
			
			// With status rows present the count summary goes into the request, and POLICY_MAPPED
			// is not set.
			if(!dObj.isEmpty()){
				ComplianceClientUtil.getInstance().setDeviceCompCountSummaryInReq(request);
			}
			else{
				long[] resourceIds = {resourceId.longValue()};
				DataObject dObj1 = ComplianceUtil.getInstance().getPoliciesMappedToResources(resourceIds);
				// A direct mapping alone sets POLICY_MAPPED to true; group mappings are checked
				// only when there is none.
				if(dObj1.containsTable("NCMPolicyResourceMap")){
					request.setAttribute("POLICY_MAPPED", true);
				}else{
					ArrayList mappedToDGList = new ArrayList();
					HashMap dummyMap = new HashMap();
					// Only the filled list is read afterwards; the map is passed as an argument
					// and not used here.
					ComplianceUtil.getInstance().getPoliciesMappedToDG(resourceIds, dummyMap, mappedToDGList);
					
					if(mappedToDGList.size() > 0){
						request.setAttribute("POLICY_MAPPED", true);
					}else{
						request.setAttribute("POLICY_MAPPED", false);
					}
				}
			}
			
			sq = new SelectQueryImpl(new Table("NCMOperationStateHolder"));
			sq.addSelectColumn(new Column("NCMOperationStateHolder", "RESOURCEID"));
			sq.addSelectColumn(new Column("NCMOperationStateHolder", "OPERATIONTYPE"));
			sq.addSelectColumn(new Column("NCMOperationStateHolder", "OPERATIONSTATUS"));
			sq.addSelectColumn(new Column("NCMClientOperationStatus", "*"));
			
			// Joined on both operation type and status, to attach the NCMClientOperationStatus row
			// that matches the device's current state.
			join = new Join("NCMOperationStateHolder", "NCMClientOperationStatus", new String[]{"OPERATIONTYPE","OPERATIONSTATUS"}, new String[]{"OPERATIONTYPE","OPERATIONSTATUS"}, Join.INNER_JOIN);
			sq.addJoin(join);
			
			criteria = new Criteria(new Column("NCMOperationStateHolder", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			sq.setCriteria(criteria);
			
			DataObject opStatusDO = persistence.get(sq);
			logger.finest("Operation Status DO : " + opStatusDO);
			request.setAttribute("DEVICE_OPERATION_STATUS", opStatusDO);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while getting compliance data for device in DeviceDetailsPolicyDataVC", e);
		}
		// Outside the try, so the view is still built when a lookup fails.
		super.updateViewModel(viewCtx);
	}
}
