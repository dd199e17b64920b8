/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist through
 * PlaylistStore, rejects it when it is older than the requested age, and publishes it as the
 * shared current playlist. An expand builds a fuller playlist from that current one plus four
 * string-array resources, then can save it; a save writes the current playlist to a file. Each
 * status change is written to private SharedPreferences, so other components read progress through
 * the static getStatus helpers. Expand and save need a current playlist, set by an earlier load or
 * by setCurrentPlaylist.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev711371.app835458.Playlist.PlaylistBuilder;
import com.mivorio.dev711371.app835458.Playlist.PlaylistStore;
import com.mivorio.dev711371.app835458.Playlist.PlaylistStore.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast33429_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev711371.app835458.PlaylistManager.extra.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Holds a PlaylistStatus name on NOT_LOADED and ERROR broadcasts, so receivers can tell, for
	 * example, STALE from NOT_FOUND.
	 */
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * each carries CATEGORY_DEFAULT.
	 */
	public final static String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * The status is stored here under LS_STATUS, so static callers holding any ContextWrapper can
	 * read it even when no service instance exists.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev711371.app835458.Podcast33429.PlaylistManager";
	private static final String LS_STATUS = "STATUS";
	
	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts read it, so setStatus
	 * must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance; load and expand results replace it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The worker thread assigns these while onStartCommand and onDestroy read them on the main
	 * thread; volatile makes the assignments visible across threads.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for every later load or expand
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	
	public Podcast33429_PlaylistManager() {
		super("Podcast33429_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // A save in progress is left running: the store is marked cancelled only when the status
        // is not SAVING and the store is running or pending.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        	loader.state = LoadState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
        	expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Cancel is acted on here, on the main thread, because the worker handles queued
			// intents one at a time and would reach the cancel only after the current load or
			// expand had finished.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = LoadState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();				
			}
		}
		// The cancel intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
		
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Zero or a negative
				// value turns the age check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// A missing or empty filename is reported as ERROR_LOADING; a null filename adds
				// no filename extra to the error broadcast.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				
				
				final Playlist p = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation only sets flags, so it is checked once loading returns; a cancelled
				// load is reported as CANCELLED_LOADING through BCAST_ERROR rather than
				// NOT_LOADED. An expander left from an earlier expand in this instance also
				// counts.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result covers stale, missing and failed loads; the status set by
				// loadPlaylist tells receivers which.
				if(p != null)
					signalPlaylistLoaded(p, filename);
				else
					signalPlaylistNotLoaded(filename);
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a replacement during the build does not
				// change the source.
				final Playlist unexpandedPlaylist = currentPlaylist;
				Playlist p = null;
				String id = unexpandedPlaylist == null ? null : unexpandedPlaylist.id;
				
				if(unexpandedPlaylist != null) {
					id = unexpandedPlaylist.id;
					
					// Each resource id defaults to 0 when absent, and Resources.getStringArray
					// throws Resources.NotFoundException for an id that does not exist, so all
					// four extras must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							
					// A cancel that arrives before the build skips the resource reads entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else {
						if(unexpandedPlaylist != null) {
							final Resources r = getResources();
							if(r != null) {
								expander = new PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
								
								if(expander != null) {
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descrs = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									expander.author = unexpandedPlaylist.author;
									expander.imageUrl = unexpandedPlaylist.imageUrl;
									expander.description = unexpandedPlaylist.description;
									expander.link = unexpandedPlaylist.link;
									p = expander.addTracks(files, titles, descrs, trackTypes).build();
								}
							}
						}						
					}
					
					// build can finish after a cancel was requested, so the builder is checked
					// afterwards and the result is dropped.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if(p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the broadcast and
						// before any save.
						AudioService.onPlaylistExpanded(p);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
					
					if(p != null)
						signalPlaylistExpanded(p);
					// The save runs within this same intent, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(p, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the load completes and is fresh enough; otherwise it returns
	 * null with the status set to ERROR_LOADING, STALE or NOT_FOUND, or left at LOADING after a
	 * cancel.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		
		loader = new PlaylistStore();
		Playlist p = null;
		
		if(loader != null) {
			try {
				// Captured before the load, so time spent loading does not count toward the
				// playlist's age.
				final long newestAcceptableTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return p;	// Cancelled or failed, so return null.
				}
				// Example: with max 86,400,000 and a timestamp two days old, age is 172,800,000 >
				// max, so the result is STALE and null. A timestamp later than now gives a
				// negative age, which is also STALE.
				final long age = newestAcceptableTime - loader.timestamp;
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					// Too old: no playlist is returned, p stays null.
				}
				else {
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		if(p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the loader field so a cancel from onStartCommand can reach it; onDestroy leaves
		// it alone while the status is SAVING.
		loader = new PlaylistStore(p);
		if(loader == null)
			return;
		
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

	/**
	 * commit writes synchronously, so getStatus callers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(LS_STATUS, status);
	}

	private void signalPlaylistLoaded(Playlist p, String filename) {
		if(p == null)
			return;
		Intent i = new Intent();
		i.setAction(BCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaced before sending, so receivers that call getCurrentPlaylist see the new playlist.
		currentPlaylist = p;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcaster.sendBroadcast(i);
	}
	
	private void signalPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
 		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void signalPlaylistExpanded(Playlist p) {
		if(p == null)
			return;
		Intent i = new Intent();
		i.setAction(BCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if(id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(i);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(LS_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(LS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an explicit intent for this service that loads the given file whatever the stored
	 * playlist's age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(Podcast33429_PlaylistManager.ACTION_LOAD, null, context, Podcast33429_PlaylistManager.class);
		i.putExtra(Podcast33429_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Podcast33429_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 indicates always accept.
		return i;
	}
}
