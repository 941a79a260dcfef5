// Stand-in for the framework's relational API: a small JDBC connection pool over PostgreSQL
// (opened by PersistenceInitializer), the thread's transaction connection, and select queries
// run as SQL with the values as parameters.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static final int MAX_IDLE = 10;

    private final Deque<Connection> idle = new ArrayDeque<Connection>();
    private final DBAdapter adapter = new DBAdapter();
    private volatile String url;
    private volatile Properties props;

    public static RelationalAPI getInstance() { return INSTANCE; }

    /** Opens the pool on the given JDBC url (called by PersistenceInitializer). */
    public synchronized void initialize(String url, String user, String password) throws SQLException {
        closePool();
        Properties p = new Properties();
        if (user != null) p.setProperty("user", user);
        if (password != null) p.setProperty("password", password);
        // a failed statement inside a transaction undoes only itself, so the transaction goes on
        p.setProperty("autosave", "always");
        // text parameters are typed by the server, as the code sets strings for numeric columns too
        p.setProperty("stringtype", "unspecified");
        this.props = p;
        this.url = url;
        DriverManager.getConnection(url, p).close();
    }

    public boolean isInitialized() { return url != null; }

    private volatile boolean triedInit;

    /**
     * Opens persistence from the settings (PersistenceInitializer, with the folder of the system
     * property server.conf) when nothing opened it yet; tried once. Whether it is open.
     */
    public boolean ensureInitialized() {
        if (url != null) return true;
        synchronized (com.adventnet.persistence.PersistenceInitializer.class) {
            if (url == null && !triedInit) {
                triedInit = true;
                try {
                    com.adventnet.persistence.PersistenceInitializer.initialize(System.getProperty("server.conf"));
                } catch (Exception e) {
                    java.util.logging.Logger.getLogger(RelationalAPI.class.getName()).log(java.util.logging.Level.WARNING, "Cannot open persistence", e);
                }
            }
        }
        return url != null;
    }

    public String getURL() { return url; }

    public String getUser() { return props == null ? null : props.getProperty("user"); }

    public String getPassword() { return props == null ? null : props.getProperty("password"); }

    public synchronized void closePool() {
        for (Connection c : idle) {
            try { c.close(); } catch (SQLException ignored) { }
        }
        idle.clear();
        url = null;
    }

    /**
     * A connection: the thread's transaction connection when a transaction is active (close() then
     * leaves it open), else a pooled one in auto-commit mode that close() hands back to the pool.
     */
    public Connection getConnection() throws SQLException {
        Connection txn = TransactionManagerImpl.getInstance().getTransactionConnection();
        if (txn != null) return wrap(txn, false);
        return wrap(openRaw(), true);
    }

    /** A physical connection taken from the pool (auto-commit on). */
    Connection openRaw() throws SQLException {
        if (url == null && !ensureInitialized()) throw new SQLException("Persistence is not initialized: call PersistenceInitializer.initialize first");
        Connection c;
        synchronized (this) {
            c = idle.poll();
        }
        if (c != null && !c.isValid(2)) {
            try { c.close(); } catch (SQLException ignored) { }
            c = null;
        }
        if (c == null) c = DriverManager.getConnection(url, props);
        c.setAutoCommit(true);
        return c;
    }

    /** Hands a physical connection back to the pool. */
    void release(Connection c) {
        try {
            if (c.isClosed()) return;
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
            synchronized (this) {
                if (url != null && idle.size() < MAX_IDLE) {
                    idle.push(c);
                    return;
                }
            }
            c.close();
        } catch (SQLException e) {
            try { c.close(); } catch (SQLException ignored) { }
        }
    }

    private Connection wrap(final Connection c, final boolean pooled) {
        InvocationHandler h = new InvocationHandler() {
            private boolean closed;

            public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
                String n = m.getName();
                if (n.equals("close")) {
                    if (!closed && pooled) release(c);
                    closed = true;
                    return null;
                }
                if (n.equals("isClosed")) return closed || c.isClosed();
                if (closed) throw new SQLException("Connection is closed");
                if (!pooled && (n.equals("commit") || n.equals("rollback") && args == null || n.equals("setAutoCommit"))) {
                    return null; // the transaction manager ends the thread's transaction
                }
                try {
                    return m.invoke(c, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class}, h);
    }

    public DBAdapter getDBAdapter() { return adapter; }

    /** The SQL of the query with its values written as literals (for logs and for callers that run it as text). */
    public String getSelectSQL(SelectQuery query) throws QueryConstructionException {
        return new SQLGenerator(true).getSelectSQL(query);
    }

    /** Runs the select on the connection; the DataSet reads the live result until closed. */
    public DataSet executeQuery(SelectQuery query, Connection con) throws QueryConstructionException, SQLException {
        SQLGenerator gen = new SQLGenerator(false);
        String sql = gen.getSelectSQL(query);
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            SQLGenerator.bind(ps, gen.getParameters());
            return new DataSet(ps.executeQuery(), ps, gen.getColumnLabels());
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /** Runs the caller's SQL text; the DataSet reads the live result until closed. */
    public DataSet executeQuery(String sql, Connection con) throws SQLException {
        java.sql.Statement st = con.createStatement();
        try {
            return new DataSet(st.executeQuery(sql), st, null);
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    /** Runs an INSERT/UPDATE/DELETE with the values as parameters; the count of rows changed. */
    public int executeUpdate(String sql, List params, Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            SQLGenerator.bind(ps, params);
            return ps.executeUpdate();
        }
    }
}
