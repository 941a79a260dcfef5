/*
 * Stand-in for the view framework's transformer context: the value of one cell being rendered,
 * the attributes a transformer sets for it (VALUE, ICON, LINK, ...) and the view it belongs to.
 */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class TransformerContext {
    protected ViewContext viewContext;
    protected PageContext pageContext;
    protected Object propertyValue;
    protected String propertyName;
    protected String displayName;
    protected HashMap renderedAttributes = new HashMap();
    protected int renderType;
    protected Map row = new HashMap();
    protected int rowIndex;
    protected final HashMap columnConfigRow = new HashMap();

    public ViewContext getViewContext() { return viewContext; }

    public HttpServletRequest getRequest() { return viewContext.getRequest(); }

    public PageContext getPageContext() { return pageContext; }

    public Object getPropertyValue() { return propertyValue; }

    public String getPropertyName() { return propertyName; }

    public String getDisplayName() { return displayName; }

    public HashMap getRenderedAttributes() { return renderedAttributes; }

    /** Another value of the row being rendered, by column alias. */
    public Object getAssociatedPropertyValue(String columnAlias) { return row.get(columnAlias); }

    public HashMap getColumnConfigRow() { return columnConfigRow; }

    public int getRowIndex() { return rowIndex; }

    public void setRenderType(int renderType) { this.renderType = renderType; }
}
