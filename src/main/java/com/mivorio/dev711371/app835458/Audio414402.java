/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView and drives playback through a
 * bound audio service, sending it play, pause, stop, next and previous intents. The track list is
 * either built at once from resource arrays or, when those arrays mark it as expandable, loaded
 * and expanded by a separate playlist manager service whose results come back as local broadcasts
 * and replace the playlist field. onStart binds the player service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so those connections exist only
 * between the two calls. Context-menu actions set a track as a ringtone, notification or alarm
 * sound after a two-step permission chain, share text, manage downloads through a cache service,
 * or fetch track metadata into a managed dialog whose contents are kept across recreation in the
 * saved-instance bundle.
 */
package com.mivorio.dev711371.app835458;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * The activity is its own listener three times over. The adapter reports row taps to onItemClick
 * and row long-presses to onCreateItemContextMenu with a row position, and the control buttons
 * reach onClick, which dispatches by view id.
 */
public class Audio414402 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Set to true by cacheConnection when the cache service connects and back to false when it
     * disconnects. audioCacheService keeps its last value after a disconnect, so code that uses
     * the cache service tests that reference, not this flag.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The background pass that reconciles cache entries with files and playback state. onStop
     * cancels it and drops the reference. Its loops check isCancelled before each track, so a
     * cancel takes effect at the next item.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Overwritten in every onStart from the stored default play mode. STREAM is only the value it
     * holds before the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the resource arrays say the track list has to be expanded by the playlist manager
     * rather than built in place. It decides whether onStop saves the playlist and whether
     * onRestart reloads or expands it, and it is kept in the saved-instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification. The first of
     * onServiceConnected or refreshPlaylistView to find both a playlist and a bound service plays
     * track 0 (when no explicit index was asked for) and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Records that a refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts the spinner once the refresh item is available, and the flag is
     * saved so the spinner comes back after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreateOptionsMenu removes the item when this
     * is false. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate fills it in from ActivityIntents, and the share paths
     * use it to look up the app name for the fallback text.
     */
    int themeId = -1;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private CacheListing playlistLoader;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission grant, or -1
     * when nothing is pending. It is reused as the runtime-permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that goes with pendingRequestCode. Both are set together and both go
     * back to -1 together once the request ends in any way.
     */
    private int pendingTrackIndex = -1;
    /**
     * The last text passed to showTrackTitle. It is kept in the bundle, and onCreate shows it
     * again after recreation.
     */
    private String statusText;
    /**
     * Made once with empty text and then reused by setRepeatMode, so a quick series of repeat-mode
     * changes updates a single toast instead of stacking new ones.
     */
    private Toast toast = null;
    private int positionSentinel = -536870913;
    private int durationSentinel = -536870913;
    /**
     * True between a connection and either a disconnect or the unbind in onStop. playTrack binds
     * again whenever this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind twice. onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Per-action switches for the row context menu. Each one gates both the menu entry and the
     * handling of that entry in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private MenuItem refreshMenuItem;
    /**
     * The visibility to apply on the next blink tick. The timer flips it on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Made by the no-argument constructor while the activity is being built, so it posts to the
     * looper of the thread that creates the activity. The metadata callbacks use it to touch
     * dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * True while the track-info dialog (id 2) is meant to be showing. Its OK button and cancel
     * clear it. It is saved in the bundle and read by onPrepareDialog and onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The scroll offset of the track-info description, taken in onSaveInstanceState and applied
     * again in onPrepareDialog. It goes back to 0 whenever new metadata is loaded.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track-info dialog. Each one is kept in the bundle under its own key,
     * and a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The track whose metadata is being fetched. It is put into the bundle as a parcelable, so a
     * fetch that was running when the activity was recreated can be started again, and every
     * completion or failure path sets it back to null.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, either the stream, asset or remote kind. It is cancelled in
     * onDestroy and when the progress dialog is cancelled, and set to null once a result arrives.
     */
    LoadTask metadataTask;
    /**
     * The last stream URL whose metadata request failed with response code -3 or -1. Requests for
     * that same URL are skipped and an empty result is shown instead. It is volatile because the
     * download listener writes it from its callback.
     */
    volatile String lastBadHtml;
    /**
     * True only from onRetainCustomNonConfigurationInstance until the next onPause. onDestroy and
     * onUserLeaveHint leave playback running when it is set.
     */
    private boolean isRetained;
    /**
     * The display rotation at creation, or -1 if no display was found. onPause stops playback only
     * when the rotation still matches it.
     */
    private int initialRotation = -1;
    /**
     * An explicit track to play once both the playlist and the service are ready, read from the
     * launch intent. -1 means none, and it goes back to -1 after one attempt whether or not
     * playback began.
     */
    private int autoPlayTrackIndex = -1;
    protected RecyclerView recyclerView;
    /**
     * Connects the activity to the player service and settles which playlist object both sides
     * share before any autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is read through get().
            // Playback depends on audioService, and every later use checks it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The playlist is still null at this point when an expandable list is loading. The
            // autoplay step then happens in refreshPlaylistView after the manager broadcast
            // arrives.
            if (playlist != null && audioService != null) {
                Playlist other = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours as is. A service already
                // holding the same playlist gives its own instance to the activity and the
                // adapter, so the UI shows the service's current index. Any other playlist stays
                // in the service untouched.
                if (other == null || other.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(other)) {
                    playlist = other;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(other);
                    }
                }

                // Autoplay may start only when nothing is playing, or when the service is paused
                // on some other playlist. For example, if the service is paused on this same list,
                // the adoption above makes isSamePlaylist true, so canAutoPlay is false and the
                // paused track is left alone.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index takes priority over the generic autoplay of
                // track 0. Both requests are used up here even when canAutoPlay is false, so a
                // later connection will not retry them.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept after a disconnect, and paths that test only audioService for
            // null can still send it intents.
            serviceBound = false;
        }
    };
    /**
     * The cache service connection. It supplies audioCacheService to the download, delete, restart
     * and reconcile paths, which otherwise fall back to starting AudioCacheService with intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The service is given its current cache file first, and then this activity's own
            // cache file is merged in, before any other path can reach audioCacheService.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio414402_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Along with the bound flag, the cached playlist loader is dropped so nothing keeps
            // using state from the lost connection.
            playlistLoader = null;
        }
    };
    /**
     * Each tick flips the current-time label between VISIBLE and INVISIBLE, so the label
     * blinks at the timer's rate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Moves the seek bar and current-time label to the service's position, then posts itself again
     * after 1000 ms as long as the service is playing. Once playback is no longer playing it does
     * not reschedule, so the loop stops by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar as is, but the label shows
                    // "0:00" instead of a formatted value. The time view is looked up lazily
                    // because onStop drops other cached views.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView =
                                    (TextView) findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView =
                                    (TextView) findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio414402_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracks whether a metadata dialog was showing or being fetched before recreation. In that
        // case the playlist is loaded with a max age of 0 further down.
        boolean gettingTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio414402_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ActivityIntents.getActivityId(this);
        }

        // Every key read here must match a key written in onSaveInstanceState. The track-info key
        // is spelled "LastBad7Html" on both sides.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a metadata fetch was running when the activity was
            // torn down. It counts as an active track-info session for the max-age choice below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status line is shown again at once. showTrackTitle also stores it back
            // into statusText.
            if (statusText != null) {
                this.showTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        // Only a fresh launch, one with no saved bundle, honours launch-time autoplay. A
        // recreation never starts a track on its own.
        boolean savedInfo = savedInstanceState != null;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh launch. After recreation it is
            // forced to -1, so a rotation does not restart a track that was already chosen.
            autoPlayTrackIndex = savedInfo ? -1 : intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Both a recreation and a launch from the notification turn the generic autoplay off, so
        // reopening the activity never interrupts or restarts what the service is doing.
        autoPlayPending = !savedInfo && !fromNotification;
        // When the manager is already loading or expanding, no new request is sent. Its coming
        // broadcast delivers the playlist, and only the flags and the spinner are set up here.
        if (!Audio414402_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio414402_track_types,
                    R.array.Audio414402_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // A max age of 1000*60*60*24L is 86,400,000 ms, one day, so a saved playlist
                // younger than a day may be reused. A max age of 0 when track info was being shown
                // or fetched asks for a load whatever the saved file's age.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 1000 * 60 * 60 * 24L : 0L;

                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A fixed list is built right away from four parallel resource arrays (files,
                // titles, descriptions, types), so no broadcast is needed and the view is filled
                // at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio414402/playlist_0";
                Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this,
                        R.array.Audio414402_track_files,
                        R.array.Audio414402_track_titles,
                        R.array.Audio414402_track_descriptions,
                        R.array.Audio414402_track_types);
                // Advance is manual, and shuffle and repeat come from the current fallback chain.
                // The playlist field is still null here, so getRepeatMode uses the stored
                // preference and getShuffleMode uses the service's mode or SEQUENTIAL.
                filledBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = this.getClass().getName();
                playlist = filledBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start with the manager already busy, whether the list is expandable is
            // worked out again. On recreation these flags already came from the bundle.
            if (!savedInfo) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio414402_track_types,
                        R.array.Audio414402_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion in progress shows the spinner. A plain load in progress does not.
            if (Audio414402_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is recorded after setup. onPause compares against it to tell a rotation,
        // which keeps playing, from leaving the screen, which stops.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

    }

    /**
     * Returns "soundboard_event": "Soundboard" lower-cased with "_event" appended.
     */
    private static String getSoundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a changed default play mode applies without recreating the
        // activity.
        playerType = PodcastPreferences.readDefaultPlayMode(this);

        // The bind intent carries the START action and player type 1, and BIND_AUTO_CREATE creates
        // the service when it is not running. The connection callback then settles the playlist
        // and autoplay.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent(
                    "com.mivorio.dev711371.app835458.soundboard.action.START",
                    null, this, SoundboardService.class);

            bindIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 1);
            this.bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // it back to null, so a start/stop cycle registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Carries the playlist manager's results (loaded, not loaded, saved, expanded, error) back
        // to this activity.
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are looked at. An expansion that finished while the activity was
        // stopped is run again, and a list that was only saved is reloaded with the one-day max
        // age, so the activity catches up with what the manager did in the meantime.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio414402_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(1000 * 60 * 60 * 24L);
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
        // Playback stops when the activity pauses with the screen rotation unchanged, for example
        // when leaving the screen. With a rotated display the track keeps going across recreation.
        if (this.audioService != null && this.audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        // The scroll position is stored before the activity can be torn down, and isRetained is
        // cleared so that only a retain call that comes after this pause counts for onDestroy.
        this.saveListScroll();
        this.isRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves the app, playback stops unless a configuration change has kept this
        // instance.
        if (this.audioService != null && !this.isRetained && this.audioService.isPlaying()) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                    this.audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would make the save redundant or out of step.
        if (this.playlistExpandable && !Audio414402_PlaylistManager.isSavingOrExpanding(this)) {
            this.requestPlaylistSave();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // bindRequested is reset along with serviceBound so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so nothing keeps a view of a stopped
        // activity. The spinner is collapsed, and its flag is cleared, since the menu may be
        // rebuilt.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        if (this.audioService != null) {
            // A retained instance keeps its playback. An instance that is really being destroyed
            // sends the service a stop intent when it is still playing.
            if (!this.isRetained) {
                if (this.audioService.isPlaying()) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
        }

        // Any metadata fetch in flight is cancelled so its callback will not post dialogs to a
        // destroyed activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this teardown as a configuration change before the framework goes on to destroy.
        // onDestroy and onUserLeaveHint read the flag, and onPause clears it again.
        this.isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is in flight. onCreate treats its presence
        // as a sign that track info was being fetched.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only when the track-info dialog is showing and its view
        // exists. Otherwise the offset key is left out and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist, and to save it
     * to Audio414402_playlist.json once done. The empty builder result is set as the manager's
     * current playlist first, so the manager works on a list that already has this id and these
     * modes.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio414402_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio414402/playlist_0";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // This has to happen before startService, because the manager reads its current playlist
        // when the intent is handled.
        Audio414402_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio414402_track_files);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio414402_track_titles);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio414402_track_descriptions);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio414402_track_types);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME",
                "Audio414402_playlist.json");
        // Saving after expanding is why the EXPANDED branch of the receiver does not call
        // requestPlaylistSave, while the LOADED branch does.
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        this.startRefreshProgress();
    }

    /**
     * Points the adapter at the current playlist, making the adapter on first use, and then runs
     * any autoplay that was waiting for the playlist. It is called after a static build and after
     * each manager broadcast.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio414402);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The saved scroll position is applied every time the list is refreshed, so a reload
            // lands on the row that was visible before.
            this.restoreListScroll();
            if (playlist != null && audioService != null) {
                boolean playListLoaded;

                // Same rule as in onServiceConnected: play only if the service is stopped, or
                // paused on a different playlist. For example, with AutoPlayTrack 3 and a stopped
                // service, track 3 starts and the index goes back to -1.
                if (autoPlayTrackIndex >= 0) {
                    playListLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playListLoaded)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else {
                    // With no request pending, the method returns at once and autoPlayPending
                    // stays false. It is cleared only after one of the two autoplay branches has
                    // run.
                    if (!autoPlayPending) {
                        return;
                    }
                    playListLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playListLoaded)) {
                        playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) return;

        playTrack(position);
        getSoundboardEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Soundboard", "Play", "Audio414402");
    }

    /**
     * Starts a track by sending the service a play intent with the index. The service gets this
     * activity's playlist first, so the index refers to the same list.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The index is set on the playlist even when the service is missing, so the row can
            // still show as current.
            this.playlist.setCurrentIndex(position);
        }
        // The adapter, not the playlist, is asked for the item. Nothing is sent when the adapter
        // has no item at that position.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : adapter.getItem(position);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // The cached title view is dropped so the next showTrackTitle looks the view up again.
            this.trackTitleView = null;
            // When the service is not bound, the play intent is also used to bind, so the activity
            // gets a reference to the service that has just started.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores it under REPEAT_MODE, and
     * shows announceText if it is non-empty. The stored value is what getRepeatMode reads first,
     * so this choice outlasts the activity.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announceText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // The stored value is the enum name, so renaming a RepeatMode constant would make older
        // stored values fail in loadRepeatModeFromPrefs.
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev711371.app835458.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode right after this call already
                // reads the new mode.
                editor.commit();
            }
        }

        if (announceText != null && announceText.length() > 0) {
            // A null or empty announceText, which the menu paths pass, changes the mode without a
            // toast.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(announceText);
                this.toast.show();
            }
        }

    }

    /** Applies the shuffle mode to the playlist (a new order for SHUFFLE); false without a playlist. */
    private boolean setShuffleMode(Playlist.ShuffleMode shuffleMode, String announceText) {
        if (this.playlist == null) {
            return false;
        }
        this.playlist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
        }
        // Unlike setRepeatMode, any non-null text, even an empty one, is toasted here. The mode is
        // not stored in preferences, so after recreation the shuffle mode comes from the playlist
        // or the service.
        if (announceText != null) {
            Toast.makeText(this, announceText, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * The stored preference comes first. The playlist, the service and OFF are fallbacks used only
     * when loadRepeatModeFromPrefs returns null, which happens only when getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatModeFromPrefs();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Shuffle has no stored preference. The mode comes from the current playlist, then from the
     * service, and otherwise defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A missing key gives OFF through the default name. A stored string that is not a RepeatMode
     * name makes valueOf throw IllegalArgumentException, which is not caught here.
     */
    private Playlist.RepeatMode loadRepeatModeFromPrefs() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev711371.app835458.SoundBoardActivity", 0);
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        return mode;
    }

    /**
     * Scrolls to the row index stored by saveListScroll in this activity's private preferences, or
     * to row 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    private void saveListScroll() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list. That case is stored as row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share action is shown in the toolbar with its icon when sharing is enabled, and
        // removed from the menu otherwise.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for startRefreshProgress and stopRefreshProgress. A spinner
        // asked for before the menu existed is started now that the item is there.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent class receives the inflater and the menu to finish building it, and its
        // result is what this method returns.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // The submenu entry for the current repeat mode is checked each time the menu
                // opens. OFF is used if the mode matches no case.
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = submenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position first, so the list comes back to the same row
            // when the expanded playlist replaces it.
            case R.id.refresh:
                this.saveListScroll();
                this.expandPlaylist();
                getSoundboardEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Soundboard", "Refresh", "Audio414402");
                handled = true;
                break;
            // Repeat entries count as handled only when a playlist exists. Otherwise they fall
            // through to the parent class's handler.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text is built from the live service when it is prepared. The "no track"
            // placeholder is skipped, and the URI is appended for link items, so a linked stream
            // shares as "listening to X" plus a space and the URL.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildListeningToText(this.playlist.getCurrentItem());
                }
                // With nothing to describe, the share text falls back to "listening to" plus the
                // app name for this theme id.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to,
                        ActivityIntents.getAppName(this, this.themeId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle counts as handled only when a playlist exists, because setShuffleMode
            // returns false without one.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = this.setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = this.setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items and repeat entries with no playlist go to the parent class's handler.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is holding the same playlist as this activity. Prev/next and
     * broadcast handling depend on it to choose between controlling the service and moving the
     * local index.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Each entry stores the row position as its item
        // id and the action as its group id (1 ringtone, 2 notification, 3 alarm, 4 share), which
        // onContextItemSelected reads back.
        if (playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on a device with a phone radio. Notification and
            // alarm entries depend only on their switches.
            if (ringtoneMenuEnabled && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the menu item id. An id of -1 means the item did not come
        // from a row and goes to the parent class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the track-info flow. Every other group is dispatched by number below, and
        // unknown groups go to the parent class.
        if (groupId != 6) {
            RecyclerView.Adapter adapter;
            switch (groupId) {
                // Groups 1 to 3 need the system-settings write permission first. When it is
                // missing, the settings screen is requested and onActivityResult continues the
                // chain. When it is present, the storage-permission step runs at once.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteAndSetSound(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteAndSetSound(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteAndSetSound(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Sharing a row uses its description, or the app-name text when the description is
                // empty. A missing playlist or item produces an error toast and no share intent.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem sharedItem = this.playlist.getItem(position);
                            if (sharedItem != null) {
                                String sharedText = this.buildListeningToText(sharedItem);
                                if (sharedText.length() == 0) {
                                    sharedText = this.getString(R.string.listening_to,
                                            ActivityIntents.getAppName(this, this.themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Downloads a remote, non-live track and has it played once the download
                // completes. The play request is packed into a PendingIntent and handed to the
                // cache service, which fires it later.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), so the play and reload intents of different
                            // downloads do not replace one another.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev711371.app835458.soundboard.action.PLAY",
                                    null, this, SoundboardService.class);
                            playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio414402_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", title);
                            }
                            // A second PendingIntent, wrapping a playlist load request, rides
                            // inside the play intent. It lets the service reload
                            // Audio414402_playlist.json when it needs the list the index refers
                            // to.
                            Intent loadIntent = Audio414402_PlaylistManager.createLoadIntent(this,
                                    "Audio414402_playlist.json");
                            playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service gets the call directly. Otherwise a
                                // DOWNLOAD intent carrying the same URI, autoplay flag and
                                // PendingIntent starts the service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(
                                            audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(downloadIntent);
                                }
                                getSoundboardEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Soundboard", "Play", "Audio414402");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, only for remote tracks that are not live
                // streams. Live streams have no finite file to fetch.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(downloadItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev711371.app835458.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. Without it the entry does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row's track and log the same event.
                case 14:
                    this.playTrack(position);
                    getSoundboardEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Soundboard", "Play", "Audio414402");
                    break;
                case 15:
                    this.playTrack(position);
                    getSoundboardEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Soundboard", "Play", "Audio414402");
                    break;
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track, so a long-press on another row cannot pause what is playing.
                case 16:
                    if (this.audioService != null &&
                            this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null &&
                            this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // For the row the service is currently playing, playback seeks to 0 and the stored
                // progress is reset. For any other row only the stored progress is reset, which
                // needs the cache service. The list refreshes when something changed.
                case 18: //restart
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean isItemInCurrentPlaylist =
                                this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                        this.playlist.isCurrentIndex(position);
                        if (isItemInCurrentPlaylist) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file of the row's item, directly through the bound cache
                // service or by sending it a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev711371.app835458.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.mivorio.dev711371.app835458.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (this.playlist != null) {
            AudioItem detailsItem = this.playlist.getItem(position);
            if (detailsItem != null) {
                this.pendingItem = detailsItem;
                this.showDialog(3);
            }
        }

        return true;
    }

    /**
     * Second step of the set-sound chain. It asks for external-storage write permission and, once
     * that is held, maps the menu type to the value setTrackAsSound expects: 1 to 1, 2 to 2, 3 to
     * 4.
     */
    private void requestWriteAndSetSound(int type, int position) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;
        int hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // A non-zero result means not granted. If the platform suggests an explanation, a dialog
        // comes first. Otherwise the request goes out with the type as request code, so
        // onRequestPermissionsResult can tell the sound types apart.
        if (hasPermission != 0) {
            boolean requestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (requestPermission) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Button -1 starts the request with the stored type as request code.
                        // Button -2 and any other value drop the pending request, as does
                        // cancelling the dialog.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(
                                        Audio414402.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio414402.this.pendingRequestCode);
                                break;
                            case -2:
                            default:
                                Audio414402.this.pendingRequestCode = -1;
                                Audio414402.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio414402.this.pendingRequestCode = -1;
                        Audio414402.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // The permission is already held, so the sound is set right away and the pending pair
            // is cleared, since no callback will follow.
            switch (type) {
                case 1:
                    this.setTrackAsSound(position, 1);
                    break;
                case 2:
                    this.setTrackAsSound(position, 2);
                    break;
                case 3:
                    this.setTrackAsSound(position, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Shows a two-button alert that sends both buttons to one click listener. The listener tells
     * them apart by the which value, and a back-press or outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog.Builder alert = builder.setMessage(message).setPositiveButton(17039370, clickListener)
                .setNegativeButton(17039360, clickListener).setOnCancelListener(cancelListener);
        Dialog dialog = alert.create();
        if (dialog != null) {
            dialog.show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        // Request codes 1 to 3 are the sound types used by requestWriteAndSetSound. A first result
        // of 0 counts as granted, and an empty result array, which comes with an interrupted
        // request, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    granted = 0 == grantResults[0];
                    if (granted) {
                        this.setTrackAsSound(this.pendingTrackIndex, 1);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    granted = 0 == grantResults[0];
                    if (granted) {
                        this.setTrackAsSound(this.pendingTrackIndex, 2);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    granted = 0 == grantResults[0];
                    if (granted) {
                        this.setTrackAsSound(this.pendingTrackIndex, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, granted or not, including codes handled
        // by the parent class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First step of the set-sound chain on devices that gate system settings. The type and
     * position are stored, and a dialog explains the need before the system screen opens.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        // Opens the system screen where the user lets this package write settings.
                        // Request code 50 is what onActivityResult uses to resume the chain.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
                        Audio414402.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        Audio414402.this.pendingRequestCode = -1;
                        Audio414402.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio414402.this.pendingRequestCode = -1;
                Audio414402.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(
                this.getString(
                        R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Below API 23 settings writes are allowed without this check, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Turns a stream metadata result into track-info fields and shows the info dialog. pendingItem
     * and metadataTask are cleared at once, so a cancel arriving after this has nothing left to
     * cancel.
     */
    private void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Dialog calls and field writes are posted to the handler so they run on its thread,
            // whichever thread the download listener called from.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio414402.this.removeDialog(3);
                    // empty() is compared by identity. A null result and the empty() result both
                    // produce a plain title with empty server lines.
                    if (result != null && result != DownloadResult.empty()) {
                        // The song title is added after a blank line. For example, item "Radio"
                        // with song "Tune" gives "Radio", the line separator twice, then "Tune".
                        // An empty song title leaves the item title alone.
                        String endl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The server block has five lines: online or offline (any non-zero status
                        // counts as online), current and unique listeners, peak, maximum, and
                        // bitrate, each joined by the platform line separator.
                        trackInfoShoutcast = getString(result.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + endl +
                                getString(R.string.metadata_current_listeners,
                                          result.currentListeners, result.uniqueListeners) + endl +
                                getString(R.string.metadata_peak_listeners,
                                          result.peakListeners) + endl +
                                getString(R.string.metadata_max_listeners,
                                          result.maxListeners) + endl +
                                getString(R.string.metadata_bitrate,
                                          result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no artist, album or year, so those sections are cleared and the
                    // dialog hides them. The scroll is reset because this is new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
        }

    }

    /**
     * True for a non-null URL that differs from the last failed one. The fetch code uses it to
     * skip URLs whose metadata request has already failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info. Its view is kept in trackInfoView so onPrepareDialog
            // can fill it and onSaveInstanceState can read its scroll position. Both dismiss paths
            // clear showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog =
                        builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                                .setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio414402.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio414402.this.showingTrackInfo = false;
                    }
                }).create();

                break;
            // Dialog 3 is the indeterminate wait shown during a metadata fetch. Cancelling it
            // cancels the task and removes the dialog, but only while a task is still running.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio414402.this.metadataTask != null) {
                            Audio414402.this.metadataTask.cancel(true);
                            Audio414402.this.metadataTask = null;
                            Audio414402.this.pendingItem = null;
                            Audio414402.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields each time it is shown, including when
        // the framework restores it after recreation. It does nothing unless showingTrackInfo is
        // set and the view exists.
        if (id == 2) {
            // Each section (artist, album, year, server status, description) is shown with VISIBLE
            // when its text is non-empty, and hidden with GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        String nothing = this.getString(R.string.track_has_no_title);
                        textView.setText(nothing);
                    }
                }

                View artistHeading =
                        this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                        this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post so it runs after the new
                        // text has been laid out. Scrolling earlier could be clamped to the old
                        // content height.
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 is what starts the fetch. Because pendingItem is restored in
            // onCreate and managed dialogs are shown again by the framework, a fetch cut off by
            // recreation starts over here.
            final AudioItem trackItem = this.pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Live streams are asked for server metadata unless their URL failed before.
                    // In that case the empty result goes straight to onTrackInfoLoaded, which
                    // shows the title and description only.
                    if (this.isNewHtml(trackItem.uri)) {
                        this.pendingItem = trackItem;
                        DownloadCallbacks.DownloadListener downloadListener = new DownloadCallbacks.DownloadListener() {
                            @Override
                            public final void onMetadata(DownloadResult result) {
                                Audio414402.this.onTrackInfoLoaded(trackItem, result);
                            }

                            @Override
                            public final void onError(String url, int responseCode) {
                                // Only response codes -3 and -1 mark the URL as bad. Other
                                // failures leave it eligible for the next attempt, and onError
                                // does not close the progress dialog.
                                if (responseCode == -3 || responseCode == -1) {
                                    Audio414402.this.lastBadHtml = url;
                                }

                            }
                        };
                        DownloadCallbacks callbacks = new DownloadCallbacks(downloadListener);
                        this.metadataTask = callbacks;
                        callbacks.execute(new String[] {trackItem.uri});
                    } else {
                        this.onTrackInfoLoaded(trackItem, DownloadResult.empty());
                    }
                } else {
                    // Non-stream items use the track-info callback, which copies artist, album and
                    // year when the lookup returns info and clears them when it returns null.
                    this.pendingItem = trackItem;
                    TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            Audio414402.this.removeDialog(3);
                            Audio414402.this.pendingItem = null;
                            Audio414402.this.trackInfoTitle = trackItem.title;
                            if (info != null) {
                                Audio414402.this.trackInfoArtist = info.artist;
                                Audio414402.this.trackInfoAlbum = info.album;
                                Audio414402.this.trackInfoYear = info.year;
                            } else {
                                Audio414402.this.trackInfoArtist = "";
                                Audio414402.this.trackInfoAlbum = "";
                                Audio414402.this.trackInfoYear = "";
                            }

                            Audio414402.this.trackInfoShoutcast = "";
                            Audio414402.this.trackInfoDescription = trackItem.description;
                            Audio414402.this.trackInfoScrollY = 0;
                            Audio414402.this.showingTrackInfo = true;
                            Audio414402.this.metadataTask = null;
                            Audio414402.this.showDialog(2);
                        }
                    };
                    // Assets are opened through their file descriptor and read by the asset task.
                    // Remote items are read by URI with the remote task.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.metadataTask = assetTask;

                        try {
                            String audioPath = trackItem.uri;
                            // A non-empty playlist folder is put in front of the asset name. For
                            // example, folder "sounds" with uri "a.mp3" opens "sounds/a.mp3".
                            String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                audioPath = folder + "/" + audioPath;
                            }

                            AssetFileDescriptor fd = this.getAssets().openFd(audioPath);
                            assetTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio414402.this.removeDialog(3);
                                        Audio414402.this.pendingItem = null;
                                        Audio414402.this.metadataTask = null;
                                        Audio414402.this.trackInfoTitle = trackItem.title;
                                        Audio414402.this.trackInfoArtist = "";
                                        Audio414402.this.trackInfoAlbum = "";
                                        Audio414402.this.trackInfoYear = "";
                                        Audio414402.this.trackInfoShoutcast = "";
                                        Audio414402.this.trackInfoDescription = trackItem.description;
                                        Audio414402.this.trackInfoScrollY = 0;
                                        Audio414402.this.showingTrackInfo = true;
                                        Audio414402.this.showDialog(2);
                                    }

                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio414402.this.removeDialog(3);
                        Toast.makeText(Audio414402.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }

                });
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the settings screen. When writing is now allowed and a request
        // is still pending, the chain goes on to the storage-permission step. Otherwise the
        // pending pair is dropped.
        if (requestCode == 50) {
            boolean canWrite = this.canWriteSettings();
            if (canWrite) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestWriteAndSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is a device without a voice radio. A missing
        // TelephonyManager is treated as able to set ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks mounted external storage, a valid playlist position and a non-stream item, then
     * starts SetRingtoneService with the item, the playlist folder and the sound type. Each failed
     * check shows a toast instead.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        // Only type 1, the ringtone, is refused on a device without a phone radio.
                        // Notification and alarm sounds are still allowed there.
                        if (!this.canSetRingtone() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String bodyText = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType));
            Toast.makeText(this, bodyText, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Turns a sound type into its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Type 3 and any other value throw IllegalArgumentException, so callers must pass the values
     * used by setTrackAsSound.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                name = this.getString(R.string.alarm_sound);
        }

        return name;
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED. A read-only mount does
     * not count.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the "listening to" share text for one item. A null item gives an empty string inside
     * the template. An untitled item uses its URI alone.
     */
    private String buildListeningToText(AudioItem item) {
        String titleToUse = "";
        if (item != null) {
            String title = item.title;
            String localname;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    localname = item.uri;
                    titleToUse = localname;
                }
            } else {
                titleToUse = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumGood = album != null && album.length() > 0;
                boolean artistGood = artist != null && artist.length() > 0;
                boolean yearGood = year != null && year.length() > 0;
                String format;
                // Album, artist and year are added in that order, comma-separated inside
                // parentheses, skipping empty ones. For example, title "Song", album "A", year
                // "1999" and no artist give "Song (A, 1999)".
                if (albumGood || artistGood || yearGood) {
                    format = title + " (";
                    if (albumGood) {
                        format = format + album;
                        if (artistGood) {
                            format = format + ", " + artist;
                        }

                        if (yearGood) {
                            format = format + ", " + year;
                        }
                    } else if (artistGood) {
                        format = format + artist;
                        if (yearGood) {
                            format = format + ", " + year;
                        }
                    } else if (yearGood) {
                        format = format + year;
                    }

                    format = format + ")";
                    localname = format;
                    titleToUse = localname;
                }

                String localUrl;
                // Link items get a space and their URI added after the title text. The untitled
                // branch above already used the URI, so it is not added twice.
                if (item.isLink()) {
                    format = titleToUse;
                    if (titleToUse.length() > 0) {
                        format = titleToUse + " ";
                    }

                    localUrl = format + item.uri;
                    titleToUse = localUrl;
                }
            }
        }

        return this.getString(R.string.listening_to, titleToUse);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            // Play gives the service this activity's playlist and restarts at the playlist's
            // current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", 0);
                    }

                    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getSoundboardEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Soundboard", "Play", "Audio414402");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous is sent to it. Otherwise only the
                // local index moves back and the list redraws, with no sound.
                if (this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String announceText;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    announceText = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    announceText = this.getString(R.string.audio_shuffle_is_off);
                }
                this.setShuffleMode(mode, announceText);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String announceText2 = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(mode, announceText2);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String announceText3 = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(mode, announceText3);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        String announceText4 = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(mode, announceText4);
                    default:
                }
            }

        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the spinner if the item exists and always clears the flag, so a menu built later
     * does not start it again.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load Audio414402_playlist.json if it is no older than maxAgeMillis. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.action.LOAD", null,
                this, Audio414402_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Audio414402_playlist.json");
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.action.SAVE", null,
                this, Audio414402_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Audio414402_playlist.json");
        // The playlist to save is passed through the manager's static current playlist, so it has
        // to be set before the intent is sent.
        Audio414402_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a status line in the title view and remembers it for the saved-instance bundle. The
     * view is looked up again whenever onStop or playTrack has dropped the cached one.
     */
    private void showTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new playlist. A service with no playlist
        // simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                Playlist.prepareComparison();
                // When the service's playlist does not match the activity's playlist, it is still
                // updated if it is the same playlist as the new one, and left alone if it is a
                // different playlist. A matching playlist skips the index fix-up below.
                if (!other.matches(playlist)) {
                    if (!other.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the item the
                    // service is playing. Otherwise the playing item is looked up in the new list
                    // by identity and then by URI. An index of -1 or out of range leaves the new
                    // list's index as it is.
                    int currentTrack = other.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(other.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // switches to it, so the UI shows playing or paused correctly.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file that exists at the
     * path the service reports.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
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

    /**
     * A background colour of -1 is ignored, leaving the last colour kept.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int decorationColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
        }

    }

    /**
     * Applies the manager's results to this activity. LOADED and EXPANDED swap in the manager's
     * playlist, NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playListLoaded;
            Playlist currentPlaylist;
            if ("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced. The service counts as following
                // this list when it has no playlist or holds the same one, and only then is it
                // given the new list at the end.
                playListLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, so the loaded playlist keeps the user's current
                // repeat and shuffle settings instead of those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio414402_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved again right away, which refreshes the file that
                    // later loads test for age.
                    requestPlaylistSave();
                    if (playListLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else {
                // A missing or stale saved playlist falls back to expanding the resource arrays.
                // That expansion saves its result and ends in PLAYLIST_EXPANDED.
                if ("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    // Expanding ends with the spinner stopped, and no save is sent here because
                    // the expand intent asked the manager to save.
                    if ("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        playListLoaded = audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        currentPlaylist = Audio414402_PlaylistManager.getCurrentPlaylist();
                        if (currentPlaylist != null) {
                            playlist = currentPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            if (playListLoaded) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 1;
                            }
                        }

                        stopRefreshProgress();
                    } else {
                        if ("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            return;
                        }
                        // The error status arrives as an enum name in the STATUS extra. Only
                        // ERROR_EXPANDING has an effect, closing the spinner that expandPlaylist
                        // opened.
                        if ("com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusString = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
                            if (statusString != null) {
                                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                switch (status) {
                                    case ERROR_SAVING:
                                        break;
                                    case ERROR_LOADING:
                                        break;
                                    case ERROR_EXPANDING:
                                        stopRefreshProgress();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service is playing this activity's playlist, so
     * events from another list do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
            int position;
            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label only while a seek bar is attached.
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                // A player error message replaces the status line and is kept for recreation.
                String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else { if ("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action)) {
            } }
        }
    }

    /**
     * Reconciles the cache service's entries for each playlist track with the files on disk and
     * with live playback. It reports whether any entry changed so the list can redraw. Its
     * activity field must be set before execute, because every step goes through it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio414402 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed as a Boolean. The list is redrawn only if the task was not
            // cancelled, something changed and the RecyclerView still exists.
            Boolean refreshNeeded = (Boolean) result;
            if (!this.isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemsChanged = false;
            int trackIndex;
            AudioItem item;
            String trackUri;
            CacheItem status;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass. keepCached decides whether downloaded
                // files stay marked as cached, and the auto-download setting decides whether
                // queued entries are started.
                boolean keepCached = CacheSettings.keepDownloads();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playListLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in for the
                    // current track, so no row matches and every PLAYING or STREAMING entry is
                    // marked STOPPED.
                    AudioItem currentTrack = playListLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    itemsChanged = false;

                    for (trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            trackUri = item.uri;
                            boolean trackMatch = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.containsItem(trackUri)) {
                                status = activity.audioCacheService.getItem(trackUri);
                                // A cached entry whose file is gone, or which must not be kept,
                                // loses its cached flag. A DOWNLOADED entry without the flag gets
                                // it when the file is kept, and is reset to NONE otherwise.
                                if (status.cached) {
                                    if (!(keepCached && activity.hasCachedFile(status.fileName))) {
                                        activity.audioCacheService.setEntryFlag(trackUri, false);
                                        itemsChanged = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.hasCachedFile(status.fileName)) {
                                        activity.audioCacheService.setEntryFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    itemsChanged = true;
                                }

                                // The state read before those updates decides the next step.
                                // Queued remote non-stream items start downloading when
                                // auto-download is on, and a playing or streaming entry that is
                                // not the current track becomes STOPPED.
                                CacheItem.CacheState itemState = status.state;
                                if (autoDownloadQueued &&
                                        (itemState == CacheItem.CacheState.QUEUED)) {

                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!playListLoaded || !trackMatch)) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other player state the
                            // entry is left alone and nothing is counted as changed.
                            if (playListLoaded && trackMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                }

                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file reconciliation runs. Cached entries
                    // that are kept with their file are skipped, entries that are neither cached
                    // nor DOWNLOADED are skipped, and every other entry is updated and counted as
                    // a change.
                    int trackCount = activity.playlist.size();
                    itemsChanged = false;
                    for (trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            trackUri = item.uri;
                            if (activity.audioCacheService.containsItem(trackUri)) {
                                status = activity.audioCacheService.getItem(trackUri);
                                if (status.cached) {
                                    if (keepCached && activity.hasCachedFile(status.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryFlag(trackUri, false);
                                } else {
                                    if (status.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.hasCachedFile(status.fileName)) {
                                        activity.audioCacheService.setEntryFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // False when there is no playlist or no cache service, because neither loop ran in
            // that case.
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
