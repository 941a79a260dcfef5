/*
 * Stand-in for the view framework's row transformer: whether a table row may be selected.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import java.util.HashMap;
import java.util.Map;

public class DefaultRowTransformer {

    /** Row selections the user changed, keyed by the row's PKCOL value: "true" or "false". */
    protected Map rowSelectionDetails = new HashMap();

    public boolean canSelectRow(TransformerContext context) {
        return true;
    }
}
