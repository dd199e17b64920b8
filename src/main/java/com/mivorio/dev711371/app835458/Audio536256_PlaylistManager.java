/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and keeps the
 * resulting playlist in a static field that other code reads through getCurrentPlaylist. Callers
 * start it with an action intent: onHandleIntent sends LOAD to loadPlaylist, builds EXPAND with a
 * PlaylistBuilder fed from four string-array resources, and sends SAVE to savePlaylist; EXPAND can
 * also save afterward. Each step records a PlaylistStatus through setStatus, which also writes it
 * to shared preferences, so getStatus and its helpers can check progress before starting the
 * service. Outcomes go out as local broadcasts that carry filename, playlist id or status extras.
 * A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the running store
 * or builder while a job is still in progress.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536256_PlaylistManager extends IntentService {

    public Audio536256_PlaylistManager() {
        // The name is only used to label the single worker thread, and that thread handles queued
        // intents one after another.
        super("Audio536256_PlaylistManager");
    }

    /**
     * The worker thread writes these fields, and onStartCommand and onDestroy read them on the
     * main thread, so they are volatile. store holds whichever load or save ran last, because each
     * call to loadPlaylist or savePlaylist replaces it.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent, and nothing here clears it. A LOAD or EXPAND that runs
     * afterward on the same instance checks it and reports a cancelled status.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public static final String ACTION_PREAMBLE
            = "com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.";

    /**
     * Shared by every instance and by static callers. LOAD and EXPAND replace it only on success,
     * and they do so before sending their success broadcast, so receivers that call
     * getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio536256_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREAMBLE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so it must be set before onHandleIntent
        // runs. It only reaches receivers registered with LocalBroadcastManager in this process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrupt any queries, if that's appropriate
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, because an expansion has nothing on disk
        // to protect.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    public static final String ACTION_LOAD
            = ACTION_PREAMBLE + "action.LOAD";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and it later reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String ACTION_EXPAND
            = ACTION_PREAMBLE + "action.EXPAND";

    public static final String ACTION_SAVE
            = ACTION_PREAMBLE + "action.SAVE";

    public static final String ACTION_CANCEL
            = ACTION_PREAMBLE + "action.CANCEL";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String extraFilename = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME");
                // The default age limit, 86400000 ms, is 24 × 60 × 60 × 1000, one day.
                // createLoadIntent overrides it with 0, which turns off the age check.
                long extraMaxAgeMilliseconds
                        = intent.getLongExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename is rejected before any store is created, so the status
                // becomes ERROR_LOADING and the error broadcast carries no filename extra.
                if ((extraFilename == null) || "".equals(extraFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(extraFilename, null);
                } else {
                    final Playlist newPlaylist =
                            loadPlaylist(extraFilename, extraMaxAgeMilliseconds);

                    // Cancellation is checked after the load and before the null test. A load that
                    // returned null because it was cancelled is therefore reported as
                    // CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(extraFilename, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS
                        // extra tells receivers which one applied.
                        if (newPlaylist == null)
                            // the loader failed; explain to the caller
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", extraFilename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // notify caller if successful, obviously
                        else {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio536256_PlaylistManager.currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", extraFilename);
                                broadcastIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // For concurrency reasons, don't reference the static member variable,
                // since it could be replaced at any time.
                final Playlist oldPlaylist = Audio536256_PlaylistManager.currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured now so that error broadcasts after the build name the
                // playlist that was being expanded.
                String playlistId = oldPlaylist.id;

                Playlist newPlaylist = null;
                // The four resource ids name parallel string arrays for file, title, description
                // and track type, and they default to 0 when absent.
                int filesResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descrResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveToFilename = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off here. A missing filename passes this
                // test, and savePlaylist then sets ERROR_SAVING and broadcasts the error.
                boolean saveAfterwards = !"".equals(saveToFilename)
                        && intent.getBooleanExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    // This operation can take a long time.
                    // It's done on a background thread, so that the UI doesn't choke.

                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder is stored in the field before the long addTracks call,
                        // so onStartCommand or onDestroy can cancel it while it runs.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descr = resources.getStringArray(descrResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = expander;
                            // The track list is rebuilt from the resources, while the id, title,
                            // description, artist, album and artwork are carried over from the old
                            // playlist.
                            builder.description = oldPlaylist.description;
                            builder.artist = oldPlaylist.artist;
                            builder.album = oldPlaylist.album;
                            builder.artwork = oldPlaylist.artwork;
                            newPlaylist = builder
                                    .addTracks(files, titles, descr, trackTypes)
                                    .build();
                        }
                    }

                }
                // A cancelled builder takes priority over a null result. Because the field may
                // still hold a builder from an earlier EXPAND, a cancelled leftover builder is
                // reported here too.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the static field is
                    // replaced and the broadcast is sent.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio536256_PlaylistManager.currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterwards) {
                        // The expanded playlist is passed directly rather than read back from
                        // currentPlaylist, so a concurrent LOAD cannot change what gets saved.
                        savePlaylist(newPlaylist, saveToFilename);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The shared playlist is read once; savePlaylist rejects null, so SAVE before any
                // successful LOAD or EXPAND ends in ERROR_SAVING.
                final Playlist playlist = Audio536256_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String wantedPlaylistFilename, long maxAgeMilliseconds) {
        Playlist thePlaylist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is captured before the load, so age is measured from when the request
                // started. With a one-day limit, a timestamp 90000000 ms earlier gives an age over
                // 86400000 and the result is STALE.
                long now = System.currentTimeMillis();
                store.load(this, wantedPlaylistFilename);
                // A cancelled load that did not fail sets no status here and returns null;
                // onHandleIntent then detects the cancellation through store.isCancelled.
                if (!store.isCancelled() && !store.hasFailed())
                {
                    long ageMilliseconds = now - store.timestamp;
                    // A limit of 0 or less skips the age check. A negative age means the stored
                    // timestamp is later than now; that is treated as STALE, and the playlist is
                    // not returned.
                    if ((maxAgeMilliseconds > 0) &&
                            ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        thePlaylist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(thePlaylist);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                // thePlaylist remains null
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                // thePlaylist remains null
            }
        }
        return thePlaylist;
    }

    /**
     * Validates its inputs, wraps the playlist in a new store and writes it. It reports the result
     * with a PLAYLIST_SAVED or ERROR broadcast that carries the filename.
     */
    private void savePlaylist(Playlist Playlist, String wantedPlaylistFilename) {

        if (Playlist == null || wantedPlaylistFilename == null || "".equals(wantedPlaylistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(wantedPlaylistFilename, null);
            return;
        }

        // otherwise

        setStatus(PlaylistStatus.SAVING);

        // Replacing store while the status is SAVING is what makes onDestroy leave this save
        // alone.
        store = new Playlist.PlaylistStore(Playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, wantedPlaylistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(wantedPlaylistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(wantedPlaylistFilename, null);
        }

    }

    private void setStatus(PlaylistStatus newStatus)
    // setStatus is the one method that always persists changes
    {
        // The in-memory status is also what broadcastError and the not-loaded broadcast send in
        // their STATUS extra. It must be set before those broadcasts go out.
        status = newStatus;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.mivorio.dev711371.app835458.Audio536256.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the same preferences file and key that persistStatus writes, and returns UNKNOWN when
     * nothing has been stored. The stored text must name a PlaylistStatus constant, or valueOf
     * throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper stub)
    // Just a utility to read the status prior to deciding to start the IntentService
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = stub.getSharedPreferences(
                "com.mivorio.dev711371.app835458.Audio536256.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String s = sharedPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(s);
            }
        }
        return readStatus;
    }

    /**
     * These checks read only the persisted status. They reflect the last status a job recorded,
     * not whether a worker thread is running right now.
     */
    static boolean isExpanding(ContextWrapper stub) {
        PlaylistStatus pms = getStatus(stub);
        return (pms == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper stub) {
        PlaylistStatus pms = getStatus(stub);
        // EXPANDING counts for both checks; LOADING only for this one and SAVING only
        // for isSavingOrExpanding.
        return (pms == PlaylistStatus.LOADING) || (pms == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper stub) {
        PlaylistStatus pms = getStatus(stub);
        return (pms == PlaylistStatus.SAVING) || (pms == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD intent aimed at this service; the caller still has to start it.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio536256_PlaylistManager.ACTION_LOAD,
                null, context, Audio536256_PlaylistManager.class);
        // A max age of 0 accepts a saved playlist of any age
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Announces a completed save with only the filename; the status at that point is SAVED.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * One ERROR action serves every failure and cancellation. Receivers tell the cases apart by
     * the STATUS extra, and FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
