/*
 * Runs one scheduled configuration upload and reports on it. The task's input row gives an
 * instance id, which selects both the stored configuration content and a device query; the query
 * comes from the schedule's saved criteria or device group, narrowed to devices the schedule's
 * creator may see. Each device gets the same content, and its name goes into a success or failure
 * list. The results are rendered as an HTML report, written under the server home, recorded in the
 * schedule audit and then emailed. A failure before the audit is written is audited with the path
 * "Not Available" and rethrown, while an email failure is only logged.
 */
package com.adventnet.ncm.devicemgmt.schedule.task;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.devicemgmt.schedule.NCMPeriodicScheduleUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task Invoker for Configuration Download task in scheduling
 * 
 */
public class ScheduleDownloadTask implements Task { 
	
	private Logger logger = Logger.getLogger(ScheduleDownloadTask.class.getName());

	/**
	 * Joins the server home to the relative report path; the relative path itself uses "/" because
	 * it is also what the audit row stores.
	 */
	private static final String FS = System.getProperty("file.separator");
	/**
	 * Relative to NCMServerUtil.SERVER_HOME, both when the directory is created and when the
	 * report file is opened.
	 */
	private static final String DOWNLOAD_DIR = "schedule_results/download";


	/**
	 * The try block performs the query, uploads, report and audit in that order; the email step
	 * after it is reached only when that block completes, because its catch always rethrows.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		logger.log(Level.FINEST, "Execute ScheduleDownloadTask called" + taskContext); 
		ObjectStore store = taskContext.getObjectStore(); 

		// The first Task_Input row of this object supplies INSTANCE_ID and SCHEDULE_ID for
		// everything below.
		DataObject taskInputDO = (DataObject) store.getObject("TaskInput");
		logger.finest("TaskInput DO is " + taskInputDO); 
		Row taskInputRow = null;
		StringBuffer buffer = new StringBuffer();

		try {
			DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
			taskInputRow = taskInputDO.getFirstRow("Task_Input");

			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			// The returned query already carries the creator's device visibility criteria, so
			// resourcesDO holds only devices that user may act on.
			SelectQuery selectQuery = getSelectQuery(taskInputRow.get("INSTANCE_ID"), persistence);
			logger.log(Level.FINEST, "Select Query to be executed :"+selectQuery);
			DataObject resourcesDO = persistence.get(selectQuery);

			ArrayList successList = new ArrayList();
			ArrayList failureList = new ArrayList();

			//Get the latest content from the file in the DB
			Row schDownloadRow = new Row("NCMSchDownloadTaskInput");
			// The instance id is the lookup key for the content and the DOWNLOADAS value stored
			// with this scheduled run.
			schDownloadRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			DataObject schDownloadTaskInputDO = persistence.get("NCMSchDownloadTaskInput",schDownloadRow);
			InputStream fileContentStream = (InputStream) schDownloadTaskInputDO.getFirstValue("NCMSchDownloadTaskInput", "FILE_CONTENTS");
			// The stream is read into memory once; the same bytes are sent to every device and
			// later printed in the report.
			byte[] fileContents = VersionUtils.getByteArrayFromStream(fileContentStream);    
			String downloadAs = (String) schDownloadTaskInputDO.getFirstValue("NCMSchDownloadTaskInput", "DOWNLOADAS");

			Object scheduleId = taskInputRow.get("SCHEDULE_ID"); 
			// The creator's login name is passed as both user arguments of the upload call and
			// shown in the report, so the upload acts on behalf of whoever created the schedule.
			String userName = NCMServerUtil.getScheduleCreatedLoginName(scheduleId);
			String scheduleName = NCMServerUtil.getScheduleName(scheduleId);
			// Counts every device attempted, whether it succeeds or fails; for 3 devices with one
			// failing upload this ends at 3, with 2 names in successList and 1 in failureList.
			int noOfDevices =0;

			//Upload the configuration content to all the resources. 
			Iterator it = resourcesDO.getRows("Resources");  
			while(it.hasNext()) {
				Row resourcesRow = (Row)it.next();
				Long resourceId = (Long) resourcesRow.get("RESOURCEID");
				String resourceName = (String) resourcesRow.get("RESOURCENAME");

				// Each device has its own try, so one failing upload is recorded and the loop
				// moves on to the next device instead of aborting the task.
				try {
					deviceMgmtUtils.uploadConfigContentToDevice(resourceId, downloadAs, userName, userName, fileContents, true, true, null); 
					successList.add(resourceName);
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Exception in downloading configuration content to device :"+resourceName);
					failureList.add(resourceName);
				}
				noOfDevices++;
			}

			// The buffer is built before the file is written and is reused unchanged as the email
			// body.
			buffer.append("<html><head><style>");
			appendStyles(buffer);
			buffer.append("</style></head>");
			String brandName = NCMMessageUtil.getInstance().getBrandName();
			String productName = NCMMessageUtil.getInstance().getProductName();

			buffer.append("<body>");
			// Brand and product names are inserted as returned, while the schedule values below go
			// through escapeHtml.
			buffer.append("<table width='100%' border='0' cellspacing='0' cellpadding='0' class='plainTable'><tr><td class='brand_Line' valign='top'> <span class='me_Txt'>"+brandName+"</span><br><span class='dx_Txt'>"+ productName +"</span></td></tr></table><br>");
			buffer.append("<table width='100%' border='0' cellspacing='0' cellpadding='2'><tr><td class='rptHdr'>Configuration Upload Schedule Notification</td></tr></table><br>");
			//Schedule Details
			buffer.append("<table width='80%' border='0' cellpadding='0' cellspacing='0'><tbody><tr><td class='rptMainHdr'>&nbsp;Schedule Details</td></tr>");
			// Schedule name, creator and upload mode pass through escapeHtml; a null value becomes
			// the text "null" in the string concatenation.
			buffer.append("<tr><td><table border='0' cellpadding='3' cellspacing='0' width='80%' class='greyTable'><tbody><tr><td width='45%' valign='top'>Schedule Name</td><td>: "+escapeHtml(scheduleName)+"</td></tr><tr><td valign='top'>Task Type</td><td>: Configuration Upload</td></tr><tr><td valign='top'>Created By</td><td>: "+escapeHtml(userName)+"</td></tr><tr><td valign='top'>No of devices scheduled for upload</td><td>: "+noOfDevices+"</td></tr><tr><td valign='top'>Upload as</td><td>: "+escapeHtml(downloadAs)+"</td></tr></tbody></table></td></tr></tbody></table>");
			//Configuration Content
			String fileContentsStr = new String(fileContents);
			// new String uses the platform default charset; readLine then splits the content on
			// line breaks so each configuration line becomes one escaped table row.
			BufferedReader buffReader = new BufferedReader(new StringReader(fileContentsStr));
			buffer.append("<table border='0' cellpadding='2' cellspacing='1' width='80%' class='rptSubTabHeader'><tbody><tr><td class='rptSubHdr' valign='top'>Uploaded Configuration</td></tr><tr><td style='padding-top:5px;' valign='top'><table width='80%' border='0' cellpadding='0' cellspacing='1' class='rptTable'><tbody>");
			// An empty configuration yields no rows, leaving the section header over an empty
			// table.
			for(String newLine = buffReader.readLine();newLine!=null;newLine = buffReader.readLine()) {
				buffer.append("<tr><td>"+escapeHtml(newLine)+"</td></tr>"); 		
			}
			buffReader.close();
			buffer.append("</tbody></table></td></tr></tbody></table><br>");

			//Table for success list
			if(successList.size() > 0) {
				// This section and the failure section are added only when their list is
				// non-empty, so a run where every upload fails shows no success table.
				buffer.append("<table border='0' cellpadding='2' cellspacing='1' width='80%' class='rptSubTabHeader'><tbody><tr><td class='rptSubHdr' valign='top'>Upload operation succeeded for the following devices</td></tr><tr><td valign='top' style='padding-top:5px;'><table width='80%' border='0' cellpadding='0' cellspacing='1' class='rptTable'><tbody>");
				int size = successList.size();
				for(int i =0; i<size; i++) {
					buffer.append("<tr><td>"+escapeHtml(String.valueOf(successList.get(i)))+"</td></tr>");
				}
				buffer.append("</tbody></table></td></tr></tbody></table><br>");
			}

			//Table for failure list
			if(failureList.size() > 0) {		
				buffer.append("<table border='0' cellpadding='2' cellspacing='1' width='80%' class='rptSubTabHeader'><tbody><tr><td class='rptSubHdr' valign='top'>Upload operation failed for the following devices</td></tr><tr><td valign='top' style='padding-top:5px;'><table width='80%' border='0' cellpadding='0' cellspacing='1' class='rptTable'><tbody>");
				int size = failureList.size();
				for(int i =0; i<size; i++) {
					buffer.append("<tr><td>"+escapeHtml(String.valueOf(failureList.get(i)))+"</td></tr>");
				}
				buffer.append("</tbody></table></td></tr></tbody></table><br>");
			}

			// Disclaimer message at the end of the report.
			buffer.append("<br><table align='center' border='0' cellpadding='0' cellspacing='0' width='100%'>");
			buffer.append("<tbody>");
			buffer.append("<tr>");
			buffer.append("<td valign='top'>");
			buffer.append("<strong><span class='grayTxt'>Disclaimer</span></strong>");
			buffer.append("<br>");
			buffer.append("<span class='smallTxt'>");
			buffer.append(NCMMessageUtil.getInstance().getDisclaimerMessage());
			buffer.append("</span></td></tr></tbody></table><br>");
			buffer.append("</body></html>");

			File file = new File(NCMServerUtil.SERVER_HOME+FS+DOWNLOAD_DIR);
			if(!file.exists()) {
				// Creates any missing parent directories on the first run.
				file.mkdirs();
			}

			SimpleDateFormat df = new SimpleDateFormat("MMM_d_H_mm_ss");
			// With instance 42 run on 5 March at 14:07:09, this gives
			// "schedule_results/download/Result_42_Mar_5_14_07_09.html"; the name has no year and
			// only second resolution.
			String relativeFilePathName = DOWNLOAD_DIR+"/"+"Result_"+taskInputRow.get("INSTANCE_ID")+"_"+df.format(new Date())+".html";
			FileOutputStream out=null;
			try {
				// The bytes use the platform default charset, as with the content conversion
				// above.
				out = new FileOutputStream(NCMServerUtil.SERVER_HOME+FS+relativeFilePathName);
				out.write(buffer.toString().getBytes()); 
			}
			finally {
				// Runs whether or not the write succeeded, so the stream is released before any
				// exception reaches the outer catch.
				closeOutputStream(out);
			}
			//Add audit row to the data base
			SchedulingUtils.getInstance().addScheduleAudit(store, relativeFilePathName);
		} catch (Exception e) {
			// Any exception from the main block is audited with the literal path "Not Available";
			// an audit failure here is only logged so that the original exception is still
			// rethrown.
			try{
				String relativeFilePathName = "Not Available";
				SchedulingUtils.getInstance().addScheduleAudit(store, relativeFilePathName);
			}catch(Exception ex){
				logger.log(Level.INFO,"Exception while adding ScheduleAudit",ex);
			}
			logger.log(Level.INFO,"Exception while executing ScheduleDownloadTask",e);
			throw new TaskExecutionException("Exception while executing ScheduleDownloadTask",e); 
		}

		//Send Email after execution
		try {
			// Sends the same HTML that was written to the file; an email failure is logged and not
			// rethrown, so the task still completes normally.
			SchedulingUtils.getInstance().executeEmailWorkFlow(taskInputRow.get("INSTANCE_ID"), buffer.toString());
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while sending email after successful execution of Configuration upload task",e);
		}
	}

	// Escapes HTML special characters so text is shown literally in the report.
	private static String escapeHtml(String text) {
		// A null input gives null, which the callers' string concatenation renders as "null".
		if(text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		// For example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;"; every other character is
		// copied unchanged.
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Close errors are logged and swallowed so they cannot replace an exception from the write.
	 * When the FileOutputStream constructor throws, out is still null; the resulting
	 * NullPointerException is caught here and logged the same way.
	 */
	private void closeOutputStream(OutputStream out) {
		try { out.close(); }
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in closing output stream");	
		}
	}
	/**
	 * Defines the CSS classes that the report markup refers to; executeTask calls it between the
	 * opening and closing style tags.
	 */
	private void appendStyles(StringBuffer buffer) {
		buffer.append(".brand_Line {font-family: arial, verdana, helvetica, sans-serif;font-size: 18px; font-weight: bold;color: #0178BA;background: #ffffff;border-bottom: 1px solid #cccccc; padding:0px;}");
		buffer.append(".me_Txt {font-family: arial, verdana, helvetica, sans-serif;font-size: 11px; font-weight: bold;\tcolor: #4F5050;background: #ffffff;}");
		buffer.append(".dx_Txt {font-family: arial, verdana, helvetica, sans-serif;font-size: 18px; font-weight: bold;\tcolor: #000000;background: #ffffff;}");
		buffer.append(".plainTable {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: normal;color: #000000;}");
		buffer.append(".rptHdr {font-family: arial, verdana, helvetica, sans-serif;font-size: 15px; font-weight: bold;color: #ffffff;background: #3E8CC2;height: 25px; padding-left: 3px;border-bottom: 0px solid #cccccc;}");
		buffer.append(".rptMainHdr {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: bold;color: #124f97;}");
		buffer.append(".rptSubHdr {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: bold;color: #333333; background: #DBEAF5; border-bottom: 0px solid #f1f1f1;}");
		buffer.append(".rptTable { font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; }");
		buffer.append(".rptSubTabHeader {border: 1px solid #e1e1e1;}");
		buffer.append(".greyTable { padding-top:3px; padding-bottom:5px; padding-left:2px; background: #ffffff; font-size:13px; font-family: arial, verdana, arial, helvetica, sans-serif; border:0px solid #e4e4e4;}");
		buffer.append(".smallTxt {font-size: 11px;font-family: arial, verdana helvetica;color: #333333;}");
		buffer.append(".grayTxt {font-size: 11px;font-family: arial, verdana, helvetica;color: #333333;}");
	}


	/**
	 * Has an empty body, so a stop request does not interrupt the upload loop.
	 */
	public void stopTask() throws com.adventnet.workengine.task.TaskExecutionException{}

	/**
	 * This method will return the SelectQuery to be executed
	 * for the given instance id.
	 * @param instanceId
	 * @param persistence
	 * @return SelectQuery 
	 * @exception Exception
	 */
	private SelectQuery getSelectQuery(Object instanceId, Persistence persistence) throws Exception {
		Long selectqueryId = null; 

		// The schedule details contain either an NCMSchDownloadCriteria row with a saved query, or
		// an NCMSchDownloadDeviceGroup row that points to a device group.
		DataObject dobj=NCMPeriodicScheduleUtil.getInstance().getScheduleDetailsByInstanceId(instanceId);
		if(dobj.containsTable("NCMSchDownloadCriteria")) {    
			selectqueryId = (Long)dobj.getFirstValue("NCMSchDownloadCriteria","QUERYID");
		} 
		else {
			// The device group has its own saved query, whose id is read from the group's row.
			Object dg_id = (Long)dobj.getFirstValue("NCMSchDownloadDeviceGroup","DEVICE_GROUP_ID");	
			Row dg_row = new Row("NCMDeviceGroup"); 
			dg_row.set("DEVICE_GROUP_ID",dg_id);
			DataObject dgDO = persistence.get("NCMDeviceGroup",dg_row); 
			selectqueryId = (Long) dgDO.getFirstValue("NCMDeviceGroup", "SELECTQUERYID");
		}

		// The query is loaded by id, and its criteria are then combined with the user's device
		// criteria below.
		SelectQuery selectQuery = QueryUtil.getSelectQuery(selectqueryId);
		Criteria criteria = selectQuery.getCriteria();
		// The schedule id comes from the Task_Input table of the details object, so device
		// visibility follows the schedule's creator and not the user running the task.
		Long scheduleID = (Long)dobj.getFirstValue("Task_Input","SCHEDULE_ID");
		Long createdLoginID = NCMServerUtil.getScheduleCreatedLoginID(scheduleID);
		Criteria user_criteria = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(createdLoginID);
		// When the saved query has no criteria, the user's criteria are used alone; otherwise both
		// must match, so a device in the group but hidden from the creator is excluded.
		criteria = (criteria == null) ? user_criteria : criteria.and(user_criteria);
		selectQuery.setCriteria(criteria);

		return selectQuery;
	}   

}
