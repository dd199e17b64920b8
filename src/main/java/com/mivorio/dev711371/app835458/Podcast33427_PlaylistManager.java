/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, while
 * CANCEL is acted on at once on the main thread in onStartCommand. LOAD reads a saved playlist
 * through a PlaylistStore and keeps it only if recent enough. EXPAND rebuilds the current playlist
 * from string-array resources with a PlaylistBuilder and can save the result, and SAVE writes the
 * current playlist. The playlist sits in a static field shared with other classes. Each step
 * records a PlaylistStatus in memory and in preferences before it sends the broadcast that reports
 * it.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the Podcast33427 playlist on the IntentService worker thread, as its
 * sibling managers do, and reports by local broadcast. The status is kept in shared preferences.
 */
public class Podcast33427_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and other classes reach it through setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcast;
	/**
	 * These four are volatile because the worker thread writes them while the main thread reads
	 * them in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Per instance, so a new instance created after stopSelf starts with it false again.
	 */
	private volatile boolean cancelled;

	public Podcast33427_PlaylistManager() {
		super("Podcast33427_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel acts here at once on the running job instead of waiting in the queue; the
		// intent is still passed to super and queued, where onHandleIntent matches no action.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// Stopping leads to onDestroy, which cancels any store or builder still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default age limit is 86400000 ms, one day; createLoadIntent passes 0, which
			// turns the age check off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadFromFile sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
			// playlist only for FRESH.
			Playlist playlist = loadFromFile(filename, maxAgeMillis);
			// Checked after the load, so a playlist that came back is still dropped if a cancel
			// arrived meanwhile.
			if (cancelled || (store != null && store.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				currentPlaylist = playlist;
				Intent loaded = newBroadcast(BROADCAST_PLAYLIST_LOADED);
				loaded.putExtra(EXTRA_FILENAME, filename);
				loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcast.sendBroadcast(loaded);
			} else {
				// Carries the status loadFromFile set, such as STALE or NOT_FOUND.
				Intent notLoaded = newBroadcast(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoaded.putExtra(EXTRA_STATUS, status.name());
				notLoaded.putExtra(EXTRA_FILENAME, filename);
				localBroadcast.sendBroadcast(notLoaded);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once; the rest of the branch works on this copy even if the static field
			// changes meanwhile.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A cancel that came before this job started stops it before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Worked cases: filename "" gives false; filename null with SAVE_AFTER true gives
			// true, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Resources res = getResources();
			// Stored in the field before the long build so that onStartCommand and onDestroy can
			// cancel it; it keeps the id and title of the playlist being expanded.
			builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			// Each extra holds a string-array resource id, and the four arrays go to addTracks as
			// files, titles, descriptions and track types.
			Playlist expandedPlaylist = builder.addTracks(
					res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
					res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
					res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
					res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
			// Cancellation is tested before the result, so a builder cancelled midway reports
			// CANCELLED_EXPANDING whatever build returned.
			if (builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService learns of the new playlist before the static field is replaced and
				// before receivers get EXPANDED.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				currentPlaylist = expandedPlaylist;
				Intent expanded = newBroadcast(BROADCAST_PLAYLIST_EXPANDED);
				expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				localBroadcast.sendBroadcast(expanded);
				// The save runs in the same worker call, so its SAVED or ERROR_SAVING broadcast
				// follows EXPANDED.
				if (saveAfter) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist.id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static playlist holds when this job runs.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	private Playlist loadFromFile(String filename, long maxAgeMillis) {
		// A new store for each load, kept in the field so that a cancel can mark it.
		store = new Playlist.PlaylistStore();
		try {
			// Taken before the read, so the time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			store.load(this, filename);
			if (!store.isCancelled() && !store.hasFailed()) {
				long age = now - store.timestamp;
				// Example with the default limit 86400000: a copy stamped 90000000 ms before now
				// is over the limit, so STALE and null. A timestamp later than now gives a
				// negative age, also STALE. A limit of 0 or less skips the test.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					Playlist playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} else if (store.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a later onDestroy sees this save's store.
		store = new Playlist.PlaylistStore(playlist);
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent saved = newBroadcast(BROADCAST_PLAYLIST_SAVED);
			saved.putExtra(EXTRA_FILENAME, filename);
			localBroadcast.sendBroadcast(saved);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Set before any broadcast that carries the status. commit() so getStatus sees it at once. */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the STATUS extra of this instance's broadcasts; the preference is what
		// the static getStatus reads from other components.
		this.status = status;
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_STATUS_KEY, status.name()).commit();
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Receivers' IntentFilters must list CATEGORY_DEFAULT, since an intent matches a filter
		// only if the filter has every category the intent carries.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either being absent; the status extra is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// UNKNOWN until a status has been stored; valueOf throws on a stored name that is not one
		// of the constants.
		return PlaylistStatus.valueOf(settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * These helpers re-read the preference on each call, so they reflect the status last committed
	 * by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** A LOAD of filename whatever the saved copy's age (MAX_AGE 0). */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast33427_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** The prefix of this manager's action and broadcast names. */
	public static String getActionPrefix() {
		return PREFIX;
	}

	private static final String PREFIX = "com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREFS_NAME = "com.mivorio.dev711371.app835458.Podcast33427.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
}
