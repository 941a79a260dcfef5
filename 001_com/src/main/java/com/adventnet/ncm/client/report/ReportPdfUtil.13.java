package com.adventnet.ncm.client.report;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.compliance.ComplianceClientUtil;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.utilities.BackupConfigUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class ReportPdfUtil {

    //Fonts....
    private Font f0 = null;
    private Font f1 = null;
    private Font flt = null;

    //Colors...
    private Color repborderl = null;
    private Color repinnertitlebg = null;
    private Color white = new Color(255, 255, 255);
    private Color innerTableHeader = new Color(8694996);
    private Color innerBody = new Color(13292508);
  
    private Font smallTitleFont = null;

    private Font violationRedFont = FontFactory.getFont("Helvetica", 9, Font.BOLD, violationRed);
    private Font compliantGreenFont = FontFactory.getFont("Helvetica", 9, Font.BOLD, compliantGreen);

    /**
     * Writes the device group compliance report straight into the document. It uses one block per
     * device in the device tab and one block per policy in the rules tab. DEVICE_GROUP_ID chooses
     * between a group header and a list of devices from RESOURCEID_LIST.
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

        String policySearch = ComplianceUtil.dgReportPolicySearch;
        String ruleSearch = ComplianceUtil.dgReportRuleSearch;

        //	Check what tab is selcted Device/Policy
        boolean isDeviceTab = (request.getParameter("SELECTED_TAB") == null) || (!(request.getParameter("SELECTED_TAB").equals("RULES_TAB")));

        //	Get Report Criteria
        Long scheduleId = (Long) request.getAttribute("SCHEDULE_ID");
        String repCrit = null;

        // A scheduled run takes its criteria from the stored schedule, and the REP_CRI parameter
        // is read only when there is no SCHEDULE_ID.
        if (scheduleId != null) {
            DataObject repCri = ComplianceUtil.getInstance().getReportCriteria(scheduleId);
            if (!repCri.isEmpty()) {
                repCrit = repCri.getFirstValue("NCMComplianceReportCri", "REPORT_CRITERIA").toString();
            }
        }
        else
            repCrit = request.getParameter("REP_CRI");

        // A null criterion would make getReportingOptions throw on equals, so ALL_RULES is the
        // default both when the request gives none and when a schedule has no stored criteria row.
        if (repCrit == null)
            repCrit = "ALL_RULES";

        PdfPCell maintableCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"), flt), innerTableHeader, innerBody, 0.5f);
        maintableCell.setPadding(4f);
        maintable.addCell(maintableCell);
        PdfPTable table = getPdfPTable(2, 100, 0, 0, 0);
        // These are relative widths for the key and value columns of the details table.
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
            String noResourceMessage = resourceIdList.size() == 0 ? I18N.getMsg("ncm.ReportPdfUtil.NoDevicesFoundDeviceGroup") : "";
            resourceNamesList = NCMCredentialUtil.getInstance().getResourceNames(resourceIdList);

            resourceNames = "";
            // Joins names with ",  " and adds nothing after the last one, so [r1, r2, r3] gives
            // "r1,  r2,  r3". An empty list gives "".
            for (int i = 0; i < resourceNamesList.size(); i++) {
                String comma = i == resourceNamesList.size() - 1 ? "" : ",  ";
                resourceNames += (String) resourceNamesList.get(i) + comma;
            }
            // The no-devices message is non-empty only when the id list is empty, so it is added
            // after whatever names were found.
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

            // When the user sees no devices in the group, only the details block is written and an
            // empty cell is returned, so the graph, the details header and the per-device blocks
            // are all skipped.
            if (resourceIdList.size() == 0) {
                maintable.addCell(getPdfPCell(table, white, innerBody, 0.5f));
                maintable.addCell(getDummyTable());
                document.add(maintable);
                return getPdfPCell(new Phrase(""), white, white, 0);
            }

        } else {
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
            long[] resIds = (long[]) request.getAttribute("RESOURCES_FOR_DG");
            // This runs before the graph below is built from the same request.
            ComplianceClientUtil.getInstance().getCompSummaryForMulDevices(request, resIds);

        }

        // The search filter appears only in the rules layout. It spans both columns of the
        // two-column details table.
        if (!isDeviceTab) {
            PdfPTable sfTable = getSearchFilterTable(true);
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

                // A device with no status row gets a "data not available" block and its spacer.
                // The loop then moves to the next device without building status or policy
                // details.
                Row resCompRow = dObj.getRow("NCMResourceCompStatus", resRow);
                if (resCompRow == null) {
                    PdfPCell dataNotAvaCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.DataNotAvailable"), f1), innerBody, repborderl, 0f, 4.0f);
                    resTable1.addCell(dataNotAvaCell);
                    document.add(resTable1);
                    document.add(getDummyTable());
                    continue;
                }
                Timestamp lastCheckTime = (Timestamp) resCompRow.get("LAST_CHECKED_TIME");
                String lastCheckedAt = NCMClientUtil.getInstance().getFormatedDateString(lastCheckTime.getTime());

                String compStatusDisplay = (String) resCompRow.get("COMPLIANCE_STATUS");

                // The status shows green by default; only the exact text "Violation" turns it red.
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
                // The separator is put in front with the normal font, so only the status word
                // itself is coloured.
                statusPh.add(0, new Chunk(" : ", f0));

                PdfPCell rest2c1 = getPdfPCell(new Phrase(" " + I18N.getMsg("jsp.commonstr.ComplianceStatus") + " ", f0), innerBody, repborderl, 0f, 4.0f);
                PdfPCell rest2c2 = getPdfPCell(statusPh, innerBody, repborderl, 0f, 4.0f);
                PdfPCell rest2c3 = getPdfPCell(new Phrase(" " + I18N.getMsg("ncm.ReportPdfUtil.LastCheckRunAt"), f0), innerBody, repborderl, 0f, 4.0f);
                PdfPCell rest2c4 = getPdfPCell(new Phrase(" : " + lastCheckedAt, f0), innerBody, repborderl, 0f, 4.0f);

                // Only the outer cells get side borders, left on the first and right on the last,
                // so the four cells read as one bordered strip.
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

                // Passes this resource's slice of the data, limited to the listed tables, on to
                // the policy and rule details.
                DataObject subDO = dObj.getDataObject(tableList, resRow);
                addDevicePolicyDetails(subDO, tableList1, document, 98, 96, repCrit);

                document.add(getDummyTable()); //Insert a dummy table for spacing...
            }//while ends....

        } else {

            // One cell is shared by every policy table. It spans the last two of the four columns,
            // so the first row is Description, its value, and then blank space over the 20 + 25
            // width.
            PdfPCell emptyCell = getPdfPCell(new Phrase(" ", f0), innerBody, repborderl, 0.5f, 4.0f);
            emptyCell.setColspan(2);
            emptyCell.setBorder(Rectangle.RIGHT);

            Criteria cri = null;

            BackupConfigUtil bCU = new BackupConfigUtil();
            // The policy id filter is built only for groups other than "All Devices Group"; for
            // that group every policy is listed, narrowed only by the search text.
            Long defaultDGId = bCU.getDeviceGroupId("All Devices Group");
            Long[] policyIds = null;

            if (!dgId.equals(defaultDGId)) {
                HashMap map = ComplianceUtil.getInstance().getPolicyNamesAssociatedToDG(dgId);
                if (map != null && map.size() > 0) {
                    policyIds = new Long[map.size()];
                    int i = 0;
                    // The map keys are policy ids as strings. A non-numeric key makes the Long
                    // constructor throw.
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
                // The search text gets a "*" on each side, so "ios" becomes "*ios*". When a group
                // filter exists, the two criteria are joined with AND.
                Criteria searchCri = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_NAME"), "*" + policySearch + "*", 2);
                cri = cri == null ? searchCri : cri.and(searchCri);
            }

            DataObject dobj = ComplianceUtil.getInstance().getAllAvailablePolicies();

            // With no policies at all, this returns before any policy block is written. It returns
            // the same bottom table as the normal end of the method.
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

                // Only ANY_FAILURE gets the "any rule violated" text. Every other value, including
                // an unexpected one, shows the critical-only text.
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
                // Only the second row carries a bottom border, so the borders close the block
                // under the config type and violation criteria.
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

                // The rule status data is fetched again for every policy the loop visits.
                DataObject resRuleStatusDO = ComplianceClientUtil.getInstance().getDataForDGComplianceReportPdf(request);
                insertRulesReportOfPolicy(policyId, ruleSearch, document, request, resRuleStatusDO);

            }
           
        }
        // The same bottom table is returned whether or not any policy block was written.
        return getBottomTable(I18N.getMsg("ncm.etm.NoDGAssociatedPolicy"));
    }

    //To get the report criteria
    private static String getReportingOptions(String selOption, boolean isDeviceTab) throws Exception {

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
     * Builds the user audit details table, which holds the time range and, when both search
     * strings are given, one row for each search column and value.
     */
    public PdfPTable userAuditDetailsTable(String searchColumn, String searchValue, HttpServletRequest request) throws Exception {
        String from_time = (String) request.getAttribute("FROM_TIME");
        String to_time = (String) request.getAttribute("TO_TIME");

        PdfPTable maintable = getPdfPTable(1, 100, 0, 0, 0);
        PdfPCell reportDetailcell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"), flt), innerTableHeader, innerTableHeader, 0f);
        maintable.addCell(reportDetailcell);

        PdfPTable timeDetailsTable = getPdfPTable(3, 100, 0, 0, 0);
        // The narrow middle column holds only the colon. The same widths are reused for the filter
        // table so its columns line up with the time row.
        int[] iw = new int[] {
                20, 2, 78
        };
        timeDetailsTable.setWidths(iw);

        // A single colon cell is added to every row of both tables.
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

            // The search criteria title spans all three columns.
            names_key = getPdfPCell(new Phrase(I18N.getMsg("ncm.useraudit.searchcriteria"), smallTitleFont), innerBody, innerBody, 0f, 3f);
            names_key.setVerticalAlignment(Element.ALIGN_TOP);
            names_key.setColspan(3);

            PdfPCell emptyCell = getPdfPCell(new Phrase(""), repinnertitlebg, innerBody, 0f, 2f);
            emptyCell.setVerticalAlignment(Element.ALIGN_CENTER);
            emptyCell.setColspan(3);
            emptyCell.setFixedHeight(5f);

            filterTable.addCell(names_key);
            // Names and values are paired by index after splitting on commas, so "a,b" with "x,y"
            // gives a→x and b→y. The value list must have at least as many entries as the name
            // list. A comma inside a value shifts every later pair.
            String[] scNames = searchColumn.split(",");
            String[] scValues = searchValue.split(",");

            for (int i = 0; i < scNames.length; i++) {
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

   

}
