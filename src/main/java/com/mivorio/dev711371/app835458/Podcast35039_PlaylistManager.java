/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step goes through setStatus, which keeps the
 * status in a volatile field and persists it to private shared preferences, so other components
 * can poll it with readStatus and the is... helpers. The static currentPlaylist holds the playlist
 * in use. Load and expand results are stored there just before their broadcast, expand takes its
 * metadata from it, and save writes it out. Cancel requests take effect on arrival in
 * onStartCommand instead of waiting behind queued work.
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

public class Podcast35039_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
	// Prefix for the broadcast action names below; the ACTION_ and EXTRA_ constants are written
	// out in full instead.
	return "com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.";
	}
 
    private static final String SHARED_PREFERENCES_KEY = "com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    // one day
    private static final long DEFAULT_CACHE_TIME = 86400000L;

	/**
	 * The store for the current load or save. It is replaced on each load and save, and the main
	 * thread marks it cancelled through its state field in onDestroy and onStartCommand.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel intent and never cleared in this service instance, so any later load or
	 * expand handled by the same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast35039_PlaylistManager.currentPlaylist = currentPlaylist;
		}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the status last persisted by setStatus, or UNKNOWN when none was stored; a stored
     * name that is not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		if (sharedPreferences.contains(STATUS_PREFERENCE_KEY)) {
    			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
    			}
    		}
    	return status;
    	}

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    public Podcast35039_PlaylistManager() {
        super("Podcast35039_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist skip the freshness check, so a stored playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast35039_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static final String ACTION_LOAD = "com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.action.SAVE";
 	public static final String ACTION_CANCEL = "com.mivorio.dev711371.app835458.Podcast35039.PlaylistManager.action.CANCEL";

	public static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev711371.app835458.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS";

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a pending or running load is marked
		// cancelled; a pending or running expand build is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
			}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
			}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent only gets an intent
			// after the current one finishes; the flags set here let the worker stop early and
			// report a cancelled status.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
					}
				if (builder != null) {
					builder.cancel();
					}
				this.stopSelf();
				}
			}
		// Every intent, cancel included, is still queued for onHandleIntent, whose cancel branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
		}
	
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_CACHE_TIME); 
                // A null or empty filename fails with ERROR_LOADING and an error broadcast, and no
                // load is attempted.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		}
                else {
	               	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	            	// Cancellation is checked before the result because loadPlaylist returns null
	            	// and leaves the status at LOADING when cancelled. A builder left cancelled by
	            	// an earlier expand also counts here.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            		}                	
	            	else if (playlist != null) {
	            		broadcastLoaded(filename, playlist);
		            	}
	            	else {
	            		// The not-loaded broadcast carries the status set in loadPlaylist, so
	            		// receivers can tell cases such as STALE, NOT_FOUND or ERROR_LOADING
	            		// apart.
	            		broadcastNotLoaded(filename);
	            		}
            		}
                }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
               	// Expansion starts from currentPlaylist. Its id, title, description, artwork,
               	// author and image URL go into a new builder. With no current playlist the request
               	// ends in ERROR_EXPANDING and an error broadcast with no id.
               	Playlist playlistFragment = Podcast35039_PlaylistManager.currentPlaylist;
                String loadedPlaylistId = null;
                if (playlistFragment != null) {
                loadedPlaylistId = playlistFragment.id;
           	    // The four string-array resource ids come from extras and default to 0. They are
           	    // passed to addTracks in the order files, titles, descriptions, track types.
           	    int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
           	    int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
           	    int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
           	    int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
           	    // Saving after expanding needs both the flag extra and a filename that is not
           	    // empty.
           	    boolean alsoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistFragment.id);
					return;
		           	}
	            else if (playlistFragment != null) {
	                final Resources resources = getResources();
	                if (resources != null) {
	                	builder = new Playlist.PlaylistBuilder(playlistFragment.id, playlistFragment.title);
		                if (builder != null) {
		                    final String[] files = resources.getStringArray(fileListResId);
		                    final String[] titles = resources.getStringArray(titleListResId);
		                	final String[] descriptions = resources.getStringArray(descriptionListResId);
		                	final String[] trackTypes = resources.getStringArray(trackTypeListResId);
		                	builder.description = playlistFragment.description;
		                	builder.artwork = playlistFragment.artwork;
		                	builder.author = playlistFragment.author;
		                	builder.imageUrl = playlistFragment.imageUrl;
	                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
		                	}
		            	}
		            }
	            // A builder cancelled from the main thread during build reports
	            // CANCELLED_EXPANDING even if build returned a playlist.
	            if (builder != null && builder.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, loadedPlaylistId);
            		}
	            else if (playlist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. Broadcast receivers find
                        // the expanded playlist in currentPlaylist, which broadcastExpanded sets
                        // before sending.
                        AudioService.onPlaylistExpanded(playlist);
	            		broadcastExpanded(playlist);
                    // The save runs only after the expanded broadcast, so EXPANDED is reported
                    // before SAVING and SAVED.
                    if (alsoSave) {
		                savePlaylist(playlist, filename);
		               	}
	            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, loadedPlaylistId);
            		}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	}
            	}
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
               	// savePlaylist reports ERROR_SAVING when currentPlaylist is null.
               	savePlaylist(Podcast35039_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the stored playlist only if it loaded and is fresh enough, otherwise null. A
     * cancelled load leaves the status at LOADING. A failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            long now = System.currentTimeMillis();
            try {
        		loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed()) {
        			// nothing was loaded
        			if (!loader.isCancelled()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        				}
        			}
            	else {
    	            // A max age of 0 or less skips this check. For example, a max age of 86400000
    	            // and a timestamp 90000000 ms old gives STALE and a null result. A timestamp
    	            // in the future gives a negative age and is also stale.
    	            long ageMillis = now - loader.timestamp;
    	            if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
    	            	setStatus(PlaylistStatus.STALE);
    	                }
    	            else {
        				playlist = loader.getPlaylist(this);
    	        		setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only when a fresh playlist is loaded.
                        AudioService.onPlaylistLoaded(playlist);
    	            	}
            		}
	                } 
            catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
                } 
            catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return playlist;
		}

	/**
	 * The playlist goes into a new store held in loader, and the status is SAVING, so onDestroy
	 * does not mark the save cancelled. Success sets SAVED and broadcasts the filename. A null
	 * playlist, a null or empty filename, or an IOException all reach ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
            	setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistStore(playlist);
				if (loader != null) {
		            try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						return;
		               	} 
		            catch (IOException e) {
		            	e.printStackTrace();
		                }
	            	}
            	}
        	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
		}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_PREFERENCE_KEY, status);
		}
	
	private void persistStatus(String key, PlaylistStatus status) {
    	SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so a readStatus call made right after sees the new
    			// value.
    			editor.commit();
    			}
    		}
		}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
	   		Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending because the intent carries only the filename
            // and id; receivers get the playlist itself from getCurrentPlaylist.
            Podcast35039_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
			}
		}
	 
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
	   		Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending for the same reason as in broadcastLoaded.
            Podcast35039_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
			}
	   	}

	private void broadcastSaved(String filename) {
   		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	   	}

	private void broadcastNotLoaded(String filename) {
   		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell why the playlist was not loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		}

	private void broadcastError(String fileName, String playlistId) {
   		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id extras are added only when given, so receivers must allow for either
        // being absent.
        if (fileName != null) {
		    intent.putExtra(EXTRA_FILENAME, fileName);
		    }
        if (playlistId != null) {
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		    }
		broadcastManager.sendBroadcast(intent);
	   	}

	}
