/*
 * Shows one episode of the current podcast playlist and drives its playback and offline caching.
 * onStart binds AudioService, starts and binds AudioCacheService, and registers three local
 * broadcast receivers. It picks the track from the kept index, the TRACK_INDEX intent extra or the
 * service's playlist. onStop saves the cache, unbinds both services and unregisters the receivers
 * in that order. loadTrack fills the episode views and then reconciles them with both services,
 * while the receivers and service connections keep the status text, seek bar, play/pause buttons
 * and menu items in step. The fields playlist, trackIndex, audioService and cacheService are the
 * shared state most handlers read, and each service reference is null whenever that service is not
 * connected.
 */
package com.mivorio.dev711371.app835458;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
import com.mivorio.dev711371.app835458.CacheItem.CacheState;

import java.util.Date;

/**
 * Everywhere this screen talks to AudioService it uses player type 2: it sends that type in its
 * bind and PLAY intents and ignores state broadcasts of any other type.
 */
public class Podcast34279_Episode extends MivorioActivity {

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Static, so shared by every instance; only isParentReachable uses it, asking whether a
	 * "material" parent can be reached.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();	
	/**
	 * Static, so one value serves all instances; it gates the download, cancel and delete options
	 * items and the two download entries of the context menu.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Only set when onToolbarSwatchReady receives a non-white base color; it then colors the
	 * controls strip and the episode header.
	 */
	private int toolbarColor;
	
	/**
	 * -1 means not yet resolved; onCreate resolves it once through ActivityIntents, and loadTrack
	 * uses it to name the podcast in its analytics category.
	 */
	int podcastId = -1;
	
	private LocalBroadcastManager broadcastManager;

    /**
     * True only after onServiceConnected received a non-null service; onStop and a disconnect
     * reset it.
     */
    private boolean audioServiceBound;
    /**
     * Set before each bindService call so onStart does not issue a second bind while the first is
     * still in flight; onStop clears it together with audioServiceBound.
     */
    private boolean audioBindPending;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates it only when null,
     * and onStop unregisters and nulls it, so the reference doubles as the registration flag.
     */
    private AudioServiceReceiver audioReceiver;
    
    /**
     * Same null-means-unregistered rule as audioReceiver.
     */
    private FileDownloaderReceiver downloadReceiver;
    
    /**
     * Same null-means-unregistered rule as audioReceiver.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Index into playlist of the episode on screen, -1 when none is loaded. Only loadTrack changes
     * it, and only for an index the playlist returns an item for; onSaveInstanceState stores it
     * under "Track".
     */
    private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of promoting it to the
	 * toolbar.
	 */
	private boolean shareEnabled = false;
    /**
     * Playlist the shown episode belongs to; null until onStart, onNewIntent or the audio
     * connection supplies one, so its uses check for null first.
     */
    private Playlist playlist;
	/**
	 * Mode used by the play button and the context play entry; onStart replaces this default with
	 * the stored preference each time the screen starts. The context stream entry passes STREAM
	 * instead.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
    /**
     * These views are found lazily; onStop nulls statusText and seekBar so they are looked up
     * again after the screen restarts.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Options items cached by onCreateOptionsMenu; all are null until the menu is first created,
     * which is why each updater checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
	/**
	 * Flipped by each blinkTimer tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkOn;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the delayed
	 * status reset after a deletion, run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Tint for the play/pause icons and the control texts; this starting value holds until
	 * applyTint derives one from the toolbar theme or the swatch text color.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with this activity and the "material" key.
		return navigationHelper.isReachable(this, "material");
	}
    
	@Override
	public String[] getParentClassNamesArray() {
        final android.content.res.Resources res = getResources();
        // The parent activity class names come from a string-array resource rather than from code.
        return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast34279_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // onStart runs after this and supplies the playlist, so the work here is mostly wiring
        // views, reading the podcast id and restoring trackIndex.
        super.onCreate(savedInstanceState);
        
        // Obtained before onStart needs it to register the receivers and before onStop needs it to
        // unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
		setToolbarTitle(R.string.Podcast34279_activity_title);
		
		// The controls stub is swapped for the episode_controls layout; NO_ID tells the stub not
		// to reassign an id, so the inflated root keeps whatever id its own layout gives it.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(android.view.View.NO_ID);
			View inflated = viewStub.inflate();
			// Without an inflated view the stub is hidden so it takes no space.
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
        // The buttons and their container are each registered for the context menu, so a long
        // press on any of them opens the episode menu; setPlayButtonVisible later swaps the
        // container's click listener.
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	playButton.setOnClickListener(playListener);
        	registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseListener);
        	registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        	registerForContextMenu(buttonsView);

        // -1 is the unresolved marker, so the lookup runs at most once per instance.
        if (podcastId == -1)
	        podcastId = ActivityIntents.getActivityId(this, "com.mivorio.dev711371.app835458.Podcast34279");
        
		if (savedInstanceState != null) {
			// Restores the shown index so onStart, seeing trackIndex other than -1, reloads the
			// same episode; onSaveInstanceState always writes this key, so bundles saved by this
			// class never fall back to getInt's default of 0.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
		        if (trackIndex != -1)
		        	loadTrack(trackIndex);
			}
		}
        
		if (playlist != null
				&& trackIndex == -1) {
        	final Intent startIntent = getIntent();
	        if (startIntent != null) {
				final int trackIndexParam = startIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast34279_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndexParam);
	        }
		}
		
        // Fills the content ad container; onDelayedAdLoad repeats this call later.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // White is the "no text color" marker for applyTint, so the first tint comes from the
        // toolbar theme.
        applyTint(Color.WHITE);
    }
	
	/**
	 * The icons use SRC_IN, which keeps each icon's alpha shape and replaces its color with the
	 * tint, and the play and pause buttons plus the five control texts all get the same color.
	 * When the theme attribute resolves to 0, the previous toolbarTint is kept.
	 */
	private void applyTint(int baseTextColor) {
		// White means no text color was given, so the tint comes from the toolbar theme.
		if (baseTextColor == Color.WHITE) {
			int themeId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				// Picks a color that contrasts with the theme's toolbar color, so icons and text
				// stay readable on that background.
				toolbarTint = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, themeId));
			}
		} else
			toolbarTint = baseTextColor;
		
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        	play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        	pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        
        TextView curTime = (TextView)findViewById(R.id.time_current);
        if (curTime != null)
        	curTime.setTextColor(toolbarTint);
        
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
        	status.setTextColor(toolbarTint);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        	totalTime.setTextColor(toolbarTint);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
        	trackText.setTextColor(toolbarTint);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
        	dateText.setTextColor(toolbarTint);
	}
	
	@Override
	protected void onToolbarSwatchReady(int baseColor, int baseTextColor) {
		// Plain white counts as "no swatch color": the backgrounds stay as they were, but the text
		// tint below is still recomputed.
		if (baseColor != Color.WHITE) {
	    	toolbarColor = baseColor;
	    	
			LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsContainer != null)
				controlsContainer.setBackgroundColor(toolbarColor);
			
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		
		// Runs for every swatch, so a white base text color falls back to the theme-derived tint.
		applyTint(baseTextColor);
	}
	
    @Override
    public void onStart() {
        // The order matters: playlist and track come first so loadTrack has data, then the
        // services are bound, then the receivers are registered, and updatePlaybackUi runs last;
        // each service callback re-applies what it needs when it arrives later.
        super.onStart();

        // A playlist kept from an earlier start is reused; only a fresh instance asks the manager.
        if (playlist == null)
        	playlist = Podcast34279_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
	        // A kept or restored index wins over the intent's TRACK_INDEX; the extra is read only
	        // when no track is shown yet, and -1 there means no track was requested.
	        if (trackIndex != -1)
	        	loadTrack(trackIndex);
	        else {
	        	final Intent startIntent = getIntent();
		        if (startIntent != null) {
			        final int trackIndexParam = startIntent.getIntExtra("TRACK_INDEX", -1);
			        if (trackIndexParam != -1) {
			        	loadTrack(trackIndexParam);
			        }
		        }
	        }
        }
        
		// Read on every start so a change made in PodcastPreferences applies on return.
		playMode = PodcastPreferences.readDefaultPlayMode(this);
        
	    // Bind to the service
	    if (!audioServiceBound
	    		&& !audioBindPending) {
	    	// Marked pending before binding; audioConnection sets audioServiceBound once the
	    	// service arrives.
	    	audioBindPending = true;
		    Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, getApplicationContext(), AudioService.class);
		    // The same player type 2 that startPlayback puts in its PLAY intents.
		    intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
		    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    if (!cacheBound
	    		&& !cacheStartRequested) {
	    	// startService keeps the cache service running beyond this binding, BIND_IMPORTANT
	    	// raises the binding's priority, and the flag stops a second start while this bind is
	    	// pending.
	    	cacheStartRequested = true;
		    Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		    startService(intent);
		    bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    } else if (cacheBound && cacheService != null){
	    	cacheService.setCurrentFile("audio_cache.dat");
	    	cacheService.mergeCacheFile("Podcast34279_cache.dat");
	    }
	    
    	// Register for notifications
    	if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null, so a second
            // onStart without an onStop registers no duplicate.
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            	broadcastManager .registerReceiver(audioReceiver, playerFilter);
    	}
        if (downloadReceiver == null) {
        	IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev711371.app835458.FileDownloader.broadcast.DOWNLOADED");
        	downloadFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS");
        	downloadFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED");
        	downloadFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR");
        	downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloadReceiver = new FileDownloaderReceiver();
        	if (downloadReceiver != null)
        		broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
        }
        if (cacheReceiver == null) {
        	// Cache-service events; the receiver acts only on those whose URI equals the shown
        	// episode's URI.
        	IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
        	cacheFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
        	cacheFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
        	cacheFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
        	cacheFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
        	cacheFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
        	cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new AudioCacheServiceReceiver();
        	if (cacheReceiver != null)
        		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // While the audio service is still unbound this only looks up the seek bar; the full
        // refresh happens in audioConnection.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
    	// A null intent is ignored; otherwise it replaces the stored intent so later getIntent
    	// calls see the new TRACK_INDEX.
    	if (intent == null)
    		return;
    	setIntent(intent);
    	// The manager's playlist replaces the current one only when it exists, so a null never
    	// wipes out the shown playlist.
    	final Playlist currentPlaylist = Podcast34279_PlaylistManager.getCurrentPlaylist();
    	if (currentPlaylist != null)
    		playlist = currentPlaylist;
    	final int trackIndexParam = intent.getIntExtra("TRACK_INDEX", -1);
		// -1 means no index was sent, and the shown episode stays.
		if (trackIndexParam != -1)
		    loadTrack(trackIndexParam);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

    	// Saving comes first, while cacheService still points at the bound service.
    	AudioCacheService.requestSave(this, cacheService);
    	
        // Unbind from the services
        if (audioServiceBound) {
            // Clearing the pending flag as well lets the next onStart bind again.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            // cacheStartRequested is reset so the next onStart starts and binds the cache service
            // again.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        
        // Unregister the broadcast receivers
        if (audioReceiver != null) {
        	broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (downloadReceiver != null) {
        	broadcastManager.unregisterReceiver(downloadReceiver);
        	downloadReceiver = null;
        }
        if (cacheReceiver != null) {
        	broadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
        // Cleared so the lazy lookups find these views again after a restart.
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
        // Retries the content ad into the same container when the base class signals a delayed ad
        // load.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written unconditionally, -1 included, and read back in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The four items are kept so updateGotoMenuItem and updateDownloadMenuItems can change
        // their visibility without waiting for onPrepareOptionsMenu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the item is forced onto the toolbar with the share icon; otherwise it
        // is removed from the menu.
        if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
	    
	    // The base class's three-argument overload receives the inflater, the menu and true.
	    return(super.onCreateOptionsMenu(menuInflater, menu, true));
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
		// Go-to shows only when the service holds this same playlist, the playlist has a current
		// track and that track is not the one on screen; for example current index 4 with
		// trackIndex 2 shows it, current index 2 hides it.
		if (gotoTrackItem != null) {
			if (playlist != null
    				&& audioService != null) {
    			final boolean isFromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			final int currentPlaylistTrack = playlist.getCurrentIndex();
    			gotoTrackItem.setVisible(isFromThisPlaylist && currentPlaylistTrack != -1 && currentPlaylistTrack != trackIndex);
    		} else
    			gotoTrackItem.setVisible(false);
	    }
		
		// notCached means a remote item with no cache entry for its URI. Download is offered when
		// notCached and canStartDownload allows it, cancel when notCached and the download is
		// queued or running, and delete whenever the cache has an entry. Without downloadsEnabled,
		// a bound cache service or a playlist, all three are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			final String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean notCached = (audioItem != null && audioItem.isRemote() && !cacheService.hasEntry(uri));

			if (downloadItem != null) {
				downloadItem.setVisible(notCached && canStartDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(notCached && isDownloadPending(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.hasEntry(getCurrentUri()));
			}
		} else {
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
	    
        return(super.onPrepareOptionsMenu(menu));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; unknown ids go to the base class.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
        	if (playlist != null) {
	        	// This local shadows the field; loadTrack then sets the field to the playlist's
	        	// current index.
	        	final int trackIndex = playlist.getCurrentIndex();
	        	if (trackIndex != -1)
	        		loadTrack(trackIndex);
	        	else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        return true;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
	        return true;
        case R.id.share:
        	// The share text is "title (details) uri", where details joins whichever of artist,
        	// album and publish date exist with ", ". For example title T, artist A, no album and
        	// a parseable date give "T (A, short date) uri"; without all three it is "T uri", and
        	// with no playlist only the activity title is shared.
        	String shareStuff = "";
        	String activityTitle = getTitle().toString();
        	if (playlist != null) {
    			final AudioItem audioItem = playlist.getItem(trackIndex);
	        	if (audioItem != null) {
	        		String name = audioItem.title;
	        		String artist = audioItem.artist;
	        		String album = audioItem.album;
	        		String date = audioItem.date;
	        		boolean hasArtist = (artist != null && artist.length() > 0);
	        		boolean hasAlbum = (album != null && album.length() > 0);
	        		boolean hasDate = (date != null && date.length() > 0);
	        		
	        		if (hasArtist
	        				|| hasAlbum
	        				|| hasDate) {
		        		shareStuff = name + " (";
	        			if (hasArtist) {
	        				shareStuff += artist;
	        				if (hasAlbum) {
	        					shareStuff += ", " + album;
	        				}
	        				if (hasDate) {
	        					// An unparseable date is left out rather than shown raw, so
	        					// details may end with just the artist or album.
	        					final Date pubDate = DateParser.parse(date);
	    						if (pubDate != null) {
	        						final String publishDate = android.text.format.DateUtils.formatDateTime(this, pubDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
	    	        				shareStuff += ", " + publishDate;
	        					}
	        				}
	        			} else if (hasAlbum) {
	        				shareStuff += album;
	        				if (hasDate) {
	        					final Date pubDate = DateParser.parse(date);
	    						if (pubDate != null) {
	        						final String publishDate = android.text.format.DateUtils.formatDateTime(this, pubDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
	    	        				shareStuff += ", " + publishDate;
	        					}
	        				}
	        			} else if (hasDate) {
        					// When the date is the only detail and does not parse, the parentheses
        					// stay empty.
        					final Date pubDate = DateParser.parse(date);
    						if (pubDate != null) {
        						final String publishDate = android.text.format.DateUtils.formatDateTime(this, pubDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
        	    				shareStuff += publishDate;
    						}
        				}
		        		shareStuff += ") ";
	        		} else {
		        		shareStuff = name + " ";
	        		}
	        		shareStuff += audioItem.uri;
	        	}
        	} else {
        		shareStuff = activityTitle;
        	}
        	final Intent share = new Intent(Intent.ACTION_SEND);
        	share.setType("text/plain");
        	// The composed text fills the listening_to string and is sent as plain text to
        	// whatever app handles ACTION_SEND.
        	share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareStuff));
        	startActivity(share);
        	return true;
        case R.id.stop:
        	// STOP is delivered through startService as a command, and only when the service is
        	// holding this playlist.
        	if (isPlaylistActive()) {
	        	Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	        	startService(intent);
        	}
        	return true;
        case R.id.rewind:
        	// Rewind seeks the service to 0 and zeroes the saved progress of the playlist's
        	// current item; the seek bar and time text are reset only when the shown track is the
        	// one the service is on.
        	if (isPlaylistActive()) {
        		audioService.seekTo(0);
        		if (cacheService != null
        				&& playlist != null) {
        			final AudioItem currentTrack = playlist.getCurrentItem();
        			if (currentTrack != null) {
        				cacheService.setProgress2(currentTrack.uri, 0);
        			}
        		}
        		SeekBar seek = getSeekBar();
        		if (seek != null
        				&& isThisTrackActive()) {
        			seekBar.setProgress(0);
    				setCurrentTime("0:00");
        		}
        	}
        	return true;
        case R.id.download:
        	// When the cache service is bound the download is requested directly; otherwise a
        	// DOWNLOAD intent with AUTOPLAY false starts the service to do it.
        	if (cacheService != null) {
        		cacheService.downloadFile(getCurrentUri(), false);
        	} else {
	            final Intent download = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            download.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
				download.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
	            startService(download);
	        }
        	return true;
        case R.id.cancel_download:
        	// Cancelling needs the bound service; with none bound the item does nothing.
        	if (cacheService != null) {
        		cacheService.cancelDownload(getCurrentUri());
	        }
        	return true;
        case R.id.delete:
        	// Same direct-or-intent choice as download, with the DELETE action.
        	if (cacheService != null) {
        		cacheService.deleteCachedFile(getCurrentUri());
        	} else {
	            final Intent delete = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            delete.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
	            startService(delete);
        	}
	        return true;
        default:
            return(super.onOptionsItemSelected(item));
        }
    }
    
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
    	// Skips ids already in the menu, so each id appears at most once whatever the base class
    	// or earlier calls added.
    	if (menu.findItem(id) == null)
    		menu.add(ContextMenu.NONE, id, 0, stringId);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);

    	if (menu == null) {
    		return;
    	}
    	
		// The title is set before the service checks, so with the cache service or the playlist
		// missing the menu shows the header alone.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService == null
				|| playlist == null) {
    		return;
    	}
		
		// First branch: a remote episode with no cache entry. The download entries need
		// downloadsEnabled and a status canStartDownload allows; cancel needs a queued or running
		// download.
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null
				&& audioItem.isRemote()
				&& !cacheService.hasEntry(getCurrentUri())) {
			// Remote only
			if (downloadsEnabled
					&& canStartDownload(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isDownloadPending(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			// Streaming is offered unless the cache status shows the file already streaming,
			// downloading, downloaded, playing or paused.
			boolean canStream = true;
			final String uri = getCurrentUri();
			if (cacheService != null) {
				final CacheState cacheState = cacheService.getStatus(uri);
				if (cacheState == CacheState.STREAMING
						|| cacheState == CacheState.DOWNLOADING
						|| cacheState == CacheState.DOWNLOADED
						|| cacheState == CacheState.PLAYING
						|| cacheState == CacheState.PAUSED) {
					canStream = false;
				}
			}
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			// isThisTrackActive is checked first, so audioService is known to be non-null before
			// isPlaying is called.
			if (isThisTrackActive()
					&& audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isThisTrackActive()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService != null) {
			// Play it
			if (!isThisTrackActive() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			// Cached, local or asset episodes with the service bound: play is offered unless this
			// track is already playing, pause while it plays, and stop while it plays or is
			// paused.
			if (isThisTrackActive()
					&& audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isThisTrackActive()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (!isThisTrackActive() || !audioService.isPlaying()) {
			// Reached only when audioService is null; isThisTrackActive is then false, so the
			// condition ends before isPlaying is called and play is always added.
			addMenuItem(menu, 15, R.string.audio_context_menu_play);
		}
		
		// Rewind is offered only once the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		
		// Delete is offered for any episode with a cache entry, whichever branch ran above.
		if (cacheService.hasEntry(getCurrentUri()))	// Downloaded files only
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 match the entries onCreateContextMenu adds: 11 download and play, 12
        // download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        SeekBar seek;
        Intent intent;

        switch (item.getItemId()) {
        case 11:
        	// Download and play
        	if (playlist != null) {
    			final AudioItem audioItem = playlist.getItem(trackIndex);
            	if (audioItem != null) {
                	// RequestCodes.next supplies a new request code for each PendingIntent;
                	// Podcast34279 builds that intent to play this playlist at trackIndex, and the
                	// cache service receives it as the autoplay action.
                	final int randomRequestCode = RequestCodes.next();
                	final PendingIntent autoPlayPending = Podcast34279.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, randomRequestCode);
	        		
	        		if (cacheService != null) {
						cacheService.startDownload(getCurrentUri(), false, true, autoPlayPending);
	        		} else {
			            final Intent download = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            download.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
				        download.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
				        download.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", autoPlayPending);
			    		startService(download);
	        		}

		        	getActivityTitleForAnalytics();
	        		Analytics.trackEvent("Podcast Episode", "Play", "Podcast34279");
            	}
        	}
        	break;
        case 12:
        	// Download
        	if (cacheService != null) {
        		cacheService.downloadFile(getCurrentUri(), false);
        	} else {
	            final Intent download = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            download.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
				download.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
	            startService(download);
	        }
        	break;
        case 13:
        	// Cancel download
        	if (cacheService != null) {
        		cacheService.cancelDownload(getCurrentUri());
        	}
        	break;
        // Stream ignores the play-mode preference and always passes STREAM.
        case 14:
        	// Stream it
        	startPlayback(PlayerType.STREAM);

        	getActivityTitleForAnalytics();
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast34279");
        	break;
        // Play uses the stored play mode, as the play button does.
        case 15:
        	// Play it
        	startPlayback(playMode);

        	getActivityTitleForAnalytics();
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast34279");
        	break;
        case 16:
        	// Pause it
        	if (isThisTrackActive()) {
        		pausePlayback();
        	}
        	break;
        case 17:
        	// Stop it
        	if (isPlaylistActive()) {
	        	intent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	        	startService(intent);
        	}
        	break;
        // Same steps as the rewind options item.
        case 18:
        	// Go back to the start
        	if (isPlaylistActive()) {
        		audioService.seekTo(0);
        		if (cacheService != null
        				&& playlist != null) {
        			final AudioItem currentTrack = playlist.getCurrentItem();
        			if (currentTrack != null) {
        				cacheService.setProgress2(currentTrack.uri, 0);
        			}
        		}
        		seek = getSeekBar();
        		if (seek != null
        				&& isThisTrackActive()) {
        			seekBar.setProgress(0);
    				setCurrentTime("0:00");
        		}
        	}
        	break;
        case 19:
        	// Delete it
        	if (cacheService != null) {
        		cacheService.deleteCachedFile(getCurrentUri());
        	} else {
	            final Intent delete = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            delete.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
	            startService(delete);
        	}
	        // Delete returns here; the other handled ids break out and return true below.
	        return true;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Finds the seek bar on first use and caches it; onStop's reset forces a fresh lookup.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
    }

    /**
     * True when the service holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
    	return audioService != null
        		&& playlist != null
        		&& playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Compares only with the playlist's own current index and does not consult the service.
     */
    private boolean isCurrentTrack() {
    	return playlist != null
				&& playlist.getCurrentIndex() == trackIndex;
    }
    
    /**
     * Stricter than isPlaylistActive: the service must also be on the shown trackIndex.
     */
    private boolean isThisTrackActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
    }
    
    /**
     * Without a bound cache service nothing can start. Otherwise any status except queued,
     * downloading, downloaded or playing allows a download, so NONE, paused, cancelled or error
     * all do.
     */
    private boolean canStartDownload(String uri) {
    	if (cacheService == null)
    		return false;
    	final CacheState cacheState = cacheService.getStatus(uri);
    	return !(cacheState == CacheState.QUEUED
				|| cacheState == CacheState.DOWNLOADING
				|| cacheState == CacheState.DOWNLOADED
        		|| cacheState == CacheState.PLAYING);
    }
    
    /**
     * Narrower than isDownloadPending: a queued download does not count here.
     */
    private boolean isDownloading(String uri) {
    	if (cacheService == null)
    		return false;
    	final CacheState cacheState = cacheService.getStatus(uri);
    	return cacheState == CacheState.DOWNLOADING;
    }
    
    private boolean isDownloadPending(String uri) {
    	if (cacheService == null)
    		return false;
    	final CacheState cacheState = cacheService.getStatus(uri);
        return (cacheState == CacheState.QUEUED
        		|| cacheState == CacheState.DOWNLOADING);
    }

    /**
     * The cache entry is marked PAUSED before the PAUSE command is sent, and nothing happens
     * unless the service is on this exact track.
     */
    private void pausePlayback() {
    	if (audioService != null
    			&& playlist != null
    			&& playlist.isSamePlaylist(audioService.getPlaylist())
    			&& audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}
    		Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    		startService(intent);
    	}
    }
    
	/**
	 * Returns the seek bar position in milliseconds, or 0 when the seek bar is missing, so
	 * playback then starts at the beginning.
	 */
	private int getSeekPosition() {
		final SeekBar seek = getSeekBar();
		if (seek != null)
			return seekBar.getProgress();
    	return 0;
	}
	
    private void startPlayback(PlayerType playerType) {
		// A missing playlist or invalid index does nothing. With the service bound, the playlist
		// is handed over with player type 2 and autoplay before the item type is examined.
		if (playlist != null
				&& playlist.isValidIndex(trackIndex)) {
	        if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	        	audioService.playerType = 2;
	        	audioService.setAutoPlay(true);
	        }

			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				// Check if it's a local file
				if (audioItem.isLocal()
						|| audioItem.isAsset()) {
			        // Local files and assets play straight away from the current seek position;
			        // for example a seek bar at 75000 sends SEEK_TO 75000 and stores 75000 as the
			        // saved progress.
			        Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			        intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
			        final int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
						cacheService.setProgress2(audioItem.uri, seekPosition);
					updateStatusState(CacheState.PLAYING);
			        startAndBind(intent);
				} else if (audioItem.isLiveStream()) {
					// A live stream returns after the playlist hand-over without any PLAY command.
					return;
				} else if (audioItem.isRemote()) {
					if (cacheService != null) {
						// A cached remote episode plays from the cache; the label reads STREAMING
						// only when the service is already streaming this very file, otherwise
						// PLAYING.
						if (cacheService.hasEntry(audioItem.uri)) {
							Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
							final int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekPosition);
							cacheService.setProgress2(audioItem.uri, seekPosition);
							if (audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								updateStatusState(CacheState.STREAMING);
							} else {
								updateStatusState(CacheState.PLAYING);
							}
							startAndBind(intent);
						} else {
							// Uncached in STREAM mode: plays over the network, labelled PLAYING
							// only when the service is already playing a cached copy of this file.
							if (playerType == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
								final int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekPosition);
								cacheService.setProgress2(audioItem.uri, seekPosition);
								if (audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingCachedFile()) {
									updateStatusState(CacheState.PLAYING);
								} else {
									updateStatusState(CacheState.STREAMING);
								}
								startAndBind(intent);
							} else {			
								// Any other mode downloads instead of playing: the seek position
								// is saved first, then downloadFile is called with true; a false
								// return or missing storage shows a toast, and a disallowed status
								// or empty URI does nothing.
								if (canStartDownload(audioItem.uri)) {
			            			String downloadUri = audioItem.uri;
			    					if (downloadUri != null
			    							&& downloadUri.length() > 0) {
										if (CacheSettings.isStorageAvailable()) {
											cacheService.setProgress2(audioItem.uri, getSeekPosition());
											if (!cacheService.downloadFile(downloadUri, true))
				        						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										} else {
				        					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
			    					}
								}
							}
						}
					} else {
						// A remote episode cannot be handled without the cache service, so the
						// user gets a toast instead.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
    }
    
    /**
     * Returns "" when there is no playlist or no item at trackIndex; isCurrentFile and the
     * receivers reject empty URIs, so "" never matches an incoming event.
     */
    private String getCurrentUri() {
		if (playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		return "";
    }
    
    /**
     * True only for a non-empty uri equal to the shown episode's URI.
     */
    private boolean isCurrentFile(String uri) {
    	return (uri != null && uri.length() > 0
				&& uri.equals(getCurrentUri()));
    }
    
    /**
     * STOPPED and READY blank the status line; every other state shows its own label.
     */
    private void updateStatusState(CacheState cacheState) {
		if (statusText == null)
	        statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
			if (cacheState == CacheState.STOPPED
					|| cacheState == CacheState.READY)
				statusText.setText("");
			else
		    	statusText.setText(cacheState.getLabel(this));
        }
    }
    
    /**
     * Reports NONE while the cache service is unbound.
     */
    private CacheState getCacheState(String uri) {
    	if (cacheService != null)
    		return (cacheService.getStatus(uri));
    	return CacheState.NONE;
    }
    
    private void setStatusText(String text) {
		if (statusText == null)
	        statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
        	statusText.setText(text);
        }
    }
    
    /**
     * Found lazily; GONE removes the bar from the layout.
     */
    private void hideDownloadProgress() {
    	if (downloadProgress == null)
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	if (downloadProgress != null)
    		downloadProgress.setVisibility(View.GONE);
    }
    
    /**
     * Does nothing for an index the playlist has no item for, so the previous episode and
     * trackIndex stay.
     */
    private void loadTrack(int trackIndex) {
    	if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				this.trackIndex = trackIndex;
    	       	String name = audioItem.title;
    	       	String description = audioItem.description;
				String pubDate = audioItem.date;
				// A parseable date is shown relative to now at minute resolution with abbreviated
				// units and month; an unparseable one is shown as stored, and an empty or null one
				// hides the date label.
				if (pubDate != null
						&& pubDate.length() > 0) {
					final Date pubDateObj = DateParser.parse(audioItem.date);
					final Date now = new Date();
					if (pubDateObj != null)
						pubDate = android.text.format.DateUtils.getRelativeTimeSpanString(pubDateObj.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						pubDate = audioItem.date;
				} else
					pubDate = "";
				
				TextView nameText = (TextView)findViewById(R.id.title_text);
				if (nameText != null)
	            	nameText.setText(name);
				
				TextView trackLabel = (TextView)findViewById(R.id.track_text);
				// The label gets trackIndex + 1 and the playlist size, so index 2 of a 10-item
				// playlist passes 3 and 10 to the x_of_y string.
				if (this.trackIndex != -1 && playlist != null) {
					final String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackLabel != null) {
						trackLabel.setText(trackText);
						trackLabel.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackLabel != null)
						trackLabel.setVisibility(View.GONE);
				}
				
				TextView dateLabel = (TextView)findViewById(R.id.date_text);
				if (pubDate != null
						&& pubDate.length() > 0) {
					if (dateLabel != null) {
						dateLabel.setText(pubDate);
						dateLabel.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateLabel != null)
						dateLabel.setVisibility(View.GONE);
				}
				
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
	                // A null description shows the no_description text, not an empty view.
	                if (description != null)
	                    descriptionText.setText(description);
	                else {
	                	descriptionText.setText(getString(R.string.no_description));
	                }
				}
	            
				// Without an artist, the artist heading, line and text are hidden.
				String artist = audioItem.artist != null ? audioItem.artist : "";
				
				TextView artistHeaderTitle = (TextView)findViewById(R.id.artist_heading);
				View artistHeaderBorder = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeaderTitle != null)
						artistHeaderTitle.setVisibility(View.VISIBLE);
					if (artistHeaderBorder != null)
						artistHeaderBorder.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderTitle != null)
						artistHeaderTitle.setVisibility(View.GONE);
					if (artistHeaderBorder != null)
						artistHeaderBorder.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
	        	// After the texts come the cache status and saved position, the download bar is
	        	// hidden unless this URI is downloading, and syncWithService then lays the audio
	        	// service's state over them.
	        	updateCacheStatus(audioItem.uri);
	        	CacheState cacheState = getCacheState(audioItem.uri);
	        	if (cacheState != CacheState.DOWNLOADING)
	        		hideDownloadProgress();
	        	
	        	restoreProgress(audioItem.uri);
	        	// duration is in seconds: 90 sets the total time from formatSeconds(90) and the
	        	// seek maximum to 90000 milliseconds. A non-positive duration leaves the previous
	        	// total and maximum in place.
	        	if (audioItem.duration > 0) {
	            	setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
	            	if (getSeekBar() != null)
	            		seekBar.setMax(audioItem.duration * 1000);
	        	}
	        	
	        	// Both helpers compare old and new visibility, so calling them on each load
	        	// invalidates the menu only when something changed.
	        	updateGotoMenuItem();
	        	updateDownloadMenuItems();
	        	
	        	syncWithService();

		    	getActivityTitleForAnalytics();
		    	// The category carries the podcast's app name looked up by podcastId, and the
		    	// label is the episode title.
		    	Analytics.trackEvent("Podcast (" + ActivityIntents.getAppName(this, podcastId) + ")", "Show Track", name);
			}
		}
    }
    
	/**
	 * Same condition as onPrepareOptionsMenu, through isPlaylistActive and isCurrentTrack;
	 * supportInvalidateOptionsMenu runs only when visibility flips, which then reruns
	 * onPrepareOptionsMenu.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			final boolean wasVisible = gotoTrackItem.isVisible();
			final boolean isVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (wasVisible != isVisible) {
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
    
	private void updateDownloadMenuItems() {
		boolean needToUpdate = false;
		
		// Without a cache service or playlist the three items are hidden, and only items that were
		// visible count as changes.
		if (cacheService == null
				|| playlist == null) {
			if (downloadItem != null
					&& downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needToUpdate = true;
			}
			if (cancelDownloadItem != null
					&& cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needToUpdate = true;
			}
			if (deleteItem != null
					&& deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needToUpdate = true;
			}
		} else {
			final String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Same notCached test as onPrepareOptionsMenu, but here cancel follows isDownloading
			// alone, so a queued download keeps it hidden until onPrepareOptionsMenu runs again.
			boolean notCached = (audioItem != null && audioItem.isRemote() && !cacheService.hasEntry(uri));
			
			if (downloadItem != null) {
				final boolean wasVisible = downloadItem.isVisible();
				final boolean isVisible = (notCached && canStartDownload(uri));
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					needToUpdate = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean wasVisible = cancelDownloadItem.isVisible();
				final boolean isVisible = (notCached && isDownloading(uri));
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					needToUpdate = true;
				}
			}
			if (deleteItem != null) {
				final boolean wasVisible = deleteItem.isVisible();
				final boolean isVisible = cacheService.hasEntry(getCurrentUri());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					needToUpdate = true;
				}
			}
		}
		
		// One invalidate covers all three items.
		if (needToUpdate)
			supportInvalidateOptionsMenu();
	}
    
	/**
	 * Prefers the cache service's status and falls back to defaultState only for NONE or when
	 * unbound; for example a downloaded episode that starts playing shows DOWNLOADED rather than
	 * PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultState) {
		final CacheState cacheState;
		if (cacheService != null) {
			cacheState = cacheService.getStatus(uri);
		} else {
			cacheState = CacheState.NONE;
		}
		if (cacheState != CacheState.NONE) {
			return cacheState;
		}
		return defaultState;
	}
	
    /**
     * Mirrors the STATE_CHANGED handling of AudioServiceReceiver but reads the state from the
     * bound service directly, so a freshly loaded track matches playback without waiting for a
     * broadcast.
     */
    private void syncWithService() {
    	if (audioService != null) {
	        setPlayButtonVisible(audioService.isPlaying());
			final PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updatePlaybackUi();
				stopBlink();
				updateStatusState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				// Paused starts the blinking time counter; the other states stop it.
				startBlink();
				updateStatusState(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
        		resetSeekBar();
				stopBlink();
				updateStatusState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Buffering is shown only for a remote episode that cannot come from the
					// cache.
					if (audioItem != null
							&& audioItem.isRemote()
							&& (cacheService == null
								|| !cacheService.hasEntry(audioItem.uri))) {
				    	setStatusText(getString(R.string.buffering));
					}
				}
			}
    	}
    }

	/**
	 * No-op while the cache service is unbound.
	 */
	private void updateCacheStatus(String uri) {
		if (cacheService != null)
			updateStatusState(cacheService.getStatus(uri));
	}
    
    private void restoreProgress(String uri) {
    	if (cacheService != null) {
	    	int position = cacheService.getProgress(uri);
			// Only a positive saved position is applied; 0 or less leaves the seek bar and time
			// text untouched.
			if (position > 0
					&& getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
    	}
    }
    
    private void resetSeekBar() {
        if (seekBar == null) {
	        seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        	seekBar.setProgress(0);
		setCurrentTime("0:00");
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up afresh on each call; with the audio service unbound nothing
        // else happens.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null
        		&& audioService != null) {
        	final boolean fromThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        	final boolean useAudioService = (fromThisPlaylist
        			&& audioService.currentTrackIndex == trackIndex);

			AudioItem audioItem = null;
			if (playlist != null)
				audioItem = playlist.getItem(trackIndex);

        	// The service's duration and position are used only when it is prepared and on this
        	// exact track; otherwise the saved cache progress fills the bar.
        	if (audioService.isPrepared() && useAudioService) {
            	seekBar.setMax(audioService.getDuration());
				int sec = audioService.getCurrentPosition();
				if (sec > 0) {
					seekBar.setProgress(sec);
			        setCurrentTime(TimeFormatter.formatMillis(sec));
				} else {
					seekBar.setProgress(0);
			        setCurrentTime("0:00");
				}
				sec = audioService.getDuration();
				if (sec > 0)
					setTotalTime(TimeFormatter.formatMillis(sec));
				else
					setTotalTime("0:00");
				if (audioService.isPlaying()) {
		            // Starts the once-a-second progress loop while the service plays.
		            seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
			if (cacheService != null && audioItem != null) {
						int sec = cacheService.getProgress(audioItem.uri);
						if (sec > 0) {
							seekBar.setProgress(sec);
					        setCurrentTime(TimeFormatter.formatMillis(sec));
						} else {
							seekBar.setProgress(0);
					        setCurrentTime("0:00");
						}
					} else
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call. Only user drags act: they seek the
				// service when it is on this track, and always update the time text and save the
				// position in the cache, so a drag on an idle episode sets where the next play
				// starts.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	        @Override
	        	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
			    			final boolean fromThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			    			final boolean useAudioService = (fromThisPlaylist
			    					&& audioService.currentTrackIndex == trackIndex);
			    			if (useAudioService)
			        	        audioService.seekTo(progress);
			    	        setCurrentTime(TimeFormatter.formatMillis(progress));
							if (cacheService != null) {
								cacheService.setProgress2(getCurrentUri(), progress);
							}
	        			}
	        		}
					@Override
	    	        public void onStartTrackingTouch(SeekBar seekBar) {
					}
		        	@Override
			        public void onStopTrackingTouch(SeekBar seekBar) {
				    }
				});
				// The pause button shows only when the service is playing and on this track.
				setPlayButtonVisible(audioService.isPlaying()	&& useAudioService);
        	}
        }
    
    // Update the seek bar progress while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	// Reschedules itself every 1000 ms only while the service plays, so after a pause the
        	// loop ends after one more update. The bar moves only when the service is on the shown
        	// track, and the loop stops for good once onStop clears the seek bar.
        	if (seekBar != null) {
		        if (audioService != null
		        		&& (audioService.isPlaying()
		        				|| audioService.isPaused())) {
		        	final boolean fromThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		        	final boolean useAudioService = (fromThisPlaylist
		        			&& audioService.currentTrackIndex == trackIndex);
		        	if (useAudioService) {
						int sec = audioService.getCurrentPosition();
						if (sec > 0) {
				        	seekBar.setProgress(sec);
			        	    setCurrentTime(TimeFormatter.formatMillis(sec));
						} else {
				        	seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
		        	}
		        	if (audioService.isPlaying()) {
			            seekBar.postDelayed(progressUpdater, 1000);
		        	}
		        }
        	}
		}
	};
    
    /**
     * The container's click listener is swapped with the state, so tapping the controls area
     * pauses while playing and plays otherwise.
     */
    private void setPlayButtonVisible(boolean playing) {
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        	buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        if (playButton != null)
        	playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
	        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
    
    private void setTotalTime(String time) {
		if (totalTimeText == null)
	        totalTimeText = (TextView)findViewById(R.id.time_total);
	        if (totalTimeText != null)
	        	totalTimeText.setText(time);
    }
    
    private void setCurrentTime(String time) {
        if (currentTimeText == null)
        	currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        	currentTimeText.setText(time);
    }

    /**
     * Start the service and bind to it if not already bound.
     */
    private void startAndBind(Intent intent) {
    	startService(intent);
    	// A bound connection gets no new onServiceConnected, so the UI is refreshed here; an
    	// unbound one is refreshed by audioConnection when it connects.
    	if (!audioServiceBound) {
    		audioBindPending = true;
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	} else {
    	    updatePlaybackUi();
    	}
    }
	
    private View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
	    	// Plays in the preferred mode, then logs a play event.
	    	startPlayback(playMode);

        	getActivityTitleForAnalytics();
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast34279");
        }
    };
    
    private View.OnClickListener pauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	pausePlayback();
        }
    };

    private void startBlink() {
		// Needs only blinkTimer; the paused state calls this.
		if (blinkTimer != null)
			blinkTimer.start();
    }
    
    private void stopBlink() {
		// Needs the time view too, and makes it visible so stopping mid-blink never leaves the
		// counter hidden.
		if (blinkTimer != null
				&& currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Null whenever the audio service is not connected; set by audioConnection and cleared by
     * onStop or a disconnect.
     */
    private AudioService audioService;
    /**
     * Set true on each cache connection, even when the service reference comes back null.
     */
    private boolean cacheBound;
    /**
     * Guards onStart against starting and binding the cache service twice before it connects.
     */
    private boolean cacheStartRequested;
    private AudioCacheService cacheService;

    // We use the blinker to indicate when the progress counter has stalled.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time text between visible and invisible, so the blink rate is the
        // BlinkTimer's tick rate.
        @Override
        public void run() {
        if (currentTimeText != null)
		   {
        	if (blinkOn)
        		  	currentTimeText.setVisibility(View.VISIBLE);
        	else
        	      	currentTimeText.setVisibility(View.INVISIBLE);
            	blinkOn = !blinkOn;
           }
		}
	});

    // Handles events sent from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            // The actions come from the filter onStart registers, and each branch filters to the
            // shown episode before touching views.
            String action = intent.getAction();

            if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
            	final String state = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
            	final int playerType = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
            	final AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev711371.app835458.extra.CURRENT_ITEM");
            	// A state change only updates the controls when it comes from player type 2, for
            	// this playlist's current track, and that track is the one shown here. Any other
            	// state change shows the track's saved position and the play button, so another podcast's
            	// playback never drives this screen.
            	if (playerType != 2
    					|| playlist == null
            	    	|| audioItem == null
            	    	|| (playlist.getCurrentIndex() != trackIndex
    	    	    	|| !audioItem.isSameAs(playlist.getCurrentItem()))) {
    	    		// Reset path: the saved position is shown, the play button returns and
    	    		// blinking stops.
    	    		restoreProgress(getCurrentUri());
			        setPlayButtonVisible(false);
    				stopBlink();
            	} else {
            		// Enum valueOf needs an exact PlaybackState name and throws for a missing or
            		// unknown STATE extra.
            		final PlaybackState playbackState = PlaybackState.valueOf(state);
        	        setPlayButtonVisible(playbackState == PlaybackState.Playing);
        			if (playbackState == PlaybackState.Playing) {
        				updatePlaybackUi();
        				stopBlink();
        				updateStatusState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
        			} else if (playbackState == PlaybackState.Paused) {
        				startBlink();
		                updateStatusState(CacheState.PAUSED);
        			} else if (playbackState == PlaybackState.Stopped) {
		        		resetSeekBar();
        				stopBlink();
		                updateStatusState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
        			} else if (playbackState == PlaybackState.Preparing) {
        				stopBlink();
        				if (playlist != null) {
        					AudioItem currentItem = playlist.getItem(trackIndex);
        					if (currentItem != null
        							&& currentItem.isRemote()
        							&& (cacheService == null
            								|| !cacheService.hasEntry(currentItem.uri))) {
	        			    	setStatusText(getString(R.string.buffering));
        					}
        				}
        			}
        			// The go-to item is rechecked only when playback starts.
        			if (PlaybackState.valueOf(state) == PlaybackState.Playing)
	        			updateGotoMenuItem();
        		}
            } else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
    			String file = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
    			// Position events for other files are ignored; matching ones move the bar and are
    			// stored as cache progress, so the position survives the service moving on.
    			if (isCurrentFile(file)) {
	                int seconds = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
       				SeekBar seek = getSeekBar();
       				if (seek != null) {
           				seekBar.setProgress(seconds);
       			        setCurrentTime(TimeFormatter.formatMillis(seconds));
        			}
       				if (cacheService != null) {
       					cacheService.setProgress2(file, seconds);
       				}
    			}
            } else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Not used yet.
            } else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
            	// This local shadows the field; the screen follows the service to its new track
            	// only while the service holds this playlist and the index differs.
            	final int trackIndex = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", -1);
            	if (trackIndex != Podcast34279_Episode.this.trackIndex && isPlaylistActive())
            		loadTrack(trackIndex);
            } else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
        		// The error label appears only while the audio service is bound.
        		if (audioService != null) {
			        updateStatusState(CacheState.ERROR);
        		}
            }
        }
    }
    
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; a null result leaves the
            // connection treated as unbound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
            	return;
            audioServiceBound = true;
        	updatePlaybackUi();
        	// Reconciles playlists: an empty service gets ours, an equal one replaces ours so both
        	// share one object and current index, and a different one is replaced only when it is
        	// not preparing, playing or paused.
        	if (playlist != null) {
        		// If we came here from a playlist then it's up
        		// to us to load the correct track and start playing.
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	
        		if (servicePlaylist == null
        				|| servicePlaylist.size() == 0) {	// None, or nothing playing at the moment
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
	        	} else {
	        		if (playlist.isSamePlaylist(servicePlaylist)) {	// Same playlist
	        			playlist = servicePlaylist;
		        	} else if (servicePlaylist.state != PlaybackState.Preparing
		        			&& servicePlaylist.state != PlaybackState.Playing
		        			&& servicePlaylist.state != PlaybackState.Paused) {	// Not active, so we can replace it
		        		audioService.setPlaylist(playlist);
		        		audioService.playerType = 2;
		        	}
	        	}
	        	// The menu is rebuilt because go-to visibility depends on the service playlist
	        	// just settled.
	        	supportInvalidateOptionsMenu();
	        	if (audioService != null) {
		        	// If the service sits paused on the shown track, the time text starts blinking
		        	// right away.
		        	if (playlist.getCurrentIndex() == trackIndex
		        			&& (audioService.state == PlaybackState.Paused)) {
	        			AudioItem audioItem = playlist.getCurrentItem();
		        		if (audioItem != null
		        				&& audioItem.isSameAs(audioService.getCurrentItem())) {
							startBlink();
		        		}
		        	}
	        	}
        	} else {
        		// Without a playlist, the service's one is adopted when it is non-empty, of player
        		// type 2 and belongs to this activity by class name or activity name, and its
        		// current track is then loaded.
        		final Playlist currentPlaylist = audioService.getPlaylist();
        		if (currentPlaylist != null
        				&& currentPlaylist.size() > 0
        				&& audioService.getPlayerType() == 2) {	// Something is playing, let's see if it's ours
        			final String currentActivity = Podcast34279_Episode.this.getClass().getName();
					if (currentActivity.equals(currentPlaylist.activityClassName)
        					|| currentActivity.contains(currentPlaylist.activityName)) {
        				playlist = currentPlaylist;
        				loadTrack(playlist.getCurrentIndex());
    	    		}
        		}
    		}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the audio fields are reset; the pending flag stays until onStop.
            audioServiceBound = false;
            audioService = null;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared cache file is selected and this podcast's cache file merged before any
            // status is read.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
            	cacheService.setCurrentFile("audio_cache.dat");
            	cacheService.mergeCacheFile("Podcast34279_cache.dat");
            	if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null) {
            			updateCacheStatus(audioItem.uri);
            			// Only restore the saved position if the service isn't playing this track
            			if (audioService != null) {
            				if (!(playlist.isSamePlaylist(audioService.getPlaylist())
            						&& audioService.currentTrackIndex == trackIndex))
            					restoreProgress(audioItem.uri);
            			} else
            				restoreProgress(audioItem.uri);
            		}
            		// Runs once the cache is available, since the download items depend on cache
            		// status.
            		updateDownloadMenuItems();
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // The menu is refreshed only when one of the two cache files this screen uses has
            // loaded.
            if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
            	final String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
            	if (filename != null) {
            		if (filename.equals("audio_cache.dat")
            				|| filename.equals("Podcast34279_cache.dat")) {
	            		updateDownloadMenuItems();
            		}
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
            	if (uri != null
            			&& uri.length() > 0
            			&& uri.equals(getCurrentUri())) {
	            	updateDownloadMenuItems();
            	}
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action)
            			|| "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
            	if (uri != null
            			&& uri.length() > 0
            			&& uri.equals(getCurrentUri())) {
					// The bar is hidden, DOWNLOADED shown and the menu refreshed before the cache
					// record is updated.
					hideDownloadProgress();
	            	updateDownloadMenuItems();
	        	    updateStatusState(CacheState.DOWNLOADED);
	        	    if (cacheService != null
	        	    		&& playlist != null) {
	            		// When a download finishes, the current playback position is stored with
	            		// the DOWNLOADED state. A position of -1 marks that the service is not on
	            		// this track, and then only the state is set.
	            		final int playPosition;
	            		// For example, the service on this track at 42000 ms stores 42000 with
	            		// DOWNLOADED; the service elsewhere stores only the DOWNLOADED state.
	            		if (isThisTrackActive())
	            			playPosition = audioService.getCurrentPosition();
	            		else
	            			playPosition = -1;
	            		if (playPosition != -1)
		        	    	cacheService.setProgressAndStatus(uri, playPosition, CacheState.DOWNLOADED);
	            		else
		        	    	cacheService.setStatus(uri, CacheState.DOWNLOADED);
	        	    }
            	}
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
            	final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
            	if (uri != null
            			&& uri.length() > 0
            			&& uri.equals(getCurrentUri())) {
			        // The deleted text shows at once; 4500 ms later the status returns to playing,
			        // paused or the cache status, and the menu is refreshed.
			        setStatusText(context.getString(R.string.status_deleted));
					
					// Reset status after a moment
			        if (uiHandler != null) {
	            	    uiHandler.postDelayed(new Runnable() {
	            	    	@Override
	            	    	public void run() {
						        if (audioService != null) {
						        	if (audioService.isPlaying()) {
										updateStatusState(CacheState.PLAYING);
						        	} else if (audioService.isPaused()) {
								        updateStatusState(CacheState.PAUSED);
						        	} else if (cacheService != null) {
								        updateStatusState(cacheService.getStatus(getCurrentUri()));
						        	}
						        } else if (cacheService != null) {
							        updateStatusState(cacheService.getStatus(getCurrentUri()));
						        }
								updateDownloadMenuItems();
	            	    	}
			            }, 4500);
	            	}
	        	    Toast.makeText(Podcast34279_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            	}
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
            	final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
            	if (uri != null
            			&& uri.length() > 0
            			&& uri.equals(getCurrentUri())) {
				    // The cancelled label replaces any progress text for this episode.
				    updateStatusState(CacheState.CANCELLED);
            		updateDownloadMenuItems();
            	}
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
            	final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
            	if (uri != null
            			&& uri.length() > 0
            			&& uri.equals(getCurrentUri())) {
    	        	// A non-empty message is shown through error_message; otherwise the generic
    	        	// ERROR label appears.
    	        	final String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
    	        	if (errorMessage != null
    	        			&& errorMessage.length() > 0) {
			        	setStatusText(context.getString(R.string.error_message, errorMessage));
    	        	} else {
				        updateStatusState(CacheState.ERROR);
    	        	}
            		updateDownloadMenuItems();
            	}
            } else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// Status changes carry their URI in the FILE extra, unlike the other cache events,
            	// and the STATUS name must match a CacheState constant.
            	final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
            	if (uri != null
            			&& uri.length() > 0
            			&& uri.equals(getCurrentUri())) {
					final String statusName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATUS");
					if (statusName != null) {
						final CacheState cacheState = CacheState.valueOf(statusName);
				        updateStatusState(cacheState);
            			updateDownloadMenuItems();
					}
            	}
			}
        }
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            // Only PROGRESS, CANCELLED and ERROR are handled, and each only for the shown
            // episode's URI.
            String action = intent.getAction();
            
            if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
            	if (uri != null
            			&& uri.length() > 0
            			&& uri.equals(getCurrentUri())) {
	                final long bytesDownloaded = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.PROGRESS_BYTES", 0L);
	                final long totalBytes = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.TOTAL_BYTES", 0L);
	                // With a known total, the text shows bytes of total and the bar is scaled
	                // through toProgressUnits, hidden once downloaded reaches total; a total of 0
	                // shows only the byte count.
	                if (totalBytes > 0L) {
				    	setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
	                    final int bytesDownloadedK = TimeFormatter.toProgressUnits(bytesDownloaded);
                        final int totalBytesK = TimeFormatter.toProgressUnits(totalBytes);
	                    if (downloadProgress == null)
	                    	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                    if (downloadProgress != null) {
	                    	downloadProgress.setMax(totalBytesK);
	                    	downloadProgress.setProgress(bytesDownloadedK);
	                    	downloadProgress.setVisibility(bytesDownloadedK < totalBytesK ? View.VISIBLE : View.GONE);
	                    }
	                } else {
				    	setStatusText(TimeFormatter.formatByteCount(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
	                }
            		updateDownloadMenuItems();
            	}
        	} else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
            	if (uri != null
            			&& uri.length() > 0
            			&& uri.equals(getCurrentUri())) {
				    updateStatusState(CacheState.CANCELLED);
		            // The progress bar is hidden since no more progress will arrive for this
		            // download.
		            hideDownloadProgress();
	            	updateDownloadMenuItems();
            	}
        	} else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR".equals(action)) {
            	final String uri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
            	if (uri != null
            			&& uri.length() > 0
            			&& uri.equals(getCurrentUri())) {
    	            final String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
    	        	if (errorMessage != null
    	        			&& errorMessage.length() > 0) {
				        setStatusText(context.getString(R.string.error_message, errorMessage));
    	        	} else {
				        updateStatusState(CacheState.ERROR);
    	        	}
		            // As with cancel, the bar is hidden and the menu brought back in line with the
		            // new status.
		            hideDownloadProgress();
	            	updateDownloadMenuItems();
            	}
        	}
        }
    }
}
