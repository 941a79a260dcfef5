/*
 * Limits the approval request listing to the requests the viewing user may see. setCriteria merges
 * the approval-based user criteria into the query before the base class applies its own criteria.
 * Any failure is logged and rethrown as a RuntimeException, so the listing fails instead of
 * showing unfiltered rows.
 */
package com.adventnet.ncm.client.approval;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.client.report.ReportUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMRequestListingTRA extends TableRetrieverAction
{

  private static Logger logger = Logger.getLogger(NCMRequestListingTRA.class.getName());

  public void setCriteria(SelectQuery query, ViewContext viewCtx)
  {
    try
    {
      Criteria criteria = NCMUserMgmtUtil.getInstance().getApprovalBasedUserCriteria(viewCtx);
      ReportUtil.getInstance().updateCriteria(query,criteria);
      logger.log(Level.FINEST,"Successfully updated the criteria part");
    }
    catch(Exception e)
    {
      logger.log(Level.SEVERE,"Exception while setting request related criteria",e);
      throw new RuntimeException(e);
    }
    // Called only after the user criteria has been merged into the query.
    super.setCriteria(query,viewCtx);
  }

}
