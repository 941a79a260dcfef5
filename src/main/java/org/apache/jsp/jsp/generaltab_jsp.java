/*
 * Renders one tab's HTML fragment for a request and decides which status message, if any, to show
 * with it. It reads the view context from the VIEW_CTX request attribute and keeps a PERSONALIZE
 * flag in the session. It then runs the default-content and dynamic-content-area tags and may add
 * a powered-by image. Next it writes a message block taken either from the
 * NCM_MSG_KEY/NCM_SUCCESS_MSG attributes or from Struts messages, and ends with a script that
 * shows AJAX failure text. Each private helper runs one custom tag and returns true when that
 * tag's doEndTag asks to skip the page, so _jspService returns at once while its finally block
 * still releases the page context.
 */
package org.apache.jsp.jsp;

import com.adventnet.client.view.web.ViewContext;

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
import javax.servlet.jsp.tagext.JspTag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;

public final class generaltab_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {


    /**
     * Shared by all requests; hands out a page context per request and takes it back in the
     * finally block of _jspService.
     */
    private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

    /**
     * Included fragments reported through getDependants so the container can recheck this page
     * when either fragment changes; the static block fills in both entries once per class load.
     */
    private static List _jspx_dependants = new ArrayList<>(2);

    static {
        _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
        _jspx_dependants.add("/jsp/NCMStatus.jspf");
    }

    /**
     * Filled once in _jspInit from the servlet context's JSP application context.
     */
    private ExpressionFactory _el_expressionfactory;
    /**
     * Read from the servlet context attribute named after the AnnotationProcessor class, so it is
     * null when no such attribute is set; every tag passes through it in postConstruct before use
     * and preDestroy after release.
     */
    private AnnotationProcessor _jsp_annotationprocessor;

    /**
     * Returns the shared static list itself, so callers see the same two entries on every call.
     */
    public Object getDependants() {
        return _jspx_dependants;
    }

  /**
   * Called by the container once, before the first request, so both fields are set before any tag
   * is built in _jspService or the helpers.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Nothing to release; the two fields only hold references obtained in _jspInit.
   */
  public void _jspDestroy() {
  }

  /**
   * Writes the whole fragment in document order; an early return happens only when a tag's
   * doEndTag answers SKIP_PAGE.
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
      // Arguments: no error page URL, a session is required, an 8192-character buffer, and
      // autoflush on; because a session is requested, session is non-null for the PERSONALIZE
      // updates below.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');

            // VIEW_CTX must be set before this page runs; if it is absent, vc is null, getUniqueId
            // throws, and the catch block hands the failure to handlePageException.
            ViewContext vc = (ViewContext)request.getAttribute("VIEW_CTX");
            String viewName = vc.getUniqueId();
            String themeDir = (String)request.getAttribute("THEME_DIR");
            String componentId = vc.getReferenceId();
                               
            // Only the exact, case-sensitive strings TRUE and FALSE change the session flag; a
            // missing or other value leaves whatever an earlier request stored, so the setting
            // lasts across requests.
            if( request.getParameter("PERSONALIZE") != null && (request.getParameter("PERSONALIZE")).equals("TRUE")) {
              	session.setAttribute("PERSONALIZE", "TRUE");
            }

            if( request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")) {
              	session.setAttribute("PERSONALIZE", "FALSE");
            }            
            
            out.write("\n\n\n\n");
            out.write("\n<div class=\"dacDiv\">\n\t");
            // Default content is rendered before the dynamic content area; if either tag requests
            // SKIP_PAGE, nothing after it is written, including the closing dacDiv.
            if (renderDefaultDynamicContent(_jspx_page_context))
              return;
            if (renderDynamicContentArea(_jspx_page_context))
              return;
            out.write('\n');
            out.write(' ');
            out.write(' ');

      // Static flag, so the powered-by block is either written on every request or on none.
      if (com.adventnet.ncm.client.util.NCMClientUtil.IS_OEM_BUILD) {
      
            out.write("\n\t<div id=\"poweredby\" style=\"padding-top:20px;height:10px;border-bottom: 1px solid #eeeeee;\">\n\t  <div style=\"float:right;\">\n\t\t<img style=\"padding-top:15px;padding-bottom:10px;\" src=\"");
            out.print(request.getContextPath());
            out.write("/images/powered_by.gif\">\n\t  <div>\n\t</div>\n  ");

    }

            out.write("\n</div>\n\n<div id=\"msg_float\" class=\"msgfloat\">");
            out.write("\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n\n\n\n\n\n\n\n\n\n\n");

    // NCM_MSG_KEY takes priority over Struts messages. Any non-null NCM_SUCCESS_MSG value picks
    // the information icon, otherwise the error icon. For example, key "Saved" plus a set success
    // attribute gives the information icon followed by "Saved".
    String key = (String)request.getAttribute("NCM_MSG_KEY");
    String msg = null;
    boolean success = (request.getAttribute("NCM_SUCCESS_MSG") == null)?false:true;

    if(key != null)
    {
        if(success) {
            // The key string itself becomes the displayed text; it is not looked up in a resource
            // bundle.
            msg = key;

            out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n\t\n        var respMsg = \"");
            out.print(msg);
            out.write("\"; \n        respMsg = \"<img src=\\\"");
            out.print(request.getContextPath());
            out.write("/images/information.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n");

        }
        else {
            msg = key;

            out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n        var respMsg = \"");
            out.print(msg);
            out.write("\"; \n        respMsg = \"<img src=\\\"");
            out.print(request.getContextPath());
            out.write("/images/error.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n  ");

        }
    }
    else
    {
    
            out.write('\n');

                 		// This Struts fallback runs only when NCM_MSG_KEY is absent and the Struts
                 		// MESSAGE_KEY request attribute is set; with neither, no message block is
                 		// written here.
                 		if(request.getAttribute(org.apache.struts.Globals.MESSAGE_KEY) != null)
                 		{
           
            out.write("\n\n<div id=\"message\" class=\"gmessage\">\n");
            //  logic:messagesPresent
            org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_logic_messagesPresent_0 = (org.apache.struts.taglib.logic.MessagesPresentTag) (new org.apache.struts.taglib.logic.MessagesPresentTag());
            // Each tag instance is new per request, so no tag state carries over between requests.
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_0);
            _jspx_th_logic_messagesPresent_0.setPageContext(_jspx_page_context);
            _jspx_th_logic_messagesPresent_0.setParent(null);
            // The outer tag tests for queued messages in general, and its body runs only when at
            // least one exists.
            _jspx_th_logic_messagesPresent_0.setMessage("true");
            int _jspx_eval_logic_messagesPresent_0 = _jspx_th_logic_messagesPresent_0.doStartTag();
            // The body repeats while doAfterBody returns EVAL_BODY_AGAIN and stops on any other
            // value.
            if (_jspx_eval_logic_messagesPresent_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
              do {
                out.write('\n');
                //  logic:messagesPresent
                org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_logic_messagesPresent_1 = (org.apache.struts.taglib.logic.MessagesPresentTag) (new org.apache.struts.taglib.logic.MessagesPresentTag());
                AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_1);
                _jspx_th_logic_messagesPresent_1.setPageContext(_jspx_page_context);
                _jspx_th_logic_messagesPresent_1.setParent(_jspx_th_logic_messagesPresent_0);
                _jspx_th_logic_messagesPresent_1.setMessage("true");
                // This inner tag and the next differ only by property, ncm.success here and
                // ncm.failure there, and each writes its own icon. If both properties hold
                // messages, both icons are written.
                _jspx_th_logic_messagesPresent_1.setProperty("ncm.success");
                int _jspx_eval_logic_messagesPresent_1 = _jspx_th_logic_messagesPresent_1.doStartTag();
                if (_jspx_eval_logic_messagesPresent_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                  do {
                    out.write("\n<img  src=\"");
                    out.print(request.getContextPath());
                    out.write("/images/information.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
                    int evalDoAfterBody = _jspx_th_logic_messagesPresent_1.doAfterBody();
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                      break;
                  } while (true);
                }
                // The same SKIP_PAGE pattern is used for every tag: release it, run preDestroy,
                // then stop the page.
                if (_jspx_th_logic_messagesPresent_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
                  _jspx_th_logic_messagesPresent_1.release();
                  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_1);
                  return;
                }
                _jspx_th_logic_messagesPresent_1.release();
                AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_1);
                out.write(' ');
                //  logic:messagesPresent
                org.apache.struts.taglib.logic.MessagesPresentTag _jspx_th_logic_messagesPresent_2 = (org.apache.struts.taglib.logic.MessagesPresentTag) (new org.apache.struts.taglib.logic.MessagesPresentTag());
                AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
                _jspx_th_logic_messagesPresent_2.setPageContext(_jspx_page_context);
                _jspx_th_logic_messagesPresent_2.setParent(_jspx_th_logic_messagesPresent_0);
                _jspx_th_logic_messagesPresent_2.setMessage("true");
                _jspx_th_logic_messagesPresent_2.setProperty("ncm.failure");
                int _jspx_eval_logic_messagesPresent_2 = _jspx_th_logic_messagesPresent_2.doStartTag();
                if (_jspx_eval_logic_messagesPresent_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                  do {
                    out.write("\n<img src=\"");
                    out.print(request.getContextPath());
                    out.write("/images/error.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
                    int evalDoAfterBody = _jspx_th_logic_messagesPresent_2.doAfterBody();
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                      break;
                  } while (true);
                }
                if (_jspx_th_logic_messagesPresent_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
                  _jspx_th_logic_messagesPresent_2.release();
                  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
                  return;
                }
                _jspx_th_logic_messagesPresent_2.release();
                AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
                // Writes a closing td tag one character at a time.
                out.write('<');
                out.write('/');
                out.write('t');
                out.write('d');
                out.write('>');
                out.write('\n');
                //  html:messages
                org.apache.struts.taglib.html.MessagesTag _jspx_th_html_messages_0 = (org.apache.struts.taglib.html.MessagesTag) (new org.apache.struts.taglib.html.MessagesTag());
                AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_html_messages_0);
                _jspx_th_html_messages_0.setPageContext(_jspx_page_context);
                _jspx_th_html_messages_0.setParent(_jspx_th_logic_messagesPresent_0);
                _jspx_th_html_messages_0.setId("display");
                _jspx_th_html_messages_0.setMessage("true");
                _jspx_th_html_messages_0.setProperty("ncm.message");
                int _jspx_eval_html_messages_0 = _jspx_th_html_messages_0.doStartTag();
                if (_jspx_eval_html_messages_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                  java.lang.String display = null;
                  // For any non-include start result, the body is captured in a pushed
                  // BodyContent. Reassigning out sends the body writes into that buffer, and the
                  // popBody below must run before doEndTag so later output goes to the real writer
                  // again.
                  if (_jspx_eval_html_messages_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.pushBody();
                    _jspx_th_html_messages_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                    _jspx_th_html_messages_0.doInitBody();
                  }
                  // Read before the first pass and again after every doAfterBody, because the tag
                  // moves display on to the next message each time it repeats.
                  display = (java.lang.String) _jspx_page_context.findAttribute("display");
                  do {
                    out.write('\n');
                    // The helper gets the writer from the page context, which after pushBody is
                    // the body buffer, so the message text lands inside this tag's body.
                    if (renderWriteDisplay(_jspx_th_html_messages_0, _jspx_page_context))
                      return;
                    out.write(' ');
                    int evalDoAfterBody = _jspx_th_html_messages_0.doAfterBody();
                    display = (java.lang.String) _jspx_page_context.findAttribute("display");
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                      break;
                  } while (true);
                  if (_jspx_eval_html_messages_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.popBody();
                  }
                }
                if (_jspx_th_html_messages_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
                  _jspx_th_html_messages_0.release();
                  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_html_messages_0);
                  return;
                }
                _jspx_th_html_messages_0.release();
                AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_html_messages_0);
                out.write('\n');
                // Closes the outer messagesPresent loop; it repeats only if that tag asks for
                // another pass.
                int evalDoAfterBody = _jspx_th_logic_messagesPresent_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
            }
            if (_jspx_th_logic_messagesPresent_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
              _jspx_th_logic_messagesPresent_0.release();
              AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_0);
              return;
            }
            _jspx_th_logic_messagesPresent_0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_0);
            // Closes the message div and fades it out on the client.
            out.write("</div>\n\n<script>\nMCEffect.FadeOut('message');\n</script>\n");

                		}
        

           out.write('\n');
    }

            out.write('\n');
            // The empty messagediv placeholder starts with class hide; showAjaxErrorMessage below
            // fills it and makes it visible.
            out.write("\n<div align=\"center\" style=\"padding-bottom:2px;\"> <div id='messagediv' align='center' class='hide'></div></div>\n<script>\nMCEffect.FadeOut('messagediv');\n</script>\n");
            // In the client script, opStatus 5 shows the response's STATUS_MESSAGE with the error
            // icon, opStatus 4 runs the response's scripts, and any other value leaves the page as
            // it is.
            out.write("</div>\n\n<script>\nfunction showAjaxErrorMessage(response,reqOptions)\n{\n    var opstatus = response.opStatus;\n    //opstatus 4 = success\n    //opstatus 5 = failure\n    if(opstatus == 5)\n    {\n        document.getElementById('messagediv').className = \"gmessage\";\n        document.getElementById('messagediv').style.visibility = \"visible\";\n        var respMsg = response.getResponsePart(\"STATUS_MESSAGE\");\n        respMsg = \"<img src=\\\"");
            out.print(request.getContextPath());
            out.write("/images/error.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('messagediv').innerHTML = respMsg;\n    }\n    if(opstatus == 4)\n    {\n \tresponse.invokeScripts();\n    }\n}\n</script>\n");
    } catch (Throwable t) {
      // A SkipPageException ends the page quietly. Any other failure discards buffered output, if
      // the buffer is non-zero, and goes to the page's exception handling; an IOException from
      // clearBuffer is ignored so the original failure is still reported.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // Null only if getPageContext itself failed, in which case there is no context to report
        // through.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including early returns after SKIP_PAGE, so each request's page
      // context goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs the default dynamic content tag for the DEFAULTCONTENT tile. The tag has no body, so the
   * doStartTag result is not inspected, and the method returns true only when doEndTag answers
   * SKIP_PAGE.
   */
  private boolean renderDefaultDynamicContent(PageContext _jspx_page_context)
                throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  client:defaultDynamicContent
    com.adventnet.client.view.dynamiccontentarea.web.DefaultDynamicContentTag _jspx_th_ah_defaultDynamicContent_0 = (com.adventnet.client.view.dynamiccontentarea.web.DefaultDynamicContentTag) (new com.adventnet.client.view.dynamiccontentarea.web.DefaultDynamicContentTag());
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ah_defaultDynamicContent_0);
    _jspx_th_ah_defaultDynamicContent_0.setPageContext(_jspx_page_context);
    _jspx_th_ah_defaultDynamicContent_0.setParent(null);
    _jspx_th_ah_defaultDynamicContent_0.setTileName("DEFAULTCONTENT");
    int _jspx_eval_ah_defaultDynamicContent_0 = _jspx_th_ah_defaultDynamicContent_0.doStartTag();
    if (_jspx_th_ah_defaultDynamicContent_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
      _jspx_th_ah_defaultDynamicContent_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ah_defaultDynamicContent_0);
      return true;
    }
    _jspx_th_ah_defaultDynamicContent_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ah_defaultDynamicContent_0);
    return false;
  }

  /**
   * Same pattern as renderDefaultDynamicContent but sets no tile name; returns true only when the
   * tag's doEndTag answers SKIP_PAGE.
   */
  private boolean renderDynamicContentArea(PageContext _jspx_page_context)
                throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  client:dynamicContentArea
    com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaTag _jspx_th_ah_dynamic_002dcontent_002darea_0 = (com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaTag) (new com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaTag());
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_ah_dynamic_002dcontent_002darea_0);
    _jspx_th_ah_dynamic_002dcontent_002darea_0.setPageContext(_jspx_page_context);
    _jspx_th_ah_dynamic_002dcontent_002darea_0.setParent(null);
    int _jspx_eval_ah_dynamic_002dcontent_002darea_0 = _jspx_th_ah_dynamic_002dcontent_002darea_0.doStartTag();
    if (_jspx_th_ah_dynamic_002dcontent_002darea_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
      _jspx_th_ah_dynamic_002dcontent_002darea_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ah_dynamic_002dcontent_002darea_0);
      return true;
    }
    _jspx_th_ah_dynamic_002dcontent_002darea_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_ah_dynamic_002dcontent_002darea_0);
    return false;
  }

  /**
   * Writes the current display attribute through a Struts bean write tag whose parent is the
   * enclosing messages tag; returns true only when doEndTag answers SKIP_PAGE.
   */
  private boolean renderWriteDisplay(JspTag _jspx_th_html_messages_0, PageContext _jspx_page_context)
                throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  bean:write
    org.apache.struts.taglib.bean.WriteTag _jspx_th_bean_write_0 = (org.apache.struts.taglib.bean.WriteTag) (new org.apache.struts.taglib.bean.WriteTag());
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_bean_write_0);
    _jspx_th_bean_write_0.setPageContext(_jspx_page_context);
    // The parent is passed as JspTag and cast to Tag, which holds because the caller passes the
    // html messages tag.
    _jspx_th_bean_write_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_html_messages_0);
    _jspx_th_bean_write_0.setName("display");
    int _jspx_eval_bean_write_0 = _jspx_th_bean_write_0.doStartTag();
    if (_jspx_th_bean_write_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
      _jspx_th_bean_write_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_bean_write_0);
      return true;
    }
    _jspx_th_bean_write_0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_bean_write_0);
    return false;
  }
}
