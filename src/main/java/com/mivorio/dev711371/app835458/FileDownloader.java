/*
 * onHandleIntent handles one request at a time on the IntentService worker thread, while
 * onStartCommand sees every intent first, as it arrives. A download checks the static cancelTimes
 * map before starting, after each read and after the loop, so a cancel recorded by onStartCommand
 * stops it mid-transfer. Data goes to a temp file that is renamed to TO_PATH only when complete.
 * Each broadcast echoes the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so that receivers
 * can tell requests apart.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a temp file beside TO_PATH, then moves it to TO_PATH, and
 * reports by local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each with
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request. Downloads run one after another.
 * ACTION_CANCEL stops the downloads of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String intentPackage = "com.mivorio.dev711371.app835458";

    private static final String EXTRA_FROM_URI = intentPackage + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = intentPackage + ".extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = intentPackage + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            intentPackage + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = intentPackage + ".extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = intentPackage + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = intentPackage + ".extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            intentPackage + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = intentPackage + ".extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = intentPackage + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = intentPackage + ".extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = intentPackage + ".extra.ERROR_MESSAGE";

    private static final String ACTION_CANCEL = intentPackage + ".FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = intentPackage + ".FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Bytes between two PROGRESS broadcasts. */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** Latest cancel time by URL. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel takes effect at once, also on the download that is running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here rather than in onHandleIntent, which would reach the cancel only after the
        // running download had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A cancel also reaches this queue, but it was already handled in onStartCommand.
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URL stops it.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (fromUri == null || toPath == null) {
            // A missing source or target gives an ERROR with an empty message.
            broadcastError(request, "");
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE a file already at the final path is the download.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcastDownloaded(request);
            return;
        }
        // DOWNLOADING is sent before the cancel check, so a cancelled request reports DOWNLOADING
        // and then CANCELLED.
        broadcast(request, new Intent(BROADCAST_DOWNLOADING));
        if (isCancelled(fromUri, timestamp)) {
            broadcast(request, new Intent(BROADCAST_CANCELLED));
            return;
        }

        // Partial data only ever sits at toPath plus AudioCacheMap.TEMP_SUFFIX, never at toPath
        // itself.
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // A non-HTTP scheme fails this cast with a RuntimeException, which is caught below and
            // sent as an ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.download_error_http, code,
                        connection.getResponseMessage()));
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null)
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(request, getString(R.string.download_error_mime_type, mimeType));
                return;
            }
            // Is -1 when the server sends no length, and is passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();

            File directory = target.getParentFile();
            // Creates any missing parent folders of the target; if the folder still does not
            // exist, FileOutputStream throws and the request ends as an ERROR.
            if (directory != null)
                directory.mkdirs();
            long doneBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing it, so a cancel takes effect
                    // within one buffer.
                    if (isCancelled(fromUri, timestamp))
                        break;
                    out.write(buffer, 0, count);
                    doneBytes += count;
                    // Reports once at least PROGRESS_STEP bytes have arrived since the last
                    // report, so 8192-byte reads report at 65536, 131072 and so on.
                    if (doneBytes - reportedBytes >= PROGRESS_STEP) {
                        broadcastProgress(request, doneBytes, totalBytes);
                        reportedBytes = doneBytes;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Catches both the break above and a cancel that came after the last read, and removes
            // the partial temp file.
            if (isCancelled(fromUri, timestamp)) {
                temp.delete();
                broadcast(request, new Intent(BROADCAST_CANCELLED));
                return;
            }
            // Sends a final PROGRESS with the full count, even when it is under one step.
            broadcastProgress(request, doneBytes, totalBytes);
            // Removes any file already at the target, which can exist with OVERWRITE, before the
            // rename.
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError(request, getString(R.string.download_error_file, toPath));
                return;
            }
            broadcastDownloaded(request);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel made at or after the request's timestamp stops it, while an older cancel does
        // not touch a newer request.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = new Intent(BROADCAST_DOWNLOADED);
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // AUTOPLAY is always sent, false by default, while AUTOPLAY_INTENT is sent only when the
        // request has one.
        if (request.hasExtra(EXTRA_AUTOPLAY_INTENT))
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        broadcast(request, intent);
    }

    private void broadcastProgress(Intent request, long doneBytes, long totalBytes) {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, doneBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcast(request, intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(request, intent);
    }

    private void broadcast(Intent request, Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
