/*
 * Runs RssService, the feed parser and the feed content provider against the feeds that LocalSite
 * serves; the site is started before each test and stopped after it. fetch inserts a channel row
 * for a URL and calls RssService's onHandleIntent directly on the test thread. It then reads that
 * channel's items back as strings joined with pipes, so a whole row is checked in one assertion.
 * The other tests feed the parser a truncated document, and check that inserting a channel link
 * the table already holds returns the existing row.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import com.feed.parser.FeedParser;
import com.feed.parser.ParseException;
import com.feed.parser.handler.ElementHandler;
import com.mivorio.localsite.LocalSite;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RssService, the parser and the feed provider on the three feed formats and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class FeedDataTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void startSite() throws Exception {
        LocalSite.start();
    }

    @After
    public void stopSite() {
        LocalSite.stop();
    }

    /** Fetches url through RssService into a new channel; returns its items as "title|link|pubdate|content|summary|media_link|thumb". */
    private List<String> fetch(String url) {
        ContentValues channel = new ContentValues();
        channel.put("title", url);
        channel.put("link", url);
        // Title and link are both the URL; the id parsed from the returned URI ties the fetched
        // items to this channel.
        long channelId = ContentUris.parseId(resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, channel));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssService.class)
                .putExtra("URL", url).putExtra("CHANNEL_ID", channelId).putExtra("MEDIA_SUPPORT", true);
        // Called directly, so the fetch and its writes are done before the query below.
        Robolectric.buildIntentService(RssService.class, intent).create().get().onHandleIntent(intent);
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(FeedContract.ItemsTable.CONTENT_URI,
                new String[]{"title", "link", "pubdate", "content", "summary", "media_link", "thumb"},
                "channel_id = ?", new String[]{String.valueOf(channelId)}, null)) {
            while (c.moveToNext()) {
                // String.valueOf and append both turn a null column into "null", which is how the
                // expected rows write empty fields.
                StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
                // Starts at 1 because column 0, the title, already begins the builder.
                for (int i = 1; i < c.getColumnCount(); i++) {
                    row.append('|').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void serviceReadsRssRdfAndAtomFeeds() {
        String site = "http://127.0.0.1:" + LocalSite.PORT + "/";
        List<String> rss = fetch(site + "feeds/rss.xml");
        assertEquals(3, rss.size());
        assertEquals("Harbour festival opens|" + site + "news/harbour-festival.html|Mon, 02 Mar 2026 09:30:00 +0000"
                + "|<p>Boats, music and food along the quay all weekend. The parade starts at noon.</p>|null|null|"
                + site + "images/harbour.png", rss.get(0));
        // The third RSS item has no content but a media link, so media_link is set and thumb is
        // null, the reverse of the first item.
        assertEquals("Road works on Elm Street|" + site + "news/elm-street.html|Fri, 27 Feb 2026 07:15:00 +0000|null|null|"
                + site + "audio/elm-street.mp3|null", rss.get(2));

        List<String> rdf = fetch(site + "feeds/rdf.xml");
        assertEquals(2, rdf.size());
        // RDF items here carry only title, link and date; every other column is null.
        assertEquals("A comet visible at dawn|" + site + "science/comet.html|2026-03-01T05:40:00Z|null|null|null|null", rdf.get(0));

        List<String> atom = fetch(site + "feeds/atom.xml");
        assertEquals(2, atom.size());
        assertEquals("Spring cleaning checklist|" + site + "notes/spring-cleaning.html|2026-03-02T10:00:00Z"
                + "|<ol><li>Windows</li><li>Cupboards</li></ol>|Ten small jobs for a tidy home.|null|null", atom.get(0));
        assertEquals("Bread without yeast|" + site + "notes/soda-bread.html|2026-02-20T08:00:00Z|null|Soda bread in forty minutes.|null|null",
                atom.get(1));

        // A second fetch updates the rows it already has instead of adding them again
        assertEquals(2, fetch(site + "feeds/atom.xml").size());
    }

    @Test
    public void brokenFeedIsAParseException() throws Exception {
        List<ElementHandler> handlers = new ArrayList<>();
        // Only the RSS handlers are collected; the parser receives them as an array.
        new FeedParserRegistry().addHandlers(handlers, new FeedParserRegistry.RssHandler(false), false, true);
        FeedWriter writer = new FeedWriter(resolver, 1, false, false);
        // The title and item elements are never closed before channel ends, so the XML is not
        // well-formed.
        String broken = "<rss><channel><item><title>Cut off</channel></rss>";
        try {
            new FeedParser<FeedWriter>(handlers.toArray(new ElementHandler[0])).parse(new ByteArrayInputStream(broken.getBytes("UTF-8")), writer);
            fail("no ParseException");
        } catch (ParseException expected) {
            // the feed is not well-formed
        }
    }

    @Test
    public void insertingAKnownChannelLinkReturnsTheExistingRow() {
        ContentValues values = new ContentValues();
        values.put("title", "http://example.invalid/feed");
        values.put("link", "http://example.invalid/feed");
        Uri first = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, values);
        ContentValues stamp = new ContentValues();
        stamp.put("last_update", "2026-03-02T10:00:00.000Z");
        // The stamp shows whether the second insert replaced the row.
        resolver.update(FeedContract.ChannelsTable.CONTENT_URI, stamp, "_id=?", new String[]{String.valueOf(ContentUris.parseId(first))});

        Uri again = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, values);
        // The same URI, an unchanged last_update and a count of 1 show the row was found by its
        // link, not written again.
        assertEquals(first, again);
        try (Cursor c = resolver.query(again, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("2026-03-02T10:00:00.000Z", c.getString(c.getColumnIndexOrThrow("last_update")));
            assertEquals(1, c.getCount());
        }
        values.put("link", "http://example.invalid/other");
        // A new link gets a new row, one id above the first because nothing else was inserted in
        // between.
        assertEquals(ContentUris.parseId(first) + 1, ContentUris.parseId(resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, values)));
    }
}
