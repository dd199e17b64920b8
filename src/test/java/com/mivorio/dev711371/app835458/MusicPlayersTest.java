package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mivorio.localsite.LocalSite;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The music players Audio536256, Audioplayer_1600032227_f0023e4b80 and Audio471983: opened from
 * the home screen, with AudioService bound as the device's player (ShadowMediaPlayer), their
 * playlist managers run on the intents the screens start, and the local stand-in site serving the
 * feeds, the live stream and its Shoutcast statistics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class MusicPlayersTest {
    private static final int TRACK_MILLIS = 3000;

    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        LocalSite.start();
        // A track-info task runs off the main thread, and execute() returns once it is done; its
        // result reaches the screen when the main looper runs. A bundled track's tags are found by
        // its place in the APK.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        LocalSite.stop();
    }

    /** Opens a screen from its entry on the home screen. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int entry = Arrays.asList(home.getParentClassNamesArray()).indexOf(screen.getName());
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(entry);
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        deliver();
        return controller;
    }

    /** The system's part: the started services get the screens' intents (in order). */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            String name = command.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(command, 0, 1);
            } else {
                runManager(command);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static void runManager(Intent command) {
        try {
            Class<? extends IntentService> manager =
                    (Class<? extends IntentService>) Class.forName(command.getComponent().getClassName());
            IntentService instance = Robolectric.buildIntentService(manager, command).create().get();
            manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(instance, command);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> rowTitles(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private static void pickFromContextMenu(Activity screen, int position, String entry) {
        row(screen, position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    /**
     * The shown track info dialog (2): its title text and the sections it shows. Then it is closed
     * and, since Robolectric prepares a managed dialog only when it creates it, removed.
     */
    private static String trackInfo(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView section = dialog.findViewById(id);
            if (section.getVisibility() == View.VISIBLE) {
                text.append(" | ").append(section.getText());
            }
        }
        dialog.dismiss();
        screen.removeDialog(2);
        return text.toString();
    }

    private void addTags(String asset, String artist, String album, String year) throws Exception {
        try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource("asset@" + file.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    @Test
    public void audioplayerListsItsTracksAndPlaysTheFirst() {
        Activity screen = open(Audioplayer_1600032227_f0023e4b80.class).get();

        assertEquals(Arrays.asList("C5", "G5", "C6", "Tone radio"), rowTitles(screen));
        assertTrue(service.isPlaying());
        assertEquals("C5", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void audio536256ExpandsItsFeedOnceAndThenLoadsTheSavedPlaylist() {
        ActivityController<Audio536256> first = open(Audio536256.class);

        List<String> tracks = Arrays.asList("A4", "E5", "Tone radio", "G4", "B4");
        assertEquals(tracks, rowTitles(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audio536256_PlaylistManager.getStatus(first.get()));
        assertEquals("A4", service.getCurrentItem().title);
        first.pause().stop().destroy();
        deliver();

        Activity again = open(Audio536256.class).get();
        assertEquals(tracks, rowTitles(again));
        assertEquals(PlaylistStatus.SAVED, Audio536256_PlaylistManager.getStatus(again));
    }

    @Test
    public void audio536256DoesNotInterruptAnotherListWhenItOpens() {
        open(Audioplayer_1600032227_f0023e4b80.class);
        assertEquals("C5", service.getCurrentItem().title);

        open(Audio536256.class);

        assertTrue(service.isPlaying());
        assertEquals("C5", service.getCurrentItem().title);
    }

    @Test
    public void aTapPlaysThroughTheServiceWhichTheControlBarDrives() {
        Activity screen = open(Audio536256.class).get();
        TextView time = screen.findViewById(R.id.time_current);

        row(screen, 1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("E5", service.getCurrentItem().title);
        assertEquals("E5", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The time blinks while paused.
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            shown.add(time.getVisibility());
        }
        assertTrue(shown.contains(View.INVISIBLE) && shown.contains(View.VISIBLE));

        screen.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Tone radio", service.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("A4", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("0:02", time.getText().toString());
    }

    @Test
    public void repeatAndShuffleMenusChangeThePlayOrder() {
        Activity screen = open(Audioplayer_1600032227_f0023e4b80.class).get();
        ShadowActivity shadow = shadowOf(screen);
        row(screen, 3).performClick();
        deliver();

        shadow.clickMenuItem(R.id.repeat_mode_all);
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("C5", service.getCurrentItem().title);

        shadow.clickMenuItem(R.id.repeat_mode_single);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        assertEquals("C5", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        shadow.clickMenuItem(R.id.shuffle_mode_on);
        Menu menu = shadow.getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // The control bar's indicators cycle the same modes (the repeat one: single, all, off).
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrackAndTheServerOfALiveStream() throws Exception {
        addTags("Audio536256/tone_a4.wav", "Tone maker", "Pure tones", "2020");
        Activity screen = open(Audio536256.class).get();

        pickFromContextMenu(screen, 0, "Track info");
        assertEquals("A4 | Tone maker | Pure tones | 2020 | A 440 Hz tone", trackInfo(screen));

        pickFromContextMenu(screen, 2, "Track info");
        assertEquals("Tone radio\n\nTone radio - A4 | Server online\nListeners: 3 (3 unique)\n"
                + "Peak listeners: 12\nMaximum listeners: 100\nBitrate: 128 kbit/s | A live stream of tones",
                trackInfo(screen));
    }

    @Test
    public void audioplayerTrackInfoOfABundledTrackWithoutTags() {
        Activity screen = open(Audioplayer_1600032227_f0023e4b80.class).get();

        pickFromContextMenu(screen, 1, "Track info");

        assertEquals("G5 | A 784 Hz tone", trackInfo(screen));
    }

    @Test
    public void audio471983OpensFromHomeAndShowsTrackInfoThroughItsHelpers() throws Exception {
        addTags("Audio471983/tone_d4.wav", "Tone maker", "Low tones", "2021");
        Audio471983 screen = open(Audio471983.class).get();
        assertEquals(Arrays.asList("D4", "F4", "Tone radio", "G4", "B4"), rowTitles(screen));
        assertEquals(PlaylistStatus.SAVED, Audio471983_PlaylistManager.getStatus(screen));
        assertEquals("D4", service.getCurrentItem().title);

        row(screen, 1).performClick();
        deliver();
        assertEquals("F4", service.getCurrentItem().title);

        // Tags of a bundled track (Audio471983TrackInfoCallback).
        pickFromContextMenu(screen, 0, "Track info");
        assertEquals("D4 | Tone maker | Low tones | 2021 | A 294 Hz tone", trackInfo(screen));
        // A live stream's server (Audio471983DownloadCallback).
        pickFromContextMenu(screen, 2, "Track info");
        assertTrue(trackInfo(screen).startsWith("Tone radio\n\nTone radio - A4 | Server online\n"));
        // A feed track: its tags are read from its URL.
        pickFromContextMenu(screen, 3, "Track info");
        assertEquals("G4 | A 392 Hz tone", trackInfo(screen));
        // Without a pending track (Audio471983ErrorRunnable).
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
