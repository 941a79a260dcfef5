/*
 * Serves each HTTP request by setting a UTF-8 HTML content type, obtaining a page context with a
 * session and an 8 KB auto-flushing buffer, and including the shared table page into that output.
 * A static list of page, fragment and tag paths is built once and handed out through
 * getDependants. _jspInit fills the expression factory and annotation processor fields from the
 * servlet context. Any failure other than SkipPageException goes to the page context's error
 * handling, and the context is released after each request.
 */
package org.apache.jsp.components.jsp.viewcreation;

public final class TableView_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  // Pages, fragments and tags this page was compiled from
  private static java.util.List _jspx_dependants;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  static {
    // The initial capacity of 31 equals the number of paths added below, so the list never has to
    // grow.
    _jspx_dependants = new java.util.ArrayList(31);
    _jspx_dependants.add("/components/jsp/table/Table.jsp");
    _jspx_dependants.add("/components/jsp/table/../CommonIncludes.jspf");
    _jspx_dependants.add("/components/jsp/table/InitTableVariables.jspf");
    _jspx_dependants.add("/components/jsp/table/DisplayMenu.jspf");
    _jspx_dependants.add("/components/jsp/table/IncludeNavigation.jspf");
    _jspx_dependants.add("/components/jsp/rangenavigator/NavigateByPageX.jspf");
    _jspx_dependants.add("/components/jsp/rangenavigator/NavigatorSelectType.jspf");
    _jspx_dependants.add("/components/jsp/rangenavigator/BackNextNavigation.jspf");
    _jspx_dependants.add("/components/jsp/rangenavigator/ShowBackNextNavigation.jspf");
    _jspx_dependants.add("/components/jsp/rangenavigator/CompactSelectNavigator.jspf");
    _jspx_dependants.add("/components/jsp/rangenavigator/NoCountNavigator.jspf");
    _jspx_dependants.add("/components/jsp/table/ScrollNavigation.jspf");
    _jspx_dependants.add("/components/jsp/table/TableAjaxUpdateStatus.jspf");
    _jspx_dependants.add("/components/jsp/table/IncludeFrmAndTblDec.jspf");
    _jspx_dependants.add("/components/jsp/table/DisplayTableHorizontally.jspf");
    _jspx_dependants.add("/components/jsp/table/DisplayTableHeaders.jspf");
    _jspx_dependants.add("/components/jsp/table/DisplayTableSearchCombo.jspf");
    _jspx_dependants.add("/components/jsp/table/DisplayTableSearchBox.jspf");
    _jspx_dependants.add("/components/jsp/table/DisplayTableCells.jspf");
    _jspx_dependants.add("/components/jsp/table/DisplayNoRowsMessage.jspf");
    _jspx_dependants.add("/components/jsp/table/CellRenderer.jspf");
    _jspx_dependants.add("/components/jsp/table/TableLoadingDiv.jspf");
    _jspx_dependants.add("/components/jsp/table/DisplayTableVertically.jspf");
    _jspx_dependants.add("/components/jsp/table/DisplayTableAsRecords.jspf");
    _jspx_dependants.add("/components/jsp/table/EndFrmAndTblDec.jspf");
    _jspx_dependants.add("/components/jsp/rangenavigator/SliderNavigation.jspf");
    _jspx_dependants.add("/components/jsp/table/SearchCheck.jspf");
    _jspx_dependants.add("/components/jsp/table/AjaxUpdate.jspf");
    _jspx_dependants.add("/WEB-INF/tags/ShowMenu.tag");
    _jspx_dependants.add("/WEB-INF/tags/ShowMenuAsDropDown.tag");
    _jspx_dependants.add("/WEB-INF/tags/ShowDropDownTemplateMenu.tag");
  }

  /**
   * Returns the shared static list itself rather than a copy, so every caller sees the same
   * instance.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // Reads the processor stored in the servlet context under its class name; the field stays null
    // when no such attribute is set.
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  public void _jspService(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {
    javax.servlet.jsp.PageContext pageContext = null;
    javax.servlet.jsp.JspWriter out = null;
    try {
      response.setContentType("text/html;charset=UTF-8");
      // Arguments are no error page URL, a session is needed, an 8192-byte buffer and auto-flush
      // on.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      out = pageContext.getOut();
      // The false flag means output buffered so far is not flushed before the included page
      // writes.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/components/jsp/table/Table.jsp", out, false);
    } catch (Throwable t) {
      // SkipPageException only signals that the page ended early, so it is not treated as an
      // error.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        // Drops partial output so error output does not mix with it; a size of 0 means unbuffered
        // with nothing to clear, and an IOException while clearing is ignored so the original
        // error still gets handled.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // The context is null if getPageContext itself failed, leaving nothing to handle the
        // error.
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Runs on success and failure alike, so it may receive null when no context was obtained.
      _jspxFactory.releasePageContext(pageContext);
    }
  }
}
