/*
 * Renders a waiting panel that shows a localized "pinging" or "trace routing" label, the target IP
 * and a loader image. It also writes a script that sends IPADDRESS and COMMAND to
 * NCMDeviceExecuteCommand.cc through AjaxAPI. When that request succeeds, the callback replaces
 * the whole panel with the HTML of the response. _jspService sets up the page context and
 * ViewContext variables, reads the two request parameters and writes the script before the markup.
 * Parameters are passed through escapeJs inside the script and through escapeHtml inside element
 * content.
 */
package org.apache.jsp.jsp.deviceprop;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

public final class NCMLazyDeviceResponse_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * One factory shared by every instance of this class; it supplies and later takes back the
   * per-request page context.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static List _jspx_dependants;

  static {
    // Holds the one included fragment path, which getDependants reports to the container.
    _jspx_dependants = new ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  public Object getDependants() {
    return _jspx_dependants;
  }

  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  // Escapes text for use inside HTML element content or quoted attribute values.
  private static String escapeHtml(String value) {
    // A null input gives null back rather than an empty string.
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // Escapes text for use inside a JavaScript string literal within a script block.
  private static String escapeJs(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isLetterOrDigit(c) || c == '.' || c == ':' || c == '-' || c == '_') {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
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
      // Arguments: no error page URL, a session is required, an 8192-character buffer, and
      // auto-flush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      //***************************************COMMON VIEWCONTEXT VARIABLE*****************************************//
        ViewContext	$vc 	  	= 	(com.adventnet.client.view.web.ViewContext)request.getAttribute("VIEW_CTX");
        // Requires a ViewContext under VIEW_CTX; if it is absent, the dereference throws and
        // control goes to the catch block.
        String		enc_data	=	$vc.getUniqueId();
        String		$theme_dir	=	(String) request.getAttribute("THEME_DIR");
    	String viewId = $vc.getReferenceId();
    	// Only the exact values TRUE and FALSE update the session flag; anything else leaves it
    	// unchanged.
    	if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE") ){
    	session.setAttribute("PERSONALIZE","TRUE");
    	}
    	if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE") ){
    	session.setAttribute("PERSONALIZE","FALSE");
    	}
    	//***************************************COMMON VIEWCONTEXT VARIABLE*****************************************//

    	
    	
    	
    	
    	
      out.write("\n\n");
  
   
  String contextPath = request.getContextPath();
  String device_response = null;
  
   String osname = System.getProperty("os.name");
   // True when os.name starts with "windows", compared in lower case.
   boolean isWindows = osname.toLowerCase().startsWith("windows");
  String ipAddress = request.getParameter("IPADDRESS");
  // COMMAND must be present: the equals call below is made on this value, so a missing parameter
  // throws and the catch block takes over.
  String command = request.getParameter("COMMAND");
  String action = "";
  // Only "ping" and "traceRoute" (case-sensitive) get a label, with one trailing space; any other
  // command leaves action empty, so the panel shows just the IP.
  if(command.equals("ping")){
  action = I18N.getMsg("jsp.inventory.DeviceProperties.Pinging")+" ";
  }else if (command.equals("traceRoute")){
  action = I18N.getMsg("jsp.inventory.DeviceProperties.TraceRouting")+" ";
  }
  String ajaxLoader = contextPath+"/images/deviceResponse_loader.gif"; 
  
   
  
  
      // The callback swaps the entire device_response_whole_response div, loader included, for
      // response.getOnlyHtml().
      out.write(" \n<script>\n    var showExecCommandResponse = function(response,reqOptions)\n    {\n       document.getElementById('device_response_whole_response').innerHTML = response.getOnlyHtml();\n    };\n    var params = \"IPADDRESS=");
      // Both values are escaped for a double-quoted JavaScript string, because the query string is
      // built inside the script.
      out.print(escapeJs(ipAddress));
      out.write("&COMMAND=");
      out.print(escapeJs(command));
      out.write("\";//No I18N\n    AjaxAPI.sendRequest({URL:\"NCMDeviceExecuteCommand.cc\",PARAMETERS:params,ONSUCCESSFUNC:showExecCommandResponse});//No I18N\n    </script>\n    <div id=\"device_response_whole_response\">\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"DialogBox\" >\n\n <tr>\n <td class=\"boxContent\">\n     \n     \n    \n    \n         <div id=\"device_response_result_div\" style=\"height:300px;overflow-x:auto;overflow-y:scroll;background:#111111;vertical-align:top;\">\n             \n             <table valign=\"top\" width=\"100%\" align=\"center\" border=\"0\" cellspacing=\"2\" cellpadding=\"3\">\n       \n           <tr><td>&nbsp</td></tr>");
      out.write("\n          <tr>\n             <td><span style='font-size:16' class=\"green_Code\">");
      // The label is printed as returned by I18N. The IP goes into element content, so it is
      // HTML-escaped.
      out.print(action);
      out.print(escapeHtml(ipAddress));
      out.write("&nbsp<img src=\"");
      out.print(ajaxLoader);
      out.write("\"/></span></td>");
      out.write("\n          </tr>\n       \n      </table>\n             </div>\n   \n          \n     </td>\n  </tr>\n \n</table>\n</div>\n\n");
    } catch (Throwable t) {
      // SkipPageException ends the page quietly. Any other throwable first discards output that
      // has not been flushed, then goes to handlePageException; an IOException from the clear is
      // ignored.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, returning the page context to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
