/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: an audio player service and an audio cache service. onStart loads
 * the episode, binds both services and registers three local broadcast receivers, and onStop saves
 * the cache, unbinds and unregisters them. The seek bar, time labels, status text, play and pause
 * buttons and menu items are filled in from whichever service is bound. The receivers keep that UI
 * in step with playback, position, download and cache events, and ignore events for any episode
 * other than the one at m_trackIndex. m_playlist and m_trackIndex are the state nearly every
 * method reads, and many methods do nothing while either is unset.
 */
package com.mivorio.dev711371.app835458;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

public class Podcast33427_Episode extends MivorioActivity
{
  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and set back to null in onStop, so a start and stop cycle leaves at most one
   * registration of each.
   */
  private AudioServiceReceiver m_audioStateReceiver;
  private FileDownloaderReceiver m_downloadReceiver;
  private AudioCacheServiceReceiver m_cacheReceiver;
  private LocalBroadcastManager m_broadcastManager;
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable passes it this
   * activity and the key "material".
   */
  private static MivorioActivity.ParentChecker m_reachabilityChecker = new MivorioActivity.ParentChecker();
  private Playlist m_playlist;
  /**
   * -1 means not yet looked up. onCreate fills it from ActivityIntents, and loadTrack uses it only
   * to build the analytics category label.
   */
  int m_podcastId = -1;
  /**
   * Index of the displayed item in m_playlist, or -1 when none is shown. loadTrack sets it only
   * after finding an item at the new index, and onSaveInstanceState stores it under "Track" so
   * onCreate can restore it.
   */
  private int m_trackIndex = -1;
  /**
   * Set once the audio binder yields a service, and cleared on disconnect or in onStop.
   * m_audioBinding (below) stops onStart from issuing a second bind while the first is still
   * pending.
   */
  private boolean m_audioServiceConnected;
  private AudioService m_audioService;
  private MenuItem m_gotoCurrentItem;
  private MenuItem m_downloadItem;
  private MenuItem m_cancelDownloadItem;
  private MenuItem m_deleteItem;
  private boolean m_showShareItem = true;
  /**
   * Static gate for every download-related menu entry. While false, the options menu hides
   * download, cancel and delete, and the context menu omits both download choices.
   */
  private static boolean downloadsEnabled = false;
  private ProgressBar m_downloadProgress;
  private SeekBar m_seekBar;
  private TextView m_currentTimeView;
  private TextView m_totalTimeView;
  private TextView m_statusView;
  /**
   * Phase flag for the blinker: each tick shows or hides the current-time label according to this
   * flag and then flips it.
   */
  private boolean m_statusBlinkVisible;
  private ImageButton m_playButton;
  private ImageButton m_pauseButton;
  private View m_buttonsContainer;
  /**
   * Starts as STREAM and is replaced in every onStart by the user's preference. The play button
   * and context item 15 pass it to playTrack, while context item 14 always forces STREAM.
   */
  private PlayerType m_playMode = PlayerType.STREAM;
  private PlayClickListener m_playClickListener = new PlayClickListener();
  private PauseClickListener m_pauseClickListener = new PauseClickListener();
  // Toggles the current time view on each tick while playback is paused
  private BlinkTimer m_blinker = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      // The label is looked up lazily by setCurrentTimeText, so it can still be null when the
      // timer first fires; in that case the flag is not flipped either.
      if (Podcast33427_Episode.this.m_currentTimeView != null) {
        if (Podcast33427_Episode.this.m_statusBlinkVisible)
          Podcast33427_Episode.this.m_currentTimeView.setVisibility(View.VISIBLE);
        else {
          Podcast33427_Episode.this.m_currentTimeView.setVisibility(View.INVISIBLE);
        }
        Podcast33427_Episode.this.m_statusBlinkVisible = !Podcast33427_Episode.this.m_statusBlinkVisible;
      }
    }
  });
  /**
   * Used only to post the delayed status restore after a cached file is deleted.
   */
  private final Handler m_handler = new Handler();
  private boolean m_audioBinding;

/**
 * Asks the shared static checker whether the parent screen can be reached, using the key
 * "material".
 */
protected boolean isParentReachable()
  {
    return m_reachabilityChecker.isReachable(this, "material");
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast33427_activity_title);
  }

  protected boolean isDetailActivity()
  {
    return true;
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Sets up the controls and picks the initial track. The playlist itself is normally fetched in
   * onStart, so this method mainly records the track index to show.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.m_broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast33427_activity_title);

    // Inflates the episode controls into the stub when the layout has one. If inflation returns no
    // view, the stub is hidden rather than left as an empty area.
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.episode_controls);
      musicControlsStub.setInflatedId(-1);
      View musicControls = musicControlsStub.inflate();
      if (musicControls == null)
      {
        musicControlsStub.setVisibility(View.GONE);
      }

    }

    // Each control is looked up only if not already cached, and is registered for a context menu,
    // so a long press opens the menu built in onCreateContextMenu.
    if (this.m_playButton == null) {
      this.m_playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.m_playButton != null) {
      this.m_playButton.setOnClickListener(this.m_playClickListener);
      registerForContextMenu(this.m_playButton);
    }
    if (this.m_pauseButton == null) {
      this.m_pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.m_pauseButton != null) {
      this.m_pauseButton.setOnClickListener(this.m_pauseClickListener);
      registerForContextMenu(this.m_pauseButton);
    }

    if (this.m_buttonsContainer == null) {
      this.m_buttonsContainer = findViewById(R.id.buttons);
    }
    if (this.m_buttonsContainer != null) {
      registerForContextMenu(this.m_buttonsContainer);
    }

    // The id is looked up only once per instance, and is kept across later onCreate calls on the
    // same object.
    if (this.m_podcastId == -1) {
      this.m_podcastId = ActivityIntents.getActivityId(this, "com.mivorio.dev711371.app835458.Podcast33427");
    }

    // Restores the saved index. m_playlist is usually still null at this point, so the track is
    // not loaded here; onStart then sees m_trackIndex set and loads it once the playlist is
    // fetched.
    if (savedInstanceState != null) {
      this.m_trackIndex = savedInstanceState.getInt("Track");
      if ((this.m_playlist != null) && (this.m_trackIndex != -1))
        loadTrack(this.m_trackIndex);
    }
    // Runs only when a playlist is already present and no saved index was restored. It then takes
    // the playlist from the manager and loads the index from the intent's TRACK_INDEX extra, which
    // defaults to -1.
    if ((this.m_playlist != null) && (this.m_trackIndex == -1)) {
      Intent intent = getIntent();
      if (intent != null) {
        int track = intent.getIntExtra("TRACK_INDEX", -1);

        this.m_playlist = Podcast33427_PlaylistManager.getCurrentPlaylist();

        loadTrack(track);
      }
    }

    // Loads the content ad now; onDelayedAdLoad repeats the same load into the same layout.
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);

    setVolumeControlStream(3);
    // -1 asks applyTintColor to derive the tint from the toolbar theme rather than use a given
    // color.
    applyTintColor(-1);
  }

  /**
   * With -1, resolves the toolbar_theme attribute, reads its color and uses a color that contrasts
   * with it. If the attribute resolves to 0, the previous m_tintColor is kept, which at first is
   * the field's initializer. Any other value is used as given. The result tints the play and pause
   * icons with SRC_IN, so only their shape keeps the color, and becomes the text color of the five
   * time, status, track and date labels.
   */
  private void applyTintColor(int tintColor)
  {
    if (tintColor == -1) {
      int toolbarTheme = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        int swatchTone = ScreenUtils.getThemeColor(this, toolbarTheme);
        this.m_tintColor = ScreenUtils.getContrastColor(swatchTone);
      }
    } else {
      this.m_tintColor = tintColor;
    }

    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.m_tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.m_tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.m_tintColor);
    }
    TextView statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(this.m_tintColor);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.m_tintColor);
    }
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(this.m_tintColor);
    }

    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null)
      dateText.setTextColor(this.m_tintColor);
  }

  /**
   * Background color last received from onToolbarSwatchReady, applied to the controls and the
   * header.
   */
  private int m_toolbarColor;
  /**
   * Fallback tint used until the theme or a toolbar swatch supplies one.
   */
  private int m_tintColor = -536870913;
  /**
   * Cache service connection. Once connected, it selects the cache files, shows the cached status
   * for the displayed track and restores that track's saved progress.
   */
  private final ServiceConnection m_cacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder holds a reference to the service; get() can yield null, so every use below is
      // guarded, while the bound flag is still set.
      Podcast33427_Episode.this.m_cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

      Podcast33427_Episode.this.m_cacheServiceBound = true;
      if (Podcast33427_Episode.this.m_cacheService != null) {
        // Selects the general cache file and merges this podcast's own cache file into it. onStart
        // repeats the same pair when the service is already bound.
        Podcast33427_Episode.this.m_cacheService.setCurrentFile("audio_cache.dat");
        Podcast33427_Episode.this.m_cacheService.mergeCacheFile("Podcast33427_cache.dat");
        if (Podcast33427_Episode.this.m_playlist != null) {
          AudioItem currentTrack = Podcast33427_Episode.this.m_playlist.getItem(Podcast33427_Episode.this.m_trackIndex);
          if (currentTrack != null) {
            Podcast33427_Episode.this.updateCacheStatus(currentTrack.uri);
            if (Podcast33427_Episode.this.m_audioService != null)
            {
                  // If the audio service is already playing this track from this playlist, the
                  // live position from refreshPlaybackUi takes precedence. In that case the stored
                  // cache progress is not written over it.
                  boolean audioMatchesPlaylist = Podcast33427_Episode.this.m_playlist.isSamePlaylist(Podcast33427_Episode.this.m_audioService.getPlaylist()) && (Podcast33427_Episode.this.m_audioService.currentTrackIndex == Podcast33427_Episode.this.m_trackIndex);
              if (!audioMatchesPlaylist)
                Podcast33427_Episode.this.restoreCachedProgress(currentTrack.uri);
            } else {
              Podcast33427_Episode.this.restoreCachedProgress(currentTrack.uri);
            }
          }
          // Runs whenever a playlist is present, even when no item exists at m_trackIndex, so
          // stale download items are cleared.
          Podcast33427_Episode.this.updateDownloadMenuItems();
        }
      }
    }

    public void onServiceDisconnected(ComponentName name)
    {
      Podcast33427_Episode.this.m_cacheServiceBound = false;
      Podcast33427_Episode.this.m_cacheService = null;
    }
  };
  /**
   * Both flags are reset in onStop. m_cacheServiceStarting blocks a second start and bind while a
   * connection is pending, and m_cacheServiceBound is set only from the connection callback.
   */
  private boolean m_cacheServiceBound;
  private boolean m_cacheServiceStarting;
  private AudioCacheService m_cacheService;

  /**
   * Called with the toolbar's swatch colors. A background of -1 leaves the panel colors untouched,
   * while the tint is always reapplied, and a tint of -1 makes applyTintColor read the theme
   * again.
   */
  protected void onToolbarSwatchReady(int backgroundTone, int tintTone)
  {
    if (backgroundTone != -1) {
      this.m_toolbarColor = backgroundTone;

      LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (musicLayout != null) {
        musicLayout.setBackgroundColor(this.m_toolbarColor);
      }
      LinearLayout detailsLayout = (LinearLayout)findViewById(R.id.episode_header);
      if (detailsLayout != null)
        detailsLayout.setBackgroundColor(this.m_toolbarColor);
    }
    applyTintColor(tintTone);
  }

  /**
   * The playlist and track are loaded before the services are bound, so both connection callbacks
   * find m_playlist and m_trackIndex set. The playback mode is also read before binding, so a play
   * tapped right after start uses the current preference.
   */
  public void onStart()
  {
    super.onStart();

    // Fetches the playlist only once per instance. onNewIntent and the audio connection may
    // replace it later.
    if (this.m_playlist == null) {
      this.m_playlist = Podcast33427_PlaylistManager.getCurrentPlaylist();
    }
    if (this.m_playlist != null) {
      // A restored or earlier index takes priority. Otherwise the intent's TRACK_INDEX is used,
      // and -1 (missing) loads nothing.
      if (this.m_trackIndex != -1)
        loadTrack(this.m_trackIndex);
      else {
        Intent intent = getIntent();
        if (intent != null) {
          int track = intent.getIntExtra("TRACK_INDEX", -1);
          if (track != -1) {
            loadTrack(track);
          }
        }
      }
    }

    this.m_playMode = PodcastPreferences.readDefaultPlayMode(this);

    // Binds the audio service with the START action and player type 2, the same type this screen
    // writes into every PLAY intent and checks in broadcasts. The UI is filled in from
    // m_audioConnection once the bind completes.
    if ((!this.m_audioServiceConnected) && (!this.m_audioBinding)) {
      this.m_audioBinding = true;
      Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
      bindService(intent, this.m_audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so it keeps running after onStop unbinds it,
    // and BIND_IMPORTANT raises its priority while bound.
    if ((!this.m_cacheServiceBound) && (!this.m_cacheServiceStarting)) {
      this.m_cacheServiceStarting = true;
      Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, this.m_cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if ((this.m_cacheServiceBound) && (this.m_cacheService != null)) {
        this.m_cacheService.setCurrentFile("audio_cache.dat");
        this.m_cacheService.mergeCacheFile("Podcast33427_cache.dat");
    }

    // Registers for playback state, text, position, track and error broadcasts through the local
    // broadcast manager, so only broadcasts sent inside this app arrive.
    if (this.m_audioStateReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.m_audioStateReceiver = new AudioServiceReceiver();
      if (this.m_audioStateReceiver != null) {
        this.m_broadcastManager.registerReceiver(this.m_audioStateReceiver, filter);
      }
    }

    // Receives progress, completion, cancel and error broadcasts from the file downloader.
    if (this.m_downloadReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.m_downloadReceiver = new FileDownloaderReceiver();
      if (this.m_downloadReceiver != null) {
        this.m_broadcastManager.registerReceiver(this.m_downloadReceiver, filter);
      }
    }

    // Receives cache download, status, already-cached, delete, cancel and error broadcasts.
    if (this.m_cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.m_cacheReceiver = new AudioCacheServiceReceiver();
      if (this.m_cacheReceiver != null) {
        this.m_broadcastManager.registerReceiver(this.m_cacheReceiver, filter);
      }
    }

    // On a first start the audio service is not bound yet, so this does nothing until
    // onServiceConnected calls it again.
    refreshPlaybackUi();
  }

  public void onResume()
  {
    super.onResume();
  }

  /**
   * Replaces the stored intent so later getIntent calls see this one. The playlist is replaced
   * only when the manager has one, and a track is loaded only when TRACK_INDEX is present.
   */
  public void onNewIntent(Intent intent)
  {
    if (intent != null) {
      setIntent(intent);

      Playlist playlist = Podcast33427_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        this.m_playlist = playlist;
      }
      int track = intent.getIntExtra("TRACK_INDEX", -1);
      if (track != -1)
        loadTrack(track);
    }
  }

  public void onPause()
  {
    super.onPause();
  }

  /**
   * Saves the cache while m_cacheService is still set, since the unbinding below clears it.
   * Binding flags are reset along with the connected flags so the next onStart binds again.
   */
  public void onStop()
  {
    super.onStop();

    AudioCacheService.requestSave(this, this.m_cacheService);

    if (this.m_audioServiceConnected) {
      unbindService(this.m_audioConnection);
      this.m_audioServiceConnected = false;
      this.m_audioBinding = false;
      this.m_audioService = null;
    }
    if (this.m_cacheServiceBound) {
      unbindService(this.m_cacheConnection);
      this.m_cacheServiceBound = false;
      this.m_cacheServiceStarting = false;
      this.m_cacheService = null;
    }
    if (this.m_audioStateReceiver != null) {
      this.m_broadcastManager.unregisterReceiver(this.m_audioStateReceiver);
      this.m_audioStateReceiver = null;
    }
    if (this.m_downloadReceiver != null) {
      this.m_broadcastManager.unregisterReceiver(this.m_downloadReceiver);
      this.m_downloadReceiver = null;
    }
    if (this.m_cacheReceiver != null) {
      this.m_broadcastManager.unregisterReceiver(this.m_cacheReceiver);
      this.m_cacheReceiver = null;
    }
    // Dropping the cached views makes the next lookup go through findViewById again;
    // refreshPlaybackUi always looks up the seek bar anew.
    this.m_statusView = null;
    this.m_seekBar = null;
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * Finishes the activity explicitly before the default back handling runs.
   */
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);
  }

  /**
   * Stores the displayed index under "Track", the key onCreate reads back.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", this.m_trackIndex);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Keeps references to the menu items so updateGotoMenuItem and updateDownloadMenuItems can later
   * toggle them without a menu rebuild.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    this.m_gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    this.m_downloadItem = menu.findItem(R.id.download);
    this.m_cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.m_deleteItem = menu.findItem(R.id.delete);

    // When sharing is enabled, the share item is shown as an action with its own icon; otherwise
    // it is removed from the menu.
    if (this.m_showShareItem) {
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

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Recomputes visibility each time the menu is prepared. Go-to-current is shown only when the
   * audio service holds this playlist and the playlist's current index is set and differs from the
   * shown one. For example, with the service on index 4 and this screen on 2 it shows, and on 4 it
   * hides.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (this.m_gotoCurrentItem != null) {
      boolean enableGoto = (this.m_playlist != null) && (this.m_audioService != null) && (this.m_playlist.isSamePlaylist(this.m_audioService.getPlaylist()));
      if (enableGoto) {
        int currentTrack = this.m_playlist.getCurrentIndex();
        enableGoto = (currentTrack != -1) && (currentTrack != this.m_trackIndex);
      }
      this.m_gotoCurrentItem.setVisible(enableGoto);
    }
    if ((downloadsEnabled) && (this.m_cacheService != null) && (this.m_playlist != null)) {
      String fileUri = getCurrentItemUri();

      AudioItem track = this.m_playlist.getItem(this.m_trackIndex);
      // Download actions apply only to a remote track that has no cache entry yet; delete depends
      // only on whether an entry exists.
      boolean enableDownload = (track != null) && (track.isRemote()) && (!this.m_cacheService.hasEntry(fileUri));
      if (this.m_downloadItem != null) {
        this.m_downloadItem.setVisible((enableDownload) && (canDownload(fileUri)));
      }
      if (this.m_cancelDownloadItem != null) {
        this.m_cancelDownloadItem.setVisible((enableDownload) && (isQueuedOrDownloading(fileUri)));
      }
      if (this.m_deleteItem != null)
        this.m_deleteItem.setVisible(this.m_cacheService.hasEntry(getCurrentItemUri()));
    }
    else {
      if (this.m_downloadItem != null)
        this.m_downloadItem.setVisible(false);
      if (this.m_cancelDownloadItem != null)
        this.m_cancelDownloadItem.setVisible(false);
      if (this.m_deleteItem != null) {
        this.m_deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Menu actions for the shown episode; the cache actions call the bound service directly, or send
   * a start intent when it is not bound.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    switch (id)
    {
    // Jumps to the playlist's current index, and shows a toast when the playlist has no current
    // track or there is no playlist.
    case R.id.goto_current_track:
      if (this.m_playlist != null) {
        int track = this.m_playlist.getCurrentIndex();
        if (track != -1) {
          loadTrack(track);
        }
        else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return true;
    case R.id.preferences:
      Intent prefs = new Intent(this, PodcastPreferences.class);
      startActivity(prefs);
      return true;
    // Builds the share text from the shown track as the title, then season, episode and
    // abbreviated date in parentheses, then a space and the URI. For example, title "Intro" with
    // season "S1" and episode "E2" and no date gives "Intro (S1, E2) " followed by the URI. With
    // no playlist, the activity title is shared instead.
    case R.id.share:
    {
      String episodeText = "";
      String channelText = getTitle().toString();
      if (this.m_playlist != null) {
        AudioItem track = this.m_playlist.getItem(this.m_trackIndex);
        if (track != null) {
          String title = track.title;

          String season = track.season;
          String episode = track.episode;
          String dateString = track.date;

          boolean hasSeason = (season != null) && (season.length() > 0);
          boolean hasEpisode = (episode != null) && (episode.length() > 0);
          boolean hasDate = (dateString != null) && (dateString.length() > 0);

          // The parentheses are added whenever any of the three fields is non-empty, and a date
          // that DateParser cannot parse is left out. So a track with only an unparsable date
          // gives "Title () uri".
          if ((hasSeason) || (hasEpisode) || (hasDate)) {
            title = title + " (";

            if (hasSeason) {
              title = title + season;
              if (hasEpisode) {
                title = title + ", " + episode;
              }
              if (hasDate) {
                Date date = DateParser.parse(dateString);
                if (date != null) {
                  title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }

              }

            }
            else if (hasEpisode) {
              title = title + episode;

              if (hasDate) {
                Date date = DateParser.parse(dateString);
                if (date != null) {
                  title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }

              }

            }
            else if (hasDate) {
              Date date = DateParser.parse(dateString);
              if (date != null) {
                title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
              }

            }

            title = title + ")";
          }

          title = title + " ";
          title = title + track.uri;
          episodeText = title;
        }
        // Once a playlist exists, the message uses the episode text, which stays empty when no
        // item exists at m_trackIndex.
        channelText = episodeText;
      }

      String message = getString(R.string.listening_to, channelText);

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(shareIntent);
    }
    return true;
      // Stop is sent only when the audio service holds this playlist, whichever of its tracks it
      // is on.
      case R.id.stop:
          if (isPlaylistPlaying()) {
              Intent stop = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, getApplicationContext(), AudioService.class);
              startService(stop);
          }
          return true;
    // Seeks the service to 0 and zeroes the stored progress of the playlist's current item, which
    // may differ from the shown one. The seek bar is reset only when the service is on the shown
    // track.
    case R.id.rewind:
          if (isPlaylistPlaying()) {
              m_audioService.seekTo(0);
              if ((m_cacheService != null) && (m_playlist != null)) {
                  AudioItem track = m_playlist.getCurrentItem();
                  if (track != null) {
                      m_cacheService.setProgress2(track.uri, 0);
                  }
              }
              if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
                  m_seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
              }
          }
          return true;
    // The cancel, download and delete cases fall through to the shared return true after the
    // switch.
    case R.id.cancel_download:
      if (this.m_cacheService != null)
        this.m_cacheService.cancelDownload(getCurrentItemUri());
      break;
    case R.id.download:
      if (this.m_cacheService != null) {
        this.m_cacheService.downloadFile(getCurrentItemUri(), false);
      }
      else
      {
        // Without a bound cache service, the request goes as a DOWNLOAD start intent carrying the
        // URI and autoplay false.
        Intent download = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        download.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentItemUri());
        download.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
        startService(download);
      }
      break;
    case R.id.delete:
      if (this.m_cacheService != null) {
        this.m_cacheService.deleteCachedFile(getCurrentItemUri());
      }
      else
      {
        Intent delete = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        delete.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentItemUri());
        startService(delete);
      }
      break;
    default:
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Adds the item only when the menu lacks that id, so an entry already put there by the base
   * class is not duplicated. Items use group 0 and order 0.
   */
  private static void addMenuItem(ContextMenu menu, int menuId, int defStringId)
  {
    MenuItem menuItem = menu.findItem(menuId);
    if (menuItem == null)
      menu.add(0, menuId, 0, defStringId);
  }

  /**
   * Builds the long-press menu from ids 11 to 19, which onContextItemSelected handles. Without a
   * cache service or a playlist, only the header is set.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if ((this.m_cacheService == null) || (this.m_playlist == null)) return;
    AudioItem track = this.m_playlist.getItem(this.m_trackIndex);
    // Remote track not yet cached: offers the download and stream choices plus pause and stop when
    // this track is loaded in the audio service. Otherwise the else branches cover local, asset
    // and cached tracks.
    if ((track != null) && (track.isRemote()) && (!this.m_cacheService.hasEntry(getCurrentItemUri())))
    {
      if ((downloadsEnabled) && (canDownload(getCurrentItemUri()))) {
        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, 12, R.string.audio_context_menu_download);
      }
      if (isQueuedOrDownloading(getCurrentItemUri())) {
        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
      }

      boolean canStream = false;
      String fileUri = getCurrentItemUri();
      if (this.m_cacheService != null) {
        CacheItem.CacheState status = this.m_cacheService.getStatus(fileUri);

        // Streaming is offered only when the cache entry is in none of the active or completed
        // states listed. For example, a NONE or CANCELLED entry allows it.
        canStream = (status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED);

      }

      if (canStream) {
        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
      }

      // isCurrentTrackPlaying is false when m_audioService is null, so the && stops before
      // m_audioService is dereferenced.
      if ((isCurrentTrackPlaying()) && (this.m_audioService.isPlaying())) {
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }

      if ((isCurrentTrackPlaying()) && ((this.m_audioService.isPlaying()) || (this.m_audioService.isPaused()))) {
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
    } else if (this.m_audioService != null) {
      if (!isCurrentTrackPlaying() || !this.m_audioService.isPlaying()) {
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }

      if ((isCurrentTrackPlaying()) && (this.m_audioService.isPlaying())) {
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }

      if ((isCurrentTrackPlaying()) && ((this.m_audioService.isPlaying()) || (this.m_audioService.isPaused())))
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    }
    else
    {
      // Here m_audioService is null, so isCurrentTrackPlaying returns false, the ||
      // short-circuits, and the play item is always added.
      if (!isCurrentTrackPlaying() || !this.m_audioService.isPlaying()) {
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }

    }

    // Rewind is offered only when there is progress to undo. m_seekBar is null after onStop until
    // it is looked up again.
    if ((this.m_seekBar != null) && (this.m_seekBar.getProgress() > 0)) {
      addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    }

    if (this.m_cacheService.hasEntry(getCurrentItemUri()))
      addMenuItem(menu, 19, R.string.audio_context_menu_delete);
  }

  /**
   * Handles the long-press items added in onCreateContextMenu. Rewind, stop and delete repeat the
   * options-menu logic.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case 14:
      playTrack(PlayerType.STREAM);

      getActivityTitleForAnalytics();

      Analytics.trackEvent("Podcast Episode", "Play", "Podcast33427");
      break;
    case 15:
      playTrack(this.m_playMode);

      getActivityTitleForAnalytics();

      Analytics.trackEvent("Podcast Episode", "Play", "Podcast33427");
      break;
    case 16:
      if (isCurrentTrackPlaying()) {
        pausePlayback();
      }
      break;
    case 17:
      if (isPlaylistPlaying()) {
        Intent stop = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(stop);
      }
      break;
    case 18:
      if (isPlaylistPlaying()) {
        this.m_audioService.seekTo(0);
        if ((this.m_cacheService != null) && (this.m_playlist != null)) {
          AudioItem track = this.m_playlist.getCurrentItem();
          if (track != null) {
            this.m_cacheService.setProgress2(track.uri, 0);
          }
        }
        if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
          this.m_seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }
      break;
    case 19:
      if (this.m_cacheService != null) {
        this.m_cacheService.deleteCachedFile(getCurrentItemUri());
      }
      else
      {
        Intent delete = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        delete.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentItemUri());
        startService(delete);
      }
      break;
    // Download and play: a play pending intent for this playlist position is built with a request
    // code from RequestCodes.next() and handed to the cache service to fire when the download
    // finishes. The fallback intent carries the same pending intent with autoplay true.
    case 11:
      if (this.m_playlist != null) {
        AudioItem track = this.m_playlist.getItem(this.m_trackIndex);
        if (track != null) {
          int requestCode = RequestCodes.next();
          PendingIntent actionIntent = Podcast33427.buildPlayPendingIntent(this, this.m_playlist, this.m_trackIndex, track.title, requestCode);

          if (this.m_cacheService != null) {
            this.m_cacheService.startDownload(getCurrentItemUri(), false, true, actionIntent);
          }
          else {
            Intent download = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            download.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentItemUri());
            download.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
            download.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", actionIntent);
            startService(download);
          }

          getActivityTitleForAnalytics();

          Analytics.trackEvent("Podcast Episode", "Play", "Podcast33427");
        }
      }
      break;
    case 12:
      if (this.m_cacheService != null) {
        this.m_cacheService.downloadFile(getCurrentItemUri(), false);
      }
      else
      {
        Intent download = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        download.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentItemUri());
        download.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
        startService(download);
      }
      break;
    case 13:
      if (this.m_cacheService != null) {
        this.m_cacheService.cancelDownload(getCurrentItemUri());
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Despite its name, it only checks that the audio service holds the same playlist; it does not
   * check the playback state or the track.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.m_audioService != null) && (this.m_playlist != null) && (this.m_playlist.isSamePlaylist(this.m_audioService.getPlaylist()));
  }

  private SeekBar getSeekBar()
  {
    if (this.m_seekBar == null)
      this.m_seekBar = ((SeekBar)findViewById(R.id.seekbar));
    return this.m_seekBar;
  }

  /**
   * Compares the playlist's own current index, not the service's, with the shown index.
   */
  private boolean isCurrentTrack() {
    return (this.m_playlist != null) && (this.m_playlist.getCurrentIndex() == this.m_trackIndex);
  }

  /**
   * True when the service holds this playlist and its current track index equals the shown one,
   * whether it is playing, paused or stopped.
   */
  private boolean isCurrentTrackPlaying()
  {
    return (this.m_audioService != null) && (this.m_playlist != null) && (this.m_playlist.isSamePlaylist(this.m_audioService.getPlaylist())) && (this.m_audioService.currentTrackIndex == this.m_trackIndex);
  }

  /**
   * A file can be downloaded unless it is queued, downloading, downloaded or playing. NONE and
   * other states such as CANCELLED or ERROR return true, and a missing cache service returns
   * false.
   */
  private boolean canDownload(String fileUri)
  {
    if (this.m_cacheService == null) return false;
    CacheItem.CacheState status = this.m_cacheService.getStatus(fileUri);
    boolean result = (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);

    return result;
  }

  private boolean isDownloading(String fileUri)
  {
    if (this.m_cacheService == null) return false;
    CacheItem.CacheState status = this.m_cacheService.getStatus(fileUri);
    return status == CacheItem.CacheState.DOWNLOADING;
  }

  private boolean isQueuedOrDownloading(String fileUri)
  {
    if (this.m_cacheService == null) return false;
    CacheItem.CacheState status = this.m_cacheService.getStatus(fileUri);
    return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
  }

  /**
   * Acts only when the audio service is on this exact track. The cache entry is marked PAUSED
   * before the PAUSE intent is sent, so the stored status already matches when the service reports
   * back.
   */
  private void pausePlayback()
  {
    boolean currentTrack = (this.m_audioService != null) && (this.m_playlist != null) && (this.m_playlist.isSamePlaylist(this.m_audioService.getPlaylist())) && (this.m_audioService.currentTrackIndex == this.m_trackIndex);

    if (currentTrack) {
      if (this.m_cacheService != null) {
        this.m_cacheService.setStatus(getCurrentItemUri(), CacheItem.CacheState.PAUSED);
      }
      Intent pause = new Intent("com.mivorio.dev711371.app835458.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

      startService(pause);
    }
  }

  /**
   * Bound to the pause button and, while playing, to the buttons container.
   */
  final class PauseClickListener implements View.OnClickListener
  {
    private PauseClickListener()
    {
    }

    public final void onClick(View v) { pausePlayback(); }
  }

  /**
   * Bound to the play button and, while not playing, to the buttons container. It plays in the
   * preferred mode and logs a play event.
   */
  final class PlayClickListener
    implements View.OnClickListener
  {
    private PlayClickListener()
    {
    }

    public final void onClick(View v)
    {
      Podcast33427_Episode.this.playTrack(Podcast33427_Episode.this.m_playMode);

      Podcast33427_Episode.this.getActivityTitleForAnalytics();

      Analytics.trackEvent("Podcast Episode", "Play", "Podcast33427");
    }
  }

  /**
   * Returns the seek bar position or 0 without one. Positions are in milliseconds, since loadTrack
   * sets the maximum to duration times 1000.
   */
  private int getSeekProgress()
  {
    int result = 0;
    if (getSeekBar() != null) {
      result = this.m_seekBar.getProgress();
    }

    return result;
  }
  /**
   * Plays the shown track, so nothing happens without a playlist and a valid index. Giving the
   * service this playlist first makes the TRACK_INDEX in the PLAY intent refer to it. Every PLAY
   * intent carries the current seek bar position, which is also saved as the track's cached
   * progress.
   */
  private void playTrack(PlayerType playMode) {
    if ((this.m_playlist != null) && (this.m_playlist.isValidIndex(this.m_trackIndex))) {
      if (this.m_audioService != null) {
        this.m_audioService.setPlaylist(this.m_playlist);
        this.m_audioService.playerType = 2;

        this.m_audioService.setAutoPlay(true);
      }

      AudioItem track = this.m_playlist.getItem(this.m_trackIndex);
      if (track != null) {
        // Local and asset tracks play directly and always show PLAYING.
        if ((track.isLocal()) || (track.isAsset())) {
          Intent play = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

          play.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", this.m_trackIndex);
          play.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);

          int seekTo = getSeekProgress();
          play.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
          if (this.m_cacheService != null) {
            this.m_cacheService.setProgress2(track.uri, seekTo);
          }
          setStatus(CacheItem.CacheState.PLAYING);
          startPlayback(play);
        } else if ((!track.isLiveStream()) && (track.isRemote()))
        {
          // Remote tracks need the cache service for every path, so without it only an error toast
          // is shown.
          if (this.m_cacheService != null) {
            if (this.m_cacheService.hasEntry(track.uri)) {
              Intent play = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

              play.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", this.m_trackIndex);
              play.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);

              int seekTo = getSeekProgress();
              play.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
              this.m_cacheService.setProgress2(track.uri, seekTo);
              // Already cached: the status shows STREAMING only if the service is streaming this
              // same item, otherwise PLAYING.
              if ((this.m_audioService != null) && (isCurrentItem(this.m_audioService.getCurrentItem().uri)) && (this.m_audioService.isStreaming()))
              {
                setStatus(CacheItem.CacheState.STREAMING);
              } else setStatus(CacheItem.CacheState.PLAYING);
              startPlayback(play);
            }
            else if (playMode == PlayerType.STREAM) {
              Intent play = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

              play.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", this.m_trackIndex);
              play.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);

              int seekTo = getSeekProgress();
              play.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
              this.m_cacheService.setProgress2(track.uri, seekTo);
              if ((this.m_audioService != null) && (isCurrentItem(this.m_audioService.getCurrentItem().uri)) && (this.m_audioService.isPlayingCachedFile()))
              {
                setStatus(CacheItem.CacheState.PLAYING);
              } else setStatus(CacheItem.CacheState.STREAMING);
              startPlayback(play);
            }
            else if (canDownload(track.uri)) {
              String fileUri = track.uri;
              if ((fileUri != null) && (fileUri.length() > 0)) {
                if (CacheSettings.isStorageAvailable()) {
                  this.m_cacheService.setProgress2(track.uri, getSeekProgress());
                  if (!this.m_cacheService.downloadFile(fileUri, true))
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
                else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }

            }

          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Returns an empty string when no item is shown. Broadcast handlers also require a non-empty
   * URI, so an empty URI never matches an event.
   */
  private String getCurrentItemUri()
  {
    String result = "";
    if (this.m_playlist != null) {
      AudioItem track = this.m_playlist.getItem(this.m_trackIndex);
      if (track != null)
        result = track.uri;
    }
    return result;
  }

  /**
   * Rejects null and empty URIs before comparing with the shown item's URI.
   */
  private boolean isCurrentItem(String fileUri) {
    return (fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentItemUri()));
  }

  /**
   * STOPPED and READY clear the status label; every other state shows its label text.
   */
  private void setStatus(CacheItem.CacheState status)
  {
    if (this.m_statusView == null) {
      this.m_statusView = ((TextView)findViewById(R.id.status_text));
    }
    if (this.m_statusView != null)
      if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY))
      {
        this.m_statusView.setText("");
      } else
        this.m_statusView.setText(status.getLabel(this));
  }

  /**
   * Reports NONE when the cache service is not bound.
   */
  private CacheItem.CacheState getCacheStatus(String fileUri)
  {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;
    if (this.m_cacheService != null) {
      status = this.m_cacheService.getStatus(fileUri);
    }
    return status;
  }

  /**
   * Writes free text such as progress, error or buffering messages into the same label that
   * setStatus uses.
   */
  private void setStatusText(String status)
  {
    if (this.m_statusView == null) {
      this.m_statusView = ((TextView)findViewById(R.id.status_text));
    }
    if (this.m_statusView != null)
      this.m_statusView.setText(status);
  }

  private void hideDownloadProgress()
  {
    if (this.m_downloadProgress == null) {
      this.m_downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (this.m_downloadProgress != null)
      this.m_downloadProgress.setVisibility(View.GONE);
  }

  /**
   * Shows the item at trackIndex and makes it current. An index with no item leaves m_trackIndex
   * and the screen unchanged.
   */
  private void loadTrack(int trackIndex)
  {
    if (this.m_playlist != null) {
      AudioItem track = this.m_playlist.getItem(trackIndex);
      if (track != null) {
        this.m_trackIndex = trackIndex;

        String title = track.title;

        String trackDescription = track.description;

        String date = "";
        // A parsable date becomes an abbreviated relative span measured in minutes against now; an
        // unparsable one is shown as the raw string.
        if ((track.date != null) && (track.date.length() > 0)) {
          Date pubDate = DateParser.parse(track.date);
          Date now = new Date();
          if (pubDate != null)
            date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          else {
            date = track.date;
          }
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(title);
        }
        String trackTextString = "";
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if ((this.m_trackIndex != -1) && (this.m_playlist != null)) {
          // The position is shown one-based: index 0 in a 10-item playlist passes 1 and 10 to the
          // x_of_y string.
          trackTextString = getString(R.string.x_of_y, this.m_trackIndex + 1, this.m_playlist.size());

          if (trackText != null) {
            trackText.setText(trackTextString);
            trackText.setVisibility(View.VISIBLE);
          }
        } else if (trackText != null) {
          trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0)) {
          if (dateText != null) {
            dateText.setText(date);
            dateText.setVisibility(View.VISIBLE);
          }
        } else if (dateText != null) {
          dateText.setVisibility(View.GONE);
        }

        TextView descText = (TextView)findViewById(R.id.description_text);
        if (descText != null) {
          if (trackDescription != null)
            descText.setText(trackDescription);
          else {
            descText.setText(getString(R.string.no_description));
          }
        }
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);

          // A null artist counts as empty, which hides the heading, divider and text together.
          String artist = track.artist != null ? track.artist : "";
          if (artist.length() > 0) {
              if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                  artistText.setText(artist);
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
        // The cache status is shown first. The download bar is hidden unless this track is
        // downloading, and then any stored progress is put on the seek bar.
        updateCacheStatus(track.uri);
        CacheItem.CacheState cacheStatus = getCacheStatus(track.uri);
        if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }
        restoreCachedProgress(track.uri);
        // The maximum is in milliseconds to match service positions: a 90 second duration gives
        // 90000. A duration of 0 leaves both the maximum and the total label unchanged.
        if (track.duration > 0) {
          setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
          if (getSeekBar() != null) {
            this.m_seekBar.setMax(track.duration * 1000);
          }
        }
        // Updates the menus and then overrides the cache status with live playback state when the
        // audio service is bound.
        updateGotoMenuItem();
        updateDownloadMenuItems();
        syncPlaybackState();

        getActivityTitleForAnalytics();

        Analytics.trackEvent("Podcast (" + ActivityIntents.getAppName(this, this.m_podcastId) + ")", "Show Track", title);
      }
    }
  }

  /**
   * Shown when the service holds this playlist and the playlist's current index is not the shown
   * one. The menu is invalidated only when the visibility actually changes.
   */
  private void updateGotoMenuItem() {
    if (this.m_gotoCurrentItem != null) {
      boolean active = this.m_gotoCurrentItem.isVisible();
      boolean newActive = (this.m_audioService != null) && (this.m_trackIndex != -1) && (isPlaylistPlaying()) && (!isCurrentTrack());
      if (active != newActive) {
        this.m_gotoCurrentItem.setVisible(newActive);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Sets each download item to its computed visibility and invalidates the menu once, and only if
   * at least one item changed. Without a cache service or playlist, all three are hidden.
   */
  private void updateDownloadMenuItems()
  {
    boolean changedState = false;
    if ((this.m_cacheService != null) && (this.m_playlist != null)) {
      String fileUri = getCurrentItemUri();

      AudioItem track = this.m_playlist.getItem(this.m_trackIndex);
      boolean enableDownload = (track != null) && (track.isRemote()) && (!this.m_cacheService.hasEntry(fileUri));
      if (this.m_downloadItem != null) {
        boolean active = this.m_downloadItem.isVisible();
        boolean newActive = (enableDownload) && (canDownload(fileUri));
        if (active != newActive) {
          this.m_downloadItem.setVisible(newActive);
          changedState = true;
        }
      }
      if (this.m_cancelDownloadItem != null) {
        boolean active = this.m_cancelDownloadItem.isVisible();
        boolean newActive = (enableDownload) && (isDownloading(fileUri));
        if (active != newActive) {
          this.m_cancelDownloadItem.setVisible(newActive);
          changedState = true;
        }
      }
      if (this.m_deleteItem != null) {
        boolean active = this.m_deleteItem.isVisible();
        boolean newActive = this.m_cacheService.hasEntry(getCurrentItemUri());
        if (active != newActive) {
          this.m_deleteItem.setVisible(newActive);
          changedState = true;
        }
      }
    }
    else {
      if ((this.m_downloadItem != null) && (this.m_downloadItem.isVisible())) {
        this.m_downloadItem.setVisible(false);
        changedState = true;
      }
      if ((this.m_cancelDownloadItem != null) && (this.m_cancelDownloadItem.isVisible())) {
        this.m_cancelDownloadItem.setVisible(false);
        changedState = true;
      }
      if ((this.m_deleteItem != null) && (this.m_deleteItem.isVisible())) {
        this.m_deleteItem.setVisible(false);
        changedState = true;
      }
    }

    if (changedState)
      supportInvalidateOptionsMenu();
  }

  /**
   * Returns the cache state unless it is NONE or the service is unbound, in which case
   * defaultStatus is used. For example, an uncached track that is playing shows PLAYING, while a
   * track whose cache entry is STREAMING shows STREAMING.
   */
  private CacheItem.CacheState getStatusOr(String fileUri, CacheItem.CacheState defaultStatus)
  {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;
    if (this.m_cacheService != null) {
      status = this.m_cacheService.getStatus(fileUri);
    }
    if (status != CacheItem.CacheState.NONE) {
      return status;
    }
    return defaultStatus;
  }

  /**
   * Applies the bound service's playback state to the buttons, blinker and status. It mirrors the
   * STATE_CHANGED handling but does not check that the service is on this track.
   */
  private void syncPlaybackState()
  {
    if (this.m_audioService != null) {
      setPlayPauseVisible(this.m_audioService.isPlaying());

      AudioService.PlaybackState state = this.m_audioService.getState();
      if (state == AudioService.PlaybackState.Playing) {
        refreshPlaybackUi();
        stopBlinking();
        setStatus(getStatusOr(getCurrentItemUri(), CacheItem.CacheState.PLAYING));
      }
      else if (state == AudioService.PlaybackState.Paused) {
        startBlinking();
        setStatus(CacheItem.CacheState.PAUSED);
      }
      else if (state == AudioService.PlaybackState.Stopped) {
        resetProgress();
        stopBlinking();
        setStatus(getStatusOr(getCurrentItemUri(), CacheItem.CacheState.STOPPED));
      }
      else if (state == AudioService.PlaybackState.Preparing) {
        stopBlinking();
        if (this.m_playlist != null) {
          AudioItem track = this.m_playlist.getItem(this.m_trackIndex);
          // Buffering is shown only for a remote track with no cached copy; cached or local tracks
          // keep their status while preparing.
          if ((track != null) && (track.isRemote()) && ((this.m_cacheService == null) || (!this.m_cacheService.hasEntry(track.uri))))
            setStatusText(getString(R.string.buffering));
        }
      }
    }
  }

  /**
   * Does nothing when the cache service is not bound.
   */
  private void updateCacheStatus(String fileUri) {
    if (this.m_cacheService != null) {
      setStatus(this.m_cacheService.getStatus(fileUri));
    }
  }

  /**
   * Only positive stored progress is applied; 0 leaves the seek bar and label as they are.
   */
  private void restoreCachedProgress(String fileUri) {
    if (this.m_cacheService != null) {
      int elapsedTime = this.m_cacheService.getProgress(fileUri);
      if ((elapsedTime > 0) && (getSeekBar() != null)) {
        this.m_seekBar.setProgress(elapsedTime);
        setCurrentTimeText(TimeFormatter.formatMillis(elapsedTime));
      }
    }
  }

  /**
   * Zeroes the seek bar, when found, and the current-time label.
   */
  private void resetProgress() {
    if (this.m_seekBar == null) {
      this.m_seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.m_seekBar != null) {
      this.m_seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  /**
   * Always looks up the seek bar again, because onStop clears the cached one, and does nothing
   * unless the audio service is bound. When the service is prepared on this track, its duration
   * and position drive the bar and a one-second progress update is scheduled while playing.
   * Otherwise the stored cache progress is shown.
   */
  private void refreshPlaybackUi() {
    this.m_seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((this.m_seekBar != null) && (this.m_audioService != null)) {
        boolean currentTrackPlaying = ((m_playlist != null) && (m_playlist.isSamePlaylist(m_audioService.getPlaylist())))
                && (m_audioService.currentTrackIndex == m_trackIndex);
      if ((this.m_audioService.isPrepared()) && (currentTrackPlaying)) {
        this.m_seekBar.setMax(this.m_audioService.getDuration());

        int currentPosition = this.m_audioService.getCurrentPosition();
        if (currentPosition > 0) {
          this.m_seekBar.setProgress(currentPosition);
          String timeString = TimeFormatter.formatMillis(currentPosition);
          setCurrentTimeText(timeString);
        }
        else {
          this.m_seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int total = this.m_audioService.getDuration();
        if (total > 0) {
          setTotalTimeText(TimeFormatter.formatMillis(total));
        } else {
          setTotalTimeText("0:00");
        }
        if (this.m_audioService.isPlaying()) {
          this.m_seekBar.postDelayed(this.m_progressUpdater, 1000L);
        }
      } else {
        AudioItem track = null;
        if (this.m_playlist != null) {
          track = this.m_playlist.getItem(this.m_trackIndex);
        }
        if ((this.m_cacheService != null) && (track != null)) {
          int elapsedTime = this.m_cacheService.getProgress(track.uri);
          if (elapsedTime > 0) {
            this.m_seekBar.setProgress(elapsedTime);
            setCurrentTimeText(TimeFormatter.formatMillis(elapsedTime));
          } else {
            this.m_seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          this.m_seekBar.setProgress(0);
        }
      }

      // A new listener replaces the old one on each refresh. Only user drags count: they seek the
      // service when it is on this track, and always update the label and stored progress. So
      // dragging a stopped episode sets where playTrack will start it.
      this.m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
        {
          if ((fromTouch) && (Podcast33427_Episode.this.m_audioService != null)) {
              boolean currentTrackPlaying = ((m_playlist != null) && (m_playlist.isSamePlaylist(m_audioService.getPlaylist())))
                      && (m_audioService.currentTrackIndex == m_trackIndex);
              if (currentTrackPlaying) {
              Podcast33427_Episode.this.m_audioService.seekTo(progress);
            }
            Podcast33427_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));

            if (Podcast33427_Episode.this.m_cacheService != null)
              Podcast33427_Episode.this.m_cacheService.setProgress2(Podcast33427_Episode.this.getCurrentItemUri(), progress);
          }
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // The pause button shows only when the service is playing and on this track.
      boolean playing = (this.m_audioService.isPlaying()) && (currentTrackPlaying);
      setPlayPauseVisible(playing);
    }
  }

  /**
   * Runs while the service is playing or paused: it updates the bar from the live position when
   * the service is on this track. It reposts itself after 1000 ms only while playing, so pausing
   * ends the loop after one more run.
   */
  private Runnable m_progressUpdater = new Runnable()
  {
    public void run()
    {
      if ((Podcast33427_Episode.this.m_seekBar != null) && (Podcast33427_Episode.this.m_audioService != null) && ((Podcast33427_Episode.this.m_audioService.isPlaying()) || (Podcast33427_Episode.this.m_audioService.isPaused())))
      {
        boolean currentTrackPlaying = ((m_playlist != null) && (m_playlist.isSamePlaylist(m_audioService.getPlaylist())))
                && (m_audioService.currentTrackIndex == m_trackIndex);
        if (currentTrackPlaying) {
          int currentPosition = Podcast33427_Episode.this.m_audioService.getCurrentPosition();
          if (currentPosition > 0) {
            Podcast33427_Episode.this.m_seekBar.setProgress(currentPosition);
            String timeString = TimeFormatter.formatMillis(currentPosition);
            Podcast33427_Episode.this.setCurrentTimeText(timeString);
          }
          else
          {
            Podcast33427_Episode.this.m_seekBar.setProgress(0);
            Podcast33427_Episode.this.setCurrentTimeText("0:00");
          }
        }

        if (Podcast33427_Episode.this.m_audioService.isPlaying())
          Podcast33427_Episode.this.m_seekBar.postDelayed(Podcast33427_Episode.this.m_progressUpdater, 1000L);
      }
    }
  };

  /**
   * true means playing: the pause button is shown, the play button hidden, and a tap on the
   * container pauses. false does the reverse.
   */
  private void setPlayPauseVisible(boolean visible)
  {
    if (this.m_playButton == null) {
      this.m_playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.m_pauseButton == null) {
      this.m_pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.m_buttonsContainer == null) {
      this.m_buttonsContainer = findViewById(R.id.buttons);
    }
    if (this.m_buttonsContainer != null) {
      this.m_buttonsContainer.setOnClickListener(visible ? this.m_pauseClickListener : this.m_playClickListener);
    }

    if (this.m_playButton != null) {
      this.m_playButton.setVisibility(visible ? 8 : 0);
    }
    if (this.m_pauseButton != null)
      this.m_pauseButton.setVisibility(visible ? 0 : 8);
  }

  private void setTotalTimeText(String text)
  {
    if (this.m_totalTimeView == null) {
      this.m_totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.m_totalTimeView != null)
      this.m_totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text)
  {
    if (this.m_currentTimeView == null) {
      this.m_currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.m_currentTimeView != null)
      this.m_currentTimeView.setText(text);
  }

  /**
   * The service is started before it is bound so it keeps running after the screen unbinds. If not
   * yet connected, the bind's callback refreshes the UI; otherwise it is refreshed at once.
   */
  private void startPlayback(Intent playIntent)
  {
    startService(playIntent);
    if (!this.m_audioServiceConnected) {
      this.m_audioBinding = true;
      bindService(playIntent, this.m_audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  private void startBlinking()
  {
    if (this.m_blinker != null)
      this.m_blinker.start();
  }

  /**
   * The blinker is stopped only when the time label exists. The label is then made visible,
   * because the last tick may have left it hidden.
   */
  private void stopBlinking()
  {
    if ((this.m_blinker != null) && (this.m_currentTimeView != null)) {
      this.m_blinker.stop();
      this.m_currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Connects to the audio service and reconciles its playlist with this screen's, so the service
   * plays this episode list unless another list is active.
   */
  private final ServiceConnection m_audioConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      Podcast33427_Episode.this.m_audioService = ((AudioService)binder.serviceReference.get());
      if (Podcast33427_Episode.this.m_audioService == null) return;

      Podcast33427_Episode.this.m_audioServiceConnected = true;

      Podcast33427_Episode.this.refreshPlaybackUi();

      if (Podcast33427_Episode.this.m_playlist != null) {
        Playlist intentPlaylist = Podcast33427_Episode.this.m_audioService.getPlaylist();

        // An empty service gets this playlist. If it already holds the same playlist, its instance
        // is adopted so the current index reflects the service.
        if ((intentPlaylist == null) || (intentPlaylist.size() == 0))
        {
          Podcast33427_Episode.this.m_audioService.setPlaylist(Podcast33427_Episode.this.m_playlist);
          Podcast33427_Episode.this.m_audioService.playerType = 2;
        }
        else if (Podcast33427_Episode.this.m_playlist.isSamePlaylist(intentPlaylist)) {
          Podcast33427_Episode.this.m_playlist = intentPlaylist;
        }
        else {
          AudioService.PlaybackState audioState = AudioService.PlaybackState.Stopped;
          if (intentPlaylist != null) {
            audioState = intentPlaylist.state;
          }

          // A different playlist is replaced only while the service is idle. While it is
          // preparing, playing or paused, the other playlist is left in place.
          if ((audioState != AudioService.PlaybackState.Preparing) && (audioState != AudioService.PlaybackState.Playing) && (audioState != AudioService.PlaybackState.Paused)) {
            Podcast33427_Episode.this.m_audioService.setPlaylist(Podcast33427_Episode.this.m_playlist);
            Podcast33427_Episode.this.m_audioService.playerType = 2;
          }

        }

        Podcast33427_Episode.this.supportInvalidateOptionsMenu();
        // If the service is paused on the shown track, the blinker is restarted, since no state
        // broadcast arrived while this screen was stopped.
        if ((Podcast33427_Episode.this.m_audioService != null) && (Podcast33427_Episode.this.m_playlist.getCurrentIndex() == Podcast33427_Episode.this.m_trackIndex))
        {
          if (Podcast33427_Episode.this.m_audioService.state == AudioService.PlaybackState.Paused)
          {
            AudioItem track = Podcast33427_Episode.this.m_playlist.getCurrentItem();
            if ((track != null) && (track.isSameAs(Podcast33427_Episode.this.m_audioService.getCurrentItem())))
            {
              Podcast33427_Episode.this.startBlinking();
            }
          }
        }
      } else {
        // Without a playlist of its own, the screen adopts the service's playlist only when the
        // player type is 2 and that playlist names this activity class, then shows its current
        // track.
        Playlist intentPlaylist = Podcast33427_Episode.this.m_audioService.getPlaylist();
        if ((intentPlaylist != null) && (intentPlaylist.size() > 0) && (Podcast33427_Episode.this.m_audioService.getPlayerType() == 2))
        {
          String typeString = Podcast33427_Episode.this.getClass().getName();
          if ((typeString.equals(intentPlaylist.activityClassName)) || (typeString.contains(intentPlaylist.activityName)))
          {
            Podcast33427_Episode.this.m_playlist = intentPlaylist;
            Podcast33427_Episode.this.loadTrack(Podcast33427_Episode.this.m_playlist.getCurrentIndex());
          }
        }
      }
    }

    // Unbinding in onStop does not call this, so onStop clears the same fields itself.
    public void onServiceDisconnected(ComponentName className) {
      Podcast33427_Episode.this.m_audioServiceConnected = false;
      Podcast33427_Episode.this.m_audioService = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    /**
     * Every branch acts only on events whose URI equals the shown item's URI.
     */
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
        if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast33427_cache.dat")))) {
          Podcast33427_Episode.this.updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast33427_Episode.this.getCurrentItemUri()))) {
          Podcast33427_Episode.this.updateDownloadMenuItems();
        }
      } else if (("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        // A finished or already cached download hides the bar, marks the entry DOWNLOADED and,
        // when the service is on this track, stores its live position with that status.
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast33427_Episode.this.getCurrentItemUri()))) {
          Podcast33427_Episode.this.hideDownloadProgress();
          Podcast33427_Episode.this.updateDownloadMenuItems();
          Podcast33427_Episode.this.setStatus(CacheItem.CacheState.DOWNLOADED);
          if ((fileUri != null) && (Podcast33427_Episode.this.m_cacheService != null) && (Podcast33427_Episode.this.m_playlist != null))
          {
            // -1 marks that the audio service is not on this episode. In that case only the status
            // changes, and the stored progress is left alone.
            int elapsedTime = -1;
            if (Podcast33427_Episode.this.isCurrentTrackPlaying()) {
              elapsedTime = Podcast33427_Episode.this.m_audioService.getCurrentPosition();
            }
            if (elapsedTime != -1)
              Podcast33427_Episode.this.m_cacheService.setProgressAndStatus(fileUri, elapsedTime, CacheItem.CacheState.DOWNLOADED);
            else
              Podcast33427_Episode.this.m_cacheService.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
          }
        }
      }
      else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action))
      {
        // Shows a deleted message for 4500 ms, then restores the status from the audio service
        // (playing or paused) or from the cache entry, and refreshes the menu items.
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast33427_Episode.this.getCurrentItemUri()))) {
          Podcast33427_Episode.this.setStatusText(context.getString(R.string.status_deleted));
          if (Podcast33427_Episode.this.m_handler != null)
          {
            Podcast33427_Episode.this.m_handler.postDelayed(new Runnable() {
              public void run() {
                if (Podcast33427_Episode.this.m_audioService != null) {
                  if (Podcast33427_Episode.this.m_audioService.isPlaying())
                    Podcast33427_Episode.this.setStatus(CacheItem.CacheState.PLAYING);
                  else if (Podcast33427_Episode.this.m_audioService.isPaused())
                    Podcast33427_Episode.this.setStatus(CacheItem.CacheState.PAUSED);
                  else {
                    if (Podcast33427_Episode.this.m_cacheService != null)
                      Podcast33427_Episode.this.setStatus(Podcast33427_Episode.this.m_cacheService.getStatus(Podcast33427_Episode.this.getCurrentItemUri()));
                  }
                }
                else if (Podcast33427_Episode.this.m_cacheService != null) {
                  Podcast33427_Episode.this.setStatus(Podcast33427_Episode.this.m_cacheService.getStatus(Podcast33427_Episode.this.getCurrentItemUri()));
                }
                Podcast33427_Episode.this.updateDownloadMenuItems();
              }
            }
            , 4500L);
          }

          Toast.makeText(Podcast33427_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast33427_Episode.this.getCurrentItemUri()))) {
          Podcast33427_Episode.this.setStatus(CacheItem.CacheState.CANCELLED);
          Podcast33427_Episode.this.updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action))
      {
        // A non-empty error message is shown in the status label; otherwise the generic ERROR
        // label is used.
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast33427_Episode.this.getCurrentItemUri()))) {
          String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0)) {
            Podcast33427_Episode.this.setStatusText(context.getString(R.string.error_message, message));
          }
          else Podcast33427_Episode.this.setStatus(CacheItem.CacheState.ERROR);
          Podcast33427_Episode.this.updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // This action carries the URI in FILE rather than FROM_URI. valueOf throws
        // IllegalArgumentException when STATUS is not the name of a CacheState constant.
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast33427_Episode.this.getCurrentItemUri()))) {
          String statusString = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATUS");
          if (statusString != null) {
            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
            Podcast33427_Episode.this.setStatus(status);
            Podcast33427_Episode.this.updateDownloadMenuItems();
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    /**
     * Handles playback broadcasts from the audio service: state changes, position updates, track
     * changes and errors.
     */
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");

        int playerType = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);

        AudioItem parcelableExtra = (AudioItem)intent.getParcelableExtra("com.mivorio.dev711371.app835458.extra.CURRENT_ITEM");

        // The state is applied only for player type 2 with a current item that matches the shown
        // one in the playlist. For any other broadcast, the screen falls back to its stored
        // progress with the play button showing and the blinker stopped.
        if ((playerType != 2) || (Podcast33427_Episode.this.m_playlist == null) || (parcelableExtra == null) || (Podcast33427_Episode.this.m_playlist.getCurrentIndex() != Podcast33427_Episode.this.m_trackIndex) || (!parcelableExtra.isSameAs(Podcast33427_Episode.this.m_playlist.getCurrentItem())))
        {
          Podcast33427_Episode.this.restoreCachedProgress(Podcast33427_Episode.this.getCurrentItemUri());
          Podcast33427_Episode.this.setPlayPauseVisible(false);
          Podcast33427_Episode.this.stopBlinking();
        }
        else {
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

          Podcast33427_Episode.this.setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

          if (state == AudioService.PlaybackState.Playing) {
            Podcast33427_Episode.this.refreshPlaybackUi();
            Podcast33427_Episode.this.stopBlinking();
            Podcast33427_Episode.this.setStatus(Podcast33427_Episode.this.getStatusOr(Podcast33427_Episode.this.getCurrentItemUri(), CacheItem.CacheState.PLAYING));
          }
          else if (state == AudioService.PlaybackState.Paused) {
            Podcast33427_Episode.this.startBlinking();
            Podcast33427_Episode.this.setStatus(CacheItem.CacheState.PAUSED);
          }
          else if (state == AudioService.PlaybackState.Stopped) {
            Podcast33427_Episode.this.resetProgress();
            Podcast33427_Episode.this.stopBlinking();
            Podcast33427_Episode.this.setStatus(Podcast33427_Episode.this.getStatusOr(Podcast33427_Episode.this.getCurrentItemUri(), CacheItem.CacheState.STOPPED));
          }
          else if (state == AudioService.PlaybackState.Preparing) {
            Podcast33427_Episode.this.stopBlinking();
            if (Podcast33427_Episode.this.m_playlist != null) {
              AudioItem track = Podcast33427_Episode.this.m_playlist.getItem(Podcast33427_Episode.this.m_trackIndex);
              if ((track != null) && (track.isRemote()) && ((Podcast33427_Episode.this.m_cacheService == null) || (!Podcast33427_Episode.this.m_cacheService.hasEntry(track.uri))))
              {
                Podcast33427_Episode.this.setStatusText(Podcast33427_Episode.this.getString(R.string.buffering));
              }
            }

          }

            // Go-to-current visibility is checked again only when playback starts.
            if (state == AudioService.PlaybackState.Playing) {
            Podcast33427_Episode.this.updateGotoMenuItem();
          }
        }
      }
      else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action))
      {
        // Moves the seek bar to the reported millisecond position and stores it, so playback can
        // resume from there after the screen returns.
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
        if (Podcast33427_Episode.this.isCurrentItem(fileUri)) {
          int value = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
          if (Podcast33427_Episode.this.getSeekBar() != null) {
            Podcast33427_Episode.this.m_seekBar.setProgress(value);

            Podcast33427_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(value));
          }
          if (Podcast33427_Episode.this.m_cacheService != null)
            Podcast33427_Episode.this.m_cacheService.setProgress2(fileUri, value);
        }
      }
      else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // The episode screen shows no now-playing text
      }
      else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
        int trackIndex = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", -1);

        // Follows the service to its new track when it holds this playlist. A repeat of the current
        // index does nothing.
        if ((trackIndex != Podcast33427_Episode.this.m_trackIndex) && (Podcast33427_Episode.this.isPlaylistPlaying()))
          Podcast33427_Episode.this.loadTrack(trackIndex);
      }
      else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
        // The error status is shown only while the audio service is bound; the error is not
        // matched against a track.
        if (Podcast33427_Episode.this.m_audioService != null)
          Podcast33427_Episode.this.setStatus(CacheItem.CacheState.ERROR);
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {
    }

    /**
     * Handles file downloader broadcasts, again only for the shown item's URI.
     */
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast33427_Episode.this.getCurrentItemUri()))) {
          long downloadedBytes = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.PROGRESS_BYTES", 0L);

          long totalBytes = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.TOTAL_BYTES", 0L);

          // With a known total, the status shows downloaded of total, and both byte counts are
          // converted to progress-bar units. The bar hides once the downloaded amount reaches the
          // total. An unknown total of 0 shows only the byte count.
          if (totalBytes > 0L) {
            String statusText = TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));

            Podcast33427_Episode.this.setStatusText(statusText);

            int elapsedRounded = TimeFormatter.toProgressUnits(downloadedBytes);
            int totalRounded = TimeFormatter.toProgressUnits(totalBytes);

            if (Podcast33427_Episode.this.m_downloadProgress == null) {
              Podcast33427_Episode.this.m_downloadProgress = ((ProgressBar)Podcast33427_Episode.this.findViewById(R.id.download_progress));
            }
            if (Podcast33427_Episode.this.m_downloadProgress != null) {
              Podcast33427_Episode.this.m_downloadProgress.setMax(totalRounded);
              Podcast33427_Episode.this.m_downloadProgress.setProgress(elapsedRounded);
              Podcast33427_Episode.this.m_downloadProgress.setVisibility(elapsedRounded < totalRounded ? 0 : 8);
            }
          }
          else
          {
            String statusText = TimeFormatter.formatByteCount(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));

            Podcast33427_Episode.this.setStatusText(statusText);
          }
          Podcast33427_Episode.this.updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast33427_Episode.this.getCurrentItemUri()))) {
          Podcast33427_Episode.this.setStatus(CacheItem.CacheState.CANCELLED);
          Podcast33427_Episode.this.hideDownloadProgress();
          Podcast33427_Episode.this.updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR".equals(action))
      {
        // On error, the message or generic ERROR label is shown and the download bar is hidden.
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast33427_Episode.this.getCurrentItemUri()))) {
          String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0)) {
            Podcast33427_Episode.this.setStatusText(context.getString(R.string.error_message, message));
          }
          else Podcast33427_Episode.this.setStatus(CacheItem.CacheState.ERROR);
          Podcast33427_Episode.this.hideDownloadProgress();
          Podcast33427_Episode.this.updateDownloadMenuItems();
        }
      }
    }
  }
}
