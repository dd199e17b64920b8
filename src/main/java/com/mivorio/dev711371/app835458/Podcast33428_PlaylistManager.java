/*
 * Background IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, or saves it, handling one intent at a time on its worker thread. Each
 * step writes a PlaylistStatus to the volatile status field and to private SharedPreferences,
 * which the static getStatus helpers read. Results go out as local broadcasts carrying filename,
 * playlist id or status name. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE then read. CANCEL is caught in onStartCommand on the main thread, setting
 * flags the worker checks.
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

public class Podcast33428_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; written by broadcastLoaded, broadcastExpanded
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcast;
	/**
	 * These four are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a CANCEL intent and never reset in this class.
	 */
	private volatile boolean cancelled;
	
	public Podcast33428_PlaylistManager() {
		super("Podcast33428_PlaylistManager");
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
			// The default of 86400000 ms is 24 hours; createLoadIntent passes 0 instead, which
			// turns off the staleness check in loadFromFile.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename fails at once, before any store is created.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadFromFile(filename, maxAgeMillis);
			// Any of the three cancel signals wins over the load result, replacing whatever status
			// loadFromFile set with CANCELLED_LOADING.
			if (cancelled || 
				(store != null && store.isCancelled()) || 
				(builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					// A null playlist here follows STALE, NOT_FOUND or ERROR_LOADING.
					broadcastNotLoaded(filename);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a prior LOAD or setCurrentPlaylist; with no current playlist it ends as
			// ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String rawPlaylistId = playlist.id;
			// The four ids name string-array resources whose arrays are passed together to
			// addTracks; absent extras default to 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty filename; a null filename passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			
			// Only a cancel that arrived before this point is seen here; a later one reaches
			// builder.cancel() and is caught by the isCancelled check after building.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = this.getResources();
				if (res != null) {
					// Kept in the field so onStartCommand and onDestroy can cancel it while
					// addTracks runs.
					builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (builder != null) {
	                    String[] files = res.getStringArray(filesResId);
	                    String[] titles = res.getStringArray(titlesResId);
	                    String[] descriptions = res.getStringArray(descriptionsResId);
	                    String[] trackTypes = res.getStringArray(trackTypesResId);
						// Metadata comes from the source playlist; only the track list comes from
						// resources.
						builder.title = playlist.title;
						builder.author = playlist.author;
						builder.description = playlist.description;
						builder.imageUrl = playlist.imageUrl;
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancelled build is reported as CANCELLED_EXPANDING even if build() returned a
			// playlist.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rawPlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then currentPlaylist is replaced and receivers
				// notified, and only then is it saved, so SAVED follows EXPANDED.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastExpanded(expandedPlaylist);
				if (saveAfter) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, rawPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
			// ends as ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService queues intents for onHandleIntent, so CANCEL is acted on here, before
			// it waits behind the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf leads to onDestroy, which also marks a still-running store or builder
				// as cancelled.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the store is left alone so a save in progress is not marked cancelled; a
		// pending or running builder is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if ((store != null) &&
				(store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if (builder != null &&
			(builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadFromFile(String filePath, long maxAgeMillis) {
		store = new Playlist.PlaylistStore();
		Playlist ret = null;

		if (store != null) {
			try {
				// now is taken before load, so time spent reading the file does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				store.load(this, filePath);
				if (!store.isCancelled() && !store.hasFailed()) {
					// check for stale playlist
					long age = now - store.timestamp;
					// maxAgeMillis of 0 or less disables the check, and a future timestamp
					// (negative age) counts as stale. Example: max age 86400000 and an age of
					// 90000000 ms gives STALE and returns null.
					if (maxAgeMillis > 0 &&
						(age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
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
		}

		return ret;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||
			(filename == null) ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the store field; onDestroy's SAVING check is what keeps this store from being
		// marked cancelled.
		store = new Playlist.PlaylistStore(playlist);
		if (store != null) {
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS_KEY, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				ret = PlaylistStatus.valueOf(settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast33428_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means files loaded through this intent are never rejected as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// currentPlaylist is updated before the broadcast is sent, so receivers can read it
		// through getCurrentPlaylist.
		currentPlaylist = playlist;
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		localBroadcast.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcast.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;
		
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		localBroadcast.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcast.sendBroadcast(intent);
	}
	
	/**
	 * The status name is always included; filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcast.sendBroadcast(intent);
	}
	
	/**
	 * Matches the ACTION_ and BROADCAST_ strings below; the EXTRA_ keys use a different prefix
	 * that lacks Podcast33428.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = 
	  "com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
		"com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
		"com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
		"com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
		"com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = 
		"com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = 
		"com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The only public extra key, read as a long by the LOAD branch.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file holding the STATUS key written by setStatus and read by getStatus.
	 */
	private static final String PREFS_NAME = 
		"com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
}
