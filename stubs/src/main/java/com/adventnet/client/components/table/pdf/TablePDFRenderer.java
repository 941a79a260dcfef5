/*
 * Stand-in for the view framework's table PDF renderer: a table view as a PdfPTable, a header
 * row of display names and one cell per column of each row, rendered through the transformers.
 */
package com.adventnet.client.components.table.pdf;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import java.util.Map;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class TablePDFRenderer {
    protected ServletContext sc;
    protected ViewContext vc;
    protected Document doc;
    protected PdfWriter pdfWriter;
    protected PDFTheme theme;

    public void init(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, PDFTheme theme) {
        this.sc = sc;
        this.vc = vc;
        this.doc = doc;
        this.pdfWriter = pdfWriter;
        this.theme = theme;
    }

    /** NUMBER_OF_COLUMNS_TO_EXPORT of the request, or -1 for all columns. */
    public int getNumberOfColumnsToExport(HttpServletRequest request) {
        String n = request.getParameter("NUMBER_OF_COLUMNS_TO_EXPORT");
        return n == null ? -1 : Integer.parseInt(n);
    }

    public PdfPTable getMetaTable() {
        TableViewModel viewModel = (TableViewModel) vc.getViewModel();
        int n = getNumberOfColumnsToExport(vc.getRequest());
        int cols = viewModel.getViewColumns().length;
        PdfPTable table = new PdfPTable(n == -1 || n > cols ? cols : n);
        generateHeaders(table);
        table.setWidthPercentage(100);
        return table;
    }

    public void generateHeaders(PdfPTable table) {
        String[] names = ((TableViewModel) vc.getViewModel()).getDisplayNames();
        for (int i = 0; i < table.getNumberOfColumns(); i++) {
            table.addCell(new Phrase(names[i]));
        }
        table.setHeaderRows(1);
    }

    protected Phrase getCell(TableTransformerContext transContext, String tcClass) throws Exception {
        Phrase ph = new Phrase();
        printValue(transContext.getRenderedAttributes(), ph, tcClass);
        return ph;
    }

    protected void printValue(Map props, Phrase ph, String tcClass) {
        Object value = props.get("VALUE");
        String text = value == null ? "" : String.valueOf(value).replaceAll("<[^>]*>", "");
        ph.add(theme == null ? new Chunk(text) : theme.updateThemeAttributes(sc, vc, doc, pdfWriter, new Chunk(text), tcClass));
    }

    /** The whole table: the meta table filled with the view's rows. */
    public PdfPTable getTable() throws Exception {
        TableViewModel viewModel = (TableViewModel) vc.getViewModel();
        PdfPTable table = getMetaTable();
        Object[] columns = viewModel.getViewColumns();
        String[] names = viewModel.getDisplayNames();
        TableTransformerContext ctx = new TableTransformerContext(vc, null);
        ctx.setRenderType(3);
        TableViewModel.TableIterator it = viewModel.getTableIterator();
        it.reset();
        while (it.next()) {
            for (int i = 0; i < table.getNumberOfColumns(); i++) {
                ctx.render(it.getRow(), it.getIndex(), (String) columns[i], names[i]);
                table.addCell(getCell(ctx, "tableCell"));
            }
        }
        return table;
    }
}
