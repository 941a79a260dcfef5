/*
 * Renders a report tile that lists how many devices fall into the conflict, no-conflict and
 * not-backed-up groups, next to a 3D pie chart built with cewolf chart tags. _jspService reads the
 * view context and a GRAPH_MAP from request attributes. It wraps the map's pie dataset in a
 * tooltip generator, a dataset producer and a chart post-processor, and stores them and the link
 * generator as page attributes. It then writes the HTML table of counts from the same dataset and
 * runs one of two tag chains, simpleChart_0 or simpleChart_1, whose tags look those page
 * attributes up by name. The home-page chain turns the labels into links; the other chain writes
 * plain labels and a wider image.
 */
package org.apache.jsp.jsp.report;

import com.adventnet.client.view.web.ViewContext;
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

import java.io.IOException;
import java.net.URLEncoder;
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

public final class ConflictPieGraph_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Shared by every request: it hands out and releases the PageContext in _jspService, and
   * _jspInit gets the EL expression factory from it.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Holds the path of the included fragment, so the container can tell that this page depends on
   * it; getDependants returns this list.
   */
  private static List _jspx_dependants;

  static {
    _jspx_dependants = new ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  /**
   * Both fields are set once in _jspInit and only read after that, from _jspService and the tag
   * helper methods.
   */
  private ExpressionFactory _el_expressionfactory;
  /**
   * Looked up from a servlet-context attribute keyed by the AnnotationProcessor class name, then
   * passed to AnnotationHelper around the life of each tag instance.
   */
  private AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    // The container calls this once before it serves any request, so the fields below are ready
    // before _jspService runs.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Sets up the page context, builds the chart helpers and writes the table; the tag chain it
   * calls at the end reads the helpers back by attribute name.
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
      // Arguments in order: no error page URL, a session is needed, an 8192-byte output buffer,
      // and autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;
      
   out.write('\n');
// VIEW_CTX must be set on the request; without it the getUniqueId call throws before any markup is
// written.
ViewContext vct = (ViewContext)request.getAttribute("VIEW_CTX");
// uniqueid becomes the suffix of the chart id and of the link-generator attribute name, so each
// view instance gets its own chart names.
String uniqueid = vct.getUniqueId();
String themeDir  = (String)request.getAttribute("THEME_DIR");
String tileid = vct.getReferenceId();

// Only the exact values "TRUE" and "FALSE" change the session flag; a missing parameter or any
// other value leaves it as it was.
if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")){ //NO I18N
	session.setAttribute("PERSONALIZE","TRUE"); //NO I18N
}

if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")){ //NO I18N
	session.setAttribute("PERSONALIZE","FALSE");			//NO I18N
}
out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
// GRAPH_MAP must carry a DefaultPieDataset under PIE_DATASET and a LinkGenerator under
// LINK_GENERATOR. data is final because the anonymous classes and the local post-processor class
// below capture it.
HashMap graphMap = (HashMap)request.getAttribute("GRAPH_MAP");
final DefaultPieDataset data  = (DefaultPieDataset)graphMap.get("PIE_DATASET"); //NO I18N
LinkGenerator linkGenerator = (LinkGenerator)graphMap.get("LINK_GENERATOR"); //NO I18N
// Boolean.parseBoolean gives true only for "true", ignoring case, so an unset property means not
// standalone.
boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone")); //NO I18N

// When the parameter is absent, encodedCusViewName stays null and the concatenation below writes
// the text "null" into the query string.
String cusViewName =  request.getParameter("CUSTOMIZE_DATA_VIEWNAME");  //NO I18N;
// encoded so the value cannot break out of the generated javascript/HTML
String encodedCusViewName = cusViewName != null ? URLEncoder.encode(cusViewName, "UTF-8") : null; //NO I18N
// Worked example: the view name "My View" is encoded to "My+View", so reqParams becomes
// "CUSTOMIZE_DATA_VIEWNAME=My+View&LOAD_VIEW=ConflictDetailsView". Each category link below
// appends its own CONFLICT_TYPE and SELECTEDVIEW to this base.
String reqParams = "CUSTOMIZE_DATA_VIEWNAME="+encodedCusViewName+"&LOAD_VIEW=ConflictDetailsView";//NO I18N

    // Maps each pie section key to a longer description shown as that section's tooltip; the map
    // tag finds this generator through the page attribute "tool".
    PieToolTipGenerator tooltipgen = new  PieToolTipGenerator()
    {
    
	public String generateToolTip(PieDataset dataset , Comparable key, int pieIndex)
        {

		// The cast sits outside the try, so section keys must be Strings.
		String keyStr = (String) key;
               	
		try
		{
			// Matching is against the localized messages, so the dataset keys must come from the
			// same I18N messages in the same locale, or no branch matches.
			if(keyStr.equals(I18N.getMsg("ncm.Util.GraphUtil.No_Conflict")))
			{
				return I18N.getMsg("jsp.commonstr.DevicesWithoutConflict");
			}
			else if(keyStr.equals(I18N.getMsg("ncm.Util.GraphUtil.Conflict")))
			{
				return I18N.getMsg("jsp.commonstr.DevicesWithConflict");
			}
			else if(keyStr.equals(I18N.getMsg("ncm.Util.GraphUtil.Not_Backed_Up")))
			{
				return I18N.getMsg("jsp.commonstr.DevicesNotBackedUp");
			}				
		}catch(Exception e)
		{					
		}
		// Reached when no key matches or a message lookup throws; the tooltip is then the key's
		// own text.
		return ""+key;
	}

     };
    
    
    // Hands cewolf the dataset captured from GRAPH_MAP, the same object whose values the table
    // reads.
    DatasetProducer pieData = new DatasetProducer()
    {
	public Object produceDataset(Map map) {
	
		return  data;

	}

		// Fixed identifier of this producer; the page attribute that holds the producer is named
		// separately, "pieData".
		public String getProducerId() {
			return "PieDataProducer"; //NO I18N
		}


	public  boolean hasExpired(Map map, Date date) 
	{
					
			// Returns true on every check, so a cached dataset is never reported as still current.
			return true;
	}


    };


   
   // Example: uniqueid "42" gives the attribute name "Pie3DChart_42_glink". The map tag receives
   // this name through setLinkgeneratorid and finds the link generator under it.
   String link_gen_value = "Pie3DChart_"+uniqueid+"_glink"; //No i18n
   pageContext.setAttribute(link_gen_value, linkGenerator);


    // Post-processor for the finished chart. It adds the dataset to cewolf's parameter map under
    // PIEDATASET and passes the chart to GraphUtil.processPieChart with the CONFLICT_PIE_GRAPH
    // type.
    class PieColorChanger implements ChartPostProcessor
    {

        public void processChart(Object object, Map map)
        {
          try
          {
        	  GraphUtil util = new GraphUtil();
        	  // This changes the map cewolf passes in, so processPieChart can reach the dataset
        	  // through it.
        	  map.put("PIEDATASET", data);
        	  util.processPieChart(object, map, "CONFLICT_PIE_GRAPH");
          }
          catch(Exception e){
        	  // A failure is only printed to standard output and not rethrown, so it does not stop
        	  // the page.
        	  System.out.println(" Stack Trace "+e); //NO I18N
          }
        }
    }
    
    // The names "postProcessor", "tool" and "pieData" must stay equal to the ids set in the
    // chartPostProcessor, map and producer tag methods; rename them together.
    pageContext.setAttribute("postProcessor",new PieColorChanger()); //NO I18N


pageContext.setAttribute("tool",tooltipgen);
pageContext.setAttribute("pieData",pieData);



// new Boolean(String) is true only for "true", ignoring case; a missing HOME parameter selects the
// plain branch.
boolean isHomePage = new Boolean(request.getParameter("HOME")).booleanValue();

// Example: uniqueid "42" gives "Pie3DChart_42". The chart tag and the img tag both receive this
// id, which links the image to the chart definition.
String id_value = "Pie3DChart_"+uniqueid;
// On the home page each category label becomes a clickable link. Otherwise the labels are plain
// text and a differently sized chart chain is used.
if(isHomePage){
    out.write("\n\n\n<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"0\">\n    <tr>\n      <td class=\"reportseparator\" width=\"50%\">\n\t<table width=\"90%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"conflictimagecss\"></td>\n            ");
GenUtil.getInstance();
String opmWidgetLinkUrl = null;
if(!isStandAlone){
	opmWidgetLinkUrl = GenUtil.getProperty("OPM_PROTOCOL")+"://"+request.getServerName()+":"+GenUtil.getProperty("WEBSERVER_PORT"); //no i18n
}

// Widget mode needs the exact value "TRUE".
boolean isOPMWidgets = request.getParameter("OPMWIDGETS") != null && request.getParameter("OPMWIDGETS").equals("TRUE");


// Example continuing the one above:
// "CUSTOMIZE_DATA_VIEWNAME=My+View&LOAD_VIEW=ConflictDetailsView&CONFLICT_TYPE=CONFLICT&SELECTEDVIEW=NCMConfigConflict_ConflictTableView".
String reqParamsLink = reqParams + "&CONFLICT_TYPE=CONFLICT&SELECTEDVIEW=NCMConfigConflict_ConflictTableView";  //NO i18N

// The query string is placed inside single quotes as the fourth argument of addViewWithParamsToCA,
// and the whole string is written into the anchor's onclick attribute.
String conflictLink =   "javascript:addViewWithParamsToCA('NCMGraphLinkDetailsView','NCMGraphLinkDetailsView','DEFAULTCONTENTAREA','"+reqParamsLink+"','NCMGraphLinkDetailsView');";   //NO i18N

// In widget mode the link instead moves the parent window to NCMModule.do, with a linkSrc value
// that names the clicked category.
if(isOPMWidgets) {	//No I18N
	conflictLink =     "javascript:window.parent.location.href='"+opmWidgetLinkUrl+"/NCMModule.do?selectedTab=Network&linkSrc=conflictseleted'"; //NO i18N		
}
out.write("\n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\"><a  style=\"text-decoration: none;cursor: pointer \" onclick=\"");
out.print(conflictLink );
out.write("\">");
out.print(I18N.getMsg("jsp.commonstr.DevicesWithStartup"));
out.write("</a>\n\t\t    </td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
// The dataset value is cast to Double, so values must be stored as Doubles; intValue drops any
// fraction, for example 12.0 prints as 12.
out.print(((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Conflict"))).intValue());
out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"unchangedimagecss\"></td>\n            ");


// reqParamsLink is reused, and each category rebuilds it from the unchanged reqParams base.
reqParamsLink = reqParams + "&CONFLICT_TYPE=NO_CONFLICT&SELECTEDVIEW=NCMConfigConflict_UnchangedTableView"; //NO i18N

String nonConflictLink =   "javascript:addViewWithParamsToCA('NCMGraphLinkDetailsView','NCMGraphLinkDetailsView','DEFAULTCONTENTAREA','"+reqParamsLink+"','NCMGraphLinkDetailsView');"; //NO i18N

if(isOPMWidgets) {	//No I18N
	nonConflictLink =     "javascript:window.parent.location.href='"+opmWidgetLinkUrl+"/NCMModule.do?selectedTab=Network&linkSrc=noconflictseleted'"; //no i18n		
}
out.write("\n            \n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\"><a  style=\"text-decoration: none;cursor: pointer \" onclick=\"");
out.print(nonConflictLink );
out.write("\">");
out.print(I18N.getMsg("jsp.commonstr.DevicesWithoutStartup"));
out.write("</a></td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
// Same lookup as the conflict count but under the no-conflict key; every key read here must exist
// in the dataset.
out.print(((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.No_Conflict"))).intValue());
out.write("</td>\n          </tr> \n          \n          <tr>\n            <td width=\"15\" height=\"30\" class=\"changedimagecss\"></td>\n            ");
 

// The not-backed-up link follows the same pattern, with its own CONFLICT_TYPE and table view.
reqParamsLink = reqParams + "&CONFLICT_TYPE=NOT_BACKED_UP&SELECTEDVIEW=NCMConfigConflict_NotBackedUpTableView"; //NO i18N

String notBkdUpLink =   "javascript:addViewWithParamsToCA('NCMGraphLinkDetailsView','NCMGraphLinkDetailsView','DEFAULTCONTENTAREA','"+reqParamsLink+"','NCMGraphLinkDetailsView');"; //NO i18N

if(isOPMWidgets) {	//No I18N
	notBkdUpLink =     "javascript:window.parent.location.href='"+opmWidgetLinkUrl+"/NCMModule.do?selectedTab=Network&linkSrc=conflictnotbkedupselected'"; //no i18n		
}
out.write("\n            \n\t    <td height=\"30\" nowrap style=\"padding-left:2px;\"><a  style=\"text-decoration: none; cursor: pointer \" onclick=\"");
out.print(notBkdUpLink);
out.write("\">");
out.print(I18N.getMsg("jsp.commonstr.DevicesNotBackedUp"));
out.write("</a></td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
out.print(((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Not_Backed_Up"))).intValue());
out.write("</td>\n          </tr>                           \n        </table>\n      </td>\n      \n      <td align=\"center\">\n            ");
 // A true result means a tag ended with SKIP_PAGE; the method returns without writing the closing
 // markup, and the finally block still releases the page context.
 if (_jspx_meth_chart_simpleChart_0(_jspx_page_context, id_value, link_gen_value))
        return;
 
            
            
            
            
out.write("\n      </td>\n    </tr>\n</table>\n\n");
}
else {
// Plain branch: the same three counts and keys as the home branch, but with no links and no widget
// handling.
out.write("\n<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"0\">\n    <tr>\n      <td class=\"reportseparator\" width=\"50%\">\n\t<table width=\"90%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"conflictimagecss\"></td>\n\t    <td height=\"30\" style=\"padding-left:2px;\">");
out.print(I18N.getMsg("jsp.commonstr.DevicesWithStartup"));
out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n\t\t<td height=\"30\">");
out.print(((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Conflict"))).intValue());
out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"unchangedimagecss\"></td>\n\t    <td height=\"30\" style=\"padding-left:2px;\">");
out.print(I18N.getMsg("jsp.commonstr.DevicesWithoutStartup"));
out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
out.print(((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.No_Conflict"))).intValue());
out.write("</td>\n          </tr>\n          <tr>\n            <td width=\"15\" height=\"30\" class=\"changedimagecss\"></td>\n\t    <td height=\"30\" style=\"padding-left:2px;\">");
out.print(I18N.getMsg("jsp.commonstr.DevicesNotBackedUp"));
out.write("</td>\n            <td width=\"30\" height=\"30\" align=\"center\">:</td>\n            <td height=\"30\">");
out.print(((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Not_Backed_Up"))).intValue());
out.write("</td>\n          </tr>\n        </table>\n      </td>\n      <td align=\"center\">\n            ");
 // This chain differs from the home-page one only in image width, 325 instead of 303.
 if (_jspx_meth_chart_simpleChart_1(_jspx_page_context, id_value, link_gen_value))
        return;
 
            
            
            
            
out.write("\n      </td>\n    </tr>\n</table>\n");
}
out.write('\n');
    } catch( Throwable t ) {
        // SkipPageException means a tag asked to stop the page and is not handled as an error. Any
        // other throwable discards buffered output, if there is a buffer, and goes to the page
        // context's error handling.
        if( !(t instanceof SkipPageException)){
            out = _jspx_out;
            if( out != null && out.getBufferSize() != 0 )
                try {
                    out.clearBuffer();
                } catch( IOException e ) {}
                if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
            }
    } finally {
        // Runs on every path, including the early returns after a chart chain.
        _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs one colour tag inside the chart tag, with a fixed colour value. Like every tag helper
   * here, it returns true only when doEndTag returns SKIP_PAGE, and it releases and pre-destroys
   * the tag on both paths.
   */
  private boolean _jspx_meth_chart_color_0(JspTag _jspx_th_chart_simpleChart_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:colorpaint
    ColorTag _jspx_th_chart_color_0 = new ColorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_color_0);
    _jspx_th_chart_color_0.setPageContext(_jspx_page_context);
    _jspx_th_chart_color_0.setParent((Tag) _jspx_th_chart_simpleChart_0);
    _jspx_th_chart_color_0.setColor("#FFFFFF");
    // The start result is not used because this tag has no body; only the end result decides
    // whether the page stops.
    int _jspx_eval_chart_color_0 = _jspx_th_chart_color_0.doStartTag();
    if (_jspx_th_chart_color_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_color_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_color_0);
      return true;
    }
    _jspx_th_chart_color_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_color_0);
    return false;
  }

  /**
   * Runs the data tag, whose body holds the producer tag. A true result from the nested producer
   * is passed straight up, so the whole page stops.
   */
  private boolean _jspx_meth_chart_data_0(JspTag _jspx_th_chart_simpleChart_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    DataTag _jspx_th_chart_data_0 = new DataTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_data_0);
    _jspx_th_chart_data_0.setPageContext(_jspx_page_context);
    _jspx_th_chart_data_0.setParent((Tag) _jspx_th_chart_simpleChart_0);
    int _jspx_eval_chart_data_0 = _jspx_th_chart_data_0.doStartTag();
    // The body repeats while doAfterBody returns EVAL_BODY_AGAIN; with any other value the loop
    // ends and doEndTag runs.
    if (_jspx_eval_chart_data_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        if (_jspx_meth_chart_producer_0(_jspx_th_chart_data_0, _jspx_page_context))
          return true;
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_chart_data_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_chart_data_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_data_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_data_0);
      return true;
    }
    _jspx_th_chart_data_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_data_0);
    return false;
  }

  /**
   * Points the data tag at the producer stored under the page attribute "pieData" in _jspService;
   * that attribute must exist before this runs.
   */
  private boolean _jspx_meth_chart_producer_0(JspTag _jspx_th_chart_data_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    ProducerTag _jspx_th_chart_producer_0 = new ProducerTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_producer_0);
    _jspx_th_chart_producer_0.setPageContext(_jspx_page_context);
    _jspx_th_chart_producer_0.setParent((Tag) _jspx_th_chart_data_0);
    _jspx_th_chart_producer_0.setId("pieData");
    int _jspx_eval_chart_producer_0 = _jspx_th_chart_producer_0.doStartTag();
    if (_jspx_th_chart_producer_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_producer_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_producer_0);
      return true;
    }
    _jspx_th_chart_producer_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_producer_0);
    return false;
  }

  /**
   * Attaches the post-processor stored under "postProcessor" to the chart. The tag body is only
   * whitespace, but the tag may still ask for it to be buffered.
   */
  private boolean _jspx_meth_chart_chartPostProcessor_0(JspTag _jspx_th_chart_simpleChart_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    ChartPostProcessorTag _jspx_th_chart_chartPostProcessor_0 = new ChartPostProcessorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_chartPostProcessor_0);
    _jspx_th_chart_chartPostProcessor_0.setPageContext(_jspx_page_context);
    _jspx_th_chart_chartPostProcessor_0.setParent((Tag) _jspx_th_chart_simpleChart_0);
    _jspx_th_chart_chartPostProcessor_0.setId("postProcessor");
    int _jspx_eval_chart_chartPostProcessor_0 = _jspx_th_chart_chartPostProcessor_0.doStartTag();
    if (_jspx_eval_chart_chartPostProcessor_0 != Tag.SKIP_BODY) {
      // If the tag wants a buffered body rather than EVAL_BODY_INCLUDE, output goes into a pushed
      // BodyContent until the matching popBody.
      if (_jspx_eval_chart_chartPostProcessor_0 != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_chart_chartPostProcessor_0.setBodyContent((BodyContent) out);
        _jspx_th_chart_chartPostProcessor_0.doInitBody();
      }
      do {
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_chart_chartPostProcessor_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // The same condition as the push, so every pushBody is matched by one popBody and out points
      // back at the enclosing writer.
      if (_jspx_eval_chart_chartPostProcessor_0 != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_chart_chartPostProcessor_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_chartPostProcessor_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_chartPostProcessor_0);
      return true;
    }
    _jspx_th_chart_chartPostProcessor_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_chartPostProcessor_0);
    return false;
  }

  /**
   * Home-page chain. It defines a pie3D chart named id_value, with colour, data and post-processor
   * tags in its body, in that order. Only after the chart tag has ended and been released does it
   * run the img tag, which refers to the chart by the same id.
   */
  private boolean _jspx_meth_chart_simpleChart_0(PageContext _jspx_page_context, String id_value, String link_gen_value)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chart
    SimpleChartTag _jspx_th_chart_simpleChart_0 = new SimpleChartTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_simpleChart_0);
    _jspx_th_chart_simpleChart_0.setPageContext(_jspx_page_context);
    // A null parent marks this chart tag as top level, not nested in another tag.
    _jspx_th_chart_simpleChart_0.setParent(null);
    _jspx_th_chart_simpleChart_0.setId(id_value);
    _jspx_th_chart_simpleChart_0.setType("pie3D");
    int _jspx_eval_chart_simpleChart_0 = _jspx_th_chart_simpleChart_0.doStartTag();
    if (_jspx_eval_chart_simpleChart_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        if (_jspx_meth_chart_color_0(_jspx_th_chart_simpleChart_0, _jspx_page_context))
          return true;
        out.write("\n                ");
        if (_jspx_meth_chart_data_0(_jspx_th_chart_simpleChart_0, _jspx_page_context))
          return true;
        out.write("\n                ");
        if (_jspx_meth_chart_chartPostProcessor_0(_jspx_th_chart_simpleChart_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_chart_simpleChart_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_chart_simpleChart_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_simpleChart_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_simpleChart_0);
      return true;
    }
    _jspx_th_chart_simpleChart_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_simpleChart_0);
    out.write("\n\n            ");
    // A true result from the image chain is passed up to _jspService, just as a SKIP_PAGE from the
    // chart tag is.
    if (_jspx_meth_chart_img_0(_jspx_page_context, id_value, link_gen_value))
      return true;
    return false;
  }

  /**
   * Writes the chart image for the home page, at 303 by 180 pixels with no border, using the
   * "/cewolf" renderer path. Its body holds the map tag that adds tooltips and links.
   */
  private boolean _jspx_meth_chart_img_0(PageContext _jspx_page_context, String id_value, String link_gen_value)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:img
    ChartImgTag _jspx_th_chart_img_0 = new ChartImgTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_img_0);
    _jspx_th_chart_img_0.setPageContext(_jspx_page_context);
    _jspx_th_chart_img_0.setParent(null);
    // This must equal the id set on the chart tag, or the image does not refer to the chart
    // defined just before.
    _jspx_th_chart_img_0.setChartid(id_value);
    _jspx_th_chart_img_0.setRenderer("/cewolf");
    _jspx_th_chart_img_0.setWidth(303);
    _jspx_th_chart_img_0.setHeight(180);
    _jspx_th_chart_img_0.setBorder(0);
    int _jspx_eval_chart_img_0 = _jspx_th_chart_img_0.doStartTag();
    if (_jspx_eval_chart_img_0 != Tag.SKIP_BODY) {
      // Buffered-body handling as in the post-processor tag: push when the tag does not ask for
      // EVAL_BODY_INCLUDE, and pop under the same condition afterwards.
      if (_jspx_eval_chart_img_0 != BodyTag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_chart_img_0.setBodyContent((BodyContent) out);
        _jspx_th_chart_img_0.doInitBody();
      }
      do {
        out.write("\n                ");
        if (_jspx_meth_chart_map_0(_jspx_th_chart_img_0, _jspx_page_context, link_gen_value))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_chart_img_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_chart_img_0 != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_chart_img_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_img_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_img_0);
      return true;
    }
    _jspx_th_chart_img_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_img_0);
    return false;
  }

  /**
   * Builds the image map for the chart image. It takes the link generator stored under
   * link_gen_value and the tooltip generator stored under "tool", so each pie section gets a link
   * and the description from generateToolTip.
   */
  private boolean _jspx_meth_chart_map_0(JspTag _jspx_th_chart_img_0, PageContext _jspx_page_context, String link_gen_value)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:map
    ChartMapTag _jspx_th_chart_map_0 = new ChartMapTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_map_0);
    _jspx_th_chart_map_0.setPageContext(_jspx_page_context);
    _jspx_th_chart_map_0.setParent((Tag) _jspx_th_chart_img_0);
    _jspx_th_chart_map_0.setLinkgeneratorid(link_gen_value);
    _jspx_th_chart_map_0.setTooltipgeneratorid("tool");
    int _jspx_eval_chart_map_0 = _jspx_th_chart_map_0.doStartTag();
    if (_jspx_th_chart_map_0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_map_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_map_0);
      return true;
    }
    _jspx_th_chart_map_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_map_0);
    return false;
  }

  /**
   * Colour tag of the plain-branch chain, the same as in the home-page chain but with
   * simpleChart_1 as parent.
   */
  private boolean _jspx_meth_chart_color_1(JspTag _jspx_th_chart_simpleChart_1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:colorpaint
    ColorTag _jspx_th_chart_color_1 = new ColorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_color_1);
    _jspx_th_chart_color_1.setPageContext(_jspx_page_context);
    _jspx_th_chart_color_1.setParent((Tag) _jspx_th_chart_simpleChart_1);
    _jspx_th_chart_color_1.setColor("#FFFFFF");
    int _jspx_eval_chart_color_1 = _jspx_th_chart_color_1.doStartTag();
    if (_jspx_th_chart_color_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_color_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_color_1);
      return true;
    }
    _jspx_th_chart_color_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_color_1);
    return false;
  }

  /**
   * Data tag of the plain-branch chain. It nests producer_1 and stops the page if that producer
   * reports SKIP_PAGE.
   */
  private boolean _jspx_meth_chart_data_1(JspTag _jspx_th_chart_simpleChart_1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:data
    DataTag _jspx_th_chart_data_1 = new DataTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_data_1);
    _jspx_th_chart_data_1.setPageContext(_jspx_page_context);
    _jspx_th_chart_data_1.setParent((Tag) _jspx_th_chart_simpleChart_1);
    int _jspx_eval_chart_data_1 = _jspx_th_chart_data_1.doStartTag();
    if (_jspx_eval_chart_data_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        if (_jspx_meth_chart_producer_1(_jspx_th_chart_data_1, _jspx_page_context))
          return true;
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_chart_data_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_chart_data_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_data_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_data_1);
      return true;
    }
    _jspx_th_chart_data_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_data_1);
    return false;
  }

  /**
   * Producer tag of the plain-branch chain; it reads the same "pieData" attribute as the home-page
   * chain.
   */
  private boolean _jspx_meth_chart_producer_1(JspTag _jspx_th_chart_data_1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:producer
    ProducerTag _jspx_th_chart_producer_1 = new ProducerTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_producer_1);
    _jspx_th_chart_producer_1.setPageContext(_jspx_page_context);
    _jspx_th_chart_producer_1.setParent((Tag) _jspx_th_chart_data_1);
    _jspx_th_chart_producer_1.setId("pieData");
    int _jspx_eval_chart_producer_1 = _jspx_th_chart_producer_1.doStartTag();
    if (_jspx_th_chart_producer_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_producer_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_producer_1);
      return true;
    }
    _jspx_th_chart_producer_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_producer_1);
    return false;
  }

  /**
   * Post-processor tag of the plain-branch chain, using the same "postProcessor" attribute and the
   * same push and pop handling as the first copy.
   */
  private boolean _jspx_meth_chart_chartPostProcessor_1(JspTag _jspx_th_chart_simpleChart_1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chartpostprocessor
    ChartPostProcessorTag _jspx_th_chart_chartPostProcessor_1 = new ChartPostProcessorTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_chartPostProcessor_1);
    _jspx_th_chart_chartPostProcessor_1.setPageContext(_jspx_page_context);
    _jspx_th_chart_chartPostProcessor_1.setParent((Tag) _jspx_th_chart_simpleChart_1);
    _jspx_th_chart_chartPostProcessor_1.setId("postProcessor");
    int _jspx_eval_chart_chartPostProcessor_1 = _jspx_th_chart_chartPostProcessor_1.doStartTag();
    if (_jspx_eval_chart_chartPostProcessor_1 != Tag.SKIP_BODY) {
      if (_jspx_eval_chart_chartPostProcessor_1 != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_chart_chartPostProcessor_1.setBodyContent((BodyContent) out);
        _jspx_th_chart_chartPostProcessor_1.doInitBody();
      }
      do {
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_chart_chartPostProcessor_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_chart_chartPostProcessor_1 != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_chart_chartPostProcessor_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_chartPostProcessor_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_chartPostProcessor_1);
      return true;
    }
    _jspx_th_chart_chartPostProcessor_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_chartPostProcessor_1);
    return false;
  }

  /**
   * Plain-branch chain: the same chart definition and order of tags as simpleChart_0, then the
   * img_1 tag.
   */
  private boolean _jspx_meth_chart_simpleChart_1(PageContext _jspx_page_context, String id_value, String link_gen_value)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:chart
    SimpleChartTag _jspx_th_chart_simpleChart_1 = new SimpleChartTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_simpleChart_1);
    _jspx_th_chart_simpleChart_1.setPageContext(_jspx_page_context);
    _jspx_th_chart_simpleChart_1.setParent(null);
    _jspx_th_chart_simpleChart_1.setId(id_value);
    _jspx_th_chart_simpleChart_1.setType("pie3D");
    int _jspx_eval_chart_simpleChart_1 = _jspx_th_chart_simpleChart_1.doStartTag();
    if (_jspx_eval_chart_simpleChart_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        if (_jspx_meth_chart_color_1(_jspx_th_chart_simpleChart_1, _jspx_page_context))
          return true;
        out.write("\n                ");
        if (_jspx_meth_chart_data_1(_jspx_th_chart_simpleChart_1, _jspx_page_context))
          return true;
        out.write("\n                ");
        if (_jspx_meth_chart_chartPostProcessor_1(_jspx_th_chart_simpleChart_1, _jspx_page_context))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_chart_simpleChart_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_chart_simpleChart_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_simpleChart_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_simpleChart_1);
      return true;
    }
    _jspx_th_chart_simpleChart_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_simpleChart_1);
    out.write("\n\n            ");
    if (_jspx_meth_chart_img_1(_jspx_page_context, id_value, link_gen_value))
      return true;
    return false;
  }

  /**
   * Image tag of the plain-branch chain, with the same renderer and height but a different width
   * from the home-page image.
   */
  private boolean _jspx_meth_chart_img_1(PageContext _jspx_page_context, String id_value, String link_gen_value)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:img
    ChartImgTag _jspx_th_chart_img_1 = new ChartImgTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_img_1);
    _jspx_th_chart_img_1.setPageContext(_jspx_page_context);
    _jspx_th_chart_img_1.setParent(null);
    _jspx_th_chart_img_1.setChartid(id_value);
    _jspx_th_chart_img_1.setRenderer("/cewolf");
    // 325 pixels wide, against 303 on the home page; the height stays at 180.
    _jspx_th_chart_img_1.setWidth(325);
    _jspx_th_chart_img_1.setHeight(180);
    _jspx_th_chart_img_1.setBorder(0);
    int _jspx_eval_chart_img_1 = _jspx_th_chart_img_1.doStartTag();
    if (_jspx_eval_chart_img_1 != Tag.SKIP_BODY) {
      if (_jspx_eval_chart_img_1 != BodyTag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_chart_img_1.setBodyContent((BodyContent) out);
        _jspx_th_chart_img_1.doInitBody();
      }
      do {
        out.write("\n                ");
        if (_jspx_meth_chart_map_1(_jspx_th_chart_img_1, _jspx_page_context, link_gen_value))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_chart_img_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // Pops only when a body was pushed above, so out returns to the enclosing writer.
      if (_jspx_eval_chart_img_1 != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_chart_img_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_img_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_img_1);
      return true;
    }
    _jspx_th_chart_img_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_img_1);
    return false;
  }

  /**
   * Map tag of the plain-branch chain. It reuses the same link generator name and the "tool"
   * tooltip generator, so tooltips match the home-page chart.
   */
  private boolean _jspx_meth_chart_map_1(JspTag _jspx_th_chart_img_1, PageContext _jspx_page_context, String link_gen_value)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cewolf:map
    ChartMapTag _jspx_th_chart_map_1 = new ChartMapTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_chart_map_1);
    _jspx_th_chart_map_1.setPageContext(_jspx_page_context);
    _jspx_th_chart_map_1.setParent((Tag) _jspx_th_chart_img_1);
    _jspx_th_chart_map_1.setLinkgeneratorid(link_gen_value);
    _jspx_th_chart_map_1.setTooltipgeneratorid("tool");
    int _jspx_eval_chart_map_1 = _jspx_th_chart_map_1.doStartTag();
    if (_jspx_th_chart_map_1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_chart_map_1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_map_1);
      return true;
    }
    _jspx_th_chart_map_1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_chart_map_1);
    return false;
  }
}
