/*
 * Shows a podcast episode list in a RecyclerView, plays episodes through a bound AudioService and
 * manages downloads through a bound AudioCacheService. onCreate builds the playlist from resource
 * arrays, or, when those arrays mark it expandable, asks Podcast34279_PlaylistManager to load a
 * saved JSON copy. The manager's broadcasts then swap in the loaded or expanded playlist and push
 * it to the audio service. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves state, unbinds and unregisters them, so the two methods must stay
 * paired. Context-menu group ids pick the list actions, and CacheStatusTask reconciles download
 * flags and play states on a worker thread.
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

public class Podcast34279 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener, PodcastAdapter.AdapterClickListener,
	PodcastAdapter.AdapterContextListener {
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about this activity with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, so changing them means editing
		// that array rather than this method.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast34279_activity_title);
	}
	@Override
	protected void setContentView() {
		// The layout must contain R.id.recycler, because onCreate calls methods on that view
		// without a null check; track_title and time_current are looked up lazily and
		// null-checked.
		setContentView(R.layout.audio_main);
	}
	
	// Offers the download options in the context menu when set
	private static boolean downloadsEnabled;

	/**
	 * Taken from the binder in playerConnection, so it stays null until the bind completes and is
	 * cleared again in onDestroy; every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * The playlist shown in the list. The PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace
	 * it, and it is placed in the manager's static current-playlist slot before the Episode screen
	 * is opened or a save is started.
	 */
	private Playlist playlist;
	private CacheListing cacheListing;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last status or error text shown in track_title; it is written to the saved bundle so that it
	 * is shown again after recreation.
	 */
	private String statusText;
	/**
	 * True only for a fresh launch that did not come from a notification. It is set false by the
	 * first onServiceConnected or refreshAdapter call that finds both a playlist and a service, so
	 * autoplay runs at most once.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable and
	 * carried across recreation in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable on the track type and file arrays. It decides between a
	 * manager-loaded and a resource-built playlist, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Together with audioCacheStarting it stops onStart from binding the cache service twice;
	 * onStop resets both.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarting;
	/**
	 * The most recent reconcile pass; each new start overwrites the reference, and onStop cancels
	 * the one still held.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * Records a refresh-animation request made before the refresh menu item exists;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;

	private int pendingSeek = -0x20000001;
	private int lastSeekPosition = -0x20000001;
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast statusToast = null;
	
	/**
	 * The ringtone request waiting on a permission answer, where -1 means none. The type is the
	 * menu group (1, 2 or 3), which is also used as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These three flags gate context-menu groups 1 to 3; each starts false here, so those groups
	 * do nothing unless set elsewhere.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;	
	/**
	 * Filled in onCreate from ActivityIntents.getActivityId while still -1; the share actions pass
	 * it to getAppName to build the fallback text.
	 */
	int defaultColor = -1;
	
	/**
	 * True while the track-info dialog (id 2) is showing. It is saved so a recreated activity
	 * refills the dialog, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog case 2; onPrepareDialog fills it, and onSaveInstanceState reads
	 * the scroll offset of its scrollview.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scrollview. It is restored by a posted scrollTo in
	 * onPrepareDialog and reset to 0 whenever fresh info is loaded.
	 */
	int trackInfoScrollY;
	private int toolbarColor;
	/**
	 * The info fields shown in dialog 2; any that is null or empty hides its heading, divider line
	 * and text view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable under "GettingTrackInfo", and
	 * a restored non-null value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running info-fetch task; cancelled in onDestroy and by the progress dialog's cancel
	 * handler, and cleared when results arrive.
	 */
	LoadTask currentTask;
	/**
	 * Compared with an item's uri by differsFromLastBadHtml and saved in the bundle. It is
	 * volatile, so a write on one thread is seen by reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Set when the activity is retained for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Null when the menu has not been created or has no refresh item; startRefreshAnimation and
	 * stopRefreshAnimation test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * serviceBinding marks a bind in flight so onStart does not call bindService again before
	 * playerConnection reports; onStop resets both flags.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	
	private boolean blinkOn = false;
	
	/**
	 * Created with the default constructor on the thread that builds the activity, so its posts
	 * run on the UI thread; loadTrackInfo relies on it because fetch callbacks may arrive on other
	 * threads.
	 */
	private final Handler handler = new Handler();
	
	// Remember the current display rotation
	private int displayRotation = -1;
	
	// For an auto-play triggered by popup notification or notification bar
	private int autoPlayTrack = -1;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
		
	/**
	 * Restoring the bundle comes before choosing the playlist source, because showingTrackInfo and
	 * pendingAudioItem decide which max age loadPlaylist gets.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast34279_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The field starts at -1 on every new instance, so this lookup runs once per creation.
		if (defaultColor == -1)	{
			defaultColor = ActivityIntents.getActivityId(this);
		}
		
		// Check for kept objects when we changed configuration
		boolean refreshFromTask = false;
		// A null bundle means a fresh launch; otherwise dialog, fetch, status and refresh state
		// are restored under the same keys onSaveInstanceState writes.
		if (savedInstanceState != null) {
			// Restore our members
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				refreshFromTask = true;
			}
			
			// Restore info if available
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");			
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			// The scroll position
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);		
			
			// Status text if any
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			
			// The refresh action stuff
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Extras
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on fresh creation; after recreation it
			// becomes -1, so rotating the screen does not start the requested track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Playback starts when the activity is created without prior saved
		// state unless launched via a popup notification or notification bar
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		
		// When the manager is already loading or expanding, no new request is sent. Its pending
		// broadcast will deliver the playlist, so only the refresh flags and the animation are
		// restored.
		if (!Podcast34279_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check for a playlist refresh (expanded loading)
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Podcast34279_track_types,
				R.array.Podcast34279_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Load the saved playlist, accepting one up to a day old
				// unless track info is being shown or fetched
				if (!showingTrackInfo && !refreshFromTask) {
					// The argument is 24 * 60 * 60 * 1000 = 86,400,000 ms; restored dialog or
					// fetch state passes 0 instead.
					loadPlaylist(24 * 60 * 60 * 1000);
				}
				else {
					loadPlaylist(0);
				}
			}
			else {
				// Build the playlist from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id and modes are used by the builder in expandPlaylist, so
				// resource-built and expanded playlists are set up the same way.
				builder.id = "Podcast34279/podcast_playlist_14";
				builder = builder.addTracks(this, 
					R.array.Podcast34279_track_files,
					R.array.Podcast34279_track_titles,
					R.array.Podcast34279_track_descriptions, 
					R.array.Podcast34279_track_types);
				builder.advanceMode = Playlist.AdvanceMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast34279_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// Only a fresh creation recomputes the flags; after recreation the values restored
			// from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Podcast34279_track_types,
					R.array.Podcast34279_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the spinner for an expansion started before recreation; its
			// PLAYLIST_EXPANDED or ERROR broadcast stops it.
			if (Podcast34279_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Handle audio mixing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Display an ad in the layout if possible
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Remember the current display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Lowercases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * On connect it hands our playlist to the service when the service has none or an empty one.
	 * If the service already holds the same playlist, this activity adopts the service's instance,
	 * so both share one current index and playback state. It then starts a cache-status pass and
	 * runs any pending autoplay.
	 */
	private ServiceConnection playerConnection =
		new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			// See if we're already playing a playlist and if so then set it up
			// and start showing status. Check comparison in case multiple
			// playlists exist.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				
				// If the service has no playlist yet, hand ours over
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 is the same value sent as the PLAYER_TYPE extra by onStart,
					// buildPlayIntent and the play button.
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				else if (playlist.isSamePlaylist(audioPlaylist)) {
					// Replacing our copy with the service's object keeps the list rows in step
					// with what the service advances.
					playlist = audioPlaylist;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);

					PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				
				// Refresh the cache status of the tracks
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null) {
					cacheStatusTask.execute();
				}

				// Start any requested auto-play
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Autoplay runs only when the service is stopped, or paused on a different
				// playlist, so a paused episode of this list is not restarted. autoPlayTrack takes
				// precedence over autoPlayOnStart, and both are cleared even when nothing played,
				// so a later reconnect does not retry.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			
			// Rebuilds the menu so "goto current track" reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * On connect it loads the cache files, attaches the service to the adapter as its cache
	 * listing and starts a status pass to refresh the download buttons.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;

			// Read in cache file data
			audioCacheService.setCurrentFile("audio_cache.dat");
			// Selects audio_cache.dat as the current file and then merges this screen's cache file
			// into it; onStart repeats these two calls when the service is already bound.
			audioCacheService.mergeCacheFile("Podcast34279_cache.dat");
			
			// If the audio service is also already available, check playlist.
			// Check comparison in case multiple playlists exist.
			if (audioService != null && playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioPlaylist)) {
					audioService.setAutoPlay(true);
				}
			}

			// Update the adapter
			PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListing(audioCacheService);
			}
			
			// Trigger a status task to update download states for buttons
			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null) {
				cacheStatusTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Detaching the listing stops rows from querying a gone service; the audioCacheService
			// field itself stays set until onStop.
			audioCacheBound = false;
			cacheListing = null;
			PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListing(null);
			}
		}

	};
	
	// Toggles the visibility of the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkOn and then flips it, so the time view alternates between
			// visible and invisible.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Reschedules itself every 1000 ms while the service reports playing, and stops once it does
	 * not; something must post it again to restart the updates.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Treat potential for destroyed object as a non-event as quietly
			// as possible to avoid erroring out (could happen due to race
			// conditions, particularly during re-creation or device 
			// orientation changes.)
			if (audioService == null || seekBar == null) {
				return;
			}

			// Get the play position
			int level = audioService.getCurrentPosition();
			
			// If playing, then update position
			if (level != -1) {
				seekBar.setProgress(level);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					String duration = TimeFormatter.formatMillis(level);
					currentTimeView.setText(duration);
				}
			}
			else {				
				// Reset seek bar
				seekBar.setProgress(level);
				
				// Update play time
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			
			// Keep updating while playing
			if (audioService.isPlaying()) {
				// Posting through seekBar ties the callback to that view; once onStop nulls
				// seekBar, the next run returns at the first check.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Every bind and registration is guarded by a flag or a null check, so an onStart without a
	 * matching onStop does not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Bind to the service if not bound already
		playbackType = PodcastPreferences.readDefaultPlayMode(this);
		// BIND_AUTO_CREATE creates the player service if it is not running; serviceBinding stays
		// true until onStop resets it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service if not bound already
		if (!audioCacheBound && !audioCacheStarting) {
			audioCacheStarting = true;
			Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it alive as a started service after
			// onStop unbinds, so downloads can go on off screen; BIND_IMPORTANT raises its
			// priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			// Otherwise just re-read our cache files
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast34279_cache.dat");
		}
		
		// Setup receiver for listening to download messages
		if (audioCacheReceiver == null) {
			// These action strings must match the ones AudioCacheServiceReceiver compares;
			// registering through LocalBroadcastManager delivers only broadcasts sent inside this
			// app process.
			IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
			// An intent matches only if each of its categories is in the filter, so this lets
			// intents carrying CATEGORY_DEFAULT through; intents with no category match anyway.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Setup receiver for listening to audio play messages
		if (audioServiceReceiver == null) {
			// Action strings here must match AudioServiceReceiver's comparisons; the receiver also
			// drops everything while the service plays another playlist.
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
		
		// Setup receiver for listening to set ringtone messages
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Setup receiver for listening to playlist manager messages
		if (playlistManagerReceiver == null) {
			// Action strings here must match PlaylistManagerReceiver's comparisons; LOADED and
			// EXPANDED are what deliver a playlist after loadPlaylist or expandPlaylist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react; the manager's status reached while the activity was
		// stopped picks the step: EXPANDED starts a new expansion, SAVED reloads with the one-day
		// max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			
			// Continue with the playlist according to the manager's status
			PlaylistStatus status = Podcast34279_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
	 * Writes the list position and playlist state to preferences on every pause, so
	 * restoreListPosition has a value even if the process dies later.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save activity state
		saveListState();

		// Reset the config changing flag
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The order matters: the playlist is saved while still held, the player is unbound, the cache
	 * save is requested while audioCacheService is still set, and only then is the cache service
	 * unbound and nulled.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the manager is busy with it
		if (playlistExpandable && !Podcast34279_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel cache status task
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind from the player and clean up
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Release cache from the adapter
		PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheListing(null);
		}

		// Request to save the download cache
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbind from the cache and clean up
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarting = false;
			audioCacheService = null;
		}

		// Unregister receiver for listening to downloads
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Unregister receiver for listening to audio plays
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Unregister receiver for listening to ringtone sets
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister receiver for listening to playlist manager messages
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Ensure we don't hold onto previous views
		trackTitleView = null;
		seekBar = null;

		// Whenever we stopped we need to get rid of any refresh menu anim
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Stop any current task and release the reference
		if (currentTask != null) {
			// Cancelling before super.onDestroy stops the fetch, and the field is cleared so no
			// later code touches the old task.
			currentTask.cancel(true);
			currentTask = null;
		}
		
		// Ensure we don't hold onto the previous item
		pendingAudioItem = null;
		
		// Release audio service
		audioService = null;

		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this destruction is for a configuration change; onPause clears the flag
		// again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written only when a fetch is in progress; onCreate treats its presence as "reload the
		// playlist with max age 0".
		if (pendingAudioItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		// Save dialog state if dialog showing
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live scrollview only while the dialog is showing; otherwise
		// no value is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Save any track info if any
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Save the refresh action state and any status text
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
	 * Sends the manager an EXPAND request with an empty playlist set up like the resource-built
	 * one, the resource array ids and the JSON file name. The manager saves after expanding and
	 * reports through PLAYLIST_EXPANDED or ERROR, either of which stops the animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Podcast34279_PlaylistManager.class);
		
		// Give the manager an empty playlist with our settings to expand into
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast34279/podcast_playlist_14";
		builder.advanceMode = Playlist.AdvanceMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast34279_Episode";
		// The manager's static current playlist is the hand-off slot, so it is filled before
		// startService sends the request.
		Podcast34279_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast34279_track_files);
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast34279_track_titles);
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast34279_track_descriptions);
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast34279_track_types);
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast34279_playlist.json");
		intent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Show the refresh animation
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist and cache listing. It
	 * then restores the scroll position and runs pending autoplay under the same
	 * stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, 
					audioCacheService, R.layout.podcast_list_row_podcast34279));
		} else {
			PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheListing(audioCacheService);
				}
			}
		}

		restoreListPosition();

		// Start playback now if we're configured for it
		if (playlist != null && audioService != null) {
			// autoPlayTrack is cleared here whether or not playback started. autoPlayOnStart is
			// cleared only once both playlist and service exist, so whichever of this method and
			// onServiceConnected runs second with both present does the autoplay.
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);					
				}
				else if (audioService.isPaused() && !playingPlaylist) {
					playTrack(autoPlayTrack);					
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);					
				}
				else if (audioService.isPaused() && !playingPlaylist) {
					playTrack(0);					
				}
			}
			// And punt the setting
			autoPlayOnStart = false;
		}
	}

	/**
	 * Negative positions are ignored. The playlist travels to the Episode screen through the
	 * manager's static slot rather than the intent, and FLAG_ACTIVITY_CLEAR_TOP reuses an Episode
	 * instance already in the task; the launch goes through showInterstitial with an
	 * ActivityLauncher.
	 */
	@Override
	public final void onItemClick(int position) {
		// Invalid entry?
		if (position < 0) {
			return;
		}
		
		// Open the episode activity
		Intent intent = new Intent(this, Podcast34279_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast34279_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	// Starts playing a track in the active playlist
	private void playTrack(int trackIndex) {
		// Handle the selection
		if (playlist != null) {
			// The playlist index moves even when the service is not bound, so the playlist records
			// the choice before any playback starts.
			playlist.setCurrentIndex(trackIndex);
		}
		PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, not the playlist; without an adapter, an item or a
		// bound service, nothing is sent to the service.
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
			
			// Resume from the stored position
			if (audioCacheService != null) {
				// Resumes from progress stored in the cache; a negative value means none stored,
				// and then no SEEK_TO extra is added.
				int pos = audioCacheService.getProgress(item.uri);
				if (pos >= 0) {
					intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", pos);
				}
			}
			
			startService(intent);
			
			// Forces showStatusText to look up track_title again.
			trackTitleView = null;
			// With no bound service, the same play intent is also used to bind, so
			// playerConnection will hand over the playlist once connected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the service and to the playlist and persists it under REPEAT_MODE. The
	 * menu items pass null, so no toast appears; the repeat indicator passes text to confirm the
	 * new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// Write the last repeat mode setting to shared prefs
		SharedPreferences preferences = getSharedPreferences(
			"com.mivorio.dev711371.app835458.SoundBoardActivity",
			MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String value = repeatMode.name();
				editor.putString("REPEAT_MODE", value);
				// commit writes synchronously and returns whether it succeeded; the result is not
				// checked here.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One toast is reused, so rapid taps replace its text instead of queueing several
				// toasts.
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(message);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Gives the shuffle mode used when building or replacing playlists; the local starts as
	 * SEQUENTIAL, and that is the value returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			// Get it from the playlist if we have one
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			// Fallback to the last value used from service if no playlist
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * getPreferences is this activity's own private preferences file; listIndex defaults to 0, the
	 * top of the list.
	 */
	private void restoreListPosition() {
		// Get activity state
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			// Set list
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row. That is -1 when no row is fully visible, for example on
	 * an empty list, and is stored as 0. The playlist's state name and current index are saved
	 * with it when a playlist exists.
	 */
	private void saveListState() {
		// Record current list position
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
		
			// Get activity state
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Put data into shared preferences
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
		
					// Commit the edits!
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share stays only when showShareAction is set, and refresh only when needRefreshAction is
	 * set. Finding the refresh item is what lets a pending startRefreshAnimation request take
	 * effect.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Uses the base class's three-argument overload, passing the inflater and true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * "Goto current track" is visible only when the service holds this playlist and the playlist
	 * has a current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		// Always update the "goto current" item
		menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();				
				enable = isPlayingPlaylist && playlistIndex != -1;
				menuItem.setVisible(enable);
			}
			else {
				menuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each handled case sets handled; anything left false falls through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				Intent intent;
				String statusText = "";
				String msg;
				// Share text prefers the service's now-playing title and current uri, then the
				// playlist's current item via describeItem, then the app name. For example, a
				// title "Episode 5" gives listening_to formatted with "Episode 5", a space and the
				// item's uri.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
						statusText += msg;
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (statusText.length() > 0) {
							statusText += " ";
						}
						statusText += audioItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						statusText += describeItem(audioItem);
					}
				}
				// With nothing collected, the text falls back to listening_to formatted with the
				// app name found from defaultColor.
				if (statusText.length() == 0) {
					msg = ActivityIntents.getAppName(this, defaultColor);
					statusText = getString(R.string.listening_to, msg);
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
				startActivity(intent);
				
				handled = true;
				break;
			// Repeat items count as handled only when a playlist exists; otherwise the base class
			// sees them.
			case R.id.repeat_mode_off:
				// Set the repeat mode
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// Set the repeat mode
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				// Set the repeat mode
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// handled stays false for both shuffle items, so they fall through to the base class.
			case R.id.shuffle_mode_on:
				// The shuffle mode is not applied here
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle mode is not applied here
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			// The break inside the if leaves the switch once the Episode screen starts; every
			// other path shows the no_current_track toast.
			case R.id.goto_current_track:
				// If playing the playlist, then open the current episode
				boolean isPlaying = false;
				int playlistIndex = -1;
				if (playlist != null && audioService != null) {
					isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					playlistIndex = playlist.getCurrentIndex();
					if (isPlaying && playlistIndex != -1) {
						Intent startIntent = new Intent(this, Podcast34279_Episode.class);
						startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startIntent.putExtra("TRACK_INDEX", playlistIndex);
						Podcast34279_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(startIntent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved first, so it survives if no manager broadcast ever comes
			// back.
			case R.id.refresh:
				// Save this in case we don't get any response which would
				// otherwise leave us in a dead list
				saveListState();
				
				// Build and set the new playlist
				expandPlaylist();
				
				// Track Refresh
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast34279");

				handled = true;
				break;
			case R.id.stop:
				// Stop playing
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.preferences:
				Intent listIntent = new Intent(this, PodcastPreferences.class);
				startActivity(listIntent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}	

	/**
	 * True only when both the service and a playlist exist and the service holds this playlist
	 * according to isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry uses its group id as the action and the row position as its item id, which
	 * onContextItemSelected decodes. Remote rows that are not local and not cached get download
	 * and stream entries; other rows get play, pause and stop entries based on playlist.state.
	 * Both sets need the cache service to be bound.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Set the title to the item title
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// Handle disposition according to the item type
				if (audioItem != null && audioItem.isRemote() &&
					!audioItem.isLocal() && !audioCacheService.hasEntry(audioItem.uri)) {
					if (downloadsEnabled) {
						// Offer options for a downloadable track if it isn't busy or downloaded
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
							// Download is not offered while the item is queued, downloading,
							// downloaded or playing; "download and play" is also hidden while it
							// is streaming.
							canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						}
						if (canDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					
					// Cancel option if downloading
					boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(audioItem.uri)
						== CacheItem.CacheState.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
			
					// Stream only if not streaming, downloading, downloaded or playing
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
						// Stream is not offered while the item is streaming, downloading,
						// downloaded or playing.
						canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					
					// isValid requires that the service plays this playlist and that this row is
					// its current index.
					boolean isSelected = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isValid = isSelected && playlist.isCurrentIndex(position);
					if (isValid && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isValid && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else {
						// Rows that are not current offer rewind only when the cache holds a
						// stored position above 0.
						if (audioCacheService.getProgress(audioItem.uri) > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else {
					// Play/pause/stop options based on the playlist's playback state
					boolean isSelected = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isValid = isSelected && playlist.isCurrentIndex(position);
					AudioService.PlaybackState playbackState = playlist.state;
					
					// Use play if not playing the current track
					if (!isValid || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isValid) {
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
					}
					else {
						if (audioCacheService.getProgress(audioItem.uri) > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					
					// Add delete option
					if (audioItem != null && audioCacheService.hasEntry(audioItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Add share option
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in `onCreateItemContextMenu`.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Groups 1, 2 and 3 are ringtone, notification and alarm. Without write-settings
				// access, the system settings screen is opened first, and onActivityResult picks
				// up the same pending request afterwards.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSetRingtone(1, index);
						}
						else {
							requestWriteSettings(1, index);
						}
					}
					return true;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSetRingtone(2, index);
						}
						else {
							requestWriteSettings(2, index);
						}
					}
					return true;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSetRingtone(3, index);
						}
						else {
							requestWriteSettings(3, index);
						}
					}
					return true;
				// Each case returns true even when nothing happened, so the base class never sees
				// these groups.
				case 4:
					// Share the track
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String statusText = "";
								statusText = describeItem(audioItem);
								if (statusText.length() == 0) {
									String msg = ActivityIntents.getAppName(this, defaultColor);
									statusText = getString(R.string.listening_to, msg);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				// Stores the item and shows progress dialog 3; the fetch itself starts in
				// onPrepareDialog when that dialog is prepared.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingAudioItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				// Download-and-play applies only to remote items that are not live streams. The
				// PendingIntent gets a fresh request code from RequestCodes.next, so each download
				// carries its own play intent. Without a bound cache service, the same request is
				// sent as a DOWNLOAD intent.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() &&
							!audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent contentIntent = Podcast34279.buildPlayPendingIntent(this, playlist, index, 
								audioItem.title, requestCode);
							if (contentIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, contentIntent);
								}
								else {
									Intent startIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									startIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
									startIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
									startIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", contentIntent);
									startService(startIntent);
								}
								
								// Track Play
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast34279");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				// Plain download uses the same remote, non-live check; with no bound service, the
				// request goes out as a DOWNLOAD intent with AUTOPLAY false.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() &&
							!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false);
							}
							else {
								Intent startIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					return true;
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					return true;
				case 14:
					// Play (stream)
					playTrack(index);
				
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast34279");
					return true;
				case 15:
					// Play
					playTrack(index);
				
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast34279");
					return true;
				// Pause and stop act only on the row that is current in the playlist the service
				// holds; other rows are ignored.
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaying && playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaying && playlist.isCurrentIndex(index)) {
							// Stop the service
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				// A current row is seeked to 0 and its stored progress is reset; other rows only
				// have stored progress reset. The list is refreshed only if something changed, so
				// progress indicators redraw.
				case 18:
					// Rewind
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaying && playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(index), 0);
							}
							rewound = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				// Deletion goes through the bound cache service when available, otherwise through
				// a DELETE intent carrying the uri.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent startIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", audioItem.uri);
								startService(startIntent);
							}
						}
					}
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	// Build and return a play pending intent
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
		int index, String title, int requestCode) {
		// With flags 0, an existing PendingIntent for an equal intent and the same request code is
		// returned unchanged, so callers must pass distinct request codes to keep separate play
		// intents.
		return PendingIntent.getService(context, requestCode,  
			buildPlayIntent(context, playlist, index, title), 0);
	}

	// Get an intent for playing a given index of a given playlist
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index,
		String title) {
		// The play intent carries the track index, player type 2, the playlist id, the manager's
		// action prefix and an optional title. It also carries a PendingIntent that loads the
		// saved JSON playlist, so the service can request a reload when ids match.
		Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, context,
			AudioService.class);
		intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
		
		// AudioService will update the playlist with this if the ids match
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast34279_PlaylistManager.getActionPrefix());
		// Null and empty titles are left out, so the extra is absent rather than blank.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", title);
		}
		Intent restartIntent = Podcast34279_PlaylistManager.createLoadIntent(context, "Podcast34279_playlist.json");
		PendingIntent contentIntent = PendingIntent.getService(context, RequestCodes.next(), 
			restartIntent, 0);
		intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT", contentIntent);

		return intent;
	}

	// Set ringtone, asking for the storage permission first if needed
	private void requestSetRingtone(int type, int index) {
		// The pending values are stored first because both the rationale dialog and the permission
		// result come back later. The permission request code is the type (1 to 3), so
		// onRequestPermissionsResult can tell which sound to set.
		pendingRingtoneType = type; 
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String msg = getString(R.string.file_save_permission_request);
				// The explanation dialog's OK asks for the permission; Cancel or dismissal clears
				// the pending request.
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Podcast34279.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							    pendingRingtoneType = -1;
							    pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					    pendingRingtoneType = -1;
					    pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
				//
				// Permission request is async and result is returned in onRequestPermissionsResult below
				//
			}
		}
		else {
			// Permission already granted so proceed with operation now
			switch (type) {
				// Menu types map to RingtoneManager constants: 1 to TYPE_RINGTONE (1), 2 to
				// TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4).
				case 1:
					setRingtone(pendingTrackIndex, 1);
					break;
				case 2:
					setRingtone(pendingTrackIndex, 2);
					break;
				case 3:
					setRingtone(pendingTrackIndex, 4);
					break;
			}
		    pendingRingtoneType = -1;
		    pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * without a button runs the cancel listener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener positiveButtonClickListener,
		DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder = 
			new AlertDialog.Builder(this); 
		AlertDialog alert = alertBuilder
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, positiveButtonClickListener)
			.setNegativeButton(android.R.string.cancel, positiveButtonClickListener)
			.setOnCancelListener(cancelListener)
			.create();
		alert.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types from requestSetRingtone, with 3 mapped to
		// the alarm value 4. An empty or denied result sets nothing.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, do the ringtone save
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, do the ringtone save
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, do the ringtone save
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	    // The pending request is cleared after any result, including codes passed to the base
	    // class.
	    pendingRingtoneType = -1;
	    pendingTrackIndex = -1;
	}
	
	/**
	 * The write-settings screen is opened for this package with request code 50, the code
	 * onActivityResult checks.
	 */
	private void requestWriteSettings(int type, int index) {
		// Can't write, so ask for the permission
		pendingRingtoneType = type; 
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request the permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					    pendingRingtoneType = -1;
					    pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			    pendingRingtoneType = -1;
			    pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		int sdkVersion = Build.VERSION.SDK_INT;
		// Before API 23 (M), writing system settings is granted at install time, so the method
		// returns true there.
		if (sdkVersion >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;		
	}
	
	/**
	 * Fetch callbacks may call this from a worker thread. The task references are cleared at once,
	 * and the UI work is posted: close progress dialog 3, fill the info fields, then open dialog
	 * 2.
	 */
	private void loadTrackInfo(final AudioItem audioItem,
		final DownloadResult downloadResult, final TrackInfo tags) {
		// Need to remove the task reference
		currentTask = null;
		pendingAudioItem = null;

		// Show the result on the ui thread
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Close the progress dialog
					removeDialog(3);
	
					// A null result, or the value from DownloadResult.empty() (compared with ==),
					// shows only the item title and an empty stream section.
					if (downloadResult == null || downloadResult == DownloadResult.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else {
						// If have description (song title etc.) then use it as
						// part of the displayed title
						String desc = downloadResult.getSongTitle();
						String sep = System.getProperty("line.separator");
						// For title "Show" and song "Track" the result is "Show", two line
						// separators, then "Track", so a blank line separates them.
						if (desc.length() > 0) {
							trackInfoTitle = audioItem.title + sep;
							trackInfoTitle += sep + desc;
						}
						else {
							trackInfoTitle = audioItem.title;
						}
				
						// Fill in the stream status
						trackInfoShoutcast = "";
						// A non-zero serverStatus reads as online, and 0 as offline; the listener
						// counts and bitrate are then added on separate lines.
						trackInfoShoutcast += getString(downloadResult.serverStatus != 0 
							? R.string.metadata_status_online 
							: R.string.metadata_status_offline) + sep;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
							downloadResult.currentListeners, downloadResult.uniqueListeners)
							+ sep;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
							downloadResult.peakListeners) + sep;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
							downloadResult.maxListeners) + sep;
						trackInfoShoutcast += getString(R.string.metadata_bitrate,
							downloadResult.bitrate);
					}
					
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = audioItem.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml; null input gives false.
	 * onPrepareDialog uses it to skip the metadata download for a uri equal to lastBadHtml.
	 */
	private boolean differsFromLastBadHtml(String html) {
		boolean differs = false;
		if (html != null && !html.equals(lastBadHtml)) {
			differs = true;
		}
		return differs;
	}
	
	/**
	 * Id 2 is the track-info dialog and id 3 the progress dialog; both are managed dialogs, so
	 * onPrepareDialog runs before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				// Instantiate an AlertDialog.Builder with its constructor
				AlertDialog.Builder builder = 
					new AlertDialog.Builder(this);

				// Chain together various setter methods to set the dialog 
				// characteristics
				dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog
					.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and drops the managed dialog, so it is built anew
				// next time instead of being restored.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Stop the current download task and release the reference
							if (currentTask != null) {
								currentTask.cancel(true);
								currentTask = null;
								pendingAudioItem = null;
								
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

	/**
	 * Case 2 fills the info view from the fields and hides each section that is empty. Case 3
	 * starts the fetch, so showing dialog 3 is what sets off loading.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		View headingView;
		View lineView;
		TextView textView;

		switch(id) {
			case 2:
				// Show the current track info
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
								textView.setText(getString(R.string.track_has_no_title));
							}
							else {
								textView.setText(trackInfoTitle);
							}
						}
						
						headingView = trackInfoView.findViewById(R.id.artist_heading);
						lineView = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);						
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);	
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);						
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);	
							}
						}
									
						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);						
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);	
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);						
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);	
							}
						}
									
						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);						
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);	
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);						
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);	
							}
						}
						
						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);						
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);	
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);						
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);	
							}
						}
						
						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);						
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);	
								// The restore is posted so it runs after layout, when the
								// scrollview knows its content height.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);						
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);	
							}
						}
					}
				}
				break;
			case 3:
				// Live streams get a metadata download, unless the uri equals lastBadHtml, in
				// which case an empty result is shown at once. Assets are read through an
				// AssetInfoTask on a file descriptor, and everything else through a RemoteInfoTask
				// on the uri.
				if (pendingAudioItem != null) {
					final AudioItem audioItem = pendingAudioItem;
					  
					if (audioItem.type.isLiveStream()) {
						// Live streams get their info from the stream's metadata
						if (differsFromLastBadHtml(audioItem.uri)) {
							// Retain a reference to the item in case the activity is
							// destroyed while we're downloading.  
							pendingAudioItem = audioItem;
		
							// Do the task on a thread
							DownloadCallbacks.DownloadListener callHandler =
								new DownloadCallbacks.DownloadListener() {
									@Override
									public void onMetadata(DownloadResult downloadResult) {
										loadTrackInfo(audioItem, downloadResult, null);
									}
		
									@Override
									public void onError(String url, int code) {
									}
								};
							DownloadCallbacks streamInfoTask = new DownloadCallbacks(callHandler);
							currentTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						}
						else {
							loadTrackInfo(audioItem, DownloadResult.empty(), null);
						}
					}
					else {
						// Retain a reference to the item in case the activity is
						// destroyed while we're downloading
						pendingAudioItem = audioItem;
						TrackInfoCallback callHandler =
							new TrackInfoCallback() {
								@Override
								public void onTrackInfo(TrackInfo trackInfo) {
									loadTrackInfo(audioItem, DownloadResult.empty(), trackInfo);
								}
			
								public void onCancelled() {
								}
							};
							
						// See if the item is an asset or external media
						if (audioItem.isAsset()) {
						    // If its an asset we'll need an asset file descriptor
							AssetInfoTask assetInfoTask = new AssetInfoTask(callHandler);
							currentTask = assetInfoTask;
	
							AssetFileDescriptor afd;
							try {
								// Assets are located under the playlist folder if one is set
								String folder = playlist.folder;
								// With folder "pods" and uri "ep1.mp3" the path is "pods/ep1.mp3";
								// a null or empty folder uses the uri alone.
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + audioItem.uri
									: audioItem.uri;
								afd = getAssets().openFd(path);
								assetInfoTask.execute(afd);
							} catch (IOException error) {
								error.printStackTrace();
								
								// Need to remove the task reference
								currentTask = null;
								pendingAudioItem = null;
		
								// Tell the ui we got an error
								if (handler != null) {
									// If the asset cannot be opened, dialog 2 still opens, with
									// the item description and empty artist, album, year and
									// stream fields.
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Close the progress dialog and show what we have
											removeDialog(3);
											
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callHandler);
							currentTask = remoteInfoTask;
	
							remoteInfoTask.execute(audioItem.uri);
						}	
					}
				}
				else {
					// The dismissal is posted so it runs after the dialog being prepared has been
					// shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Nothing to show so close the progress dialog
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the write-settings screen. The pending request is retried through
		// requestSetRingtone, which may still ask for the storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
			    pendingRingtoneType = -1;
			    pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private boolean hasCellular() {
		TelephonyManager networkManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when no TelephonyManager is available or the phone type is not NONE; a device
		// without a phone radio gives false.
		return networkManager == null || networkManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Set the given ringtone type to the given track index in the playlist
	private void setRingtone(int index, int type) {
		// Ringtone types: RingtoneManager.TYPE_RINGTONE 1,
		// RingtoneManager.TYPE_NOTIFICATION 2, RingtoneManager.TYPE_ALARM 4
		AudioItem audioItem = null;
		// The checks run in order: storage mounted, playlist present, item at a valid index, not a
		// live stream, and, for ringtones only, a phone radio. Each failure shows a toast. Note
		// that the parameter order here is (index, type).
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// The service gets the item, the playlist folder and the
							// RingtoneManager type; its result comes back through
							// SetRingtoneReceiver.
							Intent setRingtoneIntent = new Intent(Podcast34279.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM",
								audioItem);
							setRingtoneIntent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE",
								type);
							startService(setRingtoneIntent);
						}
					}
					else {
						String typeName = ringtoneTypeName(type);
						String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = ringtoneTypeName(type);
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the RingtoneManager values 1, 2 and 4, which are what the callers pass; any
	 * other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		String msg;
		switch (type) {
			case 1:
				msg = getString(R.string.ringtone);
				break;
			case 2:
				msg = getString(R.string.notification_sound);
				break;
			case 4:
				msg = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return msg;
	}
	
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so read-only media and any other state give false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	 
			// Ignore messages if the playlist is not the playing one
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
				intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar and the current time
				if (seekBar != null) {
					// The position is treated as milliseconds, since it goes through
					// TimeFormatter.formatMillis; a missing extra gives 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String duration = TimeFormatter.formatMillis(seekPosition);
						currentTimeView.setText(duration);
					}
				}
			}
			else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do for metadata changes
			}
			else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for track changes
			}
			else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
				if (msg != null) {
					// Error text goes to the track title view through showStatusText, which also
					// keeps it for the saved bundle.
					showStatusText(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Unlike AudioServiceReceiver, these broadcasts are not filtered by playlist; any
			// status change redraws every row.
			if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Update the UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) || 
				"com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Get the URI from the broadcasted intent
				String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
				// Get the URI from the broadcasted intent
				String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(uri);
					// The toast appears only when the deleted uri belongs to this playlist.
					if (index != -1) {
						String msg = getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast34279.this, msg, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
				// Only the two cache files this screen loads trigger a new status pass and a
				// redraw.
				if (filename != null && (filename.equals("audio_cache.dat") ||
					filename.equals("Podcast34279_cache.dat"))) {
					// Refresh the cache status of the tracks
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null) {
						cacheStatusTask.execute();
					}
					
					// Update the ui
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do when a download is cancelled
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast34279.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Both results are received here without any change to the screen.
			if ("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	// Syncs a newly loaded playlist with the playlist held by the audio service
	private void updateServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist does not match this.playlist, which callers have already set
		// to newPlaylist, and is a different playlist, the method returns and the service is left
		// alone. For the same playlist, the current item is located in newPlaylist: by the
		// service's index if that item equals the service's current item, else by item, then by
		// uri. Example: index 3 holds item X, but the service is playing Y, found at 5 in
		// newPlaylist, so 5 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before matches, since this code sets up the comparison first.
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), 
						audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// And update the current playback status
				newPlaylist.state = audioService.getState();
			}
			
			// Set the playlist in the audio service to our new playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's current playlist, sync it to the service and
	 * refresh the list; LOADED also saves it. NOT_LOADED starts an expansion, and EXPANDED or
	 * ERROR_EXPANDING ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the old one; it
				// is also true when the service has no playlist.
				boolean isPlayingThisPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// Replace the playlist 
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast34279_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat is forced OFF and shuffle is taken from getShuffleMode, whatever the
					// loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					updateServicePlaylist(playlist);
			
					refreshAdapter();
					
					// Save the new playlist 
					savePlaylist();

					// And set to play if already playing something
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} 
			else if ("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Build new resources-only list
				expandPlaylist();
			}
			else if ("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// Replace the playlist 
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast34279_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					updateServicePlaylist(playlist);
			
					refreshAdapter();
					
					// And set to play if already playing something
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
			
					supportInvalidateOptionsMenu();
				}

				// Get rid of the refresh action animation
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing doing 
			}
			else if ("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status must name a PlaylistStatus constant, because valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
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

	// A task to update the adapter with file cache content available flags
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs on a worker thread and checks isCancelled on each index. For each item known to the
		 * cache, cached flags are cleared when the file is missing, and DOWNLOADED entries are
		 * flagged or reset to NONE. Queued items are downloaded when auto-download is on, and
		 * stale PLAYING or STREAMING states become STOPPED. The item the service is playing then
		 * gets STREAMING, PLAYING or PAUSED, and the result says whether anything changed.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Iterate through playlist to determine status for each track.
			boolean changed = false;
			// This runs on a worker thread and reads the activity's `playlist` field directly.
			// The cache service is copied once here, because `onStop` nulls the field after
			// cancelling this task.
			final AudioCacheService audioCacheService = Podcast34279.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean keepDownloaded = CacheSettings.keepDownloads();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				AudioItem item;
				if (audioService != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, the comparison item is
					// AudioItem.empty(), so no row counts as the playing one.
					AudioItem currentItem = isPlayingPlaylist ? 
						audioService.getCurrentItem() : AudioItem.empty();
					
					int count = playlist.size();
					CacheItem playlistCacheItem;
					for (int index = 0; index < count && !isCancelled(); ++index) {
						item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(currentItem);
							if (audioCacheService.containsItem(uri)) {
								// Get the service status
								playlistCacheItem = audioCacheService.getItem(uri);
		
								// Make sure downloaded items are flagged if their file exists, and
								// clear the flag or status if their data is missing
								if (playlistCacheItem.cached) {
									// fileExists is false whenever keepDownloads is off, so with
									// that setting off every cached flag in the playlist is
									// cleared on each pass.
									boolean fileExists = keepDownloaded && 
										audioCacheService != null &&
										playlistCacheItem.fileName != null &&
										playlistCacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(
										playlistCacheItem.fileName)).exists();
									if (!fileExists) {
										// Clear the flag
										audioCacheService.setEntryFlag(uri, false);
										
										// Signal a change
										changed = true;
									}
								}
								else if (playlistCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepDownloaded && 
										audioCacheService != null &&
										playlistCacheItem.fileName != null &&
										playlistCacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(
										playlistCacheItem.fileName)).exists();
									if (fileExists) {
										// Make sure flag is set
										audioCacheService.setEntryFlag(uri, true);
									}
									else {
										// Ensure service status
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
	
									// Signal a change
									changed = true;
								}
		
								// Queued items are downloaded only when auto-download is on and
								// the item is remote and not a live stream.
								if (autoDownload && playlistCacheItem.state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri, false);
									}
								}
								else if (playlistCacheItem.state == CacheItem.CacheState.PLAYING || 
									playlistCacheItem.state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING status on a row the service is not
									// playing is set to STOPPED.
									if (!isPlayingPlaylist || !isPlayingItem) {
										// Ensure service status is "stopped"
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										
										// Signal a change
										changed = true;
									}
								}
							}
							
							// Now after we checked item cache status do play state if playing it
							if (isPlayingPlaylist && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused()) {
									// If its paused then use "paused"
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the download flags are checked
					int count = playlist.size();

					CacheItem cacheItem;
					for (int index = 0; index < count && !isCancelled(); ++index) {
						item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.containsItem(uri)) {
								// Get the service status
								cacheItem = audioCacheService.getItem(uri);
			
								// Make sure downloaded items are flagged if their file exists, and
								// clear the flag or status if their data is missing
								if (cacheItem.cached) {
									boolean fileExists = keepDownloaded && 
										audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && 
										new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									// Without the audio service, a cached entry whose file is
									// present needs nothing more, so the loop moves to the next
									// item.
									if (fileExists) {
										// Valid so no further processing
										continue;
									}
									audioCacheService.setEntryFlag(uri, false);
									
									// Signal a change
									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepDownloaded && 
										audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && 
										new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										// Make sure flag is set
										audioCacheService.setEntryFlag(uri, true);
									}
									else {
										// Ensure service status
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
			
									// Signal a change
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread; the rows are redrawn only when the pass changed something and
			// was not cancelled.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void startRefreshAnimation() {
		// Without the menu item the request is recorded, and onCreateOptionsMenu starts the
		// animation once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag also drops a request recorded before the menu existed.
		startProgressWhenReady = false;
	}

	/**
	 * The argument is sent as MAX_AGE_MILLISECS; the outcome comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long minAge) {
		Intent startIntent = new Intent("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.action.LOAD", null, 
			this, Podcast34279_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast34279_playlist.json");
		startIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
		startService(startIntent);
	}
	
	private void savePlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager.action.SAVE", null, 
			this, Podcast34279_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast34279_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE request is
		// sent, as in expandPlaylist.
		Podcast34279_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}	

	/**
	 * Builds "title (album, artist, date) uri", leaving out empty parts and the brackets when all
	 * three are empty, and wraps the result in listening_to. For example, title "Ep 1" with only a
	 * date gives "Ep 1 (date) uri". Without a title the uri is used alone.
	 */
	private String describeItem(AudioItem audioItem) {
		String desc = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// The date string goes through DateParser.parse and is shown as an
							// abbreviated date without the time.
							title += ", " + 
								DateUtils.formatDateTime(
								this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasDate) {
							title += ", " + 
								DateUtils.formatDateTime(
								this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasDate) {
						title += DateUtils.formatDateTime(
							this, DateParser.parse(date).getTime(),
							DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					
					title += ")";
				}
				
				desc = title;
				if (desc.length() > 0) {
					desc += " ";
				}
				desc += audioItem.uri;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					desc = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, desc);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play sends the playlist's current index, or 0 without a playlist, after handing the
			// playlist to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast34279");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go through the service when it plays this playlist; otherwise
				// only the local playlist index moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle mode is not applied here
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle to the next repeat mode
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void showStatusText(String shortString) {
		// Keeping the text lets onSaveInstanceState store it and onCreate show it again after
		// recreation.
		this.statusText = shortString;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(shortString);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(final int elemColor, final int vibrantColor) {
		// Remember the toolbar color
		if (elemColor != -1) {
			this.toolbarColor = elemColor;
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
}
