// Stand-in for the host product's mapper: applies a personality's conversions (ConversionList in
// CONVERSIONSEQUENCE order) to the current row of a device's tabular reply. A ColumnConversion
// copies each COLUMNNAME value to MAPPEDTABLE.MAPPEDCOLUMN of the resource's data object (NULLVALUE
// when the value is empty); any other conversion runs the DataTypeConverter class it names.
package com.adventnet.nms.topo.mapper.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.topo.mapper.DataTypeConverter;
import com.adventnet.nms.topo.mapper.MapperException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.protocol.connector.cci.ProtocolTableRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MapperUtil {

    /** The values that were mapped, by column name. */
    public static HashMap processResponse(String personality, ProtocolTableRecord reply, DataObject resourceDO, DataObject conversionDO, Object options, Row resourceRow) throws Exception {
        HashMap values = new HashMap();
        List<Row> conversions = new ArrayList<>();
        for (Iterator it = conversionDO.getRows("ConversionList"); it.hasNext(); ) {
            conversions.add((Row) it.next());
        }
        conversions.sort(Comparator.comparing(r -> Integer.valueOf(String.valueOf(r.get("CONVERSIONSEQUENCE")))));
        for (Row conversion : conversions) {
            Object conversionId = conversion.get("CONVERSIONID");
            Criteria ofConversion = new Criteria(new Column("ColumnConversion", "CONVERSIONID"), conversionId, QueryConstants.EQUAL);
            if ("ColumnConversion".equals(conversion.get("CONVERSIONTYPE"))) {
                for (Iterator it = conversionDO.getRows("ColumnConversion", ofConversion); it.hasNext(); ) {
                    Row column = (Row) it.next();
                    Object value = reply.get((String) column.get("COLUMNNAME"));
                    if (value == null || value.toString().trim().isEmpty()) {
                        value = column.get("NULLVALUE");
                    }
                    values.put(column.get("COLUMNNAME"), value);
                    setValue(resourceDO, resourceRow, (String) column.get("MAPPEDTABLE"), (String) column.get("MAPPEDCOLUMN"), value);
                }
            } else {
                DataTypeConverter converter;
                try {
                    converter = (DataTypeConverter) Class.forName((String) conversion.get("CLASSNAME")).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new MapperException("Unknown converter " + conversion.get("CLASSNAME"), e);
                }
                converter.convertData(resourceDO, values, conversion, resourceRow);
            }
        }
        return values;
    }

    private static void setValue(DataObject resourceDO, Row resourceRow, String table, String column, Object value) throws Exception {
        Row row = resourceDO.getRow(table);
        if (row == null) {
            row = new Row(table);
            row.set("RESOURCEID", resourceRow.get("RESOURCEID"));
            row.set(column, value);
            resourceDO.addRow(row);
        } else {
            row.set(column, value);
            resourceDO.updateRow(row);
        }
    }
}
