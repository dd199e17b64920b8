package com.mivorio.dev711371.app835458;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts an activity of the app under Robolectric outside of "mvn test" and prints what it shows.
 * Run: mvn -q test-compile exec:exec [-Dapp.activity=com.mivorio.dev711371.app835458.Website626236]
 * (the name does not end in Test, so Surefire does not run it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {

    public static void main(String[] args) {
        // Binding creates the real service (as a device would), so screens that bind one can start
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = new JUnitCore().run(ShowApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric leaves a non-daemon "SDK 35 Main Thread" running: exit explicitly
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        String name = System.getProperty("app.activity", HomeActivity.class.getName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(name, true, getClass().getClassLoader());
        com.mivorio.localsite.LocalSite.start(); // the stand-in feed and podcast site
        // the device's decoder: every track and stream plays for ten seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedWorkServices(activity);
        View decor = activity.getWindow().getDecorView();

        System.out.println("=== " + name + " (title: " + activity.getTitle() + ") ===");
        System.out.print(ViewDump.tree(decor));
        System.out.println("Visible text: " + ViewDump.texts(decor));
        File png = new File("target/screenshots/" + cls.getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Plays the host's part that Robolectric leaves out: the work services the screen started
     * (IntentServices: playlist managers, feed fetches, downloads) run, and so do those they start.
     */
    private static void runStartedWorkServices(Activity activity) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            Class<?> service = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
            if (service != null && IntentService.class.isAssignableFrom(service)) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> work = (Class<? extends IntentService>) service;
                onHandleIntent.invoke(Robolectric.buildIntentService(work, intent).create().get(), intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // what they wrote reaches the screens through loaders on background threads
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
