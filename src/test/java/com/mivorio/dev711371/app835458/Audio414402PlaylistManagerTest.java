/*
 * Tests the playlist manager by calling onHandleIntent directly with chosen actions and extras. A
 * receiver records every local broadcast, and the static current playlist and saved status are
 * checked after each step. setUp installs an empty playlist with an id before each test, as the
 * screen does.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio414402PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev711371.app835458.Audio414402.PlaylistManager.";
    /**
     * Extra keys share this prefix, while action names carry the screen-specific PREFIX.
     */
    private static final String EXTRA = "com.mivorio.dev711371.app835458.PlaylistManager.extra.";
    private static final String FILE = "Audio414402_playlist.json";

    /**
     * Each broadcast as its name after "broadcast.", plus its status extra when present, e.g.
     * "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private final List<String> received = new ArrayList<>();
    private Application app;
    private Audio414402_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Only broadcasts sent with CATEGORY_DEFAULT are heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // PREFIX + "broadcast.PLAYLIST_SAVED" is cut to "PLAYLIST_SAVED" by skipping both
                // prefixes.
                received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        // Only created: the tests call onHandleIntent themselves, so no queued command runs on its
        // own.
        manager = Robolectric.buildIntentService(Audio414402_PlaylistManager.class).create().get();
        // What the screen's expandPlaylist hands over: the empty playlist with its id.
        Audio414402_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio414402/playlist_0", "Sounds").build());
    }

    private void handle(String action, Intent extras) {
        // Every action names the same file, so a later LOAD reads what EXPAND saved.
        manager.onHandleIntent(extras.setAction(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE));
        // Local broadcasts arrive through the main looper, so idling delivers them to received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent expandIntent() {
        // Resource ids of the parallel arrays describing the three tracks; SAVE_AFTER_EXPANDING
        // makes EXPAND also write the file.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio414402_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio414402_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio414402_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio414402_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadOfAMissingFileIsFollowedByExpandWhichSavesForTheNextLoad() {
        // No file exists yet, so this LOAD reports NOT_FOUND.
        handle("LOAD", new Intent());
        handle("EXPAND", expandIntent());
        assertEquals(3, Audio414402_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio414402_PlaylistManager.getStatus(app));

        // Clearing the current playlist makes the second LOAD take its contents from the file
        // alone.
        Audio414402_PlaylistManager.setCurrentPlaylist(null);
        handle("LOAD", new Intent());
        Playlist loaded = Audio414402_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio414402/playlist_0", loaded.id);
        assertEquals("Buzz", loaded.getItem(2).title);
        // A playlist just loaded from the file counts as FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio414402_PlaylistManager.getStatus(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
    }

    @Test
    public void unreadableSavedPlaylistEndsTheLoadWithErrorLoading() throws Exception {
        // Junk in the app's private file makes parsing fail instead of the file being missing.
        try (java.io.OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle("LOAD", new Intent());
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio414402_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelledExpandReportsOneError() {
        // The cancel arrives through onStartCommand, as a running service would get it, before the
        // expand is handled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        handle("EXPAND", expandIntent());
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), received);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio414402_PlaylistManager.getStatus(app));
    }
}
