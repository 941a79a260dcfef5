/*
 * Registers FortiGate devices whose REST credentials point at local REST devices, each started on
 * its own port and kept in DEVICES so the class teardown stops them all. Backups go through the
 * backup-now job. Configlet operations go through the configlets API, with their ids looked up by
 * operation name in DeviceRESTOperation, and other calls go to DeviceRESTAPIConnectorUtil and
 * DeviceRESTAPIConnectionMgr directly. Each local device is built with rest-admin and rest-secret,
 * and the tests that register the password "wrong" expect the login to be refused.
 */
package com.adventnet.ncm.devicemgmt.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.api.APIUtil;
import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.start.TestServer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.RestDevice;

/** Configuration backups of FortiGate firewalls (the shipped REST device type) through the FortiOS connector, against the REST device stand-in. */
public class DeviceRESTBackupTest {

    private static final String CONFIG = "config system global\n    set hostname \"rest-fw\"\nend\n";

    /**
     * Every local device started by any test, stopped only once the class ends.
     */
    private static final List<RestDevice> DEVICES = new ArrayList<RestDevice>();

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @AfterClass
    public static void stop() {
        for (RestDevice device : DEVICES) {
            device.stop();
        }
    }

    /** A firewall (its own REST device stand-in) and the device the product manages it as. */
    private static long firewall(long id, String password) throws Exception {
        RestDevice device = new RestDevice("rest-admin", "rest-secret", "rest-token", CONFIG);
        device.start();
        DEVICES.add(device);
        return firewall(id, password, device);
    }

    private static long firewall(long id, String password, RestDevice device) throws Exception {
        return DeviceJobs.device(id, "rest-fw-" + id, "FortiGate", "REST", new String[] {"REST_REMOTEHOST", "REST_PROTOCOL", "REST_USERNAME", "REST_PASSWORD"},
                new String[] {"127.0.0.1:" + device.getPort(), "http", "rest-admin", password});
    }

    @Test
    public void restBackupFromBackupNowStoresTheDeviceConfiguration() throws Exception {
        long first = firewall(940032L, "rest-secret");
        long second = firewall(940035L, "rest-secret");
        // backupNow waits for both audits but returns only the second device's outcome, so the
        // first device's audit is checked separately below.
        assertEquals("Backup SUCCESS", DeviceJobs.backupNow(first, second));
        // The stored file must match CONFIG exactly. stored turns CRLF into LF first and gives an
        // empty string when nothing is stored.
        assertEquals(CONFIG, DeviceJobs.stored(first, "Running"));
        assertEquals("Backup SUCCESS", DeviceJobs.lastAudit(first));
        assertEquals(CONFIG, DeviceJobs.stored(second, "Running"));
    }

    @Test
    public void systemStatusOperationAnswersForTwoDevicesOfOneFirewall() throws Exception {
        RestDevice device = new RestDevice("rest-admin", "rest-secret", "rest-token", CONFIG);
        device.start();
        DEVICES.add(device);
        String key = (String) APIUtil.getInstance().getAPIKeyDO("admin").getFirstValue("APIKey", "APIKEY");
        long operation = TestServer.count("SELECT operationid FROM DeviceRESTOperation WHERE name = 'System Status'");
        // Both managed devices point at the same local device, so two inventory entries share one
        // firewall's port and login.
        for (long id : new long[] {firewall(940036L, "rest-secret", device), firewall(940037L, "rest-secret", device)}) {
            // a device of the inventory, which the API lets admin reach
            TestServer.sql("INSERT INTO NCMResource (resourceid) VALUES (?)", id);
            String[] answer = TestServer.get("/api/configlets/execAPIAndGetResult?apiKey=" + key + "&resourceId=" + id + "&operationId=" + operation);
            // The body must carry the hostname from CONFIG as well as the success flag.
            assertTrue(answer[1], answer[1].contains("rest-fw") && answer[1].contains("\"isSuccess\":true"));
        }
    }

    @Test
    public void generalRunAnswersItsLastCallAfterCallsTheDeviceRefuses() throws Exception {
        long id = firewall(940039L, "rest-secret");
        List<Map> apis = new ArrayList<Map>();
        // The first two paths are ones the local device does not serve; the last is the system
        // status call.
        for (String url : new String[] {"/api/v2/rest-none-1", "/api/v2/rest-none-2", "/api/v2/monitor/system/status"}) {
            Map api = new HashMap();
            api.put("apiURL", url);
            api.put("requestType", 1);
            apis.add(api);
        }
        Map params = new HashMap();
        params.put("operation", "General");
        params.put("APIs", apis);
        // The answer is keyed by each API's URL. The refused first call must not stop the run from
        // reaching the last one.
        Map answer = DeviceRESTAPIConnectorUtil.getInstance().execAPI(id, params);
        assertEquals(false, ((Map) answer.get("/api/v2/rest-none-1")).get("isSuccess"));
        assertEquals(true, ((Map) answer.get("/api/v2/monitor/system/status")).get("isSuccess"));
    }

    @Test
    public void backupWithAPasswordTheDeviceRefusesFailsAndStoresNoVersion() throws Exception {
        long id = firewall(940033L, "wrong");
        assertEquals("Backup FAILURE", DeviceJobs.backupNow(id));
        // max over no version rows is null, so a refused login leaves no Running version at all.
        assertNull(DeviceJobs.latestVersion(id));
    }

    @Test
    public void configletOnADeviceThatRefusesTheLoginEndsFailureWithItsExecutionCompleted() throws Exception {
        long id = firewall(940038L, "wrong");
        TestServer.sql("INSERT INTO NCMResource (resourceid) VALUES (?)", id);
        String key = (String) APIUtil.getInstance().getAPIKeyDO("admin").getFirstValue("APIKey", "APIKEY");
        long operation = TestServer.count("SELECT operationid FROM DeviceRESTOperation WHERE name = 'Configuration Backup'");
        // job waits until the device's audit count grows and then returns that newest audit.
        assertEquals("RESTAPIConfigletExecution FAILURE", DeviceJobs.job("/api/configlets/execAPI?apiKey=" + key + "&resourceIds=" + id + "&operationId=" + operation, id));
        // the device's entry of the execution is settled, with its audit, after the audit commits
        String outcome = "SELECT e.status || ' ' || a.message FROM NCMBulkExecution e JOIN NCMBulkExecutionStatus s USING (execution_id) "
                + "JOIN NCMOperationAudit a ON a.operation_audit_id = s.audit_id WHERE s.resourceid = ?";
        String completed = "COMPLETED Error while getting login session";
        // The query yields a row only once the execution, its per-device status row and the linked
        // audit can all be joined. This polls for up to ten seconds, 200 ms apart, before the
        // final assertion.
        for (long end = System.currentTimeMillis() + 10000; !completed.equals(DeviceJobs.value(outcome, id)) && System.currentTimeMillis() < end;) {
            Thread.sleep(200);
        }
        assertEquals(completed, DeviceJobs.value(outcome, id));
    }

    @Test
    public void objectDetailsOfADeviceThatRefusesTheLoginAnswerFailure() throws Exception {
        long id = firewall(940045L, "wrong");
        TestServer.sql("INSERT INTO NCMResource (resourceid) VALUES (?)", id);
        String key = (String) APIUtil.getInstance().getAPIKeyDO("admin").getFirstValue("APIKey", "APIKEY");
        long operation = TestServer.count("SELECT operationid FROM DeviceRESTOperation WHERE name = 'System Status'");
        // Asks for the details of the global key under the system status operation; the refused
        // login must show as isSuccess false in the body.
        String[] answer = TestServer.get("/api/configlets/getMKeyObjectDetails?apiKey=" + key + "&resourceId=" + id + "&operationId=" + operation + "&mKey=global");
        assertTrue(answer[1], answer[1].contains("\"isSuccess\":false"));
    }

    @Test
    public void deviceWithoutRestTemplateHasNoConnector() throws Exception {
        // Resources and NCMResourcesInfo rows without a device template: no connector is given,
        // and execAPI answers null even for an empty parameter map.
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename) VALUES (?, 'rest-no-template')", 940034L);
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid) VALUES (?)", 940034L);
        assertNull(DeviceRESTAPIConnectionMgr.getRESTAPIConnector(940034L));
        assertNull(DeviceRESTAPIConnectorUtil.getInstance().execAPI(940034L, new HashMap()));
    }
}
