/*
 * Each test opens one web screen with the intent the home screen would send. It then drives the
 * screen's WebViewClient, DownloadListener, options menu and key events by hand through
 * Robolectric shadows. It checks the reloads, loads, started intents, toasts and dialogs that
 * follow. installViewer registers outside activities so that intent resolution can succeed or fail
 * on purpose.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Refresh and Back, links to other apps, a failed main page, downloads and the mivorio page guard, each on a web screen opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobsTest {

    /**
     * Idling the main looper runs whatever the screen posted during setup before the test starts
     * driving it.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, HomeNavigationTest.tapOnHome(screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    /** An app outside that views the links of the filter; with it only these links find an app. */
    private static void installViewer(String scheme, String mimeType) throws Exception {
        // The class name carries scheme and type so each call adds its own activity;
        // installViewer("sms", null) gives com.example.viewer.Viewsmsnull.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View" + scheme + mimeType);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Without a type the filter matches only intents that carry no MIME type.
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // With activity checking on, starting an intent that no registered activity resolves
        // throws ActivityNotFoundException instead of being recorded as started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void refreshReloadsWithSpinnerAndBackWalksHistory() {
        Custompage871484 page = open(Custompage871484.class);
        WebView webView = webView(page);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);

        // With no page finished yet, refresh calls reload().
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        String about = "file:///android_asset/Custompage871484/about.html";
        // Between page start and finish the refresh item's action view is expanded, which is the
        // spinner.
        client.onPageStarted(webView, about, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, about);
        assertFalse(refresh.isActionViewExpanded());
        // Once a page has finished, refresh is expected to load that page's URL again.
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(about, shadowOf(webView).getLastLoadedUrl());

        // Back should step the WebView back only when it has history, leaving the activity open.
        shadowOf(webView).pushEntryToHistory(about);
        shadowOf(webView).setCanGoBack(true);
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void backAfterRendererIsGoneLeavesTheScreen() {
        Website775583 page = open(Website775583.class);
        WebView webView = webView(page);

        // A gone renderer is expected to destroy the WebView; both Back events are sent so the
        // check holds whichever one the screen handles.
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null);
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue(page.isFinishing());
    }

    @Test
    public void appLinkPageWithParentSegmentIsRefused() {
        Website626236 page = open(Website626236.class);
        WebView webView = webView(page);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // %2E%2E is an encoded "..": it must not climb out of the target screen's asset folder, so
        // the page opens as that folder's index.html.
        client.shouldOverrideUrlLoading(webView, "mivorio://Website_1588674970_5479718c2c/%2E%2E/index.html");
        Intent intent = shadowOf(page).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(Website_1588674970_5479718c2c.class, intent).setup().get();
        assertEquals("file:///android_asset/Website_1588674970_5479718c2c/index.html", shadowOf(webView(opened)).getLastLoadedUrl());

        // A link to a screen that does not exist is still consumed (true), but it starts nothing
        // and only shows a toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen/index.html"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("Failed to open mivorio://NoSuchScreen/index.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalLinksModeSendsNonWebLinksOutside() throws Exception {
        Custompage708797 page = open(Custompage708797.class);
        WebView webView = webView(page);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Only sms links find an app here, so the whatsapp link below has none.
        installViewer("sms", null);

        // false leaves web links in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550100"));
        Intent sms = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5550100", sms.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=hi"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(page.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainPageFailureBlanksAndOffersRetry() {
        Website642716 page = open(Website642716.class);
        WebView webView = webView(page);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String main = page.getString(R.string.Website642716_webview_content);
        client.onPageStarted(webView, main, null);

        // An error on a resource other than the main page, here an image, leaves the page as it is
        // and shows no dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "file:///android_asset/Website642716/logo.png");
        assertEquals(main, shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // Only an error on the main page URL swaps it for about:blank; the history is cleared once
        // that blank page finishes, and the retry dialog appears.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", main);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, "about:blank");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(ViewDump.texts(dialog.getWindow().getDecorView()).contains("No Internet connection"));
        assertEquals("Cancel", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so that the work posted by the button click runs before the reload is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseOpensAsUrl() throws Exception {
        Website626236 page = open(Website626236.class);
        DownloadListener downloads = shadowOf(webView(page)).getDownloadListener();
        // One viewer takes https with application/pdf, the other https with no type.
        installViewer("https", "application/pdf");
        installViewer("https", null);

        downloads.onDownloadStart("https://www.example.com/a.pdf", "", "", "application/pdf", 100);
        Intent typed = shadowOf(page).getNextStartedActivity();
        assertEquals("application/pdf", typed.getType());

        // No app takes application/x-xyz, so the screen falls back to a plain VIEW of the URL
        // without a type, which the type-less viewer resolves.
        downloads.onDownloadStart("https://www.example.com/a.xyz", "", "", "application/x-xyz", 100);
        Intent plain = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertEquals("https://www.example.com/a.xyz", plain.getDataString());
        assertNull(plain.getType());
    }
}
