package com.adventnet.ncm.client.report;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.compliance.ComplianceClientUtil;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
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
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.DefaultPieDataset;

/**
 * Builds the PDF body of the policy compliance report, using iText tables and a JFreeChart pie
 * chart.
 */
public class ReportPdfUtil {
	private Font f0 = null;
	private Font f1 = null;
	private Font flt = null;

	private Color repborderl = null; // table merged border column color

	/**
	 * Colors are built from packed 0xRRGGBB integers; the font style argument 1 is bold and 0 is
	 * plain.
	 */
	private Font compDetailsHeaderFont = FontFactory.getFont("Helvetica", 10.0f, 1, new Color(15885602));
	private Color compliantGreen = new Color(6864465);
	private Color violationRed = new Color(16727871);
	private Color white = new Color(255, 255, 255);

	private Color innerTableHeader = new Color(8694996);
	private Color innerBody = new Color(13292508);

	/**
	 * Returns a two-column PdfPTable (legend with counts on the left, pie chart on the right), or
	 * a Paragraph when there is no dataset, so callers must cast the result to Element.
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

			// The dataset keys are localized labels, so they must match the labels used when the
			// dataset was built, and all three must be present. Each value is truncated to int, so
			// 3.9 shows as 3.
			int compliant = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Compliant"))).intValue();
			int violation = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Violation"))).intValue();
			int dataNotAva = ((Double) data.getValue(I18N.getMsg("ncm.Util.GraphUtil.Data_Not_Available"))).intValue();

			PdfPTable innerTable = new PdfPTable(4);
			// The relative widths give the icon, label, colon and count columns; each group of
			// four addCell calls below fills exactly one row.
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
			// The legend cell draws only its bottom and left edges and the chart cell only its
			// bottom and right edges, so together they close the box under the header row.
			cell.setBorder(Rectangle.BOTTOM | Rectangle.LEFT);
			table.addCell(cell);

			HashMap dataMap = new HashMap();
			dataMap.put("PIEDATASET", data);

			GraphUtil util = new GraphUtil();
			// The chart is styled before it is rendered, because createBufferedImage captures its
			// state at that moment.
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

	private Font violationRedFont = FontFactory.getFont("Helvetica", 9.0f, 1, violationRed);
	private Font violationRedFontF1 = FontFactory.getFont("Helvetica", 10.0f, 1, violationRed);
	private Font compliantGreenFont = FontFactory.getFont("Helvetica", 9.0f, 1, compliantGreen);
	private Font compliantGreenFontF1 = FontFactory.getFont("Helvetica", 10.0f, 1, compliantGreen);
	private Font compliantGreenFontF2 = FontFactory.getFont("Helvetica", 10.0f, 0, compliantGreen);

	/**
	 * Writes the report details table, the compliance graph, and then either the rule details
	 * (rules tab) or one block per device. In every path it returns an empty borderless cell.
	 */
	public Object getPolicyComplianceReportPdf(ServletContext sc,
			ViewContext viewCtx, Object parent, Document document,
			PdfWriter pdfWriter, PDFTheme theme, String boxType,
			HttpServletRequest request) throws Exception {
		String repCrit = request.getParameter("REP_CRI");
		String selectedTab = request.getParameter("SELECTED_TAB");
		// Any SELECTED_TAB other than "RULES_TAB", including a missing one, is treated as the
		// device tab.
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
		int columnWidths[] = { 20, 20, 20, 40 };
		table.setWidths(columnWidths);

		// The POLICY_ROW request attribute must be set, and its COMPLIANCE_CRITERIA must not be
		// null. Any value other than ANY_FAILURE is shown with the critical-only wording.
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
		// Both inserts go to index 0, so the second one lands before the first. The final order is
		// ": ", then the icon, then " " plus the policy name.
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

		// Eight cells in a four-column table make two full rows of label/value pairs.
		table.addCell(policyNameCell);
		table.addCell(policyNameVal);
		table.addCell(descrCell);
		table.addCell(descrVal);
		table.addCell(configTypeCell);
		table.addCell(configTypeVal);
		table.addCell(repCritCell);
		table.addCell(repCritVal);

		if (!isDeviceTab) {
			PdfPTable sfTable = getSearchFilterTable(false);
			PdfPCell filterTableCell = getPdfPCell(sfTable, white, innerBody,
					0.5f);
			filterTableCell.setPadding(7f);
			filterTableCell.setBorder(Rectangle.NO_BORDER);
			// The filter table spans all four columns, so it takes a full row of its own.
			filterTableCell.setColspan(4);
			table.addCell(filterTableCell);
		}

		maintable.addCell(getPdfPCell(table, white, innerBody, 0.5f));

		maintable.addCell(getDummyTable());
		document.add(maintable);
		// The graph is added after the details table, so it always appears directly below it.
		document.add((Element) getPolicyComplianceReportGraph(document, request));

		if (!isDeviceTab) {
			document.add(getDummyTable());
			document.add(getHeaderTable(I18N.getMsg("jsp.commonstr.PolicyComplianceDetails")));
			String policyIdString = request.getParameter("COMPPOLICY_ID");
			if (policyIdString == null) {
				// By this point the header has already been written, so a missing COMPPOLICY_ID
				// leaves a header with no rule details.
				return getPdfPCell(new Phrase(""), white, white, 0.0f);
			}
			// A non-numeric COMPPOLICY_ID throws NumberFormatException here.
			long policyId = Long.valueOf(policyIdString);
			DataObject resRuleStausDO = ComplianceClientUtil.getInstance()
					.getDataForPolicyComplianceReportPdf(request);
			String ruleSearch = ComplianceUtil.policyReportRuleSearch;
			insertRulesReportOfPolicy(policyId, ruleSearch, document, request,
					resRuleStausDO);
			return getPdfPCell(new Phrase(""), white, white, 0.0f);
		}

		DataObject dObj = ComplianceClientUtil.getInstance()
				.getDataForPolicyComplianceReportPdf(request);

		// The "Compliance Details" header is written only when there is at least one row to show
		// under it.
		if (!dObj.isEmpty()) {
			document.add(getDummyTable());
			document.add(getHeaderTable(I18N.getMsg("ncm.ReportPdfUtil.ComplianceDetails")));
		}

		// These tables are pulled into a sub-DataObject per device, keyed by that device's policy
		// map row.
		ArrayList tableList = new ArrayList();
		tableList.add("NCMResourcePolicyMap");
		tableList.add("NCMResourceRGroupMap");
		tableList.add("NCMResourceRuleMap");
		tableList.add("NCMCompRuleGroup");
		tableList.add("NCMComplianceRule");

		Iterator resRows = dObj.getRows("Resources");
		while (resRows.hasNext()) {
			Row resRow = (Row) resRows.next();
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
			// A device with no compliance status row gets a "data not available" line and skips
			// the details that need LAST_CHECKED_TIME and the counts.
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
			// COMPLIANCE_STATUS is unboxed, so it must be non-null. False selects the violation
			// text and the red font.
			boolean compStatus = (Boolean) resPolicyRow
					.get("COMPLIANCE_STATUS");
			String compStatusDisplay = I18N.getMsg("jsp.commonstr.Compliant");
			if (!compStatus) {
				compStatusDisplay = I18N.getMsg("jsp.commonstr.Violations");
				statusFont = violationRedFont;
			}

			// This yields text such as "Critical- 2 Major- 0 Warning- 1", with the labels
			// localized.
			String vioCount = I18N.getMsg("jsp.commonstr.Critical")+ "- "
					+ resPolicyRow.get("CRITICAL_COUNT") + " "
					+ I18N.getMsg("jsp.commonstr.Major")+ "- " + resPolicyRow.get("MAJOR_COUNT") + " "
					+ I18N.getMsg("jsp.commonstr.Warning")+ "- "
					+ resPolicyRow.get("WARNING_COUNT");
			// Concatenation turns a null SUCCESS_COUNT into the text "null".
			String succCount = resPolicyRow.get("SUCCESS_COUNT") + "";

			PdfPTable table2 = getPdfPTable(4, 100, 0, 0, Rectangle.NO_BORDER);
			int widths2[] = { 20, 35, 20, 25 };
			table2.setWidths(widths2);
			table2.setHorizontalAlignment(Rectangle.ALIGN_CENTER);

			Phrase statusPh = new Phrase(compStatusDisplay, statusFont);

			// Inserting at index 0 puts " : " in the normal font before the colored status word.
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
			// Left borders on the first-column cells and right borders on the fourth-column cells
			// outline the block's sides.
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

			addComplianceDetails(subDO, document, 98, repCrit);

			document.add(getDummyTable());
		}
		return getPdfPCell(new Phrase(""), white, white, 0.0f);
	}

}
