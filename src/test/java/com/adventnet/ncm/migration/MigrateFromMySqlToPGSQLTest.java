/*
 * Runs the MySQL-to-PostgreSQL migration tool against a MariaDB schema the test builds itself,
 * then reads the copied rows from the program's PostgreSQL database. Each test drops and recreates
 * the same six MySQL tables so it starts from known rows. It writes the tool's
 * database_params.conf to point at MySQL, and answers the tool's prompts with the PostgreSQL
 * settings from the db.* system properties. The second test leaves both criteria tables empty.
 */
package com.adventnet.ncm.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.start.ToolRun;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The migration of a MySQL installation's tables into PostgreSQL: MariaDB (mysql.url, started by .ci/run) holds
 * the installation's rows, the tool asks for the PostgreSQL database and copies the tables both catalogues list.
 */
public class MigrateFromMySqlToPGSQLTest {

    /**
     * Overridable with -Dmysql.url; the default is a local MariaDB on port 13306.
     */
    private static final String MYSQL_URL = System.getProperty("mysql.url", "jdbc:mysql://127.0.0.1:13306/ncm_mysql");

    @Test
    public void rowsOfTheMySqlInstallationReachPostgres() throws Exception {
        TestServer.start();
        try (Connection my = DriverManager.getConnection(MYSQL_URL, "ncm", "ncm"); Statement st = my.createStatement()) {
            // Dropping first lets the test rerun against a schema left over from an earlier run.
            st.execute("DROP TABLE IF EXISTS TableDetails, ColumnDetails, ACColumnConfiguration, RelationalCriteria, NCMCompRuleCriteria, CustDeviceSysOID");
            st.execute("CREATE TABLE TableDetails (TABLE_ID BIGINT PRIMARY KEY, TABLE_NAME VARCHAR(100))");
            st.execute("CREATE TABLE ColumnDetails (TABLE_ID BIGINT, COLUMN_NAME VARCHAR(100), DATA_TYPE VARCHAR(20))");
            st.execute("CREATE TABLE ACColumnConfiguration (COLUMNALIAS VARCHAR(100), STATIC_TEXT VARCHAR(100))");
            st.execute("CREATE TABLE RelationalCriteria (VALUE VARCHAR(500))");
            st.execute("CREATE TABLE NCMCompRuleCriteria (PATTERN VARCHAR(500))");
            st.execute("CREATE TABLE CustDeviceSysOID (SYSOID VARCHAR(100), MODEL VARCHAR(100), SERIES VARCHAR(100), DEVICETEMPLATEID BIGINT)");
            // TableDetails names one table that exists only in MySQL, so the tool's report for a
            // table missing from PostgreSQL is exercised alongside a table it copies.
            st.execute("INSERT INTO TableDetails VALUES (1, 'CustDeviceSysOID'), (2, 'OnlyInMySql')");
            st.execute("INSERT INTO ACColumnConfiguration VALUES ('buildnumber', '120000')");
            st.execute("INSERT INTO RelationalCriteria VALUES ('migrate')");
            st.execute("INSERT INTO NCMCompRuleCriteria VALUES ('interface .*')");
            st.execute("INSERT INTO CustDeviceSysOID VALUES ('.1.3.6.1.4.1.9.1.16', 'migrate-model-1', 'migrate', 16), ('.1.3.6.1.4.1.9.1.17', 'migrate-model-2', 'migrate', 17)");
        }
        File home = ToolRun.home();
        // The tool's home configuration names the MySQL source; the URL parameters ask the driver
        // for UTF-8.
        Files.writeString(new File(home, "conf/database_params.conf").toPath(),
                "drivername=org.gjt.mm.mysql.Driver\nurl=" + MYSQL_URL + "?useUnicode=true&characterEncoding=UTF-8\nusername=ncm\npassword=ncm\n");
        URI pg = new URI(System.getProperty("db.url").substring("jdbc:".length()));
        // The varargs come in prompt and answer pairs, each answer sent when its prompt appears. A
        // URI with no port gives -1, so 5432 is sent instead, and substring(1) drops the path's
        // leading slash.
        String out = ToolRun.run(home, MigrateFromMySqlToPGSQL.class.getName(), Collections.<String>emptyList(),
                "Server ipaddress:-", pg.getHost(), "Port number:-", String.valueOf(pg.getPort() < 0 ? 5432 : pg.getPort()),
                "Username:-", System.getProperty("db.user", "ncm"), "Password:-", System.getProperty("db.password", "ncm"), "DB Name:-", pg.getPath().substring(1));
        assertTrue(out, out.contains("The table -- OnlyInMySql does not exist in pgsql"));
        assertTrue(out, out.contains("Data migrated from MySQL to pgsql server successfully."));
        List<String> rows = new ArrayList<String>();
        // Reads the copied rows through the program's own connection, that is from PostgreSQL,
        // ordered so the list string below is fixed.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT sysoid, model, devicetemplateid FROM CustDeviceSysOID ORDER BY sysoid")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getLong(3));
            }
        }
        // Both MySQL rows arrive with their sysoid, model and template id unchanged.
        assertEquals("[.1.3.6.1.4.1.9.1.16 migrate-model-1 16, .1.3.6.1.4.1.9.1.17 migrate-model-2 17]", rows.toString());
    }

    /** An installation with no criteria rows: the longest stored value is null there, and the copy goes on. */
    @Test
    public void emptyCriteriaTablesDoNotStopTheCopy() throws Exception {
        TestServer.start();
        try (Connection my = DriverManager.getConnection(MYSQL_URL, "ncm", "ncm"); Statement st = my.createStatement()) {
            st.execute("DROP TABLE IF EXISTS TableDetails, ColumnDetails, ACColumnConfiguration, RelationalCriteria, NCMCompRuleCriteria, CustDeviceSysOID");
            st.execute("CREATE TABLE TableDetails (TABLE_ID BIGINT PRIMARY KEY, TABLE_NAME VARCHAR(100))");
            st.execute("CREATE TABLE ColumnDetails (TABLE_ID BIGINT, COLUMN_NAME VARCHAR(100), DATA_TYPE VARCHAR(20))");
            st.execute("CREATE TABLE ACColumnConfiguration (COLUMNALIAS VARCHAR(100), STATIC_TEXT VARCHAR(100))");
            st.execute("CREATE TABLE RelationalCriteria (VALUE VARCHAR(500))");
            st.execute("CREATE TABLE NCMCompRuleCriteria (PATTERN VARCHAR(500))");
            st.execute("CREATE TABLE CustDeviceSysOID (SYSOID VARCHAR(100), MODEL VARCHAR(100), SERIES VARCHAR(100), DEVICETEMPLATEID BIGINT)");
            // Only CustDeviceSysOID is listed this time, and no rows go into RelationalCriteria or
            // NCMCompRuleCriteria.
            st.execute("INSERT INTO TableDetails VALUES (1, 'CustDeviceSysOID')");
            st.execute("INSERT INTO ACColumnConfiguration VALUES ('buildnumber', '120000')");
            st.execute("INSERT INTO CustDeviceSysOID VALUES ('.1.3.6.1.4.1.9.1.44', 'empty-model', 'empty', 44)");
        }
        File home = ToolRun.home();
        // This URL carries no encoding parameters, unlike the first test's.
        Files.writeString(new File(home, "conf/database_params.conf").toPath(),
                "drivername=org.gjt.mm.mysql.Driver\nurl=" + MYSQL_URL + "\nusername=ncm\npassword=ncm\n");
        URI pg = new URI(System.getProperty("db.url").substring("jdbc:".length()));
        String out = ToolRun.run(home, MigrateFromMySqlToPGSQL.class.getName(), Collections.<String>emptyList(),
                "Server ipaddress:-", pg.getHost(), "Port number:-", String.valueOf(pg.getPort() < 0 ? 5432 : pg.getPort()),
                "Username:-", System.getProperty("db.user", "ncm"), "Password:-", System.getProperty("db.password", "ncm"), "DB Name:-", pg.getPath().substring(1));
        assertTrue(out, out.contains("Data migrated from MySQL to pgsql server successfully."));
        // Exactly one copied row shows the copy went on past the empty criteria tables.
        assertEquals(1, TestServer.count("SELECT count(*) FROM CustDeviceSysOID WHERE model = ?", "empty-model"));
    }
}
