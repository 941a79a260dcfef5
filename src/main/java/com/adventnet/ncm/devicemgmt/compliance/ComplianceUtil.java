/*
 * Reads compliance policies, rule groups, rules and stored per-device results, and works out which
 * devices each policy applies to. Devices come from direct policy mappings plus the members of
 * mapped device groups, found by running each group's select query, optionally limited to what a
 * user may see. Stored results chain NCMResourcePolicyMap to NCMResourceRGroupMap to
 * NCMResourceRuleMap through their generated ids. ruleResults folds that chain into one pass or
 * fail per device for one rule, and the counting and report filters compare it against a device
 * scope. Small helpers convert between long[], Long[] and comma-separated text and build
 * single-table equality or IN queries.
 */
package com.adventnet.ncm.devicemgmt.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Reads compliance policies, rule groups, rules and their results, and the devices they apply to:
 * a policy applies to the devices mapped to it (NCMPolicyResourceMap) and to the devices of the
 * device groups mapped to it (NCMPolicyDGMap). The results of a check are kept per device and
 * policy (NCMResourcePolicyMap), rule group (NCMResourceRGroupMap) and rule (NCMResourceRuleMap).
 */
public class ComplianceUtil {

    /**
     * Names of the session attributes that keep the search texts of the policy and device group
     * compliance reports the user last viewed, for the exports that follow; absent when not searching.
     */
    public static final String policyReportResourceSearch = "policyReportResourceSearch";
    public static final String policyReportRuleSearch = "policyReportRuleSearch";
    public static final String dgReportPolicySearch = "dgReportPolicySearch";
    public static final String dgReportResourceSearch = "dgReportResourceSearch";
    public static final String dgReportRuleSearch = "dgReportRuleSearch";

    /** The user's search text kept under one of the names above, null when none (or no session). */
    public static String getReportSearch(HttpServletRequest request, String name) {
        // getSession(false) does not create a session, so a request without one yields null.
        HttpSession session = request.getSession(false);
        return session == null ? null : (String) session.getAttribute(name);
    }

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static ComplianceUtil instance;

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized ComplianceUtil getInstance() {
        if (instance == null) {
            instance = new ComplianceUtil();
        }
        return instance;
    }

    /**
     * Looked up again on every call; nothing is cached in this class.
     */
    private Persistence persistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    /**
     * Only a Long[] value becomes an IN criterion; any other value, a Long or a Boolean, is
     * matched with EQUAL, so callers convert long[] with toObjects first.
     */
    private DataObject get(String table, String column, Object value) throws Exception {
        int op = value instanceof Long[] ? QueryConstants.IN : QueryConstants.EQUAL;
        return persistence().get(table, new Criteria(new Column(table, column), value, op));
    }

    /**
     * Boxes each id for use in IN criteria, keeping order and length.
     */
    private static Long[] toObjects(long[] ids) {
        Long[] arr = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            arr[i] = Long.valueOf(ids[i]);
        }
        return arr;
    }

    /**
     * Unboxes in iteration order; for a LinkedHashSet that is first-seen order, and a null element
     * throws NullPointerException on unboxing.
     */
    private static long[] toArray(Iterable<Long> ids) {
        List<Long> list = new ArrayList<Long>();
        for (Long id : ids) {
            list.add(id);
        }
        long[] arr = new long[list.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = list.get(i).longValue();
        }
        return arr;
    }

    /**
     * Example: ids 4 then 9 give "4,9"; no ids give the empty string.
     */
    private static String join(Iterable<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }

    /**
     * Collects the column's values in first-seen order with duplicates dropped; a DataObject
     * without the table gives an empty set.
     */
    private static Set<Long> values(DataObject dobj, String table, String column) throws Exception {
        Set<Long> set = new LinkedHashSet<Long>();
        if (dobj.containsTable(table)) {
            for (Iterator it = dobj.getRows(table); it.hasNext(); ) {
                set.add((Long) ((Row) it.next()).get(column));
            }
        }
        return set;
    }

    /** Every policy. */
    public DataObject getAllAvailablePolicies() throws Exception {
        // A null criteria reads every row of the table.
        return persistence().get("NCMCompliancePolicy", (Criteria) null);
    }

    /** The ids of every rule that is not marked for delete. */
    public ArrayList getAllCompRuleId() throws Exception {
        DataObject dobj = persistence().get("NCMComplianceRule", (Criteria) null);
        ArrayList list = new ArrayList();
        for (Iterator it = dobj.getRows("NCMComplianceRule"); it.hasNext(); ) {
            Row row = (Row) it.next();
            // A null MARKED_FOR_DELETE counts as not marked, because only Boolean.TRUE is
            // excluded.
            if (!Boolean.TRUE.equals(row.get("MARKED_FOR_DELETE"))) {
                list.add(row.get("COMPRULE_ID"));
            }
        }
        return list;
    }

    /** A rule with its criteria. */
    public DataObject getCompRuleData(Long ruleId) throws Exception {
        // Wraps the single id so both forms share one query.
        return getCompRuleData(new long[]{ruleId.longValue()});
    }

    /** Rules with their criteria. */
    public DataObject getCompRuleData(long[] ruleIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMComplianceRule"));
        query.addSelectColumn(new Column("NCMComplianceRule", "*"));
        query.addSelectColumn(new Column("NCMCompRuleCriteria", "*"));
        // A left join, so a rule without criteria rows is still returned.
        query.addJoin(new Join("NCMComplianceRule", "NCMCompRuleCriteria", new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(new Column("NCMComplianceRule", "COMPRULE_ID"), toObjects(ruleIds), QueryConstants.IN));
        return persistence().get(query);
    }

    /** Rule groups with their rules and the rules' criteria. */
    public DataObject getRuleDataForRGs(long[] ruleGroupIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMCompRuleGroup"));
        query.addSelectColumn(new Column("NCMCompRuleGroup", "*"));
        query.addSelectColumn(new Column("NCMRuleGroupToRuleMap", "*"));
        query.addSelectColumn(new Column("NCMComplianceRule", "*"));
        query.addSelectColumn(new Column("NCMCompRuleCriteria", "*"));
        // Each join in this chain is a left join, so a group without rules, or a rule without
        // criteria, still appears.
        query.addJoin(new Join("NCMCompRuleGroup", "NCMRuleGroupToRuleMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMRuleGroupToRuleMap", "NCMComplianceRule", new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMComplianceRule", "NCMCompRuleCriteria", new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), toObjects(ruleGroupIds), QueryConstants.IN));
        return persistence().get(query);
    }

    /** Policies with their rule groups, the groups' rules and the rules' criteria. */
    public DataObject getCompletePolicyData(long[] policyIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
        query.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
        query.addSelectColumn(new Column("NCMPolicyToRuleGrpMap", "*"));
        query.addSelectColumn(new Column("NCMCompRuleGroup", "*"));
        query.addSelectColumn(new Column("NCMRuleGroupToRuleMap", "*"));
        query.addSelectColumn(new Column("NCMComplianceRule", "*"));
        query.addSelectColumn(new Column("NCMCompRuleCriteria", "*"));
        // The left joins run from policy through rule groups and rules down to criteria, so a
        // level with no children still keeps its parent rows.
        query.addJoin(new Join("NCMCompliancePolicy", "NCMPolicyToRuleGrpMap", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMPolicyToRuleGrpMap", "NCMCompRuleGroup", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMCompRuleGroup", "NCMRuleGroupToRuleMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMRuleGroupToRuleMap", "NCMComplianceRule", new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMComplianceRule", "NCMCompRuleCriteria", new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), toObjects(policyIds), QueryConstants.IN));
        return persistence().get(query);
    }

    /** The stored results of the devices: per policy, rule group and rule, and the overall status. */
    public DataObject getExistingComplianceData(long[] resourceIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMResourcesInfo"));
        query.addSelectColumn(new Column("NCMResourcesInfo", "*"));
        query.addSelectColumn(new Column("NCMResourcePolicyMap", "*"));
        query.addSelectColumn(new Column("NCMResourceRGroupMap", "*"));
        query.addSelectColumn(new Column("NCMResourceRuleMap", "*"));
        query.addSelectColumn(new Column("NCMResourceCompStatus", "*"));
        // Results chain device, policy result, rule group result and rule result; the overall
        // status is joined to the device separately, so a device with no results still returns its
        // NCMResourcesInfo row.
        query.addJoin(new Join("NCMResourcesInfo", "NCMResourcePolicyMap", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMResourcePolicyMap", "NCMResourceRGroupMap", new String[]{"RESOURCE_POLICY_ID"}, new String[]{"RESOURCE_POLICY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMResourceRGroupMap", "NCMResourceRuleMap", new String[]{"RESOURCE_RULEGROUP_ID"}, new String[]{"RESOURCE_RULEGROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMResourcesInfo", "NCMResourceCompStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), toObjects(resourceIds), QueryConstants.IN));
        return persistence().get(query);
    }

    /**
     * Fills, for each device, the list of the policies that apply to it, directly or through its
     * device groups, and the list of all those policies.
     */
    public void getMappedPolicies(long[] resourceIds, HashMap resPolicyListMap, ArrayList overallPolicyList) throws Exception {
        // Direct mappings are added first; addPolicy drops the duplicate when the same policy also
        // reaches the device through a group.
        DataObject direct = getPoliciesMappedToResources(resourceIds);
        for (Iterator it = direct.getRows("NCMPolicyResourceMap"); it.hasNext(); ) {
            Row row = (Row) it.next();
            addPolicy((Long) row.get("RESOURCEID"), (Long) row.get("COMPPOLICY_ID"), resPolicyListMap, overallPolicyList);
        }
        getPoliciesMappedToDG(resourceIds, resPolicyListMap, overallPolicyList);
    }

    /**
     * Creates the device's list on first use and adds the policy to each list only if absent. For
     * example, device 7 mapped to policy 3 directly and through a group gets [3] once, and 3
     * appears once in overallPolicyList.
     */
    private static void addPolicy(Long resourceId, Long policyId, HashMap resPolicyListMap, ArrayList overallPolicyList) {
        ArrayList list = (ArrayList) resPolicyListMap.get(resourceId);
        if (list == null) {
            list = new ArrayList();
            resPolicyListMap.put(resourceId, list);
        }
        if (!list.contains(policyId)) {
            list.add(policyId);
        }
        if (!overallPolicyList.contains(policyId)) {
            overallPolicyList.add(policyId);
        }
    }

    /** The policies mapped to the device group. */
    public DataObject getPoliciesMappedToDG(Long dgId) throws Exception {
        return get("NCMPolicyDGMap", "DEVICE_GROUP_ID", dgId);
    }

    /**
     * Fills, for each of the devices, the policies that apply to it through the device groups it
     * is in, and the list of all those policies.
     */
    public void getPoliciesMappedToDG(long[] resourceIds, HashMap resPolicyListMap, ArrayList mappedToDGList) throws Exception {
        // Every group mapping is read and filtered by the wanted devices, because membership is
        // only known after running each group's query.
        DataObject dgMap = persistence().get("NCMPolicyDGMap", (Criteria) null);
        Set<Long> wanted = new LinkedHashSet<Long>();
        for (long id : resourceIds) {
            wanted.add(Long.valueOf(id));
        }
        HashMap<Long, List> dgResources = new HashMap<Long, List>();
        for (Iterator it = dgMap.getRows("NCMPolicyDGMap"); it.hasNext(); ) {
            Row row = (Row) it.next();
            Long dgId = (Long) row.get("DEVICE_GROUP_ID");
            // Members are cached per group, so a group mapped to several policies runs its query
            // once. They are read with no user, so every member counts.
            List members = dgResources.get(dgId);
            if (members == null) {
                members = resourcesOfDeviceGroup(dgId, null);
                dgResources.put(dgId, members);
            }
            for (Object member : members) {
                // The set makes the membership test for each group member constant time.
                if (wanted.contains(member)) {
                    addPolicy((Long) member, (Long) row.get("COMPPOLICY_ID"), resPolicyListMap, mappedToDGList);
                }
            }
        }
    }

    /** The direct policy mappings of the devices. */
    public DataObject getPoliciesMappedToResources(long[] resourceIds) throws Exception {
        return get("NCMPolicyResourceMap", "RESOURCEID", toObjects(resourceIds));
    }

    /** The names of the policies mapped to the device group, by policy id as text. */
    public HashMap getPolicyNamesAssociatedToDG(Long dgId) throws Exception {
        // When the group has no policies no policy query is run, and the result is an empty map;
        // keys are ids as text, e.g. "12".
        Set<Long> policyIds = values(getPoliciesMappedToDG(dgId), "NCMPolicyDGMap", "COMPPOLICY_ID");
        HashMap map = new HashMap();
        if (!policyIds.isEmpty()) {
            DataObject policies = get("NCMCompliancePolicy", "COMPPOLICY_ID", policyIds.toArray(new Long[0]));
            for (Iterator it = policies.getRows("NCMCompliancePolicy"); it.hasNext(); ) {
                Row row = (Row) it.next();
                map.put(row.get("COMPPOLICY_ID").toString(), row.get("COMPPOLICY_NAME"));
            }
        }
        return map;
    }

    /** The devices of the device group that the user may see (all of them when loginId is null). */
    public long[] getResourcesForDeviceGroup(Long dgId, Long loginId) throws Exception {
        // The cast assumes the chooser and query results hold Long ids.
        List ids = resourcesOfDeviceGroup(dgId, loginId);
        return toArray((List<Long>) ids);
    }

    /**
     * With a user, the chooser's per-user lookup decides membership; without one, the group's
     * select query runs as stored and every Resources.RESOURCEID it returns is taken.
     */
    private List resourcesOfDeviceGroup(Long dgId, Long loginId) throws Exception {
        DeviceChooserUtil chooser = DeviceChooserUtil.getInstance();
        Long queryId = Long.valueOf(chooser.getDeviceGroupSelectQueryID(dgId));
        if (loginId != null) {
            return chooser.getAssociatedResourceIdsUsingSQForUser(queryId, loginId);
        }
        SelectQuery sq = com.adventnet.ds.query.util.QueryUtil.getSelectQuery(queryId);
        DataObject dobj = persistence().get(sq);
        return new ArrayList(values(dobj, "Resources", "RESOURCEID"));
    }

    /** The devices the policy applies to, directly or through device groups, that the user may see. */
    public long[] getResourcesForPolicy(Long policyId, Long loginId) throws Exception {
        // Direct devices come first, then group members are added; the set keeps each device once.
        Set<Long> ids = values(get("NCMPolicyResourceMap", "COMPPOLICY_ID", policyId), "NCMPolicyResourceMap", "RESOURCEID");
        for (Long dgId : values(get("NCMPolicyDGMap", "COMPPOLICY_ID", policyId), "NCMPolicyDGMap", "DEVICE_GROUP_ID")) {
            ids.addAll(resourcesOfDeviceGroup(dgId, null));
        }
        // The user filter re-queries Resources with the ids plus the user's device criteria; it is
        // skipped with no user, and with no ids, which also avoids an empty IN list.
        if (loginId != null && !ids.isEmpty()) {
            Criteria cri = new Criteria(new Column("Resources", "RESOURCEID"), ids.toArray(new Long[0]), QueryConstants.IN);
            cri = cri.and(NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(loginId));
            ids = values(persistence().get("Resources", cri), "Resources", "RESOURCEID");
        }
        return toArray(ids);
    }

    /** The rule groups of the policy, as comma separated ids. */
    public String getRuleGrpsForPolicy(Long policyId) throws Exception {
        // Example: groups 3 and 8 mapped to the policy give "3,8".
        return join(values(get("NCMPolicyToRuleGrpMap", "COMPPOLICY_ID", policyId), "NCMPolicyToRuleGrpMap", "COMPRULEGROUP_ID"));
    }

    public String getRuleGrpsForPolicy(long policyId) throws Exception {
        return getRuleGrpsForPolicy(Long.valueOf(policyId));
    }

    /** The rules of the rule group, as comma separated ids. */
    public String getRulesForRuleGroup(Long ruleGroupId) throws Exception {
        return join(values(get("NCMRuleGroupToRuleMap", "COMPRULEGROUP_ID", ruleGroupId), "NCMRuleGroupToRuleMap", "COMPRULE_ID"));
    }

    /** The rules of the rule groups. */
    public long[] getRulesForRuleGroup(long[] ruleGroupIds) throws Exception {
        // Rule ids mapped to several of the groups appear once.
        return toArray(values(get("NCMRuleGroupToRuleMap", "COMPRULEGROUP_ID", toObjects(ruleGroupIds)), "NCMRuleGroupToRuleMap", "COMPRULE_ID"));
    }

    /** The rules of the policy's rule groups. */
    public long[] getRulesForPolicy(Long policyId) throws Exception {
        return getRulesForPolicy(new long[]{policyId.longValue()});
    }

    public long[] getRulesForPolicy(long[] policyIds) throws Exception {
        Set<Long> groups = values(get("NCMPolicyToRuleGrpMap", "COMPPOLICY_ID", toObjects(policyIds)), "NCMPolicyToRuleGrpMap", "COMPRULEGROUP_ID");
        // With no rule groups an empty array is returned without running a query.
        return groups.isEmpty() ? new long[0] : getRulesForRuleGroup(toArray(groups));
    }

    /**
     * The stored result of the rule on each device checked against the policy: device id to
     * Boolean, true when the rule passed.
     */
    private HashMap<Long, Boolean> ruleResults(Long policyId, Long ruleId) throws Exception {
        // Folds the stored rule results for one policy into one value per device. First each
        // RESOURCE_POLICY_ID is mapped to its device, then each RESOURCE_RULEGROUP_ID is mapped to
        // that same device. Finally the rule's rows are read for those group results.
        HashMap<Long, Boolean> results = new HashMap<Long, Boolean>();
        DataObject policyMaps = get("NCMResourcePolicyMap", "COMPPOLICY_ID", policyId);
        HashMap<Long, Long> resourceOfPolicyMap = new HashMap<Long, Long>();
        for (Iterator it = policyMaps.getRows("NCMResourcePolicyMap"); it.hasNext(); ) {
            Row row = (Row) it.next();
            resourceOfPolicyMap.put((Long) row.get("RESOURCE_POLICY_ID"), (Long) row.get("RESOURCEID"));
        }
        // A policy never checked on any device gives an empty map without further queries.
        if (resourceOfPolicyMap.isEmpty()) {
            return results;
        }
        DataObject groupMaps = get("NCMResourceRGroupMap", "RESOURCE_POLICY_ID", resourceOfPolicyMap.keySet().toArray(new Long[0]));
        HashMap<Long, Long> resourceOfGroupMap = new HashMap<Long, Long>();
        for (Iterator it = groupMaps.getRows("NCMResourceRGroupMap"); it.hasNext(); ) {
            Row row = (Row) it.next();
            resourceOfGroupMap.put((Long) row.get("RESOURCE_RULEGROUP_ID"), resourceOfPolicyMap.get(row.get("RESOURCE_POLICY_ID")));
        }
        if (resourceOfGroupMap.isEmpty()) {
            return results;
        }
        // Only rows of this rule are read, under the rule-group results of this policy.
        Criteria cri = new Criteria(new Column("NCMResourceRuleMap", "RESOURCE_RULEGROUP_ID"), resourceOfGroupMap.keySet().toArray(new Long[0]), QueryConstants.IN)
                .and(new Criteria(new Column("NCMResourceRuleMap", "COMPRULE_ID"), ruleId, QueryConstants.EQUAL));
        DataObject ruleMaps = persistence().get("NCMResourceRuleMap", cri);
        for (Iterator it = ruleMaps.getRows("NCMResourceRuleMap"); it.hasNext(); ) {
            Row row = (Row) it.next();
            Long resourceId = resourceOfGroupMap.get(row.get("RESOURCE_RULEGROUP_ID"));
            // Any STATUS other than Boolean.TRUE, including null, counts as a failure.
            boolean passed = Boolean.TRUE.equals(row.get("STATUS"));
            Boolean before = results.get(resourceId);
            // Results are ANDed per device: if device 5 ran the rule in two groups, passing once
            // and failing once, it ends as false.
            results.put(resourceId, Boolean.valueOf(passed && (before == null || before.booleanValue())));
        }
        return results;
    }

    /**
     * With no device group the scope is the policy's devices; with a group it is that group's
     * members, whether or not the group is mapped to the policy.
     */
    private Set<Long> scope(Long policyId, Long loginId, Long dgId) throws Exception {
        long[] ids = dgId == null ? getResourcesForPolicy(policyId, loginId) : getResourcesForDeviceGroup(dgId, loginId);
        Set<Long> set = new LinkedHashSet<Long>();
        for (long id : ids) {
            set.add(Long.valueOf(id));
        }
        return set;
    }

    private int count(Long policyId, Long ruleId, Long loginId, Long dgId, boolean passed) throws Exception {
        Set<Long> scope = scope(policyId, loginId, dgId);
        int count = 0;
        // Devices with no stored result for the rule are counted neither as compliant nor as
        // violated.
        for (java.util.Map.Entry<Long, Boolean> e : ruleResults(policyId, ruleId).entrySet()) {
            if (scope.contains(e.getKey()) && e.getValue().booleanValue() == passed) {
                count++;
            }
        }
        return count;
    }

    /** How many of the devices (of the device group, when given) passed the rule of the policy. */
    public int getCompliantDeviceCountOfRule(Long policyId, Long ruleId, Long loginId, Long dgId) throws Exception {
        return count(policyId, ruleId, loginId, dgId, true);
    }

    public int getCompliantDeviceCountOfRule(long policyId, long ruleId, Long loginId, Long dgId) throws Exception {
        return count(Long.valueOf(policyId), Long.valueOf(ruleId), loginId, dgId, true);
    }

    /** How many of the devices (of the device group, when given) violated the rule of the policy. */
    public int getViolatedDeviceCountOfRule(Long policyId, Long ruleId, Long loginId, Long dgId) throws Exception {
        return count(policyId, ruleId, loginId, dgId, false);
    }

    public int getViolatedDeviceCountOfRule(long policyId, long ruleId, Long loginId, Long dgId) throws Exception {
        return count(Long.valueOf(policyId), Long.valueOf(ruleId), loginId, dgId, false);
    }

    /** How many of the devices the policy applies to were never checked against it. */
    public int getComplianceDataNotAvailCount(Long policyId, Long loginId, Long dgId) throws Exception {
        // Devices in scope minus those with any result row for the policy. Example: scope {1,2,3}
        // with results for {2} gives 2.
        Set<Long> scope = scope(policyId, loginId, dgId);
        scope.removeAll(values(get("NCMResourcePolicyMap", "COMPPOLICY_ID", policyId), "NCMResourcePolicyMap", "RESOURCEID"));
        return scope.size();
    }

    public int getComplianceDataNotAvailCount(long policyId, Long loginId, Long dgId) throws Exception {
        return getComplianceDataNotAvailCount(Long.valueOf(policyId), loginId, dgId);
    }

    /**
     * The devices to show for a report criterion: VIOLATED_RULES_ONLY and COMPLIANT_RULES_ONLY keep
     * the devices that violated or passed the rule, DATA_NOT_AVAIL those never checked against the
     * policy, anything else all of them.
     */
    public long[] getResourcesofReportCriteria(Long policyId, Long ruleId, long[] resourceIds, String reportCriteria) throws Exception {
        // The input order of resourceIds is kept in the result.
        HashMap<Long, Boolean> results = ruleResults(policyId, ruleId);
        Set<Long> checked = values(get("NCMResourcePolicyMap", "COMPPOLICY_ID", policyId), "NCMResourcePolicyMap", "RESOURCEID");
        List<Long> list = new ArrayList<Long>();
        for (long id : resourceIds) {
            Long resourceId = Long.valueOf(id);
            // null means the device has no stored result for this rule, so it is kept by neither
            // the violated nor the compliant filter.
            Boolean passed = results.get(resourceId);
            boolean keep;
            if ("VIOLATED_RULES_ONLY".equals(reportCriteria)) {
                keep = Boolean.FALSE.equals(passed);
            } else if ("COMPLIANT_RULES_ONLY".equals(reportCriteria)) {
                keep = Boolean.TRUE.equals(passed);
            } else if ("DATA_NOT_AVAIL".equals(reportCriteria)) {
                // Uses policy-level result rows, so a device checked against the policy but
                // without this rule is not counted here.
                keep = !checked.contains(resourceId);
            } else {
                keep = true;
            }
            if (keep) {
                list.add(resourceId);
            }
        }
        return toArray(list);
    }

    /** The report criterion stored for the schedule. */
    public DataObject getReportCriteria(Long scheduleId) throws Exception {
        return get("NCMComplianceReportCri", "SCHEDULE_ID", scheduleId);
    }

    /** Stores the report criterion of the schedule. */
    public void updateReportCriteria(Long scheduleId, String reportCriteria) throws Exception {
        DataObject dobj = getReportCriteria(scheduleId);
        // Adds the row when the schedule has none, otherwise changes it; the one update call below
        // writes either case.
        Row row = dobj.containsTable("NCMComplianceReportCri") ? dobj.getFirstRow("NCMComplianceReportCri") : null;
        if (row == null) {
            row = new Row("NCMComplianceReportCri");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("REPORT_CRITERIA", reportCriteria);
            dobj.addRow(row);
        } else {
            row.set("REPORT_CRITERIA", reportCriteria);
            dobj.updateRow(row);
        }
        persistence().update(dobj);
    }

    /**
     * Deletes the rules and rule groups marked for delete once no device result refers to them
     * any more.
     */
    public void markedForDeleteCleanup() throws Exception {
        Persistence persistence = persistence();
        // Rules are cleaned before rule groups; each step runs only on its own marked ids.
        DataObject rules = get("NCMComplianceRule", "MARKED_FOR_DELETE", Boolean.TRUE);
        Set<Long> ruleIds = values(rules, "NCMComplianceRule", "COMPRULE_ID");
        if (!ruleIds.isEmpty()) {
            // A marked rule still referenced by any device result row is left in place.
            Set<Long> used = values(get("NCMResourceRuleMap", "COMPRULE_ID", ruleIds.toArray(new Long[0])), "NCMResourceRuleMap", "COMPRULE_ID");
            ruleIds.removeAll(used);
            if (!ruleIds.isEmpty()) {
                persistence.delete(new Criteria(new Column("NCMComplianceRule", "COMPRULE_ID"), ruleIds.toArray(new Long[0]), QueryConstants.IN));
            }
        }
        DataObject groups = get("NCMCompRuleGroup", "MARKED_FOR_DELETE", Boolean.TRUE);
        Set<Long> groupIds = values(groups, "NCMCompRuleGroup", "COMPRULEGROUP_ID");
        if (!groupIds.isEmpty()) {
            // Likewise, a marked group still referenced by a device's rule-group result is left in
            // place.
            Set<Long> used = values(get("NCMResourceRGroupMap", "COMPRULEGROUP_ID", groupIds.toArray(new Long[0])), "NCMResourceRGroupMap", "COMPRULEGROUP_ID");
            groupIds.removeAll(used);
            if (!groupIds.isEmpty()) {
                persistence.delete(new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), groupIds.toArray(new Long[0]), QueryConstants.IN));
            }
        }
    }
}
