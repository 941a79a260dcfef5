/*
 * Tests the page of a device added through AddResource and the removal of devices. add adds a
 * device as the product does and returns its resource id. remove posts the REMOVE operation.
 * rowsOf builds a query from information_schema to name every table that still holds rows for a
 * given id. The tests check each device page, that a removed device leaves no rows, that another
 * device still backs up, and that the address can be added again.
 */
package com.adventnet.ncm.client.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.ncm.start.TestServer;
import java.util.HashMap;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.DeviceStandIn;

/** The page of a device that AddResource added, and deleting devices from the inventory. */
public class DeviceDeleteTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /** A device added as the product adds one (managed: beyond the installation's licence). */
    private static long add(String name, String ip) throws Exception {
        HashMap map = new HashMap();
        map.put("ipaddress", ip);
        map.put("resourcename", name);
        map.put("devicebehaviour", "Cisco IOS");
        // Takes the first SNMP connection spec name for the address; get(0) throws when there is
        // none.
        map.put("connectionspecname", AddResource.getInstance().getSnmpCSpecNames(ip).get(0));
        AddResource.getInstance().addResource(map);
        // The id is read back by the unique test name.
        return (Long) DeviceJobs.value("SELECT resourceid FROM Resources WHERE resourcename = ?", name);
    }

    private static void remove(long id) throws Exception {
        TestServer.get("/NCMResourceAction.do?OPERATIONTYPE=REMOVE&RESOURCEID=" + id);
    }

    /** The tables that still hold rows of the resource (by a column RESOURCEID or NETWORKELEMENTID). */
    private static String rowsOf(long id) throws Exception {
        String counts = (String) DeviceJobs.value("SELECT string_agg(format('SELECT %L, count(*) FROM %I WHERE %I = ?', c.table_name, c.table_name, c.column_name), "
                + "' UNION ALL ') FROM information_schema.columns c JOIN information_schema.tables t USING (table_schema, table_name) WHERE t.table_type = 'BASE TABLE' "
                + "AND c.table_schema = current_schema() AND c.column_name IN ('resourceid', 'networkelementid')");
        // One bind value per SELECT, so the number of parts after the split equals the number of
        // placeholders, each filled with the same id.
        Object[] ids = new Object[counts.split(" UNION ALL ").length];
        java.util.Arrays.fill(ids, id);
        // Names the tables with a count above zero, separated by spaces; coalesce gives "" when
        // there are none.
        return (String) DeviceJobs.value("SELECT coalesce(string_agg(n, ' '), '') FROM (" + counts + ") AS x (n, c) WHERE c > 0", ids);
    }

    @Test
    public void devicePageShowsTheStatusOfEachDevice() throws Exception {
        long[] ids = {add("delete-p1", "127.0.29.1"), add("delete-p2", "127.0.29.2")};
        try {
            for (long id : ids) {
                String[] page = TestServer.get("/DisplayView.cc?RESOURCEID=" + id);
                assertEquals(page[1], "200", page[0]);
                assertTrue(page[1], page[1].contains("RESOURCENAME</td><td><pre>delete-p") && page[1].contains("ADDRESS</td><td><pre>127.0.29."));
                // A newly added device shows NOTREADY and no operation yet.
                assertTrue(page[1], page[1].contains("STATUS</td><td><pre>NOTREADY") && page[1].contains("DISPLAYNAME</td><td><pre>No operation yet"));
            }
        } finally {
            // Removed in finally, so the devices go even when an assertion fails.
            remove(ids[0]);
            remove(ids[1]);
        }
    }

    @Test
    public void deletedDeviceLeavesNoRowsAndFreesItsLicenceAndAddress() throws Exception {
        DeviceStandIn standIn = new DeviceStandIn("delete-admin", "delete-secret", "hostname delete-kept\n!\nend\n");
        try {
            // A second device whose telnet credentials lead to the DeviceStandIn, used to see that
            // a removal leaves other devices working.
            long kept = DeviceJobs.device(962901L, "delete-kept", "Cisco IOS", "TELNET",
                    new String[] {"TELNET_LOGINNAME", "TELNET_PASSWORD", "TELNET_PROMPT", "TELNET_ENABLEPROMPT", "TELNET_PORT"},
                    new String[] {"delete-admin", "delete-secret", "Router>", "Router#", String.valueOf(standIn.startTelnet(0))});
            DeviceJobs.connection(kept, "delete-kept");
            long gone = add("delete-gone", "127.0.29.3");
            remove(gone);
            // No table keeps a row of the removed device.
            assertEquals("", rowsOf(gone));
            assertEquals("Backup SUCCESS", DeviceJobs.backupNow(kept));
            // The removed device's address is added again, then removed again.
            remove(add("delete-again", "127.0.29.3"));
        } finally {
            standIn.stop();
        }
    }
}
