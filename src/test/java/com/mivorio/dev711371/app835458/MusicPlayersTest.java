/*
 * Drives three music player screens through AppRig. Each screen is opened from home while
 * AudioService is bound as the player. Tests check the service's current item and state as well as
 * the screen's rows, buttons, menus, toasts and track info dialog, usually calling rig.deliver()
 * after a click. Looper time is advanced by hand to test the blinking time display and the end of
 * a track. Track tags come from ShadowMediaMetadataRetriever, keyed by the same "asset@offset"
 * string that setUp makes DataSource build for a file descriptor, so tags added for an asset reach
 * the screen that plays it.
 */
package com.mivorio.dev711371.app835458;

import static com.mivorio.dev711371.app835458.AppRig.row;
import static com.mivorio.dev711371.app835458.AppRig.rows;
import static com.mivorio.dev711371.app835458.AppRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mivorio.localsite.LocalSite;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    /**
     * Given to AppRig as the track length; the repeat test idles 100 ms past it to reach the end
     * of a track.
     */
    private static final int TRACK_MILLIS = 3000;

    @Rule
    public final AppRig rig = new AppRig(TRACK_MILLIS);
    private final Application app = rig.app;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The instance every assertion reads; the screens opened later drive this same service.
        service = rig.bind(AudioService.class, null);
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
        // Names each descriptor by its offset, so addTags can build the same key from openFd's
        // start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        LocalSite.stop();
    }

    /**
     * The shown track info dialog (2): its title text and the sections it shows. Then it is closed
     * and, since Robolectric prepares a managed dialog only when it creates it, removed.
     */
    private static String trackInfo(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        // Only visible sections are joined with " | ", so a track without tags gives fewer parts,
        // e.g. "G5 | A 784 Hz tone".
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
        // The descriptor is closed right away; only its start offset is needed, to build the key.
        try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource("asset@" + file.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    @Test
    public void audioplayerListsItsTracksAndPlaysTheFirst() {
        Activity screen = rig.open(Audioplayer_1600032227_f0023e4b80.class).get();

        // The bundled tones come first and the live stream last, and the first row is already
        // playing once the screen opens.
        assertEquals(Arrays.asList("C5", "G5", "C6", "Tone radio"), rows(screen, R.id.row_title));
        assertTrue(service.isPlaying());
        assertEquals("C5", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void audio536256ExpandsItsFeedOnceAndThenLoadsTheSavedPlaylist() {
        ActivityController<Audio536256> first = rig.open(Audio536256.class);

        List<String> tracks = Arrays.asList("A4", "E5", "Tone radio", "G4", "B4");
        assertEquals(tracks, rows(first.get(), R.id.row_title));
        // SAVED on the first open means the feed was expanded and the resulting playlist was
        // stored.
        assertEquals(PlaylistStatus.SAVED, Audio536256_PlaylistManager.getStatus(first.get()));
        assertEquals("A4", service.getCurrentItem().title);
        // The screen is taken through to destroy and pending intents are delivered, so the second
        // open must read the saved list and show the same five rows.
        first.pause().stop().destroy();
        rig.deliver();

        Activity again = rig.open(Audio536256.class).get();
        assertEquals(tracks, rows(again, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio536256_PlaylistManager.getStatus(again));
    }

    @Test
    public void audio536256DoesNotInterruptAnotherListWhenItOpens() {
        rig.open(Audioplayer_1600032227_f0023e4b80.class);
        assertEquals("C5", service.getCurrentItem().title);

        // Opening a second player while the first plays must leave the service's current item
        // alone.
        rig.open(Audio536256.class);

        assertTrue(service.isPlaying());
        assertEquals("C5", service.getCurrentItem().title);
    }

    @Test
    public void audioplayerDoesNotInterruptAnotherListWhenItsServiceConnects() {
        rig.open(Audio536256.class);
        assertEquals("A4", service.getCurrentItem().title);

        rig.open(Audioplayer_1600032227_f0023e4b80.class);

        assertTrue(service.isPlaying());
        assertEquals("A4", service.getCurrentItem().title);
    }

    @Test
    public void aTapPlaysThroughTheServiceWhichTheControlBarDrives() {
        Activity screen = rig.open(Audio536256.class).get();
        TextView time = screen.findViewById(R.id.time_current);

        // Row 1 is E5 in the five-track list.
        row(screen, 1).performClick();
        rig.deliver();
        assertTrue(service.isPlaying());
        assertEquals("E5", service.getCurrentItem().title);
        assertEquals("E5", text(screen, R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        rig.deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The time blinks while paused.
        List<Integer> shown = new ArrayList<>();
        // Four 600 ms steps cover 2.4 s, during which the blink must show both states.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            shown.add(time.getVisibility());
        }
        assertTrue(shown.contains(View.INVISIBLE) && shown.contains(View.VISIBLE));

        screen.findViewById(R.id.play).performClick();
        rig.deliver();
        assertTrue(service.isPlaying());
        // After 1.2 s of playing, the time must be showing, so the blink has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, time.getVisibility());

        // From E5, next reaches Tone radio; two prev clicks step back through E5 to A4.
        screen.findViewById(R.id.next).performClick();
        rig.deliver();
        assertEquals("Tone radio", service.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        rig.deliver();
        assertEquals("A4", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Called as a user drag (fromUser true) to 2000 ms; the position is at least 2000 because
        // playback may have moved on, and the time reads "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("0:02", time.getText().toString());
    }

    @Test
    public void repeatAndShuffleMenusChangeThePlayOrder() {
        Activity screen = rig.open(Audioplayer_1600032227_f0023e4b80.class).get();
        ShadowActivity shadow = shadowOf(screen);
        // Row 3, Tone radio, is the last row, so next with repeat all wraps to the first, C5.
        row(screen, 3).performClick();
        rig.deliver();

        shadow.clickMenuItem(R.id.repeat_mode_all);
        screen.findViewById(R.id.next).performClick();
        rig.deliver();
        assertEquals("C5", service.getCurrentItem().title);

        shadow.clickMenuItem(R.id.repeat_mode_single);
        // Idling just past one track's length ends C5; repeat single restarts it instead of moving
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        assertEquals("C5", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        shadow.clickMenuItem(R.id.shuffle_mode_on);
        Menu menu = shadow.getOptionsMenu();
        // Called by hand so the checked items reflect the modes set by the clicks above.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // The control bar's indicators cycle the same modes (the repeat one: single, all, off).
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Turns the shuffle set by the menu back to SEQUENTIAL.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    /** Audio536256's shuffle and repeat buttons: each a shape on a clear ground, which the mode's tint colours. */
    @Test
    public void shuffleAndRepeatButtonsKeepTheirShapesUnderTheTint() {
        Activity screen = rig.open(Audio536256.class).get();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        Bitmap shuffleShape = shape(shuffle);
        // More than half the pixels fully clear shows a shape on a clear ground; the bitmap
        // comparison shows the two buttons differ in shape.
        assertTrue(clearPixels(shuffleShape) > shuffleShape.getWidth() * shuffleShape.getHeight() / 2);
        assertFalse(shuffleShape.sameAs(shape(repeat)));

        // Kept to show that turning shuffle on changes the tint.
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertNotEquals("on is tinted apart from off", off, shuffle.getColorFilter());
        // From off, one click gives single, whose image is kept; the second gives ALL_TRACKS,
        // whose image must differ, so the two repeat modes also differ by shape, not only by tint.
        repeat.performClick();
        Bitmap repeatOne = shape(repeat);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertFalse(repeatOne.sameAs(shape(repeat)));
    }

    /** The button's image before its tint. */
    private static Bitmap shape(ImageView button) {
        return ((BitmapDrawable) button.getDrawable()).getBitmap();
    }

    private static int clearPixels(Bitmap bitmap) {
        int clear = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Counts only pixels with alpha 0; partly clear edge pixels are not counted.
                clear += Color.alpha(bitmap.getPixel(x, y)) == 0 ? 1 : 0;
            }
        }
        return clear;
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrackAndTheServerOfALiveStream() throws Exception {
        // Tags are registered before the screen opens, keyed by the asset's offset.
        addTags("Audio536256/tone_a4.wav", "Tone maker", "Pure tones", "2020");
        Activity screen = rig.open(Audio536256.class).get();

        rig.pick(screen, 0, "Track info");
        // Title, artist, album, year and description, in dialog order.
        assertEquals("A4 | Tone maker | Pure tones | 2020 | A 440 Hz tone", trackInfo(screen));

        rig.pick(screen, 2, "Track info");
        // For the live stream, the title text also holds the stream's now-playing line, and the
        // Shoutcast section holds the server statistics served by the local site.
        assertEquals("Tone radio\n\nTone radio - A4 | Server online\nListeners: 3 (3 unique)\n"
                + "Peak listeners: 12\nMaximum listeners: 100\nBitrate: 128 kbit/s | A live stream of tones",
                trackInfo(screen));
    }

    @Test
    public void audioplayerTrackInfoOfABundledTrackWithoutTags() {
        Activity screen = rig.open(Audioplayer_1600032227_f0023e4b80.class).get();

        rig.pick(screen, 1, "Track info");

        // No tags were added for this asset, so only the title and description show.
        assertEquals("G5 | A 784 Hz tone", trackInfo(screen));
    }

    @Test
    public void audio471983OpensFromHomeAndShowsTrackInfoThroughItsHelpers() throws Exception {
        addTags("Audio471983/tone_d4.wav", "Tone maker", "Low tones", "2021");
        Audio471983 screen = rig.open(Audio471983.class).get();
        assertEquals(Arrays.asList("D4", "F4", "Tone radio", "G4", "B4"), rows(screen, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio471983_PlaylistManager.getStatus(screen));
        assertEquals("D4", service.getCurrentItem().title);

        row(screen, 1).performClick();
        rig.deliver();
        assertEquals("F4", service.getCurrentItem().title);

        // Tags of a bundled track (Audio471983TrackInfoCallback).
        rig.pick(screen, 0, "Track info");
        assertEquals("D4 | Tone maker | Low tones | 2021 | A 294 Hz tone", trackInfo(screen));
        // A live stream's server (Audio471983DownloadCallback).
        rig.pick(screen, 2, "Track info");
        assertTrue(trackInfo(screen).startsWith("Tone radio\n\nTone radio - A4 | Server online\n"));
        // A feed track: its tags are read from its URL.
        rig.pick(screen, 3, "Track info");
        // Row 3 is G4 from the feed; no tags were added for it, so only the title and description
        // show.
        assertEquals("G4 | A 392 Hz tone", trackInfo(screen));
        // Without a pending track (Audio471983ErrorRunnable).
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
