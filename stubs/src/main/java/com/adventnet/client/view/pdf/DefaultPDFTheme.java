/*
 * Stand-in for the view framework's default PDF theme: an A4 document in Helvetica with the
 * view's title, boxes as bordered one-cell tables, styles left as they are.
 */
package com.adventnet.client.view.pdf;

import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import javax.servlet.ServletContext;

public class DefaultPDFTheme implements PDFTheme {

    public BaseFont getBaseFont() {
        try {
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Document getDocument(ViewContext vc) {
        return new Document(PageSize.A4, 36, 36, 36, 36);
    }

    public void startPDFDoc(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter) {
        try {
            doc.add(new Paragraph(vc.getTitle(), new Font(getBaseFont(), 14, Font.BOLD)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void endPDFDoc(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter) {
    }

    public Element renderCellInBox(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, PdfPCell cell, String boxType) {
        PdfPTable box = new PdfPTable(1);
        box.setWidthPercentage(100);
        box.addCell(cell);
        return box;
    }

    public PdfPCell renderCellToAddInLayout(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, PdfPCell cell, String boxType) {
        return cell;
    }

    public Element updateThemeAttributes(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, Element el, String styleClass) {
        return el;
    }
}
