/*
 * Renders the add, edit or read-only panel for a compliance policy, writing HTML straight to the
 * response. _jspService reads the view context and an optional policy DataObject from request
 * attributes and derives the name, description and radio states from its first row. Users in the
 * Administrator role get an editable form, unless ACTION_SOURCE names the details view; everyone
 * else gets a plain table. Each branch embeds a list view through its own showView helper, which
 * needs the annotation processor that _jspInit stores to exist before any request is served.
 */
package org.apache.jsp.jsp.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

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
import org.apache.jasper.runtime.HttpJspBase;

public final class AddCompPolicy_jsp extends HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {


  /**
   * The one shared factory both hands out the PageContext in _jspService and takes it back in the
   * finally block, so each request's context is returned to the same source.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Filled once in the static block with the one included fragment, and returned by getDependants
   * so the container knows which include this page relies on.
   */
  private static java.util.List _jspx_dependants;

  static {
    _jspx_dependants = new java.util.ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  /**
   * Both fields are set once in _jspInit; the annotation processor is passed to every
   * postConstruct and preDestroy call in the tag helpers, which cope with whatever value the
   * context attribute held.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Must run before the first _jspService call, since the tag helpers read
   * _jsp_annotationprocessor and never set it themselves.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  // Escapes HTML special characters so values can be written safely into markup.
  private static String escapeHtml(String value) {
    // A null input comes back as null, not an empty string, so callers get whatever
    // JspWriter.print does with null.
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    // Each character is replaced in a single pass, so entities are never escaped twice. For
    // example, "a<b" becomes "a&lt;b", and an input of "&lt;" becomes "&amp;lt;".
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
      // No error page URL, a session is required, an 8192-character buffer and autoflush; the
      // buffer is what lets the catch block discard partial output before reporting an error.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\t');
      out.write('\n');

// VIEW_CTX must already be set on the request; its unique id becomes the form action, for example
// "abc" posts to "abc.ve".
ViewContext viewContext = (ViewContext) request.getAttribute("VIEW_CTX");
	String uniqueId = viewContext.getUniqueId();
	String themeDir = (String)request.getAttribute("THEME_DIR");
	String referenceId = viewContext.getReferenceId();
	
	// Only the exact strings "TRUE" and "FALSE" change the session flag; "true", any other value
	// or a missing parameter leaves it as it was.
	if ( (request.getParameter("PERSONALIZE")!=null) && (request.getParameter("PERSONALIZE").equals("TRUE")) ) {
		session.setAttribute("PERSONALIZE", "TRUE");
	}
	if ( (request.getParameter("PERSONALIZE")!=null) && (request.getParameter("PERSONALIZE").equals("FALSE")) ) {
		session.setAttribute("PERSONALIZE", "FALSE");
	}

      out.write("\n\n\n\n\n\n\n\n\n\n\n");

	// A null DataObject means a new policy, so the defaults below stay: empty name and
	// description, Running, and ANY_FAILURE selected.
	DataObject compDo = (DataObject) request.getAttribute("COMP_POLICY_DATA");	
	
	String compId = request.getParameter("COMPPOLICY_ID"); 
	String compName ="";
	String descr ="";
	boolean isRunning = true,isOnyDevError = true;
	String title = "New Policy";
	String criteria = "Running";

	if(compDo != null)
	{
		// Only the first NCMCompliancePolicy row is read, and both string comparisons are exact.
		// For example, CONFIG_TYPE "Startup" sets isRunning to false so the Startup radio is
		// checked, and COMPLIANCE_CRITERIA "CRITICAL_MAJOR_FAILURE" sets isOnyDevError to false.
		Row compRow = compDo.getFirstRow("NCMCompliancePolicy");
		compName = (String)compRow.get("COMPPOLICY_NAME");
		descr = (String)compRow.get("DESCRIPTION");
		criteria = (String)compRow.get("CONFIG_TYPE");
		if(!criteria.equals("Running"))
		{
			isRunning = false;
		}
		String tempCriteria = (String)compRow.get("COMPLIANCE_CRITERIA");
		if(!tempCriteria.equals("ANY_FAILURE"))
		{
			isOnyDevError = false;
		}
		title = "Edit Policy";
	}

      out.write('\n');
      out.write('\n');

	String ACTION = request.getParameter("ACTION_SOURCE");
	
	// The editable form needs both the Administrator role and an ACTION_SOURCE that is absent or
	// different from the details view; an administrator arriving from
	// NCMCompliancePolicyDetailsView still gets the read-only table.
	if (request.isUserInRole("Administrator") && (ACTION==null || !ACTION.equals("NCMCompliancePolicyDetailsView")) )
	{
     
      out.write("\n\n<form name=\"CompAddPolicyForm\" action=\"");
      out.print(uniqueId);
      out.write(".ve\" method=POST onSubmit=\"handleStateForForm(this)\">\n");
 // Edit mode is decided by the COMPPOLICY_ID request parameter, not by whether a DataObject was
 // found. The name goes in a hidden field here because the visible cell below shows it as text,
 // and the form would otherwise post no COMPPOLICY_NAME.
 if(compId != null) {
      out.write("\n<input type=\"hidden\" name=\"COMPPOLICY_ID\" value=\"");
      out.print(escapeHtml(compId));
      out.write("\">\n<input type=\"hidden\" name=\"COMPPOLICY_NAME\" value=\"");
      out.print(escapeHtml(compName));
      out.write("\">\n");
 }
      out.write("\n\n<table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"5\" cellspacing=\"0\">\n  <tr>\n    <td colspan=\"3\" height=\"10\"></td>\n  </tr>\n  <tr>\n\t  <td width=\"15%\">");
      out.print(I18N.getMsg("jsp.commonstr.PolicyName",new Object[0] ));
      out.write("\n\t\t  </td>\n    <td width=\"30\" align=\"center\">:</td>\n\n\t\t<td width=\"85%\">\n\t\t");

	// With an id the name is shown as fixed text so it can't be renamed; without one it is a text
	// input checked on the client by the named validate method, with a localized error message.
	if(compId != null)
	{
      out.write("\n\t\t");
      out.print(escapeHtml(compName));
      out.write("\n\t\t");
	}
	else
	{
      out.write("\n\t<input type=\"text\" name=\"COMPPOLICY_NAME\" value=\"");
      out.print(escapeHtml(compName));
      out.write("\" validatemethod=\"isAlphaNumericDotDash\" errormsg='");
      out.print(I18N.getMsg("jsp.errorsg.68",new Object[0] ));
      out.write("' class=\"textfield\" style=\"width:200px;\">\n    ");

	}

	
      out.write("\n\t</td>\n  </tr>\n  <tr>\n\t  <td align=\"left\" valign=\"top\">");
      out.print(I18N.getMsg("jsp.commonstr.Description",new Object[0] ));
      out.write("\n\t\t  </td>\n    <td width=\"30\" align=\"center\" valign=\"top\">:</td>\n    <td valign=\"top\"><textarea name=\"COMPPOLICY_DESCR\" cols=\"40\" style=\"height:50px; width:200px;\" class=\"textfield\">");
      out.print(escapeHtml(descr));
      out.write("</textarea></td>\n  </tr>\n  <tr>\n\t  <td>");
      out.print(I18N.getMsg("jsp.commonstr.ConfigType",new Object[0] ));
      out.write("\n\t\t   </td>\n    <td width=\"30\" align=\"center\">:</td>\n    <td><input name=\"CONFIG_TYPE\" type=\"radio\" id=\"running\" value=\"Running\" ");
      // The two radios take opposite branches of the same flag, so exactly one of Running and
      // Startup is checked.
      out.print(isRunning?"checked":"");
      out.write("><label for=\"running\">");
      out.print(I18N.getMsg("jsp.commonstr.Running",new Object[0] ));
      out.write("\n\t\t    </label>&nbsp;&nbsp;\n\t    <input name=\"CONFIG_TYPE\" type=\"radio\" id=\"startup\" value=\"Startup\" ");
      out.print(isRunning?"":"checked");
      out.write("><label for=\"startup\">");
      out.print(I18N.getMsg("jsp.compliance.AddCompPolicy.StartUp",new Object[0] ));
      out.write("\n\t\t    </label>\n\t  </td>\n  </tr>\n  <tr>\n\t  <td width=\"15%\" valign=\"top\" nowrap>");
      out.print(I18N.getMsg("jsp.commonstr.PolicyViolation",new Object[0] ));
      out.write("\n\t\t  </td>\n    <td width=\"30\" align=\"center\" valign=\"top\">:</td>\n    <td><table width=\"0%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"3\">\n      <tr>\n        <td><input name=\"COMP_CRITERIA\" type=\"radio\" id=\"any\" value=\"ANY_FAILURE\" ");
      out.print(isOnyDevError?"checked":"");
      out.write("></td>\n\t<td><label for=\"any\" style=\"line-height:20px;\">");
      out.print(I18N.getMsg("jsp.commonstr.AnyRule",new Object[0] ));
      out.write("\n\t\t\t</label></td>\n      </tr>\n      <tr>\n        <td><input name=\"COMP_CRITERIA\" type=\"radio\" value=\"CRITICAL_MAJOR_FAILURE\" id=\"critical_major\" ");
      out.print(isOnyDevError?"":"checked");
      out.write("></td>\n\t<td><label for=\"critical_major\" style=\"line-height:20px;\">");
      out.print(I18N.getMsg("jsp.commonstr.OnlyifCritical",new Object[0] ));
      out.write("\n\t\t\t</label></td>\n      </tr>\n    </table>\n    </td>\n  </tr>\n  <tr>\n\t  <td colspan=\"3\" class=\"orange_heading grad_shad\" style=\"height:25px;\">");
      out.print(I18N.getMsg("jsp.compliance.AddCompPolicy.Associate",new Object[0] ));
      out.write("\n\t\t  </td>\n  </tr>\n   <tr>\n    <td colspan=\"3\" height=\"10\"></td>\n  </tr>\n  <tr>\n    <td colspan=\"3\">");
      // A true result means the embedded view ended the page, so the rest of the form is not
      // written; the finally block still releases the page context.
      if (_jspx_meth_client_005fshowView_005f0(_jspx_page_context))
        return;
      // The Save handler stops in demo mode, then validates the form, then collects selections
      // from the NCMAddPolicyRGList view embedded just above; returning false cancels the submit.
      out.write("</td>\n  </tr>\n   <tr>\n    <td colspan=\"3\" height=\"10\" class=\"grad_dshad\"></td>\n  </tr>\n  <tr valign=\"bottom\">\n    <td height=\"35\" colspan=\"3\" align=\"center\">\n\n <button type=\"submit\" onClick=\"if(is_demo){return demoAlert();}\n    if(validateForm(this.form))\n    {\n\t    return getSelectedRGsForAddPolicy(this.form,'NCMAddPolicyRGList');\n\t}\n\telse\n\t{\n\t\treturn false;\n\t}\n\t\" class=\"uni_button\"><span><em>");
      out.print(I18N.getMsg("jsp.commonstr.Save",new Object[0] ));
      out.write("</em></span></button><button type=\"button\" onClick=\"closeDialog();\" class=\"sec_button\"><span><em>");
      out.print(I18N.getMsg("jsp.commonstr.Cancel",new Object[0] ));
      out.write("</em></span></button>\n     </td>\n    </tr>\n</table>\n</form>\n\n");
}
else
{

      out.write("\n<table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"5\" cellspacing=\"0\">\n  <tr>\n    <td colspan=\"3\" height=\"10\"></td>\n  </tr>\n  <tr>\n\t  <td width=\"15%\">");
      out.print(I18N.getMsg("jsp.commonstr.PolicyName",new Object[0] ));
      out.write("\n\t\t  </td>\n    <td width=\"30\" align=\"center\">:</td>\n \t<td width=\"85%\">");
      out.print(escapeHtml(compName));
      out.write("</td>\n  </tr>\n  <tr>\n\t  <td align=\"left\" valign=\"top\">");
      out.print(I18N.getMsg("jsp.commonstr.Description",new Object[0] ));
      out.write("\n\t\t  </td>\n    <td width=\"30\" align=\"center\" valign=\"top\">:</td>\n    <td valign=\"top\">");
      out.print(escapeHtml(descr));
      out.write("</td>\n  </tr>\n  <tr>\n\t  <td>");
      out.print(I18N.getMsg("jsp.commonstr.ConfigType",new Object[0] ));
      out.write("\n\t\t  </td>\n    <td width=\"30\" align=\"center\">:</td>\n    <td>");
      // The stored CONFIG_TYPE is printed as it is, or "Running" when there was no DataObject, not
      // a localized label as in the form.
      out.print(criteria);
      out.write("</td>\n  </tr>\n  <tr>\n\t  <td width=\"15%\" valign=\"top\" nowrap>");
      out.print(I18N.getMsg("jsp.commonstr.PolicyViolation",new Object[0] ));
      out.write("\n\t\t  </td>\n    <td width=\"30\" align=\"center\" valign=\"top\">:</td>\n    <td>\n");
// The same flag that picks the checked radio in the form picks which localized criterion text is
// shown here.
if(isOnyDevError)
{
      out.write('\n');
      out.print(I18N.getMsg("jsp.commonstr.AnyRule",new Object[0] ));
      out.write(";\n");
}
else
{
      out.write('\n');
      out.print(I18N.getMsg("jsp.commonstr.OnlyifCritical",new Object[0] ));
      out.write('\n');
}
      out.write("\n    </td>\n  </tr>\n  <tr>\n\t  <td colspan=\"3\" class=\"orange_heading grad_shad\" style=\"height:25px;\">");
      out.print(I18N.getMsg("jsp.compliance.AddCompPolicy.Associate",new Object[0] ));
      out.write("</td>\n  </tr>\n   <tr>\n    <td colspan=\"3\" height=\"10\"></td>\n  </tr>\n  <tr>\n    <td colspan=\"3\">");
      // As in the form branch, a skipped page stops output right after the embedded
      // NCMRGInPolicyTableView.
      if (_jspx_meth_client_005fshowView_005f1(_jspx_page_context))
        return;
      out.write("</td>\n  </tr>\n   <tr>\n    <td colspan=\"3\" height=\"20\" class=\"grad_dshad\"></td>\n  </tr>\n</table>\n");
}

      out.write('\n');
    } catch (Throwable t) {
      // SkipPageException ends the page without an error. Any other throwable first discards
      // whatever is still buffered, so no half-written HTML goes out, then goes to the page
      // context's error handling; a failure while clearing is ignored so that step still runs.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on normal completion, on early returns after a skipped page and after errors, so the
      // context is always handed back.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Builds a top-level showView tag for NCMAddPolicyRGList and runs doStartTag then doEndTag
   * without a body. It releases the tag and calls preDestroy on both paths, and returns true only
   * when doEndTag asks to skip the rest of the page.
   */
  private boolean _jspx_meth_client_005fshowView_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  client:showView
    com.adventnet.client.view.web.ShowViewTag _jspx_th_client_005fshowView_005f0 = new com.adventnet.client.view.web.ShowViewTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f0);
    _jspx_th_client_005fshowView_005f0.setPageContext(_jspx_page_context);
    _jspx_th_client_005fshowView_005f0.setParent(null);
    _jspx_th_client_005fshowView_005f0.setViewName("NCMAddPolicyRGList");
    _jspx_th_client_005fshowView_005f0.doStartTag();
    if (_jspx_th_client_005fshowView_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_client_005fshowView_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f0);
      return true;
    }
    _jspx_th_client_005fshowView_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f0);
    return false;
  }

  /**
   * Same tag sequence as the form-branch helper, but for the NCMRGInPolicyTableView shown in the
   * read-only branch; it also returns true only when the rest of the page is to be skipped.
   */
  private boolean _jspx_meth_client_005fshowView_005f1(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  client:showView
    com.adventnet.client.view.web.ShowViewTag _jspx_th_client_005fshowView_005f1 = new com.adventnet.client.view.web.ShowViewTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f1);
    _jspx_th_client_005fshowView_005f1.setPageContext(_jspx_page_context);
    _jspx_th_client_005fshowView_005f1.setParent(null);
    _jspx_th_client_005fshowView_005f1.setViewName("NCMRGInPolicyTableView");
    _jspx_th_client_005fshowView_005f1.doStartTag();
    if (_jspx_th_client_005fshowView_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_client_005fshowView_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f1);
      return true;
    }
    _jspx_th_client_005fshowView_005f1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f1);
    return false;
  }
}
