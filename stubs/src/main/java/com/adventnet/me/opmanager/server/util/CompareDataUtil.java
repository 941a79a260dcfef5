// Stand-in for the host product's data comparison between a probe and its central server: the
// rows of a query keyed by their primary key columns, and the row count of every table.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CompareDataUtil {

    /** Runs the query; the first numPrimaryKey columns of each row are its key. */
    public HashMap<List<Object>, List<Object>> queryProbe(PreparedStatement query, int numPrimaryKey) throws Exception {
        HashMap<List<Object>, List<Object>> rows = new HashMap<>();
        try (Connection conn = query.getConnection(); PreparedStatement ps = query; ResultSet rs = ps.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<Object> key = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (int i = 1; i <= columns; i++) {
                    (i <= numPrimaryKey ? key : values).add(rs.getObject(i));
                }
                rows.put(key, values);
            }
        }
        return rows;
    }

    public HashMap<String, Long> getCountCompareDetails() throws Exception {
        HashMap<String, Long> counts = new HashMap<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            try (Statement st = conn.createStatement()) {
                for (String table : tables) {
                    try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM \"" + table.replace("\"", "\"\"") + "\"")) {
                        rs.next();
                        counts.put(table, rs.getLong(1));
                    }
                }
            }
        }
        return counts;
    }
}
