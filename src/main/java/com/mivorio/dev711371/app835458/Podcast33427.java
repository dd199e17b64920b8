/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService keeps downloaded files and
 * stored positions. The playlist is either built from bundled resource arrays or, when expandable,
 * loaded, expanded and saved by Podcast33427_PlaylistManager, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers four
 * local receivers, and onStop saves the playlist, cancels background work, unbinds and unregisters
 * them, so each start is paired with a stop. Whenever the playlist or a service changes,
 * CacheStatusTask reconciles each track's cache state in the background and redraws the list.
 * Context menu entries carry the track index as item id and an AUDIO_GROUP_* value as group;
 * ringtone actions pass through write-settings and storage permission steps, with the pending
 * action held in two fields.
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
 * Adapter callbacks arrive through the implemented interfaces: a row tap calls onItemClick and a
 * long press calls onCreateItemContextMenu, while onClick handles the player control views by id;
 * a track index is the shared key into playlist throughout.
 */
public class Podcast33427 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PodcastAdapter.AdapterClickListener, PodcastAdapter.AdapterContextListener {

    /**
     * Context menu group ids; onContextItemSelected switches on the group and reads the track
     * index from the item id. The three ringtone values double as permission request codes, so
     * onRequestPermissionsResult maps a request code straight back to the ringtone type that asked
     * for it.
     */
    private static final int AUDIO_GROUP_RINGTONE = 1;
    private static final int AUDIO_GROUP_RINGTONE_SMS = 2;
    private static final int AUDIO_GROUP_RINGTONE_ALARM = 3;
    private static final int AUDIO_GROUP_SHARE = 4;
    private static final int AUDIO_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_GROUP_PLAY_DOWNLOADED = 11;
    private static final int AUDIO_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_GROUP_STREAM = 14;
    private static final int AUDIO_GROUP_LISTEN = 15;
    private static final int AUDIO_GROUP_PAUSE = 16;
    private static final int AUDIO_GROUP_STOP = 17;
    private static final int AUDIO_GROUP_REWIND = 18;
    private static final int AUDIO_GROUP_DELETE = 19;

    /**
     * Receivers registered here only get broadcasts sent through LocalBroadcastManager inside this
     * process; every registration made in onStart is undone in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Works with layoutManager: restoreListPosition scrolls through it and savePlaylistState reads
     * the first fully visible row from it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, set only while needRefreshAction holds; it is null
     * before the menu is built, which is why startRefreshProgress defers through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;

    private int toolbarColor;

    /**
     * Latest cache reconciliation task; startCacheStatusTask overwrites this reference each time
     * and onStop cancels whichever task it holds.
     */
    private Podcast33427.CacheStatusTask cacheTask;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service, set in audioCacheConnection and nulled in onStop after unbinding, so
     * code here may see null and checks for it.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean audioCacheBound;
    /**
     * Set as soon as onStart issues startService and bindService for the cache, so a second
     * onStart before the connection arrives does not bind again; cleared in onStop.
     */
    private boolean audioCacheStarted;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Registered in onStart and unregistered in onStop like the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /** Whether the download actions are offered in the context menu. */
    private static boolean downloadEnabled;

    /**
     * Resolved once in onCreate through ActivityIntents.getActivityId while still -1, then used to
     * fetch the app name for share text when no track text is available.
     */
    int appLabel = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * AUDIO_GROUP_* value of the ringtone action waiting for a permission, or -1 for none. It is
     * set together with pendingTrackIndex and both return to -1 after a grant, denial, cancel or
     * completed action.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist index of the track the pending ringtone action applies to, or -1. It lives only in
     * memory and is not written to the instance state.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart, so a change made in the preferences screen
     * is picked up when the user returns.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created lazily by setRepeatMode and reused, so each repeat-mode message replaces the text of
     * the same toast instead of building a new one.
     */
    private Toast toast = null;

    private int sentinelValue1 = -536870913;

    private int sentinelValue2 = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set when bindService is
     * called and, with serviceBound, reset in onStop, so onStart does not issue a second bind
     * while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each gates one ringtone group in onContextItemSelected; all three start false, and while
     * false the selected ringtone action does nothing.
     */
    private boolean contextGroup1Enabled = false;
    private boolean contextGroup2Enabled = false;
    private boolean contextGroup3Enabled = false;

    /**
     * shareMenuEnabled adds and handles the per-track share entry in the context menu;
     * shareOptionVisible decides whether onCreateOptionsMenu keeps the toolbar share action.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Playlist shown in the list. It may be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's loaded or expanded playlist; for an
     * expandable playlist it stays null until the manager reports back, so its users check for
     * null.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListing currentCache;

    /**
     * Progress bar for the current track; progressUpdater and POSITION_CHANGED write to it only
     * while it is set, and onStop sets it to null.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setTimeText and toggled between visible and invisible by blinker.
     */
    private TextView currentTimeView;

    /**
     * Found lazily by setStatusText; playTrack and onStop drop the reference so the next call
     * looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is open. It is saved with the instance state, and in
     * onCreate it makes the playlist load request pass a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the track info text; written in onSaveInstanceState, applied after
     * layout in onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are filled by updateTrackInfo and saved and restored with the instance
     * state; in onPrepareDialog a null or empty value hides its section of the dialog, except the
     * title, which falls back to a no-title string.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
     * so onCreate can tell a fetch was under way, and it is cleared once the info is shown, the
     * asset cannot be opened or the dialog is cancelled.
     */
    AudioItem pendingAudioItem;

    /**
     * Running info fetch started from onPrepareDialog; cancelled in onDestroy and when the
     * progress dialog is cancelled, and cleared by showTrackInfo when it reports back.
     */
    LoadTask currentTask;

    /**
     * Compared by isNewPageHtml with a live stream's URI; when they differ the stream metadata is
     * fetched again. Saved and restored with the instance state.
     */
    volatile String lastPageHtml;

    /**
     * Last text given to setStatusText, kept so onCreate can put it back after recreation.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a playlist the manager must load or expand. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected or bindAdapter first runs with both a playlist and a service consumes it,
     * so autoplay starts at most once per launch.
     */
    private boolean shouldAutoPlay;

    /** True while this {@link com.mivorio.dev711371.app835458.Podcast33427} might be stopping only to be restarted immediately. */
    private boolean retainingInstance;

    /** Track to start automatically when attached to the audio service. */
    private int autoPlayTrack = -1;

    /** True to show refresh progress indicator when creating the menu. */
    private boolean startProgressWhenReady;

    /** True when the options menu should contain the refresh action. */
    private boolean needRefreshAction;

    /**
     * Checks whether the audio service is playing this activity's playlist.
     * @return True if the service playlist is ours, false otherwise.
     */
    private boolean isPlayingPlaylist() {
        // Returns false while the service is not connected or the playlist not loaded, so
        // AudioServiceReceiver drops every broadcast in that window and previous/next act on the
        // local playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Obtained from the binder in audioServiceConnection; null before the first connection and
     * after onDestroy. onServiceDisconnected only clears serviceBound, so this reference is kept
     * across a disconnect.
     */
    private AudioService audioService;

    /**
     * On connection the activity and the service settle on one playlist, the cache status is
     * refreshed and any pending autoplay runs; the menu is rebuilt in every case so items that
     * depend on the service can appear.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference; the cast expects the binder
            // of AudioService, the class named in the bind intents of onStart and playTrack.
            Podcast33427.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Nothing is exchanged until a playlist exists; an expandable playlist that arrives
            // later reaches the service through PlaylistManagerReceiver and applyLoadedPlaylist
            // instead.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // An idle service, with no playlist or an empty one, takes ours. If the
                    // service holds a different playlist, nothing is handed over here and that
                    // playlist stays in place.
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        //no playlist active, send ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                    } else {
                        //playlist was active, see if they match.
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            //playlists matched, so reuse theirs.
                            playlist = audioPlaylist;
                            // Our field now points at the service's instance, so the current index
                            // and state read here are the service's own; the adapter is switched
                            // to the same instance.
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    // Cache states such as PLAYING or PAUSED depend on the service, so they are
                    // reconciled again now that it is known.
                    startCacheStatusTask();
                    // Worked cases: service stopped gives true; paused on another playlist gives
                    // true; paused on this playlist gives false, so a paused episode is not
                    // restarted; playing anything gives false.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // An explicit AutoPlayTrack from the launching intent wins over the generic
                    // autoplay of track 0; both flags are cleared even when canAutoPlay is false,
                    // so a later reconnect does not start playback.
                    if (Podcast33427.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Podcast33427.this.playTrack(Podcast33427.this.autoPlayTrack);
                        }
                        Podcast33427.this.autoPlayTrack = -1;
                        Podcast33427.this.shouldAutoPlay = false;
                    } else if (Podcast33427.this.shouldAutoPlay) {
                        if (canAutoPlay) {
                            Podcast33427.this.playTrack(0);
                        }
                        Podcast33427.this.shouldAutoPlay = false;
                    }
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at its cache files, attached to the adapter, and
     * the cache status task is run.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Podcast33427.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // Same two calls as the already-bound branch of onStart: the shared file is made
            // current first, then this activity's file goes to mergeCacheFile. A LOADED broadcast
            // for either name reruns the cache status task.
            Podcast33427.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast33427.this.audioCacheService.mergeCacheFile("Podcast33427_cache.dat");

            // Only when the service is already on our playlist is it told to autoplay again.
            if (audioService != null) {
                if (playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        audioService.setAutoPlay(true);
                    }
                }
            }
            // bindAdapter may have built the adapter while this service was still null, so the
            // listing is attached here once it exists.
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(Podcast33427.this.audioCacheService);
            }
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The adapter's listing is cleared so rows stop reading download state from the lost
            // service.
            audioCacheBound = false;
            currentCache = null;
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(null);
            }
        }
    };

    /**
     * blinker flips this on every run: starting from false, the first run hides currentTimeView
     * and sets it true, the second shows the view again, and so on.
     */
    private boolean blinkState = false;

    /**
     * Timer for blinking the current time text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setTimeText has found the time view.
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

    /** Handler used to ensure updates are performed on the main thread. */
    private final Handler handler = new Handler();

    /**
     * Handle updating the seek bar if present.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater returns quietly when the service or the seek bar is missing; it
            // reschedules itself only at the end of a full run.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 shows "0:00"; any other value is formatted by
            // TimeFormatter.formatMillis for the time text and written to the seek bar as is.
            final int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setTimeText(TimeFormatter.formatMillis(pos));
            } else {
                seekBar.setProgress(pos);
                setTimeText("0:00");
            }
            // Reposting through seekBar every 1000 ms only while playing means a pause or stop
            // ends the loop after one last update.
            if (audioService.isPlaying()) {
                //if still playing wait another second.
                seekBar.postDelayed(Podcast33427.this.progressUpdater, 1000L);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager.getInstance returns the one manager of the process; onStart
        // registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33427_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field for restoreListPosition and savePlaylistState.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the saved state shows a track info fetch was under way; used with
        // showingTrackInfo below to choose the maximum age for the playlist load.
        boolean pendingTrackInfo = false;

        // Kept when already set, so only the first onCreate of an instance looks up the id.
        if (appLabel == -1) {
            appLabel = ActivityIntents.getActivityId(this);
        }

        // Restores what onSaveInstanceState wrote; the refresh flags are back here, before
        // onCreateOptionsMenu reads them.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key yields 0, the top of the text, since onSaveInstanceState writes this
            // value only while the dialog is open.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text straight back into the track title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The intent's AutoPlayTrack is honoured only on a fresh create; after recreation it
            // is -1, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh launch that did not come from the notification.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // While the manager is still loading or expanding, the playlist arrives later through
        // PlaylistManagerReceiver, so no playlist is built here.
        if (Podcast33427_PlaylistManager.isLoadingOrExpanding(this)) {
            // Use previously loaded playlist
            if (savedInstanceState == null) {
                // Only on a fresh launch are the flags recomputed from the resource arrays; on
                // recreation the values restored from the bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33427_track_types, R.array.Podcast33427_track_files);
            }
            // Progress is shown during an expansion; if the menu is not built yet,
            // startRefreshProgress defers it to onCreateOptionsMenu.
            if (Podcast33427_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // No previous playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33427_track_types, R.array.Podcast33427_track_files);
            // The refresh action is offered only for expandable playlists.
            if (playlistExpandable) {
                // Expandable playlist, ask the playlist manager to load it.
                needRefreshAction = true;
                //Prevent automatic loading during display of track-info
                boolean loadPlaylist = !pendingTrackInfo && !showingTrackInfo;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the maximum age; 0 is
                // passed instead while track info is being fetched or shown. The manager answers
                // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
                // expandPlaylist.
                loadPlaylist(loadPlaylist ? 86400000L : 0L);
            } else {
                // Use playlist bundled in the app
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast33427/podcast_playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast33427_track_files, R.array.Podcast33427_track_titles, R.array.Podcast33427_track_descriptions, R.array.Podcast33427_track_types);
                // Manual advance and repeat off; the owner class names the episode activity.
                trackBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast33427_Episode";
                playlist = trackBuilder.build();
                // bindAdapter attaches the list at once; if the service is not connected yet,
                // onServiceConnected performs the autoplay instead.
                bindAdapter();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // First ad load; onDelayedAdLoad loads into the same container again.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /** Display rotation at the time this activity was created. */
    private int displayRotation = -1;


    /**
     * Builds "podcast_event" from the lowercased type name.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Sets up what onStop tears down: both service bindings and four local receivers, each guarded
     * so a repeated call does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.readDefaultPlayMode(this);

        // Skips binding when already bound or a bind is pending; serviceBinding is cleared again
        // only in onStop.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // The START action and player type extra travel with the bind intent;
                // BIND_AUTO_CREATE creates the service if it is not running.
                Intent audioServiceIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this, AudioService.class);
                audioServiceIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is both started and bound; a started service keeps running until it is
        // stopped, so unbinding in onStop does not by itself end it. When already bound, it is
        // only pointed at the two cache files again.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            // The intent is built on the application context; the same intent serves both
            // startService and bindService.
            Intent audioCacheIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheIntent);
            bindService(audioCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (audioCacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.mergeCacheFile("Podcast33427_cache.dat");
                }
            }
        }

        // A receiver is created and registered only when its field is null; onStop nulls the field
        // after unregistering, so each start/stop pair registers and removes it once.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
            // Each filter also lists CATEGORY_DEFAULT; a broadcast matches when all of its own
            // categories are in the filter, so broadcasts without categories still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Playback broadcasts from AudioService: state, now-playing text, position, track change
        // and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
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

        // Results of SetRingtoneService, which setAsRingtone starts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager
        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error results of Podcast33427_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Receives broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager delivers on the main thread, so views can be touched here; every
         * broadcast is ignored unless the service is on our playlist.
         */
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            final String action = serviceIntent.getAction();
            if (!isPlayingPlaylist()) {
                // Ignore media state broadcasts when we're not playing our playlist.
                return;
            }
            // A state change can alter any row's play indicator, so the whole list is redrawn.
            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                serviceIntent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                serviceIntent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates reach the seek bar and time text only while seekBar is set.
                if (seekBar != null) {
                    int position = serviceIntent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                // The error text is shown in the track title view and stored in statusText, so it
                // survives recreation.
                String message = serviceIntent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Keeps the list in step with download status and cache file loads.
         */
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            final String action = serviceIntent.getAction();
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // One or more tracks changed its download status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = serviceIntent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is announced only when the deleted URI belongs to this playlist;
                // indexOfUri gives -1 otherwise.
                String uri = serviceIntent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast33427.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity selects trigger a reconciliation; LOADED
                // for another file name is ignored.
                String filename = serviceIntent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast33427_cache.dat"))) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
                //download cancelled
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
                // Toast the error message.
                String message = serviceIntent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                // Null or empty messages are dropped instead of showing an empty toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast33427.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Each branch applies one manager result: a loaded or expanded playlist replaces ours and
         * may go to the service, a not-loaded result starts an expansion, and an expansion error
         * ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            final String action = serviceIntent.getAction();
            if ("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service when it has none or already plays ours.
                boolean needRestart = true;
                // && binds tighter than ||, so needRestart is false when there is no service, or
                // when the service has a playlist that differs from ours. Example: service holding
                // another screen's playlist gives false and the service keeps it. It is computed
                // before playlist is replaced, so it compares against the old playlist.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needRestart = false;
                }
                // Whatever repeat and shuffle the loaded playlist carried are overwritten: repeat
                // is always OFF and shuffle comes from currentShuffleMode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist loadedPlaylist = Podcast33427_PlaylistManager.getCurrentPlaylist();
                // The manager hands the playlist over through its static holder; null leaves the
                // screen unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // applyLoadedPlaylist runs before bindAdapter so the current track is restored
                    // before the adapter and autoplay see the playlist; the loaded playlist is
                    // then saved back through the manager.
                    applyLoadedPlaylist(playlist);
                    bindAdapter();
                    savePlaylist();
                    // needRestart true implies audioService is non-null, by the check above.
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no playlist could be loaded, the manager is asked to expand one from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for PLAYLIST_LOADED; no save follows here because
                // expandPlaylist asks the manager to save after expanding.
                boolean needRestart = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needRestart = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist loadedPlaylist = Podcast33427_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyLoadedPlaylist(playlist);
                    bindAdapter();
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress ends even when the manager supplied no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a string that names no
                // PlaylistStatus constant. Only ERROR_EXPANDING changes anything, ending the
                // refresh progress; save and load errors are ignored.
                String statusString = serviceIntent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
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

    /**
     * Ask the playlist manager to expand the current playlist.
     */
    private void expandPlaylist() {
        // Sends an EXPAND request built from a template playlist and the resource ids of the four
        // parallel arrays, with the JSON file name and a request to save after expanding. The
        // refresh progress started here ends on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast33427_PlaylistManager.class);
        // The template carries only the id and modes; no tracks are added to it here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast33427/podcast_playlist_1";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast33427_Episode";

        Playlist playlist = builder.build();

        // Stored in the static holder before startService, so the template is in place when the
        // manager handles the EXPAND action.
        Podcast33427_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33427_track_files);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33427_track_titles);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33427_track_descriptions);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33427_track_types);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33427_playlist.json");
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, returning to this screen syncs again: an EXPANDED status
        // triggers a new expansion and SAVED a load with a one-day maximum age; any other status
        // leaves the playlist as is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast33427_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public void onPause() {
        // List position, player state and current index are saved on every pause, since onStop and
        // onDestroy may follow.
        super.onPause();
        savePlaylistState();
        // onRetainCustomNonConfigurationInstance sets this during a configuration change; each
        // pause clears it.
        retainingInstance = false;
    }

    /**
     * Reloads the banner ad once delayed ad loading is allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds both services, removes the receivers and
     * drops view references, undoing what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            boolean alreadySaved = Podcast33427_PlaylistManager.isSavingOrExpanding(this);
            if (!alreadySaved) {
                savePlaylist();
            }
        }
        // cancel(true) may interrupt the background thread, and doInBackground also checks
        // isCancelled for each track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // The two flags are reset together so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter drops the cache listing before the cache service is unbound below, so rows
        // stop reading a service this activity no longer holds.
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing(null);
        }

        // requestSave gets the service before the field is nulled below; when the cache was never
        // bound it receives null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // All four receivers are removed and their fields nulled, which lets the next onStart
        // register fresh ones.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // setStatusText finds the title view again when next needed.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears startProgressWhenReady.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and the service reference dropped; the service itself was
        // already unbound in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is in progress.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when set; onCreate treats a present value as a fetch in progress.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on the first call and updating it
     * afterwards, then restores the scroll position and runs any pending autoplay.
     */
    private void bindAdapter() {
        if (recyclerView == null) {
            return;
        }

        // A new adapter gets the playlist, the cache service (null if not connected yet) and the
        // row layout; later calls keep the adapter and replace its playlist, leaving its cache
        // listing alone while the service is null.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast33427));
        } else {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }
        restoreListPosition();
        // Same autoplay rule as onServiceConnected: an explicit track wins over track 0, and
        // playback starts only when the service is stopped or paused on another playlist. Without
        // a service nothing is consumed, so the flags wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist;
            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay pending the method returns here.
                if (!shouldAutoPlay) {
                    return;
                }
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial; the playlist is passed
     * through the manager's static holder, and CLEAR_TOP closes any activities above an existing
     * episode screen in the task.
     */
    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast33427_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast33427_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Starts the track at index in the service, resuming from the position stored in the cache
     * service when there is one.
     */
    private void playTrack(int index) {
        // The index is set on our playlist first, so the playlist handed to the service below
        // already points at the track; this happens even if no item is found afterwards.
        if (this.playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Without an item or a connected service nothing is sent to the service.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                // The play action string comes from the service itself; the intent names the track
                // index.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    // Resume from the stored position, if any.
                    int progress = audioCacheService.getProgress(item.uri);
                    // Any stored value from 0 upward is sent; a negative result sends no SEEK_TO.
                    if (progress >= 0) {
                        intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);
                // The title view is looked up again by the next setStatusText.
                trackTitleView = null;
                // If the binding was lost, the same play intent is used to bind again.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Set the repeat mode and display a message.
     * If message is null, no message will be shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
        // shared preferences file, and shows message in the reused toast when it is non-empty.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app835458.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeat.name());
                // commit() writes synchronously on the calling thread.
                ed.commit();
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
     * Gets the shuffle mode from the playlist or audio service.
     * @return Shuffle mode.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class; savePlaylistState writes
        // listIndex into the same file. A missing value scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the current list position, track, etc.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list or a row taller than the screen; 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is stored by enum name, with the current index next to
                        // it.
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Overridden with an empty body, so leaving the screen triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Builds the options menu, dropping share and refresh when their flags are off, and starts a
     * deferred refresh progress once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share item is forced into the toolbar as an icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only here does refreshItem get a value, so a progress request made earlier is honoured
        // now through startProgressWhenReady.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows the "go to current track" item only while our playlist has a current track in the service.
     * @param menu  Menu to prepare.
     * @return      Result of superclass method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean showTrackItem = (playlist != null && audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.getCurrentIndex() != -1);
            item.setVisible(showTrackItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items it handles; anything else, including repeat items without a playlist
     * and both shuffle items, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
        // Repeat items take effect only once a playlist exists, and no toast is shown for them.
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
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;

        // Share text prefers what the service is playing: listening_to with its now-playing text,
        // then the item URI. Example: now playing "Episode 5" with URI "ep5.mp3" gives the
        // listening_to text for "Episode 5" followed by " ep5.mp3". Without a prepared service the
        // playlist's current item is described, and with nothing at all the app name is used.
        case R.id.share:
            {
                String desc = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = buildTrackDescription(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, ActivityIntents.getAppName(this, appLabel));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                handled = true;
                break;
            }

        // Opens the episode screen for the service's current track only when the service is on our
        // playlist and a track is selected; every other case shows the no-current-track toast.
        case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (match && index != -1) {
                        Intent intent = new Intent(this, Podcast33427_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast33427_PlaylistManager.setCurrentPlaylist(playlist);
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
            }
            break;

        // Refresh the playlist
        case R.id.refresh:
            {
                // The list position is saved first so restoreListPosition can scroll back once the
                // expanded playlist is bound.
                savePlaylistState();
                expandPlaylist();
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast33427");
            handled = true;
            break;

        // Stop is sent even when the service is playing another playlist.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            break;

        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds the long-press menu for one track: every entry's item id is the track index and its
     * group is the action. Download and stream entries are for remote tracks without a cache
     * entry; other tracks get play, pause, stop, rewind and delete entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index produces an empty menu, without even the share entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the header and the share entry are added.
            if (audioCacheService != null) {
                // Remote tracks that are not local and have no cache entry yet; every other track
                // goes to the else branch below.
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.hasEntry(item.uri)) {
                    // downloadEnabled is static and starts false.
                    if (downloadEnabled) {
                        CacheItem.CacheState state = null;
                        // state is assigned inside the condition so it can be compared several
                        // times. Example: NONE allows both download entries; STREAMING allows
                        // download but not download-and-play; QUEUED, DOWNLOADING, DOWNLOADED or
                        // PLAYING allow neither.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                //only plays after downloads, not with streams.
                                menu.add(AUDIO_GROUP_PLAY_DOWNLOADED, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(AUDIO_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only during DOWNLOADING.
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(AUDIO_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = null;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing; QUEUED, for example, still allows it.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(AUDIO_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // playingThis requires both that the service is on our playlist and that this
                    // row is the current index.
                    boolean mine = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean playingThis = (mine && playlist.isCurrentIndex(index));
                    if (playingThis && audioService.isPlaying()) {
                        menu.add(AUDIO_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs this row to be playing or paused in the service, and rewind then
                    // needs a position above 0. For any other row, rewind is offered when the
                    // cache service stores progress above 0.
                    if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(AUDIO_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(AUDIO_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(AUDIO_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached tracks the playback state comes from playlist.state,
                    // which applyLoadedPlaylist copies from the service, rather than from the
                    // service's own flags.
                    boolean mine = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean playingThis = (mine && playlist.isCurrentIndex(index));
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is the one playing.
                    if (!playingThis || state != AudioService.PlaybackState.Playing) {
                        menu.add(AUDIO_GROUP_LISTEN, index, 0, R.string.audio_context_menu_play);
                    }
                    if (playingThis) {
                        // Pause covers Preparing as well as Playing; stop is offered in any state
                        // other than Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(AUDIO_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(AUDIO_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(AUDIO_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(AUDIO_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache service holds an entry for the URI.
                    if (item != null && audioCacheService.hasEntry(item.uri)) {
                        menu.add(AUDIO_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid index while enabled, whether or not the cache service
            // is bound.
            if (shareMenuEnabled) {
                menu.add(AUDIO_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id of entries added by onCreateItemContextMenu, with the item id as
     * track index. Handled groups return true; any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // An item id of -1 carries no track index and goes straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int group = item.getGroupId();
        switch (group) {
        case AUDIO_GROUP_LISTEN:
            playTrack(id);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast33427");
            break;

        // Only remote tracks that are not live streams are downloaded; if the cache service is not
        // bound, an intent with AUTOPLAY false starts it with the same request.
        case AUDIO_GROUP_DOWNLOAD:
            {
            if (playlist != null) {
                AudioItem ai = playlist.getItem(id);
                if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(ai.uri, false);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", ai.uri);
                        cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
            }

        // Download then play: a PendingIntent that starts this track in AudioService goes to the
        // cache service's startDownload, or, when unbound, travels in the DOWNLOAD intent with
        // AUTOPLAY true.
        case AUDIO_GROUP_PLAY_DOWNLOADED:
            {
            if (playlist != null) {
                AudioItem ai = playlist.getItem(id);
                if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                    // PendingIntent treats intents that differ only in extras as equal, so with
                    // flags 0 a request code already in use would return the earlier PendingIntent
                    // with its old track; RequestCodes.next() supplies the code for each request.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = buildPlayPendingIntent(this, playlist, id, ai.title, requestCode);
                    if (playIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(ai.uri, false, true, playIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", ai.uri);
                            cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast33427");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            }

        // Cancel needs the bound service; there is no intent route for it.
        case AUDIO_GROUP_CANCEL_DOWNLOAD:
            {
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
            }
            break;
            }

        case AUDIO_GROUP_STREAM:
            playTrack(id);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast33427");
            break;

        // Pause and stop act only when the service is on our playlist and the chosen row is its
        // current track.
        case AUDIO_GROUP_PAUSE:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            break;

        case AUDIO_GROUP_STOP:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            break;

        // For the service's current track, rewind seeks the player to 0 and clears the stored
        // position; for any other track only the stored position is cleared. The list is redrawn
        // when either happened.
        case AUDIO_GROUP_REWIND:
            if (audioService != null && playlist != null) {
                boolean handled = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                    }
                    handled = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(id), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Shows progress dialog 3; onPrepareDialog for that id starts the fetch for
        // pendingAudioItem.
        case AUDIO_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem ai = playlist.getItem(id);
                if (ai != null) {
                    pendingAudioItem = ai;
                    showDialog(3);
                }
            }
            break;

        // Deletes the cached file through the bound service, or through a DELETE intent that
        // starts it.
        case AUDIO_GROUP_DELETE:
            if (playlist != null) {
                AudioItem ai = playlist.getItem(id);
                if (ai != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(ai.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", ai.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        // Share text comes from buildTrackDescription, replaced by the app-name text when empty.
        case AUDIO_GROUP_SHARE:
            if (shareMenuEnabled) {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        String desc = buildTrackDescription(ai);
                        if (desc.length() == 0) {
                            desc = getString(R.string.listening_to, ActivityIntents.getAppName(this, appLabel));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, desc);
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

        // Ringtone flow: the write-settings screen first when that permission is missing, then the
        // storage permission, then setAsRingtone. The group value is carried through both steps as
        // the pending request.
        case AUDIO_GROUP_RINGTONE:
            if (contextGroup1Enabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(AUDIO_GROUP_RINGTONE, id);
                } else {
                    ensureStoragePermission(AUDIO_GROUP_RINGTONE, id);
                }
            }
            break;

        case AUDIO_GROUP_RINGTONE_SMS:
            if (contextGroup2Enabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(AUDIO_GROUP_RINGTONE_SMS, id);
                } else {
                    ensureStoragePermission(AUDIO_GROUP_RINGTONE_SMS, id);
                }
            }
            break;

        case AUDIO_GROUP_RINGTONE_ALARM:
            if (contextGroup3Enabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(AUDIO_GROUP_RINGTONE_ALARM, id);
                } else {
                    ensureStoragePermission(AUDIO_GROUP_RINGTONE_ALARM, id);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);

        }
        return true;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with the caller's request code and no
     * flags.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackName, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, trackName), 0);
    }

    /**
     * The play intent names the track index, player type, playlist id and the manager's action
     * prefix, adds the title when non-empty, and carries a second PendingIntent that loads the
     * playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName) {
        Intent resultIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null,
                context, AudioService.class);
        resultIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
        resultIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            resultIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist.id);
        }
        resultIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast33427_PlaylistManager.getActionPrefix());
        if (trackName != null && !trackName.isEmpty()) {
            resultIntent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", trackName);
        }
        // Lets the service reload the playlist if it is not in memory.
        Intent loadIntent = Podcast33427_PlaylistManager.createLoadIntent(context, "Podcast33427_playlist.json");
        resultIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return resultIntent;
    }

    /**
     * Records the pending action, then either asks for storage permission, through a rationale
     * dialog when Android suggests one, or, when already granted, sets the ringtone at once and
     * clears the pending state.
     */
    private void ensureStoragePermission(int menuId, int id) {
        pendingPermissionRequest = menuId;
        pendingTrackIndex = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionRequest when the
                                // button is pressed; onRequestPermissionsResult maps it back to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Podcast33427.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            // The negative and any other button drop the pending action; nothing
                            // is requested.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside cancels the dialog without a button, so the pending
                // state is cleared here too.
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        callback, cancelCallback);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuId);
            }
        } else {
            // Permission has already been granted
            switch (menuId) {
                // Group to RingtoneManager type: RINGTONE gives TYPE_RINGTONE, RINGTONE_SMS gives
                // TYPE_NOTIFICATION, RINGTONE_ALARM gives TYPE_ALARM; any other value does
                // nothing.
                case AUDIO_GROUP_RINGTONE:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case AUDIO_GROUP_RINGTONE_SMS:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AUDIO_GROUP_RINGTONE_ALARM:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share clickCallback, which tells them apart by its which argument;
     * cancelCallback runs only when the dialog is cancelled without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickCallback,
            DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickCallback)
                .setNegativeButton(android.R.string.cancel, clickCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * Request codes are the ringtone group values passed by ensureStoragePermission. An empty
     * grantResults array, which a cancelled request yields, or a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case AUDIO_GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case AUDIO_GROUP_RINGTONE_SMS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case AUDIO_GROUP_RINGTONE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Activity request code for the write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_MANAGE_OVERLAY_PERMISSIONS = 50;

    /**
     * Explains the need in a dialog; the positive button opens the system write-settings screen
     * for this package, and onActivityResult continues the flow.
     */
    private void requestWriteSettingsPermission(int menuId, int id) {
        pendingPermissionRequest = menuId;
        pendingTrackIndex = id;
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result is handled in onActivityResult().
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's entry.
                        Uri uri = Uri.parse("package:com.mivorio.dev711371.app835458");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_MANAGE_OVERLAY_PERMISSIONS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                callback, cancelCallback);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as writable.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // Not Android M so assume its true.
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Called from the fetch callbacks; clears the task and pending item at once, then on the
     * handler's thread replaces the progress dialog with the filled track info dialog.
     */
    private void showTrackInfo(final AudioItem info, final DownloadResult metadata, final TrackInfo tags) {
        currentTask = null;
        pendingAudioItem = null;
        // Show the dialog on the UI thread
        if (handler != null) {
            // handler was created with the activity on the main thread, so the dialog work runs
            // there wherever the callback arrives.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog so a fresh track info dialog is prepared.
                    removeDialog(3);
                    // The fields are filled before showDialog(2) because onPrepareDialog copies
                    // them into the view.
                    updateTrackInfo(info, metadata, tags);
                    //Scroll to top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onCreateDialog runs only the first time; onPrepareDialog fills the view on
                    // every show.
                    showDialog(2);
                    isNewPageHtml(info.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastPageHtml; with lastPageHtml null any
     * non-null value counts as new.
     */
    private boolean isNewPageHtml(String pageHtml) {
        return (pageHtml != null && !pageHtml.equals(lastPageHtml));
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the indeterminate progress shown while info
     * is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

        case 2: // track info
            {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both mark the dialog closed, so later state saving
                                // records it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
            AlertDialog track = builder.create();
            dialog = track;
            break;
            }

        case 3: // progress while getting track info
            {
            ProgressDialog track = new ProgressDialog(this);
            dialog = track;
            track.setMessage(getString(R.string.getting_track_info));
            track.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and discards the dialog, but only
            // while a task is running.
            track.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingAudioItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
            }

        default:
            dialog = super.onCreateDialog(id);
            break;

        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields or starts the fetch for dialog 3; showDialog calls
     * this each time before showing the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // The title uses a fallback string; the other sections are hidden with their
                    // heading and divider when empty.
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Same pattern for artist, album, year, stream status and description: a
                    // non-empty value shows heading, line and text, while an empty or null value
                    // hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position after layout.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the layout pass, when the text
                            // height is known; only the description branch restores the offset.
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata when the URI differs from lastPageHtml and
            // otherwise show empty metadata at once; other tracks read tags, from the app's assets
            // or from the remote URI.
            final AudioItem info = pendingAudioItem;
            if (info != null) {
                if (info.type.isLiveStream()) {
                    if (isNewPageHtml(info.uri)) {
                        pendingAudioItem = info;
                        // Both callbacks end in showTrackInfo; an error shows the dialog with
                        // empty metadata, which also removes the progress dialog.
                        final DownloadCallbacks.DownloadListener callback = new DownloadCallbacks.DownloadListener() {
                            @Override
                            public void onMetadata(DownloadResult metadata) {
                                showTrackInfo(info, metadata, null);
                            }
                            @Override
                            public void onError(String url, int code) {
                                showTrackInfo(info, DownloadResult.empty(), null);
                            }
                        };
                        DownloadCallbacks task = new DownloadCallbacks(callback);
                        currentTask = task;
                        task.execute(new String[]{info.uri});
                        // Each branch returns after starting its task, so one fetch runs per show.
                        return;
                    }
                    showTrackInfo(info, DownloadResult.empty(), null);
                    return;
                }
                pendingAudioItem = info;
                final TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        showTrackInfo(info, DownloadResult.empty(), tags);
                    }
                };
                // Asset paths are prefixed with playlist.folder when it is set. Example: folder
                // "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                if (info.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String filename = info.uri;
                        String basePath = playlist.folder;
                        if (!(basePath == null || "".equals(basePath))) {
                            filename = basePath + "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        // openFd failed and no task will report back, so the pending state is
                        // cleared and the progress dialog removed.
                        e.printStackTrace();
                        currentTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{info.uri});
                return;
            }
            // Reached when dialog 3 is shown with no pending item. The removal is posted because
            // showDialog shows the dialog right after onPrepareDialog returns, and removing it
            // inside this method would be followed by that show.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * After the write-settings screen the result code is ignored and the permission checked
     * directly. Example: granted, with group RINGTONE and index 4 pending, continues to
     * ensureStoragePermission(RINGTONE, 4); still not granted clears the pending action.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_MANAGE_OVERLAY_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used by setAsRingtone to refuse a phone ringtone on a device without a radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means no radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for TYPE_RINGTONE a phone radio; each failure shows its own toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int id, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream cannot be used as a ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Only the phone ringtone needs telephony; notification and alarm sounds
                        // pass on a device without one.
                        if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Convert an Android RingtoneManager ringtone type into its name.
     * @param ringtoneType  The Android type.
     * @return              Name of the ringtone type.
     */
    private String ringtoneTypeName(int ringtoneType) {
        // Callers pass only the three types that ensureStoragePermission and
        // onRequestPermissionsResult map from menu groups; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks whether external storage is mounted.
     *
     * @return True if external storage is mounted (boolean).
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the share text: the title, then album, artist and date in parentheses when present,
     * then the URI, all wrapped in listening_to. Example: title "Episode 5", artist "Host", no
     * album or date, URI "ep5.mp3" gives "Episode 5 (Host) ep5.mp3" inside listening_to. Without a
     * title only the URI is used, and a null item wraps an empty string.
     */
    private String buildTrackDescription(AudioItem item) {
        String msg = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String date = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasAlbum || hasArtist || hasDate) {
                    msg = title + " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }
                        if (hasDate) {
                            // The date is parsed by DateParser and shown as an abbreviated date
                            // without time.
                            msg += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        msg += artist;
                        if (hasDate) {
                            msg += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        msg += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    msg += ")";
                } else {
                    msg = title;
                }
                if (msg.length() > 0) {
                    msg += " ";
                }
                msg += item.uri;
            } else {
                final String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    //No title. Just URL
                    msg = item.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Handles clicks on the player controls.
     */
    @Override
    public void onClick(View view) {
        // Player controls by view id: play, pause and stop go to the service; previous and next go
        // to the service only when it is on our playlist and otherwise move the local current
        // index.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands our playlist to the service every time, replacing whatever it held,
                // and starts at the playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast33427");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
                // The local branch only moves the playlist's current index and redraws; nothing
                // plays until play is pressed.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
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
        } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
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
        } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                String msg;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
        } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step; a missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh action view. Before the menu exists the
     * request is kept in startProgressWhenReady and onCreateOptionsMenu calls this again.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always cancels a deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Fire and forget playlist load operation.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.action.LOAD", null,
                this, Podcast33427_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33427_playlist.json");
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fire and forget save playlist.
     * The playlist is handed to the manager through its static holder.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static holder, set before the service
        // starts; the PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.action.SAVE", null,
                this, Podcast33427_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33427_playlist.json");
        Podcast33427_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text for the instance state and shows it in the track title view when the layout
     * has one.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tag) {
        // A color of -1 leaves the previous toolbarColor.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33427_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Receives broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void updateTrackInfo(AudioItem item, final DownloadResult metadata, TrackInfo tags) {
        // This is an identity comparison with DownloadResult.empty(). A missing or empty result
        // shows the item title alone and a blank stream section.
        if (metadata == null || metadata == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Example: item title "Radio X" and song "Track A" give "Radio X", two line
            // separators, then "Track A". The stream section has five lines: online or offline
            // (serverStatus other than 0 means online), current and unique listeners, peak,
            // maximum and bitrate.
            final String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast   = getString((metadata.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist      = tags != null ? tags.artist : "";
        trackInfoAlbum       = tags != null ? tags.album : "";
        trackInfoYear        = tags != null ? tags.year : "";
        // Without tags, artist, album and year are blank, so their sections stay hidden.
        trackInfoDescription = item.description;
    }

    /** Update the current time view. */
    private void setTimeText(String text) {
        // The view is looked up on first use and kept.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Checks whether the cached file for the given name exists on disk. */
    private boolean isFileCached(String fileName) {
        // The service field is read once into a local because the background task calls this while
        // onStop may null the field. A null service or a null or empty name gives false; otherwise
        // the file at the service's path must exist.
        final AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * AsyncTask that brings the cache status of the playlist tracks up to date.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Reconciles each playlist track with the cache service in the background: clears stale
         * cached flags, resets vanished downloads, starts queued auto-downloads and marks the
         * service's current track, then redraws the list if anything changed.
         */
        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Local copy so the same service object is used for the whole run even if the field
            // changes.
            final AudioCacheService audioCacheService = Podcast33427.this.audioCacheService;
            // Nothing to do without a playlist or a cache service; false is returned, so nothing
            // is redrawn.
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                return Boolean.valueOf(updated);
            }
            // autoDelete holds CacheSettings.keepDownloads(). When it is false, cached below is
            // false for every entry, so each cached flag is cleared and each DOWNLOADED entry
            // without the flag goes back to NONE.
            final boolean autoDelete = CacheSettings.keepDownloads();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // For another playlist current is AudioItem.empty(), and thislistening for each
                // track comes from isSameAs against it.
                AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = playlist.size();
                for (int position = 0; position < trackCount; ++position) {
                    // Checked per track so cancel(true) from onStop ends the loop early.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(position);
                    if (item == null) {
                        continue;
                    }
                    final String audioUri = item.uri;
                    final boolean thislistening = item.isSameAs(current);
                    // Flag set but the file gone: the flag is cleared. DOWNLOADED without the
                    // flag: the flag is set when the file exists, otherwise the state drops to
                    // NONE.
                    if (audioCacheService.containsItem(audioUri)) {
                        CacheItem cacheItem = audioCacheService.getItem(audioUri);
                        if (cacheItem.cached) {
                            boolean cached = (autoDelete && isFileCached(cacheItem.fileName));
                            if (!cached) {
                                audioCacheService.setEntryFlag(audioUri, false);
                                updated = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = (autoDelete && isFileCached(cacheItem.fileName));
                                if (cached) {
                                    audioCacheService.setEntryFlag(audioUri, true);
                                } else {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                        final CacheItem.CacheState status = cacheItem.state;
                        // Queued remote tracks that are not live streams are downloaded when auto
                        // download is on. A PLAYING or STREAMING mark on a track the service is
                        // not on becomes STOPPED.
                        if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                audioCacheService.downloadFile(item.uri, false);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            if (!isCurrentPlaylist || !thislistening) {
                                audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // The service's current track of our playlist gets STREAMING or PLAYING while
                    // playing and PAUSED while paused, whether or not the cache had an entry for
                    // it.
                    if (isCurrentPlaylist && thislistening) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                            } else {
                                audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                            }
                            updated = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Without the service only the file reconciliation runs and playback marks stay as
                // they are.
                int trackCount = playlist.size();
                for (int position = 0; position < trackCount; ++position) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(position);
                    if (item == null) {
                        continue;
                    }
                    final String audioUri = item.uri;
                    if (audioCacheService.containsItem(audioUri)) {
                        CacheItem cacheItem = audioCacheService.getItem(audioUri);
                        if (cacheItem.cached) {
                            boolean cached = (autoDelete && isFileCached(cacheItem.fileName));
                            if (!cached) {
                                audioCacheService.setEntryFlag(audioUri, false);
                                updated = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = (autoDelete && isFileCached(cacheItem.fileName));
                                if (cached) {
                                    audioCacheService.setEntryFlag(audioUri, true);
                                } else {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object params) {
            final Boolean updated = (Boolean) params;
            // Redraws only when some entry changed and the task was not cancelled.
            if (!isCancelled() && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * AsyncTask.execute runs tasks one at a time on a shared background thread, so a new
     * reconciliation starts only after earlier ones finish.
     */
    private void startCacheStatusTask() {
        cacheTask = new CacheStatusTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service,
     * keeping the service's current track where possible.
     * @param loaded    Returned playlist.
     */
    private void applyLoadedPlaylist(Playlist loaded) {
        // Does nothing without a service. When the service has a playlist that matches neither our
        // current playlist (matches) nor the loaded one (isSamePlaylist), it returns and the
        // service keeps its playlist.
        if (audioService != null && loaded != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.prepareComparison();
                // When p matches our current playlist, the track index is not recomputed; loaded
                // only takes over the service's state.
                if (!p.matches((Object) playlist)) {
                    if (!p.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Restore the current track in the loaded playlist.
                    int trackIndex = p.getCurrentIndex();
                    // The service's own index is kept when it agrees with its current item;
                    // otherwise the item is looked up in loaded, first with indexOf and then by
                    // URI. Example: service index -1 and current URI "ep7.mp3" at row 4 of loaded
                    // give 4.
                    if (trackIndex == -1 || !AudioItem.areSame(p.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = loaded.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves loaded's own current index.
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // buildContextMenu reads playlist.state, so the loaded playlist takes over
                // the service's current state here.
                loaded.state = audioService.getState();
            }
            // Reached when the service had no playlist or the checks above passed.
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }
}
