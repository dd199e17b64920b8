/*
 * Lists a podcast's episodes in a RecyclerView and drives playback, downloads and per-episode
 * actions through two bound services, an audio player and an audio cache. In onCreate the playlist
 * is either built at once from resource arrays or, for expandable lists, requested from the
 * playlist manager service, which answers by local broadcast and hands the list over through a
 * shared static slot. onStart binds both services and registers four local receivers; onStop saves
 * the playlist, unbinds and unregisters them all. A background CacheStatusTask reconciles cache
 * entries with files on disk and with the player's current item, and redraws the rows when
 * anything changed. Context menus, sharing, handlers for setting sounds behind permission prompts,
 * and a track-info dialog fed by asynchronous loaders complete the screen.
 */
package com.mivorio.dev711371.app835458;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own listener for both adapters' row clicks and context menus and for the
 * player buttons routed through onClick, so refreshAdapter passes this instance to the adapter for
 * each of its listener arguments.
 */
public class Podcast33430 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PodcastAdapter.AdapterClickListener,
        PodcastAdapter.AdapterContextListener {
    /**
     * Named preference file in which setRepeatMode stores REPEAT_MODE; it is separate from the
     * activity-private file that saveListPosition and restoreListPosition use.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev711371.app835458.SoundBoardActivity";

    /**
     * One static checker shared by every instance of the activity; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * The same file name is passed to the manager for LOAD, SAVE and EXPAND and is built into the
     * load PendingIntent from createPlayIntent, so all of these must agree.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Podcast33430_playlist.json";

    /**
     * Gates the download entries in the item context menu; being static, its value is shared by
     * every instance.
     */
    private static boolean allowDownload;

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIntents, and the share fallbacks
     * use it to name the app.
     */
    int appId = -1;

    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Podcast";

    /**
     * Lower-cases the analytics type and appends a suffix, so "Podcast" becomes "podcast_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33430_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a string-array resource on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * These request codes equal the context-menu group ids for ringtone, notification and alarm
     * (1, 2 and 3). That is why onContextItemSelected can pass its group id straight to
     * requestStoragePermission, and onRequestPermissionsResult switches on the same values.
     */
    private static final int REQUEST_RINGTONE_STORAGE = 1;
    private static final int REQUEST_NOTIFICATION_STORAGE = 2;
    private static final int REQUEST_ALARM_STORAGE = 3;
    /**
     * Kept outside 1 to 3, so the result of the write-settings screen cannot be confused with a
     * storage permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 means nothing is pending. The two fields carry the chosen action and track across the
     * explanation dialog, the system permission prompt and the settings screen, and every exit
     * path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * A single Toast is reused, so repeated repeat-mode toggles replace the text instead of
     * stacking.
     */
    private Toast toast = null;

    private int titleTextColor = -536870913;
    private int subtitleTextColor = -536870913;

    /**
     * The list this screen shows. It is replaced as a whole, by the service's own instance when
     * the service already plays the same list and by the manager's shared list after a load or
     * expand, so a reference taken earlier may no longer be the displayed list.
     */
    private Playlist playlist;
    private CacheListing cacheSource;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; every use checks it for
     * null, because the service may connect after the list is ready or not at all.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection and cleared when onStop unbinds; the adapter reads cache state
     * through it as a CacheListing.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All four receivers are registered and unregistered through this local broadcast manager, so
     * their broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBinding is set when bindService is issued and serviceBound when onServiceConnected
     * arrives; onStart binds only when both are false, so a quick stop and start does not bind
     * twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pair of flags for the cache service; onStart's else-branch relies on cacheBound to
     * reuse a binding still held.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Views are looked up lazily; onStop and playTrack drop trackTitleView so the next
     * showStatusText finds it again, and onStop also drops seekBar.
     */
    private TextView trackTitleView;
    private SeekBar  seekBar;
    private TextView currentTimeView;

    /**
     * Ids for showDialog, dispatched in onCreateDialog and onPrepareDialog:
     * DIALOG_GETTING_TRACK_INFO is the progress dialog while a loader runs, DIALOG_TRACK_INFO the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Newest task started by startCacheStatusTask; onStop cancels only this one.
     */
    private Podcast33430.CacheStatusTask loadCacheStatusTask;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the recycler view and its layout manager are set up before any branch
        // below can call refreshAdapter, which attaches the adapter to it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast33430_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The id is looked up only while it still holds -1, its unresolved value.
        if (appId == -1) {
            appId = ActivityIntents.getActivityId(this);
        }
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; the key strings in both methods must match
        // exactly, or the values come back as defaults.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight item means a track-info lookup was interrupted, so it counts as
            // pending; that makes the playlist load below pass a maximum age of 0 instead of one
            // day.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A status text saved before recreation is shown again and stored back in statusText.
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh creation; after recreation it is
            // forced to -1, so a rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autostart is armed only for a fresh launch that did not come from the notification. The
        // first track then plays once, when the service connects or the adapter refreshes, and
        // only if the service is idle.
        autoStartPending = savedInstanceState == null && !fromNotification;
        // While the manager service is already loading or expanding, no new request is sent and
        // the list arrives through PlaylistManagerReceiver instead.
        if (!Podcast33430_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33430_track_types,
                    R.array.Podcast33430_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // a saved playlist younger than one day is reused unless track info is being restored
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from four parallel resource arrays, with
                // manual advance, repeat off and getPlayMode's shuffle mode, using the same id and
                // owner class that expandPlaylist gives its template.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast33430/podcast_playlist_4";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast33430_track_files,
                        R.array.Podcast33430_track_titles,
                        R.array.Podcast33430_track_descriptions,
                        R.array.Podcast33430_track_types);
                tracksBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                tracksBuilder.shuffleMode = getPlayMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast33430_Episode";
                playlist = tracksBuilder.build();
                // On a fresh activity the audio service is not bound yet, so refreshAdapter only
                // attaches the list here and any autostart waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh creation recomputes them
            // from the resource arrays.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33430_track_types,
                        R.array.Podcast33430_track_files);
            }
            // If an expansion is running, the refresh spinner is requested now; showProgress
            // defers it until the options menu exists.
            if (Podcast33430_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a default display is available; otherwise
        // lastRotation stays -1.
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start, so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.readDefaultPlayMode(this);
        // Binding is requested only when neither bound nor in progress, so a second bindService is
        // not issued while the first is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this,
                    AudioService.class);
            // Player type 2 is the same value this activity writes to audioService.playerType
            // wherever it takes control of playback.
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its importance while this activity is bound.
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast33430_cache.dat");
        }
        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // all of them, so every start registers exactly one fresh set.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status starts a new
        // expansion, SAVED reloads the saved copy with the one-day maximum age, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast33430_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and the playlist's state and index are written whenever the activity
        // leaves the foreground, for restoreListPosition to use later.
        saveListPosition();
        // Cleared here because onRetainCustomNonConfigurationInstance sets it only during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is itself saving or expanding, so two writes to the
        // same file are not requested at once.
        if (playlistExpandable && !Podcast33430_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running status task is cancelled; its loop checks isCancelled before each track, so it
        // stops at the next one.
        if (loadCacheStatusTask != null) {
            loadCacheStatusTask.cancel(true);
            loadCacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter drops its cache listing before the cache service is unbound, so rows drawn
        // afterwards do not query a service this activity no longer holds.
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing((CacheListing) null);
        }
        // Asks the cache service to persist its entries while audioCacheService is still set; the
        // argument is null if the service never connected.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and the refresh spinner collapsed; hideProgress also clears
        // progressStartPending, so no spinner is replayed at the next menu creation.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    public void onDestroy() {
        // An in-flight track-info loader is cancelled and forgotten together with the item it was
        // loading.
        if (currentLoadTask != null) {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null item is stored, so onCreate reads null and treats no lookup as pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no offset is written at all.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applies the mode to the service and the local list, stores the enum name under REPEAT_MODE
     * in the named preference file, and toasts toastMessage when it is non-empty; commit writes
     * synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toastMessage != null && toastMessage.length() > 0)
            {
                // The Toast is created on first use and then reused for every message.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Yields SEQUENTIAL in every case, the value the result starts with, so every list built or
     * adopted here gets sequential order.
     */
    private Playlist.ShuffleMode getPlayMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void restoreListPosition()
    {
        // Reads the activity's own preference file from getPreferences, not SHARED_PREFS_NAME; a
        // missing entry scrolls to DEFAULT_LISTINDEX, which is 0.
        final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            final int index = pref.getInt("listIndex", DEFAULT_LISTINDEX);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example a single row taller than the screen; that case is stored as 0.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1)
                currentPosition = 0;
            final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                final SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null)
                    {
                        // Besides the scroll index, the playlist's playback state name and current
                        // index are stored when a list exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With showOptionsShare on, the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (showOptionsShare)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists that need refreshing. Capturing it lets
        // showProgress expand its action view, and a spinner requested before the menu existed is
        // shown now.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                showProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and true go to the superclass's three-argument overload, which decides the
        // return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Go-to-current is visible only when both a list and a service exist, the service plays
        // this list, and the list has a current index.
        final MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null)
        {
            if (playlist != null && audioService != null)
            {
                final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlayingThisPlaylist && (currentIndex != -1));
            }
            else
                gotoCurrentItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item sets handled; unknown ids fall through to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                {
                    // Opens the episode screen at the current index when the service plays this
                    // list; otherwise, or without a list or service, a toast says there is no
                    // current track.
                    if (playlist != null && audioService != null)
                    {
                        final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        final int currentIndex = playlist.getCurrentIndex();
                        if (isPlayingThisPlaylist && (currentIndex != -1))
                        {
                            Intent intent = new Intent(this, Podcast33430_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", currentIndex);
                            // Same hand-off as onItemClick, but without an interstitial ad.
                            Podcast33430_PlaylistManager.setSharedPlaylist(playlist);
                            startActivity(intent);
                            handled = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                            handled = true;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                }
                break;
            // Repeat items need a loaded list; setRepeatMode gets no message here, so menu choices
            // show no toast.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
            // Stop is sent as an intent carrying the service's own stop action; the item counts as
            // handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                {
                    // Share text is chosen in order: the service's now-playing text plus the
                    // current item's uri when the service is prepared; else the list's current
                    // item through buildShareText; else a line naming the app. For example,
                    // now-playing "Episode 3" gives the listening_to text for "Episode 3", then a
                    // space and the uri.
                    String trackInfo = "";
                    if (audioService != null && audioService.isPrepared()) {
                        final String nowPlayingText = audioService.getNowPlayingText();
                        // Empty text and the no_track placeholder are not used as a title.
                        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                            trackInfo = getString(R.string.listening_to, nowPlayingText);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            if (trackInfo.length() > 0) {
                                trackInfo += " ";
                            }
                            trackInfo += audioItem.uri;
                        }
                    }
                    else if (playlist != null) {
                        int currentTrackIndex = playlist.getCurrentIndex();
                        if (currentTrackIndex != -1) {
                            trackInfo = buildShareText(playlist.getCurrentItem());
                        }
                    }
                    if (trackInfo.length() == 0) {
                        trackInfo = getString(R.string.listening_to, ActivityIntents.getAppName(this, appId));
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                    startActivity(sendIntent);
                    handled = true;
                }
                break;
            case R.id.refresh:
                {
                    // The position is saved before the expansion replaces the adapter's list, so
                    // refreshAdapter can scroll back to it afterwards.
                    saveListPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Refresh", "Podcast33430");
                    handled = true;
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    // Audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, and the cast assumes the
            // bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // With both a list and a service: a non-empty service list that is the same playlist
            // replaces the local one, so both share one current index and state; an empty or
            // missing service list receives the local one; a different non-empty list keeps
            // playing untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                // Cache states are reconciled now that the player's current item can be read.
                startCacheStatusTask();

                // Autoplay is allowed only when the service is stopped, or paused on another list;
                // a list paused here is not restarted when the user comes back.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the launch intent takes precedence over autostart, and
                // both requests are cleared whether or not they played, so each fires at most
                // once.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
            // Rebuilds the menu so the go-to-current item reflects the new binding.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // Caching service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio connection, here yielding the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected and this podcast's own cache file merged into it;
            // onStart repeats these two calls when the binding already exists.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast33430_cache.dat");
            // Autoplay is re-enabled on the player only when it is playing this list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads download state through the service as its CacheListing.
                adapter.setCacheListing(audioCacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After an unexpected disconnect, the adapter's cache listing is removed along with
            // the local references.
            cacheBound = false;
            cacheSource = null;
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheListing((CacheListing) null);
        }
    };

    /**
     * Each run toggles the elapsed-time view: with titleBlinkOn false it hides the view and sets
     * the flag, and the next run shows it again; nothing happens before the time view has been
     * looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Needs both the service and a seek bar. A position of -1 means the player has none
            // and is shown as 0:00. The runnable reposts itself through the seek bar only while
            // playing, so a pause ends the loop until something posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast33430.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Blink phase of the time view; false means the next blink hides it.
     */
    private boolean titleBlinkOn = false;

    private static final int DEFAULT_LISTINDEX = 0;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    /**
     * Track index to play once, from the launch intent; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Armed in onCreate for fresh launches and consumed by onServiceConnected or refreshAdapter,
     * whichever can play first.
     */
    private boolean autoStartPending;
    /**
     * True when the list comes from the manager service; saved and restored with the instance
     * state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set when showProgress runs before the refresh item exists; onCreateOptionsMenu then shows
     * the spinner.
     */
    private boolean progressStartPending;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last toolbar colour reported by onToolbarSwatchReady; reports of -1 are ignored.
     */
    private int toolbarColor;
    /**
     * Both false, so share is removed from the options menu and never added to item context menus.
     */
    private boolean showOptionsShare = false;
    private boolean showContextShare = false;

    /**
     * Gate the ringtone, notification and alarm handlers in onContextItemSelected; while false
     * those choices do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Context-menu group ids. Each added item carries the track index as its item id, and
     * onContextItemSelected dispatches on the group.
     */
    private static final int CONTEXT_MENU_RINGTONE         = 1;
    private static final int CONTEXT_MENU_NOTIFICATION     = 2;
    private static final int CONTEXT_MENU_ALARM            = 3;
    private static final int CONTEXT_MENU_SHARE            = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD          = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD   = 13;
    private static final int CONTEXT_MENU_STREAM            = 14;
    private static final int CONTEXT_MENU_PLAY              = 15;
    private static final int CONTEXT_MENU_PAUSE             = 16;
    private static final int CONTEXT_MENU_STOP              = 17;
    private static final int CONTEXT_MENU_REWIND            = 18;
    private static final int CONTEXT_MENU_DELETE            = 19;
    private static final int CONTEXT_MENU_TRACK_INFO        = 6;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Nothing is added without a list or for an index outside it; a row without an item gets
        // the generic header title.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Playback and download entries need the cache service; without it only share can appear.
        if (audioCacheService != null) {
            // Remote tracks that are not local and have no cache entry get download and stream
            // entries; everything else goes to the branch for local or cached tracks.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.hasEntry(audioItem.uri))
            {
                if (allowDownload) {
                    boolean canDownload = false;
                    String fileID = audioItem.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(fileID);
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing; download-and-play is also hidden while it streams. Both need
                        // allowDownload.
                        canDownload = (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING);
                    }

                    if (canDownload) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean downloading = false;
                String fileID = audioItem.uri;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(fileID);
                    downloading = (state == CacheItem.CacheState.DOWNLOADING);
                }
                // Cancel appears only during an active download.
                if (downloading) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                fileID = audioItem.uri;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(fileID);
                    // Stream is offered unless the file is streaming, downloading, downloaded or
                    // playing.
                    canStream = (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING);
                }
                if (canStream) {
                    menu.add(CONTEXT_MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
                }

                // A row is the current track only when the service plays this list and the index
                // is current. That is false whenever audioService is null, which keeps the service
                // calls below from reaching null: pause while playing, stop while playing or
                // paused, rewind when the position is past 0. Other rows get rewind when the cache
                // holds a saved position above 0.
                boolean isCurrentTrack = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentTrack = playlist.isSamePlaylist(servicePlaylist);
                }
                isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(index);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                boolean isCurrentTrack = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentTrack = playlist.isSamePlaylist(servicePlaylist);
                }
                isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(index);
                AudioService.PlaybackState state = playlist.state;
                // For cached or local tracks, the state comes from playlist.state rather
                // than from the service. Play is offered unless this track is the current one and
                // already playing.
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                // For the current track: pause while playing or preparing, stop in any state but
                // stopped, and rewind when the live position is past 0.
                if (isCurrentTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                    }

                    boolean addContextMenu = false;
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        addContextMenu = true;
                    }
                    if (addContextMenu) {
                        menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered whenever the cache holds an entry for the uri.
                if (audioItem != null && audioCacheService.hasEntry(audioItem.uri)) {
                    menu.add(CONTEXT_MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is appended last, whether or not the cache service is bound.
        if (showContextShare)
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id carries the track index set in onCreateItemContextMenu. -1 and unknown
        // groups go to the superclass, while any known group returns true even when its guard
        // stopped it.
        final int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    // Setting a sound first needs permission to write system settings; when that
                    // is missing the write-settings screen is opened, and onActivityResult resumes
                    // with the storage permission request for the same track.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(CONTEXT_MENU_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(CONTEXT_MENU_NOTIFICATION, index);
                        else
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(CONTEXT_MENU_ALARM, index);
                        else
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (showContextShare) {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // A share text left empty by buildShareText is replaced by a line
                                // naming the app.
                                String shareDescription = buildShareText(audioItem);
                                if (shareDescription.length() == 0) {
                                    shareDescription = getString(R.string.listening_to, ActivityIntents.getAppName(this, appId));
                                }

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareDescription);
                                intent = sendIntent;
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The item is stored first, because onPrepareDialog reads it to start
                            // the loader for the progress dialog.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Download-and-play applies only to remote tracks that are not live
                        // streams.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones: Android treats PendingIntents with the same request code and
                            // equal intents as one, and extras do not count in that comparison.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound the download starts directly
                                    // with the autoplay PendingIntent; otherwise the same request
                                    // goes to the service as a DOWNLOAD intent carrying the uri,
                                    // the autoplay flag and the PendingIntent.
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast33430");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    // Play and stream both go through playTrack, which resumes from any saved
                    // cache position.
                    playTrack(index);
                    {
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast33430");
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Plain download without autoplay, direct when bound and by intent
                                // otherwise.
                                audioCacheService.downloadFile(track.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_STREAM:
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast33430");
                }
                    break;
                case CONTEXT_MENU_STOP:
                    {
                        // Stop and pause act only on the row that is the service's current track
                        // in this list.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_PAUSE:
                    {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_REWIND:
                    // Rewind on the current track seeks the player to 0 and clears the saved cache
                    // position; on other rows it only clears the saved position, which needs the
                    // cache service. The rows are redrawn only when one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean refreshMainUI = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            refreshMainUI = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            refreshMainUI = true;
                        }
                        if (refreshMainUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The cached file is removed through the bound service, or by a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(track.uri);
                            else {
                                intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent with no flags, so an existing
     * PendingIntent with the same request code and an equal intent is returned as it is.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle,
                           int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        // The PLAY intent carries the track index, player type 2, the playlist id when a list is
        // given, the manager's action prefix and any non-empty title.
        Intent result = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            result.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist.id);
        // let AudioService know we're using the Podcast33430_PlaylistManager
        result.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX", Podcast33430_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty())
            result.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", trackTitle);
        // A second PendingIntent, with its own request code, targets the manager's load of the
        // saved playlist file and travels inside the play intent as an extra.
        Intent intent = Podcast33430_PlaylistManager.createLoadIntent(context, SAVED_PLAYLIST_FILENAME);
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), intent, 0);
        result.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return result;
    }

    private void requestStoragePermission(int requestType, int trackIndex)
    {
        // The request is recorded first, so the dialog callbacks and onRequestPermissionsResult
        // can find it.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show the explanation first; the permission is requested once the user accepts.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType, stored above, becomes the permission
                                    // request code, matching the cases in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Podcast33430.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        }
        else
        {
            // With permission already granted the sound is set at once; an unknown request type
            // does nothing, and the pending fields are cleared either way.
            switch (requestType) {
                case REQUEST_RINGTONE_STORAGE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_STORAGE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_STORAGE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }

    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument; dismissal
        // by back or an outside touch goes to onCancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Acts only when the first result is a grant, using the stored track index; every result,
        // including codes left to the superclass, clears the pending request.
        switch (requestCode) {
            case REQUEST_RINGTONE_STORAGE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_STORAGE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_STORAGE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // OK opens the system write-settings page for this package with REQUEST_WRITE_SETTINGS and
        // keeps the pending request for onActivityResult; cancel or dismissal discards it.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @SuppressLint("NewApi")
    private boolean canWriteSettings()
    {
        // Before Android 6.0 there is no runtime check for writing system settings, so the
        // permission counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Item whose information is being fetched; non-null means a lookup is in flight, and it is
     * saved with the instance state.
     */
    private AudioItem pendingTrackItem;

    /**
     * Shows the dialog with info about an audio track
     *
     * @param item The audio track
     * @param tags The file's tags, null for a stream
     */
    private void showTrackInfoDialog(final AudioItem item, final DownloadResult result, final TrackInfo tags) {
        // Load state is cleared at once on the calling thread, while the dialog text is built and
        // the dialogs swapped on the handler's thread.
        currentLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A missing result, or one identical to DownloadResult.empty(), gives the
                    // item's own title and no stream section.
                    if (result != null && result != DownloadResult.empty()) {

                        String lineSep = System.getProperty("line.separator");
                        // A song title from the stream is appended after a blank line: item
                        // "Station" with song "Song" gives "Station", two line separators, then
                        // "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream statistics are listed one per line: online or offline from a
                        // non-zero serverStatus, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast =
                                getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + lineSep +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                        + lineSep +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + lineSep +
                                        getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + lineSep +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from the tags. Without them they are cleared so
                    // that onPrepareDialog hides those sections. The scroll position restarts at
                    // the top.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Returns true unless url is the one remembered in lastBadHtml.
     */
    private boolean isNewUrl(String url) {
        // A null url yields false, so such items go straight to the dialog without fetching.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * posted dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last live-stream url whose metadata could not be fetched; a repeat request for it shows the
     * dialog without fetching. It is written from loader callbacks and kept across recreation
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private String statusText;
    private String trackInfoTitle;
    private String trackInfoArtist;
    private String trackInfoAlbum;
    private String trackInfoYear;
    private String trackInfoShoutcast;
    private String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, saved with the instance state and applied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill the same views each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)

                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // Clearing the flag means the saved state no longer
                                        // records the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                })

                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the loader and forgets its item;
                        // removeDialog discards the instance, so the next request builds a fresh
                        // one.
                        if (currentLoadTask != null) {
                            currentLoadTask.cancel(true);
                            currentLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    LoadTask currentLoadTask;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses a loader by item type: live streams fetch stream metadata unless their
                // url failed before, assets are read through the asset manager, and other items go
                // through RemoteInfoTask. Each loader ends in showTrackInfoDialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final boolean isNewUrl = isNewUrl(item.uri);
                        if (isNewUrl) {
                            pendingTrackItem = item;
                            DownloadCallbacks.DownloadListener listener = new DownloadCallbacks.DownloadListener() {
                                @Override
                                public void onMetadata(DownloadResult result) {
                                    // A null result marks the url as bad so later requests skip
                                    // the fetch, and still shows a dialog with the item's own
                                    // data.
                                    if (result == null) {
                                        lastBadHtml = item.uri;
                                        showTrackInfoDialog(item, DownloadResult.empty(), null);
                                    } else {
                                        showTrackInfoDialog(item, result, null);
                                    }
                                }
                                // Errors are treated like missing metadata.
                                public void onError(String url, int code) { onMetadata(null); }
                            };
                            DownloadCallbacks task = new DownloadCallbacks(listener);
                            currentLoadTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, DownloadResult.empty(), null);
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                showTrackInfoDialog(item, DownloadResult.empty(), result);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentLoadTask = task;
                            try {
                                // The asset path joins the playlist folder and the uri: folder
                                // "audio" with "ep1.mp3" gives "audio/ep1.mp3", while a null or
                                // empty folder leaves "ep1.mp3".
                                String assetName = item.uri;
                                String assetDirectory = playlist.folder;
                                String assetPath = assetName;
                                if (assetDirectory != null && !"".equals(assetDirectory)) {
                                    assetPath = assetDirectory + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the loader state is cleared and
                                // the progress dialog removed through the handler, with no info
                                // dialog shown.
                                e.printStackTrace();
                                currentLoadTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            currentLoadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending, the progress dialog is removed through the handler
                    // rather than inline, so the removal runs after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO: {
                // Fills the view only while the dialog is meant to be showing. Each section's
                // heading, divider and text are shown when its text is non-empty and set to GONE
                // otherwise; an empty title shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The stored scroll offset is applied through post, so it runs after
                            // this method rather than during view setup; it is restored only when
                            // a description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    boolean showingTrackInfo;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only the write-settings round trip is handled here: if the permission is now held, the
        // recorded request continues with the storage permission step; if not, it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPlayingThisPlaylist() {
        // Same-playlist test that decides whether commands go to the service or only move the
        // local cursor.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPhoneStateNormal()
    {
        // True when no telephony manager is available or the phone type is anything but
        // PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean canSetRingtone = true;
        if (telephonyManager != null)
        {
            canSetRingtone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return canSetRingtone;
    }

    private void setAsRingtone(int currentTrackIndex, int ringtoneType) {
        // Checks run in order with a toast for each failure: external storage mounted, a list, a
        // valid item, not a live stream, and for ringtones only a phone radio. The work then goes
        // to SetRingtoneService with the item, the list folder and the ringtone type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem sourceItem = null;
                if (playlist.isValidIndex(currentTrackIndex)) {
                    sourceItem = playlist.getItem(currentTrackIndex);
                }
                if (sourceItem != null) {
                    if (sourceItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone: on a device without one
                        // TYPE_RINGTONE is refused, while TYPE_ALARM and TYPE_NOTIFICATION
                        // proceed.
                        boolean canSetRingtone = isPhoneStateNormal() || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                        if (canSetRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", sourceItem);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any type other than the three handled ones throws, including when the name is
                // built for a toast in setAsRingtone.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /* Checks if external storage is mounted */
    private static boolean isExternalStorageMounted() {
        // Storage counts as available only in the MEDIA_MOUNTED state; a read-only mount reports a
        // different state and does not qualify.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String buildShareText(AudioItem currentItem) {
        // Builds "title (album, artist, date) uri", dropping missing parts with their commas, and
        // wraps the result in listening_to. With title "Episode 3", artist "Ann" and no album or
        // date, the inner text is "Episode 3 (Ann) " followed by the uri. Without a title only the
        // uri is used; a null item gives listening_to of an empty string.
        String shareDescription = "";
        if (currentItem != null) {
            final String currentTitle = currentItem.title;
            final String currentAlbum = currentItem.album;
            final String currentArtist = currentItem.artist;
            final String currentYearOfRelease = currentItem.date;
            if (currentTitle != null && currentTitle.length() > 0) {
                boolean haveAlbum = (currentAlbum != null && currentAlbum.length() > 0);
                boolean haveArtist = (currentArtist != null && currentArtist.length() > 0);
                boolean haveReleaseYear = (currentYearOfRelease != null && currentYearOfRelease.length() > 0);
                shareDescription = currentTitle;
                if (haveAlbum || haveArtist || haveReleaseYear) {
                    shareDescription += " (";
                    if (haveAlbum) {
                        shareDescription += currentAlbum;
                        if (haveArtist) {
                            shareDescription += ", " + currentArtist;
                        }
                        if (haveReleaseYear) {
                            // Dates are parsed by DateParser and rendered as an abbreviated date
                            // by DateUtils.
                            shareDescription += ", " + DateUtils.formatDateTime(this, DateParser.parse(currentYearOfRelease).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        shareDescription += currentArtist;
                        if (haveReleaseYear) {
                            shareDescription += ", " + DateUtils.formatDateTime(this, DateParser.parse(currentYearOfRelease).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveReleaseYear) {
                        shareDescription += DateUtils.formatDateTime(this, DateParser.parse(currentYearOfRelease).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    shareDescription += ")";
                }
                // The title is non-empty here, so a space always separates the text from the uri.
                if (shareDescription.length() > 0) {
                    shareDescription += " ";
                }
                shareDescription += currentItem.uri;
            } else {
                final String fromUri = currentItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    shareDescription = currentItem.uri;
                }
            }
        }
        shareDescription = getString(R.string.listening_to, shareDescription);
        return shareDescription;
    }

    @Override
    public void onClick(View view) {
        // Play starts the service on the list's current index, or 0 without a list; pause and stop
        // forward the service's actions; prev and next go through the service when it plays this
        // list and otherwise only move the local cursor and redraw.
        if (view == null)
            return;
        final int id = view.getId();
        if (id == R.id.play) {
            // start on currently selected item
            if (audioService != null) {
                // The service is given this list before the play intent, so the index in the
                // intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", startTrackIndex);
                intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast33430");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newMode;
            String modeMessage;
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                modeMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                modeMessage = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode;
            String modeMessage;
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a
            // missing list or mode as OFF, and toasts the new mode.
            Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    modeMessage = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    modeMessage = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    modeMessage = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(newMode, modeMessage);
        }
    }

    private void showProgress() {
        // Expands the refresh item's action view when the menu exists; otherwise records the
        // request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideProgress() {
        // Collapses the spinner if present and cancels any deferred request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // Asks the manager service to load the saved playlist file with a maximum age in
        // milliseconds; PlaylistManagerReceiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches
        // handle the answers.
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.action.LOAD", null, this, Podcast33430_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast33430_PlaylistManager.class);

        // The template playlist carries id, modes and owner class, and goes into the shared slot
        // before the service is started; the track data travels as resource ids, and the manager
        // is asked to save under the same file name used for loads.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast33430/podcast_playlist_4";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast33430_Episode";
        Podcast33430_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33430_track_files);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33430_track_titles);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33430_track_descriptions);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33430_track_types);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.action.SAVE", null, this, Podcast33430_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // The list goes into the shared slot before the SAVE request starts, since the intent
        // itself carries only the file name.
        Podcast33430_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void showStatusText(String status) {
        // Kept in statusText so it survives recreation through the instance state.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void refreshAdapter() {
        // The first call creates the adapter with this activity as its listeners; later calls swap
        // in the current list and, when bound, the cache listing. The saved scroll position is
        // then restored.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast33430));
        }
        else
        {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }
        restoreListPosition();

        // The autoplay part needs both a list and a bound service, mirroring onServiceConnected,
        // so whichever of the two events comes last starts the one-shot play.
        if (playlist != null && audioService != null)
        {
            // if a specific track was requested then play that track
            if (autoPlayTrack >= 0)
            {
                boolean shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !shouldPlay))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending autostart the method returns here and leaves the flag
                // untouched.
                if (!autoStartPending)
                    return;
                // otherwise start playing from the first track
                boolean shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !shouldPlay))
                {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The list's current index moves first, even when the adapter or service is missing
            // and nothing is played.
            playlist.setCurrentIndex(index);
        }
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item is read through the adapter, so no playback starts before refreshAdapter
            // has created it.
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", index);
            // A saved cache position of 0 or more is sent as SEEK_TO, so the track resumes where
            // it was left.
            if (audioCacheService != null) {
                int savedPosition = audioCacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // The title view reference is dropped so the next status text looks it up again.
            trackTitleView = null;
            // If the binding was lost, it is re-established with the same play intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    //
    // PlaylistManager receiver
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // For LOADED and EXPANDED, startPlaying is decided against the list shown before it is
            // replaced: the service gets the new list only if it had none or was playing the same
            // one.
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast33430.this.getPlayMode();
                Playlist newList = Podcast33430_PlaylistManager.getSharedPlaylist();
                if (newList != null)
                {
                    // The adopted list gets repeat OFF and the current shuffle mode, is synced
                    // with the service, redrawn, and saved back to the playlist file.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be used, a full expansion follows.
                expandPlaylist();
            }
            else if ("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast33430.this.getPlayMode();
                Playlist newList = Podcast33430_PlaylistManager.getSharedPlaylist();
                if (newList != null)
                {
                    // Same adoption as LOADED but without saving, since the expand request already
                    // asked the manager to save; the spinner is hidden afterwards even when no
                    // list came back.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideProgress();
            } else if ("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.mivorio.dev711371.app835458.Podcast33430.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf throws
                // for any other string; only an expansion error hides the spinner.
                String status = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // SetRingtoneService receiver
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Notified when something happens in the AudioCacheService or the files in its cache
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Status changes redraw the rows; a deletion toasts only when the uri belongs to this
            // list; a LOADED event for the shared or this podcast's cache file reruns the status
            // task and redraws; errors toast their message when it is non-empty.
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromUri);
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast33430.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
                if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast33430_cache.dat"))) {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
                ;
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(Podcast33430.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Every player broadcast is ignored unless the service is playing this list.
            // STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time text
            // when a seek bar exists, and ERROR shows its message in the title view.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                ;
            } else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 counts as no colour and keeps the previous one.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    private boolean cachedFileExists(AudioCacheService service, String fileName) {
        // A cached file counts only with a service, a non-empty name, and a file present at the
        // path the service resolves.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startCacheStatusTask() {
        // Each call starts a new task and overwrites the field, so onStop can cancel only the
        // newest one.
        loadCacheStatusTask = new CacheStatusTask();
        if (loadCacheStatusTask != null) {
            loadCacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * Repeat mode given to every list adopted from the manager service.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a list. When the service's list matches the displayed one, only
        // the playback state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When it does not match, a different playlist in the service is left alone and
                // nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still names the service's current
                    // item; otherwise that item is looked up in the new list, first as the same
                    // item and then by uri. For example, with a service index of -1 and the
                    // current item at position 5 of the refreshed list, 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The list takes on the service's live playback state so that the rows and menus
                // built from playlist.state show what the service is doing.
                newPlaylist.state = audioService.getState();
            }
            // The new list is handed over even when the service had none, together with player
            // type 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. The episode screen gets the index, the list goes into
        // the shared slot first, and the launch is passed to AdManager.showInterstitial as an
        // ActivityLauncher.
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast33430_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast33430_PlaylistManager.setSharedPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdManager.showInterstitial(this, launcher);
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the player's
     * current item, then tells onPostExecute whether anything changed.
     */
    final class CacheStatusTask extends AsyncTask
    {
        public CacheStatusTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            // The fields are read once at the start, so a service disconnecting mid-run does not
            // change the objects this pass uses.
            Playlist currentPlaylist = playlist;
            AudioCacheService cacheService = audioCacheService;
            AudioService playerService = audioService;
            boolean changed = false;

            if (currentPlaylist != null && cacheService != null) {
                // Both cache settings are read once per pass.
                boolean keepFiles = CacheSettings.keepDownloads();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (playerService != null) {
                    boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(playerService.getPlaylist());
                    // The current-item checks below also require isPlayingThisPlaylist, so
                    // playback of another list never marks a track here.
                    AudioItem currentItem = isPlayingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    // The loop checks isCancelled before each track, so a cancel from onStop ends
                    // it at the next track.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (cacheService.containsItem(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                // remove entry if offline data has been deleted
                                if (item.cached) {
                                    // A flagged entry is unflagged unless downloads are kept and
                                    // its file exists; with keepDownloads off, every flagged entry
                                    // is unflagged whether or not the file is there.
                                    if (!(keepFiles && cachedFileExists(cacheService, item.fileName))) {
                                        cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag is flagged when its file
                                    // is kept and present and reset to NONE otherwise; either way
                                    // the pass counts as changed.
                                    if (keepFiles && cachedFileExists(cacheService, item.fileName)) {
                                        cacheService.setEntryFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries are sent to download again only with
                                // auto-download on and only for remote, non-live tracks. Otherwise
                                // PLAYING or STREAMING on anything but this list's current item
                                // becomes STOPPED.
                                if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    // restart queued downloads
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        cacheService.downloadFile(trackItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // clear stale playing/streaming states
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED when paused; in any other player state the track is
                            // skipped without marking a change.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, and entries that are neither
                    // flagged nor DOWNLOADED are skipped.
                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                // remove entry if offline data has been deleted
                                if (item.cached) {
                                    if (keepFiles && cachedFileExists(cacheService, item.fileName)) {
                                        continue;
                                    }
                                    cacheService.setEntryFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && cachedFileExists(cacheService, item.fileName)) {
                                        cacheService.setEntryFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // A cancelled task or an unchanged pass leaves the rows as they are; otherwise every
            // row is redrawn.
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
