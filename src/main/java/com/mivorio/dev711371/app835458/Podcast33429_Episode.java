/*
 * Shows one episode from the current podcast playlist and controls its playback and offline
 * caching. The activity binds to AudioService for playback and to AudioCacheService for downloads,
 * and listens for local broadcasts from both services and from the file downloader, so the status
 * line and seek bar show whichever source reported last. Choosing a track always goes through
 * loadTrack, which fills the header, seek bar, status text and menu visibility from the playlist
 * item and the two services. onStart binds the services and registers the receivers, and onStop
 * releases all of them, so the service and receiver fields are only non-null between those two
 * calls. Play, download, delete and stop requests go straight to a bound service when one is
 * present, and otherwise go out as start-service intents.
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

import com.mivorio.dev711371.app835458.AudioService.PlaybackState;

import java.util.Date;

/**
 * Detail screen for one playlist entry. The overrides near the top answer hooks of
 * MivorioActivity; the rest of the class keeps the view, the bound services and the playlist in
 * step.
 */
public class Podcast33429_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it from the parent podcast activity's class name; loadTrack
     * uses it to build the analytics category.
     */
    int activityId = -1;

    // Playlist
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen. It changes only in loadTrack, and only when
     * the playlist has an item at the new index, so -1 means nothing has loaded yet;
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, it pins the share item to
     * the action bar with an icon.
     */
    private boolean showShare = false;

    // Toolbar
    private int accentColor = 0xdfffffff;
    /**
     * accentColor above is the colour applyColor paints onto the controls, and it keeps its
     * initial value until a theme or swatch colour replaces it; toolbarColor is written only by
     * onToolbarSwatchReady, and only when the swatch gives a primary colour other than -1.
     */
    private int toolbarColor;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Reachability is delegated to the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names are read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Analytics label taken from the activity title string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33429_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Inflates the episode layout; every findViewById in this class expects ids from that layout
     * or from the controls inflated into its stub.
     */
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
    }

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners only. The playlist, the services and the receivers are
        // attached later, in onStart.
        super.onCreate(savedInstanceState);
		// Must be assigned here, because onStart registers receivers on it and onStop unregisters
		// them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	setToolbarTitle(R.string.Podcast33429_activity_title);

        // The stub is switched to the episode controls layout before it is inflated; after
        // inflation the stub is gone from the hierarchy, so this block only does work on the first
        // creation of each view tree.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated root keep the id it has in its
            // own layout instead of taking the stub's id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden so that it takes up no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
         }


        // The play and pause buttons and their container take clicks and long-press context menus;
        // updatePlayButtons later swaps which listener the container uses, and looks up any field
        // still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only once per instance; the class name passed in is the parent podcast
        // activity, not this screen.
        if (activityId == -1) {
            String activityClass = "com.mivorio.dev711371.app835458.Podcast33429";
            activityId = ActivityIntents.getActivityId(this, activityClass);
        }

        // A restored index is kept in trackIndex, and onStart loads it once the playlist has been
        // fetched. Bundle.getInt returns 0 when the key is missing.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Only when a playlist is already held and no index was restored does the launching
        // intent's TRACK_INDEX pick the track; onStart runs the same path after it fetches the
        // playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast33429_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // The ad is loaded here and again in onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColor for the toolbar theme colour, until onToolbarSwatchReady supplies a
        // colour.
        applyColor(-1);
    }

    /**
     * Paints the accent colour onto the play and pause icons and onto five text views. -1 is a
     * sentinel for "use the toolbar theme colour", so a real colour of opaque white (0xffffffff,
     * also -1 as an int) cannot be set through this parameter and falls back to the theme colour.
     * The views are looked up again on every call, so it works both before and after the control
     * stub is inflated.
     */
    private void applyColor(int color) {
        if (color == -1) {
            int toolbarStyle = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute resolves to 0, accentColor keeps its previous value.
            if (toolbarStyle != 0) {
                Context themedContext = new android.view.ContextThemeWrapper(this, toolbarStyle);
                accentColor = ScreenUtils.getThemeColor(themedContext, toolbarStyle);
            }
        }
        else {
            accentColor = color;
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour, so both buttons
            // draw in the accent colour.
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Called with the toolbar swatch. A primary colour of -1 leaves both backgrounds unchanged,
     * but textColor is always passed on, so a textColor of -1 restores the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColor(textColor);
    }

    /**
     * Fetches the playlist, loads the track, binds both services, registers the three receivers
     * and syncs the seek bar. The flags checked here are cleared in onStop, so each visible period
     * binds and registers once.
     */
    @Override
	public void onStart() {
        super.onStart();

        // The playlist is kept across stop and start; it is fetched from
        // Podcast33429_PlaylistManager only when none is held yet.
        if (playlist == null) {
            playlist = Podcast33429_PlaylistManager.getCurrentPlaylist();
        }

        // A track already chosen wins over the intent, so returning from another screen reloads
        // the same episode rather than the one originally launched.
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // The preferred play mode is re-read on every start, so changes made in the preferences
        // screen apply when the user comes back.
        playerType = PodcastPreferences.readDefaultPlayMode(this);

        // playerBinding is set before bindService and serviceBound only when the connection
        // arrives, so a second onStart between the two does not issue a second bind.
        if (!serviceBound && !playerBinding) {
            playerBinding = true;

            // The bind intent carries action START and player type 2; the same player type is
            // written into the service by playWithMode and the connection callback.
            Intent serviceIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises the bound service's priority.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast33429_cache.dat");
        }

        // Each receiver field is non-null exactly while its receiver is registered; onStop
        // unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receives download progress, cancellation and errors from the file downloader; the
        // receiver reacts only to the URI of the episode on screen.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Receives cache updates such as downloaded, deleted, cancelled and status changes; the
        // receiver matches each one against the current episode URI.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // If the audio service is not bound yet, refreshSeekBar only re-finds the view; the
        // connection callback calls it again once the service arrives.
        refreshSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Reuses this instance for a new episode request. The playlist is replaced only when the
     * manager returns one, and an index of -1 keeps the episode already shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls in onStart see the new TRACK_INDEX.
            setIntent(intent);

            Playlist newPlaylist = Podcast33429_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Releases everything onStart acquired, in reverse order: cache save, service bindings,
	 * receivers, then the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

        // Runs before the cache binding is dropped, while audioCacheService still holds the bound
        // reference (it can be null if the bind never completed).
        AudioCacheService.requestSave(this, audioCacheService);

		// Clearing both flags lets the next onStart bind again; playerBinding is reset here only
		// if the connection had completed.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			playerBinding = false;
            audioService = null;
		}

        // cacheStarted is cleared too, so the next onStart starts and binds the cache service
        // again instead of taking the already-bound branch.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Nulling these forces findViewById on next use, and makes the self-posting seekBarUpdater
        // stop at its null check.
        statusTextView = null;
        seekBar = null;
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

    /**
     * finish is called before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Saves -1 when no track has loaded; onCreate restores it, and onStart then treats it as no
	 * track chosen.
	 */
	@Override	
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Keeps references to the four dynamic items so updateGotoItem and updateDownloadItems can
     * toggle them outside the menu callbacks; they stay null until this has run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the share item is forced onto the action bar with its icon;
        // otherwise it is removed from the menu altogether.
        if (showShare == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Finishes through the base class's three-argument variant rather than the platform
        // method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	/**
	 * Recomputes the dynamic items each time the menu is shown, and after every
	 * supportInvalidateOptionsMenu call made elsewhere in this class.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" needs a bound service and a playlist.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean serviceOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                // Shown only when the service is on this playlist, the playlist has a current
                // index, and that index is not the episode on screen. Example: playlist current
                // index 3 and trackIndex 5 gives visible; trackIndex 3 gives hidden.
                boolean visible = serviceOnPlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(visible);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download actions exist only while downloadEnabled is true and the cache service and
        // playlist are both available; otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means a remote item with no cache entry yet; local, asset and already
            // cached items never offer download or cancel.
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.hasEntry(uri);

            if (downloadItem != null) {
                // Download is offered when the cache status is none of queued, downloading,
                // downloaded or playing; cancel is offered when the status is queued or
                // downloading.
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.hasEntry(getCurrentUri()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            // Cancel works only through the bound cache service; unlike delete and download, it
            // has no start-service fallback.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    String fromUri = getCurrentUri();
                    audioCacheService.cancelDownload(fromUri);
                }
                return true;

            // Delete and download use the bound cache service when present, and otherwise send the
            // matching action intent with the episode URI, so they still work before the bind
            // completes.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());

                    startService(intent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;

            // Jumps the screen to the track the playlist marks as current, by reloading through
            // loadTrack; it does not change playback.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int playlistTrackIndex = playlist.getCurrentIndex();
                    if (playlistTrackIndex != -1) {
                        loadTrack(playlistTrackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            // Rewind acts only when the service is on this playlist. It seeks the service to 0 and
            // zeroes the stored progress of the playlist's current item, which can differ from the
            // episode shown; the seek bar is reset only when the service is on the shown track.
            case R.id.rewind:
                if (isServiceOnPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // The share text starts from the activity title and is replaced by the episode line
            // when a playlist is held.
            case R.id.share: {
                String title = "";
                String text = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        title = currentItem.title;

                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Builds "title (artist, album, date)" from the non-empty parts, followed
                        // by a space and the URI. Example: title "Ep 1", artist "Ann", no album, a
                        // date that parses, gives "Ep 1 (Ann, <abbreviated date>) <uri>". A date
                        // that DateParser cannot parse adds nothing, so an item whose only extra
                        // is such a date ends up with "()".
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += currentItem.uri;
                    }

                    // Runs even when the index has no item, in which case the text becomes the
                    // still-empty title.
                    text = title;
                }

                // Plain-text ACTION_SEND, with the text wrapped in the listening_to format string.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(intent);
                return true;
            }

            // Stop goes to the service as a start-service intent, and only when the service is on
            // this playlist.
            case R.id.stop:
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds the item only if the menu has no item with that id yet, so repeated or overlapping
     * calls never create duplicates; every item is added with group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int labelId) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(0, id, 0, labelId);
        }
    }

    /**
     * Builds the long-press menu shared by the play button, the pause button and their container.
     * Ids 11 to 19 are the cases handled in onContextItemSelected; apart from the header, nothing
     * is added unless both the cache service and the playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Handled as a guard, so a null menu leaves nothing to add to.
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The first branch is a remote episode not yet cached; the next is any other episode with
        // a bound player; the last covers no player being bound.
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote() && !audioCacheService.hasEntry(getCurrentUri())) {
                // Download-and-play and plain download need both the downloadEnabled switch and a
                // status that canDownload accepts.
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String fromUri = getCurrentUri();
                // Streaming is offered unless the URI is already streaming, downloading,
                // downloaded, playing or paused; a missing cache service leaves the status at
                // NONE, which allows it.
                CacheItem.CacheState status = CacheItem.CacheState.NONE;
                if (audioCacheService != null) {
                    status = audioCacheService.getStatus(fromUri);
                }
                boolean canStream = status != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack is true only with a non-null audioService, so the service
                // calls after && never run on a null service.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService != null) {
                // Play appears whenever this track is not the one actively playing, which includes
                // when it is paused, so play and pause never appear together.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                // Only reached with audioService null: isPlayingCurrentTrack is then false, the
                // left operand is true, and play is added without touching the null service.
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }

            // Rewind appears only when the seek bar shows a position above 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever the cache holds an entry for this URI, whichever branch ran
            // above.
            if (audioCacheService.hasEntry(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download, then play when done. The play PendingIntent is built for this playlist and
            // track with a request code from RequestCodes.next(), and it is handed either to the
            // bound cache service or, as AUTOPLAY_INTENT, to a DOWNLOAD intent.
            case 11: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String playShortTitle = currentItem.title;
                        int PLAY_REQUEST_CODE = RequestCodes.next();
                        PendingIntent intent = Podcast33429.createPlayPendingIntent(this, playlist, trackIndex, playShortTitle, PLAY_REQUEST_CODE);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, intent);
                        }
                        else {
                            // The fallback intent sets AUTOPLAY to true, unlike the plain download
                            // in case 12.
                            Intent serviceIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", intent);

                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast33429");
                    }
                }
            }
            // true is returned even when the playlist or the item was missing and nothing was
            // done.
            return true;

            // Download without autoplay, with the same bound-or-intent choice as the options menu.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;

            // As in the options menu, cancel has no fallback when the cache service is not bound.
            case 13:
                if (audioCacheService != null) {
                    String fromUri = getCurrentUri();
                    audioCacheService.cancelDownload(fromUri);
                }
                return true;

            // Forces streaming, ignoring the preferred play mode.
            case 14:
                playWithMode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast33429");
                return true;

            // Plays using the mode read from preferences in onStart.
            case 15:
                playWithMode(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast33429");
                return true;

            // Pauses only when the service is on this episode; pausePlayback checks this as well.
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            // Stop, only when the service is on this playlist.
            case 17:
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Same rewind steps as the options menu item.
            case 18:
                if (isServiceOnPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Delete the cached file, using the intent fallback when the cache service is unbound.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());

                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The options-menu items set in onCreateOptionsMenu; each stays null until the menu is first
     * created.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Preferred mode, overwritten from preferences in every onStart; playWithMode takes a
     * parameter of the same name that shadows it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so the switch is shared by every instance; it gates download entries in both the
     * options menu and the context menu.
     */
    private static boolean downloadEnabled = false;

    /**
     * playerBinding marks a bind request in flight or done; serviceBound becomes true only once a
     * non-null AudioService arrives.
     */
    private boolean playerBinding;
    /**
     * Set in the connection callback even when the cache service reference turns out null.
     */
    private boolean cacheBound;
    private boolean serviceBound;

    /**
     * Service references exist only between a connection callback and onStop or disconnect; every
     * use checks them for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set with the start-and-bind of the cache service in onStart and cleared in onStop.
     */
    private boolean cacheStarted;

    /**
     * Created with the activity, so the delayed status restore after a delete runs on the thread
     * that created it.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every blink tick to alternate the visibility of the current time.
     */
    private boolean blinkState;

    /**
     * View references looked up lazily; seekBar and statusTextView are also dropped in onStop.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusTextView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * The seek bar position is in milliseconds (its max is set from duration * 1000 or from the
     * service duration), so this value is used directly as the SEEK_TO start offset; without a
     * seek bar it returns 0, meaning from the start.
     */
    private int getSeekProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Attached to the play button, and to the container while playback is not active; it plays in
     * the preferred mode and logs an analytics event.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playWithMode(playerType);
            Podcast33429_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast33429");
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist.
     */
    private boolean isServiceOnPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Compares the playlist's own current index with the shown track, without consulting the
     * service.
     */
    private boolean isCurrentPlaylistTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True whenever the service is on this playlist and positioned on the shown track, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Without a cache service nothing is downloadable; statuses such as NONE, PAUSED, STREAMING or
     * CANCELLED allow a new download.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status != CacheItem.CacheState.QUEUED &&
               status != CacheItem.CacheState.DOWNLOADING &&
               status != CacheItem.CacheState.DOWNLOADED &&
               status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Only an active download counts; updateDownloadItems uses this for the cancel item, while
     * onPrepareOptionsMenu uses the queued-or-downloading check below.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * A queued download counts as cancellable here, as well as one in progress.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Attached to the pause button, and to the container while playback is active.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Hooks read by MivorioActivity: a detail screen with a toolbar, and the window colour left to
     * the base class.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Pauses only when the service is on this playlist and on the shown track. The cache entry is
     * marked PAUSED before the PAUSE intent goes out, so the status is already set when the
     * service's state broadcast arrives.
     */
    private void pausePlayback() {
        if (isServiceOnPlaylist() && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starts playback of the shown track in the given mode. Local and asset items play directly,
     * cached remote items play from the cache, uncached remote items stream in STREAM mode and are
     * otherwise downloaded with autoplay; live streams and items that are neither local, asset nor
     * remote match no branch, and nothing happens.
     */
    private void playWithMode(PlayerType playerType) {
        // An index outside the playlist does nothing, so -1 before any track has loaded is
        // ignored.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service is given this playlist before the PLAY intent, so the TRACK_INDEX extra
            // refers to the same list the screen shows.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                // Local and asset files need no cache: play from the seek bar position, store that
                // position as progress, and show PLAYING.
                if (track.isLocal() || track.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(track.uri, seekTo);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);

                    startAndBind(intent);
                }
                else if (!track.isLiveStream() && track.isRemote()) {
                    // Remote, non-live items need the cache service, both for the cached path and
                    // for the progress bookkeeping.
                    if (audioCacheService != null) {
                        // Already cached: the label shows STREAMING only if the service is still
                        // streaming this same URI, otherwise PLAYING.
                        if (audioCacheService.hasEntry(track.uri)) {
                            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress2(track.uri, seekTo);
                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                showCacheStatus(CacheItem.CacheState.STREAMING);
                            }
                            else {
                                showCacheStatus(CacheItem.CacheState.PLAYING);
                            }

                            startAndBind(intent);
                        }
                        else if (playerType == PlayerType.STREAM) {
                            // Not cached, and the mode is STREAM: play from the network, showing
                            // PLAYING only when the service is already playing a cached copy of
                            // this URI.
                            Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress2(track.uri, seekTo);
                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                                showCacheStatus(CacheItem.CacheState.PLAYING);
                            }
                            else {
                                showCacheStatus(CacheItem.CacheState.STREAMING);
                            }

                            startAndBind(intent);
                        }
                        else if (canDownload(track.uri)) {
                            // Other modes download first. downloadFile is passed true for
                            // autoplay, and a false return is reported with a toast; when storage
                            // is not available no download is attempted.
                            String fromUri = track.uri;
                            if (fromUri != null && fromUri.length() > 0) {
                                if (CacheSettings.isStorageAvailable()) {
                                    audioCacheService.setProgress2(track.uri, getSeekProgress());
                                    if (!audioCacheService.downloadFile(fromUri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * URI of the shown item, or "" when there is no playlist or no item at trackIndex; broadcasts
     * are matched against this value.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Rejects null and empty input, so an unset URI never matches the empty result above.
     */
    private boolean isCurrentUri(String toUri) {
        return toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUri());
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Free-text variant, used for buffering, download progress and error messages.
     */
    private void showCacheStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Hidden, not removed, so a later PROGRESS broadcast can show it again.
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
     * Makes newTrackIndex the shown episode and redraws everything that depends on it. An index
     * with no item, such as -1 or one past the end, is ignored and trackIndex stays as it was.
     * After the text fields it syncs cache status, download progress, duration, menu items and
     * playback state, in that order, so the playback state has the last word on the status line.
     */
    private void loadTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null) {
                trackIndex = newTrackIndex;

                String title = item.title;
                String date = item.date;
                String content = item.description;
                String artist = item.artist != null ? item.artist : "";

                // A date that parses becomes a relative span with minute resolution and
                // abbreviated units; one that does not parse is shown as the raw string.
                if (date != null && date.length() > 0) {
                    Date parsedDate = DateParser.parse(date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        long utcTime = parsedDate.getTime();
                        long now2 = now.getTime();
                        CharSequence c =
                                DateUtils.getRelativeTimeSpanString(
                                        utcTime, now2,
                                        DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                        date = c.toString();
                    }
                    else {
                        date = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown as one-based: index 0 of a 12-item playlist gives x_of_y with 1 and
                    // 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // Only a null description gets the no_description text; an empty string is
                    // shown as it is.
                    if (content != null) {
                        descriptionView.setText(content);
                    }
                    else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);

                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // An artist that was null became "" above, which hides the heading, the divider
                // line and the text together.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The cached status is shown first; syncPlaybackState below may overwrite it with
                // the live playback state.
                syncCacheState(item.uri);
                // The progress bar stays only for an active download; without a cache service the
                // state is NONE and the bar is hidden.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Restores the stored position only when it is above 0, so a fresh episode leaves
                // the seek bar where it was.
                syncDownloadProgress(item.uri);

                // Duration is in seconds and the seek bar counts milliseconds: 95 seconds gives a
                // max of 95000. A duration of 0 or less leaves the total time and max unchanged.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Both menu updaters invalidate the options menu only when a visibility actually
                // changes.
                updateGotoItem();
                updateDownloadItems();

                syncPlaybackState();

                getActivityTitleForAnalytics();
                // Logged on every successful load, including reloads from onStart and from
                // broadcasts.
                Analytics.trackEvent("Podcast (" + ActivityIntents.getAppName(this, activityId) + ")", "Show Track", title);
           }
        }
    }

    /**
     * Changes the goto item only when its visibility flips, then invalidates the menu so
     * onPrepareOptionsMenu recomputes it.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            // Visible when the service is on this playlist and the playlist's current index
            // differs from the shown track.
            boolean newVisible = audioService != null && trackIndex != -1 && isServiceOnPlaylist() && !isCurrentPlaylistTrack();
            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Brings the download, cancel and delete items up to date outside the menu callbacks, and
     * invalidates the menu at most once, only when some visibility changed.
     */
    private void updateDownloadItems() {
        boolean required = false;

        // With no cache service or no playlist, every visible download item is hidden.
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.hasEntry(uri);

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && canDownload(uri);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    required = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // Uses the downloading-only check, so a queued download does not show cancel
                // through this path.
                boolean newVisible = isDownloadable && isDownloading(uri);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    required = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.hasEntry(getCurrentUri());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    required = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    required = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    required = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    required = true;
                }
            }
        }

        // One invalidation covers all three items.
        if (required) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * NONE stands in for "no cache service".
     */
    private CacheItem.CacheState getCacheState(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fromUri);
         }
        else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * The cache service's status wins unless it is NONE. Example: a URI the cache reports as
     * DOWNLOADING shows DOWNLOADING even while it plays; a URI unknown to the cache shows the
     * fallback.
     */
    private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState serviceStatus = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            serviceStatus = audioCacheService.getStatus(fromUri);
        }
        if (serviceStatus != CacheItem.CacheState.NONE) {
            return serviceStatus;
        }
        return fallback;
    }

    /**
     * Reads the service's state directly, mirroring the STATE_CHANGED handling in
     * AudioServiceReceiver, but without checking which track the service is on. Nothing happens
     * while the service is unbound.
     */
    private void syncPlaybackState() {
         if (audioService != null) {
            // Buttons follow the service's isPlaying, so a service playing another track shows the
            // pause button here as well.
            updatePlayButtons(audioService.isPlaying());

            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                refreshSeekBar();
                stopBlinking();

                // While playing, the seek bar is refreshed and scheduled, blinking stops, and the
                // status shows any more specific cache state.
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
            }
            else if (state == PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
            }
            else if (state == PlaybackState.Preparing) {
                // While preparing, "buffering" appears only for a remote episode that has no
                // cached copy.
                stopBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote() &&
                            (audioCacheService == null || !audioCacheService.hasEntry(currentItem.uri))) {
                        showCacheStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Shows the cache's status for the URI; without a cache service the status line is left alone.
     */
    private void syncCacheState(String fromUri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(fromUri));
        }
    }

    /**
     * The stored progress is a millisecond position (setProgress2 is given seek positions), so it
     * goes straight into the seek bar and the time label; 0 or no seek bar leaves both unchanged.
     */
    private void syncDownloadProgress(String fromUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fromUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Called when the audio service bind completes. It reconciles the screen's playlist with the
     * service's: adopt the service's copy when they match, push ours when the service is empty or
     * idle, and adopt the service's when this screen has none and the list was made for this
     * activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; a null reference from it leaves serviceBound
            // false and skips all setup.
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioServiceBinder.serviceReference.get();

            if (audioService == null) return;
            serviceBound = true;

            refreshSeekBar();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service whose playlist is null or empty is simply given ours.
                if (serviceList != null && serviceList.size() != 0) {
                    // For the same playlist, the service's instance replaces ours, so current
                    // index and state are read from the object the service updates.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    }
                    else if (serviceList.state != PlaybackState.Preparing &&
                             serviceList.state != PlaybackState.Playing &&
                             serviceList.state != PlaybackState.Paused) {
                        // A different playlist replaces the service's only while it is idle, so
                        // starting this screen never interrupts something preparing, playing or
                        // paused.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Service availability changes what onPrepareOptionsMenu shows.
                supportInvalidateOptionsMenu();
                
                if (audioService != null) {
                    // If the service is paused on the shown track, the current time starts
                    // blinking right away instead of waiting for a state broadcast.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            }
            else {
                // With no playlist of our own, the service's list is adopted only if it has items,
                // uses player type 2, and names this activity by exact class name or by a name
                // contained in it.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    String fullName = getClass().getName();

                    // The adopted list's current index becomes the shown track.
                    if (fullName.equals(serviceList.activityClassName) || fullName.contains(serviceList.activityName)) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Called when the cache service bind completes; it selects the cache files and brings the
     * status, progress and download items up to date.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();

            // Marked bound even if the reference turns out null, so onStop still unbinds.
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and merges this podcast's file into it, the same
                // two calls onStart makes when already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast33429_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        syncCacheState(item.uri);

                        // Stored progress is restored only when the service is not on this track,
                        // so a live playback position is not overwritten by an older saved one.
                        if (audioService != null) {
                            boolean oldVisible = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                            if (!oldVisible) {
                                syncDownloadProgress(item.uri);
                            }
                        }
                        else {
                            syncDownloadProgress(item.uri);
                        }
                    }
                    // Runs even when the track index has no item, which hides the download items.
                    updateDownloadItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };


    /**
     * Each tick flips the current-time label between visible and invisible; the first tick after
     * start hides it, because blinkState starts false.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                // A label not yet looked up is skipped and blinkState is not flipped.
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Finds the seek bar on first use after creation or after onStop cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
         }
        return seekBar;
    }

    /**
     * Zeroes the bar and the label even when the bar itself is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

	/**
	 * Always looks the seek bar up again, unlike getSeekBar. With a prepared service on the shown
	 * track it takes max, position and total time from the service; otherwise it shows the cache's
	 * stored progress. It then reattaches the drag listener and updates the buttons; without a
	 * bound service it does nothing beyond the lookup.
	 */
	private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
            boolean oldVisible = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            // isPrepared is required because duration and position are read from the service here.
            if (audioService.isPrepared() && oldVisible) {
    			// The max is set before the progress, so a position beyond the old max is not
    			// clipped.
    			seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
				if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                }
                else {
                    setTotalTime("0:00");
                }
				// Starts the one-second updater, which keeps reposting itself while playback
				// continues.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
                }
			}
            else {
                // Away from the live track, progress comes from the cache entry; with no cache
                // service or no item the bar is zeroed but the time label is left unchanged.
                AudioItem currentTrack = null;
                if (playlist != null) {
                    currentTrack = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && currentTrack != null) {
                    int progress = audioCacheService.getProgress(currentTrack.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on every refresh; programmatic setProgress calls
            // pass fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                public final void onStopTrackingTouch(SeekBar seekBar) {}

                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean oldVisible = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        // A drag seeks the service only when it is on the shown track; otherwise
                        // it just moves the saved position that the next play will use as SEEK_TO.
                        if (oldVisible) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        // Stores the dragged position so the episode resumes there even when the
                        // service is elsewhere.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(getCurrentUri(), progress);
                        }
                    }
                }
            });

            // The pause button appears only when the service is playing the shown track, not some
            // other one.
            updatePlayButtons(audioService.isPlaying() && oldVisible);
		}
	}

    /**
     * Updates the seek bar from the service once a second while playing. Each run reposts itself
     * only if the service is still playing, so pausing gives one last update and then stops; a
     * null seekBar or service also ends the chain.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public final void run() {
            if (seekBar == null) return;
            if (audioService == null) return;

            // Paused still counts, so the final position is drawn after a pause.
            boolean playState = audioService.isPlaying() || audioService.isPaused();
            if (playState) {
                // Position is drawn only when the service is on the shown track; otherwise the
                // loop keeps running without drawing.
                boolean oldVisible = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (oldVisible) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // The only place that reposts; the loop ends the first run after playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
   };

    /**
     * Exactly one of play and pause is visible, and a click on the container does whatever the
     * visible button would do.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // The container's click action follows the state: pause while playing, play otherwise.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up the total-time view on first use; it stays cached, as onStop does not clear it.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Lazily looked up; once found, the blink timer also uses this view.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Sends the PLAY intent and then makes sure the service is bound, reusing the PLAY intent as
     * the bind intent.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        // If unbound, the connection callback refreshes the seek bar when the service arrives; if
        // already bound, it refreshes right away.
        if (!serviceBound) {
            playerBinding = true;

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshSeekBar();
        }
    }

    /**
     * Applies audio service broadcasts to the screen: playback state, position, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev711371.app835458.extra.CURRENT_ITEM");
                // A state change counts only for player type 2 when the playlist's current index
                // is the shown track and the broadcast item is the playlist's current item;
                // anything else resets the controls to idle.
                if (playerType == 2 &&
                    playlist != null && currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise. The branches that follow match syncPlaybackState.
                    updatePlayButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        showCacheStatus(
                                resolveCacheState(getCurrentUri(),
                                        CacheItem.CacheState.PLAYING));
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        showCacheStatus(
                                resolveCacheState(getCurrentUri(),
                                        CacheItem.CacheState.STOPPED));
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.hasEntry(item.uri))) {
                                showCacheStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Once playback starts, the goto item may need hiding, since the playing track
                    // and the shown track can now match.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
                else {
                    // Some other track or player changed: show the stored progress for this one,
                    // the play button, and no blinking.
                    syncDownloadProgress(getCurrentUri());
                    updatePlayButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
                // Positions are matched by URI, so updates for other episodes are ignored, and the
                // matching position is also saved as the cache progress.
                if (isCurrentUri(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(file, position);
                    }
                }
            }
            else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index defaults to -1, which loadTrack ignores; the screen follows the
                // service only while it is on this playlist.
                int index = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isServiceOnPlaylist()) {
                    loadTrack(index);
                }
            }
            else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
	}

    /**
     * Shows file downloader progress, cancellation and errors for the shown episode's URI only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.TOTAL_BYTES", 0);

                    // A known total gives a "x of y" message and a determinate progress bar; the
                    // bar hides itself once progress reaches the total.
                    if (totalBytes > 0) {
                        String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showCacheStatusMessage(progress);

                        // Both byte counts pass through the same conversion so that max and
                        // progress share one scale for the int-based ProgressBar.
                        int progressValue = TimeFormatter.toProgressUnits(progressBytes);
                        int totalValue = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // An unknown total (0) gives a byte count only, with the bar left as it
                        // was.
                        String progress = TimeFormatter.formatByteCount(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        showCacheStatusMessage(progress);
                    }

                    // Download progress can change which of download, cancel and delete are
                    // offered.
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showCacheStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadItems();
                }
            }
        }
    }

    /**
     * Shows cache-service results for the shown episode: completed, already cached, deleted,
     * cancelled, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast33429_cache.dat")) {
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already-cached download hides the progress bar and marks the
                // episode DOWNLOADED. The playback position is saved with the status only when the
                // service is on this track.
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && fromUri != null && playlist != null) {
                        int currentPosition;
                        if (isPlayingCurrentTrack()) {
                            currentPosition = audioService.getCurrentPosition();
                        }
                        else {
                            // -1 marks that the service is not on this track, so only the status
                            // is stored.
                            currentPosition = -1;
                        }
                        if (currentPosition != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatusMessage(context.getString(
                            R.string.status_deleted));
                    // Shows "deleted" for 4.5 seconds, then the real status: playing or paused
                    // from the service when it is bound, otherwise the cache's status.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadItems();
                            }
                        }, 4500);
                    }

                    // The toast uses the activity as context and appears right away, before the
                    // delayed status restore.
                    Toast.makeText(Podcast33429_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showCacheStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URI in the FILE extra rather than FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must name a CacheState constant, or valueOf throws.
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                        showCacheStatus(cacheStatus);
                        updateDownloadItems();
                    }
                }
            }
        }
    }

	// Blinks the current time while playback is paused.
	private void startBlinking() {
		// Start is forwarded to the shared timer whenever it exists.
		if (blinkTimer != null) {
			blinkTimer.start();
        }
	}

	// Stops blinking and leaves the current time visible.
	private void stopBlinking() {
		// Does nothing until the current-time view has been looked up by setCurrentTime, so the
		// timer is only stopped once that view exists.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
	}

}
