/*
 * Renders the page for creating a configuration draft for one resource, either seeded from an
 * existing version or starting blank. _jspService reads the view context, request attributes and
 * an optional DataObject. It first writes a status banner, taken from NCM_MSG_KEY or else from
 * Struts messages. It then writes a form whose DRAFT_NAME, ANNOTATION and FILE_CONTENTS fields
 * post to NCMCreateNewDraftView.ve. Existing draft names go into a JavaScript array so the Save
 * button can compare the new name against them before submitting, while escapeHtml entity-encodes
 * values placed in attributes and the textarea, and writeDisplay prints each Struts message inside
 * the html:messages loop.
 */
package org.apache.jsp.jsp.configuration;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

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

import org.apache.jasper.runtime.AnnotationHelper;

public final class EditConfiguration_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Included fragment paths reported through getDependants; the list is filled once, when the
   * class loads, and not changed afterwards.
   */
  private static java.util.List _jspx_dependants;

  static {
    // Initial capacity 2 matches the two paths added below.
    _jspx_dependants = new java.util.ArrayList(2);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
    _jspx_dependants.add("/jsp/NCMStatus.jspf");
  }

  /**
   * Set once in _jspInit and read by nothing else in this class.
   */
  private ExpressionFactory _el_expressionfactory;
  /**
   * Taken from a servlet context attribute in _jspInit and passed to postConstruct and preDestroy
   * around the life of every tag handler this page creates.
   */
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

  /**
   * Handles one request and writes the whole page through out, the page context's buffered writer.
   * Any Throwable other than SkipPageException clears the buffer and is handed to the page
   * context. The page context is released in finally on every path, including the early returns
   * taken when a tag asks to skip the page.
   */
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
      // Arguments: no error page URL, a session is required, an 8192-byte buffer and autoflush on,
      // so session below is never left as its initial null.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Keeps the top-level writer, because out is swapped for a BodyContent while html:messages
      // buffers its body; the catch block restores it from here.
      _jspx_out = out;

      out.write('\n');


        // vc is dereferenced at once, so VIEW_CTX must be set on the request before this page
        // runs.
        ViewContext vc=(ViewContext)request.getAttribute("VIEW_CTX");
        String uniqueID=vc.getUniqueId();
        String meta_theme_dir=(String)request.getAttribute("THEME_DIR");
        String refId=vc.getReferenceId();
        // Only the exact values TRUE and FALSE change the session flag; any other value, including
        // lowercase true, or a missing parameter, leaves the stored PERSONALIZE attribute as it
        // was.
        if(request.getParameter("PERSONALIZE")!=null && request.getParameter("PERSONALIZE").equals("TRUE"))
        {
            session.setAttribute("PERSONALIZE","TRUE");
        }
        if(request.getParameter("PERSONALIZE")!=null && request.getParameter("PERSONALIZE").equals("FALSE"))
        {
            session.setAttribute("PERSONALIZE","FALSE");
        }

      out.write("\n\n\n\n\n\n\n\n\n\n\n");
      out.write("\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n\n\n\n\n\n\n\n\n\n\n");

        // The banner has two sources. If NCM_MSG_KEY is present, it is shown directly, with the
        // information icon when NCM_SUCCESS_MSG is any non-null object and the error icon
        // otherwise. If it is absent, Struts action messages are used instead.
        String msgKey = (String)request.getAttribute("NCM_MSG_KEY");
        Object ncm_success_msg = request.getAttribute("NCM_SUCCESS_MSG");
        String respMsg = null;
        boolean isSuccessMessage = false;
        if(ncm_success_msg != null)
        {
            isSuccessMessage = true;
        }

        if(msgKey !=null)
        {
            if(isSuccessMessage)
            {
                // The attribute's text itself is shown; it is not looked up as a message key.
                respMsg = msgKey;

      // The div starts empty; the script fills it on the client, makes it visible and fades it out
      // with MCEffect.
      out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n\t\n        var respMsg = \"");
      out.print( respMsg);
      out.write("\"; \n        respMsg = \"<img src=\\\"");
      out.print( request.getContextPath());
      out.write("/images/information.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n");

            }
            else
            {
                respMsg = msgKey;

      out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n        var respMsg = \"");
      out.print( respMsg);
      out.write("\"; \n        respMsg = \"<img src=\\\"");
      out.print( request.getContextPath());
      out.write("/images/error.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n  ");
 
            }
        }
        else{
          out.write('\n');
      // The Struts branch writes nothing at all unless the request carries the Struts
      // ACTION_MESSAGE attribute.
      if (request.getAttribute("org.apache.struts.action.ACTION_MESSAGE") != null) {
        out.write("\n\n<div id=\"message\" class=\"gmessage\">\n");
        //  logic:messagesPresent
        org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_logic_messagesPresent_0 = new org.apache.struts.taglib.logic.MessagesPresentTag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_0);
        _jspx_th_logic_messagesPresent_0.setPageContext(_jspx_page_context);
        _jspx_th_logic_messagesPresent_0.setParent(null);
        _jspx_th_logic_messagesPresent_0.setMessage("true");
        // With message set to true, the body runs only when messages exist. The do/while repeats
        // the body while doAfterBody returns EVAL_BODY_AGAIN and stops on any other value.
        int _jspx_eval_logic_messagesPresent_0 = _jspx_th_logic_messagesPresent_0.doStartTag();
        if (_jspx_eval_logic_messagesPresent_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          do {
            out.write('\n');
            //  logic:messagesPresent
            org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_logic_messagesPresent_1 = new org.apache.struts.taglib.logic.MessagesPresentTag();
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_1);
            _jspx_th_logic_messagesPresent_1.setPageContext(_jspx_page_context);
            _jspx_th_logic_messagesPresent_1.setParent(_jspx_th_logic_messagesPresent_0);
            _jspx_th_logic_messagesPresent_1.setMessage("true");
            // The two nested checks choose icons by property: ncm.success adds the information
            // icon and ncm.failure adds the error icon. If messages exist under both properties,
            // both icons are written.
            _jspx_th_logic_messagesPresent_1.setProperty("ncm.success");
            int _jspx_eval_logic_messagesPresent_1 = _jspx_th_logic_messagesPresent_1.doStartTag();
            if (_jspx_eval_logic_messagesPresent_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
              do {
                out.write("\n<img  src=\"");
                out.print( request.getContextPath());
                out.write("/images/information.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
                int evalDoAfterBody = _jspx_th_logic_messagesPresent_1.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
            }
            // A SKIP_PAGE result from doEndTag ends the page at once. The handler is still
            // released and preDestroyed before the return, and the finally block still releases
            // the page context.
            if (_jspx_th_logic_messagesPresent_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
              _jspx_th_logic_messagesPresent_1.release();
              AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_1);
              return;
            }
            _jspx_th_logic_messagesPresent_1.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_1);
            out.write(' ');
            //  logic:messagesPresent
            org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_logic_messagesPresent_2 = new org.apache.struts.taglib.logic.MessagesPresentTag();
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
            _jspx_th_logic_messagesPresent_2.setPageContext(_jspx_page_context);
            _jspx_th_logic_messagesPresent_2.setParent(_jspx_th_logic_messagesPresent_0);
            _jspx_th_logic_messagesPresent_2.setMessage("true");
            _jspx_th_logic_messagesPresent_2.setProperty("ncm.failure");
            int _jspx_eval_logic_messagesPresent_2 = _jspx_th_logic_messagesPresent_2.doStartTag();
            if (_jspx_eval_logic_messagesPresent_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
              do {
                out.write("\n<img src=\"");
                out.print( request.getContextPath());
                out.write("/images/error.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
                int evalDoAfterBody = _jspx_th_logic_messagesPresent_2.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
            }
            if (_jspx_th_logic_messagesPresent_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
              _jspx_th_logic_messagesPresent_2.release();
              AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
              return;
            }
            _jspx_th_logic_messagesPresent_2.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
            out.write("</td>\n");
            //  html:messages
            org.apache.struts.taglib.html.MessagesTag _jspx_th_html_messages_0 = new org.apache.struts.taglib.html.MessagesTag();
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_html_messages_0);
            _jspx_th_html_messages_0.setPageContext(_jspx_page_context);
            _jspx_th_html_messages_0.setParent(_jspx_th_logic_messagesPresent_0);
            _jspx_th_html_messages_0.setId("display");
            _jspx_th_html_messages_0.setMessage("true");
            _jspx_th_html_messages_0.setProperty("ncm.message");
            int _jspx_eval_html_messages_0 = _jspx_th_html_messages_0.doStartTag();
            if (_jspx_eval_html_messages_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
              String display = null;
              // For any start result other than EVAL_BODY_INCLUDE, the body is captured in a
              // pushed BodyContent. Until popBody, out points at that buffer rather than the page
              // writer.
              if (_jspx_eval_html_messages_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_html_messages_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                _jspx_th_html_messages_0.doInitBody();
              }
              // Re-read after each pass so the local stays in step with the message the tag
              // currently exposes; writeDisplay reads the same attribute by name.
              display = (java.lang.String) _jspx_page_context.findAttribute("display");
              do {
                out.write('\n');
                // writeDisplay returns true only when its bean:write tag requests SKIP_PAGE, and
                // this method then returns straight away.
                if (writeDisplay(_jspx_th_html_messages_0, _jspx_page_context))
                  return;
                out.write(' ');
                int evalDoAfterBody = _jspx_th_html_messages_0.doAfterBody();
                display = (java.lang.String) _jspx_page_context.findAttribute("display");
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
              // Pops only under the same condition as the push, so out always returns to the
              // enclosing writer.
              if (_jspx_eval_html_messages_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
            }
            if (_jspx_th_html_messages_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
              _jspx_th_html_messages_0.release();
              AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_html_messages_0);
              return;
            }
            _jspx_th_html_messages_0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_html_messages_0);
            out.write('\n');
            int evalDoAfterBody = _jspx_th_logic_messagesPresent_0.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_logic_messagesPresent_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          _jspx_th_logic_messagesPresent_0.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_0);
          return;
        }
        _jspx_th_logic_messagesPresent_0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_0);
        out.write("</div>\n\n<script>\nMCEffect.FadeOut('message');\n</script>\n");
      }
      out.write('\n');
        }

      out.write('\n');
      // An empty messagediv is written on every request, whichever banner branch ran, and a fade
      // is scheduled on it.
      out.write("\n<div align=\"center\" style=\"padding-bottom:2px;\"> <div id='messagediv' align='center' class='hide'></div></div>\n<script>\nMCEffect.FadeOut('messagediv');\n</script>\n");
      out.write('\n');


    // Two modes. If a DataObject is present, the form is seeded from the first Resources,
    // NCMVersion and NCMConfigFile rows. If it is absent, a new draft is started from the
    // RESOURCEID parameter, and baseVersion and baseVersionId stay null, so the base-version row
    // and the hidden VERSION_ID field are left out.
    DataObject dc = (DataObject)request.getAttribute("DataObject");
    String configHeader = "";
    String resourceName = "";
    String resourceId = "";
    String baseVersion = null;
    String baseVersionId = null;
    String cv_annotation ="";
    String draftContent="";
    String fileType="";
    if(dc!=null)
    {
        Row r = dc.getFirstRow("Resources");
        resourceName = (String)r.get("RESOURCENAME");
        // String concatenation turns the id into text, so a Long 42 becomes "42" and a null value
        // becomes "null".
        resourceId = ""+r.get("RESOURCEID");

        Row r1 = dc.getFirstRow("NCMVersion");
        baseVersionId=""+r1.get("VERSION_ID");
        // The localized label is joined directly to the number: a label followed by VERSION_NO 3
        // gives that label text ending in 3, with no separator added here.
        baseVersion = I18N.getMsg("jsp.commonstr.Version")+r1.get("VERSION_NO");
        cv_annotation=(String)r1.get("ANNOTATION");

        configHeader = I18N.getMsg("jsp.configuration.EditConfiguration.EditConfiguration");
        Row r3 = dc.getFirstRow("NCMConfigFile");

        fileType=(String)r3.get("FILE_FORMAT");
        // Only a FILE_FORMAT of exactly "Text" loads the stored bytes. Any other format, or null,
        // uses VersionUtils' default binary content.
        if("Text".equals(fileType))
        {
            // The stream from the NCMVersion row is read fully, and new String(byte[]) decodes the
            // bytes with the platform default charset.
            draftContent=new String(VersionUtils.getByteArrayFromStream((java.io.InputStream)r1.get("FILE_CONTENTS")));
        }
        else
        {
            draftContent=VersionUtils.getDefaultBinaryConfigContent();
        }
    }
    else
    {
        resourceId = request.getParameter("RESOURCEID");
        resourceName = (String)request.getAttribute("RESOURCENAME");
        configHeader = I18N.getMsg("jsp.configuration.EditConfiguration.CreateNewDraft");
    }
    // DRAFTNAME holds the resource's existing NCMDraft rows. getRows is called on it without a
    // check, so the attribute must be set in both modes.
    DataObject drfObj= (DataObject) request.getAttribute("DRAFTNAME");
    Iterator rows = drfObj.getRows("NCMDraft");

    //The following javascript is used for validating the draft name every time while saving
      out.write("\n\n<script>\n    draftNames = new Array();\n    addToOnLoadScripts(\"disableConfigMenu()\",window);\n</script>\n");

        // Each existing name gets its own script block that appends to draftNames. Names are
        // passed through WebClientUtil.getEscapedString before being placed inside the JavaScript
        // string literal.
        while(rows.hasNext())
        {
            Row rr=(Row)rows.next();
        
      out.write("\n   <script>\n       draftNames[draftNames.length] = \"");
      out.print( WebClientUtil.getEscapedString((String) rr.get("DRAFT_NAME")));
      out.write("\";\n   </script>\n");

        }
    
      // The form is submitted through AjaxAPI.submit, and the forwardurl and target attributes
      // direct the follow-up view into the config details frame. The isNotEmpty validatemethod on
      // each field is checked by validateForm before sending.
      out.write("\n\n\n\n                    <form name=\"addDraftForm\" action=\"NCMCreateNewDraftView.ve\" onSubmit=\"return AjaxAPI.submit(this);\" alerttype=\"complete\"\n\t\t    forwardurl=\"NCMDraftView.cc?FILE_TYPE=Draft\" target=\"_mcframe_ConfigDetailsTabContentArea\" mcframeaction=\"clear\" method=\"post\" style=\"margin: 0px;\">\n                      <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"3\" cellspacing=\"0\"  class=\"config_details\" style=\"margin-top:12px;\">\n\t\t\t<tr>\n\t\t\t\t<td width=\"125\" height=\"25\" align=\"left\" valign=\"middle\">");
      out.print( I18N.getMsg("jsp.commonstr.DraftName"));
      out.write("</td>\n\t\t\t  <td width=\"30\" height=\"25\" align=\"center\" valign=\"middle\">: </td>\n\t\t\t  <td height=\"25\" align=\"left\" valign=\"top\"><input class=\"stextfield\" type=\"text\" size=\"20\" value=\"\" name=\"DRAFT_NAME\" validatemethod=\"isNotEmpty\" errormsg='");
      out.print( I18N.getMsg("jsp.errorsg.58"));
      out.write("' style=\"width:180px;\">\n\t\t\t  </td>\n\t\t\t</tr>\n                    ");

                // Shown only in the DataObject mode, where baseVersion was built from the
                // NCMVersion row.
                if(baseVersion!=null)
                {
                
      out.write("\n                        <tr>\n\t\t\t\t<td height=\"25\" align=\"left\" valign=\"middle\">");
      out.print( I18N.getMsg("jsp.commonstr.BaseVersion"));
      out.write("</td>\n                          <td width=\"30\" height=\"25\" align=\"center\" valign=\"middle\">: </td>\n                          <td height=\"25\" align=\"left\" valign=\"top\">");
      out.print( baseVersion);
      out.write(" </td>\n                        </tr>\n                    ");

                }
                
      out.write("\n                        <tr>\n\t\t\t\t<td height=\"25\" align=\"left\" valign=\"middle\" >");
      out.print( I18N.getMsg("jsp.commonstr.Annotation"));
      out.write("</td>\n                          <td width=\"30\" height=\"25\" align=\"center\" valign=\"top\">:</td>\n\t\t\t  <td height=\"25\" align=\"left\" valign=\"middle\"><input name=\"ANNOTATION\" type=\"text\" class=\"stextfield\" value=\"");
      // The annotation sits inside a double-quoted value attribute, so quotes and angle brackets
      // are entity-encoded. A null ANNOTATION makes escapeHtml return null, which JspWriter.print
      // writes as the text null.
      out.print( escapeHtml(cv_annotation));
      out.write("\" size=\"20\" validatemethod=\"isNotEmpty\" errormsg='");
      out.print( I18N.getMsg("jsp.errorsg.59"));
      out.write("' style=\"width:500px;\"></td>\n                        </tr>\n                        <tr>\n                          <td colspan=\"3\" align=\"left\" valign=\"top\"> </td>\n                        </tr> </table>\n\t\t<table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" class=\"tableComponent\" style=\"margin-top:8px;\">\n\t\t\t\t\t\t<tr>\n\t\t\t\t\t\t\t<td colspan=\"3\" align=\"left\" valign=\"middle\" class=\"tableHeader\" style=\"border-bottom:1px solid #95c4d9;\">");
      out.print( I18N.getMsg("jsp.configuration.EditConfiguration.DraftContents"));
      out.write("</td>\n                        </tr>\n                        <tr>\n\t\t\t\t<td colspan=\"3\" align=\"left\" valign=\"top\"> <textarea name=\"FILE_CONTENTS\" rows=\"2\" cols=\"20\" class=\"textarea_bg\" validatemethod=\"isNotEmpty\" errormsg='");
      out.print( I18N.getMsg("jsp.errorsg.60"));
      out.write('\'');
      out.write('>');
      // Escaping here means content containing markup, such as a closing textarea tag, is shown as
      // text in the editor instead of ending the element.
      out.print( escapeHtml(draftContent));
      // Save runs three checks in order: the demo check, validateForm, then validateDraftName
      // against draftNames. Returning false at any step blocks the submit.
      out.write("</textarea></td>\n                        </tr>\n                      </table>\n\t\t\t\t\t<div align=\"center\" style=\"margin-top:5px;\">\n\t\t\t\t\t\n                          <button type=\"submit\" onClick=\" if(is_demo){return demoAlert();}\n                          if(validateForm(this.form))\n                          {\n                              if(validateDraftName(draftNames,addDraftForm.DRAFT_NAME.value))\n\t\t\t\t\t\t\t\t{\n                                    return true;\n                                }\n                                else\n                                {\n                                    return false;\n                                }\n\t\t\t\t\t\t  }\n                         else\n\t\t\t\t\t\t  {\n\t\t\t\t\t\t\t  return false;\n\t\t\t\t\t\t  }\" class=\"uni_button\"><span><em>");
      out.print( I18N.getMsg("jsp.commonstr.Save"));
      out.write("</em></span></button><button type=\"button\" onClick=\"updateViewInCA('NCMDraftView','NCMDraftView',null,'ConfigDetailsTabContentArea',null,false,'NCMDraftView','RESOURCEID=");
      // The id is URL-encoded as UTF-8 because it goes into a query string. A null id prints as
      // null, since the ternary passes null to print.
      out.print(resourceId == null ? null : java.net.URLEncoder.encode(resourceId, "UTF-8"));
      out.write("&FILE_TYPE=Draft&SELECTEDVIEW=NCMDraftView',true);\" class=\"sec_button\"><span><em>");
      out.print( I18N.getMsg("jsp.commonstr.Cancel"));
      out.write("</em></span></button>\n\t\t\t\t\t\t  </div>\n                        ");
 // Written only in the DataObject mode; in the new-draft mode baseVersionId stays null and the
 // field is left out.
 if(baseVersionId!=null){ 
      out.write("\n                        <input type=\"hidden\" name=\"VERSION_ID\" value=\"");
      out.print(baseVersionId);
      out.write("\">\n                        ");
 } 
      out.write("\n                        <input type=\"hidden\" name=\"RESOURCEID\" value=\"");
      // RESOURCEID is always sent back, escaped because it is written into an attribute value.
      out.print(escapeHtml(resourceId));
      out.write("\">\n                        ");
 
      out.write("\n                    </form>\n");
    } catch (Throwable t) {
      // SkipPageException means a tag ended the page on purpose, so no error handling is done for
      // it.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Discards buffered partial output so it does not come before the error handling. An
        // IOException from clearBuffer, for example once the response is committed, is ignored.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Copies value one char at a time and replaces the five characters < > & " ' with their
   * entities; all other chars pass through unchanged. Null in gives null out. For example, a<b &
   * "c" becomes a&lt;b &amp; &quot;c&quot;. The builder is sized to the input length and grows as
   * entities make the result longer.
   */
  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Prints the current message through a Struts bean:write tag that looks up the attribute named
   * display. The tag is parented to the html:messages handler and has no body. Returns true only
   * when doEndTag returns SKIP_PAGE, and the handler is released and preDestroyed on both paths.
   */
  private boolean writeDisplay(javax.servlet.jsp.tagext.JspTag _jspx_th_html_messages_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    // out here is whatever writer the page context currently holds, which is the pushed
    // BodyContent when html:messages is buffering.
    JspWriter out = pageContext.getOut();
    //  bean:write
    org.apache.struts.taglib.bean.WriteTag _jspx_th_bean_write_0 = new org.apache.struts.taglib.bean.WriteTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_bean_write_0);
    _jspx_th_bean_write_0.setPageContext(_jspx_page_context);
    _jspx_th_bean_write_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_html_messages_0);
    _jspx_th_bean_write_0.setName("display");
    int _jspx_eval_bean_write_0 = _jspx_th_bean_write_0.doStartTag();
    if (_jspx_th_bean_write_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_th_bean_write_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_bean_write_0);
      return true;
    }
    _jspx_th_bean_write_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_bean_write_0);
    return false;
  }
}
