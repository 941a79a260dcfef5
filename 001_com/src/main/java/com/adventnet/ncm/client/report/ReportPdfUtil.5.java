package com.adventnet.ncm.client.report;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.reporting.utils.UserAccessReport;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

// PDF renderers for the user-access, OS-version and device-model report tables,
// which lay out rows as nested PDF tables and embed the device views.
public class ReportPdfUtil
{
	private com.lowagie.text.Font f0 = null;
	private com.lowagie.text.Font ftitle = null;
	private Color repborder = null;
	private Color replabelbg = null;
	private Color white = new Color(0xFF,0xFF,0xFF);
	private Color innerTableHeader = new Color(0x84ACD4);
	private com.lowagie.text.Font orangeSmallTitleFont = null;
	private com.lowagie.text.Font greySmallTitleFont = null;
	private com.lowagie.text.Font greySmallFont = null;
	private com.lowagie.text.Font smallTitleFont = null;	

	/**
	 * Writes the whole user-access report straight into the document: one block per configured
	 * user, then the full device list under the default device group. The returned empty cell
	 * carries no content, because everything has already been added to the document.
	 */
	public Object getUserAccessReportTablePdf(ServletContext sc,ViewContext viewCtx, Object parent, Document document,PdfWriter pdfWriter,PDFTheme theme,String boxType) throws Exception
	{
		viewCtx.getRequest();
		UserAccessReport useraccessreport = new UserAccessReport();	
		ReportUtil.getInstance();
		Vector userAccessData = useraccessreport.generateReport((Criteria) null);
		// The message is only non-empty when no user rows come back. It is still passed to the
		// bottom table when rows exist, as an empty string.
		String nodatamessage = userAccessData.size()==0 ? I18N.getMsg("ncm.ReportPdfUtil.NoUserCreated", new Object[0]):"";		
		PdfPCell cell = null;
		PdfPTable table = null;
		PdfPTable headertable = null;
		com.lowagie.text.Phrase content = null;
		String deviceGroupName = null;
		String deviceGRoupDesc = null;
		PdfPTable innertable = null;

		ViewContext userAssignedDeviceViewCtx = null;
		HashMap map             = null;
		HttpReqWrapper reqWrapper = null;

		String loginName=null; 
		String accessLevel=null;
		String emailAddress=null;
		Long queryID=null;

		boolean isDGUsed=false;

		headertable = getPdfPTable(1, 100, 4, 0, 0);
		content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ConfiguredUsers", new Object[0]),ftitle);
		cell = getPdfPCell(content,white,repborder,1.0f, 4.0f);
		cell.setNoWrap(true);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		headertable.addCell(cell);
		document.add(headertable); 
		
		document.add(getDummyTable());	


		// Shared across every user row as the narrow left column (2 of 98+2) that indents the
		// device-group box. It is only ever added as a cell, never changed, so one instance can be
		// reused.
		PdfPCell borderDummyCell = getPdfPCell(new Phrase(" ",f0),white,repborder,(float)0.0, (float)0.0);

		for(int i=0 ; i< userAccessData.size();i++)
		{
			HashMap eachRowData = (HashMap)userAccessData.elementAt(i);
			loginName=(String)eachRowData.get("loginName"); 
			accessLevel=(String)eachRowData.get("accessLevel");
			emailAddress=(String)eachRowData.get("emailAddress");
			queryID=(Long)eachRowData.get("queryID");
			// Unboxing to a primitive, so every row must carry IS_DG_USED. A missing key throws
			// rather than counting as false.
			isDGUsed=(Boolean)eachRowData.get("IS_DG_USED");
			
			table = getPdfPTable(2, 100, 4, 0, 0);
			// Loaded from disk once per user row. A missing image file throws and ends the whole
			// report.
			com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/users_ico.gif");
			image.scalePercent(80f);			

			content = new Phrase("",smallTitleFont);
			content.add(new Chunk(image,0,-2));
			content.add(loginName);
			if(emailAddress !=null)
			{			
				content.add(new Phrase("  ( "+emailAddress+" )",greySmallFont));
			}
			cell = getPdfPCell(content,white,repborder,(float)0.5, 4.0f);
			cell.setNoWrap(true);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table.addCell(cell);

			content = new Phrase("",greySmallTitleFont);
			content.add(I18N.getMsg("ncm.ReportPdfUtil.AccessLevel", new Object[0]));
			content.add(new Phrase(accessLevel,greySmallFont));
			cell = getPdfPCell(content,white,repborder,(float)0.5,4);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setNoWrap(true);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);				
			document.add(table);

			// Reset for each user so one user's default-group status never carries over to the
			// next.
			boolean defDGpresent=false;

			// Compared with the literal stored value, not a localised label. A null access level
			// throws here. Administrators skip the device-group and device-list sections entirely.
			if(accessLevel.equals("Administrator"))
			{
					table = getPdfPTable(1,100, 0, 0, 0);
					content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.AccessibleDevices", new Object[0])+": ",smallTitleFont);
					content.add(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Administrator", new Object[0]),greySmallFont));
					cell = getPdfPCell(content,white,innerTableHeader,(float)0.5,4);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBorder(Rectangle.NO_BORDER);
					table.addCell(cell);
					document.add(table);							
			}
			else
			{
				if(isDGUsed)
				{
					deviceGroupName = (String)eachRowData.get("DG_NAME");
					deviceGRoupDesc = (String)eachRowData.get("DG_DESCRIPTION");
					
					if(deviceGRoupDesc != null)
					{
						// The stored description is used as a message key and resolved through
						// I18N, unlike the group name, which is printed as stored.
						deviceGRoupDesc = I18N.getMsg(deviceGRoupDesc, new Object[0]);
					}
					
					table = getPdfPTable(1,100, 4, 0, 0);
					cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.UsedDeviceGroup", new Object[0]),smallTitleFont),white,repborder,(float)0.0, (float)4.0);
					table.addCell(cell);
					document.add(table);
							
					com.lowagie.text.Image image1 = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/device_group_public_ico.gif");
					image1.scalePercent(70f);					
					
					content = new Phrase(":   ",f0);
					content.add(new Chunk(image1,0,-2));			
										
					content.add("  "+deviceGroupName);
										
					innertable = getPdfPTable(2, 100, 0,0, 0);		
					// Relative widths: 20/80 splits the label and value columns of the group
					// details.
					innertable.setWidths(new int[]{20,80});
					innertable.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DeviceGroupName", new Object[0]),f0),replabelbg,replabelbg,(float) 0.0, 4));
					innertable.addCell(getPdfPCell(content,replabelbg,replabelbg,(float) 0.0, 4));
					innertable.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.Description", new Object[0]),f0),replabelbg,replabelbg,(float) 0.0, 4));
					innertable.addCell(getPdfPCell(new Phrase(":   "+deviceGRoupDesc,f0),replabelbg,replabelbg,(float) 0.0, 4));
										
					table = getPdfPTable(2, 100, 4, 0, 0);								
					table.setWidths(new int[]{2,98});
					table.addCell(borderDummyCell);
					cell = getPdfPCell(innertable,innerTableHeader,innerTableHeader,(float) 0.5, (float) 0.5);
					table.addCell(cell);
					document.add(table);
					// Only the raw group name "All Devices Group" counts as the default group.
					// Users tied to it get a one-line note instead of a device list, since the
					// full list is printed once at the end.
					defDGpresent=deviceGroupName.equals("All Devices Group");
				}						
				if(!defDGpresent)
				{
					table = getPdfPTable(1, 100, 4, 0, 0);
					cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.AccessibleDevices", new Object[0]),smallTitleFont),white,repborder,(float)0.0, (float)4.0);
	 				table.addCell(cell);
	  				document.add(table);
	  				
	 				map             = new HashMap();
					// Reached for every non-administrator whose group is not the default one, so
					// queryID must be set for those rows.
					map.put("QUERY_ID",queryID.toString());
					
					reqWrapper = new HttpReqWrapper("/", map, new HashMap());
					userAssignedDeviceViewCtx = ViewContext.getViewContext("UserAssignedDevicesView", reqWrapper);
					userAssignedDeviceViewCtx.setRenderType(3);
					PDFUtil.includeView(sc, userAssignedDeviceViewCtx, parent, document, pdfWriter,   theme , boxType,false);	
				}
				else
				{
					table = getPdfPTable(1,100, 0, 0, 0);
					content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.AccessibleDevices", new Object[0])+": ",smallTitleFont);
					content.add(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.AllDevicesPresent", new Object[0]),greySmallFont));
					cell = getPdfPCell(content,white,innerTableHeader,(float)0.5,4);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBorder(Rectangle.NO_BORDER);
					table.addCell(cell);
					document.add(table);		
				}
			}	

			document.add(getDummyTable());
		}
		document.add(getDummyTable());
		document.add(getDummyTable());		

		headertable = getPdfPTable(1, 100, 4, 0, 0);
		content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.AvailableDevices", new Object[0]),ftitle);
		content.add(new Phrase(" ( "+I18N.getMsg("ncm.ReportPdfUtil.ListedBelow", new Object[0])+" )",greySmallFont));
		cell = getPdfPCell(content,white,repborder,1.0f, 4.0f);
		cell.setNoWrap(true);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		headertable.addCell(cell);
		document.add(headertable); 
	
		map             = new HashMap();
		// This section is always written, even when there are no users. It uses the default device
		// group's query with FETCH_ALL_RECORDS set.
		map.put("QUERY_ID", (ReportUtil.getInstance().getDefaultDeviceGroupID()));
		map.put("FETCH_ALL_RECORDS",  new Boolean(true));
	
		reqWrapper = new HttpReqWrapper("/", map, new HashMap());

		userAssignedDeviceViewCtx = ViewContext.getViewContext("UserAssignedDevicesView", reqWrapper);
		userAssignedDeviceViewCtx.setRenderType(3);
		PDFUtil.includeView(sc, userAssignedDeviceViewCtx, parent, document, pdfWriter,   theme , boxType,false);	

		document.add(getDummyTable());
	
		// Added last, after the device list, whether or not any user rows were written.
		table = getBottomTable(nodatamessage);
		document.add(table);
		return getPdfPCell(new Phrase(""),white,white,(float)0.0f);

	}

   /**
    * Writes one header and one embedded detail view per OS-version group returned for the
    * request's resource criteria. The return value is an empty placeholder cell.
    */
   public Object getOSVersionReportTablePdf(ServletContext sc,ViewContext viewCtx, Object parent, Document document,PdfWriter pdfWriter,PDFTheme theme,String boxType) throws Exception
   {
	   HttpServletRequest request = viewCtx.getRequest();
	   ReportUtil reportUtil = ReportUtil.getInstance();
	   Criteria criteria = reportUtil.getResourceCriteriaFromRequest(viewCtx);
	   HashMap resultHashMap  =  (HashMap) reportUtil.getDeviceOSVersionCountDataMap(criteria, viewCtx);
	   // Each row is read as [device type, OS type, OS version, device count]. Rows shorter than
	   // four entries would fail below.
	   String[][] dataArray   = (String[][]) resultHashMap.get("STRING_DATA");
		
	   PdfPCell cell = null;
	   PdfPTable table = null;
		
	   ViewContext viewctx = null;
	   HashMap map         = null;
	   HttpReqWrapper requestWrapper = null;
	   // Converted with toString for every row, so it must be non-null whenever there is at least
	   // one row.
	   Long creatLoginId=NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);

	   String deviceType=null;
	   String osType=null;
	   String osVersion=null;
	   String deviceCount=null;
	   Phrase content = null;
	
	   // An empty result still produces a valid page, holding only the bottom table with this
	   // message.
	   String nodatamessage = dataArray.length == 0 ? I18N.getMsg("jsp.commonstr.DataNotAvailable", new Object[0]):"";

	   for(int i=0;i<dataArray.length;i++)
	  {
		deviceType=dataArray[i][0];
		osType=dataArray[i][1];
		osVersion=dataArray[i][2];
		deviceCount=dataArray[i][3];
			
		table = getPdfPTable(2, 100, 4, 0, 0);
			
		content = new Phrase(I18N.getMsg("jsp.commonstr.DeviceType", new Object[0])+": ",smallTitleFont);
		content.add(new Phrase(deviceType,orangeSmallTitleFont));
		content.add(new Phrase("  ( ",greySmallFont));
		content.add(new Phrase(deviceCount,orangeSmallTitleFont));
		content.add(new Phrase(I18N.getMsg("jsp.schedule.ScheduleProperties.Devices", new Object[0])+" )",greySmallFont));
			
		cell = getPdfPCell(content,white,repborder,(float)0.5,4);
		cell.setNoWrap(true);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		table.addCell(cell);
			
		content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.OSTypeOSVersion", new Object[0]),smallTitleFont);
		content.add(new Phrase(osType+",  "+osVersion,orangeSmallTitleFont));
			
		cell = getPdfPCell(content,white,repborder,(float)0.5,4);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		cell.setNoWrap(true);
		cell.setBorder(Rectangle.BOTTOM);
		table.addCell(cell);
			
		document.add(table);
			
		map             = new HashMap();
		// Copied from the incoming request so the embedded view uses the same view customisation
		// and table data as the caller.
		map.put("CUSTOMIZE_DATA_VIEWNAME",request.getParameter("CUSTOMIZE_DATA_VIEWNAME") );
		map.put("DEVICE_TYPE",deviceType);
		map.put("OSTYPE",osType);
		map.put("OSVERSION",osVersion);
		map.put("TABLE_DATA",request.getParameter("TABLE_DATA"));
		map.put("CREATED_LOGIN_ID",creatLoginId.toString());
	
		requestWrapper = new HttpReqWrapper("/", map, new HashMap());
		// Filtered to this row's device type, OS type and OS version, so each header is followed
		// only by its own devices.
		viewctx = ViewContext.getViewContext("OSVersionDetailsInnerView", requestWrapper);
		viewctx.setRenderType(3);
		PDFUtil.includeView(sc, viewctx, parent, document, pdfWriter,   theme , boxType,false);	
		// Spacer separating one group's detail view from the next header.
		document.add(getDummyTable());	
	   }

	   
	   table = getBottomTable(nodatamessage);
	   document.add(table);

	   
	   return getPdfPCell(new Phrase(""),white,white,(float)0.0f);

  }
	/**
	 * Same layout as the OS-version report, but rows are grouped by series and model and embed the
	 * device-model detail view.
	 */
	public Object getDeviceModelReportTablePdf(ServletContext sc,ViewContext viewCtx, Object parent, Document document,PdfWriter pdfWriter,PDFTheme theme,String boxType) throws Exception
	{
		 HttpServletRequest request = viewCtx.getRequest();
		 ReportUtil reportUtil = ReportUtil.getInstance();
		 Criteria criteria = reportUtil.getResourceCriteriaFromRequest(viewCtx);
		 HashMap resultHashMap  =  (HashMap)reportUtil.getDeviceModelCountDataMap(criteria, viewCtx);
	     // Each row is read as [device type, series, model, device count].
	     String[][] dataArray   = (String[][]) resultHashMap.get("STRING_DATA");
		 PdfPCell cell = null;
		 PdfPTable table = null;			
		 ViewContext viewctx = null;
		 HashMap map         = null;
		 HttpReqWrapper requestWrapper = null;

		 String deviceType=null;
		 String series=null;
		 String model=null;
		 String deviceCount=null;
		 Phrase content = null;
		 // Must be non-null when any row exists, because it is converted with toString inside the
		 // loop.
		 Long creatLoginId=NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);

		 String nodatamessage = dataArray.length == 0 ? I18N.getMsg("jsp.commonstr.DataNotAvailable", new Object[0]):"";

		 for(int i=0;i<dataArray.length;i++)
		 {

			 deviceType=dataArray[i][0];
			 series=dataArray[i][1];
			 model=dataArray[i][2];
			 deviceCount=dataArray[i][3];

			 table = getPdfPTable(2, 100, 4, 0, 0);

			 content = new Phrase(I18N.getMsg("jsp.commonstr.DeviceType", new Object[0])+" : ",smallTitleFont);
			 content.add(new Phrase(deviceType,orangeSmallTitleFont));
			 content.add(new Phrase("  ( ",greySmallFont));
			 content.add(new Phrase(deviceCount,orangeSmallTitleFont));
			 content.add(new Phrase(" "+I18N.getMsg("jsp.schedule.ScheduleProperties.Devices", new Object[0])+")",greySmallFont));

			 cell = getPdfPCell(content,white,repborder, (float) 0.5,4);
			 cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			 cell.setNoWrap(true);
			 cell.setBorder(Rectangle.BOTTOM);
			 table.addCell(cell);

			 content = new Phrase(I18N.getMsg("ncm.ReportPdfUtil.SeriesModel", new Object[0])+" ",smallTitleFont);
			 content.add(new Phrase(series+",  "+model,orangeSmallTitleFont));

			 cell = getPdfPCell(content,white,repborder,(float)0.5,4 );
			 cell.setNoWrap(true);
			 cell.setBorder(Rectangle.BOTTOM);
			 cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			 cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			 table.addCell(cell);

			 document.add(table);

			 map             = new HashMap();
			 // Passes through the caller's customisation parameters so the inner view matches the
			 // outer report.
			 map.put("CUSTOMIZE_DATA_VIEWNAME",request.getParameter("CUSTOMIZE_DATA_VIEWNAME") );
			 map.put("DEVICE_TYPE",deviceType);
			 map.put("SERIES",series);
			 map.put("MODEL",model);
			 map.put("TABLE_DATA",request.getParameter("TABLE_DATA"));
		     map.put("CREATED_LOGIN_ID",creatLoginId.toString());

			 requestWrapper = new HttpReqWrapper("/", map, new HashMap());

			 viewctx = ViewContext.getViewContext("DeviceModelDetailsInnerView", requestWrapper);
			 viewctx.setRenderType(3);
			 PDFUtil.includeView(sc, viewctx, parent, document, pdfWriter,   theme , boxType,false);	
			 document.add(getDummyTable());	

		 }

		 // Always added. The message is empty unless there were no rows.
		 table = getBottomTable(nodatamessage);
		 document.add(table);

		 return getPdfPCell(new Phrase(""),white,white,(float)0.0f);
	}	
}
