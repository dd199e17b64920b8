/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, working on
 * a static shared playlist that callers set and read through the package-level accessors. LOAD
 * reads a stored playlist through a PlaylistStore and keeps it only if it is no older than the
 * allowed age. EXPAND builds a new playlist from four string-array resources, copying the shared
 * playlist's artist, genre, album and artwork, and SAVE writes the shared playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in shared preferences, so the static
 * query methods can read it without a service instance. Results go out as local broadcasts;
 * successful loads and expansions also replace the shared playlist and notify AudioService, while
 * a CANCEL action is handled in onStartCommand so it can reach work already running.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists in the background and reports the results
 * through local broadcasts. The last status is persisted so that callers can
 * query it through the static status methods.
 */
public class Podcast33430_PlaylistManager extends IntentService {
    /**
     * Playlist shared between this service and its callers
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because it is written on the worker thread in onHandleIntent and read on the main
     * thread in onDestroy; the error and not-loaded broadcasts copy its name into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store for the current load or save; savePlaylist replaces it, and onDestroy leaves
     * it alone while the status is SAVING.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL start command on the main thread and checked by the worker thread between
     * steps.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast33430_PlaylistManager() {
        super("Podcast33430_PlaylistManager");
    }
    static void setSharedPlaylist(Playlist value) {
        sharedPlaylist = value;
    }
    static Playlist getSharedPlaylist() {return sharedPlaylist;}
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this manager, so the events stay inside the app
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so stopping the service does not tell a
        // running save to stop; a pending or running load is marked CANCELLED instead.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with earlier work on the worker thread.
        if (intent != null && "com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, that is 24 hours, when the extra is absent;
                // createLoadIntent sends 0, which loadPlaylist treats as any age.
                final long maxAgeInMilliSecs = intent.getLongExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Cancellation is checked before the result, so a cancel seen through the
                    // flag, the loader or the expander yields CANCELLED_LOADING and an ERROR
                    // broadcast even if a playlist came back.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcastLoaded also stores the playlist as the shared playlist; the
                        // status stays FRESH as set by loadPlaylist.
                        broadcastLoaded(filename, playlist);
                    } else {
                        // loadPlaylist may have updated the status
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename skips the store entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of this request works on one playlist even if
                // setSharedPlaylist is called meanwhile.
                final Playlist playlistToExpand = sharedPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    final Playlist expandedPlaylist;
                    // Each of the four resource ids defaults to 0 when absent; callers must send
                    // all four, since getStringArray throws Resources.NotFoundException for an id
                    // that does not exist.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String expandedPlaylistFilename = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename still lets the save flag
                    // through; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist = ! "".equals(expandedPlaylistFilename) && intent.getBooleanExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before expansion starts ends the request without building
                    // anything.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it while addTracks is running.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copy the attributes of the playlist being expanded
                                playlistExpander.artist = playlistToExpand.artist;
                                playlistExpander.genre = playlistToExpand.genre;
                                playlistExpander.album = playlistToExpand.album;
                                playlistExpander.artworkUrl = playlistToExpand.artworkUrl;

                                // build is called after the attribute copies, so the result
                                // carries the source playlist's artist, genre, album and artwork
                                // along with the new tracks.
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // The builder's own cancellation takes precedence over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Status is set before notifying AudioService and broadcasting, so a
                        // receiver that queries getStatus sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded result.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        if (saveExpandedPlaylist) {
                            // Saving runs after the expanded broadcast and sends its own SAVED or
                            // ERROR broadcast, moving the status through SAVING.
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist there is no id to report, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME");
                // savePlaylist accepts a null shared playlist and reports it as ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if ("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Try to load a saved version of the playlist.
     * A saved version is retrieved if it is not stale.
     * A stale version is one that is more than a given duration old.
     * @param loadFilename file to load the playlist from
     * @param maxAgeInMilliSecs maximum age of the saved copy; 0 or less accepts any age
     * @return null if no fresh copy
     */
    private Playlist loadPlaylist(final String loadFilename, final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        // A new store per load, kept in the field so cancel requests can mark it.
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward the
                // age.
                long start = System.currentTimeMillis();
                playlistLoader.load(this, loadFilename);
                // Cancelled leaves the status at LOADING; a failed load reports ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: start 1,000,000 and timestamp 400,000 give age 600,000, within a
                    // limit of 86,400,000, so the playlist is FRESH; a timestamp later than start
                    // gives a negative age and is STALE unless the limit is 0 or less.
                    final long age = start - playlistLoader.timestamp;
                    if (maxAgeInMilliSecs <= 0 || (age >= 0 && age <= maxAgeInMilliSecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this method returns, ahead of the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND, kept apart from other I/O errors; this catch
                // must stay before the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        // A null playlist, a null or empty filename, or an IOException from save each end in
        // ERROR_SAVING with an ERROR broadcast carrying the filename.
        if (playlist != null && (filename != null && ! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy see this store while the status is SAVING.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Every status change goes through here so the field used by broadcasts and the persisted copy
     * read by getStatus stay equal.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        persistStatus("STATUS", value);
    }
    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus called on another thread sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    // Access current status from anywhere
    /**
     * Get the current status from persisted shared preferences
     * @param ctx context used to open the shared preferences
     * @return the persisted status, or UNKNOWN if none was saved
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Each of these checks reads shared preferences afresh, so it reflects the last persisted
     * status even when called from outside the service.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * A max age of 0 makes loadPlaylist accept a stored copy of any age.
     */
    static Intent createLoadIntent(Context ctx, final String filename) {
        final Intent result = new Intent("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.action.LOAD", null, ctx, Podcast33430_PlaylistManager.class);
        result.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, so receivers can fetch it with
            // getSharedPlaylist; the intent itself carries only the filename and playlist id.
            sharedPlaylist = playlist;
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so
        // receivers can tell why nothing was loaded.
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending for the same reason as in broadcastLoaded; only the playlist
            // id travels in the intent.
            sharedPlaylist = playlist;
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Each of the two optional arguments is added only when non-null, and the second one goes out
     * under the PLAYLIST_ID extra.
     */
    private void broadcastError(final String filename, final String playlistUrl) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistUrl != null) {
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID", playlistUrl);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Shared by every action and broadcast name of this class; the extra names use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.";
    }
}
