/*
 * Drives the Podcast33427 and Podcast33428 screens end to end under Robolectric, with the AppRig
 * rule standing in for the device and episode addresses pointing at LocalSite's port. A test
 * typically opens a list screen, often follows a row into its episode screen, acts through clicks
 * or context-menu picks, and then checks AudioService and AudioCacheService, which setUp binds
 * fresh. Static state is reset before each test: both managers' current playlists and the
 * registered cache maps. Every test therefore starts as a first run, and the manager has to expand
 * the feed again. The later tests send the managers' intents directly and collect their local
 * broadcasts.
 */
package com.mivorio.dev711371.app835458;

import static com.mivorio.dev711371.app835458.AppRig.contextMenu;
import static com.mivorio.dev711371.app835458.AppRig.idle;
import static com.mivorio.dev711371.app835458.AppRig.row;
import static com.mivorio.dev711371.app835458.AppRig.rows;
import static com.mivorio.dev711371.app835458.AppRig.runIntentService;
import static com.mivorio.dev711371.app835458.AppRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mivorio.localsite.LocalSite;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Podcast33427 and Podcast33428 with their episode screens, managers and the two services. */
@RunWith(RobolectricTestRunner.class)
public class Podcast1Test {
    /**
     * Every episode address below is built on this base, and tests compare the player's current
     * item against these strings exactly.
     */
    static final String SITE = "http://127.0.0.1:" + LocalSite.PORT;
    static final String EP1 = SITE + "/podcast33427/podcast33427_ep1.mp3";
    static final String EP2 = SITE + "/podcast33427/podcast33427_ep2.mp3";

    @Rule
    public final AppRig rig = new AppRig(2000); // the device: every episode decodes to 2 s of sound
    final Application app = rig.app;
    AudioService audio;
    AudioCacheService cache;

    @Before
    public void setUp() {
        // The managers keep their current playlist in static state that outlives a test, so it is
        // cleared before anything is bound.
        Podcast33427_PlaylistManager.setCurrentPlaylist(null);
        Podcast33428_PlaylistManager.setCurrentPlaylist(null);
        startServices();
    }

    /** A new run of the app's services (nothing kept in memory from the last one). */
    void startServices() {
        // Registering null for each cache file name drops the map held for it, so nothing from an
        // earlier binding is reused. The restart test relies on this to show that state came back
        // from saved files.
        for (String file : new String[]{"audio_cache.dat", "Podcast33427_cache.dat", "Podcast33428_cache.dat"}) {
            AudioCacheService.registerCacheMap(file, null);
        }
        audio = rig.bind(AudioService.class, null);
        // AudioService is bound with no intent and the cache service with AppRig.CACHE_START. Both
        // fields are replaced each time this runs, so a test that restarts the services must read
        // them again after calling this.
        cache = rig.bind(AudioCacheService.class, AppRig.CACHE_START);
    }

    /** The manager expands the feed of Podcast33427 (nothing saved yet); the list shows its episodes and plays the first. */
    @Test
    public void opensFromHomeAndListsTheFeedsEpisodes() {
        Podcast33427 screen = rig.open(Podcast33427.class).get();

        assertEquals(Arrays.asList("Episode 1: A", "Episode 2: C", "Episode 3: E"), rows(screen, R.id.row_title));
        // Opening the list on its own starts playback, at the first episode.
        assertTrue(audio.isPlaying());
        assertEquals(EP1, audio.getCurrentItem().uri);
    }

    /** A tapped episode opens its screen, which plays, pauses, seeks, rewinds, stops and shares it. */
    @Test
    public void episodeScreenShowsAndPlaysTheTappedEpisode() {
        Podcast33427 list = rig.open(Podcast33427.class).get();
        row(list, 1).performClick();
        Podcast33427_Episode episode = rig.next(list, Podcast33427_Episode.class).get();

        assertEquals("Episode 2: C", text(episode, R.id.title_text));
        // The track text counts from one, so row index 1 shows as 2 of 3.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // Only part of the formatted date is checked, which keeps the assertion independent of the
        // time zone and locale used for formatting.
        assertTrue(text(episode, R.id.date_text).contains("2020"));
        assertEquals("Two seconds of the note C.", text(episode, R.id.description_text));
        assertEquals("", text(episode, R.id.status_text));
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The seek bar's maximum is the episode length in milliseconds, which AppRig(2000) sets to
        // 2000.
        assertEquals(2000, seekBar.getMax());

        // The status reads Streaming because the play mode is left at its default; the download
        // test sets DOWNLOAD and sees Downloaded instead.
        episode.findViewById(R.id.play).performClick();
        rig.deliver();
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // The status follows the player through pause and play again
        episode.findViewById(R.id.pause).performClick();
        rig.deliver();
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        episode.findViewById(R.id.play).performClick();
        rig.deliver();
        assertEquals("Streaming", text(episode, R.id.status_text));
        // The episode is paused again before seeking, so the position checked below stays at the
        // sought value instead of moving on.
        episode.findViewById(R.id.pause).performClick();
        rig.deliver();

        // Calls the listener directly with fromUser true, as a drag would, to seek to 1500 ms. The
        // time text then shows 0:01 because 1500 ms is cut down to whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertEquals(1500, audio.getCurrentPosition());
        assertEquals("0:01", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        rig.deliver();
        // Rewind sets both the player position and the seek bar back to 0.
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());

        shadowOf(episode).clickMenuItem(R.id.stop);
        rig.deliver();
        assertTrue(audio.isStopped());
        // Stop clears the status to the same empty text shown before the first play.
        assertEquals("", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        // The share text holds the title, a part in parentheses that isn't checked, and the
        // episode address; only the two ends are compared, and the whole text is passed as the
        // failure message.
        String shared = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Listening to Episode 2: C (") && shared.endsWith(") " + EP2));

        // Up from a detail screen only finishes it
        shadowOf(episode).clickMenuItem(android.R.id.home);
        // No activity is started, so Up leaves the list underneath instead of launching a new one.
        assertNull(shadowOf(episode).getNextStartedActivity());
        assertTrue(episode.isFinishing());
    }

    /** An episode shown while another one plays keeps its saved position when that one pauses. */
    @Test
    public void episodeKeepsItsSavedPositionWhenAnotherEpisodePauses() {
        Podcast33427 list = rig.open(Podcast33427.class).get();
        // The saved position is set before the episode screen opens, so the seek bar starts at
        // 1500 even though nothing is playing EP2.
        cache.setProgress2(EP2, 1500);
        row(list, 1).performClick();
        Podcast33427_Episode episode = rig.next(list, Podcast33427_Episode.class).get();
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        assertEquals(1500, seekBar.getProgress());

        // Pausing row 0, the episode that is playing, through the list's menu must not overwrite
        // the seek bar of the episode on screen, which keeps its own 1500.
        rig.pick(list, 0, "Pause");

        assertTrue(audio.isPaused());
        assertEquals(1500, seekBar.getProgress());
    }

    /** The episode's header and control bar stand on the toolbar colour, on which their tinted texts read. */
    @Test
    public void episodeHeaderAndControlsReadOnTheToolbarColour() {
        Podcast33427 list = rig.open(Podcast33427.class).get();
        row(list, 1).performClick();
        Podcast33427_Episode episode = rig.next(list, Podcast33427_Episode.class).get();

        // Each header text and the play button must sit on colorPrimary, and each text must use
        // the contrast colour for it. Alpha is masked off with 0xFFFFFF, so only the red, green
        // and blue parts are compared.
        int toolbar = ScreenUtils.resolveColor(episode, R.attr.colorPrimary);
        for (int id : new int[]{R.id.title_text, R.id.track_text, R.id.date_text, R.id.status_text, R.id.time_current, R.id.time_total}) {
            TextView view = episode.findViewById(id);
            assertEquals(toolbar, backdrop(view));
            assertEquals(ScreenUtils.getContrastColor(toolbar) & 0xFFFFFF, view.getCurrentTextColor() & 0xFFFFFF);
        }
        assertEquals(toolbar, backdrop(episode.findViewById(R.id.play)));
    }

    /** The colour of the nearest background behind a view, white (the window's) if none. */
    private static int backdrop(View view) {
        // Walks up through parents that are Views and stops at the first one whose parent isn't.
        // Only a ColorDrawable counts, so a view with any other kind of background is looked
        // through.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getBackground() instanceof ColorDrawable) {
                return ((ColorDrawable) v.getBackground()).getColor();
            }
        }
        // Falls back to white when no view on the way up has a plain colour background.
        return Color.WHITE;
    }

    /** An episode the player can't open: its screen shows the error, which the stop that follows leaves in place. */
    @Test
    public void unplayableEpisodeKeepsItsError() {
        // Makes the shadow player throw IOException when it is given EP2's data source, so only
        // episode 2 fails to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("404"));
        Podcast33427 list = rig.open(Podcast33427.class).get();
        row(list, 1).performClick();
        Podcast33427_Episode episode = rig.next(list, Podcast33427_Episode.class).get();

        episode.findViewById(R.id.play).performClick();
        rig.deliver();
        // The failure leaves the player stopped, yet the status keeps Error instead of the empty
        // text a stop otherwise shows.
        assertTrue(audio.isStopped());
        assertEquals("Error", text(episode, R.id.status_text));
    }

    /** The list's context menu streams, pauses, rewinds and stops an episode. */
    @Test
    public void listContextMenuStreamsPausesRewindsAndStops() {
        Podcast33427 list = rig.open(Podcast33427.class).get();

        rig.pick(list, 1, "Stream");
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        // Advances the main looper by 1200 ms so the shadow player moves on. The pause below is
        // checked against at least 1000 rather than exactly 1200, so small differences in when
        // playback began do not matter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        rig.pick(list, 1, "Pause");
        assertTrue(audio.isPaused());
        assertTrue(audio.getCurrentPosition() >= 1000);

        rig.pick(list, 1, "Rewind");
        assertEquals(0, audio.getCurrentPosition());

        rig.pick(list, 1, "Stop");
        assertTrue(audio.isStopped());
    }

    /** Default play mode "download first": the episode is downloaded, then played from its file; the list deletes the download. */
    @Test
    public void downloadedEpisodePlaysFromItsFileAndItsDownloadIsDeletedFromTheList() {
        // commit rather than apply, so the play mode is written before the list reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast33427 list = rig.open(Podcast33427.class).get();
        row(list, 1).performClick();
        Podcast33427_Episode episode = rig.next(list, Podcast33427_Episode.class).get();

        episode.findViewById(R.id.play).performClick();
        rig.deliver();
        // The first play only downloads: the entry exists and the status says Downloaded. A second
        // play is needed to start from the file.
        assertTrue(cache.hasEntry(EP2));
        File file = new File(cache.getFilePath(EP2));
        assertEquals(8928, file.length());
        assertEquals("Downloaded", text(episode, R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        rig.deliver();
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        // isPlayingCachedFile shows that the second play used the download and did not stream.
        assertTrue(audio.isPlayingCachedFile());

        // Deleting through the list removes both the file and the cache entry and reports this in
        // a toast.
        rig.pick(list, 1, "Delete download");
        assertFalse(file.exists());
        assertFalse(cache.hasEntry(EP2));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    /** The episode's cache state and saved position come back in the list after the app restarts. */
    @Test
    public void cacheStateAndPositionComeBackAfterRestart() {
        ActivityController<Podcast33427> list = rig.open(Podcast33427.class);
        row(list.get(), 1).performClick();
        ActivityController<Podcast33427_Episode> episode = rig.next(list.get(), Podcast33427_Episode.class);
        episode.get().findViewById(R.id.play).performClick();
        rig.deliver();
        // Plays for 1200 ms, so the saved position shows as 0:01 once it is cut down to whole
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        episode.get().findViewById(R.id.pause).performClick();
        rig.deliver();
        // Both screens are paused and stopped, and pending work is delivered, before the services
        // are closed, so the position and status are handed over first.
        list.pause().stop();
        episode.pause().stop();
        rig.deliver();

        // Closing the rig and then rebinding through startServices drops all in-memory cache
        // state, so the row status below can only come from what was saved.
        rig.close();
        startServices();
        Podcast33427 again = rig.open(Podcast33427.class).get();
        assertEquals("Paused · 0:01", rows(again, R.id.row_status).get(1));
    }

    /** Podcast33428, the other copy: its list, its episode screen and its context menu. */
    @Test
    public void podcast33428ListsPlaysAndStopsItsEpisodes() {
        Podcast33428 list = rig.open(Podcast33428.class).get();
        assertEquals(Arrays.asList("Episode 1: G", "Episode 2: B"), rows(list, R.id.row_title));

        row(list, 1).performClick();
        Podcast33428_Episode episode = rig.next(list, Podcast33428_Episode.class).get();
        assertEquals("Episode 2: B", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        episode.findViewById(R.id.play).performClick();
        rig.deliver();
        assertEquals(SITE + "/podcast33428/podcast33428_ep2.mp3", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());

        rig.pick(list, 1, "Stop");
        assertTrue(audio.isStopped());
    }

    /** The list's context menu for a remote episode in each cache state. */
    @Test
    public void contextMenuFollowsTheEpisodesCacheState() {
        Podcast33427 list = rig.open(Podcast33427.class).get();
        String ep3 = SITE + "/podcast33427/podcast33427_ep3.mp3";

        // Row 2's menu with nothing saved offers only Stream and Share, and a saved position adds
        // Rewind. DOWNLOADING replaces Stream with Cancel download, while STREAMING drops the play
        // entry altogether.
        assertEquals(Arrays.asList("Stream", "Share"), contextMenu(list, 2));
        cache.setProgress2(ep3, 1000);
        assertEquals(Arrays.asList("Stream", "Rewind", "Share"), contextMenu(list, 2));
        cache.setStatus(ep3, CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList("Cancel download", "Rewind", "Share"), contextMenu(list, 2));
        cache.setStatus(ep3, CacheItem.CacheState.STREAMING);
        assertEquals(Arrays.asList("Rewind", "Share"), contextMenu(list, 2));
        // A true entry flag marks the episode as downloaded, which brings back a play entry as
        // Play and adds Delete download.
        cache.setEntryFlag(ep3, true);
        assertEquals(Arrays.asList("Play", "Rewind", "Delete download", "Share"), contextMenu(list, 2));
    }

    /**
     * Builds the EXPAND intent a manager expects: the resource ids of the podcast's four track
     * arrays, looked up by name, the file to save to, and a flag to save after expanding.
     * getIdentifier returns 0 for a name it can't find, so a wrong podcast name yields ids of 0
     * here rather than an error.
     */
    private Intent expandIntent(Class<?> manager, String prefix, String podcast) {
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
        // All extras share this key prefix, which is the same for both managers.
        String extra = "com.mivorio.dev711371.app835458.PlaylistManager.extra.";
        Resources res = app.getResources();
        expand.putExtra(extra + "FILES_RES_ID", res.getIdentifier(podcast + "_track_files", "array", app.getPackageName()));
        expand.putExtra(extra + "TITLES_RES_ID", res.getIdentifier(podcast + "_track_titles", "array", app.getPackageName()));
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", res.getIdentifier(podcast + "_track_descriptions", "array", app.getPackageName()));
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", res.getIdentifier(podcast + "_track_types", "array", app.getPackageName()));
        expand.putExtra(extra + "FILENAME", podcast + "_playlist.json");
        expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    /**
     * Registers a receiver with the local broadcast manager for the given actions and returns the
     * list that the receiver appends every matching broadcast to.
     */
    private List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding the DEFAULT category lets broadcasts that carry it match; broadcasts with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The manager reads the feed's items with enclosures into episodes, saves them and loads them back. */
    @Test
    public void managerParsesTheFeedIntoAPlaylistAndSavesIt() {
        String prefix = Podcast33427_PlaylistManager.getActionPrefix();
        List<Intent> loaded = listen(prefix + "broadcast.PLAYLIST_LOADED");
        // The current playlist is given only an id, and the saved expansion keeps that id, as the
        // reload check below shows.
        Podcast33427_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast33427/podcast_playlist_1", null).build());
        runIntentService(expandIntent(Podcast33427_PlaylistManager.class, prefix, "Podcast33427"));

        Playlist expanded = Podcast33427_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        AudioItem episode = expanded.getItem(1);
        assertEquals(EP2, episode.uri);
        assertEquals("Episode 2: C", episode.title);
        assertEquals("Two seconds of the note C.", episode.description);
        assertEquals("Mon, 09 Mar 2020 09:00:00 +0000", episode.date);
        // The episode duration is 2, counted in seconds, while the seek bar works in milliseconds.
        assertEquals(2, episode.duration);
        assertEquals(PlaylistStatus.SAVED, Podcast33427_PlaylistManager.getStatus(app));

        Podcast33427_PlaylistManager.setCurrentPlaylist(null);
        // The current playlist is cleared first, so the one found after loading can only come from
        // the saved file.
        runIntentService(Podcast33427_PlaylistManager.createLoadIntent(app, "Podcast33427_playlist.json"));
        idle();
        // Exactly one PLAYLIST_LOADED broadcast arrives once the looper has run.
        assertEquals(1, loaded.size());
        assertEquals("Podcast33427/podcast_playlist_1", Podcast33427_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(EP2, Podcast33427_PlaylistManager.getCurrentPlaylist().getItem(1).uri);
    }

    /** Both managers: a cancelled EXPAND reports one error and keeps the status CANCELLED_EXPANDING. */
    @Test
    public void cancelledExpandSendsOneError() throws Exception {
        Class<?>[] managers = {Podcast33427_PlaylistManager.class, Podcast33428_PlaylistManager.class};
        String[] prefixes = {Podcast33427_PlaylistManager.getActionPrefix(), Podcast33428_PlaylistManager.getActionPrefix()};
        Podcast33427_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast33427/podcast_playlist_1", null).build());
        Podcast33428_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast33428/podcast_playlist_2", null).build());
        for (int i = 0; i < managers.length; i++) {
            List<Intent> errors = listen(prefixes[i] + "broadcast.ERROR");
            Intent expand = expandIntent(managers[i], prefixes[i], managers[i].getSimpleName().replace("_PlaylistManager", ""));
            // The service is built and created without handling the intent, so CANCEL can reach
            // onStartCommand before EXPAND is handled.
            IntentService manager = (IntentService) Robolectric.buildIntentService(
                    managers[i].asSubclass(IntentService.class), expand).create().get();
            manager.onStartCommand(new Intent(prefixes[i] + "action.CANCEL", null, app, managers[i]), 0, 1);
            // onHandleIntent is protected, so it is called by reflection to run the expand on this
            // thread straight after the cancel.
            Method handle = managers[i].getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, expand);
            idle();

            assertEquals(1, errors.size());
            assertEquals("CANCELLED_EXPANDING",
                    errors.get(0).getStringExtra("com.mivorio.dev711371.app835458.PlaylistManager.extra.STATUS"));
            // The status is kept in shared preferences named after the action prefix with its last
            // character dropped.
            assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(
                    prefixes[i].substring(0, prefixes[i].length() - 1), Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    /** The refresh item shows its spinner while the feed is expanded again. */
    @Test
    public void refreshShowsTheSpinnerUntilTheFeedIsExpanded() {
        Podcast33428 list = rig.open(Podcast33428.class).get();
        MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);

        // The refresh action view is expanded as soon as refresh is clicked. It collapses once
        // queued work is delivered, and the list again shows its two episodes.
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        rig.deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, rows(list, R.id.row_title).size());
    }
}
