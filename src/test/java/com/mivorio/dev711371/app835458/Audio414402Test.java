package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio414402Test {
    private static final int SOUND_MILLIS = 3000;

    private Application app;
    private SoundboardService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device's part: a decoder that knows every sound, and the service bound by the screen.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), service.onBind(null));
    }

    /** Opens the soundboard from its entry on the home screen. */
    private Audio414402 open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int entry = Arrays.asList(home.getParentClassNamesArray()).indexOf(Audio414402.class.getName());
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(entry);
        Audio414402 screen = Robolectric.buildActivity(Audio414402.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        deliverCommands();
        return screen;
    }

    /** The system's part: the commands the screen starts reach the (bound) service instance. */
    private void deliverCommands() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(SoundboardService.class.getName(), command.getComponent().getClassName());
            service.onStartCommand(command, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static IntentFilter withDefaultCategory(IntentFilter filter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static List<String> rowTitles(RecyclerView recycler) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static int rowState(RecyclerView recycler, int row) {
        return recycler.getChildAt(row).findViewById(R.id.row_state).getVisibility();
    }

    @Test
    public void opensFromHomeListsItsSoundsAndPlaysTheFirst() {
        Audio414402 screen = open();

        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(Arrays.asList("Bell", "Chirp", "Buzz"), rowTitles(recycler));
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentItem().title);
    }

    @Test
    public void tapPlaysThroughTheBoundServiceWhosePauseAndStopTheScreenFollows() throws Exception {
        Audio414402 screen = open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<Integer> positions = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        positions.add(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
                    }
                }, withDefaultCategory(new IntentFilter(AudioService.BROADCAST_POSITION_CHANGED)));

        recycler.getChildAt(1).performClick();
        deliverCommands();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertTrue(service.isPlaying());
        assertEquals("Chirp", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, rowState(recycler, 1));
        assertEquals(View.INVISIBLE, rowState(recycler, 0));
        assertTrue(positions.get(positions.size() - 1) >= 1000);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification playing = shadowOf(notifications).getNotification(1);
        assertEquals("Pause", playing.actions[0].title.toString());
        playing.actions[0].actionIntent.send();
        deliverCommands();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, rowState(recycler, 1));

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliverCommands();
        assertTrue(service.isStopped());
        assertEquals(View.INVISIBLE, rowState(recycler, 1));
        assertEquals(0, (int) positions.get(positions.size() - 1));
        assertEquals(null, shadowOf(notifications).getNotification(1));
    }

    @Test
    public void repeatAndShuffleMenusChangeThePlayOrder() {
        Audio414402 screen = open();
        ShadowActivity shadow = shadowOf(screen);

        shadow.clickMenuItem(R.id.repeat_mode_single);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SOUND_MILLIS + 100));
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentItem().title);

        shadow.clickMenuItem(R.id.repeat_mode_all);
        shadow.clickMenuItem(R.id.shuffle_mode_on);
        Menu menu = shadow.getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(service.getCurrentItem().title);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SOUND_MILLIS + 100));
        }
        assertEquals(3, played.size());
        assertTrue(service.isPlaying());

        shadow.clickMenuItem(R.id.repeat_mode_off);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SOUND_MILLIS + 100));
        assertTrue(service.isStopped());
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private static void pickFromContextMenu(RecyclerView recycler, int row, String entry) {
        recycler.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void longPressSetsANotificationSoundAfterThePermissionStepsAndShares() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio414402 screen = open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);

        pickFromContextMenu(recycler, 0, "Set as notification sound");
        // First the system's write-settings screen, where the user allows it.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
        // Then the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent setSound = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), setSound.getComponent().getClassName());
        ContentResolver resolver = app.getContentResolver();
        // The media store (the device's part) takes the sound as its first row.
        Uri stored = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(stored, copy);
        Robolectric.buildIntentService(SetRingtoneService.class, setSound).create().get().onHandleIntent(setSound);

        assertEquals(stored.toString(), Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("Bell", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(app.getAssets().openFd("Audio414402/bell.wav").getLength(), copy.size());

        pickFromContextMenu(recycler, 1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chirp", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
