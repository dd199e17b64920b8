/*
 * Runs playlist jobs on an IntentService worker thread: it loads a stored playlist from a file,
 * expands the current playlist with tracks read from string-array resources, and saves a playlist
 * to a file. Callers pick the job through the intent action. Results go back as local broadcasts
 * that carry a status name, a filename or a playlist id. The playlist being worked on sits in a
 * static field, so an expand or save acts on whatever the last load, expand or setCurrentPlaylist
 * left there. Each status change is also written to private shared preferences, which the static
 * helpers read without binding to the service.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist.
 *
 */
public class Podcast_1600031112_9e84feaac8_PlaylistManager extends IntentService {
    /**
     * The action strings and the broadcast actions are all built from this prefix, and
     * getActionPrefix exposes it to other components.
     */
    private static final String ACTION_PFX = "com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PFX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PFX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PFX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PFX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, not the action prefix, so senders and receivers must use
     * these same constants to match.
     */
    private static final String EXTRA_PFX = "com.mivorio.dev711371.app835458.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PFX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PFX + "MAX_AGE_MILLISECS";

    /**
     * These four resource ids name the string arrays that expansion reads together. A missing
     * extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PFX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PFX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + "TRACK_TYPES_RES_ID";
    /**
     * This flag only takes effect when the expand intent's filename is not the empty string, and
     * savePlaylist checks the filename again.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PFX + "SAVE_AFTER_EXPANDING";

    private static final String BCAST_PFX = ACTION_PFX + "broadcast.";
    private static final String BCAST_ERROR = BCAST_PFX + "ERROR";
    private static final String BCAST_PLAYLIST_LOADED = BCAST_PFX + "PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PFX + "PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_SAVED = BCAST_PFX + "PLAYLIST_SAVED";
    private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PFX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PFX + "PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name and is sent only with PLAYLIST_NOT_LOADED and ERROR broadcasts,
     * so receivers can turn it back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PFX + "STATUS";

    /**
     * This preferences file keeps the last status under PREF_STATUS. Every setStatus writes it and
     * getStatus reads it, so the value outlives each service instance.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used when a load intent carries no
     * EXTRA_MAX_AGE. createLoadIntent always sets 0 instead, which turns the age check off.
     */
    private static final long DEFAULT_TIMEOUT = (long)(24.0 * 60.0 * 60.0 * 1000);

    /**
     * Created in onCreate, and every broadcast goes through it, so results are delivered only
     * within this app's process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the loaded or expanded playlist outlives each service instance. LOAD and EXPAND
     * replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, so once a cancel arrives, later LOAD or EXPAND jobs handled by the
     * same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the current load or save. A new one replaces it for each job, and cancel
     * code writes its state directly.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Kept as a field so a cancel intent or onDestroy can stop an expansion that is still
     * building.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Podcast_1600031112_9e84feaac8_PlaylistManager() {
        super("Podcast_1600031112_9e84feaac8_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Lets other components install the playlist that a later EXPAND or SAVE intent acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PFX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needs the service as a Context, so it is obtained here rather than in the constructor.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader field holds the save's store, so a running save is
        // left to finish. Only a load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread, ahead of the work queue, because onHandleIntent
            // runs jobs one at a time and would see the cancel only after the current job ends.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel Expanding or saving request immed.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Note: runs on a worker thread
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename check so pollers see LOADING at once, even
                // when the check then fails.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_TIMEOUT);
                // A null or empty filename is reported through the generic ERROR broadcast with
                // ERROR_LOADING, not through PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading returns, so a cancel that came in mid-load wins over any
                // result, and the loaded playlist is dropped without becoming current.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    // Load failed: the status tells why (e.g. NOT_FOUND, STALE, ERROR_LOADING)

                    // broadcast error (PLAYLIST_NOT_LOADED)
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Reads the status that loadPlaylist has just set.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    // broadcast success (PLAYLIST_LOADED)
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current only on success, so a failed load leaves the
                    // previous one in place for later EXPAND or SAVE jobs.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist, so this job expands the same playlist
                // throughout. Its id is kept for the error broadcasts below.
                Playlist pl = currentPlaylist;
                String originalPlaylistId = (pl != null) ? pl.id : null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename  = intent.getStringExtra(EXTRA_FILENAME);
                Playlist newPlaylist = null;
                // For example, filename "" gives save false whatever the flag says. A null
                // filename passes this test, but savePlaylist then ends with ERROR_SAVING and an
                // ERROR broadcast.
                boolean save = !"".equals(filename);
                save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (pl != null) {
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        // The do/while(false) lets a missing Resources object break out to the
                        // shared error path below, with newPlaylist still null.
                        do {
                            // Expand this current playlist
                            Resources res = getResources();
                            if (res == null) {
                                break;
                            }
                            // Stored in the field before the build work starts, so a cancel on the
                            // main thread can reach this builder. The new playlist keeps the
                            // current playlist's id and title.
                            expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                            if (expander == null) {
                                break;
                            }
                            String[] files, titles, descriptions, trackTypes;
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            // Copies metadata that the builder constructor does not take, so the
                            // expanded playlist keeps the original's background, description,
                            // image and language.
                            builder.backgroundUrl = pl.backgroundUrl;
                            builder.description = pl.description;
                            builder.imgUrl = pl.imgUrl;
                            builder.lang = pl.lang;
                            newPlaylist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } while (false);
                    }

                    // A cancel that came in during the build wins over a built result, and the
                    // error broadcast carries the original id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                            return;
                    }
                    // newPlaylist is still null when Resources was missing or build returned null,
                    // and that case falls through to ERROR_EXPANDING.
                    if (newPlaylist != null) {
                        // AudioService is given the expanded playlist, newPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast success (PLAYLIST_EXPANDED)
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the expanded one.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread after the expansion broadcast,
                        // so the status moves from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                        return;
                    }
                }
                // Error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Reached when no playlist was current, Resources was missing, or the build
                // returned null. The id is null when no playlist was current.
                broadcastError(null, originalPlaylistId);

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this job is dequeued. A null playlist or
                // filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Returns the stored playlist only when it loaded and is fresh enough; otherwise it returns
     * null, with the status saying why. Age is now minus the store's timestamp. With a max age of
     * 86,400,000, a file stamped 3,600,000 ms ago is FRESH and one stamped 90,000,000 ms ago is
     * STALE. A future timestamp gives a negative age and counts as STALE, unless a max age of 0 or
     * less turns the check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // This method runs on a worker thread.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            do {
                try {
                    // Now is taken before the load, so time spent loading is not counted in the
                    // age.
                    long now = System.currentTimeMillis();
                    loader.load(this, filename);
                    // A cancelled load leaves the status at LOADING, and onHandleIntent then
                    // reports CANCELLED_LOADING.
                    if (loader.isCancelled() || loader.hasFailed()) {
                        if (loader.hasFailed())
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        break;
                    }
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the fresh playlist here, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    break;
                }
            } while (false);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new store and writes it. The store goes into the loader field, so
     * onDestroy, seeing SAVING, leaves it running. Success sends PLAYLIST_SAVED, and any failure,
     * null input included, sends ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // This method runs on a worker thread.
        boolean success = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                loader = new Playlist.PlaylistStore(playlist);
                if (loader == null) {
                    return;
                } else {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        success = true;
                        broadcastSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                    }
                }
            } else
                setStatus(PlaylistStatus.ERROR_SAVING);
        } else
            setStatus(PlaylistStatus.ERROR_SAVING);
        // With a null filename, the ERROR broadcast carries only the status.
        if (!success)
            broadcastError(filename, null);
    }

    /**
     * Every status change is persisted, which keeps getStatus in step with this field.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREF_STATUS, s);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, value.name());
                // commit writes synchronously, and every caller runs on the worker thread.
                prefEditor.commit();
            }
        }
    }

    /**
     * Reads the last persisted status, which an earlier instance or process may have left. It is
     * UNKNOWN when nothing was ever stored. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Get last status of PlaylistManager
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The status persists, so a job stopped mid-way can leave EXPANDING stored, and this keeps
        // returning true until the next status change.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Stays true while a stored LOADING or EXPANDING has not yet been replaced by a later
        // setStatus.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load intent with a max age of 0, which turns off the freshness check, so any file
     * that loads without error is returned however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1600031112_9e84feaac8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        // Saved ok
        // Broadcast success (with filename)
        Intent broadcastIntent = new Intent();
        // Sent only after the store's save returned without an IOException.
        broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Error occurred
        // broadcast error (with status, and filename & playlist id if given)
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read when the broadcast is sent, so callers must set the status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
