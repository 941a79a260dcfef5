/*
 * Adds SNMP profiles through SharedProfileAddAction.do, deletes two of them in one
 * SharedProfileMenuAction.do request, and counts the rows left in the connection spec tables. rows
 * finds a profile's rows by the id $Snmp_ plus its name, while the profile itself is stored as
 * Snmp_ plus its name.
 */
package com.adventnet.ncm.client.admin.sharedprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** SNMP profiles added and deleted through their actions: a profile's connection spec goes with it. */
public class SharedProfileTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Sends the community fields and the v3 user fields for every version; the checks below show a
     * v3 profile getting a USMParams row.
     */
    private static void add(String name, String version) throws Exception {
        TestServer.post("/SharedProfileAddAction.do", "IS_SNMP_PROFILE=true&PROFILENAME=" + name + "&snmp_version=" + version + "&snmp_port=161"
                + "&snmp_readcommunity=public&snmp_writecommunity=private&snmp_username=profile-user&snmp_contextname=&snmp_authprotocol=21"
                + "&snmp_privprotocol=51&snmp_authpassword=profile-auth-pass&snmp_privpassword=profile-priv-pass");
    }

    private static long rows(String table, String column, String name) throws Exception {
        return TestServer.count("SELECT count(*) FROM " + table + " WHERE " + column + " = ?", "$Snmp_" + name);
    }

    @Test
    public void deletedSnmpProfileTakesItsConnectionSpec() throws Exception {
        // The profile view must render before any profile is added.
        assertTrue(TestServer.get("/SharedProfileView.cc")[1].contains("profileNameDO"));
        add("profile-v1", "1");
        add("profile-v3", "3");
        add("profile-kept", "1");
        assertEquals(1, rows("SnmpConnectionSpec", "connectionid", "profile-v1"));
        assertEquals(1, rows("USMParams", "ssparamsid", "profile-v3"));
        String ids = "";
        for (String name : new String[] {"profile-v1", "profile-v3"}) {
            // Each profile id is appended as another PROFILEID, so both profiles are deleted in
            // one request.
            ids += "&PROFILEID=" + TestServer.count("SELECT profileid FROM NCMSharedProfile WHERE profilename = ?", "Snmp_" + name);
        }
        TestServer.post("/SharedProfileMenuAction.do", "OPERATIONTYPE=DELETE" + ids);
        for (String name : new String[] {"profile-v1", "profile-v3"}) {
            // The sum across all five tables must be 0, so no rows of either deleted profile may
            // remain.
            assertEquals(0, rows("ConnectionSpec", "connectionid", name) + rows("SnmpConnectionSpec", "connectionid", name)
                    + rows("IPParameters", "transportparamsid", name) + rows("SnmpV3ConnectionSpec", "connectionid", name) + rows("USMParams", "ssparamsid", name));
        }
        // The kept v1 profile must still have one SnmpConnectionSpec row and one IPParameters row,
        // 2 in all.
        assertEquals(2, rows("SnmpConnectionSpec", "connectionid", "profile-kept") + rows("IPParameters", "transportparamsid", "profile-kept"));
    }
}
