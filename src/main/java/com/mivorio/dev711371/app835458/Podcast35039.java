/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloading, sharing and
 * ringtone setting for it through two bound services, an audio playback service and an audio cache
 * service. The playlist is either built straight from resource arrays or, when it is expandable,
 * requested from a playlist-manager service that loads a saved JSON file or expands the list and
 * answers with local broadcasts. onStart binds both services and registers four local receivers,
 * and onStop saves, cancels the cache sync, unbinds and unregisters, so service callbacks and
 * broadcasts only arrive between those two calls. CacheSyncTask reconciles each track's cache
 * entry with the files on storage and with the playback state, and the list is redrawn whenever a
 * state changes. Context-menu group ids double as permission request codes, so a ringtone action
 * can resume after the permission flow finishes.
 */
package com.mivorio.dev711371.app835458;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter's click and context-menu callbacks and the transport buttons' clicks all arrive
 * here, because this activity passes itself as every listener when it creates the PodcastAdapter
 * in refreshAdapter.
 */
public class Podcast35039 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PodcastAdapter.AdapterClickListener, PodcastAdapter.AdapterContextListener {
    /**
     * Handles the cache service's local broadcasts. A status change redraws the list, a deletion
     * toasts only when the removed URI belongs to this playlist, a load of either cache file this
     * screen uses restarts the sync pass, and an error shows its message when it has one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row rather than one, so each row's download badge
            // follows the cache service without this code having to locate the item.
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // indexOfUri gives -1 when the URI is not in this playlist, so deleting a file
                    // that belongs to another list stays silent here.
                    final int trackIndex = playlist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        final Toast toast = Toast.makeText(Podcast35039.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
                // The cache service may load other files too; only the two names this screen
                // selects in cacheConnection and onStart trigger a new sync pass, so unrelated
                // loads cost nothing.
                if (fileName != null && (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast35039_cache.dat"))) {
                    // One of our cache files has been loaded, so refresh the cache status
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    // The redraw runs at once with the state the adapter already holds, and the
                    // sync task redraws again from onPostExecute if its pass changes anything.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors with a null or empty message are dropped, so a toast never appears blank.
                final String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Toast toast = Toast.makeText(Podcast35039.this, errorMessage,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions; SetRingtoneService is started
     * from setRingtone, and this receiver hears its replies while the screen is between onStart
     * and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylistFile,
     * startPlaylistExpand and savePlaylistToFile. LOADED and EXPANDED both adopt the manager's
     * current playlist; NOT_LOADED falls back to expanding from the resource arrays; an EXPAND
     * error only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because afterwards isSamePlaylist would
                // compare the service against the new copy. It is true when the service has no
                // playlist at all or is on the list this screen held until now.
                boolean isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is forced to OFF and shuffle taken from getShuffleMode, so whatever modes
                // the loaded file carried are overridden with the same settings the resource-built
                // list uses.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast35039_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The field now points at the manager's instance, so updateServicePlaylist,
                    // whose comparison reads this field, sees the new list both as its argument
                    // and as the field.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service's current item in the new playlist
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    // Save the current playlist to persistent storage
                    savePlaylistToFile();

                    // Only when the service was on this list or had none is it pointed at the new
                    // copy; a service playing a different list is left alone.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update the toolbar's overflow menu
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist starts an expand instead, which rebuilds the
                // list from the resource arrays and asks the manager to save it.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast35039_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Unlike the LOADED branch, no save is requested here, because
                    // startPlaylistExpand already set SAVE_AFTER_EXPANDING on the expand request.
                    refreshAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilding the menu makes onPrepareOptionsMenu recompute whether
                    // goto_current_track is visible for the new list.
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager returned no playlist, so the spinner started by
                // startPlaylistExpand stops on every EXPANDED reply.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf needs the extra to be an exact PlaylistStatus name; any other
                    // non-null string throws IllegalArgumentException out of onReceive.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Save and load errors leave the screen as it is; only a failed expand
                        // needs the spinner cleared.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the playback service's broadcasts into list redraws, seek bar and time updates and
     * error titles. Every broadcast is ignored unless the service is playing this screen's
     * playlist, so playback started from another list never moves this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change such as stopped to playing redraws every row so the playing and
            // paused markers move to the right track.
            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                // State changed, eg Stopped->Playing
                final String status = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                final int type = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                // Progress updated
                if (seekBar != null) {
                    // Update the SeekBar's progress
                    final int currentProgress = intent.getIntExtra(
                            "com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                    // The position extra defaults to 0, so a broadcast without it resets the bar
                    // to the start. Nothing is updated while seekBar is null, and onStop sets it
                    // to null.
                    seekBar.setProgress(currentProgress);

                    // Update the current position's text
                    if (currentTimeView == null) {
                        // Looked up lazily because the field may be null here; once found it is
                        // reused by later broadcasts and by progressUpdater.
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(currentProgress));
                    }
                }
            }
            else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                // setTrackTitle also stores the text in statusText, so the error stays on screen
                // after recreation through onSaveInstanceState and onCreate.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over every playlist item that makes the cache service's entries match the
     * files on storage and, when the playback service is bound, the real playback state. It
     * returns true when any entry changed, and onPostExecute then redraws the list; onStop cancels
     * the pass between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean listChanged = false;
            // A local copy is taken because onStop sets the field to null on the UI thread while
            // this pass may still be running; the loop then keeps using the reference it started
            // with.
            final AudioCacheService audioCacheService = Podcast35039.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Check each cached item of the playlist against the files on storage
                final boolean storeInAlternateLocation = CacheSettings.keepDownloads();
                final boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // isPlaying is true only when the service's list is this one. Otherwise
                    // currentItem is AudioItem.empty(), and the later marking step needs isPlaying
                    // as well, so no item of this list is marked as playing.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    // isCancelled is checked before each item, so a cancel from onStop stops the
                    // pass at the next item rather than running to the end.
                    for (int i = 0; i < trackCount && isCancelled() == false; ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameItem = item.isSameAs(currentItem);
                            // Items the cache service has no entry for skip the file checks but
                            // can still be marked as playing below.
                            if (audioCacheService.containsItem(uri)) {
                                // Entries flagged as stored keep that flag only while
                                // keepDownloads is on and the file still resolves on storage; any
                                // other outcome clears the flag.
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // If we had stored the file, make sure it still exists.
                                if (cacheItem.cached) {
                                    // exists is false whenever CacheSettings says downloaded
                                    // files are not kept, so then the stored flag of every
                                    // stored item is cleared.
                                    boolean exists = (storeInAlternateLocation
                                            && fileExists(cacheItem.fileName));
                                    if (!exists) {
                                        audioCacheService.setEntryFlag(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else {
                                    // An entry not flagged as stored but in state DOWNLOADED is
                                    // settled either way: a present file restores the flag, a
                                    // missing one resets the state to NONE. Example: keepDownloads
                                    // off means exists is false, so the state becomes NONE. Both
                                    // outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (storeInAlternateLocation
                                                && fileExists(cacheItem.fileName));
                                        if (exists) {
                                            audioCacheService.setEntryFlag(uri, true);
                                        }
                                        else {
                                            audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }

                                // Auto-download only fires for QUEUED entries of remote items that
                                // are not live streams, because a live stream has no finite file
                                // to store.
                                CacheItem.CacheState state = cacheItem.state;
                                // A PLAYING or STREAMING entry for any item the service is not
                                // playing on this list is reset to STOPPED, which removes stale
                                // markers left by an earlier session.
                                if (downloadQueuedItems &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && !item.type.isLiveStream()) {
                                        // Start downloading the queued item now.
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING ) {
                                    // Make sure the item is not designated as really playing
                                    // when it isn't
                                    if (!isPlaying || !sameItem) {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // Mark the currently playing item, if we're playing from the playlist.
                            if (sameItem && isPlaying) {
                                // The service's current item on this list is marked STREAMING or
                                // PLAYING when the service plays it and PAUSED when it is paused;
                                // a stopped service leaves the entry's status as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // The audio service isn't connected; only check the stored files.
                    int trackCount = playlist.size();

                    // Without the playback service only the stored-file checks run; playing
                    // markers can't be verified, so they are left untouched until the service
                    // connects and a new pass starts.
                    for (int i = 0; i < trackCount && isCancelled() == false; ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = (storeInAlternateLocation
                                            && fileExists(cacheItem.fileName));
                                    if (!exists) {
                                        audioCacheService.setEntryFlag(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (storeInAlternateLocation
                                                && fileExists(cacheItem.fileName));
                                        if (exists) {
                                            audioCacheService.setEntryFlag(uri, true);
                                        }
                                        else {
                                            audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // False when playlist or the cache service is null, so onPostExecute then redraws
            // nothing.
            return listChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // The list is redrawn only when the pass changed at least one entry, which avoids a
            // full redraw after every pass.
            if (!isCancelled() && listChanged) {
                // Refresh the adapter
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Static, so one value is shared by every instance of this screen; it gates the download
     * entries offered in onCreateItemContextMenu.
     */
    private static boolean allowDownloads;

    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper =
            new MivorioActivity.ParentChecker();

    /**
     * -1 until onCreate resolves it through ActivityIntents.getActivityId; it is later used to
     * look up the app name for share text.
     */
    int themeIndex = -1;

    // For permission request helper.
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType these hold the menu group and track index while an
     * asynchronous permission flow is open; -1 in either means nothing is pending. Every path that
     * ends or cancels a flow resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text shown through setTrackTitle; saved under StatusText and shown again in onCreate
     * after recreation.
     */
    private String statusText;

    // Receive service broadcasts
    private AudioCacheServiceReceiver cacheReceiver = null;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers only the null
     * ones, and onStop unregisters and clears them all.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;

    // Connect to the audio cache if applicable
    private boolean cacheBound;
    /**
     * cacheBinding is set when bindService is called and cacheBound when the connection arrives;
     * together they keep onStart from binding twice while a bind is pending. onStop resets both.
     */
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;

    // For cache updates
    private CacheSyncTask cacheSyncTask;

    // Connect to the stream players
    private boolean audioServiceBound = false;
    /**
     * Same pairing as the cache flags: audioServiceBinding marks a pending bind and
     * audioServiceBound a live one, and onStop resets both after unbinding.
     */
    private boolean audioServiceBinding = false;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; every use checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * Read from the preferences in onStart through PodcastPreferences.readDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate; every receiver is registered through it, so all broadcasts here stay
     * inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved and restored so the description stays where it
     * was across recreation.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled by showTrackInfo and read by onPrepareDialog; empty or null
     * values hide the matching section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched; non-null after recreation means a fetch was in
     * progress, which onCreate uses to pick the playlist load age.
     */
    AudioItem pendingItem;
    /**
     * The running track info fetch; cancelled from the progress dialog's cancel handler and from
     * onDestroy.
     */
    LoadTask loadTask;
    /**
     * Volatile because it is read when a fetch starts and may be written from another thread;
     * isNewTrackInfo compares a stream URI with it before fetching metadata.
     */
    volatile String lastBadHtml;

    /**
     * One Toast reused by setRepeatMode so repeated taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    private int toolbarColor = -536870913;
    private int statusBarColor = -536870913;

    /**
     * Found in onCreate and never replaced; many methods call getAdapter on it without a null
     * check.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by restoreScrollPosition and savePlaybackState to move to and read the list
     * position.
     */
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner should run before the menu's refresh item exists;
     * onCreateOptionsMenu then starts it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist is built by the manager service (load or expand) rather than straight
     * from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * The list this screen shows; it may be the same instance the playback service holds, so index
     * and state changes made on it are seen by both.
     */
    private Playlist playlist;
    private CacheListing cacheListing;

    /**
     * True on a fresh launch that did not come from a notification; the first of
     * onServiceConnected or refreshAdapter that can act on it plays track 0 and clears it.
     */
    private boolean initialAutoPlay;

    /**
     * The four enabled flags gate the ringtone, notification, alarm and share context actions in
     * onContextItemSelected and onCreateItemContextMenu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and shown as an action.
     */
    private boolean showShare = false;

    private int toolbarSwatch;
    private boolean blinkOn = false;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * configuration-change restart.
     */
    private boolean retaining;

    /**
     * Created when the activity is constructed, so its Runnables run on the main thread;
     * showTrackInfo and the dialog code post through it to touch dialogs safely from fetch
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra; -1 means no request. It is consumed once,
     * by whichever of onServiceConnected or refreshAdapter can act first.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the screen adopts the service's playlist when it has the same items and order,
     * pushes its own list when the service has none, and otherwise keeps the service on its other
     * list. It then starts a sync pass and honours a pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            // We've bound to a service, get a reference to the service
            audioService =
                    (AudioService) (((ServiceBinder) boundService).serviceReference.get());
            // Only a list that is non-null and non-empty is compared below; an empty service
            // playlist takes the same path as none.
            audioServiceBound = true;

            // Update our copy of the playlist
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // There was a pre-existing playlist in the service.
                    // See if it matches the items and ordering of our
                    // copy.
                    boolean newPlaylistIsValid = playlist.isSamePlaylist(newPlaylist);
                    // Adopting the service's instance means the index and state the service tracks
                    // show up in this list and its adapter without copying.
                    if (newPlaylistIsValid) {
                        // Yes, so refresh our copy of the playlist
                        playlist = newPlaylist;
                        // Auto-play is switched on each time this screen takes over or pushes a
                        // list, the same as in playTrack and the pause and stop actions.
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        final PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    // No previous or current playlist
                    audioService.setPlaylist(playlist);
                    // When the service holds a non-empty but different list, neither branch runs,
                    // so a podcast started elsewhere keeps playing.
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                // Start populating the cache status of the list
                cacheSyncTask = new CacheSyncTask();
                // The sync pass needs the service reference set above so it can mark the current
                // item.
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // canAutoPlay allows play when the service is stopped, or paused on another list.
                // Example: paused on this list gives false, so a user's pause is not overridden by
                // reopening the screen.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying);
                // An explicit track request wins over the initial auto-play, and both are cleared
                // either way so nothing replays on a later reconnect.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                }
                else if (initialAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    initialAutoPlay = false;
                }
            }

            // Refreshes goto_current_track now that the service's playlist is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at the two cache files this screen uses, handed
     * to the adapter as its CacheListing, and a sync pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            // We've bound to a service, get a reference to the service
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder)boundService).serviceReference.get();
            cacheBound = true;
            // The same two calls are repeated in onStart when already bound, so this screen's
            // files are selected whenever it becomes visible.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast35039_cache.dat");
            // When the service is already playing this list, auto-play is switched on for it.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }

            // Update the adapter with the cache service
            final PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            // The adapter reads download states through this listing; without it the rows can't
            // show cache status.
            if (adapter != null) {
                adapter.setCacheListing(audioCacheService);
            }

            // Start syncing the cache with the adapter's data
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the listing and detaches the adapter so rows stop reading from a service that
            // has gone away.
            cacheBound = false;
            cacheListing = null;

            final PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((CacheListing) null);
            }
        }
    };

    /**
     * Flashes the time label: each tick shows or hides it according to blinkOn and then flips the
     * flag, so consecutive ticks alternate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position and moves the seek bar and time label. A
     * position of -1 means none is available: the bar gets -1 and the text shows 0:00. It reposts
     * itself every 1000 ms only while the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int currentPosition = -1;
            if (audioService != null && seekBar != null) {
                currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    // Set the SeekBar's progress
                    seekBar.setProgress(currentPosition);

                    // Update the current position's text
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
                    }
                }
                else {
                    // Set the SeekBar's progress
                    seekBar.setProgress(currentPosition);

                    // Update the current position's text
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the loop runs on the UI thread and only while the
                    // bar is attached.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The parent check is delegated to the shared static helper with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast35039.activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a resource array, so the list can change without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35039_activity_title);
    }

    /**
     * Called by the base activity to inflate this screen's layout before onCreate looks up its
     * views.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores saved state, decides where the playlist comes from and loads the
     * ad. Saved values are read before choosing the load age, because an open or pending track
     * info dialog changes that choice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the RecyclerView
        setToolbarTitle(R.string.Podcast35039_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes don't resize it, letting it
        // skip relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent = getIntent();

        boolean isRotated = false;

        // Only resolved when still -1, so a value already set is kept.
        if (themeIndex == -1) {
            themeIndex = ActivityIntents.getActivityId(this);
        }

        // Restore the saved state, if any
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key must match the one written in onSaveInstanceState; a mismatch would silently
            // lose the value.
            String html = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = html;

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info fetch was running when the activity was
            // destroyed; isRotated then makes the playlist load below pass a max age of 0.
            if (pendingItem != null) {
                isRotated = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the bundle lacks the key, which is the case when the dialog was
            // not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shown again right away so an error or status text survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Are we being called from a notification?
        boolean isNotification = false;
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh create, so rotating the screen does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from a notification gives false, so tapping the playback
        // notification does not restart playback from the list.
        initialAutoPlay =
                (savedInstanceState == null && isNotification == false);

        // When the manager is neither loading nor expanding, this screen starts its own load or
        // builds the list; otherwise the pending reply arrives through PlaylistManagerReceiver.
        if (!Podcast35039_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager has no playlist yet.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast35039_track_types,
                    R.array.Podcast35039_track_files);
            // An expandable list keeps the refresh action (needRefresh) and starts a load whose
            // reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                // Load the saved playlist file; a saved file up to a day old
                // is used unless track info is being restored.
                needRefresh = true;
                boolean loadAfterSaving = (!showingTrackInfo && !isRotated);
                loadPlaylistFile(loadAfterSaving
                        ? DateUtils.DAY_IN_MILLIS
                        : 0);
            }
            else {
                // Not expandable, so build the playlist from the resource arrays
                final Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);

                // Identifies the settings of this playlist
                builder.id = "Podcast35039/podcast_playlist_29";

                // Get everything we need from the string resource arrays
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Podcast35039_track_files,
                        R.array.Podcast35039_track_titles,
                        R.array.Podcast35039_track_descriptions,
                        R.array.Podcast35039_track_types);

                // Advance, shuffle, repeat and owner match the values startPlaylistExpand sets, so
                // both ways of building the list yield the same settings.
                trackBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast35039_Episode";

                // Apply all those settings, building the playlist
                playlist = trackBuilder.build();

                // Update the list
                refreshAdapter();
            }
        }
        else {
            // The playlist manager already has a copy of the playlist.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                        R.array.Podcast35039_track_types,
                        R.array.Podcast35039_track_files);
                // Only on a fresh start are these flags computed again; after recreation the
                // values restored from the bundle stand.
                needRefresh = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshProgress records the request and
            // onCreateOptionsMenu starts the spinner later.
            if (Podcast35039_PlaylistManager.isExpanding(this)) {
                // The playlist manager is expanding the list right now.
                startRefreshProgress();
            }
        }

        // Volume keys on this screen control the music stream instead of the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded into the content ad layout on create; onDelayedAdLoad loads it again
        // into the same layout.
        AdManager.loadAd(this, contentAdLayout);

        Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null) {
            lastRotation = currentDisplay.getRotation();
        }
    }

    /**
     * Returns podcast_event: the lowercased word followed by the suffix.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds both services, makes the cache service select this screen's files and registers all
     * four receivers, each only if not already done, so a repeated onStart does not bind or
     * register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start so a change made in the preferences screen applies when the user
        // comes back.
        playerType = PodcastPreferences.readDefaultPlayMode(this);

        // Bind to the audio stream service
        if (audioServiceBound == false && audioServiceBinding == false) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            audioServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this,
                    AudioService.class);
            // The same player type value this class assigns to audioService.playerType everywhere
            // else.
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the audio cache service
        if (cacheBound == false && cacheBinding == false) {
            cacheBinding = true;

            final Intent intent = new Intent(
                    "com.mivorio.dev711371.app835458.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            // Starting the service before binding keeps it running after onStop unbinds, because a
            // started service lives independently of its bindings in Android.
            this.startService(intent);
            // BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this activity's visibility.
            this.bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE|Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if (cacheBound) {
            // When already bound, the connection callback won't run again, so the two cache files
            // are selected here instead.
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast35039_cache.dat");
            }
        }

        // Register to receive messages
        if (cacheReceiver == null) {
            // Every action the cache receiver handles is listed, and each receiver gets
            // CATEGORY_DEFAULT added to its filter.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                // The receiver stays registered until onStop unregisters it and clears the field,
                // after which the next onStart registers a new one.
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * For expandable lists, re-syncs with the manager after the screen comes back: an EXPANDED
     * status starts a new expand, and a SAVED status reloads the file if it is at most a day old.
     * Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast35039_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground, and
	 * ends the configuration-change marker set in onRetainCustomNonConfigurationInstance.
	 */
	@Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retaining = false;
    }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Reloads the ad into the same layout used in onCreate.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Undoes everything onStart set up. The playlist is saved first while it is still current, and
     * the cache save request runs before the cache service reference is dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist to persistent storage
        if (playlistExpandable &&
                !Podcast35039_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, because savePlaylistToFile
            // replaces the manager's current playlist, which would overwrite the one being
            // expanded.
            savePlaylistToFile();
        }

        // Stop syncing the cache with the adapter's data
        if (cacheSyncTask != null) {
            // Cancels with interruption; the pass also stops at its next isCancelled check, and
            // onPostExecute will not redraw.
            cacheSyncTask.cancel(/*mayInterruptIfRunning*/true);
            cacheSyncTask = null;
        }

        // Disconnect from the stream services (ie don't stop playing)
        if (audioServiceBound) {
            // Unbinding leaves the service started, so playback continues after the screen is
            // hidden.
            unbindService(audioConnection);

            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Detach the cache service from the adapter
        final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
        // The adapter is detached from the cache service before unbinding so rows stop reading
        // from it.
        if (adapter != null) {
            adapter.setCacheListing((CacheListing) null);
        }

        // Save any changes to the downloaded/streamed audio table
        AudioCacheService.requestSave(this, audioCacheService);

        // Disconnect from the caching service
        if (cacheBound) {
            // Comes after requestSave so the save call still receives the bound service; the
            // reference is cleared only afterwards.
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregister broadcast listeners
        if (cacheReceiver != null) {
            // Each receiver is unregistered and its field cleared so the next onStart registers a
            // fresh one.
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Disconnect from any UI elements we used
        trackTitleView = null;
        // View references are dropped; setTrackTitle and the position code look them up again when
        // needed.
        seekBar = null;

        // Cancel the refresh button animation
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info fetch and drops the pending item before the activity is
     * destroyed, and clears the service reference.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        this.pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog state and flags under the keys onCreate reads back. The scroll offset is
     * read from the live view only while the track info dialog is showing; otherwise the key is
     * absent and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Only written when a fetch is pending, so onCreate's null check tells a pending fetch
        // apart.
        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        // These three flags restore the refresh action, its pending spinner and the playlist
        // source without recomputing them.
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist carrying this screen's settings, hands it to the manager and sends
     * an EXPAND request naming the resource arrays, the save file and SAVE_AFTER_EXPANDING. The
     * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast35039_PlaylistManager.class);

        // Set up the playlist builder
        final Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);

        // Identifies the settings of this playlist
        builder.id = "Podcast35039/podcast_playlist_29";
        // These settings match the resource-built list in onCreate, so an expanded list behaves
        // like one built directly.
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast35039_Episode";

        // Hand the new playlist to the playlist manager
        Podcast35039_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids are passed instead of the arrays themselves, so the manager reads the track
        // files, titles, descriptions and types on its side.
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast35039_track_files);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast35039_track_titles);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast35039_track_descriptions);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast35039_track_types);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME",
                "Podcast35039_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED branch of the receiver does not
        // request a save.
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        // Shows the spinner now, or defers it until the menu exists.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards updates it with the current list and cache
     * service, restores the scroll position, then honours a pending auto-play. Together with
     * onServiceConnected this makes whichever finishes last, playlist arrival or service
     * connection, start the requested track.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first adapter gets this activity as all three listeners and may receive a null cache
        // listing, which cacheConnection fills in later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast35039));
        }
        else {
            final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed, so an existing listing stays on the adapter.
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }

        // Restoring here means a refreshed list returns to the position savePlaybackState recorded
        // before the refresh.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Same rule as canAutoPlay in onServiceConnected: play only if the service is stopped,
            // or paused on another list.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without an explicit track and with initialAutoPlay already false, nothing is
                // played; the flag needs no reset on this path.
                if (!initialAutoPlay) {
                    return;
                }
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            // Cleared once the service was there to act, whether or not a track actually started.
            initialAutoPlay = false;
        }
    }

    /**
     * Opens the episode screen for the tapped row, passing the track index and sharing this list
     * through the manager's static current playlist.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast35039_Episode.class);
        // CLEAR_TOP reuses an existing episode screen on the back stack instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast35039_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen starts through ActivityLauncher, which AdManager runs around the
        // interstitial.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Selects the track, hands this list to the service and sends a play request for the index,
     * adding the saved resume position when the cache service knows one. It needs the adapter and
     * the service; without either it only moves the list's current index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(trackIndex)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            // The play action and service class are taken from the bound service instance rather
            // than fixed names.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                // Only a progress of 0 or more is sent. Example: a saved 0 sends SEEK_TO 0, while
                // -1 leaves the extra out.
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            // Cleared so the next setTrackTitle looks up the view again.
            this.trackTitleView = null;
            // If the screen is not bound, the same play intent is used to bind so later calls
            // reach the service.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and this list, stores it in shared preferences under
     * REPEAT_MODE as the enum name, and shows the optional text in the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev711371.app835458.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor= prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored mode is in place by the time this
                // method returns.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // The toast is created once with empty text and reused, so rapid taps update one
                // toast instead of queueing several.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns the shuffle mode applied to every list this screen builds; with mode starting as
     * SEQUENTIAL, that is the value returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the index stored by savePlaybackState; with nothing stored the default 0 shows
     * the top.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row plus, when a playlist exists, its playback state and
     * current index in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, -1, occurs when no row is fully visible, such as with an empty list; it
            // is stored as 0 so restoreScrollPosition never receives -1.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor= prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        // Stored as the enum's name, so it can be read back by name.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, keeps the share action only when showShare is set and the refresh
     * action only when needRefresh is set, and captures refreshItem so the spinner can be started,
     * including a start requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShare) {
            // Configure the share button
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Removing the item instead of hiding it keeps the overflow free of an unusable share
            // entry.
            menu.removeItem(R.id.share);
        }

        // Get the refresh item, used to show the refresh progress
        if (needRefresh) {
            // refreshItem is what startRefreshProgress and stopRefreshAnimation expand and
            // collapse; it stays null when the action is removed.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service plays this list and the list has a
     * current index, matching the check its handler repeats.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                int trackIndex = -1;
                enable = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
                enable = (enable && trackIndex != -1);
                item.setVisible(enable);
            }
            else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Each handled item leaves result true; items this screen does not
     * handle set it to false so the base activity gets them through super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;

        switch(item.getItemId())
        {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            // The shuffle entries are passed on to super by returning false here.
            case R.id.shuffle_mode_off:
                result = false;
                break;
            case R.id.shuffle_mode_on:
                result = false;
                break;
            // The repeat entries only act when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off:
                // Turn repeat mode off if it is on
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                // Turn repeat on for the current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                // Turn repeat on for the entire queue
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                // Checked again at selection time because the service may have moved to another
                // list since the menu was prepared.
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isPlaying && currentTrackIndex != -1) {
                        Intent intent = new Intent(this, Podcast35039_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);

                        Podcast35039_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    }
                    else {
                        final Toast toast = Toast.makeText(this,
                                R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    final Toast toast = Toast.makeText(this,
                            R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            // Sends the service its own stop action; without a bound service the item does
            // nothing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.refresh: {
                // The scroll position is saved first so refreshAdapter can restore it once the
                // expanded list arrives.
                savePlaybackState();

                startPlaylistExpand();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Podcast",
                        "Refresh",
                        "Podcast35039");
                break;
            }
            // Share text is built from the now-playing text and stream URI while streaming,
            // otherwise from the current playlist item, and falls back to the app name. Example:
            // streaming a show titled A at URI u gives the listening_to text for A, a space, then
            // u.
            case R.id.share: {
                String body = "";
                if (audioService != null && audioService.isStreaming()) {
                    String stationName = audioService.getNowPlayingText();
                    // The no_track placeholder string is excluded, so an idle stream does not
                    // share that text.
                    if (stationName != null && stationName.length() > 0 &&
                            stationName.equals(getString(R.string.no_track)) == false)
                    {
                        body = getString(R.string.listening_to, stationName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildShareText wraps its result in listening_to, so this branch already
                    // produces the full message.
                    body = buildShareText(playlist.getCurrentItem());
                }
                // Reached only when the streaming branch found neither a usable station name nor a
                // current item, or neither branch applied.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                            ActivityIntents.getAppName(this, themeIndex));
                }
                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(msg);
                break;
            }
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Context-menu group ids. The three ringtone groups are also used as permission request codes
     * and stored in pendingPermissionType, so onRequestPermissionsResult can tell which action to
     * resume.
     */
    private static final int MENU_GROUP_SET_RINGTONE        = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION   = 2;
    private static final int MENU_GROUP_SET_ALARM           = 3;
    private static final int MENU_GROUP_SHARE               = 4;
    private static final int MENU_GROUP_TRACK_INFO          = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY   = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY       = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD     = 13;
    private static final int MENU_GROUP_STREAM              = 14;
    private static final int MENU_GROUP_PLAY                = 15;
    private static final int MENU_GROUP_PAUSE               = 16;
    private static final int MENU_GROUP_STOP                = 17;
    private static final int MENU_GROUP_REWIND              = 18;
    private static final int MENU_GROUP_DELETE              = 19;

    /**
     * True only when both the service and the playlist exist and the service holds this same list;
     * the receivers and transport buttons use it to decide whether to talk to the service.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null) ?
                    playlist.isSamePlaylist(audioService.getPlaylist())
                    : false;
    }

    /**
     * Builds the long-press menu for one track, using the track index as every entry's item id.
     * Remote items with no cache entry get download, stream and transport entries; local or cached
     * items get play, pause, stop, rewind and delete based on the list's playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Only valid track indexes get a menu
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            // Invalid indexes get no menu at all, so no action can be chosen for a missing track.
            return;
        }

        final AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without the cache service no download or playback entries are added; only share may be
        // offered.
        if (audioCacheService != null) {
            if (item != null && item.isRemote()
                    && !item.isLocal()
                    && !audioCacheService.hasEntry(item.uri)) {
                if (allowDownloads) {
                    final String sourceUri = item.uri;
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(sourceUri);
                        // Downloading is offered unless the item is already queued, downloading,
                        // downloaded or playing. Example: STREAMING still allows a plain download,
                        // though not download-and-play.
                        canDownload = (status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING);
                    }
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri)
                                != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0,
                                R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(MENU_GROUP_DOWNLOAD_ONLY, trackIndex, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                final String sourceUri = item.uri;
                // A running download can be cancelled from here.
                boolean isDownloading = (audioCacheService != null
                        && audioCacheService.getStatus(sourceUri) == CacheItem.CacheState.DOWNLOADING);
                if (isDownloading) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only when the item is not already streaming, downloading,
                // downloaded or playing.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                    canStream =
                            (status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING);
                }
                if (canStream) {
                    menu.add(MENU_GROUP_STREAM, trackIndex, 0,
                            R.string.audio_context_menu_stream);
                }

                // The item counts as current only when the service holds this list and this index
                // is its current index.
                boolean currentItem = (audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(trackIndex);

                // Pause is offered only while the service is actually playing this item.
                if (currentItem && audioService.isPlaying()) {
                    // Offer to pause
                    menu.add(MENU_GROUP_PAUSE, trackIndex, 0,
                            R.string.audio_context_menu_pause);
                }

                if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {
                    // Offer to stop
                    menu.add(MENU_GROUP_STOP, trackIndex, 0,
                            R.string.audio_context_menu_stop);

                    // Rewind is offered for the current item only once it has moved past position
                    // 0.
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        // Offer to rewind the track.
                        menu.add(MENU_GROUP_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    // Offer to rewind the track from its saved position
                    menu.add(MENU_GROUP_REWIND, trackIndex, 0,
                            R.string.audio_context_menu_rewind);
                }
            }
            else {
                // Same current-item rule as the remote branch above.
                boolean currentItem = (audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(trackIndex);
                // Taken from the list rather than the service; updateServicePlaylist copies the
                // service's state into it.
                AudioService.PlaybackState state = playlist.state;

                // Offer to play the item, if it isn't already playing
                if (!currentItem || state != AudioService.PlaybackState.Playing) {
                    // Play is offered unless this item is already playing. Example: the current
                    // item while paused still gets play.
                    menu.add(MENU_GROUP_PLAY, trackIndex, 0,
                            R.string.audio_context_menu_play);
                }

                // Pause covers Preparing as well as Playing, and stop appears in any state but
                // Stopped.
                if (currentItem) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        // Offer to pause the current stream.
                        menu.add(MENU_GROUP_PAUSE, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        // Offer to stop the current stream.
                        menu.add(MENU_GROUP_STOP, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        // Offer to rewind the track.
                        menu.add(MENU_GROUP_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    // Offer to rewind the track from its saved position
                    menu.add(MENU_GROUP_REWIND, trackIndex, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete appears whenever the cache service has an entry for the item.
                if (item != null && audioCacheService.hasEntry(item.uri)) {
                    // Offer to delete the downloaded file
                    menu.add(MENU_GROUP_DELETE, trackIndex, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for any valid track, whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the chosen context action. The item id carries the track index set in
     * onCreateItemContextMenu and the group id carries the action; an id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null
                            && clickedItem.isRemote()
                            && !clickedItem.type.isLiveStream()) {
                        // A fresh request code keeps each play PendingIntent distinct, since
                        // Android matches PendingIntents without comparing extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent onComplete =
                                getPlayPendingIntent(this, playlist, trackIndex,
                                        clickedItem.title, requestCode);
                        // A null PendingIntent means no playback could be scheduled, so no
                        // download starts and an error toast is shown.
                        if (onComplete != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service, carrying the same URI,
                            // auto-play flag and completion intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(clickedItem.uri,
                                        false,
                                        true,
                                        onComplete);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI",
                                        clickedItem.uri);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT",
                                        onComplete);
                                this.startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(
                                    "Podcast",
                                    "Play",
                                    "Podcast35039");
                        }
                        else {
                            final Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null
                            && clickedItem.isRemote()
                            && !clickedItem.type.isLiveStream()) {
                        // Download only: the same two paths as above but with auto-play off and no
                        // completion intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(clickedItem.uri, false);
                        }
                        else {
                            // Start the download
                            Intent intent = new Intent(
                                    "com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI",
                                    clickedItem.uri);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY",
                                    false);
                            this.startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the action does nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null) {
                        // Cancel its download
                        audioCacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;

            // Streaming and playing both go through playTrack, which adds the saved resume
            // position when known.
            case MENU_GROUP_STREAM:
                this.playTrack(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Podcast",
                        "Play",
                        "Podcast35039");
                break;

            case MENU_GROUP_PLAY:
                this.playTrack(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Podcast",
                        "Play",
                        "Podcast35039");
                break;

            // Without the bound service, a DELETE intent starts the cache service to remove the
            // file.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(clickedItem.uri);
                        }
                        else {
                            // Start the cache service
                            Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", clickedItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind act on the service only when this index is the
                    // service's current track on this list.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = 2;

                        // Tell the service to pause
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = 2;

                        // Tell the service to stop
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = 2;

                        // Seek to the start and clear the saved position
                        audioService.setAutoPlay(true);
                        // Seeks to the start and clears the saved position so the next play does
                        // not resume mid-track.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        isPlaying = true;
                    }
                    else if (audioCacheService != null) {
                        // For a track not playing now, only the saved position is cleared, which
                        // removes the rewind entry next time.
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        isPlaying = true;
                    }
                    // isPlaying here means something changed, so the list is redrawn to show the
                    // cleared position.
                    if (isPlaying) {
                        // Update the adapter
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings permission is checked first; only when it is granted does the
                    // storage permission check follow.
                    if (canWrite()) {
                        checkStoragePermission(MENU_GROUP_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWrite()) {
                        checkStoragePermission(MENU_GROUP_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWrite()) {
                        checkStoragePermission(MENU_GROUP_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent msg = null;

                    if (playlist != null) {
                        final AudioItem clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null) {
                            String body = buildShareText(clickedItem);
                            // buildShareText wraps its result in listening_to, so this fallback
                            // only applies if that text comes out empty.
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                        ActivityIntents.getAppName(this, themeIndex));
                            }

                            msg = new Intent(Intent.ACTION_SEND);
                            msg.setType("text/plain");
                            msg.putExtra(Intent.EXTRA_TEXT, body);
                        }
                        else {
                            final Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        final Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (msg != null) {
                        startActivity(msg);
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null) {
                        pendingItem = clickedItem;
                        // Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
                        showDialog(3); // get track info
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
     }

    /**
     * Wraps buildPlayIntent in a service PendingIntent under the caller's request code, so each
     * completion can start playback of its own track.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                              String description, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, description);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for the track with its list id, the manager's action prefix and an
     * optional title, plus a second PendingIntent that, when sent, runs the manager's load of the
     * saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String description) {
        Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast35039_PlaylistManager.getActionPrefix());
        // A null or empty description leaves the title extra out.
        if (description != null && !description.isEmpty()) {
            intent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", description);
        }
        Intent loadIntent = Podcast35039_PlaylistManager.createLoadIntent(context,
                "Podcast35039_playlist.json");
        // The load PendingIntent takes its own request code so it can't be matched with another
        // one.
        PendingIntent onLoad = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT", onLoad);
        return intent;
    }

    /**
     * Records the pending action, then either acts at once when storage permission is held, or
     * asks for it with the menu group as the request code, first showing a rationale dialog when
     * Android advises one. onRequestPermissionsResult resumes the action.
     */
    private void checkStoragePermission(int menuGroup, int trackIndex) {
        pendingPermissionType = menuGroup;
        pendingTrackIndex = trackIndex;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK asks for the permission; cancel, the negative button
                // or dismissing clears the pending fields.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Podcast35039.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and don't request permission
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel and don't request permission
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // Without a rationale the request goes straight out; pending fields stay set for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    menuGroup);
            return;
        }

        // Only the three ringtone groups lead to an action; other groups just clear the pending
        // fields.
        switch (menuGroup) {
            case MENU_GROUP_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_GROUP_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which switches on which button was pressed; a
     * dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The request code is the menu group from checkStoragePermission. An empty grantResults, which
     * Android gives when the request is interrupted, counts as denied. Pending fields are cleared
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending action and shows a dialog whose OK opens the system write-settings screen
     * for this package; onActivityResult with request code 50 continues the flow.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        pendingPermissionType = menuGroup;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
                                // Request code 50 is what onActivityResult checks to resume the
                                // pending action.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and don't request permission
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel and don't request permission
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * WRITE_SETTINGS needs a runtime check only from Android M on; earlier versions grant it at
     * install, so true is returned.
     */
    private boolean canWrite() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the track info fields from a fetch result and shows dialog 2. Fetch callbacks may run
     * off the main thread, so the dialog work is posted to the handler; loadTask and pendingItem
     * are cleared at once so the fetch counts as finished.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result, final TrackInfo tags) {
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    // A null or empty result shows the item's own title, without stream details.
                    if (result != null && result != DownloadResult.empty()) {
                        final String ln = System.getProperty("line.separator");
                        // Example: item title Ep 1 with song title Live gives Ep 1, two line
                        // breaks, then Live.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ln + ln + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the line separator: online or offline depending on
                        // whether serverStatus is non-zero, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast =
                                getString(result.serverStatus != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) +
                                        ln +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) +
                                        ln +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) +
                                        ln +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) +
                                        ln +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Without tags, artist, album and year become empty, which hides those
                    // sections in onPrepareDialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A new result always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null text that differs from lastBadHtml. Null never counts as new.
     */
    private boolean isNewTrackInfo(String htmlText) {
        return (htmlText != null
                && htmlText.equals(lastBadHtml) == false);
    }

    /**
     * Creates the managed dialogs: 2 shows track info in an inflated view that is kept in
     * trackInfoView, and 3 is the cancellable progress dialog shown while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2: // Display track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3: // Cancelable generic progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the pending item;
                // when no fetch is running nothing further happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills each section and hides the heading, line and
     * text when a value is empty. For dialog 3 it starts the fetch that later calls showTrackInfo,
     * so each showing of the progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Update the title text
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show/hide and update the artist text
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Heading, divider line and text are shown or hidden together, so no empty
                    // heading is left visible.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide and update the album text
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide and update the year text
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide and update the shoutcast text
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide and update the description text
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Only the description section restores the scroll position, since it
                            // is the section that can make the dialog scroll.
                            final ScrollView sv =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling before layout would land at 0.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, Podcast35039.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // get track info
                // Read into a final local so the callbacks below use the item requested now even
                // if the field changes.
                final AudioItem requestedItem = this.pendingItem;
                if (requestedItem != null) {
                    // Live streams get server metadata; other items get tag information from an
                    // asset or a remote file.
                    if (requestedItem.type.isLiveStream()) {
                        // A URI equal to lastBadHtml skips the metadata download and shows the
                        // item's own title and description at once.
                        if (isNewTrackInfo(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            // Both success and error lead to showTrackInfo; an error passes an
                            // empty result, so the dialog still opens.
                            final DownloadCallbacks.DownloadListener callback = new DownloadCallbacks.DownloadListener() {
                                @Override
                                public void onMetadata(DownloadResult result) {
                                    showTrackInfo(requestedItem, result, null);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    showTrackInfo(requestedItem, DownloadResult.empty(), null);
                                }
                            };

                            // Read the stream's metadata
                            final DownloadCallbacks downloadTask = new DownloadCallbacks(callback);
                            loadTask = downloadTask;
                            downloadTask.execute(new String[]{requestedItem.uri});
                            return;
                        }
                        showTrackInfo(requestedItem, DownloadResult.empty(), null);
                        return;
                    }

                    pendingItem = requestedItem;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(requestedItem, DownloadResult.empty(), info);
                        }
                    };

                    // Asset tracks are read through an AssetFileDescriptor; every other item goes
                    // to RemoteInfoTask with its URI.
                    if (requestedItem.isAsset()) {
                        // It's an asset
                        final AssetInfoTask loader = new AssetInfoTask(callback);
                        loadTask = loader;
                        try {
                            String fileName = requestedItem.uri;
                            String folder = playlist.folder;
                            // Example: folder pods and file a.mp3 give pods/a.mp3; a null or empty
                            // folder gives a.mp3.
                            String assetPath = (folder != null && !"".equals(folder))
                                    ? folder + "/" + fileName
                                    : fileName;
                            AssetFileDescriptor descriptor = this.getAssets()
                                    .openFd(assetPath);
                            loader.execute(new AssetFileDescriptor[]{descriptor});
                            return;
                        } catch (IOException ex) {
                            // openFd throws an IOException when the asset can't be opened as a
                            // descriptor; the dialog then shows the item's own title and
                            // description with no tags.
                            ex.printStackTrace();

                            loadTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = requestedItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = requestedItem.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    final RemoteInfoTask loader = new RemoteInfoTask(callback);
                    loadTask = loader;
                    loader.execute(new String[]{requestedItem.uri});
                    return;
                }

                // Without a pending item, such as after a fetch was cancelled, an empty info
                // dialog replaces the progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            trackInfoTitle = "";
                            trackInfoDescription = "";
                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Request code 50 comes from the write-settings screen. If write access is now granted and an
     * action is pending, the storage check continues; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWrite()) {
                // Continue with permission check
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device has no
     * phone radio.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null)
                ? true
                : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and the device has a phone or the type is not a ringtone, then starts
     * SetRingtoneService with the item, folder and type. Each failed check shows its own toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String title = getRingtoneTypeName(ringtoneType);
                        final String text = getString(R.string.unable_to_set_live_stream, title);
                        final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Example: a device without a phone radio can set a notification or alarm
                        // sound but gets a toast when setting a ringtone.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        final Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    final Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final String title = getRingtoneTypeName(ringtoneType);
            final String text = getString(R.string.unable_to_set_no_external_storage, title);
            final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and the callers here only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /* Checks if external storage is mounted */
    private static boolean isExternalStorageMounted() {
        boolean mediaAvailable = false;
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED_READ_ONLY and every other state count as not mounted.
        mediaAvailable = Environment.MEDIA_MOUNTED.equals(state);

        return mediaAvailable;
    }

    /**
     * Builds share text as title, optional parentheses with album, artist and formatted date, then
     * the URI, all wrapped in listening_to. Example: title Ep 5 and artist Host with no album or
     * year give Ep 5 (Host) followed by the URI. Without a title only the URI is used; a null item
     * gives an empty argument.
     */
    private String buildShareText(AudioItem item) {
        String body = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                body = title;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and a comma separates each part after the first.
                if (hasAlbum || hasArtist || hasYear) {
                    body += " (";
                    if (hasAlbum) {
                        body += album;
                        if (hasArtist) {
                            body += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string goes through DateParser and is shown as an
                            // abbreviated date for the current locale.
                            body += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        body += artist;
                        if (hasYear) {
                            body += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        body += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    body += ")";
                }

                if (body.length() > 0) {
                    body += " ";
                }
                body += item.uri;
            } else {
                final String sourceUri = item.uri;
                if (sourceUri != null && sourceUri.length() > 0) {
                    body = item.uri;
                }
            }
        }
        body = getString(R.string.listening_to, body);
        return body;
    }

    /**
     * Handles the transport and indicator buttons. Play hands this list to the service; prev and
     * next go to the service when it plays this list and otherwise move the local cursor; the
     * repeat indicator cycles through the three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX",
                            playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(
                            "Podcast",
                            "Play",
                            "Podcast35039");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on another list, only this list's cursor moves and the rows
                // are redrawn, leaving playback untouched.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    // Update the adapter
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    final Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL marks the advance as user-driven.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    final Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat){
                // A missing playlist or repeat mode counts as OFF. The cycle is OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each step with its own toast text.
                final Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh action view to show progress; before the menu exists it records the
     * request so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the menu exists and always clears the deferred request, so a later
     * menu build does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than the given age; the
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Example: DAY_IN_MILLIS accepts a
     * file up to 86,400,000 ms old.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.action.LOAD",
                null, this, Podcast35039_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME",
                "Podcast35039_playlist.json");
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the manager to save to the playlist file. The list travels through the manager's static
     * current playlist rather than the intent, which is why onStop skips this while an expand is
     * running.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.action.SAVE",
                null, this, Podcast35039_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME",
                "Podcast35039_playlist.json");
        Podcast35039_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text in statusText for recreation and shows it, looking up the title view when
     * the field has been cleared.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 is ignored, so the last valid toolbar color is kept.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    // True if a cached file for the given path exists on storage
    private boolean fileExists(String path) {
        // An empty or null path, or no bound cache service, gives false; otherwise the service
        // turns the stored name into a file path that is checked on storage.
        final AudioCacheService service = audioCacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    // Hands the new playlist to the audio service, keeping its current item selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a new list to the service while keeping the track the service is on selected. A
        // service playing a list that neither matches this one nor has the same items and order is
        // left alone; otherwise the current index is carried over or looked up, and the service's
        // state is copied into the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // prepareComparison is called before matches, as the comparison needs.
                Playlist.prepareComparison();
                // The receivers assign the new list to the field before calling, so this compares
                // the service's list with the new one; a match skips the index fix.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the service's current item.
                    // Otherwise the current item is searched for in the new list, first as an item
                    // and then by URI. Example: the service's index is -1 and its current item
                    // sits at position 5 of the new list, so the index becomes 5.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the state lets the context menu, which reads playlist.state, show the
                // right play, pause and stop entries.
                newPlaylist.state = audioService.getState();
            }

            // Reached when the service has no playlist or when its list was matched above; the
            // player type is then set again to the value used throughout this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * This screen is a list screen rather than a detail screen, and the toolbar is enabled for it.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
