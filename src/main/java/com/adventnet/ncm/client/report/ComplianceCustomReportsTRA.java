/*
 * Narrows the query behind the compliance custom-report table views before rows are fetched, and
 * picks one of three filter recipes by the view's unique id. The device view filters only by
 * resource ids. The CSV report view adds optional rule-status and rule-id filters and sorts by
 * device name. Every other view filters to one resource and can add status, rule, rule-group and
 * policy filters. Each branch ANDs its filter onto any criteria already on the query, then passes
 * the query to the parent retriever and clears the persistence cache.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.cache.CacheManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Table retriever whose only hook is setCriteria. It keeps no fields, so every filter is rebuilt
 * from the current view's request.
 */
public class ComplianceCustomReportsTRA extends TableRetrieverAction
{
	/**
	 * This is called before view retireval.
	 * @param query
	 * @param viewCtx
	 */
        @Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx)
	{
		// An exception, such as an absent or non-numeric id parameter, is logged at FINE and ends
		// the method before super.setCriteria and the cache clear run. The query keeps whatever
		// criteria had been set on it up to that point.
		try
		{
			HttpServletRequest request = viewCtx.getRequest();
			long[] resId;
			Criteria newCri = null;
                        // The view's unique id decides which of the three filter recipes below is
                        // applied.
                        String viewName = viewCtx.getUniqueId();
                        if(viewName.equals("NCMComplianceCustomReportsDeviceView_Rule"))
                        {
                            resId = null;
    			// Resource ids come from the first usable source: a saved custom report (CRID),
    			// then an explicit RESOURCEIDS list, then the devices of group DGID for the
    			// analyzed login. The literal text "null" counts as absent, just as a missing
    			// parameter does.
    			if (request.getParameter("CRID") != null && !request.getParameter("CRID").equals("null")) /* Saved Custom report with criteria resourceIds OR devicegroup */
    			{
    				String crIdString = request.getParameter("CRID");
    				Long crId = new Long(crIdString);
    				resId = CustomReportUtil.getInstance().getResourceIdsOfSavedCR(crId);
    			}
    			else
    			{
    				if (request.getParameter("RESOURCEIDS") != null && !request.getParameter("RESOURCEIDS").equals("null"))
    				{
    					String resIdString = request.getParameter("RESOURCEIDS");
    					resId = NCMClientUtil.getInstance().getStringAsLongArray(resIdString);
    				}
    				else /* device groups saved or current object (Compliance  --> Device Groups--> Show Devices) */
    				{
    					// Reached only when neither CRID nor RESOURCEIDS is usable. A missing DGID
    					// makes new Long throw, and the outer catch handles it.
    					String dgIdString = request.getParameter("DGID");
    					Long dgId = new Long(dgIdString);
    					Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
    					resId = ComplianceUtil.getInstance().getResourcesForDeviceGroup(dgId,loginId);
    				}
    			}
    			// A null id array adds no resource filter, so the view then shows whatever the
    			// existing criteria allow.
    			if(resId!=null){
                         Criteria resCri = new Criteria (new Column("NetworkElement","RESOURCEID"),resId,QueryConstants.IN);   
    			 Criteria existingCriteria = query.getCriteria();
                         // New conditions are ANDed onto the existing criteria rather than
                         // replacing them, so filters already on the query stay in force.
                         existingCriteria = (existingCriteria!=null)?(existingCriteria.and(resCri)):resCri;
                         query.setCriteria(existingCriteria);
                         }
                        super.setCriteria(query, viewCtx);
                        // Cached persistence data is dropped after the query is handed on; every
                        // branch ends this way.
                        CacheManager.getCacheRepository().clearCachedData();
                        }
                        else if(viewName.equals("NCMComplianceCustomReportRuleCSVReport"))
                        {
                            String showCriteria = " " ;
                            showCriteria = request.getParameter("SHOW");
                            String showCriteriaVal = "NONE";
                            // SHOW maps VIOLATED_RULES_ONLY to the stored status "Violation" and
                            // COMPLIANT_RULES_ONLY to "Compliant". Any other value, including an
                            // absent one, leaves "NONE", and no status filter is added.
                            if ("VIOLATED_RULES_ONLY".equals(showCriteria))
                            {
                                showCriteriaVal = "Violation";
                            }
                            else if ("COMPLIANT_RULES_ONLY".equals(showCriteria))
                            {
                                showCriteriaVal = "Compliant";
                            }
                            // Resource ids are resolved in the same order as in the device view
                            // branch: CRID, then RESOURCEIDS, then DGID.
                            resId = null;
                            if (request.getParameter("CRID") != null && !request.getParameter("CRID").equals("null")) /* Saved Custom report with criteria resourceIds OR devicegroup */
                            {
                                    String crIdString = request.getParameter("CRID");
                                    Long crId = new Long(crIdString);
                                    resId = CustomReportUtil.getInstance().getResourceIdsOfSavedCR(crId);
                            }
                            else
                            {
                                    if (request.getParameter("RESOURCEIDS") != null && !request.getParameter("RESOURCEIDS").equals("null"))
                                    {
                                            String resIdString = request.getParameter("RESOURCEIDS");
                                            resId = NCMClientUtil.getInstance().getStringAsLongArray(resIdString);
                                    }
                                    else /* device groups saved or current object (Compliance  --> Device Groups--> Show Devices) */
                                    {
                                            String dgIdString = request.getParameter("DGID");
                                            Long dgId = new Long(dgIdString);
                                            Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
                                            resId = ComplianceUtil.getInstance().getResourcesForDeviceGroup(dgId,loginId);
                                    }
                            }
                            // cri collects this branch's filters. It stays null when no status,
                            // resource or rule filter applies, and the query's criteria are then
                            // left as they were.
                            Criteria cri = null;
                            /*
                             * Extract the filter criteria from request parameter and add to the criteria 
                             */
                            if(!showCriteriaVal.equals("NONE"))
                             {
                              Criteria showCri = new Criteria (new Column("NCMResourceRuleStatus","STATUS"),showCriteriaVal,QueryConstants.EQUAL);
                              cri = showCri;
                             }
                            if(resId!=null){
                                Criteria resCri = new Criteria (new Column("NetworkElement","RESOURCEID"),resId,QueryConstants.IN); 
                                // Example: with SHOW=VIOLATED_RULES_ONLY and resource ids present,
                                // cri becomes resource IN (...) AND STATUS = 'Violation'. A
                                // RULEIDS list then wraps it as rule IN (...) AND that.
                                cri = (cri!=null)?(resCri.and(cri)):resCri;
                             }
                            /*
                             *Extract the ruleId filter list and add to the criteria 
                             */
                            String ruleIdString = request.getParameter("RULEIDS");
                            // The rule filter is added only when the parsed array is non-null.
                            long[] ruleIds = NCMClientUtil.getInstance().getStringAsLongArray(ruleIdString);
                            if(ruleIds!=null)
                            {
                                Criteria ruleCri = new Criteria(new Column("NCMResourceRuleStatus","COMPRULE_ID"),ruleIds,QueryConstants.IN);
                                cri = (cri!=null)?(ruleCri.and(cri)):ruleCri;
				 
                            }
                            Criteria existingCriteria = query.getCriteria();
                            if(cri!=null)
                                existingCriteria = (existingCriteria!=null)?(existingCriteria.and(cri)):cri;
                            // Rows are sorted by device name. The sort column is added whether or
                            // not any filter was built.
                            SortColumn sc = new SortColumn("NetworkElement","NETWORKELEMENTNAME",true);
				query.addSortColumn(sc);
                            // setCriteria is skipped only when neither the query nor this branch
                            // supplied any criterion.
                            if(existingCriteria!=null)
                                query.setCriteria(existingCriteria);
                            super.setCriteria(query, viewCtx);
                            CacheManager.getCacheRepository().clearCachedData();
                            
                        }
                        else
                        {
                            // Fallback for all other views. It reports on a single device, so
                            // RESOURCEID is required, and a missing or non-numeric value ends in
                            // the outer catch.
                            String showCriteria = " " ;
                            showCriteria = request.getParameter("SHOW");
                            String showCriteriaVal = "NONE";
                            if ("VIOLATED_RULES_ONLY".equals(showCriteria))
                            {
                                showCriteriaVal = "Violation";
                            }
                            else if ("COMPLIANT_RULES_ONLY".equals(showCriteria))
                            {
                                showCriteriaVal = "Compliant";
                            }
                            String resIdString = request.getParameter("RESOURCEID");
                            long resId1 = new Long(resIdString);
                            // The single-resource equality test is the base condition. Status,
                            // rule, rule-group and policy filters are ANDed onto it in that order.
                            Criteria resCri = new Criteria(new Column("NetworkElement", "RESOURCEID"), resId1, QueryConstants.EQUAL);
                            if(!showCriteriaVal.equals("NONE"))
                             {
                              Criteria showCri = new Criteria (new Column("NCMResourceRuleStatus","STATUS"),showCriteriaVal,QueryConstants.EQUAL);
                              resCri = resCri.and(showCri);
                             }
                            String ruleIdString = request.getParameter("RULEIDS");
                            String rgIdString = request.getParameter("RGIDS");
                            String policyIdString = request.getParameter("POLICYIDS");
                            newCri = resCri;
                            // These three id filters are independent of each other: each one
                            // supplied narrows the result further. For example, RULEIDS and RGIDS
                            // together keep only rows that match both lists.
                            if (ruleIdString != null){
                                    long[] ruleId = NCMClientUtil.getInstance().getStringAsLongArray(ruleIdString);
                                    newCri = newCri.and(new Column("NCMResourceRuleStatus","COMPRULE_ID"), ruleId, QueryConstants.IN);
                            }
                            if (rgIdString  != null){
                                    long[] rgId = NCMClientUtil.getInstance().getStringAsLongArray(rgIdString);
                                    newCri = newCri.and(new Column("NCMCompRuleGroup","COMPRULEGROUP_ID"), rgId, QueryConstants.IN);
                            }
                            if (policyIdString !=null){
                                    long[] policyId = NCMClientUtil.getInstance().getStringAsLongArray(policyIdString);
                                    newCri = newCri.and(new Column("NCMCompliancePolicy","COMPPOLICY_ID"), policyId, QueryConstants.IN);
                            }
                       
                            // The combined filter is ANDed onto any criteria already on the query
                            // before the parent retriever runs.
                            Criteria existingCriteria = query.getCriteria();
                           existingCriteria = (existingCriteria != null)?(existingCriteria.and(newCri)):newCri;
                           query.setCriteria(existingCriteria);
                           super.setCriteria(query, viewCtx);
                           CacheManager.getCacheRepository().clearCachedData();
                            
                        }
		}
		catch (Exception e)
		{
			Logger.getLogger(ComplianceCustomReportsTRA.class.getName()).log(Level.FINE,"Exception in Retreiver",e);
		}
	}
}
