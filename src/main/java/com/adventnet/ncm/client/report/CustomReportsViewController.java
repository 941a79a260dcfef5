/*
 * Prepares the request attributes for the custom reports page and saves submitted custom reports.
 * Before rendering, it collects the device groups returned by
 * CustomReportUtil.getDGOfSamePersonality with their names, descriptions and personalities. For a
 * new report it hands these to the device chooser; for an edit it restores the saved report's
 * device group or device selection and, for compliance reports, its compliance settings. On
 * submit, processEventInTxn branches on REPORT_TYPE_VAL: the network path builds a view from the
 * chosen columns and stores an NCMCustomReports row, while the compliance path stores that row
 * plus a linked NCMComplianceCustomReports row holding a saved compliance query. Both paths record
 * the report's devices as the id of a saved select query in RESOURCEIDS, and several private
 * helpers read the shared persistence field without assigning it.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 *  This class is responsible to process the prerendering and event of Custom Reports View
 */
public class CustomReportsViewController extends TxnViewController {
    /**
     * Shared Persistence handle, assigned from NCMLookupUtil in processPreRendering,
     * processEventInTxn, getSelectQueryOfDG and saveComplianceCustomReport; getSelectedHostMap,
     * isReportNameExists and getReportType read it without assigning it, so one of those must run
     * first.
     */
    private Persistence persistence;
    public static Logger logger = Logger.getLogger(CustomReportsViewController.class.getName());

    /**
     * Sets the request attributes needed by the Custom Reports View and then calls TxnViewController.processPreRendering.
     * @param viewCtx
     * @param request
     * @param response
     * @param viewUrl current url
     * @throws java.lang.Exception 
     */
    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        try {
            // The login id is needed later to list the resources this user may see when a saved
            // report is edited.
            Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request.getRemoteUser());
            HashMap deviceGroupMap = new HashMap();
            HashMap deviceGroupDescMap = new HashMap();
            HashMap deviceGroupPersonalityMap = new HashMap();
            // Maps each device group id (a Long) to its personality id; only the groups in this
            // map are offered in the chooser.
            HashMap dg_PersonalityMap = CustomReportUtil.getInstance().getDGOfSamePersonality();
            persistence = NCMLookupUtil.getInstance().getPersistence();
            // All device groups are loaded once, so the loop below filters names and descriptions
            // in memory instead of querying once per group.
            DataObject dobj = persistence.get("NCMDeviceGroup", (Criteria) null);
            Criteria cri = null;
            Iterator it = dg_PersonalityMap.keySet().iterator();
            while (it.hasNext()) {
                // Ids become strings because the chooser maps are keyed by string ids; the Long is
                // rebuilt below to read the personality back from dg_PersonalityMap.
                String dg_id = ((Long) it.next()).toString();
                cri = new Criteria(new Column("NCMDeviceGroup", "DEVICE_GROUP_ID"), dg_id, QueryConstants.EQUAL);
                String dg_name = (String) dobj.getValue("NCMDeviceGroup", "DEVICE_GROUP_NAME", cri);
                String dg_desc = (String) dobj.getValue("NCMDeviceGroup", "DESCRIPTION", cri);
               
                Long personalityId = (Long) dg_PersonalityMap.get(new Long(dg_id));
                deviceGroupMap.put(dg_id, dg_name);
                deviceGroupDescMap.put(dg_id, dg_desc);
                deviceGroupPersonalityMap.put(dg_id, personalityId);
            }
            // Options read by the device chooser: no group preselected, custom-report mode, and
            // the three per-group maps keyed by string id.
            HashMap devicechooserMap = new HashMap();
            devicechooserMap.put("IsDeviceGroupSelected", new Boolean(false));
            devicechooserMap.put("IsCustomReports", new Boolean(true));
            devicechooserMap.put("DG_INFO", deviceGroupMap);
            devicechooserMap.put("DG_DESCRIPTION", deviceGroupDescMap);
            devicechooserMap.put("DG_PERSONALITY", deviceGroupPersonalityMap);


            // A missing CUSTOMREPORTID means a new report; otherwise the saved report with that id
            // is being edited and its selections are restored.
            if (request.getParameter("CUSTOMREPORTID") == null) {

                DeviceChooserUtil.getInstance().fillDeviceGroupChooserInfo(request, devicechooserMap); // There wont be any Device Group selected and Host selected 
                // devicechooserMap will be passed so that any change in the map will reflect in the Webtag
            } else { //Edit option is done. need to set some values

                // A non-numeric CUSTOMREPORTID throws here and is caught by the outer handler,
                // leaving the edit attributes unset.
                Long reportId = new Long(request.getParameter("CUSTOMREPORTID"));
                Criteria customReportsCriteria = new Criteria(new Column("NCMCustomReports", "CUSTOMREPORTID"), reportId, QueryConstants.EQUAL);
                DataObject customReportsDO = persistence.get("NCMCustomReports", customReportsCriteria);
                // REPORT_OPTION holds DEVICE_GROUP or SPECIFIC_DEVICES, the two values the save
                // methods below write.
                String reportOption = (String) customReportsDO.getFirstValue("NCMCustomReports", "REPORT_OPTION");
                 // getReportType returns one of two localized labels, so comparing against the
                 // same I18N message selects the compliance branch.
                 String reportType = getReportType(reportId);
                 request.setAttribute("REPORT_TYPE", reportType);
                 if(reportType.equals(I18N.getMsg("jsp.report.Report.ComplianceReport"))){
                   // For compliance reports the saved compliance option, its id values and the
                   // show filter are restored; the group lists are widened to every group the user
                   // can see, while DG_PERSONALITY keeps the same-personality map.
                   HashMap compDetailsMap = CustomReportUtil.getInstance().complianceDetailsOfSavedCR(reportId);
                   request.setAttribute("COMP_OPTION",(String)compDetailsMap.get("COMP_OPTION"));
                   request.setAttribute("VALUE",(long[])compDetailsMap.get("VALUE"));
                      HashMap allDG_InfoMap = DeviceChooserUtil.getInstance().getAllDeviceGroupsForUser(request);
                      String showOption = (String)compDetailsMap.get("SHOW");
                      HashMap allDG_Name = (HashMap) allDG_InfoMap.get("DG_INFO");
                      HashMap allDG_Desc = (HashMap) allDG_InfoMap.get("DG_DESCRIPTION");
                      devicechooserMap.put("DG_INFO", allDG_Name);
                      devicechooserMap.put("DG_DESCRIPTION", allDG_Desc);
                      request.setAttribute("SHOW", showOption);
                 }
                // RESOURCEIDS holds the id of a saved select query, not a list of resources: for a
                // device-group report it is the group's own query, for specific devices a query
                // over Resources.
                Long queryId = (Long) customReportsDO.getFirstValue("NCMCustomReports", "RESOURCEIDS");
                Boolean isDeviceGroupSelected = reportOption.equals("DEVICE_GROUP");
               
                request.setAttribute("IsDeviceGroupSelected", new Boolean(isDeviceGroupSelected)); // For showing the relevant display with the options
                 if(isDeviceGroupSelected){ // If user has selected device group option , need to set device group name and Selected Host
                     // The group is found by matching its SELECTQUERYID to the stored query id,
                     // the reverse of the getSelectQueryOfDG lookup used when saving.
                     Criteria dgCriteria = new Criteria(new Column("NCMDeviceGroup", "SELECTQUERYID"), queryId, QueryConstants.EQUAL);
                     DataObject dgDobj = persistence.get("NCMDeviceGroup", dgCriteria);
                     Long dgId = (Long)dgDobj.getFirstValue("NCMDeviceGroup", "DEVICE_GROUP_ID");
                     request.setAttribute("SelectedDeviceGroup",dgId); // Selected device group option from the list
                     // Below Getting host information available to the user
                    HashMap allHostMap = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
                    // Keys are copied as strings so the page sees the same key type as in the
                    // other host maps.
                    HashMap unSelectedHostMap = new HashMap(); 
                    
                    Long key = null;
                    String key_string = null;
                    Iterator itr = allHostMap.keySet().iterator();
                    while (itr.hasNext()) {
                        key = (Long) itr.next();
                        key_string = key.toString();
                        unSelectedHostMap.put(key_string, allHostMap.get(key));
                    }
                    request.setAttribute("UnselectedHostMap", unSelectedHostMap); // All the hosts available to the user
                    HashMap selectedHostMap = new HashMap();
                    request.setAttribute("SelectedHostMap", selectedHostMap);// This will be empty since it is device group option is selected
                    // no devices are displayed in the selected list if the user select device group option in the edit
                    
                    
                 }else{  // If user selected specific devices then that is to be set
                     // The saved PERSONALITY limits which hosts are listed for a hardware report.
                     Map reportDtlsMap = CustomReportUtil.getInstance().getValueFromNCMCustomReports(reportId);
                     Long personality = (Long) reportDtlsMap.get("PERSONALITY");
                     HashMap allHostMap = new HashMap();
                     if(reportType.equals(I18N.getMsg("jsp.report.Report.HardwareInventryReport"))){ // In case of Harware Report only we need to get all hosts and un select the selected one
                     allHostMap = getAllHostMap(personality);  // All hosts of the report's personality
                     } // In case of Compliance we will not display any devices other than selected ones
                    // Runs the saved query and maps each RESOURCEID, as a string, to its
                    // RESOURCENAME; these are the devices already in the report.
                    HashMap selectedHostMap = getSelectedHostMap(queryId);
                    HashMap unselectedHostMap = new HashMap();

                    String key = null;
                    String key_string = null;
                    // For a hardware report whose personality has hosts 1, 2 and 3 with 2
                    // selected, unselectedHostMap ends as keys 1 and 3; for a compliance report
                    // allHostMap is empty, so unselectedHostMap stays empty.
                    Iterator itr = allHostMap.keySet().iterator();
                    while (itr.hasNext()) {
                        key = (String) itr.next();
                        key_string = key.toString();
                        if(!selectedHostMap.containsKey(key_string)){ // Thus we get the unselected
                        unselectedHostMap.put(key_string, allHostMap.get(key));
                        }
                    }
                    // Compliance edits instead offer every resource available to the login, minus
                    // the selected ones, as AllUnselectedHostMap.
                    HashMap allHostMap_Comp = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
                    HashMap allUnSelectedHostMap = DeviceChooserUtil.getInstance().getUnSelectedHostInfo(allHostMap_Comp, selectedHostMap);

                    request.setAttribute("UnselectedHostMap", unselectedHostMap);
                    request.setAttribute("SelectedHostMap", selectedHostMap);
                    request.setAttribute("AllUnselectedHostMap", allUnSelectedHostMap); // For compliance
                 }
                // These three attributes are set only when editing; a new report gets the same
                // data through fillDeviceGroupChooserInfo.
                request.setAttribute("DeviceGroupMap", devicechooserMap.get("DG_INFO"));
                request.setAttribute("DeviceGroupDescriptionMap", devicechooserMap.get("DG_DESCRIPTION"));
                request.setAttribute("DeviceGroupPersonalityMap", devicechooserMap.get("DG_PERSONALITY"));
                
                    } 
            // Set on both the new and edit paths so the page hides the add-device-group link.
            request.setAttribute("SHOW_ADD_DEVICEGROUP_LINK",new Boolean(false));
        } catch (Exception e) {
            // A failure is only logged, so the page still renders with whatever attributes were
            // set before it.
            logger.log(Level.SEVERE, "Exception in Rendering customreports", e);
        }
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    /**
     * Saves the custom report.
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {

        // isSuccess and msg are set by whichever branch runs and are reported together at the end.
        boolean isSuccess = true;
        String msg = null;
        // Starts as the saved label; only the network path switches it to the updated label when
        // editing.
        String oprnName = I18N.getMsg("jsp.report.customreports.saved");

        // network_report selects the column-view report path; any other value is saved as a
        // compliance report by saveComplianceCustomReport.
        if (request.getParameter("REPORT_TYPE_VAL").equals("network_report")) {
            try {
                String reportName = request.getParameter("REPORT_NAME");
                String reportDescr = request.getParameter("REP_DESCRIPTION");
                String selectedColumns = request.getParameter("COLUMNS");
                String personality = request.getParameter("PERSONALITY");
                String report_option = request.getParameter("REPORT_OPTION");
                String reportOption = "SPECIFIC_DEVICES";
                Long selectedDG = null;
                Object sq_id = null;
                long[] resIdArray = null;

                boolean isSave = true;
                String resources = null;
                // Boolean.parseBoolean turns a missing or unrecognized IS_CREATE into false, which
                // is handled as an edit.
                boolean isCreate = Boolean.parseBoolean(request.getParameter("IS_CREATE"));

                if (!isCreate) //in edit operation, existing custom report entry should be deleted and new record should be added
                {
                    // The old report's view name is read from ViewConfiguration and reused as
                    // reportName, so the edited report is recreated under the same name.
                    Long reportId = new Long(request.getParameter("CUSTOMREPORTID"));
                    Criteria cri = new Criteria(new Column("NCMCustomReports", "CUSTOMREPORTID"), reportId, QueryConstants.EQUAL);
                    CustomReportUtil.getInstance();
                    DataObject crDO = CustomReportUtil.getAllCustomReports();
                    String viewNameOfCR = (String) crDO.getValue("ViewConfiguration", "VIEWNAME", cri);
                    reportName = viewNameOfCR;
                    CustomReportUtil.deleteCustomReports(viewNameOfCR, true);
                    oprnName = I18N.getMsg("jsp.report.customreports.updated");
                }

                List resList = new ArrayList();

                // SelectDeviceGroup reuses the group's own select query for RESOURCEIDS; any other
                // option reads explicit resource ids from DEVICESSELECTED.
                if (report_option.equals("SelectDeviceGroup")) {
                    reportOption = "DEVICE_GROUP";
                    selectedDG = new Long(request.getParameter("DEVICEGROUPSELECTED"));
                    sq_id = getSelectQueryOfDG(selectedDG);

                    resIdArray = ComplianceUtil.getInstance().getResourcesForDeviceGroup(selectedDG, new Long("1"));
                } else {
                    resources = request.getParameter("DEVICESSELECTED");
                    CustomReportUtil.getInstance();
                    // DEVICESSELECTED is split on commas and each part is parsed as a long; a
                    // non-numeric part throws, and the catch below turns that into the save-error
                    // message.
                    resList = CustomReportUtil.getAsList(resources.split(","));
                    resIdArray = new long[resList.size()];
                    for (int i = 0; i < resList.size(); i++) {
                        String resIdValue = (String) resList.get(i);
                        resIdArray[i] = new Long(resIdValue);
                    }
                }
                // When isCreate is true this passes only if no NCMCustomReports row has the name;
                // when editing it passes without a lookup.
                if (isReportNameExists(isCreate, reportName)) {
                    CustomReportUtil.getInstance();
                    List columnsList = CustomReportUtil.getAsList(selectedColumns.split(","));
                    CustomReportUtil.getInstance();
                    // The view must exist before the next query, which reads its VIEWNAME_NO back
                    // from ViewConfiguration by the report name.
                    CustomReportUtil.createMickeyView(columnsList, reportName, personality, reportName, null, isSave);

                    persistence = NCMLookupUtil.getInstance().getPersistence();
                    SelectQuery sq = new SelectQueryImpl(new Table("ViewConfiguration"));
                    sq.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME"));
                    sq.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
                    Criteria cri = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), reportName, QueryConstants.EQUAL);
                    sq.setCriteria(cri);
                    DataObject viewConfigurationDO = persistence.get(sq);
                    // All NCMCustomReports rows are loaded so the new row, and for specific
                    // devices the new select query, go into one DataObject written by a single
                    // update.
                    DataObject customReportsDO = persistence.get("NCMCustomReports", (Criteria) null);
                    Row ncmCustomReportsRow = new Row("NCMCustomReports");
                    ncmCustomReportsRow.set("CUSTOMREPORTNAME", reportName);

                    ncmCustomReportsRow.set("DESCRIPTION", reportDescr);
                    ncmCustomReportsRow.set("VIEWNAME_NO", viewConfigurationDO.getFirstValue("ViewConfiguration", "VIEWNAME_NO"));
                    ncmCustomReportsRow.set("REPORT_OPTION", reportOption);

                    // Only the specific-devices option needs a new query: Resources filtered by
                    // RESOURCEID IN the chosen ids, so ids 4 and 9 give RESOURCEID IN (4, 9);
                    // addSelectQueryIntoDO returns the query row whose QUERYID is stored.
                    if (reportOption.equals("SPECIFIC_DEVICES")) {
                        SelectQuery selectquery = new SelectQueryImpl(new Table("Resources"));
                        selectquery.addSelectColumn(new Column("Resources", "*"));
                        Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resIdArray, QueryConstants.IN);
                        selectquery.setCriteria(criteria);
                        Row sq_row = QueryUtil.addSelectQueryIntoDO(selectquery, customReportsDO);
                        sq_id = sq_row.get("QUERYID");
                    }

                    ncmCustomReportsRow.set("RESOURCEIDS", sq_id);
                    customReportsDO.addRow(ncmCustomReportsRow);
                  
                    persistence.update(customReportsDO);
                    
                    isSuccess = true;
                    
                    msg = I18N.getMsg("jsp.report.customreports.successfullreportoprn", new Object[]{reportName, oprnName});
                    logger.log(Level.INFO, "Report saved. report name=" + reportName);
                } else {
                    msg = I18N.getMsg("jsp.report.customreports.reportnameexist");
                    isSuccess = false;
                    logger.log(Level.FINE, "Report Name " + reportName + "already exists");
                }


            } catch (Exception e) {
                // Errors are logged at FINE and shown to the user as the generic save-error
                // message.
                logger.log(Level.FINE, "Exception in saving custom report" + e);
                isSuccess = false;
                msg = I18N.getMsg("jsp.report.customreports.reportsaveerror");
            }
        } else {
            try {
                
                // saveComplianceCustomReport rethrows any failure, so this catch is what sets the
                // error message for the compliance path.
                String reportName = saveComplianceCustomReport(request);
                isSuccess = true;
                msg = I18N.getMsg("jsp.report.customreports.successfullreportoprn", new Object[]{reportName, oprnName});
                logger.log(Level.INFO, "Report saved. report name=" + reportName);
            } catch (Exception e) {
                logger.log(Level.FINE, "Exception in saving custom report" + e);
                isSuccess = false;
                msg = I18N.getMsg("jsp.report.customreports.reportsaveerror");

            }
        }
        // The message is queued for display, and the response returns to NCMCustomReportsView.cc
        // with the success flag.
        NCMClientUtil.addMsg(msg, isSuccess, request);
        return WebViewAPI.sendResponse(request, response, isSuccess, msg, null, "NCMCustomReportsView.cc");
    }

    /**
     * Returns the select query id of the given device group, or null on a data access error.
     * @param selectedDG
     */
    public Object getSelectQueryOfDG(Long selectedDG) {
        // Also assigns the shared persistence field, which later code in the same request relies
        // on; the returned id is stored as RESOURCEIDS.
        try {
            persistence = NCMLookupUtil.getInstance().getPersistence();
            Criteria cri = new Criteria(new Column("NCMDeviceGroup", "DEVICE_GROUP_ID"), selectedDG, QueryConstants.EQUAL);
            DataObject dobj = persistence.get("NCMDeviceGroup", cri);
            Object sqId = dobj.getFirstValue("NCMDeviceGroup", "SELECTQUERYID");
            return sqId;
        } catch (DataAccessException ex) {

            return null;
        }

    }

    /**
     * Maps each resource id string to its resource name for every id
     * CustomReportUtil.getResourceId returns for the personality; the personality is passed as
     * text, so a null Long becomes the string null.
     */
    private HashMap getAllHostMap(Long personality) throws Exception {

        String personalityValue = String.valueOf(personality);
        HashMap hashMap = new HashMap();
        CustomReportUtil.getInstance();
        ArrayList resIdList = CustomReportUtil.getResourceId(personalityValue);
        for (int i = 0; i < resIdList.size(); i++) {
            Long resourceId = (Long) resIdList.get(i);
            String resIdString = String.valueOf(resourceId);
            String resourceName = NCMClientUtil.getInstance().getResourceName(resourceId);
            hashMap.put(resIdString, resourceName);
        }
        return hashMap;
    }

    /**
     * Loads the saved select query by id and runs it through the shared persistence field, mapping
     * each Resources row's RESOURCEID, as a string, to its RESOURCENAME; the string keys match
     * getAllHostMap when the unselected hosts are filtered.
     */
    private HashMap getSelectedHostMap(Long queryId) throws DataAccessException {
        SelectQuery sq = QueryUtil.getSelectQuery(queryId);
        DataObject dobj = persistence.get(sq);
        HashMap selectedHostMap = new HashMap();
        Iterator it = dobj.getRows("Resources");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            String key = r.get("RESOURCEID").toString();
            String value = (String) r.get("RESOURCENAME");
            selectedHostMap.put(key, value);
        }
        return selectedHostMap;
    }

    /**
     * Returns true when saving may proceed: with the first argument true it returns true only if
     * no NCMCustomReports row has reportName, and with it false it returns true without querying;
     * the caller passes isCreate here.
     */
    private boolean isReportNameExists(boolean edit, String reportName) throws DataAccessException {


        if (edit) {
            Criteria crit = new Criteria(new Column("NCMCustomReports", "CUSTOMREPORTNAME"), reportName, QueryConstants.EQUAL);
            DataObject dobj = persistence.get("NCMCustomReports", crit);
            Row crRow = dobj.getRow("NCMCustomReports");
            if (crRow == null) {
                return true;
            } else {
                return false;
            }

        } else {
            return true;  // no lookup done in this mode

        }
    }

    /**
     * Saves a compliance report. On edit it deletes the old NCMCustomReports row and keeps the old
     * report name, then builds a new NCMCustomReports row that points at the shared compliance
     * view, plus a linked NCMComplianceCustomReports row holding the compliance query id.
     * Exceptions are logged and rethrown for processEventInTxn to report.
     */
    private String saveComplianceCustomReport(HttpServletRequest request) throws Exception {
        try {
            String reportName = request.getParameter("REPORT_NAME");
            String reportDescr = request.getParameter("REP_DESCRIPTION");           
            String report_option = request.getParameter("REPORT_OPTION");
            String complianceOption = request.getParameter("ComplianceOption");
            String complianceDetails = request.getParameter("COMP_DETAILS");
            String showOption = request.getParameter("COMPLIANCE_SHOW_RESULT");
            String reportOption = "SPECIFIC_DEVICES";
            Long selectedDG = null;
            Object sq_id = null;
            long[] resIdArray = null;
           
            boolean isSave = true;
            // As in the network path, a missing IS_CREATE parses to false and is handled as an
            // edit.
            boolean isCreate = Boolean.parseBoolean(request.getParameter("IS_CREATE"));
            List resList = new ArrayList();

            persistence = NCMLookupUtil.getInstance().getPersistence();
            SelectQuery sq = new SelectQueryImpl(new Table("ViewConfiguration"));
            sq.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME"));
            sq.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
            // Every compliance report uses the same view, NCMComplianceCustomReportsView, so its
            // VIEWNAME_NO is looked up by that fixed name rather than by the report name.
            Criteria cri = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), "NCMComplianceCustomReportsView", QueryConstants.EQUAL);
            sq.setCriteria(cri);
            DataObject viewConfigurationDO = persistence.get(sq);
            DataObject customReportsDO = persistence.get("NCMCustomReports", (Criteria) null);
            DataObject complianceCustomReportsDO = persistence.get("NCMComplianceCustomReports", (Criteria) null);
            Row ncmCustomReportsRow = new Row("NCMCustomReports");
            
            if (!isCreate) { // If edit is true
                String crIdString = request.getParameter("CUSTOMREPORTID");
                Long crId = new Long(crIdString);
                Map compCRMap = CustomReportUtil.getInstance().getValueFromNCMCustomReports(crId);
                // The edited report keeps its saved name; the submitted REPORT_NAME is replaced
                // here.
                reportName = (String)compCRMap.get("REPORTNAME") ;
                // delete the old record in NCMCustomReports
                Criteria oldRowCriteria = new Criteria(new Column("NCMCustomReports", "CUSTOMREPORTID"),crId,QueryConstants.EQUAL);
                DataObject customReportsEditDO = persistence.get("NCMCustomReports", oldRowCriteria);
                Row ncmCustomReportsEditRow = customReportsEditDO.getFirstRow("NCMCustomReports");
                // Only the NCMCustomReports row is deleted; if no row has the id, nothing is
                // removed and the save continues.
                if (ncmCustomReportsEditRow != null) {
                    customReportsEditDO.deleteRow(ncmCustomReportsEditRow);
                    persistence.update(customReportsEditDO);
                }
            } 

            if (report_option.equals("SelectDeviceGroup")) {
                reportOption = "DEVICE_GROUP";
                selectedDG = new Long(request.getParameter("DEVICEGROUPSELECTED"));
                sq_id = getSelectQueryOfDG(selectedDG);

                // The group's resources are still needed, because getCompSelectQuery fills rule
                // status for each of them.
                resIdArray = ComplianceUtil.getInstance().getResourcesForDeviceGroup(selectedDG, new Long("1"));

            } else {
                String resources = request.getParameter("DEVICESSELECTED");
                // Ids are parsed by getStringAsLongArray here, and the Resources query is built
                // from whatever array that returns.
                resIdArray = NCMClientUtil.getInstance().getStringAsLongArray(resources);
                SelectQuery selectquery = new SelectQueryImpl(new Table("Resources"));
                selectquery.addSelectColumn(new Column("Resources", "*"));
                Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resIdArray, QueryConstants.IN);
                selectquery.setCriteria(criteria);
                Row sq_row = QueryUtil.addSelectQueryIntoDO(selectquery, customReportsDO);
                sq_id = sq_row.get("QUERYID");

            }
            ncmCustomReportsRow.set("CUSTOMREPORTNAME", reportName);
            ncmCustomReportsRow.set("VIEWNAME_NO", viewConfigurationDO.getFirstValue("ViewConfiguration", "VIEWNAME_NO"));
            ncmCustomReportsRow.set("DESCRIPTION", reportDescr);
            ncmCustomReportsRow.set("REPORT_OPTION", reportOption);
            ncmCustomReportsRow.set("RESOURCEIDS", sq_id);

            Row ncmComplianceCustomReportsRow = new Row("NCMComplianceCustomReports");
            // The compliance row takes COMP_CUSTOMREPORTID from the new custom report row before
            // either is stored; customReportsDO is then updated before the compliance DataObject.
            ncmComplianceCustomReportsRow.set("COMP_CUSTOMREPORTID",ncmCustomReportsRow.get("CUSTOMREPORTID")); 
            // The compliance query is added into complianceCustomReportsDO, so its query rows are
            // written by that DataObject's update.
            ncmComplianceCustomReportsRow.set("COMP_CRITERIA", getCompSelectQuery(complianceCustomReportsDO,resIdArray,complianceOption,complianceDetails,showOption));
            customReportsDO.addRow(ncmCustomReportsRow);
            complianceCustomReportsDO.addRow(ncmComplianceCustomReportsRow);
            persistence.update(customReportsDO);
            persistence.update(complianceCustomReportsDO);
            return reportName;
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception in saving compliance customreports", e);
            throw e;
        }
    }
    /**
     * Fills NCMResourceRuleStatus for the chosen resources and the selected policies, rule groups
     * or rules, then saves a select query and returns its QUERYID. compOption picks the base table
     * and column: POLICYIDS uses NCMCompliancePolicy.COMPPOLICY_ID, RGIDS uses
     * NCMCompRuleGroup.COMPRULEGROUP_ID, and RULEIDS uses NCMComplianceRule.COMPRULE_ID. The
     * compDetails ids become an IN criterion on that column, and showCriteria may add a STATUS
     * filter. Exceptions are logged and rethrown.
     */
    private Object getCompSelectQuery(DataObject dobj,long[] resIdArr,String compOption,String compDetails,String showCriteria) throws Exception{
        try{
            String tableName = " ";
            String selectColumn = " ";
            String showCriteriaVal = "NONE" ;
            SelectQuery  selectquery = null;
            List joinsList = new ArrayList();
            Join policyToRGJoin = new Join("NCMCompliancePolicy", "NCMPolicyToRuleGrpMap",
                    new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"},
                    Join.INNER_JOIN);
            Join rgTopolicyRgMapJoin = new Join("NCMPolicyToRuleGrpMap", "NCMCompRuleGroup",
                    new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"},
                    Join.INNER_JOIN);
            Join rgToRuleJoin = new Join("NCMRuleGroupToRuleMap", "NCMComplianceRule",
                    new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"},
                    Join.INNER_JOIN);
            Join rgToRgRuleMapJoin = new Join("NCMCompRuleGroup", "NCMRuleGroupToRuleMap",
                    new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"},
                    Join.INNER_JOIN);
            // The left join keeps rules that have no status row, unless a STATUS filter is added
            // below.
            Join ruleToStatusJoin = new Join("NCMComplianceRule", "NCMResourceRuleStatus",
                    new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"},
                    Join.LEFT_JOIN);

            NCMClientUtil clientUtil = NCMClientUtil.getInstance();
            // Any other show value leaves showCriteriaVal as NONE, so no STATUS column or filter
            // is added.
            if(showCriteria.equals("VIOLATED_RULES_ONLY"))
                showCriteriaVal = "Violation";
            else if(showCriteria.equals("COMPLIANT_RULES_ONLY"))
                showCriteriaVal = "Compliant";
            
            // Joins are added in chain order, each linking a table already in the query: policy,
            // policy-group map, rule group, group-rule map, rule, status. The status table is
            // filled per policy from that policy's rule groups.
            if(compOption.equals("POLICYIDS")){ 
                tableName = "NCMCompliancePolicy";
                selectColumn = "COMPPOLICY_ID";
                joinsList.add(policyToRGJoin);
                joinsList.add(rgTopolicyRgMapJoin);
                joinsList.add(rgToRgRuleMapJoin);
                joinsList.add(rgToRuleJoin);
                joinsList.add(ruleToStatusJoin);
                long[] policyIdArr = NCMClientUtil.getInstance().getStringAsLongArray(compDetails);
                for(int i=0 ; i<policyIdArr.length;i++){
                 
                    String ruleGrpString = ComplianceUtil.getInstance().getRuleGrpsForPolicy(policyIdArr[i]);
                    long[] rgIdArr = clientUtil.getStringAsLongArray(ruleGrpString);
                    CustomReportUtil.getInstance().fillResRuleStatusTable_RG(resIdArr,rgIdArr);
                }
           }else if(compOption.equals("RGIDS")){
                
                tableName = "NCMCompRuleGroup";
                selectColumn = "COMPRULEGROUP_ID";
                // Rule groups start the chain at NCMCompRuleGroup, so the two policy joins are
                // left out.
                joinsList.add(rgToRgRuleMapJoin);
                joinsList.add(rgToRuleJoin);
                joinsList.add(ruleToStatusJoin);
                long[] rgIdArr = clientUtil.getStringAsLongArray(compDetails);
                CustomReportUtil.getInstance().fillResRuleStatusTable_RG(resIdArr,rgIdArr);
                 

           }else if(compOption.equals("RULEIDS")){
                
                tableName = "NCMComplianceRule";
                selectColumn = "COMPRULE_ID";
                joinsList.add(ruleToStatusJoin);
                // Rules are filled directly with fillResRuleStatusTable rather than through rule
                // groups.
                long[] ruleIdArr = clientUtil.getStringAsLongArray(compDetails);
                
                CustomReportUtil.getInstance().fillResRuleStatusTable(resIdArr,ruleIdArr);
                
            }
            // The same compDetails ids drive the IN criterion: with RGIDS and ids 5 and 7, the
            // query selects NCMCompRuleGroup.COMPRULEGROUP_ID IN (5, 7) joined down to the rule
            // status rows.
            long[] value = NCMClientUtil.getInstance().getStringAsLongArray(compDetails);
            selectquery = new SelectQueryImpl(new Table(tableName));
            selectquery.addSelectColumn(new Column(tableName, selectColumn));
            addJoinsInSQ(selectquery, joinsList);
            Criteria criteria = new Criteria(new Column(tableName, selectColumn), value, QueryConstants.IN);
            if(!showCriteriaVal.equals("NONE")){
                // STATUS is selected as well and ANDed into the criterion, so VIOLATED_RULES_ONLY
                // keeps only rows whose STATUS equals Violation.
                selectquery.addSelectColumn(new Column("NCMResourceRuleStatus", "STATUS"));
                Criteria showCri = new Criteria(new Column("NCMResourceRuleStatus", "STATUS"), showCriteriaVal, QueryConstants.EQUAL);
                criteria = criteria.and(showCri);
            }
            selectquery.setCriteria(criteria);
            Row sq_row = QueryUtil.addSelectQueryIntoDO(selectquery, dobj);
            Object sq_id = sq_row.get("QUERYID");
            return sq_id ;
            
        }catch(Exception ex){
            
            logger.log(Level.FINE, "Exception in saving compliance customreports-[creating compliance query]", ex);
            throw ex;
        }
        
    }
    /**
     * Classifies a report as compliance when NCMComplianceCustomReports has a row with its id as
     * COMP_CUSTOMREPORTID, and as hardware otherwise; both results are localized labels that
     * callers compare using the same I18N keys. It reads the shared persistence field and returns
     * null on a DataAccessException.
     */
    private String getReportType(Long reportId ) throws Exception{
        try{
            
            String hardwareReport = I18N.getMsg("jsp.report.Report.HardwareInventryReport");
            String complianceReport = I18N.getMsg("jsp.report.Report.ComplianceReport");
            DataObject dobj = persistence.get("NCMComplianceCustomReports", (Criteria) null);
            Criteria cri = new Criteria(new Column("NCMComplianceCustomReports", "COMP_CUSTOMREPORTID"), reportId, QueryConstants.EQUAL);
            Row crRow = dobj.getRow("NCMComplianceCustomReports", cri);
            if(crRow != null)
                return complianceReport;
            else
                return hardwareReport; 
            
        }catch(DataAccessException ex){
            logger.log(Level.FINE, "Exception in saving compliance customreports-[Finding report type]", ex);
            return null;
        }
    }
    /**
     * Adds each join in list order; a null list adds nothing.
     */
    private void addJoinsInSQ(SelectQuery selectquery, List joinsList) {
        if (joinsList != null) {
            for (int i = 0; i < joinsList.size(); i++) {
                selectquery.addJoin((Join) joinsList.get(i));
            }
        }
    }
}
