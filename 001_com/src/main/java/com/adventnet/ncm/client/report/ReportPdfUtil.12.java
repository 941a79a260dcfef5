package com.adventnet.ncm.client.report;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.compliance.ComplianceClientUtil;
import com.adventnet.ncm.client.util.GraphUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.DefaultPieDataset;

public class ReportPdfUtil
{
    
    private Font f0 = null;
    private Font flt = null;
    private Color innerTableHeader = new Color(8694996);
    private Color innerBody = new Color(13292508);

    // Builds the compliance snapshot table: a legend of device counts next to a 3D pie chart
    private Object getDGroupComplianceReportGraph(Document document, HttpServletRequest request) throws Exception
    {
        DefaultPieDataset data = ComplianceClientUtil.getInstance().getDGCompGraphDataSet(request);
        if(data != null)
        {
        	JFreeChart chart = ChartFactory.createPieChart3D(null,data,true,true,false);
            
            PdfPTable table = new PdfPTable(2);
            // The legend gets 60% of the width and the pie chart 40%.
            table.setWidths(new int[]{60,40});
            table.getDefaultCell().setPadding(4);
            table.setWidthPercentage(100);
            
            PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ComplianceSnapshot"),this.flt),innerTableHeader,innerBody,0.5f);
            // The header spans both columns of the outer table.
            cell.setColspan(2);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell.setPadding(4);
            table.addCell(cell);

            // Slices are looked up by their localized labels, so these keys must match the labels
            // the dataset was built with. Each value is cast to Double, so a slice stored as
            // another Number type fails here.
            int compli = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Compliant"))).intValue();
        	int violation = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Violation"))).intValue();
        	int dataNotAva = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Data_Not_Available"))).intValue();
            
        	// Columns are icon, label, colon and count. Every legend row must add exactly four
        	// cells, or later cells shift into the wrong row.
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
            // The legend cell draws bottom and left borders and the chart cell draws bottom and
            // right, so the pair is boxed with no line between them.
            cell.setBorder(PdfPCell.BOTTOM|PdfPCell.LEFT);
            table.addCell(cell);

            HashMap map = new HashMap();
            map.put("PIEDATASET", data);
            GraphUtil graphUtil = new GraphUtil();
            // Chart styling must be applied before createBufferedImage, because the image is a
            // snapshot taken at that moment.
            graphUtil.processCompliancePieChart(chart, map);
            // The chart is rendered at 250x140 pixels and then scaled to 70%, so it is placed at
            // about 175x98 points.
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
        // With no dataset a Paragraph is returned instead of a table, which is why the return type
        // is Object; callers must handle both.
        return new Paragraph(I18N.getMsg("jsp.commonstr.ComplianceData"));
    }
    
}
