/*
 * Copies network-device data from a remote MySQL database of an older installation into the local
 * persistence layer, driven from a web view. processEvent validates the submitted host and port,
 * resolves the host, and reads a BASE_VERSION property from the remote database. Under a
 * class-wide lock it then marks the migration INPROGRESS in NCMClientProps and schedules a
 * MigrationTask, which runs performMigration on a background executor thread. performMigration
 * works through fixed stages (resources, MIB info, hardware, credential profiles, credentials, NE
 * context, configuration, custom templates, users, backup). Each stage fills old-to-new id maps
 * that later stages read, and writes its own status row. getMigrationStatus and
 * getMigrationResultMap read those status rows back for the view.
 */
package com.adventnet.ncm.client.util;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.inventory.NCMConfigUploadAction;
import com.adventnet.ncm.deviceconfig.util.DeviceConfigUtil;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.importusers.PasswordGenerator;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class MigrationViewController extends DefaultViewController
{
	private static Logger logger = Logger.getLogger(MigrationViewController.class.getName());

	/**
	 * One of three values stored in PROPERTYVALUE of the status rows. INPROGRESS or COMPLETED in
	 * the overall row makes processEvent refuse a new run. FAILED, or no row at all, lets a run
	 * start.
	 */
	public static final String COMPLETED = "COMPLETED";

	public static final String INPROGRESS = "INPROGRESS";

	public static final String FAILED = "FAILED";

	/**
	 * Key of the overall status row. Its absence is what makes processEvent call
	 * createMigrationStatusInfo instead of updateMigrationStatus.
	 */
	public static final String MIGRATION_STATUS = "5000_MIGRATION_STATUS";

	/**
	 * Per-stage status keys. createMigrationStatusInfo inserts a row for each of these seven keys
	 * plus the overall one, and getMigrationResultMap reads the same eight keys back.
	 */
	public static final String RESOURCE_MIGRATION = "5000_RESOURCE_MIGRATION";

	public static final String HARDWARE_MIGRATION = "5000_HARDWARE_MIGRATION";

	public static final String CREDENTIAL_PROFILE_MIGRATION = "5000_CREDENTIAL_PROFILE_MIGRATION";

	public static final String CREDENTIAL_MIGRATION = "5000_CREDENTIAL_MIGRATION";

	public static final String CONFIGURATION_MIGRATION = "5000_CONFIGURATION_MIGRATION";

	public static final String CUSTOM_TEMPLATE_MIGRATION = "5000_CUSTOM_TEMPLATE_MIGRATION";

	public static final String USERMGMT_MIGRATION = "5000_USERMGMT_MIGRATION";

	/**
	 * Every path returns a forward to the root view URL. The outcome reaches the page only through
	 * the request attributes PARAMETER_NOT_PROPER, UNABLE_TO_RESOLVE_HOSTNAME and
	 * NOT_COMPATIBLE_BUILD, or through the status rows once the task has been scheduled.
	 */
	public ActionForward processEvent(ViewContext viewCtx,
									HttpServletRequest request,
									   HttpServletResponse response,
									   String eventType) throws Exception {
		// Extract the DB parameters								   
		String hostName = request.getParameter("DB_HOSTNAME");
		String port = request.getParameter("DB_PORT");
		// This unlocked read is only a quick early exit. Two requests can both pass it, so the
		// same test is repeated inside the synchronized block before anything is written.
		String migrationStatus = getMigrationStatus();
		if(migrationStatus != null && (migrationStatus.equals(MigrationViewController.INPROGRESS) || migrationStatus.equals(MigrationViewController.COMPLETED))) 
		{
			// Migration already triggered. Status is seen as inprogress/completed
			logger.log(Level.SEVERE, "Migration already triggered. The status is "+migrationStatus); 
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		logger.log(Level.SEVERE, "DB Host Name = "+hostName);
		logger.log(Level.SEVERE, "DB Port = "+port);

		// Validate the given parameters which belongs to 5K database server	
		boolean isNumeric = true;
		// new Long throws for a null port, for any non-digit text, and for values too large for a
		// long. For example, " 3306" with a leading space fails because no trimming happens here.
		try
		{
			// Port number should be numeric 
			new Long(port);
		}
		catch(Exception portEx)
		{
			isNumeric = false;
		}	   
		// The null checks come before trim() so a missing parameter returns here instead of
		// throwing; a null port has already cleared isNumeric anyway.
		if(hostName == null || port == null || hostName.trim().length() == 0 || port.trim().length() == 0 || !(isNumeric))
		{
			logger.log(Level.SEVERE, "Given hostname or port number not valid");
			request.setAttribute("PARAMETER_NOT_PROPER",new Boolean(true));
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		// Set to false explicitly so the view sees a definite value once the parameters pass, even
		// if a later check fails.
		request.setAttribute("PARAMETER_NOT_PROPER",new Boolean(false));

		// Get Ip address for the given hostname
		String dbIPAddress = null;
		try
		{
			// The resolved dotted address, not the typed host name, goes into the JDBC URL here
			// and is also handed to the task. A lookup failure stops the request with
			// UNABLE_TO_RESOLVE_HOSTNAME set to true.
			dbIPAddress = InetAddress.getByName(hostName).getHostAddress();
			logger.log(Level.SEVERE, "DB IP Address = "+dbIPAddress);
			request.setAttribute("UNABLE_TO_RESOLVE_HOSTNAME",new Boolean(false));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while getting the ipaddress of the given hostname",e);
			request.setAttribute("UNABLE_TO_RESOLVE_HOSTNAME",new Boolean(true));
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		Connection con = null;
		Statement stat = null;
		ResultSet rs = null;
		try
		{
			// Open DB connection and check the build version of the database
			Class.forName("org.gjt.mm.mysql.Driver");
			String url = "jdbc:mysql://"+dbIPAddress+":"+port+"/"+"deviceexpert";
			con = DriverManager.getConnection(url, "root", "");
			stat = con.createStatement();
			rs = stat.executeQuery("select decode(NCMClientProps.PROPERTYVALUE,'MLite') from NCMClientProps where NCMClientProps.PROPERTYNAME='BASE_VERSION'");
			if(rs == null)
			{
				throw new NCMException("Build number sql execution result set is null.");
			}
			// The result of next() is not tested. If no BASE_VERSION row exists, getString throws
			// SQLException, which lands in the generic catch and sets PARAMETER_NOT_PROPER rather
			// than NOT_COMPATIBLE_BUILD.
			rs.next();
			String buildNumber = rs.getString(1);
			logger.log(Level.SEVERE, "Build Number = "+buildNumber);
			// Only the exact string "4300" passes. A null value or any other text throws
			// NCMException, which the first catch turns into NOT_COMPATIBLE_BUILD.
			boolean isAllowed = (buildNumber != null) && (buildNumber.equals("4300"));
			if(!isAllowed)
			{
				throw new NCMException("Not a compatible build.");
			}
			request.setAttribute("NOT_COMPATIBLE_BUILD",new Boolean(false));
		}
		catch(NCMException nex)
		{
			logger.log(Level.SEVERE, "Not a compatible build version",nex);
			request.setAttribute("NOT_COMPATIBLE_BUILD",new Boolean(true));
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while fetching the build number",e);
			request.setAttribute("PARAMETER_NOT_PROPER",new Boolean(true));
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		finally
		{
			// Each close has its own try, so a failing close does not skip the others. This
			// connection serves only the version check; performMigration opens its own.
			try
			{
				rs.close();
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "Exception while closing the resultset", ex);
			}
			try
			{
				stat.close();
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "Exception while closing the statement", ex);
			}
			try
			{
				con.close();
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "Exception while closing the connection", ex);
			}
		}

		// Initial check is successful. Time to do the migration activity.
		synchronized(MigrationViewController.class)
		{
			// Re-read under a lock on the class object, so concurrent requests on any controller
			// instance pass one at a time. Only the first request to get here schedules a task.
			migrationStatus = getMigrationStatus();
			if(migrationStatus != null && (migrationStatus.equals(MigrationViewController.INPROGRESS) || migrationStatus.equals(MigrationViewController.COMPLETED)))
			{
				logger.log(Level.SEVERE, "Migration already triggered. The status is "+migrationStatus);
				return new ActionForward(WebViewAPI.getRootViewURL(request));
			}
			// A null status means no rows exist yet, so all eight rows are created as INPROGRESS.
			// After a FAILED run only the overall row flips back to INPROGRESS; the per-stage rows
			// keep their old values until each stage rewrites them.
			if(migrationStatus == null)
				createMigrationStatusInfo();
			else
				updateMigrationStatus(MIGRATION_STATUS,INPROGRESS);
		}
		// Captured on the request thread because the background task has no request. The task
		// later uses it as the user that triggers the backup.
		String loginName = request.getUserPrincipal().getName();
		MigrationTask migrationTask =  new MigrationTask(dbIPAddress,port,loginName);
		// A zero delay runs the task as soon as an executor thread is free. processEvent returns
		// at once without waiting for the migration.
		NCMClientUtil.getInstance().getScheduledExecutor().schedule(migrationTask,0, TimeUnit.MILLISECONDS);
		return new ActionForward(WebViewAPI.getRootViewURL(request));   
	}

	/**
	 * Submitted to the scheduled executor as a plain Runnable, although it extends TimerTask. As a
	 * non-static inner class it calls performMigration on the controller instance that created it.
	 * run catches every exception, so a failure there is only logged; the overall status is set
	 * inside performMigration's own finally block.
	 */
	class MigrationTask extends TimerTask
	{
		// To be used for triggering the migration task.
		String loginName = null;
		String dbIPAddress = null;
		String port = null;

		public MigrationTask(String dbIPAddress, String port , String loginName)
		{
			this.loginName = loginName;
			this.dbIPAddress = dbIPAddress;
			this.port = port;
		}

		public void run()
		{
			try
			{
				performMigration(dbIPAddress,port,loginName);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while doing 5000 migration", e);
			}
		}
	}
	
	/**
	 * Stages run in a fixed order because later ones translate old ids through maps filled
	 * earlier, for example resourceIdMap from the resource stage. A failure inside a stage sets
	 * only that stage's status. The overall status becomes FAILED only when an exception escapes
	 * to the outer catch, such as a failed driver load or connection, and it is written last in
	 * the finally block.
	 */
	private void performMigration(String dbIPAddress, String port,String loginName) throws Exception
	{
		logger.log(Level.SEVERE, "########################################### 5000 Migration Started #######################################");
		
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		DataAccess.getTransactionManager();

		Connection con = null;
		Statement stat = null;
		ResultSet rs = null;
		// Stays COMPLETED even when individual stages record FAILED; only the outer catch changes
		// it.
		String finalMigrationStatus = COMPLETED;
		try
		{
			AddResource addResourceUtil = AddResource.getInstance();
			
			Class.forName("org.gjt.mm.mysql.Driver");
			String url = "jdbc:mysql://"+dbIPAddress+":"+port+"/"+"deviceexpert";
			con = DriverManager.getConnection(url, "root", "");
			stat = con.createStatement();

			// Old ids are the remote database's values; new ones are assigned locally when rows
			// are inserted. A resource that is skipped during resource population gets no entry,
			// and its dependent rows in later stages are dropped or logged.
			HashMap resourceIdMap = new HashMap();  //old and new resource id map 
			HashMap resourceNameMap = new HashMap();  //new resource id and name map
			HashMap oldDeviceTemplateIDMap = new HashMap();  //old device template id and old resource id map
			HashMap newDeviceTemplateIDMap = new HashMap();  //new resource id and new device template id map
			HashMap prevProfileMap = new HashMap();  //profile name and old profile id map
			HashMap newProfileMap = new HashMap();  //old profile id and new profile id map
			HashMap displayTypeMap = new HashMap();  //new resource id and display type map
			HashMap extendedTableMap = new HashMap(); //old resource id and extended table name map

			//migration status variables
			String resourceMigStatus = COMPLETED;
			String hardwareMigStatus = COMPLETED;
			String credentialProfileMigStatus = COMPLETED;
			String credentialMigStatus = COMPLETED;
			String customTemplateMigStatus = COMPLETED;
			String userMgmtMigStatus = COMPLETED;
			String configurationMigStatus = COMPLETED;

			//declare resource variables 
			Long oldResourceId = null;
			Long newResourceId = null;
			// Kept in memory only and keyed by old RESOURCEID. It answers the per-resource lookup
			// during resource population, and its values are later copied onto the new resources'
			// NCMResource rows.
			DataObject hardwareDO = new WritableDataObject();   //DO for hardware info which fetches from old database
			Long oldDeviceTemplateId = null;
			String resourceName = null;
			String displayType = null; 
			String ipaddress = null;
			String extendedTable = null;
			Row row = null;
			String model = null;
			String series = null;
			String osType = null;
			String osVersion = null;

			try
			{
				// Extract the mapping between resource and the extended table which belongs to respective resource
				rs = stat.executeQuery("select NCMInvModelingConfig.PERSONALITYNAME,NCMInvModelingConfig.TABLENAME,Resources.RESOURCEID from NCMInvModelingConfig inner join Resources on NCMInvModelingConfig.PERSONALITYNAME = Resources.DISPLAYTYPE group by Resources.RESOURCEID");
				if(rs != null)
				{
					while(rs.next())
					{
						extendedTable = rs.getString(2);
						oldResourceId = rs.getLong(3);
						extendedTableMap.put(oldResourceId,extendedTable);
					}
				}
				else
				{
					logger.log(Level.SEVERE, "Resource extended table information not available.");
				}

				//fetching the resource extended model info and populating it to a data object
				Iterator itr = (extendedTableMap.keySet()).iterator();
				while(itr.hasNext())
				{
					oldResourceId = (Long)itr.next();
					extendedTable = (String)extendedTableMap.get(oldResourceId);
					// One query per resource, with the table name taken from the map. next() is
					// not tested, so a resource with no row in its table makes getObject throw.
					// That ends the whole resource stage through its catch, marking it FAILED.
					rs = stat.executeQuery("select SERIES,MODEL,OSTYPE,OSVERSION from " + extendedTable + " where RESOURCEID=" + oldResourceId);
					rs.next();
					// The NCMResource row shape serves only as a container here; RESOURCEID holds
					// the old id so findRow can match it later.
					row = new Row("NCMResource");
					row.set("RESOURCEID", oldResourceId);
					row.set("SERIES", rs.getObject(1));
					row.set("MODEL", rs.getObject(2));
					row.set("OSTYPE", rs.getObject(3));
					row.set("OSVERSION", rs.getObject(4));
					hardwareDO.addRow(row);
				}
				
				// The query joins through NEComponent and NEInterface to IPv4Address. A resource
				// with several interface addresses therefore comes back once per address, and each
				// row is handed to addResource.
				rs = stat.executeQuery(getResourceQuery());
				if(rs != null)
				{
					// Extract the resources stored in the database and add the resources to new database
					while(rs.next())
					{
						//extracting resource info
						oldResourceId = rs.getLong(1);
						resourceName = rs.getString(2);
						displayType = rs.getString(3);
						ipaddress = rs.getString(4);
						// getLong returns 0 when the column is SQL NULL, so a resource without a
						// template id is recorded under old template id 0.
						oldDeviceTemplateId = rs.getLong(5);
						// Fetching the series,model,ostype and osversion for the given resource from the map
						row = new Row("NCMResource");
						row.set("RESOURCEID", oldResourceId);
						// findRow matches on the RESOURCEID set above. Resources whose extended
						// table gave no data are skipped entirely and never reach the new
						// database.
						row = hardwareDO.findRow(row);
						if(row == null)
						{
							logger.log(Level.SEVERE, "Hardware info not available for the resource "+resourceName);
							continue;
						}
						series = (String)row.get("SERIES");
						model = (String)row.get("MODEL");
						osType = (String)row.get("OSTYPE");
						osVersion = (String)row.get("OSVERSION");
						
						//fetch the device template name which matches the information
						String templateName = getDeviceTemplateName(displayType,series,model,osType,osVersion);
						logger.log(Level.SEVERE, "Fetched ResourceID : {0},  Resource Name : {1},  DisplayType : {2},  Template Name : {3}", new Object[]{oldResourceId, resourceName, displayType, templateName});

						// Populate the information to Server DB
						HashMap map = new HashMap();
						map.put("resourcename",resourceName);
						map.put("ipaddress",ipaddress);
						map.put("devicebehaviour", templateName);
						// The first connection spec name returned for the address is used. This
						// call sits outside the inner try, so an exception here ends the whole
						// resource stage, not just this resource.
						String  connectionSpecName = (String)(addResourceUtil.getSnmpCSpecNames(ipaddress)).get(0);
						map.put("connectionspecname", connectionSpecName);
						DataObject dobj = null;
						// A failed addResource skips only this resource. Because nothing is put in
						// the maps for it, every later stage drops its data.
						try
						{
							dobj = addResourceUtil.addResource(map);
						}
						catch(Exception rex)
						{
							logger.log(Level.SEVERE, "Exception while populating resource Host Name = " + resourceName + ", IP Address = " + ipaddress + ", DisplayType = " + displayType, rex);
							continue;
						}

						//store the old and new resource id in resourceIdMap
						newResourceId = (Long)dobj.getFirstValue("Resources","RESOURCEID");
						resourceIdMap.put(oldResourceId, newResourceId);
						resourceNameMap.put(newResourceId, dobj.getFirstValue("Resources","RESOURCENAME"));
						newDeviceTemplateIDMap.put(newResourceId,dobj.getFirstValue("NCMResourcesInfo","DEVICETEMPLATEID"));
						// Keyed by old template id, with the last old resource seen for that
						// template as the value. The credential stage uses it to hop from an old
						// template to a new one: old template 7 leads to old resource 12, then new
						// resource 305, then that resource's new template id.
						oldDeviceTemplateIDMap.put(oldDeviceTemplateId, oldResourceId);
						displayTypeMap.put(newResourceId,displayType);
					}
					logger.log(Level.SEVERE, "Resource population is successful");
				}
				else
				{
					logger.log(Level.SEVERE, "Resource information not available.");
				}
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "Exception while fetching resources info",ex);
				resourceMigStatus = FAILED;
			}

			// Update the resource migration status

		updateMigrationStatus(RESOURCE_MIGRATION,resourceMigStatus);

		// Has no status key of its own. Fetch or write failures here are only logged and do not
		// mark any stage FAILED.
		try
		{
			//fetch the resources mib info
			rs = stat.executeQuery("select NCMResourcesMIBInfo.RESOURCEID,NCMResourcesMIBInfo.MIBUSED from NCMResourcesMIBInfo");
			DataObject resourcesMibDO = new WritableDataObject();
			if(rs != null)
			{
				while(rs.next())
				{
					oldResourceId = rs.getLong(1);
					// MIB rows of resources that were not migrated are dropped here.
					newResourceId = (Long)resourceIdMap.get(oldResourceId);
					if(newResourceId != null)
					{
						row = new Row("NCMResourcesMIBInfo");
						row.set("RESOURCEID", newResourceId);
						row.set("MIBUSED", rs.getString(2));
						resourcesMibDO.addRow(row);
					}
				}
			}
			try
			{
				//populates the resources mib info to database
				resourcesMibDO = persistence.update(resourcesMibDO);
				logger.log(Level.SEVERE, "Resources Mib Info population is successful");
			}
			catch(Exception rex)
			{
				logger.log(Level.SEVERE, "Exception while populating resources mib info",rex);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while fetching resources mib info",ex);
		}

		// Fetches the local NCMResource rows of the migrated resources (the keys of
		// resourceNameMap are new ids). It then overwrites SERIES, MODEL, OSTYPE and OSVERSION
		// with the values read from the old extended tables.
		try
		{
			//fetch the new resource hardware rows and update them with the old hardware info
			SelectQuery sq = new SelectQueryImpl(new Table("NCMResource"));
			sq.addSelectColumn(new Column("NCMResource","*"));
			Criteria cri = new Criteria(new Column("NCMResource","RESOURCEID"),resourceNameMap.keySet().toArray(new Long[resourceNameMap.size()]),QueryConstants.IN);
			sq.setCriteria(cri);
			DataObject newHardwareDO = persistence.get(sq);
			Row newRow = null;
			Iterator itr = hardwareDO.getRows("NCMResource");
			while(itr.hasNext())
			{
				row = (Row)itr.next();
				oldResourceId = (Long)row.get("RESOURCEID");
				// Only rows found in newHardwareDO are changed; old resources with no new id find
				// no row to update.
				newResourceId = (Long)resourceIdMap.get(oldResourceId);
				newRow = new Row("NCMResource");
				newRow.set("RESOURCEID", newResourceId);
				newRow = newHardwareDO.findRow(newRow);
				if(newRow != null)
				{
					newRow.set("SERIES", row.get("SERIES"));
					newRow.set("MODEL", row.get("MODEL"));
					newRow.set("OSTYPE", row.get("OSTYPE"));
					newRow.set("OSVERSION", row.get("OSVERSION"));
					newHardwareDO.updateRow(newRow);
				}
			}
			try
			{
				newHardwareDO = persistence.update(newHardwareDO);
				logger.log(Level.SEVERE, "Hardware info population is successful");
			}
			catch(Exception hex)
			{
				logger.log(Level.SEVERE, "Exception while populating hardware info",hex);
				hardwareMigStatus = FAILED;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while manupulating hardware info",ex);
			hardwareMigStatus = FAILED;
		}

		//update hardware migration status
		updateMigrationStatus(HARDWARE_MIGRATION,hardwareMigStatus);

		/******************* Profile population ********************/
		boolean isProfilePopulated = false;
		try
		{
			// fetching Credential Profile info
			rs = stat.executeQuery("select NCMSharedProfile.PROFILEID,NCMSharedProfile.PROFILENAME,NCMSharedProfile.DESCRIPTION,NCMProfileProps.PROPERTYNAME,decode(NCMProfileProps.PROPERTYVALUE,'MLite') from NCMSharedProfile inner join NCMProfileProps on NCMSharedProfile.PROFILEID = NCMProfileProps.PROFILEID");
			DataObject profileDO = new WritableDataObject();
			if(rs != null)
			{
				String profileName = null;
				Long oldProfileID = null;
				Object newProfileID = null;
				String propertyName = null;
				String propertyValue = null;
				while(rs.next())
				{
					oldProfileID = rs.getLong(1);
					profileName = rs.getString(2);
					propertyName = rs.getString(4);
					propertyValue = rs.getString(5);
					
					//If profile not exists (pof_id not exists in pof_id map) then add pof
					newProfileID = newProfileMap.get(oldProfileID);  //checking should we insert the record in the profile table
					// The first row seen for an old profile creates its NCMSharedProfile row. The
					// id read right after addRow is the one the DataObject holds before
					// persisting; the persisted ids are read back after add and replace it in
					// newProfileMap.
					if(newProfileID == null)
					{
						row = new Row("NCMSharedProfile");
						row.set("PROFILENAME", profileName);
						row.set("DESCRIPTION", rs.getString(3));
						profileDO.addRow(row);
						newProfileID = row.get("PROFILEID");
						newProfileMap.put(oldProfileID,newProfileID);
						prevProfileMap.put(profileName,oldProfileID);
					}
					
					//profile property info population
					row = new Row("NCMProfileProps");
					row.set("PROFILEID", newProfileID);
					row.set("PROPERTYNAME", propertyName);
					row.set("PROPERTYVALUE", propertyValue);
					profileDO.addRow(row);
					
					//adding the snmp version to all the credential profiles 
					row = new Row("NCMProfileProps");
					row.set("PROFILEID", newProfileID);
					row.set("PROPERTYNAME", "SnmpVersion");
					if(profileDO.findRow(row) == null)
					{
						row.set("PROPERTYVALUE","1");
						profileDO.addRow(row);
					}
				}
				try
				{   
					//populates the profiles info to database
					profileDO = persistence.add(profileDO);
					
					Iterator itr = profileDO.getRows("NCMSharedProfile");
					while(itr.hasNext())
					{
						row = (Row)itr.next();
						newProfileID = (Long)row.get("PROFILEID");
						profileName = (String)row.get("PROFILENAME");
						// The persisted id is tied back to the old id through PROFILENAME. If two
						// old profiles share a name, prevProfileMap holds only the later old id,
						// so only that one receives the persisted id.
						newProfileMap.put(prevProfileMap.get(profileName),newProfileID);
					}
					isProfilePopulated = true;
					logger.log(Level.SEVERE, "Credential Profile population is successful");
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE, "Exception while populating Credential Profile info",ex);
					credentialProfileMigStatus = FAILED;
				}
			}
			else
			{
				logger.log(Level.SEVERE, "Credential Profile information not available.");
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while fetching Credential Profile info",ex);
			credentialProfileMigStatus = FAILED;
		}		

		//update ProfileMigration status
		updateMigrationStatus(CREDENTIAL_PROFILE_MIGRATION,credentialProfileMigStatus);

		/****************** Credential population **************************/
		HashMap oldCredentialDefIDMap = new HashMap();  //old defini id and credential name map
		HashMap newCredentialDefIDMap = new HashMap();  //credential name and new defini id map
		HashMap protocolIDMap = new HashMap();   //old protocol id and new protocol id map
		HashMap credentialIDMap = new HashMap();   //old and new credential id map 

		try
		{
			// getting old SNMP protocol id 
			rs = stat.executeQuery("select NCMProtocol.PROTOCOLID,NCMProtocol.PROTOCOLNAME from NCMProtocol where NCMProtocol.PROTOCOLNAME='SNMP'");
			rs.next();
			Long oldSNMPProtocolID = rs.getLong(1);

			// getting old Telnet protocol id
			rs = stat.executeQuery("select NCMProtocol.PROTOCOLID,NCMProtocol.PROTOCOLNAME from NCMProtocol where NCMProtocol.PROTOCOLNAME='TELNET'");
			rs.next();
			Long oldTelnetProtocolID = rs.getLong(1);   

			// getting old SSH protocol id
			rs = stat.executeQuery("select NCMProtocol.PROTOCOLID,NCMProtocol.PROTOCOLNAME from NCMProtocol where NCMProtocol.PROTOCOLNAME='SSH'");
			rs.next();
			Long oldSSHProtocolID = rs.getLong(1);  

			//making the old credential definition id and name map
			rs = stat.executeQuery("select NCMCredentialValueDef.DEFINITIONID,NCMCredentialValueDef.CREDENTIALNAME from NCMCredentialValueDef");
			while(rs.next())
			{
				oldCredentialDefIDMap.put(rs.getLong(1),rs.getString(2));
			}

			//making the new credential name and definition id map
			DataObject newCredentialDefIDDO = persistence.get("NCMCredentialValueDef",(Criteria)null);
			Iterator itr = newCredentialDefIDDO.getRows("NCMCredentialValueDef");
			while(itr.hasNext())
			{
				row = (Row)itr.next();
				newCredentialDefIDMap.put(row.get("CREDENTIALNAME"), row.get("DEFINITIONID"));
			}

			// The five display names handled below; any other combination name is logged and
			// skipped.
			String snmpTftpDisplayStr  = "SNMP - TFTP";
			String sshTftpDisplayStr  = "SSH - TFTP";
			String telnetTftpDisplayStr  = "TELNET - TFTP";
			String sshDisplayStr  = "SSH";
			String telnetDisplayStr  = "TELNET";

			rs = stat.executeQuery("select NCMResourcesProtocol.RESOURCEID,NCMResourcesProtocol.DEVICEPROTOCOLID,NCMProtocolCombination.DEVICETEMPLATEID,NCMProtocolCombination.DISPLAYNAME from NCMResourcesProtocol inner join NCMProtocolCombination on NCMResourcesProtocol.DEVICEPROTOCOLID = NCMProtocolCombination.DEVICEPROTOCOLID");
			Long oldDeviceProtocolID = null;
			Object newDeviceProtocolID = null;
			DataObject credentialDO = new WritableDataObject();

			if(rs != null)
			{
				//Get the new protocols ids
				Long newTelnetProtocolID = NCMServerUtil.getProtocolId("TELNET");
				Long newSnmpProtocolID = NCMServerUtil.getProtocolId("SNMP");
				Long newSshProtocolID = NCMServerUtil.getProtocolId("SSH");
				Long newTftpProtocolID = NCMServerUtil.getProtocolId("TFTP");
				
				//populating the old protocol id and new protocol id map
				protocolIDMap.put(oldSNMPProtocolID,newSnmpProtocolID);
				protocolIDMap.put(oldTelnetProtocolID,newTelnetProtocolID);
				protocolIDMap.put(oldSSHProtocolID,newSshProtocolID);
			
				//getting the data from NCMProtocolCombination table
				DataObject protocolCombDO = persistence.get("NCMProtocolCombination",(Criteria)null);
				HashMap protocolCombIDMap = new HashMap();  //key as old deviceprotocolid and value as new deviceprotocolid
				Row protocolCombRow = null;
				String displayName = null;
				Long newDeviceTemplateId = null;
				Criteria criteria = null;

				while(rs.next())
				{
					oldResourceId = rs.getLong(1);
					newResourceId = (Long)resourceIdMap.get(oldResourceId);
					oldDeviceProtocolID = rs.getLong(2);
					oldDeviceTemplateId = rs.getLong(3);
					displayName = rs.getString(4);
					// Translates the old template through a representative old resource, its new
					// resource, and that resource's new template, as recorded during resource
					// population. A null at any step gives a null template id, and then no
					// combination row matches.
					newDeviceTemplateId = (Long)newDeviceTemplateIDMap.get((resourceIdMap.get(oldDeviceTemplateIDMap.get(oldDeviceTemplateId))));
					protocolCombRow = new Row("NCMProtocolCombination");    //row obj for ProtocolCombination 
					// The display name selects the expected management and transfer protocol ids.
					// The display name itself and the new template id are added to the criteria
					// afterwards, so a combination must match all four columns.
					if(displayName.equals(sshDisplayStr)) 
					{
						criteria = new Criteria(new Column("NCMProtocolCombination","MANAGEMENTPROTOCOLID"),newSshProtocolID,QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(new Column("NCMProtocolCombination","TRANSFERPROTOCOLID"),newSshProtocolID,QueryConstants.EQUAL));
					}
					else if(displayName.equals(telnetDisplayStr))
					{
						criteria = new Criteria(new Column("NCMProtocolCombination","MANAGEMENTPROTOCOLID"),newTelnetProtocolID,QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(new Column("NCMProtocolCombination","TRANSFERPROTOCOLID"),newTelnetProtocolID,QueryConstants.EQUAL));
					}
					else if(displayName.equals(snmpTftpDisplayStr))
					{
						criteria = new Criteria(new Column("NCMProtocolCombination","MANAGEMENTPROTOCOLID"),newSnmpProtocolID,QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(new Column("NCMProtocolCombination","TRANSFERPROTOCOLID"),newTftpProtocolID,QueryConstants.EQUAL));
					}
					else if(displayName.equals(sshTftpDisplayStr))
					{
						criteria = new Criteria(new Column("NCMProtocolCombination","MANAGEMENTPROTOCOLID"),newSshProtocolID,QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(new Column("NCMProtocolCombination","TRANSFERPROTOCOLID"),newTftpProtocolID,QueryConstants.EQUAL));
					}
					else if(displayName.equals(telnetTftpDisplayStr))
					{
						criteria = new Criteria(new Column("NCMProtocolCombination","MANAGEMENTPROTOCOLID"),newTelnetProtocolID,QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(new Column("NCMProtocolCombination","TRANSFERPROTOCOLID"),newTftpProtocolID,QueryConstants.EQUAL));
					}
					else
					{
						logger.log(Level.SEVERE, "Unknown protocol combination " + displayName + " for the resource id = " + oldResourceId);
						continue;
					}
					criteria = criteria.and(new Criteria(new Column("NCMProtocolCombination","DISPLAYNAME"), displayName, QueryConstants.EQUAL));
					criteria = criteria.and(new Criteria(new Column("NCMProtocolCombination","DEVICETEMPLATEID"), newDeviceTemplateId, QueryConstants.EQUAL));
					protocolCombRow = protocolCombDO.getRow("NCMProtocolCombination",criteria);
					// With no matching combination the resource gets no NCMResourcesProtocol row,
					// and the connection-spec and operations updates below skip it.
					if(protocolCombRow != null) {
						newDeviceProtocolID = protocolCombRow.get("DEVICEPROTOCOLID");
						protocolCombIDMap.put(oldDeviceProtocolID,newDeviceProtocolID);

						//populating resourceprotocol info to credential-do
						row = new Row("NCMResourcesProtocol");
						row.set("RESOURCEID",newResourceId);
						row.set("DEVICEPROTOCOLID",newDeviceProtocolID);
						credentialDO.addRow(row);
					}
				}
				// These are the credential rows already present locally. Old credential ids are
				// matched to them by new resource, new protocol and new definition, so old values
				// attach to existing local rows instead of creating new ones.
				DataObject credentialValueDO = persistence.get("NCMCredentialValue",(Criteria)null);
				// fetching data from credential table
				rs = stat.executeQuery("select NCMCredentialValue.CREDENTIALID,NCMCredentialValue.RESOURCEID,NCMCredentialValue.PROTOCOLID,NCMCredentialValue.DEFINITIONID from NCMCredentialValue");
				Long oldCredentialID = null;
				Long newCredentialID = null;
				Long newDefinitionID = null;
				while(rs.next())
				{
					oldCredentialID = rs.getLong(1);
					newResourceId = (Long)resourceIdMap.get(rs.getLong(2));
					newDeviceProtocolID = protocolIDMap.get(rs.getLong(3));
					newDefinitionID = (Long)newCredentialDefIDMap.get(oldCredentialDefIDMap.get(rs.getLong(4)));
					criteria = new Criteria(new Column("NCMCredentialValue","RESOURCEID"),newResourceId,QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(new Column("NCMCredentialValue","PROTOCOLID"),newDeviceProtocolID,QueryConstants.EQUAL));
					criteria = criteria.and(new Criteria(new Column("NCMCredentialValue","DEFINITIONID"),newDefinitionID,QueryConstants.EQUAL));
					row = credentialValueDO.getRow("NCMCredentialValue",criteria);
					if(row != null){
						credentialIDMap.put(oldCredentialID,row.get("CREDENTIALID"));
					}
				}
				//fetching the data from CredentialStaticValue and populating it to the credential table
				rs = stat.executeQuery("select NCMCredentialStaticValue.CREDENTIALID,decode(NCMCredentialStaticValue.CREDENTIALVALUE,'MLite') from NCMCredentialStaticValue");
				String value = null;
				if(rs != null)
				{
					while(rs.next())
					{
						// Static values whose old credential id has no local match are logged and
						// dropped.
						newCredentialID = (Long)credentialIDMap.get(rs.getLong(1));
						value = rs.getString(2);
						if(newCredentialID != null){
							row = new Row("NCMCredentialStaticValue");
							row.set("CREDENTIALID",newCredentialID);
							row.set("CREDENTIALVALUE",value);
							credentialDO.addRow(row);
						}
						else
						{
							logger.log(Level.SEVERE, "CredentialStaticValue table not populated for the credential id = "+rs.getLong(1));
						}
					}
				}

				//fetching the data from the CredentialProfileValue table and populating it to credential table
				rs = stat.executeQuery("select NCMCredentialProfileValue.CREDENTIALID,NCMCredentialProfileValue.PROFILEID,NCMCredentialProfileValue.PROPERTYNAME from NCMCredentialProfileValue");
				if(rs != null) {
					Long newProfileID = null;
					while(rs.next())
					{
						newCredentialID = (Long)credentialIDMap.get(rs.getLong(1));
						newProfileID = (Long)newProfileMap.get(rs.getLong(2));
						value = rs.getString(3);
						// Both the profile and the credential must have been mapped; otherwise the
						// link is logged and dropped. The column read into value is the property
						// name.
						if(newProfileID != null && newCredentialID != null)
						{
							row = new Row("NCMCredentialProfileValue");
							row.set("CREDENTIALID",newCredentialID);
							row.set("PROFILEID",newProfileID);
							row.set("PROPERTYNAME",value);
							credentialDO.addRow(row);
						}
						else
						{
							logger.log(Level.SEVERE, "CredentialProfileValue table not populated for the profile name = "+rs.getLong(2)+", credential id = "+rs.getLong(1));
						}
					}
				}

				//fetching the data from ResourceToServerNATIP and populating it to credential table
				rs = stat.executeQuery("select NCMResourceToServerNATIP.RESOURCEID,NCMResourceToServerNATIP.SERVERNATIP from NCMResourceToServerNATIP");
				String serverNATIP = null;
				if(rs != null) {
					while(rs.next()){
						oldResourceId = rs.getLong(1);
						newResourceId = (Long)resourceIdMap.get(oldResourceId);
						serverNATIP = rs.getString(2);
						if(newResourceId != null){
							row = new Row("NCMResourceToServerNATIP");
							row.set("RESOURCEID",newResourceId);
							row.set("SERVERNATIP",serverNATIP);
							credentialDO.addRow(row);
						}
					}
				}

				try
				{
					//populate the resouceprotocol,credential info to database
					credentialDO = persistence.add(credentialDO);

					try {
					    // We are setting the SNMP version as 1, and adding related credentials
					    SelectQuery sq = new SelectQueryImpl(new Table("NCMResourcesInfo"));
					    sq.addSelectColumn(new Column("NCMResourcesInfo","*"));
					    sq.addSelectColumn(new Column("NCMProtocol","*"));
					    sq.addJoin(new Join("NCMResourcesInfo","NCMCredentialValue",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
					    sq.addJoin(new Join("NCMCredentialValue","NCMProtocol",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.INNER_JOIN));
					    criteria = new Criteria(new Column("NCMProtocol","PROTOCOLNAME"),"SNMP",QueryConstants.EQUAL);
					    sq.setCriteria(criteria);
					    DataObject resourceDO = persistence.get(sq);
					    if(!resourceDO.isEmpty()) {
					        Long snmpProtocolID = (Long)resourceDO.getFirstValue("NCMProtocol","PROTOCOLID");
					        criteria = new Criteria(new Column("NCMCredentialValueDef","CREDENTIALNAME"),
					                new String[]{"SnmpVersion","UserName","ContextName","AuthProtocol","AuthPassword","PrivProtocol","PrivPassword"},
					                QueryConstants.IN);
					        DataObject credDefDO = persistence.get("NCMCredentialValueDef",criteria);
					        DataObject newCredValueDO = null;
					        DataObject credValueDO = persistence.constructDataObject();
					        Iterator itr1 = resourceDO.getRows("NCMResourcesInfo");
					        while(itr1.hasNext()) {
					            Long resourceID = (Long)((Row)itr1.next()).get("RESOURCEID");
					            criteria = new Criteria(new Column("NCMCredentialValue","RESOURCEID"),resourceID,QueryConstants.EQUAL);
					            // One query per resource for its existing credential rows, so that
					            // only missing definition rows are created.
					            newCredValueDO =  persistence.get("NCMCredentialValue",criteria);
					            Iterator itr2 = credDefDO.getRows("NCMCredentialValueDef");
					            while(itr2.hasNext()) {
					                Row defRow = (Row)itr2.next();
					                Long definitionID = (Long)defRow.get("DEFINITIONID");
					                String credentialName = (String)defRow.get("CREDENTIALNAME");
					                criteria = new Criteria(new Column("NCMCredentialValue","RESOURCEID"),resourceID,QueryConstants.EQUAL);
					                criteria = criteria.and(new Criteria(new Column("NCMCredentialValue","PROTOCOLID"),snmpProtocolID,QueryConstants.EQUAL));
					                criteria = criteria.and(new Criteria(new Column("NCMCredentialValue","DEFINITIONID"),definitionID,QueryConstants.EQUAL));
					                Row credRow = newCredValueDO.getRow("NCMCredentialValue",criteria);
					                if(credRow == null) {
					                    credRow = new Row("NCMCredentialValue");
					                    credRow.set("RESOURCEID", resourceID);
					                    credRow.set("PROTOCOLID", snmpProtocolID);
					                    credRow.set("DEFINITIONID", definitionID);
					                    credValueDO.addRow(credRow);
					                }
					                if(credentialName.equals("SnmpVersion")) {
					                    Row staticRow = new Row("NCMCredentialStaticValue");
					                    staticRow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
					                    staticRow.set("CREDENTIALVALUE", "1");
					                    credValueDO.addRow(staticRow);
					                }
					            }
					        }
					        if(!credValueDO.isEmpty()) {
					            persistence.add(credValueDO);
					        }
					        logger.log(Level.INFO, "Successfully populated Snmp additional attributes in resources : "+credValueDO);         
					    } else {
					        logger.log(Level.INFO, "No SNMP used resource available to proceed with the population of additional Snmp attributes");  
					    }
					    
					} catch(Exception cex) {
					    logger.log(Level.SEVERE,"Exception while populating additional snmp credentials : ",cex);
					}
					
					Long mgmtProtocolID = null;
					Long transferProtocolID = null;
					// Walks the resource-protocol rows just persisted. Each one's combination is
					// found by DEVICEPROTOCOLID in the cached protocolCombDO to choose the
					// connection-spec update. Every row with a combination then gets its
					// operations populated and its credentials marked valid.
					Iterator itr1 = credentialDO.getRows("NCMResourcesProtocol");
					while(itr1.hasNext())
					{
						row = (Row)itr1.next();
						newResourceId = (Long)row.get("RESOURCEID");
						newDeviceProtocolID = (Long)row.get("DEVICEPROTOCOLID");
						row = new Row("NCMProtocolCombination");
						row.set("DEVICEPROTOCOLID",newDeviceProtocolID);
						row = protocolCombDO.findRow(row);
						if(row !=  null)
						{
							displayName = (String)row.get("DISPLAYNAME");
							// Both SSH variants update the CLI spec with "ssh", both TELNET
							// variants with "telnet", and the SNMP - TFTP combination updates the
							// SNMP spec.
							if (displayName.equals(sshDisplayStr) || displayName.equals(sshTftpDisplayStr)) 
							{
								NCMCredentialUtil.getInstance().updateCLIConnectionSpecProperties(newResourceId,newSshProtocolID,"ssh");
							}
							else if(displayName.equals(telnetDisplayStr) || displayName.equals(telnetTftpDisplayStr))
							{
								NCMCredentialUtil.getInstance().updateCLIConnectionSpecProperties(newResourceId,newTelnetProtocolID,"telnet");
							}
							else if (displayName.equals(snmpTftpDisplayStr))
							{
								NCMCredentialUtil.getInstance().updateSnmpConnectionSpecProperties(newResourceId,newSnmpProtocolID);
							}

							mgmtProtocolID = (Long)row.get("MANAGEMENTPROTOCOLID");
							transferProtocolID = (Long)row.get("TRANSFERPROTOCOLID");
							DeviceConfigUtil.getInstance().populateResourceOperations(newResourceId,mgmtProtocolID,transferProtocolID);

							//update the credential validity
							DeviceMgmtUtils.getInstance().updateCredentialValidity(newResourceId, true);
						}
					}

					logger.log(Level.SEVERE, "Credential information population is successful.");
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE, "Exception while populating Credential information",ex);
					credentialMigStatus = FAILED;
				}
			}
			else
			{
				logger.log(Level.SEVERE, "Credential information not available.");
			}

		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while fetching Credential information",ex);
			credentialMigStatus = FAILED;
		}

		//update credential migration status
		updateMigrationStatus(CREDENTIAL_MIGRATION,credentialMigStatus);

		/************************ NEContext population *****************************/
		
		try{
		    //fetching resource and populate netctx table
		    SelectQuery query = new SelectQueryImpl(new Table("Resources"));
		    query.addSelectColumn(new Column("Resources","*"));
		    query.addSelectColumn(new Column("NEContext","*"));
		    query.addSelectColumn(new Column("NENetwork","*"));
		    query.addJoin(new Join("Resources","NCMResourcesInfo",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		    query.addJoin(new Join("Resources","NENetwork",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		    query.addJoin(new Join("Resources","NEContext",new String[]{"RESOURCEID"},new String[]{"NETWORKELEMENTID"},Join.LEFT_JOIN));
		    DataObject resDO = persistence.get(query);
		    if(!(resDO.isEmpty())) {
		    		DataObject neContextDO = persistence.constructDataObject();
		    		Iterator itr = resDO.getRows("NCMResourcesInfo");
		    		while(itr.hasNext()) {
                	Row resource = (Row)itr.next();
                	Row neNetwork = resDO.getRow("NENetwork",resource);
                	Row neContext = resDO.getRow("NEContext",resource);
                	if(neContext == null) {
                    System.out.println("Going to add NEContext entry for the resource="+resource);
                    neContext = new Row("NEContext");
                    neContext.set("NETWORKELEMENTID",resource.get("RESOURCEID"));
                    // The new context row takes NETWORKID from the resource's NENetwork row.
                    neContext.set("NETWORKID",neNetwork.get("NETWORKID"));
                    neContextDO.addRow(neContext);
                	}
            	}
            	if(!(neContextDO.isEmpty())) {
            		persistence.add(neContextDO);
            		logger.log(Level.INFO, "Successfully populated the NEContext table info "+neContextDO);
            	}
		    } else {
		        logger.log(Level.INFO, "No resource available to proceed with NEContext population : "+resDO);
		    }    
		}catch(Exception ex) {
		    logger.log(Level.SEVERE, "Exception while populating NEContext info : ",ex);
		}

		/******************* Configuration information populating ********************/

		Long baselineLabelID = null;
		try
		{
			// fetching the baseline label id
			rs = stat.executeQuery("select NCMLabel.LABEL_ID from NCMLabel where NCMLabel.LABEL_NAME='BASELINE'");
			if(rs != null)
			{
				while(rs.next())
				{
					baselineLabelID  = rs.getLong(1);
				}
				logger.log(Level.SEVERE, "Baseline label info fetching is successful. Baseline ID = "+baselineLabelID);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while fetching Baseline label id",ex);
		}

		//declare variables used in migrating configuration version info 
		Object oldFileId = null;
		Object newFileId = null;
		Object oldVersionId = null;
		Object newVersionId = null;
		Object oldDraftId = null;
		Object newDraftId = null;
		HashMap fileIDMap = new HashMap();   //key as old fileid and value as new fileid
		HashMap versionIDMap = new HashMap();   //key as old versionid and value as new versionid

		try
		{
			// fetching configuration file info from the old database and populate it to file and version table
			Iterator itr = resourceIdMap.keySet().iterator();
			while(itr.hasNext())
			{
				DataObject configDO = new WritableDataObject();
				oldResourceId = (Long)itr.next();
				newResourceId = (Long)resourceIdMap.get(oldResourceId);

				rs = stat.executeQuery("select NCMConfigFile.FILE_ID,NCMConfigFile.FILE_TYPE,NCMConfigFile.FILE_FORMAT,NCMVersion.VERSION_ID,NCMVersion.VERSION_NO,NCMVersion.BACKEDUP_BY,NCMVersion.CHANGED_BY,NCMVersion.TIMESTAMP,NCMVersion.ANNOTATION,decode(NCMVersion.FILE_CONTENTS,'MLite') from NCMConfigFile inner join NCMConfigFileVersion on NCMConfigFile.FILE_ID = NCMConfigFileVersion.FILE_ID inner join NCMVersion on NCMConfigFileVersion.VERSION_ID = NCMVersion.VERSION_ID inner join NCMResourceConfigFile on NCMConfigFile.FILE_ID = NCMResourceConfigFile.FILE_ID where NCMResourceConfigFile.RESOURCEID="+oldResourceId);

				HashMap populatedConfigFileMap = new HashMap();   //key as old file_id and value as whether it is already populated
				if(rs != null)
				{
					while(rs.next())
					{
						try
						{
							oldFileId = rs.getObject(1);
							// The join returns one row per version, so a file id repeats. Its file
							// and resource-link rows are created on the first occurrence only;
							// later versions reuse newFileId from fileIDMap.
							if((populatedConfigFileMap.get(oldFileId) != null) && ((Boolean)populatedConfigFileMap.get(oldFileId)).booleanValue())
							{
								newFileId = fileIDMap.get(oldFileId);
							}
							else
							{
								//populating the ConfigFile info into the respective configfile table
								row = new Row("NCMConfigFile");
								row.set("FILE_TYPE",rs.getObject(2));
								row.set("FILE_FORMAT",rs.getObject(3));
								configDO.addRow(row);
								// The id read right after addRow links the resource-link and
								// version rows in configDO. It is also kept in fileIDMap for the
								// max-version, baseline and draft rows built later.
								newFileId = row.get("FILE_ID");   
								//populating the ResourceConfigfile inof into the resourceconfigfile table
								row = new Row("NCMResourceConfigFile");
								row.set("RESOURCEID",newResourceId);
								row.set("FILE_ID",newFileId);
								configDO.addRow(row);
								populatedConfigFileMap.put(oldFileId,new Boolean(true));
								fileIDMap.put(oldFileId,newFileId);
							}
							//populating the correponding version info of the corresponding file_id into the version table
							oldVersionId = rs.getObject(4);
							row = new Row("NCMVersion");
							row.set("VERSION_NO",rs.getObject(5));
							row.set("BACKEDUP_BY",rs.getObject(6));
							row.set("CHANGED_BY",rs.getObject(7));
							row.set("TIMESTAMP",rs.getObject(8));
							row.set("ANNOTATION",rs.getObject(9));
							row.set("FILE_CONTENTS",rs.getObject(10));
							newVersionId = row.get("VERSION_ID"); 
							configDO.addRow(row);
							versionIDMap.put(oldVersionId,newVersionId);

							//populate version info in the configfileversion table
							row = new Row("NCMConfigFileVersion");
							row.set("FILE_ID",newFileId);
							row.set("VERSION_ID",newVersionId);
							configDO.addRow(row);
						}
						catch(Exception ex)
						{
							logger.log(Level.SEVERE, "Exception while iterating config file version info of resource = "+resourceNameMap.get(newResourceId),ex);
						}
					}

					//adding the configfile,configfileversion,version info to the database
					logger.log(Level.INFO, "Adding config version info for device="+resourceNameMap.get(newResourceId));
					persistence.update(configDO);
				}
				else
				{
					logger.log(Level.SEVERE, "No configuration version info available for the resource "+resourceNameMap.get(newResourceId));
				}
			}

			//Adding configfilemaxversion, configfilebaselineversion, configfileversionlabel ,draft,draftversion,resourceconfconflict
			DataObject versionDO = persistence.constructDataObject();

			// fetching config filemaxversion info and populate it to maxversion table	
			rs = stat.executeQuery("select NCMConfigFileMaxVersion.FILE_ID,NCMConfigFileMaxVersion.MAX_VERSION_ID from NCMConfigFileMaxVersion");
			if(rs != null)
			{
				while(rs.next())
				{
					oldFileId = rs.getObject(1);
					oldVersionId = rs.getObject(2);
					newFileId = fileIDMap.get(oldFileId);
					newVersionId = versionIDMap.get(oldVersionId);
					// Written only when both the file and the version were migrated; otherwise the
					// row is dropped.
					if(newFileId != null && newVersionId != null)
					{
						row = new Row("NCMConfigFileMaxVersion");
						row.set("FILE_ID", newFileId);
						row.set("MAX_VERSION_ID",newVersionId);
						versionDO.addRow(row);
					}
				}
			}
			else
			{
				logger.log(Level.SEVERE, "ConfigFileMaxVersion info not available.");
			}

			//fetching configfilebaselineversion info and populating it to configfilebaselineversion table and configfileversionlabel table
			rs = stat.executeQuery("select NCMConfigFileBaselineVersion.FILE_ID,NCMConfigFileBaselineVersion.VERSION_ID,NCMConfigFileBaselineVersion.LABEL_ID from NCMConfigFileBaselineVersion");
			Object oldBaselineLabelID = null;
			if(rs != null){
				while(rs.next())
				{
					oldFileId = rs.getObject(1);
					oldVersionId = rs.getObject(2);
					oldBaselineLabelID  = rs.getObject(3);
					newFileId = fileIDMap.get(oldFileId);
					newVersionId = versionIDMap.get(oldVersionId);
					if(newFileId != null && newVersionId != null)
					{
						row = new Row("NCMConfigFileBaselineVersion"); 
						row.set("FILE_ID", newFileId );
						row.set("VERSION_ID", newVersionId);
						row.set("LABEL_ID", baselineLabelID);
						versionDO.addRow(row);

						row = new Row("NCMConfigFileVersionLabel");
						row.set("FILE_ID", newFileId );
						row.set("VERSION_ID", newVersionId);
						row.set("LABEL_ID", baselineLabelID);
						versionDO.addRow(row);
					}
				}
			}
			else
			{
				logger.log(Level.SEVERE, "ConfigFileBaselineVersion info not available.");
			}

			//populating the draft,draftversion info into the respective tables
			rs = stat.executeQuery("select NCMDraft.DRAFT_ID,NCMDraft.DRAFT_NAME,NCMDraft.OWNER_NAME,NCMDraft.MODIFIED_TIME,NCMDraft.ANNOTATION,decode(NCMDraft.FILE_CONTENTS,'MLite'),NCMResourceDraft.RESOURCEID,NCMDraftVersion.BASE_VERSION from NCMDraft inner join NCMResourceDraft on NCMDraft.DRAFT_ID = NCMResourceDraft.DRAFT_ID left join NCMDraftVersion on NCMDraft.DRAFT_ID = NCMDraftVersion.DRAFT_ID where NCMResourceDraft.RESOURCEID in "+getKeysAsString(resourceIdMap,true));
			Object baseVersion = null;
			if(rs != null)
			{
				while(rs.next())
				{
					//Draft table info population
					oldDraftId = rs.getObject(1);
					row = new Row("NCMDraft");
					row.set("DRAFT_NAME",rs.getObject(2));
					row.set("OWNER_NAME",rs.getObject(3));
					row.set("MODIFIED_TIME",rs.getObject(4));
					row.set("ANNOTATION",rs.getObject(5));
					row.set("FILE_CONTENTS",rs.getObject(6));
					versionDO.addRow(row);
					newDraftId = row.get("DRAFT_ID");

					//ResourceDraft table info population
					oldResourceId = rs.getLong(7); 
					row = new Row("NCMResourceDraft");
					row.set("RESOURCEID",resourceIdMap.get(oldResourceId));
					row.set("DRAFT_ID",newDraftId);
					versionDO.addRow(row);

					//DraftVersion table info population
					baseVersion = rs.getObject(8);
					// The left join leaves BASE_VERSION null for drafts without a version row, and
					// those drafts get no NCMDraftVersion row. A base version that was not
					// migrated maps to null.
					if(baseVersion != null) 
					{
						row = new Row("NCMDraftVersion");
						row.set("DRAFT_ID",newDraftId);
						row.set("BASE_VERSION",versionIDMap.get(baseVersion));
						versionDO.addRow(row);
					}
				}
			}
			else
			{
				logger.log(Level.SEVERE, "Draft info not available");
			}

			//ResourcesConfigConflict info populating
			rs = stat.executeQuery("select NCMResourcesConfConflict.RESOURCEID,NCMResourcesConfConflict.ISCONFLICT from NCMResourcesConfConflict where NCMResourcesConfConflict.RESOURCEID in "+getKeysAsString(resourceIdMap,true));
			if(rs != null)
			{
				while(rs.next())
				{
					oldResourceId = rs.getLong(1);
					row = new Row("NCMResourcesConfConflict");
					row.set("RESOURCEID",resourceIdMap.get(oldResourceId));
					row.set("ISCONFLICT",rs.getObject(2));
					versionDO.addRow(row);
				}
			}
			else
			{
				logger.log(Level.SEVERE, "ResourcesConfConflict info not available");
			}

			try
			{
				//populates the confilemaxversion,config filebaseline version info to database

				if(!(versionDO.isEmpty())) {
					versionDO =	persistence.add(versionDO);
					logger.log(Level.SEVERE, "Configuration version population is successful");
				}
				else
				{
					logger.log(Level.SEVERE, "Configuration version info not available");
				}
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "Exception while populating configuration version info",ex);
				configurationMigStatus = FAILED;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while fetching configuration version info",ex);
			configurationMigStatus = FAILED;
		}

		//update configuration migration status
		updateMigrationStatus(CONFIGURATION_MIGRATION,configurationMigStatus);

		/******************** Custom customtemplate population **************************/

		try{
			// SQL "!=" also excludes rows whose OWNER_NAME is NULL. Old template ids are not
			// mapped; new ones are assigned on insert.
			rs = stat.executeQuery("select NCMTemplate.TEMPLATE_ID,NCMTemplate.TEMPLATE_NAME,NCMTemplate.TEMPLATE_TYPE,NCMTemplate.OWNER_NAME,NCMTemplate.LAST_MODIFIED_TIME,NCMTemplate.DESCRIPTION,decode(NCMTemplate.TEMPLATE_CONTENTS,'MLite') from NCMTemplate where NCMTemplate.OWNER_NAME != 'system'");
			DataObject custTemplateDO = new WritableDataObject();
			Row custTemplateRow = null;
			if(rs != null)
			{
				//populates the custom templates info to database
				while(rs.next())
				{
					custTemplateRow = new Row("NCMTemplate");
					custTemplateRow.set("TEMPLATE_NAME", rs.getObject(2));
					custTemplateRow.set("TEMPLATE_TYPE", rs.getObject(3));
					custTemplateRow.set("OWNER_NAME", rs.getObject(4));
					custTemplateRow.set("LAST_MODIFIED_TIME", rs.getObject(5));
					custTemplateRow.set("DESCRIPTION",rs.getObject(6));
					custTemplateRow.set("TEMPLATE_CONTENTS",rs.getObject(7));
					custTemplateDO.addRow(custTemplateRow);
				}
				try
				{
					custTemplateDO = persistence.add(custTemplateDO);
					logger.log(Level.SEVERE, "Custom Template population is successful");
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE, "Exception while populating custom template info.",ex);
					customTemplateMigStatus = FAILED;
				}
			}
			else
			{
				logger.log(Level.SEVERE, "No user created Custom Template available.");
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while fetching custom template info.",ex);
			customTemplateMigStatus = FAILED;
		}

		//update custom template migration status
		updateMigrationStatus(CUSTOM_TEMPLATE_MIGRATION,customTemplateMigStatus);

		/*************************** User Mgmt population ***********************************/

		try
		{
			rs = stat.executeQuery(getUserMgmtQuery());

			DataObject userMgmtDO = new WritableDataObject();

			String userName = null;
			String emailId = null;
			String accessLevel = null;
			// getInt returns 0 when COMPARATOR is NULL, which happens when the left joins find no
			// device restriction for the user.
			int comparator = -1;
			String value = null;
			if(rs != null)
			{
				while(rs.next())
				{
					userName = rs.getString(1);
					accessLevel = rs.getString(2);
					emailId = rs.getString(3);
					value = rs.getString(4);
					comparator = rs.getInt(5);
					// A row is skipped when the comparator is not 8 unless the role is
					// "Administrator" and the name is not "admin". So comparator 8 always passes,
					// and "ops1" as Administrator with comparator 0 passes, but "admin" with
					// comparator 0 is skipped.
					if((comparator != 8) && !(accessLevel.equals("Administrator") && !(userName.equals("admin"))))
						continue;
					HashMap parameterMap = new HashMap();
					// StringTokenizer treats each ':' as a delimiter and skips empty tokens, so
					// "12::15" gives "12" and "15". These are mapped to new ids, and any without a
					// mapping are dropped. A null value or "false" adds no device selection.
					if(value != null && !value.equals("false"))
					{
						parameterMap.put("ComponentSelection","SpecificDevice");
						StringTokenizer stk = new StringTokenizer(value,"::");
						List list = new ArrayList();
						while(stk.hasMoreTokens())
						{
							oldResourceId = new Long(stk.nextToken());
							newResourceId = (Long)resourceIdMap.get(oldResourceId);
							if(newResourceId != null)
								list.add(newResourceId.toString());
						}
						parameterMap.put("SELECTEDDEVICES",(String[])list.toArray(new String[list.size()]));
					}

					//request wrapper carrying the device selection for the new user
			 		HttpReqWrapper requestWrapper = new HttpReqWrapper("/",parameterMap,new HashMap());

					try
					{
						// Each user gets a newly generated password, not the old one. A failure
						// creates no user for that row only; the stage status stays COMPLETED.
						UserManagementUtil.createUser(userName,PasswordGenerator.generatePassword(),accessLevel,false,emailId,requestWrapper);
					}
					catch(Exception ex)
					{
						logger.log(Level.SEVERE, "Exception while populating user info.",ex);
					}
				}
				logger.log(Level.SEVERE, "User managment population is successful.");
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while fetching user info.",ex);
			userMgmtMigStatus = FAILED;
		}

		//update user management migration status
		updateMigrationStatus(USERMGMT_MIGRATION,userMgmtMigStatus);

		/*************************** Backup operation *************************************/

		try 
		{
			String msg = "Configuration stored as a result of manual backup operation.";
			NCMConfigUploadAction uploadAction =  new NCMConfigUploadAction();
			// The keys of resourceNameMap are the new ids of migrated resources. The list is
			// replaced by what performStatusCheck returns before the backup is requested under the
			// login that started the migration.
			List resourceIdList = new ArrayList(resourceNameMap.keySet());
			resourceIdList = DeviceMgmtUtils.getInstance().performStatusCheck(resourceIdList);
			uploadAction.splitAndExecuteBackup((Long[])resourceIdList.toArray(new Long[resourceIdList.size()]),loginName,msg);
			logger.log(Level.SEVERE, "Triggering backup operation is successful.");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while triggering backup operation.",ex);
		}
	}
	catch(Exception e)
	{
		logger.log(Level.SEVERE,"Exception while migrating the server 5000",e);
		finalMigrationStatus = FAILED;
	}
	finally
	{
		try
		{
			// Only the last result set assigned to rs is closed here; the earlier ones were
			// replaced as each query ran.
			rs.close();
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while closing the resultset",ex);
		}
		try
		{
			stat.close();
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while closing the statement",ex);
		}
		try
		{
			con.close();
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while updating the migration status info",ex);
		}

		//Update final migration status after completion of migration task
		updateMigrationStatus(MIGRATION_STATUS,finalMigrationStatus);


	}
	logger.log(Level.SEVERE, "########################################### 5000 Migration completed #######################################");
		
	}

	/**
	 * Looks up the persistence handle, discards it, and then renders through the default
	 * controller.
	 */
	public String processPreRendering(ViewContext viewCtx,
											HttpServletRequest request,
												HttpServletResponse response,
												 String viewUrl) throws Exception
	{
		NCMLookupUtil.getInstance().getPersistence();
		return super.processPreRendering(viewCtx,request,response,viewUrl);
	}

	/**
	 * Rebuilt on every call. It maps a display type to its default template name; a display type
	 * that is not listed gives null.
	 */
	private HashMap getDeviceTemplateMap() throws Exception
	{
		// Mapping between DisplayType and the devicetemplatename
		HashMap templateMap = new HashMap();
		templateMap.put("CiscoRouter","Cisco IOS Router");
		templateMap.put("CiscoSwitch","Cisco IOS Switch");
		templateMap.put("CiscoAccessPoint","Cisco Aironet AccessPoint");
		templateMap.put("CiscoAccessServer","Cisco Access Server");
		templateMap.put("CiscoASA","Cisco ASA");
		templateMap.put("CiscoCatOSSwitch","Cisco CatOS Switch");
		templateMap.put("CiscoContentSwitch","Cisco Content Switch");
		templateMap.put("CiscoFirewall","Cisco PIX Firewall Version 6.x");
		templateMap.put("CiscoIAD","Cisco IAD");
		templateMap.put("CiscoVoiceGateway","Cisco Voice Gateway");
		templateMap.put("CiscoVPNConcentrator","Cisco VPN Concentrator");
		templateMap.put("CiscoMDS","Cisco MDS Switch");
		templateMap.put("HPSwitch","HP Procurve Switch");
		templateMap.put("HPAccessPoint","HP Procurve AccessPoint");
		templateMap.put("FoundrySwitch","Foundry Switch");
		templateMap.put("3ComSwitch","3Com Menu Based Switches");
		templateMap.put("FortiGateFirewall","FortiGate Firewall - version 3.0");
		templateMap.put("NetscreenFirewall","Netscreen Firewall");
		templateMap.put("EnterasysSwitch","Enterasys Switch");
		templateMap.put("AdtranLANSwitch","Adtran LAN Switch");
		templateMap.put("NortelPassportSwitch","Nortel Passport 1600 Series Switch");
		templateMap.put("NortelBayStackSwitch","Nortel BayStack Switch");
		templateMap.put("DLinkSwitch","DLink Switch DES 3010");
		templateMap.put("BlueCoatProxySG","BlueCoat ProxySG");
		templateMap.put("HuaweiARRouter","Huawei AR Router");
		templateMap.put("ArubaWifiSwitch","Aruba Wifi Switch");
		templateMap.put("ProximAccessPoint","Proxim AccessPoint");
		templateMap.put("ExtremeBlackDiamondSwitch","Extreme Black Diamond Switch");
		templateMap.put("Force10Switch","Force10 E-Series Switch");
		templateMap.put("NetgearSwitch","Netgear Prosafe Switch");
		templateMap.put("JuniperRouter","Juniper J-Series Router");
		return templateMap;
	}

	/**
	 * Starts from the default name for the display type, and for some types replaces it when
	 * series, model, OS type or OS version match a fixed value. For example, in the branch that
	 * tests osVersion, "2.8.1" starts with "2." and selects the alternate name, while "3.0" keeps
	 * the default. In branches with two tests, each unmatched test keeps the current name, so the
	 * second test only replaces the name when it also matches.
	 */
	private String getDeviceTemplateName(String displayType, String series,String model,String osType,String osVersion) throws Exception
	{
		HashMap templateMap = getDeviceTemplateMap();
		String templateName = (String)templateMap.get(displayType);
		if(displayType.equals("CiscoFirewall"))
		{
			templateName =  series.equals("FWSM") ? "Cisco PIX FWSM" : templateName;
		}
		else if(displayType.equals("CiscoASA"))
		{
			templateName = series.contains("MultiContext") ? "Cisco ASA MultiContext" : templateName;
		}
		else if(displayType.equals("FortiGateFirewall"))
		{
			templateName = osVersion.startsWith("2.") ? "FortiGate Firewall (version 2.8)" : templateName;
		}
		else if(displayType.equals("HPSwitch"))
		{
			templateName = model.endsWith("M") ? "HP Procurve Menu Based Switch" : templateName;
		}
		else if(displayType.equals("NortelBayStackSwitch"))
		{
			templateName = series.equals("Business Policy Switch") ? "Nortel BayStack Business Policy Switch" : templateName;
			templateName = series.equals("BayStack 460") ? "Nortel BayStack 460 Series Switch" : templateName;
		}
		else if(displayType.equals("NortelPassportSwitch"))
		{
			templateName = series.equals("Passport 8600") ? "Nortel Passport 8600 Series Switch" : templateName;
		}
		else if(displayType.equals("DLinkSwitch"))
		{
			templateName = series.equals("DES 3800") ? "DLink Switch DES 3800" : templateName;
			templateName = series.contains("DXS 3200") ? "DLink Switch DXS 3250" : templateName;
		}
		else if(displayType.equals("ExtremeBlackDiamondSwitch"))
		{
			if(series.equals("Summit"))
			{
				templateName = osType.equals("ExtremeXOS") ? "Extreme Summit ExtremewareXOS Switch" : templateName;
				templateName = osType.equals("ExtremeWare") ? "Extreme Summit Extremeware Switch" : templateName;
			}
		}
		else if(displayType.equals("Force10Switch"))
		{
			templateName = series.equals("S_Series") ? "Force10 S-Series Switch" : templateName;
			templateName = series.equals("C_Series") ? "Force10 C-Series Switch" : templateName;
		}
		return templateName;
	}

	/**
	 * The inner joins keep only resources that have NCMResourcesInfo and at least one interface
	 * with an IPv4 address. The column order (id, name, display type, address, template id) is
	 * what performMigration reads by index.
	 */
	private String getResourceQuery() throws Exception
	{
		//query string for fetching the required resources
		StringBuffer query = new StringBuffer();
		query.append("select Resources.RESOURCEID,Resources.RESOURCENAME,Resources.DISPLAYTYPE,IPv4Address.ADDRESS,NCMResourcesInfo.DEVICETEMPLATEID from Resources")
		    .append(" inner join NCMResourcesInfo on Resources.RESOURCEID = NCMResourcesInfo.RESOURCEID")
		    .append(" inner join NEComponent on Resources.RESOURCEID = NEComponent.NETWORKELEMENTID")
		    .append(" inner join NEInterface on NEComponent.RESOURCEID = NEInterface.RESOURCEID")
		    .append(" inner join IPv4Address on NEInterface.NEINTERFACEADDRESSID = IPv4Address.ADDRESSID");
		return query.toString();
	}

	/**
	 * The inner joins require a role and contact info for every user. The left joins keep users
	 * without a device restriction, whose VALUE and COMPARATOR come back NULL.
	 */
	private String getUserMgmtQuery() throws Exception
	{
		StringBuffer query = new StringBuffer();
		query.append("select AaaLogin.NAME,AaaRole.NAME,AaaContactInfo.EMAILID,")
		    .append("RelationalCriteria.VALUE,RelationalCriteria.COMPARATOR from AaaLogin")
		    .append(" inner join AaaAccount on AaaLogin.LOGIN_ID = AaaAccount.LOGIN_ID")
		    .append(" inner join AaaAuthorizedRole on AaaAccount.ACCOUNT_ID = AaaAuthorizedRole.ACCOUNT_ID")
		    .append(" inner join AaaRole on AaaAuthorizedRole.ROLE_ID = AaaRole.ROLE_ID")
		    .append(" inner join AaaUserContactInfo on AaaLogin.USER_ID = AaaUserContactInfo.USER_ID")
		    .append(" inner join AaaContactInfo on AaaUserContactInfo.CONTACTINFO_ID = AaaContactInfo.CONTACTINFO_ID")
		    .append(" left join NCMUserDevicesInfo on AaaLogin.LOGIN_ID = NCMUserDevicesInfo.LOGIN_ID")
		    .append(" left join RelationalCriteria on NCMUserDevicesInfo.QUERY_ID = RelationalCriteria.QUERYID");
		return query.toString();
	}

	/**
	 * With convertKeys true the keys are cast to Long and joined, so a map {12=305, 15=306} gives
	 * "(12,15)" in iteration order. With false the values are quoted instead, giving "('a','b')".
	 * An empty map gives "()".
	 */
	private String getKeysAsString(HashMap map,boolean convertKeys) throws Exception
	{
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("(");
		Object obj = null;
		Iterator itr = map.keySet().iterator();
		while(itr.hasNext())
		{
			obj = itr.next();
			if(convertKeys)
				strBuffer.append(((Long)obj).toString());
			else
				strBuffer.append("'"+(String)map.get(obj)+"'");
			if(itr.hasNext())
				strBuffer.append(",");
		}
		strBuffer.append(")");
		return strBuffer.toString();
	}

	/**
	 * Loads the row for the key, sets its value and writes it back. Any failure, including a
	 * missing row, is logged and not rethrown, so the migration continues past a status write that
	 * fails.
	 */
	private void updateMigrationStatus(String propertyName,String propertyValue) throws Exception {
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		try {   
		    Criteria criteria = new Criteria(new Column("NCMClientProps","PROPERTYNAME"),propertyName,QueryConstants.EQUAL);
		    DataObject migrationDO = persistence.get("NCMClientProps",criteria);
		    Row row = migrationDO.getFirstRow("NCMClientProps");
		    row.set("PROPERTYVALUE",propertyValue);
		    migrationDO.updateRow(row);
		    migrationDO = persistence.update(migrationDO);
		    logger.log(Level.SEVERE, "Migration status info updated - " + propertyName + " = " + propertyValue );
		}
		catch(Exception ex) {
		    logger.log(Level.SEVERE,"Exception while updating the migration property "+propertyName+" with value "+propertyValue,ex);
		}
	}

	/**
	 * Inserts all eight status rows as INPROGRESS in one add. A failure is only logged, so
	 * processEvent still schedules the task, and a later getMigrationStatus would again return
	 * null.
	 */
	private void createMigrationStatusInfo() throws Exception {
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		try {   
		    DataObject migrationDO = new WritableDataObject();
		    addMigrationRow(migrationDO,MIGRATION_STATUS,INPROGRESS);
		    addMigrationRow(migrationDO,MigrationViewController.RESOURCE_MIGRATION,INPROGRESS);
		    addMigrationRow(migrationDO,MigrationViewController.HARDWARE_MIGRATION,INPROGRESS);
		    addMigrationRow(migrationDO,MigrationViewController.CREDENTIAL_PROFILE_MIGRATION,INPROGRESS);
		    addMigrationRow(migrationDO,MigrationViewController.CREDENTIAL_MIGRATION,INPROGRESS);
		    addMigrationRow(migrationDO,MigrationViewController.CONFIGURATION_MIGRATION,INPROGRESS);
		    addMigrationRow(migrationDO,MigrationViewController.CUSTOM_TEMPLATE_MIGRATION,INPROGRESS);
		    addMigrationRow(migrationDO,MigrationViewController.USERMGMT_MIGRATION,INPROGRESS);
		    migrationDO = persistence.add(migrationDO);
		    logger.log(Level.SEVERE, "Migration status info is successfully created.");
		}
		catch(Exception ex) {
		    logger.log(Level.SEVERE,"Exception while creating the migration status info",ex);
		}
	 }

	 /**
	  * Adds one NCMClientProps row holding the given key and value to the DataObject; nothing is
	  * persisted here.
	  */
	 private void addMigrationRow(DataObject dobj,String propertyName,String propertyValue) throws Exception{
		Row row = new Row("NCMClientProps");
		row.set("PROPERTYNAME",propertyName);
		row.set("PROPERTYVALUE",propertyValue);
		dobj.addRow(row);
	 } 

	 /**
	  * Returns null when no overall status row exists, which processEvent treats as never having
	  * run. The containsTable check avoids reading from an empty result.
	  */
	 public String getMigrationStatus() throws Exception {
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		String status = null;
		Criteria criteria = new Criteria(new Column("NCMClientProps","PROPERTYNAME"),MIGRATION_STATUS,QueryConstants.EQUAL);
		DataObject migrationDO = persistence.get("NCMClientProps",criteria);
		if(migrationDO.containsTable("NCMClientProps")) {
		    status = (String)migrationDO.getFirstValue("NCMClientProps","PROPERTYVALUE");
		}
		return status;
	}

	/**
	 * Fetches all eight status rows in one IN query, then picks each by key in memory. It expects
	 * a row for every key, as createMigrationStatusInfo inserts them, and the returned map is
	 * keyed by the constant names.
	 */
	public HashMap getMigrationResultMap() throws Exception {
		HashMap map = new HashMap();
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		List list = new ArrayList();
		list.add(MIGRATION_STATUS);
		list.add(MigrationViewController.RESOURCE_MIGRATION);
		list.add(MigrationViewController.HARDWARE_MIGRATION);
		list.add(MigrationViewController.CREDENTIAL_PROFILE_MIGRATION);
		list.add(MigrationViewController.CREDENTIAL_MIGRATION);
		list.add(MigrationViewController.CONFIGURATION_MIGRATION);
		list.add(MigrationViewController.CUSTOM_TEMPLATE_MIGRATION);
		list.add(MigrationViewController.USERMGMT_MIGRATION);
		Criteria criteria = new Criteria(new Column("NCMClientProps","PROPERTYNAME"),(String[])list.toArray(new String[list.size()]),QueryConstants.IN);
		DataObject migrationDO = persistence.get("NCMClientProps",criteria);
		Row row = null;
		Object key = null;
		Iterator itr = list.iterator();
		while(itr.hasNext()) {
		    key = itr.next();
		    criteria = new Criteria(new Column("NCMClientProps","PROPERTYNAME"),key,QueryConstants.EQUAL);
		    row = migrationDO.getRow("NCMClientProps",criteria);
		    map.put(key,row.get("PROPERTYVALUE"));	
		}
		return map;
	}
}
