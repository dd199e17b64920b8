/*
 * Lets list views query status and saved position by episode key without touching the cache's
 * entries.
 */
package com.mivorio.dev711371.app835458;

/** Read access to the per-episode cache state, as the podcast lists show it (AudioCacheService). */
public interface CacheListing {
    /** Saved play position in milliseconds, -1 when none. */
    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}
