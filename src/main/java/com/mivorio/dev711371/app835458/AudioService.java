/*
 * Owns one MediaPlayer at a time and a PlaybackState, and turns start commands into track changes
 * on the main thread. The playlist comes from a bound screen through setPlaylist. It can also
 * arrive later from a playlist manager, through the static running list, when a PLAY names a
 * playlist not in memory. Every state change goes through setState, which in one place drives the
 * player, audio focus, the cache service's play marks, a STATE_CHANGED broadcast and the
 * notification. Players are prepared asynchronously, and the prepared listener completes the step
 * begun by playTrack. Subclasses hook in by overriding the empty on... methods, the action getters
 * and the ids.
 */
package com.mivorio.dev711371.app835458;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player of the audio and podcast screens: plays the tracks of the Playlist a bound screen
 * hands it, on commands sent with startService, and reports its state, position, track, text and
 * errors by local broadcasts. An ongoing notification offers play/pause and stop while a track is
 * loaded. SoundboardService is the soundboards' variant.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing lasts while prepareAsync runs. A Playing state set during that time only starts
     * the player once prepared is true.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    enum FocusState { FOCUSED, NO_FOCUS }

    /** What the current player can do; SEEK_TO only once a seekable track (not a live stream) is prepared. */
    interface PlayerCapabilities {
        enum Capability { SEEK_TO }

        boolean supports(Capability capability);

        void seekTo(int millis);
    }

    private static final String ACTION = "com.mivorio.dev711371.app835458.audio.action.";
    public static final String ACTION_START = ACTION + "START";
    public static final String ACTION_PLAY = ACTION + "PLAY";
    public static final String ACTION_PAUSE = ACTION + "PAUSE";
    public static final String ACTION_STOP = ACTION + "STOP";
    public static final String ACTION_NEXT = ACTION + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
    private static final String EXTRA = "com.mivorio.dev711371.app835458.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = EXTRA + "SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA + "PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = EXTRA + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = EXTRA + "IGNORE_PAUSE_IF_STOPPED";
    public static final String EXTRA_URL = EXTRA + "URL";
    public static final String EXTRA_STATE = EXTRA + "STATE";
    public static final String EXTRA_CURRENT_ITEM = EXTRA + "CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    public static final String EXTRA_FILE = EXTRA + "FILE";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";
    private static final String BROADCAST = "com.mivorio.dev711371.app835458.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /** The running services, which the playlist managers' static callbacks reach. */
    private static final List<AudioService> running = new ArrayList<>();

    /** Who plays: 0 music player, 1 soundboard, 2 podcast (as extra PLAYER_TYPE). */
    public int playerType;
    /** Index of the current track in the service's playlist, -1 if it holds none. */
    public int currentTrackIndex = -1;
    /**
     * setState and setPlaylist copy this into playlist.state, so the held playlist always shows
     * the service's state.
     */
    PlaybackState state = PlaybackState.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    FocusHelper focusHelper;
    /**
     * supports ignores which capability is asked, since SEEK_TO is the only one.
     */
    final PlayerCapabilities playerControl = new PlayerCapabilities() {
        @Override
        public boolean supports(Capability capability) {
            return prepared && !currentItem.isLiveStream();
        }

        @Override
        public void seekTo(int millis) {
            AudioService.this.seekTo(millis);
        }
    };

    /**
     * Bound to the main looper, so position updates and delivered playlists run on the thread that
     * handles start commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    /**
     * True only from the player's onPrepared until the next releasePlayer; it guards every call
     * that needs a prepared MediaPlayer.
     */
    private boolean prepared;
    /**
     * Set by setDataSource: true for a remote item with no downloaded copy.
     */
    private boolean streaming;
    /**
     * The position in ms to seek to once prepared; 0 or less means playback starts at the
     * beginning.
     */
    private int seekOnPrepare;
    private boolean autoPlay;
    /**
     * Reset to null by playTrack, so a text set for one track does not carry over to the next.
     */
    private String notificationText;
    private AudioFocusRequest audioFocusRequest;
    /** A PLAY whose playlist is not in memory, waiting for its playlist manager to load it. */
    private Intent pendingPlay;

    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself first, so it acts only once per waiting PLAY.
            broadcastManager.unregisterReceiver(this);
            pendingPlay = null;
            sendError(getString(R.string.error_no_playlist));
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            sendPosition(getCurrentPosition());
            // The update reposts itself every 1000 ms only while playing. After a pause one more
            // position goes out and the loop ends, until setState(Playing) posts it again.
            if (isPlaying()) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // The seek happens before the state change, so playback starts at the wanted position;
            // a PLAY with SEEK_TO 30000 begins 30 s in.
            if (seekOnPrepare > 0) {
                mp.seekTo(seekOnPrepare);
            }
            AudioService.this.onPrepared(mp);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onCompleted();
            // Repeat, an automatic playlist or auto-play go on; otherwise playback ends here.
            boolean goOn = playlist != null && (autoPlay || playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
                    || playlist.repeatMode != Playlist.RepeatMode.OFF);
            // If next returns false, playback ends as if nothing followed and the service stops
            // itself.
            if (goOn && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                playTrack(playlist.getCurrentIndex(), 0);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // stop releases the player and ends the service. Returning true tells MediaPlayer the
            // error is handled, so no completion callback follows.
            stop();
            sendError(getString(R.string.audio_error_unable_to_play, getTrackTitle()));
            return true;
        }
    };

    /** The audio focus requests and the reaction to focus changes: a loss pauses, a transient one resumes on gain. */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        private boolean resumeOnGain;

        boolean request(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean request(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandon(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandon() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                // Playback resumes only when the loss was transient and the state is still Paused.
                if (resumeOnGain && isPaused()) {
                    setState(PlaybackState.Playing);
                }
                resumeOnGain = false;
            } else if (isPlaying()) {
                // A permanent loss drops focus, so the next Playing must ask again. A transient
                // loss, including one that allows ducking, pauses and sets resumeOnGain.
                resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS;
                if (!resumeOnGain) {
                    focusState = FocusState.NO_FOCUS;
                }
                setState(PlaybackState.Paused);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                resumeOnGain = false;
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new FocusHelper();
        // From here until onDestroy, the static playlist callbacks can reach this instance.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        // Clears pending position updates, so none run after destruction.
        handler.removeCallbacksAndMessages(null);
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        releasePlayer();
        abandonFocus();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getStartId());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action and matches nothing. START_NOT_STICKY means the system
        // does not restart the service after killing it.
        String action = intent == null ? null : intent.getAction();
        // Actions are compared through the getters, so a subclass with its own action strings
        // reuses this dispatch.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    // The managers call these from their worker threads: the playlist is handed over on the main thread.

    /** A playlist manager loaded a saved playlist: a PLAY waiting for that playlist goes ahead with it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist, false);
    }

    /** A playlist manager expanded the playlist: it replaces a stopped service's playlist of the same id. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist, true);
    }

    private static void deliver(final Playlist playlist, final boolean expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The loop walks a copy, so changes to running during delivery cannot disturb it.
                for (AudioService service : new ArrayList<>(running)) {
                    service.onPlaylistReady(playlist, expanded);
                }
            }
        });
    }

    private void onPlaylistReady(Playlist ready, boolean expanded) {
        // A playlist without an id cannot match a PLAY or the held playlist, so it is ignored.
        if (ready == null || ready.id == null) {
            return;
        }
        if (pendingPlay != null && ready.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            // The failure receiver is no longer needed once the playlist has arrived.
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            setPlaylist(ready);
            play(intent);
        } else if (expanded && isStopped() && ready.isSamePlaylist(playlist)) {
            setPlaylist(ready);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The index follows the current item's position in the new list through indexOf, so it
        // stays right when the same track sits elsewhere.
        currentTrackIndex = playlist == null ? -1 : playlist.indexOf(currentItem);
        if (playlist != null) {
            playlist.state = state;
        }
    }

    /** Whether playback goes on with the next track when one ends (besides repeat and AUTOMATIC playlists). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track is prepared, so that position and duration are the player's. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track, AudioItem.empty() if none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in ms, -1 if no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, 0 if unknown. */
    public int getDuration() {
        // MediaPlayer reports -1 when the duration is unavailable, as for streams; that is clamped
        // to 0.
        return prepared ? Math.max(0, player.getDuration()) : 0;
    }

    public void seekTo(int millis) {
        // Before preparation this does nothing. After it, the requested position is broadcast at
        // once, without waiting for the seek to finish.
        if (prepared) {
            player.seekTo(millis);
            sendPosition(millis);
        }
    }

    /** Whether the current track is played from its URL. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** Whether a remote track is played from a downloaded copy. */
    public boolean isPlayingCachedFile() {
        return player != null && !streaming && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        // Compares by reference with the shared empty item, so only that instance shows the
        // no-track text.
        return currentItem == AudioItem.empty() ? getString(R.string.no_track) : getTrackTitle();
    }

    String getTrackTitle() {
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    public String getSkipAction() {
        return ACTION_NEXT;
    }

    public String getRewindAction() {
        return ACTION_PREVIOUS;
    }

    /** Id of the notification and request code of its play/pause action. */
    int getStartId() {
        // Used for notify, cancel and the play/pause PendingIntent request code. A subclass can
        // override it so its notification does not replace this one.
        return 3;
    }

    /** Request code of the notification's stop action. */
    int getStopId() {
        return 4;
    }

    /**
     * PLAY: TRACK_INDEX of the playlist set before (default: its current track) from SEEK_TO ms.
     * The current track goes on if playing and resumes if paused. With a PLAYLIST_ID not in memory,
     * the PLAYLIST_LOAD_INTENT is sent and the PLAY waits for the manager's onPlaylistLoaded.
     */
    void play(Intent intent) {
        // The previous player type is kept when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only a named playlist that differs from the held one triggers a load. Without
        // PLAYLIST_ID the held playlist is used.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent);
            return;
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // Same index and same uri with a live, non-stopped player: a paused track resumes, and a
        // playing or preparing one is left alone, so a repeated PLAY does not restart it.
        if (player != null && !isStopped() && index == currentTrackIndex
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (isPaused()) {
                setState(PlaybackState.Playing);
                onResumed();
            }
            return;
        }
        // Otherwise the track is loaded fresh; TRACK_INDEX 2 with SEEK_TO 5000 starts the third
        // item 5 s in.
        playTrack(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
    }

    private void waitForPlaylist(Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        try {
            if (loadIntent == null) {
                // A missing load intent takes the same path as a cancelled one: error, and no
                // waiting PLAY.
                throw new PendingIntent.CanceledException();
            }
            // Only one PLAY waits at a time; a newer one replaces the older one.
            pendingPlay = intent;
            if (prefix != null) {
                // The manager reports a playlist it cannot load: then the PLAY is dropped.
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(loadFailedReceiver, filter);
            }
            loadIntent.send();
            // While the playlist loads, the TITLE extra is shown as the now-playing text.
            sendNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void playTrack(int index, int seekTo) {
        // An index with no item sends an error and leaves the current player and state untouched.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The old player is released first, so its listeners cannot fire for the new item.
        releasePlayer();
        // This runs while currentItem is still the outgoing track, so that track's play mark
        // becomes STOPPED before the switch.
        markInCache(PlaybackState.Stopped);
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        seekOnPrepare = seekTo;
        notificationText = null;
        // TRACK_CHANGED and the new text go out before preparation, so screens update even if the
        // source then fails.
        broadcastManager.sendBroadcast(category(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index)));
        sendNowPlayingText(getNowPlayingText());
        onTrackChanged(item.uri, seekTo);
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // setAudioAttributes exists from API 21; older versions use the legacy stream type.
        if (Build.VERSION.SDK_INT >= 21) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            setDataSource(player, item);
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set stops the service before the error is reported, as
            // errorListener does.
            stop();
            sendError(getString(R.string.audio_error_unable_to_play, getTrackTitle()));
            return;
        }
        onSourceChanged(item.uri);
        // Preparing is broadcast before prepareAsync. preparedListener then moves the state to
        // Playing, or keeps Paused.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * Where a track is played from: a bundled asset from the playlist's assets folder; a content
     * uri; the file AudioCacheService downloaded for a remote item; otherwise the item's file path
     * or URL (the URL is streamed).
     */
    void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        // A downloaded copy is looked up for remote items only.
        String downloaded = item.isRemote() ? AudioCacheService.findDownloadedFile(item.uri) : null;
        if (item.isAsset()) {
            // Assets are opened below the playlist's folder. The descriptor is closed in finally
            // once setDataSource has returned, since MediaPlayer does not need it open after that
            // call.
            AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
            try {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else if (item.uri.startsWith("content:")) {
            mp.setDataSource(this, Uri.parse(item.uri));
        } else {
            // A downloaded file replaces the URL. A plain path or file: uri is passed unchanged.
            mp.setDataSource(downloaded != null ? downloaded : item.uri);
        }
        // Assets, local files and downloaded copies all count as not streaming.
        streaming = item.isRemote() && downloaded == null;
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, so later calls skip player methods.
        prepared = false;
    }

    /** Sets the state and applies it to the player: Playing starts it, Paused pauses it, Stopped releases it. */
    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        markInCache(newState);
        if (newState == PlaybackState.Playing) {
            requestFocus();
            // Before preparation only the state changes. onPrepared later calls setState(Playing)
            // again, which then starts the player.
            if (prepared && !player.isPlaying()) {
                player.start();
            }
            // Removing before posting keeps a single update loop running.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        } else if (newState == PlaybackState.Paused) {
            if (prepared && player.isPlaying()) {
                player.pause();
            }
        } else if (newState == PlaybackState.Stopped) {
            releasePlayer();
            abandonFocus();
            // After the release, listeners get position 0, because getCurrentPosition would now
            // give -1.
            sendPosition(0);
        }
        // Every change, even to the same state, is broadcast with the state name, player type and
        // current item, and the notification is refreshed.
        broadcastManager.sendBroadcast(category(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem)));
        updateNotification();
    }

    /**
     * Marks the current remote track's play state in the running cache service, by the rules of the
     * podcast lists' CacheStatusTask: STREAMING or PLAYING while it plays, PAUSED while paused, and its
     * play mark becomes STOPPED once the track is stopped or another one is played.
     */
    private void markInCache(PlaybackState newState) {
        AudioCacheService cache = AudioCacheService.running;
        // Nothing is marked while the cache service is not running or the current track is not
        // remote.
        if (cache == null || !currentItem.isRemote()) {
            return;
        }
        // The old mark is read first, so only a track marked playing, streaming or paused turns
        // STOPPED. Other marks, such as DOWNLOADED, stay.
        CacheItem.CacheState mark = cache.getStatus(currentItem.uri);
        if (newState == PlaybackState.Playing) {
            cache.setStatus(currentItem.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        } else if (newState == PlaybackState.Paused) {
            cache.setStatus(currentItem.uri, CacheItem.CacheState.PAUSED);
        } else if (newState == PlaybackState.Stopped
                && (mark == CacheItem.CacheState.PLAYING || mark == CacheItem.CacheState.STREAMING
                || mark == CacheItem.CacheState.PAUSED)) {
            cache.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
        }
    }

    /** PAUSE: pauses playing or preparing; stopped, it keeps the current track to resume unless ignoreIfStopped. */
    void pause(boolean ignoreIfStopped) {
        // Already paused, or stopped with ignoreIfStopped, does nothing. Anything else, stopped
        // without the flag included, becomes Paused.
        if (!isPaused() && !(isStopped() && ignoreIfStopped)) {
            setState(PlaybackState.Paused);
            onPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Plays the URL of extra URL on its own. */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null) {
            // Builds a one-track playlist from the URL alone and plays it from the start,
            // replacing any held playlist.
            setPlaylist(new Playlist.PlaylistBuilder(url, url)
                    .addTracks(new String[] {url}, new String[0], new String[0], new String[0]).build());
            playTrack(0, 0);
        }
    }

    /** NEXT: the next track in play order. */
    void skip() {
        // MANUAL tells next that the user skipped, as opposed to COMPLETED from the completion
        // listener.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex(), 0);
        }
    }

    /** PREVIOUS: the previous track in play order, or the current one from its start. */
    void rewind() {
        // When previous returns false the current track restarts at 0; seekTo does nothing if the
        // track is not prepared.
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            seekTo(0);
        }
    }

    void stop() {
        // A waiting PLAY is dropped together with its failure receiver, so a playlist arriving
        // late does not start playback after STOP.
        if (pendingPlay != null) {
            pendingPlay = null;
            broadcastManager.unregisterReceiver(loadFailedReceiver);
        }
        setState(PlaybackState.Stopped);
        onStopped();
        // stopSelf ends the started service; a screen still bound keeps it alive until it unbinds.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pause that came while preparing keeps the track paused.
        setState(isPaused() ? PlaybackState.Paused : PlaybackState.Playing);
    }

    /**
     * Hooks for subclasses, called at the matching step; they are empty here.
     */
    protected void onTrackChanged(String trackId, long position) {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onStopped() {
    }

    protected void onPaused() {
    }

    protected void onResumed() {
    }

    protected void onCompleted() {
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Built once and reused, since abandoning focus on API 26 and later needs the same
            // request object that was granted.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return audioFocusRequest;
    }

    void requestFocus() {
        // Focus is asked for only when not held. A refused request leaves NO_FOCUS, and setState
        // still goes on to start the player.
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= 26
                ? focusHelper.request(getAudioFocusRequest()) : focusHelper.request(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonFocus() {
        // Focus is given up only when held; a failed abandon keeps the state FOCUSED.
        if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= 26
                ? focusHelper.abandon(getAudioFocusRequest()) : focusHelper.abandon())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /** The notification's text until the track changes (by default the track title). */
    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the ongoing notification while a track is loaded: the text, play or pause, and stop;
     * a tap opens the playlist's screen. Stopped, it is removed.
     */
    void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (isStopped()) {
            manager.cancel(getStartId());
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel with an existing id does not add a second one, so this runs on
            // each update.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText != null ? notificationText : getTrackTitle())
                .setOngoing(true);
        if (playlist != null && playlist.activityClassName != null) {
            // SINGLE_TOP reuses the screen when it is already on top; the fromNotification extra
            // tells the screen how it was opened.
            Intent screen = new Intent().setClassName(this, playlist.activityClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, getStartId(), screen, pendingIntentFlags()));
        }
        // Playing offers pause; paused or preparing offers play.
        if (isPlaying()) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause),
                    command(getPauseAction(), getStartId()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play),
                    command(getPlayAction(), getStartId()));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop),
                command(getStopAction(), getStopId()));
        manager.notify(getStartId(), builder.build());
    }

    private PendingIntent command(String action, int requestCode) {
        // An explicit intent to getClass(), so a subclass gets commands for itself; onStartCommand
        // dispatches the action.
        return PendingIntent.getService(this, requestCode, new Intent(action, null, this, getClass()), pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_IMMUTABLE exists from API 23. UPDATE_CURRENT refreshes the extras of an existing
        // PendingIntent with the same request code.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private static Intent category(Intent intent) {
        return intent.addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void sendPosition(int millis) {
        // The uri goes with each position, so listeners can ignore positions of another track.
        broadcastManager.sendBroadcast(category(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, millis).putExtra(EXTRA_FILE, currentItem.uri)));
    }

    private void sendNowPlayingText(String text) {
        broadcastManager.sendBroadcast(category(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, text)));
    }

    void sendError(String message) {
        broadcastManager.sendBroadcast(category(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message)));
    }
}
