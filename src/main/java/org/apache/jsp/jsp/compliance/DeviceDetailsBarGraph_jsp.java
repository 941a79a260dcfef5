/*
 * Renders an HTML table holding a horizontal 3D bar chart of rule counts, drawn through the Cewolf
 * tag library from a JFreeChart category dataset that an earlier step stores in a request
 * attribute named after the current view. _jspService builds a dataset producer, a chart
 * post-processor, a tooltip generator and a link generator, and stores each as a page-context
 * attribute. It then runs the chart tag and the image and map tags, which find those objects by
 * the same attribute ids, so each attribute must be set before the tag that names it runs. Each
 * private helper drives one tag through its start, body and end steps. A helper returns true when
 * a tag asks to skip the rest of the page, and every caller then returns at once.
 */
package org.apache.jsp.jsp.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.GraphUtil;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.CategoryItemLinkGenerator;
import de.laures.cewolf.taglib.tags.ChartImgTag;
import de.laures.cewolf.taglib.tags.ChartMapTag;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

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
import javax.servlet.jsp.tagext.JspTag;

import org.apache.jasper.runtime.AnnotationHelper;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.DefaultCategoryDataset;

public final class DeviceDetailsBarGraph_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared by all instances of the page and used to create and release the page context for each
   * request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Lists the included fragment that getDependants reports, so the container can tell when
   * CommonIncludes.jspf changes.
   */
  private static java.util.List _jspx_dependants;

  static {
    _jspx_dependants = new java.util.ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  /**
   * Both fields are filled once in _jspInit, before any request is served.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Passed to AnnotationHelper around the life of every tag object this page creates.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    // Taken from the servlet context's attribute keyed by the processor class name, as set up by
    // the container.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Handles one request: it reads the view context and dataset, prepares the chart helpers, then
   * writes the table with the chart image, its clickable map and a footer image.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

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
      // Arguments: this servlet, no error page URL, a session is required, an 8192-byte output
      // buffer, and automatic flushing when that buffer fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;
      out.write('\n');

	// The request must carry VIEW_CTX. Without it the next call throws, and the outer catch passes
	// the error to handlePageException.
	ViewContext vc = (ViewContext)request.getAttribute("VIEW_CTX"); // No I18N
	// Used later to build the link generator's attribute id, which keeps that id specific to this
	// view's unique id.
	String UNIQUE_ID = vc.getUniqueId();//No I18N
	String ThemeDirectory = (String)request.getAttribute("THEME_DIR");//No I18N
	String REFERENCE_ID = vc.getReferenceId();//No I18N
	// The match is case-sensitive, so only exactly TRUE or FALSE updates the session. Any other
	// value, or no parameter, leaves the PERSONALIZE session attribute as it was.
	if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")) {//No I18N
		session.setAttribute("PERSONALIZE", "TRUE");//No I18N
	}
	if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")) {//No I18N
		session.setAttribute("PERSONALIZE", "FALSE");//No I18N
	}		
	

      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");

			// The dataset key is the view name plus _DATA; a view named Summary reads
			// Summary_DATA. The values are final so the anonymous classes below can capture them.
			String viewname = vc.getModel().getViewName();
			final org.jfree.data.DefaultCategoryDataset data =(org.jfree.data.DefaultCategoryDataset)request.getAttribute(viewname + "_DATA");//No I18N
			final String resourceId = request.getParameter("RESOURCEID");//No I18N
			final String resourceName = request.getParameter("RESOURCENAME");//No I18N
			// Ignores the params map and always hands back the captured dataset. It reports the
			// data as expired on every check, so the chart never reuses an earlier dataset from
			// this producer.
			DatasetProducer barData = new DatasetProducer()
			{
				public Object produceDataset(Map params){
					return data;
				}
				public String getProducerId(){
					return "BarDataProducer";//No I18N
				}
				public boolean hasExpired(Map params, Date since){
					return true;
				}
			};
	
			// Local class that passes the finished chart and its params to GraphUtil for
			// compliance colouring. Any exception is printed to standard output and not rethrown,
			// so rendering goes on with whatever changes were applied before the failure.
			class ColorChanger implements ChartPostProcessor
			{
				public void processChart(Object chart, Map params){
					GraphUtil util = null;
					try
					{
						 util = new GraphUtil();
						 util.processComplianceBarChart(chart, params);
					}
					catch (Exception e)
					{
						System.out.println(" Stack Trace "+e);//No I18N
					}
				}
			}
			// These attribute names must match the ids given to the chartpostprocessor tag
			// (postbarProcessor) and the producer tag (barData) further down.
			pageContext.setAttribute("postbarProcessor", new ColorChanger());//No I18N
			pageContext.setAttribute("barData", barData);//No I18N
			
			// Maps the series index to a localized label: 0 Critical, 1 Major, 2 Warning, 3
			// Compliant. It appends the bar's value truncated to an int. For series 1 with a value
			// of 4.0, the result is the Major label followed by 4.
			CategoryToolTipGenerator tooltipgen = new CategoryToolTipGenerator(){
			public String generateToolTip(CategoryDataset dataset, int series, int category)
			{	
					DefaultCategoryDataset  defaultDataset = null;
				// A failed cast, a missing bundle key or a null cell value all end in the catch
				// below, which yields an empty tooltip.
				try
				{
					defaultDataset = (DefaultCategoryDataset)dataset;
					String key;
					switch (series)
					{
						case 0: 
							key = I18N.getMsg("jsp.compliance.DeviceDetailsBarGraph.CriticalViolationCount");//No I18N
							// intValue truncates, so a value of 3.7 shows as 3.
							return key+defaultDataset.getValue(series,category).intValue();
						case 1: 
							key = I18N.getMsg("jsp.compliance.DeviceDetailsBarGraph.MajorViolationCount");//No I18N
							return key+defaultDataset.getValue(series,category).intValue();
						case 2: 
							key = I18N.getMsg("jsp.compliance.DeviceDetailsBarGraph.WarningViolationCount");//No I18N
							return key+defaultDataset.getValue(series,category).intValue();
						case 3: 
							key = I18N.getMsg("jsp.compliance.DeviceDetailsBarGraph.CompliantCount");//No I18N
							return key+defaultDataset.getValue(series,category).intValue();
						// Any series beyond the four known ones gets an empty tooltip.
						default: 
							return "";//No I18N
					}
				}
				catch(Exception ex)
				{
					System.out.println(" Issue in fetching the key from bundle ");//No I18N
					return "";//No I18N
				}
			}
			};

			// The name tool must match setTooltipgeneratorid on the map tag.
			pageContext.setAttribute("tool", tooltipgen);

			// Builds a javascript: link for one bar. It opens NCMDDBarChartDetailsView.cc in a
			// dialog and filters it by severity and rule status for the bar's series, plus the
			// requested resource id.
			CategoryItemLinkGenerator linkGenerator = new CategoryItemLinkGenerator()
			{
				public String generateLink(Object dataSet, int series, Object category)
				{	
					DefaultCategoryDataset defaultDataset = (DefaultCategoryDataset)dataSet;
					// Looks the cell up by row key and category key rather than by index. The
					// category argument arrives as the category key object.
					int value = (int)defaultDataset.getValue(defaultDataset.getRowKey(series),(Comparable)category).intValue();

					// Bars with a count of zero get no link at all.
					if(value==0)
					{
						return null;
					}
					String reqParams = "";//No I18N
					String title = "";//No I18N
					try
					{
						// Series 0 to 2 select violated rules of one severity, and series 3
						// selects passing rules of any severity. Any other series leaves both
						// strings empty, so the query starts with &RESOURCEID.
						switch (series)
						{
							case 0 : 
								reqParams = "SEVERITY=Critical&RULE_STATUS=false";//No I18N
								title = I18N.getMsg("jsp.compliance.DeviceDetailsBarGraph.ViolationsCriticalRules");//No I18N
								break;

							case 1 : 
								reqParams = "SEVERITY=Major&RULE_STATUS=false";//No I18N
								title = I18N.getMsg("jsp.compliance.DeviceDetailsBarGraph.ViolationsMajorRules");//No I18N
								break;

							case 2 : 
								reqParams = "SEVERITY=Warning&RULE_STATUS=false";//No I18N
								title = I18N.getMsg("jsp.compliance.DeviceDetailsBarGraph.ViolationsWarningRules");//No I18N
								break;

							case 3 : 
								reqParams = "SEVERITY=*&RULE_STATUS=true";//No I18N
								title = I18N.getMsg("jsp.compliance.DeviceDetailsBarGraph.CompliantRules");//No I18N
								break;
						}
					
						// encoded so the request value cannot break out of the javascript link
						reqParams += "&RESOURCEID="+URLEncoder.encode(String.valueOf(resourceId), "UTF-8");//No I18N
		
					}
					catch(Exception exx)
					{
						// The link is still returned after a failure, carrying whatever parameters
						// and title were set before it.
						System.out.println(" Issue in getting vale for key "+exx.getMessage());//No I18N
					}
				// The title goes into the dialog options string as it is, after width=750 and
				// modal=no.
				return "javascript:showURLInDialog('NCMDDBarChartDetailsView.cc?"+reqParams+"','width=750,modal=no,title="+title+"')";//No I18N
			}
			};
			// With a UNIQUE_ID of 7, this gives deviceComplianceBarGraph_7_glink. The map tag
			// looks the link generator up under this name.
			String link_gen_value = "deviceComplianceBarGraph_"+UNIQUE_ID+"_glink"; //No I18N

      out.write("\n\n\n<table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n    <tr>\n        <td  align=\"center\" >\n            ");
      // Defines the chart under id DeviceDetailsPolicyComp, which the image tag below refers to,
      // so it has to run first.
      if (_jspx_meth_cewolf_005fchart_005f0(_jspx_page_context))
        return;
      out.write("\n            ");
      ChartImgTag chartImgTag0 = new ChartImgTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, chartImgTag0);
      chartImgTag0.setPageContext(_jspx_page_context);
      chartImgTag0.setParent(null);
      // Must equal the id set on the chart tag in _jspx_meth_cewolf_005fchart_005f0.
      chartImgTag0.setChartid("DeviceDetailsPolicyComp");
      // Image requests go to the /cewolf path relative to the application. The image is 370 by 180
      // pixels.
      chartImgTag0.setRenderer("/cewolf");
      chartImgTag0.setWidth(370);
      chartImgTag0.setHeight(180);
      int _jspx_eval_cewolf_005fimg_005f0 = chartImgTag0.doStartTag();
      // When the tag asks for a buffered body, output is sent into a pushed BodyContent until the
      // matching popBody below.
      if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          chartImgTag0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          chartImgTag0.doInitBody();
        }
        do {
          out.write("\n\t            ");
// Set inside the image tag's body, just before the map tag that reads it by link_gen_value.
pageContext.setAttribute(link_gen_value,linkGenerator);
          out.write("\n                ");
          ChartMapTag chartMapTag0 = new ChartMapTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, chartMapTag0);
          chartMapTag0.setPageContext(_jspx_page_context);
          chartMapTag0.setParent(chartImgTag0);
          chartMapTag0.setLinkgeneratorid(link_gen_value);
          chartMapTag0.setTooltipgeneratorid("tool");
          int _jspx_eval_cewolf_005fmap_005f0 = chartMapTag0.doStartTag();
          // The map tag has no body, so only its end result matters. SKIP_PAGE releases the tag
          // and stops the page.
          if (chartMapTag0.doEndTag()==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            chartMapTag0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, chartMapTag0);
            return;
          }
          chartMapTag0.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, chartMapTag0);
          out.write("\n            ");
          // The body repeats for as long as the image tag returns EVAL_BODY_AGAIN.
          int evalDoAfterBody = chartImgTag0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        // Restores the page writer only when a body buffer was pushed above.
        if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (chartImgTag0.doEndTag()==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        chartImgTag0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, chartImgTag0);
        return;
      }
      chartImgTag0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, chartImgTag0);
      out.write("\n        </td>\n    </tr>\n\t<tr><td align=\"center\" valign=\"middle\"><img src=\"");
      // The context path prefix makes the footer image resolve wherever the application is
      // deployed.
      out.print( request.getContextPath() );
      out.write("/images/compliant_bottom.gif\" style=\"margin-left:20px;\"></td>\n\t</tr>\n</table>\n");
    } catch (Throwable t) {
      // A SkipPageException means a tag ended the page on purpose, so nothing is reported. For any
      // other error, buffered output is discarded. An IOException from clearing is ignored so that
      // the original error still reaches handlePageException.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after SKIP_PAGE, so the page context is
      // always released.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Sets up the chart tag with its id, a y-axis label of Rule Count and the horizontalbar3D type.
   * Its body runs the colorpaint, data and chartpostprocessor helpers in that order. A true result
   * from any of them, or SKIP_PAGE from this tag, returns true to _jspService.
   */
  private boolean _jspx_meth_cewolf_005fchart_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chart
    de.laures.cewolf.taglib.tags.SimpleChartTag _jspx_th_cewolf_005fchart_005f0 = new de.laures.cewolf.taglib.tags.SimpleChartTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fchart_005f0);
    _jspx_th_cewolf_005fchart_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fchart_005f0.setParent(null);
    _jspx_th_cewolf_005fchart_005f0.setId("DeviceDetailsPolicyComp");
    _jspx_th_cewolf_005fchart_005f0.setYaxislabel("Rule Count");
    _jspx_th_cewolf_005fchart_005f0.setType("horizontalbar3D");
    int _jspx_eval_cewolf_005fchart_005f0 = _jspx_th_cewolf_005fchart_005f0.doStartTag();
    if (_jspx_eval_cewolf_005fchart_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        if (_jspx_meth_cewolf_005fcolorpaint_005f0((JspTag) _jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
          return true;
        out.write("\n                ");
        if (_jspx_meth_cewolf_005fdata_005f0((JspTag) _jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
          return true;
        out.write("\n                ");
        if (_jspx_meth_cewolf_005fchartpostprocessor_005f0((JspTag) _jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_cewolf_005fchart_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_cewolf_005fchart_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fchart_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchart_005f0);
      return true;
    }
    _jspx_th_cewolf_005fchart_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchart_005f0);
    return false;
  }

  /**
   * Sets the #FFFFFF paint as a child of the chart tag. The tag has no body, so only its end
   * result decides whether the page stops.
   */
  private boolean _jspx_meth_cewolf_005fcolorpaint_005f0(JspTag _jspx_th_cewolf_005fchart_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:colorpaint
    de.laures.cewolf.taglib.tags.ColorTag _jspx_th_cewolf_005fcolorpaint_005f0 = new de.laures.cewolf.taglib.tags.ColorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fcolorpaint_005f0);
    _jspx_th_cewolf_005fcolorpaint_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fcolorpaint_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fchart_005f0);
    _jspx_th_cewolf_005fcolorpaint_005f0.setColor("#FFFFFF");
    int _jspx_eval_cewolf_005fcolorpaint_005f0 = _jspx_th_cewolf_005fcolorpaint_005f0.doStartTag();
    if (_jspx_th_cewolf_005fcolorpaint_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fcolorpaint_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fcolorpaint_005f0);
      return true;
    }
    _jspx_th_cewolf_005fcolorpaint_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fcolorpaint_005f0);
    return false;
  }

  /**
   * Wraps the producer tag, so the dataset is attached to the enclosing chart tag through this
   * data tag.
   */
  private boolean _jspx_meth_cewolf_005fdata_005f0(JspTag _jspx_th_cewolf_005fchart_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    de.laures.cewolf.taglib.tags.DataTag _jspx_th_cewolf_005fdata_005f0 = new de.laures.cewolf.taglib.tags.DataTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fdata_005f0);
    _jspx_th_cewolf_005fdata_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fdata_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fchart_005f0);
    int _jspx_eval_cewolf_005fdata_005f0 = _jspx_th_cewolf_005fdata_005f0.doStartTag();
    if (_jspx_eval_cewolf_005fdata_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        if (_jspx_meth_cewolf_005fproducer_005f0((JspTag) _jspx_th_cewolf_005fdata_005f0, _jspx_page_context))
          return true;
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_cewolf_005fdata_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_cewolf_005fdata_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fdata_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fdata_005f0);
      return true;
    }
    _jspx_th_cewolf_005fdata_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fdata_005f0);
    return false;
  }

  /**
   * The id barData must match the page attribute that holds the DatasetProducer set in
   * _jspService.
   */
  private boolean _jspx_meth_cewolf_005fproducer_005f0(JspTag _jspx_th_cewolf_005fdata_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    de.laures.cewolf.taglib.tags.ProducerTag _jspx_th_cewolf_005fproducer_005f0 = new de.laures.cewolf.taglib.tags.ProducerTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fproducer_005f0);
    _jspx_th_cewolf_005fproducer_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fproducer_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fdata_005f0);
    // If no attribute by this name exists when the tag runs, there is no producer for it to use.
    _jspx_th_cewolf_005fproducer_005f0.setId("barData");
    int _jspx_eval_cewolf_005fproducer_005f0 = _jspx_th_cewolf_005fproducer_005f0.doStartTag();
    if (_jspx_th_cewolf_005fproducer_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fproducer_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fproducer_005f0);
      return true;
    }
    _jspx_th_cewolf_005fproducer_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fproducer_005f0);
    return false;
  }

  /**
   * The id postbarProcessor must match the page attribute holding the ColorChanger instance. The
   * body contains only whitespace, but it is still buffered when the tag asks for that.
   */
  private boolean _jspx_meth_cewolf_005fchartpostprocessor_005f0(JspTag _jspx_th_cewolf_005fchart_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    de.laures.cewolf.taglib.tags.ChartPostProcessorTag _jspx_th_cewolf_005fchartpostprocessor_005f0 = new de.laures.cewolf.taglib.tags.ChartPostProcessorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartpostprocessor_005f0);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fchart_005f0);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setId("postbarProcessor");
    int _jspx_eval_cewolf_005fchartpostprocessor_005f0 = _jspx_th_cewolf_005fchartpostprocessor_005f0.doStartTag();
    if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        // The pushed body content must be popped again below, or later output would keep going
        // into this tag's buffer.
        out = _jspx_page_context.pushBody();
        _jspx_th_cewolf_005fchartpostprocessor_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_cewolf_005fchartpostprocessor_005f0.doInitBody();
      }
      do {
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_cewolf_005fchartpostprocessor_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_cewolf_005fchartpostprocessor_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fchartpostprocessor_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartpostprocessor_005f0);
      return true;
    }
    _jspx_th_cewolf_005fchartpostprocessor_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartpostprocessor_005f0);
    return false;
  }
}
