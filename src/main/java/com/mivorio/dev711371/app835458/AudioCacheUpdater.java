/*
 * Records a finished download in a cache file on the worker thread and reports back by a local
 * broadcast. The reply carries the request's extras (PATH, AUTOPLAY, AUTOPLAY_INTENT) so the
 * receiver can act on them. The map is the one AudioCacheService holds for the name if there is
 * one, otherwise it is read from the file or created empty. It is then changed and written back.
 * Intents with any other action are ignored and get no broadcast.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current one (a download that finished after a switch), and saves that file.
 * Broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String intentPackage = "com.mivorio.dev711371.app835458";

    private static final String EXTRA_KEY = intentPackage + ".extra.KEY";
    private static final String EXTRA_PATH = intentPackage + ".extra.PATH";
    private static final String EXTRA_AUTOPLAY = intentPackage + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = intentPackage + ".extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            intentPackage + ".extra.AUDIO_CACHE_FILENAME";

    private static final String ACTION_SET_DOWNLOADED =
            intentPackage + ".AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = intentPackage + ".AudioCacheUpdater.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, a null one included, returns before a reply is built.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        // A missing file name or key skips the update and leaves action at ERROR, but the reply is
        // still sent.
        if (fileName != null && fileName.length() > 0 && key != null) {
            try {
                // The map in memory if the service still holds it, else the one in the file
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
                if (map == null)
                    map = file.exists() ? AudioCacheMap.load(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // Both are set because hasEntry reads the cached flag and getStatus reads the
                // state. setStatus also notifies the map's statusListener, and a freshly loaded
                // map has none.
                map.setEntryFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The map is saved even when it came from the service, so the file matches memory.
                map.save(file);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, intent.getStringExtra(EXTRA_PATH));
        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The extra is copied only when present, so the reply then lacks AUTOPLAY_INTENT instead
        // of carrying a null one.
        if (intent.hasExtra(EXTRA_AUTOPLAY_INTENT))
            result.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
