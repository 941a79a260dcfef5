// Stand-in for the host product's RSS channel.
package com.adventnet.rss.impl;

import java.util.ArrayList;
import java.util.Collection;

public class Channel {

    private String title;
    private Collection items = new ArrayList();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(Collection items) {
        this.items = items;
    }

    /** The channel as RSS 2.0 XML. */
    public String toXML() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        xml.append("<title>").append(escape(title)).append("</title>\n");
        for (Object o : items) {
            Item item = (Item) o;
            xml.append("<item>\n");
            if (item.title != null) {
                xml.append("<title>").append(escape(item.title)).append("</title>\n");
            }
            if (item.guid != null) {
                xml.append("<guid isPermaLink=\"").append(item.permaLink).append("\">").append(escape(item.guid)).append("</guid>\n");
            }
            xml.append("</item>\n");
        }
        return xml.append("</channel>\n</rss>").toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
