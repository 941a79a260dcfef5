// Stand-in for the host product's RSS item.
package com.adventnet.rss.impl;

public class Item {

    String title;
    String guid;
    boolean permaLink = true;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setPermaLink(boolean permaLink) {
        this.permaLink = permaLink;
    }
}
