/*
 * Renders the table model of the view found in the request as an HTML table for the Jasper
 * runtime, which calls _jspInit once and then _jspService for each request. The service method
 * takes the view context from the request and writes a header row from the display names. Each row
 * from the model's iterator then gets one cell per column, built from the property map that a
 * transformer context returns. Any error except SkipPageException clears the buffered output and
 * goes to the page context's exception handling, and the page context is released on every path.
 */
package org.apache.jsp.components.jsp.table;

/**
 * Page class whose include list and init hooks are driven by the Jasper runtime through
 * HttpJspBase and JspSourceDependent.
 */
public final class Table_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * One factory shared by all instances; it supplies the page context in each request and the
   * application context in _jspInit.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Raw list of the page fragments and tag files this page depends on, filled once when the class
   * loads.
   */
  private static java.util.List _jspx_dependants;

  static {
    // Capacity 30 equals the 30 entries added below; adding more only grows the list.
    _jspx_dependants = new java.util.ArrayList(30);
    // The ".." resolves to /components/jsp/CommonIncludes.jspf, one level above the table
    // directory.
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

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the shared static list itself, so a change made through it affects every instance.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    // Runs once before any request, so both fields are set before the page is served.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // getAttribute gives null when the servlet context holds no processor under this name.
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  public void _jspService(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {
    javax.servlet.jsp.PageContext pageContext = null;
    javax.servlet.jsp.JspWriter out = null;
    try {
      // The content type is set before the page context and its writer are obtained, so the UTF-8
      // charset applies to everything written.
      response.setContentType("text/html;charset=UTF-8");
      // The arguments are no error page URL, a session required, an 8192-byte buffer and autoflush
      // on.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      out = pageContext.getOut();
      // The table of the view in VIEW_CTX: its display names, then each row with every cell
      // rendered through the column's transformer.
      com.adventnet.client.view.web.ViewContext vc = (com.adventnet.client.view.web.ViewContext) request.getAttribute("VIEW_CTX");
      com.adventnet.client.components.table.web.TableViewModel model = (com.adventnet.client.components.table.web.TableViewModel) vc.getViewModel();
      Object[] columns = model.getViewColumns();
      String[] names = model.getDisplayNames();
      // The table id is the view's unique id with "_TABLE" added; an id of "v1" gives "v1_TABLE".
      out.write("<table class=\"tableComponent\" id=\"" + vc.getUniqueId() + "_TABLE\">\n<tr>");
      for (int i = 0; i < names.length; i++) {
        out.write("<th>" + names[i] + "</th>");
      }
      out.write("</tr>\n");
      com.adventnet.client.components.table.web.TableTransformerContext ctx = new com.adventnet.client.components.table.web.TableTransformerContext(vc, pageContext);
      com.adventnet.client.components.table.web.TableViewModel.TableIterator it = model.getTableIterator();
      it.reset();
      while (it.next()) {
        out.write("<tr>");
        // Cells follow the columns array but take their display name from names at the same index,
        // so names must have at least as many entries as columns.
        for (int i = 0; i < columns.length; i++) {
          java.util.HashMap props = ctx.render(it.getRow(), it.getIndex(), (String) columns[i], names[i]);
          out.write("<td>");
          // An image is written only when ICON is set, and an unset ICONTITLE becomes an empty
          // title: ICON "a.gif" alone gives <img src="a.gif" title=""/>.
          if (props.get("ICON") != null) {
            out.write("<img src=\"" + props.get("ICON") + "\" title=\"" + (props.get("ICONTITLE") == null ? "" : props.get("ICONTITLE")) + "\"/>");
          }
          // With a LINK the value is wrapped in an anchor; without one, String.valueOf writes the
          // text "null" when VALUE is absent.
          if (props.get("LINK") != null) {
            out.write("<a href=\"" + props.get("LINK") + "\">" + props.get("VALUE") + "</a>");
          } else {
            out.write(String.valueOf(props.get("VALUE")));
          }
          if (props.get("SUFFIX_TEXT") != null) {
            out.write(String.valueOf(props.get("SUFFIX_TEXT")));
          }
          out.write("</td>");
        }
        out.write("</tr>\n");
      }
      // This check uses the model's row list, not the iterator, and spans all header columns: four
      // display names give colspan="4".
      if (model.getRows().isEmpty()) {
        out.write("<tr><td colspan=\"" + names.length + "\">No rows found</td></tr>\n");
      }
      out.write("</table>\n");
    } catch (Throwable t) {
      // SkipPageException ends the page without clearing the buffer or calling the exception
      // handler.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        // Clearing the buffer drops the partly written table, so the exception handling does not
        // write after it; it is skipped when the writer has no buffer.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // This runs even when an exception was handled, so the page context obtained for this
      // request is always released.
      _jspxFactory.releasePageContext(pageContext);
    }
  }
}
