/*
 * Styles PDF exports of report views with a blue palette. The document starts as A4 with zero
 * margins. startPDFDoc then draws a full-width cover page and sets real margins before opening the
 * next page for the report body. While the body is built, updateThemeAttributes and
 * renderCellToAddInLayout style header cells, striped rows, titles and layout cells. endPDFDoc
 * closes the document with a separator and a disclaimer. Failures while building the cover or the
 * disclaimer are logged and swallowed, so the export continues without that part; the getters
 * expose the shared fonts and colours to other renderers.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.pdf.DefaultPDFTheme;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class NCMOceanPDFTheme implements PDFThemeExt {

    private DefaultPDFTheme themeFont = new DefaultPDFTheme();
    /**
     * Field initializers run in textual order, so themeFont must come before this line, and every
     * Font field below must come after it.
     */
    private BaseFont font = themeFont.getBaseFont();

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(NCMOceanPDFTheme.class.getName());

    /**
     * Sizes are in points; f0, at 9pt, is the font used for body row text in
     * updateThemeAttributes.
     */
    private Font f0 = new Font(this.font, 9, Font.NORMAL, Color.BLACK);
    private Font f1 = new Font(this.font, 10, Font.NORMAL, Color.BLACK);
    private Font f2 = new Font(this.font, 11, Font.NORMAL, Color.BLACK);
    private Font f3 = new Font(this.font, 10, Font.BOLD, Color.BLACK);
    private Font f4 = new Font(this.font, 12, Font.BOLD, Color.BLACK);
    private Font fw = new Font(this.font, 10, Font.NORMAL, Color.RED);
    private Font flh = new Font(this.font, 11, Font.BOLD, new Color(0x0A4687));
    private Font ftitle = new Font(this.font, 12, Font.BOLD, new Color(0xF26522));

    private Font flt = new Font(this.font, 11, Font.BOLD, Color.WHITE);
    private Font whiteFont = new Font(this.font, 9, Font.NORMAL, Color.WHITE);
    private Font grayFont = new Font(this.font, 9, Font.NORMAL, Color.GRAY);

    private Font titleFont = new Font(this.font, 20, Font.NORMAL, Color.WHITE);
    private Font titleInfoFont = new Font(this.font, 15, Font.BOLD, new Color(0x93A2B1));

    private Font orangeSmallTitleFont = new Font(this.font, 9, Font.BOLD, new Color(0xF26522));
    private Font greySmallTitleFont = new Font(this.font, 9, Font.BOLD, new Color(0x93A2B1));
    private Font greySmallFont = new Font(this.font, 9, Font.NORMAL, new Color(0x93A2B1));
    private Font smallTitleFont = new Font(this.font, 10, Font.BOLD, new Color(0x0A4687));

    private Color greybg = new Color(245, 245, 245);
    private Color thColor = new Color(0xDFEBF7);
    private Color white = new Color(255, 255, 255);
    private Color black = new Color(0);
    private Color repbg = new Color(0x84ACD4);
    private Color repborder = new Color(0x84ACD4);
    private Color repborderl = new Color(0x468ED5);
    private Color reptitlebg = new Color(0xCAD3DC);
    private Color repinnertitlebg = new Color(0xF1F1F1);
    private Color replabelbg = new Color(0xF1F1F1);
    /**
     * This aliases the white field, so it must stay declared after white.
     */
    private Color replabeltxt = white;
    private Color innerTableHeader = new Color(0x84ACD4);
    /**
     * The theme directory lies under SERVER_HOME, the same root used for the cover images in
     * startPDFDoc.
     */
    private String themeDir = SERVER_HOME + "/webapps/ncm/themes/ocean_blue";

    /**
     * Update the page settings in the document.
     */
    public Document getDocument(ViewContext vc) {
        // Zero margins let the cover banner images in startPDFDoc run edge to edge; startPDFDoc
        // switches to real margins only after the cover is added.
        Document document = new Document(PageSize.A4, 0, 0, 0, 0);
        return document;
    }

    //Adding Disclaimer
    public void endPDFDoc(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter) {
        try {
            // A one-column table whose single empty cell draws only a 2pt top border in the label
            // background colour acts as a horizontal rule 20pt below the report body.
            PdfPTable dummy = new PdfPTable(1);
            dummy.setWidthPercentage(100);
            dummy.getDefaultCell().setPadding(5F);
            dummy.setSpacingBefore(20F);
            PdfPCell dcell = new PdfPCell(new Phrase(""));
            dcell.setPadding(1F);
            dcell.setBackgroundColor(white);
            dcell.setBorder(PdfPCell.TOP);
            dcell.setBorderColor(replabelbg);
            dcell.setBorderWidth(2);

            dummy.addCell(dcell);
            doc.add(dummy);
            PdfPTable table = new PdfPTable(1);
            table.setWidthPercentage(100);
            table.getDefaultCell().setPadding(0F);
            // The disclaimer text comes from NCMMessageUtil and is set in 9pt grey. setLeading(0,
            // 1.5) gives line spacing of 1.5 times the font size.
            String conf = NCMMessageUtil.getInstance().getDisclaimerMessage().toString();
            Phrase phr = new Phrase(conf, grayFont);
            PdfPCell dataCell = new PdfPCell(phr);
            dataCell.setPadding(0F);
            dataCell.setBackgroundColor(white);
            dataCell.setBorder(PdfPCell.NO_BORDER);
            dataCell.setLeading(0F, 1.5F);
            dataCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(dataCell);

            doc.add(table);
        } catch (Exception e) {
            // On failure the document is closed without the rule or disclaimer; nothing is
            // rethrown.
            logger.log(Level.SEVERE, "Exception while constructing EndPDFDoc ", e);
        }
    }

    /**
     * Returns the cell unchanged.
     */
    public com.lowagie.text.Element renderCellInBox(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, PdfPCell cell, String boxType) {
        return cell;
    }

    /**
     * Enclose the content in a Table and implement necessary Cell properties specified in this theme .
     */
    public PdfPCell renderCellToAddInLayout(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, PdfPCell cell, String boxType) {
        PdfPTable table = null;
        try {
            String viewName = vc.getModel().getViewName();
            // For these four views the content goes into the wider column of a 2:98 two-column
            // table. The empty first cell, with a white border, indents the content by about 2% of
            // the page width. All other views use a single full-width column.
            if (viewName.equals("NCMDeviceInterfacesHomeView") || viewName.equals("UserAssignedDevicesView") ||
                viewName.equals("SPM_DD_View") || viewName.equals("NCMMACView")) {
                table = new PdfPTable(2);
                table.setWidths(new int[]{2,98});
                PdfPCell dummyCell = new PdfPCell(new Phrase(""));
                dummyCell.setBorderWidth(0.5F);
                dummyCell.setBorder(Rectangle.BOX);
                dummyCell.setBorderColor(white);
                table.addCell(dummyCell);
            } else {
                table = new PdfPTable(1);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while setting table widths",ex);
        }
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        table.setWidthPercentage(100);
        // The passed cell gets a thin box border in the inner-table-header colour before it is
        // wrapped.
        cell.setPadding(0.5F);
        cell.setBorderWidth(0.5F);
        cell.setBorder(Rectangle.BOX);
        cell.setBorderColor(innerTableHeader);
        table.addCell(cell);
        // The method returns a new cell that contains the wrapping table, so callers must use the
        // return value rather than the cell they passed in.
        cell = new PdfPCell(table);
        return cell;
    }

    public void startPDFDoc(ServletContext sc,ViewContext viewContext, Document doc, PdfWriter pdfWriter){
        try {
            // Boolean.parseBoolean gives false when the property is absent, so an unset property
            // selects the plugin banner below.
            boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
            Date generateDate = new Date();
            long dateValue = generateDate.getTime();
            String date = NCMClientUtil.getInstance().getFormatedDateString(dateValue);
            final HttpServletRequest request = viewContext.getRequest();
            String cusDataViewName = ReportUtil.getInstance().getViewName(viewContext);
            // The title comes from the ViewContext of the view that ReportUtil resolves, not from
            // viewContext itself. That title is then used as an I18N key to get the displayed
            // text.
            ViewContext newVC = ViewContext.getViewContext(cusDataViewName, request);
            String displayViewName = newVC.getTitle();
            displayViewName =I18N.getMsg(displayViewName, new Object[0]);
            NCMUserMgmtUtil userMgmgUtil = NCMUserMgmtUtil.getInstance();
            Long loginID = userMgmgUtil.getAnalyzedLoginID(request);
            String loginName = userMgmgUtil.getLoginName(loginID);

            // Banner choice: the rebranded image always wins when the product is rebranded.
            // Otherwise the standalone banner is used only when the property is true, and the
            // plugin banner in every other case.
            Image imgObj = Image.getInstance(SERVER_HOME + "/webapps/ncm/images/Report_top.png");
            if (!isStandAlone) {
                imgObj = Image.getInstance(SERVER_HOME + "/webapps/ncm/images/Plugin_Report_top.png");
            }
            if (NCMMessageUtil.getInstance().isProductRebranded()) {
                imgObj = Image.getInstance(SERVER_HOME + "/webapps/ncm/images/Report_Rebrand_top.png");
            }

            imgObj.scalePercent(100);

            // The cover is one column of five rows: top banner, the view title on a 100pt blue
            // band, bottom banner, a 100pt white spacer, and the generated-on line in another
            // 100pt row.
            PdfPTable table = new PdfPTable(1);
            table.setWidthPercentage(100);
            table.getDefaultCell().setPadding(0F);

            PdfPCell cell = new PdfPCell(new Phrase(new Chunk(imgObj, 0, 0)));
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setPadding(0F);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(displayViewName, titleFont));
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setPadding(0F);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setFixedHeight(100f);
            cell.setBackgroundColor(innerTableHeader);
            table.addCell(cell);

            imgObj = Image.getInstance(SERVER_HOME + "/webapps/ncm/images/Report_bottom.png");
            imgObj.scalePercent(100);

            cell = new PdfPCell(new Phrase(new Chunk(imgObj, 0, 0)));
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPadding(0F);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(""));
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setFixedHeight(100f);
            cell.setBackgroundColor(Color.WHITE);
            cell.setPadding(0F);
            table.addCell(cell);
            // The localized message receives the formatted current time and the login name from
            // NCMUserMgmtUtil as its two arguments.
            cell = new PdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.GeneratedOnBy", new Object[]{date,loginName}), titleInfoFont));
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setFixedHeight(100f);
            cell.setBackgroundColor(Color.WHITE);
            cell.setPadding(0F);
            table.addCell(cell);

            doc.add(table);

            float leftMargin = 36;
            float rightMargin = 36;
            float topMargin = 40;
            float bottomMargin = 36;
            // Margins set here take effect from the next page. newPage therefore leaves the cover
            // at zero margins and gives the report body 36pt sides and bottom and a 40pt top.
            doc.setMargins(leftMargin, rightMargin, topMargin, bottomMargin);
            doc.newPage();
        } catch (Exception e) {
            // Any failure, including a missing image file, is logged and swallowed. The document
            // may then lack its cover page or keep zero margins for the body.
            logger.log(Level.SEVERE, "Exception while constructing StartPDFDoc : {0}", e);
        }
    }

    /**
     * Update the Fonts, Color Background, Alignment of the passed Pdf Element .
     */
    public com.lowagie.text.Element updateThemeAttributes(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, com.lowagie.text.Element el, String styleClass) {
        // Holding the element as Object lets branches swap in a different element, which the
        // method returns in place of the one passed in.
        Object o = el;

        if (styleClass.equals("tableHeader")) {
            if (o instanceof Chunk) {
                Chunk headerChunk = (Chunk) o;
                // Header text is white because header cells get the innerTableHeader background in
                // the branch below.
                headerChunk.setFont(whiteFont);
            } else if (o instanceof PdfPCell) {
                PdfPCell headerCell = (PdfPCell) o;
                headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                headerCell.setVerticalAlignment(Element.ALIGN_TOP);
                headerCell.setPadding(4F);
                headerCell.setBorderWidth(0F);
                headerCell.setBackgroundColor(innerTableHeader);
            }
        } else if (styleClass.equals("evenRow")) {
            if (o instanceof Chunk) {
                Chunk headerChunk = (Chunk) o;
                headerChunk.setFont(f0);
            } else if (o instanceof PdfPCell) {
                PdfPCell headerCell = (PdfPCell) o;
                headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                headerCell.setPadding(4F);
                headerCell.setBorderWidth(0F);
                headerCell.setBorder(PdfPCell.NO_BORDER);
                // Even rows are white and odd rows use replabelbg, which gives striped rows; both
                // use the same 9pt font and no borders.
                headerCell.setBackgroundColor(white);
            }
        } else if (styleClass.equals("oddRow")) {
            if (o instanceof Chunk) {
                Chunk headerChunk = (Chunk) o;
                headerChunk.setFont(f0);
            } else if (o instanceof PdfPCell) {
                PdfPCell headerCell = (PdfPCell) o;
                headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                headerCell.setPadding(4F);
                headerCell.setBorderWidth(0F);
                headerCell.setBorder(PdfPCell.NO_BORDER);
                headerCell.setBackgroundColor(replabelbg);
            }
        } else if (styleClass.equals("title")) {
            if (o instanceof Chunk) {
                // A title chunk is replaced by an empty chunk in flt rather than restyled, so the
                // caller must use the returned element.
                o = new Chunk("", flt);
            } else if (o instanceof PdfPCell) {
                PdfPCell cell = (PdfPCell) o;
                cell.setBorderWidth(0F);
                cell.setBackgroundColor(innerTableHeader);
            }
        }

        // Images in row cells are shrunk to 70% and wrapped in a Phrase so they sit in line with
        // the cell text. By default a space follows the icon.
        if (styleClass.equals("oddRow") || styleClass.equals("evenRow")){
            if(o instanceof Image){
                ((Image)o).scalePercent(70);
                Phrase ph = new Phrase(new Chunk((Image) o,0,0));
                ph.add(new Phrase(" "));
                // COLUMNNAME is read from a request attribute; when it is absent the default
                // layout is kept.
                String columnAlias = (String)vc.getRequest().getAttribute("COLUMNNAME");
                if(columnAlias!=null && (columnAlias.equals("CREDENTIAL_VALIDITY_RTAB")||columnAlias.equals("SYSLOG_STATE_RTAB") || columnAlias.equals("COMPLIANCE_STATUS_RTAB") || columnAlias.equals("ISCONFLICT_RTAB"))){
                    // For these four status columns the icon is placed after five spaces, shifting
                    // it right, and gets no trailing space.
                    ph= new Phrase("     ");
                    ph.add(new Chunk((Image)o,0,0));
                }
                o=ph;
            }
        }
        // Every returned object is either the original element or a Phrase or Chunk, all of which
        // are Elements, so the cast holds.
        return (com.lowagie.text.Element) o;
    }

    /**
     * The getters return the theme's own Font and Color instances, so a caller that changes one
     * changes it for every later use within this theme object.
     */
    public Font getFont0() {
        return f0;
    }

    public Font getFont1() {
        return f1;
    }

    public Font getFont2() {
        return f2;
    }

    public Font getFont3() {
        return f3;
    }

    public Font getFont4() {
        return f4;
    }

    public Font getLabelTxtFont() {
        return flt;
    }

    public Font getLabelHeaderFont() {
        return flh;
    }

    public Font getTitleHeaderFont() {
        return ftitle;
    }

    public java.awt.Color getthemeColor() {
        return thColor;
    }

    public java.awt.Color getBgColor() {
        return repbg;
    }

    public java.awt.Color getBorderColor() {
        return repborder;
    }

    public java.awt.Color getBorderLightColor() {
        return repborderl;
    }

    /**
     * The label text colour is the same instance as white.
     */
    public java.awt.Color getLabelTxtColor() {
        return replabeltxt;
    }

    public java.awt.Color getLabelBgColor() {
        return replabelbg;
    }

    public String getThemeDir() {
        return themeDir;
    }

    public java.awt.Color getTitleBgColor() {
        return reptitlebg;
    }

    public java.awt.Color getInnerTitleBgColor() {
        return repinnertitlebg;
    }

    public Font getWhiteFont() {
        return whiteFont;
    }

    public Font getOrangeSmallTitleFont() {
        return orangeSmallTitleFont;
    }

    public Font getGreySmallTitleFont() {
        return greySmallTitleFont;
    }

    public Font getGreySmallFont() {
        return greySmallFont;
    }

    public Font getSmallTitleFont() {
        return smallTitleFont;
    }

    public java.awt.Color getInnerTableHeaderColor() {
        return innerTableHeader;
    }
}
