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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as its own click, item-click and context-menu listener: refreshAdapter passes this
 * instance three times into the PodcastAdapter constructor, so row taps come back through
 * onItemClick and long presses through onCreateItemContextMenu and onContextItemSelected.
 */
public class Podcast33431 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		PodcastAdapter.AdapterClickListener, PodcastAdapter.AdapterContextListener {

	/**
	 * Track uri compared by differsFromLastBadHtml: when a live stream's uri equals it,
	 * onPrepareDialog skips the stream metadata fetch and shows the info dialog from
	 * DownloadResult.empty(). Saved and restored under the literal key "LastBad7Html", which
	 * onCreate and onSaveInstanceState must spell the same way.
	 */
	volatile String  lastBadHtml;

	/**
	 * Text fields for the track info dialog, written by fillTrackInfo and read by onPrepareDialog;
	 * they go into the saved instance state so a recreated activity can refill the dialog without
	 * fetching again.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView; captured in onSaveInstanceState only
	 * while the dialog is showing, reset to 0 for each newly received result and reapplied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Metadata task now running for the info dialog: a DownloadCallbacks, AssetInfoTask or
	 * RemoteInfoTask started in onPrepareDialog. Set back to null when a result arrives, when the
	 * progress dialog is cancelled and in onDestroy, the last two cancelling it first.
	 */
	LoadTask infoTask;
	/**
	 * Replaced from PodcastPreferences in every onStart, so a change made in the preferences
	 * screen applies when this screen becomes visible again.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private String statusText;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private Toast toast = null;
	private int cachedPosition = -536870913;
	private int cachedDuration = -536870913;

	/**
	 * audioServiceBinding is set before bindService so a second onStart cannot issue another bind
	 * while the first is pending; audioServiceBound turns true in onServiceConnected. onStop
	 * clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioService audioService;
	/**
	 * cacheStarted marks that the cache service has been started and a bind issued; cacheBound
	 * turns true once the connection arrives. onStop resets both together with cacheService when
	 * it unbinds.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheListing cacheData;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so
	 * the null checks there register each one once per visible period.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Latest reconciliation task from startCacheStatusTask; each call replaces the field with a
	 * new task, and onStop cancels the one it holds.
	 */
	private CacheStatusTask cacheTask;

	/**
	 * Gate context-menu groups 1, 2 and 3 (ringtone, notification and alarm sound) in
	 * onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * Static, so shared by every instance of this activity; in onCreateItemContextMenu it controls
	 * whether the download-and-play and download items can appear.
	 */
	private static boolean canDownload;
	/**
	 * shareEnabled gates the share context item (group 4) and its handling; showShareAction
	 * decides in onCreateOptionsMenu whether the share options item stays in the menu.
	 */
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it posts onto
	 * the main thread's looper; metadata callbacks use it to touch dialogs from there.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * True when the track resources need the playlist manager to expand them into a playlist.
	 * Decides whether onRestart reloads or re-expands and whether onStop saves the playlist file,
	 * and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start track 0 when the screen is launched fresh and not from a
	 * notification. Whichever of refreshAdapter or the audio connection first sees both a playlist
	 * and a bound service clears it, whether or not playback started.
	 */
	private boolean autoStartPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance, which the framework calls when
	 * recreating for a configuration change, and the next onPause, which clears it.
	 */
	private boolean configChanging;
	/**
	 * One checker shared by all instances, consulted by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * CACHE_FILENAME is the cache index the cache service is pointed at; PREV_CACHE_FILENAME is
	 * merged into it on every connection. A LOADED broadcast naming either file starts a
	 * reconciliation pass.
	 */
	static final String CACHE_FILENAME = "audio_cache.dat";
	static final String PREV_CACHE_FILENAME = "Podcast33431_cache.dat";
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; both methods must use the same key
	 * for each value.
	 */
	static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
	static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	static final String STATUS_TEXT_KEY = "StatusText";
	static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * When this extra is true on the launching intent, onCreate does not request auto-start of
	 * track 0.
	 */
	static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

	/**
	 * Category passed to Analytics.trackEvent for play and refresh events; buildEventName also
	 * derives its name from it.
	 */
	private static final String APP_NAME = "Podcast";

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast33431_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before anything else so that onStart, which follows onCreate, can register the
		// receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33431_activity_title);

		// The list must exist before the playlist is chosen below, because the non-expandable
		// branch calls refreshAdapter, which returns without doing anything when recyclerView is
		// null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved; the resolved id is later passed to ActivityIntents.getAppName
		// for the fallback share text.
		if (themeId == -1) {
			themeId = ActivityIntents.getActivityId(this);
		}

		// Becomes true when a metadata fetch for the info dialog was running when the state was
		// saved.
		boolean gettingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (gettingTrackItem != null)
				gettingInfo = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// A restored status message is written to the track_title view right away;
			// showStatusText looks the view up on first use.
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				showStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh launch; on recreation it becomes -1, so
			// rotating the screen does not start the track again. With a null intent it keeps its
			// initial -1.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}

		// Example: a fresh launch from the launcher gives true; a launch carrying
		// fromNotification=true, or any recreation with saved state, gives false.
		boolean autoPlayOnStart = (savedInstanceState == null && !fromNotification);
		autoStartPending = autoPlayOnStart;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new load or build is started here.
		boolean havePlaylistManager = Podcast33431_PlaylistManager.isLoadingOrExpanding(this);
		if (!havePlaylistManager) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33431_track_types,
					R.array.Podcast33431_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While track info is shown or being fetched, the LOAD request carries a maximum
				// age of 0; otherwise it carries one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
				boolean doRefresh = showingTrackInfo || gettingInfo ? false : true;
				long maxAge = doRefresh ? (1000L * 60L * 60L * 24L) : 0L;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable tracks give a playlist built at once from four parallel resource
				// arrays, with the same id, advance mode, repeat mode and owner class that
				// expandPlaylist uses, and handed straight to the adapter.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast33431/podcast_playlist_12";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Podcast33431_track_files, R.array.Podcast33431_track_titles,
						R.array.Podcast33431_track_descriptions, R.array.Podcast33431_track_types);
				tracksBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast33431_Episode";
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		} else {
			// Only a fresh create recomputes these flags; after recreation the values restored
			// from the bundle above stay.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33431_track_types, R.array.Podcast33431_track_files);
				needRefreshAction = playlistExpandable;
			}
			// During an expansion the refresh progress is requested; if the options menu is not
			// built yet, showRefreshProgress only records the request and onCreateOptionsMenu
			// starts it.
			if (Podcast33431_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation is stored in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Worked example: "Podcast".toLowerCase() + "_event" gives "podcast_event".
	 */
	private static String buildEventName() {
        return APP_NAME.toLowerCase() + "_event";
    }

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.readDefaultPlayMode(this);

		// Binds with BIND_AUTO_CREATE, which creates the audio service if needed; the START action
		// and PLAYER_TYPE 2 travel in the bind intent. This bind does not start the service;
		// playTrack and the controls below send it actions through startService.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, Podcast33431.this, AudioService.class);
			intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// On the first pass the cache service is both started, so it outlives the binding, and
		// bound with BIND_IMPORTANT; the else branch applies when it is already bound, re-pointing
		// it to the current cache file and merging the previous one as the connection callback
		// does.
		if (cacheBound == false && cacheStarted == false) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile(CACHE_FILENAME);
			cacheService.mergeCacheFile(PREV_CACHE_FILENAME);
		}

		// Each filter action matches one branch of AudioCacheServiceReceiver; delivery goes
		// through LocalBroadcastManager, so only broadcasts sent inside this app arrive.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Playback broadcasts from the audio service; AudioServiceReceiver ignores them unless the
		// service's playlist is this screen's.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Results of SetRingtoneService, which setRingtone starts.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Replies from Podcast33431_PlaylistManager to the LOAD, EXPAND and SAVE actions sent by
		// loadPlaylist, expandPlaylist and savePlaylist.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists act here: EXPANDED status re-runs the expansion, SAVED status
		// reloads the file with a one-day maximum age (24 * 60 * 60 * 1000 = 86,400,000 ms); any
		// other status leaves the playlist as it is. AdManager.onActivityRestart is also called
		// only on this path.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast33431_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED){
				final long oneDayInMillis = 24L * 60L * 60L * 1000L;
				loadPlaylist(oneDayInMillis);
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
		// Every pause stores the first fully visible row, the playlist state and its current index
		// in preferences, so restoreListPosition can scroll back later.
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		// Teardown order matters: the adapter drops its cache listing and the cache service is
		// asked to save before the connection is unbound and cacheService is nulled, since
		// requestSave takes that reference.
		super.onStop();
		// The playlist file is saved only when the manager is not already saving or expanding; an
		// expansion sent by expandPlaylist carries SAVE_AFTER_EXPANDING.
		if (playlistExpandable) {
			boolean spawnedRefresh = Podcast33431_PlaylistManager.isSavingOrExpanding(this);
			if (!spawnedRefresh)
				savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// Detaching the cache listing keeps the adapter from reading the cache service while the
		// screen is stopped; cacheConnection attaches it again after the next bind.
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((PodcastAdapter)adapter).setCacheListing((CacheListing)null);
		}

		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so showStatusText and the position broadcast look them up
		// again after the next start.
		trackTitleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so no stale progress request reaches the next
		// options menu.
		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// Cancels a running metadata fetch and clears the fetch and service references before the
		// superclass destroys the activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The framework calls this before recreating for a configuration change; the flag marks
		// that period until onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// gettingTrackItem is written only when non-null, so onCreate can tell from the key's
		// presence that a fetch was running. The scroll offset is read from the live dialog only
		// while it is showing; otherwise the key is absent and onCreate falls back to 0.
		super.onSaveInstanceState(savedState);
		if (gettingTrackItem != null)
			savedState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackItem);
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		savedState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		savedState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	private void expandPlaylist() {
		// Starts an expansion in the manager service: an empty playlist with this screen's id and
		// modes is published through setLoadedPlaylist, then EXPAND is sent with the resource ids
		// of the files, titles, descriptions and track types arrays, the JSON file name and
		// SAVE_AFTER_EXPANDING. The new playlist comes back as PLAYLIST_EXPANDED, whose handler
		// hides the progress shown here.
		Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast33431_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast33431/podcast_playlist_12";
		builder.advanceMode = Playlist.AdvanceMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast33431_Episode";
		Podcast33431_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33431_track_files);
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33431_track_titles);
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33431_track_descriptions);
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33431_track_types);
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33431_playlist.json");
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void refreshAdapter() {
		// Creates the adapter on the first call and otherwise swaps in the current playlist,
		// attaching the cache listing only when a cache service is bound. After restoring the
		// scroll position it runs the one-shot auto-play, which needs both a playlist and a bound
		// audio service; otherwise the flags stay for the audio connection callback.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PodcastAdapter adapter = new PodcastAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast33431);
			recyclerView.setAdapter(adapter);
		} else {
			final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheListing(cacheService);
				}
			}
		}
		restoreListPosition();
		// An explicit AutoPlayTrack wins over autoStartPending, and both are cleared after one
		// attempt. Playback starts only if the service is stopped, or paused on a different
		// playlist. Example: service paused on this same playlist gives isPlayingPlaylist true and
		// autoPlay false, so the paused episode is left alone; a service that is playing also
		// gives false.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist playingPlaylist = audioService != null ?
						audioService.getPlaylist() : null;
				boolean isPlayingPlaylist = playlist.isSamePlaylist(playingPlaylist);
				boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist);
				if (autoPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			} else if (autoStartPending) {
				Playlist playingPlaylist = audioService != null ?
						audioService.getPlaylist() : null;
				boolean isPlayingPlaylist = playlist.isSamePlaylist(playingPlaylist);
				boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist);
				if (autoPlay) {
					playTrack(0);
				}
				autoStartPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored. The playlist is published through
		// Podcast33431_PlaylistManager.setLoadedPlaylist before the episode screen is launched,
		// and the launch is routed through AdManager.showInterstitial with an ActivityLauncher
		// wrapping the intent. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an episode
		// screen already in the task.
		if (position < 0)
			return;
		Intent intent = new Intent(this, Podcast33431_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast33431_PlaylistManager.setLoadedPlaylist(playlist);
		ActivityLauncher intentStarter = new ActivityLauncher(this, intent);
		AdManager.showInterstitial(this, intentStarter);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem track = playlist.getItem(position);

		String contextMenuTitle;
		if (track != null)
			contextMenuTitle = track.title;
		else
			contextMenuTitle = getString(R.string.audio_context_menu_title);

		menu.setHeaderTitle(contextMenuTitle);
		if (cacheService != null) {
			boolean canPrepareForPlaying = track != null && track.isRemote() &&
					!track.isLocal() && !cacheService.hasEntry(track.uri);

			// Example: a remote track with no entry, canDownload true and status NONE gets groups
			// 11 (unless STREAMING) and 12, then group 14 because NONE is not STREAMING,
			// DOWNLOADING, DOWNLOADED or PLAYING.
			if (canPrepareForPlaying) {
				if (canDownload) {
					if (cacheService != null) {
						CacheItem.CacheState cacheState = cacheService.getStatus(track.uri);
						canPrepareForPlaying = cacheState != CacheItem.CacheState.QUEUED &&
								cacheState != CacheItem.CacheState.DOWNLOADING &&
								cacheState != CacheItem.CacheState.DOWNLOADED &&
								cacheState != CacheItem.CacheState.PLAYING;
					} else {
						canPrepareForPlaying = false;
					}
					if (canPrepareForPlaying) {
						if (cacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}

				// Cancel download (13) is offered whenever the status is DOWNLOADING, independent
				// of canDownload.
				if (cacheService != null && cacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState cacheState2;
				canPrepareForPlaying = cacheService != null &&
						(cacheState2 = cacheService.getStatus(track.uri)) != CacheItem.CacheState.STREAMING &&
						cacheState2 != CacheItem.CacheState.DOWNLOADING &&
						cacheState2 != CacheItem.CacheState.DOWNLOADED &&
						cacheState2 != CacheItem.CacheState.PLAYING;
				if (canPrepareForPlaying) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}

				// playbackActive means the service plays this playlist and this row is its current
				// index. Pause needs the service playing; stop needs playing or paused, with
				// rewind when the service position is above 0. Otherwise rewind appears when the
				// cache service holds saved progress above 0.
				boolean playbackActive = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (playbackActive && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (playbackActive && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(track.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// In this branch the playlist's own state field, rather than the service, decides
				// the items: play (15) unless this row is active and Playing, pause (16) while
				// Playing or Preparing, stop (17) unless Stopped.
				boolean playbackActive = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				AudioService.PlaybackState playbackState = playlist.state;
				if (!playbackActive || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}

				if (playbackActive) {
					if (playbackState == AudioService.PlaybackState.Playing ||
							playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(track.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}

				// Delete (19) only when the cache service has an entry for the track's uri.
				if (track != null && cacheService.hasEntry(track.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent shareIntent = null;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Stores the track and shows dialog 3; onPrepareDialog for that id starts the
				// metadata fetch.
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							gettingTrackItem = track;
							showDialog(3);
						}
					}
					break;
				// Ringtone, notification and alarm (groups 1 to 3) go through write-settings first
				// when it is not granted, then through the storage permission, and end in
				// setRingtone with the matching RingtoneManager type; the group number doubles as
				// the permission request code.
				case 1:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				// Shares the selected track's text; an empty text falls back to the listening_to
				// string with the app name.
				case 4:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								String listeningText = buildListeningText(selectedItem);
								if (listeningText.length() == 0)
									listeningText += getString(R.string.listening_to,
											ActivityIntents.getAppName(this, themeId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
				// Download and play: live streams are skipped. The PendingIntent from
				// createPlayPendingIntent asks AudioService to play this track and is handed to
				// the cache service with the download request. Without a bound cache service the
				// same request goes to AudioCacheService as a DOWNLOAD action with the AUTOPLAY
				// extras.
				case 11:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isRemote()) {
							if (!selectedItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex,
										selectedItem.title, requestCode);
								if (pendingIntent != null) {
									if (cacheService != null) {
										cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
									} else {
										Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", selectedItem.uri);
										intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									buildEventName();
									getActivityTitleForAnalytics();
									Analytics.trackEvent(APP_NAME, "Play", "Podcast33431");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Download only, with the same bound-service or DOWNLOAD-action choice and
				// AUTOPLAY false; live streams are skipped.
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isRemote()) {
							if (!selectedItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(selectedItem.uri, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; there is no intent route here.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				// Stream (14) and play (15) both go through playTrack, which sends any saved cache
				// progress as the seek position.
				case 14:
					playTrack(trackIndex);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(APP_NAME, "Play", "Podcast33431");
					break;
				case 15:
					playTrack(trackIndex);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(APP_NAME, "Play", "Podcast33431");
					break;
				// Pause and stop act only when this playlist is the service's and the chosen row
				// is its current index, so the action on another row does nothing; the command
				// reaches the service through startService with its own action string.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentTrack && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentTrack && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Rewind seeks the service to 0 when the row is the current track and also zeroes
				// the saved cache progress; for any other row it zeroes only the saved progress.
				// Both need a bound audio service; the list is refreshed so the row shows the
				// reset.
				case 18: {
					boolean didSomething = false;
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentTrack && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(trackIndex), 0);
							}
							didSomething = true;
						} else  if (cacheService != null){
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
							didSomething = true;
						}
						if (didSomething) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				// Deletes the cached file through the bound service or, without one, with a DELETE
				// action to AudioCacheService.
				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent. Each caller passes a fresh
	 * RequestCodes.next() value; PendingIntents whose intents differ only in extras are otherwise
	 * matched as the same one, which would reuse an earlier track's extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
													   Playlist playlist, int trackIndex,
													   String description, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, trackIndex,
				description);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService: track index, PLAYER_TYPE 2, playlist id when a
	 * playlist is given, the manager's action prefix and, if non-empty, the title. It also carries
	 * a PendingIntent, with its own request code, that starts the manager's LOAD of
	 * Podcast33431_playlist.json.
	 */
	private static Intent createPlayIntent(Context context,
													 Playlist playlist, int trackNumber, String description) {
		Intent autoPlayIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null,
				context, AudioService.class);
		autoPlayIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackNumber);
		autoPlayIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			autoPlayIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist.id);

		String actionPrefix = Podcast33431_PlaylistManager.getActionPrefix();
		autoPlayIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

		if (description != null && !description.isEmpty()) {
			autoPlayIntent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", description);
		}

		final Intent loadIntent = Podcast33431_PlaylistManager.createLoadIntent
				(context, "Podcast33431_playlist.json");

		int playlistLoadRequestCode = RequestCodes.next();
		PendingIntent playlistLoadIntent = PendingIntent.getService
				(context, playlistLoadRequestCode, loadIntent, 0);
		autoPlayIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT",
				playlistLoadIntent);
		return autoPlayIntent;
	}

	/**
	 * Records the action and track in pendingRequestCode and pendingTrackIndex, since the
	 * permission result arrives later without them. If storage permission is held the ringtone is
	 * set at once and the pending values cleared. Otherwise a rationale dialog comes first when
	 * the platform asks for one, with OK requesting the permission and cancel clearing the pending
	 * values; else the permission is requested directly.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final CharSequence message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast33431.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and branches on which; cancelling the dialog, as with the
	 * back key, reaches cancelListener instead.
	 */
	private void showPermissionDialog(CharSequence message, DialogInterface.OnClickListener positiveListener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).
				setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * OK opens the system screen for changing system settings for this package with request code
	 * 50; onActivityResult re-checks the grant there and continues into requestStoragePermission.
	 * Cancelling clears the pending values.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final CharSequence message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Before API 23 (M) the write-settings permission is granted at install, so true is returned;
	 * from M on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		final int currentApiVersion = Build.VERSION.SDK_INT;
		final boolean hasWriteSettings;
		if (currentApiVersion >= Build.VERSION_CODES.M) {
			hasWriteSettings = Settings.System.canWrite(this);
		} else {
			hasWriteSettings = true;
		}
		return hasWriteSettings;
	}

	/**
	 * Can be reached from a task callback, so the references are cleared at once and the dialog
	 * work is posted to the main thread: progress dialog 3 is removed, so the next showDialog(3)
	 * builds it anew, the fields are filled, the scroll resets to the top and dialog 2 opens.
	 */
	private void onTrackInfoReceived(final AudioItem item, final DownloadResult metadata, final TrackInfo tags) {
		infoTask = null;
		gettingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null url, true when the url differs from lastBadHtml. Example: lastBadHtml null
	 * and url "a.mp3" gives true; both "a.mp3" gives false.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackItem = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == 3) {
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// Live streams fetch stream metadata unless their uri matches lastBadHtml;
				// onMetadata and onError both end in onTrackInfoReceived, the error with null
				// metadata. A matching uri skips the fetch and reports DownloadResult.empty().
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						gettingTrackItem = item;
						DownloadCallbacks.DownloadListener listener = new DownloadCallbacks.DownloadListener() {
							@Override
							public void onMetadata(DownloadResult metadata) {
								onTrackInfoReceived(item, metadata, null);
							}
							public void onError(String url, int code) { onTrackInfoReceived(item, null, null); }
						};
						DownloadCallbacks streamTask = new DownloadCallbacks(listener);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					onTrackInfoReceived(item, DownloadResult.empty(), null);
					return;
				}
				gettingTrackItem = item;
				// Other tracks read tags: assets through AssetInfoTask on a file descriptor,
				// everything else through RemoteInfoTask on the uri.
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo metadata) {
						onTrackInfoReceived(item, DownloadResult.empty(), metadata);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						// Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null
						// or empty folder gives "ep1.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						gettingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									fillTrackInfo(item, null, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// No recorded track: the progress dialog is removed without showing info.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent resultIntent) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			} break;
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	/**
	 * Counts as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * service is treated as a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and, for the ringtone type only, a phone device. Each failure shows its own toast; success
	 * starts SetRingtoneService with the item, the playlist folder and the type, and the result
	 * comes back to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the three RingtoneManager types used in this screen; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
	}

	/**
	 * MEDIA_MOUNTED means the storage is present with read and write access.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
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
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean isCurrentPlaylistBeingPlayed = playlist != null && audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
			int currentTrackIndex = isCurrentPlaylistBeingPlayed ?
					playlist.getCurrentIndex() : -1;

			gotoCurrentItem.setVisible(isCurrentPlaylistBeingPlayed && currentTrackIndex != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				boolean showCurrentTrack = true;
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylistBeingPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();

					if (isCurrentPlaylistBeingPlayed && currentTrackIndex != -1) {
						Intent intent = new Intent(this, Podcast33431_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast33431_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
						showCurrentTrack = false;
					}
				}

				if (showCurrentTrack) {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(APP_NAME, "Refresh", "Podcast33431");
			} break;
			case R.id.share:
				// Share text prefers the service: listening_to with the now-playing text (unless
				// empty or the no_track string), then a space and the current uri. Example: now
				// playing "Ep 4", uri "ep4.mp3" gives listening_to("Ep 4") + " ep4.mp3". Without a
				// prepared service the playlist's current item is used, and an empty result falls
				// back to the app name.
				String listeningText = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0)
					listeningText = getString(R.string.listening_to,
							ActivityIntents.getAppName(this, themeId));
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					return super.onOptionsItemSelected(item);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					return super.onOptionsItemSelected(item);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					return super.onOptionsItemSelected(item);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				// Shuffle mode is fixed for this screen.
				return super.onOptionsItemSelected(item);
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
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

	/**
	 * True only while both references exist and the service's playlist is the same as this
	 * screen's.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onClick(View createdView) {
		if (createdView != null) {
			final int id = createdView.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(APP_NAME, "Play", "Podcast33431");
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
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle mode is fixed for this screen; only the message text is looked up.
				boolean shuffle = getShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = shuffle ?
						getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
			} else if (id == R.id.indicator_repeat) {
				// Steps OFF → ONE_TRACK → ALL_TRACKS → OFF, from the playlist's mode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * Acts only while the service's playlist is this screen's. State changes refresh the list;
	 * position changes move the seek bar and time text when present; errors are written to the
	 * track_title view through showStatusText, which also keeps them for saved state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
				intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				} else {
					hasPlayerControls();
				}
			} else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingView();
			} else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Status changes and a LOADED broadcast for one of this screen's two cache files refresh the
	 * list, the latter after starting a reconciliation pass. A deletion toasts only when the uri
	 * belongs to this playlist; a non-empty error message is toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
			String action = intent.getAction();
			if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && playlist != null) {
					playlist.indexOfUri(filename);
				}

			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(filename);
					if (index != -1) {
						Toast.makeText(Podcast33431.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
				if (cacheFilename != null &&
						(cacheFilename.equals(CACHE_FILENAME) ||
								cacheFilename.equals(PREV_CACHE_FILENAME))) {
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast33431.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * A loaded or expanded playlist is read from the manager's static slot, given this screen's
	 * fixed repeat (OFF) and shuffle (SEQUENTIAL) modes, takes over the service's current track
	 * through loadSelection and goes to the adapter. NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed from the old playlist before it is replaced: true for a bound service
				// whose playlist is null or the same as the one being replaced.
				boolean playingPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Podcast33431_PlaylistManager.getLoadedPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					loadSelection(playlist);
					refreshAdapter();
					// A loaded playlist is written back at once; the expanded branch below does
					// not save, since expandPlaylist sends SAVE_AFTER_EXPANDING.
					savePlaylist();

					// loadSelection hands the new playlist to a bound service unless the service's
					// playlist neither matches the old one nor is the same as the new one; this
					// repeats it when the old playlist was the service's.
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					hasPlaylistControls();
					hasPlayerControls();
					isCachingEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Podcast33431_PlaylistManager.getLoadedPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					loadSelection(playlist);
					refreshAdapter();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCachingEnabled();
					supportInvalidateOptionsMenu();
				}
				// Progress is hidden even when the manager has no playlist to hand over.
				hideRefreshProgress();
			} else if ("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is turned into a PlaylistStatus by valueOf, which throws for a
				// name that is not a constant; only ERROR_EXPANDING hides the refresh progress.
				String playlistStatus = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and, when the audio service
	 * is bound, with what it plays. Returns a Boolean telling onPostExecute whether the list needs
	 * a refresh; cancellation is checked before each track.
	 */
	final class CacheStatusTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] objects) {
			// Read once, since onStop may clear the field while this runs.
			final AudioCacheService cacheService = Podcast33431.this.cacheService;
			boolean hasCacheChange = false;
			if (playlist == null || cacheService == null) {
				return hasCacheChange;
			}

			int trackCount;
			// When keepDownloads() is false, fileExists is false for every entry, so every cached
			// flag is cleared and every unflagged DOWNLOADED entry is reset to NONE.
			boolean canRemoveMissingItems = CacheSettings.keepDownloads();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			if (audioService != null) {
				boolean isPlaylistBeingPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
				// When another playlist is playing, AudioItem.empty() is the selected item for the
				// isSameAs comparisons below.
				AudioItem selectedItem = isPlaylistBeingPlayed ? audioService.getCurrentItem() : AudioItem.empty();

				trackCount = playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean isSelected = item.isSameAs(selectedItem);
						if (cacheService.containsItem(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							// A flagged entry whose file is gone loses its flag; an unflagged
							// DOWNLOADED entry is flagged when its file exists and reset to NONE
							// otherwise.
							if (cacheItem.cached) {
								boolean fileExists = canRemoveMissingItems && cachedFileExists(cacheItem.fileName);
								if (!fileExists) {
									cacheService.setEntryFlag(uri, false);
									hasCacheChange = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = canRemoveMissingItems && cachedFileExists(cacheItem.fileName);
								if (fileExists) {
									cacheService.setEntryFlag(uri, true);
								} else {
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								hasCacheChange = true;
							}
							final CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued remote non-live items start
							// downloading. A PLAYING or STREAMING status on anything other than
							// the service's current item of this playlist becomes STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									cacheService.downloadFile(item.uri, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
								if (!isPlaylistBeingPlayed || !isSelected) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									hasCacheChange = true;
								}
							}
						}
						// The service's current item of this playlist gets its status from the
						// service: STREAMING or PLAYING while playing, PAUSED while paused; other
						// states leave it.
						if (isPlaylistBeingPlayed && isSelected) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								hasCacheChange = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								hasCacheChange = true;
							}
						}
					}
				}
			} else {
				// Without the audio service only the file-flag reconciliation runs; an entry whose
				// flagged file exists is skipped.
				trackCount = playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						if (cacheService.containsItem(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.cached) {
								boolean fileExists = canRemoveMissingItems && cachedFileExists(cacheItem.fileName);
								if (!fileExists) {
									cacheService.setEntryFlag(uri, false);
								} else {
									continue;
								}
								hasCacheChange = true;
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = canRemoveMissingItems && cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										cacheService.setEntryFlag(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									hasCacheChange = true;
								}
							}
						}
					}
				}
			}

			return hasCacheChange;
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * Runs on the main thread; the list is refreshed only for a pass that changed something
		 * and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean hasCacheChange = (Boolean)result;
			if (!isCancelled() && hasCacheChange && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connect the service is read from the binder's reference. A service without tracks
	 * receives this playlist; a service already on the same playlist has its copy adopted as this
	 * screen's playlist and pointed at by the adapter. Then reconciliation starts and the one-shot
	 * auto-play from refreshAdapter is tried here too, since either place may be the first to see
	 * both a playlist and a service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;
			hasPlayerControls();

			if (playlist != null && audioService != null) {
				Playlist updatedPlaylist = audioService.getPlaylist();
				if (updatedPlaylist == null || updatedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(isCachingEnabled());
				} else if (playlist.isSamePlaylist(updatedPlaylist)) {
					playlist = updatedPlaylist;
					audioService.playerType = 2;
					audioService.setAutoPlay(isCachingEnabled());
					isCachingEnabled();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PodcastAdapter) adapter).setPlaylist(updatedPlaylist);
					}
				}
				isCachingEnabled();

				startCacheStatusTask();

				// Same auto-play step as in refreshAdapter, for when the service connects after
				// the playlist is ready, with the same stopped and paused check.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; the binding stays registered, so the system calls
		// onServiceConnected again if the service is recreated.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}
	};

	/**
	 * Points the cache service at the current cache file, merges the previous one, attaches it to
	 * the adapter and starts reconciliation. Disconnection detaches the listing from the adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile(CACHE_FILENAME);
			cacheService.mergeCacheFile(PREV_CACHE_FILENAME);
			isCachingEnabled();
			if (audioService != null &&
					playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PodcastAdapter)adapter).setCacheListing(cacheService);
			}

			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheData = null;
			isCachingEnabled();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PodcastAdapter)adapter).setCacheListing((CacheListing) null);
			}
		}
	};

	/**
	 * Sets the playlist's current index, then looks the item up through the adapter, so beyond
	 * that nothing happens without an adapter, an item at that index or a bound audio service. The
	 * PLAY intent goes through startService, so playback continues after this screen unbinds, and
	 * carries SEEK_TO when the cache service has saved progress of 0 or more; a negative value
	 * sends none.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ?
				((PodcastAdapter)adapter).getItem(trackIndex) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
				if (cacheService != null) {
					int savedSeekPosition = cacheService.getProgress(selectedItem.uri);
					if (savedSeekPosition >= 0) {
						intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", savedSeekPosition);
					}
				}
				startService(intent);
				// Nulled so the track_title view is looked up again on the next status message.
				trackTitleView = null;
				// Binds again with the same intent when not bound, and marks the bind as pending.
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
	 * shared preferences file, written synchronously with commit. One Toast is created on first
	 * use and reused, so later messages replace its text.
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
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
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
	 * Returns SEQUENTIAL, so playlists built here play in order.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Fixed OFF; used to reset a newly loaded playlist and as the repeat indicator's starting
	 * point when there is no playlist.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	// This screen has no player controls, now playing view or playlist controls; caching is always on.
	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean hasNowPlayingView() {
		return false;
	}

	private static boolean isCachingEnabled() {
		return true;
	}

	private static boolean hasPlaylistControls() {
		return false;
	}

	/**
	 * Builds "title (artist, album, date) uri" with only the present parts inside the parentheses,
	 * or just the uri when there is no title, and wraps it in listening_to. Example: title "Ep 4",
	 * artist "Host", album "Show", no date, uri "ep4.mp3" gives listening_to("Ep 4 (Host, Show)
	 * ep4.mp3"). Dates go through DateParser and are formatted as an abbreviated date. A null item
	 * passes an empty string.
	 */
	private String buildListeningText(AudioItem selectedItem) {
		String listeningText = "";
		if (selectedItem != null) {
			String trackTitle = selectedItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = selectedItem.artist;
				String album = selectedItem.album;
				String year = selectedItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
							if (hasYear) {
								trackTitle += ", " +
										DateUtils.formatDateTime(this,
												DateParser.parse(year).getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasYear) {
								trackTitle += ", " +
										DateUtils.formatDateTime(this,
												DateParser.parse(year).getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					} else if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle += ", " +
									DateUtils.formatDateTime(this,
											DateParser.parse(year).getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						trackTitle += DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackTitle += ")";
				}
				listeningText = trackTitle;
				if (listeningText.length() > 0)
					listeningText += " ";
				listeningText += selectedItem.uri;
			} else {
				String fileName = selectedItem.uri;
				if (fileName != null && fileName.length() > 0) {
					listeningText = selectedItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Reads listIndex from this activity's own preferences file, defaulting to 0, and scrolls the
	 * list there.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist state name and current index, in this activity's preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.state.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Without a refresh menu item yet, the request is recorded in startProgressWhenReady and
	 * onCreateOptionsMenu starts it; hideRefreshProgress always clears the request.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sends LOAD with the file name and maximum age; the manager answers PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.action.LOAD", null,
				this, Podcast33431_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33431_playlist.json");
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE action is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.action.SAVE", null,
				this, Podcast33431_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33431_playlist.json");
		Podcast33431_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the text for saved state and writes it to track_title, looking the view up only when
	 * the cached reference is null.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Reads the field once; false for an unbound service or a null or empty name, else whether the
	 * service's path for the name exists.
	 */
	private boolean cachedFileExists(String fileName) {
		final AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * With live metadata the title gets the current song after two line separators when one is
	 * reported, and the stream section lists status (online when serverStatus is non-zero),
	 * current and unique listeners, peak, maximum and bitrate on separate lines. Example:
	 * serverStatus 1, 12 current and 9 unique listeners gives the online line followed by the
	 * current-listeners string filled with 12 and 9. Without metadata the stream section is empty.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult metadata, TrackInfo tags) {
		// Metadata is compared with DownloadResult.empty() using !=, by reference.
		if (metadata != null && metadata != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.serverStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year come from the tags. Without them they are emptied, so their
		// sections stay hidden for a freshly fetched track.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	private static String formatTime(int millis) {
		return TimeFormatter.formatMillis(millis);
	}

	/**
	 * Looks the time view up once and reuses it.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Each call creates and runs a new task, replacing the field's reference to any earlier one.
	 */
	private void startCacheStatusTask() {
		cacheTask = new CacheStatusTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	// Carries the current track over from the playlist the service is playing into a newly loaded one.
	private void loadSelection(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service's playlist neither matches the one being replaced nor is the same
				// as the new one, the method returns without touching the service. When it
				// matches, the new playlist keeps its loaded index. Otherwise the service's
				// current index is used, or, when it is -1 or points at a different item, the
				// service's current item is searched in the new playlist by item and then by uri;
				// an invalid result is ignored.
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
				// The playback state is copied from the service whenever it has a playlist, and
				// the service switches to the new playlist even when it had none.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Preference keys: playerState and currentTrack go to this activity's preferences in
	 * savePlaybackState, REPEAT_MODE to the shared file in setRepeatMode.
	 */
	private final static String PLAYER_STATE_KEY = "playerState";
	private final static String CURRENT_TRACK_KEY = "currentTrack";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	private int toolbarColor;

	int themeId = -1;
	boolean showingTrackInfo;
	/**
	 * Set when the refresh progress was requested before the options menu held its refresh item;
	 * saved in instance state.
	 */
	private boolean startProgressWhenReady;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means no ringtone action waiting for a permission or settings result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Each run applies the current blinkVisible to the time view and then flips it. Example:
	 * starting false, the first run hides the view and the second shows it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	 * Polls the service position into the seek bar and time text, then reposts itself after 1000
	 * ms through the seek bar while the service is playing; pausing, stopping or a null seek bar
	 * ends the loop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				hasPlayerControls();
			}
		}
	};

	/**
	 * Refresh item from the current options menu, or null when the menu has none.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved in
	 * instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means no track requested by the launching intent.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog is waiting, and saved
	 * as a Parcelable so onCreate can detect an unfinished fetch.
	 */
	AudioItem gettingTrackItem;
	protected RecyclerView recyclerView;
	/**
	 * Content view of dialog 2, created in onCreateDialog.
	 */
	private View infoView;
}
