/*
 * Narrows a table view's query to the devices the logged-in user may see. It gets the login ID
 * from the request, asks NCMUserMgmtUtil for that user's device criteria, ANDs them onto any
 * criteria already on the query, and then lets the superclass continue.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserSpecificDeviceListingTRA extends TableRetrieverAction
{  
	private static Logger logger = Logger.getLogger(UserSpecificDeviceListingTRA.class.getName());

  public void setCriteria(SelectQuery query, ViewContext viewCtx){
    try{
      Long loginID = NCMUserMgmtUtil.getInstance().getLoginID(viewCtx.getRequest());
      Criteria criteria = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(loginID);
      Criteria existingCriteria = query.getCriteria();
      // When the query has no criteria yet, the user's criteria are used alone; either way they
      // are set before super.setCriteria so the superclass sees the restricted query.
      existingCriteria = (existingCriteria != null)?existingCriteria.and(criteria):criteria;
      query.setCriteria(existingCriteria);
      super.setCriteria(query,viewCtx);
    }catch(Exception e){
      logger.log(Level.INFO,"Exception while setting criteria in DeviceListingView");
      logger.log(Level.FINEST,"Exception while setting criteria in DeviceListingView : "+e);
      // Wrapped unchecked because setCriteria declares no checked exceptions; the cause stays
      // attached.
      throw new RuntimeException("Exception while setting criteria in DeviceListingView", e);
    }
  }
}
