// Stand-in for the host product's SQL query API: runs a query on the database and gives its rows.
package com.adventnet.mickeyclient.oputils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SQLQueryAPI {

    public static TableDatasetModel getAsTableModel(String query, Object options) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return new TableDatasetModel(rows);
    }
}
