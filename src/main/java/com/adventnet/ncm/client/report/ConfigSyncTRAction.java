/*
 * Restricts the config-sync table to the resources whose ids the session holds under
 * SUPPORTED_RESOURCEID_LIST. It puts an IN filter on the query, then lets the base class retrieve
 * the rows.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ConfigSyncTRAction extends TableRetrieverAction{
	
	private static Logger logger =Logger.getLogger(ConfigSyncTRAction.class.getName());
	
	public ConfigSyncTRAction(){
	}
	
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx)
    {
    	HttpServletRequest request = viewCtx.getRequest();
		logger.log(Level.FINEST,"SetCriteria is called");
    	// The session list must exist and hold Long values. A null list throws
    	// NullPointerException, and a non-Long element makes toArray into Long[] throw
    	// ArrayStoreException.
    	List supportedDevices=(List)request.getSession().getAttribute("SUPPORTED_RESOURCEID_LIST");
		// 8 = in
		Criteria resCriteria=new Criteria(new Column("Resources","RESOURCEID"),supportedDevices.toArray(new Long[supportedDevices.size()]),QueryConstants.IN);
		// The IN filter is set on its own here, not ANDed with query.getCriteria() the way
		// CurrLabelConflictReportTableRA does.
		query.setCriteria(resCriteria);
		super.setCriteria(query,viewCtx);
    }
 		
}
