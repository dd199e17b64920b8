/*
 * Runs more podcast screens through the same AppRig setup, with episodes that are 3000 ms long and
 * a 1000dp-high screen configuration. One test drives Podcast33429's long-press menu through
 * stream, pause, rewind and stop, and then deletes a download made directly through the cache
 * service. The other two start episodes from their own screens: a bundled Podcast33430 episode,
 * and a Podcast34279 episode in download mode, which plays only on the second press.
 */
package com.mivorio.dev711371.app835458;

import static com.mivorio.dev711371.app835458.AppRig.row;
import static com.mivorio.dev711371.app835458.AppRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The long-press menu of an episode in the list and the faults these podcasts no longer have. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast2FaultsTest {
    @Rule
    public final AppRig rig = new AppRig(3000);
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Binds the player with no intent and the cache service with AppRig.CACHE_START before any
        // screen opens.
        player = rig.bind(AudioService.class, null);
        cache = rig.bind(AudioCacheService.class, AppRig.CACHE_START);
    }

    @Test
    public void longPressMenuStreamsPausesRewindsStopsAndDeletesTheDownload() {
        Podcast33429 list = rig.open(Podcast33429.class).get();
        String episode2 = "Morning Notes, episode 2";

        rig.pick(list, 1, "Stream");
        assertTrue(player.isPlaying());
        assertEquals(episode2, player.getCurrentItem().title);
        // isStreaming confirms that the Stream entry played from the network and not from a
        // downloaded file.
        assertTrue(player.isStreaming());

        // One second on the main looper, so the pause below holds a position of at least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        rig.pick(list, 1, "Pause");
        assertTrue(player.isPaused());
        assertTrue(player.getCurrentPosition() >= 1000);

        rig.pick(list, 1, "Rewind");
        assertEquals(0, player.getCurrentPosition());

        rig.pick(list, 1, "Stop");
        assertTrue(player.isStopped());

        // A downloaded episode offers its deletion.
        String uri = player.getPlaylist().getUri(1);
        cache.downloadFile(uri, false);
        rig.deliver();
        assertTrue(cache.hasEntry(uri));
        rig.pick(list, 1, "Delete download");
        assertFalse(cache.hasEntry(uri));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    /** Podcast33430_Episode checked the bundled slot for a live stream, so bundled episodes never started. */
    @Test
    public void bundledEpisodeStartsFromItsScreen() {
        Podcast33430 list = rig.open(Podcast33430.class).get();
        row(list, 3).performClick();
        Podcast33430_Episode screen = rig.next(list, Podcast33430_Episode.class).get();

        // The click goes to the view with id buttons, and after delivery the bundled episode must
        // be playing.
        screen.findViewById(R.id.buttons).performClick();
        rig.deliver();
        assertTrue(player.isPlaying());
        assertEquals("Welcome to Garden Talk", player.getCurrentItem().title);
    }

    /** Podcast34279_Episode called a two-argument startDownload where it meant downloadFile. */
    @Test
    public void downloadModeDownloadsTheEpisodeBeforePlayingIt() {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        Podcast34279 list = rig.open(Podcast34279.class).get();
        row(list, 2).performClick();
        Podcast34279_Episode screen = rig.next(list, Podcast34279_Episode.class).get();
        String uri = player.getPlaylist().getUri(2);

        // The first press downloads and shows Downloaded; only the second press starts playback.
        screen.findViewById(R.id.buttons).performClick();
        rig.deliver();
        assertTrue(cache.hasEntry(uri));
        assertEquals("Downloaded", text(screen, R.id.status_text));

        screen.findViewById(R.id.buttons).performClick();
        rig.deliver();
        assertTrue(player.isPlaying());
        assertEquals("Story Hour, episode 1", player.getCurrentItem().title);
    }
}
