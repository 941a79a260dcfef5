/*
 * Handles a web request to scan switch port data for either one device or the devices of a device
 * group visible to the user, then queues a status message and redirects to the root view. It first
 * requires the data-retrieval connection spec data to be non-empty, then builds a list of resource
 * ids. Along the way it checks stored credential validity and, for a one-member group, whether
 * that device is managed. Only when every check passes does it filter the list through a status
 * check and pass it, with the user's login name, to SwitchPortMapper. Each outcome ends as one
 * message key and a success flag added to the request.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ScanSwitchAction extends TxnAction implements WebConstants
{
	private static Logger logger = Logger.getLogger(ScanSwitchAction.class.getName());
    
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)  throws Exception
	{
		logger.finest("executeInTxn in ScanSwitchAction called");
		// Starts as the success key; each failing check overwrites it, so the last assignment
		// reached decides the message.
		String msgKey = "ncm.SwitchPortMapperExecutionSuccess";
		boolean isSuccessMsg = true;
		
		Persistence per = NCMLookupUtil.getInstance().getPersistence();
		try
		{
			boolean proceedExecution = true;
			DataObject drCSpecdO = DiscoveryUtil.getInstance().getDataRetrievalConnectionSpecDO();
			if(drCSpecdO.isEmpty())
			{
				logger.log(Level.FINEST, "No Global SNMP Profiles available to execute SPM operation. Hence return ...");
				msgKey = "ncm.SnmpProfileNotAvailableError";
				isSuccessMsg = false;
				proceedExecution = false;
			}
			else
			{
				// Boolean parsing gives true only for the text "true" in any case, so a missing or
				// other IS_GROUP value takes the single-resource path.
				boolean isGroup = new Boolean(request.getParameter("IS_GROUP")).booleanValue();
				
				List resourceList = null;
				if(isGroup)
				{
					String dgID = request.getParameter("DEVICE_GROUP_ID");
					logger.log(Level.FINEST, "Given DeviceGroupID for SPM population : "+dgID);
					resourceList = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(new Long(dgID),request);
					// Only a group with exactly one resource gets the credential and managed
					// checks; groups with two or more resources go on without them.
					if(resourceList.size()==1)
					{
						Long resId = (Long) resourceList.get(0);
						Row credentialValidityRow = new Row("NCMCredentialValidity");
						credentialValidityRow.set("RESOURCEID", resId);
						DataObject credentialValidityDO = per.get("NCMCredentialValidity",credentialValidityRow);
						Boolean credVal = (Boolean) credentialValidityDO.getFirstValue("NCMCredentialValidity","VALIDITY");
						
						boolean isManaged = NCMClientUtil.getInstance().isManaged(new Long(resId.longValue()));
						
						if(credVal==null || credVal.booleanValue()==false)
						{
							msgKey = "ncm.CredentialNotGivenFailure";
							isSuccessMsg = false;
							proceedExecution = false;
						}
						// Checked after the credential test, so when both fail the
						// disabled-resource key replaces the credential key.
						if(isManaged==false)
						{
							msgKey = "ncm.ResourceDisabledFailure";
							isSuccessMsg = false;
							proceedExecution = false;
						}
					}
					// For an empty group the size-one block is skipped, so this is the only
					// failure key set.
					if(resourceList.isEmpty())
					{
						msgKey = "ncm.SwitchPortMapperNoDeviceInGroupFailure";
						isSuccessMsg = false;
						proceedExecution = false;
					}
				}
				else
				{
					resourceList = new ArrayList();
					String resourceID = request.getParameter("RESOURCEID");
					logger.log(Level.FINEST, "Given ResourceID for SPM population : "+resourceID);
					
					Row credentialValidityRow = new Row("NCMCredentialValidity");
					// A missing or non-numeric RESOURCEID makes new Long throw
					// NumberFormatException, which the outer catch turns into a failure message.
					credentialValidityRow.set("RESOURCEID", new Long(resourceID));
					DataObject credentialValidityDO = per.get("NCMCredentialValidity",credentialValidityRow);
					Boolean credVal = (Boolean) credentialValidityDO.getFirstValue("NCMCredentialValidity","VALIDITY");
					
					// A null or false VALIDITY leaves the list empty and stops execution; only a
					// true value adds the id.
					if( credVal!=null && credVal.booleanValue())
					{
					 resourceList.add(new Long(resourceID));
					}
					else
					{
						msgKey = "ncm.CredentialNotGivenFailure";
						isSuccessMsg = false;
						proceedExecution = false;
					}
				}
				logger.log(Level.FINEST, "RESOURCEID LIST : "+resourceList);
				if(proceedExecution)
				{
					String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
                    boolean operationInProgress = false;
                    try
                    {
                        // The returned list replaces the one built above, so only the ids it
                        // returns are scanned.
                        resourceList = DeviceMgmtUtils.getInstance().performStatusCheck(resourceList);
                    }
                    catch(Exception ex)
                    {
                        // Any exception here is reported as another operation in progress; it is
                        // handled locally, so population is skipped without reaching the outer
                        // catch.
                        logger.log(Level.WARNING, "Status check failed in ScanSwitchAction as another operation is in progress", ex);
                        msgKey = "ncm.ConfigurationInProgressTryLater";
                        isSuccessMsg = false;
                        operationInProgress = true;
                    }
                    if(!operationInProgress)
                    {
                        SwitchPortMapper.getInstance().populateSwitchPortMapperData(resourceList,loginName);
                    }
					
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in ScanSwitchAction while scanning switch port mapper operation",e);
			isSuccessMsg = false;
			// The key chosen so far, which may still be the success key, is passed through
			// removeSuccessWithFailure so a failure key is shown.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);			
		}	
		
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		
		// The redirect is the same whatever the outcome; only the queued message differs.
		return new ActionForward(WebViewAPI.getRootViewURL(request));

	}
}
