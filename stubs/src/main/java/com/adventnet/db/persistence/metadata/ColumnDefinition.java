// Stand-in for the framework's column definition: name, SQL type, size, nullability, default and
// whether the database generates its value; read from the live schema by MetaDataUtil.
package com.adventnet.db.persistence.metadata;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ColumnDefinition implements java.io.Serializable {
    private String tableName;
    private String columnName;
    private String dataType = "CHAR";
    private int maxLength = -1;
    private boolean nullable = true;
    private Object defaultValue;
    private String description;
    private boolean generated;

    public ColumnDefinition() {
    }

    public String getTableName() { return tableName; }

    public void setTableName(String tableName) { this.tableName = tableName; }

    public String getColumnName() { return columnName; }

    public void setColumnName(String columnName) { this.columnName = columnName; }

    /** BIGINT, INTEGER, BOOLEAN, TIMESTAMP, DOUBLE, DECIMAL, CHAR (text) or BLOB. */
    public String getDataType() { return dataType; }

    public void setDataType(String dataType) { this.dataType = dataType.toUpperCase(); }

    public int getMaxLength() { return maxLength; }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public boolean isNullable() { return nullable; }

    public void setNullable(boolean nullable) { this.nullable = nullable; }

    public Object getDefaultValue() { return defaultValue; }

    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public boolean isGenerated() { return generated; }

    public void setGenerated(boolean generated) { this.generated = generated; }

    /** The value in the Java type of this column (Long for BIGINT, Integer, Boolean, Timestamp, ...); others pass unchanged. */
    public Object convert(Object v) {
        if (v == null) return null;
        try {
            switch (dataType) {
                case "BIGINT":
                    if (v instanceof Long) return v;
                    if (v instanceof Number) return ((Number) v).longValue();
                    if (v instanceof String && !((String) v).trim().isEmpty()) return Long.valueOf(((String) v).trim());
                    if (v instanceof java.util.Date) return ((java.util.Date) v).getTime();
                    return v;
                case "INTEGER":
                    if (v instanceof Integer) return v;
                    if (v instanceof Number) return ((Number) v).intValue();
                    if (v instanceof String && !((String) v).trim().isEmpty()) return Integer.valueOf(((String) v).trim());
                    if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
                    return v;
                case "BOOLEAN":
                    if (v instanceof Boolean) return v;
                    if (v instanceof String) return Boolean.valueOf(((String) v).trim()) || "1".equals(((String) v).trim());
                    if (v instanceof Number) return ((Number) v).intValue() != 0;
                    return v;
                case "TIMESTAMP":
                    if (v instanceof Timestamp) return v;
                    if (v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
                    if (v instanceof Number) return new Timestamp(((Number) v).longValue());
                    if (v instanceof String && ((String) v).trim().matches("\\d+")) return new Timestamp(Long.parseLong(((String) v).trim()));
                    if (v instanceof String) return Timestamp.valueOf(((String) v).trim());
                    return v;
                case "DOUBLE":
                    if (v instanceof Double) return v;
                    if (v instanceof Number) return ((Number) v).doubleValue();
                    if (v instanceof String && !((String) v).trim().isEmpty()) return Double.valueOf(((String) v).trim());
                    return v;
                case "DECIMAL":
                    if (v instanceof BigDecimal) return v;
                    if (v instanceof Number || v instanceof String && !((String) v).trim().isEmpty()) return new BigDecimal(v.toString().trim());
                    return v;
                case "BLOB":
                    if (v instanceof String) return ((String) v).getBytes();
                    return v;
                case "CHAR":
                    if (v instanceof String || v instanceof Character) return v.toString();
                    if (v instanceof Number || v instanceof Boolean) return v.toString();
                    return v;
                default:
                    return v;
            }
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    public String toString() { return tableName + "." + columnName + " " + dataType; }
}
