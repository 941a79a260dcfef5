/*
 * Stand-in for the view framework's PDF theme: how a PDF document, its boxes and styled
 * elements look.
 */
package com.adventnet.client.view.pdf;

import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfWriter;
import javax.servlet.ServletContext;

public interface PDFTheme {
    Document getDocument(ViewContext vc);

    void startPDFDoc(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter);

    void endPDFDoc(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter);

    Element renderCellInBox(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, PdfPCell cell, String boxType);

    PdfPCell renderCellToAddInLayout(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, PdfPCell cell, String boxType);

    Element updateThemeAttributes(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, Element el, String styleClass);
}
