package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.SqlViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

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
				Long dgId = new Long(request.getParameter("DEVICE_GROUP_ID"));
				
				Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);

				// A list already computed earlier in this request is reused; otherwise it is
				// fetched.
				long[] resArray = (long[])request.getAttribute("RESOURCES_FOR_DG");
				if(resArray == null){
					 resArray = ComplianceUtil.getInstance().getResourcesForDeviceGroup(new Long(dgId.longValue()), loginId);
				}
				
				Criteria criteria = new Criteria(new Column("Resources","RESOURCEID"), resArray, 8);
				
				String graphFilter = (String) request.getParameter("GRAPH_FILTER");
				if(graphFilter != null){
					
					Criteria filterCri = null;
					// The graph sends a localized label, so it is matched against the same
					// messages. Any other value selects rows whose status is null.
					if(graphFilter.equals(I18N.getMsg("jsp.commonstr.Compliant"))){
						filterCri = new Criteria(new Column("NCMResourceCompStatus","COMPLIANCE_STATUS"),"Compliant",0);
					}else if(graphFilter.equals(I18N.getMsg("jsp.commonstr.Violation"))){
						filterCri = new Criteria(new Column("NCMResourceCompStatus","COMPLIANCE_STATUS"),"Violation",0);
					}else{
						filterCri = new Criteria(new Column("NCMResourceCompStatus","COMPLIANCE_STATUS"),null,0);
					}
					
					criteria = criteria.and(filterCri);
				}
				
				logger.log(Level.FINEST, "Criteria : {0}", criteria);
				return criteria.toString();
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while setting criteria in DGCompDataTableRetrieverAction", e);
				// On any failure, including a missing DEVICE_GROUP_ID, an always-true condition is
				// returned, so the table is left unfiltered.
				return "1 = 1";
			}
		}
		return super.getVariableValue(viewCtx, variableName);
	}

}
