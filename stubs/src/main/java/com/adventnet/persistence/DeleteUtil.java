// Stand-in for the framework's bulk delete helper: deletes the table's rows matching a criteria.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

public final class DeleteUtil {
    private DeleteUtil() {
    }

    public static int executeDelete(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceImpl.getInstance().delete(tableName, criteria);
    }
}
