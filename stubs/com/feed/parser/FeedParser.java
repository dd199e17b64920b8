package com.feed.parser;

import android.util.Xml;

import com.feed.parser.handler.ElementHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the feed parser library the app was built with (not available from any registry).
 * Reads a feed (RSS 2.0, RDF or Atom: the handlers decide) with the platform's XmlPullParser and
 * calls each handler that accepts an element at its start and end tags.
 */
public class FeedParser<T> {
    /** The library's default settings marker; this parser has no settings. */
    public static final Object DEFAULT = new Object();

    /** Set to false (from any thread) to stop a parse at the next element. */
    public volatile boolean active = true;

    private final ElementHandler[] handlers;

    public FeedParser(ElementHandler[] handlers) {
        this.handlers = handlers;
    }

    public void parse(InputStream in, T target) throws ParseException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            // per open element: its path, its text so far and the handlers that took it
            List<String> paths = new ArrayList<String>();
            List<StringBuilder> texts = new ArrayList<StringBuilder>();
            List<List<ElementHandler>> taken = new ArrayList<List<ElementHandler>>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && active; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String path = (paths.isEmpty() ? "" : paths.get(paths.size() - 1)) + "/" + parser.getName();
                    List<ElementHandler> takers = new ArrayList<ElementHandler>();
                    for (ElementHandler handler : handlers) {
                        if (handler.accepts(parser.getNamespace(), path)) {
                            takers.add(handler);
                            handler.start(parser, target);
                        }
                    }
                    paths.add(path);
                    texts.add(new StringBuilder());
                    taken.add(takers);
                } else if (event == XmlPullParser.TEXT && !texts.isEmpty()) {
                    texts.get(texts.size() - 1).append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    int last = paths.size() - 1;
                    String text = texts.get(last).toString().trim();
                    for (ElementHandler handler : taken.get(last)) {
                        handler.end(text, target);
                    }
                    paths.remove(last);
                    texts.remove(last);
                    taken.remove(last);
                }
            }
        } catch (XmlPullParserException e) {
            throw new ParseException(e.getMessage(), e);
        }
    }
}
