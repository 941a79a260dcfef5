// Stand-in for the host product's data comparison query builder: a query for all rows of a table.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.PreparedStatement;

public class ConstructQueryUtil {

    public PreparedStatement getQuery(String probeName, String tableName) throws Exception {
        if (tableName == null || !tableName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Invalid table name: " + tableName);
        }
        return RelationalAPI.getInstance().getConnection().prepareStatement("SELECT * FROM " + tableName);
    }
}
