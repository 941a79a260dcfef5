/*
 * Renders a report page: it reads the view context and request parameters, decides which export
 * links (CSV, PDF, email, print) the requested report view gets, and writes the page header,
 * status messages, an optional device-group chooser view, compliance-only controls and the report
 * view itself. Most output depends on generView_Params, a query string built once in _jspService.
 * It is HTML-escaped into link hrefs and JS-escaped into scripts that later rewrite those hrefs
 * with the chosen device group. Script globals such as showcsvlink, showpdflink, hidedgchooser and
 * compRep are written before the functions that read them. Every tag handler goes through
 * postConstruct, setPageContext, doStartTag/doEndTag, release and preDestroy, and a SKIP_PAGE
 * result from any of them ends the request early.
 */
package org.apache.jsp.jsp.report;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMMessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.AnnotationHelper;

/**
 * The container calls _jspInit once per instance, then _jspService for each request; the fields
 * set in _jspInit are shared by all requests.
 */
public final class GenerateReport_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Static and shared by every instance; it hands out the per-request PageContext and takes it
   * back in the finally block of _jspService.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Paths of the included fragments, returned by getDependants so the container can track those
   * files as part of this page.
   */
  private static java.util.List _jspx_dependants;

  static {
    _jspx_dependants = new ArrayList(2);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
    _jspx_dependants.add("/jsp/NCMStatus.jspf");
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    // The expression factory comes from the application's JSP context, so it is the same one for
    // every page in the web application.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // Read from a servlet-context attribute keyed by the processor's class name; this field is
    // passed unchanged to every AnnotationHelper call below.
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

final javax.servlet.jsp.PageContext pageContext;
javax.servlet.http.HttpSession session = null;
final javax.servlet.ServletContext application;
final javax.servlet.ServletConfig config;
javax.servlet.jsp.JspWriter out = null;
final java.lang.Object page = this;
javax.servlet.jsp.JspWriter _jspx_out = null;
javax.servlet.jsp.PageContext _jspx_page_context = null;


try {
  response.setContentType("text/html");
  // Arguments: no error page, a session is required, an 8192-byte output buffer and autoflush on;
  // the buffer is what lets the catch block clear partial output.
  pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
  _jspx_page_context = pageContext;
  application = pageContext.getServletContext();
  config = pageContext.getServletConfig();
  session = pageContext.getSession();
  out = pageContext.getOut();
  _jspx_out = out;

out.write('\n');

// The VIEW_CTX request attribute must be set before this page runs, because getUniqueId is called
// on it right away.
com.adventnet.client.view.web.ViewContext vcontext = (com.adventnet.client.view.web.ViewContext)request.getAttribute("VIEW_CTX");
String viewUniqueId = vcontext.getUniqueId();
String rel_path = (String)request.getAttribute("THEME_DIR");
String resId = vcontext.getReferenceId();


// Only the exact values TRUE and FALSE change the session flag; any other value, or an absent
// parameter, leaves the session attribute as it was.
if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE"))
{
	session.setAttribute("PERSONALIZE","TRUE");
}

if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE"))
{
	session.setAttribute("PERSONALIZE","FALSE");
}

out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n<script>\n// overwriting overlib values.\nol_wrap = 1;\nol_fgcolor=\"#FFFFe7\";\nol_bgcolor=\"#000000\";\nol_cellpad=4;\nol_height=2;\n</script>\n\n");




		// Only the value "1" selects the rules tab; a missing parameter or any other value falls
		// back to the devices tab.
		final String howDGInfoSel = request.getParameter("SELECTEDVIEWIDX");
		final String selectedTabValue=((howDGInfoSel != null) && (howDGInfoSel.equals("1"))) ? "RULES_TAB" : "DEVICES_TAB";
		boolean isDevicesTab = (selectedTabValue.equals("DEVICES_TAB")) ? true : false;
		final String logoLoc = NCMMessageUtil.getInstance().getProductLogo();
		// Boolean(String) is true only for "true" in any letter case, so a missing parameter reads
		// as false.
		final boolean update_dg_info = new Boolean(request.getParameter("UPDATE_DG_INFO")).booleanValue();
		if(update_dg_info)
		{
			final long customerId = com.adventnet.client.util.web.WebClientUtil.getAccountId();
			// Runs before any query string is built, so whatever handleDCInfo changes is already
			// in place when the views below render.
			com.adventnet.ncm.client.report.ReportUtil.getInstance().handleDCInfo(request, customerId);
		}

		String reportId = request.getParameter("REPORT_RESOURCEID");
		// The literal text "null" counts as absent. For example, a value of 42 becomes
		// "&REPORT_RESOURCEID=42", which is appended to both generView_Params and param_to_view;
		// otherwise an empty string is appended.
		if ((reportId != null) && (!reportId.equals("null"))) {
			reportId = "&REPORT_RESOURCEID="+reportId;
		} else {
			reportId="";
		}

		Date created_date = new Date();
		long time_val = created_date.getTime();
		String created_on = NCMClientUtil.getInstance().getFormatedDateString(time_val);
		boolean flag = false;

		final String dgId = request.getParameter("DEVICE_GROUP_ID");
		final String customizerViewName = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
		final String forDspLabel = request.getParameter("SHOW_AS_LABEL");
		// Plain concatenation, so a missing parameter shows up as the text null. For example, view
		// X, unique id U and no SHOW_AS_LABEL give
		// "&CUSTOMIZE_DATA_VIEWNAME=X&PARENT_VIEWNAME=U&SHOW_AS_LABEL=null".
		String generView_Params = "&CUSTOMIZE_DATA_VIEWNAME="+customizerViewName+"&PARENT_VIEWNAME="+viewUniqueId+"&SHOW_AS_LABEL="+forDspLabel+reportId;

		if(dgId != null)
		{
			generView_Params = generView_Params+"&DEVICE_GROUP_ID="+dgId;
		}
		// The CUSTOMIZE_DATA_VIEWNAME parameter is required, because equals is called on it here
		// and in the later chains. At most one TABLE_DATA or SELECTED_TAB suffix is added.
		if(customizerViewName.equals("DeviceModelReport_RTab") || customizerViewName.equals("DeviceModelReport_DG"))
		{
			generView_Params = generView_Params+"&TABLE_DATA=MODEL_TABLE_DATA";
		}
		else if(customizerViewName.equals("OSVersionReport_RTab") || customizerViewName.equals("OSVersionReport_DG"))
		{
			generView_Params = generView_Params+"&TABLE_DATA=OS_VERSION_TABLE_DATA";
		}
		else if(customizerViewName.equals("ComplianceReport_RTab") || customizerViewName.equals("ComplianceReport_DG"))
		{
			generView_Params = generView_Params+"&SELECTED_TAB="+selectedTabValue;
		}

		generView_Params = generView_Params+"&IS_ADMIN_PAGE="+"false";
    // The query for the embedded views is separate from generView_Params: it carries HOME=false
    // and the report id but not the parent view or the label flag.
    String param_to_view = "HOME=false&CUSTOMIZE_DATA_VIEWNAME="+customizerViewName + reportId;
    // The report heading comes from the view context of the customizer view itself, not from the
    // outer VIEW_CTX.
    final String v_title = ViewContext.getViewContext(customizerViewName,customizerViewName, request).getTitle();
    boolean hideDeviceGroupChooser = new Boolean(request.getParameter("HIDE_DEVICEGROUP_CHOOSER")).booleanValue();
    // The chooser flag picks the PDF handler pair: a hidden chooser selects the user report
    // handler, a shown chooser the device-group one. The .pdf name goes into the link and the bare
    // name into the email parameters.
    final String v_name = (hideDeviceGroupChooser ? "GenerateUserReport_PDF.pdf" : "GenerateDGReport_PDF.pdf");
    String pdf_view_name = (hideDeviceGroupChooser ? "GenerateUserReport_PDF" : "GenerateDGReport_PDF");
    // Used by the email dialog only; the client-side openEmailView may append a device group and a
    // filter before sending it.
    String param_emailview = "&PDF_HANDLER_VIEW="+pdf_view_name+"&CUSTOMIZE_DATA_VIEWNAME="+customizerViewName+"&TITLE="+v_title;

		if(dgId != null)
		{
			param_emailview = param_emailview +"&DEVICE_GROUP_ID="+dgId;
		}

		// getUserPrincipal must return a principal here. Demo users never get the email link,
		// whatever the view.
		boolean is_demo = NCMClientUtil.isDemo(request.getUserPrincipal().getName());

		boolean show_email = true;
		// contains matches any view name that includes those words, while the other two names must
		// match exactly.
		if (customizerViewName.equals("ConfigChangeTrendReport_Device") || customizerViewName.equals("OperationAuditReport_Device") || customizerViewName.contains("SecurityAuditReport") || customizerViewName.contains("DeviceConfigurationReport")) {
			show_email = false;
		}
		show_email = is_demo ? false : show_email;

		boolean show_pdf = true;
		// ConfigChangeTrendReport_Device is in the email exclusion but not in this one, so it
		// keeps its PDF link while losing email.
		if (customizerViewName.equals("OperationAuditReport_Device") || customizerViewName.contains("SecurityAuditReport")|| customizerViewName.contains("DeviceConfigurationReport")) {
			show_pdf = false;
		}
		// In the chain below the first match wins. csvView becomes the path before ".csv" in the
		// link and csvFile the fileName parameter; views that match nothing get no CSV link.
		boolean show_csv = false;
		String csvView ="";
		String csvFile = "";
		if (customizerViewName.equals("HardwareInventoryReport_DG") || customizerViewName.equals("HardwareInventoryReport_RTab")) {
			csvView = "HardwareInventoryTableReport";
			show_csv=true;
			csvFile = "HardwareInventoryReport";
		} else if (customizerViewName.equals("OperationAuditReport_RTab") || customizerViewName.equals("NCMOperationAuditView")) {
			csvView = customizerViewName;
			show_csv=true;
			csvFile = "DeviceAuditReport";
		} else if (customizerViewName.equals("DeviceManagementStatusReport_DG") || customizerViewName.equals("DeviceManagementStatusReport_RTab")) {
			csvView = customizerViewName;
			show_csv=true;
			csvFile = "DeviceManagementStatusReport";
		} else if (customizerViewName.equals("DeviceStatusReport_DG") || customizerViewName.equals("DeviceStatusReport_RTab")) {
      csvView = customizerViewName;
      show_csv=true;
      csvFile = "NetworkHealthStatusReport";
    } else if (customizerViewName.equals("DeviceEOLReport_RTab")) {
      csvView = "DeviceEOLReportView";
      show_csv=true;
      csvFile = "DeviceEOLReport";
		} else if (customizerViewName.equals("ConfigChangesReport_RTab") || customizerViewName.equals("ConfigChangesReport_DG")) {
			csvView = "ConfigChangeTrend_ChangedDevicesView";
			show_csv = true;
			csvFile = "ConfigChangesReport";
		} else if (customizerViewName.equals("ComplianceReport_RTab") || customizerViewName.equals("ComplianceReport_DG")) {
			// The compliance CSV source follows the tab: the devices tab exports per device and
			// the rules tab per rule. This branch also sets flag, which later becomes the compRep
			// script variable.
			csvView = (isDevicesTab) ? "NCMDGCompCSVReport" : "DGCompReport_RuleCSV";
			show_csv=true;
			csvFile = "ComplianceReport";
			flag = true;
		} else if (customizerViewName.equals("UserAuditReportView_RTab")) {
			csvView = "UserAuditReportView_RTab";
			show_csv=true;
			csvFile = "UserAuditReport";
		}

		String noOfCPUViewParam = " ";

out.write("\n\n<div class=\"topband\">\n");

// The logo location is relative to the context root, so the context path is put in front of it.
String logo_path = request.getContextPath()+logoLoc;

out.write("\n<div class=\"logo_pos\"><img src=\"");
out.print(logo_path);
// These globals tell the chooser script whether the pdflink and csvlink elements exist before it
// rewrites them.
out.write("\"></div>\n<div class=\"toplinks\" style=\"margin-top:10px;margin-right:10px;\">\n<script> var showcsvlink = ");
out.print(show_csv);
out.write("; var showpdflink = ");
out.print(show_pdf);
out.write(";</script>\n\n");
 if(show_csv) {
out.write("\n    ");
 // Only the rule-tab compliance CSV link gets onLockcsv, which rewrites the href with the selected
 // filter before the browser follows it; the other CSV links stay static.
 if (csvView.equals("DGCompReport_RuleCSV")) { 
out.write("\n    \n    <img src=\"");
out.print(request.getContextPath());
out.write("/images/export_csv.png\">\n    <a id=\"csvlink\" href=\"");
out.print(request.getContextPath());
out.write('/');
out.print(csvView);
out.write(".csv?");
// htmlEscape keeps the query valid inside the double-quoted href. '&' becomes "&amp;", which the
// browser decodes back to '&' when following the link.
out.print(htmlEscape(generView_Params));
out.write("&REPORT_TYPE=CSV&fileName=");
out.print(csvFile);
out.write("\" onclick=\"onLockcsv()\">");
out.print( I18N.getMsg("jsp.commonstr.ExportAsCsv"));
out.write("\n    </a> <span class=\"separator\">&nbsp;|&nbsp;</span>\n    ");
} else {

out.write("\n    <img src=\"");
out.print(request.getContextPath());
out.write("/images/export_csv.png\">\n    <a id=\"csvlink\" href=\"");
out.print(request.getContextPath());
out.write('/');
out.print(csvView);
out.write(".csv?");
out.print(htmlEscape(generView_Params));
out.write("&REPORT_TYPE=CSV&fileName=");
out.print(csvFile);
out.write("\">");
out.print( I18N.getMsg("jsp.commonstr.ExportAsCsv"));
out.write("\n\t    </a> <span class=\"separator\">&nbsp;|&nbsp;</span>\n");
 }
 }
out.write('\n');
out.write('\n');
 if(show_pdf) {
out.write("\n    <img src=\"");

out.print(request.getContextPath());

out.write("/images/icon_pdf.gif\">\n    <a id=\"pdflink\" href=\"");

out.print(request.getContextPath());

out.write("/viewpdf/");
out.print(v_name);
out.write('?');
// onLockemail rewrites this href on click, adding the device group and the compliance filter when
// a group id is known.
out.print(htmlEscape(generView_Params));
out.write("\" onClick=\"onLockemail()\">");

out.print( I18N.getMsg("jsp.commonstr.ExportToPdf"));

out.write("</a> <span class=\"separator\">&nbsp;|&nbsp;</span>\n");
}
out.write('\n');
out.write('\n');
 if(show_email) {
out.write("\n        <img src=\"");
out.print(request.getContextPath());
out.write("/images/icon_mail.gif\">\n\t<a href=\"javascript:void(null)\" onClick=\"openEmailView('");
out.print(jsEscape(param_emailview));
out.write("','");
out.print( jsEscape(viewUniqueId));
out.write("')\">  ");
out.print( I18N.getMsg("jsp.commonstr.EMail"));
out.write("</a> <span class=\"separator\">&nbsp;|&nbsp;</span>\n");
 }
out.write("\n\n    <img src=\"");
out.print(request.getContextPath());
// is_demo in this handler is a page script variable, not the Java local above, which is only used
// to hide the email link.
out.write("/images/icon_print.gif\">\n    <a href=\"javascript:;\" onClick=\"if(is_demo) {return demoAlert();}else{window.print();}\">  ");
out.print( I18N.getMsg("jsp.commonstr.Print"));
out.write("</a>\n</div>\n</div>\n<div class=\"report_title\">\n<div class=\"report_tt\">");
out.print(v_title);
out.write("</div>\n<div class=\"report_time\"> ");
out.print( I18N.getMsg("jsp.commonstr.GeneratedOn"));
out.write(':');
out.write(' ');
out.print(created_on);
out.write("</div>\n</div>\n\n<div id=\"msg_float\" class=\"msgfloat\">");
out.write("\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n\n\n\n\n\n\n\n\n\n\n");



								   	  // A message key in the request wins: it is shown by an
								   	  // inline script with an information icon when the success
								   	  // attribute is present, and an error icon otherwise. Only
								   	  // when no key is set does the Struts action-message path
								   	  // run.
								   	  String ncm_msg = (String)request.getAttribute("NCM_MSG_KEY");
								   	  String add_msg = null;
									  boolean success = (request.getAttribute("NCM_SUCCESS_MSG") != null);
									  if(ncm_msg != null)
									  {
										 if(success)
										 {
											add_msg = ncm_msg;

out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n\t\n        var respMsg = \"");
out.print(add_msg);
out.write("\"; \n        respMsg = \"<img src=\\\"");
out.print(request.getContextPath());
out.write("/images/information.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n");
									     }
										 else
										 {
											add_msg = ncm_msg;

out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n        var respMsg = \"");
out.print(add_msg);
out.write("\"; \n        respMsg = \"<img src=\\\"");
out.print(request.getContextPath());
out.write("/images/error.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n  ");
										 }
									   }
	              else
                {
	
out.write('\n');

	  if(request.getAttribute("org.apache.struts.action.ACTION_MESSAGE") != null)
 	  {
   	  

out.write("\n\n<div id=\"message\" class=\"gmessage\">\n");
// The helper returns true only when a nested tag asked for SKIP_PAGE; the return still passes
// through the finally block, which releases the page context.
if (_jspx_meth_ahtml_messagesPresent_0(_jspx_page_context))
	return;
out.write("</div>\n\n<script>\nMCEffect.FadeOut('message');\n</script>\n");
}

out.write('\n');
}

out.write('\n');
out.write("\n<div align=\"center\" style=\"padding-bottom:2px;\"> <div id='messagediv' align='center' class='hide'></div></div>\n<script>\nMCEffect.FadeOut('messagediv');\n</script>\n");
// openEmailView reads hidedgchooser and compRep, so both must be written before any email link is
// clicked.
out.write("</div>\n\n<script>\n var hidedgchooser = ");
out.print(hideDeviceGroupChooser);
out.write("; \n</script>\n\n<script>\nvar compRep = ");
out.print(flag);
out.write(";\n</script>\n\n<div class=\"report_spacing\">\n");
 // The chooser view and the script after it are emitted only when the chooser is shown, so the
 // dgId global exists only in that case.
 if(!hideDeviceGroupChooser){ 
out.write("\n");
out.write("\t");
//  customize data view - regarding device group                    
com.adventnet.client.view.web.ShowViewTag showViewTag_0 = new com.adventnet.client.view.web.ShowViewTag();
AnnotationHelper.postConstruct(_jsp_annotationprocessor, showViewTag_0);
showViewTag_0.setPageContext(_jspx_page_context);
showViewTag_0.setParent(null);
showViewTag_0.setViewName("NCMCustomizeReportDataView");
showViewTag_0.setViewParams(generView_Params);
showViewTag_0.doStartTag();
// On SKIP_PAGE the handler is still released and preDestroy is called before returning, keeping
// cleanup the same on both paths.
if (showViewTag_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
  showViewTag_0.release();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, showViewTag_0);
  return;
}
showViewTag_0.release();
AnnotationHelper.preDestroy(_jsp_annotationprocessor, showViewTag_0);
out.write("  \n\n<script>\n var dgId = '");
// String.valueOf turns a missing DG_ID attribute into "null", which the script compares against to
// skip the rewrite. For example, a group id of 7 makes the PDF href end with "&DEVICE_GROUP_ID=7".
out.print( jsEscape(String.valueOf(request.getAttribute("DG_ID"))) );
// The href is rebuilt inside a double-quoted script string, so generView_Params goes through
// jsEscape here instead of htmlEscape.
out.write("';\n if(dgId != 'null')\n {\n   if(showpdflink)\n   {\n   \t   var el = document.getElementById('pdflink');\n       el.href = \"");
out.print(request.getContextPath());
out.write("/viewpdf/");
out.print(v_name);
out.write('?');
out.print(jsEscape(generView_Params));
out.write("&DEVICE_GROUP_ID=\"+dgId;\n   }\n   if(showcsvlink)\n   {\n       var csvel = document.getElementById('csvlink');\n       csvel.href = \"");
out.print(request.getContextPath());
out.write('/');
out.print(csvView);
out.write(".csv?");
out.print(jsEscape(generView_Params));
out.write("&REPORT_TYPE=CSV&fileName=");
out.print(csvFile);
out.write("&DEVICE_GROUP_ID=\"+dgId;\n   }\n }\n</script>\n\n");
}
out.write('\n');
// The compliance section (snapshot graph, result filter and tab info view) appears only for the
// two compliance views.
if (customizerViewName.equals("ComplianceReport_RTab") || customizerViewName.equals("ComplianceReport_DG")) {
out.write("\n\n<table align=\"center\" class=\"tableComponent\" cellspacing=\"0\" cellpadding=\"0\" border=\"\n\t0\" style=\"margin-top:10px;\">\n\t<tr>\n\t<td class=\"tableHeader\">");
out.print(I18N.getMsg("jsp.commonstr.ComplianceSnapshot"));
out.write("</td>\n\t</tr>\n\t<tr>\n\t<td>");
if (_jspx_meth_showview_1(_jspx_page_context))
	return;
out.write("</td>\n\t</tr>\n\t<tr><td class=\"graph_shad\" height=\"12\"></td></tr>\n\t</table>\n<div>\n<br>\n<table width=\"100%\">\n<tr>\n<td>\n");
		String show_result_content = "ALL_RULES"; 
		String dg_id = null; 
		// With no DEVICE_GROUP_ID parameter the group id comes from the INFO_MAP request
		// attribute, which must then be present and hold DG_ID. Either way it is appended to
		// param_to_view, which the tab info view and the main report view both receive.
		if(request.getParameter("DEVICE_GROUP_ID") == null)
		{
			HashMap map = (HashMap)request.getAttribute("INFO_MAP");
			dg_id = (String)map.get("DG_ID");
			param_to_view = param_to_view+"&DEVICE_GROUP_ID="+dg_id;
		}
		else
		{
			dg_id = request.getParameter("DEVICE_GROUP_ID");
			param_to_view = param_to_view+"&DEVICE_GROUP_ID="+dg_id;
		}
		param_to_view = param_to_view+"&IS_REPORT=true";
		String viol_checked = "";
		String comp_checked = "";
		String all_checked = "";
		// show_result_content is fixed at ALL_RULES, so only all_checked becomes "selected" and
		// the filter always opens on the all option.
		viol_checked = ((show_result_content.equals("VIOLATED_RULES_ONLY"))) ? "selected" : "";
		comp_checked = ((show_result_content.equals("COMPLIANT_RULES_ONLY"))) ? "selected" : "";
 		all_checked = ((show_result_content.equals("ALL_RULES"))) ?"selected" : "";
		String dna_checked =  ((show_result_content.equals("DATA_NOT_AVAIL"))) ?"selected" : "";

		// The same option values get rule wording on the devices tab and device wording on the
		// rules tab.
		String showViolRules = (isDevicesTab) ? I18N.getMsg("jsp.commonstr.ViolatedRulesOnly") :I18N.getMsg("jsp.commonstr.ViolatedDevicesOnly");
		String showAllRules = (isDevicesTab) ? I18N.getMsg("jsp.commonstr.AllRules") : I18N.getMsg("jsp.commonstr.AllDevices");
		String showCompRules = (isDevicesTab) ? I18N.getMsg("jsp.commonstr.CompliantRulesOnly") : I18N.getMsg("jsp.commonstr.CompliantDevicesOnly");
		String dnaRule = I18N.getMsg("jsp.commonstr.DataNotAvail");

out.write("\n<div  align=\"right\" style=\"float:right;\" class=\"orange_heading\">Show : ");
out.write("\n           <select size=\"1\" class=\"textfield\"  style=\"width:170px;\" name=\"COMPLIANCE_SHOW_RESULT\" id=\"COMPLIANCE_SHOW_RESULT\" onChange=\"");
// The onChange handler matches the tab, so each tab's script receives the selected value.
if (isDevicesTab) {
out.write("setComplianceShowResult(this.value);");
} else {
out.write("setComplianceShowResult_RuleTab(this.value);");
}
out.write("\" >\n          <option  value=\"VIOLATED_RULES_ONLY\" ");
out.print(viol_checked);
out.write('>');
out.print(showViolRules);
out.write("</option>\n          <option  value=\"COMPLIANT_RULES_ONLY\" ");
out.print(comp_checked);
out.write('>');
out.print(showCompRules);
out.write("</option>\n          <option value=\"ALL_RULES\" ");
out.print(all_checked);
out.write('>');
out.print(showAllRules);
out.write("</option>\n           ");
// The data-not-available option is offered only on the rules tab.
if (!isDevicesTab) {
out.write("\n        <option value=\"DATA_NOT_AVAIL\" ");
out.print( dna_checked );
out.write('>');
out.print( dnaRule );
out.write("\n        </option>\n        ");
}
out.write("\n         </select>\n</div>                       </td>\n</tr>\n</table>\n\n\t</div>\n\t<br>\n\n\t");
//  customize data view - regarding device group/nodes                    
com.adventnet.client.view.web.ShowViewTag showViewTag_1 = new com.adventnet.client.view.web.ShowViewTag();
AnnotationHelper.postConstruct(_jsp_annotationprocessor, showViewTag_1);
showViewTag_1.setPageContext(_jspx_page_context);
showViewTag_1.setParent(null);
showViewTag_1.setViewName("NCMCompReportTabInfoView");
// The tab info view gets param_to_view, which by now includes DEVICE_GROUP_ID and IS_REPORT=true.
showViewTag_1.setViewParams(param_to_view);
showViewTag_1.doStartTag();
if (showViewTag_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
  showViewTag_1.release();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, showViewTag_1);
  return;
}
showViewTag_1.release();
AnnotationHelper.preDestroy(_jsp_annotationprocessor, showViewTag_1);
out.write('\n');
out.write('\n');
}
// These functions are emitted for every report view; they rebuild the PDF and CSV hrefs and open
// the email dialog using the globals written earlier.
out.write("\n<script>\nfunction onLockemail()\n{\nvar dgId = '");
out.print( jsEscape(String.valueOf(request.getAttribute("DG_ID"))) );
out.write("';  \nvar value = document.getElementById('COMPLIANCE_SHOW_RESULT').value;\n    if(dgId != \"null\")   \n      {     \n         if(showpdflink)     \n         {  \n          var el = document.getElementById('pdflink');      \n    \t el.href = \"");
out.print(request.getContextPath());
out.write("/viewpdf/");
out.print(v_name);
out.write('?');
out.print(jsEscape(generView_Params));
// REP_CRI carries the selected compliance filter into the PDF request.
out.write("&DEVICE_GROUP_ID=\"+dgId+\"&REP_CRI=\"+value;   ");
out.write("                                        \n \t} \n\t}\n}\n\nfunction onLockcsv()\n{\nvar dgId = '");
out.print( jsEscape(String.valueOf(request.getAttribute("DG_ID"))) );
out.write("';  \nvar value = document.getElementById('COMPLIANCE_SHOW_RESULT').value;\n    if(dgId != \"null\")   \n      {     \n         var el = document.getElementById('csvlink');      \n    \t el.href = \"");
out.print(request.getContextPath());
out.write('/');
out.print(csvView);
out.write(".csv?");
out.print(jsEscape(generView_Params));
// The CSV request receives the same filter under the name SHOW_RESULT_CONTENT instead of REP_CRI.
out.write("&DEVICE_GROUP_ID=\"+dgId+\"&SHOW_RESULT_CONTENT=\"+value;   ");
// For compliance reports the dialog receives the group and the filter, for other reports only the
// group. dgId is the global from the chooser script, so both branches append it only when the
// chooser was shown.
out.write("                                        \n \t} \n}\n\n function openEmailView(params, uniqueId)\n {\n if(compRep)\n{\n var a = document.getElementById('COMPLIANCE_SHOW_RESULT').value;\n\n if(!hidedgchooser)\n {\n  params = params+\"&DEVICE_GROUP_ID=\"+dgId+\"&REP_CRI=\"+a; ");
// The dialog loads the email view with the collected parameters and is tied to the page's unique
// view id.
out.write("\n }\n}else{\n\nif(!hidedgchooser)\n {\n  params = params+\"&DEVICE_GROUP_ID=\"+dgId;\n}\n}\n showURLInDialog(\"NCMEmailReportView.cc?\"+params,\"title=\"+\"");
out.print(I18N.getMsg("jsp.commonstr.EmailReport"));
out.write("\"+\",modal=no\",null,uniqueId); ");
out.write("\n}\n </script>\n\n");
//  show view tag is done here.                    
com.adventnet.client.view.web.ShowViewTag showViewTag_2 = new com.adventnet.client.view.web.ShowViewTag();
AnnotationHelper.postConstruct(_jsp_annotationprocessor, showViewTag_2);
showViewTag_2.setPageContext(_jspx_page_context);
showViewTag_2.setParent(null);
// The report view is the one the caller named in CUSTOMIZE_DATA_VIEWNAME, rendered with
// param_to_view.
showViewTag_2.setViewName(customizerViewName);
showViewTag_2.setViewParams(param_to_view);
showViewTag_2.doStartTag();
if (showViewTag_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
  showViewTag_2.release();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, showViewTag_2);
  return;
}
showViewTag_2.release();
AnnotationHelper.preDestroy(_jsp_annotationprocessor, showViewTag_2);
out.write("\n</div>\n<div class=\"report_end\"></div>\n<div class=\"disclaimer\">");
out.print(NCMMessageUtil.getInstance().getDisclaimerMessage());
out.write("</div>\n\n");
} catch (Throwable t) {
  // SkipPageException ends the request without an error page. For anything else, buffered output
  // is discarded so the error page starts clean; an IOException from clearBuffer is ignored and
  // the exception is still passed to handlePageException.
  if (!(t instanceof javax.servlet.jsp.SkipPageException)){
    out = _jspx_out;
    if (out != null && out.getBufferSize() != 0)
      try {
        out.clearBuffer();
      } catch (java.io.IOException e) {}
    if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
  }
} finally {
  // Runs on every exit, including the early returns after SKIP_PAGE, so the page context is always
  // given back to the factory.
  _jspxFactory.releasePageContext(_jspx_page_context);
}
}

/**
 * Writes the Struts action messages: an outer messagesPresent tag guards two icon tags (success
 * and failure properties) and a messages tag that iterates the message property. It returns true
 * as soon as any tag's doEndTag returns SKIP_PAGE, and false once all tags have finished.
 */
private boolean _jspx_meth_ahtml_messagesPresent_0(PageContext _jspx_page_context)
	throws Throwable
{
  PageContext pageContext = _jspx_page_context;
  JspWriter out = _jspx_page_context.getOut();
  String contextPath = ((HttpServletRequest) pageContext.getRequest()).getContextPath();
  //  logic:messagesPresent
  org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_ahtml_messagesPresent_0 = new org.apache.struts.taglib.logic.MessagesPresentTag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ahtml_messagesPresent_0);
  _jspx_th_ahtml_messagesPresent_0.setPageContext(_jspx_page_context);
  _jspx_th_ahtml_messagesPresent_0.setParent(null);
  _jspx_th_ahtml_messagesPresent_0.setMessage("true");
  // SKIP_BODY means no messages are present, so nothing inside the outer tag is written.
  int _jspx_eval_logic_messagesPresent_0 = _jspx_th_ahtml_messagesPresent_0.doStartTag();
  if (_jspx_eval_logic_messagesPresent_0 != Tag.SKIP_BODY) {
    do {
      out.write('\n');
      org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_logic_messagesPresent_2 = new org.apache.struts.taglib.logic.MessagesPresentTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
      _jspx_th_logic_messagesPresent_2.setPageContext(_jspx_page_context);
      _jspx_th_logic_messagesPresent_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_ahtml_messagesPresent_0);
      _jspx_th_logic_messagesPresent_2.setMessage("true");
      _jspx_th_logic_messagesPresent_2.setProperty("ncm.success");
      int _jspx_eval_logic_messagesPresent_2 = _jspx_th_logic_messagesPresent_2.doStartTag();
      if (_jspx_eval_logic_messagesPresent_2 != Tag.SKIP_BODY) {
        do {
          out.write("\n<img  src=\"");
          out.print(contextPath);
          out.write("/images/information.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
          // The body repeats only while the tag returns EVAL_BODY_AGAIN; any other value ends the
          // loop.
          int evalDoAfterBody = _jspx_th_logic_messagesPresent_2.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_logic_messagesPresent_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_messagesPresent_2.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
        return true;
      }
      _jspx_th_logic_messagesPresent_2.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
      out.write(' ');
      org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_logic_messagesPresent_3 = new org.apache.struts.taglib.logic.MessagesPresentTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_3);
      _jspx_th_logic_messagesPresent_3.setPageContext(_jspx_page_context);
      _jspx_th_logic_messagesPresent_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_ahtml_messagesPresent_0);
      _jspx_th_logic_messagesPresent_3.setMessage("true");
      _jspx_th_logic_messagesPresent_3.setProperty("ncm.failure");
      int _jspx_eval_logic_messagesPresent_3 = _jspx_th_logic_messagesPresent_3.doStartTag();
      if (_jspx_eval_logic_messagesPresent_3 != Tag.SKIP_BODY) {
        do {
          out.write("\n<img src=\"");
          out.print(contextPath);
          out.write("/images/error.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
          int evalDoAfterBody = _jspx_th_logic_messagesPresent_3.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_logic_messagesPresent_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_messagesPresent_3.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_3);
        return true;
      }
      _jspx_th_logic_messagesPresent_3.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_3);
      out.write("</td>\n");
      //  html:messages
      org.apache.struts.taglib.html.MessagesTag _jspx_th_ahtml_messages_0 = new org.apache.struts.taglib.html.MessagesTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ahtml_messages_0);
      _jspx_th_ahtml_messages_0.setPageContext(_jspx_page_context);
      _jspx_th_ahtml_messages_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_ahtml_messagesPresent_0);
      _jspx_th_ahtml_messages_0.setId("display");
      _jspx_th_ahtml_messages_0.setMessage("true");
      _jspx_th_ahtml_messages_0.setProperty("ncm.message");
      int _jspx_eval_html_messages_0 = _jspx_th_ahtml_messages_0.doStartTag();
      java.lang.String display = null;
      if (_jspx_eval_html_messages_0 != Tag.SKIP_BODY) {
        // Unless the tag asks for EVAL_BODY_INCLUDE, output goes into a pushed body buffer owned
        // by the tag, and popBody after the loop restores the outer writer.
        if (_jspx_eval_html_messages_0 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_ahtml_messages_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_ahtml_messages_0.doInitBody();
        }
        // The messages tag exposes the current message under the id display; reading it again
        // after doAfterBody picks up the next one.
        display = (java.lang.String) _jspx_page_context.findAttribute("display");
        do {
          out.write('\n');
          if (writeDisplayTag(_jspx_th_ahtml_messages_0, _jspx_page_context))
            return true;
          out.write(' ');
          int evalDoAfterBody = _jspx_th_ahtml_messages_0.doAfterBody();
          display = (java.lang.String) _jspx_page_context.findAttribute("display");
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_html_messages_0 != Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_ahtml_messages_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_ahtml_messages_0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ahtml_messages_0);
        return true;
      }
      _jspx_th_ahtml_messages_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ahtml_messages_0);
      out.write('\n');
      int evalDoAfterBody = _jspx_th_ahtml_messagesPresent_0.doAfterBody();
      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_ahtml_messagesPresent_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_th_ahtml_messagesPresent_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ahtml_messagesPresent_0);
    return true;
  }
  _jspx_th_ahtml_messagesPresent_0.release();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ahtml_messagesPresent_0);
  return false;
}

/**
 * Writes the current message held under the name display through a bean:write tag whose parent is
 * the messages tag. It returns true only when that tag requests SKIP_PAGE.
 */
private boolean writeDisplayTag(javax.servlet.jsp.tagext.JspTag _jspx_th_html_messages_parent, PageContext _jspx_page_context)
	throws Throwable
{
  PageContext pageContext = _jspx_page_context;
  JspWriter out = _jspx_page_context.getOut();
  //  bean:write
  org.apache.struts.taglib.bean.WriteTag _jspx_th_awrite_write_0 = new org.apache.struts.taglib.bean.WriteTag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_awrite_write_0);
  _jspx_th_awrite_write_0.setPageContext(_jspx_page_context);
  _jspx_th_awrite_write_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_html_messages_parent);
  _jspx_th_awrite_write_0.setName("display");
  _jspx_th_awrite_write_0.doStartTag();
  if (_jspx_th_awrite_write_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_th_awrite_write_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_awrite_write_0);
    return true;
  }
  _jspx_th_awrite_write_0.release();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_awrite_write_0);
  return (false);
}

/**
 * Renders the compliance snapshot graph view with no view parameters; returns true only on
 * SKIP_PAGE.
 */
private boolean _jspx_meth_showview_1(PageContext _jspx_page_context)
	throws Throwable
{
  PageContext pageContext = _jspx_page_context;
  JspWriter out = _jspx_page_context.getOut();
  //  client:showView
  com.adventnet.client.view.web.ShowViewTag _jspx_th_showview_1 = new com.adventnet.client.view.web.ShowViewTag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_showview_1);
  _jspx_th_showview_1.setPageContext(_jspx_page_context);
  _jspx_th_showview_1.setParent(null);
  _jspx_th_showview_1.setViewName("DGComplianceReportGraphView");
  _jspx_th_showview_1.doStartTag();
  if (_jspx_th_showview_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_th_showview_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_showview_1);
    return true;
  }
  _jspx_th_showview_1.release();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_showview_1);
  return false;
}

/**
 * Escapes for use inside an HTML attribute or text. For example a"b<c becomes a&quot;b&lt;c. A
 * null input yields the text null.
 */
private static String htmlEscape(String s)
{
  if (s == null) {
    return "null";
  }
  // The input length is only a starting capacity; the builder grows when an entity replaces a
  // character.
  StringBuilder sb = new StringBuilder(s.length());
  for (int i = 0; i < s.length(); i++) {
    char c = s.charAt(i);
    switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      // Escaping the single quote as well lets the result sit inside single-quoted attributes, not
      // only double-quoted ones.
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
    }
  }
  return sb.toString();
}

private static String jsEscape(String s)
{
  if (s == null) {
    return "null";
  }
  StringBuilder sb = new StringBuilder(s.length());
  for (int i = 0; i < s.length(); i++) {
    char c = s.charAt(i);
    if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
      sb.append(String.format("\\u%04x", (int) c));
    } else {
      sb.append(c);
    }
  }
  return sb.toString();
}
}
