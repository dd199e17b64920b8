/*
 * Loads a saved playlist from a file, rebuilds (expands) the current playlist from four
 * string-array resources, and saves a playlist to a file, each in response to an intent. The
 * static currentPlaylist is the shared state: EXPAND and SAVE read it, and a successful load or
 * expand replaces it just before its broadcast goes out, so EXPAND and SAVE depend on an earlier
 * load or setCurrentPlaylist. Each outcome is reported as a local broadcast. ACTION_CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the store and builder the worker
 * is using.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step's status
 * is also written to SharedPreferences, so other components can call getStatus without binding to
 * this service.
 */
public class Audio471983_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the value setStatus stores in SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL and checked by the worker during LOAD and EXPAND;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance; it is replaced only by
	 * setCurrentPlaylist and by the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The store and builder of the job in progress are kept here so the main thread can cancel
	 * them from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;

	static final String PREFS_NAME = "com.mivorio.dev711371.app835458.Audio471983.PlaylistManager";
	public static String getActionPrefix() {
		return "com.mivorio.dev711371.app835458.Audio471983.PlaylistManager.";
	}
	public static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_STATUS = 
			"com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read only by LOAD. It defaults to one day, and a value of zero or below turns off the
	 * staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String STATUS_KEY = "STATUS";
	
	public Audio471983_PlaylistManager() {
		super("Audio471983_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load store is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
			}
		}
		// The builder is cancelled whatever the status is.
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread because the worker may be busy with an
			// earlier intent. super still queues this intent, and onHandleIntent then does nothing
			// with it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Get the action parameters
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING, and no load is tried.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation wins over any result, so a playlist read just before a cancel is
				// not broadcast as loaded.
				if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					// Reached for stale, missing or failed files; the broadcast carries the status
					// that loadPlaylist set.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once, so the whole expand works on one playlist even if currentPlaylist is
				// replaced meanwhile.
				final Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist finalPlaylist = null;
				final String initialPlaylistId = initialPlaylist.id;
				
				// Get the action parameters
				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename. A null filename passes this
				// test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the playlist in the background
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				}
				else if (initialPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The new builder keeps the original id and title and copies the retry,
						// online-check and resource settings, so only the tracks come from the
						// resources.
						builder = new Playlist.PlaylistBuilder(
								initialPlaylist.id, 
								initialPlaylist.title);
						if (builder != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							builder.maxTries = initialPlaylist.maxTries;
							builder.onlineChecksPerTrack = initialPlaylist.onlineChecksPerTrack;
							builder.splashResId = initialPlaylist.splashResId;
							builder.backgroundResId = initialPlaylist.backgroundResId;
							finalPlaylist = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
			
				// builder.cancel() from the main thread can land during addTracks or build. A
				// cancelled builder is reported as CANCELLED_EXPANDING even if build returned a
				// playlist.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylistId);
					return;
				}
				if (finalPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the expanded playlist before it replaces
					// currentPlaylist.
					AudioService.onPlaylistExpanded(finalPlaylist);
					
					broadcastPlaylistExpanded(finalPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(finalPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, initialPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds at this moment; a null playlist ends as
				// ERROR_SAVING inside savePlaylist.
				final Playlist updatedPlaylist = currentPlaylist;

				// Get the action parameters
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(updatedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)){
				// Do nothing
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh. Otherwise it returns null with
	 * status STALE, ERROR_LOADING or NOT_FOUND. A cancelled store returns null with the status
	 * left at LOADING, so the caller's cancel check decides.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		final Context context = this;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before the load, so a slow read does not add to the measured
				// age.
				final long currentTimeMillis = System.currentTimeMillis();
				store.load(context, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					// With the default one-day limit, a file saved 10 hours ago is fresh and one
					// saved 30 hours ago is stale. A timestamp ahead of the clock gives a negative
					// age and is also stale.
					final long ageMillis = currentTimeMillis - store.timestamp;
					// check age of saved playlist
					if (maxAgeMilliSecs > 0 && 
						(ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
						// playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// a non-stale playlist was found
						playlist = store.getPlaylist(context);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the LOADED broadcast makes it
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// We can ignore the error - it just means that playlist was not found 
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every failure, including a null playlist and a null or empty filename, ends in ERROR_SAVING
	 * with an error broadcast. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			final Context context = this;
			// Assigning store marks this as the job in progress; onDestroy leaves it alone while
			// the status is SAVING.
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(context, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If any problems, setStatus() and broadcast ERROR_SAVING
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each status change goes to both the field and SharedPreferences, so getStatus in other
	 * components sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = 
				wrapper.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(STATUS_KEY)) {
			final String key = 
					settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(key); 
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0L turns off the staleness check, so any saved file that loads is used.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = 
				new Intent(ACTION_LOAD, null, context, Audio471983_PlaylistManager.class);
		intent.putExtra(Audio471983_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio471983_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The status name tells receivers which step failed, for example ERROR_LOADING or
	 * CANCELLED_EXPANDING. The filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent  = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);        	
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
   		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent  = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
   		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent broadcastIntent  = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
        // new playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent broadcastIntent  = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast for the same reason, and after AudioService has already been
        // given the expanded playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
        final Intent broadcastIntent  = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
}
