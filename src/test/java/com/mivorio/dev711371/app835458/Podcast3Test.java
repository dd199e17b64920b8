package com.mivorio.dev711371.app835458;

import static com.mivorio.dev711371.app835458.Podcast3Rig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** P1 and P2 for Podcast34329, Podcast34461, Podcast35039 and Podcast_1600031112_9e84feaac8. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Podcast3Test {

    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() {
        return Arrays.asList(new Object[][] {
            {"Podcast34329", "River Walks"},
            {"Podcast34461", "Kitchen Table"},
            {"Podcast35039", "Night Sky"},
            {"Podcast_1600031112_9e84feaac8", "Workshop Hour"},
        });
    }

    private final String podcast;
    private final String show;

    public Podcast3Test(String podcast, String show) {
        this.podcast = podcast;
        this.show = show;
    }

    @Test
    public void opensWithTheEpisodesOfItsFeed() throws Exception {
        Podcast3Rig rig = new Podcast3Rig();
        Activity list = rig.openFromHome(podcast).get();

        assertEquals(Arrays.asList(show + ", episode 3", show + ", episode 2", show + ", episode 1"),
                Podcast3Rig.rowTitles(list));
    }

    @Test
    public void tappedEpisodeShowsItselfAndPlaysPausesAndSeeks() throws Exception {
        Podcast3Rig rig = new Podcast3Rig();
        Activity list = rig.openFromHome(podcast).get();

        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(list.getClass().getName() + "_Episode", intent.getComponent().getClassName());
        Activity episode = Podcast3Rig.open(intent).get();
        rig.deliver();
        assertEquals(show + ", episode 2", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("0:04", text(episode, R.id.time_total));

        View buttons = episode.findViewById(R.id.buttons);
        buttons.performClick();
        rig.deliver();
        assertTrue(rig.player.isPlaying());
        assertEquals(show + ", episode 2", rig.player.getCurrentItem().title);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        buttons.performClick();
        rig.deliver();
        assertTrue(rig.player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Podcast3Rig.idle();
        assertEquals(2000, rig.player.getCurrentPosition());
        assertEquals("0:02", text(episode, R.id.time_current));
    }
}
