/*
 * Filters the label-conflict report to rows where the current config version differs from the
 * labelled one. That condition is combined with the query's existing criteria, and then with
 * criteria ReportUtil derives from the request and query. Errors are only logged, so the base
 * retrieval still runs with whatever criteria were set before the failure.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CurrLabelConflictReportTableRA extends TableRetrieverAction
{
	private static Logger logger =Logger.getLogger(CurrLabelConflictReportTableRA.class.getName());
	
	public CurrLabelConflictReportTableRA()
	{
		
	}
	
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx)
	{
		try
		{
			// add the version id criteria: current version differs from the labelled one (1 = not equal).
			Criteria criteria = new Criteria(new Column("NCMVersion_CURRENT","VERSION_ID"),new Column("NCMVersion_LABEL","VERSION_ID"),QueryConstants.NOT_EQUAL);
			// ANDing keeps any filter the view already had in place alongside the version
			// condition.
			criteria = criteria.and(query.getCriteria());
			query.setCriteria(criteria);
			
			ReportUtil reportUtil = ReportUtil.getInstance();
			
			// then update the criteria
			reportUtil.updateCriteria(query,reportUtil.getCriteriaFromRequest(query,viewCtx));
			
			logger.log(Level.FINEST,"Criteria associated is :"+query.getCriteria());

		}catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception while setting criteria in reports.",e);
			
		}
		// Reached even after an exception, so the table is still retrieved, possibly with only
		// part of the filtering applied.
		super.setCriteria(query,viewCtx);
	}
}
