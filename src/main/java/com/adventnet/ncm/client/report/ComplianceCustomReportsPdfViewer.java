/*
 * Renders a compliance report into an iText Document. getView takes the devices and a rule,
 * rule-group or policy selection, either from a saved report (CRID) or from request parameters. It
 * writes a details box, then for each device a heading, a count row and the rule tables.
 * addRuleTableInDoc sorts rules by their stored NCMResourceRuleStatus value through
 * getShowOptionRule and wraps each one in getRuleNameTable, whose insertRuleDetailsTable re-runs
 * the checker on the device's Running configuration. Group and policy selections go through
 * helpers that add to the Document themselves, and in the request path the CustomReportUtil fill
 * calls run before any drawing.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.pdf.PDFView;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.BlockConfiguration;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Only getView is public. It writes its tables straight into the Document it is given and returns
 * an empty cell, so the visible output comes from its own document.add calls and from those made
 * inside addRuleGroupTableInDoc and addPolicyTableInDoc.
 */
public class ComplianceCustomReportsPdfViewer extends PDFView
{
    private static Logger logger = Logger.getLogger(ComplianceCustomReportsPdfViewer.class.getName());
    /**
     * Shared helper used by getRuleNameTable, addRuleTableInDoc, addRuleGroupTableInDoc,
     * addPolicyTableInDoc and addTaggedRGroupTable to build tables and cells. getView and
     * insertRuleDetailsTable instead create their own local instance and call setFontForPDF on it.
     */
    public ReportPdfUtil reportPdfUtil = new ReportPdfUtil();
    private String arialFont = "Arial";
    private Font nameFont = FontFactory.getFont(arialFont, 14, Font.BOLD, new Color(0, 0, 0));//resource name font(RULENAME-RULEDESCRIPTION)
    private Font descriptionFont = FontFactory.getFont(arialFont, 12, Font.NORMAL, new Color(62, 62, 62));//resource name font gray(RULEDESCRIPTION)
    private Font ruleNameFont = FontFactory.getFont(arialFont, 12, Font.BOLD, new Color(0, 0, 0));//rule name
    private Font ruleDescriptionFont = FontFactory.getFont(arialFont, 10, Font.NORMAL, new Color(62, 62, 62));//rule description font
    /**
     * insertRuleDetailsTable picks warningFont or majorFont when VIOLATION_SEVERITY is exactly
     * Warning or Major, and criticalFont for any other value.
     */
    private Font criticalFont = FontFactory.getFont(arialFont, 11, Font.NORMAL, new Color(213, 19, 19));//critcl
    private Font warningFont = FontFactory.getFont(arialFont, 11, Font.NORMAL, new Color(255, 174, 1));//warng
    private Font majorFont = FontFactory.getFont(arialFont, 11, Font.NORMAL, new Color(249, 115, 2));//major
    /**
     * violationFont and compliantFont colour the section headings in addRuleTableInDoc.
     * compliantFont also colours pattern lines that passed in the Simple criteria list, while
     * vioCriteriaFont colours the lines that failed.
     */
    private Font violationFont = FontFactory.getFont(arialFont, 12, Font.NORMAL, new Color(246, 107, 34));//violation
    private Font compliantFont = FontFactory.getFont(arialFont, 12, Font.NORMAL, new Color(34, 121, 10));//comliant
    private Font vioCriteriaFont = FontFactory.getFont(arialFont, 9, Font.NORMAL, new Color(221, 0, 0));//Violation Criteria
    /**
     * The advCriteria fonts and colours style the five-column criterion tables drawn for both
     * Advanced and AdvancedBlockCriteria rules.
     */
    private Font advCrieriaHeaderFont = FontFactory.getFont(arialFont, 10, Font.BOLD, new Color(28, 22, 104));//Advance Criteria-Table Header labels (Condition ,pattern, Result)
    private Color advCriteriaHdrColor = new Color(187, 227, 253);//Advance Criteria-table header color
    private Color advCriteriaBorderColor = new Color(149, 196, 217);//Advance Criteria-table border color
    private Color advCriteriaNumberBgColor = new Color(240, 247, 255);//Advance Criteria-Number Cell color
    private Font advCriteriaFont = FontFactory.getFont(arialFont, 9, Font.NORMAL, new Color(0, 60, 170));//Advance Criteria-Contents (Op, condition, pattern, result)
    /**
     * grey fills the device count row, the rule name headers and the Violations/Compliant section
     * headings. borderColor outlines rule tables and draws the line under the Simple criteria row.
     */
    public Color grey = new Color(238, 238, 238);
    public Color borderColor = new Color(202, 211, 220);
    public long[] compRuleIds = null;
    public long[] violantRuleId = null;

    /**
     * The theme must be a PDFThemeExt, since it is cast without a check. The returned element is
     * an empty cell, because the report itself is added to document during the call. Any exception
     * is logged at SEVERE and rethrown unchanged.
     */
    public Element getView(ServletContext servletContext, ViewContext viewContext, Object object, Document document, PdfWriter writer, PDFTheme theme, String childID) throws Exception {

        try {

            HttpServletRequest request = viewContext.getRequest();
            long[] resIdArray = null;
            String resIdString = null;
            int resCount = 0;
            String dgName = null;

            long[] ruleIdArray = null;
            long[] rgIdArray = null;
            long[] policyIdArray = null;
            // Defaults for the request path: the mode label reads Specific Devices unless a group
            // id is resolved, and every status is shown unless a SHOW parameter is sent.
            String reportOptionDisplay = "Specific Devices";
            String reportOption = " ";
            String reportDescr = " ";
            String showOption = "ALL_RULES";
            String compOption = " ";
            // Flat list of rule ids behind the selection, passed to getCompStatus for each
            // device's counts. It stays null when no selection branch below matches.
            long[] ruleIdForCriteria = null;
            // A CRID that is present and is not the text null loads everything from the saved
            // custom report. Otherwise the devices, mode, selection and show option are read from
            // request parameters.
            if(request.getParameter("CRID")!=null &&  ! request.getParameter("CRID").equals("null") )
            {
                // A non-numeric CRID makes this constructor throw NumberFormatException, which the
                // outer catch logs and rethrows.
                Long crId=new Long(request.getParameter("CRID"));
                String reportName=" ";
                CustomReportUtil customReportUtil = CustomReportUtil.getInstance();
                Map reportDetailsMap = customReportUtil.getValuesForComplianceReport(crId);
                reportName = (String)reportDetailsMap.get("REPORTNAME");
                reportDescr = (String)reportDetailsMap.get("DESCRIPTION");
                reportOption = (String)reportDetailsMap.get("REPORT_OPTION");
                String resIds = " ";
                // The saved device ids are turned into a string here and parsed back into
                // resIdArray once the selection is resolved.
                resIds = customReportUtil.getLongArrayAsString(customReportUtil.getResourceIdsOfSavedCR(crId));
                // Any saved REPORT_OPTION other than SPECIFIC_DEVICES is treated as a group here.
                // The group name row in the details box, however, is only printed when the value
                // is exactly DEVICE_GROUP.
                if(reportOption.equals("SPECIFIC_DEVICES"))
                {
                    reportOptionDisplay="Specific Devices";

                }
                else
                {
                    reportOptionDisplay="Device Group";
                    Long dgId = customReportUtil.getDGIdOfCustomReport(crId);
                    dgName=NCMClientUtil.getInstance().getDeviceGroupName(dgId);
                }

                // COMP_OPTION decides how the VALUE ids are read, so exactly one of policyIdArray,
                // rgIdArray or ruleIdArray is set. An unrecognised option leaves all three null,
                // and the per-device loop then draws no rule tables. The saved SHOW value replaces
                // the ALL_RULES default.
                HashMap complianceDetailsMap=customReportUtil.complianceDetailsOfSavedCR(crId);
                String complianceOption = (String)complianceDetailsMap.get("COMP_OPTION");
                long array[] = (long[])complianceDetailsMap.get("VALUE");
                showOption = (String)complianceDetailsMap.get("SHOW");
                if(complianceOption.equals("POLICYIDS"))
                {
                    compOption = "Policy";
                    policyIdArray = array;
                    // Policies and rule groups are expanded to their rule ids only for the count
                    // row. The tables themselves are drawn later, per policy or per group.
                    ruleIdForCriteria = ComplianceUtil.getInstance().getRulesForPolicy(policyIdArray);

                }
                else if(complianceOption.equals("RGIDS"))
                {
                    compOption = "RuleGroup";
                    rgIdArray = array;
                    ruleIdForCriteria = ComplianceUtil.getInstance().getRulesForRuleGroup(rgIdArray);
                }
                else if(complianceOption.equals("RULEIDS"))
                {
                    compOption = "Rule";
                    ruleIdArray = array;
                    ruleIdForCriteria = ruleIdArray;
                }
                resIdArray = NCMClientUtil.getInstance().getStringAsLongArray(resIds);

                // resCount drives both the name list and the per-device loop. An empty saved
                // device list therefore yields the no-device message and no device sections.
                resCount=resIdArray.length;
                resIdString = " ";

            }

            else{
                // R_OPTION must be sent: if it is missing, the equals call below throws, and the
                // outer catch logs and rethrows. RESOURCEIDS is only parsed when the mode is not
                // DEVICE_GROUP.
                resIdString=request.getParameter("RESOURCEIDS");
                request.getParameter("R_NAME");
                reportDescr=request.getParameter("R_DESCR");
                reportOption=request.getParameter("R_OPTION");

                dgName=" ";

                if (request.getParameter("SHOW") != null) {
                    showOption = request.getParameter("SHOW");
                }

                // Group members come from getResourcesForDeviceGroup with the login id returned by
                // getAnalyzedLoginID, so the device list is whatever that lookup returns for that
                // login id.
                if(reportOption.equals("DEVICE_GROUP"))
                {

                    String dgIdString=request.getParameter("DGID");
                    Long dgId = new Long(dgIdString);
                    Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
                    resIdArray = ComplianceUtil.getInstance().getResourcesForDeviceGroup(dgId, loginId);
                    dgName=NCMClientUtil.getInstance().getDeviceGroupName(dgId);
                    reportOptionDisplay="Device Group";

                }
                else
                {
                    resIdArray = NCMClientUtil.getInstance().getStringAsLongArray(resIdString);

                }
                CustomReportUtil customReportUtil = CustomReportUtil.getInstance();
                resCount=resIdArray.length;

                ruleIdArray = null;
                rgIdArray = null;
                policyIdArray = null;

                // POLICYIDS wins over RGIDS, which wins over RULEIDS, and only the first one
                // present is used. Each branch calls a CustomReportUtil fill method with the
                // device ids before any drawing starts. For policies the _RG variant is called
                // once per policy, with that policy's rule group ids parsed from
                // getRuleGrpsForPolicy.
                if (request.getParameter("POLICYIDS") != null) //Policy
                 {
                    compOption = "Policy";
                    policyIdArray = NCMClientUtil.getInstance().getStringAsLongArray(request.getParameter("POLICYIDS"));
                    for(int i=0;i<policyIdArray.length;i++)
                    {
                        String ruleGrpString = ComplianceUtil.getInstance().getRuleGrpsForPolicy(policyIdArray[i]);
                        long[] rgIdArr = NCMClientUtil.getInstance().getStringAsLongArray(ruleGrpString);
                        CustomReportUtil.getInstance().fillResRuleStatusTable_RG(resIdArray, rgIdArr);
                    }
                    ruleIdForCriteria = ComplianceUtil.getInstance().getRulesForPolicy(policyIdArray);
                } else if (request.getParameter("RGIDS") != null) //Rule Group
                 {
                    compOption = "RuleGroup";
                    rgIdArray = NCMClientUtil.getInstance().getStringAsLongArray(request.getParameter("RGIDS"));
                    // Rule groups and single rules share fillResRuleStatusTable; it gets group ids
                    // in one case and rule ids in the other.
                    CustomReportUtil.getInstance().fillResRuleStatusTable(resIdArray, rgIdArray);
                    ruleIdForCriteria = ComplianceUtil.getInstance().getRulesForRuleGroup(rgIdArray);
                } else if (request.getParameter("RULEIDS") != null) //Rule
                 {
                    compOption = "Rule";
                    ruleIdArray = NCMClientUtil.getInstance().getStringAsLongArray(request.getParameter("RULEIDS"));
                    CustomReportUtil.getInstance().fillResRuleStatusTable(resIdArray, ruleIdArray);
                    ruleIdForCriteria = ruleIdArray;
                }

            }

            // This local instance shadows the reportPdfUtil field for the rest of getView. It is
            // the one that receives the theme fonts through setFontForPDF.
            ReportPdfUtil reportPdfUtil = new ReportPdfUtil();
            reportPdfUtil.setFontForPDF((PDFThemeExt) theme); //to set font color changeable theme values.

            PDFThemeExt thClass=(PDFThemeExt)theme;
            // flt styles the title and device headings, f1 the key/value rows, f0 the check time
            // and f4 its label.
            Font flt = thClass.getLabelTxtFont();
            Font f0= thClass.getFont0();
            Font f1 = thClass.getFont1();
            Font f2= thClass.getFont3();
            Font f3 = new Font(Font.HELVETICA,8f,Font.BOLD,new Color(242,101,34));
            Font f4= FontFactory.getFont("Helvetica",9f,Font.BOLD,new Color(242,101,34));
            Font f5 = new Font(Font.HELVETICA,8f,Font.BOLD,new Color(10,70,135));
            Color repbg = thClass.getBgColor();
            Color repborder=thClass.getBorderColor();
            // white is passed as both fill and border, so the details rows show no visible grid.
            Color white=new Color(250,250,255);
            Color repHeaderColor=new Color(132,172,212);
            Color listheader = new Color(13292508);
            String allResources=" ";

            // The device icon is read from the server's images folder, and if it cannot be loaded,
            // Image.getInstance throws and the whole view fails. A single imgPhrase is put in
            // front of every device heading.
            Image imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/devices_ico.gif");
            imgObj.scalePercent(70);
            Phrase imgPhrase = new Phrase(new Chunk(imgObj, 0, 0));

            // comma separated names of all selected devices
            for(int i=0;i<resCount;i++)
            {
                // For devices named a, b and c the result is a,b,c with no spaces. The first name
                // replaces the single-space default.
                String resName=NCMClientUtil.getInstance().getResourceName(resIdArray[i]);
                if(i==0)
                {
                    allResources=resName;
                }
                else
                {
                    allResources=allResources + "," + resName;
                }
            }
            // created_on is the time this PDF is built. The same value is printed as the last
            // check time in every device's status row.
            Date currentDate = new Date();
            long dateValue = currentDate.getTime();
            String created_on = NCMClientUtil.getInstance().getFormatedDateString(dateValue);

            // Single-column, full-width title strip holding the localized Report Details label on
            // the theme background.
            PdfPTable reportTable=reportPdfUtil.getPdfPTable(1, 100, 0, 0,0);
            PdfPCell reportDetailcell=reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails",new Object[]{}),flt),repbg,repborder,0.5f);
            reportDetailcell.setPadding(4);
            reportTable.addCell(reportDetailcell);

            document.add(reportTable);

            // Three columns in proportions 28:2:70 hold the key, the colon and the value. Cells
            // fill left to right and wrap every three, so each row must add exactly a key, the
            // colon cell and a value.
            PdfPTable boxTable=reportPdfUtil.getPdfPTable(3,100, 0,0,2);

            int[] iw={28,2,70};
            boxTable.setWidths(iw);

            // One colon cell is reused on every row of the box.
            PdfPCell colonCell=reportPdfUtil.getPdfPCell(new Phrase(":",f1),white,white,0.5f);

            PdfPCell names_key=reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.TotalNumberDevices",new Object[]{}),f1),white,white,0.5f);
            names_key.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell names_val=reportPdfUtil.getPdfPCell(new Phrase("  "+String.valueOf(resCount),f1),white,white,0.5f);

            PdfPCell ass_key=reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AssociatedDevices",new Object[]{}),f1),white,white,0.5f);
            ass_key.setVerticalAlignment(Element.ALIGN_TOP);

            // With no devices, the associated-devices value becomes a localized no-device message
            // instead of the single-space default.
            if(resCount==0)
                allResources=I18N.getMsg("ncm.ReportPdfUtil.NoDeviceAvailable",new Object[]{});
            PdfPCell ass_val=reportPdfUtil.getPdfPCell(new Phrase(allResources,f1),white,white,0.5f);
            ass_val.setPaddingLeft(7);

            boxTable.addCell(names_key);
            boxTable.addCell(colonCell);
            boxTable.addCell(names_val);
                boxTable.addCell(ass_key);
                boxTable.addCell(colonCell);
                boxTable.addCell(ass_val);

            PdfPCell reportOptionKeyCell=reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("ncm.customreports.reportOption",new Object[]{}),f1),white,white,0.5f);
            PdfPCell reportOptionValueCell=reportPdfUtil.getPdfPCell(new Phrase("  "+reportOptionDisplay,f1),white,white,0.5f);
            boxTable.addCell(reportOptionKeyCell);
                boxTable.addCell(colonCell);
                boxTable.addCell(reportOptionValueCell);

            // The group name row appears only when reportOption is exactly DEVICE_GROUP. On both
            // paths, specific-device reports skip it.
            if(reportOption.equals("DEVICE_GROUP"))
            {
                PdfPCell dg_key=reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DeviceGroupName",new Object[]{}),f1),white,white,0.5f);
                PdfPCell dg_val=reportPdfUtil.getPdfPCell(new Phrase(dgName,f1),white,white,0.5f);
                boxTable.addCell(dg_key);
                boxTable.addCell(colonCell);
                boxTable.addCell(dg_val);
            }

            document.add(boxTable);


            document.add(reportPdfUtil.getDummyTable());

            // For each device in array order, this adds a heading with icon and name, then a
            // two-cell row with status counts and check time, then a spacer. Last comes the rule
            // section chosen by whichever selection array is set.
            for(int i=0;i<resCount;i++)
            {
                long resId=resIdArray[i];
                String resName=NCMClientUtil.getInstance().getResourceName(resId);
                String compStatus=" ";

                PdfPTable resDtlsTable=reportPdfUtil.getPdfPTable(1,100, 0,0,0);
                resDtlsTable.setHorizontalAlignment(Element.ALIGN_CENTER);
                Phrase phrase=new Phrase(" "+resName,flt);
                // Index 0 puts the icon chunk before the name text.
                phrase.add(0, imgPhrase);

                PdfPCell resNameCell=reportPdfUtil.getPdfPCell(phrase,repbg,repborder,0.0f);
                resNameCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                resNameCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                resNameCell.setBorderWidth(0);
                // noWrap keeps a long device name on one line instead of wrapping inside the
                // heading cell.
                resNameCell.setNoWrap(true);
                resDtlsTable.addCell(resNameCell);
                document.add(resDtlsTable);

                PdfPTable compResTable=reportPdfUtil.getPdfPTable(2,100, 0,0,0);
                compResTable.setHorizontalAlignment(Element.ALIGN_CENTER);
                Phrase statusPhrase=new Phrase(I18N.getMsg("jsp.commonstr.ComplianceStatus",new Object[]{})+"  ");
                // getCompStatus appends icon-and-number pairs for critical, major and warning
                // violations and for compliant rules, or a dash if the lookup fails.
                statusPhrase.add(getCompStatus(resId,ruleIdForCriteria));
                PdfPCell comResCell=reportPdfUtil.getPdfPCell(statusPhrase,grey,grey,0f);
                comResCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                comResCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                compResTable.addCell(comResCell);

                Phrase lastChk=new Phrase(I18N.getMsg("jsp.commonstr.LastCheckRunAt",new Object[]{}),f4);
                Phrase timePhrase=new Phrase(created_on,f0);
                lastChk.add(timePhrase);
                PdfPCell comChkTimeCell=reportPdfUtil.getPdfPCell(lastChk,grey,grey,0f);
                comChkTimeCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                comChkTimeCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                compResTable.addCell(comChkTimeCell);
                document.add(compResTable);
                document.add(reportPdfUtil.getDummyTable());

                boolean isPolicyselected = false;

                // At most one selection array is non-null. A rule selection returns one table,
                // which is added here. Group and policy selections add their own tables to the
                // document inside the helper, so nothing comes back to add.
                if(ruleIdArray!=null)
                {
                    document.add(addRuleTableInDoc(showOption,ruleIdArray, resId, document, theme,null));
                    document.add(reportPdfUtil.getDummyTable());
                }
                else if(rgIdArray!=null)
                {

                    addRuleGroupTableInDoc(showOption, rgIdArray, resId, document, theme);

                }
                else if(policyIdArray!=null)
                {
                    addPolicyTableInDoc(showOption, policyIdArray, resId, document, theme);
                }

            }
            // The real content is already in document; the caller only receives an empty cell.
            return reportPdfUtil.getPdfPCell(new Phrase(""),white,white,0f);
        }
        catch (Exception exception)
        {
            logger.log(Level.SEVERE, "Exception in ComplianceCustomReportsPdfViewer[Creating Document]", exception);
            throw exception;
        }
    }



/*********************** Rule Detail Table Starts ****************************/


private PdfPTable insertRuleDetailsTable(PDFTheme theme, long resId, DataObject dobj, String policySelected) throws Exception
{
    // Builds a six-column details table for one rule on one device, and dobj must hold that rule's
    // NCMComplianceRule row and its NCMCompRuleCriteria rows. The device's Running configuration
    // is fetched and checked again here, so the results shown come from this fresh check rather
    // than from the stored status row. A DocumentException is logged at FINEST and yields null;
    // other exceptions propagate to getRuleNameTable.
    try
    {
        ReportPdfUtil reportPdfUtil = new ReportPdfUtil();
            reportPdfUtil.setFontForPDF((PDFThemeExt) theme);
        PDFThemeExt thClass=(PDFThemeExt)theme;

        Font f0= thClass.getFont0();
        Font f1 = thClass.getFont1();
        Font f2= thClass.getFont3();
        Font helveticaBlueFont = FontFactory.getFont("Helvetica", 9, Font.NORMAL, new Color(1,60,122));
        Font helveticaRedFont = FontFactory.getFont("Helvetica", 9, Font.BOLD, new Color(255,63,63));

        PdfPTable blockTable = reportPdfUtil.getPdfPTable(6, 100, 0, 0,0);

        // Widths 25:2:25:25:2:21 give two key/colon/value groups per row, with the criteria type
        // on the left and severity on the right. Full-row values use a key, the colon and a value
        // spanning four columns, making six.
        int iw[]={25,2,25,25,2,21};
        blockTable.setWidths(iw);

        Image vioObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/violation_ico.gif");
        vioObj.scalePercent(70);
        Phrase vioImgPhrase = new Phrase(new Chunk(vioObj, 0, 0));
        Image compObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/compliant_ico.gif");
        compObj.scalePercent(70);
        Phrase compImgPhrase = new Phrase(new Chunk(compObj, 0, 0));

        Image criticalObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/critical_ico.gif");
        criticalObj.scalePercent(70);
        Phrase criticalPhrase = new Phrase(new Chunk(criticalObj, 0, 0));
        Image warningObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/warning_ico.gif");
        warningObj.scalePercent(70);
        Phrase warningPhrase = new Phrase(new Chunk(warningObj, 0, 0));
        Image majorObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/major_ico.gif");
        majorObj.scalePercent(70);
        Phrase majorPhrase = new Phrase(new Chunk(majorObj, 0, 0));

        ComplianceChecker checkerInst = ComplianceChecker.getInstance();
        // Only this device's Running configuration is read. The bytes are decoded with the
        // platform default charset before being handed to the validators.
        DataObject configDO = checkerInst.getConfigContentsForResources(new long[] {new Long(resId)}, "Running", false );
        byte[] contents = checkerInst.getFileContentFromDO(configDO,"Running");
        String configContents = null;
        configContents = new String(contents);
        // Filled by validateAdvancedCriteria. The block branch reads BlockConfiguration objects
        // from it, and the Advanced branch reads one Boolean per criterion, in order.
        ArrayList individualResult =  new ArrayList();

        // One shared spacer cell; its border is cleared and its colspan set to six before each
        // use.
        PdfPCell emptyCell = new PdfPCell( reportPdfUtil.getDummyTable());

            // Only the first rule row is read, so dobj is expected to describe a single rule.
            Row compRow=dobj.getFirstRow("NCMComplianceRule");
            Long ruleId=(Long)dobj.getFirstValue("NCMComplianceRule","COMPRULE_ID");
            String severity = (String)dobj.getFirstValue("NCMComplianceRule","VIOLATION_SEVERITY");


            // Iterator over this rule's criteria rows. It is handed to the validators, and the
            // Simple branch consumes only its first element.
            Iterator itr=dobj.getRows("NCMCompRuleCriteria",compRow);

            // The label defaults to Simple. Advanced and AdvancedBlockCriteria replace it, and any
            // other type keeps the Simple label.
            String criteriaType = (String) dobj.getFirstValue("NCMComplianceRule", "CRITERIA_TYPE");
            String displayCriType = I18N.getMsg("jsp.commonstr.SimpleCriteria",new Object[]{});
                       displayCriType =  criteriaType.equals("Advanced") ? I18N.getMsg("jsp.commonstr.AdvancedCriteria",new Object[]{}) : displayCriType ;
                       displayCriType =  criteriaType.equals("AdvancedBlockCriteria") ? I18N.getMsg("jsp.commonstr.AdvancedCustomCriteria",new Object[]{}) : displayCriType ;

            String blockCondition = (String) compRow.get("BLOCK_CONDITION");
            String blockConditionValue = (String) compRow.get("BLOCK_COND_VALUE");
            // The block value is passed through getEscapedString before it goes into the
            // additional block criteria text.
            blockConditionValue = WebClientUtil.getEscapedString(blockConditionValue);
            String blockConditionStr = I18N.getMsg("jsp.commonstr.None", new Object[]{});

            String remed_descr = (String) compRow.get("REMEDIATION_DESCR");


            PdfPCell colonCell = reportPdfUtil.getPdfPCell(new Phrase(":",f0),Color.WHITE,Color.darkGray,0f);

            PdfPCell criteriaCell = reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.compliance.AddCompRule.Criteria" , new Object[]{}),f0),Color.WHITE,Color.darkGray,0f);
            PdfPCell criValCell = reportPdfUtil.getPdfPCell(new Phrase(displayCriType,f0),Color.WHITE,Color.darkGray,0f);
            blockTable.addCell(criteriaCell);
            blockTable.addCell(colonCell);
            blockTable.addCell(criValCell);

            //default critical phrase
            Phrase sevImgPhrase = criticalPhrase;
            //default critical font
            Phrase severityPhrase = new Phrase(severity, criticalFont);

            // Severity Major or Warning switches to the matching icon and font. Any other value,
            // including Critical, keeps the critical icon and red font.
            sevImgPhrase.add(severityPhrase);


            // changing the critical phrase with major and warning
            if(severity.equals("Major")){
                sevImgPhrase = majorPhrase;
                severityPhrase = new Phrase(severity, majorFont);
                sevImgPhrase.add(severityPhrase);
            } else if (severity.equals("Warning")){
                sevImgPhrase = warningPhrase;
                severityPhrase = new Phrase(severity, warningFont);
                sevImgPhrase.add(severityPhrase);
            }
            //end

            PdfPCell severityCell = reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Severity",new Object[]{}),f0),Color.WHITE,Color.darkGray,0f);
                        PdfPCell sevValCell = reportPdfUtil.getPdfPCell(sevImgPhrase,Color.WHITE,Color.darkGray,0f);


            severityCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

            blockTable.addCell(severityCell);
            blockTable.addCell(colonCell);
            blockTable.addCell(sevValCell);

                // The remediation cells are built once here. Each branch adds them with the value
                // spanning four columns, so 1 + 1 + 4 = 6.
                PdfPCell remedCell = reportPdfUtil.getPdfPCell(new Phrase("Remediation Description:",f0),Color.WHITE,Color.darkGray,0f);
                PdfPCell remedValCell = reportPdfUtil.getPdfPCell(new Phrase(remed_descr,f0),Color.WHITE,Color.darkGray,0f);

            // additional block condition text
            if(!blockCondition.equals("NONE")){

                // For condition CONTAINS and value x, the text is the Block label, then the
                // should-contain text, then x. Any other non-NONE condition uses the
                // should-not-contain text, and NONE keeps the localized None default.
                blockConditionStr = I18N.getMsg("jsp.compliance.RuleSummaryView.Block", new Object[]{}) + " " + ((blockCondition.equals("CONTAINS") )?I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain", new Object[]{}):I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain", new Object[]{})) + " " + blockConditionValue;

            }

            // AdvancedBlockCriteria: the checker adds BlockConfiguration objects to
            // individualResult, one for each block drawn below. Each block gets its own heading,
            // content and criterion table.
            if(criteriaType.equals("AdvancedBlockCriteria"))
            {
                checkerInst.validateAdvancedCriteria(compRow , itr , "Running", configContents, null,individualResult);

                String blockStart = (String) compRow.get("BLOCK_START");
                String blockEnd = (String) compRow.get("BLOCK_END");
                PdfPCell blockStartCell = reportPdfUtil.getPdfPCell(new Phrase("Config Block Start",f0),Color.WHITE,Color.darkGray,0f);
                PdfPCell blockStartValCell = reportPdfUtil.getPdfPCell(new Phrase(blockStart,f0),Color.WHITE,Color.darkGray,0f);
                PdfPCell blockEndCell = reportPdfUtil.getPdfPCell(new Phrase("Config Block End",f0),Color.WHITE,Color.darkGray,0f);
                PdfPCell blockEndValCell = reportPdfUtil.getPdfPCell(new Phrase(blockEnd,f0),Color.WHITE,Color.darkGray,0f);
                PdfPCell additionalBCCell = reportPdfUtil.getPdfPCell(new Phrase("Additional Block Criteria",f0),Color.WHITE,Color.darkGray,0f);
                PdfPCell additionalBCValCell = reportPdfUtil.getPdfPCell(new Phrase(blockConditionStr,f0),Color.WHITE,Color.darkGray,0f);
                // Block start and block end share one row as two three-column halves. Remediation
                // and additional criteria each fill a whole row.
                blockTable.addCell(blockStartCell);
                    blockTable.addCell(colonCell);
                    blockTable.addCell(blockStartValCell);
                    blockTable.addCell(blockEndCell);
                    blockTable.addCell(colonCell);
                    blockTable.addCell(blockEndValCell);
                    blockTable.addCell(remedCell);
                    blockTable.addCell(colonCell);
                    remedValCell.setColspan(4);
                    blockTable.addCell(remedValCell);
                    blockTable.addCell(additionalBCCell);
                blockTable.addCell(colonCell);
                additionalBCValCell.setColspan(4);
                    blockTable.addCell(additionalBCValCell);

                String noConfigBlockMsg = I18N.getMsg("jsp.compliance.RuleSummaryView.NoConfiguration",new Object[]{});
                Iterator critItr = dobj.getRows("NCMCompRuleCriteria");
                Row criteriaRow = null;
                String op = null;
                int condition = 80;
                String conditionDisp = null;
                String pattern = null;
                String criteriaPattern     = null;

                // When the checker reports no blocks, a single full-width cell with the
                // no-configuration message replaces the per-block output.
                if(individualResult.size() == 0){
                criteriaPattern ="";
                PdfPTable blockContentTable= reportPdfUtil.getPdfPTable(1, 100, 0, 0,0);
                PdfPCell noBlockCell = reportPdfUtil.getPdfPCell(new Phrase(noConfigBlockMsg, f0), Color.white, Color.WHITE,0f);
                    blockContentTable.addCell(noBlockCell);
                    PdfPCell blockContentTableCell = reportPdfUtil.getPdfPCell(blockContentTable
                                                                                    , Color.white, Color.white , 0.5f);

                    blockContentTableCell.setColspan(6);
                    blockTable.addCell(blockContentTableCell);
                } else
                {
                    int failureBlockCount = 0;

                // Each block adds a spacer, a heading over five columns with the block result in
                // the sixth, the block text, another spacer and the criterion table.
                for(int i=0;i<individualResult.size();i++)
                {
                    BlockConfiguration blockConfig = (BlockConfiguration) individualResult.get(i);
                    boolean blockResult = blockConfig.getStatus();

                    // A getStatus of true shows the compliant icon and text; false shows the
                    // violation icon and text.
                    String blockResultStr = ((blockResult) ? I18N.getMsg("jsp.compliance.RuleSummaryView.Compliant",new Object[]{}):I18N.getMsg("jsp.commonstr.Violations",new Object[]{}));
                    String blockResultImg = ((blockResult) ?"compliant_ico.gif":"violation_ico.gif");

                    Image resultImgObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/"+blockResultImg);
                    resultImgObj.scalePercent(70);
                    Phrase resultPhrase = new Phrase(new Chunk(resultImgObj, 0, 0));
                    resultPhrase.add("  "+blockResultStr);

                    if(!blockResult)
                        failureBlockCount++;

                    // Blocks are numbered from 1, so i = 0 gives Block-1.
                    PdfPCell blockCntCell = reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.compliance.RuleSummaryView.Block",new Object[]{}) +"-"+ (i + 1)), new Color(15856113), new Color(13292508) , 1f);
                        PdfPCell blockResultCell = reportPdfUtil.getPdfPCell(resultPhrase, new Color(15856113), new Color(13292508) , 1f);

                    blockCntCell.setColspan(5);
                    emptyCell.setBorder(Rectangle.NO_BORDER);
                    emptyCell.setColspan(6);
                    blockTable.addCell(emptyCell);
                    blockTable.addCell(blockCntCell);
                    blockTable.addCell(blockResultCell);

                    Phrase blockContentPhrase = new Phrase("", f0);
                    String blockContent = blockConfig.getBlockContent();

                        // The block text is rebuilt line by line with a newline after each line,
                        // so its line breaks survive inside the phrase. A null content gives a
                        // one-element array holding null.
                        String blockArr[] = (blockContent != null) ? blockContent.split("\n") : new String[] {blockContent};
                    for(int bcc = 0 ; bcc < blockArr.length ;bcc++)
                    {
                        blockContentPhrase.add(blockArr[bcc]);
                        blockContentPhrase.add("\n");
                    }
                    PdfPTable blockContentTable= reportPdfUtil.getPdfPTable(1, 100, 0, 0,0);

                    PdfPCell blockContentCell = reportPdfUtil.getPdfPCell(blockContentPhrase, new Color(12632268), Color.WHITE,0f);
                    blockContentTable.addCell(blockContentCell);
                        PdfPCell blockContentTableCell = new PdfPCell( blockContentTable  );

                    blockContentTableCell.setColspan(6);
                    blockContentTableCell.setPaddingLeft(6);
                        blockContentTableCell.setPaddingRight(6);
                        blockContentTableCell.setBorder(Rectangle.NO_BORDER);
                    blockTable.addCell(blockContentTableCell);
                    emptyCell.setBorder(Rectangle.NO_BORDER);
                    emptyCell.setColspan(6);
                    blockTable.addCell(emptyCell);

                    // Five columns in proportions 5:5:20:50:20 hold number, operator, condition,
                    // pattern and result. The header row leaves the first two blank.
                    PdfPTable bChkResultTable = reportPdfUtil.getPdfPTable( 5, 100, 0, 0,0);
                    int[] setW = {5,5,20,50,20};
                    bChkResultTable.setWidths(setW);
                    bChkResultTable.getDefaultCell().setBorderColor(advCriteriaBorderColor);



                    PdfPCell condnHdrCell = reportPdfUtil.getPdfPCell(new Phrase("Condition", advCrieriaHeaderFont),advCriteriaHdrColor, advCriteriaBorderColor , 0f);
                    PdfPCell patternHdrCell = reportPdfUtil.getPdfPCell(new Phrase("Pattern", advCrieriaHeaderFont),advCriteriaHdrColor, advCriteriaBorderColor , 0f);
                    PdfPCell resultHdrCell = reportPdfUtil.getPdfPCell(new Phrase("Result", advCrieriaHeaderFont),advCriteriaHdrColor, advCriteriaBorderColor , 0f);
                    PdfPCell emptyHdrCell = reportPdfUtil.getPdfPCell(new Phrase(" ", advCrieriaHeaderFont),advCriteriaHdrColor, advCriteriaBorderColor , 0f);

                    // The same blank header cell is added twice: first with a left border, then
                    // with the left width set to zero. This relies on each addCell taking the
                    // cell's borders as they stand at that moment.
                    emptyHdrCell.setBorderColorLeft(advCriteriaBorderColor);emptyHdrCell.setBorderWidthLeft(0.5f);
                                emptyHdrCell.setBorderColorTop(advCriteriaBorderColor);emptyHdrCell.setBorderWidthTop(.5f);
                    bChkResultTable.addCell(emptyHdrCell);emptyHdrCell.setBorderColorLeft(advCriteriaBorderColor);
                                emptyHdrCell.setBorderWidthLeft(0f);emptyHdrCell.setBorderColorTop(advCriteriaBorderColor);
                                emptyHdrCell.setBorderWidthTop(.5f);
                    bChkResultTable.addCell(emptyHdrCell);condnHdrCell.setBorderColorTop(advCriteriaBorderColor);
                                condnHdrCell.setBorderWidthTop(.5f);
                    bChkResultTable.addCell(condnHdrCell);patternHdrCell.setBorderColorTop(advCriteriaBorderColor);
                                patternHdrCell.setBorderWidthTop(.5f);
                    bChkResultTable.addCell(patternHdrCell);resultHdrCell.setBorderColorTop(advCriteriaBorderColor);
                                resultHdrCell.setBorderWidthTop(.5f);
                                resultHdrCell.setBorderColorRight(advCriteriaBorderColor);resultHdrCell.setBorderWidthRight(.5f);
                    bChkResultTable.addCell(resultHdrCell);
                    int criCount = 0;
                    // Criteria come from the BlockConfiguration rather than from dobj, so each
                    // block lists the criteria the checker attached to it.
                    Iterator criItr = blockConfig.getCriteriaList().iterator();

                while(criItr.hasNext()){
                    criteriaRow = (Row) criItr.next();
                    op = (String) criteriaRow.get("OPERATOR");
                    // SEQUENCE_NO keys the per-criterion result lookup. The number shown in the
                    // first column is the row's position, criCount + 1.
                    int seqNo = ((Integer) criteriaRow.get("SEQUENCE_NO")).intValue();
                    // An NA operator prints as an empty cell.
                    if(op.equals("NA"))
                        op = "";
                    // CONDITION 80 shows the should-contain text; every other value shows
                    // should-not-contain.
                    condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
                    if( condition == 80){
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain",new Object[]{});
                    }else
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain",new Object[]{});
                    pattern = (String) criteriaRow.get("PATTERN");
                    boolean criStatus = blockConfig.getCriteriaStatus(seqNo);
                    String resultDisplayStr = ((criStatus) ? I18N.getMsg("jsp.compliance.RuleSummaryView.Matches",new Object[]{}) : I18N.getMsg("jsp.compliance.RuleSummaryView.DoesNotMatch",new Object[]{}) );
                    String indResultImg = ((criStatus) ? "success.gif" : "failed.gif");
                    Image criResultImgObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/"+indResultImg);
                    // Result icons are drawn at 30 percent here, against 70 percent in the
                    // Advanced layout.
                    criResultImgObj.scalePercent(30);
                    Phrase resultImgPhrase = new Phrase(new Chunk(criResultImgObj, 0, 0));

                    Phrase resultDisplayPhrase = new Phrase(resultDisplayStr, advCriteriaFont);
                    resultDisplayPhrase.add(0, resultImgPhrase);



                    PdfPCell countCell = reportPdfUtil.getPdfPCell(new Phrase(String.valueOf(criCount+1), advCriteriaFont), advCriteriaNumberBgColor,advCriteriaBorderColor, 0f);
                    PdfPCell opCell = reportPdfUtil.getPdfPCell(new Phrase(op, advCriteriaFont), Color.WHITE,advCriteriaBorderColor,0f);
                                PdfPCell condnCell = reportPdfUtil.getPdfPCell(new Phrase(conditionDisp, advCriteriaFont), Color.WHITE,advCriteriaBorderColor, 0f );
                    PdfPCell patternCell = reportPdfUtil.getPdfPCell(new Phrase(pattern, advCriteriaFont), Color.WHITE,advCriteriaBorderColor,0f );
                                PdfPCell criResultCell = reportPdfUtil.getPdfPCell(resultDisplayPhrase, Color.WHITE,advCriteriaBorderColor,0f );

                                countCell.setBorderColorLeft(advCriteriaBorderColor);countCell.setBorderWidthLeft(0.5f);
                    bChkResultTable.addCell(countCell);bChkResultTable.addCell(opCell);
                    bChkResultTable.addCell(condnCell);bChkResultTable.addCell(patternCell);
                                criResultCell.setBorderColorRight(advCriteriaBorderColor);criResultCell.setBorderWidthRight(.5f);
                    bChkResultTable.addCell(criResultCell);


                    if(criCount != 0 ){
                        criteriaPattern = "( "+ criteriaPattern +  " " + op + " " + (criCount+1) + " )";
                    } else
                    {
                        criteriaPattern = "1";
                    }

                        criCount++ ;
                    }

                                // Closing row of the criterion table: a blank cell with only a top
                                // border line.
                                PdfPCell borderCell = reportPdfUtil.getPdfPCell(new Phrase(" "), Color.WHITE,Color.WHITE, 0f );

                    borderCell.setColspan(6);
                            borderCell.setBorderColorTop(advCriteriaBorderColor);borderCell.setBorderWidthTop(.5f);
                                borderCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    bChkResultTable.addCell(borderCell);
                                // The criterion table is nested in a cell spanning all six
                                // columns, with 8-point side padding and a white border.
                                PdfPCell bChkResultTableCell = new PdfPCell(bChkResultTable);

                            bChkResultTableCell.setColspan(6);
                            bChkResultTableCell.setBorderColor(Color.WHITE);
                            bChkResultTableCell.setPaddingLeft(8);bChkResultTableCell.setPaddingRight(8);
                    blockTable.addCell(bChkResultTableCell);

                }
                }

            } else if(criteriaType.equals("Simple"))
            {
                // Simple rules use only the first criteria row. CONDITION 10, 20, 30 and 40 map to
                // the contain-all, not-contain-any, contain-exact and not-contain-exact texts; any
                // other code leaves conditionStr null.
                Row compCriteriaRow = dobj.getFirstRow("NCMCompRuleCriteria");
                int simpleCon = ((Integer) compCriteriaRow.get("CONDITION")).intValue();
                String simplePatt = (String) compCriteriaRow.get("PATTERN");
                String conditionStr = null;
                switch(simpleCon)
                {
                    case 10:
                        conditionStr = I18N.getMsg("jsp.commonstr.ShouldContainAll",new Object[]{});
                                    break;
                    case 20:
                        conditionStr = I18N.getMsg("jsp.commonstr.ShouldNotContainAny",new Object[]{});
                        break;
                    case 30:
                        conditionStr = I18N.getMsg("jsp.commonstr.ShouldContainExact",new Object[]{});
                        break;
                    case 40:
                        conditionStr = I18N.getMsg("jsp.commonstr.ShouldNotContainExact",new Object[]{});
                        break;
                }
                ArrayList failureLineNos = new ArrayList();
                // The checker gets the first criteria row from itr and the decoded configuration.
                // It returns the overall result and fills failureLineNos, which the loop below
                // compares with 1-based pattern line numbers.
                boolean ruleResultBoo = checkerInst.validateSimpleCriteria((Row) itr.next(),"Running",configContents, null, failureLineNos);

            blockTable.addCell(remedCell);
                blockTable.addCell(colonCell);
                remedValCell.setColspan(4);
                blockTable.addCell(remedValCell);

                    // The criteria row reads as the configuration-file label followed by the
                    // condition text, with its value spanning four columns.
                    PdfPCell ruleCriteriaCell = reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.compliance.RuleSummaryView.RuleCriteria",new Object[]{}),f0),Color.white,Color.darkGray,0f);
                    PdfPCell ruleCriteriaValCell = reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ConfigurationFile",new Object[]{})+" "+conditionStr,f0),Color.white,Color.darkGray,0f);
                    ruleCriteriaValCell.setColspan(4);
                    blockTable.addCell(ruleCriteriaCell);
                    blockTable.addCell(colonCell);
                    blockTable.addCell(ruleCriteriaValCell);

                                // Blank full-width row whose bottom border separates the summary
                                // rows from the pattern list.
                                PdfPCell lineCell = reportPdfUtil.getPdfPCell(new Phrase(" "), Color.WHITE,Color.WHITE, 0f);
                                lineCell.setBorderWidthBottom(0.5f);lineCell.setBorderColorBottom(borderColor);
                                lineCell.setColspan(6);
                                blockTable.addCell(lineCell);
                /*
                 * Displaying violated lines in individual lines.
                 */
                PdfPTable criteriaTable = reportPdfUtil.getPdfPTable( 1, 100 , 0,0,0);
            // Each pattern line is listed separately. StringTokenizer skips empty tokens, so blank
            // lines are not counted: for a, blank line, b, the lines are numbered 1 and 2.
            StringTokenizer strTok = new StringTokenizer(simplePatt , "\n");
            int lineNumber = 1;

                while(strTok.hasMoreTokens()){
                String val = strTok.nextToken();

                // The OR binds loosest, so when the overall result is false every line is shown as
                // violated. When it is true, only lines whose number is in failureLineNos are.
                // Example: result true with failures [2] marks only the second line.
                if(failureLineNos!=null &&  failureLineNos.contains(lineNumber) || !ruleResultBoo ){

                    Phrase vioPhrase = new Phrase(val, vioCriteriaFont);
                    vioPhrase.add(0, vioImgPhrase);

                    PdfPCell criteriaVioCell = reportPdfUtil.getPdfPCell(vioPhrase , new Color(204,204,204), new Color(245,245,245) , 1f);
                    criteriaVioCell.setPaddingLeft(8);criteriaVioCell.setPaddingRight(8);criteriaVioCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            criteriaTable.addCell(criteriaVioCell);
                    } else{
                    Phrase compPhrase = new Phrase(val, compliantFont);
                    compPhrase.add(0, compImgPhrase);
                                PdfPCell criteriaCompCell = reportPdfUtil.getPdfPCell(compPhrase , Color.WHITE, new Color(245,245,245) , 1f);
                    criteriaCompCell.setPaddingLeft(8);criteriaCompCell.setPaddingRight(8);
                    criteriaTable.addCell(criteriaCompCell);
                    }
                    lineNumber++;

                }
                // The pattern list is nested in a full-width cell with only a top border.
                PdfPCell criteriaTableCell = reportPdfUtil.getPdfPCell(criteriaTable , Color.white, Color.black , 0.5f);
                    criteriaTableCell.setBorder(Rectangle.TOP);
                    criteriaTableCell.setColspan(6);

                    blockTable.addCell(criteriaTableCell);
                }
                else if(criteriaType.equals("Advanced"))
                {
                    // Advanced: validateAdvancedCriteria gets the same iterator and fills
                    // individualResult with one Boolean per criterion. The display loop below
                    // re-reads all criteria rows of dobj and takes results by position, so both
                    // must see the criteria in the same order and number.
                    checkerInst.validateAdvancedCriteria(compRow , itr , "Running", configContents, null,individualResult);
                            blockTable.addCell(remedCell);blockTable.addCell(colonCell);
                    remedValCell.setColspan(4);
                        blockTable.addCell(remedValCell);
                    emptyCell.setBorder(Rectangle.NO_BORDER);
                    emptyCell.setColspan(6);
                    blockTable.addCell(emptyCell);
                    String noConfigBlockMsg = I18N.getMsg("jsp.compliance.RuleSummaryView.NoConfiguration",new Object[]{});

                    Iterator critItr = dobj.getRows("NCMCompRuleCriteria");
                    Row criteriaRow = null;
                    String op = null;
                    int condition = 80;
                    String conditionDisp = null;
                    String pattern = null;
                    String criteriaPattern     = null;


                    // Same five-column criterion table as the block layout.
                    PdfPTable bChkResultTable=reportPdfUtil.getPdfPTable(5, 100, 0, 0,0);
                    int[] setW = {5,5,20,50,20};
                    bChkResultTable.setWidths(setW);
                    bChkResultTable.getDefaultCell().setBorderColor(advCriteriaBorderColor);

                    PdfPCell condnHdrCell = reportPdfUtil.getPdfPCell(new Phrase("Condition", advCrieriaHeaderFont),advCriteriaHdrColor, advCriteriaBorderColor , 0f);
                    PdfPCell patternHdrCell = reportPdfUtil.getPdfPCell(new Phrase("Pattern", advCrieriaHeaderFont),advCriteriaHdrColor, advCriteriaBorderColor , 0f);
                    PdfPCell resultHdrCell = reportPdfUtil.getPdfPCell(new Phrase("Result", advCrieriaHeaderFont),advCriteriaHdrColor, advCriteriaBorderColor , 0f);
                    PdfPCell emptyHdrCell = reportPdfUtil.getPdfPCell(new Phrase(" ", advCrieriaHeaderFont),advCriteriaHdrColor, advCriteriaBorderColor , 0f);

                    emptyHdrCell.setBorderColorLeft(advCriteriaBorderColor);emptyHdrCell.setBorderWidthLeft(0.5f);
                                emptyHdrCell.setBorderColorTop(advCriteriaBorderColor);emptyHdrCell.setBorderWidthTop(.5f);
                    bChkResultTable.addCell(emptyHdrCell);emptyHdrCell.setBorderColorLeft(advCriteriaBorderColor);
                                emptyHdrCell.setBorderWidthLeft(0f);emptyHdrCell.setBorderColorTop(advCriteriaBorderColor);
                                emptyHdrCell.setBorderWidthTop(.5f);
                    bChkResultTable.addCell(emptyHdrCell);condnHdrCell.setBorderColorTop(advCriteriaBorderColor);
                                condnHdrCell.setBorderWidthTop(.5f);
                    bChkResultTable.addCell(condnHdrCell);patternHdrCell.setBorderColorTop(advCriteriaBorderColor);
                                patternHdrCell.setBorderWidthTop(.5f);
                    bChkResultTable.addCell(patternHdrCell);resultHdrCell.setBorderColorTop(advCriteriaBorderColor);
                                resultHdrCell.setBorderWidthTop(.5f);
                                resultHdrCell.setBorderColorRight(advCriteriaBorderColor);resultHdrCell.setBorderWidthRight(.5f);
                    bChkResultTable.addCell(resultHdrCell);
                    int criCount = 0;
                    while(critItr.hasNext()){
                        criteriaRow = (Row) critItr.next();
                        op = (String) criteriaRow.get("OPERATOR");
                        if(op.equals("NA"))
                            op = "";
                        condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
                        if( condition == 80){
                            conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain",new Object[]{});
                        }else
                            conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain",new Object[]{});
                        pattern = (String) criteriaRow.get("PATTERN");
                        boolean individualResultBoolean = ((Boolean)individualResult.get(criCount)).booleanValue();
                        String resultDisplayStr = ((individualResultBoolean) ? I18N.getMsg("jsp.compliance.RuleSummaryView.Matches",new Object[]{}) : I18N.getMsg("jsp.compliance.RuleSummaryView.DoesNotMatch",new Object[]{}) );
                        String indResultImg = ((individualResultBoolean) ? "success.gif" : "failed.gif");
                        Image resultImgObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/"+indResultImg);
                        resultImgObj.scalePercent(70);
                        Phrase resultImgPhrase = new Phrase(new Chunk(resultImgObj, 0, 0));

                        Phrase resultDisplayPhrase = new Phrase(resultDisplayStr, advCriteriaFont);
                        resultDisplayPhrase.add(0, resultImgPhrase);

                        PdfPCell countCell = reportPdfUtil.getPdfPCell(new Phrase(String.valueOf(criCount+1), advCriteriaFont), advCriteriaNumberBgColor,advCriteriaBorderColor, 0f);
                                    PdfPCell opCell = reportPdfUtil.getPdfPCell(new Phrase(op, advCriteriaFont), Color.WHITE,advCriteriaBorderColor,0f);
                                    PdfPCell condnCell = reportPdfUtil.getPdfPCell(new Phrase(conditionDisp, advCriteriaFont), Color.WHITE,advCriteriaBorderColor, 0f );
                        PdfPCell patternCell = reportPdfUtil.getPdfPCell(new Phrase(pattern, advCriteriaFont), Color.WHITE,advCriteriaBorderColor,0f );
                        PdfPCell criResultCell = reportPdfUtil.getPdfPCell(resultDisplayPhrase, Color.WHITE,advCriteriaBorderColor,0f );
                                    countCell.setBorderColorLeft(advCriteriaBorderColor);countCell.setBorderWidthLeft(0.5f);
                        bChkResultTable.addCell(countCell);bChkResultTable.addCell(opCell);
                        bChkResultTable.addCell(condnCell);bChkResultTable.addCell(patternCell);
                                    criResultCell.setBorderColorRight(advCriteriaBorderColor);criResultCell.setBorderWidthRight(.5f);
                        bChkResultTable.addCell(criResultCell);


                        // The footer shows the combined expression, nested to the left. With
                        // operators OR and AND on the second and third criteria it reads ( ( 1 OR
                        // 2 ) AND 3 ); with no criteria the value stays null.
                        if(criCount != 0  ){
                            criteriaPattern = "( "+ criteriaPattern +  " " + op + " " + (criCount+1) + " )";
                        } else
                        {
                            criteriaPattern = "1";
                        }

                        criCount++ ;
                    }

                    // Right-aligned beneath the rows, prefixed with RuleCriteria:.
                    PdfPCell criteriaPatternCell = reportPdfUtil.getPdfPCell(new Phrase("RuleCriteria: "+criteriaPattern, advCriteriaFont), Color.WHITE,Color.WHITE, 0f );
                    criteriaPatternCell.setColspan(6);
                    criteriaPatternCell.setBorderColorTop(advCriteriaBorderColor);criteriaPatternCell.setBorderWidthTop(.5f);
                                criteriaPatternCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    bChkResultTable.addCell(criteriaPatternCell);
                                PdfPCell bChkResultTableCell = new PdfPCell(bChkResultTable);

                    bChkResultTableCell.setColspan(6);
                            bChkResultTableCell.setBorderColor(Color.WHITE);
                            bChkResultTableCell.setPaddingLeft(8);bChkResultTableCell.setPaddingRight(8);
                    blockTable.addCell(bChkResultTableCell);
                }

                // policySelected is non-null only when the rule is drawn under a policy; then a
                // tagged-groups row is appended to this table.
                if (policySelected != null) {
                    addTaggedRGroupTable(blockTable, policySelected,ruleId);
                }

                return blockTable;
            }catch(DocumentException ex)
            {
                logger.log(Level.FINEST, "Exception in ComplianceCustomReportsPdfViewer-[Creating RuleSummary Table]", ex);
                return null;
            }
    }
/**********************Rule Detail Table Ends ***********/

private String getComplianceStatus(long resId,long ruleId)
{
    // Reads the STATUS of the first NCMResourceRuleStatus row for this rule and device. A
    // DataAccessException is logged at FINEST and gives null.
    try{
        Criteria ruleCri=new Criteria(new Column("NCMResourceRuleStatus","COMPRULE_ID"),new Long(ruleId),QueryConstants.EQUAL);
        Criteria resCri=new Criteria(new Column("NCMResourceRuleStatus","RESOURCEID"),new Long(resId),QueryConstants.EQUAL);
        DataObject dobj=NCMLookupUtil.getInstance().getPersistence().get("NCMResourceRuleStatus", ruleCri.and(resCri));
        String status=(String)dobj.getFirstValue("NCMResourceRuleStatus", "STATUS");
        return status;
    }
    catch(DataAccessException ex)
    {
        logger.log(Level.FINEST, "Exception in ComplianceCustomReportsPdfViewer-[Finding ComplianceStatus]", ex);
        return null;
    }
}

/*********************Rule Name Table Starts *****************/

private PdfPTable getRuleNameTable(long ruleId, long resId, PDFTheme theme, String policySelected)
{
        // Two-row table for one rule. The first row is a grey header spanning both columns with
        // the rule icon, name, a dash and the description. The second is a cell nesting
        // insertRuleDetailsTable's output with 4-point padding. Any exception is logged at FINEST
        // and null is returned.
        try
        {
            PDFThemeExt thClass = (PDFThemeExt) theme;
            Font f0 = thClass.getFont0();
            Font f1 = thClass.getFont1();
            Font f2 = thClass.getFont3();


            Image ruleImgObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/rule_ico.gif");
            ruleImgObj.scalePercent(70);
            Phrase ruleImgPhrase = new Phrase(new Chunk(ruleImgObj, 0, 0));


            // The rule's DataObject is read here for the header and passed on whole to
            // insertRuleDetailsTable for criteria and remediation.
            DataObject compRuleDO = ComplianceUtil.getInstance().getCompRuleData(new Long(ruleId));
            String ruleName = (String) compRuleDO.getFirstValue("NCMComplianceRule", "COMPRULE_NAME");
            String ruleDescr = (String) compRuleDO.getFirstValue("NCMComplianceRule", "DESCRIPTION");
            String severity = (String)compRuleDO.getFirstValue( "NCMComplianceRule", "VIOLATION_SEVERITY");

            PdfPTable ruleNameTable = reportPdfUtil.getPdfPTable(2, 100, 0, 0, 0);

            // With splitLate false, a row that does not fit starts on the current page and splits,
            // instead of first moving to the next page.
            ruleNameTable.setSplitLate(false);

            int[] widthArr = {80, 20};
            ruleNameTable.setWidths(widthArr);
            ruleNameTable.setHorizontalAlignment(Element.ALIGN_CENTER);
            // For a rule named R with description D, the header shows the icon, then R-D, with the
            // name bold and the description in the smaller grey font.
            Phrase rulePhrase = new Phrase(ruleName + "-", ruleNameFont);//rule name phrase
            rulePhrase.add(new Phrase(ruleDescr, ruleDescriptionFont));// rule Description phrase
            rulePhrase.add(0, ruleImgPhrase);

            String ruleStatus = getComplianceStatus(resId, ruleId);

            PdfPCell ruleNameCell=reportPdfUtil.getPdfPCell(rulePhrase,grey,borderColor,.2f);
            ruleNameCell.setBorderWidthRight(0f);
            ruleNameCell.setColspan(2);
            ruleNameCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            ruleNameCell.setHorizontalAlignment(Element.ALIGN_LEFT);

            ruleNameTable.addCell(ruleNameCell);

            PdfPTable table = insertRuleDetailsTable(theme,resId,compRuleDO, policySelected); // For rule Details

            PdfPCell ruleSummaryTableCell = reportPdfUtil.getPdfPCell( table, Color.WHITE , borderColor, .5f );

            ruleSummaryTableCell.setColspan(2);
            ruleSummaryTableCell.setPadding(4);

            ruleNameTable.addCell(ruleSummaryTableCell);

            return ruleNameTable;
        } catch (Exception ex) {
            logger.log(Level.FINEST, "Exception in ComplianceCustomReportsPdfViewer- Creating ruleTable", ex);
            return null;
        }
    }



/**************************Rule Name Table Ends ****************/


private PdfPTable addRuleTableInDoc(String showOption,long []ruleIdArray, long resId, Document document, PDFTheme theme,String policySelected) throws Exception
{
        // Single-column container for one device's rule list under the given show option; it is
        // returned rather than added to document. policySelected is passed through to every rule's
        // details.
        PdfPTable allRulesOfPolicyTable = reportPdfUtil.getPdfPTable(1, 100, 0, 0, 0);
        allRulesOfPolicyTable.setSplitRows(true);
        allRulesOfPolicyTable.setSplitLate(false);

        // Section headings show the localized Violations or Compliant text in its colour, with the
        // matching icon in front.
        Image violationObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/violation_ico.gif");
        violationObj.scalePercent(70);
        Phrase violationPhrase = new Phrase(new Chunk(violationObj, 0, 0));

        Image compliantObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/compliant_ico.gif");
        compliantObj.scalePercent(70);
        Phrase compliantPhrase = new Phrase(new Chunk(compliantObj, 0, 0));
        Phrase vPhrase = new Phrase(I18N.getMsg("jsp.commonstr.Violations", new Object[]{}), violationFont);
        vPhrase.add(0, violationPhrase);
        Phrase cPhrase = new Phrase(I18N.getMsg("jsp.commonstr.Compliant", new Object[]{}), compliantFont);
        cPhrase.add(0, compliantPhrase);

        // ALL_RULES lists violated rules first, then compliant ones, each under its own heading
        // and skipped when empty. Rules with no Violation or Compliant status row for this device
        // appear in neither section. If both sections are empty, a single centred no-data cell is
        // returned.
        if (showOption.equals("ALL_RULES")) {
            long[] violantRule = getShowOptionRule(resId, ruleIdArray, "Violation");
            long[] compliantRule = getShowOptionRule(resId, ruleIdArray, "Compliant");
            if (violantRule.length == 0 && compliantRule.length == 0) {
                Phrase noDataAvailPhrase = new Phrase(I18N.getMsg("ncm.etm.No_data_available", new Object[]{}), descriptionFont);
                PdfPCell noDataAvailableCell = reportPdfUtil.getPdfPCell(noDataAvailPhrase, Color.WHITE, borderColor, 0f);
                noDataAvailableCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                allRulesOfPolicyTable.addCell(noDataAvailableCell);
                return allRulesOfPolicyTable;

            }
            if (violantRule.length != 0) {
                PdfPCell violationCell = reportPdfUtil.getPdfPCell(vPhrase, grey, borderColor, 0f);
                allRulesOfPolicyTable.addCell(violationCell);

                for (int i = 0; i < violantRule.length; i++) {

                    // Each rule's table is followed by a spacer from getDummyTable.
                    PdfPTable ruleNameTable = getRuleNameTable(violantRule[i], resId, theme,policySelected);
                    allRulesOfPolicyTable.addCell(ruleNameTable);
                    allRulesOfPolicyTable.addCell(reportPdfUtil.getDummyTable());


                }
            }
            if (compliantRule.length != 0) {
                PdfPCell compliantCell = reportPdfUtil.getPdfPCell(cPhrase, grey, borderColor, 0f);
                allRulesOfPolicyTable.addCell(compliantCell);
                for (int i = 0; i < compliantRule.length; i++) {
                    PdfPTable ruleNameTable = getRuleNameTable(compliantRule[i], resId, theme, policySelected);
                    allRulesOfPolicyTable.addCell(ruleNameTable);
                    allRulesOfPolicyTable.addCell(reportPdfUtil.getDummyTable());
                }

            }

        } else {
            // VIOLATED_RULES_ONLY and COMPLIANT_RULES_ONLY map to the stored status words
            // Violation and Compliant, each with the matching heading. Any other value keeps an
            // empty heading and is used as the status text unchanged.
            Phrase phrase = new Phrase();
            if (showOption.equals("VIOLATED_RULES_ONLY")) {
                showOption = "Violation";
                phrase = vPhrase;
            } else if (showOption.equals("COMPLIANT_RULES_ONLY")) {
                showOption = "Compliant";
                phrase = cPhrase;
            }

            PdfPCell emptyCell = reportPdfUtil.getPdfPCell(phrase, grey, borderColor, 0f);
            allRulesOfPolicyTable.addCell(emptyCell);

            // Holds the rules with the chosen status, whichever status that is.
            long[] compliantRule = getShowOptionRule(resId, ruleIdArray, showOption);
            // The heading is already added, so an empty result leaves it above a centred no-data
            // cell, set here in nameFont rather than descriptionFont.
            if (compliantRule.length == 0) {
                Phrase noDataAvailPhrase = new Phrase(I18N.getMsg("ncm.etm.No_data_available", new Object[]{}), nameFont);
                PdfPCell noDataAvailableCell = reportPdfUtil.getPdfPCell(noDataAvailPhrase, Color.WHITE , borderColor , 0f);
                noDataAvailableCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                allRulesOfPolicyTable.addCell(noDataAvailableCell);

                return allRulesOfPolicyTable;

            }
            for (int i = 0; i < compliantRule.length; i++) {
                PdfPTable ruleNameTable = getRuleNameTable(compliantRule[i], resId, theme,policySelected);
                allRulesOfPolicyTable.addCell(ruleNameTable);
                allRulesOfPolicyTable.addCell(reportPdfUtil.getDummyTable());
            }

        }
        return allRulesOfPolicyTable;
    }
/**************************End of addRuleTableInDoc************************/


private void addRuleGroupTableInDoc(String showOption, long[] rgIdArray, long resId, Document document, PDFTheme theme) throws Exception
    {

        // For each rule group in order, this loads the name and description and builds a heading.
        // It then expands the group to its rule ids, nests addRuleTableInDoc's table under the
        // heading and adds the group table to document. Tagged groups are not shown, since
        // policySelected is null. Exceptions propagate to getView.
        PDFThemeExt thClass = (PDFThemeExt) theme;

        Font f2 = thClass.getFont3();
        Font f0= thClass.getFont0();

        for (int i = 0; i < rgIdArray.length; i++) {

            Criteria cri = new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), new Long(rgIdArray[i]), QueryConstants.EQUAL);

            // Lookup by primary id; only the first row's name and description are used.
            DataObject rgDO = NCMLookupUtil.getInstance().getPersistence().get("NCMCompRuleGroup", cri);

            String rgName = (String) rgDO.getFirstValue("NCMCompRuleGroup", "COMPRULEGROUP_NAME");
            String rgDescr = (String) rgDO.getFirstValue("NCMCompRuleGroup", "DESCRIPTION");
            PdfPTable rgTable = reportPdfUtil.getPdfPTable(1, 100, 0, 0, 1);
            rgTable.setSplitRows(true);
            rgTable.setSplitLate(false);

            Image rgImgObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/rule_group_ico.gif");
            rgImgObj.scalePercent(50);
            Phrase rgImgPhrase = new Phrase(new Chunk(rgImgObj, 0, 0));

            Phrase rgNamePhrase = new Phrase(rgName+"-", nameFont);
            rgNamePhrase.add(0, rgImgPhrase);

            Phrase rgDescrPhrase = new Phrase(rgDescr, descriptionFont);
            rgNamePhrase.add(rgDescrPhrase);
            PdfPCell rgNameCell = reportPdfUtil.getPdfPCell(rgNamePhrase, new Color(15856113), new Color(13292508) , 1f);
            rgTable.addCell(rgNameCell);
            // This spacer reaches the document before the group table, which is added only after
            // its rules are built.
            document.add(reportPdfUtil.getDummyTable());
            // Here the group's rules come back as a string and are parsed, unlike the array form
            // used for the count row.
            String ruleIds = ComplianceUtil.getInstance().getRulesForRuleGroup(new Long(rgIdArray[i]));

            long[] ruleIdArray = NCMClientUtil.getInstance().getStringAsLongArray(ruleIds);
            // The rule table is wrapped in a cell with 5-point padding and the group border
            // colour.
            PdfPCell ruleCell = new PdfPCell(addRuleTableInDoc(showOption, ruleIdArray, resId, document, theme,null));
            ruleCell.setPadding(5);
            ruleCell.setBorderColor(new Color(13292508));

            rgTable.addCell(ruleCell);
                rgTable.addCell(reportPdfUtil.getDummyTable());
            document.add(rgTable);
            document.add(reportPdfUtil.getDummyTable());
        }
    }

    /**
     * Draws each policy like a rule group, with a heading and its rules, and adds each policy
     * table to document. The policy id is passed to addRuleTableInDoc as text, so every rule's
     * details gain a tagged-groups row. Exceptions are logged at SEVERE and rethrown wrapped in a
     * RuntimeException.
     */
    private void addPolicyTableInDoc(String showOption, long[] policyIdArray, long resId, Document document, PDFTheme theme)
    {
try{
        PDFThemeExt thClass = (PDFThemeExt) theme;
        Font f2 = thClass.getFont3();
        Font f0= thClass.getFont0();

        for (int i = 0; i < policyIdArray.length; i++) {

            Criteria cri = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), new Long(policyIdArray[i]), QueryConstants.EQUAL);

            DataObject rgDO = NCMLookupUtil.getInstance().getPersistence().get("NCMCompliancePolicy", cri);

            String policyName = (String) rgDO.getFirstValue("NCMCompliancePolicy", "COMPPOLICY_NAME");
            String policyDescr = (String) rgDO.getFirstValue("NCMCompliancePolicy", "DESCRIPTION");
            PdfPTable policyTable = reportPdfUtil.getPdfPTable(1, 100, 0, 0, 0);
            policyTable.setSplitRows(true);
            policyTable.setSplitLate(false);

            Image policyImgObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/policy_ico.gif");
            policyImgObj.scalePercent(50);
            Phrase policyImgPhrase = new Phrase(new Chunk(policyImgObj, 0, 0));

            Phrase policyNamePhrase = new Phrase(policyName + "-", nameFont);
            policyNamePhrase.add(0, policyImgPhrase);
            Phrase descriptionValue = new Phrase(policyDescr, descriptionFont);
            policyNamePhrase.add(descriptionValue);

            PdfPCell policyNameCell = reportPdfUtil.getPdfPCell(policyNamePhrase, new Color(15856113), new Color(13292508) , 1f);
            policyTable.addCell(policyNameCell);

            // getRulesForPolicy returns the ids as an array directly.
            long[] ruleIdArray = ComplianceUtil.getInstance().getRulesForPolicy(new Long(policyIdArray[i]));

            boolean isPolicySelected = true;
            PdfPCell ruleCell = new PdfPCell(addRuleTableInDoc(showOption, ruleIdArray, resId, document, theme,String.valueOf(policyIdArray[i])));
            ruleCell.setPadding(5);
            ruleCell.setBorderColor(borderColor);ruleCell.setBorderWidth(.5f);
            policyTable.addCell(ruleCell);
            policyTable.addCell(reportPdfUtil.getDummyTable());
            document.add(policyTable);
            document.add(reportPdfUtil.getDummyTable());
        }
    }catch(Exception ex)
            {
                logger.log(Level.SEVERE, "Exception in ComplianceCustomReportsPdfViewer-Creating PolicyTable", ex);
                throw new RuntimeException(ex);
            }

    }

    /*
     * method used for showing the tagged rule groups to the policy with respect to rule.
     */

    private void addTaggedRGroupTable(PdfPTable blockTable, String policySelected, Long ruleId)
    {
        // Appends three things to a six-column details table: a spacer row, a TaggedGroups label
        // over two columns and the group names over four. The names are the rule groups of the
        // selected policy that map to ruleId. Any exception is logged at SEVERE and swallowed, so
        // the details table is still returned to its caller.
        try {
            Font taggedGroupFont = FontFactory.getFont(arialFont, 12, Font.NORMAL, new Color(0,0,0));
            Font taggedGroupValFont = FontFactory.getFont(arialFont, 10, Font.NORMAL, new Color(0,0,0));

            // policySelected must be a numeric string; addPolicyTableInDoc builds it with
            // String.valueOf.
            Long policyId = new Long(policySelected);
            String rgIds = ComplianceUtil.getInstance().getRuleGrpsForPolicy(policyId);
            long[] ruleGrpIds = NCMClientUtil.getInstance().getStringAsLongArray(rgIds);
            DataObject dobj = ComplianceUtil.getInstance().getCompletePolicyData(new long[] {policyId});

            Criteria ruleCri = new Criteria(new Column("NCMComplianceRule", "COMPRULE_ID"), ruleId, QueryConstants.EQUAL);
            // Mapping rows for this rule within the policy's data; getValue then reads the
            // NCMCompRuleGroup name for each mapping row.
            Iterator it = dobj.getRows("NCMRuleGroupToRuleMap", ruleCri);

            String rgName = " ";
            List rgNamesList = new ArrayList();
            while(it.hasNext())
            {
                Row rgRow = (Row)it.next();
                rgName = (String) dobj.getValue("NCMCompRuleGroup","COMPRULEGROUP_NAME", rgRow);
                rgNamesList.add(rgName);
            }
            
            Image rgImgObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/rule_group_ico.gif");
            rgImgObj.scalePercent(50);

            Phrase rgPhrase = new Phrase();
            // Each name gets its own icon and a trailing comma. Groups A and B therefore render as
            // icon A, icon B, with a comma after the last one as well.
            for(int i=0;i<rgNamesList.size();i++)
            {
                Phrase p = new Phrase();
                Phrase rgImgPhrase = new Phrase(new Chunk(rgImgObj, 0, 0));
                rgName = (String)rgNamesList.get(i);
                Phrase rgNamePhrase = new Phrase( rgName+",",  taggedGroupValFont);
                rgImgPhrase.add(rgNamePhrase);
                p.add(rgImgPhrase);
                rgPhrase.add(p);
            }
            
            
            PdfPCell taggedCell = reportPdfUtil.getPdfPCell(new Phrase("TaggedGroups: ",taggedGroupFont),Color.WHITE,borderColor,0);
            PdfPCell rgNamesCell = reportPdfUtil.getPdfPCell(rgPhrase,Color.WHITE,borderColor,0);
            
            taggedCell.setColspan(2);
            rgNamesCell.setColspan(4);
            // The inner borders are removed so the label and the names read as one bordered row.
            taggedCell.setBorderWidthRight(0);
            rgNamesCell.setBorderWidthLeft(0);

            PdfPCell dummyCell = reportPdfUtil.getPdfPCell(new Phrase(" "), Color.WHITE, Color.WHITE, 0);
            dummyCell.setColspan(6);
            blockTable.addCell(dummyCell);
            blockTable.addCell(taggedCell);
            blockTable.addCell(rgNamesCell);
        } catch (Exception ex) {
            Logger.getLogger(ComplianceCustomReportsPdfViewer.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Returns the ids from ruleIdArray whose NCMResourceRuleStatus row for resId has STATUS equal
     * to status, in the order the rows come back. Example: rules 1, 2 and 3 with only rule 2
     * stored as Violation give [2] for Violation. No match gives an empty array.
     */
    private long[] getShowOptionRule(long resId, long[] ruleIdArray,String status) throws DataAccessException
    {
        Criteria ruleCri=new Criteria(new Column("NCMResourceRuleStatus","COMPRULE_ID"),ruleIdArray,QueryConstants.IN);
        Criteria resCri=new Criteria(new Column("NCMResourceRuleStatus","RESOURCEID"),new Long(resId),QueryConstants.EQUAL);
        Criteria statusCri=new Criteria(new Column("NCMResourceRuleStatus","STATUS"),status,QueryConstants.EQUAL);
        Criteria cri=ruleCri.and(resCri.and(statusCri));
        DataObject dobj=NCMLookupUtil.getInstance().getPersistence().get("NCMResourceRuleStatus", cri);
        Iterator it=dobj.getRows("NCMResourceRuleStatus");
        List list=new ArrayList();
        while(it.hasNext())
        {
            Row row=(Row)it.next();
            list.add((Long)row.get("COMPRULE_ID"));
        }
        // Copies into a primitive array, unboxing each Long.
        long ruleIds[]=new long[list.size()];
        for(int i=0;i<ruleIds.length;i++)
        {
            ruleIds[i]=(Long)list.get(i);
        }
        return ruleIds;
    }

    /**
     * Builds the device's summary: violated rules among ruleIdsForCriteria are counted per
     * severity, then compliant rules are counted. Two queries run on one SelectQuery. Any
     * exception is logged at FINEST and a dash phrase is returned instead.
     */
    private Phrase getCompStatus(long resId, long[] ruleIdsForCriteria)
    {
        try{
            Image criticalObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/critical_ico.gif");
            criticalObj.scalePercent(70);
            Phrase criticalPhrase = new Phrase(new Chunk(criticalObj,0,0));
            Image warningObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/warning_ico.gif");
            warningObj.scalePercent(70);
            Phrase warningPhrase = new Phrase(new Chunk(warningObj,0,0));
            Image majorObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/major_ico.gif");
            majorObj.scalePercent(70);
            Phrase majorPhrase = new Phrase(new Chunk(majorObj,0,0));
            Image compliantObj = Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/compliant_ico.gif");
            compliantObj.scalePercent(70);
            Phrase compliantPhrase = new Phrase(new Chunk(compliantObj,0,0));
         	SelectQuery sq = new SelectQueryImpl(new Table("NCMComplianceRule"));
            sq.addSelectColumn(new Column("NCMComplianceRule","COMPRULE_ID"));
            sq.addSelectColumn(new Column("NCMComplianceRule","VIOLATION_SEVERITY"));
            // Left join from rules to status rows. The criteria below filter on status columns, so
            // only rules with a matching status row for this device come back.
            Join join = new Join("NCMComplianceRule","NCMResourceRuleStatus",new String[] { "COMPRULE_ID" },
            		new String[] {"COMPRULE_ID" }, Join.LEFT_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(new Column("NCMResourceRuleStatus","*"));
            // sqComp is the same object as sq. The second setCriteria replaces the violation
            // filter after the first query has already run.
            SelectQuery sqComp = sq;
            
            Criteria ruleCri = new Criteria(new Column("NCMComplianceRule", "COMPRULE_ID"), ruleIdsForCriteria, QueryConstants.IN);
            Criteria resCri = new Criteria(new Column("NCMResourceRuleStatus", "RESOURCEID"), resId, QueryConstants.EQUAL);
            Criteria cri = resCri.and(ruleCri);
            Criteria statusCri = new Criteria(new Column("NCMResourceRuleStatus", "STATUS"), new String("Violation"), QueryConstants.EQUAL);
            cri = cri.and(statusCri);
            sq.setCriteria(cri);
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            DataObject dobj = persistence.get(sq);
            
            // Counts are taken by filtering the fetched rows in memory. A severity other than
            // Major, Warning or Critical is not counted in any bucket.
            Criteria majorCri = new Criteria(new Column("NCMComplianceRule", "VIOLATION_SEVERITY"), "Major", QueryConstants.EQUAL);
            Criteria warningCri = new Criteria(new Column("NCMComplianceRule", "VIOLATION_SEVERITY"), "Warning", QueryConstants.EQUAL);
            Criteria criticalCri = new Criteria(new Column("NCMComplianceRule", "VIOLATION_SEVERITY"), "Critical", QueryConstants.EQUAL);
            Iterator majorItr = dobj.getRows("NCMComplianceRule",majorCri);
            int majorCnt = getCount(majorItr);
            Iterator warningItr = dobj.getRows("NCMComplianceRule",warningCri);
            int warningCnt = getCount(warningItr);
            Iterator criticalItr = dobj.getRows("NCMComplianceRule",criticalCri);
            int criticalCnt = getCount(criticalItr);
            statusCri = new Criteria(new Column("NCMResourceRuleStatus", "STATUS"), new String("Compliant"), QueryConstants.EQUAL);
            Criteria compCri = statusCri.and(ruleCri.and(resCri));
            sqComp.setCriteria(compCri);
            dobj = persistence.get(sqComp);
        

            // Compliant rows are counted from the status table of the second result.
            Iterator compliantIt = dobj.getRows("NCMResourceRuleStatus",statusCri);
            int compliantCnt = getCount(compliantIt);
            // Example: 2 critical, 0 major, 1 warning and 5 compliant give the critical icon 2,
            // the major icon 0, the warning icon 1, a gap, then the compliant icon 5.
            Phrase phrase = criticalPhrase;
            phrase.add(" "+criticalCnt+" ");
            phrase.add(majorPhrase);
            phrase.add(" "+majorCnt+" ");
            phrase.add(warningPhrase);
            phrase.add(" "+warningCnt+" ");
            phrase.add("         ");
            phrase.add(compliantPhrase);
            phrase.add(" "+compliantCnt);
            
            return phrase;
        }
        catch(Exception ex)
        {
            logger.log(Level.FINEST,"Exception in ComplianceCustomReportsPdfViewer-[Finding Violation Compliance Counts]" , ex);
        }
        return new Phrase("-");
    }

    /**
     * Counts by draining the iterator, which cannot be reused afterwards.
     */
    private int getCount(Iterator iterator)
    {
        int cnt =0;
        while(iterator.hasNext())
        {   iterator.next();
            cnt++;
        }
        return cnt;
    }

}
