/*
 * Creates approval requests for pushing configuration to devices and carries out the approver's
 * decision on them. Each create method builds one NCMApprovalRequest row and type-specific child
 * rows in a single DataObject, persists it, and then emails the approvers assigned to the
 * requesting user. performActionForApprovalRequest loads the request with all its child tables and
 * writes an NCMApprovalRequestAudit row. Depending on type and status, it then schedules the
 * upload, enables the schedule or deletes it, removes the request and emails the requester. Every
 * method relies on static fields that the private constructor fills, so getInstance must run
 * before any of them is used.
 */
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.report.ReportUtil;
import com.adventnet.ncm.client.schedule.ScheduleUtils;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMPortChecker;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility for creating the Download Type requests; and performing actions for it.
 */
public class DownloadRequestUtil {

    private static Logger logger = Logger.getLogger(DownloadRequestUtil.class.getName());
    /**
     * Shared by every query and write in the class; it stays null until the first getInstance call
     * runs the constructor, and each constructor run reassigns it along with the other static
     * fields.
     */
    private static Persistence persistence = null;
    /**
     * Singleton holder filled lazily by getInstance; it stays null if the constructor throws, so a
     * later call tries again.
     */
    private static DownloadRequestUtil downloadRequestUtil = null;
    private static NCMScheduleDownload ncmScheduleDownload = null;
    private static NCMUserMgmtUtil ncmUserMgmtUtil = null;

    /**
     * Maps a status code to its display label; only APPROVED and REJECTED are keys, so any other
     * status looks up to null.
     */
    private static HashMap displayMap = null;
    /**
     * All four direct upload types share one label, so email subjects tell them apart only through
     * the sourceMap text in the body.
     */
    private static HashMap requestTypeMap = null;
    /**
     * Source label per request type, shown in emails as "<source> Upload", for example "Draft
     * Upload".
     */
    private static HashMap sourceMap = null;

    /**
     * Both values come from the port checker's parsed client details and are only used to build
     * links through getClientURL and getClientPort.
     */
    private static String connectProtocol = null;
    private static String connectPort = null;
    /**
     * CSS block built once in the constructor and placed into the head of every email this class
     * sends.
     */
    private static String styleTag = null;

    /**
     * These values are stored in NCMApprovalRequest.REQUEST_TYPE and compared with equals to
     * choose the scheduling branch, the task input and the email layout.
     */
    public static final String VERSION_DOWNLOAD = "VERSION_DOWNLOAD";
    public static final String DRAFT_DOWNLOAD = "DRAFT_DOWNLOAD";
    public static final String LABEL_DOWNLOAD = "LABEL_DOWNLOAD";
    public static final String CONFIG_DOWNLOAD = "CONFIG_DOWNLOAD";
    public static final String DOWNLOAD_SCHEDULE = "DOWNLOAD_SCHEDULE";

    /**
     * Operation strings are tested with contains, so any OPERATION_PERFORMED value that includes
     * MODIFIED takes the modified path, not only an exact match.
     */
    public static final String MODIFIED = "MODIFIED";
    public static final String ADDED = "ADDED";

    /**
     * Status is compared only against APPROVED; any other value, REJECTED included, takes the
     * rejection branch.
     */
    public static final String APPROVED = "APPROVED";
    public static final String REJECTED = "REJECTED";

    /**
     * Fills every static field; if a lookup throws, the exception reaches getInstance before the
     * singleton is assigned.
     */
    private DownloadRequestUtil() throws Exception {
        persistence = NCMLookupUtil.getInstance().getPersistence();
        ncmScheduleDownload = NCMScheduleDownload.getInstance();
        ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();

        NCMPortChecker.getInstance();
        // A key missing from this map leaves the matching field null, which getClientURL would
        // then join into the URL as the text "null".
        HashMap clientDetails = NCMPortChecker.parseAndGetClientPortDetails();
        connectProtocol = (String) clientDetails.get("CLIENT_PROTOCOL");
        connectPort = (String) clientDetails.get("CLIENT_PORT");

        // Lookup tables are rebuilt on each constructor run; getInstance keeps that to one run
        // while the singleton is set.
        displayMap = new HashMap();
        displayMap.put(APPROVED, "Approved");
        displayMap.put(REJECTED, "Rejected");

        requestTypeMap = new HashMap();
        requestTypeMap.put(VERSION_DOWNLOAD, "Configuration Upload");
        requestTypeMap.put(LABEL_DOWNLOAD, "Configuration Upload");
        requestTypeMap.put(DRAFT_DOWNLOAD, "Configuration Upload");
        requestTypeMap.put(CONFIG_DOWNLOAD, "Configuration Upload");
        requestTypeMap.put(DOWNLOAD_SCHEDULE, "Scheduled Custom Template Upload");

        sourceMap = new HashMap();
        sourceMap.put(VERSION_DOWNLOAD, "Version");
        sourceMap.put(LABEL_DOWNLOAD, "Label");
        sourceMap.put(DRAFT_DOWNLOAD, "Draft");
        sourceMap.put(CONFIG_DOWNLOAD, "Custom Template");
        sourceMap.put(DOWNLOAD_SCHEDULE, "Scheduled Custom Template");

        // The class names defined here (brand_Line, me_Txt, dx_Txt, rptHdr, rptTable, smallTxt,
        // grayTxt) are the ones the email builders use in their markup.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<style>").append(".brand_Line {font: 18px arial, verdana, helvetica, sans-serif bold; color: #0178BA;background: #ffffff; border-bottom: 1px solid #cccccc; padding:0px;}").append(".me_Txt {font: 11px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #4F5050; background: #ffffff;}").append(".dx_Txt { font: 18px arial, verdana, helvetica, sans-serif; font-weight: bold; color: #000000; background: #ffffff;}").append(".rptHdr {font-family: arial, verdana, helvetica, sans-serif;font-size: 15px; font-weight: bold;color: #ffffff;background: #3E8CC2;height: 25px; padding-left: 3px;border-bottom: 0px solid #cccccc;}").append(".rptTable {font: 12px arial, verdana, helvetica, sans-serif; color: #333333; padding: 0px; }")
                .append(".tablemessageopc{ font-family: verdana, Arial, Helvetica, sans-serif; font-size: 12px; font-weight: normal;}").append(".smallTxt {font-size: 11px;font-family: arial, verdana helvetica;color: #333333;}")
                .append(".grayTxt {font-size: 11px;font-family: arial, verdana, helvetica;color: #333333;}")
                .append("</style>");
        styleTag = buffer.toString();
    }

    /**
     * Lazy creation: the first call runs the constructor and later calls return the cached
     * instance.
     */
    public static DownloadRequestUtil getInstance() throws Exception {
        if (downloadRequestUtil == null) {
            downloadRequestUtil = new DownloadRequestUtil();
        }
        return downloadRequestUtil;
    }

    /**
     * Create Version Based Download Request.
     *
     * @param versionId
     * @param downloadOption
     * @param queryID
     * @param loginID
     * @param request
     * @return DataObject
     * @throws Exception
     */
    public DataObject createVersionBasedDownloadRequest(Long versionId, String downloadOption, Long queryID, Long loginID, HttpServletRequest request) throws Exception {
        logger.log(Level.FINEST, "Version based download request creation.");
        // The parent row and both child rows go into one DataObject so that a single
        // persistence.add inserts them together.
        DataObject dobj = new WritableDataObject();
        // addApprovalRequestRow only adds the parent row to dobj; the value it returns is read
        // from the unsaved row and serves as the link that the child rows store in REQUEST_ID.
        Object requestID = addApprovalRequestRow(VERSION_DOWNLOAD, loginID, dobj);

        //NCMVersionDownload Info
        Row versionRQ = new Row("NCMVersionDownloadRQ");
        versionRQ.set("REQUEST_ID", requestID);
        versionRQ.set("VERSION_ID", versionId);
        versionRQ.set("DOWNLOAD_AS", downloadOption);
        dobj.addRow(versionRQ);

        //NCMApprovalDevicesRQ info
        Row devicesRQ = new Row("NCMApprovalDevicesRQ");
        devicesRQ.set("REQUEST_ID", requestID);
        devicesRQ.set("QUERY_ID", queryID);
        dobj.addRow(devicesRQ);

        // The returned DataObject replaces the local one because the stored REQUEST_ID is read
        // back from it below, not from the requestID variable.
        dobj = persistence.add(dobj);

        logger.log(Level.FINEST, "Version based download request created successfully.");

        //Send email alert for the created approval request.
        HashMap map = new HashMap();
        // Reading from the persisted object gives the id as stored, which the email link and the
        // approver's page use.
        map.put("REQUEST_ID", dobj.getFirstValue("NCMApprovalRequest", "REQUEST_ID"));
        map.put("REQUEST_TYPE", VERSION_DOWNLOAD);
        map.put("VERSION_ID", versionId);
        map.put("LOGIN_ID", loginID);
        map.put("DOWNLOAD_AS", downloadOption);
        map.put("QUERY_ID", queryID);
        // Email is sent only after persistence succeeds; if sending throws, the request rows are
        // already saved and the exception still reaches the caller.
        sendEmailNotifications(map);

        logger.log(Level.FINEST, "Version based download request email notifications sent successfully.");
        return dobj;
    }

    /**
     * Create Label Based Download Request.
     *
     * @param labelName
     * @param queryID
     * @param loginID
     * @param request
     * @return DataObject
     * @throws Exception
     */
    public DataObject createLabelBasedDownloadRequest(String labelName, Long queryID, Long loginID, HttpServletRequest request) throws Exception {
        logger.log(Level.FINEST, "Label based download request creation.");
        DataObject dobj = new WritableDataObject();
        // Same parent-then-children pattern as the version request, with the label recorded by id
        // rather than by name.
        Object requestID = addApprovalRequestRow(LABEL_DOWNLOAD, loginID, dobj);

        //NCMLabelDownload Info
        Row labelRQ = new Row("NCMLabelDownloadRQ");
        labelRQ.set("REQUEST_ID", requestID);
        // The name is resolved to an id at creation time, while the email below shows the name as
        // passed in; at approval the id is turned back into a name through getLabelName.
        labelRQ.set("LABEL_ID", getLabelID(labelName));
        dobj.addRow(labelRQ);

        //NCMApprovalDevicesRQ Info
        Row devicesRQ = new Row("NCMApprovalDevicesRQ");
        devicesRQ.set("REQUEST_ID", requestID);
        devicesRQ.set("QUERY_ID", queryID);
        dobj.addRow(devicesRQ);

        dobj = persistence.add(dobj);

        logger.log(Level.FINEST, "Label based download request created successfully.");

        //Send email alert for the created approval request.
        HashMap map = new HashMap();
        map.put("REQUEST_ID", dobj.getFirstValue("NCMApprovalRequest", "REQUEST_ID"));
        map.put("REQUEST_TYPE", LABEL_DOWNLOAD);
        // The name, rather than the id, is what the label branch of sendEmailNotifications prints
        // in the Label Name row.
        map.put("LABEL_NAME", labelName);
        map.put("LOGIN_ID", loginID);
        map.put("QUERY_ID", queryID);
        sendEmailNotifications(map);

        logger.log(Level.FINEST, "Label based download request email notifications sent successfully.");
        return dobj;
    }

    /**
     * Create Draft Based Download Request.
     *
     * @param draftId
     * @param downloadOption
     * @param queryID
     * @param loginID
     * @param request
     * @return DataObject
     * @throws Exception
     */
    public DataObject createDraftBasedDownloadRequest(Integer draftId, String downloadOption, Long queryID, Long loginID, HttpServletRequest request) throws Exception {
        logger.log(Level.FINEST, "Draft based download request creation.");
        DataObject dobj = new WritableDataObject();
        // Draft ids are Integer, unlike the Long version ids, and getTaskInputDO casts DRAFT_ID
        // back to Integer when the request is approved.
        Object requestID = addApprovalRequestRow(DRAFT_DOWNLOAD, loginID, dobj);

        //NCMDraftDownload Info
        Row draftRQ = new Row("NCMDraftDownloadRQ");
        draftRQ.set("REQUEST_ID", requestID);
        draftRQ.set("DRAFT_ID", draftId);
        draftRQ.set("DOWNLOAD_AS", downloadOption);
        dobj.addRow(draftRQ);

        //NCMApprovalDevicesRQ Info
        Row devicesRQ = new Row("NCMApprovalDevicesRQ");
        devicesRQ.set("REQUEST_ID", requestID);
        devicesRQ.set("QUERY_ID", queryID);
        dobj.addRow(devicesRQ);

        dobj = persistence.add(dobj);

        logger.log(Level.FINEST, "Draft based download request created successfully.");

        //Send email alert for the created approval request.
        HashMap map = new HashMap();
        map.put("REQUEST_ID", dobj.getFirstValue("NCMApprovalRequest", "REQUEST_ID"));
        map.put("REQUEST_TYPE", DRAFT_DOWNLOAD);
        map.put("DRAFT_ID", draftId);
        map.put("LOGIN_ID", loginID);
        map.put("DOWNLOAD_AS", downloadOption);
        map.put("QUERY_ID", queryID);
        sendEmailNotifications(map);

        logger.log(Level.FINEST, "Draft based download request email notifications sent successfully.");
        return dobj;
    }

    /**
     * Create Config Content based Download Request.
     *
     * @param templateName
     * @param configContent
     * @param downloadOption
     * @param queryID
     * @param loginID
     * @param backupEnabled
     * @param request
     * @return DataObject
     * @throws Exception
     */
    public DataObject createConfigBasedDownloadRequest(String templateName, String configContent, String downloadOption, Long queryID, Long loginID, boolean backupEnabled, HttpServletRequest request) throws Exception {
        logger.log(Level.FINEST, "Config content based download request creation.");
        //Approval request info
        DataObject dobj = new WritableDataObject();
        // The config content is stored with the request, so the approver later schedules exactly
        // the text submitted here.
        Object requestID = addApprovalRequestRow(CONFIG_DOWNLOAD, loginID, dobj);

        //Config info
        InputStream configContentStream = new ByteArrayInputStream(configContent.getBytes());
        Row configRQ = new Row("NCMConfigDownloadRQ");
        configRQ.set("REQUEST_ID", requestID);
        configRQ.set("CONFIG_CONTENTS", configContentStream);
        configRQ.set("DOWNLOAD_AS", downloadOption);
        configRQ.set("TEMPLATE_NAME", templateName);
        // Boxed because Row.set takes an object value.
        configRQ.set("BACKUP_ENABLED", new Boolean(backupEnabled));
        dobj.addRow(configRQ);

        //NCMApprovalDevicesRQ Info
        Row devicesRQ = new Row("NCMApprovalDevicesRQ");
        devicesRQ.set("REQUEST_ID", requestID);
        devicesRQ.set("QUERY_ID", queryID);
        dobj.addRow(devicesRQ);

        dobj = persistence.add(dobj);

        logger.log(Level.FINEST, "Config content based download request created successfully.");

        //Send email alert for the created approval request.
        HashMap map = new HashMap();
        // This map carries no template name or content, so the CONFIG_DOWNLOAD email shows only
        // the upload option and devices.
        map.put("REQUEST_ID", dobj.getFirstValue("NCMApprovalRequest", "REQUEST_ID"));
        map.put("REQUEST_TYPE", CONFIG_DOWNLOAD);
        map.put("LOGIN_ID", loginID);
        map.put("DOWNLOAD_AS", downloadOption);
        map.put("QUERY_ID", queryID);
        sendEmailNotifications(map);

        logger.log(Level.FINEST, "Config content based download request email notifications sent successfully.");
        return dobj;
    }

    /**
     * Create Download (Custom Template) Scheduling Request.
     *
     * @param scheduleID
     * @param loginID
     * @param operationPerformed
     * @param request
     * @return DataObject
     * @throws Exception
     */
    public DataObject createDownloadScheduleRequest(Long scheduleID, Long loginID, String operationPerformed, HttpServletRequest request) throws Exception {
        logger.log(Level.FINEST, "Download schedule request creation.");
        HashMap map = new HashMap();
        DataObject dobj = null;

        // A null operationPerformed throws here; for example, a value that contains MODIFIED takes
        // this branch, while any other value creates a new request.
        if (operationPerformed.contains(MODIFIED)) {
            //If the schedule requested for modification then update schedule DO, re-save it or else create the request.
            Timestamp ts = new Timestamp(new Date().getTime());
            SelectQuery sq = new SelectQueryImpl(new Table("NCMDownloadScheduleRQ"));
            sq.addSelectColumn(new Column("NCMDownloadScheduleRQ", "*"));
            Criteria criteria = new Criteria(new Column("NCMDownloadScheduleRQ", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            sq.setCriteria(criteria);

            // Looks for a request that is still pending for this schedule; approval or rejection
            // deletes such rows, so a match means the earlier change is still unreviewed.
            dobj = persistence.get(sq);
            String loginName = ncmUserMgmtUtil.getLoginName(loginID);

            // When a pending request exists, only its first row is updated and re-saved, so the
            // approver keeps one request per schedule instead of a new one for each edit.
            if (dobj.containsTable("NCMDownloadScheduleRQ")) {
                //If there exists a request for the same schedule then update the DO and re-save it.
                Row schRQ = dobj.getFirstRow("NCMDownloadScheduleRQ");
                schRQ.set("OPERATION_PERFORMED", operationPerformed);
                schRQ.set("LAST_MODIFIED_BY", loginName);
                schRQ.set("LAST_MODIFIED_TIME", ts);
                dobj.updateRow(schRQ);
                // update keeps the existing REQUEST_ID, so the link in the new email points to the
                // request the approver already has.
                dobj = persistence.update(dobj);

                logger.log(Level.FINEST, "Existing download schedule request updated successfully.");
            } else {
                //Get the original created loginID of schedule.
                Row schRow = new Row("NCMSchedule");
                schRow.set("SCHEDULE_ID", scheduleID);
                DataObject schDO = persistence.get("NCMSchedule", schRow);
                // findRow picks the row matching SCHEDULE_ID out of the fetched NCMSchedule data,
                // and its LOGIN_ID becomes the request owner.
                schRow = schDO.findRow(schRow);
                Long schCreatedLoginID = (Long) schRow.get("LOGIN_ID");

                dobj = new WritableDataObject();
                Object requestID = addApprovalRequestRow(DOWNLOAD_SCHEDULE, schCreatedLoginID, dobj);

                Row schRQ = new Row("NCMDownloadScheduleRQ");
                schRQ.set("REQUEST_ID", requestID);
                schRQ.set("SCHEDULE_ID", scheduleID);
                schRQ.set("OPERATION_PERFORMED", operationPerformed);
                schRQ.set("LAST_MODIFIED_BY", loginName);
                schRQ.set("LAST_MODIFIED_TIME", ts);
                dobj.addRow(schRQ);
                dobj = persistence.add(dobj);
                logger.log(Level.FINEST, "Request for existing download schedule created successfully.");
            }
            //For sending the email notification message.
            map.put("LAST_MODIFIED_BY", loginName);
            map.put("LAST_MODIFIED_TIME", ts);

        } else {
            // A new schedule's request is owned by the acting user and has no LAST_MODIFIED
            // columns set.
            dobj = new WritableDataObject();
            Object requestID = addApprovalRequestRow(DOWNLOAD_SCHEDULE, loginID, dobj);

            Row schRQ = new Row("NCMDownloadScheduleRQ");
            schRQ.set("REQUEST_ID", requestID);
            schRQ.set("SCHEDULE_ID", scheduleID);
            schRQ.set("OPERATION_PERFORMED", operationPerformed);
            dobj.addRow(schRQ);

            dobj = persistence.add(dobj);

            logger.log(Level.FINEST, "New download schedule request created successfully.");
        }
        //Get the login name of the user who created the schedule.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMSchedule"));
        sq.addSelectColumn(new Column("NCMSchedule", "*"));
        sq.addSelectColumn(new Column("AaaLogin", "*"));
        Join join = new Join("NCMSchedule", "AaaLogin",
                new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        Criteria criteria = new Criteria(new Column("NCMSchedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        DataObject ncmSchDO = persistence.get(sq);
        Row ncmSchRow = ncmSchDO.getFirstRow("AaaLogin");
        String scheduleCreatedBy = (String) ncmSchRow.get("NAME");

        //Send email alert for the created approval request.
        map.put("REQUEST_ID", dobj.getFirstValue("NCMDownloadScheduleRQ", "REQUEST_ID"));
        map.put("REQUEST_TYPE", DOWNLOAD_SCHEDULE);
        // LOGIN_ID is the acting user even when the request belongs to the creator, so the email
        // goes to that user's approvers and names that user as requester.
        map.put("LOGIN_ID", loginID);
        map.put("OPERATION_PERFORMED", operationPerformed);
        map.put("SCHEDULE_NAME", NCMServerUtil.getScheduleName(scheduleID));
        map.put("CREATED_BY", scheduleCreatedBy);
        // A request attribute, expected as a Boolean; when absent or false the email reports
        // "Schedule modified" instead of "Custom Template modified".
        map.put("CUSTOM_TEMPLATE_MODIFIED", request.getAttribute("CUSTOM_TEMPLATE_MODIFIED"));
        sendEmailNotifications(map);
        logger.log(Level.FINEST, "Download schedule request email notifications sent successfully.");

        return dobj;
    }

    /**
     * Add the selected resource information into SelectQuery persistence.
     *
     * @param resourceIds
     * @return SelectQuery ID
     * @throws Exception
     */
    public Long addSelectQueryForResourceIds(long[] resourceIds) throws Exception {
        // Persists a resource query restricted to the given ids and returns its QUERYID, which
        // callers pass to the create methods as queryID; getDevicesListForEmail later reloads it
        // by that id.
        DataObject dobj = new WritableDataObject();

        SelectQuery sq = ncmUserMgmtUtil.getResourceSelectQuery();
        Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceIds, QueryConstants.IN);
        sq.setCriteria(criteria);

        // addSelectQueryIntoDO turns the query into rows in dobj, so saving dobj stores the query
        // itself rather than its result.
        QueryUtil.addSelectQueryIntoDO(sq, dobj);
        dobj = persistence.add(dobj);
        Long sqID = (Long) dobj.getFirstValue("SelectQuery", "QUERYID");
        return sqID;
    }

    /**
     * Add the request information into NCMApprovalRequest table.
     *
     * @param requestType
     * @param loginID
     * @param dobj
     * @return the generated RequestID
     * @throws Exception
     */
    public Object addApprovalRequestRow(String requestType, Long loginID, DataObject dobj) throws Exception {
        // Only adds the row to the caller's DataObject; nothing is stored until the caller
        // persists that object, and ANNOTATION is left unset.
        Row row = new Row("NCMApprovalRequest");
        row.set("LOGIN_ID", loginID);
        row.set("CREATED_TIME", new Timestamp(new Date().getTime()));
        row.set("REQUEST_TYPE", requestType);
        dobj.addRow(row);
        // Read before persisting so the caller can put the same value into child rows; callers
        // take the stored id from the DataObject that persistence.add returns.
        Object requestID = row.get("REQUEST_ID");
        return requestID;
    }

    /**
     * Return LabelId based on the Label name.
     *
     * @param labelName
     * @return Integer
     * @throws Exception
     */
    private Integer getLabelID(String labelName) throws Exception {
        // Returns the LABEL_ID of the first label whose name equals labelName exactly.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMLabel"));
        sq.addSelectColumn(new Column("NCMLabel", "*"));
        Criteria criteria = new Criteria(new Column("NCMLabel", "LABEL_NAME"), labelName, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        DataObject dobj = persistence.get(sq);
        return (Integer) dobj.getFirstValue("NCMLabel", "LABEL_ID");
    }

    /**
     * To check the custom template based scheduling is waiting for approval or not.
     *
     * @param schIds
     * @return boolean
     * @throws Exception
     */
    public boolean isWaitingForApproval_Schedule(long[] schIds) throws Exception {
        // True when at least one of the given schedule ids has a pending NCMDownloadScheduleRQ
        // row, because containsTable reports whether the query returned any rows for that table.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDownloadScheduleRQ"));
        sq.addSelectColumn(new Column("NCMDownloadScheduleRQ", "*"));
        Criteria criteria = new Criteria(new Column("NCMDownloadScheduleRQ", "SCHEDULE_ID"), schIds, QueryConstants.IN);
        sq.setCriteria(criteria);
        DataObject dobj = persistence.get(sq);
        return dobj.containsTable("NCMDownloadScheduleRQ");
    }

    /**
     * Performing actions for the Download Approval request.
     * The appropriate function will be called according to the request type for performing the action further.
     *
     * @param requestID
     * @param adminLoginID
     * @param status
     * @param comment
     * @param request
     * @return DataObject
     * @throws Exception
     */
    public DataObject performActionForApprovalRequest(Long requestID, Long adminLoginID, String status, String comment, HttpServletRequest request) throws Exception {
        logger.log(Level.FINEST, "RequestID={0}, ApproverLoginID={1}, Status={2}, Comment={3}", new Object[]{requestID, adminLoginID, status, comment});
        //Getting the complete Do information for the request id
        DataObject requestDO = getCompleteRequestDO(requestID);
        Row requestRow = requestDO.getFirstRow("NCMApprovalRequest");

        // Names are resolved now and stored as text in the audit row, because the request rows
        // they come from are deleted further down.
        String approvedLoginName = ncmUserMgmtUtil.getLoginName(adminLoginID);
        Long requestedLoginID = (Long) requestRow.get("LOGIN_ID");
        String requestedLoginName = ncmUserMgmtUtil.getLoginName(requestedLoginID);
        Object createdTime = requestRow.get("CREATED_TIME");
        String requestComment = (String) requestRow.get("ANNOTATION");
        String requestType = (String) requestRow.get("REQUEST_TYPE");
        logger.log(Level.FINEST, "Complete Request DO {0}", requestDO);

        DataObject dobj = new WritableDataObject();
        // The audit row copies the request's details and the decision into a separate table keyed
        // by REQUEST_ID, so getAuditDO still finds them after the request is deleted.
        Row auditRow = new Row("NCMApprovalRequestAudit");
        auditRow.set("REQUESTED_USER", requestedLoginName);
        auditRow.set("APPROVED_USER", approvedLoginName);
        auditRow.set("APPROVED_TIME", new Timestamp(new Date().getTime()));
        auditRow.set("REQUEST_ANNOTATION", requestComment);
        auditRow.set("CREATED_TIME", createdTime);
        auditRow.set("STATUS", status);
        auditRow.set("REQUEST_TYPE", requestType);
        auditRow.set("REQUEST_ID", requestID);
        // A blank or whitespace-only comment leaves APPROVAL_ANNOTATION unset; a null comment
        // throws at trim.
        if (comment.trim().length() > 0) {
            auditRow.set("APPROVAL_ANNOTATION", comment);
        }
        dobj.addRow(auditRow);

        boolean successfullExecution = true;
        /*
         * Differentiate the execution based on the request 'type' of the corresponding requestID.
         * Delete the request information from persistence once the dependent operations are performed.
         */
        boolean isRequestDeleted = false;
        // Approval of a direct upload type only schedules the upload; approval of
        // DOWNLOAD_SCHEDULE enables the existing schedule instead.
        if (status.equals(APPROVED)) {
            if (requestType.equals(VERSION_DOWNLOAD) || requestType.equals(DRAFT_DOWNLOAD) || requestType.equals(LABEL_DOWNLOAD) || requestType.equals(CONFIG_DOWNLOAD)) {
                // A schedule is created here only when SCHEDULE_TYPE is absent or "Now"; with any
                // other value no schedule is created in this method, yet the request is still
                // audited and deleted.
                if ((request.getParameter("SCHEDULE_TYPE") == null) || request.getParameter("SCHEDULE_TYPE").equals("Now")) {
                    logger.log(Level.FINEST, "Download type approval. Creating schedules.......");
                    DataObject taskInput = getTaskInputDO(requestType, requestDO);
                    // The run time is one minute ahead: if currentTimeMillis is 1,000,000,
                    // timeValue is 1,060,000 and the name becomes VERSION_DOWNLOAD_ followed by
                    // the requester's login name, an underscore and 1060000.
                    long timeValue = System.currentTimeMillis() + 60000;
                    String schName = requestType + "_" + requestedLoginName + "_" + timeValue;
                    // Every direct upload request has an NCMApprovalDevicesRQ row, whose QUERY_ID
                    // names the stored device query that the schedule targets.
                    Row devicesRQ = requestDO.getFirstRow("NCMApprovalDevicesRQ");
                    Long queryID = (Long) devicesRQ.get("QUERY_ID");
                    // requestedLoginID is passed so the schedule belongs to the requester, and the
                    // approver's comment goes along with the schedule name.
                    ncmScheduleDownload.createApprovedDownloadSchedule(schName, comment, taskInput, queryID, timeValue, requestedLoginID);
                    logger.log(Level.FINEST, "Download type approval. Created schedules successfully.");
                }
            } else if (requestType.equals(DOWNLOAD_SCHEDULE)) {
                logger.log(Level.FINEST, "Schedule based Download approval. Enabling schedule.......");
                // The request is deleted before the schedule is enabled, and isRequestDeleted
                // stops the shared delete below from running again.
                deleteRequestInfo(requestID);
                isRequestDeleted = true;
                Row rqRow = requestDO.getFirstRow("NCMDownloadScheduleRQ");
                Long schId = (Long) rqRow.get("SCHEDULE_ID");
                ScheduleUtils.updateScheduleStatus(new long[]{schId}, "ENABLED");
                logger.log(Level.FINEST, "Schedule based Download approval. Successfully enabled schedule.");
            }
        } else {
            // Rejecting a scheduled upload deletes the schedule itself; rejecting a direct upload
            // only removes the request below.
            if (requestType.equals(DOWNLOAD_SCHEDULE)) {
                logger.log(Level.FINEST, "Schedule based Download rejection. Deleting schedule....");
                Row rqRow = requestDO.getFirstRow("NCMDownloadScheduleRQ");
                Long schId = (Long) rqRow.get("SCHEDULE_ID");
                ScheduleUtils.deleteSchedules(new long[]{schId});
                logger.log(Level.FINEST, "Schedule based Download rejection. Successfully deleted schedule.");
            }
        }

        // Every path except schedule approval reaches this delete, so each decided request is
        // removed once.
        if (!isRequestDeleted) {
            //Delete the request info
            deleteRequestInfo(requestID);
        }

        // The audit row is stored after the request is removed, and the saved object is both
        // returned and passed to the email.
        dobj = persistence.add(dobj);
        //Send email notification to the requester about the corresponding action performed by the admin
        HashMap map = new HashMap();
        map.put("REQUEST_ID", requestID);
        map.put("REQUESTED_LOGIN_ID", requestedLoginID);
        // The email reads its details from the saved audit row rather than from the deleted
        // request.
        map.put("AUDIT_DO", dobj);
        sendApprovedEmailNotificationToUser(map);
        return dobj;
    }

    /**
     * Retrieve the task input according to the request id and the type.
     *
     * @param requestType
     * @param requestDO
     * @return DataObject
     * @throws Exception
     */
    private DataObject getTaskInputDO(String requestType, DataObject requestDO) throws Exception {
        // Returns null for DOWNLOAD_SCHEDULE or any unknown type; the only caller invokes it for
        // the four direct upload types.
        DataObject taskInput = null;
        if (requestType.equals(VERSION_DOWNLOAD)) {
            Row rqRow = requestDO.getFirstRow("NCMVersionDownloadRQ");
            Long versionId = (Long) rqRow.get("VERSION_ID");
            String downloadOption = (String) rqRow.get("DOWNLOAD_AS");
            taskInput = ncmScheduleDownload.getTaskInputForVersionBasedDownload(versionId, downloadOption);
        } else if (requestType.equals(DRAFT_DOWNLOAD)) {
            Row rqRow = requestDO.getFirstRow("NCMDraftDownloadRQ");
            Integer draftId = (Integer) rqRow.get("DRAFT_ID");
            String downloadOption = (String) rqRow.get("DOWNLOAD_AS");
            taskInput = ncmScheduleDownload.getTaskInputForDraftBasedDownload(draftId, downloadOption);
        } else if (requestType.equals(LABEL_DOWNLOAD)) {
            Row rqRow = requestDO.getFirstRow("NCMLabelDownloadRQ");
            Integer labelId = (Integer) rqRow.get("LABEL_ID");
            // The label name is looked up again from the stored id, so a label renamed since the
            // request was made is used under its current name.
            String labelName = getLabelName(labelId);
            taskInput = ncmScheduleDownload.getTaskInputForLabelBasedDownload(labelName);
        } else if (requestType.equals(CONFIG_DOWNLOAD)) {
            Row rqRow = requestDO.getFirstRow("NCMConfigDownloadRQ");
            // The stored stream is read fully into bytes and decoded with the platform default
            // charset, matching the getBytes call that stored it.
            String contents = new String(VersionUtils.getByteArrayFromStream((InputStream) rqRow.get("CONFIG_CONTENTS")));
            String downloadOption = (String) rqRow.get("DOWNLOAD_AS");
            String templateName = (String) rqRow.get("TEMPLATE_NAME");
            taskInput = ncmScheduleDownload.getTaskInputForConfigtBasedDownload(templateName, contents, downloadOption);
        }
        return taskInput;
    }

    /**
     * Retrieve the DO which allocates the information for the requestID.
     *
     * @param requestID
     * @return DataObject
     * @throws Exception
     */
    public DataObject getCompleteRequestDO(Long requestID) throws Exception {
        // The first list names the parent and every child table; a request has rows in only some
        // of them, since each direct type adds NCMApprovalDevicesRQ plus its own table and a
        // schedule request adds only NCMDownloadScheduleRQ.
        List tableList = new ArrayList();
        tableList.add("NCMApprovalRequest");
        tableList.add("NCMApprovalDevicesRQ");

        tableList.add("NCMVersionDownloadRQ");
        tableList.add("NCMConfigDownloadRQ");
        tableList.add("NCMLabelDownloadRQ");
        tableList.add("NCMDraftDownloadRQ");
        tableList.add("NCMDownloadScheduleRQ");

        // The second list holds every table of the first except NCMApprovalRequest and is passed
        // as the second list argument of persistence.get.
        List omiltTableList = new ArrayList();
        omiltTableList.add("NCMApprovalDevicesRQ");

        omiltTableList.add("NCMVersionDownloadRQ");
        omiltTableList.add("NCMConfigDownloadRQ");
        omiltTableList.add("NCMLabelDownloadRQ");
        omiltTableList.add("NCMDraftDownloadRQ");
        omiltTableList.add("NCMDownloadScheduleRQ");

        // Both lists are read under one criterion on the parent's REQUEST_ID.
        Criteria criteria = new Criteria(new Column("NCMApprovalRequest", "REQUEST_ID"), requestID, QueryConstants.EQUAL);
        DataObject dobj = persistence.get(tableList, omiltTableList, criteria);
        return dobj;
    }

    /**
     * After approve or reject the Approval request perform actions.
     * Delete the request information from persistence.
     *
     * @param requestID
     * @throws Exception
     */
    public void deleteRequestInfo(Long requestID) throws Exception {
        // Deletes by the parent table's REQUEST_ID; every decided request passes through here
        // exactly once in performActionForApprovalRequest.
        Criteria criteria = new Criteria(new Column("NCMApprovalRequest", "REQUEST_ID"), requestID, QueryConstants.EQUAL);
        persistence.delete(criteria);
    }

    /**
     * Return the Label name corresponding to labelId.
     *
     * @param labelId
     * @return String
     * @throws Exception
     */
    public String getLabelName(Integer labelId) throws Exception {
        // Reads LABEL_NAME from the row that getLabelRow finds by primary key.
        Row row = getLabelRow(labelId);
        return (String) row.get("LABEL_NAME");
    }

    /**
     * Returns the Label Row corresponding to labelId.
     *
     * @param labelId
     * @return Row
     * @throws Exception
     */
    public Row getLabelRow(Integer labelId) throws Exception {
        // A row holding only LABEL_ID serves as the key both to fetch the label and to find its
        // row in the result.
        Row row = new Row("NCMLabel");
        row.set("LABEL_ID", labelId);
        DataObject dobj = persistence.get("NCMLabel", row);
        row = dobj.findRow(row);
        return row;
    }

    /**
     * Send email notification if a request insertion is done in NCM4J.
     * The email notification will be sent to the designated approval users for the requested user ID and email Id corresponding to the requested user ID.
     */
    public void sendEmailNotifications(HashMap map) throws Exception {
        // Builds one HTML email per new request, addressed to the user's approvers with the
        // requester copied, and sends it asynchronously.
        String fromAddress = NCMClientUtil.getInstance().getDefaultFromAddress();
        Long loginID = (Long) map.get("LOGIN_ID");
        Long requestID = (Long) map.get("REQUEST_ID");
        // Approvers come from NCMApprovalUsers for this operator login; a user with no approvers
        // gets an empty To list.
        ArrayList toAddress = getApprovalAllowedEmailAddresses(loginID);
        // The requester is copied only when a contact email exists; getEmailAddress returns null
        // otherwise.
        String userEmailAddress = getEmailAddress(loginID);
        String loginName = ncmUserMgmtUtil.getLoginName(loginID);
        // FROM_EMAIL and IS_ADMIN_PAGE are added only to this approver link; the requester's link
        // in sendApprovedEmailNotificationToUser carries just REQUEST_ID.
        String requestLink = getClientURL() + "NCMPendingApprovalRequestMenuItem.ma?REQUEST_ID=" + requestID + "&FROM_EMAIL=true&IS_ADMIN_PAGE=true";

        ArrayList ccAddress = new ArrayList();
        if (userEmailAddress != null) {
            ccAddress.add(userEmailAddress);
        }

        StringBuffer message = new StringBuffer();
        String brandName = NCMMessageUtil.getInstance().getBrandName();
        String productName = NCMMessageUtil.getInstance().getProductName();
        // The page opens with the brand and product header, and each branch below appends its own
        // table rows before the shared footer.
        message.append("<html><head>").append(styleTag).append("</head>").append("<body leftmargin='0' topmargin='0' marginheight='0' marginwidth='0'><br><table width='95%' border='0' align='center' cellpadding='0' cellspacing='0' class='plainTable'><tr><td class='brand_Line' valign='top'> <span class='me_Txt'>" + brandName + "</span><br><span class='dx_Txt'>" + productName + "</span></td></tr></table><br>")
                .append("<table align=\"center\" cellspacing=\"2\" cellpadding=\"2\" border=\"0\" width=\"95%\" class=\"rptTable\">")
                .append("<tbody>");
        String requestType = (String) map.get("REQUEST_TYPE");
        // For example, a LABEL_DOWNLOAD request gives "Configuration Upload - Requested by "
        // followed by the login name.
        String subject = getRequestTypeValue(requestType) + " - Requested by " + loginName;
        if (requestType.equals(VERSION_DOWNLOAD)) {
            Long versionId = (Long) map.get("VERSION_ID");
            // The stored upload option with " Configuration" appended, shown in the Upload as row.
            String downloadAs = ((String) map.get("DOWNLOAD_AS")) + " Configuration";
            Long queryId = (Long) map.get("QUERY_ID");
            // Device names are limited to the devices this user may see, using the query stored
            // when the request was made.
            String devicesListForEmail = getDevicesListForEmail(queryId, loginID);

            message.append("<tr valign=\"top\" align=\"left\" class=\"rptHdr\">").append("<td valign=\"middle\" colspan=\"2\">" + getRequestTypeValue(requestType) + " - Approval Request Email Alert</td></tr>")
                    .append("<tr>").append("<td width=\"25%\">Requested Operation</td>").append("<td>" + getSourceValue(requestType) + " Upload</td>").append("</tr>")
                    .append("<tr>").append("<td width=\"25%\">Requested By</td>").append("<td>" + escapeHtml(loginName) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>Upload as</td>").append("<td>" + escapeHtml(downloadAs) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>On Device</td>").append("<td>" + escapeHtml(devicesListForEmail) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>View Request</td>").append("<td><a href=\"" + requestLink + "\">Click here to view the request information</td>").append("</tr>");
        } else if (requestType.equals(LABEL_DOWNLOAD)) {
            String labelName = (String) map.get("LABEL_NAME");
            Long queryId = (Long) map.get("QUERY_ID");
            String devicesListForEmail = getDevicesListForEmail(queryId, loginID);

            message.append("<tr valign=\"top\" align=\"left\" class=\"rptHdr\">").append("<td valign=\"middle\" colspan=\"2\">" + getRequestTypeValue(requestType) + " - Approval Request Email Alert</td></tr>")
                    .append("<tr>").append("<td width=\"25%\">Requested Operation</td>").append("<td>" + getSourceValue(requestType) + " Upload</td>").append("</tr>")
                    .append("<tr>").append("<td width=\"25%\">Requested By</td>").append("<td>" + escapeHtml(loginName) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>Label Name</td>").append("<td>" + escapeHtml(labelName) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>On Device</td>").append("<td>" + escapeHtml(devicesListForEmail) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>View Request</td>").append("<td><a href=\"" + requestLink + "\">Click here to view the request information</td>").append("</tr>");
        } else if (requestType.equals(DRAFT_DOWNLOAD)) {
            // Read from the map but not printed; the draft email shows the upload option and
            // devices only.
            Integer draftId = (Integer) map.get("DRAFT_ID");
            String downloadAs = ((String) map.get("DOWNLOAD_AS")) + " Configuration";
            Long queryId = (Long) map.get("QUERY_ID");
            String devicesListForEmail = getDevicesListForEmail(queryId, loginID);

            message.append("<tr valign=\"top\" align=\"left\" class=\"rptHdr\">").append("<td valign=\"middle\" colspan=\"2\">" + getRequestTypeValue(requestType) + " - Approval Request Email Alert</td></tr>")
                    .append("<tr>").append("<td width=\"25%\">Requested Operation</td>").append("<td>" + getSourceValue(requestType) + " Upload</td>").append("</tr>")
                    .append("<tr>").append("<td width=\"25%\">Requested By</td>").append("<td>" + escapeHtml(loginName) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>Upload as</td>").append("<td>" + escapeHtml(downloadAs) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>On Device</td>").append("<td>" + escapeHtml(devicesListForEmail) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>View Request</td>").append("<td><a href=\"" + requestLink + "\">Click here to view the request information</td>").append("</tr>");
        } else if (requestType.equals(CONFIG_DOWNLOAD)) {
            String downloadAs = ((String) map.get("DOWNLOAD_AS")) + " Configuration";
            Long queryId = (Long) map.get("QUERY_ID");
            String devicesListForEmail = getDevicesListForEmail(queryId, loginID);

            message.append("<tr valign=\"top\" align=\"left\" class=\"rptHdr\">").append("<td valign=\"middle\" colspan=\"2\">" + getRequestTypeValue(requestType) + " - Approval Request Email Alert</td></tr>")
                    .append("<tr>").append("<td width=\"25%\">Requested Operation</td>").append("<td>" + getSourceValue(requestType) + " Upload</td>").append("</tr>")
                    .append("<tr>").append("<td width=\"25%\">Requested By</td>").append("<td>" + escapeHtml(loginName) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>Upload as</td>").append("<td>" + escapeHtml(downloadAs) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>On Device</td>").append("<td>" + escapeHtml(devicesListForEmail) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>View Request</td>").append("<td><a href=\"" + requestLink + "\">Click here to view the request information</td>").append("</tr>");
        } else if (requestType.equals(DOWNLOAD_SCHEDULE)) {
            // Schedule emails show the schedule name and creator, not a device list.
            String scheduleName = (String) map.get("SCHEDULE_NAME");
            String operationPerformed = (String) map.get("OPERATION_PERFORMED");
            String createdBy = (String) map.get("CREATED_BY");
            String str = "Scheduled Custom Template Upload";

            // This fixed text is the same value requestTypeMap holds for DOWNLOAD_SCHEDULE, so the
            // subject reads as it would through getRequestTypeValue.
            subject = str + " - Requested by " + loginName;

            message.append("<tr valign=\"top\" align=\"left\" class=\"rptHdr\">").append("<td valign=\"middle\" colspan=\"2\">" + str + " - Approval Request Email Alert</td></tr>")
                    .append("<tr>").append("<td width=\"25%\">Requested By</td>").append("<td>" + escapeHtml(loginName) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>Schedule Name</td>").append("<td>" + escapeHtml(scheduleName) + "</td>").append("</tr>")
                    .append("<tr>").append("<td>Schedule Created By</td>").append("<td>" + escapeHtml(createdBy) + "</td>").append("</tr>");

            // Only the modified path put LAST_MODIFIED_TIME and LAST_MODIFIED_BY into the map, so
            // they are read only here.
            if (operationPerformed.contains(MODIFIED)) {
                Boolean isCTModified = (Boolean) map.get("CUSTOM_TEMPLATE_MODIFIED");
                // For example, a null or FALSE flag prints "Schedule modified", and TRUE prints
                // "Custom Template modified".
                String opr = isCTModified == null || !isCTModified.booleanValue() ? "Schedule modified" : "Custom Template modified";
                Timestamp ts = (Timestamp) map.get("LAST_MODIFIED_TIME");
                // The stored timestamp is formatted through the client utility before it is placed
                // in the table.
                String lastModifiedOn = NCMClientUtil.getInstance().getFormatedDateString(ts.getTime());
                String lastModifiedBy = (String) map.get("LAST_MODIFIED_BY");

                message.append("<tr>").append("<td>Operation Performed</td>").append("<td>" + opr + "</td>").append("</tr>")
                        .append("<tr>").append("<td>Last Modified By</td>").append("<td>" + escapeHtml(lastModifiedBy) + "</td>").append("</tr>")
                        .append("<tr>").append("<td>Last Modified On</td>").append("<td>" + lastModifiedOn + "</td>").append("</tr>");
            } else {
                message.append("<tr>").append("<td>Operation Performed</td>").append("<td>Schedule added</td>").append("</tr>");
            }
            message.append("<tr>").append("<td>View Request</td>").append("<td><a href=\"" + requestLink + "\">Click here to view the request information</td>").append("</tr>");
        }
        // Shared footer with the disclaimer text, which also closes the body and html tags opened
        // at the top.
        message.append("</tbody>").append("</table>").append("<br>").append("<br>").append("<table align='center' border='0' cellpadding='0' cellspacing='0' width='95%'>").append("<tbody>").append("<tr>").append("<td valign='top'>").append("<strong><span class='grayTxt'>Disclaimer</span></strong>").append("<br>").append("<span class='smallTxt'>").append(NCMMessageUtil.getInstance().getDisclaimerMessage()).append("</span></td></tr></tbody></table>").append("</body></html>");

        // The last argument is passed as null; sending is handed off asynchronously after the
        // message text is complete.
        EmailReportUtil.getInstance().sendEmailAsync(fromAddress, toAddress, ccAddress, subject, message.toString(), null);
    }

    /**
     * To send the email notifications according to the approval status for the corresponding requestID.
     *
     * @param map
     * @throws Exception
     */
    public void sendApprovedEmailNotificationToUser(HashMap map) throws Exception {
        // Tells the requester the outcome, using the values already saved in the audit row.
        String fromAddress = NCMClientUtil.getInstance().getDefaultFromAddress();
        Long requestID = (Long) map.get("REQUEST_ID");
        Long requestedLoginID = (Long) map.get("REQUESTED_LOGIN_ID");
        String userEmailAddress = getEmailAddress(requestedLoginID);

        // Unlike the approver email, this link carries only REQUEST_ID.
        String requestLink = getClientURL() + "NCMPendingApprovalRequestMenuItem.ma?REQUEST_ID=" + requestID;

        // Without an email address for the requester, nothing is sent and the method returns
        // normally.
        if (userEmailAddress == null) {
            logger.log(Level.FINEST, "Email ID is not configurated for the user with LoginID=" + requestedLoginID);
            return;
        }

        ArrayList toAddress = new ArrayList();
        toAddress.add(userEmailAddress);

        DataObject auditDO = (DataObject) map.get("AUDIT_DO");
        Row auditRow = auditDO.getFirstRow("NCMApprovalRequestAudit");
        String requestType = (String) auditRow.get("REQUEST_TYPE");
        String requestedBy = (String) auditRow.get("REQUESTED_USER");
        // Both times come from the audit row: CREATED_TIME is copied from the request and
        // APPROVED_TIME is set when the decision is made.
        String createdOn = NCMClientUtil.getInstance().getFormatedDateString(((Timestamp) auditRow.get("CREATED_TIME")).getTime());
        String approvedOn = NCMClientUtil.getInstance().getFormatedDateString(((Timestamp) auditRow.get("APPROVED_TIME")).getTime());
        String approvedBy = (String) auditRow.get("APPROVED_USER");
        String status = (String) auditRow.get("STATUS");
        // Null when the approver left the comment blank, since APPROVAL_ANNOTATION is set only for
        // non-blank comments.
        String comments = (String) auditRow.get("APPROVAL_ANNOTATION");

        StringBuffer message = new StringBuffer();
        String brandName = NCMMessageUtil.getInstance().getBrandName();
        String productName = NCMMessageUtil.getInstance().getProductName();
        message.append("<html><head>").append(styleTag).append("</head>").append("<body leftmargin='0' topmargin='0' marginheight='0' marginwidth='0'><br><table width='95%' border='0' align='center' cellpadding='0' cellspacing='0' class='plainTable'><tr><td class='brand_Line' valign='top'> <span class='me_Txt'>" + brandName + "</span><br><span class='dx_Txt'>" + productName + "</span></td></tr></table><br>")
                .append("<table align=\"center\" cellspacing=\"2\" cellpadding=\"2\" border=\"0\" width=\"95%\" class=\"rptTable\">")
                .append("<tbody>");
        // The status code is swapped for its label, for example APPROVED becomes "Approved", and
        // the label then appears in the subject and the row captions.
        status = (String) displayMap.get(status);
        String subject = getRequestTypeValue(requestType) + " - " + status + " by " + approvedBy;
        message.append("<tr valign=\"top\" align=\"left\" class=\"rptHdr\">").append("<td valign=\"middle\" colspan=\"2\">" + getRequestTypeValue(requestType) + " - Email Alert</td></tr>");
        // Schedule requests skip the Requested Operation row, because their source label would
        // only repeat the header.
        if (!requestType.equals(DOWNLOAD_SCHEDULE)) {
            message.append("<tr>").append("<td width=\"25%\">Requested Operation</td>").append("<td>" + getSourceValue(requestType) + " Upload</td>").append("</tr>");
        }
        message.append("<tr>").append("<td width=\"25%\">Requested By</td>").append("<td>" + escapeHtml(requestedBy) + "</td>").append("</tr>")
                .append("<tr>").append("<td width=\"25%\">Requested On</td>").append("<td>" + createdOn + "</td>").append("</tr>")
                .append("<tr>").append("<td width=\"25%\">" + status + " By</td>").append("<td>" + escapeHtml(approvedBy) + "</td>").append("</tr>")
                .append("<tr>").append("<td width=\"25%\">" + status + " On</td>").append("<td>" + approvedOn + "</td>").append("</tr>")
                .append("<tr>").append("<td width=\"25%\">Comments</td>").append("<td>" + escapeHtml(comments) + "</td>").append("</tr>")
                .append("<tr>").append("<td>View Request</td>").append("<td><a href=\"" + requestLink + "\">Click here to view the request information</td>").append("</tr>");
        message.append("</tbody>").append("</table>").append("<br>").append("<br>").append("<table align='center' border='0' cellpadding='0' cellspacing='0' width='95%'>").append("<tbody>").append("<tr>").append("<td valign='top'>").append("<strong><span class='grayTxt'>Disclaimer</span></strong>").append("<br>").append("<span class='smallTxt'>").append(NCMMessageUtil.getInstance().getDisclaimerMessage()).append("</span></td></tr></tbody></table>").append("</body></html>");
        // No copy recipients, so only the requester receives this message.
        EmailReportUtil.getInstance().sendEmailAsync(fromAddress, toAddress, new ArrayList(), subject, message.toString(), null);
    }

    /**
     * Replaces the five HTML-significant characters and leaves the rest unchanged, and null stays
     * null. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Text that is already
     * escaped is escaped again, so &amp; becomes &amp;amp;.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The initial capacity is the input length; each escaped character adds extra characters
        // beyond that estimate.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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
     * To get the list of email addresses of the approvers designated for the given operator login.
     *
     * @param operatorLoginID
     * @return ArrayList
     * @throws Exception
     */
    public ArrayList getApprovalAllowedEmailAddresses(Long operatorLoginID) throws Exception {
        // Joins login to contact info and to NCMApprovalUsers, where this login appears as
        // APPROVER_LOGIN_ID, filtered to approvers of the given operator.
        ArrayList list = new ArrayList();
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AaaLogin"));

        queryImpl.addSelectColumn(new Column("AaaLogin", "*"));
        queryImpl.addSelectColumn(new Column("AaaContactInfo", "*"));

        queryImpl.addJoin(new Join("AaaLogin", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        queryImpl.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));

        queryImpl.addJoin(new Join("AaaLogin", "NCMApprovalUsers", new String[]{"LOGIN_ID"}, new String[]{"APPROVER_LOGIN_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("NCMApprovalUsers", "OPERATOR_LOGIN_ID"), operatorLoginID, QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);

        DataObject dobj = persistence.get(queryImpl);
        Iterator itr = dobj.getRows("AaaContactInfo");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            // Duplicates are skipped, so two approvers sharing one address produce a single entry.
            if (!list.contains(row.get("EMAILID"))) {
                list.add(row.get("EMAILID"));
            }
        }
        return list;
    }

    /**
     * To get the Email address stored value for the corresponding loginID.
     *
     * @param loginID
     * @return String
     * @throws Exception
     */
    public String getEmailAddress(Long loginID) throws Exception {
        // Follows login to user to contact info; inner joins mean a login with no contact info
        // yields no rows.
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AaaLogin"));
        queryImpl.addSelectColumn(new Column("AaaContactInfo", "*"));
        Join join = new Join("AaaLogin", "AaaUserContactInfo",
                new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join);

        join = new Join("AaaUserContactInfo", "AaaContactInfo",
                new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join);

        Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);

        DataObject dobj = persistence.get(queryImpl);
        // Returns the first contact email found, or null when the login has no contact row.
        if (dobj.containsTable("AaaContactInfo")) {
            return (String) dobj.getFirstValue("AaaContactInfo", "EMAILID");
        }
        return null;
    }

    /**
     * Returns the formatted concatenated list of device names for sending email and displaying in html form.
     *
     * @param queryID
     * @param loginID
     * @return String
     * @throws Exception
     */
    public String getDevicesListForEmail(Long queryID, Long loginID) throws Exception {
        // Reloads the query stored under queryID, narrows it to the devices this login may see,
        // and joins the resource names.
        SelectQuery sq = QueryUtil.getSelectQuery(queryID);

        NCMUserMgmtUtil ncmUserMgmtUtil = DownloadRequestUtil.ncmUserMgmtUtil;
        Criteria userCriteria= NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(loginID);
        // updateCriteria narrows the stored query with the user's device criteria before it runs.
        ReportUtil.getInstance().updateCriteria(sq, userCriteria);

        DataObject dobj = persistence.get(sq);
        String names = "";
        Iterator itr = dobj.getRows("Resources");
        // Each name is followed by ", ", so devices named a and b give "a, b, " and no matching
        // device gives an empty string.
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            names = names + ((String) row.get("RESOURCENAME")) + ", ";
        }
        return names;
    }

    /**
     * Get the formatted form (display) of the different APPROVED & REJECTED status.
     *
     * @param key
     * @return String
     */
    public String getDisplayString(String key) throws Exception {
        // Same lookup as in the requester email; keys other than APPROVED and REJECTED return
        // null.
        return (String) displayMap.get(key);
    }

    /**
     * Typically used for getting the audit details to display for the request_id.
     *
     * @param requestID
     * @return DataObject
     * @throws Exception
     */
    public DataObject getAuditDO(Long requestID) throws Exception {
        // Returns every audit row stored for the request id, which is still readable after the
        // request itself has been deleted.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMApprovalRequestAudit"));
        sq.addSelectColumn(new Column("NCMApprovalRequestAudit", "*"));
        Criteria criteria = new Criteria(new Column("NCMApprovalRequestAudit", "REQUEST_ID"), requestID, QueryConstants.EQUAL);
        sq.setCriteria(criteria);

        DataObject dobj = persistence.get(sq);
        return dobj;
    }

    /**
     * To get the request type to be displayed in Approval request UI page.
     *
     * @param requestType
     * @return String
     * @throws Exception
     */
    public String getRequestTypeValue(String requestType) throws Exception {
        // Returns null for a type not in requestTypeMap.
        return (String) requestTypeMap.get(requestType);
    }

    /**
     * To get the source value for particular request type for display in UI page.
     *
     * @param requestType
     * @return String
     * @throws Exception
     */
    public String getSourceValue(String requestType) throws Exception {
        // Returns null for a type not in sourceMap.
        return (String) sourceMap.get(requestType);
    }

    /**
     * To get the NCM4J Client URL.
     *
     * @return String
     * @throws Exception
     */
    public String getClientPort() {
        // The port read from the client details when the instance was created.
        return connectPort;
    }

    public String getClientURL() throws Exception {
        String serverIP = NCMServerUtil.getServerIPAddress();
        String clientURL = connectProtocol + "://" + serverIP + ":" + connectPort + "/";
        // parseBoolean is true only for "true" in any letter case; an unset property gives false,
        // so the /ncm/ form is the default.
        boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
        if (!isStandAlone) {
            clientURL = connectProtocol + "://" + serverIP + ":" + connectPort + "/ncm/";
        }
        return clientURL;
    }
}
