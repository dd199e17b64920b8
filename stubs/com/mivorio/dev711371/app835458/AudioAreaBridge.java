package com.mivorio.dev711371.app835458;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/*
 * TEMPORARY, branch area-audio only: the cache-area and settings types that Audio414402 names,
 * declared (package-private, members as Audio414402 calls them under their canonical names) so
 * that the soundboard compiles before the cache and podcast framework lands. Their real classes
 * are AudioCacheService.java and PodcastPreferences.java of the first commit (still excluded
 * here) and CacheItem, CacheListing and CacheSettings (area-cache). Delete this file when that
 * work is merged. Audio414402 reaches the cache only through an AudioCacheService it binds, and
 * it never binds one.
 */

abstract class AudioCacheService extends Service {
    abstract void setCurrentFile(String fileName);

    abstract void mergeCacheFile(String fileName);

    abstract boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    abstract boolean downloadFile(String fromUrl, boolean autoplay);

    abstract void cancelDownload(String fromUrl);

    abstract boolean deleteCachedFile(String key);

    abstract boolean containsItem(String key);

    abstract CacheItem getItem(String key);

    abstract void setEntryFlag(String key, boolean value);

    abstract void setProgress2(String key, int progress);

    abstract void setStatus(String key, CacheItem.CacheState status);

    abstract String getFilePath(String key);
}

class CacheItem {
    enum CacheState { NONE, QUEUED, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED }

    String fileName;
    CacheState state;
    boolean cached;
}

interface CacheListing {
}

final class CacheSettings {
    static boolean keepDownloads() {
        return false;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}

class PodcastPreferences {
    static PlayerType readDefaultPlayMode(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
    }
}
