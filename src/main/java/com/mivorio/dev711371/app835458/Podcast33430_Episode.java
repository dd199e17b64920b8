/*
 * Shows one episode of a shared podcast playlist: its title, position in the playlist, date,
 * description and artist, a seek bar with times, play and pause controls, and the episode's cache
 * or download status. In onStart the activity binds to AudioService for playback and to
 * AudioCacheService for cached files and saved positions, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them all. The shown track is chosen
 * from saved state, the TRACK_INDEX intent extra or the service's own playlist. showTrack then
 * fills the views and syncs them with the services. Commands go straight to a bound service, or as
 * startService intents with action strings when it is not bound. Receivers only act on events
 * whose file matches getCurrentFile, so the screen reacts only to the episode on display.
 */
package com.mivorio.dev711371.app835458;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Plugs into MivorioActivity through overridden hooks for layout, toolbar, analytics and parent
 * lookup. Most playback and cache state lives in fields that are filled lazily and checked for
 * null before each use.
 */
public class Podcast33430_Episode extends MivorioActivity {

    /**
     * Static, so every instance of this activity shares it. It gates the download, cancel-download
     * and delete options items, and the download entries of the context menu. It is never assigned
     * here, so it keeps the default boolean value of false.
     */
    private static boolean downloadEnabled;
    /**
     * One checker shared by every instance of the activity; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed analytics type string; the play events below pass the same "Podcast Episode"
        // category literally.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33430_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates the episode layout; onCreate then expands the controls stub inside it.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * -1 until onCreate resolves it with ActivityIntents. showTrack passes it to getAppName to
     * build the analytics category.
     */
    int podcastId = -1;
    /**
     * Index of the displayed item in playlist, or -1 when nothing is shown. Only showTrack changes
     * it, and only for a position that has an item. It is saved under "Track" so a recreated
     * activity shows the same episode.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * The three receivers are null while unregistered. onStart creates and registers each one only
     * when it is null, and onStop unregisters it and sets it back to null, so a receiver is never
     * registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Process-local broadcasts. The services' state, position, cache and download events all
     * arrive through it.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers and before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33430_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is swapped for the episode_controls layout before it is inflated.
            musicControls.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's, so later lookups by that id find the inflated view.
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            // If inflation returns nothing, the stub is hidden so it takes no space.
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields that updatePlayPauseButtons also fills lazily. Registering
        // them for a context menu lets a long press open the menu built in onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // buttonsView is the clickable container; updatePlayPauseButtons swaps its click listener
        // between play and pause.
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Resolved once per instance; a value other than -1 is kept.
        if (podcastId == -1)
            podcastId = ActivityIntents.getActivityId(this, "com.mivorio.dev711371.app835458.Podcast33430");

        // Restores the shown track after recreation. When playlist is not yet set here, onStart
        // shows the restored index once it has the shared playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        // Falls back to the TRACK_INDEX extra of the launching intent. When the extra is missing,
        // -1 goes to showTrack, which then finds no item and leaves the views unchanged.
        if (playlist != null && trackIndex == -1) {
            Intent currentIntent = getIntent();
            if (currentIntent != null) {
                int newTrackIndex = currentIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast33430_PlaylistManager.getSharedPlaylist();
                showTrack(newTrackIndex);    // Update the UI to show this track
            }
        }

        // The ad container is filled here, and again by onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyColor derive the initial tint from the toolbar theme, before any swatch
        // arrives.
        applyColor(-1);
    }

    /**
     * Last swatch color set by onToolbarSwatchReady; it paints the controls and header
     * backgrounds.
     */
    private int toolbarColor;
    /**
     * ARGB default tint for icons and time texts. It is kept when the theme has no toolbar_theme
     * attribute.
     */
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * Sets toolbarTint and applies it to the play and pause icons and to the five texts in the
     * controls and header. With -1 the tint is the contrast color of the toolbar theme's color.
     * Any other value is used as given, so a swatch text color replaces the theme-derived tint.
     */
    private void applyColor(int color) {
        // -1 used as initial color only.
        if (color == -1) {
            int themeResId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // getAttributeResourceId returns 0 when the attribute is not set, and then the
            // previous tint is kept.
            if (themeResId != 0) {
                toolbarTint = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, themeResId));
            }
        } else {
            toolbarTint = color;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's alpha shape and fills it with the tint color, so the icon
            // takes on the tint whatever its own color.
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarTint);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(toolbarTint);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Backgrounds change only for a real swatch color. The text tint below is applied in every
        // case, so the text color is honored even without a background color.
        if (color != -1) {    // -1 used as initial color only
            toolbarColor = color;
            // The controls layout is looked up by the music_controls id, which it carries after
            // the stub inflation in onCreate.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // textColor passes through unchanged; a -1 here goes back to the theme-derived tint.
        applyColor(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the current playlist (if available)
        if (playlist == null) {
            playlist = Podcast33430_PlaylistManager.getSharedPlaylist();
        }
        // If the playlist exists, show the selected track
        if (playlist != null) {
            // A track restored from saved state or set before wins over the intent extra. The
            // extra is used only when no track has been shown yet.
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent currentIntent = getIntent();
                if (currentIntent != null) {
                    int temp = currentIntent.getIntExtra("TRACK_INDEX", -1);
                    if (temp != -1) {
                        showTrack(temp);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies after returning
        // from it.
        playMode = PodcastPreferences.readDefaultPlayMode(this);
        // serviceStartRequested stops a second bindService call while a bind is still pending;
        // onStop clears both flags so the next start binds again.
        if (!serviceBound && !serviceStartRequested) {
            // Bind to the audio service
            serviceStartRequested = true;
            Intent i = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 is the same value this activity writes to the service's playerType and
            // compares against in STATE_CHANGED broadcasts and in onServiceConnected.
            i.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStartRequested) {
            // Started before binding, so the cache service keeps running after this activity
            // unbinds in onStop; a started service runs until it is stopped. BIND_IMPORTANT raises
            // the priority of the service's process while bound.
            cacheServiceStartRequested = true;
            Intent i = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            // Now bind to the service
            bindService(i, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast33430_cache.dat");
        }

        if (audioServiceReceiver == null) {
            // Listens for the audio service's state, text, position, track and error broadcasts.
            // AudioServiceReceiver handles them.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
        }

        IntentFilter intentFilter;
        if (fileDownloaderReceiver == null) {
            // Download progress, cancellation and errors for the downloader go to
            // FileDownloaderReceiver.
            intentFilter = new IntentFilter(
                    "com.mivorio.dev711371.app835458.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver,
                        intentFilter);
        }

        if (audioCacheServiceReceiver == null) {
            // Cache service events go to AudioCacheServiceReceiver. That receiver also checks
            // LOADED and DOWNLOADING actions, which this filter does not list, so those branches
            // only run if such intents match another way.
            intentFilter = new IntentFilter(
                    "com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                broadcastManager.registerReceiver(audioCacheServiceReceiver,
                        intentFilter);
        }

        // In case the service is already connected ...
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Called instead of onCreate when the activity is reused for a new episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent lets later getIntent calls, such as the one in onStart, see the new
            // extras.
            setIntent(intent);

            // The current playlist is replaced only when the manager has one, so a missing shared
            // playlist keeps the old one.
            Playlist temp = Podcast33430_PlaylistManager.getSharedPlaylist();
            if (temp != null) {
                playlist = temp;
            }

            // A missing extra leaves the shown track as it was.
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to persist its state before the field below is cleared; it is
        // passed even when the service never connected.
        AudioCacheService.requestSave(this, audioCacheService);

        // Disconnect from services
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStartRequested = false;
            audioCacheService = null;
        }

        // Receivers are unregistered on stop, so broadcasts sent while the activity is in the
        // background do not update its views.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are looked up again when next used. The other cached views keep their
        // references.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Read back in onCreate under the same key; -1 is saved when no track was shown.
        savedState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Captured when the options menu is created and null until then, so every method that changes
     * their visibility checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item shows as a toolbar action with the share icon only when sharing is
        // enabled; otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before the menu is shown and after each supportInvalidateOptionsMenu, and recomputes
     * every item's visibility from the current service and cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //
        // Check now playing
        //
        if (gotoCurrentTrackItem != null) {
            // The go-to item appears only when the service is playing this playlist, its current
            // index is set, and it differs from the shown track. For example, playing index 3
            // while showing 5 shows it; showing 3 hides it.
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlayingThisPlaylist
                        && currentTrack != -1
                        && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        //
        // Check download menu items
        //
        if (Podcast33430_Episode.downloadEnabled && audioCacheService != null
                && playlist != null) {
            final String file = getCurrentFile();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            // A track counts as downloadable here when it is remote and has no cache entry.
            // Download also needs a cache state that permits it, and cancel needs a queued or
            // running download.
            boolean isDownloadable = currentAudioItem != null
                    && currentAudioItem.isRemote()
                    && !audioCacheService.hasEntry(file);
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && isDownloadable(file));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable
                        && isDownloadPending(file));
            // Delete follows only the cache entry, so a local file that has an entry still offers
            // delete.
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.hasEntry(getCurrentFile()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.goto_current_track:
                // Jumps to the track the playlist marks as current. -1 means nothing is current
                // and only a toast is shown.
                if (playlist != null) {
                    int temp = playlist.getCurrentIndex();
                    if (temp != -1) {
                        showTrack(temp);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.stop:
                // Stop goes to the service as a STOP intent, and only when the service is playing
                // this playlist, so playback of another playlist is left alone.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    // Rewind seeks the service to 0 and clears the stored progress of the
                    // playlist's current item, the one being played. The seek bar resets only when
                    // that item is also the track on screen.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // Share the current episode description (or as much as possible)
                String description = "";
                String title = getTitle().toString(); // Set title as default described content
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String releasedDate = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasReleasedDate = releasedDate != null && releasedDate.length() > 0;

                        if (hasArtist || hasAlbum || hasReleasedDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasReleasedDate) {
                                    // A date that DateParser cannot parse is left out, but the
                                    // parentheses are still added, giving for example "Intro ()"
                                    // when the date was the only field.
                                    Date date = DateParser.parse(releasedDate);
                                    if (date != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasReleasedDate) {
                                    Date date = DateParser.parse(releasedDate);
                                    if (date != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasReleasedDate) {
                                Date date = DateParser.parse(releasedDate);
                                if (date != null)
                                    trackTitle += DateUtils.formatDateTime(this,
                                            date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        description = trackTitle + audioItem.uri;
                    }
                    title = description; // Set title to description
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The title, or the built description, is put into the listening_to string and
                // sent to any app that accepts plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            }
            case R.id.download:
                // A bound cache service gets a direct call. Otherwise a DOWNLOAD intent carries
                // the file and AUTOPLAY false, and it also starts the service if it is not
                // running.
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentFile(),
                            false);
                else {
                    Intent i = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    i.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.cancel_download:
                // Cancel needs a bound cache service; with no binding the item does nothing.
                if (audioCacheService != null)
                    audioCacheService
                            .cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                // Delete uses the same pattern as download: a direct call when bound, otherwise a
                // DELETE intent with the file.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    Intent i = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only adds the item if it hasn't already been added.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {

        // Group 0 and order 0 for every entry, so items appear in the order they are added. Ids 11
        // to 19 are handled in onContextItemSelected.
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, resId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The base class may add entries of its own first; addMenuItem will not duplicate an id
        // already present.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries are added only when both the cache service and a playlist are present; otherwise
        // the menu has just its header and any base entries.
        if (audioCacheService != null && playlist != null) {
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            // Playable now, because the track is local, missing or already cached: offer play,
            // pause and stop according to the service state. A remote track without a cache entry
            // falls to the download branch.
            if (currentAudioItem == null
                    || !currentAudioItem.isRemote()
                    || audioCacheService.hasEntry(getCurrentFile())) {
                if (audioService != null) {
                    // Play is offered unless this track is the one playing and the service is
                    // playing it; pause is offered in exactly that case.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        Podcast33430_Episode.addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        Podcast33430_Episode.addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                    // Stop needs this track to be current and either playing or paused.
                    if (isPlayingCurrentTrack()
                            && (audioService.isPlaying() || audioService
                                    .isPaused()))
                        Podcast33430_Episode.addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        Podcast33430_Episode.addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {
                // Download-and-play and download-only both need the flag and a cache state that
                // allows downloading.
                if (Podcast33430_Episode.downloadEnabled && isDownloadable(getCurrentFile())) {
                    Podcast33430_Episode.addMenuItem(menu, 11,
                        R.string.audio_context_menu_download_and_play);
                    Podcast33430_Episode.addMenuItem(menu, 12,
                        R.string.audio_context_menu_download);
                }
                // Cancel is offered while the download is queued or running.
                if (isDownloadPending(getCurrentFile()))
                    Podcast33430_Episode.addMenuItem(menu, 13,
                        R.string.audio_context_menu_cancel_download);
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (isStreamable(getCurrentFile()))
                    Podcast33430_Episode.addMenuItem(menu, 14,
                        R.string.audio_context_menu_stream);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    Podcast33430_Episode.addMenuItem(menu, 16,
                        R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused()))
                    Podcast33430_Episode.addMenuItem(menu, 17,
                        R.string.audio_context_menu_stop);
            }
            // Rewind is offered whenever the seek bar has moved off zero, even for a track that is
            // not playing.
            if (seekBar != null && seekBar.getProgress() > 0)
                Podcast33430_Episode.addMenuItem(menu, 18,
                    R.string.audio_context_menu_rewind);
            // Delete depends only on an existing cache entry.
            if (audioCacheService.hasEntry(getCurrentFile()))
                Podcast33430_Episode.addMenuItem(menu, 19,
                    R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download-and-play hands the cache service a PendingIntent that starts playback of
            // this track. A fresh request code from RequestCodes.next keeps it from matching an
            // earlier one, since PendingIntents with equal intents and request codes are shared.
            case 11: // Download and Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast33430.createPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // The two boolean arguments are false and true, and the pending intent
                            // is passed with them; the unbound path instead sends AUTOPLAY true
                            // and the pending intent as extras.
                            audioCacheService.startDownload(
                                    getCurrentFile(), false, true,
                                    pendingIntent);
                        } else {
                            Intent i = new Intent(
                                    "com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentFile());
                            i.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                            i.putExtra(
                                    "com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(i);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast33430");
                    }
                }

                return true;
            case 12: // Download only
                // Download-only takes the same route as the options menu download item.
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentFile(), false);
                else {
                    Intent i = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    i.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case 14:
                // Stream forces STREAM mode no matter what the preferences chose.
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast33430");
                return true;
            case 15:
                // Play uses the mode read from preferences in onStart.
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast33430");

                return true;
            case 16:
                // Pause acts only when this track is the one playing; pausePlayback checks the
                // same condition again.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // Stop and rewind repeat the options menu handling so both menus behave alike.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case 18: // Rewind
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Delete takes the same route as the options menu delete item.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    Intent i = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // AudioService interface
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * The shared playlist, or the service's own copy once onServiceConnected finds both are the
     * same playlist, so getCurrentIndex then follows actual playback.
     */
    private Playlist playlist;

    /**
     * Bound is true only after onServiceConnected has a service. Requested is true from the
     * bindService call until onStop, so an in-flight bind is not repeated.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    private AudioService audioService;

    /**
     * Same two-flag scheme as the audio service fields, for the cache service.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStartRequested;
    private AudioCacheService audioCacheService;

    /**
     * View references are filled lazily by their helper methods. onStop clears seekBar and
     * statusText so they are found again later.
     */
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    /**
     * Flips on each blink tick, making the current time alternate between visible and invisible.
     */
    private boolean blinkVisible;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Created on the thread that builds the activity and used to delay the status refresh after a
     * delete.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Looks the seek bar up only when the cached reference is null; refreshPlaybackUi and onStop
     * can both reset that reference.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * True when the service's playlist is the same as this one, whichever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks only the playlist's own current index against the shown track; the service is not
     * consulted.
     */
    private boolean isCurrentTrackSelected() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isPlayingThisPlaylist: the service must also be on the shown track. This
     * decides whether seeking, pausing and the seek bar follow the service.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * False when the cache service is not bound. Otherwise any state outside the five listed
     * counts as streamable, for example QUEUED, CANCELLED or ERROR.
     */
    private boolean isStreamable(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return state != CacheItem.CacheState.STREAMING
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING
                && state != CacheItem.CacheState.PAUSED;
    }

    /**
     * Blocks downloads that are queued, running or finished, and files that are playing from the
     * cache. Unlike isStreamable, STREAMING and PAUSED still allow a download.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return !(state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING
                || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING);
    }

    /**
     * Only an active download counts here; updateDownloadMenuItems uses this for the cancel item.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Queued also counts here. The options menu and the context menu use this to show cancel.
     */
    private boolean isDownloadPending(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Kept in fields so updatePlayPauseButtons can point the buttons container at either listener.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Pauses only when the service is on this playlist and this track. The cache entry is marked
     * PAUSED first, then the PAUSE intent goes to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFile(),
                        CacheItem.CacheState.PAUSED);

            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Each play click logs an analytics play event, whatever path playEpisode takes.
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast33430");
        }
    }

    /**
     * Returns the seek bar position in milliseconds, since showTrack sets the maximum to the
     * duration times 1000; 0 when there is no seek bar.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Plays the displayed track, and only when trackIndex is a valid index. Local and bundled
     * items play directly. Remote non-live items play from the cache when an entry exists.
     * Otherwise, for STREAM they play over the network, and for any other type they are downloaded
     * with autoplay if isDownloadable allows it. Items that fit none of these paths do nothing.
     */
    private void playEpisode(PlayerType type) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The bound service receives this playlist, player type 2 and autoplay before the PLAY
            // intent, and that intent carries TRACK_INDEX relative to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                    // The slider position goes out as SEEK_TO and is also stored in the cache, so
                    // playback starts where the slider is and the position survives leaving the
                    // screen.
                    int position = getSeekProgress();
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", position);
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(audioItem.uri, position);
                    setCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                } else {
                    // Live streams and items that are neither local, bundled nor remote fall
                    // through without action.
                    if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                        if (audioCacheService != null) {
                            // Check the cache
                            if (audioCacheService.hasEntry(audioItem.uri)) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev711371.app835458.audio.action.PLAY", null,
                                        getApplicationContext(),
                                        AudioService.class);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX",
                                        trackIndex);
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                                int position = getSeekProgress();
                                intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO",
                                        position);
                                audioCacheService.setProgress2(
                                        audioItem.uri, position);
                                // If the service is already streaming this file, the status says
                                // STREAMING even though a cached copy now exists; otherwise
                                // PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isStreaming()) {
                                    setCacheStatus(CacheItem.CacheState.STREAMING);
                                } else {
                                    setCacheStatus(CacheItem.CacheState.PLAYING);
                                }
                                // Start and bind
                                startAndBind(intent);
                            } else {
                                // Stream mode plays an uncached remote file over the network;
                                // other modes take the download-and-play path below.
                                if (type == PlayerType.STREAM) {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev711371.app835458.audio.action.PLAY", null,
                                            getApplicationContext(),
                                            AudioService.class);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX",
                                            trackIndex);
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                                    int position = getSeekProgress();
                                    intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO",
                                            position);
                                    audioCacheService.setProgress2(
                                            audioItem.uri, position);
                                    // The reverse of the cached case: if the service is already
                                    // playing this file from the cache the status is PLAYING,
                                    // otherwise STREAMING.
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                            audioService.isPlayingCachedFile()) {
                                        setCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else {
                                        setCacheStatus(CacheItem.CacheState.STREAMING);
                                    }

                                    // Start and bind
                                    startAndBind(intent);
                                } else if (isDownloadable(audioItem.uri)) {
                                    String fileName = audioItem.uri;
                                    if (fileName != null && fileName.length() > 0) {
                                        if (CacheSettings.isStorageAvailable()) {
                                            // Save the current position, then download and play
                                            audioCacheService.setProgress2(audioItem.uri,
                                                    getSeekProgress());
                                            // The true argument differs from the false that plain
                                            // downloads pass; a false return means the download
                                            // did not start and a toast says so.
                                            if (!audioCacheService.downloadFile(fileName, true)) {
                                                Toast.makeText(
                                                        this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(
                                                    this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * startService comes first so playback goes on after this activity unbinds. When not yet
     * bound, it binds and onServiceConnected refreshes the UI; when already bound no new callback
     * will come, so the UI is refreshed here.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Returns the shown item's uri, or "" when there is none. Receivers require a non-empty file
     * before comparing, so "" never matches a broadcast.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * True only for a non-empty file equal to the shown item's uri; null and "" are never current.
     */
    private boolean isCurrentFile(String file) {
        return !(file == null || file.length() <= 0 || !file.equals(getCurrentFile()));
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void setCacheStatus(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED ||
                    status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * NONE stands for "no information" when the cache service is not bound, the same value
     * resolveCacheState treats as absent.
     */
    private CacheItem.CacheState getCacheState(String file) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(file);
        return CacheItem.CacheState.NONE;
    }

    private void setStatusMessage(String status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(status);
    }

    /**
     * The progress bar is looked up once and then reused by the hide path and the progress
     * handler.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every view for the item at position and makes it the shown track. A position with no
     * item, such as -1, changes nothing and leaves trackIndex as it was.
     */
    private void showTrack(int position) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                trackIndex = position;
                String title = audioItem.title;
                String description = audioItem.description;
                String releasedDate = "";
                // A parsable date becomes a relative span against now with abbreviated units; an
                // unparsable one is shown as the raw string, and an empty one hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date today = new Date();
                    if (date != null) {
                        releasedDate = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        releasedDate = audioItem.date;
                    }
                }

                //
                // Title
                //
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Positions are zero-based, so index 0 of a 12-item playlist shows with the
                    // arguments 1 and 12.
                    String trackStr = this.getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackStr);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                //
                // Date
                //
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (releasedDate == null || releasedDate.length() <= 0) {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                } else {
                    if (dateText != null) {
                        dateText.setText(releasedDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }

                //
                // Description
                //
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows a placeholder string instead of an empty view.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                //
                // Artist
                //
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                // A null or empty artist hides the heading, the divider and the text together.
                String artistStr = audioItem.artist != null ? audioItem.artist : "";

                if (artistStr.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistStr);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                //
                // Show the track's current status
                //
                updateCacheStatus(audioItem.uri);

                // Update download progress
                if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Puts the slider at the stored position first; syncWithService can then overwrite
                // it from the live service.
                restoreSeekPosition(audioItem.uri);

                // Durations are whole seconds and the seek bar works in milliseconds; 90 seconds
                // gives a maximum of 90000. A duration of 0 keeps the previous maximum and total
                // time.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.duration * 1000);
                }

                // Enable / disable menu items based on whether the track
                // is playing
                updateGotoItem();
                updateDownloadMenuItems();

                syncWithService();

                // Track which episode is shown.
                getActivityTitleForAnalytics();
                // The event category is built from the app name for podcastId, and the label is
                // the episode title.
                Analytics.trackEvent("Podcast (" + ActivityIntents.getAppName(this, podcastId) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * Recomputes the go-to item. It invalidates the menu only when visibility actually changes,
     * which avoids rebuilding the menu on every call.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null
                    && (trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrackSelected());
            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Works like onPrepareOptionsMenu but only invalidates on a real change. Here the cancel item
     * follows DOWNLOADING alone, while onPrepareOptionsMenu, which runs after the invalidation,
     * also shows it for QUEUED.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            final String file = getCurrentFile();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentAudioItem != null
                    && currentAudioItem.isRemote()
                    && !audioCacheService.hasEntry(file);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloadable(file);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloading(file);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.hasEntry(getCurrentFile());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    // Returns the cached state of the file, or the given state when the cache has none.
    private CacheItem.CacheState resolveCacheState(String file,
            CacheItem.CacheState state) {

        // For example, a file the cache reports as DOWNLOADED keeps that label while it plays, but
        // with no cache entry, or no bound cache service, the fallback PLAYING is shown.
        CacheItem.CacheState currentState;
        if (audioCacheService != null)
            currentState = audioCacheService.getStatus(file);
        else
            currentState = CacheItem.CacheState.NONE;

        if (currentState != CacheItem.CacheState.NONE)
            return currentState;
        return state;
    }

    /**
     * Brings the buttons, seek bar, blink and status in line with the service's current state. The
     * handling mirrors the STATE_CHANGED branch of AudioServiceReceiver but reads the state
     * directly from the service.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            // Update the status
            if (state == AudioService.PlaybackState.Playing) {
                // Playing refreshes the seek bar and starts the position updates, makes the time
                // steady, and shows the cache state with PLAYING as the fallback.
                refreshPlaybackUi();
                stopBlink();
                setCacheStatus(resolveCacheState(getCurrentFile(),
                        CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                // Paused makes the current time blink.
                startBlink();
                setCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped resets the slider to zero and falls back to STOPPED, which
                // setCacheStatus shows as a blank status.
                resetSeekBar();
                stopBlink();
                setCacheStatus(resolveCacheState(getCurrentFile(),
                        CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist
                            .getItem(trackIndex);
                    // While preparing, "buffering" is shown only for a remote file with no cache
                    // entry, since cached files do not buffer from the network.
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (audioCacheService == null
                                || !audioCacheService.hasEntry(currentAudioItem.uri))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its earlier text.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService
                    .getStatus(fileName);
            setCacheStatus(status);
        }
    }

    /**
     * Only a positive stored position moves the slider; 0 leaves the slider and time text as they
     * are.
     */
    private void restoreSeekPosition(String fileName) {
        if (audioCacheService != null) {
            // Restore the current position
            int position = audioCacheService
                    .getProgress(fileName);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Unlike restoreSeekPosition, always sets the time text to 0:00, even when no seek bar is
     * found.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    // The AudioService may take some time to prepare before this view
    // can get an AudioService instance. Use this method to refresh the state of
    // any controls that must react to the service's status.
    private void refreshPlaybackUi() {
        // Looked up again on every call rather than reused, and nothing happens until both the
        // seek bar and the service are present.
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar == null || audioService == null)
            return;

        boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isPlayingThisPlaylist && audioService.currentTrackIndex == trackIndex;
        // A prepared service on the shown track drives the slider: its duration, in milliseconds,
        // becomes the maximum and its position the progress.
        if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatMillis(duration));
            } else {
                setTotalTime("0:00");
            }
            // Starts the once-a-second position updates only while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            // Otherwise the slider shows the position stored in the cache for the shown file, or
            // 0.
            AudioItem currentAudioItem = null;
            if (playlist != null) {
                currentAudioItem = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && currentAudioItem != null) {
                int position = audioCacheService
                        .getProgress(currentAudioItem.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        // Replaces any earlier listener. A user drag seeks the service only when the shown track
        // is the one playing, but the time text and stored progress always follow the drag, so a
        // later play starts from there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isPlayingThisPlaylist = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlayingThisPlaylist
                            && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(
                                getCurrentFile(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause shows only when the service is playing the shown track.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * The play and pause buttons are shown one at a time, and the container's click listener is
     * switched to match, so tapping anywhere on the controls does what the visible button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Make sure the buttons are accessible
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener
                    : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Reposts itself every 1000 ms only while the service is playing. A paused service gets one
     * last update and the loop stops. onStop clears seekBar, so a queued run after that does
     * nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingThisPlaylist = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isPlayingThisPlaylist
                        && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder exposes the service through serviceReference. If get returns null the
            // connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceReference.get();

            if (audioService == null)
                return;

            serviceBound = true;

            // Refreshes first, in case the service is already playing this track.
            refreshPlaybackUi();

            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // Reconciles playlists. An empty service receives this one. The same playlist
                // means this activity adopts the service's copy. A different playlist is replaced
                // only when the service is not preparing, playing or paused, so other playback is
                // not cut off.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // The current playlist is the same as the one that's
                        // playing
                        // so switch to using the audio service's copy.
                        playlist = newPlaylist;
                    } else if (newPlaylist.state != AudioService.PlaybackState.Preparing
                            && newPlaylist.state != AudioService.PlaybackState.Playing
                            && newPlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The go-to and download items depend on the service, so the menu is rebuilt now
                // that it is connected.
                supportInvalidateOptionsMenu();

                // If the current playlist is paused on this track,
                // blink the current time.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Compare the Android service's playlist with this activity
                Playlist newPlaylist = audioService.getPlaylist();
                // With no local playlist, the activity adopts the service's playlist when it is
                // player type 2 and was started from this class, either by exact class name or by
                // a class name containing its activityName, and then shows its current track.
                if (newPlaylist != null && newPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String cls = Podcast33430_Episode.this.getClass()
                                .getName();
                        if (cls.equals(newPlaylist.activityClassName)
                                || cls.contains(newPlaylist.activityName)) {
                            playlist = newPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service connection is lost; the reference is dropped so no later
            // call reaches the service.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // cacheServiceBound is set even when get returns null; the code below then does
            // nothing.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and merges this podcast's cache file into it, the
                // same calls onStart makes when already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast33430_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Set the status
                        updateCacheStatus(item.uri);

                        // When the service is already playing this track, refreshPlaybackUi
                        // positions the slider from live playback, so the stored position is not
                        // applied over it.
                        boolean isCurrentTrackAlreadyPlaying = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!isCurrentTrackAlreadyPlaying)
                            restoreSeekPosition(item.uri);
                    }
                    // Download items may now be shown, since their visibility needs the cache
                    // service.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick shows the current time when blinkVisible is true, hides it otherwise, then flips
     * the flag. startBlink and stopBlink control the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stopping also forces the time visible, so it never stays hidden when a blink ends
        // mid-cycle.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to cache service events, and only for events about the shown episode. Each branch
     * compares the file extra to getCurrentFile before touching the views.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
                // Only the two cache files this activity selects and merges trigger a download
                // menu refresh.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast33430_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action)) {
                // Finished downloads and files already in the cache are handled alike: the
                // progress bar is hidden, the menu refreshed and the status set to DOWNLOADED.
                String from = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // -1 means the service is not playing this track. In that case only
                            // the status becomes DOWNLOADED and the stored progress is kept.
                            int currentPosition;
                            if (isPlayingCurrentTrack()) {
                                currentPosition = audioService.getCurrentPosition();
                            } else {
                                currentPosition = -1;
                            }
                            // While this track is playing, the live position is saved together
                            // with the new status so it is not lost.
                            if (currentPosition != -1) {
                                audioCacheService.setProgressAndStatus(from,
                                        currentPosition,
                                        CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(from,
                                        CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        // The deleted message stays on screen for 4500 ms, then the runnable
                        // replaces it with the playback state (PLAYING or PAUSED) or with the
                        // cache state, and refreshes the menu.
                        setStatusMessage(context
                                .getString(R.string.status_deleted));
                        if (handler != null)
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Update the view
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null)
                                                setCacheStatus(audioCacheService
                                                        .getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setCacheStatus(audioCacheService
                                                .getStatus(getCurrentFile()));
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        Toast.makeText(
                                Podcast33430_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        setCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        String errorMessage = intent
                                .getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown in the error_message format;
                        // otherwise the generic ERROR label appears.
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(
                                    R.string.error_message, errorMessage));
                        else
                            setCacheStatus(CacheItem.CacheState.ERROR);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String statusStr = intent
                                .getStringExtra("com.mivorio.dev711371.app835458.extra.STATUS");
                        if (statusStr != null) {
                            // valueOf needs the exact enum constant name and throws
                            // IllegalArgumentException for any other string.
                            CacheItem.CacheState status = CacheItem.CacheState
                                    .valueOf(statusStr);

                            setCacheStatus(status);

                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts. State changes are applied only when they concern the shown
     * track of this playlist; otherwise the screen is set back to an idle look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev711371.app835458.extra.CURRENT_ITEM");
                // Applies only when the sender is player type 2, the playlist's current index is
                // the shown track, and the broadcast item is the same as the playlist's current
                // item. Any other state change means this track is not the one playing.
                if (playerType == 2
                        && playlist != null
                        && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(playState);
                    // Each state is handled as in syncWithService, with the button choice taken
                    // from the broadcast state.
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlink();
                        setCacheStatus(resolveCacheState(getCurrentFile(),
                                CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setCacheStatus(resolveCacheState(getCurrentFile(),
                                CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist
                                    .getItem(trackIndex);
                            if (currentAudioItem != null
                                    && currentAudioItem.isRemote()) {
                                if (audioCacheService == null
                                        || !audioCacheService.hasEntry(currentAudioItem.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Only a Playing state refreshes the go-to item, since that is when the
                    // service's track can differ from the shown one.
                    if (AudioService.PlaybackState
                            .valueOf(playState) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Another track or player is active, so the slider goes back to this file's
                    // stored position, play is shown and blinking stops.
                    restoreSeekPosition(getCurrentFile());
                    updatePlayPauseButtons(false);
                    stopBlink();
                }

            } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                // The error shows only while the service is bound, and it is not checked against
                // the shown file.
                if (audioService != null) {
                    setCacheStatus(CacheItem.CacheState.ERROR);
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Nothing to update for the now playing text.
            } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");

                // Position updates move the slider and are stored only for the shown file, so the
                // next start resumes at the last reported position.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(file,
                                position);
                }
            } else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only while the service is
                // playing this playlist.
                if (newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
                    showTrack(newTrackIndex);
                }

            }
        }
    }

    /**
     * Shows downloader progress, cancellation and errors for the shown file in the status line and
     * the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra(
                                "com.mivorio.dev711371.app835458.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.mivorio.dev711371.app835458.extra.TOTAL_BYTES", 0);
                        // With a known total the status shows "x of y" and the bar is filled. An
                        // unknown total, sent as 0, shows only the bytes received so far, and the
                        // bar is left untouched.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
                                    totalBytes, context.getString(
                                            R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts are converted with the same toProgressUnits call
                            // before they become the bar's progress and maximum.
                            int progress = TimeFormatter
                                    .toProgressUnits(progressBytes);
                            int total = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches the total.
                                downloadProgress
                                        .setVisibility(progress >= total ? View.GONE
                                                : View.VISIBLE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes,
                                    context.getString(
                                            R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        // Cancelled downloads get the same treatment as cache cancellations, plus
                        // hiding the progress bar.
                        setCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent
                        .getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        String errorMessage = intent
                                .getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                        // Errors use the same message-or-label rule as cache errors, then the
                        // progress bar is hidden and the menu refreshed.
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(
                                    R.string.error_message, errorMessage));
                        else
                            setCacheStatus(CacheItem.CacheState.ERROR);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
