/*
 * Renders an HTML panel that shows how many devices have a conflict, have no conflict or are not
 * backed up, next to a 3D pie chart drawn through cewolf chart tags. The request supplies a view
 * context and a map holding the pie dataset and a link generator. The page wraps the dataset in a
 * producer, a tooltip generator and a chart post-processor, and stores them in page scope under
 * ids that the chart tags later look up by name. The HOME parameter picks a compact chart with no
 * image map or a wider chart with a map of links and tooltips. Nested tags run in private helpers
 * that return true when a tag asks to skip the page, which makes _jspService return at once.
 */
package org.apache.jsp.jsp.console;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.GraphUtil;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.LinkGenerator;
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

public final class ConflictPieGraphReport_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * One factory shared by all requests; it hands out the page context at the start of _jspService
   * and takes it back in the finally block.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static List _jspx_dependants;

  static {
    // Built once when the class loads and holds a single entry, the included fragment path;
    // getDependants returns this same list on every call.
    _jspx_dependants = new ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  /**
   * Set once in _jspInit from the JSP application context of this servlet's context.
   */
  private ExpressionFactory _el_expressionfactory;
  /**
   * Read from the servlet context in _jspInit; every tag instance below goes through
   * AnnotationHelper.postConstruct with it after creation and through preDestroy after release, so
   * _jspInit must run before any request.
   */
  private AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Reports the single included fragment listed in the static block as the only source this page
   * depends on.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before requests are served and caches two objects taken from the servlet context, so
   * each request does not look them up again.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Writes the whole response: it reads the request attributes, builds the chart helpers, stores
   * them in page scope, then renders one of two table layouts with nested chart tags. A helper
   * returning true, or a tag returning SKIP_PAGE, ends the method early, and the finally block
   * still releases the page context.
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
      // No error page, a session is required (so session below is never null), an 8192-byte buffer
      // and auto flush are used.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("<!-- $Id$ -->\n");


  // The request must carry a ViewContext under VIEW_CTX; its unique id is built into the chart id
  // and the link generator id further down.
  ViewContext vctx = (ViewContext) request.getAttribute("VIEW_CTX");
  String uniqueId = vctx.getUniqueId(); 
  String baseDir = (String) request.getAttribute("THEME_DIR");
  String referenceId = vctx.getReferenceId();

  // Only the exact, case-sensitive values TRUE and FALSE change the session flag; a missing
  // parameter or any other value leaves whatever the session already held, and the two checks can
  // never both match.
  if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE"))
  {
    session.setAttribute("PERSONALIZE","TRUE");
  }
  if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE"))
  {
    session.setAttribute("PERSONALIZE","FALSE");
  }

      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
 
	 // GRAPH_MAP must hold a DefaultPieDataset under PIE_DATASET and a LinkGenerator under
	 // LINK_GENERATOR; the dataset is final so the inner classes below can capture it.
	 HashMap map = (HashMap)request.getAttribute("GRAPH_MAP");
	 final DefaultPieDataset data =(DefaultPieDataset)map.get("PIE_DATASET");
	 LinkGenerator link = (LinkGenerator)map.get("LINK_GENERATOR");

	// Maps each slice key to a localized tooltip: No Conflict, Conflict and Not backed up each get
	// their own message key, and any other key falls through to its plain text.
	PieToolTipGenerator tooltipgen = new PieToolTipGenerator()
	{
		public String generateToolTip(PieDataset dataset,Comparable key, int intRow)
		{
			try
			{
				// A key that is not a String throws ClassCastException here; the catch below
				// prints the message and the method still returns the key's text.
				String graphKeys = (String)key;
				if(graphKeys.equals("No Conflict"))
				{	return I18N.getMsg("jsp.console.ConflictPieGraphReport.DevicesWithoutConflict");	}
				else if(graphKeys.equals("Conflict"))
				{					
					return I18N.getMsg("jsp.console.ConflictPieGraphReport.DevicesWithConflict");
				}
				else if(graphKeys.equals("Not backed up"))
				{				
					return I18N.getMsg("jsp.console.ConflictPieGraphReport.DevicesNotBacked");
				}
			}catch(Exception exc)
			{
				System.out.println("Generate ToolTip :: Issue in getting key  "+exc.getMessage());
			}
			// Reached for keys outside the three labels and after any exception, so a tooltip is
			// always returned; a null key gives the four-letter text null.
			return ""+key;
		}
	};

	 // Ignores the params map and returns the one dataset captured from GRAPH_MAP; the ProducerTag
	 // finds this object through the page attribute pieData, not through the id below.
	 DatasetProducer pProducer = new DatasetProducer() 
	 {
		public Object produceDataset(Map params) 
		{
			return data;
		}
		 public String getProducerId()
		 {
			 return ("PieDataProducer");
		 }
 		             
		// Returns true for every check, so the producer always reports its dataset as expired
		// whatever the since date.
		public boolean hasExpired(Map params, Date since) 
		{
			return true;
		}
	 };  
	// The page-scope name the ChartMapTag uses to find the link generator; with a unique id of abc
	// it is Pie3DChart_abc_glink.
	String link_gen_value = "Pie3DChart_" + uniqueId + "_glink";
	pageContext.setAttribute (link_gen_value, link);

	// Post-processor attached to the chart through the postProcessor page attribute; it passes the
	// chart to GraphUtil.processPieChart together with the dataset and the CONFLICT_PIE_GRAPH
	// name.
	class PieColorChanger implements ChartPostProcessor 
	{
		public void  processChart(Object chart, Map params) 
		{
			try 
			{
				GraphUtil graphUtil = new GraphUtil();
				// Adds the dataset to the params map it was handed, so processPieChart can read
				// the slice values under PIEDATASET.
				params.put ("PIEDATASET", data);
				graphUtil.processPieChart (chart, params,"CONFLICT_PIE_GRAPH");
			} 
			catch(java.lang.Exception exce) 
			{
				// Any failure in post-processing is only printed; the exception does not escape,
				// so the page goes on to emit the chart image tag.
				System.out.println(" Stack Trace " + exce);
			}
		}
	}
	// These three names must equal the ids set on the ChartPostProcessorTag (postProcessor), the
	// ChartMapTag tooltip generator (tool) and the ProducerTag (pieData), and they must be stored
	// before those tags run.
	pageContext.setAttribute ("postProcessor", new PieColorChanger());
	pageContext.setAttribute ("tool", tooltipgen);
	pageContext.setAttribute("pieData",pProducer);
	// Boolean's String constructor gives true only for true in any letter case; a missing HOME
	// parameter or any other value selects the non-home layout.
	boolean isHomePage = new Boolean(request.getParameter("HOME")).booleanValue();
        // The same id is given to the SimpleChartTag that defines the chart and to the ChartImgTag
        // that draws it; with a unique id of abc both use Pie3DChart_abc.
        String id_value = "Pie3DChart_" + uniqueId;
 if(isHomePage)
 {

      // Home layout: a legend table of three rows, each a CSS color swatch, a localized label and
      // a count, followed by a cell for the chart image.
      out.write("\n<br><br><br>\n<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n    <tr>\n      <td>\n\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" valign=\"middle\" style=\"margin-left:10px;\">\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"conflictimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.console.ConflictPieGraphReport.DevicesWithConflict"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      // The value is cast to Double and truncated by intValue, so 12.0 prints 12 and 3.7 would
      // print 3; a slice stored as another Number type fails the cast.
      out.print(((Double)data.getValue("Conflict")).intValue());
      out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"unchangedimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.console.ConflictPieGraphReport.DevicesWithoutConflict"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)data.getValue("No Conflict")).intValue());
      out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"changedimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.console.ConflictPieGraphReport.DevicesNotBacked"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)data.getValue("Not backed up")).intValue());
      out.write("</td>\n          </tr>\n        </table>\n      </td>\n      <td align=\"center\">\n            ");

                  // Defines the pie3D chart under id_value; its body adds the color, the data
                  // producer and the post-processor through three helpers, each given this tag as
                  // parent.
                  SimpleChartTag __org_apache_taglibs_standard_tag_el_core_SimpleChartTag = new SimpleChartTag ();
                  AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_SimpleChartTag);
                  __org_apache_taglibs_standard_tag_el_core_SimpleChartTag.setPageContext (_jspx_page_context);
                  __org_apache_taglibs_standard_tag_el_core_SimpleChartTag.setParent (null);
                  __org_apache_taglibs_standard_tag_el_core_SimpleChartTag.setId ((java.lang.String) id_value);
                  __org_apache_taglibs_standard_tag_el_core_SimpleChartTag.setType((java.lang.String)"pie3D");
                  int evalDoStartTag = __org_apache_taglibs_standard_tag_el_core_SimpleChartTag.doStartTag ();
                  // The body runs only if doStartTag does not return SKIP_BODY, and it repeats
                  // while doAfterBody returns EVAL_BODY_AGAIN.
                  if (evalDoStartTag != Tag.SKIP_BODY) {
                    do {
                      out.write("\n                ");
                      //  cewolf:colorpaint
                      if (writeColorPaint0((JspTag)__org_apache_taglibs_standard_tag_el_core_SimpleChartTag, _jspx_page_context))
                        return;
                      out.write("\n                ");
                      //  cewolf:data
                      if (writeData0((JspTag)__org_apache_taglibs_standard_tag_el_core_SimpleChartTag, _jspx_page_context))
                        return;
                      out.write("\n                ");
                      //  cewolf:chartpostprocessor
                      if (writePostProcessor0((JspTag)__org_apache_taglibs_standard_tag_el_core_SimpleChartTag, _jspx_page_context))
                        return;
                      out.write("\n            ");
                      int evalDoAfterBody = __org_apache_taglibs_standard_tag_el_core_SimpleChartTag.doAfterBody();
                      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                    } while (true);
                  }
                  // SKIP_PAGE from the end tag releases the tag and returns at once; the rest of
                  // the table is not written, but the finally block still releases the page
                  // context.
                  if (__org_apache_taglibs_standard_tag_el_core_SimpleChartTag.doEndTag() == Tag.SKIP_PAGE) {
                    __org_apache_taglibs_standard_tag_el_core_SimpleChartTag.release();
                    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_SimpleChartTag);
                    return;
                  }
                  __org_apache_taglibs_standard_tag_el_core_SimpleChartTag.release();
                  AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_SimpleChartTag);
                  out.write("\n\n            ");
                  //  cewolf:img
                  ChartImgTag __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0 = new ChartImgTag ();
                  AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.setPageContext (_jspx_page_context);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.setParent (null);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.setChartid ((java.lang.String) id_value);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.setRenderer((java.lang.String)"/cewolf");
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.setWidth((int)250);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.setHeight((int)180);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.setBorder((int)0);
                  int evalDoStartTag0 = __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.doStartTag ();
                  if (evalDoStartTag0 != Tag.SKIP_BODY) {
                    // When the tag asks for a buffered body, out is swapped for a BodyContent that
                    // the tag receives, and popBody below restores the enclosing writer once the
                    // loop ends.
                    if (evalDoStartTag0 != Tag.EVAL_BODY_INCLUDE) {
                      out = _jspx_page_context.pushBody();
                      __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.setBodyContent((BodyContent) out);
                      __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.doInitBody();
                    }
                    do {
                      out.write("\n            ");
                      int evalDoAfterBody = __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.doAfterBody();
                      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                    } while (true);
                    if (evalDoStartTag0 != Tag.EVAL_BODY_INCLUDE)
                      out = _jspx_page_context.popBody();
                  }
                  if (__org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.doEndTag() == Tag.SKIP_PAGE) {
                    __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.release();
                    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0);
                    return;
                  }
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0.release();
                  AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartImgTag_0);
                  out.write("\n      </td>\n    </tr>\n</table>\n");
} else { 
      // Non-home layout: the same three legend rows inside a separator cell at half width, with
      // the labels allowed to wrap.
      out.write("\n<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"0\">\n    <tr>\n      <td class=\"reportseparator\" width=\"50%\">\n\t<table width=\"90%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"conflictimagecss\"></td>\n\t    <td height=\"30\" style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.console.ConflictPieGraphReport.DevicesWithConflict"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)data.getValue("Conflict")).intValue());
      out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"unchangedimagecss\"></td>\n\t    <td height=\"30\" style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.console.ConflictPieGraphReport.DevicesWithoutConflict"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)data.getValue("No Conflict")).intValue());
      out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"changedimagecss\"></td>\n\t    <td height=\"30\" style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.console.ConflictPieGraphReport.DevicesNotBacked"));
      out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)data.getValue("Not backed up")).intValue());
      out.write("</td>\n          </tr>\n        </table>\n      </td>\n      <td align=\"center\">\n            ");

                  // Same chart definition as in the home layout, but it uses the second set of
                  // helpers, so each tag instance is created and released on its own.
                  SimpleChartTag __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0 = new SimpleChartTag ();
                  AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0);
                  __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0.setPageContext (_jspx_page_context);
                  __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0.setParent (null);
                  __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0.setId ((java.lang.String) id_value);
                  __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0.setType((java.lang.String)"pie3D");
                  int evalDoStartTag1 = __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0.doStartTag ();
                  if (evalDoStartTag1 != Tag.SKIP_BODY) {
                    do {
                      out.write("\n                ");
                      //  cewolf:colorpaint
                      if (writeColorPaint1((JspTag)__org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0, _jspx_page_context))
                        return;
                      out.write("\n                ");
                      //  cewolf:data
                      if (writeData1((JspTag)__org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0, _jspx_page_context))
                        return;
                      out.write("\n                ");
                      //  cewolf:chartpostprocessor
                      if (writePostProcessor1((JspTag)__org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0, _jspx_page_context))
                        return;
                      out.write("\n            ");
                      int evalDoAfterBody = __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0.doAfterBody();
                      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                    } while (true);
                  }
                  if (__org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0.doEndTag() == Tag.SKIP_PAGE) {
                    __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0.release();
                    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0);
                    return;
                  }
                  __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0.release();
                  AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_SimpleChartTag_0);
                  out.write("\n\n            ");
                  //  cewolf:img
                  ChartImgTag __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1 = new ChartImgTag ();
                  AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.setPageContext (_jspx_page_context);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.setParent (null);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.setChartid ((java.lang.String) id_value);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.setRenderer((java.lang.String)"/cewolf");
                  // Wider than the home image (325 against 250 pixels); the height of 180 is the
                  // same.
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.setWidth((int)325);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.setHeight((int)180);
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.setBorder((int)0);
                  int evalDoStartTag2 = __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.doStartTag ();
                  if (evalDoStartTag2 != Tag.SKIP_BODY) {
                    if (evalDoStartTag2 != Tag.EVAL_BODY_INCLUDE) {
                      out = _jspx_page_context.pushBody();
                      __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.setBodyContent((BodyContent) out);
                      __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.doInitBody();
                    }
                    do {
                      out.write("\n                ");
                      //  cewolf:map
                      ChartMapTag __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0 = new ChartMapTag ();
                      AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0);
                      __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0.setPageContext (_jspx_page_context);
                      __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0.setParent (__org_apache_taglibs_standard_tag_el_core_ChartImgTag_1);
                      __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0.setLinkgeneratorid ((java.lang.String) link_gen_value);
                      __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0.setTooltipgeneratorid ((java.lang.String) "tool");
                      __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0.doStartTag();
                      if (__org_apache_taglibs_standard_tag_el_core_ChartMapTag_0.doEndTag() == Tag.SKIP_PAGE) {
                        __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0.release();
                        AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0);
                        return;
                      }
                      __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0.release();
                      AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartMapTag_0);
                      out.write("\n            ");
                      int evalDoAfterBody = __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.doAfterBody();
                      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                    } while (true);
                    if (evalDoStartTag2 != Tag.EVAL_BODY_INCLUDE)
                      out = _jspx_page_context.popBody();
                  }
                  if (__org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.doEndTag() == Tag.SKIP_PAGE) {
                    __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.release();
                    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1);
                    return;
                  }
                  __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1.release();
                  AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartImgTag_1);
                  out.write("\n      </td>\n    </tr>\n</table>\n");
} 
      out.write('\n');
    } catch (Throwable t) {
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // The writer is reset to the outer one first because out may still point at a pushed
        // BodyContent when the failure happened.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after SKIP_PAGE, and gives the page
      // context back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Creates a ColorTag with the value #FFFFFF under the given chart tag and runs start and end; it
   * returns true only when the end tag asks to skip the page, and the caller then stops rendering.
   */
  private boolean writeColorPaint0(JspTag _parent, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    ColorTag __org_apache_taglibs_standard_tag_el_core_ColorTag_0 = new ColorTag ();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ColorTag_0);
    __org_apache_taglibs_standard_tag_el_core_ColorTag_0.setPageContext (_jspx_page_context);
    __org_apache_taglibs_standard_tag_el_core_ColorTag_0.setParent ((javax.servlet.jsp.tagext.Tag) _parent);
    __org_apache_taglibs_standard_tag_el_core_ColorTag_0.setColor((java.lang.String)"#FFFFFF");
    __org_apache_taglibs_standard_tag_el_core_ColorTag_0.doStartTag();
    if (__org_apache_taglibs_standard_tag_el_core_ColorTag_0.doEndTag() == Tag.SKIP_PAGE) {
      __org_apache_taglibs_standard_tag_el_core_ColorTag_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ColorTag_0);
      return true;
    }
    __org_apache_taglibs_standard_tag_el_core_ColorTag_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ColorTag_0);
    return false;
  }

  /**
   * Runs a DataTag under the chart tag whose body nests the producer tag; true from the producer
   * helper or SKIP_PAGE from this tag's end is passed up so the caller can return.
   */
  private boolean writeData0(JspTag _parent, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    DataTag __org_apache_taglibs_standard_tag_el_core_DataTag_0 = new DataTag ();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_DataTag_0);
    __org_apache_taglibs_standard_tag_el_core_DataTag_0.setPageContext (_jspx_page_context);
    __org_apache_taglibs_standard_tag_el_core_DataTag_0.setParent ((javax.servlet.jsp.tagext.Tag) _parent);
    int evalDoStartTag = __org_apache_taglibs_standard_tag_el_core_DataTag_0.doStartTag ();
    if (evalDoStartTag != Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        //  cewolf:producer
        if (writeProducer0((JspTag)__org_apache_taglibs_standard_tag_el_core_DataTag_0, _jspx_page_context))
          return true;
        out.write("\n                ");
        int evalDoAfterBody = __org_apache_taglibs_standard_tag_el_core_DataTag_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (__org_apache_taglibs_standard_tag_el_core_DataTag_0.doEndTag() == Tag.SKIP_PAGE) {
      __org_apache_taglibs_standard_tag_el_core_DataTag_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_DataTag_0);
      return true;
    }
    __org_apache_taglibs_standard_tag_el_core_DataTag_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_DataTag_0);
    return false;
  }

  /**
   * Runs a ProducerTag with id pieData, so it must match the page attribute holding the
   * DatasetProducer; it has no body and returns true only on SKIP_PAGE.
   */
  private boolean writeProducer0(JspTag _parent, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    ProducerTag __org_apache_taglibs_standard_tag_el_core_ProducerTag_0 = new ProducerTag ();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ProducerTag_0);
    __org_apache_taglibs_standard_tag_el_core_ProducerTag_0.setPageContext (_jspx_page_context);
    __org_apache_taglibs_standard_tag_el_core_ProducerTag_0.setParent ((javax.servlet.jsp.tagext.Tag) _parent);
    __org_apache_taglibs_standard_tag_el_core_ProducerTag_0.setId((java.lang.String)"pieData");
    __org_apache_taglibs_standard_tag_el_core_ProducerTag_0.doStartTag();
    if (__org_apache_taglibs_standard_tag_el_core_ProducerTag_0.doEndTag() == Tag.SKIP_PAGE) {
      __org_apache_taglibs_standard_tag_el_core_ProducerTag_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ProducerTag_0);
      return true;
    }
    __org_apache_taglibs_standard_tag_el_core_ProducerTag_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ProducerTag_0);
    return false;
  }

  /**
   * Runs a ChartPostProcessorTag with id postProcessor, the page attribute holding
   * PieColorChanger; a buffered body is pushed and popped as for the image tag, and the result is
   * true only on SKIP_PAGE.
   */
  private boolean writePostProcessor0(JspTag _parent, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    ChartPostProcessorTag __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0 = new ChartPostProcessorTag ();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0);
    __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0.setPageContext (_jspx_page_context);
    __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0.setParent ((javax.servlet.jsp.tagext.Tag) _parent);
    __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0.setId((java.lang.String)"postProcessor");
    int evalDoStartTag = __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0.doStartTag ();
    if (evalDoStartTag != Tag.SKIP_BODY) {
      if (evalDoStartTag != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0.setBodyContent((BodyContent) out);
        __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0.doInitBody();
      }
      do {
        out.write("\n                ");
        int evalDoAfterBody = __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (evalDoStartTag != Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    if (__org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0.doEndTag() == Tag.SKIP_PAGE) {
      __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0);
      return true;
    }
    __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_0);
    return false;
  }

  /**
   * Same as writeColorPaint0 but used by the non-home chart tag, so each layout gets its own
   * ColorTag instance.
   */
  private boolean writeColorPaint1(JspTag _parent, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    ColorTag __org_apache_taglibs_standard_tag_el_core_ColorTag_1 = new ColorTag ();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ColorTag_1);
    __org_apache_taglibs_standard_tag_el_core_ColorTag_1.setPageContext (_jspx_page_context);
    __org_apache_taglibs_standard_tag_el_core_ColorTag_1.setParent ((javax.servlet.jsp.tagext.Tag) _parent);
    __org_apache_taglibs_standard_tag_el_core_ColorTag_1.setColor((java.lang.String)"#FFFFFF");
    __org_apache_taglibs_standard_tag_el_core_ColorTag_1.doStartTag();
    if (__org_apache_taglibs_standard_tag_el_core_ColorTag_1.doEndTag() == Tag.SKIP_PAGE) {
      __org_apache_taglibs_standard_tag_el_core_ColorTag_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ColorTag_1);
      return true;
    }
    __org_apache_taglibs_standard_tag_el_core_ColorTag_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ColorTag_1);
    return false;
  }

  /**
   * Non-home counterpart of writeData0; it nests writeProducer1 and passes its true result up to
   * _jspService.
   */
  private boolean writeData1(JspTag _parent, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    DataTag __org_apache_taglibs_standard_tag_el_core_DataTag_1 = new DataTag ();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_DataTag_1);
    __org_apache_taglibs_standard_tag_el_core_DataTag_1.setPageContext (_jspx_page_context);
    __org_apache_taglibs_standard_tag_el_core_DataTag_1.setParent ((javax.servlet.jsp.tagext.Tag) _parent);
    int evalDoStartTag = __org_apache_taglibs_standard_tag_el_core_DataTag_1.doStartTag ();
    if (evalDoStartTag != Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        //  cewolf:producer
        if (writeProducer1((JspTag)__org_apache_taglibs_standard_tag_el_core_DataTag_1, _jspx_page_context))
          return true;
        out.write("\n                ");
        int evalDoAfterBody = __org_apache_taglibs_standard_tag_el_core_DataTag_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (__org_apache_taglibs_standard_tag_el_core_DataTag_1.doEndTag() == Tag.SKIP_PAGE) {
      __org_apache_taglibs_standard_tag_el_core_DataTag_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_DataTag_1);
      return true;
    }
    __org_apache_taglibs_standard_tag_el_core_DataTag_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_DataTag_1);
    return false;
  }

  /**
   * Non-home counterpart of writeProducer0; it uses the same pieData id, so both layouts read the
   * one producer stored in page scope.
   */
  private boolean writeProducer1(JspTag _parent, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    ProducerTag __org_apache_taglibs_standard_tag_el_core_ProducerTag_1 = new ProducerTag ();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ProducerTag_1);
    __org_apache_taglibs_standard_tag_el_core_ProducerTag_1.setPageContext (_jspx_page_context);
    __org_apache_taglibs_standard_tag_el_core_ProducerTag_1.setParent ((javax.servlet.jsp.tagext.Tag) _parent);
    __org_apache_taglibs_standard_tag_el_core_ProducerTag_1.setId((java.lang.String)"pieData");
    __org_apache_taglibs_standard_tag_el_core_ProducerTag_1.doStartTag();
    if (__org_apache_taglibs_standard_tag_el_core_ProducerTag_1.doEndTag() == Tag.SKIP_PAGE) {
      __org_apache_taglibs_standard_tag_el_core_ProducerTag_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ProducerTag_1);
      return true;
    }
    __org_apache_taglibs_standard_tag_el_core_ProducerTag_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ProducerTag_1);
    return false;
  }

  /**
   * Non-home counterpart of writePostProcessor0; it points at the same postProcessor attribute, so
   * the post-processing is the same in both layouts.
   */
  private boolean writePostProcessor1(JspTag _parent, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    ChartPostProcessorTag __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1 = new ChartPostProcessorTag ();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1);
    __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1.setPageContext (_jspx_page_context);
    __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1.setParent ((javax.servlet.jsp.tagext.Tag) _parent);
    __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1.setId((java.lang.String)"postProcessor");
    int evalDoStartTag = __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1.doStartTag ();
    if (evalDoStartTag != Tag.SKIP_BODY) {
      if (evalDoStartTag != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1.setBodyContent((BodyContent) out);
        __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1.doInitBody();
      }
      do {
        out.write("\n                ");
        int evalDoAfterBody = __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (evalDoStartTag != Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    if (__org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1.doEndTag() == Tag.SKIP_PAGE) {
      __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1);
      return true;
    }
    __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, __org_apache_taglibs_standard_tag_el_core_ChartPostProcessorTag_1);
    return false;
  }
}
