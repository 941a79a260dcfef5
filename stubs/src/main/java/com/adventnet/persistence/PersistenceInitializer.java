// Stand-in for the framework's persistence start: reads the database settings (url, username and
// password of database_params.conf in the given folder, else conf/database_params.conf on the
// classpath; system properties db.url, db.user, db.password override), opens the connection pool
// and, on an empty database, runs the schema files (every schema/*.sql on the classpath, in name order).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PersistenceInitializer {
    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static final Properties CONF = new Properties();

    private PersistenceInitializer() {
    }

    public static synchronized void initialize(String confDir) throws Exception {
        Properties p = new Properties();
        File f = confDir == null ? null : new File(confDir, "database_params.conf");
        if (f != null && f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        } else {
            try (InputStream in = PersistenceInitializer.class.getClassLoader().getResourceAsStream("conf/database_params.conf")) {
                if (in == null) throw new IOException("No database settings: conf/database_params.conf is not on the classpath");
                p.load(in);
            }
        }
        CONF.clear();
        CONF.putAll(p);
        RelationalAPI.getInstance().initialize(System.getProperty("db.url", p.getProperty("url")),
            System.getProperty("db.user", p.getProperty("username")), System.getProperty("db.password", p.getProperty("password")));
        MetaDataUtil.clearCache();
        if (isEmpty()) loadSchema();
    }

    public static String getConfigurationValue(String key) {
        if ("DBName".equals(key)) return CONF.getProperty("DBName", "postgres");
        return CONF.getProperty(key);
    }

    /** Every module's tables come with the schema: nothing more to load. */
    public static void loadModule(String moduleName) {
    }

    public static synchronized void stopDB() {
        RelationalAPI.getInstance().closePool();
        MetaDataUtil.clearCache();
    }

    private static boolean isEmpty() throws SQLException {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = current_schema()")) {
            rs.next();
            return rs.getLong(1) == 0;
        }
    }

    private static void loadSchema() throws Exception {
        TreeMap<String, URL> files = schemaFiles();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                for (URL u : files.values()) {
                    LOGGER.log(Level.INFO, "Loading schema {0}", u);
                    String sql;
                    try (InputStream in = u.openStream()) {
                        sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    for (String s : split(sql)) st.execute(s);
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        }
        MetaDataUtil.clearCache();
    }

    private static TreeMap<String, URL> schemaFiles() throws IOException {
        TreeMap<String, URL> files = new TreeMap<String, URL>();
        Enumeration<URL> dirs = PersistenceInitializer.class.getClassLoader().getResources("schema");
        for (URL dir : Collections.list(dirs)) {
            if ("file".equals(dir.getProtocol())) {
                File[] fs = new File(dir.getPath().replace("%20", " ")).listFiles();
                if (fs != null) for (File x : fs) if (x.getName().endsWith(".sql")) files.put(x.getName(), x.toURI().toURL());
            } else if ("jar".equals(dir.getProtocol())) {
                JarFile jar = ((JarURLConnection) dir.openConnection()).getJarFile();
                for (JarEntry e : Collections.list(jar.entries())) {
                    String n = e.getName();
                    if (n.startsWith("schema/") && n.endsWith(".sql") && n.indexOf('/', 7) < 0) {
                        files.put(n.substring(7), new URL("jar:" + dir.getPath().substring(0, dir.getPath().indexOf("!/") + 2) + n));
                    }
                }
            }
        }
        return files;
    }

    /** Splits a script at the semicolons outside quotes, dollar quotes and comments. */
    static List<String> split(String sql) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quote = false;
        boolean dollar = false;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (!quote && !dollar && ch == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                while (i < sql.length() && sql.charAt(i) != '\n') i++;
                cur.append('\n');
                continue;
            }
            if (!dollar && ch == '\'') quote = !quote;
            if (!quote && ch == '$' && i + 1 < sql.length() && sql.charAt(i + 1) == '$') {
                dollar = !dollar;
                cur.append("$$");
                i++;
                continue;
            }
            if (!quote && !dollar && ch == ';') {
                if (cur.toString().trim().length() > 0) out.add(cur.toString().trim());
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        if (cur.toString().trim().length() > 0) out.add(cur.toString().trim());
        return out;
    }
}
