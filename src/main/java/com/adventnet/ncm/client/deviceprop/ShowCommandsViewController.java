/*
 * Drives the device page that lists show commands and saves their output. Before rendering, it
 * checks the device's management protocol. When the first protocol found is SNMP, no command query
 * runs and DEVICE_STATUS is SNMP. Otherwise it loads the vendor's show commands with the device's
 * address and state, sets them as ShowCommandsDO, and sets DEVICE_STATUS to the device STATUS, or
 * NA when nothing matches. On an event, it writes the posted command output straight to the
 * response as a plain-text download named after the device, the commands and the time.
 */
package com.adventnet.ncm.client.deviceprop;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ShowCommandsViewController extends TxnViewController
{
	private static Logger logger = Logger.getLogger(ShowCommandsViewController.class.getName());
	
	/**
	* To display the available show commands of a device
	*/
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
    {
 		logger.finest("processPreRendering in ShowCommandsViewController called");
		Long resourceId = new Long(request.getParameter("RESOURCEID"));
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		//Query to check protocol support
		SelectQuery selectquery = new SelectQueryImpl(new Table("NCMResourcesProtocol"));
		selectquery.addSelectColumn(new Column("NCMResourcesProtocol","RESOURCEID"));
		selectquery.addSelectColumn(new Column("NCMProtocol","*"));
		Join join = new Join("NCMResourcesProtocol","NCMProtocolCombination",new String[] {"DEVICEPROTOCOLID"},new String[] {"DEVICEPROTOCOLID"},Join.INNER_JOIN);
		selectquery.addJoin(join);
		join = new Join("NCMProtocolCombination","NCMProtocol",new String[] {"MANAGEMENTPROTOCOLID"},new String[] {"PROTOCOLID"},Join.INNER_JOIN);
		selectquery.addJoin(join);
		// The joins lead from the resource through its protocol combination to the management
		// protocol row, so PROTOCOLNAME below names that protocol.
		Criteria criteria = new Criteria(new Column("NCMResourcesProtocol","RESOURCEID"),resourceId,QueryConstants.EQUAL);
		selectquery.setCriteria(criteria);

		DataObject protocolDO = persistence.get(selectquery);
		boolean isProtocolSupportedForSC = true;
		// A device with no protocol rows is treated as supported. With several rows, only the
		// first PROTOCOLNAME counts, and only the exact string SNMP turns support off.
		if(!protocolDO.isEmpty()){
			String protocol = (String) protocolDO.getFirstValue("NCMProtocol","PROTOCOLNAME");
			if(protocol.equals("SNMP"))
				isProtocolSupportedForSC = false;
		}
		String deviceStatus = "";
		if(isProtocolSupportedForSC){
			SelectQueryImpl sq = new SelectQueryImpl(new Table("Resources"));
			sq.addSelectColumn(new Column("Resources","RESOURCEID"));
			sq.addSelectColumn(new Column("Resources","RESOURCENAME"));
			sq.addSelectColumn(new Column("IPv4Address","*"));
			sq.addSelectColumn(new Column("NCMVendor","*"));
			sq.addSelectColumn(new Column("NCMResourceStateHolder","*"));
			sq.addSelectColumn(new Column("NCMShowCommands","*"));

			// All joins are inner, so the result is empty unless the device has an info row, a
			// state row, an interface with an IPv4 address, and a vendor with at least one mapped
			// show command.
			join = new Join("Resources","NCMResourcesInfo",new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.INNER_JOIN);
			sq.addJoin(join);
			join = new Join("Resources","NCMResourceStateHolder",new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.INNER_JOIN);
			sq.addJoin(join);
			join = new Join("Resources","NEComponent",new String[] {"RESOURCEID"},new String[] {"NETWORKELEMENTID"},Join.INNER_JOIN);
			sq.addJoin(join);
			join = new Join("NEComponent","NEInterface",new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.INNER_JOIN);
			sq.addJoin(join);
			join = new Join("NEInterface","IPv4Address",new String[] {"NEINTERFACEADDRESSID"},new String[] {"ADDRESSID"},Join.INNER_JOIN);
			sq.addJoin(join);
			join = new Join("NCMResourcesInfo","NCMVendorDevice",new String[] {"DEVICETEMPLATEID"},new String[] {"DEVICETEMPLATEID"},Join.INNER_JOIN);
			sq.addJoin(join);
			join = new Join("NCMVendorDevice","NCMVendor",new String[] {"VENDORID"},new String[] {"VENDORID"},Join.INNER_JOIN);
			sq.addJoin(join);
			join = new Join("NCMVendor","NCMShowCommandVendorMap",new String[] {"VENDORID"},new String[] {"VENDORID"},Join.INNER_JOIN);
			sq.addJoin(join);
			join = new Join("NCMShowCommandVendorMap","NCMShowCommands",new String[] {"COMMAND_ID"},new String[] {"COMMAND_ID"},Join.INNER_JOIN);
			sq.addJoin(join);
			criteria = new Criteria(new Column("Resources","RESOURCEID"),resourceId,QueryConstants.EQUAL);
			sq.setCriteria(criteria);
			DataObject showCommandsDO = persistence.get(sq);

			// An empty result gives NA; otherwise the first state row's STATUS is used.
			// ShowCommandsDO is set in both cases whenever the protocol is supported.
			if(!showCommandsDO.isEmpty()){
				deviceStatus = (String) showCommandsDO.getFirstValue("NCMResourceStateHolder","STATUS");
			}
			else{
				deviceStatus = "NA";
			}
			request.setAttribute("ShowCommandsDO",showCommandsDO);
		}
		else{
			deviceStatus = "SNMP";
		}
		request.setAttribute("DEVICE_STATUS",deviceStatus);      
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}

	/**
	* To send the show command output as a text file download
	*/
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{
		String resourceId = request.getParameter("RESOURCEID");
		String fileContents = request.getParameter("OUTPUT_TO_SAVE");
		// The posted output marks line breaks with <br> tags, which become newlines in the text
		// file.
		fileContents = fileContents.replaceAll("<br>","\n");
		String executedCommands = request.getParameter("SHOWCOMMANDS");
		long currentTimeStamp = System.currentTimeMillis();
		String resName = NCMClientUtil.getInstance().getResourceName(new Long(resourceId));
		Date today = Calendar.getInstance().getTime();
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH-mm-ss");
        String timeFormat = timeFormatter.format(today);
		// For example, device core1, commands "show version" and time 14:05:09 give
		// core1_show_version_14-05-09.txt. Only spaces in the command list are replaced here.
		String file_on_server = resName+"_"+executedCommands.replaceAll(" ","_")+"_"+timeFormat+".txt";
		//keep line breaks and quotes out of the Content-Disposition header
		file_on_server = file_on_server.replaceAll("[\\r\\n\"]","_");
		
		OutputStream outStream= null;
		DataInputStream in=null;
		try
		{
			int BUFSIZE= 4 * 1024;
			int length = 0;
			outStream = response.getOutputStream();
			response.setContentType("text/plain; charset=UTF-8");
			response.setHeader("X-Content-Type-Options", "nosniff");
			// The length comes from the same UTF-8 encoding that is written below, so the header
			// matches the bytes sent.
			response.setContentLength(fileContents.getBytes("UTF-8").length);
			response.setHeader("Content-Disposition", "attachment; filename=\""+file_on_server+"\"");

			byte[] byteBuffer = new byte[BUFSIZE];
			in = new DataInputStream(new ByteArrayInputStream(fileContents.getBytes("UTF-8")));
    
			// Copies in chunks of up to BUFSIZE (4096) bytes. For 10,000 bytes that is reads of
			// 4096, 4096 and 1808 before read returns -1.
			while ((in != null) && ((length = in.read(byteBuffer)) != -1))
				outStream.write(byteBuffer,0,length);
			in.close();
 
			outStream.flush();
			outStream.close();
		}
		catch(Exception ee)
		{
			logger.finest("Unable to download the show command output file"+ee);
			// The failure is logged only at FINEST. Returning null, as on success, means Struts
			// follows no forward, so the reply is whatever was already written to the response.
			return null;
		}
		finally
		{
			// Runs after both the normal path and the catch, so both streams are closed a second
			// time here when they were opened.
			if(in!=null)
				in.close();

			if(outStream!=null)
			{
				outStream.flush();
				outStream.close();
			}
		}
		return null; 		
	}
}
