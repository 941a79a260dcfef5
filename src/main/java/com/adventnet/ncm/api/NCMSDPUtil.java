/*
 * Raises, updates and closes service-desk tickets for NCM change requests and alerts through the
 * SDP handlers, and keeps the local link between each request and its ticket in the
 * NCMSDPTicketRequest table. A ticket goes out through addRequest, which picks the REST or MSP
 * handler by the configured product name and, on a Success reply, stores the returned work order
 * id with the request id, request type and product name. getTicketIDForRequest reads that id back,
 * and updateRequest or closeRequest act on it. The two switches, Approval_Ticket and Backup_Alert,
 * are PROPERTYNAME/PROPERTYVALUE rows of NCMUserInput, cached in static fields that
 * setSDPTicketSettings refreshes and the two is...Enabled methods fill lazily. Most methods log
 * and swallow failures, returning null, an empty value or nothing.
 */
package com.adventnet.ncm.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPMSPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.exceptions.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceModel;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance, but the default public constructor also allows other instances; all
 * of them share the static setting caches.
 */
public class NCMSDPUtil {

    private static final Logger LOGGER = Logger.getLogger(NCMSDPUtil.class.getName());

    /**
     * Volatile so that the double-checked locking in getInstance gives threads that skip the lock
     * a fully built instance.
     */
    private static volatile NCMSDPUtil instance = null;
    /**
     * Cached PROPERTYVALUE of the Backup_Alert row; null means not loaded, so
     * isSDPBackupFailureEnabled queries the table again on each call while it stays null.
     */
    private static String backup_Alert_Settings = null;
    /**
     * Cached PROPERTYVALUE of the Approval_Ticket row, loaded the same way by
     * isApprovalTicketEnabled and read by processTicket.
     */
    private static String approval_Ticket_Settings = null;

    /**
     * These names serve both as PROPERTYNAME values in NCMUserInput and as keys in the Properties
     * and Map that the settings methods take and return.
     */
    public static final String BACKUP_ALERT = "Backup_Alert";
    public static final String APPROVAL_TICKET = "Approval_Ticket";

    public static NCMSDPUtil getInstance() {
        if (instance == null) {
            synchronized (NCMSDPUtil.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new NCMSDPUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Opens an approval ticket for a pending change request. map must carry requestType, whose
     * source value becomes the subject (a value X gives "X Upload"), and is passed on to
     * addRequest, which adds ProductName and reads requestID when storing the ticket. Login name,
     * device list and link are resolved before the try, so failures there reach the caller instead
     * of being logged.
     */
    public void processTicket(Long loginID, Map map, Long queryId) throws Exception {
        String requestedLoginName = NCMUserMgmtUtil.getInstance().getLoginName(loginID);
        String resNames = DownloadRequestUtil.getInstance().getDevicesListForEmail(queryId, loginID);
        String approvalLink = DownloadRequestUtil.getInstance().getClientURL() + "apiclient/ember/index.jsp#/NCMChangeManagement/PendingRequests";
        String requestedOperation = DownloadRequestUtil.getInstance().getSourceValue((String) map.get("requestType")) + " Upload";
        String description = "Requesting "+requestedOperation+" for " + resNames + ". Visit here " + approvalLink;

        TPIServiceModel model = SDPTPIHandler.getSDPService();
        try {
            String LogATicket = isApprovalTicketEnabled();
            // A ticket is sent only when an SDP service with an API key is configured and the
            // cached Approval_Ticket value is exactly the string "true"; "True" or a missing
            // setting skips it without logging.
            if (model != null && model.getApikey() != null && LogATicket != null && LogATicket.equals("true")) {
                JSONObject obj = SDPTPIHandler.getDefaultJsonObject();
                // The details object is filled in place inside the default skeleton, so obj
                // carries these fields to addRequest.
                JSONObject toput = obj.getJSONObject("operation").getJSONObject("details");
                toput.put("status", "Open");
                toput.put("requester", requestedLoginName);
                toput.put("subject", requestedOperation);
                toput.put("description", description);
                addRequest(obj, map);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> processTicket :::", e);
        }
    }

    /**
     * Lists every IPv4 address on any interface of a NCMDevices row; the inner joins drop devices
     * without a component, interface or address, and a device with three addresses adds three
     * entries. Returns null, not an empty list, when the query fails.
     */
    public List<String> getAllIpAddresses() {
        List<String> list = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDevices"));
        sq.addSelectColumn(new Column("NCMDevices", "RESOURCEID"));
        sq.addSelectColumn(new Column("IPv4Address", "*"));
        // NCMDevices.RESOURCEID matches NEComponent.NETWORKELEMENTID; the next joins follow
        // RESOURCEID to the interface and the interface address id to IPv4Address.
        sq.addJoin(new Join("NCMDevices", "NEComponent", new String[]{"RESOURCEID"}, new String[]{"NETWORKELEMENTID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NEComponent", "NEInterface", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NEInterface", "IPv4Address", new String[]{"NEINTERFACEADDRESSID"}, new String[]{"ADDRESSID"}, Join.INNER_JOIN));

        DataSet ds = null;
        Connection conn = null;

        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                list.add((String) ds.getValue("ADDRESS"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> getAllIpAddresses :::", e);
            return null;
        } finally {
            // The dataset is closed before its connection on every path, including the early null
            // return.
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return list;
    }

    /**
     * Copies each property into a HashMap with the key turned into a String and the value kept as
     * it is; a null prop gives an empty map.
     */
    public Map sdpPropertiesToMap(Properties prop) throws Exception {
        Map map
                = new HashMap();
        try {
            if (prop != null) {
                for (Map.Entry entry : prop.entrySet()) {
                    Object value = entry.getValue();
                    map.put(entry.getKey().toString(), value);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> sdpPropertiesToMap :::", e);
        }
        return map;
    }

    /**
     * Writes Approval_Ticket and Backup_Alert from prop to their NCMUserInput rows and refreshes
     * the matching static caches; a key missing from prop leaves both its row and its cache
     * unchanged. Nothing is written when NCMUserInput has no rows.
     */
    public void setSDPTicketSettings(Properties prop) {
        String[] ticketValues = new String[]{APPROVAL_TICKET, BACKUP_ALERT};
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("NCMUserInput"));
            sq.addSelectColumn(new Column("NCMUserInput", "*"));
            DataObject dobj = DataAccess.get(sq);
            Row row = null;
            if (!dobj.isEmpty()) {
                for (String obj : ticketValues) {
                    if (prop.containsKey(obj)) {
                        row = dobj.getRow("NCMUserInput", new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), obj, QueryConstants.EQUAL));
                        row.set("PROPERTYVALUE", prop.getProperty(obj));
                        dobj.updateRow(row);
                        // The cache is set as soon as the row changes in memory, before
                        // DataAccess.update writes the table.
                        if (obj.equals(BACKUP_ALERT)) {
                            backup_Alert_Settings = prop.getProperty(obj);
                        } else {
                            approval_Ticket_Settings = prop.getProperty(obj);
                        }
                    }
                }
                // row stays null when prop held neither key, so the table is written only after at
                // least one row changed, and all changes go out in this single update.
                if (row != null) {
                    DataAccess.update(dobj);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> setSDPTicketSettings :::", e);
        }
    }

    /**
     * Reads both settings from NCMUserInput; a setting whose PROPERTYVALUE is null is left out of
     * the map, so get returns null for it. On failure, the entries read so far are returned.
     */
    public Map getSDPTicketSettings() throws Exception {
        String[] ticketValues = new String[]{APPROVAL_TICKET, BACKUP_ALERT};
        HashMap returnMap = new HashMap();
        DataObject dobj = null;
        try {
            dobj = NCMServerUtil.getNCMUserInput();
            if (!dobj.isEmpty()) {
                for (String obj : ticketValues) {
                    Criteria ticketCriteria = new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), obj, QueryConstants.EQUAL);
                    Row rowValue = dobj.getRow("NCMUserInput", ticketCriteria);
                    if (rowValue.get("PROPERTYVALUE") != null) {
                        returnMap.put(obj, (String) rowValue.get("PROPERTYVALUE"));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> getSDPTicketSettings :::", e);
        }
        return returnMap;
    }

    /**
     * Returns INVOKEDBY of the NCMOperationStateHolder rows for resourceID; with several rows the
     * last one read wins, and with none, or on failure, the result is the empty string.
     */
    public String getOperatorForBackup(String resourceID) throws Exception {
        DataSet ds = null;
        Connection conn = null;
        String invokedBy = "";
        SelectQuery sq = new SelectQueryImpl(new Table("NCMOperationStateHolder"));
        sq.addSelectColumn(new Column("NCMOperationStateHolder", "RESOURCEID"));
        sq.addSelectColumn(new Column("NCMOperationStateHolder", "INVOKEDBY"));
        Criteria criteria = new Criteria(new Column("NCMOperationStateHolder", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                invokedBy = (String) ds.getValue("INVOKEDBY");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> getOperatorForBackup :::", e);
            return invokedBy;
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return invokedBy;
    }

    /**
     * Records a ticket raised by addRequest. Only a reply whose operation.result.status is
     * Success, in any case, stores a row; its TICKETID is the work order from the reply and must
     * parse as a long, otherwise the error is logged and nothing is stored.
     */
    public void populateSDPRequestValues(String response, Map map) throws Exception {
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            DataObject dobj = new WritableDataObject();
            JSONObject obj = new JSONObject(response).getJSONObject("operation");
            String status = obj.getJSONObject("result").get("status").toString();
            Object requestId = -1L;
            // requestId keeps the default -1L only when the map holds the exact string "-1L"; any
            // other value, including null for a missing key, is stored as given.
            if (!"-1L".equals(map.get("requestID"))) {
                requestId = map.get("requestID");
            }
            if (status.equalsIgnoreCase("Success")) {
                String ticketId = SDPTPIHandler.getWorkOrder(obj);
                Row row = new Row("NCMSDPTicketRequest");
                row.set("REQUESTID", requestId);
                row.set("REQUESTTYPE", map.get("requestType"));
                row.set("TICKETID", Long.valueOf(ticketId));
                row.set("PRODUCTNAME", map.get("ProductName"));
                dobj.addRow(row);
                persistence.add(dobj);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::NCMSDPUtil -> Exception in populateSDPRequestValues :::", e);
        }
    }

    /**
     * Sends the ticket in obj and returns the raw reply, or null when the call failed. ProductName
     * is put into map first so that populateSDPRequestValues stores it with the ticket, and
     * getTicketIDForRequest later filters on it.
     */
    public String addRequest(JSONObject obj, Map map) throws Exception {
        OpManagerResponse response = null;
        TPIServiceModel model = SDPTPIHandler.getSDPService();
        map.put("ProductName", model.getProductName());
        try {
            // Product name "SDPRESTAPI" selects the REST handler and any other name the MSP
            // handler; closeRequest and updateRequest make the same choice.
            if (model.getProductName().equals("SDPRESTAPI")) {
                response = SDPAPIHandler.addRequest(obj, model.getServerURL(), model.getApikey());
            } else {
                response = SDPMSPAPIHandler.addMSPRequest(obj, model.getServerURL(), model.getApikey());
            }
            this.populateSDPRequestValues(response.getContent(), map);
        } catch (TPIException tpiException) {
            LOGGER.log(Level.SEVERE, "### TPIException while updating sdp request : ", tpiException);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "### Exception while updating sdp request : ", e);
        }
        return response != null ? response.getContent() : null;
    }

    /**
     * Closes ticket woID with subject and description taken from the title and ticketDescription
     * properties; returns the raw reply, or null on failure.
     */
    public String closeRequest(Properties prop, Long woID) throws Exception {
        OpManagerResponse response = null;
        TPIServiceModel model = SDPTPIHandler.getSDPService();
        try {
            JSONObject obj = SDPTPIHandler.getDefaultJsonObject();
            JSONObject toput = obj.getJSONObject("operation").getJSONObject("details");
            toput.put("subject", prop.getProperty("title"));
            toput.put("description", prop.getProperty("ticketDescription"));
            if (model.getProductName().equals("SDPRESTAPI")) {
                response = SDPAPIHandler.closeRequest(obj, model.getServerURL(), model.getApikey(), woID);
            } else {
                response = SDPMSPAPIHandler.closeRequest(obj, model.getServerURL(), model.getApikey(), woID);
            }
        } catch (TPIException tpiException) {
            LOGGER.log(Level.SEVERE, "### TPIException while updating sdp request : ", tpiException);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "### Exception while updating sdp request : ", e);
        }
        return response != null ? response.getContent() : null;
    }

    /**
     * The ticket of an alert: subject and description from its "title" and "ticketDescription"
     * properties, as closeRequest takes them, and as requester the operator that the caller put
     * in "resourceID".
     */
    private JSONObject getAlertTicket(Properties prop) throws Exception {
        // The details object is filled in place, and the whole skeleton is returned.
        JSONObject obj = SDPTPIHandler.getDefaultJsonObject();
        JSONObject toput = obj.getJSONObject("operation").getJSONObject("details");
        toput.put("status", "Open");
        toput.put("requester", prop.getProperty("resourceID"));
        toput.put("subject", prop.getProperty("title"));
        toput.put("description", prop.getProperty("ticketDescription"));
        return obj;
    }

    /** Raises the ticket of an alert (see getAlertTicket). */
    public String addRequest(Properties prop, Map map) throws Exception {
        return addRequest(getAlertTicket(prop), map);
    }

    /** Updates the ticket woID with the alert (see getAlertTicket). */
    public String updateRequest(Properties prop, Long woID) throws Exception {
        return updateRequest(getAlertTicket(prop), woID, new HashMap());
    }

    /**
     * Reopens ticket woID, then sends only the description from obj's details as its update. If
     * SDP answers that woID is unknown, the local record is removed and obj is sent as a new
     * request; that new ticket is not stored through populateSDPRequestValues, and the reply
     * returned is still the one from the update.
     */
    public String updateRequest(JSONObject obj, Long woID, Map map) throws Exception {
        OpManagerResponse response = null;
        TPIServiceModel model = SDPTPIHandler.getSDPService();
        try {
            if (model.getProductName().equals("SDPRESTAPI")) {
                SDPAPIHandler.reopenTicket(SDPTPIHandler.getDefaultJsonObject(), model.getServerURL(), model.getApikey(), String.valueOf(woID));
                response = SDPAPIHandler.updateRequest(SDPTPIHandler.getDefaultJsonObject(), (String) obj.getJSONObject("operation").getJSONObject("details").get("description"), model.getServerURL(), model.getApikey(), String.valueOf(woID));
                // checkValidRequestID deletes the NCMSDPTicketRequest rows for woID when the reply
                // marks the id invalid, and only then is the new request sent.
                if (!checkValidRequestID(woID, response.getContent())) {
                    SDPAPIHandler.addRequest(obj, model.getServerURL(), model.getApikey());
                }
            } else {
                SDPMSPAPIHandler.reopenMSPTicket(SDPTPIHandler.getDefaultJsonObject(), model.getServerURL(), model.getApikey(), String.valueOf(woID));
                response = SDPMSPAPIHandler.updateMSPRequest(SDPTPIHandler.getDefaultJsonObject(), (String) obj.getJSONObject("operation").getJSONObject("details").get("description"), model.getServerURL(), model.getApikey(), String.valueOf(woID));
                if (!checkValidRequestID(woID, response.getContent())) {
                    SDPMSPAPIHandler.addMSPRequest(obj, model.getServerURL(), model.getApikey());
                }
            }
        } catch (TPIException tpiException) {
            LOGGER.log(Level.SEVERE, "### TPIException while updating sdp request : ", tpiException);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "### Exception while updating sdp request : ", e);
        }
        return response != null ? response.getContent() : null;
    }

    /**
     * Returns false only when operation.result has status "Failed" and the exact message "Invalid
     * requestID in given URL", after deleting the local rows for woID. Any other reply, or one
     * that lacks that JSON shape, counts as valid.
     */
    public boolean checkValidRequestID(Long woID, String response) {
        try {
            JSONObject obj = new JSONObject(response).getJSONObject("operation").getJSONObject("result");
            if (obj.get("status").equals("Failed") && obj.get("message").equals("Invalid requestID in given URL")) {
                deleteInvalidRequestID(woID);
                return false;
            }
            return true;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> checkValidRequestID :::", e);
            return true;
        }
    }

    /**
     * Deletes every NCMSDPTicketRequest row with this TICKETID, whatever its product or request;
     * errors are only logged.
     */
    private void deleteInvalidRequestID(Long ticketId) {
        try {
            DataAccess.delete(new Criteria(new Column("NCMSDPTicketRequest", "TICKETID"), ticketId, QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> deleteInvalidRequestID :::", e);
        }
    }

    /**
     * Finds the stored ticket for the configured product. An id of 0 selects by request type, so
     * (0, "X") matches PRODUCTNAME equal to the current product and REQUESTTYPE "X"; any other id
     * matches REQUESTID and ignores entity. Returns null when no row or TICKETID is found or the
     * lookup fails; a null id also gives null, because unboxing it in the comparison throws inside
     * the try.
     */
    public Long getTicketIDForRequest(Long id, String entity) throws Exception {
        Long requestId = null;
        try {
            TPIServiceModel model = SDPTPIHandler.getSDPService();

            String productName = model.getProductName();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMSDPTicketRequest"));
            sq.addSelectColumn(new Column("NCMSDPTicketRequest", "*"));
            Criteria criteria1 = null, criteria2 = null, criteria3 = null;

            criteria1 = (new Criteria(new Column("NCMSDPTicketRequest", "PRODUCTNAME"), productName, QueryConstants.EQUAL));

            if (id == 0l) {
                criteria2 = (new Criteria(new Column("NCMSDPTicketRequest", "REQUESTTYPE"), entity, QueryConstants.EQUAL));
            } else {
                criteria2 = (new Criteria(new Column("NCMSDPTicketRequest", "REQUESTID"), id, QueryConstants.EQUAL));
            }

            criteria3 = criteria1.and(criteria2);

            sq.setCriteria(criteria3);

            DataObject dobj = DataAccess.get(sq);

            // The same criteria are applied again to pick the row out of the fetched object.
            Row rowValue = dobj.getRow("NCMSDPTicketRequest", criteria3);

            if ((rowValue != null) && (rowValue.get("TICKETID") != null)) {
                requestId = (Long) rowValue.get("TICKETID");

            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> getTicketIDForRequest :::", e);

        }
        return requestId;
    }

    /**
     * Returns the Backup_Alert value as a string, loading it from NCMUserInput on first use; while
     * the stored value is absent the cache stays null and each call queries again.
     */
    public String isSDPBackupFailureEnabled() {
        try {
            if (backup_Alert_Settings == null) {
                Map ticketValues = getInstance().getSDPTicketSettings();
                backup_Alert_Settings = (String) ticketValues.get(BACKUP_ALERT);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> isSDPBackupFailureEnabled :::", e);
        }
        return backup_Alert_Settings;
    }

    /**
     * Same lazy cache for Approval_Ticket; processTicket sends a ticket only when this returns
     * "true".
     */
    public String isApprovalTicketEnabled() {
        try {
            if (approval_Ticket_Settings == null) {
                Map ticketValues = getInstance().getSDPTicketSettings();
                approval_Ticket_Settings = (String) ticketValues.get(APPROVAL_TICKET);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> isSDPBackupFailureEnabled :::", e);
        }
        return approval_Ticket_Settings;
    }
}
