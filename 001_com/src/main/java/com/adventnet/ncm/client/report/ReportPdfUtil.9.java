package com.adventnet.ncm.client.report;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.compliance.ComplianceClientUtil;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.DefaultCategoryDataset;

/**
 * Builds iText PDF tables for the device compliance and switch-port reports. Layout comes only
 * from column counts, relative widths and the order in which cells are added.
 */
public class ReportPdfUtil {

	private Font f0 = null;

	private Font f1 = null;

	private Font f3 = null;

	private Font flt = null;

	private Color repborderl = null;

	private Color white = new Color(255, 255, 255);

	private Color innerTableHeader = new Color(8694996);

	private Color innerBody = new Color(13292508);

	private Font violationRedFont = FontFactory.getFont("Helvetica", 9f, 1, violationRed);

	private Font violationRedFontF1 = FontFactory.getFont("Helvetica", 10f, 1, violationRed);

	private Font compliantGreenFont = FontFactory.getFont("Helvetica", 9f, 1, compliantGreen);

	private Font compliantGreenFontF1 = FontFactory.getFont("Helvetica", 10f, 1, compliantGreen);
	
	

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
		// Needs the DEVICE_COMP_DATA request attribute. RESOURCE_NAME and the violation counts are
		// turned into display text as they are, so a missing count prints as "null".
		HttpServletRequest request = viewCtx.getRequest();
		String hostName = (String) request.getAttribute("RESOURCE_NAME");
		String repCrit = request.getParameter("REP_CRI");
		// With no REP_CRI parameter the report is described as covering all rules.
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
		// With no compliance data only the title, a not-available message and a spacer are
		// written. The graph and policy details are skipped, and the same blank cell as the normal
		// path is returned.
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

		// These are relative widths for label, value, label, value. Cells must go in as
		// label/value pairs so each row holds two fields.
		int[] iw = { 20, 35, 15, 30 };
		table.setWidths(iw);

		// Only the first status row is read, so one status row per device is expected.
		// COMPLIANCE_STATUS and LAST_CHECKED_TIME must both be non-null.
		Row resCompStatus = dObj.getFirstRow("NCMResourceCompStatus");
		String deviceComplianceStatus = (String) resCompStatus.get("COMPLIANCE_STATUS");
		Timestamp tstamp = (Timestamp) resCompStatus.get("LAST_CHECKED_TIME");
		String lastCheckTime = NCMClientUtil.getInstance().getFormatedDateString(tstamp.getTime());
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
		  new Object[0]), f1),white, white, 0.5f); hostNameCell.setVerticalAlignment(4);
		  hostNameCell.setPaddingRight(0f);
		  
		  PdfPCell hostNameVal = getPdfPCell(hostNamePhrase,white, white, 0.5f); hostNameVal.setPaddingLeft(0f);
		 
		// Creating the status phrase with icons and colour
		PdfPCell compStatusCell = null;
		PdfPCell compStatusVal = null;
		Phrase statusPh = null;

		// Only the exact string "Violation" switches to the red font and violation icon. Any other
		// status is drawn green with the compliant icon.
		String imageName = "compliant_ico.gif"; // default
		// compliant
		// icon.
		Font statusFont = compliantGreenFontF1;
		if (deviceComplianceStatus.equals("Violation")) {
			statusFont = violationRedFontF1;
			imageName = "violation_ico.gif";
		}
		imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME + "/webapps/ncm/images/" + imageName);
		imgObj.scalePercent(70f);
		statusPh = new Phrase(" " + deviceComplianceStatus, statusFont);
		chunk = new Chunk(imgObj, 0, 0);
		// Each insert goes at index 0, so the second one lands in front. The result reads ": ",
		// then the icon, then " Violation".
		statusPh.add(0, chunk);
		statusPh.add(0, new Chunk(": ", f0));
		compStatusCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ComplianceStatus", new Object[0]), f1), white,
				white, 0.5f);
		compStatusCell.setVerticalAlignment(4);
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

		// The add order fixes the grid. Host name and compliance status share the first row, last
		// check time and criteria the second.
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
		// The summary table is written before the graph and policy details so it appears first on
		// the page.
		document.add(maintable);

		// Adding graph
		document.add((Element) getDeviceComplianceReportGraph(document, request));

		// Adding compliance details header
		document.add(getDummyTable());
		document.add(getHeaderTable(I18N.getMsg("ncm.ReportPdfUtil.ComplianceDetails", new Object[0])));

		DataObject policyDObj = ComplianceClientUtil.getInstance().getDataForDeviceComplianceReportPdf(request);

		// Get compliance rules details
		ArrayList tableList = new ArrayList();
		// Only rows from these tables go into each policy's sub-DataObject for the details
		// section.
		tableList.add("NCMResourcePolicyMap");
		tableList.add("NCMResourceRGroupMap");
		tableList.add("NCMResourceRuleMap");
		tableList.add("NCMCompRuleGroup");
		tableList.add("NCMComplianceRule");
		addDevicePolicyDetails(policyDObj, tableList, document, 100, 98, repCrit);

		return getPdfPCell(new Phrase(""), white, white, 0.0f);

	}



	/**
	 * For each policy mapped to the device this writes a header row, a four-column summary table,
	 * that policy's rule details and a spacer.
	 */
	private void addDevicePolicyDetails(DataObject policyDObj, ArrayList tableList, Document document, int policyTabWidth, int detailsTabWidth,String repCrit) throws Exception{

		// This one cell is shared across every policy and used twice per summary table. With
		// colspan 2 it fills the right half of the Description and Compliance Status rows.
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
			// Every value other than ANY_FAILURE is shown as the critical-only criterion.
			if (compCri.equals("ANY_FAILURE")) {
				compCri = I18N.getMsg("ncm.ReportPdfUtil.AnyRuleIsViolated", new Object[0]);
			} else {
				compCri = I18N.getMsg("ncm.ReportPdfUtil.OnlyIfACritical", new Object[0]);
			}
			Font statusFont = compliantGreenFont;
			// Unboxing requires COMPLIANCE_STATUS to be non-null; false selects the red Violations
			// text.
			boolean compStatus = (Boolean) policyRow.get("COMPLIANCE_STATUS");
			String compStatusDisplay = I18N.getMsg("jsp.commonstr.Compliant", new Object[0]);
			if (!compStatus) {
				compStatusDisplay = I18N.getMsg("jsp.commonstr.Violations", new Object[0]);
				statusFont = violationRedFont;
			}
			String vioCount = I18N.getMsg("jsp.commonstr.Critical", new Object[0]) + "- " + policyRow.get("CRITICAL_COUNT") + " "
					+ I18N.getMsg("jsp.commonstr.Major", new Object[0]) + "- " + policyRow.get("MAJOR_COUNT") + " " + I18N.getMsg("jsp.commonstr.Warning", new Object[0])
					+ "- " + policyRow.get("WARNING_COUNT");
			// A missing SUCCESS_COUNT prints as "null".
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
			// Relative column widths. Each row is label, value, label, value, or label, value and
			// the two-column spacer.
			int[] t2w = { 20, 35, 20, 25 };
			table2.setWidths(t2w);
			table2.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			Phrase statusPh = new Phrase(compStatusDisplay, statusFont);
			// Inserted in front so the separator comes before the status text, matching the other
			// value cells.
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

			// The sequence fills four rows of four columns: c1, c2, spacer | c3 to c6 | c7, c8,
			// spacer | c9 to c12. Reordering shifts every cell after the change.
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
			// Limits the related rows to those linked to this policy row, within the tables in
			// tableList.
			DataObject subDO = policyDObj.getDataObject(tableList, policyRow);
			addComplianceDetails(subDO, document, detailsTabWidth,repCrit);
			// Spacer keeps consecutive policies visually apart.
			document.add(getDummyTable());
		}
	
	}

	/**
	 * Builds the device spm report graph.
	 *
	 * @return the object
	 */
	private Object getDeviceSPMReportGraph(Document document, HttpServletRequest request) throws Exception {
		// A missing or non-numeric RESOURCEID throws NumberFormatException before anything is
		// drawn.
		Long resourceId = new Long(request.getParameter("RESOURCEID"));
		Row summaryRow = new Row("NCMSwitchPortSummary");
		summaryRow.set("RESOURCEID", resourceId);
		DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get("NCMSwitchPortSummary", summaryRow);
		// findRow returns null when the device has no summary row. All counts then stay 0 and the
		// chart shows empty bars.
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

		// Each value uses its own name as both series and category. Every bar therefore gets its
		// own colour and legend entry.
		data.addValue(usedPort, "Used Port", "Used Port");
		data.addValue(availblePort, "Available Port", "Available Port");
		data.addValue(transientPort, "Transient Port", "Transient Port");

		if (data != null) {
			chart = ChartFactory.createBarChart3D(null, "", I18N.getMsg("ncm.ReportPdfUtil.PortCount", new Object[0]), data,
					PlotOrientation.VERTICAL, true, true, false);

			PdfPTable table1 = new PdfPTable(2);
			// Equal halves: the counts legend on the left and the chart on the right.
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
			// Columns are icon, label, colon and value. The total row uses an empty icon cell so
			// its label lines up with the rows below.
			innerTable.setWidths(new int[] { 5, 65, 5, 25 });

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
			util.processSwitchportBarChart(chart, null);

			// The chart is rendered at 370x180 pixels and then scaled to 70%, about 259x126 points
			// in the cell.
			Image img = chart.createBufferedImage(370, 180);
			imgObj = com.lowagie.text.Image.getInstance(img, Color.WHITE);
			imgObj.scalePercent(70f);
			chunk = new Chunk(imgObj, 0, 0);

			cell = getPdfPCell(new Phrase(chunk), Color.WHITE, innerBody, 0.5f);
			// Zero is Element.ALIGN_LEFT.
			cell.setHorizontalAlignment(0);
			cell.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);
			table1.addCell(cell);

			return table1;

		}

		return new Paragraph(I18N.getMsg("ncm.ReportPdfUtil.SwitchPortDataNotAvailable", new Object[0]));

	}
}
