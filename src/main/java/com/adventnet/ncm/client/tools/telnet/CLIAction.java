/*
 * Opens and closes interactive telnet connections for the web terminal. An open CLISession is kept
 * in the HTTP session under "cliSession-"+host+"-"+port, so one browser session holds at most one
 * connection per host and port pair. CLIResultAction looks up the same key to send commands. With
 * no stored session, the action either shows the form or, when submit=true, builds telnet options
 * from the request, opens the connection and stores it. With a stored session, connection=close
 * closes it and removes it. Otherwise the request forwards to success.
 */
package com.adventnet.ncm.client.tools.telnet;

import com.adventnet.cli.CLIResourceManager;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.ncm.util.NCMServerUtil;

import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CLIAction extends Action
{
    static Logger out = Logger.getLogger(CLIAction.class.getName());
    
    public CLIAction()
    {
        super();
    }

    
    public ActionForward execute(ActionMapping mapping, ActionForm aForm,
                                 HttpServletRequest  request,
                                 HttpServletResponse aResponse)
    throws Exception
    {
        out.finest("execute called in CLIAction");
        
        // Demo mode refuses the operation before any parameter is read.
        if(NCMServerUtil.IS_DEMO) {	
        	throw new Exception("OPERATION NOT PERMITTED IN DEMO VERSION");
        }
        
        String host = request.getParameter("host");
        String port = request.getParameter("port");

        request.setAttribute("host",host);
        request.setAttribute("port",port + "");
        
        String sub;
        // Boolean.valueOf is true only for "true" in any case; a missing parameter gives false.
        boolean appendSpecialChar = (Boolean.valueOf(request.getParameter("APPEND_SPECIAL_CHAR")).booleanValue());
       
        out.finest("CLIAction ... Host : "+host + " Port : "+port + " Special Char : "+appendSpecialChar);
        
        // This key format must match the one in CLIResultAction, or commands will not find the
        // session.
        CLISession cliSession=(CLISession)request.getSession().getAttribute("cliSession-"+host+"-"+port);
        if(cliSession==null){
        	sub = request.getParameter("submit") ;
        	// Without submit=true and with no open session, the login form is shown again.
        	if(sub==null||!sub.equals("true")) 
        		{
        		return mapping.findForward("form");
        		}
        	else {
        		CLIResourceManager.getInstance().setSystemWideMaxConnections(0);
                CLIResourceManager.getInstance().setMaxConnections(0);    
                
        		TelnetProtocolOptionsImpl options=new TelnetProtocolOptionsImpl();
        		options.setRemoteHost(host);
        		options.setRemotePort(Integer.parseInt(port));
        		// When the flag is set, a carriage return is appended to the login name and to the
        		// password.
        		if(appendSpecialChar){
        		    options.setLoginName(request.getParameter("name")+"\r");
                } else {
                    options.setLoginName(request.getParameter("name"));
                }
                String password = request.getParameter("password");
                // The password and both login prompts are set only when supplied. The command
                // prompt is always set, even when it is null.
                if(password != null){
             	  if(appendSpecialChar) {
                         options.setPassword(password+"\r");
             	  } else {
                         options.setPassword(password);
             	  } 
               } 
                String loginprompt = request.getParameter("loginprompt");
                if(loginprompt != null){
             	   options.setLoginPrompt(loginprompt);
            	}
                String passwordprompt = request.getParameter("passwordprompt");
                if(passwordprompt!=null){
             	   options.setPasswdPrompt(passwordprompt);
                }
                
                options.setPrompt(request.getParameter("prompt"));
                
                
                
                try{
            		cliSession=new CLISession(options,false);
            		cliSession.setTransportProviderClassName("com.adventnet.cli.transport.TelnetTransportImpl");
            		
					// Each property pairs prompt-like text with a value. "--More-- " gets a single
					// space, and the other three entries get empty text.
					Properties properties = new Properties();
					properties.setProperty(">","");
					properties.setProperty(":","");
					properties.setProperty("#","");
					properties.setProperty("--More-- "," ");
					cliSession.setCLIPromptAction(properties);  
					
					

					cliSession.setIgnoreSpecialCharacters(true);
            		cliSession.open();
            	}catch(Exception exception){
            		out.throwing("CLIAction","execute",exception);
                	if(cliSession!=null){ 
                		cliSession.close();
                		cliSession=null;
                	}
                		request.setAttribute("error","Unable to Connect");
                		
                		return mapping.findForward("error");
                	
                }
            	// The session is stored only after open succeeded.
            	request.getSession().setAttribute("cliSession-"+host+"-"+port,cliSession);
        	}
        }
        else{
        	
        	// With a stored session and no connection=close, the request falls through to success
        	// and the connection stays open.
        	String close = request.getParameter("connection") ;
        	out.finest("close " + close);
        	if(close != null && close.equals("close")) {
            	try {
            		if(cliSession != null) {
            			cliSession.close();
            		}
            		// Setting a session attribute to null removes it, so the next request for this
            		// host and port sees no session and shows the form.
            		request.getSession().setAttribute("cliSession-"+host+"-"+port,null);
            		request.setAttribute("response","Session closed");
            		out.info("Sesssion closed");
            	} catch (Exception exception) {
					request.setAttribute("error","Error: Unable to  close");
					out.warning("Error: Unable to close CLI Session");
					out.throwing("CLIAction",exception.getMessage(),exception);
            	}
        		return mapping.findForward("form");
        	}
        }
       return mapping.findForward("success");
     }
}
