// Stand-in for the host product's parser context: names the rule that matched a record.
package com.adventnet.la.util.pe;

public class ParserEngineContext {

    final String ruleName;

    ParserEngineContext(String ruleName) {
        this.ruleName = ruleName;
    }
}
