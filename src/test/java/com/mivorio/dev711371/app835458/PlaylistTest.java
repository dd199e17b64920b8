/*
 * Exercises Playlist on its own under Robolectric: how next and previous move the index under each
 * repeat mode, the order a shuffle produces, saving and loading through PlaylistStore in the app's
 * private files, and a builder that expands a podcast feed fetched from a local HTTP server. Each
 * test builds its own playlist, most from the three-asset fixture threeTracks, so the only thing
 * shared between tests is the files written into the Robolectric application's storage.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds the shared fixture from four parallel arrays of file, title, description and type,
     * one entry per track, with empty descriptions; the id and folder given first are what the
     * store test checks again after reloading.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder("Test/playlist_0", "Test")
                .addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"ASSET_FILE", "ASSET_FILE", "ASSET_FILE"})
                .build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        // From index 1 the first manual next reaches the last track. The second returns false and
        // leaves the index at 2, because with the repeat mode left as built the end is a stop.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // With ALL_TRACKS both ends wrap: previous from 0 goes to 2, and next from 2 goes back to
        // 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // Repeating one track replays it when it ends; a skip still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle keeps track 2 as the current one, so the walk below starts from it and not
        // from the head of the list.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Each completed advance must land on a track not yet played. The loop ends when next
        // returns false at the end of the shuffled order, and three distinct indexes show every
        // track came up once.
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        int last = playlist.getCurrentIndex();

        // Going back one track and then forward again returns to the same last track, so previous
        // steps through the shuffled order and not through the list order.
        assertTrue(playlist.previous());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
        // Wrapping under ALL_TRACKS goes to the head of the shuffled order, which is index 2
        // because the shuffle put the current track first.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void storeSavesAndLoadsThePlaylistWithItsTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = threeTracks();
        saved.description = "Sounds";
        saved.url = "http://127.0.0.1:18080/feeds/podcast.xml";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        // Taken before saving, so the timestamp the loading store reports can be bounded on both
        // sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(saved).save(context, "test_playlist.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "test_playlist.json");
        Playlist loaded = store.getPlaylist(context);
        // The reloaded copy counts as the same playlist, yet it fails matches; this test fixes
        // that difference in place.
        assertTrue(loaded.isSamePlaylist(saved));
        assertFalse(loaded.matches(saved));
        assertEquals("Test", loaded.folder);
        assertEquals("Sounds", loaded.description);
        assertEquals(saved.url, loaded.url);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Index 1 survived the round trip, so the current item is the one titled B.
        assertEquals("B", loaded.getCurrentItem().title);
        assertTrue(loaded.getItem(2).isAsset());
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());

        // A missing file makes load throw FileNotFoundException. A file that exists but holds
        // truncated JSON does not throw; it only sets hasFailed, so callers must handle both
        // outcomes.
        try {
            new Playlist.PlaylistStore().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
        // Writes an object that is cut off after its first key, so parsing fails partway.
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\":".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistStore broken = new Playlist.PlaylistStore();
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());
    }

    @Test
    public void builderExpandsAPodcastFeedIntoItsEpisodes() throws Exception {
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Show</title>"
                + "<item><title>One</title><description>First</description><pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\" length=\"9\"/>"
                + "<itunes:duration>1:02:03</itunes:duration></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        // Port 0 lets the system pick a free port. The port is read back below to build the feed
        // address, so the test never depends on a fixed port being free.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the feed with an exact body length and closes the exchange, so the builder's read
        // comes to an end.
        server.createContext("/feed.xml", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // A single PODCAST_FEED entry with empty title and description arrays. The builder
            // fetches the address and makes one track for each feed item that has audio.
            Playlist playlist = new Playlist.PlaylistBuilder("Show/podcast_playlist_0", "Show")
                    .addTracks(new String[] {url}, new String[0], new String[0], new String[] {"PODCAST_FEED"}).build();
            // The result has two tracks, not three, because the item without an enclosure is
            // dropped.
            assertEquals(2, playlist.size());
            AudioItem first = playlist.getItem(0);
            assertEquals("One", first.title);
            assertEquals("First", first.description);
            assertEquals("http://127.0.0.1/one.mp3", first.uri);
            // The duration text 1:02:03 is read as hours, minutes and seconds: 1×3600 + 2×60 + 3 =
            // 3723.
            assertEquals(3723, first.duration);
            assertEquals("Mon, 07 Dec 2026 10:00:00 GMT", first.date);
            assertTrue(first.isRemote());
            assertEquals("Two", playlist.getItem(1).title);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound for later
            // tests.
            server.stop(0);
        }
        // When the feed address on port 1 can't be fetched, build returns null rather than
        // throwing or returning an empty playlist.
        assertNull(new Playlist.PlaylistBuilder("x", "x").addTracks(new String[] {"http://127.0.0.1:1/none.xml"},
                new String[0], new String[0], new String[] {"PODCAST_FEED"}).build());
    }
}
