package com.adventnet.ncm.client.devicegroup;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to restrict Device Group listing by associated user.
 */
public class UserSpecificDeviceGroupListingTRA extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(UserSpecificDeviceGroupListingTRA.class.getName());

    /**
     * Overriding setCriteria so as to set restricted criteria in the queryTable
     *
     * @param query     instance type SelectQuery of the view
     * @param viewCtx   instance of viewCtx created for the view
     */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            Long loginID = NCMUserMgmtUtil.getInstance().getLoginID(viewCtx.getRequest());
            // 0 is the equality comparator
            Criteria criteria = new Criteria(new Column("NCMDeviceGroup", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(new Column("NCMDeviceGroup", "GLOBAL_GROUP"), new Boolean(true), QueryConstants.EQUAL));
            Criteria existingCriteria = query.getCriteria();
            if(existingCriteria != null){
                existingCriteria = existingCriteria.and(criteria);
            }
            else{
                existingCriteria = criteria;
            }
            query.setCriteria(existingCriteria);
            logger.log(Level.FINE, "Restricted DeviceGroup Criteria : {0}", existingCriteria);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while setting criteria in DeviceGroupView");
            logger.log(Level.FINEST, "Exception while setting criteria in DeviceGroupView : "+e);
        }
        super.setCriteria(query, viewCtx);
    }
}
