package com.adventnet.ncm.client.configtemplates.preview;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.devicemgmt.executor.NCMConfigurationExecutor;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 *This ViewController is used when a particular resource is selected and
 * draft is to be created for that resource.
 */
 
public class NCMConfPreviewViewController extends DefaultViewController {
	
	private static Logger logger = Logger.getLogger(NCMConfPreviewViewController.class.getName());
	private final String downloadRunningConfigOperationName = "UploadRunningConfig";
	
	/**
     * This method will be invoked before render() method is called.
     *
     */
	@Override
	public String processPreRendering(ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
	{
		// A missing or non-numeric RESOURCEID makes new Long throw NumberFormatException, and it
		// propagates out of this method before any view rendering happens.
		Long resourceId = new Long(request.getParameter("RESOURCEID"));
		
		//To get the draft details associated with the resourceId
		DataObject draftNameObject = NCMClientUtil.getInstance().getDraftNameDetails(resourceId);
		
		// The draft details for this resource are handed to the rendered view through the
		// DRAFTNAME request attribute.
		request.setAttribute("DRAFTNAME",draftNameObject);
		
		logger.log(Level.FINEST,"process PreRendering called in NCMConfPreviewViewController.java");
		
		return super.processPreRendering(viewCtx,request, response, viewUrl);
		
	}// end of processPreRendering
	
	/**
     * Optionally saves the configuration as a new draft, uploads it to the
     * device as the running configuration, records an audit entry and
     * forwards to the root view.
     */
	 public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType)
                                  throws Exception
	 {
		logger.log(Level.FINEST,"processEvent called in NCMConfPreviewViewController");
		
		String resourceIdStr = request.getParameter("RESOURCEID");
		logger.log(Level.FINEST,"Resource Id : "+resourceIdStr);
		Long resourceId = new Long(resourceIdStr);
	
		String msgKey = request.getParameter("MSG_KEY");

		boolean isSuccessMsg = true;
		
		logger.log(Level.FINEST,"Message Key is : "+msgKey);
		
		String configContents = request.getParameter("CONFIG_CONTENTS");
		
		String newViewName = request.getParameter("NEW_VIEW");
		logger.log(Level.FINEST,"New View : "+newViewName);
		
		//To get the user whose logged in
		String loginName = request.getUserPrincipal().getName();
		
		//To update and save the config changes as draft
		String saveAsDraft = request.getParameter("SAVEAS_DRAFT");
		logger.log(Level.FINEST,"Save as Draft : "+saveAsDraft);
                        
		// The draft check-in happens before the upload and outside its try block. If the check-in
		// throws, the upload and the audit record are both skipped. A draft that was checked in
		// stays even if the upload later fails. A null CONFIG_CONTENTS throws here when a draft is
		// requested.
		if(saveAsDraft != null && saveAsDraft.equals("true")) 
		{
			String draftName = request.getParameter("DRAFT_NAME");
			logger.log(Level.FINEST,"Draft Name : "+draftName);
			
			String annotation = request.getParameter("ANNOTATION");
			logger.log(Level.FINEST,"Annotation : "+annotation);
			
			logger.log(Level.FINEST,"Creating new Draft");
			//To create new draft and check in it
			DraftUtils.getInstance().checkInNewDraft(resourceId,draftName,loginName,annotation,configContents.getBytes());
		}
		String opDisplayName = request.getParameter("OP_DISPLAY_NAME");
		String opSuccessMsg = request.getParameter("OP_SUCCESS_MESSAGE");
		String opFailureMsg = request.getParameter("OP_FAILURE_MESSAGE");
		
		logger.finest("Operation Display Name : " + opDisplayName);
		logger.finest("Operation Success Message : " + opSuccessMsg);
		logger.finest("Operation Failure Message : " + opFailureMsg);
		
		// The result starts as success; only the catch block below switches it, along with the
		// audit text, to failure.
		String opResult = "SUCCESS";
		String auditMsg = opSuccessMsg;
                        
		try
		{			
			//To send the updated configuration to the device
			NCMConfigurationExecutor configurationExecutor = NCMConfigurationExecutor.getInstance();
			// Device configurations may hold credentials, so only the size is logged
			logger.finest("Configuration File Contents length : " + (configContents == null ? 0 : configContents.length()));
			
			// getBytes uses the platform default charset. A null CONFIG_CONTENTS throws inside
			// this try, so it is reported and audited as a failed upload.
			configurationExecutor.uploadConfig(resourceId, downloadRunningConfigOperationName, configContents.getBytes());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while downloading config ",e);
			isSuccessMsg = false;
			// On failure, the message key is passed through removeSuccessWithFailure and the
			// message is later added with isSuccessMsg false.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			
			opResult = "FAILURE";	
			auditMsg = opFailureMsg;
		}
		finally
		{
			//To add audit record
			NCMAudit.getInstance().addOperationAuditRecord(
				resourceId, opDisplayName, opResult, loginName, auditMsg);
		}

		// To add the message
		NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
		
		//To update the DynamicContentArea
		DynamicContentAreaAPI.updateDynamicContentArea(request, newViewName, null, null, null, false, false);

		// Whatever the upload result, the dynamic area is switched to NEW_VIEW and the response
		// forwards to the root view.
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}//end of processEvent
	
}//End of NCMConfPreviewViewController
