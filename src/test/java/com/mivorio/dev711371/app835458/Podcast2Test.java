/*
 * Runs the same two checks against four podcast apps, each parameter row supplying the show title,
 * an optional bundled episode title, the list, episode and playlist-manager classes and the
 * manager's own static playlist setter. The first test opens the list and taps its second row. It
 * then plays, seeks and pauses on the episode screen, reading the results from the bound
 * AudioService and from the list's status column. The second seeds the manager with a trackless
 * playlist, queues an EXPAND, delivers a CANCEL ahead of it and records every ERROR broadcast.
 * AppRig opens the activities, binds the services and delivers work between them.
 */
package com.mivorio.dev711371.app835458;

import static com.mivorio.dev711371.app835458.AppRig.row;
import static com.mivorio.dev711371.app835458.AppRig.rows;
import static com.mivorio.dev711371.app835458.AppRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.IntentServiceController;

/** The lists and episode screens of Podcast33429, 33430, 33431 and 34279, and their managers' cancelled EXPAND. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast2Test {
    /**
     * Each row must follow the constructor's seven-argument order; element 0 names the run through
     * "{0}" and also builds the manager's broadcast prefix in the cancel test.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> copies() {
        // Podcast33430 has a bundled episode after its feed's.
        return Arrays.asList(
                new Object[] {"Podcast33429", "Morning Notes", "", Podcast33429.class,
                        Podcast33429_Episode.class, Podcast33429_PlaylistManager.class,
                        (Consumer<Playlist>) Podcast33429_PlaylistManager::setCurrentPlaylist},
                new Object[] {"Podcast33430", "Garden Talk", "Welcome to Garden Talk", Podcast33430.class,
                        Podcast33430_Episode.class, Podcast33430_PlaylistManager.class,
                        (Consumer<Playlist>) Podcast33430_PlaylistManager::setSharedPlaylist},
                new Object[] {"Podcast33431", "Tech Minute", "", Podcast33431.class,
                        Podcast33431_Episode.class, Podcast33431_PlaylistManager.class,
                        (Consumer<Playlist>) Podcast33431_PlaylistManager::setLoadedPlaylist},
                new Object[] {"Podcast34279", "Story Hour", "", Podcast34279.class,
                        Podcast34279_Episode.class, Podcast34279_PlaylistManager.class,
                        (Consumer<Playlist>) Podcast34279_PlaylistManager::setCurrentPlaylist});
    }

    @Rule
    public final AppRig rig = new AppRig(3000);
    private AudioService player;
    private final String name;
    private final String show;
    private final List<String> episodes = new ArrayList<>();
    private final Class<? extends Activity> podcast;
    private final Class<? extends Activity> episode;
    private final Class<? extends IntentService> manager;
    /**
     * The setter differs per manager (setCurrentPlaylist, setSharedPlaylist or setLoadedPlaylist),
     * so it is passed in as a Consumer rather than called by name.
     */
    private final Consumer<Playlist> handOver;

    public Podcast2Test(String name, String show, String bundled, Class<? extends Activity> podcast,
            Class<? extends Activity> episode, Class<? extends IntentService> manager, Consumer<Playlist> handOver) {
        this.name = name;
        this.show = show;
        // Newest first, so row index 1 is always episode 2.
        episodes.addAll(Arrays.asList(show + ", episode 3", show + ", episode 2", show + ", episode 1"));
        // An empty string means no fourth row; only the Podcast33430 row has one, so its list
        // holds four titles and its track text reads "2 of 4".
        if (!bundled.isEmpty())
            episodes.add(bundled);
        this.podcast = podcast;
        this.episode = episode;
        this.manager = manager;
        this.handOver = handOver;
    }

    @Before
    public void setUp() {
        // The player is bound with a null start action and kept, so later assertions can read its
        // state directly.
        player = rig.bind(AudioService.class, null);
        // The cache service is bound as well, because the list's status rows are driven by the
        // cache.
        rig.bind(AudioCacheService.class, AppRig.CACHE_START);
    }

    @Test
    public void listsTheFeedsEpisodesWhoseScreenPlaysPausesAndSeeks() {
        Activity list = rig.open(podcast).get();
        // rows collects the row_title text of every row, top to bottom, so order matters as well
        // as content.
        assertEquals(episodes, rows(list, R.id.row_title));

        row(list, 1).performClick();
        // rig.next builds the episode activity from the intent that the tap on the list started.
        Activity screen = rig.next(list, episode).get();
        assertEquals(show + ", episode 2", text(screen, R.id.title_text));
        // The position counts from 1, and the total includes the bundled episode when there is
        // one.
        assertEquals("2 of " + episodes.size(), text(screen, R.id.track_text));

        // The same buttons view toggles playback: this first click plays, and the later click on
        // it pauses.
        screen.findViewById(R.id.buttons).performClick();
        // deliver runs after each action so that the player has acted on the screen's request
        // before it is asserted.
        rig.deliver();
        assertTrue(player.isPlaying());
        assertEquals(show + ", episode 2", player.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's listener is called directly with fromUser true, as a drag would call it,
        // asking for 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        rig.deliver();
        assertEquals(1500, player.getCurrentPosition());

        screen.findViewById(R.id.buttons).performClick();
        rig.deliver();
        assertTrue(player.isPaused());
        // The list behind follows the cache: the episode's state and its saved position; an episode
        // the list played on opening is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Row 1 is the tapped episode; the other rows are checked in the loop below.
        List<String> states = rows(list, R.id.row_status);
        // remove(1) both checks the tapped row and drops it from the loop; 1500 ms appears as 0:01
        // because the seconds are truncated.
        assertEquals("Paused · 0:01", states.remove(1));
        for (String state : states) {
            // The state text is passed as the message, so a failure shows the unexpected status.
            assertTrue(state, state.isEmpty() || state.equals("Stopped"));
        }
    }

    @Test
    public void cancelledExpandReportsOneError() {
        // Actions and broadcasts carry the per-podcast name, for example AppRig.P +
        // ".Podcast33429.PlaylistManager.", while the STATUS extra below uses the shared name
        // without it.
        String prefix = AppRig.P + "." + name + ".PlaylistManager.";
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        // The filter must list every category the broadcast carries, so DEFAULT is added for it to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(AppRig.P + ".PlaylistManager.extra.STATUS"));
            }
        }, filter);

        // What the screen's expandPlaylist hands over: the playlist with its id, still without tracks.
        handOver.accept(new Playlist.PlaylistBuilder(name + "/podcast_playlist", show).build());
        // create only builds the service; the EXPAND intent given here is not handled until
        // handleIntent.
        IntentServiceController<? extends IntentService> service =
                Robolectric.buildIntentService(manager, new Intent(prefix + "action.EXPAND")).create();
        // The CANCEL goes through onStartCommand with startId 1, so it reaches the service before
        // the queued EXPAND is handled.
        service.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // handleIntent runs onHandleIntent with the EXPAND intent passed to buildIntentService.
        service.handleIntent();
        // Idling the main looper delivers the local broadcasts to the receiver before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry is expected: the cancel status and no second error from the EXPAND
        // itself.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
    }
}
