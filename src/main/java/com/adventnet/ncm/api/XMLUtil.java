/*
 * Builds, parses, serializes and sends XML documents through one shared instance, created lazily
 * on the first getInstance call. New documents are filled with createElement, createNodewithText
 * and appendChildtoParent. They are then written by normalizeXML or tranformDomTofile, which both
 * go through one indenting transform. Uploaded XML is read back by getDocforParsingXMLfromIs and
 * queried with getTextFromNode.
 */
package com.adventnet.ncm.api;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Building, reading, writing and exporting XML documents (the compliance rule export/import files). */
public class XMLUtil {

    private static XMLUtil instance = null;

    /**
     * Synchronized, so threads that call this at the same moment still share one instance.
     */
    public static synchronized XMLUtil getInstance() {
        if (instance == null) {
            instance = new XMLUtil();
        }
        return instance;
    }

    public Document getDocumentforXML() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public Document getDocforParsingXMLfromIs(InputStream is) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Any input carrying a DOCTYPE declaration makes parse throw. If the parser does not know
        // this feature, setFeature throws ParserConfigurationException.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(is);
        // Merges adjacent text nodes and drops empty ones throughout the tree before any reads.
        doc.getDocumentElement().normalize();
        return doc;
    }

    /** The text of the element's first child element of the name, or null. */
    public String getTextFromNode(Element element, String tagName) {
        // The search covers all descendants in document order, not just direct children. For
        // <rule><name>a</name></rule> and "name", it returns "a".
        NodeList list = element.getElementsByTagName(tagName);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    public Element createElement(Document doc, String name) {
        return doc.createElement(name);
    }

    public Element createNodewithText(Document doc, String name, String text) {
        Element element = doc.createElement(name);
        // A null text becomes an empty text node, so the element is still written, as
        // <name></name> or <name/>.
        element.appendChild(doc.createTextNode(text == null ? "" : text));
        return element;
    }

    public void appendChildtoParent(Element parent, Element child) {
        parent.appendChild(child);
    }

    private void transform(Document doc, Result result) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Both the string and the file output are indented by this transformer.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), result);
    }

    /** The document as indented XML text. */
    public String normalizeXML(Document doc) throws Exception {
        StringWriter writer = new StringWriter();
        transform(doc, new StreamResult(writer));
        return writer.toString();
    }

    public void tranformDomTofile(Document doc, String filePath) throws Exception {
        transform(doc, new StreamResult(new File(filePath)));
    }

    /** Sends the XML text as a download of the file name. */
    public void exportXMLFile(HttpServletResponse response, String fileName, String xml) throws Exception {
        response.setContentType("application/xml");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        response.getWriter().write(xml);
        // Flushing commits the response, so headers can no longer be changed afterwards.
        response.getWriter().flush();
    }
}
