package com.adventnet.ncm.util;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.ncm.api.FileUtil;
import com.adventnet.ncm.api.NCMPrioritizedScheduler;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to import the vulnerability dump and distribute across all probes and updating the vulnerabilities
 */
public class NCMFirmVulnImportDataUtil {
	
	private static final Logger LOGGER = Logger.getLogger(NCMFirmVulnImportDataUtil.class.getName());
	private static NCMFirmVulnImportDataUtil obj = null;
	/**
	 * Table names are kept in mixed case as listed. HashSet lookups are case-sensitive, so callers
	 * must match the exact spelling.
	 */
	static HashSet<String> vulnDataTables =  new HashSet<String>();
	static int dataTransferSize;
	
	static {
		vulnDataTables.add("NCMFVVULNERABILITYDETAILS");
		vulnDataTables.add("NCMFVCVETOREFLINKS");
		vulnDataTables.add("NCMFVREFERENCELINKS");
		vulnDataTables.add("NCMFVSeverityDetails");
		vulnDataTables.add("NCMCVETypeDetails");
		vulnDataTables.add("NCMCVETypeRel");
		vulnDataTables.add("NCMFVPRODUCTDetails");
		vulnDataTables.add("NCMFVAffectedCVE");
		
		dataTransferSize = 5000;
	}
	
	private NCMFirmVulnImportDataUtil(){}
	/**
	 * The instance is created on the first call, and later calls return that same instance.
	 */
	public static NCMFirmVulnImportDataUtil getInstance()
	{
		if(obj == null)
		{
			obj=new NCMFirmVulnImportDataUtil();
		}
		return obj;
	}
	/**
	 * This method invokes the task to transfer vuln data to probe
	 * @param notifyMap
	 */
	public void sendVulnDumpToProbe(HashMap<String, Object> notifyMap) 
	{
		String probeName = null;
		try {
			// Without a regionId the probe name stays null and the log reports " All". The map is
			// still handed to the task unchanged.
			if(notifyMap != null && notifyMap.containsKey("regionId"))
			{
				probeName = String.valueOf(notifyMap.get("regionId"));
			}
			LOGGER.severe("################################# NCM CENTRAL::: SENDING VULNERABILITY DATA TO PROBE "+(probeName == null ? " All" : probeName));
			DistributeVulnDataToProbe updateTask = new DistributeVulnDataToProbe(notifyMap);
			// Only scheduling errors reach the catch below. Failures inside the task surface later
			// on the executor thread.
			NCMClientUtil.getInstance().getScheduledExecutor().schedule(updateTask, 5000, TimeUnit.MILLISECONDS);
			
		} catch (Exception e) {
			LOGGER.severe("################################# Exception while transmitting data to PROBE "+(probeName == null ? " All" : probeName));
			e.printStackTrace();
		}
		
		
	}
	/**
	 * This method queues the vulnerability data received from central for processing
	 * @param notifyMap
	 */
	public void updateProbeVulnData(HashMap<String, Object> notifyMap) 
	{
		// Expects a HashMap under "DataObject". Properties extends Hashtable, so putAll throws if
		// any key or value in it is null.
		HashMap map = (HashMap) notifyMap.get("DataObject");
		Properties props = new Properties();
		props.putAll(map);
		NCMPrioritizedScheduler.getScheduler(4).addResource(map.get("tableName"), props);
	}
	/**
	 * This method invokes the task to notify central to transfer the vulnerabilty data
	 */
	public void notifyDataRequestToCentral() {
		
		LOGGER.severe("### Requesting central for vulnerability dump");
		try {
			RequestNCMFirmVulnDataFromCentral requestData = new RequestNCMFirmVulnDataFromCentral();
			// 5 * 60 * 1000 = 300000 ms, so central is asked five minutes from now.
			NCMClientUtil.getInstance().getScheduledExecutor().schedule( requestData, ( 5 * 60 * 1000), TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * This method invokes the task to update the vulnerabilities from dat file to db
	 * @param userName
	 * @param ip
	 */
	public void updateVulnDataToDB(String userName, String ip)
	{
		NCMFirmVulnDataUpdateTask updateTask = new NCMFirmVulnDataUpdateTask(true, true, userName, ip);
		NCMClientUtil.getInstance().getScheduledExecutor().schedule(updateTask, 50, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * This invokes the task to update the vulnerabilities from dat file manually
	 * @param isFirstStart
	 */
	public void updateVulnDumpManually(boolean isFirstStart) {
		try {
		String encryptedFileLocWithName = NCMFirmwareVulConstants.VULDATAFILELOC;
		 File datFile = new File(encryptedFileLocWithName);
		 if(datFile.exists())
		 {
			 // On a first start that passes both checks, the dump is discarded without being
			 // imported.
			 if(isFirstStart && NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 2)
			 {
				 datFile.delete();
				 return;
			 }
			 LOGGER.log(Level.SEVERE, "######################## UPDATING DB WITH VULNERABILITY DATA MANUALLY");
			 String toSaveDir = NCMFirmwareVulConstants.SQLDATAFOLDERPATH;
			 File toSaveFileDir = new File(toSaveDir);
			 // The target folder is emptied and recreated so that only the moved dump sits in it.
			 if (!toSaveFileDir.exists()) 
			 {
				 toSaveFileDir.mkdirs();
			 }
			 else
			 {
				 FileUtil.getInstance().deleteDir(toSaveDir);
				 toSaveFileDir.mkdirs();
			 }
			 encryptedFileLocWithName = NCMFirmwareVulConstants.SQLDATAFOLDERPATH+File.separator+NCMFirmwareVulConstants.FVDATAFILENAME;
			 // If the move fails, the dump is kept in place and nothing is imported.
			 if(!datFile.renameTo(new File(encryptedFileLocWithName)))
			 {
				 LOGGER.log(Level.SEVERE, "######################## CANNOT MOVE THE VULNERABILITY DATA FILE TO "+toSaveDir);
				 return;
			 }
			 datFile.delete();
			 NCMFirmVulnDataUpdateTask updateLocalDump = new NCMFirmVulnDataUpdateTask(false, !isFirstStart, ITOMAAAUtil.getSuperAdminUserName(), "localhost");
			 NCMClientUtil.getInstance().getScheduledExecutor().schedule(updateLocalDump, 100, TimeUnit.MILLISECONDS);
		 }
		 else if(!isFirstStart)
		 {
			 // Without a dump file, only calls that are not a first start go on to check firmware.
			 // A first start does nothing.
			 Long[] resourceIdArray = null;
			 NCMFirmwareVulnerabilityUtil.getInstance().checkVulnerabilityWithFirmware(resourceIdArray);
		 }
		} catch (Exception e) {
			// Any failure here also clears the temporary folder.
			e.printStackTrace();
			NCMFirmwareVulnerabilityUtil.getInstance().cleanupTempDir();
			LOGGER.log(Level.SEVERE, "######################## EXCEPTION WHILE UPDATING DB WITH VULNERABILITY DATA");
		}
		 
	}
	
	/**
	 * Whether the file carries the digital signature of the stored public key. Any exception,
	 * including a missing key, counts as an invalid signature.
	 */
	public boolean isSignValid(File fileName, String digitalSign) {
		try {
			HashMap securityKeyDetails = com.adventnet.ncm.api.RESTApiQueryUtil.getInstance().getSecurityKeyDetails("FVD", "DUMP_FILE_DIGITAL_SIGN");
			return com.adventnet.ncm.client.util.NCMFileSecurityUtil.getInstance().verifySignature(fileName, String.valueOf(securityKeyDetails.get("PUBLIC_KEY")), digitalSign);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
