package com.adventnet.ncm.utilities;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.tools.DisasterRecoveryUtil;
import com.adventnet.ncm.start.NCMServer;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 *  This class asks for the Device Group Name passed as an argument and based on that it does the Config back up.
 * 	If no argument is provided, it does Config back up for all the Devices.
 */
public class BackupConfigUtil 
{
	private static Logger  logger = Logger.getLogger(BackupConfigUtil.class.getName());


	public static boolean IS_CONFIG_EXPORT_RUNNING = false;
	public static String CONFIG_EXPORT_LOCATION = null;
	public static String serverHome  = null; // NO I18N
	static  
	{  
		try {
			serverHome = new File(System.getProperty("server.home","..")).getCanonicalPath(); // NO I18N
			CONFIG_EXPORT_LOCATION = new File(serverHome + File.separator + "config_backup").getAbsolutePath(); // NO I18N
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception while initializing server home and config_backup_location parameters.");
			e.printStackTrace();
		}
	}

	private ArrayList versionDOTableList = new ArrayList(); 
	private ArrayList resDOTableList     = new ArrayList(); 
	private Long     maxFileId      = new Long("0");
	private ArrayList backupFailedDevicesList   = new ArrayList();
	
	/*
	 * This method triggers either standalone(user-invoked) Config Back up or a Config Back up started by another caller.
	 * @param  isRunningStandAlone - true if the job is started by user. In that case the DB is stopped and the process exits afterwards.
	 * @param  dg_name - Device Group Name for which the Back up has to be taken. If it is null, all the devices are backed up.
	 * 
	 */
	public void runBackupOperation(boolean isRunningStandAlone,String dg_name)
	{
		try
		{
			initialize(isRunningStandAlone);
		}	
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while initializing the BackupConfigUtil.RunningStandAlone="+isRunningStandAlone);
			e.printStackTrace();
			return;
		}
		
		backup(dg_name);
		if(isRunningStandAlone)
		{
			try
			{
				shutdownAndExit();
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, "Exception while shutting down Database");
				e.printStackTrace(); 
			}
		}
	}

	/*
	 * This method initializes the DB and adds the resource and versioning tables to two lists
	 * @param  isRunningStandAlone - true if user invokes it; the DB is initialized only in that case
	 */
	private void initialize(boolean isRunningStandAlone) throws Exception{

		if(isRunningStandAlone){
			NCMServer.readSettings(); // the server's settings (KeepAllCurrentConfigs), as the start sets them
			System.setProperty("server.home", serverHome);
			System.setProperty("server.dir", serverHome);
			System.setProperty("server.conf", serverHome+"/conf");
			System.setProperty("tier-type", "BE");

			PersistenceInitializer.initialize(System.getProperty("server.conf"));

			DataObject dataObject = DataAccess.get("Module", (Criteria)null); 
			Iterator iterator = dataObject.getRows("Module", (Criteria)null);
			Row row = null;
			while(iterator.hasNext()){
				row = (Row)iterator.next();
				PersistenceInitializer.loadModule(row.get("MODULENAME").toString()); 
			}
		}
		resDOTableList.add("NCMResourceConfigFile"); 
		resDOTableList.add("NCMConfigFile");
		resDOTableList.add("NCMConfigFileMaxVersion");
		resDOTableList.add("NCMVersion");  

		versionDOTableList.add("NCMConfigFileMaxVersion");
		versionDOTableList.add("NCMVersion"); 
	}


	/*
	 * This method does the back up of all the Resources' latest configs 
	 * into separate .txt files. 
	 * The files are created in a folder named after the current date under the
	 * Disaster Recovery storage location, and for a Device Group other than
	 * 'All Devices Group' in a sub folder named after the group without spaces.
	 * It fetches the Resources page by page, ordered by the config file id.
	 * 
	 * The name of the back up file is ResourceName_FileType.txt
	 */
	private void backup(String dg_name)
	{
		int totalDevices =0;
		int backupFailedDevices = 0;
		String configStorage  = null;
		Long dg_id = null;
		configStorage = DisasterRecoveryUtil.getInstance().getStorageLocation(true);
		
		Date today = Calendar.getInstance().getTime();

		SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy"); // NO I18N
		String datenewformat = formatter.format (today);

		configStorage = configStorage + File.separator + datenewformat;
		if(dg_name!=null){
			try{
				dg_id = getDeviceGroupId(dg_name);
			}catch(Exception ee){
				ee.printStackTrace();
			}
			
			if(dg_id==null || dg_id<0){
				logger.log(Level.INFO,"The Devicegroup "+dg_name+" does not exist in DeviceExpert");
				System.exit(0);
			}
			if(!("All Devices Group".equalsIgnoreCase(dg_name))){
				String dg_name_without_space = dg_name.replaceAll("\\s",""); // NO I18N
				configStorage = configStorage + File.separator + dg_name_without_space;
			}

			File dir = new File(configStorage);
			try{
				if(dir.exists() && dir.isDirectory()){
					logger.finest("Already exists the dir "+dir.getAbsolutePath());
				}else{
					dir.mkdirs();
					logger.finest("The dir created----" +dir.getAbsolutePath());
				}

			}catch(Exception ee){
				;
			}

		}



		SelectQueryImpl queryImpl = createQueryObject();
		while(true){
			String tempResourceName = null;
			Long startFileId = maxFileId;
			try 
			{
				ArrayList devicesIDTableList = new ArrayList();
				Long[]  resourceIdArray = null;
				Criteria dg_device_cri = null;
				Iterator i = null;
				if(dg_name!=null)
				{
					Criteria final_cri = null;

					/* Only config files after the last one already backed up are fetched,
					 * so every pass of this loop gets the next page of configs.
					 */
					Criteria cri = null;
					if(maxFileId > 0){
						cri = new Criteria(new Column("NCMConfigFile","FILE_ID"), maxFileId, QueryConstants.GREATER_THAN);
					}
					// Devices getting backed up based on the Device Group selected.
					devicesIDTableList =getAllDevicesIDinDeviceGroup(new Long(dg_id));
					resourceIdArray= (Long[])devicesIDTableList.toArray(new Long[devicesIDTableList.size()]);
					logger.log(Level.INFO,"Total no of devices in DG "+dg_name+" is-"+resourceIdArray.length); 
					dg_device_cri = new Criteria(new Column("Resources","RESOURCEID"),resourceIdArray,QueryConstants.IN);
					final_cri = dg_device_cri.and(cri);
					queryImpl.setCriteria(final_cri);
				}else
				{
					if(maxFileId > 0)
					{
						Criteria cri = new Criteria(new Column("NCMConfigFile","FILE_ID"), maxFileId, QueryConstants.GREATER_THAN);
						queryImpl.setCriteria(cri);
					}
				}

				DataObject dObj = DataAccess.get(queryImpl);

				if(!dObj.isEmpty()){ 

					i = dObj.getRows("Resources");
					while(i.hasNext()){
						Row resRow = (Row)i.next();
						String resourceName = (String)resRow.get("RESOURCENAME");
						tempResourceName = resourceName;
						DataObject resourceDO   = dObj.getDataObject(resDOTableList, resRow);
						backupResourceConfigs(resourceName, resourceDO,configStorage);
						totalDevices++;
						logger.log(Level.INFO,"Backed up the device--"+resourceName);
					}
				}


				else{
					int successfullyBackedupDevices = totalDevices;
					logger.log(Level.INFO,"The total no of successfully Config backed up devices are::"+ successfullyBackedupDevices);
					logger.log(Level.INFO,"The total no of Config back up failed devices are::"+ backupFailedDevices);
					break;
				}


			} catch (Exception e) 
			{
				logger.log(Level.INFO,"Exception in backup");
				backupFailedDevicesList.add(tempResourceName);
				backupFailedDevices++;
				e.printStackTrace();
				if(maxFileId.equals(startFileId)){
					break;
				}
			}
		}

	}
	private SelectQueryImpl createQueryObject()
	{
		// THis method includes all the columns to be selected during the Select operation
		SelectQueryImpl queryImpl  =  new SelectQueryImpl(new Table("Resources"));
		Column column = new Column("Resources", "RESOURCEID"); 
		queryImpl.addSelectColumn(column);
		queryImpl.addSelectColumn(new Column("Resources", "RESOURCENAME"));
		queryImpl.addSelectColumn(new Column("NCMResourceConfigFile", "*"));//No I18N
		Column fileIdColumn = new Column("NCMConfigFile", "FILE_ID");
		queryImpl.addSelectColumn(fileIdColumn);
		queryImpl.addSelectColumn(new Column("NCMConfigFile", "FILE_TYPE"));
		queryImpl.addSelectColumn(new Column("NCMConfigFileMaxVersion", "*")); // No I18N
		queryImpl.addSelectColumn(new Column("NCMVersion", "VERSION_ID")); 
		queryImpl.addSelectColumn(new Column("NCMVersion", "VERSION_NO")); 
		queryImpl.addSelectColumn(new Column("NCMVersion", "FILE_CONTENTS")); 

		Join join = new Join("Resources", "NCMResourceConfigFile", new String[]
			                                                               {
				"RESOURCEID"
			                                                               }, new String[]{"RESOURCEID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMResourceConfigFile", "NCMConfigFile", new String[]{"FILE_ID"}, new String[]{"FILE_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMConfigFile", "NCMConfigFileMaxVersion", new String[]{"FILE_ID"}, new String[]{"FILE_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMConfigFileMaxVersion", "NCMVersion", new String[]{"MAX_VERSION_ID"}, new String[]{"VERSION_ID"},Join.INNER_JOIN);
		queryImpl.addJoin(join);
		queryImpl.addSortColumn(new SortColumn(fileIdColumn, true));
		Range range = new Range(0,20); 
		queryImpl.setRange(range);

		return queryImpl;

	}

	// This method writes the latest version of each config file of the resource and remembers the highest file id. 
	private void backupResourceConfigs(
			String resourceName,
			DataObject resourceDO, String configStorage

	) throws Exception{
		Iterator fileItr = resourceDO.getRows("NCMConfigFile");
		Row configFileRow=null;
		Long fileId = null;
		String            fileType ;
		DataObject versionDO=null;
		byte[] fileContents=null;

		while(fileItr.hasNext()) {
			configFileRow = (Row) fileItr.next(); 
			fileType = (String) configFileRow.get("FILE_TYPE");
			fileId = (Long) configFileRow.get("FILE_ID");
			if (fileId.compareTo(maxFileId) > 0) {
				maxFileId = fileId;
			}

			logger.log(Level.INFO, "Backing up : "+fileType);
			versionDO = resourceDO.getDataObject(versionDOTableList, configFileRow );
			// Here the latest Config from the versioning table is taken out.
			fileContents = VersionUtils.getByteArrayFromStream((InputStream)versionDO.getFirstValue("NCMVersion", "FILE_CONTENTS"));
			writeBackupFile(resourceName, fileType, fileContents, configStorage,0);
		}
	}

	public static void writeBackupFile(String resourceName, String fileType, byte[] fileContents, String configStorage, int versionID) throws Exception
	{
		File configFile  = null;
		resourceName = resourceName.replaceAll("/", "_"); // NO I18N
		resourceName = resourceName.replaceAll("\\\\", "_"); // NO I18N
		if(System.getProperty("KeepAllCurrentConfigs").trim().equals("true")){
			if (versionID == 0) {
				configFile = new File(configStorage + File.separator + resourceName + "_" + fileType + ".txt");
			} else {
				configFile = new File(configStorage + File.separator + resourceName + "_" + fileType + "_" + versionID + ".txt");
			}
		}else{
			configFile = new File(configStorage + File.separator + resourceName + "_" + fileType + ".txt");

		}
		if (configFile.exists()) {
			boolean result = configFile.delete();
			if (!result) {
				logger.log(Level.INFO,"File : " +  configFile + " could not be deleted");
				return;
			}
		} 

		FileOutputStream fos = new FileOutputStream(configFile.getAbsolutePath()); 
		try{
			fos.write(fileContents);  
		}catch(Exception e){
			e.printStackTrace();
			fos.close();
			configFile.delete();
			throw e;
		} finally{

			fos.close();
		}
	}
	private void shutdownAndExit() throws Exception{
		PersistenceInitializer.stopDB();
		System.exit(0);
	}

	public static void main(String[] args)
	{
		StringBuilder dg_name = new StringBuilder();
		boolean dg_input = false;
		if(args.length>0){
			dg_input = true;
			for(int i=0;i<args.length;i++)
			{
				dg_name.append(args[i]+" ");
			}
		}
		BackupConfigUtil util = new BackupConfigUtil();
		if(dg_input){
			util.runBackupOperation(true,dg_name.toString().trim());
		}else{
			util.runBackupOperation(true,"All Devices Group");
		}
	}
	
	public static ArrayList getAllDevicesIDinDeviceGroup(Long dgID) throws Exception
	    {
	    ArrayList deviceIdArray = new ArrayList();

	    Row dgRow = new Row("NCMDeviceGroup");
	    dgRow.set("DEVICE_GROUP_ID",dgID);

	    DataObject dobj = DataAccess.get("NCMDeviceGroup", dgRow);

	    long queryId = (Long) dobj.getFirstValue("NCMDeviceGroup", "SELECTQUERYID");    

	    SelectQuery sq = QueryUtil.getSelectQuery(queryId);
	    dobj = DataAccess.get(sq); 

	    long deviceCount = 0;
	    Row resRow = null;

	    Iterator itr = dobj.getRows("Resources");
	    while(itr.hasNext()){
	    	resRow = (Row)itr.next();
	    	deviceCount++;
	    	deviceIdArray.add((Long)resRow.get("RESOURCEID"));
	    }

	    return deviceIdArray;
	    }

	public Long getDeviceGroupId(String dg_name) throws Exception
	{

		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMDeviceGroup"));//No I18N
		queryImpl.addSelectColumn(new Column("NCMDeviceGroup", "*"));
		Criteria cri = new Criteria(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"), dg_name, QueryConstants.EQUAL); //NO I18N
		queryImpl.setCriteria(cri);
		DataObject dobj = DataAccess.get(queryImpl);
		if(dobj.isEmpty()){
			return new Long(-10);
		}else{
			return (Long) dobj.getFirstValue("NCMDeviceGroup","DEVICE_GROUP_ID"); // NO I18N
		}
		

	}

}
