/*
 * A Struts action that imports devices from an uploaded file. It validates the file, checks the
 * license for the number of devices found, and hands the parsed content to AddResource to add
 * asynchronously. Demo users and every outcome end with a forward to the root view, and the result
 * is reported as a message key.
 */
package com.adventnet.ncm.client.manualaddition;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;

/**
 * <p>  Action for
 * Import Device Action . This Action is called to import
 * the devices from the uploaded file</p>
 *
 */

public class ImportDevicesAction extends Action {
	//To log the output
	private static Logger logger = Logger.getLogger(ImportDevicesAction.class.getName());

	/**
	 * Demo users are refused before the upload is read.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws
	Exception {
		String msgKey = "ncm.ImportDeviceSuccess";         //No I18N  
		boolean isSuccessMsg = true;

		if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
			NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		try {

			AddResource addResourceUtil = AddResource.getInstance();
			DynaActionForm imageForm = (DynaActionForm) form;
			Map params = imageForm.getMap();
			// The uploaded file arrives in the IMPORT_DEVICES_FILE_CONTENT form field.
			FormFile formFile = (FormFile) params.remove("IMPORT_DEVICES_FILE_CONTENT"); //No I18N
			InputStream fileContents = formFile.getInputStream();

			// Validation comes first so that the device count it reports in DEVICE_COUNT can drive
			// the license check; the parsed rows are under FILE_CONTENT.
			HashMap map = addResourceUtil.validateImportDevicesFile(fileContents);
			int devicecount = (Integer) map.get("DEVICE_COUNT");
			// The license is checked for the whole count before any device is added, so a failure
			// here adds none of them.
			DeviceMgmtUtils.getInstance().doLC(devicecount);
			addResourceUtil.addResourcesAsync( (LinkedList) map.get("FILE_CONTENT") );

			// On success the message is also added for the popup window, and it is added again by
			// the addMsg call after the try.
			NCMClientUtil.addMessagesForPopupWindowScenario(msgKey, isSuccessMsg, request);           	
		} catch (NCMException ncme) {
			logger.log(Level.SEVERE,"Exception in ManualResource Creation ",ncme);                      //No I18N
			isSuccessMsg = false;
			// Code 10004 selects the license-failure key and 10006 the invalid-file key; any other
			// code turns the success key into its failure form.
			if (ncme.getErrorCode() == 10004) {
				logger.log(Level.SEVERE,"License check issue");            //No I18N
				msgKey = "ncm.LicenseCheckFailure";               //No I18N
			}else if(ncme.getErrorCode() == 10006){
				logger.log(Level.SEVERE,ncme.getMessage());                //No I18N
				msgKey = "ncm.InvalidDeviceImportFile";            //No I18N
			}else{
				logger.log(Level.SEVERE,ncme.getMessage());                    //No I18N
				logger.log(Level.FINEST,"Exception during ImportDevice ",ncme);        //No I18N
				msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in ImportDevice ",e);            //No I18N
			isSuccessMsg = false;
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
		}
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		// Every path, including success, forwards back to the root view.
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
