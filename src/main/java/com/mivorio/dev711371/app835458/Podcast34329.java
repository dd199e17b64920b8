package com.mivorio.dev711371.app835458;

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
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Podcast34329 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PodcastAdapter.AdapterClickListener, PodcastAdapter.AdapterContextListener {

  /**
   * -1 means not yet known; onCreate fills it once from ActivityIntents.getActivityId, and the
   * share actions pass it to ActivityIntents.getAppName for their fallback text.
   */
  int appName = -1;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3), cleared when a fetch
     * finishes or fails, and saved as "GettingTrackInfo"; its presence on restore makes onCreate
     * load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * This and the next five strings hold what the info dialog (id 2) shows. They survive
     * recreation through the instance state Bundle, and an empty or null value hides that dialog
     * section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState only while the
     * dialog is showing, and reapplied by a posted scrollTo in onPrepareDialog once the text is
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch. onDestroy and cancelling the progress dialog cancel it, and every
     * completion or error callback sets it back to null.
     */
    LoadTask metadataTask;
    /**
     * Compared by isNewErrorHtml against an item's uri: when they are equal, onPrepareDialog does
     * not start a network fetch for a live stream and shows the dialog with empty metadata. It is
     * written by the download error callback and kept across recreation.
     */
    volatile String lastErrorHtml;
    /**
     * True while the info dialog is meant to be on screen. The OK button and cancel clear it, and
     * it gates both filling the dialog and saving its scroll offset.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so its value is shared by every instance of this activity. While false, the context
     * menu offers no "download" or "download and play" entries.
     */
    private static boolean cacheMenuEnabled;
    /**
     * Last error text put in the title view by showStatusText. It is saved in the Bundle and
     * redisplayed in onCreate after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * audioCacheBound and audioCacheStarting together keep onStart from binding the cache service
     * twice. Starting is set before bindService and reset in onStop only once the binding
     * completed.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcast;
    /**
     * Latest cache reconciliation task. cacheCheck stores a new task here on every call, and
     * onStop cancels whichever task the field holds.
     */
    private CacheStatusTask cacheTask;
    private View trackInfoView;
    /**
     * True when the playlist comes from the playlist manager service instead of being built in
     * place. It enables the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or bindAdapter first sees both a playlist and the service consumes it, so
     * auto-play runs at most once.
     */
    private boolean autoPlayPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    /**
     * Null when the menu has not been created yet or has no refresh item; startRefreshAnimation
     * then records the request in startProgressWhenReady, and onCreateOptionsMenu plays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is saved in the Bundle so the choice
     * survives recreation while the manager is busy.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheListing cacheListing;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * -1 in both fields means no ringtone request is pending. Types 1, 2 and 3 map to sound types
     * 1, 2 and 4 in setTrackAsSound, and the type is also used as the permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences.readDefaultPlayMode on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * audioBound is set when the connection arrives; audioBinding is set when bindService is
     * called, so onStart does not issue a second bind while the first is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * These three flags gate context groups 1, 2 and 3 (ringtone, notification and alarm sound).
     * While a flag is false, selecting that group is consumed with no action.
     */
    private boolean group1Enabled = false;
    private boolean group2Enabled = false;
    private boolean group3Enabled = false;
    /**
     * Gates adding and handling context group 4; shareMenuEnabled decides whether the toolbar
     * share item is kept.
     */
    private boolean shareContextEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Visibility the blink runnable applies on its next run; it flips after each run in which the
     * time view exists.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation recorded in onCreate; it stays -1 when the window manager has no default
     * display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch; -1 means none. When set, it
     * takes precedence over autoPlayPending and starts that index instead of 0.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // Three cases: the service holds this same playlist, so the service's instance is
            // adopted and index and state are shared; the service holds nothing or an empty list,
            // so this playlist is handed over; or it holds a different non-empty playlist, which
            // is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's own object means later setCurrentIndex and state
                        // changes are seen by both sides, and the adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // Re-checks cache states now that the current item and player state can be read
                // from the service.
                cacheCheck();
                // Auto-play may start only if the service is stopped, or is paused on a different
                // playlist. Example: paused on another podcast gives true and playback switches;
                // paused on this playlist gives false so the user's paused episode is not
                // restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both flags are cleared whether or not playback started, so a later connection
                // does not try again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared cache file and then merges this activity's own cache file into
            // it; onStart repeats the same two calls, in the same order, when the binding already
            // exists.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeCacheFile("Podcast34329_cache.dat");
            // Auto-play is switched back on in the service only when the service is playing this
            // playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads the live cache listing so each row can show its download
                // state.
                adapter.setCacheListing(audioCache);
            }
            cacheCheck();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the adapter's listing so rows stop reading a disconnected service; the
            // audioCache field itself is kept until onStop.
            audioCacheBound = false;
            cacheListing = null;
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(null);
            }
        }
    };

    // Toggles the current time label on and off.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The view is shown when the flag is true and hidden otherwise, then the flag
                // flips, so each tick alternates. With no view found, the flag does not change.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar every second while the service is playing.
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the bar is still
                    // set to that value and the label reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself one second later only while playing, so the loop ends by
                    // itself on pause or stop and needs a new post to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast34329.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev711371.app835458.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests this activity sends to the
     * playlist manager service; the new playlist is handed over through the static
     * getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service should take the new playlist is decided before the playlist
            // field changes: true only when the service has no playlist or holds the one being
            // replaced.
            if ("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always gets repeat OFF and the shuffle mode from
                // getShuffleMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast34329_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // restorePlaybackState runs before bindAdapter so the adapter sees the index
                    // and state carried over from the service.
                    restorePlaybackState(playlist);
                    bindAdapter();
                    // A loaded playlist is written back at once; the expanded branch below does
                    // not do this because the expand request already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    return;
                }
                return;
            } else if ("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService2 = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist loadedPlaylist2 = Podcast34329_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist2 != null) {
                    playlist = loadedPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    restorePlaybackState(playlist);
                    bindAdapter();
                    if (updateAudioService2) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            } else if ("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                // The STATUS extra names a PlaylistStatus constant; a name that is not one makes
                // valueOf throw IllegalArgumentException. Only ERROR_EXPANDING falls through to
                // stop the spinner, and every other status returns quietly.
                if ("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_LOADING:
                            default:
                                return;
                            case ERROR_EXPANDING:
                                break;
                            case ERROR_SAVING:
                                return;
                        }
                        stopRefreshAnimation();
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Reacts to cache service broadcasts by redrawing rows, re-running the cache check or showing
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws every row, since the broadcast does not say which
            // entry changed.
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUrl);
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted uri belongs to this playlist,
                // so deletions made for other playlists stay silent.
                String fromUrl2 = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUrl2 != null && fromUrl2.length() > 0 && playlist != null && playlist.indexOfUri(fromUrl2) != -1) {
                    Toast.makeText(Podcast34329.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity uses trigger a new cache check and
                // redraw; a LOADED broadcast for any other file is ignored.
                String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast34329_cache.dat"))) {
                    cacheCheck();
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else {
                if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // Duration 1 is Toast.LENGTH_LONG.
                        Toast toast = Toast.makeText(Podcast34329.this, message, 1);
                        toast.show();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service currently holds this playlist, so
            // events from another podcast never move this screen's seek bar or rows.
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar moves only when one has been found; the time label is
                        // looked up lazily and formatted from milliseconds by TimeFormatter.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) Podcast34329.this.findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    }
                } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else {
                    if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                        // The error message goes to the title view through showStatusText, which
                        // also keeps it in statusText for redisplay after recreation.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            showStatusText(errorMessage);
                        }
                    }
                }
            }
        }
    }


    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected final Boolean doInBackground(Object... params) {
            // A local copy, so clearing the field in onStop does not affect a running pass.
            AudioCacheService audioCache = Podcast34329.this.audioCache;
            AudioItem currentAudioItem;
            // With no playlist or no cache service, nothing can be reconciled and false is
            // returned.
            if (playlist == null || audioCache == null) {
                if (playlist != null) {
                    AudioCacheService audioCacheService = audioCache;
                }
                return Boolean.valueOf(false);
            }
            boolean cacheEnabled;
            boolean changed = false;
            // When downloads are not kept, every file counts as missing, so cached entries lose
            // their flag and DOWNLOADED entries fall back to NONE.
            cacheEnabled = CacheSettings.keepDownloads();
            boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
                // When the service holds another playlist, AudioItem.empty() is used as the
                // current item and playlistLoaded is false, so no item of this playlist is treated
                // as the current one.
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playlistLoaded) {
                    currentAudioItem = audioService.getCurrentItem();
                } else {
                    currentAudioItem = AudioItem.empty();
                }
                int count = playlist.size();
                // Cancellation is checked on each item, so onStop's cancel ends the loop at the
                // next item.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String fromUrl = audioItem.uri;
                        boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
                        if (audioCache.containsItem(fromUrl)) {
                            CacheItem cacheItem = audioCache.getItem(fromUrl);
                            // A cached flag whose file no longer exists is cleared.
                            if (cacheItem.cached) {
                                boolean fileExists;
                                if (cacheEnabled && audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(audioCache.getFilePath(cacheItem.fileName)).exists();
                                } else {
                                    fileExists = false;
                                }
                                if (!fileExists) {
                                    audioCache.setEntryFlag(fromUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists;
                                if (cacheEnabled && audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(audioCache.getFilePath(cacheItem.fileName)).exists();
                                } else {
                                    fileExists = false;
                                }
                                if (fileExists) {
                                    audioCache.setEntryFlag(fromUrl, true);
                                } else {
                                    audioCache.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued entries start downloading, but only
                            // for remote items that are not live streams. Entries still marked
                            // PLAYING or STREAMING that are not the service's current item become
                            // STOPPED.
                            if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCache.downloadFile(audioItem.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistLoaded || !isCurrentAudioItem)) {
                                audioCache.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when the cache has no entry for the uri, so the current
                        // item always gets a state. When the service is neither playing nor
                        // paused, continue skips it without reporting a change.
                        if (playlistLoaded && isCurrentAudioItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCache.setStatus(fromUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCache.setStatus(fromUrl, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCache.setStatus(fromUrl, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String fromUrl = audioItem.uri;
                        if (audioCache.containsItem(fromUrl)) {
                            CacheItem cacheItem = audioCache.getItem(fromUrl);
                            if (cacheItem.cached) {
                                boolean fileExists;
                                if (cacheEnabled && audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(audioCache.getFilePath(cacheItem.fileName)).exists();
                                } else {
                                    fileExists = false;
                                }
                                if (!fileExists) {
                                    audioCache.setEntryFlag(fromUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            } else {
                                boolean fileExists;
                                if (cacheEnabled && audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(audioCache.getFilePath(cacheItem.fileName)).exists();
                                } else {
                                    fileExists = false;
                                }
                                if (fileExists) {
                                    audioCache.setEntryFlag(fromUrl, true);
                                } else {
                                    audioCache.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }



    /**
     * Static, so all instances share one checker.
     */
    private static MivorioActivity.ParentChecker featureChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent is reachable from this activity.
        return featureChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34329_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "podcast_event": "Podcast" lowercased gives "podcast", and the suffix is appended.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Sets up the list, restores saved state, then obtains a playlist in one of three ways:
     * request a load from the manager, build it from resource arrays, or wait for a manager that
     * is already busy to broadcast a result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean z;
        super.onCreate(savedInstanceState);
        this.localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34329_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The id is filled only once, while it is still -1.
        if (appName == -1) {
            appName = ActivityIntents.getActivityId(this);
        }
        // On recreation the info-dialog fields, the status text and the refresh flags come from
        // the Bundle; z records whether an info fetch was running when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            z = false;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                z = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            z = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh launch, so rotating the screen does
            // not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle: an expandable playlist is loaded with a max age of 86,400,000
        // ms (24 × 60 × 60 × 1000, one day), or 0 while track info was open or being fetched;
        // otherwise the playlist is built here and bound right away.
        if (!Podcast34329_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34329_track_types, R.array.Podcast34329_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(z || showingTrackInfo ? 0L : 86400000L);
            } else {
                // The built playlist uses the same id and owner class as the one expandPlaylist
                // seeds, so isSamePlaylist can match it to the service's playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast34329/podcast_playlist_3";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast34329_track_files, R.array.Podcast34329_track_titles, R.array.Podcast34329_track_descriptions, R.array.Podcast34329_track_types);
                trackBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast34329_Episode";
                playlist = trackBuilder.build();
                bindAdapter();
            }
        } else {
            // When the manager is busy, its broadcast will deliver the playlist later. Only a
            // fresh launch recomputes the expandable flag, since a restore already read it, and a
            // running expansion gets the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34329_track_types, R.array.Podcast34329_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast34329_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers the four local
     * receivers. Each step is guarded so calling onStart again without onStop creates no
     * duplicates.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.readDefaultPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            // The bind intent carries the START action and player type 2, the same type this
            // activity writes into the service elsewhere.
            Intent startIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When the binding already exists, the cache files are selected again instead.
        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeCacheFile("Podcast34329_cache.dat");
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent in this
        // process reach them. Each field is nulled in onStop, which is what lets this block
        // register again on the next start.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            intentFilter2.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            intentFilter2.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, intentFilter2);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev711371.app835458.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, intentFilter3);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus state = Podcast34329_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in a fixed order: save the playlist, cancel the cache task, unbind playback,
     * detach the cache listing from the adapter, ask the cache to save, unbind the cache service,
     * unregister receivers, drop cached views and stop the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding.
        if (playlistExpandable && !Podcast34329_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PodcastAdapter adapter = (PodcastAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListing(null);
        }
        // The save request runs before audioCache is set to null, so it gets the live service
        // instance.
        AudioCacheService.requestSave(this, audioCache);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            audioCache = null;
        }
        if (audioCacheReceiver != null) {
            this.localBroadcast.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next use looks them up again with findViewById.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null && (scrollView = trackInfoView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with an empty playlist carrying this list's id, modes and owner class,
     * then sends the resource array ids and file name. The manager saves after expanding and
     * answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast34329_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast34329/podcast_playlist_3";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev711371.app835458.Podcast34329_Episode";
        Podcast34329_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34329_track_files);
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34329_track_titles);
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34329_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34329_track_types);
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast34329_playlist.json");
        expandIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only gives it the new playlist and, when
     * bound, the cache listing. It then restores the scroll position and runs pending auto-play
     * with the same rules as the service connection, since either may happen first.
     */
    private void bindAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast34329));
            } else {
                PodcastAdapter podcastListAdapter = (PodcastAdapter) recyclerView.getAdapter();
                if (podcastListAdapter != null) {
                    podcastListAdapter.setPlaylist(playlist);
                    if (audioCache != null) {
                        podcastListAdapter.setCacheListing(audioCache);
                    }
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playlistPlaying2 = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying2)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. With FLAG_ACTIVITY_CLEAR_TOP an episode screen already
        // above this one is reused instead of stacked.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast34329_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast34329_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Selects the index in the playlist and sends the service a play intent for it; nothing is
     * sent unless the adapter returns an item for that index and the service is bound.
     */
    private void playTrack(int position) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PodcastAdapter adapter = (PodcastAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", position);
            if (audioCache != null) {
                // The saved progress of the episode becomes SEEK_TO, so playback resumes where it
                // stopped. Example: progress 120000 adds SEEK_TO 120000; a negative value adds
                // nothing and playback starts from the beginning.
                int seekPosition = audioCache.getProgress(item.uri);
                if (seekPosition >= 0) {
                    startIntent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekPosition);
                }
            }
            startService(startIntent);
            this.titleView = null;
            // The play intent is reused to bind when no binding exists, so the connection callback
            // still runs after playback was started without one.
            if (!audioBound) {
                audioBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE
     * with a synchronous commit, and shows the message, if one is given, in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist recipePlaylist = playlist;
        if (recipePlaylist != null) {
            recipePlaylist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev711371.app835458.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", 0);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Returns SEQUENTIAL in every case: the local variable starts non-null, so the branch that
     * asks the playlist or the service is never entered.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the stored first index, 0 when nothing was stored.
     */
    private void restoreListPosition() {
        int firstItem;
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null && this.layoutManager != null) {
            firstItem = preferences.getInt("listIndex", 0);
            this.layoutManager.scrollToPosition(firstItem);
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is completely visible, and it is stored as 0 so restoreListPosition
            // always gets a valid index.
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share item only when enabled, showing it in the toolbar (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS). The refresh item is kept only when needRefreshAction is
     * set, and a spinner request made before the menu existed is played now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this playlist and the
        // playlist has a current index other than -1.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean isVisible = false;
            if (playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playlistPlaying && currentTrack != -1) {
                    isVisible = true;
                }
                gotoItem.setVisible(isVisible);
            } else {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent preferencesIntent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; with none they
                // fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share: {
                // The service's now-playing text, unless it is the no_track string, plus the
                // current item's uri is shared when the service is prepared; otherwise the
                // playlist's current item is described; an empty result becomes "listening to" the
                // app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityIntents.getAppName(this, this.appName));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Opens the episode screen for the playing index only when the service holds this
            // playlist; otherwise a toast explains there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playlistPlaying2 = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (!playlistPlaying2 || currentTrack == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent2 = new Intent(this, Podcast34329_Episode.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.putExtra("TRACK_INDEX", currentTrack);
                        Podcast34329_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent2);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the list can return to it once
                // the new playlist is bound.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast34329");
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * True when the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCache != null) {
                String url;
                CacheItem.CacheState state;
                boolean isCurrentTrack = true;
                if (item != null && item.isRemote() && !item.isLocal() && !this.audioCache.hasEntry(item.uri)) {
                    if (cacheMenuEnabled) {
                        url = item.uri;
                        boolean cachingPossible;
                        // A download is offered only when the entry is not already queued,
                        // downloading, downloaded or playing; "download and play" is also hidden
                        // while the item is streaming.
                        if (this.audioCache != null && (state = this.audioCache.getStatus(url)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            cachingPossible = true;
                        } else {
                            cachingPossible = false;
                        }
                        if (cachingPossible) {
                            if (this.audioCache.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    url = item.uri;
                    if (this.audioCache != null && this.audioCache.getStatus(url) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    url = item.uri;
                    boolean streamable;
                    // Streaming is offered unless the entry is already streaming, downloading,
                    // downloaded or playing.
                    if (this.audioCache != null && (state = this.audioCache.getStatus(url)) != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                        streamable = true;
                    } else {
                        streamable = false;
                    }
                    if (streamable) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack stays true only when the service holds this playlist and this
                    // row is its current index.
                    if (this.audioService == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, rewind needs a playback position above 0; for any
                    // other row, a saved progress above 0.
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getProgress(item.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (this.audioService == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the playback state from the playlist rather than asking
                    // the service; play is offered unless the row is the current track and already
                    // Playing.
                    AudioService.PlaybackState playerState = this.playlist.state;
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getProgress(item.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache has an entry for the uri.
                    if (item != null && this.audioCache.hasEntry(item.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareContextEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem menuItem;
        boolean audioServiceActive;
        int selectedPosition = item.getItemId();
        if (selectedPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int category = item.getGroupId();
        // Storing the item and showing dialog 3 is enough: onPrepareDialog starts the fetch for
        // trackInfoItem.
        if (category == 6) {
            if (this.playlist != null) {
                AudioItem menuItem2 = this.playlist.getItem(selectedPosition);
                if (menuItem2 != null) {
                    this.trackInfoItem = menuItem2;
                    showDialog(3);
                }
            }
        } else if (category != 11) {
            switch (category) {
                case 1:
                    if (this.group1Enabled) {
                        // The write-settings permission is obtained first;
                        // requestStorageForRingtone then checks storage access and performs the
                        // change.
                        if (canWriteSettings()) {
                            requestStorageForRingtone(1, selectedPosition);
                        } else {
                            requestWriteSettings(1, selectedPosition);
                        }
                    }
                    return true;
                case 2:
                    if (this.group2Enabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, selectedPosition);
                        } else {
                            requestWriteSettings(2, selectedPosition);
                        }
                    }
                    return true;
                case 3:
                    if (this.group3Enabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, selectedPosition);
                        } else {
                            requestWriteSettings(3, selectedPosition);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareContextEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem sharedItem = this.playlist.getItem(selectedPosition);
                            if (sharedItem != null) {
                                String shareText = describeNowPlaying(sharedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityIntents.getAppName(this, this.appName));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    switch (category) {
                        case 12:
                            // Downloads without auto-play, only for remote items that are not live
                            // streams. Without a bound cache service, a DOWNLOAD intent carrying
                            // the uri starts the service instead.
                            if (this.playlist != null && (menuItem = this.playlist.getItem(selectedPosition)) != null && menuItem.isRemote() && !menuItem.type.isLiveStream()) {
                                if (this.audioCache != null) {
                                    this.audioCache.downloadFile(menuItem.uri, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", menuItem.uri);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                            return true;
                        case 13:
                            if (!(this.playlist == null || this.audioCache == null || (menuItem = this.playlist.getItem(selectedPosition)) == null)) {
                                this.audioCache.cancelDownload(menuItem.uri);
                            }
                            return true;
                        case 14:
                            playTrack(selectedPosition);
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast34329");
                            return true;
                        case 15:
                            playTrack(selectedPosition);
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast34329");
                            return true;
                        case 16:
                            if (this.audioService != null) {
                                if (this.playlist != null) {
                                    // Pause and stop act only when the service holds this playlist
                                    // and the selected row is its current track.
                                    audioServiceActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedPosition);
                                } else {
                                    audioServiceActive = false;
                                }
                                if (audioServiceActive) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setAutoPlay(true);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                }
                            }
                            return true;
                        case 17:
                            if (this.audioService != null) {
                                if (this.playlist != null) {
                                    audioServiceActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedPosition);
                                } else {
                                    audioServiceActive = false;
                                }
                                if (audioServiceActive) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setAutoPlay(true);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                }
                            }
                            return true;
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                // The current track is sought to 0 and its saved progress cleared;
                                // any other row only has its saved progress cleared. Rows are
                                // redrawn only when something changed.
                                audioServiceActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedPosition);
                                boolean rewound = false;
                                if (audioServiceActive) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setAutoPlay(true);
                                    this.audioService.seekTo(0);
                                    if (this.audioCache != null) {
                                        this.audioCache.setProgress2(this.playlist.getUri(selectedPosition), 0);
                                    }
                                    rewound = true;
                                } else if (this.audioCache != null) {
                                    this.audioCache.setProgress2(this.playlist.getUri(selectedPosition), 0);
                                    rewound = true;
                                }
                                if (rewound) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;
                        case 19:
                            if (this.playlist != null && (menuItem = this.playlist.getItem(selectedPosition)) != null) {
                                if (this.audioCache != null) {
                                    // Without a bound cache service, a DELETE intent carrying the
                                    // uri is sent instead.
                                    this.audioCache.deleteCachedFile(menuItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", menuItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
        } else if (this.playlist != null) {
            AudioItem item2 = this.playlist.getItem(selectedPosition);
            if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                // A fresh request code keeps this PendingIntent distinct, since PendingIntents
                // that differ only in extras would match and, with flags 0, reuse the earlier
                // extras.
                int requestCode = RequestCodes.next();
                PendingIntent pendingIntent = startDownloadForeground(this, this.playlist, selectedPosition, item2.title, requestCode);
                if (pendingIntent != null) {
                    if (this.audioCache != null) {
                        this.audioCache.startDownload(item2.uri, false, true, pendingIntent);
                    } else {
                        Intent intent2 = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", item2.uri);
                        intent2.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                        intent2.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent2);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast34329");
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
        }
        return true;
    }

    /**
     * Wraps the play intent from buildPlayIntent in a service PendingIntent under the given
     * request code.
     */
    static PendingIntent startDownloadForeground(Context context, Playlist playlist2, int trackIndex, String trackTitle, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist2, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * The play intent carries the track index, player type 2, the playlist id, the manager's
     * action prefix, the title when non-empty, and a nested PendingIntent that loads the saved
     * playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist2, int trackIndex, String trackTitle) {
        Intent playIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
        if (playlist2 != null) {
            playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_ID", playlist2.id);
        }
        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_MANAGER_PREFIX", Podcast34329_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev711371.app835458.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast34329_PlaylistManager.createLoadIntent(context, "Podcast34329_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return playIntent;
    }

    /**
     * Records the request, then either performs it or asks for storage permission first: a
     * rationale dialog when the system asks for one, else the permission request directly. The
     * pending fields are cleared only when the work runs here or the user declines.
     */
    private void requestStorageForRingtone(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one. Declining clears the
                        // pending request; accepting asks for permission using the request type as
                        // the request code.
                        switch (which) {
                            case -2:
                                Podcast34329.this.pendingRequestType = -1;
                                Podcast34329.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast34329.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast34329.this.pendingRequestType);
                                return;
                            default:
                                Podcast34329.this.pendingRequestType = -1;
                                Podcast34329.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast34329.this.pendingRequestType = -1;
                        Podcast34329.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request types 1, 2 and 3 become sound types 1, 2 and 4, the RingtoneManager ringtone,
        // notification and alarm types that ringtoneTypeName names.
        switch (requestType) {
            case 1:
                setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                setTrackAsSound(trackIndex, 4);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String requestText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(requestText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The positive button opens the system screen for this package's write-settings permission
     * with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast34329.this.pendingRequestType = -1;
                        Podcast34329.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev711371.app835458"));
                        Podcast34329.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast34329.this.pendingRequestType = -1;
                        Podcast34329.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast34329.this.pendingRequestType = -1;
                Podcast34329.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called from a metadata callback. The fields are set inside a runnable posted to the main
     * thread, which also swaps the progress dialog for the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast34329.this.removeDialog(3);
                    String NL = System.getProperty("line.separator");
                    // DownloadResult.empty() is compared by reference. With metadata, a song title
                    // is appended below the episode title after a blank line, for example "Episode
                    // 5", separator, separator, "Live set".
                    if (metadata == null || metadata == DownloadResult.empty()) {
                        Podcast34329.this.trackInfoTitle = item.title;
                        Podcast34329.this.trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            Podcast34329.this.trackInfoTitle = item.title + NL + NL + metadata.getSongTitle();
                        } else {
                            Podcast34329.this.trackInfoTitle = item.title;
                        }
                        // The server counts as online when serverStatus is not 0; listener counts
                        // and bitrate follow on separate lines.
                        Podcast34329.this.trackInfoShoutcast = Podcast34329.this.getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL + Podcast34329.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NL + Podcast34329.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL + Podcast34329.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL + Podcast34329.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    Podcast34329.this.trackInfoArtist = "";
                    Podcast34329.this.trackInfoAlbum = "";
                    Podcast34329.this.trackInfoYear = "";
                    Podcast34329.this.trackInfoDescription = item.description;
                    Podcast34329.this.trackInfoScrollY = 0;
                    Podcast34329.this.showingTrackInfo = true;
                    Podcast34329.this.showDialog(2);
                    Podcast34329.this.isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null, and false when the value equals lastErrorHtml.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(this.lastErrorHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Podcast34329.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast34329.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task the progress dialog is only cancelled, and
                        // trackInfoItem is kept.
                        if (Podcast34329.this.metadataTask != null) {
                            Podcast34329.this.metadataTask.cancel(true);
                            Podcast34329.this.metadataTask = null;
                            Podcast34329.this.trackInfoItem = null;
                            Podcast34329.this.removeDialog(3);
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
        AudioItem menuItem;
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                menuItem = this.trackInfoItem;
                if (menuItem != null) {
                    // Live streams get server metadata over the network unless isNewErrorHtml
                    // returns false for their uri, in which case the dialog opens with empty
                    // metadata at once.
                    if (menuItem.type.isLiveStream()) {
                        if (isNewErrorHtml(menuItem.uri)) {
                            this.trackInfoItem = menuItem;
                            final AudioItem item = menuItem;
                            DownloadCallbacks.DownloadListener onComplete = new DownloadCallbacks.DownloadListener() {
                                public void onMetadata(DownloadResult metadata) {
                                    Podcast34329.this.metadataTask = null;
                                    Podcast34329.this.showTrackInfo(item, metadata);
                                }

                                public void onError(String html, int result) {
                                    Podcast34329.this.metadataTask = null;
                                    Podcast34329.this.trackInfoItem = null;
                                    Podcast34329.this.lastErrorHtml = html;
                                    if (Podcast34329.this.uiHandler != null) {
                                        Podcast34329.this.uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Podcast34329.this.removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };
                            DownloadCallbacks downloadTask = new DownloadCallbacks(onComplete);
                            this.metadataTask = downloadTask;
                            downloadTask.execute(new String[]{menuItem.uri});
                            return;
                        }
                        showTrackInfo(menuItem, DownloadResult.empty());
                        return;
                    }
                    this.trackInfoItem = menuItem;
                    final AudioItem item2 = menuItem;
                    // One callback serves both asset and remote files; a null result or a load
                    // error falls back to the item's own title and empty artist, album and year.
                    TrackInfoCallback assetComplete = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo info) {
                            Podcast34329.this.metadataTask = null;
                            if (info != null) {
                                Podcast34329.this.trackInfoTitle = info.title;
                                Podcast34329.this.trackInfoArtist = info.artist;
                                Podcast34329.this.trackInfoAlbum = info.album;
                                Podcast34329.this.trackInfoYear = info.year;
                            } else {
                                Podcast34329.this.trackInfoTitle = item2.title;
                                Podcast34329.this.trackInfoArtist = "";
                                Podcast34329.this.trackInfoAlbum = "";
                                Podcast34329.this.trackInfoYear = "";
                            }
                            Podcast34329.this.trackInfoDescription = item2.description;
                            Podcast34329.this.showingTrackInfo = true;
                            if (Podcast34329.this.uiHandler != null) {
                                Podcast34329.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast34329.this.removeDialog(3);
                                        Podcast34329.this.showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onLoadError() {
                            Podcast34329.this.metadataTask = null;
                            Podcast34329.this.trackInfoTitle = item2.title;
                            Podcast34329.this.trackInfoArtist = "";
                            Podcast34329.this.trackInfoAlbum = "";
                            Podcast34329.this.trackInfoYear = "";
                            Podcast34329.this.trackInfoDescription = item2.description;
                            Podcast34329.this.showingTrackInfo = true;
                            if (Podcast34329.this.uiHandler != null) {
                                Podcast34329.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast34329.this.removeDialog(3);
                                        Podcast34329.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (menuItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(assetComplete);
                        this.metadataTask = assetTask;
                        try {
                            String filename = menuItem.uri;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            if (!(this.playlist.folder == null || "".equals(this.playlist.folder))) {
                                filename = this.playlist.folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.trackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast34329.this.removeDialog(3);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(assetComplete);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{menuItem.uri});
                        return;
                    }
                } else if (this.uiHandler != null) {
                    // With no item to fetch, the progress dialog is removed right away.
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast34329.this.removeDialog(3);
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Each section's heading, divider and text are hidden when its string is null or empty
            // and shown otherwise; a missing title is replaced by the track_has_no_title text.
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    textView.setText(getString(R.string.track_has_no_title));
                } else {
                    textView.setText(this.trackInfoTitle);
                }
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
            View line2 = this.trackInfoView.findViewById(R.id.album_line);
            TextView text2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (heading2 != null) {
                    heading2.setVisibility(View.GONE);
                }
                if (line2 != null) {
                    line2.setVisibility(View.GONE);
                }
                if (text2 != null) {
                    text2.setVisibility(View.GONE);
                }
            } else {
                if (heading2 != null) {
                    heading2.setVisibility(View.VISIBLE);
                }
                if (line2 != null) {
                    line2.setVisibility(View.VISIBLE);
                }
                if (text2 != null) {
                    text2.setText(this.trackInfoAlbum);
                    text2.setVisibility(View.VISIBLE);
                }
            }
            View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
            View line3 = this.trackInfoView.findViewById(R.id.year_line);
            TextView text3 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading3 != null) {
                    heading3.setVisibility(View.GONE);
                }
                if (line3 != null) {
                    line3.setVisibility(View.GONE);
                }
                if (text3 != null) {
                    text3.setVisibility(View.GONE);
                }
            } else {
                if (heading3 != null) {
                    heading3.setVisibility(View.VISIBLE);
                }
                if (line3 != null) {
                    line3.setVisibility(View.VISIBLE);
                }
                if (text3 != null) {
                    text3.setText(this.trackInfoYear);
                    text3.setVisibility(View.VISIBLE);
                }
            }
            View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView text4 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading4 != null) {
                    heading4.setVisibility(View.GONE);
                }
                if (line4 != null) {
                    line4.setVisibility(View.GONE);
                }
                if (text4 != null) {
                    text4.setVisibility(View.GONE);
                }
            } else {
                if (heading4 != null) {
                    heading4.setVisibility(View.VISIBLE);
                }
                if (line4 != null) {
                    line4.setVisibility(View.VISIBLE);
                }
                if (text4 != null) {
                    text4.setText(this.trackInfoShoutcast);
                    text4.setVisibility(View.VISIBLE);
                }
            }
            View heading5 = this.trackInfoView.findViewById(R.id.description_heading);
            View line5 = this.trackInfoView.findViewById(R.id.description_line);
            TextView text5 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading5 != null) {
                    heading5.setVisibility(View.GONE);
                }
                if (line5 != null) {
                    line5.setVisibility(View.GONE);
                }
                if (text5 != null) {
                    text5.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (heading5 != null) {
                heading5.setVisibility(View.VISIBLE);
            }
            if (line5 != null) {
                line5.setVisibility(View.VISIBLE);
            }
            if (text5 != null) {
                text5.setText(this.trackInfoDescription);
                text5.setVisibility(View.VISIBLE);
                final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    // The scroll is posted so it runs after the text is laid out, since scrolling
                    // before layout has no effect.
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.scrollTo(0, Podcast34329.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestType == -1 || this.pendingTrackIndex == -1)) {
                    requestStorageForRingtone(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decides whether a ringtone (type 1) may be set; notification and alarm sounds do not depend
     * on it.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as voice capable.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and for ringtones a voice-capable device. Each failure shows a toast; success asks
     * SetRingtoneService to do the work, whose result arrives through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        AudioItem menuItem;
        if (isStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    menuItem = this.playlist.getItem(trackIndex);
                } else {
                    menuItem = null;
                }
                if (menuItem != null) {
                    if (menuItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasVoiceTelephony() || type != 1) {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_ITEM", menuItem);
                        setIntent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setIntent.putExtra("com.mivorio.dev711371.app835458.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        // Only types 1, 2 and 4 are named; any other value throws, so callers must pass one of
        // those three.
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text from an item. Example: title "Ep 5" and artist "Host" with no album or
     * date gives "Ep 5 (Host) " followed by the uri; a missing title gives only the uri. The
     * result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.date;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + itemArtist;
                        if (hasAlbum) {
                            title = title + ", " + itemAlbum;
                        }
                        if (hasYear) {
                            // An abbreviated date without the time.
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        title = title + itemAlbum;
                        if (hasYear) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = title + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                text = title + item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent startIntent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent2.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent2.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                    startService(startIntent2);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast34329");
                }
            } else if (buttonId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (buttonId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (buttonId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode3 = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a matching toast; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view, which shows the spinner; with no menu item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears any request still waiting for the menu, so a late-created menu does not start
     * the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.action.LOAD", null, this, Podcast34329_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast34329_playlist.json");
        loadIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev711371.app835458.Podcast34329.PlaylistManager.action.SAVE", null, this, Podcast34329_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.FILENAME", "Podcast34329_playlist.json");
        Podcast34329_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Stores the text for the Bundle and shows it in the track title view, which is looked up
     * lazily.
     */
    private void showStatusText(String status) {
        statusText = status;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch colour, and the old value is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts a new reconciliation pass and stores it in cacheTask for onStop to cancel.
     */
    private void cacheCheck() {
        cacheTask = new CacheStatusTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void restorePlaybackState(Playlist newPlaylist) {
        // Only acts while the service is bound. When the service has a playlist, its index and
        // state are carried into the new playlist, and the service is then given the new playlist
        // in every case.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // prepareComparison is called before matches, which compares the service's
                // playlist with the current field.
                Playlist.prepareComparison();
                // When the service's playlist matches the current field, only the state is copied.
                // Otherwise the index is carried over only when the service's playlist is the same
                // playlist as the new one.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the service's
                    // current item; otherwise the item is searched in the new playlist by identity
                    // and then by uri. Example: the current episode moved from index 3 to 5 gives
                    // index 5.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

}
