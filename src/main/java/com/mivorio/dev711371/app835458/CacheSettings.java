/*
 * Fixed settings for the download cache: whether external storage can hold it, and two constant
 * switches for keeping downloaded files and restarting queued downloads. All members are static
 * and the class cannot be instantiated.
 */
package com.mivorio.dev711371.app835458;

import android.os.Environment;

/** Settings of the download cache. */
public final class CacheSettings {
    /** Downloaded files are kept (while they exist) rather than dropped from the cache. */
    private static final boolean KEEP_DOWNLOADS = true;
    /** Downloads left queued (e.g. by a restart) are started again. */
    private static final boolean AUTO_DOWNLOAD = true;

    private CacheSettings() {
    }

    /** The external storage that holds the cache directory is mounted and writable. */
    public static boolean isStorageAvailable() {
        // Only the mounted state counts; read-only media reports a different state and so gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean keepDownloads() {
        return KEEP_DOWNLOADS;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
