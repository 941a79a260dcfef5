/*
 * Runs the database backup tool as its own process against the started test server and inspects
 * the single zip it leaves behind. The database settings the tool reads are first written into the
 * installation's conf folder. The test then checks the tool's printed message and that exactly one
 * archive exists. It also checks that the archive's backup_info.xml holds the build number and
 * that the role table's dump holds the Administrator role.
 */
package com.adventnet.ncm.client.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.start.ToolRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.Test;

/** The database backup tool: a zip of the server's tables, from the settings of conf/database_params.conf. */
public class DEBackUpTest {

    @Test
    public void backupZipHoldsTheTablesRows() throws Exception {
        TestServer.start();
        File home = ToolRun.home();
        // The settings file has to be in place before the tool starts, because the tool takes its
        // database connection from it.
        Files.writeString(new File(home, "conf/database_params.conf").toPath(), ToolRun.databaseParams());
        String out = ToolRun.run(home, DEBackUp.class.getName(), Collections.<String>emptyList());
        assertTrue(out, out.contains("The backup has been stored in ../Backup"));
        File[] zips = new File(home, "Backup").listFiles();
        // listFiles gives null when the Backup folder was never made, so a run that wrote nothing
        // fails here with an exception rather than a failed count.
        assertEquals(out, 1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("backup_info.xml")).readAllBytes(), StandardCharsets.UTF_8).contains("<build-number>120000</build-number>"));
            String roles = new String(zip.getInputStream(zip.getEntry("aaarole.sql")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(roles, roles.contains("'Administrator'"));
        }
    }
}
