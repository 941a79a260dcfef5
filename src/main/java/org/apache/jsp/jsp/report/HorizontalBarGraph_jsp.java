/*
 * Renders an HTML fragment holding a horizontal bar chart image with tooltips, drawn by the Cewolf
 * chart tags from a JFreeChart category dataset. The request must carry a GRAPH_MAP attribute: its
 * CATEGORY_DATASET entry feeds the chart, and its DATA_MAP entry supplies the tooltip text.
 * _jspService first stores a dataset producer, a tooltip generator and a chart post-processor in
 * page scope under fixed ids. It then runs the chart tag and the image tag, which look those
 * objects up by id, so the stores must come first. Chart and scroll-box heights grow with the
 * dataset's row count. Each tag helper returns true when its tag asks to skip the rest of the
 * page, and _jspService then returns at once.
 */
package org.apache.jsp.jsp.report;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.GraphUtil;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.DefaultCategoryDataset;

/**
 * Runs as a JSP page servlet on the Jasper runtime; one instance serves all requests, so
 * per-request data stays in locals and page scope, never in fields.
 */
public final class HorizontalBarGraph_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared factory that hands out and takes back the PageContext for each request.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Included fragment this page depends on, reported through getDependants so the container can
   * tell when the page must be rebuilt.
   */
  private static java.util.List<String> dependants;

  static {
    dependants = new java.util.ArrayList<String>(1);
    dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return dependants;
  }

  /**
   * Called once before any request; caches the EL expression factory and the annotation processor
   * that the tag helpers pass to postConstruct and preDestroy.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Writes the chart markup for one request; any Throwable is caught below, and the page context
   * is released on every path.
   */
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
      // Creates the page context with a session, an 8192-character buffer and auto-flush; out and
      // session come from it, and the error path clears that same buffer.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
 
	
    // The request must carry VIEW_CTX, since getUniqueId and getReferenceId are called on it with
    // no null check.
    ViewContext vc1251 = (ViewContext)request.getAttribute("VIEW_CTX"); 
    String compId1251 = vc1251.getUniqueId(); 
    String themeDir  = (String)request.getAttribute("THEME_DIR");
    String refId=vc1251.getReferenceId();

     // Only the exact values TRUE or FALSE change the session's PERSONALIZE flag; any other value,
     // or no parameter, leaves it as it was.
     if(request.getParameter("PERSONALIZE")!=null && request.getParameter("PERSONALIZE").equals("TRUE")){
        session.setAttribute("PERSONALIZE","TRUE");
      }
      if(request.getParameter("PERSONALIZE")!=null && request.getParameter("PERSONALIZE").equals("FALSE")){
        session.setAttribute("PERSONALIZE","FALSE");
      }
      
    	
     
    out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
// GRAPH_MAP must be set by whoever forwards here; a missing map fails on the next line and goes to
// the page error handler.
HashMap graphMap=(HashMap)request.getAttribute("GRAPH_MAP");
final  DefaultCategoryDataset dataSet=(DefaultCategoryDataset)graphMap.get("CATEGORY_DATASET");
// Maps each row key to a String array read by the tooltip generator; four entries per array are
// expected.
final  HashMap dataMap=(HashMap)graphMap.get("DATA_MAP");
// Chooses the tooltip labels; only the exact value OSVersionCountGraph picks the OS labels.
final String graphType = request.getParameter("GRAPH_TYPE");

// Hands the prepared dataset to the chart tag, which finds this producer by the id barData stored
// in page scope below.
final  DatasetProducer barData = new DatasetProducer() {
          public Object produceDataset(Map params) {
            
            return dataSet;
          }

          public String getProducerId() {
            return "BarDataProducer";
          }

          // Returns true on every call, so any earlier copy of the dataset is always treated as
          // stale and the dataset is asked for again.
          public boolean hasExpired(Map params, Date since) {
                  return true;
          }
    };
   // Row count drives both the image height and the scroll-box height, and the post-processor also
   // receives it.
   final int dataCount = dataSet.getRowCount();
   // Builds the HTML tooltip for each bar, joining four label/value pairs with non-breaking
   // spaces.
   final CategoryToolTipGenerator tooltipgen = new  CategoryToolTipGenerator(){          
              public String generateToolTip(CategoryDataset dataset, int series, int category)        {         
           // Looks up the value array by the row key at the category index, so rows and categories
           // must line up for a matching key to be found.
           String[] value = (String[])dataMap.get(((DefaultCategoryDataset)dataset).getRowKey(category));
           String  tooltip="";
           try{
            // A null GRAPH_TYPE throws here; the catch below swallows it and the tooltip stays
            // empty.
            if(graphType.equals("OSVersionCountGraph")){
              tooltip  = I18N.getMsg("jsp.commonstr.DeviceType", new Object[0]) +"&nbsp;:&nbsp;"+ value[0];
              tooltip +="&nbsp;&nbsp;"+I18N.getMsg("jsp.commonstr.OSTypes", new Object[0]) +"&nbsp;:&nbsp;"+ value[1];
              tooltip +="&nbsp;&nbsp;"+I18N.getMsg("jsp.commonstr.OsVersion", new Object[0]) +"&nbsp;:&nbsp;"+ value[2];
              tooltip +="&nbsp;&nbsp;"+I18N.getMsg("jsp.commonstr.DeviceCount", new Object[0]) +"&nbsp;:&nbsp;"+value[3];
            }
            else{
            tooltip  = I18N.getMsg("jsp.commonstr.DeviceType", new Object[0]) +"&nbsp;:&nbsp;"+ value[0];
            tooltip +="&nbsp;&nbsp;"+I18N.getMsg("jsp.commonstr.Serie", new Object[0]) +"&nbsp;:&nbsp;"+ value[1];
            tooltip +="&nbsp;&nbsp;"+I18N.getMsg("jsp.commonstr.Model", new Object[0]) +"&nbsp;:&nbsp;"+ value[2];
            tooltip +="&nbsp;&nbsp;"+I18N.getMsg("jsp.commonstr.DeviceCount", new Object[0]) +"&nbsp;:&nbsp;"+value[3];
            }
          }catch(Exception e){}
             // If value is null or holds fewer than four entries, the exception comes after the
             // earlier assignments, so only the pairs built so far are returned. For example, with
             // three entries the first three pairs are returned; with a null array the result is
             // empty.
             return tooltip;
             } 
    }
;
 // Stored under tool, the id that the map tag's tooltipgeneratorid names.
 pageContext.setAttribute("tool", tooltipgen);

// Local class so that processChart can read the final dataCount; it runs after the chart is built
// and before the image is drawn.
class ColorChanger implements ChartPostProcessor { 
         public void processChart(Object chart, Map params) {
                    try
                    {
                      GraphUtil graph = new GraphUtil();                      
                      // GraphUtil restyles the chart using the request params and the row count.
                      graph.process2dHorizontalBarChart(chart,params,dataCount);
                    }
                    catch(Exception e){
                        // Failures are printed and dropped, so the chart is still drawn without
                        // this step.
                        System.out.println(" Stack Trace "+e);
                    }
         }
};

// Ids postbarProcessor and barData must match those set on the chartpostprocessor and producer
// tags, and must be stored before those tags run.
pageContext.setAttribute("postbarProcessor",new ColorChanger());
pageContext.setAttribute("barData", barData);

// 200 px minimum, 50 px per row above three rows. Worked values: 2 rows give 200, 4 rows give 200
// (4×50), 5 rows give 250, 10 rows give 500.
int graphHeight=200;
if(dataCount>3){
graphHeight=dataCount*50;
}
// The box stops growing past 7 rows: 10 rows give a 500 px image inside a 350 px box that scrolls
// through overflow:auto, while 7 rows give 350 for both.
int divHeight=(dataCount>7)?350:graphHeight;

    out.write("\n\n<div style=\"margin-top:10px;height: ");
    out.print(divHeight);
    out.write("px;overflow:auto;\" align=\"center\">\n             ");
// Runs the chart tag first so the chart with id BarGraphComponent is defined before the image tag
// below refers to it.
if (_jspx_meth_cewolf_005fchart_005f0(_jspx_page_context))
        return;
    out.write("\n             ");
  de.laures.cewolf.taglib.tags.ChartImgTag _jspx_th_cewolf_005fimg_005f0 = new de.laures.cewolf.taglib.tags.ChartImgTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(this._jsp_annotationprocessor,_jspx_th_cewolf_005fimg_005f0);
    _jspx_th_cewolf_005fimg_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fimg_005f0.setParent(null);
    // The chart id must equal the id set on the chart tag; images are served through the /cewolf
    // renderer path.
    _jspx_th_cewolf_005fimg_005f0.setChartid("BarGraphComponent");
    _jspx_th_cewolf_005fimg_005f0.setRenderer("/cewolf");
    _jspx_th_cewolf_005fimg_005f0.setWidth(800);
    // The image takes the full row-based height; only the surrounding div is capped.
    _jspx_th_cewolf_005fimg_005f0.setHeight(graphHeight);
    int _jspx_eval_cewolf_005fimg_005f0 = _jspx_th_cewolf_005fimg_005f0.doStartTag();
    // Evaluates the body (the map tag) unless the tag skips it; a buffered body is pushed here and
    // must be popped again after the loop.
    if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_cewolf_005fimg_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_cewolf_005fimg_005f0.doInitBody();
      }
      // Repeats the body while doAfterBody asks for another pass, writing the tooltip map each
      // time.
      do {
        out.write("\n             ");
        if (_jspx_meth_cewolf_005fmap_005f0(_jspx_th_cewolf_005fimg_005f0, _jspx_page_context))
          return;
        out.write("\n             ");
        int evalDoAfterBody = _jspx_th_cewolf_005fimg_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    // On SKIP_PAGE the tag is released and the method returns, so the closing div is not written.
    if (_jspx_th_cewolf_005fimg_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fimg_005f0.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fimg_005f0);
      return;
    }
    _jspx_th_cewolf_005fimg_005f0.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fimg_005f0);
    out.write("\n</div> \n\n\n");
  } catch (java.lang.Throwable t) {
    // SkipPageException is a normal early stop; any other error clears buffered output before the
    // page error handler takes over.
    if (!(t instanceof javax.servlet.jsp.SkipPageException)){
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        try {
          out.clearBuffer();
        } catch (java.io.IOException e) {}
      if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
    }
  } finally {
    // Runs on every path so the page context goes back to the factory.
    _jspxFactory.releasePageContext(_jspx_page_context);
  }
}

  /**
   * Defines chart BarGraphComponent; returns true when this tag or any nested one asks to skip the
   * page.
   */
  private boolean _jspx_meth_cewolf_005fchart_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
                throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chart
    de.laures.cewolf.taglib.tags.SimpleChartTag _jspx_th_cewolf_005fchart_005f0 = new de.laures.cewolf.taglib.tags.SimpleChartTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(this._jsp_annotationprocessor,_jspx_th_cewolf_005fchart_005f0);
    _jspx_th_cewolf_005fchart_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fchart_005f0.setParent(null);
    _jspx_th_cewolf_005fchart_005f0.setId("BarGraphComponent");
    // horizontalBar is the Cewolf chart type that draws one horizontal bar per category.
    _jspx_th_cewolf_005fchart_005f0.setType("horizontalBar");
    int _jspx_eval_cewolf_005fchart_005f0 = _jspx_th_cewolf_005fchart_005f0.doStartTag();
    if (_jspx_eval_cewolf_005fchart_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                 ");
        // The nested tags run in this order: background colour, then the data producer, then the
        // post-processor. Each returns true to end the page early.
        if (_jspx_meth_cewolf_005fcolorPaint_005f0(_jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
          return true;
        out.write("\n                 ");
        if (_jspx_meth_cewolf_005fdata_005f0(_jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
          return true;
        out.write("\n                 ");
        if (_jspx_meth_cewolf_005fchartpostprocessor_005f0(_jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
          return true;
        out.write("\n             ");
        int evalDoAfterBody = _jspx_th_cewolf_005fchart_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_cewolf_005fchart_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fchart_005f0.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fchart_005f0);
      return true;
    }
    _jspx_th_cewolf_005fchart_005f0.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fchart_005f0);
    return false;
  }

  /**
   * Sets the chart background colour on its parent chart tag; this tag has no body.
   */
  private boolean _jspx_meth_cewolf_005fcolorPaint_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fchart_005f0, javax.servlet.jsp.PageContext _jspx_page_context)
                throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  cewolf:colorPaint
    de.laures.cewolf.taglib.tags.ColorTag _jspx_th_cewolf_005fcolorPaint_005f0 = new de.laures.cewolf.taglib.tags.ColorTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(this._jsp_annotationprocessor,_jspx_th_cewolf_005fcolorPaint_005f0);
    _jspx_th_cewolf_005fcolorPaint_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fcolorPaint_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fchart_005f0);
    // White background.
    _jspx_th_cewolf_005fcolorPaint_005f0.setColor("#FFFFFF");
    _jspx_th_cewolf_005fcolorPaint_005f0.doStartTag();
    if (_jspx_th_cewolf_005fcolorPaint_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fcolorPaint_005f0.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fcolorPaint_005f0);
      return true;
    }
    _jspx_th_cewolf_005fcolorPaint_005f0.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fcolorPaint_005f0);
    return false;
  }

  /**
   * Wraps the producer tag that supplies the chart's dataset.
   */
  private boolean _jspx_meth_cewolf_005fdata_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fchart_005f0, javax.servlet.jsp.PageContext _jspx_page_context)
                throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    de.laures.cewolf.taglib.tags.DataTag _jspx_th_cewolf_005fdata_005f0 = new de.laures.cewolf.taglib.tags.DataTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(this._jsp_annotationprocessor,_jspx_th_cewolf_005fdata_005f0);
    _jspx_th_cewolf_005fdata_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fdata_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fchart_005f0);
    int _jspx_eval_cewolf_005fdata_005f0 = _jspx_th_cewolf_005fdata_005f0.doStartTag();
    if (_jspx_eval_cewolf_005fdata_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                     ");
        // The producer must sit inside the data tag, which is its parent.
        if (_jspx_meth_cewolf_005fproducer_005f0(_jspx_th_cewolf_005fdata_005f0, _jspx_page_context))
          return true;
        out.write("\n                 ");
        int evalDoAfterBody = _jspx_th_cewolf_005fdata_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_cewolf_005fdata_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fdata_005f0.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fdata_005f0);
      return true;
    }
    _jspx_th_cewolf_005fdata_005f0.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fdata_005f0);
    return false;
  }

  /**
   * Points the chart at the DatasetProducer stored in page scope.
   */
  private boolean _jspx_meth_cewolf_005fproducer_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fdata_005f0, javax.servlet.jsp.PageContext _jspx_page_context)
                throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    de.laures.cewolf.taglib.tags.ProducerTag _jspx_th_cewolf_005fproducer_005f0 = new de.laures.cewolf.taglib.tags.ProducerTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(this._jsp_annotationprocessor,_jspx_th_cewolf_005fproducer_005f0);
    _jspx_th_cewolf_005fproducer_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fproducer_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fdata_005f0);
    // Must equal the page-scope key barData set in _jspService.
    _jspx_th_cewolf_005fproducer_005f0.setId("barData");
    _jspx_th_cewolf_005fproducer_005f0.doStartTag();
    if (_jspx_th_cewolf_005fproducer_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fproducer_005f0.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fproducer_005f0);
      return true;
    }
    _jspx_th_cewolf_005fproducer_005f0.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fproducer_005f0);
    return false;
  }

  /**
   * Attaches the page-scope post-processor to the chart; the body holds only whitespace.
   */
  private boolean _jspx_meth_cewolf_005fchartpostprocessor_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fchart_005f0, javax.servlet.jsp.PageContext _jspx_page_context)
                throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    de.laures.cewolf.taglib.tags.ChartPostProcessorTag _jspx_th_cewolf_005fchartpostprocessor_005f0 = new de.laures.cewolf.taglib.tags.ChartPostProcessorTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(this._jsp_annotationprocessor,_jspx_th_cewolf_005fchartpostprocessor_005f0);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fchart_005f0);
    // Must equal the page-scope key postbarProcessor.
    _jspx_th_cewolf_005fchartpostprocessor_005f0.setId("postbarProcessor");
    int _jspx_eval_cewolf_005fchartpostprocessor_005f0 = _jspx_th_cewolf_005fchartpostprocessor_005f0.doStartTag();
    if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_cewolf_005fchartpostprocessor_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_cewolf_005fchartpostprocessor_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_cewolf_005fchartpostprocessor_005f0.doInitBody();
      }
      do {
        out.write("\n                 ");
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
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fchartpostprocessor_005f0);
      return true;
    }
    _jspx_th_cewolf_005fchartpostprocessor_005f0.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fchartpostprocessor_005f0);
    return false;
  }

  /**
   * Writes the image map for the chart image, with its tooltips taken from the page-scope
   * generator.
   */
  private boolean _jspx_meth_cewolf_005fmap_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fimg_005f0, javax.servlet.jsp.PageContext _jspx_page_context)
                throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  cewolf:map
    de.laures.cewolf.taglib.tags.ChartMapTag _jspx_th_cewolf_005fmap_005f0 = new de.laures.cewolf.taglib.tags.ChartMapTag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(this._jsp_annotationprocessor,_jspx_th_cewolf_005fmap_005f0);
    _jspx_th_cewolf_005fmap_005f0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_005fmap_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fimg_005f0);
    // Must equal the page-scope key tool set in _jspService.
    _jspx_th_cewolf_005fmap_005f0.setTooltipgeneratorid("tool");
    _jspx_th_cewolf_005fmap_005f0.doStartTag();
    if (_jspx_th_cewolf_005fmap_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_005fmap_005f0.release();
      org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fmap_005f0);
      return true;
    }
    _jspx_th_cewolf_005fmap_005f0.release();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(this._jsp_annotationprocessor,_jspx_th_cewolf_005fmap_005f0);
    return false;
  }
}
