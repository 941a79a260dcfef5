package com.adventnet.ncm.client.admin.discovery;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * AssociateCredentialsAction which opens the credential view for the discovered
 * devices that are present in the inventory.
 * 
 */
public class AssociateCredentialsAction extends Action{
    
    private static Logger logger = Logger.getLogger(AssociateCredentialsAction.class.getName());
    
    public AssociateCredentialsAction ()
    {
    }
    /**
     * Sends a response pointing to the credential view for the resources matching
     * the given IP addresses, or a failure message when none of them are in the inventory.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        String msg = "None of the devices are added in the inventory";
        boolean isSuccessMsg = false;
        try
        {
            String ipaddresses[] = request.getParameterValues("IPADDRESS");
            // The returned list holds only resources that are already in the inventory. An empty
            // list means none of the requested addresses matched.
            List resourceIds = NCMCredentialUtil.getInstance().getResourceIdsForIpAddresses(ipaddresses); 
            if(resourceIds.size() > 0 )
            {
                String url ="NCMResourceCredentialView.cc?" ;
                Iterator itr = resourceIds.iterator();
                while(itr.hasNext()){
                    // Each id becomes a repeated RESOURCEID parameter with a trailing '&'. For
                    // example, ids 5 and 9 give
                    // "NCMResourceCredentialView.cc?RESOURCEID=5&RESOURCEID=9&".
                    url = url + "RESOURCEID="+((Long)itr.next()).toString()+"&";
                }
                isSuccessMsg = true;
                msg ="";
                return (WebViewAPI.sendResponse(request, response,isSuccessMsg,msg,null,url));
            }
                   }catch(Exception exp){
                       // Any exception is logged and execution falls through to the failure
                       // response below.
                       logger.log(Level.SEVERE,"Exception while invoking credential screen from discovery",exp);
                   }
                   // Reached on an empty match or an exception, and msg still holds the default
                   // failure text.
                   return (WebViewAPI.sendResponse(request, response,isSuccessMsg,msg,null));
    }

}
