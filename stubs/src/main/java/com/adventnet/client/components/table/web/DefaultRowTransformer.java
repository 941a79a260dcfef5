/*
 * Stand-in for the view framework's row transformer: whether a table row may be selected.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultRowTransformer {

    public boolean canSelectRow(TransformerContext context) {
        return true;
    }
}
