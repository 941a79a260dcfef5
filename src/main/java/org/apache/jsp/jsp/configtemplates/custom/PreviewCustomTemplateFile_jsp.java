/*
 * Renders an HTML preview of a custom configuration template, showing the template content
 * resolved for each host. The page writes a header with the product logo and title, then a
 * status-message block, then an optional error table, and finally tables of hosts whose template
 * values were invalid or valid. The two host maps come from request attributes, or are rebuilt
 * from a stored template file when a TEMPLATE_ID parameter is present. All output goes through one
 * page context, which is released in the finally block whatever happens.
 */
package org.apache.jsp.jsp.configtemplates.custom;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.struts.taglib.bean.WriteTag;
import org.apache.struts.taglib.html.MessagesTag;
import org.apache.struts.taglib.logic.MessagesPresentTag;

public final class PreviewCustomTemplateFile_jsp
  extends HttpJspBase
  implements JspSourceDependent
{
  
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();
  
  /**
   * Lists the one included status fragment; getDependants hands it to the JSP container so the
   * container can tell when that fragment changes.
   */
  private static List _jspx_dependants = new ArrayList(1);
  
  static {
    _jspx_dependants.add("/jsp/NCMStatus.jspf");
  }
  
  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;
  
  public Object getDependants()
  {
    return _jspx_dependants;
  }
  
  /**
   * Caches the EL expression factory and the annotation processor from the servlet context. Every
   * tag instance later passes through AnnotationHelper.postConstruct and preDestroy with this
   * processor.
   */
  public void _jspInit()
  {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor)getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }
  
  public void _jspDestroy()
  {}
  
  /**
   * Builds the whole page in a single pass. Each section reads request attributes or parameters
   * set before this page runs, and any Throwable is routed to the container's page-exception
   * handling in the catch block.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;
    
    
    try
    {
      response.setContentType("text/html");
      // Asks for a session, an 8192-byte output buffer and autoflush. While the buffer has not yet
      // been flushed, the catch block can still discard partial output.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;
      out.write("\n\n\n\n\n\n\n\n\n\n\n");
      
// The logo path is appended to the context path in the img src, so it must begin with a slash to
// form a valid URL.
String prodLogo = NCMMessageUtil.getInstance().getProductLogo();


      out.write("\n<div class=\"topband\">\n");
      out.write("\n<div class=\"logo_pos\"><img src=\"");
      out.print(request.getContextPath());
      out.print(prodLogo);
      out.write("\"></div>\n<div class=\"toplinks\" style=\"margin-top:10px;margin-right:10px;\">\n    </div>\n</div>\n\n<div class=\"report_title\">\n<div class=\"report_tt\">");
      out.print(I18N.getMsg("jsp.customtemplate.preview", new Object[0]));
      out.write("</div>\n</div>\n<div id=\"msg_float\" class=\"msgfloat\">");
      out.write("\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n\n\n\n\n\n\n\n\n\n\n");
      java.lang.String msg_key = null;
                java.lang.String msg = null;
                // A success or failure message is decided only by whether NCM_SUCCESS_MSG is
                // present. The message text itself always comes from NCM_MSG_KEY.
                boolean isSuccess = request.getAttribute("NCM_SUCCESS_MSG") != null;
                // This branch runs only when NCM_MSG_KEY is set. Both arms print the same message
                // and differ only in the information or error icon.
                if ((msg_key = (java.lang.String) request.getAttribute("NCM_MSG_KEY")) != null) {
                if(isSuccess){
                msg = msg_key;
                
      out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n\t\n        var respMsg = \"");
      out.print(msg);
      out.write("\"; \n        respMsg = \"<img src=\\\"");
      out.print(request.getContextPath());
      out.write("/images/information.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n");
 }
               else
              {
                msg = msg_key;
                
      out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n        var respMsg = \"");
      out.print(msg);
      out.write("\"; \n        respMsg = \"<img src=\\\"");
      out.print(request.getContextPath());
      out.write("/images/error.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n  ");
 }
                  }
                else {
                
      out.write('\n');
      
               // When no NCM_MSG_KEY exists, the Struts action-messages block is written only if
               // the standard Struts action-message attribute is on the request. If neither is
               // present, only the empty messagediv below appears.
               if (request.getAttribute("org.apache.struts.action.ACTION_MESSAGE") != null) {
            
      out.write("\n\n<div id=\"message\" class=\"gmessage\">\n");
      //  logic:messagesPresent
      MessagesPresentTag _jspx_th_logic_messagesPresent_0 = new MessagesPresentTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_0);
      _jspx_th_logic_messagesPresent_0.setPageContext(_jspx_page_context);
      _jspx_th_logic_messagesPresent_0.setParent(null);
      _jspx_th_logic_messagesPresent_0.setMessage("true");
      // The outer messagesPresent tag, with message set to true, checks the Struts action messages
      // rather than the errors. Its body, holding the icon choice and the message list, runs only
      // if such messages exist.
      int _jspx_eval_logic_messagesPresent_0 = _jspx_th_logic_messagesPresent_0.doStartTag();
      if (_jspx_eval_logic_messagesPresent_0 != Tag.SKIP_BODY) {
        do {
          out.write('\n');
          //  logic:messagesPresent (success)
          MessagesPresentTag _jspx_th_logic_messagesPresent_1 = new MessagesPresentTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_1);
          _jspx_th_logic_messagesPresent_1.setPageContext(_jspx_page_context);
          _jspx_th_logic_messagesPresent_1.setParent(_jspx_th_logic_messagesPresent_0);
          _jspx_th_logic_messagesPresent_1.setMessage("true");
          // The inner tag renders the information icon only when messages are stored under the
          // ncm.success property.
          _jspx_th_logic_messagesPresent_1.setProperty("ncm.success");
          int _jspx_eval_logic_messagesPresent_1 = _jspx_th_logic_messagesPresent_1.doStartTag();
          if (_jspx_eval_logic_messagesPresent_1 != Tag.SKIP_BODY) {
            do {
              out.write("\n<img  src=\"");
              out.print(request.getContextPath());
              out.write("/images/information.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
              int evalDoAfterBody1 = _jspx_th_logic_messagesPresent_1.doAfterBody();
              if (evalDoAfterBody1 != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
          }
          // A SKIP_PAGE result stops the whole page at once, after the tag is released, so nothing
          // after this tag is written.
          if (_jspx_th_logic_messagesPresent_1.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_th_logic_messagesPresent_1.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_1);
            return;
          }
          _jspx_th_logic_messagesPresent_1.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_1);
          out.write(' ');
          //  logic:messagesPresent (failure)
          MessagesPresentTag _jspx_th_logic_messagesPresent_2 = new MessagesPresentTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
          _jspx_th_logic_messagesPresent_2.setPageContext(_jspx_page_context);
          _jspx_th_logic_messagesPresent_2.setParent(_jspx_th_logic_messagesPresent_0);
          _jspx_th_logic_messagesPresent_2.setMessage("true");
          // The matching tag for ncm.failure adds the error icon. If both properties carry
          // messages, both icons are written one after the other.
          _jspx_th_logic_messagesPresent_2.setProperty("ncm.failure");
          int _jspx_eval_logic_messagesPresent_2 = _jspx_th_logic_messagesPresent_2.doStartTag();
          if (_jspx_eval_logic_messagesPresent_2 != Tag.SKIP_BODY) {
            do {
              out.write("\n<img src=\"");
              out.print(request.getContextPath());
              out.write("/images/error.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
              int evalDoAfterBody2 = _jspx_th_logic_messagesPresent_2.doAfterBody();
              if (evalDoAfterBody2 != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
          }
          if (_jspx_th_logic_messagesPresent_2.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_th_logic_messagesPresent_2.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
            return;
          }
          _jspx_th_logic_messagesPresent_2.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_messagesPresent_2);
          out.write("</td>\n");
          //  html:messages
          MessagesTag _jspx_th_html_messages_17 = new MessagesTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_html_messages_17);
          _jspx_th_html_messages_17.setPageContext(_jspx_page_context);
          _jspx_th_html_messages_17.setParent(_jspx_th_logic_messagesPresent_0);
          // Each message under ncm.message is exposed in turn as the page attribute "display",
          // which the bean:write helper prints.
          _jspx_th_html_messages_17.setId("display");
          _jspx_th_html_messages_17.setMessage("true");
          _jspx_th_html_messages_17.setProperty("ncm.message");
          int _jspx_eval_html_messages_17 = _jspx_th_html_messages_17.doStartTag();
          if (_jspx_eval_html_messages_17 != Tag.SKIP_BODY) {
            java.lang.String display = null;
            // A value of 1 means the body is included directly. Any other non-skip result makes
            // the body go into a pushed BodyContent, and the writer is swapped until the matching
            // popBody below.
            if (_jspx_eval_html_messages_17 != 1) {
              out = _jspx_page_context.pushBody();
              _jspx_th_html_messages_17.setBodyContent((BodyContent) out);
              _jspx_th_html_messages_17.doInitBody();
            }
            // The attribute is read again after each doAfterBody, because the messages tag
            // replaces "display" with the next message before repeating the body.
            display = (java.lang.String) _jspx_page_context.findAttribute("display");
            do {
              out.write('\n');
              // A true return means the nested write tag asked to skip the rest of the page, so
              // the service method stops here.
              if (_jspx_meth_bean_write_4(_jspx_th_html_messages_17, _jspx_page_context))
                return;
              out.write(' ');
              int evalDoAfterBody = _jspx_th_html_messages_17.doAfterBody();
              display = (java.lang.String) _jspx_page_context.findAttribute("display");
              if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
            // The pop must pair with the push above so that out points back to the page writer
            // before more HTML is written.
            if (_jspx_eval_html_messages_17 != 1) {
              out = _jspx_page_context.popBody();
            }
          }
          if (_jspx_th_html_messages_17.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_th_html_messages_17.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_html_messages_17);
            return;
          }
          _jspx_th_html_messages_17.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_html_messages_17);
          out.write('\n');
          // With message present set, the outer body normally runs once. The loop repeats only if
          // doAfterBody asks for EVAL_BODY_AGAIN.
          int evalDoAfterBody0 = _jspx_th_logic_messagesPresent_0.doAfterBody();
          if (evalDoAfterBody0 != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_logic_messagesPresent_0.doEndTag() == Tag.SKIP_PAGE) {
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
            
      out.write("\n");
      out.write("\n<div align=\"center\" style=\"padding-bottom:2px;\"> <div id='messagediv' align='center' class='hide'></div></div>\n<script>\nMCEffect.FadeOut('messagediv');\n</script>\n");
      out.write("</div>\n<div class=\"report_spacing\">\n");

boolean isError = false;

// Any non-null ERROR attribute switches on the error table. Its value is printed with
// String.valueOf, so it does not need to be a String.
if(request.getAttribute("ERROR")!=null)
{
   isError=true;
}

if( isError){
    
      out.write("\n <div class=\"orange_mainhead\">  ");
      out.print(I18N.getMsg("ncm.previewTemplate.wrongNoOfValuesInLine", new Object[0]));
      out.write(" </div>\n<table id=\"myTable\"  class=\"tableComponent\" width=\"100%\" >\n    <tr>\n        <td class=\"tableHeader\">\n\n                <img src=\"/images/icon_csh_failed.gif\" >&nbsp;");
      out.print(I18N.getMsg("ncm.previewTemplate.wrongNoOfValuesInLine", new Object[0]));
      out.write("\n\n        </td>\n    </tr>\n    <tr>\n        ");

        Object data = request.getAttribute("ERROR");
        // The error text is HTML-encoded before it is wrapped in pre, so markup inside the error
        // shows as literal text and the line breaks are kept.
        String  errorToShow= "<pre>"+escapeHtml(String.valueOf(data))+"</pre>";
    
      out.write("\n        <td class=\"note\" > ");
      out.print( errorToShow );
      out.write("</td>\n    </tr>\n</table>\n    <br>\n    <br>\n    <br>\n    \n");
 } 

    // Missing attributes fall back to empty maps, so the size checks further down need no null
    // test for this case.
    HashMap validVarValuesMap = request.getAttribute("VALID_VARVALUES_MAP")!=null?(HashMap)request.getAttribute("VALID_VARVALUES_MAP"):new HashMap();
    HashMap invalidVarValuesMap = request.getAttribute("INVALID_VARVALUES_MAP")!=null?(HashMap)request.getAttribute("INVALID_VARVALUES_MAP"):new HashMap();
    
    // A TEMPLATE_ID parameter overrides whatever maps the request carried. Both maps are rebuilt
    // by parsing the uploaded values file named by FILENAME against the stored template.
    if(request.getParameter("TEMPLATE_ID")!=null)
    {
        // rebuild both maps from the stored template file
        CustomTemplateUtil util= CustomTemplateUtil.getInstance();
      // A non-numeric TEMPLATE_ID throws NumberFormatException. The catch block at the end hands
      // that to handlePageException.
      Integer template_id=Integer.parseInt(request.getParameter("TEMPLATE_ID"));
      String custom_filename=request.getParameter("FILENAME");
      String templateName=util.getTemplateName(template_id);
      String templateContent=util.getTemplateContent(template_id);
      String wrapperVariablesInTemplateContent[]=util.getTemplateVariableNames(templateContent);
      System.getProperty("file.separator");
      String filelocation=  util.getTemplateFileLocation();
      // Both paths are canonicalized so that ".." segments and symbolic links are resolved before
      // the containment check compares them.
      File templateDir= new File(filelocation+File.separator).getCanonicalFile();
      File templateFile= new File(filelocation+File.separator+custom_filename).getCanonicalFile();
      String templateDirPath= templateDir.getPath();
      // A trailing separator makes the prefix test match whole directory names. With templates at
      // /data/tpl, the file /data/tpl2/x would otherwise pass, because "/data/tpl2/x" starts with
      // "/data/tpl".
      if(!templateDirPath.endsWith(File.separator))
      {
          templateDirPath= templateDirPath+File.separator;
      }
      // A FILENAME such as "../x.txt" resolves to the parent of the template directory, so the
      // prefix no longer matches. The resulting IOException reaches the catch block and no file is
      // opened.
      if(!templateFile.getPath().startsWith(templateDirPath))
      {
          throw new IOException("Invalid template file name: "+custom_filename);
      }
      // The stream is closed in the finally block even when reading the bytes fails.
      InputStream is= new FileInputStream(templateFile);
      byte[] inputBytes;
      try {
          inputBytes= VersionUtils.getByteArrayFromStream(is);
      } finally {
          is.close();
      }
      // The parser returns both maps inside one HashMap, under the same two keys the request
      // attributes use. Its results replace the defaults set above.
      HashMap hm=CustomTemplateUtil.getInstance().getHashMapFromTemplateFile(inputBytes,templateName,wrapperVariablesInTemplateContent,templateContent);
      validVarValuesMap=(HashMap)hm.get("VALID_VARVALUES_MAP");
      invalidVarValuesMap=(HashMap)hm.get("INVALID_VARVALUES_MAP");
    
    }

    
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
 // The invalid-hosts table is written only when at least one host has invalid values, whereas the
 // valid-hosts table further down is always written.
 if(invalidVarValuesMap.size() !=0  ){
      out.write("\n\n<div class=\"orange_mainhead\">  ");
      out.print(I18N.getMsg("ncm.ReportPdfUtil.UnavailableDevicesDE", new Object[0]));
      out.write(" </div>\n<table id=\"myTable\"  class=\"tableComponent\" width=\"100%\" >\n    <thead>\n        \n        <td class=\"tableHeader\" width=\"15%\">");
      out.print(I18N.getMsg("jsp.commonst.HostName", new Object[0]));
      out.write("</td>\n        <td class=\"tableHeader\" width=\"70%\">");
      out.print(I18N.getMsg("jsp.commonstr.TemplateContent", new Object[0]));
      out.write("</td>\n    </thead>\n    <tbody>\n    ");
    
            Set invalididKeySet = invalidVarValuesMap.keySet();
            Iterator itforInValidRowPrint =invalididKeySet.iterator();
            int z=1;
            while(itforInValidRowPrint.hasNext()) {
                    String rowKey= (String) itforInValidRowPrint.next();
                    String rowValue= (String) invalidVarValuesMap.get(rowKey);
                    String rowColorCSS = "evenrow";
                    // Rows alternate by a 1-based counter. Odd counts get "evenRow" and even
                    // counts get "oddRow", so rows 1, 2 and 3 are styled evenRow, oddRow, evenRow.
                    rowColorCSS = z%2 !=0 ? "evenRow": "oddRow";
                    z++;
                    // The host name and the template content are both HTML-encoded. The content is
                    // placed in pre so its line structure survives in the cell.
                    String  inValidrowValueToShow= "<pre>"+escapeHtml(rowValue)+"</pre>";
        
      out.write("\n      <tr>\n         \n        <td class=\"");
      out.print(rowColorCSS);
      out.write("\"><span class='disabledDProp'>");
      out.print(escapeHtml(rowKey));
      out.write("</span></td>\n        <td class=\"");
      out.print(rowColorCSS);
      out.write("\">");
      out.print(inValidrowValueToShow );
      out.write("</td></tr> \n");
 } 
      out.write("\n</tbody>\n</table>\n    <br>\n    <br>\n    <br>\n");
 } 
      out.write('\n');
      out.write('\n');
      out.write("\n    <div class=\"orange_mainhead\">  ");
      out.print(I18N.getMsg("ncm.ReportPdfUtil.AvailableDevicesDE", new Object[0]));
      out.write(" </div>\n<table id=\"myTable\"  class=\"tableComponent\" width=\"100%\" >\n    <thead>\n         \n        <td class=\"tableHeader\" width=\"15%\">");
      out.print(I18N.getMsg("jsp.commonst.HostName", new Object[0]));
      out.write("</td>\n        <td class=\"tableHeader\" width=\"70%\">");
      out.print(I18N.getMsg("jsp.commonstr.TemplateContent", new Object[0]));
      out.write("</td>\n    </thead>\n    <tbody>\n    ");

    // Rows appear in the map's iteration order. For a HashMap that order is not sorted by host
    // name and can vary between maps.
    if(validVarValuesMap.size() !=0){
            Set valididKeySet = validVarValuesMap.keySet();
          Iterator itforvalidRowPrint =valididKeySet.iterator();
          int i=1;
          while(itforvalidRowPrint.hasNext()) {
                  String rowKey= (String) itforvalidRowPrint.next();
                  String rowValue= (String) validVarValuesMap.get(rowKey);
                  String rowColorCSS = "evenrow";
                  rowColorCSS = i%2 !=0 ? "evenRow": "oddRow";
                  i++;
                  String  rowValueToShow= "<pre>"+escapeHtml(rowValue)+"</pre>";
        
      out.write("\n      <tr>\n         \n        <td class=\"");
      out.print(rowColorCSS);
      out.write("\"><span class='enabledDProp'>");
      out.print(escapeHtml(rowKey));
      out.write("</span></td>\n        <td class=\"");
      out.print(rowColorCSS);
      out.write("\">");
      out.print(rowValueToShow );
      out.write("</td> \n        </tr>\n\n");
 } 
    }
 else { 
      // An empty valid map still writes the table with its headers, plus one centred row carrying
      // the fixed English text.
      out.write("\n    <tr>\n        <td colspan=\"3\"><div align=\"center\">");
      out.print("No Device available");
      out.write("</div></td>\n    </tr>\n    ");
 } 
      out.write("\n</tbody>\n</table>\n</div>\n<div class=\"report_end\"></div>\n");
    	
	}
	catch (Throwable t) {
		// SkipPageException means a tag has already ended the page on purpose, so it is neither
		// reported nor allowed to clear output.
		if (!(t instanceof SkipPageException)){
			out = _jspx_out;
			// Output still in the buffer is discarded before the error is handled. The error page
			// therefore does not follow half-rendered HTML, unless the buffer has already been
			// flushed.
			if (out != null && out.getBufferSize() != 0)
				try { out.clearBuffer(); } catch (IOException e) {}
			if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
		}
	} finally {
		// Runs on normal completion, on early returns from SKIP_PAGE and on exceptions, so the
		// page context is always released.
		_jspxFactory.releasePageContext(_jspx_page_context);
	}
  }

  private static String escapeHtml(String s)
  {
    // String.valueOf turns a null argument into the text "null", so null host names or values
    // appear as "null" instead of raising an exception.
    return IAMEncoder.encodeHTML(String.valueOf(s));
  }

  /**
   * Runs the bean:write tag for the current "display" message inside the html:messages loop. It
   * returns true only when the tag's end asks to skip the rest of the page.
   */
  private boolean _jspx_meth_bean_write_4(JspTag _jspx_parent, PageContext _jspx_page_context)
          throws Throwable
  {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  bean:write
    WriteTag _jspx_th_bean_write_4 = new WriteTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_bean_write_4);
    _jspx_th_bean_write_4.setPageContext(_jspx_page_context);
    _jspx_th_bean_write_4.setParent((Tag) _jspx_parent);
    // Writes the bean found under "display", which the enclosing messages tag sets for each
    // message in turn.
    _jspx_th_bean_write_4.setName("display");
    int _jspx_eval_bean_write_4 = _jspx_th_bean_write_4.doStartTag();
    // The tag has no body, so the start-tag result is not used and only the doEndTag result
    // decides whether the page continues.
    if (_jspx_th_bean_write_4.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_bean_write_4.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_bean_write_4);
      return true;
    }
    _jspx_th_bean_write_4.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_bean_write_4);
    return false;
  }
}
