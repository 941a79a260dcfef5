/*
 * Sets the criteria for the list of rules that can still be associated with the device group given
 * by DEVICE_GROUP_ID. It reads the NCMCMRuleDGMap rows for that group whose ASSOCIATED_BY_ID is
 * compared with the current login id, collects their RULE_ID values, and limits NCMChangeMgmtRule
 * to ids NOT_IN that collection. Non-administrators are further limited to rows whose
 * AaaLogin.LOGIN_ID equals their login id. The result replaces the query's criteria before the
 * superclass setCriteria runs.
 */
package com.adventnet.ncm.client.changemgmt;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DGAssociateRuleTableRetrieverAction extends TableRetrieverAction{

	private static Logger logger = Logger.getLogger(DGAssociateRuleTableRetrieverAction.class.getName());

    public void setCriteria(SelectQuery query,ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();

		String dgIdStr = request.getParameter("DEVICE_GROUP_ID");
		// Without DEVICE_GROUP_ID the query is left untouched and the superclass call is skipped.
		if(dgIdStr == null) {
			return;
		}
        try{
			NCMLookupUtil ncmLookup = NCMLookupUtil.getInstance();
        	Persistence persistence = ncmLookup.getPersistence();
			NCMUserMgmtUtil userMgmtUtil = NCMUserMgmtUtil.getInstance();
       		long loginID = userMgmtUtil.getLoginID(request);

			Criteria criteria = new Criteria(
                    new Column("NCMCMRuleDGMap", "DEVICE_GROUP_ID"),
                    new Long(dgIdStr), QueryConstants.EQUAL);
            // This condition is given the literal comparator 0 rather than a QueryConstants name.
            criteria = criteria.and(
                    new Column("NCMCMRuleDGMap", "ASSOCIATED_BY_ID"),
            		new Long(loginID), 0);
			DataObject dObj = persistence.get("NCMCMRuleDGMap", criteria);
			ArrayList associatedRulesList = new ArrayList();
			Iterator itr = dObj.getRows("NCMCMRuleDGMap");
			while(itr.hasNext()){
				// RULE_ID values are collected as stored and cast to Long only when copied into
				// the primitive array below.
				associatedRulesList.add(((Row)itr.next()).get("RULE_ID"));
			}
			logger.finest("Rules already associated : "+associatedRulesList);

			int size = associatedRulesList.size();
		    long[] ruleIdArray = new long[size];

		    for(int i=0; i< size; i++){
			    ruleIdArray [i] = ((Long)associatedRulesList.get(i)).longValue();
		    }

			criteria = new Criteria(new Column("NCMChangeMgmtRule", "RULE_ID"),
						(Object)ruleIdArray, QueryConstants.NOT_IN );
        	if(!request.isUserInRole("Administrator")) {
				criteria = criteria.and(
							(new Criteria(new Column("AaaLogin", "LOGIN_ID") ,Long.valueOf(loginID) ,QueryConstants.EQUAL ))
				);
        	}
	        query.setCriteria(criteria);
        } catch(Exception e){
        	logger.log(Level.SEVERE,"Exception while setting criteria for query in DGAssociateRuleTableRetrieverAction",e);
        }
        super.setCriteria(query,viewCtx);
    }
}
