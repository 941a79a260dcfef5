/*
 * Renders an HTML fragment holding a stacked horizontal 3D bar chart of authorized and
 * unauthorized change counts, drawn with the cewolf tag library over a JFreeChart dataset.
 * _jspService reads the view context and the GRAPH_MAP request attribute, wraps the dataset and
 * link generator in a producer, a tooltip generator and a chart post-processor, and stores them as
 * page attributes. The cewolf tags then find these objects by name: simpleChart defines chart
 * "BarGraphComponent", and chartImg with a nested chartMap draws it at 900 by 250 with tooltips
 * and links. Each private tag method returns true when its tag asks to skip the rest of the page,
 * and _jspService then returns at once.
 */
package org.apache.jsp.jsp.report;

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
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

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
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * File that creates the ChangeTrend Bar Graph with Authorized/ unauthorized.
 */

@SuppressWarnings("unchecked")
public final class ChangeTrendBarGraph_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Shared by all requests; supplies page contexts and the application context that holds the EL
   * expression factory.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Paths of included fragments, returned by getDependants so the container treats the common
   * includes fragment as part of this page's source.
   */
  private static List _jspx_dependants;

  private ExpressionFactory _el_expressionfactory;
  /**
   * Read from the servlet context in _jspInit and passed to AnnotationHelper before and after each
   * tag handler is used.
   */
  private AnnotationProcessor _jsp_annotationprocessor;

  static {
    // Capacity 1 matches the single included fragment added below.
    _jspx_dependants = new ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before any request, so both fields are set before _jspService builds its tag
   * handlers.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Builds the chart helper objects first, then runs the simpleChart tag and then the chartImg
   * tag; chartImg refers to the chart by the id simpleChart registered, so this order must hold.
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
      // Arguments are: no error page, session required, 8192-byte output buffer, autoflush on; the
      // session taken from this context is used for PERSONALIZE below.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');

    // VIEW_CTX must be present, since its unique id is needed below to name the link generator
    // attribute.
    ViewContext viewctx = (ViewContext) request.getAttribute("VIEW_CTX");
    String clientId = viewctx.getUniqueId();
    String basePath = (String) request.getAttribute("THEME_DIR");
    String referenceId = viewctx.getReferenceId();
    // Only the exact, case-sensitive values TRUE and FALSE are copied into the session; "true",
    // any other value or a missing parameter leaves the session attribute as it was.
    if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE"))
    {
      session.setAttribute("PERSONALIZE", "TRUE");
    }
    if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE"))
    {
      session.setAttribute("PERSONALIZE", "FALSE");
    }

      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");

	// GRAPH_MAP must be a HashMap holding a DefaultCategoryDataset under CATEGORY_DATASET and a
	// LinkGenerator under LINK_GENERATOR.
	HashMap attributeMap = (HashMap) request.getAttribute("GRAPH_MAP");
	// Declared final so the anonymous producer below can capture it.
	final DefaultCategoryDataset data = (DefaultCategoryDataset)attributeMap.get("CATEGORY_DATASET");
    LinkGenerator linkgen = (LinkGenerator)attributeMap.get("LINK_GENERATOR");

	// Hands cewolf the request's dataset whatever params it passes; hasExpired returning true
	// marks any earlier produced dataset as stale, so each render asks for this one.
	DatasetProducer barData = new DatasetProducer(){
	public Object produceDataset(Map params) {
             return data;
            }

	// Fixed id, so every request's producer reports the same id.
	public String getProducerId() {
	     return "BarDataProducer";
           }

	public boolean hasExpired(Map params, Date since) {
           return true;
         }
     };

	// Tooltip text is a label chosen by the bar's row key plus the cell value. A row key equal to
	// the localized Auth_Changes label gets the authorized-count label, and every other key gets
	// the unauthorized one. For a cell value of 3.0 this returns the authorized label followed
	// directly by "3", with no separator added here. If the label lookup throws, the label stays
	// empty and only the number is returned.
	CategoryToolTipGenerator tooltipgen = new CategoryToolTipGenerator() {
       public String generateToolTip(CategoryDataset ct,int s,int i){
        	String value="";
        	DefaultCategoryDataset defaultSet = (DefaultCategoryDataset)ct;
        	try	{
        		String actValue = (String)defaultSet.getRowKey(s);
        		if(actValue.equals(I18N.getMsg("ncm.Util.GraphUtil.Auth_Changes"))) {
        			value = I18N.getMsg("jsp.commonstr.AuthorizedChangesCount");
        		}
        		else {
        			value = I18N.getMsg("jsp.commonstr.UnauthorizedChangesCount");
        		}
        	}
        	catch(Exception e){
        	}

			// intValue truncates, so a value of 2.7 is shown as 2.
			value = value+defaultSet.getValue(s,i).intValue();
			return value;
        }
 	};

 	// Includes the view's unique id so views with different ids store separate link generators; a
 	// client id of X1 gives "BarGraph_X1_glink". The chartMap tag below reads this same name.
 	String link_gen_value = "BarGraph_"+clientId+"_glink";
 	// The name "tool" must match the tooltip generator id given to the chartMap tag.
 	pageContext.setAttribute("tool", tooltipgen);
 	pageContext.setAttribute(link_gen_value, linkgen);

 	// Hands the finished chart and its params to GraphUtil.processChangeTrendBarChart; any
 	// exception is printed to standard output and the chart is drawn as it stands.
 	class ColorChanger implements ChartPostProcessor {
 		public void processChart(Object chart, Map params) {
 		try  {
 			GraphUtil obj = new GraphUtil();
			obj.processChangeTrendBarChart(chart, params);
 		} catch(Exception e) {
 			System.out.println(" Stack Trace "+e);
 			}
 		}
 	}
 	ColorChanger postBarChartProcessor = new ColorChanger();
 	// These two names must match the ids set on the chartpostprocessor and producer tags in the
 	// helper methods below.
 	pageContext.setAttribute("postbarProcessor", postBarChartProcessor);
 	pageContext.setAttribute("barData", barData);

      out.write('\n');

	// Localized label passed to the chart as its y-axis label.
	String axisText = I18N.getMsg("jsp.report.ChangeTrendBarGraph.Changes_Count");


      out.write("\n<div style=\"margin-top:10px;\" align=\"center\">\n     ");
      //  cewolf:simpleChart
      SimpleChartTag _jspx_th_cewolf_005fsimpleChart_005f0 = new SimpleChartTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fsimpleChart_005f0);
      _jspx_th_cewolf_005fsimpleChart_005f0.setPageContext(_jspx_page_context);
      _jspx_th_cewolf_005fsimpleChart_005f0.setParent(null);
      _jspx_th_cewolf_005fsimpleChart_005f0.setId("BarGraphComponent");
      _jspx_th_cewolf_005fsimpleChart_005f0.setYaxislabel(axisText);
      _jspx_th_cewolf_005fsimpleChart_005f0.setType("stackedhorizontalbar3d");
      int _jspx_eval_cewolf_005fsimpleChart_005f0 = _jspx_th_cewolf_005fsimpleChart_005f0.doStartTag();
      // Runs the body while doAfterBody asks for EVAL_BODY_AGAIN; if any child helper reports
      // SKIP_PAGE, the method returns without ending this tag.
      if (_jspx_eval_cewolf_005fsimpleChart_005f0 != Tag.SKIP_BODY) {
        do {
          out.write('\n');
          out.write('	');
          out.write(' ');
          if (_jspx_meth_cewolf_005fcolorpaint_005f0(_jspx_th_cewolf_005fsimpleChart_005f0, _jspx_page_context))
            return;
          out.write('\n');
          out.write('	');
          out.write(' ');
          if (_jspx_meth_cewolf_005fdata_005f0(_jspx_th_cewolf_005fsimpleChart_005f0, _jspx_page_context))
            return;
          out.write('\n');
          out.write('	');
          out.write(' ');
          if (_jspx_meth_cewolf_005fchartpostprocessor_005f0(_jspx_th_cewolf_005fsimpleChart_005f0, _jspx_page_context))
            return;
          out.write("\n     ");
          int evalDoAfterBody = _jspx_th_cewolf_005fsimpleChart_005f0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      // On SKIP_PAGE the handler is released and the method returns; the finally block still
      // releases the page context.
      if (_jspx_th_cewolf_005fsimpleChart_005f0.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_cewolf_005fsimpleChart_005f0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fsimpleChart_005f0);
        return;
      }
      _jspx_th_cewolf_005fsimpleChart_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fsimpleChart_005f0);
      out.write("\n     ");
      //  cewolf:chartImg
      ChartImgTag _jspx_th_cewolf_005fchartImg_005f0 = new ChartImgTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartImg_005f0);
      _jspx_th_cewolf_005fchartImg_005f0.setPageContext(_jspx_page_context);
      _jspx_th_cewolf_005fchartImg_005f0.setParent(null);
      _jspx_th_cewolf_005fchartImg_005f0.setChartid("BarGraphComponent");
      _jspx_th_cewolf_005fchartImg_005f0.setRenderer("/cewolf");
      _jspx_th_cewolf_005fchartImg_005f0.setWidth(900);
      _jspx_th_cewolf_005fchartImg_005f0.setHeight(250);
      int _jspx_eval_cewolf_005fchartImg_005f0 = _jspx_th_cewolf_005fchartImg_005f0.doStartTag();
      if (_jspx_eval_cewolf_005fchartImg_005f0 != Tag.SKIP_BODY) {
        // When the tag wants its body buffered, out is swapped for a BodyContent; the matching
        // popBody after the loop restores the page writer, and the two must stay paired.
        if (_jspx_eval_cewolf_005fchartImg_005f0 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_cewolf_005fchartImg_005f0.setBodyContent((BodyContent) out);
          _jspx_th_cewolf_005fchartImg_005f0.doInitBody();
        }
        do {
          out.write('\n');
          out.write('	');
          out.write(' ');
          //  cewolf:chartMap
          ChartMapTag _jspx_th_cewolf_005fchartMap_005f0 = new ChartMapTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartMap_005f0);
          _jspx_th_cewolf_005fchartMap_005f0.setPageContext(_jspx_page_context);
          _jspx_th_cewolf_005fchartMap_005f0.setParent(_jspx_th_cewolf_005fchartImg_005f0);
          _jspx_th_cewolf_005fchartMap_005f0.setLinkgeneratorid(link_gen_value);
          _jspx_th_cewolf_005fchartMap_005f0.setTooltipgeneratorid("tool");
          int _jspx_eval_cewolf_005fchartMap_005f0 = _jspx_th_cewolf_005fchartMap_005f0.doStartTag();
          if (_jspx_th_cewolf_005fchartMap_005f0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_th_cewolf_005fchartMap_005f0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartMap_005f0);
            return;
          }
          _jspx_th_cewolf_005fchartMap_005f0.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartMap_005f0);
          out.write("\n     ");
          int evalDoAfterBody = _jspx_th_cewolf_005fchartImg_005f0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_cewolf_005fchartImg_005f0 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_cewolf_005fchartImg_005f0.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_cewolf_005fchartImg_005f0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartImg_005f0);
        return;
      }
      _jspx_th_cewolf_005fchartImg_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartImg_005f0);
      out.write("\n</div>\n");
    } catch (Throwable t) {
      // A SkipPageException just ends the page; any other Throwable clears the unflushed buffer
      // and is passed to the page context's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early SKIP_PAGE returns.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Sets the chart's paint colour to white (#FFFFFF) under the simpleChart parent; returns true
   * only when the tag asks to skip the rest of the page.
   */
  private boolean _jspx_meth_cewolf_005fcolorpaint_005f0(JspTag _jspx_th_cewolf_005fsimpleChart_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:colorpaint
    ColorTag _jspx_th_cewolf_005fcolorpaint_005f0 = new ColorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fcolorpaint_005f0);
    _jspx_th_cewolf_005fcolorpaint_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fcolorpaint_005f0.setParent((Tag) _jspx_th_cewolf_005fsimpleChart_005f0);
    _jspx_th_cewolf_005fcolorpaint_005f0.setColor("#FFFFFF");
    int _jspx_eval_cewolf_005fcolorpaint_005f0 = _jspx_th_cewolf_005fcolorpaint_005f0.doStartTag();
    if (_jspx_th_cewolf_005fcolorpaint_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fcolorpaint_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fcolorpaint_005f0);
      return true;
    }
    _jspx_th_cewolf_005fcolorpaint_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fcolorpaint_005f0);
    return false;
  }

  /**
   * Wraps the producer tag so the chart gets its dataset; true from the producer or from this
   * tag's end stops the whole page.
   */
  private boolean _jspx_meth_cewolf_005fdata_005f0(JspTag _jspx_th_cewolf_005fsimpleChart_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    DataTag _jspx_th_cewolf_005fdata_005f0 = new DataTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fdata_005f0);
    _jspx_th_cewolf_005fdata_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fdata_005f0.setParent((Tag) _jspx_th_cewolf_005fsimpleChart_005f0);
    int _jspx_eval_cewolf_005fdata_005f0 = _jspx_th_cewolf_005fdata_005f0.doStartTag();
    if (_jspx_eval_cewolf_005fdata_005f0 != Tag.SKIP_BODY) {
      do {
        out.write("\n\t     ");
        // The producer result is passed up at once, so a SKIP_PAGE inside ends the page without
        // finishing this data tag.
        if (_jspx_meth_cewolf_005fproducer_005f0(_jspx_th_cewolf_005fdata_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        out.write('	');
        out.write(' ');
        int evalDoAfterBody = _jspx_th_cewolf_005fdata_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_cewolf_005fdata_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fdata_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fdata_005f0);
      return true;
    }
    _jspx_th_cewolf_005fdata_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fdata_005f0);
    return false;
  }

  /**
   * Points the data tag at the producer stored under the page attribute "barData"; returns true
   * only on SKIP_PAGE.
   */
  private boolean _jspx_meth_cewolf_005fproducer_005f0(JspTag _jspx_th_cewolf_005fdata_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    ProducerTag _jspx_th_cewolf_005fproducer_005f0 = new ProducerTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fproducer_005f0);
    _jspx_th_cewolf_005fproducer_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fproducer_005f0.setParent((Tag) _jspx_th_cewolf_005fdata_005f0);
    _jspx_th_cewolf_005fproducer_005f0.setId("barData");
    int _jspx_eval_cewolf_005fproducer_005f0 = _jspx_th_cewolf_005fproducer_005f0.doStartTag();
    if (_jspx_th_cewolf_005fproducer_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fproducer_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fproducer_005f0);
      return true;
    }
    _jspx_th_cewolf_005fproducer_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fproducer_005f0);
    return false;
  }

  /**
   * Attaches the page attribute "postbarProcessor" to the chart; its body holds only whitespace,
   * which goes into the buffered body content when the tag asks for buffering.
   */
  private boolean _jspx_meth_cewolf_005fchartpostprocessor_005f0(JspTag _jspx_th_cewolf_005fsimpleChart_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    ChartPostProcessorTag _jspx_th_cewolf_005fchartpostprocessor_005f0 = new ChartPostProcessorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartpostprocessor_005f0);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setParent((Tag) _jspx_th_cewolf_005fsimpleChart_005f0);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setId("postbarProcessor");
    int _jspx_eval_cewolf_005fchartpostprocessor_005f0 = _jspx_th_cewolf_005fchartpostprocessor_005f0.doStartTag();
    if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != Tag.SKIP_BODY) {
      if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_cewolf_005fchartpostprocessor_005f0.setBodyContent((BodyContent) out);
        _jspx_th_cewolf_005fchartpostprocessor_005f0.doInitBody();
      }
      do {
        out.write('\n');
        out.write('	');
        out.write(' ');
        int evalDoAfterBody = _jspx_th_cewolf_005fchartpostprocessor_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != Tag.EVAL_BODY_INCLUDE) {
        // Restores the writer replaced by pushBody before the end tag runs, so later output goes
        // to the page again.
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_cewolf_005fchartpostprocessor_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fchartpostprocessor_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartpostprocessor_005f0);
      return true;
    }
    _jspx_th_cewolf_005fchartpostprocessor_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchartpostprocessor_005f0);
    return false;
  }
}
