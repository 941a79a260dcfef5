/*
 * Renders a form with three pairs of text inputs (column name and default value), prefilled from
 * request attributes, that posts to NCMCustomColumnView.ve, beside a note box holding a localized
 * help message. _jspService gets a page context and writer from the shared factory. It reads the
 * ViewContext and records any PERSONALIZE choice in the session, then writes static markup,
 * localized labels and escaped values in a fixed order. Any throwable other than SkipPageException
 * discards the buffered output and is passed to the page context's error handling. The finally
 * block always hands the page context back to the factory.
 */
package org.apache.jsp.jsp.devicegroup;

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

public final class CustomColumn_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * One factory shared by every instance of this class; it hands out the page context each request
   * uses and takes it back in the finally block.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static List _jspx_dependants;

  static {
    // Holds the single included fragment path, returned by getDependants so the container can see
    // which included file this page relies on.
    _jspx_dependants = new ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  public Object getDependants() {
    return _jspx_dependants;
  }

  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  public void _jspInit() {
    // Looks up the EL expression factory for this servlet context and whatever AnnotationProcessor
    // is stored under that class's name as a context attribute.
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
    // One pass replaces each character at most once, so input that is already escaped gets escaped
    // again. For example, "&lt;" becomes "&amp;lt;". Pass raw text only. Example: a"<b becomes
    // a&quot;&lt;b.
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
      // Arguments: no error page URL, a session is required, an 8192-character output buffer, and
      // auto-flush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write(" \n");

        //***************************************COMMON VIEWCONTEXT VARIABLE*****************************************//
        ViewContext	$vc 	  	= 	(com.adventnet.client.view.web.ViewContext)request.getAttribute("VIEW_CTX");
        // The page expects a ViewContext under the VIEW_CTX request attribute; if it is absent,
        // this dereference throws and the request ends in the catch block below.
        String		enc_data	=	$vc.getUniqueId();
        String		$theme_dir	=	(String) request.getAttribute("THEME_DIR");
    	String viewId = $vc.getReferenceId();
    	// Only the exact, case-sensitive values TRUE and FALSE change the session flag; any other
    	// value, or no parameter, leaves the existing session attribute as it is.
    	if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE") ){
    	session.setAttribute("PERSONALIZE","TRUE");
    	}
    	if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE") ){
    	session.setAttribute("PERSONALIZE","FALSE");
    	}
    	//***************************************COMMON VIEWCONTEXT VARIABLE*****************************************//

    	
    	
    	
    	
    	
      out.write("\n\n\n");
  
    // Boolean.parseBoolean yields true only for the text "true" in any case; an unset property
    // gives false.
    Boolean isnotstandalone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));	
 	// Each field starts empty so that an attribute holding the [NA] marker renders as a blank
 	// input.
 	String customColumnName1 = "";
 	String customColumnDefaultValue1 = "";
 	String customColumnName2 = "";
 	String customColumnDefaultValue2 = "";
 	String customColumnName3 = "";
 	String customColumnDefaultValue3 = "";
                  String tempColName1 =(String)request.getAttribute("COLUMN_NAME1");
 	String tempColName2 =(String)request.getAttribute("COLUMN_VALUE1");
 	String tempColName3 =(String)request.getAttribute("COLUMN_NAME2");
 	String tempColName4 =(String)request.getAttribute("COLUMN_VALUE2");
 	String tempColName5 =(String)request.getAttribute("COLUMN_NAME3");
 	String tempColName6 =(String)request.getAttribute("COLUMN_VALUE3");
 	// Each attribute is checked against "[NA]" ignoring case and, if it differs, read again into
 	// its field. Example: COLUMN_NAME1 = "[na]" leaves customColumnName1 as "", while "Owner" is
 	// copied as is.
 	if(!"[NA]".equalsIgnoreCase(tempColName1))
 	customColumnName1 = (String)request.getAttribute("COLUMN_NAME1");
 	if(!"[NA]".equalsIgnoreCase(tempColName2))
 	customColumnDefaultValue1 = (String)request.getAttribute("COLUMN_VALUE1");
 	if(!"[NA]".equalsIgnoreCase(tempColName3))
 	customColumnName2 = (String)request.getAttribute("COLUMN_NAME2");
 	if(!"[NA]".equalsIgnoreCase(tempColName4))
 	customColumnDefaultValue2 = (String)request.getAttribute("COLUMN_VALUE2");
 	if(!"[NA]".equalsIgnoreCase(tempColName5))
 	customColumnName3 = (String)request.getAttribute("COLUMN_NAME3");
 	if(!"[NA]".equalsIgnoreCase(tempColName6))
 	customColumnDefaultValue3 = (String)request.getAttribute("COLUMN_VALUE3");
 	
      // The form's onSubmit handler runs handleStateForForm; the hidden row holds empty error
      // message divs.
      out.write("\n\n<form name=\"CustomColumnAddForm\" action='NCMCustomColumnView.ve' method=POST onSubmit=\"handleStateForForm(this);\">\n\n         <table border=\"0\" cellpadding=\"7\" cellspacing=\"0\" style=\"margin-top:15px; margin-bottom:15px;width:380px;float:left;\">\n          <tr valign=\"top\" class=\"hide\">\n            <td colspan=\"2\" align=\"right\" nowrap height=\"25\"> <div id=\"NEWUSLOGINEMAIL_DIV\" class=\"errorMsg hide\"></div><div id=\"NEWUSLOGINCP_DIV\" class=\"errorMsg hide\"></div><div id=\"OLDPASSWORD_DIV\" class=\"errorMsg hide\"></div><div id=\"NEWPASSWORD_DIV\" class=\"errorMsg hide\"></div></td>\n          </tr>\n          <tr valign=\"top\">\n\t\t  <td align=\"left\" nowrap colspan=\"2\"><strong>");
       out.print( I18N.getMsg("jsp.customcolumn.CustomColumn1") );
      out.write("</strong></td>\n          </tr>\n          <tr valign=\"top\">\n\t\t  <td align=\"right\" nowrap>");
       out.print( I18N.getMsg("jsp.customcolumn.ColumnName") );
      out.write(" :</td>\n\t\t  <td> <input name=\"COLUMN_NAME1\" type=\"text\" value=\"");
       // Values are escaped because they sit inside a double-quoted value attribute. For example,
       // Rack "A" becomes Rack &quot;A&quot;, which keeps the attribute closed.
       out.print(escapeHtml(customColumnName1));
      out.write("\" class=\"textfield\" id=\"CUSTOMCOLUMN_NAME1\" size=\"30\">\n            </td>\n          </tr>         \n          <tr valign=\"top\">\n\t\t  <td align=\"right\" nowrap>");
       out.print( I18N.getMsg("jsp.customcolumn.DefaultValue") );
      out.write(" :</td>\n\t\t  <td> <input name=\"COLUMN_VALUE1\" type=\"text\" value=\"");
       out.print(escapeHtml(customColumnDefaultValue1));
      out.write("\" class=\"textfield\" id=\"CUSTOMCOLUMN_DEFAULTVALUE1\" size=\"30\">\n            </td>\n          </tr>\n\n\n          <tr valign=\"top\">\n              <td align=\"left\" nowrap colspan=\"2\"><strong>");
       out.print( I18N.getMsg("jsp.customcolumn.CustomColumn2") );
      out.write("</strong></td>\n          </tr>\n          <tr valign=\"top\">\n\t\t  <td align=\"right\" nowrap>");
       out.print( I18N.getMsg("jsp.customcolumn.ColumnName") );
      out.write(" :</td>\n\t\t  <td> <input name=\"COLUMN_NAME2\" type=\"text\" value=\"");
       out.print(escapeHtml(customColumnName2));
      out.write("\"  class=\"textfield\" id=\"CUSTOMCOLUMN_NAME2\" size=\"30\">\n            </td>\n          </tr>         \n          <tr valign=\"top\">\n\t\t  <td align=\"right\" nowrap>");
       out.print( I18N.getMsg("jsp.customcolumn.DefaultValue") );
      out.write(" :</td>\n\t\t  <td> <input name=\"COLUMN_VALUE2\" type=\"text\"  value=\"");
       out.print(escapeHtml(customColumnDefaultValue2));
      out.write("\" class=\"textfield\" id=\"CUSTOMCOLUMN_DEFAULTVALUE2\" size=\"30\">\n            </td>\n          </tr>\n\n          <tr valign=\"top\">\n          <td align=\"left\" nowrap colspan=\"2\"><strong>");
       out.print( I18N.getMsg("jsp.customcolumn.CustomColumn3") );
      out.write("</strong></td>\n\t      </tr>\n\t      <tr valign=\"top\">\n\t\t  <td align=\"right\" nowrap>");
       out.print( I18N.getMsg("jsp.customcolumn.ColumnName") );
      out.write(" :</td>\n\t\t  <td> <input name=\"COLUMN_NAME3\" type=\"text\" value=\"");
       out.print(escapeHtml(customColumnName3));
      out.write("\"  class=\"textfield\" id=\"CUSTOMCOLUMN_NAME3\" size=\"30\">\n\t        </td>\n\t      </tr>         \n\t      <tr valign=\"top\">\n\t\t  <td align=\"right\" nowrap>");
       out.print( I18N.getMsg("jsp.customcolumn.DefaultValue") );
      out.write(" :</td>\n\t\t  <td> <input name=\"COLUMN_VALUE3\" type=\"text\"  value=\"");
       out.print(escapeHtml(customColumnDefaultValue3));
      // The Save button's onClick returns demoAlert() when is_demo is true; otherwise
      // validateForSpaceInCustomColumn decides whether the form is submitted.
      out.write("\" class=\"textfield\" id=\"CUSTOMCOLUMN_DEFAULTVALUE3\" size=\"30\">\n\t        </td>\n\t      </tr>\n\t      \n\n\t\t   <tr valign=\"top\" >\n            <td colspan=\"2\" align=\"center\">\n\n<button type=\"submit\"  onClick=\"if(is_demo){return demoAlert();} return validateForSpaceInCustomColumn(this.form);\" class=\"uni_button\"> <span><em>");
       out.print( I18N.getMsg("jsp.commonstr.Save") );
      out.write("</em></span></button><button type=\"button\" onClick=\"closeDialog();\" class=\"sec_button\"><span><em>");
       out.print( I18N.getMsg("jsp.commonstr.Cancel") );
      out.write("</em></span></button>\n\n\n</td>\n          </tr>\n\t\t  \n       </table>\n\n\n</form>\n<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"300\" style=\"float:right;margin-right:10px;margin-top:70px;\">\n          <tr>\n         <td valign=\"top\"><img src=\"");
       // The image URL is built from the context path so it resolves under whatever root the
       // application is deployed at.
       out.print(request.getContextPath());
      out.write("/themes/ocean_blue/images/note.gif\"></td>\n         </tr>\n          <tr>\n            <td valign=\"top\" class=\"note\">\n\t\t    ");
       // The localized help text is written without escaping, so any markup it contains reaches
       // the page as markup.
       out.print( I18N.getMsg("ncm.CustomColumnViewController.help"));
      out.write("\t\t\n\t  </td>\n          </tr>\n        </table>\n\n\n\n\n\n");
    } catch (Throwable t) {
      // SkipPageException ends the page with no further action. Any other throwable first clears
      // output that has not yet been flushed from the 8192-character buffer, so a half-written
      // form is not sent before the error content. An IOException from the clear is ignored.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success and on failure alike, returning the page context to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
