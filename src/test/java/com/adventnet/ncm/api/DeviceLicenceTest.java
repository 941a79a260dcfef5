/*
 * Checks that, with no licence, both ways of adding a device through APIUtil are refused and
 * nothing is stored. manualAddition answers with a message string, and addDevices throws
 * NCMException with code 10004. After each call, a count query checks that no IP resource and no
 * discovery task was created.
 */
package com.adventnet.ncm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.start.TestServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The licence check in force: with no licence, adding a device through the API ends in the error 10004. */
public class DeviceLicenceTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void deviceAdditionEndsInTheLicenceError() throws Exception {
        APIUtil api = APIUtil.getInstance();
        // manualAddition reports the refusal as its return value rather than by throwing.
        String answer = api.manualAddition(new JSONObject().put("IPADDRESS", "127.0.91.1").put("DEVICE_TYPE", "Cisco IOS"));
        assertEquals("Operation cannot be performed due to license restriction.", answer);
        assertEquals(0, TestServer.count("SELECT count(*) FROM IPResources WHERE ipaddress = ?", "127.0.91.1"));
        try {
            api.addDevices(new JSONObject().put("IPADDRESS", "127.0.91.2").put("SNMP_VERSION", "1").put("SNMP_PORT", "161")
                    .put("SNMP_READ_COMMUNITY", "public").put("SNMP_WRITE_COMMUNITY", "private"));
            fail("discovery started without a licence");
        } catch (NCMException e) {
            assertEquals(10004, e.getErrorCode());
        }
        // Discovery tasks are looked up by description, which the check expects to be the IP
        // address given.
        assertEquals(0, TestServer.count("SELECT count(*) FROM NCMDiscoveryTask WHERE description = ?", "127.0.91.2"));
    }
}
