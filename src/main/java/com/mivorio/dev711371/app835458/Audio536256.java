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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the adapter's click and context-menu listener (the adapter is constructed
 * with this three times) and as the click listener of every control-bar button wired up in
 * onCreate.
 */
public class Audio536256 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PodcastAdapter.AdapterClickListener, PodcastAdapter.AdapterContextListener {
    protected RecyclerView recycler;
    protected LinearLayoutManager layout;
    /**
     * Created on the first showToast call and then reused, so a new message replaces the text of
     * the one on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onStop unbinds but leaves the
     * reference, so bindPlaybackUi in a later onStart can read it before the new connection
     * arrives.
     */
    private AudioService audioService;
    private boolean showingTrackInfoPlaceholder;
    /**
     * True while dialog 2 is open; saved in the bundle, restored in onCreate, and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Null until onCreateOptionsMenu keeps the refresh entry; while it is null, showRefreshAction
     * can only record the request in startProgressWhenReady.
     */
    private MenuItem menuRefreshItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Set in onCreate for a fresh start not launched from the notification; consumed once by
     * whichever of onServiceConnected or bindPlaylistAdapter first has both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * -1 means no specific track was requested; any index here takes precedence over
     * autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    private Playlist playlist;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts onto
     * the main looper; showTrackInfo and onPrepareDialog use it to move work onto the UI thread.
     */
    private final Handler handler = new Handler();

    // Define a ServiceConnection to manage our connection with the audioService.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference is dereferenced, so the
            // service must hand out that binder type; the result may still be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The playback UI is bound before the playlists are reconciled, so isPlayingThisPlaylist() here still
            // compares against the activity's own playlist.
            bindPlaybackUi();
            // The time blinks while paused, but only when the service plays this screen's playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none: the service then receives this
                // screen's playlist. A non-empty one that isSamePlaylist replaces the local object
                // so index and state changes made by the service show up in the adapter; a
                // different non-empty list is left playing untouched.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Replace Service's playlist with the active playlist.
                        playlist = audioPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Example: service stopped gives true; paused on another screen's playlist gives
                // true; paused on this playlist gives false so the paused position is kept;
                // playing anything gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both flags are cleared even when canAutoPlay is false, so a later reconnection
                // cannot start playback on its own.
                if (autoPlayTrackIndex >= 0) {
                    // Automatically play the requested track
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Runs after the reconciliation so the indicators read the saved modes, or the
            // playlist's or service's modes when no preferences are available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder contract as the audio connection; cacheService stays set after a
            // disconnect, only cacheBound and trackInfoGetter are reset.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current cache file is chosen before the per-screen file is merged, in that
            // order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio536256_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoGetter = null;
        }
    };
    private boolean serviceBound;
    /**
     * Guards onStart against issuing a second bindService while one is still pending; it is set
     * before bindService and reset only in onStop after an unbind.
     */
    private boolean serviceBinding = false;
    /**
     * Each tick shows the label when blinkVisible is true and hides it otherwise, then flips the
     * flag; starting from false, the first tick hides the label and the next shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private ImageButton playButton;
    private TextView trackTitle;
    /**
     * Polls the service position into the seek bar and time label; -1 from getCurrentPosition
     * shows "0:00". It re-posts itself every 1000 ms only while the service is playing, so the
     * chain ends on pause or stop and bindPlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // Update again in 1 second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private View trackInfoView;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask mCacheSyncTask;
    private CacheListing trackInfoGetter;
    /**
     * These flags decide which context-menu entries appear and which groups onContextItemSelected
     * acts on: ringtone, notification and alarm are on, share is off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * False keeps the share entry out of the options menu; onCreateOptionsMenu removes it.
     */
    private boolean shareOptionVisible = false;
    /**
     * True when Playlist.isExpandable reports the track arrays as expandable; then the playlist is
     * loaded, expanded and saved through Audio536256_PlaylistManager instead of being built from
     * resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager lbm;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing; saved
     * across recreation and compared against the no_track string to decide whether the title may
     * be replaced.
     */
    private String statusText;
    private int accentColor;
    private int displayRotation = -1;
    /**
     * Initial tint for the control-bar icons and texts, replaced by applyThemeColors when a theme
     * color or toolbar swatch is available.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Resolved once in onCreate when still -1; used to build the fallback share text from the app
     * name.
     */
    int appNameResId = -1;
    /**
     * -1 means no request is pending. Otherwise holds the sound type (1 ringtone, 2 notification,
     * 3 alarm) that must survive the permission dialog, the system settings screen and the
     * permission result; pendingRequestArg holds the playlist index.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences in each onStart; the service itself is always given player type
     * 0 in this class.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio536256_activity_title); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics(){return "Audio";}


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lbm = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio536256_activity_title);

        // The stub is inflated before the button lookups below so views from the music_controls
        // layout exist when they are searched; setInflatedId(-1) leaves the inflated root with the
        // id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // The buttons are cached in fields; setPlayPauseVisible repeats the same lazy lookup in
        // case these finds returned null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layout = new LinearLayoutManager(this);
        recycler.setLayoutManager(layout);

        if (appNameResId == -1)
            appNameResId = ActivityIntents.getActivityId(this);

        // True when dialog 2 was showing or a track-info fetch was pending at save time; its only
        // use is choosing the playlist load age below.
        boolean startTrackInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startTrackInfoTask = showingTrackInfo;

            // The key "LastBad7Html" must match the one written in onSaveInstanceState; the value
            // feeds isNewHtml.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                startTrackInfoTask = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the control-bar title directly, so the screen shows the last known text
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent onCreateIntent = getIntent();
        // If we were given a track to play, save it until we connect
        // to the audioService.
        boolean fromNotification = false;
        if (onCreateIntent != null) {
            // Read only on a fresh start so recreation after rotation does not replay the
            // requested track. Example: a fresh launch from the notification gives autoPlayOnStart
            // false, a normal fresh launch gives true, and any recreation gives false.
            autoPlayTrackIndex = savedInstanceState == null ? onCreateIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = onCreateIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, perhaps for a previous instance, no
        // new load is started; the result arrives through PlaylistManagerReceiver once onStart
        // registers it.
        boolean isGettingPlaylist = Audio536256_PlaylistManager.isLoadingOrExpanding(this);
        if (!isGettingPlaylist)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio536256_track_types, R.array.Audio536256_track_files);
            if (playlistExpandable) {
                // Load without a maximum age while track info is showing or pending.
                boolean loadMaxAge;
                if (showingTrackInfo || startTrackInfoTask)
                    loadMaxAge = true;
                else
                    loadMaxAge = false;

                needRefreshAction = true;
                // Example: no track info showing or pending passes 24 * 3600 * 1000 = 86,400,000
                // ms, one day; otherwise 0 is passed.
                loadPlaylist(loadMaxAge ? 0 : 24 * 3600 * 1000);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays; the
                // id string is the same one expandPlaylist gives its playlist, and the modes come
                // from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio536256/playlist_13";
                builder = builder.addTracks(
                    this,
                    R.array.Audio536256_track_files,
                    R.array.Audio536256_track_titles,
                    R.array.Audio536256_track_descriptions,
                    R.array.Audio536256_track_types
                );
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                bindPlaylistAdapter();
            }
        } else {
            // With a saved bundle playlistExpandable was restored above; only a fresh start
            // recomputes it here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio536256_track_types, R.array.Audio536256_track_files);
            }
            if (Audio536256_PlaylistManager.isExpanding(this)) {
                // The menu usually does not exist yet in onCreate, so this normally just sets
                // startProgressWhenReady for onCreateOptionsMenu to apply.
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady may later call it again with a concrete color.
        applyThemeColors(-1);
    }

    /**
     * colorPrimary -1 derives the color as the contrast of the toolbar theme's color; if that
     * theme attribute is 0 the previous primaryColor stays. secondaryColor starts equal to
     * primaryColor and is replaced by getSecondaryColor only when the theme attribute exists.
     * Transport icons, title and times take the primary color; shuffle and repeat take the
     * secondary color until their update methods retint them.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int themeId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, themeId));
            }
        } else
            primaryColor = colorPrimary;

        secondaryColor = primaryColor;
        int themeId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ScreenUtils.getSecondaryColor(primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryColor);
        TextView curTimeView = (TextView) findViewById(R.id.time_current);
        if (curTimeView != null)
            curTimeView.setTextColor(primaryColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int colorAccent, int colorPrimary) {
        // -1 means the swatch had no accent color, and then the control-bar background is left as
        // it is.
        if (colorAccent != -1) {
            accentColor = colorAccent;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(accentColor);
        }

        applyThemeColors(colorPrimary);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start so a change to the default play mode made elsewhere is picked up.
        playerType = PodcastPreferences.readDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent audioServiceIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so start/stop pairs never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                lbm.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            // Ringtone Receiver
            IntentFilter rfilter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
            rfilter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
            rfilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                lbm.registerReceiver(ringtoneReceiver, rfilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter publisher = new IntentFilter("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            publisher.addAction("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            publisher.addAction("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            publisher.addAction("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            publisher.addAction("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.ERROR");

            publisher.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                lbm.registerReceiver(playlistManagerReceiver, publisher);
        }

        // Refreshes the control bar from whatever audioService currently holds; when the new
        // binding completes, onServiceConnected runs this again.
        bindPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists resync with the manager. Status EXPANDED starts a new
        // expansion, SAVED reloads with a one-day age, and any other status leaves things as they
        // are.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio536256_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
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

        // The list position is saved here so restoreListPosition can scroll back after recreation
        // or a refresh.
        saveListState();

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

        // An expandable playlist is handed to the manager for saving unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio536256_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background walk; the field is cleared so nothing later
        // refers to the stopped task.
        if (mCacheSyncTask != null)
        {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // audioService is kept; only the binding flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            lbm.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            lbm.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            lbm.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these views forces setTrackTitle and bindPlaybackUi to look them up again and
        // makes bindPlaybackUi reread the now-playing title after restart.
        trackTitle = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a stopped screen does not restore the refresh
        // progress on its next menu creation.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info fetch and drops the pending item before the activity goes
        // away; the service reference is dropped before super.onDestroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a fetch is under way; onCreate reads its presence
        // as a reason to load without a maximum age.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while dialog 2 is showing; otherwise the key is left out
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * No tracks are added here: this playlist carries only the id, modes and owner class and is
     * given to the manager through its static setter before the EXPAND request. The intent passes
     * the resource-array ids and the JSON file name, asks for a save afterwards, and the result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio536256_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio536256/playlist_13";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio536256_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536256_track_files);
        refreshIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536256_track_titles);
        refreshIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536256_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536256_track_types);
        refreshIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Audio536256_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * position. The auto-play block mirrors onServiceConnected because the playlist and the
     * service connection can arrive in either order; whichever comes second performs the single
     * attempt.
     */
    private void bindPlaylistAdapter() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio536256);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;

                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio536256");
    }

    /**
     * The local index is set first even when the service is absent, so without a service only the
     * selection moves. With a service, the playlist is handed over, the play intent with
     * TRACK_INDEX goes through startService so playback outlives the binding, and trackTitle is
     * nulled so bindPlaybackUi rereads the now-playing text. When not bound, the same intent is
     * used to bind; otherwise the bar is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // recycler must already exist, which onCreate ensures; a missing adapter or item makes
        // this call do nothing beyond setting the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitle = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else
                    bindPlaybackUi();
            }
        }
    }

    /**
     * A fixed named preference file holds the shuffle and repeat modes, separate from the
     * activity-level preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev711371.app835458.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, retints the indicator, and stores
     * the enum name under REPEAT_MODE with a synchronous commit; the toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String optionalMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (optionalMsg != null && optionalMsg.length() > 0)
            showToast(optionalMsg);
    }

    /**
     * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
     * reshuffled only when there is no local playlist or matches(playlist) is false.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String optionalMsg) {
        Playlist other;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            other = audioService.getPlaylist();
        else
            other = null;
        if (other != null) {
            other.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                if (playlist != null)
                    needsShuffle = !other.matches(playlist);
                else
                    needsShuffle = true;
                if (needsShuffle)
                    other.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Shuffle modes are stored under PLAYLIST_MODE, the key getSavedShuffleMode reads
                // back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (optionalMsg != null && optionalMsg.length() > 0)
            showToast(optionalMsg);
    }

    /**
     * Because getSavedRepeatMode supplies OFF when nothing is stored, the playlist and service
     * fallbacks run only if getAudioPrefs returned null; otherwise the saved preference always
     * wins.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // constant name.
            String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(val);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default when nothing is stored; as with repeat, an unknown name
            // makes valueOf throw.
            String val = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(val);
        }

        return shuffleMode;
    }

    /**
     * Uses the activity-level preferences, not getAudioPrefs; an unsaved position gives index 0,
     * the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if (layout != null)
                layout.scrollToPosition(firstPosition);
        }
    }

    private void saveListState() {
        if (layout != null) {
            // NO_POSITION (-1) occurs, for example, when no row fits completely on screen or the
            // list is empty, and is stored as 0.
            int firstPosition = layout.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    // Alongside the scroll position, the playlist's state name and current index
                    // are written in the same commit.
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
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareOptionVisible is false in this class, so the share item is removed and the refresh
        // branch below decides the rest of the menu.
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable playlists; a progress request made before
        // the menu existed is applied now through showRefreshAction.
        if (needRefreshAction) {
            menuRefreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            menuRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens, so the checked radio entries always follow the effective
     * modes. Example: ONE_TRACK checks repeat_mode_single; any shuffle mode other than SEQUENTIAL
     * checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(id);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(id);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // The repeat entries count as consumed only when a playlist exists; otherwise the item
            // falls through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.refresh:
                // The list position is saved before expanding so restoreListPosition scrolls back
                // to it once the expanded playlist is bound.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio536256");
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.share:
                {
                    // The share text prefers the service's now-playing text when prepared,
                    // skipping the no_track placeholder, and appends the URI for link items;
                    // otherwise the local current item is described; an empty result falls back to
                    // the app name.
                    String listeningTo = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.isLink()) {
                            if (listeningTo.length() > 0)
                                listeningTo += " ";
                            listeningTo += item2.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        listeningTo = describeItem(item2);
                    }
                    if (listeningTo.length() == 0) {
                        String appName = ActivityIntents.getAppName(this, appNameResId);
                        listeningTo = getString(R.string.listening_to, appName);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(shareIntent);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // The shuffle entries leave consumed false, so after the mode change the item is also
            // passed to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected, a local playlist exists, and the two playlists are
     * the same list by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes produce an empty menu. The group id names the action and the item id
        // carries the row index, which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with a phone radio, as reported by
        // hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row index; -1 is handed to super. Every group handled below
        // returns true even when its guard stops the action.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 share one flow: without permission to write system settings the
            // settings dialog comes first and storage follows after the user returns; otherwise
            // the storage permission is checked directly.
            case 1: {
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, index);
                    } else {
                        requestWriteStorage(1, index);
                    }
                }
                break;
            }
            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, index);
                    } else {
                        requestWriteStorage(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, index);
                    } else {
                        requestWriteStorage(3, index);
                    }
                }
                break;
            case 14: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio536256");
                break;
            }
            case 15: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio536256");
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String listeningTo = describeItem(item2);
                            if (listeningTo.length() == 0) {
                                String appName = ActivityIntents.getAppName(this, appNameResId);
                                listeningTo = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Pause and stop (group 17 below) act only when the service plays this playlist and
            // the row is its current track.
            case 16:
                if (audioService != null) {
                    boolean canPause = false;
                    if (playlist != null)
                        canPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canPause) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean canStop = false;
                    if (playlist != null)
                        canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canStop) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the current track, the service seeks to 0 and the cached progress resets; for
            // any other row, only the cached progress resets, and only with a bound cache service.
            // The list redraws when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean canRewind = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canRewind) {
                        // Restart the current track from the beginning
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Only remote, non-live items are downloaded; with a bound cache service the call is
            // direct, otherwise a DOWNLOAD intent with AUTOPLAY false is sent to start the cache
            // service.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri, false);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Downloads a remote, non-live item and plays it when done. Two request codes come
            // from RequestCodes.next(), one for the load PendingIntent and one for the play
            // PendingIntent, so each gets its own code. The play intent carries the index, player
            // type, playlist id, manager prefix, optional title and the load PendingIntent for
            // Audio536256_playlist.json, so what the service needs travels inside the intent
            // rather than through this activity's fields.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        // Create a pending intent that tells the AudioService to play the desired file.
                        Playlist itemPlaylist = playlist;
                        String itemTitle = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", itemPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX", Audio536256_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", itemTitle);
                        Intent loadIntent = Audio536256_PlaylistManager.createLoadIntent(this, "Audio536256_playlist.json");
                        PendingIntent loadPI = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT", loadPI);
                        PendingIntent playPI = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPI != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, true, playPI);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", playPI);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio536256");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that dialog reads pendingTrackItem to start the fetch.
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The request code and index are stored first so the dialog callbacks and
     * onRequestPermissionsResult can finish the job. With permission already granted the sound is
     * set immediately and the pending state cleared; otherwise the rationale dialog or the system
     * prompt runs, using the sound type as the permission request code.
     */
    private void requestWriteStorage(int requestCode, int requestArg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = requestArg;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Stop trying
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the Write Storage permission
                                ActivityCompat.requestPermissions(Audio536256.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            }
                            default: {
                                // Stop trying
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showPermissionDialog(rationale, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission already provided.
            switch (requestCode) {
                case 1:
                    setItemAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Stop trying
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to cancelListener.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The request code selects the sound type and pendingRequestArg supplies the playlist index
     * recorded before the prompt. Pending state is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // RINGTONE
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // NOTIFICATION
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // ALARM
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
        // Stop trying
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Always shows the rationale first. OK opens the system write-settings screen for this package
     * with activity request code 50, and onActivityResult continues from there; the pending values
     * stay set while that screen is open and are cleared on negative, other button or cancel.
     */
    private void requestWriteSettings(int requestCode, int requestArg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = requestArg;

        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Stop trying
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Ask the user to allow modifying system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        // Stop trying
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * API 23 added the runtime check for writing system settings; older versions are treated as
     * always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Clears the task and pending item at once, then does the UI work through the main-thread
     * handler: the progress dialog is removed, the texts are filled, the scroll resets to the top
     * and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult data) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, data);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, DownloadResult data) {
        // Example: title "Radio" with song title "Tune" gives "Radio", two line separators, then
        // "Tune". The status block has five lines: online or offline from serverStatus, current
        // and unique listeners, peak, maximum and bitrate.
        if (data != null && data != DownloadResult.empty()) {
            String newl = System.getProperty("line.separator");
            if (data.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newl + newl + data.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = getString(data.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newl
                    + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + newl
                    + getString(R.string.metadata_peak_listeners, data.peakListeners) + newl
                    + getString(R.string.metadata_max_listeners, data.maxListeners) + newl
                    + getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Compares a URI with lastBadHtml; null gives false. Example: a live stream whose URI equals
     * lastBadHtml makes onPrepareDialog skip the download and show its info with an empty result.
     */
    private boolean isNewHtml(String html) {
        if (html == null)
            return false;
        return !html.equals(lastBadHtml);
    }

    // Track Info
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; while non-null it is saved in the bundle.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    LoadTask trackInfoTask;
    /**
     * Volatile so a write from another thread is seen by the main thread when isNewHtml reads it.
     */
    volatile String lastBadHtml;

    // Steps of the track-info helpers (AudioInfoListener, AudioSelectRunnable), in their order:
    // the pending item is done, the dialog scrolls to the top, the task is over.
    void cleanupTrackInfo() {
        pendingTrackItem = null;
    }

    /**
     * onPrepareDialog posts scrollTo(0, trackInfoScrollY), so the zero set here takes effect the
     * next time dialog 2 is prepared.
     */
    void initTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void updateTrackInfoThumbnail() {
        trackInfoTask = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The dialog view is inflated once and kept in trackInfoView, where onPrepareDialog
            // fills it and onSaveInstanceState reads its scroll offset.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task is running; removeDialog discards the
                        // managed instance so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, shoutcast, description) shows its heading, divider
        // and text when its string is non-empty and hides all three with GONE otherwise; the title
        // falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out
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
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        AudioLoadListener listener = new AudioLoadListener(this, item);
                        DownloadCallbacks task = new DownloadCallbacks(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    AudioInfoListener listener = new AudioInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String track = item.uri;
                            // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null
                            // or empty folder opens "a.mp3". playlist must be non-null here.
                            String folderName = playlist.folder;
                            if (folderName == null || "".equals(folderName))
                                folderName = null;
                            if (folderName != null)
                                track = folderName + "/" + track;

                            AssetFileDescriptor afd = getAssets().openFd(track);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new AudioSelectRunnable(this, item));
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null)
                    handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. When writing is now
        // allowed and both pending values are set, the storage step follows, which may still
        // prompt; otherwise the request is dropped.
        if (activityRequestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    requestWriteStorage(pendingRequestCode, pendingRequestArg);
            } else {
                // Stop trying
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(activityRequestCode, resultCode, data);
    }

    /**
     * Walks the playlist on a background thread and reconciles each cache entry with the
     * keep-downloads and auto-download settings, the presence of the cached file and the service's
     * current track; onPostExecute redraws the list when anything changed. activity must be
     * assigned before execute, since doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio536256 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean anyChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.keepDownloads();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, the empty item stands in as current, so
                    // no row is treated as the playing one.
                    if (playingPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the walk between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);
                                // A flagged entry loses its flag when downloads are not kept or
                                // its file is gone; an unflagged DOWNLOADED entry is flagged when
                                // both hold and otherwise reset to NONE.
                                if (cachedItem.cached) {
                                    if (!keepCached || !activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        anyChanges = true;
                                    }
                                } else {
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                            // Pin the entry so the file is kept
                                            activity.cacheService.setEntryFlag(uri, true);
                                        } else {
                                            // Set state to NONE, so user can start download if desired
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        anyChanges = true;
                                    }
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // Queued remote, non-live items start downloading when
                                // auto-download is on; an entry marked PLAYING or STREAMING that
                                // is not the current track of this playlist becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start the download!
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri, false);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }

                            // Update state of currently playing item
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the keep-downloads reconciliation runs; playback
                    // states are left alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);
                                if (cachedItem.cached) {
                                    if (!keepCached || !activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        anyChanges = true;
                                    }
                                } else {
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                            activity.cacheService.setEntryFlag(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return anyChanges;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground returns an autoboxed boolean, so this cast always finds a Boolean.
            Boolean anyChanges = (Boolean) o;
            if (!isCancelled() && anyChanges && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a phone radio. SetRingtoneService receives the item, playlist
     * folder and ringtone type, and its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", item);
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
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class map to a name; any other value
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", album "Best", no year, shoutcast "Live" gives "Song (Best, Live)".
     * The URI is appended when isLink() is true. An empty title falls back to the URI alone. The
     * result is always wrapped in the listening_to string, even for a null item.
     */
    private String describeItem(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // The local album holds item.artist, year holds item.album and shoutcast holds
                // item.year, and the parenthesised part joins those locals in that order with ",
                // ". Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)".
                String album = item.artist;
                String year = item.album;
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasYear || hasShoutcast) {
                    listeningTo = trackTitle + " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                        if (hasShoutcast) {
                            listeningTo += ", " + shoutcast;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                        if (hasShoutcast) {
                            listeningTo += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        listeningTo += shoutcast;
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = trackTitle;
                }
                if (item.isLink()) {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";
                    listeningTo += item.uri;
                }
            } else {
                // Without a title the URI is used bare, whether or not the item is a link.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Unlike playTrack, play hands over the playlist without setAutoPlay(false). The
                    // index falls back to 0 only when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio536256");
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent whatever playlist the service is playing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, it moves to the previous track; otherwise only
                // the local selection moves and the rows redraw, without starting playback. Next
                // follows the same rule.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast; the repeat
                // button below cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * With the menu item present its action view is expanded and the request is consumed;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (menuRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(menuRefreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * The flag is cleared either way, so a hidden state is never replayed when the menu is created
     * later.
     */
    private void hideRefreshAction() {
        if (menuRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(menuRefreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call because onStop nulls it. When the service plays this
     * list, the bar's maximum, position, times and title come from the service and progressUpdater
     * restarts if it is playing; an unprepared service keeps the bar enabled at 0. The title is
     * reread only when the title view was reset or the status is missing or shows no_track.
     */
    private void bindPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the duration in milliseconds, the same unit as
                    // getCurrentPosition and the seek positions.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitleText = audioService.getNowPlayingText();
                        setTrackTitle(trackTitleText);
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.formatMillis(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a fresh listener in place of the previous one. User drags
                // seek only while isPlayingThisPlaylist() holds, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        }
                    }
                });

                // setPlayPauseVisible shows the pause button only if the service is playing and
                // still plays this list.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // Without a matching service everything resets to the "no track" state, the time
                // label stops blinking, and rows redraw so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                setBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service plays this screen's playlist, so another
     * screen's playback never changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        setBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // setCurrentTime runs before setBlinking because setBlinking needs
                        // currentTimeText already looked up. Swapping them would skip showing the label on
                        // a freshly started screen.
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been nulled by onStop, so it is looked up again. A
                    // stopped service clears the title to "" unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        setBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // A full rebind reloads duration, position and title and restarts
                        // progressUpdater.
                        bindPlaybackUi();

                        setPlayPauseVisible(true);
                        setBlinking();
                        break;
                    // The play button comes back and the blinker starts, so the paused time
                    // flashes.
                    case Paused:
                        setPlayPauseVisible(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: while the service is stopped and the title
                // shows "Song", a new text "Song" turns the title into "".
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            message = "";
                    }
                }
                setTrackTitle(message);
            } else if (!"com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Ringtone Receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // PlaylistManager Receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;

            // samePlaylist is computed against the old local playlist before it is replaced; a
            // service with no playlist counts as the same. The manager's playlist then takes the
            // effective modes, is reconciled with the service, bound to the adapter (which may
            // auto-play), saved back and handed to the service when it was the same list.
            if ("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // An AudioService may be playing the playlist at this time!
                samePlaylist = true;
                if (audioService != null) {
                    samePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist currentPlaylist = Audio536256_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateModeIndicators();

                    savePlaylist();

                    if (samePlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    bindPlaybackUi();

                    // After a rebind, a paused service on this playlist blinks the time label
                    // while paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the remote playlist
                expandPlaylist();
            } else if ("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, because expandPlaylist asked the
                // manager to save after expanding; the refresh indicator is hidden whether or not
                // a playlist arrived.
                samePlaylist = true;
                if (audioService != null) {
                    samePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist currentPlaylist = Audio536256_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateModeIndicators();

                    if (samePlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping its current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.prepareComparison is called right before matches. When the service's playlist
        // matches, its index and state carry over as they are; when it is a different list, the
        // method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service index is kept when its item is still the service's current item;
                    // otherwise the new list is searched by item and then by URI. Example: service
                    // index 3 while its current track now sits at 5 in the new list makes indexOf
                    // return 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state so the adapter marks
                // rows correctly.
                newPlaylist.state = audioService.getState();
            }
            // The same steps run when the service had no playlist at all. playerType is set
            // after every hand-over, as in playTrack and onServiceConnected.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Resolves the stored file name through cacheService.getFilePath and checks the disk; false
     * without a cache service or for a null or empty name. CacheSyncTask calls it on its
     * background thread.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis is 0 or one
     * day as chosen by the callers.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.action.LOAD", null, this, Audio536256_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Audio536256_playlist.json");
        loadIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev711371.app835458.Audio536256.PlaylistManager.action.SAVE", null, this, Audio536256_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Audio536256_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE request, so the save
        // works on this object; the file name matches the one used for loading and expanding.
        Audio536256_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Example: with the service playing another screen's playlist, isNowPlaying is false, so the
     * play button shows and pause is hidden.
     */
    private void setPlayPauseVisible(boolean tabPlaying) {
        boolean isNowPlaying = tabPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isNowPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isNowPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // SHUFFLE keeps the current drawable with the primary tint; every other mode resets
            // the shuffle icon with the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and
            // differ only in tint, secondary for OFF and primary for ALL_TRACKS, because the
            // second setColorFilter call takes effect.
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(currentTime);
    }

    /**
     * statusText is updated even when no title view is found, so later comparisons with no_track
     * still see the latest text.
     */
    private void setTrackTitle(String trackTitleText) {
        statusText = trackTitleText;
        if (trackTitle == null)
            trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setText(trackTitleText);
    }

    /**
     * Ends the blink and shows the label. This needs currentTimeText already looked up, which
     * setCurrentTime does. Callers therefore set the time first.
     */
    private void setBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink of a paused track: each tick flips the label's visibility.
     */
    private void stopBlinking() {
        if (blinker != null)
            blinker.start();
    }
}
