/*
 * Holds the provider authority and the content URIs of its two tables; FeedProvider matches
 * incoming URIs against these names.
 */
package com.mivorio.dev711371.app835458;

import android.net.Uri;

/** The feed provider's URIs: one channel row per feed URL, and the channels' items. */
public final class FeedContract {
    /**
     * Forms the base of every URI here and of FeedProvider's UriMatcher entries.
     */
    public static final String AUTHORITY = "com.mivorio.dev711371.app835458.feeds";

    private FeedContract() {
    }

    /** Columns _id, title, link (unique), last_update ("" when a fetch is due). */
    public static final class ChannelsTable {
        public static final String TABLE_NAME = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        private ChannelsTable() {
        }
    }

    /**
     * Columns _id, channel_id, title, summary, description, content, link, media_link, pubdate,
     * _data, thumb, last_update (the fetch that last wrote the row, in DateParser.now() form).
     */
    public static final class ItemsTable {
        public static final String TABLE_NAME = "items";
        /**
         * Same form for items; FeedProvider notifies this URI whenever items change.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        private ItemsTable() {
        }
    }
}
