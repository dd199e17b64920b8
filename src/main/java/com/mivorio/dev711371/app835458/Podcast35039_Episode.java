/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download,
 * rewind or delete it. onStart binds to an audio playback service and an audio cache service, and
 * registers three local broadcast receivers; onStop unbinds both services and unregisters the
 * receivers. The shared state is the playlist and trackIndex: together they pick the shown
 * episode, and every broadcast is matched against its URI through getCurrentUri. showTrack fills
 * the views and then syncs with the playback service. play chooses whether to play a local or
 * cached file, stream it, or download it first. Seek positions in milliseconds are copied into the
 * cache service so a track can be resumed later.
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

public class Podcast35039_Episode extends MivorioActivity {

  /**
   * Ids for items added to the long-press context menu; onContextItemSelected switches on these
   * same values to run the chosen action.
   */
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY_STREAM_ONLY = 14;
  private static final int CONTEXT_MENU_PLAY = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_REWIND = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  /**
   * Stays -1 until onCreate looks it up once; showTrack passes it to ActivityIntents.getAppName to
   * name the app in the "Show Track" analytics event.
   */
  int analyticsId = -1;
  /**
   * Set true only after onServiceConnected gets a live service. onStop resets it together with
   * audioBindRequested so the next onStart binds again.
   */
  private boolean audioBound;
  /**
   * Stops onStart from calling bindService a second time while an earlier bind is still waiting
   * for its callback.
   */
  private boolean audioBindRequested;
  private AudioService audioService;
  /**
   * Set by cacheConnection even when the binder's reference has already been cleared, so code that
   * uses the service also checks cacheService for null.
   */
  private boolean cacheBound;
  /**
   * Same role as audioBindRequested, for the cache service bind made in onStart.
   */
  private boolean cacheBindRequested;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Flipped by the blink runnable on each tick, so the current-time text alternates between
   * visible and invisible while playback is paused.
   */
  private boolean blinkVisible;
  /**
   * Option menu items kept from onCreateOptionsMenu so that updateDownloadMenu can change their
   * visibility without inflating the menu again.
   */
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  /**
   * Static, so it is shared by all instances; the download entries in the option and context menus
   * are offered only when it is true.
   */
  private static boolean downloadsEnabled;
  private TextView statusText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private Playlist playlist;
  /**
   * -1 means no episode is shown yet. Only showTrack changes it, and only when the index resolves
   * to an item. It is saved under "Track" across recreation.
   */
  private int trackIndex = -1;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  private boolean shareEnabled = false;
  private View buttonsView;
  /**
   * Starts as STREAM and is replaced in each onStart by the play mode stored in
   * PodcastPreferences; the play button and the "play" context entry use it.
   */
  private PlayerType playMode = PlayerType.STREAM;
  private MenuItem gotoTrackItem;
  /**
   * Runs the delayed restore of the status line after a cached file has been deleted.
   */
  private final Handler handler = new Handler();
  /**
   * Colour for the play and pause icons and the header texts; applyToolbarColor replaces it with a
   * toolbar swatch or a theme contrast colour.
   */
  private int accentColor = 0xDFFFFFFF;
  private int toolbarColor;

  /**
   * Static and shared by all instances; isParentReachable asks it whether a parent screen can be
   * navigated to.
   */
  static private MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds a reference to the service that may already be cleared; in that case the
      // activity stays unbound and the connection is ignored.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      if (audioService == null) {
        return;
      }
      audioBound = true;
      setupSeekBar();
      // When this screen already has a playlist, it is reconciled with the service's playlist. An
      // empty service gets ours. The same playlist means we adopt the service's instance, so both
      // share its current index and state. A different playlist is replaced only when the service
      // is not preparing, playing or paused, so another list that is playing is not cut off.
      if (playlist != null) {
        Playlist p = audioService.getPlaylist();
        if (p == null || p.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else {
          if (playlist.isSamePlaylist(p)) {
            playlist = p;
          } else {
            if (p.state != AudioService.PlaybackState.Preparing && p.state != AudioService.PlaybackState.Playing
                && p.state != AudioService.PlaybackState.Paused) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }
        // Update menu
        supportInvalidateOptionsMenu();
        // Show play status
        if (audioService != null && playlist.getCurrentIndex() == trackIndex
            && audioService.state == AudioService.PlaybackState.Paused) {
          AudioItem item = playlist.getCurrentItem();
          if (item != null) {
            if (item.isSameAs(audioService.getCurrentItem())) {
              startBlink();
            }
          }
        }
      } else {
        // With no playlist of its own, the screen adopts the service's list, but only when it is
        // non-empty, was set with player type 2, and names this activity class (exactly or as a
        // substring). It then shows the service's current track.
        Playlist p = audioService.getPlaylist();
        if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
          String activityName = getClass().getName();
          if (activityName.equals(p.activityClassName) || activityName.contains(p.activityName)) {
            playlist = p;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Called when the service goes away unexpectedly; clearing the reference makes every later
      // check treat the service as absent until it binds again.
      audioBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName arg0, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      if (cacheService != null) {
        // Selects the shared cache file and merges this feed's own cache file into it; onStart
        // repeats both calls when the service is already bound.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.mergeCacheFile("Podcast35039_cache.dat");
        if (playlist != null) {
          // Once the cache is available, the shown episode's status line and menus can be filled
          // in; before that they lack cache data.
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheStatus(item.uri);
            // Saved progress is restored only when the service is not on this track, because
            // otherwise setupSeekBar already shows the live position and the saved value could
            // move the bar backwards.
            boolean currentTrack = false;
            if (audioService != null) {
              Playlist p = audioService.getPlaylist();
              currentTrack = playlist.isSamePlaylist(p);
              currentTrack = currentTrack && audioService.currentTrackIndex == trackIndex;
            }
            if (!currentTrack) {
              updateProgress(item.uri);
            }
          }
          updateDownloadMenu();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheService = null;
    }
  };

  @Override
  protected boolean isParentReachable() {
    // Passes this activity and a fixed key to the shared checker.
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast35039_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected void onToolbarSwatchReady(int colorGeneral, int colorSecondary) {

    // -1 means the swatch has no general colour; then the controls and the header keep their
    // layout colours and only the accent is updated.
    if (colorGeneral != -1) {
      toolbarColor = colorGeneral;

      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
      LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
      if (header != null) {
        header.setBackgroundColor(toolbarColor);
      }
    }
    // A secondary colour of -1 makes applyToolbarColor fall back to the theme-derived contrast
    // colour.
    applyToolbarColor(colorSecondary);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast35039_activity_title);
    // The controls are a ViewStub that is swapped for the episode_controls layout. With NO_ID the
    // inflated root keeps the id given in its own layout. If inflation returns nothing, the stub
    // is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons are looked up once and reused. Registering them for a context menu makes a long
    // press open the menu built by onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    // Looked up only on the first creation of this instance, while analyticsId still holds its -1
    // default.
    if (analyticsId == -1) {
      analyticsId = ActivityIntents.getActivityId(this, "com.mivorio.dev711371.app835458.Podcast35039");
    }
    // Restores the episode index written by onSaveInstanceState; the track is shown here only if a
    // playlist is already held, otherwise onStart shows it.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track"); // Remember what to show
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
    // A fresh launch with no restored index takes TRACK_INDEX from the intent and reloads the
    // playlist from the manager before showing it.
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast35039_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Hardware volume keys adjust the music stream while this screen is in front, even before
    // playback starts.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Colours the controls from the theme at once; a toolbar swatch that arrives later overrides
    // this through onToolbarSwatchReady.
    applyToolbarColor(-1); // Fall back to the toolbar theme color
  }

  /**
   * @param colorSecondary If not -1, this color is used; otherwise a color is taken from the toolbar theme
   */
  private void applyToolbarColor(int colorSecondary) {
    // A swatch colour is used as is. Otherwise the toolbar theme's colour is run through
    // getContrastColor, so icons and text stay readable on that toolbar. A theme id of 0 keeps the
    // previous accentColor.
    if (colorSecondary != -1) {
      accentColor = colorSecondary;
    } else {
      int toolbarThemeId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        accentColor =
            ScreenUtils
                .getContrastColor(ScreenUtils.getThemeColor(this, toolbarThemeId));
      }
    }
    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      // SRC_IN replaces the icon's pixels with the accent colour but keeps their alpha, so only
      // the icon shape is tinted.
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    tv = (TextView) findViewById(R.id.status_text);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    tv = (TextView) findViewById(R.id.track_text);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    tv = (TextView) findViewById(R.id.date_text);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The playlist comes from the playlist manager when none is held, for example on the first
    // start or when onCreate had none.
    if (playlist == null) {
      playlist = Podcast35039_PlaylistManager.getCurrentPlaylist();
    }
    // A known index (restored or already set) is shown again. Otherwise the intent's TRACK_INDEX
    // is used, and a missing index (-1) leaves the screen empty.
    if (playlist != null && trackIndex != -1) {
      showTrack(trackIndex);
    } else {
      if (playlist != null && trackIndex == -1) {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            showTrack(index);
          }
        }
      }
    }
    // Read again on every start, so a change made in the preferences screen applies when the user
    // returns.
    playMode = PodcastPreferences.readDefaultPlayMode(this);

    // Binds with player type 2 in the intent; BIND_AUTO_CREATE creates the service if it is not
    // running. The requested flag blocks a duplicate bind until onStop clears it.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, getApplicationContext(),
          AudioService.class);
      intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is started as well as bound. A started service keeps running after this
    // activity unbinds in onStop, so downloads can continue in the background.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else {
      if (cacheBound && cacheService != null) {
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.mergeCacheFile("Podcast35039_cache.dat");
      }
    }
    // onStop unregisters each receiver and sets it to null, so these blocks register a fresh
    // receiver on every start and never twice.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
    // onStop nulled the cached seekBar, so it is looked up again and synced with the service if
    // the service is already bound.
    setupSeekBar();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      // The new intent replaces the old one so that later getIntent calls in onStart read the new
      // TRACK_INDEX. The playlist is replaced only when the manager has one.
      setIntent(intent);
      Playlist p = Podcast35039_PlaylistManager.getCurrentPlaylist();
      if (p != null) {
        playlist = p;
      }
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1) {
        showTrack(index);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The cache state is saved first, because cacheService is cleared further down when the
    // service is unbound.
    AudioCacheService.requestSave(this, cacheService);

    // Both the bound and requested flags are reset, so the next onStart binds again instead of
    // waiting for a callback that will not come.
    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (audioReceiver != null) {
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloaderReceiver != null) {
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (cacheReceiver != null) {
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // Cached view references are dropped; their getters and setters look them up again with
    // findViewById when needed.
    statusText = null;
    seekBar = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate so a recreated activity shows the same episode.
    outState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // The references are kept so that updateGotoItem and updateDownloadMenu can change visibility
    // and then invalidate the menu.
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    // With sharing enabled the share item is forced into the toolbar with its own icon; otherwise
    // it is removed from the menu entirely.
    if (shareEnabled) {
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
    // The three-argument overload in the base activity finishes building the menu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Shown only when the service holds this playlist, the playlist has a current index, and that
    // index differs from the shown episode. For example, current 3 and shown 5 makes it visible;
    // current 5 and shown 5 hides it.
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }
    // All download entries are hidden unless downloads are enabled and both the cache service and
    // a playlist are present.
    if (!downloadsEnabled || cacheService == null || playlist == null) {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    } else {
      // Download needs a remote, uncached item whose cache status is not queued, downloading,
      // downloaded or playing. Cancel needs a remote, uncached item that is queued or downloading.
      // Delete needs a cache entry.
      String currentUri = getCurrentUri();
      boolean canDownload = false;
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        canDownload = item.isRemote() && !cacheService.hasEntry(currentUri);
      }
      if (downloadItem != null) {
        downloadItem.setVisible(canDownload && canDownload(currentUri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(cacheService.hasEntry(getCurrentUri()));
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        return true;
      case R.id.download:
        // Without a bound cache service the request is sent as a start intent, with the URI and
        // autoplay off, so the service still handles it.
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentUri(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case R.id.cancel_download:
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUri());
        }
        return true;
      case R.id.delete:
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentUri());
        } else {
          Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
      // STOP is sent only when the service holds this playlist; otherwise playback of some other
      // list would be stopped from this screen.
      case R.id.stop:
        if (isPlaylistPlaying()) {
          Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      // Seeks the service to 0 and clears the saved progress of the playlist's current item. The
      // visible seek bar is reset only when the shown episode is the one the service is on.
      case R.id.rewind:
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem item2 = playlist.getCurrentItem();
            if (item2 != null) {
              cacheService.setProgress2(item2.uri, 0);
            }
          }
          if (getSeekBar() != null) {
            if (isCurrentTrackPlaying()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;
      case R.id.goto_current_track:
        if (playlist != null) {
          int trackIndex2 = playlist.getCurrentIndex();
          if (trackIndex2 != -1) {
            showTrack(trackIndex2);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      // Without a playlist the window title is shared. Otherwise the text is the episode title,
      // followed by any artist, album and date in brackets, and then the URI. For example, title
      // "Ep 1" with artist "A", no album and a parsable date gives "Ep 1 (A, <date>) <uri>". A
      // date that fails to parse is left out.
      case R.id.share: {
        String text = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null) {
            String title2 = item2.title;
            String artist = item2.artist;
            String album = item2.album;
            String date = item2.date;
            boolean showArtist = (artist != null && artist.length() > 0);
            boolean showAlbum = (album != null && album.length() > 0);
            boolean showDate = (date != null && date.length() > 0);
            if (showArtist || showAlbum || showDate) {
              String details = title2 + " (";
              if (showArtist) {
                details += artist;
                if (showAlbum) {
                  details += ", " + album;
                }
                if (showDate) {
                  Date publishDate = DateParser.parse(date);
                  if (publishDate != null) {
                    details += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (showAlbum) {
                details += album;
                if (showDate) {
                  Date publishDate = DateParser.parse(date);
                  if (publishDate != null) {
                    details += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (showDate) {
                Date publishDate = DateParser.parse(date);
                if (publishDate != null) {
                  details += DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                      | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              title2 = details + ")";
            }
            text = title2 + " " + item2.uri;
          }
          // If the playlist has no item at trackIndex, text is still empty here, so the shared
          // text is built from an empty title.
          title = text;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The text is wrapped in the "listening to" string and sent with ACTION_SEND, so the user
        // picks the target app from the system chooser.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        startActivity(intent);
        return true;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private static void addMenuItem(ContextMenu menu, int id, int resId) {
    // Skips ids that are already in the menu, so an item cannot appear twice when several branches
    // below offer the same action.
    if (menu.findItem(id) == null) {
      menu.add(Menu.NONE, id, Menu.NONE, resId);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    // Without both a cache service and a playlist, the menu has only its header.
    if (cacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      // This branch is for remote episodes that are not cached: download choices, cancel,
      // streaming, and pause or stop when the service is on this episode.
      if (item != null && item.isRemote() && !cacheService.hasEntry(getCurrentUri())) {
        if (downloadsEnabled && canDownload(getCurrentUri())) {
          addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentUri())) {
          addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }
        String currentUri = getCurrentUri();
        // Streaming is offered only when the cache status is not streaming, downloading,
        // downloaded, playing or paused, which means nothing is already using this file.
        boolean canStream = false;
        if (cacheService != null) {
          CacheItem.CacheState status = cacheService.getStatus(currentUri);
          canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
              && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
              && status != CacheItem.CacheState.PAUSED;
        }
        if (canStream) {
          addMenuItem(menu, CONTEXT_MENU_PLAY_STREAM_ONLY, R.string.audio_context_menu_stream);
        }
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
        }
      } else if (audioService != null) {
        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
          addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
        }
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
        }
      } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
      }
      // Rewind is offered only when the seek bar has moved past 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
      }
      // Delete is offered whenever the URI has a cache entry, whichever branch ran above.
      if (cacheService.hasEntry(getCurrentUri())) {
        addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case CONTEXT_MENU_DOWNLOAD_ONLY:
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentUri(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null) {
            // Each call uses a fresh request code. PendingIntents that differ only in their extras
            // count as equal, so reusing a code could overwrite the index or title of an earlier
            // pending play.
            int requestCode = RequestCodes.next();
            PendingIntent pendingIntent =
                Podcast35039.getPlayPendingIntent(this, playlist, trackIndex, item2.title, requestCode);
            if (cacheService != null) {
              // Passes autoplay true and the pending intent. The intent fallback carries the same
              // values, so the behaviour does not depend on whether the service is bound.
              cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
            } else {
              Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
              intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast35039");
          }
        }
        return true;
      case CONTEXT_MENU_CANCEL_DOWNLOAD:
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUri());
        }
        return true;
      case CONTEXT_MENU_PLAY:
        // Uses the preferred mode, so an uncached remote episode either streams or is downloaded
        // first, depending on the preference.
        play(playMode);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast35039");
        return true;
      case CONTEXT_MENU_PLAY_STREAM_ONLY:
        // Forces STREAM, so play streams the episode even when the preference is to download
        // first.
        play(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast35039");
        return true;
      case CONTEXT_MENU_DELETE:
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentUri());
        } else {
          Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
      case CONTEXT_MENU_PAUSE:
        // Pause acts only when the service is on the shown episode; pausePlayback checks this
        // again itself.
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        return true;
      case CONTEXT_MENU_STOP:
        if (isPlaylistPlaying()) {
          Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case CONTEXT_MENU_REWIND:
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem playItem = playlist.getCurrentItem();
            if (playItem != null) {
              cacheService.setProgress2(playItem.uri, 0);
            }
          }
          if (getSeekBar() != null) {
            if (isCurrentTrackPlaying()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Looks the seek bar up only when no reference is held; onStop clears the reference.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * True whenever the service holds the same playlist, whatever its playback state; rewind and
   * stop use it as their guard.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Compares the playlist's own current index, not the service's track index, with the shown
   * episode.
   */
  private boolean isCurrentTrack() {
    return (playlist != null && playlist.getCurrentIndex() == trackIndex);
  }

  /**
   * True when the service holds this playlist and its track index is the shown one, even if the
   * service is paused or stopped.
   */
  private boolean isCurrentTrackPlaying() {
    return ((audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
        && audioService.currentTrackIndex == trackIndex);
  }

  /**
   * Any status other than queued, downloading, downloaded or playing allows a download, so
   * cancelled or failed items can be tried again. Without a cache service it is false.
   */
  private boolean canDownload(String fromUri) {
    if (cacheService == null) {
      return false;
    }
    CacheItem.CacheState status = cacheService.getStatus(fromUri);
    return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
  }

  private boolean isDownloading(String fromUri) {
    if (cacheService == null) {
      return false;
    }
    return cacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Decides whether cancel is offered in the context menu and in onPrepareOptionsMenu.
   */
  private boolean isQueuedOrDownloading(String fromUri) {
    if (cacheService == null) {
      return false;
    }
    CacheItem.CacheState status = cacheService.getStatus(fromUri);
    return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Acts only when the service is on this episode. The cache status is set to PAUSED before the
   * PAUSE action is sent, so the status line and menus show it at once.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null) {
      boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
      currentTrack = currentTrack && audioService.currentTrackIndex == trackIndex;
      if (currentTrack) {
        if (cacheService != null) {
          cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
        }
        Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PAUSE", null,
            getApplicationContext(), AudioService.class);
        startService(intent);
      }
    }
  }

  /**
   * Returns the seek bar position in milliseconds, because showTrack and setupSeekBar set its
   * maximum in milliseconds. Without a seek bar it returns 0, so play starts from the beginning.
   */
  private int getSeekPosition() {
    int seekPos = 0;
    if (getSeekBar() != null) {
      seekPos = seekBar.getProgress();
    }
    return seekPos;
  }

  private void play(PlayerType playerType) {
    // Does nothing without a playlist or when trackIndex is not a valid index, so a screen that
    // has not shown a track cannot start playback.
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(trackIndex)) {
      return;
    }
    // Hands the playlist to a bound service with autoplay on before PLAY is sent, so the service
    // plays this list at trackIndex.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item != null) {
      // Local and asset files play directly, from the seek bar position. The same position is
      // saved in the cache so it survives if the screen is left.
      if (item.isLocal() || item.isAsset()) {
        // Play a local file
        Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null,
            getApplicationContext(), AudioService.class);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
        int seekTo = getSeekPosition();
        intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
        if (cacheService != null) {
          cacheService.setProgress2(item.uri, seekTo);
        }
        setStatus(CacheItem.CacheState.PLAYING);
        startAndBind(intent);
      } else {
        // Live streams fall through every branch, so play does nothing for them.
        if (!item.isLiveStream()) {
          if (item.isRemote()) {
            if (cacheService == null) {
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
              return;
            }
            // A cached remote episode plays from the cache. The label says streaming only when the
            // service is already streaming this same URI; otherwise it says playing.
            if (cacheService.hasEntry(item.uri)) {
              Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekPosition();
              intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
              cacheService.setProgress2(item.uri, seekTo);
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                  && audioService.isStreaming()) {
                setStatus(CacheItem.CacheState.STREAMING);
              } else {
                setStatus(CacheItem.CacheState.PLAYING);
              }
              startAndBind(intent);
            } else if (playerType == PlayerType.STREAM) {
              Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekPosition();
              intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
              cacheService.setProgress2(item.uri, seekTo);
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                  && audioService.isPlayingCachedFile()) {
                setStatus(CacheItem.CacheState.PLAYING);
              } else {
                setStatus(CacheItem.CacheState.STREAMING);
              }
              startAndBind(intent);
            } else if (canDownload(item.uri)) {
              // Download first, then play
              String fromUri = item.uri;
              if (fromUri != null && fromUri.length() > 0) {
                if (CacheSettings.isStorageAvailable()) {
                  cacheService.setProgress2(item.uri, getSeekPosition());
                  if (!cacheService.downloadFile(fromUri, true)) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
        }
      }
    }

  }

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex. Receivers require
   * a non-empty URI, so nothing they receive can match that case.
   */
  private String getCurrentUri() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }
    return "";
  }

  private boolean isCurrentFile(String fileUri) {
    // Null or empty URIs match no episode.
    if (fileUri != null && fileUri.length() > 0) {
      if (fileUri.equals(getCurrentUri())) {
        return true;
      }
    }
    return false;
  }

  private void setStatus(CacheItem.CacheState newState) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY clear the status line; every other state shows its label.
      if (newState == CacheItem.CacheState.STOPPED || newState == CacheItem.CacheState.READY) {
        statusText.setText("");
      } else {
        String statusString = newState.getLabel(this);
        statusText.setText(statusString);
      }
    }
  }

  private CacheItem.CacheState getCacheStatus(String path) {
    // NONE stands in for "no cache service", so callers can treat both cases the same way.
    return cacheService != null ? cacheService.getStatus(path) : CacheItem.CacheState.NONE;
  }

  private void setStatusText(String statusTextString) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(statusTextString);
    }
  }

  private void hideProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * An index without an item is ignored and trackIndex keeps its old value, so the screen stays on
   * the previous episode.
   */
  private void showTrack(int newIndex) {
    if (playlist != null) {
      String title;
      String subTitle;
      String description;
      String artist;
      String relativeTime = "";

      AudioItem item = playlist.getItem(newIndex);
      if (item != null) {
        trackIndex = newIndex;
        title = item.title;
        description = item.description;
        artist = item.artist != null ? item.artist : "";

        // A parsable date is shown relative to now, in steps of at least one minute (60 * 1000 ms)
        // and with abbreviated units. An unparsable date is shown as the raw string, and a missing
        // date hides the line.
        if (item.date != null && item.date.length() > 0) {
          Date d = DateParser.parse(item.date);
          Date now = new Date();
          if (d != null) {
            final int flags = android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
                | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
            relativeTime =
                android.text.format.DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), 60 * 1000, flags)
                    .toString();
          } else {
            relativeTime = item.date;
          }
        }
        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
          tv.setText(title);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // The position is one-based: trackIndex 0 in a 12-item playlist shows "1 of 12".
          subTitle = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (tv != null) {
            tv.setText(subTitle);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (relativeTime != null && relativeTime.length() > 0) {
          if (tv != null) {
            tv.setText(relativeTime);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
          // A null description shows the "no description" string; an empty one is shown as is.
          if (description != null) {
            tv.setText(description);
          } else {
            tv.setText(getString(R.string.no_description));
          }
        }
        TextView tv2 = (TextView) findViewById(R.id.artist_heading);
        View v = findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);
        // The artist heading, divider line and text are shown or hidden together, depending on
        // whether artist is non-empty after null became "".
        if (artist.length() > 0) {
          if (tv2 != null) {
            tv2.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(artist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (tv2 != null) {
            tv2.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        // The progress bar is hidden unless the new episode is downloading, so a bar left from the
        // previous episode does not stay on screen.
        updateCacheStatus(item.uri);
        // Keep the progress bar while downloading
        CacheItem.CacheState state = getCacheStatus(item.uri);
        if (state != CacheItem.CacheState.DOWNLOADING) {
          hideProgress();
        }
        // Restore the saved playback position
        updateProgress(item.uri);
        // The duration is in seconds and the seek bar works in milliseconds, so 1800 s gives a
        // maximum of 1,800,000. A duration of 0 leaves the total time and the maximum unchanged.
        if (item.duration > 0) {
          setTotalTime(TimeFormatter.formatSeconds(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }
        // After the views are filled, the menus are refreshed and the play controls are matched to
        // the service's current state.
        updateGotoItem();
        updateDownloadMenu();
        syncWithService();
        getActivityTitleForAnalytics();
        Analytics
            .trackEvent("Podcast (" + ActivityIntents.getAppName(this, analyticsId) + ")", "Show Track", title);
      }
    }
  }

  private void updateGotoItem() {
    if (gotoTrackItem != null) {
      boolean visible = gotoTrackItem.isVisible();
      boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying());
      newVisible = newVisible && !isCurrentTrack();
      // The menu is invalidated only when the visibility actually changes, which avoids rebuilding
      // it on every call.
      if (visible != newVisible) {
        gotoTrackItem.setVisible(newVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Applies the same visibility rules as onPrepareOptionsMenu, except that cancel follows
   * isDownloading only. It counts changes and invalidates the menu only if at least one item
   * changed.
   */
  private void updateDownloadMenu() {
    boolean change = false;
    if (cacheService == null || playlist == null) {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        change = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        change = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        change = true;
      }
    } else {
      String currentUri = getCurrentUri();
      boolean canDownload = false;
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        canDownload = item.isRemote() && !cacheService.hasEntry(currentUri);
      }
      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean newVisible = canDownload && canDownload(currentUri);
        if (visible != newVisible) {
          downloadItem.setVisible(newVisible);
          change = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        boolean newVisible = canDownload && isDownloading(currentUri);
        if (visible != newVisible) {
          cancelDownloadItem.setVisible(newVisible);
          change = true;
        }
      }
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean newVisible = cacheService.hasEntry(getCurrentUri());
        if (visible != newVisible) {
          deleteItem.setVisible(newVisible);
          change = true;
        }
      }
    }
    if (change) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Falls back to defaultStatus when the cache has no status. For example, an uncached episode
   * that is playing shows PLAYING, while a downloaded one shows its cache status instead.
   */
  private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultStatus) {
    CacheItem.CacheState status;
    if (cacheService != null) {
      status = cacheService.getStatus(uri);
    } else {
      status = CacheItem.CacheState.NONE;
    }
    if (status == CacheItem.CacheState.NONE) {
      status = defaultStatus;
    }
    return status;
  }

  private void syncWithService() {
    if (audioService != null) {
      // Maps the service state to the UI the same way the STATE_CHANGED receiver does: playing
      // shows live progress, paused blinks, stopped resets the bar, and preparing shows
      // "buffering" for uncached remote items.
      updateControls(audioService.isPlaying());
      AudioService.PlaybackState currentPlaybackState = audioService.getState();
      if (currentPlaybackState == AudioService.PlaybackState.Playing) {
        setupSeekBar();
        stopBlink();
        setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
      } else if (currentPlaybackState == AudioService.PlaybackState.Paused) {
        startBlink();
        setStatus(CacheItem.CacheState.PAUSED);
      } else if (currentPlaybackState == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        stopBlink();
        setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
      } else if (currentPlaybackState == AudioService.PlaybackState.Preparing) {
        stopBlink();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isRemote()) {
            boolean cached = cacheService != null && cacheService.hasEntry(item.uri);
            if (!cached) {
              setStatusText(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  private void updateCacheStatus(String fileUri) {
    if (cacheService != null) {
      CacheItem.CacheState state = cacheService.getStatus(fileUri);
      // Without a cache service the status line is left unchanged.
      setStatus(state);
    }
  }

  private void updateProgress(String fileUri) {
    if (cacheService != null) {
      int progress = cacheService.getProgress(fileUri);
      // Only a positive saved position moves the seek bar; 0 or no entry leaves the current
      // position shown.
      if (progress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatMillis(progress));
        }
      }
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void setupSeekBar() {
    // Always looked up again, because onStop clears the reference and a recreated layout holds a
    // new view.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null) {
        boolean isCurrentTrackPlaying =
            ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                && audioService.currentTrackIndex == trackIndex);
        // When the service is prepared on this episode, the bar follows the live position, with
        // the service's duration in milliseconds as its maximum. Otherwise it shows the position
        // saved in the cache.
        if (audioService.isPrepared() && isCurrentTrackPlaying) {
          seekBar.setMax(audioService.getDuration());
          int seekPos = audioService.getCurrentPosition();
          if (seekPos > 0) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.formatMillis(seekPos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration > 0) {
            setTotalTime(TimeFormatter.formatMillis(duration));
          } else {
            setTotalTime("0:00");
          }
          // Starts the once-a-second refresh; progressUpdater keeps rescheduling itself while
          // playback continues.
          if (audioService.isPlaying()) {
            // Update soon
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          AudioItem playItem = null;
          if (playlist != null) {
            playItem = playlist.getItem(trackIndex);
          }
          if (cacheService != null && playItem != null) {
            int progress = cacheService.getProgress(playItem.uri);
            if (progress > 0) {
              seekBar.setProgress(progress);
              setCurrentTime(TimeFormatter.formatMillis(progress));
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          } else {
            seekBar.setProgress(0);
          }
        }
        // The listener is installed only when the service is known, so with no service bound,
        // dragging the bar has no effect on playback or saved progress.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count, not updates made in code. The service seeks only if it is on
            // this episode, but the position is always saved, so play can later resume from it.
            if (fromUser) {
              if (audioService != null) {
                boolean isCurrentTrackPlaying =
                    ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && audioService.currentTrackIndex == trackIndex);
                if (isCurrentTrackPlaying) {
                  audioService.seekTo(progress);
                }
                // Always update UI
                setCurrentTime(TimeFormatter.formatMillis(progress));
                if (cacheService != null) {
                  cacheService.setProgress2(getCurrentUri(), progress);
                }
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        };
        seekBar.setOnSeekBarChangeListener(listener);
        // The pause button is shown only when the service is playing and on the shown episode.
        updateControls(audioService.isPlaying() && isCurrentTrackPlaying);
      }
    }
  }

  private void updateControls(boolean playing) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      // Tapping the button row triggers the same action as the visible button: pause while
      // playing, play otherwise.
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  /**
   * Runs every second while the service plays. A pause gets one last update and then stops the
   * loop; setupSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean isCurrentTrackPlaying =
              ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                  && audioService.currentTrackIndex == trackIndex);
          if (isCurrentTrackPlaying) {
            int seekPos = audioService.getCurrentPosition();
            if (seekPos > 0) {
              seekBar.setProgress(seekPos);
              setCurrentTime(TimeFormatter.formatMillis(seekPos));
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Starting before binding keeps the service running after this activity unbinds. If it is
   * already bound, only the seek bar is synced.
   */
  private void startAndBind(Intent intent) {
    startService(intent);
    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      setupSeekBar();
    }
  }

  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopBlink() {
    // Leaves the time text visible after stopping, so a blink that stopped on the hidden phase
    // does not leave the time hidden.
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  // Toggles the current time display while blinking
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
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

  /**
   * Receives playback broadcasts from the audio service: state changes, position updates, track
   * changes and errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
        String newState = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev711371.app835458.extra.CURRENT_ITEM");

        // The new state is applied only for player type 2, when the playlist's current index is
        // the shown episode and the broadcast item matches it. Otherwise the screen falls back to
        // the play button and the saved progress.
        if (playerType == 2 && playlist != null && currentItem != null
            && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
          updateControls(state == AudioService.PlaybackState.Playing);
          if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
          } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatus(CacheItem.CacheState.PAUSED);
          } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
          } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null && item.isRemote()) {
                boolean cached = cacheService != null && cacheService.hasEntry(item.uri);
                if (!cached) {
                  setStatusText(getString(R.string.buffering));
                }
              }
            }
          }
          // The "go to current track" item is rechecked once playback starts, since the playing
          // track may differ from the shown one.
          if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
            updateGotoItem();
          }
        } else {
          updateProgress(getCurrentUri());
          updateControls(false);
          stopBlink();
        }
      } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
        // Positions for other files are ignored. A matching position moves the bar and is saved as
        // the resume point in the cache.
        if (isCurrentFile(file)) {
          int seekPos = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.formatMillis(seekPos));
          }
          if (cacheService != null) {
            cacheService.setProgress2(file, seekPos);
          }
        }
      } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to do right now
      } else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
        int index = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", -1);
        // Follows the service to its new track only when the service holds this playlist and the
        // index differs from the shown one.
        if (index != trackIndex && isPlaylistPlaying()) {
          showTrack(index);
        }
      } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
        if (audioService != null) {
          setStatus(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Receives download broadcasts and ignores every URI except the shown episode's.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            long progress = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.TOTAL_BYTES", 0);
            // With a known total, the status shows "x of y" and the progress bar is scaled by
            // toProgressUnits, then hidden once progress reaches the total. A total of 0 means the
            // size is unknown, so only the byte count is shown.
            if (total > 0) {
              setStatusText(TimeFormatter.formatProgress(context, progress, total,
                  context.getString(R.string.downloading_x_of_y_bytesize)));
              int percentage = TimeFormatter.toProgressUnits(progress);
              int totalSize = TimeFormatter.toProgressUnits(total);
              if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgress != null) {
                downloadProgress.setMax(totalSize);
                downloadProgress.setProgress(percentage);
                downloadProgress.setVisibility(percentage < totalSize ? View.VISIBLE : View.GONE);
              }
            } else {
              setStatusText(TimeFormatter.formatByteCount(context, progress,
                  context.getString(R.string.downloading_x_bytesize)));
            }
            updateDownloadMenu();
          }
        }
      } else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            setStatus(CacheItem.CacheState.CANCELLED);
            hideProgress();
            updateDownloadMenu();
          }
        }
      } else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            // A message from the broadcast is shown when present; otherwise the generic ERROR
            // label is used.
            String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              setStatusText(context.getString(R.string.error_message, message));
            } else {
              setStatus(CacheItem.CacheState.ERROR);
            }
            hideProgress();
            updateDownloadMenu();
          }
        }
      }
    }
  }

  /**
   * Receives cache service broadcasts about loading, downloading, completion, deletion,
   * cancellation, errors and status changes, and updates the status line and menus for the shown
   * episode.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
        String cacheFile = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
        if (cacheFile != null) {
          // Only loads of the shared cache file or this feed's file affect the menus on this
          // screen.
          if (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast35039_cache.dat")) {
            updateDownloadMenu();
          }
        }
      } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            updateDownloadMenu();
          }
        }
      } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            hideProgress();
            updateDownloadMenu();
            setStatus(CacheItem.CacheState.DOWNLOADED);
            // The DOWNLOADED status is written back to the cache so the menus and later visits see
            // it.
            if (fromUri != null && cacheService != null && playlist != null) {
              // -1 marks that the service is not on this track, and then only the status is
              // stored. Otherwise the current playback position is stored with it.
              int seekPos = -1;
              if (isCurrentTrackPlaying()) {
                seekPos = audioService.getCurrentPosition();
              }
              if (seekPos != -1) {
                cacheService.setProgressAndStatus(fromUri, seekPos, CacheItem.CacheState.DOWNLOADED);
              } else {
                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            // "Deleted" stays on screen for 4.5 seconds; then the status is restored from the
            // service's playback state, or from the cache status when nothing is playing or
            // paused.
            setStatusText(context.getString(R.string.status_deleted));
            if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      setStatus(CacheItem.CacheState.PLAYING);
                    } else if (audioService.isPaused()) {
                      setStatus(CacheItem.CacheState.PAUSED);
                    } else {
                      if (cacheService != null) {
                        setStatus(cacheService.getStatus(getCurrentUri()));
                      }
                    }
                  } else {
                    if (cacheService != null) {
                      setStatus(cacheService.getStatus(getCurrentUri()));
                    }
                  }
                  updateDownloadMenu();
                }
              }, 4500);
            }
            Toast.makeText(Podcast35039_Episode.this, context.getString(
                R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            setStatus(CacheItem.CacheState.CANCELLED);
            updateDownloadMenu();
          }
        }
      } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              setStatusText(context.getString(R.string.error_message, message));
            } else {
              setStatus(CacheItem.CacheState.ERROR);
            }
            updateDownloadMenu();
          }
        }
      } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String fileUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
        if (fileUri != null && fileUri.length() > 0) {
          if (fileUri.equals(getCurrentUri())) {
            CacheItem.CacheState newState;
            // The status arrives as the enum constant's name and is turned back into a CacheState
            // with valueOf.
            String newStateString = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATUS");
            if (newStateString != null) {
              newState = CacheItem.CacheState.valueOf(newStateString);
              setStatus(newState);
              updateDownloadMenu();
            }
          }
        }
      }
    }
  }

  /**
   * Starts playback of the shown episode in the preferred mode and records a play event.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      play(playMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast35039");
    }
  }

  /**
   * Pauses only when the service is on the shown episode; pausePlayback performs that check.
   */
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      pausePlayback();
    }
  }
}
