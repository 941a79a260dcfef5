/*
 * Struts action that copies the running configuration to the startup configuration for each
 * selected RESOURCEID. Each device goes into a supported, not supported or failed list. Demo users
 * are sent back with a restriction message before any device is touched. When the request is not
 * device-specific, the lists and the resource names are stored in the session, and the result view
 * is loaded into the dynamic content area. Any exception outside the per-device loop becomes an
 * error message, and every path returns a forward to the root view URL.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.NCMConfigurationUtil;
import com.adventnet.ncm.util.NCMLookupUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMConfigSyncAction extends Action{

	
	private static Logger logger=Logger.getLogger(NCMConfigSyncAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
	     	// if its a Demo user then redirect them back
			if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
				NCMClientUtil.addMsg("ncm.DemoRestriction", false,request);
				// This return comes before the persistence lookup and the status check, so demo
				// users trigger no device work.
				return (new ActionForward(WebViewAPI.getRootViewURL(request)));}
	      logger.log(Level.FINEST,"execute called in NCMConfigSyncAction");
	      /*
		   * obtain the resource ids of the selected resources
		   */
		  
		  NCMLookupUtil.getInstance().getPersistence();		  
		 // If no RESOURCEID parameter is sent, the parameter values are null and getAsList throws;
		 // the outer catch turns that into an error message.
		 List resourceIds=getAsList(request.getParameterValues("RESOURCEID"));
		 
		 String loginName= request.getUserPrincipal().getName();
		  DeviceMgmtUtils deviceMgmtUtils=DeviceMgmtUtils.getInstance();
		  NCMConfigurationUtil.getInstance();
		  java.util.List notSupportedDevices=new java.util.ArrayList();
		  java.util.List supportedDevices=new java.util.ArrayList();
		  java.util.List failedDevices=new ArrayList();
		  
		  // A single id uses the single-resource status check, and several ids use the array form;
		  // both run once, before the per-device loop.
		  Long[] resourceIdArray = getAsArray(request.getParameterValues("RESOURCEID"));
			if(resourceIdArray.length == 1)
				deviceMgmtUtils.performStatusCheck(resourceIdArray[0]);
			else
				resourceIdArray = deviceMgmtUtils.performStatusCheck(resourceIdArray);
		  
		  for(int i=0;i<resourceIds.size();i++)
		  {
			Long resourceId=(Long)resourceIds.get(i);
			// Each device has its own try, so one device's failure adds it to the failed list
			// without stopping the rest.
			try
			{   
			    /*
				 * check whether the device supports copying running config to startup config
				 */
				List supportedOperations=deviceMgmtUtils.getSupportedOperations(resourceId);
				// A device qualifies if it supports either running-to-startup copying or uploading
				// a startup config.
				if(!(supportedOperations.contains("CopyRunningToStartup") || supportedOperations.contains("UploadStartupConfig")))
				{
				    notSupportedDevices.add(resourceId);	
					logger.log(Level.SEVERE,"CopyRunningAsStartup is not supported for the Resource="+resourceId);
				}
				else{
				
				 // The id is added before the sync call, so a device whose sync throws appears in
				 // both the supported and the failed lists.
				 supportedDevices.add(resourceId);
				 deviceMgmtUtils.configSyncAction(resourceId,loginName, loginName);
				   }
			    }catch(Exception e)
			    {
			    	failedDevices.add(resourceId);
			    	logger.log(Level.SEVERE,"Exception while copying running as startup config  for the Resource "+resourceId,e);
			    }
			}
	          
	          /* store the resourceIds in the session and load the result view */
		  boolean isDeviceSpecific=(new Boolean(request.getParameter("IS_DEVICE_SPECIFIC")).booleanValue());
		  // Boolean parsing treats a missing IS_DEVICE_SPECIFIC, or any value other than "true" in
		  // any case, as false, which takes this global path.
		  if(!isDeviceSpecific)//globalized NCMConfigSyncAction action
		  {
			  // The id lists are stored first, because the two lists below are then replaced by
			  // resource names under separate session keys.
			  request.getSession().setAttribute("SUPPORTED_RESOURCEID_LIST",supportedDevices);
						request.getSession().setAttribute("NOT_SUPPORTED_RESOURCEID_LIST",notSupportedDevices);
						request.getSession().setAttribute("FAILED_RESOURCEID_LIST",failedDevices);
						
				
						/* get the resourceNames for notSupportedDevices, failedDevices list
						 * resourceNames would appear in  result view
						 */
						
						notSupportedDevices=NCMCredentialUtil.getInstance().getResourceNames(notSupportedDevices);
						failedDevices=NCMCredentialUtil.getInstance().getResourceNames(failedDevices);
						
						request.getSession().setAttribute("NOT_SUPPORTED_DEVICES_LIST",notSupportedDevices);
						request.getSession().setAttribute("FAILED_DEVICES_LIST",failedDevices);
						
						String viewToLoad="NCMConfigSyncActionView";
		                // The content area shows the same view name for both the view and the
		                // title argument.
		                DynamicContentAreaAPI.updateDynamicContentArea(request,viewToLoad,viewToLoad,null,null,false,false);
						
		}
			}catch(Exception e){
			// A non-null key means another operation is already running on the device, as the log
			// below records.
			String errorKey= NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
			String msgKey = "ncm.ResourceConfigSyncSuccess";
			if(errorKey!= null){
								msgKey=errorKey;
								logger.log(Level.SEVERE,"Some operation is currently performing on the selected device(s).");
							}else{
								// Otherwise the default success key is turned into its failure
								// form with removeSuccessWithFailure.
								msgKey=NCMClientUtil.removeSuccessWithFailure(msgKey);
								logger.log(Level.SEVERE,"Exception while initialization. CopyRunningAsStartupConfig",e);
							}
							boolean isSuccessMsg = false;
							NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
						}
						// Success and failure both end up at the root view.
						return(new ActionForward(WebViewAPI.getRootViewURL(request)));	

	}

	  /*
	   * obtain the resource ids of the selected resources
	   */
	private List getAsList(String[] values)
	{
		List list=new ArrayList();
		// A non-numeric id throws NumberFormatException, which execute's catch reports as an
		// operation failure.
		for(int i=0;i<values.length;i++)
		{
			list.add(new Long(values[i]));
		}
		return list;
	}

	private Long[] getAsArray(String [] resIds){
		// This builds the same ids as getAsList, as an array for the status check.
		Long[] arr = new Long[resIds.length];
		for(int i=0;i<resIds.length;i++){
			arr[i] = new Long(resIds[i]);
		}
		return arr;
		
	}
	  
}
