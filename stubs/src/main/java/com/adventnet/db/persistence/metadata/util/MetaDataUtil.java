// Stand-in for the framework's metadata registry: table definitions (columns with their types,
// primary keys, generated columns, foreign keys) read once per table from the live PostgreSQL
// schema, plus those made by DataAccess.createTable.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaDataUtil {
    private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();
    private static final Object MISSING = new Object();

    private MetaDataUtil() {
    }

    /** The definition of the table, or null when the database has no such table (or is not open). */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        if (tableName == null) return null;
        String key = tableName.toLowerCase();
        Object def = CACHE.get(key);
        if (def == null) {
            if (!RelationalAPI.getInstance().ensureInitialized()) return null;
            try {
                def = read(tableName);
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Cannot read the definition of table " + tableName, e);
                return null;
            }
            CACHE.put(key, def == null ? MISSING : def);
        }
        return def == MISSING ? null : (TableDefinition) def;
    }

    /** Forgets what was read (after the schema changed). */
    public static void clearCache() { CACHE.clear(); }

    public static void addTableDefinition(TableDefinition def) { CACHE.put(def.getTableName().toLowerCase(), def); }

    /** Names of the tables whose foreign keys refer to the given table. */
    public static List getReferringTables(String tableName) {
        List l = new ArrayList();
        String sql = "SELECT DISTINCT cl.relname FROM pg_constraint c JOIN pg_class cl ON cl.oid = c.conrelid"
            + " JOIN pg_class ref ON ref.oid = c.confrelid WHERE c.contype = 'f' AND ref.relname = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tableName.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) l.add(rs.getString(1));
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the tables referring to " + tableName, e);
        }
        return l;
    }

    private static TableDefinition read(String tableName) throws SQLException {
        String table = tableName.toLowerCase();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            TableDefinition td = new TableDefinition(tableName);
            String colSql = "SELECT column_name, data_type, character_maximum_length, is_nullable, column_default, is_identity"
                + " FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position";
            try (PreparedStatement ps = con.prepareStatement(colSql)) {
                ps.setString(1, table);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ColumnDefinition cd = new ColumnDefinition();
                        cd.setTableName(tableName);
                        cd.setColumnName(rs.getString(1).toUpperCase());
                        cd.setDataType(typeOf(rs.getString(2)));
                        cd.setMaxLength(rs.getObject(3) == null ? -1 : rs.getInt(3));
                        cd.setNullable("YES".equals(rs.getString(4)));
                        String def = rs.getString(5);
                        cd.setGenerated("YES".equals(rs.getString(6)) || def != null && def.startsWith("nextval("));
                        if (def != null && !cd.isGenerated()) cd.setDefaultValue(def);
                        td.addColumnDefinition(cd);
                    }
                }
            }
            if (td.getColumnList().isEmpty()) return null;
            String keySql = "SELECT c.conname, c.contype, a.attname, ref.relname, ra.attname, c.confdeltype"
                + " FROM pg_constraint c JOIN pg_class cl ON cl.oid = c.conrelid"
                + " JOIN pg_namespace n ON n.oid = cl.relnamespace AND n.nspname = current_schema()"
                + " CROSS JOIN LATERAL unnest(c.conkey) WITH ORDINALITY AS k(attnum, pos)"
                + " JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = k.attnum"
                + " LEFT JOIN pg_class ref ON ref.oid = c.confrelid"
                + " LEFT JOIN pg_attribute ra ON ra.attrelid = c.confrelid AND ra.attnum = c.confkey[k.pos]"
                + " WHERE cl.relname = ? AND c.contype IN ('p', 'f') ORDER BY c.conname, k.pos";
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setTableName(tableName);
            td.setPrimaryKey(pk);
            try (PreparedStatement ps = con.prepareStatement(keySql)) {
                ps.setString(1, table);
                try (ResultSet rs = ps.executeQuery()) {
                    ForeignKeyDefinition fk = null;
                    while (rs.next()) {
                        String name = rs.getString(1);
                        if ("p".equals(rs.getString(2))) {
                            pk.setName(name);
                            pk.addColumnName(rs.getString(3).toUpperCase());
                            continue;
                        }
                        if (fk == null || !fk.getName().equals(name)) {
                            fk = new ForeignKeyDefinition();
                            fk.setName(name);
                            fk.setSlaveTableName(tableName);
                            fk.setMasterTableName(rs.getString(4));
                            String del = rs.getString(6);
                            fk.setConstraints("c".equals(del) ? ForeignKeyDefinition.ON_DELETE_CASCADE
                                : "n".equals(del) ? ForeignKeyDefinition.ON_DELETE_SET_NULL : ForeignKeyDefinition.ON_DELETE_RESTRICT);
                            td.addForeignKey(fk);
                        }
                        ForeignKeyColumnDefinition fc = new ForeignKeyColumnDefinition();
                        fc.setLocalColumnDefinition(td.getColumnDefinitionByName(rs.getString(3)));
                        ColumnDefinition ref = new ColumnDefinition();
                        ref.setTableName(rs.getString(4));
                        ref.setColumnName(rs.getString(5).toUpperCase());
                        fc.setReferencedColumnDefinition(ref);
                        fk.addFKColumnDefinition(fc);
                    }
                }
            }
            return td;
        }
    }

    private static String typeOf(String pgType) {
        switch (pgType) {
            case "bigint": return "BIGINT";
            case "integer": case "smallint": return "INTEGER";
            case "boolean": return "BOOLEAN";
            case "timestamp without time zone": case "timestamp with time zone": case "date": return "TIMESTAMP";
            case "double precision": case "real": return "DOUBLE";
            case "numeric": return "DECIMAL";
            case "bytea": return "BLOB";
            default: return "CHAR";
        }
    }
}
