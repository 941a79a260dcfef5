/*
 * Renders the summary and detail cells of a compliance report that is grouped by rule group,
 * replacing the default cell output for the columns it recognises. For the two summary columns, it
 * turns the RGIDS request parameter into rule IDs and queries rule status rows for the row's
 * device. It then counts those rows in memory by severity or by status and emits small
 * icon-and-number HTML. The severity and status columns are mapped to an icon path and a localised
 * label. The criteria column is built into readable text from the rule's criteria rows. Other
 * columns keep whatever the default rendering produced.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ComplianceCustomReportsRGroupTransformer extends DefaultTransformer
{
    public void renderCell(TransformerContext ctx) throws Exception
    {
        // The default rendering runs first and fills the rendered-attribute map; the branches
        // below only overwrite VALUE (and ICON) in that same map, so any column not matched here
        // keeps the default output.
        super.renderCell(ctx);
        Persistence persist = NCMLookupUtil.getInstance().getPersistence();
        TableTransformerContext context = (TableTransformerContext) ctx;
        HashMap columnProperties = context.getRenderedAttributes();
        String columnAlias = (String) ctx.getColumnConfigRow().get("COLUMNALIAS");
        // These counters stay zero unless the matching branch fills them, so a branch that fails
        // before counting never shows stale numbers.
        int majorCnt=0, warningCnt=0, criticalCnt=0, compliantCnt=0;

        // The two summary columns each run one database query per rendered row, scoped to the
        // row's device and to every rule of the requested rule groups.
        if(columnAlias.equals("VIOLATION_DUMMY") || columnAlias.equals("SUCCESS_COUNT"))
        {
            try
            {
                HttpServletRequest request = context.getRequest();
                String contextPath = request.getContextPath();

                Long resId = (Long) context.getAssociatedPropertyValue("RESOURCEID");
                String rgIdString = request.getParameter("RGIDS");
                // RGIDS comes from the request, not from the row, so every row of the table is
                // counted against the same set of rule groups.
                long[] rgIdArray = NCMClientUtil.getInstance().getStringAsLongArray(rgIdString);
                long[] ruleIdArray = getRuleIdsOfRuleGroup(rgIdArray);

                SelectQuery sq = new SelectQueryImpl(new Table("NCMComplianceRule"));
                sq.addSelectColumn(new Column("NCMComplianceRule", "COMPRULE_ID"));
                sq.addSelectColumn(new Column("NCMComplianceRule", "VIOLATION_SEVERITY"));
                // A left join keeps the rule columns and the device status columns together in one
                // DataObject, so severity and status can be filtered in memory afterwards.
                Join join = new Join("NCMComplianceRule", "NCMResourceRuleStatus", new String[] { "COMPRULE_ID" }, new String[] { "COMPRULE_ID" }, Join.LEFT_JOIN);
                sq.addJoin(join);
                sq.addSelectColumn(new Column("NCMResourceRuleStatus", "*"));

                Criteria ruleCri = new Criteria(new Column("NCMComplianceRule", "COMPRULE_ID"), ruleIdArray, QueryConstants.IN);
                Criteria resCri = new Criteria(new Column("NCMResourceRuleStatus", "RESOURCEID"), resId, QueryConstants.EQUAL);
                // Both criteria apply to every summary query: rules of the selected groups, and
                // status rows of this device only.
                Criteria cri = ruleCri.and(resCri);
                Criteria statusCri = null;

                if(columnAlias.equals("VIOLATION_DUMMY"))
                {
                    // Only violated rules are fetched here; severity is then split in memory,
                    // which avoids running three separate queries.
                    statusCri = new Criteria(new Column("NCMResourceRuleStatus", "STATUS"), new String("Violation"), QueryConstants.EQUAL);
                    cri = cri.and(statusCri);
                    sq.setCriteria(cri);
                    DataObject dobj = persist.get(sq);

                    Criteria majorCri = new Criteria(new Column("NCMComplianceRule","VIOLATION_SEVERITY"), "Major",QueryConstants.EQUAL);
                    Criteria warningCri = new Criteria(new Column("NCMComplianceRule","VIOLATION_SEVERITY"), "Warning",QueryConstants.EQUAL); 
                    Criteria criticalCri = new Criteria(new Column("NCMComplianceRule","VIOLATION_SEVERITY"), "Critical",QueryConstants.EQUAL); 
                    // Rows are counted per severity from the rule table of the result. For
                    // example, violated rules of severity Critical, Major and Major give critical
                    // 1, major 2 and warning 0.
                    Iterator majorItr = dobj.getRows("NCMComplianceRule",majorCri);
                    majorCnt = getCount(majorItr);
                    Iterator warningItr = dobj.getRows("NCMComplianceRule",warningCri);
                    warningCnt = getCount(warningItr);
                    Iterator criticalItr = dobj.getRows("NCMComplianceRule",criticalCri);
                    criticalCnt = getCount(criticalItr);

                    // The counts are emitted in the order critical, major, warning, each preceded
                    // by its icon; the image paths are prefixed with the servlet context path so
                    // they resolve under any deployment path.
                    String data = "<div style='float:left;'><img src='" + contextPath + "/images/critical_ico.gif' title='"+ "Critcal" +"' "+" style='margin-right:2px;'>" + "<span style='float:left;font-size:12px;'>"+ criticalCnt +"</span>" +
                            "<img src='" + contextPath + "/images/major_ico.gif'title='"+ "Major" + "' "+ "style='margin-left:10px;margin-right:2px;'>" + "<span style='float:left;font-size:12px;'>"+  majorCnt +"</span>" +
                            "<img src='" + contextPath + "/images/warning_ico.gif' title='"+ "Warning" + "' "+ "style='margin-left:10px;margin-right:2px;'>" + "<span  style='float:left;font-size:12px;'>"+  warningCnt  +"</span></div>";
                    columnProperties.put("VALUE",data);
                }
                else if(columnAlias.equals("SUCCESS_COUNT"))
                {
                    // Unlike the violation branch, no status filter goes into the query; compliant
                    // rows are picked out in memory from the status table instead.
                    sq.setCriteria(resCri.and(ruleCri));
                    DataObject dobj = persist.get(sq);
                    statusCri = new Criteria(new Column("NCMResourceRuleStatus", "STATUS"), new String("Compliant"), QueryConstants.EQUAL);
                    Iterator compliantIt = dobj.getRows("NCMResourceRuleStatus",statusCri);
                    compliantCnt = getCount(compliantIt);

                    String data ="<div style='float:left;'><img src='" + contextPath + "/images/compliant_ico.gif'><span style='float:left;font-size:12px;'>"+ compliantCnt + "</span></div>"; 
                    columnProperties.put("VALUE",data);
                }
            }
            catch (Exception ex)
            {
                // A failure here is only logged; VALUE then keeps what the default rendering or an
                // earlier put left, and the rest of the table still renders.
                Logger.getLogger(ComplianceCustomReportsRGroupTransformer.class.getName()).log(Level.SEVERE, "Exception in tableRendering", ex);
            }
        }
        else if(columnAlias.equals("VIOLATION_SEVERITY"))
        {
            String severity = (String) context.getAssociatedPropertyValue("VIOLATION_SEVERITY");
            String image = "";
            String value = "";
            // A severity other than Critical, Major or Warning leaves both ICON and VALUE as empty
            // strings, which blanks the cell.
            if(severity.equals("Critical"))
            {
                image = "/images/critical_ico.gif";
                value = I18N.getMsg("jsp.commonstr.Critical");
            }
            else if(severity.equals("Major"))
            {
                image = "/images/major_ico.gif";
                value = I18N.getMsg("jsp.commonstr.Major");
            }
            else if(severity.equals("Warning"))
            {
                image="/images/warning_ico.gif";
                value = I18N.getMsg("jsp.commonstr.Warning");
            }
            columnProperties.put("ICON",image);
            columnProperties.put("VALUE",value);
        }
        else if(columnAlias.equals("STATUS"))
        {
            String status = (String) context.getAssociatedPropertyValue("STATUS");
            String image = "";
            String value = "";
            // Only Compliant and Violation are mapped; any other status gives an empty icon and
            // label.
            if(status.equals("Compliant"))
            {
                image = "/images/compliant_ico.gif";
                value = I18N.getMsg("jsp.commonstr.Compliant");
            }
            else if(status.equals("Violation"))
            {
                image = "/images/violation_ico.gif";
                value = I18N.getMsg("jsp.commonstr.Violation");
            }
            columnProperties.put("ICON",image);
            columnProperties.put("VALUE",value);
        }
        else if(columnAlias.equals("CRITERIA_VALUE"))
        {
            String criteriaType = (String) context.getAssociatedPropertyValue("CRITERIA_TYPE");
            Long ruleId = (Long) context.getAssociatedPropertyValue("COMPRULE_ID");
            Long resId = (Long) context.getAssociatedPropertyValue("RESOURCEID");
            Criteria ruleCri = new Criteria(new Column("NCMCompRuleCriteria", "COMPRULE_ID"), ruleId, QueryConstants.EQUAL);
            // All criteria rows of the row's rule are loaded at once; the Simple branch uses just
            // the first of them, and the other branch walks them all.
            DataObject dobj = persist.get("NCMCompRuleCriteria",ruleCri);
            String value = " ";
            if(criteriaType.equals("Simple"))
            {
                Row compCriteriaRow = dobj.getFirstRow("NCMCompRuleCriteria");
                int simpleCon = (Integer) compCriteriaRow.get("CONDITION");
                String simplePatt = (String) compCriteriaRow.get("PATTERN");
                String conditionStr = null;
                // CONDITION codes 10, 20, 30 and 40 select the contain-all, contain-none, exact
                // and not-exact labels; any other code leaves conditionStr null, and string
                // concatenation then inserts the text null.
                switch(simpleCon)
                {
                    case 10: conditionStr = I18N.getMsg("jsp.commonstr.ShouldContainAll");        
                             break;
                    case 20: conditionStr = I18N.getMsg("jsp.commonstr.ShouldNotContainAny");    
                             break;
                    case 30: conditionStr = I18N.getMsg("jsp.commonstr.ShouldContainExact");        
                             break;
                    case 40: conditionStr =    I18N.getMsg("jsp.commonstr.ShouldNotContainExact");     
                             break;
                }
                // The pattern is HTML-encoded because it is placed straight into cell markup,
                // while the localised labels are used as they are.
                value = (I18N.getMsg("jsp.commonstr.ConfigurationFile") + "  " + conditionStr + " " + IAMEncoder.encodeHTML(simplePatt));
            }
            else
            {
                Iterator itr = dobj.getRows("NCMCompRuleCriteria");
                String pattern = " ";
                String op = " ";
                String conditionDisp  = " ";
                value = (I18N.getMsg("jsp.commonstr.ConfigurationFile"));
                while(itr.hasNext())
                {
                    Row criteriaRow = (Row) itr.next();
                    op = (String)criteriaRow.get("OPERATOR");
                    // An operator of NA becomes blank, so a row carrying it adds no joining word
                    // between the label and its condition.
                    if(op.equals("NA"))
                    {
                        op = "";
                    }
                    int condition = (Integer) criteriaRow.get("CONDITION");
                    // Condition 80 reads as should-contain and every other code as
                    // should-not-contain. Two rows (NA, 80, "a") then (X, 90, "b") give the
                    // configuration-file label, then should-contain a, then X should-not-contain
                    // b.
                    if(condition==80)
                    {
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain"); 
                    }
                    else
                    {
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                    }
                    pattern = (String)criteriaRow.get("PATTERN");
                    value = value+" "+op+" " + conditionDisp + " "+ IAMEncoder.encodeHTML(pattern) ;
                }
            }
            columnProperties.put("VALUE",value);
        }
    }
    /**
     * Drains the iterator to count its elements, so the iterator cannot be reused afterwards.
     */
    private int getCount(Iterator iterator)
    {
        int cnt=0;
        while(iterator.hasNext())
        {
            iterator.next();
            cnt++;
        }
        return cnt;
    }
    /**
     * Loads rule data for the given groups and copies every COMPRULE_ID value into a primitive
     * array sized to the number found, so groups with no rules give an empty array.
     */
    private long[] getRuleIdsOfRuleGroup(long rgIdArray[])
    {
        try{ 
        DataObject dobj = ComplianceUtil.getInstance().getRuleDataForRGs(rgIdArray);
        Iterator it = dobj.get("NCMComplianceRule", "COMPRULE_ID");
        Long value;
        int i=0;
        List ruleIdsList = new ArrayList();
        while (it.hasNext())
        {
            value = (Long) it.next();
            ruleIdsList.add(value);
        }
        int size = ruleIdsList.size();
        long ruleIdArray[] = new long[size];

        for (int j =0;j<ruleIdArray.length;j++)
        {
            ruleIdArray[j] = (Long) ruleIdsList.get(j);

        }
        return ruleIdArray;
        }
        catch(Exception ex)
        {
            Logger.getLogger(ComplianceCustomReportsRGroupTransformer.class.getName()).log(Level.SEVERE, "Exception in tableRendering", ex);
            // The failure is logged here and rethrown; renderCell's catch then logs it again and
            // leaves the summary cell unchanged.
            throw new IllegalStateException("Unable to load rule data for rule groups", ex);
        }

    }
}
