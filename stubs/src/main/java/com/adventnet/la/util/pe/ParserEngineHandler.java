// Stand-in for the host product's parser handler: receives the fields a rule parsed from a message.
package com.adventnet.la.util.pe;

import java.util.Hashtable;

public interface ParserEngineHandler {

    Hashtable recordParsed(ParserEngineContext context, String host, Hashtable data);
}
