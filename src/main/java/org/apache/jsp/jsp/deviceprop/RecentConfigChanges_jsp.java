/*
 * Renders an HTML page that shows, for each recent configuration change of a device, a
 * side-by-side line diff between the previous version and the changed version. _jspService reads
 * two parallel lists of version ids, a map of version data, a personality string and a resource
 * name from request attributes. For each pair it computes a diff through VersionUtils and writes a
 * header table with changed-by, created-on, version number and annotation. It then writes two
 * columns of numbered lines, each styled by getStyleClass. Two Struts IterateTag instances walk
 * the same showStatus vector, so both columns get rows for the same positions, and a closing
 * script receives the number of changes.
 */
package org.apache.jsp.jsp.deviceprop;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.deviceprop.RecentConfigChangesData;
import com.adventnet.ncm.versioning.utils.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.AnnotationHelper;

public final class RecentConfigChanges_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

    /**
     * Maps a diff status code to one of the CSS classes that the page's style block gives a font:
     * "3" gives diffModifiedLine, "2" diffDeletedLine, "1" diffNewLine, and any other value
     * diffNormalLine; for example "2" returns diffDeletedLine, while "7" or "" returns
     * diffNormalLine. A null val throws NullPointerException because equals is called on it.
     */
    private String getStyleClass(String val) {
        String styleClass = "diffNormalLine"; //No I18N
        if(val.equals("3")) {
            styleClass = "diffModifiedLine"; //No I18N
        }else if(val.equals("2")) {
            styleClass = "diffDeletedLine"; //No I18N
        }else if(val.equals("1")) {
            styleClass = "diffNewLine"; //No I18N
        }
        return styleClass;
    }

    /**
     * Escapes the five HTML-special characters one at a time. For example, a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;. Text that is already escaped is escaped again, so &lt; becomes
     * &amp;lt;. A null input returns null, which out.print then writes as the text "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // The builder is presized to the input length; each escaped character adds more, and the
        // builder grows as needed.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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
   * Shared by every request to this page; it hands out the PageContext at the start of _jspService
   * and takes it back in the finally block.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Names the included fragment this page was built with, so the container can check it together
   * with the page; getDependants returns this list.
   */
  private static java.util.List<String> _jspx_dependants;

  static {
    _jspx_dependants = new java.util.ArrayList<String>(1);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Caches the EL expression factory and the annotation processor from the servlet context once
   * per servlet instance; the processor is later passed to AnnotationHelper around each tag's
   * lifecycle.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Writes the whole page; any exception other than SkipPageException is passed to the page
   * context's error handling, and the page context is always released at the end.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html");
      // The page context is created with a session, an 8192-byte buffer and auto-flush on; the
      // buffer is what the catch block clears when an error occurs before it has been flushed.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      out.write('\n');
      out.write('\n');
      com.adventnet.client.view.web.ViewContext vc = null;
      String THEME_DIR = null;
      // VIEW_CTX must be present as a request attribute, because vc is dereferenced on the next
      // line and a null would throw NullPointerException.
      vc = (com.adventnet.client.view.web.ViewContext) request.getAttribute("VIEW_CTX"); //No I18N
      vc.getUniqueId();
      // THEME_DIR becomes the path prefix of the annotation icon built inside the loop.
      THEME_DIR = (String) request.getAttribute("THEME_DIR");
      vc.getReferenceId();
      // Only the exact, case-sensitive values TRUE and FALSE change the session's PERSONALIZE
      // attribute; a missing or other value leaves it as it was.
      if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")) { //No I18N
        session.setAttribute("PERSONALIZE", "TRUE"); //No I18N
      }
      if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")) { //No I18N
        session.setAttribute("PERSONALIZE", "FALSE"); //No I18N
      }
      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n<style>\n.diff_table_border{\n\tborder:1px solid #4891c6;\n}\n.diff_left{\n\tborder-right:2px solid #d1deeb;\n}\n.diff_bg{\n\tbackground: url(/themes/ocean_blue/images/diff_bg.gif) repeat-x;\n\theight:8px;\n}\n.ver_back{\n\tbackground: #f7f7f7;\n}\n.diff_overide{}\n{\n}\n.diff_overide .diffNormalLine, .diff_overide .diffModifiedLine, .diff_overide .diffDeletedLine, .diff_overide .diffNewLine{\nfont:11px Verdana, Arial, Helvetica, sans-serif;\n}\n.confidentialtext{\nfont:11px Verdana, Arial, Helvetica, sans-serif;\nline-height:20px;\ncolor:#333333;\n}\n.big_font{\nfont:13px Arial, Helvetica, sans-serif;\nline-height:35px;\ncolor:#333333;\npadding-left:10px;\n}\n</style>\n\n");
      out.write('\n');
      out.write('\n');

    // versionDisplayOrder must not be null because its size is read below. previousVersionOrder is
    // read at the same index as versionDisplayOrder, so it needs at least as many entries. DATA
    // maps each Long version id to its RecentConfigChangesData.
    ArrayList versionDisplayOrder = (ArrayList)request.getAttribute("VERSION_DISPLAY_ORDER");
    ArrayList previousVersionOrder = (ArrayList)request.getAttribute("PREVIOUS_VERSION_ORDER");
    HashMap data = (HashMap)request.getAttribute("DATA");
    String personality = (String)request.getAttribute("PERSONALITY");
    String resourceName = (String)request.getAttribute("RESOURCENAME");

      out.write("\n\n<div class=\"orange_mainhead\" style=\"margin-left:10px;\"><img src=\"");
      out.print(request.getContextPath());
      out.write("/images/devices_ico.gif\">&nbsp;");
      // The resource name is HTML-escaped before it goes into the heading.
      out.print(escapeHtml(resourceName));
      out.write("</div>\n\n\n\t");
// With no versions, only the no-configuration message is written; the loop below then runs zero
// times, and the closing script is called with 0.
if(versionDisplayOrder.size() <= 0){
      out.write("\n<table width=\"98%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"diff_table_border\" align=\"center\">\n  <tr align=\"left\" height=\"550\" valign=\"middle\">\n\t  <td colspan=\"2\" class=\"\" align=\"center\"><strong>");
      out.print( I18N.getMsg("jsp.commonstr.NoConfig", new Object[] {}) );
      out.write("\n\t\t\t   <strong></td>\n  </tr>\n</table>\n \t");
}
      out.write('\n');
      out.write('\n');
 // Iteration i diffs previousVersionOrder[i] against versionDisplayOrder[i]. Each id must be a key
 // in data, or the lookup gives null and reading fileContents throws.
 for(int i=0;i<versionDisplayOrder.size();i++){
      Long previousVersionId = (Long)previousVersionOrder.get(i);
    	Long displayVersionId = (Long)versionDisplayOrder.get(i);
    	RecentConfigChangesData previousVersionData = (RecentConfigChangesData)data.get(previousVersionId);
    	RecentConfigChangesData displayVersionData = (RecentConfigChangesData)data.get(displayVersionId);
    	byte[] previousVersionContents = previousVersionData.fileContents;
    	byte[] versionDisplayContents = displayVersionData.fileContents;
		  // Both files are diffed with the same personality, and the result is then narrowed by
		  // getContextSpecificDiff. The returned map must hold the keys read below: firstFile,
		  // secondFile, firstDiff, secondDiff and showStatus.
		  HashMap diffMap = VersionUtils.getDiff(previousVersionContents,versionDisplayContents,personality,personality);
		  diffMap = VersionUtils.getContextSpecificDiff(diffMap,personality);


  				Vector file1Contents = (Vector)diffMap.get("firstFile");
  				Vector file2Contents = (Vector)diffMap.get("secondFile");
  				Vector firstDiff = (Vector)diffMap.get("firstDiff");
  				Vector secondDiff = (Vector)diffMap.get("secondDiff");
  				Vector showStatus = (Vector)diffMap.get("showStatus");
				  // One-based change number, used in the heading and in the table ids; for example
				  // i = 0 gives "Change 1" and FirstTable_DiffAlone_1.
				  int diffNumber = i+1;
				  String fileType = previousVersionData.fileType;
				  String changedBy1 = previousVersionData.changedBy;
				  String changedBy2 = displayVersionData.changedBy;
				  // Timestamps are turned into text by string concatenation and printed as they
				  // are.
				  String createdOn1 = ""+previousVersionData.timeStamp;
				  String createdOn2 = ""+displayVersionData.timeStamp;
				  String annotation1 = previousVersionData.annotation;
				  String annotation2 = displayVersionData.annotation;
				  int versionNo1 = previousVersionData.versionNo;
				  int versionNo2 = displayVersionData.versionNo;
				  // The ids combine the version number and the loop index, so the same version in
				  // two changes still gets distinct spans; for example version 4 at i = 0 gives
				  // annotation_4_0.
				  String spanID1 = "annotation_"+versionNo1+"_"+String.valueOf(i);
				  String spanID2 = "annotation_"+versionNo2+"_"+String.valueOf(i);
				  // The annotation text is replaced by markup: an empty span plus an inline script
				  // call that receives the icon image, the annotation passed through
				  // WebClientUtil.getEscapedString inside a single-quoted script string, and the
				  // span id. Because the value is now markup, it is printed later without
				  // escapeHtml.
				  annotation1 = "<span id='"+ spanID1 +"'></span><Script>showMessageOnTextMouseOver(\"<img style='margin-left:10px;' src='"+THEME_DIR+"/images/show_annotation.gif'>\",'"+WebClientUtil.getEscapedString(annotation1)+"','"+spanID1+"','null',document)</Script>";
				  annotation2 = "<span id='"+ spanID2 +"'></span><Script>showMessageOnTextMouseOver(\"<img style='margin-left:10px;' src='"+THEME_DIR+"/images/show_annotation.gif'>\",'"+WebClientUtil.getEscapedString(annotation2)+"','"+spanID2+"','null',document)</Script>";
      out.write("\n<table width=\"98%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"diff_table_border\" align=\"center\">\n  <tr>\n\t  <td colspan=\"2\" class=\"tableHeader\"> ");
      out.print( I18N.getMsg("jsp.commonstr.Change", new Object[] {}) );
      out.write(' ');
      out.print(diffNumber);
      out.write(' ');
      out.write(':');
      out.write(' ');
      out.print(escapeHtml(fileType));
      out.write("</td>\n     </tr>\n  <tr>\n  ");
      out.write("\n   <tr>\n    <td colspan=\"2\"><table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\" class=\"ver_back\">\n      <tr>\n\t      <td width=\"10%\" nowrap><strong>  ");
      out.print( I18N.getMsg("jsp.commonstr.ChangedBy", new Object[] {}) );
      out.write("</strong></td>\n        <td width=\"2%\">:</td>\n        <td width=\"38%\" class=\"diff_left\">");
      out.print(escapeHtml(changedBy1));
      out.write("</td>\n\t<td width=\"10%\" nowrap><strong>  ");
      out.print( I18N.getMsg("jsp.commonstr.ChangedBy", new Object[] {}) );
      out.write("</strong></td>\n        <td width=\"2%\">:</td>\n        <td width=\"38%\">");
      out.print(escapeHtml(changedBy2));
      out.write("</td>\n      </tr>\n      <tr>\n\t      <td><strong>  ");
      out.print( I18N.getMsg("jsp.commonstr.CreatedOn", new Object[] {}) );
      out.write(" </strong></td>\n        <td>:</td>\n        <td class=\"diff_left\">");
      out.print(createdOn1);
      out.write(" </td>\n\t<td><strong>  ");
      out.print( I18N.getMsg("jsp.commonstr.CreatedOn", new Object[] {}) );
      out.write("</strong></td>\n        <td>:</td>\n        <td>");
      out.print(createdOn2);
      out.write(" </td>\n      </tr>\n      <tr>\n\t      <td align=\"left\" valign=\"top\"><strong>");
      out.print( I18N.getMsg("jsp.commonstr.VersionNo", new Object[] {}) );
      out.write("</strong></td>\n        <td>:</td>\n        <td class=\"diff_left\">\n            <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n              <tr>\n                <td>");
      out.print(versionNo1);
      out.write("</td>\n                <td colspan=\"2\" width=\"80%\">");
      out.print(annotation1);
      out.write("</td>\n              </tr>\n            </table>\n        </td>\n\t<td align=\"left\" valign=\"top\"><strong>");
      out.print( I18N.getMsg("jsp.commonstr.VersionNo", new Object[] {}) );
      out.write("</strong></td>\n        <td>:</td>\n        <td>\n            <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n              <tr>\n                <td>");
      out.print(versionNo2);
      out.write("</td>\n                <td colspan=\"2\" width=\"80%\">");
      out.print(annotation2);
      out.write("</td>\n              </tr>\n            </table>\n        </td>\n      </tr>\n    </table></td>\n  </tr>\n  <tr>\n    <td width=\"50%\" valign=\"top\">\n        <table width=\"100%\" border=\"0\" cellpadding=\"6\" cellspacing=\"0\" class=\"diff_overide\" id=\"FirstTable_DiffAlone_");
      out.print(diffNumber);
      out.write("\">\n        ");
      // The left column iterates showStatus with the Struts iterate tag, which exposes each
      // element as the page attribute showData and its index as jj. The tag goes through
      // postConstruct, setup, doStartTag, the body loop, doEndTag, release and preDestroy, in that
      // order.
      org.apache.struts.taglib.logic.IterateTag _jspx_th_logic_iterate_0 = new org.apache.struts.taglib.logic.IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_0);
      _jspx_th_logic_iterate_0.setPageContext(_jspx_page_context);
      _jspx_th_logic_iterate_0.setParent(null);
      _jspx_th_logic_iterate_0.setCollection(showStatus);
      _jspx_th_logic_iterate_0.setId("showData");
      _jspx_th_logic_iterate_0.setType("String");
      _jspx_th_logic_iterate_0.setIndexId("jj");
      int _jspx_eval_logic_iterate_0 = _jspx_th_logic_iterate_0.doStartTag();
      if (_jspx_eval_logic_iterate_0 != Tag.SKIP_BODY) {
        String showData = null;
        Integer jj = null;
        do {
          // When doStartTag asks for a buffered body, output is redirected into a pushed
          // BodyContent handed to the tag; the matching popBody after the loop restores the outer
          // writer.
          if (_jspx_eval_logic_iterate_0 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.pushBody();
            _jspx_th_logic_iterate_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
            _jspx_th_logic_iterate_0.doInitBody();
          }
          // The values are read back from the page context because the tag rewrites these
          // attributes on each pass.
          showData = (String) _jspx_page_context.findAttribute("showData");
          jj = (Integer) _jspx_page_context.findAttribute("jj");
          do {
            out.write("\n        ");
 // Only status entries longer than two characters produce a row. jj indexes firstDiff and
 // file1Contents directly, so both must have an element at each such index. For example jj = 4
 // gives row id DIFF1_5 and line number 5.
 if(showData.length() > 2) {
      									 String val=(String)firstDiff.elementAt(jj);
      									 String rowData=(String )file1Contents.get(jj);
      									 String styleClass = getStyleClass(val);
      							
      out.write("\n          <tr id=\"DIFF1_");
      out.print(jj+1);
      out.write("\" class=\"");
      out.print(styleClass );
      out.write("\">\n\t\t    <td width=\"6%\" class=\"");
      out.print( styleClass );
      out.write('"');
      out.write('>');
      out.print(jj+1);
      out.write("</td>\n            <td width=\"94%\" class=\"");
      out.print( styleClass );
      out.write('"');
      out.write('>');
      // File lines are HTML-escaped so configuration text appears literally rather than being
      // parsed as markup.
      out.print( escapeHtml(rowData) );
      out.write("</td>\n\t\t  </tr>\n\t\t  ");
 } 
      out.write("\n\t\t");
      // The tag returns EVAL_BODY_AGAIN while showStatus has more elements; any other result ends
      // the body loop.
      int evalDoAfterBody = _jspx_th_logic_iterate_0.doAfterBody();
      showData = (String) _jspx_page_context.findAttribute("showData");
      jj = (Integer) _jspx_page_context.findAttribute("jj");
      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
        break;
          } while (true);
          if (_jspx_eval_logic_iterate_0 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        } while (false);
      }
      // If the tag asks to skip the rest of the page, it is released and destroyed first, and then
      // the method returns without writing the remaining output.
      if (_jspx_th_logic_iterate_0.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_logic_iterate_0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_0);
        return;
      }
      _jspx_th_logic_iterate_0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_0);
      out.write("\n\t\t</table>\n    </td>\n    <td width=\"50%\" valign=\"top\">\n\t<table width=\"100%\" border=\"0\" cellpadding=\"6\" cellspacing=\"0\" class=\"diff_overide\" id=\"SecondTable_DiffAlone_");
      out.print(diffNumber);
      out.write("\">\n        ");
      // The right column repeats the same iteration over showStatus with index kk, reading
      // secondDiff and file2Contents instead; its row ids start with DIFF2_.
      org.apache.struts.taglib.logic.IterateTag _jspx_th_logic_iterate_2 = new org.apache.struts.taglib.logic.IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_2);
      _jspx_th_logic_iterate_2.setPageContext(_jspx_page_context);
      _jspx_th_logic_iterate_2.setParent(null);
      _jspx_th_logic_iterate_2.setCollection(showStatus);
      _jspx_th_logic_iterate_2.setId("showData");
      _jspx_th_logic_iterate_2.setType("String");
      _jspx_th_logic_iterate_2.setIndexId("kk");
      int _jspx_eval_logic_iterate_2 = _jspx_th_logic_iterate_2.doStartTag();
      if (_jspx_eval_logic_iterate_2 != Tag.SKIP_BODY) {
        String showData = null;
        Integer kk = null;
        do {
          if (_jspx_eval_logic_iterate_2 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.pushBody();
            _jspx_th_logic_iterate_2.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
            _jspx_th_logic_iterate_2.doInitBody();
          }
          showData = (String) _jspx_page_context.findAttribute("showData");
          kk = (Integer) _jspx_page_context.findAttribute("kk");
          do {
            out.write("\n        ");
 // The filter here matches the left column's filter on the same showStatus vector, so both tables
 // get the same number of rows in the same order and line up side by side.
 if(showData.length() > 2){
    									String val=(String)secondDiff.elementAt(kk);							 	
      									String rowData=(String)file2Contents.get(kk);									
      									String styleClass=getStyleClass(val);
      								
      out.write("\n          <tr id=\"DIFF2_");
      out.print(kk+1);
      out.write("\" class=\"");
      out.print(styleClass );
      out.write("\">\n       \t\t<td width=\"6%\" class=\"");
      out.print( styleClass );
      out.write('"');
      out.write('>');
      out.print(kk+1);
      out.write("</td>\n            <td width=\"94%\" class=\"");
      out.print( styleClass );
      out.write('"');
      out.write('>');
      out.print( escapeHtml(rowData) );
      out.write("</td>\n          </tr>\n\t\t  ");
 } 
      out.write("\n        ");
      int evalDoAfterBody = _jspx_th_logic_iterate_2.doAfterBody();
      showData = (String) _jspx_page_context.findAttribute("showData");
      kk = (Integer) _jspx_page_context.findAttribute("kk");
      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
        break;
          } while (true);
          if (_jspx_eval_logic_iterate_2 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        } while (false);
      }
      if (_jspx_th_logic_iterate_2.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_logic_iterate_2.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_2);
        return;
      }
      _jspx_th_logic_iterate_2.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_2);
      out.write("\n        </table>\n    </td>\n  </tr>\n  <tr class=\"diff_bg\">\n    <td></td>\n    <td ></td>\n  </tr>\n</table>\n<br>\n<br>\n");
 }
      // Passes the number of changes rendered to the page script
      // adjustTableContentHeightsForReport; this is 0 when there are none.
      out.write("\n\n<script>\nadjustTableContentHeightsForReport(");
      out.print(versionDisplayOrder.size());
      out.write(");\n</script>\n\n\n\n");
      out.write('\n');
      out.write('\n');
      out.write('\n');
    } catch (java.lang.Throwable t) {
      // SkipPageException ends the page quietly. Any other throwable discards buffered, unflushed
      // output and goes to handlePageException. An IOException from clearBuffer is ignored so that
      // the original error is still handled.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success, on an early return and on error alike, so the page context is always
      // given back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
