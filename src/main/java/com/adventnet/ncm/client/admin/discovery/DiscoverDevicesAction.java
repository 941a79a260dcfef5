/*
 * Reads an uploaded host file and schedules a discovery task for the devices it lists. It calls
 * DeviceMgmtUtils.doLC(1), saves the SNMP timeout and retry values, then reads the file line by
 * line, resolving each entry to an IP address and building a comma-joined task name. The addresses
 * are registered with the MessageBoard singleton as an INPROGRESS task, and the generated TASKID
 * is linked to the same SNMP values before handleStateInfo is called. Error codes 10004, 10017 and
 * 10019, or NCMClientUtil, choose the message key, and a created task switches the content area to
 * its status view.
 */
package com.adventnet.ncm.client.admin.discovery;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.persistence.DataObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;

public class DiscoverDevicesAction
    extends TxnAction
{
	private static Logger logger = Logger.getLogger(DiscoverDevicesAction.class.getName());

    public ActionForward executeInTxn(
                                     ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	logger.log(Level.FINEST,"executeInTxn called in DiscoverDevicesAction");
    	// The key starts as a success key, and the final block adds no message for a key still
    	// ending in Success. So a scheduled discovery reports nothing unless an error replaced
    	// this key.
    	String msgKey = "ncm.discoveryScheduledSuccess";
    	boolean isSuccessMsg = true;
        // This stays null unless a task row was created, and the status view is loaded only when
        // it is set.
        Long taskId= null;
        // This is set only for a host-file entry that does not resolve, and it supplies the bad
        // token as the message argument.
        Object[] values = null;
        try {

        	MessageBoard messageBoardObj=MessageBoard.getInstance();
        	
        	DeviceMgmtUtils.getInstance().doLC(1);
        	
        	String timeout = request.getParameter("TIMEOUT"); 
        	String retries = request.getParameter("RETRIES");
            // The same raw timeout and retries strings also go into snmpValueMap, so they can be
            // attached to the task id once it exists.
            DiscoveryUtil.getInstance().updateDiscoverySnmpInteractionSettings(timeout, retries);
            HashMap snmpValueMap = new HashMap(); 
            snmpValueMap.put("TIMEOUT",timeout); 
            snmpValueMap.put("RETRIES",retries);

        	BufferedReader br = null;
        	ArrayList discoveryList = new ArrayList();
            StringBuilder discoveryTaskName = new StringBuilder();
            try {
                DynaActionForm discoveryForm = (DynaActionForm)form;

                Map params = discoveryForm.getMap();
                // Removing the upload takes it out of the form's map. A form without
                // HOST_FILE_CONTENTS fails on getInputStream, and the catch below reports that as
                // error 10019.
                FormFile formFile = (FormFile)(params.remove("HOST_FILE_CONTENTS"));
                InputStream fileContents = formFile.getInputStream();

                br = new BufferedReader(new InputStreamReader(fileContents));
                String entries = br.readLine();
                StringTokenizer strTok = null;
                String nextToken = null;
                String ipAddress = null;
		        
                while(entries != null) {
                    entries = entries.trim();
                    // Blank lines and lines starting with # are skipped as comments.
                    if( entries.length() == 0 || entries.startsWith("#") ) {
                        entries = br.readLine();
                        continue;
                    }
                    strTok = new StringTokenizer(entries);
                    nextToken = strTok.nextToken().trim();

                    if( nextToken.length() > 0 ) {
                        try { // checking for valid ip address
                            ipAddress = com.adventnet.ncm.deviceconfig.util.DiscoveryUtil.getInstance().getIpAddress(nextToken);
                        } catch(UnknownHostException uhe) { //not resolvable, checking by last column
                            while(strTok.hasMoreTokens()) { //getting the last column which can be separated by space or tab
                                nextToken = strTok.nextToken().trim();
                            }
                            try {
                                ipAddress = com.adventnet.ncm.deviceconfig.util.DiscoveryUtil.getInstance().getIpAddress(nextToken);
                            } catch(UnknownHostException u) {
                                logger.finest("Unknown host error while reading host file: "+uhe.getMessage());
                                // An entry that resolves by neither column aborts the whole file.
                                // The key and the offending token are recorded, then the exception
                                // is rethrown so no task is created.
                                msgKey = "ncm.discoveryUnknownHostInFileFailure";
                                isSuccessMsg = false;
                                values = new Object[]{nextToken};
                                throw uhe;
                            }
                        }
                        // The task name gets whichever token resolved, so lines "a" and "b" build
                        // the name "a,b". Repeated entries are added again.
                        discoveryList.add(ipAddress);
                        if(discoveryTaskName.length() == 0) {
                            discoveryTaskName.append(nextToken);
                        }
                        else {
                            discoveryTaskName.append(",");
                            discoveryTaskName.append(nextToken);
                        }
                    }
                    entries = br.readLine();
                }
            } catch(Exception e) {
                // UnknownHostException passes through unchanged, so the outer catch keeps the
                // unknown-host key and values. Any other read error becomes code 10019.
                if (e instanceof UnknownHostException) {
                    throw e;
                }
                logger.log(Level.SEVERE, "Exception while accessing the input file stream", e);
                throw new NCMException("Error while reading the specified file to load host/ip list", 10019); //NO I18N
            } finally {
                try {
                    // Errors from closing are swallowed so they do not replace the exception
                    // already being thrown.
                    br.close();
                } catch(Exception e){}
                br = null;
            }
        	logger.finest("The specified file has been successfully loaded, valid device count in the list "+discoveryList.size());

            logger.finest("Discovery list is : "+ discoveryList);
            // A file holding only blank and # lines reaches here with an empty list and becomes
            // error 10017.
            if(discoveryList.size() == 0) {
                throw new NCMException("No valid devices found in the host file", 10017); //NO I18N
            }
        	String discoveryTaskNameStr = discoveryTaskName.toString();

            // The result is treated as a DataObject holding the new NCMDiscoveryTask row, and the
            // generated TASKID is read from it.
            Object obj=messageBoardObj.addDiscoveryTaskInfo(discoveryTaskNameStr, discoveryList,"INPROGRESS");
            taskId = (Long)((DataObject)obj).getFirstValue("NCMDiscoveryTask","TASKID");
            // The SNMP settings are stored under the task id before handleStateInfo receives the
            // task DataObject.
            messageBoardObj.setSnmpPropertiesInMemory(taskId, snmpValueMap);
        	messageBoardObj.handleStateInfo((DataObject)obj);
        	
         }catch(NCMException ncme) {
            logger.log(Level.SEVERE, "Exception in discovery ", ncme);
            isSuccessMsg =false;
            // Error codes choose the key: 10004, 10017 and 10019 get their own keys, and any other
            // code turns the Success key into its failure form.
            if(ncme.getErrorCode() == 10004) {
            	logger.log(Level.SEVERE, "License check issue");
                msgKey="ncm.LicenseCheckFailure";
            }
            else if (ncme.getErrorCode() == 10017) {  //invalid host file list
                logger.log(Level.SEVERE, ncme.getMessage());
                msgKey="ncm.invalidDiscoveryHostFile";
            }
            else if (ncme.getErrorCode() == 10019) {  //invalid file to read from
                logger.log(Level.SEVERE, ncme.getMessage());
                msgKey="ncm.hostFileReadFailure";
            }
            else {
                logger.log(Level.SEVERE, ncme.getMessage());
                logger.log(Level.FINEST, "Exception while executing discovery load from file option ", ncme);
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while starting auto-discovery process", e);
            isSuccessMsg =false;
            // A key derived from the exception takes precedence. Otherwise a key still ending in
            // Success is converted, while a key already set, such as the unknown-host one, is
            // kept.
            String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
            if (str != null)
            {
                msgKey = str;
            }
            else if(msgKey.endsWith("Success"))
            {
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            }
            // Only this general branch marks the transaction for rollback.
            NCMClientUtil.markTransactionForRollback();
        }

                
        // A message with arguments is always added, while an argument-free message is added only
        // when its key no longer ends in Success.
        if(values == null) {
        	if(!msgKey.endsWith("Success")) {
                NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
            }
        } else {
        	NCMClientUtil.addMsg(msgKey, values, isSuccessMsg, request);
        }

        // The TASKID is passed as a parameter string, for example "&TASKID=42", so the status view
        // shows the newly created task.
        if(taskId != null) {
            String viewToLoad = "NCMAutoDiscoveryStatusView";
            String params = "&TASKID="+taskId.toString();
            com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI.updateDynamicContentArea(request,viewToLoad,viewToLoad,null,params,false,false);
        }
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
