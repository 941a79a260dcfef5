/*
 * Stand-in for the view framework's PDF utility: renders views into PDF with iText, through
 * their PDFView (NAME.pdf in the view list) or, for table views, their table PDF renderer
 * (NAME.pdfrenderer, else TablePDFRenderer). The theme is PDF.theme of the view list.
 */
package com.adventnet.client.util.pdf;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.table.pdf.TablePDFRenderer;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.ViewModel;
import com.adventnet.client.view.pdf.DefaultPDFTheme;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.pdf.PDFView;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfWriter;
import java.io.File;
import java.io.OutputStream;
import java.util.List;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class PDFUtil {
    /** The web application's context, once it is served. */
    public static ServletContext servletContext;

    public static void generatePDF(String viewName, HttpServletRequest request, OutputStream os) throws Exception {
        // a scheduled report is rendered for the user who created its schedule (CREATED_LOGIN_ID), with the user's name and roles
        String creator = request.getParameter("CREATED_LOGIN_ID");
        if (AuthUtil.getUserCredential() != null || creator == null || !creator.matches("\\d+")) {
            render(viewName, request, os);
            return;
        }
        DataObject login = DataAccess.get("AaaLogin", new Criteria(new Column("AaaLogin", "LOGIN_ID"), Long.valueOf(creator), QueryConstants.EQUAL));
        List roles = UserUtil.getInstance().getRoleListForLoginId(Long.valueOf(creator));
        if (request instanceof HttpReqWrapper) {
            ((HttpReqWrapper) request).setUser((String) login.getFirstValue("AaaLogin", "NAME"), roles);
        }
        AuthUtil.setUserCredential(new Credential((Long) login.getFirstValue("AaaLogin", "USER_ID"), roles));
        try {
            render(viewName, request, os);
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }

    private static void render(String viewName, HttpServletRequest request, OutputStream os) throws Exception {
        ViewContext vc = ViewContext.getViewContext(viewName, request);
        vc.setRenderType(3);
        String themeClass = ViewModel.getViews().getProperty("PDF.theme");
        PDFTheme theme = themeClass == null ? new DefaultPDFTheme() : (PDFTheme) Class.forName(themeClass).getDeclaredConstructor().newInstance();
        Document doc = theme.getDocument(vc);
        PdfWriter writer = PdfWriter.getInstance(doc, os);
        doc.open();
        theme.startPDFDoc(servletContext, vc, doc, writer);
        includeView(servletContext, vc, doc, doc, writer, theme, "Box", true);
        theme.endPDFDoc(servletContext, vc, doc, writer);
        doc.close();
    }

    public static Object includeView(ServletContext sc, ViewContext vc, Object parent, Document doc, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception {
        return includeView(sc, vc, parent, doc, pdfWriter, theme, boxType, false);
    }

    /**
     * Runs the view's controller and returns its PDF element; with addToDoc the element is also
     * written into the document. A table view is written into the document and gives null.
     */
    public static Object includeView(ServletContext sc, ViewContext vc, Object parent, Document doc, PdfWriter pdfWriter, PDFTheme theme, String boxType, boolean addToDoc) throws Exception {
        ViewModel model = vc.getModel();
        WebViewAPI.getController(vc).updateViewModel(vc);
        Element el = null;
        if (model.getProperty("pdf") != null) {
            PDFView view = (PDFView) Class.forName(model.getProperty("pdf")).getDeclaredConstructor().newInstance();
            if (addToDoc && view.canAddInParent(sc, vc, parent, doc, pdfWriter, theme)) {
                view.addInView(sc, vc, parent, doc, pdfWriter, theme, boxType);
                return null;
            }
            // A view that may not be added to its parent draws itself into the document.
            el = view.getView(sc, vc, parent, doc, pdfWriter, theme, boxType);
            if (addToDoc) {
                return el;
            }
        } else if (vc.getViewModel() instanceof TableViewModel) {
            String cls = model.getProperty("pdfrenderer");
            TablePDFRenderer renderer = cls == null ? new TablePDFRenderer() : (TablePDFRenderer) Class.forName(cls).getDeclaredConstructor().newInstance();
            renderer.init(sc, vc, doc, pdfWriter, theme);
            // a table view writes itself into the document where it is included
            doc.add(renderer.getTable());
            return null;
        }
        if (addToDoc && el != null) {
            doc.add(el);
        }
        return el;
    }

    public static String getRealPathOfImage(ServletContext sc, String path, HttpServletRequest request) {
        String real = sc == null ? null : sc.getRealPath(path);
        return real != null ? real : new File(ViewModel.webappDir, path).getAbsolutePath();
    }
}
