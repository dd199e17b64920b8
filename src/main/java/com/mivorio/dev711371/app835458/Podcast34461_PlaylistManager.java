/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. The last loaded or expanded playlist lives in a
 * static field, and the expand and save actions work on whatever that field holds, so a successful
 * load or a setCurrentPlaylist call has to come first. Every status change is also committed to
 * shared preferences, so the static getStatus helpers can report progress from any context without
 * binding to the service. A cancel intent is caught in onStartCommand on the main thread, flags
 * the running store or builder, and stops the service.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast34461_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance while the process lives; a fresh load, a
     * successful expand and setCurrentPlaylist write it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. It holds the store of the latest load or save, so a cancel can reach a load
     * that is still blocking.
     */
    private volatile Playlist.PlaylistStore loader = null;
    /**
     * The builder of the latest expand, kept so a cancel or onDestroy can stop a build in
     * progress.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last committed to preferences and is copied into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast34461_PlaylistManager() {
        super("Podcast34461_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check is needed because savePlaylist reuses the loader field for its store;
        // without it, destroying the service would mark a save in progress as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the job
        // already running on the worker thread instead of waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id stops the service even when other intents are still
            // queued.
            stopSelf();
        }

        // The cancel intent is still queued; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; a value of 0 or less turns the age check
                // in loadPlaylist off.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails at once, before any store is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation outranks whatever loadPlaylist returned, so a playlist read
                    // just before the cancel is dropped.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example STALE for
                            // an old cache, NOT_FOUND for a missing file or ERROR_LOADING for a
                            // failed read.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistID = null;

                if (currentPlaylist != null) {
                    // Captured before the build, so error broadcasts still carry the id of the
                    // playlist that was being expanded.
                    playlistID = currentPlaylist.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // Author, image, description and link are copied from the current
                            // playlist so the rebuilt playlist keeps them; the tracks come from
                            // the four parallel resource arrays.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                    currentPlaylist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The builder may have been cancelled from the main thread while addTracks or
                    // build was running.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This passes the expanded playlist, because
                            // currentPlaylist is only replaced below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // The save runs only after the EXPANDED broadcast, so status then
                            // moves on to SAVING and ends at SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the cached file loaded and is young enough; every other outcome
     * returns null and leaves its reason in status. Example: with requestedAt 1,000,000 and a
     * timestamp of 900,000, the age is 100,000 ms, fresh under the one-day default but STALE with
     * a limit of 50,000. A timestamp later than requestedAt gives a negative age, which also
     * counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        // Published to the field before load blocks, so onStartCommand can flag this store as
        // cancelled.
        this.loader = loader;
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // playlist's age.
                long requestedAt = System.currentTimeMillis();
                loader.load(this, filename);

                // Cancelled loads return null and leave status at LOADING. Failed loads set ERROR_LOADING.
                if (loader.isCancelled()) {
                    // Do nothing
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    long maxDelta = requestedAt - loader.timestamp;

                    if ((maxAgeMilliSecs > 0) && ((maxDelta < 0) || (maxDelta > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh loads, not stale or failed ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException err) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A successful write broadcasts SAVED and returns; a null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field here is why onDestroy checks for SAVING before cancelling
            // it.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException err) {
                err.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are updated together, so in-process readers and getStatus
     * agree.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        saveStatus(PREFS_STATUS, aStatus);
    }

    private void saveStatus(String playlistName, PlaylistStatus aStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(playlistName, aStatus.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; stored values come from name(), so valueOf
     * maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here as well as in isExpanding.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // LOADING does not count as busy; only SAVING and EXPANDING do.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast34461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so any readable cached playlist loads as
        // FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Status is always included; filename and playlist id are added only when non-null, so
     * receivers must check that they are present.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(intent);
    }



    // Associated strings --------------------------------------------------------------------

    private static final String EXTRA_PREFIX = "com.mivorio.dev711371.app835458.PlaylistManager.";

    /**
     * Action names use the getActionPrefix string, while extras use EXTRA_PREFIX; the two strings
     * differ, so receivers should match these constants rather than build names themselves.
     */
    static final String
            ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",
            ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
                    "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            PREFS_NAME = "com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager",
            PREFS_STATUS = "STATUS";

    /**
     * Usable during static initialisation because it returns a literal and reads no field.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.";
    }

}
