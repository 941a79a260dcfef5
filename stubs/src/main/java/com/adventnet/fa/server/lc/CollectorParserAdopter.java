// Stand-in for the host product's CollectorParserAdopter: passes collected records to a parser
// engine.
package com.adventnet.fa.server.lc;

import com.adventnet.la.util.pe.ParserEngine;
import com.adventnet.la.util.pe.Record;

public class CollectorParserAdopter {

    private final ParserEngine engine;

    public CollectorParserAdopter(ParserEngine engine) {
        this.engine = engine;
    }

    void recordFetched(Record record) {
        engine.parse(record);
    }
}
