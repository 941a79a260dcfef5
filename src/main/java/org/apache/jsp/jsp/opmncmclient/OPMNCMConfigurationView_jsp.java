/*
 * Shows the configuration view for the device whose address arrives in IPADDRESS. The address is
 * mapped to resource ids. If there is at least one id, a ShowViewTag is driven by hand to embed
 * NCMConfigurationView with RESOURCEID set to the first id; otherwise an information box names the
 * escaped address. A missing IPADDRESS also leads to the information box, because the id list then
 * stays empty.
 */
package org.apache.jsp.jsp.opmncmclient;

import com.adventnet.client.view.web.ShowViewTag;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;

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
import javax.servlet.jsp.tagext.Tag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

public final class OPMNCMConfigurationView_jsp extends HttpJspBase implements JspSourceDependent {
  
  private static final JspFactory jspFactory = JspFactory.getDefaultFactory();
  
  private static java.util.List dependants;
  private ExpressionFactory elExpressionFactory;
  private AnnotationProcessor annotationProcessor;
  
  static {
    dependants = new ArrayList(1);
    dependants.add("/components/jsp/CommonIncludes.jspf");
  }
  
  public Object getDependants() {
    return dependants;
  }
  
  /**
   * The annotationProcessor read here is what postConstruct and preDestroy receive for the
   * embedded view tag, so this must run before _jspService.
   */
  public void _jspInit() {
    elExpressionFactory = jspFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    annotationProcessor = (AnnotationProcessor)getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }
  
  public void _jspDestroy() {
  }
  
  // Escapes HTML special characters in request-supplied text
  private static String escapeHtml(String value) {
    // Null passes through unchanged and prints as null.
    if (value == null) {
      return null;
    }
    // Ampersand goes first so later entities keep their own ampersand unescaped; for example a"b
    // becomes a&quot;b.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
  
  public void _jspService(HttpServletRequest request,HttpServletResponse response) throws java.io.IOException, ServletException {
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
      // Requires a session and uses an 8192-character autoflush buffer, which the catch block can
      // clear.
      pageContext = jspFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;
      
      ViewContext viewContext = (ViewContext) request.getAttribute("VIEW_CTX");
      String uniqueId  = viewContext.getUniqueId();
      String themeDirName = (String)request.getAttribute("THEME_DIR"); 
      String loadViewUniqueName = viewContext.getReferenceId();
      
      // Only the exact values TRUE or FALSE change the session PERSONALIZE flag.
      if((request.getParameter("PERSONALIZE") != null ) && ( request.getParameter("PERSONALIZE").equals("TRUE")))
      {
          session.setAttribute("PERSONALIZE","TRUE");
      }
      
       if((request.getParameter("PERSONALIZE")!= null) && ( request.getParameter("PERSONALIZE").equals("FALSE")))
       {
           session.setAttribute("PERSONALIZE","FALSE");
       }  
           
    
        out.write("\n\n\n\n\n\n\n\n<html>\n");

	String ipAddress = request.getParameter("IPADDRESS");
	List resIdList = new ArrayList();
	Long resId = null;
	if(ipAddress != null){
	resIdList = NCMCredentialUtil.getInstance().getResourceIdsForIpAddresses(new String[] {ipAddress});
	}
	// This size test sits outside the null check, so both a missing parameter and an unknown
	// address reach the not-found branch.
	if(resIdList.size() <= 0){
	
        out.write("\n\t   \n\t <div style=\"margin:200px; font:Bold 18px Arial, Helvetica, sans-serif; color:#666666;\" align=\"left\">\n\t<div class=\"eolmsgbox\">\n\t<div class=\"tpbluebox\">&nbsp;&nbsp;<img src=\"");
        out.print(request.getContextPath());
        out.write("/images/information.gif\" align=\"absmiddle\"/>&nbsp;&nbsp;&nbsp;");
        out.print(escapeHtml(ipAddress));
        out.write(' ');
        out.print(I18N.getMsg("jsp.plugin.ipnotFoundHeadder", new Object[0]));
        out.write(" </div>\n    <div class=\"msgcont\">\n\t\t");
        out.print(escapeHtml(ipAddress));
        out.write(' ');
        out.print(I18N.getMsg("jsp.plugin.ipnotFoundHeadder1", new Object[0]));
        out.write(" <br> <br>\t\t\n\t</div>\t\n\t\n\t</div>\t\n\t</div>\n\t   \n\t   \n\t   \n\t   ");

	}
	else
	{
	// The first id wins when several resources share the address; for resource id 42, params
	// becomes RESOURCEID=42.
	resId = (Long)resIdList.get(0);
	String params = "RESOURCEID="+resId;
	
        out.write("\n\n\t\t<div  >\n\t");
	// The tag runs by hand in the standard order: create it, let the annotation processor inject
	// it, give it the page context and no parent, set its attributes, then start and end it.
	ShowViewTag showViewTag = new ShowViewTag();
	AnnotationHelper.postConstruct(annotationProcessor, showViewTag);
	showViewTag.setPageContext(_jspx_page_context);
	showViewTag.setParent(null);
	showViewTag.setViewName("NCMConfigurationView");
	showViewTag.setViewParams(params);
	// The tag has no body here, so the result of doEndTag decides what happens next.
	int _jspx_eval_c_showView_0 = showViewTag.doStartTag();
	// SKIP_PAGE stops the page: the tag is released and cleaned up, and the return skips the
	// closing markup while the finally block still releases the page context.
	if (showViewTag.doEndTag() == Tag.SKIP_PAGE) {
	showViewTag.release();
	AnnotationHelper.preDestroy(annotationProcessor, showViewTag);
	return;
	}
	// On the normal path, release and preDestroy run in the same order as on the skip path.
	showViewTag.release();
	AnnotationHelper.preDestroy(annotationProcessor, showViewTag);
        out.write("\n                </div>\n\t");

	
	}

        out.write("\n</html>\n");
      }catch( Throwable t ) {
    	// A SkipPageException ends quietly; other errors clear unflushed output and go to
    	// handlePageException.
    	if (!(t instanceof SkipPageException)){
    		out = _jspx_out;
    		if (out != null && out.getBufferSize() != 0)
            try {
                out.clearBuffer();
            } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
    	}
    } finally {
     // Runs after the early return from SKIP_PAGE as well as after errors.
     jspFactory.releasePageContext(_jspx_page_context);
    }
  }
}
