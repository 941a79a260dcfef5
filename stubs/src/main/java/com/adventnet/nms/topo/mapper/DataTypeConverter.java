// Stand-in for the host product's mapper converter: a conversion class named in a ConversionList
// row turns the values read from a device into rows of the resource's data object.
package com.adventnet.nms.topo.mapper;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;

public interface DataTypeConverter {

    boolean convertData(DataObject resourceDO, HashMap values, Row relationRow, Row converterRow) throws MapperException;
}
