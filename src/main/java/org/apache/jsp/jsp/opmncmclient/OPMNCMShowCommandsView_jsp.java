/*
 * Looks up the managed resource for the IP address in the IPADDRESS request parameter and either
 * embeds NCMShowCommandsView for that resource or shows a message box saying the address was not
 * found. The box repeats the address, escaped by escapeHtml, next to two localized messages. When
 * IPADDRESS is absent, only the empty html and body wrapper is written. PERSONALIZE handling,
 * error handling and page-context release follow the same pattern as the other pages under this
 * path.
 */
package org.apache.jsp.jsp.opmncmclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;

import java.util.ArrayList;
import java.util.List;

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

public final class OPMNCMShowCommandsView_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static java.util.List _jspx_dependants;

  static {
    _jspx_dependants = new java.util.ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  // Escapes a value for use as HTML text
  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '&': escaped.append("&amp;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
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


	// The VIEW_CTX attribute must be present; a missing one makes getUniqueId throw, and the error
	// goes to the catch block.
	ViewContext vc = (ViewContext)request.getAttribute("VIEW_CTX");
	String uniqueId = vc.getUniqueId();
	String theme = (String)request.getAttribute("THEME_DIR");
	String viewName=vc.getReferenceId();
	 // Only the exact values "TRUE" and "FALSE" update the session flag.
	 if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")) {
	     session.setAttribute("PERSONALIZE","TRUE");
	 }
	 if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")) {
	     session.setAttribute("PERSONALIZE","FALSE");    	
	 }

      out.write("\n\n\n\n\n<html>\n    \t<body>\n        ");

              String ipaddr = request.getParameter("IPADDRESS");
              Long resId = null;
              // This empty list is replaced by the lookup result whenever IPADDRESS is present.
              List resIdList = new ArrayList();
              List ipAddrList = new ArrayList();
              ipAddrList.add(ipaddr); 
              if(ipaddr!=null){
                 // The address is looked up as a single-element array; an empty result means no
                 // resource matches it.
                 resIdList = NCMCredentialUtil.getInstance().getResourceIdsForIpAddresses(new String[] {ipaddr});
           if(resIdList.size()<=0){
              
            
      out.write("\n\n         <div style=\"margin:200px; font:Bold 18px Arial, Helvetica, sans-serif; color:#666666;\" align=\"left\">\n        <div class=\"eolmsgbox\">\n        <div class=\"tpbluebox\">&nbsp;&nbsp;<img src=\"");
      out.print(request.getContextPath());
      out.write("/images/information.gif\" align=\"absmiddle\"/>&nbsp;&nbsp;&nbsp;");
      // The address comes from the request, so it is HTML-escaped before being written into the
      // markup.
      out.print(escapeHtml(ipaddr));
      out.write(' ');
      // Both messages are looked up with no arguments, so each is printed as its localized text
      // alone.
      out.print(I18N.getMsg("jsp.plugin.ipnotFoundHeadder", new Object[0]));
      out.write(" </div>\n    <div class=\"msgcont\">\n                ");
      out.print(escapeHtml(ipaddr));
      out.write(' ');
      out.print(I18N.getMsg("jsp.plugin.ipnotFoundHeadder1", new Object[0]));
      out.write(" <br> <br>\n        </div>\n\n        </div>\n        </div>\n\n\n\n           ");
 
          }else {
              // When several resources match, only the first is shown; for id 42, params becomes
              // "RESOURCEID=42".
              resId = (Long)resIdList.get(0);
            String params = "RESOURCEID="+resId;
            
      out.write("\n        <div style=\"height:700px; width:960px\" >\n            ");
      //  client:showView
      com.adventnet.client.view.web.ShowViewTag _jspx_th_ncm_show_view_0 = new com.adventnet.client.view.web.ShowViewTag();
      // The tag is set up by hand: annotation post-construct, then page context, no parent because
      // it is top level, and then its attributes, before doStartTag and doEndTag run.
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ncm_show_view_0);
      _jspx_th_ncm_show_view_0.setPageContext(_jspx_page_context);
      _jspx_th_ncm_show_view_0.setParent(null);
      _jspx_th_ncm_show_view_0.setViewName("NCMShowCommandsView");
      _jspx_th_ncm_show_view_0.setViewParams(params);
      int _jspx_eval_ncm_show_view_0 = _jspx_th_ncm_show_view_0.doStartTag();
      int _jspx_eval_ncm_show_view_0a = _jspx_th_ncm_show_view_0.doEndTag();
      // SKIP_PAGE stops the rest of the page, so the closing div, body and html are not written;
      // the finally block still releases the page context.
      if (_jspx_eval_ncm_show_view_0a == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
           _jspx_th_ncm_show_view_0.release(); 
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ncm_show_view_0);
          return;
      }
       _jspx_th_ncm_show_view_0.release(); 
      // On the normal path the tag is released and pre-destroyed in the same order as on the skip
      // path.
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ncm_show_view_0);
      
      out.write("\n        </div>\n        ");
   }
   }
      out.write("\n        \n    </body>\n\n</html>\n");
    } catch (Throwable t) {
      // Non-skip failures clear the buffer and go to the page context's error handling; errors
      // from clearing are ignored.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Releasing in finally returns the page context on every path, including the early return
      // after SKIP_PAGE.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
