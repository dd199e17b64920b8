package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** P3 (the long-press menu of an episode in the list) and the mended faults of these podcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast2FaultsTest {
    private Podcast2Rig rig;

    @Before
    public void setUp() throws Exception {
        rig = new Podcast2Rig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private View row(RecyclerView recycler, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return recycler.getChildAt(position);
    }

    @Test
    public void longPressMenuStreamsPausesRewindsStopsAndDeletesTheDownload() {
        Podcast33429 list = rig.openFromHome(Podcast33429.class);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        AudioService player = rig.player();
        String episode2 = "Morning Notes, episode 2";

        Podcast2Rig.pickFromContextMenu(row(recycler, 1), "Stream");
        rig.deliver();
        assertTrue(player.isPlaying());
        assertEquals(episode2, player.getCurrentItem().title);
        assertTrue(player.isStreaming());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Podcast2Rig.pickFromContextMenu(row(recycler, 1), "Pause");
        rig.deliver();
        assertTrue(player.isPaused());
        assertTrue(player.getCurrentPosition() >= 1000);

        Podcast2Rig.pickFromContextMenu(row(recycler, 1), "Rewind");
        rig.deliver();
        assertEquals(0, player.getCurrentPosition());

        Podcast2Rig.pickFromContextMenu(row(recycler, 1), "Stop");
        rig.deliver();
        assertTrue(player.isStopped());

        // A downloaded episode offers its deletion.
        AudioCacheService cache = rig.cache.get();
        String uri = player.getPlaylist().getUri(1);
        cache.downloadFile(uri, false);
        rig.deliver();
        assertTrue(cache.hasEntry(uri));
        Podcast2Rig.pickFromContextMenu(row(recycler, 1), "Delete download");
        rig.deliver();
        assertFalse(cache.hasEntry(uri));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    /** F7: Podcast33430_Episode checked the bundled slot for a live stream, so bundled episodes never started. */
    @Test
    public void bundledEpisodeStartsFromItsScreen() {
        Podcast33430 list = rig.openFromHome(Podcast33430.class);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        row(recycler, 3).performClick();
        Podcast33430_Episode screen = rig.openStarted(list, Podcast33430_Episode.class);

        screen.findViewById(R.id.buttons).performClick();
        rig.deliver();
        AudioService player = rig.player();
        assertTrue(player.isPlaying());
        assertEquals("Welcome to Garden Talk", player.getCurrentItem().title);
    }

    /** Podcast34279_Episode called a two-argument startDownload where it meant downloadFile. */
    @Test
    public void downloadModeDownloadsTheEpisodeBeforePlayingIt() {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        Podcast34279 list = rig.openFromHome(Podcast34279.class);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        row(recycler, 2).performClick();
        Podcast34279_Episode screen = rig.openStarted(list, Podcast34279_Episode.class);
        AudioService player = rig.player();
        String uri = player.getPlaylist().getUri(2);

        screen.findViewById(R.id.buttons).performClick();
        rig.deliver();
        assertTrue(rig.cache.get().hasEntry(uri));
        assertEquals("Downloaded", ((TextView) screen.findViewById(R.id.status_text)).getText().toString());

        screen.findViewById(R.id.buttons).performClick();
        rig.deliver();
        assertTrue(player.isPlaying());
        assertEquals("Story Hour, episode 1", player.getCurrentItem().title);
    }
}
