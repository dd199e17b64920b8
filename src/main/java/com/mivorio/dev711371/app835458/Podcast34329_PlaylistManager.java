/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The static currentPlaylist is the
 * hand-off between steps: a load or expand replaces it, an expand builds from it, and a save
 * writes it out. Each status change is written to the field and to a private preferences file, so
 * other components can poll it through readStatus and the is* helpers. Cancel requests skip the
 * queue: onStartCommand handles them on the main thread by flagging and cancelling the active
 * loader or builder, which is why those fields are volatile.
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

public class Podcast34329_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and read from other classes; set by a successful load or expand.
	 * Expand fails unless an earlier load or setCurrentPlaylist has filled it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds whichever store is active: a loading store from loadPlaylist or a saving store from
	 * savePlaylist. The main thread reads it in onStartCommand and onDestroy while the worker
	 * thread replaces it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Last status set; onDestroy uses SAVING to leave a running save alone, and broadcastError
	 * sends its name.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel intent and never reset within an instance, so load and expand requests
	 * handled after it report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Podcast34329_PlaylistManager()
	{
		super("Podcast34329_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cancelled, so the file write can finish; a pending or running load
		// is stopped by setting its state directly. The builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
			}
		}
		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
			{
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a loader or
		// builder that is busy on the worker thread. The cancel intent still goes to super and
		// later reaches onHandleIntent, where it does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if (builder != null)
			{
				builder.cancel();
			}
			stopSelf();
		}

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

				final String filename = intent.getStringExtra(Podcast34329_PlaylistManager.EXTRA_FILENAME);
				// 86,400,000 ms is 24 hours; a zero or negative value turns off the age check in
				// loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(Podcast34329_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);

				// Fails before any store is created; for a null filename the error broadcast
				// carries no filename extra.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked before the result because a cancelled load returns null; this
					// reports CANCELLED_LOADING instead of a not-loaded broadcast.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so a receiver calling getCurrentPlaylist gets
							// the playlist whose id is in the broadcast.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the build uses one playlist even if the static field
				// changes meanwhile; its id is kept for the error broadcasts.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = sourcePlaylist.id;

				// Find resource ids of arrays
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(Podcast34329_PlaylistManager.EXTRA_FILENAME);
				// Saving follows the build only when the extra asks for it and the filename is not
				// empty. A null filename still reads the extra, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterBuild = (!"".equals(filename)) ? intent.getBooleanExtra(
						Podcast34329_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				Playlist playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// Seeded with the source playlist's id and title, with its description,
						// image, author and link copied below; the tracks come only from the
						// resource arrays.
						builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

						if (builder != null)
						{
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							builder.description = sourcePlaylist.description;
							builder.imageUrl = sourcePlaylist.imageUrl;
							builder.author = sourcePlaylist.author;
							builder.link = sourcePlaylist.link;

							playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel from onStartCommand during the build shows up here; the source id is
				// reported because no new playlist was published.
				if ((builder != null) && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, as in the load branch, so receivers see the expanded
						// playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Runs after the expanded broadcast, so receivers get EXPANDED first, then
					// SAVED or an error; status moves from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if (saveAfterBuild)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Podcast34329_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename gives ERROR_SAVING.
				savePlaylist(Podcast34329_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// The cancelled instance field will have already been set by onStartCommand
				// The loader or builder (if either is not null) should be being interrupted by onDestroy
			}
		}
	}

	/**
	 * Keeps the new store in loader so a cancel can reach it, and returns a playlist only when the
	 * load succeeded and is fresh enough; otherwise it returns null and leaves the reason in
	 * status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file doesn't count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) // load was successful
				{
					long age = now - loader.timestamp;
					// Example: with the default max of 86,400,000 and a stored timestamp
					// 90,000,000 ms before now, age exceeds the max, giving STALE and a null
					// result. A timestamp later than now gives a negative age, also STALE, unless
					// the max is zero or less.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller publishes it as
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new store kept in loader; status SAVING stops onDestroy from
	 * cancelling it. Any path that doesn't finish the save (null playlist, null or empty filename,
	 * IOException) ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = false;

		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				ok = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference change together; commit writes synchronously, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String statusPrefix, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(Podcast34329_PlaylistManager.STATUS_PREF_FILE, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(statusPrefix, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a status; after that, the last stored name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(Podcast34329_PlaylistManager.STATUS_PREF_FILE, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the freshness check, so this load accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Podcast34329_PlaylistManager.ACTION_LOAD, null, context, Podcast34329_PlaylistManager.class);
		intent.putExtra(Podcast34329_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast34329_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Podcast34329_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Podcast34329_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status name is always sent; filename and playlist id only when non-null, so receivers
	 * must allow for missing extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Podcast34329_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Podcast34329_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(Podcast34329_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(Podcast34329_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	// Actions
	public static final String ACTION_LOAD = "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.action.SAVE";

	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.ERROR";

	// Name of the shared preferences file storing the status
	public static final String STATUS_PREF_FILE = "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager";

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ names, which
	 * lack the Podcast34329 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager" + ".";
	}
}
