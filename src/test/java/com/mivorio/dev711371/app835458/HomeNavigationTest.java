/*
 * Checks that a tap on the home screen opens the tapped screen, and that Up on a web screen goes
 * back home. tapOnHome finds the row by the screen's full class name, clicks it and returns the
 * intent that home started. The Up test builds the screen from that very intent, as a real launch
 * would.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** H1 for the web screens: a tap on the home screen opens the screen, and Up comes back home. */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {

    /** Taps the home row of the screen and returns the intent the home screen started. */
    static Intent tapOnHome(Class<? extends Activity> screen) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] names = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = home.findViewById(R.id.list);
        // The row index is the class's position in the array, the same order the list shows.
        shadowOf(list).performItemClick(Arrays.asList(names).indexOf(screen.getName()));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void tapOpensTheScreen() {
        Intent intent = tapOnHome(Website642720.class);
        assertEquals(Website642720.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void upFromWebScreenReturnsHome() {
        Website626236 screen = Robolectric.buildActivity(Website626236.class, tapOnHome(Website626236.class)).setup().get();

        // android.R.id.home is the menu id the Up button sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP must be set, so going home closes the screens above it instead of stacking a
        // new home screen.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
