// Stand-in for the framework's persistence service: reads DataObjects with select queries and
// stores the rows a DataObject added, changed or deleted (see PersistenceImpl).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence extends ReadOnlyPersistence {
    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;

    int delete(Row row) throws DataAccessException;

    int delete(String tableName, Criteria criteria) throws DataAccessException;

    int delete(String tableName, Row condition) throws DataAccessException;

    DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException;

    void createTable(String moduleName, com.adventnet.db.persistence.metadata.TableDefinition tableDefinition) throws DataAccessException;
}
