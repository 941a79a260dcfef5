// Stand-in for the host product's RSS feed writer: the channel as RSS 2.0 XML.
package com.adventnet.rss.feeder;

import com.adventnet.rss.impl.Channel;

public class RssFeedCreator {

    public StringBuffer createRssFeed(Channel channel) {
        return new StringBuffer(channel.toXML());
    }
}
