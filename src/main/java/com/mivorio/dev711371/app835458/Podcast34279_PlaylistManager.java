/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a stored
 * playlist and checks its age, EXPAND builds a full playlist from four string-array resources, and
 * SAVE writes the current playlist. Each outcome goes out as a local broadcast under
 * getActionPrefix(). Each status change is also committed to private SharedPreferences, so
 * getStatus and its helpers can read progress from other components. The static currentPlaylist is
 * shared across intents: EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag the loader or builder of
 * a task that is still running.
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

public class Podcast34279_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a service instance and can be reached through the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and not cleared in this class, so any later LOAD or EXPAND on
	 * the same instance reports a cancelled status.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the store in use for a load or a save, so the main thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcaster;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Podcast34279_PlaylistManager() {
		super("Podcast34279_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so onHandleIntent relies on onCreate having
		// run first.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When a save is running, the store is left alone so the write is not cut short; a builder
		// is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Checked here because onStartCommand runs right away on the main thread, whereas
			// onHandleIntent would only see CANCEL after the current task ends.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		// CANCEL is still queued, so it also reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns the
			// age check off.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load returns, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						final Playlist loadedPlaylist = playlist;
						if (loadedPlaylist != null) {
							{
								Intent localIntent = new Intent();
								localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before sending, so receivers
								// that call getCurrentPlaylist see the new one.
								currentPlaylist = loadedPlaylist;
								localIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
								localIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								broadcaster.sendBroadcast(localIntent);
							}
						}
					}
					else {
						// No cancellation but no playlist: the STATUS extra carries the reason set
						// by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    localIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS", status.name());
					    localIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever LOAD or setCurrentPlaylist last stored; with none, it
			// reports ERROR_EXPANDING with neither a filename nor an id.
			Playlist source_playlist = currentPlaylist;
			Playlist playlist = null;
			if (source_playlist != null) {
				final String playlistId = source_playlist.id;
				// Each of the four IDs names a string-array resource that is handed to addTracks.
				final int filesResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", 0); 
				final int titlesResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", 0); 
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
				final String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source_playlist.id);
					return;
				}
				else if (source_playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder starts from the source playlist's id and title, then copies
						// its url, cacheName, folder and size before the tracks are added.
						builder = new Playlist.PlaylistBuilder(source_playlist.id, source_playlist.title);
						if (builder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder expander = builder;
							expander.url = source_playlist.url;
							expander.cacheName = source_playlist.cacheName;
							expander.folder = source_playlist.folder;
							expander.size = source_playlist.size;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after build, because a CANCEL can arrive while addTracks or build is
				// running.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					// The save runs on the same worker thread, so status moves on from EXPANDED to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) 
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME");
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the data is
	 * fresh; otherwise it returns null, and the status shows why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is read before load, so the load's own duration does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 25 hours old, age is 90000000 and
					// the playlist is STALE; a timestamp in the future gives a negative age and is
					// also stale; a maxAgeMillis of 0 skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with the saving store lets onDestroy, which sees status
			// SAVING, leave it running.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Prefix for every action and broadcast name, and the source of the preferences file name.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev711371.app835458.Podcast34279.PlaylistManager."; }

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus("STATUS", playlistStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		// The file name is the prefix without its trailing dot; getStatus must build the same name
		// to read it back.
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, playlistStatus.name());
				// commit writes synchronously, so a reader calling getStatus right after setStatus
				// sees the new value.
				edit.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		// With no stored STATUS, the result stays UNKNOWN.
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The max age of 0 disables the staleness check, so a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast34279_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status before calling this;
	 * filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    localIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null)
	    	localIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", filename);
	    if (playlistId != null)
	    	localIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(localIntent);
	}
}
