/*
 * Renders an HTML report fragment with two rows of counts, devices marked and not marked
 * end-of-life, next to a 3D pie chart drawn by cewolf. _jspService reads a view context and a
 * GRAPH_MAP of chart inputs from request attributes. It wraps the pie dataset in a tooltip
 * generator, a dataset producer and a chart post-processor, and stores them as page attributes.
 * The cewolf chart, data, producer, post-processor, img and map tags then look those objects up by
 * name, so each attribute name must match the id given to its tag. Each helper method runs one
 * nested tag and returns true when the page must stop.
 */
package org.apache.jsp.jsp.report;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.ncm.plugin.util.GenUtil;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.LinkGenerator;
import de.laures.cewolf.tooltips.PieToolTipGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.AnnotationHelper;
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public final class EolNotEOLPieGraph_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Holds the path of the single included fragment this page depends on; it is filled once in the
   * static block and returned by getDependants.
   */
  private static java.util.List _jspx_dependants;

  static {
    _jspx_dependants = new ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Reports the included fragment list to the container through the JspSourceDependent interface.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Looks up the EL expression factory and the annotation processor from the servlet context.
   * AnnotationHelper receives the annotation processor before and after each tag is used, so this
   * must run before any request.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  // Escapes a value for a single-quoted JavaScript string inside an HTML attribute
  private static String escapeJs(String value) {
    // Null passes through unchanged, so a caller that concatenates the result gets the text
    // "null".
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      // Control characters below 0x20 and the seven listed characters become a four-character \xHH
      // escape with two lowercase hex digits. For example an apostrophe (code 0x27) becomes \x27,
      // so a view name a'b is written as a\x27b; every other character, including non-ASCII ones,
      // is copied as is.
      if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&') {
        escaped.append(String.format("\\x%02x", (int) c));
      } else {
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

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
      // Asks for a page context with a session and an 8192-character autoflush buffer. This is why
      // session below is non-null and why unflushed output can still be cleared in the catch
      // block.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');

	// The request must carry VIEW_CTX; without it the cast yields null and getUniqueId throws,
	// which lands in the catch block below. The unique id becomes part of the chart and
	// link-generator names.
	ViewContext vc = (ViewContext)request.getAttribute("VIEW_CTX");
	String viewName = vc.getUniqueId();
	String skin = (String)request.getAttribute("THEME_DIR");
	String baseName = vc.getReferenceId();
	
	// Only the exact values TRUE and FALSE change the session's PERSONALIZE flag; any other value,
	// or none, leaves the earlier session value in place.
	if(request.getParameter("PERSONALIZE")!=null && request.getParameter("PERSONALIZE").equals("TRUE") ){
		session.setAttribute("PERSONALIZE","TRUE");
	}
	if(request.getParameter("PERSONALIZE")!=null && request.getParameter("PERSONALIZE").equals("FALSE") ){
		session.setAttribute("PERSONALIZE","FALSE");
	}
out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");

        
	// GRAPH_MAP must be present with a DefaultPieDataset under PIE_DATASET. data is final because
	// the anonymous producer, the tooltip generator and the local post-processor class below
	// capture it.
	HashMap graphMap = (HashMap) request.getAttribute("GRAPH_MAP");
	final DefaultPieDataset data = (DefaultPieDataset)graphMap.get("PIE_DATASET");
	LinkGenerator linkGenerator = null;
	
	// The link generator is optional; when the key is absent linkGenerator stays null.
	if (graphMap.containsKey("LINK_GENERATOR"))
	{
		linkGenerator = (LinkGenerator)graphMap.get("LINK_GENERATOR");
	}

	// Unboxing needs a Long under DATA_IN_DEVICEGRP; a missing entry throws NullPointerException.
	long dataInGroup = (Long)graphMap.get("DATA_IN_DEVICEGRP");
	
	
     	

	
	// The check.ncm.standalone system property decides below whether a widget base URL is built;
	// parseBoolean treats an unset property as false.
	boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
	String cusViewName = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
	// Builds the query string shared by both legend links. The view name is escaped because it
	// ends up inside a single-quoted JavaScript argument in an onclick attribute. With
	// CUSTOMIZE_DATA_VIEWNAME absent the text becomes CUSTOMIZE_DATA_VIEWNAME=null.
	String reqParams = "CUSTOMIZE_DATA_VIEWNAME="+escapeJs(cusViewName)+"&LOAD_VIEW=EolNotEolDetailsView";
	
	
	 
	 		// Maps each pie slice key to hover text by comparing it with localized messages. The
	 		// MarkedEOL slice shows the DeviceEolReport message and the NotMarkedEOL1 slice shows
	 		// the NotMarkedEOL message. Any other key, or one whose lookup throws, falls back to
	 		// the key's own string form; the generator is stored under "tool", the id the map tag
	 		// uses.
	 		PieToolTipGenerator tooltipgen = new PieToolTipGenerator() {

				public String generateToolTip(PieDataset dataset, Comparable key, int index) { 
					String chartKey = (String)key;
			    
					try{
						   if(chartKey.equals(I18N.getMsg("ncm.ReportUtil.MarkedEOL"))){
							return new String (I18N.getMsg("ncm.mid.DeviceEolReport"));
					    	   } else if(chartKey.equals(I18N.getMsg("ncm.ReportUtil.NotMarkedEOL1"))){
							 return new String (I18N.getMsg("ncm.ReportUtil.NotMarkedEOL"));
					     	   }
					   }catch(Exception e){
					   	e.printStackTrace();
					   }
					
				 return (""+key ); 
				}
			};

			
			// Hands cewolf this request's dataset whatever parameters it passes. Because
			// hasExpired always returns true, every cached copy is reported stale. It is
			// registered under "pieData", the id the producer tag looks up.
			DatasetProducer pieData = new DatasetProducer() {
				public Object produceDataset(Map params) {
				  return data;
				}

				public String getProducerId() {
					return "PieDataProducer";
				}

				public boolean hasExpired(Map params, java.util.Date since) {
					return true;
				}
			};

		// For a view id such as V1 this yields Pie3DChart_V1_glink, the name the map tag gets as
		// its link generator id. Under the JSP API a null value removes the attribute, so without
		// LINK_GENERATOR nothing is registered under that name.
		String link_gen_value="Pie3DChart_" + viewName + "_glink";	
		pageContext.setAttribute(link_gen_value,linkGenerator);



		// Post-processes the rendered chart by putting this request's dataset into the cewolf
		// parameter map under PIEDATASET, then passing the chart to GraphUtil.processPieChart with
		// the EOLNOTEOL_PIE_GRAPH key. Exceptions are printed and swallowed, so a failure leaves
		// the chart as drawn.
		class PieColorChanger implements ChartPostProcessor {
			public void processChart(Object chart, Map params) {
				try {
					GraphUtil graphUtil = new GraphUtil();
					params.put("PIEDATASET",data);
					  graphUtil.processPieChart(chart, params,"EOLNOTEOL_PIE_GRAPH");
					
				}catch (Exception e) {
					System.out.println("Stack Trace "+e);
				}
			}
		}

		// These three attributes must be set before the chart tag runs, because its nested tags
		// resolve them by name from the page context.
		pageContext.setAttribute("postProcessor", new PieColorChanger());
	pageContext.setAttribute("tool",tooltipgen);
 	pageContext.setAttribute("pieData",pieData);
	

	// An absent HOME parameter is read as false; Boolean.valueOf gives true only for "true",
	// ignoring case.
	String opmHome = request.getParameter("HOME");

	if(opmHome == null) {
		opmHome = "false";
	}
	boolean isHome = Boolean.valueOf(opmHome).booleanValue();



	// Same prefix as link_gen_value without the suffix. The chart tag id and the img tag chartid
	// both use this name, which ties the image to the chart defined above it.
	String chart_name = "Pie3DChart_" + viewName; 
 
	

      out.write("\n\n\n\n\n<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"0\">\n    <tr>\n      <td class=\"reportseparator\" width=\"50%\">\n\t<table width=\"90%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n         \n          <tr>\n            ");

	
	GenUtil.getInstance();
	String opmWidgetLinkUrl = null;
	if(!isStandAlone) { 
		opmWidgetLinkUrl =  GenUtil.getProperty("OPM_PROTOCOL")+"://"+request.getServerName()+":"+GenUtil.getProperty("WEBSERVER_PORT"); 
	}
	// True only when OPMWIDGETS is exactly TRUE. It switches both legend links from opening a
	// detail view in the content area to moving the parent window to NCMModule.do.
	boolean isOPMWidgets = request.getParameter("OPMWIDGETS")!=null && request.getParameter("OPMWIDGETS").equals("TRUE")?true:false;
	String eolLink = null;
	// The SELECTEDVIEW value is the only difference between this link and the not-EOL link built
	// further down.
	String reqLinkParams = reqParams+"&IS_ADMIN_PAGE=true&SELECTEDVIEW=DeviceEOLReportHomeView" ;
	eolLink = "javascript:addViewWithParamsToCA('NCMGraphLinkDetailsView','NCMGraphLinkDetailsView','DEFAULTCONTENTAREA'"+",'"+reqLinkParams+"','NCMGraphLinkDetailsView');";
	if(isOPMWidgets) { 
		eolLink = "javascript:window.parent.location.href='"+opmWidgetLinkUrl+"/NCMModule.do?selectedTab=Network&linkSrc=eolselected'"; 
	
	} 
      out.write("\n            <td width=\"15\" height=\"30\" class=\"conflictimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\"><a  style=\"text-decoration: none;cursor: pointer \" onclick=\"");
      // Printed without HTML escaping into a double-quoted onclick attribute. The view name inside
      // was escaped earlier by escapeJs, which turns double quotes and ampersands into \x escapes.
      out.print(eolLink);
      out.write("\">");
      out.write(' ');
      out.print(I18N.getMsg("ncm.ReportUtil.MarkedEOL"));
      out.write("</a>\n\t\t    </td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      // Reads the slice stored under the MarkedEOL message. The cast requires Double values, and
      // intValue drops any fraction, so 12.0 prints 12.
      out.print(((Double)data.getValue(I18N.getMsg("ncm.ReportUtil.MarkedEOL"))).intValue());
      out.write("</td>\n          </tr>      \n          <tr>\n          ");
	String notEolLink = null;
	reqLinkParams = reqParams+"&IS_ADMIN_PAGE=true&SELECTEDVIEW=DeviceNOTEOLReportHomeView" ;
	notEolLink = "javascript:addViewWithParamsToCA('NCMGraphLinkDetailsView','NCMGraphLinkDetailsView','DEFAULTCONTENTAREA'"+",'"+reqLinkParams+"','NCMGraphLinkDetailsView');";
	if(isOPMWidgets) { 
		notEolLink = "javascript:window.parent.location.href='"+opmWidgetLinkUrl+"/NCMModule.do?selectedTab=Network&linkSrc=noteolselected'"; 
	
	} 

         
      out.write("\n          \n            <td width=\"15\" height=\"30\" class=\"changedimagecss\"></td>\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\"><a  style=\"text-decoration: none;cursor: pointer\" onclick=\"");
      out.print(notEolLink);
      out.write("\">");
      // The visible label uses the NotMarkedEOL message while the count reads the slice keyed by
      // NotMarkedEOL1. That is the key the tooltip generator maps to this same label.
      out.print(I18N.getMsg("ncm.ReportUtil.NotMarkedEOL"));
      out.write("</a></td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
      out.print(((Double)data.getValue(I18N.getMsg("ncm.ReportUtil.NotMarkedEOL1"))).intValue());
      out.write("</td>\n            \n            \n          </tr>\n        </table>\n      </td>\n      <td align=\"center\">\n\t    ");
      //  cewolf:chart
      de.laures.cewolf.taglib.tags.SimpleChartTag _jspx_th_cewolf_005fchart_005f0 = new de.laures.cewolf.taglib.tags.SimpleChartTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fchart_005f0);
      _jspx_th_cewolf_005fchart_005f0.setPageContext(_jspx_page_context);
      _jspx_th_cewolf_005fchart_005f0.setParent(null);
      // The pie3D chart's body runs the colorpaint, data and post-processor child tags in that
      // order. A true result from any of them means SKIP_PAGE was reached, so the service method
      // returns at once.
      _jspx_th_cewolf_005fchart_005f0.setId(chart_name);
      _jspx_th_cewolf_005fchart_005f0.setType("pie3D");
      int _jspx_eval_cewolf_005fchart_005f0 = _jspx_th_cewolf_005fchart_005f0.doStartTag();
      if (_jspx_eval_cewolf_005fchart_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        // Repeats the body for as long as doAfterBody asks for EVAL_BODY_AGAIN.
        do {
          out.write('\n');
          out.write('	');
          out.write('	');
          if (_jspx_meth_cewolf_005fcolorpaint_005f0(_jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
            return;
          out.write('\n');
          out.write('	');
          out.write('	');
          if (_jspx_meth_cewolf_005fdata_005f0(_jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
            return;
          out.write('\n');
          out.write('	');
          out.write('	');
          if (_jspx_meth_cewolf_005fchartpostprocessor_005f0(_jspx_th_cewolf_005fchart_005f0, _jspx_page_context))
            return;
          out.write("\n\t    ");
          int evalDoAfterBody = _jspx_th_cewolf_005fchart_005f0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      // SKIP_PAGE from doEndTag stops the rest of the page; the tag is still released and passed
      // to preDestroy before returning.
      if (_jspx_th_cewolf_005fchart_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_cewolf_005fchart_005f0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchart_005f0);
        return;
      }
      _jspx_th_cewolf_005fchart_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_005fchart_005f0);
      out.write("\n\n\t    ");
      //  cewolf:img
      de.laures.cewolf.taglib.tags.ChartImgTag _jspx_th_cewolf_005fimg_005f0 = new de.laures.cewolf.taglib.tags.ChartImgTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fimg_005f0);
      _jspx_th_cewolf_005fimg_005f0.setPageContext(_jspx_page_context);
      _jspx_th_cewolf_005fimg_005f0.setParent(null);
      // Must equal the chart tag id so the image refers to the chart just defined. The /cewolf
      // renderer path serves it at 303 by 180 pixels with no border.
      _jspx_th_cewolf_005fimg_005f0.setChartid(chart_name);
      _jspx_th_cewolf_005fimg_005f0.setRenderer("/cewolf");
      _jspx_th_cewolf_005fimg_005f0.setWidth(303);
      _jspx_th_cewolf_005fimg_005f0.setHeight(180);
      _jspx_th_cewolf_005fimg_005f0.setBorder(0);
      int _jspx_eval_cewolf_005fimg_005f0 = _jspx_th_cewolf_005fimg_005f0.doStartTag();
      if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        // When the tag asks for a buffered body, out is swapped for a BodyContent until popBody
        // restores it after the loop. With EVAL_BODY_INCLUDE the body writes straight to the page.
        if (_jspx_eval_cewolf_005fimg_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_cewolf_005fimg_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_cewolf_005fimg_005f0.doInitBody();
        }
        do {
          out.write('\n');
          out.write('	');
          out.write('	');
          //  cewolf:map
          de.laures.cewolf.taglib.tags.ChartMapTag _jspx_th_cewolf_005fmap_005f0 = new de.laures.cewolf.taglib.tags.ChartMapTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_005fmap_005f0);
          _jspx_th_cewolf_005fmap_005f0.setPageContext(_jspx_page_context);
          _jspx_th_cewolf_005fmap_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_cewolf_005fimg_005f0);
          // Links come from the generator stored under link_gen_value and hover text from the
          // "tool" attribute, both set on the page context before this tag runs.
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
          out.write("\n\t    ");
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
      out.write("\n      </td>\n    </tr>\n</table>                        \n            \n            ");
    } catch (java.lang.Throwable t) {
      // SkipPageException ends the page quietly. Other errors first discard output not yet
      // flushed, then go to the page context's error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after SKIP_PAGE, so the page context is
      // released for each request.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs the colorpaint child of the chart tag with color #FFFFFF. It returns true only when
   * doEndTag asks to skip the page, which tells the caller to stop.
   */
  private boolean _jspx_meth_cewolf_005fcolorpaint_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fchart_005f0, PageContext _jspx_page_context)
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
   * Runs the data child of the chart tag, whose body holds the producer tag. It returns true when
   * either the producer or this tag's doEndTag reports SKIP_PAGE.
   */
  private boolean _jspx_meth_cewolf_005fdata_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fchart_005f0, PageContext _jspx_page_context)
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
        out.write("\n\t\t    ");
        if (_jspx_meth_cewolf_005fproducer_005f0(_jspx_th_cewolf_005fdata_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        out.write('	');
        out.write('	');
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
   * Runs the producer tag with id pieData, which names the DatasetProducer page attribute set in
   * _jspService; it returns true on SKIP_PAGE.
   */
  private boolean _jspx_meth_cewolf_005fproducer_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fdata_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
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
   * Runs the post-processor tag with id postProcessor, which names the PieColorChanger page
   * attribute. Its body holds only whitespace, buffered into a BodyContent when the tag asks for
   * it, and the method returns true on SKIP_PAGE.
   */
  private boolean _jspx_meth_cewolf_005fchartpostprocessor_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_cewolf_005fchart_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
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
        out.write('\n');
        out.write('	');
        out.write('	');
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
