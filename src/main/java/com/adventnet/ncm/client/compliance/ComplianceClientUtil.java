/*
 * Turns the stored compliance check results into the figures that pages and reports show, querying
 * through the Persistence bean each time. The page methods read inputs that an earlier step placed
 * on the request (RESOURCES_FOR_POLICY, RESOURCES_FOR_DG, DEVICE_COMP_DATA) or that arrive as
 * parameters (COMPPOLICY_ID, RESOURCEID, DEVICE_GROUP_ID), and they write their results back as
 * request attributes or return chart datasets. All device counting goes through counts, which
 * splits a device list into compliant, violating and unchecked. All report data comes from
 * results, one joined query over devices, policies, rule groups and rules.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.DefaultPieDataset;

/**
 * The compliance figures of the compliance pages and reports, read from the stored results of the
 * checks: per device (NCMResourceCompStatus: Compliant or Violation) and per device and policy
 * (NCMResourcePolicyMap: COMPLIANCE_STATUS and the failed rule counts by severity).
 */
public class ComplianceClientUtil {

    /**
     * Created lazily by getInstance; the class has no other fields, so one instance serves every
     * request.
     */
    private static ComplianceClientUtil instance;

    /**
     * Synchronized so that concurrent first calls still produce a single instance.
     */
    public static synchronized ComplianceClientUtil getInstance() {
        if (instance == null) {
            instance = new ComplianceClientUtil();
        }
        return instance;
    }

    /**
     * Looked up afresh on every call instead of being kept in a field.
     */
    private Persistence persistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    /**
     * Boxes the primitive ids so they can be the value list of an IN criteria; an empty input
     * gives an empty array.
     */
    private static Long[] ids(long[] ids) {
        Long[] arr = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            arr[i] = Long.valueOf(ids[i]);
        }
        return arr;
    }

    /** The device's overall result, "Compliant" or "Violation", or "Not Checked". */
    public String getComplianceStatus(Long resourceId) throws Exception {
        DataObject dobj = persistence().get("NCMResourceCompStatus", new Criteria(new Column("NCMResourceCompStatus", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        // A device with no overall status row has never been checked, so the returned DataObject
        // lacks the table and the fallback text is used.
        return dobj.containsTable("NCMResourceCompStatus") ? (String) dobj.getFirstValue("NCMResourceCompStatus", "COMPLIANCE_STATUS") : "Not Checked";
    }

    /** [compliant, violating, never checked] among the devices, against the policy or (policyId null) overall. */
    private int[] counts(long[] resourceIds, Long policyId) throws Exception {
        // Index 0 holds compliant, 1 violating and 2 unchecked; a null or empty device list
        // returns all zeros without querying.
        int[] counts = new int[3];
        if (resourceIds == null || resourceIds.length == 0) {
            return counts;
        }
        // Without a policy the per-device overall status is read; with one, the
        // per-device-and-policy results, narrowed to that policy below.
        String table = policyId == null ? "NCMResourceCompStatus" : "NCMResourcePolicyMap";
        Criteria cri = new Criteria(new Column(table, "RESOURCEID"), ids(resourceIds), QueryConstants.IN);
        if (policyId != null) {
            cri = cri.and(new Criteria(new Column(table, "COMPPOLICY_ID"), policyId, QueryConstants.EQUAL));
        }
        DataObject dobj = persistence().get(table, cri);
        int checked = 0;
        if (dobj.containsTable(table)) {
            for (Iterator it = dobj.getRows(table); it.hasNext(); ) {
                Object status = ((Row) it.next()).get("COMPLIANCE_STATUS");
                checked++;
                // Both stored forms are accepted as compliant, Boolean true and the text
                // Compliant; anything else, null included, counts as a violation.
                if (Boolean.TRUE.equals(status) || "Compliant".equals(status)) {
                    counts[0]++;
                } else {
                    counts[1]++;
                }
            }
        }
        // Devices without a result row are the unchecked ones: 10 devices with 7 rows, 5 of them
        // compliant, give [5, 2, 3].
        counts[2] = resourceIds.length - checked;
        return counts;
    }

    /**
     * Publishes the figures under the attribute names the pages read; callers pass the total
     * separately, from their own device list.
     */
    private static void setCounts(HttpServletRequest request, int total, int[] counts) {
        request.setAttribute("TOTAL_DEVICE_COUNT", Integer.valueOf(total));
        request.setAttribute("COMPLIANT_DEVICE_COUNT", Integer.valueOf(counts[0]));
        request.setAttribute("VIOLATION_DEVICE_COUNT", Integer.valueOf(counts[1]));
        request.setAttribute("DATANOTAVA_DEVICE_COUNT", Integer.valueOf(counts[2]));
    }

    /** The device counts of the policy page (COMPPOLICY_ID, its devices in RESOURCES_FOR_POLICY). */
    public void setPolicyCountSummaryInReq(HttpServletRequest request) throws Exception {
        // Both inputs must be present: a missing attribute fails on its length, and a missing or
        // non-numeric COMPPOLICY_ID fails in Long.valueOf.
        long[] resourceIds = (long[]) request.getAttribute("RESOURCES_FOR_POLICY");
        setCounts(request, resourceIds.length, counts(resourceIds, Long.valueOf(request.getParameter("COMPPOLICY_ID"))));
    }

    /** The device counts of the device group page (its devices in RESOURCES_FOR_DG). */
    public void setDGCompCountSummaryInReq(HttpServletRequest request) throws Exception {
        getCompSummaryForMulDevices(request, (long[]) request.getAttribute("RESOURCES_FOR_DG"));
    }

    /** The overall device counts of the devices. */
    public void getCompSummaryForMulDevices(HttpServletRequest request, long[] resourceIds) throws Exception {
        // A null list gives a total of 0 and, through counts, three zero counts.
        setCounts(request, resourceIds == null ? 0 : resourceIds.length, counts(resourceIds, null));
    }

    /** The failed rule counts by severity over the policies of the device page (DEVICE_COMP_DATA). */
    public void setDeviceCompCountSummaryInReq(HttpServletRequest request) throws Exception {
        // The page places the device's NCMResourcePolicyMap rows here before this call; if the
        // attribute or table is absent, all three totals stay zero.
        DataObject dobj = (DataObject) request.getAttribute("DEVICE_COMP_DATA");
        int critical = 0;
        int major = 0;
        int warning = 0;
        if (dobj != null && dobj.containsTable("NCMResourcePolicyMap")) {
            for (Iterator it = dobj.getRows("NCMResourcePolicyMap"); it.hasNext(); ) {
                Row row = (Row) it.next();
                // Sums over every policy the device is checked against: rows with 2 and 3 critical
                // failures give CRITICAL_VIO_COUNT 5.
                critical += intOf(row.get("CRITICAL_COUNT"));
                major += intOf(row.get("MAJOR_COUNT"));
                warning += intOf(row.get("WARNING_COUNT"));
            }
        }
        request.setAttribute("CRITICAL_VIO_COUNT", Integer.valueOf(critical));
        request.setAttribute("MAJOR_VIO_COUNT", Integer.valueOf(major));
        request.setAttribute("WARN_VIO_COUNT", Integer.valueOf(warning));
    }

    private static int intOf(Object value) {
        // A null count is taken as 0, and any stored Number is narrowed to int.
        return value == null ? 0 : ((Number) value).intValue();
    }

    private Long loginId(HttpServletRequest request) throws Exception {
        // The logged-in user whose visible devices limit the policy and group device lists.
        return NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
    }

    /** The policy's devices (COMPPOLICY_ID) that the user sees, as compliant, violating and not checked. */
    public DefaultPieDataset getPolicyGraphDataSet(HttpServletRequest request) throws Exception {
        Long policyId = Long.valueOf(request.getParameter("COMPPOLICY_ID"));
        // The policy's devices are first limited to those the user may see, then counted against
        // that same policy's results.
        int[] counts = counts(ComplianceUtil.getInstance().getResourcesForPolicy(policyId, loginId(request)), policyId);
        // The slices come in the order compliant, violating, unchecked.
        return new GraphUtil().getPolicyCompPieDataSet(counts[0], counts[1], counts[2]);
    }

    /**
     * The device group's devices (RESOURCES_FOR_DG, else DEVICE_GROUP_ID), else the devices of a
     * scheduled report (the query SELECTQUERYID_STR of its schedule), that the user sees.
     */
    long[] dgResources(HttpServletRequest request) throws Exception {
        long[] resourceIds = (long[]) request.getAttribute("RESOURCES_FOR_DG");
        // The scheduled-report branch runs only when both the attribute and the DEVICE_GROUP_ID
        // parameter are absent, and it takes the query id from a request attribute, not a
        // parameter.
        if (resourceIds == null && request.getParameter("DEVICE_GROUP_ID") == null) {
            List ids = DeviceChooserUtil.getInstance().getAssociatedResourceIdsUsingSQForUser((Long) request.getAttribute("SELECTQUERYID_STR"), loginId(request));
            // Unboxes the id list into long[] so that all three branches return the same type.
            resourceIds = ((List<Long>) ids).stream().mapToLong(Long::longValue).toArray();
        } else if (resourceIds == null) {
            resourceIds = ComplianceUtil.getInstance().getResourcesForDeviceGroup(Long.valueOf(request.getParameter("DEVICE_GROUP_ID")), loginId(request));
        }
        return resourceIds;
    }

    /** The device group's or scheduled report's devices as compliant, violating and not checked. */
    public DefaultPieDataset getDGCompGraphDataSet(HttpServletRequest request) throws Exception {
        // Overall status rather than one policy, so policyId is null.
        int[] counts = counts(dgResources(request), null);
        return new GraphUtil().getPolicyCompPieDataSet(counts[0], counts[1], counts[2]);
    }

    /** The device's (RESOURCEID) failed rules per policy, a series per severity. */
    public DefaultCategoryDataset getDDCompGraphDataSet(HttpServletRequest request) throws Exception {
        // Reuses the device report query, so the policy rows needed for the labels come back in
        // the same DataObject.
        DataObject dobj = getDataForDeviceComplianceReportPdf(request);
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // A device with no policy results gets an empty dataset, not null.
        if (!dobj.containsTable("NCMResourcePolicyMap")) {
            return dataset;
        }
        // The localized severity names are the series keys, resolved once before the loop.
        String critical = I18N.getMsg("ncm.compliance.Critical", new Object[0]);
        String major = I18N.getMsg("ncm.compliance.Major", new Object[0]);
        String warning = I18N.getMsg("ncm.compliance.Warning", new Object[0]);
        for (Iterator it = dobj.getRows("NCMResourcePolicyMap"); it.hasNext(); ) {
            Row row = (Row) it.next();
            Row policy = dobj.getRow("NCMCompliancePolicy", new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), row.get("COMPPOLICY_ID"), QueryConstants.EQUAL));
            // If the policy row is absent from the result, the numeric policy id serves as the
            // category label.
            String name = policy == null ? String.valueOf(row.get("COMPPOLICY_ID")) : (String) policy.get("COMPPOLICY_NAME");
            // Each policy becomes one category with three values, one per severity series; a null
            // count is plotted as 0.
            dataset.addValue(intOf(row.get("CRITICAL_COUNT")), critical, name);
            dataset.addValue(intOf(row.get("MAJOR_COUNT")), major, name);
            dataset.addValue(intOf(row.get("WARNING_COUNT")), warning, name);
        }
        return dataset;
    }

    /**
     * The stored results of the devices: each device with its overall status, its policies and,
     * per policy, its rule groups and rules with their results.
     */
    private DataObject results(Criteria criteria) throws Exception {
        // Rooted at Resources so that every caller's criteria can name Resources.RESOURCEID.
        SelectQuery query = new SelectQueryImpl(new Table("Resources"));
        for (String table : new String[]{"Resources", "NCMResourceCompStatus", "NCMResourcePolicyMap", "NCMCompliancePolicy", "NCMResourceRGroupMap", "NCMCompRuleGroup", "NCMResourceRuleMap", "NCMComplianceRule"}) {
            query.addSelectColumn(new Column(table, "*"));
        }
        // Left join: a device with no overall status row is still returned.
        query.addJoin(new Join("Resources", "NCMResourceCompStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        // Inner joins here: only devices with at least one policy result, and only results whose
        // policy row exists, are returned.
        query.addJoin(new Join("Resources", "NCMResourcePolicyMap", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("NCMResourcePolicyMap", "NCMCompliancePolicy", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.INNER_JOIN));
        // Rule groups and rules are left joins, so a policy result without per-group or per-rule
        // rows is kept.
        query.addJoin(new Join("NCMResourcePolicyMap", "NCMResourceRGroupMap", new String[]{"RESOURCE_POLICY_ID"}, new String[]{"RESOURCE_POLICY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMResourceRGroupMap", "NCMCompRuleGroup", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMResourceRGroupMap", "NCMResourceRuleMap", new String[]{"RESOURCE_RULEGROUP_ID"}, new String[]{"RESOURCE_RULEGROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMResourceRuleMap", "NCMComplianceRule", new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(criteria);
        return persistence().get(query);
    }

    /** The results against the policy (COMPPOLICY_ID) of its devices that the user sees. */
    public DataObject getDataForPolicyComplianceReportPdf(HttpServletRequest request) throws Exception {
        Long policyId = Long.valueOf(request.getParameter("COMPPOLICY_ID"));
        long[] resourceIds = ComplianceUtil.getInstance().getResourcesForPolicy(policyId, loginId(request));
        // The second criteria keeps only this policy's rows, so a device checked against other
        // policies contributes nothing from them.
        return results(new Criteria(new Column("Resources", "RESOURCEID"), ids(resourceIds), QueryConstants.IN)
                .and(new Criteria(new Column("NCMResourcePolicyMap", "COMPPOLICY_ID"), policyId, QueryConstants.EQUAL)));
    }

    /** The results of the device (RESOURCEID). */
    public DataObject getDataForDeviceComplianceReportPdf(HttpServletRequest request) throws Exception {
        // A missing or non-numeric RESOURCEID parameter fails in Long.valueOf before any query.
        return results(new Criteria(new Column("Resources", "RESOURCEID"), Long.valueOf(request.getParameter("RESOURCEID")), QueryConstants.EQUAL));
    }

    /** The results of the device group's or scheduled report's devices. */
    public DataObject getDataForDGComplianceReportPdf(HttpServletRequest request) throws Exception {
        // Uses the same device sources as the group pie chart, so the report and the chart cover
        // the same devices.
        return results(new Criteria(new Column("Resources", "RESOURCEID"), ids(dgResources(request)), QueryConstants.IN));
    }
}
