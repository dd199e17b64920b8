/*
 * Drives an audio playlist screen. It lists tracks in a RecyclerView and shows play, pause, seek,
 * shuffle and repeat controls. Play, pause, stop and skip commands go to AudioService as
 * start-service intents, while the bound reference is used for queries, seeks and mode changes.
 * The playlist comes either straight from resource arrays or, when it is expandable, from the
 * playlist manager service, which is asked to load or expand it and answers through
 * PlaylistManagerReceiver and its static current-playlist slot. onStart binds the player and
 * registers three local receivers, onStop saves the list and unbinds and unregisters, and
 * onServiceConnected reconciles the activity's list with the service's and runs any pending
 * auto-play. Shuffle and repeat modes live in shared preferences, and track-info, ringtone, share
 * and cache actions come from the row context menu, with permission round trips carried by
 * pendingRequestCode and pendingRequestType.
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
 * Serves as click listener for the control buttons and as the row-click and context-menu listener
 * passed to PlaylistAdapter. Its fields carry playback, dialog and permission state between
 * lifecycle callbacks, and most of them are restored from the saved bundle in onCreate.
 */
public class Audioplayer_1600032227_f0023e4b80 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PodcastAdapter.AdapterClickListener, PodcastAdapter.AdapterContextListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1600032227_f0023e4b80_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Left empty without calling super, so the superclass's handling of this hint does not run for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // onCreate looks up the music_controls stub, the recycler and contentAdLayout in this
        // layout, and it calls methods on the recycler without a null check, so that view must
        // exist.
        setContentView(R.layout.audio_main);
    }

    /**
     * Obtained first thing in onCreate because onStart registers all three receivers with it and
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Root of the track-info dialog body, inflated when dialog 2 is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The list shown in the recycler. It is replaced by the resource-built list, by the playlist
     * manager's result, or by the service's own instance when onServiceConnected finds both
     * describe the same list.
     */
    private Playlist playlist;
    /**
     * Set only when a real toolbar colour arrives in onToolbarSwatchReady; it then becomes the
     * background of the controls bar.
     */
    private int backgroundColor;
    /**
     * -1 means not yet set; onCreate fills it from ActivityIntents.getActivityId, and the share
     * actions pass it to ActivityIntents.getAppName.
     */
    int defaultColor = -1;
    /**
     * Initial tint for the main controls, kept only when applyThemeColors finds neither a passed
     * colour nor a toolbar theme attribute.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors resets it
     * from accentColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu group ids; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending sound action applies to; -1 means none. Both pending fields are set
     * together and cleared together.
     */
    private int pendingRequestType = -1;
    /**
     * Vertical scroll of the track-info dialog, saved in the bundle so a recreated dialog reopens
     * at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text shown by dialog 2; they are filled by fillTrackInfo or
     * the tag callback and kept across restarts through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built by fillTrackInfo; empty for tracks that are not live
     * streams.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means dialog 3 is up or about to start a fetch;
     * it is saved as a parcelable so a restart can resume it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch (metadata, asset or remote task), cancelled when dialog 3 is
     * cancelled and in onDestroy.
     */
    LoadTask trackInfoTask;
    /**
     * URL of the last stream whose metadata lookup failed with code -1 or -3; isNewTrackInfo
     * compares against it so that stream is not queried again. It is written from the metadata
     * task's error callback.
     */
    volatile String lastBadHtml;
    /**
     * Last text sent to the title view, stored even when the view is missing so saved state and
     * the no-track comparisons still see it.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * True when the playlist is built through the playlist manager service instead of directly
     * from resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so only expandable lists offer a
     * refresh.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onServiceConnected and null until then, so every use is guarded; onStop unbinds but
     * leaves it set, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set by cacheConnection; while it is null, the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation, cancelled in onStop so it does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListing pendingTask;
    /**
     * One toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queuing after it.
     */
    private Toast statusToast = null;
    /**
     * The four context-menu flags and shareAllowed start false; each gates its menu item, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareContextAllowed = false;
    /**
     * Controls the share action in the options menu: when true it is always shown as an action,
     * otherwise it is removed.
     */
    private boolean shareAllowed = false;
    /**
     * Set when the activity is being kept across a configuration change and reset in onPause.
     */
    private boolean configRetained;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding is set just before bindService.
     * Together they stop onStart from binding twice while a bind is still in flight, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Assumed present in the layout: onCreate and several click paths call getAdapter on it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item whose action view doubles as the progress indicator; null when the menu has
     * not been built or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * True only on a fresh start that did not come from the notification; it asks for track 0 to
     * start once both the list and the service are ready.
     */
    private boolean autoPlayPending;
    /**
     * Row to start on a fresh launch, taken from the AutoPlayTrack extra; -1 means none. When set
     * it takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog is on screen; it is saved so a restart knows to reload the
     * list with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * A toolbarColor of -1 means no colour was supplied, so the accent becomes the contrast colour
     * of the toolbar theme, when that theme attribute exists; any other value is used directly as
     * the accent.
     */
    private void applyThemeColors(int toolbarColor) {
        if( toolbarColor == -1 )
        {
            int containerTheme = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (containerTheme != 0) {
                accentColor = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, containerTheme));
            }
        }
        else {
            accentColor = toolbarColor;
        }
        // The secondary tint equals the accent unless a toolbar theme exists, in which case it is
        // derived from the accent, so indicators can look dimmer than the main controls.
        secondaryColor = accentColor;
        int containerTheme = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (containerTheme != 0) {
            secondaryColor = ScreenUtils.getSecondaryColor(accentColor);
        }


        // Each control is looked up and null-checked separately because the controls come from a
        // ViewStub that may not have produced them.
        ImageView controlImageView = (ImageView) findViewById(R.id.play);
        if (controlImageView != null) {
            controlImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView) findViewById(R.id.pause);
        if (controlImageView != null) {
            controlImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        controlImageView = (ImageView) findViewById(R.id.prev);
        if (controlImageView != null) {
            controlImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView) findViewById(R.id.next);
        if (controlImageView != null) {
            controlImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the secondary tint here; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when their mode is on.
        controlImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlImageView != null) {
            controlImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        controlImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlImageView != null) {
            controlImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A toolbar colour of -1 leaves the controls bar background as it was, and the body text
     * colour, which may also be -1, goes on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        LinearLayout containerView;
        if( toolbarColor != -1 ) {
            backgroundColor = toolbarColor;
            // Null when no LinearLayout with this id is found, in which case only the tints below
            // are changed.
            containerView = (LinearLayout)findViewById(R.id.music_controls);
            if( containerView != null ) {
                containerView.setBackgroundColor(backgroundColor);
            }
        }

        // The body text colour becomes the accent, so controls keep the same contrast as text
        // against the toolbar colour.
        applyThemeColors(bodyTextColor);
    }

    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Drives the paused-state blink of the elapsed time: startTimeBlink starts it when playback of
     * this list pauses, and resetTimeBlink stops it and forces the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run() {
                    // The tick does nothing until the time view has been looked up by
                    // setCurrentTime.
                    if (currentTimeView != null) {
                        if( blinkVisible ) {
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
     * Yields the lower-cased "audio" followed by "_event"; the analytics call sites invoke it
     * before tracking.
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1600032227_f0023e4b80_activity_title);

        // The stub is swapped for the music_controls layout. Setting the inflated id to NO_ID
        // keeps whatever id that layout's root declares, and if inflation yields nothing the stub
        // is hidden.
        final ViewStub playbackControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControlsStub != null) {
            playbackControlsStub.setLayoutResource(R.layout.music_controls);
            playbackControlsStub.setInflatedId(View.NO_ID);
            View updateView = playbackControlsStub.inflate();
            if (updateView == null) {
                playbackControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need their listener set.
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffleIndicator != null ) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if( repeatIndicator != null ) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled once; a value other than -1 is kept.
        if( defaultColor == -1 ) {
            defaultColor = ActivityIntents.getActivityId(this);
        }

        // true when track info was shown or being fetched before the restart
        boolean restoredTrackInfo = false;
        // A saved bundle means a restart, so dialog, status and menu-progress state are restored
        // here instead of being recomputed.
        if( savedInstanceState != null ) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means an info fetch was running, which counts as track info being
            // restored even if the dialog was not yet showing.
            if( trackInfoItem != null ) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status back into the title view right away, before the service
            // reconnects.
            if( statusText != null ) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play row is read only on a fresh start, so recreating the activity does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: opened from the notification, or recreated after rotation, gives false, so the
        // current playback is not replaced by track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already busy with this list, no new load is started; its broadcast
        // will deliver the result. Only a fresh start needs to recompute whether the list is
        // expandable.
        if( Audioplayer_1600032227_f0023e4b80_PlaylistManager.isLoadingOrExpanding(this) ) {
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1600032227_f0023e4b80_track_types,
                        R.array.Audioplayer_1600032227_f0023e4b80_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in flight shows the refresh progress; startRefreshing defers it until
            // the menu exists if needed.
            if( Audioplayer_1600032227_f0023e4b80_PlaylistManager.isExpanding(this) ) {
                startRefreshing();
            }
        }
        else {
            // No manager work in progress: an expandable list is loaded from its saved file, and
            // any other list is built from the resource arrays at once.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1600032227_f0023e4b80_track_types,
                    R.array.Audioplayer_1600032227_f0023e4b80_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
                // 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, well inside long
                // range.
                long maxAge = 24 * 60 * 60 * 1000;
                // While track info was showing or being fetched, 0 is passed as the max age
                // instead of the 24-hour limit.
                if( showingTrackInfo || restoredTrackInfo ) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            }
            else {
                // Uses the same fixed id as expandPlaylist, so both ways of building the list
                // produce a playlist with the same id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audioplayer_1600032227_f0023e4b80.this);
                playlistBuilder.id = "Audioplayer_1600032227_f0023e4b80/playlist_11";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(
                        Audioplayer_1600032227_f0023e4b80.this,
                        R.array.Audioplayer_1600032227_f0023e4b80_track_files,
                        R.array.Audioplayer_1600032227_f0023e4b80_track_titles,
                        R.array.Audioplayer_1600032227_f0023e4b80_track_descriptions,
                        R.array.Audioplayer_1600032227_f0023e4b80_track_types);
                // Modes come from getShuffleMode and getRepeatMode, so the built list starts with
                // the modes saved in preferences.
                tracksBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Shows the list and, if the service is already bound, runs the pending auto-play.
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // First pass with -1 derives the colours from the theme; onToolbarSwatchReady may repaint
        // them later with real swatch colours.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a preference changed elsewhere takes effect on return.
        playerType = PodcastPreferences.readDefaultPlayMode(this);

        // Binds only when neither bound nor already binding. The START action and player type 0 go
        // with the bind, and BIND_AUTO_CREATE creates the service if it is not running; the result
        // arrives in playerConnection.
        if( !serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so every start registers exactly once.
        if( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the two results of SetRingtoneService, which setItemAsSound starts.
        if( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's load, save, expand and error results for this screen's
        // list.
        if( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service reference is held; onServiceConnected
        // refreshes again once the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built lists need work here. An expanded status re-runs the expansion, a
        // saved status reloads the file with the 24-hour limit, and any other status does nothing.
        if( playlistExpandable ) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1600032227_f0023e4b80_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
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

        // Saved here so the scroll position and current track survive even if the activity is
        // killed after pausing.
        saveListPosition();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a save does not start on
        // top of one in progress.
        if( playlistExpandable && !Audioplayer_1600032227_f0023e4b80_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }
        // cancel(true) may interrupt the task's thread; the field is nulled so a later start
        // creates a new task.
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both bind flags are cleared so the next onStart binds again.
        if( serviceBound ) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting the cached views makes the next use look them up again. A null trackTitleView
        // also makes updatePlaybackUi rewrite the status text.
        trackTitleView = null;

        // A null seek bar also ends the progressUpdater loop, which checks it before rescheduling.
        seekBar = null;

        // Collapses any refresh progress and clears the deferred start request.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // Stops an info fetch whose callbacks would otherwise show dialogs on a destroyed
        // activity.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending; onCreate treats its presence as a reason to
        // restore track info.
        if( trackInfoItem != null ) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog only while it is showing; otherwise the last
        // stored value is saved.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Keys must match the ones onCreate reads.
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
    protected void onRestoreInstanceState(Bundle satedInstanceState) {
        // All restoring happens in onCreate from the same bundle, so nothing more is done here.
        super.onRestoreInstanceState(satedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the playlist manager service to build the full list from the four resource arrays,
        // save it to the JSON file, and broadcast PLAYLIST_EXPANDED, which PlaylistManagerReceiver
        // handles.
        Intent intent = new Intent(
            "com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audioplayer_1600032227_f0023e4b80_PlaylistManager.class);
            // An empty list carrying the fixed id and the saved modes is placed in the manager's
            // static slot before the service starts, so the manager can find it there when it
            // handles the request.
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audioplayer_1600032227_f0023e4b80.this);
            playlistBuilder.id = "Audioplayer_1600032227_f0023e4b80/playlist_11";
            playlistBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
            playlistBuilder.shuffleMode = getShuffleMode();
            playlistBuilder.repeatMode = getRepeatMode();
            playlistBuilder.ownerClassName = getClass().getName();
            Audioplayer_1600032227_f0023e4b80_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1600032227_f0023e4b80_track_files);
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1600032227_f0023e4b80_track_titles);
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1600032227_f0023e4b80_track_descriptions);
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1600032227_f0023e4b80_track_types);
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Audioplayer_1600032227_f0023e4b80_playlist.json");
            intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress until the expanded or error broadcast arrives.
        startRefreshing();
    }

    private void refreshPlaylistView() {
        // Nothing to show before onCreate has found the recycler.
        if( recyclerView == null ) return;

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the list so the adapter is reused.
        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1600032227_f0023e4b80));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the first row saved in onPause.
        restoreListPosition();

        if( playlist != null && audioService != null ) {
            // Auto-play runs at most once: both flags are cleared whether or not playback starts.
            // Example: autoPlayTrack 2 with the service stopped plays row 2; with the service
            // paused on this same list nothing starts and the request is dropped.
            if( autoPlayTrack >= 0 ) {
                Playlist other = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(other);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if( autoPlayPending ) {
                Playlist other = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(other);
                if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int rowIndex) {
        // Negative rows, such as RecyclerView.NO_POSITION, are ignored.
        if( rowIndex < 0 ) return;

        playTrackAt(rowIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", ANALYTICS_ACTION_PLAY, "Audioplayer_1600032227_f0023e4b80");
    }

    private void playTrackAt(int rowIndex) {
        // The selection is moved first so the adapter and the service see the new current row.
        if (playlist != null) {
            playlist.setCurrentIndex(rowIndex);
        }

        AudioItem item = null;
        // The item comes from the adapter rather than the playlist, and nothing is sent unless the
        // adapter returns an item for this row.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if( playlistAdapter != null ) {
            item = playlistAdapter.getItem(rowIndex);
        }

        // The service gets this list, player type 0 and auto-play off before the PLAY intent
        // carries the row index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", rowIndex);
            startService(intent);

            // Forces the next updatePlaybackUi to replace the title with the new track's text.
            trackTitleView = null;

            // If the bind was lost, binding again with the play intent delivers a fresh service
            // reference through playerConnection; otherwise the controls refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder holds a reference to the service; its value may be null, which is why the
            // steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar and buttons now that the service can be queried.
            updatePlaybackUi();

            // Restores the paused-time blink when playback of this list was left paused.
            if( audioService != null && isPlayingThisList()
                    && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startTimeBlink();
            }

            // Reconciles the two lists. An empty service list receives ours; the same list makes
            // the activity adopt the service's instance, so its current row and state are shown; a
            // different list is left playing untouched.
            if (playlist != null && audioService != null ) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(pl);
                        }
                    }
                }

                // As in refreshPlaylistView, auto-play starts only when the service is stopped, or
                // paused on a different list. autoPlayTrack wins over autoPlayPending.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if( autoPlayTrack >= 0 ) {
                    if( canAutoPlay ) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending ) {
                    if( canAutoPlay ) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Repaints the indicators from the saved modes, which may have changed while unbound.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy, and serviceBinding is left as it was.
            serviceBound = false;
        }
    };

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Private preference file that holds the REPEAT_MODE and PLAYLIST_MODE keys; the list position
     * lives separately in the activity's own preferences.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev711371.app835458.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's list and the icon, then stores its enum
     * name. commit writes synchronously, so the mode is saved before this returns; a null or empty
     * message shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if( audioService != null ) audioService.setRepeatMode(repeatMode);
        if( playlist != null ) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getAudioPrefs();
        if( pref != null ) {
            SharedPreferences.Editor editor = pref.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both lists. Choosing shuffle reshuffles the activity's list, and the
     * service's list is shuffled separately only when it does not match the activity's.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if( audioService != null ) servicePlaylist = audioService.getPlaylist();
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                if( playlist == null || !servicePlaylist.matches(playlist) ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences pref = getAudioPrefs();
        if( pref != null ) {
            SharedPreferences.Editor editor = pref.edit();
            if( editor != null ) {
                // Stored under PLAYLIST_MODE as the enum name, which loadSavedShuffleMode parses
                // back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference wins. The list, service and OFF fallbacks apply only when
     * loadSavedRepeatMode returns null, which happens only without a preferences object, because
     * the lookup itself defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if( repeatMode == null ) {
            if( playlist != null ) repeatMode = playlist.repeatMode;
            else if( audioService != null ) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference first, then the list, the service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if( shuffleMode == null ) {
            if( playlist != null ) shuffleMode = playlist.shuffleMode;
            else if( audioService != null ) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Parses the stored name with valueOf, which throws IllegalArgumentException for a name that
     * is not a RepeatMode constant; an absent key gives OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getAudioPrefs();
        if( pref != null ) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Parses the stored name with valueOf, so an unknown name throws; an absent key gives
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getAudioPrefs();
        if( pref != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the activity-private preferences, not getAudioPrefs; with nothing stored it scrolls to
     * row 0.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if( pref != null ) {
            int listIndex = pref.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's state and current row when a list
     * exists. Example: a list scrolled so that only part of a row shows yields -1, which is stored
     * as 0.
     */
    private void saveListPosition() {
        int firstVisibleItem;

        if( layoutManager != null ) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( firstVisibleItem == -1 ) {
                firstVisibleItem = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if( pref != null ) {
                SharedPreferences.Editor editor = pref.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if( playlist != null ) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private final static String ANALYTICS_ACTION_PLAY = "Play";
    private final static String ANALYTICS_ACTION_REFRESH = "Refresh";

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed the share item is forced onto the action bar with a share icon;
        // otherwise it is removed from the inflated menu.
        if( shareAllowed ) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if( menuItem != null ) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( menuItem != null ) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A progress request made before the
        // menu existed starts now that the item can be found.
        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( startProgressWhenReady ) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls a three-argument superclass overload with the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Starts on shuffle-on and switches to shuffle-off when the saved mode is SEQUENTIAL, then
        // checks that submenu entry.
        int itemId = R.id.shuffle_mode_on;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if( menuItem != null ) {
            SubMenu submenu = menuItem.getSubMenu();
            if( submenu != null ) {
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    itemId = R.id.shuffle_mode_off;
                }
                menuItem = submenu.findItem(itemId);
                if( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Starts on repeat-off; ONE_TRACK and ALL_TRACKS pick their own entries, and any other
        // mode keeps off.
        itemId = R.id.repeat_mode_off;
        menuItem = menu.findItem(R.id.repeat_mode);
        if( menuItem != null ) {
            SubMenu submenu = menuItem.getSubMenu();
            if( submenu != null ) {
                switch(getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(itemId);
                if( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        Toast toast;

        switch (item.getItemId()) {
            // The repeat choices act only with a loaded list; without one, retVal stays false and
            // the item falls through to the superclass.
            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices apply the mode and still return false, so the superclass
                // also sees the selection.
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.goto_current_track:
                toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            case R.id.refresh:
            {
                // Saves the scroll position before the list is rebuilt, so refreshPlaylistView can
                // scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", ANALYTICS_ACTION_REFRESH, "Audioplayer_1600032227_f0023e4b80");
                break;
            }
            case R.id.share:
            {
                // Message order: the service's now-playing text plus a remote URI when something
                // is prepared; otherwise the activity's current item; otherwise the app name.
                // Example: now-playing text "Song A" for a remote item gives the listening_to text
                // for "Song A", a space, then the item's URI.
                String message = "";
                if( audioService != null && audioService.isPrepared() ) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the message
                    // empty.
                    if( nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)) ) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if( nowPlayingItem != null && nowPlayingItem.isRemote() ) {
                        if( message.length() > 0 ) {
                            message += " ";
                        }
                        message += nowPlayingItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(nowPlayingItem);
                }
                // Any path that produced nothing falls back to sharing the app name.
                if( message.length() == 0 ) {
                    String shareText = ActivityIntents.getAppName(this, defaultColor);
                    message = getString(R.string.listening_to, shareText);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
            }
                break;
            case R.id.stop:
                if(audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                retVal = false;
                break;
        }

        // retVal true short-circuits, so the superclass sees only the items not handled here.
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists, a list is loaded, and the service's list is the same
     * list; the controls and broadcasts react only then.
     */
    private boolean isPlayingThisList() {
        if( audioService != null && playlist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( playlist.isSamePlaylist(servicePlaylist) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
        // Builds the menu only for a valid row. The group id selects the action and the item id
        // carries the row, so onContextItemSelected needs no other state.
        if (playlist != null && playlist.isValidIndex(rowIndex) ) {
            AudioItem item = playlist.getItem(rowIndex);

            if( item != null ) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item.
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; see hasTelephony.
            if( ringtoneAllowed && hasTelephony() ) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if( notificationAllowed ) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if( alarmAllowed ) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if( shareContextAllowed ) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids select the action and item ids are playlist rows. Groups 1 to 4 and 6 come from
     * onCreateItemContextMenu. The other groups are handled here but are not added by
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        Intent intent;

        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if( itemId == -1 )
            return super.onContextItemSelected(item);

        switch( item.getGroupId() ) {
            case 1:
                // Groups 1 to 3 first need permission to write system settings; with it,
                // handleSoundPermission checks storage permission next, and without it the
                // settings screen is requested and the action resumes in onActivityResult.
                if( ringtoneAllowed ) {
                    if( canWriteSettings() )
                        handleSoundPermission(1, itemId);
                    else
                        requestSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if( notificationAllowed ) {
                    if( canWriteSettings() )
                        handleSoundPermission(2, itemId);
                    else
                        requestSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if( alarmAllowed ) {
                    if( canWriteSettings() )
                        handleSoundPermission(3, itemId);
                    else
                        requestSettingsPermission(3, itemId);
                }
                break;
            case 4:
                // Shares one row's text; a missing list or row shows an error toast instead.
                if( shareContextAllowed ) {
                    Intent sendIntent = null;
                    if( playlist != null ) {
                        AudioItem audioItem2 = playlist.getItem(itemId);
                        if( audioItem2 != null ) {
                            String message = buildNowPlayingText(audioItem2);
                            if( message.length() == 0 ) {
                                message = getString(R.string.listening_to, ActivityIntents.getAppName(this, defaultColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if( sendIntent != null ) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 12:
                // Downloads a remote, non-live track without playing it, directly through the
                // bound cache service or by starting it with a DOWNLOAD intent.
                if( playlist != null ) {
                    AudioItem audioItem2 = playlist.getItem(itemId);
                    if (audioItem2 != null) {
                        if (audioItem2.isRemote()) {
                            if (!audioItem2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem2.uri, false);
                                } else {
                                    intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem2.uri);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            case 11:
                // Downloads a remote, non-live track and then plays it. The play request is packed
                // into a PendingIntent that is handed to the cache service.
                if( playlist != null ) {
                    AudioItem audioItem2 = playlist.getItem(itemId);
                    if (audioItem2 != null) {
                        if (audioItem2.isRemote()) {
                            if (!audioItem2.type.isLiveStream()) {
                                // Two separate request codes from RequestCodes.next keep the play
                                // and load PendingIntents apart.
                                int requestCode = RequestCodes.next();

                                Playlist playlist2 = playlist;
                                String title = audioItem2.title;

                                    // The play intent names the row, the player type, the list id
                                    // and the manager's action prefix, plus a PendingIntent that
                                    // loads the saved JSON playlist.
                                    Intent playIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                                    if (playlist2 != null) {
                                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist2.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1600032227_f0023e4b80_PlaylistManager.getActionPrefix());
                                    if( title != null && !title.isEmpty() ) {
                                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", title);
                                    }
                                    intent = Audioplayer_1600032227_f0023e4b80_PlaylistManager.createLoadIntent(this, "Audioplayer_1600032227_f0023e4b80_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                                // The download is started only if the play PendingIntent was
                                // created; otherwise an error toast is shown.
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem2.uri);
                                        intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        this.startService(intent);
                                    } else {
                                        audioCacheService.startDownload(audioItem2.uri, false, true, playPendingIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Audio", ANALYTICS_ACTION_PLAY, "Audioplayer_1600032227_f0023e4b80");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy of a row's track, through the bound service or with a
                // DELETE intent.
                if( playlist != null ) {
                    AudioItem audioItem2 = playlist.getItem(itemId);
                    if (audioItem2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem2.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem2.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem2 = playlist.getItem(itemId);
                    if (audioItem2 != null) {
                        audioCacheService.cancelDownload(audioItem2.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the row as a tap would, and record a Play event.
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", ANALYTICS_ACTION_PLAY, "Audioplayer_1600032227_f0023e4b80");
                break;
            case 15:
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", ANALYTICS_ACTION_PLAY, "Audioplayer_1600032227_f0023e4b80");
                break;
            case 6: {
                // Stores the row's item and shows progress dialog 3; onPrepareDialog then starts
                // the fetch for trackInfoItem.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            case 16:
                // Pause and stop act only when the service plays this list and the row is its
                // current one; other rows are ignored.
                if( audioService != null && playlist != null ) {
                    Playlist other = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(other) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if( audioService != null && playlist != null ) {
                    Playlist other = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(other) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Restart: for the current row of the playing list, seek to 0 and reset its stored
                // cache progress; for any other row only the stored progress is reset, and only
                // with the bound cache service. The list redraws if anything changed.
                if( audioService != null && playlist != null ) {
                    Playlist other = audioService.getPlaylist();
                    boolean requestUpdate = false;
                    if (playlist.isSamePlaylist(other) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if( audioCacheService != null ) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        requestUpdate = true;
                    }
                    else if( audioCacheService != null ) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        requestUpdate = true;
                    }
                    if( requestUpdate ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the action before asking, because the permission result arrives in another callback.
     * permCode doubles as the request code, so onRequestPermissionsResult can tell ringtone,
     * notification and alarm apart.
     */
    private void handleSoundPermission( int permCode, int selectedItem ) {
        pendingRequestCode = permCode;
        pendingRequestType = selectedItem;
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            // When the system says a rationale is due, the request is made only after the user
            // presses OK; any other button or a cancel clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audioplayer_1600032227_f0023e4b80.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permCode);
            }
        }
        else {
            // With storage permission already granted the sound is set immediately and the pending
            // fields are cleared.
            switch (permCode) {
                case 1:
                    setItemAsSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * The same listener serves both buttons, so it must branch on the button code it receives.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request code is the sound type chosen in the context menu; the row comes from
        // pendingRequestType. A denial does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass, so a stale
        // action cannot be replayed later.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Asks before opening the system write-settings screen for this package. Request code 50
     * brings the user back to onActivityResult, which resumes the pending action if the permission
     * is now held.
     */
    private void requestSettingsPermission( int permCode, int selectedItem ) {
        pendingRequestCode = permCode;
        pendingRequestType = selectedItem;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent launchIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                launchIntent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
                                startActivityForResult(launchIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Before Android M the write-settings permission is granted at install, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Created with the activity, so its looper is the activity's thread; fetch callbacks post
     * dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the track info dialog for the given item and metadata.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        // Cleared before posting, so a save that happens in between no longer records a pending
        // fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than dismissing it means a later showDialog(3)
                    // builds a fresh progress dialog.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // A new info dialog always starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }

    }

    /**
     * False for a null URL or for the URL last marked bad. Example: after a stream's metadata
     * lookup failed with -3, the same URL returns false and its dialog shows without stream
     * statistics.
     */
    private boolean isNewTrackInfo(String currentFilename) {
        return currentFilename != null && !currentFilename.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info; onPrepareDialog fills its view each time it is shown. OK
            // or cancel clears showingTrackInfo so a restart does not reopen it.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            // Dialog 3 is an indeterminate progress dialog shown while info is fetched. Cancelling
            // it stops the task and removes the dialog, but only while a task is running.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
            }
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

        // Runs on every showDialog, so the fetch for dialog 3 starts here, and dialog 2 is
        // refilled from the trackInfo fields.
        switch( id ) {
            case 3:
                // Reads the field once, so the callbacks below keep the item even after the field
                // is cleared.
                AudioItem itemCopy = trackInfoItem;
                if( itemCopy != null ) {
                    final AudioItem item = itemCopy;
                    // Live streams get server statistics from a metadata task, unless this URL
                    // already failed, in which case the dialog shows with empty metadata straight
                    // away.
                    if (itemCopy.type.isLiveStream()) {

                        if( isNewTrackInfo(itemCopy.uri) ) {
                            trackInfoItem = itemCopy;
                            DownloadCallbacks metadataTask = new DownloadCallbacks(
                                    new DownloadCallbacks.DownloadListener() {
                                        @Override
                                        public void onMetadata(DownloadResult result) {
                                            showTrackInfo(item, result);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // As in the siblings: a stream with no statistics (-1)
                                            // or a bad URL (-3) is not asked again.
                                            if (code == -3 || code == -1) {
                                                lastBadHtml = url;
                                            }
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                            trackInfoTask = metadataTask;
                            // The task is stored in trackInfoTask first so a cancel of the
                            // progress dialog can stop it.
                            metadataTask.execute(new String[]{itemCopy.uri});
                            break;
                        }

                        showTrackInfo(itemCopy, DownloadResult.empty());
                        break;
                    }

                    // Non-stream tracks read their tags: bundled assets through a file descriptor,
                    // anything else by URI.
                    trackInfoItem = itemCopy;
                    TrackInfoCallback callbacks = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Tags fill artist, album and year, as in the siblings.
                            removeDialog(3);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (itemCopy.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = itemCopy.uri;
                            // Bundled tracks live under the playlist's folder when one is set.
                            // Example: folder "music" and file "a.mp3" give the asset path
                            // "music/a.mp3"; an empty folder leaves the file name alone.
                            String musicFolder = playlist.folder;
                            String assetPath = musicFolder != null && !"".equals(musicFolder) ? musicFolder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch( IOException ex ) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if( handler != null ) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast toast = Toast.makeText(Audioplayer_1600032227_f0023e4b80.this,
                                                getString(R.string.error_getting_info_for, item.title),
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callbacks);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{itemCopy.uri});
                }
                else {
                    // Reached when no item is pending, for example after the fetch finished or was
                    // cancelled; the progress dialog is removed and an error toast shown.
                    if( handler != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast toast;
                                toast = Toast.makeText(Audioplayer_1600032227_f0023e4b80.this, R.string.error_getting_track_info, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                }
                break;
            case 2:
                ScrollView scrollView;
                // Each section below shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise, so empty fields leave no gaps.
                if( showingTrackInfo && trackInfoView != null ) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied only when the description is shown.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView sv = scrollView;
                                // Posted so the scroll happens after the dialog has been laid out;
                                // scrolling earlier would have no content height to scroll within.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            // Code 50 is the write-settings screen opened by requestSettingsPermission. If the
            // permission is now held, the stored action continues into the storage-permission
            // step; otherwise it is dropped.
            case 50: {
                if( canWriteSettings() ) {
                    if( pendingRequestCode != -1 && pendingRequestType != -1 ) {
                        handleSoundPermission(pendingRequestCode, pendingRequestType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager is treated as having telephony, so only a reported phone type
        // of NONE returns false.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if( tm == null ) {
            return true;
        }
        if( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
            return false;
        }
        return true;
    }

    private void setItemAsSound( int rowIndex, int typeMask ) {
        // Setting a sound needs mounted external storage, a list, a valid row, and a track that is
        // not a live stream. A ringtone additionally needs telephony; each failed check shows its
        // own toast.
        if( isStorageMounted() ) {
            Toast toast;

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(rowIndex)) {
                    item = playlist.getItem(rowIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(typeMask)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if( !hasTelephony() && typeMask == RingtoneManager.TYPE_RINGTONE ){
                            toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else {
                            // SetRingtoneService gets the item, the list folder and the sound
                            // type, and reports back through the broadcasts SetRingtoneReceiver
                            // listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", typeMask);
                            this.startService(intent);
                        }
                    }
                } else {
                    toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(typeMask)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the context menu are valid; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName( int typeMask ) {
        switch( typeMask ) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeMask));
        }
    }

    private static boolean isStorageMounted() {
        // Compares against MEDIA_MOUNTED, so read-only storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Joins artist, album and year that are present with ", " in brackets after the title.
     * Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". A remote
     * item gets a space and its URI appended, and an item without a title falls back to its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if( item != null ) {
            String title = item.title;
            if( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if( hasArtist || hasAlbum || hasYear ) {
                    String metadata = "";
                    if( hasArtist ) {
                        metadata += artist;
                        if( hasAlbum ) metadata += ", " + album;
                        if( hasYear ) metadata += ", " + year;
                    }
                    else if( hasAlbum ) {
                        metadata += album;
                        if( hasYear ) metadata += ", " + year;
                    }
                    else if( hasYear ) {
                        metadata += year;
                    }
                    title += " (" + metadata + ")";
                }
                nowPlaying = title;
                if( item.isRemote() ) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if( uri != null && uri.length() > 0 ) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The result is always formatted through listening_to, even when nothing was found for the
        // item.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onClick(View view) {

        if(view != null ) {
            int id = view.getId();

            // Play sends the activity's list and its current row to the service; the row index is
            // passed exactly as the list reports it.
            if( id == R.id.play ) {
                if (audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if( playlist != null ) { index = playlist.getCurrentIndex(); }
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", ANALYTICS_ACTION_PLAY, "Audioplayer_1600032227_f0023e4b80");
                }
            }
            else if( id == R.id.pause ) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if( id == R.id.stop ) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if( id == R.id.prev ) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local selection moves and the rows redraw, and with no list a
                // toast is shown.
                if( isPlayingThisList() ) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if( id == R.id.next ) {
                // Mirrors prev: the service advances when it plays this list, otherwise the list
                // advances locally with reason MANUAL.
                if( isPlayingThisList() ) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if( id == R.id.indicator_shuffle ) {
                // Toggles between sequential and shuffle, with a toast naming the new state.
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    applyShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if( id == R.id.indicator_repeat ) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // toasting each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The expanded refresh action view serves as the progress indicator. Before the menu exists
     * the request is remembered, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshing() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when there is no refresh item, so a later menu build
     * does not start progress.
     */
    private void stopRefreshing() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Looked up on every call, because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live values are shown only while the service plays this list; otherwise the whole
            // bar is reset to the no-track state.
            if (audioService != null && isPlayingThisList() ) {
                seekBar.setEnabled(true);
                // The maximum is the track duration in milliseconds, so positions from the service
                // map directly to progress.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, no status is stored
                    // yet, or the placeholder is showing, so an error message from the service
                    // stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatMillis(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater takes over the once-a-second updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this list's playback; the time label
                        // follows the thumb either way.
                        if (fromUser && audioService != null ) {
                            if( isPlayingThisList() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the bar and elapsed time, then reschedules itself every 1000 ms while the service
     * plays. It stops on its own once playback stops or onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 is shown as "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing the max age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the list instead.
     */
    private void loadPlaylistFile( long maxAge ) {
        Intent intent
                = new Intent("com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1600032227_f0023e4b80_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Audioplayer_1600032227_f0023e4b80_playlist.json");
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list goes through the manager's static slot rather than the intent, so it is placed
     * there before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1600032227_f0023e4b80_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Audioplayer_1600032227_f0023e4b80_playlist.json");
        Audioplayer_1600032227_f0023e4b80_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Pause shows only while playback is running on this list; otherwise play shows. Exactly one
     * of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActiveList = false;
        if( isPlaying ) {
            if (isPlayingThisList()) {
                isActiveList = true;
            }
        }
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if( isActiveList ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( isActiveList ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shuffle on keeps the current drawable and takes the accent tint; sequential resets the
     * shuffle drawable with the dimmer secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one gets its own icon in the accent colour, repeat-all the plain repeat icon in the
     * accent colour, and off the plain icon in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the single toast is created on first use and then
     * re-texted, so rapid toggles replace each other.
     */
    private void showToast(String message) {
        if( message != null && message.length() > 0 ) {
            if( statusToast == null ) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( statusToast != null ) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached, so these setters work whenever they are
     * first called.
     */
    private void setTotalTime( String totalTime ) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if( totalTimeView != null ) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime( String currentTime ) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if( currentTimeView != null ) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setStatusText( String newStatusText ) {
        statusText = newStatusText;
        // The cache is refilled after onStop or playTrackAt clear it; statusText is updated even
        // when the view cannot be found.
        if( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(newStatusText);
        }
    }

    private void resetTimeBlink() {
        // Stops the blink and forces the time visible, so a stopped timer cannot leave it hidden
        // mid-blink.
        if( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the service
     * maps the name to a path and the file system is checked.
     */
    private boolean isCachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem item, DownloadResult metadata) {
        // The empty-result instance is recognised by identity. Example: metadata with song title
        // "Live Set" gives the item title, two line separators, then "Live Set".
        if( metadata != null && metadata != DownloadResult.empty() ) {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline, chosen by a nonzero serverStatus, then current and
            // unique listeners, peak listeners, max listeners and bitrate.
            trackInfoShoutcast =
                    getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSep +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSep +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSep +
                            getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Streams carry no tags, so these fields are emptied and their sections are hidden in
        // dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Resets progress and time without touching the maximum or the enabled state.
     */
    private void resetSeekBar() {
        if( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if( blinkTimer != null ) {
            blinkTimer.start();
        }
    }

    /**
     * Hands the given playlist to the service, keeping the track that the service is playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if( audioService != null && newPlaylist != null ) {
            Playlist other = audioService.getPlaylist();
            if( other != null ) {
                // prepareComparison is called before matches so the comparison has whatever setup
                // it needs.
                Playlist.prepareComparison();
                // When the service already holds a list matching the activity's, the current-row
                // search is skipped; a service list that is neither that nor the same list as
                // newPlaylist is left alone, and nothing is handed over.
                if( !other.matches((Object) playlist) ) {
                    if( !other.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    // The service's current row is kept if it still holds the item being played;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by URI. Example: rows reordered so the playing track moved from row 3 to row
                    // 5 gives index 5.
                    int newTrackIndex = other.getCurrentIndex();
                    if( newTrackIndex == -1 || !AudioItem.areSame(other.getItem(newTrackIndex), audioService.getCurrentItem()) ) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if( audioItem != null ) {
                            newTrackIndex = newPlaylist.indexOf(audioItem);
                            if( newTrackIndex == -1 ) {
                                newTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // row unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Copies the service's playback state so the new list reports the same state the
                // service is in.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's list and services from
         * the background thread through it.
         */
        Audioplayer_1600032227_f0023e4b80 activity;

        @Override
        protected Boolean doInBackground(Object[] arguments) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            CacheItem item;
            String sourceUri;

            if( playlist != null && activity.audioCacheService != null ) {
                // When keeping downloads is off, every cached flag is cleared and downloaded
                // entries go back to NONE.
                boolean enabled = CacheSettings.keepDownloads();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if( activity.audioService != null ) {
                    // Play states are corrected only for the item the service is on, and only when
                    // it plays this list.
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    // The loop checks isCancelled on every row, so cancelling in onStop ends it
                    // early.
                    for( int i=0; i<playlistLength && !isCancelled(); i++ ) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if( nextItem != null ) {
                            sourceUri = nextItem.uri;
                            boolean isCurrentItem = nextItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(sourceUri)) {
                                item = activity.audioCacheService.getItem(sourceUri);
                                if( item.cached ) {
                                    // A cached entry whose file is gone, or that should not be
                                    // kept, loses its cached flag.
                                    if( !(enabled && activity.isCachedFileExists(item.fileName)) ) {
                                        activity.audioCacheService.setEntryFlag(sourceUri, false);
                                        updated = true;
                                    }
                                }
                                else if( item.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if (enabled && activity.isCachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setEntryFlag(sourceUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // With auto-download on, queued remote tracks start downloading;
                                // live streams are never downloaded.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if( nextItem.isRemote() && !nextItem.type.isLiveStream() ) {
                                        activity.audioCacheService.downloadFile(nextItem.uri, false);
                                    }
                                }
                                else if( (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentList || !isCurrentItem) ) {
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current row takes STREAMING, PLAYING or PAUSED from
                            // the live player, so the row icon matches actual playback.
                            if( isCurrentList && isCurrentItem ) {
                                if( activity.audioService.isPlaying() ) {
                                    if( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached flags and downloaded states are
                    // reconciled; play states are left as they are.
                    int playlistLength = activity.playlist.size();
                    for( int i=0; i<playlistLength && !isCancelled(); i++ ) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if( nextItem != null ) {
                            sourceUri = nextItem.uri;
                            if (activity.audioCacheService.containsItem(sourceUri)) {
                                item = activity.audioCacheService.getItem(sourceUri);
                                if (item.cached) {
                                    if( enabled && activity.isCachedFileExists(item.fileName) ) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryFlag(sourceUri, false);
                                }
                                else {
                                    if( item.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if (enabled && activity.isCachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setEntryFlag(sourceUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list redraws only when something changed and the task was not cancelled.
            if( !isCancelled() ) {
                if( updated ) {
                    if( activity.recyclerView != null ) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {}
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the cache service. The shared cache file is selected
            // first, then this screen's own cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1600032227_f0023e4b80_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the pending listing; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            pendingTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored, so this screen's controls never show
            // someone else's playback.
            boolean isCurrentList = isPlayingThisList();

            if( !isCurrentList ) return;

            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused keeps the position and blinks the time; Playing refreshes everything
                    // and stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // On stop the title is blanked, unless it already shows the no-track
                        // placeholder, which is left in place.
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setStatusText("");
                        }
                        break;
                    // Preparing shows the new track's text and the pause button straight away,
                    // with the position at zero.
                    case Preparing:
                        if( audioService != null ) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current row's marker follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action) ) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if( "com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Text that arrives while the service is stopped
                // blanks the title instead, unless the placeholder is already showing.
                if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                    nowPlayingText = "";
                }
                setStatusText(nowPlayingText);
            }
            else if( "com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action) ) {
            }
            else if( "com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action) ) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                // Errors replace the title text; a broadcast without a message changes nothing.
                if( errorMessage != null ) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if( "com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Worked out before playlist is replaced, against the old list; a service with no
                // list counts as playing this one.
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static slot, not from the intent.
                Playlist updatedPlaylist = Audioplayer_1600032227_f0023e4b80_PlaylistManager.getCurrentPlaylist();
                if( updatedPlaylist != null ) {
                    playlist = updatedPlaylist;
                    // The saved modes are reapplied, so a list loaded from file takes the modes
                    // stored in preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();

                    // Restores the blink when the service is paused on the list just loaded.
                    if (audioService != null && isPlayingThisList()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if( "com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if( "com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same steps as a load, without saving, because expandPlaylist already asked the
                // manager to save after expanding.
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audioplayer_1600032227_f0023e4b80_PlaylistManager.getCurrentPlaylist();
                if( updatedPlaylist != null ) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress stops even when the manager delivered no list.
                stopRefreshing();
            }
            else if( "com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else if( "com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String playlistStatusStr = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
                if( playlistStatusStr != null ) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // an expansion error changes the UI, by stopping the progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch( playlistStatus ) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( !"com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
