package com.adventnet.ncm.client.tools.switchportmapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Scans switches (snmpd on loopback, port from snmp.test.port) through the product's switch port mapper. */
public class SwitchPortMapperTest {

    private static final int PORT = Integer.getInteger("snmp.test.port", 16100);

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // a switch personality whose dominant table holds the devices' rows: no switch device type ships yet (reported)
        TestServer.sql("INSERT INTO PersonalityConfiguration (personalityname, dominanttable) VALUES (?, ?)", "t4-Switch", "NCMResourcesInfo");
        addSwitch(940001L, "t4-switch", PORT);
        addSwitch(940002L, "t4-deadswitch", TestServer.freePort());
    }

    @AfterClass
    public static void stop() throws Exception {
        TestServer.sql("DELETE FROM PersonalityConfiguration WHERE personalityname = ?", "t4-Switch");
    }

    private static void addSwitch(long id, String name, int port) throws Exception {
        String spec = name + "-snmp";
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype) VALUES (?, ?, ?)", id, name, "Switch");
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid) VALUES (?)", id);
        TestServer.sql("INSERT INTO NCMOperationStateHolder (resourceid, operationstatus, endtime) VALUES (?, ?, ?)", id, "SUCCESS", 0L);
        TestServer.sql("INSERT INTO ResourceConnection (connectionspecid, resourceid) VALUES (?, ?)", spec, id);
        TestServer.sql("INSERT INTO ConnectionSpec (connectionid) VALUES (?)", spec);
        TestServer.sql("INSERT INTO SnmpConnectionSpec (connectionid, snmpversion, community) VALUES (?, ?, ?)", spec, 1, "public");
        TestServer.sql("INSERT INTO IPParameters (remotehost, remoteport, transportparamsid) VALUES (?, ?, ?)", "127.0.0.1", port, spec);
    }

    private static String scan(long id) throws Exception {
        SwitchPortMapper.getInstance().populateSwitchPortMapperData(Arrays.asList(Long.valueOf(id)), "admin");
        Criteria c = new Criteria(new Column("NCMSwitchPortSummary", "RESOURCEID"), Long.valueOf(id), 0);
        for (int i = 0; i < 300; i++) {
            Object status = DataAccess.get("NCMSwitchPortSummary", c).getFirstValue("NCMSwitchPortSummary", "STATUS");
            if (!"INPROGRESS".equals(status)) {
                return (String) status;
            }
            Thread.sleep(200);
        }
        return "INPROGRESS";
    }

    @Test
    public void scanStoresTheSwitchPorts() throws Exception {
        assertEquals("SUCCESS", scan(940001L));
        DataObject ports = DataAccess.get("NCMSNMPInterface", new Criteria(new Column("NCMSNMPInterface", "RESOURCEID"), Long.valueOf(940001L), 0));
        assertTrue(ports.size("NCMSNMPInterface") > 0);
        // loopback interface of the host: ifIndex 1, "lo"
        assertEquals("lo", ports.getRow("NCMSNMPInterface", new Criteria(new Column("NCMSNMPInterface", "IFINDEX"), Integer.valueOf(1), 0)).get("IFDESCR"));
        // the summary the reports read: every port counted once, and when the scan succeeded
        DataObject summary = DataAccess.get("NCMSwitchPortSummary", new Criteria(new Column("NCMSwitchPortSummary", "RESOURCEID"), Long.valueOf(940001L), 0));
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
        DataObject summary = DataAccess.get("NCMSwitchPortSummary", new Criteria(new Column("NCMSwitchPortSummary", "RESOURCEID"), Long.valueOf(940002L), 0));
        assertNotNull(summary.getFirstValue("NCMSwitchPortSummary", "LASTSCANTIME"));
        assertNull(summary.getFirstValue("NCMSwitchPortSummary", "LASTSUCCESSSCAN"));
        assertEquals(Integer.valueOf(0), summary.getFirstValue("NCMSwitchPortSummary", "TOTALPORTCOUNT"));
    }
}
