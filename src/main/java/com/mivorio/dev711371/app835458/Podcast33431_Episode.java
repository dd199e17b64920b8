/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel a download, delete the cached file and share it. In onStart the activity
 * binds to AudioService for playback and to AudioCacheService for cache state and downloads, and
 * registers local broadcast receivers for the player, the cache and the file downloader; onStop
 * undoes all of this. showTrack fills the detail views for trackIndex and then derives the
 * buttons, status text, seek bar and menu items from whichever services are bound. Either service
 * reference can be null at any moment, so nearly every method checks it before use. Seek positions
 * are written back to the cache service with setProgress2, so playback later resumes from where
 * the seek bar was left.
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

public class Podcast33431_Episode extends MivorioActivity {
	/**
	 * -1 means not yet resolved; onCreate looks it up through ActivityIntents and showTrack uses
	 * it to name the analytics category.
	 */
	int appId = -1;
	private Playlist playlist;
	
	/**
	 * Index of the shown episode in playlist, or -1 for none. It is saved under "Track" and
	 * restored in onCreate, and getCurrentUri and every broadcast filter are keyed on it.
	 */
	private int trackIndex = -1;
	
	/**
	 * Gates the download, cancel and delete options menu entries and the download context menu
	 * entries. Because it is static, one value is shared by every instance of this activity.
	 */
	private static boolean downloadsEnabled;

	/**
	 * When false, onCreateOptionsMenu removes the share entry from the menu.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Read again from PodcastPreferences in each onStart. STREAM lets playEpisode stream an
	 * uncached remote episode; any other mode downloads it first.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
    
    /**
     * Created on the thread that constructs the activity and used to delay restoring the status
     * text after a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so all instances share one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Background colour taken from the toolbar swatch and applied to the controls bar and the
	 * episode header.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and for the text in the controls bar. applyToolbarColor
	 * replaces it.
	 */
	private int themeColor = 0xDFFFFFFF;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast33431_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	private LocalBroadcastManager localBroadcastManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast33431_activity_title);

		ViewStub includedControls = (ViewStub) findViewById(R.id.music_controls);
		if (includedControls != null) {
			includedControls.setLayoutResource(R.layout.episode_controls);
			// An inflated id of -1 (View.NO_ID) makes the inflated root keep the id it has in
			// episode_controls.
			includedControls.setInflatedId(-1);
			View viewTmp = includedControls.inflate();
			if (viewTmp == null) includedControls.setVisibility(View.GONE);
		}
		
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
		
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		
		if (appId == -1) {
			appId = ActivityIntents.getActivityId(this, "com.mivorio.dev711371.app835458.Podcast33431");
		}

		// Only trackIndex is restored here. onStart reloads the playlist and calls showTrack for
		// any index other than -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1) { 
				showTrack(trackIndex);
			}		
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast33431_PlaylistManager.getLoadedPlaylist();
				showTrack(index);
			}
		}
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Color.WHITE tells applyToolbarColor to take the tint from the theme instead of from a
		// swatch.
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * A textColor other than white becomes the tint. White selects the contrast colour of the
	 * toolbar_theme attribute's colour. If that attribute resolves to 0, themeColor keeps its
	 * previous value. Each control is checked for null because the controls stub may not have
	 * inflated.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor != Color.WHITE) {
			themeColor = textColor;
		} else {
			int theme_attr = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme_attr != 0) {
				themeColor = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, theme_attr));
			}
		}

		ImageView playIV = (ImageView) findViewById(R.id.play);
		if (playIV != null) {
			playIV.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIV = (ImageView) findViewById(R.id.pause);
		if (pauseIV != null) {
			pauseIV.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentIV = (TextView) findViewById(R.id.time_current);
		if (timeCurrentIV != null) {
			timeCurrentIV.setTextColor(themeColor);
		}

		TextView statusTV = (TextView) findViewById(R.id.status_text);
		if (statusTV != null) {
			statusTV.setTextColor(themeColor);
		}

		TextView timeTotalIV = (TextView) findViewById(R.id.time_total);
		if (timeTotalIV != null) {
			timeTotalIV.setTextColor(themeColor);
		}

		TextView trackTextIV = (TextView) findViewById(R.id.track_text);
		if (trackTextIV != null) {
			trackTextIV.setTextColor(themeColor);
		}

		TextView dateTextIV = (TextView) findViewById(R.id.date_text);
		if (dateTextIV != null) {
			dateTextIV.setTextColor(themeColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			
			LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
			
			if (mc != null) {
				mc.setBackgroundColor(toolbarColor);
			}
			
			mc = (LinearLayout) findViewById(R.id.episode_header);
			
			if (mc != null) {
				mc.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast33431_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			// A restored index takes precedence over the intent's TRACK_INDEX extra. If neither is
			// set, the views stay empty until a track is chosen.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		
		playbackMode = PodcastPreferences.readDefaultPlayMode(this);
		
		// The bind-requested flag stops a second bind while a connection is still pending. onStop
		// clears both flags so that the next onStart binds again.
		if (!audioServiceConnected && !audioServiceBindRequested) {
			audioServiceBindRequested = true;

			Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, getApplicationContext(), AudioService.class);
			svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheConnected && !audioCacheBindRequested) {
			audioCacheBindRequested = true;

			Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started before it is bound, so it keeps running and can finish
			// downloads after onStop unbinds it.
			startService(svcIntent);
			bindService(svcIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

		} else if (audioCacheConnected && this.audioCacheService != null) {
			// When the cache service is still bound, the same cache file selection is applied
			// again as in its connection callback.
			this.audioCacheService.setCurrentFile("audio_cache.dat");
			this.audioCacheService.mergeCacheFile("Podcast33431_cache.dat");
		}
		
		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// the field to null so it is registered again next time.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.mivorio.dev711371.app835458.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
			}
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheServiceIntentFilter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
			audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceIntentFilter);
			}
		}
		
		// This does nothing until audioService is bound. onServiceConnected calls it again once
		// the connection exists.
		updateProgressUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist tmpPlaylist = Podcast33431_PlaylistManager.getLoadedPlaylist();
			if (tmpPlaylist != null) {
				playlist = tmpPlaylist;
			}
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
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

		AudioCacheService.requestSave(this,audioCacheService);

		if (audioServiceConnected){
			unbindService(audioServiceConnection);
			
			audioServiceConnected = false;
			audioServiceBindRequested = false;
			audioService = null;
		}
		
		if (audioCacheConnected){
			unbindService(audioCacheServiceConnection);

			audioCacheConnected = false;
			audioCacheBindRequested = false;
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
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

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
	 * Held so that updateMenuItems and updateGotoCurrentTrackItem can change visibility outside
	 * the menu callbacks. They are null until onCreateOptionsMenu runs.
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
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isPlaylist && currTrackIndex != -1 && currTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem ai = playlist.getItem(trackIndex);
			boolean show = ai != null && ai.isRemote() && !audioCacheService.hasEntry(uri);
			
			if (downloadItem != null) {
				downloadItem.setVisible(show && canDownload(uri));
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(show && isQueuedOrDownloading(uri));				
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasEntry(getCurrentUri()));				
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
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.preferences:{
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			}
			case R.id.stop:{
				// Stop is sent only when the service holds this playlist. The STOP action goes to
				// the service through startService, so no binding is needed.
				if (isServicePlayingPlaylist()) {
					Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(svcIntent);
				}
				return true;
			}
            case R.id.rewind:{
                // Resets the stored progress of the playlist's current item, which may differ from
                // the shown track. The seek bar is reset only when the shown track is the one
                // loaded in the service.
                if (isServicePlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai!=null){
                            audioCacheService.setProgress2(ai.uri,0);
                        }
                    }
                    if (getSeekBar()!=null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
			case R.id.goto_current_track:{
				if (playlist != null) {
					int currTrackIndex = playlist.getCurrentIndex();
					if (currTrackIndex != -1) {
						showTrack(currTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.download:{
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUri(), false);
				} else {
					Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
					svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
					startService(svcIntent);
				}
				return true;
			}
			case R.id.cancel_download:{
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case R.id.delete:{
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
					startService(svcIntent);
				}
				return true;
			}
			case R.id.share:{
				// Builds text of the form "title (artist, album, date) uri". For example, title
				// "Ep 5", artist "A", no album and a parseable date give "Ep 5 (A, <abbreviated
				// date>) <uri>". A date that fails to parse is left out; if it was the only
				// detail, the result holds " ()". Without a playlist the activity title is used,
				// and if the item is missing the text is empty.
				String shareText = "";
				shareText = getTitle().toString();
				
				if (playlist != null) {
					shareText = "";
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						shareText = ai.title;
						
						String artistText = ai.artist;
						String albumText = ai.album;
						String dateText = ai.date;
						
						boolean haveArtist = (artistText != null && artistText.length() > 0);
						boolean haveAlbum = (albumText != null && albumText.length() > 0);
						boolean haveDate = (dateText != null && dateText.length() > 0);
						
						if (haveArtist || haveAlbum || haveDate) {
							shareText += " (";
							if (haveArtist) {
								shareText += artistText;
								if (haveAlbum) {
									shareText += ", ";
									shareText += albumText;
								}
								if (haveDate) {
									Date podcast_date = DateParser.parse(dateText);
									if (podcast_date != null) {
										shareText += ", ";
										shareText += DateUtils.formatDateTime(this, podcast_date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE); 
									}
								}
							} else if (haveAlbum) {
								shareText += albumText;
								if (haveDate) {
									Date podcast_date = DateParser.parse(dateText);
									if (podcast_date != null) {
										shareText += ", ";
										shareText += DateUtils.formatDateTime(this, podcast_date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE); 
									}
								}
							} else if (haveDate) {
								Date podcast_date = DateParser.parse(dateText);
								if (podcast_date != null) {
									shareText += DateUtils.formatDateTime(this, podcast_date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE); 
								}
							}
							shareText += ")";
						} 
						
						shareText += " ";
						shareText += ai.uri;
					}
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The composed text is wrapped in the listening_to string before it is handed to
				// the chooser of ACTION_SEND handlers.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);
				
				return true;
			}
			default:{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * Adds the item only if no item with that id is present yet, so each id appears at most once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleStringResource) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleStringResource);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) return;
		
		AudioItem ai = playlist.getItem(trackIndex);

		// Remote episode that is not in the cache yet
		if (ai != null && ai.isRemote() && !audioCacheService.hasEntry(getCurrentUri())) {
			
			// Download-and-play (11) and download (12) need downloads enabled and a cache state
			// that allows a new download.
			if (downloadsEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			// Offer streaming unless the episode is already streaming, downloading or playing
			String uri = getCurrentUri();
			CacheState cacheItemState;
			boolean canStream = audioCacheService != null
					&& (cacheItemState = audioCacheService.getStatus(uri)) != CacheState.STREAMING
					&& cacheItemState != CacheState.DOWNLOADING
					&& cacheItemState != CacheState.DOWNLOADED
					&& cacheItemState != CacheState.PLAYING
					&& cacheItemState != CacheState.PAUSED;
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// isPlayingCurrentTrack has already confirmed that audioService is not null before
			// isPlaying is called.
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// Local, asset or already cached episode: it can be played straight away, so only
			// play, pause and stop are considered.
			if (audioService != null) {
				// Play the episode if it isn't already playing
				boolean show = true;
				
				if (show && isPlayingCurrentTrack() && audioService.isPlaying()) {
					show = false;
				}
				
				if (show) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				
				// If we're playing it then pause it.
				show = false;
				
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					show = true;
				}
				
				if (show) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				// Stop is offered while the episode is playing or paused
				show = false;
				
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					show = true;
				}
				
				if (show) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// If the player is not running then give the option to play it.
				boolean show = true;
				
				// This branch runs only when audioService is null, so isPlayingCurrentTrack is
				// false and play is always added.
				if (show && isPlayingCurrentTrack() && audioService.isPlaying()) {
					show = false;
				}
				
				if (show) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
		}

		// Rewind is offered only when the bar is past zero. seekBar is null after onStop until it
		// is looked up again.
		if (seekBar!=null && seekBar.getProgress()>0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.hasEntry(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(trackIndex);
				if (ai != null) {
					// Each PendingIntent gets a new request code from RequestCodes, so it is kept
					// apart from earlier ones for the same target. The cache service uses it to
					// start playback when the download completes.
					int requestCode = RequestCodes.next();
					PendingIntent intent = Podcast33431.createPlayPendingIntent(this, playlist, trackIndex, ai.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentUri(), false, true, intent);
					} else {
						Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
						svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
						svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", intent);
						startService(svcIntent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast33431");
				}
			}
			break;
		case 12:
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentUri(), false);
			} else {
				Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
				svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
				startService(svcIntent);
			}
			break;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case 14:
			// Forces streaming whatever the preferred mode is; 15 below follows playbackMode.
			playEpisode(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast33431");
			break;
		case 15:
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast33431");
			break;
		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;
		case 17:
			if (isServicePlayingPlaylist()) {
				Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(svcIntent);
			}
			break;
		case 18:
			if (isServicePlayingPlaylist()) {
				// Same rewind steps as the options menu: move the service to 0, clear the stored
				// progress of the playlist's current item, and reset the bar only when this track
				// is the one loaded in the service.
				this.audioService.seekTo(0);
                if (audioCacheService!=null && playlist!=null){
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai!=null){
                            audioCacheService.setProgress2(ai.uri,0);
                        }
                }
				if (getSeekBar()!=null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
				startService(svcIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Attached to the pause button and, while playing, to the whole buttons area by
	 * updatePlayPauseButtons.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Attached to the play button and, while not playing, to the buttons area. Each play is also
	 * recorded as an analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast33431");
		}
	}

	private SeekBar seekBar;
	/**
	 * Looks the view up again after onStop has cleared the cached reference.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) { 
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;

    
	/**
	 * True when the service holds this playlist, whatever its playback state and whichever track
	 * it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares against the playlist's own current index, not the service's track index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Unlike isCurrentTrack, this uses the service's currentTrackIndex, so it is true only when
	 * the service holds this playlist and is on the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * A download is allowed unless the episode is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
	 * States such as NONE, CANCELLED, ERROR or PAUSED allow it. Returns false when the cache
	 * service is not bound.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState cacheItemState = audioCacheService.getStatus(uri);
		return (cacheItemState != CacheState.QUEUED && cacheItemState != CacheState.DOWNLOADING && cacheItemState != CacheState.DOWNLOADED && cacheItemState != CacheState.PLAYING);
	}
	
	/**
	 * Only DOWNLOADING counts; a QUEUED episode returns false here but true in
	 * isQueuedOrDownloading.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState cacheItemState = audioCacheService.getStatus(uri);
		return (cacheItemState == CacheState.DOWNLOADING);
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState cacheItemState = audioCacheService.getStatus(uri);
		return (cacheItemState == CacheState.QUEUED || cacheItemState == CacheState.DOWNLOADING);
	}
	
	/**
	 * Ignored unless the service is on the shown track. The cache status is set to PAUSED before
	 * the PAUSE action is sent, so the status label already matches when the state broadcast
	 * arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			
			if (audioCacheService!=null) {
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}
			
			Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(svcIntent);
		}
	}
	
	/**
	 * The bar's progress is in milliseconds and is passed as SEEK_TO, so playback starts where the
	 * bar is. It is 0 when the bar is missing.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * While the service plays, this posts itself again every 1000 ms; after a pause or stop it
	 * runs once and stops. It also stops once seekBar is null. The bar moves only when the service
	 * is on this playlist and track, and positions of 0 or less show as 0:00.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean show = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				
				if (show && audioService.currentTrackIndex == trackIndex) {
					int pos = audioService.getCurrentPosition();
					if (pos > 0){
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				if (audioService.isPlaying()){
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * First gives this playlist to the service and turns autoplay on. Local or asset items play at
	 * once. Live streams and items that are not remote do nothing. Remote cached items play from
	 * the cache. Remote uncached items stream when streamType is STREAM; otherwise they are
	 * downloaded if canDownload allows and storage is available. Every play path first stores the
	 * seek position in the cache.
	 */
	private void playEpisode(PlayerType streamType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
        		audioService.playerType = 2;
        		audioService.setAutoPlay(true);
			}

			AudioItem ai = playlist.getItem(trackIndex);
			if (ai == null){
				return;
			} else{
				if (ai.isLocal() || ai.isAsset()){
					// it is a local file, no download is needed
					Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
					svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);

					int seekTo = getSeekPosition();

					svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(ai.uri, seekTo);
					}
					// Shows PLAYING at once instead of waiting for the service's state broadcast.
					showCacheStatus(CacheState.PLAYING);
					
					startAndBindService(svcIntent);
				} else {
					if (ai.isLiveStream() || !ai.isRemote()) {
	                    // cannot start tracks without valid source
	                } else {
	                    // it is at least possible to download. check if it is already downloaded
	                	if (audioCacheService != null) {
		                    if (audioCacheService.hasEntry(ai.uri)){
		                        Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		                        svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
		        				svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);

		        				int seekTo = getSeekPosition();

		        				svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
		        				audioCacheService.setProgress2(ai.uri, seekTo);
	                            // Keeps showing STREAMING if the service is already streaming this
	                            // same episode, and shows PLAYING otherwise.
	                            if (audioService!=null && isCurrentEpisode(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
	                            	showCacheStatus(CacheState.STREAMING);
	                            } else {
	                            	showCacheStatus(CacheState.PLAYING);
	                            }
		        				
		        				startAndBindService(svcIntent);
		                    }
	                        else {
	                            if (streamType==PlayerType.STREAM) {
		                            Intent svcIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		                            svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
		            				svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);

		            				int seekTo = getSeekPosition();

		            				svcIntent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
		            				audioCacheService.setProgress2(ai.uri, seekTo);
		                            
		                            // If the service is already playing this episode's cached
		                            // file, the label stays PLAYING instead of STREAMING.
		                            if (audioService!=null && isCurrentEpisode(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
		                            	showCacheStatus(CacheState.PLAYING);
		                            } else {
		                            	showCacheStatus(CacheState.STREAMING);
		                            }

		        					startAndBindService(svcIntent);
	        					} else {
									if (!canDownload(ai.uri)) {
										// it is not possible to download
		                            } else{
			                            String uri = ai.uri;
			            				if (uri != null && uri.length() > 0) {
			            					if (CacheSettings.isStorageAvailable()) {
			    								// The seek position is stored before the download
			    								// starts. A false return from downloadFile means the
			    								// download did not start and the user is told with a
			    								// toast.
			    								audioCacheService.setProgress2(ai.uri, getSeekPosition());
			            						if (!audioCacheService.downloadFile(uri, true)) {
			            							Toast.makeText(Podcast33431_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			            						}
			            					} else {
			            						Toast.makeText(Podcast33431_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			            					}
			            				}
		                            }
	        					}                                
	                        }
	                	} else {
	                		// Remote episodes need the cache service for every path, so without it
	                		// only an error toast is shown.
	                		Toast.makeText(Podcast33431_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	                	}
	                }
				}
			}
		}
	}
	
	/**
	 * audioCacheConnected is set in the connection callback; audioCacheBindRequested is set when
	 * binding starts. Both are cleared in onStop.
	 */
	private boolean audioCacheConnected;
	private boolean audioCacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Returns the uri of the shown item, or an empty string when there is no playlist or no item.
	 * isCurrentEpisode and the receivers reject empty uris, so such an empty result never matches
	 * a broadcast.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem ai = playlist.getItem(trackIndex);
			if (ai != null) {
				return ai.uri;
			}
		}
		return "";
	}
	
	private boolean isCurrentEpisode(String uri) {
		return (uri != null && uri.length()>0 && uri.equals(getCurrentUri()));
	}
	
	private TextView statusText;
	/**
	 * Toggled by timeBlinker; it decides whether the next tick shows or hides the current time.
	 */
	private boolean timeTextVisible;
	
	/**
	 * STOPPED and READY clear the text. Every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void showCacheStatus(CacheState cacheItemState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			if (cacheItemState == CacheState.STOPPED || cacheItemState == CacheState.READY) {
				statusText.setText("");
				return;
			}

			statusText.setText(cacheItemState.getLabel(this));
		}
	}

	/**
	 * Reports NONE while the cache service is not bound, so the caller's comparison falls back to
	 * a neutral state.
	 */
	private CacheState getCacheState(String uri) {
		if (audioCacheService !=null) {
			return audioCacheService.getStatus(uri);
		}
		return CacheState.NONE;
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText((message));
		}
	}
	
	private ProgressBar downloadProgress;

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * An index with no item is ignored and the previous track stays shown. The date is shown
	 * relative to now, to the minute, or as its raw text if it does not parse. The position line
	 * is 1-based, so index 2 of 10 reads "3 of 10". Afterwards it refreshes the cache status,
	 * progress, menus and playback state.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			
			AudioItem ai = playlist.getItem(index);
			if (ai == null) return;
			
			trackIndex = index;
			
			String title = ai.title;
			String description = ai.description;
			String dateText="";
			if (ai.date != null && ai.date.length() > 0) {
				Date podcast_date = DateParser.parse(ai.date);
				Date now = new Date();
				
				if (podcast_date != null) {
					dateText = DateUtils.getRelativeTimeSpanString(podcast_date.getTime(), 
							now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					dateText = ai.date;
				}
			}
			
			TextView titleTV = (TextView) findViewById(R.id.title_text);
			if (titleTV != null){
				titleTV.setText(title);
			}

			TextView trackText = (TextView) findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {

				String trackText_text = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
				
				if (trackText != null) {
					trackText.setText(trackText_text);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}
			
			TextView date = (TextView) findViewById(R.id.date_text);
			if (dateText != null && dateText.length()>0) {
				if (date != null) {
					date.setText(dateText);
					date.setVisibility(View.VISIBLE);
				}
			} else {
				if (date != null) {
					date.setVisibility(View.GONE);
				}
			}
			
			TextView descriptionTV = (TextView) findViewById(R.id.description_text);
			if (descriptionTV != null){
				if (description != null){
					descriptionTV.setText(description);
				} else{
					descriptionTV.setText(getString(R.string.no_description));
				}
			}

			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistTV = (TextView) findViewById(R.id.artist_text);
			String artistStr = ai.artist != null ? ai.artist : "";
			if (artistStr.length()>0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTV != null) {
					artistTV.setText(artistStr);
					artistTV.setVisibility(View.VISIBLE);
				}
			} else{
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistTV != null) {
					artistTV.setVisibility(View.GONE);
				}
			}

			updateCacheStatus(ai.uri);
			// The download progress bar stays visible only while this episode is downloading.
			if (getCacheState(ai.uri) != CacheState.DOWNLOADING) {
				hideDownloadProgress();
			}
			updateProgressFromCache(ai.uri);
			
			// duration is in seconds and the bar works in milliseconds, so 1800 seconds becomes a
			// maximum of 1,800,000. With no duration the bar keeps its previous maximum.
			if (ai.duration > 0){
				setTotalTime(TimeFormatter.formatSeconds(ai.duration));
				if (getSeekBar() != null) {
					seekBar.setMax(ai.duration*1000);
				}
			}

			updateGotoCurrentTrackItem();
			
			updateMenuItems();

			refreshPlaybackState();
			
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast (" + ActivityIntents.getAppName(this, appId) + ")", "Show Track", title);
		}
	}

	/**
	 * The menu is invalidated only when the visibility actually changes, which avoids rebuilding
	 * it on every state broadcast.
	 */
	private void updateGotoCurrentTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean cur = gotoCurrentTrackItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack());
			if (cur != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}		
	}

	/**
	 * Applies the visibility rules directly to the cached menu items and invalidates the menu once
	 * if any of them changed. After that, onPrepareOptionsMenu runs and sets the final visibility
	 * with its own rules, which also check downloadsEnabled and treat QUEUED as cancellable.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem ai = playlist.getItem(trackIndex);
			boolean show = ai != null && ai.isRemote() && !audioCacheService.hasEntry(uri);
			
			if (downloadItem != null) {
				boolean cur = downloadItem.isVisible();
				boolean newVisible = show && canDownload(uri);
				if (cur != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean cur = cancelDownloadItem.isVisible();
				boolean newVisible = show && isDownloading(uri);
				if (cur != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean cur = deleteItem.isVisible();
				boolean newVisible = audioCacheService.hasEntry(getCurrentUri());
				if (cur != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			
		} else {

			if (downloadItem != null) {
				boolean cur = downloadItem.isVisible();
				if (cur) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean cur = cancelDownloadItem.isVisible();
				if (cur) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean cur = deleteItem.isVisible();
				if (cur) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * The cache state takes precedence and fallback is used only for NONE or when the service is
	 * not bound. For example, while the service plays a cached episode the cache may report
	 * DOWNLOADED, and that label is shown instead of PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState fallback){
		CacheState cacheState = CacheState.NONE;

		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(uri);
		}
		
		if (cacheState == CacheState.NONE) {
			return fallback;
		} else {
			return cacheState;
		}
	}
	
	/**
	 * Uses the service's state as it is, whichever track the service holds. Playing refreshes the
	 * progress and stops the blinking, Paused makes the current time blink, Stopped resets the
	 * bar, and Preparing shows "buffering" only for a remote episode with no cache entry.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			// Determine state from the service
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateProgressUi();
				stopTimeBlink();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startTimeBlink();
				showCacheStatus(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopTimeBlink();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null && ai.isRemote() && (audioCacheService == null || !audioCacheService.hasEntry(ai.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}		
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(uri));
		}
	}
	
	/**
	 * Only positive stored progress is applied; zero leaves the bar where it is.
	 */
	private void updateProgressFromCache(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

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
	 * Always looks the seek bar up again. When the service is prepared and on this track, the
	 * bar's maximum comes from the service duration in milliseconds and the updater is scheduled
	 * while playing. Otherwise the bar shows the progress stored in the cache.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			
			boolean show = 
				(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.currentTrackIndex == trackIndex);
			
			if (audioService.isPrepared() && show) {
				// Determine position from the service
				seekBar.setMax(audioService.getDuration());

				int pos = audioService.getCurrentPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int total = audioService.getDuration();
				if (total>0){
					setTotalTime(TimeFormatter.formatMillis(total));
				} else {
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying()){
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {

				// Show the cached position if there is one
				AudioItem ai = null;
				if (playlist != null) {
					ai = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && ai != null) {
					int progress = audioCacheService.getProgress(ai.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}					
				} else {
					seekBar.setProgress(0);
				}
			}
			
			// User drags move the service only when it is on this track, but the position is
			// always stored in the cache. A later play then starts there through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener(){
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
							if (fromUser && audioService != null){
								boolean show = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
										(audioService.currentTrackIndex == trackIndex);
								
								if (show) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.formatMillis(progress));
								if (audioCacheService != null) {
									audioCacheService.setProgress2(getCurrentUri(), progress);
								}
							}
						}
						@Override
						public final void onStartTrackingTouch(SeekBar seekBar){
						}
						@Override
						public final void onStopTrackingTouch(SeekBar seekBar){
						}
					});
			
			// The pause button is shown only when the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && show);
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. The whole buttons area gets the matching
	 * listener, so tapping anywhere in it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}

		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}			
	}

	private TextView totalTimeText, currentTimeText;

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
	 * startService delivers the action. When the service is not bound yet, the bind callback calls
	 * updateProgressUi; otherwise it is called here at once.
	 */
	private void startAndBindService(Intent svcIntent) {
		startService(svcIntent);
		if (!audioServiceConnected) {
			audioServiceBindRequested = true;
			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateProgressUi();
	}
	
	/**
	 * Created once and reused, so updatePlayPauseButtons can swap them without allocating new
	 * listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Each action is acted on only when its uri matches the shown episode, except LOADED, which is
	 * matched on the two cache file names.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast33431_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
	        		showCacheStatus(CacheState.DOWNLOADED);
	        		if (audioCacheService != null && playlist != null) {
	                    // If this track is playing when its download completes, the current
	                    // position is stored together with DOWNLOADED so that later playback of
	                    // the cached file resumes there. A position of -1 stores only the status.
	                    if (isPlayingCurrentTrack()){
	                        int cpos = audioService.getCurrentPosition();
	                        if (cpos != -1) {
	                            audioCacheService.setProgressAndStatus(fromUri, cpos, CacheState.DOWNLOADED);
	                        }
	                        else{
	                            audioCacheService.setStatus(fromUri,CacheState.DOWNLOADED);
	                        }
	                    }
	                    else {
	                        audioCacheService.setStatus(fromUri,CacheState.DOWNLOADED);
	                    }
	        		}

				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4500 ms, then the status is rebuilt from the
					// player state or, failing that, from the cache.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast33431_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
		        		showCacheStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					String statusStr = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATUS");
					if (statusStr != null) {
						// The STATUS extra must be the name of a CacheState constant; valueOf
						// throws for any other string.
						CacheState cacheState = CacheState.valueOf(statusStr);
						showCacheStatus(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	private boolean audioServiceConnected;
	private boolean audioServiceBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
    
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference may yield null; in that case the connection is ignored and
            // audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            
    		audioServiceConnected = true;

            updateProgressUi();

    		if (playlist!=null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			
    			// If the service holds the same playlist, its instance is adopted so both sides
    			// share one current index. A different playlist is replaced only when it is not
    			// preparing, playing or paused, and an empty service always receives ours.
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				if (playlist.isSamePlaylist(servicePlaylist)) {
    					playlist = servicePlaylist;
    				} else {
    					if (!(servicePlaylist.state == PlaybackState.Preparing ||
    						servicePlaylist.state == PlaybackState.Playing ||
    						servicePlaylist.state == PlaybackState.Paused)) {
	    		    		audioService.setPlaylist(playlist);
	    		    		audioService.playerType = 2;
    					}
    				}
    			} else {
		    		audioService.setPlaylist(playlist);
		    		audioService.playerType = 2;
    			}
    			
    			supportInvalidateOptionsMenu();
    			
                // Reopening on a paused episode starts the time blinking again, as the Paused
                // state broadcast would.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused){
                	AudioItem ai = playlist.getCurrentItem();
                	if (ai!=null && ai.isSameAs(audioService.getCurrentItem())) {
	                	startTimeBlink();
                	}
                }
    		} else {
    			// if the playlist isn't loaded, look if the service has been started
    			// and is playing a playlist
    			Playlist servicePlaylist = audioService.getPlaylist();
	            // With no playlist loaded here, the service's playlist is adopted only when the
	            // player type is 2 and the playlist names this activity by class name or contains
	            // its activity name. Its current track is then shown.
	            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2){
	            	String classname = Podcast33431_Episode.this.getClass().getName();
	            	if (classname.equals(servicePlaylist.activityClassName)||classname.contains(servicePlaylist.activityName)){
	            		playlist = servicePlaylist;
	            		showTrack(playlist.getCurrentIndex());
	            	}
	            }
    		}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
    		audioServiceConnected = false;
        	audioService = null;
        }
    };	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();			
    		audioCacheConnected = true;			
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast33431_cache.dat");
				
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
	
					if (ai != null) {
						updateCacheStatus(ai.uri);	                	

						boolean show = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						
						if (!show) {
							// if the item is not playing, show the progress from the cache service
							updateProgressFromCache(ai.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
    		audioCacheConnected = false;

    		audioCacheService = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Applied only for player type 2 when the shown track is the playlist's current one
			// and the broadcast item is that item. Any other state change resets the buttons to
			// play and shows the stored progress. The STATE extra must be a PlaybackState name for
			// valueOf.
			if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
				AudioItem ai = intent.getParcelableExtra("com.mivorio.dev711371.app835458.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && ai != null && playlist.getCurrentIndex() == trackIndex && ai.isSameAs(playlist.getCurrentItem())) {
		            PlaybackState state = PlaybackState.valueOf(stateStr);

					updatePlayPauseButtons(state == PlaybackState.Playing);
					
					if (state == PlaybackState.Playing) {
						updateProgressUi();
						stopTimeBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startTimeBlink();
						showCacheStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem ai2 = playlist.getItem(trackIndex);
							if (ai2 != null && ai2.isRemote() && (audioCacheService == null || !audioCacheService.hasEntry(ai2.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

	            	if (PlaybackState.valueOf(stateStr)==PlaybackState.Playing) {
	            		updateGotoCurrentTrackItem();
	            	}
	            	
				} else {
					updateProgressFromCache(getCurrentUri());
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			} else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
				String fileStr = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
				// Besides moving the bar, the position is stored in the cache so it survives
				// leaving this screen.
				if (fileStr!=null && isCurrentEpisode(fileStr)){
					int pos = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null){
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress2(fileStr, pos);
					}
				}
			} else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)){
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", -1);
				// Follows the service to its new track, but only when the service holds this
				// playlist.
				if (newTrackIndex != trackIndex && isServicePlayingPlaylist()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Progress arrives as byte counts in longs, while ProgressBar takes ints, so both values go
	 * through toProgressUnits first. The bar hides itself once progress reaches the total. If the
	 * total is unknown (0), only the byte count text is shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
					return;
				}

				long progress = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.TOTAL_BYTES", 0);
				if (total > 0) {
					setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
					int progressUnits = TimeFormatter.toProgressUnits(progress);
					int totalUnits = TimeFormatter.toProgressUnits(total);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(totalUnits);
						downloadProgress.setProgress(progressUnits);
						downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
					}
				} else {
					setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				
        		updateMenuItems();
			} else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				// A cancelled download clears the progress bar and puts the cancelled label in the
				// status line.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	        		showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
		        		showCacheStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	// Toggles the current time text while the timer runs
	private final BlinkTimer timeBlinker = new BlinkTimer(
		new Runnable(){
			@Override
			public final void run() {
				// Does nothing until currentTimeText has been looked up by setCurrentTime.
				if (currentTimeText != null) {
					if (timeTextVisible) {
						currentTimeText.setVisibility(View.VISIBLE);
					} else {
						currentTimeText.setVisibility(View.INVISIBLE);
					}
					timeTextVisible = !timeTextVisible;
				}
			}
		});
    
	private void startTimeBlink(){
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}
	
	/**
	 * The text is forced visible so it is not left hidden in the middle of a blink. The blinker is
	 * stopped only once currentTimeText exists.
	 */
	private void stopTimeBlink(){
		if (timeBlinker != null && currentTimeText != null){
			timeBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
}
