package com.adventnet.ncm.client.report;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.awt.Image;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class ReportPdfUtil {

    private Logger logger = Logger.getLogger(ReportPdfUtil.class.getName());

    private Font f0 = null;

    private Font f1 = null;

    private Font flt = null;

    private Color repborder = null;

    private Color repinnertitlebg = null;

    private Color white = new Color(255, 255, 255);

    private Color innerTableHeader = new Color(8694996);

    private Color innerBody = new Color(13292508);

    private Font smallTitleFont = null;

    /**
     * Looks up the display name of the column with alias searchColumn in the view viewName. The
     * lookup joins the view configuration down to its column configurations and returns the
     * DISPLAYNAME of the first matching row.
     */
    private String getColumnDisplayName(String searchColumn, String viewName) throws Exception, DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new com.adventnet.ds.query.Table("ViewConfiguration"));
        sq.addSelectColumn(new Column("ViewConfiguration", "*"));
        sq.addSelectColumn(new Column("ACTableViewConfig", "*"));
        sq.addSelectColumn(new Column("ACColumnConfigurationList", "*"));
        sq.addSelectColumn(new Column("ACColumnConfiguration", "*"));
        sq.addJoin(new Join("ViewConfiguration", "ACTableViewConfig", new String[] { "VIEWNAME_NO" }, new String[] {
                "NAME" }, 2));
        sq.addJoin(new Join("ACTableViewConfig", "ACColumnConfigurationList", new String[] { "COLUMNCONFIGLIST" },
                new String[] { "NAME_NO" }, 2));
        sq.addJoin(new Join("ACColumnConfigurationList", "ACColumnConfiguration", new String[] { "NAME_NO" },
                new String[] { "CONFIGNAME" }, 2));
        Criteria cri1 = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), viewName, 0);
        Criteria cri2 = new Criteria(new Column("ACColumnConfiguration", "COLUMNALIAS"), searchColumn, 0);
        sq.setCriteria(cri1.and(cri2));

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.get(sq);
        return (String) dobj.getFirstValue("ACColumnConfiguration", "DISPLAYNAME");
    }

    /**
     * Writes one block per compliance rule of the given policy: a title row, a details row, a
     * device-count row and a per-device status table, followed by a spacer table. When ruleSearch
     * is non-null, only rules whose name matches it are included.
     */
    private void insertRulesReportOfPolicy(long policyId, String ruleSearch, Document document, HttpServletRequest request, DataObject resRuleStausDO)
            throws Exception {
        DataObject dobj = ComplianceUtil.getInstance().getCompletePolicyData(new long[] { policyId });
        // A policy with no data gets a single placeholder cell instead of any rule blocks.
        if (dobj.isEmpty()) {
            document.add(getPdfPCell(new Phrase("No rules Available"), white, white, 0f));
        } else {
            String reportOption = request.getParameter("REP_CRI");
            Criteria cri = null;
            if (ruleSearch != null) {
                cri = new Criteria(new Column("NCMComplianceRule", "COMPRULE_NAME"), "*" + ruleSearch + "*", 2);
            }
            Iterator it = dobj.getRows("NCMComplianceRule", cri);
            while (it.hasNext()) {
                Row ruleRow = (Row) it.next();
                long ruleId = ((Long) ruleRow.get("COMPRULE_ID")).longValue();
                String ruleName = (String) ruleRow.get("COMPRULE_NAME");
                String ruleDesc = (String) ruleRow.get("DESCRIPTION");
                String ruleSeverity = (String) ruleRow.get("VIOLATION_SEVERITY");
                String remediationDiscription = (String) ruleRow.get("REMEDIATION_DESCR");
                Integer templateId = (Integer) ruleRow.get("REMEDIATION_TEMPLATE_ID");
                String remTemplateName = CustomTemplateUtil.getInstance().getTemplateName(templateId);
                // A null name, an empty name or a single space all show the localized "None" text
                // instead of a blank.
                remTemplateName = (remTemplateName == null || remTemplateName.equals(" ") || remTemplateName.length() <= 0) ? I18N.getMsg("jsp.commonstr.None", new Object[0])
                        : remTemplateName;
                Long loginID = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
                String dgIdStr = request.getParameter("DEVICE_GROUP_ID");
                // A single space counts as no device group, just like a missing parameter. A
                // non-numeric value throws NumberFormatException out of this method, because it is
                // parsed outside the try block below.
                Long dgId = (dgIdStr == null || dgIdStr.equals(" ")) ? null : new Long(dgIdStr);
                int compCnt = 0, vioCnt = 0, dnaCnt = 0;
                // If any lookup fails, it and the counts after it stay at 0 and the rule is still
                // rendered. The failure is logged only at FINEST.
                try {
                    compCnt = ComplianceUtil.getInstance().getCompliantDeviceCountOfRule(policyId, ruleId, loginID, dgId);
                    vioCnt = ComplianceUtil.getInstance().getViolatedDeviceCountOfRule(policyId, ruleId, loginID, dgId);
                    // Unlike the two counts above, this count is asked for by policy, not by rule,
                    // so every rule of the policy shows the same value.
                    dnaCnt = ComplianceUtil.getInstance().getComplianceDataNotAvailCount(policyId, loginID, dgId);
                } catch (Exception e) {
                    logger.log(Level.FINEST, "Error in finding Device Count-->policyID={0},rule{1},dgId{2} ERROR is {3}", new Object[] { Long.valueOf(policyId), Long.valueOf(ruleId), dgId, e });
                }

                PdfPTable ruleTable = getPdfPTable(1, 100, 0, 0, 0);
                // Rows may split across pages, and a row that does not fit starts on the current
                // page. The last row holds the whole device table and can be longer than a page.
                ruleTable.setSplitRows(true);
                ruleTable.setSplitLate(false);
                com.lowagie.text.Image ruleImgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/rule_ico.gif");
                ruleImgObj.scalePercent(50f);
                Phrase ruleImgPhrase = new Phrase(new Chunk(ruleImgObj, 0.0F, 0.0F));
                Phrase ruleNamePhrase = new Phrase(" " + ruleName + "- ", flt);
                // Index 0 puts the rule icon before the name text.
                ruleNamePhrase.add(0, ruleImgPhrase);
                Phrase descriptionValue = new Phrase(ruleDesc, f0);
                ruleNamePhrase.add(descriptionValue);
                PdfPCell ruleNameCell = getPdfPCell(ruleNamePhrase, this.innerTableHeader, this.innerTableHeader, 0.2f, 4f);
                ruleNameCell.setVerticalAlignment(5);
                // The name and the description stay on one line and are not wrapped.
                ruleNameCell.setNoWrap(true);
                ruleTable.addCell(ruleNameCell);

                PdfPTable ruleDetailstable = getPdfPTable(2, 100, 0, 0, 0);
                // Relative widths: the label column gets a quarter of the row and the value column
                // three quarters.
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
                // Both inserts go to index 0, so the second one ends up first. The result reads
                // colon, severity icon, severity text.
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

                PdfPTable ruleDetailstable1 = getPdfPTable(3, 100, 0, 0, 0);
                // Relative widths for the three count cells. The data-not-available count gets the
                // widest column.
                int[] ruleStatWidths = { 30, 30, 40 };
                ruleDetailstable1.setWidths(ruleStatWidths);
                PdfPCell vioCntCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.acd.ViolationDeviceCount", new Object[0]) + " :  " + vioCnt,
                        violationFont), this.repinnertitlebg, this.repborder, 0.0F);
                PdfPCell compCntCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.acd.CompliantDeviceCount", new Object[0]) + " :  " + compCnt,
                        compliantFont), this.repinnertitlebg, this.repborder, 0.0F);
                PdfPCell dnaCntCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.acd.DNADeviceCount", new Object[0]) + " :  " + dnaCnt,
                        datanotavailFont), this.repinnertitlebg, this.repborder, 0.0F);
                // With a report option, only the matching count is shown, spanning all three
                // columns. "ALL_RULES" or no option shows all three counts. Any other value adds
                // no count cell.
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

                // REP_CRI is read again here, so it is the same value as reportOption above.
                PdfPTable resRuleStatusTable = getResRuleStatusTable(resRuleStausDO, policyId, ruleId, loginID, dgId, request.getParameter("REP_CRI"));
                PdfPCell tableCell = getPdfPCell(resRuleStatusTable, this.white, this.innerTableHeader, 0.2F, 6.0F);
                ruleTable.addCell(tableCell);

                document.add(ruleTable);
                document.add(getDummyTable());
            }
        }
    }

    private Font datanotavailFont = FontFactory.getFont("Helvetica", 9.0F, 1, new Color(11645361));

    private Font compliantFont = FontFactory.getFont("Helvetica", 9.0F, 1, new Color(5282050));

    private Font violationFont = FontFactory.getFont("Helvetica", 9.0F, 1, new Color(13369344));

    /**
     * Builds the three-column table of host name, status and last check time for one rule. It
     * lists the devices of the device group when dgId is set, otherwise the devices of the policy.
     * Only devices that pass the report criteria and the host-name search are listed.
     */
    private PdfPTable getResRuleStatusTable(DataObject dobj, Long policyId, Long ruleId, Long loginID, Long dgId, String reportCri) {
        PdfPTable table = getPdfPTable(3, 90, 0, 0, 0);
        // The host-name search comes from the device-group report when dgId is set, otherwise from
        // the policy report. The same split is made in getSearchFilterTable.
        String resourceSearch = dgId != null ? com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil.dgReportResourceSearch
                : com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil.policyReportResourceSearch;
        try {
            Font innerHeaerFont = new Font(1, 10.0F, 1, new Color(15885602));

            PdfPCell headcell = getPdfPCell(new Phrase(I18N.getMsg("ncm.vct.Compliance_Details", new Object[0]), innerHeaerFont), this.white, this.repborder, 0.0F);
            headcell.setVerticalAlignment(5);
            headcell.setHorizontalAlignment(0);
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
            long[] resIdsWithCri = compUtil.getResourcesofReportCriteria(policyId, ruleId, resIds, reportCri);
            int rowIndex = 0;
            // With no matching devices, a message table is returned in place of the headed table
            // built so far.
            if (resIdsWithCri.length == 0) {
                String nodatamessage = I18N.getMsg("ncm.ReportPdfUtil.NoDeviceAvailable", new Object[0]);
                return getBottomTable(nodatamessage);
            }
            for (int i = 0; i < resIdsWithCri.length; i++) {
                Long resId = Long.valueOf(resIdsWithCri[i]);
                String hostName = NCMClientUtil.getInstance().getResourceName(new Long(resId.longValue()));
                // A null search shows every device. Otherwise the host name must contain the
                // search text.
                if ((resourceSearch == null) || (hostName.contains(resourceSearch))) {
                    // The stripe index counts only rows that pass the search, so filtered-out
                    // hosts do not break the alternation. The first shown row is white and the
                    // second uses repinnertitlebg.
                    boolean isOddRow = rowIndex % 2 != 0;
                    rowIndex++;
                    Color cellbgColor = isOddRow ? this.repinnertitlebg : this.white;

                    com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/devices_ico.gif");
                    imgObj.scalePercent(70f);
                    Phrase imgPhrase = new Phrase(new Chunk(imgObj, 0.0F, 0.0F));
                    Phrase phrase1 = new Phrase(" " + hostName, this.f0);
                    phrase1.add(0, imgPhrase);

                    Criteria cri = new Criteria(new Column("NCMResourceCompStatus", "RESOURCEID"), resId, 0);
                    Object obj = dobj.getValue("NCMResourceCompStatus", "LAST_CHECKED_TIME", cri);
                    String lastChkTime = I18N.getMsg("jsp.commonstr.DataNotAvailable", new Object[0]);
                    // Without a last-checked time, both the time and the status show "data not
                    // available". The status lookup below is skipped.
                    if (obj != null) {
                        Timestamp ts = (Timestamp) obj;
                        lastChkTime = NCMClientUtil.getInstance().getFormatedDateString(ts.getTime());
                    }
                    Phrase phrase3 = new Phrase(" " + lastChkTime, this.f0);
                    String status = I18N.getMsg("jsp.commonstr.DataNotAvailable", new Object[0]);
                    Phrase phrase2 = new Phrase(status, this.datanotavailFont);
                    if (obj != null) {
                        DataObject resDO = ComplianceUtil.getInstance().getExistingComplianceData(new long[] { resId });
                        Criteria cri1 = new Criteria(new Column("NCMResourceRuleMap", "COMPRULE_ID"), ruleId, 0);
                        Object statusObj = resDO.getValue("NCMResourceRuleMap", "STATUS", cri1);
                        // A device with a check time but no entry for this rule keeps the "data
                        // not available" status.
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
            logger.log(Level.ALL, "EXCEPTION IN CREATING PDFPTABLE FOR PolicyID , RuleID , loginID--->" + policyId + " " + ruleId + " " + loginID + " Exception is  " + e);
        }
        return table;
    }

    /**
     * Builds the "search criteria" box listing each active search filter as label, colon and
     * value. The policy filter appears only in device-group reports.
     */
    private PdfPTable getSearchFilterTable(boolean isDGComplianceReport) throws Exception {
        boolean addTable = false;
        PdfPTable filterTable = getPdfPTable(3, 100, 0, 0, 0);
        // Relative widths: label, a narrow colon column, and the value.
        int[] filterWidths = { 20, 2, 78 };
        filterTable.setWidths(filterWidths);

        PdfPCell colonCell = getPdfPCell(new Phrase(":", this.f0), this.repinnertitlebg, this.innerBody, 0f, 0F);

        PdfPCell names_key = getPdfPCell(new Phrase(I18N.getMsg("ncm.useraudit.searchcriteria", new Object[0]), this.smallTitleFont), this.innerBody, this.innerBody,
                0f, 3f);
        names_key.setVerticalAlignment(4);
        names_key.setColspan(3);

        PdfPCell emptyCell = getPdfPCell(new Phrase(""), this.repinnertitlebg, this.innerBody, 0f, 2F);
        emptyCell.setVerticalAlignment(1);
        emptyCell.setColspan(3);
        emptyCell.setFixedHeight(5F);

        filterTable.addCell(names_key);

        String policySearch = com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil.dgReportPolicySearch;
        String ruleSearch = isDGComplianceReport ? com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil.dgReportRuleSearch
                : com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil.policyReportRuleSearch;
        String resourceSearch = isDGComplianceReport ? com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil.dgReportResourceSearch
                : com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil.policyReportResourceSearch;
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

        // With no active filter, a spacer table is returned, so the criteria heading never appears
        // on its own.
        return addTable ? filterTable : getDummyTable();
    }
}
