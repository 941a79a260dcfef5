package com.adventnet.ncm.client.tools.switchportmapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.devicemgmt.DeviceJobs;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.device.DeviceStandIn;

/**
 * Scans devices of the shipped types (snmpd on loopback, port from snmp.test.port) through the
 * switch port mapper's action, as the UI asks for it, once their credentials have been tested.
 */
public class SwitchPortMapperTest {

    private static final int PORT = Integer.getInteger("snmp.test.port", 16100);

    private static final String CONFIG = "hostname portmap-switch\n!\ninterface FastEthernet0/1\n switchport mode access\n!\nend\n";

    private static DeviceStandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.get("/SharedProfileAddAction.do?IS_SNMP_PROFILE=true&PROFILENAME=portmap-snmp&snmp_version=1&snmp_port=" + PORT + "&snmp_readcommunity=public");
        standIn = new DeviceStandIn("portmap-user", "portmap-pass", CONFIG);
        int telnet = standIn.startTelnet(0);
        addDevice(940001L, "portmap-switch", "Cisco IOS Switch", PORT, telnet);
        addDevice(940002L, "portmap-deadswitch", "Cisco IOS Switch", TestServer.freePort(), telnet);
        addDevice(940003L, "portmap-router", "Cisco IOS", PORT, telnet);
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.stop();
    }

    /** A device of the type, put in behind the licence check, whose credentials are then tested on the credential page. */
    private static void addDevice(long id, String name, String type, int snmpPort, int telnetPort) throws Exception {
        DeviceJobs.device(id, name, type, "TELNET", new String[] {"TELNET_LOGINNAME", "TELNET_PASSWORD", "TELNET_PROMPT", "TELNET_ENABLEPROMPT", "TELNET_PORT"},
                new String[] {"portmap-user", "portmap-pass", "Router>", "Router#", String.valueOf(telnetPort)});
        if (type.endsWith("Switch")) {
            TestServer.sql("INSERT INTO CiscoSwitch (resourceid) VALUES (?)", id);
        }
        String spec = name + "-snmp";
        TestServer.sql("INSERT INTO ResourceConnection (connectionspecid, resourceid) VALUES (?, ?)", spec, id);
        TestServer.sql("INSERT INTO ConnectionSpec (connectionid) VALUES (?)", spec);
        TestServer.sql("INSERT INTO SnmpConnectionSpec (connectionid, snmpversion, community) VALUES (?, ?, ?)", spec, 1, "public");
        TestServer.sql("INSERT INTO IPParameters (remotehost, remoteport, transportparamsid) VALUES (?, ?, ?)", "127.0.0.1", snmpPort, spec);
        TestServer.get("/TestCredentialView.cc?RESOURCEID=" + id);
    }

    private static Criteria of(String table, long id) {
        return new Criteria(new Column(table, "RESOURCEID"), Long.valueOf(id), 0);
    }

    /** Scans the device from the UI; gives the status its scan ended with (null when it was not scanned). */
    private static String scan(long id) throws Exception {
        TestServer.get("/ScanSwitchAction.do?RESOURCEID=" + id);
        for (int i = 0; i < 300; i++) {
            Object status = DataAccess.get("NCMSwitchPortSummary", of("NCMSwitchPortSummary", id)).getFirstValue("NCMSwitchPortSummary", "STATUS");
            if (!"INPROGRESS".equals(status)) {
                return (String) status;
            }
            Thread.sleep(200);
        }
        return "INPROGRESS";
    }

    @Test
    public void scanStoresTheSwitchPorts() throws Exception {
        // the credential test backed the switch up with the commands of its type
        assertEquals(CONFIG, DeviceJobs.stored(940001L, "Running"));
        assertEquals("SUCCESS", scan(940001L));
        DataObject ports = DataAccess.get("NCMSNMPInterface", of("NCMSNMPInterface", 940001L));
        assertTrue(ports.size("NCMSNMPInterface") > 0);
        // loopback interface of the host: ifIndex 1, "lo"
        assertEquals("lo", ports.getRow("NCMSNMPInterface", new Criteria(new Column("NCMSNMPInterface", "IFINDEX"), Integer.valueOf(1), 0)).get("IFDESCR"));
        // the summary the reports read: every port counted once, and when the scan succeeded
        DataObject summary = DataAccess.get("NCMSwitchPortSummary", of("NCMSwitchPortSummary", 940001L));
        int total = ((Integer) summary.getFirstValue("NCMSwitchPortSummary", "TOTALPORTCOUNT")).intValue();
        assertEquals(ports.size("NCMSNMPInterface"), total);
        assertEquals(total, ((Integer) summary.getFirstValue("NCMSwitchPortSummary", "USEDPORT")).intValue()
                + ((Integer) summary.getFirstValue("NCMSwitchPortSummary", "AVAILABLEPORT")).intValue()
                + ((Integer) summary.getFirstValue("NCMSwitchPortSummary", "TRANSIENTPORT")).intValue());
        assertNotNull(summary.getFirstValue("NCMSwitchPortSummary", "LASTSUCCESSSCAN"));
    }

    @Test
    public void switchThatDoesNotAnswerEndsFailure() throws Exception {
        assertEquals("FAILURE", scan(940002L));
        DataObject summary = DataAccess.get("NCMSwitchPortSummary", of("NCMSwitchPortSummary", 940002L));
        assertNotNull(summary.getFirstValue("NCMSwitchPortSummary", "LASTSCANTIME"));
        assertNull(summary.getFirstValue("NCMSwitchPortSummary", "LASTSUCCESSSCAN"));
        assertEquals(Integer.valueOf(0), summary.getFirstValue("NCMSwitchPortSummary", "TOTALPORTCOUNT"));
    }

    @Test
    public void routerIsNotScanned() throws Exception {
        assertNull(scan(940003L));
        assertTrue(DataAccess.get("NCMSNMPInterface", of("NCMSNMPInterface", 940003L)).isEmpty());
    }

    /** A switch added from its type, as discovery adds a device, has its own row, which makes it a switch; it is unmanaged again (licence). */
    @Test
    public void switchAddedFromItsTypeIsASwitch() throws Exception {
        AddResource.main(new String[] {"Cisco IOS Switch", "portmap-added", "127.0.0.7"});
        Long id = (Long) DeviceJobs.value("SELECT resourceid FROM Resources WHERE resourcename = 'portmap-added'");
        TestServer.sql("UPDATE ManagedStateHolder SET managed = false WHERE resourceid = ?", id);
        DeviceMgmtUtils.getInstance().updateLCDetails();
        assertTrue(SwitchPortMapper.getInstance().isSwitch(id));
    }

    /** A job added to the switch port mapper's queue is run by its thread pool. */
    @Test
    public void jobAddedToTheQueueRuns() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        SPMAddJobQue.getInstance().addJob(new TaskRunnable() {
            public void run() {
                ran.countDown();
            }

            public void stopRunnable() {
            }
        });
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }
}
