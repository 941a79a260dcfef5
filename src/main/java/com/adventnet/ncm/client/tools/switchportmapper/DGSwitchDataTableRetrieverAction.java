/*
 * Restricts the device-group switch view to switches. For the SPM_DG_View view it fetches the
 * resource ids the requesting user may see in the group named by the DEVICE_GROUP_ID parameter. It
 * then drops those that SwitchPortMapper does not report as switches and limits the query to the
 * rest, before the base class adds its own criteria.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DGSwitchDataTableRetrieverAction extends TableRetrieverAction {
    private static Logger logger = Logger.getLogger(DGSwitchDataTableRetrieverAction.class.getName());
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {

        HttpServletRequest request = viewCtx.getRequest();
        String viewName=viewCtx.getModel().getViewName();
        logger.log(Level.FINEST,"ViewName"+viewName);
        try{
            // Other views get no extra criteria here.
            if(viewName.equals("SPM_DG_View")){
                List resourceIdList = null;
                String dgID = request.getParameter("DEVICE_GROUP_ID");
                // A missing or non-numeric DEVICE_GROUP_ID throws here. The exception is caught
                // below and the query matches no rows.
                resourceIdList = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(new Long(dgID), request);
                for (int i = 0; i < resourceIdList.size(); i++) {
                    boolean isSwitch = SwitchPortMapper.getInstance().isSwitch(Long.parseLong(resourceIdList.get(i).toString()));
                    if (!isSwitch) {
                        // After a removal the next id shifts into slot i, so i is stepped back to
                        // test it; for [5, 7, 9] with 7 not a switch, 9 is checked next at i = 1.
                        resourceIdList.remove(i);
                        i--;
                    }
                }
                // 8 is the IN comparator
                Criteria resCriteria = new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), (Long[]) resourceIdList.toArray(new Long[resourceIdList.size()]), QueryConstants.IN);
                query.setCriteria(resCriteria);

            }
        }
        catch (Exception e) {
            // On any failure the view lists no rows.
            logger.log(Level.SEVERE, "Exception while setting criteria for query in DDSwitchDataTableRetrieverAction", e);
            query.setCriteria(new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), new Long[] { Long.valueOf(-1L) }, QueryConstants.IN));
        }


        // Runs for every view and every outcome, after any criteria above have been set.
        super.setCriteria(query, viewCtx);
    }

}
