/*
 * Renders a page fragment that, depending on the LINK request parameter, writes one script block
 * that either reloads a details view in the client area through updateViewInCA or opens a
 * compliance page through openURL. The view context is read and the PERSONALIZE flag is copied
 * into the session before any output. When LINK is absent or matches no branch, only whitespace is
 * written. URLs placed in openURL calls pass through escapeJs first. Any failure other than
 * SkipPageException discards the buffered output and goes to the page context's error handling,
 * and the page context is released in every case.
 */
package org.apache.jsp.jsp.opmncmclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.client.report.ReportUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;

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

public final class OPMNCMGraphLinkView_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared by all requests; it supplies the page context for each request and the EL application
   * context in _jspInit.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static java.util.List _jspx_dependants;

  static {
    // Paths of included fragments, returned by getDependants as files this page's source depends
    // on.
    _jspx_dependants = new java.util.ArrayList(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    // Runs once before the first request, so both fields are ready for _jspService; the annotation
    // processor is null if the servlet context holds no attribute under that class name.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  // Escapes a value for use inside a single-quoted JavaScript string in a script block
  private static String escapeJs(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\': escaped.append("\\\\"); break;
        case '\'': escaped.append("\\'"); break;
        case '"': escaped.append("\\\""); break;
        case '<': escaped.append("\\x3c"); break;
        case '>': escaped.append("\\x3e"); break;
        case '\n': escaped.append("\\n"); break;
        case '\r': escaped.append("\\r"); break;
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
      // Arguments mean no error page URL, a session is required, an 8192-byte buffer, and
      // autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


	// The caller must set the VIEW_CTX request attribute; if it is missing, vc is null,
	// getUniqueId throws, and the catch block handles the failure before anything is written.
	ViewContext vc = (ViewContext)request.getAttribute("VIEW_CTX");
	String uniqueId = vc.getUniqueId();
	String theme = (String)request.getAttribute("THEME_DIR");
	String viewName=vc.getReferenceId();
	 // Only the exact, case-sensitive values "TRUE" and "FALSE" change the session; any other
	 // value leaves the stored flag unchanged.
	 if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")) {
	     session.setAttribute("PERSONALIZE","TRUE");
	 }
	 if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")) {
	     session.setAttribute("PERSONALIZE","FALSE");    	
	 }

      out.write("\n\n\n\n");

    // LINK is compared with exact, case-sensitive equals, so its spelling, including
    // "noconflictseleted", must match what the caller sends.
    String linkSrc = request.getParameter("LINK");
    // These start as a single space and are overwritten only by the branch that matches.
    String viewName1=" ";
    String customParams=" ";
    String url=" ";
    if(linkSrc!=null){
        if(linkSrc.equals("eolselected")){
            viewName1 = "NCMGraphLinkDetailsView";
            // The parameter string is a fixed literal with no quote or backslash characters, so it
            // is printed into the single-quoted script literal as is.
            customParams="CUSTOMIZE_DATA_VIEWNAME=OPMHomeWidgetCustomizationView&LOAD_VIEW=EolNotEolDetailsView&IS_ADMIN_PAGE=true&SELECTEDVIEW=DeviceEOLReportHomeView";
            
      out.write("\n                        <script>\n                            var viewName='");
      out.print(viewName1);
      out.write("';\n                            var cusParams='");
      out.print(customParams);
      // The script runs as soon as the browser parses it, passing the same view name in three
      // argument positions along with the parameter string.
      out.write("';\n                         javascript:updateViewInCA(viewName,viewName,null,null,null,true,viewName,cusParams,false);\n                        </script>\n                        ");

        }
        else if(linkSrc.equals("noteolselected")){
            viewName1 = "NCMGraphLinkDetailsView";
            customParams="CUSTOMIZE_DATA_VIEWNAME=OPMHomeWidgetCustomizationView&LOAD_VIEW=EolNotEolDetailsView&IS_ADMIN_PAGE=true&SELECTEDVIEW=DeviceNOTEOLReportHomeView";
            
      out.write("\n                        <script>\n                            var viewName='");
      out.print(viewName1);
      out.write("';\n                            var cusParams='");
      out.print(customParams);
      out.write("';\n                         javascript:updateViewInCA(viewName,viewName,null,null,null,true,viewName,cusParams,false);\n                        </script>\n                        ");

        }
        else if(linkSrc.equals("backedupselected")){
            viewName1 = "NCMGraphLinkDetailsView";
            customParams="CUSTOMIZE_DATA_VIEWNAME=OPMHomeWidgetCustomizationView&LOAD_VIEW=BackupDetailsView&BACKUP_TYPE=BACKEDUP&SELECTEDVIEW=BackedupTableView";
            url="NCMGraphLinkDetailsView.cc?CUSTOMIZE_DATA_VIEWNAME=OPMHomeWidgetCustomizationView&LOAD_VIEW=BackupDetailsView&BACKUP_TYPE=BACKEDUP&SELECTEDVIEW=BackedupTableView";
            
      out.write("\n                        <script>\n                            var viewName='");
      out.print(viewName1);
      out.write("';\n                            var cusParams='");
      out.print(customParams);
      out.write("';\n                         javascript:updateViewInCA(viewName,viewName,null,null,null,true,viewName,cusParams,false);\n                        </script>\n                        ");

        }
        else if(linkSrc.equals("notbackedupselected")){
            viewName1 = "NCMGraphLinkDetailsView";
            customParams="CUSTOMIZE_DATA_VIEWNAME=OPMHomeWidgetCustomizationView&LOAD_VIEW=BackupDetailsView&BACKUP_TYPE=NOTBACKEDUP&SELECTEDVIEW=NotBackedupTableView";
            
      out.write("\n                        <script>\n                            var viewName='");
      out.print(viewName1);
      out.write("';\n                            var cusParams='");
      out.print(customParams);
      out.write("';\n                         javascript:updateViewInCA(viewName,viewName,null,null,null,true,viewName,cusParams,false);\n                        </script>\n                        ");

        }
        else if(linkSrc.equals("noconflictseleted")){
            viewName1 = "NCMGraphLinkDetailsView";
            customParams="CUSTOMIZE_DATA_VIEWNAME=OPMHomeWidgetCustomizationView&LOAD_VIEW=ConflictDetailsView&CONFLICT_TYPE=NO_CONFLICT&SELECTEDVIEW=NCMConfigConflict_UnchangedTableView";
            
      out.write("\n                        <script>\n                            var viewName='");
      out.print(viewName1);
      out.write("';\n                            var cusParams='");
      out.print(customParams);
      out.write("';\n                         javascript:updateViewInCA(viewName,viewName,null,null,null,true,viewName,cusParams,false);\n                        </script>\n                        ");

        }
        else if(linkSrc.equals("conflictseleted")){
            viewName1 = "NCMGraphLinkDetailsView";
            customParams="CUSTOMIZE_DATA_VIEWNAME=OPMHomeWidgetCustomizationView&LOAD_VIEW=ConflictDetailsView&CONFLICT_TYPE=CONFLICT&SELECTEDVIEW=NCMConfigConflict_ConflictTableView";
            
      out.write("\n                        <script>\n                            var viewName='");
      out.print(viewName1);
      out.write("';\n                            var cusParams='");
      out.print(customParams);
      out.write("';\n                         javascript:updateViewInCA(viewName,viewName,null,null,null,true,viewName,cusParams,false);\n                        </script>\n                        ");

        }
        else if(linkSrc.equals("conflictnotbkedupselected")){
            viewName1 = "NCMGraphLinkDetailsView";
            customParams="CUSTOMIZE_DATA_VIEWNAME=OPMHomeWidgetCustomizationView&LOAD_VIEW=ConflictDetailsView&CONFLICT_TYPE=NOT_BACKED_UP&SELECTEDVIEW=NCMConfigConflict_NotBackedUpTableView";
           
      out.write("\n                        <script>\n                            var viewName='");
      out.print(viewName1);
      out.write("';\n                            var cusParams='");
      out.print(customParams);
      out.write("';\n                         javascript:updateViewInCA(viewName,viewName,null,null,null,true,viewName,cusParams,false);\n                        </script>\n                        ");

        }else if(linkSrc.equals("policyViolations")){
           // The default device group is used, not one taken from the request.
           Long deviceGroupId = ReportUtil.getInstance().getDefaultDeviceGroupID();
            String deviceGroupName = NCMClientUtil.getInstance().getDeviceGroupName(deviceGroupId);
            // The name is URL-encoded as UTF-8, so "Core Routers" becomes "Core+Routers"; a null
            // name is joined in as the text "null".
            url="OPMDeviceGroupComplianceAction.ma?DEVICE_GROUP_ID="+deviceGroupId +"&DEVICE_GROUP_NAME="+(deviceGroupName == null ? null : java.net.URLEncoder.encode(deviceGroupName, "UTF-8")) +"&IS_EDIT_VIEW=true&SELECTEDVIEW=NCMDGCompDataView";
            
      out.write("\n                            <script>\n                           javascript:openURL('");
      // escapeJs runs on the whole URL because the device group name can contain quote characters,
      // which URL encoding turns into percent codes anyway.
      out.print(escapeJs(url));
      out.write("');\n                            </script>\n                        ");


        }
        else if(linkSrc.equals("deviceInfo")){
          // RESOURCEID is joined into the URL as received; a missing parameter gives
          // "RESOURCEID=null".
          String resid = request.getParameter("RESOURCEID");
            url="OPMDeviceComplianceAction.ma?RESOURCEID="+resid +"&SELECTEDVIEW=NCMDevicePropertiesView";
            
      out.write("\n                        <script>\n                            javascript:openURL('");
      out.print(escapeJs(url));
      out.write("');\n                        </script>\n                        ");

        }
        else if(linkSrc.equals("policyDetails")){
            // Same pattern as the device branch: a missing COMPPOLICY_ID yields
            // "COMPPOLICY_ID=null".
            String compId = request.getParameter("COMPPOLICY_ID");
                url="NCMCompPolicyViewDataMenu.ma?COMPPOLICY_ID="+compId;
                
      out.write("\n                        <script>\n                            javascript:openURL('");
      out.print(escapeJs(url));
      out.write("');\n                        </script>\n                        ");

        }
    }

      out.write('\n');
    } catch (Throwable t) {
      // SkipPageException means the page stopped on purpose and needs no error handling; for any
      // other throwable, buffered output is dropped so the error page does not mix with partial
      // markup, and a failure to clear is ignored.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success and failure alike, so the page context returns to the factory after every
      // request.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
