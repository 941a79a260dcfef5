package com.adventnet.ncm.client.report;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.reporting.utils.GenerateNetworkInventoryReport;
import com.adventnet.ncm.util.NCMServerUtil;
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
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

// Helper that builds the PDF output of NCM reports: the report header block and
// the network inventory and configuration change sections.
public class ReportPdfUtil
{
    private Logger logger = Logger.getLogger(ReportPdfUtil.class.getName());

    // Font constants...
    private Font f0         = null;
    private Font f1         = null;
    private Font f3         = null;
    private Font flt        = null;

    // Color Constants
    private Color repbg     = null;
    private Color repborder = null;
    private Color white =new Color(255,255,255);
    private Font whiteFont  = null;
    private Font orangeSmallTitleFont = null;
    
    public Object getReportHeaderInfoForReportTemplates(Document document, ViewContext viewCtx) throws Exception
   {
	   	HttpServletRequest request = viewCtx.getRequest();
	    DeviceChooserUtil deviceChooserUtil = DeviceChooserUtil.getInstance();
	    ReportUtil reportUtil = ReportUtil.getInstance();
	    
	    // new Boolean(String) is true only for "true" in any letter case, so a missing parameter
	    // reads as false, not as an error.
	    boolean isScheduledExecution = new Boolean((String)request.getParameter("SCHEDULED_EXECUTION")).booleanValue();
	    boolean isDGUsedInSch = new Boolean((String)request.getParameter("DG_USED_SCH")).booleanValue();
	    Long reportResourceId = reportUtil.getResourceIdForReport(viewCtx);
	    // A report bound to a single resource id counts as device-specific; in a scheduled run
	    // line 77 overrides this.
	    boolean isDeviceSpecificReport = reportResourceId != null ? true : false;

	    String resourceNames = "", noResourceMessage = "", dg_name = "";
	    String from_time = null, to_time = null;
	    String timeDuration = null;
	    
	    // Scheduled runs take every value from request parameters (strings); interactive runs take
	    // them from request attributes set earlier in the same request.
	    if(isScheduledExecution){
	    	// Both ids must be present and numeric, otherwise new Long throws
	    	// NumberFormatException.
	    	Long queryID = new Long((String)request.getParameter("QUERY_ID"));
	    	Long loginID = new Long((String)request.getParameter("CREATED_LOGIN_ID"));
	    
	    	List resourceIdList = deviceChooserUtil.getAssociatedResourceIdsUsingSQForUser(queryID,loginID);
	    	// In a scheduled run the report is device-specific exactly when no device group was
	    	// chosen, whatever resource id the view carries.
	    	isDeviceSpecificReport = !isDGUsedInSch;
	    	if(isDGUsedInSch){
	    		dg_name = (String)request.getParameter("DG_NAME");
	    		// The no-device message is only set for a device group; a device-specific
	    		// scheduled run with no devices just shows an empty list.
	    		noResourceMessage = resourceIdList.size() == 0 ?  I18N.getMsg("ncm.ReportPdfUtil.NoDevicesFoundDeviceGroup") : "";  // No I18N
	    	}
	    	List resourceNamesList = NCMCredentialUtil.getInstance().getResourceNames(resourceIdList);
	    	for(int i=0;i<resourceNamesList.size();i++)
	    	{
	    		// No separator after the last name: ["r1","r2","r3"] gives "r1,  r2,  r3".
	    		String comma = i==resourceNamesList.size()-1 ? "" :  ",  "; // No I18N
	    		resourceNames = resourceNames + (String)resourceNamesList.get(i) + comma;
	    	}
	    	
	         String cusViewName  = reportUtil.getViewName(viewCtx);
	    	 Row dcRow = reportUtil.getViewDataCustomizationRow(cusViewName);
	    	 // Unboxing needs a non-null row and flag; a null here throws NullPointerException.
	    	 boolean timeComponentSupported = (Boolean)dcRow.get("TIME_COMPONENT_SUPPORT");
	    	 if(timeComponentSupported)
	    	 {
	             timeDuration = (String)request.getParameter("TIME_DURATION");
	             if(timeDuration!=null)
	             {
	                HashMap map = new HashMap();
	            	map.put("IS_PREDEFINED",new Boolean(true));
	            	map.put("PREDEFINED_TIME",timeDuration);
	            	timeDuration = ReportUtil.getInstance().getTimeDuration(map);
	            	// The predefined duration comes back as "from,to" in epoch milliseconds, e.g.
	            	// "1000,2000" gives index 0 = 1000 and index 1 = 2000.
	            	String[] splittime=timeDuration.split(",");//No I18N
	                Date fromDate=new Date(Long.parseLong(splittime[0]));
	                Date toDate=new Date(Long.parseLong(splittime[1]));
	                from_time = NCMClientUtil.getInstance().getFormatedDateString(fromDate.getTime());
	                to_time = NCMClientUtil.getInstance().getFormatedDateString(toDate.getTime());
	             }
	    	 }
	    }else{
	    	// The group name is only read when no single resource applies.
	    	if(!isDeviceSpecificReport){
	    		dg_name =  (String)request.getAttribute("DG_NAME");
	    	}
	    	resourceNames =  (String)request.getAttribute("RESOURCENAME_STRING");
	    	List resourceIds = (List)request.getAttribute("RESOURCEID_LIST");
	    	// RESOURCEID_LIST must be set; an empty list puts the no-device message after the
	    	// names.
	    	noResourceMessage = resourceIds.size() == 0 ?  I18N.getMsg("ncm.ReportPdfUtil.NoDevicesFoundDeviceGroup") : "";	// No I18N
	    	from_time = (String)request.getAttribute("FROM_TIME");
	    	to_time = (String)request.getAttribute("TO_TIME");
	    }
	 
	    PdfPTable maintable = getPdfPTable(1,100,0,0,0);
	    
	    //To Add Report Details title
	    System.out.println(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"));
	     PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"),flt),repbg,repborder,0.5f); // No I18N
	    
	    
	    cell.setPadding(4);
	    maintable.addCell(cell);
	    
	    PdfPTable table = getPdfPTable(2,100,0,0,0);
	    
	    // Relative widths: the label column gets 20% of the row and the value column 80%.
	    int iw[] = { 20,80 };
	    table.setWidths(iw);
	    
	    //To Add Device Name and Device Group Name
	    if(isDeviceSpecificReport){
		    PdfPCell dn_key = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ForDevice"),f1),white,white,0.5f); // No I18N
		    	dn_key.setVerticalAlignment(Element.ALIGN_TOP);
		    	
		    PdfPCell dn_val = getPdfPCell(new Phrase(" : "+resourceNames,f1),white,white,0.5f); // No I18N
		    	dn_val.setPaddingLeft(3);
		    
		    // Leading is 1 point fixed plus 1.2 times the font size, so wrapped device lists stay
		    // readable.
		    dn_key.setLeading(1,1.2f); dn_val.setLeading(1,1.2f);
		    table.addCell(dn_key);
		    table.addCell(dn_val);
	    }else{
	     // Names and the no-device message are joined. With no devices the names part is empty and
	     // only the message shows.
	     String assvalue = resourceNames + noResourceMessage;

	    PdfPCell dn_key = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ForDeviceGroup"),f1),white,white,0.5f); // No I18N
	    	dn_key.setVerticalAlignment(Element.ALIGN_TOP);
	    PdfPCell dn_val = getPdfPCell(new Phrase(" : "+dg_name,f1),white,white,0.5f); // No I18N
		PdfPCell ass_key = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AssociatedDevices"),f1),white,white,0.5f); // No I18N
	    	ass_key.setVerticalAlignment(Element.ALIGN_TOP);
	   	// String concatenation renders a null value as the text "null".
	   	PdfPCell ass_val = getPdfPCell(new Phrase(""+assvalue,f1),white,white,0.5f); // No I18N
	   	    ass_val.setPaddingLeft(7);
	   	    
	  	  ass_key.setLeading(1,1.2f);ass_val.setLeading(1,1.2f);
	    	table.addCell(dn_key);
	   	 table.addCell(dn_val);
	   	 table.addCell(ass_key);
	   	 table.addCell(ass_val);
	    }
	    //To add Time Duration
	   	    if(from_time!=null && to_time!=null)
	   	    {
	   	    	PdfPCell tm_key = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.TimeDuration"),f1),white,white,0.5f); // No I18N
	   		  PdfPCell tm_val = getPdfPCell(new Phrase(" : "+from_time+"  to  "+to_time,f1),white,white,0.5f); // No I18N

	   		  table.addCell(tm_key);
	   		table.addCell(tm_val);
	   	    
	    }
	    // The details table sits inside one bordered cell so the whole block gets a single
	    // repborder frame.
	    maintable.addCell(getPdfPCell(table,white,repborder,0.5f));
	    maintable.addCell(getDummyTable());
	    return maintable;
    	
    }
/**
 * Writes one block per device straight into the document. The returned empty cell is only a
 * placeholder for the caller.
 */
public Object getNetworkInventoryReportTablePdf(ServletContext sc, ViewContext viewCtx, Object parent, Document document, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception
    {
   	HttpServletRequest request = viewCtx.getRequest();
    	GenerateNetworkInventoryReport generateNIReport = new GenerateNetworkInventoryReport();
    	Criteria criteria = null; 
    	String rt_name = (String)request.getAttribute("VIEW_TO_BE_LOADED");
    	ReportUtil reportUtil = ReportUtil.getInstance();
    	reportUtil.getConfigFileTableProperties();
    	criteria = reportUtil.getResourceCriteriaFromRequest(viewCtx);

		
		Vector tableData = generateNIReport.generateReport(criteria);
    	// Empty unless there are no devices; it goes into the bottom table after the loop.
    	String nodatamessage = tableData.size() == 0?  I18N.getMsg("ncm.ReportPdfUtil.NoDeviceAvailable") : ""; // No I18N
       

        // The icon is loaded and scaled to 70% once, then reused in every device header.
        com.lowagie.text.Image imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif"); // No I18N
        imgObj.scalePercent (70f);
		Phrase imgPhrase = new Phrase (new Chunk (imgObj, 0, 0));

    	for(int i=0; i< tableData.size(); i++){
    		HashMap rowData = (HashMap)tableData.elementAt(i);
			PdfPTable table = getPdfPTable(2,100,0,0,0);
			table.getDefaultCell().setPadding(25);
			String hostName = (String)rowData.get("HOSTNAME");
			String ipAddress = (String)rowData.get("IPADDRESS");
			String lastBackupDate = (String)rowData.get("LASTBACKUPDATE");
			
			String value1=(String)rowData.get("COLUMNVALUE1");
			String value2=(String)rowData.get("COLUMNVALUE2");
			String	value3=(String)rowData.get("COLUMNVALUE3");
			
			//Inserting host name and last backup header
			Phrase phrase = new Phrase(" "+hostName, flt);
			// Index 0 puts the icon before the host name.
			phrase.add(0, imgPhrase); 
			PdfPCell cell = getPdfPCell(phrase,repbg,repborder, 0, 4);
    		// No wrapping keeps the host name and the backup time each on one line.
    		cell.setVerticalAlignment(Element.ALIGN_MIDDLE); cell.setNoWrap(true);
			table.addCell(cell);
			
			cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastBackupAt")+ " : "+ lastBackupDate,whiteFont),repbg,repborder, 0, 4);
    		cell.setHorizontalAlignment(Element.ALIGN_RIGHT); cell.setNoWrap(true);
			table.addCell(cell);
			
			document.add(table);
			
			// A blank indent cell for the narrow first column of each five-column row.
			PdfPCell emptyCell = getPdfPCell(new Phrase(" ",f0),white,repborder,0);
			//GeneralProperties table information inserting
			table = getPdfPTable(5,100,0,0,0);
			// 2% indent, then two label/value pairs: 24+25+24+25 makes up the remaining 98%.
			table.setWidths(new int[]{2,24,25,24,25});
			table.addCell(emptyCell);
			cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.GeneralProperties"),orangeSmallTitleFont),white,repborder,0.5f,4);
			// Colspan 4 plus the indent cell fills all five columns of the row.
			cell.setColspan(4);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(repborder);
			table.addCell(cell);
			table.addCell(emptyCell); 
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.IpAddress"),f3),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(""+ipAddress,f0),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.SeriesModel"),f3),white,repborder, 0, 3)); //No I18N
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("SERIES")+", "+rowData.get("MODEL"),f0),white,repborder, 0, 3)); //No I18N
			
			table.addCell(emptyCell);
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DeviceType"),f3),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("DEVICETYPE"),f0),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.OSTypeOSVersion"),f3),white,repborder, 0, 3)); // No I18N
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("OSTYPE")+", "+rowData.get("OSVERSION"),f0),white,repborder, 0, 3)); //No I18N
			
			table.addCell(emptyCell);
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.SystemLocation"),f3),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("SYSTEMLOCATION"),f0),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.report.EOSD"),f3),white,repborder, 0, 3)); // No I18N
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("ENDOFSALEDATE"),f0),white,repborder, 0, 3));
			
			table.addCell(emptyCell);
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.SystemDescription"),f3),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("SYSTEMDESCRIPTION"),f0),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.report.EOSUD"),f3),white,repborder, 0, 3)); // No I18N
			table.addCell(getPdfPCell(new Phrase(""+rowData.get("ENDOFSUPPORTDATE"),f0),white,repborder, 0, 3));
                        
                        String eosd=(String)rowData.get("ENDOFSUPPORTDATE");
                        logger.finest("The eosd is"+eosd);
		
			// A blank row across all five columns separates this section from the next.
			cell = getPdfPCell(new Phrase(" ",f3),white,repborder, 0);cell.setColspan(5);
			table.addCell(cell);
			document.add(table);
			
			//Chassis details inserting
			table = getPdfPTable(5,100,0,0,0);
			table.setWidths(new int[]{2,24,25,24,25});
			table.addCell(emptyCell);
			cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.ChassisDetails"),orangeSmallTitleFont),white,repborder,0.5f,4);
			cell.setColspan(4);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(repborder);
			table.addCell(cell);
			
			//Getting chassis information from the row data
			HashMap hardwareMap = (HashMap) rowData.get("HARDWARE_MAP");
			List sequenceList = (List) rowData.get("SEQUENCE_LIST");

			String macAddress = (String) rowData.get("MACADDRESS");
			String imageFile = (String) rowData.get("IMAGEFILENAME");
			String serialNo = (String) rowData.get("SERIALNUMBER");
			
			//Inserting Serial number and MACAddress
			table.addCell(emptyCell);
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.SerialNumber"),f3),white,repborder, 0, 3)); // No I18N
			table.addCell(getPdfPCell(new Phrase(""+serialNo,f0),white,repborder, 0, 3));
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.MACAddress"),f3),white,repborder, 0, 3)); // No I18N
			table.addCell(getPdfPCell(new Phrase(""+macAddress,f0),white,repborder, 0, 3));
			
			//Iterating Hardware Information, keys in sequenceList
			Iterator itr = sequenceList.iterator();
			while(itr.hasNext()){
				String key = (String)itr.next();
				table.addCell(emptyCell);
				table.addCell(getPdfPCell(new Phrase(key,f3),white,repborder, 0, 3));
				
				
				table.addCell(getPdfPCell(new Phrase(" "+hardwareMap.get(key),f0),white,repborder, 0, 3));
				if(itr.hasNext()){
					key=(String)itr.next();
					table.addCell(getPdfPCell(new Phrase(key,f3),white,repborder, 0, 3));
					table.addCell(getPdfPCell(new Phrase(""+hardwareMap.get(key),f0),white,repborder, 0, 3));
				}else{
					table.addCell(emptyCell);
					table.addCell(emptyCell);
				}
			}
			
			//Inserting Image File Names
			table.addCell(emptyCell);
			
			table.addCell(getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ImageFileName"),f3),white,repborder, 0, 3)); // No I18N
			// Colspan 3 after the indent and the label completes the five-column row.
			cell = getPdfPCell(new Phrase(""+imageFile,f0),white,repborder, 0, 3);cell.setColspan(3);
			table.addCell(cell);
			
			cell = getPdfPCell(new Phrase(" ",f3),white,repborder,0);cell.setColspan(5);
			table.addCell(cell);
			
			document.add(table);
			
			DataObject cusDobj=NCMServerUtil.getCustomColumnDetails();
        		boolean  flag=false, flag1=false, flag2=false;
        		// "[NA]" marks a custom column with no stored name. Such columns get the localized
        		// default name below.
        		String colName1 = "[NA]",colName2 ="[NA]",colName3 = "[NA]";
        		if(!cusDobj.isEmpty())
        		{
        			colName1 = (String)cusDobj.getFirstValue("NCMCustomColumnDetails","COLUMNNAME1");
        			colName2 = (String)cusDobj.getFirstValue("NCMCustomColumnDetails","COLUMNNAME2");
        			colName3 = (String)cusDobj.getFirstValue("NCMCustomColumnDetails","COLUMNNAME3");
        		}
        		if("[NA]".equalsIgnoreCase(colName1))
				 {
				 	colName1 =  I18N.getMsg("ncm.CustomColumn1");
				 }
				if("[NA]".equalsIgnoreCase(colName2))
				 {
				 	colName2 =  I18N.getMsg("ncm.CustomColumn2");
				 }
				if("[NA]".equalsIgnoreCase(colName3))
				 {
				 	colName3 =  I18N.getMsg("ncm.CustomColumn3");
				 }
			  
			// The custom column section is printed only when at least one value is not "[NA]"
			// (case ignored). A null value counts as set, because equalsIgnoreCase(null) is false.
			if(!"[NA]".equalsIgnoreCase(value1))
				{
		 			flag=true;
			 	}
			   if(!"[NA]".equalsIgnoreCase(value2))
				{
		 			flag1=true;
			 	}
			   if(!"[NA]".equalsIgnoreCase(value3))
				{
		 			flag2=true;
			 	}	
			  if(flag||flag1||flag2)
		 	{
		 		table = getPdfPTable(5,100,0,0,0);
		 		table.setWidths(new int[]{2,24,25,24,25});
				
				table.addCell(emptyCell);
            			//Column Details details inserting
					cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.customColumnDetails"),orangeSmallTitleFont),white,repborder,0.5f,4);
						cell.setColspan(4);
						cell.setBorder(Rectangle.BOTTOM);
						cell.setBorderColorBottom(repborder);
						table.addCell(cell);
				
							table.addCell(emptyCell);
							table.addCell(getPdfPCell(new Phrase(I18N.getMsg(colName1),f3),white,repborder, 0, 3));
							table.addCell(getPdfPCell(new Phrase(""+value1,f0),white,repborder, 0, 3));
							table.addCell(getPdfPCell(new Phrase(I18N.getMsg(colName2),f3),white,repborder, 0, 3));
							table.addCell(getPdfPCell(new Phrase(""+value2,f0),white,repborder, 0, 3));
							table.addCell(emptyCell);
							table.addCell(getPdfPCell(new Phrase(I18N.getMsg(colName3),f3),white,repborder, 0, 3));
							table.addCell(getPdfPCell(new Phrase(""+value3,f0),white,repborder, 0, 3));
							
							cell = getPdfPCell(new Phrase(" ",f3),white,repborder,0);cell.setColspan(5);
							table.addCell(cell);
				document.add(table);
			}	 
			table = getPdfPTable(2,100,0,0,0);
			// 2% indent and 98% for the section title.
			table.setWidths(new int[]{2,98});
			table.addCell(emptyCell);
			table.setSpacingAfter(5);
			
			//Interface details inserting
			cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.InterfaceDetails"),orangeSmallTitleFont),white,repborder,0.5f,4);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(repborder);
			table.addCell(cell);
			
			document.add(table);
			HashMap parameterMap = new HashMap();
			// RESOURCEID must be a Long, or the cast throws ClassCastException. It is passed to
			// the interface view as a string parameter.
			parameterMap.put("RESOURCEID", ((Long)rowData.get("RESOURCEID")).toString());
			// A synthetic request carries only the resource id, so the interface view is scoped to
			// this one device.
			HttpReqWrapper requestWrapper = new HttpReqWrapper("/", parameterMap, new HashMap());
			ViewContext interfaceCtx = ViewContext.getViewContext("NCMDeviceInterfacesHomeView", requestWrapper);//No I18N
			interfaceCtx.setRenderType(3);
			// The interface view is rendered inline into the same document, directly below its
			// title.
			PDFUtil.includeView(sc, interfaceCtx, parent, document, pdfWriter, theme, boxType,false);
			document.add(getDummyTable());
			
			
    	}
    	// Added once after all devices; it carries the no-data message when the list was empty.
    	document.add(getBottomTable(nodatamessage));
	
	return getPdfPCell(new Phrase(""),white,white,0);
    }

/**
 * The header is written to the document directly, and null is returned.
 */
public Object getNetworkInventoryReportTablePdfWithHeader(Document document, ViewContext viewCtx) throws Exception
{
	 	HttpServletRequest request = viewCtx.getRequest();
	    PdfPTable header = (PdfPTable)getReportHeaderInfo(document,request);
	    document.add(header);
	    return null;
}

/**
 * The header is written first, so it comes before the configuration change table in the document.
 */
public Object getConfigChangesReportTablePdfWithHeader(Document document, ViewContext viewCtx) throws Exception
{
	 	HttpServletRequest request = viewCtx.getRequest();
	    PdfPTable header = (PdfPTable)getReportHeaderInfo(document,request);
	    document.add(header);
	    return getConfigChangesReportTablePdf(document, viewCtx);
}
}
