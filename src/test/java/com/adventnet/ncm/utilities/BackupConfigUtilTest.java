/*
 * Tests the export of each device's current configuration into config_backup under server.home,
 * once through the command-line tool run in a JVM of its own and once through the disaster
 * recovery action. The class setup seeds two devices, each with a running configuration of two
 * versions, and a group holding only the first device. The exported and contents helpers read what
 * an export left in that folder. The clear helper empties it before each export, so files from an
 * earlier run are never counted.
 */
package com.adventnet.ncm.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.persistence.DataAccess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The export of each device's current configurations into config_backup: the tool and the disaster recovery page. */
public class BackupConfigUtilTest {

    private static File exports;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // Both tests read the same folder, so both rely on clear before each export.
        exports = new File(System.getProperty("server.home"), "config_backup");
        // The name suffix is id - 941710, so 941711 becomes backuptool-r1 and 941712 becomes
        // backuptool-r2.
        for (long id : new long[] {941711L, 941712L}) {
            TestServer.device(id, "backuptool-r" + (id - 941710L));
            TestServer.sql("INSERT INTO NCMConfigFile (file_id, file_format, file_type) VALUES (?, 'Text', 'Running')", id);
            TestServer.sql("INSERT INTO NCMResourceConfigFile (resourceid, file_id) VALUES (?, ?)", id, id);
            for (int v = 1; v <= 2; v++) {
                // Version ids are id * 10 + v: for device 941711 they are 9417111 and 9417112.
                TestServer.sql("INSERT INTO NCMVersion (version_id, version_no, file_contents) VALUES (?, ?, ?)",
                        id * 10 + v, v, ("hostname backuptool-r" + (id - 941710L) + " v" + v).getBytes(StandardCharsets.UTF_8));
            }
            // The max version points at version 2, which is why the tests expect the text ending
            // in v2 rather than v1.
            TestServer.sql("INSERT INTO NCMConfigFileMaxVersion (file_id, max_version_id) VALUES (?, ?)", id, id * 10 + 2);
        }
        // a group of one device, made through the device group screen
        assertEquals("200", TestServer.get("/DeviceGroupViewController.ve?DEVICE_GROUP_NAME=backuptool-group&GLOBAL_DEVICE_GROUP=true"
                + "&ComponentSelection=SpecificDevice&SELECTEDDEVICES=941711")[0]);
    }

    /** The exported files of the device, as folder/name below the date folder. */
    private static List<String> exported(String device) throws Exception {
        // Before any export the folder may not exist, so the helper returns an empty list and the
        // assertion on "[]" still holds.
        if (!exports.isDirectory()) {
            return new ArrayList<String>();
        }
        try (Stream<Path> files = Files.walk(exports.toPath())) {
            // The trailing underscore keeps backuptool-r1 from also matching names such as
            // backuptool-r10. Each match is made relative to config_backup, and its first folder
            // is dropped. For example, <date>/backuptool-group/backuptool-r1_Running.txt gives
            // backuptool-group/backuptool-r1_Running.txt.
            return files.filter(p -> p.getFileName().toString().startsWith(device + "_"))
                    .map(p -> exports.toPath().relativize(p)).map(p -> p.subpath(1, p.getNameCount()).toString())
                    .collect(Collectors.toList());
        }
    }

    private static String contents(String device) throws Exception {
        try (Stream<Path> files = Files.walk(exports.toPath())) {
            // This throws if the folder is missing or holds no <device>_Running.txt, because get
            // is called on an empty Optional. The bytes are decoded with the platform charset.
            return new String(Files.readAllBytes(files.filter(p -> p.getFileName().toString().equals(device + "_Running.txt")).findFirst().get()));
        }
    }

    /** Runs the tool's main from a bin folder beside the server's conf, as the README says. */
    private static void runTool(String... group) throws Exception {
        File bin = new File(System.getProperty("server.home"), "bin");
        bin.mkdirs();
        // The child JVM gets the test's classpath and db.url. Group names are passed on as the
        // tool's arguments; with none, the test expects every device to be exported.
        List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Ddb.url=" + System.getProperty("db.url"), "-cp", System.getProperty("java.class.path"), BackupConfigUtil.class.getName()));
        cmd.addAll(List.of(group));
        // Output is discarded, so a chatty tool cannot stall on a full pipe; only the exit value
        // is checked.
        Process tool = new ProcessBuilder(cmd).directory(bin).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(tool.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, tool.exitValue());
    }

    private static void clear() throws Exception {
        if (exports.isDirectory()) {
            try (Stream<Path> files = Files.walk(exports.toPath())) {
                // In reverse order a folder's entries come before the folder itself, so each
                // folder is empty when deleted. config_backup itself is deleted too, and delete
                // failures are ignored.
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }

    @Test
    public void toolExportsAllDevicesAndANamedGroup() throws Exception {
        clear();
        runTool();
        assertEquals("[backuptool-r1_Running.txt]", exported("backuptool-r1").toString());
        assertEquals("[backuptool-r2_Running.txt]", exported("backuptool-r2").toString());
        assertEquals("hostname backuptool-r1 v2", contents("backuptool-r1"));
        clear();
        runTool("backuptool-group");
        // With a group argument, files land in a folder named after the group, and backuptool-r2,
        // which is not in the group, gets nothing.
        assertEquals("[backuptool-group/backuptool-r1_Running.txt]", exported("backuptool-r1").toString());
        assertEquals("[]", exported("backuptool-r2").toString());
    }

    @Test
    public void disasterRecoveryPageExportsTheConfigurations() throws Exception {
        clear();
        assertEquals("200", TestServer.get("/ExecuteConfigExportAction.do")[0]);
        // This polls up to 100 times at 100 ms, about 10 seconds, until the action has written an
        // audit row.
        for (int i = 0; i < 100 && DataAccess.get("NCMDisasterExecAudit", (Criteria) null).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("SUCCESS", DataAccess.get("NCMDisasterExecAudit", (Criteria) null).getFirstValue("NCMDisasterExecAudit", "STATUS"));
        assertEquals("hostname backuptool-r2 v2", contents("backuptool-r2"));
        assertFalse(exported("backuptool-r1").isEmpty());
    }
}
