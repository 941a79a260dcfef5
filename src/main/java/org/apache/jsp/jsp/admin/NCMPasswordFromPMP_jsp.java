/*
 * Renders the password-management panel of an admin dialog as an HTML form. The request must carry
 * a ViewContext under "VIEW_CTX" and a theme path under "THEME_DIR". The view's unique id becomes
 * the form's ".ve" action, and the theme path prefixes the panel image. The PMPIntegration
 * singleton's sync status chooses between a notice message and a panel whose OK button opens
 * RetrievePass.ma for all devices and whose Cancel button closes the dialog.
 */
package org.apache.jsp.jsp.admin;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.pmpinteg.PMPIntegration;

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

public final class NCMPasswordFromPMP_jsp extends org.apache.jasper.runtime.HttpJspBase implements org.apache.jasper.runtime.JspSourceDependent  {
 
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Paths of included fragments, returned as-is by getDependants.
   */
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
    // Runs once before any request; the annotation processor stays null if the servlet context
    // holds no attribute under that class name.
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
      // The arguments request no error page, a session, an 8192-byte output buffer and autoflush.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


	// A missing VIEW_CTX attribute makes the next line throw NullPointerException, which the catch
	// block below handles.
	ViewContext _vc = (ViewContext) request.getAttribute("VIEW_CTX");
	String uniqueid = _vc.getUniqueId();
	String themeDir = (String) request.getAttribute("THEME_DIR");
	// The returned reference id is discarded.
	_vc.getReferenceId();
	// The match is case-sensitive, so "true" or any other value leaves the session attribute
	// unchanged; only "TRUE" and "FALSE" are copied.
	if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")) {
		session.setAttribute("PERSONALIZE", "TRUE");
	}
	if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")) {
		session.setAttribute("PERSONALIZE", "FALSE");
	}



      out.write("\n\n\n\n\n\n\n\n<div id=\"ncmpasswordfrompmp\">\n    <form name=\"PasswordMgmtForm\"  method=\"POST\" action=\"");
      out.print(uniqueid);
      out.write(".ve\" onSubmit=\"handleStateForForm(this);\">\n    ");
	  
    // With sync off only the notice is shown and the form has no buttons; with sync on the
    // OK/Cancel panel replaces it.
    if(!PMPIntegration.getInstance().getPasswordSyncStatus()){     

      out.write("\n    <div align=\"center\" style=\"height:100px;padding-top: 20px;margin:10px;border:1px solid #CCCCCC;\">\n        <table> <tr><td>&nbsp;</td> <td><img src=\"");
      out.print( themeDir);
      out.write("/images/passwordmanagement.png\" border=\"0\"></td>\n                    <td>&nbsp;</td>\n                    <td align=\"center\" >");
      out.print(com.adventnet.i18n.I18N.getMsg("ncm.password.enablePasswordSyncFalse"));
      out.write(" </td></tr></table>\n        </div>\n    </div>\n     ");
       }else{

      out.write("\n\n\n        <div align=\"center\" style=\"height:100px;padding-top: 20px; padding-bottom: 10px;margin:10px;border:1px solid #CCCCCC;\">\n        <div >\n            <table> <tr> <td><img src=\"");
      out.print( themeDir);
      out.write("/images/passwordmanagement.png\" border=\"0\"></td>\n                    <td>&nbsp;&nbsp;</td>\n                    <td align=\"center\" >");
      out.print(com.adventnet.i18n.I18N.getMsg("ncm.password.adminPasswordMgmt"));
      // The OK button requests retrieval for every device through FOR_ALL_DEVICES=true rather than
      // for a selected one.
      out.write(" </td></tr></table>\n        </div>\n        <div style=\"padding-top: 10px;\" >\n\t\t\t<button type=\"button\" onClick=\"javascript:openURL('RetrievePass.ma?FOR_ALL_DEVICES=true');\" class=\"uni_button\" ><span><em>");
      out.print(com.adventnet.i18n.I18N.getMsg("jsp.importusers.ImportFromAD.Ok"));
      out.write("</em></span></button><button type=\"button\"onClick=\"closeDialog();\" class=\"sec_button\"><span><em>");
      out.print(com.adventnet.i18n.I18N.getMsg("jsp.commonstr.Cancel"));
      out.write("</em></span></button>\n        </div>\n        </div>\n    \n     ");
       } 

      out.write("\n    </form>\n               \n</div>\n");
    } catch (Throwable t) {
      // SkipPageException is dropped without output; any other throwable first discards buffered
      // HTML, when there is a buffer, so a half-written page is not sent before
      // handlePageException takes over.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success and failure alike, so each request's page context is handed back.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
