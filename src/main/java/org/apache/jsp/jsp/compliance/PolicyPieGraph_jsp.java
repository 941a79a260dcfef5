/*
 * Renders a 3D pie chart of compliance results as an HTML table cell, using cewolf tags over a
 * JFreeChart dataset read from the request attribute named by the view name plus "_DATA".
 * _jspService reads the view context and builds a dataset producer, a color post-processor, a
 * section link generator and a tooltip generator. It stores each of these in page scope under the
 * ids that the data, post-processor and map tags later look up, so every attribute must be set
 * before its tag runs. The chart tag and the image tag share one chart id built from the view's
 * unique id. On a report request the image map carries tooltips only; otherwise each pie section
 * also links to a details dialog.
 */
package org.apache.jsp.jsp.compliance;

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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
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
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public final class PolicyPieGraph_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static List _jspx_dependants;

  static {
    // Lists the included fragment and the cewolf tag library that this page depends on, returned
    // by getDependants so the container can tell when the page's inputs change.
    _jspx_dependants = new ArrayList(2);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
    _jspx_dependants.add("/WEB-INF/cewolf.tld");
  }

  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    // Both values come from the servlet context once per instance; the annotation processor is
    // passed to every AnnotationHelper call around the tag objects below.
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
      // No error page URL, a session is required, an 8192-byte buffer with autoflush; the buffer
      // is what lets the catch block below discard partial output.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
  
// VIEW_CTX must be present: if it is null, getUniqueId throws and the catch at the end of this
// method handles the failure.
ViewContext vc=(ViewContext)request.getAttribute("VIEW_CTX");
String uniqueId=vc.getUniqueId();
String themedir=(String) request.getAttribute("THEME_DIR");
vc.getReferenceId();

// Only the exact, case-sensitive values TRUE and FALSE change the session flag; any other value or
// no parameter leaves it as it was.
if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")){
	session.setAttribute("PERSONALIZE", "TRUE");
}

if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")){
	session.setAttribute("PERSONALIZE", "FALSE");
}   

      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
 
String viewname = vc.getModel().getViewName();
// The attribute name is the view name with "_DATA" appended, so a view named PolicyView reads
// PolicyView_DATA; if nothing is stored, data is null and the producer hands null to the chart.
DefaultPieDataset data = (DefaultPieDataset) request.getAttribute(viewname+"_DATA");

// Wraps the request's dataset for the data and producer tags, which find it through the page
// attribute pieDataPolicy set below.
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

	// Always reports the dataset as expired, so a cached copy is never treated as current and each
	// render asks produceDataset again.
	public boolean hasExpired(Map params, Date since)
	{
		return true;
	}
};

 // Post-processor that hands the finished chart, together with this request's dataset, to
 // GraphUtil for compliance-specific styling.
 class ColorChanger implements ChartPostProcessor
{
	public void processChart(Object chart, Map params)
	{
		try
		{
			GraphUtil util = new GraphUtil();
			 // The dataset is added to the chart parameters under PIEDATASET so
			 // processCompliancePieChart can read it next to the chart object.
			 params.put("PIEDATASET",data);
			 util.processCompliancePieChart(chart, params);
		}
		catch(Exception e)
		{
			// Any failure during styling is printed and swallowed, so the chart still renders with
			// its default appearance.
			System.out.println(" Stack Trace "+e);
		}
	}
}
 
// These page attribute names must match the ids given to the post-processor and producer tags
// further down.
pageContext.setAttribute("postProcessorPolicy",new ColorChanger());
pageContext.setAttribute("pieDataPolicy",pieData);

// A policy id selects the per-policy link target; without one the links fall back to the
// device-group view and parameter.
String compPolicyId = request.getParameter("COMPPOLICY_ID");
String devicegroupId = request.getParameter("DEVICE_GROUP_ID");

PieSectionLinkGenerator linkGenerator = 
	new PieSectionLinkGenerator()
	{
		// Builds the javascript link for each pie section; the section key's text is sent as
		// GRAPH_FILTER and also chooses the dialog title.
		GLinkGenerator link = new GLinkGenerator();
		public String generateLink(Object dataset, Object sectionKey)
		{
			String title = "";
			String reqParams = "";
			String linkViewName = "NCMPolicyChartDetailsView";
			String graphSection = sectionKey.toString();
			try
			{
				// Example: section Compliant and policy id 42 give
				// GRAPH_FILTER=Compliant&COMPPOLICY_ID=42 with the DevicesCompliant title and the
				// NCMPolicyChartDetailsView target.
				if(compPolicyId != null)
				{
					reqParams = "GRAPH_FILTER="+graphSection +"&COMPPOLICY_ID="+URLEncoder.encode(compPolicyId, "UTF-8");
					// The key is compared with localized labels, so the chart's section keys must
					// come from the same I18N messages; any key matching neither label gets the
					// no-data title.
					if(graphSection.equals(I18N.getMsg("jsp.commonstr.Compliant")))
					{
						title = I18N.getMsg("jsp.compliance.PolicyPieGraph.DevicesCompliant");
					}
					else if(graphSection.equals(I18N.getMsg("jsp.commonstr.Violation")))
					{
						title = I18N.getMsg("jsp.compliance.PolicyPieGraph.DevicesViolatingPolicy");
					}
					else
					{
						title = I18N.getMsg("jsp.compliance.PolicyPieGraph.DevicesWithNoData");
					}
				}
				else
				{
					// When the device group id is also null, the ternary yields null and string
					// concatenation writes the text null into the parameter.
					reqParams = "GRAPH_FILTER="+graphSection +"&DEVICE_GROUP_ID="+(devicegroupId == null ? null : URLEncoder.encode(devicegroupId, "UTF-8"));
					if(graphSection.equals(I18N.getMsg("jsp.commonstr.Compliant")))
					{
						title = I18N.getMsg("jsp.commonstr.CompliantDevices");
					}
					else if(graphSection.equals(I18N.getMsg("jsp.commonstr.Violation")))
					{
						title = I18N.getMsg("jsp.commonstr.DevicesWithViolations");
					}
					else
					{
						title = I18N.getMsg("jsp.compliance.PolicyPieGraph.DevicesWithNoCompliance");
					}
					
					// The target view changes only in this branch; the policy branch keeps the
					// default set above.
					linkViewName = "NCMDGCompChartDetailsView";
				}
			}
			catch(Exception e)
			{
				// If a lookup throws, the link is still built from whatever reqParams and title
				// held when the exception occurred, possibly empty strings.
				System.out.println(" Issue in getting key from resourcebundle ");
			}
			// Example result:
			// javascript:showURLInDialog('NCMPolicyChartDetailsView.cc?GRAPH_FILTER=Compliant&COMPPOLICY_ID=42','width=900,modal=no,title=...')
			// with the chosen title in place of the dots.
			return "javascript:showURLInDialog('"+linkViewName+".cc?"+reqParams+"','width=900,modal=no,title="+title+"')";
		}
	};
	
	// Tooltip text is a localized label plus the section's value as a whole number.
	PieToolTipGenerator tooltipgen = new PieToolTipGenerator()
	{
		public String generateToolTip(PieDataset dataset,Comparable key, int pieIndex)
		{
			try {
			// The value is looked up by section index and truncated, so 12.7 shows as (12); the
			// cast requires the chart's dataset to be a DefaultPieDataset.
			int value = ((DefaultPieDataset)dataset).getValue(pieIndex).intValue(); 
			if(key.equals(I18N.getMsg("jsp.commonstr.Compliant")))
				return I18N.getMsg("jsp.compliance.PolicyPieGraph.CompliantDeviceCount")+"("+value+")";
			else if(key.equals(I18N.getMsg("jsp.commonstr.Violation")))
				return I18N.getMsg("jsp.commonstr.DevicesWithViolations")+"("+value+")";
			else
				return I18N.getMsg("jsp.compliance.PolicyPieGraph.ComplianceDataNotAvailable", new Object[]{value});
			}catch(Exception ex) {
					// Any failure, including a failed cast or message lookup, yields an empty
					// tooltip instead of stopping the page.
					System.out.println(" Issue in getting value from ResourceBundle "); return "";}
		}
	};
// Stored as tool, the id both map variants below pass as their tooltip generator.
pageContext.setAttribute("tool",tooltipgen);
        
      out.write("\n\n");
      out.write("<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"0\" class=\"rptTable\">\n");
      out.write("    <tr>\n");
      out.write("        <td align=\"center\">\n");
// Prefixing the view's unique id keeps chart ids distinct when several of these views share a
// page; the image tag must use the same id to show this chart.
String id_value="conflictPie3DChart_" + uniqueId;
String link_gen_value="conflictPie3DChart_" + uniqueId + "_glink";
      out.write("\n            ");
      //  cewolf:chart
      SimpleChartTag _jspx_th_cewolf_chart_0 = new SimpleChartTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_chart_0);
      _jspx_th_cewolf_chart_0.setPageContext(_jspx_page_context);
      _jspx_th_cewolf_chart_0.setParent(null);
      _jspx_th_cewolf_chart_0.setId(id_value);
      _jspx_th_cewolf_chart_0.setType("pie3D");
      // Each tag follows the same lifecycle: doStartTag, the body repeated while doAfterBody
      // returns EVAL_BODY_AGAIN, then doEndTag, where SKIP_PAGE releases the tag and ends the
      // request at once.
      int _jspx_eval_cewolf_chart_0 = _jspx_th_cewolf_chart_0.doStartTag();
      if (_jspx_eval_cewolf_chart_0 != Tag.SKIP_BODY) {
        do {
          out.write("\n                ");
          //  cewolf:colorpaint
          ColorTag _jspx_th_cewolf_colorpaint_0 = new ColorTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_colorpaint_0);
          _jspx_th_cewolf_colorpaint_0.setPageContext(_jspx_page_context);
          _jspx_th_cewolf_colorpaint_0.setParent(_jspx_th_cewolf_chart_0);
          // White chart background paint, set as a child of the chart tag.
          _jspx_th_cewolf_colorpaint_0.setColor("#FFFFFF");
          _jspx_th_cewolf_colorpaint_0.doStartTag();
          if (_jspx_th_cewolf_colorpaint_0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_th_cewolf_colorpaint_0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_colorpaint_0);
            return;
          }
          _jspx_th_cewolf_colorpaint_0.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_colorpaint_0);
          out.write("\n                ");
          //  cewolf:data
          DataTag _jspx_th_cewolf_data_0 = new DataTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_data_0);
          _jspx_th_cewolf_data_0.setPageContext(_jspx_page_context);
          _jspx_th_cewolf_data_0.setParent(_jspx_th_cewolf_chart_0);
          int _jspx_eval_cewolf_data_0 = _jspx_th_cewolf_data_0.doStartTag();
          if (_jspx_eval_cewolf_data_0 != Tag.SKIP_BODY) {
            do {
              out.write("\n                    ");
              //  cewolf:producer
              ProducerTag _jspx_th_cewolf_producer_0 = new ProducerTag();
              AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_producer_0);
              _jspx_th_cewolf_producer_0.setPageContext(_jspx_page_context);
              _jspx_th_cewolf_producer_0.setParent(_jspx_th_cewolf_data_0);
              // The id names the page attribute holding the dataset producer set earlier.
              _jspx_th_cewolf_producer_0.setId("pieDataPolicy");
              _jspx_th_cewolf_producer_0.doStartTag();
              if (_jspx_th_cewolf_producer_0.doEndTag() == Tag.SKIP_PAGE) {
                _jspx_th_cewolf_producer_0.release();
                AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_producer_0);
                return;
              }
              _jspx_th_cewolf_producer_0.release();
              AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_producer_0);
              out.write("\n                ");
              int evalDoAfterBody = _jspx_th_cewolf_data_0.doAfterBody();
              if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
          }
          if (_jspx_th_cewolf_data_0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_th_cewolf_data_0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_data_0);
            return;
          }
          _jspx_th_cewolf_data_0.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_data_0);
          out.write("\n                ");
          //  cewolf:chartpostprocessor
          ChartPostProcessorTag _jspx_th_cewolf_postprocessor_0 = new ChartPostProcessorTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_postprocessor_0);
          _jspx_th_cewolf_postprocessor_0.setPageContext(_jspx_page_context);
          _jspx_th_cewolf_postprocessor_0.setParent(_jspx_th_cewolf_chart_0);
          // The id names the ColorChanger stored in page scope earlier.
          _jspx_th_cewolf_postprocessor_0.setId("postProcessorPolicy");
          int _jspx_eval_cewolf_postprocessor_0 = _jspx_th_cewolf_postprocessor_0.doStartTag();
          if (_jspx_eval_cewolf_postprocessor_0 != Tag.SKIP_BODY) {
            if (_jspx_eval_cewolf_postprocessor_0 != Tag.EVAL_BODY_INCLUDE) {
              // When the tag asks for a buffered body, output goes to a pushed BodyContent until
              // the matching popBody restores the outer writer.
              out = _jspx_page_context.pushBody();
              _jspx_th_cewolf_postprocessor_0.setBodyContent((BodyContent) out);
              _jspx_th_cewolf_postprocessor_0.doInitBody();
            }
            do {
              out.write("\n                ");
              int evalDoAfterBody = _jspx_th_cewolf_postprocessor_0.doAfterBody();
              if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
            if (_jspx_eval_cewolf_postprocessor_0 != Tag.EVAL_BODY_INCLUDE) {
              out = _jspx_page_context.popBody();
            }
          }
          if (_jspx_th_cewolf_postprocessor_0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_th_cewolf_postprocessor_0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_postprocessor_0);
            return;
          }
          _jspx_th_cewolf_postprocessor_0.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_postprocessor_0);
          out.write("\n            ");
          int evalDoAfterBody = _jspx_th_cewolf_chart_0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_cewolf_chart_0.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_cewolf_chart_0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_chart_0);
        return;
      }
      _jspx_th_cewolf_chart_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_chart_0);
      out.write("\n\n            ");
      //  cewolf:img
      ChartImgTag _jspx_th_cewolf_img_0 = new ChartImgTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_img_0);
      _jspx_th_cewolf_img_0.setPageContext(_jspx_page_context);
      _jspx_th_cewolf_img_0.setParent(null);
      // Displays the chart defined above by its shared id, through the /cewolf renderer path, as a
      // 300 by 180 image without a border.
      _jspx_th_cewolf_img_0.setChartid(id_value);
      _jspx_th_cewolf_img_0.setRenderer("/cewolf");
      _jspx_th_cewolf_img_0.setHeight(180);
      _jspx_th_cewolf_img_0.setWidth(300);
      _jspx_th_cewolf_img_0.setBorder(0);
      int _jspx_eval_cewolf_img_0 = _jspx_th_cewolf_img_0.doStartTag();
      if (_jspx_eval_cewolf_img_0 != Tag.SKIP_BODY) {
        if (_jspx_eval_cewolf_img_0 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_cewolf_img_0.setBodyContent((BodyContent) out);
          _jspx_th_cewolf_img_0.doInitBody();
        }
        do {
          out.write("\n                ");
          // Set inside the image body so the link generator exists in page scope before the map
          // tag below looks it up by this per-view name.
          pageContext.setAttribute(link_gen_value,linkGenerator);
          out.write("\n\n\t\t");
          // Boolean of a string is true only for true in any letter case; a missing parameter
          // counts as false and selects the linked map.
          boolean isReportPage = new Boolean(request.getParameter("REPORT_CALLED"));
          if (!isReportPage) {
            out.write("\n\n                ");
            //  cewolf:map with link generator
            ChartMapTag _jspx_th_cewolf_map_1 = new ChartMapTag();
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_map_1);
            _jspx_th_cewolf_map_1.setPageContext(_jspx_page_context);
            _jspx_th_cewolf_map_1.setParent(_jspx_th_cewolf_img_0);
            _jspx_th_cewolf_map_1.setTooltipgeneratorid("tool");
            _jspx_th_cewolf_map_1.setLinkgeneratorid(link_gen_value);
            _jspx_th_cewolf_map_1.doStartTag();
            if (_jspx_th_cewolf_map_1.doEndTag() == Tag.SKIP_PAGE) {
              _jspx_th_cewolf_map_1.release();
              AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_map_1);
              return;
            }
            _jspx_th_cewolf_map_1.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_map_1);
            out.write('\n');
          } else {
            out.write("\n\n                ");
            // Report requests get a map with tooltips only; a true result means the map tag asked
            // to skip the rest of the page.
            if (_jspx_meth_cewolf_map_0(_jspx_th_cewolf_img_0, _jspx_page_context))
              return;
            out.write('\n');
          }
          out.write("\n            ");
          int evalDoAfterBody = _jspx_th_cewolf_img_0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_cewolf_img_0 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_cewolf_img_0.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_cewolf_img_0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_img_0);
        return;
      }
      _jspx_th_cewolf_img_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_img_0);
      out.write("\n        </td>\n");
      out.write("    </tr>\n");
      out.write("</table>\n");
    } catch (Throwable t) {
      // SkipPageException ends the page quietly; other errors discard buffered output and go to
      // the page's exception handler.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit path, including the early returns after SKIP_PAGE.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  // Map for the report page: tooltips only, no section links
  private boolean _jspx_meth_cewolf_map_0(JspTag _jspx_th_cewolf_img_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    _jspx_page_context.getOut();
    //  cewolf:map
    ChartMapTag _jspx_th_cewolf_map_0 = new ChartMapTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_cewolf_map_0);
    _jspx_th_cewolf_map_0.setPageContext(_jspx_page_context);
    _jspx_th_cewolf_map_0.setParent((Tag) _jspx_th_cewolf_img_0);
    _jspx_th_cewolf_map_0.setTooltipgeneratorid("tool");
    _jspx_th_cewolf_map_0.doStartTag();
    if (_jspx_th_cewolf_map_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_cewolf_map_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_map_0);
      // True tells the caller to stop processing the page; false lets the image body continue.
      return true;
    }
    _jspx_th_cewolf_map_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_cewolf_map_0);
    return false;
  }
}
