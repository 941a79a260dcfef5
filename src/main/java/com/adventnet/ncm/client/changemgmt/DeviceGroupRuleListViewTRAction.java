/*
 * Adds to the criteria the rule list query already carries the condition that
 * NCMCMRuleDGMap.ASSOCIATED_BY_ID equals the current login id, then hands on to the superclass
 * setCriteria.
 */
package com.adventnet.ncm.client.changemgmt;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeviceGroupRuleListViewTRAction extends TableRetrieverAction{

	/**
	 * The logger is named after ChangeMgmtTableRetrieverAction, so this class's messages appear
	 * under that name.
	 */
	private static Logger logger = Logger.getLogger(ChangeMgmtTableRetrieverAction.class.getName());

    public void setCriteria(SelectQuery query,ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();

        try{
			NCMUserMgmtUtil userMgmtUtil = NCMUserMgmtUtil.getInstance();
    		long loginId = userMgmtUtil.getLoginID(request);
    		Criteria criteria = new Criteria(new Column("NCMCMRuleDGMap", "ASSOCIATED_BY_ID") ,new Long(loginId) ,QueryConstants.EQUAL);
			// The new condition is ANDed onto the existing criteria, so the query must already
			// carry one; a null here throws, is logged, and the query is left as it was.
			Criteria existingCriteria = query.getCriteria();
			query.setCriteria(existingCriteria.and( criteria ));
        } catch(Exception e){
        	logger.log(Level.SEVERE,"Exception while setting criteria for query in ChangeMgmtTableRetrieverAction",e);
        }
        super.setCriteria(query,viewCtx);
    }
}
