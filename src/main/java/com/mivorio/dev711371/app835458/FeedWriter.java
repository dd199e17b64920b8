/*
 * Used in sequence: begin, then startItem, setField and endItem for each item as handlers fire,
 * then end. Items wait in a list until end. There each row gets the channel id and fetch time,
 * Pinterest thumbnails are filled from the description, and each row is updated or inserted
 * through the resolver.
 */
package com.mivorio.dev711371.app835458;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What RssService parses a feed into: it collects the items the parser reads and, at end(),
 * writes them as the channel's items, each stamped with the fetch time as last_update.
 */
public class FeedWriter {
    /**
     * Captures the src value, in single or double quotes, of the first img tag, in any letter
     * case.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]*\\ssrc=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ContentResolver resolver;
    private final long channelId;
    private final boolean supportsMedia;
    private final boolean pinterest;
    private final List<ContentValues> items = new ArrayList<ContentValues>();
    /**
     * Null outside an item, so fields met between items are dropped.
     */
    private ContentValues item;
    private String lastUpdate;

    /** pinterest: the feed's pins carry their image only in the description's HTML. */
    public FeedWriter(ContentResolver resolver, long channelId, boolean supportsMedia, boolean pinterest) {
        this.resolver = resolver;
        this.channelId = channelId;
        this.supportsMedia = supportsMedia;
        this.pinterest = pinterest;
    }

    /** Starts a fetch: its time in DateParser.now() form becomes the written items' last_update. */
    public void begin() {
        // Must run before end, since every row written gets this value.
        lastUpdate = DateParser.now();
        items.clear();
    }

    public void startItem() {
        item = new ContentValues();
    }

    /** Outside an item, or when the column already has a value (e.g. pubDate before dc:date), does nothing. */
    public void setField(String column, String value) {
        // The first non-empty value for a column wins, and later ones are ignored.
        if (item != null && value != null && !value.isEmpty() && !item.containsKey(column)) {
            item.put(column, value);
        }
    }

    public void endItem() {
        if (item != null) {
            items.add(item);
        }
        item = null;
    }

    /**
     * Writes the items read so far: an item whose link (without one, its title) the channel already
     * has updates that row, keeping its _id; any other item is inserted.
     */
    public void end() {
        for (ContentValues values : items) {
            // Only when media is supported and the feed gave no thumb does the first img src in
            // the description become thumb.
            if (pinterest && supportsMedia && !values.containsKey("thumb") && values.containsKey("description")) {
                Matcher image = IMAGE.matcher(values.getAsString("description"));
                if (image.find()) {
                    values.put("thumb", image.group(1));
                }
            }
            values.put("channel_id", channelId);
            values.put("last_update", lastUpdate);
            String key = values.containsKey("link") ? "link" : "title";
            String keyValue = values.getAsString(key);
            // An update count of 0, or no key value at all, leads to an insert; an item with
            // neither link nor title is always inserted as new.
            if (keyValue == null || resolver.update(FeedContract.ItemsTable.CONTENT_URI, values,
                    "channel_id = ? AND " + key + " = ?", new String[]{String.valueOf(channelId), keyValue}) == 0) {
                resolver.insert(FeedContract.ItemsTable.CONTENT_URI, values);
            }
        }
        items.clear();
    }
}
