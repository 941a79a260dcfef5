/*
 * Narrows the table query to one compliance policy when COMPPOLICY_ID names one, adding an
 * equality on the policy map's policy id to the existing criteria with AND. The superclass
 * criteria handling runs afterwards in every case.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DDCompDataTableRetrieverAction extends TableRetrieverAction
{
	private static Logger logger = Logger.getLogger(com.adventnet.ncm.client.compliance.DDCompDataTableRetrieverAction.class.getName());
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx)
	{
		HttpServletRequest request = viewCtx.getRequest();
		String policyId = request.getParameter("COMPPOLICY_ID");
		try{
			if(policyId != null && ! policyId.equals("ALL")){
				// A non-numeric id, or a query with no criteria, throws here; the catch logs it
				// and leaves the query unfiltered.
				Criteria criteria = query.getCriteria();
				criteria = criteria.and(new Criteria(new Column("NCMResourcePolicyMap", "COMPPOLICY_ID"),new Long(policyId),QueryConstants.EQUAL));
				query.setCriteria(criteria);
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception while setting criteria for query in DDCompDataTableRetrieverAction", e);
		}
		// Runs whether or not the policy filter was added.
		super.setCriteria(query, viewCtx);
	}
}
