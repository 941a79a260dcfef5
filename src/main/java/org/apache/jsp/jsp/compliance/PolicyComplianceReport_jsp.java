/*
 * Renders the HTML compliance report for one compliance policy, reading the policy row, device
 * counts, view context and messages from request attributes and the policy id, tab index and
 * PERSONALIZE flag from request parameters. _jspService writes the page top to bottom: a toolbar
 * of CSV, PDF, email and print links, a status message area, a snapshot of device counts with a
 * chart or a no-data notice, a result filter select and the tab detail view. Each tag is run by
 * its own private helper, which returns true when the tag asks to skip the rest of the page, and
 * _jspService then returns at once. Inline script functions read the filter select
 * COMPLIANCE_SHOW_RESULT when a link is clicked, so export and email URLs carry the filter chosen
 * at that moment. The selected tab, taken from SELECTEDVIEWIDX, drives both the link parameters
 * and the filter option labels.
 */
package org.apache.jsp.jsp.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.persistence.Row;

import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.JspTag;

/**
 * Servlet for the report page; _jspInit fills the two instance fields once, and every tag helper
 * then passes the annotation processor to postConstruct and preDestroy around each tag it creates.
 */
public final class PolicyComplianceReport_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared by all requests; used to obtain a PageContext at the start of each request and to
   * release it in the finally block.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Paths of the two included fragments, returned by getDependants through the JspSourceDependent
   * interface so the container can tell which sources this page depends on.
   */
  private static java.util.List _jspx_dependants;

  static {
    _jspx_dependants = new java.util.ArrayList(2);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
    _jspx_dependants.add("/jsp/NCMStatus.jspf");
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the same static list on every call, not a copy.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Escapes the five characters that are special in HTML text and in quoted attribute values. A
   * null input returns null, which JspWriter.print writes as the text "null". Example: a<b & "c"
   * becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    // The initial capacity is only a lower bound, because each escape makes the output longer; a
    // single '<' turns one character into four.
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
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

  private static String escapeJsString(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    // Works in a single pass over the input, so text added by one escape is never scanned again;
    // the backslash placed before a quote is not itself doubled.
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\'': sb.append("\\'"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '<': sb.append("\\u003c"); break;
        case '>': sb.append("\\u003e"); break;
        case '&': sb.append("\\u0026"); break;
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Runs once before the first request; the EL expression factory comes from the application
   * context, and the annotation processor is read from a servlet context attribute keyed by its
   * class name.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Nothing to release here, because each tag is created and released within a single request.
   */
  public void _jspDestroy() {
  }

  /**
   * Handles one request by writing the whole page in document order; any tag that signals
   * SKIP_PAGE ends the method early, and the finally block still releases the page context.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    // All locals start as null so the catch block can tell how far setup got before a failure.
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter p_out= null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;

    try {
      // The content type is set before any output is written to the response.
      response.setContentType("text/html");
      // Arguments: no error page URL, a session is required, an 8192-byte buffer, and autoflush
      // on. Until the buffer first fills, the catch block can still discard the partial page.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // Because the page context was created with a session required, session is non-null by the
      // time the PERSONALIZE flag is stored below.
      session = pageContext.getSession();
      p_out = pageContext.getOut();
      _jspx_out = p_out;

      p_out.write('\n');

    // VIEW_CTX must be set by the caller; if it is missing, getUniqueId throws, and the exception
    // goes to handlePageException in the catch block.
    ViewContext vctx= (ViewContext)request.getAttribute("VIEW_CTX");
    String vid=vctx.getUniqueId();
    String themeDir=(String)request.getAttribute("THEME_DIR");
    vctx.getReferenceId();
    // The session flag changes only for the exact, case-sensitive values TRUE or FALSE; any other
    // value, such as true, or no parameter at all, leaves it as it was.
    if (request.getParameter("PERSONALIZE") != null) {
        if (request.getParameter("PERSONALIZE").equals("TRUE")){
            session.setAttribute("PERSONALIZE", "TRUE");
        }
    }
    if (request.getParameter("PERSONALIZE") != null) {
        if (request.getParameter("PERSONALIZE").equals("FALSE")){
            session.setAttribute("PERSONALIZE", "FALSE");
        }
    }

      p_out.write("\n\n\n\n\n\n\n\n\n\n\n");
      p_out.write("\n\n<script>\n// overwriting overlib values.\nol_wrap = 1;\nol_fgcolor=\"#FFFFe7\";\nol_bgcolor=\"#000000\";\nol_cellpad=4;\nol_height=2;\n</script>\n\n");


// May be null when the parameter is absent, and then prints as the text null in every URL and
// attribute that uses it.
String policyId = request.getParameter("COMPPOLICY_ID");
// the id is written into URLs, scripts and attributes, so it is encoded first
if (policyId != null) {
	// Example: the id 12 a&b becomes 12+a%26b, so a stray ampersand cannot start a new query
	// parameter.
	policyId = URLEncoder.encode(policyId, "UTF-8");
}
// Printed straight after the context path with no separator between them, so the logo value
// supplies its own leading path part.
String productLogo =NCMMessageUtil.getInstance().getProductLogo();
// POLICY_ROW must be present; a null row throws here. The name is HTML-escaped where it is printed
// under the policy icon.
Row compPolicyRow = (Row)request.getAttribute("POLICY_ROW");
String policyName=(String)compPolicyRow.get("COMPPOLICY_NAME");
boolean compDataAvailable = true;
// The count arrives as a String and is compared as text: only exactly "0" marks the snapshot as
// empty, and a null count throws.
String totalDeviceCount = (String)request.getAttribute("TOTAL_DEVICE_COUNT");
if(totalDeviceCount.equals("0")) {
	compDataAvailable = false;
}
// The report time is when this request was rendered, formatted by the client util and shown after
// the Generated On label.
Date date = new Date();
String created_on = NCMClientUtil.getInstance().getFormatedDateString(date.getTime());
        // Starts with an ampersand because openEmailView prefixes it with NCMEmailReportView.cc?
        // and appends REP_CRI and SELECTED_TAB. With id 5 and filter ALL_RULES the dialog URL is
        // NCMEmailReportView.cc?&PDF_HANDLER_VIEW=NCMCompPolicyReportView&...&COMPPOLICY_ID=5&TITLE=Policy
        // Compliance Report&REP_CRI=ALL_RULES&SELECTED_TAB=DEVICES_TAB.
        String emailReportParams = "&PDF_HANDLER_VIEW=NCMCompPolicyReportView&CUSTOMIZE_DATA_VIEWNAME=NCMCompPolicyReportView&COMPPOLICY_ID="+
                                policyId + "&TITLE=Policy Compliance Report";//No I18N
        String selectedidx = request.getParameter("SELECTEDVIEWIDX");
        // Only the value "1" picks the rules tab; a missing parameter, "0" or any other value
        // gives DEVICES_TAB.
        String selectedTab =(selectedidx != null && selectedidx.equals("1")) ? "RULES_TAB" : "DEVICES_TAB";

      // onLockemail runs from the PDF link's onClick before navigation and replaces its href. With
      // context /app, id 5, filter ALL_RULES and the devices tab, it becomes
      // /app/viewpdf/NCMCompPolicyReportView.pdf?COMPPOLICY_ID=5&CUSTOMIZE_DATA_VIEWNAME=NCMCompPolicyReportView&REP_CRI=ALL_RULES&SELECTED_TAB=DEVICES_TAB.
      p_out.write("\n<script>\nfunction onLockemail()\n{\n\t var value = document.getElementById('COMPLIANCE_SHOW_RESULT').value; \n         var el = document.getElementById('pdflink');\n         el.href = \"");
      p_out.print(request.getContextPath());
      p_out.write("/viewpdf/NCMCompPolicyReportView.pdf?COMPPOLICY_ID=");
      p_out.print(policyId);
      p_out.write("&CUSTOMIZE_DATA_VIEWNAME=NCMCompPolicyReportView&REP_CRI=\"+value+\"&SELECTED_TAB=\"+'");
      p_out.print(selectedTab);
      // onLockCSV rewrites the csvlink href to add SHOW_RESULT_CONTENT from the filter select;
      // only the rules-tab CSV link below has that id and onclick.
      p_out.write("'; //No I18N\n}\nfunction onLockCSV()\n{\n\t var value = document.getElementById('COMPLIANCE_SHOW_RESULT').value; \n         var el = document.getElementById('csvlink');\n         el.href=\"");
      p_out.print(request.getContextPath());
      p_out.write("/CompDataPolicyReportCSV.csv?COMPPOLICY_ID=");
      p_out.print(policyId);
      // The select these functions read is written further down the page; that works because the
      // functions only run on a click, after the whole page has loaded.
      p_out.write("&fileName=PolicyComplianceReport\"+\"&SHOW_RESULT_CONTENT=\"+value;\n}\n</script>\n<script>\nfunction openEmailView(emailReportParams, uniqueId)\n {\n \tvar a = document.getElementById('COMPLIANCE_SHOW_RESULT').value;\n        emailReportParams = emailReportParams+\"&REP_CRI=\"+a+\"&SELECTED_TAB=\"+'");
      p_out.print( selectedTab);
      p_out.write("';");
      p_out.write(' ');
      // The dialog title is the localized Email Report text, and the view unique id passed in is
      // forwarded to showURLInDialog as its last argument.
      p_out.write("\n\tshowURLInDialog(\"NCMEmailReportView.cc?\"+emailReportParams,\"title=\"+\"");
      p_out.print( I18N.getMsg("jsp.commonstr.EmailReport",new Object[]{}) );
      p_out.write("\"+\",modal=no\",null,uniqueId); ");
      // The toolbar starts here; the product logo image source is the context path followed by the
      // logo value.
      p_out.write("\n  }\n\n</script>\n\n\n<div class=\"topband\">\n<div class=\"logo_pos\"><img src=\"");
      p_out.print(request.getContextPath());
      p_out.print( productLogo );
      p_out.write("\" ></div>\n<div class=\"toplinks\">\n\n    <img src=\"");
      p_out.print(request.getContextPath());
      p_out.write("/images/export_csv.png\">\n    ");
 // On the devices tab the CSV link is fixed and carries no filter; on the rules tab it points to a
 // different CSV handler and gains the filter on click.
 if(selectedTab.equals("DEVICES_TAB")) { 
      p_out.write("\n\n    <a href=\"");
      p_out.print(request.getContextPath());
      p_out.write("/NCMPolicyCompCSVReport.csv?COMPPOLICY_ID=");
      p_out.print(policyId);
      p_out.write("&REPORT_TYPE=CSV&fileName=PolicyComplianceReport\">");
      p_out.print( I18N.getMsg("jsp.commonstr.ExportAsCsv",new Object[]{}) );
      p_out.write("</a> <span class=\"separator\">&nbsp;|&nbsp;</span>\n    \n    ");
} 
else { 
      p_out.write("\n    <a id=\"csvlink\" href=\"");
      p_out.print(request.getContextPath());
      p_out.write("/CompDataPolicyReportCSV.csv?COMPPOLICY_ID=");
      p_out.print(policyId);
      p_out.write("&fileName=PolicyComplianceReport\" onclick=\"onLockCSV()\">");
      p_out.print( I18N.getMsg("jsp.commonstr.ExportAsCsv",new Object[]{}) );
      p_out.write("</a> <span class=\"separator\">&nbsp;|&nbsp;</span>\n    ");
}
      p_out.write("\n\n    <img src=\"");
      p_out.print(request.getContextPath());
      // This href is the one used before any click; onLockemail replaces it with a version that
      // also carries REP_CRI.
      p_out.write("/images/icon_pdf.gif\">\n    <a id=\"pdflink\" href=\"");
      p_out.print(request.getContextPath());
      p_out.write("/viewpdf/NCMCompPolicyReportView.pdf?COMPPOLICY_ID=");
      p_out.print(policyId);
      p_out.write("&CUSTOMIZE_DATA_VIEWNAME=NCMCompPolicyReportView&SELECTED_TAB=");
      p_out.print(selectedTab);
      p_out.write("\" onClick=\"onLockemail()\">");
      p_out.print( I18N.getMsg("jsp.commonstr.ExportToPdf",new Object[]{}) );
      p_out.write("</a> <span class=\"separator\"></span>\n\n");
  // Requires an authenticated request, because a null principal throws here; demo users get no
  // email link.
  boolean isDemo = NCMClientUtil.isDemo(request.getUserPrincipal().getName());
  if(!isDemo)
  {
      p_out.write("\n    &nbsp;|&nbsp;<img src=\"");
      p_out.print(request.getContextPath());
      p_out.write("/images/icon_mail.gif\">\n\t<a href=\"javascript:void(null)\" onClick=\"openEmailView('");
      // The email parameters and the view id are passed as single-quoted JavaScript arguments of
      // openEmailView.
      p_out.print(emailReportParams);
      p_out.write("','");
      p_out.print(vid);
      p_out.write("')\">  ");
      p_out.print( I18N.getMsg("jsp.commonstr.EMail",new Object[]{}) );
      p_out.write("</a> <span class=\"separator\">&nbsp;|&nbsp;</span>\n");

  }

      p_out.write("\n\n    <span class=\"separator\">&nbsp;|&nbsp;</span>\n    <img src=\"");
      p_out.print(request.getContextPath());
      p_out.write("/images/icon_print.gif\">\n    <a href=\"javascript:window.print();\">");
      p_out.print(I18N.getMsg("jsp.commonstr.Print",new Object[]{}));
      // Report title bar, followed by the localized Generated On label and the timestamp worked
      // out above.
      p_out.write("</a>\n</div>\n</div>\n<div class=\"report_title\">\n\t<div class=\"report_tt\">");
      p_out.print(I18N.getMsg("jsp.compliance.PolicyComplianceReport.ComplianceReport",new Object[]{}));
      p_out.write("</div>\n\t<div class=\"report_time\">");
      p_out.print(I18N.getMsg("jsp.compliance.PolicyComplianceReport.GeneratedOn",new Object[]{}));
      p_out.write(' ');
      p_out.write(':');
      p_out.print(created_on);
      p_out.write("</div>\n</div>\n\n<div id=\"msg_float\" class=\"msgfloat\">");
      p_out.write("\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n\n\n\n\n\n\n\n\n\n\n");

// A message key in the request takes priority over Struts action messages. The success icon is
// chosen whenever NCM_SUCCESS_MSG is present, whatever its value.
String key = (String) request.getAttribute("NCM_MSG_KEY");
String message = null;
boolean success = (request.getAttribute("NCM_SUCCESS_MSG") != null);
if (key != null)
{
    if (success)
    {
        // The key itself is the text shown; it is not looked up in a message bundle here.
        message = key;
      p_out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n\t\n        var respMsg = \"");
      // Escaped for the double-quoted script literal that follows; the script then prepends an
      // info icon, sets the message div's innerHTML and fades it out.
      p_out.print(escapeJsString(message));
      p_out.write("\"; \n        respMsg = \"<img src=\\\"");
      p_out.print(request.getContextPath());
      p_out.write("/images/information.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n");

    }
    else
    {
        // Same as the success branch except for the error icon.
        message = key;
      p_out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n        var respMsg = \"");
      p_out.print(escapeJsString(message));
      p_out.write("\"; \n        respMsg = \"<img src=\\\"");
      p_out.print(request.getContextPath());
      p_out.write("/images/error.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n  ");

    }
}
else
{

      p_out.write('\n');
// Struts action messages are rendered only when that request attribute is present and no message
// key was given.
if(request.getAttribute("org.apache.struts.action.ACTION_MESSAGE") != null){
      p_out.write("\n\n<div id=\"message\" class=\"gmessage\">\n");
   // A true result means a tag asked to skip the page; the early return still runs the finally
   // block that releases the page context.
   if (_jspx_meth_ww_messagesPresent_0(_jspx_page_context))
      return;
      p_out.write("</div>\n\n<script>\nMCEffect.FadeOut('message');\n</script>\n");
} // End message if
      p_out.write('\n');
} // End else
      p_out.write('\n');
      // An empty, hidden messagediv is written here with a fade-out call, for scripts to fill in
      // later.
      p_out.write("\n<div align=\"center\" style=\"padding-bottom:2px;\"> <div id='messagediv' align='center' class='hide'></div></div>\n<script>\nMCEffect.FadeOut('messagediv');\n</script>\n");
      p_out.write("</div>\n<div class=\"report_spacing\">\n<div class=\"orange_mainhead\"><img src=\"");
      p_out.print(request.getContextPath());
      p_out.write("/images/policy_ico.gif\">&nbsp;");
      // Escaped as HTML text; a null name prints as null.
      p_out.print(escapeHtml(policyName));
      p_out.write("\n</div>\n<div class=\"tableComponent shad_no_border\" style=\"height:225px;\">\n\t<div class=\"tableHeader\" style=\"line-height:23px;\">");
      p_out.print(I18N.getMsg("jsp.commonstr.ComplianceSnapshot",new Object[]{}));
      p_out.write("</div>\n\n");
 // The four counts are printed with print(Object), so a missing attribute shows as the text null
 // instead of failing.
 if(compDataAvailable) { 
      p_out.write("\n\t\t     <table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n            <tr>\n              <td><table  border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n                <tr>\n\t\t\t<td height=\"35\" nowrap style=\"padding-left:12px;\"><strong>");
      p_out.print(I18N.getMsg("jsp.commonstr.TotalNumberDevices",new Object[]{}));
      p_out.write("</strong></td>\n                  <td width=\"30\" height=\"35\" align=\"center\" valign=\"middle\"><strong>:</strong>&nbsp;</td>\n                  <td height=\"35\">");
      p_out.print(request.getAttribute("TOTAL_DEVICE_COUNT") );
      p_out.write("</td>\n                </tr>\n                <tr>\n\t\t\t<td height=\"35\" nowrap  style=\"padding-left:12px;\"><strong>");
      p_out.print(I18N.getMsg("jsp.commonstr.DevicesCompliant",new Object[]{}));
      p_out.write("</strong></td>\n                  <td height=\"35\" align=\"center\" valign=\"middle\"><strong>:</strong>&nbsp;</td>\n                  <td height=\"35\">");
      p_out.print( request.getAttribute("COMPLIANT_DEVICE_COUNT") );
      p_out.write("</td>\n                </tr>\n                <tr>\n\t\t\t<td height=\"35\" nowrap  style=\"padding-left:12px;\"><strong>");
      p_out.print(I18N.getMsg("jsp.commonstr.DevicesViolatingPolicy",new Object[]{}));
      p_out.write("</strong></td>\n                  <td height=\"35\" align=\"center\" valign=\"middle\"><strong>:</strong>&nbsp;</td>\n                  <td height=\"35\" nowrap>");
      p_out.print( request.getAttribute("VIOLATION_DEVICE_COUNT") );
      p_out.write("</td>\n                </tr>\n                <tr>\n\t\t\t<td height=\"35\" nowrap  style=\"padding-left:12px;\"><strong>");
      p_out.print(I18N.getMsg("jsp.commonstr.ComplianceData",new Object[]{}));
      p_out.write("</strong></td>\n                  <td height=\"35\" align=\"center\" valign=\"middle\"><strong>:</strong>&nbsp;</td>\n                  <td height=\"35\">");
      p_out.print( request.getAttribute("DATANOTAVA_DEVICE_COUNT") );
      p_out.write("</td>\n                </tr>\n              </table></td>\n              <td width=\"50%\" align=\"center\" valign=\"middle\" style=\"border-left:1px solid #ededed;\"><strong>");
    // The chart view is rendered inside the right-hand cell of the snapshot table.
    if (showChartView(_jspx_page_context))
                return;
      p_out.write("</strong></td>\n            </tr>\n          </table>\n");
} 
else { 
// Read only when the total count is "0"; the attribute must then be a non-null long array. An
// empty array means no devices are linked to the policy; a non-empty one means devices exist but
// no compliance data yet, so a link to run the check is offered.
long[] resourcesForPolicy = (long[])(long[])request.getAttribute("RESOURCES_FOR_POLICY");
if (resourcesForPolicy.length == 0) {
      p_out.write("\n<div align=\"center\" style=\"margin-top:45px;\"><img src=\"");
      p_out.print(request.getContextPath());
      p_out.write("/images/info_big.gif\" align=\"absmiddle\" style=\"margin-right:5px;\"><span style=\"font:Bold 15px Arial, Helvetica, sans-serif; color:#666666;\">");
      p_out.print(I18N.getMsg("jsp.commonstr.ThisPolicy",new Object[]{}));
      p_out.write('\n');
 // Only users in the PowerUser role get the link that opens the device association dialog.
 if(request.isUserInRole("PowerUser")) { 
      p_out.write("\n<a href=\"javascript:showURLInDialog('NCMPolicyDeviceAssociation.cc?COMPPOLICY_ID=");
      p_out.print(policyId );
      p_out.write("','width=750,title='+'");
      p_out.print( I18N.getMsg("jsp.compliance.DeviceDetailsPolicyData.AssociatePolicies",new Object[]{}) );
      p_out.write("'+',modal=no')\" style=\"text-decoration:underline;\">");
      p_out.print(I18N.getMsg("jsp.commonstr.AssociateDevices",new Object[]{}));
      p_out.write('\n');
}
      p_out.write("\n</div>\n");
} else { 
      p_out.write("\n<div align=\"center\" style=\"margin-top:45px;\"><img src=\"");
      p_out.print(request.getContextPath());
      p_out.write("/images/info_big.gif\" align=\"absmiddle\" style=\"margin-right:5px;\"><span style=\"font:Bold 15px Arial, Helvetica, sans-serif; color:#666666;\">");
      p_out.print( I18N.getMsg("jsp.commonstr.Compliance",new Object[]{}) );
      // Offers a link that opens PolicyRunCompCheck.ma for this policy through openURL.
      p_out.write(" <a href=\"javascript:openURL('PolicyRunCompCheck.ma?COMPPOLICY_ID=");
      p_out.print( policyId);
      p_out.write("');\" style=\"text-decoration:underline;\">");
      p_out.print( I18N.getMsg("jsp.commonstr.RunCompliance",new Object[]{}) );
      p_out.write("\n</div>\n");
}
} // end else Compliance data available
      p_out.write("\n</div>\n</br>\n<div class=\"orange_mainhead\" style=\"height:30px;margin-top:10px;\">");
      p_out.print(I18N.getMsg("jsp.commonstr.PolicyComplianceDetails",new Object[]{}) );
      p_out.write('\n');
      p_out.write('\n');
      // The criterion is fixed at ALL_RULES, so of the four selected strings only alo is
      // "selected" and the All option starts chosen.
      String checkResultWithCri=  "ALL_RULES";
	String vro="";
	String cro="";
	String alo="";
	vro = checkResultWithCri.equals("VIOLATED_RULES_ONLY")?"selected":"";
	cro = checkResultWithCri.equals("COMPLIANT_RULES_ONLY")?"selected":"";
	alo = checkResultWithCri.equals("ALL_RULES")?"selected":"";
    String dna = checkResultWithCri.equals("DATA_NOT_AVAIL")?"selected":"";

// On the devices tab the options are labelled in terms of rules, and on the rules tab in terms of
// devices. The option values stay the same, so REP_CRI and SHOW_RESULT_CONTENT receive the same
// codes from either tab.
boolean showforDevice=false;
	if(selectedTab.equals("DEVICES_TAB"))
	showforDevice=true;


String vioMesg = (showforDevice) ? I18N.getMsg("jsp.commonstr.ViolatedRulesOnly",new Object[]{}):  I18N.getMsg("jsp.commonstr.ViolatedDevicesOnly",new Object[]{});
String allMesg = (showforDevice) ?I18N.getMsg("jsp.commonstr.AllRules",new Object[]{}) : I18N.getMsg("jsp.commonstr.AllDevices",new Object[]{});
String compmesg = (showforDevice)? I18N.getMsg("jsp.commonstr.CompliantRulesOnly",new Object[]{}):I18N.getMsg("jsp.commonstr.CompliantDevicesOnly",new Object[]{});
String datamesg = I18N.getMsg("jsp.commonstr.DataNotAvail",new Object[]{});
      // A hidden field holding the encoded policy id, written just before the filter select.
      p_out.write("\n        <input type=\"hidden\" id=\"COMPPOLICY_ID\" name=\"COMPPOLICY_ID\" value=\"");
      p_out.print(policyId);
      p_out.write("\"/>\n     <div  id=\"showCompType\"  style=\"float:right;\" class=\"orange_heading\">Shows : ");
      p_out.write("\n           <select size=\"1\" class=\"textfield\" style=\"width:170px;\" name=\"COMPLIANCE_SHOW_RESULT\" id=\"COMPLIANCE_SHOW_RESULT\" onChange=\"");
// The change handler is picked by tab, so each tab filters through its own script function.
if(showforDevice) {
      p_out.write("setComplianceShowResult(this.value);");
} else {
      p_out.write("setComplianceShowResult_RuleTab(this.value);");
}
      p_out.write("\">\n               <option  value=\"VIOLATED_RULES_ONLY\" ");
      p_out.print( vro);
      p_out.write('>');
      p_out.print( vioMesg);
      p_out.write("</option>\n                    <option  value=\"COMPLIANT_RULES_ONLY\" ");
      p_out.print( cro);
      p_out.write('>');
      p_out.print( compmesg);
      p_out.write("</option>\n                         <option value=\"ALL_RULES\" ");
      p_out.print( alo);
      p_out.write('>');
      p_out.print( allMesg);
      p_out.write("</option>\n                         ");
if(!showforDevice) { // Data Not available option is shown only on the rules tab
      p_out.write("\n        <option value=\"DATA_NOT_AVAIL\" ");
      p_out.print( dna);
      p_out.write('>');
      p_out.print( datamesg);
      p_out.write("\n        </option>\n        ");
} // Data Not available option
      p_out.write("\n           </select>\n    </div>\n</div>\n<div>\n");
      p_out.write('\n');
   // Renders the tab detail view with IS_REPORT and REPORT_CALLED set, below the filter select; a
   // true result ends the page here.
   if (showTabInfoView(_jspx_page_context))
                return;
      p_out.write("</div>\n</div>\n<div class=\"report_end\"></div>\n<div class=\"disclaimer\">");
      // Disclaimer text is printed as returned, with no escaping.
      p_out.print(NCMMessageUtil.getInstance().getDisclaimerMessage());
      p_out.write("</div>\n");
    } catch (Throwable t) {
      if (!(t instanceof SkipPageException)){
        p_out = _jspx_out;
        if (p_out != null && p_out.getBufferSize() != 0)
          try { p_out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after tag helpers, so each page context
      // obtained is released.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs the Struts messagesPresent tag for action messages; its body writes the success icon, the
   * failure icon, then every message. A true result from any nested helper is passed straight up
   * so the caller stops. The body repeats only while doAfterBody returns EVAL_BODY_AGAIN.
   */
  private boolean _jspx_meth_ww_messagesPresent_0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_ww_messagesPresent_0 = new org.apache.struts.taglib.logic.MessagesPresentTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ww_messagesPresent_0);
    _jspx_th_ww_messagesPresent_0.setPageContext(_jspx_page_context);
    _jspx_th_ww_messagesPresent_0.setParent(null);
    // A message value of true makes the tag look for action messages instead of errors.
    _jspx_th_ww_messagesPresent_0.setMessage("true");
    int _jspx_eval_ww_messagesPresent_0 = _jspx_th_ww_messagesPresent_0.doStartTag();
    if (_jspx_eval_ww_messagesPresent_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write('\n');
        if (_jspx_meth_ww_messagesPresent_2(_jspx_th_ww_messagesPresent_0, _jspx_page_context))
          return true;
        out.write(' ');
        if (_jspx_meth_ww_messagesPresent_3(_jspx_th_ww_messagesPresent_0, _jspx_page_context))
          return true;
        out.write("</td>\n");
        if (_jspx_meth_ww_messages_1(_jspx_th_ww_messagesPresent_0, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_ww_messagesPresent_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // Both the SKIP_PAGE path and the normal path release the tag and call preDestroy; they differ
    // only in the returned flag.
    if (_jspx_th_ww_messagesPresent_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_ww_messagesPresent_0.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_messagesPresent_0);
      return true;
    }
    _jspx_th_ww_messagesPresent_0.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_messagesPresent_0);
    return false;
  }

  /**
   * Writes the information icon when action messages exist under the property ncm.success; the
   * outer tag is set as its parent.
   */
  private boolean _jspx_meth_ww_messagesPresent_2(JspTag _jspx_th_ww_messagesPresent_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_ww_messagesPresent_2 = new org.apache.struts.taglib.logic.MessagesPresentTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ww_messagesPresent_2);
    _jspx_th_ww_messagesPresent_2.setPageContext(_jspx_page_context);
    _jspx_th_ww_messagesPresent_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_ww_messagesPresent_0);
    _jspx_th_ww_messagesPresent_2.setMessage("true");
    _jspx_th_ww_messagesPresent_2.setProperty("ncm.success");
    int _jspx_eval_ww_messagesPresent_2 = _jspx_th_ww_messagesPresent_2.doStartTag();
    if (_jspx_eval_ww_messagesPresent_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n<img  src=\"");
        out.print(request.getContextPath());
        out.write("/images/information.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
        int evalDoAfterBody = _jspx_th_ww_messagesPresent_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ww_messagesPresent_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_ww_messagesPresent_2.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_messagesPresent_2);
      return true;
    }
    _jspx_th_ww_messagesPresent_2.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_messagesPresent_2);
    return false;
  }

  /**
   * Writes the error icon when action messages exist under ncm.failure; otherwise works the same
   * as the success-icon helper.
   */
  private boolean _jspx_meth_ww_messagesPresent_3(JspTag _jspx_th_ww_messagesPresent_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_ww_messagesPresent_3 = new org.apache.struts.taglib.logic.MessagesPresentTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ww_messagesPresent_3);
    _jspx_th_ww_messagesPresent_3.setPageContext(_jspx_page_context);
    _jspx_th_ww_messagesPresent_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_ww_messagesPresent_0);
    _jspx_th_ww_messagesPresent_3.setMessage("true");
    _jspx_th_ww_messagesPresent_3.setProperty("ncm.failure");
    int _jspx_eval_ww_messagesPresent_3 = _jspx_th_ww_messagesPresent_3.doStartTag();
    if (_jspx_eval_ww_messagesPresent_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n<img src=\"");
        out.print(request.getContextPath());
        out.write("/images/error.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
        int evalDoAfterBody = _jspx_th_ww_messagesPresent_3.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ww_messagesPresent_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_ww_messagesPresent_3.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_messagesPresent_3);
      return true;
    }
    _jspx_th_ww_messagesPresent_3.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_messagesPresent_3);
    return false;
  }

  /**
   * Iterates the action messages under ncm.message, exposing each one as the page attribute
   * display, and writes each one through writeDisplayTag.
   */
  private boolean _jspx_meth_ww_messages_1(JspTag _jspx_th_ww_messagesPresent_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    org.apache.struts.taglib.html.MessagesTag _jspx_th_ww_messages_1 = new org.apache.struts.taglib.html.MessagesTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ww_messages_1);
    _jspx_th_ww_messages_1.setPageContext(_jspx_page_context);
    _jspx_th_ww_messages_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_ww_messagesPresent_0);
    _jspx_th_ww_messages_1.setId("display");
    _jspx_th_ww_messages_1.setMessage("true");
    _jspx_th_ww_messages_1.setProperty("ncm.message");
    int _jspx_eval_ww_messages_1 = _jspx_th_ww_messages_1.doStartTag();
    if (_jspx_eval_ww_messages_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      String display = null;
      // A result other than EVAL_BODY_INCLUDE means the tag wants its body buffered, so output is
      // redirected into a pushed BodyContent until the matching popBody restores the page writer.
      if (_jspx_eval_ww_messages_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_ww_messages_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_ww_messages_1.doInitBody();
      }
      display = (java.lang.String) _jspx_page_context.findAttribute("display");
      do {
        out.write('\n');
        if (writeDisplayTag(_jspx_th_ww_messages_1, _jspx_page_context))
          return true;
        out.write(' ');
        int evalDoAfterBody = _jspx_th_ww_messages_1.doAfterBody();
        // Re-read after each doAfterBody, because the tag moves the display attribute to the next
        // message on every pass.
        display = (java.lang.String) _jspx_page_context.findAttribute("display");
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_ww_messages_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_ww_messages_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_ww_messages_1.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_messages_1);
      return true;
    }
    _jspx_th_ww_messages_1.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_messages_1);
    return false;
  }

  /**
   * Prints the current display attribute through the Struts write tag; there is no body, so only
   * doStartTag and doEndTag run.
   */
  private boolean writeDisplayTag(JspTag _jspx_th_ww_messages_1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    org.apache.struts.taglib.bean.WriteTag _jspx_th_ww_write_1 = new org.apache.struts.taglib.bean.WriteTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ww_write_1);
    _jspx_th_ww_write_1.setPageContext(_jspx_page_context);
    _jspx_th_ww_write_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_ww_messages_1);
    _jspx_th_ww_write_1.setName("display");
    int _jspx_eval_ww_write_1 = _jspx_th_ww_write_1.doStartTag();
    if (_jspx_th_ww_write_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_ww_write_1.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_write_1);
      return true;
    }
    _jspx_th_ww_write_1.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_write_1);
    return false;
  }

  /**
   * Embeds the view NCMCompPolicyChartView with REPORT_CALLED=true; returns true only when the
   * view tag's doEndTag asks to skip the page.
   */
  private boolean showChartView(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    com.adventnet.client.view.web.ShowViewTag _jspx_th_ww_showView_0 = new com.adventnet.client.view.web.ShowViewTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ww_showView_0);
    _jspx_th_ww_showView_0.setPageContext(_jspx_page_context);
    _jspx_th_ww_showView_0.setParent(null);
    _jspx_th_ww_showView_0.setViewName("NCMCompPolicyChartView");
    _jspx_th_ww_showView_0.setViewParams("REPORT_CALLED=true");
    int _jspx_eval_ww_showView_0 = _jspx_th_ww_showView_0.doStartTag();
    if (_jspx_th_ww_showView_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_ww_showView_0.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_showView_0);
      return true;
    }
    _jspx_th_ww_showView_0.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_showView_0);
    return false;
  }

  /**
   * Embeds the view NCMCompDataTabInfoView with IS_REPORT=true and REPORT_CALLED=true, following
   * the same start, end and release sequence as showChartView.
   */
  private boolean showTabInfoView(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    com.adventnet.client.view.web.ShowViewTag _jspx_th_ww_showView_1 = new com.adventnet.client.view.web.ShowViewTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ww_showView_1);
    _jspx_th_ww_showView_1.setPageContext(_jspx_page_context);
    _jspx_th_ww_showView_1.setParent(null);
    _jspx_th_ww_showView_1.setViewName("NCMCompDataTabInfoView");
    _jspx_th_ww_showView_1.setViewParams("IS_REPORT=true&REPORT_CALLED=true");
    int _jspx_eval_ww_showView_1 = _jspx_th_ww_showView_1.doStartTag();
    if (_jspx_th_ww_showView_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_ww_showView_1.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_showView_1);
      return true;
    }
    _jspx_th_ww_showView_1.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ww_showView_1);
    return false;
  }
}
