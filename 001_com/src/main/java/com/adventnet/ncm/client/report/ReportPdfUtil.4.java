package com.adventnet.ncm.client.report;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.reporting.utils.ReportUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;

/**
 * Writes the startup-versus-running conflict report straight into an iText Document, one block per
 * device. The font and border-colour fields are passed to every cell this class builds.
 */
public class ReportPdfUtil
{

	private Font f0 = null;
	private Font f1 = null;
	private Font flt = null;
	private Color repborder = null;
	private Color repinnertitlebg = null;
	private Color white = new Color(255,255,255);
	private Color innerTableHeader = new Color(8694996);
	private Color innerBody = new Color(13292508);
	private Font smallTitleFont = null;

	/**
	 * Maps the two flags onto one of four message keys. Each combination of authorized and
	 * comments has its own label.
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
	 * Same report as the method below, but with the report header table added to the document
	 * first.
	 */
	public Object getStartupRunningConflictReportTablePdfWithHeader(Document document,
			ViewContext viewCtx) throws Exception
			{
		HttpServletRequest request=viewCtx.getRequest();
		PdfPTable header = (PdfPTable) this.getReportHeaderInfo( document,request);
		document.add(header);
		return getStartupRunningConflictReportTablePdf(document,viewCtx);
			}

	public Object getStartupRunningConflictReportTablePdf(Document document,
			ViewContext viewCtx) throws Exception
			{
		com.lowagie.text.Image imgObj=null;
		HttpServletRequest request=viewCtx.getRequest();
		String rt_name = (String)request.getAttribute("VIEW_TO_BE_LOADED");
		ReportUtils repUtils=ReportUtils.getInstance();
		VersionUtils vUtil=VersionUtils.getInstance();

		Criteria criteria = ReportUtil.getInstance().getResourceCriteriaFromRequest(viewCtx);
		// The resource criteria must carry a Long[] value. An empty array yields no device blocks,
		// only the bottom table with the no-data message.
		Long[] resourceIdArray=(Long[])criteria.getValue();
		document.add(this.getHeaderTable(I18N.getMsg("jsp.report.ReportConstruction.DeviceswithStartup")));

		// Stays set unless at least one device reaches the rendering step below, where it is
		// cleared.
		String nodatamessage = I18N.getMsg("ncm.ReportPdfUtil.ConflictDevicesNotAvailable");

		// Loaded once before the loop. imgPhrase holds this image, so later reassignments of
		// imgObj do not change the device header icon.
		imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif");
		imgObj.scalePercent(70f);

		Phrase imgPhrase = new Phrase(new Chunk(imgObj, 0f,0f));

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

		// All joins are inner joins, so a device appears only if it has a conflict row, a config
		// file, and a max-version row with its version.
		queryImpl.addJoin(new Join ("NCMConfigFile","NCMResourceConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("NCMResourceConfigFile","Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("NCMConfigFile","NCMConfigFileMaxVersion",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN));
		// Joining on MAX_VERSION_ID picks only the latest version of each config file, so the
		// comparison is always latest startup against latest running.
		queryImpl.addJoin(new Join("NCMConfigFileMaxVersion","NCMVersion",new String[]{"MAX_VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("Resources","NCMResourcesConfConflict",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		queryImpl.addJoin(new Join("Resources","NCMResource",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));

		repUtils.joinResourcesWithDeviceTemplate(queryImpl);
		repUtils.getDeviceVendor(queryImpl);
		repUtils.getDevicePersonality(queryImpl);

		// Sorted by resource, then by file, so rows come out grouped per device.
		SortColumn sortColumn=new SortColumn(resourceIdColumn,true);
		queryImpl.addSortColumn(sortColumn);
		sortColumn=new SortColumn(fileIdColumn,true);
		queryImpl.addSortColumn(sortColumn);



		// Base filter: flagged conflicts, restricted to Startup and Running files. Other file
		// types never enter the comparison.
		Criteria cri = new Criteria(new Column("NCMResourcesConfConflict","ISCONFLICT"), new Boolean(true), QueryConstants.EQUAL);
		cri= cri.and(new Criteria(fileTypeColumn, new String[]{"Startup", "Running"}, QueryConstants.IN));

		DataObject dObj;
		boolean containsData = false;
		// One query per resource. The same query object is reused, and its criteria are replaced
		// on each pass.
		for (int i=0;i<resourceIdArray.length;i++)
		{
			Criteria newCri = cri.and(new Criteria(new Column("Resources","RESOURCEID"), resourceIdArray[i], QueryConstants.EQUAL));
			queryImpl.setCriteria(newCri);
			dObj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);

			HashMap diff = new HashMap();

				// A device with no version rows gets no block and does not clear nodatamessage.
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
				// Each device reaching this point is expected to have both a Startup and a Running
				// file row. The version fields below are read from both.
				Row scConfigFileRow = dObj.getRow("NCMConfigFile",scCri);
				Row rcConfigFileRow = dObj.getRow("NCMConfigFile",rcCri);
				// Follows the file row to its max-version row, then to the version row that holds
				// timestamp, author, annotation and contents.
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

				// Startup is the first file and running the second. Both sides use the same
				// personality for parsing.
				diff = vUtil.getDiff(scConfigContents,rcConfigContents,personality,personality);
				diff = vUtil.getContextSpecificDiff(diff,personality);
				// These five vectors are read with the same index j below, so they must stay
				// parallel.
				originalContents = (Vector)diff.get("firstFile");
				modifiedContents=  (Vector)diff.get("secondFile");
				firstDiff=(Vector)diff.get("firstDiff");
				secondDiff=(Vector)diff.get("secondDiff");
				showStatus=(Vector)diff.get("showStatus");
				// Drops the map once the vectors are extracted. The vectors themselves are still
				// in use.
				diff = null;



				PdfPCell spaceCell, t2c1, t2c2, t2c3, t2c4, t4c1,t4c2, t4c3,t4cx,t4cy,t4cz;

				PdfPTable table1 = getPdfPTable(1, 100, 0, 0, 0);
				table1.getDefaultCell().setPadding(25.0f);

				Phrase phrase = new com.lowagie.text.Phrase(" "+hostName,flt);
				// Inserts the device icon at position 0 so it comes before the host name.
				phrase.add(0, imgPhrase);
				PdfPCell innerHeadCell = getPdfPCell(phrase, innerTableHeader, repborder, 0f,4);
				innerHeadCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				innerHeadCell.setNoWrap(true);
				table1.addCell(innerHeadCell);

				// One spacer cell is shared by every six-column row. Its bottom padding is raised
				// to 4 for the device table and reset to 0 before the status table.
				spaceCell = getPdfPCell(new Phrase(" : ", f0), repinnertitlebg, innerBody, 0f,0);

				PdfPTable table2 = getPdfPTable(6, 100, 0, 0, 0);
				// Relative widths, 14+1+35 per half, which sum to 100. The 1 is the narrow " : "
				// column between label and value.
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
				spaceCell.setPaddingBottom(4);

				table2.addCell(t2c1);
				table2.addCell(spaceCell);
				table2.addCell(t2c2);
				table2.addCell(t2c3);
				table2.addCell(spaceCell);
				table2.addCell(t2c4);

				// The six-column details table is nested as a single cell inside the one-column
				// device header table.
				table1.addCell(new PdfPCell(table2));
				spaceCell.setPaddingBottom(0);
				document.add(table1);

				//Heading for the Version Details
				PdfPTable header = getPdfPTable(1,100,0,0,0);
				header.getDefaultCell().setPadding(25.0f);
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
				// At 98% width and centred, this table is slightly inset from the 100% header
				// tables.
				table2=getPdfPTable(6,98,0,0,0);
				int[] t3w =  {14,1,35,14,1,35};
				table2.setWidths(t3w);
				table2.setHorizontalAlignment(Element.ALIGN_CENTER);

				// Each title spans 3 of the 6 columns. The right border on the startup half draws
				// the divider between the two halves.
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
				headcell = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.Annotation"),innerHeaerFont),white,repborder,0f);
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
				// Line-number column of 6, then equal halves of 47 for startup and running,
				// summing to 100.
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

				// Only showStatus entries longer than 2 characters produce a row. Shorter entries
				// are skipped entirely.
				for(int j = 0; j < showStatus.size(); j++)
				{

					Color c1Color = null;
					Color c2Color = null;

					showData = (String)showStatus.get(j);

					if(showData.length() > 2)
					{
						value1 = (String)firstDiff.elementAt(j);
						// Colour comes from the per-line diff marker for each side, so the two
						// cells of one row can be shaded differently.
						c1Color = this.getBackgroundColor(value1);
						value2 = (String)secondDiff.elementAt(j);
						c2Color = this.getBackgroundColor(value2);
						c1content = (String)originalContents.elementAt(j);
						c2content = (String)modifiedContents.elementAt(j);
 						// Numbered from the diff index, not from the rows printed. If j=4 is shown
 						// after skipped rows, it is still labelled 5.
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

		// Receives the not-available message only when no device was rendered. Otherwise it
		// receives an empty string.
		document.add(getBottomTable(nodatamessage));

		// All output has already been written to the document. The caller only gets an empty white
		// cell.
		return getPdfPCell(new Phrase(""), white, white, 0f);


			}

	}
