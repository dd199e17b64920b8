/*
 * Opens the home screen and checks that its list has one row per class named in
 * activity_000_classes. Each row must show the string resource named after the class's simple name
 * plus _activity_title, which is looked up by name at run time.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsEveryEntryUnderItsTitle() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        String[] names = home.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            // Keeps the text after the last dot, e.g. "a.b.C" gives "C".
            String simpleName = names[i].substring(names[i].lastIndexOf('.') + 1);
            int title = home.getResources().getIdentifier(simpleName + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(title), list.getAdapter().getItem(i));
        }
    }
}
