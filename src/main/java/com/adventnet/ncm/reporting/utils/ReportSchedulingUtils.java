/*
 * Creates report-email schedules and runs them when they fire, using the persistence layer.
 * createSchedule builds a Task_Input data object and child rows that share its INSTANCE_ID, then
 * passes it to SchedulingUtils as a "ReportGenerator" schedule. When the schedule runs,
 * executeEmailWorkFlowForScheduledReports reads those rows back through the join from
 * getScheduledReportInfoSQ and builds a PDF or CSV view string. It then loads the stored email
 * settings, sends the report as an attachment and writes a schedule audit entry with the returned
 * file path. getReportFileType reads back the file type that the full createSchedule overload may
 * store.
 */
package com.adventnet.ncm.reporting.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.report.CustomReportUtil;
import com.adventnet.ncm.devicemgmt.polling.DevicePollingUtils;
import com.adventnet.ncm.devicemgmt.utils.EmailReportUtil;
import com.adventnet.ncm.devicemgmt.utils.SchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportSchedulingUtils
{
	private Logger logger = Logger.getLogger(ReportSchedulingUtils.class.getName());
	/**
	 * Shared instance, created on the first getInstance call; the public constructor still allows
	 * other, separate instances.
	 */
	private static ReportSchedulingUtils reportSchedulingUtils = null;
	
	public ReportSchedulingUtils()
	{
	}

	/**
	 * Builds the task input in memory and persists nothing itself; the SchedulingUtils call in the
	 * return statement does that. Failures while building are logged and rethrown, but that call
	 * sits outside the try, so its exceptions pass through unlogged here.
	 */
	public DataObject createSchedule(String scheduleName, String fromAddress, String[] toAddress, String schReportName, String reportDuration, HashMap deviceGroupMap,HashMap prop,Long loginID,String reportFileType)
	throws Exception
	{
		DataObject taskInput = null;
		try
		{
			logger.log(Level.FINE, "Create Scheduler in ReportSchedulingUtils called, Schedule Name : {0}", scheduleName);
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			logger.log(Level.FINER, "Creating TaskInput");
			taskInput = persistence.constructDataObject();
			Row newRow = new Row("Task_Input");
			taskInput.addRow(newRow);
			// The file type is stored as a STRING variable row only when given; with null,
			// getReportFileType later returns null and the run keeps its PDF default.
			if(reportFileType != null)
			{
			Row defTaskInputRow = new Row("Default_Task_Input");
			defTaskInputRow.set("INSTANCE_ID",newRow.get("INSTANCE_ID"));
			defTaskInputRow.set("VARIABLE_TYPE","STRING");
			defTaskInputRow.set("VARIABLE_NAME",new String("REPORT_FILE_TYPE"));
			defTaskInputRow.set("VARIABLE_VALUE",new String(reportFileType));
			taskInput.addRow(defTaskInputRow);
			}
			Row schedulereportRow = new Row("NCMScheduleReport");
			// Each child row copies INSTANCE_ID from the Task_Input row, which is how
			// getScheduledReportInfoSQ and the email lookups find them again by that one id.
			schedulereportRow.set("INSTANCE_ID", newRow.get("INSTANCE_ID"));
			taskInput.addRow(schedulereportRow);

			Row rtRow = new Row("NCMScheduleRT");
			rtRow.set("INSTANCE_ID", newRow.get("INSTANCE_ID"));
			rtRow.set("REPORT_NAME", schReportName);
			taskInput.addRow(rtRow);

			Row timeRow = new Row("NCMScheduleRTTime");
			timeRow.set("INSTANCE_ID", newRow.get("INSTANCE_ID"));
			timeRow.set("REPORT_DURATION", reportDuration);
			taskInput.addRow(timeRow);
			
			SchedulingUtils scheduleUtils = SchedulingUtils.getInstance();
			// Device-group rows are optional; a null map adds none.
			if(deviceGroupMap!= null)
				scheduleUtils.fillDGInfoInDataObject(deviceGroupMap, taskInput);
		}
		catch( Exception exception ) 
		{
		   logger.log(Level.SEVERE, "Exception in creating schedule", exception);
		   throw exception;
		}

		// The notification subject is the product name plus " Report Generation Schedule
		// Notification : " and the schedule name.
		return SchedulingUtils.getInstance().createSchedule(scheduleName, "ReportGenerator", fromAddress, toAddress,NCMMessageUtil.getInstance().getProductName()+" Report Generation Schedule Notification : "+scheduleName, taskInput,prop,"Report Generation",loginID);
	}


	public DataObject createSchedule(String scheduleName, String fromAddress, String[] toAddress, String schReportName, String reportDuration, HashMap deviceGroupMap,HashMap prop,Long loginID)
	throws Exception
	{
		// Passes a null file type, so no Default_Task_Input row is written.
		return createSchedule(scheduleName, fromAddress, toAddress, schReportName, reportDuration, deviceGroupMap,prop,loginID,null);
	}
	
	/**
   * @param taskInputInstance - Instance id of the scheduled report task input
   */
	public void executeEmailWorkFlowForScheduledReports(Long taskInputInstance, ObjectStore store) throws Exception
	{
		// Picks one of three paths from the stored report name: compliance custom report, other
		// custom report, or a standard view. Each path fills title, pdfReportViewName and
		// csvReportViewName before the shared email and audit steps.
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

		String title = null;
		DataObject dObj = persistence.get(getScheduledReportInfoSQ(taskInputInstance));
		Long createdLoginID = null,crId = null;
		// Changed only in the two custom-report branches; standard views are always sent as PDF.
		String reportFileType = "PDF";
		String csvReportViewName = "";
		String pdfReportViewName = null;
		dObj.getFirstRow("NCMScheduleRT");
		String reportName = (String) dObj.getFirstValue("NCMScheduleRT", "REPORT_NAME");    
		String reportDuration = (String) dObj.getFirstValue("NCMScheduleRTTime", "REPORT_DURATION");
		createdLoginID = (Long) (dObj.getFirstValue("NCMSchedule", "LOGIN_ID"));
		if(reportName.startsWith("NCMComplianceCustomReportsView")){
			// The custom report id follows the first underscore, e.g.
			// "NCMComplianceCustomReportsView_42" gives "42". new Long throws
			// NumberFormatException if that text is not numeric.
			String crIdString = reportName.substring(reportName.indexOf("_")+1);
			// Loads every NCMCustomReports row and then picks the name by id in memory with the
			// criteria below.
			DataObject crDO = persistence.get("NCMCustomReports", (Criteria)null);
			crId = new Long(crIdString);
			Criteria cri = new Criteria(new Column("NCMCustomReports", "CUSTOMREPORTID"),crId, QueryConstants.EQUAL);
			title = (String) crDO.getValue("NCMCustomReports", "CUSTOMREPORTNAME", cri);
			logger.finest("Going to schedule report:" + reportName + " login:" + createdLoginID + " Title:" + title);
			pdfReportViewName = "NCMComplianceCustomReportsView;CRID="+crId;
			CustomReportUtil customReportUtil = CustomReportUtil.getInstance();
			long[] resIds = customReportUtil.getResourceIdsOfSavedCR(crId);
			HashMap compCRDetailsMap = customReportUtil.complianceDetailsOfSavedCR(crId);
			String resourceIds_Param=customReportUtil.getLongArrayAsString(resIds);
			String show_Param = (String)compCRDetailsMap.get("SHOW");
			String compOption_Name = (String)compCRDetailsMap.get("COMP_OPTION");
			long[] compOption_Value = (long[])compCRDetailsMap.get("VALUE");
			String compOption_Param = customReportUtil.getLongArrayAsString(compOption_Value);
			// The compliance option chooses the CSV view. If the option is none of the three
			// names, the view name stays empty and only the query string below is appended.
			if(compOption_Name.equals("POLICYIDS")){
				csvReportViewName = "NCMComplianceCustomReportPolicyCSVReport";	
			}else if(compOption_Name.equals("RGIDS")){
				csvReportViewName = "NCMComplianceCustomReportRuleGroupCSVReport";
			}else if(compOption_Name.equals("RULEIDS")){
				csvReportViewName = "NCMComplianceCustomReportRuleCSVReport";
			}
			// Gives, for example,
			// "NCMComplianceCustomReportPolicyCSVReport?RESOURCEIDS=<ids>&SHOW=<show>&POLICYIDS=<ids>".
			// The id lists are formatted by getLongArrayAsString.
			csvReportViewName += "?RESOURCEIDS=" + resourceIds_Param + "&" + "SHOW=" + show_Param + "&" + compOption_Name + "=" + compOption_Param;
		    String fileType = getReportFileType(taskInputInstance);
		    if (fileType != null) {
		          reportFileType = fileType;
		        }
		}else{
			boolean isCustomReport;
			// NCMCustomReports rows are present only when the left join from ViewConfiguration
			// matched on VIEWNAME_NO. In that case the report name itself serves as both the PDF
			// and the CSV view.
			if (dObj.containsTable("NCMCustomReports")) { 
				Row crRow = dObj.getFirstRow("NCMCustomReports");
				title = (String) crRow.get("CUSTOMREPORTNAME");
				crId = (Long)crRow.get("CUSTOMREPORTID");
				isCustomReport = true;
				String fileType = getReportFileType(taskInputInstance);
			    if (fileType != null) {
			          reportFileType = fileType;
			        }
	        }
			else {
				// For standard views TITLE holds a message key, which I18N.getMsg resolves to
				// display text.
				title = (String) dObj.getFirstValue("ViewConfiguration", "TITLE");
				title = I18N.getMsg(title, new Object[0]);
				isCustomReport = false;
			}
			logger.finest("Going to schedule report:" + reportName + " login:" + createdLoginID + " Title:" + title);
			Long selectQueryId = null;
			DataObject dobj = DevicePollingUtils.getInstance().getScheduleDetailsByInstanceId(taskInputInstance);
			if (isCustomReport) {
				pdfReportViewName = reportName; 
				csvReportViewName = reportName;
			}else {
				// Comma-separated key=value parameters after a semicolon. For example, view
				// "DeviceModelReport_DG", duration "d" and login 5 give
				// "GeneratePDFForSchedules;CUSTOMIZE_DATA_VIEWNAME=DeviceModelReport_DG,TIME_DURATION=d,SCHEDULED_EXECUTION=true,CREATED_LOGIN_ID=5".
				pdfReportViewName = new StringBuilder()
					.append("GeneratePDFForSchedules;")
					.append("CUSTOMIZE_DATA_VIEWNAME=")
					.append(reportName)
					.append(",TIME_DURATION=")
					.append(reportDuration)
					.append(",")
					.append("SCHEDULED_EXECUTION=true")
					.append(",")
					.append("CREATED_LOGIN_ID")
					.append("=")
					.append(createdLoginID)
					.toString();
				// A polling criteria query takes precedence. Otherwise the device group's select
				// query is used, and DG_USED_SCH, DG_NAME and DG_ID are also appended.
				if (dobj.containsTable("NCMPollingCriteria")) {
					selectQueryId = (Long) dobj.getFirstValue("NCMPollingCriteria", "QUERYID");
				}
				else {
					Long dg_id = (Long) dobj.getFirstValue("NCMPollingDeviceGroup", "DEVICE_GROUP_ID");
					Row dg_row = new Row("NCMDeviceGroup");
					dg_row.set("DEVICE_GROUP_ID", dg_id);
					DataObject dgDobj = persistence.get("NCMDeviceGroup", dg_row);
					selectQueryId = (Long) dgDobj.getFirstValue("NCMDeviceGroup", "SELECTQUERYID");
					String dgName = (String) dgDobj.getFirstValue("NCMDeviceGroup", "DEVICE_GROUP_NAME");
					pdfReportViewName = pdfReportViewName + ",DG_USED_SCH=true,DG_NAME=" + dgName + ",DG_ID=" + dg_id.toString();
				}
				// Appended in both cases; a null id is written as the text "null".
				pdfReportViewName=pdfReportViewName+",QUERY_ID="+selectQueryId;
			}
		}
		ArrayList toAddress = new ArrayList();
		// Stays empty; no CC addresses are ever loaded.
		ArrayList ccAddress = new ArrayList();
		Row emailRecipientsRow = new Row("NCMEmailRecipients");
		emailRecipientsRow.set("INSTANCE_ID", taskInputInstance);
		// The recipients row maps the task instance to INPUT_ID, which keys both Email_Task_Input
		// and To_Address.
		dObj = persistence.get("NCMEmailRecipients", emailRecipientsRow);
		Long inputId = (Long) dObj.getFirstValue("NCMEmailRecipients", "INPUT_ID");
		logger.log(Level.FINEST, "Email Task Input Id : {0}", inputId);

		Row emailRow = new Row("Email_Task_Input");
		emailRow.set("INPUT_ID", inputId);
		dObj = persistence.get("Email_Task_Input", emailRow);

		emailRow = dObj.getFirstRow("Email_Task_Input");
		String subject = (String) emailRow.get("SUBJECT");
		String message = (String) emailRow.get("MESSAGE");
		// Replaces the stored MESSAGE with a fixed HTML body; the stored subject and sender
		// address are still used.
		message = "Hello,<br><br>Please find the attached report<br><br>Regards,<br>"+NCMMessageUtil.getInstance().getProductName()+" Team";
		String fromAddress = (String) emailRow.get("FROM_ADDRESS");

		Criteria criteria = new Criteria(new Column("To_Address", "INPUT_ID"), inputId, QueryConstants.EQUAL);
		dObj = persistence.get("To_Address", criteria);
		Iterator iterator = dObj.getRows("To_Address");
		Row toRow = null;
		while (iterator.hasNext()) {
			toRow = (Row) iterator.next();
			toAddress.add(toRow.get("TO_ADDRESS"));
		}
		// These parameters change only pdfReportViewName, so they affect the PDF path alone.
		if(reportName.equals("DeviceModelReport_RTab") || reportName.equals("DeviceModelReport_DG")){
			pdfReportViewName = pdfReportViewName+",TABLE_DATA=MODEL_TABLE_DATA";
		}else if(reportName.equals("OSVersionReport_RTab") || reportName.equals("OSVersionReport_DG")){
			pdfReportViewName = pdfReportViewName+",TABLE_DATA=OS_VERSION_TABLE_DATA";
		}
		String relativeFilePathName = null;
		// A file type other than PDF or CSV sends nothing and leaves the path null, which is still
		// audited below.
		if(reportFileType.equals("PDF")){
			relativeFilePathName=EmailReportUtil.getInstance().sendEmailWithPdfAttachment(fromAddress, toAddress, ccAddress, subject, message, pdfReportViewName, title, false, createdLoginID);
		}else if(reportFileType.equals("CSV")){
			logger.log(Level.FINE, "Going to create CSV file...");
			try {
				relativeFilePathName=EmailReportUtil.getInstance().sendEmailWithCsvAttachment(fromAddress, toAddress, ccAddress, subject, message, csvReportViewName, title, true, createdLoginID);
			} catch (Exception e) {
				// On a CSV failure the audit records "Not Available" and returns, so the final
				// audit does not run a second time. If that audit throws, the error is logged and
				// control reaches the final audit, which retries with "Not Available".
				try {
					relativeFilePathName="Not Available";
					logger.log(Level.SEVERE, "Exception in sending CSV Schedule Report File"+e);
					SchedulingUtils.getInstance().addScheduleAudit(store,relativeFilePathName);
		            logger.log(Level.ALL,"Schedule audit completed .................");
		            return;
				} catch (Exception ex) {
					String msg="Exception while adding schedule Audit";
					logger.log(Level.SEVERE,msg,ex);
				}

			}
		}
		SchedulingUtils.getInstance().addScheduleAudit(store,relativeFilePathName);
	}
	
	/**
	 * Every join is a LEFT join, so a missing related row leaves that table empty in the result
	 * instead of dropping the schedule. join2 links REPORT_NAME to VIEWNAME, and join6 reaches
	 * custom reports via VIEWNAME_NO. The criteria limits the result to the one task instance.
	 */
	public SelectQuery getScheduledReportInfoSQ(Long taskInputInstanceId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("NCMScheduleReport"));
		sq.addSelectColumn(new Column("NCMScheduleReport", "*"));
		sq.addSelectColumn(new Column("NCMScheduleRT", "*"));
		sq.addSelectColumn(new Column("ViewConfiguration", "*"));
		sq.addSelectColumn(new Column("NCMScheduleRTTime", "*"));
		sq.addSelectColumn(new Column("Task_Input", "INSTANCE_ID"));
		sq.addSelectColumn(new Column("NCMSchedule", "*"));
		sq.addSelectColumn(new Column("NCMCustomReports", "*"));

		Join join1 = new Join("NCMScheduleReport", "NCMScheduleRT", new String[] { "INSTANCE_ID" }, new String[] { "INSTANCE_ID" }, Join.LEFT_JOIN);
		Join join2 = new Join("NCMScheduleRT", "ViewConfiguration", new String[] { "REPORT_NAME" }, new String[] { "VIEWNAME" }, Join.LEFT_JOIN);
		Join join3 = new Join("NCMScheduleReport", "NCMScheduleRTTime", new String[] { "INSTANCE_ID" }, new String[] { "INSTANCE_ID" }, Join.LEFT_JOIN);
		Join join4 = new Join("NCMScheduleReport", "Task_Input", new String[] { "INSTANCE_ID" }, new String[] { "INSTANCE_ID" }, Join.LEFT_JOIN);
		Join join5 = new Join("Task_Input", "NCMSchedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN);
		Join join6 = new Join("ViewConfiguration", "NCMCustomReports", new String[] { "VIEWNAME_NO" }, new String[] { "VIEWNAME_NO" }, Join.LEFT_JOIN);
		sq.addJoin(join1);
		sq.addJoin(join2);
		sq.addJoin(join3);
		sq.addJoin(join4);
		sq.addJoin(join5);
		sq.addJoin(join6);
		
		Criteria cri = new Criteria(new Column("NCMScheduleReport","INSTANCE_ID"),taskInputInstanceId,QueryConstants.EQUAL);
		sq.setCriteria(cri);
		return sq;
	}
	
	/**
	 * Copies the array into a new list in the same order; an empty array gives an empty list.
	 */
	public List getAsList(String[] values){
		List list = new ArrayList();
        for(int i=0;i<values.length;i++){
         list.add(values[i]);
        }
        return list;
   }
	
	public static ReportSchedulingUtils getInstance()
	{
		// Created on first use, so every later call returns the same object.
		if(reportSchedulingUtils == null){
			reportSchedulingUtils = new ReportSchedulingUtils();
		}
		return reportSchedulingUtils;
	}
	
	public String getReportFileType(Long taskInputInstance) throws DataAccessException{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		String reportFileType = null;
		// Filters only by INSTANCE_ID, not VARIABLE_NAME. The value comes from whichever
		// Default_Task_Input row getRow returns, and null when the instance has none.
		Criteria cri = new Criteria(new Column("Default_Task_Input","INSTANCE_ID"),taskInputInstance,QueryConstants.EQUAL);
		DataObject dobj = persistence.get("Default_Task_Input",cri);
		Row defTaskInputRow = dobj.getRow("Default_Task_Input");
		if(defTaskInputRow != null){
		reportFileType = (String)defTaskInputRow.get("VARIABLE_VALUE");
		}
		return reportFileType;
	}

}
