package com.adventnet.ncm.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.start.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The users of a master installation as its slaves read them (ReadUsersFromMasterServlet). */
public class MasterUsersTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        UserManagementUtil.createUser("t21-master", "T21-secret!", "Operator", false, "t21@ncm.test", null);
    }

    @Test
    public void masterListsEachUserWithRolePasswordAndMail() throws Exception {
        String[] answer = TestServer.getSignedOut("/ReadUsersFromMasterServlet");
        assertEquals("200", answer[0]);
        assertTrue(answer[1], answer[1].matches("(?s).*<discoverydata><username>t21-master</username><userrole>Operator</userrole>"
                + "<password>[0-9a-f]{64}</password><emailid>t21@ncm.test</emailid><saltvalue>[0-9a-f]+</saltvalue></discoverydata>.*"));
        // a user without a mail address is sent as "nullvalue", which the slave reads as none
        assertTrue(answer[1], answer[1].matches("(?s).*<username>admin</username><userrole>Administrator</userrole>"
                + "<password>[0-9a-f]{64}</password><emailid>nullvalue</emailid>.*"));
    }
}
