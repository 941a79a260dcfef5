/*
 * Renders an HTML fragment with two device counts beside a 3D pie chart drawn by the cewolf tag
 * library. The request must carry a view context under VIEW_CTX and a map under GRAPH_MAP holding
 * a pie dataset and a link generator. _jspService reads these and stores the dataset producer,
 * tooltip generator, post-processor and link generator as page-scope attributes. It then prints
 * the counts from the dataset's Changed and Unchanged entries and runs the chart, image and map
 * tags, which look those objects up by attribute name. Each private helper runs one nested tag and
 * returns true when the rest of the page must be skipped.
 */
package org.apache.jsp.jsp.report;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.GraphUtil;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.LinkGenerator;
import de.laures.cewolf.tooltips.PieToolTipGenerator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public final class ConfigChangesPieGraph_jsp extends HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {



/**
 * Shared factory that hands out and takes back the PageContext for each request in _jspService.
 */
private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

/**
 * Paths of the fragments this page includes, exposed through getDependants so the container can
 * check them for changes.
 */
private static java.util.List _jspx_dependants;

static {
  _jspx_dependants = new java.util.ArrayList(1);
  _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
}

/**
 * Expression factory obtained once in _jspInit.
 */
private javax.el.ExpressionFactory _el_expressionfactory;
/**
 * Processor read from a servlet context attribute in _jspInit and passed to every
 * AnnotationHelper.postConstruct and preDestroy call on the tag instances below.
 */
private org.apache.AnnotationProcessor _jsp_annotationprocessor;

public Object getDependants() {
  return _jspx_dependants;
}

/**
 * Runs once before any request, so both fields are set before _jspService or the tag helpers use
 * them.
 */
public void _jspInit() {
  _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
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
final Object page = this;
javax.servlet.jsp.JspWriter _jspx_out = null;
javax.servlet.jsp.PageContext _jspx_page_context = null;


  try {
    response.setContentType("text/html");
    // Buffered writer of 8192 characters with session support, so session below is non-null and
    // output can still be discarded by clearBuffer if an error occurs before the buffer flushes.
    pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
    _jspx_page_context = pageContext;
    application = pageContext.getServletContext();
    config = pageContext.getServletConfig();
    session = pageContext.getSession();
    out = pageContext.getOut();
    _jspx_out = out;

    out.write('\n');
 				// A missing VIEW_CTX attribute makes getUniqueId throw a NullPointerException,
 				// which the outer catch passes to handlePageException.
 				ViewContext viewContext = (ViewContext)request.getAttribute("VIEW_CTX");
 				String uniqueId = viewContext.getUniqueId();
 				String theme_dir = (String)request.getAttribute("THEME_DIR");
 				String referenceId = viewContext.getReferenceId();
 				 // Only the exact, case-sensitive values TRUE and FALSE change the session flag;
 				 // any other value or no parameter leaves the earlier session setting in place.
 				 if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")){
 					session.setAttribute("PERSONALIZE","TRUE");
 				}
 				if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")){
 					session.setAttribute("PERSONALIZE","FALSE");
 				}
 			

      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n");

						// The map's PIE_DATASET and LINK_GENERATOR entries are captured in final
						// locals so the anonymous producer and the local post-processor class
						// below can read them.
						HashMap graphMap=(HashMap)request.getAttribute("GRAPH_MAP");

						final DefaultPieDataset data= (DefaultPieDataset)graphMap.get("PIE_DATASET");
						final LinkGenerator linkGenerator=(LinkGenerator)graphMap.get("LINK_GENERATOR");

						// Tooltip text is the slice key followed by " Devices"; for a slice keyed
						// "Changed" the tooltip reads "Changed Devices". The dataset and index
						// arguments are ignored.
						PieToolTipGenerator tooltipgen = new PieToolTipGenerator() {
							public String generateToolTip(PieDataset dataset, Comparable key, int pieIndex) {
									String devicesString=" Devices";
									return key+devicesString;
							               }
							};
						// Hands cewolf the dataset taken from the request rather than building
						// one; the producer tag below finds this object through the pieData page
						// attribute.
						DatasetProducer pieData = new DatasetProducer()
							{
							public Object produceDataset(Map params)
							{
								    
								 return data;
							}

							public String getProducerId()
							{
								    return "PieDataProducer";
							}

							// Reporting the dataset as expired on every check keeps cewolf from
							// reusing a dataset kept from an earlier request.
							public boolean hasExpired(Map params, Date since) {
							    return true;
							}
						};

						// The key is unique per view, so two charts on one page do not share a
						// link generator; for uniqueId "r7" the key is "Pie3DChart_r7_glink", the
						// same string later given to the map tag.
						String link_gen_value="Pie3DChart_"+uniqueId+"_glink";
						pageContext.setAttribute(link_gen_value,linkGenerator);

						// Puts the captured dataset into the params map under PIEDATASET before
						// passing the chart to GraphUtil.processPieChart. Any exception is printed
						// and swallowed, so the chart is still drawn without these changes.
						class PieColorChanger implements ChartPostProcessor {
							public void processChart(Object chart, Map params) {
								 try {
										GraphUtil graphUtilObj=new GraphUtil();
										params.put("PIEDATASET",data);
										graphUtilObj.processPieChart(chart,params,"CONFIG_CHANGES_PIE_GRAPH");
									}
								catch(Exception we)
									{
									System.out.println(" Stack Trace "+ we);
									}
								}
							}
					// These attribute names must match the ids given to the chartpostprocessor,
					// map and producer tags further down, and they must be set before those tags
					// run.
					pageContext.setAttribute("postProcessor",new PieColorChanger());
					pageContext.setAttribute("tool",tooltipgen);
					pageContext.setAttribute("pieData",pieData);
					
      out.write("\n\n<table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"4\" cellspacing=\"0\">\n    <tr>\n      <td class=\"reportseparator\" width=\"50%\">\n\t<table width=\"90%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n          <tr valign=\"middle\">\n            <td width=\"15\" height=\"30\" class=\"changedimagecss\"></td>\n\t    <td height=\"30\" style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.report.ReportConstruction.DevicesWithConfig", new Object[0]));
      out.write("\n\t\t    </td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      // The dataset is looked up by the localized Changed label, so its keys must be built with
      // the same message strings; intValue truncates, so a value of 12.0 prints as 12.
      out.print((((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Changed", new Object[0]))).intValue()));
      out.write("</td>\n          </tr>\n          <tr>\n            <td height=\"20\" colspan=\"4\"></td>\n          </tr>\n          <tr valign=\"middle\">\n            <td width=\"15\" height=\"30\" class=\"unchangedimagecss\"></td>\n\t    <td height=\"30\" style=\"padding-left:2px;\">");
      out.print(I18N.getMsg("jsp.report.ReportConstruction.DevicesWithoutConfig", new Object[0]));
      out.write("\n\t\t    </td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      // Same lookup for the Unchanged label; a slice value that is not a Double would fail this
      // cast.
      out.print(((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Unchanged", new Object[0]))).intValue());
      out.write("</td>\n          </tr>\n        </table>\n      </td>\n      <td align=\"center\" width=\"50%\">\n");

			// Shared by the chart tag's id and the image tag's chartid, which is how the image
			// finds the chart defined just before it.
			String id_value="Pie3DChart_"+uniqueId;
			
      out.write("\n            ");
      //  cewolf:chart
      de.laures.cewolf.taglib.tags.SimpleChartTag _jspx_th_cewolf_005fchart_005f0 = new de.laures.cewolf.taglib.tags.SimpleChartTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fchart_005f0);
      _jspx_th_cewolf_005fchart_005f0.setPageContext(_jspx_page_context);
      _jspx_th_cewolf_005fchart_005f0.setParent(null);
      _jspx_th_cewolf_005fchart_005f0.setId(id_value);
      _jspx_th_cewolf_005fchart_005f0.setType("pie3D");
      int _jspx_eval_cewolf_005fchart_005f0 = _jspx_th_cewolf_005fchart_005f0.doStartTag();
      // Body loop of the chart tag: each pass runs the colorpaint, data and chartpostprocessor
      // tags, and a true result from any helper means a nested tag asked to skip the page, so the
      // method returns at once.
      if (_jspx_eval_cewolf_005fchart_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          out.write("\n                ");
          if (_jspx_meth_cewolf_005fcolorpaint_005f0(_jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
            return;
          out.write("\n                ");
          if (_jspx_meth_cewolf_005fdata_005f0(_jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
            return;
          out.write("\n                ");
          if (_jspx_meth_cewolf_005fchartpostprocessor_005f0(_jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
            return;
          out.write("\n            ");
          int evalDoAfterBody = _jspx_th_cewolf_005fchart_005f0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      // SKIP_PAGE from doEndTag ends the page after the tag is released and its preDestroy has
      // run; otherwise the same cleanup runs and rendering continues.
      if (_jspx_th_cewolf_005fchart_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_cewolf_005fchart_005f0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchart_005f0);
        return;
      }
      _jspx_th_cewolf_005fchart_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchart_005f0);
      out.write("\n\n            ");
      //  cewolf:img
      de.laures.cewolf.taglib.tags.ChartImgTag _jspx_th_cewolf_005fimg_005f0 = new de.laures.cewolf.taglib.tags.ChartImgTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fimg_005f0);
      _jspx_th_cewolf_005fimg_005f0.setPageContext(_jspx_page_context);
      _jspx_th_cewolf_005fimg_005f0.setParent(null);
      // Renders the chart defined above through the /cewolf renderer path as a 325 by 180 image
      // with no border.
      _jspx_th_cewolf_005fimg_005f0.setChartid(id_value);
      _jspx_th_cewolf_005fimg_005f0.setRenderer("/cewolf");
      _jspx_th_cewolf_005fimg_005f0.setWidth(325);
      _jspx_th_cewolf_005fimg_005f0.setHeight(180);
      _jspx_th_cewolf_005fimg_005f0.setBorder(0);
      int _jspx_eval_cewolf_005fimg_005f0 = _jspx_th_cewolf_005fimg_005f0.doStartTag();
      if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        // For any body mode other than EVAL_BODY_INCLUDE, the body output goes into a pushed
        // BodyContent that the tag receives; the matching popBody after the loop restores the page
        // writer.
        if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_cewolf_005fimg_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_cewolf_005fimg_005f0.doInitBody();
        }
        do {
          out.write("\n                ");
          //  cewolf:map
          de.laures.cewolf.taglib.tags.ChartMapTag _jspx_th_cewolf_005fmap_005f0 = new de.laures.cewolf.taglib.tags.ChartMapTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fmap_005f0);
          _jspx_th_cewolf_005fmap_005f0.setPageContext(_jspx_page_context);
          _jspx_th_cewolf_005fmap_005f0.setParent(_jspx_th_cewolf_005fimg_005f0);
          _jspx_th_cewolf_005fmap_005f0.setLinkgeneratorid(link_gen_value);
          _jspx_th_cewolf_005fmap_005f0.setTooltipgeneratorid("tool");
          int _jspx_eval_cewolf_005fmap_005f0 = _jspx_th_cewolf_005fmap_005f0.doStartTag();
          if (_jspx_th_cewolf_005fmap_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_th_cewolf_005fmap_005f0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fmap_005f0);
            return;
          }
          _jspx_th_cewolf_005fmap_005f0.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fmap_005f0);
          out.write("\n            ");
          int evalDoAfterBody = _jspx_th_cewolf_005fimg_005f0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_cewolf_005fimg_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_cewolf_005fimg_005f0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fimg_005f0);
        return;
      }
      _jspx_th_cewolf_005fimg_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fimg_005f0);
      out.write("\n      </td>\n    </tr>\n</table>\n");
    } catch (Throwable t) {
      // A SkipPageException only ends processing. Any other error discards buffered output, if
      // there is a buffer, and is passed to the page context's error handling; the page context is
      // released in every case.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Sets the chart's paint color to white as a child of the chart tag. Returns true only when
   * doEndTag asks to skip the rest of the page.
   */
  private boolean _jspx_meth_cewolf_005fcolorpaint_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fchart_005f0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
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
   * Runs the data tag under the chart tag. Its body holds the producer tag, and a true result from
   * that helper is passed up unchanged so the caller stops the page.
   */
  private boolean _jspx_meth_cewolf_005fdata_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fchart_005f0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    de.laures.cewolf.taglib.tags.DataTag _jspx_th_cewolf_005fdata_005f0 = new de.laures.cewolf.taglib.tags.DataTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fdata_005f0);
    _jspx_th_cewolf_005fdata_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fdata_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fchart_005f0);
    int _jspx_eval_cewolf_005fdata_005f0 = _jspx_th_cewolf_005fdata_005f0.doStartTag();
    if (_jspx_eval_cewolf_005fdata_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        if (_jspx_meth_cewolf_005fproducer_005f0(_jspx_th_cewolf_005fdata_005f0, _jspx_page_context))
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
   * Binds the chart data to the DatasetProducer stored under the pieData page attribute, so
   * _jspService must have set that attribute before the chart tag runs.
   */
  private boolean _jspx_meth_cewolf_005fproducer_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fdata_005f0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    de.laures.cewolf.taglib.tags.ProducerTag _jspx_th_cewolf_005fproducer_005f0 = new de.laures.cewolf.taglib.tags.ProducerTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fproducer_005f0);
    _jspx_th_cewolf_005fproducer_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fproducer_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fdata_005f0);
    _jspx_th_cewolf_005fproducer_005f0.setId("pieData");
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
   * Attaches the post-processor stored under the postProcessor page attribute to the chart. Its
   * body holds only whitespace, written into a pushed BodyContent when the tag asks for buffering.
   */
  private boolean _jspx_meth_cewolf_005fchartpostprocessor_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fchart_005f0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    de.laures.cewolf.taglib.tags.ChartPostProcessorTag _jspx_th_cewolf_005fchartpostprocessor_005f0 = new de.laures.cewolf.taglib.tags.ChartPostProcessorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartpostprocessor_005f0);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fchart_005f0);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setId("postProcessor");
    int _jspx_eval_cewolf_005fchartpostprocessor_005f0 = _jspx_th_cewolf_005fchartpostprocessor_005f0.doStartTag();
    if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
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
      if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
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
