/*
 * Writes a cache map that AudioCacheService holds in memory to the app file of the same name, on
 * the IntentService worker thread, and reports the result by a local broadcast. onStartCommand
 * first puts the service in the foreground with a quiet notification. It then passes the intent to
 * the IntentService queue, which calls onHandleIntent once per intent.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME (AudioCacheService.findCacheMap) to the app file
 * of that name, and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String intentPackage = "com.mivorio.dev711371.app835458";

    private static final String EXTRA_FILENAME = intentPackage + ".extra.FILENAME";

    private static final String BROADCAST_PREFIX = intentPackage + ".AudioCacheSaver.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Channel created by AudioCacheService, which starts this service. */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification the cache services show while they write. */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps later posts of the same notification id from alerting again.
        // AudioCacheUpdater builds its notification with this same method.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super queues the intent, so the notification is up before
        // any writing starts.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        // When findCacheMap yields no map, ERROR is sent and no file is touched.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                // save writes through a temp file and a rename, so a failure here leaves the last
                // saved file as it was.
                map.save(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
