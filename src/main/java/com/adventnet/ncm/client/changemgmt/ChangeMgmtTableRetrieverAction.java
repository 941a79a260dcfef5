/*
 * Narrows the rule table query for the resource given by RESOURCEID. It fetches the rule ids
 * associated with that resource and builds a RULE_ID criteria on that id array, using comparator 8
 * normally and 9 for the NCMDPAssociateRulesView view. Non-administrators are further limited to
 * rules whose CREATED_BY equals their login name. The built criteria replaces the query's
 * criteria, then the superclass setCriteria runs.
 */
package com.adventnet.ncm.client.changemgmt;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.devicemgmt.changemgmt.ChangeManagementUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Restricts the change management rule table to the rules associated with a resource,
 * or to the rules not yet associated in the association view.
 * <br>
 * @see TableRetrieverAction
 */

public class ChangeMgmtTableRetrieverAction extends TableRetrieverAction{

	private static Logger logger = Logger.getLogger(ChangeMgmtTableRetrieverAction.class.getName());

    public void setCriteria(SelectQuery query,ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();

		// Set criteria based on resource id
		String resId = request.getParameter("RESOURCEID");
		// Without RESOURCEID the method returns at once, leaving the query unchanged and skipping
		// the superclass setCriteria call as well.
		if(resId == null) return;
		String viewName = viewCtx.getModel().getViewName();
		logger.finest("viewname : "+viewName);
        try{
        	ChangeManagementUtil changeMgmtUtil = ChangeManagementUtil.getInstance();
        	ArrayList associatedRulesList = changeMgmtUtil.getRulesForResource(new Long(resId));
        	logger.finest("Associated Rules : "+associatedRulesList);
		    int size = associatedRulesList.size();
		    long[] ruleIdArray = new long[size];

		    for(int i=0; i< size; i++){
			    // Each element is cast to Long, so the list must hold Long ids; an empty list
			    // gives an empty array.
			    ruleIdArray [i] = ((Long)associatedRulesList.get(i)).longValue();
		    }

        	int comparator = 8;
        	if(viewName.equals("NCMDPAssociateRulesView")) comparator = 9;
        	Criteria criteria = new Criteria(new Column("NCMChangeMgmtRule", "RULE_ID" ),
    				(Object)ruleIdArray, comparator );
        	if(!request.isUserInRole("Administrator")) {
        		String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
				criteria = criteria.and(
						(new Criteria(new Column("NCMChangeMgmtRule", "CREATED_BY") ,loginName ,QueryConstants.EQUAL ))
				);
        	}
	        query.setCriteria(criteria);
        } catch(Exception e){
        	logger.log(Level.SEVERE,"Exception while setting criteria for query in ChangeMgmtTableRetrieverAction",e);
        }
        super.setCriteria(query,viewCtx);
    }
    
}
