/*
 * Checks which of the devices named by RESOURCEID answer SNMP through a global SNMP profile, and
 * picks a result message from that. Each id is first mapped to an IP address through MessageBoard.
 * For OPERATIONTYPE UPDATE_SYSLOCATION_DESCRIPTION, each address is probed with fixed timeout and
 * retry values. The reachable addresses are collected, but only their count decides the message.
 * Any exception in the probing phase produces the failure message and marks the transaction for
 * rollback.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMUpdateSysLocationAndDescriptionAction extends TxnAction {
    /**
     * Uses NCMResourceAction's class name, so this class logs under that logger.
     */
    private static Logger logger = Logger.getLogger(NCMResourceAction.class.getName());
    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String msgKey = "";
        String [] stringArr= request.getParameterValues("RESOURCEID");
        // With no RESOURCEID values nothing is probed, so, when a profile exists, the request ends
        // with the devices-not-reachable message.
        if (stringArr == null) {
            stringArr = new String[0];
        }
        Long [] resourceIdArr=getLongArray(stringArr);
        logger.finest("ResourceId :"+" coming here.....");
        ArrayList ipAddressList= new ArrayList();
        for(int i=0;i<resourceIdArr.length;i++)
        {
            // These address lookups run before the try block, so an exception here is not turned
            // into the failure message.
            ipAddressList.add(MessageBoard.getInstance().getIpAddress(new Long(resourceIdArr[i].longValue())));
         }
        String operationType = request.getParameter("OPERATIONTYPE");
        logger.finest("ResourceId : coming here....."+ Arrays.asList(resourceIdArr) + " OperationType:"+operationType);

        boolean isSuccessMsg = true;
        try 
        {
            // Any other operation type leaves msgKey empty and still reports it as a success
            // message.
            if (operationType.equals("UPDATE_SYSLOCATION_DESCRIPTION")) 
            {
                DataObject drCSpecDO = DiscoveryUtil.getInstance().getDataRetrievalConnectionSpecDO();
		    // Without a data-retrieval SNMP profile no device is probed at all.
		    if (drCSpecDO.isEmpty()) {
		        msgKey = "ncm.mid.noSNMPProfileAvailable";
		    } 
		    else 
		    {
			HashMap snmpValueMap=new HashMap();
			// Passed as strings in the map under TIMEOUT and RETRIES for every probe below.
			String timeout="2000";
			String retries="2";
			snmpValueMap.put("TIMEOUT",timeout);
			snmpValueMap.put("RETRIES",retries);
                        ArrayList final_ResourceList= new ArrayList();
	                for(int i=0;i<ipAddressList.size();i++)	
                        {  
                            String ipAddress=(String)ipAddressList.get(i);
                            // A null result counts the device as unreachable and is only logged at
                            // FINEST.
                            DataObject dobj=DiscoveryUtil.getInstance().getSupportedGlobalSnmpCSpecDO(ipAddress,snmpValueMap);
                            if(dobj == null)
                            { 
                               logger.log(Level.FINEST,"The device --"+ipAddress+" is not reachable so returning");
                            }
                            else
                            {
                              final_ResourceList.add(ipAddress); 
                            }     
				
                        }
			// One reachable device is enough: three addresses with one answering still gives the
			// success message.
			if (final_ResourceList.size() > 0) 
			{
			    msgKey = "ncm.mid.UpdateSysLocationDescriptionSuccessfully";
			} 
			else 
			{
			    msgKey = "ncm.mid.DevicesNotReachable";
			}
		    }
            }    
        } 
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating SysLocation and Description", e);
            msgKey="ncm.mid.UpdateSysLocationDescriptionFailure";
            isSuccessMsg = false;
            NCMClientUtil.markTransactionForRollback();
        }
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

    /**
     * Same parsing as NCMResourceAction.getLongArray; a non-numeric id throws
     * NumberFormatException.
     */
    public Long [] getLongArray(String[] rid)
    {
        Long [] longArr = new Long[rid.length];
        for(int i=0;i<rid.length;i++)
        {
            longArr[i]=new Long(rid[i]);
        }
        return longArr;
    }    

}
