// Stand-in for the framework's data object: rows per table, read by Persistence.get or built by
// the caller, that knows which rows were added, changed or deleted since (see WritableDataObject).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable, java.io.Serializable {
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    void deleteRows(String tableName, Row condition) throws DataAccessException;

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator getRows(String tableName, Row condition) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row condition) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    /** The first row of the join's base table that joins a row matching the criteria. */
    Row getRow(String tableName, Criteria criteria, com.adventnet.ds.query.Join join) throws DataAccessException;

    Row getFirstRow(String tableName, Row condition) throws DataAccessException;

    Row findRow(Row row) throws DataAccessException;

    /** The values of the column over the table's rows. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    /** The given row with the rows of the listed tables that relate to it (by foreign key or join). */
    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    /** Names how two tables of this object relate, for getDataObject. */
    void addJoin(com.adventnet.ds.query.Join join) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    boolean containsTable(String tableName) throws DataAccessException;

    boolean isEmpty();

    int size(String tableName) throws DataAccessException;

    List getTableNames() throws DataAccessException;

    void merge(DataObject other) throws DataAccessException;

    void append(DataObject other) throws DataAccessException;

    /** Added, changed and deleted rows in the order the operations were made: {"INSERT"|"UPDATE"|"DELETE", Row}. */
    List getOperations();

    /** Forgets the operations (after they were stored). */
    void clearOperations();

    Object clone();
}
