/*
 * Stand-in for the view framework's default cell transformer: the cell shows its value (VALUE
 * stays null for an empty cell, which the table page shows empty).
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

    public void renderCell(TransformerContext context) throws Exception {
        context.getRenderedAttributes().put("VALUE", context.getPropertyValue());
    }
}
