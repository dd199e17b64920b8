/*
 * Builds a list of ElementHandlers for one feed format. Each handler accepts a namespace and an
 * element path and, at the element's start or end, calls the FeedWriter passed as target. The item
 * handler opens and closes an item, and the others set one column from element text or from an
 * attribute. FeedWriter keeps the first value a column gets, so several handlers may target the
 * same column, and the one whose element arrives first wins.
 */
package com.mivorio.dev711371.app835458;

import com.feed.parser.handler.ElementHandler;

import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/**
 * The feed formats RssService reads (RDF, RSS 2.0, Atom), each turned into the element handlers
 * that fill a FeedWriter: one for the item element, one for each item field.
 */
public class FeedParserRegistry {
    /**
     * accepts compares namespaces as exact strings, so these must match the feed's declarations
     * character for character.
     */
    static final String RSS_1_0 = "http://purl.org/rss/1.0/";
    static final String RSS_0_90 = "http://my.netscape.com/rdf/simple/0.9/";
    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    static final String DUBLIN_CORE = "http://purl.org/dc/elements/1.1/";
    static final String MEDIA_RSS = "http://search.yahoo.com/mrss/";

    /**
     * Adds the handlers of root (one of the format classes below). With supportsMedia, Media RSS
     * thumbnails and content fill thumb and media_link; with readContent, the full content
     * (content:encoded, Atom content) fills content.
     */
    public void addHandlers(List<ElementHandler> out, Object root, boolean supportsMedia, boolean readContent) {
        // root must be one of the Format subclasses below; anything else fails with a
        // ClassCastException.
        Format format = (Format) root;
        // The item handler's path is itemPath itself, while field paths are itemPath plus a child
        // name, e.g. /rss/channel/item/title.
        out.add(new ItemHandler(format.namespace, format.itemPath));
        format.addFields(out, readContent);
        if (supportsMedia) {
            // Media RSS thumbnail and content are read for every format, from their url attribute.
            out.add(new AttributeHandler(MEDIA_RSS, format.itemPath + "/thumbnail", "url", "thumb", null));
            out.add(new AttributeHandler(MEDIA_RSS, format.itemPath + "/content", "url", "media_link", null));
        }
    }

    /** A format: where its items are, in which namespace, and its own item fields. */
    abstract static class Format {
        final String namespace;
        final String itemPath;

        Format(String namespace, String itemPath) {
            this.namespace = namespace;
            this.itemPath = itemPath;
        }

        abstract void addFields(List<ElementHandler> out, boolean readContent);

        /**
         * The field path is the item path plus the child's name, e.g. /feed/entry/title for Atom.
         */
        final void addText(List<ElementHandler> out, String namespace, String name, String column) {
            out.add(new TextHandler(namespace, itemPath + "/" + name, column));
        }
    }

    /** RSS 1.0: rdf:RDF with item elements beside the channel. */
    public static class RdfHandler extends Format {
        public RdfHandler() {
            this(RSS_1_0);
        }

        /**
         * Lets SecondaryRdfHandler reuse the same fields under another namespace.
         */
        RdfHandler(String namespace) {
            super(namespace, "/RDF/item");
        }

        @Override
        void addFields(List<ElementHandler> out, boolean readContent) {
            addText(out, namespace, "title", "title");
            addText(out, namespace, "link", "link");
            addText(out, namespace, "description", "description");
            // This is the only date field read for RDF items.
            addText(out, DUBLIN_CORE, "date", "pubdate");
            if (readContent) {
                addText(out, CONTENT, "encoded", "content");
            }
        }
    }

    /** RSS 0.90: the same layout as RSS 1.0 in the older namespace. */
    public static class SecondaryRdfHandler extends RdfHandler {
        public SecondaryRdfHandler() {
            super(RSS_0_90);
        }
    }

    /** RSS 2.0 (and 0.9x): rss/channel/item, no namespace; with media, the enclosure is the media link. */
    public static class RssHandler extends Format {
        private final boolean media;

        public RssHandler(boolean media) {
            // Plain RSS elements have no namespace, which is matched as "".
            super("", "/rss/channel/item");
            this.media = media;
        }

        @Override
        void addFields(List<ElementHandler> out, boolean readContent) {
            addText(out, "", "title", "title");
            addText(out, "", "link", "link");
            addText(out, "", "description", "description");
            // Both of these fill pubdate, and whichever element closes first in the item supplies
            // it.
            addText(out, "", "pubDate", "pubdate");
            addText(out, DUBLIN_CORE, "date", "pubdate");
            if (readContent) {
                addText(out, CONTENT, "encoded", "content");
            }
            if (media) {
                // This handler has no rel, so every enclosure url is taken and the first one wins.
                out.add(new AttributeHandler("", itemPath + "/enclosure", "url", "media_link", null));
            }
        }
    }

    /** Atom: feed/entry; the link is the alternate one, the date the published one, else updated. */
    public static class AtomHandler extends Format {
        public AtomHandler() {
            super(ATOM, "/feed/entry");
        }

        @Override
        void addFields(List<ElementHandler> out, boolean readContent) {
            addText(out, ATOM, "title", "title");
            // Two handlers watch the same link element: one fills link for rel="alternate" or no
            // rel, the other fills media_link for rel="enclosure"; other rels are ignored.
            out.add(new AttributeHandler(ATOM, itemPath + "/link", "href", "link", "alternate"));
            out.add(new AttributeHandler(ATOM, itemPath + "/link", "href", "media_link", "enclosure"));
            addText(out, ATOM, "summary", "summary");
            addText(out, ATOM, "published", "pubdate");
            // Both write pubdate, and the first value is kept, so published wins only when it
            // closes before updated within the entry.
            addText(out, ATOM, "updated", "pubdate");
            if (readContent) {
                addText(out, ATOM, "content", "content");
            }
        }
    }

    /** Takes the elements of one namespace and path. */
    abstract static class PathHandler implements ElementHandler {
        final String namespace;
        final String path;

        PathHandler(String namespace, String path) {
            this.namespace = namespace;
            this.path = path;
        }

        @Override
        public boolean accepts(String namespace, String path) {
            // Both parts must be equal, so an element in another namespace at the same path is not
            // taken.
            return this.namespace.equals(namespace) && this.path.equals(path);
        }

        /**
         * The default start and end do nothing, so subclasses override only the event they use.
         */
        @Override
        public void start(XmlPullParser parser, Object target) {
        }

        @Override
        public void end(String text, Object target) {
        }
    }

    /** The item element: opens and closes one item of the writer. */
    static final class ItemHandler extends PathHandler {
        ItemHandler(String namespace, String path) {
            super(namespace, path);
        }

        /**
         * Fires at the item's start tag, so fields from its children land in the new item.
         */
        @Override
        public void start(XmlPullParser parser, Object target) {
            ((FeedWriter) target).startItem();
        }

        @Override
        public void end(String text, Object target) {
            ((FeedWriter) target).endItem();
        }
    }

    /** An item field from the element's text. */
    static final class TextHandler extends PathHandler {
        private final String column;

        TextHandler(String namespace, String path, String column) {
            super(namespace, path);
            this.column = column;
        }

        /**
         * Uses the element's text at its end tag; setField drops empty or null text.
         */
        @Override
        public void end(String text, Object target) {
            ((FeedWriter) target).setField(column, text);
        }
    }

    /** An item field from an attribute; with rel set, only elements of that rel (none counts as "alternate"). */
    static final class AttributeHandler extends PathHandler {
        private final String attribute;
        private final String column;
        private final String rel;

        AttributeHandler(String namespace, String path, String attribute, String column, String rel) {
            super(namespace, path);
            this.attribute = attribute;
            this.column = column;
            this.rel = rel;
        }

        @Override
        public void start(XmlPullParser parser, Object target) {
            // Read with no namespace; a missing rel counts as "alternate", so a plain Atom link
            // fills link.
            String elementRel = parser.getAttributeValue(null, "rel");
            // A null rel takes every element; a missing attribute gives null, which setField
            // drops.
            if (rel == null || rel.equals(elementRel == null ? "alternate" : elementRel)) {
                ((FeedWriter) target).setField(column, parser.getAttributeValue(null, attribute));
            }
        }
    }
}
