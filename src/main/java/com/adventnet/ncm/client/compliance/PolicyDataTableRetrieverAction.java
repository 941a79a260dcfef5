/*
 * Narrows the policy data table query to the devices of the policy named by COMPPOLICY_ID, and
 * optionally to one compliance state chosen by GRAPH_FILTER. Without COMPPOLICY_ID the method
 * returns at once, leaving the query alone and skipping the parent criteria setup. Errors while
 * building criteria are only logged, so the parent setup still runs with the query's criteria
 * unchanged.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class for the policy data table
 * 
 */
public class PolicyDataTableRetrieverAction extends TableRetrieverAction{

    private static Logger logger = Logger.getLogger(PolicyDataTableRetrieverAction.class.getName());
    
    
    public void setCriteria(SelectQuery query, ViewContext viewCtx){
        
        HttpServletRequest request = viewCtx.getRequest();
        String policyId = request.getParameter("COMPPOLICY_ID");
        if(policyId == null)
            return;            
        try {
            Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
            logger.finest("PolicyId : "+policyId + " LoginId : "+loginId);
            
            Criteria criteria = query.getCriteria();
            // The existing criteria is first combined by OR with a null policy id condition. The
            // resource restriction below is then ANDed onto that combined criteria.
            criteria = criteria.or( new Criteria(new Column("NCMResourcePolicyMap","COMPPOLICY_ID"), null, QueryConstants.EQUAL) );
            // The array set by PolicyDataPageViewController is reused when present; otherwise it
            // is loaded for the analyzed login, as that controller does.
            long[] resourceArr = (long[])request.getAttribute("RESOURCES_FOR_POLICY");
            if(resourceArr == null) {
                resourceArr = ComplianceUtil.getInstance().getResourcesForPolicy(new Long(policyId), loginId);
            }
            
            // This is an IN over the resource id array; for ids {11, 12}, only rows with
            // RESOURCEID 11 or 12 match.
            Criteria resCri = new Criteria(new Column("Resources","RESOURCEID"), resourceArr, QueryConstants.IN);
            criteria = criteria.and(resCri);
            
            String graphFilter = request.getParameter("GRAPH_FILTER");
            // The filter is compared with localized Compliant and Violation text, mapping to a
            // true or false policy status. Any other non-null value instead compares the
            // NCMResourceCompStatus status column with null.
            if(graphFilter != null) {
                Criteria filterCri = null;
                if(graphFilter.equals(I18N.getMsg("jsp.commonstr.Compliant"))) {
                     filterCri = new Criteria(new Column("NCMResourcePolicyMap","COMPLIANCE_STATUS"),new Boolean(true), QueryConstants.EQUAL);
                }
                else if(graphFilter.equals(I18N.getMsg("jsp.commonstr.Violation"))) {
                     filterCri = new Criteria(new Column("NCMResourcePolicyMap","COMPLIANCE_STATUS"),new Boolean(false), QueryConstants.EQUAL);
                }
                else {
                    filterCri = new Criteria(new Column("NCMResourceCompStatus","COMPLIANCE_STATUS"),null, QueryConstants.EQUAL);
                }
                criteria = criteria.and(filterCri);
            }
            
            logger.finest("Criteria in PolicyDataTableRetrieverAction : "+criteria);
            // The built criteria reaches the query only when every earlier step succeeded.
            query.setCriteria(criteria);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while setting criteria for query in PolicyDataTableRetrieverAction",e);
        }
        
        
        super.setCriteria(query, viewCtx);
    }
    
}
