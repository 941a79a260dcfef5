// Stand-in for the host product's XML reader: parses a document and gives its root's child elements.
package com.adventnet.nms.util;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class XMLDataReader {

    private final Element root;

    public XMLDataReader(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        root = factory.newDocumentBuilder().parse(in).getDocumentElement();
    }

    public Vector getRootChildNodes() {
        return XMLNode.children(root);
    }
}
