/*
 * Holds one cache entry as a Serializable record whose fields the package's other classes set
 * directly. merge folds a newer, partly filled entry into this one, so fields the update leaves
 * unset never overwrite stored values.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of the download cache (AudioCacheMap), keyed by an episode's URL: the name of its
 * file in the cache directory, its state, whether the downloaded file is kept, the saved play
 * position and the temp file of a running download.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so stored entries still deserialize after compatible edits to this class.
     */
    private static final long serialVersionUID = 1L;

    /** Download and play state of an entry; sent by name in AudioCache broadcasts. */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        STREAMING(R.string.cache_state_streaming);

        /**
         * String resource id, resolved against the caller's Context only when the label is shown.
         */
        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /** The status text shown to the user. */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /** File name in the cache directory (AudioCacheService.getFilePath gives the full path). */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The downloaded file is kept (AudioCacheService.hasEntry / setEntryFlag). */
    public boolean cached;
    /** Saved play position in milliseconds, -1 when none. */
    int progress = -1;
    String tempPath = "";

    CacheItem() {
    }

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** An entry with nothing set, for keys the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** Takes what the newer entry has set: its state, flag, position and paths. */
    void merge(CacheItem newer) {
        // NONE counts as unset, so an update that carries only a position leaves the state alone.
        if (newer.state != CacheState.NONE)
            state = newer.state;
        // The flag can only turn on here; once true, no merge clears it.
        cached = cached || newer.cached;
        // Example: stored 12000 merged with newer -1 stays 12000, and with newer 30000 it becomes
        // 30000.
        if (newer.progress >= 0)
            progress = newer.progress;
        if (newer.fileName.length() > 0)
            fileName = newer.fileName;
        // The current temp path is kept when the newer entry's is empty.
        if (newer.tempPath.length() > 0)
            tempPath = newer.tempPath;
    }
}
