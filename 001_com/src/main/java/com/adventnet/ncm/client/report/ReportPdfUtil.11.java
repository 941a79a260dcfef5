package com.adventnet.ncm.client.report;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.tools.switchportmapper.SwitchPortMapper;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.DefaultPieDataset;

public class ReportPdfUtil
{
    private Font f0 = null;
    private Font f1 = null;
    private Font f3 = null;
    private Font flt = null;

    private Color repbg = null;
    private Color repborder = null;
    private Color repborderl = null;
    private Color repinnertitlebg = null;
    
    private Color white = new Color(255, 255, 255);
    /**
     * The single-int Color constructor reads the value as 0xRRGGBB, so 8694996 gives (132, 172,
     * 212) and 13292508 gives (202, 211, 220).
     */
    private Color innerTableHeader = new Color(8694996);
    private Color innerBody = new Color(13292508);

    private Font whiteFont = null;
    private Font orangeSmallTitleFont = null;
    
    /**
     * Writes a port-mapper report for a set of switches straight into the document: header, pie
     * summary, then one section per switch. The list is first narrowed to devices that isSwitch
     * accepts.
     */
    public Object getDeviceGroupSPMReportPdf(ServletContext sc, ViewContext viewCtx, Object parent, Document document, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception
    {   
        HttpServletRequest request = viewCtx.getRequest();
        String dgIdParam = (String) request.getParameter("DEVICE_GROUP_ID");
        Long dgId = null;
        List resourceIdList = null;
        if (dgIdParam != null) {
            dgId = new Long(dgIdParam);
            // When the list comes from the RESOURCEID_LIST attribute, the loop below edits that
            // same list object, which getDGroupSPMReportGraph reads again. The filter must
            // therefore run before the graph is added.
            resourceIdList = (List)request.getAttribute("RESOURCEID_LIST");
            if(resourceIdList == null){
            	resourceIdList = DeviceChooserUtil.getInstance().getAssociatedResourceIdsForUser(dgId, request);
            }
            // Removing in place shifts later items left, so i-- makes the loop revisit the same
            // index. For [a, b, c] with b dropped at i=1, c moves to index 1 and is checked next.
            for(int i=0; i<resourceIdList.size(); i++){
               boolean isSwitch = SwitchPortMapper.getInstance().isSwitch(Long.parseLong(resourceIdList.get(i).toString()));
               if(!isSwitch){
            	   resourceIdList.remove(i);
            	   i--;
               }
            }
        }else{
        	// Without DEVICE_GROUP_ID, the RESOURCEID_LIST request attribute is required, since
        	// there is no lookup fallback on this branch.
        	resourceIdList = (List)request.getAttribute("RESOURCEID_LIST");
        	for(int i=0; i<resourceIdList.size(); i++){
        		boolean isSwitch = SwitchPortMapper.getInstance().isSwitch(Long.parseLong(resourceIdList.get(i).toString()));
        		if(!isSwitch){
         		   resourceIdList.remove(i);
         		   i--;
         	    }
         	}
        }
        PdfPTable header= (PdfPTable)getReportHeaderInfo(document,request);
        document.add(header);
        document.add(getDummyTable());
        
        document.add((Element)getDGroupSPMReportGraph(document,request));
        document.add(getDummyTable());
        
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
       
        // toArray into Long[] requires every list element to be a Long. Any other type fails with
        // ArrayStoreException.
        Criteria resCriteria = new Criteria(new Column("NCMResourcesInfo","RESOURCEID"), resourceIdList.toArray(new Long[resourceIdList.size()]), 8);
        DataObject dObj = persistence.get("NCMResourcesInfo",resCriteria);
        Iterator resRows = dObj.getRows("NCMResourcesInfo");
        
        while(resRows.hasNext())
        {
        	Row resRow = (Row) resRows.next();
        	Long resourceID = (Long) resRow.get("RESOURCEID");
        	String hostName  = ((NCMClientUtil.getInstance().getResourceName(new Long(resourceID.longValue()))));
        	Criteria rescri =  new Criteria(new Column("NCMSwitchPortSummary","RESOURCEID"), new Long(resourceID.longValue()),0);
        	PdfPTable table1=getPdfPTable(2,100,0,0,0);
            table1.getDefaultCell().setPadding(25);
            Image imgObj= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif");
            imgObj.scalePercent(70);
            Phrase imgPhrase= new Phrase(new Chunk(imgObj,0,0));
                        
            Phrase phrase = new Phrase(" "+hostName,flt);
            // Inserting at index 0 puts the device icon before the host name text.
            phrase.add(0, imgPhrase);
            PdfPCell hostNameCell=getPdfPCell(phrase,repbg,repborder,0f,4);
            hostNameCell.setVerticalAlignment(Element.ALIGN_MIDDLE);            
            hostNameCell.setNoWrap(true);
            table1.addCell(hostNameCell);
            // Reassigning dObj does not disturb resRows, which was taken from the earlier
            // DataObject.
            dObj = persistence.get("NCMSwitchPortSummary",rescri);
            Row summaryRow =dObj.getRow("NCMSwitchPortSummary");
            // With no summary row, the device gets only a header and a full-width "not available"
            // row. Its port details and legend are skipped.
            if(summaryRow==null)
            {
            	PdfPCell dataNotAvaCell=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastSuccessfulScan") +"  :  "+I18N.getMsg("ncm.ReportPdfUtil.NotAvailable"),whiteFont),repbg,repborder,0f,4);
            	dataNotAvaCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            	dataNotAvaCell.setNoWrap(true);
            	table1.addCell(dataNotAvaCell);
            	dataNotAvaCell=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DataNotAvailable"),f1),innerBody,repborderl,0f,4);
            	dataNotAvaCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            	dataNotAvaCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            	dataNotAvaCell.setNoWrap(true);
            	dataNotAvaCell.setColspan(2);
            	table1.addCell(dataNotAvaCell);
            	document.add(table1);
            	document.add(getDummyTable());
            }     	
            else
            {
            
            Timestamp successscantime=(Timestamp)summaryRow.get("LASTSUCCESSSCAN") ;
            String successScan=null;
            // LASTSUCCESSSCAN may be null, which shows the data-not-available text instead of a
            // date.
            if(successscantime!=null)
            {
            	successScan=NCMClientUtil.getInstance().getFormatedDateString(successscantime.getTime());
            }
            else
            {
            	successScan=I18N.getMsg("jsp.commonstr.DataNotAvailable");				
            }
            PdfPCell lastScanCell=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.LastSuccessfulScan") +"  :  "+successScan,whiteFont),repbg,repborder,0f,4);
            lastScanCell.setHorizontalAlignment(Element.ALIGN_RIGHT);    
            lastScanCell.setNoWrap(true);
            table1.addCell(lastScanCell);
            document.add(table1);
            String spmStatusDisplay=(String)summaryRow.get("STATUS") ;
            String imageName = null;
            // Only the exact value "FAILURE" shows the failure icon. Any other STATUS string is
            // shown as success, and STATUS must not be null.
            if(spmStatusDisplay.equals("FAILURE")){
            	imageName = "violation_ico.gif";
            	spmStatusDisplay=I18N.getMsg("jsp.commonstr.Failure");
            }
            else
            {
            	spmStatusDisplay=I18N.getMsg("jsp.commonstr.Success");
            	imageName= "compliant_ico.gif";
            }
            imgObj= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/"+imageName);
            imgObj.scalePercent(70);
            Phrase statusPh= new Phrase(" "+spmStatusDisplay,f0);
            // The -2 offset drops the icon slightly below the text baseline so it lines up with
            // the words.
            Chunk chunk= new Chunk(imgObj,0,-2);
            // Both inserts go to position 0, so the final order is separator, icon, then status
            // text.
            statusPh.add(0,chunk);
            statusPh.add(0,new Chunk("  :  ",f0));
            
            //Adding Sub table for the scan status at the last scanned time
            PdfPTable table2=getPdfPTable(4,100,0,0,0);
            // Four relative widths for four cells, so the status label, value, "scanned at" label
            // and date fill exactly one row.
            int[] t2w={16,32,28,24};
            table2.setWidths(t2w);
            table2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            PdfPCell scanStatusCell=getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.LastScanStatus"),f0),innerBody,repborderl,0f,4);
            scanStatusCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            table2.addCell(scanStatusCell);
            PdfPCell scanStatusVal=getPdfPCell(statusPh,innerBody,repborderl,0f,4);
            table2.addCell(scanStatusVal);
            // Unlike LASTSUCCESSSCAN, LASTSCANTIME has no null fallback, so a summary row must
            // always carry it.
            Timestamp lastCheckTime=(Timestamp)summaryRow.get("LASTSCANTIME");
            String lastCheckedAt=NCMClientUtil.getInstance().getFormatedDateString(lastCheckTime.getTime());
            PdfPCell lastScanAtCell=getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.LastScannedAt"),f0),innerBody,repborderl,0f,2);
            lastScanAtCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table2.addCell(lastScanAtCell);
            PdfPCell lastScanAtVal=getPdfPCell(new Phrase("  :  " +lastCheckedAt,f0),innerBody,repborderl,0f,4);
            lastScanAtVal.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table2.addCell(lastScanAtVal);           
            document.add(table2);         	
            PdfPCell emptyCell=getPdfPCell(new Phrase(" ",f0),white,repborder,0f);
            PdfPTable table3=getPdfPTable(2,100,0,0,0);
            // The narrow 2-unit first column holds an empty cell that indents the "Port Details"
            // title.
            int[] t3w={2,98};
            table3.setWidths(t3w);
            table3.addCell(emptyCell);
            table3.setSpacingAfter(5);
            PdfPCell portDetCell=getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.PortDetails"),orangeSmallTitleFont),white,repborder,0.5f,4);
            portDetCell.setBorder(Rectangle.BOTTOM);
            portDetCell.setBorderColorBottom(repborder);
            table3.addCell(portDetCell);
            document.add(table3);
            
            //Adding the legends for individual port                
            PdfPTable legendtable=getPdfPTable(9,98,4,4,0);
            // One label column plus four icon/text pairs gives nine columns. The width array
            // length must equal the column count, or setWidths throws, so change both together.
            int[] t3colwid= {9,3,20,3,21,3,17,3,19};
            legendtable.setWidths(t3colwid);
            legendtable.setHorizontalAlignment(Element.ALIGN_RIGHT);
            
            Image adminupImage= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/administratively_up.gif");
            adminupImage.scalePercent(75);
            Image admindownImage= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/administratively_down.gif");
            admindownImage.scalePercent(75);
            Image operupImage= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/operationally_up.gif");
            operupImage.scalePercent(75);
            Image operdownImage= Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/operationally_down.gif");
            operdownImage.scalePercent(75);
            
            PdfPCell t2c1=getPdfPCell(new Phrase("  "+I18N.getMsg("jsp.commonstr.Legend")+"  :  ",f0),repinnertitlebg,innerBody,0);
            PdfPCell t2c2=getPdfPCell(new Phrase(new Chunk(adminupImage,0,-2)),repinnertitlebg,innerBody,0);
            PdfPCell t2c3=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AdministrativelyUp"),f0),repinnertitlebg,innerBody,0);
            PdfPCell t2c4=getPdfPCell(new Phrase(new Chunk(admindownImage,0,-2)),repinnertitlebg,innerBody,0);
            PdfPCell t2c5=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.AdministrativelyDown"),f0),repinnertitlebg,innerBody,0);
            PdfPCell t2c6=getPdfPCell(new Phrase(new Chunk(operupImage,0,-2)),repinnertitlebg,innerBody,0);
            PdfPCell t2c7=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.OperationallyUp"),f0),repinnertitlebg,innerBody,0);                
            PdfPCell t2c8=getPdfPCell(new Phrase(new Chunk(operdownImage,0,-2)),repinnertitlebg,innerBody,0);
            PdfPCell t2c9=getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.OperationallyDown"),f0),repinnertitlebg,innerBody,0);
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

            //Render the switch port details view for this device
            HashMap parameterMap=new HashMap();
            parameterMap.put("RESOURCEID",resourceID);         
            // The wrapped request carries only RESOURCEID, so the included view renders this one
            // device.
            HttpReqWrapper requestWrapper=new HttpReqWrapper("/",parameterMap,new HashMap());
            ViewContext interfaceCtx = ViewContext.getViewContext("SPM_DD_View",requestWrapper);
            interfaceCtx.setRenderType(3);
            // The included view writes into the same document, directly after the legend table.
            PDFUtil.includeView(sc, interfaceCtx, parent, document, pdfWriter, theme, boxType, true);
            // IS_MACADDR_SELECTED is read only after includeView, because the view sets it on the
            // wrapper while rendering. If it is absent, the extra section is skipped.
            Boolean isMacAddrSelected=false;
            if(requestWrapper.getAttribute("IS_MACADDR_SELECTED")!=null)
            {
            	isMacAddrSelected = (Boolean)requestWrapper.getAttribute("IS_MACADDR_SELECTED");
            }
            document.add(getDummyTable());
            if(isMacAddrSelected)
                document.add((Element)multiMacAddr(sc,viewCtx, parent, document, pdfWriter, theme, boxType,resourceID.toString()));
        }
        }
        
        // All content has already been added to the document, so callers receive only an empty
        // placeholder cell.
        return getPdfPCell(new Phrase(""),white,white,0);
    }
    
    /**
     * Sums port counts over all RESOURCEID_LIST devices. It returns a two-column table with counts
     * at 60% on the left and the pie at 40% on the right.
     */
    private Object getDGroupSPMReportGraph(Document document,HttpServletRequest request)throws Exception{

        DefaultPieDataset data = new DefaultPieDataset();        

        long totalPort = 0l ;
        long usedPort = 0l ;
        long availblePort = 0l ;
        long transientPort = 0l ;   

        List deviceList = (List)request.getAttribute("RESOURCEID_LIST");
        // An empty list skips the query, and the chart is still built with all-zero slices.
        boolean isDataAvailable = (deviceList.size() != 0);
        if(isDataAvailable){
            Criteria criteria = new Criteria(new Column("NCMSwitchPortSummary","RESOURCEID"), deviceList.toArray(new Long[deviceList.size()]), 8);
            DataObject dobj=NCMLookupUtil.getInstance().getPersistence().get("NCMSwitchPortSummary",criteria);
            Row summaryRow =null;  
            if(dobj.containsTable("NCMSwitchPortSummary")){
            	Iterator itr = dobj.getRows("NCMSwitchPortSummary");

                while(itr.hasNext()){                
                    summaryRow= (Row)itr.next();            
                    // Counts are summed into longs so many devices cannot overflow an int. Each
                    // column must be a non-null Integer.
                    totalPort = totalPort + ((Integer)summaryRow.get("TOTALPORTCOUNT")).intValue();            
                    usedPort = usedPort + ((Integer)summaryRow.get("USEDPORT")).intValue();
                    availblePort = availblePort + ((Integer)summaryRow.get("AVAILABLEPORT")).intValue();            
                    transientPort = transientPort + ((Integer)summaryRow.get("TRANSIENTPORT")).intValue();
                }
            }else{
                isDataAvailable = false;
            }            
        }    
        // These keys are read back at the getValue calls below, so they must stay identical in
        // both places.
        data.setValue("Used Port",usedPort);
        data.setValue("Available Port",availblePort);
        data.setValue("Transient Port",transientPort);

        if(data != null) {
            JFreeChart chart = ChartFactory.createPieChart3D(null, data, true, true, false);


            PdfPTable table1 = new PdfPTable(2);
            table1.setWidths(new int[]{60,40});
            table1.getDefaultCell().setPadding(4f);
            table1.setWidthPercentage(100);
            PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.DistributionOfPorts"),flt),innerTableHeader,innerBody,0.5f);
            cell.setColspan(2);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setPadding(4f);
            table1.addCell(cell);
            // setValue(key, double) stores the value boxed as a Double, hence the cast. The total
            // shown above is the summed TOTALPORTCOUNT, not used + available + transient, so the
            // figures need not add up.
            int used = ((Double)data.getValue("Used Port")).intValue(),avail = ((Double)data.getValue("Available Port")).intValue(),transp = ((Double)data.getValue("Transient Port")).intValue();

            com.lowagie.text.Image imgObj =null;    
            PdfPTable innerTable = new PdfPTable(4);
            // Icon, label, colon and value make four columns, and each block below adds exactly
            // four cells, i.e. one row. The total row has a blank icon cell.
            innerTable.setWidths(new int[]{5,65,5,25});       
            PdfPCell icell_1 = getPdfPCell(new Phrase(""),Color.WHITE,Color.WHITE,0);
            PdfPCell icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.TotalNumberOfPorts"),f3),Color.WHITE,Color.WHITE,0);
            PdfPCell icell_3 = getPdfPCell(new Phrase(":",f0),Color.WHITE,Color.WHITE,0);
            PdfPCell icell_4 = getPdfPCell(new Phrase(String.valueOf(totalPort),f0),Color.WHITE,Color.WHITE,0);
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);        

            imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/unchanged_bg.gif");
            imgObj.scalePercent(70);
            icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj,0,0)),Color.WHITE,Color.WHITE,0);
            icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.NumberOfUsedPorts"),f0),Color.WHITE,Color.WHITE,0);
            icell_3 = getPdfPCell(new Phrase(":",f0),Color.WHITE,Color.WHITE,0);
            icell_4 = getPdfPCell(new Phrase(String.valueOf(used),f0),Color.WHITE,Color.WHITE,0);
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);        

            imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/changed_bg.gif");
            imgObj.scalePercent(70);
            icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj,0,0)),Color.WHITE,Color.WHITE,0);
            icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.NumberOfAvailablePorts"),f0),Color.WHITE,Color.WHITE,0);
            icell_3 = getPdfPCell(new Phrase(":",f0),Color.WHITE,Color.WHITE,0);
            icell_4 = getPdfPCell(new Phrase(String.valueOf(avail),f0),Color.WHITE,Color.WHITE,0);
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);    

            imgObj = Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/conflict_bg.gif");
            imgObj.scalePercent(70);
            icell_1 = getPdfPCell(new Phrase(new Chunk(imgObj,0,0)),Color.WHITE,Color.WHITE,0);
            icell_2 = getPdfPCell(new Phrase(I18N.getMsg("jsp.commonstr.NumberOfTransientPorts"),f0),Color.WHITE,Color.WHITE,0);
            icell_3 = getPdfPCell(new Phrase(":",f0),Color.WHITE,Color.WHITE,0);
            icell_4 = getPdfPCell(new Phrase(String.valueOf(transp),f0),Color.WHITE,Color.WHITE,0);
            innerTable.addCell(icell_1);
            innerTable.addCell(icell_2);
            innerTable.addCell(icell_3);
            innerTable.addCell(icell_4);    

            cell = getPdfPCell(innerTable,Color.WHITE,innerBody,0.5f);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // Left plus bottom here, and bottom plus right on the chart cell, close the box under
            // the title row.
            cell.setBorder(Rectangle.LEFT|Rectangle.BOTTOM);
            table1.addCell(cell);        

            HashMap dataMap = new HashMap();
            dataMap.put("PIEDATASET", data);
            GraphUtil util = new GraphUtil();
            // Styling is applied before the chart is rendered to an image, so it must stay ahead
            // of createBufferedImage.
            util.processPieChart(chart, dataMap, "SWITCHPORT_PIE_GRAPH");
            // A 260x140 px image scaled to 70% takes about 182x98 points in the cell.
            java.awt.Image img = chart.createBufferedImage(260,140);        
            imgObj = Image.getInstance(img,Color.WHITE);
            imgObj.scalePercent(70);        
            Chunk chunk = new Chunk(imgObj,0,0);

            cell = getPdfPCell(new Phrase(chunk),Color.WHITE,innerBody,0.5f);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(Rectangle.BOTTOM|Rectangle.RIGHT);
            table1.addCell(cell);
            return table1;
        }
        else{
            return new Paragraph(I18N.getMsg("jsp.commonstr.DataNotAvailable"));
        }
    }
}
