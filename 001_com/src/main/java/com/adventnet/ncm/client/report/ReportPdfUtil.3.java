package com.adventnet.ncm.client.report;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.reporting.utils.ReportUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class ReportPdfUtil
{
	private Logger logger = Logger.getLogger(ReportPdfUtil.class.getName());
	private Font f0 = null;
	private Font f1 = null;
	private Font flt = null;

	private Color repborder = null;
	private Color repinnertitlebg = null;
	private Color white       = new Color(255,255,255);
	
	private Color innerTableHeader = new Color(0x84acd4);
	private Color innerBody        = new Color(0xcad3dc);
	
	private Font whiteFont = null;
	private Font smallTitleFont = null;

	/**
	 * This is read once per instance and later compared case-sensitively with "mysql" to decide
	 * whether version streams are reset.
	 */
	private String usedDB = PersistenceInitializer.getConfigurationValue("DBName");
	
	/**
	 * Writes one section per resource and per consecutive version pair of each of its config
	 * files, covering device details, version details and an optional line diff, then a closing
	 * table.
	 */
	public Object getConfigChangesReportTablePdf(Document document,ViewContext viewCtx) throws Exception
	{
		long startTime = System.currentTimeMillis();
		long timeTaken = 0;
		
		HttpServletRequest request = viewCtx.getRequest(); 

		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

		String rt_name = (String) request.getAttribute("VIEW_TO_BE_LOADED");
		ReportUtil reportUtil = ReportUtil.getInstance();
		Properties prop = reportUtil.getConfigFileTableProperties();
		
		Criteria resourceCriteria = reportUtil.getResourceCriteriaFromRequest(viewCtx);
		Criteria timeCriteria = reportUtil.getTimeCriteriaFromRequest(viewCtx,prop);

		// A missing attribute is treated as false and gives the default heading. Only an explicit
		// true selects the change-trend heading.
		Boolean fromConflictPDF = (Boolean)request.getAttribute( "FROM_CONFLICT_PDF" );	
		if (fromConflictPDF != null && fromConflictPDF) {
			document.add(this.getHeaderTable(I18N.getMsg("jsp.report.ReportConstruction.ConfigurationChangeTrendDetails")));
		}
		else {
			document.add(this.getHeaderTable(I18N.getMsg("jsp.report.ReportConstruction.DevicesWithConfig")));
		}

		com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif");
		img.scalePercent(70f);
		// One icon phrase is built once and put in front of every device header phrase.
		Phrase imgPhrase = new Phrase(new Chunk(img ,0f ,0f));	
		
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

		queryImpl.addJoin(new Join("NCMVersion","NCMConfigFileVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},2));
  		queryImpl.addJoin(new Join("NCMConfigFileVersion","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},2));
  		queryImpl.addJoin(new Join("NCMConfigFileVersion","NCMResourceConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},2));
	 	
		queryImpl.addJoin(new Join("NCMResourceConfigFile","Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},2));
		queryImpl.addJoin(new Join("Resources","NCMResource",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},2));

		ReportUtils reportUtils = ReportUtils.getInstance();
		VersionUtils.getInstance();
		reportUtils.getResourceIpAddress(queryImpl);
		reportUtils.joinResourcesWithDeviceTemplate(queryImpl);
		reportUtils.getDevicePersonality(queryImpl);
		reportUtils.getDeviceVendor(queryImpl);
	
		// The sort order is resource ascending, then file ascending, then version number
		// descending. Each file's versions therefore arrive newest first, which is what the
		// MAX_VER_ROW reuse relies on.
		SortColumn sortColumn = new SortColumn(resourceColumn,true);
		queryImpl.addSortColumn(sortColumn);
		sortColumn = new SortColumn(fileIdColumn,true);
		queryImpl.addSortColumn(sortColumn);
		sortColumn = new SortColumn(versionNoColumn,false);
		queryImpl.addSortColumn(sortColumn);

		// The resource criteria value must be a Long[]. The report runs one query per resource, so
		// an empty array writes no device sections.
		Long[] resourceIdArray = (Long[])(Long[])resourceCriteria.getValue();
		
		List list = new ArrayList();
		list.add("NCMVersion");
		list.add("NCMConfigFileVersion");
		list.add("NCMConfigFile");
		
		boolean containsData = false;
		
		for (int i=0 ; i<resourceIdArray.length ; i++)
		{
			Criteria newReportCriteria = new Criteria(new Column("Resources","RESOURCEID"),resourceIdArray[i],QueryConstants.EQUAL);
			// Each pass replaces the criteria on the shared query with this resource's id ANDed
			// with the time criteria. Setting it rather than adding it keeps earlier resources
			// from leaking into later passes.
			newReportCriteria = newReportCriteria.and(timeCriteria);
		
			queryImpl.setCriteria(newReportCriteria);
			
			long startTime1 = System.currentTimeMillis();

			DataObject dObj = persistence.get(queryImpl);

			timeTaken = System.currentTimeMillis() - startTime1;
			// Per-resource query time is logged only at FINEST.
			logger.log(Level.FINEST, "Time taken to fetch version info for the resourceid="+resourceIdArray[i]+" is "+timeTaken+" ms");
			
			HashMap versionContentMap = new HashMap();
			
			if (dObj.containsTable("NCMVersion"))
			{
				// Each query covers a single resource, so the first value of each table describes
				// this device for every version row below.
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
					// Version 1 has no predecessor to compare against, so it never starts a pair.
					if(versionNo==1)
					{
						continue;
					}
					
					// Earlier rows are sorted newest first, so the previous version fetched for
					// one pair is often the next row here. When its VERSION_ID matches the row
					// cached under MAX_VER_ROW, that row is reused instead of fetched again. The
					// cache is filled only on mysql, right after its stream is reset.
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
						// The report query selects only VERSION_ID and VERSION_NO from NCMVersion.
						// The full row is fetched here because CHANGE_TYPE, TIMESTAMP,
						// FILE_CONTENTS and the approval columns are read below.
						maxVerRow = persistence.get("NCMVersion", maxVerRow).getRow("NCMVersion");
					}	
					String newVersion = versionNo+"";
					String prevVersion = (versionNo-1)+"";
					// This limits the result to the NCMVersion, NCMConfigFileVersion and
					// NCMConfigFile rows linked to this version, so the first NCMConfigFile row is
					// this version's own file.
					DataObject subDO = dObj.getDataObject(list,maxVerRow);
					Row configFileRow = subDO.getFirstRow("NCMConfigFile");
					Object fileID = configFileRow.get("FILE_ID");

					//construct the query to get the min version;
					SelectQuery sq = new SelectQueryImpl(new com.adventnet.ds.query.Table("NCMVersion"));
					sq.addSelectColumn(new Column("NCMVersion","*"));
					sq.addJoin(new Join("NCMVersion","NCMConfigFileVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},2));
					// The pair is always consecutive versions of the same FILE_ID, for example
					// version 5 against version 4. If that previous version is absent, the pair is
					// skipped and nothing is written for it.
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

					// A CHANGE_TYPE of 0 counts as authorized. Any other value gets the
					// unauthorized label and icon.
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
					byte[] modContents = VersionUtils.getByteArrayFromStream(inputStream);
					// On mysql the stream is reset after reading, so a row kept in
					// versionContentMap can be read again when it becomes the newer side of the
					// next pair.
					if(usedDB.equals("mysql")){
						inputStream.reset();
					}
					// This is set only once a version pair has actually been found. If no resource
					// yields a pair, the closing table shows the no-data message instead.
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
						versionContentMap.put( "MAX_VER_ROW",minVerRow );
					}

					// Both sides are diffed with the same device type. The vectors below are read
					// by the same index j, so they are expected to be equal in length to
					// showStatus.
					HashMap diff = VersionUtils.getDiff(orgContents,modContents,deviceType,deviceType);
					diff = VersionUtils.getContextSpecificDiff(diff,deviceType);
					Vector originalContents = (Vector) diff.get("firstFile");
					Vector modifiedContents = (Vector) diff.get("secondFile");
					// firstDiff and secondDiff hold per-line markers that getBackgroundColor turns
					// into the cell color for each side.
					Vector firstDiff = (Vector) diff.get("firstDiff");
					Vector secondDiff = (Vector) diff.get("secondDiff");
					Vector showStatus = (Vector) diff.get("showStatus");
				
					PdfPCell spaceCell = this.getPdfPCell(new Phrase(" : ",f0),repinnertitlebg,innerBody,0f,0f);
					PdfPTable table = this.getPdfPTable(2,100,0,0,0);
					// The device name header takes 75 parts and the authorization badge 25.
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
					innerHeadCell = new PdfPCell(imgTable);
					innerHeadCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					innerHeadCell.setBackgroundColor(innerTableHeader);
					table.addCell(innerHeadCell);

					//DEVICE DETAILS
					PdfPTable table2 = this.getPdfPTable(6,100,0,0,0);
					// These are relative widths for two label, separator and value triples, so
					// device type and vendor share one row, and model and config type the next.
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
					// Padding changes made after addCell do not alter cells already added, because
					// addCell copies the cell. The 4f bottom padding applies only from this point
					// in the row onward.
					table2.addCell(spaceCell);spaceCell.setPaddingBottom(4f);table2.addCell(t2c4);table2.addCell(t2c5);table2.addCell(spaceCell);
					table2.addCell(t2c6);table2.addCell(t2c7);table2.addCell(spaceCell);table2.addCell(t2c8);
					
					PdfPCell cell = new PdfPCell(table2);
					cell.setColspan(2);
					table.addCell(cell);
			
					document.add(table);
					// Reset the shared separator cell so table3 starts with zero bottom padding.
					spaceCell.setPaddingBottom(0f);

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
					headcell.setVerticalAlignment(4);				
					// An empty cell is added as a second row beneath the section title.
					header.addCell(this.getPdfPCell(new Phrase("",f0),white,repborder,0f));
					document.add(header);

					PdfPTable table3 = this.getPdfPTable(6,98,0,0,0);
					// The two halves are 16+1+33 each, summing to 100 relative units, with
					// old-version details on the left and new on the right.
					int t3w[]={16,1,33,16,1,33};
					table3.setWidths(t3w);
					table3.setHorizontalAlignment(Element.ALIGN_CENTER);
		
					PdfPCell t3c1 = this.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Version-")+prevVersion,this.smallTitleFont),innerBody,innerBody,0.5f,5f);
					// Each half spans three columns (label, separator, value). The right border on
					// the old-version half divides the old and new columns.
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
					// An authorized version whose approver is the literal "Not Available" is shown
					// as approved by the system label. The same rule applies to the new version
					// below.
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
					// The comments fall back in order: the stored comment, then the
					// system-comments label for authorized versions, then the not-available label.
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
					document.add(this.getDummyTable());
					document.add(this.getDummyTable());
					
					// The diff section is written only when the system property is unset. Any
					// value, even an empty one, suppresses it.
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
						headcell.setVerticalAlignment(4);				
						header.addCell(this.getPdfPCell(new Phrase("",this.smallTitleFont),white,repborder,0f));
						document.add(header);
					
						PdfPTable table4 = this.getPdfPTable(3,98,0,0,0);
						// Line-number column 6, then 47 each for the old and new contents.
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
						for(int j=0;j<showStatus.size();j++)
						{
							
							showData = (String)showStatus.get(j);
							// Only diff entries whose status string is longer than two characters
							// get a row. Others are left out, but the line number still comes from
							// the index, so a shown row at index 9 reads 10.
							if(showData.length()>2)
							{
								String value1 = (String) firstDiff.elementAt(j);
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

		// When data was written, the closing table gets an empty message.
		String nodatamessage = containsData ? "":I18N.getMsg("ncm.ReportPdfUtil.DevicesWithConfiguration");
		document.add(getBottomTable(nodatamessage));		
		
		timeTaken = System.currentTimeMillis() - startTime;
		logger.log(Level.FINEST, "Time taken to create ConfigChangesReport PDF is "+timeTaken+" ms");
		
		// All content has already been added to the document. The returned blank cell only
		// satisfies the Object return type.
		return this.getPdfPCell(new Phrase(""),white,white,0f);		
	}
	
}
