/*
 * Callback for each status change of a cache entry, by key.
 */
package com.mivorio.dev711371.app835458;

/** Told of every status change of a cache entry (AudioCacheMap.setStatus). */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
