/*
 * Stand-in for the view framework's table transformer context: one cell of a table view, with
 * the other values of its row reachable by column alias.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.jsp.PageContext;

public class TableTransformerContext extends TransformerContext {
    private final HashMap transformers = new HashMap();

    public TableTransformerContext(ViewContext viewContext, PageContext pageContext) {
        this.viewContext = viewContext;
        this.pageContext = pageContext;
    }

    /** Moves the context to one cell: the row's values by alias, the row number and the column. */
    public void setCell(Map row, int rowIndex, String columnAlias, String displayName) {
        this.row = row;
        this.rowIndex = rowIndex;
        this.propertyName = columnAlias;
        this.displayName = displayName;
        this.propertyValue = row.get(columnAlias);
        this.renderedAttributes = new HashMap();
        columnConfigRow.put("COLUMNALIAS", columnAlias);
        columnConfigRow.put("DISPLAYNAME", displayName);
    }

    /**
     * Renders one cell through the column's transformer (NAME.transformer.COLUMN in the view
     * list, else NAME.transformer, else DefaultTransformer) and returns its rendered attributes.
     */
    public HashMap render(Map row, int rowIndex, String columnAlias, String displayName) throws Exception {
        setCell(row, rowIndex, columnAlias, displayName);
        String cls = viewContext.getModel().getProperty("transformer." + columnAlias);
        cls = cls != null ? cls : viewContext.getModel().getProperty("transformer");
        DefaultTransformer transformer = (DefaultTransformer) transformers.get(cls);
        if (transformer == null) {
            transformer = cls == null ? new DefaultTransformer() : (DefaultTransformer) Class.forName(cls).getDeclaredConstructor().newInstance();
            transformers.put(cls, transformer);
        }
        transformer.renderCell(this);
        if (renderedAttributes.get("VALUE") == null) {
            renderedAttributes.put("VALUE", propertyValue == null ? "" : propertyValue);
        }
        return renderedAttributes;
    }
}
