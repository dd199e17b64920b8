/*
 * Robolectric tests that drive the podcast list activities, the audio player, the cache service
 * and the playlist manager intent services through the shared AppRig rule. Before each test the
 * player and cache services are bound. Each test then opens an activity or creates a manager,
 * works its long-press menu or sends it intents, advances the main looper, and checks the player
 * state, the cache entries, the dialog's text views or the ERROR broadcasts.
 */
package com.mivorio.dev711371.app835458;

import static com.mivorio.dev711371.app835458.AppRig.contextMenu;
import static com.mivorio.dev711371.app835458.AppRig.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The episode list's long-press menu and faults Podcast34329 … _1600031112's copies no longer have. */
@RunWith(RobolectricTestRunner.class)
public class Podcast3MenuTest {
    /**
     * Prefix of the manager's extra keys, joined with a key name such as "STATUS" or
     * "FILES_RES_ID".
     */
    private static final String EXTRA = "com.mivorio.dev711371.app835458.PlaylistManager.extra.";

    /**
     * JUnit 4 requires a field marked as a rule to be public.
     */
    @Rule
    public final AppRig rig = new AppRig(4000);
    /**
     * Both fields are reassigned in setUp, so each test works with freshly bound services.
     */
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // The player is bound with its start action and the cache with the rig's cache start
        // action.
        player = rig.bind(AudioService.class, AudioService.ACTION_START);
        cache = rig.bind(AudioCacheService.class, AppRig.CACHE_START);
    }

    @Test
    public void longPressPausesRewindsStreamsAndStopsAnEpisode() throws Exception {
        Activity list = rig.open(Podcast34329.class).get();
        // The list plays its newest episode, whose menu follows the player: no Stream while it streams
        assertTrue(player.isPlaying());
        assertEquals("River Walks, episode 3", player.getCurrentItem().title);
        // contextMenu returns the titles of row 0's menu in order, so this also checks that Stream
        // is absent while the episode plays.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind"), contextMenu(list, 0));
        // Dismissing the open menu dialog and running 1500 ms of queued main-looper work leaves
        // the list idle before the first pick.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        rig.pick(list, 0, "Pause");
        assertTrue(player.isPaused());
        // A position above zero shows that playback advanced before the pause, which gives Rewind
        // something to reset.
        assertTrue(player.getCurrentPosition() > 0);

        rig.pick(list, 0, "Rewind");
        // Rewind brings the position to 0 while the player stays paused.
        assertEquals(0, player.getCurrentPosition());

        rig.pick(list, 0, "Stream");
        assertTrue(player.isPlaying());

        rig.pick(list, 0, "Stop");
        assertTrue(player.isStopped());
        // Once stopped, Stream is the only entry offered.
        assertEquals(Arrays.asList("Stream"), contextMenu(list, 0));
    }

    /**
     * Podcast35039: its cache check read "storage available" where the siblings read "keep
     * downloads", so losing the storage dropped every download. A download survives it now, and the
     * long-press deletes it.
     */
    @Test
    public void downloadedEpisodeSurvivesTheCacheCheckAndLongPressDeletesIt() throws Exception {
        // commit writes synchronously, so the download mode is stored before the activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ActivityController<Podcast35039> listController = rig.open(Podcast35039.class);
        Activity list = listController.get();
        row(list, 1).performClick();
        // The episode screen is built from the intent the list started when row 1 was clicked.
        ActivityController<Podcast35039_Episode> episode =
                Robolectric.buildActivity(Podcast35039_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        AppRig.idle();
        // The list is paused and stopped the way it would be once the episode screen covers it.
        listController.pause().stop();
        rig.deliver();
        episode.get().findViewById(R.id.buttons).performClick();
        rig.deliver();
        // Index 1 matches the row that was clicked.
        String uri = Podcast35039_PlaylistManager.getCurrentPlaylist().getUri(1);
        assertTrue(cache.hasEntry(uri));
        File download = new File(cache.getFilePath(uri));
        assertTrue(download.exists());

        // Back from the episode, with the storage gone: the list checks its cache entries again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The storage is unmounted before the episode closes, so the list's restart sees it gone.
        episode.pause().stop().destroy();
        // Restart, start and resume repeat a return to the list, which runs its cache check again.
        listController.restart().start().resume();
        rig.deliver();
        assertTrue(cache.hasEntry(uri));

        // The storage is mounted again so the delete can remove the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rig.pick(list, 1, "Delete download");
        assertFalse(cache.hasEntry(uri));
        assertFalse(download.exists());
    }

    /**
     * The tags of an episode's file reached the track info dialog as blanks. No long-press menu
     * offers track info (group 6), so the list's menu handler is called as the entry would call it.
     */
    @Test
    public void trackInfoOfAnEpisodeShowsTheTagsOfItsFile() throws Exception {
        Activity list = rig.open(Podcast34461.class).get();
        // The shadow retriever answers only for a matching data source, so the key is built from
        // row 0's URI with no headers.
        DataSource file = DataSource.toDataSource(
                Podcast34461_PlaylistManager.getCurrentPlaylist().getUri(0), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kitchen crew");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Background AsyncTask work now runs inline, so the tags are read without a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        // Only the group id is set; the item id is 0.
        trackInfo.setGroupId(6);

        list.onContextItemSelected(trackInfo);
        // Runs the posted work that fills and shows the dialog.
        AppRig.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Kitchen crew", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Season 1", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    /** The managers' EXPAND went on after a cancel and sent a second ERROR (ERROR_EXPANDING). */
    @Test
    public void cancelledExpandReportsOnlyTheCancel() throws Exception {
        // Collects the STATUS extra of each ERROR broadcast, in the order they arrive.
        final List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Podcast34461_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        // A filter matches an intent only if it holds every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        // The playlist is set before the service is created.
        Podcast34461_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast34461/podcast_playlist", "Kitchen Table").build());
        Podcast34461_PlaylistManager manager = Robolectric.buildIntentService(Podcast34461_PlaylistManager.class).create().get();

        // CANCEL goes through onStartCommand, while EXPAND calls onHandleIntent directly on the
        // test thread, so EXPAND runs after the cancel has been delivered.
        manager.onStartCommand(new Intent(Podcast34461_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(Podcast34461_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast34461_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast34461_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast34461_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast34461_track_types));
        AppRig.idle();

        // Exactly one ERROR broadcast is expected, carrying CANCELLED_EXPANDING.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), statuses);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast34461_PlaylistManager.getStatus(manager));
    }

    /** Podcast_1600031112_9e84feaac8's manager gave the expanded playlist the channel URL as its title. */
    @Test
    public void expandedPlaylistKeepsItsTitle() throws Exception {
        // The starting playlist's title is the value the expanded playlist is expected to keep.
        Podcast_1600031112_9e84feaac8_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("Podcast_1600031112_9e84feaac8/podcast_playlist", "Workshop Hour").build());
        Podcast_1600031112_9e84feaac8_PlaylistManager manager =
                Robolectric.buildIntentService(Podcast_1600031112_9e84feaac8_PlaylistManager.class).create().get();

        // EXPAND is handled directly on the test thread, so the playlist is replaced before the
        // assertions run.
        manager.onHandleIntent(new Intent(Podcast_1600031112_9e84feaac8_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1600031112_9e84feaac8_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1600031112_9e84feaac8_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1600031112_9e84feaac8_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1600031112_9e84feaac8_track_types));

        Playlist expanded = Podcast_1600031112_9e84feaac8_PlaylistManager.getCurrentPlaylist();
        // Three entries come from the expanded track arrays.
        assertEquals(3, expanded.size());
        assertEquals("Workshop Hour", expanded.title);
    }
}
