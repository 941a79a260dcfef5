/*
 * Handles a Struts request that deletes one or more device groups inside a transaction, turning
 * away demo users and groups that are still in use. executeInTxn first calls
 * getUsedDeviceGroupInfo, which runs three join queries built on getDeviceGroupSQ to find
 * schedules and logins tied to the requested ids. That method returns the result as a HashMap of
 * Boolean flags and comma-joined names. If anything is in use, the request ends with an error
 * message naming those usages. Otherwise it deletes the NCMDeviceGroupDC rows, writes an audit
 * entry per group, then deletes the NCMDeviceGroup rows, in that order; any exception marks the
 * transaction for rollback and turns the message into a failure.
 */
package com.adventnet.ncm.client.devicegroup;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeviceGroupAction extends TxnAction implements WebConstants {
	private static Logger logger = Logger.getLogger(DeviceGroupAction.class.getName());

	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Demo accounts get a restriction message and are sent back to the root view before any
		// lookup or delete runs.
		if (NCMClientUtil.isDemo(request.getUserPrincipal().getName())) {
			NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		logger.log(Level.FINEST, "execute called in DeviceGroupAction");
		String msgKey = "";
		boolean isSuccessMsg = true;
		try{
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			// Several DEVICE_GROUP_ID values may arrive, and the whole array feeds every IN
			// criteria below, so one request can delete many groups.
			String[] dg_ids = request.getParameterValues("DEVICE_GROUP_ID");
			String action_type = request.getParameter("ACTION_TYPE");
			// Only DELETE is handled; any other ACTION_TYPE leaves msgKey empty and success true,
			// and falls through to the final message.
			if(action_type.equals("DELETE")) {
				msgKey = "ncm.deleteDeviceGroupSuccess";
				//check if device group is used by schedule or user
				HashMap map = getUsedDeviceGroupInfo(dg_ids);
				boolean isUsed = ((Boolean)map.get("IS_USED")).booleanValue();
				logger.log(Level.FINEST, "DeviceGroupID : {0}, Is Used : {1}, Map Info : {2}", new Object[] {dg_ids, new Boolean(isUsed),map});
				if(isUsed) {
					isSuccessMsg = false;
					msgKey = "ncm.deleteDeviceGroupUsed";
					String value = "";
					String spaceStr = "";
					if(((Boolean)map.get("IS_SCHEDULE_USED")).booleanValue()) {
						value = "Schedules("+(String)map.get("USED_SCHEDULE_NAMES")+")";
					}
					// The separator is added only when both a schedule part and a user part will
					// appear, giving for example "Schedules(Nightly,Weekly),
					// UserManagement(admin)".
					spaceStr = value.length() > 0 && ((Boolean)map.get("IS_USER_USED")).booleanValue() ? ", " : "";
					value = value + spaceStr;
					if(((Boolean)map.get("IS_USER_USED")).booleanValue()) {
						value = value + "UserManagement("+(String)map.get("USED_USER_NAMES")+")";
					}
					// One id uses the singular message key and several ids use the plural one;
					// both receive the same composed usage text.
					if(dg_ids.length == 1){
						NCMClientUtil.addMsg(msgKey, new String[]{value}, isSuccessMsg, request);
					}
					else{
						msgKey = "ncm.deleteDeviceGroupUsedMultiple";
						NCMClientUtil.addMsg(msgKey, new String[]{value}, isSuccessMsg, request);
					}
					// Returning here skips both deletes and the final addMsg, so only the usage
					// message is shown.
					return new ActionForward(WebViewAPI.getRootViewURL(request));
				}
				// NCMDeviceGroupDC rows are deleted first, before the NCMDeviceGroup rows that
				// share the same ids.
				Criteria criteria = new Criteria(new Column("NCMDeviceGroupDC", "DEVICE_GROUP_ID"), dg_ids, QueryConstants.IN);
				persistence.delete(criteria);
				criteria = new Criteria(new Column("NCMDeviceGroup", "DEVICE_GROUP_ID"), dg_ids, QueryConstants.IN);

				//audit log the deletion for user management
				String userName  = request.getUserPrincipal().getName();
				String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
				List dgNameList = new ArrayList();
				// Names are collected before the NCMDeviceGroup rows are deleted in the last step,
				// so each lookup runs while its group still exists; a non-numeric id throws here
				// and lands in the catch.
				for(int i =0 ; i < dg_ids.length ; i++){
					Long dgId = Long.valueOf(dg_ids[i]);
					String dgName = NCMClientUtil.getInstance().getDeviceGroupName(dgId);
					dgNameList.add(dgName);
				}
				for(int i =0 ; i < dgNameList.size() ; i++){
					String dgName = (String)dgNameList.get(i);
					// Writes one audit entry per group, passing the logged-in user name as both of
					// the first two arguments and the localized deletion text with the group name.
					ImportUsersUtil.getInstance().userAudit(userName, userName,ipAddress, " ", I18N.getMsg("ncm.useraudit.devicegroupdeleted",new Object[]{dgName}));
				}
				persistence.delete(criteria);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while performing DeviceGroup action",e);
			// The message key is converted by removeSuccessWithFailure, and the transaction
			// holding any deletes already issued in this request is flagged for rollback.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
			NCMClientUtil.markTransactionForRollback();
		}
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}

	/**
	 * Builds a query selecting DEVICE_GROUP_NAME from NCMDeviceGroup, inner-joined to
	 * joinTableName where NCMDeviceGroup.DEVICE_GROUP_ID equals joinColumnName; callers add their
	 * own joins, columns and criteria.
	 */
	private SelectQuery getDeviceGroupSQ(String joinTableName, String joinColumnName){
		SelectQuery sq = new SelectQueryImpl(new Table("NCMDeviceGroup"));
		sq.addSelectColumn(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"));
		Join join = new Join("NCMDeviceGroup", joinTableName, new String[]{"DEVICE_GROUP_ID"}, new String[]{joinColumnName}, Join.INNER_JOIN);
		sq.addJoin(join);
		return sq;
	}
	
	/**
	 * Loads the group row by its id and reports whether its name is exactly "All Devices Group".
	 */
	private boolean isDefaultDeviceGroup(Long dg_id) throws Exception{
		Row dg_row = new Row("NCMDeviceGroup");
		dg_row.set("DEVICE_GROUP_ID", dg_id);
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		DataObject dobj = persistence.get("NCMDeviceGroup", dg_row);
		dg_row = dobj.findRow(dg_row);
		String dg_name = (String)dg_row.get("DEVICE_GROUP_NAME");
		return dg_name.equals("All Devices Group");
	}

	/**
	 * Returns a map holding IS_USED, IS_SCHEDULE_USED and IS_USER_USED as Booleans, plus
	 * USED_SCHEDULE_NAMES and USED_USER_NAMES as comma-joined strings that stay empty when nothing
	 * matches.
	 */
	private HashMap getUsedDeviceGroupInfo(String[] dg_ids) throws Exception{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		Column criteriacolumn = new Column("NCMDeviceGroup", "DEVICE_GROUP_ID");
		// The same IN criteria on the requested ids filters all three queries.
		Criteria criteria = new Criteria(criteriacolumn, dg_ids, QueryConstants.IN);
		boolean isUsed = false;
		boolean isUserUsed = false;
		boolean isSchUsed = false;
		boolean isRTUsed = false;
		String scheduleNames = "";
		String userNames = "";
		String spaceStr = "";
		//find Is it used in schedule?
		SelectQuery sq = getDeviceGroupSQ("NCMPollingDeviceGroup", "DEVICE_GROUP_ID");
		sq.addSelectColumn(new Column("Schedule", "*"));
		// Polling groups reach Schedule through Task_Input, joined first on INSTANCE_ID and then
		// on SCHEDULE_ID.
		Join join = new Join("NCMPollingDeviceGroup", "Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, Join.INNER_JOIN);
		sq.addJoin(join);
		Join task_join = new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
		sq.addJoin(task_join);
		sq.setCriteria(criteria);
		DataObject dobj = persistence.get(sq);
		
		sq = getDeviceGroupSQ("NCMSchDownloadDeviceGroup", "DEVICE_GROUP_ID");
		sq.addSelectColumn(new Column("Schedule", "*"));
		join = new Join("NCMSchDownloadDeviceGroup", "Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, Join.INNER_JOIN);
		sq.addJoin(join);
		// task_join from the polling query is reused, because both paths go from Task_Input to
		// Schedule the same way.
		sq.addJoin(task_join);
		sq.setCriteria(criteria);
		DataObject dobj1 = persistence.get(sq);
		// Merging lets one loop collect schedule names from both polling and download usages.
		dobj.merge(dobj1);
		// The Schedule table is present only when at least one joined row matched; names are
		// appended with commas, so Nightly then Weekly gives "Nightly,Weekly".
		if(dobj.containsTable("Schedule")){
			isSchUsed = true;
			isUsed = true;
			Iterator itr = dobj.getRows("Schedule");
			Row row;
			while(itr.hasNext()) {
				row = (Row)itr.next();
				spaceStr = scheduleNames.length() > 0 ? "," : "";
				scheduleNames = scheduleNames + spaceStr + (String)row.get("SCHEDULE_NAME");
			}
		}
		
		//find Is it used in user management
		sq = getDeviceGroupSQ("NCMUserDeviceGroupInfo", "DEVICE_GROUP_ID"); 
		sq.addSelectColumn(new Column("AaaLogin", "*"));
		join = new Join("NCMUserDeviceGroupInfo", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
		sq.addJoin(join);
		sq.setCriteria(criteria);
		DataObject dobj2 = persistence.get(sq);
		// Follows the same pattern for logins linked through NCMUserDeviceGroupInfo on LOGIN_ID,
		// collecting the AaaLogin NAME values.
		if(dobj2.containsTable("AaaLogin")){
			isUsed = true;
			isUserUsed = true;
			Iterator itr = dobj2.getRows("AaaLogin");
			Row row;
			while(itr.hasNext()) {
				row = (Row)itr.next();
				spaceStr = userNames.length() > 0 ? "," : "";
				userNames = userNames + spaceStr + (String)row.get("NAME");
			}
		}
		
		HashMap map = new HashMap();
		map.put("USED_SCHEDULE_NAMES", scheduleNames);
		map.put("IS_SCHEDULE_USED", new Boolean(isSchUsed));
		map.put("IS_USER_USED", new Boolean(isUserUsed));
		map.put("USED_USER_NAMES", userNames);
		map.put("IS_USED", new Boolean(isUsed));
		return map;
	}

}
