/*
 * Builds the per-rule compliance detail for one device and policy mapping and hands it to the view
 * as DEVICE_POLICY_DETAILS. One SelectQuery joins the resource-policy map through its rule-group
 * and rule maps to the rule groups, the rules and the policy. It filters on the requested
 * RESOURCE_POLICY_ID, orders the rows and fetches them as a DataObject from the persistence
 * service. With no id in the request, or on any failure, nothing is set and the default view model
 * is still built.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/*
 * VC class to display compliance details of device and policy
 */
public class DevicePolicyCompDetailsVC extends DefaultViewController {

    private static Logger logger = Logger.getLogger(DevicePolicyCompDetailsVC.class.getName());
    
    @Override
    public void updateViewModel(ViewContext viewCtx)throws Exception{
        logger.finest("updateViewModel in DevicePolicyCompDetailsVC called");
        HttpServletRequest request = viewCtx.getRequest();
        try {
            String resPolicyIdStr = request.getParameter("RESOURCE_POLICY_ID");
            // Without a RESOURCE_POLICY_ID the query is skipped; a non-numeric value makes new
            // Long throw, which the catch below logs.
            if(resPolicyIdStr != null) {
                Long resPolicyId = new Long(resPolicyIdStr);
                logger.finest("Getting compliance details for : "+resPolicyId);
                SelectQuery sq = new SelectQueryImpl(new Table("NCMResourcePolicyMap"));
                Column ruleGrpIdCol = new Column("NCMCompRuleGroup","COMPRULEGROUP_ID");
                sq.addSelectColumn(ruleGrpIdCol);
                sq.addSelectColumn(new Column("NCMCompRuleGroup","COMPRULEGROUP_NAME"));
                sq.addSelectColumn(new Column("NCMComplianceRule","COMPRULE_ID"));
                sq.addSelectColumn(new Column("NCMComplianceRule","COMPRULE_NAME"));
                sq.addSelectColumn(new Column("NCMComplianceRule","DESCRIPTION"));
                Column vioSeverity = new Column("NCMComplianceRule","VIOLATION_SEVERITY"); 
                sq.addSelectColumn(vioSeverity);                
                sq.addSelectColumn(new Column("NCMResourcePolicyMap","RESOURCE_POLICY_ID"));
                sq.addSelectColumn(new Column("NCMResourcePolicyMap","RESOURCEID"));
                sq.addSelectColumn(new Column("NCMCompliancePolicy","COMPPOLICY_ID"));
                sq.addSelectColumn(new Column("NCMCompliancePolicy","CONFIG_TYPE"));                
                // The two map tables are selected with * so the DataObject carries their whole
                // rows, including the ids the joins below match on.
                sq.addSelectColumn(new Column("NCMResourceRGroupMap","*"));
                sq.addSelectColumn(new Column("NCMResourceRuleMap","*"));
                Column statusColumn = new Column("NCMResourceRuleMap","STATUS"); 
                sq.addSelectColumn(statusColumn);
                // All joins are inner, so a mapping with no rule groups, or with rule groups that
                // have no rule rows, returns no rows at all rather than rows with empty rule
                // columns.
                Join join = new Join("NCMResourcePolicyMap","NCMResourceRGroupMap",new String[]{"RESOURCE_POLICY_ID"},new String[]{"RESOURCE_POLICY_ID"},Join.INNER_JOIN);
                sq.addJoin(join);
                // The policy joins off the resource-policy map, while rule groups and rule results
                // hang off NCMResourceRGroupMap, giving one row per rule-result row of each rule
                // group.
                join = new Join("NCMResourcePolicyMap","NCMCompliancePolicy",new String[]{"COMPPOLICY_ID"},new String[]{"COMPPOLICY_ID"},Join.INNER_JOIN);
                sq.addJoin(join);
                join = new Join("NCMResourceRGroupMap","NCMCompRuleGroup",new String[]{"COMPRULEGROUP_ID"},new String[]{"COMPRULEGROUP_ID"},Join.INNER_JOIN);
                sq.addJoin(join);
                join = new Join("NCMResourceRGroupMap","NCMResourceRuleMap",new String[]{"RESOURCE_RULEGROUP_ID"},new String[]{"RESOURCE_RULEGROUP_ID"},Join.INNER_JOIN);
                sq.addJoin(join);
                join = new Join("NCMResourceRuleMap","NCMComplianceRule",new String[]{"COMPRULE_ID"},new String[]{"COMPRULE_ID"},Join.INNER_JOIN);
                sq.addJoin(join);
                Criteria criteria = new Criteria(new Column("NCMResourcePolicyMap", "RESOURCE_POLICY_ID"), resPolicyId, QueryConstants.EQUAL);
                sq.setCriteria(criteria);                
                // Rows are ordered by rule status first, then violation severity, then rule group
                // id, so rules sharing a status are grouped by severity.
                SortColumn sortColumn = new SortColumn(statusColumn, true);
                sq.addSortColumn(sortColumn);
                sortColumn = new SortColumn(vioSeverity, true);
                sq.addSortColumn(sortColumn);
                sortColumn = new SortColumn(ruleGrpIdCol, true);
                sq.addSortColumn(sortColumn);
                Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
                DataObject dObj = persistence.get(sq);
                logger.finest("Compliance Details DO : "+dObj);
                // Set only when the fetch succeeds, so the page must cope with this attribute
                // being absent.
                request.setAttribute("DEVICE_POLICY_DETAILS", dObj);
            }
        }  catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting device policy compliance details",e);
        }
        super.updateViewModel(viewCtx);  
    }
}
