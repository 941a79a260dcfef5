/*
 * Renders the configuration-changes home: a heading, the current time range with a Change button
 * that opens a time-picker dialog, and then the embedded "ChangeTabHomeView" view. The range comes
 * from the INFO_MAP request attribute, either as a predefined range looked up in ReportUtil's
 * predefined time map or as START_TIME/END_TIME values formatted by ReportUtil.convertDate. One
 * query string, timeParams, is built from these values and request parameters and is used twice:
 * escaped inside the button's JavaScript by getTimeData, and passed unchanged to the ShowViewTag.
 */
package org.apache.jsp.jsp.change;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.client.report.ReportUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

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

import org.apache.jasper.runtime.AnnotationHelper;

public final class changehome_jsp extends org.apache.jasper.runtime.HttpJspBase implements org.apache.jasper.runtime.JspSourceDependent  {
 /**
  * Builds the time cell: a predefined range is shown as the I18N message for pre_time_display,
  * otherwise as "start to end". The Change button's onClick then calls showURLInDialog with the
  * escaped timeParams and a dialog option string whose title is localized. For a custom range with
  * display values "S" and "E" the cell begins "S &nbsp;to &nbsp;E" followed by three non-breaking
  * spaces and the button.
  */
 private String getTimeData(boolean isPredefined,String pre_time_display,String start_time_dis,String end_time_dis,String timeParams, String themeDir) throws Exception{
	String timedata = "";
	if(isPredefined) {
		timedata = "<td nowrap align=\"right\">"+ com.adventnet.i18n.I18N.getMsg(pre_time_display) ;
	}else {
		timedata = "<td nowrap align=\"right\">"+ start_time_dis + " &nbsp;to &nbsp;" + end_time_dis ;
	}
	timedata += "&nbsp;&nbsp;&nbsp;<button type=\"button\" onClick=\"showURLInDialog('NCMTimeComponentView.cc?"+ escapeForJsAttribute(timeParams) +"','position=relative,modal=no,height=200,width=450,title="+
			com.adventnet.i18n.I18N.getMsg("ncm.commonstr.ChooseTimeDuration")+
		 "')\" class=\"uni_button\"><span><em>"+com.adventnet.i18n.I18N.getMsg("jsp.commonstr.Change")+"</em></span></button></td>";
	return timedata;
	
 }

 private static String escapeForJsAttribute(String value) {
	if (value == null) {
		return "";
	}
	// The initial capacity is only a lower bound, since each escaped char grows to six.
	StringBuilder sb = new StringBuilder(value.length());
	for (int i = 0; i < value.length(); i++) {
		char c = value.charAt(i);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == '=' || c == '_' || c == '.' || c == '-') {
			sb.append(c);
		} else {
			// A char is at most 0xFFFF, so %04x always yields exactly four lowercase hex digits. A
			// char outside the BMP is emitted as two escapes, one per surrogate.
			sb.append(String.format("\\u%04x", (int) c));
		}
	}
	return sb.toString();
 }

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static java.util.List jspDependants = new java.util.ArrayList(1);

  static {
    jspDependants.add("/components/jsp/CommonIncludes.jspf");
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return jspDependants;
  }

  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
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
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


	ViewContext _vc = (ViewContext) request.getAttribute("VIEW_CTX");
	// Both returned ids are discarded; a missing VIEW_CTX attribute throws here and ends in the
	// catch block.
	_vc.getUniqueId();
	String themeDir = (String) request.getAttribute("THEME_DIR");
	_vc.getReferenceId();
	if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")) {
		session.setAttribute("PERSONALIZE", "TRUE");
	}
	if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")) {
		session.setAttribute("PERSONALIZE", "FALSE");
	}



      out.write("\n\n\n\n\n\n\n\n\n");
      

String orange_h = "class='orange_heading'";
// INFO_MAP must exist and hold Boolean values under IS_TABLE_FORMAT, IS_TIMECOMPONENT_SUPPORTED
// and IS_PREDEFINED; a missing key unboxes null and throws NullPointerException.
HashMap infomap = (HashMap) request.getAttribute("INFO_MAP"); 
((Boolean)infomap.get("IS_TABLE_FORMAT")).booleanValue();
boolean timeCompSupported = (Boolean)infomap.get("IS_TIMECOMPONENT_SUPPORTED"); 
boolean isPredefined = (Boolean)infomap.get("IS_PREDEFINED");
String parentViewName = request.getParameter("PARENT_VIEWNAME");
// Boolean(String) is true only for "true" in any case, so an absent parameter gives false.
boolean showAsLabel = (new Boolean(request.getParameter("SHOW_AS_LABEL"))).booleanValue();
// For PARENT_VIEWNAME=X, a predefined range and no label this yields
// "PARENT_VIEWNAME=X&HEADER=false&IS_PREDEFINED=true&DG_COMPONENT=false&SHOW_AS_LABEL=false". An
// absent PARENT_VIEWNAME is concatenated as the text "null".
String timeParams = "PARENT_VIEWNAME="+parentViewName+"&HEADER=false&IS_PREDEFINED="+String.valueOf(isPredefined)+"&DG_COMPONENT=false&SHOW_AS_LABEL="+showAsLabel;
String pre_time = "";
String pre_time_display = "";
String start_time = "";
String end_time = "";
String start_time_dis = "";
String end_time_dis = "";
// When the time component is unsupported, no time keys are appended and every time string stays
// empty.
if(timeCompSupported) {
	if (isPredefined) {
		pre_time = (String) infomap.get("PREDEFINED_TIME");
		LinkedHashMap predefinedTimeMap = com.adventnet.ncm.client.report.ReportUtil.getInstance().getPredefinedTimeMap();
		// The stored value is later used as an I18N key in getTimeData; a key absent from the map
		// gives null here.
		pre_time_display = (String) predefinedTimeMap.get(pre_time);
		timeParams += "&PREDEFINED_TIME="+ pre_time;
	} else {
		start_time = (String) infomap.get("START_TIME");
		end_time = (String) infomap.get("END_TIME");
		// The raw START_TIME and END_TIME values go into the query string, while only the display
		// copies pass through convertDate.
		timeParams += "&START_TIME="+start_time+"&END_TIME="+end_time;
		 start_time_dis = ReportUtil.getInstance().convertDate(start_time);
		 end_time_dis = ReportUtil.getInstance().convertDate(end_time);
	}
}


      out.write("\n\n\n");
      out.write("\n\n<div class='orange_mainhead'>");
      out.print(com.adventnet.i18n.I18N.getMsg("ncm.vct.Configuration_Changes"));
      out.write("\n<table class=\"reportCompHeader\" width=\"50%\" border=\"0\"  align=\"right\"    cellspacing=\"0\" >\n    <tr>\n        <td width=\"100%\" align=\"right\">\n            <table border=\"0\" align=\"right\" cellpadding=\"0\" cellspacing=\"0\">\n                <tr>\n                    <td class='orange_heading'  align=\"right\" nowrap>\n                        <strong>");
      out.print(com.adventnet.i18n.I18N.getMsg("jsp.commonstr.TimeDuration"));
      out.write(": &nbsp;&nbsp;&nbsp;</strong>\n                    </td>\n                    <td nowrap align=\"right\">");
      // timeParams is escaped inside getTimeData, not here.
      out.print(getTimeData(isPredefined,pre_time_display,start_time_dis,end_time_dis,timeParams,themeDir));
      out.write("\n                         </td>  </tr>\n            </table>\n        </td>\n    </tr>\n</table>\n</div>\n                         <br>\n                    ");
      
                        
                    
      // The tag is driven by hand: page context, no parent, view name and parameters are set
      // before doStartTag, and its return value is ignored because the tag has no body.
      com.adventnet.client.view.web.ShowViewTag _jspx_th_viewtags_showView_00 = new com.adventnet.client.view.web.ShowViewTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_viewtags_showView_00);
      _jspx_th_viewtags_showView_00.setPageContext(_jspx_page_context);
      _jspx_th_viewtags_showView_00.setParent(null);
      _jspx_th_viewtags_showView_00.setViewName("ChangeTabHomeView");
      _jspx_th_viewtags_showView_00.setViewParams(timeParams);
      _jspx_th_viewtags_showView_00.doStartTag();
      // SKIP_PAGE stops the page after releasing the tag, skipping the trailing newline; both
      // paths run release and preDestroy.
      if (_jspx_th_viewtags_showView_00.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_viewtags_showView_00.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_viewtags_showView_00);
        return;
      }
      _jspx_th_viewtags_showView_00.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_viewtags_showView_00);
      out.write('\n');
    } catch (Throwable t) {
      // Except for SkipPageException, a failure discards any buffered partial HTML before
      // handlePageException runs.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Returns the page context whether the body finished, returned early on SKIP_PAGE or threw.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
