/*
 * Renders compliance cells of a table after the default rendering, rewriting the VALUE and ICON
 * entries of the rendered attribute map according to the displayed column title. Compliance status
 * columns get localized Compliant, Violation or Data Not Available text: plain text for CSV
 * reports, styled markup with an icon otherwise. In the markup case, an in-progress message may
 * then override that text. Rule count columns get icon-and-count markup, or NA when no count
 * exists. Columns are matched by comparing the display name with I18N messages, so matching
 * follows the active locale's text.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class PolicyCompDataTableTransformer extends  DefaultTransformer{

    public void renderCell(TransformerContext context) throws Exception {
        // Default rendering runs first, so only the columns matched below have their VALUE and
        // ICON replaced; all other columns keep the default output.
        super.renderCell(context);
        TableTransformerContext tableContext = (TableTransformerContext)context;
        // The rendered attributes map is changed in place, which is how the values set below reach
        // the cell.
        HashMap columnProperties = tableContext.getRenderedAttributes();
            String currentColumn = context.getDisplayName();
            Object obj = null;
            HttpServletRequest request = context.getRequest();
            String contextPath = request.getContextPath();
            // Both status column titles share the same handling and read the row's
            // COMPLIANCE_STATUS.
            if (currentColumn.equals(I18N.getMsg("ncm.acd.Compliance_Status")) || currentColumn.equals(I18N.getMsg("ncm.acd.Device_Compliance_Status"))){
                 obj = tableContext.getAssociatedPropertyValue("COMPLIANCE_STATUS");
                 // CSV reports get plain text instead of markup
                 String repTypeParam =  request.getParameter("REPORT_TYPE");
                 // For CSV, Boolean true gives Compliant, false gives Violation and null gives
                 // Data Not Available; a non-null, non-Boolean value keeps the default VALUE. The
                 // early return skips the markup and the in-progress override, so CSV output never
                 // carries the refresh script.
                 if( repTypeParam!= null && repTypeParam.equalsIgnoreCase("CSV")){
                	 if(obj != null){
                		if(obj instanceof Boolean){
                			boolean compStatus = (Boolean)obj;
                			if(compStatus){
                				String Compliant_disp = I18N.getMsg("jsp.commonstr.Compliant");
                				columnProperties.put("VALUE",Compliant_disp);
                			}else{
                				String Violation_disp = I18N.getMsg("jsp.commonstr.Violation");
                				columnProperties.put("VALUE",Violation_disp);
                			}
                		}
                	}else{
                		String DatanotAvail_disp = I18N.getMsg("jsp.commonstr.Data_Not_Available");
        				columnProperties.put("VALUE",DatanotAvail_disp);
                	}
                	return;
                 }
             
                if(obj != null) {
                	// In markup, a String status counts as Compliant only when it equals exactly
                	// "Compliant"; any other string renders as Violation.
                	if(obj instanceof String) {
                    String compStatus = (String) obj;
                    if(compStatus.equals("Compliant")) {
                        String value = "<span class='compliant_color' style='font-size:12px;'><strong>"+ I18N.getMsg("jsp.commonstr.Compliant")+"</strong></span>";
                        columnProperties.put("VALUE", value);
                        columnProperties.put("ICON","/images/compliant_ico.gif");
                    }else {
                        String value = "<span class='violation_color' style='font-size:12px;'><strong>"+ I18N.getMsg("jsp.commonstr.Violation")+"</strong></span>";
                        columnProperties.put("VALUE", value);
                        columnProperties.put("ICON","/images/violation_ico.gif");
                    }
                }
                else if (obj instanceof Boolean) {
                    // A Boolean status maps true to Compliant and false to Violation, with the
                    // same markup and icon as the String case. A status of any other type keeps
                    // the default VALUE.
                    boolean compStatus =  (Boolean) obj;
                    if(compStatus) {
                        String value = "<span class='compliant_color' style='font-size:12px;'><strong>"+ I18N.getMsg("jsp.commonstr.Compliant")+"</strong></span>";
                        columnProperties.put("VALUE", value);
                        columnProperties.put("ICON","/images/compliant_ico.gif");
                    }
                    else {
                        String value = "<span class='violation_color' style='font-size:12px;'><strong>"+ I18N.getMsg("jsp.commonstr.Violation")+"</strong></span>";
                        columnProperties.put("VALUE", value);
                        columnProperties.put("ICON","/images/violation_ico.gif");
                    }
                }
                } else {
                    // A missing status shows Data Not Available with the not-tested icon.
                    String value = "<span class='operationstatus' style='font-size:12px;'><strong>"+ I18N.getMsg("jsp.commonstr.Data_Not_Available")+"</strong></span>";
                    columnProperties.put("VALUE", value);
                    columnProperties.put("ICON","/images/compliance_not_tested_ico.gif");
                }
                // This runs after the status markup, so an in-progress ComplianceCheck replaces
                // what was just set.
                setInProgressStatus(tableContext,context,columnProperties);
            }
            else if(currentColumn.equals(I18N.getMsg("ncm.acd.Violation_Rule_Count"))) {
                Object criCount =  tableContext.getAssociatedPropertyValue("CRITICAL_COUNT");
                // The presence of CRITICAL_COUNT decides the whole cell: when it is null the cell
                // shows NA instead of counts.
                if(criCount != null) {


                    int criticalCount = 0;
                    int majorCount = 0;
                    int warnCount = 0;

                    Object majCount =  tableContext.getAssociatedPropertyValue("MAJOR_COUNT");
                    Object wCount =  tableContext.getAssociatedPropertyValue("WARNING_COUNT");

                    // The counts are parsed from their string forms. MAJOR_COUNT and WARNING_COUNT
                    // must be non-null whenever CRITICAL_COUNT is, since toString is called on
                    // each.
                    criticalCount = new Integer(criCount.toString());
                    majorCount = new Integer(majCount.toString());
                    warnCount = new Integer(wCount.toString());

                    // Image paths are prefixed with the request context path so they resolve under
                    // the web application. For context path /app, the first image is
                    // /app/images/critical_ico.gif.
                    String data = "<div style='float:left;'><img src='"+contextPath+"/images/critical_ico.gif' title='"+"Critcal"+"'  style='margin-right:2px;'><span style='float:left;font-size:12px;'>"+ criticalCount +"</span><img src='"+contextPath+"/images/major_ico.gif'" +
                    "title='"+"Major"+"' style='margin-left:10px;margin-right:2px;'><span style='float:left;font-size:12px;'>"+ majorCount+"</span><img src='"+contextPath+"/images/warning_ico.gif' title='"+"Warning"+"' style='margin-left:10px;margin-right:2px;'><span  style='float:left;font-size:12px;'>"+warnCount+"</span></div>";

                    columnProperties.put("VALUE", data);
                } else {
                    String value = I18N.getMsg("jsp.commonstr.NA");
                    columnProperties.put("VALUE", value);
                }

            }else if(currentColumn.equals(I18N.getMsg("ncm.acd.Compliant_Rule_Count"))) {


                Object sucCount =  tableContext.getAssociatedPropertyValue("SUCCESS_COUNT");
                // A null SUCCESS_COUNT shows NA; otherwise the parsed count is shown beside the
                // compliant icon.
                if(sucCount == null){
                    String value = I18N.getMsg("jsp.commonstr.NA");
                    columnProperties.put("VALUE", value);
                }else{
                    int successCount = new Integer(sucCount.toString());

                    String data  = "<div style='float:left;'><img src='"+contextPath+"/images/compliant_ico.gif'><span style='float:left;font-size:12px;'>"+ successCount+"</span></div>";
                    columnProperties.put("VALUE", data);
                }

            }
    }

    /*
        Set the inprogress status for the particular task in the cell's value sections
    */
    private void setInProgressStatus(TableTransformerContext tableContext,TransformerContext context,HashMap columnProperties)
    {
        String operationType = (String)tableContext.getAssociatedPropertyValue("OPERATIONTYPE");
        String operationStatus = (String)tableContext.getAssociatedPropertyValue("OPERATIONSTATUS");
        // Only a ComplianceCheck operation in INPROGRESS state overrides the cell. Because the
        // status null check comes first and the type has no null check of its own, a non-null
        // status requires a non-null type.
        if(( operationStatus != null) && (operationType.equals("ComplianceCheck")) && ((operationStatus.equals("INPROGRESS"))))

         {
            // The first in-progress cell on a page carries a script asking the parent frame to
            // call refreshCurrentView after 10000 ms. The ALREADYGENERATED page attribute makes
            // later cells on the same page show plain text, so one page render starts a single
            // refresh timer.
            if(context.getPageContext().getAttribute("ALREADYGENERATED") == null)
             {
                 String value = "Checking in progress&nbsp;<script>parent.setTimeout('refreshCurrentView()',10000);</script>";
                columnProperties.put("VALUE", value);
                context.getPageContext().setAttribute("ALREADYGENERATED","true");
             }
            else{
                columnProperties.put("VALUE", "Checking in progress"); //No I18N
            }
            // The icon comes from the row's OPR_ICON property, replacing the status icon set
            // earlier.
            columnProperties.put("ICON", (String) tableContext.getAssociatedPropertyValue("OPR_ICON"));

        }

    }

}
