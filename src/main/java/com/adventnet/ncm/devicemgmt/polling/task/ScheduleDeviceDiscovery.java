/*
 * Runs a scheduled discovery over an address range, writes a self-reloading placeholder HTML page
 * and records its path in the schedule audit. executeTask reads the schedule instance, starts a
 * discovery task through MessageBoard, writes the placeholder, then registers the run in a static
 * map under the new task id. Later, getDetailsForDiscovery is given that task's data. It removes
 * the run from the map, overwrites the same file with the per-device report and calls sendEmail on
 * that run to mail it. The instance fields carry the schedule id, instance id and file paths from
 * executeTask to those later steps, so they must be set before the run is put in the map.
 */
package com.adventnet.ncm.devicemgmt.polling.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.utils.EmailReportUtil;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This class will construct the Device Discovery HTML file which will be sent to the mail</p>
 */

public class ScheduleDeviceDiscovery implements Task
{

	/**
	 * One logger shared by all runs; most progress detail is written at FINEST and INFO.
	 */
	private static Logger logger = Logger.getLogger(ScheduleDeviceDiscovery.class.getName());

	/**
	 * Joins SERVER_HOME, the report folder and the file name; java.io.File accepts a forward slash
	 * as a separator on Windows as well.
	 */
	private static final String FS = "/";

	/**
	 * Report folder relative to SERVER_HOME; this relative form plus the file name is what goes
	 * into the schedule audit.
	 */
	private static final String DISCOVER_BACKUP_DIR = "schedule_results/discoverdevice";

	/**
	 * Each scheduled run, by the id of the discovery task it started, until getDetailsForDiscovery
	 * reports that task. A task with no run here was not started by a schedule.
	 */
	private static Map<Long, ScheduleDeviceDiscovery> scheduledRuns = new ConcurrentHashMap<Long, ScheduleDeviceDiscovery>();

	/**
	 * These fields belong to one run, so the later readers (getDetailsForDiscovery, sendEmail) see
	 * the values of the run that started the reported task.
	 */
	private String relativeFilePathName = null;

	/**
	 * Full path of this run's report; sendEmail passes it on, so createFileAndAddAudit must set it
	 * before sendEmail runs.
	 */
	private String absoluteFilePath=null;

	/**
	 * Set by createFileAndAddAudit and read by getDetailsForDiscovery.
	 */
	public File newFile = null;

	/**
	 * Object store from the task context, kept from executeTask; createFileAndAddAudit gets it as
	 * an argument instead of reading this field.
	 */
	private ObjectStore store = null;
	//Getting the Instance Id
	private Object instanceId = null;

	//Getting the ScheduleId
	private Object scheduleId = null;

	/**
	 * Called by workflow engine to trigger the specified task
	 * @param taskContext workflow engine passes the store and other info via this context
	 **/    
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		logger.log(Level.FINEST,"executeTask in ScheduleDeviceDiscovery called "+taskContext);
		try {
			// The store, schedule id and instance id are kept in this run's fields so the later report
			// and mail steps can reach them.
			store = taskContext.getObjectStore();
			// The task input is stored under "TaskInput", and its first Task_Input row carries
			// both the schedule id and the instance id.
			DataObject dataObj = (DataObject) store.getObject("TaskInput");
			Row taskInputRow = dataObj.getFirstRow("Task_Input");
			scheduleId = taskInputRow.get("SCHEDULE_ID");
			List list = dataObj.getTableNames();
			Iterator tableIterator = list.iterator();
			Persistence persistence = null;
			persistence = NCMLookupUtil.getInstance().getPersistence();

			instanceId = taskInputRow.get("INSTANCE_ID");
			// The instance id selects the NCMScheduleDiscovery row holding this instance's address
			// range; getFirstValue uses the first matching row.
			Criteria crit = new Criteria(new Column("NCMScheduleDiscovery", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);

			DataObject dob = persistence.get("NCMScheduleDiscovery", crit);
			String startAddr = (String) dob.getFirstValue("NCMScheduleDiscovery", "STARTINGADDRESS");
			String endAddr = (String) dob.getFirstValue("NCMScheduleDiscovery", "ENDINGADDRESS");
			// MessageBoard expands the start and end addresses into the device list that the new
			// discovery task covers.
			List discoverDevicesList = MessageBoard.getInstance().getDiscoverDeviceRange(startAddr, endAddr);
			String discoverTaskName = startAddr + " To " + endAddr;
			MessageBoard messageBoardObj = MessageBoard.getInstance();
			// Creates the task entry in state INPROGRESS; the returned DataObject carries the new
			// TASKID, which becomes this run's key in scheduledRuns.
			DataObject dobDO = messageBoardObj.addDiscoveryTaskInfo(discoverTaskName, discoverDevicesList, "INPROGRESS");
			Long taskId = (Long) dobDO.getFirstValue("NCMDiscoveryTask", "TASKID");
			// SNMP settings for scheduled tasks are fixed here rather than read from the schedule:
			// timeout "2000" and one retry, held in memory under the task id.
			HashMap snmpValueMap = new HashMap();
			String timeout = "2000";
			String retries = "1";
			snmpValueMap.put("TIMEOUT", timeout);
			snmpValueMap.put("RETRIES", retries);
			messageBoardObj.setSnmpPropertiesInMemory(taskId, snmpValueMap);
			logger.log(Level.INFO,"The tables of this dataobjects are"+dobDO.getTableNames());
			messageBoardObj.handleStateInfo(dobDO);
			// The placeholder must exist, and newFile and absoluteFilePath be set, before the run
			// is registered, because getDetailsForDiscovery writes into run.newFile and sendEmail
			// uses absoluteFilePath.
			createFileAndAddAudit(store);
			// Registering under the task id is what lets getDetailsForDiscovery find this run; a
			// task never registered gets no report and no mail.
			scheduledRuns.put(taskId, this);

		} catch (Exception except) {
			// Any failure is logged and rethrown with only its message, so the engine sees the
			// task fail; if it happens before the map put, the run is never registered.
			logger.log(Level.SEVERE, "Exception caught", except);
			except.printStackTrace();
			throw new TaskExecutionException(except.getMessage());
		}
	}
	/**
	 * Creates the report folder and a timestamped file, fills it with a loading page, then records
	 * the relative path in the schedule audit. It reads instanceId, so executeTask must set that
	 * first, and it sets relativeFilePathName, absoluteFilePath and newFile on this run. Failures
	 * are printed and swallowed, so executeTask carries on.
	 */
	public void createFileAndAddAudit(ObjectStore objectStore)
	{
		try
		{
			// mkdirs also creates missing parent folders; its result is not checked, so a failure
			// surfaces only when the file itself is made.
			File file = new File(NCMServerUtil.SERVER_HOME+FS+DISCOVER_BACKUP_DIR);
			if (!file.exists())
			{
				file.mkdirs();
			}
			// Uses the default locale for the month. At 14:05:09 on March 7 with instance id 42,
			// the relative name is
			// schedule_results/discoverdevice/DeviceDiscovery_42_Mar_7_14_05_09.html.
			SimpleDateFormat df = new SimpleDateFormat("MMM_d_H_mm_ss");
			// The name is built from the instance id, then month abbreviation, day, 24-hour hour,
			// minutes and seconds, with no year. The instance id keeps the names of different
			// schedules apart.
			relativeFilePathName = DISCOVER_BACKUP_DIR+FS+"DeviceDiscovery_"+instanceId+"_"+df.format(new Date())+".html";
			// The same path with SERVER_HOME in front; this is the file written and mailed, while
			// the relative name goes to the audit.
			absoluteFilePath = NCMServerUtil.SERVER_HOME+"/"+relativeFilePathName;
			newFile = new File(absoluteFilePath);
			if(!newFile.exists())
				newFile.createNewFile();
			logger.log(Level.INFO,"weather the discovery notification file was created"+ newFile.exists());
			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(newFile);
				StringBuffer mailContent = new StringBuffer();
				String serverHome=NCMServerUtil.SERVER_HOME;
				// The image path starts at the web root, so it resolves against whatever host
				// serves the page.
				String gifIconPath = FS+"images"+FS+"refresh_loader.gif";
				logger.log(Level.INFO,"The gif file path is"+serverHome);
				String brandName = NCMMessageUtil.getInstance().getBrandName();
				String productName = NCMMessageUtil.getInstance().getProductName();
				// The loading page uses the same styles and brand header as the final report.
				mailContent.append("<html><head><style>");
				appendStyles(mailContent);
				mailContent.append("</style></head>");
				mailContent.append("<body leftmargin='0' topmargin='0' marginheight='0' marginwidth='0'><br>");
				mailContent.append("<table width='95%' border='0' align='center' cellpadding='0' cellspacing='0' class='plainTable'>");
				mailContent.append("<tr><td class='brand_Line' valign='top'> <span class='me_Txt'>").append(brandName);
				mailContent.append("</span><br><span class='dx_Txt'>").append(productName).append("</span></td></tr></table> <br><br><br><br><br><br><br><br><br><br>");
				// The script reloads the page every 10000 ms, so someone viewing it sees the final
				// report once getDetailsForDiscovery overwrites this file.
				mailContent.append("<div> <center style='font:18px Arial;color:#0065BA;margin-bottom:10px;'> Loading...</center></div><div align='center'><img src='" + gifIconPath + "'></div><script>setTimeout('window.location.reload(true)',10000)</script>");
				mailContent.append("</body> </html>");
				String finalContent = new String(mailContent);
				// getBytes uses the platform default charset; the final report is encoded the same
				// way.
				out.write(finalContent.getBytes());
				out.close();
			}
			catch(Exception e)
			{
			} finally {
				// Closing an already closed FileOutputStream has no effect; this call covers the
				// path where writing threw before the close in the try.
				if(out!=null)
					out.close();
			}
			// The audit gets the relative path of the same file that the final report later
			// overwrites.
			SchedulingUtils.getInstance().addScheduleAudit(objectStore, relativeFilePathName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Builds the final HTML report for a finished discovery task into its run's newFile and then
	 * mails it. The call does nothing unless a scheduled run started that task.
	 */
	public static void getDetailsForDiscovery(DataObject dataDO)
	{

		// The outer and inner try blocks catch everything, so a failure here is only logged and
		// never reaches the caller.
		try
		{ Long taskId = (Long) dataDO.getFirstValue("NCMDiscoveryTask", "TASKID");
		// Only a scheduled run keeps its task id, so a discovery started from the Inventory page
		// finds no run and sends no mail.
		ScheduleDeviceDiscovery run = scheduledRuns.remove(taskId);
		// remove both looks up and unregisters the run, so each run is reported at most once; a
		// second call for the same task returns here.
		if(run==null)
		{
			logger.finest("This is from Inventory-> Device Discovery page, so returning from here, No need to send the mail");
			return;
		}
		logger.finest("This is from Admin-> Schedule DeviceDiscovery, so going to send the mail once the schedule finishes");
		// getTaskProgress takes the id as a String, while the map key and the query below use the
		// Long.
		String stringTaskId = ""+taskId;
		MessageBoard messageBoardObj = MessageBoard.getInstance();
		// The progress map holds per-state counts under SUCCESS, FAILURE and INPROGRESS; a missing
		// key counts as zero below.
		HashMap statusMap = messageBoardObj.getTaskProgress(stringTaskId);
		String status = (String) dataDO.getFirstValue("NCMDiscoveryTask", "TASKSTATUS");
		String discoveryType = (String) dataDO.getFirstValue("NCMDiscoveryTask", "DISCOVERYTYPE");
		String taskDescription = (String) dataDO.getFirstValue("NCMDiscoveryTask", "DESCRIPTION");
		Timestamp createdTime = (Timestamp) dataDO.getFirstValue("NCMDiscoveryTask", "CREATEDTIME");
		// Initalising variables
		FileOutputStream out = null;
		try
		{
			// Opening the stream truncates the loading page, so the same file and audit path now
			// hold the final report.
			out = new FileOutputStream(run.newFile);
			StringBuffer mailContent = new StringBuffer();
			String finalMailContent = new String();

			String brandName = NCMMessageUtil.getInstance().getBrandName();
			String productName = NCMMessageUtil.getInstance().getProductName();
			// Schedule name and creator come from the scheduleId kept on the run, not from dataDO.
			String scheduleName = NCMServerUtil.getScheduleName(run.scheduleId);
			String operationStartedBy = NCMServerUtil.getScheduleCreatedLoginName(run.scheduleId);
			Date generateDate = new Date();
			long dateValue = generateDate.getTime();
			// Generated On is the time of building the report, while Invoke below is the task's
			// CREATEDTIME in the same format.
			String generatedOn = NCMClientUtil.getInstance().getFormatedDateString(dateValue); 

			mailContent.append("<html><head><style>");
			appendStyles(mailContent);
			mailContent.append("</style></head>");
			mailContent.append("<body leftmargin='0' topmargin='0' marginheight='0' marginwidth='0'><br>");
			mailContent.append("<table width='95%' border='0' align='center' cellpadding='0' cellspacing='0' class='plainTable'>");
			mailContent.append("<tr><td class='brand_Line' valign='top'> <span class='me_Txt'>").append(brandName);
			mailContent.append("</span><br><span class='dx_Txt'>").append(productName).append("</span></td></tr></table><br>");
			mailContent.append("<table align='center' border='0' cellpadding='0' cellspacing='1' width='95%'><tbody><tr><td class='rptHdr'>Device Discovery&nbsp;&nbsp;&nbsp;"+I18N.getMsg("ncm.commonstr.ScheduleNotificatoin",new Object[] {})+"</td></tr>");
			mailContent.append("<tr><td style='padding:2px;'><table width='100%' border='0' cellpadding='0' cellspacing='0' class='greyTable'><tr><td width='30%' nowrap>");
			// Values from the schedule and from discovery rows go through escapeHtml; brand,
			// product, localized messages and the disclaimer are appended as they are.
			mailContent.append("<span class='plainTxtBold'>Schedule Name : </span>").append(escapeHtml(scheduleName)).append(" </td><td width='30%' nowrap>");
			mailContent.append("<span class='plainTxtBold'> &nbsp;&nbsp; Task Type : </span>Device Discovery</td>");
			mailContent.append("<td width='20%' nowrap><span class='plainTxtBold'>&nbsp;&nbsp;Created By : </span>").append(escapeHtml(operationStartedBy)).append(" </td>");
			mailContent.append("<td width='20%' nowrap><span class='plainTxtBold'>&nbsp;&nbsp;Generated On : </span>").append(generatedOn).append(" </td>");

			mailContent.append("</tr></table></td></tr> ");
			// The Devices line shows DISCOVERYTYPE with a leading space.
			String devices = " " +discoveryType ;
			String invoke = " " + NCMClientUtil.getInstance().getFormatedDateString(createdTime.getTime());
			int success = 0;
			int failure = 0;
			int inprogress = 0;
			// Each count, when present, must be an Integer because it is cast and unboxed.
			if (statusMap.containsKey("SUCCESS"))
			{
				success = (Integer) statusMap.get("SUCCESS");
			}
			if (statusMap.containsKey("FAILURE"))
			{
				failure = (Integer) statusMap.get("FAILURE");
			}
			if (statusMap.containsKey("INPROGRESS"))
			{
				inprogress = (Integer) statusMap.get("INPROGRESS");
			}
			// Example: SUCCESS 6, FAILURE 2, INPROGRESS 2 gives completed 8 and totalDevice 10.
			int completed = success + failure ;
			int totalDevice = success + failure + inprogress ;
			int fill=300;
			// The zero check avoids dividing by zero when the map is empty; with 8 of 10 done,
			// completedPer is 80.
			int completedPer = totalDevice > 0 ? (completed * 100) / totalDevice : 0;
			if (completed > 0)
			{
				// With completedPer 80, fill is 300 - 240 = 60; with nothing completed it stays
				// 300.
				fill=300 - ((300 * completedPer) / 100);
			}
			// The status message gets success and totalDevice, so the example above passes 6 and
			// 10.
			String statusSuccessFailure=I18N.getMsg("jsp.admin.discovery.DiscoveryTask.OutOf", new Object[] {success,totalDevice});
			mailContent.append("<tr><td><table align='left' border='0' cellpadding='4' cellspacing='0 ' class='rptTable' style='margin-top:10px;margin-bottom: 8px;'>");
			mailContent.append("<tr><td nowrap><strong>"+I18N.getMsg("jsp.admin.discovery.DiscoveryTask.Devices", new Object[] {})+"</strong><td><td width='30'>:</td><td>").append(devices).append("</td></tr>");
		    mailContent.append("<tr><td nowrap><strong>"+I18N.getMsg("jsp.admin.discovery.DiscoveryTask.Invoke", new Object[] {})+"</strong><td><td width='30'>:</td><td>").append(invoke).append("</td></tr>");
			mailContent.append("<tr><td nowrap><strong>"+I18N.getMsg("jsp.admin.discovery.DiscoveryTask.DiscoveryStatus", new Object[] {})+"</strong><td><td width='30'>:</td><td>").append(statusSuccessFailure).append("</td></tr>");
			mailContent.append("</table></td></tr></table>");

			mailContent.append("<table width='95%' border='0' align='center' cellpadding='4' cellspacing='0' class='rptTableGrey'>");
			mailContent.append("<tr><td class='rptMainHdr'>"+I18N.getMsg("ncm.acd.DNS_Name", new Object[] {})+"</td>");
			mailContent.append("<td class='rptMainHdr'>"+I18N.getMsg("ncm.acd.IP_Address", new Object[] {})+"  </td>");
			mailContent.append("<td class='rptMainHdr'>"+I18N.getMsg("ncm.acd.Status", new Object[] {})+" </td>");
			mailContent.append("<td class='rptMainHdr'>"+I18N.getMsg("ncm.mid.Details", new Object[] {})+"</td></tr>");
			// Selects only NCMDiscoveryStateHolder columns, joining the mapper on DISCOVERYID and
			// filtering by TASKID; a mapper row with no matching state row adds nothing to the
			// rows read below.
			SelectQuery sq = new SelectQueryImpl(new Table("NCMDiscoveryTaskMapper"));
			sq.addSelectColumn(new Column("NCMDiscoveryStateHolder", "*"));
			Join join = new Join("NCMDiscoveryTaskMapper", "NCMDiscoveryStateHolder", new String[] { "DISCOVERYID" },
					new String[] { "DISCOVERYID" }, Join.LEFT_JOIN);
			sq.addJoin(join);
			Criteria taskCriteria = new Criteria(new Column("NCMDiscoveryTaskMapper", "TASKID"), taskId,
					QueryConstants.EQUAL);
			sq.setCriteria(taskCriteria);
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			DataObject testDO = persistence.get(sq);	
			// No sort order is set, so report rows follow whatever order the DataObject returns.
			Iterator iterator = testDO.getRows("NCMDiscoveryStateHolder");
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				long discoveryId = ((Long) row.get("DISCOVERYID")).longValue();
				String hostName = (String) row.get("HOSTNAME");
				String ipaddress = (String) row.get("IPADDRESS");
				String discoveryStatus = (String) row.get("DISCOVERYSTATUS");
				String hardwareInfo = (String) row.get("HARDWAREPOPULATION");
				String pingStatus = (String) row.get("PINGSTATUS");
				// DESCRIPTION must be non-null here, since equals is called on it.
				String DetailsDiscription = (String) row.get("DESCRIPTION");
				String value = null;
				String suffixText = null;
				// Known description codes map to localized texts; any other value is shown
				// escaped, so "Timeout <5s>" appears as "Timeout &lt;5s&gt;".
				if (DetailsDiscription.equals("DISCOVERY_NOT_SUPPORT"))
				{
					suffixText=I18N.getMsg("ncm.client.admin.discovery.suffixText.22", new Object[] {});
				}
				else if (DetailsDiscription.equals("NOT_NETWORK_DEVICE"))
				{
					suffixText=I18N.getMsg("ncm.client.admin.discovery.suffixText.33", new Object[] {});
				}
				else if (DetailsDiscription.equals("NOT_SUPPORTED_MODEL"))
				{
					suffixText=I18N.getMsg("ncm.client.admin.discovery.suffixText.44", new Object[] {});
				}
				else if (DetailsDiscription.equals("ALREADY_DISCOVERED"))
				{
					suffixText=I18N.getMsg("ncm.client.admin.discovery.suffixText.5", new Object[] {});
				}
				else if (DetailsDiscription.equals("SUCCESSFULLY_ADDED"))
				{
					suffixText=I18N.getMsg("ncm.client.admin.discovery.suffixText.6", new Object[] {});
				}
				else if (DetailsDiscription.equals("SNMP_NOT_ENABLED"))
				{
					suffixText=I18N.getMsg("ncm.client.admin.discovery.suffixText.77", new Object[] {});
				}
				else if (DetailsDiscription.equals("DEVICE_ADDITION_FAILED"))
				{
					suffixText=I18N.getMsg("ncm.client.admin.discovery.suffixText.88", new Object[] {});
				}
				else if (DetailsDiscription.equals("SNMP_TIME_OUT")) 
				{
					suffixText=I18N.getMsg("ncm.client.admin.discovery.suffixText.99", new Object[] {});
				}
				else if (!DetailsDiscription.equals("DISCOVERY_NOT_SUPPORT") && !DetailsDiscription.equals("NOT_NETWORK_DEVICE"))
				{     
					suffixText = escapeHtml(DetailsDiscription);  
				}
				// Every cell but the last is escaped here; suffixText is already a localized text
				// or an escaped description, and a null host or address appears as the text
				// "null".
				String tableRow = "<tr> <td nowrap>" + escapeHtml(hostName) + "</td>" + "<td>" + escapeHtml(ipaddress) + "</td>" + "<td>" + escapeHtml(discoveryStatus)
						+ "</td>" + "<td>" + suffixText + "</td>" +"</tr>";

				mailContent.append(tableRow);
			}
			mailContent.append("</table> <br>");
			StringBuffer disclaimerBuffer = new StringBuffer();
			disclaimerBuffer.append("<table align='center' border='0' cellpadding='0' cellspacing='0' width='95%'>");
			disclaimerBuffer.append("<tbody>");
			disclaimerBuffer.append("<tr>");
			disclaimerBuffer.append("<td valign='top'>");
			disclaimerBuffer.append("<strong><span class='grayTxt'>Disclaimer</span></strong>");
			disclaimerBuffer.append("<br>");
			disclaimerBuffer.append("<span class='smallTxt'>");
			disclaimerBuffer.append(NCMMessageUtil.getInstance().getDisclaimerMessage());
			disclaimerBuffer.append("</span></td></tr></tbody></table><br>");
			mailContent.append(disclaimerBuffer);
			mailContent.append("</body></html>");
			disclaimerBuffer =null;
			finalMailContent = new String(mailContent);
			// FileOutputStream has no buffer of its own, so the report bytes reach the file before
			// sendEmail uses it, even though the stream closes only in the finally block.
			out.write(finalMailContent.getBytes());
			// Mail goes out only after the whole report is written; any exception while building
			// it skips the mail.
			run.sendEmail();
		}catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in creating html file",e);  
		}
		finally
		{
			// An error while closing is only logged, so it cannot hide an earlier exception.
			if(out!=null)
			{
				try
				{
					out.close();
				}
				catch(Exception outClose)
				{
					logger.log(Level.INFO,"Exceptionn closing OutpurStreams");
				}
			}
		}

		}
		catch(Exception excep)
		{
			logger.log(Level.SEVERE,"Exception caught while executing the schedule",excep);
		}

	}
	/**
	 * Recipients come from the schedule instance held in this run's instanceId. The chain is
	 * INPUT_ID from NCMEmailRecipients, then subject and sender from Email_Task_Input, then every
	 * To_Address row for that INPUT_ID.
	 */
	public void sendEmail()
	{
		try
		{
			DataObject dobDOeMail =null;
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			// The lookup uses a row holding only INSTANCE_ID; only the first matching INPUT_ID is
			// used.
			Row emailRecipientsRow = new Row("NCMEmailRecipients");
			emailRecipientsRow.set("INSTANCE_ID", instanceId);
			dobDOeMail = persistence.get("NCMEmailRecipients", emailRecipientsRow);
			// This INPUT_ID links the subject and sender to the recipient rows.
			Long inputId = (Long) dobDOeMail.getFirstValue("NCMEmailRecipients", "INPUT_ID");
			logger.log(Level.INFO,"The input id for mail is"+inputId);
            Row emailRow = new Row("Email_Task_Input");
			emailRow.set("INPUT_ID",inputId);
			dobDOeMail = persistence.get("Email_Task_Input", emailRow);
			// Only the first Email_Task_Input row for that id supplies the subject and sender.
			emailRow = dobDOeMail.getFirstRow("Email_Task_Input");
			String Subject = (String)emailRow.get("SUBJECT");
			logger.log(Level.INFO,"The Subject of the mail is" +Subject);
			String fromAddress = (String)emailRow.get("FROM_ADDRESS");
			logger.log(Level.INFO,"The from Addresss is" + fromAddress );
			ArrayList toAddress = new ArrayList();
			// Every To_Address row with this INPUT_ID becomes a recipient; duplicate addresses are
			// kept.
			Criteria recipientCriteria=new Criteria(new Column("To_Address", "INPUT_ID"), inputId, QueryConstants.EQUAL);
			DataObject toAddressDO = persistence.get("To_Address", recipientCriteria);
			Iterator iterator = toAddressDO.getRows("To_Address");
			// toAddrCount always equals the size of toAddress.
			int toAddrCount=0;
			Row toRow=null;
			while(iterator.hasNext())
			{
				toRow = (Row) iterator.next();
				toAddress.add(toRow.get("TO_ADDRESS"));
				toAddrCount++;
			}
			logger.log(Level.INFO,"The to Address is" + toAddress );
			// With no recipients, nothing is sent and only a log line is written; the report file
			// and audit entry remain.
			if(toAddrCount > 0)
			{
				// Passes an empty list as the third argument, a fixed HTML body and
				// absoluteFilePath, the report written just before.
				EmailReportUtil.getInstance().sendEmail(fromAddress,toAddress,new ArrayList(),Subject,"Hello, <br> Please find the attached report. <br> <br> Regards, <br> Device Expert Team",absoluteFilePath);
			}
			else
			{
				logger.log(Level.INFO,"NO email id (notification) specified with this schedule");
			}

		}catch(Exception e)
		{
			// Any failure in the lookups or in sending is only logged, so getDetailsForDiscovery
			// continues normally.
			logger.log(Level.SEVERE,"Exception while sending mail ",e);

		}

	}
	/**
	 * Replaces & < > " and ' with entities in one pass, so "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;"; null returns null, which StringBuffer.append writes as "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each input character is looked at once, so the entities produced here are never
			// escaped a second time.
			switch (c) {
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
	 * Appends the CSS rules shared by the loading page and the final report to a buffer that the
	 * caller has already opened with a style tag.
	 */
	private static void appendStyles(StringBuffer buffer) {

		buffer.append(".brand_Line {font: 18px arial, verdana, helvetica, sans-serif bold; color: #0178BA;background: #ffffff; border-bottom: 1px solid #cccccc; padding:0px;}");
		buffer.append(".me_Txt {font: 11px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #4F5050;    background: #ffffff;}");
		buffer.append(".dx_Txt { font: 18px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000;    background: #ffffff;}");
		buffer.append(".plainTable {font: 13px arial, verdana, helvetica, sans-serif normal; color: #000000;}");
		buffer.append(".rptHdr { font: 15px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #ffffff;    background: #3E8CC2;height: 25px; padding-left: 3px; }");
		buffer.append(".plainTxt {    font: 14px arial, verdana, helvetica, sans-serif; color: #000000;}");
		buffer.append(".plainTxtBold { font:13px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; }");
		buffer.append(".greyTable { padding-top:3px; padding-bottom:5px; padding-left:2px; background: #f5f5f5; font:13px arial, verdana, helvetica, sans-serif;}");
		buffer.append(".smallTxt {font-size: 11px;font-family: arial, verdana helvetica;color: #333333;}");
		buffer.append(".grayTxt {font-size: 11px; font-family: arial, verdana, helvetica;color: #333333;}");
		buffer.append(".rptTable {    font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; }");
		buffer.append(".rptMainHdr{ font: 13px arial, verdana, helvetica, sans-serif; font-size: 13px; font-weight: bold; color: #000000; background: #DBEAF5;height: 25px; padding-left: 3px; }");
		buffer.append(".rptDataTable { font: 12px arial, verdana, helvetica, sans-serif; font-size: 12px;    font-weight: normal; color: #333333; padding: 2px;padding-top: 5px; }");
		buffer.append(".rptTxtBold { font: 12px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #333333;}");
		buffer.append(".rptTableHdrGrey { font: 12px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #555555; background-color: #E1E1E1;height: 20px; padding-left: 2px; }");
		buffer.append(".rptTableGrey {font: 12px arial, verdana, helvetica, sans-serif; color: #333333; border: 1px solid #e1e1e1;padding-top:1px; padding-bottom:5px; padding-left:1px;}");
		buffer.append(".rptLegendTxt { font: 11px arial, verdana, helvetica, sans-serif; color: #333333;}");
		buffer.append(".diffAddedTxt, .diffModifiedTxt, .diffDeletedTxt, .normalTxt  { font: 11px arial, verdana, helvetica, sans-serif;padding: 2px;}");

		buffer.append(".diffAddedTxt {background:#C5EEAF none repeat scroll 0%;"+"border-bottom:1px solid #C5EEAF;border-top:1px solid #C5EEAF;vertical-align:top;}");
		buffer.append(".diffModifiedTxt {background:#BAC1FF none repeat scroll 0%;"+ "border-bottom:1px solid #BAC1FF;border-top:1px solid #BAC1FF;vertical-align:top;}");
		buffer.append(".diffDeletedTxt{background:#FAC1C1 none repeat scroll 0%;"+"border-bottom:1px solid #FAC1C1;border-top:1px solid #FAC1C1;vertical-align:top;}");
	}

	/**
	 * Called by workflow engine to stop the specified task
	 **/
	public void stopTask() throws TaskExecutionException {
		//do nothing
	}


}
