/*
 * Renders an HTML compliance report for the one device whose id arrives in the RESOURCEID request
 * parameter, using data that earlier request handling left in request attributes (the view
 * context, the device's compliance DataObject, the violation counts and optional status messages).
 * The summary status is taken from the first NCMResourceCompStatus row. A Cewolf 3D bar chart is
 * then drawn from a dataset producer, tooltip generator and post-processor, which are stored as
 * page attributes first so the chart tags can look them up by id. The page ends with a rule table
 * view and a disclaimer. Output is buffered at 8192 bytes; any failure other than
 * SkipPageException clears the buffer and goes to the page context's exception handling, and the
 * page context is released on every exit path.
 */
package org.apache.jsp.jsp.report;

import com.adventnet.client.view.web.ShowViewTag;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.compliance.ComplianceClientUtil;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.taglib.tags.ChartImgTag;
import de.laures.cewolf.taglib.tags.ChartMapTag;
import de.laures.cewolf.taglib.tags.ChartPostProcessorTag;
import de.laures.cewolf.taglib.tags.ColorTag;
import de.laures.cewolf.taglib.tags.DataTag;
import de.laures.cewolf.taglib.tags.ProducerTag;
import de.laures.cewolf.taglib.tags.SimpleChartTag;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.el.ExpressionFactory;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.struts.taglib.bean.WriteTag;
import org.apache.struts.taglib.html.MessagesTag;
import org.apache.struts.taglib.logic.MessagesPresentTag;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Servlet for the report page; HttpJspBase routes each request to _jspService, and
 * JspSourceDependent lets the container ask which included fragments this page depends on.
 */
public final class DeviceComplianceReport_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * One shared factory for all instances; it hands out page contexts per request and takes them
   * back in the finally block of _jspService.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Paths of the two fragments included into this page, filled once in the static block and
   * returned by getDependants.
   */
  private static List _jspx_includes;

  static {
    // Capacity 2 matches the two paths added right after.
    _jspx_includes = new ArrayList(2);
    _jspx_includes.add("/components/jsp/CommonIncludes.jspf");
    _jspx_includes.add("/jsp/NCMStatus.jspf");
  }

  /**
   * Returns the same static list on every call, so the container sees the same two fragment paths
   * each time.
   */
  public Object getDependants() {
    return _jspx_includes;
  }

  /**
   * Both fields are set once in _jspInit, before any request, and then only read by _jspService.
   */
  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // Read from the servlet context under the AnnotationProcessor class name; every tag below
    // passes it to AnnotationHelper.postConstruct and preDestroy around the tag's use.
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Holds nothing to release; the factory and fields need no teardown here.
   */
  public void _jspDestroy() {
  }

  /**
   * Writes the whole page in one pass: it reads request state, builds the chart helpers, then
   * emits HTML in document order, with nested tag handlers run inline for messages, the chart and
   * the table view.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html");
      // Arguments are this servlet, the request and response, no error page URL, a session
      // required, an 8192-byte buffer and autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');

// VIEW_CTX must be set as a request attribute before this page runs, because getUniqueId is called
// on it at once; viewName later feeds id_value.
ViewContext  vctx   =  (ViewContext)request.getAttribute("VIEW_CTX");
String       viewName = vctx.getUniqueId();
String       theme_dir = (String)request.getAttribute("THEME_DIR");
String       referenceId = vctx.getReferenceId();

// Only the exact, case-sensitive values TRUE and FALSE change the session flag; any other value,
// or no parameter, leaves the PERSONALIZE session attribute as it was.
if((request.getParameter("PERSONALIZE")!=null) && ((request.getParameter("PERSONALIZE")).equals("TRUE")))
{
session.setAttribute("PERSONALIZE","TRUE");
}
if((request.getParameter("PERSONALIZE")!=null) && ((request.getParameter("PERSONALIZE")).equals("FALSE")))
{
session.setAttribute("PERSONALIZE","FALSE");
}

      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");

// The raw parameter string goes into both PDF links below, while the same parameter is parsed as a
// Long for the device name.
String resId  = (String) request.getParameter("RESOURCEID");

String reportTitle = I18N.getMsg("Compliance_Report");
String created_on = NCMClientUtil.getInstance().getFormatedDateString((new Date()).getTime());
// RESOURCEID must be a decimal number; if it is missing or not numeric, new Long throws
// NumberFormatException, which the outer catch passes to page exception handling.
String deviceName = NCMClientUtil.getInstance().getResourceName(new Long(request.getParameter("RESOURCEID")));
boolean isDataAvailable = true; 
String path = NCMMessageUtil.getInstance().getProductLogo(); 
// Placeholder values kept only when no compliance data exists; in that case the snapshot section
// shows a no-data message instead of these fields.
String complianceStatus,complianceStatusImg,complianceStatusImgClass,lastCheckedTime;
complianceStatus= "Not Available";
complianceStatusImg= "/images/violation_ico.gif";
complianceStatusImgClass= "compliant_color";
lastCheckedTime= "NA";
// DEVICE_COMP_DATA must be present; an empty DataObject, not a null one, is the signal for the
// no-data branch.
DataObject resCompObj = (DataObject)request.getAttribute("DEVICE_COMP_DATA");
Row resCompStatus = null;
Timestamp lastChecked;
Iterator it = null;
// A non-empty object fills status, icon, CSS class and last-check time from its data; an empty one
// just flips isDataAvailable, which decides the branch at the snapshot section.
if(!resCompObj.isEmpty())
{
	// Only the first NCMResourceCompStatus row is read, even if the object holds several.
	resCompStatus = resCompObj.getFirstRow("NCMResourceCompStatus");
	complianceStatus = (String)resCompStatus.get("COMPLIANCE_STATUS");
	// Only the exact string Compliant selects the compliant icon and colour; every other status
	// value, whatever its text, gets the violation icon and violation_color.
	if(complianceStatus.equals("Compliant"))
	{
	    complianceStatusImg = "/images/compliant_ico.gif";
		complianceStatusImgClass="compliant_color";
	}
	else
	{
		complianceStatusImg = "/images/violation_ico.gif";
		complianceStatusImgClass="violation_color";
	}
	// LAST_CHECKED_TIME must be non-null here, since its epoch milliseconds are passed to the same
	// date formatter used for the generated-on time.
	lastChecked  =(Timestamp)resCompStatus.get("LAST_CHECKED_TIME");
	lastCheckedTime = NCMClientUtil.getInstance().getFormatedDateString(lastChecked.getTime());
	it= resCompObj.getRows("NCMCompliancePolicy");
}

else
{
	isDataAvailable= false;
}

// Built before any chart tag runs and declared final so the anonymous producer below can capture
// it and return this one instance.
final DefaultCategoryDataset dataSet = ComplianceClientUtil.getInstance().getDDCompGraphDataSet(request);
// Cewolf producer for the chart data: it ignores the params map and always returns the dataset
// built above, with the fixed id BarDataProducer.
DatasetProducer  barData = new DatasetProducer() {  
public Object produceDataset(Map params ) {
return dataSet;
}

public String getProducerId(){
return "BarDataProducer";
}

// Returning true reports the data as always expired, so Cewolf does not reuse a cached dataset
// from an earlier request.
public boolean hasExpired( Map params, Date since) {
return true;
	}

};

// Tooltips depend only on the series (row) index, never on the column: row 0 gives the
// critical-violation text, 1 major, 2 warning, 3 compliant. For example rowIndex 2 with any
// columnIndex gives the WarningViolationCount message, and rowIndex 4 or higher gives an empty
// tooltip.
CategoryToolTipGenerator tooltipgen = new CategoryToolTipGenerator(){
public String generateToolTip(CategoryDataset dataset, int rowIndex, int columnIndex) { 
	try
	{
   		switch (rowIndex) {
   				case 0:
   		   			return I18N.getMsg("jsp.commonstr.CriticalViolation");
   		   		case 1:
   		   			return I18N.getMsg("jsp.commonstr.MajorViolationCount");
   		   		case 2:
   		   			return I18N.getMsg("jsp.commonstr.WarningViolationCount");
   		   		case 3:
   		   			return I18N.getMsg("jsp.commonstr.CompliantCount");
   		   		default:
   		   			return "";
   		   		}
	}
	catch(Exception e)
	{
		return "";
	}
	}
};


// Local class so it can be created inside _jspService; Cewolf calls processChart after building
// the chart, and the object is handed over through the postbarProcessor page attribute.
class ColorChanger implements ChartPostProcessor {

public void processChart(Object chart, Map params) {              
	try {
	
     // A new GraphUtil is created on each chart render; all chart changes are delegated to
     // processComplianceBarChart with the same chart and params.
     GraphUtil graphUtil = new GraphUtil();
	 graphUtil.processComplianceBarChart(chart, params);     	         
	}catch(Exception e) {
	System.out.println(" Stack Trace " +e);
	}
}
}

// These page-scope attribute names must match the ids the tags use further down: postbarProcessor
// for ChartPostProcessorTag, barData for ProducerTag and tool for ChartMapTag. They are set here
// because the tags look them up by name while they run.
pageContext.setAttribute("postbarProcessor", new ColorChanger());
pageContext.setAttribute("barData", barData);
pageContext.setAttribute("tool", tooltipgen);

String id_value = "deviceComplianceBar3DChart_"+viewName;

      out.write('\n');
      out.write('\n');
      // onLockemail runs when the PDF link is clicked, before the browser follows it. It reads the
      // current choice in the COMPLIANCE_SHOW_RESULT select written further down and rewrites the
      // link to add REP_CRI, so choosing ALL_RULES gives a URL ending in REP_CRI=ALL_RULES.
      out.write("<script>\n");
      out.write("function onLockemail()\n");
      out.write("{\n");
      out.write("          var value=document.getElementById('COMPLIANCE_SHOW_RESULT').value;\n");
      out.write("          var el = document.getElementById('pdflink');\n");
      out.write("         el.href = \"");
      out.print(request.getContextPath());
      out.write("/viewpdf/ComplianceReport_Device.pdf?RESOURCEID=");
      out.print(resId);
      out.write("&CUSTOMIZE_DATA_VIEWNAME=ComplianceReport_Device&REP_CRI=\"+value;\n");
      out.write("}\n");
      out.write("</script>\n");
      out.write("\n");
      out.write("\n");
      // Header band holding the product logo and the PDF and print links.
      out.write("<table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" valign=\"top\">\n");
      out.write("<div class=\"topband\">\n");
      out.write("<div class=\"logo_pos\"><img src=\"");
      out.print(request.getContextPath());
      // getProductLogo's path is joined directly to the context path, so it must begin with a
      // slash to form a valid URL.
      out.print(path);
      out.write("\"></div>\n");
      out.write("<div class=\"toplinks\"  style=\"margin-top:10px;margin-right:20px;\">\n");
      out.write("<img src=\"");
      out.print(request.getContextPath());
      out.write("/images/icon_pdf.gif\">\n");
      // Default href without REP_CRI; onLockemail replaces it on click, so the criterion is added
      // only when script runs.
      out.write("    <a id=\"pdflink\" href=\"");
      out.print(request.getContextPath());
      out.write("/viewpdf/ComplianceReport_Device.pdf?RESOURCEID=");
      out.print(resId);
      out.write("&CUSTOMIZE_DATA_VIEWNAME=ComplianceReport_Device\" onClick=\"onLockemail()\">");
      out.print(I18N.getMsg("jsp.commonstr.ExportToPdf"));
      out.write("</a>\n");
      out.write("<span class=\"separator\">&nbsp;|&nbsp;</span>\n");
      out.write("    <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/icon_print.gif\">\n");
      // Print uses the browser's own window.print with no server round trip.
      out.write("    <a href=\"javascript:window.print();\">");
      out.print(I18N.getMsg("jsp.commonstr.Print"));
      out.write("\n");
      out.write("</a>\n");
      out.write("</div>\n");
      out.write("</div>\n");
      out.write("</table>\n");
      out.write("<div class=\"report_title\">\n");
      out.write("<div class=\"report_tt\">");
      out.print(reportTitle);
      out.write("</div>\n");
      out.write("<div class=\"report_time\">");
      out.print(I18N.getMsg("jsp.commonstr.GeneratedOn"));
      out.write(' ');
      out.write(':');
      out.write(' ');
      out.print(created_on);
      out.write("\n");
      out.write("</div>\n");
      out.write("</div>\n");
      out.write("\n");
      out.write("<div id=\"msg_float\" class=\"msgfloat\">");
      out.write("\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n\n\n\n\n\n\n\n\n\n\n");

// NCM_MSG_KEY text is printed as it stands inside a double-quoted script string, and the mere
// presence of NCM_SUCCESS_MSG marks it as a success, whatever that attribute holds.
String ncmMsgKey   = (String)request.getAttribute("NCM_MSG_KEY");
String message = null ;
boolean success = false ;

if(request.getAttribute("NCM_SUCCESS_MSG") != null)
{
	success = true ;
}

  // Three cases: a key with the success flag shows the information icon, a key without it shows
  // the error icon, and no key falls through to the Struts action messages.
  if(ncmMsgKey!=null) 
  {
    if(success) 
    {
    // message is the key itself, not a lookup of it, so the attribute must already hold the
    // display text.
    message = ncmMsgKey ;

      out.write("\n");
      out.write("<div id=\"message\" class=\"gmessage\"></div>\n");
      out.write("<script>\n");
      out.write("\t\n");
      out.write("        var respMsg = \"");
      out.print(message);
      out.write("\"; \n");
      out.write("        respMsg = \"<img src=\\\"");
      out.print(request.getContextPath());
      out.write("/images/information.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n");
      out.write("        document.getElementById('message').style.visibility = \"visible\";\n");
      out.write("        document.getElementById('message').innerHTML = respMsg;\n");
      out.write("\tMCEffect.FadeOut('message');\n");
      out.write("</script>\n");

    }
    else 
    {
      // Same markup as the success branch except for the error.gif icon.
      message = ncmMsgKey;

      out.write("\n");
      out.write("<div id=\"message\" class=\"gmessage\"></div>\n");
      out.write("<script>\n");
      out.write("        var respMsg = \"");
      out.print(message);
      out.write("\"; \n");
      out.write("        respMsg = \"<img src=\\\"");
      out.print(request.getContextPath());
      out.write("/images/error.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n");
      out.write("        document.getElementById('message').style.visibility = \"visible\";\n");
      out.write("        document.getElementById('message').innerHTML = respMsg;\n");
      out.write("\tMCEffect.FadeOut('message');\n");
      out.write("</script>\n");
      out.write("  ");
 
    }
  }
  else
  {

      out.write('\n');

  // This attribute name is the Struts key for saved action messages; the message div is written
  // only when that attribute exists.
  if(request.getAttribute("org.apache.struts.action.ACTION_MESSAGE")!=null)
  {
      out.write("\n");
      out.write("\n");
      out.write("<div id=\"message\" class=\"gmessage\">\n");

  // Outer messages-present check with message set to true, so it tests action messages rather than
  // errors; the three nested tags below use it as their parent.
  MessagesPresentTag messagesPresentTag = new MessagesPresentTag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, messagesPresentTag);
  messagesPresentTag.setPageContext(_jspx_page_context);
  messagesPresentTag.setParent(null);
  messagesPresentTag.setMessage("true");
  int _jspx_eval_logic_messagesPresent_0 = messagesPresentTag.doStartTag();
  // Standard body loop: the body is written once and repeated only while doAfterBody returns
  // EVAL_BODY_AGAIN. A SKIP_PAGE result from doEndTag releases the tag and returns from the
  // service method, and the finally block still releases the page context.
  if ( _jspx_eval_logic_messagesPresent_0 != Tag.SKIP_BODY) {
    do {
      out.write('\n');

      MessagesPresentTag successPresentTag = new MessagesPresentTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, successPresentTag);
      successPresentTag.setPageContext(_jspx_page_context);
      successPresentTag.setParent(messagesPresentTag);
      successPresentTag.setMessage("true");
      // The information icon is written only if messages exist under the ncm.success property.
      successPresentTag.setProperty("ncm.success");
      int _jspx_eval_logic_messagesPresent_1 = successPresentTag.doStartTag();
      if ( _jspx_eval_logic_messagesPresent_1 != Tag.SKIP_BODY) {
        do {
          out.write("\n<img  src=\"");
          out.print(request.getContextPath());
          out.write("/images/information.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
          int evalDoAfterBody = successPresentTag.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (successPresentTag.doEndTag() == Tag.SKIP_PAGE) {
        successPresentTag.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, successPresentTag);
        return;
      }
      successPresentTag.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, successPresentTag);

      out.write(' ');

      MessagesPresentTag failurePresentTag = new MessagesPresentTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, failurePresentTag);
      failurePresentTag.setPageContext(_jspx_page_context);
      failurePresentTag.setParent(messagesPresentTag);
      failurePresentTag.setMessage("true");
      // The error icon is written only if messages exist under the ncm.failure property; both
      // icons can appear together.
      failurePresentTag.setProperty("ncm.failure");
      int _jspx_eval_logic_messagesPresent_2 = failurePresentTag.doStartTag();
      if ( _jspx_eval_logic_messagesPresent_2 != Tag.SKIP_BODY) {
        do {
          out.write("\n<img src=\"");
          out.print(request.getContextPath());
          out.write("/images/error.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
          int evalDoAfterBody = failurePresentTag.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (failurePresentTag.doEndTag() == Tag.SKIP_PAGE) {
        failurePresentTag.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, failurePresentTag);
        return;
      }
      failurePresentTag.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, failurePresentTag);

      out.write("</td>\n");

      // Loops over the messages filed under ncm.message, putting each one in turn into the display
      // attribute for the nested WriteTag.
      MessagesTag messagesTag = new MessagesTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, messagesTag);
      messagesTag.setPageContext(_jspx_page_context);
      messagesTag.setParent(messagesPresentTag);
      messagesTag.setId("display");
      messagesTag.setMessage("true");
      messagesTag.setProperty("ncm.message");
      int _jspx_eval_bean_messages_3 = messagesTag.doStartTag();
      if (_jspx_eval_bean_messages_3 != Tag.SKIP_BODY) {
        String display = null;
        // When doStartTag asks for a buffered body, output goes to a pushed BodyContent until the
        // matching popBody below; the push and pop must stay paired or later output lands in the
        // wrong writer.
        if (_jspx_eval_bean_messages_3 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          messagesTag.setBodyContent((BodyContent) out);
          messagesTag.doInitBody();
        }
        display = (String) _jspx_page_context.findAttribute("display");
        do {
          out.write('\n');

          WriteTag writeTag = new WriteTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, writeTag);
          writeTag.setPageContext(_jspx_page_context);
          writeTag.setParent(messagesTag);
          // Prints the current value of the display attribute that MessagesTag set for this pass
          // of the loop.
          writeTag.setName("display");
          writeTag.doStartTag();
          if (writeTag.doEndTag() == Tag.SKIP_PAGE) {
            writeTag.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, writeTag);
            return;
          }
          writeTag.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, writeTag);

          out.write(' ');
          int evalDoAfterBody = messagesTag.doAfterBody();
          // Re-read after doAfterBody because the tag moves display on to the next message before
          // deciding whether to loop again.
          display = (String) _jspx_page_context.findAttribute("display");
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_bean_messages_3 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (messagesTag.doEndTag() == Tag.SKIP_PAGE) {
        messagesTag.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, messagesTag);
        return;
      }
      messagesTag.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, messagesTag);

      out.write('\n');
      int evalDoAfterBody = messagesPresentTag.doAfterBody();
      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
        break;
      }
    } while (true);
  }
  if (messagesPresentTag.doEndTag() == Tag.SKIP_PAGE) {
    messagesPresentTag.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, messagesPresentTag);
    return;
  }
  messagesPresentTag.release();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, messagesPresentTag);

      out.write("</div>\n");
      out.write("\n");
      out.write("<script>\n");
      out.write("MCEffect.FadeOut('message');\n");
      out.write("</script>\n");
  }
  out.write('\n');
}

      out.write('\n');
      out.write("\n");
      // Empty placeholder div with class hide, kept for messages written into it by page script.
      out.write("<div align=\"center\" style=\"padding-bottom:2px;\"> <div id='messagediv' align='center' class='hide'></div></div>\n");
      out.write("<script>\n");
      out.write("MCEffect.FadeOut('messagediv');\n");
      out.write("</script>\n");
      out.write("</div>\n");
      out.write("<div class=\"report_spacing\">\n");
      out.write("<div style=\"padding-left:6px;\" width=60 class=\"orange_mainhead\"><img src=\"");
      out.print(request.getContextPath());
      out.write("/images/devices_ico.gif\">&nbsp;");
      // Device name comes from the numeric RESOURCEID resolved near the top of the method.
      out.print(deviceName);
      out.write("</div>\n");
      out.write('\n');
      out.write("<div class=\"tableComponent shad_no_border\" style=\"height:215px;\">\n");
      out.write("\t<div class=\"tableHeader\" style=\"line-height:23px;\">");
      out.print(I18N.getMsg("jsp.commonstr.ComplianceSnapshot"));
      out.write("</div>\n");
 // Chooses between the status table with chart and a single no-data notice, based on whether
 // DEVICE_COMP_DATA had rows.
 if(isDataAvailable) { 
      out.write("\n");
      out.write("\t  <table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
      out.write("            <tr>\n");
      out.write("              <td width=\"50%\" align=\"left\" valign=\"top\" style=\"border-right:1px solid #ededed;\">\n");
      out.write("\t\t\t  <table  border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
      out.write("                <tr>\n");
      out.write("\t\t\t<td height=\"35\" nowrap style=\"padding-left:12px;\"><strong>");
      out.print(I18N.getMsg("jsp.commonstr.ComplianceStatus"));
      out.write("</strong></td>\n");
      out.write("                  <td width=\"20\" height=\"35\" align=\"center\" valign=\"middle\"><strong>:</strong></td>\n");
      out.write("                  <td height=\"35\" nowrap class=\"");
      // Class, icon path and status text are the values picked at the top from the first
      // NCMResourceCompStatus row.
      out.print(complianceStatusImgClass);
      out.write("\"><img src=\"");
      out.print(request.getContextPath());
      out.print(complianceStatusImg);
      out.write("\" width=\"16\" height=\"16\">&nbsp;<strong>");
      out.print(complianceStatus);
      out.write("</strong></td>\n");
      out.write("                </tr>\n");
      out.write("                <tr>\n");
      out.write("\t\t\t<td height=\"35\" nowrap  style=\"padding-left:12px;\"><strong>");
      out.print(I18N.getMsg("jsp.commonstr.LastCheckRunAt"));
      out.write("</strong></td>\n");
      out.write("                  <td width=\"20\" height=\"30\" align=\"center\" valign=\"middle\"><strong>:</strong></td>\n");
      out.write("                  <td height=\"35\" nowrap>");
      out.print(lastCheckedTime);
      out.write("</td>\n");
      out.write("                </tr>\n");
      out.write("                <tr>\n");
      out.write("\t\t\t<td height=\"35\" colspan=\"3\" nowrap  style=\"padding-left:12px;\"><strong>");
      out.print(I18N.getMsg("jsp.commonstr.Violations"));
      out.write("</strong></td>\n");
      out.write("                </tr>\n");
      out.write("                <tr>\n");
      out.write("\t\t\t<td colspan=\"3\" height=\"35\" nowrap  style=\"padding-left:12px;\"><img src=\"");
      out.print(request.getContextPath());
      out.write("/images/critical_ico.gif\" width=\"16\" height=\"16\">&nbsp;");
      out.print(I18N.getMsg("jsp.commonstr.Critical"));
      out.write(' ');
      out.write('-');
      out.write(' ');
      // Each count is printed straight from its request attribute; JspWriter.print writes the text
      // null when an attribute is missing.
      out.print(request.getAttribute("CRITICAL_VIO_COUNT"));
      out.write("&nbsp;&nbsp;<img src=\"");
      out.print(request.getContextPath());
      out.write("/images/major_ico.gif\" width=\"16\" height=\"16\">&nbsp;");
      out.print(I18N.getMsg("jsp.commonstr.Major"));
      out.write(' ');
      out.write('-');
      out.write(' ');
      out.print(request.getAttribute("MAJOR_VIO_COUNT"));
      out.write("&nbsp;&nbsp;<img src=\"");
      out.print(request.getContextPath());
      out.write("/images/warning_ico.gif\" width=\"16\" height=\"16\">&nbsp;");
      out.print(I18N.getMsg("jsp.commonstr.Warning"));
      out.write(' ');
      out.write('-');
      out.write(' ');
      out.print(request.getAttribute("WARN_VIO_COUNT"));
      out.write("</td>\n");
      out.write("                </tr>\n");
      out.write("                <tr>\n");
      out.write("                  <td colspan=\"3\"></td>\n");
      out.write("                </tr>\n");
      out.write("              </table></td>\n");
      out.write("              <td align=\"center\" valign=\"top\">\n");
      out.write("\t\t  ");

  // Defines chart DeviceDetailsPolicyComp as a horizontal 3D bar chart; its nested tags set the
  // paint, data source and post-processor, and the id must match setChartid on the image tag
  // below.
  SimpleChartTag chartTag = new SimpleChartTag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, chartTag);
  chartTag.setPageContext(_jspx_page_context);
  chartTag.setParent(null);
  chartTag.setId("DeviceDetailsPolicyComp");
  chartTag.setYaxislabel("Rule Count");
  chartTag.setType("horizontalbar3D");
  int _jspx_eval_cewolf_chart_5 = chartTag.doStartTag();
  if (_jspx_eval_cewolf_chart_5 != Tag.SKIP_BODY) {
    do {
      out.write("\n");
      out.write("\t\t      ");

      ColorTag colorTag = new ColorTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, colorTag);
      colorTag.setPageContext(_jspx_page_context);
      colorTag.setParent(chartTag);
      // White paint applied to the enclosing chart tag.
      colorTag.setColor("#FFFFFF");
      colorTag.doStartTag();
      if (colorTag.doEndTag() == Tag.SKIP_PAGE) {
        colorTag.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, colorTag);
        return;
      }
      colorTag.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, colorTag);

      out.write("\n");
      out.write("\t\t      ");

      DataTag dataTag = new DataTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, dataTag);
      dataTag.setPageContext(_jspx_page_context);
      dataTag.setParent(chartTag);
      int _jspx_eval_cewolf_data_7 = dataTag.doStartTag();
      if (_jspx_eval_cewolf_data_7 != Tag.SKIP_BODY) {
        do {
          out.write("\n");
          out.write("\t\t\t  ");

          ProducerTag producerTag = new ProducerTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, producerTag);
          producerTag.setPageContext(_jspx_page_context);
          producerTag.setParent(dataTag);
          // Finds the DatasetProducer stored at page attribute barData, whose produceDataset
          // returns the dataset built from the request.
          producerTag.setId("barData");
          producerTag.doStartTag();
          if (producerTag.doEndTag() == Tag.SKIP_PAGE) {
            producerTag.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, producerTag);
            return;
          }
          producerTag.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, producerTag);

          out.write("\n");
          out.write("\t\t      ");
          int evalDoAfterBody = dataTag.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (dataTag.doEndTag() == Tag.SKIP_PAGE) {
        dataTag.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, dataTag);
        return;
      }
      dataTag.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, dataTag);

      out.write("\n");
      out.write("\t\t      ");

      ChartPostProcessorTag chartPostProcessorTag = new ChartPostProcessorTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, chartPostProcessorTag);
      chartPostProcessorTag.setPageContext(_jspx_page_context);
      chartPostProcessorTag.setParent(chartTag);
      // Finds the ColorChanger stored at page attribute postbarProcessor, so its processChart runs
      // on the finished chart.
      chartPostProcessorTag.setId("postbarProcessor");
      int _jspx_eval_cewolf_chartPostProcessor_9 = chartPostProcessorTag.doStartTag();
      if (_jspx_eval_cewolf_chartPostProcessor_9 != Tag.SKIP_BODY) {
        if (_jspx_eval_cewolf_chartPostProcessor_9 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          chartPostProcessorTag.setBodyContent((BodyContent) out);
          chartPostProcessorTag.doInitBody();
        }
        do {
          out.write("\n");
          out.write("\t\t      ");
          int evalDoAfterBody = chartPostProcessorTag.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
        if (_jspx_eval_cewolf_chartPostProcessor_9 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (chartPostProcessorTag.doEndTag() == Tag.SKIP_PAGE) {
        chartPostProcessorTag.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, chartPostProcessorTag);
        return;
      }
      chartPostProcessorTag.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, chartPostProcessorTag);

      out.write("\n");
      out.write("\t\t  ");
      int evalDoAfterBody = chartTag.doAfterBody();
      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
        break;
      }
    } while (true);
  }
  if (chartTag.doEndTag() == Tag.SKIP_PAGE) {
    chartTag.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, chartTag);
    return;
  }
  chartTag.release();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, chartTag);

      out.write("\n");
      out.write("\t\t  ");

  // Writes the image tag for chart DeviceDetailsPolicyComp at 370 by 180 pixels, served through
  // the /cewolf renderer path; the chart must already be defined by the chart tag above.
  ChartImgTag imgTag = new ChartImgTag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, imgTag);
  imgTag.setPageContext(_jspx_page_context);
  imgTag.setParent(null);
  imgTag.setChartid("DeviceDetailsPolicyComp");
  imgTag.setRenderer("/cewolf");
  imgTag.setWidth(370);
  imgTag.setHeight(180);
  int _jspx_eval_cewolf_img_8 = imgTag.doStartTag();
  if (_jspx_eval_cewolf_img_8 != Tag.SKIP_BODY) {
    if (_jspx_eval_cewolf_img_8 != Tag.EVAL_BODY_INCLUDE) {
      out = _jspx_page_context.pushBody();
      imgTag.setBodyContent((BodyContent) out);
      imgTag.doInitBody();
    }
    do {
      out.write("\n");
      out.write("\t\t  ");

      ChartMapTag mapTag = new ChartMapTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, mapTag);
      mapTag.setPageContext(_jspx_page_context);
      mapTag.setParent(imgTag);
      // Adds an image map whose tooltips come from the generator stored at page attribute tool, so
      // hovering a bar shows its series name.
      mapTag.setTooltipgeneratorid("tool");
      mapTag.doStartTag();
      if (mapTag.doEndTag() == Tag.SKIP_PAGE) {
        mapTag.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, mapTag);
        return;
      }
      mapTag.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, mapTag);

      out.write("\n");
      out.write("            \t");
      int evalDoAfterBody = imgTag.doAfterBody();
      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
        break;
      }
    } while (true);
    if (_jspx_eval_cewolf_img_8 != Tag.EVAL_BODY_INCLUDE) {
      out = _jspx_page_context.popBody();
    }
  }
  if (imgTag.doEndTag() == Tag.SKIP_PAGE) {
    imgTag.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, imgTag);
    return;
  }
  imgTag.release();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, imgTag);

  out.write("\n");
  out.write("              </td>\n");
  out.write("            </tr>\n");
  out.write("          </table>\n");
 } else { 
      // Shown when DEVICE_COMP_DATA was empty; neither the chart nor the status rows are written.
      out.write("\n");
      out.write("<div align=\"center\" style=\"margin-top:75px;\"><img src=\"");
      out.print(request.getContextPath());
      out.write("/images/info_big.gif\" align=\"absmiddle\" style=\"margin-right:5px;\"><span style=\"font:Bold 15px Arial, Helvetica, sans-serif; color:#666666;\">");
      out.print(I18N.getMsg("jsp.commonstr.ComplianceData"));
      out.write("</span></div>\n");
 } 
      out.write("\n");
      out.write("  </div>\n");
      out.write("</div>\n");
      out.write("\n");
      out.write("<div class=\"report_spacing\">\n");
      out.write("<div class=\"orange_mainhead\" style=\"padding-left:5px;height:30px;margin-top:5px;\">");
      out.print(I18N.getMsg("jsp.commonstr.PolicyComplianceDetails"));
      out.write('\n');
      out.write('\n');
 
   // showResult is always ALL_RULES here, so allCheck is selected and vrCheck and crCheck stay
   // empty, and the select below opens on All Rules on every render.
   String showResult = "ALL_RULES";
   String vrCheck = "";
   String crCheck = "";
   String  allCheck = "";
   
       vrCheck=((showResult.equals("VIOLATED_RULES_ONLY")))? "selected":""; 
        crCheck=((showResult.equals("COMPLIANT_RULES_ONLY")))? "selected":""; 
        allCheck=((showResult.equals("ALL_RULES")))? "selected":""; 
       

      out.write("\n");
      out.write("   <div style=\"float:right;padding-right:8px;\" class=\"orange_heading\"> ");
      out.print(I18N.getMsg("jsp.commonstr.Show"));
      out.write(" :\n");
      // Its id is what onLockemail reads, so its current value decides the REP_CRI part of the PDF
      // link.
      out.write("              <select size=\"1\" class=\"textfield\"  style=\"width:170px;\" name=\"COMPLIANCE_SHOW_RESULT\" id=\"COMPLIANCE_SHOW_RESULT\" onChange=\"setComplianceShowResult(this.value);\">\n");
      out.write("             <option  value=\"VIOLATED_RULES_ONLY\" ");
      out.print(vrCheck);
      out.write('>');
      out.print(I18N.getMsg("jsp.commonstr.ViolatedRulesOnly"));
      out.write("</option>\n");
      out.write("             <option  value=\"COMPLIANT_RULES_ONLY\" ");
      out.print(crCheck);
      out.write('>');
      out.print(I18N.getMsg("jsp.commonstr.CompliantRulesOnly"));
      out.write("</option>\n");
      out.write("             <option value=\"ALL_RULES\" ");
      out.print(allCheck);
      out.write('>');
      out.print(I18N.getMsg("jsp.commonstr.AllRules"));
      out.write("</option>\n");
      out.write("              </select>\n");
      out.write("    </div>\n");
      out.write("</div>\n");
      out.write("<div>");

  // Renders the view NCMDDCompTableView inline, passing REPORT_CALLED=true as its view parameter;
  // it has no body, so only doEndTag's result matters.
  ShowViewTag showViewTag = new ShowViewTag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, showViewTag);
  showViewTag.setPageContext(_jspx_page_context);
  showViewTag.setParent(null);
  showViewTag.setViewName("NCMDDCompTableView");
  showViewTag.setViewParams("REPORT_CALLED=true");
  showViewTag.doStartTag();
  if (showViewTag.doEndTag() == Tag.SKIP_PAGE) {
    showViewTag.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, showViewTag);
    return;
  }
  showViewTag.release();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, showViewTag);

  out.write("\n");
  out.write("    <div class=\"report_end\"></div> </div> </div>\n");
  out.write("<div class=\"disclaimer\">");
  // Disclaimer text from NCMMessageUtil closes the report.
  out.print(NCMMessageUtil.getInstance().getDisclaimerMessage());
  out.write("</div>\n");

    }
    catch(Throwable t) {

      // SkipPageException ends the page quietly; for any other throwable the not yet flushed
      // output is cleared so a partial page is not mixed with the error, and the throwable goes to
      // handlePageException.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException ex2) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    }
    finally {
      // Runs on normal completion, on every SKIP_PAGE return and after exceptions, so each page
      // context taken from the factory goes back to it.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }

  }
}
