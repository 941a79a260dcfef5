// Stand-in for the framework's JTA transaction manager: one JDBC connection per thread between
// begin and commit/rollback; persistence calls and RelationalAPI.getConnection on that thread use it.
package com.adventnet.db.api;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TransactionManagerImpl implements TransactionManager {
    private static final TransactionManagerImpl INSTANCE = new TransactionManagerImpl();
    private final ThreadLocal<Txn> current = new ThreadLocal<Txn>();

    public static TransactionManagerImpl getInstance() { return INSTANCE; }

    /** The connection of the thread's active transaction, or null. */
    Connection getTransactionConnection() throws SQLException {
        Txn t = current.get();
        if (t == null) return null;
        if (t.con == null) {
            t.con = RelationalAPI.getInstance().openRaw();
            t.con.setAutoCommit(false);
        }
        return t.con;
    }

    public void begin() throws NotSupportedException, SystemException {
        if (current.get() != null) throw new NotSupportedException("A transaction is already active on this thread");
        current.set(new Txn());
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
        Txn t = current.get();
        if (t == null) throw new IllegalStateException("No transaction on this thread");
        if (t.status == Status.STATUS_MARKED_ROLLBACK) {
            rollback();
            throw new RollbackException("The transaction was marked for rollback");
        }
        try {
            for (Synchronization s : t.syncs) s.beforeCompletion();
            if (t.con != null) t.con.commit();
            t.status = Status.STATUS_COMMITTED;
        } catch (SQLException e) {
            t.status = Status.STATUS_ROLLEDBACK;
            RollbackException re = new RollbackException(e.getMessage());
            re.initCause(e);
            end(t);
            throw re;
        }
        end(t);
    }

    public void rollback() throws SystemException {
        Txn t = current.get();
        if (t == null) throw new IllegalStateException("No transaction on this thread");
        try {
            if (t.con != null) t.con.rollback();
        } catch (SQLException e) {
            SystemException se = new SystemException(e.getMessage());
            se.initCause(e);
            throw se;
        } finally {
            t.status = Status.STATUS_ROLLEDBACK;
            end(t);
        }
    }

    private void end(Txn t) {
        current.remove();
        for (Synchronization s : t.syncs) s.afterCompletion(t.status);
        if (t.con != null) {
            try {
                t.con.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
            RelationalAPI.getInstance().release(t.con);
        }
    }

    public void setRollbackOnly() throws SystemException {
        Txn t = current.get();
        if (t == null) throw new IllegalStateException("No transaction on this thread");
        t.status = Status.STATUS_MARKED_ROLLBACK;
    }

    public int getStatus() {
        Txn t = current.get();
        return t == null ? Status.STATUS_NO_TRANSACTION : t.status;
    }

    public Transaction getTransaction() { return current.get(); }

    public void resume(Transaction tobj) throws InvalidTransactionException, SystemException {
        if (current.get() != null) throw new IllegalStateException("A transaction is already active on this thread");
        if (!(tobj instanceof Txn)) throw new InvalidTransactionException();
        current.set((Txn) tobj);
    }

    public Transaction suspend() {
        Txn t = current.get();
        current.remove();
        return t;
    }

    /**
     * The value is ignored and no timeout is kept, unlike JTA, where it sets the timeout for
     * transactions begun afterwards on this thread.
     */
    public void setTransactionTimeout(int seconds) {
    }

    private class Txn implements Transaction {
        Connection con;
        int status = Status.STATUS_ACTIVE;
        final List<Synchronization> syncs = new ArrayList<Synchronization>();

        /**
         * Completes whatever transaction is current on the calling thread, which may not be this
         * object, whereas JTA's Transaction.commit completes the transaction it is called on.
         */
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            TransactionManagerImpl.this.commit();
        }

        public boolean delistResource(XAResource r, int flag) { return false; }

        /**
         * Nothing is enlisted and false is returned, unlike JTA, where the XA resource joins the
         * transaction; work runs on the thread's single JDBC connection instead.
         */
        public boolean enlistResource(XAResource r) { return false; }

        public int getStatus() { return status; }

        public void registerSynchronization(Synchronization s) { syncs.add(s); }

        public void rollback() throws SystemException { TransactionManagerImpl.this.rollback(); }

        public void setRollbackOnly() { status = Status.STATUS_MARKED_ROLLBACK; }
    }
}
