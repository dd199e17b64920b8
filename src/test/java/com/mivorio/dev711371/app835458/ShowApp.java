/*
 * Runs the one test method through JUnitCore from main, so a single screen can be launched and
 * inspected outside a test run. The test loads the activity class by name and binds three services
 * through the rig before building the activity. It then alternates sleeps with rig.deliver() so
 * that background results reach the screen. Finally it prints the decor view's tree and visible
 * texts and renders the decor into a PNG.
 */
package com.mivorio.dev711371.app835458;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts an activity of the app under Robolectric outside of "mvn test" and prints what it shows.
 * Run: mvn -q test-compile exec:exec [-Dapp.activity=com.mivorio.dev711371.app835458.Website626236]
 * (the name does not end in Test, so Surefire does not run it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {

    /** The host's part that Robolectric leaves out (the tests' rig): the local site, storage, a decoder. */
    @Rule
    public final AppRig rig = new AppRig(10000);

    public static void main(String[] args) {
        // Failures are only printed as stack traces, and the exit code below carries the outcome:
        // 0 when the test passed, else 1.
        Result result = new JUnitCore().run(ShowApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric leaves a non-daemon "SDK 35 Main Thread" running: exit explicitly
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        // Loaded with this class's own loader so that, under the Robolectric runner, the activity
        // comes from the same loader as the test; an unknown name throws ClassNotFoundException
        // and fails the test.
        String name = System.getProperty("app.activity", HomeActivity.class.getName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(name, true, getClass().getClassLoader());
        // the services the screens bind; the commands they start reach these, and the work
        // services (playlist managers, feed fetches, downloads) run
        rig.bind(AudioService.class, null);
        rig.bind(SoundboardService.class, null);
        rig.bind(AudioCacheService.class, AppRig.CACHE_START);
        // The bindings are made before the build, since setup() drives the activity through
        // create, start and resume in one call.
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        rig.deliver();
        // what they wrote reaches the screens through loaders on background threads
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 100 ms give about two seconds; anything that arrives later is
            // missing from the dump.
            Thread.sleep(100);
            rig.deliver();
        }
        View decor = activity.getWindow().getDecorView();

        System.out.println("=== " + name + " (title: " + activity.getTitle() + ") ===");
        System.out.print(ViewDump.tree(decor));
        System.out.println("Visible text: " + ViewDump.texts(decor));
        File png = new File("target/screenshots/" + cls.getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes draw put real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
