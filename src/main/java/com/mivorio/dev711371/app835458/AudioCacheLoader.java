/*
 * Loads a cache map from the app's private files on the IntentService worker thread, hands it to
 * AudioCacheService, then reports the outcome by a local broadcast. Each start intent is handled
 * on its own, in arrival order. A reply is always sent, even when the file name is missing.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in the app file FILENAME, registers it with
 * AudioCacheService.registerCacheMap, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String intentPackage = "com.mivorio.dev711371.app835458";

    private static final String EXTRA_FILENAME = intentPackage + ".extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = intentPackage + ".extra.MERGE_AND_DELETE";

    private static final String BROADCAST_PREFIX = intentPackage + ".AudioCacheLoader.broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default. A null or empty FILENAME skips the lookup below and is reported as
        // ERROR.
        String action = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0) {
            // getFileStreamPath resolves the name inside the app's private files folder, the same
            // folder AudioCacheSaver writes to through the same call.
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    // The map is registered only after load returns a whole object. A read failure
                    // or a wrong class, which load turns into an IOException, leaves the
                    // registered maps untouched.
                    AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(file));
                    action = BROADCAST_LOADED;
                } catch (IOException e) {
                    action = BROADCAST_ERROR;
                }
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        // MERGE_AND_DELETE is not acted on here. It is only passed back, false when absent, so the
        // receiver of the broadcast decides what to do with the loaded map.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
