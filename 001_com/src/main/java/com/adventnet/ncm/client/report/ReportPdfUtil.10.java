package com.adventnet.ncm.client.report;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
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
import java.awt.Image;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Writes the switch-port report sections for one device straight into the PDF document; callers
 * get back only a blank placeholder cell.
 */
public class ReportPdfUtil
{

	private Font f0=null;
	private Font f1=null, flt=null ;

	private Font linkText = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL, Color.BLUE);

	//Color
	private Color repborder = null;
	private Color repborderl = null;
	private Color repinnertitlebg = null;
	private Color white = new Color(255, 255, 255);
	
	private Color innerTableHeader = new Color( (8694996));
	private Color innerBody =  new Color( (13292508));
	
	//SPM
	private Font orangeSmallTitleFont = null;
	
	

	
	/**
	 * Needs a numeric RESOURCEID request parameter, or new Long throws. A device without a
	 * switch-port summary row gets only a "not available" line; otherwise the summary, graph,
	 * legend and port view are added, plus multi-MAC sections when IS_MACADDR_SELECTED is true.
	 */
	public Object getDeviceSPMReportPdf(ServletContext application, ViewContext vc, Object parent, Document document, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception 
	{
		HttpServletRequest request = vc.getRequest();

		Persistence persistence = (Persistence) NCMLookupUtil.getInstance().getPersistence();

		String resourceID = request.getParameter("RESOURCEID");		
		String hostName = NCMClientUtil.getInstance().getResourceName(new Long(resourceID));

		PdfPTable maintable = getPdfPTable(1, 100, 0, 0, 0);
		maintable.getDefaultCell().setPadding(4);
		maintable.setWidthPercentage(100);

		PdfPCell mainTableCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ReportDetails"),flt),innerTableHeader,innerBody,0.5f);
		mainTableCell.setPadding(4);
		maintable.addCell(mainTableCell);

		Criteria rescri = new Criteria(new Column("NCMSwitchPortSummary", "RESOURCEID"),new Long(resourceID),0); 		
		DataObject dObj = persistence.get("NCMSwitchPortSummary",rescri);
		// Return early so no graph, legend or port view is written for a device that was never
		// scanned.
		if(dObj.isEmpty())
		{
			PdfPCell dataNotAvaCell = getPdfPCell(new Phrase( I18N.getMsg("ncm.ReportPdfUtil.SwitchPortDataNotAvailableHost") +" : "+ hostName, f1),innerBody,repborderl,0f,4f);
			maintable.addCell(dataNotAvaCell);
			maintable.addCell(getDummyTable());
			document.add(maintable);
			return  getPdfPCell(new Phrase(""), white, white, 0);
		}

		PdfPTable table = getPdfPTable(6, 100, 0, 0, 0);
		// Six relative columns make two label / colon / value groups per row (20+2+28 on each
		// side). The twelve cells below fill exactly two rows, so add them in pairs of fields, or
		// every later field shifts position.
		int[] iw ={20, 2, 28, 20, 2, 28};
		table.setWidths(iw);

		PdfPCell emptyCell = getPdfPCell(new Phrase(" ", f0), white, repborder,0); 

		Row resSPMStatus = dObj.getFirstRow("NCMSwitchPortSummary");

		String deviceSPMStatus = (String) resSPMStatus.get("STATUS");		
		Timestamp tstamp = (Timestamp) resSPMStatus.get("LASTSCANTIME");		
		// LASTSCANTIME has to be set on every summary row; only LASTSUCCESSSCAN may be null and
		// falls back to a "not available" text.
		String SlastCheckTime = NCMClientUtil.getInstance().getFormatedDateString(tstamp.getTime());

		com.lowagie.text.Image imgObj=null;
		Chunk chunk  = null;		

		PdfPCell hostNameCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.HostName"),f0),white, white, 0.5f);
		hostNameCell.setPaddingRight(0f);
		PdfPCell colCell1 = getPdfPCell(new Phrase(":",f0),white, white, 0.5f);
		colCell1.setPaddingRight(0f);
		PdfPCell hostNameVal = getPdfPCell(new Phrase(hostName,f0),white, white, 0.5f);
		hostNameVal.setPaddingLeft(0f);			

		Timestamp successscantime = (Timestamp) resSPMStatus.get("LASTSUCCESSSCAN");
		String successScan = null;		
		if(successscantime != null)
		{
			successScan = NCMClientUtil.getInstance().getFormatedDateString(successscantime.getTime()) ;
		}
		else
		{
			successScan =  I18N.getMsg("ncm.ReportPdfUtil.NotAvailable"); 
		}

		PdfPCell lastScanCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastSuccessfulScan"),f0),white, white, 0.5f);
		lastScanCell.setPaddingRight(0f);
		PdfPCell colCell2 = getPdfPCell(new Phrase(":",f0),white, white, 0.5f);
		colCell2.setPaddingRight(0f);
		PdfPCell lastScanVal = getPdfPCell(new Phrase(successScan ,f0),white, white, 0.5f);
		lastScanVal.setPaddingLeft(0f);		


		//last scan status with image icon

		String imageName = null;
		// STATUS must be non-null. Only the exact value "FAILURE" shows the violation icon; every
		// other value is shown as Success.
		if(deviceSPMStatus.equals("FAILURE"))
		{
			imageName = "violation_ico.gif";
			deviceSPMStatus = I18N.getMsg("jsp.commonstr.Failure");
		}
		else{			
			deviceSPMStatus = I18N.getMsg("jsp.commonstr.Success");
			imageName = "compliant_ico.gif";
		}

		// The icon is read from the server install tree at render time, so a missing image file
		// makes the whole report fail.
		imgObj = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/"+imageName);	
		imgObj.scalePercent(70);
		Phrase statusPh = new Phrase(deviceSPMStatus,f0);
		// The -2 vertical offset drops the icon so it lines up with the text baseline. Inserting
		// it at index 0 puts it before the status word.
		chunk = new Chunk(imgObj, 0, -2);
		statusPh.add(0, chunk);

		PdfPCell spmStatusCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.LastScanStatus"),f0),white, white, 0.5f);
		spmStatusCell.setPaddingRight(0f);
		PdfPCell colCell3 = getPdfPCell(new Phrase(":",f0),white, white, 0.5f);
		colCell3.setPaddingRight(0f);
		PdfPCell spmStatusVal = getPdfPCell(statusPh,white, white, 0.5f);
		spmStatusVal.setPaddingLeft(2f);		


		PdfPCell spmlastScanAtCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastScannedAt"),f0),white, white, 0.5f);
		spmlastScanAtCell.setPaddingRight(0f);
		PdfPCell colCell4 = getPdfPCell(new Phrase(":",f0),white, white, 0.5f);
		colCell4.setPaddingRight(0f);
		PdfPCell spmlastScanAtVal = getPdfPCell(new Phrase(SlastCheckTime,f0),white, white, 0.5f);
		spmlastScanAtVal.setPaddingLeft(0f);


		table.addCell(hostNameCell);
		table.addCell(colCell1);
		table.addCell(hostNameVal);
		table.addCell(lastScanCell);
		table.addCell(colCell2);
		table.addCell(lastScanVal);
		table.addCell(spmStatusCell);
		table.addCell(colCell3);
		table.addCell(spmStatusVal);
		table.addCell(spmlastScanAtCell);
		table.addCell(colCell4);
		table.addCell(spmlastScanAtVal);

		maintable.addCell(getPdfPCell(table, white, innerBody, 0.5f));
		maintable.addCell(getDummyTable());

		document.add(maintable);

		// The graph goes after the summary table so it appears below it in the document.
		document.add((Element)getDeviceSPMReportGraph(document,request));
		document.add(getDummyTable());

		//Port Details

		PdfPTable porttable = getPdfPTable(2, 100, 0, 0, 0);
		// The narrow first column indents the section title by 2% of the page width.
		porttable.setWidths(new int[]{2,98});
		porttable.addCell(emptyCell);

		porttable.setSpacingAfter(5);

		PdfPCell portDetCell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.PortsDetails"),orangeSmallTitleFont),white,repborder,0.5f,4f);
		portDetCell.setBorder(Rectangle.BOTTOM);
		portDetCell.setBorderColorBottom(repborder);
		porttable.addCell(portDetCell);
		document.add(porttable);


		// One legend label column, then four icon / text pairs. The table is right-aligned at 98%
		// width, like the MAC tables below.
		PdfPTable legendtable = getPdfPTable(9, 98, 4, 4, 0);
		int[] t2w = {9,3,20,3,21,3,17,3,19};
		legendtable.setWidths(t2w);
		legendtable.setHorizontalAlignment(Element.ALIGN_RIGHT);


		com.lowagie.text.Image adminupImage = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/administratively_up.gif");	
		adminupImage.scalePercent(75);

		com.lowagie.text.Image admindownImage = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/administratively_down.gif");	
		admindownImage.scalePercent(75);

		com.lowagie.text.Image operupImage = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/operationally_up.gif");	
		operupImage.scalePercent(75);

		com.lowagie.text.Image operdownImage = com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/operationally_down.gif");	
		operdownImage.scalePercent(75);

		PdfPCell t2c1 = getPdfPCell(new Phrase("  "+ I18N.getMsg("jsp.commonstr.Legend")+"  :  ", f0), repinnertitlebg, innerBody, 0);			
		PdfPCell t2c2 = getPdfPCell(new Phrase(new Chunk(adminupImage, 0, -2)), repinnertitlebg, innerBody, 0);
		PdfPCell t2c3 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AdministrativelyUp"), f0), repinnertitlebg, innerBody, 0);
		PdfPCell t2c4 = getPdfPCell(new Phrase(new Chunk(admindownImage, 0, -2)), repinnertitlebg, innerBody, 0);		
		PdfPCell t2c5 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AdministrativelyDown"), f0), repinnertitlebg, innerBody, 0);
		PdfPCell t2c6 = getPdfPCell(new Phrase(new Chunk(operupImage, 0, -2)), repinnertitlebg, innerBody, 0);
		PdfPCell t2c7 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.OperationallyUp"), f0), repinnertitlebg, innerBody, 0);
		PdfPCell t2c8 = getPdfPCell(new Phrase(new Chunk(operdownImage, 0, -2)), repinnertitlebg, innerBody, 0);
		PdfPCell t2c9 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.OperationallyDown"), f0), repinnertitlebg, innerBody, 0);

		t2c1.setPaddingRight(0);

		t2c1.setPadding(0);			
		legendtable.addCell(t2c1);
		legendtable.addCell(t2c2);
		legendtable.addCell(t2c3);
		legendtable.addCell(t2c4);
		legendtable.addCell(t2c5);
		legendtable.addCell(t2c6);
		legendtable.addCell(t2c7);
		legendtable.addCell(t2c8);
		legendtable.addCell(t2c9);

		document.add(legendtable);

		ViewContext vctx = ViewContext.getViewContext("SPM_DD_View",request);
		vctx.setRenderType(3);
		PDFUtil.includeView(application,vctx,parent,document,pdfWriter,theme,boxType);


		// Stays false when the attribute is absent. It is read only after the port view has been
		// included.
		Boolean isMacAddrSelected = false;

		if(request.getAttribute("IS_MACADDR_SELECTED")!= null){
			isMacAddrSelected =(Boolean) request.getAttribute("IS_MACADDR_SELECTED");
		}
		document.add(getDummyTable());
		request.getAttribute("IS_MACADDR_SELECTED");
		if(isMacAddrSelected) {

      		document.add((Element)multiMacAddr(application, vc, parent, document, pdfWriter, theme, boxType,resourceID));

		}

		return  getPdfPCell(new Phrase(""), white, white, 0);
	}




	/**
	 * For each interface of the resource, writes a MAC section only when the interface is flagged
	 * MULTIMACPORT and has at least one forwarding-table row. Returns a blank cell; the content
	 * goes straight into the document.
	 */
	public Object multiMacAddr(ServletContext application, ViewContext vc, Object parent, Document document, PdfWriter pdfWriter, PDFTheme theme, String boxType,String resourceID) throws Exception 
	{
		Persistence persistence = (Persistence) NCMLookupUtil.getInstance().getPersistence();
		String hostName = NCMClientUtil.getInstance().getResourceName(new Long(resourceID));
		DataObject mapperDO = null;
		Criteria cri = new Criteria(new Column("NCMSNMPInterface", "RESOURCEID"), new Long(resourceID),0);    		
		List tableList = new ArrayList();
		tableList.add("NCMSNMPInterface");
		tableList.add("NCMFDBTable");

		// NCMFDBTable is optional, so interfaces that have no forwarding-table rows still come
		// back.
		List optionalList = new ArrayList();
		optionalList.add("NCMFDBTable");

		mapperDO = persistence.get(tableList,optionalList ,cri);


		Row row = null;

		String ifindex = null;
		String portnum = null;
		Iterator itr = mapperDO.getRows("NCMSNMPInterface");

		while(itr.hasNext()){
			row    = (Row)itr.next();
			// IFINDEX must be non-null on every interface row.
			ifindex  = ((Integer)row.get("IFINDEX")).toString();

			boolean isMultiMac  = (boolean)((Boolean)row.get("MULTIMACPORT")).booleanValue();		
			Criteria multimaccri = new Criteria(new Column("NCMFDBTable", "IFINDEX"), new Integer(ifindex),0);	    			
			multimaccri = multimaccri.and(new Criteria(new Column("NCMFDBTable", "RESOURCEID"), new Long(resourceID),0));

			int maccount = 0;
			// Filters the rows already loaded into mapperDO; no new query runs per interface.
			Iterator macitr = mapperDO.getRows("NCMFDBTable", multimaccri);
			while(macitr.hasNext()){
				portnum = ((Integer)row.get("PORTNO")).toString();
				macitr.next();
				maccount++;
			}

			if(isMultiMac && maccount > 0)
			{

				PdfPTable macmaintable = getPdfPTable(2, 100, 0, 0, 0);
				macmaintable.getDefaultCell().setPadding(4);
				macmaintable.setWidthPercentage(98);
				int[] macw = {90,10};
				macmaintable.setWidths(macw);
				PdfPCell macmainTableCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.MultipleMacAddresses"),orangeSmallTitleFont),white,white,0.5f,4f);
				macmainTableCell.setPaddingRight(0f);
				// Destination names combine resource and ifIndex, e.g. resource 5, ifIndex 12
				// gives "5_12_PortView". They must stay unique per interface, or links jump to the
				// wrong section.
				PdfPCell topValueCell = getPdfPCell(new Phrase(new Chunk("[ Top ]",linkText).setLocalGoto((resourceID+"_"+ifindex)+"_PortView")),white,white,0.0f);
				topValueCell.setPaddingLeft(0f);
				topValueCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				macmaintable.addCell(macmainTableCell);
				macmaintable.addCell(topValueCell);

				// The anchor is added before the section's tables so a jump lands at the section
				// heading.
				Chunk chunkan1= new Chunk(" ").setLocalDestination((resourceID+"_"+ifindex)+"_MacView");
				document.add(chunkan1);

				PdfPTable mactable = getPdfPTable(3, 98, 4, 4, 0);
				macw = new int[]{36,32,30};
				mactable.setWidths(macw);
				mactable.setHorizontalAlignment(Element.ALIGN_RIGHT);


				PdfPCell macInfoCell = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.HostName")+" :"+hostName, f1),repinnertitlebg,innerBody,0);
				macInfoCell.setPaddingRight(0);
				macInfoCell.setPadding(0);
				mactable.addCell(macInfoCell);

				macInfoCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.IFIndex")+" : "+ifindex, f1),repinnertitlebg,innerBody,0);
				macInfoCell.setPaddingRight(0);
				macInfoCell.setPadding(5);
				mactable.addCell(macInfoCell);

				macInfoCell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Port")+portnum, f1),repinnertitlebg,innerBody,0);
				macInfoCell.setPaddingRight(0);
				macInfoCell.setPadding(5);
				mactable.addCell(macInfoCell);

				document.add(macmaintable);
				document.add(mactable);

				// The values go through a request wrapper so NCMMACView reads RESOURCEID and
				// IFINDEX as ordinary request parameters for this one interface.
				HashMap  parameterMap1 = new HashMap();
				parameterMap1.put("RESOURCEID",resourceID);
				parameterMap1.put("IFINDEX",ifindex);	

				HttpReqWrapper macrequestWrapper = new  HttpReqWrapper("/",parameterMap1,new HashMap());
			
				ViewContext macCtx = ViewContext.getViewContext("NCMMACView",macrequestWrapper);
				PDFUtil.includeView(application,macCtx,parent,document,pdfWriter,theme,boxType, true);
				document.add(getDummyTable());

			}
		}

		return getPdfPCell(new Phrase(" "), white ,white,0);

	}

	

}
