/*
 * Resolves the logged-in user and their AaaLogin ID from a servlet request, answers role and
 * approval questions, and builds query criteria that limit resource lists and approval-request
 * views to what that user may see. A single lazily created instance loads the Persistence and the
 * cached ReadOnlyPersistence from NCMLookupUtil into static fields, so those fields stay null
 * until getInstance has run once. A user's device scope comes from a stored select query linked to
 * the user or to their device group, and its criteria are laid over the shared resource query from
 * getResourceSelectQuery. Upload request counts are cached per login name in the cache repository
 * together with a list of table names.
 */
package com.adventnet.ncm.util;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMUserMgmtUtil {

    /**
     * Used both as a request parameter name and as a request attribute name by getCreatedLoginID.
     */
    public static final String CREATED_LOGIN_ID = "CREATED_LOGIN_ID";
    private static Logger logger = Logger.getLogger(NCMUserMgmtUtil.class.getName());
    /**
     * Both are assigned by the constructor; the plain persistence serves resource and approval
     * queries, while the cached one serves AaaLogin lookups and device-scope queries.
     */
    private static Persistence persistence = null;
    private static ReadOnlyPersistence cachedPersistence = null;
    private static NCMUserMgmtUtil ncmUserMgmtUtil = null;
    /**
     * Joined with the login name to form a per-user cache key, e.g. user admin gives
     * ncm.uploadrequest.count.for.admin.
     */
    private static final String NCM_UPLOAD_REQUEST_CACHE_KEY = "ncm.uploadrequest.count.for.";

    private NCMUserMgmtUtil() throws Exception {
        persistence = NCMLookupUtil.getInstance().getPersistence();
        cachedPersistence = NCMLookupUtil.getInstance().getCachedPersistence();
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards; if the
     * constructor throws, the field stays null and the next call tries again.
     */
    public static NCMUserMgmtUtil getInstance() throws Exception {
        if (ncmUserMgmtUtil == null) {
            ncmUserMgmtUtil = new NCMUserMgmtUtil();
        }
        return ncmUserMgmtUtil;
    }

    /**
     * Requires an authenticated request, since the name is read from the container's user
     * principal.
     */
    public String getLoginName(HttpServletRequest request) throws Exception {
        String loginName = request.getUserPrincipal().getName();
        return loginName;
    }

    /**
     * Maps the principal's name to LOGIN_ID through the cached lookup; the result is null when no
     * AaaLogin row has that name.
     */
    public Long getLoginID(HttpServletRequest request) throws Exception {
        String loginName = request.getUserPrincipal().getName();
        return getLoginID(loginName);
    }

    /**
     * A request parameter takes precedence over a request attribute of the same name; the
     * parameter is parsed as a decimal long, so a non-numeric value throws NumberFormatException,
     * and when neither is present the result is null.
     */
    public Long getCreatedLoginID(HttpServletRequest request) throws Exception {
        Long createdLoingID = null;
        if (request.getParameter(CREATED_LOGIN_ID) == null) {
            createdLoingID = (Long) request.getAttribute(CREATED_LOGIN_ID);
            if (createdLoingID == null) {
                return null;
            }
        } else {
            createdLoingID = new Long(request.getParameter(CREATED_LOGIN_ID));
        }
        return createdLoingID;
    }

    /**
     * Prefers an ID carried in the request over the logged-in user's own, e.g. a request with
     * CREATED_LOGIN_ID=42 yields 42 whoever is logged in.
     */
    public Long getAnalyzedLoginID(HttpServletRequest request) throws Exception {
        Long loginID = getCreatedLoginID(request);
        if (loginID == null) {
            loginID = getLoginID(request);
        }
        return loginID;
    }

    /**
     * Runs the shared resource query narrowed by the user's device criteria and maps RESOURCEID to
     * RESOURCENAME; the LinkedHashMap keeps the query's RESOURCENAME sort order, and a repeated
     * RESOURCEID collapses into one entry.
     */
    public LinkedHashMap getAvailableResourcesInfoForUser(Long loginID) throws Exception {
        LinkedHashMap map = new LinkedHashMap();
        SelectQuery sq = getResourceSelectQuery();
        Criteria criteria = getDeviceCriteriaForUser(loginID);
        sq.setCriteria(criteria);

        DataObject dobj = persistence.get(sq);
        Row resRow = null;
        Iterator itr = dobj.getRows("Resources");
        while (itr.hasNext()) {
            resRow = (Row) itr.next();
            map.put(resRow.get("RESOURCEID"), resRow.get("RESOURCENAME"));
        }
        logger.log(Level.FINEST, "Assigned devices for the user({0}) is {1}", new Object[]{loginID, map});
        return map;
    }

    /**
     * Adds an equality on RESOURCEID to the same device-scoped query; any row returned means the
     * resource is within the user's scope.
     */
    public boolean isResourceAvailableForUser(Long loginID, Object resourceID) throws Exception {
        SelectQuery sq = getResourceSelectQuery();

        Criteria criteria = getDeviceCriteriaForUser(loginID);

        Criteria resCriteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceID, QueryConstants.EQUAL);

        // AND means the resource must both match the user's stored device query and have the
        // requested ID.
        sq.setCriteria(criteria.and(resCriteria));

        DataObject dobj = persistence.get(sq);
        Row resRow = null;
        Iterator itr = dobj.getRows("Resources");
        if (itr.hasNext()) {
            resRow = (Row) itr.next();
            return true;
        }
        return false;
    }

    /**
     * Builds an equality on the given column against the logged-in user's login ID, e.g. column
     * OWNER matches rows whose OWNER equals that ID; if the user has no AaaLogin row, the value
     * compared is null.
     */
    public Criteria getUserCriteria(String tableName, String columnName, HttpServletRequest request) throws Exception {
        Long loginID = getLoginID(request);
        Criteria criteria = new Criteria(new Column(tableName, columnName), loginID, QueryConstants.EQUAL);
        return criteria;
    }

    /**
     * Reads the user's roles from the role tables and needs approval as soon as one role is
     * Operator or User; a login with no role rows gets false.
     */
    public boolean isDownloadNeedsApproval(Long loginID) throws Exception {
        DataObject dobj = getAaaDO(loginID);
        boolean approvalNeeded = false;
        Iterator itr = dobj.getRows("AaaRole");
        while (itr.hasNext()) {
            String roleName = (String) ((Row) itr.next()).get("NAME");
            if (roleName.equals("Operator") || roleName.equals("User")) {
                approvalNeeded = true;
                break;
            }
        }
        return approvalNeeded;
    }

    public boolean isDownloadAllowed(HttpServletRequest request) throws Exception {
        // Roles here come from the servlet container, not from the AaaRole tables.
        boolean isDownloadAllowed = request.isUserInRole("Administrator") || request.isUserInRole("PowerUser") || request.isUserInRole("Operator");
        return isDownloadAllowed;
    }

    public boolean isDownloadNeedsApproval(HttpServletRequest request) throws Exception {
        // Unlike the loginID overload, this one starts from true and clears it only for
        // Administrator or PowerUser, so any other role, or none, needs approval.
        boolean approvalNeeded = true;
        if (request.isUserInRole("Administrator") || request.isUserInRole("PowerUser")) {
            approvalNeeded = false;
        }
        return approvalNeeded;
    }

    /**
     * Administrators may approve anything; a PowerUser may approve a request of their own or one
     * from an operator linked to them as approver in NCMApprovalUsers; every other role gets
     * false.
     */
    public boolean isApprovalAllowed(HttpServletRequest request, Long requestedOperatorID) throws Exception {
        boolean approvalAllowed = false;
        if (request.isUserInRole("Administrator")) {
            approvalAllowed = true;
        } else if (request.isUserInRole("PowerUser")) {
            String loginName = request.getUserPrincipal().getName();
            // On this path requestedOperatorID must be non-null and the login name must exist in
            // AaaLogin, or the unboxing throws.
            approvalAllowed = (requestedOperatorID.longValue() ==  this.getLoginID(loginName).longValue());
            if (!approvalAllowed) {
                // Joins AaaLogin to NCMApprovalUsers on the approver side and filters on both the
                // operator ID and the approver's name; any matching row grants approval.
                SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
                sq.addSelectColumn(new Column("NCMApprovalUsers", "*"));
                Join join = new Join("AaaLogin", "NCMApprovalUsers", new String[]{"LOGIN_ID"}, new String[]{"APPROVER_LOGIN_ID"}, Join.INNER_JOIN);
                sq.addJoin(join);
                Criteria criteria = new Criteria(new Column("NCMApprovalUsers", "OPERATOR_LOGIN_ID"), requestedOperatorID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
                sq.setCriteria(criteria);
                DataObject dobj = persistence.get(sq);
                approvalAllowed = !dobj.isEmpty();
            }
        }
        return approvalAllowed;
    }

    /**
     * Inner joins across AaaLogin, AaaAccount, AaaAuthorizedRole and AaaRole, so a login without
     * an account or an authorized role yields no AaaRole rows.
     */
    private DataObject getAaaDO(Long loginID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
        sq.addSelectColumn(new Column("AaaRole", "*"));

        Join join = new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        join = new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        join = new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
        sq.setCriteria(criteria);

        DataObject dobj = persistence.get(sq);
        return dobj;
    }

    /**
     * Administrators get null back; anyone else is limited to their own entries plus, for a
     * PowerUser, those of the operators they approve.
     */
    public Criteria getApprovalBasedUserCriteria(ViewContext viewCtx) throws Exception {
        String viewName = viewCtx.getModel().getViewName();
        boolean isPendingRequestView = viewName.equals("PendingRequestListView");
        HttpServletRequest request = viewCtx.getRequest();
        Long loginID = getLoginID(request);
        String loginName = getLoginName(request);
        Criteria criteria = null;
        if (!request.isUserInRole("Administrator")) {
            List loginIDList = new ArrayList();
            List loginNameList = new ArrayList();

            loginIDList.add(loginID);
            loginNameList.add(loginName);

            // The pending view filters on AaaLogin.LOGIN_ID, so IDs are collected; other views
            // filter on NCMApprovalRequestAudit.REQUESTED_USER, so names are collected instead.
            if (isPendingRequestView) {
                if (request.isUserInRole("PowerUser")) {
                    Criteria newCri = new Criteria(new Column("NCMApprovalUsers", "APPROVER_LOGIN_ID"), loginID, QueryConstants.EQUAL);
                    DataObject dobj = persistence.get("NCMApprovalUsers", newCri);
                    // With no matching rows the DataObject lacks the NCMApprovalUsers table, so
                    // the check avoids iterating a table that is not there.
                    if (dobj.containsTable("NCMApprovalUsers")) {
                        Iterator itr = dobj.getRows("NCMApprovalUsers");
                        while (itr.hasNext()) {
                            loginIDList.add(((Row) itr.next()).get("OPERATOR_LOGIN_ID"));
                        }
                    }
                }
                // Example: PowerUser 5 who approves operators 7 and 9 gets LOGIN_ID IN (5, 7, 9);
                // an Operator gets only their own ID.
                criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), (Long[]) loginIDList.toArray(new Long[loginIDList.size()]), QueryConstants.IN);
            } else {
                if (request.isUserInRole("PowerUser")) {
                    // Names are needed here, so the operators' AaaLogin rows are fetched through
                    // an inner join on OPERATOR_LOGIN_ID.
                    SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
                    sq.addSelectColumn(new Column("AaaLogin", "*"));
                    sq.addJoin(new Join("AaaLogin", "NCMApprovalUsers", new String[]{"LOGIN_ID"}, new String[]{"OPERATOR_LOGIN_ID"}, Join.INNER_JOIN));
                    Criteria newCri = new Criteria(new Column("NCMApprovalUsers", "APPROVER_LOGIN_ID"), loginID, QueryConstants.EQUAL);
                    sq.setCriteria(newCri);
                    DataObject dobj = persistence.get(sq);
                    if (dobj.containsTable("AaaLogin")) {
                        Iterator itr = dobj.getRows("AaaLogin");
                        while (itr.hasNext()) {
                            loginNameList.add(((Row) itr.next()).get("NAME"));
                        }
                    }
                }
                criteria = new Criteria(new Column("NCMApprovalRequestAudit", "REQUESTED_USER"), (String[]) loginNameList.toArray(new String[loginNameList.size()]), QueryConstants.IN);
            }
        }
        return criteria;
    }

    public SelectQuery getResourceSelectQuery() throws Exception {
        // The no-argument form sorts by resource name ascending.
        return getResourceSelectQuery(true);
    }

    /**
     * Inner joins keep only resources that have a component, interface, IPv4 address, NCM info,
     * device template, vendor mapping, vendor, NCM state holder and NCMResource row; custom
     * columns and ManagedStateHolder are left-joined and may be absent. Only the Resources,
     * IPv4Address and ManagedStateHolder columns are selected, and callers supply the criteria.
     */
    public SelectQuery getResourceSelectQuery(boolean addSortColumn) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources", "*"));
        sq.addSelectColumn(new Column("IPv4Address", "*"));
        sq.addSelectColumn(new Column("ManagedStateHolder", "*"));
        if (addSortColumn) {
            sq.addSortColumn(new SortColumn("Resources", "RESOURCENAME", true));
        }

        // NETWORKELEMENTID ties each component back to its resource, and the component's own
        // RESOURCEID then keys its interfaces.
        Join join1 = new Join("Resources", "NEComponent", new String[]{"RESOURCEID"}, new String[]{"NETWORKELEMENTID"}, Join.INNER_JOIN);
        sq.addJoin(join1);

        Join join2 = new Join("NEComponent", "NEInterface", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join2);

        Join join3 = new Join("NEInterface", "IPv4Address", new String[]{"NEINTERFACEADDRESSID"}, new String[]{"ADDRESSID"}, Join.INNER_JOIN);
        sq.addJoin(join3);

        Join join4 = new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join4);

        Join join5 = new Join("NCMResourcesInfo", "NCMDeviceTemplate", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN);
        sq.addJoin(join5);

        Join join6 = new Join("NCMDeviceTemplate", "NCMVendorDevice", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN);
        sq.addJoin(join6);

        Join join7 = new Join("NCMVendorDevice", "NCMVendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN);
        sq.addJoin(join7);

        Join join8 = new Join("NCMResourcesInfo", "NCMResourceStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join8);

        Join join9 = new Join("Resources", "NCMResource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join9);

        Join join10 = new Join("Resources", "NCMResourceCustomColumn", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sq.addJoin(join10);

        Join join11 = new Join("Resources", "ManagedStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sq.addJoin(join11);

        return sq;
    }

    // Tables whose changes invalidate the cached upload request counts
    private static ArrayList approvalRequestCacheTableList = new ArrayList();

    static {
        // Filled once at class load, before any count can be cached with this list.
        approvalRequestCacheTableList.add("NCMApprovalRequest");
        approvalRequestCacheTableList.add("NCMApprovalUsers");
        approvalRequestCacheTableList.add("AaaLogin");
        approvalRequestCacheTableList.add("AaaAuthorizedRole");
    }

    public int getUploadRequestCount(boolean isAdminUser, String loginName) throws Exception {
        // The key depends only on the login name, so isAdminUser matters only when the entry is
        // first built; later calls return the stored count until the entry leaves the cache.
        Object cacheObj = CacheManager.getCacheRepository().getFromCache(NCM_UPLOAD_REQUEST_CACHE_KEY + loginName);
        if (cacheObj == null) {
            populateRequestCountIntoCache(isAdminUser, loginName);
            cacheObj = CacheManager.getCacheRepository().getFromCache(NCM_UPLOAD_REQUEST_CACHE_KEY + loginName);
        }
        return ((Integer) cacheObj).intValue();
    }

    /**
     * Administrators count every NCMApprovalRequest row; other users count requests from the
     * operators they approve plus their own requests. A failure is logged, and the count reached
     * so far, possibly 0, is still cached.
     */
    private void populateRequestCountIntoCache(boolean isAdminUser, String loginName) throws Exception {
        int count = 0;
        DataSet ds = null;
        Connection conn = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            if (isAdminUser) {
                SelectQuery sq = new SelectQueryImpl(new Table("NCMApprovalRequest"));
                sq.addSelectColumn(new Column("NCMApprovalRequest", "REQUEST_ID").count());
                ds = relapi.executeQuery(sq, conn);
                // The count query yields one row whose first column holds the count.
                if (ds.next()) {
                    count = ((Integer) ds.getValue(1)).intValue();
                }
            } else {
                // First count: requests whose LOGIN_ID belongs to an operator who lists this user,
                // found by name, as approver.
                SelectQuery sq = new SelectQueryImpl(new Table("NCMApprovalUsers"));
                sq.addSelectColumn(new Column("NCMApprovalRequest", "REQUEST_ID").count());
                sq.addJoin(new Join("NCMApprovalUsers", "AaaLogin", new String[]{"APPROVER_LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("NCMApprovalUsers", "NCMApprovalRequest", new String[]{"OPERATOR_LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
                Criteria newCri = new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
                sq.setCriteria(newCri);
                ds = relapi.executeQuery(sq, conn);
                if (ds.next()) {
                    count = ((Integer) ds.getValue(1)).intValue();
                }
                // Closed here because ds is reused for the second query, and the finally block
                // closes only the last data set.
                NCMServerUtil.closeDataSet(ds);

                // Second count: requests raised by this user, added to the first, e.g. 3 from
                // approved operators plus 2 of their own gives 5.
                sq = new SelectQueryImpl(new Table("NCMApprovalRequest"));
                sq.addSelectColumn(new Column("NCMApprovalRequest", "REQUEST_ID").count());
                sq.addJoin(new Join("NCMApprovalRequest", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));

                newCri = new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
                sq.setCriteria(newCri);
                ds = relapi.executeQuery(sq, conn);
                if (ds.next()) {
                    count = count + ((Integer) ds.getValue(1)).intValue();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in querying for count of NCMAPPROVALREQUEST", e);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        // Stored outside the try, so an entry is written even when a query failed, tied to
        // approvalRequestCacheTableList.
        CacheManager.getCacheRepository().addToCache(NCM_UPLOAD_REQUEST_CACHE_KEY + loginName, new Integer(count), approvalRequestCacheTableList);
    }

    public String getLoginName(Long loginID) throws Exception {
        // Fetches the AaaLogin row by its LOGIN_ID through the cached persistence and returns its
        // NAME.
        Row aaaLoginRow = new Row("AaaLogin");
        aaaLoginRow.set("LOGIN_ID", loginID);

        DataObject dobj = cachedPersistence.get("AaaLogin", aaaLoginRow);
        String loginName = (String) dobj.getFirstValue("AaaLogin", "NAME");
        return loginName;
    }

    public Long getLoginID(String loginName) throws Exception {
        // Returns null when no AaaLogin row has that name; when several match, the first row's
        // LOGIN_ID is returned.
        Criteria loginIdCriteria = new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
        DataObject dobj = cachedPersistence.get("AaaLogin", loginIdCriteria);
        if (dobj.isEmpty()) {
            return null;
        }
        Long loginId = (Long) dobj.getFirstValue("AaaLogin", "LOGIN_ID");
        return loginId;

    }

    /**
     * Loads the user's AaaLogin row with left-joined device and device-group assignments, picks
     * one stored select query ID and returns that query's criteria. A device-group assignment
     * wins, using NCMDeviceGroup.SELECTQUERYID; otherwise NCMUserDevicesInfo.QUERY_ID is used.
     * With several groups, only the first row's query counts.
     */
    public Criteria getDeviceCriteriaForUser(Long loginID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
        sq.addSelectColumn(new Column("AaaLogin", "*"));
        sq.addSelectColumn(new Column("NCMUserDevicesInfo", "*"));
        sq.addSelectColumn(new Column("NCMUserDeviceGroupInfo", "*"));
        sq.addSelectColumn(new Column("NCMDeviceGroup", "*"));

        sq.addJoin(new Join("AaaLogin", "NCMUserDevicesInfo", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("AaaLogin", "NCMUserDeviceGroupInfo", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMUserDeviceGroupInfo", "NCMDeviceGroup", new String[]{"DEVICE_GROUP_ID"}, new String[]{"DEVICE_GROUP_ID"}, Join.LEFT_JOIN));

        Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        DataObject dobj = cachedPersistence.get(sq);

        // Because of the left joins the AaaLogin row comes back even without assignments, while
        // NCMUserDeviceGroupInfo appears in the DataObject only if the user has a group row.
        boolean isDGUsed = dobj.containsTable("NCMUserDeviceGroupInfo");
        Long queryID = null;
        if (isDGUsed) {
            queryID = (Long) dobj.getFirstValue("NCMDeviceGroup", "SELECTQUERYID");
        } else {
            queryID = (Long) dobj.getFirstValue("NCMUserDevicesInfo", "QUERY_ID");
        }

        // QueryUtil rebuilds the saved query from its ID; only its criteria are kept, for callers
        // to lay over the resource query.
        sq = QueryUtil.getSelectQuery(queryID);

        criteria = sq.getCriteria();
        return criteria;
    }

    private boolean hasRole(Long loginID, String roleName) throws Exception {
        // Compares with roleName.equals, so a role row with a null NAME simply does not match.
        Iterator itr = getAaaDO(loginID).getRows("AaaRole");
        while (itr.hasNext()) {
            if (roleName.equals(((Row) itr.next()).get("NAME"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user administers the server (role Administrator). */
    public boolean isAdminServer(Long loginID) throws Exception {
        return hasRole(loginID, "Administrator");
    }

    public boolean isOperator(Long loginID) throws Exception {
        // True when any of the user's roles is Operator, whatever other roles they also hold.
        return hasRole(loginID, "Operator");
    }

    /** Answers the API call with 403 and {isSuccess: false, statusMsg}. */
    public void sendUnauthorizedError(com.adventnet.ncm.api.ApiRequestParams params) throws Exception {
        // The status is set before the body is written, so the 403 goes out with the map.
        params.response.setStatus(javax.servlet.http.HttpServletResponse.SC_FORBIDDEN);
        java.util.HashMap map = new java.util.HashMap();
        map.put("isSuccess", false);
        map.put("statusMsg", com.adventnet.i18n.I18N.getMsg("ncm.AuthorizationRestriction"));
        params.resp.sendMapResponse(params, map);
    }
}
