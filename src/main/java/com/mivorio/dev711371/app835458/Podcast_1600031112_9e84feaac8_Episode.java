/*
 * Shows one podcast episode from the shared current playlist and drives its playback and offline
 * caching. onStart binds AudioService for playback and AudioCacheService for download state, and
 * registers three local-broadcast receivers; onStop saves the cache and releases all of them. The
 * episode index comes from saved state, the launching intent's TRACK_INDEX extra, or the service's
 * own playlist, and loadTrack fills the views and then syncs the seek bar, status text and menus.
 * Broadcasts are filtered to the file URI of the shown episode. Play, pause, download and delete
 * go through a bound service when one is present, or fall back to startService intents.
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
import com.mivorio.dev711371.app835458.CacheItem.CacheState;

import java.util.Date;

/**
 * An activity instance shows one episode at a time, identified by currentTrackIndex within
 * playlist; every status, menu and seek-bar update is computed for that index.
 */
public class Podcast_1600031112_9e84feaac8_Episode extends MivorioActivity
{
	/**
	 * Stays -1 until onCreate resolves it with ActivityIntents.getActivityId; loadTrack passes it
	 * to ActivityIntents.getAppName to build the analytics category.
	 */
	int trackingId = -1;

	/**
	 * Delegates to one static ParentChecker shared by every instance of this activity, passing the
	 * "material" key unchanged.
	 */
	protected boolean isParentReachable() { return parentHelper.isReachable (this, "material"); }
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	// Read the names of any parent activities
	public String[] getParentClassNamesArray()
	{
		// The string-array resource lists the class names of activities that can act as this
		// screen's parent.
		return getResources().getStringArray (R.array.activity_000_classes);
	}
	
	protected String getActivityTitleForAnalytics()
	{
		return getString (R.string.Podcast_1600031112_9e84feaac8_activity_title);
	}
	
	protected String getActivityTypeForAnalytics()
	{
		// Matches the category string passed to Analytics.trackEvent by the play handlers below,
		// so screen and event analytics group together.
		return "Podcast Episode";
	}

	/**
	 * Returning false opts out of the base class's custom window colour; onToolbarSwatchReady
	 * colours the header and controls instead.
	 */
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * -1 means no episode is loaded; loadTrack sets it only after the playlist returns an item for
	 * the index, and onSaveInstanceState stores it under KEY_TRACK.
	 */
	private int currentTrackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * True only after onServiceConnected received a non-null service; cleared in onStop and on
	 * disconnect.
	 */
	private boolean audioServiceBound;
	/**
	 * Set when bindService is issued, so a second onStart before the connection arrives does not
	 * bind twice; reset in onStop.
	 */
	private boolean audioBindRequested;

	/**
	 * True after the cache connection fires, even if the binder held no service; cleared in onStop
	 * and on disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Same role as audioBindRequested, for the cache service binding.
	 */
	private boolean cacheBindRequested;
	/**
	 * Non-null only while bound; every cache call in this class checks it first or falls back to
	 * an explicit service intent.
	 */
	private AudioCacheService cacheService;

	/**
	 * A null receiver field means that receiver is not registered; onStart creates and registers,
	 * onStop unregisters and nulls.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * While false, onCreateOptionsMenu removes the share item entirely.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Static, so its value is shared by every instance; it gates the download, cancel and delete
	 * options-menu items and the download entries of the context menu.
	 */
	private static boolean downloadEnabled;
	
	/**
	 * Re-read from PodcastPreferences in each onStart; in playEpisode it decides whether an
	 * uncached remote episode is streamed or downloaded first.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Extra key read by onCreate, onStart and onNewIntent for the index of the episode to show.
	 */
	private final static String TRACK_INDEX = "TRACK_INDEX";

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setContentView()
	{
		// The layout must contain the music_controls stub and the play, pause, seekbar, time and
		// text views looked up throughout this class; each lookup tolerates a missing view.
		setContentView (R.layout.audio_episode_main); 
	}

	public void onCreate (Bundle savedInstanceState)
	{
		// Setup order matters: the controls stub is inflated before the play and pause buttons are
		// looked up, since those buttons live in the inflated layout.
		super.onCreate (savedInstanceState);
		
	    broadcastManager = LocalBroadcastManager.getInstance (this);

	    setToolbarTitle (R.string.Podcast_1600031112_9e84feaac8_activity_title);
	    
	    // Passing -1 (View.NO_ID) to setInflatedId leaves the inflated root with the id from its
	    // own layout instead of replacing it.
	    ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
	    if (stub != null)
	    {
	    	stub.setLayoutResource (R.layout.episode_controls);
	    	stub.setInflatedId (-1);
	    	View inflated = stub.inflate();
	    	if (inflated == null) stub.setVisibility (View.GONE);
	    }

	    // Each button gets a click listener and is registered for the context menu, so a long
	    // press opens the menu built in onCreateContextMenu.
	    if (playButton == null)
		    playButton = (ImageButton) findViewById (R.id.play);
	    if (playButton != null)
	    {
			playButton.setOnClickListener (playClickListener); 
	    	registerForContextMenu (playButton);
	    }
	    
	    if (pauseButton == null)
	    	pauseButton = (ImageButton) findViewById (R.id.pause);
	    if (pauseButton != null)
	    {
	    	pauseButton.setOnClickListener (pauseClickListener); 
	    	registerForContextMenu (pauseButton);
	    }
	    
	    if (buttonsView == null)
	    	buttonsView = findViewById (R.id.buttons);
	    if (buttonsView != null)
	    	registerForContextMenu (buttonsView);
		
		// Resolved only on the first onCreate of this instance; later calls keep the stored id.
		if (trackingId == -1) trackingId = ActivityIntents.getActivityId (this, "com.mivorio.dev711371.app835458.Podcast_1600031112_9e84feaac8");

	    // On a fresh instance playlist is still null here, so only the restored index is kept and
	    // onStart performs the actual load.
	    if (savedInstanceState != null)
	    {
	    	currentTrackIndex = savedInstanceState.getInt (KEY_TRACK);
	    	if (playlist != null && currentTrackIndex != -1)
	    		loadTrack (currentTrackIndex);
	    }
	    // The intent branch runs only when no index was restored, so a restored episode wins over
	    // the one named by the launching intent.
	    if (playlist != null && currentTrackIndex == -1)
	    {
	    	Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra (TRACK_INDEX, -1);
				playlist = Podcast_1600031112_9e84feaac8_PlaylistManager.getCurrentPlaylist();
				loadTrack (trackIndex);
			}
	    }
	    
	    AdManager.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
	    // Hardware volume keys adjust the music stream while this screen is in front, not the
	    // ringer.
	    setVolumeControlStream (AudioManager.STREAM_MUSIC);

	    // -1 asks applyToolbarColor to derive the tint from the toolbar theme rather than from a
	    // palette swatch.
	    applyToolbarColor (-1);
	}

	/**
	 * Last background colour received from onToolbarSwatchReady; applied to the controls and the
	 * episode header.
	 */
	private int toolbarColor;
	/**
	 * Starting tint; it stays in use when the theme lookup returns no attribute resource and no
	 * swatch text colour arrives.
	 */
	private int toolbarTint = 0xdfffffff;

	// -1 takes the text color from the toolbar theme
	private void applyToolbarColor (int textColor)
	{
		// The tint is the contrast colour of the theme's toolbar colour, so icons and text stay
		// readable on it; if the attribute resolves to 0 the previous tint is kept.
		if (textColor == -1)
		{
			int resId = ScreenUtils.getAttributeResourceId (this, R.attr.toolbar_theme);
			if (resId != 0)
				toolbarTint = ScreenUtils.getContrastColor (ScreenUtils.getThemeColor (this, resId));
		}
		else toolbarTint = textColor;

		ImageView image = (ImageView) findViewById (R.id.play);
		// SRC_IN keeps the icon's alpha shape and replaces its pixels with the tint colour.
		if (image != null) image.setColorFilter (toolbarTint, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById (R.id.pause);
		if (image != null) image.setColorFilter (toolbarTint, PorterDuff.Mode.SRC_IN);

		// The same tint goes to all five text views drawn over the coloured controls and header,
		// so they match the icons.
		TextView textView = (TextView) findViewById (R.id.time_current);
		if (textView != null) textView.setTextColor (toolbarTint);

		textView = (TextView) findViewById (R.id.status_text);
		if (textView != null) textView.setTextColor (toolbarTint);

		textView = (TextView) findViewById (R.id.time_total);
		if (textView != null) textView.setTextColor (toolbarTint);

		textView = (TextView) findViewById (R.id.track_text);
		if (textView != null) textView.setTextColor (toolbarTint);

		textView = (TextView) findViewById (R.id.date_text);
		if (textView != null) textView.setTextColor (toolbarTint);
	}

	@Override
	protected void onToolbarSwatchReady (int rgb, int textColor)
	{
		// An rgb of -1 means no swatch colour; backgrounds are left as they are and only the text
		// tint is re-applied.
		if (rgb != -1)
		{
			toolbarColor = rgb;

			LinearLayout controls = (LinearLayout) findViewById (R.id.music_controls);
			if (controls != null) controls.setBackgroundColor (toolbarColor);

			LinearLayout header = (LinearLayout) findViewById (R.id.episode_header);
			if (header != null) header.setBackgroundColor (toolbarColor);
		}

		// A textColor of -1 from the swatch falls back to the theme-derived tint inside
		// applyToolbarColor.
		applyToolbarColor (textColor);
	}

	public void onStart()
	{
		// Each start re-fetches the playlist if missing, reloads the episode, re-reads the play
		// mode, binds both services, registers receivers and refreshes the seek bar, undoing what
		// onStop released.
		super.onStart();
		
		// The playlist is taken from Podcast_1600031112_9e84feaac8_PlaylistManager only when this
		// instance has none yet, so one adopted from the audio service is kept.
		if (playlist == null) playlist = Podcast_1600031112_9e84feaac8_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
		    // An index kept from an earlier load is reloaded so views and status reflect changes
		    // made while stopped; otherwise the intent extra is used, and -1 there loads nothing.
		    if (currentTrackIndex != -1)
		    {
		    	loadTrack (currentTrackIndex);
		    }
		    else
		    {
		    	Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra (TRACK_INDEX, -1);
					if (trackIndex != -1)
					{
				    	loadTrack (trackIndex);
					}
				}
		    }
		}
		
		// Reading the preference on every start lets a change made in PodcastPreferences apply
		// when the user returns.
		playMode = PodcastPreferences.readDefaultPlayMode (this);

		if (!audioServiceBound && !audioBindRequested)
		{
			audioBindRequested = true;
			// The START action plus player type 2 is passed both on the bind intent and, in
			// audioConnection, on the playlist handed to the service.
			final Intent bindIntent = new Intent ("com.mivorio.dev711371.app835458.audio.action.START", null, getApplicationContext(), AudioService.class);
			bindIntent.putExtra ("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
			bindService (bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it and downloads can continue in the background.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			final Intent bindIntent = new Intent ("com.mivorio.dev711371.app835458.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService (bindIntent);
			bindService (bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.setCurrentFile ("audio_cache.dat");
			cacheService.mergeCacheFile ("Podcast_1600031112_9e84feaac8_cache.dat");
		}
		
		// All three receivers use LocalBroadcastManager, so only broadcasts sent inside this app's
		// process reach them.
		if (audioServiceReceiver == null)
		{
	    	IntentFilter filter = new IntentFilter ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
	   		filter.addAction ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
	   		filter.addAction ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
	   		filter.addAction ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
	   		filter.addAction ("com.mivorio.dev711371.app835458.broadcast.ERROR");
	    	filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver (audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null)
		{
	    	IntentFilter filter = new IntentFilter ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.DOWNLOADED");
	   		filter.addAction ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS");
	   		filter.addAction ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED");
	   		filter.addAction ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR");
	    	filter.addCategory (Intent.CATEGORY_DEFAULT);
	    	fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver (fileDownloaderReceiver, filter);
		}

		if (cacheReceiver == null)
		{
	    	IntentFilter filter = new IntentFilter ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
	   		filter.addAction ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
	   		filter.addAction ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
	   		filter.addAction ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
	   		filter.addAction ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
	   		filter.addAction ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
	    	filter.addCategory (Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver (cacheReceiver, filter);
		}
		
		// Without a bound audio service this does nothing; the connection callback calls it again
		// once the service arrives.
		updateSeekBar();
	}
	
	public void onResume()
	{
		super.onResume(); 
	}
	
	public void onNewIntent (Intent intent)
	{
		// The activity is reused for a new episode: setIntent makes later onStart calls read the
		// new extras, and an index of -1 keeps the current episode.
		if (intent != null)
		{
    		setIntent (intent);

		    // The manager's playlist replaces the current one only when it is non-null, so a
		    // missing playlist does not clear the screen.
		    Playlist pl = Podcast_1600031112_9e84feaac8_PlaylistManager.getCurrentPlaylist();
		    if (pl != null) playlist = pl;
	    
		    int trackIndex = intent.getIntExtra (TRACK_INDEX, -1);
		    if (trackIndex != -1)
		    {
		    	loadTrack (trackIndex);
		    }
		}
	}

	public void onPause()
	{
		super.onPause();
	}

	public void onStop()
	{
		super.onStop();
		
		// The cache is asked to save before unbinding, because cacheService is nulled just below.
		AudioCacheService.requestSave (this, cacheService);
		
		// Clearing both the bound and requested flags lets the next onStart bind again.
		if (audioServiceBound)
		{
			unbindService (audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound)
		{
			unbindService (cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
	    
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver (fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver (cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cached view references are dropped so the next start looks them up again after any
		// layout rebuild.
		statusText = null;
		seekBar = null;
	}
	
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public void onBackPressed()
	{
		// finish is called before the default back handling, closing this screen even if the base
		// class would do otherwise.
		finish();
		super.onBackPressed(); 
	}
	
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
	}

	/**
	 * Bundle key for the shown episode index; onCreate reads it back.
	 */
	private static final String KEY_TRACK = "Track";
	public void onSaveInstanceState (Bundle savedState)
	{
		super.onSaveInstanceState (savedState);
		// Stores -1 when no episode was loaded, which onCreate treats as nothing to restore.
		savedState.putInt (KEY_TRACK, currentTrackIndex);
	}
	
	protected void onRestoreInstanceState (Bundle savedState)
	{
		super.onRestoreInstanceState (savedState);
	}
	
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// References to four items are kept so updateGotoItem and updateDownloadItems can change
		// their visibility later from broadcasts and service callbacks.
		inflater.inflate (R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem (R.id.goto_current_track);
		downloadItem = menu.findItem (R.id.download);
		cancelDownloadItem = menu.findItem (R.id.cancel_download);
		deleteItem = menu.findItem (R.id.delete);

		// With sharing enabled the share item is forced onto the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if (shareEnabled)
		{
			MenuItem item = menu.findItem (R.id.share);
			if (item != null)
			{
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon (R.drawable.ic_share_black_24dp);
			}
		}
		else menu.removeItem (R.id.share);

		// Delegates to the base class's three-argument variant, passing the inflater and true.
		return super.onCreateOptionsMenu (inflater, menu, true);
	}

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private void updateGotoItem()
	{
		// Visible when the audio service holds this playlist, an episode is loaded and the
		// playlist's current index differs from the shown one, giving a way back to what is
		// playing.
		if (gotoTrackItem != null)
		{
			boolean gotoVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = false;
			if (audioService != null && currentTrackIndex != -1 && isPlaylistPlaying())
			{
				shouldBeVisible = !isCurrentTrack();
			}
			
			// The menu is invalidated only on an actual change, avoiding a rebuild for every state
			// broadcast.
			if (gotoVisible != shouldBeVisible)
			{
				gotoTrackItem.setVisible (shouldBeVisible);
			    supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void updateDownloadItems()
	{
	    // Each item's target visibility is compared with its current one, and the menu is
	    // invalidated once at the end if any item changed.
	    boolean invalidateMenu = false;
		if (cacheService != null && playlist != null)
		{
			// Invalidating the menu runs onPrepareOptionsMenu, which recomputes all three items;
			// the main effect here is deciding whether that rebuild is needed.
			String currentFile = getCurrentFileUri();

			boolean shouldBeVisible = false;
			// shouldBeVisible marks a remote episode that has no cache entry yet; download and
			// cancel are considered only in that case.
			AudioItem item = playlist.getItem (currentTrackIndex);
			if (item != null && item.isRemote() && !cacheService.hasEntry (currentFile))
				shouldBeVisible = true;

			if (downloadItem != null)
			{
				boolean menuVisible = downloadItem.isVisible();
				boolean shouldBeDownloadVisible = false;
				if (shouldBeVisible)
					shouldBeDownloadVisible = canDownload (currentFile);
				if (menuVisible != shouldBeDownloadVisible)
				{
					downloadItem.setVisible (shouldBeDownloadVisible);
					invalidateMenu = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean menuVisible = cancelDownloadItem.isVisible();
				boolean shouldBeCancelDownloadVisible = false;
				if (shouldBeVisible)
					shouldBeCancelDownloadVisible = isDownloading (currentFile);
				if (menuVisible != shouldBeCancelDownloadVisible)
				{
					cancelDownloadItem.setVisible (shouldBeCancelDownloadVisible);
					invalidateMenu = true;
				}
			}

			if (deleteItem != null)
			{
				boolean menuVisible = deleteItem.isVisible();
				boolean shouldBeDeleteVisible = false;
				// Delete is independent of shouldBeVisible: a remote episode with a cache entry
				// offers deletion.
				if (item != null && item.isRemote())
					shouldBeDeleteVisible = cacheService.hasEntry (getCurrentFileUri());
				if (menuVisible != shouldBeDeleteVisible)
				{
					deleteItem.setVisible (shouldBeDeleteVisible);
					invalidateMenu = true;
				}
			}
		}
		else
		{
			// Without a cache service or playlist nothing can be downloaded or deleted, so any
			// visible item is hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible (false);
				invalidateMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible (false);
				invalidateMenu = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible (false);
				invalidateMenu = true;
			}
		}
		
		if (invalidateMenu) supportInvalidateOptionsMenu();
	}
	
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Shown when the service holds the same playlist, its current index is set and differs
		// from the shown episode.
		if (gotoTrackItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistPlaying = playlist.isSamePlaylist (audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isPlaylistPlaying && index != -1 && index != currentTrackIndex)
					visible = true;
			}
			gotoTrackItem.setVisible (visible);
		}
		
		// Example: a remote episode without a cache entry and status NONE shows download only;
		// with status QUEUED it shows cancel only; once cached it shows delete only.
		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String currentFile = getCurrentFileUri();

			boolean shouldBeDownloadVisible = false;
			AudioItem item = playlist.getItem (currentTrackIndex);
			if (item != null && item.isRemote() && !cacheService.hasEntry (currentFile))
				shouldBeDownloadVisible = true;

			if (downloadItem != null)
			{
				boolean visible = false;
				if (shouldBeDownloadVisible)
					visible = canDownload (currentFile);
				downloadItem.setVisible (visible);
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = false;
				if (shouldBeDownloadVisible)
					visible = isQueuedOrDownloading (currentFile);
				cancelDownloadItem.setVisible (visible);
			}

			if (deleteItem != null)
			{
				boolean visible = false;
				if (item != null && item.isRemote()) visible = cacheService.hasEntry (currentFile);
				deleteItem.setVisible (visible);
			}
		}
		else
		{
			// With downloads disabled or no cache service all three items are hidden.
			if (downloadItem != null) downloadItem.setVisible (false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible (false);
			if (deleteItem != null) deleteItem.setVisible (false);
		}
		
		return super.onPrepareOptionsMenu (menu);
	}
	
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.rewind:
			// Rewind acts on the service's playlist: the cached position reset goes to the
			// playlist's current item, which may differ from the shown episode, and the seek bar
			// resets only when the service is on the shown one.
			if (isPlaylistPlaying())
			{
				audioService.seekTo (0);
				if (cacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) cacheService.setProgress2 (audioItem.uri, 0);
				}

				SeekBar seekBar = getSeekBar();
				if (seekBar != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress (0);
					setCurrentTime ("0:00");
				}
			}
			return true;

		case R.id.download:
			// Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false asks the
			// service to download without playing afterwards.
			if (cacheService != null) cacheService.downloadFile (getCurrentFileUri(), false);
			else
			{
				final Intent downloadIntent = new Intent ("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI", this.getCurrentFileUri());
				downloadIntent.putExtra ("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
				startService (downloadIntent);
			}
			return true;

		case R.id.cancel_download:
			// Cancel needs the bound service; without it the selection is consumed and nothing
			// happens.
			if (cacheService != null) cacheService.cancelDownload (getCurrentFileUri());
			return true;

		case R.id.delete:
			if (cacheService != null) cacheService.deleteCachedFile (getCurrentFileUri());
			else
			{
				final Intent deleteIntent = new Intent ("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI", this.getCurrentFileUri());
				startService (deleteIntent);
			}
			return true;

		case R.id.stop:
			// STOP is sent only when the service holds this playlist, so playback started from
			// another screen is not stopped here.
			if (isPlaylistPlaying())
			{
				final Intent stopIntent = new Intent ("com.mivorio.dev711371.app835458.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService (stopIntent);
			}
			return true;
		
		case R.id.goto_current_track:
			// Shows the episode the service is playing, or a toast when the playlist has no
			// current index or no playlist is loaded.
			if (playlist != null)
			{
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1)
	    			loadTrack (trackIndex);
	    		else
	    			Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return true;
			
		case R.id.share:
			{
				// Builds "title (artist, album, date) uri". Example: artist "A", no album, a
				// parsable date gives "Title (A, <date>) uri"; a date that fails to parse is
				// dropped, so a track with only such a date gives "Title () uri".
				String listeningTo = "";
				String shareText = getTitle().toString();
				if (playlist != null)
				{
					AudioItem track = playlist.getItem (currentTrackIndex);
					if (track != null)
					{
						listeningTo = track.title;
						boolean haveArtist = track.artist != null && track.artist.length() > 0;
						boolean haveAlbum = track.album != null && track.album.length() > 0;
						boolean haveDate = track.date != null && track.date.length() > 0;
						if (haveArtist || haveAlbum || haveDate)
						{
							listeningTo += " (";
							if (haveArtist)
							{
								listeningTo += track.artist;
								if (haveAlbum) listeningTo += ", " + track.album;
								if (haveDate)
								{
									Date d = DateParser.parse (track.date);
									if (d != null)
									{
										listeningTo += ", " + DateUtils.formatDateTime (this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAlbum)
							{
								listeningTo += track.album;
								if (haveDate)
								{
									Date d = DateParser.parse (track.date);
									if (d != null)
									{
										listeningTo += ", " + DateUtils.formatDateTime (this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveDate)
							{
								Date d = DateParser.parse (track.date);
								if (d != null)
								{
									listeningTo += DateUtils.formatDateTime (this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							listeningTo += ")";
						}
						listeningTo += " " + track.uri;
					}
					// With a playlist but no item at the index, listeningTo is still empty and
					// replaces the window title in the shared text.
					shareText = listeningTo;
				}
		   		Intent shareIntent = new Intent (Intent.ACTION_SEND);
			    shareIntent.setType ("text/plain");
			    // The composed text is wrapped in the listening_to format string and offered to
			    // any app that accepts plain-text sends.
			    shareIntent.putExtra (Intent.EXTRA_TEXT, getString (R.string.listening_to, shareText));
			    startActivity (shareIntent);
			}
			return true;
		    
		case R.id.preferences:
			{
				final Intent intent = new Intent (this, PodcastPreferences.class);
				startActivity (intent);
			}
			return true;
		    
		default:
			return super.onOptionsItemSelected (item);
		}
	}

	/**
	 * Item ids for the context menu; addMenuItem uses them to add entries and
	 * onContextItemSelected switches on them.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE_FILE = 19;

	private static void addMenuItem (ContextMenu menu, int index, int resId)
	{
		// Adding only when the id is absent keeps an entry from appearing twice if the menu is
		// built with items already in it.
		MenuItem item = menu.findItem (index);
		if (item == null)
			menu.add (Menu.NONE, index, Menu.NONE, resId);
	}

	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (menu, v, menuInfo);

		// The menu is filled only when both the cache service and the playlist exist; otherwise
		// only the header title is set.
		if (menu == null) return;

		menu.setHeaderTitle (R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			AudioItem track = playlist.getItem (currentTrackIndex);
			// This branch covers a remote episode with no cache entry: download, cancel and stream
			// choices depend on its cache status.
			if (track != null && track.isRemote() && !cacheService.hasEntry (getCurrentFileUri()))
			{
				if (downloadEnabled && canDownload (getCurrentFileUri()))
				{
					addMenuItem (menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem (menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading (getCurrentFileUri()))
					addMenuItem (menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				CacheState state = getCacheStatus (getCurrentFileUri());
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING || state == CacheState.PAUSED)
					;
				else addMenuItem (menu, MENU_STREAM, R.string.audio_context_menu_stream);
				if (isPlayingCurrentTrack() && audioService.isPlaying()) addMenuItem (menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem (menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
			else if (audioService != null)
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem (menu, MENU_PLAY, R.string.audio_context_menu_play);
				if (isPlayingCurrentTrack() && audioService.isPlaying()) addMenuItem (menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem (menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
			else
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem (menu, MENU_PLAY, R.string.audio_context_menu_play);
			}

			// Rewind appears only when the cached seek bar exists and sits past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem (menu, MENU_REWIND, R.string.audio_context_menu_rewind);

			// Delete appears whenever the cache service holds an entry for the shown file.
			if (cacheService.hasEntry (getCurrentFileUri()))
				addMenuItem (menu, MENU_DELETE_FILE, R.string.audio_context_menu_delete);
		}
	}
	
	public boolean onContextItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_PLAY:
			// Play uses the preferred play mode, while MENU_STREAM below forces streaming
			// regardless of preference.
			playEpisode (playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent ("Podcast Episode", "Play", "Podcast_1600031112_9e84feaac8");
			return true;
		
		case MENU_PAUSE:
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;

		case MENU_STOP:
			if (isPlaylistPlaying())
			{
				final Intent stopIntent = new Intent ("com.mivorio.dev711371.app835458.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService (stopIntent);
			}
			return true;

		case MENU_REWIND:
			if (isPlaylistPlaying())
			{
				audioService.seekTo (0);
				if (cacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) cacheService.setProgress2 (audioItem.uri, 0);
				}

				SeekBar seekBar = getSeekBar();
				if (seekBar != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress (0);
					setCurrentTime ("0:00");
				}
			}
			return true;

		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem (currentTrackIndex);
				if (track != null)
				{
					// A fresh request code keeps this PendingIntent distinct from earlier ones, so
					// a pending play for another episode is not replaced; the cache service fires
					// it when the download completes.
					int requestCode = RequestCodes.next();
					final PendingIntent playIntent = Podcast_1600031112_9e84feaac8.buildPlayPendingIntent (this, playlist, currentTrackIndex, track.title, requestCode);
					if (cacheService != null) cacheService.startDownload (getCurrentFileUri(), false, true, playIntent);
					else
					{
						final Intent downloadIntent = new Intent ("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI", this.getCurrentFileUri());
						downloadIntent.putExtra ("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
						// The fallback intent carries AUTOPLAY true together with the same
						// PendingIntent, so the result matches the bound-service path.
						downloadIntent.putExtra ("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", playIntent);
						startService (downloadIntent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent ("Podcast Episode", "Play", "Podcast_1600031112_9e84feaac8");
				}
			}
			return true;

		case MENU_STREAM:
			playEpisode (PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent ("Podcast Episode", "Play", "Podcast_1600031112_9e84feaac8");
			return true;

		case MENU_DOWNLOAD:
			if (cacheService != null) cacheService.downloadFile (getCurrentFileUri(), false);
			else
			{
				final Intent downloadIntent = new Intent ("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI", this.getCurrentFileUri());
				downloadIntent.putExtra ("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
				startService (downloadIntent);
			}
			return true;

		case MENU_CANCEL_DOWNLOAD:
			if (cacheService != null) cacheService.cancelDownload (getCurrentFileUri());
			return true;

		case MENU_DELETE_FILE:
			if (cacheService != null) cacheService.deleteCachedFile (getCurrentFileUri());
			else
			{
				final Intent deleteIntent = new Intent ("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI", this.getCurrentFileUri());
				startService (deleteIntent);
			}
			return true;

		default:
			return super.onContextItemSelected (item);
		}
	}
	
	/**
	 * Can be swapped for the audio service's own instance when both describe the same playlist, so
	 * getCurrentIndex then reflects live playback.
	 */
	private Playlist playlist;
	private AudioService audioService;
	
	/**
	 * On connect the playlists are reconciled: an empty service gets this playlist; a matching one
	 * is adopted; a different one is replaced only if it is not preparing, playing or paused, so
	 * other playback is not interrupted.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected (ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) return;
			
			audioServiceBound = true;
			// Runs before reconciliation so the seek bar shows the service state as soon as the
			// service is available.
			updateSeekBar();
    		
		    if (playlist != null)
		    {
		    	Playlist playlistFromService = audioService.getPlaylist();
		    	if (playlistFromService == null || playlistFromService.size() == 0)
		    	{
		    		audioService.setPlaylist (playlist);
		    		audioService.playerType = 2;
		    	}
		    	else if (playlist.isSamePlaylist (playlistFromService)) playlist = playlistFromService;
		    	else
		    	{
		    		if (playlistFromService.state != PlaybackState.Preparing
		    			&& playlistFromService.state != PlaybackState.Playing
		    			&& playlistFromService.state != PlaybackState.Paused)
		    		{
			    		audioService.setPlaylist (playlist);
			    		audioService.playerType = 2;
		    		}
		    	}
		    	
		    	supportInvalidateOptionsMenu();

		    	// When the service is paused on the shown episode, the blinking elapsed time is
		    	// stopped so the paused position stays steady.
		    	if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == PlaybackState.Paused)
			    {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null && playlistItem.isSameAs (audioService.getCurrentItem()))
					stopBlinking();
			    }
		    }
		    else
		    {
		    	// With no own playlist, the service's non-empty player type 2 playlist is adopted
		    	// if it was started by this activity class, matched by full class name or by its
		    	// activityName substring.
		    	Playlist pl = audioService.getPlaylist();
		    	if (pl != null && pl.size() > 0 && audioService.getPlayerType() == 2)
		    	{
			    	String thisActivity = getClass().getName();
			    	if (thisActivity.equals (pl.activityClassName) || thisActivity.contains (pl.activityName))
			    	{
			    		playlist = pl;
				    	loadTrack (playlist.getCurrentIndex());
			    	}
		    	}
		    }
		}

		public void onServiceDisconnected (ComponentName name)
		{
			audioServiceBound = false;
			audioService = null;
		}

	};
	
	/**
	 * On connect the service is pointed at the shared cache file and this podcast's file is merged
	 * in before status and menus are refreshed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected (ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			if (cacheService != null)
			{
				cacheService.setCurrentFile ("audio_cache.dat");
				cacheService.mergeCacheFile ("Podcast_1600031112_9e84feaac8_cache.dat");

				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem (currentTrackIndex);
					if (playlistItem != null)
					{
						updateCacheStatus (playlistItem.uri);
						if (audioService != null)
						{
							// Saved progress is loaded only when the service is not on the shown
							// episode; otherwise updateSeekBar already shows the live position.
							boolean isForThisTrack = playlist.isSamePlaylist (audioService.getPlaylist() ) && audioService.currentTrackIndex == currentTrackIndex;
							if (!isForThisTrack)
								updateDownloadProgress (playlistItem.uri);
						}
						else
							updateDownloadProgress (playlistItem.uri);
					}
					updateDownloadItems();
				}
			}
		}

		public void onServiceDisconnected (ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}

	};
	
	/**
	 * Translates audio service broadcasts into seek bar, button, status and menu updates for the
	 * shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals (action))
			{
				String state = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.STATE");
				int playerType = intent.getIntExtra ("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra ("com.mivorio.dev711371.app835458.extra.CURRENT_ITEM");
				// State changes apply only for player type 2 when the playlist's current index is
				// the shown episode and the broadcast item matches it; other updates fall to the
				// else branch.
				if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == currentTrackIndex && audioItem.isSameAs (playlist.getCurrentItem()) )
				{
					// The STATE extra must be the exact name of a PlaybackState constant, since
					// valueOf maps it. Example: Paused shows play, stops blinking and sets status
					// PAUSED.
					PlaybackState playbackState = PlaybackState.valueOf (state);
					setPlayButtonVisible (playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing)
					{
						updateSeekBar();
						startBlinking();
   						// The cache status is preferred, so a downloading or streaming label stays
   						// visible while playing; PLAYING is used only when the cache has none.
   						setStatus (getStatusOrDefault (getCurrentFileUri(), CacheState.PLAYING));
   						updateGotoItem();
					}
					else if (playbackState == PlaybackState.Paused)
					{
   						stopBlinking();
   						setStatus (CacheState.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
   						setStatus (getStatusOrDefault (getCurrentFileUri(), CacheState.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem (currentTrackIndex);
							if (item != null && item.isRemote())
							{
								// Buffering is shown only for remote episodes with no cache entry,
								// since cached files do not need network loading.
								if (cacheService == null || !cacheService.hasEntry (item.uri))
									setStatusText (getString (R.string.buffering));
							}
						}
					}
				}
				else
				{
					// For another episode or player, the shown episode's saved position is
					// restored, play is shown and the time blinks.
					updateDownloadProgress (getCurrentFileUri());
					setPlayButtonVisible (false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals (action))
			{
				String file = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FILE");
				// Positions for other files are ignored; matching ones move the seek bar and are
				// also saved as the resume point.
				if (isCurrentFile (file))
				{
					int position = intent.getIntExtra ("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress (position);
						setCurrentTime (TimeFormatter.formatMillis (position));
					}
					if (cacheService != null) cacheService.setProgress2 (file, position);
				}
			}
			else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
			}
			else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals (action))
			{
				int trackIndex = intent.getIntExtra ("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", -1);
				// Follows the service to its new episode only when it plays this playlist and the
				// index actually changed.
				if (trackIndex != currentTrackIndex && isPlaylistPlaying())
				{
					loadTrack (trackIndex);
				}
			}
			else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals (action))
			{
				if (audioService != null)
					setStatus (CacheState.ERROR);
			}
		}
		
	}
	
	/**
	 * Handles FileDownloader broadcasts for the shown file only, matching FROM_URI against
	 * getCurrentFileUri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS".equals (action))
			{
				String fromUri = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals (getCurrentFileUri()))
				{
					long bytesRead = intent.getLongExtra ("com.mivorio.dev711371.app835458.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra ("com.mivorio.dev711371.app835458.extra.TOTAL_BYTES", 0);
					// With a known total, text shows read of total and the bar tracks scaled
					// units, hiding once read reaches total; an unknown total of 0 shows only the
					// byte count.
					if (bytesTotal > 0)
					{
						setStatusText (TimeFormatter.formatProgress (context, bytesRead, bytesTotal, context.getString (R.string.downloading_x_of_y_bytesize)) );
						// Both byte counts pass through toProgressUnits before reaching the
						// int-based ProgressBar, so max and progress use the same scale.
						int scaledBytesRead = TimeFormatter.toProgressUnits (bytesRead);
						int scaledBytesTotal = TimeFormatter.toProgressUnits (bytesTotal);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax (scaledBytesTotal);
							downloadProgress.setProgress (scaledBytesRead);
							downloadProgress.setVisibility (scaledBytesRead < scaledBytesTotal ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusText (TimeFormatter.formatByteCount (context, bytesRead, context.getString (R.string.downloading_x_bytesize)) );
					}
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED".equals (action))
			{
				String fromUri = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals (getCurrentFileUri()))
				{
					setStatus (CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR".equals (action))
			{
				String fromUri = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals (getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText (context.getString (R.string.error_message, errorMessage) );
					else
						setStatus (CacheState.ERROR);
					// After an error the progress bar is hidden and menus refreshed so download
					// can be offered again.
					hideDownloadProgress();
					updateDownloadItems();
				}
			}
		}
		
	}
	
	/**
	 * Handles cache service broadcasts; every action except LOADED is filtered to the shown file's
	 * URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals (action))
			{
 				String filename = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FILENAME");
				// Only loads of the shared cache file or this podcast's own cache file refresh the
				// menu items.
				if (filename != null && (filename.equals ("audio_cache.dat") || filename.equals ("Podcast_1600031112_9e84feaac8_cache.dat")) )
				{
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADING".equals (action))
			{
				String fromUri = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals (getCurrentFileUri()))
				{
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals (action) || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way. The current playback
				// position is stored with the new status so the resume point survives; when the
				// service is not on this track the position stays -1 and only the status is stored.
				String fromUri = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals (getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateDownloadItems();
					setStatus (CacheState.DOWNLOADED);
					if (cacheService != null && playlist != null)
					{
						int position = -1;
						if (isPlayingCurrentTrack()) position = audioService.getCurrentPosition();
						if (position != -1)
							cacheService.setProgressAndStatus (fromUri, position, CacheState.DOWNLOADED);
						else
							cacheService.setStatus (fromUri, CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals (action))
			{
				String fromUri = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals (getCurrentFileUri()))
				{
					// The deleted notice shows for 4.5 seconds, then the status is restored from
					// the audio service's playing or paused state, or from the cache status.
					setStatusText (context.getString (R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed (new Runnable()
							{
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatus (CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatus (CacheState.PAUSED);
										else if (cacheService != null)
											setStatus (cacheService.getStatus (getCurrentFileUri()));
									}
									else if (cacheService != null)
										setStatus (cacheService.getStatus (getCurrentFileUri()));
									// The menus are refreshed only after the delay, in the same
									// runnable as the status.
									updateDownloadItems();
								}
							}, 4500);
					}
					Toast.makeText (Podcast_1600031112_9e84feaac8_Episode.this, context.getString (R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals (action))
			{
				String fromUri = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals (getCurrentFileUri()))
				{
					setStatus (CacheState.CANCELLED);
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals (action))
			{
				String fromUri = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals (getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText (context.getString (R.string.error_message, errorMessage));
					else
						setStatus (CacheState.ERROR);
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals (action))
			{
				String file = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.FILE");
				if (file != null && file.length() > 0 && file.equals (getCurrentFileUri()))
				{
					String status = intent.getStringExtra ("com.mivorio.dev711371.app835458.extra.STATUS");
					if (status != null)
					{
						// STATUS must be the exact name of a CacheState constant for valueOf to
						// accept it.
						CacheState state = CacheState.valueOf (status);
						setStatus (state);
						updateDownloadItems();
					}
				}
			}
		}
		
	}
	
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick (View v)
		{
			// Starts the shown episode in the preferred play mode and records a play event.
			playEpisode (playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent ("Podcast Episode", "Play", "Podcast_1600031112_9e84feaac8");
		}
	}

	final class PauseClickListener implements View.OnClickListener 
	{
		public void onClick (View v)
		{
			pausePlayback();
		}
	}

	/**
	 * setPlayButtonVisible swaps these two listeners onto the buttons container so a tap there
	 * toggles play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private SeekBar getSeekBar()
	{
		// Looked up lazily and cached; onStop clears the cache.
		if (seekBar == null) seekBar = (SeekBar) findViewById (R.id.seekbar);
		return seekBar;
	}

	private boolean isPlaylistPlaying()
	{
		// True whenever the service holds this playlist, whatever its playback state or episode.
		return audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist() );
	}
	
	private boolean isCurrentTrack()
	{
		// Compares the playlist's current index, not the service's, with the shown episode.
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}

	private boolean isPlayingCurrentTrack()
	{
		// Uses the service's own currentTrackIndex, so it is true only while the service sits on
		// the shown episode of this playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist())
				&& audioService.currentTrackIndex == currentTrackIndex;
	}
	
	private boolean canDownload (String fileUri)
	{
		if (cacheService == null) return false;
		CacheState state = cacheService.getStatus (fileUri);
		// False for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING and without a cache service; any
		// other status, such as NONE or ERROR, allows a download.
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}

	private boolean isDownloading (String fileUri)
	{
		if (cacheService == null) return false;
		CacheState state = cacheService.getStatus (fileUri);
		return state == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading (String fileUri)
	{
		if (cacheService == null) return false;
		CacheState state = cacheService.getStatus (fileUri);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}
	
	private void pausePlayback()
	{
		// Pausing applies only when the service is on the shown episode; the cache status is set
		// to PAUSED before the PAUSE intent is sent.
		if (audioService != null && playlist != null)
		{
			boolean isCurrent = playlist.isSamePlaylist (audioService.getPlaylist() )
					&& audioService.currentTrackIndex == currentTrackIndex;
			if (isCurrent)
			{
				if (cacheService != null)
	    			cacheService.setStatus (getCurrentFileUri(), CacheState.PAUSED);
				startService (new Intent ("com.mivorio.dev711371.app835458.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}
	
	private int getSeekProgress()
	{
		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
			return seekBar.getProgress();
		// Returns 0 when there is no seek bar, so playback starts from the beginning.
		return 0;
	}

	private void playEpisode (PlayerType playMode)
	{
		// Requires a valid index; the playlist is handed to the service with autoplay before the
		// play request so the TRACK_INDEX extra refers to it.
		if (playlist != null && playlist.isValidIndex (currentTrackIndex) )
		{
			if (audioService != null)
			{
				audioService.setPlaylist (playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay (true);
			}
			
			AudioItem item = playlist.getItem (currentTrackIndex);
			if (item != null)
			{
    			// Local and asset episodes play directly from the seek bar position, which is also
    			// saved as the cached progress.
    			if (item.isLocal() || item.isAsset())
    			{
    				Intent intent = new Intent ("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    				intent.putExtra ("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", currentTrackIndex);
    				intent.putExtra ("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
    				int seekTo = getSeekProgress();
    				intent.putExtra ("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
					if (cacheService != null) cacheService.setProgress2 (item.uri, seekTo);
					setStatus (CacheState.PLAYING);
    				startPlayback (intent);
    			}
    			else if (!item.isLocal() && item.isRemote())
    			{
					if (cacheService != null)
					{
						// A cached remote episode plays from cache, labelled STREAMING only if the
						// service is already streaming this same file.
						if (cacheService.hasEntry (item.uri))
						{
    	    				Intent intent = new Intent ("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    	    				intent.putExtra ("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", currentTrackIndex);
    	    				intent.putExtra ("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
    	    				int seekTo = getSeekProgress();
    	    				intent.putExtra ("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
        					cacheService.setProgress2 (item.uri, seekTo);
        					if (audioService != null && isCurrentFile (audioService.getCurrentItem().uri) && audioService.isStreaming())
            					setStatus (CacheState.STREAMING);
        					else
        						setStatus (CacheState.PLAYING);
    	    				startPlayback (intent);
						}
						else if (playMode == PlayerType.STREAM)
						{
    	    				Intent intent = new Intent ("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    	    				intent.putExtra ("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", currentTrackIndex);
    	    				intent.putExtra ("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
    	    				int seekTo = getSeekProgress();
    	    				intent.putExtra ("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
        					cacheService.setProgress2 (item.uri, seekTo);
        					if (audioService != null && isCurrentFile (audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
            					setStatus (CacheState.PLAYING);
        					else
        						setStatus (CacheState.STREAMING);
    	    				startPlayback (intent);
						}
						else
						{
							// Other modes download first with autoplay. Example: status NONE and
							// storage available saves the seek position and starts the download; a
							// failed start shows a toast.
							if (!canDownload (item.uri)) return;
							final String fileUri = item.uri;
							if (fileUri != null && fileUri.length() > 0)
							{
								if (!CacheSettings.isStorageAvailable())
								{
									Toast.makeText (this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									return;
								}
    	    					cacheService.setProgress2 (item.uri, getSeekProgress());
								if (!cacheService.downloadFile (fileUri, true))
									Toast.makeText (this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
						Toast.makeText (this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    			}
			}
		}
	}
	
	private String getCurrentFileUri()
	{
		// Returns the URI of the shown episode, or an empty string when no playlist or item
		// exists.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem (currentTrackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}
	
	private boolean isCurrentFile (String fileUri)
	{
		// Rejects null and empty URIs, so broadcasts without a file never match the shown episode.
		return fileUri != null && fileUri.length() > 0 && fileUri.equals (getCurrentFileUri());
	}

	private TextView statusText;
	private void setStatus (CacheState state)
	{
		if (statusText == null) statusText = (TextView) findViewById (R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the status text; any other state shows its label.
			if (state == CacheState.STOPPED || state == CacheState.READY)
				statusText.setText ("");
			else
				statusText.setText (state.getLabel (this));
		}
	}
	
	private CacheState getCacheStatus (String fileUri)
	{
		if (cacheService != null)
			return cacheService.getStatus (fileUri);
		// NONE without a cache service, the same value getStatusOrDefault treats as unknown.
		return CacheState.NONE;
	}
	
	private void setStatusText (String message)
	{
		if (statusText == null) statusText = (TextView) findViewById (R.id.status_text);
		if (statusText != null)
		{
			statusText.setText (message);
		}
	}

	private ProgressBar downloadProgress;
	private void hideDownloadProgress()
	{
		// The progress bar is looked up once and cached; it is never reset in onStop.
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility (View.GONE);
	}
	
	private void loadTrack (int trackIndex)
	{
		String title = "";
		String description = "";
		String date = "";
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem (trackIndex);
			// An index with no item leaves currentTrackIndex and all views unchanged.
			if (audioItem == null) return;
			
			currentTrackIndex = trackIndex;
			
			title = audioItem.title;
			description = audioItem.description;
			if (audioItem.date != null && audioItem.date.length() > 0)
			{
				Date d = DateParser.parse (audioItem.date);
				Date now = new Date();
				// Parsed dates show a relative abbreviated span against now at minute resolution;
				// a date that does not parse is shown as the raw string.
				if (d != null)
					date = DateUtils.getRelativeTimeSpanString (d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				else
					date = audioItem.date;
			}
			
			TextView titleView = (TextView) findViewById (R.id.title_text);
			if (titleView != null) titleView.setText (title);

			TextView trackView = (TextView) findViewById (R.id.track_text);
			String trackText = "";
			if (currentTrackIndex != -1 && playlist != null)
			{
				// The index is shown 1-based: index 0 in a 12-episode playlist passes 1 and 12 to
				// the x_of_y format.
				trackText = getString (R.string.x_of_y, currentTrackIndex + 1, playlist.size());
				if (trackView != null)
				{
					trackView.setText (trackText);
					trackView.setVisibility (View.VISIBLE);
				}
			}
			else
			{
				if (trackView != null)
					trackView.setVisibility (View.GONE);
			}
			
			TextView dateView = (TextView) findViewById (R.id.date_text);
			if (date != null && date.length() > 0)
			{
				if (dateView != null)
				{
					dateView.setText (date);
					dateView.setVisibility (View.VISIBLE);
				}
			}
			else
			{
				if (dateView != null)
					dateView.setVisibility (View.GONE);
			}
			
			TextView descriptionView = (TextView) findViewById (R.id.description_text);
			if (descriptionView != null)
			{
				// A null description shows the no_description string; an empty one is shown as
				// empty.
				if (description != null) descriptionView.setText (description);
				else descriptionView.setText (getString (R.string.no_description));
			}
			
			TextView artistHeadingView = (TextView) findViewById (R.id.artist_heading);
			View artistLineView = findViewById (R.id.artist_line);
			TextView artistView = (TextView) findViewById (R.id.artist_text);
			String artist = audioItem.artist != null ? audioItem.artist : "";
			// Artist heading, separator line and text are shown or hidden together.
			if (artist.length() > 0)
			{
				if (artistHeadingView != null)
					artistHeadingView.setVisibility (View.VISIBLE);
				if (artistLineView != null)
					artistLineView.setVisibility (View.VISIBLE);
				if (artistView != null)
				{
					artistView.setText (artist);
					artistView.setVisibility (View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingView != null)
					artistHeadingView.setVisibility (View.GONE);
				if (artistLineView != null)
					artistLineView.setVisibility (View.GONE);
				if (artistView != null)
					artistView.setVisibility (View.GONE);
			}
			
			updateCacheStatus (audioItem.uri);
			// The download bar stays visible only while the file is downloading.
			if (getCacheStatus (audioItem.uri) != CacheState.DOWNLOADING)
				hideDownloadProgress();
			updateDownloadProgress (audioItem.uri);
			
			// Duration is in seconds and the seek bar in milliseconds: 1800 seconds sets the
			// maximum to 1,800,000.
			if (audioItem.duration > 0)
			{
				setTotalTime (TimeFormatter.formatSeconds (audioItem.duration));
				SeekBar seekBar = getSeekBar();
				if (seekBar != null)
				{
					seekBar.setMax (audioItem.duration * 1000);
				}
			}

			// Menus and playback state are refreshed last, after currentTrackIndex points at the
			// new episode.
			updateGotoItem();
			updateDownloadItems();
			syncPlaybackState();
			getActivityTitleForAnalytics();
			Analytics.trackEvent ("Podcast (" + ActivityIntents.getAppName (this, trackingId) + ")", "Show Track", title);
		}
	}
	
	private CacheState getStatusOrDefault (String fileUri, CacheState deflt)
	{
		// Example: cache status DOWNLOADED returns DOWNLOADED; NONE or no service returns the
		// given default.
		CacheState state = CacheState.NONE;
		if (cacheService != null) state = cacheService.getStatus (fileUri);
		if (state != CacheState.NONE)
			return state;
		else
			return deflt;
	}

	private void syncPlaybackState()
	{
		// Reads the service's state directly and applies the same per-state updates as the
		// STATE_CHANGED handler, without checking which episode the service holds.
		if (audioService != null)
		{
			setPlayButtonVisible (audioService.isPlaying());
			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing)
			{
				updateSeekBar();
				startBlinking();
   				setStatus (getStatusOrDefault (getCurrentFileUri(), CacheState.PLAYING));
			}
			else if (playbackState == PlaybackState.Paused)
			{
				stopBlinking();
   				setStatus (CacheState.PAUSED);

			}
			else if (playbackState == PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlinking();
   				setStatus (getStatusOrDefault (getCurrentFileUri(), CacheState.STOPPED));
			}
			else if (playbackState == PlaybackState.Preparing)
			{
				startBlinking();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem (currentTrackIndex);
					if (item != null && item.isRemote())
					{
						if (cacheService == null || !cacheService.hasEntry (item.uri))
							setStatusText (getString (R.string.buffering));
					}
				}
			}
		}
	}

	private void updateCacheStatus (String fileUri)
	{
		// No effect without a cache service, so the status text keeps its previous value.
		if (cacheService != null)
		{
			CacheState state = cacheService.getStatus (fileUri);
			setStatus (state);
		}
	}

	private void updateDownloadProgress (String fileUri)
	{
		// Restores the saved playback position of the file from the cache service; a position of 0
		// or less leaves the seek bar as it is.
		if (cacheService != null)
		{
			int position = cacheService.getProgress (fileUri);
			if (position > 0 && getSeekBar() != null )
			{
				getSeekBar().setProgress (position);
				setCurrentTime (TimeFormatter.formatMillis (position));
			}
		}
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById (R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress (0);
		// The time text resets even when no seek bar is found.
		setCurrentTime ("0:00");
	}
	
	private void updateSeekBar()
	{
	    // The seek bar is looked up again each call rather than taken from the cached field.
	    seekBar = (SeekBar) findViewById (R.id.seekbar);
	    if (seekBar != null && audioService != null)
	    {
		    boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist (audioService.getPlaylist());
			int trackIndex = audioService.currentTrackIndex;
			boolean isSameTrack = isSamePlaylist && trackIndex == currentTrackIndex;

			// A prepared service on the shown episode gives live duration and position;
			// progressUpdater is scheduled after one second only while it plays.
			if (audioService.isPrepared() && isSameTrack)
			{
				seekBar.setMax (audioService.getDuration());
				int position = audioService.getCurrentPosition();
				
				if (position > 0)
				{
					seekBar.setProgress (position);
					setCurrentTime (TimeFormatter.formatMillis (position));
				}
				else
				{
					seekBar.setProgress (0);
					setCurrentTime ("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime (TimeFormatter.formatMillis (duration));
				}
				else setTotalTime ("0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed (progressUpdater, 1000);
			}
			else
			{
				// Otherwise the cached resume position is shown, or 0 when there is none or no
				// cache service.
				AudioItem playlistItem = null;
				if (playlist != null)
					playlistItem = playlist.getItem (currentTrackIndex);
				
				if (cacheService != null && playlistItem != null)
				{
					int position = cacheService.getProgress (playlistItem.uri);
					if (position > 0)
					{
						seekBar.setProgress (position);
						setCurrentTime (TimeFormatter.formatMillis (position));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}
				else seekBar.setProgress (0);
			}
			seekBar.setOnSeekBarChangeListener 
				( new SeekBar.OnSeekBarChangeListener()
					{
						public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
						{
							// User drags seek the service only when it is on the shown episode,
							// but always save the position, so dragging on another episode sets
							// the SEEK_TO playEpisode will use.
							if (fromUser && audioService != null)
							{
						    	boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist (audioService.getPlaylist());
								int trackIndex = audioService.currentTrackIndex;
								boolean isSameTrack = isSamePlaylist && trackIndex == currentTrackIndex;
								if (isSameTrack)
								{
									audioService.seekTo (progress);
								}
								setCurrentTime (TimeFormatter.formatMillis (progress));
								if (cacheService != null)
									cacheService.setProgress2 (getCurrentFileUri(), progress);
							}
						}
						
						public void onStartTrackingTouch (SeekBar seekBar) { }
						public void onStopTrackingTouch (SeekBar seekBar) { }
					}
				);
			// The pause button shows only while the service plays the shown episode.
			setPlayButtonVisible (audioService.isPlaying() && isSameTrack);
	    }
	}
	
	private void setPlayButtonVisible (boolean play)
	{
		// true means playing: pause is shown, play hidden, and a tap on the buttons container
		// pauses; false does the reverse.
		if (playButton == null)
			playButton = (ImageButton) findViewById (R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById (R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById (R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener (play ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility (play ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility (play ? View.VISIBLE : View.GONE);
	}

	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	
	private void setTotalTime (String timeText)
	{
		// Looked up once and cached for the activity's life.
		if (totalTimeText == null) totalTimeText = (TextView) findViewById (R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText (timeText);
	}
	
	private void setCurrentTime (String timeText)
	{
		if (currentTimeText == null) currentTimeText = (TextView) findViewById (R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText (timeText);
	}
	
	private void startPlayback (Intent intent)
    {
    	// The service is started so playback outlives this screen, and bound with the same intent
    	// if not yet bound; when bound, the seek bar refreshes at once.
    	startService (intent);

		if (!audioServiceBound)
		{
			audioBindRequested = true;
			bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
    }
	
	/**
	 * Created with the main thread's looper, so the delayed status runnable touches views on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	private void stopBlinking()
	{
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
	}
	
	private void startBlinking()
	{
		// Requires the time view to have been looked up already by setCurrentTime; otherwise
		// blinking does not start.
		if (titleBlinker != null && currentTimeText != null)
		{
			titleBlinker.start();
			currentTimeText.setVisibility (View.VISIBLE);
		}
	}
	
	/**
	 * Each timer tick toggles the elapsed-time view between visible and invisible, producing the
	 * blink.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer (new Runnable()
		{
			public void run()
			{
				if (currentTimeText != null)
				{
					if (titleVisible) currentTimeText.setVisibility (View.VISIBLE);
					else currentTimeText.setVisibility (View.INVISIBLE);
					titleVisible = !titleVisible;
				}
			}
		}
	);
	
	/**
	 * Tracks which visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean titleVisible;

	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// Runs while the service is playing or paused, updating the seek bar only when the
			// service is on the shown episode.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
		    	boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist (audioService.getPlaylist());
				int trackIndex = audioService.currentTrackIndex;
				boolean isSameTrack = isSamePlaylist && trackIndex == currentTrackIndex;
				if (isSameTrack)
				{
					int position = audioService.getCurrentPosition();
					if (position > 0)
					{
						seekBar.setProgress (position);
						setCurrentTime (TimeFormatter.formatMillis (position));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}

				// Reschedules itself every second only while playing, so a pause gives one last
				// update and the loop ends.
				if (audioService.isPlaying()) seekBar.postDelayed (progressUpdater, 1000);
			}
		}
		
	};
}
