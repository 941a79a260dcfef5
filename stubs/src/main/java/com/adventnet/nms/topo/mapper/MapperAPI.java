// Stand-in for the host product's mapper API: the protocol interaction and the records of one
// operation of a device personality, from the ProtocolInformation and RecordInformation tables.
package com.adventnet.nms.topo.mapper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class MapperAPI {

    public DataObject getProtocol(String personality, String operationName, String protocol) throws Exception {
        DataObject result = DataAccess.get("ProtocolInformation", operation("ProtocolInformation", personality, operationName, protocol));
        result.merge(DataAccess.get("RecordInformation", operation("RecordInformation", personality, operationName, protocol)));
        return result;
    }

    private static Criteria operation(String table, String personality, String operationName, String protocol) {
        return new Criteria(new Column(table, "PERSONALITYNAME"), personality, QueryConstants.EQUAL)
                .and(new Criteria(new Column(table, "OPERATIONNAME"), operationName, QueryConstants.EQUAL))
                .and(new Criteria(new Column(table, "PROTOCOL"), protocol, QueryConstants.EQUAL));
    }
}
