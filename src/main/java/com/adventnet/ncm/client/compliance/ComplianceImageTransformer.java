/*
 * Fills the rendered cell attributes for compliance report tables, picking what to show by the
 * column's alias. A STATUS cell gets a compliant, violation or not-available label. A
 * COMPLIANCE_DETAILS cell gets device counts with icons for the rule in the row. Other aliases get
 * a report-type label, the saved search text, or have their link dropped. All branches write into
 * the same rendered-attributes map after the default rendering has run. Plain text replaces span
 * markup and icons when the view is one of the two CSV views.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ComplianceImageTransformer extends DefaultTransformer
{
	private static Logger logger = Logger.getLogger(ComplianceImageTransformer.class.getName());
	
    @Override
	public void renderCell(TransformerContext context) throws Exception {

    	// Runs first so that entries the default rendering puts in the attributes map, such as the
    	// VALUE and LINK read further down, are in place before this method overrides or removes
    	// them.
    	super.renderCell(context);
    	TableTransformerContext tableContext = (TableTransformerContext)context;
        HttpServletRequest request = context.getRequest();

        HashMap columnProperties = tableContext.getRenderedAttributes();
        String viewName = context.getViewContext().getModel().getViewName();
        
        String isReport = request.getParameter("IS_REPORT");
        // Links are dropped only when IS_REPORT is exactly "true"; a missing parameter or any
        // other value keeps them.
        boolean addLink = ( isReport == null || ! isReport.equals("true")) ? true : false ;
        boolean addCSS = true;
        // The two CSV views get plain localized text: no span markup, no ICON entry, and search
        // text left unescaped.
        if(viewName.equals("CompDataPolicyReportCSV") || viewName.equals("DGCompReport_RuleCSV")){
        	addCSS = false;
        }
        String compliant = !addCSS ? I18N.getMsg("jsp.commonstr.Compliant") : "<span class='compliant_color' style='font-size:12px;'><strong>"
        		+ I18N.getMsg("jsp.commonstr.Compliant") + "</strong></span>";
        String violation = !addCSS ? I18N.getMsg("jsp.commonstr.Violation") : "<span class='violation_color' style='font-size:12px;'><strong>"
        		+ I18N.getMsg("jsp.commonstr.Violation") + "</strong></span>";
        String dna = !addCSS ? I18N.getMsg("jsp.commonstr.Data_Not_Available") : "<span class='operationstatus' style='font-size:12px;'><strong>"
        		+ I18N.getMsg("jsp.commonstr.Data_Not_Available") + "</strong></span>";
        String columnAlias = (String)context.getColumnConfigRow().get("COLUMNALIAS");
        
        if(columnAlias.equals("STATUS")){
            // A TRUE status renders as compliant, FALSE as a violation, and a missing value as
            // data not available. CSSCLASS is set in every case, even for CSV.
            Object obj = tableContext.getAssociatedPropertyValue("STATUS");
            if(obj != null){
                boolean compStatus = ((Boolean)obj).booleanValue();
                if(compStatus){
                    columnProperties.put("CSSCLASS", "compliant_color");
                    columnProperties.put("VALUE", compliant);
                    if(addCSS){
                    	columnProperties.put("ICON","/images/compliant_ico.gif");
                    }
                }
                else{
                    columnProperties.put("CSSCLASS", "violation_color");
                    columnProperties.put("VALUE", violation);
                    if(addCSS){
                    	columnProperties.put("ICON","/images/violation_ico.gif");
                    }
                 }
            }
            else{
            	    columnProperties.put("CSSCLASS", "operationstatus");
                    columnProperties.put("VALUE", dna);
                    if(addCSS){
                    	columnProperties.put("ICON", "/images/compliance_not_tested_ico.gif");
                    }
            }
        }
        else if("COMPLIANCE_DETAILS".equals(columnAlias)) {
        	String contextPath = request.getContextPath();
            String policyStr = request.getParameter("COMPPOLICY_ID");
            String dgIdStr = request.getParameter("DEVICE_GROUP_ID");
            // The device group filter is null when the parameter is absent, empty or the literal
            // text "null", and that null is passed on to each count query.
            Long dgId =  ( dgIdStr != null && ! dgIdStr.equals("") && ! dgIdStr.equals("null")) ? new Long(dgIdStr) : null;
            Long ruleStr = (Long)tableContext.getAssociatedPropertyValue("COMPRULE_ID");
            int compCnt = 0;
            int vioCnt = 0;
            int dnaCnt = 0;
            NCMUserMgmtUtil userMgmtUtil = NCMUserMgmtUtil.getInstance();
            Long login_id = userMgmtUtil.getLoginID(request);
            
           	// The counts stay 0 unless both the policy parameter and the row's rule id are
           	// present. An exception keeps the counts already fetched: if the violation query
           	// throws, compCnt keeps its value while vioCnt and dnaCnt stay 0.
           	if(policyStr != null && ruleStr != null) {
            	try {
					 compCnt = ComplianceUtil.getInstance().getCompliantDeviceCountOfRule(new Long( policyStr),ruleStr,login_id,dgId);
					 vioCnt = ComplianceUtil.getInstance().getViolatedDeviceCountOfRule(new Long( policyStr),ruleStr,login_id,dgId);
					 // Unlike the two calls above, this count is taken per policy and device
					 // group, without the rule id.
					 dnaCnt = ComplianceUtil.getInstance().getComplianceDataNotAvailCount(new Long( policyStr),login_id,dgId);
				   } 
            	   catch(Exception e) {
					logger.log(Level.FINEST, "Exception in rendering table.. Error in finding Device Count-->policyID={0},rule{1},dgId{2} ERROR is {3}",new Object[] { policyStr , ruleStr, dgId, e });
					}
            }
            
            String dataStart = "<div style='float:left;'>";
            String dataEnd = "</div>";
            // Each fragment is an icon followed by its count. Only the fragments after the first
            // get a left margin, which spaces them from the one before.
            String vioData  = "<img src='"+contextPath+"/images/violation_ico.gif' title='violation"+"'  style='margin-right:2px;'><span style='float:left;font-size:12px;'>"+vioCnt+"</span>";
            String compData = "<img src='"+contextPath+"/images/compliant_ico.gif'title='compliant"+"' style='margin-left:10px;margin-right:2px;'><span style='float:left;font-size:12px;'>"+compCnt+"</span>";
            String dnaData  = "<img src='"+contextPath+"/images/compliance_not_tested_ico.gif' title='data_na"+"' style='margin-left:10px;margin-right:2px;'><span  style='float:left;font-size:12px;'>"+dnaCnt+"</span>";
            // An empty div is the result when SHOW_RESULT_CONTENT is present but matches none of
            // the four options below.
            String data = dataStart + dataEnd;
            if(request.getParameter("SHOW_RESULT_CONTENT") != null){
            	String option = request.getParameter("SHOW_RESULT_CONTENT");
            if (option.equals("VIOLATED_RULES_ONLY")){
            	data = dataStart + vioData + dataEnd ;
            }
            else if (option.equals("COMPLIANT_RULES_ONLY")){
            	data = dataStart + compData + dataEnd ;
            }
            else if (option.equals("DATA_NOT_AVAIL")){
            	data = dataStart + dnaData + dataEnd ;
            }
            else if (option.equals("ALL_RULES")){
            	data = dataStart + vioData + compData + dnaData + dataEnd ;
            }
            }
            else{
            	// A missing option is treated like ALL_RULES. For example, counts of 3 violations,
            	// 5 compliant and 0 not available show three icons with 3, 5 and 0.
            	data= dataStart  + vioData + compData + dnaData + dataEnd ;
            }
            columnProperties.put("VALUE", data);
        }else if("REPORT_TYPE".equals(columnAlias)) {
        	// The label follows the same options as the details column. A missing option, an
        	// unrecognized one and ALL_RULES all leave the all-devices text.
        	String data = I18N.getMsg("jsp.commonstr.AllDevices");
        	if(request.getParameter("SHOW_RESULT_CONTENT") != null){
        		String option = request.getParameter("SHOW_RESULT_CONTENT");
        		if (option.equals("VIOLATED_RULES_ONLY")){
        			data = I18N.getMsg("jsp.commonstr.ViolationDevices");
        		}
        		else if (option.equals("COMPLIANT_RULES_ONLY")){
        			data = I18N.getMsg("jsp.commonstr.CompliantDevices");
        		}
        		else if (option.equals("DATA_NOT_AVAIL")){
        			data = I18N.getMsg("jsp.commonstr.DataNotAvail");
        		}
        		else if (option.equals("ALL_RULES")){
        			data = I18N.getMsg("jsp.commonstr.AllDevices");
        		}
        	}
        	else{
        		data = I18N.getMsg("jsp.commonstr.AllDevices");
        	}
        	columnProperties.put("VALUE", data);
        }else if("SEARCH_STRING".equals(columnAlias)) {
        	// Search terms come from the user's session, as the report's last view left them, not
        	// from this request.
        	// The text always starts with one space.
        	String data = " ";
        	// The policy report CSV reads two saved searches, hostname and rule name; every other
        	// view also reads a policy-name search. For example, a hostname search of sw with no
        	// rule search yields " --Hostname Contains 'sw'--".
        	if(viewName.equals("CompDataPolicyReportCSV")){
	        	String resourceSearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.policyReportResourceSearch);
	        	String ruleSearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.policyReportRuleSearch);
	        	if(resourceSearch != null){
	        		data = data + "--Hostname Contains '"+resourceSearch+"'--";
	        	}
	        	if(ruleSearch != null){
	        		data = data + "--Rulename Contains '"+ruleSearch+"'--";
	        	}
        	}
        	else{
        		String policySearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.dgReportPolicySearch);
        		String resourceSearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.dgReportResourceSearch);
        		String ruleSearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.dgReportRuleSearch);
        		if(policySearch != null){
	        		data = data + "--Policyname Contains '"+policySearch+"'--";
	        	}
        		if(resourceSearch != null){
	        		data = data + "--Hostname Contains '"+resourceSearch+"'--";
	        	}
	        	if(ruleSearch != null){
	        		data = data + "--Rulename Contains '"+ruleSearch+"'--";
	        	}
        	}
        	// Escaped only for HTML output, because the saved search text is placed in the cell as
        	// markup; CSV output keeps the raw text.
        	columnProperties.put("VALUE", addCSS ? escapeHtml(data) : data);
        }else if("TEMPLATE_NAME".equals(columnAlias)){
        	if(!addLink){
        		columnProperties.remove("LINK");
        	}
          	// The link is also removed when the cell shows the localized not-available text, so
          	// that value is never rendered as a link.
          	String value = (String) columnProperties.get("VALUE");
        	if(value!=null && value.equals(I18N.getMsg("jsp.commonstr.NA")))
        			columnProperties.remove("LINK");
        }else if("RESOURCENAME".equals(columnAlias)){
        	// Resource names lose their link only in report mode.
        	if(!addLink){
        		columnProperties.remove("LINK");
        	}
        }
    }

    /**
     * Replaces the five HTML-significant characters and leaves all others unchanged, so the output
     * is never shorter than the input. For example, a<b becomes a&lt;b. A null argument throws.
     */
    private static String escapeHtml(String text) {
        // The capacity matches the input length; the builder grows when a replacement adds
        // characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
