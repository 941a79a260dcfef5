/*
 * Builds devices whose stored running configurations are written straight into the version tables,
 * and two policies whose single rule requires an ntp server line. It then runs compliance checks
 * and reads back what was recorded. check-any (Critical, ANY_FAILURE) covers 940063, 940064,
 * 940065 and 940069. check-critical (Warning, CRITICAL_MAJOR_FAILURE) covers 940067 and 940069,
 * while 940066 has a configuration but no policy. Checks are started through the REST API, the
 * association page or ComplianceChecker directly, and results are read from NCMResourceCompStatus
 * and NCMResourcePolicyMap; all tests share this setup, so device ids must stay distinct.
 */
package com.adventnet.ncm.devicemgmt.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.api.APIUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import org.junit.BeforeClass;
import org.junit.Test;

/** Compliance checks of devices' stored configurations against policies of one rule, made through the compliance API. */
public class ComplianceCheckTest {

    private static String key;

    /** Devices and their stored configuration; each policy lists the devices it is associated with. */
    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        key = (String) APIUtil.getInstance().getAPIKeyDO("admin").getFirstValue("APIKey", "APIKEY");
        device(940063L, "hostname check\nntp server 192.0.2.1\n");
        device(940064L, "hostname check\n");
        device(940065L, null);
        device(940066L, "ntp server 192.0.2.1\n");
        device(940067L, "hostname check\n");
        device(940069L, "hostname check\n");
        policy("check-any", "ANY_FAILURE", "Critical", "940063,940064,940065,940069");
        policy("check-critical", "CRITICAL_MAJOR_FAILURE", "Warning", "940067,940069");
    }

    private static String api(String call, String query) throws Exception {
        // answer[0] holds the HTTP status and answer[1] the body, as the assertion reads them. A
        // status other than 200 fails the test with the body as its message; otherwise the body is
        // returned.
        String[] answer = TestServer.get("/api/compliance/" + call + "?apiKey=" + key + "&" + query);
        assertEquals(answer[1], "200", answer[0]);
        return answer[1];
    }

    /**
     * A policy made through the compliance API as its pages make it: one rule group holding one rule (condition 10,
     * every line of the pattern must be in the configuration), associated with the devices (comma separated).
     */
    private static void policy(String name, String criteria, String severity, String devices) throws Exception {
        // In the query string, + stands for a space, so the pattern is ntp server followed by
        // anything. The rule, the group and the policy are each found again by their name plus a
        // suffix, so every call needs a fresh name, and the ids flow from rule to group to policy.
        api("addRule", "COMPRULE_NAME=" + name + "-ntp&COMPRULE_DESCR=d&REMEDIATION_DESCR=&CRITERIA_TYPE=Simple&VIOLATION_SEVERITY=" + severity
                + "&SIMPLE_CONDITION=10&SIMPLE_ALLOWED_COUNT=0&SIMPLE_PATTERN=ntp+server+.*");
        api("addRuleGroup", "RULEGROUP_NAME=" + name + "-group&RULEGROUP_DESCR=d&COMPRULE_ID="
                + TestServer.count("SELECT comprule_id FROM NCMComplianceRule WHERE comprule_name = ?", name + "-ntp"));
        // The association rows that follow match every resource whose id, as text, is one of the
        // comma-separated entries. For example, "940067,940069" maps two devices, while an empty
        // string gives an empty array and so maps none.
        api("addCompPolicy", "COMPPOLICY_NAME=" + name + "&COMPPOLICY_DESCR=d&CONFIG_TYPE=Running&COMP_CRITERIA=" + criteria + "&COMPRULEGROUP_ID="
                + TestServer.count("SELECT comprulegroup_id FROM NCMCompRuleGroup WHERE comprulegroup_name = ?", name + "-group"));
        // the association the API would store (ASSIGNED_RESOURCES): its query fails on this build (reported)
        TestServer.sql("INSERT INTO NCMPolicyResourceMap (resourceid, comppolicy_id) SELECT r.resourceid, p.comppolicy_id FROM Resources r, NCMCompliancePolicy p"
                + " WHERE p.comppolicy_name = ? AND r.resourceid::text = ANY (string_to_array(?, ','))", name, devices);
    }

    /** A device with its stored running configuration (none when null). */
    private static void device(long id, String config) throws Exception {
        TestServer.device(id, "check-comp-" + id);
        TestServer.sql("UPDATE NCMOperationStateHolder SET operationstatus = ?, endtime = ? WHERE resourceid = ?", "SUCCESS", 0L, id);
        // With null, no file rows exist, which is why 940065 comes back with NO_CONFIG_AVAILABLE.
        if (config != null) {
            // The device id doubles as the file id, the version id and the max-version target, so
            // ids must not clash with other stored files or versions.
            TestServer.sql("INSERT INTO NCMConfigFile (file_id, file_format, file_type) VALUES (?, ?, ?)", id, "Text", "Running");
            TestServer.sql("INSERT INTO NCMVersion (version_id, version_no, file_contents) VALUES (?, ?, ?)", id, 1, config.getBytes(StandardCharsets.UTF_8));
            TestServer.sql("INSERT INTO NCMConfigFileMaxVersion (file_id, max_version_id) VALUES (?, ?)", id, id);
            TestServer.sql("INSERT INTO NCMResourceConfigFile (resourceid, file_id) VALUES (?, ?)", id, id);
        }
    }

    private static HashMap check(long id) throws Exception {
        // Checks this one device as admin. As the tests read it, the map carries
        // VIOLATIONS_PRESENT for a checked device, or a status code under the id of a device that
        // was skipped.
        return ComplianceChecker.getInstance().runMulDeviceComplianceCheck(new long[] {id}, "admin", false);
    }

    private static Object stored(String table, String column, long id) throws Exception {
        // Gives null when the table has no row for the device yet, which the polling loops treat
        // as not yet recorded; otherwise gives the column of the first row.
        DataObject d = DataAccess.get(table, new Criteria(new Column(table, "RESOURCEID"), Long.valueOf(id), 0));
        return d.isEmpty() ? null : d.getFirstValue(table, column);
    }

    @Test
    public void checkFromTheDevicePageRecordsACompliantConfiguration() throws Exception {
        assertTrue(api("exeComplianceCheck", "RESOURCEID=940063").contains("\"isSuccess\":true"));
        // Polls for up to ten seconds (100 times, 100 ms apart) and then asserts, so a row that is
        // still missing fails as null.
        for (int i = 0; i < 100 && stored("NCMResourceCompStatus", "COMPLIANCE_STATUS", 940063L) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Compliant", stored("NCMResourceCompStatus", "COMPLIANCE_STATUS", 940063L));
    }

    @Test
    public void violationIsRecorded() throws Exception {
        long id = 940064L;
        // 940064 has no ntp line and its only policy is Critical under ANY_FAILURE, so the failed
        // rule counts one critical and puts the device in violation.
        assertEquals(Boolean.TRUE, check(id).get("VIOLATIONS_PRESENT"));
        assertEquals("Violation", stored("NCMResourceCompStatus", "COMPLIANCE_STATUS", id));
        assertEquals(Integer.valueOf(1), stored("NCMResourcePolicyMap", "CRITICAL_COUNT", id));
    }

    @Test
    public void failedWarningRuleIsToleratedUnderCriticalMajorFailure() throws Exception {
        long id = 940067L;
        // 940067 fails the same rule, but its policy rates it Warning under
        // CRITICAL_MAJOR_FAILURE, so the device stays compliant with one warning counted.
        assertEquals(Boolean.FALSE, check(id).get("VIOLATIONS_PRESENT"));
        assertEquals("Compliant", stored("NCMResourceCompStatus", "COMPLIANCE_STATUS", id));
        assertEquals(Integer.valueOf(1), stored("NCMResourcePolicyMap", "WARNING_COUNT", id));
    }

    @Test
    public void deviceWithoutConfigurationOrPolicyIsNotChecked() throws Exception {
        // 940065 has no stored file, and 940066 has one but no policy mapped. Each comes back
        // keyed by its own id, with the code that tells why it was skipped.
        assertEquals(Integer.valueOf(ComplianceChecker.NO_CONFIG_AVAILABLE), check(940065L).get(Long.valueOf(940065L)));
        assertEquals(Integer.valueOf(ComplianceChecker.NO_POLICY_ASSOCIATED), check(940066L).get(Long.valueOf(940066L)));
    }

    @Test
    public void firstCheckWithTwoPoliciesRecordsEachRuleGroup() throws Exception {
        long id = 940069L;
        // 940069 is mapped to both policies, each holding one group of one rule, so its first
        // check must store two distinct groups and two rule rows.
        check(id);
        String groups = " FROM NCMResourceRGroupMap g JOIN NCMResourcePolicyMap p ON p.resource_policy_id = g.resource_policy_id WHERE p.resourceid = ?";
        assertEquals(2, TestServer.count("SELECT count(DISTINCT g.comprulegroup_id)" + groups, id));
        assertEquals(2, TestServer.count("SELECT count(*) FROM NCMResourceRuleMap r JOIN NCMResourceRGroupMap g ON g.resource_rulegroup_id = r.resource_rulegroup_id"
                + " JOIN NCMResourcePolicyMap p ON p.resource_policy_id = g.resource_policy_id WHERE p.resourceid = ?", id));
    }

    @Test
    public void checkStartedWithTheAssociationLeavesOutADeviceThatIsNotReady() throws Exception {
        device(940071L, "hostname check\n");
        device(940072L, "hostname check\n");
        // the credentials of the second device are not given yet
        TestServer.sql("UPDATE NCMResourceStateHolder SET status = 'NOTREADY' WHERE resourceid = ?", 940072L);
        // With an empty device list nothing is mapped here; the association comes only from the
        // page post below, which also asks for the check to run.
        policy("check-ready", "ANY_FAILURE", "Major", "");
        TestServer.post("/PolicyDeviceAssociationView.ve", "COMPPOLICY_ID=" + TestServer.count("SELECT comppolicy_id FROM NCMCompliancePolicy WHERE comppolicy_name = 'check-ready'")
                + "&ASSIGNED_RESOURCES=940072&ASSIGNED_RESOURCES=940071&RUNCOMPCHECK_STATUS=true");
        // Only 940071 is awaited. Once it is recorded, 940072, which is NOTREADY, must still have
        // no status row.
        for (int i = 0; i < 100 && stored("NCMResourceCompStatus", "COMPLIANCE_STATUS", 940071L) == null; i++) {
            Thread.sleep(100);
        }
        // 940071 lacks the ntp line, so it is in violation.
        assertEquals("Violation", stored("NCMResourceCompStatus", "COMPLIANCE_STATUS", 940071L));
        assertEquals(null, stored("NCMResourceCompStatus", "COMPLIANCE_STATUS", 940072L));
    }
}
