package com.adventnet.ncm.client.report;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;

public class ReportPdfUtil {

    private Font f0 = null;
    private Font flt = null;
    private Font ftitle = null;
    private Color repbg = null;
    private Color repborder = null;
    private Color white = new Color(255, 255, 255);
    private Color grey = new Color(0xEEEEEE);
    private Font greySmallTitleFont = null;
    
    /*Drawing a mount table for outputs of script as well as config upload operation*/
    public Object getScriptExecutionOutputPdf(Document document, ViewContext viewCtx)throws Exception {
    	
    	

    	Font blackFont=FontFactory.getFont("Helvetica",9f,Font.NORMAL, Color.BLACK);
    	Font blackBoldFont=FontFactory.getFont("Helvetica",9f,Font.BOLD, Color.BLACK);
    	Font greenBoldFont=FontFactory.getFont("Helvetica",9f,Font.BOLD, new Color(0X05A405));
    	Font enableBoldFont=FontFactory.getFont("Helvetica",9f,Font.BOLD, new Color(0X977329));
    	FontFactory.getFont("Helvetica",9f,Font.BOLD, new Color(0X583232));
    	
    	HttpServletRequest request = viewCtx.getRequest();
    	// EXECUTION_ID must be a number. A missing or non-numeric value throws
    	// NumberFormatException.
    	Long executionId=new Long(request.getParameter("EXECUTION_ID"));
    	
//    	Custom templates Execution result handling
    	DataObject dobj = CustomTemplateUtil.getInstance().getCustomTemplateResultDO(executionId);
    	Row extendedRow= null;
    	if (dobj.containsTable("NCMScriptExecution")) {
			extendedRow=dobj.getRow("NCMScriptExecution");
		}else if (dobj.containsTable("NCMConfigUpload")) {
			extendedRow=dobj.getRow("NCMConfigUpload");
		}
    	// This requires the result to hold either an NCMScriptExecution or an NCMConfigUpload row.
    	String templateName = (String)extendedRow.get("TEMPLATE_NAME");
    	Row exeRow  = dobj.getRow("NCMBulkExecution");
    	String exeStatus = (String)exeRow.get("STATUS");
    	Timestamp startTime = (Timestamp)exeRow.get("START_TIME");
    	String invokedOn = NCMClientUtil.getInstance().getFormatedDateString(startTime.getTime());
    	
    	HashMap statusMap = CustomTemplateUtil.getInstance().getExecutionResultInfo(executionId);
    	
    	String deviceNameString= CustomTemplateUtil.getInstance().getDeviceNamesAsString(dobj);
    	
    	int success=0;
    	int interrupted=0;
    	int inprogress=0;
    	int failureCount = 0;
    	HashMap execresultMap = new HashMap();
    	
    	if(statusMap.containsKey("COMPLETED"))
    	{
    		success = ((Integer)statusMap.get("COMPLETED")).intValue();
    	}
    	if(statusMap.containsKey("INTERRUPTED"))
    	{
    		interrupted = ((Integer)statusMap.get("INTERRUPTED")).intValue();
    	}
    	if(statusMap.containsKey("INPROGRESS"))
    	{
    		inprogress = ((Integer)statusMap.get("INPROGRESS")).intValue();
    	}
    	// Only these three statuses are counted. A total of zero makes nodatamessage non-empty,
    	// and it is printed at the end by getBottomTable.
    	int totalDevice = success+interrupted+inprogress;
    	String nodatamessage=totalDevice==0?I18N.getMsg("jsp.commonstr.DataNotAvailable"):"";
    	String exeStatusMessage = "";
    	// Any other execution status skips the failure lookup and reports the run as interrupted.
    	if(exeStatus.equals("INPROGRESS") || exeStatus.equals("COMPLETED"))
    	{
    		execresultMap = CustomTemplateUtil.getInstance().getDevicesExecutionStatus(executionId, true);
    		ArrayList al = (ArrayList) execresultMap.get("FAILURE_LIST");
    		failureCount = al.size();
    		// The COMPLETED count also includes devices that finished with failures, so the size
    		// of the failure list is taken off to report only clean runs. For example, 10
    		// completed with 3 failures and nothing interrupted or in progress gives "7 out of
    		// 10".
    		success = success - failureCount;
    		exeStatusMessage = ": "+I18N.getMsg("ncm.ReportPdfUtil.OutOf", new Object[]{new Integer (success),new Integer(totalDevice)});
    	}else{
    		exeStatusMessage = ":"+I18N.getMsg("ncm.ReportPdfUtil.ExecutionIsInterrupted");
    	}
    	PdfPTable headerTable = getPdfPTable(1, 100, 0, 0, 0);
    	PdfPCell cell = getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.ScriptExecutionStatus"), this.flt), repbg, repborder, 0.5f );
    	cell.setPadding(4);
    	headerTable.addCell(cell);
    	PdfPTable table = getPdfPTable(2, 100, 0, 0, 0);
    	int tw[] = {30,70};
        table.setWidths(tw);
        table.setHorizontalAlignment(Element.ALIGN_CENTER);
        PdfPCell tc1 = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.TemplateName"),this.f0), white, white, 0.5f);
        PdfPCell tc2 = getPdfPCell(new Phrase(" : "+templateName,this.f0), white, white, 0.5f);
        PdfPCell tc3 = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.configtemplates.custom.ExecutionResult.ExecutionStatus"),this.f0),white,white,0.5f);
        PdfPCell tc4 = getPdfPCell(new Phrase(" "+exeStatusMessage,this.f0),white,white,0.5f);
        PdfPCell tc5 = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.InvokedOn"),this.f0),white,white,0.5f);
        PdfPCell tc6 = getPdfPCell(new Phrase(" : "+invokedOn,this.f0),white,white,0.5f);
        PdfPCell tc7 = getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.configtemplates.custom.ExecutionResult.ExecutedDevices"),this.f0),white,white,0.5f);
        PdfPCell tc8 = getPdfPCell(new Phrase(" : "+deviceNameString,this.f0),white,white,0.5f);
        table.addCell(tc1);table.addCell(tc2);
        table.addCell(tc3);table.addCell(tc4);
        table.addCell(tc5);table.addCell(tc6);
        table.addCell(tc7);table.addCell(tc8);
        headerTable.addCell(getPdfPCell(table, white, repborder, 0.5f ));
        headerTable.addCell(getDummyTable());
        document.add(headerTable);
    	com.lowagie.text.Image imgObj=com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif");
    	imgObj.scalePercent(70f);
    	// The y offset of -2 lowers the icon so it sits level with the text.
    	Phrase imgPhrase=new Phrase(new Chunk(imgObj,0,-2));
    	int count = 0;
    	// Each NCMBulkExecutionStatus row yields a header with a legend, then a response box, then
    	// a spacer.
    	for(Iterator itr = dobj.getRows("NCMBulkExecutionStatus");itr.hasNext();)
    	{
    		count++;
    		Row statusRow = (Row)itr.next();
    		String status = (String)statusRow.get("STATUS");
    		Long auditID = (Long)statusRow.get("AUDIT_ID");
    		String hostName = (String)statusRow.get("RESOURCENAME");
    		String.valueOf((Long)statusRow.get("RESOURCEID"));
    		
    		
			PdfPTable mainTable = getPdfPTable(1, 100, 0, 4, 0);
			mainTable.setHorizontalAlignment(Element.ALIGN_CENTER);
			PdfPTable table1 = getPdfPTable(1, 100, 4, 8, 0);
			table1.getDefaultCell().setPadding(50);
			Phrase phrase=new Phrase(" "+hostName,this.flt);
			// The device icon is inserted at position 0, before the host name.
			phrase.add(0,imgPhrase);
		    cell = getPdfPCell(phrase, repbg, repborder, 0.5f, 4 );
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    cell.setNoWrap(true);
		    // Border 2 draws only a bottom line under the host name.
		    cell.setBorder(2);
		    table1.addCell(cell);
		    
		    
		    PdfPTable table2 = getPdfPTable(5, 100, 0, 4, 0);
		    // The relative widths sum to 100: spacer, response icon, its label, command icon, its
		    // label.
		    int t2w[] = {63,2,15,2,18};
	        table2.setWidths(t2w);
	        table2.setHorizontalAlignment(Element.ALIGN_CENTER);
	        
	        com.lowagie.text.Image greenImage=com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/cmdexecuted_icon.gif");
	        greenImage.scalePercent(75f);
	        com.lowagie.text.Image blackImage=com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/icon_deviceresponse_pdf.gif");
	        blackImage.scalePercent(75f);
	        
	        PdfPCell t2c1 = getPdfPCell(new Phrase("  ",blackBoldFont),grey,grey,0f);
	        PdfPCell t2c2 = getPdfPCell(new Phrase(new Chunk(blackImage,0,-2)),grey,grey,0f);
	        PdfPCell t2c3 = getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.DeviceResponse"),this.f0),grey,grey,0f);
	        PdfPCell t2c4 = getPdfPCell(new Phrase(new Chunk(greenImage,0,-2)),grey,grey,0f);
	        PdfPCell t2c5 = getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.ExecutedCommand")+" ",this.f0),grey,grey,0f);
	        
	        t2c5.setFixedHeight(15);
	        
	        table2.addCell(t2c1);table2.addCell(t2c2);
	        table2.addCell(t2c3);table2.addCell(t2c4);
	        table2.addCell(t2c5);
	        
	        mainTable.addCell(new PdfPCell(table1));
	        mainTable.addCell(new PdfPCell(table2));
	        
		    document.add(mainTable);
		    
		    PdfPTable innerTable = getPdfPTable(1, 100, 0, 0, 0);
		    
		    String noResponseStr = I18N.getMsg("ncm.ReportPdfUtil.DeviceResponseNotAvailable");
	        	
		    // Without an audit row there is no stored response, so a placeholder chosen by the
		    // device's status is shown instead.
		    if(auditID != null)
		    {
		    	Row auditRow = new Row("NCMOperationAudit");
		    	auditRow.set("OPERATION_AUDIT_ID", auditID);
		    	// The audit row is matched by its OPERATION_AUDIT_ID inside the same DataObject.
		    	auditRow = dobj.findRow(auditRow);
		    	String contents = "";
		    	InputStream is = (InputStream)auditRow.get("DEVICE_RESPONSE");
				if(is != null)
				{
					// Read the stored device response.
					contents = new String(VersionUtils.getByteArrayFromStream(is));
				}
				String newContent = contents;
				// Walk the response/command markers until none remain.
				while(true)
				{
					int responseStartIndex = newContent.indexOf("[RESPONSE_START]");
					int responseEndIndex = newContent.indexOf("[RESPONSE_END]");
					int commandStartIndex = newContent.indexOf("[COMMAND_START]");
					newContent.indexOf("[COMMAND_END]");
					String command = "";
					Font commandCSS = greenBoldFont;
					String deviceResponse="";
					// If the stored response was empty, a single placeholder cell is added. If it
					// has text but no markers, nothing is added for it.
					if(!(responseStartIndex > -1 || commandStartIndex > -1))
					{
						if(contents.equals(""))
						{
							PdfPCell t1c1 = getPdfPCell(new Phrase(noResponseStr,this.greySmallTitleFont),white,grey,0.5f);
							t1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
							t1c1.setFixedHeight(75);
							// Border 12 is LEFT(4) plus RIGHT(8), so consecutive cells form one
							// open-sided box.
							t1c1.setBorder(12);
						    innerTable.addCell(t1c1);
						}
						break;
					}
					// This is searched in the uncut string, so it shares a coordinate space with
					// commandStartIndex. It is -1 when no later response exists.
					int nextResponseStartIndex = newContent.indexOf("[RESPONSE_START]", responseEndIndex);
					
					if(responseStartIndex > -1)
					{
							// This assumes each response start marker has a later end marker.
							// Otherwise substring throws StringIndexOutOfBoundsException.
							deviceResponse = newContent.substring((responseStartIndex+"[RESPONSE_START]".length()), responseEndIndex);
							newContent = newContent.substring((responseEndIndex+"[RESPONSE_END]".length()), newContent.length());
						
					}
					ArrayList list = CustomTemplateUtil.getInstance().getDeviceResponseAsList(deviceResponse);
					if(commandStartIndex > -1)
					{
							commandCSS = greenBoldFont;
							// The command is searched again because newContent has just been cut,
							// so the earlier commandStartIndex no longer points into it.
							int newCommandStartIndex = newContent.indexOf("[COMMAND_START]");
							int newCommandEndIndex = newContent.indexOf("[COMMAND_END]");
							command = newContent.substring((newCommandStartIndex+"[COMMAND_START]".length()), newCommandEndIndex);
							newContent = newContent.substring((newCommandEndIndex+"[COMMAND_END]".length()), newContent.length());
							
							// The enable-mode marker is shown as a localized message in its own
							// colour instead of as a command.
							if(command.equals("LOGGED_INTO_ENABLE_MODE"))
							{
								command = I18N.getMsg("ncm.ReportPdfUtil.EnteredIntoEnable");
								commandCSS = enableBoldFont;
							}
							else if(command.equals(noResponseStr)){
								PdfPCell t1c1 = getPdfPCell(new Phrase(noResponseStr,this.greySmallTitleFont),white,grey,0.5f);
								t1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
								t1c1.setBorder(12);
								t1c1.setFixedHeight(75);
								innerTable.addCell(t1c1);
								break;
							}
						
					}
					
						String printableResponse="";
						for (int i=0;i<list.size();i++)
						{
							printableResponse =(String) list.get(i);
							if(i==list.size()-1)
							{
								// This is true when the command marker lies past the next response
								// start, or when no further response exists but a command does.
								// The last response line and the command then get separate cells.
								// Otherwise they are joined in one phrase, with an empty command
								// if there is none.
								if(commandStartIndex > nextResponseStartIndex)
								{
									PdfPCell t3c1 = getPdfPCell(new Phrase(" "+printableResponse,blackFont),white,grey,0.5f);
							        PdfPCell t3c2 = getPdfPCell(new Phrase(" ",f0),white,grey,0.5f);
							        PdfPCell t3c3 = getPdfPCell(new Phrase(" "+command,commandCSS),white,grey,0.5f);
							        t3c1.setBorder(12);
							        t3c2.setBorder(12);
							        t3c3.setBorder(12);
							        
								    innerTable.addCell(t3c1);innerTable.addCell(t3c2);
								    innerTable.addCell(t3c3);
							}
							else
							{
								Chunk chunk = new Chunk(printableResponse,blackFont);
								phrase=new Phrase(chunk);
								chunk = new Chunk(" "+command,commandCSS);
								phrase.add(chunk);
								
								PdfPCell t3c1 = getPdfPCell(phrase,white,grey,0.5f);
							        t3c1.setBorder(12);
								innerTable.addCell(t3c1);
							}
						}
							else
							{
								 PdfPCell t3c1 = getPdfPCell(new Phrase(" "+printableResponse,blackFont),white,grey,0.5f);
							     t3c1.setBorder(12);
							     innerTable.addCell(t3c1);
							}
					
					
						}
				}

			PdfPCell bottomCell = getPdfPCell(new Phrase(" ",blackFont),white,grey,0.5f);
			// Border 14 adds BOTTOM(2) to the sides and closes the box drawn by the border-12
			// cells above.
			bottomCell.setBorder(14);
		    innerTable.addCell(bottomCell);
		    document.add(innerTable);
		}
	    else
	    {
	    	if(status.equals("INPROGRESS"))
	    	{
	    		PdfPCell t1c1 = getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.OperationIsInProgress"),this.greySmallTitleFont),white,grey,0.5f);
	    		t1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
	    		t1c1.setFixedHeight(75);
				innerTable.addCell(t1c1);
				document.add(innerTable);
			}
			else if(status.equals("INTERRUPTED"))
			{
				PdfPCell t1c1 = getPdfPCell(new Phrase(" "+I18N.getMsg("ncm.ReportPdfUtil.ExecutionIsInterrupted"),this.greySmallTitleFont),white,grey,0.5f);
				t1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				t1c1.setFixedHeight(75);
				innerTable.addCell(t1c1);
				document.add(innerTable);
			}else
			{
				PdfPCell t1c1 = getPdfPCell(new Phrase(noResponseStr,this.greySmallTitleFont),white,grey,0.5f);
				t1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				t1c1.setFixedHeight(75);
				innerTable.addCell(t1c1);
				document.add(innerTable);
			}
	    }
		document.add(getDummyTable());
    	}
		document.add(getBottomTable(nodatamessage));
        // The content has already been written into document, so the returned cell is empty.
        return getPdfPCell(new Phrase(""), white, white, 0 );
	}
    /**
     * Maps "1", "2" and "3" to green, red and blue backgrounds. Any other value, including "0",
     * gives white.
     */
    public Color getBackgroundColor(String value)
    {
    	Color color = Color.white;
    	   if(value!="0")
    	   {
    		   if(value.equals("3"))
    		   {
      				color=new Color(0xBAC1FF);
      			}
       			if(value.equals("2"))
       			{
       				color=new Color(0xFAC1C1);
       			}
          		if(value.equals("1"))
       			{
       				color=new Color(0xC5EEAF);
       			}
          		if(!(value.equals("1")||value.equals("2")||value.equals("3")))
       			{
       				color=Color.white;
       			}
    	   }
    	return color;
    }
    
    public PdfPTable getHeaderTable(String title) throws Exception
    {
    	PdfPTable header = getPdfPTable(1, 100, 0, 0, 0);
    	header.getDefaultCell().setPadding(25);
    	PdfPCell headcell = getPdfPCell(new Phrase(title, this.ftitle), white, repborder, 0f );
    	headcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    	headcell.setHorizontalAlignment(Element.ALIGN_LEFT);
    	headcell.setBorderWidth(0f);
    	header.addCell(headcell);
    	com.lowagie.text.Image imgObj=com.lowagie.text.Image.getInstance(PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/login_mid.gif");
	        imgObj.scalePercent(100f);
	        headcell = new PdfPCell(imgObj);
	        headcell.setBorderWidth(0f);
	        headcell.setVerticalAlignment(Element.ALIGN_TOP);
    	header.addCell(getPdfPCell(new Phrase("", this.ftitle), white, repborder, 0f ));
    	return header;
    }
    public PdfPTable getBottomTable(String message) throws Exception
    {
    	PdfPTable bottom = getPdfPTable(1, 100, 0, 0, 1);
    	 PdfPCell bottomcell1 = getPdfPCell(new Phrase(message, this.greySmallTitleFont), white, white, 0.5f );
    	 bottomcell1.setHorizontalAlignment(Element.ALIGN_CENTER);
    	 bottom.addCell(bottomcell1);
    	 return bottom;
    }
    
    
    /************************************************************
     * Returns the Table which represents dummy cell
     ************************************************************/
    
    public PdfPTable getDummyTable() throws Exception
    {
    	PdfPTable dummyTable = new PdfPTable(1);
        dummyTable.setWidthPercentage(100f);
        dummyTable.getDefaultCell().setPadding(0);
        PdfPCell dummyCell = new PdfPCell(new Phrase(" "));
        dummyCell.setBorderWidth(0f);
        dummyTable.addCell(dummyCell);
        return dummyTable;
    }

   }
