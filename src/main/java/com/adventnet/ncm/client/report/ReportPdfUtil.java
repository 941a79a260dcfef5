/*
 * Builds the parts of the PDF reports with iText and JFreeChart. These parts are themed cells and
 * tables, pie and bar chart snapshots, and report-detail headers. They also include whole report
 * bodies for configuration changes, startup/running conflicts, network inventory, user access, OS
 * version and device model counts, script execution output, policy, device and group compliance,
 * and switch port mapping. setFontForPDF copies fonts and colours from a PDFThemeExt into instance
 * fields that the builders read, so it has to run first on an instance. Data comes from request
 * attributes and parameters, persistence queries and report utility singletons. Snapshot and
 * header builders return an Element for the caller to add, while the body builders write tables
 * straight into the Document and return an empty cell.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.DefaultPieDataset;
import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.reporting.utils.GenerateNetworkInventoryReport;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.lowagie.text.pdf.PdfWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import javax.servlet.ServletContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ncm.reporting.utils.ReportUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.Persistence;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import com.adventnet.ncm.reporting.utils.UserAccessReport;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.lowagie.text.FontFactory;
import java.sql.Timestamp;
import com.adventnet.ncm.client.compliance.ComplianceClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.client.tools.switchportmapper.SwitchPortMapper;
import com.lowagie.text.Image;
import com.adventnet.ncm.utilities.BackupConfigUtil;
import com.adventnet.persistence.DataAccessException;



/**
 * Holds the fonts, colours and theme settings used when building PDF report
 * pieces, along with helpers that create PDF cells, tables and chart graphics
 * and the report header section.
 */
public class ReportPdfUtil
{
    /**
     * Used for FINEST timing and device-count messages and for the SEVERE message logged when a
     * rule's device table cannot be built.
     */
    private Logger logger = Logger.getLogger(ReportPdfUtil.class.getName());
	/**
	 * The f0 to f4, flt, flh and ftitle fonts stay null until setFontForPDF copies them from the
	 * theme, so builders must be called only after that method.
	 */
	private com.lowagie.text.Font f0 = null;
	private Font f1=null;
    private Font f2 = null;
    private Font f3 = null;
    private Font f4 = null;
    private  Font flt  = null ;
    private Font flh = null;
	private com.lowagie.text.Font ftitle = null;
    /**
     * Fixed link style, independent of the theme, used for the "[ Top ]" jump link at the head of
     * each multiple MAC address section.
     */
    private Font linkText = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL, Color.BLUE);
    /**
     * Theme colours, filled by setFontForPDF; repbg, repborder, repborderl and repinnertitlebg are
     * the backgrounds and borders read by the header, detail and legend cells below.
     */
    private Color thColor = null;
    private Color repbg = null;
    private Color repborder = null;
    private Color repborderl = null;
    private Color reptitlebg = null;
    private Color repinnertitlebg = null;
    private Color replabelbg = null;
    private Color replabeltxt = null;
    private String themeDir = null;
	/**
	 * Fixed colours that the theme never changes; grey frames the device response boxes of the
	 * script execution output.
	 */
	private Color white = new Color(0xFF,0xFF,0xFF);
    private Color black = new Color(0, 0, 0);
    private Color grey = new Color(238, 238, 238);
    /**
     * Starts with a built-in value, but setFontForPDF replaces it with the theme's inner table
     * header colour. innerBody is never reassigned and keeps its built-in value for every theme.
     */
    private Color innerTableHeader = new Color(132, 172, 212);
    private Color innerBody = new Color(202, 211, 220);
    /**
     * Theme fonts for white header text and the small orange, grey and plain title styles, all
     * copied in by setFontForPDF.
     */
    private Font whiteFont = null;
	private com.lowagie.text.Font orangeSmallTitleFont = null;
	private com.lowagie.text.Font greySmallTitleFont = null;
	private com.lowagie.text.Font greySmallFont = null;
	private com.lowagie.text.Font smallTitleFont = null;
    /**
     * Read once per instance from the persistence configuration. The configuration changes report
     * compares it with "mysql" to decide whether to rewind version content streams after reading
     * them.
     */
    private String usedDB = PersistenceInitializer.getConfigurationValue("DBName");
    /**
     * Copies every theme font and colour the builders use into fields of this instance, so one
     * instance carries one theme. Call it once before building any part of a report. A later call
     * changes the theme for everything built afterwards. It leaves innerBody, white, black, grey,
     * linkText and the compliance fonts untouched, and these keep their fixed values.
     */
    public void setFontForPDF( PDFThemeExt thClass ) throws Exception
	{
		f0 = thClass.getFont0();
		f1 = thClass.getFont1();
		f2 = thClass.getFont2();
		f3 = thClass.getFont3();
		f4 = thClass.getFont4();
		flt = thClass.getLabelTxtFont();
		flh = thClass.getLabelHeaderFont();
		ftitle = thClass.getTitleHeaderFont();
		whiteFont = thClass.getWhiteFont();
                orangeSmallTitleFont = thClass.getOrangeSmallTitleFont();
                greySmallTitleFont = thClass.getGreySmallTitleFont();
                greySmallFont = thClass.getGreySmallFont();
                smallTitleFont = thClass.getSmallTitleFont();
		thColor = thClass.getthemeColor();
		repbg = thClass.getBgColor();
		repborder = thClass.getBorderColor();
		repborderl = thClass.getBorderLightColor();
		reptitlebg = thClass.getTitleBgColor();
		repinnertitlebg = thClass.getInnerTitleBgColor();
		replabeltxt = thClass.getLabelTxtColor();
		replabelbg = thClass.getLabelBgColor();
		themeDir = thClass.getThemeDir();
                innerTableHeader = thClass.getInnerTableHeaderColor();
	}

    /**
     * Creates a table spanning the given percentage of the page width. spA is the space after the
     * table and spB the space before it, in points. border is a Rectangle bitmask set on the
     * default cell. It therefore only affects content added through addCell with a table, phrase
     * or string, such as nested spacer tables; PdfPCell objects keep their own borders.
     */
    public com.lowagie.text.pdf.PdfPTable getPdfPTable(int coloumn, int width, int spA, int spB, int border) {
        com.lowagie.text.pdf.PdfPTable dataTable = new com.lowagie.text.pdf.PdfPTable(coloumn);
        dataTable.setSpacingAfter(spA);
        dataTable.setSpacingBefore(spB);
        dataTable.setWidthPercentage(width);
        dataTable.getDefaultCell().setBorder(border);
        return dataTable;
    }

    /**
     * Wraps content in a themed cell. A PdfPTable becomes a nested-table cell, anything else is
     * cast to Phrase (a Paragraph also passes), and null gives an empty cell. Content of any other
     * type fails with a ClassCastException. Background, border colour and border width come from
     * the arguments; padding is 2 points and content is vertically centred.
     */
    public com.lowagie.text.pdf.PdfPCell getPdfPCell(Object content, Color backRound, Color borderCol, float border) {
        com.lowagie.text.pdf.PdfPCell dataCell = null;
        if (content != null) {
            dataCell = ((content instanceof com.lowagie.text.pdf.PdfPTable))?new com.lowagie.text.pdf.PdfPCell((com.lowagie.text.pdf.PdfPTable)content)
                                            :new com.lowagie.text.pdf.PdfPCell((Phrase)content);
        }
        else {
            dataCell = new com.lowagie.text.pdf.PdfPCell();

        }
        dataCell.setBackgroundColor(backRound);

        // Every cell starts boxed on all four sides. Callers
        // that want open sides, such as the paired chart cells, must call setBorder again after
        // this method returns.
        dataCell.setBorder(Rectangle.BOX);
        dataCell.setBorderWidth(border);
        dataCell.setBorderColor(borderCol);
        dataCell.setPadding(2f);
        dataCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return dataCell;
    }

    /**
     * Same cell as the four-argument form, then its 2-point default padding is replaced on all
     * four sides by the given value.
     */
    public com.lowagie.text.pdf.PdfPCell getPdfPCell(Object content, Color backRound, Color borderCol, float border, float padding) {
        com.lowagie.text.pdf.PdfPCell dataCell = getPdfPCell(content, backRound, borderCol, border);
        dataCell.setPadding(padding);
        return dataCell;
    }

    /**
     * Builds a table with the older com.lowagie.text.Table class instead of PdfPTable. Width is a
     * percentage of the page, padding is inside each cell, and spacing is the gap between cells.
     */
    public Table getTable(int column, int width, int borderwidth, int padding, int spacing) throws Exception {
        Table table = new Table(column);
        table.setWidth(width);
        table.setBorderWidth(borderwidth);
        table.setPadding(padding);
        table.setSpacing(spacing);
        return table;
    }

    /**
     * Renders a pie chart into a one-column table: a title row, then a row holding the chart. The
     * chart is drawn at width by height pixels on background c and scaled to 80 percent. For
     * example, 300 by 200 pixels prints at 240 by 160 points.
     */
    public PdfPTable get3DPieTable( String header, DefaultPieDataset data, int width, int height, Color c) throws Exception{

        JFreeChart chart = ChartFactory.createPieChart3D( null, data, true, true, false);
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setPadding(4.0f);
        table.setWidthPercentage(100);
        // The title uses the label font on the theme's title background with a half-point border.
        PdfPCell cell = getPdfPCell( new Phrase(header, flt), reptitlebg, repborder, 0.5f );
        table.addCell(cell);

        HashMap map = new HashMap();
        map.put( "PIEDATASET", data);
        GraphUtil util = new GraphUtil();
        // processPieChart is applied with the dataset and the CONFLICT_PIE_GRAPH key before the
        // image is drawn, so whatever it changes on the chart appears in the picture.
        util.processPieChart(chart, map, "CONFLICT_PIE_GRAPH");
        java.awt.Image img = chart.createBufferedImage(width, height);
        com.lowagie.text.Image i = com.lowagie.text.Image.getInstance(img, c);
        i.scalePercent(80);
        Chunk chunk = new Chunk(i, 0, 0);
        cell = getPdfPCell( new Phrase(chunk), c, repborder, 0.5f);
        table.addCell(cell);
        return table;

    }
    /**
     * Builds the configuration changes snapshot from the GRAPH_MAP request attribute, which must
     * be present. Without a PIE_DATASET entry it returns a message paragraph. With one, it returns
     * a two-column table split 60/40: a title row spanning both columns, then a legend of changed
     * and unchanged device counts on the left and the pie chart on the right.
     */
    public Object getConfigChangedRepPieGraph( Document document, HttpServletRequest request ) throws Exception
    {
        HashMap map = (HashMap)request.getAttribute("GRAPH_MAP");
        DefaultPieDataset data = (DefaultPieDataset)map.get("PIE_DATASET");

        // Without a pie dataset only a message paragraph is returned
       if ( data != null )
       {
           JFreeChart chart = ChartFactory.createPieChart3D( null, data, true, true, false);
           PdfPTable table = new PdfPTable(2);
           int[] iw = {60,40} ;
           table.setWidths(iw);
           table.getDefaultCell().setPadding(4.0f);
           table.setWidthPercentage(100);
           // The title row spans both columns and gets 4 points of padding, double the helper's
           // default.
           PdfPCell cell = getPdfPCell( new Phrase(I18N.getMsg("jsp.report.ReportConstruction.ConfigurationChangesSnapshot", new Object[0]), flt), repbg, repborder, 0.5f );
           cell.setColspan(2);
           cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
           cell.setPadding(4.0f);
           table.addCell(cell);
           // The dataset is keyed by the localized slice labels, so it must have been built with
           // the same I18N messages. Each value must be stored as a Double for this cast, and
           // intValue drops any fraction.
           int changed = ((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Changed", new Object[0]))).intValue();
           int unChanged = ((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Unchanged", new Object[0]))).intValue();
           PdfPTable innerTable = new PdfPTable(4);
           // Legend columns are icon, label, colon and count in 5/65/5/25 proportions. Each legend
           // line adds exactly four cells so the rows stay complete.
           int[] iwidths = {5,65,5,25};
           innerTable.setWidths(iwidths);
           //-- cell for changed
           com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance( PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/changed_bg.gif");
           imgObj.scalePercent(70);
           PdfPCell icell_1 = getPdfPCell( new Phrase(new Chunk(imgObj, 0, 0)), Color.WHITE, Color.WHITE, 0f );
            PdfPCell icell_2 = getPdfPCell( new Phrase(I18N.getMsg("ncm.ReportPdfUtil.DeviceWithConfigurationChanges", new Object[0]), f0), Color.WHITE, Color.WHITE, 0f );
           PdfPCell icell_3 = getPdfPCell( new Phrase(":",f0), Color.WHITE, Color.WHITE, 0f );
           PdfPCell icell_4 = getPdfPCell( new Phrase(String.valueOf(changed),f0), Color.WHITE, Color.WHITE, 0f );

           innerTable.addCell(icell_1);
           innerTable.addCell(icell_2);
           innerTable.addCell(icell_3);
           innerTable.addCell(icell_4);

           //--- Cells for Unchanged
           imgObj = com.lowagie.text.Image.getInstance( PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/unchanged_bg.gif");
           imgObj.scalePercent(70);
           icell_1 = getPdfPCell( new Phrase(new Chunk(imgObj, 0, 0)), Color.WHITE, Color.WHITE, 0f );
            icell_2 = getPdfPCell( new Phrase(I18N.getMsg("ncm.ReportPdfUtil.DeviceWithoutConfigurationChanges", new Object[0]),f0), Color.WHITE, Color.WHITE, 0f );
           icell_3 = getPdfPCell( new Phrase(":",f0), Color.WHITE, Color.WHITE, 0f );
           icell_4 = getPdfPCell( new Phrase(String.valueOf(unChanged),f0), Color.WHITE, Color.WHITE, 0f );

           innerTable.addCell(icell_1);
           innerTable.addCell(icell_2);
           innerTable.addCell(icell_3);
           innerTable.addCell(icell_4);

           // The legend cell draws only its bottom and left sides and the chart cell only its
           // bottom and right sides. Together with the title row above they close into one frame
           // with no line between legend and chart.
           cell = getPdfPCell( innerTable, Color.WHITE, repborder, 0.5f);
           cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder( Rectangle.BOTTOM | Rectangle.LEFT);
           table.addCell(cell);

           HashMap dmap = new HashMap();
           dmap.put( "PIEDATASET", data);
           GraphUtil gutil = new GraphUtil();
           // Chart settings are applied before rasterising. The 250 by 140 pixel image at 70
           // percent prints at about 175 by 98 points, small enough for the 40 percent column.
           gutil.processPieChart( chart, dmap, "CONFIG_CHANGES_PIE_GRAPH" );
           java.awt.Image img = chart.createBufferedImage(250, 140);
           imgObj = com.lowagie.text.Image.getInstance(img,Color.WHITE);
           imgObj.scalePercent(70);
            Chunk chunk = new Chunk( imgObj, 0, 0);
            cell = getPdfPCell( new Phrase(chunk), Color.WHITE, repborder, 0.5f);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder( Rectangle.BOTTOM | Rectangle.RIGHT);
           table.addCell(cell);
          return table;
       }
       else
       { 
           return new Paragraph(I18N.getMsg("ncm.ReportPdfUtil.ConfigurationChangedDevices", new Object[0]));
       }
       
    }

    /**
     * Builds the configuration change trend snapshot: a stacked 3D bar chart from the
     * CATEGORY_DATASET entry of the GRAPH_MAP attribute, under a title row. With no dataset it
     * returns a message paragraph instead.
     */
    public Object getChangeTrendReportGraph(Document document, HttpServletRequest request) throws Exception {

        
        HashMap map = (HashMap) request.getAttribute("GRAPH_MAP");
        DefaultCategoryDataset data = (DefaultCategoryDataset) map.get("CATEGORY_DATASET");
        if (data != null) {
            JFreeChart chart = ChartFactory.createStackedBarChart3D(null, "", I18N.getMsg("ncm.ReportPdfUtil.ChangesCount", new Object[0]),
                    data, PlotOrientation.VERTICAL, true, true, false);
            PdfPTable table = new PdfPTable(1);
            table.getDefaultCell().setPadding(4f);
            table.setWidthPercentage(100);

            PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ConfigurationChangeTrendSnapshot", new Object[0]), flt), repbg, repborder, 0.5f, 4f);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);
            GraphUtil gutil = new GraphUtil();
            // The trend chart is styled with an empty option map. The 725 by 280 pixel image
            // scaled to 70 percent prints at about 507 by 196 points, close to the full page
            // width.
            gutil.processChangeTrendBarChart(chart, new HashMap());
            java.awt.Image img = chart.createBufferedImage(725, 280);
            com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance(img, Color.WHITE);
            imgObj.scalePercent(70);
            cell = getPdfPCell(new Phrase(new Chunk(imgObj, 0, 0)), white, repborder, 0.5f, 4f);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            // Left open at the top so the image cell joins the title cell above into one frame.
            cell.setBorder(Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
            table.addCell(cell);
            return table;
        } else {
            return new Paragraph(" " + I18N.getMsg("ncm.ReportPdfUtil.ConfigurationChangeTrendData", new Object[0]));
        }

    }


    /**
     * Same layout as the configuration changes snapshot, but the legend has three lines: devices
     * whose startup and running configurations conflict, devices without a conflict, and devices
     * not backed up. All three counts are read by their localized labels, so each slice must exist
     * in PIE_DATASET as a Double.
     */
    public Object getConfigConflictRepPieGraph( Document document, HttpServletRequest request ) throws Exception
    {
        HashMap map = (HashMap)request.getAttribute("GRAPH_MAP");
        DefaultPieDataset data = (DefaultPieDataset)map.get("PIE_DATASET");
        // Without a pie dataset only a message paragraph is returned
        if ( data != null )
        {
            JFreeChart chart = ChartFactory.createPieChart3D( null, data, true, true, false);
            PdfPTable table = new PdfPTable(2);
            int[] iw = {60,40} ;
            table.setWidths(iw);
            table.getDefaultCell().setPadding(4.0f);
            table.setWidthPercentage(100);
            PdfPCell cell = getPdfPCell( new Phrase(" "+I18N.getMsg("jsp.report.ReportConstruction.StartupRunning", new Object[0]), flt), repbg, repborder, 0.5f );
            cell.setColspan(2);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setPadding(4.0f);
            table.addCell(cell);
            int conflict = ((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Conflict", new Object[0]))).intValue();
            int noConflict = ((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.No_Conflict", new Object[0]))).intValue();
            int notBackedUp = ((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Not_Backed_Up", new Object[0]))).intValue();

            PdfPTable innerTable = new PdfPTable(4);
            int[] iwidths = {5,65,5,25};
            innerTable.setWidths(iwidths);
            // -- cell for Conflicts
            com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance( PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/conflict_bg.gif");
            imgObj.scalePercent(70);
            PdfPCell icell_1 = getPdfPCell( new Phrase(new Chunk(imgObj, 0, 0)), Color.WHITE, Color.WHITE, 0f );
            PdfPCell icell_2 = getPdfPCell( new Phrase(I18N.getMsg("ncm.ReportPdfUtil.DeviceWithStartup-RunningConflict", new Object[0]), f0), Color.WHITE, Color.WHITE, 0f );
            PdfPCell icell_3 = getPdfPCell( new Phrase(":",f0), Color.WHITE, Color.WHITE, 0f );
            PdfPCell icell_4 = getPdfPCell( new Phrase(String.valueOf(conflict),f0), Color.WHITE, Color.WHITE, 0f );
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);

            //--- Cells for No Conflicts
            imgObj = com.lowagie.text.Image.getInstance( PDFThemeExt.SERVER_HOME +"/webapps/ncm/images/unchanged_bg.gif");
            imgObj.scalePercent(70);
            icell_1 = getPdfPCell( new Phrase(new Chunk(imgObj, 0, 0)), Color.WHITE, Color.WHITE, 0f );
            icell_2 = getPdfPCell( new Phrase(I18N.getMsg("ncm.ReportPdfUtil.DeviceWithoutStartup-RunningConflict", new Object[0]),f0), Color.WHITE, Color.WHITE, 0f );
            icell_3 = getPdfPCell( new Phrase(":",f0), Color.WHITE, Color.WHITE, 0f );
            icell_4 = getPdfPCell( new Phrase(String.valueOf(noConflict),f0), Color.WHITE, Color.WHITE, 0f );
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);

            //--- Cells for Not Backed Up
            imgObj = com.lowagie.text.Image.getInstance( PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/changed_bg.gif");
            imgObj.scalePercent(70);
            icell_1 = getPdfPCell( new Phrase(new Chunk(imgObj, 0, 0)), Color.WHITE, Color.WHITE, 0f );
            icell_2 = getPdfPCell( new Phrase(I18N.getMsg("jsp.commonstr.DevicesNotBackedUp", new Object[0]),f0), Color.WHITE, Color.WHITE, 0f );
            icell_3 = getPdfPCell( new Phrase(":",f0), Color.WHITE, Color.WHITE, 0f );
            icell_4 = getPdfPCell( new Phrase(String.valueOf(notBackedUp),f0), Color.WHITE, Color.WHITE, 0f );
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);

            cell = getPdfPCell( innerTable, Color.WHITE, repborder, 0.5f);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder( Rectangle.BOTTOM | Rectangle.LEFT);
            table.addCell(cell);

            HashMap dmap = new HashMap();
            dmap.put( "PIEDATASET", data);
            GraphUtil gutil = new GraphUtil();
            // The chart is processed with the CONFLICT_PIE_GRAPH key, the same key get3DPieTable
            // uses.
            gutil.processPieChart( chart, dmap, "CONFLICT_PIE_GRAPH" );
            java.awt.Image img = chart.createBufferedImage(250, 140);
            imgObj = com.lowagie.text.Image.getInstance(img,Color.WHITE);
            imgObj.scalePercent(70);
            Chunk chunk = new Chunk( imgObj, 0, 0);
            cell = getPdfPCell( new Phrase(chunk), Color.WHITE, repborder, 0.5f);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder( Rectangle.BOTTOM | Rectangle.RIGHT );
            table.addCell(cell);
            return table;
        }
        else
        {
            return new Paragraph(" "+I18N.getMsg("ncm.ReportPdfUtil.Startup-RunningConflict", new Object[0]));
        }

    }

    
    /**
     * Builds the Report Details box from request attributes: the device group name or the selected
     * devices, the device names, and the time range. RESOURCEID_LIST must be a non-null list, and
     * DG_USED defaults to true when absent. The result nests an outer table, a main table with a
     * title row, and a two-column 20/80 key/value table.
     */
    public Object getReportHeaderInfo( Document document, HttpServletRequest request) throws Exception
    {
        List resourceIds = (List)request.getAttribute("RESOURCEID_LIST");
        String resourceNames = (String)request.getAttribute("RESOURCENAME_STRING");
        // An empty id list starts with the group-level no-devices message; that message survives
        // only when no device names are given.
        String noResourceMessage = ((resourceIds.size() == 0)? I18N.getMsg("ncm.ReportPdfUtil.NoDevicesFoundDeviceGroup", new Object[0]):"");
        boolean isDGUsed = true;

        Boolean dgUsedObj = (Boolean)request.getAttribute("DG_USED");
        if ( dgUsedObj != null) {
            isDGUsed = dgUsedObj.booleanValue();
        }

        String from_time = (String)request.getAttribute("FROM_TIME");
        String to_time = (String)request.getAttribute("TO_TIME");
        PdfPTable outertable =  new PdfPTable(1);
        outertable.getDefaultCell().setPadding(4.0f);
        outertable.setWidthPercentage(100);

        PdfPTable maintable =  new PdfPTable(1);
        maintable.getDefaultCell().setPadding(4.0f);
        maintable.setWidthPercentage(100);
        // The title uses the theme's inner header colour for its background and the fixed
        // innerBody colour for its border.
        PdfPCell cell = getPdfPCell( new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails", new Object[0]), flt), innerTableHeader, innerBody, 0.5f );
        cell.setPadding(4.0f);
        maintable.addCell(cell);

        // Borderless default cells. Every key/value cell below is white with a white border, so no
        // grid shows inside the box.
        PdfPTable table = getPdfPTable( 2, 100, 0, 0, Rectangle.NO_BORDER);
        int[] iw = {20,80} ;
        table.setWidths(iw);

        // Resolves the device text: non-empty names always win, otherwise the message stays. With
        // DG_USED true, an empty list and no names, it shows the group message. With DG_USED false
        // and no names, it shows the plain no-devices message whatever the list size.
        if ( resourceNames == null )
        {
            resourceNames = "";
            noResourceMessage =  (isDGUsed?noResourceMessage:  I18N.getMsg("ncm.ReportPdfUtil.NoDevicesFound", new Object[0]));
        }

        if(!resourceNames.equals(""))
        {
            noResourceMessage = "";
        }
        String value = resourceNames+noResourceMessage;

        // A group report shows two rows, the group name and its devices; a device selection shows
        // a single row.
        if(isDGUsed)
        {
            String dg_name = (String)request.getAttribute("DG_NAME");

            // Key cells are top-aligned so a long value wrapping over several lines stays level
            // with its label.
            PdfPCell dn_key = getPdfPCell( new Phrase(I18N.getMsg("jsp.commonstr.ForDeviceGroup", new Object[0]), f1), white, white, 0.5f );
            dn_key.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell dn_val = getPdfPCell( new Phrase(": "+dg_name, f1),white,white,0.5f);
            PdfPCell ass_key = getPdfPCell( new Phrase(I18N.getMsg("jsp.commonstr.AssociatedDevices", new Object[0]), f1), white, white, 0.5f );
            ass_key.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell ass_val = getPdfPCell( new Phrase(value, f1), white,white,0.5f);
            // The device list has no ": " prefix, unlike the group name value, and gets 7 points
            // of left padding instead.
            ass_val.setPaddingLeft(7f);
            table.addCell(dn_key);
            table.addCell(dn_val);
            table.addCell(ass_key);
            table.addCell(ass_val);
        }
        else  // For selected devices
        {
            PdfPCell ass_key = getPdfPCell( new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ForDevices", new Object[0]), f1), white, white, 0.5f );
            ass_key.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell ass_val = getPdfPCell( new Phrase(value, f1), white,white,0.5f);
            ass_val.setPaddingLeft(7f);
            table.addCell(ass_key);
            table.addCell(ass_val);
        }

        // The time row appears only when both FROM_TIME and TO_TIME are set; either one alone is
        // ignored.
        if ( (from_time != null) && (to_time != null) )
        {

            PdfPCell tm_key = getPdfPCell( new Phrase( I18N.getMsg("jsp.commonstr.TimeDuration", new Object[0]), f1), white, white, 0.5f);
            PdfPCell tm_val = getPdfPCell( new Phrase( ": "+from_time+"  to  "+ to_time, f1), white, white, 0.5f);

            table.addCell(tm_key);
            table.addCell(tm_val);
        }
        
        maintable.addCell(getPdfPCell(table, white, repborder, 0.5f));
        // Zero border width on the wrapper cell leaves only the inner table's border visible.
        cell = getPdfPCell(maintable, white, repborder, 0.5f);
        cell.setBorderWidth(0f);

        // An empty first row gives a small gap above the box. The outer table is returned for the
        // caller to add.
        outertable.addCell(getPdfPCell( new Phrase("", f1), white, repborder, 0f));
        outertable.addCell(cell);

        return outertable;
    }
    
    /**
     * Variant of the Report Details box for report templates that also covers scheduled runs. A
     * scheduled run rebuilds devices and time range from request parameters and stored settings.
     * An interactive run reads the same request attributes as getReportHeaderInfo. The box is
     * returned with a trailing spacer table.
     */
    public Object getReportHeaderInfoForReportTemplates(Document document, ViewContext viewCtx) throws Exception
   {
	   	HttpServletRequest request = viewCtx.getRequest();
	    DeviceChooserUtil deviceChooserUtil = DeviceChooserUtil.getInstance();
	    ReportUtil reportUtil = ReportUtil.getInstance();
	    
	    // new Boolean(String) is true only for "true" ignoring case, so a missing or malformed
	    // parameter counts as false.
	    boolean isScheduledExecution = new Boolean(request.getParameter("SCHEDULED_EXECUTION")).booleanValue();
	    boolean isDGUsedInSch = new Boolean(request.getParameter("DG_USED_SCH")).booleanValue();
	    Long reportResourceId = reportUtil.getResourceIdForReport(viewCtx);
	    // A report bound to one device, found through the view context, shows a single device row
	    // instead of group details.
	    boolean isDeviceSpecificReport = reportResourceId != null ? true : false;

	    String resourceNames = "", noResourceMessage = "", dg_name = "";
	    String from_time = null, to_time = null;
	    String timeDuration = null;
	    
	    if(isScheduledExecution){
	    	Long queryID = new Long(request.getParameter("QUERY_ID"));
	    	Long loginID = new Long(request.getParameter("CREATED_LOGIN_ID"));
	    
	    	// The ids come from the saved device query, evaluated for the login that created the
	    	// schedule. QUERY_ID and CREATED_LOGIN_ID must be numeric parameters.
	    	List resourceIdList = deviceChooserUtil.getAssociatedResourceIdsUsingSQForUser(queryID,loginID);
	    	// For scheduled runs the device-or-group choice follows DG_USED_SCH and overrides the
	    	// view-based decision above.
	    	isDeviceSpecificReport = !isDGUsedInSch;
	    	if(isDGUsedInSch){
	    		dg_name = request.getParameter("DG_NAME");
	    		noResourceMessage = resourceIdList.size() == 0 ?  I18N.getMsg("ncm.ReportPdfUtil.NoDevicesFoundDeviceGroup") : "";  // No I18N
	    	}
	    	List resourceNamesList = NCMCredentialUtil.getInstance().getResourceNames(resourceIdList);
	    	// Joins names with a comma and two spaces, with nothing after the last name. For
	    	// example, [a, b, c] gives "a,  b,  c".
	    	for(int i=0;i<resourceNamesList.size();i++)
	    	{
	    		String comma = i==resourceNamesList.size()-1 ? "" :  ",  "; // No I18N
	    		resourceNames = resourceNames + (String)resourceNamesList.get(i) + comma;
	    	}
	    	
	         String cusViewName  = reportUtil.getViewName(viewCtx);
	    	 Row dcRow = reportUtil.getViewDataCustomizationRow(cusViewName);
	    	 // The view's data customization row must exist and carry a non-null
	    	 // TIME_COMPONENT_SUPPORT flag. Only views that support a time component get a time
	    	 // row.
	    	 boolean timeComponentSupported = (Boolean)dcRow.get("TIME_COMPONENT_SUPPORT");
	    	 if(timeComponentSupported)
	    	 {
	             timeDuration = request.getParameter("TIME_DURATION");
	             if(timeDuration!=null)
	             {
	                HashMap map = new HashMap();
	            	map.put("IS_PREDEFINED",new Boolean(true));
	            	map.put("PREDEFINED_TIME",timeDuration);
	            	// The predefined duration name is turned into a string holding at least two
	            	// comma-separated epoch millisecond values, start first and end second. Each
	            	// value is formatted for display.
	            	timeDuration = ReportUtil.getInstance().getTimeDuration(map);
	            	String[] splittime=timeDuration.split(",");//No I18N
	                Date fromDate=new Date(Long.parseLong(splittime[0]));
	                Date toDate=new Date(Long.parseLong(splittime[1]));
	                from_time = NCMClientUtil.getInstance().getFormatedDateString(fromDate.getTime());
	                to_time = NCMClientUtil.getInstance().getFormatedDateString(toDate.getTime());
	             }
	    	 }
	    }else{
	    	// Interactive path: the group name matters only when the report is not tied to one
	    	// device.
	    	if(!isDeviceSpecificReport){
	    		dg_name =  (String)request.getAttribute("DG_NAME");
	    	}
	    	resourceNames =  (String)request.getAttribute("RESOURCENAME_STRING");
	    	List resourceIds = (List)request.getAttribute("RESOURCEID_LIST");
	    	// RESOURCEID_LIST must be present here, since its size decides whether the no-devices
	    	// message is shown.
	    	noResourceMessage = resourceIds.size() == 0 ?  I18N.getMsg("ncm.ReportPdfUtil.NoDevicesFoundDeviceGroup") : "";	// No I18N
	    	from_time = (String)request.getAttribute("FROM_TIME");
	    	to_time = (String)request.getAttribute("TO_TIME");
	    }
	 
	    // Outer one-column table with a zero default border, so the spacer table added at the end
	    // shows no frame.
	    PdfPTable maintable = getPdfPTable(1,100,0,0,0);
	    
	    //To Add Report Details title
	    System.out.println(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"));
	     // This title cell uses the theme background, whereas getReportHeaderInfo uses the inner
	     // header colour.
	     PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"),flt),repbg,repborder,0.5f); // No I18N
	    
	    
	    cell.setPadding(4);
	    maintable.addCell(cell);
	    
	    // Key/value table with a 20/80 split. Keys are top-aligned so long device lists wrap
	    // beside a fixed label.
	    PdfPTable table = getPdfPTable(2,100,0,0,0);
	    
	    int iw[] = { 20,80 };
	    table.setWidths(iw);
	    
	    //To Add Device Name and Device Group Name
	    if(isDeviceSpecificReport){
		    PdfPCell dn_key = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ForDevice"),f1),white,white,0.5f); // No I18N
		    	dn_key.setVerticalAlignment(Element.ALIGN_TOP);
		    	
		    PdfPCell dn_val = getPdfPCell(new Phrase(" : "+resourceNames,f1),white,white,0.5f); // No I18N
		    	dn_val.setPaddingLeft(3);
		    
		    // Leading of 1 point plus 1.2 times the font size keeps wrapped name lines evenly
		    // spaced.
		    dn_key.setLeading(1,1.2f); dn_val.setLeading(1,1.2f);
		    table.addCell(dn_key);
		    table.addCell(dn_val);
	    }else{
	     // The group's device names and the no-devices message are joined. In the scheduled path
	     // the message is only set when the id list is empty, and the names are then empty too.
	     String assvalue = resourceNames + noResourceMessage;

	    PdfPCell dn_key = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ForDeviceGroup"),f1),white,white,0.5f); // No I18N
	    	dn_key.setVerticalAlignment(Element.ALIGN_TOP);
	    PdfPCell dn_val = getPdfPCell(new Phrase(" : "+dg_name,f1),white,white,0.5f); // No I18N
		PdfPCell ass_key = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AssociatedDevices"),f1),white,white,0.5f); // No I18N
	    	ass_key.setVerticalAlignment(Element.ALIGN_TOP);
	   	PdfPCell ass_val = getPdfPCell(new Phrase(""+assvalue,f1),white,white,0.5f); // No I18N
	   	    ass_val.setPaddingLeft(7);
	   	    
	  	  ass_key.setLeading(1,1.2f);ass_val.setLeading(1,1.2f);
	    	table.addCell(dn_key);
	   	 table.addCell(dn_val);
	   	 table.addCell(ass_key);
	   	 table.addCell(ass_val);
	    }
	    //To add Time Duration
	   	    if(from_time!=null && to_time!=null)
	   	    {
	   	    	// The time range is shown only when both ends were resolved, from attributes or
	   	    	// from the scheduled duration.
	   	    	PdfPCell tm_key = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.TimeDuration"),f1),white,white,0.5f); // No I18N
	   		  PdfPCell tm_val = getPdfPCell(new Phrase(" : "+from_time+"  to  "+to_time,f1),white,white,0.5f); // No I18N

	   		  table.addCell(tm_key);
	   		table.addCell(tm_val);
	   	    
	    }
	    // The details go in a bordered cell under the title, followed by a spacer table so the
	    // next section starts lower.
	    maintable.addCell(getPdfPCell(table,white,repborder,0.5f));
	    maintable.addCell(getDummyTable());
	    return maintable;
    	
    }
/**
 * Writes the network inventory report straight into the document, one section per device that
 * GenerateNetworkInventoryReport returns for the request's device criteria. Each section has a
 * title bar with host and last backup time, general properties, chassis details, custom column
 * values when any are set, and the device's interface list from an embedded view. Each entry of
 * the report data is a HashMap with fixed keys. The method returns an empty cell because
 * everything is already in the document.
 */
public Object getNetworkInventoryReportTablePdf(ServletContext sc, ViewContext viewCtx, Object parent, Document document, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception
    {
   	HttpServletRequest request = viewCtx.getRequest();
    	GenerateNetworkInventoryReport generateNIReport = new GenerateNetworkInventoryReport();
    	Criteria criteria = null; 
    	String rt_name = (String)request.getAttribute("VIEW_TO_BE_LOADED");
    	ReportUtil reportUtil = ReportUtil.getInstance();
    	reportUtil.getConfigFileTableProperties();
    	criteria = reportUtil.getResourceCriteriaFromRequest(viewCtx);

		
		Vector tableData = generateNIReport.generateReport(criteria);
    	// The closing message is empty when devices exist. With none, the loop is skipped and only
    	// this message is printed.
    	String nodatamessage = tableData.size() == 0?  I18N.getMsg("ncm.ReportPdfUtil.NoDeviceAvailable") : ""; // No I18N
       

        com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif"); // No I18N
        imgObj.scalePercent (70f);
		// The icon phrase is built once and inserted at the front of each host name phrase.
		Phrase imgPhrase = new Phrase (new Chunk (imgObj, 0, 0));

    	for(int i=0; i< tableData.size(); i++){
    		HashMap rowData = (HashMap)tableData.elementAt(i);
			PdfPTable table = getPdfPTable(2,100,0,0,0);
			table.getDefaultCell().setPadding(25);
			String hostName = (String)rowData.get("HOSTNAME");
			String ipAddress = (String)rowData.get("IPADDRESS");
			String lastBackupDate = (String)rowData.get("LASTBACKUPDATE");
			
			String value1=(String)rowData.get("COLUMNVALUE1");
			String value2=(String)rowData.get("COLUMNVALUE2");
			String	value3=(String)rowData.get("COLUMNVALUE3");
			
			//Inserting host name and last backup header
			Phrase phrase = new Phrase(" "+hostName, flt);
			// Inserting at index 0 puts the device icon before the host name text.
			phrase.add(0, imgPhrase); 
			PdfPCell cell = getPdfPCell(phrase,repbg,repborder, 0, 4);
    		cell.setVerticalAlignment(Element.ALIGN_MIDDLE); cell.setNoWrap(true);
			table.addCell(cell);
			
			// The last backup text is right-aligned in the white header font and kept on one line.
			cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastBackupAt")+ " : "+ lastBackupDate,whiteFont),repbg,repborder, 0, 4);
    		cell.setHorizontalAlignment(Element.ALIGN_RIGHT); cell.setNoWrap(true);
			table.addCell(cell);
			
			document.add(table);
			
			// One blank cell is reused as the narrow first column of every row. addCell takes a
			// copy of the cell, so the same cell can be added many times.
			PdfPCell emptyCell = getPdfPCell(new Phrase(" ",f0),white,repborder,0);
			//GeneralProperties table information inserting
			table = getPdfPTable(5,100,0,0,0);
			// Five columns: a 2 percent indent, then label/value and label/value. Every row must
			// add five cells; the title row is the indent plus one cell spanning four columns.
			table.setWidths(new int[]{2,24,25,24,25});
			table.addCell(emptyCell);
			// Section titles span the four content columns and show only a bottom rule in the
			// theme border colour.
			cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.GeneralProperties"),orangeSmallTitleFont),white,repborder,0.5f,4);
			cell.setColspan(4);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(repborder);
			table.addCell(cell);
			table.addCell(emptyCell); 
			// Concatenating with an empty string prints a missing value as "null" instead of
			// failing.
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.IpAddress"),f3),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(""+ipAddress,f0),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.SeriesModel"),f3),white,repborder, 0, 3)); //No I18N
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("SERIES")+", "+rowData.get("MODEL"),f0),white,repborder, 0, 3)); //No I18N
			
			table.addCell(emptyCell);
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DeviceType"),f3),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("DEVICETYPE"),f0),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.OSTypeOSVersion"),f3),white,repborder, 0, 3)); // No I18N
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("OSTYPE")+", "+rowData.get("OSVERSION"),f0),white,repborder, 0, 3)); //No I18N
			
			table.addCell(emptyCell);
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.SystemLocation"),f3),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("SYSTEMLOCATION"),f0),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.report.EOSD"),f3),white,repborder, 0, 3)); // No I18N
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("ENDOFSALEDATE"),f0),white,repborder, 0, 3));
			
			table.addCell(emptyCell);
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.SystemDescription"),f3),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("SYSTEMDESCRIPTION"),f0),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.report.EOSUD"),f3),white,repborder, 0, 3)); // No I18N
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("ENDOFSUPPORTDATE"),f0),white,repborder, 0, 3));
                        
                        String eosd=(String)rowData.get("ENDOFSUPPORTDATE");
                        logger.finest("The eosd is"+eosd);
		
			// A blank row spanning all five columns separates this block from the next.
			cell = getPdfPCell(new Phrase(" ",f3),white,repborder, 0);cell.setColspan(5);
			table.addCell(cell);
			document.add(table);
			
			//Chassis details inserting
			table = getPdfPTable(5,100,0,0,0);
			table.setWidths(new int[]{2,24,25,24,25});
			table.addCell(emptyCell);
			cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ChassisDetails"),orangeSmallTitleFont),white,repborder,0.5f,4);
			cell.setColspan(4);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(repborder);
			table.addCell(cell);
			
			//Getting chassis information from the row data
			HashMap hardwareMap = (HashMap) rowData.get("HARDWARE_MAP");
			List sequenceList = (List) rowData.get("SEQUENCE_LIST");

			String macAddress = (String) rowData.get("MACADDRESS");
			String imageFile = (String) rowData.get("IMAGEFILENAME");
			String serialNo = (String) rowData.get("SERIALNUMBER");
			
			//Inserting Serial number and MACAddress
			table.addCell(emptyCell);
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.SerialNumber"),f3),white,repborder, 0, 3)); // No I18N
			table.addCell(getPdfPCell(new Phrase(""+serialNo,f0),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.MACAddress"),f3),white,repborder, 0, 3)); // No I18N
			table.addCell(getPdfPCell(new Phrase(""+macAddress,f0),white,repborder, 0, 3));
			
			//Iterating Hardware Information, keys in sequenceList
			Iterator itr = sequenceList.iterator();
			while(itr.hasNext()){
				String key = (String)itr.next();
				table.addCell(emptyCell);
				table.addCell(getPdfPCell(new Phrase(key,f3),white,repborder, 0, 3));
				
				
				table.addCell(getPdfPCell(new Phrase(" "+hardwareMap.get(key),f0),white,repborder, 0, 3));
				if(itr.hasNext()){
					key=(String)itr.next();
					table.addCell(getPdfPCell(new Phrase(key,f3),white,repborder, 0, 3));
					table.addCell(getPdfPCell(new Phrase(""+hardwareMap.get(key),f0),white,repborder, 0, 3));
				}else{
					table.addCell(emptyCell);
					table.addCell(emptyCell);
				}
			}
			
			//Inserting Image File Names
			table.addCell(emptyCell);
			
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ImageFileName"),f3),white,repborder, 0, 3)); // No I18N
			// The image file name spans the remaining three columns, completing the five-cell row.
			cell = getPdfPCell(new Phrase(""+imageFile,f0),white,repborder, 0, 3);cell.setColspan(3);
			table.addCell(cell);
			
			cell = getPdfPCell(new Phrase(" ",f3),white,repborder,0);cell.setColspan(5);
			table.addCell(cell);
			
			document.add(table);
			
			// Custom column labels come from NCMCustomColumnDetails. "[NA]" there, or no row at
			// all, means no label was set, and the default localized label is used.
			DataObject cusDobj=NCMServerUtil.getCustomColumnDetails();
        		boolean  flag=false, flag1=false, flag2=false;
        		String colName1 = "[NA]",colName2 ="[NA]",colName3 = "[NA]";
        		if(!cusDobj.isEmpty())
        		{
        			colName1 = (String)cusDobj.getFirstValue("NCMCustomColumnDetails","COLUMNNAME1");
        			colName2 = (String)cusDobj.getFirstValue("NCMCustomColumnDetails","COLUMNNAME2");
        			colName3 = (String)cusDobj.getFirstValue("NCMCustomColumnDetails","COLUMNNAME3");
        		}
        		if("[NA]".equalsIgnoreCase(colName1))
				 {
				 	colName1 =  I18N.getMsg("ncm.CustomColumn1");
				 }
				if("[NA]".equalsIgnoreCase(colName2))
				 {
				 	colName2 =  I18N.getMsg("ncm.CustomColumn2");
				 }
				if("[NA]".equalsIgnoreCase(colName3))
				 {
				 	colName3 =  I18N.getMsg("ncm.CustomColumn3");
				 }
			  
			// A value of "[NA]" in any case means unset. The section is printed when at least one
			// of the three values differs from it, and a null value also differs.
			if(!"[NA]".equalsIgnoreCase(value1))
				{
		 			flag=true;
			 	}
			   if(!"[NA]".equalsIgnoreCase(value2))
				{
		 			flag1=true;
			 	}
			   if(!"[NA]".equalsIgnoreCase(value3))
				{
		 			flag2=true;
			 	}	
			  if(flag||flag1||flag2)
		 	{
		 		table = getPdfPTable(5,100,0,0,0);
		 		table.setWidths(new int[]{2,24,25,24,25});
				
				table.addCell(emptyCell);
            			//Column Details details inserting
					cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.customColumnDetails"),orangeSmallTitleFont),white,repborder,0.5f,4);
						cell.setColspan(4);
						cell.setBorder(Rectangle.BOTTOM);
						cell.setBorderColorBottom(repborder);
						table.addCell(cell);
				
							table.addCell(emptyCell);
							// Labels go through I18N again, so a custom name that is also a
							// message key is shown translated.
							table.addCell(getPdfPCell(new Phrase(I18N.getMsg(colName1),f3),white,repborder, 0, 3));
							table.addCell(getPdfPCell(new Phrase(""+value1,f0),white,repborder, 0, 3));
							table.addCell(getPdfPCell(new Phrase(I18N.getMsg(colName2),f3),white,repborder, 0, 3));
							table.addCell(getPdfPCell(new Phrase(""+value2,f0),white,repborder, 0, 3));
							table.addCell(emptyCell);
							table.addCell(getPdfPCell(new Phrase(I18N.getMsg(colName3),f3),white,repborder, 0, 3));
							table.addCell(getPdfPCell(new Phrase(""+value3,f0),white,repborder, 0, 3));
							
							cell = getPdfPCell(new Phrase(" ",f3),white,repborder,0);cell.setColspan(5);
							table.addCell(cell);
				document.add(table);
			}	 
			// A 2/98 table puts the Interface Details title behind the same narrow indent, with 5
			// points of space after it.
			table = getPdfPTable(2,100,0,0,0);
			table.setWidths(new int[]{2,98});
			table.addCell(emptyCell);
			table.setSpacingAfter(5);
			
			//Interface details inserting
			cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.InterfaceDetails"),orangeSmallTitleFont),white,repborder,0.5f,4);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(repborder);
			table.addCell(cell);
			
			document.add(table);
			// The interface list is rendered by the NCMDeviceInterfacesHomeView view through a
			// synthetic request whose only parameter is this device's RESOURCEID as a string.
			// PDFUtil.includeView draws it into the same document at the current position, so the
			// order of document.add calls sets the page order. RESOURCEID in the report data must
			// be a Long.
			HashMap parameterMap = new HashMap();
			parameterMap.put("RESOURCEID", ((Long)rowData.get("RESOURCEID")).toString());
			HttpReqWrapper requestWrapper = new HttpReqWrapper("/", parameterMap, new HashMap());
			ViewContext interfaceCtx = ViewContext.getViewContext("NCMDeviceInterfacesHomeView", requestWrapper);//No I18N
			interfaceCtx.setRenderType(3);
			PDFUtil.includeView(sc, interfaceCtx, parent, document, pdfWriter, theme, boxType,false);
			document.add(getDummyTable());
			
			
    	}
    	// Added after all devices, so the no-data message shows only when the loop printed
    	// nothing.
    	document.add(getBottomTable(nodatamessage));
	
	return getPdfPCell(new Phrase(""),white,white,0);
    }

/**
 * Adds only the Report Details box to the document and returns null. It does not call
 * getNetworkInventoryReportTablePdf.
 */
public Object getNetworkInventoryReportTablePdfWithHeader(Document document, ViewContext viewCtx) throws Exception
{
	 	HttpServletRequest request = viewCtx.getRequest();
	    PdfPTable header = (PdfPTable)getReportHeaderInfo(document,request);
	    document.add(header);
	    return null;
}

/**
 * Adds the Report Details box, then writes the configuration changes body and returns its result.
 */
public Object getConfigChangesReportTablePdfWithHeader(Document document, ViewContext viewCtx) throws Exception
{
	 	HttpServletRequest request = viewCtx.getRequest();
	    PdfPTable header = (PdfPTable)getReportHeaderInfo(document,request);
	    document.add(header);
	    return getConfigChangesReportTablePdf(document, viewCtx);
}
	
	/**
	 * Writes the configuration changes report into the document. For each requested device it
	 * fetches the config file versions in the time window. Each version above 1 is compared with
	 * the version numbered one lower of the same file, giving a device header, side-by-side
	 * version details and, unless disabled, a line-by-line diff. Devices with no versions in range
	 * are skipped, and when no pair is printed a no-data message closes the report.
	 */
	public Object getConfigChangesReportTablePdf(Document document,ViewContext viewCtx) throws Exception
	{
		long startTime = System.currentTimeMillis();
		long timeTaken = 0;
		
		HttpServletRequest request = viewCtx.getRequest(); 

		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

		String rt_name = (String) request.getAttribute("VIEW_TO_BE_LOADED");
		ReportUtil reportUtil = ReportUtil.getInstance();
		// Properties of the configuration file table are needed to build the time criteria below.
		Properties prop = reportUtil.getConfigFileTableProperties();
		
		// The resource criteria's value must be a Long array of device ids. It is read back below
		// and queried one device at a time.
		Criteria resourceCriteria = reportUtil.getResourceCriteriaFromRequest(viewCtx);
		Criteria timeCriteria = reportUtil.getTimeCriteriaFromRequest(viewCtx,prop);

		// FROM_CONFLICT_PDF only changes the section title; the body is the same either way.
		Boolean fromConflictPDF = (Boolean)request.getAttribute( "FROM_CONFLICT_PDF" );	
		if (fromConflictPDF != null && fromConflictPDF) {
			document.add(this.getHeaderTable(I18N.getMsg("jsp.report.ReportConstruction.ConfigurationChangeTrendDetails")));
		}
		else {
			document.add(this.getHeaderTable(I18N.getMsg("jsp.report.ReportConstruction.DevicesWithConfig")));
		}

		com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif");
		img.scalePercent(70f);
		Phrase imgPhrase = new Phrase(new Chunk(img ,0f ,0f));	
		
		// Only VERSION_ID and VERSION_NO are selected from NCMVersion. That is why each version
		// row is fetched again in full before its timestamp, change type and contents are read.
		SelectQueryImpl queryImpl = new SelectQueryImpl(new com.adventnet.ds.query.Table("NCMVersion"));
		queryImpl.addSelectColumn(new Column("NCMVersion","VERSION_ID"));
		Column versionNoColumn = new Column("NCMVersion","VERSION_NO");	
		queryImpl.addSelectColumn(versionNoColumn);
		queryImpl.addSelectColumn(new Column("NCMConfigFileVersion","*"));
		Column fileIdColumn = new Column("NCMConfigFile","FILE_ID");
		queryImpl.addSelectColumn(fileIdColumn);
		queryImpl.addSelectColumn(new Column("NCMConfigFile","FILE_TYPE"));
		Column resourceColumn = new Column("Resources","RESOURCEID");
		queryImpl.addSelectColumn(resourceColumn);
		queryImpl.addSelectColumn(new Column("Resources","RESOURCENAME"));
		queryImpl.addSelectColumn(new Column("NCMResource","*"));

		// Inner joins drop versions whose file or device links are missing. ReportUtils then adds
		// the IP address, device template, personality and vendor tables that the header rows
		// read.
		queryImpl.addJoin(new Join("NCMVersion","NCMConfigFileVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN));
  		queryImpl.addJoin(new Join("NCMConfigFileVersion","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN));
  		queryImpl.addJoin(new Join("NCMConfigFileVersion","NCMResourceConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN));
	 	
		queryImpl.addJoin(new Join("NCMResourceConfigFile","Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("Resources","NCMResource",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));

		ReportUtils reportUtils = ReportUtils.getInstance();
		VersionUtils.getInstance();
		reportUtils.getResourceIpAddress(queryImpl);
		reportUtils.joinResourcesWithDeviceTemplate(queryImpl);
		reportUtils.getDevicePersonality(queryImpl);
		reportUtils.getDeviceVendor(queryImpl);
	
		// Sorted by device, then file, then version number descending, so each file's newest
		// version comes first.
		SortColumn sortColumn = new SortColumn(resourceColumn,true);
		queryImpl.addSortColumn(sortColumn);
		sortColumn = new SortColumn(fileIdColumn,true);
		queryImpl.addSortColumn(sortColumn);
		sortColumn = new SortColumn(versionNoColumn,false);
		queryImpl.addSortColumn(sortColumn);

		Long[] resourceIdArray = (Long[])resourceCriteria.getValue();
		
		// Tables that make up one version's slice of the result, used to reach the config file row
		// for that version.
		List list = new ArrayList();
		list.add("NCMVersion");
		list.add("NCMConfigFileVersion");
		list.add("NCMConfigFile");
		
		boolean containsData = false;
		
		for (int i=0 ; i<resourceIdArray.length ; i++)
		{
			// Each device is queried on its own, with its id combined with the time criteria. The
			// same query object is reused and only its criteria are replaced.
			Criteria newReportCriteria = new Criteria(new Column("Resources","RESOURCEID"),resourceIdArray[i],QueryConstants.EQUAL);
			newReportCriteria = newReportCriteria.and(timeCriteria);
		
			queryImpl.setCriteria(newReportCriteria);
			
			long startTime1 = System.currentTimeMillis();

			DataObject dObj = persistence.get(queryImpl);

			timeTaken = System.currentTimeMillis() - startTime1;
			logger.log(Level.FINEST, "Time taken to fetch version info for the resourceid="+resourceIdArray[i]+" is "+timeTaken+" ms");
			
			HashMap versionContentMap = new HashMap();
			
			// A result without NCMVersion rows means this device has no versions in the window.
			if (dObj.containsTable("NCMVersion"))
			{
				// Device details come from the first row of each table, since every row of this
				// result belongs to the same device.
				String ipAddress = (String)dObj.getFirstValue("IPv4Address","ADDRESS");
				String hostName = (String)dObj.getFirstValue("Resources","RESOURCENAME");
				Long resourceId = (Long)dObj.getFirstValue("Resources","RESOURCEID");
				String deviceType = (String)dObj.getFirstValue("NCMPersonality","PERSONALITYNAME");
				String model = (String)dObj.getFirstValue("NCMResource","MODEL");
				String make = (String)dObj.getFirstValue("NCMVendor","VENDORNAME");

				Iterator itr = dObj.getRows("NCMVersion");
				
				while (itr.hasNext())
				{
					Row maxVerRow = (Row)itr.next();					
					Long versionId = (Long)maxVerRow.get("VERSION_ID");
					int versionNo = ((Integer)maxVerRow.get("VERSION_NO")).intValue();
					// Version 1 has no earlier version to compare with.
					if(versionNo==1)
					{
						continue;
					}
					
					// MAX_VER_ROW holds a fully fetched version row. When the walk reaches that
					// same version id, the held row is reused instead of being fetched again.
					Row tempMaxVerRow = (Row)versionContentMap.get("MAX_VER_ROW");
					boolean fetchMaxInfo = true;
					if(tempMaxVerRow!=null)
					{
						Long maxVerID = (Long)tempMaxVerRow.get("VERSION_ID");
						
						if(versionId.longValue()==maxVerID.longValue())
						{
							fetchMaxInfo = false;
							maxVerRow = tempMaxVerRow;
						}
					}
					if(fetchMaxInfo)
					{
						// Fetches the full NCMVersion row by its key, replacing the partial row
						// from the joined query.
						maxVerRow = persistence.get("NCMVersion", maxVerRow).getRow("NCMVersion");
					}	
					String newVersion = versionNo+"";
					String prevVersion = (versionNo-1)+"";
					// Picks this version's config file through the version, file-version and file
					// tables in the list.
					DataObject subDO = dObj.getDataObject(list,maxVerRow);
					Row configFileRow = subDO.getFirstRow("NCMConfigFile");
					Object fileID = configFileRow.get("FILE_ID");

					//construct the query to get the min version;
					SelectQuery sq = new SelectQueryImpl(new com.adventnet.ds.query.Table("NCMVersion"));
					sq.addSelectColumn(new Column("NCMVersion","*"));
					sq.addJoin(new Join("NCMVersion","NCMConfigFileVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN));
					Criteria prevVerCri = new Criteria(new Column("NCMVersion","VERSION_NO"),new Integer(prevVersion),QueryConstants.EQUAL);
					prevVerCri = prevVerCri.and(new Criteria(new Column("NCMConfigFileVersion","FILE_ID"),fileID,QueryConstants.EQUAL));
					sq.setCriteria(prevVerCri);
					
					Row minVerRow = persistence.get(sq).getRow("NCMVersion");
					if(minVerRow==null)
					{
						continue;
					}

					int maxchangeType = ((Integer)maxVerRow.get("CHANGE_TYPE")).intValue();
					int minchangeType = ((Integer)minVerRow.get("CHANGE_TYPE")).intValue();

					// A change type of 0 is treated as authorized and any other value as
					// unauthorized, for each version separately.
					boolean isPrevAuthorized = minchangeType==0;
					boolean isNewAuthorized = maxchangeType==0;
						
					//New Version Info
					String nvCapturedTime = NCMClientUtil.getInstance().getFormatedDateString(((java.sql.Timestamp)maxVerRow.get("TIMESTAMP")).getTime());
					String nvUserName = (String)maxVerRow.get("CHANGED_BY");
					String nvAnnotation = (String)maxVerRow.get("ANNOTATION");
					String configType = (String)configFileRow.get("FILE_TYPE");
					String nvapprovedBy = (String)maxVerRow.get("APPROVED_BY");
					String nvcomments = (String)maxVerRow.get("COMMENTS");
					InputStream inputStream = (InputStream)maxVerRow.get("FILE_CONTENTS");
					// Reads the whole content stream into bytes for the diff.
					byte[] modContents = VersionUtils.getByteArrayFromStream(inputStream);
					// On MySQL the stream is rewound after reading, so a row reused from
					// MAX_VER_ROW can be read again from the start.
					if(usedDB.equals("mysql")){
						inputStream.reset();
					}
					// Set as soon as one version pair is going to be printed, which turns off the
					// closing no-data message.
					containsData = true;
					//Prev Version Info
					String pvCapturedTime = NCMClientUtil.getInstance().getFormatedDateString(((java.sql.Timestamp)minVerRow.get("TIMESTAMP")).getTime());
					String pvUserName = (String)minVerRow.get("CHANGED_BY");
					String pvAnnotation = (String)minVerRow.get("ANNOTATION");
					inputStream = (InputStream)minVerRow.get("FILE_CONTENTS");
					String pvapprovedBy = (String)minVerRow.get("APPROVED_BY");
					String pvcomments = (String)minVerRow.get("COMMENTS");
					byte[] orgContents = VersionUtils.getByteArrayFromStream(inputStream);
					if(usedDB.equals("mysql")){
						inputStream.reset();
						// The older row is stored as MAX_VER_ROW. When the descending loop next
						// reaches that version, the row already fetched is reused.
						versionContentMap.put( "MAX_VER_ROW",minVerRow );
					}

					// The older version goes first and the newer second, and both sides are parsed
					// with the same device personality. The returned vectors firstFile,
					// secondFile, firstDiff, secondDiff and showStatus are read with the same
					// index.
					HashMap diff = VersionUtils.getDiff(orgContents,modContents,deviceType,deviceType);
					diff = VersionUtils.getContextSpecificDiff(diff,deviceType);
					Vector originalContents = (Vector) diff.get("firstFile");
					Vector modifiedContents = (Vector) diff.get("secondFile");
					Vector firstDiff = (Vector) diff.get("firstDiff");
					Vector secondDiff = (Vector) diff.get("secondDiff");
					Vector showStatus = (Vector) diff.get("showStatus");
				
					// Colon separator cell shared by the detail tables. Its bottom padding is
					// changed between additions, which works because addCell copies the cell.
					PdfPCell spaceCell = this.getPdfPCell(new Phrase(" : ",f0),repinnertitlebg,innerBody,0f,0f);
					// Title bar: host name with icon on the left (75), authorization state on the
					// right (25).
					PdfPTable table = this.getPdfPTable(2,100,0,0,0);
					table.setWidths(new int[]{75,25});
					table.getDefaultCell().setPadding(25f);

					//DEVICE DETAILS
					com.lowagie.text.Phrase phrase = new Phrase(" "+hostName,this.flt);
					phrase.add(0,imgPhrase);
					PdfPCell innerHeadCell = this.getPdfPCell(phrase,innerTableHeader ,innerTableHeader ,0.5f,4f);
					innerHeadCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					innerHeadCell.setNoWrap(true);
					table.addCell(innerHeadCell);
					
					PdfPTable imgTable = this.getPdfPTable(2,100,0,0,0);
					imgTable.setWidths(new int[]{10,90});
					
					com.lowagie.text.Image imgObj = null;
					// The authorization label and icon follow only the newer version's change
					// type.
					String authStr =  I18N.getMsg("ncm.ReportPdfUtil.AuthorizedChanges");
					if(isNewAuthorized)
					{
						imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/authorized_change_ico.gif");
					}
					else
					{
						authStr = I18N.getMsg("ncm.ReportPdfUtil.UnauthorizedChanges");
						imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/unauthorized_change_ico.gif");							
					}						
					imgObj.scalePercent(70f);
					innerHeadCell = this.getPdfPCell(new Phrase(new Chunk(imgObj ,0f ,0f)),Color.WHITE,Color.WHITE,0f);
					innerHeadCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					innerHeadCell.setBackgroundColor(innerTableHeader);
					imgTable.addCell(innerHeadCell);
					imgTable.addCell(this.getPdfPCell(new Phrase(authStr,this.whiteFont),innerTableHeader ,innerTableHeader ,0f));
					// The icon and label sit in their own 10/90 table, which is wrapped in a
					// right-aligned cell with the header background.
					innerHeadCell = new PdfPCell(imgTable);
					innerHeadCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					innerHeadCell.setBackgroundColor(innerTableHeader);
					table.addCell(innerHeadCell);

					//DEVICE DETAILS
					PdfPTable table2 = this.getPdfPTable(6,100,0,0,0);
					int t2w[]={14,1,35,14,1,35};
					table2.setWidths(t2w);
					table2.setHorizontalAlignment(Element.ALIGN_CENTER);

					PdfPCell t2c1 = this.getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.DeviceType"),f0),repinnertitlebg,innerBody,0f,4f);
					PdfPCell t2c2 = this.getPdfPCell(new Phrase(deviceType,f0),repinnertitlebg,innerBody,0f,4f);
					PdfPCell t2c3 = this.getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.Vendor"),f0),repinnertitlebg,innerBody,0f,4f);
					PdfPCell t2c4 = this.getPdfPCell(new Phrase(make,f0),repinnertitlebg,innerBody,0f,4f);
					PdfPCell t2c5 = this.getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.Model"),f0),repinnertitlebg,innerBody,0f,4f);
					t2c5.setPaddingBottom(8f);
					PdfPCell t2c6 = this.getPdfPCell(new Phrase(model,f0),repinnertitlebg,innerBody,0f,4f);					
					t2c6.setPaddingBottom(8f);
					PdfPCell t2c7 = this.getPdfPCell(new Phrase(" "+ I18N.getMsg("ncm.ReportPdfUtil.ConfigType"),f0),repinnertitlebg,innerBody,0f,4f);
					t2c7.setPaddingBottom(8f);
					PdfPCell t2c8 = this.getPdfPCell(new Phrase(configType,f0),repinnertitlebg,innerBody,0f,4f);
					t2c8.setPaddingBottom(8f);
				
					table2.addCell(t2c1);table2.addCell(spaceCell);table2.addCell(t2c2);table2.addCell(t2c3);
					// The extra bottom padding applies only to colon cells added after this point,
					// that is the second row, matching t2c5 to t2c8.
					table2.addCell(spaceCell);spaceCell.setPaddingBottom(4f);table2.addCell(t2c4);table2.addCell(t2c5);table2.addCell(spaceCell);
					table2.addCell(t2c6);table2.addCell(t2c7);table2.addCell(spaceCell);table2.addCell(t2c8);
					
					PdfPCell cell = new PdfPCell(table2);
					cell.setColspan(2);
					table.addCell(cell);
			
					document.add(table);
					// Restores zero bottom padding before the colon cell is reused in the version
					// table.
					spaceCell.setPaddingBottom(0f);

					// Version Details title in a fixed colour, followed by an empty row that adds
					// space under it.
					PdfPTable header = this.getPdfPTable(1,100,0,0,0);
					header.getDefaultCell().setPadding(25f);
					Font innerHeaerFont = new Font(Font.HELVETICA,10f,Font.BOLD,new Color(0xf26522)); 
					PdfPCell headcell = this.getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.VersionDetails"),innerHeaerFont),white,repborder,0f);
					headcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					headcell.setHorizontalAlignment(Element.ALIGN_LEFT);
					headcell.setBorderWidth(0);
					headcell.setPaddingTop(4f);
					header.addCell(headcell);
			
					imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/login_mid.gif");
					imgObj.scalePercent(100f);
					headcell = new PdfPCell(imgObj);
					headcell.setBorderWidth(0f);
					headcell.setVerticalAlignment(Element.ALIGN_TOP);				
					header.addCell(this.getPdfPCell(new Phrase("",f0),white,repborder,0f));
					document.add(header);

					// Version table at 98 percent width: the left half for the older version and
					// the right half for the newer, each label/colon/value (16/1/33). Left value
					// cells draw only a right border, which forms the divider between the halves.
					PdfPTable table3 = this.getPdfPTable(6,98,0,0,0);
					int t3w[]={16,1,33,16,1,33};
					table3.setWidths(t3w);
					table3.setHorizontalAlignment(Element.ALIGN_CENTER);
		
					// Header row: each half spans three columns and is titled with its version
					// number.
					PdfPCell t3c1 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Version-")+prevVersion,this.smallTitleFont),innerBody,innerBody,0.5f,5f);
					t3c1.setColspan(3);t3c1.setBorder(Rectangle.RIGHT);
					PdfPCell t3c2 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Version-")+newVersion,this.smallTitleFont),innerBody,innerBody,0f,5f);
					t3c2.setColspan(3);
					table3.addCell(t3c1);table3.addCell(t3c2);

					t3c1 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.BackedupOn"),f0),repinnertitlebg,innerBody,0f,4f);
					t3c2 = this.getPdfPCell(new Phrase(pvCapturedTime,f0),repinnertitlebg,innerBody,0.5f,4f);
					t3c2.setBorder(Rectangle.RIGHT);
					PdfPCell t3c3 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.BackedupOn"),f0),repinnertitlebg,innerBody,0f,4f);
					PdfPCell t3c4 = this.getPdfPCell(new Phrase(nvCapturedTime,f0),repinnertitlebg,innerBody,0f,4f);
					
					table3.addCell(t3c1);table3.addCell(spaceCell);table3.addCell(t3c2);
					table3.addCell(t3c3);table3.addCell(spaceCell);table3.addCell(t3c4);
				
					t3c1 = this.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ChangedBy"),f0),repinnertitlebg,innerBody,0f,4f);
					t3c2 = this.getPdfPCell(new Phrase(pvUserName,f0),repinnertitlebg,innerBody,0.5f,4f);
					t3c2.setBorder(Rectangle.RIGHT);
					t3c3 = this.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ChangedBy"),f0),repinnertitlebg,innerBody,0f,4f);
					t3c4 = this.getPdfPCell(new Phrase(nvUserName,f0),repinnertitlebg,innerBody,0f,4f);
					
					table3.addCell(t3c1);table3.addCell(spaceCell);table3.addCell(t3c2);
					table3.addCell(t3c3);table3.addCell(spaceCell);table3.addCell(t3c4);

					t3c1 = this.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.Annotation"),f0),repinnertitlebg,innerBody,0f,4f);
					t3c2 = this.getPdfPCell(new Phrase(pvAnnotation,f0),repinnertitlebg,innerBody,0.5f,4f);
					t3c2.setBorder(Rectangle.RIGHT);
					t3c3 = this.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.Annotation"),f0),repinnertitlebg,innerBody,0f,4f);
					t3c4 = this.getPdfPCell(new Phrase(nvAnnotation,f0),repinnertitlebg,innerBody,0f,4f);

					table3.addCell(t3c1);table3.addCell(spaceCell);table3.addCell(t3c2);
					table3.addCell(t3c3);table3.addCell(spaceCell);table3.addCell(t3c4);
				
					t3c1 = this.getPdfPCell(new Phrase(getDisplayString(isPrevAuthorized,false),f0),repinnertitlebg,innerBody,0f,4f);
					t3c2 = this.getPdfPCell(new Phrase(pvapprovedBy,f0),repinnertitlebg,innerBody,0.5f,4f);
					t3c2.setBorder(Rectangle.RIGHT);
					// An authorized version whose APPROVED_BY is the literal "Not Available" is
					// shown as approved by the system.
					if(isPrevAuthorized && pvapprovedBy.equals("Not Available"))
					{
						t3c2 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.System"),f0),repinnertitlebg,innerBody,0.5f,4f);
						t3c2.setBorder(Rectangle.RIGHT);						
					}
					t3c3 = this.getPdfPCell(new Phrase(getDisplayString(isNewAuthorized,false),f0),repinnertitlebg,innerBody,0f,4f);
					t3c4 = this.getPdfPCell(new Phrase(nvapprovedBy,f0),repinnertitlebg,innerBody,0f,4f);
					if(isNewAuthorized && nvapprovedBy.equals("Not Available"))
					{
						t3c4 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.System"),f0),repinnertitlebg,innerBody,0f,4f);						
					}
					table3.addCell(t3c1);table3.addCell(spaceCell);table3.addCell(t3c2);
					table3.addCell(t3c3);table3.addCell(spaceCell);table3.addCell(t3c4);
				
					t3c1 = this.getPdfPCell(new Phrase(getDisplayString(isPrevAuthorized,true),f0),repinnertitlebg,innerBody,0f,4f);
					// Stored comments always win. Without comments, authorized versions show the
					// system comment text and unauthorized ones show Not Available.
					if(pvcomments!=null)
					{
						t3c2 = this.getPdfPCell(new Phrase(pvcomments,f0),repinnertitlebg,innerBody,0.5f,4f);
					}
					else if(isPrevAuthorized && pvcomments==null)
					{
						t3c2 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.SystemComments"),f0),repinnertitlebg,innerBody,0.5f,4f);
					}
					else
					{
						t3c2 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.NotAvailable"),f0),repinnertitlebg,innerBody,0.5f,4f);
					}
					t3c2.setBorder(Rectangle.RIGHT);
					t3c3 = this.getPdfPCell(new Phrase(getDisplayString(isNewAuthorized,true),f0),repinnertitlebg,innerBody,0f,4f);
					if(nvcomments!=null)
					{
						t3c4 = this.getPdfPCell(new Phrase(nvcomments,f0),repinnertitlebg,innerBody,0f,4f);
					}
					else if(isNewAuthorized && nvcomments==null)
					{
						t3c4 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.SystemComments"),f0),repinnertitlebg,innerBody,0f,4f);						
					}
					else
					{
						t3c4 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.NotAvailable"),f0),repinnertitlebg,innerBody,0f,4f);												
					}
					table3.addCell(t3c1);table3.addCell(spaceCell);table3.addCell(t3c2);
					table3.addCell(t3c3);table3.addCell(spaceCell);table3.addCell(t3c4);

					document.add(table3);
					// Two spacer tables separate the details from the diff section.
					document.add(this.getDummyTable());
					document.add(this.getDummyTable());
					
					// The diff table is printed only while the INCLUDE_CONFIG_CHANGES_DIFF system
					// property is unset. Any value, even "false", leaves it out.
					String changeDiff = System.getProperty("INCLUDE_CONFIG_CHANGES_DIFF");
					if(changeDiff==null)
					{
						header = this.getPdfPTable(1,100,0,0,0);
						header.getDefaultCell().setPadding(25f);
						headcell = this.getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.VersionDifferences"),innerHeaerFont),white,repborder,0f);
						headcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						headcell.setHorizontalAlignment(Element.ALIGN_LEFT);
						headcell.setBorderWidth(0);
						headcell.setPaddingTop(8f);
						header.addCell(headcell);
				
						imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/login_mid.gif");
						imgObj.scalePercent(100f);
						headcell = new PdfPCell(imgObj);
						headcell.setBorderWidth(0f);
						headcell.setVerticalAlignment(Element.ALIGN_TOP);				
						header.addCell(this.getPdfPCell(new Phrase("",this.smallTitleFont),white,repborder,0f));
						document.add(header);
					
						// Diff table: line position (6), older version (47), newer version (47).
						PdfPTable table4 = this.getPdfPTable(3,98,0,0,0);
						int t4w[]={6,47,47};
						table4.setWidths(t4w);
						table4.getDefaultCell().setPadding(25f);
						table4.setHorizontalAlignment(Element.ALIGN_CENTER);

						String oldver = I18N.getMsg("ncm.ReportPdfUtil.Version-")+prevVersion;
						String newver = I18N.getMsg("ncm.ReportPdfUtil.Version-")+newVersion;
						PdfPCell t4c1 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Line"),this.smallTitleFont),repinnertitlebg ,innerBody,0.5f,4f);
						PdfPCell t4c2 = this.getPdfPCell(new Phrase(oldver,this.smallTitleFont),repinnertitlebg ,innerBody,0.5f,4f);
						PdfPCell t4c3 = this.getPdfPCell(new Phrase(newver,this.smallTitleFont),repinnertitlebg ,innerBody,0.5f,4f);
						t4c1.setHorizontalAlignment(Element.ALIGN_CENTER);t4c2.setHorizontalAlignment(Element.ALIGN_CENTER);t4c3.setHorizontalAlignment(Element.ALIGN_CENTER);

						table4.addCell(t4c1);table4.addCell(t4c2);table4.addCell(t4c3);
						
						String showData = null;
						// Only positions whose showStatus entry is longer than two characters are
						// printed. The line number is the position in the aligned vectors plus
						// one, which need not match the line in either file.
						for(int j=0;j<showStatus.size();j++)
						{
							
							showData = (String)showStatus.get(j);
							if(showData.length()>2)
							{
								String value1 = (String) firstDiff.elementAt(j);
								// Each side is coloured from its own diff marker through
								// getBackgroundColor.
								Color c1Color = this.getBackgroundColor(value1);
								String value2 = (String) secondDiff.elementAt(j);
								Color c2Color = this.getBackgroundColor(value2);
								String c1content = (String) originalContents.elementAt(j);
								String c2content = (String) modifiedContents.elementAt(j);
								String lineno = String.valueOf(j+1);
		
								PdfPCell t4cz = this.getPdfPCell(new Phrase(lineno,this.f1),white ,innerBody,0.5f,3f);
								PdfPCell t4cx = this.getPdfPCell(new Phrase(c1content,this.f0),c1Color,innerBody,0.5f,3f);
								PdfPCell t4cy = this.getPdfPCell(new Phrase(c2content,this.f0),c2Color,innerBody,0.5f,3f);
								
								table4.addCell(t4cz);table4.addCell(t4cx);table4.addCell(t4cy);																	
							}
						}						
						document.add(table4);
					}
					document.add(this.getDummyTable());
					document.add(this.getDummyTable());	
				}
			}
		}

		// Empty when any pair was printed; otherwise it tells the reader that no devices had
		// configuration changes.
		String nodatamessage = containsData ? "":I18N.getMsg("ncm.ReportPdfUtil.DevicesWithConfiguration");
		document.add(getBottomTable(nodatamessage));		
		
		timeTaken = System.currentTimeMillis() - startTime;
		logger.log(Level.FINEST, "Time taken to create ConfigChangesReport PDF is "+timeTaken+" ms");
		
		// Content is already in the document; the empty cell only fills the Object return.
		return this.getPdfPCell(new Phrase(""),white,white,0f);		
	}

	/**
	 * Picks the label for the approval row (isComments false) or the comments row (isComments
	 * true), each in its authorized or unauthorized wording.
	 */
	public String getDisplayString(boolean isAuthorized, boolean isComments) throws Exception
	{
		String result = "";
		if(isAuthorized && isComments)
		{
			result = I18N.getMsg("ncm.ReportPdfUtil.AuthorizedComments");
		}
		else if(isAuthorized && !isComments)
		{
			result = I18N.getMsg("ncm.ReportPdfUtil.AuthorizedBy");
		}
		else if(!isAuthorized && isComments)
		{
			result = I18N.getMsg("ncm.ReportPdfUtil.UnauthorizedComments");
		}
		else
		{
			result = I18N.getMsg("ncm.ReportPdfUtil.UnauthorizedBy");
		}
		return result;
	}

	/**
	 * Adds the Report Details box, then writes the startup/running conflict body and returns its
	 * result.
	 */
	public Object getStartupRunningConflictReportTablePdfWithHeader(Document document,
			ViewContext viewCtx) throws Exception
			{
		HttpServletRequest request=viewCtx.getRequest();
		PdfPTable header = (PdfPTable) this.getReportHeaderInfo( document,request);
		document.add(header);
		return getStartupRunningConflictReportTablePdf(document,viewCtx);
			}

	/**
	 * Writes the startup versus running conflict report. For each requested device flagged with a
	 * conflict, it takes the newest Startup and Running versions. It prints a header, both
	 * versions' details side by side, and a line-by-line diff of startup against running. The
	 * no-data message is cleared by the first device printed.
	 */
	public Object getStartupRunningConflictReportTablePdf(Document document,
			ViewContext viewCtx) throws Exception
			{
		com.lowagie.text.Image imgObj=null;
		HttpServletRequest request=viewCtx.getRequest();
		String rt_name = (String)request.getAttribute("VIEW_TO_BE_LOADED");
		ReportUtils repUtils=ReportUtils.getInstance();
		VersionUtils vUtil=VersionUtils.getInstance();

		Criteria criteria = ReportUtil.getInstance().getResourceCriteriaFromRequest(viewCtx);
		Long[] resourceIdArray=(Long[])criteria.getValue();
		document.add(this.getHeaderTable(I18N.getMsg("jsp.report.ReportConstruction.DeviceswithStartup")));

		String nodatamessage = I18N.getMsg("ncm.ReportPdfUtil.ConflictDevicesNotAvailable");

		imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif");
		imgObj.scalePercent(70f);

		Phrase imgPhrase = new Phrase(new Chunk(imgObj, 0f,0f));

		// Query from config file to its device, and to the file's newest version through
		// NCMConfigFileMaxVersion, with an inner join on the conflict table. ReportUtils adds
		// device template, vendor and personality.
		com.adventnet.ds.query.Table resourceTable=new com.adventnet.ds.query.Table("NCMConfigFile");
		SelectQueryImpl queryImpl=new SelectQueryImpl(resourceTable);

		Column fileIdColumn=new Column("NCMConfigFile","FILE_ID");
		Column fileTypeColumn=new Column("NCMConfigFile","FILE_TYPE");
		Column resourceIdColumn=new Column("Resources","RESOURCEID");

		queryImpl.addSelectColumn(fileIdColumn);
		queryImpl.addSelectColumn(fileTypeColumn);
		queryImpl.addSelectColumn(new Column("NCMVersion","*"));
		queryImpl.addSelectColumn(new Column("NCMConfigFileMaxVersion","*"));
		queryImpl.addSelectColumn(new Column("NCMResourceConfigFile","*"));
		queryImpl.addSelectColumn(resourceIdColumn);
		queryImpl.addSelectColumn(new Column("Resources","RESOURCENAME"));
		queryImpl.addSelectColumn(new Column("NCMResource","*"));

		queryImpl.addJoin(new Join ("NCMConfigFile","NCMResourceConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("NCMResourceConfigFile","Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("NCMConfigFile","NCMConfigFileMaxVersion",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("NCMConfigFileMaxVersion","NCMVersion",new String[]{"MAX_VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("Resources","NCMResourcesConfConflict",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("Resources","NCMResource",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));

		repUtils.joinResourcesWithDeviceTemplate(queryImpl);
		repUtils.getDeviceVendor(queryImpl);
		repUtils.getDevicePersonality(queryImpl);

		SortColumn sortColumn=new SortColumn(resourceIdColumn,true);
		queryImpl.addSortColumn(sortColumn);
		sortColumn=new SortColumn(fileIdColumn,true);
		queryImpl.addSortColumn(sortColumn);



		// Base filter: conflicting devices and only their Startup and Running files. The device id
		// is added on each iteration.
		Criteria cri = new Criteria(new Column("NCMResourcesConfConflict","ISCONFLICT"), new Boolean(true), QueryConstants.EQUAL);
		cri= cri.and(new Criteria(fileTypeColumn, new String[]{"Startup", "Running"}, QueryConstants.IN));

		DataObject dObj;
		boolean containsData = false;
		for (int i=0;i<resourceIdArray.length;i++)
		{
			// Each iteration queries one device with the base filter plus its id, replacing the
			// query's criteria.
			Criteria newCri = cri.and(new Criteria(new Column("Resources","RESOURCEID"), resourceIdArray[i], QueryConstants.EQUAL));
			queryImpl.setCriteria(newCri);
			dObj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);

			HashMap diff = new HashMap();

				if(!dObj.containsTable("NCMVersion"))
				{
					continue;
				}

				nodatamessage = "";
				Vector originalContents;
				Vector modifiedContents;
				Vector firstDiff;
				Vector secondDiff;
				Vector showStatus;
				String hostName = (String)dObj.getFirstValue("Resources","RESOURCENAME");
				String personality = (String)dObj.getFirstValue("NCMPersonality","PERSONALITYNAME");
				String model = (String)dObj.getFirstValue("NCMResource","MODEL");
				String make = (String)dObj.getFirstValue("NCMVendor","VENDORNAME");
				Column fileTypeCol = new Column("NCMConfigFile","FILE_TYPE");
				Criteria scCri = new Criteria(fileTypeCol,"Startup",QueryConstants.EQUAL);
				Criteria rcCri = new Criteria(fileTypeCol,"Running",QueryConstants.EQUAL);
				// The Startup and Running file rows are picked by FILE_TYPE. getRow with a row
				// argument then follows the join to the related max-version and version rows. Both
				// files must be present for the device, since their rows are read directly.
				Row scConfigFileRow = dObj.getRow("NCMConfigFile",scCri);
				Row rcConfigFileRow = dObj.getRow("NCMConfigFile",rcCri);
				Row scCFVRow = dObj.getRow("NCMConfigFileMaxVersion",scConfigFileRow);
				Row scversionrow = dObj.getRow("NCMVersion",scCFVRow);
				String scCapturedTime =  NCMClientUtil.getInstance().getFormatedDateString(((java.sql.Timestamp)scversionrow.get("TIMESTAMP")).getTime());
				String scUserName =  (String)scversionrow.get("CHANGED_BY");
				String scAnnotation = (String)scversionrow.get("ANNOTATION");
				String scVersion = ((Integer)scversionrow.get("VERSION_NO")).toString();
				byte[] scConfigContents = vUtil.getByteArrayFromStream((java.io.InputStream)scversionrow.get("FILE_CONTENTS"));
				Row rcCFMVRow = dObj.getRow("NCMConfigFileMaxVersion",rcConfigFileRow);
				Row rcversionrow = dObj.getRow("NCMVersion",rcCFMVRow);
				String rcCapturedTime =  NCMClientUtil.getInstance().getFormatedDateString(((java.sql.Timestamp)rcversionrow.get("TIMESTAMP")).getTime());
				String rcUserName =  (String)rcversionrow.get("CHANGED_BY");
				String rcAnnotation = (String)rcversionrow.get("ANNOTATION");
				String rcVersion = ((Integer)rcversionrow.get("VERSION_NO")).toString();
				byte[] rcConfigContents = vUtil.getByteArrayFromStream((java.io.InputStream)rcversionrow.get("FILE_CONTENTS"));

				// Startup is the first file and running the second, so the left column of the diff
				// shows startup.
				diff = vUtil.getDiff(scConfigContents,rcConfigContents,personality,personality);
				diff = vUtil.getContextSpecificDiff(diff,personality);
				originalContents = (Vector)diff.get("firstFile");
				modifiedContents=  (Vector)diff.get("secondFile");
				firstDiff=(Vector)diff.get("firstDiff");
				secondDiff=(Vector)diff.get("secondDiff");
				showStatus=(Vector)diff.get("showStatus");
				diff = null;



				PdfPCell spaceCell, t2c1, t2c2, t2c3, t2c4, t4c1,t4c2, t4c3,t4cx,t4cy,t4cz;

				// One-column title table; the device details sub-table sits in its second row.
				PdfPTable table1 = getPdfPTable(1, 100, 0, 0, 0);
				table1.getDefaultCell().setPadding(25.0f);

				Phrase phrase = new com.lowagie.text.Phrase(" "+hostName,flt);
				phrase.add(0, imgPhrase);
				PdfPCell innerHeadCell = getPdfPCell(phrase, innerTableHeader, repborder, 0f,4);
				innerHeadCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				innerHeadCell.setNoWrap(true);
				table1.addCell(innerHeadCell);

				spaceCell = getPdfPCell(new Phrase(" : ", f0), repinnertitlebg, innerBody, 0f,0);

				// Two label/colon/value groups: device type and model.
				PdfPTable table2 = getPdfPTable(6, 100, 0, 0, 0);
				int[] t2w =  {14,1,35,14,1,35};
				table2.setWidths(t2w);
				table2.setHorizontalAlignment(Element.ALIGN_CENTER);

				t2c1 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DeviceType"), f0), repinnertitlebg, repborder, 0f,4);
				t2c2 = getPdfPCell(new Phrase(personality, f0), repinnertitlebg, repborder, 0f,4);
				t2c3 = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.Model"), f0), repinnertitlebg, repborder, 0f,4);
				t2c4 = getPdfPCell(new Phrase(model, f0), repinnertitlebg, repborder, 0f,4);


				t2c1.setPaddingBottom(8);
				t2c2.setPaddingBottom(8);
				t2c3.setPaddingBottom(8);
				t2c4.setPaddingBottom(8);
				// Both copies of the colon cell added below take the extra bottom padding, which
				// is reset right afterwards.
				spaceCell.setPaddingBottom(4);

				table2.addCell(t2c1);
				table2.addCell(spaceCell);
				table2.addCell(t2c2);
				table2.addCell(t2c3);
				table2.addCell(spaceCell);
				table2.addCell(t2c4);

				table1.addCell(new PdfPCell(table2));
				spaceCell.setPaddingBottom(0);
				document.add(table1);

				//Heading for the Version Details
				PdfPTable header = getPdfPTable(1,100,0,0,0);
				header.getDefaultCell().setPadding(25.0f);
				// Title font in a fixed colour, the same one the configuration changes report
				// uses.
				Font innerHeaerFont = new Font(Font.HELVETICA, 10, Font.BOLD, new Color(15885602));
				PdfPCell headcell = getPdfPCell(new Phrase((I18N.getMsg("ncm.ReportPdfUtil.VersionDetails")),innerHeaerFont),white,repborder,0f);
				headcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				headcell.setHorizontalAlignment(Element.ALIGN_LEFT);
				headcell.setBorderWidth(0);
				headcell.setPaddingTop(4);
				header.addCell(headcell);
				imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/login_mid.gif");
				imgObj.scalePercent(100f);

				headcell = new PdfPCell(imgObj);
				headcell.setBorderWidth(0);
				headcell.setVerticalAlignment(Element.ALIGN_TOP);
				header.addCell(getPdfPCell(new Phrase("", f0),white,repborder,0f));
				document.add(header);

				//Table for Status details startup vs Running
				table2 =null;
				// Details of both configurations side by side: left half startup, right half
				// running, with a right border on the left values as divider.
				table2=getPdfPTable(6,98,0,0,0);
				int[] t3w =  {14,1,35,14,1,35};
				table2.setWidths(t3w);
				table2.setHorizontalAlignment(Element.ALIGN_CENTER);

				t2c1 = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.StartupConfigVersion")+" "+scVersion, smallTitleFont), innerBody, innerBody, 0.5f,5);
				t2c1.setColspan(3);
				t2c1.setBorder(Rectangle.RIGHT);
				t2c2 = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.RunningConfigVersion")+" "+rcVersion, smallTitleFont), innerBody, innerBody, 0f,5);
				t2c2.setColspan(3);
				table2.addCell(t2c1);
				table2.addCell(t2c2);

				t2c1 = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.BackedupOn"), f0), repinnertitlebg, innerBody, 0f,4);
				t2c2 = getPdfPCell(new Phrase(scCapturedTime, f0), repinnertitlebg, innerBody, 0.5f,4);
				t2c2.setBorder(Rectangle.RIGHT);
				t2c3 = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.BackedupOn"), f0), repinnertitlebg, innerBody, 0f,4);
				t2c4 = getPdfPCell(new Phrase(rcCapturedTime, f0), repinnertitlebg, innerBody, 0f,4);

				table2.addCell(t2c1);
				table2.addCell(spaceCell);
				table2.addCell(t2c2);
				table2.addCell(t2c3);
				table2.addCell(spaceCell);
				table2.addCell(t2c4);

				t2c1 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ChangedBy"), f0), repinnertitlebg, innerBody, 0f,4);
				t2c2 = getPdfPCell(new Phrase(scUserName, f0), repinnertitlebg, innerBody, 0.5f,4);
				t2c2.setBorder(Rectangle.RIGHT);
				t2c3 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ChangedBy"), f0), repinnertitlebg, innerBody, 0f,4);
				t2c4 = getPdfPCell(new Phrase(rcUserName, f0), repinnertitlebg, innerBody, 0f,4);

				table2.addCell(t2c1);
				table2.addCell(spaceCell);
				table2.addCell(t2c2);
				table2.addCell(t2c3);
				table2.addCell(spaceCell);
				table2.addCell(t2c4);

				t2c1 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.Annotation"), f0), repinnertitlebg, innerBody, 0f,4);
				t2c2 = getPdfPCell(new Phrase(scAnnotation, f0), repinnertitlebg, innerBody, 0.5f,4);
				t2c2.setBorder(Rectangle.RIGHT);
				t2c3 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.Annotation"), f0), repinnertitlebg, innerBody, 0f,4);
				t2c4 = getPdfPCell(new Phrase(rcAnnotation, f0), repinnertitlebg, innerBody, 0f,4);

				table2.addCell(t2c1);
				table2.addCell(spaceCell);
				table2.addCell(t2c2);
				table2.addCell(t2c3);
				table2.addCell(spaceCell);
				table2.addCell(t2c4);
				document.add(table2);


				//Heading for the line by line comparison
				header = getPdfPTable(1,100,0,0,0);
				header.getDefaultCell().setPadding(25.0f);
				headcell = getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.VersionDifferences"),innerHeaerFont),white,repborder,0f);
				headcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				headcell.setHorizontalAlignment(Element.ALIGN_LEFT);
				headcell.setBorderWidth(0);
				headcell.setPaddingTop(8);
				header.addCell(headcell);
				imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/login_mid.gif");
				imgObj.scalePercent(100f);
				headcell = new PdfPCell(imgObj);
				headcell.setBorderWidth(0);
				headcell.setVerticalAlignment(Element.ALIGN_TOP);
				header.addCell(getPdfPCell(new Phrase("", smallTitleFont),white,repborder,0f));
				document.add(header);


				//Main Table
				PdfPTable table4=getPdfPTable(3,98,0,0,0);
				int[] t4w =  {6,47,47};
				table4.setWidths(t4w);
				table4.getDefaultCell().setPadding(25.0f);
				table4.setHorizontalAlignment(Element.ALIGN_CENTER);
				String oldver = I18N.getMsg("ncm.ReportPdfUtil.StartupConfigVersion")+" "+ scVersion;
				String newver = I18N.getMsg("ncm.ReportPdfUtil.RunningConfigVersion")+" "+rcVersion;

				t4c1 = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Line"), smallTitleFont), repinnertitlebg, innerBody, 0.5f,4);
				t4c2 = getPdfPCell(new Phrase(oldver, smallTitleFont), repinnertitlebg, innerBody, 0.5f,4);
				t4c3 = getPdfPCell(new Phrase(newver, smallTitleFont), repinnertitlebg, innerBody, 0.5f,4);

				t4c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				t4c2.setHorizontalAlignment(Element.ALIGN_CENTER);
				t4c3.setHorizontalAlignment(Element.ALIGN_CENTER);

				table4.addCell(t4c1);
				table4.addCell(t4c2);
				table4.addCell(t4c3);


				String lineno = null,showData=null;
				String value1 = null, value2 = null;
				String c1content = null, c2content = null;

				for(int j = 0; j < showStatus.size(); j++)
				{

					Color c1Color = null;
					Color c2Color = null;

					showData = (String)showStatus.get(j);

					// Only positions whose showStatus entry is longer than two characters are
					// printed, each coloured by its own diff marker.
					if(showData.length() > 2)
					{
						value1 = (String)firstDiff.elementAt(j);
						c1Color = this.getBackgroundColor(value1);
						value2 = (String)secondDiff.elementAt(j);
						c2Color = this.getBackgroundColor(value2);
						c1content = (String)originalContents.elementAt(j);
						c2content = (String)modifiedContents.elementAt(j);
 						lineno = String.valueOf(j+1);
						 //Main content
						 t4cz = getPdfPCell(new Phrase(lineno, f1), white, innerBody, 0.5f,3);
						 t4cx = getPdfPCell(new Phrase(c1content, f0), c1Color, innerBody, 0.5f,3);
						 t4cy = getPdfPCell(new Phrase(c2content, f0), c2Color, innerBody, 0.5f,3);
						 table4.addCell(t4cz);
						 table4.addCell(t4cx);
						 table4.addCell(t4cy);
					}
				}


				document.add(table4);
				document.add(getDummyTable());
				document.add(getDummyTable());
		}

		// Empty if any device was printed, otherwise the conflict-not-available message.
		document.add(getBottomTable(nodatamessage));

		return getPdfPCell(new Phrase(""), white, white, 0f);


			}	

	/**
	 * Writes the user access report: a Configured Users section with one block per user, then an
	 * Available Devices section listing every device. Each user block shows login, optional email
	 * and access level, then what the user can reach. Administrators and members of the All
	 * Devices Group get a one-line note. Other users get their device group details, if they use
	 * one, and their assigned devices from the UserAssignedDevicesView view.
	 */
	public Object getUserAccessReportTablePdf(ServletContext sc,ViewContext viewCtx, Object parent, Document document,PdfWriter pdfWriter,PDFTheme theme,String boxType) throws Exception
	{
		viewCtx.getRequest();
		UserAccessReport useraccessreport = new UserAccessReport();	
		ReportUtil.getInstance();
		// Null criteria asks for all users. Each entry is a map with loginName, accessLevel,
		// emailAddress, queryID and IS_DG_USED, plus DG_NAME and DG_DESCRIPTION for group users.
		Vector userAccessData = useraccessreport.generateReport((Criteria) null);
		String nodatamessage = userAccessData.size()==0 ? I18N.getMsg("ncm.ReportPdfUtil.NoUserCreated", new Object[0]):"";		
		PdfPCell cell = null;
		PdfPTable table = null;
		PdfPTable headertable = null;
		com.lowagie.text.Phrase content = null;
		String deviceGroupName = null;
		String deviceGRoupDesc = null;
		PdfPTable innertable = null;

		ViewContext userAssignedDeviceViewCtx = null;
		HashMap map             = null;
		HttpReqWrapper reqWrapper = null;

		String loginName=null; 
		String accessLevel=null;
		String emailAddress=null;
		Long queryID=null;

		boolean isDGUsed=false;

		// Section title with a 1-point bottom rule in the title font, followed by 4 points of
		// space.
		headertable = getPdfPTable(1, 100, 4, 0, 0);
		content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ConfiguredUsers", new Object[0]),ftitle);
		cell = getPdfPCell(content,white,repborder,1.0f, 4.0f);
		cell.setNoWrap(true);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		headertable.addCell(cell);
		document.add(headertable); 
		
		document.add(getDummyTable());	


		// Blank, borderless cell used as the 2 percent indent in front of the device group box.
		PdfPCell borderDummyCell = getPdfPCell(new Phrase(" ",f0),white,repborder,(float)0.0, (float)0.0);

		for(int i=0 ; i< userAccessData.size();i++)
		{
			HashMap eachRowData = (HashMap)userAccessData.elementAt(i);
			loginName=(String)eachRowData.get("loginName"); 
			accessLevel=(String)eachRowData.get("accessLevel");
			emailAddress=(String)eachRowData.get("emailAddress");
			queryID=(Long)eachRowData.get("queryID");
			// IS_DG_USED must be present in every row, since it is unboxed here.
			isDGUsed=(Boolean)eachRowData.get("IS_DG_USED");
			
			// Two-column user title bar: login and email on the left, access level right-aligned.
			// Both cells draw only a bottom rule, so the bar reads as one underline.
			table = getPdfPTable(2, 100, 4, 0, 0);
			com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/users_ico.gif");
			image.scalePercent(80f);			

			content = new Phrase("",smallTitleFont);
			// The icon chunk is shifted 2 points down relative to the text.
			content.add(new Chunk(image,0,-2));
			content.add(loginName);
			if(emailAddress !=null)
			{			
				// The email is appended in grey only when present.
				content.add(new Phrase("  ( "+emailAddress+" )",greySmallFont));
			}
			cell = getPdfPCell(content,white,repborder,(float)0.5, 4.0f);
			cell.setNoWrap(true);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table.addCell(cell);

			content = new Phrase("",greySmallTitleFont);
			content.add(I18N.getMsg("ncm.ReportPdfUtil.AccessLevel", new Object[0]));
			content.add(new Phrase(accessLevel,greySmallFont));
			cell = getPdfPCell(content,white,repborder,(float)0.5,4);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setNoWrap(true);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);				
			document.add(table);

			boolean defDGpresent=false;

			// Access level is compared with the raw stored value "Administrator"; those users skip
			// the group and device listings.
			if(accessLevel.equals("Administrator"))
			{
					table = getPdfPTable(1,100, 0, 0, 0);
					content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.AccessibleDevices", new Object[0])+": ",smallTitleFont);
					content.add(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Administrator", new Object[0]),greySmallFont));
					cell = getPdfPCell(content,white,innerTableHeader,(float)0.5,4);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBorder(Rectangle.NO_BORDER);
					table.addCell(cell);
					document.add(table);							
			}
			else
			{
				if(isDGUsed)
				{
					deviceGroupName = (String)eachRowData.get("DG_NAME");
					deviceGRoupDesc = (String)eachRowData.get("DG_DESCRIPTION");
					
					if(deviceGRoupDesc != null)
					{
						// The stored description is treated as a message key and translated. A
						// null description prints as "null" below.
						deviceGRoupDesc = I18N.getMsg(deviceGRoupDesc, new Object[0]);
					}
					
					table = getPdfPTable(1,100, 4, 0, 0);
					cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.UsedDeviceGroup", new Object[0]),smallTitleFont),white,repborder,(float)0.0, (float)4.0);
					table.addCell(cell);
					document.add(table);
							
					com.lowagie.text.Image image1 = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/device_group_public_ico.gif");
					image1.scalePercent(70f);					
					
					content = new Phrase(":   ",f0);
					content.add(new Chunk(image1,0,-2));			
										
					content.add("  "+deviceGroupName);
										
					// Group details as a 20/80 label/value table on the label background.
					innertable = getPdfPTable(2, 100, 0,0, 0);		
					innertable.setWidths(new int[]{20,80});
					innertable.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DeviceGroupName", new Object[0]),f0),replabelbg,replabelbg,(float) 0.0, 4));
					innertable.addCell(getPdfPCell(content,replabelbg,replabelbg,(float) 0.0, 4));
					innertable.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.Description", new Object[0]),f0),replabelbg,replabelbg,(float) 0.0, 4));
					innertable.addCell(getPdfPCell(new Phrase(":   "+deviceGRoupDesc,f0),replabelbg,replabelbg,(float) 0.0, 4));
										
					// A 2 percent indent, then the group box framed in the inner header colour.
					table = getPdfPTable(2, 100, 4, 0, 0);								
					table.setWidths(new int[]{2,98});
					table.addCell(borderDummyCell);
					cell = getPdfPCell(innertable,innerTableHeader,innerTableHeader,(float) 0.5, (float) 0.5);
					table.addCell(cell);
					document.add(table);
					// Membership of the group named "All Devices Group" means access to
					// everything, so the device list is replaced by a note.
					defDGpresent=deviceGroupName.equals("All Devices Group");
				}						
				if(!defDGpresent)
				{
					table = getPdfPTable(1, 100, 4, 0, 0);
					cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.AccessibleDevices", new Object[0]),smallTitleFont),white,repborder,(float)0.0, (float)4.0);
	 				table.addCell(cell);
	  				document.add(table);
	  				
	 				map             = new HashMap();
					// Other non-admin users get their devices through their saved device query, so
					// queryID must be non-null here.
					map.put("QUERY_ID",queryID.toString());
					
					reqWrapper = new HttpReqWrapper("/", map, new HashMap());
					userAssignedDeviceViewCtx = ViewContext.getViewContext("UserAssignedDevicesView", reqWrapper);
					userAssignedDeviceViewCtx.setRenderType(3);
					// The included view draws the user's devices into the document at this point.
					PDFUtil.includeView(sc, userAssignedDeviceViewCtx, parent, document, pdfWriter,   theme , boxType,false);	
				}
				else
				{
					table = getPdfPTable(1,100, 0, 0, 0);
					content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.AccessibleDevices", new Object[0])+": ",smallTitleFont);
					content.add(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.AllDevicesPresent", new Object[0]),greySmallFont));
					cell = getPdfPCell(content,white,innerTableHeader,(float)0.5,4);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBorder(Rectangle.NO_BORDER);
					table.addCell(cell);
					document.add(table);		
				}
			}	

			document.add(getDummyTable());
		}
		document.add(getDummyTable());
		document.add(getDummyTable());		

		headertable = getPdfPTable(1, 100, 4, 0, 0);
		content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.AvailableDevices", new Object[0]),ftitle);
		content.add(new Phrase(" ( "+I18N.getMsg("ncm.ReportPdfUtil.ListedBelow", new Object[0])+" )",greySmallFont));
		cell = getPdfPCell(content,white,repborder,1.0f, 4.0f);
		cell.setNoWrap(true);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		headertable.addCell(cell);
		document.add(headertable); 
	
		map             = new HashMap();
		// The Available Devices list reuses the same view with the default device group's query id
		// and FETCH_ALL_RECORDS set to true.
		map.put("QUERY_ID", (ReportUtil.getInstance().getDefaultDeviceGroupID()));
		map.put("FETCH_ALL_RECORDS",  new Boolean(true));
	
		reqWrapper = new HttpReqWrapper("/", map, new HashMap());

		userAssignedDeviceViewCtx = ViewContext.getViewContext("UserAssignedDevicesView", reqWrapper);
		userAssignedDeviceViewCtx.setRenderType(3);
		PDFUtil.includeView(sc, userAssignedDeviceViewCtx, parent, document, pdfWriter,   theme , boxType,false);	

		document.add(getDummyTable());
	
		// The closing message is empty unless there are no users.
		table = getBottomTable(nodatamessage);
		document.add(table);
		return getPdfPCell(new Phrase(""),white,white,0.0f);

	}

   /**
    * Writes the OS version report: one block per row of the grouped count data, with a title line
    * and the matching devices from the OSVersionDetailsInnerView view. Each data row holds device
    * type, OS type, OS version and device count as strings, in that order.
    */
   public Object getOSVersionReportTablePdf(ServletContext sc,ViewContext viewCtx, Object parent, Document document,PdfWriter pdfWriter,PDFTheme theme,String boxType) throws Exception
   {
	   HttpServletRequest request = viewCtx.getRequest();
	   ReportUtil reportUtil = ReportUtil.getInstance();
	   Criteria criteria = reportUtil.getResourceCriteriaFromRequest(viewCtx);
	   HashMap resultHashMap  =  reportUtil.getDeviceOSVersionCountDataMap(criteria, viewCtx);
	   String[][] dataArray   = (String[][]) resultHashMap.get("STRING_DATA");
		
	   PdfPCell cell = null;
	   PdfPTable table = null;
		
	   ViewContext viewctx = null;
	   HashMap map         = null;
	   HttpReqWrapper requestWrapper = null;
	   // The analyzed login id must be non-null, since it is passed as a string to each inner
	   // view.
	   Long creatLoginId=NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);

	   String deviceType=null;
	   String osType=null;
	   String osVersion=null;
	   String deviceCount=null;
	   Phrase content = null;
	
	   String nodatamessage = dataArray.length == 0 ? I18N.getMsg("jsp.commonstr.DataNotAvailable", new Object[0]):"";

	   for(int i=0;i<dataArray.length;i++)
	  {
		deviceType=dataArray[i][0];
		osType=dataArray[i][1];
		osVersion=dataArray[i][2];
		deviceCount=dataArray[i][3];
			
		// Title bar of two bottom-ruled cells: device type and count on the left, OS type and
		// version right-aligned.
		table = getPdfPTable(2, 100, 4, 0, 0);
			
		content = new Phrase(I18N.getMsg("jsp.commonstr.DeviceType", new Object[0])+": ",smallTitleFont);
		content.add(new Phrase(deviceType,orangeSmallTitleFont));
		content.add(new Phrase("  ( ",greySmallFont));
		content.add(new Phrase(deviceCount,orangeSmallTitleFont));
		content.add(new Phrase(I18N.getMsg("jsp.schedule.ScheduleProperties.Devices", new Object[0])+" )",greySmallFont));
			
		cell = getPdfPCell(content,white,repborder,(float)0.5,4);
		cell.setNoWrap(true);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		table.addCell(cell);
			
		content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.OSTypeOSVersion", new Object[0]),smallTitleFont);
		content.add(new Phrase(osType+",  "+osVersion,orangeSmallTitleFont));
			
		cell = getPdfPCell(content,white,repborder,(float)0.5,4);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		cell.setNoWrap(true);
		cell.setBorder(Rectangle.BOTTOM);
		table.addCell(cell);
			
		document.add(table);
			
		// The inner view gets the customized view name and table data passed through from this
		// request, plus the three values that identify this group of devices.
		map             = new HashMap();
		map.put("CUSTOMIZE_DATA_VIEWNAME",request.getParameter("CUSTOMIZE_DATA_VIEWNAME") );
		map.put("DEVICE_TYPE",deviceType);
		map.put("OSTYPE",osType);
		map.put("OSVERSION",osVersion);
		map.put("TABLE_DATA",request.getParameter("TABLE_DATA"));
		map.put("CREATED_LOGIN_ID",creatLoginId.toString());
	
		requestWrapper = new HttpReqWrapper("/", map, new HashMap());
		viewctx = ViewContext.getViewContext("OSVersionDetailsInnerView", requestWrapper);
		viewctx.setRenderType(3);
		PDFUtil.includeView(sc, viewctx, parent, document, pdfWriter,   theme , boxType,false);	
		document.add(getDummyTable());	
	   }

	   
	   // Empty when rows exist; with no rows only the data-not-available message is printed.
	   table = getBottomTable(nodatamessage);
	   document.add(table);

	   
	   return getPdfPCell(new Phrase(""),white,white,0.0f);

  }
	/**
	 * Same structure as the OS version report, grouped by device type, series and model, with the
	 * devices from DeviceModelDetailsInnerView. Each data row holds device type, series, model and
	 * count in that order.
	 */
	public Object getDeviceModelReportTablePdf(ServletContext sc,ViewContext viewCtx, Object parent, Document document,PdfWriter pdfWriter,PDFTheme theme,String boxType) throws Exception
	{
		 HttpServletRequest request = viewCtx.getRequest();
		 ReportUtil reportUtil = ReportUtil.getInstance();
		 Criteria criteria = reportUtil.getResourceCriteriaFromRequest(viewCtx);
		 HashMap resultHashMap  =  reportUtil.getDeviceModelCountDataMap(criteria, viewCtx);
	     String[][] dataArray   = (String[][]) resultHashMap.get("STRING_DATA");
		 PdfPCell cell = null;
		 PdfPTable table = null;			
		 ViewContext viewctx = null;
		 HashMap map         = null;
		 HttpReqWrapper requestWrapper = null;

		 String deviceType=null;
		 String series=null;
		 String model=null;
		 String deviceCount=null;
		 Phrase content = null;
		 Long creatLoginId=NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);

		 String nodatamessage = dataArray.length == 0 ? I18N.getMsg("jsp.commonstr.DataNotAvailable", new Object[0]):"";

		 for(int i=0;i<dataArray.length;i++)
		 {

			 deviceType=dataArray[i][0];
			 series=dataArray[i][1];
			 model=dataArray[i][2];
			 deviceCount=dataArray[i][3];

			 // Title bar with the device type and count on the left and series and model
			 // right-aligned on the right.
			 table = getPdfPTable(2, 100, 4, 0, 0);

			 content = new Phrase(I18N.getMsg("jsp.commonstr.DeviceType", new Object[0])+" : ",smallTitleFont);
			 content.add(new Phrase(deviceType,orangeSmallTitleFont));
			 content.add(new Phrase("  ( ",greySmallFont));
			 content.add(new Phrase(deviceCount,orangeSmallTitleFont));
			 content.add(new Phrase(" "+I18N.getMsg("jsp.schedule.ScheduleProperties.Devices", new Object[0])+")",greySmallFont));

			 cell = getPdfPCell(content,white,repborder, (float) 0.5,4);
			 cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			 cell.setNoWrap(true);
			 cell.setBorder(Rectangle.BOTTOM);
			 table.addCell(cell);

			 content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.SeriesModel", new Object[0])+" ",smallTitleFont);
			 content.add(new Phrase(series+",  "+model,orangeSmallTitleFont));

			 cell = getPdfPCell(content,white,repborder,(float)0.5,4 );
			 cell.setNoWrap(true);
			 cell.setBorder(Rectangle.BOTTOM);
			 cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			 cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			 table.addCell(cell);

			 document.add(table);

			 map             = new HashMap();
			 map.put("CUSTOMIZE_DATA_VIEWNAME",request.getParameter("CUSTOMIZE_DATA_VIEWNAME") );
			 map.put("DEVICE_TYPE",deviceType);
			 map.put("SERIES",series);
			 map.put("MODEL",model);
			 map.put("TABLE_DATA",request.getParameter("TABLE_DATA"));
		     map.put("CREATED_LOGIN_ID",creatLoginId.toString());

			 requestWrapper = new HttpReqWrapper("/", map, new HashMap());

			 viewctx = ViewContext.getViewContext("DeviceModelDetailsInnerView", requestWrapper);
			 viewctx.setRenderType(3);
			 PDFUtil.includeView(sc, viewctx, parent, document, pdfWriter,   theme , boxType,false);	
			 document.add(getDummyTable());	

		 }

		 table = getBottomTable(nodatamessage);
		 document.add(table);

		 return getPdfPCell(new Phrase(""),white,white,0.0f);
	}
    
    /*Drawing a mount table for outputs of script as well as config upload operation*/
    public Object getScriptExecutionOutputPdf(Document document, ViewContext viewCtx)throws Exception {
    	
    	

    	// Fixed 9-point Helvetica styles for device output: black for response text, bold black,
    	// bold green for commands, and a separate bold colour for the enable-mode notice.
    	Font blackFont=FontFactory.getFont("Helvetica",9f,Font.NORMAL, Color.BLACK);
    	Font blackBoldFont=FontFactory.getFont("Helvetica",9f,Font.BOLD, Color.BLACK);
    	Font greenBoldFont=FontFactory.getFont("Helvetica",9f,Font.BOLD, new Color(0X05A405));
    	Font enableBoldFont=FontFactory.getFont("Helvetica",9f,Font.BOLD, new Color(0X977329));
    	FontFactory.getFont("Helvetica",9f,Font.BOLD, new Color(0X583232));
    	
    	HttpServletRequest request = viewCtx.getRequest();
    	// EXECUTION_ID must be a numeric parameter. It keys the bulk execution whose results are
    	// printed.
    	Long executionId=new Long(request.getParameter("EXECUTION_ID"));
    	
//    	Custom templates Execution result handling
    	DataObject dobj = CustomTemplateUtil.getInstance().getCustomTemplateResultDO(executionId);
    	Row extendedRow= null;
    	// The template name comes from the script execution row, or from the config upload row
    	// when there is no script execution row.
    	if (dobj.containsTable("NCMScriptExecution")) {
			extendedRow=dobj.getRow("NCMScriptExecution");
		}else if (dobj.containsTable("NCMConfigUpload")) {
			extendedRow=dobj.getRow("NCMConfigUpload");
		}
    	String templateName = (String)extendedRow.get("TEMPLATE_NAME");
    	Row exeRow  = dobj.getRow("NCMBulkExecution");
    	String exeStatus = (String)exeRow.get("STATUS");
    	Timestamp startTime = (Timestamp)exeRow.get("START_TIME");
    	String invokedOn = NCMClientUtil.getInstance().getFormatedDateString(startTime.getTime());
    	
    	HashMap statusMap = CustomTemplateUtil.getInstance().getExecutionResultInfo(executionId);
    	
    	String deviceNameString= CustomTemplateUtil.getInstance().getDeviceNamesAsString(dobj);
    	
    	int success=0;
    	int interrupted=0;
    	int inprogress=0;
    	int failureCount = 0;
    	HashMap execresultMap = new HashMap();
    	
    	// Per-status device counts from the execution result; a status missing from the map counts
    	// as zero.
    	if(statusMap.containsKey("COMPLETED"))
    	{
    		success = ((Integer)statusMap.get("COMPLETED")).intValue();
    	}
    	if(statusMap.containsKey("INTERRUPTED"))
    	{
    		interrupted = ((Integer)statusMap.get("INTERRUPTED")).intValue();
    	}
    	if(statusMap.containsKey("INPROGRESS"))
    	{
    		inprogress = ((Integer)statusMap.get("INPROGRESS")).intValue();
    	}
    	// Total devices is completed plus interrupted plus in progress.
    	int totalDevice = success+interrupted+inprogress;
    	String nodatamessage=totalDevice==0?I18N.getMsg("jsp.commonstr.DataNotAvailable"):"";
    	String exeStatusMessage = "";
    	// For a running or completed execution, devices in the failure list are taken out of the
    	// success count. Example: COMPLETED 5, INTERRUPTED 1, INPROGRESS 0 and two failures give
    	// total 6 and success 3, which are formatted into the OutOf message.
    	if(exeStatus.equals("INPROGRESS") || exeStatus.equals("COMPLETED"))
    	{
    		execresultMap = CustomTemplateUtil.getInstance().getDevicesExecutionStatus(executionId, true);
    		ArrayList al = (ArrayList) execresultMap.get("FAILURE_LIST");
    		failureCount = al.size();
    		success = success - failureCount;
    		exeStatusMessage = ": "+I18N.getMsg("ncm.ReportPdfUtil.OutOf", new Object[]{new Integer (success),new Integer(totalDevice)});
    	}else{
    		exeStatusMessage = ":"+I18N.getMsg("ncm.ReportPdfUtil.ExecutionIsInterrupted");
    	}
    	// Summary box: title row, then a 30/70 table of template name, status, start time and
    	// executed device names, then a spacer.
    	PdfPTable headerTable = getPdfPTable(1, 100, 0, 0, 0);
    	PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ScriptExecutionStatus"), this.flt), repbg, repborder, 0.5f );
    	cell.setPadding(4);
    	headerTable.addCell(cell);
    	PdfPTable table = getPdfPTable(2, 100, 0, 0, 0);
    	int tw[] = {30,70};
        table.setWidths(tw);
        table.setHorizontalAlignment(Element.ALIGN_CENTER);
        PdfPCell tc1 = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.TemplateName"),this.f0), white, white, 0.5f);
        PdfPCell tc2 = getPdfPCell(new Phrase(" : "+templateName,this.f0), white, white, 0.5f);
        PdfPCell tc3 = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.configtemplates.custom.ExecutionResult.ExecutionStatus"),this.f0),white,white,0.5f);
        PdfPCell tc4 = getPdfPCell(new Phrase(" "+exeStatusMessage,this.f0),white,white,0.5f);
        PdfPCell tc5 = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.InvokedOn"),this.f0),white,white,0.5f);
        PdfPCell tc6 = getPdfPCell(new Phrase(" : "+invokedOn,this.f0),white,white,0.5f);
        PdfPCell tc7 = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.configtemplates.custom.ExecutionResult.ExecutedDevices"),this.f0),white,white,0.5f);
        PdfPCell tc8 = getPdfPCell(new Phrase(" : "+deviceNameString,this.f0),white,white,0.5f);
        table.addCell(tc1);table.addCell(tc2);
        table.addCell(tc3);table.addCell(tc4);
        table.addCell(tc5);table.addCell(tc6);
        table.addCell(tc7);table.addCell(tc8);
        headerTable.addCell(getPdfPCell(table, white, repborder, 0.5f ));
        headerTable.addCell(getDummyTable());
        document.add(headerTable);
    	// The device icon is lowered 2 points so it lines up with the host name text.
    	com.lowagie.text.Image imgObj=com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif");
    	imgObj.scalePercent(70f);
    	Phrase imgPhrase=new Phrase(new Chunk(imgObj,0,-2));
    	int count = 0;
    	// One block per device status row: a title bar with the host, a legend row, then the
    	// device's output box.
    	for(Iterator itr = dobj.getRows("NCMBulkExecutionStatus");itr.hasNext();)
    	{
    		count++;
    		Row statusRow = (Row)itr.next();
    		String status = (String)statusRow.get("STATUS");
    		Long auditID = (Long)statusRow.get("AUDIT_ID");
    		String hostName = (String)statusRow.get("RESOURCENAME");
    		String.valueOf((Long)statusRow.get("RESOURCEID"));
    		
    		
			// 4 points before the block so consecutive devices do not touch.
			PdfPTable mainTable = getPdfPTable(1, 100, 0, 4, 0);
			mainTable.setHorizontalAlignment(Element.ALIGN_CENTER);
			PdfPTable table1 = getPdfPTable(1, 100, 4, 8, 0);
			table1.getDefaultCell().setPadding(50);
			Phrase phrase=new Phrase(" "+hostName,this.flt);
			phrase.add(0,imgPhrase);
		    cell = getPdfPCell(phrase, repbg, repborder, 0.5f, 4 );
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    cell.setNoWrap(true);
		    cell.setBorder(Rectangle.BOTTOM);
		    table1.addCell(cell);
		    
		    
		    // Legend row: 63 percent blank, then icon and label for device response and for
		    // executed command.
		    PdfPTable table2 = getPdfPTable(5, 100, 0, 4, 0);
		    int t2w[] = {63,2,15,2,18};
	        table2.setWidths(t2w);
	        table2.setHorizontalAlignment(Element.ALIGN_CENTER);
	        
	        com.lowagie.text.Image greenImage=com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/cmdexecuted_icon.gif");
	        greenImage.scalePercent(75f);
	        com.lowagie.text.Image blackImage=com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/icon_deviceresponse_pdf.gif");
	        blackImage.scalePercent(75f);
	        
	        PdfPCell t2c1 = getPdfPCell(new Phrase("  ",blackBoldFont),grey,grey,0f);
	        PdfPCell t2c2 = getPdfPCell(new Phrase(new Chunk(blackImage,0,-2)),grey,grey,0f);
	        PdfPCell t2c3 = getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.DeviceResponse"),this.f0),grey,grey,0f);
	        PdfPCell t2c4 = getPdfPCell(new Phrase(new Chunk(greenImage,0,-2)),grey,grey,0f);
	        PdfPCell t2c5 = getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.ExecutedCommand")+" ",this.f0),grey,grey,0f);
	        
	        // Fixed height keeps the legend row one line tall.
	        t2c5.setFixedHeight(15);
	        
	        table2.addCell(t2c1);table2.addCell(t2c2);
	        table2.addCell(t2c3);table2.addCell(t2c4);
	        table2.addCell(t2c5);
	        
	        mainTable.addCell(new PdfPCell(table1));
	        mainTable.addCell(new PdfPCell(table2));
	        
		    document.add(mainTable);
		    
		    PdfPTable innerTable = getPdfPTable(1, 100, 0, 0, 0);
		    
		    String noResponseStr = I18N.getMsg("ncm.ReportPdfUtil.DeviceResponseNotAvailable");
	        	
		    // Output exists only when the status row has an audit id. The audit row is looked up
		    // in the same DataObject by OPERATION_AUDIT_ID.
		    if(auditID != null)
		    {
		    	Row auditRow = new Row("NCMOperationAudit");
		    	auditRow.set("OPERATION_AUDIT_ID", auditID);
		    	auditRow = dobj.findRow(auditRow);
		    	String contents = "";
		    	InputStream is = (InputStream)auditRow.get("DEVICE_RESPONSE");
				if(is != null)
				{
					// Read the stored device response.
					contents = new String(VersionUtils.getByteArrayFromStream(is));
				}
				// newContent is consumed from the front as markers are handled, while contents
				// keeps the full text for the empty check.
				String newContent = contents;
				// Walk the response/command markers until none remain.
				while(true)
				{
					// Indices are taken in the remaining text before any trimming.
					// commandStartIndex and nextResponseStartIndex below both refer to that same
					// untrimmed text, which keeps their comparison meaningful.
					int responseStartIndex = newContent.indexOf("[RESPONSE_START]");
					int responseEndIndex = newContent.indexOf("[RESPONSE_END]");
					int commandStartIndex = newContent.indexOf("[COMMAND_START]");
					newContent.indexOf("[COMMAND_END]");
					String command = "";
					Font commandCSS = greenBoldFont;
					String deviceResponse="";
					if(!(responseStartIndex > -1 || commandStartIndex > -1))
					{
						if(contents.equals(""))
						{
							PdfPCell t1c1 = getPdfPCell(new Phrase(noResponseStr,this.greySmallTitleFont),white,grey,0.5f);
							t1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
							t1c1.setFixedHeight(75);
							// Consecutive cells with only their left and right sides form one
							// open-sided box.
							t1c1.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
						    innerTable.addCell(t1c1);
						}
						break;
					}
					// Position of the next response block, searched after the current end marker;
					// -1 when there is none.
					int nextResponseStartIndex = newContent.indexOf("[RESPONSE_START]", responseEndIndex);
					
					if(responseStartIndex > -1)
					{
							// Cuts out the text between the response markers and drops everything
							// up to and including the end marker.
							deviceResponse = newContent.substring((responseStartIndex+"[RESPONSE_START]".length()), responseEndIndex);
							newContent = newContent.substring((responseEndIndex+"[RESPONSE_END]".length()), newContent.length());
						
					}
					// Splits the response into the lines that are printed one cell each below.
					ArrayList list = CustomTemplateUtil.getInstance().getDeviceResponseAsList(deviceResponse);
					if(commandStartIndex > -1)
					{
							commandCSS = greenBoldFont;
							// The command markers are searched again because newContent has just
							// been trimmed.
							int newCommandStartIndex = newContent.indexOf("[COMMAND_START]");
							int newCommandEndIndex = newContent.indexOf("[COMMAND_END]");
							command = newContent.substring((newCommandStartIndex+"[COMMAND_START]".length()), newCommandEndIndex);
							newContent = newContent.substring((newCommandEndIndex+"[COMMAND_END]".length()), newContent.length());
							
							// The enable-mode marker is shown as a localized notice in its own
							// colour instead of as a command.
							if(command.equals("LOGGED_INTO_ENABLE_MODE"))
							{
								command = I18N.getMsg("ncm.ReportPdfUtil.EnteredIntoEnable");
								commandCSS = enableBoldFont;
							}
							else if(command.equals(noResponseStr)){
								// A command equal to the no-response text ends this device's
								// output with the no-response box.
								PdfPCell t1c1 = getPdfPCell(new Phrase(noResponseStr,this.greySmallTitleFont),white,grey,0.5f);
								t1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
								t1c1.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
								t1c1.setFixedHeight(75);
								innerTable.addCell(t1c1);
								break;
							}
						
					}
					
						String printableResponse="";
						for (int i=0;i<list.size();i++)
						{
							printableResponse =(String) list.get(i);
							// The command belongs with the last response line. When the command
							// marker lies after the next response block, or there is no later
							// block (-1), it gets its own row after a blank row. Otherwise it
							// follows the last response line in the same cell. Example: a response
							// and a command with nothing after gives three rows: response, blank,
							// command.
							if(i==list.size()-1)
							{
								if(commandStartIndex > nextResponseStartIndex)
								{
									PdfPCell t3c1 = getPdfPCell(new Phrase(" "+printableResponse,blackFont),white,grey,0.5f);
							        PdfPCell t3c2 = getPdfPCell(new Phrase(" ",f0),white,grey,0.5f);
							        PdfPCell t3c3 = getPdfPCell(new Phrase(" "+command,commandCSS),white,grey,0.5f);
							        t3c1.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
							        t3c2.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
							        t3c3.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
							        
								    innerTable.addCell(t3c1);innerTable.addCell(t3c2);
								    innerTable.addCell(t3c3);
							}
							else
							{
								Chunk chunk = new Chunk(printableResponse,blackFont);
								phrase=new Phrase(chunk);
								chunk = new Chunk(" "+command,commandCSS);
								phrase.add(chunk);
								
								PdfPCell t3c1 = getPdfPCell(phrase,white,grey,0.5f);
							        t3c1.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
								innerTable.addCell(t3c1);
							}
						}
							else
							{
								 // Response lines before the last each get their own cell, framed
								 // on the sides only.
								 PdfPCell t3c1 = getPdfPCell(new Phrase(" "+printableResponse,blackFont),white,grey,0.5f);
							     t3c1.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
							     innerTable.addCell(t3c1);
							}
					
					
						}
				}

			PdfPCell bottomCell = getPdfPCell(new Phrase(" ",blackFont),white,grey,0.5f);
			// The bottom added to the sides closes the box drawn by the side-only
			// cells above.
			bottomCell.setBorder(Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
		    innerTable.addCell(bottomCell);
		    document.add(innerTable);
		}
	    else
	    {
	    	// Without an audit id, the box shows the in-progress, interrupted or no-response text
	    	// chosen by the row status.
	    	if(status.equals("INPROGRESS"))
	    	{
	    		PdfPCell t1c1 = getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.OperationIsInProgress"),this.greySmallTitleFont),white,grey,0.5f);
	    		t1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
	    		t1c1.setFixedHeight(75);
				innerTable.addCell(t1c1);
				document.add(innerTable);
			}
			else if(status.equals("INTERRUPTED"))
			{
				PdfPCell t1c1 = getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.ExecutionIsInterrupted"),this.greySmallTitleFont),white,grey,0.5f);
				t1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				t1c1.setFixedHeight(75);
				innerTable.addCell(t1c1);
				document.add(innerTable);
			}else
			{
				PdfPCell t1c1 = getPdfPCell(new Phrase(noResponseStr,this.greySmallTitleFont),white,grey,0.5f);
				t1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				t1c1.setFixedHeight(75);
				innerTable.addCell(t1c1);
				document.add(innerTable);
			}
	    }
		document.add(getDummyTable());
    	}
		// Empty unless no device was counted, in which case it says no data is available.
		document.add(getBottomTable(nodatamessage));
        return getPdfPCell(new Phrase(""), white, white, 0 );
	}
    /**
     * Maps a diff marker to a cell background. "1", "2" and "3" each have their own fixed colour,
     * and every other value, including "0", gives white.
     */
    public Color getBackgroundColor(String value)
    {
    	Color color = Color.white;
    	   if(value!="0")
    	   {
    		   if(value.equals("3"))
    		   {
      				color=new Color(0xBAC1FF);
      			}
       			if(value.equals("2"))
       			{
       				color=new Color(0xFAC1C1);
       			}
          		if(value.equals("1"))
       			{
       				color=new Color(0xC5EEAF);
       			}
          		if(!(value.equals("1")||value.equals("2")||value.equals("3")))
       			{
       				color=Color.white;
       			}
    	   }
    	return color;
    }
    
    /**
     * Builds a section title: the title text in the title font with no border, then an empty row
     * under it. Returned for the caller to add.
     */
    public PdfPTable getHeaderTable(String title) throws Exception
    {
    	PdfPTable header = getPdfPTable(1, 100, 0, 0, 0);
    	header.getDefaultCell().setPadding(25);
    	PdfPCell headcell = getPdfPCell(new Phrase(title, this.ftitle), white, repborder, 0f );
    	headcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    	headcell.setHorizontalAlignment(Element.ALIGN_LEFT);
    	headcell.setBorderWidth(0f);
    	header.addCell(headcell);
    	com.lowagie.text.Image imgObj=com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/login_mid.gif");
	        imgObj.scalePercent(100f);
	        headcell = new PdfPCell(imgObj);
	        headcell.setBorderWidth(0f);
	        headcell.setVerticalAlignment(Element.ALIGN_TOP);
    	header.addCell(getPdfPCell(new Phrase("", this.ftitle), white, repborder, 0f ));
    	return header;
    }
    /**
     * Builds the closing line of a report body: the message centred in the grey small title font
     * on white. An empty message still adds an empty row.
     */
    public PdfPTable getBottomTable(String message) throws Exception
    {
    	PdfPTable bottom = getPdfPTable(1, 100, 0, 0, 1);
    	 PdfPCell bottomcell1 = getPdfPCell(new Phrase(message, this.greySmallTitleFont), white, white, 0.5f );
    	 bottomcell1.setHorizontalAlignment(Element.ALIGN_CENTER);
    	 bottom.addCell(bottomcell1);
    	 return bottom;
    }
    
    
    /************************************************************
     * Returns the Table which represents dummy cell
     ************************************************************/
    
    public PdfPTable getDummyTable() throws Exception
    {
    	// A single borderless cell holding one space in the default font gives one line of
    	// vertical gap. Builders also add this table as a cell inside other tables for the same
    	// effect.
    	PdfPTable dummyTable = new PdfPTable(1);
        dummyTable.setWidthPercentage(100f);
        dummyTable.getDefaultCell().setPadding(0);
        PdfPCell dummyCell = new PdfPCell(new Phrase(" "));
        dummyCell.setBorderWidth(0f);
        dummyTable.addCell(dummyCell);
        return dummyTable;
    }

    /**
     * Field initialisers run in the order written, so these colours must stay above the compliance
     * fonts further down that are built from them.
     */
    private Font compDetailsHeaderFont = FontFactory.getFont("Helvetica",10f,Font.BOLD, new Color(0xf26522));
	private Color compliantGreen = new Color(6864465);
	private Color violationRed = new Color(16727871);

	/**
	 * Builds the policy compliance snapshot: title row, legend with violating, compliant and
	 * no-data device counts, and a pie chart, in the same two-cell frame as the other snapshots.
	 * Returns a message paragraph when no dataset is available.
	 */
	private Object getPolicyComplianceReportGraph(Document document,
			HttpServletRequest request) throws Exception {
		DefaultPieDataset data = ComplianceClientUtil.getInstance()
				.getPolicyGraphDataSet(request);
		System.out.println(" Data " + data);
		if (data != null) {
			JFreeChart chart = ChartFactory.createPieChart3D(null, data, true,
					true, false);

			PdfPTable table = new PdfPTable(2);
			table.setWidths(new int[] { 60, 40 });
			table.getDefaultCell().setPadding(4f);
			table.setWidthPercentage(100);

			PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ComplianceSnapshot"), flt), innerTableHeader,
					innerBody, 0.5f);
			cell.setColspan(2);
			cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
			cell.setPadding(4f);
			table.addCell(cell);

			// The three slices are read by their localized labels and must all exist as Double
			// values.
			int compliant = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Compliant"))).intValue();
			int violation = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Violation"))).intValue();
			int dataNotAva = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Data_Not_Available"))).intValue();

			PdfPTable innerTable = new PdfPTable(4);
			innerTable.setWidths(new int[] { 5, 65, 5, 25 });
			com.lowagie.text.Image imgObj = null;
			com.lowagie.text.Chunk chunk = null;

			imgObj = com.lowagie.text.Image
					.getInstance(PDFThemeExt.SERVER_HOME
							+ "/webapps/ncm/images/conflict_bg.gif");
			imgObj.scalePercent(70);
			chunk = new Chunk(imgObj, 0, 0);
			PdfPCell icell_1, icell_2, icell_3, icell_4;
			icell_1 = getPdfPCell(new Phrase(chunk), Color.WHITE, Color.WHITE,
					0.0f);
			icell_2 = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.DevicesViolatingPolicy"),
					f0), Color.WHITE, Color.WHITE, 0.0f);
			icell_3 = getPdfPCell(new Phrase(":", f0), Color.WHITE,
					Color.WHITE, 0.0f);
			icell_4 = getPdfPCell(new Phrase(String.valueOf(violation),
					f0), Color.WHITE, Color.WHITE, 0.0f);

			innerTable.addCell(icell_1);
			innerTable.addCell(icell_2);
			innerTable.addCell(icell_3);
			innerTable.addCell(icell_4);

			imgObj = com.lowagie.text.Image
					.getInstance(PDFThemeExt.SERVER_HOME
							+ "/webapps/ncm/images/unchanged_bg.gif");
			imgObj.scalePercent(70);
			chunk = new Chunk(imgObj, 0, 0);
			icell_1 = getPdfPCell(new Phrase(chunk), Color.WHITE, Color.WHITE,
					0.0f);
			icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DevicesCompliant"),
					f0), Color.WHITE, Color.WHITE, 0.0f);
			icell_3 = getPdfPCell(new Phrase(":", f0), Color.WHITE,
					Color.WHITE, 0.0f);
			icell_4 = getPdfPCell(new Phrase(String.valueOf(compliant),
					f0), Color.WHITE, Color.WHITE, 0.0f);

			innerTable.addCell(icell_1);
			innerTable.addCell(icell_2);
			innerTable.addCell(icell_3);
			innerTable.addCell(icell_4);

			imgObj = com.lowagie.text.Image
					.getInstance(PDFThemeExt.SERVER_HOME
							+ "/webapps/ncm/images/changed_bg.gif");
			imgObj.scalePercent(70);
			chunk = new Chunk(imgObj, 0, 0);
			icell_1 = getPdfPCell(new Phrase(chunk), Color.WHITE, Color.WHITE,
					0.0f);
			icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ComplianceData"),
					f0), Color.WHITE, Color.WHITE, 0.0f);
			icell_3 = getPdfPCell(new Phrase(":", f0), Color.WHITE,
					Color.WHITE, 0.0f);
			icell_4 = getPdfPCell(new Phrase(String.valueOf(dataNotAva),
					f0), Color.WHITE, Color.WHITE, 0.0f);

			innerTable.addCell(icell_1);
			innerTable.addCell(icell_2);
			innerTable.addCell(icell_3);
			innerTable.addCell(icell_4);

			cell = getPdfPCell(innerTable, Color.WHITE, innerBody, 0.5f);
			cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
			cell.setBorder(Rectangle.BOTTOM | Rectangle.LEFT);
			table.addCell(cell);

			HashMap dataMap = new HashMap();
			dataMap.put("PIEDATASET", data);

			GraphUtil util = new GraphUtil();
			// This chart is styled by processCompliancePieChart instead of processPieChart.
			util.processCompliancePieChart(chart, dataMap);

			// BufferedImage
			java.awt.Image img = chart.createBufferedImage(250,
					140);

			imgObj = com.lowagie.text.Image.getInstance(img, Color.WHITE);
			imgObj.scalePercent(70);
			chunk = new Chunk(imgObj, 0, 0);
			cell = getPdfPCell(new Phrase(chunk), Color.WHITE, innerBody, 0.5f);
			cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
			cell.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);
			table.addCell(cell);

			return table;
		}
		return new Paragraph(I18N.getMsg("jsp.commonstr.ComplianceData"));
	}

    /**
     * Style 1 equals Font.BOLD and 0 equals Font.NORMAL. The 10-point variants are used on the
     * device status line, the 9-point ones in policy and device rows.
     */
    private Font violationRedFont = FontFactory.getFont("Helvetica", 9, Font.BOLD, violationRed);
	private Font violationRedFontF1 = FontFactory.getFont("Helvetica", 10.0f, 1, violationRed);
    private Font compliantGreenFont = FontFactory.getFont("Helvetica", 9, Font.BOLD, compliantGreen);
	private Font compliantGreenFontF1 = FontFactory.getFont("Helvetica", 10.0f, 1, compliantGreen);
	private Font compliantGreenFontF2 = FontFactory.getFont("Helvetica", 10.0f, 0, compliantGreen);

	/**
	 * Writes the policy compliance report for the POLICY_ROW request attribute. Every path adds
	 * the Report Details box and the policy snapshot. On the rules tab it then lists each rule of
	 * the policy with its device results. Otherwise it lists each device with its status, counts
	 * and rule tables. REP_CRI chooses which rules or devices appear and defaults to ALL_RULES.
	 */
	public Object getPolicyComplianceReportPdf(ServletContext sc,
			ViewContext viewCtx, Object parent, Document document,
			PdfWriter pdfWriter, PDFTheme theme, String boxType,
			HttpServletRequest request) throws Exception {
		String repCrit = request.getParameter("REP_CRI");
		String selectedTab = request.getParameter("SELECTED_TAB");
		// Any tab other than RULES_TAB, including none, counts as the device tab.
		boolean isDeviceTab = (selectedTab == null || !selectedTab
				.equals("RULES_TAB")) ? true : false;
		if (repCrit == null) {
			repCrit = "ALL_RULES";
		}

		PdfPTable maintable = getPdfPTable(1, 100, 0, 0, Rectangle.NO_BORDER);
		maintable.getDefaultCell().setPadding(4f);
		maintable.setWidthPercentage(100);

		PdfPCell mainTableCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"), flt), innerTableHeader,
				innerBody, 0.5f);
		mainTableCell.setPadding(4f);
		maintable.addCell(mainTableCell);

		PdfPTable table = getPdfPTable(4, 100, 0,
				0, Rectangle.NO_BORDER);
		// Four columns (20/20/20/40) holding two label/value pairs per row: policy name and
		// description, then config type and report criteria.
		int columnWidths[] = { 20, 20, 20, 40 };
		table.setWidths(columnWidths);

		Row compPolicyRow = (Row) request.getAttribute("POLICY_ROW");

		String policyName = (String) compPolicyRow.get("COMPPOLICY_NAME");
		String policyDescr = (String) compPolicyRow.get("DESCRIPTION");
		String configType = (String) compPolicyRow.get("CONFIG_TYPE");
		String compCri = (String) compPolicyRow.get("COMPLIANCE_CRITERIA");
		if (compCri.equals("ANY_FAILURE")) {
			compCri = I18N.getMsg("ncm.ReportPdfUtil.AnyRuleIsViolated");
		} else {
			compCri = I18N.getMsg("ncm.ReportPdfUtil.OnlyIfACritical");
		}

		com.lowagie.text.Image imgObj = com.lowagie.text.Image
				.getInstance(PDFThemeExt.SERVER_HOME
						+ "/webapps/ncm/images/policy_ico.gif");
		imgObj.scalePercent(70);
		Phrase poNamePhrase = new Phrase(" " + policyName, f1);
		com.lowagie.text.Chunk chunk = new Chunk(imgObj, 0, 0);
		// Each insertion at index 0 goes in front, so the cell reads ": ", then the icon, then the
		// name.
		poNamePhrase.add(0, chunk);

		chunk = new Chunk(": ", f1);
		poNamePhrase.add(0, chunk);

		PdfPCell policyNameCell = getPdfPCell(
				new Phrase("Policy Name", f1), white, white, 0.5f);
		policyNameCell.setVerticalAlignment(Rectangle.ALIGN_TOP);
		PdfPCell policyNameVal = getPdfPCell(poNamePhrase, white, white, 0.5f);
		PdfPCell descrCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.Description"), f1), white, white,
				0.5f);
		descrCell.setVerticalAlignment(Rectangle.ALIGN_TOP);
		PdfPCell descrVal = getPdfPCell(new Phrase(": " + policyDescr,
				f1), white, white, 0.5f);

		PdfPCell configTypeCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ConfigType"), f1), white,
				white, 0.5f);
		PdfPCell configTypeVal = getPdfPCell(new Phrase(": " + configType,
				f1), white, white, 0.5f);

		PdfPCell compCriCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ViolationCriteria"), f1),
				white, white, 0.5f);
		PdfPCell compCriVal = getPdfPCell(new Phrase(": " + compCri, f1),
				white, white, 0.5f);

		PdfPCell repCritCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportCriteria"), f1),
				white, white, 0.5f);
		PdfPCell repCritVal = getPdfPCell(new Phrase(": "
				+ getReportingOptions(repCrit, isDeviceTab), f1), white,
				white, 0.5f);

		table.addCell(policyNameCell);
		table.addCell(policyNameVal);
		table.addCell(descrCell);
		table.addCell(descrVal);
		table.addCell(configTypeCell);
		table.addCell(configTypeVal);
		table.addCell(repCritCell);
		table.addCell(repCritVal);

		// The rules tab also shows the active search filters, spanning all four columns.
		if (!isDeviceTab) {
			PdfPTable sfTable = getSearchFilterTable(false, request);
			PdfPCell filterTableCell = getPdfPCell(sfTable, white, innerBody,
					0.5f);
			filterTableCell.setPadding(7f);
			filterTableCell.setBorder(Rectangle.NO_BORDER);
			filterTableCell.setColspan(4);
			table.addCell(filterTableCell);
		}

		maintable.addCell(getPdfPCell(table, white, innerBody, 0.5f));

		maintable.addCell(getDummyTable());
		document.add(maintable);
		// The snapshot is either a table or a message paragraph, and both are Elements.
		document.add((Element) getPolicyComplianceReportGraph(document, request));

		if (!isDeviceTab) {
			document.add(getDummyTable());
			document.add(getHeaderTable(I18N.getMsg("jsp.commonstr.PolicyComplianceDetails")));
			// Without COMPPOLICY_ID the rules tab stops after the section title.
			String policyIdString = request.getParameter("COMPPOLICY_ID");
			if (policyIdString == null) {
				return getPdfPCell(new Phrase(""), white, white, 0.0f);
			}
			long policyId = Long.valueOf(policyIdString);
			DataObject resRuleStausDO = ComplianceClientUtil.getInstance()
					.getDataForPolicyComplianceReportPdf(request);
			String ruleSearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.policyReportRuleSearch);
			insertRulesReportOfPolicy(policyId, ruleSearch, document, request,
					resRuleStausDO);
			return getPdfPCell(new Phrase(""), white, white, 0.0f);
		}

		DataObject dObj = ComplianceClientUtil.getInstance()
				.getDataForPolicyComplianceReportPdf(request);

		// The Compliance Details title is added only when there is data.
		if (!dObj.isEmpty()) {
			document.add(getDummyTable());
			document.add(getHeaderTable(I18N.getMsg("ncm.ReportPdfUtil.ComplianceDetails")));
		}

		// Tables that form one device's policy slice, used to pull out its rule results.
		ArrayList tableList = new ArrayList();
		tableList.add("NCMResourcePolicyMap");
		tableList.add("NCMResourceRGroupMap");
		tableList.add("NCMResourceRuleMap");
		tableList.add("NCMCompRuleGroup");
		tableList.add("NCMComplianceRule");

		Iterator resRows = dObj.getRows("Resources");
		while (resRows.hasNext()) {
			Row resRow = (Row) resRows.next();
			// The variable holds the device name, which is what the header prints.
			String resourceID = (String) resRow.get("RESOURCENAME");
			PdfPTable table1 = getPdfPTable(1, 100, 0, 4, Rectangle.NO_BORDER);
			table1.getDefaultCell().setPadding(25f);

			String inHeaderInfo = I18N.getMsg("jsp.commonstr.HostName") + ": " + resourceID;

			PdfPCell innerHeadCell = getPdfPCell(new Phrase(inHeaderInfo,
					flt), innerTableHeader, repborderl, 0.0f, 4f);
			innerHeadCell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
			innerHeadCell.setNoWrap(true);
			table1.addCell(innerHeadCell);

			Row resPolicyRow = dObj.getRow("NCMResourcePolicyMap", resRow);
			Row resCompRow = dObj.getRow("NCMResourceCompStatus", resRow);
			// A device with no NCMResourceCompStatus row has never been checked. It gets a
			// data-not-available row and no tables.
			if (resCompRow == null) {
				PdfPCell dataNotAvaCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.DataNotAvailable"),
						f1), innerBody, repborderl, 0.0f, 4f);
				table1.addCell(dataNotAvaCell);
				document.add(table1);
				document.add(getDummyTable());
				continue;
			}
			DataObject subDO = dObj.getDataObject(tableList, resPolicyRow);

			Timestamp lastCheckTime = (Timestamp) resCompRow
					.get("LAST_CHECKED_TIME");
			String lastCheckedAt = NCMClientUtil.getInstance()
					.getFormatedDateString(lastCheckTime.getTime());

			Font statusFont = compliantGreenFont;
			// COMPLIANCE_STATUS on the policy map row is a Boolean: true shows Compliant in green,
			// false shows Violations in red.
			boolean compStatus = (Boolean) resPolicyRow
					.get("COMPLIANCE_STATUS");
			String compStatusDisplay = I18N.getMsg("jsp.commonstr.Compliant");
			if (!compStatus) {
				compStatusDisplay = I18N.getMsg("jsp.commonstr.Violations");
				statusFont = violationRedFont;
			}

			// Counts are joined straight from the row, for example Critical- 2 Major- 0 Warning- 1
			// with localized labels.
			String vioCount = I18N.getMsg("jsp.commonstr.Critical")+ "- "
					+ resPolicyRow.get("CRITICAL_COUNT") + " "
					+ I18N.getMsg("jsp.commonstr.Major")+ "- " + resPolicyRow.get("MAJOR_COUNT") + " "
					+ I18N.getMsg("jsp.commonstr.Warning")+ "- "
					+ resPolicyRow.get("WARNING_COUNT");
			String succCount = resPolicyRow.get("SUCCESS_COUNT") + "";

			// Two label/value pairs per row in 20/35/20/25 proportions, nested in the device box
			// below the host header.
			PdfPTable table2 = getPdfPTable(4, 100, 0, 0, Rectangle.NO_BORDER);
			int widths2[] = { 20, 35, 20, 25 };
			table2.setWidths(widths2);
			table2.setHorizontalAlignment(Rectangle.ALIGN_CENTER);

			Phrase statusPh = new Phrase(compStatusDisplay, statusFont);

			statusPh.add(0, new Chunk(" : ", f0));

			PdfPCell t2c1 = getPdfPCell(new Phrase(" " + I18N.getMsg("jsp.commonstr.ComplianceStatus")+ " ",
					f0), innerBody, repborderl, 0.0f, 4f);
			PdfPCell t2c2 = getPdfPCell(statusPh, innerBody, repborderl,
					0.0f, 4f);
			PdfPCell t2c3 = getPdfPCell(new Phrase(" " + I18N.getMsg("ncm.ReportPdfUtil.LastCheckRunAt"),
					f0), innerBody, repborderl, 0.0f, 4f);
			PdfPCell t2c4 = getPdfPCell(new Phrase(" : " + lastCheckedAt,
					f0), innerBody, repborderl, 0.0f, 4f);
			PdfPCell t2c5 = getPdfPCell(new Phrase(" " + I18N.getMsg("ncm.ReportPdfUtil.ViolationRuleCount")+ " ",
					f0), innerBody, repborderl, 0.0f, 4f);
			PdfPCell t2c6 = getPdfPCell(new Phrase(" : " + vioCount,
					f0), innerBody, repborderl, 0.0f, 4f);
			PdfPCell t2c7 = getPdfPCell(new Phrase(" " + I18N.getMsg("ncm.ReportPdfUtil.CompliantRuleCount")+ " ",
					f0), innerBody, repborderl, 0.0f, 4f);
			PdfPCell t2c8 = getPdfPCell(new Phrase(" : " + succCount,
					f0), innerBody, repborderl, 0.0f, 4f);
			PdfPCell t2c9 = getPdfPCell(new Phrase(" " + I18N.getMsg("ncm.ReportPdfUtil.ReportCriteria")+ " ",
					f0), innerBody, repborderl, 0.0f, 4f);
			PdfPCell t2c10 = getPdfPCell(new Phrase(" : "
					+ getReportingOptions(repCrit, isDeviceTab), f0),
					innerBody, repborderl, 0.0f, 4f);
			// Only the outer edges get borders: left on the first-column labels, right on the last
			// cell of the first two rows.
			t2c1.setBorder(Rectangle.LEFT);
			t2c5.setBorder(Rectangle.LEFT);
			t2c9.setBorder(Rectangle.LEFT);
			t2c4.setBorder(Rectangle.RIGHT);
			t2c8.setBorder(Rectangle.RIGHT);
			table2.addCell(t2c1);
			table2.addCell(t2c2);
			table2.addCell(t2c3);
			table2.addCell(t2c4);
			table2.addCell(t2c5);
			table2.addCell(t2c6);
			table2.addCell(t2c7);
			table2.addCell(t2c8);
			table2.addCell(t2c9);
			table2.addCell(t2c10);

			PdfPCell cell = new PdfPCell(table2);
			cell.setColspan(2);
			table1.addCell(cell);
			document.add(table1);

			// Rule tables are indented to 98 percent of the width under the device box.
			addComplianceDetails(subDO, document, 98, repCrit);

			document.add(getDummyTable());
		}
		return getPdfPCell(new Phrase(""), white, white, 0.0f);
	}
    // Builds the violated and compliant rule tables; rows are ordered Critical, then Major, then Warning.
    private void addComplianceDetails(DataObject subDO, Document document, int widthPercent, String repCrit) throws Exception {
        // STATUS false marks a rule the device violates and true one it complies with.
        Criteria failureCri = new Criteria (new Column("NCMResourceRuleMap", "STATUS"), new Boolean(false), QueryConstants.EQUAL);
        Criteria successCri = new Criteria (new Column("NCMResourceRuleMap", "STATUS"), new Boolean(true), QueryConstants.EQUAL);
        Iterator failureItr = subDO.getRows("NCMResourceRuleMap", failureCri);
        Iterator successItr = subDO.getRows("NCMResourceRuleMap", successCri);

        com.lowagie.text.Image imgObj = null;
        Chunk chunk = null;
        // Violated rules print for VIOLATED_RULES_ONLY and ALL_RULES, and only if there is at
        // least one.
        if((repCrit.equals("VIOLATED_RULES_ONLY") || repCrit.equals("ALL_RULES")) && failureItr.hasNext()){
            PdfPTable table4 = getPdfPTable(4, 100, 0, 4, Rectangle.NO_BORDER);
            int[] t4w = {30, 15, 25, 30};
            table4.setWidths(t4w);
            table4.getDefaultCell().setPadding(25);
            table4.setHorizontalAlignment(Element.ALIGN_CENTER);
            table4.setWidthPercentage(widthPercent);
            // Section title in the orange details font, spanning all four columns with a bottom
            // rule only.
            PdfPCell t4c1 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ViolatedRules"), compDetailsHeaderFont), white, repborderl, 0.5f, 4);
            t4c1.setHorizontalAlignment(Element.ALIGN_LEFT);
            t4c1.setColspan(4);
            t4c1.setBorder(Rectangle.BOTTOM);
            t4c1.setBorderColorBottom(repborder);
            table4.addCell(t4c1);
            PdfPCell t4c2 = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Severity"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            PdfPCell t4c3 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.RuleName"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            PdfPCell t4c4 =null;
            // The fourth column shows the rule group for ALL_RULES and the remediation description
            // for violated-only reports.
            if(repCrit.equals("ALL_RULES"))
            t4c4 = getPdfPCell(new Phrase(I18N.getMsg("jsp.compliance.AddCompRuleGrp.RuleGroupName"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            else
              t4c4 = getPdfPCell(new Phrase("Remediation Description",f1), repinnertitlebg, innerBody, 0.5f, 4);
            PdfPCell t4c5 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.Description"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            t4c2.setHorizontalAlignment(Element.ALIGN_CENTER);
            t4c3.setHorizontalAlignment(Element.ALIGN_CENTER);
            t4c4.setHorizontalAlignment(Element.ALIGN_CENTER);
            t4c5.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Header cells are added as rule name, severity, description, then the fourth column,
            // and body rows follow the same order.
            table4.addCell(t4c3);
            table4.addCell(t4c2);
            table4.addCell(t4c5);
            table4.addCell(t4c4);
            // Each rule adds four cells to the list for its severity. The lists are emptied into
            // the table in severity order after the loop, keeping query order within a severity.
            ArrayList criticalCellList = new ArrayList();
            ArrayList majorCellList = new ArrayList();
            ArrayList warningCellList = new ArrayList();
            while(failureItr.hasNext()){
                Row resRuleRow = (Row) failureItr.next();
                Row compRuleRow = subDO.getRow("NCMComplianceRule", resRuleRow);
                Long ruleId = (Long) compRuleRow.get("COMPRULE_ID");
                String ruleName = (String)  compRuleRow.get("COMPRULE_NAME");
                String severity = (String) compRuleRow.get("VIOLATION_SEVERITY");
                String descr = (String) compRuleRow.get("DESCRIPTION");
                String remidi = (String) compRuleRow.get("REMEDIATION_DESCR");
                // A rule without remediation text shows a fixed fallback string.
                if(remidi == null)
                remidi = "No Remidian defined";
                // The rule group is reached by following the rule's row to its group mapping, then
                // to the group.
                Row resRGrpRow = subDO.getRow("NCMResourceRGroupMap", resRuleRow);
                Row ruleGroupRow = subDO.getRow("NCMCompRuleGroup", resRGrpRow);
                String rgName = (String) ruleGroupRow.get("COMPRULEGROUP_NAME");
                String sevImageName = "";
                if(severity.equals("Critical")){
                    sevImageName = "/webapps/ncm/images/critical_ico.gif";
                }
                else if(severity.equals("Major")){
                    sevImageName = "/webapps/ncm/images/major_ico.gif";
                }
                else if(severity.equals("Warning")){
                    sevImageName = "/webapps/ncm/images/warning_ico.gif";
                }

                // Icon path chosen from the severity; each of the three known severities has its
                // own icon file.
                imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + sevImageName);
                imgObj.scalePercent(70);
                Phrase sevPhrase = new Phrase(" "+ severity,f1);
                chunk = new Chunk(imgObj,0,0);
                sevPhrase.add(0, chunk);

                t4c2 = getPdfPCell(sevPhrase, white, innerBody, 0.5f, 4);

                imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/rule_ico.gif");
                imgObj.scalePercent(70);
                sevPhrase = new Phrase(" "+ ruleName,f1);
                chunk = new Chunk(imgObj,0,0);
                sevPhrase.add(0, chunk);

                t4c3 = getPdfPCell(sevPhrase, white, innerBody, 0.5f, 4);

                imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/rule_group_ico.gif");
                imgObj.scalePercent(70);
                if(repCrit.equals("ALL_RULES")){
                sevPhrase = new Phrase(" "+ rgName,f1);
                chunk = new Chunk(imgObj,0,0);
                sevPhrase.add(0, chunk);
                }
                else{
                    sevPhrase = new Phrase(" "+ remidi,f1);
                }

                t4c4 = getPdfPCell(sevPhrase, white, innerBody, 0.5f, 4);


                t4c5 = getPdfPCell(new Phrase(descr,f1), white, innerBody, 0.5f, 4);

                if(severity.equals("Critical")){
                    criticalCellList.add(t4c3);
                    criticalCellList.add(t4c2);
                    criticalCellList.add(t4c5);
                    criticalCellList.add(t4c4);
                }
                else if(severity.equals("Major")){
                    majorCellList.add(t4c3);
                    majorCellList.add(t4c2);
                    majorCellList.add(t4c5);
                    majorCellList.add(t4c4);
                }
                else if(severity.equals("Warning")){
                    warningCellList.add(t4c3);
                    warningCellList.add(t4c2);
                    warningCellList.add(t4c5);
                    warningCellList.add(t4c4);
                }
            }
            Iterator itr = criticalCellList.iterator();
            while(itr.hasNext()){
                table4.addCell((PdfPCell)itr.next());
            }
            itr = majorCellList.iterator();
            while(itr.hasNext()){
                table4.addCell((PdfPCell)itr.next());
            }
            itr = warningCellList.iterator();
            while(itr.hasNext()){
                table4.addCell((PdfPCell)itr.next());
            }
            document.add(table4);
        }
        // Compliant rules print for COMPLIANT_RULES_ONLY and ALL_RULES, and their fourth column
        // always shows the rule group.
        if((repCrit.equals("COMPLIANT_RULES_ONLY") || repCrit.equals("ALL_RULES")) && successItr.hasNext()){
            PdfPTable table4 = getPdfPTable(4, 100, 0, 4, Rectangle.NO_BORDER);
            int[] t4w = {30, 15, 25, 30};
            table4.setWidths(t4w);
            table4.getDefaultCell().setPadding(25);
            table4.setHorizontalAlignment(Element.ALIGN_CENTER);
            table4.setWidthPercentage(widthPercent);
            PdfPCell t4c1 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.CompliantRules"), compDetailsHeaderFont), white, repborderl, 0.5f, 4);
            t4c1.setHorizontalAlignment(Element.ALIGN_LEFT);
            t4c1.setColspan(4);
            t4c1.setBorder(Rectangle.BOTTOM);
            t4c1.setBorderColorBottom(repborder);
            table4.addCell(t4c1);
            PdfPCell t4c2 = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Severity"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            PdfPCell t4c3 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.RuleName"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            PdfPCell t4c4 = getPdfPCell(new Phrase(I18N.getMsg("jsp.compliance.AddCompRuleGrp.RuleGroupName"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            PdfPCell t4c5 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.Description"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            t4c2.setHorizontalAlignment(Element.ALIGN_CENTER);
            t4c3.setHorizontalAlignment(Element.ALIGN_CENTER);
            t4c4.setHorizontalAlignment(Element.ALIGN_CENTER);
            t4c5.setHorizontalAlignment(Element.ALIGN_CENTER);
            table4.addCell(t4c3);
            table4.addCell(t4c2);
            table4.addCell(t4c5);
            table4.addCell(t4c4);
            ArrayList criticalCellList = new ArrayList();
            ArrayList majorCellList = new ArrayList();
            ArrayList warningCellList = new ArrayList();
            while(successItr.hasNext()){
                Row resRuleRow = (Row) successItr.next();
                Row compRuleRow = subDO.getRow("NCMComplianceRule", resRuleRow);
                Long ruleId = (Long) compRuleRow.get("COMPRULE_ID");
                String ruleName = (String)  compRuleRow.get("COMPRULE_NAME");
                String severity = (String) compRuleRow.get("VIOLATION_SEVERITY");
                String descr = (String) compRuleRow.get("DESCRIPTION");

                Row resRGrpRow = subDO.getRow("NCMResourceRGroupMap", resRuleRow);
                Row ruleGroupRow = subDO.getRow("NCMCompRuleGroup", resRGrpRow);
                String rgName = (String) ruleGroupRow.get("COMPRULEGROUP_NAME");
                String sevImageName = "";
                if(severity.equals("Critical")){
                    sevImageName = "/webapps/ncm/images/critical_ico.gif";
                }
                else if(severity.equals("Major")){
                    sevImageName = "/webapps/ncm/images/major_ico.gif";
                }
                else if(severity.equals("Warning")){
                    sevImageName = "/webapps/ncm/images/warning_ico.gif";
                }

                imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + sevImageName);
                imgObj.scalePercent(70);
                Phrase sevPhrase = new Phrase(" "+ severity,f1);
                chunk = new Chunk(imgObj,0,0);
                sevPhrase.add(0, chunk);

                t4c2 = getPdfPCell(sevPhrase, white, innerBody, 0.5f, 4);

                imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/rule_ico.gif");
                imgObj.scalePercent(70);
                sevPhrase = new Phrase(" "+ ruleName,f1);
                chunk = new Chunk(imgObj,0,0);
                sevPhrase.add(0, chunk);

                t4c3 = getPdfPCell(sevPhrase, white, innerBody, 0.5f, 4);

                imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/rule_group_ico.gif");
                imgObj.scalePercent(70);
                sevPhrase = new Phrase(" "+ rgName,f1);
                chunk = new Chunk(imgObj,0,0);
                sevPhrase.add(0, chunk);

                t4c4 = getPdfPCell(sevPhrase, white, innerBody, 0.5f, 4);


                t4c5 = getPdfPCell(new Phrase(descr,f1), white, innerBody, 0.5f, 4);

                if(severity.equals("Critical")){
                    criticalCellList.add(t4c3);
                    criticalCellList.add(t4c2);
                    criticalCellList.add(t4c5);
                    criticalCellList.add(t4c4);
                }
                else if(severity.equals("Major")){
                    majorCellList.add(t4c3);
                    majorCellList.add(t4c2);
                    majorCellList.add(t4c5);
                    majorCellList.add(t4c4);
                }
                else if(severity.equals("Warning")){
                    warningCellList.add(t4c3);
                    warningCellList.add(t4c2);
                    warningCellList.add(t4c5);
                    warningCellList.add(t4c4);
                }
            }
            Iterator itr = criticalCellList.iterator();
            while(itr.hasNext()){
                table4.addCell((PdfPCell)itr.next());
            }
            itr = majorCellList.iterator();
            while(itr.hasNext()){
                table4.addCell((PdfPCell)itr.next());
            }
            itr = warningCellList.iterator();
            while(itr.hasNext()){
                table4.addCell((PdfPCell)itr.next());
            }
            document.add(table4);
        }


    }

  /**
   * Builds the device compliance snapshot: a 3D bar chart of rule counts from
   * getDDCompGraphDataSet under a title row, with a footer image below. Returns a message
   * paragraph when there is no dataset.
   */
  public Object getDeviceComplianceReportGraph(Document document, HttpServletRequest request) throws Exception
    {
        DefaultCategoryDataset data= ComplianceClientUtil.getInstance().getDDCompGraphDataSet(request);
        if(data != null){
        JFreeChart chart = ChartFactory.createBarChart3D(null,"",I18N.getMsg("ncm.ReportPdfUtil.RuleCount"),data, PlotOrientation.VERTICAL,true,true,false);
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setPadding(4);
        table.setWidthPercentage(100);
        PdfPCell cell =getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ComplianceSnapshot"), flt), innerTableHeader, innerBody, 0.5f, 4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(cell);
        // The chart is styled with no option map. At 370 by 180 pixels and 70 percent it prints at
        // about 259 by 126 points.
        new GraphUtil().processComplianceBarChart(chart,null);
        java.awt.Image img = chart.createBufferedImage(370,180);
        com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance(img,Color.WHITE);
        imgObj.scalePercent(70);
        cell = getPdfPCell(new Phrase (new Chunk(imgObj,0,0)), white, innerBody, 0.5f, 4);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        // NO_BORDER is 0, so the sum is the same bitmask as RIGHT | LEFT. The chart cell is open
        // top and bottom and joins the footer image cell, whose adjoining paddings are zero.
        cell.setBorder(Rectangle.NO_BORDER+Rectangle.RIGHT+Rectangle.LEFT);
        cell.setPaddingBottom(0f);
        table.addCell(cell);
        imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/compliant_bottom.gif");
        imgObj.scalePercent(70);
        cell = getPdfPCell(new Phrase (new Chunk(imgObj,0,0)), white, innerBody, 0.5f, 4);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_TOP);
        cell.setBorder(Rectangle.NO_BORDER+Rectangle.BOTTOM+Rectangle.LEFT+Rectangle.RIGHT);
        cell.setPaddingTop(0f);
        table.addCell(cell);
        return table;
        }
        return  new Paragraph(I18N.getMsg("jsp.commonstr.ComplianceData"));
    }
	
	

	/**
	 * Generate device compliance pdf report.
	 *
	 * @param document
	 *            the document
	 * @param viewCtx
	 *            the view ctx
	 * @throws Exception
	 *             the exception
	 */
	public Object getDeviceComplianceReportPdf(Document document, ViewContext viewCtx) throws Exception {
		// RESOURCE_NAME and DEVICE_COMP_DATA come from request attributes; the DataObject must be
		// non-null. The report is the details box, the snapshot chart, then the policy boxes and
		// rule tables for the device.
		HttpServletRequest request = viewCtx.getRequest();
		String hostName = (String) request.getAttribute("RESOURCE_NAME");
		String repCrit = request.getParameter("REP_CRI");
		if (repCrit == null) {
			repCrit = "ALL_RULES";
		}
		PdfPTable maintable = getPdfPTable(1, 100, 0, 0, 0);
		maintable.getDefaultCell().setPadding(4f);
		maintable.setWidthPercentage(100);
		PdfPCell mainTableCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails", new Object[0]),
				flt), innerTableHeader, innerBody, 0.5f);
		mainTableCell.setPadding(4f);
		maintable.addCell(mainTableCell);

		DataObject dObj = (DataObject) request.getAttribute("DEVICE_COMP_DATA");
		// With no compliance data, only the details box with a message is added.
		if (dObj.isEmpty()) {
			PdfPCell dataNotAvaCell = getPdfPCell(
					new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ComplianceDataNotAvailableForHost", new Object[0]) + " : "
							+ hostName, f1), innerBody, repborderl, 0.0f, 4.0f);
			maintable.addCell(dataNotAvaCell);
			maintable.addCell(getDummyTable());
			document.add(maintable);
			return getPdfPCell(new Phrase(""), white, white, 0.0f);
		}

		// Creating inner table for report details
		PdfPTable table = getPdfPTable(4, 100, 0, 0, 0);

		// Four columns (20/35/15/30), two label/value pairs per row: host name and status, then
		// last check time and report criteria.
		int[] iw = { 20, 35, 15, 30 };
		table.setWidths(iw);

		Row resCompStatus = dObj.getFirstRow("NCMResourceCompStatus");
		String deviceComplianceStatus = (String) resCompStatus.get("COMPLIANCE_STATUS");
		Timestamp tstamp = (Timestamp) resCompStatus.get("LAST_CHECKED_TIME");
		String lastCheckTime = NCMClientUtil.getInstance().getFormatedDateString(tstamp.getTime());
		// Counts missing from the request print as "null", since concatenation with a string
		// converts them.
		String criticalCount = "" + request.getAttribute("CRITICAL_VIO_COUNT");
		String majorCount = "" + request.getAttribute("MAJOR_VIO_COUNT");
		String warningCount = "" + request.getAttribute("WARN_VIO_COUNT");

		String vioCount = I18N.getMsg("jsp.commonstr.Critical", new Object[0]) + "- " + criticalCount + " " + I18N.getMsg("jsp.commonstr.Major", new Object[0]) + "- "
				+ majorCount + " " + I18N.getMsg("jsp.commonstr.Warning", new Object[0]) + "- " + warningCount;

		Phrase hostNamePhrase = new Phrase(": " + hostName, f1);

		com.lowagie.text.Image imgObj = null;

		Chunk chunk = null;

		// Adding host name

		
		  PdfPCell hostNameCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.HostName",
		  new Object[0]), f1),white, white, 0.5f); hostNameCell.setVerticalAlignment(Element.ALIGN_TOP);
		  hostNameCell.setPaddingRight(0f);
		  
		  PdfPCell hostNameVal = getPdfPCell(hostNamePhrase,white, white, 0.5f); hostNameVal.setPaddingLeft(0f);
		 
		// Creating the status phrase with icons and colour
		PdfPCell compStatusCell = null;
		PdfPCell compStatusVal = null;
		Phrase statusPh = null;

		String imageName = "compliant_ico.gif"; // default
		// compliant
		// icon.
		Font statusFont = compliantGreenFontF1;
		// Only the exact status "Violation" switches to red and the violation icon. Any other
		// value shows green with the compliant icon.
		if (deviceComplianceStatus.equals("Violation")) {
			statusFont = violationRedFontF1;
			imageName = "violation_ico.gif";
		}
		imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/" + imageName);
		imgObj.scalePercent(70f);
		statusPh = new Phrase(" " + deviceComplianceStatus, statusFont);
		chunk = new Chunk(imgObj, 0, 0);
		// Successive inserts at index 0 give ": ", then the icon, then the status text.
		statusPh.add(0, chunk);
		statusPh.add(0, new Chunk(": ", f0));
		compStatusCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ComplianceStatus", new Object[0]), f1), white,
				white, 0.5f);
		compStatusCell.setVerticalAlignment(Element.ALIGN_TOP);
		compStatusCell.setPaddingRight(0f);
		compStatusVal = getPdfPCell(statusPh, white, white, 0.5f);
		compStatusVal.setPaddingLeft(0f);

		PdfPCell lastCheckAtCell = getPdfPCell(
				new Phrase(I18N.getMsg("ncm.ReportPdfUtil.LastCheckRunAt", new Object[0]), f1), white, white, 0.5f);
		lastCheckAtCell.setPaddingRight(0f);
		PdfPCell lastCheckAtVal = getPdfPCell(new Phrase(": " + lastCheckTime, f1), white, white, 0.5f);
		lastCheckAtVal.setPaddingLeft(0f);

		PdfPCell repCritAtCell = getPdfPCell(
				new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportCriteria", new Object[0]), f1), white, white, 0.5f);
		repCritAtCell.setPaddingRight(0f);
		PdfPCell repCheckAtVal = getPdfPCell(new Phrase(": " + getReportingOptions(repCrit, true), f1), white,
				white, 0.5f);
		repCheckAtVal.setPaddingLeft(0f);

		table.addCell(hostNameCell);
		table.addCell(hostNameVal);
		table.addCell(compStatusCell);
		table.addCell(compStatusVal);
		table.addCell(lastCheckAtCell);
		table.addCell(lastCheckAtVal);
		table.addCell(repCritAtCell);
		table.addCell(repCheckAtVal);
		maintable.addCell(getPdfPCell(table, white, innerBody, 0.5f));
		maintable.addCell(getDummyTable());
		document.add(maintable);

		// Adding graph
		document.add((Element) getDeviceComplianceReportGraph(document, request));

		// Adding compliance details header
		document.add(getDummyTable());
		document.add(getHeaderTable(I18N.getMsg("ncm.ReportPdfUtil.ComplianceDetails", new Object[0])));

		// Policy data for this device comes from a separate query, not from DEVICE_COMP_DATA.
		DataObject policyDObj = ComplianceClientUtil.getInstance().getDataForDeviceComplianceReportPdf(request);

		// Get compliance rules details
		ArrayList tableList = new ArrayList();
		tableList.add("NCMResourcePolicyMap");
		tableList.add("NCMResourceRGroupMap");
		tableList.add("NCMResourceRuleMap");
		tableList.add("NCMCompRuleGroup");
		tableList.add("NCMComplianceRule");
		// Policy boxes use the full width and their rule tables 98 percent.
		addDevicePolicyDetails(policyDObj, tableList, document, 100, 98, repCrit);

		return getPdfPCell(new Phrase(""), white, white, 0.0f);

	}



	/**
	 * For each policy mapping row in policyDObj, adds a policy box with settings, status and rule
	 * counts, then that policy's rule tables. tableList names the tables of the policy slice
	 * handed to addComplianceDetails. The two widths set the box and the rule tables separately.
	 */
	private void addDevicePolicyDetails(DataObject policyDObj, ArrayList tableList, Document document, int policyTabWidth, int detailsTabWidth,String repCrit) throws Exception{

		// Blank cell spanning two columns with a right border. It fills the right half of the
		// description and status rows, so the box edge stays closed.
		PdfPCell emptyCell = getPdfPCell(new Phrase(" ", f0), white, innerBody, 0.5f, 4.0f);
		emptyCell.setColspan(2);
		emptyCell.setBorder(Rectangle.RIGHT);
		Iterator policyRows = policyDObj.getRows("NCMResourcePolicyMap");
		while (policyRows.hasNext()) {
			Row policyRow = (Row) policyRows.next();
			Row compPolicyRow = policyDObj.getRow("NCMCompliancePolicy", policyRow);
			String policyName = (String) compPolicyRow.get("COMPPOLICY_NAME");
			String policyDescr = (String) compPolicyRow.get("DESCRIPTION");
			String configType = (String) compPolicyRow.get("CONFIG_TYPE");
			String compCri = (String) compPolicyRow.get("COMPLIANCE_CRITERIA");
			if (compCri.equals("ANY_FAILURE")) {
				compCri = I18N.getMsg("ncm.ReportPdfUtil.AnyRuleIsViolated", new Object[0]);
			} else {
				compCri = I18N.getMsg("ncm.ReportPdfUtil.OnlyIfACritical", new Object[0]);
			}
			Font statusFont = compliantGreenFont;
			// Policy-level status is a Boolean on the mapping row; true means compliant.
			boolean compStatus = (Boolean) policyRow.get("COMPLIANCE_STATUS");
			String compStatusDisplay = I18N.getMsg("jsp.commonstr.Compliant", new Object[0]);
			if (!compStatus) {
				compStatusDisplay = I18N.getMsg("jsp.commonstr.Violations", new Object[0]);
				statusFont = violationRedFont;
			}
			String vioCount = I18N.getMsg("jsp.commonstr.Critical", new Object[0]) + "- " + policyRow.get("CRITICAL_COUNT") + " "
					+ I18N.getMsg("jsp.commonstr.Major", new Object[0]) + "- " + policyRow.get("MAJOR_COUNT") + " " + I18N.getMsg("jsp.commonstr.Warning", new Object[0])
					+ "- " + policyRow.get("WARNING_COUNT");
			String succCount = policyRow.get("SUCCESS_COUNT") + "";

			PdfPTable table1 = getPdfPTable(1, 100, 0, 4, 0);
			table1.getDefaultCell().setPadding(25f);
			table1.setWidthPercentage(policyTabWidth);
			String inHeaderInfo = I18N.getMsg("jsp.commonstr.PolicyName", new Object[0]) + " : " + policyName;
			PdfPCell innerHeadCell = getPdfPCell(new Phrase(inHeaderInfo, flt), innerTableHeader, repborderl,
					0.0f, 4.0f);
			innerHeadCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			innerHeadCell.setNoWrap(true);
			table1.addCell(innerHeadCell);
			PdfPTable table2 = getPdfPTable(4, 100, 0, 0, 0);
			int[] t2w = { 20, 35, 20, 25 };
			table2.setWidths(t2w);
			table2.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			Phrase statusPh = new Phrase(compStatusDisplay, statusFont);
			statusPh.add(0, new Chunk(" : ", f0));
			
			PdfPCell t2c1 = getPdfPCell(new Phrase(" " + I18N.getMsg("jsp.commonstr.Description", new Object[0]) + " ", f0), white, innerBody, 0.5f,
					4.0f);
			t2c1.setBorder(Rectangle.LEFT);
			PdfPCell t2c2 = getPdfPCell(new Phrase(" : " + policyDescr, f0), white, innerBody, 0.0f, 4.0f);
			PdfPCell t2c3 = getPdfPCell(new Phrase(" " + I18N.getMsg("jsp.commonstr.ConfigType", new Object[0]) + " ", f0), white, innerBody, 0.5f,
					4.0f);
			t2c3.setBorder(Rectangle.LEFT | Rectangle.BOTTOM);
			t2c3.setPaddingBottom(6f);
			PdfPCell t2c4 = getPdfPCell(new Phrase(" : " + configType, f0), white, innerBody, 0.5f, 4.0f);
			t2c4.setBorder(Rectangle.BOTTOM);
			t2c4.setPaddingBottom(6f);
			PdfPCell t2c5 = getPdfPCell(new Phrase(" " + I18N.getMsg("ncm.ReportPdfUtil.ViolationCriteria", new Object[0]), f0), white,
					innerBody, 0.5f, 4.0f);
			t2c5.setBorder(Rectangle.BOTTOM);
			t2c5.setPaddingBottom(6f);
			PdfPCell t2c6 = getPdfPCell(new Phrase(" : " + compCri, f0), white, innerBody, 0.5f, 4.0f);
			t2c6.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);
			t2c6.setPaddingBottom(6f);
			PdfPCell t2c7 = getPdfPCell(new Phrase(" " + I18N.getMsg("jsp.commonstr.ComplianceStatus", new Object[0]) + " ", f0), white, innerBody,
					0.5f, 4.0f);
			t2c7.setBorder(Rectangle.LEFT);
			PdfPCell t2c8 = getPdfPCell(statusPh, white, innerBody, 0.0f, 4.0f);
			PdfPCell t2c9 = getPdfPCell(new Phrase(" " + I18N.getMsg("ncm.ReportPdfUtil.ViolationRuleCount", new Object[0]) + " ", f0), white,
					innerBody, 0.5f, 4.0f);
			t2c9.setBorder(Rectangle.LEFT | Rectangle.BOTTOM);
			PdfPCell t2c10 = getPdfPCell(new Phrase(" : " + vioCount, f0), white, innerBody, 0.5f, 4.0f);
			t2c10.setBorder(Rectangle.BOTTOM);
			PdfPCell t2c11 = getPdfPCell(new Phrase(" " + I18N.getMsg("ncm.ReportPdfUtil.CompliantRuleCount", new Object[0]) + " ", f0), white,
					innerBody, 0.5f, 4.0f);
			t2c11.setBorder(Rectangle.BOTTOM);
			PdfPCell t2c12 = getPdfPCell(new Phrase(" : " + succCount, f0), white, innerBody, 0.5f, 4.0f);
			t2c12.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);

			// Rows: description and blank; config type and violation criteria; status and blank;
			// violated and compliant counts. Bottom borders on the second and fourth rows split
			// the box into two bands.
			table2.addCell(t2c1);
			table2.addCell(t2c2);
			table2.addCell(emptyCell);
			table2.addCell(t2c3);
			table2.addCell(t2c4);
			table2.addCell(t2c5);
			table2.addCell(t2c6);
			table2.addCell(t2c7);
			table2.addCell(t2c8);
			table2.addCell(emptyCell);
			table2.addCell(t2c9);
			table2.addCell(t2c10);
			table2.addCell(t2c11);
			table2.addCell(t2c12);
			PdfPCell cell = new PdfPCell(table2);
			cell.setColspan(2);
			table1.addCell(cell);
			document.add(table1);
			DataObject subDO = policyDObj.getDataObject(tableList, policyRow);
			addComplianceDetails(subDO, document, detailsTabWidth,repCrit);
			document.add(getDummyTable());
		}
	
	}

	/**
	 * Builds the device spm report graph.
	 *
	 * @return the object
	 */
	private Object getDeviceSPMReportGraph(Document document, HttpServletRequest request) throws Exception {
		// RESOURCEID must be a numeric parameter.
		Long resourceId = new Long(request.getParameter("RESOURCEID"));
		Row summaryRow = new Row("NCMSwitchPortSummary");
		summaryRow.set("RESOURCEID", resourceId);
		DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get("NCMSwitchPortSummary", summaryRow);
		// The fetched result is searched for the device's summary row. Without one, all port
		// counts stay 0.
		summaryRow = dobj.findRow(summaryRow);

		int totalPort = 0;
		int usedPort = 0;
		int availblePort = 0;
		int transientPort = 0;

		JFreeChart chart = null;

		DefaultCategoryDataset data = new DefaultCategoryDataset();

		// Collecting port details
		if (summaryRow != null) {
			totalPort = (Integer) summaryRow.get("TOTALPORTCOUNT");
			usedPort = (Integer) summaryRow.get("USEDPORT");
			availblePort = (Integer) summaryRow.get("AVAILABLEPORT");
			transientPort = (Integer) summaryRow.get("TRANSIENTPORT");
		}

		// Each count is its own series and category, which gives one bar per kind of port.
		data.addValue(usedPort, "Used Port", "Used Port");
		data.addValue(availblePort, "Available Port", "Available Port");
		data.addValue(transientPort, "Transient Port", "Transient Port");

		if (data != null) {
			chart = ChartFactory.createBarChart3D(null, "", I18N.getMsg("ncm.ReportPdfUtil.PortCount", new Object[0]), data,
					PlotOrientation.VERTICAL, true, true, false);

			PdfPTable table1 = new PdfPTable(2);
			// Equal halves, with the title spanning both.
			table1.setWidths(new int[] { 60, 60 });
			table1.getDefaultCell().setPadding(4f);
			table1.setWidthPercentage(100);

			PdfPCell cell = getPdfPCell(
					new Phrase(I18N.getMsg("jsp.commonstr.DistributionOfPorts", new Object[0]), flt),
					innerTableHeader, innerBody, 0.5f);
			cell.setColspan(2);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPadding(4f);
			table1.addCell(cell);

			Chunk chunk = null;
			com.lowagie.text.Image imgObj = null;

			PdfPTable innerTable = new PdfPTable(4);
			innerTable.setWidths(new int[] { 5, 65, 5, 25 });

			// The total row has no icon because the chart has no bar for it.
			PdfPCell icell_1 = getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0.0f);
			PdfPCell icell_2 = getPdfPCell(
					new Phrase(I18N.getMsg("jsp.commonstr.TotalNumberOfPorts", new Object[0]), f3), Color.WHITE,
					Color.WHITE, 0.0f);
			PdfPCell icell_3 = getPdfPCell(new Phrase(":", f0), Color.WHITE, Color.WHITE, 0.0f);
			PdfPCell icell_4 = getPdfPCell(new Phrase(String.valueOf(totalPort), f0), Color.WHITE, Color.WHITE,
					0.0f);

			innerTable.addCell(icell_1);
			innerTable.addCell(icell_2);
			innerTable.addCell(icell_3);
			innerTable.addCell(icell_4);

			imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/unchanged_bg.gif");
			imgObj.scalePercent(70f);
			icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj, 0, 0)), Color.WHITE, Color.WHITE, 0.0f);
			icell_2 = getPdfPCell(
					new Phrase(I18N.getMsg("jsp.commonstr.NumberOfUsedPorts", new Object[0]), f0), Color.WHITE,
					Color.WHITE, 0.0f);
			icell_3 = getPdfPCell(new Phrase(":", f0), Color.WHITE, Color.WHITE, 0.0f);
			icell_4 = getPdfPCell(new Phrase(String.valueOf(usedPort), f0), Color.WHITE, Color.WHITE, 0.0f);

			innerTable.addCell(icell_1);
			innerTable.addCell(icell_2);
			innerTable.addCell(icell_3);
			innerTable.addCell(icell_4);

			imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/changed_bg.gif");
			imgObj.scalePercent(70f);
			icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj, 0, 0)), Color.WHITE, Color.WHITE, 0.0f);
			icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.NumberOfAvailablePorts", new Object[0]), f0),
					Color.WHITE, Color.WHITE, 0.0f);
			icell_3 = getPdfPCell(new Phrase(":", f0), Color.WHITE, Color.WHITE, 0.0f);
			icell_4 = getPdfPCell(new Phrase(String.valueOf(availblePort), f0), Color.WHITE, Color.WHITE, 0.0f);

			innerTable.addCell(icell_1);
			innerTable.addCell(icell_2);
			innerTable.addCell(icell_3);
			innerTable.addCell(icell_4);

			imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/conflict_bg.gif");
			imgObj.scalePercent(70f);
			icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj, 0, 0)), Color.WHITE, Color.WHITE, 0.0f);
			icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.NumberOfTransientPorts", new Object[0]) + " :", f0),
					Color.WHITE, Color.WHITE, 0.0f);
			icell_3 = getPdfPCell(new Phrase(":", f0), Color.WHITE, Color.WHITE, 0.0f);
			icell_4 = getPdfPCell(new Phrase(String.valueOf(transientPort), f0), Color.WHITE, Color.WHITE, 0.0f);

			innerTable.addCell(icell_1);
			innerTable.addCell(icell_2);
			innerTable.addCell(icell_3);
			innerTable.addCell(icell_4);

			cell = getPdfPCell(innerTable, Color.WHITE, innerBody, 0.5f);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setBorder(Rectangle.LEFT | Rectangle.BOTTOM);

			table1.addCell(cell);

			GraphUtil util = new GraphUtil();
			// Chart settings are applied with no option map before the 370 by 180 pixel image is
			// drawn.
			util.processSwitchportBarChart(chart, null);

			java.awt.Image img = chart.createBufferedImage(370, 180);
			imgObj = com.lowagie.text.Image.getInstance(img, Color.WHITE);
			imgObj.scalePercent(70f);
			chunk = new Chunk(imgObj, 0, 0);

			cell = getPdfPCell(new Phrase(chunk), Color.WHITE, innerBody, 0.5f);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);
			table1.addCell(cell);

			return table1;

		}

		return new Paragraph(I18N.getMsg("ncm.ReportPdfUtil.SwitchPortDataNotAvailable", new Object[0]));

	}
	
	

	
	/**
	 * Writes the switch port report for the device in the RESOURCEID parameter. It adds a details
	 * box with host, last successful scan, last scan status and time, then the port chart and a
	 * legend. It then adds the port list from the SPM_DD_View view and, when MAC addresses are
	 * marked as selected, the multi-MAC sections.
	 */
	public Object getDeviceSPMReportPdf(ServletContext application, ViewContext vc, Object parent, Document document, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception 
	{
		HttpServletRequest request = vc.getRequest();

		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

		String resourceID = request.getParameter("RESOURCEID");		
		String hostName = NCMClientUtil.getInstance().getResourceName(new Long(resourceID));

		PdfPTable maintable = getPdfPTable(1, 100, 0, 0, 0);
		maintable.getDefaultCell().setPadding(4);
		maintable.setWidthPercentage(100);

		PdfPCell mainTableCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"),flt),innerTableHeader,innerBody,0.5f);
		mainTableCell.setPadding(4);
		maintable.addCell(mainTableCell);

		Criteria rescri = new Criteria(new Column("NCMSwitchPortSummary", "RESOURCEID"),new Long(resourceID),QueryConstants.EQUAL); 		
		DataObject dObj = persistence.get("NCMSwitchPortSummary",rescri);
		// Without a switch port summary, only the details box with a message is added.
		if(dObj.isEmpty())
		{
			PdfPCell dataNotAvaCell = getPdfPCell(new Phrase( I18N.getMsg("ncm.ReportPdfUtil.SwitchPortDataNotAvailableHost") +" : "+ hostName, f1),innerBody,repborderl,0f,4f);
			maintable.addCell(dataNotAvaCell);
			maintable.addCell(getDummyTable());
			document.add(maintable);
			return  getPdfPCell(new Phrase(""), white, white, 0);
		}

		PdfPTable table = getPdfPTable(6, 100, 0, 0, 0);
		// Six columns, label/colon/value twice per row.
		int[] iw ={20, 2, 28, 20, 2, 28};
		table.setWidths(iw);

		PdfPCell emptyCell = getPdfPCell(new Phrase(" ", f0), white, repborder,0); 

		Row resSPMStatus = dObj.getFirstRow("NCMSwitchPortSummary");

		String deviceSPMStatus = (String) resSPMStatus.get("STATUS");		
		Timestamp tstamp = (Timestamp) resSPMStatus.get("LASTSCANTIME");		
		String SlastCheckTime = NCMClientUtil.getInstance().getFormatedDateString(tstamp.getTime());

		com.lowagie.text.Image imgObj=null;
		Chunk chunk  = null;		

		PdfPCell hostNameCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.HostName"),f0),white, white, 0.5f);
		hostNameCell.setPaddingRight(0f);
		PdfPCell colCell1 = getPdfPCell(new Phrase(":",f0),white, white, 0.5f);
		colCell1.setPaddingRight(0f);
		PdfPCell hostNameVal = getPdfPCell(new Phrase(hostName,f0),white, white, 0.5f);
		hostNameVal.setPaddingLeft(0f);			

		Timestamp successscantime = (Timestamp) resSPMStatus.get("LASTSUCCESSSCAN");
		String successScan = null;		
		// A scan that never succeeded shows Not Available.
		if(successscantime != null)
		{
			successScan = NCMClientUtil.getInstance().getFormatedDateString(successscantime.getTime()) ;
		}
		else
		{
			successScan =  I18N.getMsg("ncm.ReportPdfUtil.NotAvailable"); 
		}

		PdfPCell lastScanCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastSuccessfulScan"),f0),white, white, 0.5f);
		lastScanCell.setPaddingRight(0f);
		PdfPCell colCell2 = getPdfPCell(new Phrase(":",f0),white, white, 0.5f);
		colCell2.setPaddingRight(0f);
		PdfPCell lastScanVal = getPdfPCell(new Phrase(successScan ,f0),white, white, 0.5f);
		lastScanVal.setPaddingLeft(0f);		


		//last scan status with image icon

		String imageName = null;
		// Only "FAILURE" counts as failed; any other status is shown as success.
		if(deviceSPMStatus.equals("FAILURE"))
		{
			imageName = "violation_ico.gif";
			deviceSPMStatus = I18N.getMsg("jsp.commonstr.Failure");
		}
		else{			
			deviceSPMStatus = I18N.getMsg("jsp.commonstr.Success");
			imageName = "compliant_ico.gif";
		}

		imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/"+imageName);	
		imgObj.scalePercent(70);
		Phrase statusPh = new Phrase(deviceSPMStatus,f0);
		chunk = new Chunk(imgObj, 0, -2);
		statusPh.add(0, chunk);

		PdfPCell spmStatusCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.LastScanStatus"),f0),white, white, 0.5f);
		spmStatusCell.setPaddingRight(0f);
		PdfPCell colCell3 = getPdfPCell(new Phrase(":",f0),white, white, 0.5f);
		colCell3.setPaddingRight(0f);
		PdfPCell spmStatusVal = getPdfPCell(statusPh,white, white, 0.5f);
		spmStatusVal.setPaddingLeft(2f);		


		PdfPCell spmlastScanAtCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastScannedAt"),f0),white, white, 0.5f);
		spmlastScanAtCell.setPaddingRight(0f);
		PdfPCell colCell4 = getPdfPCell(new Phrase(":",f0),white, white, 0.5f);
		colCell4.setPaddingRight(0f);
		PdfPCell spmlastScanAtVal = getPdfPCell(new Phrase(SlastCheckTime,f0),white, white, 0.5f);
		spmlastScanAtVal.setPaddingLeft(0f);


		table.addCell(hostNameCell);
		table.addCell(colCell1);
		table.addCell(hostNameVal);
		table.addCell(lastScanCell);
		table.addCell(colCell2);
		table.addCell(lastScanVal);
		table.addCell(spmStatusCell);
		table.addCell(colCell3);
		table.addCell(spmStatusVal);
		table.addCell(spmlastScanAtCell);
		table.addCell(colCell4);
		table.addCell(spmlastScanAtVal);

		maintable.addCell(getPdfPCell(table, white, innerBody, 0.5f));
		maintable.addCell(getDummyTable());

		document.add(maintable);

		document.add((Element)getDeviceSPMReportGraph(document,request));
		document.add(getDummyTable());

		//Port Details

		PdfPTable porttable = getPdfPTable(2, 100, 0, 0, 0);
		// The Ports Details title sits behind a 2 percent indent with 5 points of space after it.
		porttable.setWidths(new int[]{2,98});
		porttable.addCell(emptyCell);

		porttable.setSpacingAfter(5);

		PdfPCell portDetCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.PortsDetails"),orangeSmallTitleFont),white,repborder,0.5f,4f);
		portDetCell.setBorder(Rectangle.BOTTOM);
		portDetCell.setBorderColorBottom(repborder);
		porttable.addCell(portDetCell);
		document.add(porttable);


		// Nine-column legend: a label, then icon and text for administratively up and down and
		// operationally up and down, with 4 points of space before and after.
		PdfPTable legendtable = getPdfPTable(9, 98, 4, 4, 0);
		int[] t2w = {9,3,20,3,21,3,17,3,19};
		legendtable.setWidths(t2w);
		legendtable.setHorizontalAlignment(Element.ALIGN_RIGHT);


		com.lowagie.text.Image adminupImage = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/administratively_up.gif");	
		adminupImage.scalePercent(75);

		com.lowagie.text.Image admindownImage = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/administratively_down.gif");	
		admindownImage.scalePercent(75);

		com.lowagie.text.Image operupImage = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/operationally_up.gif");	
		operupImage.scalePercent(75);

		com.lowagie.text.Image operdownImage = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/operationally_down.gif");	
		operdownImage.scalePercent(75);

		PdfPCell t2c1 = getPdfPCell(new Phrase("  "+ I18N.getMsg("jsp.commonstr.Legend")+"  :  ", f0), repinnertitlebg, innerBody, 0);			
		PdfPCell t2c2 = getPdfPCell(new Phrase(new Chunk(adminupImage, 0, -2)), repinnertitlebg, innerBody, 0);
		PdfPCell t2c3 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AdministrativelyUp"), f0), repinnertitlebg, innerBody, 0);
		PdfPCell t2c4 = getPdfPCell(new Phrase(new Chunk(admindownImage, 0, -2)), repinnertitlebg, innerBody, 0);		
		PdfPCell t2c5 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AdministrativelyDown"), f0), repinnertitlebg, innerBody, 0);
		PdfPCell t2c6 = getPdfPCell(new Phrase(new Chunk(operupImage, 0, -2)), repinnertitlebg, innerBody, 0);
		PdfPCell t2c7 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.OperationallyUp"), f0), repinnertitlebg, innerBody, 0);
		PdfPCell t2c8 = getPdfPCell(new Phrase(new Chunk(operdownImage, 0, -2)), repinnertitlebg, innerBody, 0);
		PdfPCell t2c9 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.OperationallyDown"), f0), repinnertitlebg, innerBody, 0);

		t2c1.setPaddingRight(0);

		t2c1.setPadding(0);			
		legendtable.addCell(t2c1);
		legendtable.addCell(t2c2);
		legendtable.addCell(t2c3);
		legendtable.addCell(t2c4);
		legendtable.addCell(t2c5);
		legendtable.addCell(t2c6);
		legendtable.addCell(t2c7);
		legendtable.addCell(t2c8);
		legendtable.addCell(t2c9);

		document.add(legendtable);

		// The port list view uses this request directly, so it sees the same parameters and
		// attributes.
		ViewContext vctx = ViewContext.getViewContext("SPM_DD_View",request);
		vctx.setRenderType(3);
		PDFUtil.includeView(application,vctx,parent,document,pdfWriter,theme,boxType);


		Boolean isMacAddrSelected = false;

		// IS_MACADDR_SELECTED is read only after the view has been included; when absent it counts
		// as false.
		if(request.getAttribute("IS_MACADDR_SELECTED")!= null){
			isMacAddrSelected =(Boolean) request.getAttribute("IS_MACADDR_SELECTED");
		}
		document.add(getDummyTable());
		request.getAttribute("IS_MACADDR_SELECTED");
		if(isMacAddrSelected) {

      		document.add((Element)multiMacAddr(application, vc, parent, document, pdfWriter, theme, boxType,resourceID));

		}

		return  getPdfPCell(new Phrase(""), white, white, 0);
	}




	/**
	 * Adds a section for every interface of the device that is flagged as a multi-MAC port and has
	 * at least one forwarding table entry. Each section has a title with a "[ Top ]" link back to
	 * the port row, the host, interface index and port, and the MAC list from the NCMMACView view.
	 * Returns a single-space cell for the caller to add.
	 */
	public Object multiMacAddr(ServletContext application, ViewContext vc, Object parent, Document document, PdfWriter pdfWriter, PDFTheme theme, String boxType,String resourceID) throws Exception 
	{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		String hostName = NCMClientUtil.getInstance().getResourceName(new Long(resourceID));
		DataObject mapperDO = null;
		Criteria cri = new Criteria(new Column("NCMSNMPInterface", "RESOURCEID"), new Long(resourceID),QueryConstants.EQUAL);    		
		List tableList = new ArrayList();
		tableList.add("NCMSNMPInterface");
		tableList.add("NCMFDBTable");

		List optionalList = new ArrayList();
		optionalList.add("NCMFDBTable");

		// NCMFDBTable is optional, so interfaces without forwarding entries are still returned.
		mapperDO = persistence.get(tableList,optionalList ,cri);


		Row row = null;

		String ifindex = null;
		String portnum = null;
		Iterator itr = mapperDO.getRows("NCMSNMPInterface");

		while(itr.hasNext()){
			row    = (Row)itr.next();
			ifindex  = ((Integer)row.get("IFINDEX")).toString();

			boolean isMultiMac  = ((Boolean)row.get("MULTIMACPORT")).booleanValue();		
			// Forwarding entries are matched to the interface by IFINDEX and device.
			Criteria multimaccri = new Criteria(new Column("NCMFDBTable", "IFINDEX"), new Integer(ifindex),QueryConstants.EQUAL);	    			
			multimaccri = multimaccri.and(new Criteria(new Column("NCMFDBTable", "RESOURCEID"), new Long(resourceID),QueryConstants.EQUAL));

			int maccount = 0;
			Iterator macitr = mapperDO.getRows("NCMFDBTable", multimaccri);
			while(macitr.hasNext()){
				// The port number comes from the interface row and is set only when the interface
				// has entries, which is the only case that is printed.
				portnum = ((Integer)row.get("PORTNO")).toString();
				macitr.next();
				maccount++;
			}

			if(isMultiMac && maccount > 0)
			{

				// Title table 90/10: the section title, then the right-aligned link.
				PdfPTable macmaintable = getPdfPTable(2, 100, 0, 0, 0);
				macmaintable.getDefaultCell().setPadding(4);
				macmaintable.setWidthPercentage(98);
				int[] macw = {90,10};
				macmaintable.setWidths(macw);
				PdfPCell macmainTableCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.MultipleMacAddresses"),orangeSmallTitleFont),white,white,0.5f,4f);
				macmainTableCell.setPaddingRight(0f);
				// The link target and the anchor below are named device id, interface index and a
				// suffix, for example 101_3_PortView and 101_3_MacView for device 101, interface
				// 3. The link works only if a PortView destination of that name exists in the
				// document.
				PdfPCell topValueCell = getPdfPCell(new Phrase(new Chunk("[ Top ]",linkText).setLocalGoto((resourceID+"_"+ifindex)+"_PortView")),white,white,0.0f);
				topValueCell.setPaddingLeft(0f);
				topValueCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				macmaintable.addCell(macmainTableCell);
				macmaintable.addCell(topValueCell);

				// The anchor is added before the tables, so a jump lands at the top of the
				// section.
				Chunk chunkan1= new Chunk(" ").setLocalDestination((resourceID+"_"+ifindex)+"_MacView");
				document.add(chunkan1);

				// Host, interface index and port in 36/32/30 columns on the light title
				// background.
				PdfPTable mactable = getPdfPTable(3, 98, 4, 4, 0);
				macw = new int[]{36,32,30};
				mactable.setWidths(macw);
				mactable.setHorizontalAlignment(Element.ALIGN_RIGHT);


				PdfPCell macInfoCell = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.HostName")+" :"+hostName, f1),repinnertitlebg,innerBody,0);
				macInfoCell.setPaddingRight(0);
				macInfoCell.setPadding(0);
				mactable.addCell(macInfoCell);

				macInfoCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.IFIndex")+" : "+ifindex, f1),repinnertitlebg,innerBody,0);
				macInfoCell.setPaddingRight(0);
				macInfoCell.setPadding(5);
				mactable.addCell(macInfoCell);

				macInfoCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Port")+portnum, f1),repinnertitlebg,innerBody,0);
				macInfoCell.setPaddingRight(0);
				macInfoCell.setPadding(5);
				mactable.addCell(macInfoCell);

				document.add(macmaintable);
				document.add(mactable);

				HashMap  parameterMap1 = new HashMap();
				parameterMap1.put("RESOURCEID",resourceID);
				parameterMap1.put("IFINDEX",ifindex);	

				HttpReqWrapper macrequestWrapper = new  HttpReqWrapper("/",parameterMap1,new HashMap());
			
				ViewContext macCtx = ViewContext.getViewContext("NCMMACView",macrequestWrapper);
				PDFUtil.includeView(application,macCtx,parent,document,pdfWriter,theme,boxType, true);
				document.add(getDummyTable());

			}
		}

		return getPdfPCell(new Phrase(" "), white ,white,0);

	}
    
    /**
     * Writes the switch port report for a device group or a device selection. It adds the Report
     * Details box and a pie chart of summed port counts. Then, for each switch, it adds scan
     * status, legend, port list and optional multi-MAC sections. Devices that are not switches are
     * removed from RESOURCEID_LIST first.
     */
    public Object getDeviceGroupSPMReportPdf(ServletContext sc, ViewContext viewCtx, Object parent, Document document, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception
    {   
        HttpServletRequest request = viewCtx.getRequest();
        String dgIdParam = request.getParameter("DEVICE_GROUP_ID");
        Long dgId = null;
        List resourceIdList = null;
        if (dgIdParam != null) {
            dgId = new Long(dgIdParam);
            resourceIdList = (List)request.getAttribute("RESOURCEID_LIST");
            // When the caller did not supply the list, it is built from the group for this user
            // and stored on the request, so the header and chart read the same list.
            if(resourceIdList == null){
            	resourceIdList = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(dgId, request);
            	request.setAttribute("RESOURCEID_LIST", resourceIdList);
            }
            // Non-switches are removed in place, and i-- keeps the loop on the element that moved
            // into the removed slot. The list is the request attribute, so getReportHeaderInfo and
            // getDGroupSPMReportGraph, called next, see the filtered list.
            for(int i=0; i<resourceIdList.size(); i++){
               boolean isSwitch = SwitchPortMapper.getInstance().isSwitch(Long.parseLong(resourceIdList.get(i).toString()));
               if(!isSwitch){
            	   resourceIdList.remove(i);
            	   i--;
               }
            }
        }else{
        	resourceIdList = (List)request.getAttribute("RESOURCEID_LIST");
        	for(int i=0; i<resourceIdList.size(); i++){
        		boolean isSwitch = SwitchPortMapper.getInstance().isSwitch(Long.parseLong(resourceIdList.get(i).toString()));
        		if(!isSwitch){
         		   resourceIdList.remove(i);
         		   i--;
         	    }
         	}
        }
        PdfPTable header= (PdfPTable)getReportHeaderInfo(document,request);
        document.add(header);
        document.add(getDummyTable());
        
        document.add((Element)getDGroupSPMReportGraph(document,request));
        document.add(getDummyTable());
        
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
       
        // The list elements must be Long objects for this array copy.
        Criteria resCriteria = new Criteria(new Column("NCMResourcesInfo","RESOURCEID"), resourceIdList.toArray(new Long[resourceIdList.size()]), QueryConstants.IN);
        DataObject dObj = persistence.get("NCMResourcesInfo",resCriteria);
        Iterator resRows = dObj.getRows("NCMResourcesInfo");
        
        while(resRows.hasNext())
        {
        	Row resRow = (Row) resRows.next();
        	Long resourceID = (Long) resRow.get("RESOURCEID");
        	String hostName  = ((NCMClientUtil.getInstance().getResourceName(new Long(resourceID.longValue()))));
        	Criteria rescri =  new Criteria(new Column("NCMSwitchPortSummary","RESOURCEID"), new Long(resourceID.longValue()),QueryConstants.EQUAL);
        	PdfPTable table1=getPdfPTable(2,100,0,0,0);
            table1.getDefaultCell().setPadding(25);
            Image imgObj= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif");
            imgObj.scalePercent(70);
            Phrase imgPhrase= new Phrase(new Chunk(imgObj,0,0));
                        
            Phrase phrase = new Phrase(" "+hostName,flt);
            phrase.add(0, imgPhrase);
            PdfPCell hostNameCell=getPdfPCell(phrase,repbg,repborder,0f,4);
            hostNameCell.setVerticalAlignment(Element.ALIGN_MIDDLE);            
            hostNameCell.setNoWrap(true);
            table1.addCell(hostNameCell);
            dObj = persistence.get("NCMSwitchPortSummary",rescri);
            Row summaryRow =dObj.getRow("NCMSwitchPortSummary");
            // No summary row: the title bar shows Not Available for the last scan and a
            // data-not-available row follows.
            if(summaryRow==null)
            {
            	PdfPCell dataNotAvaCell=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastSuccessfulScan") +"  :  "+I18N.getMsg("ncm.ReportPdfUtil.NotAvailable"),whiteFont),repbg,repborder,0f,4);
            	dataNotAvaCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            	dataNotAvaCell.setNoWrap(true);
            	table1.addCell(dataNotAvaCell);
            	dataNotAvaCell=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DataNotAvailable"),f1),innerBody,repborderl,0f,4);
            	dataNotAvaCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            	dataNotAvaCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            	dataNotAvaCell.setNoWrap(true);
            	dataNotAvaCell.setColspan(2);
            	table1.addCell(dataNotAvaCell);
            	document.add(table1);
            	document.add(getDummyTable());
            }     	
            else
            {
            
            Timestamp successscantime=(Timestamp)summaryRow.get("LASTSUCCESSSCAN") ;
            String successScan=null;
            if(successscantime!=null)
            {
            	successScan=NCMClientUtil.getInstance().getFormatedDateString(successscantime.getTime());
            }
            else
            {
            	successScan=I18N.getMsg("jsp.commonstr.DataNotAvailable");				
            }
            PdfPCell lastScanCell=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastSuccessfulScan") +"  :  "+successScan,whiteFont),repbg,repborder,0f,4);
            lastScanCell.setHorizontalAlignment(Element.ALIGN_RIGHT);    
            lastScanCell.setNoWrap(true);
            table1.addCell(lastScanCell);
            document.add(table1);
            String spmStatusDisplay=(String)summaryRow.get("STATUS") ;
            String imageName = null;
            // Only "FAILURE" is shown as failed, with the violation icon; any other status shows
            // success.
            if(spmStatusDisplay.equals("FAILURE")){
            	imageName = "violation_ico.gif";
            	spmStatusDisplay=I18N.getMsg("jsp.commonstr.Failure");
            }
            else
            {
            	spmStatusDisplay=I18N.getMsg("jsp.commonstr.Success");
            	imageName= "compliant_ico.gif";
            }
            imgObj= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/"+imageName);
            imgObj.scalePercent(70);
            Phrase statusPh= new Phrase(" "+spmStatusDisplay,f0);
            Chunk chunk= new Chunk(imgObj,0,-2);
            statusPh.add(0,chunk);
            statusPh.add(0,new Chunk("  :  ",f0));
            
            //Adding Sub table for the scan status at the last scanned time
            PdfPTable table2=getPdfPTable(4,100,0,0,0);
            int[] t2w={16,32,28,24};
            table2.setWidths(t2w);
            table2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            PdfPCell scanStatusCell=getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.LastScanStatus"),f0),innerBody,repborderl,0f,4);
            scanStatusCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            table2.addCell(scanStatusCell);
            PdfPCell scanStatusVal=getPdfPCell(statusPh,innerBody,repborderl,0f,4);
            table2.addCell(scanStatusVal);
            Timestamp lastCheckTime=(Timestamp)summaryRow.get("LASTSCANTIME");
            String lastCheckedAt=NCMClientUtil.getInstance().getFormatedDateString(lastCheckTime.getTime());
            PdfPCell lastScanAtCell=getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.LastScannedAt"),f0),innerBody,repborderl,0f,2);
            lastScanAtCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table2.addCell(lastScanAtCell);
            PdfPCell lastScanAtVal=getPdfPCell(new Phrase("  :  " +lastCheckedAt,f0),innerBody,repborderl,0f,4);
            lastScanAtVal.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table2.addCell(lastScanAtVal);           
            document.add(table2);         	
            PdfPCell emptyCell=getPdfPCell(new Phrase(" ",f0),white,repborder,0f);
            PdfPTable table3=getPdfPTable(2,100,0,0,0);
            int[] t3w={2,98};
            table3.setWidths(t3w);
            table3.addCell(emptyCell);
            table3.setSpacingAfter(5);
            PdfPCell portDetCell=getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.PortDetails"),orangeSmallTitleFont),white,repborder,0.5f,4);
            portDetCell.setBorder(Rectangle.BOTTOM);
            portDetCell.setBorderColorBottom(repborder);
            table3.addCell(portDetCell);
            document.add(table3);
            
            //Adding the legends for individual port                
            PdfPTable legendtable=getPdfPTable(9,98,4,4,0);
            int[] t3colwid= {9,3,20,3,21,3,17,3,19};
            legendtable.setWidths(t3colwid);
            legendtable.setHorizontalAlignment(Element.ALIGN_RIGHT);
            
            Image adminupImage= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/administratively_up.gif");
            adminupImage.scalePercent(75);
            Image admindownImage= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/administratively_down.gif");
            admindownImage.scalePercent(75);
            Image operupImage= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/operationally_up.gif");
            operupImage.scalePercent(75);
            Image operdownImage= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/operationally_down.gif");
            operdownImage.scalePercent(75);
            
            PdfPCell t2c1=getPdfPCell(new Phrase("  "+I18N.getMsg("jsp.commonstr.Legend")+"  :  ",f0),repinnertitlebg,innerBody,0);
            PdfPCell t2c2=getPdfPCell(new Phrase(new Chunk(adminupImage,0,-2)),repinnertitlebg,innerBody,0);
            PdfPCell t2c3=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AdministrativelyUp"),f0),repinnertitlebg,innerBody,0);
            PdfPCell t2c4=getPdfPCell(new Phrase(new Chunk(admindownImage,0,-2)),repinnertitlebg,innerBody,0);
            PdfPCell t2c5=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AdministrativelyDown"),f0),repinnertitlebg,innerBody,0);
            PdfPCell t2c6=getPdfPCell(new Phrase(new Chunk(operupImage,0,-2)),repinnertitlebg,innerBody,0);
            PdfPCell t2c7=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.OperationallyUp"),f0),repinnertitlebg,innerBody,0);                
            PdfPCell t2c8=getPdfPCell(new Phrase(new Chunk(operdownImage,0,-2)),repinnertitlebg,innerBody,0);
            PdfPCell t2c9=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.OperationallyDown"),f0),repinnertitlebg,innerBody,0);
            t2c1.setPaddingRight(0);
            t2c1.setPadding(0);
            legendtable.addCell(t2c1);
            legendtable.addCell(t2c2);
            legendtable.addCell(t2c3);
            legendtable.addCell(t2c4);
            legendtable.addCell(t2c5);
            legendtable.addCell(t2c6);
            legendtable.addCell(t2c7);
            legendtable.addCell(t2c8);
            legendtable.addCell(t2c9);
            document.add(legendtable);

            //Render the switch port details view for this device
            HashMap parameterMap=new HashMap();
            // The synthetic request carries the device id as a Long. MAC selection is read back
            // from the same wrapper after the view has been included.
            parameterMap.put("RESOURCEID",resourceID);         
            HttpReqWrapper requestWrapper=new HttpReqWrapper("/",parameterMap,new HashMap());
            ViewContext interfaceCtx = ViewContext.getViewContext("SPM_DD_View",requestWrapper);
            interfaceCtx.setRenderType(3);
            PDFUtil.includeView(sc, interfaceCtx, parent, document, pdfWriter, theme, boxType, true);
            Boolean isMacAddrSelected=false;
            if(requestWrapper.getAttribute("IS_MACADDR_SELECTED")!=null)
            {
            	isMacAddrSelected = (Boolean)requestWrapper.getAttribute("IS_MACADDR_SELECTED");
            }
            document.add(getDummyTable());
            if(isMacAddrSelected)
                document.add((Element)multiMacAddr(sc,viewCtx, parent, document, pdfWriter, theme, boxType,resourceID.toString()));
        }
        }
        
        return getPdfPCell(new Phrase(""),white,white,0);
    }
    
    /**
     * Builds the port distribution pie for all devices in RESOURCEID_LIST, which must be non-null,
     * by summing each summary row's counts. Devices without a summary add nothing.
     */
    private Object getDGroupSPMReportGraph(Document document,HttpServletRequest request)throws Exception{

        DefaultPieDataset data = new DefaultPieDataset();        

        // The sums are kept as longs.
        long totalPort = 0l ;
        long usedPort = 0l ;
        long availblePort = 0l ;
        long transientPort = 0l ;   

        List deviceList = (List)request.getAttribute("RESOURCEID_LIST");
        boolean isDataAvailable = (deviceList.size() != 0);
        if(isDataAvailable){
            Criteria criteria = new Criteria(new Column("NCMSwitchPortSummary","RESOURCEID"), deviceList.toArray(new Long[deviceList.size()]), QueryConstants.IN);
            DataObject dobj=NCMLookupUtil.getInstance().getPersistence().get("NCMSwitchPortSummary",criteria);
            Row summaryRow =null;  
            if(dobj.containsTable("NCMSwitchPortSummary")){
            	Iterator itr = dobj.getRows("NCMSwitchPortSummary");

                while(itr.hasNext()){                
                    summaryRow= (Row)itr.next();            
                    totalPort = totalPort + ((Integer)summaryRow.get("TOTALPORTCOUNT")).intValue();            
                    usedPort = usedPort + ((Integer)summaryRow.get("USEDPORT")).intValue();
                    availblePort = availblePort + ((Integer)summaryRow.get("AVAILABLEPORT")).intValue();            
                    transientPort = transientPort + ((Integer)summaryRow.get("TRANSIENTPORT")).intValue();
                }
            }else{
                isDataAvailable = false;
            }            
        }    
        // Three slices only; the total port count has no slice and appears only in the legend.
        data.setValue("Used Port",usedPort);
        data.setValue("Available Port",availblePort);
        data.setValue("Transient Port",transientPort);

        if(data != null) {
            JFreeChart chart = ChartFactory.createPieChart3D(null, data, true, true, false);


            PdfPTable table1 = new PdfPTable(2);
            table1.setWidths(new int[]{60,40});
            table1.getDefaultCell().setPadding(4f);
            table1.setWidthPercentage(100);
            PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DistributionOfPorts"),flt),innerTableHeader,innerBody,0.5f);
            cell.setColspan(2);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setPadding(4f);
            table1.addCell(cell);
            // Slice values are read back as Double and truncated for the legend.
            int used = ((Double)data.getValue("Used Port")).intValue(),avail = ((Double)data.getValue("Available Port")).intValue(),transp = ((Double)data.getValue("Transient Port")).intValue();

            com.lowagie.text.Image imgObj =null;    
            PdfPTable innerTable = new PdfPTable(4);
            innerTable.setWidths(new int[]{5,65,5,25});       
            PdfPCell icell_1 = getPdfPCell(new Phrase(""),Color.WHITE,Color.WHITE,0);
            PdfPCell icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.TotalNumberOfPorts"),f3),Color.WHITE,Color.WHITE,0);
            PdfPCell icell_3 = getPdfPCell(new Phrase(":",f0),Color.WHITE,Color.WHITE,0);
            PdfPCell icell_4 = getPdfPCell(new Phrase(String.valueOf(totalPort),f0),Color.WHITE,Color.WHITE,0);
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);        

            imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/unchanged_bg.gif");
            imgObj.scalePercent(70);
            icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj,0,0)),Color.WHITE,Color.WHITE,0);
            icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.NumberOfUsedPorts"),f0),Color.WHITE,Color.WHITE,0);
            icell_3 = getPdfPCell(new Phrase(":",f0),Color.WHITE,Color.WHITE,0);
            icell_4 = getPdfPCell(new Phrase(String.valueOf(used),f0),Color.WHITE,Color.WHITE,0);
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);        

            imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/changed_bg.gif");
            imgObj.scalePercent(70);
            icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj,0,0)),Color.WHITE,Color.WHITE,0);
            icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.NumberOfAvailablePorts"),f0),Color.WHITE,Color.WHITE,0);
            icell_3 = getPdfPCell(new Phrase(":",f0),Color.WHITE,Color.WHITE,0);
            icell_4 = getPdfPCell(new Phrase(String.valueOf(avail),f0),Color.WHITE,Color.WHITE,0);
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);    

            imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/conflict_bg.gif");
            imgObj.scalePercent(70);
            icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj,0,0)),Color.WHITE,Color.WHITE,0);
            icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.NumberOfTransientPorts"),f0),Color.WHITE,Color.WHITE,0);
            icell_3 = getPdfPCell(new Phrase(":",f0),Color.WHITE,Color.WHITE,0);
            icell_4 = getPdfPCell(new Phrase(String.valueOf(transp),f0),Color.WHITE,Color.WHITE,0);
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);    

            cell = getPdfPCell(innerTable,Color.WHITE,innerBody,0.5f);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder(Rectangle.LEFT|Rectangle.BOTTOM);
            table1.addCell(cell);        

            HashMap dataMap = new HashMap();
            dataMap.put("PIEDATASET", data);
            GraphUtil util = new GraphUtil();
            // Pie drawn at 260 by 140 pixels, slightly wider than the other snapshots, then scaled
            // to 70 percent.
            util.processPieChart(chart, dataMap, "SWITCHPORT_PIE_GRAPH");
            java.awt.Image img = chart.createBufferedImage(260,140);        
            imgObj = Image.getInstance(img,Color.WHITE);
            imgObj.scalePercent(70);        
            Chunk chunk = new Chunk(imgObj,0,0);

            cell = getPdfPCell(new Phrase(chunk),Color.WHITE,innerBody,0.5f);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(Rectangle.BOTTOM|Rectangle.RIGHT);
            table1.addCell(cell);
            return table1;
        }
        else{
            return new Paragraph(I18N.getMsg("jsp.commonstr.DataNotAvailable"));
        }
    }

    // Builds the compliance snapshot table: a legend of device counts next to a 3D pie chart
    private Object getDGroupComplianceReportGraph(Document document, HttpServletRequest request) throws Exception
    {
        // The slices are keyed by localized labels and must include compliant, violation and
        // data-not-available.
        DefaultPieDataset data = ComplianceClientUtil.getInstance().getDGCompGraphDataSet(request);
        if(data != null)
        {
        	JFreeChart chart = ChartFactory.createPieChart3D(null,data,true,true,false);
            
            PdfPTable table = new PdfPTable(2);
            table.setWidths(new int[]{60,40});
            table.getDefaultCell().setPadding(4);
            table.setWidthPercentage(100);
            
            PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ComplianceSnapshot"),this.flt),innerTableHeader,innerBody,0.5f);
            cell.setColspan(2);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell.setPadding(4);
            table.addCell(cell);

            int compli = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Compliant"))).intValue();
        	int violation = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Violation"))).intValue();
        	int dataNotAva = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Data_Not_Available"))).intValue();
            
        	PdfPTable innertable = new PdfPTable(4);
        	innertable.setWidths(new int[] {5,65,5,25});
        	
        	Image imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/conflict_bg.gif");
            imgObj.scalePercent(70);
            PdfPCell icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj,0,0)),Color.WHITE,Color.WHITE,0);
            PdfPCell icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DevicesWithViolations"),this.f0),Color.WHITE,Color.WHITE,0);
            PdfPCell icell_3 = getPdfPCell(new Phrase(":", this.f0),Color.WHITE,Color.WHITE,0);
            PdfPCell icell_4 = getPdfPCell(new Phrase(String.valueOf(violation), this.f0),Color.WHITE,Color.WHITE,0);
            
            innertable.addCell(icell_1);
        	innertable.addCell(icell_2);
        	innertable.addCell(icell_3);
        	innertable.addCell(icell_4);
            
        	imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/unchanged_bg.gif");
            imgObj.scalePercent(70);
            icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj,0,0)),Color.WHITE,Color.WHITE,0);
            icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.CompliantDevices"),this.f0),Color.WHITE,Color.WHITE,0);
            icell_3 = getPdfPCell(new Phrase(":", this.f0),Color.WHITE,Color.WHITE,0);
            icell_4 = getPdfPCell(new Phrase(String.valueOf(compli), this.f0),Color.WHITE,Color.WHITE,0);
            
            innertable.addCell(icell_1);
        	innertable.addCell(icell_2);
        	innertable.addCell(icell_3);
        	innertable.addCell(icell_4);
            
        	imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/changed_bg.gif");
            imgObj.scalePercent(70);
            icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj,0,0)),Color.WHITE,Color.WHITE,0);
            icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ComplianceData"),this.f0),Color.WHITE,Color.WHITE,0);
            icell_3 = getPdfPCell(new Phrase(":", this.f0),Color.WHITE,Color.WHITE,0);
            icell_4 = getPdfPCell(new Phrase(String.valueOf(dataNotAva), this.f0),Color.WHITE,Color.WHITE,0);
            
            innertable.addCell(icell_1);
        	innertable.addCell(icell_2);
        	innertable.addCell(icell_3);
        	innertable.addCell(icell_4);
            
            cell = getPdfPCell(innertable,Color.WHITE,innerBody,0.5f);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell.setBorder(PdfPCell.BOTTOM|PdfPCell.LEFT);
            table.addCell(cell);

            HashMap map = new HashMap();
            map.put("PIEDATASET", data);
            GraphUtil graphUtil = new GraphUtil();
            graphUtil.processCompliancePieChart(chart, map);
            java.awt.Image imgi = chart.createBufferedImage(250,140);
            imgObj = Image.getInstance(imgi,Color.WHITE);
            imgObj.scalePercent(70);
            Chunk chunk = new Chunk(imgObj,0,0);
            cell = getPdfPCell(new Phrase(chunk),Color.WHITE,innerBody,0.5f);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setBorder(PdfPCell.BOTTOM|PdfPCell.RIGHT);
            table.addCell(cell);

            return table;
        }
        return new Paragraph(I18N.getMsg("jsp.commonstr.ComplianceData"));
    }

    /**
     * Writes the device group compliance report. The details box lists the group and its devices,
     * or the selected devices, and the report criteria. Then come the snapshot chart and a
     * Compliance Details section. On the device tab each device is listed with its status and
     * policy boxes. On the rules tab each matching policy is listed with its rules and device
     * results.
     */
    public Object getDeviceGroupComplianceReportPdf(ServletContext servletContext, ViewContext viewContext, Object obj, Document document, PdfWriter pdfWriter, PDFTheme pdfTheme, String boxType) throws Exception {

        HttpServletRequest request = viewContext.getRequest();
        PdfPTable maintable = getPdfPTable(1, 100, 0, 0, 0);
        maintable.getDefaultCell().setPadding(4f);
        maintable.setWidthPercentage(100);

        Long dgId = null;
        List resourceIdList = null;
        List resourceNamesList = null;
        String resourceNames = "";

        String policySearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.dgReportPolicySearch);
        String ruleSearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.dgReportRuleSearch);

        //	Check what tab is selcted Device/Policy
        boolean isDeviceTab = (request.getParameter("SELECTED_TAB") == null) || (!(request.getParameter("SELECTED_TAB").equals("RULES_TAB")));

        //	Get Report Criteria
        Long scheduleId = (Long) request.getAttribute("SCHEDULE_ID");
        String repCrit = null;

        // A scheduled report uses the criteria saved for its schedule, otherwise the REP_CRI
        // parameter. Either way ALL_RULES is the default.
        if (scheduleId != null) {
            DataObject repCri = ComplianceUtil.getInstance().getReportCriteria(scheduleId);
            if (!repCri.isEmpty()) {
                repCrit = repCri.getFirstValue("NCMComplianceReportCri", "REPORT_CRITERIA").toString();
            }
        }
        else
            repCrit = request.getParameter("REP_CRI");

        if (repCrit == null)
            repCrit = "ALL_RULES";

        PdfPCell maintableCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"), flt), innerTableHeader, innerBody, 0.5f);
        maintableCell.setPadding(4f);
        maintable.addCell(maintableCell);
        PdfPTable table = getPdfPTable(2, 100, 0, 0, 0);
        int[] iw = new int[] {
                20, 80
        };

        table.setWidths(iw);

        String dgIdParam = request.getParameter("DEVICE_GROUP_ID");
        String dgName = null;
        if (dgIdParam != null) {
            dgId = new Long(dgIdParam);
            dgName = NCMClientUtil.getInstance().getDeviceGroupName(dgId);
            resourceIdList = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(dgId, request);
            // Names are joined as "a,  b". An empty group adds a message, and the method returns
            // right after the details box.
            String noResourceMessage = resourceIdList.size() == 0 ? I18N.getMsg("ncm.ReportPdfUtil.NoDevicesFoundDeviceGroup") : "";
            resourceNamesList = NCMCredentialUtil.getInstance().getResourceNames(resourceIdList);

            resourceNames = "";
            for (int i = 0; i < resourceNamesList.size(); i++) {
                String comma = i == resourceNamesList.size() - 1 ? "" : ",  ";
                resourceNames += (String) resourceNamesList.get(i) + comma;
            }
            String assvalue = resourceNames + noResourceMessage;
            PdfPCell dn_key = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ForDeviceGroup") + " :", f1), white, white, 0.5f);
            dn_key.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell dn_val = getPdfPCell(new Phrase(dgName, f1), white, white, 0.5f);
            PdfPCell ass_key = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AssociatedDevices") + " :", f1), white, white, 0.5f);
            ass_key.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell ass_val = getPdfPCell(new Phrase(assvalue, f1), white, white, 0.5f);
            PdfPCell rep_key = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportCriteria") + " :", f1), white, white, 0.5f);
            PdfPCell rep_val = getPdfPCell(new Phrase(getReportingOptions(repCrit, isDeviceTab), f1), white, white, 0.5f);
            rep_key.setVerticalAlignment(Element.ALIGN_TOP);
            table.addCell(dn_key);
            table.addCell(dn_val);
            table.addCell(ass_key);
            table.addCell(ass_val);
            table.addCell(rep_key);
            table.addCell(rep_val);

            if (resourceIdList.size() == 0) {
                maintable.addCell(getPdfPCell(table, white, innerBody, 0.5f));
                maintable.addCell(getDummyTable());
                document.add(maintable);
                return getPdfPCell(new Phrase(""), white, white, 0);
            }

        } else {
            // Device selection path: names come from RESOURCEID_LIST, which must be present.
            List resourceIds = (List) request.getAttribute("RESOURCEID_LIST");
            resourceNamesList = NCMCredentialUtil.getInstance().getResourceNames(resourceIds);
            resourceNames = "";
            for (int i = 0; i < resourceNamesList.size(); i++) {
                String comma = i == resourceNamesList.size() - 1 ? "" : ",  ";
                resourceNames += (String) resourceNamesList.get(i) + comma;
            }
            PdfPCell dn_key = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ForDevices") + " : ", f1), white, white, 0.5f);
            dn_key.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell dn_val = getPdfPCell(new Phrase(resourceNames, f1), white, white, 0.5f);
            PdfPCell rep_key = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportCriteria") + " :", f1), white, white, 0.5f);
            PdfPCell rep_val = getPdfPCell(new Phrase(getReportingOptions(repCrit, isDeviceTab), f1), white, white, 0.5f);
            rep_key.setVerticalAlignment(Element.ALIGN_TOP);
            table.addCell(dn_key);
            table.addCell(dn_val);
            table.addCell(rep_key);
            table.addCell(rep_val);
            // RESOURCES_FOR_DG must be a long array. The compliance summary for these devices is
            // requested before the chart is built.
            long[] resIds = (long[]) request.getAttribute("RESOURCES_FOR_DG");
            ComplianceClientUtil.getInstance().getCompSummaryForMulDevices(request, resIds);

        }

        // The rules tab also shows the active search filters, spanning both columns.
        if (!isDeviceTab) {
            PdfPTable sfTable = getSearchFilterTable(true, request);
            PdfPCell filterTableCell = getPdfPCell(sfTable, white, innerBody, 0.5f);
            filterTableCell.setPadding(7f);
            filterTableCell.setBorder(Rectangle.NO_BORDER);
            filterTableCell.setColspan(2);
            table.addCell(filterTableCell);
        }
        maintable.addCell(getPdfPCell(table, white, innerBody, 0.5f));
        maintable.addCell(getDummyTable());
        document.add(maintable);

        document.add((Element) getDGroupComplianceReportGraph(document, request));
        document.add(getDummyTable());
        document.add(getHeaderTable(I18N.getMsg("ncm.ReportPdfUtil.ComplianceDetails")));

        //for Device Selection..
        if (isDeviceTab) {

            // The device slice covers status and policy tables. The second list is the narrower
            // policy slice handed on for the rule tables.
            DataObject dObj = ComplianceClientUtil.getInstance().getDataForDGComplianceReportPdf(request);
            ArrayList tableList = new ArrayList();
            tableList.add("Resources");
            tableList.add("NCMResourceCompStatus");
            tableList.add("NCMResourcePolicyMap");
            tableList.add("NCMCompliancePolicy");
            tableList.add("NCMResourceRGroupMap");
            tableList.add("NCMResourceRuleMap");
            tableList.add("NCMCompRuleGroup");
            tableList.add("NCMComplianceRule");

            ArrayList tableList1 = new ArrayList();
            tableList1.add("NCMResourcePolicyMap");
            tableList1.add("NCMResourceRGroupMap");
            tableList1.add("NCMResourceRuleMap");
            tableList1.add("NCMCompRuleGroup");
            tableList1.add("NCMComplianceRule");

            Iterator resRows = dObj.getRows("Resources");
            while (resRows.hasNext()) {

                Row resRow = (Row) resRows.next();
                String resourceID = (String) resRow.get("RESOURCENAME");

                PdfPTable resTable1 = getPdfPTable(1, 100, 15, 4, 0);
                resTable1.getDefaultCell().setPadding(25f);

                String inHeaderInfo = "Host Name : " + resourceID;
                PdfPCell innerHeadCell = getPdfPCell(new Phrase(inHeaderInfo, flt), innerTableHeader, repborderl, 0.0f, 4.0f);
                innerHeadCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                innerHeadCell.setNoWrap(true);
                resTable1.addCell(innerHeadCell);

                Row resCompRow = dObj.getRow("NCMResourceCompStatus", resRow);
                // A device never checked gets a data-not-available row and no policy boxes.
                if (resCompRow == null) {
                    PdfPCell dataNotAvaCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.DataNotAvailable"), f1), innerBody, repborderl, 0f, 4.0f);
                    resTable1.addCell(dataNotAvaCell);
                    document.add(resTable1);
                    document.add(getDummyTable());
                    continue;
                }
                Timestamp lastCheckTime = (Timestamp) resCompRow.get("LAST_CHECKED_TIME");
                String lastCheckedAt = NCMClientUtil.getInstance().getFormatedDateString(lastCheckTime.getTime());

                // Here COMPLIANCE_STATUS is a string, and only "Violation" is shown in red.
                String compStatusDisplay = (String) resCompRow.get("COMPLIANCE_STATUS");

                Font statusFont = compliantGreenFont;
                if (compStatusDisplay.equals("Violation"))
                    statusFont = violationRedFont;

                PdfPTable resTable2 = getPdfPTable(4, 100, 0, 0, 0);
                int[] t2w = new int[] {
                        20, 35, 20, 25
                };
                resTable2.setWidths(t2w);
                resTable2.setHorizontalAlignment(Element.ALIGN_CENTER);

                Phrase statusPh = new Phrase(compStatusDisplay, statusFont);
                statusPh.add(0, new Chunk(" : ", f0));

                PdfPCell rest2c1 = getPdfPCell(new Phrase(" " + I18N.getMsg("jsp.commonstr.ComplianceStatus") + " ", f0), innerBody, repborderl, 0f, 4.0f);
                PdfPCell rest2c2 = getPdfPCell(statusPh, innerBody, repborderl, 0f, 4.0f);
                PdfPCell rest2c3 = getPdfPCell(new Phrase(" " + I18N.getMsg("ncm.ReportPdfUtil.LastCheckRunAt"), f0), innerBody, repborderl, 0f, 4.0f);
                PdfPCell rest2c4 = getPdfPCell(new Phrase(" : " + lastCheckedAt, f0), innerBody, repborderl, 0f, 4.0f);

                rest2c1.setBorder(Rectangle.LEFT);
                rest2c4.setBorder(Rectangle.RIGHT);

                resTable2.addCell(rest2c1);
                resTable2.addCell(rest2c2);
                resTable2.addCell(rest2c3);
                resTable2.addCell(rest2c4);

                PdfPCell cell = new PdfPCell(resTable2);
                cell.setColspan(2);
                resTable1.addCell(cell);
                document.add(resTable1);

                DataObject subDO = dObj.getDataObject(tableList, resRow);
                // Policy boxes are at 98 percent and rule tables at 96 percent, indented under the
                // device box.
                addDevicePolicyDetails(subDO, tableList1, document, 98, 96, repCrit);

                document.add(getDummyTable()); //Insert a dummy table for spacing...
            }//while ends....

        } else {

            // Blank right-bordered cell that completes the description row of each policy box.
            PdfPCell emptyCell = getPdfPCell(new Phrase(" ", f0), innerBody, repborderl, 0.5f, 4.0f);
            emptyCell.setColspan(2);
            emptyCell.setBorder(Rectangle.RIGHT);

            Criteria cri = null;

            BackupConfigUtil bCU = new BackupConfigUtil();
            // The default group's id is looked up by its name.
            Long defaultDGId = bCU.getDeviceGroupId("All Devices Group");
            Long[] policyIds = null;

            // A specific group limits the list to its policies; the map keys are policy ids as
            // strings.
            if (dgId != null && !dgId.equals(defaultDGId)) {
                HashMap map = ComplianceUtil.getInstance().getPolicyNamesAssociatedToDG(dgId);
                if (map != null && map.size() > 0) {
                    policyIds = new Long[map.size()];
                    int i = 0;
                    for (Iterator it = map.keySet().iterator(); it.hasNext();) {
                        String policyIdStr = (String) it.next();
                        Long policyId = new Long(policyIdStr);
                        policyIds[i] = policyId;
                        i++;
                    }
                }
                // 8 matches any of the ids, 0 compares against a null id list
                int comparator = policyIds != null ? 8 : 0;
                cri = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), policyIds, comparator);
            }
            //if search is there
            if (policySearch != null) {
                // The search text is wrapped in * wildcards for a contains match on the policy
                // name.
                Criteria searchCri = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_NAME"), "*" + policySearch + "*", QueryConstants.LIKE);
                cri = cri == null ? searchCri : cri.and(searchCri);
            }

            // All policies are loaded, then filtered by the combined criteria when rows are read.
            DataObject dobj = ComplianceUtil.getInstance().getAllAvailablePolicies();

            // With no policies at all, only the no-associated-policy message is returned.
            if (dobj.isEmpty()) {
                return getBottomTable(I18N.getMsg("ncm.etm.NoDGAssociatedPolicy"));
            }
            Iterator it = dobj.getRows("NCMCompliancePolicy", cri);
            while (it.hasNext()) {
                Row row = (Row) it.next();

                long policyId = (Long) row.get("COMPPOLICY_ID");
                String policyName = (String) row.get("COMPPOLICY_NAME");
                String policyDescr = (String) row.get("DESCRIPTION");
                String configType = (String) row.get("CONFIG_TYPE");
                String compCri = (String) row.get("COMPLIANCE_CRITERIA");

                // COMPLIANCE_CRITERIA "ANY_FAILURE" is shown as any rule violated; every other
                // value as only critical violations.
                if (compCri.equals("ANY_FAILURE"))
                    compCri = I18N.getMsg("ncm.ReportPdfUtil.AnyRuleIsViolated");
                else
                    compCri = I18N.getMsg("ncm.ReportPdfUtil.OnlyIfACritical");

                PdfPTable table1 = getPdfPTable(1, 100, 0, 4, 0);
                table1.getDefaultCell().setPadding(25f);

                String inHeaderInfo = I18N.getMsg("jsp.commonstr.PolicyName") + " : " + policyName;
                PdfPCell innerHeadCell = getPdfPCell(new Phrase(inHeaderInfo, flt), innerTableHeader, repborderl, 0.0f, 4.0f);
                innerHeadCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                innerHeadCell.setNoWrap(true);
                table1.addCell(innerHeadCell);

                PdfPTable table2 = getPdfPTable(4, 100, 0, 0, 0);
                int[] t2w = new int[] {
                        20, 35, 20, 25
                };
                table2.setWidths(t2w);
                table2.setHorizontalAlignment(Element.ALIGN_CENTER);

                PdfPCell t2c1 = getPdfPCell(new Phrase(" " + I18N.getMsg("jsp.commonstr.Description") + " ", f0), innerBody, repborderl, 0f, 4.0f);
                t2c1.setBorder(Rectangle.LEFT);
                PdfPCell t2c2 = getPdfPCell(new Phrase(" : " + policyDescr, f0), innerBody, repborderl, 0f, 4.0f);

                PdfPCell t2c3 = getPdfPCell(new Phrase(" " + I18N.getMsg("jsp.commonstr.ConfigType") + " ", f0), innerBody, repborderl, 0f, 4.0f);
                t2c3.setBorder(Rectangle.BOTTOM | Rectangle.LEFT);
                t2c3.setPaddingBottom(6f);
                PdfPCell t2c4 = getPdfPCell(new Phrase(" : " + configType, f0), innerBody, repborderl, 0f, 4.0f);
                t2c4.setBorder(Rectangle.BOTTOM);
                t2c4.setPaddingBottom(6f);

                PdfPCell t2c5 = getPdfPCell(new Phrase(" " + I18N.getMsg("ncm.ReportPdfUtil.ViolationCriteria") + "", f0), innerBody, repborderl, 0f, 4.0f);
                t2c5.setBorder(Rectangle.BOTTOM);
                t2c5.setPaddingBottom(6f);
                PdfPCell t2c6 = getPdfPCell(new Phrase(" : " + compCri, f0), innerBody, repborderl, 0f, 4.0f);
                t2c6.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);
                t2c6.setPaddingBottom(6f);

                table2.addCell(t2c1);
                table2.addCell(t2c2);
                table2.addCell(emptyCell);
                table2.addCell(t2c3);
                table2.addCell(t2c4);
                table2.addCell(t2c5);
                table2.addCell(t2c6);

                PdfPCell cell = new PdfPCell(table2);
                cell.setColspan(2);
                table1.addCell(cell);
                document.add(table1);
                document.add(getDummyTable()); //Insert a dummy table for spacing...

                // The device rule data is fetched again for every policy.
                DataObject resRuleStatusDO = ComplianceClientUtil.getInstance().getDataForDGComplianceReportPdf(request);
                insertRulesReportOfPolicy(policyId, ruleSearch, document, request, resRuleStatusDO);

            }
           
        }
        // Every path that reaches the end returns this message table to the caller.
        return getBottomTable(I18N.getMsg("ncm.etm.NoDGAssociatedPolicy"));
    }

    //To get the report criteria
    private static String getReportingOptions(String selOption, boolean isDeviceTab) throws Exception {

        // Turns a REP_CRI value into display text. The device tab describes rules: compliant,
        // violated or all. The rules tab describes devices: violation, compliant, data not
        // available or all. Unknown values fall back to the all label.
        if (isDeviceTab) {
            if (selOption.equals("COMPLIANT_RULES_ONLY"))
                return I18N.getMsg("ncm.ReportPdfUtil.AllCompliantRules");
            else if (selOption.equals("VIOLATED_RULES_ONLY"))
                return I18N.getMsg("ncm.ReportPdfUtil.AllViolatedRules");
            else
                return I18N.getMsg("ncm.ReportPdfUtil.AllRules");

        } else {
            if (selOption.equals("VIOLATED_RULES_ONLY"))
                return I18N.getMsg("jsp.commonstr.ViolationDevices");
            else if (selOption.equals("COMPLIANT_RULES_ONLY"))
                return I18N.getMsg("jsp.commonstr.CompliantDevices");
            else if (selOption.equals("DATA_NOT_AVAIL"))
                return I18N.getMsg("jsp.commonstr.DataNotAvail");
            else if (selOption.equals("ALL_RULES"))
                return I18N.getMsg("jsp.commonstr.AllDevices");
            else
                return I18N.getMsg("jsp.commonstr.AllDevices");
        }

    }

    /**
     * Builds a Report Details box for the user audit report. It holds the FROM_TIME to TO_TIME
     * range and, when both searchColumn and searchValue are given, a search criteria block.
     * Missing time attributes print as "null".
     */
    public PdfPTable userAuditDetailsTable(String searchColumn, String searchValue, HttpServletRequest request) throws Exception {
        String from_time = (String) request.getAttribute("FROM_TIME");
        String to_time = (String) request.getAttribute("TO_TIME");

        PdfPTable maintable = getPdfPTable(1, 100, 0, 0, 0);
        PdfPCell reportDetailcell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"), flt), innerTableHeader, innerTableHeader, 0f);
        maintable.addCell(reportDetailcell);

        // Label, colon and value in 20/2/78 columns, the same widths as the filter rows.
        PdfPTable timeDetailsTable = getPdfPTable(3, 100, 0, 0, 0);
        int[] iw = new int[] {
                20, 2, 78
        };
        timeDetailsTable.setWidths(iw);

        PdfPCell colonCell = getPdfPCell(new Phrase(":", f0), repinnertitlebg, innerBody, 0f, 0f);
        PdfPCell names_key = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.TimeDuration"), f0), repinnertitlebg, innerBody, 0f, 0f);
        PdfPCell names_val = getPdfPCell(new Phrase(from_time + "  to  " + to_time, f0), repinnertitlebg, innerBody, 0f, 0f);
        timeDetailsTable.addCell(names_key);
        timeDetailsTable.addCell(colonCell);
        timeDetailsTable.addCell(names_val);

        maintable.addCell(timeDetailsTable);

        if (searchColumn != null && searchValue != null) {

            PdfPTable filterTable = getPdfPTable(3, 100, 0, 0, 0);
            filterTable.setWidths(iw);

            names_key = getPdfPCell(new Phrase(I18N.getMsg("ncm.useraudit.searchcriteria"), smallTitleFont), innerBody, innerBody, 0f, 3f);
            names_key.setVerticalAlignment(Element.ALIGN_TOP);
            names_key.setColspan(3);

            PdfPCell emptyCell = getPdfPCell(new Phrase(""), repinnertitlebg, innerBody, 0f, 2f);
            emptyCell.setVerticalAlignment(Element.ALIGN_CENTER);
            emptyCell.setColspan(3);
            emptyCell.setFixedHeight(5f);

            filterTable.addCell(names_key);
            // Columns and values are comma-separated and paired by position. A value must not
            // contain a comma, and there must be at least as many values as columns. Example:
            // "A,B" with "x,y" gives the rows A : x and B : y.
            String[] scNames = searchColumn.split(",");
            String[] scValues = searchValue.split(",");

            for (int i = 0; i < scNames.length; i++) {
                // Each column alias is turned into its display name from the
                // UserAuditReportView_RTab view configuration, then translated.
                String column = I18N.getMsg(getColumnDisplayName(scNames[i], "UserAuditReportView_RTab"));
                PdfPCell colNameCell = getPdfPCell(new Phrase(column, f0), repinnertitlebg, innerBody, 0f, 2f);
                PdfPCell colValueCell = getPdfPCell(new Phrase(scValues[i], f0), repinnertitlebg, innerBody, 0f, 2f);
                filterTable.addCell(colNameCell);
                filterTable.addCell(colonCell);
                filterTable.addCell(colValueCell);
            }

            PdfPCell filterTableCell = new PdfPCell(filterTable);
            filterTableCell.setPadding(7f);
            filterTableCell.setBorder(Rectangle.NO_BORDER);

            maintable.addCell(filterTableCell);

        }

        maintable.addCell(getDummyTable());
        return maintable;
    }

    /**
     * Looks up the display name of a column alias in a view's table configuration. It joins the
     * view to its table config, column list and column rows, filtered by view name and
     * COLUMNALIAS.
     */
    private String getColumnDisplayName(String searchColumn, String viewName) throws Exception, DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new com.adventnet.ds.query.Table("ViewConfiguration"));
        sq.addSelectColumn(new Column("ViewConfiguration", "*"));
        sq.addSelectColumn(new Column("ACTableViewConfig", "*"));
        sq.addSelectColumn(new Column("ACColumnConfigurationList", "*"));
        sq.addSelectColumn(new Column("ACColumnConfiguration", "*"));
        sq.addJoin(new Join("ViewConfiguration", "ACTableViewConfig", new String[] { "VIEWNAME_NO" }, new String[] {
                "NAME" }, Join.INNER_JOIN));
        sq.addJoin(new Join("ACTableViewConfig", "ACColumnConfigurationList", new String[] { "COLUMNCONFIGLIST" },
                new String[] { "NAME_NO" }, Join.INNER_JOIN));
        sq.addJoin(new Join("ACColumnConfigurationList", "ACColumnConfiguration", new String[] { "NAME_NO" },
                new String[] { "CONFIGNAME" }, Join.INNER_JOIN));
        Criteria cri1 = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL);
        Criteria cri2 = new Criteria(new Column("ACColumnConfiguration", "COLUMNALIAS"), searchColumn, QueryConstants.EQUAL);
        sq.setCriteria(cri1.and(cri2));

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.get(sq);
        return (String) dobj.getFirstValue("ACColumnConfiguration", "DISPLAYNAME");
    }

    /**
     * Adds a block per rule of the policy, limited to rules whose name contains ruleSearch when
     * one is given. Each block shows rule name and description, remediation template and text, and
     * severity. It also shows the device counts chosen by REP_CRI and a table of device results
     * built from resRuleStausDO.
     */
    private void insertRulesReportOfPolicy(long policyId, String ruleSearch, Document document, HttpServletRequest request, DataObject resRuleStausDO)
            throws Exception {
        DataObject dobj = ComplianceUtil.getInstance().getCompletePolicyData(new long[] { policyId });
        if (dobj.isEmpty()) {
            // A PdfPCell is an Element, so the message can be added to the document directly.
            document.add(getPdfPCell(new Phrase("No rules Available"), white, white, 0f));
        } else {
            String reportOption = request.getParameter("REP_CRI");
            Criteria cri = null;
            if (ruleSearch != null) {
                cri = new Criteria(new Column("NCMComplianceRule", "COMPRULE_NAME"), "*" + ruleSearch + "*", QueryConstants.LIKE);
            }
            Iterator it = dobj.getRows("NCMComplianceRule", cri);
            while (it.hasNext()) {
                Row ruleRow = (Row) it.next();
                long ruleId = ((Long) ruleRow.get("COMPRULE_ID")).longValue();
                String ruleName = (String) ruleRow.get("COMPRULE_NAME");
                String ruleDesc = (String) ruleRow.get("DESCRIPTION");
                String ruleSeverity = (String) ruleRow.get("VIOLATION_SEVERITY");
                String remediationDiscription = (String) ruleRow.get("REMEDIATION_DESCR");
                Number templateNo = (Number) ruleRow.get("REMEDIATION_TEMPLATE_ID");
                // The template id may be stored as any Number; it is converted to an Integer or
                // kept null.
                Integer templateId = templateNo == null ? null : Integer.valueOf(templateNo.intValue());
                String remTemplateName = CustomTemplateUtil.getInstance().getTemplateName(templateId);
                // A missing, single-space or empty template name shows None.
                remTemplateName = (remTemplateName == null || remTemplateName.equals(" ") || remTemplateName.length() <= 0) ? I18N.getMsg("jsp.commonstr.None", new Object[0])
                        : remTemplateName;
                Long loginID = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
                String dgIdStr = request.getParameter("DEVICE_GROUP_ID");
                // A missing or single-space DEVICE_GROUP_ID means a policy-wide report, so counts
                // and device lists use the policy's devices.
                Long dgId = (dgIdStr == null || dgIdStr.equals(" ")) ? null : new Long(dgIdStr);
                int compCnt = 0, vioCnt = 0, dnaCnt = 0;
                // A failed count query is logged at FINEST and leaves the counts at 0, so the
                // block is still printed.
                try {
                    compCnt = ComplianceUtil.getInstance().getCompliantDeviceCountOfRule(policyId, ruleId, loginID, dgId);
                    vioCnt = ComplianceUtil.getInstance().getViolatedDeviceCountOfRule(policyId, ruleId, loginID, dgId);
                    dnaCnt = ComplianceUtil.getInstance().getComplianceDataNotAvailCount(policyId, loginID, dgId);
                } catch (Exception e) {
                    logger.log(Level.FINEST, "Error in finding Device Count-->policyID={0},rule{1},dgId{2} ERROR is {3}", new Object[] { Long.valueOf(policyId), Long.valueOf(ruleId), dgId, e });
                }

                PdfPTable ruleTable = getPdfPTable(1, 100, 0, 0, 0);
                // Rows may split across pages, and a row that does not fit starts on the current
                // page instead of moving whole to the next.
                ruleTable.setSplitRows(true);
                ruleTable.setSplitLate(false);
                com.lowagie.text.Image ruleImgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/rule_ico.gif");
                ruleImgObj.scalePercent(50f);
                Phrase ruleImgPhrase = new Phrase(new Chunk(ruleImgObj, 0.0F, 0.0F));
                Phrase ruleNamePhrase = new Phrase(" " + ruleName + "- ", flt);
                ruleNamePhrase.add(0, ruleImgPhrase);
                Phrase descriptionValue = new Phrase(ruleDesc, f0);
                ruleNamePhrase.add(descriptionValue);
                PdfPCell ruleNameCell = getPdfPCell(ruleNamePhrase, this.innerTableHeader, this.innerTableHeader, 0.2f, 4f);
                ruleNameCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                ruleNameCell.setNoWrap(true);
                ruleTable.addCell(ruleNameCell);

                // Rule detail table 25/75: remediation template, remediation description,
                // severity.
                PdfPTable ruleDetailstable = getPdfPTable(2, 100, 0, 0, 0);
                int[] ruleDetailWidths = { 25, 75 };
                ruleDetailstable.setWidths(ruleDetailWidths);
                PdfPCell remTemplateCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.acd.Remediation_template", new Object[0]), this.f0), this.repinnertitlebg,
                        this.repborder, 0.0F);
                PdfPCell remTemplateValCell = getPdfPCell(new Phrase(":  " + remTemplateName, this.f0), this.repinnertitlebg, this.repborder, 0.0F);
                PdfPCell remDescCell = getPdfPCell(new Phrase("Remediation Description", this.f0), this.repinnertitlebg, this.repborder, 0.0F);
                PdfPCell remDescValCell = getPdfPCell(new Phrase(":  " + remediationDiscription, this.f0), this.repinnertitlebg, this.repborder, 0.0F);
                PdfPCell severityCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Severity", new Object[0]), this.f0), this.repinnertitlebg, this.repborder, 0.0F);
                String sevImageName = "";
                if (ruleSeverity.equals("Critical")) {
                    sevImageName = "/webapps/ncm/images/critical_ico.gif";
                } else if (ruleSeverity.equals("Major")) {
                    sevImageName = "/webapps/ncm/images/major_ico.gif";
                } else if (ruleSeverity.equals("Warning")) {
                    sevImageName = "/webapps/ncm/images/warning_ico.gif";
                }
                com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + sevImageName);
                imgObj.scalePercent(70f);
                Phrase sevPhrase = new Phrase(" " + ruleSeverity, this.f1);
                Chunk chunk = new Chunk(imgObj, 0.0F, 0.0F);
                Phrase colon = new Phrase(":  ", this.f0);
                sevPhrase.add(0, chunk);
                sevPhrase.add(0, colon);
                PdfPCell severityValueCell = getPdfPCell(sevPhrase, this.repinnertitlebg, this.repborder, 0.0F);

                ruleDetailstable.addCell(remTemplateCell);
                ruleDetailstable.addCell(remTemplateValCell);
                ruleDetailstable.addCell(remDescCell);
                ruleDetailstable.addCell(remDescValCell);
                ruleDetailstable.addCell(severityCell);
                ruleDetailstable.addCell(severityValueCell);
                PdfPCell ruleDetailsTableCell = getPdfPCell(ruleDetailstable, this.repinnertitlebg, this.innerTableHeader, 0.2F);

                // Device count row in 30/30/40 columns, each count in its status colour.
                PdfPTable ruleDetailstable1 = getPdfPTable(3, 100, 0, 0, 0);
                int[] ruleStatWidths = { 30, 30, 40 };
                ruleDetailstable1.setWidths(ruleStatWidths);
                PdfPCell vioCntCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.acd.ViolationDeviceCount", new Object[0]) + " :  " + vioCnt,
                        violationFont), this.repinnertitlebg, this.repborder, 0.0F);
                PdfPCell compCntCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.acd.CompliantDeviceCount", new Object[0]) + " :  " + compCnt,
                        compliantFont), this.repinnertitlebg, this.repborder, 0.0F);
                PdfPCell dnaCntCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.acd.DNADeviceCount", new Object[0]) + " :  " + dnaCnt,
                        datanotavailFont), this.repinnertitlebg, this.repborder, 0.0F);
                // REP_CRI selects one count spanning three columns; null or ALL_RULES shows all
                // three, and any other value adds no count cell.
                if (reportOption != null) {
                    if (reportOption.equals("VIOLATED_RULES_ONLY")) {
                        vioCntCell.setColspan(3);
                        ruleDetailstable1.addCell(vioCntCell);
                    } else if (reportOption.equals("COMPLIANT_RULES_ONLY")) {
                        compCntCell.setColspan(3);
                        ruleDetailstable1.addCell(compCntCell);
                    } else if (reportOption.equals("DATA_NOT_AVAIL")) {
                        dnaCntCell.setColspan(3);
                        ruleDetailstable1.addCell(dnaCntCell);
                    } else if (reportOption.equals("ALL_RULES")) {
                        ruleDetailstable1.addCell(vioCntCell);
                        ruleDetailstable1.addCell(compCntCell);
                        ruleDetailstable1.addCell(dnaCntCell);
                    }
                } else {
                    ruleDetailstable1.addCell(vioCntCell);
                    ruleDetailstable1.addCell(compCntCell);
                    ruleDetailstable1.addCell(dnaCntCell);
                }
                PdfPCell ruleDetailsTableCell1 = getPdfPCell(ruleDetailstable1, this.repinnertitlebg, this.innerTableHeader, 0.2F);

                ruleTable.addCell(ruleDetailsTableCell);
                ruleTable.addCell(ruleDetailsTableCell1);

                // The device result table goes in the last row of the rule block, with 6 points of
                // padding.
                PdfPTable resRuleStatusTable = getResRuleStatusTable(resRuleStausDO, policyId, ruleId, loginID, dgId, request.getParameter("REP_CRI"), request);
                PdfPCell tableCell = getPdfPCell(resRuleStatusTable, this.white, this.innerTableHeader, 0.2F, 6.0F);
                ruleTable.addCell(tableCell);

                document.add(ruleTable);
                document.add(getDummyTable());
            }
        }
    }

    /**
     * Fixed status colours for rule device tables; style 1 is bold.
     */
    private Font datanotavailFont = FontFactory.getFont("Helvetica", 9.0F, 1, new Color(11645361));

    private Font compliantFont = FontFactory.getFont("Helvetica", 9.0F, 1, new Color(5282050));

    private Font violationFont = FontFactory.getFont("Helvetica", 9.0F, 1, new Color(13369344));

    /**
     * Builds the per-rule device table of host, status and last check time. Devices come from the
     * policy, or from the group when dgId is set. They are narrowed by the report criteria, then
     * by the host name search. Failures are logged and rethrown as an unchecked exception.
     */
    private PdfPTable getResRuleStatusTable(DataObject dobj, Long policyId, Long ruleId, Long loginID, Long dgId, String reportCri, HttpServletRequest request) {
        PdfPTable table = getPdfPTable(3, 90, 0, 0, 0);
        String resourceSearch = ComplianceUtil.getReportSearch(request, dgId != null ? ComplianceUtil.dgReportResourceSearch
                : ComplianceUtil.policyReportResourceSearch);
        try {
            // Title font in the same fixed colour as the other version and details titles.
            Font innerHeaerFont = new Font(Font.HELVETICA, 10.0F, Font.BOLD, new Color(15885602));

            PdfPCell headcell = getPdfPCell(new Phrase(I18N.getMsg("ncm.vct.Compliance_Details", new Object[0]), innerHeaerFont), this.white, this.repborder, 0.0F);
            headcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            headcell.setHorizontalAlignment(Element.ALIGN_LEFT);
            headcell.setBorderWidth(0.0F);
            headcell.setPaddingTop(4.0F);
            headcell.setPaddingBottom(4.0F);
            headcell.setColspan(3);
            table.addCell(headcell);

            Phrase headerPhrase1 = new Phrase(I18N.getMsg("jsp.commonstr.HostName", new Object[0]), this.f1);
            PdfPCell headerCell1 = getPdfPCell(headerPhrase1, this.innerTableHeader, this.repborder, 0.0F, 4.0F);

            Phrase headerPhrase2 = new Phrase(I18N.getMsg("jsp.commonstr.Status", new Object[0]), this.f1);
            PdfPCell headerCell2 = getPdfPCell(headerPhrase2, this.innerTableHeader, this.repborder, 0.0F, 4.0F);

            Phrase headerPhrase3 = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.LastCheckRunAt", new Object[0]), this.f1);
            PdfPCell headerCell3 = getPdfPCell(headerPhrase3, this.innerTableHeader, this.repborder, 0.0F, 4.0F);

            table.addCell(headerCell1);
            table.addCell(headerCell2);
            table.addCell(headerCell3);

            ComplianceUtil compUtil = ComplianceUtil.getInstance();
            long[] resIds = dgId == null ? compUtil.getResourcesForPolicy(new Long(policyId.longValue()), loginID) : compUtil.getResourcesForDeviceGroup(dgId, loginID);
            // Keeps only the devices that match the report criteria for this rule.
            long[] resIdsWithCri = compUtil.getResourcesofReportCriteria(policyId, ruleId, resIds, reportCri);
            int rowIndex = 0;
            // When no device matches the criteria, a message table is returned instead of the
            // header rows.
            if (resIdsWithCri.length == 0) {
                String nodatamessage = I18N.getMsg("ncm.ReportPdfUtil.NoDeviceAvailable", new Object[0]);
                return getBottomTable(nodatamessage);
            }
            for (int i = 0; i < resIdsWithCri.length; i++) {
                Long resId = Long.valueOf(resIdsWithCri[i]);
                String hostName = NCMClientUtil.getInstance().getResourceName(new Long(resId.longValue()));
                // The host search is a case-sensitive substring match.
                if ((resourceSearch == null) || (hostName.contains(resourceSearch))) {
                    // rowIndex counts printed rows only, so shading alternates white, then
                    // repinnertitlebg, whatever devices were filtered out.
                    boolean isOddRow = rowIndex % 2 != 0;
                    rowIndex++;
                    Color cellbgColor = isOddRow ? this.repinnertitlebg : this.white;

                    com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/devices_ico.gif");
                    imgObj.scalePercent(70f);
                    Phrase imgPhrase = new Phrase(new Chunk(imgObj, 0.0F, 0.0F));
                    Phrase phrase1 = new Phrase(" " + hostName, this.f0);
                    phrase1.add(0, imgPhrase);

                    Criteria cri = new Criteria(new Column("NCMResourceCompStatus", "RESOURCEID"), resId, QueryConstants.EQUAL);
                    Object obj = dobj.getValue("NCMResourceCompStatus", "LAST_CHECKED_TIME", cri);
                    String lastChkTime = I18N.getMsg("jsp.commonstr.DataNotAvailable", new Object[0]);
                    // A device never checked shows data not available for both time and status.
                    if (obj != null) {
                        Timestamp ts = (Timestamp) obj;
                        lastChkTime = NCMClientUtil.getInstance().getFormatedDateString(ts.getTime());
                    }
                    Phrase phrase3 = new Phrase(" " + lastChkTime, this.f0);
                    String status = I18N.getMsg("jsp.commonstr.DataNotAvailable", new Object[0]);
                    Phrase phrase2 = new Phrase(status, this.datanotavailFont);
                    if (obj != null) {
                        // The rule's status comes from this device's stored compliance data: true
                        // is compliant, false is violation, and absent stays data not available.
                        DataObject resDO = ComplianceUtil.getInstance().getExistingComplianceData(new long[] { resId });
                        Criteria cri1 = new Criteria(new Column("NCMResourceRuleMap", "COMPRULE_ID"), ruleId, QueryConstants.EQUAL);
                        Object statusObj = resDO.getValue("NCMResourceRuleMap", "STATUS", cri1);
                        if (statusObj != null) {
                            boolean statusBoolean = ((Boolean) statusObj).booleanValue();
                            if (statusBoolean) {
                                status = I18N.getMsg("ncm.Util.GraphUtil.Compliant", new Object[0]);
                                phrase2 = new Phrase(status, this.compliantFont);
                            } else {
                                status = I18N.getMsg("ncm.Util.GraphUtil.Violation", new Object[0]);
                                phrase2 = new Phrase(status, this.violationFont);
                            }
                        }
                    }
                    PdfPCell cell1 = getPdfPCell(phrase1, cellbgColor, this.repborder, 0.0F, 4.0F);
                    PdfPCell cell2 = getPdfPCell(phrase2, cellbgColor, this.repborder, 0.0F, 4.0F);
                    PdfPCell cell3 = getPdfPCell(phrase3, cellbgColor, this.repborder, 0.0F, 4.0F);
                    table.addCell(cell1);
                    table.addCell(cell2);
                    table.addCell(cell3);
                }
            }
        } catch (Exception e) {
            // The exception is wrapped so it leaves this method, which declares no checked
            // exceptions.
            logger.log(Level.SEVERE, "EXCEPTION IN CREATING PDFPTABLE FOR PolicyID , RuleID , loginID--->" + policyId + " " + ruleId + " " + loginID + " Exception is  " + e, e);
            throw new RuntimeException(e);
        }
        return table;
    }

    /**
     * Builds the search filter block: policy name (group report only), rule name and host name
     * searches, each read from the keys for the given report type. When none is set, a spacer
     * table is returned instead.
     */
    private PdfPTable getSearchFilterTable(boolean isDGComplianceReport, HttpServletRequest request) throws Exception {
        boolean addTable = false;
        PdfPTable filterTable = getPdfPTable(3, 100, 0, 0, 0);
        int[] filterWidths = { 20, 2, 78 };
        filterTable.setWidths(filterWidths);

        // One colon cell is reused in every filter row, relying on addCell copying it.
        PdfPCell colonCell = getPdfPCell(new Phrase(":", this.f0), this.repinnertitlebg, this.innerBody, 0f, 0F);

        PdfPCell names_key = getPdfPCell(new Phrase(I18N.getMsg("ncm.useraudit.searchcriteria", new Object[0]), this.smallTitleFont), this.innerBody, this.innerBody,
                0f, 3f);
        names_key.setVerticalAlignment(Element.ALIGN_TOP);
        names_key.setColspan(3);

        PdfPCell emptyCell = getPdfPCell(new Phrase(""), this.repinnertitlebg, this.innerBody, 0f, 2F);
        emptyCell.setVerticalAlignment(Element.ALIGN_CENTER);
        emptyCell.setColspan(3);
        emptyCell.setFixedHeight(5F);

        filterTable.addCell(names_key);

        String policySearch = ComplianceUtil.getReportSearch(request, ComplianceUtil.dgReportPolicySearch);
        String ruleSearch = ComplianceUtil.getReportSearch(request, isDGComplianceReport ? ComplianceUtil.dgReportRuleSearch
                : ComplianceUtil.policyReportRuleSearch);
        String resourceSearch = ComplianceUtil.getReportSearch(request, isDGComplianceReport ? ComplianceUtil.dgReportResourceSearch
                : ComplianceUtil.policyReportResourceSearch);
        if ((isDGComplianceReport) && (policySearch != null)) {
            PdfPCell colNameCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.PolicyName", new Object[0]), this.f0), this.repinnertitlebg,
                    this.innerBody, 0f, 2F);
            PdfPCell colValueCell = getPdfPCell(new Phrase(policySearch, this.f0), this.repinnertitlebg, this.innerBody, 0f, 2F);
            filterTable.addCell(colNameCell);
            filterTable.addCell(colonCell);
            filterTable.addCell(colValueCell);
            addTable = true;
        }
        if (ruleSearch != null) {
            PdfPCell colNameCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.RuleName", new Object[0]), this.f0), this.repinnertitlebg,
                    this.innerBody, 0f, 2F);
            PdfPCell colValueCell = getPdfPCell(new Phrase(ruleSearch, this.f0), this.repinnertitlebg, this.innerBody, 0f, 2F);
            filterTable.addCell(colNameCell);
            filterTable.addCell(colonCell);
            filterTable.addCell(colValueCell);
            addTable = true;
        }
        if (resourceSearch != null) {
            PdfPCell colNameCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.HostName", new Object[0]), this.f0), this.repinnertitlebg,
                    this.innerBody, 0f, 2F);
            PdfPCell colValueCell = getPdfPCell(new Phrase(resourceSearch, this.f0), this.repinnertitlebg, this.innerBody, 0f, 2F);
            filterTable.addCell(colNameCell);
            filterTable.addCell(colonCell);
            filterTable.addCell(colValueCell);
            addTable = true;
        }

        // Callers get a spacer table when no filter is active, so the surrounding layout does not
        // change.
        return addTable ? filterTable : getDummyTable();
    }
}
