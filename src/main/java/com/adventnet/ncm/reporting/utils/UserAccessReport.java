package com.adventnet.ncm.reporting.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The user access report: each user of the server with the role that is his access level, his
 * mail address and the devices he may reach, either through his device group or through his own
 * device query.
 */
public class UserAccessReport
{
	/**
	 * Returns one HashMap per user, by login name, of the users that match the criteria (all when
	 * it is null): loginName, accessLevel, emailAddress, IS_DG_USED and queryID, the select query
	 * of his devices. With a device group that is the group's query, and DG_NAME and
	 * DG_DESCRIPTION are set; else it is the user's own query.
	 */
	public Vector generateReport(Criteria criteria) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
		sq.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
		sq.addSelectColumn(new Column("AaaLogin", "NAME", "LOGIN_NAME"));
		sq.addSelectColumn(new Column("AaaRole", "NAME", "ROLE_NAME"));
		sq.addSelectColumn(new Column("AaaContactInfo", "EMAILID"));
		sq.addSelectColumn(new Column("NCMUserDeviceGroupInfo", "DEVICE_GROUP_ID"));
		sq.addSelectColumn(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"));
		sq.addSelectColumn(new Column("NCMDeviceGroup", "DESCRIPTION"));
		sq.addSelectColumn(new Column("NCMDeviceGroup", "SELECTQUERYID"));
		sq.addSelectColumn(new Column("NCMUserDevicesInfo", "QUERY_ID"));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaLogin", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaLogin", "NCMUserDeviceGroupInfo", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("NCMUserDeviceGroupInfo", "NCMDeviceGroup", new String[]{"DEVICE_GROUP_ID"}, new String[]{"DEVICE_GROUP_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaLogin", "NCMUserDevicesInfo", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
		sq.setCriteria(criteria);
		sq.addSortColumn(new SortColumn(new Column("AaaLogin", "NAME"), true));
		sq.addSortColumn(new SortColumn(new Column("AaaLogin", "LOGIN_ID"), true));

		// A user with several roles or mail addresses comes back in several rows; the first one
		// stands for him.
		LinkedHashMap users = new LinkedHashMap();
		Connection conn = null;
		DataSet ds = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			while(ds.next())
			{
				Object loginId = ds.getValue("LOGIN_ID");
				if(users.containsKey(loginId))
				{
					continue;
				}
				HashMap row = new HashMap();
				row.put("loginName", ds.getAsString("LOGIN_NAME"));
				row.put("accessLevel", ds.getAsString("ROLE_NAME"));
				row.put("emailAddress", ds.getAsString("EMAILID"));
				boolean isDGUsed = ds.getValue("DEVICE_GROUP_ID") != null;
				row.put("IS_DG_USED", Boolean.valueOf(isDGUsed));
				if(isDGUsed)
				{
					row.put("DG_NAME", ds.getAsString("DEVICE_GROUP_NAME"));
					row.put("DG_DESCRIPTION", ds.getAsString("DESCRIPTION"));
					row.put("queryID", ds.getAsLong("SELECTQUERYID"));
				}
				else
				{
					row.put("queryID", ds.getAsLong("QUERY_ID"));
				}
				users.put(loginId, row);
			}
		}
		finally
		{
			if(ds != null)
			{
				ds.close();
			}
			if(conn != null)
			{
				conn.close();
			}
		}
		return new Vector(users.values());
	}
}
