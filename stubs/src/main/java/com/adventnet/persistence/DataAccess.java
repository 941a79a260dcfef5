// Stand-in for the framework's static persistence entry: the same reads and writes as
// Persistence (through PersistenceImpl) and the thread-bound JTA transaction manager.
package com.adventnet.persistence;

import com.adventnet.db.api.TransactionManagerImpl;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;
import javax.transaction.TransactionManager;

public final class DataAccess {
    private DataAccess() {
    }

    private static Persistence p() { return PersistenceImpl.getInstance(); }

    public static TransactionManager getTransactionManager() { return TransactionManagerImpl.getInstance(); }

    public static DataObject constructDataObject() { return new WritableDataObject(); }

    public static DataObject get(SelectQuery query) throws DataAccessException { return p().get(query); }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException { return p().get(tableName, criteria); }

    public static DataObject get(String tableName, Row condition) throws DataAccessException { return p().get(tableName, condition); }

    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException { return p().get(tableNames, criteria); }

    public static DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException {
        return p().get(tableNames, optionalTableNames, criteria);
    }

    public static DataObject get(String tableName, List optionalTableNames, Criteria criteria) throws DataAccessException {
        return p().get(tableName, optionalTableNames, criteria);
    }

    public static DataObject get(List tableNames, Row condition) throws DataAccessException { return p().get(tableNames, condition); }

    public static DataObject add(DataObject dataObject) throws DataAccessException { return p().add(dataObject); }

    public static DataObject update(DataObject dataObject) throws DataAccessException { return p().update(dataObject); }

    public static int update(UpdateQuery query) throws DataAccessException { return p().update(query); }

    public static int delete(Criteria criteria) throws DataAccessException { return p().delete(criteria); }

    public static int delete(Row row) throws DataAccessException { return p().delete(row); }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException { return p().delete(tableName, criteria); }

    public static int delete(String tableName, Row condition) throws DataAccessException { return p().delete(tableName, condition); }

    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException { return p().fillGeneratedValues(dataObject); }

    public static void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
        p().createTable(moduleName, tableDefinition);
    }
}
