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
import java.awt.Image;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.DefaultPieDataset;

/**
 * Holds the fonts, colours and theme settings used when building PDF report
 * pieces, along with helpers that create PDF cells, tables and chart graphics
 * and the report header section.
 */
public class ReportPdfUtil
{
    private Logger logger = Logger.getLogger(ReportPdfUtil.class.getName());
    private Font f0 = null;
    private Font f1 = null;
    private Font f2 = null;
    private Font f3 = null;
    private Font f4 = null;
    private Font flt = null;
    private Font flh = null;
    private Font ftitle = null;
    private Font linkText = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL, Color.BLUE);
    private Color thColor = null;
    private Color repbg = null;
    private Color repborder = null;
    private Color repborderl = null;
    private Color reptitlebg = null;
    private Color repinnertitlebg = null;
    private Color replabelbg = null;
    private Color replabeltxt = null;
    private String themeDir = null;
    private Color white = new Color(255, 255, 255);
    private Color black = new Color(0, 0, 0);
    private Color grey = new Color(238, 238, 238);
    private Color innerTableHeader = new Color(132, 172, 212);
    private Color innerBody = new Color(202, 211, 220);
    private Font whiteFont = null;
    private Font orangeSmallTitleFont = null;
    private Font greySmallTitleFont = null;
    private Font greySmallFont = null;
    private Font smallTitleFont = null;
    private String usedDB = PersistenceInitializer.getConfigurationValue("DBName");
    /**
     * All fonts and theme colours stay null until this is called, so it must run before any of the
     * builders below. It also replaces the default innerTableHeader colour, while innerBody keeps
     * its default.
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
     * width is a percentage of the page width, and spacing is in points. The border applies only
     * to the default cell, so PdfPCells added directly keep their own borders.
     */
    public com.lowagie.text.pdf.PdfPTable getPdfPTable(int coloumn, int width, int spA, int spB, int border) {
        com.lowagie.text.pdf.PdfPTable dataTable = new com.lowagie.text.pdf.PdfPTable(coloumn);
        dataTable.setSpacingAfter(spA);
        dataTable.setSpacingBefore(spB);
        dataTable.setWidthPercentage(width);
        dataTable.getDefaultCell().setBorder(border);
        return dataTable;
    }

    public com.lowagie.text.pdf.PdfPCell getPdfPCell(Object content, Color backRound, Color borderCol, float border) {
        com.lowagie.text.pdf.PdfPCell dataCell = null;
        if (content != null) {
            // Content that is not a PdfPTable is cast to Phrase, so any other type fails with a
            // ClassCastException. Null content gives an empty cell that still gets the colours,
            // border and padding below.
            dataCell = ((content instanceof com.lowagie.text.pdf.PdfPTable))?new com.lowagie.text.pdf.PdfPCell((com.lowagie.text.pdf.PdfPTable)content)
                                            :new com.lowagie.text.pdf.PdfPCell((Phrase)content);
        }
        else {
            dataCell = new com.lowagie.text.pdf.PdfPCell();

        }
        dataCell.setBackgroundColor(backRound);

        // 15 is TOP | BOTTOM | LEFT | RIGHT, so every cell starts boxed on all four sides. Callers
        // that want open sides, such as the paired chart cells, must call setBorder again after
        // this method returns.
        dataCell.setBorder(15);
        dataCell.setBorderWidth(border);
        dataCell.setBorderColor(borderCol);
        dataCell.setPadding(2f);
        dataCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return dataCell;
    }

    /**
     * Padding is applied after the four-argument version sets 2f, so this value wins.
     */
    public com.lowagie.text.pdf.PdfPCell getPdfPCell(Object content, Color backRound, Color borderCol, float border, float padding) {
        com.lowagie.text.pdf.PdfPCell dataCell = getPdfPCell(content, backRound, borderCol, border);
        dataCell.setPadding(padding);
        return dataCell;
    }

    /**
     * width is a percentage, and padding and spacing apply to every cell of this older Table type.
     */
    public Table getTable(int column, int width, int borderwidth, int padding, int spacing) throws Exception {
        Table table = new Table(column);
        table.setWidth(width);
        table.setBorderWidth(borderwidth);
        table.setPadding(padding);
        table.setSpacing(spacing);
        return table;
    }

    public PdfPTable get3DPieTable( String header, DefaultPieDataset data, int width, int height, Color c) throws Exception{

        // The chart title is null because the heading is drawn as a PDF cell above the image. The
        // legend and tooltips are on and URLs are off.
        JFreeChart chart = ChartFactory.createPieChart3D( null, data, true, true, false);
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setPadding(4.0f);
        table.setWidthPercentage(100);
        PdfPCell cell = getPdfPCell( new Phrase(header, flt), reptitlebg, repborder, 0.5f );
        table.addCell(cell);

        HashMap map = new HashMap();
        map.put( "PIEDATASET", data);
        GraphUtil util = new GraphUtil();
        util.processPieChart(chart, map, "CONFLICT_PIE_GRAPH");
        // The image is rendered at width x height pixels and then shown at 80%. For example, 250 x
        // 140 appears as 200 x 112.
        Image img = chart.createBufferedImage(width, height);
        // Transparent pixels of the chart image are filled with c, which is also the cell
        // background on the next cell, so the chart blends into the cell.
        com.lowagie.text.Image i = com.lowagie.text.Image.getInstance(img, c);
        i.scalePercent(80);
        Chunk chunk = new Chunk(i, 0, 0);
        cell = getPdfPCell( new Phrase(chunk), c, repborder, 0.5f);
        table.addCell(cell);
        return table;

    }
    public Object getConfigChangedRepPieGraph( Document document, HttpServletRequest request ) throws Exception
    {
        // GRAPH_MAP must be present on the request, otherwise map.get throws. Only a missing
        // dataset falls back to the message.
        HashMap map = (HashMap)request.getAttribute("GRAPH_MAP");
        DefaultPieDataset data = (DefaultPieDataset)map.get("PIE_DATASET");

        // Without a pie dataset only a message paragraph is returned
       if ( data != null )
       {
           JFreeChart chart = ChartFactory.createPieChart3D( null, data, true, true, false);
           PdfPTable table = new PdfPTable(2);
           // These are relative widths: the pie legend gets 60% and the chart 40% of the row.
           int[] iw = {60,40} ;
           table.setWidths(iw);
           table.getDefaultCell().setPadding(4.0f);
           table.setWidthPercentage(100);
           // The title spans both columns so the legend and chart sit side by side beneath it.
           PdfPCell cell = getPdfPCell( new Phrase(I18N.getMsg("jsp.report.ReportConstruction.ConfigurationChangesSnapshot", new Object[0]), flt), repbg, repborder, 0.5f );
           cell.setColspan(2);
           cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
           cell.setPadding(4.0f);
           table.addCell(cell);
           // The dataset must hold Double values under exactly these localized keys, so the labels
           // used to build it and the current locale must agree. Any other value type fails the
           // cast, and the count is truncated to int.
           int changed = ((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Changed", new Object[0]))).intValue();
           int unChanged = ((Double)data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Unchanged", new Object[0]))).intValue();
           PdfPTable innerTable = new PdfPTable(4);
           // Relative widths summing to 100: icon 5, label 65, colon 5, count 25.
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

           cell = getPdfPCell( innerTable, Color.WHITE, repborder, 0.5f);
           cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // Left and bottom only here and right and bottom on the chart cell, so the legend and
            // the chart read as one box under the title row, with no rule between them.
            cell.setBorder( Rectangle.BOTTOM | Rectangle.LEFT);
           table.addCell(cell);

           HashMap dmap = new HashMap();
           dmap.put( "PIEDATASET", data);
           GraphUtil gutil = new GraphUtil();
           gutil.processPieChart( chart, dmap, "CONFIG_CHANGES_PIE_GRAPH" );
           // 250 x 140 at 70% is shown as 175 x 98, sized to fit the 40% column of the two-column
           // table.
           Image img = chart.createBufferedImage(250, 140);
           imgObj = com.lowagie.text.Image.getInstance(img,Color.WHITE);
           imgObj.scalePercent(70);
            Chunk chunk = new Chunk( imgObj, 0, 0);
            cell = getPdfPCell( new Phrase(chunk), Color.WHITE, repborder, 0.5f);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            // Pairs with the left/bottom border of the legend cell, closing the box on the right.
            cell.setBorder( Rectangle.BOTTOM | Rectangle.RIGHT);
           table.addCell(cell);
          return table;
       }
       else
       { 
           // The return type is Object because callers get either a PdfPTable or a Paragraph and
           // must add whichever comes back.
           return new Paragraph(I18N.getMsg("ncm.ReportPdfUtil.ConfigurationChangedDevices", new Object[0]));
       }
       
    }

    public Object getChangeTrendReportGraph(Document document, HttpServletRequest request) throws Exception {

        
        HashMap map = (HashMap) request.getAttribute("GRAPH_MAP");
        DefaultCategoryDataset data = (DefaultCategoryDataset) map.get("CATEGORY_DATASET");
        if (data != null) {
            // An empty domain axis label leaves the category axis untitled, and only the value
            // axis is labelled.
            JFreeChart chart = ChartFactory.createStackedBarChart3D(null, "", I18N.getMsg("ncm.ReportPdfUtil.ChangesCount", new Object[0]),
                    data, PlotOrientation.VERTICAL, true, true, false);
            PdfPTable table = new PdfPTable(1);
            table.getDefaultCell().setPadding(4f);
            table.setWidthPercentage(100);

            // The five-argument overload sets the 4f padding directly, in place of the separate
            // setPadding call used in the pie methods.
            PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ConfigurationChangeTrendSnapshot", new Object[0]), flt), repbg, repborder, 0.5f, 4f);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);
            GraphUtil gutil = new GraphUtil();
            gutil.processChangeTrendBarChart(chart, new HashMap());
            // 725 x 280 at 70% is shown as 507.5 x 196, which spans the full-width single column.
            Image img = chart.createBufferedImage(725, 280);
            com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance(img, Color.WHITE);
            imgObj.scalePercent(70);
            cell = getPdfPCell(new Phrase(new Chunk(imgObj, 0, 0)), white, repborder, 0.5f, 4f);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            // The title cell above supplies the top edge, so the chart cell closes only the bottom
            // and sides.
            cell.setBorder(Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
            table.addCell(cell);
            return table;
        } else {
            // The leading space indents the fallback message slightly.
            return new Paragraph(" " + I18N.getMsg("ncm.ReportPdfUtil.ConfigurationChangeTrendData", new Object[0]));
        }

    }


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
            // The leading space indents the title text inside the cell.
            PdfPCell cell = getPdfPCell( new Phrase(" "+I18N.getMsg("jsp.report.ReportConstruction.StartupRunning", new Object[0]), flt), repbg, repborder, 0.5f );
            cell.setColspan(2);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setPadding(4.0f);
            table.addCell(cell);
            // All three slices (conflict, no conflict, not backed up) must be present as Doubles
            // under these localized keys.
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
            gutil.processPieChart( chart, dmap, "CONFLICT_PIE_GRAPH" );
            Image img = chart.createBufferedImage(250, 140);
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

    
    public Object getReportHeaderInfo( Document document, HttpServletRequest request) throws Exception
    {
        List resourceIds = (List)request.getAttribute("RESOURCEID_LIST");
        String resourceNames = (String)request.getAttribute("RESOURCENAME_STRING");
        // RESOURCEID_LIST must be set on the request. An empty list selects the device-group
        // message, a non-empty one gives "".
        String noResourceMessage = ((resourceIds.size() == 0)? I18N.getMsg("ncm.ReportPdfUtil.NoDevicesFoundDeviceGroup", new Object[0]):"");
        // Without a DG_USED attribute, the header is laid out as a device-group report.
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
        // The header uses the inner table header colour with innerBody as its border colour,
        // unlike the repborder used elsewhere.
        PdfPCell cell = getPdfPCell( new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails", new Object[0]), flt), innerTableHeader, innerBody, 0.5f );
        cell.setPadding(4.0f);
        maintable.addCell(cell);

        // Two columns with relative widths 20/80: labels on the left, values on the right.
        PdfPTable table = getPdfPTable( 2, 100, 0, 0, Rectangle.NO_BORDER);
        int[] iw = {20,80} ;
        table.setWidths(iw);

        // The displayed value is either the resource names or one message, never both. With null
        // names, a device-group report keeps the empty-list message from above, which is "" when
        // the id list is non-empty. A device report instead shows the plain no-devices message.
        if ( resourceNames == null )
        {
            resourceNames = "";
            noResourceMessage =  (isDGUsed?noResourceMessage:  I18N.getMsg("ncm.ReportPdfUtil.NoDevicesFound", new Object[0]));
        }

        // Only a non-empty name string clears the message. A non-null "" keeps whatever message
        // came from the id list size.
        if(!resourceNames.equals(""))
        {
            noResourceMessage = "";
        }
        String value = resourceNames+noResourceMessage;

        if(isDGUsed)
        {
            String dg_name = (String)request.getAttribute("DG_NAME");

            PdfPCell dn_key = getPdfPCell( new Phrase(I18N.getMsg("jsp.commonstr.ForDeviceGroup", new Object[0]), f1), white, white, 0.5f );
            dn_key.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell dn_val = getPdfPCell( new Phrase(": "+dg_name, f1),white,white,0.5f);
            PdfPCell ass_key = getPdfPCell( new Phrase(I18N.getMsg("jsp.commonstr.AssociatedDevices", new Object[0]), f1), white, white, 0.5f );
            ass_key.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell ass_val = getPdfPCell( new Phrase(value, f1), white,white,0.5f);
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

        // The time row is added only when both ends of the range are known.
        if ( (from_time != null) && (to_time != null) )
        {

            PdfPCell tm_key = getPdfPCell( new Phrase( I18N.getMsg("jsp.commonstr.TimeDuration", new Object[0]), f1), white, white, 0.5f);
            PdfPCell tm_val = getPdfPCell( new Phrase( ": "+from_time+"  to  "+ to_time, f1), white, white, 0.5f);

            table.addCell(tm_key);
            table.addCell(tm_val);
        }
        
        maintable.addCell(getPdfPCell(table, white, repborder, 0.5f));
        cell = getPdfPCell(maintable, white, repborder, 0.5f);
        // The wrapper cell draws no border of its own, so only the borders of the nested tables
        // show.
        cell.setBorderWidth(0f);

        // An empty, borderless cell that acts as a spacer row above the details box.
        outertable.addCell(getPdfPCell( new Phrase("", f1), white, repborder, 0f));
        outertable.addCell(cell);

        return outertable;
    }
}
