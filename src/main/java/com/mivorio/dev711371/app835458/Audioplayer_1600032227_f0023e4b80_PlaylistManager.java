/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in the
 * static currentPlaylist and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * progress through getStatus and the is* helpers without binding to the service. Cancel requests
 * arrive through onStartCommand on the main thread and set flags on the running store or builder,
 * which onHandleIntent checks once the work returns. An EXPAND needs currentPlaylist to be set
 * first, by a LOAD or setCurrentPlaylist, because the build starts from its metadata.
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

public class Audioplayer_1600032227_f0023e4b80_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance. It is assigned before the LOADED or EXPANDED
	 * broadcast, so receivers that call getCurrentPlaylist see the new value.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	public Audioplayer_1600032227_f0023e4b80_PlaylistManager() {
		super(Audioplayer_1600032227_f0023e4b80_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The store is left alone while status is SAVING, because savePlaylist reuses the
		// playlistLoader field for the store that is writing the file.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}

		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts
			// at once instead of waiting behind the job in progress. The same intent later reaches
			// onHandleIntent, where it does nothing.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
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
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms (24 hours) when the extra is absent. createLoadIntent
				// passes 0, which turns the age check off.
				long maxCacheAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxCacheAgeInMillis);
				// A cancelled load makes loadPlaylist return null and leaves status at LOADING.
				// This check replaces it with CANCELLED_LOADING before the NOT_LOADED path below
				// can run.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist; // Note: Must be done BEFORE broadcast

							if (filename != null) {
								bcastIntent.putExtra(EXTRA_FILENAME, filename);
							}
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						// status holds the reason set in loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (status != null) {
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
						}
						if (filename != null) {
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
						}
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}

			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist metadata = currentPlaylist;
				if (metadata == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = metadata.id;

				// Callers must supply all four string-array resource ids. Each array is handed to
				// addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns save-after-expanding off. A null filename keeps the flag
				// as given, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (metadata != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand or onDestroy can cancel the
							// build while it runs.
							playlistBuilder = new Playlist.PlaylistBuilder(metadata.id, metadata.title);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] defaultTrackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistBuilder;
								// The id, title, path, source, version and timestamp are copied
								// from the loaded metadata, so the expanded playlist keeps the
								// identity of the one it replaces.
								builder.dataPath = metadata.dataPath;
								builder.sourceUrl = metadata.sourceUrl;
								builder.version = metadata.version;
								builder.lastModified = metadata.lastModified;
								playlist = builder
										.addTracks(files, titles, descriptions, defaultTrackTypes)
										.build();
							}
						}
					}
				}

				// A cancelled build is reported as cancelled, not as an expansion error, whatever
				// build returned.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					// Build was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// This receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist; // Note: Must be done BEFORE broadcast

						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					// The save runs after the EXPANDED broadcast. A failed save sends a separate
					// ERROR broadcast and leaves status at ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the store loaded it and it is fresh enough. Otherwise it
	 * returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
	 * if the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAgeInMillis) {
		playlistLoader = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// now is taken before load, so the time spent loading does not count toward the
				// cache age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistCacheAge = now - playlistLoader.timestamp;
					// With the default limit of 86400000 ms, a timestamp 90000000 ms old gives an
					// age above the limit, so the result is STALE. A timestamp in the future gives
					// a negative age and is treated as stale too. A limit of 0 or less skips the
					// check.
					if (maxCacheAgeInMillis > 0 && (playlistCacheAge < 0 || playlistCacheAge > maxCacheAgeInMillis)) {
						// Cache is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sets
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast. Only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(playlist);

			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are updated together. commit writes synchronously on the worker
	 * thread, so a getStatus made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences mgrPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (mgrPrefs != null) {
			SharedPreferences.Editor editor = mgrPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the preference, not the field, so it works without a service instance and keeps the
	 * last status after the service stops. It returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mgrPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (mgrPrefs != null && mgrPrefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(mgrPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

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

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent that names this service as its component, with the LOAD action and no
		// data URI.
		Intent intent = new Intent(Audioplayer_1600032227_f0023e4b80_PlaylistManager.LOAD, null, context, Audioplayer_1600032227_f0023e4b80_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Force load, ignoring cache age criteria
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Sends the current status field, so callers must call setStatus first. The filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}


	/**
	 * Shared prefix for the private action names and the broadcast actions below.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev711371.app835458.Audioplayer_1600032227_f0023e4b80.PlaylistManager.";

	private static final String LOAD = ACTION_PREFIX + "action.LOAD";
	static final String SAVE = ACTION_PREFIX + "action.SAVE";
	static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Name of the preferences file that holds the persisted status.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev711371.app835458."
			+ "Audioplayer_1600032227_f0023e4b80.PlaylistManager";

	// Preference key under which the current status is stored
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Holds PlaylistStatus.name(), so receivers can turn it back into a PlaylistStatus with
	 * valueOf.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS";

	static final String EXTRA_FILENAME = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
