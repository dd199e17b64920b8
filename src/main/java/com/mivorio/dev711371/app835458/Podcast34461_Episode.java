/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and menus for streaming, downloading, deleting and sharing it. onStart fetches the
 * playlist, binds AudioService for playback and AudioCacheService for downloads and saved
 * positions, and registers three local broadcast receivers; onStop saves the cache and undoes all
 * of this. showTrack sets trackIndex, and most decisions compare the service's playlist and
 * currentTrackIndex with this activity's playlist and trackIndex. Playback is driven by
 * startService intents to AudioService, and its state comes back as broadcasts that update the
 * buttons, seek bar, blinking time and status text.
 */
package com.mivorio.dev711371.app835458;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast34461_Episode extends MivorioActivity {

    /**
     * Set as the cache service's current file whenever it connects, or when onStart finds it
     * already connected; the per-section file below is merged into it each time.
     */
    private final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Name of the cache file for this section.
     */
    private final static String AUDIO_CACHE_FILENAME_FOR_SECTION = "Podcast34461_cache.dat";
    /**
     * -1 until onCreate looks the id up through ActivityIntents; it is used only to build the
     * analytics category in showTrack.
     */
    int sourceId = -1;
    /**
     * Static gate for the download, cancel and delete option items and for the download context
     * entries; while false those option items are hidden.
     */
    private static boolean downloadsEnabled;
    /**
     * Used only to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Index of the shown track in playlist, -1 when none; only showTrack assigns it, and only
     * after getItem returned an item, and it is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * The requested flags are set as soon as bindService is issued and the bound flags only when
     * the connection callback runs, so onStart does not bind a second time while a connection is
     * pending; onStop clears both pairs.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    private boolean cacheBound;
    private boolean cacheStartRequested;
    /**
     * Flipped on every blink tick so the current time text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * May be swapped for the service's own playlist object when both describe the same playlist,
     * so index checks read the state the service keeps updating.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private BroadcastReceiver audioServiceReceiver;
    private BroadcastReceiver fileDownloaderReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced from PodcastPreferences on each onStart; used by the play button and the plain play
     * context entry, while the stream entry always passes STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    private SeekBar seekBar;
    private TextView statusText;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Parent activity class names come from a string array resource, not from code.
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Held as fields so setPlayPauseVisible can swap the same two instances on the controls
     * container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays the shown track in the preferred play mode, then logs a play event.
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast34461");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34461_activity_title);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service; if that reference
            // is empty the method returns early and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;

            serviceBound = true;

            setupSeekBar();

            // Reconciles playlists: an empty service is given this playlist; a service already
            // holding the same playlist has its object adopted here; a service on another playlist
            // keeps it while preparing, playing or paused and is switched only when idle.
            if (playlist != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this activity passes on every bind, play intent
                    // and state check.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(pl))
                    playlist = pl;
                else {
                    if ((pl.state == AudioService.PlaybackState.Preparing) ||
                            (pl.state == AudioService.PlaybackState.Playing) ||
                            (pl.state == AudioService.PlaybackState.Paused)) {
                        // Leave the audio service playing the current track
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the menu so onPrepareOptionsMenu sees the newly bound service when it
                // decides on the go-to-track item.
                supportInvalidateOptionsMenu();

                // If the audio service is paused on this track, blink the current time
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    AudioService.PlaybackState state = audioService.state;
                    if (state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && (item.isSameAs(audioService.getCurrentItem())))
                            startBlinking();
                    }
                }
            } else {
                // The activity is starting without a playlist set, so check to see if there is a playlist to resume
                Playlist pl = audioService.getPlaylist();
                if ((pl != null) && (pl.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String className = getClass().getName();
                    if ((className.equals(pl.activityClassName)) || (className.contains(pl.activityName))) {
                        playlist = pl;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only runs when the service process dies unexpectedly; a normal unbind goes through
            // onStop instead.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Marked bound even when the reference is empty; every later use still checks
            // cacheService for null.
            cacheBound = true;

            if (cacheService != null) {
                // Set the cache file names for storing cache information
                cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
                cacheService.mergeCacheFile(AUDIO_CACHE_FILENAME_FOR_SECTION);

                // With a playlist loaded, the shown track's cache status is displayed and its
                // saved position restored, unless the service is playing that very track, whose
                // live position would otherwise be overwritten by the stored one.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Show the cache status of the current track
                        updateStatusFor(audioItem.uri);

                        // If this track isn't playing, then restore its saved position
                        if (audioService != null) {
                            boolean trackIsPlaying = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex)
                                    trackIsPlaying = true;
                            }
                            if (!trackIsPlaying)
                                restoreCacheProgress(audioItem.uri);
                        } else {
                            restoreCacheProgress(audioItem.uri);
                        }
                    }
                    // Download items depend on cache entries, which only become known once this
                    // service is connected.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private AudioCacheServiceReceiver cacheServiceReceiver;

    // [START blinking_current_time]
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    // [END blinking_current_time]

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isSameTrack = false;
                    // If these are the same playlist
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        // If the audio service is playing the track for this activity
                        if (audioService.currentTrackIndex == trackIndex)
                            isSameTrack = true;
                    }

                    if (isSameTrack) {
                        int current = audioService.getCurrentPosition();
                        // A position of zero or less shows the track start.
                        if (current > 0) {
                            seekBar.setProgress(current);
                            setCurrentTimeText(TimeFormatter.formatMillis(current));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                if (audioService.isPlaying()) {
                    // Update the progress again in a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // [START setting_toolbar_title]
        setToolbarTitle(R.string.Podcast34461_activity_title);
        // [END setting_toolbar_title]

        // Inflate the include layout containing playback controls and progress bar
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // An id of NO_ID keeps the id from the inflated layout, so findViewById below can still
        // reach the play, pause and buttons views inside it; if inflation yields nothing the stub
        // is hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // Registering the buttons and their container for a context menu makes a long press open
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            registerForContextMenu(controlsView);

        if (sourceId == -1)
            sourceId = ActivityIntents.getActivityId(this, "com.mivorio.dev711371.app835458.Podcast34461");

        // Only trackIndex is restored here; onStart shows it once the playlist has been fetched
        // from the playlist manager.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // Falls back to the TRACK_INDEX intent extra, -1 when missing, taking the playlist from
        // the manager before showing the track.
        if ((playlist != null) && (trackIndex == -1)) {
            // If the playlist is set, but the track index isn't set, then get it from the intent
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34461_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // Set the volume control stream to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyAccentColor to derive the accent from the toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * A value of -1 means derive the accent: read the toolbar_theme attribute, take that theme's
     * color and use its contrast color; if the attribute is missing the previous accent stays. Any
     * other value is used as is, so opaque white, which is -1 as an ARGB int, also triggers the
     * derivation.
     */
    private void applyAccentColor(int inc) {
        if (inc == -1) {
            int themeId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int primaryColor = ScreenUtils.getThemeColor(this, themeId);
                accentColor = ScreenUtils.getContrastColor(primaryColor);
            }
        } else {
            accentColor = inc;
        }

        // [START setting_image_button_color]
        ImageView playImage = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces the icon's colors with the accent and keeps its alpha shape.
        if (playImage != null)
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // [END setting_image_button_color]

        // [START setting_text_color]
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(accentColor);
        // [END setting_text_color]
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A color of -1 leaves the control and header backgrounds as they are; the accent argument is
     * forwarded, so -1 there falls back to the theme-derived accent.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // [START setting_background_color]
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        // [END setting_background_color]

        // [START setting_accent_color]
        applyAccentColor(accentColor);
        // [END setting_accent_color]
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist manager supplies the playlist shared with the list screen; if it has none,
        // no track is shown.
        if (playlist == null) {
            // If the playlist isn't already set, then try to set it from the playlist manager
            playlist = Podcast34461_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A trackIndex restored from saved state or kept from an earlier start wins over the
            // intent's TRACK_INDEX extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                        showTrack(track);
                }
            }
        }

        playMode = PodcastPreferences.readDefaultPlayMode(this);

        // Bind to the audio playback service
        if ((!serviceBound) && (!serviceStartRequested)) {
            serviceStartRequested = true;

            Context appContext = getApplicationContext();
            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, appContext, AudioService.class);
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start up and bind the service that will hold a cache of recently downloaded files for this section
        if ((!cacheBound) && (!cacheStartRequested)) {
            cacheStartRequested = true;

            Intent intent;
            Context appContext = getApplicationContext();

            intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, appContext, AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            // Reached when a connection is already up or still pending; the cache file names are
            // re-applied only in the connected case.
            if ((cacheBound) && (cacheService != null)) {
                // Set the cache file names for storing cache information
                cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
                cacheService.mergeCacheFile(AUDIO_CACHE_FILENAME_FOR_SECTION);
            }
        }

        // Receivers go to the local broadcast manager, so only broadcasts sent inside this app
        // arrive; each is registered only when its field is null, and onStop unregisters and nulls
        // them, so every start and stop pair registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Does nothing beyond the view lookup until the audio service is connected; the connection
        // callback calls it again.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the old one so later getIntent calls in onStart read the new
            // TRACK_INDEX.
            setIntent(intent);

            // The manager's playlist replaces the current one only when it has one; a missing
            // TRACK_INDEX leaves the shown track unchanged.
            Playlist pl = Podcast34461_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
                playlist = pl;
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1)
                showTrack(newIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved before unbinding, while cacheService still holds the connected service.
        AudioCacheService.requestSave(this, cacheService);

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater loop; both views are looked up again on
        // the next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish is called before the superclass handler, so the activity closes even when the
        // superclass would navigate elsewhere.
        finish();

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Saved under the key onCreate reads back; -1 is stored when no track was shown.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept in fields so updateGotoTrackItem and updateDownloadMenuItems can
        // toggle them outside onPrepareOptionsMenu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        // Download controls
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // [START add_button]
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // [END add_button]

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-track item is shown only when the service holds this playlist and the
        // playlist's current index is set and differs from the shown track, for example showing
        // track 2 while the playlist is on track 5; isSameTrack here is true in that other-track
        // case.
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isSameTrack = false;
                // If these are the same playlist
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // Show the item if the audio service is on another track of this playlist
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if ((currentTrackIndex != -1) && (currentTrackIndex != trackIndex))
                        isSameTrack = true;
                }
                gotoTrackItem.setVisible(isSameTrack);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // A track counts as downloadable when it is remote and has no cache entry; download also
        // needs a state other than queued, downloading, downloaded or playing, cancel needs queued
        // or downloading, and delete needs a remote track that is already cached.
        if ((downloadsEnabled) && (cacheService != null) && (playlist != null)) {
            String uriString = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null) && audioItem.isRemote() && (!cacheService.hasEntry(uriString));
            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(uriString));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uriString));
            if (deleteItem != null)
                deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && cacheService.hasEntry(uriString));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                return true;
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                        showTrack(currentTrackIndex);
                    else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                return true;
            }
            // Seeks the service to the start and clears the saved position of the playlist's
            // current item, which is the service's track; the seek bar is reset only when that
            // track is the one shown.
            case R.id.rewind: {
                if (isServiceOnThisPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        AudioItem audioItem = null;
                        if (playlist != null)
                            audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress2(audioItem.uri, 0);
                    }
                    if ((getSeekBar() != null) && (isServiceOnThisTrack())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            // Stopping goes through a STOP intent to the service, and only when it is on this
            // playlist.
            case R.id.stop: {
                if (isServiceOnThisPlaylist()) {
                    Context appContext = getApplicationContext();
                    Intent backIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, appContext, AudioService.class);
                    startService(backIntent);
                }
                return true;
            }
            // Uses the bound service directly, or else starts the cache service with a DOWNLOAD
            // intent; the AUTOPLAY false extra means the file is only stored.
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Context appContext = getApplicationContext();
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            }
            case R.id.delete: {
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentUri());
                else {
                    Context appContext = getApplicationContext();
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            // Builds the shared text from the shown item, for example title "Ep 5" with artist
            // "Host", no album and a parseable date gives "Ep 5 (Host, <date>) <uri>", and with no
            // metadata just "Ep 5 <uri>"; it is empty when no item is at trackIndex and the
            // activity title when there is no playlist.
            case R.id.share: {
                String playingString = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String track = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String releaseDate = audioItem.date;

                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasReleaseDate = ((releaseDate != null) && (releaseDate.length() > 0));

                        playingString = track;
                        if ((hasArtist) || (hasAlbum) || (hasReleaseDate)) {
                            playingString += " (";
                            if (hasArtist) {
                                playingString += artist;
                                if (hasAlbum)
                                    playingString += ", " + album;
                                if (hasReleaseDate) {
                                    Date releaseDateDate = DateParser.parse(releaseDate);
                                    if (releaseDateDate != null)
                                        playingString += ", " + DateUtils.formatDateTime(this, releaseDateDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                playingString += album;
                                if (hasReleaseDate) {
                                    Date releaseDateDate = DateParser.parse(releaseDate);
                                    if (releaseDateDate != null)
                                        playingString += ", " + DateUtils.formatDateTime(this, releaseDateDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasReleaseDate) {
                                Date releaseDateDate = DateParser.parse(releaseDate);
                                if (releaseDateDate != null)
                                    playingString += DateUtils.formatDateTime(this, releaseDateDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            playingString += ")";
                        }
                        playingString += " ";
                        playingString += audioItem.uri;
                    } else
                        playingString = "";
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, playingString));
                startActivity(shareIntent);

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds an entry only when no item with that id exists, so an id put in by the superclass or an
     * earlier call is not doubled.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
    }

    /**
     * Entries appear only while both the cache service and a playlist exist; the ids 11 to 19 are
     * matched by the switch in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null) && audioItem.isRemote() && (!cacheService.hasEntry(getCurrentUri()));

            // For a remote track not yet cached, offers download and play, download, cancel while
            // queued or downloading, and stream unless it is already streaming, downloading,
            // downloaded, playing or paused, plus pause and stop when the service is on this
            // track.
            if (downloadable) {
                if ((downloadsEnabled) && (canDownload(getCurrentUri()))) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                // The track can be streamed unless it is already streaming, downloading, downloaded, playing or paused
                String uriString = getCurrentUri();
                boolean canStream = true;
                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getStatus(uriString);
                    if ((cacheState == CacheItem.CacheState.STREAMING) || (cacheState == CacheItem.CacheState.DOWNLOADING) ||
                            (cacheState == CacheItem.CacheState.DOWNLOADED) || (cacheState == CacheItem.CacheState.PLAYING) ||
                            (cacheState == CacheItem.CacheState.PAUSED))
                        canStream = false;
                }
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if ((isServiceOnThisTrack()) && (audioService.isPlaying()))
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (((isServiceOnThisTrack())) && ((audioService.isPlaying()) || (audioService.isPaused())))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                if (audioService != null) {
                    if ((!isServiceOnThisTrack()) || (!audioService.isPlaying()))
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if ((isServiceOnThisTrack()) && (audioService.isPlaying()))
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (((isServiceOnThisTrack())) && ((audioService.isPlaying()) || (audioService.isPaused())))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else {
                    if ((!isServiceOnThisTrack()) || (!audioService.isPlaying()))
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            // Rewind is offered once the seek bar has moved past zero, delete once the track has a
            // cache entry.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            if (cacheService.hasEntry(getCurrentUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // A fresh request code gives each play PendingIntent its own identity, so an earlier
            // pending play is not replaced; the cache service fires it when the download finishes,
            // as AUTOPLAY true asks.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Create a pending intent to start playing this track
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast34461.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            Context appContext = getApplicationContext();
                            Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast34461");
                    }
                }

                return true;
            }
            case 12: {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Context appContext = getApplicationContext();
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            }
            // Streams regardless of the preferred play mode, unlike the plain play entry below.
            case 14: {
                // Stream the track
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast34461");
                return true;
            }
            case 15: {
                // Play the track with the current playback mode
                playTrack(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast34461");
                return true;
            }
            // Pausing only affects the service when it is on the shown track.
            case 16: {
                if (isServiceOnThisTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                if (isServiceOnThisPlaylist()) {
                    Context appContext = getApplicationContext();
                    Intent stopIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, appContext, AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case 18: {
                if (isServiceOnThisPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        AudioItem audioItem = null;
                        if (playlist != null)
                            audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress2(audioItem.uri, 0);
                    }
                    if ((getSeekBar() != null) && (isServiceOnThisTrack())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentUri());
                else {
                    Context appContext = getApplicationContext();
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Looks the view up lazily, so it is found again after onStop nulled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * True only when the service is connected and its playlist matches this one, whatever track it
     * is on.
     */
    private boolean isServiceOnThisPlaylist() {
        if (audioService != null) {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                return true;
        }

        return false;
    }

    /**
     * Compares the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        if ((playlist != null) && (playlist.getCurrentIndex() == trackIndex))
            return true;
        else
            return false;
    }

    /**
     * True only when the service is connected, holds this playlist and its currentTrackIndex is
     * the shown track.
     */
    private boolean isServiceOnThisTrack() {
        if (audioService != null) {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                if (audioService.currentTrackIndex == trackIndex)
                    return true;
            }
        }

        return false;
    }

    /**
     * False while the cache service is unbound; any other state, such as NONE, CANCELLED, ERROR,
     * PAUSED or STREAMING, allows a download.
     */
    private boolean canDownload(String fromUri) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
        if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING) || (cacheState == CacheItem.CacheState.DOWNLOADED) || (cacheState == CacheItem.CacheState.PLAYING))
            return false;
        else
            return true;
    }

    private boolean isDownloading(String fromUri) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
        if (cacheState == CacheItem.CacheState.DOWNLOADING)
            return true;
        else
            return false;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
        if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
            return true;
        else
            return false;
    }

    /**
     * The cache status is set to PAUSED before the PAUSE intent goes out; nothing happens when the
     * service is unbound or on another track.
     */
    private void pausePlayback() {
        boolean playingSameTrack = false;

        if (audioService != null) {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                if (audioService.currentTrackIndex == trackIndex)
                    playingSameTrack = true;
            }

            if (playingSameTrack) {
                if (cacheService != null)
                    cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                Context appContext = getApplicationContext();
                Intent pauseIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PAUSE", null, appContext, AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * The seek bar's progress, in milliseconds, becomes the start position of the next play, so a
     * drag made before pressing play picks where playback begins.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Returns at once without a playlist or with an invalid index. Local files and assets always
     * play directly; remote tracks that are not live streams play from the cache when cached,
     * stream in STREAM mode, and otherwise download with autoplay. A remote live stream gets no
     * branch and starts nothing here.
     */
    private void playTrack(PlayerType playerType) {
        if ((playlist == null) || (!playlist.isValidIndex(trackIndex)))
            return;

        // Set the current playlist in the audio service
        if (audioService != null) {
            // A connected service is handed this playlist with autoplay before the PLAY intent, so
            // the intent's TRACK_INDEX refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        // Start the audio service to play this track
        Context appContext = getApplicationContext();
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocal() || item.isAsset()) {
                Intent playIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, appContext, AudioService.class);
                playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                int startPosition = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", startPosition);
                // The start position is also saved as the track's progress, so it can be restored
                // if the activity is recreated.
                if (cacheService != null)
                    cacheService.setProgress2(item.uri, startPosition);
                setStatus(CacheItem.CacheState.PLAYING);
                startPlayback(playIntent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (cacheService != null) {
                    if (cacheService.hasEntry(item.uri)) {
                        // The file has been downloaded, so just play the cached version
                        Intent playIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, appContext, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                        int startPosition = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", startPosition);
                        cacheService.setProgress2(item.uri, startPosition);
                        // The label says STREAMING when the service is already streaming this
                        // exact URI, and PLAYING otherwise.
                        boolean streaming = false;
                        if (audioService != null) {
                            String activePath = audioService.getCurrentItem().uri;
                            if ((isCurrentUri(activePath)) && (audioService.isStreaming()))
                                streaming = true;
                        }
                        if (streaming)
                            setStatus(CacheItem.CacheState.STREAMING);
                        else
                            setStatus(CacheItem.CacheState.PLAYING);
                        startPlayback(playIntent);
                    } else if (playerType == PlayerType.STREAM) {
                        // Stream the audio on demand
                        Intent playIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, appContext, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                        int startPosition = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", startPosition);
                        cacheService.setProgress2(item.uri, startPosition);
                        // Here streaming ends up true when the service is playing this URI from a
                        // cached file, which labels the status PLAYING; any other case is labelled
                        // STREAMING.
                        boolean streaming = false;
                        if (audioService != null) {
                            String activePath = audioService.getCurrentItem().uri;
                            if ((isCurrentUri(activePath)) && (audioService.isPlayingCachedFile()))
                                streaming = true;
                        }
                        if (streaming)
                            setStatus(CacheItem.CacheState.PLAYING);
                        else
                            setStatus(CacheItem.CacheState.STREAMING);
                        startPlayback(playIntent);
                    } else {
                        // Downloads only when the state allows it, the URI is non-empty and
                        // storage is available; the seek position is stored first so playback
                        // after the download starts there.
                        if (canDownload(item.uri)) {
                            if ((item.uri != null) && (item.uri.length() > 0)) {
                                if (CacheSettings.isStorageAvailable()) {
                                    // Set the position to start playing from
                                    cacheService.setProgress2(item.uri, getSeekPosition());
                                    // Download the file to the cache
                                    boolean result = cacheService.downloadFile(item.uri, true);
                                    if (!result) {
                                        Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                } else {
                                    // A storage directory isn't available, so alert the user
                                    Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }
                } else {
                    // The cache service isn't bound right now
                    Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns an empty string when no item is shown; the broadcast handlers check for a non-empty
     * URI before comparing, so an empty one never matches.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }

        return "";
    }

    /**
     * Null or empty URIs never count as the shown track.
     */
    private boolean isCurrentUri(String fromUri) {
        if ((fromUri == null) || (fromUri.length() <= 0))
            return false;

        if (fromUri.equals(getCurrentUri()))
            return true;
        else
            return false;
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label from getLabel.
     */
    private void setStatus(CacheItem.CacheState cacheState) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * NONE stands for no information while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String fromUri) {
        if (cacheService != null) {
            return cacheService.getStatus(fromUri);
        }

        return CacheItem.CacheState.NONE;
    }

    private void setStatusText(String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    private ProgressBar downloadProgress;

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Does nothing when there is no playlist or no item at that index, so trackIndex keeps its old
     * value. Otherwise it fills the title, position, date, description and artist views, restores
     * the status, download bar and saved position, sizes the seek bar, refreshes the menu items
     * and controls from the service, and logs the view.
     */
    private void showTrack(int index) {
        if (playlist == null)
            return;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String publishDate = "";

        // A parseable date is shown relative to now at minute resolution with abbreviated units;
        // an unparseable one is shown raw; a missing one hides the date view.
        if ((item.date != null) && (item.date.length() > 0)) {
            Date published = DateParser.parse(item.date);
            Date now = new Date();
            if (published != null)
                publishDate = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                publishDate = item.date;
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        // Set the "x of y" track text
        textView = (TextView) findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null)) {
            // The position is one-based, so index 0 in a playlist of 10 passes 1 and 10 to the
            // x_of_y format.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if ((publishDate == null) || (publishDate.length() <= 0)) {
            if (textView != null)
                textView.setVisibility(View.GONE);
        } else {
            if (textView != null) {
                textView.setText(publishDate);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            if (description != null)
                textView.setText(description);
            else
                textView.setText(getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // A null artist counts as empty, and the heading, divider and text are shown or hidden
        // together.
        String artistString = item.artist != null ? item.artist : "";
        if (artistString.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artistString);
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

        updateStatusFor(item.uri);

        // The download bar stays only while this track is downloading.
        CacheItem.CacheState cacheState = getCacheState(item.uri);
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Restore the saved playback position of the track
        restoreCacheProgress(item.uri);

        // Set the duration
        int duration = item.duration;
        // The item's duration is in seconds and the seek bar works in milliseconds, so 1800
        // seconds gives a maximum of 1800000; with no positive duration the previous maximum
        // stays.
        if (duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(duration));
            if (getSeekBar() != null)
                seekBar.setMax(duration * 1000);
        }

        updateGotoTrackItem();
        updateDownloadMenuItems();
        updateFromService();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + ActivityIntents.getAppName(this, sourceId) + ")", "Show Track", title);
    }

    /**
     * Shows the item when the service is on this playlist but the playlist's current track is not
     * the shown one; the menu is rebuilt only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem == null)
            return;
        boolean currentVisible = gotoTrackItem.isVisible();
        boolean targetVisible = false;
        if ((audioService != null) && (trackIndex != -1)) {
            if (isServiceOnThisPlaylist()) {
                if (!isCurrentTrack())
                    targetVisible = true;
            }
        }

        if (currentVisible != targetVisible) {
            gotoTrackItem.setVisible(targetVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Recomputes the three download items with the same rules as onPrepareOptionsMenu, except that
     * cancel is shown only while DOWNLOADING; the menu is rebuilt only if one of them changed.
     */
    private void updateDownloadMenuItems() {
        boolean itemsUpdated = false;

        if ((cacheService != null) && (playlist != null)) {
            String uriString = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null) && audioItem.isRemote() && (!cacheService.hasEntry(uriString));
            if (downloadItem != null) {
                if (downloadItem.isVisible() != (downloadable && canDownload(uriString))) {
                    downloadItem.setVisible(downloadable && canDownload(uriString));
                    itemsUpdated = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible() != (downloadable && isDownloading(uriString))) {
                    cancelDownloadItem.setVisible(downloadable && isDownloading(uriString));
                    itemsUpdated = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible() != ((audioItem != null) && audioItem.isRemote() && cacheService.hasEntry(uriString))) {
                    deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && cacheService.hasEntry(uriString));
                    itemsUpdated = true;
                }
            }
        } else {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                itemsUpdated = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                itemsUpdated = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                itemsUpdated = true;
            }
        }
        if (itemsUpdated)
            supportInvalidateOptionsMenu();
    }

    /**
     * The fallback stands in for NONE, for example a stream with no cache entry shows PLAYING
     * while a downloaded file shows DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState;

        if (cacheService != null)
            cacheState = cacheService.getStatus(fromUri);
        else
            cacheState = CacheItem.CacheState.NONE;

        if (cacheState == CacheItem.CacheState.NONE)
            return fallback;

        return cacheState;
    }

    /**
     * Mirrors setPlaybackState using the connected service's current state, for when the shown
     * track changes without a broadcast.
     */
    private void updateFromService() {
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();

                stopBlinking();
                setStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();

                setStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();

                stopBlinking();
                setStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Buffering text appears only for remote tracks without a cache entry, as
                        // cached ones load locally.
                        if (audioItem.isRemote()) {
                            if ((cacheService == null) || (!cacheService.hasEntry(audioItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateStatusFor(String item) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(item);
            setStatus(state);
        }
    }

    /**
     * Only positive saved positions move the seek bar; zero or less leaves it untouched.
     */
    private void restoreCacheProgress(String item) {
        if (cacheService != null) {
            int cachePosition = cacheService.getProgress(item);
            if ((cachePosition > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(cachePosition);
                setCurrentTimeText(TimeFormatter.formatMillis(cachePosition));
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * When the service is prepared on the shown track, the bar takes the service's duration and
     * position in milliseconds and, while playing, starts the progress loop; otherwise it shows
     * the track's saved position without changing the maximum.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isSameTrack = false;
            // If these are the same playlist
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                // If the audio service is playing the track for this activity
                if (audioService.currentTrackIndex == trackIndex)
                    isSameTrack = true;
            }

            if ((audioService.isPrepared()) && (isSameTrack)) {
                seekBar.setMax(audioService.getDuration());
                int current = audioService.getCurrentPosition();
                if (current > 0) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.formatMillis(current));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                else
                    setTotalTimeText("0:00");
                if (audioService.isPlaying()) {
                    // Update the progress again in a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Set the seekbar from the location of this item, if there is one
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(trackIndex);
                if ((cacheService != null) && (audioItem != null)) {
                    int cachePosition = cacheService.getProgress(audioItem.uri);
                    if (cachePosition > 0) {
                        seekBar.setProgress(cachePosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(cachePosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }
            // A user drag seeks the service only when it is on this track, but always updates the
            // time text and the saved position, so dragging a track that is not playing sets where
            // its next play starts.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isSameTrack = false;
                            // If these are the same playlist
                            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                                // If the audio service is playing the track for this activity
                                if (audioService.currentTrackIndex == trackIndex)
                                    isSameTrack = true;
                            }

                            if (isSameTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));

                            // Set the position in the cache
                            if (cacheService != null)
                                cacheService.setProgress2(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            // Pause shows only when the service is playing this very track.
            setPlayPauseVisible((audioService.isPlaying()) && (isSameTrack));
        }
    }

    /**
     * The container's click listener is swapped with the buttons, so tapping anywhere on the
     * controls pauses while playing and plays otherwise.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);

        if (controlsView != null)
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private TextView totalTimeText;
    /**
     * The view is looked up once and reused.
     */
    private void setTotalTimeText(String duration) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(duration);
    }

    private TextView currentTimeText;
    /**
     * Cached separately from seekBar and not cleared in onStop; the blink timer also acts on it.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * The service is started so it outlives this activity; if it is not bound yet it is bound with
     * the same PLAY intent, and the connection callback then sets up the seek bar.
     */
    private void startPlayback(Intent playIntent) {
        startService(playIntent);
        if (serviceBound)
            setupSeekBar();
        else {
            serviceStartRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Besides stopping the timer it makes the time visible again, so a stop in the hidden phase
     * does not leave it blank.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bar shows only while progress is below max, for example 50 of 100 is shown and 100 of
     * 100 hides it.
     */
    private void setDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the service is on the shown track, its current position is stored with the status;
     * otherwise only the status changes.
     */
    private void setCacheStatus(String fromUri, CacheItem.CacheState cacheState) {
        if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
            // Store the current playback position with the status, if there is one
            int currentPosition = -1;
            if (isServiceOnThisTrack())
                currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
                cacheService.setProgressAndStatus(fromUri, currentPosition, cacheState);
            else
                cacheService.setStatus(fromUri, cacheState);
        }
    }

    /**
     * Driven by STATE_CHANGED broadcasts for the shown track: playing refreshes the bar and ends
     * blinking, paused starts blinking, stopped resets the bar, and preparing may show buffering.
     */
    private void setPlaybackState(AudioService.PlaybackState playbackState) {
        setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);

        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();

            stopBlinking();
            setStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();

            setStatus(CacheItem.CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();

            stopBlinking();
            setStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if ((cacheService == null) || (!cacheService.hasEntry(audioItem.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, since valueOf throws on an
                // unknown or null name.
                String state = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev711371.app835458.extra.CURRENT_ITEM");

                // If the audio service is on the track shown by this activity
                if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem()))) {
                    setPlaybackState(AudioService.PlaybackState.valueOf(state));

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // This track isn't the one being played, so clear the controls and show its saved position
                    restoreCacheProgress(getCurrentUri());

                    setPlayPauseVisible(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                // If the seekbar is being shown for the current item, then update the current playback position
                String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
                if (isCurrentUri(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (cacheService != null)
                        cacheService.setProgress2(filename, seekPosition);
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
                // The display follows the service to its new track when the service is on this
                // playlist and the track differs from the shown one.
                int currentTrack = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", -1);
                if ((currentTrack != trackIndex) && (isServiceOnThisPlaylist())) {
                    showTrack(currentTrack);
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every branch acts only when the broadcast's URI, or file name, matches the shown
            // track, so downloads of other tracks leave this screen alone.
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
                if ((filename != null) && ((filename.equals(AUDIO_CACHE_FILENAME)) || (filename.equals(AUDIO_CACHE_FILENAME_FOR_SECTION)))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadItem = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                // If this is the current selected track
                if ((downloadItem != null) && (downloadItem.length() > 0) && (downloadItem.equals(getCurrentUri()))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadItem = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                // If this is the current selected track
                if ((downloadItem != null) && (downloadItem.length() > 0) && (downloadItem.equals(getCurrentUri()))) {
                    // Marks the finished track as downloaded both on screen and in the cache,
                    // storing the current position with it when the service is playing this track.
                    hideDownloadProgress();

                    updateDownloadMenuItems();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    setCacheStatus(downloadItem, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
                String downloadItem = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                // If this is the current selected track
                if ((downloadItem != null) && (downloadItem.length() > 0) && (downloadItem.equals(getCurrentUri()))) {
                    // The deleted message stays for 4500 ms, after which the status is rebuilt
                    // from the service's playing or paused state, or else from the cache entry,
                    // and the download items are refreshed.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        final Handler newHandler = handler;
                        newHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    else if (cacheService != null)
                                        setStatus(cacheService.getStatus(getCurrentUri()));
                                } else if (cacheService != null) {
                                    setStatus(cacheService.getStatus(getCurrentUri()));
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }

                    Toast toast = Toast.makeText(Podcast34461_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
                String downloadItem = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                // If this is the current selected track
                if ((downloadItem != null) && (downloadItem.length() > 0) && (downloadItem.equals(getCurrentUri()))) {
                    setStatus(CacheItem.CacheState.CANCELLED);

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
                String downloadItem = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                // If this is the current selected track
                if ((downloadItem != null) && (downloadItem.length() > 0) && (downloadItem.equals(getCurrentUri()))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatus(CacheItem.CacheState.ERROR);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
                // If this is the current track
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri()))) {
                    String status = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must name a CacheState constant, or valueOf throws.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        setStatus(cacheState);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // With a known total, the text and the bar both show progress, with byte counts
            // converted through toProgressUnits; with a total of 0 only the downloaded byte count
            // is shown and the bar is left as is.
            if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadItem = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                // If this is the current selected track
                if ((downloadItem != null) && (downloadItem.length() > 0) && (downloadItem.equals(getCurrentUri()))) {
                    long currentCount = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.PROGRESS_BYTES", 0);
                    long totalCount = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.TOTAL_BYTES", 0);
                    if (totalCount > 0) {
                        String progressText = TimeFormatter.formatProgress(context, currentCount, totalCount, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressText);
                        setDownloadProgress(TimeFormatter.toProgressUnits(currentCount), TimeFormatter.toProgressUnits(totalCount));
                    } else {
                        String progressText = TimeFormatter.formatByteCount(context, currentCount, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressText);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadItem = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                // If this is the current selected track
                if ((downloadItem != null) && (downloadItem.length() > 0) && (downloadItem.equals(getCurrentUri()))) {
                    // A cancelled download hides the bar and shows the cancelled status.
                    setStatus(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadItem = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                // If this is the current selected track
                if ((downloadItem != null) && (downloadItem.length() > 0) && (downloadItem.equals(getCurrentUri()))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown inside the error_message format;
                    // otherwise the generic error label appears.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }
}
