/*
 * Stand-in for the view framework's default cell transformer: the cell shows its value.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

    public void renderCell(TransformerContext context) throws Exception {
        Object value = context.getPropertyValue();
        context.getRenderedAttributes().put("VALUE", value == null ? "" : value);
    }
}
