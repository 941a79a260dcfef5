/*
 * Builds the data for address-management, switch-port and device-summary dashboard widgets by
 * dispatching on the widget name to helper classes and wrapping their JSON in a WidgetResponse.
 * generateWidget compares the trimmed name case-insensitively, records a chart or grid type in
 * additionalRespData, fetches the data, and usually unwraps the entry under the mapped
 * "WidgetData" key into reportData. The subnet trend widget goes through drawChart instead, which
 * leaves chart data and a linked title as request attributes and switches the forward page.
 * showEdit and saveEdit read and write one filter per widget, either a subnet or a switch address,
 * stored as a row in AddnlReportParams for the widget association id.
 */
package com.adventnet.netutils.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.report.ReportingAPI;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.netutils.api.ipam.IPAMAPIConstants;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.netutils.api.ipam.IPAMAPIWidgetUtil;
import com.adventnet.netutils.api.rogue.RogueAPIUtil;
import com.adventnet.netutils.api.spm.SPMAPIUtil;
import com.adventnet.netutils.api.spm.SPMAPIWidgetUtil;
import com.adventnet.netutils.fw.util.CommonUtil;
import com.adventnet.netutils.ipam.SubnetUsageProvider;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OpUtilsAPIWidgetUtil extends DefaultWidgetDataSource {

    private static Logger logger = Logger.getLogger("OpUtilsAPI");
    /**
     * Maps a widget name to the id string handed to the IPAM or SPM helpers. Ids repeat across
     * families: "1" is used by both the IPAM top-ten subnets widget and the SPM top-ten switches
     * widget, and "6" by both ipamTopTenGroupsOccupied and devicetypewidget. The helper class
     * chosen in generateWidget decides which meaning applies. Lookups use the raw widget name, so
     * a name gets an id only when it equals a key exactly.
     */
    private static final HashMap<String, String> WIDGET_ID_MAP = new HashMap<String, String>() {
        {
            put("widget.name.ipamTopTenSubnetsOccupied", "1");
            put("widget.name.ipamTopTenGroupsOccupied", "6");
            put("widget.name.dnsstatuswidget", "2");
            put("widget.name.nictypewidget", "5");
            put("widget.name.adstatuswidget", "7");
            put("widget.name.devicetypewidget", "6");

            //spm widget names mapped to their widget ids
            put("widget.name.spmTopTenSwitchesOccupied", "1");
            put("widget.name.spmTopTenGroupsOccupied", "3");
            put("widget.name.spmTopTenSwitchesWithFree", "2");
            put("widget.name.spmTopTenGroupsWithFree", "4");
        }
    };

    @Override

    public WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException {
        // The response starts out forwarding to the OpUtilsWidget page. Only the trend branch
        // changes this, to ShowImage.
        WidgetResponse widgetResponse = new WidgetResponse();
        widgetResponse.forward = "OpUtilsWidget";
        Object resultObj = null;
        try {
            // Every branch writes into additionalRespData, so it must exist before dispatch
            // starts.
            if (widgetResponse.additionalRespData == null) {
                widgetResponse.additionalRespData = new HashMap();

            }

            if (widgetParams != null && IPAMAPIUtil.isNotNull(widgetParams.widgetName)) {
                //check for the top ten  widgets 


                if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.ipamTopTenSubnetsOccupied") || widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.ipamTopTenGroupsOccupied")) {
                    widgetResponse.additionalRespData.put("graphType", "TopN");
                    // The top-ten branches unwrap the "WidgetData" entry whenever the result is
                    // non-null, even if the JSON object is empty. The grid and pie branches also
                    // require at least one key.
                    resultObj = new IPAMAPIWidgetUtil().getTopTenSummaryDatav2(WIDGET_ID_MAP.get(widgetParams.widgetName));

                    if (resultObj != null) {
                        // The key is looked up through DB_TO_API_MAPPING rather than written
                        // literally, so the helper's output and this unwrapping must agree on the
                        // mapped name.
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                    //top ten switch widgets for spm
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.spmTopTenSwitchesOccupied") || widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.spmTopTenGroupsOccupied") || widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.spmTopTenSwitchesWithFree") || widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.spmTopTenGroupsWithFree")) {
                    widgetResponse.additionalRespData.put("graphType", "TopN");
                    resultObj = new SPMAPIWidgetUtil().getTopTenSummaryDatav2(WIDGET_ID_MAP.get(widgetParams.widgetName));

                    if (resultObj != null) {
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                    
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.central.dnsstatuswidget")) {
                    widgetResponse.additionalRespData.put("type", "Grid");
                    resultObj = new IPAMAPIUtil().getDNSStatusSummary();
                    // If the summary comes back as an empty JSON object, the empty object itself
                    // stays in resultObj and becomes reportData.
                    if (resultObj != null && ((JSONObject) resultObj).length() > 0) {
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.central.recently.discovered.devices")) {
                    widgetResponse.additionalRespData.put("type", "Grid");
                    resultObj = new RogueAPIUtil().getRecentlyDiscoveredDevicesSummary();
                    if (resultObj != null && ((JSONObject) resultObj).length() > 0) {
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.central.adstatuswidget")) {
                    widgetResponse.additionalRespData.put("type", "Grid");
                    resultObj = new IPAMAPIUtil().getADStatusSummary();
                    if (resultObj != null && ((JSONObject) resultObj).length() > 0) {
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }

                }else if(widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.central.spmsummary")){
                    widgetResponse.additionalRespData.put("type", "Grid");
                    resultObj = new SPMAPIUtil().getPortAvailabilitySummary();
                    if (resultObj != null && ((JSONObject) resultObj).length() > 0) {
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("opu.chart.IP_AVAILABILITY_SUMMARY")) {
                    widgetResponse.additionalRespData.put("type", "Grid");
                    resultObj = new IPAMAPIUtil().getIPAvailabilitySummary();
                    if (resultObj != null && ((JSONObject) resultObj).length() > 0) {
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.dnsstatuswidget") || widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.nictypewidget") || widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.adstatuswidget") || widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.devicetypewidget")) {
                    // The pie branch covers four IPAM widgets that share one data call and differ
                    // only by the id taken from WIDGET_ID_MAP.
                    widgetResponse.additionalRespData.put("graphType", "PieChart");
                    String subnetId = null;
                    if (widgetParams.addnlParams != null) {
                        // Concatenating with "" turns a missing map entry into the four-character
                        // text "null", so the check below sees that text and not a Java null.
                        // "All", in any case, is turned into null, which means no subnet filter.
                        subnetId = "" + widgetParams.addnlParams.get("subnetId");
                        if (!IPAMAPIUtil.isNotNull(subnetId) || subnetId.equalsIgnoreCase("All")) {
                            subnetId = null;
                        }
                    }
                    resultObj = new IPAMAPIWidgetUtil().getGraphDataForDashboard(WIDGET_ID_MAP.get(widgetParams.widgetName), null, subnetId);
                    if (resultObj != null && ((JSONObject) resultObj).length() > 0) {
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                    // nictypewidget overrides the PieChart type set above with HollowPie after the
                    // data is fetched. The other three pie widgets keep PieChart.
                    if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.nictypewidget")) {
                        widgetResponse.additionalRespData.put("graphType", "HollowPie");
                    }
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.ipavailabilityheatmap")) {
                    String subnetId = null;
                    String severity = null;
                    if (widgetParams.addnlParams != null) {
                        subnetId = "" + widgetParams.addnlParams.get("subnetId");
                        // severity comes from the HTTP request rather than from addnlParams, so
                        // widgetParams.request must be non-null whenever addnlParams is set. It
                        // stays null when addnlParams is null.
                        severity = "" + widgetParams.request.getParameter("severity");
                    }
                    //Checking if the entered subnet is present in TreeGroups, if present we are passing it to the Heat Map
                    //for UI Filtering.
                    if (IPAMAPIUtil.isNotNull(subnetId) && !subnetId.equalsIgnoreCase("All")) {
                        // The subnet value is matched against the GID column of TreeGroups. If no
                        // row matches, the filter is dropped and the heatmap covers all subnets.
                        Criteria criteria = new Criteria(new Column("TreeGroups", "GID"), subnetId, QueryConstants.EQUAL);
                        DataObject dataObj = DataAccess.get("TreeGroups", criteria);
                        if (dataObj.size("TreeGroups") <= 0) {
                            subnetId = null;
                        }
                    } else {
                        subnetId = null;
                    }
                    resultObj = new IPAMAPIWidgetUtil().getIPAMSubnetUsageMapv2(subnetId, severity);
                    if (resultObj != null && ((JSONObject) resultObj).length() > 0) {

                        // On a non-empty result the whole additionalRespData map is replaced by
                        // the helper's "WidgetAdditionalData" map, and graphType is only added
                        // afterwards. If the result is empty, additionalRespData keeps no
                        // graphType at all.
                        widgetResponse.additionalRespData = (HashMap)((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetAdditionalData"));
                        widgetResponse.additionalRespData.put("graphType", "Heatmap");
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                } //spm heat map
                else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.spmsummaryheatmap")) {
                    String switchAddress = null;
                    String severity = null;
                    if (widgetParams.addnlParams != null) {
                        switchAddress = "" + widgetParams.addnlParams.get("switchAddress");
                        severity = "" + widgetParams.request.getParameter("severity");
                    }
                    // Unlike the subnet heatmap, the switch address is not checked against the
                    // database. Any value other than "All" or an empty one is passed straight to
                    // the helper.
                    if (!IPAMAPIUtil.isNotNull(switchAddress) || switchAddress.equalsIgnoreCase("All")) {
                        switchAddress = null;
                    }
                    resultObj = new SPMAPIWidgetUtil().getSPMSwitchUsageMapv2(switchAddress, severity);
                    if (resultObj != null && ((JSONObject) resultObj).length() > 0) {

                        widgetResponse.additionalRespData = (HashMap) ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetAdditionalData"));
                        widgetResponse.additionalRespData.put("graphType", "Heatmap");
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.subnetUtilizationTrend")) {
                    //chart data is set as request attributes and rendered through the ShowImage page
                    widgetResponse.additionalRespData.put("graphType", "TopN");
                    // drawChart places its output on the request and returns nothing, so
                    // reportData stays null for this widget. Any exception it throws lands in the
                    // catch below.
                    drawChart(widgetParams);
                    widgetResponse.forward = "ShowImage";
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.ipamsummary")) {
                    widgetResponse.additionalRespData.put("graphType", "PieChart");
                    String subnetId = null;
                    if (widgetParams.addnlParams != null) {
                        subnetId = "" + widgetParams.addnlParams.get("subnetId");
                    }
                    if (!IPAMAPIUtil.isNotNull(subnetId) || subnetId.equalsIgnoreCase("All")) {
                        subnetId = null;
                    }
                    // This replaces the PieChart type set a few lines earlier, so the ipamsummary
                    // widget always reports SummaryBar. Its result is stored as returned, with no
                    // "WidgetData" unwrapping.
                    widgetResponse.additionalRespData.put("graphType", "SummaryBar");
                    resultObj = new IPAMAPIWidgetUtil().getIPAvailabilityWidgetv2(subnetId);
                } //spm summary bar chart
                else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.spmsummary")) {
                    String switchAddress = null;
                    widgetResponse.additionalRespData.put("graphType", "SummaryBar");
                    if (widgetParams.addnlParams != null) {
                        switchAddress = "" + widgetParams.addnlParams.get("switchAddress");
                    }
                    if (!IPAMAPIUtil.isNotNull(switchAddress) || switchAddress.equalsIgnoreCase("All")) {
                        switchAddress = null;
                    }
                    // Like ipamsummary, the port summary result is used as reportData unchanged.
                    resultObj = new SPMAPIWidgetUtil().getPortAvailabilityWidgetv2(switchAddress);
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.central.ostype.summary")) {
                    widgetResponse.additionalRespData.put("type", "Grid");
                    resultObj = new IPAMAPIUtil().getOStypeSummary();
                    if (resultObj != null && ((JSONObject) resultObj).length() > 0) {
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                } else if (widgetParams.widgetName.trim().equalsIgnoreCase("widget.name.central.nictype.summary")) {
                    widgetResponse.additionalRespData.put("type", "Grid");
                    resultObj = new IPAMAPIUtil().getNictypeSummary();
                    if (resultObj != null && ((JSONObject) resultObj).length() > 0) {
                        resultObj = ((JSONObject) resultObj).get(IPAMAPIConstants.DB_TO_API_MAPPING.get("WidgetData"));
                    }
                }

            } else {
                // A null params object or a blank name falls through here and reportData stays
                // null. An unrecognised name also yields null without this warning.
                logger.log(Level.WARNING, "WidgetParams in OpUtilsAPIWidgetUtil.java is null");
            }
            // This assignment sits inside the try, so if a branch throws, reportData keeps
            // whatever default the response object has. Any types already put into
            // additionalRespData remain.
            widgetResponse.reportData = resultObj;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in generateWidget() in OpUtilsAPIWidgetUtil.java ==>{0} ", ex);
            ex.printStackTrace();
        }

        return widgetResponse;
    }

    /**
     * Fills the edit form for one widget instance. It loads the widget's data object, reads its
     * stored name, and exposes the saved subnet or switch filter under the same key that saveEdit
     * reads from the request. Widgets not named in either list get the saved time range instead.
     * Errors are logged and swallowed, so the page is still set and returned.
     */
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            DataObject dataObjToUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));

            Row widgetRow = dataObjToUpdate.getRow("Widget");
            if (widgetRow != null) {
                String widgetName = "" + widgetRow.get("WIDGETNAME");
                // This name list decides which widgets are offered a subnet filter in the edit
                // form. saveEdit keeps its own list of names for deciding what to store.
                if (IPAMAPIUtil.isNotNull(widgetName) && (widgetName.equalsIgnoreCase("widget.name.ipavailabilityheatmap")
                        || widgetName.equalsIgnoreCase("widget.name.central.spmsummary") || widgetName.equalsIgnoreCase("widget.name.subnetUtilizationTrend")
                        || widgetName.equalsIgnoreCase("widget.name.ipamsummary") || widgetName.equalsIgnoreCase("widget.name.central.recently.discovered.devices")
                        || widgetName.equalsIgnoreCase("opu.chart.IP_AVAILABILITY_SUMMARY") || widgetName.equalsIgnoreCase("widget.name.dnsstatuswidget") || widgetName.equalsIgnoreCase("widget.name.nictypewidget") || widgetName.equalsIgnoreCase("widget.name.central.adstatuswidget") || widgetName.equalsIgnoreCase("widget.name.central.dnsstatuswidget") || widgetName.equalsIgnoreCase("widget.name.adstatuswidget") || widgetName.equalsIgnoreCase("widget.name.devicetypewidget"))) {
                    Criteria criteria = new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "subnetId", QueryConstants.EQUAL);
                    // The row is chosen by KEYCOLUMN equal to "subnetId". If no such row exists,
                    // no subnetId value is set on the response.
                    Row row = dataObjToUpdate.getRow("AddnlReportParams", criteria);
                    String subnetAddress = "All";
                    if (row != null) {
                        subnetAddress = "" + row.get("VALUECOLUMN");
                        widgetResponse.setResponse("subnetId", subnetAddress);
                    }
                } else if (IPAMAPIUtil.isNotNull(widgetName) && (widgetName.equalsIgnoreCase("widget.name.spmsummary") || widgetName.equalsIgnoreCase("widget.name.spmsummaryheatmap"))) {
                    // Switch widgets look up their filter row by the key "switchAddress" in the
                    // same table.
                    Criteria criteria = new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "switchAddress", QueryConstants.EQUAL);
                    Row row = dataObjToUpdate.getRow("AddnlReportParams", criteria);
                    String switchAddress = "All";
                    if (row != null) {
                        switchAddress = "" + row.get("VALUECOLUMN");
                        widgetResponse.setResponse("switchAddress", switchAddress);
                    }
                } else {
                    // The widgets handled in this branch have no subnet or switch filter, so the
                    // edit form is given their stored time range.
                    WidgetUtil.setTimeRangeInRequest(dataObjToUpdate, widgetResponse);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in showEdit() in OpUtilsAPIWidgetUtil.java ==>{0} ", ex);
            ex.printStackTrace();
        }
        widgetResponse.setPage("OpUtilsWidget");
        return widgetResponse;
    }

    /**
     * Persists the filter chosen in the edit form for one widget instance. It updates the existing
     * AddnlReportParams row or creates one keyed to widgetAssocID, then writes the data object
     * back with DataAccess.update. Widgets in neither name list are left untouched. Only
     * DataAccessException is caught, and it is rethrown as WidgetException, so other runtime
     * errors reach the caller.
     */
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject dataObjToUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            Row widgetRow = dataObjToUpdate.getRow("Widget");
            if (widgetRow != null) {
                String widgetName = "" + widgetRow.get("WIDGETNAME");
                if (IPAMAPIUtil.isNotNull(widgetName) && (widgetName.equalsIgnoreCase("widget.name.ipavailabilityheatmap")
                        || widgetName.equalsIgnoreCase("widget.name.subnetUtilizationTrend") || widgetName.equalsIgnoreCase("widget.name.ipamsummary")
                        || widgetName.equalsIgnoreCase("widget.name.cental.ipamsummary") || widgetName.equalsIgnoreCase("widget.name.central.dnsstatuswidget")
                        || widgetName.equalsIgnoreCase("widget.name.dnsstatuswidget") || widgetName.equalsIgnoreCase("widget.name.nictypewidget") || widgetName.equalsIgnoreCase("widget.name.adstatuswidget") || widgetName.equalsIgnoreCase("widget.name.central.adstatuswidget") || widgetName.equalsIgnoreCase("widget.name.devicetypewidget"))) {
                    // A missing request parameter is stored as the text "null" because of the
                    // concatenation with "".
                    String subnetAddress = "" + request.getParameter("subnetId");
                    // The first AddnlReportParams row is taken without filtering by key. When a
                    // row exists, only its VALUECOLUMN changes and its KEYCOLUMN stays as it was.
                    Row row = dataObjToUpdate.getRow("AddnlReportParams");
                    if (row != null) {
                        row.set("VALUECOLUMN", subnetAddress);
                        dataObjToUpdate.updateRow(row);
                    } else {
                        row = new Row("AddnlReportParams");
                        row.set("KEYCOLUMN", "subnetId");
                        row.set("VALUECOLUMN", subnetAddress);
                        // ID ties the new parameter row to the widget association, which is how
                        // getWidgetSQ finds it again the next time the widget is loaded.
                        row.set("ID", widgetAssocID);
                        dataObjToUpdate.addRow(row);
                    }
                    DataAccess.update(dataObjToUpdate);
                } else if (IPAMAPIUtil.isNotNull(widgetName) && (widgetName.equalsIgnoreCase("widget.name.spmsummary") || widgetName.equalsIgnoreCase("widget.name.central.spmsummary") || widgetName.equalsIgnoreCase("widget.name.spmsummaryheatmap"))) {
                    // Switch widgets store their filter under "switchAddress", following the same
                    // update-or-insert steps as the subnet case.
                    String switchAddress = "" + request.getParameter("switchAddress");
                    Row row = dataObjToUpdate.getRow("AddnlReportParams");
                    if (row != null) {
                        row.set("VALUECOLUMN", switchAddress);
                        dataObjToUpdate.updateRow(row);
                    } else {
                        row = new Row("AddnlReportParams");
                        row.set("KEYCOLUMN", "switchAddress");
                        row.set("VALUECOLUMN", switchAddress);
                        row.set("ID", widgetAssocID);
                        dataObjToUpdate.addRow(row);
                    }
                    DataAccess.update(dataObjToUpdate);
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception occured in saveEdit() in OpUtilsAPIWidgetUtil.java ==>{0} ", ex);
            throw new WidgetException(ex);
        }
    }

    /**
     * Loads a subnet's utilisation history from ReportingAPI and leaves it on the request, as
     * CSV-style properties plus an HTML title, for the ShowImage page. widgetParams.addnlParams
     * must be non-null, since it is read without a check. If no data comes back, only a warning is
     * logged and no request attributes are set.
     */
    private void drawChart(WidgetParams widgetParams) throws Exception {
        Properties prop = new Properties();
        // The chart is half as tall as it is wide. For example, a width of 400 gives Height 200
        // and Width 400.
        prop.setProperty("Height", widgetParams.width / 2 + "");
        prop.setProperty("Width", widgetParams.width + "");
        prop.setProperty("NewPeriodRanges", "true");//No I18N
        prop.setProperty("chartType", "AREA");//No I18N
        prop.setProperty("Type", "AREA");//No I18N
        prop.setProperty("snapshot", "IPAMSnapshot");//No I18N
        Long startTime = null;
        Long endTime = null;

        // The time range is sent only when widgetParams.time is set. Otherwise startTime and
        // endTime reach getCollectedDataForDevice as null.
        if (widgetParams.time != null) {
            startTime = widgetParams.time.startTime;
            endTime = widgetParams.time.endTime;
            prop.setProperty("startTime", startTime.toString());
            prop.setProperty("endTime", endTime.toString());
        }
        String subnetAddress = "" + widgetParams.addnlParams.get("subnetId");
        // Any spelling of "all" is normalised to exactly "All". For example, "ALL" becomes "All",
        // giving the source "ipam_all" and the display name "All Utilization".
        if (IPAMAPIUtil.isNotNull(subnetAddress) && subnetAddress.equalsIgnoreCase("All")) {
            subnetAddress = "All";
        }

        prop.setProperty("graphName", "IPAMSubnetUtilization");
        prop.setProperty("Instance", "SubnetUsage");
        prop.setProperty("source", ("IPAM" + '_' + subnetAddress).toLowerCase());
        prop.setProperty("displayName", subnetAddress + " Utilization");

        String subnetId = SubnetUsageProvider.getSubNetId(subnetAddress);
        String pollDataKey = "IPAMAvailabilityMonitor" + '\t' + ("IPAM" + '_' + subnetAddress).toLowerCase().trim() + '\t' + "IPAM" + '_' + subnetId;

        Properties responseProperties = ReportingAPI.getInstance().getCollectedDataForDevice("SubnetUsage", pollDataKey, startTime, endTime, prop);
        String userName = null;
        // With no user on the widget params, the default admin user is used for the CSV
        // conversion.
        if ((userName = widgetParams.userName) == null) {
            userName = CommonUtil.getDefaultAdminUser();
        }
        if (responseProperties == null || responseProperties.size() == 0) {
            logger.log(Level.WARNING, "No Data Available For the given Subnet :: {0} For Trend Graph", subnetAddress);
        } else {
            responseProperties.setProperty("seriesName", subnetAddress);
            Vector dataVector = new Vector();
            // getCSVData takes a vector of series, so this single subnet series is wrapped as a
            // one-element vector. The seriesName set above labels it.
            dataVector.addElement(responseProperties);
            responseProperties = new OpManagerChartUtil().getCSVData(userName, dataVector);
            // The address is escaped before it goes into both the link href and the bold text.
            // This stops quotes or angle brackets in the address from breaking out of the
            // attribute or the markup.
            String encodedSubnetAddress = escapeHtml(subnetAddress);
            String title = "<a title=\"View Details\" href=\"/IPAM/Group/AllSubnets/Subnet/" + encodedSubnetAddress + "/Summary\"><b>Subnet Utilization for " + encodedSubnetAddress + "</b></a>";
            widgetParams.request.setAttribute("title", title);
            widgetParams.request.setAttribute("data", responseProperties);
        }

    }

    /**
     * Escapes the five HTML-special characters, quotes included, so the result can sit inside a
     * double-quoted attribute. For example, a<b"c becomes a&lt;b&quot;c. Null is returned as null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The buffer starts at the input length and grows as needed, since each escaped character
        // becomes an entity of four to six characters.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                // Every other character, including non-ASCII text, is copied through unchanged.
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
