/*
 * Keeps an in-memory map of audio downloads keyed by source URI and tied to a named cache file,
 * and drives separate services that download files, save and load cache files, and record
 * downloads in other cache files. Callers start it with action intents or bind to it and call its
 * public methods. Each request becomes an intent to a helper service, and the helper's result
 * comes back as a local broadcast. Four inner receivers handle those broadcasts: they update the
 * current map, the pending-download set and the foreground notification, then rebroadcast under
 * this service's own action names. The state they share is the static registry of maps by file
 * name, the static running reference, the current, saving, loading and queued file names, and the
 * change and save timestamps that decide when a save is due. onCreate registers the receivers
 * before any request is handled, and onDestroy unregisters them before its final save.
 */
package com.mivorio.dev711371.app835458;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
		implements CacheListing
{

	/**
	 * Every extra, action and broadcast name below is built from this prefix, so changing it
	 * changes every name exchanged with the helper services and with listeners.
	 */
	private static final String intentPackage = "com.mivorio.dev711371.app835458";

	/**
	 * Used both when creating the channel on API 26+ and when building the download notification;
	 * both must use the same id for the notification to land in the channel created here.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * EXTRA_FILENAME carries a cache file name to the saver and loader and back in their
	 * broadcasts; EXTRA_FILE carries an item key in status-change and error broadcasts.
	 */
	private static final String EXTRA_FILENAME = intentPackage + ".extra.FILENAME";
	private static final String EXTRA_FILE = intentPackage + ".extra.FILE";

	/**
	 * Extras put on the FileDownloader request in startDownload or read back from its broadcasts:
	 * source URI, target path, accept header, rejected MIME types, overwrite and autoplay flags,
	 * request time and progress byte counts.
	 */
	private static final String EXTRA_FROM_URI = intentPackage + ".extra.FROM_URI";
	private static final String EXTRA_TO_PATH = intentPackage + ".extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = intentPackage + ".extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
			intentPackage + ".extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = intentPackage + ".extra.OVERWRITE";
	private static final String EXTRA_AUTOPLAY = intentPackage + ".extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = intentPackage + ".extra.AUTOPLAY_INTENT";
	private static final String EXTRA_TIMESTAMP = intentPackage + ".extra.TIMESTAMP";
	private static final String EXTRA_PROGRESS_BYTES = intentPackage + ".extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = intentPackage + ".extra.TOTAL_BYTES";

	/**
	 * Key and path put on the updater request, and read back from the updater's broadcasts to
	 * identify the downloaded item.
	 */
	private static final String EXTRA_KEY =
			intentPackage + ".extra.KEY";
	private static final String EXTRA_PATH =
			intentPackage + ".extra.PATH";

	/**
	 * Holds CacheState.name(), so a receiver of a status-change broadcast can turn it back into
	 * the enum with valueOf.
	 */
	private static final String EXTRA_STATUS =
			intentPackage + ".extra.STATUS";
	private static final String EXTRA_ERROR_MESSAGE =
			intentPackage + ".extra.ERROR_MESSAGE";

	/**
	 * ONLY_IF_CHANGED is set by requestSave and checked in the SAVE_CACHE branch; MERGE_AND_DELETE
	 * marks loads started by mergeCacheFile and is read back from loader broadcasts to choose the
	 * merge handling.
	 */
	private static final String EXTRA_ONLY_IF_CHANGED =
			intentPackage + ".extra.ONLY_IF_CHANGED";
	private static final String EXTRA_MERGE_AND_DELETE =
			intentPackage + ".extra.MERGE_AND_DELETE";

	/**
	 * Names the cache file that was current when a download or cancel was requested, so the
	 * downloader receiver can tell whether the result belongs to the current map.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME =
			intentPackage + ".extra.AUDIO_CACHE_FILENAME";

	/**
	 * Actions dispatched by onStartCommand; any other action falls through all branches and only
	 * returns START_NOT_STICKY.
	 */
	private static final String ACTION_START =
			intentPackage + ".AudioCache.action.START";
	private static final String ACTION_DOWNLOAD =
			intentPackage + ".AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE =
			intentPackage + ".AudioCache.action.DELETE";
	private static final String ACTION_LOAD_CACHE =
			intentPackage + ".AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SAVE_CACHE =
			intentPackage + ".AudioCache.action.SAVE_CACHE";
	private static final String ACTION_SET_ITEM =
			intentPackage + ".AudioCache.action.SET_ITEM";

	/**
	 * Actions this service broadcasts through LocalBroadcastManager, each with the DEFAULT
	 * category added.
	 */
	private static final String BROADCAST_PREFIX =
			intentPackage + ".AudioCache.broadcast.";

	private static final String BROADCAST_DOWNLOADED =
			BROADCAST_PREFIX + "DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING =
			BROADCAST_PREFIX + "DOWNLOADING";
	private static final String BROADCAST_ALREADY_IN_CACHE =
			BROADCAST_PREFIX + "ALREADY_IN_CACHE";
	private static final String BROADCAST_LOADED =
			BROADCAST_PREFIX + "LOADED";
	private static final String BROADCAST_SAVED =
			BROADCAST_PREFIX + "SAVED";
	private static final String BROADCAST_CANCELLED =
			BROADCAST_PREFIX + "CANCELLED";
	private static final String BROADCAST_DELETED =
			BROADCAST_PREFIX + "DELETED";
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_STATUS_CHANGE =
			BROADCAST_PREFIX + "STATUS_CHANGE";

	/**
	 * The cancel action sent to FileDownloader and the five broadcasts it reports with; the
	 * downloader receiver's filter lists all five.
	 */
	private static final String DOWNLOADER_ACTION_CANCEL =
			intentPackage + ".FileDownloader.action.CANCEL";
	private static final String DOWNLOADER_BROADCAST_PREFIX =
			intentPackage + ".FileDownloader.broadcast.";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
			DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
			DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_CANCELLED =
			DOWNLOADER_BROADCAST_PREFIX + "CANCELLED";
	private static final String DOWNLOADER_BROADCAST_PROGRESS =
			DOWNLOADER_BROADCAST_PREFIX + "PROGRESS";
	private static final String DOWNLOADER_BROADCAST_ERROR =
			DOWNLOADER_BROADCAST_PREFIX + "ERROR";

	/**
	 * Save results, matched against savingFile by AudioCacheSaverReceiver.
	 */
	private static final String SAVER_BROADCAST_PREFIX =
			intentPackage + ".AudioCacheSaver.broadcast.";
	private static final String SAVER_BROADCAST_SAVED =
			SAVER_BROADCAST_PREFIX + "SAVED";
	private static final String SAVER_BROADCAST_CANCELLED =
			SAVER_BROADCAST_PREFIX + "CANCELLED";
	private static final String SAVER_BROADCAST_ERROR =
			SAVER_BROADCAST_PREFIX + "ERROR";

	/**
	 * Load results, handled by AudioCacheLoaderReceiver; FILE_NOT_FOUND is handled apart from
	 * ERROR so merge loads can mark a missing file.
	 */
	private static final String LOADER_BROADCAST_PREFIX =
			intentPackage + ".AudioCacheLoader.broadcast.";
	private static final String LOADER_BROADCAST_LOADED =
			LOADER_BROADCAST_PREFIX + "LOADED";
	private static final String LOADER_BROADCAST_CANCELLED =
			LOADER_BROADCAST_PREFIX + "CANCELLED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
			LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_ERROR =
			LOADER_BROADCAST_PREFIX + "ERROR";

	/**
	 * The action that asks AudioCacheUpdater to record a download in a cache file other than the
	 * current one, and the results it reports back.
	 */
	private static final String UPDATER_BROADCAST_PREFIX =
			intentPackage + ".AudioCacheUpdater.broadcast.";
	private static final String UPDATER_ACTION_SET_DOWNLOADED =
			intentPackage + ".AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String UPDATER_BROADCAST_SAVED =
			UPDATER_BROADCAST_PREFIX + "SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED =
			UPDATER_BROADCAST_PREFIX + "CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR =
			UPDATER_BROADCAST_PREFIX + "ERROR";


	/**
	 * Capacity passed to every AudioCacheMap this service creates, and returned by
	 * getDefaultCapacity.
	 */
	private static final int DEFAULT_CACHE_MAP_CAPACITY = 1024;


	/** Broadcast Managers */
	LocalBroadcastManager broadcastManager;

	/** Receivers */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Each receiver is created and registered once in onCreate and unregistered and nulled in
	 * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/** Cache sets */
	private static Map<String, AudioCacheMap> cacheMaps;

	/** The running service, in whose current map AudioService marks the play state of its track */
	static AudioCacheService running;

	/** State */
	private String currentFile = "";
	/** file to be loaded next (data in memory waiting to be saved) */
	private String queuedFile = "";
	/** file that is being saved */
	private String savingFile;
	/** file that is being loaded */
	private String loadingFile;
	/**
	 * Set by mapStatusListener on every status change and by the loader receiver after a load or
	 * merge; hasUnsavedChanges compares it with lastSaveMillis.
	 */
	private long lastChangeMillis; // time currently loaded map was last modified
	private long lastSaveMillis; // time currently loaded map was last saved
	/**
	 * Copied into lastSaveMillis when the save completes, so changes made while the save runs
	 * still count as unsaved. Example: a change at 100, save started (snapshot 100), another
	 * change at 150, save done: lastSaveMillis becomes 100 and 150 > 100 keeps the map dirty.
	 */
	private long savingChangeMillis; // last change time of the map when the running save started


	/** Download requests that have been queued therefore are active */
	private Set<String> pendingDownloads;

	// Used to track active downloads, to remove foreground notification when all download complete
	private int activeDownloads; // Number of downloads in progress, for foreground notification;
	/**
	 * Fetched in onCreate; creates the channel and posts progress updates under the same id as the
	 * foreground notification, so each update replaces it.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and reused for every download, so text and progress
	 * set on it carry over to the next build.
	 */
	private NotificationCompat.Builder notificationBuilder;


	/**
	 * Attached to every map this service creates or adopts. It turns the map's delete result into
	 * a DELETED broadcast on success, or an ERROR broadcast carrying a message with the path on
	 * failure.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onFileDeleted(String key, String oldPath, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, oldPath);
			}
			else
			{
				broadcastErrorMessage(key,
						getString(R.string.unable_to_delete_file, oldPath));
			}
		}
	};

	/** Current Cache Map */
	private AudioCacheMap cacheMap = new AudioCacheMap(
			DEFAULT_CACHE_MAP_CAPACITY, deleteListener);


	/** Status change listener for interface elements */
	private StatusListener statusListener;
	/**
	 * Installed as the status listener of the current map. Every status change stamps
	 * lastChangeMillis, which is what makes hasUnsavedChanges true and lets saveIfChanged write
	 * the map. It then broadcasts STATUS_CHANGE with the key and state name, and finally forwards
	 * the change to the UI listener if one is set.
	 */
	private StatusListener mapStatusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangeMillis = System.currentTimeMillis();

			// Broadcast then call listener
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(intent);

			// Call listener
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);

		}
	};


	/** implements binding **/
	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a ServiceBinder holding this instance, so they call the public methods
		// directly instead of sending action intents.
		return new ServiceBinder<AudioCacheService>(this);
	}

	// Unbind
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;// Allow the method onRebind(Intent) to be called in the future when a new client binds to this service
	}


	/** Create Service **/
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Publishes this instance through the static field as soon as the service exists;
		// onDestroy clears it only if it still points here.
		running = this;
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; this one uses low importance, no lights,
		// vibration or badge, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// create cache map if needed
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
			this.cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
		// The field initializer builds the map with only the delete listener, so status changes
		// reach mapStatusListener only from this line on.
		this.cacheMap.statusListener = this.mapStatusListener;

		// Create receivers

		// Downloader receiver
		if (downloaderReceiver == null)
		{
            // Adding the DEFAULT category to the filter lets broadcasts that carry that category
            // still match, because a filter must contain every category of an intent it accepts.
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				this.broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Saver receiver
		if (saverReceiver == null)
		{
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				this.broadcastManager.registerReceiver(saverReceiver, filter);
				// Registering the saver receiver resets savingFile to empty, so startSaver sees no
				// save in progress.
				this.savingFile = "";
			}
		}

		// Loader receiver
		if (loaderReceiver == null)
		{
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(loaderReceiver, filter);
				// Likewise resets loadingFile, so the first startLoad is not taken for a
				// duplicate.
				this.loadingFile = "";
			}
		}

		// Updater receiver
		if (updaterReceiver == null)
		{
            // Updater results arrive with the item key, not a cache file name, and are matched
            // against pendingDownloads.
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
				this.broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}


	/** Start Service handler **/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each recognised action runs one branch below; the service itself stays started until it
		// is stopped or destroyed.
		String action = intent.getAction();

        if (action.equals(ACTION_START))
		{
			// Starting the service is all that is needed
		}
        else if (action.equals(ACTION_SAVE_CACHE))
		{
			// Save current cache
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing file name falls back to currentFile; if that is empty too,
			// startSaver receives no usable name and does nothing.
			if (fileName == null || fileName.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
					fileName = currentFile;
			}

			// Only save if specified file needs saving
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// Without ONLY_IF_CHANGED the save is forced; with it the save runs only when a change
			// is newer than the last completed save.
			if (!onlyIfChanged || this.hasUnsavedChanges())
				saveCache(fileName);
        }
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			// Load cache
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
					fileName = currentFile;
			}

			// startLoad drops the request if the name is empty or equals the file already being
			// loaded.
			startLoad(fileName);
        }
		else if (action.equals(ACTION_SET_ITEM))
		{
			// Not handled
        }
		else if (action.equals(ACTION_DOWNLOAD))
		{
			// Download requested file and add to cache
			final String fromUri =
					intent.getStringExtra(EXTRA_FROM_URI);
			// Overwrite skips the already-cached shortcut in startDownload; autoplay and its
			// PendingIntent travel to the downloader and come back in its DOWNLOADED broadcast.
			boolean overwrite =
					intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay =
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent autoplayIntent =
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			// The boolean result is not used here; intent callers learn the outcome from the
			// broadcasts.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
		else if (action.equals(ACTION_DELETE))
		{
			// Delete cached entry and its file
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// Deletion is keyed by the source URI, the same key used for downloading.
			deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
		// START_NOT_STICKY
		//	If the system kills the service after onStartCommand(),
		//	don't recreate the service, unless there are pending intents to deliver.
	}




	/* ******************** SERVICE ******************** */


	/** Foreground handling **/

	/** Count the download and start foreground **/
	private void startDownloadForeground(Notification notification)
	{
		// Each started download adds one; the downloader and updater receivers subtract one on
		// completion, cancel, error or updater result, and stop foreground when the count reaches
		// zero. Calling startForeground again with the same id replaces the notification rather
		// than adding one.
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}


    /** Cache saving **/

	/** Return true if cache changed since last saved */
	private boolean hasUnsavedChanges()
	{
		// Strictly greater, so equal times count as saved; both start at zero, so a fresh instance
		// reports no changes until its first status change.
		return lastChangeMillis > lastSaveMillis;
	}
	/** Save cache if changed since last saved **/
	private void saveIfChanged()
	{
		// Always saves under currentFile; an empty currentFile makes startSaver a no-op.
		if (hasUnsavedChanges())
			startSaver(currentFile, cacheMap);
	}
	// Save immediately
	private void saveCache(String fileName)
	{
		// Saves the current map under the given name whether or not it changed.
		startSaver(fileName, this.cacheMap);
	}
	/**
	 * The saver intent carries only the file name, so the map is first registered under that name,
	 * where findCacheMap can reach it. A second request for the name already being saved is
	 * dropped until a saver broadcast clears savingFile.
	 */
	private void startSaver(String fileName, AudioCacheMap saveMap)
	{
		// Can't save if no file name specified
		if (fileName != null && fileName.length() > 0)
		{
			// Can't save if no current cache map
			if (saveMap != null)
			{
				// Can't start if already saving specified file
				if (!fileName.equals(this.savingFile))
				{
					Intent intent = new Intent(this, AudioCacheSaver.class);

					// register cache map for file saved
					registerCacheMap(fileName, saveMap);

					intent.putExtra(EXTRA_FILENAME, fileName);
					// savingFile marks the save in progress, and the change-time snapshot is what
					// lastSaveMillis becomes when SAVED arrives for this file.
					savingFile = fileName;
					savingChangeMillis = lastChangeMillis;

					// Started as a foreground service, which lets it start even when the app is in
					// the background on API 26+.
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

    /** Cache loading **/
	final void startLoad(String fileName)
	{
		// Can't load if no file name specified
		if (fileName != null && fileName.length() > 0)
		{
			// Can't start if already loading
			if (!fileName.equals(this.loadingFile))
			{
				// The loader gets only the file name; its LOADED, FILE_NOT_FOUND, CANCELLED or
				// ERROR broadcast is handled by AudioCacheLoaderReceiver.
				Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra(EXTRA_FILENAME, fileName);
				// Set before starting the loader, so repeated requests for the same file are
				// ignored until a loader broadcast for it clears loadingFile.
				this.loadingFile = fileName;

				// loadingFile is cleared on LOADED, ERROR or CANCELLED
				this.startService(intent);

				// Loading the queued file directly consumes the queue entry, so the saver receiver
				// will not start it a second time.
				if (fileName.equals(queuedFile))
					queuedFile = "";
			}
		}
	}

	/** Register cache map for specified cache file */
	public static void registerCacheMap(String key, AudioCacheMap newMap)
	{
		// An empty key is ignored; a null map removes the entry. Example: registerCacheMap("a", m)
		// then registerCacheMap("a", null) leaves nothing under "a". The registry is a
		// ConcurrentHashMap created on first use and shared by every instance of the service.
		if (key != null && key.length() > 0)
		{
			// Create holding map if needed
			if (AudioCacheService.cacheMaps == null)
				AudioCacheService.cacheMaps =
						new ConcurrentHashMap<String, AudioCacheMap>();

			// Keep a reference to cache map
			if (AudioCacheService.cacheMaps != null)
			{
				if (newMap != null)
					AudioCacheService.cacheMaps.put(key, newMap);
				else
					AudioCacheService.cacheMaps.remove(key);
			}
		}
	}

	/** Find cache map for specified cache file */
	public static AudioCacheMap findCacheMap(String key)
	{
		// Returns null for an empty key, before any map was registered, or when nothing is
		// registered under the key.
		AudioCacheMap foundMap = null;

		if (key != null && key.length() > 0 && cacheMaps != null)
			foundMap = AudioCacheService.cacheMaps.get(key);

		return foundMap;
	}


	/** The downloaded file of key in any loaded cache map, null if none holds it. */
	public static String findDownloadedFile(String key)
	{
		// Searches every registered map, not just the current one; ConcurrentHashMap iteration
		// order is unspecified, so when several maps hold the key, which one's path is returned is
		// not defined.
		if (cacheMaps != null)
			for (AudioCacheMap map : cacheMaps.values())
				if (map.hasEntry(key))
					return map.getFilePath(key);
		return null;
	}


	/** Load then merge and delete cache file */
	public final void mergeCacheFile(String fileName)
	{
		// ignore if no file name specified
		if (fileName.length() > 0)
		{
			// ignore if specified cache file was marked as not found
			boolean markedNotFound =
					isMarkedNotFound(this, fileName);
			// Files marked not found in preferences, because a merge already deleted them or the
			// loader could not find them, are skipped, so they are not loaded again.
			if (!markedNotFound)
			{
				// ignore if specified cache map is the current map
				if (!fileName.equals(currentFile))
				{
					// MERGE_AND_DELETE routes the loader's result to the merge branch of
					// AudioCacheLoaderReceiver, which merges only if a map for this file is found
					// in the registry.
					Intent intent = new Intent(this, AudioCacheLoader.class);

					intent.putExtra(EXTRA_FILENAME, fileName);
					intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

					startService(intent);
				}
			}
		}
	}


	/** Register and save current map */
	private void persistCurrent()
	{
		// Registers before saving so the map stays reachable under the old file name after
		// switchCacheMap replaces cacheMap.
		registerCacheMap(currentFile, this.cacheMap);
		saveCache(currentFile);
	}


	/** Switch to specified cache file */
	private void switchCacheMap(String fileName, boolean merging)
	{
		// find any map already loaded for the specified file
		AudioCacheMap foundMap = findCacheMap(fileName);
		// No registered map: a new empty map is registered under the name and a load is started.
		// When the loader reports LOADED for the current file, the receiver calls this again and
		// takes the found-map branch.
		if (foundMap == null)
		{
			// create a new map and load it
			this.cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
			this.cacheMap.statusListener = this.mapStatusListener;
			// register newly created cache
			registerCacheMap(fileName, this.cacheMap);

			startLoad(fileName);
		}
		else
		{
			// update foundMap to use this service's listeners
			foundMap.deleteListener = deleteListener;
			// The found map may have been registered by another code path or an earlier instance,
			// so its listeners are re-pointed at this instance before it becomes current.
			foundMap.statusListener = mapStatusListener;

			// merge in changes from original map if requested
			if (merging && this.cacheMap != null && foundMap != this.cacheMap)
				foundMap.merge(this.cacheMap);

			// use found map
			this.cacheMap = foundMap;
		}
		// Set in both branches, so the loader receiver sees the new name as current when its
		// LOADED broadcast arrives.
		this.currentFile = fileName;
	}

    /** Set current FileName ie switch cache map **/
    public final void setCurrentFile(String fileName)
    {
		// Ignore if no file name
		if (fileName.length() > 0)
		{
			// cacheMap is null only after onDestroy; then the switch happens without saving or
			// merging.
			if (this.cacheMap != null)
			{
				// Ignore if new file name matches current file name
				if (fileName.equals(currentFile))
				{
					return;
				}
				else // switch to new file name
				{
					// if there is a current file, save its map first
					if (currentFile != null && currentFile.length() > 0)
					{
						// The old map is registered and saved under its own name first, and the
						// switch does not merge, so the new file's map keeps only its own entries.
						persistCurrent();
						switchCacheMap(fileName, false);
					}
					else
					{
						// With no current file, entries gathered while unnamed are merged into the
						// found map for the new file. A freshly created map gets no merge here;
						// the merge comes when its load completes.
						switchCacheMap(fileName, true);
					}

				}
			}
			else
			{
				switchCacheMap(fileName, false);
			}
		}
    }


    /** Download and Delete **/
	public final boolean downloadFile(String fromUrl, boolean autoplay)
	{
		// Never overwrites and passes no autoplay PendingIntent, so autoplay only sets the flag
		// carried through the downloader.
		return startDownload(
				fromUrl, false, autoplay, null);
	}


	/**
	 * Built once and shared by the start-of-download notification and every progress update;
	 * setOnlyAlertOnce keeps later updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/** Download and add to cache **/
	// Return true if started or pending
	public final boolean startDownload(String fromUrl,
			boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI already pending returns true without a new request or another foreground count.
		if (isPending(fromUrl))
			return true;

		boolean startedOrPending = false;

		if (this.cacheMap != null)
		{
			if (fromUrl != null && fromUrl.length() > 0)
			{
				boolean downloadIt = true; // assume will

				// Skip download that is already cached unless overwrite specified
				if (!overwrite && this.cacheMap.hasEntry(fromUrl))
				{
					// An entry whose file still exists is reported as READY and ALREADY_IN_CACHE;
					// an entry whose file is missing falls through to a fresh download.
					String outputName = this.cacheMap.getFilePath(fromUrl);
					File targetFile = new File(outputName);
					if (targetFile.exists())
					{
						downloadIt = false;

						// Item already in cache
						this.cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);

						broadcastAlreadyInCache(fromUrl, outputName);

						startedOrPending = true;
					}
				}

				if (downloadIt)
				{
					// When storage is not ready, no status is set and false is returned.
					if (CacheSettings.isStorageAvailable())
					{
						// Foreground starts before queueing, with empty text until the first
						// progress broadcast fills in the file name.
						startDownloadForeground(getNotificationBuilder()
								.setContentText("").build());
						// Going through the map's setStatus fires mapStatusListener, so QUEUED is
						// broadcast and marks the map as changed.
						this.cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);

						// Ensure cache directory exists
						File requiredDirectory = new File(this.cacheMap.getCacheDirectory());
						// mkdirs does nothing if the directory already exists.
						requiredDirectory.mkdirs();

						// Download file
						String tempDownloadPath =
								this.cacheMap.createTempPath(fromUrl);
						// The temp path is kept in the map only; the downloader is sent the final
						// path.
						this.cacheMap.setTempPath(fromUrl, tempDownloadPath);

						Intent intent2 =
								new Intent(this, FileDownloader.class);
						intent2.putExtra(EXTRA_FROM_URI, fromUrl);

						intent2.putExtra(EXTRA_TO_PATH,
								this.cacheMap.getFilePath(fromUrl));

						// Accepts any audio type and rejects text/html.
						intent2.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
						intent2.putExtra(EXTRA_AUTOPLAY, autoplay);
						// Tags the request with the cache file current now, so the result can
						// still be matched after the current file changes.
						intent2.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
						intent2.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
						if (autoplayIntent != null)
							intent2.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
						intent2.putExtra(EXTRA_OVERWRITE, false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
						unacceptableMimeTypes.add("text/html");
						intent2.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
								unacceptableMimeTypes);

						startService(intent2);

						// Recorded as pending after the request is sent; every receiver that
						// releases a foreground count removes the URI from here.
						addPending(fromUrl);

						startedOrPending = true;
					}
				}
			}
		}
		return startedOrPending;
	}

	public final void cancelDownload(String fromUrl)
	{
		// If queued or downloading
		if (this.cacheMap != null)
		{
			if (fromUrl != null && fromUrl.length() > 0)
			{
				// Only QUEUED or DOWNLOADING items get the explicit cancel action; the outcome
				// comes back as a CANCELLED or other downloader broadcast.
				CacheItem.CacheState currentStatus = this.cacheMap.getStatus(fromUrl);
				if (
						currentStatus != null &&
						(currentStatus == CacheItem.CacheState.QUEUED ||
						currentStatus == CacheItem.CacheState.DOWNLOADING)
					)
				{
					Intent intent2 = new Intent(
							DOWNLOADER_ACTION_CANCEL, null,
							getApplicationContext(), FileDownloader.class);

					intent2.putExtra(EXTRA_FROM_URI, fromUrl);
					intent2.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					intent2.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

					startService(intent2);
				}
			}
		}
	}


	/** Delete downloaded file and reset its cache entry **/
	public final boolean deleteCachedFile(String key)
	{
		// Becomes true as soon as the entry exists, even though the file deletion below may run
		// and fail later on a background task.
		boolean deletionEnacted = false;

		if (this.cacheMap != null)
		{
			if (key != null && key.length() > 0 &&
					CacheSettings.isStorageAvailable())
			{
				// Delete existing file
				if (this.cacheMap.hasEntry(key))
				{
					deletionEnacted = true;

					String deletePath = this.cacheMap.getFilePath(key);
					if (deletePath != null && deletePath.length() > 0)
					{
						File deleteFile = new File(deletePath);
						// Existing files are deleted by a FileDeleteTask; the entry is reset and
						// DELETED broadcast only in its callback on success, otherwise an ERROR
						// with the path is broadcast.
						if (deleteFile.exists())
						{
							// File is deleted asynchronously before the entry is reset
							final String key2 = key;
							final String deletePath2 = deletePath;

							FileDeleteTask deleteTask =
									new FileDeleteTask(
											new FileDeleteTask.DeleteCallback()
							{
								@Override
								public final void onDeleted(boolean success)
								{
									if (success)
									{
										// The callback reads cacheMap when it runs, which is the
										// map current at that moment, not necessarily the one the
										// key was found in.
										AudioCacheService.this.cacheMap.setEntryFlag(key2, false);
										AudioCacheService.this.cacheMap.setStatus(key2, CacheItem.CacheState.READY);
										broadcastDeleted(key2, deletePath2);
									}
									else
									{
										broadcastErrorMessage(key2,
												getString(R.string.unable_to_delete_file, deletePath2));
									}
								}
							});
							deleteTask.execute(deletePath);
						}
						else
						{
							// If no file is left on disk, the entry is reset at once and no
							// DELETED broadcast is sent.
							this.cacheMap.setEntryFlag(key, false);
							this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
						}
					}
				}
			}
		}
		return deletionEnacted;
	}


	/**
	 * Each accessor below delegates to the current map and falls back to a neutral value when
	 * there is none: empty string, CacheItem.empty(), false, -1 or NONE.
	 */
	public final String getCacheDirectory()
	{
		String cacheDirectory = "";
		if (this.cacheMap != null)
		{
			cacheDirectory = this.cacheMap.getCacheDirectory();
		}
		return cacheDirectory;
	}

	/** Provide item by key */
	public final CacheItem getItem(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.getItem(key);

		return CacheItem.empty();
	}

	/** Return true if has item with specified key */
	public final boolean containsItem(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.containsItem(key);

		return false;
	}
	public final boolean hasEntry(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.hasEntry(key);

		return false;
	}
	public final void setEntryFlag(String key, boolean value)
	{
		if (this.cacheMap != null)
			this.cacheMap.setEntryFlag(key, value);
	}

	/**
	 * getProgress and getStatus implement CacheListing, so callers holding only that interface see
	 * the current map's values.
	 */
	@Override
	public final int getProgress(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.getProgress(key);

		return -1;
	}
	/**
	 * Forwards to the map's setProgress; the map decides whether that fires a status change.
	 */
	public final void setProgress2(String key, int progress)
	{
		if (this.cacheMap != null)
			this.cacheMap.setProgress(key, progress);
	}
	@Override
	public final CacheItem.CacheState getStatus(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.getStatus(key);

		return CacheItem.CacheState.NONE;
	}
	public final void setStatus(String key, CacheItem.CacheState status)
	{
		if (this.cacheMap != null)
			this.cacheMap.setStatus(key, status);
	}
	public final void setProgressAndStatus(
			String key, int progress, CacheItem.CacheState status)
	{
		if (this.cacheMap != null)
			this.cacheMap.setProgressAndStatus(key, progress, status);
	}

	/**
	 * Returns the final cache path, the one sent to the downloader as the target, not the temp
	 * path.
	 */
	public final String getFilePath(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.getFilePath(key);

		return "";
	}
	public final String getTempPath(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.getTempPath(key);

		return "";
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Cleared only if this instance is still published, so a newer instance that set running
		// is not cleared.
		if (running == this)
			running = null;
		// Unregister receivers

		if (this.downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			this.saverReceiver = null;
			this.savingFile = "";
		}
		if (this.loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}
		if (this.updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			this.updaterReceiver = null;
		}

		// Runs after the saver receiver is unregistered, so this instance never sees the result of
		// its own final save.
		saveIfChanged();

		// The map can outlive the service in the static registry, so its listeners are detached to
		// stop it calling into the destroyed service.
		if (this.cacheMap != null)
		{
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;

		super.onDestroy();

	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}




	/* ******************** BROADCASTS ******************** */


	/** Notifications / Broadcasts **/
	final void broadcastDownloaded(String fromUri, String outputName)
	{
		// Sent by both the downloader receiver and the updater receiver, so listeners get
		// DOWNLOADED whether the item went to the current map or another cache file.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, outputName);

		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(String fromUri, String outputName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, outputName);

		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromUri, String outputName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, outputName);

		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * A generic error with an empty file key and no message, used when the helper gave no detail.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");

		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Error with both the affected key and a readable message.
	 */
	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, key);

		broadcastManager.sendBroadcast(intent);
	}


	/** Broadcast receivers **/

	/** Receiver of download service activity */
    public class FileDownloaderReceiver extends
			android.content.BroadcastReceiver
    {
        /**
         * A result is tied to the current map when the broadcast's cache file name equals
         * currentFile or the URI is an item of the current map; otherwise only pending bookkeeping
         * and the updater hand-off apply.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String fileName =
            		intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // A missing cache file name never matches, so such a result relies on the current map
            // containing the URI.
            boolean matchesCurrentFile = false;
            if (fileName != null && fileName.equals(currentFile))
            	matchesCurrentFile = true;

            // Download started
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
                String fromUri =
                		intent.getStringExtra(EXTRA_FROM_URI);

				// Started for the current cache file or an item of the current map
                if (fromUri != null && fromUri.length() > 0 &&
                	(matchesCurrentFile || cacheMap.containsItem(fromUri))
                   )
                {
					String outputName =
							intent.getStringExtra(EXTRA_TO_PATH);

					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					// Re-adding is harmless because pendingDownloads is a set; it also tracks
					// downloads that reach DOWNLOADING without passing through startDownload here.
					addPending(fromUri);

					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_DOWNLOADING);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_FROM_URI, fromUri);
					intent2.putExtra(EXTRA_TO_PATH, outputName);
					broadcastManager.sendBroadcast(intent2);
                }
            }
            // Download completed
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                String fromUri =
                		intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0)
                {
					// Only process if matches current file or item of the current map
					if (matchesCurrentFile || cacheMap.containsItem(fromUri))
					{
						String outputName =
								intent.getStringExtra(EXTRA_TO_PATH);

						// The entry flag marks the file as present before the status change is
						// broadcast, so listeners see a complete entry.
						cacheMap.setEntryFlag(fromUri, true);

						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						// Autoplay if requested
						{
							// The autoplay PendingIntent is sent once the file is in place; if it
							// was cancelled, the exception is dropped and the download still
							// counts as done.
							boolean autoplay =
									intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
							if (autoplay)
							{
								PendingIntent autoplayIntent =
										intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
								if (autoplayIntent != null)
								{
									try
									{
										autoplayIntent.send();
									}
									catch (PendingIntent.CanceledException e)
									{}
								}
							}
						}

                        // Decided before the URI is removed from pending, because isPending would
                        // be false afterwards.
                        boolean stopForeground = matchesCurrentFile || isPending(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

		                // Notify listeners
		                broadcastDownloaded(fromUri, outputName);


						// Example: two downloads started from the current file give a count of 2;
						// the first completion leaves 1 and foreground stays; the second leaves 0,
						// saves if changed and removes the notification.
						if (stopForeground)
						{
							// Decrement activity count and stop foreground when no download is left
							activeDownloads -= 1;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0; // reset defensively
		                		saveIfChanged();
								stopForeground(true);
							}
						}

					}

					// Download for another cache file: let the updater record it in that file
					if (!matchesCurrentFile)
					{
		            	// Downloads tagged with another cache file are handed to AudioCacheUpdater
		            	// with all original extras, keeping the autoplay ones, plus the file name,
		            	// key and path. Its result comes back to AudioCacheUpdaterReceiver, which
		            	// may replay autoplay.
		            	String outputName =
		            			intent.getStringExtra(EXTRA_TO_PATH);
						if (fileName != null && !fileName.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								outputName != null && !outputName.isEmpty())
						{
							Intent intent2 = new Intent(
									AudioCacheService.UPDATER_ACTION_SET_DOWNLOADED,
									null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
								intent2.putExtras(intent.getExtras());

							intent2.putExtra(
									EXTRA_AUDIO_CACHE_FILENAME, fileName);
							intent2.putExtra(
									AudioCacheService.EXTRA_KEY, fromUri);
							intent2.putExtra(
									AudioCacheService.EXTRA_PATH, outputName);

							ContextCompat.startForegroundService(AudioCacheService.this, intent2);
						}

					}
				}
            }
            // Progress updates only the shared notification; no map status changes, so progress
            // does not mark the map as changed.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
            {
                String fromUri =
                		intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0
                	&&
                	(matchesCurrentFile || cacheMap.containsItem(fromUri))
                   )
                {
                    long progressBytes =
                    		intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    long totalBytes =
                    		intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);

			        // Show only the file name of the target path
			        String outputName =
			        		intent.getStringExtra(EXTRA_TO_PATH);
					// Only the last path segment is shown. Example: "/storage/cache/song.mp3"
					// becomes "song.mp3"; a path with no '/' is also checked for '\\'.
					if (outputName == null)
						outputName = "";
					else
					{
						int pathLastChar = outputName.lastIndexOf('/');
						if (pathLastChar < 0)
							pathLastChar = outputName.lastIndexOf('\\');
						if (pathLastChar >= 0)
							outputName = outputName.substring(pathLastChar + 1);
					}

					// Byte counts are cast to int for the progress bar, with the total as the
					// maximum.
					Notification notification = getNotificationBuilder()
							.setContentText(outputName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
		            notificationManager.notify(
		            		R.id.audio_download_notification, notification);
                }
            }
            // A pending URI is handled even when it is no longer in the current map, so its
            // foreground count is still released after the current file changed.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
                String fromUri =
                		intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0
                	&&
                	(matchesCurrentFile || cacheMap.containsItem(fromUri) || isPending(fromUri))
                   )
                {
                	// Status is set only on the current map's item; a pending-only URI just
                	// releases its foreground count.
                	if (matchesCurrentFile || cacheMap.containsItem(fromUri))
                		cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

			        // Stop foreground if current download or pending download
			        if (matchesCurrentFile || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads -= 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0; // reset defensively
			                saveIfChanged();
							stopForeground(true);
						}
					}
                }
            }
            // Handled like a cancel, with ERROR as the status and an error broadcast added.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
                String fromUri =
                		intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0
                	&&
                	(matchesCurrentFile || cacheMap.containsItem(fromUri) || isPending(fromUri))
                   )
                {
                	if (matchesCurrentFile || cacheMap.containsItem(fromUri))
                		cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

					String errorMessage =
							intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                	// If there is a message, pass it on
                	if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_ERROR);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						intent2.putExtra(EXTRA_FILE, fromUri);
						broadcastManager.sendBroadcast(intent2);
					}
                	else
                		// else just report failed download
						broadcastError();

					// Stop foreground if current download or pending download
					if (matchesCurrentFile || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads -= 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0; // reset defensively
			                saveIfChanged();
							stopForeground(true);
						}
					}
                }
            }
        }
    }


    /** Receiver of updater service activity */
    public class AudioCacheUpdaterReceiver extends
			android.content.BroadcastReceiver
    {
        /**
         * Results of recording a download in another cache file; the key is the source URI,
         * matched against pendingDownloads.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action))
            {
            	String keyUri =  intent.getStringExtra(EXTRA_KEY);
            	if (keyUri != null && keyUri.length() > 0)
            	{
					String outputName =
							intent.getStringExtra(EXTRA_PATH);

					// Complete autoplay if requested
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// Autoplay is triggered here for downloads routed through the updater, after
					// the other cache file is updated.
					if (autoplay)
					{
						PendingIntent autoplayIntent =
								intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{}
						}
					}

					// if pending, remove from pending and decrement activity count so service can stop
					boolean hidden = isPending(keyUri);
					// Only pending downloads were counted for foreground, so only they are removed
					// and decremented; DOWNLOADED is broadcast either way.
					if (hidden)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(keyUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(keyUri, outputName);

						activeDownloads -= 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0; // reset defensively
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(keyUri, outputName);

            	}
			}
            // A cancelled or failed update releases the pending count but sends no broadcast of
            // its own.
            if (UPDATER_BROADCAST_CANCELLED.equals(action))
            {
            	String keyUri =  intent.getStringExtra(EXTRA_KEY);
            	if (keyUri != null && keyUri.length() > 0)
            	{
					boolean hidden = isPending(keyUri);
					if (hidden)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(keyUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads -= 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0; // reset defensively
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
            if (UPDATER_BROADCAST_ERROR.equals(action))
            {
            	String keyUri =  intent.getStringExtra(EXTRA_KEY);
            	if (keyUri != null && keyUri.length() > 0)
            	{
					boolean hidden = isPending(keyUri);
					if (hidden)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(keyUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads -= 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0; // reset defensively
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
        }
    }



    /** Receiver of cache save activity */
    public class AudioCacheSaverReceiver extends
			android.content.BroadcastReceiver
    {
        /**
         * Results naming a file other than savingFile are ignored, so a late broadcast from an
         * older save cannot clear the save in progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Save complete
            if (SAVER_BROADCAST_SAVED.equals(action))
            {
                String fileName =
                		intent.getStringExtra(EXTRA_FILENAME);
				// Load next queued file, once current save is finished
                if (fileName != null && fileName.equals(savingFile))
                {
                	// Only a save of the current file moves lastSaveMillis, and only to the
                	// snapshot taken when that save started.
                	if (fileName.equals(currentFile))
                		lastSaveMillis = savingChangeMillis;

                	Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_SAVED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_FILENAME, fileName);
        			broadcastManager.sendBroadcast(intent2);

                    savingFile = "";
                    // A queued load waits until the save finishes, so the loaded data does not
                    // race the file being written.
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                		startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            // A cancelled save clears savingFile without moving lastSaveMillis, so the changes
            // stay unsaved and the next saveIfChanged tries again.
            if (SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String fileName =
                		intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null && fileName.equals(savingFile))
                {
                	broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                		startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            // Same as cancel, but listeners get the generic error broadcast.
            if (SAVER_BROADCAST_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile))
                {
					// notify listener and start next load
                	broadcastError();
                    savingFile = "";
	                if (queuedFile != null && queuedFile.length() > 0)
	                {
                		startLoad(queuedFile);
	                    queuedFile = "";
	                }

                }
            }
        }
    }

    /** Receiver of cache load activity */
    public class AudioCacheLoaderReceiver extends
			android.content.BroadcastReceiver
    {
        /**
         * Merge loads and ordinary loads share the LOADED broadcast; the MERGE_AND_DELETE extra
         * picks the branch.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action))
            {
                String fileName =
                		intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (fileName != null && fileName.length() > 0)
                {
					boolean broadcastLoadedFile = false;
					if (mergeAndDelete)
                	{
						// A merge of the current file is ignored, because merging a map into
						// itself and then deleting its file would lose it.
						if (!fileName.equals(currentFile))
						{
							// The merge proceeds only if a map for the loaded file is in the
							// registry. That map takes in the current map's entries, becomes
							// current and is registered under currentFile, while its old file is
							// deleted, marked not found and dropped from the registry.
							AudioCacheMap foundMap = findCacheMap(fileName);
							if (foundMap != null)
							{
								if (foundMap != null)
								{
									// update foundMap to use this service's listeners
									foundMap.deleteListener = deleteListener;
									foundMap.statusListener = mapStatusListener;

									// merge in changes from original map
									if (foundMap != cacheMap && cacheMap != null)
										foundMap.merge(cacheMap);

									// use found map
									cacheMap = foundMap;
									// register updated map against current file
									registerCacheMap(currentFile, cacheMap);
								}

								// delete merged file
								File deleteFile = getFileStreamPath(fileName);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where cache files are kept by name.
								final String deletePath = deleteFile.getAbsolutePath();
								if (deleteFile.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(
											new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onDeleted(boolean success)
										{
											// Deletion result is ignored
										}
									});
									deleteTask.execute(deletePath);
								}
								// Marked at once, not after the asynchronous delete, so
								// mergeCacheFile will not start this file again.
								markFileNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null)
									cacheMaps.remove(fileName);
								broadcastLoadedFile = true;
							}
							if (broadcastLoadedFile)
							{
								// Stamping a change makes the merged map count as unsaved, so the
								// next saveIfChanged writes it under the current file.
								lastChangeMillis = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
                	}
					else
					{
						// Use loaded map if it is for the current file
						if (fileName.equals(currentFile))
						{
							// Only a load of the current file is adopted; switchCacheMap with
							// merging true folds the map that was current into the loaded one when
							// they differ.
							switchCacheMap(fileName, true);

							if (fileName.equals(queuedFile))
								queuedFile = "";

							broadcastLoadedFile = true;
							loadingFile = "";
						}

						if (broadcastLoadedFile)
						{
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
                }
            }
            // Cleared only when the name matches loadingFile, so cancelled loads of other files
            // leave the current load tracked.
            if (LOADER_BROADCAST_CANCELLED.equals(action))
            {
				String fileName =
                		intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(loadingFile))
                {
                	broadcastCancelled(fileName);

                    loadingFile = "";
                }
            }
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
            {
				String fileName =
                		intent.getStringExtra(EXTRA_FILENAME);

				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// A missing merge file is only marked, so later mergeCacheFile calls skip it; no
				// error is broadcast.
				if (mergeAndDelete)
				{
					// Handle merge file not found silently
					if (fileName != null && fileName.length() > 0)
                	{
						markFileNotFound(AudioCacheService.this, fileName);
					}
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFile))
	                {
	                	AudioCacheService.this.broadcastError();

	                    loadingFile = "";
	                }
				}

            }
            if (LOADER_BROADCAST_ERROR.equals(action))
            {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// Merge errors are not marked, so a later mergeCacheFile call for the same file
				// starts another load.
				if (mergeAndDelete)
				{
					// Handle merge error silently
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFile))
					{
						AudioCacheService.this.broadcastError();

						loadingFile = "";
					}
				}
            }
        }
    }


	/**
	 * Markers are stored under "notfound_" plus the file name in the private preferences file
	 * "AudioCacheService". Example: "cache1" is stored as key "notfound_cache1" with value true.
	 */
	private static final String CACHE_NOT_FOUND = "notfound";
	private static final String NOT_FOUND_PREFIX = CACHE_NOT_FOUND + "_";
	private static void markFileNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
    		SharedPreferences prefs =
            		context.getSharedPreferences(
            				"AudioCacheService",
            				Context.MODE_PRIVATE);
    		if (prefs != null)
            {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null)
                {
					editor.putBoolean(NOT_FOUND_PREFIX + fileName, true);
	                // apply writes to disk in the background but updates the in-memory preferences
	                // at once, so isMarkedNotFound sees the marker immediately.
	                editor.apply();
                }
            }
		}
	}
	/**
	 * False for an empty name or when no marker was stored.
	 */
	private static boolean isMarkedNotFound(Context context, String fileName)
	{
		boolean markedNotFound = false;
		if (fileName != null && fileName.length() > 0)
		{
    		SharedPreferences prefs =
            		context.getSharedPreferences(
            				"AudioCacheService",
            				Context.MODE_PRIVATE);
    		if (prefs != null)
            {
				markedNotFound = prefs.getBoolean(NOT_FOUND_PREFIX + fileName, false);
            }
		}
		return markedNotFound;
	}


	/**
	 * Created lazily as an ArraySet; every removal site sets the field back to null when the set
	 * empties, and isPending treats null as empty.
	 */
	private void addPending(String key)
	{
		if (this.pendingDownloads == null)
			this.pendingDownloads = new ArraySet<String>();
		this.pendingDownloads.add(key);
	}
	/**
	 * A null key is never pending.
	 */
	final boolean isPending(String key)
	{
		return this.pendingDownloads != null &&
				key != null &&
				this.pendingDownloads.contains(key);
	}


	/** Default capacity of a cache map **/
	static int getDefaultCapacity()
	{
		// The same capacity used for the map created at field initialization.
		return DEFAULT_CACHE_MAP_CAPACITY;
	}


	/**
	 * With a live instance this saves directly under currentFile when changed. Otherwise a
	 * SAVE_CACHE intent with ONLY_IF_CHANGED starts the service, and the save still runs only if
	 * that instance has a change newer than its last save.
	 */
	static void requestSave(Context context, AudioCacheService cacheService)
	{
		if (cacheService != null)
		{
			cacheService.saveIfChanged();
		}
		else
		{
			Intent intent = new Intent(ACTION_SAVE_CACHE, null,
					context.getApplicationContext(), AudioCacheService.class);
			// Only save if need sync with saved file
			intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);

			context.startService(intent);
		}
	}
}
