/*
 * JUnit rule that sets up the Robolectric device before each test and destroys the services it
 * created afterwards. Tests bind services through it, open screens from the home list and call
 * deliver, which keeps running the main looper and routing started commands until none remain.
 * Routing goes by class name: commands for a bound service reach that instance, others run as a
 * fresh IntentService. Static helpers read rows, texts and context menus from the screens.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.mivorio.localsite.LocalSite;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The device and the system around the player screens in the tests (a rule): the local site with
 * the feeds, mounted storage, AsyncTasks that run at once, a decoder that gives every sound the
 * same length, the services the screens bind, and the delivery of the commands the screens start
 * (the bound instance for a bound service, a fresh run for an IntentService).
 */
final class AppRig extends ExternalResource {
    static final String P = "com.mivorio.dev711371.app835458";
    /**
     * An action name built on P.
     */
    static final String CACHE_START = P + ".AudioCache.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Duration every MediaPlayer reports, so tests can step the clock past exactly one sound.
     */
    private final int soundMillis;
    /**
     * Controllers from bind; deliver routes commands to them and close destroys them.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    AppRig(int soundMillis) {
        this.soundMillis = soundMillis;
    }

    @Override
    protected void before() throws Throwable {
        LocalSite.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs at once on the calling thread, so its results are there by the next
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports soundMillis as its length and 0 as its preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(soundMillis, 0));
        // A new run of the app holds no cache map in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Static lists and local broadcasts outlive a test: the services must not hear the next one. */
    @Override
    protected void after() {
        close();
    }

    void close() {
        // Clearing the list after destroying makes a second close do nothing.
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
    }

    /**
     * Creates a service the screens bind with an intent of this action, or (null) with any other
     * intent: the player, whose play command doubles as the bind intent while it is unbound.
     */
    <T extends Service> T bind(Class<T> type, String action) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        ComponentName name = new ComponentName(app, type);
        if (action == null) {
            // Any bind for this component gets the binder, whatever the intent says.
            shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(null));
        } else {
            // Here only an intent with this action, component and no data gets the binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), name, controller.get().onBind(null));
        }
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work and hands every started command to its service, until none is left. */
    void deliver() {
        idle();
        // Commands that a command starts are queued again and picked up by the same loop.
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            Service bound = null;
            for (ServiceController<? extends Service> service : services) {
                // The loop does not break, so with two controllers of one class the last one gets
                // the command.
                if (service.get().getClass().getName().equals(command.getComponent().getClassName())) {
                    bound = service.get();
                }
            }
            if (bound != null) {
                // Flags 0 and start id 1 for every command.
                bound.onStartCommand(command, 0, 1);
            } else {
                runIntentService(command);
            }
            // Posted work from the command runs before the next command is taken.
            idle();
        }
    }

    static void runIntentService(Intent command) {
        try {
            Class<? extends IntentService> type =
                    Class.forName(command.getComponent().getClassName()).asSubclass(IntentService.class);
            // handleIntent runs onHandleIntent synchronously, so the command is finished before
            // destroy.
            Robolectric.buildIntentService(type, command).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a screen from its entry on the home screen. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The entry is the screen's index in the home screen's class-name array.
        int entry = Arrays.asList(home.getParentClassNamesArray()).indexOf(screen.getName());
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(entry);
        return next(home, screen);
    }

    /** Opens the screen that from started last, which must be of this type. */
    <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume; deliver then hands over the commands they started.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        deliver();
        return screen;
    }

    static View row(Activity screen, int position) {
        // getChildAt counts the attached child views, which matches the list position while the
        // list shows from its first row.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** The text of this view in each row of the list. */
    static List<String> rows(Activity screen, int view) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> texts = new ArrayList<>();
        // Only the rows laid out at the moment are read.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(view)).getText().toString());
        }
        return texts;
    }

    static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /** Long-presses a row and lists its context menu. */
    static List<String> contextMenu(Activity screen, int row) {
        row(screen, row).performLongClick();
        // The long press must show an android.app AlertDialog with a list, or this cast fails.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses a row, picks an entry of its context menu and delivers what it starts. */
    void pick(Activity screen, int row, String entry) {
        int index = contextMenu(screen, row).indexOf(entry);
        // indexOf gives -1 for an absent entry, which fails here with its name.
        assertTrue("no " + entry, index >= 0);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        deliver();
    }
}
