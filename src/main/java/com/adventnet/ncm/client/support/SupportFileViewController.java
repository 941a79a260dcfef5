/*
 * Backs a support page. processPreRendering reads the LogLevel row of NCMUserInput into the
 * LOG_LEVEL request attribute and adds a fixed log file count. processEvent uploads a support
 * file, with the sender's address and message, through NCMClientUtil. It maps upload failures to
 * distinct message keys and then redirects to the root view.
 */
package com.adventnet.ncm.client.support;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class SupportFileViewController extends DefaultViewController {
	
	private static Logger logger =  Logger.getLogger(SupportFileViewController.class.getName());
	
	/**
	 * Kept as a string, it goes into the request unchanged as LOGFILE_COUNT.
	 */
	private static String LOGFILE_COUNT = "5";
    
    
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String viewUrl)
	throws Exception{
        
        String level ="";

        Criteria cri = new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"LogLevel",QueryConstants.EQUAL);
        // There is no catch here, so a failing LogLevel lookup is thrown out of
        // processPreRendering before the parent is called.
        DataObject levelobject = NCMLookupUtil.getInstance().getPersistence().get("NCMUserInput",cri);
        level = (String)levelobject.getFirstValue("NCMUserInput","PROPERTYVALUE");
        request.setAttribute("LOG_LEVEL",level);
        request.setAttribute("LOGFILE_COUNT",LOGFILE_COUNT);
        
		return super.processPreRendering(viewCtx,request,response,viewUrl);
        
	}
	
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewurl) throws Exception{
		
		String msgKey = "ncm.SendSupportFileSuccess";
		boolean isSuccessMsg = true;
		String ViewType = viewCtx.getModel().getViewName();
		// For the DeployStatus view nothing is uploaded, yet the success message is still added.
		if (!ViewType.equals("DeployStatus"))
		{
			try {
				String supportFile = request.getParameter("uploadfile");
				String fromAddress = request.getParameter("fromAddress");
				String userMessage = request.getParameter("userMessage");
				// A missing message is sent as "NONE", so the upload always receives a value.
				if (userMessage ==null){
					userMessage = "NONE";
				}
				NCMClientUtil.getInstance().uploadFile(supportFile,fromAddress,userMessage);
			
			}catch(IOException ex)	{
				// An IOException whose message contains 413 is reported as a too-large file; every
				// other IOException is reported as a likely proxy problem.
				if(ex.getMessage().indexOf("413")!=-1) {
			 		isSuccessMsg = false;
			 		msgKey = "ncm.SendSupportFileLargeError";
			 		logger.log(Level.INFO,"Upload Failed. The file size is too large to upload.");
				} 	else {
					isSuccessMsg = false;
		 			msgKey = "ncm.SendSupportFileProxySettingsError";
			 		logger.log(Level.INFO,"Upload Failed. The problem could be due to proxy configuration.");
				}	
			}	catch (Exception e) {
				// Failures other than IOException derive the failure key from the success key.
				isSuccessMsg = false;
				msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
				logger.log(Level.INFO,"Upload Failed. Problem occurred in SupportFileUpload "+e.toString());
			}
		}	
		NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
	
		
}
