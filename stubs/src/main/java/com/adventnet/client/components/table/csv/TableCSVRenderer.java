/*
 * Stand-in for the view framework's table CSV export: a table view's display names and rows,
 * each cell rendered through the view's transformers, as CSV.
 */
package com.adventnet.client.components.table.csv;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import java.io.OutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TableCSVRenderer {

    public void generateCSV(String origView, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/csv;charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=" + origView + ".csv");
        generateCSVInOutputStream(origView, request, response.getOutputStream());
    }

    public void generateCSVInOutputStream(String viewName, HttpServletRequest request, OutputStream os) throws Exception {
        ViewContext vc = ViewContext.getViewContext(viewName, request);
        TableViewModel model = (TableViewModel) vc.createViewModel(false);
        StringBuilder sb = new StringBuilder();
        String[] names = model.getDisplayNames();
        for (int i = 0; i < names.length; i++) {
            sb.append(i > 0 ? "," : "").append(escape(names[i]));
        }
        sb.append("\n");
        Object[] columns = model.getViewColumns();
        TableTransformerContext ctx = new TableTransformerContext(vc, null);
        TableViewModel.TableIterator it = model.getTableIterator();
        it.reset();
        while (it.next()) {
            for (int i = 0; i < columns.length; i++) {
                Object value = ctx.render(it.getRow(), it.getIndex(), (String) columns[i], names[i]).get("VALUE");
                sb.append(i > 0 ? "," : "").append(escape(String.valueOf(value).replaceAll("<[^>]*>", "")));
            }
            sb.append("\n");
        }
        os.write(sb.toString().getBytes("UTF-8"));
        os.flush();
    }

    private static String escape(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
