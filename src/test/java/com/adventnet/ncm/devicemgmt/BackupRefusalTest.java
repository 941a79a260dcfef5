/*
 * Inserts devices straight into the resource, state and operation tables and calls pullConfig
 * directly. Each call is expected to be refused with an NCMException, and the error code at the
 * start of the returned text is checked. The refusals come from the device's state, from a backup
 * still marked in progress with an end time ahead, and from the licence violation flag that
 * updateLCDetails sets. An in-progress mark whose end time has passed is let through instead, and
 * then fails for want of a backup operation. The licence test reads and restores the private
 * lcViolation flag by reflection, so tests that run after it see the flag's original value.
 */
package com.adventnet.ncm.devicemgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.NCMException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.lang.reflect.Field;

import com.adventnet.ncm.start.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

/** The checks a configuration backup passes before it reaches a device, and the licence in force. */
public class BackupRefusalTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * The operation type is fixed to Backup; endTime is in milliseconds, as the callers pass
     * System.currentTimeMillis() plus ten minutes for a live mark and 1 for a long-expired one.
     */
    private static long device(long id, String state, String operationStatus, long endTime) throws Exception {
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, simulated) VALUES (?, ?, false)", id, "refusal-dev-" + id);
        TestServer.sql("INSERT INTO NCMResourceStateHolder (resourceid, status) VALUES (?, ?)", id, state);
        TestServer.sql("INSERT INTO NCMOperationStateHolder (resourceid, operationtype, operationstatus, endtime) VALUES (?, 'Backup', ?, ?)",
                id, operationStatus, endTime);
        return id;
    }

    /**
     * Joins the code and message as "code message", so callers can match the code with startsWith
     * or the text with contains.
     */
    private static String pullFails(long id) throws Exception {
        try {
            DeviceMgmtUtils.getInstance().pullConfig(id, "admin", "admin", "refusal", "admin", true);
        } catch (NCMException e) {
            return e.getErrorCode() + " " + e.getMessage();
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("backup of " + id + " was not refused");
        return null;
    }

    @Test
    public void backupIsRefusedByTheDeviceState() throws Exception {
        assertTrue(pullFails(device(930101, "NOTREADY", "SUCCESS", 0)).startsWith("10001 "));
        assertTrue(pullFails(device(930102, "DISABLED", "SUCCESS", 0)).startsWith("10002 "));
        // The end time lies 600000 ms (ten minutes) ahead, which keeps the in-progress mark live
        // for the whole call.
        long running = device(930103, "READY", "INPROGRESS", System.currentTimeMillis() + 600000);
        assertTrue(pullFails(running).startsWith("10003 "));
    }

    @Test
    public void backupWithoutAnOperationLeavesTheStateAlone() throws Exception {
        // an expired in-progress mark no longer blocks; the device has no backup operation
        long id = device(930104, "READY", "INPROGRESS", 1);
        assertTrue(pullFails(id).contains("No Operation Configured"));
        Criteria cri = new Criteria(new Column("NCMOperationStateHolder", "RESOURCEID"), id, QueryConstants.EQUAL);
        // An ENDTIME still at 1 shows that the refused call did not rewrite the operation's row.
        assertEquals(1L, DataAccess.get("NCMOperationStateHolder", cri).getFirstValue("NCMOperationStateHolder", "ENDTIME"));
    }

    @Test
    public void managedDevicesBeyondTheLicenceStopDeviceOperations() throws Exception {
        DeviceMgmtUtils utils = DeviceMgmtUtils.getInstance();
        // lcViolation is private, so it is opened by reflection, and its value is saved before the
        // recount changes it.
        Field flag = DeviceMgmtUtils.class.getDeclaredField("lcViolation");
        flag.setAccessible(true);
        boolean before = flag.getBoolean(utils);
        long id = device(930105, "READY", "SUCCESS", 0);
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid) VALUES (?)", id);
        // A managed device in NCMResourcesInfo is what the recount counts against the allowance.
        TestServer.sql("INSERT INTO ManagedStateHolder (resourceid, managed) VALUES (?, true)", id);
        try {
            // the installation has no device allowance: the cleanup's recount sets the violation
            utils.updateLCDetails();
            assertTrue(pullFails(id).startsWith("10004 "));
        } finally {
            // Unmanaging the device and restoring the flag keeps this licence state out of the
            // other tests on the shared server.
            TestServer.sql("UPDATE ManagedStateHolder SET managed = false WHERE resourceid = ?", id);
            flag.setBoolean(utils, before);
        }
    }
}
