// Stand-in for the framework's read-only persistence: the get methods of Persistence.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface ReadOnlyPersistence {
    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(String tableName, Row condition) throws DataAccessException;

    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

    DataObject get(List tableNames, Row condition) throws DataAccessException;

    DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException;

    DataObject get(String tableName, List optionalTableNames, Criteria criteria) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;

    /** The rows of the personality's tables for the dominant-table row matching the condition. */
    DataObject getForPersonality(String personalityName, Row condition) throws DataAccessException;

    /** Whether the row's key has a row in the personality's dominant table. */
    boolean isInstanceOf(Row row, String personalityName) throws DataAccessException;

    /** The personalities whose dominant table holds a row with the row's key. */
    List getPersonalities(Row row) throws DataAccessException;
}
