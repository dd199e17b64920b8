/*
 * End-to-end tests of the soundboard screen under AppRig with sounds 3000 ms long. Screens are
 * opened from the home list, SoundboardService is bound by the rig, and state is checked through
 * the service, row views, notifications, the menu and local broadcasts. The clock is moved with
 * idleFor so sounds end on cue.
 */
package com.mivorio.dev711371.app835458;

import static com.mivorio.dev711371.app835458.AppRig.row;
import static com.mivorio.dev711371.app835458.AppRig.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio414402Test {
    /**
     * Clock steps of SOUND_MILLIS + 100 cross exactly one sound's end.
     */
    private static final int SOUND_MILLIS = 3000;

    @Rule
    public final AppRig rig = new AppRig(SOUND_MILLIS);
    private final Application app = rig.app;
    private SoundboardService service;

    @Before
    public void setUp() {
        // A null action makes any bind to SoundboardService, including the player's play command,
        // reach this instance.
        service = rig.bind(SoundboardService.class, null);
    }

    private static IntentFilter withDefaultCategory(IntentFilter filter) {
        // Broadcasts sent with CATEGORY_DEFAULT only match filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static int rowState(Activity screen, int row) {
        // row_state's visibility marks the row currently playing or paused.
        return row(screen, row).findViewById(R.id.row_state).getVisibility();
    }

    @Test
    public void opensFromHomeListsItsSoundsAndPlaysTheFirst() {
        Audio414402 screen = rig.open(Audio414402.class).get();

        assertEquals(Arrays.asList("Bell", "Chirp", "Buzz"), rows(screen, R.id.row_title));
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentItem().title);
    }

    @Test
    public void tapPlaysThroughTheBoundServiceWhosePauseAndStopTheScreenFollows() throws Exception {
        Audio414402 screen = rig.open(Audio414402.class).get();
        List<Integer> positions = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A broadcast without the extra is recorded as -1.
                        positions.add(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
                    }
                }, withDefaultCategory(new IntentFilter(AudioService.BROADCAST_POSITION_CHANGED)));

        row(screen, 1).performClick();
        rig.deliver();
        // 1100 ms of play must produce a position update at or past 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertTrue(service.isPlaying());
        assertEquals("Chirp", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, rowState(screen, 1));
        assertEquals(View.INVISIBLE, rowState(screen, 0));
        assertTrue(positions.get(positions.size() - 1) >= 1000);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player's notification uses id 1; its first action is Pause while a sound plays.
        Notification playing = shadowOf(notifications).getNotification(1);
        assertEquals("Pause", playing.actions[0].title.toString());
        // The PendingIntent starts a command, which deliver routes to the bound service.
        playing.actions[0].actionIntent.send();
        rig.deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, rowState(screen, 1));

        shadowOf(screen).clickMenuItem(R.id.stop);
        rig.deliver();
        assertTrue(service.isStopped());
        assertEquals(View.INVISIBLE, rowState(screen, 1));
        assertEquals(0, (int) positions.get(positions.size() - 1));
        // Stopping cancels the notification and reports position 0.
        assertEquals(null, shadowOf(notifications).getNotification(1));
    }

    @Test
    public void repeatAndShuffleMenusChangeThePlayOrder() {
        Audio414402 screen = rig.open(Audio414402.class).get();
        ShadowActivity shadow = shadowOf(screen);

        shadow.clickMenuItem(R.id.repeat_mode_single);
        // With single repeat, one sound's length later the same first sound is playing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SOUND_MILLIS + 100));
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentItem().title);

        shadow.clickMenuItem(R.id.repeat_mode_all);
        shadow.clickMenuItem(R.id.shuffle_mode_on);
        Menu menu = shadow.getOptionsMenu();
        // The menu is refreshed by hand so the checked items reflect the modes just chosen.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Set<String> played = new HashSet<>();
        // Three sound lengths under shuffle must play all three sounds once each.
        for (int i = 0; i < 3; i++) {
            played.add(service.getCurrentItem().title);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SOUND_MILLIS + 100));
        }
        assertEquals(3, played.size());
        assertTrue(service.isPlaying());

        shadow.clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, play ends and the service stops within one more sound length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SOUND_MILLIS + 100));
        assertTrue(service.isStopped());
    }

    private void allowWriteSettings(int mode) {
        // Sets the app op behind the write-settings permission for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void longPressSetsANotificationSoundAfterThePermissionStepsAndShares() throws Exception {
        // Starting as errored makes the screen ask for write-settings permission first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio414402 screen = rig.open(Audio414402.class).get();

        rig.pick(screen, 0, "Set as notification sound");
        // First the system's write-settings screen, where the user allows it.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        // The grant is switched on before the result returns, as if the user had allowed it.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
        // Then the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both the shadow grant and the result call are needed: the screen checks the permission
        // and also receives the answer.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The service is run by hand instead of through deliver, so the output stream can be
        // registered first.
        Intent setSound = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), setSound.getComponent().getClassName());
        ContentResolver resolver = app.getContentResolver();
        // The media store (the device's part) takes the sound as its first row.
        Uri stored = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes SetRingtoneService writes to the inserted row land in copy.
        shadowOf(resolver).registerOutputStream(stored, copy);
        Robolectric.buildIntentService(SetRingtoneService.class, setSound).create().get().onHandleIntent(setSound);

        // The notification sound setting now holds the inserted row's URI.
        assertEquals(stored.toString(), Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("Bell", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The whole asset was copied: the captured bytes equal the bundled file's length.
        assertEquals(app.getAssets().openFd("Audio414402/bell.wav").getLength(), copy.size());

        rig.pick(screen, 1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing the second row sends text naming its title.
        assertEquals("Listening to Chirp", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
