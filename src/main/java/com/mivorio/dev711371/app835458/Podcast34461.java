/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads for it through
 * two bound services: AudioService plays tracks and AudioCacheService keeps downloaded copies and
 * saved positions. The playlist is either built at once from resource arrays or, when those arrays
 * need expanding, loaded or expanded by Podcast34461_PlaylistManager, whose results come back as
 * local broadcasts. onStart binds both services and registers four receivers, and onStop saves,
 * unbinds and unregisters them, so service state is only trusted between those calls. Row taps
 * open the episode screen, and the long-press menu encodes the action as group id and the track
 * index as item id. A track-info dialog loads metadata on task threads and hands results back
 * through uiHandler.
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
 * Implements the click and context-menu listeners of both adapters so their callbacks come back to
 * this activity; refreshAdapter passes this object three times when it creates the PodcastAdapter.
 */
public class Podcast34461 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PodcastAdapter.AdapterClickListener, PodcastAdapter.AdapterContextListener {
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();
    /**
     * File the playlist manager loads, saves and expands into; it is also baked into the load
     * intent that createPlayIntent nests, so the service can rebuild the list by itself.
     */
    private static final String PLAYLIST_FILENAME = "Podcast34461_playlist.json";
    /**
     * Merged into the cache service's shared "audio_cache.dat" each time this screen connects or
     * restarts while bound; a LOADED broadcast for either name starts a new cache scan.
     */
    private static final String CACHE_FILE = "Podcast34461_cache.dat";

    /**
     * Gates the download and download-and-play entries of the row menu. It is static, so every
     * instance sees one value; the local of the same name inside CacheStatusTask reads
     * CacheSettings instead and does not change this field.
     */
    private static boolean downloadsEnabled;
    /**
     * These four group ids also serve as permission request codes, so requestRingtonePermission
     * and onRequestPermissionsResult can tell which sound type the user picked; the other row
     * actions use the literal groups 4 and 11 to 19.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Obtained in onCreate; all four receivers are registered on it, so they only hear broadcasts
     * sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the latest cache scan. A new one replaces it on each service connection and on a
     * LOADED broadcast, and onStop cancels whichever is current.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Stays -1 until onCreate fills it from ActivityIntents; it picks the app name used when a
     * share label would otherwise be empty.
     */
    int appTheme = -1;

    /**
     * Last error text shown in the track title; it is saved and restored so the message survives
     * recreation.
     */
    private String statusText;

    /**
     * Looked up lazily by showStatusText. It is cleared in onStop and after playTrackAt, so the
     * next use finds the view again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Found on first use by progressUpdater or the position broadcast, then reused.
     */
    private TextView currentTimeView;

    /**
     * True only for a fresh start that did not come from the notification. Whichever of the
     * service connection or refreshAdapter first sees both a playlist and a bound service consumes
     * it and sets it false, so track 0 autoplays at most once per launch.
     */
    private boolean firstLaunch;
    private boolean retainingInstance;
    /**
     * These two carry the chosen group and track index across the settings screen, the rationale
     * dialog and the system permission prompt; -1 in either means nothing is pending, and every
     * exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created on first use and reused: setRepeatMode puts new text into the same Toast each time
     * rather than making another.
     */
    private Toast toast = null;
    private int pendingFlags = -536870913;
    private int savedFlags = -536870913;
    /**
     * Each flag gates one row action: the first three enable the ringtone, notification and alarm
     * handlers, shareItemEnabled the per-track share entry and its handler, and shareActionEnabled
     * whether the toolbar share item is kept.
     */
    private boolean group1Enabled = false;
    private boolean group2Enabled = false;
    private boolean group3Enabled = false;
    private boolean shareItemEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Flipped after every blinker tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; onTrackInfoLoaded and the track-info listeners rely on this because task callbacks
     * can arrive from other threads.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index to autoplay, taken from the launch intent's "AutoPlayTrack" extra on a fresh
     * create only; -1 means none. It is consumed once, by the service connection or by
     * refreshAdapter.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Both service references come from the binder in the connection callbacks; cacheService is
     * set back to null in onStop after unbinding.
     */
    private AudioService service;
    private AudioCacheService cacheService;
    /**
     * A binding flag is set when bindService is called and a bound flag when the connection
     * arrives; checking both in onStart keeps a second bind from starting while the first is still
     * pending.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, onStop unregisters and clears it, so the null checks prevent registering
     * twice.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reconciles this screen's playlist with whatever the audio service is already playing as soon
     * as the service connects, then applies any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only hands back a reference, and get() can yield null; the check below
            // covers that case.
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && service != null) {
                Playlist playlistFromService = service.getPlaylist();
                // If the service holds no tracks, ours becomes its list with autoplay on. If it
                // already plays a list with the same identity, this screen adopts the service's
                // instance so the player and the rows share one object with its current index and
                // state; a different list is left playing untouched.
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    service.setPlaylist(playlist);
                    service.playerType = 2;
                    service.setAutoPlay(true);
                } else {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        service.playerType = 2;
                        service.setAutoPlay(true);
                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                }

                // The service state is known now, so the cache scan can mark the playing row and
                // clear stale playing marks.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // Autoplay is allowed when the service is stopped, or paused on some other list.
                // For example, reopening the screen while this same list is paused gives false, so
                // the paused episode is not restarted.
                boolean canAutoPlay = service.isStopped()
                        || (service.isPaused() && !playlist.isSamePlaylist(service.getPlaylist()));
                // An explicit track index from the launch intent wins over firstLaunch. Both are
                // cleared whether or not playback started, so a later reconnect does not autoplay
                // again.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    firstLaunch = false;
                } else if (firstLaunch) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    firstLaunch = false;
                }

            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
            // go-to-current-track item now that a service is present.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service field keeps its last instance until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared cache file, gives the adapter the cache listing so
     * rows can show download state, and starts a scan.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The shared file is selected first and this screen's own file is merged into it
            // second; onStart repeats the same pair while the service stays bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile(CACHE_FILE);

            // When the service already plays this list, autoplay is turned back on for it.
            if (service != null && playlist != null) {
                Playlist playlistFromService = service.getPlaylist();
                if (playlist.isSamePlaylist(playlistFromService)) {
                    service.setAutoPlay(true);
                }
            }

            // The adapter is null until refreshAdapter first runs; in that case refreshAdapter
            // passes cacheService itself when it creates the adapter.
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(cacheService);
            }

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // With the service gone, the rows lose their cache listing so they stop reading it.
            cacheStatus = null;
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((CacheListing) null);
            }
        }
    };

    /**
     * Each tick shows the time text if blinkState is set and hides it otherwise, then flips the
     * state, so the time flashes on and off.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service's play position into the seek bar and the time text, then reposts itself
     * after 1000 ms while the service is playing, so the updates stop when playback stops. A
     * position of -1 means the service has none, and the text then reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else { // position == -1
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the name "material".
        return mivorioHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen classes come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34461_activity_title);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs first, so the layout from setContentView() and the
        // toolbar exist before the lookups below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34461_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        //Set to fixed size if adapter cannot change size. If adapter can change size, don't
        //set it to fixed size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; the check keeps a value already set.
        if (appTheme == -1) {
            appTheme = ActivityIntents.getActivityId(this);
        }

        // Locals read from saved state; together with the field of the same name they decide how
        // old a saved playlist may be.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Every key read here is written in onSaveInstanceState; renaming one side without the
        // other silently loses that value.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the track-info load was still running when the activity was
            // destroyed.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored error is put straight back into the track title.
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The extra is read only when there is no saved state, so a rotation does not autoplay
            // the same track again.
            autoPlayTrackIndex = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // For example, a tap on the notification or a recreation after rotation both give false
        // here, so neither restarts playback.
        firstLaunch = savedInstanceState == null && !launchedFromNotification;

        // While the manager is not loading, this screen decides now how the list is built;
        // otherwise a load already under way will report back through the receiver registered in
        // onStart.
        if (!Podcast34461_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast34461_track_types,
                    R.array.Podcast34461_track_files);
            // An expandable list turns on the refresh menu item and asks the manager for the saved
            // copy, with a maximum age of 0 while track info is showing or loading and 86,400,000
            // ms (24*60*60*1000) otherwise.
            if (playlistExpandable) {
                needRefresh = true;
                boolean maxAgeMillis = this.showingTrackInfo || showingTrackInfo || gettingTrackInfo;
                loadPlaylist(maxAgeMillis ? 0 : 24*60*60*1000);
            } else {
                // Otherwise the list is built synchronously from the four resource arrays with the
                // same id that expandPlaylist uses, manual advance and repeat off, and shown at
                // once; no broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast34461/podcast_playlist_19";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Podcast34461_track_files,
                        R.array.Podcast34461_track_titles,
                        R.array.Podcast34461_track_descriptions,
                        R.array.Podcast34461_track_types);
                trackBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                trackBuilder.shuffleMode = getPlaybackMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast34461_Episode";
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // During a load that is already running, the expandable flag is recomputed only on a
            // fresh start; after recreation the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast34461_track_types,
                        R.array.Podcast34461_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is still expanding, the refresh spinner is shown, or deferred until
            // the menu exists.
            if (Podcast34461_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display can be null, in which case lastRotation stays -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds "podcast_event" from the lower-cased word and a suffix.
     */
    private static String analyticsEventName() { return "Podcast".toLowerCase() + "_event"; }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on each start, so a change made in
        // PodcastPreferences applies when the user returns.
        playbackMode = PodcastPreferences.readDefaultPlayMode(this);

        // The audio service is bound with the START action and player type 2; serviceBinding is
        // set first so a second onStart before the connection arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, with the application context, so it keeps
        // running after this screen unbinds; when it is still bound from before, only the cache
        // file merge is repeated.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile(CACHE_FILE);
        }

        // Receivers are registered on every start because onStop unregisters them. Each filter
        // lists exactly the actions its receiver's onReceive compares against, so an action added
        // there must also be added here.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react to a restart. The manager's status picks the step:
        // EXPANDED runs a fresh expand and SAVED reloads with the 24-hour maximum age; any other
        // status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast34461_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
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
        // The scroll position, player state and current track are written to preferences each time
        // the screen loses focus.
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist, cancels the cache scan, unbinds both services and unregisters
     * every receiver, so no service or broadcast reaches this screen while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager reports itself busy, since the manager's pending
            // load or expand produces the list.
            if (!Podcast34461_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Both binding flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter drops the cache listing before cacheService is cleared below.
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing((CacheListing) null);
        }
        // Called with whatever cacheService holds at this point, which is null if the service
        // never connected.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next use looks the view up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view; onCreate or onRestart shows it again if the manager
        // is still working.
        hideRefreshing();
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info load still running and drops the item and service references
        // before the base class tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The track-info fields written here are read back in onCreate under the same keys.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while the dialog is showing;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True when the track arrays need expanding by Podcast34461_PlaylistManager; it selects the
     * load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * The list shown by the adapter; it is replaced whole by manager broadcasts or by the
     * service's own instance on connection.
     */
    private Playlist playlist;

    private void expandPlaylist() {
        // Asks the playlist manager to build the list from the resource arrays and save it to
        // PLAYLIST_FILENAME. An empty playlist carrying the id and modes is placed in the
        // manager's static holder first, and the PLAYLIST_EXPANDED handler later reads the
        // finished list from that same holder.
        Intent expandIntent = new Intent("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast34461_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast34461/podcast_playlist_19";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast34461_Episode";
        Podcast34461_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34461_track_files);
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34461_track_titles);
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34461_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34461_track_types);
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is hidden again by the EXPANDED broadcast or by an ERROR_EXPANDING status.
        showRefreshing();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist and cache
     * listing, restores the saved scroll position, then applies a pending autoplay. Autoplay here
     * works like the service connection: an explicit index is played if the service is stopped or
     * paused on another list, otherwise track 0 on a first launch. Without a bound service nothing
     * is consumed, leaving it to the connection callback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PodcastAdapter adapter = new PodcastAdapter(this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast34461);
            recyclerView.setAdapter(adapter);
        } else {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheListing(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && service != null) {
            boolean match = false;
            if (autoPlayTrackIndex >= 0) {
                Playlist playlistFromService = service.getPlaylist();
                match = playlist.isSamePlaylist(playlistFromService);
                if (service.isStopped() || (service.isPaused() && !match)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Not a first launch and no explicit index: nothing to start, and firstLaunch is
                // left as it is.
                if (!firstLaunch) {
                    return;
                }
                Playlist playlistFromService = service.getPlaylist();
                match = playlist.isSamePlaylist(playlistFromService);
                if (service.isStopped() || (service.isPaused() && !match)) {
                    playTrackAt(0);
                }
            }
            firstLaunch = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index does not refer to a row, so the tap is ignored.
        if (index < 0) {
            return;
        }

        // The episode screen receives only the index; the playlist itself travels through the
        // manager's static holder. The launch goes through AdManager, which may show an
        // interstitial before the ActivityLauncher starts it.
        Intent intent = new Intent(this, Podcast34461_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast34461_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher starter = new ActivityLauncher(this, intent);
        AdManager.showInterstitial(this, starter);
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at that index and a service is
     * bound, pushes this playlist to the service and sends a play intent. A position saved by the
     * cache service, 0 or more, rides along as the seek target, so a half-heard episode resumes
     * there. If the service was not bound yet, the same intent is used to bind it.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so the index must be a row position in the adapter's
        // list.
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.playerType = 2;
            service.setAutoPlay(true);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the playlist, and commits its enum name
     * synchronously under REPEAT_MODE in a shared preferences file. A toast appears only when a
     * non-empty message is passed; the options-menu entries pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app835458.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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

    /**
     * Gives the shuffle mode that every playlist built or loaded here receives; as written it
     * starts from SEQUENTIAL and returns that value.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads the row saved by saveScrollPosition, defaulting to the top row 0.
            int scrollPos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current track are stored beside the scroll
                        // row.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Non-null only while the inflated menu keeps the refresh item; showRefreshing and
     * hideRefreshing work through it.
     */
    private MenuItem refreshMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when shareActionEnabled is set,
        // and removed otherwise.
        if (shareActionEnabled) {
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

        // The refresh item stays only when the list can be refreshed; a spinner requested before
        // the menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service plays this same list and the list
        // has a current index other than -1.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null && service != null) {
                boolean match = playlist.isSamePlaylist(service.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoItem.setVisible(match && index != -1);
            } else {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The shuffle entries leave handled false, so they fall through to the base class.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track, as a row tap does but
            // without the interstitial; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && service != null) {
                    boolean match = playlist.isSamePlaylist(service.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (match && index != -1) {
                        Intent intent = new Intent(this, Podcast34461_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast34461_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);

                        handled = true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // the same row.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast34461");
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

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            // Builds share text: while the service has a prepared track, the listening_to string
            // formatted with the now-playing text, unless that text is the no_track string,
            // followed by a space and the item's URI. For example, now-playing "Episode 5" gives
            // the formatted "Episode 5" text, then " " and the URI. Without a prepared track the
            // playlist's current item is used; an empty result falls back to the app name.
            case R.id.share:
                String label = "";
                if (service != null && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = service.getCurrentItem();
                    if (item2 != null) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        label = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, ActivityIntents.getAppName(this, appTheme));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
        }

        // Unhandled items, the shuffle entries among them, go to the base class.
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True when a bound service plays a list with this playlist's identity; prev, next and the
     * audio service receiver use it to decide whether the service or this screen handles things.
     */
    private boolean isPlayingPlaylist() {
        if (service != null && playlist != null) {
            Playlist playlistFromService = service.getPlaylist();
            if (playlist.isSamePlaylist(playlistFromService)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the row menu with the action as group id and the track index as item id, which
     * onContextItemSelected decodes. With no cache service connected, only the header and the
     * share entry can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean canPlay = false;
            boolean canPause = false;
            boolean canStop = false;

            if (cacheService != null) {
                boolean match = false;
                CacheItem.CacheState state;
                // First branch: the item plays without downloading, because it is null, not
                // remote, local, or already in the cache.
                if (item == null || !item.isRemote() || item.isLocal() || cacheService.hasEntry(item.uri)) {
                    if (service != null) {
                        Playlist playlistFromService = service.getPlaylist();
                        if (playlist.isSamePlaylist(playlistFromService)) {
                            match = true;
                        }
                    }
                    // canPlay means this row is the service's current track in this same list.
                    canPlay = match && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is already the one playing.
                    if (!canPlay || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (canPlay) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (service != null) {
                            if (service.getCurrentPosition() > 0) {
                                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // For a row that is not current, rewind appears when the cache holds a
                        // saved position above 0.
                        int seekPosition = cacheService.getProgress(item.uri);
                        if (seekPosition > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null) {
                        if (cacheService.hasEntry(item.uri)) {
                            menu.add(19, index, 0, R.string.audio_context_menu_delete);
                        }
                    }
                } else {
                    // Second branch, a remote item that is not cached: download entries appear
                    // only when downloads are enabled and the item is not queued, downloading,
                    // downloaded or playing; download-and-play is also hidden while it streams.
                    if (downloadsEnabled) {
                        boolean downloadable = false;
                        if (cacheService != null) {
                            state = cacheService.getStatus(item.uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
                                downloadable = false;
                            } else {
                                downloadable = true;
                            }
                        }
                        if (downloadable) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the item is downloading.
                    boolean cancellable = false;
                    if (cacheService != null) {
                        state = cacheService.getStatus(item.uri);
                        if (state == CacheItem.CacheState.DOWNLOADING) {
                            cancellable = true;
                        }
                    }
                    if (cancellable) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = false;
                    if (cacheService != null) {
                        state = cacheService.getStatus(item.uri);
                        if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
                            streamable = false;
                        } else {
                            streamable = true;
                        }
                    }
                    if (streamable) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    if (service != null) {
                        Playlist playlistFromService = service.getPlaylist();
                        if (playlist.isSamePlaylist(playlistFromService)) {
                            match = true;
                        }
                    }
                    // Pause needs this row to be current and playing; stop needs it current and
                    // playing or paused. Rewind uses the live position when stop is shown and the
                    // saved cache position otherwise.
                    canPlay = match && playlist.isCurrentIndex(index);
                    if (canPlay) {
                        canPause = service.isPlaying();
                    }
                    if (canPause) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    canStop = canPlay && (service.isPlaying() || service.isPaused());
                    if (canStop) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (service != null) {
                            if (service.getCurrentPosition() > 0) {
                                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        int seekPosition = cacheService.getProgress(item.uri);
                        if (seekPosition > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }

            if (shareItemEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 marks an item that this menu did not add, so the
        // base class takes it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        Intent intent;
        switch (item.getGroupId()) {
            // Each sound type first needs permission to write system settings; without it the
            // settings screen is requested and this handler stops, and onActivityResult resumes
            // with the storage permission step.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (group1Enabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, index);
                        break;
                    }
                    requestRingtonePermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (group2Enabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                        break;
                    }
                    requestRingtonePermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (group3Enabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, index);
                        break;
                    }
                    requestRingtonePermission(CONTEXT_MENU_GROUP_ALARM, index);
                }
                break;

            case CONTEXT_MENU_GROUP_TRACK_INFO:
                individualTrack(index);
                break;

            // Shares one track's label, built by buildTrackLabel, with the app name as fallback; a
            // missing playlist or item gives a toast instead.
            case 4:
                if (shareItemEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String label = buildTrackLabel(playlistItem);
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, ActivityIntents.getAppName(this, appTheme));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play, for remote items that are not live streams. RequestCodes.next()
            // gives every pending play intent its own request code so none replaces another. A
            // bound cache service starts the download directly; otherwise a DOWNLOAD intent
            // carries the same URI, autoplay flag and pending intent.
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                        int notifyID = RequestCodes.next();

                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, playlistItem.title, notifyID);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast34461");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without playing, same item rules; the intent route sets autoplay false.
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(playlistItem.uri, false);
                        } else {
                            intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service, since no intent route exists for it here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;

            // Stream and play both start the track through playTrackAt and count a play event.
            case 14:
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast34461");
                break;

            case 15:
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast34461");
                break;

            // Pause only acts when the service plays this same list at this row, the same test the
            // menu used to offer it.
            case 16:
                if (service != null && playlist != null) {
                    boolean playingSameFile = false;
                    Playlist playlistFromService = service.getPlaylist();
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playingSameFile = true;
                    }
                    if (playingSameFile && playlist.isCurrentIndex(index)) {
                        service.playerType = 2;
                        service.setAutoPlay(true);
                        startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    }
                }
                break;

            case 17:
                if (service != null && playlist != null) {
                    boolean playingSameFile = false;
                    Playlist playlistFromService = service.getPlaylist();
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playingSameFile = true;
                    }
                    if (playingSameFile && playlist.isCurrentIndex(index)) {
                        service.playerType = 2;
                        service.setAutoPlay(true);
                        startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    }
                }
                break;

            // Rewind: the current row is seeked to 0 in the player and its saved position reset;
            // any other row only has its saved position reset. The rows are then redrawn to show
            // the new position.
            case 18:
                if (service != null && playlist != null) {
                    boolean playingSameFile = false;
                    Playlist playlistFromService = service.getPlaylist();
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playingSameFile = true;
                    }
                    boolean positionChanged = false;
                    if (playingSameFile && playlist.isCurrentIndex(index)) {
                        service.playerType = 2;
                        service.setAutoPlay(true);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        positionChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes to the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(playlistItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return handled;
    }

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int notifyID) {
        // The request code keeps pending intents apart: with flags 0, asking again with the same
        // code and an intent that is equal apart from extras returns the existing PendingIntent
        // and its old extras.
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, notifyID, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
     * playlist id, the manager's action prefix and an optional title. It also nests a pending
     * intent that loads PLAYLIST_FILENAME through the manager, so the service can rebuild the list
     * when this screen is gone.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX", Podcast34461_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", title);
        }
        Intent loadPlaylistIntent = Podcast34461_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return intent;
    }

    private void requestRingtonePermission(int requestCode, int index) {
        // The pending pair is stored first, because the permission result and the dialog buttons
        // only know the request code.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        // Without storage permission, a rationale dialog is shown first when the system asks for
        // one; its OK requests permission with the stored code, and cancel or back clear the
        // pending pair. Otherwise permission is requested directly and onRequestPermissionsResult
        // finishes the job.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast34461.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the group maps straight to its RingtoneManager type
            // and the pending pair is cleared.
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The system reports only the request code, so the track index comes from
        // pendingRingtoneType; an empty result array means the request was cancelled. The pending
        // pair is cleared afterwards for every code, including those passed to the base class.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void requestWriteSettings(int requestCode, int index) {
        // Stores the pending pair, then asks the user to allow writing system settings. OK opens
        // the system screen for this package with request code 50, and onActivityResult picks up
        // from there.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    private boolean canWriteSettings() {
        // Writing settings needs a runtime grant from API 23 on; below that it is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Kept for saving: onSaveInstanceState reads the dialog's scroll offset from this view.
     */
    private View trackInfoView;
    /**
     * The track-info fields hold the dialog's content, so onPrepareDialog can refill it and the
     * state bundle can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info is being loaded; set before showDialog(3) and cleared when loading finishes,
     * fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running load, which cancelling the progress dialog or onDestroy stops.
     */
    LoadTask currentTask;
    /**
     * isNewHtml rejects an item whose URI equals this value, so no metadata fetch starts for it;
     * it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Records the item and shows progress dialog 3; onPrepareDialog then picks a loader for that
     * item.
     */
    private void individualTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                pendingItem = item;
                showDialog(3);
            }
        }
    }

    /**
     * This may be called from a task thread, so the UI work is posted to uiHandler. currentTask
     * and pendingItem are cleared first, so the progress cancel listener cannot cancel a task that
     * has finished. The file's tags, null for a stream, give artist, album and year.
     */
    private void onTrackInfoLoaded(final AudioItem item, final DownloadResult metadata, final TrackInfo tags) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Empty metadata means a file, failure, cancellation or a known-bad URL. The
                    // title is the item's own and the stream-status section stays hidden.
                    if (metadata == null || metadata == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With metadata, the song title follows the item title after a blank line:
                        // item "Morning Show" and song "Track A" give "Morning Show", an empty
                        // line, then "Track A". The stream-status text lists online or offline
                        // (non-zero serverStatus means online), listeners, peak, maximum and
                        // bitrate, one per line.
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Null tags, as for streams, give empty strings, and onPrepareDialog then
                    // hides those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;

                    // New content starts scrolled to the top; showDialog(2) triggers
                    // onPrepareDialog to fill the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI passes.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // the scroll offset. Both OK and cancel clear showingTrackInfo, so a closed dialog
                // is not restored as open.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;

            case 3:
                // Cancelling stops the running task and clears its state; removeDialog discards
                // the managed dialog so the next showDialog(3) builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the five sections shows its heading, divider line and text only when its
                // text is non-empty; an empty title falls back to the track_has_no_title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling at once could be clamped against the old content
                                // height.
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
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3: {
                // Picks the loader for the pending item: live streams fetch stream metadata
                // through DownloadCallbacks unless the URI is known-bad, assets are read by
                // AssetInfoTask from an opened file descriptor, and anything else goes to
                // RemoteInfoTask. Each path ends in onTrackInfoLoaded or in removing dialog 3.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            DownloadCallbacks.DownloadListener listener = new DownloadCallbacks.DownloadListener() {

                                @Override
                                public void onMetadata(DownloadResult result) {
                                    // A null result becomes the empty result, so onTrackInfoLoaded
                                    // takes its title-only branch.
                                    DownloadResult metadata = DownloadResult.empty();
                                    if (result != null) {
                                        metadata = result;
                                    }
                                    onTrackInfoLoaded(item, metadata, null);
                                }

                                public void onCanceled(AudioItem loadedItem) {
                                    onTrackInfoLoaded(item, DownloadResult.empty(), null);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    onTrackInfoLoaded(item, DownloadResult.empty(), null);
                                }
                            };

                            DownloadCallbacks task = new DownloadCallbacks(listener);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A known-bad stream URI skips the fetch and shows the item's own
                            // title at once.
                            onTrackInfoLoaded(item, DownloadResult.empty(), null);
                        }
                        break;
                    }

                    // For files, the listener passes empty metadata plus the tag info; cancel and
                    // error only close the progress dialog.
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            DownloadResult metadata = DownloadResult.empty();
                            onTrackInfoLoaded(item, metadata, info);
                        }

                        public void onCanceled(AudioItem loadedItem) {
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        public void onError(AudioItem loadedItem, String errorMessage) {
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            // For example, folder "ep" and URI "one.mp3" open "ep/one.mp3"; a null
                            // or empty folder opens "one.mp3".
                            String url = item.uri;
                            String folder = playlist.folder;
                            // assets of the playlist live in its folder, if it has one
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e1) {
                            // A failure to open the asset clears the load state and closes the
                            // progress dialog on the UI thread.
                            e1.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    currentTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. The result code is not consulted;
        // canWriteSettings is checked again directly, and if allowed the stored request moves on
        // to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
        // without phone service, gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int index, int type) {
        // Checks in order: storage mounted, a playlist present, a valid index, not a live stream,
        // and for the ringtone type a phone radio. Each failure shows its own toast. The item, the
        // playlist folder and the type then go to SetRingtoneService, which reports back by
        // broadcast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getRingtoneTypeLabel(int type) {
        // Only the three RingtoneManager types used here have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; storage mounted read-only is treated as unavailable.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * Builds "title (artist, album, date) URI" with only the parts that exist, then formats it
     * with listening_to. For example, title "Ep 1" with artist "Host" and no album or date gives
     * "Ep 1 (Host) " followed by the URI. Without a title the URI alone is used, and the result
     * always passes through listening_to, even for an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's locale.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasYear) {
                                title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                label = title + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Play sends the service this playlist and a play intent for the list's current index,
            // or 0 when there is no playlist.
            case R.id.play:
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.playerType = 2;
                    Intent intent = new Intent(service.getPlayAction(), null, Podcast34461.this, service.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast34461");
                }
                break;

            case R.id.pause:
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, Podcast34461.this, service.getClass()));
                }
                break;

            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, Podcast34461.this, service.getClass()));
                }
                break;

            // When the service plays this list it moves tracks itself; otherwise only the
            // playlist's cursor moves and the rows are redrawn.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(service.getPreviousAction(), null, Podcast34461.this, service.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(service.getNextAction(), null, Podcast34461.this, service.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffle_mode;
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                break;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step; a missing playlist or mode counts as OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat_mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat_mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu item is kept; true for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Expands the refresh item's action view as the busy indicator; with no menu yet, the request
     * is remembered instead.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand from resources instead.
        Intent loadIntent = new Intent("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.action.LOAD", null, this, Podcast34461_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // The list travels through the manager's static holder rather than the intent.
        Intent saveIntent = new Intent("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.action.SAVE", null, this, Podcast34461_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast34461_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service plays nothing, the new list is set directly. prepareComparison is called
        // before matches. When the service's list does not match the old playlist object but has
        // the same identity as the new one, the playing item is found again: the service's index
        // is kept if it still points at that item, otherwise the item is searched by value, then
        // by URI. For example, the service at index 3 playing an episode now at index 5 gives
        // index 5. A list with a different identity is left untouched.
        if (service != null && newPlaylist != null) {
            Playlist playlistFromService = service.getPlaylist();
            if (playlistFromService != null) {
                Playlist.prepareComparison();
                if (!playlistFromService.matches(playlist)) {
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playlistFromService.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlistFromService.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show the right state.
                newPlaylist.state = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.playerType = 2;
        }
    }

    private CacheListing cacheStatus;

    /**
     * Checks cache entries against files on disk and against the player on a background thread,
     * returning true when any entry changed so onPostExecute redraws the rows. It reads the
     * playlist and service fields of the activity from that thread.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateExistingFlag = false;
            // A local copy keeps one instance for the whole run even if onStop clears the field
            // meanwhile.
            final AudioCacheService cacheService = Podcast34461.this.cacheService;
            if (playlist != null && cacheService != null) {
                // With keepDownloads off, no file counts as existing, so cached entries lose their
                // flag and DOWNLOADED ones fall back to NONE.
                boolean cacheEnabled = CacheSettings.keepDownloads();
                boolean downloadsEnabled = CacheSettings.isAutoDownloadEnabled();
                if (service != null) {
                    Playlist playlistFromService = service.getPlaylist();
                    boolean playingSameList = playlist.isSamePlaylist(playlistFromService);
                    // When the service plays another list, an empty item stands in as the current
                    // one.
                    AudioItem currentItem = playingSameList ? service.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks for cancellation on every item, so a cancel from onStop ends
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (cacheService.containsItem(url)) {
                                CacheItem cpi = cacheService.getItem(url);
                                // An entry flagged cached whose file is gone loses the flag; an
                                // unflagged DOWNLOADED entry gains the flag if its file exists, or
                                // drops to NONE if not.
                                if (cpi.cached) {
                                    boolean exists = false;
                                    if (cacheEnabled && cacheService != null) {
                                        if (cpi.fileName != null && cpi.fileName.length() > 0) {
                                            File file = new File(cacheService.getFilePath(cpi.fileName));
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        cacheService.setEntryFlag(url, false);
                                        updateExistingFlag = true;
                                    }
                                } else {
                                    if (cpi.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (cacheEnabled && cacheService != null) {
                                            if (cpi.fileName != null && cpi.fileName.length() > 0) {
                                                File file = new File(cacheService.getFilePath(cpi.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                        if (exists) {
                                            cacheService.setEntryFlag(url, true);
                                        } else {
                                            cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updateExistingFlag = true;
                                    }
                                }
                                CacheItem.CacheState state = cpi.state;
                                // Queued entries start downloading when auto-download is on, for
                                // remote items that are not live streams.
                                if (downloadsEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track is stale and becomes STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playingSameList || !currentTrack) {
                                            cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            updateExistingFlag = true;
                                        }
                                    }
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while it
                            // plays, PAUSED while paused; a stopped service leaves the entry as it
                            // is.
                            if (playingSameList && currentTrack) {
                                CacheItem.CacheState stateToBe = null;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        stateToBe = CacheItem.CacheState.STREAMING;
                                    } else {
                                        stateToBe = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (service.isPaused()) {
                                    stateToBe = CacheItem.CacheState.PAUSED;
                                }
                                if (stateToBe != null) {
                                    cacheService.setStatus(url, stateToBe);
                                    updateExistingFlag = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.containsItem(url)) {
                                CacheItem cpi = cacheService.getItem(url);
                                if (cpi.cached) {
                                    boolean exists = false;
                                    if (cacheEnabled && cacheService != null) {
                                        if (cpi.fileName != null && cpi.fileName.length() > 0) {
                                            File file = new File(cacheService.getFilePath(cpi.fileName));
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        cacheService.setEntryFlag(url, false);
                                        updateExistingFlag = true;
                                    }
                                } else {
                                    if (cpi.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (cacheEnabled && cacheService != null) {
                                            if (cpi.fileName != null && cpi.fileName.length() > 0) {
                                                File file = new File(cacheService.getFilePath(cpi.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                        if (exists) {
                                            cacheService.setEntryFlag(url, true);
                                        } else {
                                            cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updateExistingFlag = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updateExistingFlag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the scan changed something and was not cancelled.
            if (!isCancelled() && result != null && result.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * STATUS_CHANGE redraws the rows; DELETED toasts when the URI belongs to this playlist; LOADED
     * for either cache file starts a new scan and redraws; ERROR toasts a non-empty message;
     * CANCELLED needs no handling.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }

            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int position = -1;
                    if (playlist != null) {
                        position = playlist.indexOfUri(fromUri);
                    }
                    if (position != -1) {
                        Toast.makeText(Podcast34461.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals(CACHE_FILE)) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Pass.

            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast34461.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and time text, and ERROR puts the message into the
     * track title through showStatusText, which also saves it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isRunningPlaylist = isPlayingPlaylist();
            if (!isRunningPlaylist) {
                return;
            }
            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                int typeCode = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }

            } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Pass.

            } else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
                // Pass.

            } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatusText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Pass.

            } else if ("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action)) {
                // Pass.
            }
        }

    }

    /**
     * LOADED and EXPANDED adopt the list from the manager's static holder with repeat off and the
     * default shuffle mode, sync it to the service and rebuild the rows; LOADED also saves it
     * back. NOT_LOADED falls back to expanding, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSameList = false;
                // Computed before the playlist field is replaced, so it compares against the old
                // list; a service with no playlist also counts as playing the same list.
                playingSameList = service != null && ((service.getPlaylist() == null) || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist currentPlaylist = Podcast34461_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingSameList) {
                        service.setPlaylist(playlist);
                        service.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshing();

            } else if ("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingSameList = false;
                playingSameList = service != null && ((service.getPlaylist() == null) || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist currentPlaylist = Podcast34461_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (playingSameList) {
                        service.setPlaylist(playlist);
                        service.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Pass.

            } else if ("com.mivorio.dev711371.app835458.Podcast34461.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant; any other string
                    // throws IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Last toolbar colour from the swatch callback; -1 is ignored, keeping the previous value.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int color, int index) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    private void showStatusText(String message) {
        // The message is kept for saving, then written into the track title view, which is found
        // on first use.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
