/*
 * Refreshes the stored system location and description of chosen network devices by reading them
 * from each device over SNMP. Before the view renders, processPreRendering records whether any
 * shared SNMP profile exists and sets up the device-group chooser. On submit, processEventInTxn
 * collects device IDs, either from a chosen group or from a comma-separated list, and schedules an
 * UpdateSyslocation task. That task reads database parameters from a file and calls startUpdation.
 * For each device, startUpdation tries the data-retrieval connection specs in turn, queries the
 * device with SNMP v1/v2 or v3, and writes any values it fetched into the NEDetails row. Failures
 * are recorded as audit entries whose content comes from getResponseBytes.
 */
package com.adventnet.ncm.client.admin;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.tools.switchportmapper.NetUtilsSnmpTarget;
import com.adventnet.ncm.client.tools.switchportmapper.NetUtilsSnmpTargetFactory;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.utilities.BackupConfigUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * The controller passes page state to the view through request attributes and runs the per-device
 * SNMP work on a scheduled executor thread, not on the request thread.
 */
public class UpdateSyslocationAndDescriptionViewController extends TxnViewController
{
	private static Logger logger = Logger.getLogger(UpdateSyslocationAndDescriptionViewController.class.getName());
	/**
	 * Each failure message is wrapped between this marker and COMMAND_END before it is turned into
	 * audit content bytes.
	 */
	public static final String COMMAND_START = "[COMMAND_START]";
	public static final String COMMAND_END = "[COMMAND_END]";

	
	
	/**
	 * The SNMP_PROFILES_AVAILABLE attribute is true only when at least one NCMSharedProfile row
	 * has ISSNMPPROFILE set to true. The chooser attributes limit the page to public device
	 * groups, with no add-group link and no group details.
	 */
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl)
           throws Exception
    {
		HashMap devicechooserMap = new HashMap();
		Criteria criteria = new Criteria(new Column("NCMSharedProfile", "ISSNMPPROFILE"), Boolean.TRUE, QueryConstants.EQUAL);
		DataObject snmpProfileDO = NCMLookupUtil.getInstance().getPersistence().get("NCMSharedProfile", criteria);
		boolean isSNMPSharedProfilePresent = false;
		// The table must be present and non-empty; a DataObject without the table yields false.
		if (snmpProfileDO.containsTable("NCMSharedProfile") && snmpProfileDO.size("NCMSharedProfile") > 0)
			isSNMPSharedProfilePresent = true;
		request.setAttribute("SNMP_PROFILES_AVAILABLE", Boolean.valueOf(isSNMPSharedProfilePresent));
		
		NCMLookupUtil.getInstance().getPersistence();
		// The map marks that no group is preselected, and the chooser fills it into the request.
		devicechooserMap.put("IsDeviceGroupSelected", Boolean.FALSE);
		request.setAttribute("SHOW_ADD_DEVICEGROUP_LINK", Boolean.FALSE);
		request.setAttribute("SHOW_ONLY_PUBLIC_DEVICE_GROUP", Boolean.TRUE);
		request.setAttribute("HIDE_DETAILS_DEVICE_GROUP", Boolean.TRUE);
		DeviceChooserUtil.getInstance().fillDeviceGroupChooserInfo(request, devicechooserMap);
		return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

	/**
	 * The user audit is written before any device is resolved, so it is recorded even when the
	 * selection is empty or cannot be parsed.
	 */
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType)
           throws Exception
    {
		
		String userName = request.getUserPrincipal().getName();
		String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
		ImportUsersUtil.getInstance();
		ImportUsersUtil.userAudit(userName, userName, ipAddress, " ", I18N.getMsg("ncm.useraudit.SysLocationChanged", new Object[0]));
		boolean dg_selected = DeviceChooserUtil.getInstance().isDeviceGroupSelected(request);
		
		long resIdArray[] = null;
		 
		 // A group selection expands to every device ID in that group. Otherwise DEVICESSELECTED
		 // is read as comma-separated resource IDs; for example, "12,40" gives {12, 40}.
		 if (dg_selected)
	        {
	            long dg_id = DeviceChooserUtil.getInstance().getDeviceGroupId(request);
	            ArrayList resList = BackupConfigUtil.getAllDevicesIDinDeviceGroup(dg_id);
	            resIdArray = new long[resList.size()];
	            for (int i = 0; i < resList.size(); i++)
	                resIdArray[i] = ((Long)resList.get(i)).longValue();

	        } else
	            
	        {
	            String selectedHosts = request.getParameter("DEVICESSELECTED");
	            List resList = new ArrayList();
	            resList = getAsList(selectedHosts.split(","));
	            resIdArray = new long[resList.size()];
	            for (int i = 0; i < resList.size(); i++)
	            {
	                String resIdValue = (String)resList.get(i);
	                // Each token must parse as a long; any other text throws, and the event fails
	                // before anything is scheduled.
	                resIdArray[i] = new Long(resIdValue).longValue();
	            }

	        }
		 
		 boolean isSuccessMsg = false;
         String msgKey = "ncm.mid.UpdatedSysLocationDescription";
		 
		 // Only a non-empty ID array is scheduled. An empty group leads to the no-device message
		 // instead.
		 if(resIdArray.length > 0) 
		  {
			   UpdateSyslocation timerTask = new UpdateSyslocation(resIdArray,userName);
	           // The task runs about 40 ms later on the shared executor, so the success message
	           // only means the update was queued, not that any device was changed.
	           NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 40L, TimeUnit.MILLISECONDS);
	           isSuccessMsg = true;
	           msgKey = "ncm.mid.UpdatedSysLocationDescription";
		  }
		 else
		  {
			  msgKey = "ncm.mid.noDeviceAvailableinDG";
		  }

		 NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);

		 // The user is always sent back to the root view URL, whichever message was added.
		 return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
	
	
	
	/**
	 * Copies each array element into a new String, in order; an empty array gives an empty list.
	 */
	private List getAsList(String values[])
    {
        List list = new ArrayList();
        for (int i = 0; i < values.length; i++)
            list.add(new String(values[i]));

        return list;
    }

	/**
	 * As a non-static inner class, the task reaches the outer instance's startUpdation and the
	 * shared logger. It keeps the IDs and user name passed at scheduling time.
	 */
	class UpdateSyslocation implements Runnable
	 {
		long resourceid[] = null;
		String username = null;
	
	   public UpdateSyslocation(long resourceIDs[],String userName)
	    {
	        resourceid = resourceIDs;
	        username = userName;
	    }

	    public void run()
	    {
	    	updateSysLocationAndDescription(resourceid,username);
	    }
	    
	    public void updateSysLocationAndDescription(long[] resourceIDs,String user)

	    {
	        // The path is relative to the working directory. If the load fails, it is logged,
	        // leaving the driver, URL and user null and the password "".
	        Properties prop = new Properties();
	        FileInputStream fis = null;
	        try
	        {
	            fis = new FileInputStream(new File("../conf/database_params.conf"));
	            prop.load(fis);
	        }
	        catch(Exception ee) { logger.log(Level.WARNING, "Unable to load database parameters", ee); }
	        finally
	        {
	            if(fis != null)
	            {
	                try { fis.close(); } catch(Exception ce) { }
	            }
	        }
	        String dbDriver = prop.getProperty("drivername");
	        String dbURL = prop.getProperty("url");
	        String dbUserName = prop.getProperty("username");
	        String dbPassword = prop.getProperty("password") != null ? prop.getProperty("password") : "";
	        // The database parameters are passed straight through to startUpdation, which uses
	        // them only for SNMP v3 targets.
	        startUpdation(resourceIDs,user,dbDriver,dbURL,dbUserName,dbPassword);

	    }
	 }
	
	 /**
	  * Works through resourceIDs in order. For each device it tries the connection specs until one
	  * both fetches values and saves them. Each device gets its own result list, and failure audit
	  * records are written under the given user.
	  */
	 public void startUpdation(long[] resourceIDs,String user,String dbDriver,String dbURL,String dbUserName,String dbPassword)
	 {
		 String ipAddress = null;
	     Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
	     DataObject dobj = null;
	     try{
	     // If fetching the spec set throws, dobj stays null, and the first device's isEmpty check
	     // then falls into the outer per-device catch.
	     dobj = DiscoveryUtil.getInstance().getDataRetrievalConnectionSpecDO();
	     }catch(Exception ee){
	         logger.finest("Exception in getting connectionspec while updating syslocation and description");
	         ee.printStackTrace();
	    }
	     
	     String inUse = "In Use";
	     String notInUse = "Not in Use";
	     
	     // These are the timeout and retry counts applied to every target. The string timeout and
	     // retries declared inside the loop are not passed to it.
	     int snmpTimeOut = 2;
  	     int snmpRetries = 1;
	     
	     for(int i=0;i<resourceIDs.length;i++)
	      {
	         long r_id = resourceIDs[i];
	         ArrayList result = new ArrayList();
	         try{
	            ipAddress = MessageBoard.getInstance().getIpAddress(r_id);
	            // An empty spec set returns from the whole method, so that device and any later
	            // ones are neither updated nor audited.
	            if(dobj.isEmpty())
		{
	                logger.finest("SNMP profile not available so returning");
		    return; 
		}
		Row drRow = null;
		String cSpecName = null;
		DataObject cSpecDO = null;
		String timeout = "2000";
		String retries = "1";
		
		boolean fetched_Value = false;

	        // Each spec is tried in row order. Breaking out after a successful save stops further
	        // attempts; a failed fetch just moves on to the next spec.
	        Iterator itr = dobj.getRows("DataRetrievalConnectionSpec");
	        while(itr.hasNext())
		{
		   drRow = (Row)itr.next();
		   cSpecName = (String) drRow.get("CONNECTIONID" );
		   cSpecDO = NCMCredentialUtil.getInstance().getSnmpConnectionSpec(cSpecName);
		   // The SNMP version and remote port come from the named credential's spec; a missing row
		   // or value throws into the per-device catch.
		   int snmpVersion = ((Integer) cSpecDO.getFirstValue( "SnmpConnectionSpec", "SnmpVersion" )).intValue();
		   Row remotePortRow = cSpecDO.getFirstRow( "IPParameters" );
		   int remotePort = ((Integer) remotePortRow.get( "RemotePort" )).intValue();

		   NetUtilsSnmpTarget target = new NetUtilsSnmpTarget();
		   target.setTargetPort(remotePort);
		   target.setTargetHost(ipAddress);
		   target.setStatus(inUse);
		   target.setAttemptComplete(true);
		   target.setAttemptPartial(true);
		   target.setMaxNumRows(10000);
                   target.setTimeout(snmpTimeOut);
		   target.setRetries(snmpRetries);
                   target.setAttemptPartial(true);
		   
		   String sysLocation = null;
		   String sysDescription = null;
		   
		   if(snmpVersion == 3)
		   {
		 	 if(target != null)
		     {
		       try {
		       Row v3CSpecRow = cSpecDO.getRow("SnmpV3ConnectionSpec");
			   Row usmParamsRow = cSpecDO.getRow("USMParams");
			   cSpecDO.getRow("IPParameters");
			   String contextName = (String)v3CSpecRow.get("ContextName");
			   String userName = (String)usmParamsRow.get("UserName");
			   Integer authProtocol = (Integer)usmParamsRow.get("AuthProtocol");
			   String authPassword = (String)usmParamsRow.get("AuthPassword");
			   Integer privProtocol = (Integer)usmParamsRow.get("PrivProtocol");
			   String privPassword = (String)usmParamsRow.get("PrivPassword");
			   Integer securityModel = (Integer)usmParamsRow.get("SecurityModel");
			
			   target.setPrincipal(userName);
			   byte securityLevel = 0;
			   // Security level is derived from the protocol codes. AuthProtocol 20 gives 0.
			   // Otherwise PrivProtocol 51 gives 1, and any other PrivProtocol gives 3. For
			   // example, auth 21 with priv 50 gives 3.
			   if(authProtocol.intValue() == 20 )
			    {
			      securityLevel = 0;
			    }
			   else if(((authProtocol.intValue() != 20) && (privProtocol.intValue() == 51)))
			    {
			      securityLevel = 1;
			    }
			   else if(((authProtocol.intValue() != 20) && (privProtocol.intValue() != 51)))
			    {
			      securityLevel = 3;
			    }
			   // Context name and passwords are set only when non-empty, so blank columns leave
			   // the target's own values in place.
			   if(contextName != null && contextName.length() > 0)
		         {
			       target.setContextName(contextName);
		         }
			   target.setAuthProtocol(authProtocol);
			   if(authPassword != null && authPassword.length() > 0)
			    {
			      target.setAuthPassword(authPassword);
			    }
			   target.setPrivProtocol(privProtocol);
			   if(privPassword != null && privPassword.length() > 0)
			    {
			      target.setPrivPassword(privPassword);
			    }
			   target.setSecurityModel(securityModel);
			   target.setSecurityLevel(securityLevel);
			   target.setSecurityModel(securityModel);
			   target.setSnmpVersion(3);
			   target.setV3DatabaseFlag(true);
			   target.setSecurityLevel(securityLevel);
			   // The JDBC parameters and v3 tables are set up before the first v3 get, using the
			   // values loaded from the conf file.
			   target.initJdbcParams(dbDriver,dbURL,dbUserName,dbPassword);
			   target.create_v3_tables();
			   SnmpOID OID = new SnmpOID(".1.3.6.1.2.1.1.6.0");
			
			   sysLocation = target.snmpGet(OID).toString();
			   NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);
			  
			
			 target.setSnmpOID((new SnmpOID(".1.3.6.1.2.1.1.1.0")));
	         sysDescription = target.snmpGet();
			 NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);
			 logger.log(Level.SEVERE,ipAddress+" "+snmpVersion+" The new description using V3 is--"+sysDescription+" and new location is --"+sysLocation);
		     // In v3, a completed pair of gets counts as fetched even if a value is null. Any
		     // exception in the block marks the attempt as failed instead.
		     fetched_Value = true;
		     target.setStatus(notInUse);
		     target.releaseResources();
		  }
		   catch(Exception eeee)
		     {
			   fetched_Value = false;
		     }
		  }
		   }
		   else 
		   {
		     try {
		         // For v1/v2, the community string from the spec is the only credential put on the
		         // target.
		         String community = (String) cSpecDO.getFirstValue("SnmpConnectionSpec","Community");
		  
		         SnmpAPI api = new SnmpAPI();
                 new SnmpSession(api);
		         target.setCommunity(community);
		         target.setSnmpVersion(snmpVersion);
		         target.setSnmpOID(new SnmpOID("1.6.0"));
		         sysLocation = target.snmpGet();
		         NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);
		         target.setSnmpOID((new SnmpOID("1.1.0")));
		         sysDescription = target.snmpGet();
		         NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);
		         logger.log(Level.SEVERE,ipAddress+" "+snmpVersion+" The new description using V1 or V2 is--"+sysDescription+" and new location is --"+sysLocation);
		         fetched_Value = true;
		         // The attempt counts as failed only when both values are null. If just one is
		         // null, the other is still saved.
		         if(sysLocation == null && sysDescription == null)
		         {
		                fetched_Value = false;
		         }
		         target.setStatus(notInUse);
		         target.releaseResources();
		         }
		   catch(Exception ee)
		     {
			   fetched_Value = false;
		     }
		   
		     }
		   // The device's NEDetails row is loaded by resource ID. Only non-null values overwrite
		   // its columns, so a null location keeps the stored one.
		   if(fetched_Value)
		     {
		       try {
		    	   
		            Criteria NEcriteria = new Criteria(new Column("NEDetails", "RESOURCEID"), (Object)Long.valueOf(r_id), QueryConstants.EQUAL);
		            SelectQuery NEsq = new SelectQueryImpl(new Table("NEDetails"));
		            NEsq.addSelectColumn(new Column("NEDetails", "*"));
		            NEsq.setCriteria(NEcriteria);
		            DataObject nedobj = persistence.get(NEsq);
		            
		            Row neRow = nedobj.getFirstRow("NEDetails");
		            if(sysLocation != null)
		       	    neRow.set("SYSTEMLOCATION", (Object)sysLocation);
		       	    if(sysDescription != null)
		       	    neRow.set("SYSTEMDESCRIPTION", (Object)sysDescription);
		       	    nedobj.updateRow(neRow);
                             
			            persistence.update(nedobj);
			            
			            logger.finest("Successfully updated the Device --"+ipAddress);
		       
		      }catch(Exception eee){
		    	     
		    	     // Messages pile up in this device's result list, so the audit content for a
		    	     // second failed save also holds the first one's text.
		    	     result.add((Object) (COMMAND_START + (new String("Error while updating the device, Please try again."))+ COMMAND_END + ""));
		             byte deviceResponse[] = getResponseBytes(result);
		             InputStream contentStream = new ByteArrayInputStream(deviceResponse);
		             NCMAudit.getInstance().addOperationAuditRecord(Long.valueOf(r_id), "System location & Description Update", "FAILURE",user, "System location & description update failed", contentStream);
		             logger.finest("Error while updating the Device--"+ipAddress+"-- so Added the failure report--"+eee.getCause());
		             eee.printStackTrace();
		             // try the next connection spec
		             continue;
		      }
		      break;
		     }	  
	       }
		   
		   // This covers the case where no spec produced values: one failure audit record for the
		   // device, containing every message collected so far.
		   if(!fetched_Value)
		   {
			    result.add((Object) (COMMAND_START + (new String("Error while fetching syslocation and description, please try again"))+ COMMAND_END + ""));
			    byte deviceResponse[] = getResponseBytes(result);
			    InputStream contentStream = new ByteArrayInputStream(deviceResponse);
			    NCMAudit.getInstance().addOperationAuditRecord(Long.valueOf(r_id), "System location & Description Update", "FAILURE", user, "System location & description update failed", contentStream);
			    logger.log(Level.FINEST,"Error while fetching syslocation and description"+ipAddress+" so Added the failure report");
		   } 
	   }catch(Exception ee){
		   
		   // Any other exception for this device, such as in the IP lookup or spec reading, still
		   // produces a failure audit. If writing that audit also fails, both exceptions are
		   // logged.
		   try{
			  result.add((Object) (COMMAND_START + (new String("Error while fetching syslocation and description, please try again"))+ COMMAND_END + ""));
               byte deviceResponse[] = getResponseBytes(result);
               InputStream contentStream = new ByteArrayInputStream(deviceResponse);
               NCMAudit.getInstance().addOperationAuditRecord(Long.valueOf(r_id), "System location & Description Update", "FAILURE", user, "System location & description update failed", contentStream);
               logger.log(Level.FINEST,"Error while fetching syslocation and description"+ipAddress+" so Added the failure report");
		      }catch(Exception eee) { logger.log(Level.SEVERE, "Error while updating syslocation and description for device " + ipAddress, ee); logger.log(Level.SEVERE, "Unable to add the failure report", eee); }    
		      
	   }
	  }
	} 
	
	/**
	 * Reads the list two entries at a time and appends each pair in order, using "" when the
	 * second entry is missing. For example, ["a","b","c"] gives "abc". The bytes use the platform
	 * default charset.
	 */
	public byte[] getResponseBytes(ArrayList result)
	      throws Exception
	  {
	     String devResponse = "";
	     String command = "";
	     String outputString = "";
	
	     for(int i = 0; i < result.size(); i++)
	      {
	       // The loop bound already guarantees i is in range here. Only the second read, after i
	       // is incremented, can fall past the end.
	       devResponse = i >= result.size() ? "" : (String)result.get(i);
	       i++;
	       command = i >= result.size() ? "" : (String)result.get(i);
	       outputString = outputString + devResponse + command;
	      }
	
	      return outputString.getBytes();
	  }

}
