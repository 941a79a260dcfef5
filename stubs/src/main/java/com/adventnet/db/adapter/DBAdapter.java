// Stand-in for the framework's database adapter for PostgreSQL: its SQL generator, the names of
// the database and its tables, and a backup of the database through pg_dump.
package com.adventnet.db.adapter;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAdapter {
    private static final Logger LOGGER = Logger.getLogger(DBAdapter.class.getName());

    public SQLGenerator getSQLGenerator() { return new SQLGenerator(true); }

    public String getDBName(Connection con) throws SQLException { return con.getCatalog(); }

    public String getDefaultDB(Connection con) throws SQLException { return con.getCatalog(); }

    public List getTables(Connection con, String dbName) throws SQLException {
        List l = new ArrayList();
        DatabaseMetaData md = con.getMetaData();
        try (ResultSet rs = md.getTables(dbName, null, "%", new String[] {"TABLE"})) {
            while (rs.next()) l.add(rs.getString("TABLE_NAME"));
        }
        return l;
    }

    /** The database server is run by the system (.ci/run, pg_ctlcluster): nothing to start here. */
    public void setUpDB(String connectionURL, String userName, String password) {
    }

    public void shutDownDB(String connectionURL, String userName, String password) {
    }

    /** Dumps the database with pg_dump into dir/name.sql; 0 on success, 2 on failure. */
    public int backupDB(String dir, String name) {
        RelationalAPI api = RelationalAPI.getInstance();
        try {
            new File(dir).mkdirs();
            String url = api.getURL();
            java.net.URI u = new java.net.URI(url.substring("jdbc:".length()));
            String db = u.getPath().substring(1);
            ProcessBuilder pb = new ProcessBuilder("pg_dump", "-h", u.getHost(), "-p", String.valueOf(u.getPort() < 0 ? 5432 : u.getPort()),
                "-U", api.getUser(), "-f", new File(dir, name + ".sql").getPath(), db);
            if (api.getPassword() != null) pb.environment().put("PGPASSWORD", api.getPassword());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            return p.waitFor() == 0 ? 0 : 2;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Database backup failed", e);
            return 2;
        }
    }
}
