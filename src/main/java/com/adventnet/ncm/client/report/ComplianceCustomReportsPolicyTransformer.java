/*
 * Renders the cells of the compliance policy report tables, picking its behaviour from the column
 * alias after the default rendering has filled in the cell attributes. The two count columns run
 * their own queries against rule and resource-status rows, then write HTML with the count for each
 * severity or the compliant count. The severity and status columns map stored values to an icon
 * path and a localized label. The rule-name column adds the rule group's name beside a link. The
 * criteria column turns a rule's stored conditions into a readable sentence, escaping every text
 * that comes from the database.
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
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ComplianceCustomReportsPolicyTransformer extends DefaultTransformer {
    private static Logger logger = Logger.getLogger(ComplianceCustomReportsPolicyTransformer.class.getName());

    /**
     * Runs once per cell. Every branch writes its result into the rendered-attribute map of the
     * table context, mainly VALUE and ICON.
     */
    public void renderCell(TransformerContext context) throws Exception {
        // The default rendering runs first, so the attribute map already holds values such as
        // LINK. The branches below read or overwrite those values.
        super.renderCell(context);
        /*
         * Persistence holds the reference of the persistence.
         */
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        /*
         * Transformer Context and the column properties are retreieved.
         */
        TableTransformerContext tableContext=(TableTransformerContext)context;
        HashMap columnProperties = tableContext.getRenderedAttributes();
        /*
         * Column alias is the name of the column for which the transformer is 
         * called.
         */
        String columnAlias = (String)context.getColumnConfigRow().get("COLUMNALIAS");   
        // The counters start at zero, so a branch that does not set them, or fails before it does,
        // shows zero.
        int majorCnt=0;
        int warningCnt=0;
        int criticalCnt=0;
        int compliantCnt=0;
        HttpServletRequest request = tableContext.getRequest();
        String contextPath=request.getContextPath();
        // Both count columns need the row's resource and the rules of the policies given in
        // POLICYIDS, so they share the query set-up below.
        if(columnAlias.equals("VIOLATION_DUMMY") || columnAlias.equals("SUCCESS_COUNT")){ //No I18n
            try{
                Long resId = (Long) tableContext.getAssociatedPropertyValue("RESOURCEID");//No I18n
                String policyIdString = request.getParameter("POLICYIDS"); //No I18n
                long[] policyIdArray = NCMClientUtil.getInstance().getStringAsLongArray(policyIdString);
                long[] ruleIdArray = ComplianceUtil.getInstance().getRulesForPolicy(policyIdArray);
                SelectQuery sq = new SelectQueryImpl(new Table("NCMComplianceRule")); //No I18n
                sq.addSelectColumn(new Column("NCMComplianceRule","COMPRULE_ID")); //No I18n
                sq.addSelectColumn(new Column("NCMComplianceRule","VIOLATION_SEVERITY")); //No I18n
                // The left join pulls each rule's status rows. The resource criterion on the
                // status table keeps only the statuses of this row's device.
                Join join = new Join("NCMComplianceRule","NCMResourceRuleStatus",new String[]{"COMPRULE_ID"},new String[]{"COMPRULE_ID"},Join.LEFT_JOIN); //No I18n
                sq.addJoin(join);
                sq.addSelectColumn(new Column("NCMResourceRuleStatus","*")); //No I18n
                Criteria ruleCri = new Criteria(new Column("NCMComplianceRule","COMPRULE_ID"),ruleIdArray,QueryConstants.IN); //No I18n
                Criteria resCri = new Criteria(new Column("NCMResourceRuleStatus","RESOURCEID"),resId,QueryConstants.EQUAL); //No I18n
                Criteria cri = resCri.and(ruleCri);
                Criteria statusCri = null;
                // For the violation column, only rows with status "Violation" are fetched. The
                // severities of those rules are then counted in memory.
                if(columnAlias.equals("VIOLATION_DUMMY")){   //No I18n
                    statusCri = new Criteria(new Column("NCMResourceRuleStatus","STATUS"),new String("Violation"),QueryConstants.EQUAL); //No I18n
                    cri = cri.and(statusCri);
                    sq.setCriteria(cri);
                    DataObject dobj = persistence.get(sq);
                    Criteria majorCri = new Criteria(new Column("NCMComplianceRule","VIOLATION_SEVERITY"),"Major",QueryConstants.EQUAL); //No I18n
                    Criteria warningCri = new Criteria(new Column("NCMComplianceRule","VIOLATION_SEVERITY"),"Warning",QueryConstants.EQUAL); //No I18n
                    Criteria criticalCri = new Criteria(new Column("NCMComplianceRule","VIOLATION_SEVERITY"),"Critical",QueryConstants.EQUAL); //No I18n
                    // Each count is taken from the rule rows of the fetched DataObject that match
                    // one severity. A rule with any other severity is not counted in any of the
                    // three.
                    Iterator majorItr=dobj.getRows("NCMComplianceRule",majorCri); //No I18n
                    majorCnt=getCount(majorItr);
                    Iterator warningItr=dobj.getRows("NCMComplianceRule",warningCri); //No I18n
                    warningCnt=getCount(warningItr);
                    Iterator criticalItr=dobj.getRows("NCMComplianceRule",criticalCri); //No I18n
                    criticalCnt=getCount(criticalItr);
                    // The counts are shown in the order critical, major, warning, each after its
                    // icon. The icons are resolved against the request's context path.
                    String data = "<div style='float:left;'><img src='"+contextPath+"/images/critical_ico.gif' title='"+"Critical"+"'  style='margin-right:2px;'>"+ "<span style='float:left;font-size:12px;'>"+criticalCnt+"</span>"+ "<img src='"+contextPath+"/images/major_ico.gif'title='"+"Major"+"' style='margin-left:10px;margin-right:2px;'>"+"<span style='float:left;font-size:12px;'>"+majorCnt+"</span>"+"<img src='"+contextPath+"/images/warning_ico.gif' title='"+"Warning"+"' style='margin-left:10px;margin-right:2px;'>"+"<span  style='float:left;font-size:12px;'>"+warningCnt+"</span></div>";  //No I18n  
                    columnProperties.put("VALUE", data); //No I18n
                }
                else if(columnAlias.equals("SUCCESS_COUNT")){ //No I18n
                    // The compliant column fetches every status of the device for these rules,
                    // then counts only the status rows marked "Compliant".
                    sq.setCriteria(resCri.and(ruleCri));
                    DataObject dobj = persistence.get(sq);
                    statusCri = new Criteria(new Column("NCMResourceRuleStatus","STATUS"),new String("Compliant"),QueryConstants.EQUAL); //No I18n
                    Iterator compliantIt = dobj.getRows("NCMResourceRuleStatus",statusCri); //No I18n
                    compliantCnt = getCount(compliantIt);
                    String data = "<div style='float:left;'><img src='"+contextPath+"/images/compliant_ico.gif'><span style='float:left;font-size:12px;'>"+compliantCnt+"</span></div>";  //No I18n 
                    columnProperties.put("VALUE", data); //No I18n
                }
            }catch(Exception exception){
                logger.log(Level.FINE,"Exception in table rendering",exception);  
            }
        }
        else if(columnAlias.equals("VIOLATION_SEVERITY")){ //No I18n
            String severity = (String)tableContext.getAssociatedPropertyValue("VIOLATION_SEVERITY"); //No I18n
            String image = "";
            String value = "";
            if(severity.equals("Critical")){ //No I18n
                image = "/images/critical_ico.gif"; //No I18n
                value = I18N.getMsg("jsp.commonstr.Critical");
            }
            else if (severity.equals("Major")){ //No I18n
                image = "/images/major_ico.gif"; //No I18n
                value = I18N.getMsg("jsp.commonstr.Major");
            }
            else if(severity.equals("Warning")){ //No I18n
                image = "/images/warning_ico.gif"; //No I18n
                value = I18N.getMsg("jsp.commonstr.Warning");
            }
            columnProperties.put("ICON", image); //No I18n
            columnProperties.put("VALUE", value); //No I18n
        }
        else if(columnAlias.equals("STATUS")){ //No I18n
            String status = (String)tableContext.getAssociatedPropertyValue("STATUS"); //No I18n
            String image = "";
            String value = "";
            if(status.equals("Compliant")){ //No I18n
                image = "/images/compliant_ico.gif"; //No I18n
                value = I18N.getMsg("jsp.commonstr.Compliant");
            }
            else if(status.equals("Violation")){ //No I18n
                image = "/images/violation_ico.gif";//No I18n
                value = I18N.getMsg("jsp.commonstr.Violation");
            }
            columnProperties.put("ICON", image); //No I18n
            columnProperties.put("VALUE", value); //No I18n
        }
        else if(columnAlias.equals("COMPRULE_NAME")){ //No I18n
            Long rgId = (Long) tableContext.getAssociatedPropertyValue("COMPRULEGROUP_ID"); //No I18n
            Criteria cri = new Criteria(new Column("NCMCompRuleGroup","COMPRULEGROUP_ID"),rgId,QueryConstants.EQUAL);//No I18n
            DataObject dobj =persistence.get("NCMCompRuleGroup",cri);
            String rgName=(String) dobj.getFirstValue("NCMCompRuleGroup","COMPRULEGROUP_NAME"); //No I18n
            String data="-["+escapeHtml(rgName)+"]"; //No I18n
            String value = (String) tableContext.getAssociatedPropertyValue("COMPRULE_NAME"); //No I18n
            String link = (String) columnProperties.get("LINK"); //No I18n
            // LINK is taken out of the attributes and placed in this cell's own anchor, with the
            // escaped rule name as the link text.
            columnProperties.remove("LINK");
            String valueToShow = "<div><a href='"+ link + "'" + ">" + escapeHtml(value) + "</a>"+data+"</div>"; //No I18n            
            columnProperties.put("VALUE", valueToShow); //No I18n
        }
        else if(columnAlias.equals("CRITERIA_VALUE")){ //No I18n
            String criteriaType = (String)tableContext.getAssociatedPropertyValue("CRITERIA_TYPE"); //No I18n
            Long ruleId = (Long) tableContext.getAssociatedPropertyValue("COMPRULE_ID"); //No I18n
            Long resId = (Long) tableContext.getAssociatedPropertyValue("RESOURCEID"); //No I18n
            Criteria ruleCri = new Criteria(new Column("NCMCompRuleCriteria","COMPRULE_ID"),ruleId,QueryConstants.EQUAL); //No I18n
            DataObject dobj = persistence.get("NCMCompRuleCriteria",ruleCri); //No I18n
            String value = " ";
            // A "Simple" rule is shown from its first criteria row only: the configuration-file
            // label, the condition text, then the escaped pattern.
            if(criteriaType.equals("Simple")){ //No I18n
                Row compCriteriaRow = dobj.getFirstRow("NCMCompRuleCriteria"); //No I18n
                int simpleCon = (Integer)compCriteriaRow.get("CONDITION");  //No I18n
                String simplePatt = (String)compCriteriaRow.get("PATTERN");  //No I18n
                String conditionStr = null;
                // Only the condition codes 10, 20, 30 and 40 have a label here.
                switch(simpleCon){
                    case 10:
                        conditionStr = I18N.getMsg("jsp.commonstr.ShouldContainAll");
                        break;               
                    case 20:
                        conditionStr = I18N.getMsg("jsp.commonstr.ShouldNotContainAny");
                        break;               
                    case 30:
                        conditionStr = I18N.getMsg("jsp.commonstr.ShouldContainExact");
                        break;               
                    case 40:
                        conditionStr = I18N.getMsg("jsp.commonstr.ShouldNotContainExact");
                        break;		
                }
                value = I18N.getMsg("jsp.commonstr.ConfigurationFile")+"  "+conditionStr+" "+escapeHtml(simplePatt); //No I18n
            }
            else{
                Iterator itr = dobj.getRows("NCMCompRuleCriteria"); //No I18n
                String pattern = " ";
                String op = " ";
                String conditionDisp = " ";
                value	=	I18N.getMsg("jsp.commonstr.ConfigurationFile"); //No I18n
                while(itr.hasNext()){
                    Row criteriaRow=(Row)itr.next();
                    op=(String) criteriaRow.get("OPERATOR");//No I18n
                    // An operator of "NA" is shown as nothing, which leaves two spaces in the
                    // text.
                    if(op.equals("NA")){ //No I18n
                        op = "";
                    }
                    int condition = ((Integer) criteriaRow.get("CONDITION")).intValue();	//No I18n
                    // condition 80 means "should contain"
                    if(condition == 80){
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                    }
                    else{
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                    }
                    pattern = (String) criteriaRow.get("PATTERN");//No I18n
                    // Example: rows (NA, 80, "foo") and (AND, 90, "bar") give the config-file
                    // label, then "should contain foo", then "AND should not contain bar", each
                    // part with its localized words.
                    value = value+" "+op+" "+conditionDisp+" "+escapeHtml(pattern); //No I18n
                }
            }
            columnProperties.put("VALUE", value); //No I18n
        }
    }
    /**
     * Replaces the five HTML-special characters with entities so that database text cannot change
     * the markup. For example, a<b&'c becomes a&lt;b&amp;&#39;c. String.valueOf turns a null
     * argument into the text "null".
     */
    private static String escapeHtml(String text){
        String str = String.valueOf(text);
        StringBuilder sb = new StringBuilder(str.length());
        for(int i = 0; i < str.length(); i++){
            char c = str.charAt(i);
            switch(c){
                case '<': sb.append("&lt;"); break; //No I18n
                case '>': sb.append("&gt;"); break; //No I18n
                case '&': sb.append("&amp;"); break; //No I18n
                case '"': sb.append("&quot;"); break; //No I18n
                case '\'': sb.append("&#39;"); break; //No I18n
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Counts the iterator's elements by consuming it. The iterator is used up afterwards.
     */
    private int getCount(Iterator itr){
        int cnt = 0;
        while(itr.hasNext()){
            itr.next();
            cnt = cnt +1;
        }
        return cnt;
    }
}
