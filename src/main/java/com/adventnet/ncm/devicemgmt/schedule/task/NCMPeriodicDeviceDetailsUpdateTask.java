/*
 * Runs as a scheduled task that refreshes device data: the local EOL/EOS data file, device
 * templates from a creator feed, SNMP system location and description, and sysOID mappings.
 * executeTask is the entry point. It skips the first run after the NCM_COLD_START_PERIODIC
 * property is created, then decides whether to work based on product flavour, server role and, on
 * OpManager editions, whether module ID 4 is among the super admin's enabled modules. Each update
 * method catches and logs its own failures, so one failing step does not stop the rest. State
 * between runs lives in SystemProperties: the last template sync time and the last EOL/EOS update
 * time reported by the feed.
 */
package com.adventnet.ncm.devicemgmt.schedule.task;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.api.DTCreatorQuery;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.impl.SettingsRESTApiModule;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.devicetemplate.NewDeviceTemplate;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.EOLUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NCMPeriodicDeviceDetailsUpdateTask implements Task {
	private static final Logger LOGGER = Logger.getLogger(NCMPeriodicDeviceDetailsUpdateTask.class.getName());
	/**
	 * Key under which the feed's Last_Updated_Time string is stored after a successful EOL/EOS
	 * file swap. Later runs compare against it to decide whether to download again.
	 */
	public static final String EOLEOS_LAST_UPDATION_PROPERTY_NAME = "EOLEOS_Database_Last_Updation";
	/**
	 * Encrypted form of the EOL/EOS feed address; updateEOLEOSLocalDatabase decrypts it with
	 * NCMClientUtil.decrypt on every run before querying the creator.
	 */
	public static final String EOL_EOS_FILE_URL = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvHRZUfLblerUBRfoxLkMTCN3nIKbWme1FL5+fK1lBUhwEiEYx5spyqNpc0eONT5E3Dwj+G46bxc3KDh44yOcCiCloSp2Rx2arY4Yjrp/ax4pYHlPSN8OEqiLZ+ogAufQokSoSsRqDXQHtIYp0lIhSgFmmtcIBzGYXMQeo1U53x3+l7kedVEoibgV7CysEkOdX30ip2m4dPucQfYSeyXMVYw==";

	@Override
	public void executeTask(TaskContext arg0) throws TaskExecutionException {
		try {
			
			LOGGER.severe("################# NCMPeriodicDeviceDetailsUpdateTask");
			// While prepopulation is in progress nothing runs, and the task simply waits for its
			// next schedule.
			if(!RESTApiQueryUtil.getInstance().isPrepopulation()) {

				 String firstStart= SystemProperties.getInstance().get("NCM_COLD_START_PERIODIC");
				 // The first run only records the property as "false" and does no work. Every
				 // later run sees a non-null value, whatever it is, and goes on.
				 if(firstStart == null){
					 SystemProperties.getInstance().put("NCM_COLD_START_PERIODIC", "false");
				 } else {
			
					boolean isNCMEnabled=false;
					// If reading the enabled modules fails, isNCMEnabled stays false, which
					// disables the daily work on OpManager editions only.
					try
					{
						isNCMEnabled = OpManagerServerUtil.getEnabledModuleIds(ITOMAAAUtil.getSuperAdminUserId())
								.contains(4);
					}
			        catch(Exception e) {
			        	LOGGER.log(Level.SEVERE, "### Exception while fetching NCM Module property in syncCveFixData : "+e);
			        }
			        LOGGER.log(Level.INFO, "### NCMPeriodicDeviceDetailsUpdateTask > isNCMEnabled : "+isNCMEnabled);
			        
			        
					boolean executeTask;
					// OpManager editions need both a server role other than 1 and module 4
					// enabled. Non-NCM products run only when isNetFlow is set. NCM itself needs
					// only a server role other than 1.
					if(NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
				                executeTask=NmsUtil.getServerRole() != 1 && isNCMEnabled;
					}else if(!NmsUtil.isNCM){
		                		executeTask=NmsUtil.isNetFlow;
					}else {
		                		executeTask=NmsUtil.getServerRole() != 1;
					}
			        LOGGER.severe("##### NCMPeriodicDeviceDetailsUpdateTask PreCheck : " + executeTask);
					if(executeTask)
					{	
						LOGGER.severe("### Daily Update Starts ###");
						// These steps run in this order and each catches its own errors, so a
						// failed EOL download still lets the template, location and sysOID updates
						// run.
						updateEOLEOSLocalDatabase();
						// Templates are imported here only when isValidInstallation is false. The
						// check below requires it to be true, so templates are imported at most
						// once per run.
						if(!NCMEEUtil.getInstance().isValidInstallation()) {
							updateDeviceTemplatesData();
						}
						updateDeviceSysLocationAndDescription();		
						updateDeviceSysOIDMapping();	
						try
						{
							EOLUtil.getJSONArrayFromCreator();
							LOGGER.severe("##Periodic NCM Data Updation## EOL/EOS data updated successfully");
						}
						catch(Exception e)
						{
							LOGGER.log(Level.SEVERE, "##Periodic NCM Data Updation## Error Occurred while updating EOL/EOS data", e);
						}
					}
					// This runs regardless of executeTask, so a role-1 server with a valid
					// installation refreshes templates even when the daily update was skipped.
					if (NmsUtil.getServerRole() == 1 && NCMEEUtil.getInstance().isValidInstallation()) {
						updateDeviceTemplatesData();
					}
					
				 }
			} 

		}
		catch(Exception ex) {
			// Exceptions are logged here rather than rethrown to the task engine.
			LOGGER.log(Level.SEVERE, "## Exception occurred in Periodic Schedule executeTask : ", ex);
		}
	}
	
	public void updateDeviceSysOIDMapping()
	{
		try
		{	 
			// The device list is fetched again here rather than shared with
			// updateDeviceSysLocationAndDescription, so each step uses the devices present when it
			// runs.
			long[] deviceIds=RESTApiQueryUtil.getInstance().getDevicesWithAssociatedSNMPProfile();
			if(deviceIds != null) 
			{					
				// The primitive ids are copied into a List<Long> because startSysOIDUpdation takes
				// a list. An empty array still leads to a call with an empty list.
				List<Long> resourceIds = new ArrayList<Long>();				 
				for (long resourceID : deviceIds) {
					resourceIds.add(resourceID);
				}				
				SettingsRESTApiModule srmobj=new SettingsRESTApiModule();
				srmobj.startSysOIDUpdation(resourceIds,ITOMAAAUtil.getSuperAdminUserName(),new String[0]);
				LOGGER.severe("##Periodic NCM Data Updation## SysOID mapping updated successfully");
			}
			else LOGGER.severe("##Periodic NCM Data Updation## Received null value from getDevicesWithAssociatedSNMPProfile method");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "##Periodic NCM Data Updation## Error occurred while updating Device SysOID Mapping", e);
		}
	}
	
	public void updateDeviceSysLocationAndDescription()
	{
		try
		{	
			long[] deviceIds=RESTApiQueryUtil.getInstance().getDevicesWithAssociatedSNMPProfile();
			if(deviceIds != null) 
			{					
				SettingsRESTApiModule srmobj=new SettingsRESTApiModule();
				// Unlike the sysOID step, the raw long[] is passed straight through.
				srmobj.updateSysLocationAndDescription(deviceIds,ITOMAAAUtil.getSuperAdminUserName(),new String[0]);
				LOGGER.severe("##Periodic NCM Data Updation## Syslocation and description updated successfully");
			}
			else LOGGER.severe("##Periodic NCM Data Updation## Received null value from getDevicesWithAssociatedSNMPProfile method");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "##Periodic NCM Data Updation## Error occurred while updating System Location and Description", e);
		}
	}

	public void updateDeviceTemplatesData()
	{
		try
		{
			List deviceTemplateList=DTCreatorQuery.getInstance().getLatestDeviceTemplates();
			// A null or empty list is logged as sync disabled or failed. Nothing is imported and
			// the stored sync time stays unchanged.
			if(deviceTemplateList!=null && deviceTemplateList.size()>0)
			{
				HashMap<String, HashMap> templateMap = new HashMap<String, HashMap>();
				HashMap dtCreatorMap=null;
				String xmlFileDownloadURL = "";
				String isBundled="";
				String lastSyncTime = "";													
				// Builds templateMap, mapping name to url and ID, for templates that are not
				// bundled, not disabled for download, and changed since the stored sync and within
				// the last 14 days. If two entries share a Name, only the later one is kept.
				for (int i = 0; i < deviceTemplateList.size(); i++) {
					Map templateData = (Map) deviceTemplateList.get(i);	
					isBundled = String.valueOf(templateData.get("Bundled_in_Product"));
					if("true".equalsIgnoreCase(isBundled))
					{
					    continue;
					}
					String is_Enabled_To_Download = String.valueOf(templateData.get("Is_Enabled_To_Download"));
					if("false".equalsIgnoreCase(is_Enabled_To_Download)) {
					    continue;
					}
					String templateName = (String) templateData.get("Name");
					xmlFileDownloadURL = (String) templateData.get("Device_Template_XML");	
					String modified_Time_Str = (String) templateData.get("Modified_Time");
					String added_time_Str = (String) templateData.get("Added_Time");
					SimpleDateFormat formatter;	
					Date modifiedTime,addedTime,dtProcessedTime;
					formatter =new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
					// If any entry's time fails to parse, the exception reaches the outer catch.
					// That ends the whole run before any import and leaves the sync time
					// untouched.
					modifiedTime=formatter.parse(modified_Time_Str);
					addedTime=formatter.parse(added_time_Str);	
					// The later of modified and added time counts as the change time. For example,
					// added 30 days ago and modified 3 days ago gives 3 days ago, which passes the
					// 14-day check.
					dtProcessedTime=modifiedTime.after(addedTime)?modifiedTime: addedTime;
					lastSyncTime=SystemProperties.getInstance().get("DT_Creator_Sync_Time");
					if(lastSyncTime != null && lastSyncTime.trim().length() > 0) {
						Date lastSyncDate=formatter.parse(lastSyncTime);
						// A template is skipped only when the last sync is strictly after its
						// change time; an equal time still passes.
						if(lastSyncDate.after(dtProcessedTime)) {
							continue;
						}
					}
					Date currentDate = new Date(System.currentTimeMillis());
					// Even with no recorded sync, only templates changed within 14 days of now are
					// taken, so a first run does not pull older ones.
					Date date2WeeksBefore = RESTApiQueryUtil.getInstance().getDateBeforeorAfterNDays(currentDate,-14);
					if(dtProcessedTime.after(date2WeeksBefore)) {
							dtCreatorMap = new HashMap();
							dtCreatorMap.put("url", xmlFileDownloadURL);
							dtCreatorMap.put("ID", templateData.get("ID"));
							templateMap.put(templateName, dtCreatorMap);
					}
				}
				
				// Names already present locally are skipped. If this lookup returns null, nothing
				// is imported and the sync time is not advanced, so the same candidates are
				// considered on the next run.
				ArrayList<String> existingTemplates = RESTApiQueryUtil.getInstance().getListOfExistingDeviceTemplates(templateMap.keySet().toArray());
				if(existingTemplates != null) {									
					for(String name :  templateMap.keySet()) {				
							if (existingTemplates.contains(name)) {
								continue;
							}
							try {  
							dtCreatorMap = templateMap.get(name);
							xmlFileDownloadURL = (String) dtCreatorMap.get("url");
                            // The stored URL and ID are turned into the actual download URL before
                            // fetching.
                            xmlFileDownloadURL=RESTApiQueryUtil.getInstance().getAcutalFileDownloadCreatorUrl("DEVICE_TEMPLATE",xmlFileDownloadURL,String.valueOf(dtCreatorMap.get("ID")));
							File file = getXMLFilePath(xmlFileDownloadURL);											
							Document doc;
							// The downloaded file is parsed and its root element is imported as a
							// System IMPORT template; the stream is closed by try-with-resources.
							try (FileInputStream fis = new FileInputStream(file)) {
								doc = XmlUtil.parseXML(fis);
							}
							Element rootElem=doc.getDocumentElement();
							NewDeviceTemplate.getInstance().addDeviceTemplate(rootElem, "System", "IMPORT");
							} catch(NCMException ncme){
								LOGGER.log(Level.SEVERE,"Device Template : "+name+" is already imported to NCM.");
							}catch (Exception e) {
								LOGGER.log(Level.SEVERE,"##Periodic NCM Data Updation## Exception occurred while adding Device Template : "+name+" ", e);
							}					
					}
					try
					{
						// The sync time is stored even if some imports failed, so a template that
						// failed is skipped on later runs until its change time moves past this
						// moment. If storing fails, the error is ignored and the previous time
						// remains.
						SimpleDateFormat formatter =new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
						SystemProperties.getInstance().put("DT_Creator_Sync_Time", formatter.format(new Date(System.currentTimeMillis())));
					}
					catch(Exception e) {}
				}
				LOGGER.severe("##Periodic NCM Data Updation## Device Template data has been updated successfully");				
			}
			else LOGGER.severe("##Periodic NCM Data Updation## Creator Sync not enabled / Error occurred while getting device template list from creator");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "##Periodic NCM Data Updation## Exception occurred while updating Device Template data",e);
		}
	}
	
	private File getXMLFilePath(String url) throws Exception {
		// Downloads into the temp folder under the product root and returns the path that HttpUtil
		// reports for the saved file.
		String downloadTempDir = PureUtils.rootDir + File.separator + "temp" + File.separator;
		String dtFile = HttpUtil.getInstance().downloadFile(url, downloadTempDir);
		return new File(dtFile);
	}
	
    public void updateEOLEOSLocalDatabase()
    {
    	try 
		{
    		String skipCreatorSync = SystemProperties.getInstance().get("ncm.creator.skipEOLSync");
            LOGGER.info("###Skip Creator Sync : "+skipCreatorSync);
            // The sync is skipped when the AMS module licence has expired or
            // ncm.creator.skipEOLSync is exactly "true". Any other value, including null, allows
            // it.
            if(LicenseUtil.getInstance().isModuleExpired("AMS") || (skipCreatorSync != null && skipCreatorSync.equals("true")))
            {
            	LOGGER.info("### Skipping EOL sync with creator. Either License check failed or creator sync is disabled ###");
            	return;
            }
			String creatorUrl = NCMClientUtil.decrypt(EOL_EOS_FILE_URL);
			String jsonString = DTCreatorQuery.getInstance().getJSONStringFromCreator(creatorUrl);		
			// A null response skips the rest silently.
			if(jsonString != null)
			{
				JSONObject jsonobj = new JSONObject(jsonString);
				JSONArray jsonArray = jsonobj.getJSONArray("EOL_EOS_Data_Report");
				// Only the first record of EOL_EOS_Data_Report is used; an empty array throws and
				// is logged by the outer catch.
				JSONObject data = jsonArray.getJSONObject(0);
				String lastUpdationTimeFromDB = SystemProperties.getInstance().get(EOLEOS_LAST_UPDATION_PROPERTY_NAME);
				String lastUpdationTimeFromCreator = data.getString("Last_Updated_Time");
				boolean needUpdation = false;
				if(lastUpdationTimeFromDB == null) // No previous sync recorded
				{
					needUpdation = true;
				}
				else
				{
					// Both times are parsed with the same pattern. An update is needed only when
					// the feed's time is strictly later than the stored one.
					SimpleDateFormat formatter =new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss");
					Date fromDB = formatter.parse(lastUpdationTimeFromDB);
					Date fromCreator = formatter.parse(lastUpdationTimeFromCreator);
					needUpdation = fromCreator.after(fromDB);
				}
				
				if(needUpdation)
				{
					String xmlFileDownloadURL = (String) data.get("EOL_EOS_Data_File");	
					String creatorId=data.getString("ID");
					xmlFileDownloadURL=RESTApiQueryUtil.getInstance().getAcutalFileDownloadCreatorUrl("EOL",xmlFileDownloadURL,creatorId);
					File fileFromCreator = getXMLFilePath(xmlFileDownloadURL);
					// The current file is renamed to EOL.dat.bak beside it, then the download is
					// moved into place; if that move fails, the backup is moved back. After
					// success, the backup is renamed onto the path the download came from.
					File localFile = new File(EOLUtil.EOLEOS_LOCAL_DATABASE_PATH);
					File backupFile = new File(localFile.getParent()+File.separator+"EOL.dat.bak");
					if(localFile.exists() && !localFile.renameTo(backupFile)) {
						throw new Exception("Unable to move EOL local file to " + backupFile.getPath());
					}
					if(!fileFromCreator.renameTo(localFile)) {
						backupFile.renameTo(localFile);
						throw new Exception("Unable to move downloaded EOL file to " + localFile.getPath());
					}
					backupFile.renameTo(fileFromCreator);
					// The stored time advances only after the swap succeeds, so any failure above
					// leaves it unchanged and the download is retried on the next run.
					SystemProperties.getInstance().put(EOLEOS_LAST_UPDATION_PROPERTY_NAME, lastUpdationTimeFromCreator);
					LOGGER.severe("##Periodic NCM Data Updation## EOL EOS local DB updated successfully");					
				}
				else
				{
					LOGGER.severe("##Periodic NCM Data Updation## EOL EOS local DB is already upto date");
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "##Periodic NCM Data Updation## Error occurred while updating EOL EOS Local DB" , e);
		}
    }

	@Override
	public void stopTask() throws TaskExecutionException {
		
	}
}
