/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. A load reads a Playlist through a
 * Playlist.PlaylistStore and checks its age. An expand rebuilds the current playlist with tracks
 * from resource string arrays, and a save writes a playlist back through a store. The static
 * currentPlaylist hands data between these steps: a successful load or expand replaces it, and
 * expand and save read it. Each status change is also written to shared preferences, where the
 * static helpers read it. Cancel requests are caught in onStartCommand, ahead of the queue, so
 * they can stop work already running.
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
 * Used for loading, expanding and saving playlists
 */
public class Audio414402_PlaylistManager extends IntentService {

	/**
	 * Request actions handled by onHandleIntent; they begin with the prefix returned by
	 * getActionPrefix.
	 */
	private static final String ACTION_LOAD_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS";
	/**
	 * Key under which setStatus stores the latest status in the preferences file named by
	 * PREF_NAME_PLAYLIST_MANAGER.
	 */
	private static final String STATUS_PLAYLIST_MANAGER = "STATUS";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.broadcast.ERROR";
	private final static String PREF_NAME_PLAYLIST_MANAGER = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; load and expand replace it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Mirrors the last value passed to setStatus and is put into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio414402_PlaylistManager() {
		super("Audio414402_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load still pending or running is cancelled when the service goes away, except while
		// saving, when loader holds the store being written.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a load or
		// expand already running on the worker thread. The intent still goes to super, so
		// onHandleIntent also receives it.
		if (intent != null && ACTION_CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST_MANAGER.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME_PLAYLIST_MANAGER);
				// A missing extra means one day; zero or less turns off the age check in
				// loadPlaylist, which is what createLoadIntent asks for.
				long stalePeriod = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_PLAYLIST_MANAGER,
						24 * 60 * 60 * 1000); // Default to 1 day

				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, stalePeriod);
					// Cancellation is checked after loading returns, whether it came from the
					// flag, the store or the builder.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// A non-null result comes only from the fresh branch of loadPlaylist; it
					// becomes currentPlaylist and the broadcast carries its id.
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME_PLAYLIST_MANAGER, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID_PLAYLIST_MANAGER, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
					// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS_PLAYLIST_MANAGER, status.name());
					broadcast.putExtra(EXTRA_FILENAME_PLAYLIST_MANAGER, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
				else {
					// An empty or missing file name is reported as ERROR_LOADING without reading
					// any storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST_MANAGER.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id is 0 when its extra is missing; the four arrays are handed
					// together to addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_PLAYLIST_MANAGER, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_PLAYLIST_MANAGER, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_PLAYLIST_MANAGER, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_PLAYLIST_MANAGER, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME_PLAYLIST_MANAGER);
					final boolean shouldSave;
					// An empty name turns saving off; a null name still reads the flag, and
					// savePlaylist then reports ERROR_SAVING for it.
					if (!"".equals(fileName)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_PLAYLIST_MANAGER,
								false);
					}
					else {
						shouldSave = false;
					}
	
					Playlist newPlaylist = null;
					// A cancel that arrived before building returns here without creating a
					// builder.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources rsrc = this.getResources();
						if (rsrc != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while addTracks runs. The new playlist copies the id, title and
							// descriptive fields of the current one.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (builder != null) {
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descrips = rsrc.getStringArray(descriptionsResId);
								String[] types = rsrc.getStringArray(trackTypesResId);
								builder.description = playlist.description;
								builder.category = playlist.category;
								builder.author = playlist.author;
								builder.image = playlist.image;
								newPlaylist = builder.addTracks(files, titles, descrips, types).build();
							}
						}
					}
					// Checked before the result, so a cancelled build is reported as
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before any save.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID_PLAYLIST_MANAGER, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (shouldSave) {
							savePlaylist(newPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST_MANAGER.equals(action)) {
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME_PLAYLIST_MANAGER);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when the stored copy loads and is fresh. Stale, missing or failed
	 * loads return null and leave STALE, NOT_FOUND or ERROR_LOADING in status, while a cancelled
	 * load returns null with status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long stalePeriod) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before loading, so load duration does not add to the age.
				final long time = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long age = time - loader.timestamp;
				// A negative age, meaning a timestamp later than the start time, counts as stale.
				// E.g. stalePeriod 86,400,000 with age 90,000,000 gives STALE.
				if (stalePeriod <= 0 || (age >= 0 && age <= stalePeriod)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status; this catch must come before the IOException
				// one, which would otherwise take it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. Otherwise, or if writing throws, it
	 * ends with ERROR_SAVING and an error broadcast; success broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field; onDestroy leaves it alone because status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus elsewhere in the process sees the new value
		// once this returns.
		saveStatus(STATUS_PLAYLIST_MANAGER, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp;
		if ((sp = getSharedPreferences(PREF_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor;
			if ((editor = sp.edit()) != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp;
		if ((sp = ctx.getSharedPreferences(PREF_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE)) != null) {
			if (sp.contains(STATUS_PLAYLIST_MANAGER)) {
				status = PlaylistStatus.valueOf(sp.getString(STATUS_PLAYLIST_MANAGER,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context ctx, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST_MANAGER, null, ctx, Audio414402_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_PLAYLIST_MANAGER, fileName);
		// Zero turns off the staleness check, so any stored copy that loads is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS_PLAYLIST_MANAGER, 0L);
		return intent;
	}
	
	private void broadcastSaved(final String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME_PLAYLIST_MANAGER, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries the current status name so receivers can tell cancellation from failure. The file
	 * name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS_PLAYLIST_MANAGER, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME_PLAYLIST_MANAGER, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID_PLAYLIST_MANAGER, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.";
	}
}
