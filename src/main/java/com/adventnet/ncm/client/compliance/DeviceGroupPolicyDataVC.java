/*
 * Loads the compliance data for one device group into the request before the view renders. It
 * reads the group id, fetches the resource ids for the analyzed login, stores them as
 * RESOURCES_FOR_DG, and lets ComplianceClientUtil add the group's count summary.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/*
 * Viewcontroller to get resources for Devicegroups
 */

public class DeviceGroupPolicyDataVC extends DefaultViewController {

    private static Logger logger = Logger.getLogger(DeviceGroupPolicyDataVC.class.getName());
  
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception{     
        HttpServletRequest request = viewCtx.getRequest();
        try {
            Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);            
            String dgId = request.getParameter("DEVICE_GROUP_ID");           
            logger.finest("updateViewModel in DeviceGroupPolicyDataVC, DeviceGroupId : "+dgId+" loginId "+loginId);
            // A missing or non-numeric DEVICE_GROUP_ID makes new Long throw here, so neither
            // attribute is set and the catch only logs it.
            long[] resArray = ComplianceUtil.getInstance().getResourcesForDeviceGroup(new Long(dgId), loginId);
            request.setAttribute("RESOURCES_FOR_DG", resArray);   
            ComplianceClientUtil.getInstance().setDGCompCountSummaryInReq(request);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in DeviceGroupPolicyDataVC while fetching compliance data for device group",e);
        }
        // Runs outside the try so the default view model is still built when fetching failed.
        super.updateViewModel(viewCtx);
    }

}
