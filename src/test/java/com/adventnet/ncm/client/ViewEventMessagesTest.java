/*
 * Drives view events and actions of the web pages through TestServer and checks the JSON or HTML
 * they answer. It covers the status text after a failed credential update and a sent sysOID
 * request, the deletion messages of a device group and a shared profile, the search text, and the
 * paging of search and config-search results. Rows are created through the same pages or by direct
 * SQL before each check. Ids are read back with TestServer.count, which here gives the value a
 * query selects.
 */
package com.adventnet.ncm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the pages answer after an event or action: the outcome and its text, naming no raw key or placeholder. */
public class ViewEventMessagesTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void viewEventsAnswerTheirOutcomeAsText() throws Exception {
        // a credential update of a device that is not there
        assertEquals("{\"STATUS\":\"FAILURE\",\"STATUS_MESSAGE\":\"The credentials could not be updated.\"}",
                TestServer.get("/NCMCredentialView.ve?RESOURCEID_LIST=953401")[1]);
        String sysOID = TestServer.get("/NCMAddSysOIDView.ve?DEVICE_BEHAVIOUR=Cisco+IOS&SYSOID=.1.3.6.1.4.1.9.1.95340&MODEL=events-model&SERIES=events-series")[1];
        assertEquals("{\"STATUS\":\"SUCCESS\",\"STATUS_MESSAGE\":\"The system OID request has been sent.\"}", sysOID);
    }

    @Test
    public void deletionsTellWhatWasDeleted() throws Exception {
        TestServer.get("/DeviceGroupViewController.ve?DEVICE_GROUP_NAME=events-group&GLOBAL_DEVICE_GROUP=true&ComponentSelection=SpecificDevice&SELECTEDDEVICES=1");
        // The group just created is found by its name, and count gives its id for the delete
        // request.
        String group = TestServer.get("/DeviceGroupAction.do?ACTION_TYPE=DELETE&DEVICE_GROUP_ID="
                + TestServer.count("SELECT device_group_id FROM NCMDeviceGroup WHERE device_group_name = 'events-group'"))[1];
        assertTrue(group, group.contains("The device group has been deleted."));
        TestServer.post("/SharedProfileAddAction.do", "IS_SNMP_PROFILE=true&PROFILENAME=events-profile&snmp_version=1&snmp_port=161&snmp_readcommunity=public");
        // The stored profile name carries an Snmp_ prefix before the name given in PROFILENAME, so
        // the lookup uses Snmp_events-profile.
        String profile = TestServer.post("/SharedProfileMenuAction.do", "OPERATIONTYPE=DELETE&PROFILEID="
                + TestServer.count("SELECT profileid FROM NCMSharedProfile WHERE profilename = 'Snmp_events-profile'"))[1];
        assertTrue(profile, profile.contains("The credential profile has been deleted."));
    }

    @Test
    public void searchShowsResultsOfTheWholeText() throws Exception {
        // SEARCH_INPUT decodes to events R&D; the results page is read afterwards from
        // NCMContainer.cc.
        TestServer.post("/NCMSearchView.ve", "SEARCH_VIEWNAME=NCMSearchResultsView&SEARCH_INPUT=events+R%26D");
        String page = TestServer.get("/NCMContainer.cc")[1];
        // The expected text keeps the part after the ampersand, with the ampersand escaped twice
        // as the page renders it, so a search cut off at & fails here.
        assertTrue(page, page.contains("events R&amp;amp;D"));
    }

    @Test
    public void searchPagesTenDevicesAtATimeByResourceId() throws Exception {
        // Eleven devices, one more than a page holds. 953501 is named events-paged-99 and 953511
        // is named events-paged-89, so ordering by name would put 953511 first.
        for (long id = 953501L; id <= 953511L; id++) {
            // named in the reverse order of their ids
            TestServer.device(id, "events-paged-" + (953600L - id));
        }
        // and of different models
        TestServer.sql("UPDATE NCMResource SET model = 'events-paged-model' WHERE resourceid = 953501");
        String first = TestServer.get("/NCMSearchResultsView.cc?SEARCH_STRING=events-paged")[1];
        // The first page must run from 953501 to 953510, ten ids in id order.
        assertTrue(first, first.contains("<td>FIRST_RESOURCE_ID</td><td>953501</td>") && first.contains("<td>LAST_RESOURCE_ID</td><td>953510</td>"));
        // The next page is asked for after LAST_RESOURCE_ID 953510 with APPROX_MATCHES 11, so only
        // 953511 remains and no SHOW_NEXT may appear.
        String next = TestServer.get("/NCMSearchResultsView.cc?SEARCH_STRING=events-paged&IS_NEXT=true&LAST_RESOURCE_ID=953510&APPROX_MATCHES=11")[1];
        assertTrue(next, next.contains("<td>FIRST_RESOURCE_ID</td><td>953511</td>") && !next.contains("SHOW_NEXT"));
    }

    @Test
    public void configSearchPagesTenDevicesAtATimeByResourceId() throws Exception {
        // The same eleven-device paging as above, with ids 953521 to 953531, and each device also
        // holds a config the search matches.
        for (long id = 953521L; id <= 953531L; id++) {
            // named in the reverse order of their ids, each with a stored configuration that matches
            TestServer.device(id, "events-config-" + (953600L - id));
            // Each id doubles as the file, version and max-version id, so the four inserts link
            // the device to a file whose latest version holds hostname events-config.
            TestServer.sql("INSERT INTO NCMConfigFile (file_id, file_format, file_type) VALUES (?, 'Text', 'Running')", id);
            TestServer.sql("INSERT INTO NCMVersion (version_id, version_no, file_contents) VALUES (?, 1, ?)", id, "hostname events-config".getBytes());
            TestServer.sql("INSERT INTO NCMConfigFileMaxVersion (file_id, max_version_id) VALUES (?, ?)", id, id);
            TestServer.sql("INSERT INTO NCMResourceConfigFile (resourceid, file_id) VALUES (?, ?)", id, id);
        }
        String first = TestServer.get("/ConfigSearchView.cc?SEARCH_STRING=events-config")[1];
        assertTrue(first, first.contains("<td>FIRST_RESOURCE_ID</td><td>953521</td>") && first.contains("<td>LAST_RESOURCE_ID</td><td>953530</td>"));
        // RUNNING_CONFIG=true is sent on the next page, matching the Running file type of the
        // inserted configs.
        String next = TestServer.get("/ConfigSearchView.cc?SEARCH_STRING=events-config&IS_NEXT=true&LAST_RESOURCE_ID=953530&APPROX_MATCHES=11&RUNNING_CONFIG=true")[1];
        assertTrue(next, next.contains("<td>FIRST_RESOURCE_ID</td><td>953531</td>") && !next.contains("SHOW_NEXT"));
    }
}
