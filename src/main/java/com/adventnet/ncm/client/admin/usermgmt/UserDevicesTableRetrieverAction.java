/*
 * Narrows a table view to the devices selected by a stored query. setCriteria reads
 * FETCH_ALL_RECORDS and QUERY_ID from the request. Unless all records are asked for,
 * getUserDevicesCriteria runs the stored select query, collects its resource ids through
 * ReportUtil, and builds an IN criteria on Resources.RESOURCEID. ReportUtil then merges that
 * criteria into the view's query before the base class applies its own criteria.
 */
package com.adventnet.ncm.client.admin.usermgmt;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.report.ReportUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserDevicesTableRetrieverAction extends TableRetrieverAction {
    
    private static Logger logger = Logger.getLogger(UserDevicesTableRetrieverAction.class.getName());
    /* Restricts the query to the devices assigned to the user unless all records are requested */

    @Override
    public void setCriteria(SelectQuery query,ViewContext viewCtx){
        try {
            logger.log(Level.INFO,"GraphLinkView updateViewModel is called successfully");
            HttpServletRequest request = viewCtx.getRequest();
            
            // A missing or non-"true" value parses as false, so restricting to the user's devices
            // is the default.
            boolean fetchAllRecords = new Boolean(request.getParameter("FETCH_ALL_RECORDS")).booleanValue();
            if(!fetchAllRecords){
                // QUERY_ID is required whenever records are restricted; if it is missing or
                // non-numeric, the NumberFormatException is wrapped below.
                Long queryId = new Long(request.getParameter("QUERY_ID"));
                Criteria newCriteria = getUserDevicesCriteria(queryId);
                ReportUtil.getInstance().updateCriteria(query, newCriteria);
            }
        } catch (Exception e) {
             logger.log(Level.SEVERE,"Exception while setting user assigned devices",e);
             // Wrapped because the overridden setCriteria cannot declare checked exceptions.
             throw new RuntimeException(e);
        }
        // Runs after the device restriction has been merged into the query.
        super.setCriteria(query,viewCtx);
   }
    
    /**
     * Loads the stored query by id, executes it, and turns the resource ids it yields into a
     * single IN criteria.
     */
    public Criteria getUserDevicesCriteria(Long queryId) throws Exception {
        DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(QueryUtil.getSelectQuery(queryId.longValue()));
        List resourceList = ReportUtil.getInstance().constructResourceList(dobj);
        Criteria criteria = new Criteria(new Column("Resources","RESOURCEID"),(Long[])resourceList.toArray(new Long[resourceList.size()]),QueryConstants.IN);
        return criteria;
    }

}
