/*
 * Runs both tests once for each of ten screens. The screen's simple name also keys its resources:
 * a string <name>_activity_title and an asset folder <name>/ holding index.html and about.html.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/** The opening page and the links to other apps in each of the ten web screens, each opened from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * {0} labels each run with the simple class name, the first entry of each row; the constructor
     * receives both entries.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> c : new Class<?>[] {Website626236.class, Website635814.class, Website642716.class,
                Website642720.class, Website735777.class, Website775583.class, Website775701.class,
                Website_1588674970_5479718c2c.class, Custompage708797.class, Custompage871484.class}) {
            screens.add(new Object[] {c.getSimpleName(), c});
        }
        return screens;
    }

    private final String name;
    private final Class<? extends Activity> screen;

    public WebScreensTest(String name, Class<? extends Activity> screen) {
        this.name = name;
        this.screen = screen;
    }

    /** The WebView's last URL, checked to be a page the app ships. */
    static String loadedPage(Activity activity) throws IOException {
        String url = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
        activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
        return url;
    }

    @Test
    public void opensWithItsTitleAndPage() throws IOException {
        // Each screen is started with the intent the home screen sends, so with no page named it
        // is expected to open index.html.
        Activity activity = Robolectric.buildActivity(screen, HomeNavigationTest.tapOnHome(screen)).setup().get();

        // getIdentifier returns 0 when the string is missing, and getString(0) then throws,
        // failing the test.
        int title = activity.getResources().getIdentifier(name + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("file:///android_asset/" + name + "/index.html", loadedPage(activity));
    }

    @Test
    public void telLinkDialsAndAppLinkOpensAnAssetPage() throws IOException {
        Activity activity = Robolectric.buildActivity(screen, HomeNavigationTest.tapOnHome(screen)).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The encoded "+1 (555) 0100" is expected to reach the dialer with spaces and brackets
        // dropped: +15550100.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1%20(555)%200100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        // An app link to the screen itself starts that screen again with the page path as an
        // extra, and a fresh screen built from that intent loads the page from its own asset
        // folder.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://" + name + "/about.html"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), page.getComponent().getClassName());
        assertEquals("/about.html", page.getStringExtra(IntentHelper.NAVIGATION_PAGE));
        Activity opened = Robolectric.buildActivity(screen, page).setup().get();
        assertEquals("file:///android_asset/" + name + "/about.html", loadedPage(opened));

        // Ordinary web links stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
    }
}
