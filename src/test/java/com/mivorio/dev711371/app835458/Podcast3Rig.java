package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import com.mivorio.localsite.LocalSite;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device around the podcast screens of Podcast3Test: the local site serving the feeds, the
 * player and cache services the screens bind, and the system delivering the services they start.
 */
final class Podcast3Rig {
    static final int EPISODE_MILLIS = 4000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;

    Podcast3Rig() throws IOException {
        LocalSite.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(EPISODE_MILLIS, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev711371.app835458.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev711371.app835458.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system's part: each service the app starts gets its command, the bound player and cache
     * their own instance, an IntentService (a playlist manager, the downloader) a fresh one.
     */
    void deliver() throws Exception {
        idle();
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(command.getComponent().getClassName());
            if (type == AudioService.class) {
                player.onStartCommand(command, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(command, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), command).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, command);
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), command).create().get().onStartCommand(command, 0, 1);
            }
            idle();
        }
    }

    /** Opens the podcast from its entry on the home screen, then lets its manager load the feed. */
    ActivityController<? extends Activity> openFromHome(String simpleName) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String name = "com.mivorio.dev711371.app835458." + simpleName;
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(
                Arrays.asList(home.getParentClassNamesArray()).indexOf(name));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(name, intent.getComponent().getClassName());
        ActivityController<? extends Activity> list = open(intent);
        deliver();
        return list;
    }

    static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static List<String> rowTitles(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(text(recycler.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
