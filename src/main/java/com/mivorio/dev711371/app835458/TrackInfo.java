/*
 * Holds the four text tags of a track as read from a MediaMetadataRetriever. read fills them from
 * a retriever whose data source is already set, and release frees it afterwards.
 */
package com.mivorio.dev711371.app835458;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Tags of a track file: each null where the file has none. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for an absent tag, which is what leaves a field null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares IOException, so it is swallowed here, letting callers release from
            // a finally block without handling it.
            retriever.release();
        } catch (IOException e) {
            // released anyway
        }
    }
}
