package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists. Loading, expanding and saving are
 * separate actions; results are reported through local broadcasts and the current status
 * is persisted to shared preferences.
 */
public class Podcast33431_PlaylistManager extends IntentService
{
	/** Action: Load the specified playlist to become the current playlist */
	public static final String ACTION_LOAD = "com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.action.LOAD";

	/** Parameter for ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE: Playlist filename */
	public static final String EXTRA_FILENAME = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME";

	/** Parameter for ACTION_LOAD: Maximum age in millisecs; an older playlist is reported as STALE. Zero disables the check. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Action: Expand the current playlist and optionally save it */
	public static final String ACTION_EXPAND = "com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.action.EXPAND";

	/** Parameter for ACTION_EXPAND: The string array resource ID of the files */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID";

	/** Parameter for ACTION_EXPAND: The string array resource ID of the titles */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID";

	/** Parameter for ACTION_EXPAND: The string array resource ID of the descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Parameter for ACTION_EXPAND: The string array resource ID of the track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Parameter for ACTION_EXPAND: Boolean flag to trigger a save after expanding the playlist */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Action: Save the current playlist using the specified filename */
	public static final String ACTION_SAVE = "com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.action.SAVE";

	/** Action: Cancel any pending/active load/expand tasks */
	public static final String ACTION_CANCEL = "com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.action.CANCEL";

	/** Parameter for broadcast messages: Playlist status, see PlaylistStatus for possible statuses */
	public static final String EXTRA_STATUS = "com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS";

	/** Parameter for most result broadcast messages: Playlist ID */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID";

	/** Broadcast message when a playlist has been loaded */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast message when a playlist failed to load. The playlist status indicates the reason. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast message when a playlist has been expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast message when a playlist has been saved */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast message when a playlist operation failed or was cancelled. The playlist status
	 * indicates the reason. The filename and/or playlist id may be included.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.broadcast.ERROR";

	/** Return the prefix of the action and broadcast names. */
	public static String getActionPrefix()
	{
		// The trailing dot is part of the prefix; saveStatus and getStatus strip it to form the
		// preferences file name.
		return "com.mivorio.dev711371.app835458.Podcast33431.PlaylistManager.";
	}

	// The local broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// The loader or saver, if any
	private volatile Playlist.PlaylistStore playlistStore;

	// The expander task, if any
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/** The result of a load or expand */
	private static Playlist loadedPlaylist;

	/** The current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Flags a cancel request */
	private volatile boolean cancelled;

	/**
	 * IntentService needs a no-argument constructor; the name passed on labels its worker thread.
	 */
	public Podcast33431_PlaylistManager()
	{
		super("Podcast33431_PlaylistManager");
	}

	/** The result of a load or expand.
	 * @param loadedPlaylist The result of a load or expand.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		// Static, so every instance in the process shares the playlist and it outlives a destroyed
		// service.
		Podcast33431_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Get the result of a load or expand.
	 * @return The result of a load or expand.
	 */
	static Playlist getLoadedPlaylist() {
		return Podcast33431_PlaylistManager.loadedPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is cancelled on destroy unless the status is SAVING, so a save under way is not
		// marked cancelled. A pending or running expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null &&
		    (this.playlistStore.isPending() || this.playlistStore.isRunning()))
		{
			this.playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		
		if (this.playlistExpander != null &&
		    (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here, on the main thread. onHandleIntent runs queued intents one at a
		// time on the worker thread, so it would reach the cancel only after the current load or
		// expand ended.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// onHandleIntent checks this flag as well as each task's own state.
				this.cancelled = true;

				if (this.playlistStore != null)
					this.playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();

				stopSelf();
			}
		}

		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always sends
				// 0. The product uses int arithmetic: 86,400,000 fits, but 25 days (2,160,000,000)
				// would overflow before widening to long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24)); // default of 24 hours

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel seen through the flag, the loader or the expander turns any result
					// into CANCELLED_LOADING.
					if (!this.cancelled &&
					    (this.playlistStore == null || !this.playlistStore.isCancelled()) &&
						(this.playlistExpander == null || !this.playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_LOADED);
								message.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast so receivers calling
								// getLoadedPlaylist see this playlist.
								setLoadedPlaylist(playlist);

								message.putExtra(EXTRA_FILENAME, filename);
								message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								this.broadcaster.sendBroadcast(message);
							}
						}
						else
						{
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							message.putExtra(EXTRA_STATUS, this.status.name());
							message.putExtra(EXTRA_FILENAME, filename);

							this.broadcaster.sendBroadcast(message);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING); // a valid and expected reason for not loading a playlist
						broadcastError(filename, (String)null);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// The raw playlist
				Playlist raw = loadedPlaylist;

				if (raw != null)
				{
					final String playlistId = raw.id;

					// The files string array resource ID
					final int fromResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					// The titles string array resource ID
					final int toResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					// The descriptions string array resource ID
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					// The track types string array resource ID
					final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// The name of the file to save to
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (this.cancelled)
					{
						// cancel request already received

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, raw.id);
						return;
					}
					else if (raw != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							this.playlistExpander = new Playlist.PlaylistBuilder(raw.id, raw.title);

							if (this.playlistExpander != null)
							{
								final String[] files = resources.getStringArray(fromResId);
								final String[] titles = resources.getStringArray(toResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] types = resources.getStringArray(typeResId);

								this.playlistExpander.description = raw.description;
								this.playlistExpander.imageUrl = raw.imageUrl;
								this.playlistExpander.author = raw.author;
								this.playlistExpander.link = raw.link;
								playlist = this.playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// Checked after the build, so a cancel that lands while tracks are being set
					// wins over a finished playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist; broadcast receivers get it
						// through getLoadedPlaylist.
						AudioService.onPlaylistExpanded(playlist);

						final Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_EXPANDED);
						message.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the raw playlist, so a later expand starts from this expanded
						// one.
						setLoadedPlaylist(playlist);

						message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcaster.sendBroadcast(message);

						// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
						// SAVING and SAVED.
						if (save)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With nothing loaded, or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, invalid file, stale file, missing file or I/O error. The status is
	 * set for success and for the last three cases, but not for cancel or invalid.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		this.playlistStore = new Playlist.PlaylistStore();

		if (this.playlistStore != null)
		{
			try
			{
				// Taken before the load so the time spent reading does not add to the age.
				long startMillis = System.currentTimeMillis();

				this.playlistStore.load(this, filename);

				if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed())
				{
					// Cancelled or invalid: nothing to return
					if (this.playlistStore.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// For example, if the file was modified at 10:00 and the load started at
					// 12:00, the age is 7,200,000 ms, which is fresh under the 86,400,000 ms
					// default. A timestamp after the start gives a negative age, which is treated
					// as stale.
					long age = startMillis - this.playlistStore.timestamp;

					// If not fresh enough return null and set the status

					if (maxAge > 0) // zero or negative means 'don't check'
					{
						if (age < 0 || age > maxAge)
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							result = this.playlistStore.getPlaylist(this);

							setStatus(PlaylistStatus.FRESH);

							AudioService.onPlaylistLoaded(result);
						}
					}
					else
					{
						result = this.playlistStore.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Must stay before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Any failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The saver replaces the loader in playlistStore, so ACTION_CANCEL marks it cancelled
			// too. onDestroy leaves it alone while the status is SAVING.
			this.playlistStore = new Playlist.PlaylistStore(playlist);

			if (this.playlistStore != null)
			{
				try
				{
					this.playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);

					// Skips the error status and broadcast below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Persist the state to shared preferences.
		// Use this method to set the status because the activity can then reliably get the
		// status using a ContextWrapper

		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// Mode 0 is Context.MODE_PRIVATE. The name is the action prefix without its trailing dot,
		// and getStatus must use the same name.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN when no status has been saved yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored name is no longer a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create an intent that requests a playlist to be loaded
	 * @param context The calling activity context
	 * @param filename The playlist filename
	 * @return The intent to send to start the service
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast33431_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// The 0l literal matters: getLongExtra ignores an int extra and would fall back to the
		// 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // zero: no maximum age

		return intent;
	}

	/**
	 * Broadcast a message indicating the specified playlist has been saved.
	 * @param filename The playlist filename
	 */
	private void broadcastSaved(String filename)
	{
		final Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);

		this.broadcaster.sendBroadcast(message);
	}

	/**
	 * Broadcast an error message indicating a playlist operation has failed or was cancelled.
	 * @param filename The filename, may be null
	 * @param playlistId The raw playlist ID, may be null
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus first.
		message.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
			message.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		this.broadcaster.sendBroadcast(message);
	}
}
