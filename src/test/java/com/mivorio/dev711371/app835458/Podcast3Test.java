/*
 * Runs two checks over four podcast apps, finding their classes by name: the list activity is
 * AppRig.P, a dot and the parameter name, and its episode screen is the list's runtime class name
 * plus "_Episode". One check reads the list's three episode titles in order. The other taps the
 * second row, then plays, pauses and seeks on the episode screen, asserting against the bound
 * AudioService and against the screen's own labels and button visibility. The player is bound with
 * its start action and the cache service with the rig's cache start before every test.
 */
package com.mivorio.dev711371.app835458;

import static com.mivorio.dev711371.app835458.AppRig.row;
import static com.mivorio.dev711371.app835458.AppRig.rows;
import static com.mivorio.dev711371.app835458.AppRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** The lists and episode screens of Podcast34329, Podcast34461, Podcast35039 and Podcast_1600031112_9e84feaac8. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Podcast3Test {

    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() {
        // Each row holds the simple class name and the show title that prefixes each episode
        // title; none has a bundled episode, so every list is three long.
        return Arrays.asList(new Object[][] {
            {"Podcast34329", "River Walks"},
            {"Podcast34461", "Kitchen Table"},
            {"Podcast35039", "Night Sky"},
            {"Podcast_1600031112_9e84feaac8", "Workshop Hour"},
        });
    }

    @Rule
    public final AppRig rig = new AppRig(4000);
    private final String podcast;
    private final String show;
    private AudioService player;

    public Podcast3Test(String podcast, String show) {
        this.podcast = podcast;
        this.show = show;
    }

    @Before
    public void setUp() {
        player = rig.bind(AudioService.class, AudioService.ACTION_START);
        rig.bind(AudioCacheService.class, AppRig.CACHE_START);
    }

    private Activity openList() throws Exception {
        // Class.forName throws if the name matches no class, and asSubclass throws if the class is
        // not an Activity, so a mistyped parameter fails the run instead of opening the wrong
        // screen.
        return rig.open(Class.forName(AppRig.P + "." + podcast).asSubclass(Activity.class)).get();
    }

    @Test
    public void opensWithTheEpisodesOfItsFeed() throws Exception {
        Activity list = openList();

        assertEquals(Arrays.asList(show + ", episode 3", show + ", episode 2", show + ", episode 1"),
                rows(list, R.id.row_title));
    }

    @Test
    public void tappedEpisodeShowsItselfAndPlaysPausesAndSeeks() throws Exception {
        Activity list = openList();

        row(list, 1).performClick();
        // The episode class is derived from the list's runtime class, so each parameter needs a
        // matching "_Episode" activity.
        Activity episode = rig.next(list, Class.forName(list.getClass().getName() + "_Episode").asSubclass(Activity.class)).get();
        assertEquals(show + ", episode 2", text(episode, R.id.title_text));
        // The total is 3 because these lists carry only the feed's episodes.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // The track length is shown as minutes and seconds before playback has started.
        assertEquals("0:04", text(episode, R.id.time_total));

        View buttons = episode.findViewById(R.id.buttons);
        buttons.performClick();
        rig.deliver();
        assertTrue(player.isPlaying());
        assertEquals(show + ", episode 2", player.getCurrentItem().title);
        // While the episode plays, the buttons view shows its pause control, and after the second
        // click it shows play instead.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        buttons.performClick();
        rig.deliver();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The seek is made while paused, at 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppRig.idle();
        assertEquals(2000, player.getCurrentPosition());
        // 2000 ms reads back as 0:02 in the current-time label, so the screen follows the seek as
        // well as the player.
        assertEquals("0:02", text(episode, R.id.time_current));
    }
}
