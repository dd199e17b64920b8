/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. onStart binds the audio playback service and the audio cache
 * service and registers three local broadcast receivers; onStop saves the cache, unbinds both
 * services and unregisters the receivers. The bound service references, the playlist and
 * trackIndex are the shared state that the menus, click listeners and receivers all read.
 * showTrack is the central path: it sets trackIndex, fills the header views, then pulls cache
 * status, saved progress and player state into the controls. Playback requests go to the audio
 * service as intents; cache actions call the bound cache service directly, or send an equivalent
 * intent to it when it is not bound.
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
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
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
 * Hooks the base activity's callbacks (content view, toolbar swatch, three-argument options menu,
 * delayed ad load) and keeps every view lookup lazy and null-checked, so a layout without a given
 * view still works.
 */
public class Podcast34329_Episode extends MivorioActivity {

	/**
	 * Shared by all instances; created once in the static initializer and used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker;
	/**
	 * Static flag that gates the cache entries in the options menu and the download entries of the
	 * context menu; while false they stay hidden.
	 */
	private static boolean cacheEnabled;

	/**
	 * Starts at -1 and is resolved once in onCreate; showTrack passes it to
	 * ActivityIntents.getAppName to build the analytics category.
	 */
	int activityId = -1;
	/**
	 * Index of the episode on screen, or -1 when none is shown. Only showTrack changes it, and
	 * only to an index where the playlist has an item; onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
	private boolean shareMenuEnabled = false;
	/**
	 * Replaced on every onStart by the saved preference. play() streams an uncached remote item
	 * only when this is STREAM; any other value downloads it first.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcast;

	/**
	 * Runs the delayed status restore that follows a cache deletion broadcast.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * audioBound is true once the connection callback has a service; audioBinding is set when
	 * bindService is requested, so onStart does not bind a second time before the callback
	 * arrives.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Same pair of flags as for the audio service, applied to the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private Playlist playlist;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
	 * visibility update checks them first.
	 */
	private MenuItem goToItem, downloadItem, cancelItem, deleteItem;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private TextView totalTimeView, currentTimeView, statusView;
	private SeekBar seekBar;
	/**
	 * Flipped by each blink tick so the current-time view alternates between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible;
	/**
	 * Starting tint; applyToolbarColor overwrites it from the toolbar theme or from the swatch's
	 * text color.
	 */
	private int tintColor = -536870913;
	private ProgressBar downloadProgress;
	/**
	 * Background color last applied to the controls and header; only a non-white swatch changes
	 * it.
	 */
	private int toolbarColor;


	static {
		// Built when the class loads, so every instance shares one checker.
		parentChecker = new MivorioActivity.ParentChecker();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast34329_activity_title);
	}

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

    @Override
    protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34329_activity_title);
        // Inflates the episode control layout into the stub; if inflation yields no root, the stub
        // is hidden so it takes no space.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View root = stub.inflate();
            if (root == null) stub.setVisibility(View.GONE);
        }

		// A long press on the play or pause button, or on the button container, opens the menu
		// built in onCreateContextMenu.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved only when still -1, so repeated onCreate calls on the same object keep the
		// first value.
		if (activityId == -1) {
			activityId = ActivityIntents.getActivityId(this,
					"com.mivorio.dev711371.app835458.Podcast34329");
		}
		// On a new instance playlist is still null at this point, so the restored index is kept in
		// trackIndex and shown by onStart once the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast34329_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys adjust the music stream while this screen is visible,
		// even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// White (-1) means the tint is taken from the toolbar theme
		applyToolbarColor(Color.WHITE);

	}

	/**
	 * When the white marker arrives and the theme has no toolbar_theme attribute (id 0), tintColor
	 * keeps its previous value. The chosen color is then applied to the play and pause icons and
	 * to five text views.
	 */
	private void applyToolbarColor(@ColorInt int color) {
		if (color == Color.WHITE) {
			int attrId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				this.tintColor = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, attrId));
			}
		}
		else {
			this.tintColor = color;
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

	/**
	 * A white swatch leaves both backgrounds unchanged; the text color is always forwarded, and if
	 * it is white too, applyToolbarColor derives the tint from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(@ColorInt int swatchColor, @ColorInt int textColor) {
	    if (swatchColor != Color.WHITE) {
	        toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
            layout = findViewById(R.id.episode_header);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

	/**
	 * Order matters: the playlist and track are resolved first so the service connection callbacks
	 * and updateSeekBar find a valid trackIndex, then services are bound, then receivers are
	 * registered.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast34329_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A restored trackIndex wins over the intent extra; the extra is used only when no
			// track has been shown yet, and -1 from a missing extra is ignored.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				final Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Re-read on every start so a change made in the preferences screen takes effect when the
		// user returns.
		playerType = PodcastPreferences.readDefaultPlayMode(this);

		// The PLAYER_TYPE value 2 is the same value that play() sends and that the state-change
		// receiver and the connection callback compare against.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev711371.app835458.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// startService before bindService keeps the cache service running after this activity
		// unbinds in onStop. The else branch runs only while the old binding is still live, and
		// points the cache at the same files as the connection callback does.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCache != null) {
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.mergeCacheFile("Podcast34329_cache.dat");
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, so one start-stop cycle registers each receiver exactly once.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev711371.app835458.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, audioFilter);
		}

		if (downloaderReceiver == null) {
			// Only actions listed in this filter reach FileDownloaderReceiver.
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev711371.app835458.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (audioCacheReceiver == null) {
			// Only actions listed in this filter reach AudioCacheServiceReceiver; a branch there
			// for any other action gets nothing from this registration.
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcast.registerReceiver(audioCacheReceiver, audioCacheFilter);
		}

		// On a first start the service binding is still pending, so with no audioService this only
		// looks up the seek bar; onServiceConnected calls it again once the service arrives.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist list = Podcast34329_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				playlist = list;
			}
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1) {
				showTrack(newIndex);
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
		AudioCacheService.requestSave(this, audioCache);
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcast.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing seekBar also ends the progressUpdater loop on its next tick, since that
		// runnable does nothing while seekBar is null; the lazy getters look both views up again
		// later.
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

	/**
	 * Only trackIndex is saved; the playlist is fetched again from the playlist manager in
	 * onStart.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareMenuEnabled) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToItem != null) {
			if (playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				goToItem.setVisible(same && current != -1 && (current != trackIndex));
			}
			else {
				goToItem.setVisible(false);
			}
		}

		// Download needs a remote item that is not cached and a cache status that allows it;
		// cancel needs a remote uncached item that is queued or downloading; delete needs a remote
		// item that has a cache entry. Without cacheEnabled, a bound cache or a playlist, all
		// three are hidden.
		if (cacheEnabled
				&& audioCache != null
				&& playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasItem = item != null && item.isRemote()
					&& !audioCache.hasEntry(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(hasItem && canDownload(uri));
			}

			if (cancelItem != null) {
				cancelItem.setVisible(hasItem && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCache.hasEntry(getCurrentUri()));
			}
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelItem != null)
				cancelItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Cancelling needs the bound cache service; with no binding the tap is consumed and
			// nothing is sent.
			case R.id.cancel_download:
				// Cancel downloader
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				// When the cache service is not bound, the same request goes out as a DELETE
				// intent carrying the episode URI, which also starts the service.
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentUri());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case R.id.download:
				// Start downloader
				if (audioCache != null) {
					audioCache.downloadFile(getCurrentUri(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				// Go to current track
				if (playlist != null) {
					int current = playlist.getCurrentIndex();
					if (current != -1) {
						showTrack(current);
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
				// Show preferences
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			// Seeks the service to 0 and clears the saved progress of the playlist's current
			// (playing) item. The seek bar is reset only when the service is on the shown track,
			// because otherwise the bar shows a different episode's saved position.
			case R.id.rewind:
				// Rewind player
				if (isServicePlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCache.setProgress2(audioItem.uri, 0);
					}
					if (getSeekBar() != null) {
						if (isServiceTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) uri", leaving out empty parts. For example,
				// title "Ep 5" with artist "Host", no album and a parseable date gives "Ep 5
				// (Host, <short date>) <uri>". A date that DateParser cannot parse is dropped
				// while the parentheses stay, so a date-only item gives "Ep 5 () <uri>".
				String shareString = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String itemTitle = audioItem.title;
						String author = audioItem.artist;
						String album = audioItem.album;
						String createDate = audioItem.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasCreateDate = createDate != null && createDate.length() > 0;
						if (hasAuthor || hasAlbum || hasCreateDate) {
							itemTitle += " (";
							if (hasAuthor) {
								itemTitle += author;
								if (hasAlbum)
									itemTitle += ", " + album;
								if (hasCreateDate) {
									Date date = DateParser.parse(createDate);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this,
												date.getTime(), DateUtils.FORMAT_ABBREV_ALL
														| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								itemTitle += album;
								if (hasCreateDate) {
									Date date = DateParser.parse(createDate);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this,
												date.getTime(), DateUtils.FORMAT_ABBREV_ALL
														| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasCreateDate) {
								Date date = DateParser.parse(createDate);
								if (date != null) {
									itemTitle += DateUtils.formatDateTime(this,
											date.getTime(), DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							itemTitle += ")";
						}
						shareString = itemTitle + " " + audioItem.uri;
					}
					// With a playlist but no item at trackIndex, shareString is still empty, so
					// the shared text gets an empty title; without a playlist the activity title
					// is used.
					title = shareString;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The final text is the listening_to resource formatted with the title built
				// above.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);

				return true;
			case R.id.stop:
				// Stop player
				if (isServicePlaylist()) {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds the item only when no item with that id exists yet, so calling this twice, or after the
	 * base class added the id, never creates duplicates.
	 */
	private static void addMenuItem(@NonNull ContextMenu menu, int id, int resId) {
		MenuItem addItem = menu.findItem(id);
		if (addItem == null) {
			menu.add(0, id, 0, resId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCache != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// First branch: a remote episode not yet in the cache, which can be downloaded,
			// cancelled or streamed. The else branch covers cached or local episodes, which are
			// played directly.
			if (item != null && item.isRemote()
					&& !audioCache.hasEntry(getCurrentUri())) {
				if (cacheEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				String uri = getCurrentUri();
				CacheState state = CacheState.NONE;
				if (audioCache != null)
					state = audioCache.getStatus(uri);
				// Stream is offered only when the cache status is not already streaming,
				// downloading, downloaded, playing or paused.
				if (state == CacheState.STREAMING
						|| state == CacheState.DOWNLOADING
						|| state == CacheState.DOWNLOADED
						|| state == CacheState.PLAYING
						|| state == CacheState.PAUSED) {
					// Already streaming
				}
				else
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isServiceTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isServiceTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else {
				if (audioService != null) {
					// Play is offered unless the service is already playing this very track; pause
					// and stop appear only for the service's current track.
					if (!isServiceTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isServiceTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isServiceTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else { // No audio service available
					if (!isServiceTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			// Rewind reads the seekBar field and not the lazy getter, so it shows only once the
			// seek bar has been looked up and has moved past 0.
			if (seekBar != null
					&& seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (audioCache.hasEntry(getCurrentUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download and play: a fresh request code from RequestCodes.next keeps each
			// PendingIntent distinct, so a later request does not update an earlier one. The
			// PendingIntent is handed to the cache service, or sent as the AUTOPLAY_INTENT extra
			// when it is not bound.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int index = RequestCodes.next();
						PendingIntent intent = Podcast34329.startDownloadForeground(this, playlist,
								trackIndex, audioItem.title, index);

						if (audioCache != null) {
							audioCache.startDownload(getCurrentUri(), false, true, intent);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY_INTENT", intent);
							startService(downloadIntent);
						}

						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode",
								"Play", "Podcast34329");
					}
				}
				return true;
			case 12:
				if (audioCache != null) {
					audioCache.downloadFile(getCurrentUri(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev711371.app835458.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				return true;
			case 14:
				// Stream the current URI
				play(PlayerType.STREAM);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode",
						"Play", "Podcast34329");

				return true;
			case 19:
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentUri());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case 16:
				// Pause player
				if (isServiceTrack()) {
					pausePlayback();
				}
				return true;
			case 15:
				// Plays using the saved play mode, so an uncached remote episode may be downloaded
				// before it plays.
				play(playerType);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode",
						"Play", "Podcast34329");

				return true;
			case 18:
				// Same rewind steps as the options menu item.
				if (isServicePlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCache.setProgress2(audioItem.uri, 0);
					}
					if (getSeekBar() != null) {
						if (isServiceTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 17:
				// Stop player
				if (isServicePlaylist()) {
					Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Looks the view up again whenever the field is null, which is the case after onStop cleared
	 * it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * True when the service is bound and its playlist matches this one by isSamePlaylist,
	 * whichever track is playing.
	 */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks only at the playlist's own current index, not at the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isServicePlaylist: the service's current track index must also equal the shown
	 * track.
	 */
	private boolean isServiceTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * False while the cache is unbound. Otherwise a download is allowed unless the status is
	 * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so STREAMING, PAUSED, CANCELLED or NONE still
	 * allow it.
	 */
	private boolean canDownload(String uri) {
		if (audioCache == null) {
			return false;
		}
		CacheState state = audioCache.getStatus(uri);
		return !(state == CacheState.QUEUED
				|| state == CacheState.DOWNLOADING
				|| state == CacheState.DOWNLOADED
				|| state == CacheState.PLAYING);
	}

	private boolean isDownloading(String uri) {
		if (audioCache == null) {
			return false;
		}
		return audioCache.getStatus(uri) == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCache == null) {
			return false;
		}
		CacheState state = audioCache.getStatus(uri);
		return (state == CacheState.QUEUED
				|| state == CacheState.DOWNLOADING);
	}

	/**
	 * Acts only on the service's current track. The cache status becomes PAUSED before the PAUSE
	 * intent is sent, so the cache side already shows the paused state when the service's
	 * broadcast comes back.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentUri(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns the seek bar position, or 0 without a seek bar. The bar's range is milliseconds,
	 * because showTrack sets its max to duration times 1000 and updateSeekBar uses the service's
	 * duration.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Does nothing without a playlist or for an invalid index. The playlist is handed to the
	 * service before the PLAY intent, so the TRACK_INDEX extra refers to this list. Local and
	 * asset items play directly; remote items play from the cache when an entry exists, stream
	 * when the mode is STREAM, and otherwise download first.
	 */
	private void play(PlayerType playerType) {
		if (playlist != null
				&& playlist.isValidIndex(trackIndex)) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal()
						|| item.isAsset()) {
					// Play directly without the cache
					Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar position, and the same position is stored
					// in the cache so the episode can resume there later.
					int seek = getSeekProgress();
					intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seek);
					if (audioCache != null)
						audioCache.setProgress2(item.uri, seek);
					setStatus(CacheState.PLAYING);
					startPlayback(intent);
				}
				else if (item.isLiveStream() == false
						&& item.isRemote()) {
					if (audioCache != null) {
						if (audioCache.hasEntry(item.uri)) {
							// File exists in cache
							Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
							int seek = getSeekProgress();
							intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seek);
							audioCache.setProgress2(item.uri, seek);
							// Shows STREAMING when the service is already streaming this same URI,
							// and PLAYING in every other case.
							if (!(audioService != null && isCurrentUri(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()))
								setStatus(CacheState.PLAYING);
							else
								setStatus(CacheState.STREAMING);
							startPlayback(intent);
						}
						else {
							if (playerType == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev711371.app835458.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 2);
								int seek = getSeekProgress();
								intent.putExtra("com.mivorio.dev711371.app835458.extra.SEEK_TO", seek);
								audioCache.setProgress2(item.uri, seek);
								// Shows PLAYING when the service already plays the cached file of
								// this URI, and STREAMING otherwise.
								if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)
										&& audioService.isPlayingCachedFile())
									setStatus(CacheState.PLAYING);
								else
									setStatus(CacheState.STREAMING);
								startPlayback(intent);
							} else {
								// Download and then start playing
								if (canDownload(item.uri)) {
									String uri = item.uri;
									if (uri != null
											&& uri.length() > 0) {
										if (CacheSettings.isStorageAvailable()) {
											audioCache.setProgress2(item.uri, getSeekProgress());
											if (!audioCache.downloadFile(uri, true)) {
												Toast.makeText(this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();

										}
									}
								}
							}
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex, including -1. isCurrentUri
	 * rejects empty strings, so broadcasts are not matched while no episode is shown.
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

	private boolean isCurrentUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void setStatus(CacheState state) {
		if (statusView == null)
			statusView = findViewById(R.id.status_text);
		if (statusView != null) {
			if (state != null
					&& (state == CacheState.STOPPED || state == CacheState.READY)) {
				statusView.setText("");
			}
			else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Reports NONE while the cache service is not bound, the same fallback that resolveState
	 * treats as "unknown".
	 */
	private CacheState getCacheState(String uri) {
		if (audioCache != null) {
			return audioCache.getStatus(uri);
		}
		return CacheState.NONE;
	}

	private void setStatusText(String status) {
		if (statusView == null)
			statusView = findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setText(status);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * An index with no item is ignored, leaving the previous episode and trackIndex in place.
	 * Every field of the header is rewritten, so moving to a new track leaves nothing from the old
	 * one behind.
	 */
	private void showTrack(final int newTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null) {
				trackIndex = newTrackIndex;

				String title = item.title;
				String description = item.description;
				String dateText = "";
				// Parseable dates are shown relative to now with minute resolution, in abbreviated
				// form; a date string that cannot be parsed is shown as is.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateText = item.date;
					}
				}

				TextView textView;
				textView = findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);

				textView = findViewById(R.id.track_text);
				// The x_of_y resource is given a 1-based position, so index 0 in a 12-item
				// playlist is formatted with 1 and 12.
				if (trackIndex != -1 && playlist != null) {
					String trackText = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) {
						textView.setText(description);
					}
					else {
						textView.setText(getString(R.string.no_description));
					}
				}

				// A null or empty artist hides the heading, the divider line and the text
				// together.
				String artistText = item.artist != null ? item.artist : "";
				TextView headingView = findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				textView = findViewById(R.id.artist_text);
				if (artistText.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artistText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// The status is applied first; the download bar is then hidden for every state
				// except DOWNLOADING, so it stays visible only while a download runs.
				applyCacheState(item.uri);
				CacheState cacheState = getCacheState(item.uri);
				if (cacheState != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				applyCacheProgress(item.uri);

				// Duration is in seconds while the seek bar uses milliseconds, so 90 seconds gives
				// a max of 90000. A duration of 0 or less leaves the previous max and total time
				// unchanged.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				// Menus are refreshed before syncWithService, which then overwrites the cache
				// status with the player state when the service is bound.
				updateNowPlayingMenu();
				updateCacheMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + ActivityIntents.getAppName(this, activityId) + ")",
						"Show Track", title);
			}
		}
	}

	/**
	 * The menu is invalidated only when the visibility actually changes, which avoids rebuilding
	 * it on every track switch.
	 */
	private void updateNowPlayingMenu() {
		if (goToItem != null) {
			boolean oldVal = goToItem.isVisible();
			boolean newVal = audioService != null
					&& trackIndex != -1
					&& isServicePlaylist()
					&& !isCurrentTrack();
			if (oldVal != newVal) {
				goToItem.setVisible(newVal);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Changes are collected first and the menu is invalidated at most once. Here the cancel item
	 * needs the status DOWNLOADING.
	 */
	private void updateCacheMenuItems() {
		boolean invalidate = false;

		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasCacheable = item != null && item.isRemote()
					&& !audioCache.hasEntry(uri);

			if (downloadItem != null) {
				boolean oldVal = downloadItem.isVisible();
				boolean newVal = hasCacheable && canDownload(uri);
				if (oldVal != newVal) {
					downloadItem.setVisible(newVal);
					invalidate = true;
				}
			}

			if (cancelItem != null) {
				boolean oldVal = cancelItem.isVisible();
				boolean newVal = hasCacheable && isDownloading(uri);
				if (oldVal != newVal) {
					cancelItem.setVisible(newVal);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVal = deleteItem.isVisible();
				boolean newVal = item != null && item.isRemote() && audioCache.hasEntry(getCurrentUri());
				if (oldVal != newVal) {
					deleteItem.setVisible(newVal);
					invalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null
					&& downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelItem != null
					&& cancelItem.isVisible()) {
				cancelItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null
					&& deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * The cache status wins unless it is NONE. For example, while playing, a STREAMING cache
	 * status shows STREAMING, and NONE falls back to the given PLAYING.
	 */
	private CacheState resolveState(String uri, CacheState defaultState) {
		CacheState cacheState;

		if (audioCache != null)
			cacheState = audioCache.getStatus(uri);
		else
			cacheState = CacheState.NONE;
		if (cacheState != CacheState.NONE)
			return cacheState;
		else
			return defaultState;
	}

	/**
	 * Maps the service's playback state onto the play/pause buttons, the seek bar, the blinking
	 * time and the status line; it is the same mapping the state-change receiver applies.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayControls(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				setStatus(resolveState(getCurrentUri(), CacheState.PLAYING));
			}
			else if (state == PlaybackState.Paused) {
				startBlink();
				setStatus(CacheState.PAUSED);
			}
			else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				setStatus(resolveState(getCurrentUri(), CacheState.STOPPED));
			}
			else if (state == PlaybackState.Preparing) {
				// While preparing, "buffering" is shown only for a remote episode with no cache
				// entry, since a cached or local file needs no buffering.
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()
							&& (audioCache == null || !audioCache.hasEntry(item.uri)))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void applyCacheState(String uri) {
		if (audioCache != null) {
			CacheState cacheState1 = audioCache.getStatus(uri);
			setStatus(cacheState1);
		}
	}

	/**
	 * Only a positive saved progress is applied; 0 leaves the seek bar and time where they are.
	 */
	private void applyCacheProgress(String uri) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Updates the bar from the service position and posts itself again every 1000 ms while the
	 * service plays. The loop ends once playback pauses or stops, the service goes away, or onStop
	 * clears seekBar. A different track on the service keeps the loop running without touching the
	 * bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean sameList = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean sameTrack = sameList
						&& audioService.currentTrackIndex == trackIndex;
				if (sameTrack) {
					int progress = audioService.getCurrentPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Always looks the seek bar up again. For the service's prepared current track it takes max,
	 * position and total time from the service; for any other track it restores the cache's saved
	 * position, or 0. A listener is attached on every call, and the play controls are updated
	 * last.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null
				&& audioService != null) {
			boolean sameList = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = sameList
					&& audioService.currentTrackIndex == trackIndex;

			if (audioService.isPrepared() && sameTrack) {
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getCurrentPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				// Starts the progress loop only while playing; a paused track shows its position
				// once and stays there.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(trackIndex);
				if (audioCache != null && audioItem != null) {
					int position = audioCache.getProgress(audioItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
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
			// Reacts only to user drags. The service seeks only when it is on this track, but the
			// position is always stored in the cache, so a later play() call for this episode
			// starts from the dragged point through getSeekProgress.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser
							&& audioService != null) {
						boolean sameList = playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameTrack = sameList
								&& audioService.currentTrackIndex == trackIndex;
						if (sameTrack)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCache != null) {
							audioCache.setProgress2(getCurrentUri(), progress);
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

			updatePlayControls(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * Playing shows pause and hides play; the container's click goes to the opposite action, so
	 * tapping anywhere on the buttons toggles playback.
	 */
	private void updatePlayControls(boolean playing) {

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The activity keeps only the service object taken from the binder reference; a null result
	 * leaves audioBound false.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				audioBound = true;
				updateSeekBar();

				// Reconciles playlists: an empty service gets ours; a matching list is adopted
				// from the service so its current index is the live one; a different list replaces
				// the service's only while that list is not preparing, playing or paused, so other
				// playback is not interrupted.
				if (playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null
							|| serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
					}
					else if (serviceList.state != PlaybackState.Preparing
							&& serviceList.state != PlaybackState.Playing
							&& serviceList.state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();

					// Blinking starts only when the service is paused on the same item that this
					// playlist treats as current and on screen.
					if (audioService != null
							&& playlist.getCurrentIndex() == trackIndex
							&& audioService.state == PlaybackState.Paused) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null
								&& current.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
				else {
					// With no playlist of its own, the activity follows the service's playlist
					// when its player type is 2 and the list names this activity, by full class
					// name or by containing activityName, then shows the service's current track.
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null
							&& serviceList.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String currentClassName = Podcast34329_Episode.this.getClass().getName();
							String className = serviceList.activityClassName;
							boolean classNameMatches = currentClassName.equals(className)
									|| currentClassName.contains(serviceList.activityName);
							if (classNameMatches) {
								playlist = serviceList;
								int index = playlist.getCurrentIndex();
								showTrack(index);
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference so every check falls back to the "no service" paths until the
			// next bind.
			audioBound = false;
			audioService = null;
		}
	};


	/**
	 * startService keeps playback running after this activity unbinds; the same intent is used for
	 * binding when no binding exists yet, and an existing binding just refreshes the seek bar.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            play(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode",
                    "Play", "Podcast34329");

        }
    }

    /**
     * Field initializers run at construction, before onCreate attaches these listeners to the
     * buttons.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();


	/**
	 * Stops only when the time view has been looked up, and then forces it visible so a blink
	 * cannot leave the time hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Each tick shows or hides the current time according to blinkVisible and then flips it;
	 * nothing happens while the time view has not been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Points the cache at the shared file and merges this podcast's file into it, then applies the
	 * shown episode's status. Saved progress is restored only when the service is not on this
	 * track, so a live service position is not replaced by an older saved one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCache != null) {
				audioCache.setCurrentFile("audio_cache.dat");
				audioCache.mergeCacheFile("Podcast34329_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						applyCacheState(item.uri);

						boolean sameList = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameTrack = sameList
								&& audioService.currentTrackIndex == trackIndex;
						if (audioService == null || !sameTrack) {
							applyCacheProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Follows the audio service's broadcasts for the episode on screen; a broadcast about another
	 * track only resets the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev711371.app835458.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev711371.app835458.extra.CURRENT_ITEM");

				// The state applies only for player type 2, when the playlist's current index is
				// the shown track and the broadcast item matches that current item; any other
				// state shows the saved position with the play button and no blinking.
				if (playerType == 2 && playlist != null
						&& item != null && playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					// valueOf needs the exact name of a PlaybackState constant; an unknown name
					// throws IllegalArgumentException and a null one throws NullPointerException.
					PlaybackState trackState = PlaybackState.valueOf(state);
					updatePlayControls(trackState == PlaybackState.Playing);
					if (trackState == PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						setStatus(resolveState(getCurrentUri(), CacheState.PLAYING));
					}
					else if (trackState == PlaybackState.Paused) {
						startBlink();
						setStatus(CacheState.PAUSED);
					}
					else if (trackState == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						setStatus(resolveState(getCurrentUri(), CacheState.STOPPED));
					}
					else if (trackState == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null && track.isRemote()
									&& (audioCache == null || !audioCache.hasEntry(track.uri)))
								setStatusText(getString(R.string.buffering));
						}
					}
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
						updateNowPlayingMenu();
				}
				else {
					applyCacheProgress(getCurrentUri());
					updatePlayControls(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev711371.app835458.broadcast.POSITION_CHANGED".equals(action)) {
				// Only positions for the episode on screen are applied, and each is mirrored into
				// the cache so the episode resumes there next time.
				String fileName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");

				if (isCurrentUri(fileName)) {
					int position = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCache != null) {
						audioCache.setProgress2(fileName, position);
					}
				}
			} else if ("com.mivorio.dev711371.app835458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev711371.app835458.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when it plays this playlist and the
				// index differs from the one shown.
				int index = intent.getIntExtra("com.mivorio.dev711371.app835458.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isServicePlaylist())
					showTrack(index);
			} else if ("com.mivorio.dev711371.app835458.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatus(CacheState.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// With a known total the status shows "x of y" and the bar uses the same units for max
			// and progress, so 512000 of 1024000 bytes puts it at half; the bar hides once
			// progress reaches the total. An unknown total (0) shows only the bytes received.
			if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					long position = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev711371.app835458.extra.TOTAL_BYTES", 0);
					if (total > 0) {
						setStatusText(TimeFormatter.formatProgress(
								context, position, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						int kBytes = TimeFormatter.toProgressUnits(position);
						int totalKBytes = TimeFormatter.toProgressUnits(total);

						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKBytes);
							downloadProgress.setProgress(kBytes);
							downloadProgress.setVisibility(kBytes < totalKBytes ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusText(TimeFormatter.formatByteCount(
								context, position,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					setStatus(CacheState.CANCELLED);

					hideDownloadProgress();

					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusText(context.getString(R.string.error_message, message));
					else
						setStatus(CacheState.ERROR);

					hideDownloadProgress();

					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Each branch except LOADED acts only when the broadcast URI equals the episode on screen;
	 * LOADED refreshes the menu when either of the two cache files this screen uses was loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.LOADED".equals(action)) {
				// Refresh menu
				String fileName = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILENAME");
				if (fileName != null
						&& (fileName.equals("audio_cache.dat")
						|| fileName.equals("Podcast34329_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev711371.app835458.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();

					updateCacheMenuItems();
					setStatus(CacheState.DOWNLOADED);
					if (fromUri != null && audioCache != null && playlist != null) {
						// -1 marks "service not on this track", in which case only the status is
						// stored.
						int currentDuration = -1;
						if (isServiceTrack())
							currentDuration = audioService.getCurrentPosition();
						// Stores the service's current position together with the DOWNLOADED state
						// when the service is on this track. Otherwise only the state is set.
						if (currentDuration != -1) {
							audioCache.setProgressAndStatus(fromUri, currentDuration, CacheState.DOWNLOADED);
						} else {
							audioCache.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.DELETED".equals(action)) {
				// The "deleted" text stays for 4500 ms, then the status is restored from the
				// service's playing or paused state, or else from the cache, and the menu is
				// refreshed.
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatus(CacheState.PAUSED);
									} else if (audioCache != null) {
										setStatus(audioCache.getStatus(getCurrentUri()));
									}
								} else if (audioCache != null) {
									setStatus(audioCache.getStatus(getCurrentUri()));
								}

								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast34329_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					setStatus(CacheState.CANCELLED);

					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusText(context.getString(R.string.error_message, message));
					else
						setStatus(CacheState.ERROR);

					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev711371.app835458.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Uses the FILE extra, not FROM_URI. The status string must be the exact name of a
				// CacheState constant for valueOf to accept it.
				String fromFile = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.FILE");
				if (fromFile != null && fromFile.length() > 0
						&& fromFile.equals(getCurrentUri())) {
					String stateStr = intent.getStringExtra("com.mivorio.dev711371.app835458.extra.STATUS");
					if (stateStr != null) {
						CacheState state = CacheState.valueOf(stateStr);
						setStatus(state);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

}
