/*
 * Displays a podcast episode list and drives playback and caching for it through two bound
 * services: one that plays audio and one that caches downloaded files. The playlist is either
 * built directly from resource arrays or, when it is expandable, requested from a playlist manager
 * service that loads or expands it and broadcasts the result back. Four local broadcast receivers
 * are registered in onStart and unregistered in onStop. They feed cache, playback and playlist
 * events into the shared fields playlist, audioService and audioCacheService, then refresh the
 * RecyclerView adapter. Whenever a service connects, a background CacheRefreshTask reconciles
 * cache entries with the playlist. Context and options menus start, pause, rewind, download,
 * delete or share tracks, run a two-step permission flow for setting ringtones, and show a
 * track-info dialog whose metadata is fetched asynchronously.
 */
package com.mivorio.dev711371.app835458;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click and context-menu listener for both adapter types: refreshAdapter
 * passes this three times to the PodcastAdapter constructor, so row taps arrive in onItemClick and
 * row long-presses in onCreateItemContextMenu.
 */
public class Podcast33428 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PodcastAdapter.AdapterClickListener, PodcastAdapter.AdapterContextListener {

    // Whether the context menu offers downloading items to the cache.
    private static boolean cacheDownloadEnabled;

    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * with the fixed key "material", and the candidate parent classes come from the string array
     * returned by getParentClassNamesArray.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a string array resource rather than
        // hard-coded, so the parent list can change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33428_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // This is implemented to respond to the list's AdapterClickListener interface
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, is ignored so no episode screen opens for a vanished row.
        if (position < 0) return;

        // CLEAR_TOP brings an existing episode screen to the front instead of stacking a second
        // copy; the chosen row index travels as the TRACK_INDEX extra.
        Intent intent = new Intent(this, Podcast33428_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // Save playlist. We'll load it the next time we need it.
        Podcast33428_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch goes through AdManager.showInterstitial with an ActivityLauncher holding the
        // intent instead of a direct startActivity call; the playlist has already been placed in
        // the playlist manager before this call.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    // This is implemented to respond to the list's AdapterContextListener interface
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for an index that exists in the current playlist. Every entry
        // added below uses the row position as its item id, which is how onContextItemSelected
        // later recovers the track.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        boolean isCurrentPlaylist;
        boolean isCurrentItem;

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Two mutually exclusive menus are chosen here. A remote item that is not local and has no
        // cache entry gets download, stream and transport entries; any other item, provided the
        // cache service is bound, gets play, pause, stop, rewind and delete entries. With no cache
        // service bound, only the header and Share are added.
        if (audioCacheService != null && item != null && item.isRemote() && !item.isLocal() && !audioCacheService.hasEntry(item.uri)) {
            if (cacheDownloadEnabled) {
                CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                // Downloading is offered only when the item is not already queued, downloading,
                // downloaded or playing. For example, a NONE or STOPPED item passes, while a
                // QUEUED item gets neither download entry.
                boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                        && downloadState != CacheItem.CacheState.DOWNLOADING
                        && downloadState != CacheItem.CacheState.DOWNLOADED
                        && downloadState != CacheItem.CacheState.PLAYING;
                if (canDownload) {
                    // Add a 'Download and Play' line where appropriate.
                    if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                        menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    }

                    // Add a 'Download Only' line where appropriate.
                    menu.add(CONTEXT_GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                }
            }

            // Add a 'Cancel Download' line where appropriate.
            if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }

            // Add a 'Stream' line where appropriate.
            CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
            if (streamState != CacheItem.CacheState.STREAMING
                    && streamState != CacheItem.CacheState.DOWNLOADING
                    && streamState != CacheItem.CacheState.DOWNLOADED
                    && streamState != CacheItem.CacheState.PLAYING) {
                menu.add(CONTEXT_GROUP_STREAMING, position, 0, R.string.audio_context_menu_stream);
            }

            // A row counts as the current item only when the service holds this same playlist and
            // the row is that playlist's current index; isCurrentItem is never true while
            // audioService is null, so the audioService calls below are guarded by it.
            isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(position);

            if (isCurrentItem && audioService.isPlaying()) {
                menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            // Stop appears for the current item when it is playing or paused, with Rewind added if
            // playback has moved past position 0. For any other row, Rewind appears only when the
            // cache service has a saved progress above 0 for its URI.
            if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                if (audioService != null && audioService.getCurrentPosition() > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else if (audioCacheService.getProgress(item.uri) > 0) {
                menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
        } else if (audioCacheService != null) {
            isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(position);

            if (!isCurrentItem || playlist.state != AudioService.PlaybackState.Playing) {
                menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentItem) {
                // Pause is also offered while the current item is still Preparing, so a track can
                // be paused before it starts sounding.
                if (playlist.state == AudioService.PlaybackState.Playing || playlist.state == AudioService.PlaybackState.Preparing) {
                    menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop is offered for any state except Stopped, so a paused or preparing current
                // track can also be stopped.
                if (playlist.state != AudioService.PlaybackState.Stopped) {
                    menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null && audioService.getCurrentPosition() > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else if (item != null && audioCacheService.getProgress(item.uri) > 0) {
                menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }

            // Add a 'Delete' line where appropriate.
            if (item != null && audioCacheService.hasEntry(item.uri)) {
                // Delete appears only when the cache service already holds an entry for the item's
                // URI.
                menu.add(CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }

        // Add a 'Share' line where appropriate.
        if (shareEnabled) {
            // Share is added after both branches, so it appears for every valid row while
            // shareEnabled is true, even when no cache service is bound.
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles binding to the playback service. On connect it reconciles this activity's playlist
     * with the service's, starts a cache refresh, and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Initialize our playlist with the one from the service, or vice versa.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, this activity's playlist is
                // handed to it. Otherwise, when both describe the same playlist, the activity
                // adopts the service's instance so the list shows the service's current index and
                // state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Each connect starts a fresh CacheRefreshTask; the field keeps only the newest
                // task, which is the one onStop cancels.
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) cacheTask.execute();

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist. For example, if this playlist is paused at track 4, neither
                // autoPlayTrack nor the pending first-track play will restart it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index from the launching intent takes priority over
                // the generic pending play of track 0. Both flags are cleared afterwards whether
                // or not playback started, so auto-play is attempted at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The options menu is invalidated so onPrepareOptionsMenu can re-evaluate the "go to
            // current track" item now that audioService is known.
            supportInvalidateOptionsMenu();
        }
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the audioService reference itself is kept until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Handles binding to the cache service: it loads the cache files, hands the service to the
     * adapter as its cache listing, and starts a CacheRefreshTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Load the shared cache file, then merge in this module's own cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // The order matters: setCurrentFile selects the shared cache file first, and this
            // module's own file is then merged into it. onStart repeats the same two calls when
            // the service is already bound.
            audioCacheService.mergeCacheFile("Podcast33428_cache.dat");

            // Auto-play is re-enabled on the playback service only when that service is already
            // playing this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            // Giving the adapter the cache service lets rows reflect each track's cache state; the
            // disconnect handler and onStop hand the adapter null again.
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(audioCacheService);
            }

            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) cacheTask.execute();
        }

        // When the cache service disconnects unexpectedly, the bound flag and cacheSource are
        // cleared and the adapter stops reading cache state. audioCacheService itself is left set
        // and is nulled only in onStop.
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSource = null;

            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(null);
            }
        }
    };

    /**
     * Reconciles the cache service's entries with the playlist on a worker thread. It clears
     * cached flags and DOWNLOADED states whose files are gone or no longer retained, and fixes
     * stale PLAYING or STREAMING states. It returns a Boolean telling onPostExecute whether the
     * list must be redrawn.
     */
    final class CacheRefreshTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // A local snapshot of the service is taken so that onStop setting the field to null
            // mid-run cannot change which service this pass talks to; the playlist and
            // audioService fields are still read live.
            AudioCacheService audioCacheService = Podcast33428.this.audioCacheService;
            boolean dataChanged = false;
            boolean isPlaylistPlaying;
            String itemUri;
            AudioItem currentItem;
            CacheItem cacheItem;
            boolean retainDownloadedFiles;
            boolean resumeDownloadQueue;
            CacheItem.CacheState status;

            if (playlist != null && audioCacheService != null) {
                // Both cache settings are read once per run, so a setting changed during the pass
                // takes effect on the next refresh.
                retainDownloadedFiles = CacheSettings.keepDownloads();
                resumeDownloadQueue = CacheSettings.isAutoDownloadEnabled();

                // With a playback service, the pass also resumes queued downloads and writes the
                // current track's live state. Without one, only cached flags and DOWNLOADED
                // entries are reconciled.
                if (audioService != null) {
                    isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() is used as
                    // the comparison item, and the current-track block below also requires
                    // isPlaylistPlaying, so no row of this list gets a live state written.
                    currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    AudioItem audioItem;
                    // isCancelled is checked on every iteration, so cancelling the task from
                    // onStop stops the loop after the current item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        itemUri = audioItem.uri;
                        boolean currentTrack = audioItem.isSameAs(currentItem);

                        // See if there's an entry for this item in the service's list.
                        if (audioCacheService.containsItem(itemUri)) {
                            cacheItem = audioCacheService.getItem(itemUri);

                            if (cacheItem.cached) {
                                // Keep the flag only while downloaded files are retained and the
                                // cached file is still present.
                                boolean doDelete = !(retainDownloadedFiles && isCachedFileAvailable(cacheItem.fileName));
                                // doDelete is false only when downloads are retained and the file
                                // is present. For example, retain=true with the file missing gives
                                // doDelete=true and the cached flag is cleared; retain=false
                                // always clears it.
                                if (doDelete) {
                                    audioCacheService.setEntryFlag(itemUri, false);
                                    dataChanged = true;
                                }
                            } else {
                                status = cacheItem.state;
                                // An entry still in DOWNLOADED state without the cached flag is
                                // settled either way: it is promoted to a flagged entry when its
                                // file is kept and present, or reset to NONE otherwise.
                                // dataChanged is set in both cases.
                                if (status == CacheItem.CacheState.DOWNLOADED) {
                                    // If we are retaining downloaded files, check that it is still in
                                    // the cache. If we are not retaining downloaded files,
                                    // or if it is no longer in the cache, mark it as no longer cached.
                                    boolean doDelete = !(retainDownloadedFiles && isCachedFileAvailable(cacheItem.fileName));
                                    if (doDelete) {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    } else {
                                        audioCacheService.setEntryFlag(itemUri, true);
                                    }
                                    dataChanged = true;
                                }
                            }

                            // The state is read again from the same cacheItem object after the
                            // updates above, and then drives the queue-resume and stale-playing
                            // checks.
                            status = cacheItem.state;
                            // Queued downloads resume only when auto-download is enabled, and only
                            // for remote items that are not live streams, since a live stream has
                            // no finite file to download.
                            if (resumeDownloadQueue && status == CacheItem.CacheState.QUEUED) {
                                // If 'resume queue' is enabled and the item is in the queue, resume the download.
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // If the status is playing, make sure the item is the current
                                // track. If not, mark it as stopped.
                                if (!isPlaylistPlaying || !currentTrack) {
                                    // An item left marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED, so the row no longer shows it as active.
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // If this is the track that's either playing or paused, save the status.
                        if (isPlaylistPlaying && currentTrack) {
                            // The current track's state is written from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // hits continue, which skips the dataChanged assignment for that row.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (audioService.isPaused()) {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                            }
                            dataChanged = true;
                        }
                    }
                } else {
                    // Without a playback service, the loop applies the same file-presence rules.
                    // Rows whose state is left unchanged skip the dataChanged assignment through
                    // continue.
                    AudioItem audioItem;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        itemUri = audioItem.uri;
                        // See if there's an entry for this item in the service's list.
                        if (audioCacheService.containsItem(itemUri)) {
                            cacheItem = audioCacheService.getItem(itemUri);
                            // A flagged entry whose file is still retained and present is left as
                            // is and does not mark the data as changed.
                            if (cacheItem.cached) {
                                boolean doDelete = !(retainDownloadedFiles && isCachedFileAvailable(cacheItem.fileName));
                                if (doDelete) {
                                    audioCacheService.setEntryFlag(itemUri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                status = cacheItem.state;
                                // Entries in any state other than DOWNLOADED need no action
                                // without a playback service, so only DOWNLOADED entries reach the
                                // check below.
                                if (status != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                // If we are retaining downloaded files, check that it is still in
                                // the cache. If we are not retaining downloaded files,
                                // or if it is no longer in the cache, mark it as no longer cached.
                                boolean doDelete = !(retainDownloadedFiles && isCachedFileAvailable(cacheItem.fileName));
                                if (doDelete) {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setEntryFlag(itemUri, true);
                                }
                            }
                            // Reached only when a flag or state was actually rewritten, since
                            // every no-change path above continues before this line.
                            dataChanged = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // The primitive result is autoboxed to a Boolean for the raw AsyncTask, which
            // onPostExecute casts back.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;

            // onPostExecute runs on the UI thread. A task cancelled by onStop, or one that changed
            // nothing, leaves the list untouched.
            if (!isCancelled() && dataChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A cached file counts as available only with a bound cache service, a non-empty file name,
     * and an existing file at the path the service builds; a null or empty name returns false
     * without touching the file system.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Broadcast receiver for {@link AudioCacheService}
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is compared with equals on the constant, so a null action matches no
            // branch and the broadcast is ignored.
            final String action = intent.getAction();

            // A status change for any cached item redraws every row, because the broadcast is not
            // used to locate a single row.
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");

                // Download broadcasts without a source URI are dropped before the playlist is
                // consulted.
                if (fromUri == null || fromUri.length() <= 0) return;

                if (playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
                String deleted = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (deleted == null || deleted.length() <= 0) return;

                // The deletion toast appears only when the deleted URI belongs to this playlist;
                // indexOfUri returns -1 for URIs from other modules' lists.
                if (playlist != null && playlist.indexOfUri(deleted) != -1) {
                    Toast.makeText(Podcast33428.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
                // Only a reload of the shared cache file or this module's own file starts a
                // refresh; for example, a LOADED broadcast for another module's cache file is
                // ignored.
                if (filename == null || (!filename.equals("audio_cache.dat") && !filename.equals("Podcast33428_cache.dat"))) return;

                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) cacheTask.execute();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                // An ERROR broadcast without message text is ignored, so no empty toast is shown.
                if (errorMessage == null || errorMessage.length() <= 0) return;

                Toast.makeText(Podcast33428.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Broadcast receiver for {@link AudioService}
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every playback broadcast is ignored unless the service holds this activity's
            // playlist, so events about another module's playlist never touch this screen.
            boolean isPlaylistPlaying = isCurrentPlaylistPlaying();
            if (!isPlaylistPlaying) return;

            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                // With no seek bar attached, a position update has nothing to show and returns
                // early.
                if (seekBar == null) {
                    return;
                }

                // The seek position is used both as seek bar progress and, through
                // TimeFormatter.formatMillis, as the elapsed-time text, so both share the same
                // millisecond units; a missing extra shows 0.
                int position = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                // The playback error text replaces the track title, and setTrackTitle also stores
                // it in statusText so it survives recreation through onSaveInstanceState.
                String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                if (message == null) return;
                setTrackTitle(message);
            }
        }
    }

    /**
     * Broadcast receiver for {@link SetRingtoneService}
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for {@link Podcast33428_PlaylistManager}
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should receive the new playlist is decided against the old
                // playlist, before the field is replaced: true when the service has no playlist or
                // holds the same one.
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Create a new playlist from the loaded data.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // A loaded playlist always gets repeat mode OFF and the shuffle mode from
                // getShuffleMode, whatever was stored with it.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                // The manager exposes the loaded playlist through a static accessor; a null
                // playlist leaves the current one and the menu unchanged.
                Playlist newPlaylist = Podcast33428_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // After syncing, the adapter is refreshed and the playlist is saved again. The
                    // PLAYLIST_EXPANDED branch below skips the save because expandPlaylist already
                    // asks the manager to save after expanding.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that the saved playlist could not be loaded, a fresh
                // expansion is requested, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Create a new playlist from the expanded data.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast33428_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops after an expansion result even when no playlist was returned,
                // so it cannot stay running.
                stopRefreshProgress();
            } else if ("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not a constant of the enum. Only ERROR_EXPANDING needs handling
                    // here, to stop the spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Requires both a bound service and a non-null new playlist; otherwise the service is not
        // touched at all.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // Both callers assign the field playlist to the new playlist just before calling,
                // so the comparison here is against that same new playlist.
                if (!servicePlaylist.matches(playlist)) {
                    // When the service holds a different playlist, it is left alone and this
                    // method returns before handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If the current track has changed (presumably due to playlist expanding), try to select
                    // the new version of the track (based on the item or its URL).
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(trackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service had a playlist, including when the two already matched.
                newPlaylist.state = audioService.getState();
            }
            // When the service had no playlist at all, the new playlist is handed over directly
            // without any index or state carried across.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The two pending fields carry a ringtone request across permission prompts: the context group
     * constant and the row position. -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIntents.getActivityId, and it is
     * used to look up the app name for share text.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    LoadTask currentTask;
    /**
     * Written and read from different threads is allowed by volatile. It is restored from and
     * saved to the "LastBad7Html" key and compared against stream URLs in isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist that the manager service must expand. It
     * switches the activity to asynchronous load/expand/save and keeps the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; cleared once auto-play has
     * been attempted in either the service connection or refreshAdapter.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private CacheRefreshTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Shared by the UI thread, the receivers and CacheRefreshTask's worker thread; it may be
     * replaced wholesale when the manager delivers a loaded or expanded playlist.
     */
    private Playlist playlist;
    private CacheListing cacheSource;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;

    private int positionMarker = -536870913;
    private int durationMarker = -536870913;

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private boolean group1Enabled = false;
    private boolean group2Enabled = false;
    private boolean group3Enabled = false;

    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Context menu group ids. The ringtone, notification and alarm groups also serve as permission
     * request codes, so onRequestPermissionsResult can tell which sound type was requested.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAMING = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * A single Toast is reused by setRepeatMode, so rapid presses replace the text of one toast
     * instead of queuing several.
     */
    private Toast toast = null;
    /**
     * The connecting flags block a second bindService while a bind is still pending; onStop resets
     * them together with the bound flags.
     */
    private boolean serviceBound = false;
    private boolean serviceConnecting = false;
    private boolean cacheBound;
    private boolean cacheConnecting;

    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    boolean showingTrackInfo;
    private static final String STATUS_TEXT = "StatusText";

    private boolean blinkVisible = false;
    /**
     * Created during activity construction, so posted runnables run on the main thread;
     * showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index to auto-play from the launch intent, or -1 for none; consumed once by whichever
     * of refreshAdapter or the service connection first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run applies the current blinkVisible value to the elapsed-time view and then flips it,
     * so successive runs alternate the view between visible and invisible; nothing happens while
     * the view is unknown.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while the service is playing; once playback stops, the chain ends. A position of -1 is shown
     * as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean isShowingTrackInfo = false;
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager is kept for onStart and onStop, which register and unregister all
        // four receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize the toolbar and recycler view.
        setToolbarTitle(R.string.Podcast33428_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // notifyDataSetChanged skips a re-measure.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get basic settings.
        if (themeId == -1) {
            Context context = this;
            // Resolved once per instance; the -1 check keeps an already-set value.
            themeId = ActivityIntents.getActivityId(this);
        }
        // Restored state takes precedence: track-info fields, status text and refresh flags come
        // back from the bundle before the playlist is built.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we were loading track info, resume the loading.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a track-info fetch was in progress when the activity was
            // destroyed, so it is treated as showing track info, which also stops the expandable
            // playlist from being reloaded below.
            if (pendingItem != null) {
                isShowingTrackInfo = true;
            }

            // Restore the track info that was being shown.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The intent's AutoPlayTrack is honoured only on a fresh launch; on recreation it is
            // -1 so a rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is queued only on a fresh launch that did not come from a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent; the activity
        // waits for its broadcast and only restores the refresh flags and spinner.
        boolean playlistSet = Podcast33428_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistSet) {
            // Determine whether we should build a normal playlist or an 'expandable' one.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33428_track_types, R.array.Podcast33428_track_files);
            // A non-expandable playlist is built synchronously from the resource arrays and shown
            // at once.
            if (!playlistExpandable) {
                // Not expandable. Build the track list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast33428/podcast_playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast33428_track_files, R.array.Podcast33428_track_titles, R.array.Podcast33428_track_descriptions, R.array.Podcast33428_track_types);
                trackBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast33428_Episode";
                playlist = trackBuilder.build();

                refreshAdapter();
            } else {
                // The playlist is expanded by the service and saved once everything is
                // in a consistent state again.
                needRefreshAction = true;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, a one-day maximum age for the saved
                // playlist file. When track info is being shown or resumed, the age is set to 0
                // instead, which keeps the playlist from being rebuilt under the dialog.
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                if (isShowingTrackInfo || showingTrackInfo) {
                    // If we're showing or resuming track info, don't reload the playlist.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
        } else {
            if (savedInstanceState == null) {
                // See if THIS class (as opposed to other Podcast modules) created this playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33428_track_types, R.array.Podcast33428_track_files);
                // The refresh menu item is kept only for an expandable playlist.
                needRefreshAction = playlistExpandable;
            }
            // The spinner is resumed if an expansion is still running; since the menu may not
            // exist yet, startRefreshProgress may only record the request.
            if (Podcast33428_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Allow volume buttons to control music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats the same call later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(null != display) {
            // The display rotation is recorded only when a default display is available; otherwise
            // it stays -1.
            rotation = display.getRotation();
        }
    }

    /**
     * Creates the adapter on first use, wiring this activity as its listeners, or swaps the
     * playlist and cache listing into the existing one. It then restores the scroll position and,
     * once both a playlist and a service exist, consumes any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast33428));
        } else {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Same auto-play rule as the playback service connection: play only if the service is
            // stopped, or paused on a different playlist; the flags are cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else {
                    if (audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else {
                    if (audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the playlist's current index, then plays only if the adapter returns an item for that
     * index and a service is known. Otherwise only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            // Start the service and have it play the 'current' item.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track index is sent to the service along with its play action; the service was
            // already given the playlist just above.
            intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", index);

            // If there is a point to resume playback from, initiate the
            // playback service with the position value.
            if (audioCacheService != null) {
                // A saved progress of 0 or more, including 0, is sent as the SEEK_TO extra so
                // playback resumes at the stored position; a negative value sends no seek.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service object is known but no longer bound, for example after an unexpected
            // disconnect, it is bound again with the same intent.
            if (!serviceBound) {
                serviceConnecting = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, then persists its enum name under
     * REPEAT_MODE in a shared preferences file, and shows an optional toast. commit writes
     * synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Get the preferences editor.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app835458.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Restore the list's scroll position from preferences.
        // This is where we pick up the scroll position if resuming the application.
        SharedPreferences prefs;
        int listIndex;

        // getPreferences is private to this activity; "listIndex" defaults to 0, so a first launch
        // scrolls to the top.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null) return;

        // The first completely visible row is stored; -1, when no row is fully visible, becomes 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The playback state name and current index are stored next to the scroll
                    // position, in this activity's own preferences.
                    ed.putString("playerState", playlist.state.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Create the menu from the XML.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show the share item if enabled.
        if (shareMenuVisible) {
            // When the share action is visible it is forced onto the toolbar with the share icon;
            // otherwise the item is removed from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem!=null) {shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); shareItem.setIcon(R.drawable.ic_share_black_24dp);}
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Finding it here lets a spinner
        // requested earlier start now; without it, refreshMenuItem is null so later spinner calls
        // only record the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload is given the inflater and the menu, with the extra flag set to
        // true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // "Go to current track" is visible only when the service holds this playlist and
                // it has a current index.
                menuItem.setVisible(isCurrentPlaylist && currentIndex != -1);
            } else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // View->Play Current Track
            case R.id.goto_current_track:
                // Without a playlist or service there is no current track, so a toast is shown and
                // the item still counts as handled.
                if (playlist == null || audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (!isCurrentPlaylist || currentIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }

                Intent intent = new Intent(this, Podcast33428_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);

                // Save the playlist. We'll load it again when we need it.
                Podcast33428_PlaylistManager.setCurrentPlaylist(playlist);
                // Unlike a row tap in onItemClick, this opens the episode screen directly without
                // going through the interstitial.
                startActivity(intent);
                handled = true;
                break;
            // Menu->Refresh Playlist
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshAdapter can restore it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast33428");
                handled = true;
                break;

            // Menu->Preferences
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            // Shuffle Mode
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            // Repeat Mode
            case R.id.repeat_mode_off:
                // Repeat items are handled only with a playlist; without one, handled stays false
                // and the item falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // If the stop button is pressed, stop the service.
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service action rather than a direct call, and the item
                    // counts as handled even without a service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                String strToShare = "";
                // Share text prefers what the service is playing: its now-playing text, unless
                // that equals the no-track string, followed by the item URI. Otherwise the
                // playlist's current track is described, and with nothing at all, the app name is
                // used.
                if (audioService != null && audioService.isPrepared()) {
                    // If the service has a track, share what is being listened to.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        strToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        if (strToShare.length() > 0) {
                            strToShare += " ";
                        }
                        strToShare += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If the playlist is not playing but there is a 'current' track, share that.
                    strToShare = describeTrack(playlist.getCurrentItem());
                }
                if (strToShare.length() == 0) {
                    Context context = this;
                    int theme = themeId;
                    strToShare = getString(R.string.listening_to, ActivityIntents.getAppName(context, theme));
                }
                Intent actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, strToShare);

                startActivity(actionIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no track position, so it is left to the base class.
        if (menuItem.getItemId() == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The item id carries the track position.
        final int position = menuItem.getItemId();
        Intent actionIntent;
        AudioItem item;

        switch (menuItem.getGroupId()) {

            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        // Opening dialog 3 shows the progress dialog; onPrepareDialog then starts
                        // fetching info for pendingItem.
                        showDialog(3);
                    }
                }
                return true;

            case CONTEXT_GROUP_RINGTONE:
                // Each sound-type group is honoured only while its enable flag is set. It first
                // needs system-settings write access: with access, the storage permission step
                // runs next, and without it, the system settings screen is offered first.
                if (!group1Enabled) break;

                // Check permissions and set ringtone.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(CONTEXT_GROUP_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, position);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (!group2Enabled) break;

                // Check permissions and set ringtone.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(CONTEXT_GROUP_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, position);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (!group3Enabled) break;

                // Check permissions and set ringtone.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(CONTEXT_GROUP_ALARM, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, position);
                }
                break;

            // The share text describes the selected row; if the description is empty, the app name
            // is used instead. Without a playlist or item, a toast is shown and nothing is shared.
            case CONTEXT_GROUP_SHARE:
                if (!shareEnabled) break;

                actionIntent = null;
                String strToShare;
                strToShare = "";
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    item = playlist.getItem(position);
                    if (item != null) {
                        strToShare = describeTrack(item);
                        if (strToShare.length() == 0) {
                            Context context = this;
                            int theme = themeId;
                            strToShare = getString(R.string.listening_to, ActivityIntents.getAppName(context, theme));
                        }
                        actionIntent = new Intent(Intent.ACTION_SEND);
                        actionIntent.setType("text/plain");
                        actionIntent.putExtra(Intent.EXTRA_TEXT, strToShare);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                if (actionIntent != null) {
                    startActivity(actionIntent);
                }
                break;

            case CONTEXT_GROUP_PLAY:
                playTrack(position);

                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast33428");
                break;

            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    break;
                }
                item = playlist.getItem(position);
                // Only remote, non-live items can be downloaded; other rows consume the selection
                // without doing anything.
                if (item == null || !item.isRemote() || item.type.isLiveStream()) {
                    return true;
                }
                Intent intent = null;
                // A fresh request code gives each download its own PendingIntent. PendingIntents
                // that differ only in extras are otherwise treated as the same one, so two tracks
                // would share one play target.
                int requestCode = RequestCodes.next();
                PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, position, item.title, requestCode);

                if (autoPlayIntent != null) {
                    // With the cache service bound, the download starts through a direct call.
                    // Otherwise the same request is sent as a DOWNLOAD intent, which starts the
                    // service, carrying the autoplay flag and the play PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                    } else {
                        intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", item.uri);

                        // Set autoplay.
                        intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", autoPlayIntent);

                        startService(intent);
                    }

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast33428");
                } else {
                    // A null PendingIntent means the play target could not be created, so nothing
                    // is downloaded and an error toast is shown.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;

            case CONTEXT_GROUP_DOWNLOAD_ONLY:
                if (playlist == null) {
                    return true;
                }
                item = playlist.getItem(position);
                if (item == null || !item.isRemote() || item.type.isLiveStream()) {
                    return true;
                }
                if (audioCacheService != null) {
                    // Same split as Download and Play: a direct call when bound, otherwise a
                    // DOWNLOAD intent with autoplay explicitly false.
                    audioCacheService.downloadFile(item.uri, false);
                } else {
                    intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", item.uri);

                    // NOT autoplaying.
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;

            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist == null) break;
                if (audioCacheService == null) break;

                item = playlist.getItem(position);
                if (item == null) {
                    break;
                }
                // Cancelling needs the bound service; with no service or no item, the request is
                // silently dropped.
                audioCacheService.cancelDownload(item.uri);
                break;

            case CONTEXT_GROUP_STREAMING:
                playTrack(position);

                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast33428");
                break;

            case CONTEXT_GROUP_PAUSE:
                if (audioService == null || playlist == null) {
                    break;
                }

                // Pause and Stop act only when the selected row is the current track of the
                // playlist the service holds; for any other row the selection is consumed without
                // effect.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_GROUP_STOP:
                if (audioService == null || playlist == null) {
                    break;
                }

                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_GROUP_REWIND:
                if (audioService == null || playlist == null) {
                    break;
                }

                // For the service's current track, playback seeks to 0 and the stored progress is
                // reset; for other rows, only the stored progress is reset. The list is redrawn
                // only when something changed, so the Rewind entry and any progress display
                // update.
                boolean restartTrack = false;
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                    }
                    restartTrack = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                    restartTrack = true;
                }

                if (restartTrack) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_GROUP_DELETE:
                if (playlist == null) break;

                item = playlist.getItem(position);
                if (item == null) {
                    break;
                }

                if (audioCacheService != null) {
                    // With the cache service bound, the file is deleted directly; otherwise a
                    // DELETE intent carrying the URI starts the service to do it.
                    audioCacheService.deleteCachedFile(item.uri);
                } else {
                    actionIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", item.uri);
                    startService(actionIntent);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Wraps the play intent as a service PendingIntent under the caller's request code, with flags
     * 0.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent i = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, i, 0);
    }

    /**
     * Builds the PLAY intent that the cache service fires after a download: track index, player
     * type 2, playlist id, the manager's action prefix, an optional title, and a PendingIntent
     * that asks the manager to load "Podcast33428_playlist.json".
     */
    private static Intent createPlayIntent(final Context context, Playlist playlist, int trackIndex, String title) {
        Intent i = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
        i.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            i.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist.id);
        }

        String playlistManagerPrefix = Podcast33428_PlaylistManager.getActionPrefix();
        i.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
        if (title != null && !title.isEmpty()) {
            i.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", title);
        }

        Intent loadIntent = Podcast33428_PlaylistManager.createLoadIntent(context, "Podcast33428_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        i.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return i;
    }

    /**
     * Records the request, then checks the storage permission. Without it, the user is asked,
     * optionally after a rationale dialog; with it, the ringtone is set at once and the pending
     * fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending group constant is used as the request code, so
                            // onRequestPermissionsResult can map the result back to ringtone,
                            // notification or alarm.
                            ActivityCompat.requestPermissions(Podcast33428.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        default:
                            // A negative answer or a dismissal clears the pending request, so a
                            // later permission result cannot act on it.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // pendingRequestCode was just set from requestCode, so this switch picks the sound
            // type for the current request.
            switch (pendingRequestCode) {
                case CONTEXT_GROUP_RINGTONE:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ALARM:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(final String explanation, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons and tells them apart by the button constant
        // it receives, so only BUTTON_POSITIVE continues the flow.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array, which Android delivers when the request is interrupted,
        // counts as a denial. Pending fields are cleared after every result, granted or not.
        switch (requestCode) {
        case CONTEXT_GROUP_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

        case CONTEXT_GROUP_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

        case CONTEXT_GROUP_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

        default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen for granting settings-write access to this package. The answer
     * returns through onActivityResult with request code 50, and the pending fields stay set until
     * then.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Below API 23, settings-write access is granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT < 23) return true;

        return Settings.System.canWrite(this);
    }

    /**
     * Called from the fetch callbacks when metadata arrives or fails. Task and pending item are
     * cleared at once, and all dialog work is posted to the main-thread handler, which closes the
     * progress dialog and opens dialog 2 with the collected text.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result, final TrackInfo tags) {
        currentTask = null;
        pendingItem = null;

        if (handler == null) return;

        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);

                StringBuilder sb;
                // A null or empty result leaves only the item title and an empty stream-status
                // section, which onPrepareDialog then hides.
                if (result == null || result == DownloadResult.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String newline = System.getProperty("line.separator");
                    // A non-empty song title from the stream follows the item title after a blank
                    // line, e.g. "Episode 1", blank line, "Current Song".
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    sb = new StringBuilder();

                    // Add status.
                    sb.append(getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    sb.append(newline);

                    // Add current listeners.
                    sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));
                    sb.append(newline);

                    // Add peak listeners.
                    sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));
                    sb.append(newline);

                    // Add max listeners.
                    sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));
                    sb.append(newline);

                    // Add bitrate.
                    sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));

                    trackInfoShoutcast = sb.toString();
                }

                // Without tags, artist, album and year become empty strings, so their dialog
                // sections are hidden.
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoYear = tags != null ? tags.year : "";
                trackInfoDescription = item.description;

                // Scroll resets to the top for newly fetched info; only a restored dialog uses a
                // saved offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml; a null URL returns false. For
     * example, with lastBadHtml "x", the URL "x" gives false, so onPrepareDialog shows the dialog
     * without querying the stream.
     */
    private boolean isNewHtml(String url) {
        if (url != null) {
            String oldHtml = lastBadHtml;
            if ((!url.equals(oldHtml)) || (oldHtml == null)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               // Pressing OK or cancelling clears showingTrackInfo, so the dialog
                               // is not reopened after recreation.
                               showingTrackInfo = false;
                           }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                   @Override
                                   public void onCancel(DialogInterface dialog) {
                                       showingTrackInfo = false;
                                   }
                    }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch and closes the
                        // dialog; nothing happens when no task is running.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;
        switch (id) {
            case 2:
                // The info dialog is filled only while it should be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) return;

                // Set the title.
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Display or hide the artist section, depending on whether there is one.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Every section follows the same rule: heading, divider line and text become
                // visible only when the text is non-empty, and are GONE otherwise, so empty
                // sections take no space.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Display or hide the album section, depending on whether there is one.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Display or hide the year section, depending on whether there is one.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Display or hide the shoutcast section, depending on whether there is one.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Display or hide the description section, depending on whether there is one.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;

                // Without a pending item there is nothing to fetch, so removal of the progress
                // dialog is posted instead of running during preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams are queried for server metadata; other items get tag info from an
                // asset or a remote file.
                if (item.type.isLiveStream()) {
                    // Live streams: query the stream's status unless this URL is the last one that failed.
                    if (!isNewHtml(item.uri)) {
                        // For a URL that isNewHtml rejects, the dialog opens straight away with an
                        // empty result.
                        showTrackInfo(item, DownloadResult.empty(), null);
                        return;
                    }

                    pendingItem = item;
                    DownloadCallbacks.DownloadListener listener = new DownloadCallbacks.DownloadListener() {
                        @Override
                        public void onMetadata(DownloadResult result) {
                            // Both the metadata callback and the error callback end in
                            // showTrackInfo, so the progress dialog always closes.
                            showTrackInfo(item, result, null);
                        }
                        @Override
                        public void onError(String url, int code) {
                            showTrackInfo(item, DownloadResult.empty(), null);
                        }
                    };
                    DownloadCallbacks streamTask = new DownloadCallbacks(listener);
                    currentTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener2 = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo tags) {
                            showTrackInfo(item, DownloadResult.empty(), tags);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when one is set; for
                    // example, folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener2);
                        currentTask = assetTask;
                        try {
                            String path = item.uri;
                            String folderPrefix = playlist.folder;
                            if (folderPrefix != null && !"".equals(folderPrefix)) {
                                path = folderPrefix + "/" + path;
                            }
                            // getAssets().openFd throws IOException for a missing asset or one
                            // stored compressed. In that case the dialog opens with no tags,
                            // posted through the handler.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener2);
                        currentTask = remoteTask;
                        // Non-asset items are fetched from their URI by a remote task whose
                        // callback also ends in showTrackInfo.
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Request code 50 comes from the write-settings screen. If access is now granted and a
            // request is pending, the flow resumes at the storage permission step; otherwise the
            // pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play hands this playlist to the service and starts its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast33428");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and Next go to the service only when it holds this playlist; otherwise they
            // move this playlist's current index locally and redraw the rows.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String toastMessage;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            String toastMessage;
            Playlist.RepeatMode repeatMode;

            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist counts as OFF,
            // so the first press selects ONE_TRACK.
            repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, toastMessage);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, toastMessage);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, toastMessage);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean hasCellularPhone() {
        TelephonyManager tm;
        boolean hasTelephony;

        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager is treated as having a phone; only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // The checks run in a fixed order, each with its own toast: mounted storage, a playlist, a
        // valid item, not a live stream, and a phone when the type is a ringtone. Notification and
        // alarm sounds skip the phone check.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        boolean hasPhone = hasCellularPhone();
        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The actual copy and registration is left to the ringtone service, which receives the
        // item, the playlist folder and the sound type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        }
        // Every shown caller passes one of the three RingtoneManager constants; any other value
        // throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, date) uri" from whichever parts exist. For example, title "Ep
     * 1", artist "A" and a date give "Ep 1 (A, <short date>) <uri>". With no title, only the URI
     * is used; with neither, the listening_to string receives an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String toShare = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistTitle = title;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    artistTitle += " (";
                    if (hasArtist) {
                        artistTitle += artist;
                        if (hasAlbum) {
                            artistTitle += ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date for the device locale.
                            artistTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        artistTitle += album;
                        if (hasDate) {
                            artistTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        artistTitle += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    artistTitle += ")";
                }
                if (artistTitle.length() > 0) {
                    artistTitle += " ";
                }
                artistTitle += item.uri;

                toShare = artistTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                toShare = item.uri;
            }
        }

        return getString(R.string.listening_to, toShare);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the current player type.
        playerType = PodcastPreferences.readDefaultPlayMode(this);

        // Connect to the service.
        if (!serviceBound && !serviceConnecting) {
            // serviceConnecting blocks a second bind while one is pending; the bind intent's START
            // action and player type 2 go to the playback service.
            serviceConnecting = true;
            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            this.bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When the cache service is still bound, the cache files are reloaded in the same
            // order as on first connect: shared file first, then this module's file merged in.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge in this module's own cache file.
            audioCacheService.mergeCacheFile("Podcast33428_cache.dat");
        }

        // Create a receiver for broadcasts from AudioCacheService.
        if (audioCacheReceiver == null) {
            // Each receiver is created and registered only if absent; onStop unregisters it and
            // nulls the field, so every start registers each receiver exactly once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Create a receiver for broadcasts from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Create a receiver for broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Create a receiver for broadcasts from PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists need work on restart. If the manager last expanded the list,
        // it is expanded again; if it last saved it, the saved file is loaded with a one-day
        // maximum age.
        if (playlistExpandable) {
            // Determine what to do next based on the state the playlist manager left the playlist in.
            AdManager.onActivityRestart();

            PlaylistStatus status = Podcast33428_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so restoreListPosition
        // finds them after any interruption.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager has just saved it.
        if (playlistExpandable && !Podcast33428_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved on stop unless the manager is already saving or expanding.
            savePlaylist();
        }

        // The refresh task is cancelled first, so its onPostExecute does not redraw the list after
        // the services are released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect receivers and services.
        if (serviceBound) {
            // Both service connections are released, and the flags reset, so the next onStart
            // binds again.
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceConnecting = false;
        }
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing(null);
        }

        // The save request is made before the cache service reference is cleared below, so the
        // current service instance is passed.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            this.unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; setTrackTitle looks its view up again when next used.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed because the receiver that would stop it has just been
        // unregistered.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If we have a pending item (i.e. we're getting the track info), save it.
        if (pendingItem != null) {
            // A pending item marks an interrupted track-info fetch; onCreate reads it back to
            // resume the fetch.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether we're showing track info, and if so, its scroll position.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // previous offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the title.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    private void startRefreshProgress() {
        // With the refresh item present, its action view is expanded at once; without it, the
        // request is recorded in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Also clears any recorded start request, so a spinner requested before the menu existed
        // does not start later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file if it is not older than maxAge
        // milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.action.LOAD", null, this, Podcast33428_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33428_playlist.json");
        loadIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast33428_PlaylistManager.class);

        // Hand the playlist manager an empty 'template' playlist; the service fills it in and
        // broadcasts the result back to us.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast33428.this);
        // The template has the same id as the playlist built in onCreate, so isSamePlaylist can
        // match the expanded result against the one the service holds.
        builder.id = "Podcast33428/podcast_playlist_2";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast33428_Episode";
        Playlist tmpPlaylist = builder.build();

        // The template is placed in the manager before the EXPAND intent is sent.
        Podcast33428_PlaylistManager.setCurrentPlaylist(tmpPlaylist);

        // The manager receives resource ids rather than arrays and reads the track files, titles,
        // descriptions and types itself.
        saveIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33428_track_files);
        saveIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33428_track_titles);
        saveIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33428_track_descriptions);
        saveIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33428_track_types);
        saveIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33428_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the expanded playlist, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        saveIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(saveIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev711371.app835458.Podcast33428.PlaylistManager.action.SAVE", null, this, Podcast33428_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast33428_playlist.json");

        // The playlist to save is placed in the manager before the SAVE intent is sent.
        Podcast33428_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private String statusText;
    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so onSaveInstanceState keeps the
        // latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped;
        // receivers and Previous/Next use it to decide whether to act on the service.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // A muted color of -1 is ignored, keeping the previous toolbar color.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
        }
    }

}
