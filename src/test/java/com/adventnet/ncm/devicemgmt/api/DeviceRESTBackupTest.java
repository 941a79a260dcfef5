package com.adventnet.ncm.devicemgmt.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.util.NCMServerUtil;
import java.util.HashMap;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.RestDevice;

/** A configuration backup over a device's REST API (FortiOS connector against the REST device stand-in). */
public class DeviceRESTBackupTest {

    private static final String CONFIG = "config system global\n    set hostname \"t4-fw\"\nend\n";

    private static RestDevice device;

    private static long credential = 940300L;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        device = new RestDevice("t4-admin", "t4-secret", "t4-token", CONFIG);
        device.start();
        TestServer.sql("INSERT INTO NCMProtocol (protocolname) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM NCMProtocol WHERE protocolname = ?)", "REST", "REST");
        TestServer.sql("INSERT INTO DeviceRESTTemplate (templateid, name) VALUES (?, ?)", 940030L, "FortiOS");
        TestServer.sql("INSERT INTO NCMDeviceTemplate (devicetemplateid, templatename, resttemplateid) VALUES (?, ?, ?)", 940031L, "t4-FortiGate", 940030L);
        String[] names = {"RemoteHost", "protocol", "username", "password"};
        for (int i = 0; i < names.length; i++) {
            TestServer.sql("INSERT INTO NCMCredentialValueDef (definitionid, credentialname) VALUES (?, ?)", 940040L + i, names[i]);
        }
    }

    @AfterClass
    public static void stop() {
        device.stop();
    }

    private static Long firewall(long id, String password) throws Exception {
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename) VALUES (?, ?)", id, "t4-fw-" + id);
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) VALUES (?, ?)", id, 940031L);
        String[] values = {"127.0.0.1:" + device.getPort(), "http", "t4-admin", password};
        Long rest = NCMServerUtil.getProtocolId("REST");
        for (int i = 0; i < values.length; i++) {
            credential++;
            TestServer.sql("INSERT INTO NCMCredentialValue (credentialid, resourceid, protocolid, definitionid) VALUES (?, ?, ?, ?)", credential, id, rest, 940040L + i);
            TestServer.sql("INSERT INTO NCMCredentialStaticValue (credentialid, credentialvalue) VALUES (?, ?)", credential, values[i]);
        }
        return Long.valueOf(id);
    }

    private static Map backup(Long id) throws Exception {
        Map params = new HashMap();
        params.put(DeviceRESTAPIConnector.OPERATION, DeviceRESTAPIConnectorUtil.OPERATION_BACKUP);
        return DeviceRESTAPIConnectorUtil.getInstance().execAPI(id, params);
    }

    @Test
    public void backupGetsTheDeviceConfiguration() throws Exception {
        assertEquals(CONFIG, backup(firewall(940032L, "t4-secret")).get("configData"));
    }

    @Test
    public void wrongPasswordEndsInLoginError() throws Exception {
        try {
            backup(firewall(940033L, "wrong"));
            fail("login with a wrong password passed");
        } catch (DeviceRestAPIConnectionException e) {
            // connector error 3: no login session
            assertEquals("Error while getting login session", e.getMessage());
        }
    }

    @Test
    public void deviceWithoutRestTemplateHasNoConnector() throws Exception {
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid) VALUES (?)", 940034L);
        assertNull(DeviceRESTAPIConnectionMgr.getRESTAPIConnector(940034L));
        assertNull(backup(940034L));
    }
}
