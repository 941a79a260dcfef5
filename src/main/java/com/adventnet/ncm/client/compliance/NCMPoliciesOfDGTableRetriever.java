/*
 * Narrows the policy table's query for the device group report before the table framework runs it.
 * It saves the current search text in the session under the device group policy search key and
 * adds a LIKE filter on the policy name when a search is present. It then limits rows to the
 * policies tied to the requested device group. Each filter is ANDed onto any criteria already on
 * the query, and the framework's own setCriteria runs last.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.utilities.BackupConfigUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMPoliciesOfDGTableRetriever extends  TableRetrieverAction{
     @Override
    public void setCriteria(SelectQuery query,ViewContext viewCtx){
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String searchValues = (String)viewCtx.getURLStateParameter("SEARCH_VALUE");
            searchValues = searchValues==null ? (String)viewCtx.getStateParameter("SEARCH_VALUE") : searchValues;
            // Saved even when null, which under the servlet API removes any previous policy search
            // used by the report search criteria.
            request.getSession().setAttribute(ComplianceUtil.dgReportPolicySearch, searchValues);    
            BackupConfigUtil bCU = new BackupConfigUtil();
            Long defaultDGId = bCU.getDeviceGroupId("All Devices Group");
            if(searchValues!=null){
               Criteria origCri = query.getCriteria();
               // The search text is wrapped in * wildcards for a contains-style match on the
               // policy name.
               Criteria newCriteria = new Criteria(new Column("NCMCompliancePolicy","COMPPOLICY_NAME"), "*"+searchValues+"*", QueryConstants.LIKE);
               if(origCri != null) {
                   query.setCriteria(origCri.and(newCriteria));
               } else {
                   query.setCriteria(newCriteria);
               }
            }
            String dgStr = request.getParameter("DEVICE_GROUP_ID");
            if(dgStr !=null){
                    Long[] policyIds =null;
                    Long dgId = new Long(dgStr);   
                    HashMap map = ComplianceUtil.getInstance().getPolicyNamesAssociatedToDG(dgId);
                    // Policy ids come from the map's string keys; a null or empty map leaves
                    // policyIds null.
                    if(map!=null && map.size()>0){               
                       policyIds = new Long[map.size()];
                       int i=0;
                       for(Iterator it = map.keySet().iterator();it.hasNext();){
                           String policyIdStr = (String)it.next();
                           Long policyId = new Long(policyIdStr);
                           policyIds[i]= policyId;         
                           i++;
                       }  
                    }
                    // IN when the group has policies, otherwise EQUAL against null
                    int comparator = policyIds!=null ? 8 : 0;
                    // The All Devices Group is never filtered, so every policy stays listed for
                    // it.
                    if(!dgId.equals(defaultDGId)){
                    Criteria origCri = query.getCriteria();
                    Criteria newCriteria = new Criteria(new Column("NCMCompliancePolicy","COMPPOLICY_ID"),policyIds, comparator);
                    if(origCri != null) {
                        query.setCriteria(origCri.and(newCriteria));
                    } else {
                        query.setCriteria(newCriteria);
                    }
                }
            }
            // Runs after both filters are attached, so the framework receives the combined
            // criteria.
            super.setCriteria(query, viewCtx);
        } catch (Exception ex) {
            Logger.getLogger(NCMPoliciesOfDGTableRetriever.class.getName()).log(Level.SEVERE, "EXCEPTION IN TABLERETRIEVER..........",ex);
            // Any failure is rethrown, so the table errors out instead of showing an unfiltered
            // policy list.
            throw new RuntimeException(ex);
        }
   }
}
