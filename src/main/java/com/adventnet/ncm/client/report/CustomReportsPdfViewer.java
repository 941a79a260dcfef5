/*
 * Renders a custom device report into an iText PDF document for the client view framework. getView
 * finds the report's columns, device type and resource criteria, then runs one select query whose
 * rows all land in a single DataObject. From that DataObject it writes a report-details box, a
 * device-group box for the DEVICE_GROUP option, and one section per resource with the chosen
 * columns two to a row. getTableNameOfColumn fills colDisplayNameMap as a side effect, and the
 * column loop reads that map right after each call, so the two must stay in that order.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.pdf.PDFView;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class CustomReportsPdfViewer extends PDFView
{
	
	/**
	 * Column name to display name, cleared at the start of each getView and filled only by
	 * getTableNameOfColumn, one entry per column it resolves.
	 */
	public HashMap colDisplayNameMap = new HashMap();
	/**
	 * Rebuilt on every getView call; it keeps the last query built by this instance.
	 */
	private SelectQuery sq = null;
	
	 public static Logger logger = Logger.getLogger(CustomReportsPdfViewer.class.getName());

	/**
	 * Everything is written straight into the document; the returned cell holds only an empty
	 * phrase. Any exception, from a missing request parameter to a failed cast of the theme, is
	 * caught, logged at FINEST, and turned into a null return, possibly after part of the report
	 * has been written.
	 */
	public Element getView(ServletContext sc, ViewContext viewContext, Object parent, Document document, PdfWriter pdfWriter, PDFTheme theme, String boxType)
        throws Exception
    {
		          
        try
        {
            PdfPCell cy = null;
            PdfPCell cx = null;
            PdfPCell cz = null;
            String reportOption = "";
            long[] resArray = null;

            HttpServletRequest request = viewContext.getRequest();

            String viewName = null;
            boolean isSavedReport;
			CustomReportUtil customReportUtil = CustomReportUtil.getInstance();			
			String columns = null;
            String personalityName = null;
            Criteria resourceCri = (Criteria)null;
            
            viewName = viewContext.getModel().getViewName();
            // Views named with this prefix are built on the fly; every other name is treated as a
            // saved report in NCMCustomReports.
            if(viewName.startsWith("NCM_DEVICE_EXPERT_CUSTOMREPORTS_"))
            {
                isSavedReport = false;
            }
            else
            {
                isSavedReport = true;
            }
            
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            Long queryID = null;
                        
            String reportOptionDisplay = " ";
            String dgName = " ";
			columns = CustomReportUtil.getInstance().getColumnsFromACColumnConfiguration(viewName);
			personalityName = CustomReportUtil.getInstance().getPersonalityFromSelectQuery(viewName);
			Long personalityId = customReportUtil.getPersonalityIdOfTable(personalityName);
			// From here on personalityName holds the device type id as a string, which is what
			// getTableNameForPersonality is given below.
			personalityName = String.valueOf(personalityId);
            String personalityDisplayName = customReportUtil.getDisplayNameOfPersonality(personalityId); 
			if(isSavedReport)
            {                
                Long viewNameno = viewContext.getModel().getViewNameNo();
                // The saved report is found through the view's numeric id, and its stored resource
                // ids become an IN criteria on Resources.
                Criteria customReportCriteria = new Criteria(new Column("NCMCustomReports", "VIEWNAME_NO"), viewNameno, QueryConstants.EQUAL);
                DataObject customReportsDO = persistence.get("NCMCustomReports", customReportCriteria);
                Long reportId = (Long)customReportsDO.getFirstValue("NCMCustomReports", "CUSTOMREPORTID");
				
                reportOption = customReportUtil.getReportOption(reportId);
				// resArray is filled only on this path; the unsaved path leaves it null, which
				// later makes the list of unselected devices empty.
				resArray = CustomReportUtil.getInstance().getResourceIdsOfSavedCR(reportId);
                resourceCri = new Criteria(new Column("Resources", "RESOURCEID"), resArray, QueryConstants.IN);
                if(reportOption.equals("DEVICE_GROUP"))
                {
                    Long dgId = customReportUtil.getDGIdOfCustomReport(reportId);
                    dgName = NCMClientUtil.getInstance().getDeviceGroupName(dgId);
                }
            }
            else
            {
                Column col = new Column("CustomViewConfiguration", "CVNAME");
                Criteria cr = new Criteria(col, viewName, QueryConstants.EQUAL);
                DataObject dobjSqId = persistence.get("CustomViewConfiguration", cr);
                // For an unsaved view the resource criteria are taken from the select query stored
                // for this custom view.
                queryID  = (Long) dobjSqId.getValue("CustomViewConfiguration", "QUERYID", cr);           
                SelectQuery sel = QueryUtil.getSelectQuery(queryID);          
                resourceCri = sel.getCriteria();
				// The request must carry REPORTOPTION, and DG_ID as a number when the option is
				// DEVICE_GROUP; otherwise the call fails and the outer handler returns null.
				reportOption = request.getParameter("REPORTOPTION");
				if(reportOption.equals("DEVICE_GROUP"))
				{
					Long dgId = new Long(request.getParameter("DG_ID"));					
					dgName = NCMClientUtil.getInstance().getDeviceGroupName(dgId);
				}
            }
            // Any option other than DEVICE_GROUP is shown as specific devices.
            reportOptionDisplay = (reportOption.equals("DEVICE_GROUP")) ? I18N.getMsg("ncm.customreports.devicegroup") : I18N.getMsg("ncm.customreports.specificdevices");
		    ArrayList columnsList = (ArrayList)CustomReportUtil.getAsList(columns.split(","));
			// The resource name is left out of the data columns because each device section
			// already shows it in its heading.
			if(columnsList.contains("RESOURCENAME"))
			{
				columnsList.remove("RESOURCENAME");
			}
			// Null for a device type without a table of its own: its devices are then read from
			// the fixed tables alone.
			String personality = CustomReportUtil.getTableNameForPersonality(personalityName);
            colDisplayNameMap.clear();
            ReportPdfUtil reportPdfUtil = new ReportPdfUtil();
            // The order matters: getTableNameOfColumn checks these tables in turn and takes the
            // first one that has the column, so the fixed tables win over the device type table,
            // added last.
            ArrayList allTables = new ArrayList();
            allTables.add("Resources");
            allTables.add("NCMResource");
            allTables.add("NEDetails");
            allTables.add("NCMResourceCustomColumn");
            allTables.add("IPv4Address");
            if(personality != null)
            {
                allTables.add(personality);
            }
            // NCMResource is the base table; each join below is keyed on its RESOURCEID.
            sq = new SelectQueryImpl(new Table("NCMResource"));
            sq.addSelectColumn(new Column("NCMResource", "*"));
            sq.addSelectColumn(new Column("NEDetails","*"));
            sq.addSelectColumn(new Column("Resources", "RESOURCEID"));
            sq.addSelectColumn(new Column("Resources", "RESOURCENAME"));
            sq.addSelectColumn(new Column("NCMResourceCustomColumn", "*"));
            sq.addSelectColumn(new Column("NEComponent", "*"));
            sq.addSelectColumn(new Column("NEInterface", "*"));
            sq.addSelectColumn(new Column("IPv4Address", "ADDRESSID"));
            sq.addSelectColumn(new Column("IPv4Address", "ADDRESS"));
			sq.addSelectColumn(new Column("NCMOperationStateHolder", "RESOURCEID")); 
            sq.addSelectColumn(new Column("NCMOperationStateHolder","LASTBACKUPOPERATIONTIME")); 
            sq.addSortColumn(new SortColumn("Resources", "RESOURCENAME", true));
            
            Join join;
            if(personality != null)
            {
                sq.addSelectColumn(new Column(personality, "*"));
                // An inner join, so only resources that have a row in the device type table come
                // back.
                join = new Join("NCMResource", personality, new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN);
                sq.addJoin(join);
            }

            // Left joins keep a resource even when it has no details, backup state or custom
            // column row; those values then show as the NA text or as not backed up.
            join = new Join("NCMResource", "NEDetails", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
            sq.addJoin(join);

			join = new Join("NCMResource", "NCMOperationStateHolder", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
            sq.addJoin(join);

            join = new Join("NCMResource", "NCMResourceCustomColumn", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
            sq.addJoin(join);

            // Inner join: a resource without a Resources row is dropped, and every loop below
            // expects that row to exist for its name.
            join = new Join("NCMResource", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN);
            sq.addJoin(join);

            // NEComponent links to the resource through NETWORKELEMENTID, and NEInterface and
            // IPv4Address hang off it in turn; getIpAddress walks this same chain inside the
            // DataObject.
            join = new Join("NCMResource", "NEComponent", new String[] {"RESOURCEID"}, new String[] {"NETWORKELEMENTID"}, Join.LEFT_JOIN);
            sq.addJoin(join);

            join = new Join("NEComponent", "NEInterface", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
            sq.addJoin(join);

            join = new Join("NEInterface", "IPv4Address", new String[] {"NEINTERFACEADDRESSID"}, new String[] {"ADDRESSID"}, Join.LEFT_JOIN);
            sq.addJoin(join);

			sq.setCriteria(resourceCri);
			

            DataObject dobj = persistence.get(sq);

			
			// Names come from rows of the personality table (of NCMResource for a type without
			// one). The device count and list therefore
			// cover only resources of this device type, not every resource matched by the
			// criteria.
			ArrayList names = getResourceNames(dobj, personality != null ? personality : "NCMResource");
			int count = names.size();
			String allResources = null;
            // Joins the names with commas, for example [r1, r2] gives "r1,r2"; with no names
            // allResources stays null and is later replaced by the no-device message.
            for(int i = 0; i < names.size(); i++)
			{
				if(i == 0)
				{
					allResources = (String)names.get(i);
				}
				else
				{
					allResources = allResources + "," + (String)names.get(i);
				}
			}
			
			
			// The theme must be a PDFThemeExt; any other theme fails this cast and the whole
			// render returns null.
			reportPdfUtil.setFontForPDF((PDFThemeExt)theme);
			PDFThemeExt thClass = (PDFThemeExt)theme;
			
			Font flt = thClass.getLabelTxtFont();
			Font f0 =  thClass.getFont0();
			Font f1 =  thClass.getFont1();
			// .plain-small.orange-whitetitle
			Font orangeSmallTitleFont = new Font(Font.HELVETICA, 8f, Font.BOLD, new Color(0xF26522));
			// .plain-small.blue-whitetitle
			Font blueSmallTitleFont = new Font(Font.HELVETICA, 8f, Font.BOLD, new Color(0x0A4687));
			
			Font orangeSmallTitleFont2 = FontFactory.getFont("Helvetica",9f, Font.BOLD,new Color(0xF26522));
			
			Color repbg = thClass.getBgColor();
			Color repborder = thClass.getBorderColor();

			
			Color white = new Color(250, 250, 255);				// .plain-small.plain-white.bgcolor
			Color grey = new Color(0xEEEEEE);	// .plain-small.plain-grey.bgcolor
			Color grey_boder = new Color(0x84ACD4);	// .plain-small.plain-grey.bordercolor
			
			PdfPTable maintable = reportPdfUtil.getPdfPTable(1,100,0,0,0);
			PdfPCell reportDetailcell = reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"), flt),repbg, repborder, .5f);
			reportDetailcell.setPadding(4);
			maintable.addCell(reportDetailcell);
			document.add(maintable);
			PdfPTable boxTable = reportPdfUtil.getPdfPTable(3,100,0,0,2);
			// Relative widths for key, colon and value, used by both summary boxes.
			int[] iw = {28, 2, 70};
			boxTable.setWidths(iw);
			
			// One colon cell is added to every row of both summary boxes.
			PdfPCell colonCell	= reportPdfUtil.getPdfPCell(new Phrase(":",f1), white, white, .5f);
			PdfPCell names_key	= reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.TotalNumberDevices"),f1), white, white, .5f);
                        names_key.setVerticalAlignment(Element.ALIGN_TOP);
			PdfPCell names_val	= reportPdfUtil.getPdfPCell(new Phrase("  "+String.valueOf(count),f1), white, white, .5f);
			PdfPCell ass_key	= reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AssociatedDevices"),f1), white, white, .5f);
                        ass_key.setVerticalAlignment(Element.ALIGN_TOP);
			if(allResources == null)
			{
				allResources = I18N.getMsg("ncm.ReportPdfUtil.NoDeviceAvailable");
			}
			PdfPCell ass_val	= reportPdfUtil.getPdfPCell(new Phrase(allResources,f1), white, white, .5f);
			ass_val.setPaddingLeft(7);

			boxTable.addCell(names_key);
			boxTable.addCell(colonCell);
			boxTable.addCell(names_val);
			boxTable.addCell(ass_key);
			boxTable.addCell(colonCell);
			boxTable.addCell(ass_val);
			
			PdfPCell reportOptionKeyCell	= reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("ncm.customreports.reportOption"),f1), white, white, .5f);
			PdfPCell reportOptionValueCell	= reportPdfUtil.getPdfPCell(new Phrase("  "+reportOptionDisplay,f1), white, white, .5f);
			PdfPCell personalityKeyCell		= reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DeviceType"),f1), white, white, .5f);
			PdfPCell personalityValueCell	= reportPdfUtil.getPdfPCell(new Phrase("  "+personalityDisplayName,f1), white, white, .5f);
			
			boxTable.addCell(reportOptionKeyCell);
			boxTable.addCell(colonCell);
			boxTable.addCell(reportOptionValueCell);
			boxTable.addCell(personalityKeyCell);
			boxTable.addCell(colonCell);
			boxTable.addCell(personalityValueCell);
			
			
			document.add(boxTable);
			// A table from getDummyTable follows each block written to the document.
			document.add(reportPdfUtil.getDummyTable());

			
			if(reportOption.equals("DEVICE_GROUP"))
			{
				PdfPTable maintable2 = reportPdfUtil.getPdfPTable(1,100,0,0,0);
				PdfPCell reportDetailcell2 = reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DeviceGroupDetails"),flt),repbg, repborder, .5f);
				reportDetailcell2.setPadding(4);
				maintable2.addCell(reportDetailcell2);
				document.add(maintable2);
				PdfPTable boxTable2 = reportPdfUtil.getPdfPTable(3,100,0,0,1);
				boxTable2.setWidths(iw);
				
				PdfPCell dg_key	= reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DeviceGroupName"),f1), white, white, .5f);
				PdfPCell dg_val	= reportPdfUtil.getPdfPCell(new Phrase(dgName,f1), white, white, .5f);
				dg_val.setPaddingLeft(1);
				
				// Lists stored resource ids whose names are not among the reported names; on the
				// unsaved path resArray is null and the text is empty.
				String otherPersonalityDevices = getOtherPersonalityDevices(names,resArray);
				PdfPCell names_key2	= reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("ncm.customreports.unselecteddevices"),f1), white, white, .5f);
				PdfPCell names_val2	= reportPdfUtil.getPdfPCell(new Phrase(otherPersonalityDevices,f1), white, white, .5f);
				names_val2.setHorizontalAlignment(Element.ALIGN_LEFT);
				
				boxTable2.addCell(dg_key);
				boxTable2.addCell(colonCell);
				boxTable2.addCell(dg_val);
				boxTable2.addCell(names_key2);
				boxTable2.addCell(colonCell);
				boxTable2.addCell(names_val2);
				
				document.add(boxTable2);
				document.add(reportPdfUtil.getDummyTable());
			}
			
			Criteria cri = null;
			// One device section is written for each RESOURCEID value in the NCMResource rows.
			Iterator it = dobj.get("NCMResource", "RESOURCEID");
			
			// The icon is loaded once and reused by every section; if the file cannot be read the
			// render fails and returns null.
			Image imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif");
			imgObj.scalePercent(70);
			Phrase imgPhrase = new Phrase(new Chunk(imgObj,0,0));
			while(it.hasNext())
			{	
				Long resourceId 	 = (Long)it.next();
				
				cri = new Criteria(new Column("NCMResource", "RESOURCEID"), resourceId, QueryConstants.EQUAL); 
				Row r = dobj.getRow("Resources", cri);
                String resName = (String)r.get("RESOURCENAME");
				
				
				// get backup details
				Row r1 = dobj.getRow("NCMOperationStateHolder", cri);
				Long lastBackupAt = (r1 != null) ? (Long)r1.get("LASTBACKUPOPERATIONTIME") : null;
				String lastBackupTime = I18N.getMsg("ncm.Util.GraphUtil.Not_Backed_Up");
				// A missing state row, a null time or -1 all keep the not-backed-up text.
				if(lastBackupAt != null && lastBackupAt != -1)
				{
					lastBackupTime = NCMClientUtil.getInstance().getFormatedDateString(lastBackupAt);
				}
				
				// heading
				PdfPTable tableHeader = reportPdfUtil.getPdfPTable(1,100,0,0,0);
				tableHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
				
				Phrase phrase = new Phrase(" "+resName, flt);
				// Inserted at index 0 so the icon comes before the name.
				phrase.add(0,imgPhrase);
				PdfPCell c_1	= reportPdfUtil.getPdfPCell(phrase, repbg, repborder, .0f);
                                c_1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				c_1.setHorizontalAlignment(Element.ALIGN_LEFT);
				c_1.setBorderWidth(0);
				c_1.setNoWrap(true);
				tableHeader.addCell(c_1);
				document.add(tableHeader);
				// orange col title
				PdfPTable tableBand = reportPdfUtil.getPdfPTable(1,100,0,0,0);
				tableBand.setHorizontalAlignment(Element.ALIGN_CENTER);
				
				PdfPCell c_2	= reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastBackupAt")+" "+lastBackupTime, orangeSmallTitleFont2), grey, grey, .0f);
                                c_2.setVerticalAlignment(Element.ALIGN_MIDDLE);
				c_2.setHorizontalAlignment(Element.ALIGN_RIGHT);
				tableBand.addCell(c_2);
				document.add(tableBand);
				
				PdfPTable dataTable = reportPdfUtil.getPdfPTable(6,100,0,0,0);
				// Six columns make two key, colon, value groups per row, 23 + 2 + 23 each, so two
				// report columns share one row.
				int[] t4w = {23, 2, 23,23, 2, 23};
                dataTable.setHorizontalAlignment(Element.ALIGN_CENTER);
				dataTable.setWidths(t4w);
				PdfPCell emptyCell = reportPdfUtil.getPdfPCell(new Phrase(" ",f0),white, repborder, .0f);
				
				// Each pass fills one full row of six cells: the column at i, then, after the i++
				// below, the column at i + 1. With five columns the rows hold (0,1), (2,3) and (4,
				// padding).
				for(int i = 0;i < columnsList.size();i++)
				{
					String columnData = null;
					String columnName = (String)columnsList.get(i);
					// This call also stores the column's display name in colDisplayNameMap, which
					// is read a few lines down.
					String tableName  = getTableNameOfColumn(allTables,columnName);
					
					if(!tableName.equals("IPv4Address"))
					{
						cri = new Criteria(new Column(tableName, "RESOURCEID"), resourceId, QueryConstants.EQUAL); 
						Row dataRow = dobj.getRow(tableName, cri);
						if(dataRow != null)
						{
							columnData = (String)dataRow.get(columnName);
						}
						// A value that is exactly one space counts as empty and is shown as the NA
						// text, as is a missing row or value.
						if(columnData == null || (columnData.compareTo(" ") == 0))
						{
							columnData = I18N.getMsg("jsp.commonstr.NA");
						}
					}
					else
					{
						// The address is found through the NEComponent and NEInterface rows; when
						// none is found the value is a single space, not the NA text.
						columnData = getIpAddress(dobj,resourceId);
					}
					String colDisplayName = (String) colDisplayNameMap.get(columnName);
					PdfPCell cell1 = reportPdfUtil.getPdfPCell(new Phrase(colDisplayName.toUpperCase(), blueSmallTitleFont),white, white, .3f,2);
					PdfPCell cell2 = reportPdfUtil.getPdfPCell(new Phrase(":", blueSmallTitleFont),white, white, .3f,0);
					PdfPCell cell3 = reportPdfUtil.getPdfPCell(new Phrase(columnData, f0),white, white, .3f, 2);
					dataTable.addCell(cell1);
					dataTable.addCell(cell2);
					dataTable.addCell(cell3);
					// Advances to the second column of the row; together with the loop's own
					// increment this steps two columns per pass.
					i++; 	// to get next column value
					if(i < columnsList.size())
					{
						columnData = null;
						columnName = (String)columnsList.get(i);	
						tableName  = getTableNameOfColumn(allTables,columnName);

						if(!tableName.equals("IPv4Address"))
						{
							cri = new Criteria(new Column(tableName, "RESOURCEID"), resourceId, QueryConstants.EQUAL); 
							Row dataRow = dobj.getRow(tableName, cri);
							if(dataRow != null)
							{
								columnData = (String)dataRow.get(columnName);
							}
							if(columnData == null || (columnData.compareTo(" ") == 0))
							{
								columnData = I18N.getMsg("jsp.commonstr.NA");
							}
						}
						else
						{
							columnData = getIpAddress(dobj,resourceId);
						}
						colDisplayName = (String) colDisplayNameMap.get(columnName);
						cell1 = reportPdfUtil.getPdfPCell(new Phrase(colDisplayName.toUpperCase(), blueSmallTitleFont),white, white, .3f,2);
						cell2 = reportPdfUtil.getPdfPCell(new Phrase(":", blueSmallTitleFont),white, white, .3f, 0);
						cell3 = reportPdfUtil.getPdfPCell(new Phrase(columnData, f0),white, white, .3f,2);
						dataTable.addCell(cell1);
						dataTable.addCell(cell2);
						dataTable.addCell(cell3);
					}
					else
					{
						// Three empty cells fill the second half of the last row when the column
						// count is odd, so the row is complete.
						dataTable.addCell(emptyCell);
						dataTable.addCell(emptyCell);
						dataTable.addCell(emptyCell);
					}
				}
			
				document.add(dataTable);
				document.add(reportPdfUtil.getDummyTable());
			}
			cy = reportPdfUtil.getPdfPCell(new Phrase(""), white, white, .0f);
			return cy;
		}
		catch(Exception e)
        {
            logger.log(Level.FINEST,"Exception in CustomReportsPdfViewer"+e.getMessage());
        }
		return null;
    }
	
	/**
	 * Collects the Resources name for each RESOURCEID value in the rows of the given table, in the
	 * DataObject's order. Returns null if reading the DataObject throws DataAccessException.
	 */
	private ArrayList getResourceNames(DataObject dobj,String personality)
	{
		try
		{
			ArrayList resNames = new ArrayList();
			Iterator it = dobj.get(personality, "RESOURCEID");
			while(it.hasNext())
			{	
				Long resourceId 	 = (Long)it.next();
				Criteria cri = new Criteria(new Column("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL); 
				Row r = dobj.getRow("Resources", cri);
                String resName = (String)r.get("RESOURCENAME");
				resNames.add(resName);
			}
			return resNames;
		}
		catch(DataAccessException ex)
		{
			logger.log(Level.FINEST,"Exception in CustomReportsPdfViewer"+ex);
		}
		return null;
	}
	
	/**
	 * Returns the first table in tablesList whose column map has columnName, recording the display
	 * name from that map in colDisplayNameMap. Returns null when no table has the column or when a
	 * lookup throws.
	 */
	private String getTableNameOfColumn(ArrayList tablesList,String columnName)
	{	
		try
		{
			String tableNameToReturn = null;
			for(int i = 0; i < tablesList.size(); i++)
			{
				String tableName = (String)tablesList.get(i);
				boolean isPersonality;
				// True for any table outside the five fixed ones, that is, for the device type
				// table.
				isPersonality = (tableName.compareTo("NCMResource") != 0 && tableName.compareTo("NEDetails") != 0 && tableName.compareTo("NCMResourceCustomColumn") != 0 && tableName.compareTo("Resources") != 0 && tableName.compareTo("IPv4Address") != 0) ? true:false;
				HashMap m = CustomReportUtil.getInstance().getColumnsFromTable(tableName,isPersonality);
				if(tableName.equals("NCMResourceCustomColumn"))
				{
					// For the custom column table the map comes from the custom column definitions
					// instead of the table's own columns.
					m = CustomReportUtil.getInstance().getCustomColumns();
				}
								
				if(m.containsKey(columnName))
				{	
					tableNameToReturn = tableName;
					colDisplayNameMap.put(columnName,m.get(columnName));
					return tableNameToReturn;
				
				}
			}
			
			return tableNameToReturn;
		}
		catch(Exception ex)
		{
			logger.log(Level.FINEST,"Exception in getTableNameOfColumn"+ex);
		}
		return null;
		
	}

	
	/**
	 * Compares by name, not id: for stored ids 1, 2 and 3 named a, b and c, with names holding
	 * only a, the result is "b,c". A stored device whose name matches a reported one is left out.
	 */
	private  String getOtherPersonalityDevices(ArrayList names,long[] resArray) throws Exception
	{
		String otherResources = new String();
		if(resArray != null)
		{
			for(int i=0; i<resArray.length; i++)
			{
				Long resId = resArray[i];
				String resName = NCMClientUtil.getInstance().getResourceName(resId);
				if(!names.contains(resName))
				{
					if(otherResources.length() == 0)
					{
						otherResources = resName;
					}
					else
					{
						otherResources = otherResources + "," + resName;
					}
				}
			}
		}
		return otherResources;
	}
	
	/**
	 * Takes the first NEComponent row for the resource, its first NEInterface row and the
	 * IPv4Address row that interface points to. If any of them is missing, the exception is caught
	 * and the single space set at the start is returned.
	 */
	private String getIpAddress(DataObject dobj,Long resourceId)
	{
		String ipaddr=" ";
		try
		{
			Criteria resIdCri = new Criteria(new Column("NEComponent", "NETWORKELEMENTID"), resourceId, QueryConstants.EQUAL); 
                        Row neComponentRow = dobj.getRow("NEComponent", resIdCri);
                        Long neCompId = (Long)neComponentRow.get("RESOURCEID");
				
                        Criteria neCri = new Criteria(new Column("NEInterface", "RESOURCEID"), neCompId, QueryConstants.EQUAL); 
                        Row neInterfaceRow = dobj.getRow("NEInterface", neCri);
                        Long neInterfaceId = (Long)neInterfaceRow.get("NEINTERFACEADDRESSID");
					
                        Criteria ifIdCri = new Criteria(new Column("IPv4Address", "ADDRESSID"), neInterfaceId, QueryConstants.EQUAL); 
                        Row ipAddrRow = dobj.getRow("IPv4Address", ifIdCri);
                        ipaddr = (String)ipAddrRow.get("ADDRESS");		
				
		}
		catch(Exception ex)
		{
			logger.finest("Exception in finding ipaddr for resourceId" +resourceId);
		}
		return ipaddr;
	}	
}
