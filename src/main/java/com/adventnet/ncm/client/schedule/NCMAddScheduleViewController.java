/*
 * Controls the add-schedule view. Before rendering, it loads discovery settings, SNMP profiles,
 * device chooser data and report and custom templates into request attributes for the form. On
 * submit, it reads TASK_TYPE and the form fields, builds shared recipient, recurrence and
 * device-target inputs, and calls the creation utility that matches the task type inside a
 * transaction. A failure switches the message to its failure form and marks the transaction for
 * rollback. Afterwards it may refresh a compliance content area and then closes the view.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.report.CustomReportUtil;
import com.adventnet.ncm.client.report.ReportTemplateUtil;
import com.adventnet.ncm.client.report.ReportUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.devicemgmt.polling.DevicePollingUtils;
import com.adventnet.ncm.devicemgmt.schedule.NCMPeriodicScheduleUtil;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.reporting.utils.ReportSchedulingUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMAddScheduleViewController extends TxnViewController{

    private static Logger logger = Logger.getLogger(NCMAddScheduleViewController.class.getName());

	public NCMAddScheduleViewController(){
		super();
	}

    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception{

		ReportTemplateUtil reportTemplateUtil = ReportTemplateUtil.getInstance();
        ReportUtil.getInstance();

		request.setAttribute("IS_ADD","true");

        // Fetching the discovery settings
        HashMap settings = DiscoveryUtil.getInstance().getDiscoverySettings();
        logger.finest("Current Discovery Settings is : " + settings);
        request.setAttribute("DISCOVERY_SETTINGS",settings);

        // Fetching the SNMP Profiles
        Criteria criteria = new Criteria(new Column("NCMSharedProfile","ISSNMPPROFILE"),Boolean.TRUE,QueryConstants.EQUAL);
        DataObject snmpProfileDO = NCMLookupUtil.getInstance().getPersistence().get("NCMSharedProfile",criteria);
        request.setAttribute("SNMP_PROFILES_DO",snmpProfileDO);

		// The chooser starts with IsDeviceGroupSelected false. The pre-select branch below reads
		// UnselectedHostMap and SelectedHostMap from the request and needs them non-null, so this
		// fill runs before it.
		HashMap devicechooserMap = new HashMap();
		devicechooserMap.put("IsDeviceGroupSelected",Boolean.FALSE);
		DeviceChooserUtil.getInstance().fillDeviceGroupChooserInfo(request,devicechooserMap);

		String preSelectDevice = request.getParameter("PRESELECT_DEVICE");
		// When PRESELECT_DEVICE is "true", isDGSelected must also be sent. deviceGroupId must then
		// parse as a long.
		if((preSelectDevice!=null) && (preSelectDevice.equalsIgnoreCase("true"))){
			String isDGSelected = request.getParameter("isDGSelected");
			if(isDGSelected.equalsIgnoreCase("true")){
				request.setAttribute("IsDeviceGroupSelected",Boolean.TRUE);
				String dgId = request.getParameter("deviceGroupId");
				request.setAttribute("SelectedDeviceGroup",new Long(dgId));
			}
			else{
				String resId = request.getParameter("resourceId");
				HashMap unselectedHostMap = (HashMap)request.getAttribute("UnselectedHostMap");
				HashMap selectedHostMap = (HashMap)request.getAttribute("SelectedHostMap");
                // Moves one host from the unselected map to the selected map so it shows as
                // already chosen. For example, resourceId "42" moves key "42" with its name. An id
                // missing from the unselected map is added with a null name.
                String resName = (String)unselectedHostMap.get(resId);

				selectedHostMap.put(resId,resName);
				unselectedHostMap.remove(resId);
			}
		}

		// These three data objects feed the task-specific parts of the form: report types, custom
		// templates and custom reports.
		DataObject reportTemplatesDO = reportTemplateUtil.getAvailableSchReportTypes();
        request.setAttribute("REPORT_TEMPLATE_DO",reportTemplatesDO);
        DataObject customTemplateDO = CustomTemplateUtil.getInstance().getAllCustomTemplates();
        request.setAttribute("CUSTOM_TEMPLATE_DO", customTemplateDO);
        DataObject customReportsDO = CustomReportUtil.getAllCustomReports();
        request.setAttribute("CUSTOM_REPORT_DO", customReportsDO);

		return super.processPreRendering(viewCtx,request,response,viewUrl);
	}

    /**
     * Creates the schedule and picks the message key. It then refreshes a compliance view only
     * when both TASK_TYPE and PRESELECT_TASK are "Compliance Check", and closes the view in every
     * case, including after a failure.
     */
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception{

		String taskType = request.getParameter("TASK_TYPE");
        logger.log(Level.FINEST,"processEvent called in NCMAddScheduleViewController for TASK_TYPE:" + taskType);

        String msgKey = "ncm.ScheduleAddSuccess";
        boolean isSuccessMsg = true;

        try {
            NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
            Long loginID = ncmUserMgmtUtil.getLoginID(request);
            boolean isDownloadNeedsApproval = ncmUserMgmtUtil.isDownloadNeedsApproval(request);
            getDetailsAndCreateSchedule(request, isDownloadNeedsApproval, loginID);
            // Custom template schedules that need download approval get a different success
            // message, because that branch also raises a download request and disables the
            // schedule.
            if(taskType.equals("Custom Template") && isDownloadNeedsApproval){
                msgKey = "ncm.AddScheduleWithApprovalSuccess";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in Schedule Creation",e);
            isSuccessMsg = false;
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            NCMClientUtil.markTransactionForRollback();
        }

        NCMClientUtil.addMsg(msgKey,isSuccessMsg, request);

		String viewName = "";
		String dacName = "";
		String preSelectedTask = request.getParameter("PRESELECT_TASK");
		if(taskType.equals("Compliance Check")){
			if(preSelectedTask.equals("Compliance Check")){
				String dgId = request.getParameter("deviceGroupId");
				// Whether deviceGroupId is present decides between the device group compliance
				// view and the single device view, together with its content area.
				if(dgId != null){
					viewName = "NCMDGCompDataView";
					dacName = "DeviceGroupContentArea";
				}else{
					viewName = "NCMDDCompDataView";
					dacName = "DevicePropertiesContentArea";
				}
				DynamicContentAreaAPI.updateDynamicContentArea(request,viewName,viewName,dacName,null,false,false);
			}
		}
		return DynamicContentAreaAPI.closeView(viewCtx, request);
    }

	/**
	 * Builds the inputs that most task types share, then branches on the exact TASK_TYPE text. An
	 * unrecognised task type creates nothing and throws nothing, so the caller still reports
	 * success.
	 */
	private void getDetailsAndCreateSchedule(HttpServletRequest request, boolean isDownloadNeedsApproval, Long loginID) throws Exception{
        
        String fromAddress = NCMClientUtil.getInstance().getDefaultFromAddress();
		String taskType = request.getParameter("TASK_TYPE");
		String scheduleName = request.getParameter("SCHEDULE_NAME");

        logger.log(Level.FINEST,"Schedule Name : " + scheduleName + " Task Type " + taskType);

		String emailStr = request.getParameter("EMAIL_RECIPIENTS");
		String emailRecipients[] = null;
		// EMAIL_RECIPIENTS must be present. When it has no text, emailRecipients stays null.
		// Values are split on commas and trimmed, so "a@x, b@y" yields "a@x" and "b@y".
		if(emailStr.length() > 0){
			emailRecipients = emailStr.trim().split("\\s*,\\s*");
            // Passes the parsed recipients to ScheduleUtils before any schedule is created. This
            // only happens when the field has text.
            ScheduleUtils.addNewEmailRecipients(emailRecipients);
		}
		HashMap prop = ScheduleUtils.getRecurrenceProperties(request);
        logger.log(Level.FINEST,"Recurrence Details : " +prop);
		boolean dg_selected = DeviceChooserUtil.getInstance().isDeviceGroupSelected(request);
		boolean fileUpload_selected = DeviceChooserUtil.getInstance().isFileUploadSelected(request);
		// Describes the target devices. When file upload is chosen, only the two flags are set.
		// Otherwise DEVICE_GROUP_ID is added for a group, or SELECTQUERY for individually chosen
		// devices.
		HashMap backup_map = new HashMap();
		backup_map.put("IsDeviceGroupSelected",dg_selected);
		backup_map.put("IsFileOptionSelected",fileUpload_selected);
		if(!fileUpload_selected){
			if(dg_selected){
				backup_map.put("DEVICE_GROUP_ID",DeviceChooserUtil.getInstance().getDeviceGroupId(request));
			}else{
				backup_map.put("SELECTQUERY",DeviceChooserUtil.getInstance().getSelectQuery(request));
			}
		}
        // The three DevicePollingUtils task types differ only in their notification parameters.
        // Backup passes three, compliance and sync pass one, and Switch Port Mapper passes none.
        if(taskType.equals("Configuration Backup")){
            DevicePollingUtils devicePollingUtils = DevicePollingUtils.getInstance();
            devicePollingUtils.createSchedule(scheduleName,fromAddress,emailRecipients,backup_map,prop,loginID,taskType,request.getParameter("BKPNOTIF_CONDITION"),request.getParameter("BKPNOTIF_CONDITION_CONFIG_CHANGE"), request.getParameter("EXCLUDE_CONFIG_CHANGE_IN_MAIL"));
        }else if(taskType.equals("Compliance Check")){
			DevicePollingUtils devicePollingUtils = DevicePollingUtils.getInstance();	
			DataObject dobj = devicePollingUtils.createSchedule(scheduleName,fromAddress,emailRecipients,backup_map,prop,loginID,taskType,request.getParameter("COMPNOTIF_CONDITION"),null, null);

			// The new schedule's id is read from the NCMSchedule row in the returned object, so
			// the compliance report criteria can be tied to it.
			Long scheduleId = (Long)dobj.getFirstValue("NCMSchedule","SCHEDULE_ID");
			/** Update the report Criteria **/	
			ComplianceUtil.getInstance().updateReportCriteria(scheduleId,request.getParameter("COMPLIANCE_SHOW_RESULT"));	
		}else if(taskType.equals("Switch Port Mapper")){
			DevicePollingUtils devicePollingUtils = DevicePollingUtils.getInstance();	
			devicePollingUtils.createSchedule(scheduleName,fromAddress,emailRecipients,backup_map,prop,loginID,taskType,null,null,null);
		}else if(taskType.equals("Report Generation")){
			ReportTemplateUtil.getInstance();
            ReportUtil.getInstance();
            ReportSchedulingUtils reportSchUtils = ReportSchedulingUtils.getInstance();

			String schReportName = request.getParameter("REPORT_TEMPLATE_NAME");
			// REPORT_DURATION must be present, because it is trimmed without a null check.
			String reportDuration = request.getParameter("REPORT_DURATION").trim();
			
			// Custom reports are created through the overload that takes a file type, with
			// backup_map cleared to null. Built-in reports receive the device target map.
			if(isCustomReports(schReportName)){
                backup_map = null;                
                String reportFileType = request.getParameter("REPORT_FILE_TYPE");
                reportSchUtils.createSchedule(scheduleName,fromAddress,emailRecipients,schReportName,reportDuration,backup_map,prop,loginID,reportFileType);
            }else{
				reportSchUtils.createSchedule(scheduleName,fromAddress,emailRecipients,schReportName,reportDuration,backup_map,prop,loginID);
			}
		}else if(taskType.equals("Custom Template")){
            // CUSTOM_TEMPLATE_NAME carries the template id as a numeric string, not a name.
            Long templateID = new Long(request.getParameter("CUSTOM_TEMPLATE_NAME"));
            String []varNames = request.getParameterValues("VAR_NAME");
            // True only for the text "true" in any case. A missing parameter gives false.
            boolean backupEnabled = Boolean.valueOf(request.getParameter("BACKUP_ENABLED"));
            HashMap variablesMap = new HashMap();
            // Each VAR_NAME value names another request parameter that holds the variable's value.
            // For example, VAR_NAME=hostname with hostname=r1 gives the map {hostname=r1}. A named
            // parameter that is absent maps to null.
            if(varNames != null){
                int len  = varNames.length;
                for(int i = 0; i < len; i++){
                    String value = request.getParameter(varNames[i]);
                    logger.finest("Variable Name : "+varNames[i] + " Value : "+value);
                    variablesMap.put(varNames[i],value);
                }
            }
            else{
                logger.finest("No Template Variables defined");
            }
            NCMPeriodicScheduleUtil periodicScheduleUtil = NCMPeriodicScheduleUtil.getInstance();
            DataObject schDO = periodicScheduleUtil.createCustomTemplateSchedule(scheduleName,fromAddress,emailRecipients,templateID,variablesMap,backup_map,prop,backupEnabled,loginID);
			// For file-based targets, reads the NCMPollingFile table, adds one row linking the new
			// schedule id to FILENAME, and writes the object back.
			if(fileUpload_selected){

				SelectQuery sq = new SelectQueryImpl(new Table("NCMPollingFile"));
            	sq.addSelectColumn(new Column("NCMPollingFile","*"));
				Long schID = (Long)schDO.getFirstValue("NCMSchedule","SCHEDULE_ID");
				DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(sq);
				Row row = new Row("NCMPollingFile");
				row.set("INSTANCE_ID",schID);
				String fileName = request.getParameter("FILENAME");
				row.set("FILENAME",fileName);
				dobj.addRow(row);	
				NCMLookupUtil.getInstance().getPersistence().update(dobj);
			}
            // When approval is required, records an "ADDED" download request for the new schedule
            // and sets its status to DISABLE.
            if(isDownloadNeedsApproval){
                Long schID = (Long)schDO.getFirstValue("NCMSchedule","SCHEDULE_ID");
                DownloadRequestUtil.getInstance().createDownloadScheduleRequest(schID, loginID, "ADDED", request);
                ScheduleUtils.updateScheduleStatus( new long[]{schID},"DISABLE");
            }
        }else if(taskType.equals("Sync Configuration")){
            DevicePollingUtils devicePollingUtils = DevicePollingUtils.getInstance();
            devicePollingUtils.createSchedule(scheduleName,fromAddress,emailRecipients,backup_map,prop,loginID,taskType, request.getParameter("SYNCNOTIF_CONDITION"),null, null);
        }else if(taskType.equals("Device Discovery")){
            logger.log(Level.INFO,"Going to create schedule Device Discovery, this is controller");
            String startingAddress = request.getParameter("START_ADDR");
            String endingAddress = request.getParameter("END_ADDR");
            request.getParameter("SNMP_PROFILELIST");
            request.getParameter("EMAIL_RECIPIENTS");
            NCMPeriodicScheduleUtil periodicScheduleUtil = NCMPeriodicScheduleUtil.getInstance();
            // Device discovery uses the address range and recurrence but no device target map.
            periodicScheduleUtil.createDeviceDiscoverySchedule(scheduleName,fromAddress,emailRecipients,startingAddress,endingAddress,prop,loginID);
        }
	}

    /**
     * Collects the VIEWNAME of every ViewConfiguration row among the custom reports. It first cuts
     * any name that starts with NCMComplianceCustomReportsView down to that prefix, for example
     * "NCMComplianceCustomReportsView_7" becomes "NCMComplianceCustomReportsView", and then tests
     * membership.
     */
    private boolean isCustomReports(String schReportName) throws Exception{
        DataObject customReportsDO = CustomReportUtil.getAllCustomReports();
        Iterator it = customReportsDO.get("ViewConfiguration", "VIEWNAME");
        if(schReportName.startsWith("NCMComplianceCustomReportsView")){
            schReportName = "NCMComplianceCustomReportsView";
        }
        ArrayList crNames = new ArrayList();
        while(it.hasNext()){
            crNames.add(it.next());
        }

        if(crNames.contains(schReportName)){
            return true;
        }
        return false;
    }
}
