package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.SqlViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the MYCRITERIA filter for a device group compliance table, limited to the group's
 * resources for the logged-in user.
 */
public class DGCompDataTableRetrieverAction extends SqlViewController
{
	private static Logger logger = Logger.getLogger(DGCompDataTableRetrieverAction.class.getName());

	public String getVariableValue(ViewContext viewCtx, String variableName)
	{
		if("MYCRITERIA".equals(variableName))
		{
			try
			{
				HttpServletRequest request = viewCtx.getRequest();
				// A list already computed earlier in this request is reused; otherwise the device
				// group's devices are fetched, or those of a scheduled report's query.
				long[] resArray = ComplianceClientUtil.getInstance().dgResources(request);
				
				Criteria criteria = new Criteria(new Column("Resources","RESOURCEID"), resArray, QueryConstants.IN);
				
				String graphFilter = request.getParameter("GRAPH_FILTER");
				if(graphFilter != null){
					
					Criteria filterCri = null;
					// The graph sends a localized label, so it is matched against the same
					// messages. Any other value selects rows whose status is null.
					if(graphFilter.equals(I18N.getMsg("jsp.commonstr.Compliant"))){
						filterCri = new Criteria(new Column("NCMResourceCompStatus","COMPLIANCE_STATUS"),"Compliant",QueryConstants.EQUAL);
					}else if(graphFilter.equals(I18N.getMsg("jsp.commonstr.Violation"))){
						filterCri = new Criteria(new Column("NCMResourceCompStatus","COMPLIANCE_STATUS"),"Violation",QueryConstants.EQUAL);
					}else{
						filterCri = new Criteria(new Column("NCMResourceCompStatus","COMPLIANCE_STATUS"),null,QueryConstants.EQUAL);
					}
					
					criteria = criteria.and(filterCri);
				}
				
				logger.log(Level.FINEST, "Criteria : {0}", criteria);
				return criteria.toString();
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while setting criteria in DGCompDataTableRetrieverAction", e);
				// On any failure (no device group and no scheduled report's query) an always-false
				// condition is returned, so the table lists no rows.
				return "1 = 0";
			}
		}
		return super.getVariableValue(viewCtx, variableName);
	}

}
