package com.adventnet.ncm.client.download;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a view controller for downloading configuration file.
 */
public class DownloadViewController extends DefaultViewController {
	static private Logger logger = Logger.getLogger(DownloadViewController.class.getName());

	/**
	 * This method prepare for tab selection for download configuration file
	 * according to the number of devices selected.
	 *
	 * @param viewCtx - ViewContext for the concerned view
	 *
	 * @param request - HttpServletRequest
	 *
	 * @param response - HttpServetResponse
	 *
	 * @return String - viewUrl
	 *
	 * @exception Exception
	 */
	@Override
    public String processPreRendering(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String viewUrl) throws Exception {
        List resourceids = null;
		String dg_id = request.getParameter("DEVICE_GROUP_ID");
		// Without a device group, the ids come from RESOURCEID. With a group, only the group's
		// devices associated with this user are used.
		if(dg_id==null) {
			logger.log(Level.INFO,"This is not a DeviceGroup download.");
        	resourceids = getAsList(request.getParameterValues("RESOURCEID"));
		}
		else {
			logger.log(Level.INFO,"This is a DeviceGroup download.");
			resourceids = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(new Long(dg_id),request);
		}
		try {
			List resourceNameList = NCMCredentialUtil.getInstance().getResourceNames(resourceids);
			String display = (String)request.getAttribute("DOWNLOADDISPLAYTAB");
			request.setAttribute("RESOURCENAMELIST",resourceNameList);
			// If a tab was already chosen for this request, it is kept, though the resource names
			// are still refreshed.
			if(display!=null) {
				logger.log(Level.FINEST,"Download display view - {0} - is loaded already. So returning as such.",display);
				return super.processPreRendering(viewCtx,request,response,viewUrl);
			}
		} 
		catch(Exception ex){
			logger.log(Level.SEVERE,"Unable to fetch resource names for the download view.",ex);
		}
		setTabInfoInRequest(request,resourceids);
		return super.processPreRendering(viewCtx,request,response,viewUrl);
	}
	/**
	  * calls get the download display view i.e., single device/multiple device download view.
	  * @param request HttpServletRequest set the request attribute DOWNLOADDISPLAYTAB.
	  * @exception Exception
	*/
	public void setTabInfoInRequest(HttpServletRequest request,List resourceids)throws Exception{
		// Exactly one device selects the single-device tab and more than one selects the
		// multi-device tab. An empty list sets no tab.
		if(resourceids.size() == 1) {
			String tab = "NCMDownloadSingleDeviceTab";
			request.setAttribute("DOWNLOADDISPLAYTAB",tab);
			logger.log(Level.FINEST,"Selected Tab is : {0}",tab);
		}
		else if(resourceids.size() > 1) {
			String tab = "NCMDownloadMultiDevicesTab";
			request.setAttribute("DOWNLOADDISPLAYTAB",tab);
			logger.log(Level.FINEST,"Selected Tab is : {0}",tab);
		}
	}
	/**
	 * This method is for forming a list of resource id
	 *
	 * @param values - list of resource ids
	 *
	 * @return List - new list
	 *
	 *
	 */
	
	private java.util.List getAsList(String values[]) {
		List list = new ArrayList();
		// Each value must parse as a Long, or NumberFormatException is thrown. A null array throws
		// before the loop body.
		for(int i=0; i<values.length; i++) {
			list.add(new Long(values[i]));
		}
		return list;
	}
}
