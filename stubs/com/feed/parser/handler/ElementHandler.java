package com.feed.parser.handler;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the feed parser library the app was built with (not available from any registry):
 * a callback for the elements at one place in a feed, writing what it reads into the parse target.
 */
public interface ElementHandler {
    /**
     * Whether this handler takes the element: its namespace ("" for none) and its path of local
     * names from the root, e.g. "/rss/channel/item/title".
     */
    boolean accepts(String namespace, String path);

    /** At the start tag; the parser stands on it, so its attributes can be read. */
    void start(XmlPullParser parser, Object target);

    /** At the end tag, with the element's own text, trimmed. */
    void end(String text, Object target);
}
