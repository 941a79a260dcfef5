/*
 * Sends one command per request over a telnet session that CLIAction stored under
 * "cliSession-"+host+"-"+port. The device's reply goes into the "response" attribute as HTML text.
 * Every path forwards to success. With no stored session, no response is set. With no command, the
 * configured prompt is returned. If the send fails, the session is closed and removed and exit is
 * flagged.
 */
package com.adventnet.ncm.client.tools.telnet;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CLIResultAction extends Action
{
    static Logger out = Logger.getLogger(CLIResultAction.class.getName());
    
    public CLIResultAction()
    {
        super();
    }

    
    public ActionForward execute(ActionMapping mapping, ActionForm aForm,
                                 HttpServletRequest  request,
                                 HttpServletResponse aResponse)
    throws Exception
    {
    	out.finest("execute called in CLIResultAction");
        String host = request.getParameter("host");
        String port = request.getParameter("port");
        request.setAttribute("host",host);
        request.setAttribute("port",port + "");
        
        // This must match the flag CLIAction used at login, so that commands get the same trailing
        // carriage return.
        boolean appendSpecialChar = Boolean.valueOf(request.getParameter("APPEND_SPECIAL_CHAR")).booleanValue();
        out.finest("Host : "+host + " Port : "+port + " Special Char : "+appendSpecialChar);

        CLISession cliSession=(CLISession)request.getSession().getAttribute("cliSession-"+host+"-"+port); 
        if(cliSession!=null){
		String message = request.getParameter("command");
		if(message==null){
			request.setAttribute("response",cliSession.getCLIProtocolOptions().getPrompt());
		}
		else{
		        // "exit" only flags the page; the command is still sent to the device.
		        if(message.equals("exit")) {
				     request.setAttribute("exit","true");
				}
				// The carriage return is appended after the exit check, so that check compares the
				// raw command text.
				if(appendSpecialChar){
					message += "\r";
				}
				CLIMessage climessage =new CLIMessage(message);
		            TelnetProtocolOptionsImpl options=cliSession.getCLIProtocolOptions();
		                // The reply is read using the prompt configured at login.
		                climessage.setCLIPrompt(options.getPrompt());
		                climessage.setPromptEcho(false);
		                try{
		                climessage=cliSession.syncSend(climessage);
		                } catch(Exception exception) {
		                	out.throwing("CLIResultAction","execute",exception);
		                	if(cliSession != null) {
		                		cliSession.close();
		                	}
		                	// Clearing the stored session forces a new login through CLIAction.
		                	request.setAttribute("error","Connection lost,Telnet session terminated. Please Relogin");
		                	request.getSession().setAttribute("cliSession-"+host+"-"+port,null);
		                	request.setAttribute("exit","true");
		                	return mapping.findForward("success");
		                 }
		
		                	String result = climessage.getData();
						// Line feeds become <br> so the page shows line breaks; "a\nb" becomes
						// "a<br>b".
						result = result.replaceAll("\n","<br>");
		                out.finest("\nresponse \n "+result);
		
		                  request.setAttribute("response",result);
                  }
        }
	return mapping.findForward("success");  
  }
}
