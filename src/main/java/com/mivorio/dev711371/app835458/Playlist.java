/*
 * Holds an ordered list of AudioItems plus a cursor into it, and works out which track comes next
 * from the repeat, shuffle and advance settings. PlaylistBuilder collects tracks from resource
 * arrays, fetching and parsing any podcast feed over HTTP, and hands its item list to the new
 * Playlist. PlaylistStore writes a playlist with its settings and current index as JSON to a
 * private file and reads it back, tracking progress in a LoadState that another thread may set to
 * CANCELLED. The shuffled order is never saved and is redrawn when first needed.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen hands to AudioService, with the current index and the play order that
 * repeat and shuffle give. Built from a screen's R.array.X_track_* arrays by PlaylistBuilder (which
 * expands podcast feeds) and kept across runs by PlaylistStore.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC goes on to the next track when one ends; MANUAL stops unless repeat is on. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Why the playlist moves on: a skip asked for, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all playlists; shuffle() draws every new order from it.
     */
    private static final Random random = new Random();

    /** Identity of the playlist, e.g. "Audio414402/playlist_0": a rebuilt copy keeps it. */
    public String id;
    public String title;
    /** Assets folder of the bundled tracks, by default the part of the id before '/'. */
    public String folder;
    /** The screen the playlist belongs to (its detail screen for podcasts). */
    public String activityClassName;
    public String activityName;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** Feed metadata that Podcast_1600031112_9e84feaac8's manager copies when it expands. */
    public String backgroundUrl, imgUrl, lang;
    public String artist;
    public String album;
    public String artwork;
    public String category;
    public String image;
    /** Metadata that the music players' managers copy when they expand (Audioplayer_..., Audio471983). */
    public String dataPath, sourceUrl, version, lastModified;
    public String maxTries, onlineChecksPerTrack, splashResId, backgroundResId;
    /** Feed metadata carried over by the Podcast33430 and Podcast34279 managers. */
    public String genre, artworkUrl, url, cacheName, size;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;
    /** The service's state while it plays this playlist. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * The very list the builder filled, not a copy; every index in this class refers to it.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps any other value inside the list.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: a permutation of the indices, made by shuffle(). */
    private List<Integer> order;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // folder is the id up to its first '/': "Audio414402/playlist_0" gives "Audio414402", an
        // id with no '/' gives an empty string, and a null id a null folder.
        this.folder = id == null ? null : id.substring(0, Math.max(0, id.indexOf('/')));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // The one range check behind getItem, getUri and setCurrentIndex; an empty list has no
        // valid index.
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** -1 or an index out of range clears the current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from matching an index of -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching is by AudioItem.isSameAs, not equals; the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison of the uri; the first match wins, -1 if none.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist (same id), e.g. a reloaded or expanded copy. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another playlist whose id is null.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object (not just the same id). */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Called by the screens before matches(Object); there is nothing to prepare. */
    public static boolean prepareComparison() {
        return true;
    }

    /**
     * Moves to the next track in play order. A completed track stays current under ONE_TRACK;
     * past the last track the order starts again only under ALL_TRACKS.
     * @return false if the current track did not change (the end of the order was reached)
     */
    public boolean next(AdvanceReason reason) {
        // An empty playlist never moves.
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a finished track stays current and true is returned so it plays again; a
        // MANUAL skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = getPlayOrder();
        // With no current track indexOf gives -1, so position + 1 is 0 and the first track in play
        // order becomes current.
        int position = playOrder.indexOf(currentIndex);
        // At the end: 3 tracks in order [0, 1, 2] with current 2 gives position 2; 3 < 3 fails, so
        // current wraps to 0 only under ALL_TRACKS, and otherwise stays 2 and false is returned.
        if (position + 1 < playOrder.size()) {
            currentIndex = playOrder.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder.get(0);
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order; before the first only under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = getPlayOrder();
        int position = playOrder.indexOf(currentIndex);
        // No current track (position -1) and the first track (position 0) both fall through: under
        // ALL_TRACKS to the last track in play order, otherwise to false.
        if (position > 0) {
            currentIndex = playOrder.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder.get(playOrder.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /** Draws a new shuffled play order that starts with the current track. */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Every index appears exactly once, so a full pass through the order plays each track
        // once.
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            // Putting the current track first means next() continues from it rather than jumping
            // into the middle of a new order.
            order.add(0, currentIndex);
        }
    }

    /**
     * The item indices in the order they play; next() and previous() walk it by position.
     */
    private List<Integer> getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A null order, or one made for a different number of items, is redrawn; otherwise the
            // same order is reused, also after a spell in SEQUENTIAL mode.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential play builds a fresh 0..size-1 list on each call and leaves the shuffled order
        // untouched.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Whether the tracks must be expanded by the playlist manager (a podcast feed among them). */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Only pairs present in both arrays are checked; files is read just for its length.
        for (int i = 0; i < files.length && i < types.length; i++) {
            // One feed entry is enough to return true.
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a Playlist from the track arrays. A PODCAST_FEED entry is fetched (RSS 2.0) and its
     * items with an enclosure become remote tracks, so addTracks with such an entry must run off
     * the main thread; cancel() from another thread stops it.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String folder;
        /** The owning screen's class name, kept as Playlist.activityClassName. */
        public String ownerClassName;
        public String activityName;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String backgroundUrl, imgUrl, lang;
        public String artist;
        public String album;
        public String artwork;
        public String category;
        public String image;
        public String dataPath, sourceUrl, version, lastModified;
        public String maxTries, onlineChecksPerTrack, splashResId, backgroundResId;
        public String genre, artworkUrl, url, cacheName, size;
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel() from another thread is seen by the loops in addTracks and
         * addFeed.
         */
        private volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;

        /** For a screen: the screen owns the playlist. */
        public PlaylistBuilder(Context context) {
            // Only this constructor sets ownerClassName; the (id, title) one leaves it null, and
            // with it the built playlist's activityClassName.
            ownerClassName = context.getClass().getName();
        }

        /** For a playlist manager re-building the playlist it holds. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** titles, descriptions and types may be shorter than files. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A build cancelled before it starts adds nothing.
            if (state == PlaylistStore.LoadState.CANCELLED) {
                return this;
            }
            state = PlaylistStore.LoadState.RUNNING;
            try {
                // Cancellation is checked before each entry, so a cancel between entries stops the
                // rest.
                for (int i = 0; i < files.length && state != PlaylistStore.LoadState.CANCELLED; i++) {
                    // titles, descriptions and types are indexed by the entry's position in files,
                    // not by the number of tracks already added, so a feed that adds many tracks
                    // does not shift the later entries' titles.
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        // Each feed item with an enclosure becomes its own remote track, fetched
                        // on this thread.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : "", type));
                    }
                }
                // FINISHED is set only if nothing set CANCELLED meanwhile, so a cancel is never
                // overwritten.
                if (state == PlaylistStore.LoadState.RUNNING) {
                    state = PlaylistStore.LoadState.FINISHED;
                }
            } catch (IOException | XmlPullParserException e) {
                // A feed that fails to load or parse stops the remaining entries; build() then
                // returns null.
                state = PlaylistStore.LoadState.FAILED;
            }
            return this;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            // The connection is opened on the calling thread and always disconnected in the
            // finally block.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Names keep their prefix, e.g. "itunes:duration".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration or the stream.
                parser.setInput(in, null);
                AudioItem item = null;
                // The loop also stops at the next event after a cancel, keeping the tracks added
                // so far.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT
                        && state != PlaylistStore.LoadState.CANCELLED; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item with no enclosure url is dropped, so only playable entries
                        // become tracks.
                        if (item != null && item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        // Every item starts as a REMOTE_FILE with empty title and description,
                        // filled by the child tags that follow.
                        item = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE_FILE);
                    } else if (item == null) {
                        continue;
                    } else if ("enclosure".equals(name)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so that end tag is never mistaken for the end of an item.
                        item.title = parser.nextText();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText();
                    } else if ("pubDate".equals(name)) {
                        item.date = parser.nextText();
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("itunes:season".equals(name)) {
                        item.season = parser.nextText();
                    } else if ("itunes:episode".equals(name)) {
                        item.episode = parser.nextText();
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Seconds of "h:mm:ss", "mm:ss" or "ss"; 0 if unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 =
                // 3723, "75" gives 75, and an empty or non-numeric part gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** null if the feed could not be read or the build was cancelled. */
        public Playlist build() {
            // A builder never given tracks is still PENDING and builds an empty playlist.
            if (state == PlaylistStore.LoadState.FAILED || state == PlaylistStore.LoadState.CANCELLED) {
                return null;
            }
            // The builder's own list is handed over, so tracks this builder adds later also appear
            // in the built playlist.
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            // An unset folder keeps the one the constructor derived from the id.
            if (folder != null) {
                playlist.folder = folder;
            }
            playlist.activityClassName = ownerClassName;
            playlist.activityName = activityName;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.backgroundUrl = backgroundUrl;
            playlist.imgUrl = imgUrl;
            playlist.lang = lang;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.image = image;
            playlist.dataPath = dataPath;
            playlist.sourceUrl = sourceUrl;
            playlist.version = version;
            playlist.lastModified = lastModified;
            playlist.maxTries = maxTries;
            playlist.onlineChecksPerTrack = onlineChecksPerTrack;
            playlist.splashResId = splashResId;
            playlist.backgroundResId = backgroundResId;
            playlist.genre = genre;
            playlist.artworkUrl = artworkUrl;
            playlist.url = url;
            playlist.cacheName = cacheName;
            playlist.size = size;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Only sets the state; a running addTracks or addFeed loop notices it before its next
         * entry or event.
         */
        public void cancel() {
            state = PlaylistStore.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoadState.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in a file of the app's private storage, with the time of saving,
     * and loads it back. A file that cannot be read as a playlist leaves the store failed.
     */
    public static class PlaylistStore {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while load reads the file.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved (ms since the epoch). */
        public long timestamp;
        /**
         * Set by the saving constructor or by a load that finishes.
         */
        private Playlist playlist;

        /** To load. */
        public PlaylistStore() {
        }

        /** To save. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException if no playlist was saved under that name */
        public void load(Context context, String fileName) throws IOException {
            // RUNNING is set before reading, so a cancel that arrives during the read is not
            // overwritten before the loop checks it.
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            // The file is read as UTF-8 in 4096-char chunks, checking for a cancel before each
            // read.
            try (Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8")) {
                char[] buffer = new char[4096];
                for (int n; state != LoadState.CANCELLED && (n = reader.read(buffer)) > 0; ) {
                    text.append(buffer, 0, n);
                }
            }
            if (state == LoadState.CANCELLED) {
                // A cancelled load returns with the playlist unchanged and the state left
                // CANCELLED.
                return;
            }
            // A missing key or an unknown enum name (valueOf throws IllegalArgumentException)
            // marks the store FAILED; I/O errors from the file instead reach the caller.
            try {
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoadState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }

        /** The loaded playlist, null before a successful load. */
        public Playlist getPlaylist(Context context) {
            // context is not used; the result is whatever the constructor or the last successful
            // load set.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            // save has no cancel check; once started it writes the whole playlist.
            state = LoadState.RUNNING;
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
                JSONObject json = toJson(playlist);
                // The timestamp is taken just before writing and stored in the same JSON object
                // under "timestamp", which load reads back with getLong.
                timestamp = System.currentTimeMillis();
                writer.write(json.put("timestamp", timestamp).toString());
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // A JSON error marks the store FAILED and reaches the caller wrapped in an
                // IOException.
                throw new IOException(e);
            }
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            // Items keep their order, so a saved currentIndex still points at the same track.
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).putOpt("title", item.title)
                        .putOpt("description", item.description).putOpt("artist", item.artist)
                        .putOpt("album", item.album).putOpt("year", item.year).putOpt("date", item.date)
                        .put("duration", item.duration).putOpt("season", item.season)
                        .putOpt("episode", item.episode).putOpt("html", item.html).put("type", item.type.name()));
            }
            // putOpt leaves null fields out, and fromJson's optString(key, null) turns missing
            // keys back into null; enum settings are stored by name, so renaming a constant makes
            // older files fail to load.
            return new JSONObject().putOpt("id", p.id).putOpt("title", p.title).putOpt("folder", p.folder)
                    .putOpt("activityClassName", p.activityClassName).putOpt("activityName", p.activityName)
                    .putOpt("description", p.description).putOpt("author", p.author).putOpt("imageUrl", p.imageUrl)
                    .putOpt("link", p.link).putOpt("artist", p.artist).putOpt("album", p.album)
                    .putOpt("artwork", p.artwork).putOpt("category", p.category).putOpt("image", p.image)
                    .putOpt("backgroundUrl", p.backgroundUrl).putOpt("imgUrl", p.imgUrl).putOpt("lang", p.lang)
                    .putOpt("dataPath", p.dataPath).putOpt("sourceUrl", p.sourceUrl).putOpt("version", p.version)
                    .putOpt("lastModified", p.lastModified).putOpt("maxTries", p.maxTries)
                    .putOpt("onlineChecksPerTrack", p.onlineChecksPerTrack).putOpt("splashResId", p.splashResId)
                    .putOpt("backgroundResId", p.backgroundResId).putOpt("genre", p.genre)
                    .putOpt("artworkUrl", p.artworkUrl).putOpt("url", p.url).putOpt("cacheName", p.cacheName)
                    .putOpt("size", p.size)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("advanceMode", p.advanceMode.name()).put("currentIndex", p.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // items with their uri and type, shuffleMode, repeatMode, advanceMode and currentIndex
            // are required; every other key is optional.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // title and description come back as null, not empty, when absent.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.date = o.optString("date", null);
                // A missing duration reads as 0.
                item.duration = o.optInt("duration");
                item.season = o.optString("season", null);
                item.episode = o.optString("episode", null);
                item.html = o.optString("html", null);
                items.add(item);
            }
            // The constructor derives a folder from the id, but a later line replaces it with the
            // stored value, null if none was saved.
            Playlist p = new Playlist(json.optString("id", null), items);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.activityClassName = json.optString("activityClassName", null);
            p.activityName = json.optString("activityName", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.link = json.optString("link", null);
            p.artist = json.optString("artist", null);
            p.album = json.optString("album", null);
            p.artwork = json.optString("artwork", null);
            p.category = json.optString("category", null);
            p.image = json.optString("image", null);
            p.backgroundUrl = json.optString("backgroundUrl", null);
            p.imgUrl = json.optString("imgUrl", null);
            p.lang = json.optString("lang", null);
            p.dataPath = json.optString("dataPath", null);
            p.sourceUrl = json.optString("sourceUrl", null);
            p.version = json.optString("version", null);
            p.lastModified = json.optString("lastModified", null);
            p.maxTries = json.optString("maxTries", null);
            p.onlineChecksPerTrack = json.optString("onlineChecksPerTrack", null);
            p.splashResId = json.optString("splashResId", null);
            p.backgroundResId = json.optString("backgroundResId", null);
            p.genre = json.optString("genre", null);
            p.artworkUrl = json.optString("artworkUrl", null);
            p.url = json.optString("url", null);
            p.cacheName = json.optString("cacheName", null);
            p.size = json.optString("size", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            // setCurrentIndex turns a stored index outside the items into -1; the shuffle order is
            // not stored and is redrawn on first use.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }
}
