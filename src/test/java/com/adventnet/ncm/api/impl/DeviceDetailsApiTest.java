/*
 * Tests calls that reach device 952201 and its stored settings. Setup inserts the device's rows by
 * hand, with its own SNMP spec pointing at loopback port PORT under the community 'details-wrong',
 * and then creates a global SNMP profile named 'details' with community public. The tests cover:
 * the sysLocation update storing what the device answered; the data-retrieval specs listing the
 * profile but not the device's own spec; an ad hoc test of an unknown rule; the plug-in key
 * request signed in and signed out; and a password pull with sync switched on. The tests share the
 * device rows and the key made in start().
 */
package com.adventnet.ncm.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.api.APIKeyGenerator;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.pmpinteg.PMPIntegration;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.net.CookieManager;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Device details read from the devices through the settings API (snmpd on loopback, port from
 * snmp.test.port), the compliance ad hoc test, the plug-in key request and the password pull.
 */
public class DeviceDetailsApiTest {

    private static final long ID = 952201L;

    /**
     * Integer.getInteger reads the system property snmp.test.port, falling back to 16100 when it
     * is unset or not a number.
     */
    private static final int PORT = Integer.getInteger("snmp.test.port", 16100);

    private static String key;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        UserManagementUtil.createUser("details-apiadmin", "Details-secret!", "Administrator", false, null, null);
        key = new APIKeyGenerator().generateAPIKey("details-apiadmin", -1L);
        // the device answers SNMP only with the global profile's community, not with its own spec's
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype) VALUES (?, 'details-d1', 'details-Router')", ID);
        TestServer.sql("INSERT INTO NEDetails (resourceid) VALUES (?)", ID);
        TestServer.sql("INSERT INTO NCMOperationStateHolder (resourceid, operationstatus, endtime) VALUES (?, 'SUCCESS', 0)", ID);
        TestServer.sql("INSERT INTO NCMCredentialValidity (resourceid, validity) VALUES (?, true)", ID);
        // The connection id '$nediscovery_details' links the resource to its ConnectionSpec,
        // SnmpConnectionSpec and IPParameters rows.
        TestServer.sql("INSERT INTO ResourceConnection (connectionspecid, resourceid) VALUES ('$nediscovery_details', ?)", ID);
        TestServer.sql("INSERT INTO ConnectionSpec (connectionid) VALUES ('$nediscovery_details')");
        TestServer.sql("INSERT INTO SnmpConnectionSpec (connectionid, snmpversion, community) VALUES ('$nediscovery_details', 1, 'details-wrong')");
        TestServer.sql("INSERT INTO IPParameters (remotehost, remoteport, transportparamsid) VALUES ('127.0.0.1', ?, '$nediscovery_details')", PORT);
        // the global SNMP profile, made on the profile page
        TestServer.get("/SharedProfileAddAction.do?IS_SNMP_PROFILE=true&PROFILENAME=details&snmp_version=1&snmp_port=" + PORT + "&snmp_readcommunity=public");
    }

    @Test
    public void sysLocationUpdateStoresWhatTheDeviceAnswers() throws Exception {
        // The body is the message of the status check, so a failure shows what the server
        // returned.
        String[] answer = TestServer.get("/api/settings/updateSysLocationAndDescription?resourceIds=" + ID + "&apiKey=" + key);
        assertEquals(answer[1], "200", answer[0]);
        DataObject details = DataAccess.get("NEDetails", new Criteria(new Column("NEDetails", "RESOURCEID"), Long.valueOf(ID), 0));
        // A pass shows that the update stored the device's SNMP answer, although the device's own
        // spec carries a community it will not answer.
        assertEquals("Lab rack 1", details.getFirstValue("NEDetails", "SYSTEMLOCATION"));
    }

    @Test
    public void globalProfilesAreNotTheDevicesOwnConnections() throws Exception {
        DataObject profiles = DiscoveryUtil.getInstance().getDataRetrievalConnectionSpecDO();
        // The profile named 'details' must be listed under the connection id '$Snmp_details', and
        // the device's '$nediscovery_details' spec must not be listed.
        assertTrue(profiles.getRow("DataRetrievalConnectionSpec", new Criteria(new Column("DataRetrievalConnectionSpec", "CONNECTIONID"), "$Snmp_details", 0)) != null);
        assertTrue(profiles.getRow("DataRetrievalConnectionSpec", new Criteria(new Column("DataRetrievalConnectionSpec", "CONNECTIONID"), "$nediscovery_details", 0)) == null);
    }

    @Test
    public void adhocTestOfAnUnknownRuleAnswersNoDevice() throws Exception {
        // No rule with id 952299 is created, so the result must hold an empty Devices list.
        String[] answer = TestServer.get("/api/compliance/getRuleAdhocTestResult?ComponentSelection=SpecificDevice&resourceIds=" + ID
                + "&COMPRULE_ID=952299&CONFIG_TYPE=Running&apiKey=" + key);
        assertEquals(answer[1], "200", answer[0]);
        assertTrue(answer[1], answer[1].contains("\"Devices\":[]"));
    }

    @Test
    public void pluginKeyRequestWithoutPluginUserAnswersMissingKey() throws Exception {
        String[] answer = TestServer.post("/DERestAPI", "application/json", "{\"ACTION\":\"NCM_API_KEY_REQUEST\"}");
        assertEquals("{\"response\":3307}", answer[1].trim());
    }

    @Test
    public void pluginKeyRequestSignedOutIsRefused() throws Exception {
        // A new, empty CookieManager carries no session, so this request reaches /DERestAPI signed
        // out and must get 3302, not the 3307 of the call above.
        String[] answer = TestServer.request(new CookieManager(), "POST", "/DERestAPI", "application/json", "{\"ACTION\":\"NCM_API_KEY_REQUEST\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"response\":3302}", answer[1].trim());
    }

    @Test
    public void passwordPullRunsWhenSyncIsOn() throws Exception {
        // The finally block switches sync off again even if the request throws, so no other test
        // runs with sync on.
        PMPIntegration.setPasswordSyncStatus(true);
        try {
            TestServer.get("/NCMPullCredentials.do?RESOURCEID=" + ID);
        } finally {
            PMPIntegration.setPasswordSyncStatus(false);
        }
        Criteria audit = new Criteria(new Column("NCMOperationAudit", "RESOURCEID"), Long.valueOf(ID), 0)
                .and(new Criteria(new Column("NCMOperationAudit", "OPERATIONNAME"), "Retrieve Password Failed", 0));
        // The audit row may be written after the request returns, so the test polls up to 50 times
        // at 200 ms, about 10 seconds.
        for (int i = 0; i < 50 && DataAccess.get("NCMOperationAudit", audit).isEmpty(); i++) {
            Thread.sleep(200);
        }
        // the password manager is not here: the pull ends in its connection failure
        assertFalse(DataAccess.get("NCMOperationAudit", audit).isEmpty());
    }
}
