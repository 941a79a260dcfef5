/*
 * Prepares the telnet or SSH login page for one device. It resolves a resource ID from IPADDRESS
 * or from RESOURCEID, and renders a blank page when neither gives one. For a device that is not
 * managed, it sets only MANAGED_STATUS to DISABLED. For a managed device, it sets the hostname,
 * the stored credentials chosen by the device's management protocol, and a carriage-return flag
 * that CLIAction and CLIResultAction read back as APPEND_SPECIAL_CHAR.
 */
package com.adventnet.ncm.client.tools.telnet;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMTelnetLoginViewController extends DefaultViewController
{

    private static Logger logger = Logger.getLogger(NCMTelnetLoginViewController.class.getName());

    public String processPreRendering(ViewContext viewCtx,
                                      HttpServletRequest request,
                                      HttpServletResponse response,
                                      String viewUrl)
    throws Exception
    {
        String resourceId=request.getParameter("RESOURCEID"); 
        
        String ipAddr=request.getParameter("IPADDRESS"); 
        // IPADDRESS takes precedence over RESOURCEID, and the first matching ID is used. An
        // address with no match gives a blank page even when RESOURCEID was supplied.
        if(ipAddr!=null){
            logger.finest("IPADDRESS FOUND --->"+ipAddr);
            
            //Get resourceId for ipAddress 
            List resIdList=NCMCredentialUtil.getInstance().getResourceIdsForIpAddresses(new String[] {ipAddr});
            
            if(resIdList.size()>0){
                Long resIdLong=(Long)resIdList.get(0);
                resourceId=resIdLong.toString();
            }else{
                //RETURN BLANK PAGE
                return super.processPreRendering(viewCtx, request, response, viewUrl);   
            }
            
        }

        if(resourceId==null){
            //RETURN BLANK PAGE
            return super.processPreRendering(viewCtx, request, response, viewUrl);
        }

        // The hostname shown on the page is the device's IP address from the message board.
        String hostName=MessageBoard.getInstance().getIpAddress(new Long(resourceId));

        logger.finest("ResourceId : " + resourceId + " HostName : " + hostName);

        String resourceStatus="ENABLED";

        // An unmanaged device gets only the DISABLED status, with no hostname or credentials.
        if (!NCMClientUtil.getInstance().isManaged(new Long(resourceId)))
        {
            request.setAttribute("MANAGED_STATUS","DISABLED");

            return super.processPreRendering(viewCtx, request, response, viewUrl);
        }

        boolean appendSpecialChar=false;

        NCMLookupUtil.getInstance().getPersistence();

        String personalityName=NCMServerUtil.getPersonality(new Long(resourceId));

        logger.finest("Personality : " + personalityName);

        // Only these three personality names turn on the trailing carriage return for login and
        // commands.
        if (personalityName.equals("FoundrySwitch") || personalityName.equals("3ComSwitch") || personalityName.equals("ProximAccessPoint"))
        {
            appendSpecialChar=true;
        }

        String protocol=request.getParameter("PROTOCOL");
        Long protocolId=null;

        String[] keyArr=null;

        String mgmtProtocol=NCMAudit.getInstance().getMgmtProtocolName(new Long(resourceId));

        // The device's own management protocol picks the credential keys. The longer key list,
        // with port and, for telnet, the login and password prompts, is used only when the
        // requested PROTOCOL matches it. For example, with TELNET management and PROTOCOL=SSH,
        // only the three telnet keys are read and PORT is not set. Any other management protocol
        // leaves keyArr null.
        if (mgmtProtocol!=null)
        {
            if("TELNET".equals(mgmtProtocol)){
                if("TELNET".equals(protocol)){
                    keyArr=new String[]{"TELNET_LoginName","TELNET_Password","TELNET_Prompt","TELNET_RemotePort","TELNET_LoginPrompt","TELNET_PasswordPrompt"};    
                }else{
                    keyArr=new String[]{"TELNET_LoginName","TELNET_Password","TELNET_Prompt"};    
                }
                
            }else if("SSH".equals(mgmtProtocol))
            {
                if("SSH".equals(protocol)){
                    keyArr=new String[]{"SSH_LoginName","SSH_Password","SSH_Prompt","SSH_RemotePort"};    
                }else{
                    keyArr=new String[]{"SSH_LoginName","SSH_Password","SSH_Prompt"};    
                }
            }
            protocolId=NCMServerUtil.getProtocolId(mgmtProtocol);
        }
        else{
            // With no management protocol, only the protocol ID is resolved and no credentials are
            // fetched.
            protocolId=NCMServerUtil.getProtocolId(protocol);
        }

        
        
        NCMCredentialUtil credUtil=null;
        HashMap credentials=null;
        if(keyArr!=null){
            credUtil=NCMCredentialUtil.getInstance();
            // Get Stored credentials
            credentials=credUtil.getNewCredentialValues(new Long(resourceId),protocolId,keyArr);
        }

        request.setAttribute("MANAGED_STATUS",resourceStatus);

        request.setAttribute("HOSTNAME",hostName);

        // Attribute positions follow keyArr order: name, password, prompt, then the optional port
        // and the two login prompts. A length above 4 occurs only with the six telnet keys.
        if(credentials!=null){
            request.setAttribute("LOGINNAME" ,(String)credentials.get(keyArr[0]));
            request.setAttribute("PASSWORD",(String)credentials.get(keyArr[1]));
            request.setAttribute("COMMAND_PROMPT" ,(String)credentials.get(keyArr[2]));
         
            int arrSize=keyArr.length;
            if(arrSize > 3){
                request.setAttribute("PORT",(String)credentials.get(keyArr[3]));
            }
            if(arrSize > 4){
                request.setAttribute("LOGIN_PROMPT", (String)credentials.get(keyArr[4]));
                request.setAttribute("PASSWORD_PROMPT",(String)credentials.get(keyArr[5]));
            }
        }
            
        
        request.setAttribute("APPEND_SPECIAL_CHAR",appendSpecialChar);

        request.setAttribute("PROTOCOL",protocol);
        
        // When autoSSHTelnet is "false", the login name and password set above are blanked, so
        // stored credentials are not pre-filled.
        if (System.getProperty("autoSSHTelnet")!=null && System.getProperty("autoSSHTelnet").equals("false"))
        {
            request.setAttribute("LOGINNAME","");

            request.setAttribute("PASSWORD","");
        }

        



       return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
}
