package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import com.mivorio.localsite.LocalSite;
import java.io.IOException;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The device's and the system's part in the podcast tests of Podcast33429, 33430, 33431 and 34279:
 * the local site with their feeds, a decoder that knows every episode, the player and cache
 * services the screens bind, and the delivery of the commands the screens start.
 */
final class Podcast2Rig {
    static final String P = "com.mivorio.dev711371.app835458";
    static final int EPISODE_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;

    Podcast2Rig() throws IOException {
        LocalSite.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(EPISODE_MILLIS, 0));
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // The screens' AsyncTasks (cache status, file deletion) run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create();
        Intent cacheStart = new Intent(P + ".AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, cacheStart).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheStart));
    }

    /** Static lists and local broadcasts outlive a test: the services must not hear the next one. */
    void close() {
        audio.destroy();
        cache.destroy();
    }

    AudioService player() {
        return audio.get();
    }

    /** Runs posted work and hands every started command to its service, until none is left. */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            String name = command.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(command, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(command, 0, 1);
            } else {
                runIntentService(name, command);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static void runIntentService(String name, Intent command) {
        try {
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
            Robolectric.buildIntentService(type, command).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a podcast from its entry on the home screen. */
    <T extends Activity> T openFromHome(Class<T> podcast) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int entry = Arrays.asList(home.getParentClassNamesArray()).indexOf(podcast.getName());
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(entry);
        return openStarted(home, podcast);
    }

    /** Opens the screen that from started. */
    <T extends Activity> T openStarted(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        T opened = Robolectric.buildActivity(screen, started).setup().get();
        deliver();
        return opened;
    }

    /** Long-presses a view and picks an entry of the context menu that opens. */
    static void pickFromContextMenu(View view, String entry) {
        view.performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }
}
