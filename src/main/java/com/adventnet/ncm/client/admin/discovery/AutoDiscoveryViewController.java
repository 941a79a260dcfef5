/*
 * Shows the discovery form and starts discovery tasks. Before rendering, it places the current
 * discovery settings and the shared profiles flagged as SNMP into the request. On an event it
 * turns away demo users and saves the SNMP timeout and retries. It then resolves the device list
 * from either a host list or an address range and records a new INPROGRESS task through
 * MessageBoard. The SNMP values are stored in memory against the task id, and the task is passed
 * to handleStateInfo. A failure marks the transaction for rollback and switches to a failure
 * message key. The outcome is posted as a message, and whenever a task id was obtained, the status
 * view for that task is loaded into the content area.
 */
package com.adventnet.ncm.client.admin.discovery;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.nms.topo.discovery.wf.network.task.NetworkDiscoveryStartTask;
import com.adventnet.persistence.DataObject;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * AutoDiscoveryViewController which will discover devices based on the conditions of 
 * discoverybyname, discoverybyipaddress and discoverybyipaddressrange.
 * 
 */
public class AutoDiscoveryViewController extends TxnViewController { 
    
    private static Logger logger = Logger.getLogger(AutoDiscoveryViewController.class.getName());
    
    /**
     * This method invoked before rendering. This has been overridden to inject the discovery
     * settings and the SNMP profiles into the request.
     */
    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
    {
        logger.log(Level.FINEST,"processPreRendering called in AutoDiscoveryViewController");
        HashMap settings = DiscoveryUtil.getInstance().getDiscoverySettings();
        logger.finest("Current Discovery Settings is : "+settings);
        request.setAttribute("DISCOVERY_SETTINGS",settings);
        // Only shared profiles whose ISSNMPPROFILE is true are loaded for the form.
        Criteria criteria = new Criteria(new Column("NCMSharedProfile","ISSNMPPROFILE"),new Boolean(true),QueryConstants.EQUAL);
        DataObject snmpProfileDO = NCMLookupUtil.getInstance().getPersistence().get("NCMSharedProfile", criteria);
        request.setAttribute("SNMP_PROFILES_DO",snmpProfileDO);
        return super.processPreRendering(viewCtx, request, response, viewUrl); 
    }
    
    
    /**
     * <p>Starts a discovery task for the requested host(s) or address range
     * and shows its status view.
     *
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request,
            HttpServletResponse response, String eventType) throws Exception {
        new NetworkDiscoveryStartTask();
       
        logger.log(Level.FINEST,"processEvent called in AutoDiscoveryViewController");
        MessageBoard messageBoardObj = MessageBoard.getInstance();
        // Precondition: the request has an authenticated principal. Demo accounts get a
        // restriction message and the root view before any setting is saved or any task is
        // created.
        if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
            NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }
        // The key starts as the success key, and the failure paths below rewrite it.
        String msgKey = "ncm.discoveryScheduledSuccess";//NO I18N
        boolean isSuccessMsg = true;
        Object[] values = null;
        Long taskId = null;
        try{
            // Placed inside the try, so an exception here is handled like any other start failure.
            DeviceMgmtUtils.getInstance().doLC(1);
            String timeout = request.getParameter("TIMEOUT");
            String retries = request.getParameter("RETRIES");
            // The same raw timeout and retries strings are also kept in snmpValueMap, to be tied
            // to the new task below.
            DiscoveryUtil.getInstance().updateDiscoverySnmpInteractionSettings(timeout,retries);
            HashMap snmpValueMap = new HashMap();
            snmpValueMap.put("TIMEOUT",timeout);
            snmpValueMap.put("RETRIES",retries);
            //get discovery type and the host(s) or address range from request    
            String discType = request.getParameter("DISC_TYPE");
            List discoverDevicesList =null;
            String discoverTaskName="";
            // Precondition: DISC_TYPE is present. A value other than the two handled here leaves
            // the device list null and the task name empty, and the task is still added with them.
            if (discType.equals("SINGLE_DEVICE")){
                String hostIPList = request.getParameter("HOST");
                logger.finest("Discovering Device(s) : "+hostIPList);
                try{                  
                discoverDevicesList = DiscoveryUtil.getInstance().getIPAddresses(hostIPList);
                discoverTaskName=hostIPList;
                }
                catch(UnknownHostException uhe){
                    // The key and the host detail are set before rethrowing so that the outer
                    // catch keeps them. This key does not end in "Success", so only a key from
                    // getErrorKeyForConfigOperationFailure can replace it, and values are still
                    // passed along.
                    msgKey = "ncm.discoveryUnknownHostFailure";
                    isSuccessMsg = false;
                    values = new Object[]{uhe.getMessage()};
                    throw uhe;
                }
            }
            else if (discType.equals("ADDR_RANGE")){
                String startAddr = request.getParameter("START_ADDR");
                String endAddr = request.getParameter("END_ADDR");
                discoverDevicesList = messageBoardObj.getDiscoverDeviceRange(startAddr,endAddr);
                discoverTaskName=startAddr+" To "+endAddr;
            }
            
            DataObject dobj =messageBoardObj.addDiscoveryTaskInfo(discoverTaskName,discoverDevicesList,"INPROGRESS");
            
            // taskId is set once the task record exists, so if a later step fails, the status view
            // below still opens for this task.
            taskId = (Long)dobj.getFirstValue("NCMDiscoveryTask","TASKID");
            
            messageBoardObj.setSnmpPropertiesInMemory(taskId,snmpValueMap);
            // Runs after the SNMP values have been stored against taskId.
            messageBoardObj.handleStateInfo(dobj);
        }catch(Exception e){
            logger.log(Level.INFO,"Exception while starting auto-discovery process",e);
            isSuccessMsg=false;
            String errorKey = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
            if(errorKey != null){
                msgKey = errorKey;
            }
            else if (msgKey.endsWith("Success")){
                // Used only when there is no specific error key and the key is still the success
                // key.
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            }
            // Marking the rollback instead of rethrowing lets the method still post the message
            // and return a forward.
            NCMClientUtil.markTransactionForRollback();
        }
        
        // Only the unknown-host path sets values, so only that outcome adds a message with arguments.
        if(values!=null){
            NCMClientUtil.addMsg(msgKey,values,isSuccessMsg,request);
        }
        else{
            NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
        }
        if(taskId!=null){
            String viewToLoad = "NCMAutoDiscoveryStatusView";
            // The status view's controller reads this as its TASKID parameter.
            String params = "&TASKID="+taskId.toString();//No NLS
            DynamicContentAreaAPI.updateDynamicContentArea(request, viewToLoad, viewToLoad,null,params,false,false);
        }
        
        // Every non-demo path ends here, after the message has been posted.
        return new ActionForward(WebViewAPI.getRootViewURL(request));
        
    }
}
