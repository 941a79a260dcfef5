package org.apache.jsp.components.jsp.table;

/**
 * Page class whose include list and init hooks are driven by the Jasper runtime through
 * HttpJspBase and JspSourceDependent.
 */
public final class Table_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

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

}
