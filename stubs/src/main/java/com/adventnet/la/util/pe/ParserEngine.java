// Stand-in for the host product's log parser engine. It reads a rules file of this form:
//   <ParserRules>
//     <Rule name="..." handler="class implementing ParserEngineHandler">
//       <Pattern>regular expression</Pattern>            (one or more; the first that is found wins)
//       <Field name="CHANGEDBY" group="1"/>              (a field from a group of that pattern)
//       <Field name="LOGOUT" value="true"/>              (a field with a fixed value)
//     </Rule>
//   </ParserRules>
// and hands each matching message's fields to the rule's handler, on the engine's own thread.
package com.adventnet.la.util.pe;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParserEngine {

    private static final Logger LOGGER = Logger.getLogger(ParserEngine.class.getName());

    private final List<Rule> rules = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Reads the rules from the file. */
    public ParserEngine(String ruleFile) {
        try (InputStream in = new FileInputStream(ruleFile)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList ruleNodes = factory.newDocumentBuilder().parse(in).getElementsByTagName("Rule");
            for (int i = 0; i < ruleNodes.getLength(); i++) {
                rules.add(new Rule((Element) ruleNodes.item(i)));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to load the parser rules from " + ruleFile, e);
        }
    }

    public void parse(Record record) {
        executor.execute(() -> {
            for (Rule rule : rules) {
                Hashtable data = rule.match(record.message);
                if (data != null) {
                    try {
                        rule.handler.recordParsed(new ParserEngineContext(rule.name), record.host, data);
                    } catch (RuntimeException e) {
                        LOGGER.log(Level.WARNING, "Handler of rule " + rule.name + " failed", e);
                    }
                }
            }
        });
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private static class Rule {
        final String name;
        final ParserEngineHandler handler;
        final List<Pattern> patterns = new ArrayList<>();
        final List<Element> fields = new ArrayList<>();

        Rule(Element element) throws Exception {
            name = element.getAttribute("name");
            handler = (ParserEngineHandler) Class.forName(element.getAttribute("handler")).getDeclaredConstructor().newInstance();
            NodeList list = element.getElementsByTagName("Pattern");
            for (int i = 0; i < list.getLength(); i++) {
                patterns.add(Pattern.compile(list.item(i).getTextContent().trim()));
            }
            list = element.getElementsByTagName("Field");
            for (int i = 0; i < list.getLength(); i++) {
                fields.add((Element) list.item(i));
            }
        }

        /** The fields of the first pattern found in the message, or null when none is. */
        Hashtable match(String message) {
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(message);
                if (matcher.find()) {
                    Hashtable data = new Hashtable();
                    for (Element field : fields) {
                        String value = field.getAttribute("value");
                        if (field.hasAttribute("group")) {
                            int group = Integer.parseInt(field.getAttribute("group"));
                            value = group <= matcher.groupCount() ? matcher.group(group) : null;
                        }
                        if (value != null) {
                            data.put(field.getAttribute("name"), value);
                        }
                    }
                    return data;
                }
            }
            return null;
        }
    }
}
