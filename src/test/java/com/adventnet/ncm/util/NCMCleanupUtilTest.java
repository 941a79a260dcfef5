package com.adventnet.ncm.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.ncm.start.TestServer;
import org.junit.Test;

/**
 * The audits that the database cleanup settings keep: the daily cleanup (which first stops an
 * installation with no licence days left) deletes the older ones in parts of at most 10000.
 */
public class NCMCleanupUtilTest {

    @Test
    public void cleanupDeletesEveryAuditOlderThanTheSettingKeeps() throws Exception {
        TestServer.start();
        assertEquals("200", TestServer.get("/DatabaseCleanupView.ve?DELETE_AUDIT_HISTORY=true&AUDIT_HISTORY_SIZE=30")[0]);
        // one audit long ago and, after the part around it, more than one part's worth just past the limit
        TestServer.sql("INSERT INTO NCMOperationAudit (operation_audit_id, executedon) VALUES (4460000, now() - interval '400 days')");
        TestServer.sql("INSERT INTO NCMOperationAudit (operation_audit_id, executedon) SELECT 4460000 + g, now() - interval '31 days' + g * interval '1 ms' FROM generate_series(1, 10001) g");
        TestServer.sql("INSERT INTO NCMOperationAudit (operation_audit_id, executedon) VALUES (4470002, now() - interval '29 days')");
        NCMCleanupUtil.getInstance().deleteOlderAudits();
        assertEquals(0, TestServer.count("SELECT count(*) FROM NCMOperationAudit WHERE operation_audit_id BETWEEN 4460000 AND 4470001"));
        assertEquals(1, TestServer.count("SELECT count(*) FROM NCMOperationAudit WHERE operation_audit_id = 4470002"));
    }
}
