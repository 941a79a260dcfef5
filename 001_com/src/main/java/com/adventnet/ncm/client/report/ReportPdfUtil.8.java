package com.adventnet.ncm.client.report;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.compliance.ComplianceClientUtil;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.DefaultCategoryDataset;

public class ReportPdfUtil {
    private  Font f1 = null;
    private  Font flt  = null ;
    private  Color repborder = null;
    private  Color repborderl = null;
    private  Color repinnertitlebg= null;
    private Color white = new Color(255,255,255);
    private Color innerTableHeader = new Color(0x84acd4);
    private Color innerBody = new Color(0xcad3dc);

    private Font compDetailsHeaderFont = FontFactory.getFont("Helvetica",10f,Font.BOLD, new Color(0xf26522));
    // Builds the violated and compliant rule tables; rows are ordered Critical, then Major, then Warning.
    private void addComplianceDetails(DataObject subDO, Document document, int widthPercent, String repCrit) throws Exception {
        // STATUS false marks a violated rule and true a compliant one. Each iterator is read once,
        // by its own table below.
        Criteria failureCri = new Criteria (new Column("NCMResourceRuleMap", "STATUS"), new Boolean(false), 0);
        Criteria successCri = new Criteria (new Column("NCMResourceRuleMap", "STATUS"), new Boolean(true), 0);
        Iterator failureItr = subDO.getRows("NCMResourceRuleMap", failureCri);
        Iterator successItr = subDO.getRows("NCMResourceRuleMap", successCri);

        com.lowagie.text.Image imgObj = null;
        Chunk chunk = null;
        // The violated table is added only for these two modes and only when at least one
        // STATUS=false mapping exists. Otherwise nothing is written for it.
        if((repCrit.equals("VIOLATED_RULES_ONLY") || repCrit.equals("ALL_RULES")) && failureItr.hasNext()){
            PdfPTable table4 = getPdfPTable(4, 100, 0, 4, Rectangle.NO_BORDER);
            int[] t4w = {30, 15, 25, 30};
            table4.setWidths(t4w);
            table4.getDefaultCell().setPadding(25);
            table4.setHorizontalAlignment(Element.ALIGN_CENTER);
            table4.setWidthPercentage(widthPercent);
            // The title cell spans all four columns and keeps only a bottom border, so it reads as
            // a heading rather than a boxed cell.
            PdfPCell t4c1 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ViolatedRules"), compDetailsHeaderFont), white, repborderl, 0.5f, 4);
            t4c1.setHorizontalAlignment(Element.ALIGN_LEFT);
            t4c1.setColspan(4);
            t4c1.setBorder(Rectangle.BOTTOM);
            t4c1.setBorderColorBottom(repborder);
            table4.addCell(t4c1);
            PdfPCell t4c2 = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Severity"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            PdfPCell t4c3 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.RuleName"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            PdfPCell t4c4 =null;
            // In ALL_RULES mode the last column shows the rule group name. In VIOLATED_RULES_ONLY
            // mode it shows the remediation text instead, and that header label is not localized.
            if(repCrit.equals("ALL_RULES"))
            t4c4 = getPdfPCell(new Phrase(I18N.getMsg("jsp.compliance.AddCompRuleGrp.RuleGroupName"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            else
              t4c4 = getPdfPCell(new Phrase("Remediation Description",f1), repinnertitlebg, innerBody, 0.5f, 4);
            PdfPCell t4c5 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.Description"),f1), repinnertitlebg, innerBody, 0.5f, 4);
            t4c2.setHorizontalAlignment(Element.ALIGN_CENTER);
            t4c3.setHorizontalAlignment(Element.ALIGN_CENTER);
            t4c4.setHorizontalAlignment(Element.ALIGN_CENTER);
            t4c5.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Header cells go in this order: rule name, severity, description, then the last
            // column. With widths {30, 15, 25, 30} that gives rule name 30%, severity 15%,
            // description 25% and the last column 30%. The per-rule cells are added in the same
            // order, so changing one order without the other misaligns the headers.
            table4.addCell(t4c3);
            table4.addCell(t4c2);
            table4.addCell(t4c5);
            table4.addCell(t4c4);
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
                // A rule with no remediation text gets a fixed placeholder, so the remediation
                // column is never empty.
                if(remidi == null)
                remidi = "No Remidian defined";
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
                // Icons are drawn at 70% of their file size.
                imgObj.scalePercent(70);
                Phrase sevPhrase = new Phrase(" "+ severity,f1);
                chunk = new Chunk(imgObj,0,0);
                // Inserting at index 0 puts the icon before the text. The leading space in the
                // phrase separates them.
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

                // Each row's four cells are held in a list for their severity so the table can
                // print all Critical rows first, then Major, then Warning. Within a severity, rows
                // keep the iterator's order. A rule whose severity is none of these three gets no
                // row at all.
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
            // Every list holds whole groups of four cells, so each group fills exactly one table
            // row.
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
        // Compliant rules always show the rule group name in the last column, whatever the mode.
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
   * Returns a PdfPTable when dataset data exists, else a Paragraph with a message. That is why the
   * type is Object, and the caller must add the result to the document itself.
   */
  public Object getDeviceComplianceReportGraph(Document document, HttpServletRequest request) throws Exception
    {
        DefaultCategoryDataset data= ComplianceClientUtil.getInstance().getDDCompGraphDataSet(request);
        if(data != null){
        // No chart title, an empty category axis label, and a legend and tooltips but no URLs.
        JFreeChart chart = ChartFactory.createBarChart3D(null,"",I18N.getMsg("ncm.ReportPdfUtil.RuleCount"),data, PlotOrientation.VERTICAL,true,true,false);
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setPadding(4);
        table.setWidthPercentage(100);
        PdfPCell cell =getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ComplianceSnapshot"), flt), innerTableHeader, innerBody, 0.5f, 4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(cell);
        // Chart styling has to be applied before the bitmap is rendered on the next line, or it
        // won't appear in the PDF.
        new GraphUtil().processComplianceBarChart(chart,null);
        // The chart renders at 370x180 pixels. After the 70% scale below it takes about 259x126
        // points in the PDF.
        java.awt.Image img = chart.createBufferedImage(370,180);
        // Transparent chart pixels are filled with white so they match the white cell background.
        com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance(img,Color.WHITE);
        imgObj.scalePercent(70);
        cell = getPdfPCell(new Phrase (new Chunk(imgObj,0,0)), white, innerBody, 0.5f, 4);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        // NO_BORDER is zero, so this leaves only the left and right sides. Together with the
        // bottom image cell, which adds its own bottom edge, the two cells form one open-topped
        // box.
        cell.setBorder(Rectangle.NO_BORDER+Rectangle.RIGHT+Rectangle.LEFT);
        // Zero padding here and at the top of the next cell lets the chart and the bottom strip
        // image meet with no gap.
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
        // Shown in place of the chart when no dataset is available.
        return  new Paragraph(I18N.getMsg("jsp.commonstr.ComplianceData"));
    }
}
