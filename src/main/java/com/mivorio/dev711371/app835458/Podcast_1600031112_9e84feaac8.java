/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and
 * per-episode actions for it. On start it binds to AudioService and AudioCacheService and
 * registers local broadcast receivers. On stop it saves state, unbinds and unregisters, so service
 * references may be null at any moment between those two calls. The playlist is either built at
 * once from resource arrays or, when expandable, loaded or expanded by the playlist manager
 * service; the manager's reply broadcast replaces the playlist, resyncs the player service and
 * rebuilds the adapter. Context-menu actions carry the action code as the menu group and the track
 * index as the item id. A track-info request runs a background task between a progress dialog and
 * an info dialog.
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
 * Acts as its own click and context-menu listener for both adapters. onItemClick opens the episode
 * screen for a row, and onCreateItemContextMenu builds the per-episode menu whose choices come
 * back through onContextItemSelected.
 */
public class Podcast_1600031112_9e84feaac8 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PodcastAdapter.AdapterClickListener,
        PodcastAdapter.AdapterContextListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key must stay
     * identical on both sides or the value silently restores as null, false or 0.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs. Showing the progress dialog (3) is what starts the info fetch
     * in onPrepareDialog, and the fetch's result then replaces it with the info dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Gates the two download entries of the episode context menu. It is static, so all instances
     * share it, and as a Java default it starts false.
     */
    private static boolean downloadMenuEnabled;
    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text given to setStatusText. It is saved in the bundle so the text survives recreation
     * even though the title view itself is looked up again.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Methods check it for
     * null before use, because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBinding is set when a bind starts and cacheBound once it completes. onStart binds only
     * when both are false, which prevents a second bind while the first is still pending. onStop
     * resets both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcasts;
    /**
     * Most recent cache reconciliation task. onStop cancels it so its onPostExecute does not touch
     * the list after the activity stops.
     */
    private CacheRefreshTask cacheTask;
    private View trackInfoView; // View in the track info dialog
    /**
     * Content of the track info dialog. setTrackInfo or the TrackInfoCallback fills these fields,
     * onPrepareDialog reads them, and they are saved in the bundle so an open dialog can be
     * rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingItem; // Set while getting track info, otherwise null
    /**
     * Background task fetching metadata for pendingItem. It is cancelled when the progress dialog
     * is cancelled and in onDestroy, and set back to null when a result arrives.
     */
    LoadTask pendingTask;
    /**
     * URL that isNewHtml compares against. A live stream whose URI equals it skips the metadata
     * download and shows item-only info. It is volatile because it is read from the UI thread
     * while background callbacks may run.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable; // True if playlist needs to be expanded (or refreshed)
    /**
     * True only on a fresh launch that did not come from a notification. The first autoplay
     * attempt, in onServiceConnected or refreshAdapter, clears it so playback starts at most once.
     */
    private boolean initialLoad; // Auto-play
    /**
     * Set true in onRetainCustomNonConfigurationInstance (a configuration change is under way) and
     * set back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem; // Set (non-null) when refresh menu is created
    /**
     * Remembers a request to start the refresh spinner made before the refresh menu item existed.
     * onCreateOptionsMenu replays the request once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It becomes true when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo; // True if showing the track info dialog
    private Playlist playlist;
    private CacheListing cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from ActivityIntents, and the share paths use
     * it to look up the app name.
     */
    int themeIndex = -1;
    /**
     * Ringtone request waiting on a permission: type 1 ringtone, 2 notification, 3 alarm, plus the
     * track index. -1 means none pending. Both fields survive the permission dialog and the system
     * settings screen and are cleared when the flow ends either way.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Reread from preferences in every onStart.
     */
    private PlayerType playerPreferences = PlayerType.STREAM;
    /**
     * One Toast is reused for repeat-mode messages; each new message replaces its text and shows
     * it again.
     */
    private Toast toast = null;
    private int unsetOffsetX = -536870913;
    private int unsetOffsetY = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound once connected. onStart
     * binds only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareOptionEnabled = false;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Background callbacks post their dialog and
     * field updates through it so those updates run on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track to play automatically, taken from the launch intent's "AutoPlayTrack" extra on a fresh
     * creation only. -1 means none. The first autoplay attempt consumes it whether or not playback
     * actually starts.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, either adopts the service's playlist (when it is the same list) or hands the
     * service ours (when it has none), then refreshes cache states and makes the one pending
     * autoplay attempt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, whose get() may return
            // null; the check below skips all playlist work in that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already has a non-empty playlist, it is adopted only if it is
                // the same list. A different playlist is left untouched, so music playing from
                // another screen keeps its queue.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service is already playing; if the playlist is
                    // the same then use the service's instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Replacing our instance with the service's lets index and state changes
                        // made by the service show up directly in this list.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it gets ours outright.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                refreshCacheStatus();
                // Autoplay is allowed if the service is stopped, or paused on some other playlist.
                // Example: paused on this same playlist gives canAutoPlay false, so the user's
                // paused episode is not restarted from the top.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying);
                // An explicit track index takes priority over initialLoad. Both are cleared
                // whether or not playback starts, so a later reconnect (after onStop and onStart)
                // does not try again.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // Rebuilds the options menu so goto_current_track visibility reflects the newly known
            // service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. The next onStart sees serviceBound and serviceBinding and
            // decides whether to bind again.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects and merges the cache files, attaches the service to the adapter as its
     * cache listing and starts a reconciliation pass. On disconnect it detaches the listing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file first and then merges this podcast's own cache file
            // into it. The same pair is repeated in onStart when already bound, and the LOADED
            // broadcast handler reacts to either file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1600031112_9e84feaac8_cache.dat");
            // When the player service is already playing this list, autoplay is turned back on
            // there as well.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // The adapter reads download and progress states through this listing, so rows can
            // show cache status once it is attached.
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(audioCacheService);
            }
            refreshCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The adapter is detached from the dead service so row binding stops querying it.
            cacheSource = null;
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((CacheListing) null);
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. blinkVisible is
     * inverted after every run, so successive calls alternate show and hide.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time text, then reposts itself one second
     * later while the service is playing. When playback stops the chain ends, and something must
     * post it again to restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is the service's "no position" value. The seek bar then gets -1, which a
                    // SeekBar clamps to 0, and the text shows 0:00 rather than a formatted
                    // negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Rescheduling only while playing keeps the loop from running forever on a
                    // paused or stopped player.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker under the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of classes that can act as this screen's parent, from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1600031112_9e84feaac8_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which must contain the recycler, ad layout, track title and
        // current-time views looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores saved state, records autoplay intent, then either builds the
     * playlist from resources or asks the playlist manager to load it. Service binding is left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1600031112_9e84feaac8_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on content, so the RecyclerView can skip relayout of itself on
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already present is kept.
        if (themeIndex == -1) {
            themeIndex = ActivityIntents.getActivityId(this);
        }
        boolean hasTrackInfo = false;
        if (bundle != null) {
            hasTrackInfo = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = bundle.getString(STATE_LAST_BAD_HTML);
            // A saved pending item means an info fetch was running at save time. It counts as
            // having track info, which makes the playlist load below use a max age of 0.
            pendingItem = (AudioItem) bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            trackTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATE_STATUS_TEXT);
            // Restores the text and also caches the title view for later calls.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is honoured only when there is no saved bundle. A rotation
            // therefore gets -1 and does not replay the track.
            autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true; the same launch from a
        // notification, or any recreation, gives false.
        initialLoad = bundle == null && !fromNotification;
        // When the manager is idle, expandability is decided from the track type and file arrays.
        // When it is already busy, the code relies on its pending reply broadcast instead of
        // starting a second request.
        if (!Podcast_1600031112_9e84feaac8_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1600031112_9e84feaac8_track_types, R.array.Podcast_1600031112_9e84feaac8_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when a track info dialog is pending or showing, otherwise
                // 86,400,000 ms (24 × 60 × 60 × 1000, one day).
                loadPlaylist(hasTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                // Non-expandable list: built synchronously from the four resource arrays, with the
                // same id, modes and owner class that requestPlaylistExpand uses, then shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1600031112_9e84feaac8/podcast_playlist_10";
                builder = builder.addTracks(this,
                        R.array.Podcast_1600031112_9e84feaac8_track_files,
                        R.array.Podcast_1600031112_9e84feaac8_track_titles,
                        R.array.Podcast_1600031112_9e84feaac8_track_descriptions,
                        R.array.Podcast_1600031112_9e84feaac8_track_types);
                builder.advanceMode = Playlist.AdvanceMode.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh creation the flags are recomputed here, because the idle branch above did
            // not run. On recreation the values restored from the bundle stay.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1600031112_9e84feaac8_track_types, R.array.Podcast_1600031112_9e84feaac8_track_files);
            }
            // Resumes the spinner for an expand that is still running, for example after rotation.
            if (Podcast_1600031112_9e84feaac8_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAds = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAds);

        // getSystemService can return null for the window manager only in unusual contexts;
        // getDefaultDisplay is still checked for null before use.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private static String analyticsEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the four local receivers. Each step is guarded by its flag
     * or a null field, so an onStart that follows without an onStop does not bind or register
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerPreferences = PodcastPreferences.readDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The PLAYER_TYPE extra 2 matches the value assigned to audioService.playerType
            // elsewhere in this class.
            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_ABOVE_CLIENT ranks the service above this activity when the system
            // chooses what to reclaim.
            Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1600031112_9e84feaac8_cache.dat");
        }
        // Cache broadcasts: STATUS_CHANGE redraws the list, DOWNLOADED and ALREADY_IN_CACHE look
        // up the URI, DELETED shows a toast, LOADED re-runs reconciliation, and ERROR shows the
        // message. All receivers go through LocalBroadcastManager, so only in-process broadcasts
        // reach them.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcasts.registerReceiver(cacheReceiver, filter);
            }
        }

        // Player broadcasts. The receiver ignores them all unless the service is playing this
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcasts.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager's load, save, expand and error replies, under this podcast's own
        // action prefix.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Podcast_1600031112_9e84feaac8_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Persists the list position and playlist state while the activity is still visible. The
     * retaining flag is reset here because any configuration change has finished by now.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAds = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAds);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1600031112_9e84feaac8_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PodcastAdapter podcastAdapter = (PodcastAdapter) recyclerView.getAdapter();
        if (podcastAdapter != null) {
            podcastAdapter.setCacheListing((CacheListing) null);
        }
        // requestSave receives the current reference, which is still null if the cache bind never
        // completed.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcasts.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcasts.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next use looks them up again from the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save activity state.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // The pending item is written only when non-null; onCreate then reads null and knows no
        // fetch was under way. The dialog's scroll offset is captured live from its scroll view
        // only while the dialog is showing, so otherwise the key is absent and restores as 0.
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        // No restoring happens here; onCreate already read every key.
        super.onRestoreInstanceState(icicle);
    }

    /**
     * Publishes an empty playlist shell with this list's id and modes through setCurrentPlaylist,
     * then starts the manager's EXPAND action with the resource array ids and the playlist file
     * name. SAVE_AFTER_EXPANDING asks the manager to save after expanding. The result comes back
     * as PLAYLIST_EXPANDED in PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1600031112_9e84feaac8_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1600031112_9e84feaac8/podcast_playlist_10";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8_Episode";
        Podcast_1600031112_9e84feaac8_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1600031112_9e84feaac8_track_files);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1600031112_9e84feaac8_track_titles);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1600031112_9e84feaac8_track_descriptions);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1600031112_9e84feaac8_track_types);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME",
                "Podcast_1600031112_9e84feaac8_playlist.json");
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the adapter at the current playlist (creating the adapter on first use), restores the
     * scroll position, then makes the single autoplay attempt with the same rule as
     * onServiceConnected. Example: autoPlayTrackIndex 3 with the service stopped plays track 3,
     * then sets the index to -1 and initialLoad to false.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() != null) {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        } else {
            PodcastAdapter adapter = new PodcastAdapter(this,
                    this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1600031112_9e84feaac8);
            recyclerView.setAdapter(adapter);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!initialLoad) {
                return;
            } else {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            initialLoad = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        Intent intent = new Intent(Podcast_1600031112_9e84feaac8.this,
                Podcast_1600031112_9e84feaac8_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1600031112_9e84feaac8_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Selects the track in the playlist, reads the item through the adapter and, if both the item
     * and the service exist, hands the service the playlist and starts its play action for that
     * index. Example: saved cache progress 45000 adds SEEK_TO 45000; a negative progress adds no
     * seek extra.
     */
    private void playTrack(int itemNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemNumber);
        }
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(itemNumber);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", itemNumber);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Dropped so the title view is looked up again on the next status update.
            trackTitleView = null;
            // If the bind has not completed, binding again with the play intent lets
            // onServiceConnected sync the playlist once the service is up.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and persists it as REPEAT_MODE. commit
     * writes synchronously. The toast appears only for a non-empty message; the options-menu paths
     * pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app835458.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            } else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffleMode;
    }

    private void restoreScrollPosition() {
        // Reads the listIndex saved by saveScrollPosition, defaulting to the top.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Saves the first fully visible row. NO_POSITION (no row fully visible, or an empty list)
        // is stored as 0. The playlist's state name and current index go into the same
        // preferences.
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int selectedTrack = playlist.getCurrentIndex();
                visible = isPlayingThisPlaylist && selectedTrack != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the selected episode only when the service is playing this list; otherwise a
            // toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlaying && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1600031112_9e84feaac8_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1600031112_9e84feaac8_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // The scroll position is saved before the expand so the rebuilt list can return to it
            // through refreshAdapter.
            case R.id.refresh:
                saveScrollPosition();
                requestPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1600031112_9e84feaac8");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds the share text from the service's now-playing text (ignoring the "no track"
            // text) and the current item's URI, joined by a space. Without a prepared service it
            // uses the selected playlist item. If both are empty, it falls back to an app-name
            // message. Example: now-playing "Episode 5" with URI U gives the listening_to text for
            // "Episode 5", a space, then U.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityIntents.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                // The stop action goes through startService, so it reaches the service even if the
                // bind has lapsed.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and holds the same playlist as this screen. The transport
     * buttons and the player receiver use it to choose between service commands and local-only
     * changes.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocal() &&
                        !audioCacheService.hasEntry(item.uri)) {
                    // Download entries are offered only when the cache is not already queued,
                    // downloading, downloaded or playing this URI. "Download and play" is also
                    // hidden while the item is streaming.
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED &&
                                downloadState != CacheItem.CacheState.DOWNLOADING &&
                                downloadState != CacheItem.CacheState.DOWNLOADED &&
                                downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the URI is already streaming, downloading,
                    // downloaded or playing.
                    if (cacheState != CacheItem.CacheState.STREAMING &&
                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING
                            ) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isAudioServiceStartedAndPlayingSamePlaylist =
                            audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isAudioServiceStartedAndPlayingThisTrack =
                            isAudioServiceStartedAndPlayingSamePlaylist &&
                                    playlist.isCurrentIndex(index);
                    // For the current track, pause needs it to be playing, and stop needs it to be
                    // playing or paused. Rewind appears when the player position is past 0. For
                    // any other track, rewind depends on the progress saved in the cache.
                    if (isAudioServiceStartedAndPlayingThisTrack &&
                            audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isAudioServiceStartedAndPlayingThisTrack &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null &&
                                audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isAudioServiceStartedAndPlayingSamePlaylist =
                            audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isAudioServiceStartedAndPlayingThisTrack =
                            isAudioServiceStartedAndPlayingSamePlaylist &&
                                    playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this is the current track and the stored state is
                    // Playing.
                    if (!isAudioServiceStartedAndPlayingThisTrack ||
                            (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isAudioServiceStartedAndPlayingThisTrack) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for the current track in any state but Stopped, so a paused
                        // track still offers it.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null &&
                                audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache holds an entry for the URI.
                    if (item != null && audioCacheService.hasEntry(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share sits outside the cache-service check, so it can appear before the cache
            // service has bound.
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNum = item.getItemId();
        if (trackNum != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // Writing system settings is checked first. With it, the flow
                            // continues to the storage-permission step; without it, the user is
                            // sent to the system settings screen, and onActivityResult resumes the
                            // flow.
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, trackNum);
                            } else {
                                requestSettingsPermission(1, trackNum);
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, trackNum);
                            } else {
                                requestSettingsPermission(2, trackNum);
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, trackNum);
                            } else {
                                requestSettingsPermission(3, trackNum);
                            }
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackNum);
                                if (audioItem != null) {
                                    String message = formatTrackLabel(audioItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to,
                                                ActivityIntents.getAppName(this, themeIndex));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download and play. Live streams are skipped. A fresh request code keeps this
                    // PendingIntent distinct from earlier ones. With the cache service bound the
                    // download starts directly; otherwise the same URI, autoplay flag and play
                    // intent travel as DOWNLOAD extras to a newly started cache service.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNum);
                            if (audioItem != null && audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent playIntent = buildPlayPendingIntent(this, playlist, trackNum, audioItem.title, requestCode);
                                if (playIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast_1600031112_9e84feaac8");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download without autoplay, through the bound service or, failing that, a
                    // DOWNLOAD intent with AUTOPLAY false.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNum);
                            if (audioItem != null && audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; without one the choice has no
                        // effect.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackNum);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                        playTrack(trackNum);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast_1600031112_9e84feaac8");
                        break;
                    case 15:
                        playTrack(trackNum);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast_1600031112_9e84feaac8");
                        break;
                    case 16:
                        // Pause and stop act only when the chosen row is the service's current
                        // track in this playlist, so a stale menu on another row cannot affect
                        // what is playing.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(trackNum))) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(trackNum))) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Rewind of the current track seeks the player to 0 and clears the saved
                        // cache progress. For any other track only the saved progress is reset,
                        // and only if the cache service is bound. The list is redrawn only when
                        // something was actually rewound.
                        if (audioService != null && playlist != null) {
                            boolean rewound = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(trackNum), 0);
                                }
                                rewound = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackNum), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletion goes through the bound service, or a DELETE intent when not
                        // bound.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNum);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackNum);
                if (audioItem != null) {
                    // Show the info
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String displayName, int requestCode) {
        // Wraps the play intent as a service PendingIntent with flags 0, under the caller's
        // request code.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, displayName), 0);
    }

    /**
     * Play intent for AudioService, carrying the track index, player type, playlist id and the
     * manager's action prefix. The title is added only if non-empty. A load PendingIntent for this
     * podcast's saved playlist file, with its own new request code, travels as another extra.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String displayName) {
        Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1600031112_9e84feaac8_PlaylistManager.getActionPrefix());
        if (displayName != null && !displayName.isEmpty()) {
            intent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", displayName);
        }
        Intent loadIntent = Podcast_1600031112_9e84feaac8_PlaylistManager.createLoadIntent(context,
                "Podcast_1600031112_9e84feaac8_playlist.json");
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Stores the pending request, then makes sure external storage can be written. If the
     * permission is missing, it shows a rationale dialog when the system advises one, or requests
     * directly. The request code is the ringtone type, which onRequestPermissionsResult maps back.
     * With the permission already held, it sets the sound at once and clears the pending request.
     */
    private void requestRingtonePermission(int type, int trackNum) {
        pendingRequestType = type;
        pendingRequestTrack = trackNum;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1600031112_9e84feaac8.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtone(trackNum, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackNum, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(
                android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the ringtone, notification and alarm requests made in
        // requestRingtonePermission. An empty grant array means the request was cancelled. The
        // pending request is cleared on every path, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Stores the pending request and explains why, then opens the system write-settings screen for
     * this package with request code 50. onActivityResult picks the flow up from there.
     */
    private void requestSettingsPermission(int type, int trackNum) {
        pendingRequestType = type;
        pendingRequestTrack = trackNum;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // From API 23 the ability to write system settings is checked at run time; earlier
        // versions grant it with the app, so the check always passes there.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called from the download task's callbacks. The pending fields are cleared at once, and the
     * dialog swap is posted to uiHandler: remove the progress dialog, fill the fields, reset
     * scroll to the top, mark the info dialog as showing, then show it.
     */
    private void loadTrackInfo(final AudioItem item, final DownloadResult metadata) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, DownloadResult metadata) {
        // With real metadata the title becomes the item title, two line separators and the song
        // title (item "News" with song "Intro" gives News, a blank line, then Intro). The status
        // block becomes online or offline, followed by listener counts and bitrate. Without
        // metadata, only the item title is used and the status block is empty. Artist, album and
        // year are always emptied here.
        if (metadata != null && metadata != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = item.title + newline + newline
                        + metadata.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = getString(metadata.serverStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private boolean isNewHtml(String url) {
        // True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Create dialogs for the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog can fill
                // it and onSaveInstanceState can read its scroll position. Both OK and cancel
                // clear showingTrackInfo, so a later save does not restore a closed dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling acts only while a task is pending. It stops the task, forgets the
                // item and removes the dialog, so the next request builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleTextView.setText(trackTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Wait for the layout, then restore the scroll position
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
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // For the progress dialog this is where the fetch starts, chosen by item type. A live
            // stream downloads server metadata unless its URI matches lastBadHtml. An asset is
            // read through an AssetFileDescriptor. Any other item goes through a remote info task.
            // Each path ends by replacing the progress dialog with the info dialog.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        DownloadCallbacks task = new DownloadCallbacks(new DownloadCallbacks.DownloadListener() {
                            @Override
                            public void onMetadata(DownloadResult info) {
                                loadTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed download still shows the dialog, built from item fields
                                // through the empty result.
                                loadTrackInfo(item, DownloadResult.empty());
                            }
                        });
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        loadTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null info gives null album, artist and year, while the title falls
                            // back to the item's own title. The pending fields are cleared before
                            // posting, and the dialog update runs through uiHandler.
                            final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackAlbum = album;
                                        trackArtist = artist;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String assetPath = item.uri;
                            String assetFolder = playlist.folder;
                            // Assets live under the playlist's folder when it has one. Example:
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e1) {
                            // If the asset cannot be opened, the dialog is still shown, built from
                            // the item's own title and description.
                            e1.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Get track info from item
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No pending item means there is nothing to fetch. The removal is posted rather
                // than done inline, so it runs after this prepare call returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If the permission is now held and a request is
        // pending, the flow continues to the storage-permission step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isTelephonyReady() {
        // Assumes a phone when no TelephonyManager is available, and reports false only for
        // PHONE_TYPE_NONE.
        boolean phoneReady = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            phoneReady = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneReady;
    }

    private void setRingtone(int trackNum, int type) {
        // Checks run in order: storage mounted, playlist present, valid index and item, not a live
        // stream, and a phone available (required only for the ringtone type). Each failure shows
        // its own toast. On success SetRingtoneService receives the item, the playlist folder and
        // the type, and replies through the ringtone receiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNum)) {
                    item = playlist.getItem(trackNum);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isTelephonyReady() && type == RingtoneManager.TYPE_RINGTONE) {
                            // A ringtone is of no use without a phone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        // Accepts only the three RingtoneManager types used in this class; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String formatTrackLabel(AudioItem item) {
        // With no title, the label is the URI alone. With a title, the album, artist and date that
        // are present follow in parentheses, separated by commas, with the date parsed and
        // formatted as an abbreviated date, and then a space and the URI. Example: title "Ep 1",
        // artist "Ann" and a year gives "Ep 1 (Ann, <date>) <uri>". The result is always wrapped
        // in the listening_to text.
        String trackLabel = "";
        if (item != null) {
            trackLabel = item.title;
            if (trackLabel == null || trackLabel.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackLabel = item.uri;
                } else {
                    trackLabel = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel += " (";
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) {
                            trackLabel += ", " + artist;
                            if (hasYear) {
                                trackLabel += ", "
                                        + DateUtils.formatDateTime(this,
                                        DateParser.parse(year).getTime(),
                                        (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                            }
                        } else if (hasYear) {
                            trackLabel += ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) {
                            trackLabel += ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasYear) {
                        trackLabel += DateUtils.formatDateTime(this, DateParser.parse(year)
                                .getTime(), (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                    }
                    trackLabel += ")";
                }
                if (trackLabel.length() > 0) {
                    trackLabel += " " + item.uri;
                } else {
                    trackLabel = item.uri;
                }
            }
        }
        else {
            trackLabel = "";
        }
        return getString(R.string.listening_to, trackLabel);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1600031112_9e84feaac8");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, treating a missing playlist
                // or mode as OFF, and shows a toast naming the new mode.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists. Otherwise the request is
        // recorded, and onCreateOptionsMenu replays it once the item is inflated.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
        // does not start a spinner for work that has already finished.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAge) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second triggers an
        // expand. maxAge goes to the manager in milliseconds.
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.action.LOAD", null,
                this, Podcast_1600031112_9e84feaac8_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME",
                "Podcast_1600031112_9e84feaac8_playlist.json");
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // The manager's current playlist is set before the SAVE action starts.
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.action.SAVE", null,
                this, Podcast_1600031112_9e84feaac8_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME",
                "Podcast_1600031112_9e84feaac8_playlist.json");
        Podcast_1600031112_9e84feaac8_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setStatusText(String text) {
        // The title view is looked up lazily and cached; onStop and playTrack clear the cache so
        // it is looked up again.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int detailColor) {
        // -1 is treated as "no colour" and leaves the stored colour unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    private void refreshCacheStatus() {
        // Each call creates and runs a new task and stores it in cacheTask, which onStop cancels.
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the selected
     * track and player state of the playlist the service already has.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison runs before matches. If the service's list does not match the
                // current one and is not the same list as the new one, the method returns without
                // handing anything over. When the lists do match, the index repair below is
                // skipped.
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. Example: the service says 4, but the playing item sits at 6
                    // in the new list, so index 6 is selected.
                    int trackNum = servicePlaylist.getCurrentIndex();
                    if (trackNum == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNum), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackNum = newPlaylist.indexOf(audioItem);
                            if (trackNum == -1) {
                                // Try looking up the track URL.
                                trackNum = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackNum)) {
                        newPlaylist.setCurrentIndex(trackNum);
                    }
                }
                // The player state is copied so rows show play or pause correctly before the
                // service is handed the list.
                newPlaylist.state = audioService.getState();
            }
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
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED adopts the manager's playlist with repeat OFF and the current shuffle mode, syncs the
     * service, rebuilds the list and saves it back. NOT_LOADED falls back to an expand. EXPANDED
     * does the same as LOADED without the save, and stops the spinner. Of the errors, only
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured against the old playlist before it is replaced. True when the service
                // has no playlist or holds the same list, and then the new list is handed to it
                // outright below.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist cachedPlaylist = Podcast_1600031112_9e84feaac8_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist cachedPlaylist = Podcast_1600031112_9e84feaac8_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Keeps the list in step with the cache service. STATUS_CHANGE redraws the rows. DELETED shows
     * a toast only for URIs in this playlist. LOADED re-runs reconciliation, and only for the two
     * cache files this screen uses. ERROR shows the message when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1600031112_9e84feaac8.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1600031112_9e84feaac8_cache.dat")) {
                        refreshCacheStatus();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1600031112_9e84feaac8.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. A state change
     * redraws the rows, a position update moves the seek bar and time text (position defaults to
     * 0), and an error becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with live playback for every playlist item,
     * off the UI thread. doInBackground returns whether any entry changed, and onPostExecute
     * redraws the list only then, and only if the task was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Takes the field once, so onStop clearing it during the run does not switch services
            // partway through.
            final AudioCacheService audioCacheService = Podcast_1600031112_9e84feaac8.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // When keepDownloads is false, no file counts as existing, so every cached flag is
                // cleared and every DOWNLOADED entry is reset to NONE.
                boolean keepDownloads = CacheSettings.keepDownloads();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays some other list, AudioItem.empty() is used as the
                    // comparison item.
                    AudioItem playingItem = isPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A cached entry whose file is gone loses its cached flag. A
                                // DOWNLOADED entry that was not flagged gets the flag when its
                                // file exists, or is reset to NONE when it does not, and either
                                // case counts as a change.
                                if (cacheItem.cached) {
                                    boolean fileExists = keepDownloads &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Update the status (remove it if its
                                    // file does not exist)
                                    boolean fileExists = keepDownloads &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when auto download is on, except
                                // live streams and non-remote items. Entries still marked PLAYING
                                // or STREAMING for an item that is no longer playing are reset to
                                // STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Start the download
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isPlayingItem)) {
                                    // Item is no longer playing, reset
                                    audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's entry is set to STREAMING or PLAYING to match the
                            // service, or to PAUSED when paused. In any other state (for example
                            // stopped) the loop moves on without counting a change.
                            if (isPlaying && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run. An entry counts as
                    // changed unless it is cached with its file present, or is neither cached nor
                    // DOWNLOADED.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = keepDownloads &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    audioCacheService.setEntryFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Update the status (remove it if its
                                    // file does not exist)
                                    boolean fileExists = keepDownloads &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }
    }
}
