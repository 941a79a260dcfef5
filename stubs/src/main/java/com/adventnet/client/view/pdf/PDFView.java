/*
 * Stand-in for the view framework's PDF view: a view (NAME.pdf in the view list) that draws
 * itself into a PDF document.
 */
package com.adventnet.client.view.pdf;

import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfWriter;
import javax.servlet.ServletContext;

public class PDFView {
    /** The theme of the document the view is drawn in. */
    protected PDFTheme theme;

    public Element getView(ServletContext sc, ViewContext vc, Object parent, Document doc, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception {
        return null;
    }

    public boolean canAddInParent(ServletContext sc, ViewContext vc, Object parent, Document doc, PdfWriter pdfWriter, PDFTheme theme) throws Exception {
        return true;
    }

    /** Adds the view's element to the document, when it has one and may be added there. */
    public void addInView(ServletContext sc, ViewContext vc, Object parent, Document doc, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception {
        Element el = getView(sc, vc, parent, doc, pdfWriter, theme, boxType);
        if (el != null && canAddInParent(sc, vc, parent, doc, pdfWriter, theme)) {
            doc.add(el);
        }
    }
}
