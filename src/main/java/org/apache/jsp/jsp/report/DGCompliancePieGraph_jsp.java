/*
 * Renders one device group's compliance counts as a three-row legend beside a cewolf 3D pie chart.
 * _jspService reads the view context and a GRAPH_MAP request attribute. It then stores a dataset
 * producer, a post-processor and a tooltip generator in page scope under fixed ids. Outside the
 * two compliance report views it also stores a slice link generator under a per-view id. The
 * private tag methods build cewolf tag handlers that find those objects by id, so each
 * setAttribute has to happen before the chart and image methods are called. Each tag method
 * returns true only when the rest of the page must be skipped, and _jspService then returns at
 * once.
 */
package org.apache.jsp.jsp.report;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.graph.GLinkGenerator;
import com.adventnet.ncm.client.report.ReportUtil;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.plugin.util.GenUtil;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.PieSectionLinkGenerator;
import de.laures.cewolf.taglib.tags.DataTag;
import de.laures.cewolf.tooltips.PieToolTipGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import javax.servlet.jsp.tagext.Tag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * Instances serve concurrent requests, so the only instance fields are the two set in _jspInit.
 * Everything that varies per request is a local in _jspService or a page-scope attribute.
 */
public final class DGCompliancePieGraph_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Shared by all instances. It hands out and takes back the page context for each request, and
   * supplies the application context read in _jspInit.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Filled once by the static block and returned by getDependants as the same list object, not a
   * copy.
   */
  private static List _jspx_dependants;

  static {
    // Lists the included fragment, so the container can tell when this page depends on a changed
    // include.
    _jspx_dependants = new ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  private ExpressionFactory _el_expressionfactory;
  /**
   * Passed to every postConstruct and preDestroy call on the tag handlers below. It is whatever
   * the servlet context holds under the AnnotationProcessor class name.
   */
  private AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    // Fetched once per servlet instance and shared by the tag handlers of every request.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Handles each request in four steps. It sets up the page context, registers the chart helpers
   * in page scope, writes the legend table for one of two branches, and hands the chart and image
   * to the tag methods. Any throwable other than SkipPageException goes to handlePageException,
   * and the page context is released on every exit.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    // Declared before the try so the catch and finally blocks can see them. If getPageContext
    // throws, _jspx_page_context stays null and the null check in the catch block skips
    // handlePageException.
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      // Set first, before any output writer is obtained from the page context.
      response.setContentType("text/html");
      // No error page, a session is created, and output uses an 8192-character buffer with
      // auto-flush.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      // The tag methods receive this reference and read the current writer from it, so output
      // stays in order across calls.
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Kept as the page-level writer. The catch block resets out to it before clearing the
      // buffer.
      _jspx_out = out;

      out.write('\n');
 // VIEW_CTX must hold a ViewContext, because the next line dereferences it. Without it the request
 // ends in the catch block before any legend is written.
 ViewContext viewctx = (ViewContext)request.getAttribute("VIEW_CTX");

  // Feeds both the chart id and the link generator's attribute name, which keeps several instances
  // of this view apart.
  String uniqueId = viewctx.getUniqueId();
  String THEME_DIR = (String) request.getAttribute("THEME_DIR");
  String TITLENAME = viewctx.getReferenceId();

  // Only the exact, case-sensitive values TRUE or FALSE change the session flag. Any other value
  // leaves it as it was.
  if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE"))
	session.setAttribute("PERSONALIZE", "TRUE");
  if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE"))
	session.setAttribute("PERSONALIZE", "FALSE");


      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");

    // parseBoolean yields false when the property is unset or is anything but true (ignoring
    // case), so non-standalone is the default.
    boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));

        // gMap is dereferenced right below, so a missing GRAPH_MAP attribute ends the request in
        // the catch block.
        HashMap gMap = (HashMap)request.getAttribute("GRAPH_MAP");


        // Final so the producer and post-processor classes below can capture it. The dataset must
        // carry a Double under each of the localized Violation, Compliant and Data_Not_Available
        // labels, because the count cells cast and unbox all three.
        final DefaultPieDataset dataSet = (DefaultPieDataset)gMap.get("PIE_DATASET");
        
                // Hands cewolf this request's dataset. The producer tags find it through the
                // pieData page attribute set further down.
                DatasetProducer dataProducer = new DatasetProducer(){


                    // Ignores params and returns the captured dataset, so producer parameters have
                    // no effect on what is charted.
                    public Object produceDataset(Map params) {
                         return dataSet;
                    }

                    // A fixed id, the same for every view and every request.
                    public String getProducerId() {
                        return "PieDataProducer";
                    }

                    public boolean hasExpired(Map params, Date since) {
                        // Because the data always reports as expired, cewolf never serves a
                        // dataset kept from an earlier request. Every render calls produceDataset
                        // and gets this request's dataSet.
                        return true;
                    }
                 };

                // Local class so it can capture dataSet. It passes chart post-processing to
                // GraphUtil and hands over this request's dataset through params.
                class ColorChanger implements ChartPostProcessor{

                    /**
                     * Called by cewolf with the built chart object and its parameter map. Putting
                     * PIEDATASET into that map changes the map itself, not a copy made here.
                     */
                    public void processChart(Object chartdata, Map params){

                        try{
                             // A new GraphUtil for each call, so nothing is kept between charts.
                             GraphUtil graphUtil = new GraphUtil();

                             // The post-processor reads the dataset from params under PIEDATASET,
                             // so it must be put there before processCompliancePieChart runs.
                             params.put("PIEDATASET",dataSet);
                             graphUtil.processCompliancePieChart(chartdata, params);
                        }
                        catch(Exception e){
                             // A failure while post-processing is only printed. The chart still
                             // renders, just without whatever the post-processor would have
                             // changed.
                             System.out.println(" Stack Trace "+e);
                        }
                    }
                };

                 // These page attribute names are the ids the cewolf tags look up: postProcessor
                 // and pieData in the chart tag methods, and tool in both map tags. Renaming only
                 // one side breaks the lookup.
                 pageContext.setAttribute("postProcessor", new ColorChanger());
                 // Both attributes must already be in page scope when the chart tag methods run,
                 // because their producer and post-processor tags look them up by these ids.
                 pageContext.setAttribute("pieData", dataProducer);

                 // Supplies the hover text for each slice of the image map. Both branches' map
                 // tags use it through the tool attribute. The text names the slice's category and
                 // leaves out its count.
                 PieToolTipGenerator tooltipgen = new PieToolTipGenerator(){

		      public String generateToolTip(PieDataset dataset , java.lang.Comparable key , int itemNo){
                      double value = 0;
                      value = ((DefaultPieDataset)dataset).getValue(itemNo).intValue();

                      try {
			      // Slice keys are compared with the localized labels the dataset was built with.
			      // A key from a different locale, or any key other than these two, gets the
			      // generic compliance-data text.
			      if (key.equals(I18N.getMsg("ncm.Util.GraphUtil.Compliant"))){
				      // For example, a slice keyed by the localized Compliant label shows the
				      // compliant-devices text.
				      return I18N.getMsg("jsp.commonstr.CompliantDevices");
			      }
			      else if (key.equals(I18N.getMsg("ncm.Util.GraphUtil.Violation"))){
				      return I18N.getMsg("jsp.commonstr.DevicesWithViolations");
			      }
			      else {
				      // A third slice such as Data_Not_Available lands here, as long as its label
				      // differs from both labels tested above.
				      return I18N.getMsg("jsp.console.DGCompliancePieGraphReport.ComplianceData");
			      }
		      }
		      catch (Exception ex) {
			      // A null key makes key.equals throw; the exception lands here and the tooltip
			      // becomes the text null.
			      return key + "";
		      }

                    }
                 };

                 // Registered before the branch test, so the map tags of both branches can find
                 // it.
                 pageContext.setAttribute("tool", tooltipgen);

        //compliance graph

            String id_value = "compliancePie3DChart_"+uniqueId;

          // id_value carries the view's unique id, so each instance of this view registers its
          // chart under its own id.
          out.write('\n');
          out.write('\n');


  // This parameter is required. equals is called on it directly, so a request without it goes to
  // the catch block before the legend table is written.
  String viewName = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
  // The two compliance report views get a plain legend and a tooltip-only image map. Every other
  // view gets clickable legend rows and slice links.
  boolean onReport = viewName.equals("ComplianceReport_RTab") || viewName.equals("ComplianceReport_DG");

  // Report branch. The legend rows carry no links, and the chart and image methods are the report
  // variants: a 325-pixel image whose map has tooltips only.
  if (onReport){

      // Each legend row pairs a colored cell, picked by its CSS class, with a label and a count.
      // The rows run violations, compliant, then data not available.
      out.write("\n\n<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"0\">\n    <tr>\n      <td class=\"reportseparator\" width=\"50%\">\n\t<table width=\"90%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"conflictimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.commonstr.DevicesWithViolations"));
      out.write("\n\t\t    </td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      // intValue drops any fraction, so 3.7 shows as 3.
      out.print(((Double)dataSet.getValue(I18N.getMsg("ncm.Util.GraphUtil.Violation"))).intValue());
      out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"unchangedimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.commonstr.CompliantDevices"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)dataSet.getValue(I18N.getMsg("ncm.Util.GraphUtil.Compliant"))).intValue());
      out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"changedimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      // The label key for this row differs from the key used to read its count below, so the text
      // shown and the dataset label come from separate messages.
      out.print(I18N.getMsg("jsp.commonstr.ComplianceData"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)dataSet.getValue(I18N.getMsg("ncm.Util.GraphUtil.Data_Not_Available"))).intValue());
      out.write("</td>\n          </tr>\n        </table>\n      </td>\n      <td align=\"center\">\n\t    ");
      // A tag method returns true only when a tag's doEndTag asked to skip the rest of the page.
      // Returning here still releases the page context in the finally block.
      if (_jspx_meth_charts_005fsimpleChart_005f0(id_value, _jspx_page_context))
        return;
      // The chart tag must run before the image tag, because the image refers to the chart by the
      // same id_value.
      out.write("\n\n\t    ");
      if (_jspx_meth_charts_005fimg_005f0(id_value, _jspx_page_context))
        return;
      out.write("\n      </td>\n    </tr>\n</table>\n\n");
  } else {

  // Same parameter as viewName, read again for the dashboard branch.
  String filterView = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
  String origURLParams = "CUSTOMIZE_DATA_VIEWNAME="+filterView+"&LOAD_VIEW=ConflictDetailsView";

  // Used for the console link unless widget mode replaces both values below.
  String deviceGroupName = (String)request.getAttribute("DG_NAME");
  String deviceGroupID = (String)request.getAttribute("DG_ID");


    // Sent as linkSrc in the widget-mode link.
    String divImg = "policyViolations";

  // Standalone installs keep these defaults and skip building the server URL.
  String protocol = "";
  String serverPort = "";
  String opmServerURL = null;
  GenUtil gUtil = GenUtil.getInstance();

  if(!isStandAlone) {
     protocol = GenUtil.getProperty("OPM_PROTOCOL");
     serverPort = GenUtil.getProperty("WEBSERVER_PORT");
     // Only the host name is escaped. Letters, digits, dots, hyphens, colons and square brackets
     // pass through, so an ordinary host name or a bracketed IPv6 literal comes out unchanged,
     // while a quote turns into an escape sequence.
     opmServerURL = protocol + "://" + escapeForScriptString(request.getServerName())+":"+serverPort;
  }

  // Widget mode is on only for the exact value TRUE; any other value, or none, keeps the console
  // link.
  boolean isOPMWidgets = (request.getParameter("OPMWIDGETS") != null && request.getParameter("OPMWIDGETS").equals("TRUE"));
  if(isOPMWidgets) {
     ReportUtil reportUtil = ReportUtil.getInstance();
     // In widget mode the request's DG_ID and DG_NAME are replaced by the default device group,
     // whose name is looked up by its numeric id.
     deviceGroupID = String.valueOf(reportUtil.getDefaultDeviceGroupID());
     // The name lookup gets the default group id as a Long parsed from its decimal text.
     Long deviceGroupIDLong = new Long(deviceGroupID);
     deviceGroupName = NCMClientUtil.getInstance().getDeviceGroupName(deviceGroupIDLong);
  }

   // In widget mode the link sends the parent window to the NCM module page on the OPM server,
   // with linkSrc taken from divImg. Otherwise it opens the details view in the default content
   // area for deviceGroupID.
   final String baseLink = (!isOPMWidgets) ? "javascript:addViewWithParamsToCA('NCMGraphLinkDetailsView','NCMGraphLinkDetailsView','DEFAULTCONTENTAREA','CUSTOMIZE_DATA_VIEWNAME=HomePageDataCustomizationView&LOAD_VIEW=NCMDGCompDataView&IS_EDIT_VIEW=true&DEVICE_GROUP_ID="+deviceGroupID+"','NCMGraphLinkDetailsView')" : "javascript:window.parent.location.href='"+opmServerURL+"/NCMModule.do?selectedTab=Network&linkSrc="+divImg+"'";

        // baseLink is final and captured, so the link for every slice is fixed when this generator
        // is created.
        PieSectionLinkGenerator linkGenerator = new PieSectionLinkGenerator(){
            GLinkGenerator link = new GLinkGenerator();

            public String generateLink(Object urlcontext, Object objContext){
                // Both arguments are ignored. Every slice links to the same baseLink, which is
                // also the action of the three legend rows.
                return baseLink;
            }
        };

  // Derived from the same prefix as the chart id. For example, uniqueId 42 gives chart id
  // compliancePie3DChart_42 and link generator attribute compliancePie3DChart_42_glink, so several
  // of these views on one page keep separate generators.
  String linkGenValue = "compliancePie3DChart_"+uniqueId+"_glink";

  // Must be stored before the dashboard image's map tag looks it up by linkGenValue.
  pageContext.setAttribute(linkGenValue, linkGenerator);

// End of page level generation of link

  out.write("\n\n\n<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"0\">\n    <tr>\n      <td class=\"reportseparator\" width=\"50%\">\n\t<table width=\"90%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"conflictimagecss\"></td>\n\t    <td height=\"30\" style=\"padding-left:2px;\"><a  style=\"text-decoration: none; cursor: pointer \" onclick=\"");
  // baseLink goes straight into a double-quoted onclick attribute and uses single quotes for its
  // own JavaScript strings, so no part of it may contain a double quote.
  out.print(baseLink);
  // Closes the onclick attribute and the anchor's opening tag.
  out.write('"');
  out.write('>');
  out.print(I18N.getMsg("jsp.commonstr.DevicesWithViolations"));
  out.write("</a></td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n\t\t<td height=\"30\">");
  // The counts sit outside the anchors, so only the labels are clickable.
  out.print(((Double)dataSet.getValue(I18N.getMsg("ncm.Util.GraphUtil.Violation"))).intValue());
  out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"unchangedimagecss\"></td>\n            <td height=\"30\" style=\"padding-left:2px;\"><a  style=\"text-decoration: none;cursor: pointer \" onclick=\"");
  out.print(baseLink);
  out.write('"');
  out.write('>');
  out.print(I18N.getMsg("jsp.commonstr.CompliantDevices"));
  out.write("</a></td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
  out.print(((Double)dataSet.getValue(I18N.getMsg("ncm.Util.GraphUtil.Compliant"))).intValue());
  out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"changedimagecss\"></td>\n            <td height=\"30\" style=\"padding-left:2px;\"><a  style=\"text-decoration: none;cursor: pointer \" onclick=\"");
  out.print(baseLink);
  out.write('"');
  out.write('>');
  out.print(I18N.getMsg("jsp.commonstr.ComplianceData"));
  out.write("</a></td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
  out.print(((Double)dataSet.getValue(I18N.getMsg("ncm.Util.GraphUtil.Data_Not_Available"))).intValue());
  out.write("</td>\n          </tr>\n        </table>\n      </td>\n      <td align=\"center\">\n\t    ");
  // Dashboard variants: the same chart, then a 303-pixel image whose map adds slice links found
  // under linkGenValue.
  if (_jspx_meth_charts_005fsimpleChart_005f1(id_value, _jspx_page_context))
        return;
  out.write("\n\n\t    ");
  if (_jspx_meth_charts_005fimg_005f1(id_value, linkGenValue, _jspx_page_context))
        return;
  out.write("\n      </td>\n    </tr>\n</table>\n");
 }
  out.write('\n');
} catch (Throwable t) {
      // SkipPageException means a tag ended the page on purpose, so it is not handled as an error.
      if (!(t instanceof SkipPageException)){
        // Restores the page-level writer before the buffer is touched.
        out = _jspx_out;
        // A buffer size of zero means unbuffered output, with nothing to clear. clearBuffer throws
        // IOException once part of the buffer has been flushed; that is ignored so the original
        // exception still reaches handlePageException.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        // No error page was given to getPageContext, so handlePageException passes the exception
        // on to the container instead of forwarding.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit, including early returns after SKIP_PAGE, so the page context always
      // goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Returns null for null input. Otherwise the output is never shorter than the input, and it
   * grows by five characters for every escaped one.
   */
  private static String escapeForScriptString(String value) {
    if (value == null) {
      return null;
    }
    // Sized for the case where nothing needs escaping. The builder grows by itself when escapes
    // are added.
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // An allow-list: only ASCII letters, ASCII digits and the six listed punctuation characters
      // are kept as they are.
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '.' || c == '-' || c == ':' || c == '[' || c == ']' || c == '_') {
        sb.append(c);
      } else {
        // Every other UTF-16 unit becomes a backslash, a u and four lowercase hex digits. For
        // example, a space (32) gives backslash u0020 and an apostrophe (39) gives backslash
        // u0027. A character outside the Basic Multilingual Plane comes out as two escapes, one
        // for each surrogate.
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * Renders the pie3D chart for the report branch under id_value. The child tags run in order:
   * background paint, data from producer pieData, then post-processor postProcessor. Returns true
   * if the rest of the page must be skipped.
   */
  private boolean _jspx_meth_charts_005fsimpleChart_005f0(String id_value, PageContext _jspx_page_context)
          throws Throwable {
    // A local alias under the name the tag code uses. out is read now, so writes go to whatever
    // writer is current, including a body pushed by an enclosing tag.
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chart
    de.laures.cewolf.taglib.tags.SimpleChartTag _jspx_th_charts_005fsimpleChart_005f0 = new de.laures.cewolf.taglib.tags.SimpleChartTag();
    // Each tag handler gets postConstruct before its setters. On both exit paths it is torn down
    // with release, then preDestroy.
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fsimpleChart_005f0);
    // Page context and parent must be set before doStartTag. A null parent marks a top-level tag.
    _jspx_th_charts_005fsimpleChart_005f0.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fsimpleChart_005f0.setParent(null);
    // The chart is registered under id_value, and the image tag must use the same value to find
    // it.
    _jspx_th_charts_005fsimpleChart_005f0.setId(id_value);
    // pie3D selects a three-dimensional pie.
    _jspx_th_charts_005fsimpleChart_005f0.setType("pie3D");
    int _jspx_eval_charts_005fsimpleChart_005f0 = _jspx_th_charts_005fsimpleChart_005f0.doStartTag();
    // The body is written once, and repeated for as long as doAfterBody returns EVAL_BODY_AGAIN.
    if (_jspx_eval_charts_005fsimpleChart_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write('\n');
        out.write('	');
        out.write('	');
        // Children run in this order inside the body. When a child asks to skip the page, this
        // method returns true at once and the caller returns in turn.
        if (_jspx_meth_charts_005fcolorPaint_005f0(_jspx_th_charts_005fsimpleChart_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        out.write('	');
        out.write('	');
        if (_jspx_meth_charts_005fdata_005f0(_jspx_th_charts_005fsimpleChart_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        out.write('	');
        out.write('	');
        if (_jspx_meth_charts_005fchartPostProcessor_005f0(_jspx_th_charts_005fsimpleChart_005f0, _jspx_page_context))
          return true;
        out.write("\n\t    ");
        // Any result other than EVAL_BODY_AGAIN ends the loop after a single pass.
        int evalDoAfterBody = _jspx_th_charts_005fsimpleChart_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // SKIP_PAGE from doEndTag is reported upward as true. Any other result lets the page go on.
    if (_jspx_th_charts_005fsimpleChart_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fsimpleChart_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fsimpleChart_005f0);
      return true;
    }
    _jspx_th_charts_005fsimpleChart_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fsimpleChart_005f0);
    return false;
  }

  /**
   * Sets the chart's background paint to white. The tag has no body, so only its start and end
   * run.
   */
  private boolean _jspx_meth_charts_005fcolorPaint_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_charts_005fsimpleChart_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:colorpaint
    de.laures.cewolf.taglib.tags.ColorTag _jspx_th_charts_005fcolorPaint_005f0 = new de.laures.cewolf.taglib.tags.ColorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fcolorPaint_005f0);
    _jspx_th_charts_005fcolorPaint_005f0.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fcolorPaint_005f0.setParent((Tag) _jspx_th_charts_005fsimpleChart_005f0);
    _jspx_th_charts_005fcolorPaint_005f0.setColor("#FFFFFF");
    // The start result is not checked. With no body, only doEndTag's result decides whether the
    // page goes on.
    int _jspx_eval_charts_005fcolorPaint_005f0 = _jspx_th_charts_005fcolorPaint_005f0.doStartTag();
    if (_jspx_th_charts_005fcolorPaint_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fcolorPaint_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fcolorPaint_005f0);
      return true;
    }
    _jspx_th_charts_005fcolorPaint_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fcolorPaint_005f0);
    return false;
  }

  /**
   * Wraps the producer tag that names where the chart's dataset comes from.
   */
  private boolean _jspx_meth_charts_005fdata_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_charts_005fsimpleChart_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    DataTag _jspx_th_charts_005fdata_005f0 = new DataTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fdata_005f0);
    _jspx_th_charts_005fdata_005f0.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fdata_005f0.setParent((Tag) _jspx_th_charts_005fsimpleChart_005f0);
    int _jspx_eval_charts_005fdata_005f0 = _jspx_th_charts_005fdata_005f0.doStartTag();
    if (_jspx_eval_charts_005fdata_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n\t\t    ");
        // The producer is the data tag's only child. If it asks to skip the page, this method
        // returns true.
        if (_jspx_meth_charts_005fproducer_005f0(_jspx_th_charts_005fdata_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        out.write('	');
        out.write('	');
        int evalDoAfterBody = _jspx_th_charts_005fdata_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_charts_005fdata_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fdata_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fdata_005f0);
      return true;
    }
    _jspx_th_charts_005fdata_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fdata_005f0);
    return false;
  }

  /**
   * Names pieData as the producer. The DatasetProducer must already be in page scope under that id
   * when this tag runs.
   */
  private boolean _jspx_meth_charts_005fproducer_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_charts_005fdata_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    de.laures.cewolf.taglib.tags.ProducerTag _jspx_th_charts_005fproducer_005f0 = new de.laures.cewolf.taglib.tags.ProducerTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fproducer_005f0);
    _jspx_th_charts_005fproducer_005f0.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fproducer_005f0.setParent((Tag) _jspx_th_charts_005fdata_005f0);
    _jspx_th_charts_005fproducer_005f0.setId("pieData");
    int _jspx_eval_charts_005fproducer_005f0 = _jspx_th_charts_005fproducer_005f0.doStartTag();
    if (_jspx_th_charts_005fproducer_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fproducer_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fproducer_005f0);
      return true;
    }
    _jspx_th_charts_005fproducer_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fproducer_005f0);
    return false;
  }

  /**
   * Names postProcessor, which is the ColorChanger instance stored in page scope by _jspService.
   */
  private boolean _jspx_meth_charts_005fchartPostProcessor_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_charts_005fsimpleChart_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    de.laures.cewolf.taglib.tags.ChartPostProcessorTag _jspx_th_charts_005fchartPostProcessor_005f0 = new de.laures.cewolf.taglib.tags.ChartPostProcessorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fchartPostProcessor_005f0);
    _jspx_th_charts_005fchartPostProcessor_005f0.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fchartPostProcessor_005f0.setParent((Tag) _jspx_th_charts_005fsimpleChart_005f0);
    _jspx_th_charts_005fchartPostProcessor_005f0.setId("postProcessor");
    int _jspx_eval_charts_005fchartPostProcessor_005f0 = _jspx_th_charts_005fchartPostProcessor_005f0.doStartTag();
    if (_jspx_eval_charts_005fchartPostProcessor_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // A buffered body gets its own writer from pushBody. popBody below restores the page writer,
      // so the two calls must stay paired.
      if (_jspx_eval_charts_005fchartPostProcessor_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_charts_005fchartPostProcessor_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_charts_005fchartPostProcessor_005f0.doInitBody();
      }
      // The whitespace body is written once per pass, and doAfterBody decides whether to repeat
      // it.
      do {
        out.write('\n');
        out.write('	');
        out.write('	');
        int evalDoAfterBody = _jspx_th_charts_005fchartPostProcessor_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_charts_005fchartPostProcessor_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_charts_005fchartPostProcessor_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fchartPostProcessor_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fchartPostProcessor_005f0);
      return true;
    }
    _jspx_th_charts_005fchartPostProcessor_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fchartPostProcessor_005f0);
    return false;
  }

  /**
   * Writes the img element for the report branch's chart. Its body holds the tooltip-only map.
   */
  private boolean _jspx_meth_charts_005fimg_005f0(String id_value, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:img
    de.laures.cewolf.taglib.tags.ChartImgTag _jspx_th_charts_005fimg_005f0 = new de.laures.cewolf.taglib.tags.ChartImgTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fimg_005f0);
    _jspx_th_charts_005fimg_005f0.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fimg_005f0.setParent(null);
    // Must equal the id the chart tag registered, which is why both receive id_value.
    _jspx_th_charts_005fimg_005f0.setChartid(id_value);
    // Image URLs point to the servlet mapped at /cewolf. This image is 325 by 180 pixels; the
    // dashboard branch uses 303 by 180.
    _jspx_th_charts_005fimg_005f0.setRenderer("/cewolf");
    _jspx_th_charts_005fimg_005f0.setWidth(325);
    _jspx_th_charts_005fimg_005f0.setHeight(180);
    // Border 0 turns off the image border.
    _jspx_th_charts_005fimg_005f0.setBorder(0);
    int _jspx_eval_charts_005fimg_005f0 = _jspx_th_charts_005fimg_005f0.doStartTag();
    if (_jspx_eval_charts_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_charts_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        // Uses the same pushBody and popBody pairing as the post-processor tag, so the map is
        // written into the image tag's body.
        out = _jspx_page_context.pushBody();
        _jspx_th_charts_005fimg_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_charts_005fimg_005f0.doInitBody();
      }
      do {
        out.write('\n');
        out.write('	');
        out.write('	');
        // The map is the image's only child. A request from it to skip the page returns true
        // before popBody runs.
        if (_jspx_meth_charts_005fmap_005f0(_jspx_th_charts_005fimg_005f0, _jspx_page_context))
          return true;
        out.write("\n\t    ");
        int evalDoAfterBody = _jspx_th_charts_005fimg_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_charts_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_charts_005fimg_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fimg_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fimg_005f0);
      return true;
    }
    _jspx_th_charts_005fimg_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fimg_005f0);
    return false;
  }

  /**
   * The report branch's map carries tooltips from tool but no link generator, so its slices are
   * not clickable.
   */
  private boolean _jspx_meth_charts_005fmap_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_charts_005fimg_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:map
    de.laures.cewolf.taglib.tags.ChartMapTag _jspx_th_charts_005fmap_005f0 = new de.laures.cewolf.taglib.tags.ChartMapTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fmap_005f0);
    _jspx_th_charts_005fmap_005f0.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fmap_005f0.setParent((Tag) _jspx_th_charts_005fimg_005f0);
    // Only a tooltip generator is named. The tool attribute must be in page scope when this tag
    // runs.
    _jspx_th_charts_005fmap_005f0.setTooltipgeneratorid("tool");
    int _jspx_eval_charts_005fmap_005f0 = _jspx_th_charts_005fmap_005f0.doStartTag();
    if (_jspx_th_charts_005fmap_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fmap_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fmap_005f0);
      return true;
    }
    _jspx_th_charts_005fmap_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fmap_005f0);
    return false;
  }

  /**
   * Same chart setup as the report branch; only the image and map that follow differ.
   */
  private boolean _jspx_meth_charts_005fsimpleChart_005f1(String id_value, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chart
    de.laures.cewolf.taglib.tags.SimpleChartTag _jspx_th_charts_005fsimpleChart_005f1 = new de.laures.cewolf.taglib.tags.SimpleChartTag();
    // Handler lifecycle and child order match the report chart. Only the handler instances are
    // separate.
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fsimpleChart_005f1);
    _jspx_th_charts_005fsimpleChart_005f1.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fsimpleChart_005f1.setParent(null);
    _jspx_th_charts_005fsimpleChart_005f1.setId(id_value);
    _jspx_th_charts_005fsimpleChart_005f1.setType("pie3D");
    int _jspx_eval_charts_005fsimpleChart_005f1 = _jspx_th_charts_005fsimpleChart_005f1.doStartTag();
    if (_jspx_eval_charts_005fsimpleChart_005f1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write('\n');
        out.write('	');
        out.write('	');
        if (_jspx_meth_charts_005fcolorPaint_005f1(_jspx_th_charts_005fsimpleChart_005f1, _jspx_page_context))
          return true;
        out.write('\n');
        out.write('	');
        out.write('	');
        if (_jspx_meth_charts_005fdata_005f1(_jspx_th_charts_005fsimpleChart_005f1, _jspx_page_context))
          return true;
        out.write("\n                ");
        if (_jspx_meth_charts_005fchartPostProcessor_005f1(_jspx_th_charts_005fsimpleChart_005f1, _jspx_page_context))
          return true;
        out.write("\n\t    ");
        int evalDoAfterBody = _jspx_th_charts_005fsimpleChart_005f1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_charts_005fsimpleChart_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fsimpleChart_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fsimpleChart_005f1);
      return true;
    }
    _jspx_th_charts_005fsimpleChart_005f1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fsimpleChart_005f1);
    return false;
  }

  private boolean _jspx_meth_charts_005fcolorPaint_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_charts_005fsimpleChart_005f1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:colorpaint
    de.laures.cewolf.taglib.tags.ColorTag _jspx_th_charts_005fcolorPaint_005f1 = new de.laures.cewolf.taglib.tags.ColorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fcolorPaint_005f1);
    _jspx_th_charts_005fcolorPaint_005f1.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fcolorPaint_005f1.setParent((Tag) _jspx_th_charts_005fsimpleChart_005f1);
    // White background, as in the report branch.
    _jspx_th_charts_005fcolorPaint_005f1.setColor("#FFFFFF");
    int _jspx_eval_charts_005fcolorPaint_005f1 = _jspx_th_charts_005fcolorPaint_005f1.doStartTag();
    if (_jspx_th_charts_005fcolorPaint_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fcolorPaint_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fcolorPaint_005f1);
      return true;
    }
    _jspx_th_charts_005fcolorPaint_005f1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fcolorPaint_005f1);
    return false;
  }

  private boolean _jspx_meth_charts_005fdata_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_charts_005fsimpleChart_005f1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    DataTag _jspx_th_charts_005fdata_005f1 = new DataTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fdata_005f1);
    _jspx_th_charts_005fdata_005f1.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fdata_005f1.setParent((Tag) _jspx_th_charts_005fsimpleChart_005f1);
    int _jspx_eval_charts_005fdata_005f1 = _jspx_th_charts_005fdata_005f1.doStartTag();
    if (_jspx_eval_charts_005fdata_005f1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // The producer is the only child, as in the report branch.
        out.write("\n                    ");
        if (_jspx_meth_charts_005fproducer_005f1(_jspx_th_charts_005fdata_005f1, _jspx_page_context))
          return true;
        out.write('\n');
        out.write('	');
        out.write('	');
        int evalDoAfterBody = _jspx_th_charts_005fdata_005f1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_charts_005fdata_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fdata_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fdata_005f1);
      return true;
    }
    _jspx_th_charts_005fdata_005f1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fdata_005f1);
    return false;
  }

  private boolean _jspx_meth_charts_005fproducer_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_charts_005fdata_005f1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    de.laures.cewolf.taglib.tags.ProducerTag _jspx_th_charts_005fproducer_005f1 = new de.laures.cewolf.taglib.tags.ProducerTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fproducer_005f1);
    _jspx_th_charts_005fproducer_005f1.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fproducer_005f1.setParent((Tag) _jspx_th_charts_005fdata_005f1);
    // The same pieData producer as the report branch, so both charts draw the same dataset object.
    _jspx_th_charts_005fproducer_005f1.setId("pieData");
    int _jspx_eval_charts_005fproducer_005f1 = _jspx_th_charts_005fproducer_005f1.doStartTag();
    if (_jspx_th_charts_005fproducer_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fproducer_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fproducer_005f1);
      return true;
    }
    _jspx_th_charts_005fproducer_005f1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fproducer_005f1);
    return false;
  }

  private boolean _jspx_meth_charts_005fchartPostProcessor_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_charts_005fsimpleChart_005f1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    de.laures.cewolf.taglib.tags.ChartPostProcessorTag _jspx_th_charts_005fchartPostProcessor_005f1 = new de.laures.cewolf.taglib.tags.ChartPostProcessorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fchartPostProcessor_005f1);
    _jspx_th_charts_005fchartPostProcessor_005f1.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fchartPostProcessor_005f1.setParent((Tag) _jspx_th_charts_005fsimpleChart_005f1);
    // The same postProcessor instance as the report branch.
    _jspx_th_charts_005fchartPostProcessor_005f1.setId("postProcessor");
    int _jspx_eval_charts_005fchartPostProcessor_005f1 = _jspx_th_charts_005fchartPostProcessor_005f1.doStartTag();
    if (_jspx_eval_charts_005fchartPostProcessor_005f1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_charts_005fchartPostProcessor_005f1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_charts_005fchartPostProcessor_005f1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_charts_005fchartPostProcessor_005f1.doInitBody();
      }
      do {
        out.write('\n');
        out.write('	');
        out.write('	');
        int evalDoAfterBody = _jspx_th_charts_005fchartPostProcessor_005f1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_charts_005fchartPostProcessor_005f1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_charts_005fchartPostProcessor_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fchartPostProcessor_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fchartPostProcessor_005f1);
      return true;
    }
    _jspx_th_charts_005fchartPostProcessor_005f1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fchartPostProcessor_005f1);
    return false;
  }

  /**
   * Same as the report image except for width 303 and the link generator id passed down to the
   * map.
   */
  private boolean _jspx_meth_charts_005fimg_005f1(String id_value, String linkGenValue, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:img
    de.laures.cewolf.taglib.tags.ChartImgTag _jspx_th_charts_005fimg_005f1 = new de.laures.cewolf.taglib.tags.ChartImgTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fimg_005f1);
    _jspx_th_charts_005fimg_005f1.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fimg_005f1.setParent(null);
    _jspx_th_charts_005fimg_005f1.setChartid(id_value);
    _jspx_th_charts_005fimg_005f1.setRenderer("/cewolf");
    _jspx_th_charts_005fimg_005f1.setWidth(303);
    _jspx_th_charts_005fimg_005f1.setHeight(180);
    _jspx_th_charts_005fimg_005f1.setBorder(0);
    int _jspx_eval_charts_005fimg_005f1 = _jspx_th_charts_005fimg_005f1.doStartTag();
    if (_jspx_eval_charts_005fimg_005f1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_charts_005fimg_005f1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_charts_005fimg_005f1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_charts_005fimg_005f1.doInitBody();
      }
      do {
        out.write('\n');
        out.write('	');
        out.write('	');
        // linkGenValue is passed down so the map can find this view's own link generator.
        if (_jspx_meth_charts_005fmap_005f1(_jspx_th_charts_005fimg_005f1, linkGenValue, _jspx_page_context))
          return true;
        out.write("\n\t    ");
        int evalDoAfterBody = _jspx_th_charts_005fimg_005f1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_charts_005fimg_005f1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_charts_005fimg_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fimg_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fimg_005f1);
      return true;
    }
    _jspx_th_charts_005fimg_005f1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fimg_005f1);
    return false;
  }

  /**
   * Names both a link generator and the shared tooltip generator. Each slice area gets baseLink as
   * its action and the category text as its hover text.
   */
  private boolean _jspx_meth_charts_005fmap_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_charts_005fimg_005f1, String linkGenValue, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:map
    de.laures.cewolf.taglib.tags.ChartMapTag _jspx_th_charts_005fmap_005f1 = new de.laures.cewolf.taglib.tags.ChartMapTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_charts_005fmap_005f1);
    _jspx_th_charts_005fmap_005f1.setPageContext(_jspx_page_context);
    _jspx_th_charts_005fmap_005f1.setParent((Tag) _jspx_th_charts_005fimg_005f1);
    // Looks up the generator that was stored under this name at page scope before the table was
    // written.
    _jspx_th_charts_005fmap_005f1.setLinkgeneratorid(linkGenValue);
    // The same tool attribute the report map uses.
    _jspx_th_charts_005fmap_005f1.setTooltipgeneratorid("tool");
    int _jspx_eval_charts_005fmap_005f1 = _jspx_th_charts_005fmap_005f1.doStartTag();
    if (_jspx_th_charts_005fmap_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_charts_005fmap_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fmap_005f1);
      return true;
    }
    _jspx_th_charts_005fmap_005f1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_charts_005fmap_005f1);
    return false;
  }
}
