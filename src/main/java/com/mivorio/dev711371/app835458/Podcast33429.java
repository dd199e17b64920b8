/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback and download through two
 * bound services: AudioService plays tracks and AudioCacheService manages the download cache. The
 * episode list comes either straight from resource arrays or, when those arrays describe an
 * expandable feed, from Podcast33429_PlaylistManager, which loads, expands and saves a JSON copy
 * and reports back through local broadcasts handled by PlaylistManagerReceiver. onCreate picks the
 * source, onStart binds both services and registers four receivers, and onStop saves, unbinds and
 * unregisters them, so every field set by a connection or a receiver is live only between those
 * two calls. The playlist, audioService and audioCacheService fields are shared by the adapter
 * callbacks, the menus, the receivers and a background CacheStatusTask that reconciles cache
 * entries with files on disk and with what is playing. Track information is fetched behind a
 * progress dialog with id 3 and then shown in dialog 2.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Row taps arrive in onItemClick and row context menus in onCreateItemContextMenu, both overriding
 * adapter listener methods; updateList hands this activity to the PodcastAdapter it creates.
 */
public class Podcast33429 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
    PodcastAdapter.AdapterClickListener, PodcastAdapter.AdapterContextListener
{
  /**
   * Static and read only while building a track's context menu, where it gates the download
   * entries.
   */
  private static boolean cacheEnabled;

  /**
   * One checker shared by every instance of this activity; isParentReachable asks it with the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker reachability;

  static {
    reachability = new MivorioActivity.ParentChecker();
  }

  /**
   * Last text put into the track title view by setStatusText; it is saved in the bundle and
   * replayed in onCreate, so an error message survives recreation.
   */
  private String statusText;
  /**
   * -1 means not yet resolved; onCreate fills it from ActivityIntents, and the share actions pass
   * it to getAppName for their fallback message.
   */
  int themeId = -1;

  /**
   * Starts as STREAM and is replaced on every onStart by the stored default play mode.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int savedScrollFlag = -536870913;
  private int savedScrollFlag2 = -536870913;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBinding is set as soon as
   * bindService is called, so onStart does not issue a second bind while the first connection is
   * still pending; onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Same split for the cache service: audioCacheStarted is set when onStart starts and binds it,
   * audioCacheBound when the connection arrives; onStop clears both together with the service
   * reference.
   */
  private boolean audioCacheBound;
  private boolean audioCacheStarted;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
   * null field is what tells onStart to register it again.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  private boolean ringtoneActionEnabled = false;
  private boolean notificationActionEnabled = false;
  private boolean alarmActionEnabled = false;
  private boolean shareContextEnabled = false;
  private boolean shareMenuEnabled = false;

  /**
   * Flipped by blinkTimer on each tick to alternate the current-time view between visible and
   * invisible.
   */
  private boolean blinkState = false;
  /**
   * Created with the activity on the main thread, so runnables posted from background task
   * callbacks run there; loadTrackInfo and the dialog-3 failure paths depend on this.
   */
  private final Handler handler = new Handler();
  /**
   * Holds only the most recent reconciliation task; onStop cancels it.
   */
  private CacheStatusTask cacheStatusTask;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheListing cacheStatusList;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Looked up lazily by setCurrentTime and reused afterwards.
   */
  private TextView timeCurrentView;
  /**
   * Read by progressUpdater and by the position broadcast, both of which do nothing while it is
   * null; onStop nulls it.
   */
  private SeekBar seekBar;
  private TextView trackTitleView;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view, reapplied after the description is laid out;
   * written to the bundle only while that dialog is showing.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by dialog 2; applyTrackInfo fills them, onPrepareDialog hides each section whose
   * value is null or empty, and all six go into the saved bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose information the progress dialog is fetching; non-null means a fetch is under way,
   * and it is saved as a parcelable so that onCreate treats the info dialog as active after
   * recreation.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * True while dialog 2 is up; its OK button and its cancel both clear it.
   */
  boolean showingTrackInfo;
  /**
   * The running fetch task, cancelled when the progress dialog is cancelled or in onDestroy.
   */
  LoadTask infoTask;
  /**
   * Compared with a stream's URI by isNewHtml; a match makes onPrepareDialog show the info dialog
   * with empty metadata instead of downloading it.
   */
  volatile String lastBadHtml;
  /**
   * Set when a refresh spinner is requested before the options menu has created refreshMenuItem;
   * onCreateOptionsMenu starts the spinner and expandRefreshAction clears the flag.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh action stays in the options menu; it becomes true only for
   * expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Kept so the spinner can be expanded and collapsed outside menu creation; null whenever the
   * refresh item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when the resource arrays describe a playlist that the manager must expand; it governs
   * saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainedInstance;

  /**
   * Display rotation captured at the end of onCreate; stays -1 when no display was available.
   */
  private int lastRotation = -1;

  private Playlist playlist;
  /**
   * Updated from onToolbarSwatchReady whenever a real color arrives.
   */
  private int toolbarColor;

  /**
   * The ringtone request waiting on an asynchronous permission answer: which of the three SET_*
   * codes and which track index. -1 in both means nothing is pending, and every completion or
   * refusal path resets them.
   */
  private int permissionRequestCode = -1;
  private int permissionRequestItem = -1;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; updateList or
   * onServiceConnected consumes it once.
   */
  private int autoPlayTrack = -1;
  /**
   * True only for a fresh launch that did not come from the notification; it asks for track 0 to
   * start once both the playlist and the service exist.
   */
  private boolean autoPlayPending;
  /**
   * Category passed to Analytics.trackEvent; analyticsEventName lower-cases it into
   * "podcast_event".
   */
  private static final String ANALYTICS_CATEGORY = "Podcast";

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return ANALYTICS_CATEGORY;
  }

  /**
   * Delegates to the shared checker with this activity and the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return reachability.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Reads class names from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast33429_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled()  { return true; }
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the list view, restores dialog and menu state from the bundle, works out auto-play,
   * then chooses where the playlist comes from. With the manager idle and expandable arrays it
   * asks the manager to load the saved JSON; with plain arrays it builds the playlist from
   * resources at once; with the manager already busy it waits for the manager's broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Kept for registering and unregistering the receivers in onStart and onStop.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast33429_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Any value other than -1 that is already in themeId is kept.
    if (themeId == -1)
      themeId = ActivityIntents.getActivityId(this);

    // This local differs from the field: it also becomes true when a fetch was pending, while the
    // field tracks only dialog 2; the load below tests both.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A pending item means the progress dialog was up when the previous instance went away.
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
        showingTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts a restored status message straight back into the title view.
      if (statusText != null)
        setStatusText(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // AutoPlayTrack is honoured only on a fresh create; on recreation it is -1, so rotating the
      // screen does not restart the track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Example: a launch from the notification, or a recreation after rotation, gives false; a
    // plain first launch gives true.
    autoPlayPending = (savedInstanceState == null) && !fromNotification;

    // isLoadingOrExpanding being false means no manager result is on its way, so this activity
    // must start the work itself.
    if (!Podcast33429_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33429_track_types,
          R.array.Podcast33429_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms normally, and 0 when a track-info
        // dialog was showing or being fetched.
        loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
      }
      else {
        // Yields "Podcast33429/podcast_playlist_5", the same id expandPlaylist sets on its
        // builder.
        String preferenceKey = "Podcast33429" + "/" + "podcast_playlist_5";

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = preferenceKey;
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast33429_track_files,
            R.array.Podcast33429_track_titles, R.array.Podcast33429_track_descriptions,
            R.array.Podcast33429_track_types);
        // The modes go on the builder that addTracks returned, which is the one that gets built:
        // manual advance, the current shuffle mode and repeat off.
        resourceBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast33429_Episode";
        playlist = resourceBuilder.build();
        // Creates the adapter and may auto-play once the service is bound.
        updateList();
      }
    }
    else {
      // On a fresh start the flags are recomputed; on recreation the restored values stand.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast33429_track_types, R.array.Podcast33429_track_files);
      // An expansion in progress shows the spinner now, or queues it until the menu exists.
      if (Podcast33429_PlaylistManager.isExpanding(this))
        expandRefreshAction();
    }

    // The hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The display may be null, in which case lastRotation stays -1.
    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
  }

  /**
   * Builds "podcast_event" from the category.
   */
  private static String analyticsEventName() {
    return ANALYTICS_CATEGORY.toLowerCase() + "_event";
  }

  /**
   * Re-reads the play mode, binds AudioService, starts and binds AudioCacheService unless already
   * done, and registers the four local receivers. onStop undoes each of these, so the two methods
   * must stay paired.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.readDefaultPlayMode(this);

    // serviceBinding guards against a second bind between bindService and onServiceConnected.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this,
          AudioService.class);
      // Player type 2 is the same value assigned to playerType everywhere in this class, and
      // createPlayIntent sends it too.
      intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Started as well as bound; BIND_IMPORTANT raises the bound service's priority to that of this
    // client.
    if (!audioCacheBound && !audioCacheStarted) {
      audioCacheStarted = true;
      Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, audioCacheServiceConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (audioCacheBound) {
      // Already bound: selects the shared cache file and merges this podcast's file again, the
      // same two calls the connection callback makes.
      if (audioCacheService != null) {
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.mergeCacheFile("Podcast33429_cache.dat");
      }
    }

    // Listens for download, status, cache-load, deletion, cancel and error events from the cache
    // service.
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
      if (audioCacheServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }

    // Playback events; AudioServiceReceiver ignores them unless the service is playing this
    // playlist.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    // Results of SetRingtoneService requests.
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    // Results of the manager's load, expand and save requests.
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
  }

  /**
   * Runs when the activity comes back from stopped. For an expandable playlist it asks the
   * manager's status: EXPANDED starts a fresh expansion, SAVED reloads the JSON with a 24-hour
   * maximum age, and any other status leaves things as they are.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Podcast33429_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(24 * 60 * 60 * 1000L);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Stores the scroll position and current track so restoreScrollPosition can put the list back.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();

    retainedInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Tears down in roughly the reverse order of onStart. The playlist save is skipped while the
   * manager is already saving or expanding.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Podcast33429_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // The task reads the service fields that are cleared further down.
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // The adapter's cache listing is cleared before the cache service is unbound.
    final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
    if (adapter != null)
      adapter.setCacheListing(null);

    // Runs even when the service reference is null.
    AudioCacheService.requestSave(this, audioCacheService);

    if (audioCacheBound) {
      unbindService(audioCacheServiceConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCacheService = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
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

    // setStatusText looks trackTitleView up again next time; while seekBar is null the progress
    // updates do nothing.
    trackTitleView = null;
    seekBar = null;

    // Stops the refresh spinner and drops any queued start request.
    collapseRefreshAction();
  }

  /**
   * Cancels a running fetch and drops the pending item.
   */
  @Override
  public void onDestroy()
  {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;
    super.onDestroy();
  }

  /**
   * Marks the coming teardown as a configuration change; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);

    // Skipped when null, so onCreate reads null back and no fetch is considered pending.
    if (pendingTrackInfoItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the info dialog is showing; otherwise the key is
    // absent and onCreate restores 0.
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
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the manager to expand the resource arrays into a playlist. A playlist built with the
   * fixed id and modes but no tracks is set as the manager's current one first; the EXPAND intent
   * then carries the four resource ids and the JSON file name, SAVE_AFTER_EXPANDING is set, and
   * the outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast33429_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Podcast33429/podcast_playlist_5";
    builder.advanceMode = Playlist.AdvanceMode.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast33429_Episode";
    Podcast33429_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast33429_track_files);
    intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast33429_track_titles);
    intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast33429_track_descriptions);
    intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast33429_track_types);
    intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME",
        "Podcast33429_playlist.json");
    intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The spinner is collapsed again by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
    expandRefreshAction();
  }

  /**
   * Puts the playlist into the adapter and, once the service is bound, performs any pending
   * auto-play. onServiceConnected runs the same auto-play checks, so whichever of the two first
   * sees both the playlist and the service does it.
   */
  private void updateList() {
    if (recyclerView == null)
      return;

    // The first call creates the adapter with the current cache service, which may still be null.
    if (recyclerView.getAdapter() == null) {
      PodcastAdapter adapter = new PodcastAdapter(this, this, this, playlist,
          audioCacheService, R.layout.podcast_list_row_podcast33429);
      recyclerView.setAdapter(adapter);
    } else {
      PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null)
          adapter.setCacheListing(audioCacheService);
      }
    }

    // Scrolls to the row saved by saveListState.
    restoreScrollPosition();

    if (playlist == null || audioService == null)
      return;

    // Plays only when the service is stopped or paused on another playlist. Example: autoPlayTrack
    // 3 with the service paused on a different podcast plays track 3; paused on this playlist it
    // is left alone; either way the index is consumed.
    if (autoPlayTrack >= 0) {
      boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !matches))
        playTrack(autoPlayTrack);
      autoPlayTrack = -1;
    }
    else if (autoPlayPending) {
      boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !matches))
        playTrack(0);
    }

    // Reached only with both playlist and service present, so the first-launch request is settled
    // here whether or not it played.
    autoPlayPending = false;
  }

  /**
   * Opens the episode screen at the tapped index; negative positions are ignored. The playlist is
   * published as the manager's current one before launch, and CLEAR_TOP clears activities above an
   * existing episode screen in the task.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0)
      return;

    // Open new instance from this Podcast's Episodes table of contents.

    Intent intent = new Intent(this, Podcast33429_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);

    Podcast33429_PlaylistManager.setCurrentPlaylist(playlist);

    // The launch runs through ActivityLauncher after the interstitial step.
    AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  /**
   * Makes the index current, hands the playlist to the service and sends a PLAY intent. The item
   * comes from the adapter, so adapter and playlist indices must line up; with no adapter item or
   * no bound service nothing is sent.
   */
  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    AudioItem pendingTrack = null;

    PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();

    if (adapter != null)
      pendingTrack = adapter.getItem(index);

    if (pendingTrack != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", index);
      // A stored cache progress of 0 or more becomes SEEK_TO, so a partly heard episode resumes
      // there; rewinding stores 0.
      if (audioCacheService != null) {
        int seek = audioCacheService.getProgress(pendingTrack.uri);
        if (seek >= 0)
          intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seek);
      }
      startService(intent);
      // Forces setStatusText to find the title view again.
      this.trackTitleView = null;

      // Binding with the PLAY intent connects the activity if it was not yet bound.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Applies the repeat mode to the service and the playlist, stores its enum name under
   * REPEAT_MODE, and toasts the message when it is non-empty. One Toast is created on first use
   * and reused for later messages.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
    if (this.audioService != null)
      this.audioService.setRepeatMode(newMode);
    if (this.playlist != null)
      this.playlist.repeatMode = newMode;

    // commit writes synchronously before returning.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app835458.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null)
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else {
        if (audioService != null)
          mode = audioService.getShuffleMode();
        else
          mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * getPreferences is private to this activity class; with no saved value the list goes to row 0.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Stores the first fully visible row, the playlist's playback state name and its current index.
   */
  private void saveListState()
  {
    int listIndex;
    if (layoutManager != null) {
      listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 comes back when no row is fully visible, for example with an empty list; it is stored
      // as 0.
      if (listIndex == -1)
        listIndex = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            int path = playlist.getCurrentIndex();
            editor.putInt("currentTrack", path);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Share stays only when shareMenuEnabled is set. Refresh stays only for expandable playlists,
   * and a spinner requested earlier starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        expandRefreshAction();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * goto_current_track is shown only when the service holds this playlist and the playlist has a
   * current index; without a service or playlist it is hidden.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null) {
      boolean isCurrent = false;
      if (playlist != null && audioService != null) {
        isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        isCurrent = isCurrent && (index != -1);
        menuItem.setVisible(isCurrent);
      }
      else {
        menuItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns true for handled items; the repeat items without a playlist and any unknown item go to
   * the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId()) {
      // Example: the service on a different playlist, or a current index of -1, gives the
      // no-current-track toast and no navigation.
      case R.id.goto_current_track:
        if (playlist != null && audioService != null) {
          boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
          int path = playlist.getCurrentIndex();
          if (!isCurrent || path == -1) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
          }

          Intent intent = new Intent(this, Podcast33429_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", path);

          Podcast33429_PlaylistManager.setCurrentPlaylist(playlist);

          startActivity(intent);
        }
        else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        handled = true;
        break;
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }
      // When the service is prepared, the text is listening_to with the now-playing title, then a
      // space and the current item's URI. Otherwise the playlist's current item is formatted by
      // buildListeningToText, and an empty result falls back to the app name.
      case R.id.share: {
        String message = "";
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder text is never shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            message = getString(R.string.listening_to, title);

          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null) {
            if (message.length() > 0)
              message += " ";
            message += item2.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem item2 = playlist.getCurrentItem();
          message = buildListeningToText(item2);
        }
        if (message.length() == 0)
          message = getString(R.string.listening_to, ActivityIntents.getAppName(this, themeId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        handled = true;
        break;
      }
      // The menu repeat choices pass no message, so no toast appears.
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
      // Sends the service's stop action; without a service nothing is sent, but the item still
      // counts as handled.
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        handled = true;
        break;
      // Saves the list position first, then re-expands the playlist from its sources.
      case R.id.refresh: {
          saveListState();
          expandPlaylist();

          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", "Podcast33429");

          handled = true;
        }
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True when the bound service holds a playlist that isSamePlaylist matches with ours.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Builds a track's context menu. Each entry uses the action as its group id and the track index
   * as its item id, and onContextItemSelected reads them back the same way. Cache and playback
   * entries are added only when audioCacheService is set.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int pathID) {
    if (playlist != null && playlist.isValidIndex(pathID)) {
      AudioItem item = playlist.getItem(pathID);
      if (item != null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (audioCacheService != null) {
        boolean canPlay;
        boolean canPause;
        boolean canDownload;
        boolean canCancelDownload;
        boolean canStream;
        boolean canStop;
        boolean canDelete;

        // Remote track with no cache entry: download, cancel, stream, pause, stop and rewind
        // entries depend on the cache state and on playback.
        if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.hasEntry(item.uri)) {
          if (cacheEnabled) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
            // Example: state DOWNLOADING hides Download and Stream but shows Cancel download;
            // state NONE shows both Download and Stream.
            canDownload = (cacheState != CacheItem.CacheState.QUEUED
                && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED
                && cacheState != CacheItem.CacheState.PLAYING);
            if (canDownload) {
              // Download-and-play is not offered while the track is streaming.
              if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                menu.add(CONTEXT_DOWNLOAD_AND_PLAY_TRACK_ID, pathID, 0, R.string.audio_context_menu_download_and_play);
              menu.add(CONTEXT_DOWNLOAD_TRACK_ID, pathID, 0, R.string.audio_context_menu_download);
            }
          }

          canCancelDownload = (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
          if (canCancelDownload)
            menu.add(CONTEXT_CANCEL_DOWNLOAD_TRACK_ID, pathID, 0,
                R.string.audio_context_menu_cancel_download);

          CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
          canStream = (streamState != CacheItem.CacheState.STREAMING
              && streamState != CacheItem.CacheState.DOWNLOADING
              && streamState != CacheItem.CacheState.DOWNLOADED
              && streamState != CacheItem.CacheState.PLAYING);
          if (canStream)
            menu.add(CONTEXT_STREAM_TRACK_ID, pathID, 0, R.string.audio_context_menu_stream);

          // Pause and stop need this track to be the service's current one.
          boolean thisTrack = isPlayingPlaylist() && playlist.isCurrentIndex(pathID);
          canPause = thisTrack && audioService.isPlaying();
          if (canPause)
            menu.add(CONTEXT_PAUSE_TRACK_ID, pathID, 0, R.string.audio_context_menu_pause);
          canStop = thisTrack && (audioService.isPlaying() || audioService.isPaused());
          if (canStop) {
            menu.add(CONTEXT_STOP_TRACK_ID, pathID, 0, R.string.audio_context_menu_stop);
            // Rewind appears for the current track when the service position is past 0, and for
            // another track when the cache holds progress above 0.
            if (audioService != null && audioService.getCurrentPosition() > 0)
              menu.add(CONTEXT_REWIND_TRACK_ID, pathID, 0, R.string.audio_context_menu_rewind);
          }
          else if (audioCacheService.getProgress(item.uri) > 0)
            menu.add(CONTEXT_REWIND_TRACK_ID, pathID, 0, R.string.audio_context_menu_rewind);
        }
        else {
          // Local or cached track: the playback entries follow the playlist's recorded state
          // rather than the service queries used above. Example: the current track in Preparing
          // shows Play, Pause and Stop; in Playing, Play is left out.
          boolean thisTrack = isPlayingPlaylist() && playlist.isCurrentIndex(pathID);
          AudioService.PlaybackState state = playlist.state;
          canPlay = (!thisTrack || state != AudioService.PlaybackState.Playing);
          if (canPlay)
            menu.add(CONTEXT_PLAY_TRACK_ID, pathID, 0, R.string.audio_context_menu_play);
          if (thisTrack) {
            canPause = (state == AudioService.PlaybackState.Playing ||
                state == AudioService.PlaybackState.Preparing);
            if (canPause)
              menu.add(CONTEXT_PAUSE_TRACK_ID, pathID, 0, R.string.audio_context_menu_pause);
            canStop = (state != AudioService.PlaybackState.Stopped);
            if (canStop)
              menu.add(CONTEXT_STOP_TRACK_ID, pathID, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getCurrentPosition() > 0)
              menu.add(CONTEXT_REWIND_TRACK_ID, pathID, 0, R.string.audio_context_menu_rewind);
          }
          else if (audioCacheService.getProgress(item.uri) > 0)
            menu.add(CONTEXT_REWIND_TRACK_ID, pathID, 0, R.string.audio_context_menu_rewind);
          // Delete is offered only when the cache has an entry for the URI.
          canDelete = (item != null && audioCacheService.hasEntry(item.uri));
          if (canDelete)
            menu.add(CONTEXT_DELETE_TRACK_ID, pathID, 0, R.string.audio_context_menu_delete);
        }
      }

      if (shareContextEnabled)
        menu.add(CONTEXT_SHARE_TRACK_ID, pathID, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Dispatches a context entry: the item id carries the track index and the group id the action.
   * Item id -1 and unknown groups go to the superclass; every known group returns true, even when
   * its guard skipped the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    int pathID = item.getItemId();
    if (pathID == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      // Showing dialog 3 starts the fetch inside onPrepareDialog.
      case CONTEXT_TRACK_INFO_ID: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pathID);
          if (audioItem != null) {
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
      }
      break;

      case CONTEXT_SHARE_TRACK_ID: {
        if (shareContextEnabled) {
          String message = "";
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(pathID);
            if (item2 != null) {
              message = buildListeningToText(item2);
              if (message.length() == 0)
                message = getString(R.string.listening_to, ActivityIntents.getAppName(this, themeId));

              Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
              startActivity(intent);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

      // The write-settings grant is obtained first; requestStoragePermission then checks storage
      // and sets the sound. Notification and alarm sounds follow the same chain.
      case CONTEXT_SET_RINGTONE_ID: {
          if (ringtoneActionEnabled) {
            if (canWriteSettings())
              requestStoragePermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, pathID);
            else
              requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, pathID);
          }
        }
        break;

      case CONTEXT_SET_NOTIFICATION_ID: {
          if (notificationActionEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, pathID);
            }
            else
              requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, pathID);
          }
        }
        break;

      case CONTEXT_SET_ALARM_ID: {
          if (alarmActionEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(SET_ALARM_PERMISSION_REQUEST_CODE, pathID);
            }
            else
              requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST_CODE, pathID);
          }
        }
        break;

      case CONTEXT_PLAY_TRACK_ID:
        playTrack(pathID);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Podcast33429");
        break;

      // Pause and stop act only on this playlist's current track.
      case CONTEXT_PAUSE_TRACK_ID: {
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pathID)) {
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            startService(new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass()));
          }
        }
        break;

      case CONTEXT_STOP_TRACK_ID: {
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pathID)) {
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            startService(new Intent(audioService.getStopAction(), null,
                this, audioService.getClass()));
          }
        }
        break;

      // For the current track the service seeks to 0 and the cached progress is reset; for any
      // other track only the cached progress is reset, so the next playTrack sends SEEK_TO 0. The
      // list is redrawn when either happened.
      case CONTEXT_REWIND_TRACK_ID: {
          if (audioService != null && playlist != null) {
            boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pathID);
            if (thisTrack) {
              audioService.playerType = 2;
              audioService.setAutoPlay(true);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String uri = playlist.getUri(pathID);
                audioCacheService.setProgress2(uri, 0);
              }
              handled = true;
            }
            else if (audioCacheService != null) {
              String uri = playlist.getUri(pathID);
              audioCacheService.setProgress2(uri, 0);
              handled = true;
            }

            if (handled) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Remote, non-live tracks only. With the cache service bound the call is direct; otherwise a
      // DOWNLOAD intent starts the service with the URI.
      case CONTEXT_DOWNLOAD_TRACK_ID: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pathID);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null)
                audioCacheService.downloadFile(audioItem.uri, false);
              else {
                Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

      case CONTEXT_CANCEL_DOWNLOAD_TRACK_ID: {
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(pathID);
            if (audioItem != null)
              audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      // Streaming is a plain playTrack.
      case CONTEXT_STREAM_TRACK_ID:
        playTrack(pathID);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Podcast33429");
        break;

      // Starts a download that plays when finished by giving the cache service a PendingIntent
      // built from createPlayIntent for this track.
      case CONTEXT_DOWNLOAD_AND_PLAY_TRACK_ID: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pathID);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              // PendingIntents match on request code plus the intent's action, data, type,
              // component and categories but not on extras, so play intents for different tracks
              // need distinct codes to stay separate.
              int id = RequestCodes.next();
              PendingIntent playIntent = createPlayPendingIntent(this, playlist, pathID, audioItem.title, id);
              if (playIntent != null) {
                if (audioCacheService != null)
                  audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                else {
                  Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", playIntent);
                  startService(intent);
                }

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Podcast33429");
              }
              else {
                // A null PendingIntent means the play intent could not be made, and nothing is
                // downloaded.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

      // Deletes the cached copy, directly or through a DELETE intent when the service is not
      // bound.
      case CONTEXT_DELETE_TRACK_ID: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pathID);
            if (audioItem != null) {
              if (audioCacheService != null)
                audioCacheService.deleteCachedFile(audioItem.uri);
              else {
                Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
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
   * Context-menu group ids used as switch labels in onContextItemSelected, so each must differ
   * from the others.
   */
  final static int CONTEXT_SET_RINGTONE_ID = 1;
  final static int CONTEXT_SET_NOTIFICATION_ID = 2;
  final static int CONTEXT_SET_ALARM_ID = 3;
  final static int CONTEXT_SHARE_TRACK_ID = 4;
  final static int CONTEXT_TRACK_INFO_ID = 6;

  final static int CONTEXT_DOWNLOAD_TRACK_ID = 12;
  final static int CONTEXT_CANCEL_DOWNLOAD_TRACK_ID = 13;
  final static int CONTEXT_STREAM_TRACK_ID = 14;
  final static int CONTEXT_PLAY_TRACK_ID = 15;
  final static int CONTEXT_PAUSE_TRACK_ID = 16;
  final static int CONTEXT_STOP_TRACK_ID = 17;
  final static int CONTEXT_REWIND_TRACK_ID = 18;
  final static int CONTEXT_DELETE_TRACK_ID = 19;
  final static int CONTEXT_DOWNLOAD_AND_PLAY_TRACK_ID = 11;

  /**
   * Wraps createPlayIntent in a service PendingIntent with the given request code and no flags.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
      String trackName, int requestID) {
    return PendingIntent.getService(context, requestID,
        createPlayIntent(context, playlist, trackIndex, trackName), 0);
  }

  /**
   * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist id
   * when there is a playlist, the manager's action prefix, and the title when non-empty. It also
   * embeds a second PendingIntent, under its own request code, that starts the manager's load of
   * Podcast33429_playlist.json.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist,
      int trackIndex, String trackName) {
    Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null,
        context, AudioService.class);
    intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
    if (playlist != null)
      intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist.id);
    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast33429_PlaylistManager.getActionPrefix());
    if (trackName != null && !trackName.isEmpty())
      intent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", trackName);
    Intent loadIntent = Podcast33429_PlaylistManager.createLoadIntent(context, "Podcast33429_playlist.json");
    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }

  /**
   * Request codes for requestPermissions, matched again in onRequestPermissionsResult and mapped
   * there to the three RingtoneManager types.
   */
  private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
  private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
  private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;

  /**
   * Records the request, then either asks for WRITE_EXTERNAL_STORAGE, behind an explanation dialog
   * when the system says one is due, or sets the sound at once when already granted. A grant that
   * arrives later is handled in onRequestPermissionsResult using the stored code and item.
   */
  private void requestStoragePermission(int code, int item) {
    permissionRequestCode = code;
    permissionRequestItem = item;
    // Verify permission is granted.
    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // Check for necessity of user education.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show user a dialog explaining why your app needs this permission.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Podcast33429.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
                    break;

                  // Any other button value clears the pending request the same way as a refusal.
                  default:
                    permissionRequestCode = -1;
                    permissionRequestItem = -1;
                    break;

                  case DialogInterface.BUTTON_NEGATIVE: // The 'No' button
                    permissionRequestCode = -1;
                    permissionRequestItem = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestItem = -1;
              }
            }
        );
      }
      else {
        // Request permission.
        ActivityCompat.requestPermissions(this,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
      }
    }
    else {
      // Permission is granted.
      switch (code) {
        case SET_RINGTONE_PERMISSION_REQUEST_CODE:
          setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
          break;

        case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
          setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case SET_ALARM_PERMISSION_REQUEST_CODE:
          setAsRingtone(item, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Cleared after the immediate path; the asynchronous paths clear the pair in their own
      // callbacks.
      permissionRequestCode = -1;
      permissionRequestItem = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; a back press or
   * outside tap goes to cancelListener.
   */
  private void showConfirmDialog(String text,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Sets the sound for the stored track when the first result is a grant. The pending code and
   * item are cleared afterwards for every request code, unknown ones included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case SET_RINGTONE_PERMISSION_REQUEST_CODE:
        // if request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
        // if request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case SET_ALARM_PERMISSION_REQUEST_CODE:
        // if request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionRequestItem = -1;
  }

  /**
   * Request code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int WRITE_SYSTEM_SETTINGS_REQUEST_CODE = 50;

  /**
   * Explains the need and, on OK, opens the system screen where the user can let this package
   * modify system settings. The result comes back in onActivityResult, which continues with the
   * storage step when permission was given.
   */
  private void requestWriteSettingsPermission(int requestCode, int index) {
    permissionRequestCode = requestCode;
    permissionRequestItem = index;
    // Show user a dialog explaining why your app needs this permission.
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI tells the settings screen which app to show.
                intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
                startActivityForResult(intent, WRITE_SYSTEM_SETTINGS_REQUEST_CODE);
                break;

              default:
                permissionRequestCode = -1;
                permissionRequestItem = -1;
                break;

              case DialogInterface.BUTTON_NEGATIVE: // The 'No' button
                permissionRequestCode = -1;
                permissionRequestItem = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionRequestItem = -1;
          }
        }
    );
  }

  /**
   * Settings.System.canWrite exists only from API 23; older devices are treated as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    else
      return true;
  }

  /**
   * Called from task callbacks, so the dialog switch is posted to handler. The posted step removes
   * the progress dialog, fills the dialog fields, resets the scroll offset and shows dialog 2.
   */
  private void loadTrackInfo(final AudioItem item, final DownloadResult metadata, final TrackInfo tags) {
    infoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Podcast33429.this.removeDialog(3);

          applyTrackInfo(item, metadata, tags);

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
   */
  private boolean isNewHtml(String url) {
    boolean newHtml = false;
    if (url != null) {
      newHtml = (!url.equals(lastBadHtml));
    }
    return newHtml;
  }

  /**
   * Dialog 2 inflates its content into trackInfoView, which onPrepareDialog fills and
   * onSaveInstanceState reads for the scroll offset. Dialog 3 is an indeterminate progress dialog
   * whose cancel stops the task and removes the dialog, so the next showDialog(3) builds a fresh
   * one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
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
      case 3:
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.getting_track_info));
        pDialog.setIndeterminate(true);
        // The cancel handling runs only while a task exists.
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrackInfoItem = null;
              Podcast33429.this.removeDialog(3);
            }
          }
        });
        return pDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * For dialog 2, copies the saved fields into its views each time it is shown. For dialog 3,
   * starts the fetch for pendingTrackInfoItem and returns; each outcome ends either in
   * loadTrackInfo or in the progress dialog being removed.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A null or empty title shows the track_has_no_title string.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Heading, divider line and text change visibility together. Example: trackInfoArtist ""
        // hides all three artist views, while "Host" shows them with that text. Album, year,
        // Shoutcast and description below follow the same pattern.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);

            // Posted so the scroll happens after the dialog has been laid out; the offset is
            // applied only when a description is shown.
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
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // Live stream: stream metadata is downloaded unless the URI equals lastBadHtml, in which
        // case the info dialog opens at once with empty metadata.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingTrackInfoItem = item;
            DownloadCallbacks.DownloadListener resultListener = new DownloadCallbacks.DownloadListener() {
              @Override
              public void onMetadata(DownloadResult result) {
                loadTrackInfo(item, result, null);
              }
              // On a download error the info dialog still appears, without metadata.
              public void onError(String url, int code) { loadTrackInfo(item, null, null); }
            };
            DownloadCallbacks streamTask = new DownloadCallbacks(resultListener);
            infoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          loadTrackInfo(item, DownloadResult.empty(), null);
          return;
        }

        pendingTrackInfoItem = item;
        // A null TrackInfo closes the progress dialog and shows nothing else; a result opens
        // dialog 2 with empty metadata and those tags.
        TrackInfoCallback resultListener = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo result) {
            infoTask = null;

            if (result != null) {
              DownloadResult metadata = DownloadResult.empty();
              loadTrackInfo(item, metadata, result);
              return;
            }

            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  Podcast33429.this.removeDialog(3);
                }
              });
            }
          }
        };
        // Asset tracks are opened from the app's assets, under the playlist folder when one is
        // set. Example: folder "podcast" and uri "ep1.mp3" open "podcast/ep1.mp3"; a null or empty
        // folder opens "ep1.mp3".
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(resultListener);
          infoTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e) {
            // An asset that cannot be opened ends the fetch and closes the progress dialog.
            e.printStackTrace();
            infoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  Podcast33429.this.removeDialog(3);
                }
              });
            }
            return;
          }
        }
        // Any other track goes to RemoteInfoTask with its URI.
        RemoteInfoTask remoteTask = new RemoteInfoTask(resultListener);
        infoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }

      // With nothing pending, the progress dialog is removed on a later pass of the handler.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            Podcast33429.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Back from the write-settings screen: with permission granted and a request still recorded,
   * moves on to the storage step; without it, drops the request.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case WRITE_SYSTEM_SETTINGS_REQUEST_CODE:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && permissionRequestItem != -1)
            requestStoragePermission(permissionRequestCode, permissionRequestItem);
        }
        else {
          permissionRequestCode = -1;
          permissionRequestItem = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A device whose TelephonyManager reports PHONE_TYPE_NONE has no phone service; when no
   * TelephonyManager is available the device is assumed to have one.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null)
      return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    // No phone service manager.
    return true;
  }

  /**
   * Hands the selected track to SetRingtoneService as a ringtone, notification or alarm sound
   * after checking, in order, that external storage is mounted, a playlist exists, the index
   * yields an item and the item is not a live stream. A ringtone also needs phone service;
   * notification and alarm sounds do not. Each failed check shows its own toast.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {

    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        if (item != null) {
          if (item.type.isLiveStream())
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();

          else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
          else
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
  }

  /**
   * Turns a RingtoneManager type into a display string; any other value throws
   * IllegalArgumentException, and the callers here pass only the three types.
   */
  private String getRingtoneTypeName(int ringtoneType) {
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
   * MEDIA_MOUNTED means read-write access; read-only media reports a different state and gives
   * false.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED
        .equals(Environment.getExternalStorageState());
  }

  /**
   * Formats an item for sharing: the title, with album, artist and date in parentheses when
   * present, then a space and the URI, all placed into the listening_to string. Example: title "Ep
   * 1", album "Show", artist "Host" and no date give "Ep 1 (Show, Host) " plus the URI. With no
   * title only the URI is used; a null item gives listening_to with an empty string.
   */
  private String buildListeningToText(AudioItem item) {
    String message = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String albumTitle = item.album;
        String artistName = item.artist;
        String date = item.date;
        boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
        boolean hasArtist = (artistName != null && artistName.length() > 0);
        boolean hasDate = (date != null && date.length() > 0);

        if (hasAlbum || hasArtist || hasDate) {
          title += " (";

          if (hasAlbum) {
            title += albumTitle;
            if (hasArtist) {
              title += ", ";
              title += artistName;
            }
            if (hasDate) {
              title += ", ";
              // The stored date is parsed by DateParser and shown as an abbreviated date.
              title += DateUtils.formatDateTime(this,
                  DateParser.parse(date).getTime(),
                  DateUtils.FORMAT_SHOW_DATE |
                      DateUtils.FORMAT_ABBREV_ALL);
            }

          } else if (hasArtist) {
            title += artistName;
            if (hasDate) {
              title += ", ";
              title += DateUtils.formatDateTime(this,
                  DateParser.parse(date).getTime(),
                  DateUtils.FORMAT_SHOW_DATE |
                      DateUtils.FORMAT_ABBREV_ALL);
            }
          } else {

            // Reached only when the date alone is present.
            title += DateUtils.formatDateTime(this,
                DateParser.parse(date).getTime(),
                DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_ABBREV_ALL);
          }

          title += ")";
        }


        if (title.length() > 0)
          message = title + " ";

        message += item.uri;
      }
      else {
        String path = item.uri;
        if (path != null && path.length() > 0) {
          path = item.uri;
          message = path;
        }
      }
    }

    return getString(R.string.listening_to, message);
  }

  // Implement the OnClickListener callback
  @Override
  public void onClick(View v) {
    // Handles the transport buttons. Play, pause and stop go straight to the service. Previous and
    // next go to the service only when it is playing this playlist; otherwise they move the
    // playlist's own current index and redraw the rows.
    if (v != null) {
      switch (v.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            // Without a playlist, track 0 is requested.
            intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
            startService(intent);

            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Podcast33429");
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass()));
          }
          break;

        case R.id.stop:
          if (audioService != null)
            startService(new Intent(audioService.getStopAction(), null,
                this, audioService.getClass()));
          break;

        case R.id.prev:
          if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null,
                this, audioService.getClass()));
          }
          else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.next:
          if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
          }
          else {
              if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                  adapter.notifyDataSetChanged();
              }
              else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

          break;

        case R.id.indicator_shuffle:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (getShuffleMode() == shuffleMode) {
              shuffleMode = Playlist.ShuffleMode.SHUFFLE;
              String message = getString(R.string.audio_shuffle_is_on);
            } else {
              shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
              String message = getString(R.string.audio_shuffle_is_off);
            }
          break;

        // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
        // mode; a null playlist or mode counts as OFF.
        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
              ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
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
          }
          break;
      }
    }
  }

  /**
   * Spins the refresh item now if it exists; otherwise sets startProgressWhenReady so
   * onCreateOptionsMenu starts it.
   */
  private void expandRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else
      startProgressWhenReady = true;
  }

  /**
   * Also drops any queued start request.
   */
  private void collapseRefreshAction() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  /**
   * Asks the manager to load the saved JSON, passing maxAgeMilliseconds as MAX_AGE_MILLISECS. The
   * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
   * call expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.action.LOAD", null, this,
        Podcast33429_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33429_playlist.json");
    intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * The playlist is placed in the manager's static slot before the SAVE intent is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.action.SAVE", null, this,
        Podcast33429_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33429_playlist.json");
    Podcast33429_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Keeps the text for state saving even when the title view is not found.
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

  /**
   * -1 means no color was found, leaving toolbarColor as it was.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    if (bgColor != -1)
      this.toolbarColor = bgColor;
  }

  /**
   * On connection, takes the service from the binder's reference and reconciles playlists. When
   * the service holds a non-empty playlist that isSamePlaylist matches, this activity adopts the
   * service's instance; when the service holds none or an empty one, it receives ours; a different
   * non-empty playlist is left in place. It then starts the cache reconciliation and performs any
   * pending auto-play by the same rules as updateList.
   */
  private final ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = (AudioService)serviceBinder.serviceReference.get();
      serviceBound = true;

      // With no playlist yet, auto-play waits for updateList; the menu is still refreshed so
      // goto_current_track reflects the binding.
      if (playlist == null || audioService == null) {
        supportInvalidateOptionsMenu();
        return;
      }

      Playlist newPlaylist = audioService.getPlaylist();
      if (newPlaylist != null && newPlaylist.size() != 0) {
        if (playlist.isSamePlaylist(newPlaylist)) {
          playlist = newPlaylist;
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
          PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(newPlaylist);
        }
      }
      else {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
      }

      startCacheStatusTask();

      // Computed after the playlists were reconciled. Example: a stopped service gives true; a
      // service paused on this same playlist gives false.
      boolean canAutoPlay = audioService.isStopped()
          || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
      if (autoPlayTrack >= 0) {
        if (canAutoPlay)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        if (canAutoPlay)
          playTrack(0);
        autoPlayPending = false;
      }

      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // serviceBinding stays set, so onStart does not bind again until onStop has cleared it.
      serviceBound = false;
    }
  };

  /**
   * Alternates the time view's visibility on each tick; blinkState records which visibility comes
   * next.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkState)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Copies the service position into the seek bar and time view and, while the service is playing,
   * reposts itself on the seek bar after 1000 ms. A position of -1 shows "0:00". It stops when the
   * service or the seek bar is null.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null || seekBar == null)
        return;

      int position = audioService.getCurrentPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatMillis(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000L);
    }
  };

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise checks the
   * file at the path the service derives from the name.
   */
  private boolean isFileOnDisk(String uri) {
    final AudioCacheService service = audioCacheService;
    return ((service != null &&
        uri != null && uri.length() > 0) ?
        (new File(service.getFilePath(uri))).exists() :
        false);
  }

  /**
   * Metadata is compared with DownloadResult.empty() by reference, so only that exact instance
   * counts as none. Shoutcast text is five lines: status, listeners, peak, max, bitrate. Artist,
   * album and year come from the tags; without them they are cleared so their sections stay hidden.
   */
  private void applyTrackInfo(AudioItem item, DownloadResult metadata, TrackInfo tags) {
    // Example: item title "Live" with song title "Set 2" gives "Live", two line separators, then
    // "Set 2"; an empty song title leaves just the item title.
    if (metadata != null && metadata != DownloadResult.empty()) {
      String separator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0)
        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
      else
        trackInfoTitle = item.title;
      trackInfoShoutcast = "" +
        getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
        getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
        getString(R.string.metadata_bitrate, metadata.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    // Without tags all three become "" rather than null.
    trackInfoArtist = tags != null ? tags.artist : "";
    trackInfoAlbum = tags != null ? tags.album : "";
    trackInfoYear = tags != null ? tags.year : "";
    trackInfoDescription = item.description;
  }

  private void setCurrentTime(String text) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView)findViewById(R.id.time_current);

    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  /**
   * Each call starts a new task; the field keeps only the newest, which onStop cancels.
   */
  private void startCacheStatusTask() {
    cacheStatusTask = new CacheStatusTask();
    if (cacheStatusTask != null)
      cacheStatusTask.execute(new Void[0]);
  }

  /**
   * Default repeat mode given to every playlist the manager delivers.
   */
  private static Playlist.RepeatMode getRepeatModeDefault() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Reconciles the cache service's entries for this playlist on a background thread and reports
   * whether any changed, so onPostExecute redraws the list once. With the audio service bound it
   * also marks the playing or paused track and sets entries left PLAYING or STREAMING for other
   * tracks to STOPPED.
   */
  final class CacheStatusTask extends AsyncTask {
    public CacheStatusTask() { }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      final AudioCacheService audioCacheService = Podcast33429.this.audioCacheService;
      if (playlist != null && audioCacheService != null) {
        // A file counts as on disk only when keepDownloads() is true; otherwise every cached entry
        // is treated as missing.
        boolean doCleanup = CacheSettings.keepDownloads();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.empty() is used as the current item
          // for the isSameAs test.
          AudioItem currentItem = thisTrack ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled())
              break;
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              boolean thisItem = item.isSameAs(currentItem);
              if (audioCacheService.containsItem(path)) {
                CacheItem cacheItem = audioCacheService.getItem(path);
                // A cached entry whose file is missing loses its cached flag.
                if (cacheItem.cached) {
                  boolean onDisk = doCleanup && isFileOnDisk(cacheItem.fileName);
                  if (!onDisk) {
                    audioCacheService.setEntryFlag(path, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Downloaded but not flagged: flagged when the file exists, otherwise reset to
                  // NONE, and counted as a change either way.
                  boolean onDisk = doCleanup && isFileOnDisk(cacheItem.fileName);
                  if (onDisk)
                    audioCacheService.setEntryFlag(path, true);
                  else
                    audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, a queued remote, non-live track is handed to
                // downloadFile.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    audioCacheService.downloadFile(item.uri, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
                  // Example: an entry left PLAYING after playback moved to another track is set to
                  // STOPPED.
                  if (!thisTrack || !thisItem) {
                    audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track is marked STREAMING, PLAYING or PAUSED from the service; when it
              // is stopped, continue skips the change flag.
              if (thisTrack && thisItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming())
                    audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                  else
                    audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                }
                else if (audioService.isPaused()) {
                  audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                }
                else
                  continue;
                changed = true;
              }
            }
          }
        }
        else {
          // Without the audio service, only file presence is checked.
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled())
              break;
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              if (audioCacheService.containsItem(path)) {
                CacheItem cacheItem = audioCacheService.getItem(path);
                if (cacheItem.cached) {
                  boolean onDisk = doCleanup && isFileOnDisk(cacheItem.fileName);
                  if (onDisk)
                    continue;
                  audioCacheService.setEntryFlag(path, false);
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean onDisk = doCleanup && isFileOnDisk(cacheItem.fileName);
                  if (onDisk)
                    audioCacheService.setEntryFlag(path, true);
                  else
                    audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                }
                else
                  continue;
                changed = true;
              }
            }
          }
        }
      }
      else if (playlist != null && audioCacheService == null) {
        // Ignore this case.
      }
      return changed;
    }

    /**
     * Redraws once when a change was reported and the task was not cancelled.
     */
    @Override
    protected void onPostExecute(Object changed) {
      if (!isCancelled() && ((Boolean)changed).booleanValue() && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled() { }
  }

  /**
   * On connection, selects the shared cache file and merges this podcast's file, turns auto-play
   * on when the service already holds this playlist, gives the adapter the listing, and runs the
   * reconciliation.
   */
  private final ServiceConnection audioCacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
      audioCacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Podcast33429_cache.dat");

      if (audioService != null && playlist != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (playlist.isSamePlaylist(newPlaylist))
          audioService.setAutoPlay(true);
      }

      PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheListing(audioCacheService);

      startCacheStatusTask();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // On disconnect the bound flag and listing are cleared and the adapter stops reading from
      // the service.
      audioCacheBound = false;

      cacheStatusList = null;

      PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheListing(null);
    }
  };

  /**
   * Moves the service's position into a freshly delivered playlist before handing it to the
   * service. Callers assign the new playlist to the field first, so the match against
   * this.playlist tests the new one. On a mismatch with the same id, the service's index is kept
   * if it still points at the playing item; otherwise that item is looked up in the new list by
   * item, then by URI. Example: a playing item at index 4 that now sits at 6 makes 6 current. The
   * playback state is copied from the service.
   */
  private void applyPlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepareComparison();

        // A different playlist id ends here without handing the playlist to the service.
        if (!currentPlaylist.matches(this.playlist)) {
          if (!currentPlaylist.isSamePlaylist(playlist))
            return;

          int index = currentPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              index = playlist.indexOf(playingItem);
              if (-1 == index)
                index = playlist.indexOfUri(playingItem.uri);
            }
            else
              index = -1;
          }

          // An index of -1 or out of range leaves the new playlist's own current index.
          if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        }

        // Set the playback state based on the playing or paused track.
        playlist.state = audioService.getState();
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
    }
  }

  @Override
  protected void onUserLeaveHint() { }

  /**
   * Reacts to cache events: STATUS_CHANGE redraws the list, DELETED toasts when the URI belongs to
   * this playlist, LOADED of either cache file reruns the reconciliation and redraws, and ERROR
   * toasts a non-empty message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(uri);
          }
        }
      }
      else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (playlist != null) {
            int index = playlist.indexOfUri(uri);
            if (index != -1) {
              Toast.makeText(Podcast33429.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
        if (filename != null && (filename.equals("audio_cache.dat") ||
            filename.equals("Podcast33429_cache.dat"))) {
          startCacheStatusTask();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
      }
      else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0)
          Toast.makeText(Podcast33429.this, message, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Drops every playback broadcast unless the service is playing this playlist. State changes
   * redraw the rows, position changes move the seek bar and time text when the seek bar exists,
   * and errors go to the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingPlaylist())
        return;

      if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String timeFormatted = TimeFormatter.formatMillis(seekPosition);
          setCurrentTime(timeFormatted);
        }
      }
      else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
        if (message != null)
          setStatusText(message);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's current playlist
   * with the default repeat mode and current shuffle mode, merge the service's position into it,
   * redraw, and hand it to the service when the service had no playlist or the same one. LOADED
   * also saves it, EXPANDED collapses the spinner, and NOT_LOADED starts an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Playlist newPlaylist;
        // Evaluated before the field is replaced, so it compares the service's playlist with the
        // old one.
        boolean doPlay = (audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatModeDefault();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        newPlaylist = Podcast33429_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          updateList();

          // Writes the freshly loaded playlist back through the manager.
          savePlaylist();

          if (doPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        Playlist newPlaylist;
        boolean doPlay = (audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatModeDefault();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        newPlaylist = Podcast33429_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          updateList();

          if (doPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        // Collapsed even when the manager returned no playlist.
        collapseRefreshAction();
      }
      else if ("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
          switch (statusEnum) {
            case ERROR_EXPANDING:
              // A failed expansion stops the spinner; load and save errors change nothing here.
              collapseRefreshAction();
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
}
