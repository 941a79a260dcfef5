/*
 * Renders an HTML table that shows how many devices are not backed up and how many are backed up,
 * each label as a clickable link, next to a 3D pie chart drawn with Cewolf tags. _jspService reads
 * the view context, the GRAPH_MAP request attribute and several request parameters. It then stores
 * a dataset producer, a tooltip generator, a link generator and a chart post-processor in the page
 * context under fixed names. The chart, data, producer, post-processor, img and map tags look
 * those objects up by the same names, so the attributes must be set before the tags run. Each
 * private _jspx_meth helper runs one nested tag and returns true when the rest of the page must be
 * skipped.
 */
package org.apache.jsp.jsp.report;

import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.ncm.plugin.util.GenUtil;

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

import java.util.HashMap;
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
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.AnnotationHelper;
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public final class BackupDetailsGraph_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared by every request; it hands out and takes back the PageContext used in _jspService.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Lists the included fragment this page depends on; getDependants returns this list.
   */
  private static java.util.List _jspx_dependants;

  static {
    _jspx_dependants = new java.util.ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  /**
   * Both fields are set once in _jspInit and read on every request; the annotation processor is
   * passed to each tag's postConstruct and preDestroy calls.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // Reads the processor from a servlet context attribute keyed by its class name; if that
    // attribute is absent the field stays null.
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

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
      // Asks for a session (true), an 8192-character output buffer and auto-flush, so markup
      // written below is buffered until the buffer fills or the page ends.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;
      
      // Reading the request attribute
      
      out.write("\n \n\n");
 	// Requires a VIEW_CTX request attribute; without it getUniqueId throws. The unique id becomes
 	// part of both chart ids built below.
 	com.adventnet.client.view.web.ViewContext viewctx=(com.adventnet.client.view.web.ViewContext)request.getAttribute("VIEW_CTX");
	String content_id     = viewctx.getUniqueId();
	String THEME_DIR = (String)request.getAttribute("THEME_DIR");
	String ref_id = viewctx.getReferenceId();
	// PERSONALIZE=TRUE or FALSE is copied into the session; any other value or a missing parameter
	// leaves the session attribute unchanged.
	if(request.getParameter("PERSONALIZE")!=null && request.getParameter("PERSONALIZE").equals("TRUE"))
	session.setAttribute("PERSONALIZE","TRUE");
	if(request.getParameter("PERSONALIZE")!=null && request.getParameter("PERSONALIZE").equals("FALSE"))	
	session.setAttribute("PERSONALIZE","FALSE");
	
      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");

	String link_gen_value = null;
	// GRAPH_MAP must be present and must hold PIE_DATASET and LINK_GENERATOR entries; the dataset
	// is read without a null check when the counts are printed.
	HashMap graphMap = (HashMap) request.getAttribute("GRAPH_MAP");
	String cusViewName = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");		

	// the view name ends up inside a javascript string of an onclick attribute
	String reqParams = "CUSTOMIZE_DATA_VIEWNAME="+(cusViewName != null ? java.net.URLEncoder.encode(cusViewName, "UTF-8") : cusViewName)+"&LOAD_VIEW=BackupDetailsView";
	String reqParamsLink = " ";
	
	// Boolean.parseBoolean yields true only for "true" in any letter case; an unset property gives
	// false, so the widget URL below is built by default.
	boolean isStandAlone = Boolean.parseBoolean(System.getProperty ("check.ncm.standalone"));	
	
	DefaultPieDataset data = (DefaultPieDataset) graphMap.get("PIE_DATASET");
	LinkGenerator linkGenerator =  (LinkGenerator) graphMap.get("LINK_GENERATOR");
	// Turns the two pie labels into longer device captions for the image map; any other key is
	// returned as its own text. An exception from the I18N lookups inside the try also falls back
	// to the key text, but the String cast sits outside the try, so a key that is not a String
	// still throws.
	PieToolTipGenerator tooltipgen = new PieToolTipGenerator() 
	{
		public String generateToolTip(PieDataset dataset,Comparable key,int pieIndex)  
		{
			String keyStr = (String) key;
			try{

			if(keyStr.equals(I18N.getMsg("ncm.Util.GraphUtil.Backed_Up"))){
					return I18N.getMsg("jsp.commonstr.DevicesBackedUp");
			}
			else if(keyStr.equals(I18N.getMsg("ncm.Util.GraphUtil.Not_Backed_Up"))){
					return I18N.getMsg("jsp.commonstr.DevicesNotBackedUp");
			}
			else
				return key + "";
			}
			catch(Exception ex)
			{}
			return key+"";
		   }
	};
	
	// Hands the same dataset from GRAPH_MAP to the chart on every call, whatever parameters are
	// passed.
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
		// Returning true on every call marks any earlier dataset as expired, so Cewolf asks
		// produceDataset again rather than reusing an older result.
		public boolean hasExpired( Map params, java.util.Date since )
		{
			return true;
		}
	};
	// For a unique id of "c12" this gives "Pie3DChart_c12_glink"; the map tag finds the link
	// generator by this exact page attribute name.
	link_gen_value = "Pie3DChart_"+content_id+"_glink";
	pageContext.setAttribute(link_gen_value,linkGenerator);
	
	// Local class so it can read the dataset from the enclosing method; Cewolf calls processChart
	// after building the chart.
	class PieColorChanger implements ChartPostProcessor
	{
		public void processChart( Object chart, Map params )
		{
			try
			{
				// GraphUtil applies the settings of the backup status pie graph to the chart.

				GraphUtil util = new GraphUtil();

				// The dataset is placed in the tag parameters under PIEDATASET before GraphUtil is
				// called, which is how GraphUtil gets the slice data for the named graph settings.
				params.put("PIEDATASET",data);
				util.processPieChart(chart,params,"BackupStatus_PIE_GRAPH");
			}
			catch(Exception e)
			{
				// Any failure while styling is printed and swallowed, so the chart still renders
				// with its default look.
				System.out.println(" Stack Trace "+e);
			}
		}
	}
	// These three names must match the ids given to the post-processor tag ("postProcessor"), the
	// map tag ("tool") and the producer tag ("pieData").
	pageContext.setAttribute("postProcessor",new PieColorChanger());
	pageContext.setAttribute("tool",tooltipgen);
	pageContext.setAttribute("pieData",pieData);

	
	boolean isReportContext = false;
	isReportContext = (new Boolean(request.getParameter("HOME"))).booleanValue();
	
	// The chart tag and the img tag both use this id, which ties the rendered image to the chart
	// defined just above it.
	String id_value = "Pie3DChart_"+content_id;

      out.write("\n\n   \n\n<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"0\">\n    <tr>\n      <td class=\"reportseparator\" width=\"50%\">\n\t<table width=\"90%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n          \n          <tr>\n            ");

			String bkdUpLink ="";
			String notBkdUpLink ="";
			String protocol;
			String opmWidgetLinkUrl=null;
			GenUtil genUtil = GenUtil.getInstance();

			if(!isStandAlone) {
				protocol = genUtil.getProperty("OPM_PROTOCOL");
				opmWidgetLinkUrl = protocol+"://"+request.getServerName()+":"+genUtil.getProperty("WEBSERVER_PORT");
			}
			
			// True only when OPMWIDGETS is exactly "TRUE"; the parameter is case-sensitive here.
			boolean isOPMWidgets = (request.getParameter("OPMWIDGETS")!=null) && (request.getParameter("OPMWIDGETS").equals("TRUE"));
			
			reqParamsLink = reqParams+"&BACKUP_TYPE=NOTBACKEDUP&SELECTEDVIEW=NotBackedupTableView";
			// The parameter string is placed inside single quotes in a JavaScript call, which
			// loads NCMGraphLinkDetailsView into the default content area with the chosen backup
			// type and table view.
			notBkdUpLink = "javascript:addViewWithParamsToCA('NCMGraphLinkDetailsView','NCMGraphLinkDetailsView','DEFAULTCONTENTAREA','"+reqParamsLink+"','NCMGraphLinkDetailsView');";
			if(isOPMWidgets){
				// In widget mode the click navigates the parent window to the module page instead
				// of loading a view in place.
				notBkdUpLink = "javascript:window.parent.location.href='"+opmWidgetLinkUrl+"/NCMModule.do?selectedTab=Network&linkSrc=notbackedupselected'";
			}
			
		
      out.write("\n            <td width=\"15\" height=\"30\" class=\"conflictimagecss\"></td>\n            <td height=\"30\" nowrap style=\"padding-left:2px;\"><a  style=\"text-decoration: none; cursor: pointer\" onclick=\"");
      out.print(notBkdUpLink);
      out.write('"');
      out.write('>');
      out.write(' ');
      out.print(I18N.getMsg("jsp.commonstr.DevicesNotBackedUp"));
      out.write("</a></td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      // The stored value must be a Double or the cast throws; intValue cuts off any fraction, so
      // 7.9 is printed as 7.
      out.print(((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Backup_failure"))).intValue());
      out.write("</td>\n          </tr>\n          <tr>\n              ");

				// Same pattern as the first row, with BACKEDUP and BackedupTableView selected.
				reqParamsLink = reqParams+"&BACKUP_TYPE=BACKEDUP&SELECTEDVIEW=BackedupTableView" ;
				bkdUpLink = "javascript:addViewWithParamsToCA('NCMGraphLinkDetailsView','NCMGraphLinkDetailsView','DEFAULTCONTENTAREA','"+reqParamsLink+"','NCMGraphLinkDetailsView');";
				if(isOPMWidgets){
					bkdUpLink = "javascript:window.parent.location.href='"+opmWidgetLinkUrl+"/NCMModule.do?selectedTab=Network&linkSrc=backedupselected'";
				}
		
      out.write("\n            <td width=\"15\" height=\"30\" class=\"unchangedimagecss\"></td>\n            <td height=\"30\" nowrap style=\"padding-left:2px;\"> <a style=\"text-decoration: none; cursor: pointer\" onclick=\"");
      out.print(bkdUpLink);
      out.write("\" onclick=\"");
      out.print(bkdUpLink);
      out.write('"');
      out.write('>');
      out.write(' ');
      out.print(I18N.getMsg("jsp.commonstr.DevicesBackedUp"));
      out.write(" </a>\n\t\t    </td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      // Reads the slice under the Backup_success label, converted the same way as the first count.
      out.print(((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Backup_success"))).intValue());
      out.write("</td>\n          </tr>      \n               \n        </table>\n      </td>\n      <td align=\"center\">\n\t    ");
      //  cewolf:chart
      SimpleChartTag _jspx_th_cewolf_chart_0 = new SimpleChartTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_chart_0);
      _jspx_th_cewolf_chart_0.setPageContext(_jspx_page_context);
      _jspx_th_cewolf_chart_0.setParent(null);
      _jspx_th_cewolf_chart_0.setId(id_value );
      // Creates the chart under id_value as a 3D pie; the nested tags in its body supply the
      // background colour, the data and the post-processor.
      _jspx_th_cewolf_chart_0.setType("pie3D");
      int _jspx_eval_cewolf_chart_0 = _jspx_th_cewolf_chart_0.doStartTag();
      if (_jspx_eval_cewolf_chart_0 != Tag.SKIP_BODY) {
        do {
          out.write("\n\t\t");
          // Each helper returns true only when its tag's doEndTag returned SKIP_PAGE, in which
          // case the rest of the page is abandoned.
          if (_jspx_meth_cewolf_colorpaint_0(_jspx_th_cewolf_chart_0, _jspx_page_context))
            return;
          out.write("\n\t\t");
          if (_jspx_meth_cewolf_data_0(_jspx_th_cewolf_chart_0, _jspx_page_context))
            return;
          out.write("\n\t\t");
          if (_jspx_meth_cewolf_chartpostprocessor_0(_jspx_th_cewolf_chart_0, _jspx_page_context))
            return;
          out.write("\n\t    ");
          // The body is written again for as long as doAfterBody returns EVAL_BODY_AGAIN.
          int evalDoAfterBody = _jspx_th_cewolf_chart_0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      // Each tag is released and given to preDestroy on both paths, whether the page stops here or
      // carries on.
      if (_jspx_th_cewolf_chart_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_cewolf_chart_0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_chart_0);
        return;
      }
      _jspx_th_cewolf_chart_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_chart_0);
      out.write("\n\n\t    ");
      //  cewolf:img
      ChartImgTag _jspx_th_cewolf_img_0 = new ChartImgTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_img_0);
      _jspx_th_cewolf_img_0.setPageContext(_jspx_page_context);
      _jspx_th_cewolf_img_0.setParent(null);
      _jspx_th_cewolf_img_0.setChartid(id_value );
      // Draws the chart named by id_value through the /cewolf renderer as a 303 by 180 pixel image
      // with no border.
      _jspx_th_cewolf_img_0.setRenderer("/cewolf");
      _jspx_th_cewolf_img_0.setWidth(303);
      _jspx_th_cewolf_img_0.setHeight(180);
      _jspx_th_cewolf_img_0.setBorder(0);
      int _jspx_eval_cewolf_img_0 = _jspx_th_cewolf_img_0.doStartTag();
      if (_jspx_eval_cewolf_img_0 != Tag.SKIP_BODY) {
        if (_jspx_eval_cewolf_img_0 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_cewolf_img_0.setBodyContent((BodyContent) out);
          _jspx_th_cewolf_img_0.doInitBody();
        }
        do {
          out.write("\n\t\t");
          //  cewolf:map
          ChartMapTag _jspx_th_cewolf_map_0 = new ChartMapTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_map_0);
          _jspx_th_cewolf_map_0.setPageContext(_jspx_page_context);
          _jspx_th_cewolf_map_0.setParent(_jspx_th_cewolf_img_0);
          _jspx_th_cewolf_map_0.setLinkgeneratorid(link_gen_value);
          _jspx_th_cewolf_map_0.setTooltipgeneratorid("tool");
          int _jspx_eval_cewolf_map_0 = _jspx_th_cewolf_map_0.doStartTag();
          if (_jspx_th_cewolf_map_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_th_cewolf_map_0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_map_0);
            return;
          }
          _jspx_th_cewolf_map_0.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_map_0);
          out.write("\n\t    ");
          int evalDoAfterBody = _jspx_th_cewolf_img_0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_cewolf_img_0 != Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_cewolf_img_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_cewolf_img_0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_img_0);
        return;
      }
      _jspx_th_cewolf_img_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_img_0);
      out.write("\n      </td>\n    </tr>\n</table>\n\n\n\n   \n\n\n\n\n\n");
    } catch (Throwable t) {
      // SkipPageException only ends the page early; any other error clears the buffered output and
      // is handed to the page context's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit path, including the early returns after SKIP_PAGE, so the page context
      // is handed back to the factory each time.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Sets white (#FFFFFF) as the colour on the enclosing chart tag; returns true only if the tag's
   * end asks to skip the rest of the page.
   */
  private boolean _jspx_meth_cewolf_colorpaint_0(JspTag _jspx_th_cewolf_chart_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:colorpaint
    ColorTag _jspx_th_cewolf_colorpaint_0 = new ColorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_colorpaint_0);
    _jspx_th_cewolf_colorpaint_0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_colorpaint_0.setParent((Tag) _jspx_th_cewolf_chart_0);
    _jspx_th_cewolf_colorpaint_0.setColor("#FFFFFF");
    int _jspx_eval_cewolf_colorpaint_0 = _jspx_th_cewolf_colorpaint_0.doStartTag();
    if (_jspx_th_cewolf_colorpaint_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_colorpaint_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_colorpaint_0);
      return true;
    }
    _jspx_th_cewolf_colorpaint_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_colorpaint_0);
    return false;
  }

  /**
   * Wraps the producer tag; a true result from the producer helper is passed upward at once so the
   * chart body stops as well.
   */
  private boolean _jspx_meth_cewolf_data_0(JspTag _jspx_th_cewolf_chart_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    DataTag _jspx_th_cewolf_data_0 = new DataTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_data_0);
    _jspx_th_cewolf_data_0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_data_0.setParent((Tag) _jspx_th_cewolf_chart_0);
    int _jspx_eval_cewolf_data_0 = _jspx_th_cewolf_data_0.doStartTag();
    if (_jspx_eval_cewolf_data_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n\t\t    ");
        if (_jspx_meth_cewolf_producer_0(_jspx_th_cewolf_data_0, _jspx_page_context))
          return true;
        out.write("\n\t\t");
        int evalDoAfterBody = _jspx_th_cewolf_data_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_cewolf_data_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_data_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_data_0);
      return true;
    }
    _jspx_th_cewolf_data_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_data_0);
    return false;
  }

  /**
   * The id "pieData" names the page attribute holding the DatasetProducer that was set in
   * _jspService before the chart tag ran.
   */
  private boolean _jspx_meth_cewolf_producer_0(JspTag _jspx_th_cewolf_data_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    ProducerTag _jspx_th_cewolf_producer_0 = new ProducerTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_producer_0);
    _jspx_th_cewolf_producer_0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_producer_0.setParent((Tag) _jspx_th_cewolf_data_0);
    _jspx_th_cewolf_producer_0.setId("pieData");
    int _jspx_eval_cewolf_producer_0 = _jspx_th_cewolf_producer_0.doStartTag();
    if (_jspx_th_cewolf_producer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_producer_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_producer_0);
      return true;
    }
    _jspx_th_cewolf_producer_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_producer_0);
    return false;
  }

  /**
   * The id "postProcessor" names the PieColorChanger page attribute; the tag body holds only
   * whitespace, so the body loop writes nothing else.
   */
  private boolean _jspx_meth_cewolf_chartpostprocessor_0(JspTag _jspx_th_cewolf_chart_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    ChartPostProcessorTag _jspx_th_cewolf_chartpostprocessor_0 = new ChartPostProcessorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_chartpostprocessor_0);
    _jspx_th_cewolf_chartpostprocessor_0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_chartpostprocessor_0.setParent((Tag) _jspx_th_cewolf_chart_0);
    _jspx_th_cewolf_chartpostprocessor_0.setId("postProcessor");
    int _jspx_eval_cewolf_chartpostprocessor_0 = _jspx_th_cewolf_chartpostprocessor_0.doStartTag();
    if (_jspx_eval_cewolf_chartpostprocessor_0 != Tag.SKIP_BODY) {
      if (_jspx_eval_cewolf_chartpostprocessor_0 != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_cewolf_chartpostprocessor_0.setBodyContent((BodyContent) out);
        _jspx_th_cewolf_chartpostprocessor_0.doInitBody();
      }
      do {
        out.write("\n\t\t");
        int evalDoAfterBody = _jspx_th_cewolf_chartpostprocessor_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_cewolf_chartpostprocessor_0 != Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    if (_jspx_th_cewolf_chartpostprocessor_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_cewolf_chartpostprocessor_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_chartpostprocessor_0);
      return true;
    }
    _jspx_th_cewolf_chartpostprocessor_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_chartpostprocessor_0);
    return false;
  }
}
