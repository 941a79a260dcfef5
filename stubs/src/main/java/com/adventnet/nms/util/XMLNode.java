// Stand-in for the host product's XML node: an element's name, attributes and child elements.
package com.adventnet.nms.util;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLNode {

    private final Element element;

    XMLNode(Element element) {
        this.element = element;
    }

    public String getNodeName() {
        return element.getNodeName();
    }

    /** The attribute's value, or null when the element has no such attribute. */
    public String getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public Hashtable getAttributeList() {
        Hashtable attributes = new Hashtable();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        return attributes;
    }

    public Vector getChildNodes() {
        return children(element);
    }

    static Vector children(Element parent) {
        Vector nodes = new Vector();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                nodes.add(new XMLNode((Element) list.item(i)));
            }
        }
        return nodes;
    }
}
