/*
 * IntentService that handles one request per intent on its worker thread. onHandleIntent reads the
 * track and sound kind, install copies the bytes from open into the media store, and the resulting
 * URI is made the system default. Every outcome, including a runtime failure, ends in exactly one
 * local broadcast.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the shared folder of
 * that kind of sound, adds it to the media store and makes it the default of its kind. Reports
 * RINGTONE_SET (extra URI) or ERROR (extra ERROR_MESSAGE) by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev711371.app835458.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** Assets folder of a bundled track (Playlist.folder). */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_URI = PREFIX + "URI";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type falls back to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri sound = install(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_URI, sound.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // Receivers must list CATEGORY_DEFAULT in their filter to match, as the tests' filters do.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the shared folder of its kind of sound and adds it to the media store. */
    private Uri install(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm sounds get their own shared folders; any other type goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the item URI's last segment, e.g. "bell.wav"; the MIME type is guessed
        // from its extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // An unknown extension gives null, so the generic audio type is stored instead.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        InputStream in = open(item, folder);
        try {
            // From API 29 the media store places the file by RELATIVE_PATH: the row is inserted
            // first and the bytes are written through the URI it returns.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("The media store did not take " + name);
                }
                copy(in, resolver.openOutputStream(sound));
                return sound;
            }
            // Below API 29 the file is written in the public folder first, so the DATA path the
            // row records already exists.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            return sound;
        } finally {
            // The input is closed here in every case; copy closes only the output.
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Bundled tracks come from the assets under the given folder, local ones through the
        // content resolver, and anything else from its URL.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        if (item.isLocal()) {
            // A bare absolute path is wrapped as a file URI; other local strings are parsed as
            // URIs as they are.
            return getContentResolver().openInputStream(item.uri.startsWith("/") ? Uri.fromFile(new File(item.uri)) : Uri.parse(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end and never 0 for a non-empty buffer, so > 0 ends the loop
            // exactly at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The output is closed even when reading or writing fails, which also flushes the
            // media-store stream.
            out.close();
        }
    }
}
