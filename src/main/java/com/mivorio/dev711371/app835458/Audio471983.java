/*
 * Runs a music list screen against a playback service: onCreate builds the playlist or asks the
 * manager for it, onStart binds the service and registers two local receivers, and onStop unbinds,
 * unregisters and has an expandable list saved. The playlist and the service arrive in either
 * order, so autoPlay and syncServicePlaylist run on both arrivals and wait until both exist.
 * playTrack puts this list into the service and sends a play intent, and the service's broadcasts
 * keep the control bar current. Track info runs through dialog 3, a background task and a posted
 * callback that fills the slots and shows dialog 2.
 */
package com.mivorio.dev711371.app835458;

import android.app.Dialog;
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Music player screen, like its siblings Audio536256 and Audioplayer_1600032227_f0023e4b80, with
 * its playlist manager and its four track-info helpers: lists its playlist (built from the R.array.Audio471983_track_*
 * arrays, or loaded and expanded by Audio471983_PlaylistManager when a feed is among them) and
 * plays it through the bound AudioService (player type 0, automatic advance), with the control bar,
 * repeat and shuffle, and the track info dialogs: 3 (progress) while a task gets the info, then 2.
 *
 * The helpers fill the six track* fields. They are the dialog's slots in this order: title, artist,
 * album, year, server (Shoutcast) lines, description.
 */
public class Audio471983 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * syncServicePlaylist and isPlayingThisList use isSamePlaylist to tell a list with this id
     * from another player's list.
     */
    private static final String PLAYLIST_ID = "Audio471983/playlist_0";
    /**
     * Loading, expanding and saving all pass this name, so they work on one file.
     */
    private static final String PLAYLIST_FILE = "Audio471983_playlist.json";
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Created with the activity, so it posts to the main thread; the task callbacks post their
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Chooses between asking the manager and building the list in place, and decides whether the
     * refresh item exists and whether onStop saves.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when refreshing starts before the options menu exists; onCreateOptionsMenu then starts
     * the spinner and clears it.
     */
    private boolean startProgressWhenReady;
    /** -1: no track asked for by the launch intent. */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification; together with
     * autoPlayTrack it lets autoPlay act once.
     */
    private boolean autoPlayPending;

    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Stays true from bindService until onStop, so an onStart while the connection is still
     * pending does not bind a second time.
     */
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean blinkVisible;
    /**
     * One toast is reused, so a quick series of mode changes replaces its text instead of queuing
     * toasts.
     */
    private Toast statusToast;

    // Track info: the slots the helpers fill, and the dialog's state
    String trackYear;
    String trackDescription;
    String trackShoutcast;
    String trackExtra;
    String trackMetadata;
    String trackHtml;
    /** The live stream whose server statistics could not be read (-1 or -3): not asked again. */
    volatile String downloadError;
    /**
     * Set just before showDialog(2) and cleared by the dialog's OK and cancel listeners;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean trackInfoVisible;
    /**
     * applyTrackInfo sets it to 0 before dialog 2 is shown, and onPrepareDialog scrolls there once
     * the text is laid out.
     */
    private int trackInfoScrollY;
    /**
     * The row chosen from the context menu, read when dialog 3 is prepared; cleared when its info
     * arrives, when dialog 3 is cancelled or an asset cannot be opened, and in onDestroy.
     */
    private AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    private LoadTask metadataTask;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog and showSection fill it on each
     * showing.
     */
    private View trackInfoView;

    /** Blinks the current time while paused. */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility, so the time shows on every other tick; setBlinking
            // makes it visible again when blinking stops.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Follows the position once a second while playing. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // audioService is cleared in onDestroy and seekBar in onStop, so a run still queued
            // after either does nothing.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // Math.max with 0 keeps a negative position from the service out of the bar and
                // the time text.
                seekBar.setProgress(Math.max(position, 0));
                setText(R.id.time_current, TimeFormatter.formatMillis(Math.max(position, 0)));
                // Reposting only while playing ends the loop on pause or stop; updatePlaybackUi
                // starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The list must be in the service before autoPlay checks which list it plays, and both
            // come before the UI reads the service's state.
            syncServicePlaylist();
            autoPlay();
            updatePlaybackUi();
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its object until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471983_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio471983_activity_title);

        // The stub is replaced by the control bar layout; without a stub nothing is inflated, and
        // the button lookups below skip any view they cannot find.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            controls.inflate();
        }
        // Each button found gets this activity as its click handler, and onClick tells them apart
        // by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Auto-play only on a fresh launch that did not come from the notification.
        Intent intent = getIntent();
        // For example, an AutoPlayTrack extra of 2 makes autoPlay play row 2; a recreated activity
        // gets -1 and false, so rotating the screen does not restart playback.
        autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        autoPlayPending = savedInstanceState == null && !intent.getBooleanExtra("fromNotification", false);

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio471983_track_types, R.array.Audio471983_track_files);
        if (Audio471983_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager's broadcast brings the playlist.
            if (Audio471983_PlaylistManager.isExpanding(this)) {
                // Shows the spinner while the manager's earlier expansion is still running.
                startRefreshing();
            }
        } else if (playlistExpandable) {
            // The manager is given a maximum age of 24*60*60*1000 = 86,400,000 ms, one day; a
            // not-loaded broadcast makes the receiver expand the list afresh.
            loadPlaylist(24 * 60 * 60 * 1000);
        } else {
            // With nothing to expand, the list is built at once from the four parallel resource
            // arrays and shown right away.
            playlist = newPlaylistBuilder()
                    .addTracks(this, R.array.Audio471983_track_files, R.array.Audio471983_track_titles,
                            R.array.Audio471983_track_descriptions, R.array.Audio471983_track_types)
                    .build();
            refreshPlaylistView();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The two flags keep a restart from binding again while a bind is pending or done.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries player
            // type 0.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // A receiver field is null only while that receiver is unregistered, so each one is
        // registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio471983_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio471983_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio471983_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio471983_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Before the service is bound, isPlayingThisList is false and the bar shows no track.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // A status of EXPANDED starts a new expansion, and SAVED a load with the one-day
            // limit; other statuses change nothing.
            PlaylistStatus status = Audio471983_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding; an expansion started here
        // saves by itself through EXTRA_SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio471983_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Unbinding does not stop playback: tracks are started with startService.
        if (serviceBound) {
            // Both flags reset, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        blinkTimer.stop();
        // Dropping seekBar ends a queued progressUpdater; updatePlaybackUi looks the bar up again.
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // The task is cancelled and the references cleared before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /** A playlist of this screen without tracks: its id, owner and modes. */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        // The modes come from the shared preferences, so a new list starts with the modes last
        // chosen in any music player.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        return builder;
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Audio471983_PlaylistManager.ACTION_LOAD, null, this, Audio471983_PlaylistManager.class);
        intent.putExtra(Audio471983_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio471983_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager gets an empty list with this screen's id and modes before the expand request
        // is sent.
        Audio471983_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Audio471983_PlaylistManager.ACTION_EXPAND, null, this, Audio471983_PlaylistManager.class);
        intent.putExtra(Audio471983_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio471983_track_files);
        intent.putExtra(Audio471983_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio471983_track_titles);
        intent.putExtra(Audio471983_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio471983_track_descriptions);
        intent.putExtra(Audio471983_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio471983_track_types);
        intent.putExtra(Audio471983_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio471983_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshing();
    }

    private void savePlaylist() {
        // The list object itself goes through the manager's static field; the intent only names
        // the file.
        Audio471983_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audio471983_PlaylistManager.ACTION_SAVE, null, this, Audio471983_PlaylistManager.class);
        intent.putExtra(Audio471983_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        startService(intent);
    }

    private void refreshPlaylistView() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is made once, and later lists are handed to it; autoPlay runs here because
        // the playlist may arrive after the service.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio471983));
        } else {
            adapter.setPlaylist(playlist);
        }
        autoPlay();
    }

    /**
     * Plays the launch intent's track (or track 0) once the service and the playlist are both there.
     * It never interrupts playback: only a stopped service, or one paused on another list, starts.
     */
    private void autoPlay() {
        // Returns early, keeping the request, until both the list and the service exist; with no
        // track asked for and nothing pending there is nothing to do.
        if (playlist == null || audioService == null || (autoPlayTrack < 0 && !autoPlayPending)) {
            return;
        }
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList())) {
            // For example, autoPlayTrack 2 with a stopped service plays track 2, while
            // autoPlayTrack -1 with autoPlayPending true plays track 0.
            playTrack(autoPlayTrack >= 0 ? autoPlayTrack : 0);
        }
        // Both are cleared even when nothing started, so a request is used at most once.
        autoPlayTrack = -1;
        autoPlayPending = false;
    }

    /**
     * An empty service gets this list. A service that holds another copy of it (same id) is handed
     * this one, at the track it plays.
     */
    private void syncServicePlaylist() {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist other = audioService.getPlaylist();
        // For example, a service holding a differing copy with this id gets this object, with its
        // current index and state carried over; an identical copy, or another non-empty list, is
        // left alone.
        if (other == null || other.size() == 0 || (playlist.isSamePlaylist(other) && !other.matches(playlist))) {
            if (other != null && other.size() != 0) {
                // The service's current item is looked up in this list, so the current index
                // follows the track being played.
                playlist.setCurrentIndex(playlist.indexOf(audioService.getCurrentItem()));
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
        }
    }

    private boolean isPlayingThisList() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.trackEvent("Audio", "Play", "Audio471983");
    }

    private void playTrack(int position) {
        // Indices outside the list are ignored, as is any call before the service is bound.
        if (playlist == null || audioService == null || !playlist.isValidIndex(position)) {
            return;
        }
        // The current index is set before the list goes to the service, and the play intent names
        // the same index, so the service and the rows agree on the track.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
        startService(intent);
        updatePlaybackUi();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this menu's item, and the item id carries the row position that
            // onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                // Preparing dialog 3 starts the task that gets the info.
                pendingItem = audioItem;
                showDialog(3);
            }
            // Consumed even when the row no longer exists, so no other handler sees group 6.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        menu.removeItem(R.id.share);
        if (playlistExpandable) {
            // The refresh item exists only for an expandable list; a spinner asked for before the
            // menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio item matching the stored mode is checked.
        checkSubMenuItem(menu, R.id.shuffle_mode,
                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
        checkSubMenuItem(menu, R.id.repeat_mode, repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        return super.onPrepareOptionsMenu(menu);
    }

    private static void checkSubMenuItem(Menu menu, int parentId, int itemId) {
        // Any lookup step may find nothing, and then nothing is checked.
        MenuItem parent = menu.findItem(parentId);
        SubMenu subMenu = parent != null ? parent.getSubMenu() : null;
        MenuItem item = subMenu != null ? subMenu.findItem(itemId) : null;
        if (item != null) {
            item.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            // Menu choices pass a null message, so they change the mode without a toast.
            applyRepeatMode(Playlist.RepeatMode.OFF, null);
        } else if (id == R.id.repeat_mode_single) {
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else if (id == R.id.repeat_mode_all) {
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else if (id == R.id.shuffle_mode_off) {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.refresh) {
            expandPlaylist();
            Analytics.trackEvent("Audio", "Refresh", "Audio471983");
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop goes to the service as a command intent; before the service is bound the
                // item does nothing.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.goto_current_track) {
            // This screen always answers that there is no current track to go to.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                // Math.max turns a current index of -1 into 0, so play starts at the first track.
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause is sent to the service as a command intent.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // The service moves on while it plays this list; otherwise only the selected row moves.
            if (isPlayingThisList()) {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // Without the service playing this list, only the list's current index moves,
                    // and the rows are redrawn to show it.
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each tap switches between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (getRepeatMode()) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /** The modes are shared with the other music players. */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev711371.app835458.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws on a stored name that is not a constant; the default OFF applies only
        // when the key is absent, as does SEQUENTIAL for the shuffle mode below.
        return Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getAudioPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and to this list separately, since the service may hold
        // another list object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // commit writes synchronously, so a list built next by newPlaylistBuilder reads the new
        // mode.
        getAudioPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateModeIcons();
        showToast(message);
    }

    /** A new shuffle order for this list, and for the service's list when that is another object. */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // This list is always handled; the service's list only when matches(playlist) is false.
        // Switching to SHUFFLE reorders a list, switching to SEQUENTIAL only sets the mode.
        for (Playlist list : new Playlist[] {playlist, servicePlaylist}) {
            if (list != null && (list == playlist || !list.matches(playlist))) {
                list.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    list.shuffle();
                }
            }
        }
        getAudioPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateModeIcons();
        showToast(message);
    }

    /** The indicators show the modes: full for on, faint for off; repeat one has its own icon. */
    private void updateModeIcons() {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Alpha 1 shows the mode on, 0.4 shows it off.
            shuffle.setAlpha(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? 1f : 0.4f);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            repeat.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            repeat.setAlpha(mode == Playlist.RepeatMode.OFF ? 0.4f : 1f);
        }
    }

    private void showToast(String message) {
        // Null and empty messages, as the menu passes them, show nothing; the toast is created on
        // first use.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            statusToast.setText(message);
            statusToast.show();
        }
    }

    private void startRefreshing() {
        // Without a menu yet, the request waits in startProgressWhenReady until
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared either way, so a menu created later does not start a spinner for finished work.
        startProgressWhenReady = false;
    }

    private void setText(int viewId, String text) {
        TextView view = (TextView) findViewById(viewId);
        if (view != null) {
            view.setText(text);
        }
    }

    /** The control bar: this list's track, times, seek bar and play or pause; "no track" otherwise. */
    private void updatePlaybackUi() {
        // The views are looked up again on each call, since onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        boolean thisList = isPlayingThisList();
        // playing needs thisList, and isPlayingThisList checks audioService for null, so the
        // service is only called when bound.
        boolean playing = thisList && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Times come from the service only once it is prepared; otherwise the bar is reset to 0:00
        // and the no-track label.
        if (thisList && audioService.isPrepared()) {
            seekBar.setEnabled(true);
            seekBar.setMax(audioService.getDuration());
            seekBar.setProgress(Math.max(audioService.getCurrentPosition(), 0));
            setText(R.id.time_current, TimeFormatter.formatMillis(Math.max(audioService.getCurrentPosition(), 0)));
            setText(R.id.time_total, TimeFormatter.formatMillis(Math.max(audioService.getDuration(), 0)));
            setText(R.id.track_title, audioService.getNowPlayingText());
            if (playing) {
                // Starts the once-a-second loop, which stops when playback stops.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setText(R.id.time_current, "0:00");
            setText(R.id.time_total, "0:00");
            setText(R.id.track_title, getString(R.string.no_track));
        }
        setBlinking(thisList && audioService.isPaused());
        // The new listener replaces the old one; only user drags seek, and only while the service
        // plays this list, so the setProgress calls above never seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && isPlayingThisList()) {
                    audioService.seekTo(progress);
                    setText(R.id.time_current, TimeFormatter.formatMillis(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Redraws all rows so they reflect the new state.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void setBlinking(boolean blink) {
        if (blink) {
            blinkTimer.start();
        } else {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** The player's broadcasts, while it plays this list. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another list are dropped, so this bar does not show that list's
            // tracks.
            if (!isPlayingThisList()) {
                return;
            }
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                updatePlaybackUi();
            } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                // An absent position extra reads as 0.
                int position = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setText(R.id.time_current, TimeFormatter.formatMillis(position));
            } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.NOW_PLAYING_TEXT");
                // An empty or absent title falls back to the no-track label.
                setText(R.id.track_title, text == null || text.length() == 0 ? getString(R.string.no_track) : text);
            } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                // The error text replaces the title, and an absent message leaves the title as it
                // is.
                if (message != null) {
                    setText(R.id.track_title, message);
                }
            }
        }
    }

    /** Audio471983_PlaylistManager's broadcasts: the loaded or expanded playlist, or why there is none. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio471983_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio471983_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The broadcast only signals readiness; the list itself is fetched from the
                // manager's static field.
                Playlist loaded = Audio471983_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The modes chosen here win over those the manager's copy carries.
                    playlist = loaded;
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // The service gets the list before refreshPlaylistView, so the autoPlay called
                    // there sees which list the service now holds.
                    syncServicePlaylist();
                    refreshPlaylistView();
                    updatePlaybackUi();
                    if (Audio471983_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                        // An expanded playlist is saved by the manager itself.
                        savePlaylist();
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshing();
            } else if (Audio471983_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no saved playlist, a fresh expansion from the resource arrays starts.
                expandPlaylist();
            } else if (PlaylistStatus.ERROR_EXPANDING.name().equals(
                    intent.getStringExtra(Audio471983_PlaylistManager.EXTRA_STATUS))) {
                stopRefreshing();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The activity keeps a created dialog per id, so this view is inflated once and
            // refilled by onPrepareDialog on each showing.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a later preparation does not
                            // refill a closed dialog.
                            trackInfoVisible = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoVisible = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the task; the next showDialog(3) builds the dialog anew.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows the track* slots. Preparing dialog 3 starts the task for pendingItem: a live
     * stream asks its server for statistics (unless it failed before), a bundled sound has its tags
     * read from the assets, any other track from its URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A preparation while trackInfoVisible is false leaves the dialog's views as they were.
        if (id == 2 && trackInfoVisible && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // The title section always shows, with the no-title string when the title slot is
            // empty.
            title.setText(trackYear != null && trackYear.length() > 0 ? trackYear : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackDescription);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackShoutcast);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackExtra);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackMetadata);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackHtml);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after the new text is laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            AudioItem item = pendingItem;
            // With no pending item, as after a cancel, the error runnable is posted and no task
            // starts.
            if (item == null) {
                handler.post(new Audio471983ErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A null uri, or the uri recorded in downloadError, makes no request, and the
                // dialog shows without statistics.
                if (item.uri != null && !item.uri.equals(downloadError)) {
                    DownloadCallbacks task = new DownloadCallbacks(new Audio471983DownloadCallback(this, item));
                    metadataTask = task;
                    task.execute(item.uri);
                } else {
                    handleDownloadResult(this, item, DownloadResult.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new Audio471983TrackInfoCallback(this, item));
                metadataTask = task;
                // A folder prefixes the asset path: folder sounds and uri a.mp3 open sounds/a.mp3,
                // while a null or empty folder opens a.mp3.
                String folder = playlist != null ? playlist.folder : null;
                try {
                    AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                    task.execute(file);
                } catch (IOException e) {
                    metadataTask = null;
                    pendingItem = null;
                    handler.post(new Audio471983ShowTrackInfoRunnable(this, item));
                }
            } else {
                // Any other track has its tags read from its uri by RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(new Audio471983TrackInfoCallback(this, item));
                metadataTask = task;
                task.execute(item.uri);
            }
        }
    }

    /** Heading, line and text of one dialog section: shown only with a text. */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides all three views of the section; the text is set either way.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * A live stream's statistics (or DownloadResult.empty() for none): the item's title with the
     * song the server plays, and the server lines, in dialog 2.
     */
    static void handleDownloadResult(final Audio471983 audio, final AudioItem item, final DownloadResult result) {
        // Static and given the activity, so the download callback can report to it; the dialog
        // work is posted to the main thread.
        stopMetadataTask(audio);
        resetTrackInfo(audio);
        audio.handler.post(new Runnable() {
            @Override
            public void run() {
                // Removed rather than dismissed, so the next showDialog(3) builds it anew with its
                // cancel listener.
                audio.removeDialog(3);
                // Compared by reference, so only the object DownloadResult.empty() returns counts
                // as no statistics.
                if (result != null && result != DownloadResult.empty()) {
                    String endl = System.getProperty("line.separator");
                    // For example, title News and song X give News, two line separators, then X;
                    // an empty song title leaves just News.
                    audio.trackYear = result.getSongTitle().length() > 0 ? item.title + endl + endl + result.getSongTitle() : item.title;
                    // Five lines: online for any nonzero serverStatus and offline for 0, then
                    // current and unique listeners, peak, maximum and bitrate.
                    audio.trackMetadata = audio.getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl
                            + audio.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + endl
                            + audio.getString(R.string.metadata_peak_listeners, result.peakListeners) + endl
                            + audio.getString(R.string.metadata_max_listeners, result.maxListeners) + endl
                            + audio.getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    audio.trackYear = item.title;
                    audio.trackMetadata = "";
                }
                // The artist, album and year slots are emptied so showSection hides them; the
                // description slot takes the item's description.
                audio.trackDescription = "";
                audio.trackShoutcast = "";
                audio.trackExtra = "";
                audio.trackHtml = item.description;
                applyTrackInfo(audio);
                // Set just before showDialog(2), so onPrepareDialog fills the dialog.
                audio.trackInfoVisible = true;
                audio.showDialog(2);
            }
        });
    }

    /** The pending item has its info. */
    static void resetTrackInfo(Audio471983 audio) {
        audio.pendingItem = null;
    }

    /** The task that got the info is over. */
    static void stopMetadataTask(Audio471983 audio) {
        // With this cleared, cancelling dialog 3 later finds no task and leaves the dialog as it
        // is.
        audio.metadataTask = null;
    }

    /** New info is shown from its top. */
    static void applyTrackInfo(Audio471983 audio) {
        audio.trackInfoScrollY = 0;
    }
}
