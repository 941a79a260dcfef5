/*
 * Stand-in for the view framework's custom table renderer: computes the rows of a table view
 * (NAME.renderer in the view list) instead of a query.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import java.util.HashMap;

public interface CustomTableModelRenderer {
    CustomTableModel renderModel(HashMap tableParams, ViewContext viewCtx) throws Exception;
}
