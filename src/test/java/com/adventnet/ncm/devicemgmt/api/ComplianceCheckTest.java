package com.adventnet.ncm.devicemgmt.api;

import static org.junit.Assert.assertEquals;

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

/** A compliance check of a device's stored configuration against a policy with one rule. */
public class ComplianceCheckTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        policy(940060L, "ANY_FAILURE", "Critical");
        policy(940070L, "CRITICAL_MAJOR_FAILURE", "Warning");
    }

    /** A policy with one rule group holding one rule: condition 10, every line of the pattern must be in the configuration. */
    private static void policy(long id, String criteria, String severity) throws Exception {
        TestServer.sql("INSERT INTO NCMCompliancePolicy (comppolicy_id, comppolicy_name, config_type, compliance_criteria) VALUES (?, ?, ?, ?)", id, "t4-policy-" + id, "Running", criteria);
        TestServer.sql("INSERT INTO NCMCompRuleGroup (comprulegroup_id, comprulegroup_name) VALUES (?, ?)", id + 1, "t4-group-" + id);
        TestServer.sql("INSERT INTO NCMPolicyToRuleGrpMap (comppolicy_id, comprulegroup_id) VALUES (?, ?)", id, id + 1);
        TestServer.sql("INSERT INTO NCMComplianceRule (comprule_id, comprule_name, criteria_type, violation_severity) VALUES (?, ?, ?, ?)", id + 2, "t4-ntp-" + id, "Simple", severity);
        TestServer.sql("INSERT INTO NCMRuleGroupToRuleMap (comprulegroup_id, comprule_id) VALUES (?, ?)", id + 1, id + 2);
        TestServer.sql("INSERT INTO NCMCompRuleCriteria (comprule_id, condition, pattern, allowed_count, sequence_no) VALUES (?, ?, ?, ?, ?)", id + 2, 10, "ntp server .*", "0", 1);
    }

    private static long device(long id, String config, long policyId) throws Exception {
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename) VALUES (?, ?)", id, "t4-comp-" + id);
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid) VALUES (?)", id);
        TestServer.sql("INSERT INTO NCMOperationStateHolder (resourceid, operationstatus, endtime) VALUES (?, ?, ?)", id, "SUCCESS", 0L);
        if (policyId != 0) {
            TestServer.sql("INSERT INTO NCMPolicyResourceMap (resourceid, comppolicy_id) VALUES (?, ?)", id, policyId);
        }
        if (config != null) {
            TestServer.sql("INSERT INTO NCMConfigFile (file_id, file_format, file_type) VALUES (?, ?, ?)", id, "Text", "Running");
            TestServer.sql("INSERT INTO NCMVersion (version_id, version_no, file_contents) VALUES (?, ?, ?)", id, 1, config.getBytes(StandardCharsets.UTF_8));
            TestServer.sql("INSERT INTO NCMConfigFileMaxVersion (file_id, max_version_id) VALUES (?, ?)", id, id);
            TestServer.sql("INSERT INTO NCMResourceConfigFile (resourceid, file_id) VALUES (?, ?)", id, id);
        }
        return id;
    }

    private static HashMap check(long id) throws Exception {
        return ComplianceChecker.getInstance().runMulDeviceComplianceCheck(new long[] {id}, "admin", false);
    }

    private static Object stored(String table, String column, long id) throws Exception {
        DataObject d = DataAccess.get(table, new Criteria(new Column(table, "RESOURCEID"), Long.valueOf(id), 0));
        return d.isEmpty() ? null : d.getFirstValue(table, column);
    }

    @Test
    public void compliantConfigurationIsRecorded() throws Exception {
        long id = device(940063L, "hostname t4\nntp server 192.0.2.1\n", 940060L);
        assertEquals(Boolean.FALSE, check(id).get("VIOLATIONS_PRESENT"));
        assertEquals("Compliant", stored("NCMResourceCompStatus", "COMPLIANCE_STATUS", id));
    }

    @Test
    public void violationIsRecorded() throws Exception {
        long id = device(940064L, "hostname t4\n", 940060L);
        assertEquals(Boolean.TRUE, check(id).get("VIOLATIONS_PRESENT"));
        assertEquals("Violation", stored("NCMResourceCompStatus", "COMPLIANCE_STATUS", id));
        assertEquals(Integer.valueOf(1), stored("NCMResourcePolicyMap", "CRITICAL_COUNT", id));
    }

    @Test
    public void failedWarningRuleIsToleratedUnderCriticalMajorFailure() throws Exception {
        long id = device(940067L, "hostname t4\n", 940070L);
        assertEquals(Boolean.FALSE, check(id).get("VIOLATIONS_PRESENT"));
        assertEquals("Compliant", stored("NCMResourceCompStatus", "COMPLIANCE_STATUS", id));
        assertEquals(Integer.valueOf(1), stored("NCMResourcePolicyMap", "WARNING_COUNT", id));
    }

    @Test
    public void deviceWithoutConfigurationOrPolicyIsNotChecked() throws Exception {
        assertEquals(Integer.valueOf(ComplianceChecker.NO_CONFIG_AVAILABLE), check(device(940065L, null, 940060L)).get(Long.valueOf(940065L)));
        assertEquals(Integer.valueOf(ComplianceChecker.NO_POLICY_ASSOCIATED), check(device(940066L, "ntp server 192.0.2.1\n", 0)).get(Long.valueOf(940066L)));
    }

    @Test
    public void firstCheckWithTwoPoliciesRecordsEachRuleGroup() throws Exception {
        long id = device(940069L, "hostname t4\n", 940060L);
        TestServer.sql("INSERT INTO NCMPolicyResourceMap (resourceid, comppolicy_id) VALUES (?, ?)", id, 940070L);
        check(id);
        String groups = " FROM NCMResourceRGroupMap g JOIN NCMResourcePolicyMap p ON p.resource_policy_id = g.resource_policy_id WHERE p.resourceid = ?";
        assertEquals(2, TestServer.count("SELECT count(DISTINCT g.comprulegroup_id)" + groups, id));
        assertEquals(2, TestServer.count("SELECT count(*) FROM NCMResourceRuleMap r JOIN NCMResourceRGroupMap g ON g.resource_rulegroup_id = r.resource_rulegroup_id"
                + " JOIN NCMResourcePolicyMap p ON p.resource_policy_id = g.resource_policy_id WHERE p.resourceid = ?", id));
    }
}
