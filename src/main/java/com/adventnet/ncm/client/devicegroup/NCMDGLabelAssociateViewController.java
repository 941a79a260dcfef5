package com.adventnet.ncm.client.devicegroup;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.inventory.NCMBulkLabelAssociateViewController;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMDGLabelAssociateViewController extends NCMBulkLabelAssociateViewController{
    private static Logger logger= Logger.getLogger(NCMDGLabelAssociateViewController.class.getName());
    /**
     * Method for overriding updateViewModel to fetch the resource IDs of the
     * device group given in the request and update attributes.
     * @param   viewCtx     ViewContext for each view in ADS
     *
     * @throws java.lang.Exception
     */
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        Long dg_id = new Long(request.getParameter("DEVICE_GROUP_ID"));
        List resourceIds = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(dg_id, request);
        logger.log(Level.FINEST, "Resources present in the DeviceGroup({0}) : {1}", new Object[]{dg_id, resourceIds});
        super.setAttributesInContext(request, resourceIds);
    }
}
