/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching. In
 * onStart the screen binds to an audio playback service and an audio cache service and registers
 * three local broadcast receivers; onStop releases all of them, so the service fields are non-null
 * only between a connection callback and the next stop. showTrack fills the views for a playlist
 * index and is reached from the launch intent, saved state, menu choices and track-change
 * broadcasts. Playback and cache requests go out as service calls or service intents, and the
 * receivers feed state, position, download progress and cache status back into the seek bar,
 * status text, play/pause buttons and menu items.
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

public class Podcast33428_Episode extends MivorioActivity {

	//region Fields
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Gates the download-related options-menu items and the Download and Download-and-play context
	 * entries; when false, onPrepareOptionsMenu hides Download, Cancel and Delete together.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Stays -1 until onCreate looks it up through ActivityIntents; it is only used to fetch the
	 * app name for the analytics event sent from showTrack.
	 */
	int trackingId = -1;
	/**
	 * Playlist index of the episode on screen, or -1 when none is shown. It is compared with the
	 * service's currentTrackIndex to tell whether the service is playing this episode, and it is
	 * saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes
	 * that item.
	 */
	private boolean showShare = true;

	/**
	 * STREAM only until onStart replaces it with the stored default play mode; the play button and
	 * the context Play entry pass it to playEpisode, where it picks between streaming and
	 * downloading a remote episode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Taken from Podcast33428_PlaylistManager, or replaced by the service's own instance when both
	 * hold the same playlist, so the current index read here is the one the service updates.
	 */
	private Playlist playlist;

	/**
	 * Set as soon as a bind to the playback service is issued and cleared in onStop, so onStart
	 * does not issue a second bind while the first connection is still pending.
	 */
	private boolean bindRequested;
	/**
	 * Main-thread handler used for the delayed status refresh that follows a deletion from the
	 * cache.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Tint for the control icons and texts; this default stays in place until applyToolbarColor
	 * derives a theme color or receives one.
	 */
	private int accentColor = 0xDFFFFFFF;
	//endregion

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static ParentChecker, with the key "material", whether the parent screen
		// can be reached.
		return parentChecker.isReachable(this, "material");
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast33428_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers and before
		// onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast33428_activity_title);

		// The control strip is a ViewStub filled with the episode_controls layout;
		// setInflatedId(-1) is View.NO_ID, so the inflated root keeps the id from its own layout,
		// and the stub is hidden if inflation yields no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Button references are looked up only when still null, here and in
		// updatePlayButtonVisibility; each found view gets its click listener and is registered so
		// a long press opens the menu built in onCreateContextMenu.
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

		// Looked up only once per instance.
		if (trackingId == -1) {
			trackingId = ActivityIntents.getActivityId(this, "com.mivorio.dev711371.app835458.Podcast33428");
		}

		Intent intent;
		// After recreation the saved index is restored. showTrack can run here only when a
		// playlist is already present; otherwise onStart fetches the playlist and shows the
		// restored index, because it prefers trackIndex over the intent extra.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Runs only when a playlist is already set and no track is chosen; it then refetches the
		// current playlist and shows the TRACK_INDEX extra. showTrack ignores any index for which
		// the playlist returns no item.
		if (playlist != null && trackIndex == -1) {
			intent = getIntent();
			if (intent != null) {
				// Get song to play, if requested
				int songIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Get the current playlist
				playlist = Podcast33428_PlaylistManager.getCurrentPlaylist();

				showTrack(songIndex);
			}
		}

		// onDelayedAdLoad repeats this same call into the same container.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The -1 argument tells applyToolbarColor to derive the tint from the toolbar theme rather
		// than use a given color.
		applyToolbarColor(-1);
	}

	/**
	 * Picks the tint and applies it to both control icons and five text views. For -1 it uses the
	 * contrast color of the theme's toolbar color, and keeps the previous accentColor when the
	 * theme attribute is missing (id 0). Because opaque white 0xFFFFFFFF is also the int -1,
	 * passing white takes the theme branch. SRC_IN keeps each icon's alpha shape and replaces its
	 * color.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeResId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.accentColor = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, toolbarThemeResId));
			}
		} else {
			this.accentColor = accentColor;
		}

		ImageView iv;

		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(this.accentColor);

		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) tv.setTextColor(this.accentColor);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(this.accentColor);

		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) tv.setTextColor(this.accentColor);

		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) tv.setTextColor(this.accentColor);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// A primaryColor of -1 means no swatch, so the control and header backgrounds change only
		// for a real color, while the text tint is always reapplied; a textColor of -1 falls back
		// to the theme-derived tint.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}

			ll = (LinearLayout) findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is fetched only when missing, so a playlist adopted from the service in
		// onServiceConnected survives a stop and start.
		if (playlist == null) {
			playlist = Podcast33428_PlaylistManager.getCurrentPlaylist();
		}

		// Prefers the index already held in trackIndex (restored or previously shown) over the
		// launch intent's extra; an extra of -1 is skipped.
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					// Get song to play, if requested
					int songIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (songIndex != -1) {
						showTrack(songIndex);
					}
				}
			}
		}

		// Read on every start, so a change made on the preferences screen applies when the user
		// comes back.
		playerType = PodcastPreferences.readDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the playback service if it is not running; the result arrives
		// in audioConnection, which sets serviceBound.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started before it is bound, so it keeps running after onStop
		// unbinds. BIND_NOT_FOREGROUND keeps this binding from raising the service to foreground
		// scheduling priority. When the service is already bound, the two file calls that
		// cacheConnection makes on connect are repeated here.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
		} else {
			if (cacheBound && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast33428_cache.dat");
			}
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start registers exactly one instance of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app835458.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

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
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Does nothing until the playback service is bound; onServiceConnected calls it again at
		// that point.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replacing the stored intent makes later getIntent() reads, such as the one in
			// onStart, see the new extras.
			setIntent(intent);

			// Keeps the current playlist when the manager has none.
			Playlist newPlaylist = Podcast33428_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int songIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// An extra of -1 leaves the shown episode unchanged.
			if (songIndex != -1) {
				showTrack(songIndex);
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

		// Saving must come before the lines below, which null audioCacheService.
		AudioCacheService.requestSave(this, audioCacheService);

		// Both flags are reset so that the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Nulling each receiver lets onStart create and register a fresh one.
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

		// statusView and seekBar are cleared so they are looked up again after restart; the other
		// cached view references are kept.
		statusView = null;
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

		// Save current track index
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The MenuItem references are kept so updateMenuItemVisibility and updateDownloadMenuItems
		// can toggle them outside the menu callbacks.
		goToCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				// Shown only when the service holds this playlist, the playlist has a current
				// index, and that index is not the shown episode. Example: the service is on index
				// 3 while index 5 is shown, so the item is visible; with index 3 shown it is
				// hidden.
				boolean makeVisible = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(makeVisible && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				goToCurrentItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			// An episode counts as downloadable when it is remote and has no cache entry. Download
			// also needs a cache state outside QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; Cancel
			// needs QUEUED or DOWNLOADING; Delete depends only on a cache entry existing.
			String fileUri = getCurrentUri();

			AudioItem currentTrackItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (currentTrackItem != null && currentTrackItem.isRemote() && !audioCacheService.hasEntry(fileUri));

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(fileUri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasEntry(getCurrentUri()));
			}
		} else {
			// With downloads disabled, or without the cache service or a playlist, all three
			// download items are hidden.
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
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null) {
					// Moves the display to the episode the playlist marks as current; a toast
					// explains when there is none or no playlist.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;
			}

			case R.id.preferences: {
				Intent intent;
				intent = new Intent(Podcast33428_Episode.this, PodcastPreferences.class);

				startActivity(intent);

				return true;
			}

			case R.id.share: {
				String shareSubject = "";

				// The activity title is shared when there is no playlist.
				CharSequence tempCs = getTitle();
				String shareText = tempCs.toString();

				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null) {
						String title = shareItem.title;
						shareSubject = title;

						String artist = shareItem.artist;
						String album = shareItem.album;
						String date = shareItem.date;

						boolean showArtist = (artist != null && artist.length() > 0);
						boolean showAlbum = (album != null && album.length() > 0);
						boolean showDate = (date != null && date.length() > 0);

						// Builds "title (artist, album, date) uri", dropping absent parts.
						// Example: title "Ep 5", no artist, album "Show" and a parsable date give
						// "Ep 5 (Show, <formatted date>) <uri>". A date is added only when
						// DateParser returns a value.
						if (showArtist || showAlbum || showDate) {
							shareSubject += " (";

							if (showArtist) {
								shareSubject += artist;
								if (showAlbum) {
									shareSubject += ", " + album;
								}

								if (showDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										shareSubject += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (showAlbum) {
								shareSubject += album;

								if (showDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										shareSubject += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (showDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									shareSubject += DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							shareSubject += ")";
						}

						shareSubject += " ";
						shareSubject += shareItem.uri;
					}

					// With a playlist but no item at trackIndex, shareSubject is still empty, so
					// the shared text is built from an empty string.
					shareText = shareSubject;
				}

				// Now whack together some intents and launch the share dialog
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The built text is inserted into the listening_to string before sending.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareText));
				startActivity(sharingIntent);

				return true;
			}

			case R.id.rewind: {
				// Acts only when the service holds this playlist. It seeks the service's current
				// track to 0 and clears the saved progress of the playlist's current item, which
				// may not be the shown episode; the seek bar is reset only when the shown episode
				// is the one playing.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrackItem = playlist.getCurrentItem();
						if (currentTrackItem != null) {
							audioCacheService.setProgress2(currentTrackItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isThisTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

			case R.id.stop: {
				if (isPlaylistActive()) {
					// Stopping goes through a STOP intent to the service.
					Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			case R.id.download: {
				// Uses the bound service directly; otherwise a DOWNLOAD intent starts the cache
				// service with the episode URI and no autoplay.
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			}

			case R.id.cancel_download: {
				// Cancelling is only possible while the cache service is bound; there is no intent
				// fallback.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}

				return true;
			}

			case R.id.delete: {
				// Uses the bound service directly; otherwise a DELETE intent carries the URI.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds an item (group 0, order 0) only when no item with that id exists, so repeated calls
	 * never produce duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, resourceId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is built for the play and pause buttons and the buttons strip registered in
		// onCreate.
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, the menu shows only its header.
		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem currentTrackItem = playlist.getItem(trackIndex);
		// Remote episodes not yet cached get the download, cancel and stream entries; local or
		// already cached episodes take the else branch with plain play controls.
		boolean isDownloadable = (currentTrackItem != null && currentTrackItem.isRemote() && !audioCacheService.hasEntry(getCurrentUri()));

		if (isDownloadable) {
			if (downloadsEnabled && isDownloadable(getCurrentUri())) {
				addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			String uri = getCurrentUri();
			// Stream is offered only when the cache status is not STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED.
			boolean canStream = true;

			if (audioCacheService != null) {
				CacheState state = audioCacheService.getStatus(uri);
				if (state == CacheState.STREAMING ||
						state == CacheState.DOWNLOADING ||
						state == CacheState.DOWNLOADED ||
						state == CacheState.PLAYING ||
						state == CacheState.PAUSED) {
					canStream = false;
				}
			}

			if (canStream) {
				addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
			}

			// isThisTrackActive is checked first, so audioService is only dereferenced when it is
			// non-null.
			if (isThisTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			// Play appears unless the service is already playing this episode; Pause only while it
			// plays this episode; Stop while it plays or is paused on it.
			if (audioService != null) {
				if (!isThisTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isThisTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (!isThisTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			}
		}

		// Rewind appears only when the bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
		}

		// audioCacheService is non-null here because of the early return above.
		if (audioCacheService.hasEntry(getCurrentUri())) {
			addMenuItem(menu, Podcast33428_Episode.CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case Podcast33428_Episode.CONTEXT_MENU_PLAY: {
				// Uses the default play mode read in onStart, so this may stream or start a
				// download.
				playEpisode(playerType);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast33428");

				return true;
			}

			case Podcast33428_Episode.CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem currentTrackItem = playlist.getItem(trackIndex);
					if (currentTrackItem != null) {
						// A fresh request code keeps this PendingIntent distinct from those made
						// for other episodes, because PendingIntents with equal intents and equal
						// request codes are treated as the same one.
						int downloadRequestCode = RequestCodes.next();
						PendingIntent playPendingIntent = Podcast33428.createPlayPendingIntent(Podcast33428_Episode.this, playlist, trackIndex, currentTrackItem.title, downloadRequestCode);

						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUri(), false, true, playPendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
							// The fallback intent carries the same play PendingIntent so the
							// started service can begin playback when the download finishes.
							intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}

						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast33428");
					}
				}

				return true;
			}

			case Podcast33428_Episode.CONTEXT_MENU_STREAM: {
				// Forces streaming regardless of the default play mode.
				playEpisode(PlayerType.STREAM);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast33428");

				return true;
			}

			case Podcast33428_Episode.CONTEXT_MENU_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			}

			case Podcast33428_Episode.CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}

				return true;
			}

			case Podcast33428_Episode.CONTEXT_MENU_PAUSE: {
				// Pausing is sent only when the service is on this episode.
				if (isThisTrackActive()) {
					pausePlayback();
				}

				return true;
			}

			case Podcast33428_Episode.CONTEXT_MENU_STOP: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			case Podcast33428_Episode.CONTEXT_MENU_REWIND: {
				// Same steps as the toolbar rewind item.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrackItem = playlist.getCurrentItem();
						if (currentTrackItem != null) {
							audioCacheService.setProgress2(currentTrackItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isThisTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			}

			case Podcast33428_Episode.CONTEXT_MENU_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Looks the bar up only when the field is null; onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * True when the service holds the same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Compares against the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True only when the service holds this playlist and its currentTrackIndex equals the shown
	 * index.
	 */
	private boolean isThisTrackActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, so NONE
	 * and PAUSED qualify; with no cache service, nothing is downloadable.
	 */
	private boolean isDownloadable(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getStatus(fromUri);
		return (state != CacheState.QUEUED &&
				state != CacheState.DOWNLOADING &&
				state != CacheState.DOWNLOADED &&
				state != CacheState.PLAYING);
	}

	private boolean isDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getStatus(fromUri);
		return state == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getStatus(fromUri);
		return (state == CacheState.QUEUED ||
				state == CacheState.DOWNLOADING);
	}

	/**
	 * Applies the same test as isThisTrackActive. The cache status is marked PAUSED before the
	 * PAUSE intent goes out, so the status stored for the URI already reads paused before the
	 * service broadcasts.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns the bar position in milliseconds, where playback should start, or 0 when there is no
	 * bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * Starts the shown episode through one of four routes, each passing the bar position as
	 * SEEK_TO and storing it as saved progress. Local and asset items play at once; a remote
	 * non-live item plays its cached copy if one exists, otherwise streams when type is STREAM,
	 * otherwise queues a download with autoplay. Without the cache service a remote item only
	 * shows a toast.
	 */
	private void playEpisode(PlayerType type) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to
				// this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.setAutoPlay(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				if (audioItem.isLocal() || audioItem.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);

					// Example: a bar at 90000 starts playback 90 seconds in, and the same value is
					// stored so a later visit shows it.
					int seekTo = getSeekProgress();
					intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(audioItem.uri, seekTo);
					}

					setStatusText(CacheState.PLAYING);

					startAndBindPlayback(intent);

					return;
				}

				if (!audioItem.isLiveStream() && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.hasEntry(audioItem.uri)) {
							Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekProgress();
							intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress2(audioItem.uri, seekTo);

							// A cached copy normally shows PLAYING, but STREAMING is kept when the
							// service is already streaming this same URI.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								setStatusText(CacheState.STREAMING);
							} else {
								setStatusText(CacheState.PLAYING);
							}

							startAndBindPlayback(intent);

							return;
						}

						if (type == PlayerType.STREAM) {
							Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekProgress();
							intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress2(audioItem.uri, seekTo);

							// Shows PLAYING if the service is already playing a cached file for
							// this URI, otherwise STREAMING.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
								setStatusText(CacheState.PLAYING);
							} else {
								setStatusText(CacheState.STREAMING);
							}

							startAndBindPlayback(intent);

							return;
						}

						// Downloads only when the cache state allows it and external storage is
						// available. The seek position is saved first so playback after the
						// download starts from there; a refused download or missing storage shows
						// a toast.
						if (isDownloadable(audioItem.uri)) {
							String fileUrl = audioItem.uri;
							if (fileUrl != null && fileUrl.length() > 0) {
								if (CacheSettings.isStorageAvailable()) {
									audioCacheService.setProgress2(audioItem.uri, getSeekProgress());
									if (!audioCacheService.downloadFile(fileUrl, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}

							return;
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; the URI checks in the
	 * receivers reject empty strings, so "" never matches a broadcast.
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
	 * Null and empty strings never match, even when getCurrentUri also returns "".
	 */
	private boolean isCurrentUri(String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	/**
	 * STOPPED and READY clear the text; any other state shows its label.
	 */
	private void setStatusText(CacheState status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}

		return CacheState.NONE;
	}

	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Looks the progress bar up only when the field is null.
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
	 * Fills every episode view for the given index and then syncs status, progress, menus and
	 * service state. The index is stored only when the playlist has an item there, so an invalid
	 * index changes nothing.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(newTrackIndex);
			if (audioItem != null) {
				this.trackIndex = newTrackIndex;

				String title = audioItem.title;
				String description = audioItem.description;
				String dateString = "";

				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date date = DateParser.parse(audioItem.date);
					Date sysdate = new Date();

					if (date != null) {
						// Shows a relative time at minute resolution; an unparsable date is shown
						// as the raw string.
						dateString = (DateUtils.getRelativeTimeSpanString(date.getTime(), sysdate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
					} else {
						dateString = audioItem.date;
					}
				}

				TextView tv;

				tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}

				tv = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shows 1-based position and count; index 0 in a 12-item playlist passes 1 and
					// 12 to x_of_y.
					String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tv != null) {
						tv.setText(trackInfo);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (tv != null) {
						tv.setText(dateString);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					// A null description shows the no_description string; an empty one is shown
					// as-is.
					if (description != null) {
						tv.setText(description);
					} else {
						tv.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				tv = (TextView) findViewById(R.id.artist_text);

				// A null artist is treated as empty, which hides the heading, the line and the
				// text together.
				String artist = audioItem.artist != null ? audioItem.artist : "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(artist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// The progress bar stays visible only while the cache reports DOWNLOADING, and
				// saved progress is drawn only when it is above 0.
				updateStatusForFile(audioItem.uri);
				if (getCacheState(audioItem.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				updateProgressForFile(audioItem.uri);

				// Duration is in seconds while seek positions are in milliseconds, so 125 seconds
				// gives a max of 125000. A duration of 0 leaves the previous max and total time
				// unchanged.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// These run after trackIndex changed, so menu visibility and the service-driven
				// display follow the new episode.
				updateMenuItemVisibility();
				updateDownloadMenuItems();
				updateFromService();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + ActivityIntents.getAppName(this, trackingId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Goto is wanted when the service holds this playlist and the playlist's current index differs
	 * from the shown one. The menu is invalidated only when visibility actually changes, which
	 * avoids rebuilding it on every call.
	 */
	private void updateMenuItemVisibility() {
		if (goToCurrentItem != null) {
			boolean currentVisible = goToCurrentItem.isVisible();
			boolean shouldBeVisible = (
					audioService != null &&
							trackIndex != -1 &&
							isPlaylistActive() &&
							!isCurrentTrack()
			);

			if (currentVisible != shouldBeVisible) {
				goToCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes Download, Cancel and Delete from the cache service and invalidates the menu once,
	 * and only when at least one visibility changed. Without the cache service or a playlist, all
	 * three are hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean isInvalidated = false;

		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				isInvalidated = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				isInvalidated = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				isInvalidated = true;
			}

			if (isInvalidated) {
				supportInvalidateOptionsMenu();
			}

			return;
		}

		String fileUri = getCurrentUri();

		AudioItem currentTrackItem = playlist.getItem(trackIndex);
		boolean isDownloadable = (currentTrackItem != null && currentTrackItem.isRemote() && !audioCacheService.hasEntry(fileUri));

		if (downloadItem != null) {
			boolean currentVisible = downloadItem.isVisible();
			boolean shouldBeVisible = (isDownloadable && isDownloadable(fileUri));

			if (currentVisible != shouldBeVisible) {
				downloadItem.setVisible(shouldBeVisible);
				isInvalidated = true;
			}
		}

		if (cancelDownloadItem != null) {
			boolean currentVisible = cancelDownloadItem.isVisible();
			// Here Cancel follows only DOWNLOADING, while onPrepareOptionsMenu also counts QUEUED.
			boolean shouldBeVisible = (isDownloadable && isDownloading(fileUri));

			if (currentVisible != shouldBeVisible) {
				cancelDownloadItem.setVisible(shouldBeVisible);
				isInvalidated = true;
			}
		}

		if (deleteItem != null) {
			boolean currentVisible = deleteItem.isVisible();
			boolean shouldBeVisible = audioCacheService.hasEntry(getCurrentUri());

			if (currentVisible != shouldBeVisible) {
				deleteItem.setVisible(shouldBeVisible);
				isInvalidated = true;
			}
		}

		if (isInvalidated) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Prefers the cache's status for the URI and uses the fallback only when the cache is unbound
	 * or reports NONE. Example: while playing a downloaded file the label reads DOWNLOADED; for an
	 * uncached file it reads the fallback PLAYING.
	 */
	private CacheState resolveCacheState(String fileUri, CacheState fallback) {
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(fileUri);
		}

		if (state != CacheState.NONE) {
			return state;
		}

		return fallback;
	}

	/**
	 * Mirrors the service's current state onto the buttons, seek bar, blink and status text, the
	 * same way the STATE_CHANGED receiver does; nothing happens while the service is unbound.
	 */
	private void updateFromService() {
		if (audioService != null) {
			updatePlayButtonVisibility(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();

				String fileUri = getCurrentUri();
				CacheState cacheState = resolveCacheState(fileUri, CacheState.PLAYING);
				setStatusText(cacheState);
			} else if (state == PlaybackState.Paused) {
				startBlink();
				setStatusText(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopBlink();

				String fileUri = getCurrentUri();
				CacheState cacheState = resolveCacheState(fileUri, CacheState.STOPPED);
				setStatusText(cacheState);
			} else if (state == PlaybackState.Preparing) {
				stopBlink();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// "Buffering" is shown only for a remote episode without a cache entry, since
					// a cached copy needs no buffering.
					if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.hasEntry(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Leaves the status text unchanged while the cache service is unbound.
	 */
	private void updateStatusForFile(String fileUri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(fileUri));
		}
	}

	/**
	 * A saved progress of 0 leaves the bar where it is.
	 */
	private void updateProgressForFile(String fileUri) {
		if (audioCacheService != null) {
			int savedSeekTo = audioCacheService.getProgress(fileUri);
			if (savedSeekTo > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedSeekTo);
				setCurrentTime(TimeFormatter.formatMillis(savedSeekTo));
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Object to control/show the playback progress
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean validList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean samePlaylist = (validList && audioService.currentTrackIndex == trackIndex);
		// When the service has this episode prepared, the live duration and position are used;
		// otherwise the bar shows the progress saved in the cache for this URI.
		if (audioService.isPrepared() && samePlaylist) {
			seekBar.setMax(audioService.getDuration());

			int seekTo = audioService.getCurrentPosition();
			if (seekTo > 0) {
				seekBar.setProgress(seekTo);
				setCurrentTime(TimeFormatter.formatMillis(seekTo));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int total = audioService.getDuration();
			if (total > 0) {
				setTotalTime(TimeFormatter.formatMillis(total));
			} else {
				setTotalTime("0:00");
			}

			// Starts the once-a-second updater only while playing; the updater stops rescheduling
			// itself once playback stops.
			if (audioService.isPlaying()) {
				// Try to update every second
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Without the cache service or a current track, only the bar is reset and the time
			// text is left as it was.
			AudioItem currentTrack = null;
			if (playlist != null) {
				currentTrack = playlist.getItem(trackIndex);
			}

			if (audioCacheService != null && currentTrack != null) {
				int savedSeekTo = audioCacheService.getProgress(currentTrack.uri);
				if (savedSeekTo > 0) {
					seekBar.setProgress(savedSeekTo);
					setCurrentTime(TimeFormatter.formatMillis(savedSeekTo));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// The listener is replaced on every call. Only user drags act: the service seeks only when
		// it is on this episode, but the position is always saved to the cache, so a drag on an
		// idle episode sets where playEpisode will start.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// If user was manipulating seek bar
				if (fromTouch && audioService != null) {
					boolean validListInner = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean samePlaylistInner = validListInner && audioService.currentTrackIndex == trackIndex;
					if (samePlaylistInner) {
						// Set the current position
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.formatMillis(progress));

					if (audioCacheService != null) {
						audioCacheService.setProgress2(getCurrentUri(), progress);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) { }

			public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		// Set visibility of buttons
		boolean isPlaying = (audioService.isPlaying() && validList && samePlaylist);
		// The pause button shows only when the service is playing this exact episode.
		updatePlayButtonVisibility(isPlaying);
	}

	/**
	 * Looked up lazily and kept across stop and start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Swaps which button is visible and points the whole buttons strip at the matching listener,
	 * so tapping the strip pauses while playing and plays otherwise.
	 */
	private void updatePlayButtonVisibility(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Looks the view up only when the field is null.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Looks the view up only when the field is null.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The intent is started first so the service runs independently of the binding. When not
	 * bound, the same intent is used to bind and the seek bar is refreshed later by
	 * onServiceConnected; when bound, it is refreshed at once.
	 */
	private void startAndBindPlayback(Intent intent) {
		startService(intent);

		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		updateSeekBar();
	}

	// Automatically update progress every second while playing
	private final Runnable progressUpdater = new Runnable() {
		// Moves the bar only when the service is on this episode, but keeps rescheduling every
		// 1000 ms while anything plays. The chain stops once the service is no longer playing, or
		// when seekBar is nulled in onStop.
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean validListInner = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean samePlaylistInner = validListInner && audioService.currentTrackIndex == trackIndex;
					if (samePlaylistInner) {
						int seekTo = audioService.getCurrentPosition();
						if (seekTo > 0) {
							seekBar.setProgress(seekTo);
							setCurrentTime(TimeFormatter.formatMillis(seekTo));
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

	// Toggles the current time display on and off while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkOn, so the current time alternates between visible and
			// invisible; the timing comes from BlinkTimer.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the current time.
	 */
	private boolean blinkOn;

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Acts only once the time view has been looked up; it then stops the timer and forces the
		// view visible, so a blink never leaves the time hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set as the listener on the play button and, when not playing, on the buttons strip.
	 */
	private Podcast33428_Episode.PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Plays with the default play mode and logs a Play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			playEpisode(playerType);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast33428");
		}
	}

	private Podcast33428_Episode.PlayPauseClickListener pauseClickListener = new PlayPauseClickListener();

	/**
	 * Pauses only when the service is on this episode.
	 */
	final class PlayPauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Handles the playback service binding and reconciles the screen's playlist with the
	 * service's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the service; cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			// If the binder yields no service, the connection is not marked bound.
			if (audioService == null) {
				return;
			}

			serviceBound = true;

			updateSeekBar();

			if (playlist != null) {
				// Playlist was created, so check if the service is playing it
				Playlist servicesPlaylist = audioService.getPlaylist();
				// An empty service gets this playlist; the same playlist is adopted from the
				// service so both share one current index. A different playlist replaces the
				// service's only when that one is not preparing, playing or paused, so active
				// playback elsewhere is not interrupted.
				if (servicesPlaylist == null || servicesPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicesPlaylist)) {
					playlist = servicesPlaylist;
				} else {
					if (servicesPlaylist.state != PlaybackState.Preparing &&
							servicesPlaylist.state != PlaybackState.Playing &&
							servicesPlaylist.state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				// Resumes the blinking time if the service is paused on the shown episode.
				if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.state == PlaybackState.Paused) {
					AudioItem currentTrack = playlist.getCurrentItem();
					boolean sameTrack = (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem()));
					if (sameTrack) {
						startBlink();
					}
				}
			} else {
				// Playlist wasn't provided, so it's ok to use the service's current list
				Playlist servicesPlaylist = audioService.getPlaylist();
				// Without its own playlist, the screen adopts the service's only when the player
				// type is 2 and the list records this activity's class name, or a name contained
				// in it; it then shows the list's current track.
				if (servicesPlaylist != null && servicesPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast33428_Episode.this.getClass().getName();
						if (className.equals(servicesPlaylist.activityClassName) || className.contains(servicesPlaylist.activityName)) {
							// There is a playlist and can tell where it came from, so use it
							playlist = servicesPlaylist;

							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Cleared so handlers stop using the service; bindRequested stays set until onStop.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Handles the cache service binding; once connected, it points the cache at its files and
	 * refreshes status, saved progress and menus for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the service; cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Marked bound even when the binder yields no service; the calls below are skipped in
			// that case.
			cacheBound = true;

			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast33428_cache.dat");

				if (playlist != null) {
					AudioItem currentTrackItem = playlist.getItem(trackIndex);
					if (currentTrackItem != null) {
						updateStatusForFile(currentTrackItem.uri);

						// Saved progress is drawn only when the service is not on this episode, so
						// it doesn't overwrite the live position.
						if (audioService != null) {
							boolean isThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.currentTrackIndex == trackIndex);
							if (!isThisTrack) {
								updateProgressForFile(currentTrackItem.uri);
							}
						} else {
							updateProgressForFile(currentTrackItem.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Reacts to playback broadcasts and applies state changes only when they concern the shown
	 * episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Update the display when the player's state, position or track changes.
			String action = intent.getAction();

			if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
				AudioItem current = intent.getParcelableExtra("com.mivorio.dev711371.app835458.extra.CURRENT_ITEM");
				// Applies only to player type 2, when the shown episode is the playlist's current
				// one and the broadcast item matches it; any other state change shows the paused
				// look with saved progress.
				if (playerType == 2 && playlist != null && current != null &&
						playlist.getCurrentIndex() == trackIndex &&
						current.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be an exact PlaybackState constant name, or
					// Enum.valueOf throws.
					PlaybackState value = PlaybackState.valueOf(state);

					updatePlayButtonVisibility(value == PlaybackState.Playing);
					if (value == PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();

						String fileUri = getCurrentUri();
						CacheState cacheState = resolveCacheState(fileUri, CacheState.PLAYING);
						setStatusText(cacheState);
					} else if (value == PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheState.PAUSED);
					} else if (value == PlaybackState.Stopped) {
						resetProgress();
						stopBlink();

						String fileUri = getCurrentUri();
						CacheState cacheState = resolveCacheState(fileUri, CacheState.STOPPED);
						setStatusText(cacheState);
					} else if (value == PlaybackState.Preparing) {
						stopBlink();

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.hasEntry(audioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					if (value == PlaybackState.Playing) {
						updateMenuItemVisibility();
					}
				} else {
					// Another episode or player changed, so this screen shows saved progress, the
					// play button and a steady time.
					updateProgressForFile(getCurrentUri());
					updatePlayButtonVisibility(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
				// The position is drawn and saved only for the shown episode's URI.
				if (isCurrentUri(fileName)) {
					int seekTo = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.formatMillis(seekTo));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress2(fileName, seekTo);
					}
				}
			} else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text changes are not shown on this screen.
			} else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it holds this playlist and the
				// index differs.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the playback service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Turns download progress, cancel and error broadcasts for the shown episode into status text
	 * and progress bar updates.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long bytesDownloaded = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.TOTAL_BYTES", 0);

					if (totalBytes > 0) {
						// With a known total, both the text and the progress bar are updated; with
						// an unknown total (0), only the byte count is shown.
						setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both counts go through the same conversion, so max and progress share
						// units.
						int currentProgress = TimeFormatter.toProgressUnits(bytesDownloaded);
						int maxProgress = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(maxProgress);
							downloadProgress.setProgress(currentProgress);
							// The bar hides itself once progress reaches max.
							downloadProgress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheState.CANCELLED);

					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR".equals(action)) {
				// A non-empty error message is shown as given; otherwise the generic ERROR label
				// is used.
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheState.ERROR);
					}

					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps the status text and download menu items in step with cache events for the shown
	 * episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
				// Only the two cache files this screen selects and merges trigger a refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast33428_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateDownloadMenuItems();

					setStatusText(CacheState.DOWNLOADED);

					if (audioCacheService != null && playlist != null) {
						// -1 marks "service not on this track". In that case only the status becomes
						// DOWNLOADED and the saved progress is left untouched.
						int currentPosition = -1;
						// The live position is available only when the service is on this episode,
						// so the cached copy then resumes from where playback is.
						if (isThisTrackActive()) {
							currentPosition = audioService.getCurrentPosition();
						}

						if (currentPosition != -1) {
							audioCacheService.setProgressAndStatus(fromUri, currentPosition, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The deleted message stays for 4500 ms before the real status is restored.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							// Playback state takes priority over the cache status; the menu is
							// refreshed after the delay because the entry is gone by then.
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentUri()));
								}

								updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast33428_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Same handling as the downloader's cancel broadcast, without touching the
					// progress bar.
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheState.ERROR);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
					String stateName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATUS");
					if (stateName != null) {
						// The STATUS extra must be an exact CacheState constant name, or
						// Enum.valueOf throws.
						CacheState enumValue = CacheState.valueOf(stateName);
						setStatusText(enumValue);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	//region Member Fields
	private MenuItem goToCurrentItem;

	/**
	 * Null until onCreateOptionsMenu runs; each use checks for null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Set only in onServiceConnected and cleared in onStop or on disconnect; cacheBindRequested
	 * plays the same role for the cache as bindRequested does for playback.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Cached view references are looked up on first use.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null only while bound, so each use is guarded by a null check or by isThisTrackActive /
	 * isPlaylistActive.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Null whenever unregistered; onStart uses the null value to decide whether to register.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	//endregion

	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids 11 to 19 are used both when onCreateContextMenu adds entries and as case labels in
	 * onContextItemSelected, so they must stay distinct compile-time constants.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
}
