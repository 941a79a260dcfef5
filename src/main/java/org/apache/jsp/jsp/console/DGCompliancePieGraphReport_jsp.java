/*
 * Renders a device-group compliance summary as an HTML table of three counts next to a 3D pie
 * chart image drawn through the cewolf tag library. Each request reads a ViewContext and a
 * GRAPH_MAP holding a JFreeChart DefaultPieDataset from request attributes. It then stores a
 * dataset producer, a chart post-processor and a tooltip generator in page scope under fixed
 * names, which the chart, producer, post-processor and map tags look up by those names. The
 * IS_REPORT_PAGE parameter picks between a report layout, whose image carries a tooltip map, and a
 * narrower console layout that registers a section link generator instead. Each tag helper returns
 * true when its tag asks to skip the page, and the caller then returns without writing more.
 */
package org.apache.jsp.jsp.console;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.graph.GLinkGenerator;
import com.adventnet.ncm.client.util.GraphUtil;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.PieSectionLinkGenerator;
import de.laures.cewolf.taglib.tags.ChartImgTag;
import de.laures.cewolf.taglib.tags.ChartMapTag;
import de.laures.cewolf.taglib.tags.ChartPostProcessorTag;
import de.laures.cewolf.taglib.tags.ColorTag;
import de.laures.cewolf.taglib.tags.DataTag;
import de.laures.cewolf.taglib.tags.ProducerTag;
import de.laures.cewolf.taglib.tags.SimpleChartTag;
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
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * Fields are set only in the static block and in _jspInit; all per-request data lives in locals of
 * _jspService.
 */
public final class DGCompliancePieGraphReport_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Shared factory that hands out and reclaims the PageContext for each request and supplies the
   * JSP application context used in _jspInit.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Included fragment paths reported by getDependants; filled once in the static block below.
   */
  private static List _jspx_dependants = new ArrayList(1);

  static {
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  private ExpressionFactory _el_expressionfactory;
  /**
   * Annotation processor found in the servlet context under its class name; each tag instance is
   * passed to it right after construction and again before it is dropped.
   */
  private AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Lets the container learn which fragments this page includes, so that a change to one of them
   * can be noticed.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs before any request is served, and it must, because every tag lifecycle below uses the
   * annotation processor fetched here.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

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
      // Obtains a session-enabled page context with an 8192-byte buffer and auto flush; the
      // session taken from it is used for the PERSONALIZE flag.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("<!-- $Id$ -->\n");

    
    // VIEW_CTX and GRAPH_MAP must be present as request attributes; if either is missing, the call
    // on it throws and the outer catch hands the error to the page's error handling.
    ViewContext viewCtx = (ViewContext) request.getAttribute("VIEW_CTX");
    // The view's unique id goes into the chart id below, so two of these charts on one page do not
    // share a cewolf id.
    String range = viewCtx.getUniqueId();
    String themeDir = (String)request.getAttribute("THEME_DIR");
    String referenceId = viewCtx.getReferenceId();
    // Only the exact strings TRUE or FALSE change the session flag; any other value, or no
    // parameter, leaves the earlier session value in place.
    if( request.getParameter("PERSONALIZE") != null && ((String) request.getParameter("PERSONALIZE")).equals( "TRUE" ))
    {
        session.setAttribute("PERSONALIZE","TRUE");
    }
    if( request.getParameter("PERSONALIZE") != null && ((String) request.getParameter("PERSONALIZE")).equals( "FALSE" ))
    {
        session.setAttribute("PERSONALIZE","FALSE");
    }
    
    
    
      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
  
    String dgName = null; 
    String dgID = null;
    boolean isReportPage = false;
	
	// This one dataset object feeds the producer, the post-processor and the counts printed in
	// both tables; it is final so the anonymous and local classes below can capture it.
	HashMap graphMap = (HashMap)request.getAttribute("GRAPH_MAP");
	final DefaultPieDataset  dataSet = (DefaultPieDataset) graphMap.get("PIE_DATASET");
	
	
	
    // Producer handed to cewolf through the pieDataPolicy page attribute; it ignores the params
    // map and returns the captured dataset as is.
    DatasetProducer pieData = new DatasetProducer(){
		public Object produceDataset(Map params){
			return dataSet;
		}
		
		public String getProducerId(){
			return"PieDataProducer";
		}

		// Reports the data as always expired, so cewolf never treats an earlier dataset from this
		// producer as current.
		public boolean hasExpired(Map params, Date since){
											return true;
										}
	};
		
	// Post-processor registered as postProcessorPolicy. It puts the dataset into the params map
	// under PIEDATASET before passing chart and params to GraphUtil, so that call can read the
	// values along with the chart. Any exception is printed to standard output and not rethrown,
	// which leaves the chart as cewolf drew it.
	class ColorChanger implements ChartPostProcessor{
										public void processChart(Object chart,Map params){
										try{
										GraphUtil graphUtil = new GraphUtil();
										params.put("PIEDATASET",dataSet);
										graphUtil.processCompliancePieChart(chart, params);
										}
										catch(Exception exception){
												System.out.println(" Stack Trace "+exception);
										}
										}
									}

	// Both attributes must be in place before the chart tags below run, since the tag helpers find
	// these objects only by these names.
	pageContext.setAttribute("postProcessorPolicy",new ColorChanger());
	pageContext.setAttribute("pieDataPolicy",pieData);
	
	// Tooltip generator looked up by the map tag under the name tool, and only the report layout
	// nests that map tag. It compares each section key with the localized Compliant and Violation
	// texts and returns the matching device label. Any other key gets the general compliance-data
	// label, and any exception gives an empty tooltip.
	PieToolTipGenerator tooltipgen = new PieToolTipGenerator(){
												public String generateToolTip(PieDataset dataset, Comparable key, int i){
													try{
														int value = ((DefaultPieDataset)dataset).getValue(i).intValue();
														if(key.equals(I18N.getMsg("jsp.commonstr.Compliant"))){
															return I18N.getMsg("jsp.commonstr.CompliantDevices");
														}
														if(key.equals(I18N.getMsg("jsp.commonstr.Violation"))){
															return I18N.getMsg("jsp.commonstr.DevicesWithViolations");
														}
														return I18N.getMsg("jsp.console.DGCompliancePieGraphReport.ComplianceData");
													}catch (Exception e) {
														return "";
													}
										}
										};
										
					pageContext.setAttribute("tool", tooltipgen);
	// For example, a unique id of 42 gives compliancePie3DChart_42; in each branch the chart tag
	// and the image tag must use this same id to refer to one chart.
	String id_value = "compliancePie3DChart"+"_"+range;
      out.write('\n');
      out.write('\n');
  
// Boolean(String) is true only for the text true in any letter case, so a missing parameter or any
// other value picks the console layout.
isReportPage = new Boolean((String)request.getParameter("IS_REPORT_PAGE")).booleanValue();
if(isReportPage){

      // Report layout: three rows of label and count, where each count is the dataset value under
      // the fixed key Violation, Compliant or Data not available, cast to Double and truncated to
      // int, so 7.0 prints as 7.
      out.write("\n<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"0\">\n    <tr>\n      <td class=\"reportseparator\" width=\"50%\">\n\t<table width=\"90%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"conflictimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.commonstr.DevicesWithViolations"));
      out.write("\n\t\t    </td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)dataSet.getValue("Violation")).intValue()	);
      out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"unchangedimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.commonstr.CompliantDevices"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)dataSet.getValue("Compliant")).intValue());
      out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"changedimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.commonstr.ComplianceData"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)dataSet.getValue("Data not available")).intValue());
      out.write("</td>\n          </tr>          \n        </table>\n      </td>\n      <td align=\"center\">\n\t    ");
      //  de.laures.cewolf.taglib.tags.SimpleChartTag
      SimpleChartTag _jspx_th_de_chart_0 = new SimpleChartTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_chart_0);
      _jspx_th_de_chart_0.setPageContext(_jspx_page_context);
      _jspx_th_de_chart_0.setParent(null);
      _jspx_th_de_chart_0.setId(id_value);
      _jspx_th_de_chart_0.setType("pie3D");
      int _jspx_eval_de_chart_0 = _jspx_th_de_chart_0.doStartTag();
      if (_jspx_eval_de_chart_0 != Tag.SKIP_BODY) {
        do {
          out.write("\n\t\t");
          if (_jspx_meth_de_colorPaint_0((JspTag)_jspx_th_de_chart_0, _jspx_page_context))
            return;
          out.write("\n\t\t");
          if (_jspx_meth_de_data_0((JspTag)_jspx_th_de_chart_0, _jspx_page_context))
            return;
          out.write("\n\t\t");
          if (_jspx_meth_de_postProcessor_0((JspTag)_jspx_th_de_chart_0, _jspx_page_context))
            return;
          out.write("\n\t    ");
          int evalDoAfterBody = _jspx_th_de_chart_0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      // On SKIP_PAGE the tag is still released and passed to preDestroy before returning, the same
      // cleanup the normal path does just below.
      if (_jspx_th_de_chart_0.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_de_chart_0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_chart_0);
        return;
      }
      _jspx_th_de_chart_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_chart_0);
      out.write("\n\n\t    ");
      //  de.laures.cewolf.taglib.tags.ChartImgTag
      ChartImgTag _jspx_th_de_img_0 = new ChartImgTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_img_0);
      _jspx_th_de_img_0.setPageContext(_jspx_page_context);
      _jspx_th_de_img_0.setParent(null);
      _jspx_th_de_img_0.setChartid(id_value);
      _jspx_th_de_img_0.setRenderer("/cewolf");
      _jspx_th_de_img_0.setWidth(325);
      _jspx_th_de_img_0.setHeight(180);
      _jspx_th_de_img_0.setBorder(0);
      int _jspx_eval_de_img_0 = _jspx_th_de_img_0.doStartTag();
      if (_jspx_eval_de_img_0 != Tag.SKIP_BODY) {
        // 1 is Tag.EVAL_BODY_INCLUDE; any other result that is not a skip asks for a buffered
        // body, so out is swapped for a BodyContent here and must be restored by popBody after the
        // loop.
        if (_jspx_eval_de_img_0 != 1) {
          out = _jspx_page_context.pushBody();
          _jspx_th_de_img_0.setBodyContent((BodyContent) out);
          _jspx_th_de_img_0.doInitBody();
        }
        do {
          out.write("\n\t\t");
          // Only this layout nests the map tag, which builds the image's tooltips from the tool
          // generator.
          if (_jspx_meth_de_map_0((JspTag)_jspx_th_de_img_0, _jspx_page_context))
            return;
          out.write("\n\t    ");
          int evalDoAfterBody = _jspx_th_de_img_0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_de_img_0 != 1) {
          // Restores the enclosing writer so that text after the image goes to the page and not
          // into the tag's body buffer.
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_de_img_0.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_de_img_0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_img_0);
        return;
      }
      _jspx_th_de_img_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_img_0);
      out.write("\n      </td>\n    </tr>\n</table>\n    \n");

} 
else{

	// The console layout reads the group name and id from request attributes to build the link
	// target.
	dgName = (String) request.getAttribute("DG_NAME");
dgID = (String) request.getAttribute("DG_ID");

	// The id and name are put into the javascript URL unchanged; for example, id 5 and name Core
	// yield DEVICE_GROUP_ID=5&DEVICE_GROUP_NAME=Core in the query string.
	final String baseLink = "javascript:openURL('DeviceGroupComplianceAction.ma?DEVICE_GROUP_ID="+dgID+"&DEVICE_GROUP_NAME="+dgName+"&IS_EDIT_VIEW=true&SELECTEDVIEW=NCMDGCompDataView')";
	
	// Returns the same link for every pie section, whatever dataset or key it receives.
	PieSectionLinkGenerator linkGenerator = new PieSectionLinkGenerator(){
		
				GLinkGenerator link = new GLinkGenerator();
				public String generateLink(Object dataset, Object key){
					return baseLink;									
				}
	   										
	};
  
	// The attribute name is the chart id plus _glink, so a unique id of 42 gives
	// compliancePie3DChart_42_glink.
	String link_gen_value = "compliancePie3DChart"+"_"+range+"_"+"glink";
	pageContext.setAttribute(link_gen_value,linkGenerator);


      // Console table: the same three counts as the report layout, but the third row's label comes
      // from a console-specific message key.
      out.write("\n<br><br><br>\n<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n    <tr>\n      <td>\n\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" valign=\"middle\" style=\"margin-left:10px;\">\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"conflictimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.commonstr.DevicesWithViolations"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)dataSet.getValue("Violation")).intValue()	);
      out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"unchangedimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.commonstr.CompliantDevices"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)dataSet.getValue("Compliant")).intValue());
      out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"changedimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.console.DGCompliancePieGraphReport.DataNotAvailable"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)dataSet.getValue("Data not available")).intValue());
      out.write("</td>\n          </tr>\n        </table>\n      </td>\n      <td align=\"center\">\n\t    ");
      //  de.laures.cewolf.taglib.tags.SimpleChartTag
      SimpleChartTag _jspx_th_de_chart_1 = new SimpleChartTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_chart_1);
      _jspx_th_de_chart_1.setPageContext(_jspx_page_context);
      _jspx_th_de_chart_1.setParent(null);
      _jspx_th_de_chart_1.setId(id_value);
      _jspx_th_de_chart_1.setType("pie3D");
      int _jspx_eval_de_chart_1 = _jspx_th_de_chart_1.doStartTag();
      if (_jspx_eval_de_chart_1 != Tag.SKIP_BODY) {
        do {
          out.write("\n\t\t");
          if (_jspx_meth_de_colorPaint_1((JspTag)_jspx_th_de_chart_1, _jspx_page_context))
            return;
          out.write("\n\t\t");
          if (_jspx_meth_de_data_1((JspTag)_jspx_th_de_chart_1, _jspx_page_context))
            return;
          out.write("\n\t\t");
          if (_jspx_meth_de_postProcessor_1((JspTag)_jspx_th_de_chart_1, _jspx_page_context))
            return;
          out.write("\n\t    ");
          int evalDoAfterBody = _jspx_th_de_chart_1.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_de_chart_1.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_de_chart_1.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_chart_1);
        return;
      }
      _jspx_th_de_chart_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_chart_1);
      out.write("\n\n\t    ");
      //  de.laures.cewolf.taglib.tags.ChartImgTag
      ChartImgTag _jspx_th_de_img_1 = new ChartImgTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_img_1);
      _jspx_th_de_img_1.setPageContext(_jspx_page_context);
      _jspx_th_de_img_1.setParent(null);
      _jspx_th_de_img_1.setChartid(id_value);
      _jspx_th_de_img_1.setRenderer("/cewolf");
      _jspx_th_de_img_1.setWidth(250);
      _jspx_th_de_img_1.setHeight(180);
      _jspx_th_de_img_1.setBorder(0);
      int _jspx_eval_de_img_1 = _jspx_th_de_img_1.doStartTag();
      if (_jspx_eval_de_img_1 != Tag.SKIP_BODY) {
        if (_jspx_eval_de_img_1 != 1) {
          out = _jspx_page_context.pushBody();
          _jspx_th_de_img_1.setBodyContent((BodyContent) out);
          _jspx_th_de_img_1.doInitBody();
        }
        do {
          out.write("\n\t    ");
          int evalDoAfterBody = _jspx_th_de_img_1.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_de_img_1 != 1) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_de_img_1.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_de_img_1.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_img_1);
        return;
      }
      _jspx_th_de_img_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_img_1);
      out.write("\n      </td>\n    </tr>\n</table>\n\n");

}

      out.write('\n');
    } catch (Throwable t) {
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Returns the page context to the factory on every path, including errors and the early
      // returns on SKIP_PAGE.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Color helper: gives #FFFFFF to a ColorTag whose parent is the report chart tag. The tag's body
   * is never evaluated, so only the start and end run, and it returns true only when doEndTag asks
   * to skip the page.
   */
  private boolean _jspx_meth_de_colorPaint_0(JspTag _jspx_th_de_chart_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  de.laures.cewolf.taglib.tags.ColorTag
    ColorTag _jspx_th_de_colorPaint_0 = new ColorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_colorPaint_0);
    _jspx_th_de_colorPaint_0.setPageContext(_jspx_page_context);
    _jspx_th_de_colorPaint_0.setParent((Tag)_jspx_th_de_chart_0);
    _jspx_th_de_colorPaint_0.setColor("#FFFFFF");
    int _jspx_eval_de_colorPaint_0 = _jspx_th_de_colorPaint_0.doStartTag();
    if (_jspx_th_de_colorPaint_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_de_colorPaint_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_colorPaint_0);
      return true;
    }
    _jspx_th_de_colorPaint_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_colorPaint_0);
    return false;
  }

  /**
   * Data helper: nests the producer tag inside a data tag under the chart. A true result from the
   * producer helper is returned at once, without running this tag's end or cleanup.
   */
  private boolean _jspx_meth_de_data_0(JspTag _jspx_th_de_chart_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  de.laures.cewolf.taglib.tags.DataTag
    DataTag _jspx_th_de_data_0 = new DataTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_data_0);
    _jspx_th_de_data_0.setPageContext(_jspx_page_context);
    _jspx_th_de_data_0.setParent((Tag)_jspx_th_de_chart_0);
    int _jspx_eval_de_data_0 = _jspx_th_de_data_0.doStartTag();
    if (_jspx_eval_de_data_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n\t\t    ");
        // The producer must run inside the data tag's body, since the producer tag names its
        // dataset source for the enclosing data tag.
        if (_jspx_meth_de_producer_0((JspTag)_jspx_th_de_data_0, _jspx_page_context))
          return true;
        out.write("\n\t\t");
        int evalDoAfterBody = _jspx_th_de_data_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_de_data_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_de_data_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_data_0);
      return true;
    }
    _jspx_th_de_data_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_data_0);
    return false;
  }

  /**
   * Producer helper naming pieDataPolicy, the page attribute set in _jspService, so that attribute
   * must exist before the chart tag starts.
   */
  private boolean _jspx_meth_de_producer_0(JspTag _jspx_th_de_data_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  de.laures.cewolf.taglib.tags.ProducerTag
    ProducerTag _jspx_th_de_producer_0 = new ProducerTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_producer_0);
    _jspx_th_de_producer_0.setPageContext(_jspx_page_context);
    _jspx_th_de_producer_0.setParent((Tag)_jspx_th_de_data_0);
    _jspx_th_de_producer_0.setId("pieDataPolicy");
    int _jspx_eval_de_producer_0 = _jspx_th_de_producer_0.doStartTag();
    if (_jspx_th_de_producer_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_de_producer_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_producer_0);
      return true;
    }
    _jspx_th_de_producer_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_producer_0);
    return false;
  }

  /**
   * Post-processor helper naming postProcessorPolicy. Its body is only whitespace, buffered or
   * included depending on the start result, as with the image tag.
   */
  private boolean _jspx_meth_de_postProcessor_0(JspTag _jspx_th_de_chart_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  de.laures.cewolf.taglib.tags.ChartPostProcessorTag
    ChartPostProcessorTag _jspx_th_de_postProcessor_0 = new ChartPostProcessorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_postProcessor_0);
    _jspx_th_de_postProcessor_0.setPageContext(_jspx_page_context);
    _jspx_th_de_postProcessor_0.setParent((Tag)_jspx_th_de_chart_0);
    _jspx_th_de_postProcessor_0.setId("postProcessorPolicy");
    int _jspx_eval_de_postProcessor_0 = _jspx_th_de_postProcessor_0.doStartTag();
    if (_jspx_eval_de_postProcessor_0 != Tag.SKIP_BODY) {
      // As in the image tag, 1 is EVAL_BODY_INCLUDE; only another non-skip result pushes a
      // BodyContent, and the matching popBody after the loop must then run.
      if (_jspx_eval_de_postProcessor_0 != 1) {
        out = _jspx_page_context.pushBody();
        _jspx_th_de_postProcessor_0.setBodyContent((BodyContent) out);
        _jspx_th_de_postProcessor_0.doInitBody();
      }
      do {
        out.write("\n\t\t");
        int evalDoAfterBody = _jspx_th_de_postProcessor_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_de_postProcessor_0 != 1) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_de_postProcessor_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_de_postProcessor_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_postProcessor_0);
      return true;
    }
    _jspx_th_de_postProcessor_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_postProcessor_0);
    return false;
  }

  /**
   * Map helper for the report image; points the map tag at the tool attribute that holds the
   * tooltip generator.
   */
  private boolean _jspx_meth_de_map_0(JspTag _jspx_th_de_img_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  de.laures.cewolf.taglib.tags.ChartMapTag
    ChartMapTag _jspx_th_de_map_0 = new ChartMapTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_map_0);
    _jspx_th_de_map_0.setPageContext(_jspx_page_context);
    _jspx_th_de_map_0.setParent((Tag)_jspx_th_de_img_0);
    _jspx_th_de_map_0.setTooltipgeneratorid("tool");
    int _jspx_eval_de_map_0 = _jspx_th_de_map_0.doStartTag();
    if (_jspx_th_de_map_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_de_map_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_map_0);
      return true;
    }
    _jspx_th_de_map_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_map_0);
    return false;
  }

  /**
   * Console-layout twin of the color helper, with the console chart tag as parent.
   */
  private boolean _jspx_meth_de_colorPaint_1(JspTag _jspx_th_de_chart_1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  de.laures.cewolf.taglib.tags.ColorTag
    ColorTag _jspx_th_de_colorPaint_1 = new ColorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_colorPaint_1);
    _jspx_th_de_colorPaint_1.setPageContext(_jspx_page_context);
    _jspx_th_de_colorPaint_1.setParent((Tag)_jspx_th_de_chart_1);
    _jspx_th_de_colorPaint_1.setColor("#FFFFFF");
    int _jspx_eval_de_colorPaint_1 = _jspx_th_de_colorPaint_1.doStartTag();
    if (_jspx_th_de_colorPaint_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_de_colorPaint_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_colorPaint_1);
      return true;
    }
    _jspx_th_de_colorPaint_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_colorPaint_1);
    return false;
  }

  /**
   * Console-layout twin of the data helper; it stops at once when its producer helper returns
   * true.
   */
  private boolean _jspx_meth_de_data_1(JspTag _jspx_th_de_chart_1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  de.laures.cewolf.taglib.tags.DataTag
    DataTag _jspx_th_de_data_1 = new DataTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_data_1);
    _jspx_th_de_data_1.setPageContext(_jspx_page_context);
    _jspx_th_de_data_1.setParent((Tag)_jspx_th_de_chart_1);
    int _jspx_eval_de_data_1 = _jspx_th_de_data_1.doStartTag();
    if (_jspx_eval_de_data_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n\t\t    ");
        if (_jspx_meth_de_producer_1((JspTag)_jspx_th_de_data_1, _jspx_page_context))
          return true;
        out.write("\n\t\t");
        int evalDoAfterBody = _jspx_th_de_data_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_de_data_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_de_data_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_data_1);
      return true;
    }
    _jspx_th_de_data_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_data_1);
    return false;
  }

  /**
   * Console-layout twin of the producer helper; it reads the same pieDataPolicy attribute, so both
   * layouts chart the same dataset.
   */
  private boolean _jspx_meth_de_producer_1(JspTag _jspx_th_de_data_1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  de.laures.cewolf.taglib.tags.ProducerTag
    ProducerTag _jspx_th_de_producer_1 = new ProducerTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_producer_1);
    _jspx_th_de_producer_1.setPageContext(_jspx_page_context);
    _jspx_th_de_producer_1.setParent((Tag)_jspx_th_de_data_1);
    _jspx_th_de_producer_1.setId("pieDataPolicy");
    int _jspx_eval_de_producer_1 = _jspx_th_de_producer_1.doStartTag();
    if (_jspx_th_de_producer_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_de_producer_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_producer_1);
      return true;
    }
    _jspx_th_de_producer_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_producer_1);
    return false;
  }

  /**
   * Console-layout twin of the post-processor helper; it names the same postProcessorPolicy
   * attribute, so both layouts pass their chart through the same ColorChanger.
   */
  private boolean _jspx_meth_de_postProcessor_1(JspTag _jspx_th_de_chart_1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  de.laures.cewolf.taglib.tags.ChartPostProcessorTag
    ChartPostProcessorTag _jspx_th_de_postProcessor_1 = new ChartPostProcessorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_de_postProcessor_1);
    _jspx_th_de_postProcessor_1.setPageContext(_jspx_page_context);
    _jspx_th_de_postProcessor_1.setParent((Tag)_jspx_th_de_chart_1);
    _jspx_th_de_postProcessor_1.setId("postProcessorPolicy");
    int _jspx_eval_de_postProcessor_1 = _jspx_th_de_postProcessor_1.doStartTag();
    if (_jspx_eval_de_postProcessor_1 != Tag.SKIP_BODY) {
      if (_jspx_eval_de_postProcessor_1 != 1) {
        out = _jspx_page_context.pushBody();
        _jspx_th_de_postProcessor_1.setBodyContent((BodyContent) out);
        _jspx_th_de_postProcessor_1.doInitBody();
      }
      do {
        out.write("\n\t\t");
        int evalDoAfterBody = _jspx_th_de_postProcessor_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_de_postProcessor_1 != 1) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_de_postProcessor_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_de_postProcessor_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_postProcessor_1);
      return true;
    }
    _jspx_th_de_postProcessor_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_de_postProcessor_1);
    return false;
  }
}
